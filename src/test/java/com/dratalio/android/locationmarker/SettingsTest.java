/*
 * Robolectric tests for the preference screen: the summary each preference shows, the theme
 * dialog, date and time formats, keep-screen-on and fix settings reaching MainActivity, clearing
 * all locations, and saving and restoring settings. Preferences are found by their key string in
 * the PreferenceFragment inside R.id.content_settings, and clicks call the preference's own click
 * listener. Where a change restarts the screen, the test checks that the old instance is finishing
 * and Settings was started again, then calls start() for a fresh instance. MainActivityTest's
 * static helpers drive the main screen where a setting must take effect there.
 */
package com.dratalio.android.locationmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.WindowManager;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run inline, so work started by a click is finished when click() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset(app);
    }

    private Settings start() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        TestSupport.idle(10);
        return settings;
    }

    /**
     * The key comes from the string resource, the same source the assertions use, so keys match
     * whatever the resource holds.
     */
    private static Preference pref(Settings settings, int keyId) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_settings);
        return fragment.findPreference(settings.getString(keyId));
    }

    /**
     * Returns null rather than failing when a preference has no summary.
     */
    private static String summary(Settings settings, int keyId) {
        CharSequence summary = pref(settings, keyId).getSummary();
        return summary == null ? null : summary.toString();
    }

    /**
     * Calls the click listener directly instead of clicking a list row, then idles 10 so posted
     * work and dialogs appear.
     */
    private static void click(Settings settings, int keyId) {
        Preference preference = pref(settings, keyId);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        TestSupport.idle(10);
    }

    /**
     * Adds n rows at latitudes 40, 41, … with longitude 44 through the three-argument
     * LocationObject constructor.
     */
    private void addLocations(int n) {
        for (int i = 0; i < n; i++) {
            LocationDB.getInstance(app).addLocation(new LocationObject(40.0 + i, 44.0, 100));
        }
    }

    /**
     * Checks each summary against the default values. The clear-all summary includes the current
     * row count, 2 here.
     */
    @Test
    public void everySummaryShowsItsValue() {
        addLocations(2);
        Settings settings = start();
        assertEquals("English", summary(settings, R.string.pref_language_key));
        assertEquals("Dark aluminium", summary(settings, R.string.pref_theme_key));
        assertEquals("dd.MM.yy", summary(settings, R.string.pref_dateformat_key));
        assertEquals("HH:mm", summary(settings, R.string.pref_timeformat_key));
        assertEquals("70 status reports before a restart", summary(settings, R.string.pref_calc_attempts_key));
        assertEquals("5 fixes", summary(settings, R.string.pref_calc_fixes_key));
        assertEquals("Every 3 sec", summary(settings, R.string.pref_calc_interval_key));
        assertEquals("Best accuracy", summary(settings, R.string.pref_calc_bestmethod_key));
        assertEquals("Delete all 2 locations", summary(settings, R.string.pref_clearall_key));

        ((ListPreference) pref(settings, R.string.pref_calc_interval_key)).setValue("0");
        TestSupport.idle(10);
        // For value "0" the summary is "Every Fastest " with a trailing space, asserted exactly as
        // shown.
        assertEquals("Every Fastest ", summary(settings, R.string.pref_calc_interval_key));
    }

    @Test
    public void themeDialogRestartsTheScreensInTheChosenTheme() {
        // MainActivity is paused, its state saved and stopped so it sits in the background while
        // the theme changes, and it is restarted at the end.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().saveInstanceState(new Bundle()).stop();

        Settings settings = start();
        click(settings, R.string.pref_theme_key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView themes = dialog.findViewById(R.id.listview_lv);
        shadowOf(themes).populateItems();
        // Six themes, with the first checked by default; row 3 is "Light copper".
        assertEquals(6, themes.getCount());
        assertEquals(0, themes.getCheckedItemPosition());
        assertEquals("Light copper", ((TextView) themes.getChildAt(3).findViewById(R.id.label_tv)).getText().toString());
        // Another ListDialog's theme dialog is shown, dismissed and shown again before row 3 is
        // picked in the original dialog, and that pick must still be applied.
        ListDialog again = new ListDialog(settings);
        again.getThemeDialog().show();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        again.getThemeDialog().show();
        shadowOf(themes).performItemClick(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(10);

        // The chosen style is stored, Settings finishes and starts itself again, and the new
        // instance uses the copper colors.
        assertEquals(R.style.AppTheme_light_copper, Common.getTheme(app));
        assertTrue(settings.isFinishing());
        assertEquals(Settings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        Settings restarted = start();
        assertEquals("Light copper", summary(restarted, R.string.pref_theme_key));
        assertEquals(app.getColor(R.color.colorLocationValueBkg_light_copper),
                Common.getThemeColor(restarted, R.attr.colorLocationValueBkg));

        // Resuming the background MainActivity finishes it and starts a new MainActivity so it
        // takes the new theme.
        main.restart().resume();
        assertTrue(main.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dateAndTimeFormatsChangeTheListDates() {
        // The row's time is 1700000000000 ms, which the list must show in the chosen formats.
        LocationDB.getInstance(app).addLocation(new LocationObject(1f, 5, 0f, 0L, 41.0, 44.0, "gps", 0f, 1700000000000L, -1, "Home", ""));
        Settings settings = start();
        ((ListPreference) pref(settings, R.string.pref_dateformat_key)).setValue("dd MMM yyyy");
        ((ListPreference) pref(settings, R.string.pref_timeformat_key)).setValue("HH:mm:ss");
        TestSupport.idle(10);
        assertEquals("dd MMM yyyy", summary(settings, R.string.pref_dateformat_key));

        ActivityLocationListAndView list = Robolectric.buildActivity(ActivityLocationListAndView.class).setup().get();
        ListView rows = list.findViewById(R.id.location_list_lv);
        shadowOf(rows).populateItems();
        // The list shows date and time joined by a space and followed by the zone offset, here as
        // "dd MMM yyyy HH:mm:ss Z".
        String expected = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z").format(new Date(1700000000000L));
        assertEquals(expected, ((TextView) rows.getChildAt(0).findViewById(R.id.datetime_tv)).getText().toString());
    }

    @Test
    public void keepScreenOnAndFixCalculationReachTheMainScreen() {
        // With the default settings the main window keeps the screen on.
        MainActivity on = MainActivityTest.start(app);
        assertTrue((on.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        Settings settings = start();
        ((CheckBoxPreference) pref(settings, R.string.pref_keepscreen_key)).setChecked(false);
        ((ListPreference) pref(settings, R.string.pref_calc_fixes_key)).setValue("3");
        ((ListPreference) pref(settings, R.string.pref_calc_bestmethod_key)).setValue("2");
        TestSupport.idle(10);
        assertEquals("3 fixes", summary(settings, R.string.pref_calc_fixes_key));
        assertEquals("Last fix", summary(settings, R.string.pref_calc_bestmethod_key));

        // Under the new settings the window flag is cleared. With three fixes and the last-fix
        // rule, fixFive fixes at latitude 43, the third fix, and the counter reads "3/3".
        MainActivity main = MainActivityTest.start(app);
        assertFalse((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        MainActivityTest.fixFive(app.getSystemService(LocationManager.class));
        assertEquals(app.getString(R.string.status_fixed), MainActivityTest.text(main, R.id.statustext_tv));
        assertEquals("3/3", MainActivityTest.text(main, R.id.updates_fix_tv));
        assertEquals("43", MainActivityTest.text(main, R.id.latitude_tv));
    }

    @Test
    public void clearAllAsksWithTheCountAndEmptiesTheTable() {
        // The confirmation message carries the row count, 3 here. Confirming empties the table and
        // finishes the screen.
        addLocations(3);
        Settings settings = start();
        assertTrue(pref(settings, R.string.pref_clearall_key).isEnabled());
        click(settings, R.string.pref_clearall_key);
        assertEquals("Delete all 3 locations?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(10);
        assertEquals(0, LocationDB.getInstance(app).totalRecordCount(LocationDB.getInstance(app).getReadableDatabase()));
        assertTrue(settings.isFinishing());

        // With an empty table the clear-all preference is disabled and its summary is an empty
        // string.
        Settings empty = start();
        assertFalse(pref(empty, R.string.pref_clearall_key).isEnabled());
        assertEquals("", summary(empty, R.string.pref_clearall_key));
    }

    @Test
    public void savedSettingsComeBackOnRestore() {
        // Saving writes settings.properties into ExportImport.getAppExternalDir(), which needs
        // mounted storage and the write permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addLocations(1);
        Settings settings = start();
        ((ListPreference) pref(settings, R.string.pref_calc_fixes_key)).setValue("3");
        ((ListPreference) pref(settings, R.string.pref_dateformat_key)).setValue("dd MMM yyyy");
        ((CheckBoxPreference) pref(settings, R.string.pref_keepscreen_key)).setChecked(false);
        assertTrue(pref(settings, R.string.pref_save_key).isEnabled());
        click(settings, R.string.pref_save_key);
        File saved = new File(ExportImport.getAppExternalDir(), "settings.properties");
        assertEquals(String.format(app.getString(R.string.ei_exported_to_sd), saved.getPath()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((ListPreference) pref(settings, R.string.pref_calc_fixes_key)).setValue("5");
        ((ListPreference) pref(settings, R.string.pref_dateformat_key)).setValue("dd.MM.yy");
        ((CheckBoxPreference) pref(settings, R.string.pref_keepscreen_key)).setChecked(true);
        // Restore finishes the screen and starts Settings again; the new instance shows the saved
        // values.
        click(settings, R.string.pref_restore_key);
        assertTrue(settings.isFinishing());
        assertEquals(Settings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        Settings restarted = start();
        assertEquals("3 fixes", summary(restarted, R.string.pref_calc_fixes_key));
        assertEquals("dd MMM yyyy", summary(restarted, R.string.pref_dateformat_key));
        assertFalse(((CheckBoxPreference) pref(restarted, R.string.pref_keepscreen_key)).isChecked());
        // The restored date format also reaches Common.toDateTimeString, combined with the default
        // HH:mm time format.
        assertEquals(new SimpleDateFormat("dd MMM yyyy HH:mm Z").format(new Date(0L)), Common.toDateTimeString(0L));
    }

    @Test
    public void restoreSaysWhenNothingWasSavedAndAsksForThePermission() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings settings = start();
        // With nothing saved, restore only shows the read-error toast and the screen stays open.
        click(settings, R.string.pref_restore_key);
        assertEquals(app.getString(R.string.err_file_read), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        // Once write permission is denied, restore asks for it with request code 21.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(settings, R.string.pref_restore_key);
        assertEquals(21, shadowOf(settings).getLastRequestedPermission().requestCode);
    }
}
