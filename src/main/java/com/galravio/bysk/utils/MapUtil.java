/*
 * Builds a route-planning deep-link URI for one of three map apps and sends it to that app's
 * package with an explicit ACTION_VIEW intent. Each open* method writes origin coordinates only
 * when hasPoint finds a start point; the qqmap variant writes CurrentLocation instead. Each method
 * then writes the destination, with a null name turned into empty text, and calls startMap.
 * Because startMap targets the package directly, startActivity throws ActivityNotFoundException
 * when that app is not installed, and isInstalledPackage is the check for this.
 */
package com.galravio.bysk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * 调起第三方地图app做路线规划。坐标均为国测局坐标(GCJ-02)，即高德定位和页面给出的坐标。
 * 起点经纬度都为0时表示“从我的位置出发”，由地图app使用自己的当前定位。
 */
public class MapUtil {

    private static final String TAG = "MapUtil";

    public static final String PN_GAODE_MAP = "com.autonavi.minimap";
    public static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
    public static final String PN_TENCENT_MAP = "com.tencent.map";

    /**
     * 是否安装了该包名的app
     */
    public static boolean isInstalledPackage(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for an unknown package, so reaching the
        // return means the package is installed.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 高德地图路线规划（驾车）：amapuri://route/plan/
     */
    public static void openGaoDeNavi(Context context, double slat, double slon, String sname,
                                     double dlat, double dlon, String dname) {
        // sourceApplication carries this app's display label, URI-encoded because a label can hold
        // spaces or non-ASCII text.
        StringBuilder uri = new StringBuilder("amapuri://route/plan/?sourceApplication=")
                .append(Uri.encode(appName(context)));
        // 不传起点时高德使用当前位置
        if (hasPoint(slat, slon)) {
            uri.append("&sid=&slat=").append(slat)
                    .append("&slon=").append(slon)
                    .append("&sname=").append(Uri.encode(sname));
        }
        // The destination is always written. For example, dlat 39.9, dlon 116.4 and a null dname
        // yield &did=&dlat=39.9&dlon=116.4&dname=&dev=0&t=0.
        uri.append("&did=&dlat=").append(dlat)
                .append("&dlon=").append(dlon)
                .append("&dname=").append(Uri.encode(nonNull(dname)))
                // dev=0: 坐标已是国测局坐标，不需要偏移；t=0: 驾车
                .append("&dev=0&t=0");
        startMap(context, uri.toString(), PN_GAODE_MAP);
    }

    /**
     * 百度地图路线规划（驾车）：baidumap://map/direction
     */
    public static void openBaiDuNavi(Context context, double slat, double slon, String sname,
                                     double dlat, double dlon, String dname) {
        // The origin block ends with its own &, so the destination part that follows works whether
        // or not an origin was written.
        StringBuilder uri = new StringBuilder("baidumap://map/direction?");
        // 不传 origin 时百度使用当前定位
        if (hasPoint(slat, slon)) {
            // The origin packs name and coordinates as name:A|latlng:30.5,114.3, with only the
            // name encoded.
            uri.append("origin=name:").append(Uri.encode(sname))
                    .append("|latlng:").append(slat).append(",").append(slon)
                    .append("&");
        }
        // coord_type=gcj02 declares the coordinate system of both points. src is "andr." followed
        // by this app's package name.
        uri.append("destination=name:").append(Uri.encode(nonNull(dname)))
                .append("|latlng:").append(dlat).append(",").append(dlon)
                .append("&coord_type=gcj02&mode=driving")
                .append("&src=andr.").append(Uri.encode(context.getPackageName()));
        startMap(context, uri.toString(), PN_BAIDU_MAP);
    }

    /**
     * 腾讯地图路线规划（驾车）：qqmap://map/routeplan
     */
    public static void openTencentMap(Context context, double slat, double slon, String sname,
                                      double dlat, double dlon, String dname) {
        // The from name is written in both branches; only fromcoord differs between a given start
        // and the current location.
        StringBuilder uri = new StringBuilder("qqmap://map/routeplan?type=drive");
        uri.append("&from=").append(Uri.encode(sname));
        // fromcoord=CurrentLocation 表示从当前位置出发
        if (hasPoint(slat, slon)) {
            // For example, slat 30.5 and slon 114.3 give &fromcoord=30.5,114.3.
            uri.append("&fromcoord=").append(slat).append(",").append(slon);
        } else {
            uri.append("&fromcoord=CurrentLocation");
        }
        // referer is the encoded app label, the same value the amapuri variant sends as
        // sourceApplication.
        uri.append("&to=").append(Uri.encode(nonNull(dname)))
                .append("&tocoord=").append(dlat).append(",").append(dlon)
                .append("&referer=").append(Uri.encode(appName(context)));
        startMap(context, uri.toString(), PN_TENCENT_MAP);
    }

    private static void startMap(Context context, String uri, String packageName) {
        // Logs the full URI so a malformed link can be seen in logcat.
        Log.i(TAG, "startMap: " + uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricting the intent to one package means no chooser appears and no other app can take
        // the URI.
        intent.setPackage(packageName);
        // NEW_TASK lets a non-Activity context, such as the application context, start the map
        // app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static boolean hasPoint(double lat, double lon) {
        // Only the exact point (0,0) counts as no start; (0, 116.4) is still sent as a real
        // origin.
        return lat != 0 || lon != 0;
    }

    private static String nonNull(String s) {
        // Gives Uri.encode an empty string in place of a null destination name.
        return s == null ? "" : s;
    }

    private static String appName(Context context) {
        // Resolves the app's display label through PackageManager, so a string-resource label
        // comes back as its text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
