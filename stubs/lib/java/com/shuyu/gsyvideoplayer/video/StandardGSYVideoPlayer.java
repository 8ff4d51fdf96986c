// Stand-in for the GSYVideoPlayer library (com.shuyu.gsyvideoplayer), written for this project; it renders nothing.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.player.IPlayerManager;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge;

/**
 * A video view that keeps a URL and plays it through the player of {@link #getGSYVideoManager()}
 * (the shared {@link GSYVideoManager#instance()} unless a subclass gives its own). It draws
 * nothing. Callbacks get (url, title, this view) on the main thread.
 */
public class StandardGSYVideoPlayer extends FrameLayout {
    private String url;
    private String title = "";
    private boolean cacheWithPlay;
    private int playPosition = -1;
    private VideoAllCallBack videoAllCallBack;
    /** The player this view's startPlayLogic made last, to tell it from one another view made. */
    private IPlayerManager startedPlayer;

    private boolean rotateViewAuto = true;
    private boolean lockLand;
    private boolean releaseWhenLossAudio = true;
    private boolean showFullAnimation = true;
    private boolean isTouchWiget = true;
    private boolean needLockFull;

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /** Keeps the URL to play; false when it is empty. Nothing plays until startPlayLogic(). */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.cacheWithPlay = cacheWithPlay;
        this.title = title == null ? "" : title;
        return url != null && !url.trim().isEmpty();
    }

    /** Prepares and plays the URL given to setUp, replacing the manager's current player. */
    public void startPlayLogic() {
        final String playUrl = url;
        GSYVideoViewBridge manager = getGSYVideoManager();
        manager.prepare(playUrl, new GSYVideoViewBridge.PrepareListener() {
            @Override
            public void onStartPrepared() {
                if (videoAllCallBack != null) {
                    videoAllCallBack.onStartPrepared(playUrl, title, StandardGSYVideoPlayer.this);
                }
            }

            @Override
            public void onPrepared() {
                if (videoAllCallBack != null) {
                    videoAllCallBack.onPrepared(playUrl, title, StandardGSYVideoPlayer.this);
                }
            }

            @Override
            public void onError() {
                if (videoAllCallBack != null) {
                    videoAllCallBack.onPlayError(playUrl, title, StandardGSYVideoPlayer.this);
                }
            }
        });
        startedPlayer = manager.getPlayer();
    }

    /** The manager holding this view's player. Subclasses may give their own. */
    public GSYVideoViewBridge getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    /** Stops and drops the player; the URL stays for another startPlayLogic(). */
    public void onVideoReset() {
        IPlayerManager player = getGSYVideoManager().getPlayer();
        if (player != null) {
            player.stop();
        }
        getGSYVideoManager().releaseMediaPlayer();
        startedPlayer = null;
    }

    /** Releases the player. */
    public void release() {
        getGSYVideoManager().releaseMediaPlayer();
        startedPlayer = null;
    }

    /** The view that plays (no full-screen copy here, so always this one). */
    public StandardGSYVideoPlayer getCurrentPlayer() {
        return this;
    }

    /** True from startPlayLogic until the player this view started fails, stops or is dropped. */
    public boolean isInPlayingState() {
        IPlayerManager player = getGSYVideoManager().getPlayer();
        if (player == null || player != startedPlayer) {
            return false;
        }
        int state = player.getState();
        return state == IPlayerManager.STATE_PREPARING || state == IPlayerManager.STATE_PLAYING
                || state == IPlayerManager.STATE_PAUSED;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (videoAllCallBack != null) {
            videoAllCallBack.onClickBlank(url, title, this);
        }
        return true;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        this.videoAllCallBack = callBack;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public void setRotateViewAuto(boolean rotateViewAuto) {
        this.rotateViewAuto = rotateViewAuto;
    }

    public void setLockLand(boolean lockLand) {
        this.lockLand = lockLand;
    }

    public void setReleaseWhenLossAudio(boolean releaseWhenLossAudio) {
        this.releaseWhenLossAudio = releaseWhenLossAudio;
    }

    public void setShowFullAnimation(boolean showFullAnimation) {
        this.showFullAnimation = showFullAnimation;
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        this.isTouchWiget = isTouchWiget;
    }

    public void setNeedLockFull(boolean needLockFull) {
        this.needLockFull = needLockFull;
    }
}
