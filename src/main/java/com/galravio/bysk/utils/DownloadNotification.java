/*
 * Shows, updates and cancels download progress notifications, each keyed by an integer id.
 * showNotification first gets the manager through getManager, which registers the low-importance
 * "download" channel on Android 8.0 and later, and then builds and posts the notification. Posting
 * again with the same id replaces the earlier one, which is how progress updates appear in place.
 * Every call uses the static BoCloudVideoApp.instance context, so that field has to be set before
 * any of these methods run.
 */
package com.galravio.bysk.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galravio.bysk.R;
import com.galravio.bysk.app.BoCloudVideoApp;

/**
 * 下载进度通知
 */
public class DownloadNotification {

    /**
     * The channel registered in getManager and the one named in the builder must match for the
     * notification to be shown on Android 8.0 and later.
     */
    private static final String CHANNEL_ID = "download";
    private static final String CHANNEL_NAME = "下载";

    private static NotificationManager getManager() {
        NotificationManager manager = (NotificationManager) BoCloudVideoApp.instance
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 起通知必须属于一个渠道，重复创建同id的渠道无副作用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        return manager;
    }

    /**
     * 显示或更新一条进度通知
     *
     * @param title    标题
     * @param text     内容
     * @param id       通知id，同id的通知被更新
     * @param ticker   状态栏提示文字
     * @param progress 当前进度
     * @param max      最大进度
     */
    public static void showNotification(String title, String text, int id, String ticker, int progress, int max) {
        NotificationManager manager = getManager();
        // The bar is determinate and the notification stays ongoing only while progress < max: at
        // 40 of 100 it cannot be swiped away, but at 100 of 100 it can. setOnlyAlertOnce stops
        // repeated updates to the same id from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(BoCloudVideoApp.instance, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setProgress(max, progress, false)
                .setOngoing(progress < max)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        manager.notify(id, builder.build());
    }

    /**
     * 取消通知
     */
    public static void cancleNotification(int id) {
        ((NotificationManager) BoCloudVideoApp.instance.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
