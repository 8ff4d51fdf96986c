/*
 * Thin wrappers over android.util.Log; the forms without a tag use the fixed tag "bysk". Every
 * message passes through String.valueOf, so a null message is logged as the text null.
 */
package com.galravio.bysk.utils;

import android.util.Log;

/**
 * 日志输出，不带 tag 时使用默认 tag
 */
public class LogUtil {
    private static final String TAG = "bysk";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
