// Stand-in for the GSYVideoPlayer library (com.shuyu.gsyvideoplayer), written for this project; it renders nothing.
package com.shuyu.gsyvideoplayer.listener;

/**
 * What a video view tells about its stream. Every call gets the URL and then (title, view). All
 * calls come on the main thread.
 */
public interface VideoAllCallBack {
    /** startPlayLogic began preparing the URL. */
    void onStartPrepared(String url, Object... objects);

    /** The stream is ready and playing. */
    void onPrepared(String url, Object... objects);

    /** The view was clicked. */
    void onClickBlank(String url, Object... objects);

    /** The URL cannot be played. */
    void onPlayError(String url, Object... objects);
}
