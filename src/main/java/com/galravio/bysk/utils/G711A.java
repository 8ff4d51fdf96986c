package com.galravio.bysk.utils;

/**
 * ITU-T G.711 A-law decoder: one code byte to one 16-bit little-endian PCM sample.
 */
public class G711A {

    /**
     * Expands one A-law byte to a linear sample (13-bit magnitude scaled to 16 bits).
     */
    private static int alaw2linear(int a) {
        a ^= 0x55;                        // undo the even-bit inversion
        int t = (a & 0x0F) << 4;          // mantissa
        int seg = (a & 0x70) >> 4;        // segment (exponent)
        if (seg == 0) {
            t += 8;
        } else {
            t = (t + 0x108) << (seg - 1);
        }
        return (a & 0x80) != 0 ? t : -t;  // bit 7 set = positive
    }

    /**
     * Decodes len A-law bytes of in from off into out; returns the number of PCM bytes written.
     */
    public static int decoder(byte[] in, int off, int len, byte[] out) {
        int j = 0;
        for (int i = off; i < off + len; i++) {
            int s = alaw2linear(in[i] & 0xFF);
            out[j++] = (byte) s;
            out[j++] = (byte) (s >> 8);
        }
        return j;
    }
}
