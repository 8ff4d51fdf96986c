package com.galravio.bysk.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galravio.bysk.service.CommandResp;
import com.galravio.bysk.utils.CommandUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/** CommDecoder on what CommandUtils.generalPackage writes (Robolectric: it logs through android.util.Log). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CommDecoderTest {

    /** Hands out the given chunks one read at a time, as TCP may. */
    static final class ChunkedStream extends InputStream {
        private final Deque<byte[]> chunks = new ArrayDeque<>();
        private int pos;

        ChunkedStream(byte[]... parts) {
            chunks.addAll(Arrays.asList(parts));
        }

        @Override
        public int read() {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (chunks.isEmpty()) {
                return -1;
            }
            byte[] c = chunks.peek();
            int n = Math.min(len, c.length - pos);
            System.arraycopy(c, pos, b, off, n);
            pos += n;
            if (pos == c.length) {
                chunks.poll();
                pos = 0;
            }
            return n;
        }
    }

    private static byte[] frame(String device, String body) {
        return CommandUtils.getCommandUtils().generalPackage(device, body);
    }

    @Test
    public void frameSplitAcrossReads() {
        String body = "{\"session\":\"s1\",\"status\":1,\"info\":\"注册成功\"}";
        byte[] f = frame("013812345678", body);
        // split inside the length field and inside the body
        InputStream in = new ChunkedStream(Arrays.copyOfRange(f, 0, 10), Arrays.copyOfRange(f, 10, 20),
                Arrays.copyOfRange(f, 20, f.length));
        BaseMsg msg = new CommDecoder().decodeMsg(in);
        assertEquals(body, new CommandResp(msg).commandStr);
        assertNull(new CommDecoder().decodeMsg(in));
    }

    @Test
    public void twoFramesInOneRead() {
        byte[] a = frame("000000000000", "/v3/register.do?session=a");
        byte[] b = frame("000000000000", "{\"info\":\"心跳成功\"}");
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        InputStream in = new ChunkedStream(both);
        CommDecoder decoder = new CommDecoder();
        assertArrayEquals("/v3/register.do?session=a".getBytes(StandardCharsets.UTF_8),
                decoder.decodeMsg(in).bodyData);
        assertEquals("{\"info\":\"心跳成功\"}", new CommandResp(decoder.decodeMsg(in)).commandStr);
        assertNull(decoder.decodeMsg(in));
    }

    @Test
    public void badDelimitersGiveNull() {
        byte[] f = frame("000000000000", "{}");
        byte[] badStart = f.clone();
        badStart[1] = 0x7e;
        assertNull(new CommDecoder().decodeMsg(new ByteArrayInputStream(badStart)));
        byte[] badEnd = f.clone();
        badEnd[f.length - 1] = 0x0a;
        assertNull(new CommDecoder().decodeMsg(new ByteArrayInputStream(badEnd)));
        // a frame cut short
        assertNull(new CommDecoder().decodeMsg(new ByteArrayInputStream(Arrays.copyOf(f, f.length - 3))));
    }
}
