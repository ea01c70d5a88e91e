/*
 * Stores saved locations in one SQLite table through SQLiteOpenHelper. onCreate makes the table.
 * The static queryLocation overloads build SELECT strings on top of queryLocationPattern, and
 * readLocation(Cursor) depends on that pattern's column order because it reads columns by index.
 * Instance methods open the database, run a query or a write, and turn rows into LocationObject
 * values. Writes go through editLocation, which inserts when the id is negative and updates that
 * row otherwise. getInstance keeps one shared helper until closeDatabase clears it.
 */
package com.dratalio.android.locationmarker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.net.Uri;

import java.io.File;

public class LocationDB extends SQLiteOpenHelper {

    private static final String TAG = "DB___";

    /**
     * Holds the helper that getInstance returns; closeDatabase resets it to null, so the next
     * getInstance builds a new one.
     */
    private static LocationDB mInstance = null;
    // columns used in tables
    public static final String LCOL_ID = "_id";
    /**
     * Cursor indices in readLocation follow the order of queryLocationPattern, not of these
     * constants: _id 0, ltime 1, latitude 2, longitude 3, altitude 4, accuracy 5, bearing 6, speed
     * 7, elapsedrt 8, provider 9, lname 10, lnote 11.
     */
    public static final String LCOL_TIME = "ltime";
    public static final String LCOL_LATITUDE = "latitude";
    public static final String LCOL_LONGITUDE = "longitude";
    public static final String LCOL_ALTITUDE = "altitude";
    public static final String LCOL_ACCURACY = "accuracy";
    public static final String LCOL_BEARING = "bearing";
    public static final String LCOL_SPEED = "speed";
    public static final String LCOL_ELAPSEDREALTIME = "elapsedrt";
    public static final String LCOL_PROVIDER = "provider";
    public static final String LCOL_NAME = "lname";
    public static final String LCOL_NOTE = "lnote";

    // tables
    public static final String LTABLE_NAME = "location";

    // db pattern for queries that read data
    public static final String queryLocationPattern = "SELECT " + LCOL_ID + ", "
            + LCOL_TIME + ", "
            + LCOL_LATITUDE + ", "
            + LCOL_LONGITUDE + ", "
            + LCOL_ALTITUDE + ", "
            + LCOL_ACCURACY + ", "
            + LCOL_BEARING + ", "
            + LCOL_SPEED + ", "
            + LCOL_ELAPSEDREALTIME + ", "
            + LCOL_PROVIDER + ", "
            + LCOL_NAME + ", "
            + LCOL_NOTE + "  "
            + "FROM " + LTABLE_NAME ;

    /**
     * Static, and every constructor overwrites it with the path of DATABASE_NAME, even the
     * constructor that opens a database under another name.
     */
    public static String DB_PATH;

    /**
     * When this number is higher than the version stored in an existing database file,
     * SQLiteOpenHelper calls onUpgrade.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "locationmarker.lmdb";
    Context context;

    /**
     * After the first call, the context argument is ignored and the same helper is returned.
     */
    public static LocationDB  getInstance(Context _context) {
        // use the application context so that no Activity context is leaked
        if (mInstance == null) {
            mInstance = new LocationDB(_context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Not stored in mInstance, so each call makes a separate helper for the named database file.
     */
    public LocationDB(Context _context, String _name){
        super(_context, _name, null, DATABASE_VERSION);
        DB_PATH = _context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
        this.context = _context;
    }

    private LocationDB(Context _context) {
        super(_context, DATABASE_NAME, null, DATABASE_VERSION);
        DB_PATH = _context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
        this.context = _context;
    }


    /**
     * Besides closing open connections, this drops the shared instance, so a later getInstance
     * opens the database again.
     */
    public void closeDatabase(){
        close();
        mInstance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase _db) {
        // Create our tables
        String CREATE_QUERY;
        String columns;
        String table = LTABLE_NAME;

        // With AUTOINCREMENT, SQLite does not reuse the ids of deleted rows. Numeric columns
        // default to 0 and text columns to null.
        columns = LCOL_ID + " integer primary key autoincrement," +
                LCOL_TIME + " integer default 0, " +
                LCOL_LATITUDE + " real default 0, " +
                LCOL_LONGITUDE + " real default 0, " +
                LCOL_ALTITUDE + " real default 0, " +
                LCOL_ACCURACY + " real default 0, " +
                LCOL_BEARING + " real default 0, " +
                LCOL_SPEED + " real default 0, " +
                LCOL_ELAPSEDREALTIME + " integer default 0, " +
                LCOL_PROVIDER + " text, " +
                LCOL_NAME + " text, " +
                LCOL_NOTE + " text ";

        // Produces "create table location ( _id integer primary key autoincrement,... lnote text
        // );".
        CREATE_QUERY = String.format("create table %s ( %s );", table, columns);
        _db.execSQL(CREATE_QUERY);

    }

    @Override
    public void onUpgrade(SQLiteDatabase _db, int _oldV, int _newV) {
    }

    /**
     * Every stored row is lost. The table is recreated on the same connection that the caller
     * passes in.
     */
    public void recreateTables(SQLiteDatabase _db) {
        // drop and recreate database
        String query;
        query = "DROP TABLE IF EXISTS " + LTABLE_NAME;
        _db.execSQL(query);
        onCreate(_db);
    }

    public static String queryLocation(long _id, String _name, String _sort_by, boolean _reverse){
        String where = "";
        String order_by = "";
        // An id of 0 or more wins and the name is ignored; the name filter applies only when the
        // id is negative. For example, queryLocation("park", "lname", true) ends "FROM location
        // WHERE lname LIKE "%park%" ORDER BY lname DESC".
        if (_id >= 0) {
            where = " WHERE " + LCOL_ID + "=" + _id;
        } else if (_name != null && _name.length() > 0){
            // double quotes inside the name are escaped for the quoted pattern
            where = " WHERE " + LCOL_NAME + " LIKE " + "\"%" + _name.replace("\"", "\"\"") + "%\"";
        }
        // _sort_by is added to the SQL as written, so it has to be a column name such as
        // LCOL_TIME; null or empty leaves the row order to SQLite.
        if (_sort_by != null && _sort_by.length() > 0){
            order_by = " ORDER BY " + _sort_by;
            if (_reverse){
                order_by += " DESC";
            }
        }

        return queryLocationPattern + where + order_by;

    }

    public static String queryLocation(long _id, String _sort_by, boolean _reverse){
        return queryLocation(_id, null, _sort_by, _reverse);
    }
    public static String queryLocation(String _name, String _sort_by, boolean _reverse){
        return queryLocation(-1, _name, _sort_by, _reverse);
    }
    public static String queryLocation(long _id, String _sort_by){
        return queryLocation(_id, null, _sort_by, false);
    }
    /**
     * Filters by id only, with no ORDER BY clause.
     */
    public static String queryLocation(long _id){
        return queryLocation(_id, null, false);
    }

    /**
     * Matches coordinates to six decimal places: both sides are scaled by 1,000,000 and truncated
     * toward zero. For example, 48.1234567 and 48.1234561 both become 48123456 and match.
     */
    public static String queryLocation(double _lat, double _lon){
        String query;
        query = String.format(
                queryLocationPattern +
                        " WHERE (cast((" + LCOL_LATITUDE + " * 1000000) as int) = %d) and (" +
                        "cast((" +LCOL_LONGITUDE + " * 1000000) as int) = %d)",
                (int) (_lat * 1000000),
                (int) (_lon * 1000000));

        return query;
    }

    public static LocationObject readLocation(Cursor _cur){
        // reads the record at the current cursor position; the caller moves the cursor
        // with moveToNext() before each record
        if (_cur.isAfterLast()) {
            // Null when the cursor has moved past the last row.
            return null;
        }
        LocationObject ret = new LocationObject(
                _cur.getFloat(5), // accuracy
                _cur.getDouble(4), // altitude
                _cur.getFloat(6), // bearing
                _cur.getLong(8), // elapsedRealtimeNanos
                _cur.getDouble(2), // latitude
                _cur.getDouble(3), // longitude
                _cur.getString(9), // provider
                _cur.getFloat(7), // speed
                _cur.getLong(1), // time
                _cur.getLong(0), // id
                _cur.getString(10),// name
                _cur.getString(11) // note
        );
        return ret;
    }

    /**
     * Returns null when no row has this id. The cursor is closed before returning in both cases.
     */
    public LocationObject readLocation(long id){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery(queryLocation(id),
                null);

        LocationObject locationObject = null;
        if (cur.moveToNext()) {
            locationObject = readLocation(cur);
        }
        cur.close();
        return locationObject;
    }

    /**
     * Only the first matching row is returned. With no ORDER BY clause, SQLite decides which row
     * that is when several locations share the six-decimal coordinates.
     */
    public LocationObject readLocation(double _lat, double _lon){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery(queryLocation(_lat,_lon),
                null);
        LocationObject locationObject = null;
        if (cur.moveToNext()) {
            locationObject = readLocation(cur);
        }
        cur.close();
        return locationObject;
    }

    /**
     * id < 0 inserts a new row; otherwise the row with _id = id is overwritten with every column
     * of the object. The result is the new row id for an insert, or the number of rows changed for
     * an update.
     */
    private long editLocation(LocationObject locationObject, long id) {
        long rowid;
        SQLiteDatabase db;
        String where;
        ContentValues values = new ContentValues();
        Location location = locationObject.getLocation();

        values.put(LCOL_TIME, location.getTime());
        values.put(LCOL_LATITUDE, location.getLatitude());
        values.put(LCOL_LONGITUDE, location.getLongitude());
        values.put(LCOL_ALTITUDE, location.getAltitude());
        values.put(LCOL_ACCURACY, location.getAccuracy());
        values.put(LCOL_BEARING, location.getBearing());
        values.put(LCOL_SPEED, location.getSpeed());
        values.put(LCOL_ELAPSEDREALTIME, location.getElapsedRealtimeNanos());
        values.put(LCOL_PROVIDER, location.getProvider());
        values.put(LCOL_NAME, locationObject.getName());
        values.put(LCOL_NOTE, locationObject.getNote());

        // Inserting or updating row
        db = this.getWritableDatabase();
        if (id < 0){
            // SQLiteDatabase.insert returns -1 on failure, and that -1 then becomes the object's
            // id below.
            rowid = db.insert(LTABLE_NAME, null, values);
        } else {
            where = LCOL_ID + "=" + id;
            rowid = db.update(LTABLE_NAME, values, where, null);
        }
        // The connection is closed after each write; a later getReadableDatabase or
        // getWritableDatabase opens it again.
        db.close(); // Closing database connection

        // an update returns the number of affected rows, not a row id
        if (id < 0) {
            locationObject.setID(rowid);
        }

        return rowid;
    }

    /**
     * Returns the new row id and writes it into the object, so a later updateLocation on the same
     * object targets that row.
     */
    public long addLocation(LocationObject _locationObject){

        return editLocation(_locationObject, -1);

    }
    /**
     * Returns the number of rows changed: 0 when no row has the id. An object whose id is negative
     * is inserted instead.
     */
    public long updateLocation(LocationObject _locationObject){

        return editLocation(_locationObject, _locationObject.getID());

    }

    /**
     * Deleting an id that has no row changes nothing and raises no error.
     */
    public void deleteLocation(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = LCOL_ID + " = " + id;
        db.delete(LTABLE_NAME, where, null);
        db.close();
    }

    /**
     * Counts on a connection the caller supplies; this helper neither opens nor closes it.
     */
    public long totalRecordCount(SQLiteDatabase _db) {
        long count  = DatabaseUtils.queryNumEntries(_db, LTABLE_NAME);
        return count;
    }

    public int dbImport(Uri uri) {
        return 0;
    }

    public int dbImport(File file) {
        return 0;
    }

}
