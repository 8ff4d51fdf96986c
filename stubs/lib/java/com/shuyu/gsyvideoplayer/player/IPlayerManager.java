// Stand-in for the GSYVideoPlayer library (com.shuyu.gsyvideoplayer), written for this project; it renders nothing.
package com.shuyu.gsyvideoplayer.player;

/**
 * One player for one URL. It starts in STATE_PREPARING; preparing ends in STATE_PLAYING or
 * STATE_ERROR. start() resumes a paused player, pause() pauses a playing one, stop() ends it
 * (it cannot be started again), release() frees it.
 */
public interface IPlayerManager {
    int STATE_PREPARING = 1;
    int STATE_PLAYING = 2;
    int STATE_PAUSED = 3;
    int STATE_STOPPED = 4;
    int STATE_ERROR = 5;
    int STATE_RELEASED = 6;

    String getUrl();

    int getState();

    boolean isPlaying();

    void start();

    void pause();

    void stop();

    void release();

    void setNeedMute(boolean needMute);

    boolean isNeedMute();
}
