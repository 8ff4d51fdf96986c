package com.galravio.bysk.Adpcm;

/**
 * IMA/DVI4 ADPCM decoder (RFC 3551 DVI4 packing: first sample in the high nibble). The predictor
 * and step index stay in the class between calls, so consecutive frames decode as one stream.
 */
public class Adpcm {

    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    private static int predictor = 0;
    private static int index = 0;

    private static int decodeNibble(int code) {
        int step = STEP_TABLE[index];
        int diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        predictor += (code & 8) != 0 ? -diff : diff;
        if (predictor > 32767) predictor = 32767;
        else if (predictor < -32768) predictor = -32768;
        index += INDEX_TABLE[code & 7];
        if (index < 0) index = 0;
        else if (index > 88) index = 88;
        return predictor;
    }

    /**
     * Decodes len ADPCM bytes of in from off into out (4 PCM bytes per input byte); returns the
     * number of PCM bytes written.
     */
    public static synchronized int decoder(byte[] in, int off, int len, byte[] out) {
        int j = 0;
        for (int i = off; i < off + len; i++) {
            int b = in[i] & 0xFF;
            int s = decodeNibble(b >> 4);
            out[j++] = (byte) s;
            out[j++] = (byte) (s >> 8);
            s = decodeNibble(b & 0x0F);
            out[j++] = (byte) s;
            out[j++] = (byte) (s >> 8);
        }
        return j;
    }
}
