/*
 * Checks live video on the real-time pages. It covers which realMediaReq and realMediaCtrl
 * requests reach the platform for which channel, the players' URLs and states, toasts and
 * per-channel views. Pages and players are reached through reflection on MainActivity's
 * realTimeVideoPagers and through resource names, using view and p. sent counts requests in the
 * platform log by regular expression, and waitFor lets the UI run until a count is reached. Most
 * tests start with open, which logs in, picks a vehicle and goes to the play view.
 */
package com.galravio.bysk;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.view.MultiSampleVideo;
import com.galravio.bysk.view.RealTimeVideoPager;
import com.shuyu.gsyvideoplayer.player.IPlayerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveVideoTest extends AppTest {
    /**
     * Position names used in the view ids of a page's four slots; index k names slot k.
     */
    private static final String[] POS = {"first", "second", "third", "fourth"};

    @Test
    public void fourCamerasPlayEachOnItsAddressToggleClosesAndReopensPlayIconOpensOne() throws Exception {
        open("[1,2,3,4]", 1, 0);
        host.page("PlayVideo", "{}");
        // Channel 4 is the last requested on the first page, so waiting for it waits for all four.
        waitFor(() -> sent("realMediaReq", 4) == 1);
        for (int ch = 1; ch <= 4; ch++) {
            assertEquals(1, sent("realMediaReq", ch));
            // Live URLs end with the terminal number, the channel and 0; for example, channel 3
            // gives 13912345678_3_0.
            assertEquals("rtmp://127.0.0.1:1935/live/13912345678_" + ch + "_0", p(0, ch - 1).getUrl());
            assertTrue(p(0, ch - 1).isPlaying());
            assertNull(view(0, POS[ch - 1], "img").getBackground());
        }
        host.find("toggle_realtime_play").performClick();
        // Toggling off sends one close per open channel and leaves each player stopped.
        waitFor(() -> sent("realMediaCtrl", 4) == 1);
        for (int ch = 1; ch <= 4; ch++) {
            assertEquals(1, sent("realMediaCtrl", ch));
            assertEquals(IPlayerManager.STATE_STOPPED, p(0, ch - 1).getState());
        }
        host.find("toggle_realtime_play").performClick();
        waitFor(() -> sent("realMediaReq", 4) == 2);
        assertEquals(2, sent("realMediaReq", 1));
        assertTrue(p(0, 3).isPlaying());
        // With all channels open again, slot 2's play icon sends one more request, for channel 2
        // only, and channel 1 stays at two.
        view(0, "", "realtime_play2").performClick();
        waitFor(() -> sent("realMediaReq", 2) == 3);
        assertEquals(2, sent("realMediaReq", 1));
        assertTrue(p(0, 1).isPlaying());
    }

    @Test
    public void sixCamerasSwipeToPageTwoOpensFiveAndSixAndAFailureShowsOnTheChannels() throws Exception {
        open("[1,2,3,4,5,6]", 1, 0);
        host.page("PlayVideo", "{}");
        waitFor(() -> sent("realMediaReq", 4) == 1);
        // Moving to page 2 closes page 1's channels (checked on channel 1) and opens channels 5
        // and 6 in page 2's first two slots.
        activity.<androidx.viewpager.widget.ViewPager>findViewById(R.id.realtime_video_viewpager).setCurrentItem(1);
        waitFor(() -> sent("realMediaReq", 6) == 1);
        assertEquals(1, sent("realMediaCtrl", 1));
        assertEquals("rtmp://127.0.0.1:1935/live/13912345678_5_0", p(1, 0).getUrl());
        assertEquals("rtmp://127.0.0.1:1935/live/13912345678_6_0", p(1, 1).getUrl());
        // There are only six cameras, so channel 7 is never requested.
        assertEquals(0, sent("realMediaReq", 7));
        // the third icon of page 2 has no camera behind it
        view(1, "", "realtime_play3").performClick();
        assertEquals(activity.getString(R.string.channel_not_video), ShadowToast.getTextOfLatestToast());
        host.settle(300);
        assertEquals(0, sent("realMediaReq", 7));
        // a refusal of an open request: each channel of the page shows its info
        String session = "refused-1";
        // The session is put in the type map with 1 before the reply, so the reply below is taken
        // as the answer to an open request.
        com.galravio.bysk.utils.CommandUtils.getCommandUtils().getTypeMap().put(session, 1);
        // mCommandConn is private, so its listener is reached by reflection and fed the reply as
        // if it came from the connection.
        Field f = MainActivity.class.getDeclaredField("mCommandConn");
        f.setAccessible(true);
        ((ClientConn) f.get(activity)).getListener().onData("{\"session\":\"" + session + "\",\"status\":0,\"info\":\"不支持的请求\"}");
        host.settle(300);
        for (int i = 1; i <= 4; i++) {
            assertEquals("不支持的请求", ((TextView) view(1, "", "real_time_info" + i)).getText().toString());
        }
        // status 17 closes the open channels and shows its info
        ((ClientConn) f.get(activity)).getListener().onData("{\"session\":\"other\",\"status\":17,\"info\":\"视频已关闭\"}");
        waitFor(() -> sent("realMediaCtrl", 6) == 1);
        assertEquals(1, sent("realMediaCtrl", 5));
        assertEquals("视频已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelVoiceIsHeardOneAtATimeTapShowsControlsDoubleTapFullScreenAndBack() throws Exception {
        open("[1,2,3,4]", 1, 0);
        host.page("PlayVideo", "{}");
        waitFor(() -> sent("realMediaReq", 4) == 1);
        // sv is the first slot's surface, and tapping it shows that slot's control bar.
        View sv = view(0, "first", "sv");
        View control = view(0, "", "layout_control1");
        assertEquals(View.GONE, control.getVisibility());
        sv.performClick();
        assertEquals(View.VISIBLE, control.getVisibility());
        CompoundButton voice1 = (CompoundButton) view(0, "", "toggle_voice1");
        CompoundButton voice2 = (CompoundButton) view(0, "", "toggle_voice2");
        // Players start muted, and voice is on for at most one channel. Turning on channel 2
        // unchecks channel 1 and mutes its player.
        assertTrue(p(0, 0).isNeedMute());
        voice1.performClick();
        assertFalse(p(0, 0).isNeedMute());
        voice2.performClick();
        assertFalse(voice1.isChecked());
        assertTrue(p(0, 0).isNeedMute());
        assertFalse(p(0, 1).isNeedMute());
        // the code toggle leaves the voice as it is
        view(0, "", "toggle_code").performClick();
        assertTrue(voice2.isChecked());
        assertFalse(p(0, 1).isNeedMute());

        host.settle(600); // the next two taps are a double tap
        sv.performClick();
        sv.performClick();
        host.settle(300);
        View second = view(0, "second", "rl");
        // A double tap on the first slot sets the second slot's layout weight to 0, and another
        // double tap puts it back to 1.
        assertEquals(0f, ((LinearLayout.LayoutParams) second.getLayoutParams()).weight, 0f);
        sv.performClick();
        sv.performClick();
        host.settle(300);
        assertEquals(1f, ((LinearLayout.LayoutParams) second.getLayoutParams()).weight, 0f);
    }

    @Test
    public void playChecksNoVehicleGprsOfflineAccOnAndMobileNetwork() throws Exception {
        login();
        // Without a vehicle, the play toggle only toasts and stays unchecked.
        host.page("HeaderViewToPlayView", "\"3\"");
        CompoundButton toggle = (CompoundButton) host.find("toggle_realtime_play");
        toggle.performClick();
        assertEquals(activity.getString(R.string.select_vehicle), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());

        vehicle("GPRS-部标", "[1,2,3,4]", 1, 0);
        host.page("PlayVideo", "{}");
        assertEquals(activity.getString(R.string.cannot_play_video), ShadowToast.getTextOfLatestToast());
        vehicle("GF-1078", "[1,2,3,4]", 3, 0);
        host.page("PlayVideo", "{}");
        assertEquals(activity.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On a mobile network, play asks first. 600 ms later nothing has been requested, and only
        // the positive button starts the four requests.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        vehicle("GF-1078", "[1,2,3,4]", 1, 0);
        host.page("PlayVideo", "{}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        host.settle(600);
        assertEquals(0, sent("realMediaReq", 1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> sent("realMediaReq", 4) == 1);

        // With ACC 1, play instead passes a CommandDown with cmd 7 for the terminal into the web
        // view's JavaScript and toasts acc_close_play.
        vehicle("GF-1078", "[1,2,3,4]", 1, 1);
        host.page("PlayVideo", "{}");
        String js = shadowOf(host.web()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"method\":\"CommandDown\"") && js.contains("\\\"cmd\\\":\\\"7\\\"")
                && js.contains("13912345678"));
        assertEquals(activity.getString(R.string.acc_close_play), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoClosesAfterTheVehiclesPlayTime() throws Exception {
        login();
        // With videoPlayTime 1, no close is sent 300 ms after opening. A 60 s clock step brings
        // one and unchecks the play toggle.
        host.page("MapVeh", "{\"type\":\"GF-1078\",\"terminalNo\":\"13912345678\",\"cameraLine\":\"[1]\","
                + "\"state\":1,\"ACC\":0,\"vid\":5,\"videoPlayTime\":1}");
        host.page("HeaderViewToPlayView", "\"3\"");
        host.page("PlayVideo", "{}");
        waitFor(() -> sent("realMediaReq", 1) == 1);
        host.settle(300);
        assertEquals(0, sent("realMediaCtrl", 1));
        host.clock(60);
        waitFor(() -> sent("realMediaCtrl", 1) == 1);
        assertFalse(((CompoundButton) host.find("toggle_realtime_play")).isChecked());
    }

    private void open(String cameras, int state, int acc) throws Exception {
        login();
        vehicle("GF-1078", cameras, state, acc);
        host.page("HeaderViewToPlayView", "\"3\"");
        // Gives the switch to the play view time to run before the first view lookup.
        host.settle(300);
    }

    /** A view of real-time page n: fragment_real_time_video_<pos>_<kind>, or the plain id name when pos is "". */
    private View view(int n, String pos, String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField("realTimeVideoPagers");
        f.setAccessible(true);
        // For example, view(0, "first", "sp") looks up fragment_real_time_video_first_sp on page
        // 0, while view(0, "", "toggle_voice1") uses toggle_voice1 as it is; getIdentifier
        // resolves the name at run time.
        String id = pos.isEmpty() ? name : "fragment_real_time_video_" + pos + "_" + name;
        View page = ((RealTimeVideoPager[]) f.get(activity))[n].getView();
        return page.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private IPlayerManager p(int n, int index) throws Exception {
        // Returns the player behind the video view in slot index of page n.
        return ((MultiSampleVideo) view(n, POS[index], "sp")).getGSYVideoManager().getPlayer();
    }

    private void waitFor(BooleanSupplier done) {
        // Settles up to 100 × 50 ms, then 300 ms more in every case. It never fails by itself; the
        // caller's assertions do.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.settle(50);
        }
        host.settle(300);
    }

    private int sent(String name, int channel) {
        // Matches the request path, any parameters ending in &, then channel=<n> followed by &, ;
        // or the end. So "<- /v3/realMediaReq.do?x=1&channel=1;" counts for channel 1, while
        // channel=12 does not.
        Pattern p = Pattern.compile("<- /v3/" + name + "\\.do\\?(.*&)?channel=" + channel + "(&|;|$)");
        int n = 0;
        for (String line : host.platform.log()) {
            if (p.matcher(line).find()) {
                n++;
            }
        }
        return n;
    }
}
