/*
 * Unit-level tests of the rules under the app's jobs: how LocationStack picks the best fix, how
 * CsvParser splits fields, how ExportImport checks CSV format, counts records and builds file
 * names, and how LocationDB filters, sorts, matches coordinates, updates and deletes. Most cases
 * build LocationObject values that differ only in latitude, accuracy and time. tearDown resets the
 * database between tests through TestSupport.reset.
 */
package com.dratalio.android.locationmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules under the jobs: best fix, CSV fields and format, file names, database queries. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.reset(app);
    }

    private static LocationObject at(double lat, float accuracy, long time) {
        // Only latitude, accuracy and time vary; every other field is fixed, so the selection
        // rules are judged on those three alone.
        return new LocationObject(accuracy, 0, 0f, 0L, lat, 44.0, "gps", 0f, time, -1, "", "");
    }

    @Test
    public void locationStackPicksTheBestFix() {
        LocationObject old = at(1, 5f, 0);
        LocationObject newer = at(2, 50f, 121_000);
        // A candidate 121 000 ms newer wins despite much worse accuracy; one only 120 000 ms newer
        // with the same accuracy loses.
        assertSame(newer, LocationStack.bestLocation(newer, old));
        assertSame(old, LocationStack.bestLocation(at(3, 50f, 120_000), old));
        LocationObject slightlyWorse = at(5, 5.4f, 0);
        // A candidate only 0.8 more accurate and 1 s newer does not replace the current fix, while
        // 3.9 against 5 does.
        assertSame(slightlyWorse, LocationStack.bestLocation(at(4, 4.6f, 1000), slightlyWorse));
        LocationObject sharper = at(6, 3.9f, 1000);
        assertSame(sharper, LocationStack.bestLocation(sharper, old));
        assertSame(old, LocationStack.bestLocation(null, old));

        LocationStack stack = new LocationStack();
        LocationObject a = at(1, 8f, 0), b = at(2, 3f, 1), c = at(3, 3f, 2), d = at(4, 9f, 3);
        for (LocationObject o : Arrays.asList(a, b, c, d)) stack.add(o);
        // b and c tie at accuracy 3; the later-added c is returned.
        assertSame(c, stack.getBestByAccuracy());
        assertSame(d, stack.getBestByLast());
        // Among latitudes 1 to 4, b at latitude 2 is returned over c at 3.
        assertSame(b, stack.getBestByNearestToAverage());
    }

    @Test
    public void csvParserSplitsQuotedFields() {
        List<String> fields = CsvParser.parseCsvString("1.5,\"a, b\",\"say \"\"hi\"\"\",,\"\",9");
        // Quoted fields keep their commas, a doubled quote becomes one quote, and both an empty
        // field and "" give null.
        assertEquals(Arrays.asList("1.5", "a, b", "say \"hi\"", null, null, "9"), fields);
        // A trailing comma adds no field.
        assertEquals(Arrays.asList("x", "y"), CsvParser.parseCsvString("x,y,"));
        assertEquals(Arrays.asList("x", "y, z"), CsvParser.parseCsvString("x,\"y, z\""));
    }

    @Test
    public void csvFormatCheckAndRecordCount() {
        ExportImport ei = new ExportImport(app);
        ArrayList<LocationObject> list = new ArrayList<>(Arrays.asList(at(1, 2f, 3), at(4, 5f, 6)));
        String csv = ei.csvGetExportContent(list);
        // A leading UTF_FILE_PREFIX is accepted, while dropping the first character of the content
        // fails the check.
        assertTrue(ei.csvIsLocationMarkerFormat(new StringBuffer(ExportImport.UTF_FILE_PREFIX + csv)));
        assertEquals(2, ei.csvImportRecordsCount(new StringBuffer(csv)));
        assertFalse(ei.csvIsLocationMarkerFormat(new StringBuffer(csv.substring(1))));
        assertFalse(ei.csvIsLocationMarkerFormat(new StringBuffer("#Latitude,Longitude\n1,2\n")));
        assertFalse(ei.csvIsLocationMarkerFormat(null));
        // Empty content gives a count of -1 rather than 0.
        assertEquals(-1, ei.csvImportRecordsCount(new StringBuffer("")));
    }

    @Test
    public void fileNamesAndExtensions() {
        // Spaces and # each become '-', so "My Place #1" gives "My-Place--1".
        assertEquals("My-Place--1", ExportImport.formatFileName("My Place #1"));
        // A 50-character name is cut to FILENAME_LENGTH.
        assertEquals(ExportImport.FILENAME_LENGTH, ExportImport.formatFileName("x".repeat(50)).length());
        // The extension comes back lower-cased with its dot; a path without one gives null.
        assertEquals(".kml", ExportImport.fileExtension(Uri.parse("file:///sdcard/Trip.KML")));
        assertNull(ExportImport.fileExtension(Uri.parse("content://a/b/noext")));
    }

    @Test
    public void databaseQueriesFilterSortAndMatchCoordinates() {
        LocationDB db = LocationDB.getInstance(app);
        LocationObject quoted = new LocationObject(1f, 30, 0f, 0L, 41.1234567, 44.0, "gps", 0f, 5, -1, "The \"Rock\"", "");
        db.addLocation(quoted);
        db.addLocation(new LocationObject(1f, 10, 0f, 0L, 42.0, 44.0, "gps", 0f, 9, -1, "Rockies", ""));
        db.addLocation(new LocationObject(1f, 20, 0f, 0L, 43.0, 44.0, "gps", 0f, 7, -1, "Sea", ""));
        // addLocation writes the new ID back into the object, and the first row after a reset gets
        // ID 1.
        assertEquals(1, quoted.getID());

        List<String> names = new ArrayList<>();
        // "Rock" matches both names containing it, the embedded quotes survive the query, and
        // passing true orders altitude 30 before 10.
        android.database.Cursor cursor = db.getReadableDatabase().rawQuery(LocationDB.queryLocation("Rock", "altitude", true), null);
        while (cursor.moveToNext()) names.add(LocationDB.readLocation(cursor).getName());
        cursor.close();
        assertEquals(Arrays.asList("The \"Rock\"", "Rockies"), names);
        assertEquals(LocationDB.queryLocation(2), LocationDB.queryLocation(2, "Sea", null, false));

        // Coordinate lookup tolerates 0.0000006 of latitude but not 0.0000013.
        assertEquals("The \"Rock\"", db.readLocation(41.1234561, 44.0).getName());
        assertNull(db.readLocation(41.123458, 44.0));

        LocationObject sea = db.readLocation(3);
        sea.setNote("salt");
        // updateLocation returns the number of rows changed.
        assertEquals(1, db.updateLocation(sea));
        assertEquals("salt", db.readLocation(3).getNote());
        db.deleteLocation(3);
        assertNull(db.readLocation(3));
        assertEquals(2, db.totalRecordCount(db.getReadableDatabase()));
    }
}
