/*
 * Parses a media-port body in a fixed order: three single bytes, a 64-bit timestamp built from two
 * 32-bit words, then the rest as payload.
 */
package com.galravio.bysk.socket;

/**
 * 媒体端口下行包体：通道(1) | 数据类型(1) | 编码格式(1) | 时间戳(8, 大端, 毫秒) | 数据
 * 数据类型 5 为语音，编码格式 0=ADPCM，1=G711A，2=G726
 */
public class VideoResp extends BaseMsg {
    public int channel;
    public int dataType;
    public int encodeFormat;
    public long timestamp;
    public byte[] videoByte;

    public VideoResp(BaseMsg msg) {
        bodyData = msg.bodyData;
        Reader reader = new Reader(bodyData);
        channel = reader.readByte();
        dataType = reader.readByte();
        encodeFormat = reader.readByte();
        long high = reader.readUnsignedDword();
        long low = reader.readUnsignedDword();
        // The high word goes into the top 32 bits; for example, high 1 and low 5 give 4294967301.
        timestamp = (high << 32) | low;
        videoByte = reader.readBytes(reader.leftSize());
    }

    @Override
    public String toString() {
        return "VideoResp{channel=" + channel
                + ", dataType=" + dataType
                + ", encodeFormat=" + encodeFormat
                + ", timestamp=" + timestamp
                + ", length=" + videoByte.length
                + '}';
    }
}
