/*
 * Exercises voice talk with a vehicle through the app's UI and the test platform's log. A
 * Robolectric listener captures audio written to any AudioTrack into played, which pcm reads and
 * assertTone checks for a 1 kHz tone. The listener is registered only for the talk test and is
 * removed in finally. hangUp ends a talk and checks the log by counting, because each later talk
 * adds its own lines to the same log.
 */
package com.galravio.bysk;

import android.Manifest;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yhao.floatwindow.FloatWindow;

import host.PlatformServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice intercom with a vehicle: the talk dialog, the platform's voice on the AudioTrack, the floating window. */
public class IntercomTest extends AppTest {
    /**
     * Shared between the side writing audio and the test thread, so every write and read of it
     * holds its lock.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @Test
    public void talkPlaysVehicleVoiceSendsMicCountsTimeShrinksRestoresHangsUpAndTalksAgain() throws Exception {
        // Added before login so that playback from the very start of the talk is captured.
        ShadowAudioTrack.addAudioDataListener(track);
        try {
            login();
            vehicle("GF-1078", "[1,2,3,4]", 1, 0);
            // 1st talk from the page, the vehicle speaking G.726
            host.platform.setVoiceSource(2, read("tone1k.g726"));
            host.page("Intercom", "{}");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog != null && dialog.isShowing());
            // The first talk requests media with datatype=2, and the platform then logs a media
            // connection for the path ending _36_2.
            assertTrue(host.platform.await("<- /v3/realMediaReq.do", 3000).contains("datatype=2"));
            assertNotNull(host.platform.await("<- media /13912345678_36_2;", 3000));
            // 2.5 s of talk gives assertTone more than the 0.6 s of PCM it needs.
            host.settle(2500);
            assertTone(pcm());
            assertTrue(host.platform.voiceFramesReceived() > 0);
            String time = ((TextView) host.find("tvShowTalkTime")).getText().toString();
            // About 2.5 s in, the dialog clock must read between 1 and 9 seconds.
            assertTrue(time, time.matches("00:00:0[1-9]"));
            // substring(3) drops the leading "00:", so "00:00:02" must read "00:02" in the
            // floating window.
            assertEquals(time.substring(3), floatTime());
            host.settle(1100);
            // 1.1 s later the dialog's text has changed, so the timer is still running.
            assertFalse(time.equals(((TextView) dialog.findViewById(R.id.tvShowTalkTime)).getText().toString()));

            // shrink to the floating window, tap it to come back
            host.find("ivToFloatView").performClick();
            host.settle(100);
            assertFalse(dialog.isShowing());
            assertTrue(FloatWindow.get().isShowing());
            FloatWindow.get().getView().performClick();
            host.settle(100);
            assertTrue(dialog.isShowing());
            assertFalse(FloatWindow.get().isShowing());

            hangUp(dialog, 1);

            // 2nd talk from the talk button, ADPCM: afresh (new dialog, timer from 0, mic and socket again)
            host.platform.setVoiceSource(0, read("tone1k.adpcm"));
            // Cleared so that the tone check sees only audio from the second talk.
            synchronized (played) {
                played.reset();
            }
            host.find("img_talk_back").performClick();
            host.settle(200);
            Dialog second = ShadowDialog.getLatestDialog();
            assertTrue(second != dialog && second.isShowing());
            // A second media connection line shows that a new socket was opened for this talk.
            assertEquals(2, awaitCount("<- media /13912345678_36_2;", 2));
            host.settle(1500);
            assertTone(pcm());
            String t2 = ((TextView) second.findViewById(R.id.tvShowTalkTime)).getText().toString();
            // 1.5 s into the new talk the clock reads 1 or 2 seconds, so it restarted from zero.
            assertTrue(t2, t2.matches("00:00:0[1-2]"));
            hangUp(second, 2);

            // 3rd talk, A-law: it goes through MediaCodec to the track
            host.platform.setVoiceSource(1, PlatformServer.toneALaw());
            synchronized (played) {
                played.reset();
            }
            host.page("Intercom", "{}");
            host.settle(1500);
            // This talk is checked only for some audio reaching the track, not for the tone.
            assertTrue(pcm().length > 0);
            hangUp(ShadowDialog.getLatestDialog(), 3);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(track);
        }
    }

    @Test
    public void intercomOnlyToastsWithoutAReadyVehicleAndAsksForTheMicrophone() throws Exception {
        login();
        host.page("Intercom", "{}");
        // Each step changes one condition and expects its own toast: no vehicle, state 0, a type
        // that cannot talk, then state 2 with ACC 1 through the talk button.
        assertEquals(activity.getString(R.string.select_vehicle), ShadowToast.getTextOfLatestToast());
        vehicle("GF-1078", "[1,2,3,4]", 0, 0);
        host.page("Intercom", "{}");
        assertEquals(activity.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
        vehicle("GPRS-部标", "[1,2,3,4]", 1, 0);
        host.page("Intercom", "{}");
        assertEquals(activity.getString(R.string.device_cant_talk), ShadowToast.getTextOfLatestToast());
        vehicle("GF-1078", "[1,2,3,4]", 2, 1);
        host.find("img_talk_back").performClick();
        host.settle(100);
        assertEquals(activity.getString(R.string.device_acc_offline), ShadowToast.getTextOfLatestToast());
        // no microphone permission: it is asked for, nothing opens
        vehicle("GF-1078", "[1,2,3,4]", 1, 0);
        // With RECORD_AUDIO denied, the intercom asks for it and nothing else happens: no dialog,
        // no media request and no media socket.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        host.page("Intercom", "{}");
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(host.platform.await("realMediaReq", 300));
        assertNull(host.platform.await("<- media", 0));
    }

    /** Hang up: realMediaCtrl ctrlcmd 4, the dialog and the floating window gone, the n-th media socket closed. */
    private void hangUp(Dialog dialog, int n) throws Exception {
        dialog.findViewById(R.id.btnStopTalk).performClick();
        host.settle(300);
        assertFalse(dialog.isShowing());
        assertFalse(FloatWindow.get().isShowing());
        // Waits for the n-th "voice frames received" line, which marks the n-th media socket
        // closing.
        awaitCount("voice frames received", n);
        // Counts across the whole log, so the n-th hang-up must be the n-th ctrlcmd=4 sent.
        assertEquals(n, count("ctrlcmd=4"));
        // skip(n - 1) picks this talk's line. orElse("") turns a missing line into a failure, and
        // "closed, 0 voice" would mean no mic audio arrived.
        String closed = host.platform.log().stream().filter(l -> l.contains("voice frames received"))
                .skip(n - 1).findFirst().orElse("");
        assertFalse(closed, closed.isEmpty() || closed.contains("closed, 0 voice"));
    }

    private String floatTime() {
        ViewGroup v = (ViewGroup) FloatWindow.get().getView();
        // Child 1 of the floating view holds its time text.
        return ((TextView) v.getChildAt(1)).getText().toString();
    }

    private int awaitCount(String fragment, int n) throws InterruptedException {
        // Polls up to 150 × 20 ms = 3 s and returns whatever count is reached, so callers assert
        // the number themselves.
        for (int i = 0; i < 150 && count(fragment) < n; i++) {
            Thread.sleep(20);
        }
        return count(fragment);
    }

    private int count(String fragment) {
        return (int) host.platform.log().stream().filter(l -> l.contains(fragment)).count();
    }

    private byte[] pcm() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    private static byte[] read(String name) throws Exception {
        // A missing resource gives a null stream, which fails the test at readAllBytes.
        try (InputStream in = IntercomTest.class.getResourceAsStream("/audio/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Each 0.1 s block of the PCM (16-bit LE, 8 kHz) after the first is a loud 1 kHz tone (Goertzel power / total). */
    private static void assertTone(byte[] pcm) {
        // 1600 bytes are 800 samples, or 0.1 s at 8 kHz, so 6 blocks means at least 0.6 s of
        // audio.
        int blocks = pcm.length / 1600;
        assertTrue("PCM bytes: " + pcm.length, blocks >= 6);
        // This is the Goertzel coefficient for 1 kHz at 8 kHz, 2·cos(π/4) ≈ 1.414. An 800-sample
        // block holds exactly 100 cycles, so the tone falls on the bin.
        double coeff = 2 * Math.cos(2 * Math.PI * 1000 / 8000.0);
        // Block 0 is skipped, leaving room for the start of playback.
        for (int b = 1; b < blocks; b++) {
            double s1 = 0, s2 = 0, energy = 0;
            for (int i = b * 800; i < (b + 1) * 800; i++) {
                // The low byte is masked and the high byte is shifted with its sign, then the
                // result is cut to a signed 16-bit sample.
                double x = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
                double s = x + coeff * s1 - s2;
                s2 = s1;
                s1 = s;
                energy += x * x;
            }
            // For a pure tone of amplitude A, the Goertzel power is about (A·800/2)². energy·400
            // is (A²·800/2)·400, the same value, so the ratio is near 1; noise or another
            // frequency pulls it below 0.7.
            double ratio = (s1 * s1 + s2 * s2 - coeff * s1 * s2) / (energy * 400);
            assertTrue("block " + b + ": 1 kHz ratio " + ratio, ratio > 0.7);
            // A mean square above 1e6 means an rms above 1000, so a faint tone still fails.
            assertTrue("block " + b + ": rms " + Math.sqrt(energy / 800), energy / 800 > 1e6);
        }
    }
}
