package com.dratalio.android.locationmarker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        LocationDB.getInstance(app).closeDatabase();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherStartsMainScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainActivity activity = controller.get();

        String na = app.getString(R.string.txt_not_available);
        for (int id : new int[]{R.id.loc_time_tv, R.id.latitude_tv, R.id.longitude_tv, R.id.altitude_tv,
                R.id.accuracy_tv, R.id.sat_inview_tv, R.id.sat_found_tv, R.id.sat_fixed_tv,
                R.id.updates_total_tv, R.id.updates_fix_tv}) {
            assertEquals(na, text(activity, id));
        }
        assertEquals(app.getString(R.string.txt_on), text(activity, R.id.gps_onoff_tv));

        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.txt_off), text(activity, R.id.gps_onoff_tv));

        assertEquals(4, LocationDB.getInstance(app).totalRecordCount(LocationDB.getInstance(app).getReadableDatabase()));
    }
}
