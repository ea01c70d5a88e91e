/*
 * Imports locations from CSV text into the app's location database on a background thread while a
 * progress dialog shows running counts. importCsv starts an AsyncTask: onPreExecute captures the
 * resources and shows the dialog. doInBackground parses each line after the header and adds it
 * only when no stored location has the same latitude and longitude. onPostExecute closes the
 * dialog and reports how many records were added out of how many were read.
 */
package com.dratalio.android.locationmarker;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

public class ImportCsvTask
{
    private static final String TAG = "ImportCsvTask___";
    private final Context context;
    private final String  csvFileContent;

    public ImportCsvTask(Context context, String fileContent)
    {
        this.context      = context;
        this.csvFileContent = fileContent;
    }

    public void importCsv()
    {
        // Each call creates a new task, since an AsyncTask instance can be executed only once.
        new ImportDataAsyncTask().execute();
    }
    //--------------------------------------------------------------------------------------------------------
    private class ImportDataAsyncTask extends AsyncTask<String, String, Void>
    {
        private Resources resources;
        int importRecCou = 0;
        int addedRecCou = 0;

        final ExportImport ei = new ExportImport(context);



        @Override
        protected Void doInBackground(String... params)
        {
            LocationDB LMdb = LocationDB.getInstance(context);

            // resources is assigned in onPreExecute, which runs on the main thread before
            // doInBackground, so it is set by this point.
            String progressPrefix = resources.getString(R.string.msg_location_importing) + ": ";
            publishProgress(progressPrefix);
            // String.split drops trailing empty strings, so a final newline adds no extra record.
            String[] csvItems = csvFileContent.split("\n");
            // the first line is the header
            for (int i = 1; i < csvItems.length; i++)
            {
                importRecCou++;

                LocationObject pt = ExportImport.csvGetLocationObject(csvItems[i]);
                // A record counts as a duplicate only when a location with exactly the same
                // latitude and longitude exists. For example, three data lines with one already
                // stored end with progress 3 / 2 and a result of 2 added out of 3.
                LocationObject existsLocation = LMdb.readLocation(pt.getLocation().getLatitude(), pt.getLocation().getLongitude());
                if (existsLocation == null)
                {
                    addedRecCou++;
                    LMdb.addLocation(pt);
                }
                publishProgress(progressPrefix + " "  + importRecCou + " / " + addedRecCou);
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
            // Arguments go in as added count then read count, which the string's placeholders
            // consume in that order.
            String infoMsg = String.format(resources.getString(R.string.ei_import_db_imported), addedRecCou, importRecCou);
            Common.showInfoDlg(context, infoMsg);
        }
        //--------------------------------------------------------------------------------------------------------
        @Override
        protected void onProgressUpdate(String... values)
        {
            Common.progressDialogSetMsg(values[0]);
        }

    }

}
