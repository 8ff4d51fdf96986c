package com.galravio.bysk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 多路同时播放的视频控件
 * <p>
 * Each play position has its own player manager (key "MultiSampleVideo" + position), so the four
 * real-time channels and the playback view play at once. Views with the same position share one
 * manager, so set the position before playing.
 */
public class MultiSampleVideo extends StandardGSYVideoPlayer {
    private static final String KEY_PREFIX = "MultiSampleVideo";
    private static final Map<String, GSYVideoManager> MANAGERS = new ConcurrentHashMap<>();

    public MultiSampleVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The manager of this view's play position, made on first use. */
    @Override
    public GSYVideoViewBridge getGSYVideoManager() {
        String key = KEY_PREFIX + getPlayPosition();
        GSYVideoManager manager = MANAGERS.get(key);
        if (manager == null) {
            GSYVideoManager made = new GSYVideoManager();
            manager = MANAGERS.putIfAbsent(key, made);
            if (manager == null) {
                manager = made;
            }
        }
        return manager;
    }
}
