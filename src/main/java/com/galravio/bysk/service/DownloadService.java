/*
 * IntentService that downloads one file per start intent and reports the outcome through a
 * ResultReceiver. The intent carries the downloadUrl, apkName and receiver extras, and
 * CommonUtil.DownLoadFile does the transfer with an xUtils ProgressCallback. Its methods update a
 * progress notification, send RESULT_SUCCESS with a file path or RESULT_ERROR, and cancel the
 * notification when finished.
 */
package com.galravio.bysk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import com.galravio.bysk.R;
import com.galravio.bysk.interfas.OnDownloadResultListener;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.DownloadNotification;

import java.io.File;

import org.xutils.common.Callback;

public class DownloadService extends IntentService {
    private OnDownloadResultListener mDownloadListner;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;

    /**
     * 设置当下载服务完成时调用的回调函数
     */
    public void setOnDownloadResultListener(OnDownloadResultListener listener) {
        mDownloadListner = listener;
    }


    /**
     * No-argument constructor, which Android uses to create a manifest-declared service; it also
     * names the worker thread.
     */
    public DownloadService() {
        this("DownloadIntentServiceThread");
    }

    public DownloadService(String name) {
        super(name);
    }


    @Override

    protected void onHandleIntent(Intent intent) {

        String downloadUrl = intent.getStringExtra("downloadUrl");

        final String apkName = intent.getStringExtra("apkName");

        final ResultReceiver receiver = intent.getParcelableExtra("receiver");

        // One Bundle serves both result paths; onError sends it empty.
        final Bundle resultBndle = new Bundle();

        //通过网络请求数据

        CommonUtil.DownLoadFile(getApplicationContext(), downloadUrl, apkName, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

                // Percent as an int: current / total times 100, scaled by 1000, rounded, then
                // integer-divided by 1000, so 512 of 1024 gives 50000 and then 50; with total and
                // current both 0 the ratio is NaN and Math.round gives 0.
                DownloadNotification.showNotification("正在下载", getString(R.string.app_name), 0, "", Math.round(current / (float) total * 100f * 1000.0f) / 1000, 100);

            }

            @Override
            public void onSuccess(File result) {

                // The path is rebuilt from the app's external downloads folder and apkName rather
                // than taken from result.
                String filePath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + apkName;

                resultBndle.putString("filePath", filePath);

                // Without a receiver extra the outcome is not reported to anyone.
                if (receiver != null) {

                    receiver.send(RESULT_SUCCESS, resultBndle);
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

                if (receiver != null) {

                    receiver.send(RESULT_ERROR, resultBndle);

                }

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

                // Removes the progress notification once the transfer ends.
                DownloadNotification.cancleNotification(0);

            }
        });
    }

}
