package com.galravio.bysk.socket;

import java.util.Arrays;

/**
 * 可增长的字节缓冲区，getBuf() 返回内部数组，有效数据为前 size() 个字节
 */
public class ByteArray {
    private byte[] buf;
    private int count;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int capacity) {
        buf = new byte[Math.max(capacity, 16)];
    }

    private void ensureCapacity(int min) {
        if (min > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(min, buf.length * 2));
        }
    }

    public void write(byte[] b, int off, int len) {
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " size=" + b.length);
        }
        ensureCapacity(count + len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public void write(int b) {
        ensureCapacity(count + 1);
        buf[count++] = (byte) b;
    }

    public void reset() {
        count = 0;
    }

    public int size() {
        return count;
    }

    public byte[] getBuf() {
        return buf;
    }
}
