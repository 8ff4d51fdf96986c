// Stand-in for the FloatWindow library (com.yhao.floatwindow), written for this project.
package com.yhao.floatwindow;

/**
 * Changes of the floating window: moved by a drag, shown, hidden, removed for good, and the slide
 * to the screen side after a drag. onBackToDesktop (the app going to the background) is never
 * called by this stand-in, which does not follow the app's activities.
 */
public interface ViewStateListener {
    void onPositionUpdate(int x, int y);

    void onShow();

    void onHide();

    void onDismiss();

    void onMoveAnimStart();

    void onMoveAnimEnd();

    void onBackToDesktop();
}
