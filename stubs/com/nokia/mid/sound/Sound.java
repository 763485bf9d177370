package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia tone player, which no registry serves and no device here
 * plays: it takes the tone bytes GameScreen hands it and sounds nothing.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type)
    {
    }

    public void init(byte[] data, int type)
    {
    }

    public void play(int loop)
    {
    }
}
