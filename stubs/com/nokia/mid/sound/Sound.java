package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI tone player, a device that is not rebuilt here. It keeps the
 * tune it was last given and whether it is playing; it neither decodes nor sounds the bytes.
 */
public class Sound
{
	public static final int FORMAT_TONE = 1;

	private byte[] data;
	private boolean playing;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		this.data = data;
		playing = false;
	}

	public void play(int loops)
	{
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}
}
