/*
 * Presents several bundled resources as one continuous byte stream addressed by a global position.
 * The constructor turns per-resource lengths into cumulative start and end offsets, and reads and
 * skips pick the segment holding the position. loadSegment keeps only that one resource in memory.
 * rewind only marks state, and the next read or skip calls restore to reposition the buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceStream
{
  public long position;
  private boolean needsReset;
  public ByteArrayInputStream stream;
  public String[] resourceNames;
  public long[] segmentStarts;
  public long[] segmentEnds;
  public int segmentIndex;
  public int loadedIndex;

  /**
   * Reads the whole resource at segmentIndex into memory unless it is already loaded, and returns
   * false when nothing changed. It drops the old buffer before allocating the next one, and an
   * index outside the names throws IOException.
   */
  private boolean loadSegment() throws IOException
  {
    if(segmentIndex == loadedIndex)
      return false;
    loadedIndex = segmentIndex;
    if(stream != null)
    {
      stream = null;
      System.gc();
    }
    if(segmentIndex >= 0 && segmentIndex < resourceNames.length)
    {
      byte[] buffer = new byte[(int)(segmentEnds[segmentIndex] - segmentStarts[segmentIndex])];
      DataInputStream in = new DataInputStream(resourceNames[segmentIndex].getClass().getResourceAsStream(resourceNames[segmentIndex]));
      in.readFully(buffer);
      in.close();
      stream = new ByteArrayInputStream(buffer);
      return true;
    }else
      throw new IOException();
  }

  public final int readByte() throws IOException
  {
    int stat;
    if(needsReset)
      restore();
    // Searches forward from the current segment only; e.g. with lengths {4,6}, position 5 selects
    // segment 1, which spans 4..10.
    for(int i = segmentIndex; i < resourceNames.length; i++)
    {
      if(position >= segmentStarts[i] && position < segmentEnds[i])
      {
        segmentIndex = i;
        break;
      }
    }
    loadSegment();
    stat = stream.read();
    position += 1L;
    return stat;
  }

  public final int readBytes(byte[] buffer) throws IOException
  {
    if(needsReset)
    {
      restore();
    }
    int bytesRead = 0;
    int remainingInside = buffer.length;
    // Read across segment boundaries, loading each following resource in turn
    while(position + remainingInside > segmentEnds[segmentIndex]) {
      byte[] readintoBuf = new byte[(int) (segmentEnds[segmentIndex] - position)];
      System.gc();
      stream.read(readintoBuf);
      System.arraycopy(readintoBuf, 0, buffer, bytesRead, (int)(segmentEnds[segmentIndex] - position));
      remainingInside -= (int)(segmentEnds[segmentIndex] - position);
      bytesRead += (int)(segmentEnds[segmentIndex] - position);
      segmentIndex += 1;
      position = segmentStarts[segmentIndex];
      loadSegment();

    }
    byte[] readintoBuf = new byte[remainingInside];
    stream.read(readintoBuf);
    System.arraycopy(readintoBuf, 0, buffer, bytesRead, remainingInside);
    System.gc();
    position = position + remainingInside;
    bytesRead += remainingInside;
    return bytesRead;
  }

  public final long skip(long count) throws IOException
  {
    long requested = count;
    // Past the last segment, the position is pinned to its final byte before the remaining count
    // is added. The method returns the requested count, not the distance moved.
    while(position + count > segmentEnds[segmentIndex]) {
      count = count - (segmentEnds[segmentIndex] - position);
      segmentIndex += 1;
      if(segmentIndex >= segmentStarts.length) {
        segmentIndex -= 1;
        position = segmentEnds[segmentIndex] - 1;
        break;
      }
      else
        position = segmentStarts[segmentIndex];
    }
    position = position + count;
    if(needsReset)
      restore();
    else
    {
      loadSegment();
      stream.skip(count);
    }
    return requested;
  }

  public final void rewind() throws IOException
  {
    position = 0;
    segmentIndex = 0;
    needsReset = true;
  }

  /**
   * Reuses the loaded buffer through reset when its segment matches; otherwise clearing
   * loadedIndex forces a reload.
   */
  public final void restore() throws IOException
  {
    needsReset = false;
    if(loadedIndex == segmentIndex)
    {
      stream.reset();
      stream.skip(position - segmentStarts[segmentIndex]);
    }else
    {
      loadedIndex = -1;
      loadSegment();
      stream.skip(position - segmentStarts[segmentIndex]);
    }
  }

  /**
   * lengths must be non-empty, and a failed first load is swallowed.
   */
  public ResourceStream(String[] names, long lengths[])
  {
    stream = null;
    segmentIndex = 0;
    loadedIndex = -1;
    needsReset = false;
    resourceNames = names;
    segmentEnds = new long[lengths.length];
    for(int i = 0; i < lengths.length; i++)
    {
      if(i > 0)
        segmentEnds[i] = lengths[i] + segmentEnds[i - 1];
      else
        segmentEnds[i] = lengths[i];
    }
    segmentStarts = new long[segmentEnds.length];
    segmentStarts[0] = 0;
    for(int i = 1; i < segmentStarts.length; i++)
      segmentStarts[i] = segmentEnds[i - 1];
    try
    {
      loadSegment();
    }
    catch(Exception exception) { }
    position = 0L;
  }
}
