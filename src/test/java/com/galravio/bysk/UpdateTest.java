/*
 * Checks the app's update flow: each case starts an UpdateServer on loopback port 8274 that
 * announces a version, optionally with an apk file behind it, then launches MainActivity and runs
 * its main looper for a second so that the check made at startup can finish. The cases then click
 * the prompt's confirm or cancel button, run the services the app started, and inspect the toast,
 * the popup, the started intents, the saved file and the notifications. Shutdown stops the app
 * before the update server.
 */
package com.galravio.bysk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.bysk.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import host.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {
    /**
     * Stays null when a case passes no version, so shutdown skips stopping it.
     */
    private UpdateServer update;
    private File apk;

    /** The check runs in MainActivity.onCreate: each test starts the update server first, then the app. */
    @Before
    @Override
    public void launch() {
    }

    /**
     * A null version starts no server, so the startup check meets a refused connection. With
     * withApk false the apk file is never written, so a confirmed download has nothing to fetch.
     * Each call uses a new temporary directory.
     */
    private void start(String version, boolean withApk) throws Exception {
        apk = new File(Files.createTempDirectory("update").toFile(), "bysk-1.0.1.apk");
        if (withApk) {
            Files.write(apk.toPath(), "bysk update package".getBytes());
        }
        if (version != null) {
            update = new UpdateServer("127.0.0.1", 8274, version, apk);
            update.start();
        }
        // Must come after update.start(): the check fires as soon as the activity is created.
        super.launch();
        // One second of real time for the check's answer to arrive and the prompt to show.
        host.settle(1000);
    }

    @Override
    public void shutdown() throws Exception {
        // host is null if start failed before super.launch ran, for example while starting the
        // update server.
        if (host != null) {
            super.shutdown();
        }
        if (update != null) {
            update.stop();
        }
    }

    @Test
    public void newerVersionPromptsAndConfirmDownloadsTheApkAndOpensTheInstaller() throws Exception {
        start("1.0.1", true);
        assertTrue(popup().isShowing());
        assertEquals(activity.getString(R.string.new_version),
                ((TextView) host.find("dialog_common_content_tv")).getText().toString());
        host.find("dialog_common_certain_tv").performClick();
        assertFalse(popup().isShowing());
        assertEquals(activity.getString(R.string.background_download), ShadowToast.getTextOfLatestToast());
        host.runStartedServices();
        Intent install = null;
        // Polls up to 50 times 100 ms (about 5 s), stopping at the first activity the app starts.
        for (int i = 0; i < 50 && install == null; i++) {
            host.settle(100);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "bysk-1.0.1.apk");
        assertEquals("bysk update package", new String(Files.readAllBytes(saved.toPath())));
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("com.galravio.bysk.fileprovider", uri.getAuthority());
        assertEquals("bysk-1.0.1.apk", uri.getLastPathSegment());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the progress was shown on the download channel, and cleared when done
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("download"));
        // A size of 0 means no notification is left, so the progress notification was removed.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void cancelClosesThePromptWithoutDownloading() throws Exception {
        start("1.0.1", true);
        host.find("dialog_common_cancel_tv").performClick();
        assertFalse(popup().isShowing());
        Intent started;
        // Drains every started service; none of them may be the download.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(DownloadService.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void failedDownloadReportsItsError() throws Exception {
        start("1.0.1", false);
        host.find("dialog_common_certain_tv").performClick();
        // Clears the background-download toast from the click, so the loop below waits for the
        // next toast, the error.
        ShadowToast.reset();
        host.runStartedServices();
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            host.settle(100);
        }
        assertEquals(activity.getString(R.string.network_abnormal), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void sameVersionShowsNoPrompt() throws Exception {
        start("1.0.0", true);
        // The server's first log line shows that the check got a 200 answer, so the missing popup
        // comes from the version and not from a failed request.
        assertTrue(update.log().get(0).startsWith("[update] POST / -> 200"));
        assertNull(popup());
    }

    @Test
    public void serverDownReachesTheErrorListenerAndTheAppGoesOn() throws Exception {
        // Captures stdout to look for the error the listener prints. The finally block restores
        // and echoes it even if start throws, so the output is not lost.
        PrintStream std = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            start(null, false);
        } finally {
            System.setOut(std);
            std.print(out.toString("UTF-8"));
        }
        assertTrue(out.toString("UTF-8").contains("Connection refused"));
        assertNull(popup());
        // After the failed check the app must still work: logging in has to reach the platform's
        // register endpoint within 3 s.
        login();
        assertNotNull(host.platform.await("<- /v3/register.do", 3000));
    }

    /**
     * The latest popup shown by the application, or null if none was shown.
     */
    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
