// Stand-in for Android's part of running the app (the device and its system), under Robolectric: it creates the
// services MainActivity binds, grants what a user grants, runs started services, plays the page's side of the
// JS bridge and feeds the microphone. Used by the start command (AppHost) and by the tests.
package host;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galravio.bysk.MainActivity;
import com.galravio.bysk.service.DownloadService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.service.VoiceService;
import com.galravio.bysk.socket.ClientConn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public final PlatformServer platform;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public final List<Service> services = new ArrayList<>();
    private int answered;

    public Host() {
        platform = new PlatformServer("127.0.0.1", 8900, 8901);
    }

    /** Starts the platform stand-in, then the app as Android would: application, bound services, MainActivity resumed. */
    public MainActivity launch() throws Exception {
        platform.start();
        Application app = RuntimeEnvironment.getApplication();
        // The process has a real id (libraries read /proc/<pid>); set first, as permissions are granted per pid.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        // The device is on Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // The microphone gives silence at real-time pace, as a device's does.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buf, int size, boolean blocking) {
                sleep(size / 16);
                buf.put(new byte[size]);
                return size;
            }

            @Override
            public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
                sleep(size / 16);
                java.util.Arrays.fill(data, off, off + size, (byte) 0);
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                sleep(size / 8);
                java.util.Arrays.fill(data, off, off + size, (short) 0);
                return size;
            }
        });
        bind(app, new VideoService());
        bind(app, new VoiceService());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(300);
        return activity;
    }

    private void bind(Application app, Service service) {
        Service s = Robolectric.buildService(service.getClass()).create().get();
        services.add(s);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, s.getClass()),
                new ComponentName(app, s.getClass()), s.onBind(null));
    }

    /** Runs the main looper for ms of real time, its clock keeping pace, and answers the page's handlers. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            answerPage();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the app's clock on without waiting (timers such as the 60 s heartbeat). */
    public void clock(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle(200);
    }

    public WebView web() {
        return activity.findViewById(com.galravio.bysk.R.id.webview);
    }

    /** A call from the page's script through the bridge's entry point; returns its answer. */
    public String page(WebView web, String method, String json) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        String args = json == null ? "{\"_dscbstub\":\"cb\"}" : "{\"data\":" + json + ",\"_dscbstub\":\"cb\"}";
        String ret = (String) call.invoke(bridge, method, args);
        settle(200);
        return ret;
    }

    public String page(String method, String json) throws Exception {
        return page(web(), method, json);
    }

    /** The page's handlers as index.html has them: PageGoBack answers true, CommandDown is shown. */
    private void answerPage() {
        if (activity == null) {
            return;
        }
        String js = shadowOf(web()).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith("window._handleMessageFromNative(") || js.hashCode() == answered) {
            return;
        }
        answered = js.hashCode();
        try {
            JSONObject msg = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            System.out.println("[page] " + msg.getString("method") + " " + msg.opt("data"));
            Object value = "PageGoBack".equals(msg.getString("method")) ? Boolean.TRUE : JSONObject.NULL;
            JSONObject ret = new JSONObject().put("id", msg.get("callbackId")).put("data", value).put("complete", true);
            Object bridge = shadowOf(web()).getJavascriptInterface("_dsbridge");
            bridge.getClass().getMethod("call", String.class, String.class)
                    .invoke(bridge, "_dsb.returnValue", new JSONObject().put("data", ret).toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the services the app started (the update download). */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
            }
        }
    }

    /** The windows on screen: the activity, the latest dialog and the latest popup when showing. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView());
        }
        return roots;
    }

    /** The first shown view with that id name, in any window on screen. */
    public View find(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        for (View root : roots()) {
            View v = find(root, id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), id);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** What the screen shows: each visible view with its id and text. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        for (View root : roots()) {
            dump(root, "", sb);
        }
        return sb.toString();
    }

    private void dump(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        sb.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // an id made in code has no name
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof CompoundButton) {
            sb.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
        }
        if (v instanceof WebView) {
            sb.append(' ').append(shadowOf((WebView) v).getLastLoadedUrl());
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                // of a pager, only the page on screen
                if (!(v instanceof ViewPager) || child.getLeft() == v.getScrollX()) {
                    dump(child, indent + "  ", sb);
                }
            }
        }
    }

    /** Ends the app as Android would end its process: the activity, and the connections its services hold. */
    public void shutdown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (Service s : services) {
            for (Field f : s.getClass().getDeclaredFields()) {
                if (f.getType() == ClientConn.class) {
                    f.setAccessible(true);
                    ClientConn conn = (ClientConn) f.get(s);
                    if (conn != null) {
                        conn.stop();
                    }
                }
            }
        }
        platform.stop();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
