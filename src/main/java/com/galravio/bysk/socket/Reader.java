/*
 * A cursor over a slice of a byte array that reads big-endian integers, byte arrays and UTF-8
 * strings. Each read advances mCurPos by the bytes it consumed. verifySize only logs a warning
 * when too few bytes remain; the read still proceeds.
 */
package com.galravio.bysk.socket;

import android.util.Log;

import java.nio.charset.StandardCharsets;

public class Reader {
    private static final String TAG = "jt808Reader";
    final private byte[] mBuffer;
    private int mCurPos;
    private int mEndPos;

    public Reader(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    public Reader(byte[] buffer, int offset, int length) {
        mBuffer = buffer;
        mCurPos = offset;
        // mEndPos is exclusive, so leftSize is the count of unread bytes in the slice.
        mEndPos = offset + length;
    }

    public int curPos() {
        return mCurPos;
    }

    public int leftSize() {
        return mEndPos - mCurPos;
    }

    private void verifySize(String opDescription, int reqSize) {
        int leftSize = leftSize();
        if (leftSize < reqSize) {
            Log.w(TAG, opDescription + " but no enough size left:" + leftSize + " < " + reqSize);
        }
    }

    public int readByte() {
        verifySize("rb", 1);
        int result = mBuffer[mCurPos] & 0xff;
        mCurPos++;
        return result;
    }

    public int readWord() {
        verifySize("rw", 2);
        // Big-endian and unsigned: {0x01,0x02} gives 258.
        int result = ((mBuffer[mCurPos] & 0xff) << 8) + (mBuffer[mCurPos + 1] & 0xff);
        mCurPos += 2;
        return result;
    }

    public int readSignedWord() {
        verifySize("rsw", 2);
        // The short cast sign-extends, so {0xFF,0xFE} gives -2.
        final short sv = (short) (((mBuffer[mCurPos] & 0xff) << 8) + (mBuffer[mCurPos + 1] & 0xff));
        mCurPos += 2;
        return sv;
    }

    public int readDword() {
        verifySize("rd", 4);
        // A first byte of 0x80 or more makes the int negative, which is logged but still returned.
        int result = ((mBuffer[mCurPos] & 0xff) << 24) + ((mBuffer[mCurPos + 1] & 0xff) << 16)
                + ((mBuffer[mCurPos + 2] & 0xff) << 8) + (mBuffer[mCurPos + 3] & 0xff);
        mCurPos += 4;
        if (result < 0) {
            Log.w(TAG, "readDWord out-of-range: " + result);
        }

        return result;
    }

    public long readUnsignedDword() {
        verifySize("rud", 4);
        // Widening to long before shifting keeps the result unsigned; {0xFF,0xFF,0xFF,0xFF} gives
        // 4294967295.
        long result = ((long) (mBuffer[mCurPos] & 0xff) << 24) + ((long) (mBuffer[mCurPos + 1] & 0xff) << 16)
                + ((long) (mBuffer[mCurPos + 2] & 0xff) << 8) + (mBuffer[mCurPos + 3] & 0xff);
        mCurPos += 4;
        if (result < 0) {
            Log.w(TAG, "readUnsignedDword out-of-range: " + result);
        }

        return result;
    }

    public String readString(int size) {
        verifySize("rs", size);
        int tailZeroCount = 0;
        // Trims trailing zero bytes but never checks the first byte, so "ab\0\0" with size 4 gives
        // "ab". The cursor still moves the full size.
        for (int i = 0; i < size - 1; ++i) {
            if (mBuffer[mCurPos + size - i - 1] == 0) {
                tailZeroCount += 1;
            } else {
                break;
            }
        }

        String s = new String(mBuffer, mCurPos, size - tailZeroCount, StandardCharsets.UTF_8);
        mCurPos += size;
        return s;
    }

    public String readLenThenString() {
        // The length prefix is one unsigned byte, so it allows 0 to 255.
        int size = readByte();
        return readString(size);
    }

    public byte[] readBytes(int size) {
        verifySize("rbs", size);
        byte[] result = new byte[size];
        System.arraycopy(mBuffer, mCurPos, result, 0, size);
        mCurPos += size;
        return result;
    }
}
