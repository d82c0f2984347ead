/*
 * Stand-in for the phone's Nokia sound API class com.nokia.mid.sound.Sound, which no registry
 * serves. The tone player is a device and is not rebuilt: this one keeps the tone data and
 * whether it plays.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type)
    {
        if (data == null || data.length == 0)
            throw new IllegalArgumentException("no tone data");
        this.data = data;
    }

    public void play(int loop)
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}
