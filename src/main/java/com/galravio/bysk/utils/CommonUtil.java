/*
 * Stateless static helpers for query-string building, screen size, the network check, elapsed-time
 * text, version lookup and file download through xUtils.
 */
package com.galravio.bysk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * 通用工具：请求参数拼接、屏幕尺寸、网络状态、时间文本、版本号、文件下载。
 */
public class CommonUtil {

    /**
     * 拼接请求参数，如 {a=1, b=2} 得到 "?a=1&b=2"，不做URL编码，顺序为map的遍历顺序。
     */
    public static String getNewParams(Map<String, Object> params) {
        // Starts with "?" even for an empty map, so {} yields "?" and getParams yields "?;".
        StringBuilder sb = new StringBuilder("?");
        boolean first = true;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!first) {
                sb.append("&");
            }
            // Each key and value is appended through its string form, so a null value prints as
            // "null", and characters such as & or spaces go in unescaped.
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            first = false;
        }
        return sb.toString();
    }

    /**
     * 同 getNewParams，末尾再加 ";"，如 "?a=1&b=2;"
     */
    public static String getParams(Map<String, Object> params) {
        return getNewParams(params) + ";";
    }

    /**
     * 屏幕宽度（像素）
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * 屏幕高度（像素）
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * 当前是否有已连接的网络
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the null check
        // turns that into false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 秒数转 "HH:mm:ss"，如 3725 得到 "01:02:05"
     */
    public static String getStringTime(int seconds) {
        // Hours are not wrapped at 24, so 90000 gives "25:00:00"; negative input gives negative
        // fields.
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * 秒数转 "mm:ss"，分钟不折算成小时，如 125 得到 "02:05"
     */
    public static String getStringTime2(int seconds) {
        // Minutes can exceed two digits, so 6000 gives "100:00".
        int minute = seconds / 60;
        int second = seconds % 60;
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    /**
     * 当前app的版本名（清单里的 versionName），取不到时返回 ""
     */
    public static String getCurrentVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returning "" keeps null out of this failure path for callers.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 下载文件到app外部存储的 Download 目录，文件名为 name，已有同名文件时覆盖。
     */
    public static void DownLoadFile(Context context, String url, String name,
                                    Callback.ProgressCallback<File> callback) {
        RequestParams params = new RequestParams(url);
        // This is app-specific external storage, which needs no storage permission and is removed
        // when the app is uninstalled.
        params.setSaveFilePath(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + name);
        params.setAutoRename(false);
        // Returns at once, and progress and the result go only to the caller's callback.
        x.http().get(params, callback);
    }
}
