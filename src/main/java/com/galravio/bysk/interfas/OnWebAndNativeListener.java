/*
 * Contract between the web bridge and the native screens, where each method is one JavaScript
 * event carrying nothing, flags, text or a parsed bean. Calls arrive on the WebView bridge thread,
 * so an implementation that touches views must post that work to the main thread first. Bean
 * arguments may be null where noted and should be checked.
 */
package com.galravio.bysk.interfas;

import com.amap.api.maps.model.LatLng;
import com.galravio.bysk.bean.LocationInfo;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;

/**
 * web页面(JsApi)通知原生界面的回调。JsApi在WebView的桥接线程上调用这些方法，不是主线程。
 */
public interface OnWebAndNativeListener {

    /**
     * web界面加载完成
     */
    void onWebFinishLoad();

    /**
     * 页头切换到的页面序号（文本）
     */
    void onHeaderViewToPlayView(String index);

    /**
     * 地图选择车辆，vehicle 可能为null
     */
    void onGetVehicleInfo(Vehicle vehicle);

    /**
     * 登录用户信息，user 可能为null
     */
    void onGetUserInfo(User user);

    /**
     * 选择车辆播放视频
     */
    void onPlayVideo(Vehicle vehicle);

    /**
     * 搜索框是否显示
     */
    void onSearchHight(boolean isShow);

    /**
     * 抽屉是否显示
     */
    void onDrawIsShow(boolean isShow);

    /**
     * 录像文件查询
     */
    void onVideoFileSearch(Search search);

    /**
     * 退出app
     */
    void onExitSystem();

    /**
     * adas标定_返回上一级
     */
    void onExitAdasCalibration();

    /**
     * 用户协议
     */
    void onAgreement();

    /**
     * 手机导航：终点为车辆位置，起点为手机当前位置
     */
    void onNavigation(LocationInfo locationInfo, LatLng start);

    /**
     * 对讲
     */
    void onIntercom();

    /**
     * Argument-free event; like every method here, it runs on the bridge thread and not the main
     * thread.
     */
    void onToView();

    /**
     * 用户权限：实时视频、对讲
     */
    void onGetPermissions(boolean isRealTime, boolean isTalkBack);

    /**
     * 保存二维码，qrcode 为base64图片数据
     */
    void onSaveQrcode(String qrcode);

    /**
     * Argument-free event; any state an implementation needs must come from its own fields.
     */
    void finishRecord();

    /**
     * 退出系统或者重新登录
     */
    void onQuitProgram();

    /**
     * true-横屏    false-竖屏
     */
    void onHorizontalOff(boolean state);
}
