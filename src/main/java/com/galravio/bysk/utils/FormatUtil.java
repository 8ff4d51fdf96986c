package com.galravio.bysk.utils;

import com.galravio.bysk.socket.BCD8421Operater;

import java.io.UnsupportedEncodingException;

/**
 * 字节格式转换与媒体帧封装
 */
public class FormatUtil {

    /**
     * 4 字节大端转 int
     */
    public static int readDword(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16)
                | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }

    /**
     * 高低两字节转无符号 int，例如 0x01 0x2C 得 300
     */
    public static int byteToInt(byte high, byte low) {
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    /**
     * 媒体帧：FD FD | 类型(2字节BCD) | 设备号(6字节BCD) | 包体长度(4字节大端) | 包体 | 00 | 0D
     *
     * @param data     包体，原样写入
     * @param deviceId 设备号，不足 12 位左补 0，超过时取后 12 位
     * @param type     类型，如 "02" 写为 00 02
     */
    public static byte[] generalPackage2(byte[] data, String deviceId, String type) throws UnsupportedEncodingException {
        byte[] typeBcd = toBcd(type, 4);
        byte[] idBcd = toBcd(deviceId, 12);
        byte[] frame = new byte[2 + 2 + 6 + 4 + data.length + 2];
        frame[0] = (byte) 0xfd;
        frame[1] = (byte) 0xfd;
        System.arraycopy(typeBcd, 0, frame, 2, 2);
        System.arraycopy(idBcd, 0, frame, 4, 6);
        int len = data.length;
        frame[10] = (byte) (len >>> 24);
        frame[11] = (byte) (len >>> 16);
        frame[12] = (byte) (len >>> 8);
        frame[13] = (byte) len;
        System.arraycopy(data, 0, frame, 14, len);
        frame[frame.length - 2] = 0x00;
        frame[frame.length - 1] = 0x0d;
        return frame;
    }

    /**
     * 数字串左补 0 到 digits 位（过长取后 digits 位）后转 BCD
     */
    private static byte[] toBcd(String s, int digits) {
        String padded = "000000000000" + s;
        return BCD8421Operater.string2Bcd(padded.substring(padded.length() - digits));
    }
}
