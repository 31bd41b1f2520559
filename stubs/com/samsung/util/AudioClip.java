package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Samsung phone's sound API (a device; no registry serves it). It opens the
 * clip and keeps whether it plays; no sound reaches a speaker. Only the members the program calls
 * are here.
 */
public class AudioClip
{
	public boolean playing = false;

	/** Opens the named resource; a missing one throws IOException, as on the phone. */
	public AudioClip(int type, String name) throws IOException
	{
		InputStream in = getClass().getResourceAsStream(name);
		if(in == null)
			throw new IOException(name);
		in.close();
	}

	public AudioClip(int type, byte[] audioData, int offset, int length)
	{
	}

	public void play(int loop, int volume)
	{
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}
}
