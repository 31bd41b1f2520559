/*
 * Loads a resource holding many sound entries into memory, then serves one entry at a time as an
 * InputStream or plays it through AudioClip. The constructor reads a header of little-endian
 * offsets, takes each entry's size from the gap to the next offset, and copies each entry's bytes
 * into sounds. selectSound picks an entry and rewinds readPos, which read() then advances.
 * playSound stops any running clip before selecting and playing a new one. Loading errors are only
 * printed, which can leave fields partly set.
 */
import com.samsung.util.AudioClip;

import java.io.IOException;
import java.io.InputStream;

public final class SoundBankStream
    extends InputStream
{
    public int count;
    public InputStream stream;
    public int[] offsets;
    public int[] sizes;
    /**
     * currentIndex and readPos form the read() cursor; selectSound sets both.
     */
    public int currentIndex = 0;
    public int readPos = 0;

    public byte[][] sounds;

    /**
     * Passed as the volume argument each time playSound starts a clip.
     */
    public int volume = 1;
    private AudioClip clip;

    public SoundBankStream(String resourcePath)
    {
        try
        {
            this.stream = resourcePath.getClass().getResourceAsStream(resourcePath);
            // header: 16-bit little-endian entry count, then 32-bit little-endian offsets
            this.count = this.stream.read() & 0xFF;
            this.count += (this.stream.read() & 0xFF) << 8;
            this.offsets = new int[this.count];
            this.sizes = new int[this.count];
            for (int i = 0; i < this.count; i++)
            {
                this.offsets[i] = this.stream.read() & 0xFF;
                this.offsets[i] += (this.stream.read() & 0xFF) << 8;
                this.offsets[i] += (this.stream.read() & 0xFF) << 16;
                this.offsets[i] += (this.stream.read() & 0xFF) << 24;
                if (i != 0)
                {
                    // An entry's size is the distance to the next offset, so offsets 100 and 350
                    // give entry i-1 a size of 250 bytes.
                    this.sizes[(i - 1)] = (this.offsets[i] - this.offsets[(i - 1)]);
                }
            }
            this.sounds = new byte[this.count][];
            for (int i = 0; i < this.count; i++)
            {
                if (i > 0)
                {
                    // realign the stream with the entry's offset when data is not contiguous
                    int gap = this.offsets[i] - this.offsets[(i - 1)] - this.sizes[(i - 1)];
                    if (gap > 0)
                    {
                        this.stream.skip(gap);
                    }
                    else if (gap < 0)
                    {
                        this.stream.reset();
                        this.stream.skip(this.offsets[i]);
                    }
                }
                this.sounds[i] = new byte[this.sizes[i]];
                for (int j = 0; j < this.sounds[i].length; j++) {
                    this.sounds[i][j] = ((byte)this.stream.read());
                }
            }
            this.stream.close();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void selectSound(int index)
            throws IOException
    {
        // Out-of-range indexes throw before the cursor changes, so the previous selection stays
        // valid.
        if ((index < 0) || (index >= this.count)) {
            throw new IOException();
        }
        this.currentIndex = index;
        this.readPos = 0;
    }

    public final int read()
            throws IOException
    {
        // Past the entry's end this returns -1 as InputStream requires; selectSound rewinds the
        // cursor.
        if ((this.readPos < 0) || (this.readPos >= this.sounds[this.currentIndex].length)) {
            return -1;
        }
        byte value = this.sounds[this.currentIndex][this.readPos];
        this.readPos += 1;
        int result = value;
        // Maps the signed byte into 0..255 (for example, -1 becomes 255), so data bytes never look
        // like end-of-stream.
        if (value < 0) {
            result += 256;
        }
        return result;
    }

    public final void stopClip()
    {
        try
        {
            if (null != this.clip)
            {
                this.clip.stop();
                this.clip = null;
            }
            System.gc();
        }
        catch (Exception e) {}
    }

    public final void playSound(int i)
    {
        if (!GameCanvas.soundOn)
        {
            return;
        }
        System.out.println("play sound " + i);
        // Stopping first means a new sound replaces any clip that is still playing.
        stopClip();
        try
        {
            // An invalid index throws here, before sounds[i] is used, and the catch reports it.
            selectSound(i);
            this.clip = new AudioClip(3, this.sounds[i], 0, this.sounds[i].length);
            this.clip.play(1, this.volume);
        }
        catch (Exception e)
        {
            System.out.println("Error Play");
        }
    }
}
