/*
 * Declares native create, decode and close calls implemented in the AudioCodecer library, which
 * System.loadLibrary loads when the class is first initialised.
 */
package com.galravio.bysk.utils;

public class AudioCodec {
    public static native int create(int type, int srate
            , int bitrate, int ch);
    public static native int decode(int handle, byte[] inbuf, int readoff
            , int len, byte[] outbuf, int[] outlen);
    public static native void close(int handle);

    static {
        System.loadLibrary("AudioCodecer");
    }
}
