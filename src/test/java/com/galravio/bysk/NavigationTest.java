/*
 * Checks navigation from the device's position to a vehicle through an installed map app.
 * host.page sends the Navigation request with VEHICLE, and the app answers with a popup of map
 * choices; tapping one starts a route activity. fix feeds a GPS location through the shadow
 * LocationManager, which the popup needs before it shows, and install marks a package as present.
 */
package com.galravio.bysk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.PopupWindow;

import com.galravio.bysk.view.PhotoPopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTest {
    private static final String VEHICLE =
            "{\"coordinate\":\"{\\\"lat\\\":30.2741,\\\"lon\\\":120.1551,\\\"address\\\":\\\"杭州西湖\\\"}\"}";

    @Test
    public void navigationOpensMapChoiceAndGaodeRouteToTheVehicle() throws Exception {
        login();
        fix(30.25, 120.15);
        install("com.autonavi.minimap");
        host.page("Navigation", VEHICLE);
        PopupWindow popup = popup();
        assertTrue(popup instanceof PhotoPopupWindow && popup.isShowing());
        host.find("tv_gaode").performClick();
        assertFalse(popup.isShowing());
        // The tap starts one activity for the installed package, with an amapuri route URI that
        // carries the vehicle's lat, lon and address as the destination.
        Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", route.getPackage());
        Uri uri = route.getData();
        assertEquals("amapuri", uri.getScheme());
        assertEquals("30.2741", uri.getQueryParameter("dlat"));
        assertEquals("120.1551", uri.getQueryParameter("dlon"));
        assertEquals("杭州西湖", uri.getQueryParameter("dname"));
        // from here: the device's fix (AMap may shift it to GCJ-02 by a few hundred metres)
        assertEquals(30.25, Double.parseDouble(uri.getQueryParameter("slat")), 0.01);
        assertEquals(120.15, Double.parseDouble(uri.getQueryParameter("slon")), 0.01);
    }

    @Test
    public void noFixNoPopupMissingAppToastsCancelClosesNoNetworkToasts() throws Exception {
        login();
        host.page("Navigation", VEHICLE);
        // Without a location fix, no popup is shown.
        assertNull(popup());
        fix(30.25, 120.15);
        host.page("Navigation", VEHICLE);
        // The package for this choice is not installed, so the tap toasts and closes the popup.
        host.find("tv_baidu").performClick();
        assertEquals(activity.getString(R.string.no_baidu_map), ShadowToast.getTextOfLatestToast());
        assertFalse(popup().isShowing());
        host.page("Navigation", VEHICLE);
        host.find("tv_cancel").performClick();
        assertFalse(popup().isShowing());
        // Cancel closes the popup and starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The previous popup is kept so the last check can show that no new one opened.
        PopupWindow last = popup();
        host.page("Navigation", VEHICLE);
        assertEquals(activity.getString(R.string.network_abnormal), ShadowToast.getTextOfLatestToast());
        assertTrue(popup() == last && !last.isShowing());
    }

    private void fix(double lat, double lon) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // AMap asks the GPS provider from its own thread a moment after LoginUser
        for (int i = 0; i < 50 && shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            host.settle(100);
        }
        // AMap's own timers (a network try of up to 30 s) must have run once: in a later test of the same JVM
        // its statics outlive the device's reset clock
        host.clock(30);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        // 5 m accuracy and the current time.
        loc.setAccuracy(5);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
        // One second for the fix to reach the app's listeners.
        host.settle(1000);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package with the shadow PackageManager so the app finds it installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
