// Stand-in for the GSYVideoPlayer library (com.shuyu.gsyvideoplayer), written for this project; it renders nothing.
package com.shuyu.gsyvideoplayer.video.base;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;

/**
 * Holds the player of a video view: none until a URL is prepared, then the player of the URL
 * prepared last.
 */
public interface GSYVideoViewBridge {
    /** The current player, or null before prepare and after releaseMediaPlayer. */
    IPlayerManager getPlayer();

    /**
     * Releases the current player and creates one for url. The listener hears, on the main thread,
     * onStartPrepared and then onPrepared or onError, unless that player was stopped, released or
     * replaced first.
     */
    void prepare(String url, PrepareListener listener);

    /** Stops, releases and drops the current player. */
    void releaseMediaPlayer();

    interface PrepareListener {
        void onStartPrepared();

        void onPrepared();

        void onError();
    }
}
