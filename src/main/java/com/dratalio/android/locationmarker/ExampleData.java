/*
 * Replaces the location table with four sample places, running the work off the UI thread.
 * createExampleDB starts an AsyncTask that shows the shared Common progress dialog in onPreExecute
 * and, in the background, drops and recreates the table through the LocationDB singleton before
 * inserting the samples. onPostExecute clears and dismisses the dialog. Any locations stored
 * before this runs are lost.
 */
package com.dratalio.android.locationmarker;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class ExampleData {
    /**
     * The shared LocationDB instance used for both the table rebuild and the inserts.
     */
    private final LocationDB locationDB;
    private final Context context;

    public ExampleData(Context _context) {
        context = _context;
        locationDB = LocationDB.getInstance(context);
    }

    private class ExampleDataAsyncTask extends AsyncTask<String, String, Void> {
        Resources res;

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute()
        {
            // Resources are taken on the UI thread before the work starts, so doInBackground can
            // build its message from them.
            res = context.getResources();

            Common.progressDialogShow(context, "");
        }

        /**
         * Creating example data in background thread
         */
        @Override
        protected Void doInBackground(String... params) {
            publishProgress(res.getString(R.string.msg_example_data_progress_creating) + ": " + "...");

            createExampleData();

            return null;
        }

        /**
         * Runs on the UI thread, passing the published text to the shared progress dialog.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // Set progress message
            Common.progressDialogSetMsg(progress[0]);
        }

        /**
         * Runs on the UI thread after the inserts finish and closes the progress dialog opened in
         * onPreExecute.
         */
        @Override
        protected void onPostExecute(Void result) {
            Common.progressDialogSetMsg("");
            Common.progressDialogDismiss();
        }

    }    // ExampleDataAsyncTask class

    /**
     * Returns at once; the rebuild continues on the task's background thread.
     */
    public void createExampleDB()   {
        new ExampleDataAsyncTask().execute();
    }

    private void createExampleData()    {
        SQLiteDatabase db = locationDB.getWritableDatabase();
        // Dropping the table before onCreate gives a fresh, empty schema, so the samples are the
        // only rows afterwards.
        db.execSQL("DROP TABLE IF EXISTS location");
        locationDB.onCreate(db);
        db.close();

        addExampleLocation(41.695694, 44.800182, 400,
            "Tbilisi. Georgian National Museum",
                "The Georgian National Museum (Georgian: საქართველოს ეროვნული მუზეუმი, translit.: sakartvelos erovnuli muzeumi) unifies several leading museums in Georgia.");

        addExampleLocation(41.688067, 44.807509, 600,
                "Tbilisi. Mother of Kartli monument",
                "Kartlis Deda, is a monument in Georgia\u2019s capital Tbilisi. The statue was erected on the top of Sololaki hill in 1958, the year Tbilisi celebrated its 1500th anniversary.");

        addExampleLocation(42.699167, 44.518333, 5047,
                "Mt. Kazbegi. Georgia",
                "Mount Kazbek (or Kazbegi, Georgian: ყაზბეგის მყინვარწვერი, Qazbegis mqinvar\u010bveri), is a dormant stratovolcano and one of the major mountains of the Caucasus located in the Kazbegi District of Georgia.");

        addExampleLocation(43.000556, 43.112222, 5193,
                "Mt. Shkhara. Georgia",
                "Shkhara (Georgian: შხარა), is the highest point in the nation of Georgia.");
    }

    /**
     * Wraps the coordinates, altitude, title and note in a LocationObject and inserts it through
     * LocationDB.
     */
    private LocationObject addExampleLocation(double latitude, double longitude, double altitude,
            String title, String note) {
        LocationObject locationObject = new LocationObject(latitude, longitude, altitude);
        locationObject.setName(title);
        locationObject.setNote(note);
        locationDB.addLocation(locationObject);

        return locationObject;
    }
}
