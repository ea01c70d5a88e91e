/*
 * Lets the user save the location database to shared storage, restore the saved copy, share the
 * database as a .lmdb file or the locations as KML or CSV, and import a database that another app
 * opened or sent here. onCreate wires five buttons to listener fields and shows the saved copy's
 * date. If the launching intent carries an import URI, onCreate routes it to actionViewSend:
 * directly for content URIs, or through the permission callback for file URIs. actionViewSend
 * refuses self-sent and non-.lmdb files and validates the file with isValidDB before asking to
 * restore. Each action builds a fresh ExportImport helper, and showSavedDbDate runs again after a
 * save.
 */
package com.dratalio.android.locationmarker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class ExportImportActivity
        extends AppCompatActivity
{
    private static final String TAG = "ExportImportActivity___ ";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout is styled with it;
        // setting it afterwards would leave already created views on the previous theme.
        setTheme(Common.getTheme(this));
        Common.isLanguageChanged(this, "");
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_export_import);
        // With edge-to-edge enabled, content draws under the status and navigation bars, so the
        // root view is padded by their insets; the insets are returned unchanged so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.expimp_v), (v, insets) ->
        {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // The listener fields are instance initialisers, which run during construction before
        // onCreate, so they are non-null here.
        findViewById(R.id.save_ib).setOnClickListener(onSaveDbClicked);
        findViewById(R.id.restore_ib).setOnClickListener(onRestoreDbClicked);
        findViewById(R.id.share_db_ib).setOnClickListener(onShareDbClicked);
        findViewById(R.id.share_kml_ib).setOnClickListener(onShareKmlClicked);
        findViewById(R.id.share_csv_ib).setOnClickListener(onShareCsvClicked);

        // Run at creation so the date label and the restore panel match whether a saved copy's
        // date is available.
        showSavedDbDate();

        Intent intent    = getIntent();
        String action   = intent.getAction();
        String mimeType = intent.getType();
        // An intent with no action, or whose URI lookup gives null, skips the import path and
        // leaves only the buttons.
        Uri importedUri = ExportImport.getImportedUri(intent);
        Common.LogD(TAG, "importedUri: " + importedUri + "  mimeType: " + mimeType + "  action: " + action);

        if ((action != null) && (importedUri != null))
        {
            // A content URI is read through its provider. A file URI is read straight from storage
            // and needs READ_EXTERNAL_STORAGE first. The permission answer arrives in
            // onRequestPermissionsResult under REQUEST_READ_EXTERNAL_STORAGE.
            if ("content".equals(importedUri.getScheme()))
                actionViewSend();
            else
            {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, Common.REQUEST_READ_EXTERNAL_STORAGE);
                else
                    actionViewSend();
            }
        }

    }
    //----------------------------------------------------------------------------------
    private void actionViewSend()
    {
        // The URI is read again from the launching intent rather than passed in, so this method
        // can be called both from onCreate and from the permission callback without saved state.
        Intent intent      = getIntent();
        Uri    importedUri = ExportImport.getImportedUri(intent);
        // Every refusal below shows a dialog whose OK finishes the activity, while a valid
        // database leads to a confirmation and keeps the screen open.
        if (isSendFromInside(intent))
        {
            Common.showInfoDlg(ExportImportActivity.this, getString(R.string.msg_import_itself),
                    new DialogInterface.OnClickListener()
                    { @Override public void onClick(DialogInterface dialog, int i) { finish(); }} );
        }
        else
        {
            // For a file URI the name is the full path, and for a content URI it is the provider's
            // display name; a null name fails the .lmdb test and takes the wrong-format branch.
            String fileName = getFileNameFromURI(importedUri);
            if (isLocationDatabase(fileName))
            {
                // isValidDB returns null for a usable database and otherwise the error text to
                // show.
                String impdbError = isValidDB(importedUri);
                if (impdbError != null)
                    Common.showInfoDlg(ExportImportActivity.this, impdbError,
                            new DialogInterface.OnClickListener()
                            { @Override public void onClick(DialogInterface dialog, int i) { finish(); }} );
                else
                    doIntentRestoreDB();
            }
            else
            {
                Common.showInfoDlg(ExportImportActivity.this, getString(R.string.err_import_wrongformat),
                        new DialogInterface.OnClickListener()
                        { @Override public void onClick(DialogInterface dialog, int i) { finish(); }} );
            }
        }
    }
    //----------------------------------------------------------------------------------
    private void doIntentRestoreDB()
    {
        // getImportedFile runs again here, so a content URI is copied into the external cache a
        // second time, writing over the copy isValidDB checked.
        File   importedFile = getImportedFile(ExportImport.getImportedUri(getIntent()));
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.ei_restore_intent));
        String message = getString(R.string.ei_restore_intent_doyouwant);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ExportImport ei = new ExportImport(ExportImportActivity.this);
                        // The file overload of restoreDB is used here, unlike dbRestoreFromSD; on
                        // IOException only a read error is shown, and the activity stays open in
                        // both outcomes.
                        try { ei.restoreDB(importedFile); Common.showInfo(ExportImportActivity.this, getString(R.string.ei_restored_sd)); } catch (IOException e)
                        { Common.showError(ExportImportActivity.this, getString(R.string.err_file_read)); e.printStackTrace(); } }
                });
        alertDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener()
                { public void onClick(DialogInterface dialog, int which) { dialog.cancel(); } });
        alertDialog.show();
    }
    //----------------------------------------------------------------------------------
    private String isValidDB(Uri uri)
    {
        // Every error string gets this suffix. Null is returned only when the file opens, its
        // version equals LocationDB.DATABASE_VERSION and it holds at least one record. For
        // example, a file at version 3 checked against version 4 yields the version message filled
        // with 3 and 4, plus the suffix.
        String suffix = "\n" + getString(R.string.err_import_error_msg);
        File inputFile = getImportedFile(uri);
        if (inputFile != null)
        {
            // SQLiteDatabaseCorruptException is caught before the general Exception, so a file
            // that is not a valid SQLite database is reported as wrong format, while any other
            // failure, such as a missing file, is reported as a read error.
            try
            {
                // Opened read-only so the check cannot alter the imported file; getVersion reads
                // SQLite's user_version, and the handle is closed before LocationDB opens the same
                // file below.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(inputFile.toString(), null, SQLiteDatabase.OPEN_READONLY, null);
                int currentDbVersion = db.getVersion();
                db.close();
                if (currentDbVersion != LocationDB.DATABASE_VERSION)
                    return String.format(getString(R.string.ei_import_error_version), currentDbVersion, LocationDB.DATABASE_VERSION) + suffix;
            }
            catch (SQLiteDatabaseCorruptException e) { return getString(R.string.err_import_wrongformat) + suffix; }
            catch (Exception e)     { return getString(R.string.err_file_read) + suffix; }
        }
        else
            return getString(R.string.err_file_read) + suffix;

        // Reached only after the version check passed and the first handle was closed.
        LocationDB inputLMDB = new LocationDB(this, inputFile.toString());
        try
        {
            // A count of zero or less is reported as an empty database; the finally block closes
            // the helper on every return path.
            long recCou = inputLMDB.totalRecordCount(inputLMDB.getReadableDatabase());
            if (recCou <= 0)
                return getString(R.string.err_import_empty_db) + suffix;
            else
                return null;
        }
        catch (Exception e1) { return getString(R.string.err_file_read) + suffix; }
        finally { inputLMDB.close(); }
    }
    //------------------------------------------------------------------------------------------------
    private String getFileNameFromURI(Uri uri)
    {
        // Returns null for a null URI and for any scheme other than file or content.
        if (uri != null)
        {
            String scheme = uri.getScheme();
            if ("file".equals(scheme))
                return uri.getPath();
            else
            if ("content".equals(scheme))
            {
                // Only the DISPLAY_NAME column is requested; if the cursor lacks it, the index is
                // -1 and the name is null.
                Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String name = (nameIndex >= 0) ? cursor.getString(nameIndex) : null;
                cursor.close();
                return name;
            }
        }
        return null;
    }
    //------------------------------------------------------------------------------------------------
    public File getImportedFile(Uri uri)
    {
        // Callers pass the URI already checked non-null in onCreate. The result is null when the
        // scheme is neither file nor content, when a content URI has no display name, or when
        // copying fails.
        File   importedFile = null;
        String fileName = getFileNameFromURI(uri);
        String scheme   = uri.getScheme();
        // A file URI is used in place without copying, and reading it relies on the storage
        // permission handled in onCreate.
        if (scheme.equals("file"))
            importedFile = new File(uri.getPath());
        else
        if (scheme.equals("content") && (fileName != null))
        {
            // new File(fileName).getName() keeps only the last path segment of the display name,
            // so the copy lands directly in the external cache directory; an existing file of that
            // name is overwritten.
            importedFile = new File(getExternalCacheDir(), new File(fileName).getName());
            try
            {
                ExportImport.copyFile(getContentResolver().openInputStream(uri), new FileOutputStream(importedFile));
            }
            catch (FileNotFoundException e) { e.printStackTrace(); importedFile = null; }
            catch (IOException e) { e.printStackTrace(); importedFile = null; }
        }
        return importedFile;
    }
    //----------------------------------------------------------------------------------
    private boolean isLocationDatabase(final String filePath) { return (filePath != null && filePath.contains(".lmdb")); }
    //----------------------------------------------------------------------------------
    private boolean isSendFromInside(Intent intent)
    {
        // dbShareTo puts this marker on its outgoing intent, so a database shared from this app
        // back to itself is recognised here and refused.
        String senderClassName = intent.getStringExtra("SENDER_CLASS_NAME");
        // A missing extra becomes an empty string so the comparison below cannot throw; only an
        // exact match with the marker that dbShareTo sets counts as self-sent.
        if (senderClassName == null)
            senderClassName = "";
        return senderClassName.equals("com.dratalio.android.locationmarker");
    }
    //----------------------------------------------------------------------------------
    private void dbSaveToSD()
    {
        // Nothing is written and no dialog is offered when shared storage is not mounted.
        if (!ExportImport.isMounted())
            Common.showError(this, getString(R.string.msg_sd_notmounted));
        else
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.ei_save_sd));
            // The message's placeholder is filled with an empty string.
            String message = String.format(getString(R.string.ei_save_db_doyouwant), "");
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ExportImport ei = new ExportImport(ExportImportActivity.this);
                            try
                            {
                                ei.saveDB();
                                // The date is refreshed right after a successful save so the label
                                // and restore panel update without reopening the screen.
                                showSavedDbDate();
                                Common.showInfo(ExportImportActivity.this, getString(R.string.ei_saved_db_to_path));
                            }
                            catch (IOException e) {Common.showError(ExportImportActivity.this, getString(R.string.err_file_write)); }
                        }
                    });
            alertDialog.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener()
                    { public void onClick(DialogInterface dialog, int which) { dialog.cancel(); } });
            alertDialog.show();
        }
    }
    //----------------------------------------------------------------------------------
    private View.OnClickListener onSaveDbClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            dbSaveToSD();
        }
    };
    //----------------------------------------------------------------------------------
    private View.OnClickListener onRestoreDbClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            dbRestoreFromSD();
        }
    };
    //----------------------------------------------------------------------------------
    private void dbRestoreFromSD()
    {
        // The saved copy's date goes into the confirmation text; the panel holding this button is
        // toggled by showSavedDbDate on that same date.
        ExportImport ei = new ExportImport(this);
        Date saveDbDate = ei.saveDbFileDate();
        String saveDbDateStr = Common.toDateTimeString(saveDbDate);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.ei_restore_sd));
        String message = String.format(getString(R.string.ei_restore_doyouwant), saveDbDateStr);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ExportImport ei = new ExportImport(ExportImportActivity.this);
                        // The no-argument restoreDB is used here, in contrast to the file overload
                        // used for an intent import.
                        try { ei.restoreDB(); Common.showInfo(ExportImportActivity.this, getString(R.string.ei_restored_sd)); }
                        catch (IOException e) { Common.showError(ExportImportActivity.this, getString(R.string.err_file_read)); e.printStackTrace(); }
                    }
                });
        alertDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener()
                { public void onClick(DialogInterface dialog, int which) { dialog.cancel(); } });
        alertDialog.show();

    }
    //----------------------------------------------------------------------------------
    private void dbShareTo()
    {
        // The fixed .lmdb name lets receivers, including this activity's own .lmdb name check,
        // recognise the file as a location database.
        final String EXPORT_FILE_NAME = "locationmarker.lmdb";
        ExportImport ei = new ExportImport(this);
        // The cache is cleared before the new file is written, so the clearing cannot remove the
        // file being shared.
        ei.clearCacheFolder();

        File tmpFile = new File(ei.getTmpDir(), EXPORT_FILE_NAME);
        try
        {
            // On a write failure the error is shown and the method returns before any intent is
            // built.
            ei.saveDB(tmpFile);
        } catch (IOException e) { e.printStackTrace(); Common.showError(this, getString(R.string.err_file_write)); return; }

        // The receiving app reads through this URI, which is why FLAG_GRANT_READ_URI_PERMISSION is
        // added below.
        final Uri exportedUri = ExportImport.getExportUri(this, tmpFile);
        Common.LogD(TAG, "exportedUri" + exportedUri);

        Intent exportIntent = new Intent();
        exportIntent.setAction(Intent.ACTION_SEND);
        exportIntent.setType("application/octet-stream");
        exportIntent.putExtra("SENDER_CLASS_NAME", "com.dratalio.android.locationmarker");
        exportIntent.putExtra(Intent.EXTRA_STREAM, exportedUri);
        exportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(exportIntent, getString(R.string.ei_share_to)));
    }
    //----------------------------------------------------------------------------------
    private View.OnClickListener onShareDbClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            dbShareTo();
        }
    };
    //----------------------------------------------------------------------------------
    private View.OnClickListener onShareKmlClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            shareToKmlCsv(ExportImport.EXPORT_FORMAT_KML);
        }
    };
    //----------------------------------------------------------------------------------
    private View.OnClickListener onShareCsvClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            shareToKmlCsv(ExportImport.EXPORT_FORMAT_CSV);
        }
    };
    //----------------------------------------------------------------------------------
    private ArrayList<LocationObject> getListOfLocations()
    {
        ArrayList<LocationObject> result = new ArrayList<>();

        // Reads from the shared LocationDB instance; the query built from -1L is the same one
        // ImportDatabaseTask walks over a source database.
        LocationDB LMdb = LocationDB.getInstance(this);
        SQLiteDatabase db = LMdb.getReadableDatabase();
        Cursor cursor = db.rawQuery(LocationDB.queryLocation(-1L), null);

        cursor.getCount();
        // A fresh cursor starts before the first row, so moveToNext visits every row in order; an
        // empty table gives an empty list.
        while (cursor.moveToNext())
        {
            LocationObject pt = LocationDB.readLocation(cursor);
            result.add(pt);
        }
        cursor.close();

        return result;
    }
    //----------------------------------------------------------------------------------
    private void shareToKmlCsv(int format)
    {
        ArrayList<LocationObject> locationList = getListOfLocations();
        ExportImport ei = new ExportImport(this);
        // Cleared before sendKmlCsvIntent writes its export, so the clearing cannot remove the
        // file about to be shared.
        ei.clearCacheFolder();

        Intent exportIntent = ei.sendKmlCsvIntent(locationList, format);
        if (exportIntent == null) return;   // the write failed and its error is shown
        // The chosen format travels with the intent under EXPORT_FORMAT_KEY.
        exportIntent.putExtra("EXPORT_FORMAT_KEY", format);
        startActivity(Intent.createChooser(exportIntent, getString(R.string.ei_share_to)));
    }
    //----------------------------------------------------------------------------------
    private void showSavedDbDate()
    {
        ExportImport ei = new ExportImport(this);
        Date saveDbDate = ei.saveDbFileDate();
        TextView savedDBdateTV = findViewById(R.id.restore_date_tv);
        // A null date from saveDbFileDate removes the label from layout with GONE and disables the
        // restore panel; otherwise the label shows the date and the panel is enabled.
        if (saveDbDate == null)
        {
            savedDBdateTV.setVisibility(View.GONE);
        }
        else
        {
            savedDBdateTV.setVisibility(View.VISIBLE);
            savedDBdateTV.setText(Common.toDateTimeString(saveDbDate));
        }

        Common.enableView(findViewById(R.id.ei_restore_panel_ll), saveDbDate != null);
    }
    //----------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case Common.REQUEST_READ_EXTERNAL_STORAGE:
                // An empty result array, which occurs when the request is interrupted, is treated
                // like a denial: a dialog explains and its OK finishes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    actionViewSend();
                else
                    Common.showInfoDlg(ExportImportActivity.this, getString(R.string.msg_no_storage_perm), new DialogInterface.OnClickListener()
                    { @Override public void onClick(DialogInterface dialog, int i) { finish(); }} );
                break;
        }
    }
    //----------------------------------------------------------------------------------
}
