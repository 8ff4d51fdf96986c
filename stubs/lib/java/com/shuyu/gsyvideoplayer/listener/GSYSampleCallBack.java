// Stand-in for the GSYVideoPlayer library (com.shuyu.gsyvideoplayer), written for this project; it renders nothing.
package com.shuyu.gsyvideoplayer.listener;

/**
 * A VideoAllCallBack that ignores everything, to override only what is wanted.
 */
public class GSYSampleCallBack implements VideoAllCallBack {
    @Override
    public void onStartPrepared(String url, Object... objects) {
    }

    @Override
    public void onPrepared(String url, Object... objects) {
    }

    @Override
    public void onClickBlank(String url, Object... objects) {
    }

    @Override
    public void onPlayError(String url, Object... objects) {
    }
}
