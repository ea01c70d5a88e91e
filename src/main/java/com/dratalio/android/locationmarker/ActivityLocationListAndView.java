/*
 * Hosts a location list fragment and a location view fragment: in landscape both are shown side by
 * side, and in portrait one at a time by toggling the visibility of their containers. List and
 * view callbacks keep the selected database id in locationObjectID, which is saved under "dbid"
 * across recreation and pushed to the view fragment. The activity also handles ACTION_SEND
 * intents. A share whose sender class name matches this activity is saved to the export directory;
 * otherwise .csv and .lmdb streams are imported, and anything else ends in a wrong-format dialog.
 * Handled intents are flagged with ACTION_SEND_KEY so that later reads of getIntent skip the send
 * handling.
 */
package com.dratalio.android.locationmarker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityLocationListAndView extends AppCompatActivity
        implements LocationViewFragment.OnLViewFragmentListener,
    LocationListFragment.OnLListFragmentListener
{
    private static final String TAG = "LListViewActivity___ ";
    private static final String LLIST_FRAGMENT_TAG = "LLIST_FRAGMENT_TAG";
    private static final String LVIEW_FRAGMENT_TAG = "LVIEW_FRAGMENT_TAG";
    static private final String EXTRA_CALL_FROM_SELF = "EXTRA_CALL_FROM_SELF";
    static private final String ACTION_SEND_KEY = "ACTION_SEND_KEY";

    /**
     * Selected location id; -1 means none. It stays -1 on a fresh start, so the view fragment is
     * first created with no location.
     */
    private long locationObjectID = -1;

    private LinearLayout listFragmentContainer;
    private LinearLayout viewFragmentContainer;
    /**
     * Read once in onCreate, so isMasterDetailView follows the orientation this instance was
     * created with.
     */
    private int screenOrientation;
    /**
     * Starts at 0, which matches neither constant, so the first setViewMode(VIEWMODE_LIST) in
     * onCreate passes the change check and sets container visibility.
     */
    private int viewMode;
    private final int VIEWMODE_LIST = 1;
    private final int VIEWMODE_VIEW = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme( Common.getTheme( ActivityLocationListAndView.this ) );
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_location_list_and_view);
        View tliRoot = findViewById(R.id.activity_location_list_and_view);
        ViewCompat.setOnApplyWindowInsetsListener(tliRoot, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        Intent intent = getIntent();
        // resetSendIntent stores this flag as true, so an intent that was already imported or
        // saved is not processed a second time.
        boolean actionSendComplete =  intent.getBooleanExtra(ACTION_SEND_KEY, false);

        if( !actionSendComplete ) {
            doActionSend(intent);
        }

        // finish() does not stop onCreate, so the layout and fragment setup below still run for an
        // activity that is closing.
        if( getIntent().getBooleanExtra("EXIT", false ) ) {
            finish();
        }

        listFragmentContainer = findViewById( R.id.location_list_fragment );
        viewFragmentContainer = findViewById( R.id.location_view_fragment );
        screenOrientation = getResources().getConfiguration().orientation;
        // Set before the fragments are added, so portrait starts with only the list container
        // visible.
        setViewMode( VIEWMODE_LIST );
        if( savedInstanceState == null ) {
            // The list fragment is created with the position from EXTRA_CHECKED_POS, or 0 if that
            // extra is absent.
            LocationListFragment lListFragment = LocationListFragment.newInstance( getIntent().getIntExtra("EXTRA_CHECKED_POS", 0));
            getSupportFragmentManager().beginTransaction().add(R.id.location_list_fragment, lListFragment, LLIST_FRAGMENT_TAG).commit();

            LocationViewFragment lViewFragment = LocationViewFragment.newInstance(locationObjectID, LocationViewFragment.LV_VIEWMODE_VIEW);
            // Clears any views already in the container so that the fragment's view is the only
            // content after replace.
            viewFragmentContainer.removeAllViews();
            getSupportFragmentManager().beginTransaction().replace(R.id.location_view_fragment, lViewFragment, LVIEW_FRAGMENT_TAG).commit();
        }
        else {
            // On recreation the fragment manager restores both fragments by tag, so only the
            // selected id needs to be read back here.
            setLocationObjectID( savedInstanceState.getLong( "dbid", -1 ) );
        }

    }

    public void onSaveInstanceState(Bundle savedInstanceState){
        savedInstanceState.putLong("dbid", getLocationObjectID() );
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setLocationObjectID( savedInstanceState.getLong( "dbid", -1 ) );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In landscape the list shows titles only, and the saved id is replayed through the click
        // handler to refill the detail pane. In portrait the list gets back the view mode it reads
        // for itself.
        if( isMasterDetailView() ) {
            getLocationListFragment().setViewMode( LocationListFragment.LL_VIEWMODE_TITLE );
            this.onLListLocationItemClicked( getLocationObjectID() );
        }
        else {
            LocationListFragment listFragment = getLocationListFragment();
            listFragment.setViewMode( listFragment.readViewMode() );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if( isMasterDetailView() ) {
            super.onBackPressed();
        }
        else {
            // In portrait, back from the detail screen returns to the list instead of leaving the
            // activity.
            if( this.getViewMode() == VIEWMODE_VIEW ) {
                this.setViewMode( VIEWMODE_LIST );
            }
            else {
                super.onBackPressed();
            }
        }
    }


    @Override
    public void onLListLocationItemClicked(long placeMarkObjectID) {
        // The mode is switched first so that, in portrait, the detail container is visible when
        // the fragment is given the id.
        this.setViewMode( VIEWMODE_VIEW );
        this.setLocationObjectID( placeMarkObjectID );
        getLocationViewFragment().setLocationObject( getLocationObjectID() );
    }

    @Override
    public void onLListViewCursorChanged(Cursor cursor) {
        // Only matters in landscape, where the detail pane is always visible. An empty list clears
        // it with -1; otherwise it shows the current id again. findFragmentByTag returns null when
        // no fragment has the tag, hence the check.
        if( this.isMasterDetailView() && getLocationViewFragment() != null ) {
            if( cursor.getCount() <= 0 ) {
                getLocationViewFragment().setLocationObject( -1 );
            }
            else {
                getLocationViewFragment().setLocationObject( getLocationObjectID() );
            }
        }

    }

    @Override
    public void onLListViewCheckedChanged(long dbId, int pos) {
        // Only the id is recorded; unlike a click, the view mode is not changed.
        this.setLocationObjectID( dbId );
    }


    @Override
    public void onLListViewModeChanged(int newViewMode) {
    }

    @Override
    public void onLViewViewModeChanged(int newViewMode) {
    }

    @Override
    public void onLListDeleteLocation() {
        // Deletion from the list is handled the same way as deletion from the view.
        onLViewDeleteLocation();
    }

    @Override
    public void onLViewDeleteLocation() {
        LocationListFragment listFragment = getLocationListFragment();
        // Query-change detection on the list is switched off before the refresh. In portrait the
        // screen then goes back to the list, because the shown location was deleted.
        listFragment.turnOffDetectQueryChanges();
        listFragment.refreshLocationList();
        if( getViewMode() == VIEWMODE_VIEW ) {
            setViewMode( VIEWMODE_LIST );
        }
    }

    @Override
    public void onLViewLocationEdited(long dbID) {
        LocationListFragment listFragment = getLocationListFragment();
        listFragment.turnOffDetectQueryChanges();
        listFragment.refreshLocationList();

    }

    public long getLocationObjectID() {
        return locationObjectID;
    }

    public void setLocationObjectID(long placeMarkObjectID) {
        this.locationObjectID = placeMarkObjectID;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        // Visibility changes only on an actual change of mode. In master-detail both containers
        // stay visible whatever the mode.
        if( this.viewMode != viewMode ) {
            this.viewMode = viewMode;
            if( isMasterDetailView() ) {
                listFragmentContainer.setVisibility( View.VISIBLE );
                viewFragmentContainer.setVisibility( View.VISIBLE );
            }
            else if( viewMode == VIEWMODE_VIEW ) {
                listFragmentContainer.setVisibility( View.GONE );
                viewFragmentContainer.setVisibility( View.VISIBLE );
            }
            else if( viewMode == VIEWMODE_LIST ) {
                listFragmentContainer.setVisibility( View.VISIBLE );
                viewFragmentContainer.setVisibility( View.GONE );
            }

        }
    }

    private LocationListFragment getLocationListFragment() {
        return (LocationListFragment) getSupportFragmentManager().findFragmentByTag( LLIST_FRAGMENT_TAG );
    }

    private LocationViewFragment getLocationViewFragment(){
        return (LocationViewFragment) getSupportFragmentManager().findFragmentByTag( LVIEW_FRAGMENT_TAG );
    }

    private boolean isMasterDetailView() {
        // Landscape is treated as master-detail and portrait as single-pane.
        return ( screenOrientation == Configuration.ORIENTATION_LANDSCAPE );
    }


    private void doActionSend(Intent intent) {

        String action = intent.getAction();
        String type = intent.getType();
        // Only ACTION_SEND intents that carry a MIME type are handled; all other intents leave the
        // activity as a plain list.
        if (Intent.ACTION_SEND.equals(action) && type != null ) {
            String senderClassName = intent.getStringExtra( "SENDER_CLASS_NAME" );

            // The intent is marked handled before saving, so the share is not written again.
            if( senderClassName != null && senderClassName.contains( this.getLocalClassName() ) ) {//сами себе
                resetSendIntent( intent );
                doSaveToSD( intent );
                return;
            }
            Bundle bndl = intent.getExtras();
            if( bndl == null ) {
                noImportImplemented( intent );
                return;
            }
            // A missing extras bundle or a missing stream both end in the wrong-format dialog.
            Uri imfileUri = (Uri) bndl.get( Intent.EXTRA_STREAM );
            if( imfileUri == null ) {
                noImportImplemented( intent );
                return;
            }

            String scheme = imfileUri.getScheme();
            Common.LogD(TAG, "EXTRA_STREAM uri: " + imfileUri);
            // Only file and content URIs can be resolved to a path; other schemes, and a URI with
            // no scheme, are rejected with the import dialog.
            if( !("file".equals(scheme) || "content".equals(scheme)) ) {
                noImportImplemented( intent );
                return;
            }
            // The URI is resolved to a local file path. The extension is compared with its leading
            // dot, for example ".csv", to choose the import.
            String filePath = ExportImport.getImportedFileFromUri(this, imfileUri).getPath();
            String fileExtension = ExportImport.fileExtension(imfileUri);
            Common.LogD(TAG, "filePath: " + filePath + "  fileExtension: " + fileExtension);

            // The whole CSV is read into memory and checked for this app's format before the
            // import runs. A read error or a foreign format shows the wrong-format dialog.
            if( fileExtension.equals( ".csv" ) ) {
                resetSendIntent( intent );
                try {
                    StringBuffer csvContent = ExportImport.readFileFromSD( filePath );
                    if( new ExportImport( this ).csvIsLocationMarkerFormat( csvContent ) ) {
                        new ImportCsvTask( this, csvContent.toString() ).importCsv();
                    }
                    else {
                        noImportImplemented( intent );
                    }
                } catch (IOException e) {
                    noImportImplemented( intent );
                }
            }
            else if( fileExtension.equals( ".lmdb" ) ) {
                resetSendIntent( intent );
                // The resolved path is given to the database import task as it is.
                new ImportDatabaseTask( this, filePath ).importDatabase();
            }
            else if( fileExtension.equals( ".kml" ) ) {
                //TODO process .kml
                noImportImplemented( intent );
            }
            else {
                noImportImplemented( intent );
            }
        }
    }

    private void doSaveToSD(Intent intent) {
        // Without mounted storage the user only sees a notice, and the activity finishes when the
        // dialog button is pressed.
        if( !ExportImport.isMounted() ) {
            Common.showInfoDlg(ActivityLocationListAndView.this, getString(R.string.msg_sd_notmounted), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            } );
            return;
        }

        File appExportDir = new File( ExportImport.getAppExportDir() );
        // Creates the export directory and any parents if missing. If that fails, opening the
        // output stream throws and the error dialog is shown.
        appExportDir.mkdirs();

        String type = intent.getType();

        // Text shares carry the text itself in EXTRA_TEXT, written with the platform default
        // charset to the file named by EXTRA_TEXT_FILE_NAME. Other types copy a file named after
        // the stream URI.
        if( type.contains("text/") ) {
            String sharedText = (String) intent.getExtras().get(Intent.EXTRA_TEXT);
            String textFileName = intent.getStringExtra("EXTRA_TEXT_FILE_NAME");
            File destFile = new File( appExportDir, textFileName );
            try {
                // A name such as "../a.txt" resolves outside the export directory and is refused
                // with the write error.
                if( isInsideDir( appExportDir, destFile ) ) {
                    ExportImport.copyFile( new ByteArrayInputStream( sharedText.getBytes() ), new FileOutputStream( destFile ) );
                    showInfoDlgFinish( String.format(getString(R.string.ei_exported_to_sd), destFile.getPath()) );
                }
                else {
                    showInfoDlgFinish( getString(R.string.err_file_write) );
                }
            } catch (IOException e) {
                showInfoDlgFinish( getString(R.string.err_file_write) );
            }
        }
        else {
            Uri fileUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            // The same last path segment names both the source in the app's external cache, where
            // the shares write their files, and the target in the export directory.
            String tmpDir = new ExportImport( this ).getTmpDir();
            String fileName = ExportImport.getAppExportDir() + "/" + fileUri.getLastPathSegment();
            String tmpFileName = tmpDir + "/" + fileUri.getLastPathSegment();
            File srcFile = new File( tmpFileName );
            File destFile = new File( fileName );
            try {
                // Both canonical paths must sit inside their directory, so a segment such as
                // "../x" cannot reach outside the cache or export. Any failure ends with the error
                // dialog, which also closes the activity.
                if( isInsideDir( new File( tmpDir ), srcFile )
                        && isInsideDir( new File( ExportImport.getAppExportDir() ), destFile ) ) {
                    ExportImport.copyFile( srcFile, destFile );
                    showInfoDlgFinish( String.format(getString(R.string.ei_exported_to_sd), fileName) );
                }
                else {
                    showInfoDlgFinish( getString(R.string.err_file_write) );
                }

            } catch (IOException e) {
                showInfoDlgFinish( getString(R.string.err_file_write) );
                e.printStackTrace();
            }

        }
        // Runs after every branch that reaches it. The dialogs finish the activity only when
        // dismissed, so the flag is already set by then.
        resetSendIntent( intent );
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The added separator
     * prevents a false match on a similar name: with dir "/sd/export", the file "/sd/export2/a"
     * fails because its path does not start with "/sd/export/". The directory itself also fails,
     * because "/sd/export" lacks the trailing separator.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith( dirPath );
    }

     private void showInfoDlgFinish(String info) {
        // The activity finishes on dismiss, so closing the dialog by any means, not only with a
        // button, ends it.
        Common.showInfoDlgDismiss(ActivityLocationListAndView.this, info, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        } );
    }

    private void noImportImplemented( final Intent intent ) {
        // Stays empty when the intent has no stream, so the message then ends without a file name.
        String fileName = "";

        Bundle bndl = intent.getExtras();
        if( bndl != null ) {
            Uri imfileUri = (Uri) bndl.get( Intent.EXTRA_STREAM );
            if( imfileUri != null ) {
                fileName = imfileUri.getLastPathSegment();
            }
        }
        Common.showInfoDlg(ActivityLocationListAndView.this, getString(R.string.app_name)
                + ". " + getString(R.string.ei_import) + ".\n\n"
                + getString(R.string.err_import_wrongformat) + "\n" + fileName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The intent is marked handled only on confirm, right before the activity
                // finishes.
                resetSendIntent( intent );
                finish();
            }
        } );
    }

    private void resetSendIntent(Intent intent) {
        intent.putExtra(ACTION_SEND_KEY, true );
        // setIntent makes getIntent return this instance, so the flag is seen on later reads.
        setIntent(intent);
    }

}
