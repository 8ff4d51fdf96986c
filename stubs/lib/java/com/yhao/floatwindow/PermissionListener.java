// Stand-in for the FloatWindow library (com.yhao.floatwindow), written for this project.
package com.yhao.floatwindow;

/**
 * Told whether the app may draw over other apps (Settings.canDrawOverlays) when the window is
 * built and when showing it needs the permission it lacks.
 */
public interface PermissionListener {
    void onSuccess();

    void onFail();
}
