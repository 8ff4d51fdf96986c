/*
 * Holds app-wide constants: a debug flag, an update URL, server hosts and the data and video
 * ports, an extension code, a storage folder, local asset page paths, and resource ids for the
 * launcher icon, video placeholders and welcome image.
 */
package com.galravio.bysk.app;

import android.os.Environment;

import com.galravio.bysk.R;

public interface IContants {
    // 是否Debug模式
    boolean IS_DEBUG = true;

    String UPDATE = "http://203.0.113.10:8436/";//更新接口
    boolean IS_NEW_AGREEMENT = false;
    int ScreenWidth = 600;
    String ADDRESS = "203.0.113.20";//服务地址
    // 平台服务器地址：系统属性 bysk.server，默认平台地址
    String SERVER = System.getProperty("bysk.server", "203.0.113.10");
    int DATA_PORT = 8900;//数据端口
    int VIDEO_PORT = 8901;//视频端口
    String CODE = "CD79";//扩展码
    /**
     * Built at initialization by appending /bysk to the external storage root.
     */
    String FILE_PATH = Environment.getExternalStorageDirectory() + "/bysk";

    String HTML_PATH = "file:///android_asset/index.html"; //本地路径
    String FILE_TIME = "file:///android_asset/index.html#/fileTime"; //	压缩包内打开指定的 文件选择时间 路径

    //APP图标id
    int IC_LAUNCHER = R.mipmap.ic_icon;

    int DEF_VIDEO_BG_1 = R.mipmap.def_video_400;//视频默认背景

    int DEF_VIDEO_BG_2 = R.mipmap.def_video_300;//视频默认背景


    int WELCOME =R.mipmap.welcome;


}
