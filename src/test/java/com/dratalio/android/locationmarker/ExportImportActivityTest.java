/*
 * Robolectric tests of ExportImportActivity, starting from one stored location: saving and
 * restoring an internal database copy, sharing the database, CSV and KML, restoring a database
 * file opened from another app, and each reason an incoming file is refused. Helpers start the
 * activity with a given intent, press dialog buttons, read the latest dialog message, build real
 * SQLite database files with a chosen version and row count, and read shared streams back through
 * the FileProvider. count() checks the database after each step.
 */
package com.dratalio.android.locationmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ExportImportActivityTest {
    /**
     * Authority the app's FileProvider uses for shared and incoming files.
     */
    private static final String AUTHORITY = "com.dratalio.android.locationmarker.file.provider";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One stored row, so count() starts at 1 and a refused import must leave it at 1.
        add("Home", 41.5, 44.1);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset(app);
    }

    private void add(String name, double lat, double lon) {
        LocationDB.getInstance(app).addLocation(new LocationObject(5f, 10, 0f, 0L, lat, lon, "gps", 0f, 1000L, -1, name, ""));
    }

    private long count() {
        return LocationDB.getInstance(app).totalRecordCount(LocationDB.getInstance(app).getReadableDatabase());
    }

    private ExportImportActivity start(Intent intent) {
        ExportImportActivity activity = Robolectric.buildActivity(ExportImportActivity.class, intent).setup().get();
        TestSupport.idle(10);
        return activity;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestSupport.idle(10);
    }

    /** A location database file with the given version and rows, made by SQLite itself. */
    private static File database(File file, int version, int rows) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Builds the schema through LocationDB.onCreate, so the file has the app's real table
        // layout.
        new LocationDB(RuntimeEnvironment.getApplication(), file.getPath()).onCreate(db);
        for (int i = 0; i < rows; i++) {
            db.execSQL("INSERT INTO location (latitude, longitude, lname) VALUES (?, ?, ?)", new Object[]{10.0 + i, 20.0, "row" + i});
        }
        // Setting the version after inserting lets tests build files the app treats as older
        // schemas.
        db.setVersion(version);
        db.close();
        return file;
    }

    private String sharedText(ExportImportActivity activity) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void saveThenRestoreTheDatabaseCopy() {
        ExportImportActivity activity = start(new Intent(app, ExportImportActivity.class));
        TextView date = activity.findViewById(R.id.restore_date_tv);
        // Before any save there is no date to show and the restore panel stays disabled.
        assertEquals(View.GONE, date.getVisibility());
        assertFalse(activity.findViewById(R.id.ei_restore_panel_ll).isEnabled());

        activity.findViewById(R.id.save_ib).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        File copy = new File(app.getFilesDir(), "locationmarker.lmdb");
        assertTrue(copy.exists());
        assertEquals(View.VISIBLE, date.getVisibility());
        // The date label shows the saved file's modification time.
        assertEquals(Common.toDateTimeString(copy.lastModified()), date.getText().toString());
        assertTrue(activity.findViewById(R.id.ei_restore_panel_ll).isEnabled());

        // The extra row proves that restoring replaces the data rather than merging it.
        add("Later", 1.0, 2.0);
        assertEquals(2, count());
        activity.findViewById(R.id.restore_ib).performClick();
        // The restore confirmation quotes the date of the copy.
        assertTrue(dialogMessage().contains(date.getText().toString()));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, count());
        assertEquals("Home", LocationDB.getInstance(app).readLocation(41.5, 44.1).getName());

        // the saved copy is gone: the database stays as it is and the failure is shown
        assertTrue(copy.delete());
        activity.findViewById(R.id.restore_ib).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // A missing copy shows err_file_read as a toast.
        assertEquals(app.getString(R.string.err_file_read), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count());
    }

    @Test
    public void sharesTheDatabaseAndAllLocationsAsKmlOrCsv() throws Exception {
        ExportImportActivity activity = start(new Intent(app, ExportImportActivity.class));
        activity.findViewById(R.id.share_db_ib).performClick();
        Intent chooser = shadowOf(activity).peekNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The database is sent as application/octet-stream, and its bytes begin with the SQLite
        // file header.
        assertEquals("application/octet-stream", share.getType());
        assertTrue(sharedText(activity).startsWith("SQLite format 3"));

        activity.findViewById(R.id.share_csv_ib).performClick();
        String[] csv = sharedText(activity).split("\n");
        // The CSV's second line holds the one stored row.
        assertEquals("Home", ExportImport.csvGetLocationObject(csv[1]).getName());

        activity.findViewById(R.id.share_kml_ib).performClick();
        assertTrue(sharedText(activity).contains("<coordinates>44.1,41.5,10.0</coordinates>"));

        // With no rows, KML export still writes an empty Folder and never the text "null".
        LocationDB.getInstance(app).deleteLocation(1);
        activity.findViewById(R.id.share_kml_ib).performClick();
        String empty = sharedText(activity);
        assertFalse(empty.contains("null"));
        assertTrue(empty.contains("<Folder>"));

        // the export file cannot be written: the failure is shown and nothing is shared
        assertTrue(new File(app.getExternalCacheDir(), "LocationMarker.csv/busy").mkdirs());
        activity.findViewById(R.id.share_csv_ib).performClick();
        assertEquals(app.getString(R.string.err_file_write), ShadowToast.getTextOfLatestToast());
        // After a failed write no chooser is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openedDatabaseFileIsRestoredAfterConfirming() throws Exception {
        assertEquals(1, count());
        // Opened through a content URI from the FileProvider, a version 2 file with three rows is
        // accepted.
        File sent = database(new File(app.getExternalCacheDir(), "incoming/trip.lmdb"), 2, 3);
        Intent view = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(app, AUTHORITY, sent));
        ExportImportActivity activity = start(view);
        assertEquals(app.getString(R.string.ei_restore_intent_doyouwant), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, count());
        // Row 2 was inserted at latitude 10.0 + 2 = 12.0.
        assertEquals("row2", LocationDB.getInstance(app).readLocation(12.0, 20.0).getName());
        // After an intent-driven restore the activity stays open.
        assertFalse(activity.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File other = database(new File(app.getFilesDir(), "other.lmdb"), 2, 1);
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(other));
        start(send);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, count());
    }

    private void assertRefused(Intent intent, String message) {
        ExportImportActivity activity = start(intent);
        // Only the message prefix is compared, since some refusals append more text.
        assertTrue(dialogMessage(), dialogMessage().startsWith(message));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, count());
    }

    private static Intent viewFile(File file) {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
    }

    @Test
    public void eachRefusalShowsItsMessageAndCloses() throws Exception {
        // Granted so the refusals below come from checking the file, not from the permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = app.getFilesDir();
        // A valid database is still refused when its name does not end in .lmdb.
        assertRefused(viewFile(database(new File(dir, "trip.db"), 2, 1)), app.getString(R.string.err_import_wrongformat));

        File text = new File(dir, "text.lmdb");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a database, just some text that is long enough to be read as a header");
        }
        assertRefused(viewFile(text), app.getString(R.string.err_import_wrongformat));
        // Version 1 is refused with a message that names the file's version 1 and the expected 2.
        assertRefused(viewFile(database(new File(dir, "old.lmdb"), 1, 1)),
                String.format(app.getString(R.string.ei_import_error_version), 1, 2));
        assertRefused(viewFile(database(new File(dir, "empty.lmdb"), 2, 0)), app.getString(R.string.err_import_empty_db));
        Uri nameless = Uri.parse("content://other.provider/trip");
        // A content URI whose cursor has no column for any name, so no file name can be read.
        shadowOf(app.getContentResolver()).setCursor(nameless, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return -1; }
            @Override public void close() { }
        });
        assertRefused(new Intent(Intent.ACTION_VIEW, nameless), app.getString(R.string.err_import_wrongformat));
        // A URI with no scheme is refused as the wrong format.
        assertRefused(new Intent(Intent.ACTION_VIEW, Uri.parse("trip.lmdb")), app.getString(R.string.err_import_wrongformat));
        // A sender extra naming this app's package is refused with the import-itself message.
        assertRefused(viewFile(database(new File(dir, "own.lmdb"), 2, 1))
                .putExtra(Common.SENDER_CLASS_NAME_KEY, "com.dratalio.android.locationmarker"), app.getString(R.string.msg_import_itself));

        // With the permission denied, the activity requests it before reading the file.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ExportImportActivity activity = start(viewFile(database(new File(dir, "trip.lmdb"), 2, 1)));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Feeding back a denial for request code 103 shows the no-permission message, and
        // confirming it closes the activity.
        activity.onRequestPermissionsResult(103, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.msg_no_storage_perm), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
