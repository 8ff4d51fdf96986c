/*
 * Exercises the JsApi methods the way the web page invokes them. The tests assert each method's
 * JSON reply, the callback script the app evaluates, and the resulting changes to views,
 * permissions, services, files, screen orientation and toasts. Calls go either through host.page
 * or through sync, which invokes call on the object registered as "_dsbridge" with the argument
 * wrapped as {"data": ...}. js reads back the last evaluated script, which is where asynchronous
 * replies arrive as cb(...). Each test starts from the fresh launch set up in AppTest.
 */
package com.galravio.bysk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galravio.bysk.utils.CommandUtils;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.DimensionUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page drives the app through JsApi, called through DWebView's entry point as the page's script does. */
public class BridgeTest extends AppTest {

    /** A synchronous call as the page's script makes it (no callback). */
    private String sync(String method, String json) throws Exception {
        // Reflection invokes the bridge's call(method, args). For example, the argument "hi" is
        // sent as {"data":"hi"}.
        Object bridge = shadowOf(host.web()).getJavascriptInterface("_dsbridge");
        return (String) bridge.getClass().getMethod("call", String.class, String.class)
                .invoke(bridge, method, "{\"data\":" + json + "}");
    }

    private String js() {
        // Only the latest script is kept, so each js() check must come right after the call it
        // checks.
        return shadowOf(host.web()).getLastEvaluatedJavascript();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void callsAnswerAsWrittenAndLoadWebFinishHidesTheSplash() throws Exception {
        // testSyn echoes its argument with a fixed suffix. testAsyn returns code 0 at once and
        // replies later through cb.
        assertEquals("{\"code\":0,\"data\":\"hi［syn call］\"}", sync("testSyn", "\"hi\""));
        assertEquals("{\"code\":0}", host.page("testAsyn", "{\"msg\":\"x\"}"));
        assertEquals("cb({\"code\":0,\"data\":{\"msg\":\"更新失败\",\"flag\":0}})", js());

        // The splash stays visible until the page reports LoadWebFinish.
        assertEquals(View.VISIBLE, shown(R.id.splash));
        host.page("LoadWebFinish", "\"index\"");
        assertEquals(View.GONE, shown(R.id.splash));
        assertEquals("cb({\"code\":0,\"data\":\"\"})", js());
    }

    @Test
    public void loginUserAsksPermissionsStartsLocationAndSetsTheUser() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With coarse location denied, LoginUser has to request it, which the permission check
        // below confirms.
        app.denyPermissions(ACCESS_COARSE_LOCATION);
        // Drains the services started at launch, so the next service found is the one LoginUser
        // starts.
        while (app.getNextStartedService() != null) {
            // the services started at launch
        }
        login();
        assertEquals(7, CommandUtils.getCommandUtils().getUser().userId);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(ACCESS_COARSE_LOCATION));
        Intent location = null;
        // The location service starts later, so the clock advances in 100 ms steps, up to 3 s,
        // until a service appears.
        for (int i = 0; i < 30 && location == null; i++) {
            host.settle(100);
            location = app.getNextStartedService();
        }
        assertEquals("com.amap.api.location.APSService", location.getComponent().getClassName());
        // no user given: the one set stays
        assertEquals("{\"code\":0}", host.page("LoginUser", null));
        assertEquals("张三", CommandUtils.getCommandUtils().getUser().name);
    }

    @Test
    public void userPermissionsShowOnlyTheGrantedControlsAndEmptyArgumentsChangeNothing() throws Exception {
        // An unknown code such as X is ignored. The first set hides the real-time toggle and shows
        // talk-back, and the second set does the reverse.
        host.page("UserPermissions", "{\"permissions\":[\"M02SM01F03\",\"X\"]}");
        assertEquals(View.GONE, shown(R.id.toggle_realtime_play));
        assertEquals(View.VISIBLE, shown(R.id.img_talk_back));
        host.page("UserPermissions", "{\"permissions\":[\"M02SM01F01\"]}");
        assertEquals(View.VISIBLE, shown(R.id.toggle_realtime_play));
        assertEquals(View.GONE, shown(R.id.img_talk_back));

        // A null argument leaves the controls unchanged and the activity running, and so does
        // MapVeh with no vehicle.
        assertEquals("{\"code\":0}", host.page("UserPermissions", "null"));
        assertEquals("{\"code\":0}", host.page("MapVeh", null));
        assertEquals(View.VISIBLE, shown(R.id.toggle_realtime_play));
        assertEquals(View.GONE, shown(R.id.img_talk_back));
        assertNull(CommandUtils.getCommandUtils().getVehicle());
        assertFalse(activity.isFinishing());

        // An object with no permissions list counts as none granted, which hides the toggle again.
        host.page("UserPermissions", "{}");
        assertEquals(View.GONE, shown(R.id.toggle_realtime_play));
    }

    @Test
    public void searchAndDrawMoveTheRealtimePanelAndHorizontalOffTurnsTheScreen() throws Exception {
        View panel = activity.findViewById(R.id.layout_realtime);
        host.page("SearchIsShow", "true");
        // Expected margins go through the same dip2px, so the check holds at any test density: 251
        // dp with search shown, 90 dp without.
        assertEquals(DimensionUtils.dip2px(activity, 251), ((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin);
        host.page("SearchIsShow", "false");
        assertEquals(DimensionUtils.dip2px(activity, 90), ((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin);
        // on the real-time footer the search box hides the panel; any text but true shows it
        host.page("HeaderViewToPlayView", "\"3\"");
        // HeaderViewToPlayView "3" switches to the real-time footer, where the panel is visible.
        assertEquals(View.VISIBLE, panel.getVisibility());
        host.page("SearchIsShow", "true");
        assertEquals(View.GONE, panel.getVisibility());
        host.page("SearchIsShow", "\"yes\"");
        assertEquals(View.VISIBLE, panel.getVisibility());

        host.page("DrawIsShow", "true");
        // The translation is read after host.clock(1), so the slide has finished; an open drawer
        // moves the panel one full screen width to the right.
        host.clock(1);
        assertEquals(CommonUtil.getScreenWidth(activity), panel.getTranslationX(), 0f);
        host.page("DrawIsShow", "false");
        host.clock(1);
        assertEquals(0f, panel.getTranslationX(), 0f);

        // true requests sensor landscape. The configuration is switched to landscape before false
        // is sent, so the change back to sensor portrait starts from landscape.
        host.page("HorizontalOff", "true");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.controller.configurationChange(land);
        host.page("HorizontalOff", "false");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void downloadImageSavesTheQrDataUrlAsAJpgInBoohee() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        // Text with no comma is rejected with code -1 before the Boohee folder is created, and the
        // activity keeps running.
        assertEquals("{\"code\":-1", host.page("DownloadImage", "\"no comma\"").substring(0, 10));
        assertFalse(dir.exists());
        assertFalse(activity.isFinishing());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is sent as a data URL. The saved file must be a JPEG, recognised by its FF D8
        // start bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        host.page("DownloadImage", "\"data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"");
        // Exactly one file, ending in .jpg, must be in the Boohee folder on external storage.
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        byte[] jpg = Files.readAllBytes(saved[0].toPath());
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyAsksThePageFirstAndTwiceWithinTwoSecondsLeaves() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first back press is forwarded to the page as PageGoBack, and the exit toast appears
        // after 200 ms.
        assertTrue(js().startsWith("window._handleMessageFromNative({\"method\":\"PageGoBack\""));
        host.settle(200);
        assertEquals(activity.getString(R.string.exit_program), ShadowToast.getTextOfLatestToast());
        host.settle(2100); // the app measures the 2 s by the wall clock
        // The toast record is reset so the next check sees only a newly shown toast.
        ShadowToast.reset();
        // More than two seconds after the first press, a press counts as a first one again: toast
        // but no finish. Another press within 200 ms then finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        host.settle(200);
        assertEquals(activity.getString(R.string.exit_program), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        host.settle(200);
        assertTrue(activity.isFinishing());
    }
}
