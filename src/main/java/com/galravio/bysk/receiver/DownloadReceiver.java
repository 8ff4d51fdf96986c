/*
 * ResultReceiver that turns DownloadService result codes into actions. On success it opens the
 * system installer for the downloaded file, on error it logs and shows a network toast, and it
 * ignores any other code. Callbacks run on the Handler given to the constructor.
 */
package com.galravio.bysk.receiver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.galravio.bysk.R;
import com.galravio.bysk.app.BoCloudVideoApp;
import com.galravio.bysk.service.DownloadService;
import com.galravio.bysk.utils.ToastUtil;

import java.io.File;

/**
 * 接收 DownloadService 的下载结果：成功时打开安装界面。
 */
public class DownloadReceiver extends ResultReceiver {

    private static final String TAG = "DownloadReceiver";
    public static final String AUTHORITY = "com.galravio.bysk.fileprovider";

    public DownloadReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        switch (resultCode) {
            case DownloadService.RESULT_SUCCESS:
                // The sender must put the path under the key "filePath", because a missing key
                // gives a null path and the File constructor then throws NullPointerException.
                installApk(new File(resultData.getString("filePath")));
                break;
            case DownloadService.RESULT_ERROR:
                Log.e(TAG, "onReceiveResult: download failed");
                ToastUtil.showShort(R.string.network_abnormal);
                break;
            default:
        }
    }

    /**
     * 打开安装界面
     */
    private void installApk(File apk) {
        BoCloudVideoApp app = BoCloudVideoApp.instance;
        // The APK must lie under a path declared for this authority in the app's FileProvider
        // configuration; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(app, AUTHORITY, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant lets the installer open the content URI, and NEW_TASK is required because
        // the activity is started from the Application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }
}
