/*
 * Turns saved locations into export files and brings outside files and databases back in. CSV rows
 * are built from string resources, and KML and GPX text is made by filling asset templates with
 * String.format. saveStringToCache writes that text into the external cache, and sendKmlCsvIntent
 * wraps the file in an ACTION_SEND intent whose URI comes from getExportUri. On import,
 * getImportedUri and getImportedFileFromUri turn an incoming intent into a local File, and the CSV
 * methods check the header and insert one row at a time. Database backup and restore close the
 * shared database instance, then copy its file with copyFile.
 */
package com.dratalio.android.locationmarker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Instance methods need the stored context for resources, assets, cache folders and the database;
 * the path and URI helpers are static and need no instance.
 */
public class ExportImport {

    private static final String TAG = "ExportImport___";

    /**
     * Upper bound on characters kept by formatFileName; the extension is appended afterwards, so
     * it is not counted.
     */
    public static final int FILENAME_LENGTH = 35;

    private static final String APP_EXTERNAL_DIR = "/LocationMarker";

    /**
     * The four format folders and EXPORT_DIR all resolve to the same export subfolder. These paths
     * are relative; callers such as layerFile and getAppExportDir prefix the external storage
     * root.
     */
    public static final String EXPORT_KML_DIR = APP_EXTERNAL_DIR + "/export";
    public static final String EXPORT_TXT_DIR = APP_EXTERNAL_DIR + "/export";
    public static final String EXPORT_CSV_DIR = APP_EXTERNAL_DIR + "/export";
    public static final String EXPORT_GPX_DIR = APP_EXTERNAL_DIR + "/export";
    public static final String EXPORT_DIR = APP_EXTERNAL_DIR + "/export";
    public static final String EXPORT_TMP_DIR = APP_EXTERNAL_DIR + "/tmp";
    public static final String EXPORT_DB_DIR =  APP_EXTERNAL_DIR + "/db";
    public static final String EXPORT_KML_EXTENSION = ".kml";
    public static final String EXPORT_TXT_EXTENSION = ".txt";
    public static final String EXPORT_CSV_EXTENSION = ".csv";
    public static final String EXPORT_GPX_EXTENSION = ".gpx";
    public static final String EXPORT_GMAP_EXTENSION = ".url";
    public static final String EXPORT_CSV_FILENAME = "LocationMarker";

    public static final String EXPORT_KML_LAYER_FILENAME = "LocationMarker";

    /**
     * sendKmlCsvIntent's switch handles only the CSV, KML and DATABASE codes; any other code falls
     * into its default branch.
     */
    public static final int EXPORT_FORMAT_NONE = -1;
    public static final int EXPORT_FORMAT_KML = 1;
    public static final int EXPORT_FORMAT_CSV = 2;
    public static final int EXPORT_FORMAT_GMAP = 3;
    public static final int EXPORT_FORMAT_TXT = 4;
    public static final int EXPORT_FORMAT_GPX = 5;
    public static final int EXPORT_FORMAT_DATABASE = 6;

    /**
     * A byte-order mark written at the start of each file by saveStringToCache.
     * csvIsLocationMarkerFormat drops anything before '#', so a re-read file that begins with this
     * mark can still match the header.
     */
    public static final String UTF_FILE_PREFIX = "\uFEFF";

    public static final String EXPORT_FORMAT_KEY = "EXPORT_FORMAT_KEY";

    private final Context context;

    /**
     * External storage root, captured once at construction. Only saveDBtoTmp reads it; the static
     * helpers query Environment on each call.
     */
    private File rootDir;
    private boolean   mountedRW = false;

    public ExportImport(Context applicationContext) {
            this.context = applicationContext;

        rootDir = Environment.getExternalStorageDirectory();

        Environment.getExternalStorageState();
    }

    /**
     * Builds the path by string concatenation only; the folder is not created here.
     */
    public static String getAppExternalDir() {
        return Environment.getExternalStorageDirectory() + APP_EXTERNAL_DIR;
    }

    public static String getAppExportDir() {
        return Environment.getExternalStorageDirectory() + EXPORT_DIR;
    }

    public  static String getAppTmpDir() {
        return Environment.getExternalStorageDirectory() + EXPORT_TMP_DIR;
    }

    /**
     * True when external storage can at least be read, so both the read-write and read-only
     * mounted states count.
     */
    public static boolean isMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Deletes only the direct children of the external and internal cache folders. File.delete
     * fails on a non-empty subfolder and its result is ignored, so nested content stays.
     */
    public void clearCacheFolder() {
        for(File file: context.getExternalCacheDir().listFiles()) file.delete();
        for(File file: context.getCacheDir().listFiles()) file.delete();
    }

    //
    // -------------------------------------------------------------------------  export/import
    //

    public static Uri getExportUri(Context context, File file) {
        Uri exportedUri;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            exportedUri = FileProvider.getUriForFile(context, "com.dratalio.android.locationmarker.file.provider", file);
        } else {
            exportedUri = Uri.fromFile(file);
        }

        return exportedUri;
    }

    /**
     * VIEW intents carry the file in their data and SEND intents in the EXTRA_STREAM extra; any
     * other action yields null.
     */
    public static Uri getImportedUri(Intent intent) {
        Uri importedUri = null; //value to pass

        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            importedUri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            //activity must be registered to receive Intent.ACTION_SEND Intent
            Bundle extras = intent.getExtras();
            importedUri = (Uri) extras.get(Intent.EXTRA_STREAM);
        }

        return importedUri;
    }

    /**
     * Only builds the path, with no extension and no file created; the name comes from
     * EXPORT_KML_LAYER_FILENAME.
     */
    public static File layerFile() {
        return new File( Environment.getExternalStorageDirectory() + ExportImport.EXPORT_KML_DIR + "/"+ EXPORT_KML_LAYER_FILENAME);
    }

    public static File getImportedFileFromUri(Context context, Uri uri) {
        File outFile = null;
        String uriScheme = uri.getScheme();

        // A file URI is used in place with no copy. A content URI has no readable path, so it is
        // copied into the internal cache under its display name. Other schemes return null.
        if (uriScheme.equals("file")) {
            outFile = new File(uri.getPath());
        } else if (uriScheme.equals("content")) {
            ContentResolver resolver = context.getContentResolver();

            String columnName = OpenableColumns.DISPLAY_NAME;
            // Only DISPLAY_NAME is requested, and the first row is taken as the single result.
            Cursor returnCursor = resolver.query(uri, new String[]{columnName}, null, null, null);
            returnCursor.moveToFirst();
            int nameIndex = returnCursor.getColumnIndex(columnName);

            // If the provider has no display-name column, no copy is made and the method returns
            // null.
            if (nameIndex >= 0) {
                // keep only the last path segment so the copy stays inside the cache dir
                String fileName = new File(returnCursor.getString(nameIndex)).getName();

                outFile = new File(context.getCacheDir(), fileName);
                Common.LogD(TAG, "outFile: " + outFile);

                // copyFile closes both streams. On either exception the caller gets null instead
                // of a File.
                try {
                    copyFile(resolver.openInputStream(uri), new FileOutputStream(outFile));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    outFile = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    outFile = null;
                }
            }
            // Reached whether or not the name column exists, so the cursor is closed on both
            // paths.
            returnCursor.close();
        }

        return outFile;
    }

    //
    // -------------------------------------------------------------------------  import/export DB
    //
    public String saveDbFileName()   { return context.getFilesDir().toString() + "/locationmarker.lmdb"; }

    /**
     * External cache folder. saveStringToCache and the database share in sendKmlCsvIntent write
     * here, so share intents point into it.
     */
    public String getTmpDir() {
        return context.getExternalCacheDir().toString();
    }
    /**
     * Backup path under the external tmp folder; saveDBtoTmp creates the parent folder before
     * copying to it.
     */
    public static String saveDbTmpFileName() { return Environment.getExternalStorageDirectory() + EXPORT_TMP_DIR + "/locationmarker.lmdb"; }

    /**
     * Gives the backup's last-modified time as the date of the last save, or null when no backup
     * file exists.
     */
    public Date saveDbFileDate() {
        File f = new File(saveDbFileName());

        if(f.exists()) return new Date(f.lastModified());
        else            return null;
    }

    /**
     * Write current database to default path (app files directory)
     */
    public void saveDB() throws IOException {
        saveDB(new File(saveDbFileName()));
    }

    /**
     * Write current database to defined file (outfile)
     * @param outfile
     * @throws IOException
     */
    public void saveDB(File outfile) throws IOException {

        // The shared instance is closed before its raw file is read, so the copy is not taken
        // while that instance has the file open.
        LocationDB database = LocationDB.getInstance(context);
        File dbfile = new File(LocationDB.DB_PATH);
        database.close();                 // close the natural way

        copyFile(dbfile, outfile);
    }

    /**
     * Write current database to tmp folder on external storage (Environment.getExternalStorageDirectory())
     */
    public void saveDBtoTmp() throws IOException {

        // Built from the root captured in the constructor, while the target file name comes from
        // saveDbTmpFileName.
        File folder = new File(rootDir +  EXPORT_TMP_DIR);
        // The tmp directory is created first because FileOutputStream does not create parent
        // directories.
        folder.mkdirs();

        LocationDB database = LocationDB.getInstance(context);
        File dbFile = new File(LocationDB.DB_PATH);
        database.close();                 // close the natural way
        copyFile(dbFile, new File(saveDbTmpFileName()));
    }


    /**
     * Restore database from default location
     */
    public void restoreDB() throws IOException {
        // Copies the default backup over the live database. If no backup exists, copyFile throws
        // FileNotFoundException before opening the live file for writing, so the live file keeps
        // its content.
        LocationDB database = LocationDB.getInstance(context);
        File dbFile = new File(LocationDB.DB_PATH);
        database.close();                 // close the natural way

        File importedDbFile = new File(saveDbFileName());
        copyFile(importedDbFile, dbFile);
    }

    /**
     * Restore database from infile. Current file will be overwritten
     */
    public void restoreDB(File infile) throws IOException {
        // As in restoreDB(), the instance is closed before its file is overwritten.
        LocationDB.getInstance(context).close();
        File dbFile = new File(LocationDB.DB_PATH);
        copyFile(infile, dbFile);
    }

    //
    // -------------------------------------------------------------------------  import/export CSV format
    //

    private String quote(String value) { return "\"" + (value==null ? "" : value.replace("\"", "\"\"").replaceAll("\\p{Cntrl}",  " ")) + "\""; }
    private String comma(String value) { return value + ","; }

    /**
     * Builds one CSV row in a fixed order: latitude, longitude, accuracy, altitude, bearing,
     * speed, time, provider, name, note, elapsed-realtime nanos. Only the three text fields are
     * quoted, and the last field has no trailing comma. csvGetLocationObject reads the same
     * indices back, so reordering here breaks import. Quoting turns He said "hi" into "He said
     * ""hi""", turns null into "", and turns control characters such as newlines into spaces,
     * which keeps each record on one line.
     */
    private String locationToCsv(LocationObject locationObject) {
        String locationStr = "";

        locationStr += comma(String.valueOf(locationObject.getLocation().getLatitude()));
        locationStr += comma(String.valueOf(locationObject.getLocation().getLongitude()));
        locationStr += comma(String.valueOf(locationObject.getLocation().getAccuracy()));
        locationStr += comma(String.valueOf(locationObject.getLocation().getAltitude()));
        locationStr += comma(String.valueOf(locationObject.getLocation().getBearing()));
        locationStr += comma(String.valueOf(locationObject.getLocation().getSpeed()));
        locationStr += comma(String.valueOf(locationObject.getLocation().getTime()));
        locationStr += comma(quote(locationObject.getLocation().getProvider()));
//TODO consider import backward compatibility

        locationStr += comma(quote(locationObject.getName()));
        locationStr += comma(quote(locationObject.getNote()));

        locationStr += locationObject.getLocation().getElapsedRealtimeNanos();

        locationStr += "\n";

        return locationStr;
    }

    /**
     * The header starts with '#' and uses localized labels. csvIsLocationMarkerFormat compares
     * against this same string, so it only accepts a file whose header was written with the
     * current language's strings.
     */
    private String locationToCsvHeader() {
        return "#" + context.getString(R.string.latitude)
                + "," + context.getString(R.string.longitude)
                + "," + context.getString(R.string.accuracy)
                + "," + context.getString(R.string.altitude)
                + "," + context.getString(R.string.bearing)
                + "," + context.getString(R.string.speed)
                + "," + context.getString(R.string.loc_time)
                + "," + context.getString(R.string.provider)
                + "," + context.getString(R.string.loc_title)
                + "," + context.getString(R.string.note)
                + "," + context.getString(R.string.elapsedrealtimenanos)
                + "\n";
    }

    public String csvGetExportContent(LocationObject locationObject) {
        return locationToCsvHeader() + locationToCsv(locationObject);
    }

    /**
     * Rows are joined with +=, so each row copies the text built so far. An empty list gives the
     * header alone.
     */
    public String csvGetExportContent(ArrayList<LocationObject> locationsList) {
        String locationStr = locationToCsvHeader();

        for( LocationObject locationObject : locationsList) {
            locationStr += locationToCsv(locationObject);
        }

        return locationStr;
    }

    /**
     * Only the first line is tested. It must contain '#' and, from the '#' on, equal the current
     * header exactly, including the newline added back here. For example, a byte-order mark before
     * the header still matches, but a header with an extra column does not.
     */
    public boolean csvIsLocationMarkerFormat(StringBuffer csvStrBuffer) {
        if (csvStrBuffer == null) return false;

        // Splitting an empty buffer still yields one empty element, so lines[0] always exists.
        String[] lines = csvStrBuffer.toString().split("\n");       // splits string by rows
        String headerCsv = lines[0] + "\n";                         // take first row

        if (headerCsv.indexOf("#") < 0) return false;               // check if file header contains #

        headerCsv = headerCsv.substring(headerCsv.indexOf("#"));    // drop anything before the '#' character
        return (headerCsv.equals(locationToCsvHeader()));
    }

    /**
     * Returns -1 for a file that does not match, and otherwise the line count minus the header.
     * split drops trailing empty strings, so the final newline adds no record. For example, a
     * header plus three newline-terminated rows gives 3.
     */
    public int csvImportRecordsCount(StringBuffer csvStrBuffer) {
        if (!csvIsLocationMarkerFormat(csvStrBuffer)) return -1;
        String[] lines = csvStrBuffer.toString().split("\n");       // splits string by rows

        return lines.length - 1;                                    // without header
    }

    /**
     * Maps row fields by index into the constructor's order: accuracy 2, altitude 3, bearing 4,
     * nanos 10, latitude 0, longitude 1, provider 7, speed 5, time 6, then -1, name 8, note 9. A
     * non-numeric field throws NumberFormatException, and fewer than eleven fields throws
     * IndexOutOfBoundsException.
     */
    public static LocationObject csvGetLocationObject(String csv) {
        ArrayList<String> values = CsvParser.parseCsvString(csv);
        return new LocationObject(
                Float.parseFloat(values.get(2)),
                Double.parseDouble(values.get(3)),
                Float.parseFloat(values.get(4)),
                Long.parseLong( values.get(10)),
                Double.parseDouble(values.get(0)),
                Double.parseDouble(values.get(1)),
                values.get(7),
                Float.parseFloat(values.get(5)),
                Long.parseLong(values.get(6)),
                -1L, values.get(8), values.get(9));
    }

    /**
     * The row is fully parsed before the database is touched, so a parse exception inserts
     * nothing; the result is whatever addLocation returns.
     */
    public long csvImportRecordLine(String csv) {

        LocationObject lo = csvGetLocationObject(csv);
        return LocationDB.getInstance(context).addLocation(lo);
    }

    //
    // -------------------------------------------------------------------------  import/export GPX format
    //

    private String gpx_trkpt_node(LocationObject locationObject) throws IOException {
        // The template's placeholders are filled in this order: latitude, longitude, altitude,
        // then the GPX time string; its format specifiers must match these types.
        String trkptTemplate = readAssetFile("gpx/trkpt.node");

        return String.format(trkptTemplate,
                locationObject.getLocation().getLatitude(),
                locationObject.getLocation().getLongitude(),
                locationObject.getLocation().getAltitude(),
                Common.localToGPXdateString(locationObject.getLocation().getTime()) );
    }

    /**
     * Nests the trackpoint node inside a track node that also carries the name and note.
     */
    private String gpx_trk_node(LocationObject locationObject) throws IOException {
            String trkTemplate = readAssetFile("gpx/trk.node");

            return String.format(trkTemplate,
                    locationObject.getName(),
                    locationObject.getNote(),
                    gpx_trkpt_node(locationObject));
    }

    private String gpx_metadata(LocationObject locationObject) throws IOException {
        String metadataTemplate = readAssetFile("gpx/metadata.node");

        return String.format(metadataTemplate,
                locationObject.getName(),
                locationObject.getNote());
    }

    /**
     * Builds a one-point GPX document: the root template takes the metadata node and then the
     * track node, and every template is read from the assets on each call.
     */
    public String gpxPoint(LocationObject locationObject) throws IOException {
        String rootTemplate = readAssetFile("gpx/root.node");

        return String.format(rootTemplate,
                gpx_metadata(locationObject),
                gpx_trk_node(locationObject));
    }


    //
    // -------------------------------------------------------------------------  import/export KML format
    //

    private String kmlPlacemark(String template, LocationObject locationObject) {
        String locationStr = null;

        if (locationObject != null) {
            // Longitude is passed before latitude, the coordinate order KML uses, unlike the CSV
            // and GPX output.
            locationStr = String.format(template,
                    locationObject.getName(),
                    locationObject.getNote(),
                    locationObject.getLocation().getLongitude(),
                    locationObject.getLocation().getLatitude(),
                    locationObject.getLocation().getAltitude());
        }

        return locationStr;
    }

    private String kmlPlacemarkList(String template, ArrayList<LocationObject> locationsList) {
        // An empty list gives no placemarks, so kmlGetExportContent writes an empty folder.
        if (locationsList == null || locationsList.size() == 0) return "";

        String placemarkList = "";              // accumulator

        // Each placemark is followed by a newline, so two locations give "P1\nP2\n".
        for (LocationObject locationObject : locationsList) {
            String placemarkTxt = kmlPlacemark(template, locationObject);
            placemarkList += placemarkTxt + "\n";    //placemarks separated by new line
        }

        return placemarkList;
    }

    /**
     * A single location goes straight into the root template, with no Folder node as the list
     * version uses.
     */
    public String kmlGetExportContent(LocationObject locationObject) throws IOException {

        String rootTemplate = readAssetFile("kml/root.node");
        String placemarkTemplate = readAssetFile("kml/Placemark.node");
        return  String.format(rootTemplate, kmlPlacemark(placemarkTemplate, locationObject));
    }

    public String kmlGetExportContent(ArrayList<LocationObject> locationsList) throws IOException {
        String rootTemplate = readAssetFile("kml/root.node");
        String placemarkTemplate = readAssetFile("kml/Placemark.node");
        String folderTemplate = readAssetFile("kml/Folder.node");

        return String.format(rootTemplate,
                        String.format(folderTemplate,
                                kmlPlacemarkList(placemarkTemplate, locationsList)));
    }

    /**
     * Sizes the buffer from available() and reads once; the bytes are decoded with the platform
     * default charset.
     */
    private String readAssetFile(String file_name) throws IOException {
        InputStream istr = context.getAssets().open(file_name);
        byte[] btt = new byte[istr.available()];
        istr.read(btt);
        istr.close();

        return new String(btt);
    }

    /**
     * Each non-word character (anything but a letter, digit or underscore) becomes '-', and the
     * result is then cut to FILENAME_LENGTH. Example: "My trip: day 1" becomes "My-trip--day-1".
     */
    public static String formatFileName(String fileName) {
        String ret = fileName.replaceAll("\\W", "-");
        if (ret.length() > FILENAME_LENGTH) {
            ret =ret.substring(0,FILENAME_LENGTH);
        }
        return ret;
    }

    /**
     * Returns the extension with its dot, lower-cased, so ".KML" becomes ".kml". Returns null when
     * the last segment has no dot.
     */
    public static String fileExtension(Uri imported_uri) {
        String filename = imported_uri.getLastPathSegment();
        int dot_pos = filename.lastIndexOf(".");
        if (dot_pos < 0) return null;

        return filename.substring(dot_pos).toLowerCase();

    }

    /**
     * readLine strips CR and LF, and "\n" is appended to each line, so CRLF input comes back with
     * LF endings and a non-empty result always ends in a newline.
     */
    public static StringBuffer readFileFromSD(String filePath) throws IOException {
        StringBuffer csvStrBfr = new StringBuffer();

        BufferedReader csvReader = new BufferedReader(new FileReader(filePath));
        String row;
        while ((row = csvReader.readLine()) != null) {
            csvStrBfr.append(row + "\n");
        }

        csvReader.close();
        return csvStrBfr;
    }

    //
    // ----------   copy helper functions
    //

    public static void copyFile(File infile, File outfile) throws IOException {
        // The input is opened first, so a missing input leaves the output file untouched.
        FileInputStream fis = new FileInputStream(infile);
        FileOutputStream fos = new FileOutputStream(outfile);
        copyFile(fis, fos);
    }

    /**
     * Copies in 1 KB chunks until read returns -1; a 0 return also stops the loop. The nested
     * finally blocks flush and close out, then close in, even if flushing or closing out throws.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            try {
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            } finally {
                if (in != null)
                    in.close();
            }
        }
    }



    //
    // -------------------------------------------------------------------------  import/export common functions
    //

    public String saveStringToCache(String str, String filename, String uri_extension ) throws IOException {
            // The file lands in the external cache as formatFileName(filename) plus the extension,
            // and an existing file with that name is overwritten. The byte-order mark is written
            // before the content.
            String filePath = getTmpDir() + "/" + formatFileName(filename) + uri_extension;

                BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));

                writer.write(UTF_FILE_PREFIX);
                writer.write(str);

                writer.flush();
                writer.close();

            return filePath;
    }

    /**
     * Only CSV, KML and DATABASE produce a file. KML is written under the CSV base name with a
     * .kml extension, so the CSV and KML exports differ only by extension.
     */
    public Intent sendKmlCsvIntent(ArrayList<LocationObject> locations, int exportFormat) {
        String mimeType = "application/*";

            String exportedFilePath = null;

            try {
                switch (exportFormat) {
                    case ExportImport.EXPORT_FORMAT_CSV:
                        exportedFilePath = this.saveStringToCache(csvGetExportContent(locations), EXPORT_CSV_FILENAME, EXPORT_CSV_EXTENSION);
                        break;

                    case ExportImport.EXPORT_FORMAT_KML:
                        exportedFilePath = this.saveStringToCache(kmlGetExportContent(locations), EXPORT_CSV_FILENAME, EXPORT_KML_EXTENSION);
                        break;

                    case ExportImport.EXPORT_FORMAT_DATABASE:
                        // a copy of the database, made as the Export/Import screen's share makes one
                        exportedFilePath = new File(getTmpDir(), LocationDB.DATABASE_NAME).getPath();
                        // saveDB closes the shared database before copying it, just as the backup
                        // methods do.
                        saveDB(new File(exportedFilePath));
                        break;

                    // An unknown format leaves exportedFilePath null, so new File(null) below
                    // throws.
                    default:
                        mimeType = null;
                        break;
                }
            } catch (IOException e) {
                // The failure is shown and no share intent is made; callers get null.
                e.printStackTrace();
                Common.showError(context, context.getString(R.string.err_file_write));
                return null;
            }

        Common.LogD(TAG, "filePath: " + exportedFilePath);

        File exportedFile = new File(exportedFilePath);
        Uri exportedUri = getExportUri(this.context, exportedFile);

        Common.LogD(TAG, "exportedUri: "+exportedUri);

        // The intent carries only the stream URI and the type.
        Intent reqIntent = new Intent();
        reqIntent.setAction(Intent.ACTION_SEND);
        reqIntent.putExtra(Intent.EXTRA_STREAM, exportedUri);
        reqIntent.setType(mimeType);

        return reqIntent;
    }
}
