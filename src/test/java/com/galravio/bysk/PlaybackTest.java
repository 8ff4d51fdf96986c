/*
 * Checks recorded-video playback. A search posted through host.page sends devRecordQuery to the
 * platform, and the resulting file list fills the playback pager. Tapping a file plays it from a
 * vod RTMP address ending in its start time in epoch seconds. Later steps move play time with
 * host.clock and check the seek bar, the time labels, pause, seek and the heartbeat.
 */
package com.galravio.bysk;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galravio.bysk.view.MultiSampleVideo;
import com.shuyu.gsyvideoplayer.player.IPlayerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlaybackTest extends AppTest {

    @Test
    public void searchListsFilesTapPlaysOneTimeRunsTogglePausesSeekAsksLater() throws Exception {
        login();
        vehicle("GF-1078", "[1,2,3,4]", 1, 0);
        host.page("HeaderViewToPlayView", "\"2\"");
        assertNotNull(host.find("layout_playback"));
        search("10:00", "11:00");
        // begin is 10:00 local time on the search day, in epoch seconds, the form the request
        // carries.
        long begin = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-06 10:00").getTime() / 1000;
        assertNotNull(host.platform.await("begintime=" + begin, 1000));

        ViewPager pager = activity.findViewById(R.id.playback_viewpager);
        // After a search the pager shows item 1, where the file list is.
        assertEquals(1, pager.getCurrentItem());
        ListView list = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ListView) {
                list = (ListView) pager.getChildAt(i);
            }
        }
        // The hour comes back as four 15-minute files on channel 1, 10:00 to 11:00, each listed as
        // 56.25M.
        assertEquals(4, list.getAdapter().getCount());
        String[] starts = {"10:00:00", "10:15:00", "10:30:00", "10:45:00"};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(activity.getString(R.string.channel) + "1", text(row, R.id.adapter_playback_file_list_channel_tv));
            assertEquals("2024-05-06 " + starts[i], text(row, R.id.adapter_playback_file_list_start_time_tv));
            assertEquals("2024-05-06 " + (i < 3 ? starts[i + 1] : "11:00:00"), text(row, R.id.adapter_playback_file_list_end_time_tv));
            assertEquals("56.25M", text(row, R.id.adapter_playback_file_list_size_tv));
        }

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Row 1 starts at 10:15, 900 s after begin, so the vod path ends with begin + 900.
        assertNotNull(host.platform.await("vod/13912345678_1_" + (begin + 900), 2000));
        host.settle(300);
        MultiSampleVideo mv = activity.findViewById(R.id.playback_mv);
        assertEquals("rtmp://127.0.0.1:1935/vod/13912345678_1_" + (begin + 900), mv.getGSYVideoManager().getPlayer().getUrl());
        // A 15-minute file shows 15:00 as its end time.
        assertEquals("15:00", ((TextView) activity.findViewById(R.id.tv_time_max)).getText().toString());

        SeekBar bar = activity.findViewById(R.id.playback_seekbar);
        host.clock(3);
        int at = bar.getProgress();
        // After a 3 s clock step the bar stands at 3 or more, and tv_time_now shows it as 00:ss.
        assertTrue("progress " + at, at >= 3);
        assertEquals(String.format("00:%02d", at), ((TextView) activity.findViewById(R.id.tv_time_now)).getText().toString());
        View toggle = activity.findViewById(R.id.toggle_fileback);
        toggle.performClick();
        assertEquals(IPlayerManager.STATE_PAUSED, mv.getGSYVideoManager().getPlayer().getState());
        host.clock(3);
        // While paused, 3 s pass without the bar moving.
        assertEquals(at, bar.getProgress());
        toggle.performClick();
        assertTrue(mv.getGSYVideoManager().getPlayer().isPlaying());
        host.clock(2);
        assertTrue(bar.getProgress() > at);

        // The listener calls are made directly around setProgress, as a drag would make them.
        activity.onStartTrackingTouch(bar);
        bar.setProgress(60);
        activity.onStopTrackingTouch(bar);
        // Seeking to 60 s restarts play from begin + 900 + 60, that is 10:16, with a new request
        // and a new URL.
        long seekBegin = begin + 900 + 60;
        assertNotNull(host.platform.await("begintime=" + seekBegin, 2000));
        host.settle(300);
        assertEquals("rtmp://127.0.0.1:1935/vod/13912345678_1_" + seekBegin, mv.getGSYVideoManager().getPlayer().getUrl());
        // a seek keeps the heartbeat
        host.clock(60);
        assertNotNull(host.platform.await("cmdReqHeart", 2000));
    }

    @Test
    public void searchChecksNoVehicleGprsOfflineAndEndBeforeStart() throws Exception {
        login();
        host.page("HeaderViewToPlayView", "\"2\"");
        search("10:00", "11:00");
        assertEquals(activity.getString(R.string.select_vehicle), ShadowToast.getTextOfLatestToast());
        vehicle("GPRS-部标", "[1,2,3,4]", 1, 0);
        search("10:00", "11:00");
        assertEquals(activity.getString(R.string.cannot_play_video), ShadowToast.getTextOfLatestToast());
        vehicle("GF-1078", "[1,2,3,4]", 0, 0);
        search("10:00", "11:00");
        assertEquals(activity.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
        // An offline vehicle stops the search before any query is sent.
        assertNull(host.platform.await("devRecordQuery", 200));
        vehicle("GF-1078", "[1,2,3,4]", 1, 0);
        // An end before the start is still queried, comes back empty and toasts data_null.
        search("11:00", "10:00");
        assertNotNull(host.platform.await("devRecordQuery", 1000));
        host.settle(300);
        assertEquals(activity.getString(R.string.data_null), ShadowToast.getTextOfLatestToast());
    }

    private void search(String start, String end) throws Exception {
        // The day and channel 1 are fixed here, and only the times vary.
        host.page("VideoFileSearch", "{\"time\":\"2024-05-06\",\"startTime\":\"" + start + "\",\"endTime\":\""
                + end + "\",\"ChannelSelection\":1}");
        host.settle(500);
    }

    private static String text(View row, int id) {
        // The text is trimmed so that surrounding spaces do not affect the comparison.
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }
}
