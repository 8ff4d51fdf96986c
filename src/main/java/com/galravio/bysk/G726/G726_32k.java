package com.galravio.bysk.G726;

/**
 * ITU-T G.726 decoder at 32 kbit/s (4-bit code words, first code word in the low nibble as in
 * RFC 3551), output as 16-bit little-endian linear PCM.
 */
public class G726_32k {

    /** Log of the quantized difference magnitude per code word (DQLN). */
    private static final int[] DQLN = {-2048, 4, 135, 213, 273, 323, 373, 425,
            425, 373, 323, 273, 213, 135, 4, -2048};
    /** Scale factor multiplier W(I). */
    private static final int[] WI = {-12, 18, 41, 64, 112, 198, 355, 1122,
            1122, 355, 198, 112, 64, 41, 18, -12};
    /** Rate-of-change function F(I). */
    private static final int[] FI = {0, 0, 0, 0x200, 0x200, 0x200, 0x600, 0xE00,
            0xE00, 0x600, 0x200, 0x200, 0x200, 0, 0, 0};

    public static G726_state_s g726_init() {
        return new G726_state_s();
    }

    /** Position of the highest set bit + 1 (0 for 0), for values below 0x8000. */
    private static int log2up(int v) {
        int e = 0;
        while (e < 15 && v >= (1 << e)) e++;
        return e;
    }

    /** FMULT: multiplies a predictor coefficient by a signal value in floating format. */
    private static int fmult(int an, int srn) {
        int anmag = an > 0 ? an : ((-an) & 0x1FFF);
        int anexp = log2up(anmag) - 6;
        int anmant = anmag == 0 ? 32 : (anexp >= 0 ? anmag >> anexp : anmag << -anexp);
        int wanexp = anexp + ((srn >> 6) & 0xF) - 13;
        int wanmant = (anmant * (srn & 0x3F) + 0x30) >> 4;
        int ret = wanexp >= 0 ? ((wanmant << wanexp) & 0x7FFF) : (wanmant >> -wanexp);
        return ((an ^ srn) < 0) ? -ret : ret;
    }

    /** Converts a signed value to the 11-bit floating format (FLOATA / FLOATB). */
    private static int toFloat(int v) {
        if (v == 0) return 0x20;
        int mag = v > 0 ? v : -v;
        int exp = log2up(mag);
        int f = (exp << 6) + ((mag << 6) >> exp);
        return v > 0 ? f : f - 0x400;
    }

    /** Decodes one 4-bit code word to a 14-bit linear sample (before the final scaling). */
    private static int decodeSample(G726_state_s s, int code) {
        // ACCUM: signal estimate from 6 zeros and 2 poles
        int sezi = 0;
        for (int i = 0; i < 6; i++) sezi += fmult(s.b[i] >> 2, s.dq[i]);
        int sez = (short) sezi >> 1;
        int sei = sezi + fmult(s.a[1] >> 2, s.sr[1]) + fmult(s.a[0] >> 2, s.sr[0]);
        int se = (short) sei >> 1;

        // MIX: quantizer scale factor from the fast and slow factors
        int y;
        if (s.ap >= 256) {
            y = s.yu;
        } else {
            y = s.yl >> 6;
            int dif = s.yu - y;
            int al = s.ap >> 2;
            if (dif > 0) y += (dif * al) >> 6;
            else if (dif < 0) y += (dif * al + 0x3F) >> 6;
        }

        // ADDA + ANTILOG: quantized difference, sign-magnitude (negative = mag - 0x8000)
        int dq;
        int dql = DQLN[code] + (y >> 2);
        boolean neg = (code & 8) != 0;
        if (dql < 0) {
            dq = neg ? -0x8000 : 0;
        } else {
            int dex = (dql >> 7) & 15;
            int dqt = 128 + (dql & 127);
            int mag = (dqt << 7) >> (14 - dex);
            dq = neg ? mag - 0x8000 : mag;
        }

        // ADDB: reconstructed signal; ADDC: partial signal for the pole update
        int sr = (short) (dq < 0 ? se - (dq & 0x3FFF) : se + dq);
        int dqsez = (short) (sr - se + sez);

        update(s, y, WI[code] << 5, FI[code], dq, sr, dqsez);
        return sr;
    }

    private static void update(G726_state_s s, int y, int wi, int fi, int dq, int sr, int dqsez) {
        int pk0 = dqsez < 0 ? 1 : 0;
        int mag = dq & 0x7FFF;

        // TRANS: transition detector
        int ylint = s.yl >> 15;
        int ylfrac = (s.yl >> 10) & 0x1F;
        int thr1 = (32 + ylfrac) << ylint;
        int thr2 = ylint > 9 ? 31 << 10 : thr1;
        int dqthr = (thr2 + (thr2 >> 1)) >> 1;
        boolean tr = s.td != 0 && mag > dqthr;

        // FUNCTW, FILTD, LIMB: fast scale factor
        int yu = y + ((wi - y) >> 5);
        if (yu < 544) yu = 544;
        else if (yu > 5120) yu = 5120;
        s.yu = yu;
        // FILTE: slow scale factor
        s.yl += yu + ((-s.yl) >> 6);

        int a2p = 0;
        if (tr) {
            s.a[0] = 0;
            s.a[1] = 0;
            for (int i = 0; i < 6; i++) s.b[i] = 0;
        } else {
            int pks1 = pk0 ^ s.pk[0];
            // UPA2, LIMC: second pole
            a2p = s.a[1] - (s.a[1] >> 7);
            if (dqsez != 0) {
                int fa1 = pks1 != 0 ? s.a[0] : -s.a[0];
                if (fa1 < -8191) a2p -= 0x100;
                else if (fa1 > 8191) a2p += 0xFF;
                else a2p += fa1 >> 5;
                if ((pk0 ^ s.pk[1]) != 0) {
                    if (a2p <= -12160) a2p = -12288;
                    else if (a2p >= 12416) a2p = 12288;
                    else a2p -= 0x80;
                } else {
                    if (a2p <= -12416) a2p = -12288;
                    else if (a2p >= 12160) a2p = 12288;
                    else a2p += 0x80;
                }
            }
            s.a[1] = a2p;
            // UPA1, LIMD: first pole
            s.a[0] -= s.a[0] >> 8;
            if (dqsez != 0) s.a[0] += pks1 == 0 ? 192 : -192;
            int a1ul = 15360 - a2p;
            if (s.a[0] < -a1ul) s.a[0] = -a1ul;
            else if (s.a[0] > a1ul) s.a[0] = a1ul;
            // UPB: six zeros
            for (int i = 0; i < 6; i++) {
                s.b[i] -= s.b[i] >> 8;
                if (mag != 0) s.b[i] += (dq ^ s.dq[i]) >= 0 ? 128 : -128;
            }
        }

        // DELAY + FLOATA / FLOATB
        for (int i = 5; i > 0; i--) s.dq[i] = s.dq[i - 1];
        s.dq[0] = mag == 0 ? (dq >= 0 ? 0x20 : -992) : toFloat(dq >= 0 ? mag : -mag);
        s.sr[1] = s.sr[0];
        s.sr[0] = sr <= -32768 ? -992 : toFloat(sr);
        s.pk[1] = s.pk[0];
        s.pk[0] = pk0;

        // TONE: tone detector
        s.td = (!tr && a2p < -11776) ? 1 : 0;

        // FILTA, FILTB, SUBTC, FILTC: adaptation speed control
        s.dms += (fi - s.dms) >> 5;
        s.dml += ((fi << 2) - s.dml) >> 7;
        if (tr) {
            s.ap = 256;
        } else if (y < 1536 || s.td == 1 || Math.abs((s.dms << 2) - s.dml) >= (s.dml >> 3)) {
            s.ap += (0x200 - s.ap) >> 4;
        } else {
            s.ap += (-s.ap) >> 4;
        }
    }

    /**
     * Decodes len bytes of in from off (two code words a byte, low nibble first) into out as
     * 16-bit little-endian PCM; returns the number of PCM bytes written.
     */
    public static int decoder(G726_state_s state, byte[] out, byte[] in, int off, int len) {
        int j = 0;
        for (int i = off; i < off + len; i++) {
            int b = in[i] & 0xFF;
            for (int k = 0; k < 2; k++) {
                int v = decodeSample(state, k == 0 ? b & 0x0F : b >> 4) << 2;
                if (v > 32767) v = 32767;
                else if (v < -32768) v = -32768;
                out[j++] = (byte) v;
                out[j++] = (byte) (v >> 8);
            }
        }
        return j;
    }
}
