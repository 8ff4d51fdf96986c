/*
 * Drives the app's command connection against a test platform and against raw local sockets. The
 * first and last tests wait on or count lines in the platform's log. The middle two open a
 * ServerSocket on a free port and attach a ClientConn to it through connect. They then write
 * frames piece by piece from the accepted socket and compare what the listener handed on. Each
 * socket test stops its ClientConn in a finally block before its server socket closes.
 */
package com.galravio.bysk;

import com.galravio.bysk.service.DataService;
import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.utils.CommandUtils;

import host.PlatformServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommandChannelTest extends AppTest {

    @Test
    public void loginRegistersOnTheConnectionThenHeartbeatsEveryMinute() throws Exception {
        // A connection to the platform is expected before any login.
        assertNotNull(host.platform.await("connect", 3000));
        // Registration waits for login, so nothing about register.do may appear in the first 300
        // ms.
        assertNull(host.platform.await("register.do", 300));
        login();
        assertNotNull(host.platform.await("<- /v3/register.do", 3000));
        assertNotNull(host.platform.await("注册成功", 3000));
        host.settle(300);
        // The settle lets the register reply be handled before the flag is read.
        assertTrue(CommandUtils.getCommandUtils().isRegister());
        // Right after registering no heartbeat is sent; only a 60 s clock step must bring the
        // first one.
        assertNull(host.platform.await("cmdReqHeart", 100));
        host.clock(60);
        assertNotNull(host.platform.await("<- /v3/cmdReqHeart.do", 3000));
    }

    @Test
    public void repliesSplitAcrossReadsOrJoinedInOneReadEachArriveOnceABrokenFrameDropsTheLink() throws Exception {
        // Three framed replies with the same first argument, differing only in session, so each is
        // told apart in got.
        byte[] a = CommandUtils.getCommandUtils().generalPackage("000000000000", "{\"session\":\"a\"}");
        byte[] b = CommandUtils.getCommandUtils().generalPackage("000000000000", "{\"session\":\"b\"}");
        byte[] c = CommandUtils.getCommandUtils().generalPackage("000000000000", "{\"session\":\"c\"}");
        List<Object> got = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0)) {
            ClientConn conn = connect(server, false, got);
            try (Socket s = server.accept()) {
                OutputStream out = s.getOutputStream();
                // Only the first 7 bytes go out, and the 100 ms pause makes it likely that a read
                // sees a partial frame the client must hold until the rest arrives.
                out.write(a, 0, 7);
                out.flush();
                Thread.sleep(100);
                out.write(a, 7, a.length - 7);
                // b and c are joined into one write so that a single read can carry two frames
                // that must be split apart.
                byte[] bc = new byte[b.length + c.length];
                System.arraycopy(b, 0, bc, 0, b.length);
                System.arraycopy(c, 0, bc, b.length, c.length);
                out.write(bc);
                out.flush();
                // Waits up to 50 × 20 ms = 1 s for the three replies before breaking the stream.
                for (int i = 0; i < 50 && got.size() < 3; i++) {
                    Thread.sleep(20);
                }
                // Changing the last byte of a copy of b breaks that frame. The client is expected
                // to drop the link, so the read below sees end of stream (-1) instead of timing
                // out after 3 s, and the intact c written after it is not handed on.
                byte[] broken = b.clone();
                broken[broken.length - 1] = 0x0a;
                out.write(broken);
                out.write(c);
                s.setSoTimeout(3000);
                assertEquals(-1, s.getInputStream().read());
            } finally {
                conn.stop();
            }
        }
        // Exactly three payloads in order: a once despite its split, b and c once despite sharing
        // a read, and nothing from the broken frame or the c after it.
        assertEquals(List.of("{\"session\":\"a\"}", "{\"session\":\"b\"}", "{\"session\":\"c\"}"), got);
    }

    @Test
    public void aLongVoiceFrameWhoseHeadArrivesInPiecesIsHandedOnWithoutItsAudioHeaderAHangUpMidFrameHandsOnNothing() throws Exception {
        // (byte) i wraps, so the bytes run 0 … 127, -128 … and repeat; any shift or cut of the
        // payload shows in the comparison.
        byte[] audio = new byte[640];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        byte[] frame = PlatformServer.voiceFrame(new byte[6], 36, PlatformServer.FORMAT_G711A, 0, audio);
        List<Object> got = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0)) {
            ClientConn conn = connect(server, true, got);
            try (Socket s = server.accept()) {
                OutputStream out = s.getOutputStream();
                // The first 14 bytes go out as 4, 4, 4 and 2 bytes, 50 ms apart, so the head is
                // assembled across several reads.
                for (int i = 0; i < 14; i += 4) {
                    out.write(frame, i, Math.min(4, 14 - i));
                    out.flush();
                    Thread.sleep(50);
                }
                out.write(frame, 14, frame.length - 14);
                out.flush();
                // Allows up to 1 s for the whole frame to be handed on before the partial one
                // starts.
                for (int i = 0; i < 50 && got.isEmpty(); i++) {
                    Thread.sleep(20);
                }
                // the next frame: its head, one body byte of 12, then the app hangs up
                out.write(new byte[]{(byte) 0xfd, (byte) 0xfd, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0x0d});
                out.flush();
                Thread.sleep(200);
            } finally {
                conn.stop();
            }
            // This pause after stop gives the reader time to finish before got is checked.
            Thread.sleep(200);
        }
        // The cut frame adds nothing, and what the whole frame handed on is exactly the 640 audio
        // bytes, with everything before them removed.
        assertEquals(1, got.size());
        assertArrayEquals(audio, (byte[]) got.get(0));
    }

    /** A ClientConn to server (the media kind when isVideo) that puts what it hands on, data, video or voice, in got. */
    private static ClientConn connect(ServerSocket server, boolean isVideo, List<Object> got) {
        // All three payload kinds go into one list, so tests compare by position. A
        // CopyOnWriteArrayList lets the test poll it while callbacks add to it.
        ClientConn conn = new ClientConn(new ClientConn.Listener() {
            public void onConnectStatus(ClientConn connection, int status) { }
            public void onData(String data) { got.add(data); }
            public void onVideo(byte[] v, int ms, int type, int format) { got.add(v); }
            public void onVoice(byte[] v, int format) { got.add(v); }
        });
        ClientConn.Configuration config = new ClientConn.Configuration();
        config.host = "127.0.0.1";
        config.port = server.getLocalPort();
        config.isVideo = isVideo;
        conn.connect(config);
        return conn;
    }

    @Test
    public void boundDataServiceStartConnects() throws Exception {
        // A baseline count lets the check ignore connect lines that were already logged.
        int connects = count("connect");
        DataService service = Robolectric.buildService(DataService.class).create().get();
        host.services.add(service);
        List<String> data = new CopyOnWriteArrayList<>();
        service.start(data::add, data::add);
        // Polls up to 100 × 20 ms = 2 s for one more "connect" line; since exactly one more is
        // asserted, a second connect also fails.
        for (int i = 0; i < 100 && count("connect") == connects; i++) {
            Thread.sleep(20);
        }
        assertEquals(connects + 1, count("connect"));
    }

    /**
     * Plain substring match, so any line containing the fragment inside a longer word counts too.
     */
    private int count(String fragment) {
        int n = 0;
        for (String line : host.platform.log()) {
            if (line.contains(fragment)) {
                n++;
            }
        }
        return n;
    }
}
