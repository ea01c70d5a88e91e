/*
 * Robolectric tests that share a file with the location list screen through ACTION_SEND and check
 * what it imports. Setup builds three LocationObject rows but stores only the first in the app
 * database, so a shared file holding all three should add exactly two. Two tests create the shared
 * file in different formats, a CSV from the app's own exporter and a separate LocationDB file, and
 * hand it to assertImported, which launches the screen twice to show that a repeated share adds
 * nothing. AsyncTask work runs inline and external storage reports mounted so each import is done
 * before the assertions run.
 */
package com.dratalio.android.locationmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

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

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ImportSendTest {
    private Application app;
    private final List<LocationObject> rows = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs every AsyncTask on the calling thread, so the import's result and dialog exist by
        // the time start() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The notes with a comma and an embedded double quote make the CSV round trip exercise
        // field quoting; the quoted note is read back in assertImported.
        rows.add(new LocationObject(5f, 10, 0f, 0L, 41.5, 44.1, "gps", 0f, 1000L, -1, "Known", "in both"));
        rows.add(new LocationObject(6f, 20, 0f, 0L, 42.5, 45.1, "gps", 0f, 2000L, -1, "New one", "with, comma"));
        rows.add(new LocationObject(7f, 30, 0f, 0L, 43.5, 46.1, "gps", 0f, 3000L, -1, "New two", "quote \" inside"));
        // Only "Known" is stored up front, which is why each shared file yields two new rows out
        // of three.
        LocationDB.getInstance(app).addLocation(rows.get(0));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset(app);
    }

    private long count() {
        return LocationDB.getInstance(app).totalRecordCount(LocationDB.getInstance(app).getReadableDatabase());
    }

    /**
     * The file reaches the screen only through EXTRA_STREAM; the MIME type is passed as given.
     */
    private static Intent send(String type, Uri stream) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream);
    }

    /**
     * setup() drives the activity through create, start and resume, then TestSupport.idle(100)
     * runs before the caller reads the latest dialog.
     */
    private ActivityController<ActivityLocationListAndView> start(Intent intent) {
        ActivityController<ActivityLocationListAndView> controller =
                Robolectric.buildActivity(ActivityLocationListAndView.class, intent).setup();
        TestSupport.idle(100);
        return controller;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /**
     * Takes a Supplier so each launch gets its own fresh Intent. The first launch must report 2
     * imported of 3, leave 3 rows and keep the quoted note intact; recreating the activity must
     * not raise a new dialog; a second share of the same file must report 0 of 3 and leave the
     * count at 3.
     */
    private void assertImported(Supplier<Intent> intent) {
        String summary = String.format(app.getString(R.string.ei_import_db_imported), 2, 3);
        ActivityController<ActivityLocationListAndView> controller = start(intent.get());
        assertEquals(summary, dialogMessage());
        assertEquals(3, count());
        assertEquals("quote \" inside", LocationDB.getInstance(app).readLocation(43.5, 46.1).getNote());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        controller.recreate();
        TestSupport.idle(100);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        start(intent.get());
        assertEquals(String.format(app.getString(R.string.ei_import_db_imported), 0, 3), dialogMessage());
        assertEquals(3, count());
    }

    @Test
    public void sharedCsvAddsNewLocationsOnce() throws Exception {
        // The CSV body comes from ExportImport.csvGetExportContent over all three rows and is
        // written after UTF_FILE_PREFIX, unlike the foreign CSV in
        // otherFilesGetTheWrongFormatMessage.
        String csv = new ExportImport(app).csvGetExportContent(new ArrayList<>(rows));
        File file = write(new File(app.getFilesDir(), "shared.csv"), ExportImport.UTF_FILE_PREFIX + csv);
        assertImported(() -> send("text/csv", Uri.fromFile(file)));
    }

    @Test
    public void sharedDatabaseAddsNewLocationsOnce() {
        File file = new File(app.getFilesDir(), "shared.lmdb");
        // A second LocationDB opened on its own file path; it is closed before the share so the
        // file on disk holds all three rows.
        LocationDB shared = new LocationDB(app, file.getPath());
        for (LocationObject row : rows) shared.addLocation(row);
        shared.close();
        assertImported(() -> send("application/octet-stream", Uri.fromFile(file)));
    }

    @Test
    public void otherFilesGetTheWrongFormatMessage() throws Exception {
        String wrong = app.getString(R.string.err_import_wrongformat);
        // Its header line differs from what the exporter writes, and it must be refused with the
        // wrong-format text; pressing OK then finishes the screen.
        File foreign = write(new File(app.getFilesDir(), "foreign.csv"), "#name,lat,lon\nHome,1,2\n");
        ActivityController<ActivityLocationListAndView> controller = start(send("text/csv", Uri.fromFile(foreign)));
        assertTrue(dialogMessage().contains(wrong));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(10);
        assertTrue(controller.get().isFinishing());

        File text = write(new File(app.getFilesDir(), "notes.txt"), "hello");
        start(send("text/plain", Uri.fromFile(text)));
        // For a file the screen rejects, the message carries the file name on its own line, both
        // for a file URI and for the bare relative URI below; the final count of 1 shows nothing
        // was added.
        assertTrue(dialogMessage().contains(wrong + "\nnotes.txt"));
        start(send("text/plain", Uri.parse("notes.txt")));
        assertTrue(dialogMessage().contains(wrong + "\nnotes.txt"));
        assertEquals(1, count());
    }
}
