package com.galravio.bysk.G726;

/**
 * ITU-T G.726 coder state (names as in the Recommendation). Floating-point values (dq, sr) are
 * kept in the 4-bit exponent / 6-bit mantissa format with the sign as a negative offset.
 */
public class G726_state_s {
    /** Locked (slow) quantizer scale factor, YL. */
    public int yl = 34816;
    /** Unlocked (fast) quantizer scale factor, YU. */
    public int yu = 544;
    /** Short-term average of F(I), DMS. */
    public int dms = 0;
    /** Long-term average of F(I), DML. */
    public int dml = 0;
    /** Speed control parameter, AP. */
    public int ap = 0;
    /** Pole predictor coefficients A1, A2. */
    public final int[] a = new int[2];
    /** Zero predictor coefficients B1..B6. */
    public final int[] b = new int[6];
    /** Signs of the last two partially reconstructed signals, PK1, PK2. */
    public final int[] pk = new int[2];
    /** Last six quantized difference signals (floating format). */
    public final int[] dq = {32, 32, 32, 32, 32, 32};
    /** Last two reconstructed signals (floating format). */
    public final int[] sr = {32, 32};
    /** Tone detect flag, TD. */
    public int td = 0;
}
