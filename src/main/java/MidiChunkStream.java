/*
 * Loads a resource holding several MIDI chunks into memory and serves one chunk at a time as an
 * InputStream, so a shared Player can read from it. The constructor fills offsets, lengths and
 * chunks; play selects a chunk and builds a player over this stream; playerUpdate keeps the static
 * player, playing and startPending state in step with player events.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiChunkStream extends InputStream implements PlayerListener {
	public InputStream stream;
	public int count;
	public int offsets[];
	public int lengths[];
	public byte chunks[][];
	public int currentIndex = 0;
	public int position = 0;
	private static Player player;
	public static boolean playing = false;
	public static boolean startPending = false;
	private static int currentTrack = -1;
	
	public MidiChunkStream(String path) {
		try {
			stream = path.getClass().getResourceAsStream(path);
			// header: 16-bit little-endian chunk count, then 32-bit little-endian offsets
			count = stream.read() & 0xff;
			// Example: first bytes 0x03 then 0x01 give 3 + (1 << 8) = 259 chunks.
			count += (stream.read() & 0xff) << 8;
			offsets = new int[count];
			lengths = new int[count];
			for(int i = 0; i < count; i++) {
				offsets[i] = stream.read() & 0xff;
				offsets[i] += (stream.read() & 0xff) << 8;
				offsets[i] += (stream.read() & 0xff) << 16;
				offsets[i] += (stream.read() & 0xff) << 24;
				// A chunk's length is the gap to the next offset, so each length is filled one
				// iteration late.
				if(i != 0) lengths[i - 1] = offsets[i] - offsets[i - 1];
			}
			chunks = new byte[count][];
			for(int i = 0; i < count; i++) {
				int seek;
				if(i > 0) {
					if((seek = offsets[i] - offsets[i - 1] - lengths[i - 1]) > 0) {
						stream.skip(seek);
					} else if(seek < 0) {
						stream.reset();
						stream.skip(offsets[i]);
					}
				}
				
				chunks[i] = new byte[lengths[i]];
				new DataInputStream(stream).readFully(chunks[i]);
			}
			stream.close();
			
		} catch (Exception ex) {
			
		}
	}
	
	public final void selectChunk(int index) throws IOException {
		if(index < 0 || index >= count) {
			throw new IOException();
		}
		

		currentIndex = index;
		position = 0;
	}
	
	public final int read() throws IOException {
		// A read past the selected chunk's end returns -1, which ends the stream for the player.
		if(position < 0 || position >= chunks[currentIndex].length) {
			return -1;
		}
		byte b = chunks[currentIndex][position];
		position++;
		// Maps the signed byte to 0..255; e.g. byte -1 gives 256 + -1 = 255.
		return (b >= 0)? (b):(256 + b);
	}
	
	public static final void releasePlayer() {
		try {
			if(playing && player != null) {
				player.deallocate();
				player.close();
			}
		} catch(Exception e) {
		}
	}

	public final void play(int music) {
		// Track 9 is not restarted while it is already playing.
		if(playing && currentTrack == 9 && music == 9) return;
		// While a start is pending, the request is only recorded and no second player is built.
		if(player != null && startPending) {
			currentTrack = music;
			return;
		}
		if(playing) {
			releasePlayer();
		}
		currentTrack = music;
		try {
			selectChunk(music);
			// The player pulls data through this stream's read, so the chunk must be selected
			// first.
			player = Manager.createPlayer(this, "audio/midi");
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			startPending = true;
			player.start();
		} catch(Exception e) {
			startPending = false;
			if(player != null) player.close();
			player = null;
			return;
		}
	}


   public final void playerUpdate(Player p, String event, Object data) {
      if(p != player) return;

      // Closing at end of media leads to a CLOSED event, which clears the state below.
      if(event == PlayerListener.END_OF_MEDIA) {
         player.close();
      } else if(event == PlayerListener.CLOSED) {
         player = null;
		 System.gc();
		 playing = false;
      } else if(event == PlayerListener.STOPPED) {
         player = null;
		 System.gc();
		 playing = false;
      } else if(event == PlayerListener.STARTED) {
     	 startPending = false;
		 playing = true;
      }
   }
}
