/*
 * Loads a resource of byte blocks into memory and offers one block as a MIDI stream to a shared
 * static Player. The constructor reads the header and blocks, then builds and prefetches the
 * player over this stream. playTrack and stopPlayer later seek, start and stop that player,
 * keeping state in static fields.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiStream extends InputStream
{
	public InputStream input;
	public byte[][] trackData;
	public int trackCount;
	public int[] offsets;
	public int[] lengths;
	public int track = 0;
	public int position = 0;
	public static Player player;
	public static boolean playing = false;
	public static int currentTrack = -1;

	public MidiStream( String resource )
	{
		Game.mediaStartTime = 0L;
		try
		{
			// Header: 16-bit track count followed by 32-bit little-endian offsets
			input = resource.getClass().getResourceAsStream( resource );
			// The track count is 16-bit little-endian, so the bytes 0x03, 0x00 give 3.
			trackCount = input.read() & 0xFF;
			trackCount += ( input.read() & 0xFF ) << 8;
			offsets = new int[trackCount];
			lengths = new int[trackCount];
			for( int i = 0; i < trackCount; i++ )
			{
				offsets[i] = input.read() & 0xFF;
				offsets[i] += ( input.read() & 0xFF ) << 8;
				offsets[i] += ( input.read() & 0xFF ) << 16;
				offsets[i] += ( input.read() & 0xFF ) << 24;
				// Each block's length is the next offset minus its own, so the last block's length
				// stays 0.
				if( i != 0 )
				{
					lengths[( i - 1 )] = ( offsets[i] - offsets[( i - 1 )] );
				}
			}
			trackData = new byte[trackCount][];
			for( int i = 0; i < trackCount; i++ )
			{
				if( i > 0 )
				{
					int blockSize;
					if( 0 < ( blockSize = ( offsets[i] - offsets[( i - 1 )] - lengths[( i - 1 )] ) ) )
					{
						input.skip( blockSize );
					}
					else if( blockSize < 0 )
					{
						input.reset();
						input.skip( offsets[i] );
					}
				}
				trackData[i] = new byte[lengths[i]];
				new DataInputStream( input ).readFully( trackData[i] );
			}
			// The player pulls bytes through read(), so it only sees trackData[track], which is 0
			// here.
			player = Manager.createPlayer( this, "audio/midi" );
			player.realize();
			player.prefetch();
		}
		catch( Exception e )
		{
		}
	}

	public final int read() throws IOException
	{
		if( ( position < 0 ) || ( position >= trackData[track].length ) )
		{
			return -1;
		}
		int index = position;
		position++;
		int i = trackData[track][index];
		// Java bytes are signed, and adding 256 maps -1 to 255, so only -1 marks the end of data.
		if( i < 0 )
		{
			i += 256;
		}
		return i;
	}

	public static final void stopPlayer()
	{
		try
		{
			player.stop();
			playing = false;
			currentTrack = -1;
		}
		catch( Exception e )
		{
		}
	}

	public final void playTrack( int track )
	{
		// If track 3 is already playing, it keeps going instead of restarting.
		if( ( playing ) && ( currentTrack == 3 ) && ( track == 3 ) )
		{
			return;
		}
		stopPlayer();
		currentTrack = track;
		if( track == -1 )
		{
			return;
		}
		try
		{
			Game.mediaStartTime = System.currentTimeMillis();
			// Start times are in milliseconds and setMediaTime takes microseconds, so 1500 becomes
			// 1500000.
			player.setMediaTime( Game.trackStartMillis[track] * 1000 );
			player.start();
			playing = true;
		}
		catch( Exception e )
		{
		}
	}
}
