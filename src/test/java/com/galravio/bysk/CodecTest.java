package com.galravio.bysk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.utils.G711A;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes real encoder output with the app's codecs, in frames of the size the app receives. The data is a
 * 1 s, 8 kHz, 1000 Hz tone of peak 8000, made with ffmpeg 5.1 (T='aevalsrc=8000/32768*sin(2*PI*1000*t):s=8000:d=1'):
 * {@code ffmpeg -f lavfi -i "$T" -c:a adpcm_g726le -b:a 32k -f g726le tone1k.g726}, the same with
 * {@code -c:a adpcm_ima_ssi -f u8 tone1k.adpcm} (IMA, high nibble first) and {@code -c:a pcm_alaw -f alaw tone1k.alaw}.
 */
public class CodecTest {

    private static final double PEAK = 8000;

    private interface Codec {
        int decode(byte[] in, int off, int len, byte[] out);
    }

    private static byte[] read(String name) throws IOException {
        InputStream in = CodecTest.class.getResourceAsStream("/audio/" + name);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        in.close();
        return bos.toByteArray();
    }

    /** Feeds data in frames of chunk bytes, as MainActivity.onVoice does, and joins the PCM. */
    private static byte[] decodeInFrames(byte[] data, int chunk, int pcmPerByte, Codec codec) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] out = new byte[1024];
        for (int off = 0; off < data.length; off += chunk) {
            int len = Math.min(chunk, data.length - off);
            int n = codec.decode(data, off, len, out);
            assertEquals(len * pcmPerByte, n);
            pcm.write(out, 0, n);
        }
        return pcm.toByteArray();
    }

    /** Checks the steady part (after 0.1 s) is the 1000 Hz tone at about the original level. */
    private static void assertTone(byte[] pcm) {
        int start = 800;
        int n = pcm.length / 2 - start;
        double coeff = 2 * Math.cos(2 * Math.PI * 1000 / 8000);
        double s1 = 0, s2 = 0, energy = 0;
        for (int i = start; i < start + n; i++) {
            double x = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            energy += x * x;
            double s = x + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        double rms = Math.sqrt(energy / n);
        // Goertzel over a whole number of periods: amplitude of the 1000 Hz component
        double amp = 2 * Math.sqrt(s1 * s1 + s2 * s2 - coeff * s1 * s2) / n;
        assertEquals("RMS", PEAK / Math.sqrt(2), rms, 0.15 * PEAK / Math.sqrt(2));
        assertEquals("1000 Hz amplitude", PEAK, amp, 0.15 * PEAK);
        assertTrue("1000 Hz share of energy " + amp * amp / 2 / (rms * rms), amp * amp / 2 >= 0.9 * rms * rms);
    }

    @Test
    public void g726DecodesRealEncoderStream() throws IOException {
        byte[] data = read("tone1k.g726");
        final G726_state_s state = G726_32k.g726_init();
        byte[] pcm = decodeInFrames(data, 256, 4, new Codec() {
            @Override
            public int decode(byte[] in, int off, int len, byte[] out) {
                return G726_32k.decoder(state, out, in, off, len);
            }
        });
        assertTone(pcm);
        // state carries over between frames: one call over the whole stream gives the same PCM
        byte[] whole = new byte[data.length * 4];
        G726_32k.decoder(G726_32k.g726_init(), whole, data, 0, data.length);
        assertArrayEquals(whole, pcm);
    }

    @Test
    public void adpcmDecodesRealEncoderStream() throws IOException {
        assertTone(decodeInFrames(read("tone1k.adpcm"), 256, 4, new Codec() {
            @Override
            public int decode(byte[] in, int off, int len, byte[] out) {
                return Adpcm.decoder(in, off, len, out);
            }
        }));
    }

    @Test
    public void alawDecodesRealEncoderStream() throws IOException {
        assertTone(decodeInFrames(read("tone1k.alaw"), 320, 2, new Codec() {
            @Override
            public int decode(byte[] in, int off, int len, byte[] out) {
                return G711A.decoder(in, off, len, out);
            }
        }));
    }

    @Test
    public void alawKnownValues() {
        byte[] in = {(byte) 0xD5, 0x55, 0x2A, (byte) 0xAA, (byte) 0x80, 0x00, 0x7F};
        short[] expected = {8, -8, -32256, 32256, 5504, -5504, -848};
        byte[] out = new byte[in.length * 2];
        assertEquals(in.length * 2, G711A.decoder(in, 0, in.length, out));
        for (int i = 0; i < in.length; i++) {
            assertEquals("code " + (in[i] & 0xFF), expected[i], (short) ((out[2 * i] & 0xFF) | (out[2 * i + 1] << 8)));
        }
    }
}
