/*
 * Keeps a static reference to the Application and then initializes xUtils, with debug mode from
 * IContants.IS_DEBUG, and AndroidUtilCode once at process start.
 */
package com.galravio.bysk.app;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

import org.xutils.x;

/**
 * 应用入口，初始化所用的库。instance 在 onCreate 中设置，之后全局可用。
 */
public class BoCloudVideoApp extends Application {

    public static BoCloudVideoApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // xUtils：网络请求、文件下载
        x.Ext.init(this);
        x.Ext.setDebug(IContants.IS_DEBUG);
        // AndroidUtilCode：LogUtils、ThreadUtils 等
        Utils.init(this);
    }
}
