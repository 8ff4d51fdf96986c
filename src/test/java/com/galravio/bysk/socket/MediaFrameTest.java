package com.galravio.bysk.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galravio.bysk.utils.FormatUtil;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Media frames through socket.Decoder (success paths do not log, so plain JUnit). */
public class MediaFrameTest {

    /** A downlink voice frame as the platform sends it (see CONTRACT.md, media frame). */
    private static byte[] voiceFrame(int channel, int format, long timestamp, byte[] audio) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(channel);
        body.write(5);
        body.write(format);
        for (int i = 7; i >= 0; i--) {
            body.write((int) (timestamp >>> (8 * i)));
        }
        body.write(0x00);
        body.write(0x01);
        body.write(audio.length / 2);
        body.write(0x00);
        body.write(audio, 0, audio.length);
        byte[] b = body.toByteArray();
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(new byte[]{(byte) 0xfd, (byte) 0xfd, 0x00, 0x02, 0x01, 0x38, 0x12, 0x34, 0x56, 0x78}, 0, 10);
        f.write(new byte[]{(byte) (b.length >>> 24), (byte) (b.length >>> 16), (byte) (b.length >>> 8),
                (byte) b.length}, 0, 4);
        f.write(b, 0, b.length);
        f.write(0x00);
        f.write(0x0d);
        return f.toByteArray();
    }

    @Test
    public void readsDownlinkVoiceFrames() {
        byte[] audio = new byte[320];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7); // holds 0x0d and 0x00 bytes inside the body
        }
        long ts = 0x123456789AL; // needs both 4-byte halves
        byte[] one = voiceFrame(36, 1, ts, audio);
        byte[] two = voiceFrame(1, 2, 64, new byte[256]);
        byte[] both = new byte[one.length + two.length];
        System.arraycopy(one, 0, both, 0, one.length);
        System.arraycopy(two, 0, both, one.length, two.length);
        InputStream in = new ByteArrayInputStream(both);
        Decoder decoder = new Decoder();

        VideoResp v = new VideoResp(decoder.decodeMsg(in));
        assertEquals(36, v.channel);
        assertEquals(5, v.dataType);
        assertEquals(1, v.encodeFormat);
        assertEquals(ts, v.timestamp);
        assertEquals(324, v.videoByte.length);
        // the rule ClientConn uses to strip the 4-byte audio header
        assertEquals(v.videoByte.length, ((v.videoByte[2] & 0xff) + ((v.videoByte[3] << 8) & 0xff)) * 2 + 4);
        byte[] tail = new byte[320];
        System.arraycopy(v.videoByte, 4, tail, 0, 320);
        assertArrayEquals(audio, tail);

        VideoResp w = new VideoResp(decoder.decodeMsg(in));
        assertEquals(1, w.channel);
        assertEquals(2, w.encodeFormat);
        assertEquals(64, w.timestamp);
        assertEquals(260, w.videoByte.length);
    }

    @Test
    public void generalPackage2RoundTrip() throws Exception {
        byte[] data = {0x0d, 0x00, 0x0d, (byte) 0xfd, 1, 2, 3, 0x0d};
        byte[] f = FormatUtil.generalPackage2(data, "013812345678", "02");
        assertEquals(2 + 2 + 6 + 4 + data.length + 2, f.length);
        assertArrayEquals(new byte[]{(byte) 0xfd, (byte) 0xfd, 0x00, 0x02, 0x01, 0x38, 0x12, 0x34, 0x56, 0x78,
                0, 0, 0, (byte) data.length}, java.util.Arrays.copyOf(f, 14));
        assertEquals(0x00, f[f.length - 2]);
        assertEquals(0x0d, f[f.length - 1]);
        assertArrayEquals(data, new Decoder().decodeMsg(new ByteArrayInputStream(f)).bodyData);
        // a short id is left-padded to 12 digits
        byte[] g = FormatUtil.generalPackage2(data, "12345", "2");
        assertArrayEquals(new byte[]{0x00, 0x02, 0x00, 0x00, 0x00, 0x01, 0x23, 0x45}, java.util.Arrays.copyOfRange(g, 2, 10));
    }

    @Test
    public void formatUtilNumbers() {
        assertEquals(300, FormatUtil.byteToInt((byte) 0x01, (byte) 0x2c));
        assertEquals(65535, FormatUtil.byteToInt((byte) 0xff, (byte) 0xff));
        assertEquals(0x01020304, FormatUtil.readDword(new byte[]{1, 2, 3, 4}));
        assertEquals(-1, FormatUtil.readDword(new byte[]{-1, -1, -1, -1}));
    }
}
