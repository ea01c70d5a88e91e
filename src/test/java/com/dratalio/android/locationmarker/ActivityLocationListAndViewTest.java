/*
 * Robolectric tests drive the list-and-details activity against three locations stored in setUp,
 * checking list rendering and filtering, sort and compact-view settings surviving a new activity,
 * editing a chosen row, the row and menu actions, sharing in each format, and saving a share
 * through the app's own chooser entry. The helpers find the two panes, lay out ListView rows,
 * click popup menu entries and dialog buttons by position, and read shared files back through the
 * content resolver. Each test builds its activity with start(), and tearDown hands the application
 * to TestSupport.reset.
 */
package com.dratalio.android.locationmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class ActivityLocationListAndViewTest {
    private Application app;
    private LocationDB db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work inline on the calling thread, so whatever the activity loads in the
        // background is finished by the time the asserts read it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reports external storage as mounted, so code that checks the storage state before
        // exporting goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db = LocationDB.getInstance(app);
        // Insertion order fixes the IDs the tests read back: Alpha is 1, Bravo 2, Charlie 3. The
        // altitudes 300, 100 and 200 make an altitude sort differ from insertion order.
        add("Alpha", 41.5, 44.1, 300, 3000, "first");
        add("Bravo", 40.5, 45.1, 100, 1000, "second");
        add("Charlie", 42.5, 43.1, 200, 2000, "third");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset(app);
    }

    private void add(String name, double lat, double lon, double alt, long time, String note) {
        // Every row gets accuracy 5, which the list shows as "5.0".
        db.addLocation(new LocationObject(5f, alt, 0f, 7L, lat, lon, "gps", 0f, time, -1, name, note));
    }

    private long count() {
        // Counts rows directly in the database, independent of what the list currently shows.
        return LocationDB.getInstance(app).totalRecordCount(LocationDB.getInstance(app).getReadableDatabase());
    }

    private ActivityLocationListAndView start() {
        // setup() takes the activity through create, start and resume; the idle call that follows
        // lets the list load before it is read.
        ActivityLocationListAndView activity = Robolectric.buildActivity(ActivityLocationListAndView.class).setup().get();
        TestSupport.idle(100);
        return activity;
    }

    private static View listPane(ActivityLocationListAndView a) { return a.findViewById(R.id.location_list_fragment); }
    private static View viewPane(ActivityLocationListAndView a) { return a.findViewById(R.id.location_view_fragment); }

    private static ListView listView(ActivityLocationListAndView a) {
        ListView lv = a.findViewById(R.id.location_list_lv);
        // Has Robolectric lay out the adapter's rows, so getChildAt returns row views rather than
        // nothing.
        shadowOf(lv).populateItems();
        return lv;
    }

    private static List<String> titles(ActivityLocationListAndView a) {
        ListView lv = listView(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each adapter item is a Cursor positioned on that row, and LocationDB.readLocation
            // turns it into a LocationObject.
            names.add(LocationDB.readLocation((Cursor) lv.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * In the list pane menu the tests use position 0 for the compact-view toggle, 1 for sort, 2
     * for share and 3 for about; in the details menu they use 0 for delete, 1 for share and 2 for
     * about.
     */
    private static View popupItem(Application app, int index) {
        TestSupport.idle(200);
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        return ((ViewGroup) content.findViewById(R.id.rootContainer)).getChildAt(index);
    }

    private static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestSupport.idle(10);
    }

    private static void chooseInDialog(int index) {
        // Selects the list entry first and then confirms, because the choice takes effect only
        // after the positive button is pressed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    private Intent sharedIntent(ActivityLocationListAndView a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Shares are wrapped in an ACTION_CHOOSER intent; the real ACTION_SEND intent travels in
        // its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String streamText(Intent share) throws Exception {
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dratalio.android.locationmarker.file.provider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.replace(ExportImport.UTF_FILE_PREFIX, "").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void listShowsRowsCountAndFilter() {
        ActivityLocationListAndView a = start();
        // The count label reads shown/total, so all three rows are listed out of three.
        assertEquals("3/3", text(listPane(a), R.id.rec_count_tv));
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), titles(a));
        View row = listView(a).getChildAt(0);
        assertEquals("Alpha", text(row, R.id.title_tv));
        assertEquals("first", text(row, R.id.note_tv));
        assertEquals("41.5", text(row, R.id.latitude_tv));
        assertEquals("44.1", text(row, R.id.longitude_tv));
        assertEquals("300.0", text(row, R.id.altitude_tv));
        assertEquals("5.0", text(row, R.id.accuracy_tv));
        assertEquals(Common.toDateTimeString(3000L), text(row, R.id.datetime_tv));
        // In portrait the details pane stays hidden until a row is chosen.
        assertEquals(View.GONE, viewPane(a).getVisibility());

        // Keeps the current cursor so the test can show that filtering replaces it and closes the
        // old one.
        Cursor shown = ((CursorAdapter) listView(a).getAdapter()).getCursor();
        ((EditText) a.findViewById(R.id.bottom_filter_et)).setText("rav");
        // Typing in the filter box requeries at once; "rav" matches only Bravo, so the label
        // becomes 1/3 while the total stays 3.
        assertTrue(shown.isClosed());
        assertEquals("1/3", text(listPane(a), R.id.rec_count_tv));
        assertEquals(List.of("Bravo"), titles(a));
    }

    @Test
    public void sortAndCompactViewAreKept() {
        ActivityLocationListAndView a = start();
        listPane(a).findViewById(R.id.menu_ib).performClick();
        // Position 1 of the list menu opens the sort dialog, which starts with no sort selected.
        popupItem(app, 1).performClick();
        TestSupport.idle(10);
        View sortView = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(((RadioButton) sortView.findViewById(R.id.loclistsort_none)).isChecked());
        ((RadioButton) sortView.findViewById(R.id.loclistsort_altitude)).setChecked(true);
        ((CheckBox) sortView.findViewById(R.id.loclistsort_descend)).setChecked(true);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Altitude descending orders 300, 200, 100, which gives Alpha, Charlie, Bravo.
        assertEquals(List.of("Alpha", "Charlie", "Bravo"), titles(a));

        listPane(a).findViewById(R.id.menu_ib).performClick();
        // Position 0 toggles the compact view, which hides the latitude/longitude block of each
        // row.
        popupItem(app, 0).performClick();
        assertEquals(View.GONE, listView(a).getChildAt(0).findViewById(R.id.latilong_ll).getVisibility());

        // A second activity must restore both the sort order and the compact view, which here also
        // hides the note block.
        ActivityLocationListAndView again = start();
        assertEquals(List.of("Alpha", "Charlie", "Bravo"), titles(again));
        assertEquals(View.GONE, listView(again).getChildAt(0).findViewById(R.id.note_ll).getVisibility());
        listPane(again).findViewById(R.id.menu_ib).performClick();
        popupItem(app, 1).performClick();
        TestSupport.idle(10);
        sortView = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(((RadioButton) sortView.findViewById(R.id.loclistsort_altitude)).isChecked());
        assertTrue(((CheckBox) sortView.findViewById(R.id.loclistsort_descend)).isChecked());
    }

    @Test
    public void chosenRowShowsDetailsToEditAndBackReturnsToList() {
        ActivityLocationListAndView a = start();
        // In portrait, choosing a row swaps panes: the list hides and the details pane shows
        // Bravo.
        shadowOf(listView(a)).performItemClick(1);
        assertEquals(View.GONE, listPane(a).getVisibility());
        assertEquals(View.VISIBLE, viewPane(a).getVisibility());
        assertEquals("Bravo", text(viewPane(a), R.id.title_tv));
        assertEquals("second", text(viewPane(a), R.id.note_tv));

        View done = viewPane(a).findViewById(R.id.done_ib);
        viewPane(a).findViewById(R.id.edit_ib).performClick();
        EditText title = viewPane(a).findViewById(R.id.title_et);
        assertEquals(View.VISIBLE, title.getVisibility());
        // Done stays disabled until the edited text differs from the stored values.
        assertFalse(done.isEnabled());
        title.setText("Bravo two");
        ((EditText) viewPane(a).findViewById(R.id.note_et)).setText("edited");
        assertTrue(done.isEnabled());
        done.performClick();
        // Bravo has ID 2, and the edit is written to the database as well as shown in both panes.
        LocationObject edited = db.readLocation(2);
        assertEquals("Bravo two", edited.getName());
        assertEquals("edited", edited.getNote());
        assertEquals("Bravo two", text(viewPane(a), R.id.title_tv));
        assertEquals(List.of("Alpha", "Bravo two", "Charlie"), titles(a));

        viewPane(a).findViewById(R.id.edit_ib).performClick();
        title.setText("discarded");
        // Cancel drops the unsaved title, leaving both the database and the view unchanged.
        viewPane(a).findViewById(R.id.cancel_ib).performClick();
        assertEquals("Bravo two", db.readLocation(2).getName());
        assertEquals("Bravo two", text(viewPane(a), R.id.title_tv));

        viewPane(a).findViewById(R.id.map_ib).performClick();
        // The map button starts an activity whose data is the location's toGMapLinkString.
        assertEquals(edited.toGMapLinkString(), shadowOf(a).getNextStartedActivity().getDataString());

        // Back from the details pane returns to the list instead of finishing the activity.
        a.onBackPressed();
        assertEquals(View.VISIBLE, listPane(a).getVisibility());
        assertEquals(View.GONE, viewPane(a).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aboutOpensFromTheListAndDetailsMenus() {
        ActivityLocationListAndView a = start();
        listPane(a).findViewById(R.id.menu_ib).performClick();
        // Position 3 of the list menu opens an about popup containing the app version view.
        popupItem(app, 3).performClick();
        TestSupport.idle(200);
        assertNotNull(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.appVersion_tv));

        shadowOf(listView(a)).performItemClick(0);
        viewPane(a).findViewById(R.id.menu_ib).performClick();
        popupItem(app, 2).performClick();
        TestSupport.idle(200);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertNotNull(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.weblink_tv));
    }

    @Test
    public void landscapeShowsListAndDetailsSideBySide() {
        // Under the landscape qualifier, both panes stay visible and choosing a row fills the
        // details pane beside the list.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityLocationListAndView a = start();
        assertEquals(View.VISIBLE, listPane(a).getVisibility());
        shadowOf(listView(a)).performItemClick(2);
        assertEquals(View.VISIBLE, listPane(a).getVisibility());
        assertEquals("Charlie", text(viewPane(a), R.id.title_tv));
    }

    @Test
    public void rowMenuShowsMapOrDeletesAfterConfirming() {
        ActivityLocationListAndView a = start();
        ListView lv = listView(a);
        // Calls the long-click listener directly with row 0, which is Alpha, to open the row menu.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, lv.getAdapter().getItemId(0));
        // Row menu entry 0 opens the map for that row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(db.readLocation(1).toGMapLinkString(), shadowOf(a).getNextStartedActivity().getDataString());

        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, lv.getAdapter().getItemId(0));
        // Entry 1 asks before deleting; the negative button keeps all three rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.idle(10);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, count());
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, lv.getAdapter().getItemId(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.idle(10);
        // Confirming deletes Alpha, and both the list and the count label follow, giving 2/2.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, count());
        assertEquals(List.of("Bravo", "Charlie"), titles(a));
        assertEquals("2/2", text(listPane(a), R.id.rec_count_tv));

        // Position 1 is now Charlie; deleting from the details menu after confirming removes it
        // and brings the list pane back.
        shadowOf(listView(a)).performItemClick(1);
        viewPane(a).findViewById(R.id.menu_ib).performClick();
        popupItem(app, 0).performClick();
        TestSupport.idle(10);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Bravo"), titles(a));
        assertEquals(View.VISIBLE, listPane(a).getVisibility());
    }

    @Test
    public void oneLocationIsSharedInEachFormat() throws Exception {
        ActivityLocationListAndView a = start();
        shadowOf(listView(a)).performItemClick(0);
        LocationObject alpha = db.readLocation(1);
        Intent[] shares = new Intent[5];
        String[] files = new String[3];
        // Share formats by dialog position: 0 KML, 1 CSV and 2 GPX arrive as file streams, while 3
        // (text) and 4 (link) arrive as EXTRA_TEXT.
        for (int i = 0; i < 5; i++) {
            viewPane(a).findViewById(R.id.menu_ib).performClick();
            popupItem(app, 1).performClick();
            TestSupport.idle(10);
            chooseInDialog(i);
            shares[i] = sharedIntent(a);
            assertEquals(Intent.ACTION_SEND, shares[i].getAction());
            if (i < 3) files[i] = streamText(shares[i]);
        }
        Document kml = xml(files[0]);
        assertEquals("http://www.opengis.net/kml/2.2", kml.getDocumentElement().getAttribute("xmlns"));
        assertEquals("Alpha", kml.getElementsByTagName("name").item(0).getTextContent());
        // KML coordinates are longitude, latitude, altitude: 44.1, 41.5, 300.0.
        assertEquals("44.1,41.5,300.0", kml.getElementsByTagName("coordinates").item(0).getTextContent());

        String csv = files[1];
        assertTrue(new ExportImport(app).csvIsLocationMarkerFormat(new StringBuffer(csv)));
        // The first CSV line is the header, so Alpha's record is the second line, and it must read
        // back equal to the stored object.
        LocationObject read = ExportImport.csvGetLocationObject(csv.split("\n")[1]);
        assertTrue(alpha.equals(read));
        assertEquals("Alpha", read.getName());
        assertEquals("first", read.getNote());

        Document gpx = xml(files[2]);
        assertEquals("http://www.topografix.com/GPX/1/1", gpx.getDocumentElement().getAttribute("xmlns"));
        org.w3c.dom.Element trkpt = (org.w3c.dom.Element) gpx.getElementsByTagName("trkpt").item(0);
        assertEquals("41.5", trkpt.getAttribute("lat"));
        assertEquals("44.1", trkpt.getAttribute("lon"));
        // Alpha's time of 3000 ms after the epoch is written as 1970-01-01T00:00:03Z.
        assertEquals("1970-01-01T00:00:03Z", gpx.getElementsByTagName("time").item(0).getTextContent());

        assertEquals(alpha.toTextString(), shares[3].getStringExtra(Intent.EXTRA_TEXT));
        // The suggested file name is the location name plus the format's extension.
        assertEquals("Alpha.txt", shares[3].getStringExtra(LocationViewFragment.EXTRA_TEXT_FILE_NAME));
        assertEquals("Alpha\n" + alpha.toGMapLinkString(), shares[4].getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Alpha.url", shares[4].getStringExtra(LocationViewFragment.EXTRA_TEXT_FILE_NAME));
    }

    @Test
    public void listedLocationsAreSharedAsKmlCsvOrDatabase() throws Exception {
        ActivityLocationListAndView a = start();
        ((EditText) a.findViewById(R.id.bottom_filter_et)).setText("a");
        Intent[] shares = new Intent[3];
        String[] files = new String[2];
        // List share formats by position: 0 KML, 1 CSV, 2 database copy.
        for (int i = 0; i < 3; i++) {
            listPane(a).findViewById(R.id.menu_ib).performClick();
            popupItem(app, 2).performClick();
            TestSupport.idle(10);
            assertEquals("Share 3 locations as", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            chooseInDialog(i);
            shares[i] = sharedIntent(a);
            if (i < 2) files[i] = streamText(shares[i]);
        }
        Document kml = xml(files[0]);
        assertEquals(3, kml.getElementsByTagName("Placemark").getLength());
        assertEquals("43.1,42.5,200.0", kml.getElementsByTagName("coordinates").item(2).getTextContent());

        String[] csv = files[1].split("\n");
        // One header line plus three records makes four lines, with Charlie last.
        assertEquals(4, csv.length);
        assertEquals("Charlie", ExportImport.csvGetLocationObject(csv[3]).getName());

        Uri dbUri = shares[2].getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(LocationDB.DATABASE_NAME, dbUri.getLastPathSegment());
        // The shared database is a copy in the external cache directory; it must hold the same
        // rows and schema version.
        File copy = new File(app.getExternalCacheDir(), LocationDB.DATABASE_NAME);
        SQLiteDatabase shared = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, LocationDB.getInstance(app).totalRecordCount(shared));
        assertEquals(LocationDB.DATABASE_VERSION, shared.getVersion());
        shared.close();
    }

    private Intent chooser(ActivityLocationListAndView a, View pane, int shareItem, int format) {
        // Opens a pane's menu, picks its share entry and a format, and returns the chooser intent
        // without unwrapping it.
        pane.findViewById(R.id.menu_ib).performClick();
        popupItem(app, shareItem).performClick();
        TestSupport.idle(10);
        chooseInDialog(format);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Starts this app's entry of the chooser and checks that the dialog names the saved file. */
    private File saveToSd(Intent chooser, String fileName) throws Exception {
        // The chooser's own entries are its EXTRA_INTENT plus any EXTRA_INITIAL_INTENTS; the app's
        // save entry is searched among all of them.
        List<Intent> entries = new ArrayList<>();
        entries.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) entries.add((Intent) p);
        for (Intent entry : entries) {
            // Only the entry aimed at ActivityLocationListAndView is this app's own
            // save-to-storage target.
            if (!ActivityLocationListAndView.class.getName().equals(entry.getComponent().getClassName())) continue;
            assertEquals(app.getString(R.string.ei_save_sd_card), ((LabeledIntent) entry).getNonLocalizedLabel().toString());
            // Starting the activity with that entry writes the file into
            // ExportImport.getAppExportDir() and reports the path in a dialog.
            Robolectric.buildActivity(ActivityLocationListAndView.class, entry).setup();
            TestSupport.idle(100);
            File saved = new File(ExportImport.getAppExportDir(), fileName);
            assertEquals(String.format(app.getString(R.string.ei_exported_to_sd), saved.getPath()),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            return saved;
        }
        // Reaching this point means no chooser entry pointed at this app.
        throw new AssertionError("no entry of this app in the chooser");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void ownChooserEntrySavesSharesToTheExportFolder() throws Exception {
        ActivityLocationListAndView a = start();
        shadowOf(listView(a)).performItemClick(0);
        // Details share, format 3 (text), is saved as Alpha.txt with the text-share content.
        File text = saveToSd(chooser(a, viewPane(a), 1, 3), "Alpha.txt");
        assertEquals(db.readLocation(1).toTextString(), read(text));

        Intent kml = chooser(a, viewPane(a), 1, 0);
        // The saved KML must match byte for byte what the stream share carries.
        assertEquals(streamText(kml.getParcelableExtra(Intent.EXTRA_INTENT)), read(saveToSd(kml, "Alpha.kml")));

        a.onBackPressed();
        // From the list pane, share position 2 with format 1 saves the CSV of all listed rows as
        // LocationMarker.csv.
        Intent csv = chooser(a, listPane(a), 2, 1);
        assertEquals(streamText(csv.getParcelableExtra(Intent.EXTRA_INTENT)), read(saveToSd(csv, "LocationMarker.csv")));
    }
}
