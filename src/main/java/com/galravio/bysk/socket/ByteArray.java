/*
 * Appends bytes to an array that grows when full. reset only rewinds the count, so the same
 * storage is reused and stale bytes stay past size().
 */
package com.galravio.bysk.socket;

import java.util.Arrays;

/**
 * 可增长的字节缓冲区，getBuf() 返回内部数组，有效数据为前 size() 个字节
 */
public class ByteArray {
    private byte[] buf;
    private int count;

    public ByteArray() {
        buf = new byte[256];
    }

    private void ensureCapacity(int min) {
        if (min > buf.length) {
            // For example, from 256 bytes, a 300-byte write grows the array to 556, while a 1-byte
            // write grows it to 512.
            buf = Arrays.copyOf(buf, Math.max(min, buf.length * 2));
        }
    }

    public void write(byte[] b, int off, int len) {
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
