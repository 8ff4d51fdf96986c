// The start command's launcher (the host's part, not a test): runs the app under Robolectric with the platform
// and update stand-ins on loopback, prints what the screen shows, saves target/screen.png, then carries out the
// user's steps, one a line, from the file named by its argument (see README).
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.galravio.bysk.R;
import com.yhao.floatwindow.FloatWindow;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("host.steps", args[0]);
        }
        Result r = new JUnitCore().run(Request.method(AppHost.class, "run"));
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File apk = new File("target/update/bysk-1.0.1.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "bysk update package".getBytes());
        UpdateServer update = new UpdateServer("127.0.0.1", 8274, System.getProperty("update.version"), apk);
        update.start();
        Host host = new Host();
        host.launch();
        show(host);
        png(host, new File("target/screen.png"));
        String steps = System.getProperty("host.steps");
        BufferedReader in = new BufferedReader(steps != null ? new FileReader(steps) : new StringReader(""));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : null;
            switch (w[0]) {
                case "click": {
                    View v = host.find(arg);
                    if (v == null || !v.performClick()) {
                        System.out.println("[host] no shown view " + arg);
                    }
                    break;
                }
                case "float": FloatWindow.get().getView().performClick(); break;
                case "wait": host.settle((long) (Double.parseDouble(arg) * 1000)); break;
                case "clock": host.clock(Long.parseLong(arg)); break;
                case "back": host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); break;
                case "swipe": host.activity.<androidx.viewpager.widget.ViewPager>findViewById(R.id.realtime_video_viewpager).setCurrentItem(Integer.parseInt(arg)); break;
                case "item": {
                    ListView list = findList(host.activity.findViewById(R.id.playback_viewpager));
                    int pos = Integer.parseInt(arg);
                    list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
                    break;
                }
                case "seek": {
                    SeekBar bar = host.activity.findViewById(R.id.playback_seekbar);
                    host.activity.onStartTrackingTouch(bar);
                    bar.setProgress(Integer.parseInt(arg));
                    host.activity.onStopTrackingTouch(bar);
                    break;
                }
                case "location": {
                    String[] ll = arg.split("\\s+");
                    Location loc = new Location(LocationManager.GPS_PROVIDER);
                    loc.setLatitude(Double.parseDouble(ll[0]));
                    loc.setLongitude(Double.parseDouble(ll[1]));
                    loc.setAccuracy(5);
                    loc.setTime(System.currentTimeMillis());
                    shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
                    break;
                }
                case "install": {
                    PackageInfo info = new PackageInfo();
                    info.packageName = arg;
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
                    break;
                }
                case "voice": {
                    String[] v = arg.split("\\s+");
                    host.platform.setVoiceSource(Integer.parseInt(v[0]), Files.readAllBytes(new File(v[1]).toPath()));
                    break;
                }
                case "services": host.runStartedServices(); break;
                case "screen": show(host); break;
                case "png": png(host, new File(arg)); break;
                default: System.out.println(host.page(w[0], arg));
            }
            host.settle(300);
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null) {
                System.out.println("[toast] " + toast);
                ShadowToast.reset();
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                System.out.println("[started] " + next + " " + next.getData());
            }
        }
        host.shutdown();
        update.stop();
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static void show(Host host) {
        System.out.println("[screen]\n" + host.screen());
    }

    private static void png(Host host, File file) {
        View root = host.activity.getWindow().getDecorView();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("[png] " + file);
        } catch (Exception | LinkageError e) {
            System.out.println("[png] not drawn: " + e);
        }
    }
}
