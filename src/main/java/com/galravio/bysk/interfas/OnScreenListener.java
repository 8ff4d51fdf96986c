package com.galravio.bysk.interfas;

/**
 * 实时视频窗口全屏状态的回调。
 */
public interface OnScreenListener {

    /**
     * @param isFullScreen 是否全屏
     * @param channel      全屏的通道，-1 为无
     */
    void onScreen(boolean isFullScreen, int channel);
}
