/*
 * Reads one framed message at a time from a blocking stream. judgmentData expects two 0xfd bytes,
 * 2 and 6 header bytes, a 4-byte body length, then the body and one more byte, ending with 0x0d.
 * getBaseMsg copies all but that last byte into a new BaseMsg and returns null on any read error
 * or malformed frame. The methods are synchronized because packet is one buffer reused for every
 * message.
 */
package com.galravio.bysk.socket;

import android.util.Log;

import com.galravio.bysk.utils.FormatUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Decoder {

    String TAG = "jt808_Decoder";

    /**
     * 包体
     */
    private final ByteArray packet;

    private final ByteArray tempPacket;


    public Decoder() {
        packet = new ByteArray();
        tempPacket = new ByteArray();
    }

    public synchronized BaseMsg decodeMsg(InputStream is) {
        return getBaseMsg(is);
    }

    /**
     * 读取到数据后，判定是否为有效数据
     */
    private boolean judgmentData2(InputStream is, ByteArray packet) {
        boolean result = false;
        packet.reset();
        if (tempPacket.size() > 0) {
            packet.write(tempPacket.getBuf(), 0, tempPacket.size());
            tempPacket.reset();
        }
        byte[] readBuffer = new byte[2 * 512 + 64];
        int readCount = 0;
        while (true) {
            try {
                readCount = is.read(readBuffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (readCount == -1) {
                Log.e(TAG, "Connection broken :" + String.format("%x", readCount));
                return result;
            }
            packet.write(readBuffer, 0, readCount);
            if (packet.size() > 2 * 512 + 64) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 读取到数据后，判定是否为有效数据
     */
    private boolean judgmentData(InputStream is, ByteArray packet) {
        boolean result = false;
        packet.reset();
        tempPacket.reset();
        int b = 0;

        try {
            b = is.read();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // End of stream gives -1, and -1 & 0xff is 0xff, so it also fails the delimiter test and
        // is logged separately.
        if ((b & 0xff) != 0xfd) {
            if (b == -1) {
                Log.e(TAG, "Connection broken :" + String.format("%x", b));
            } else {
                Log.e(TAG, "Bad Delimiter byte1 :" + String.format("%x", b));
            }
            return result;
        }

        try {
            b = is.read();
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
        if ((b & 0xff) != 0xfd) {
            if (b == -1) {
                Log.e(TAG, "Connection broken :" + String.format("%x", b));
            } else {
                Log.e(TAG, "Bad Delimiter byte2 :" + String.format("%x", b));
            }
            return result;
        }

        // The two header fields are read only to move past them; only the length is used.
        byte[] bytes1 = new byte[2];
        byte[] bytes2 = new byte[6];
        byte[] bodyLengthBytes = new byte[4];
        try {
            DataInputStream dis = new DataInputStream(is);
            dis.readFully(bytes1);
            dis.readFully(bytes2);
            dis.readFully(bodyLengthBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
        // 包体长度，包体以0x0d结尾
        int length = FormatUtil.readDword(bodyLengthBytes);
        // A negative length is rejected before it can size the body.
        if (length < 0) {
            Log.e(TAG, "Bad body length :" + String.format("%x", length));
            return result;
        }
        // packet must hold length+1 bytes when the 0x0d arrives. A 0x0d seen earlier is stored as
        // ordinary data. Example: with length 3, b1 b2 b3 x 0x0d fills packet with 4 bytes and
        // succeeds. The long type keeps length+1 from overflowing at Integer.MAX_VALUE.
        final long expectedSize = (long) length + 1;
        while (true) {
            try {
                b = is.read();
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            }
            if (b == -1) {
                Log.e(TAG, "Connection broken :" + String.format("%x", b));
                return result;
            }
            if ((b & 0xff) == 0x0d) {
                if (packet.size() == expectedSize) {
                    result = true;
                    break;
                }
            }
            // Reaching the expected size on any byte other than 0x0d rejects the frame.
            if (packet.size() >= expectedSize) {
                Log.e(TAG, "Body exceeds length :" + String.format("%x", length));
                return result;
            }
            packet.write(b);
        }

        return result;
    }

    private synchronized BaseMsg getBaseMsg(InputStream is) {
        BaseMsg result = null;
        boolean isValid = judgmentData(is, packet);
        if (!isValid) {
            //非法数据
            return result;
        }
        result = new BaseMsg();
        // Drops the byte that came just before 0x0d, so for length 3 the body is b1 b2 b3.
        result.bodyData = new byte[packet.size() - 1];
        System.arraycopy(packet.getBuf(), 0, result.bodyData, 0, result.bodyData.length);
        return result;
    }

}
