/*
 * Robolectric tests for the main GPS screen: launch state, the location-permission flow, how fixes
 * are collected until the screen reports a fixed position, the satellite panel and status-report
 * counter, the start/stop button and the app menu. The shadow LocationManager feeds simulated
 * fixes and GNSS status reports, and TestSupport.idle is called between steps so each step's
 * effects can be checked. The helpers start, text, fix and fixFive are static so SettingsTest can
 * drive this screen with different preferences. The assertions pin the default settings: a 3000 ms
 * request interval, five fixes per position, best accuracy as the choice rule and 70 status
 * reports before a restart.
 */
package com.dratalio.android.locationmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private LocationManager lm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lm = app.getSystemService(LocationManager.class);
        // AsyncTasks run inline on the test thread so their results are visible right after each
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset(app);
    }


    /**
     * Grants ACCESS_FINE_LOCATION before setup so the activity starts location updates instead of
     * asking for permission, then idles 2000 before handing back the activity.
     */
    static MainActivity start(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(2000);
        return activity;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only latitude, accuracy and time vary; longitude 44.8 and altitude 400.5 are fixed, and the
     * elapsed-realtime stamp is set from the current system clock.
     */
    static Location fix(double lat, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(44.8);
        location.setAltitude(400.5);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Satellites get svids 1..count, and the first two carry signal strengths 30 and 20. With
     * three satellites the screen shows 3 in view, 2 found and 1 fixed, the counts asserted in
     * statusReportsFillSatellitePanelAndRestartUpdates.
     */
    private static GnssStatus satellites(int count) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < count; i++) {
            // one used in the fix, one found, the rest only in view
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, i == 0 ? 30f : i == 1 ? 20f : 0f,
                    45f, 90f, true, true, i == 0, false, 0f, false, 0f);
        }
        return builder.build();
    }

    /**
     * Sends fixes at latitudes 41 to 45 with accuracies 12, 4, 9, 8 and 15 and times 1000 to 5000
     * ms, idling 3000 before each to match the request interval. Under best accuracy the fix at
     * latitude 42 wins; with "Last fix" and three fixes, the fix at 43 does.
     */
    static void fixFive(LocationManager lm) {
        float[] accuracies = {12f, 4f, 9f, 8f, 15f};
        for (int i = 0; i < 5; i++) {
            TestSupport.idle(3000);
            shadowOf(lm).simulateLocation(fix(41.0 + i, accuracies[i], 1000L * (i + 1)));
        }
    }

    @Test
    public void launcherStartsMainScreen() {
        // The package's launch intent must resolve to MainActivity. Before any fix, every value
        // field shows the not-available text.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestSupport.idle(2000);

        String na = app.getString(R.string.txt_not_available);
        for (int id : new int[]{R.id.loc_time_tv, R.id.latitude_tv, R.id.longitude_tv, R.id.altitude_tv,
                R.id.accuracy_tv, R.id.sat_inview_tv, R.id.sat_found_tv, R.id.sat_fixed_tv,
                R.id.updates_total_tv, R.id.updates_fix_tv}) {
            assertEquals(na, text(activity, id));
        }
        assertEquals(app.getString(R.string.txt_on), text(activity, R.id.gps_onoff_tv));

        // Turning the GPS provider off must switch the on/off label, show the waiting status and
        // disable start/stop; turning it back on re-enables the button.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.idle(10);
        assertEquals(app.getString(R.string.txt_off), text(activity, R.id.gps_onoff_tv));
        assertEquals(app.getString(R.string.status_waitinggps), text(activity, R.id.statustext_tv));
        assertFalse(activity.findViewById(R.id.location_startstop_ib).isEnabled());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.idle(10);
        assertEquals(app.getString(R.string.txt_on), text(activity, R.id.gps_onoff_tv));
        assertTrue(activity.findViewById(R.id.location_startstop_ib).isEnabled());

        // After this first launch the database holds four records and the first-launch flag is
        // cleared.
        assertEquals(4, LocationDB.getInstance(app).totalRecordCount(LocationDB.getInstance(app).getReadableDatabase()));
        assertFalse(Common.isFirstLaunch(app));
    }

    /**
     * Expects one GPS listener at 3000 ms and saving disabled until the position is fixed. Each
     * fix updates the counter, such as "1/5", and shows the latitude without decimals and the
     * accuracy with one decimal.
     */
    @Test
    public void fixesAreStackedUntilFixedThenSaved() {
        MainActivity activity = start(app);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(3000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertFalse(activity.findViewById(R.id.location_save_ib).isEnabled());

        shadowOf(lm).simulateLocation(fix(41.0, 12f, 1000));
        TestSupport.idle(10);
        assertEquals("1/5", text(activity, R.id.updates_fix_tv));
        assertEquals("41", text(activity, R.id.latitude_tv));
        assertEquals("12.0", text(activity, R.id.accuracy_tv));
        assertEquals("400.5", text(activity, R.id.altitude_tv));
        assertEquals(Common.toDateTimeString(1000L), text(activity, R.id.loc_time_tv));

        // Together with the fix sent above this simulates six fixes against a limit of five, so
        // afterwards the listener list must be empty.
        fixFive(lm);
        // the best by accuracy is the second one; fixed after five fixes, and updates stop
        assertEquals("42", text(activity, R.id.latitude_tv));
        assertEquals(app.getString(R.string.status_fixed), text(activity, R.id.statustext_tv));
        assertTrue(activity.findViewById(R.id.location_save_ib).isEnabled());
        assertTrue(activity.findViewById(R.id.map_ib).isEnabled());
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // The map button opens an ACTION_VIEW intent whose data is the best location's map link.
        activity.findViewById(R.id.map_ib).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals(activity.getBestLocation().toGMapLinkString(), map.getDataString());

        // Saving opens the list screen with the new row's "dbid" extra; the saved row takes the
        // latitude of the best fix and is named after its fix time, 2000 ms.
        activity.findViewById(R.id.location_save_ib).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLocationListAndView.class.getName(), list.getComponent().getClassName());
        LocationObject saved = LocationDB.getInstance(app).readLocation(list.getLongExtra("dbid", -1));
        assertEquals(42.0, saved.getLocation().getLatitude(), 0);
        assertEquals(Common.toDateTimeString(2000L), saved.getName());
    }

    /**
     * Each status report advances the "n/70" counter. The panel gets one child per satellite, and
     * the bars are colored by theme attributes in the order fixed, found, in view.
     */
    @Test
    public void statusReportsFillSatellitePanelAndRestartUpdates() {
        MainActivity activity = start(app);
        shadowOf(lm).simulateGnssStatus(satellites(3));
        TestSupport.idle(10);
        assertEquals("3", text(activity, R.id.sat_inview_tv));
        assertEquals("2", text(activity, R.id.sat_found_tv));
        assertEquals("1", text(activity, R.id.sat_fixed_tv));
        assertEquals("1/70", text(activity, R.id.updates_total_tv));

        ViewGroup panel = activity.findViewById(R.id.satellites_panel_ll);
        assertEquals(3, panel.getChildCount());
        int[] colors = {R.attr.colorSatelliteFixed, R.attr.colorSatelliteFound, R.attr.colorSatelliteInview};
        for (int i = 0; i < 3; i++) {
            View bar = ((ViewGroup) panel.getChildAt(i)).getChildAt(0);
            int expected = Common.getThemeColor(activity, colors[i]);
            assertTrue(expected != 0);
            assertEquals(expected, ((ColorDrawable) bar.getBackground()).getColor());
        }
        // A smaller report shrinks the panel to two children.
        shadowOf(lm).simulateGnssStatus(satellites(2));
        TestSupport.idle(10);
        assertEquals(2, panel.getChildCount());

        // Counting reports: 1 (three satellites) + 1 (two) + 67 from this loop (i = 3..69) = 69,
        // so the counter reads "69/70".
        for (int i = 3; i < 70; i++) {
            shadowOf(lm).simulateGnssStatus(satellites(2));
        }
        TestSupport.idle(10);
        assertEquals("69/70", text(activity, R.id.updates_total_tv));
        // The 70th report resets the counter to the not-available text while GPS updates stay
        // active.
        shadowOf(lm).simulateGnssStatus(satellites(2));
        TestSupport.idle(10);
        assertEquals(app.getString(R.string.txt_not_available), text(activity, R.id.updates_total_tv));
        assertTrue(activity.isActiveGpsUpdates());
    }

    /**
     * The start/stop button toggles updates. Stopping removes the listener at once. A start
     * followed at once by a stop leaves no listener, even 2000 ms later. After a lone start there
     * is still no listener at 1400 ms but there is one by 1600 ms.
     */
    @Test
    public void stopRightAfterStartLeavesNoGpsListener() {
        MainActivity activity = start(app);
        View startStop = activity.findViewById(R.id.location_startstop_ib);
        startStop.performClick();
        assertFalse(activity.isActiveGpsUpdates());
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        startStop.performClick();
        startStop.performClick();
        TestSupport.idle(2000);
        assertFalse(activity.isActiveGpsUpdates());
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        startStop.performClick();
        TestSupport.idle(1400);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        TestSupport.idle(200);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    /**
     * Reads the most recently shown popup, asserts that it is showing and returns the child at the
     * given index in its rootContainer.
     */
    private View menuItem(int index) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return ((ViewGroup) popup.getContentView().findViewById(R.id.rootContainer)).getChildAt(index);
    }

    /**
     * Menu item 0 opens Settings, item 1 opens ExportImportActivity and item 2 shows the about
     * popup with the version text.
     */
    @Test
    public void appMenuOpensSettingsExportImportAndAbout() {
        MainActivity activity = start(app);
        activity.findViewById(R.id.menu_ib).performClick();
        TestSupport.idle(200);
        assertEquals(app.getString(R.string.appmenu_settings),
                ((TextView) menuItem(0).findViewById(R.id.itemText)).getText().toString());
        menuItem(0).performClick();
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.menu_ib).performClick();
        TestSupport.idle(200);
        menuItem(1).performClick();
        assertEquals(ExportImportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the menu key prepares the options menu, which shows the same popup
        activity.onPrepareOptionsMenu(null);
        TestSupport.idle(200);
        menuItem(2).performClick();
        TestSupport.idle(200);
        PopupWindow about = shadowOf(app).getLatestPopupWindow();
        assertTrue(about.isShowing());
        assertEquals("v 2.2.5 (24)", ((TextView) about.getContentView().findViewById(R.id.appVersion_tv)).getText().toString());
    }

    @Test
    public void locationPermissionRefusedOrGranted() {
        // Built without the permission granted, so setup must request ACCESS_FINE_LOCATION.
        ActivityController<MainActivity> refused = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = refused.get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial passed with request code 1 shows the no-permission message, and OK finishes the
        // screen.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_no_location_perm), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(10);
        assertTrue(activity.isFinishing());
        refused.destroy();

        // The second activity also starts without the grant; the grant and the result callback
        // both come after setup, and afterwards one GPS listener is registered and status reports
        // reach the satellite fields.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        granted.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle(2000);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        shadowOf(lm).simulateGnssStatus(satellites(3));
        TestSupport.idle(10);
        assertEquals("3", text(granted, R.id.sat_inview_tv));
    }
}
