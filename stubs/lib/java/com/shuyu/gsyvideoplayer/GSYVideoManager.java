// Stand-in for the GSYVideoPlayer library (com.shuyu.gsyvideoplayer), written for this project; it renders nothing.
package com.shuyu.gsyvideoplayer;

import android.os.Handler;
import android.os.Looper;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Keeps one player at a time. {@link #instance()} is the manager views share by default; a view
 * that needs its own player (several streams at once) keeps its own instance.
 * <p>
 * The player decodes and draws nothing: it takes a URL whose scheme is rtmp, rtsp, http, https
 * (with a host) or file (with a path) and then only keeps its state; any other URL fails.
 */
public class GSYVideoManager implements GSYVideoViewBridge {
    private static GSYVideoManager sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile SilentPlayer player;

    public GSYVideoManager() {
    }

    public static synchronized GSYVideoManager instance() {
        if (sInstance == null) {
            sInstance = new GSYVideoManager();
        }
        return sInstance;
    }

    /** Whether the stand-in player takes this URL. */
    public static boolean canPlay(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }
            switch (scheme.toLowerCase(Locale.ROOT)) {
                case "rtmp":
                case "rtsp":
                case "http":
                case "https":
                    return uri.getHost() != null;
                case "file":
                    return uri.getPath() != null && !uri.getPath().isEmpty();
                default:
                    return false;
            }
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Override
    public IPlayerManager getPlayer() {
        return player;
    }

    @Override
    public void prepare(final String url, final PrepareListener listener) {
        releaseMediaPlayer();
        final SilentPlayer p = new SilentPlayer(url);
        player = p;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player == p && p.getState() == IPlayerManager.STATE_PREPARING && listener != null) {
                    listener.onStartPrepared();
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player != p || !p.finishPreparing(canPlay(url)) || listener == null) {
                    return;
                }
                if (p.getState() == IPlayerManager.STATE_PLAYING) {
                    listener.onPrepared();
                } else {
                    listener.onError();
                }
            }
        });
    }

    @Override
    public void releaseMediaPlayer() {
        SilentPlayer p = player;
        player = null;
        if (p != null) {
            p.release();
        }
    }

    /** A player that only keeps its state. */
    private static final class SilentPlayer implements IPlayerManager {
        private final String url;
        private int state = STATE_PREPARING;
        private boolean needMute;

        SilentPlayer(String url) {
            this.url = url;
        }

        /** Ends preparing; false when the player was stopped or released meanwhile. */
        synchronized boolean finishPreparing(boolean ok) {
            if (state != STATE_PREPARING) {
                return false;
            }
            state = ok ? STATE_PLAYING : STATE_ERROR;
            return true;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public synchronized int getState() {
            return state;
        }

        @Override
        public synchronized boolean isPlaying() {
            return state == STATE_PLAYING;
        }

        @Override
        public synchronized void start() {
            if (state == STATE_PAUSED) {
                state = STATE_PLAYING;
            }
        }

        @Override
        public synchronized void pause() {
            if (state == STATE_PLAYING) {
                state = STATE_PAUSED;
            }
        }

        @Override
        public synchronized void stop() {
            if (state == STATE_PREPARING || state == STATE_PLAYING || state == STATE_PAUSED) {
                state = STATE_STOPPED;
            }
        }

        @Override
        public synchronized void release() {
            state = STATE_RELEASED;
        }

        @Override
        public synchronized void setNeedMute(boolean needMute) {
            this.needMute = needMute;
        }

        @Override
        public synchronized boolean isNeedMute() {
            return needMute;
        }
    }
}
