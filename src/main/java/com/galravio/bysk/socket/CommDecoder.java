/*
 * Reads one command-port frame per call from a blocking stream and returns only its body wrapped
 * in a BaseMsg, discarding the device number and type bytes. End of stream, an I/O error and a
 * wrong start or end marker all yield null, so the caller cannot tell these cases apart. The
 * header and tail buffers are reused between calls, which is why decodeMsg is synchronized.
 */
package com.galravio.bysk.socket;

import com.galravio.bysk.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * 指令端口的帧解码：
 * FD FD | 6字节BCD设备号 | 1字节类型 | 2字节包体长度(大端) | 包体(UTF-8) | 00 | 0D
 * 每次读取完整的一帧（各部分都读满，一帧可能分多次到达）；流结束或分隔符错误时返回 null
 */
public class CommDecoder {
    private static final String TAG = "CommDecoder";

    /**
     * 设备号 6 字节 + 类型 1 字节 + 长度 2 字节
     */
    private final byte[] header = new byte[9];
    private final byte[] tail = new byte[2];

    public synchronized BaseMsg decodeMsg(InputStream is) {
        try {
            int b1 = is.read();
            if (b1 == -1) {
                LogUtil.w(TAG, "Connection broken");
                return null;
            }
            int b2 = is.read();
            if (b2 == -1) {
                LogUtil.w(TAG, "Connection broken");
                return null;
            }
            if (b1 != 0xfd || b2 != 0xfd) {
                LogUtil.e(TAG, String.format("Bad delimiter: %02x %02x", b1, b2));
                return null;
            }
            if (!readFully(is, header)) {
                return null;
            }
            // Unsigned big-endian length from 0 to 65535; for example, bytes 01 2C give 300, and 0
            // gives an empty body.
            int length = ((header[7] & 0xff) << 8) | (header[8] & 0xff);
            byte[] body = new byte[length];
            if (!readFully(is, body) || !readFully(is, tail)) {
                return null;
            }
            // The stream is already past the bad tail, so the next call starts reading from the
            // byte after it.
            if (tail[0] != 0x00 || tail[1] != 0x0d) {
                LogUtil.e(TAG, String.format("Bad end delimiter: %02x %02x", tail[0] & 0xff, tail[1] & 0xff));
                return null;
            }
            BaseMsg msg = new BaseMsg();
            msg.bodyData = body;
            return msg;
        } catch (IOException e) {
            LogUtil.w(TAG, "read error " + e);
            return null;
        }
    }

    /**
     * Loops because a single read may return fewer bytes than requested when a frame arrives in
     * pieces.
     */
    private static boolean readFully(InputStream is, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = is.read(buf, off, buf.length - off);
            if (n == -1) {
                LogUtil.w(TAG, "Connection broken after " + off + "/" + buf.length + " bytes");
                return false;
            }
            off += n;
        }
        return true;
    }
}
