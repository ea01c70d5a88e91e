/*
 * Copies locations from another location database file into the app's own database in the
 * background, skipping any whose latitude and longitude already exist. importDatabase starts an
 * AsyncTask whose onPreExecute loads resources and shows a progress dialog. doInBackground opens
 * the source file through a second LocationDB and walks every row of the location query. It
 * inserts new rows through the shared instance, and onPostExecute closes the dialog and reports
 * the added and read counts.
 */
package com.dratalio.android.locationmarker;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class ImportDatabaseTask
{
    private static final String TAG = "ImportDatabaseTask___";
    private final Context context;
    private final String  importedDbFilePath;

    public ImportDatabaseTask(Context context, String dbFilePath)
    {
        this.context      = context;
        this.importedDbFilePath = dbFilePath;
    }

    public void importDatabase()
    {
        // A new AsyncTask per call, as a task instance can run only once.
        new ImportDataAsyncTask().execute();
    }
    //--------------------------------------------------------------------------------------------------------
    private class ImportDataAsyncTask extends AsyncTask<String, String, Void>
    {
        private Resources resources;
        int importRecCou = 0;
        int addedRecCou  = 0;

        @Override
        protected Void doInBackground(String... params)
        {
            // resources was set in onPreExecute before this runs.
            String progressPrefix = resources.getString(R.string.msg_location_importing) + ": ";
            publishProgress(progressPrefix);
            // The source file gets its own LocationDB built from its path, separate from the
            // shared instance that receives the rows.
            LocationDB importLMDB = new LocationDB(context, importedDbFilePath);
            LocationDB  LMdb = LocationDB.getInstance(context);
            Cursor cursor = null;
            try
            {
                SQLiteDatabase db = importLMDB.getReadableDatabase();
                cursor = db.rawQuery(LocationDB.queryLocation(-1L), null);
                while (cursor.moveToNext())
                {
                    importRecCou++;
                    LocationObject importLO = LocationDB.readLocation(cursor);
                    Common.LogD(TAG, "importLO: " + importLO);
                    // Each source row is looked up in the target by exact latitude and longitude
                    // and inserted only when absent, so importing the same file twice adds nothing
                    // the second time.
                    LocationObject existsLocation = LMdb.readLocation(importLO.getLocation().getLatitude(), importLO.getLocation().getLongitude());
                    if (existsLocation == null)
                    {
                        addedRecCou++;
                        LMdb.addLocation(importLO);
                    }
                    // Progress shows rows read then rows added, for example " 12 / 5" after the
                    // prefix.
                    publishProgress(progressPrefix + " "  + importRecCou + " / " + addedRecCou);
                }
            }
            finally
            {
                // The cursor belongs to the source connection, so it is closed before that
                // database is closed. A failed read closes them too.
                if (cursor != null) cursor.close();
                // The shared target instance's database is closed here as well, not only the
                // source.
                LMdb.closeDatabase();
                importLMDB.closeDatabase();
            }
            return null;
        }
        //----------------------------------------------------------------------------------
        @Override
        protected void onPreExecute()
        {
            resources = context.getResources();
            Common.progressDialogShow(context, "");
        }
        //----------------------------------------------------------------------------------
        @Override
        protected void onPostExecute(Void result)
        {
            Common.progressDialogSetMsg("");
            Common.progressDialogDismiss();
            // Same added-then-read argument order as the CSV import.
            String infoMsg = String.format(resources.getString(R.string.ei_import_db_imported), addedRecCou, importRecCou);
            Common.showInfoDlg(context, infoMsg);
        }
        //----------------------------------------------------------------------------------
        private void returnToActivity()
        {
            Intent ins0 = new Intent(context, ActivityLocationListAndView.class);
            ins0.putExtra("EXIT", true);
            ins0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(ins0);

            // NEW_TASK with CLEAR_TASK clears the existing task before the list screen starts, so
            // it becomes the task's only activity.
            Intent ins1 = new Intent(context, ActivityLocationListAndView.class);
            ins1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(ins1);
        }
        //--------------------------------------------------------------------------------------------------------
        @Override
        protected void onProgressUpdate(String... values)
        {
            Common.progressDialogSetMsg(values[0]);
        }
        //--------------------------------------------------------------------------------------------------------
        private LocationObject     findInLMDB(String alocation)
        {
            return null;
        }

    }

}
