/*
 * Exposes native handlers to the page's JavaScript through dsbridge. Each annotated method takes
 * the page's message, often parses it with Gson into a bean, and forwards the result to the
 * OnWebAndNativeListener given at construction. Only testAsyn, testNoArgAsyn, LoadWebFinish and
 * CustomCode call handler.complete, so the page gets a reply only from those. Navigation shares
 * state with startLocationService: the location listener stores the latest fix, and Navigation
 * uses it as the route's start. A fix must therefore have arrived before Navigation does anything.
 */
package com.galravio.bysk.dsbridge;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.blankj.utilcode.util.LogUtils;
import com.galravio.bysk.app.BoCloudVideoApp;
import com.galravio.bysk.bean.LocationInfo;
import com.galravio.bysk.bean.Permissions;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnWebAndNativeListener;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class JsApi {

    /**
     * Never checked for null; each forwarding handler calls it directly.
     */
    private OnWebAndNativeListener onWebAndNativeListener;
    private static final String TAG = "JsApi";

    public JsApi(OnWebAndNativeListener onWebAndNativeListener) {
        this.onWebAndNativeListener = onWebAndNativeListener;

    }

    @JavascriptInterface
    public String testSyn(Object msg) {
        // Appends a fixed marker to msg's string form; a null msg gives "null" plus the marker.
        return msg + "［syn call］";
    }

    @JavascriptInterface
    public void testAsyn(Object msg, CompletionHandler<Object> handler) {
        // Replies with a fixed map of flag 0 and a message as a JSON object, whatever msg holds.
        Map map = new HashMap();
        map.put("flag", 0);
        map.put("msg", "更新失败");
        handler.complete(new JSONObject(map));
    }

    @JavascriptInterface
    public void testNoArgAsyn(Object msg, CompletionHandler<String> handler) {
        handler.complete("testNoArgAsyn   called [ asyn call]");
    }

    public String testNever(Object msg) throws JSONException {
        return ((JSONObject) msg).getString("msg") + "[ never call]";
    }

    //web界面加载完成
    @JavascriptInterface
    public void LoadWebFinish(Object msg, CompletionHandler<String> handler) {
        LogUtils.d("JsApi", "JsApi.WebViewFinishLoad:" + msg);
        onWebAndNativeListener.onWebFinishLoad();
        // Completing with an empty string resolves the page's call only after the listener has
        // run.
        handler.complete("");
    }

    //页头距离播放按钮的高度
    @JavascriptInterface
    public void HeaderViewToPlayView(Object msg, CompletionHandler<String> handler) {
        LogUtils.d("JsApi", "JsApi.HeaderViewToPlayView:" + msg);
        onWebAndNativeListener.onHeaderViewToPlayView(msg.toString());
    }

    //web通知没有车辆

    @JavascriptInterface
    public void NoVeh(Object msg, CompletionHandler<String> handler) {
        LogUtils.d("JsApi", "JsApi.NoVeh:" + msg);
    }

    //adas标定_返回上一级
    @JavascriptInterface
    public void ExitAdasCalibration(Object msg, CompletionHandler<String> handler) {
        LogUtils.d("JsApi", "JsApi.ExitAdasCalibration:" + msg);
        onWebAndNativeListener.onExitAdasCalibration();

    }

    //地图选择车辆播放视频
    @JavascriptInterface
    public void MapVeh(Object msg, CompletionHandler<Object> handler) {

        // Gson maps the JSON text to a Vehicle; malformed text throws JsonSyntaxException before
        // the listener is reached, and empty text yields null, which is forwarded as is.
        Vehicle vehicle = new Gson().fromJson(msg.toString(), Vehicle.class);
        LogUtils.d("JsApi", "JsApi.MapVeh:" + msg);
        onWebAndNativeListener.onGetVehicleInfo(vehicle);
    }

    //选择播放
    @JavascriptInterface
    public void PlayVideo(Object msg, CompletionHandler<String> handler) {
        Vehicle vehicle = new Gson().fromJson(msg.toString(), Vehicle.class);
        LogUtils.d("JsApi", "JsApi.PlayVideo:" + msg);
        onWebAndNativeListener.onPlayVideo(vehicle);

    }


    //登录用户信息
    @JavascriptInterface
    public void LoginUser(Object msg, CompletionHandler<String> handler) {
        User user = new Gson().fromJson(msg.toString(), User.class);
        // Logs only the user id rather than the whole message, which carries the token and
        // password fields.
        LogUtils.d("JsApi", "JsApi.LoginUser:" + (user == null ? null : user.userId));
        onWebAndNativeListener.onGetUserInfo(user);
    }

    //退出程序
    @JavascriptInterface
    public void QuitProgram(Object msg, CompletionHandler<String> handler) {
        // msg is ignored and nothing is logged or returned to the page.
        onWebAndNativeListener.onQuitProgram();
    }

    //去用户协议界面
    @JavascriptInterface
    public void Agreement(Object msg, CompletionHandler<String> handler) {
        onWebAndNativeListener.onAgreement();
    }

    //页头高度
    @JavascriptInterface
    public void HeaderHeight(Object msg, CompletionHandler<String> handler) {
        LogUtils.d("JsApi", "JsApi.HeaderHeight:" + msg);
    }

    //请求自定义code字段
    @JavascriptInterface
    public void CustomCode(Object msg, CompletionHandler<String> handler) {
        // Always replies with an empty string, whatever msg holds.
        handler.complete("");
    }

    //搜素框是否显示
    @JavascriptInterface
    public void SearchIsShow(Object msg, CompletionHandler<String> handler) {
        LogUtils.d("JsApi", "JsApi.SearchIsShow:" + msg);
        // parseBoolean gives true only for "true" in any letter case, so any other text, including
        // "null", hides the search box.
        onWebAndNativeListener.onSearchHight(Boolean.parseBoolean(msg.toString()));
    }


    //退出app
    @JavascriptInterface
    public void ExitSystem(Object msg, CompletionHandler<String> handler) {
        LogUtils.d("JsApi", "JsApi.ExitSystem:" + msg);
        onWebAndNativeListener.onExitSystem();
    }

    @JavascriptInterface
    public void DrawIsShow(Object msg, CompletionHandler<String> handler) {
        LogUtils.d("JsApi", "JsApi.DrawIsShow:" + msg);
        // Same parsing as SearchIsShow: only "true" in any case counts as true.
        onWebAndNativeListener.onDrawIsShow(Boolean.parseBoolean(msg.toString()));
    }


    //选择文件发送查询指令
    @JavascriptInterface
    public void VideoFileSearch(Object msg, CompletionHandler<String> handler) {
        LogUtils.d("JsApi", "JsApi.VideoFileSearch:" + msg);

        Search search = new Gson().fromJson(msg.toString(), Search.class);
        onWebAndNativeListener.onVideoFileSearch(search);

    }

    //导航栏背景色
    @JavascriptInterface
    public void NavBgColor(Object msg, CompletionHandler<String> handler) {
        LogUtils.d("JsApi", "JsApi.NavBgColor:" + msg);

    }

    @JavascriptInterface
    public String testNoArgSyn(Object msg) throws JSONException {
        return "testNoArgSyn called [ syn call]";
    }


    @JavascriptInterface
    public void testMsg(Object msg, CompletionHandler<String> handler) {
    }

    @JavascriptInterface
    //用户权限
    public void UserPermissions(Object msg, CompletionHandler<Object> handler) {

        // A null result, such as from empty text, ends the call without notifying the listener.
        Permissions permissions = new Gson().fromJson(msg.toString(), Permissions.class);
        if (permissions == null)
            return;
        LogUtils.d("JsApi", "JsApi.UserPermissions:" + msg);
        boolean hasAdasPermissions = false;
        boolean hasAdjust = false;
        // Each flag turns true if its code appears anywhere in the list, so order and duplicates
        // do not matter.
        for (int i = 0; i < permissions.getPermissions().size(); i++) {
            if ("M02SM01F01".equals(permissions.getPermissions().get(i))) {
                hasAdasPermissions = true;
            }
            if ("M02SM01F03".equals(permissions.getPermissions().get(i))) {
                hasAdjust = true;
            }
        }

        onWebAndNativeListener.onGetPermissions(hasAdasPermissions,hasAdjust);
    }

    //手机导航
    private AMapLocation mAMapLocation;
    /**
     * Starts repeating high-accuracy location updates whose listener keeps the most recent fix for
     * Navigation; the client is local, so nothing here stops it later.
     */
    public void startLocationService() {
        // Privacy display and consent are reported to the AMap SDK before the client is
        // constructed below.
        AMapLocationClient.updatePrivacyShow(BoCloudVideoApp.instance, true, true);
        AMapLocationClient.updatePrivacyAgree(BoCloudVideoApp.instance, true);

        AMapLocationClient mLocationClient = null;
        try {
            mLocationClient = new AMapLocationClient(BoCloudVideoApp.instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        //设置定位监听
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation loc) {
                if (null != loc) {
                    // Only non-null fixes replace the stored one, so the last good fix stays until
                    // a newer one arrives.
                    mAMapLocation = loc;
                }
            }
        });
        //设置定位参数
        //设置定位模式为高精度模式
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // The interval is in milliseconds, so 3 * 1000 asks for a fix every 3 seconds.
        mOption.setInterval(3 * 1000);

        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mOption);
        //启动定位
        mLocationClient.startLocation();
    }


    //手机导航
    @JavascriptInterface
    public void Navigation(Object msg, CompletionHandler<String> handler) {

        try {
            // msg must be JSON text; a parse failure is caught and printed. A missing "coordinate"
            // gives empty text, so Gson returns a null location.
            JSONObject object = new JSONObject(msg.toString());
            LocationInfo location = new Gson().fromJson(object.optString("coordinate"),LocationInfo.class);
            Log.i("Navigation", "Navigation: "+new Gson().toJson(location));
            // Without a stored fix the request is dropped and nothing is sent back to the page.
            if (null != mAMapLocation) {
                LatLng start = new LatLng(mAMapLocation.getLatitude(), mAMapLocation.getLongitude());
                onWebAndNativeListener.onNavigation(location, start);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // 对讲
    @JavascriptInterface
    public void Intercom(Object msg, CompletionHandler<String> handler) {

        LogUtils.d("JsApi", "JsApi.Intercom:" + msg);
        onWebAndNativeListener.onIntercom();

    }

    //是否关闭横屏
    @JavascriptInterface
    public void HorizontalOff(Object msg, CompletionHandler<String> handler) {
        // msg must parse to a JSON true or false; empty text makes Gson return null, which fails
        // when unboxed to boolean.
        boolean isOff = new Gson().fromJson(msg.toString(), Boolean.class);
        LogUtils.d("JsApi", "JsApi.HorizontalOff:" + msg);
        onWebAndNativeListener.onHorizontalOff(isOff);
    }

    //保存二维码图片
    @JavascriptInterface
    public void DownloadImage(Object msg, CompletionHandler<Object> handler) {
        Log.i("saveQrcode", "saveQrcode: "+msg.toString());
        // Passes the segment between the first and second comma, e.g. "data:image/png;base64,AAAA"
        // yields "AAAA"; text with no comma throws ArrayIndexOutOfBoundsException.
        onWebAndNativeListener.onSaveQrcode(msg.toString().split(",")[1]);
    }
}
