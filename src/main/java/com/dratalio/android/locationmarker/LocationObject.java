/*
 * Wraps an Android Location together with a numeric id, a name and a note, and moves that bundle
 * between forms: a Parcel (writeToParcel and the Parcel constructor, rebuilt through CREATOR), the
 * default SharedPreferences (saveToSharedPreferences and the Context constructor, which restore
 * only the Location values), and display strings including a map link. The coordinate-only and
 * preferences constructors feed the field-by-field constructor, which builds a fresh Location from
 * primitives. Equality looks only at the Location's values, never at id, name or note. The
 * GpsStatus held here is set and read by callers but is neither parcelled nor saved.
 */
package com.dratalio.android.locationmarker;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Class to store Location objects with name and note strings.
 */
public class LocationObject implements Parcelable {
    private static final String LOCSP_ACCURACY = "LOCSP_ACCURACY";
    private static final String LOCSP_ALTITUDE = "LOCSP_ALTITUDE";
    private static final String LOCSP_BEARING = "LOCSP_BEARING";
    private static final String LOCSP_ELTIME = "LOCSP_ELTIME";
    private static final String LOCSP_LATITUDE = "LOCSP_LATITUDE";
    private static final String LOCSP_LONGITUDE = "LOCSP_LONGITUDE";
    private static final String LOCSP_PROVIDER = "LOCSP_PROVIDER";
    private static final String LOCSP_SPEED = "LOCSP_SPEED";
    private static final String LOCSP_TIME = "LOCSP_TIME";
    private static final String TAG = "LocationObject___ ";

    /**
     * Arguments fill it in this order: time, latitude, longitude, accuracy, altitude, vertical
     * accuracy, speed, name; %11.6f pads latitude to eleven characters.
     */
    private static final String toStrFormat = "time:%d %11.6f,%6f+-%1.1f  alt:%1.1f+-%1.1f  spd:%1.1f %s";
    public static final String EXTRA_DBID = "dbid";
    public static final String EXTRA_PARCELL = "locationparcel";
    /**
     * Rebuilds instances through the protected Parcel constructor; Android looks up this static
     * field by name when unparcelling a Parcelable type.
     */
    public static final Creator<LocationObject> CREATOR = new Creator<LocationObject>() {
        @Override
        public LocationObject createFromParcel(Parcel in) {
            return new LocationObject(in);
        }

        @Override
        public LocationObject[] newArray(int size) {
            return new LocationObject[size];
        }
    };
    private GpsStatus gpsStatus;
    private static final String URLMAP_GOOGLE = "http://maps.google.com/maps?q=@LAT,@LON(@NAM)";
    private static final String URL_LATITUDE = "@LAT";
    private static final String URL_LONGITUDE = "@LON";
    private static final String URL_NAME = "@NAM";

    /**
     * -1 is the value the coordinate-only and preferences constructors pass when they have no id
     * to give.
     */
    private long id = -1L;
    private Location location;
    private String name = "";
    private String note = "";

    public LocationObject(float accuracy, double altitude, float bearing, long elapsedRealTimeNanos, double latitude, double longitude, String provider, float speed, long time, long id, String name, String note) {

        // The provider string becomes the new Location's provider; the coordinate-only and
        // preferences constructors pass an empty string when none is known.
        location = new Location(provider);
        location.setAccuracy(accuracy);
        location.setAltitude(altitude);
        location.setBearing(bearing);
        location.setElapsedRealtimeNanos(elapsedRealTimeNanos);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setTime(time);
        this.id = id;
        this.name = name;
        this.note = note;
    }


    public LocationObject(Location _location, long _id, String _name, String _note) {
        // Copies the given Location, so later changes to the caller's object do not alter this
        // one.
        location = new Location(_location);
        this.id = _id;
        this.name = _name;
        this.note = _note;
    }

    /**
     * Reads in exactly the order writeToParcel writes (id, location, name, note); changing one
     * side without the other misreads every later field.
     */
    protected LocationObject(Parcel in) {
        id = in.readLong();
        location = in.readParcelable(Location.class.getClassLoader());
        name = in.readString();
        note = in.readString();
    }



    /**
     * Constructor that accepts latitude, longitude and altitude
     */
    public LocationObject(double _latitude, double _longitude, double _altitude) {
        // Accuracy, bearing, speed and both times become zero, provider and name and note empty,
        // id -1.
        this(0f, _altitude, 0f, 0L, _latitude, _longitude, "", 0f, 0L, -1, "", "");
    }

    public LocationObject(Context context) {
        // Restores what saveToSharedPreferences wrote; doubles come back through
        // Double.longBitsToDouble because they were stored as raw long bits, SharedPreferences
        // having no double type. Missing keys fall back to zero (long 0 decodes to 0.0) and an
        // empty provider; id, name and note are never stored, so they become -1 and empty.
        this(PreferenceManager.getDefaultSharedPreferences(context).getFloat(LOCSP_ACCURACY, 0f), Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(context).getLong(LOCSP_ALTITUDE, 0)), PreferenceManager.getDefaultSharedPreferences(context).getFloat(LOCSP_BEARING, 0f), PreferenceManager.getDefaultSharedPreferences(context).getLong(LOCSP_ELTIME, 0L), Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(context).getLong(LOCSP_LATITUDE, 0)), Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(context).getLong(LOCSP_LONGITUDE, 0)), PreferenceManager.getDefaultSharedPreferences(context).getString(LOCSP_PROVIDER, ""), PreferenceManager.getDefaultSharedPreferences(context).getFloat(LOCSP_SPEED, 0f), PreferenceManager.getDefaultSharedPreferences(context).getLong(LOCSP_TIME, 0L), -1, "", "");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        LocationObject that = (LocationObject) obj;
        Location thatLoc = that.getLocation();

        // An optional field counts as equal when neither Location has it; if only one has it, the
        // objects differ. Double.compare and Float.compare treat NaN as equal to NaN and 0.0 as
        // different from -0.0.
        boolean isEqual =
                location.getTime() == thatLoc.getTime() &&
                        Double.compare(location.getLatitude(), thatLoc.getLatitude()) == 0 &&
                        Double.compare(location.getLongitude(), thatLoc.getLongitude()) == 0 &&
                        location.hasAltitude() == thatLoc.hasAltitude() &&
                        (!location.hasAltitude() || Double.compare(location.getAltitude(), thatLoc.getAltitude()) == 0) &&
                        location.hasAccuracy() == thatLoc.hasAccuracy() &&
                        (!location.hasAccuracy() || Float.compare(location.getAccuracy(), thatLoc.getAccuracy()) == 0) &&
                        location.hasSpeed() == thatLoc.hasSpeed() &&
                        (!location.hasSpeed() || Float.compare(location.getSpeed(), thatLoc.getSpeed()) == 0) &&
                        location.hasBearing() == thatLoc.hasBearing() &&
                        (!location.hasBearing() || Float.compare(location.getBearing(), thatLoc.getBearing()) == 0) &&
                        location.getElapsedRealtimeNanos() == thatLoc.getElapsedRealtimeNanos() &&
                        TextUtils.equals(location.getProvider(), thatLoc.getProvider());

        // Vertical accuracy exists only from API 26 (O), so on older devices it takes no part in
        // the comparison.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isEqual = isEqual && location.hasVerticalAccuracy() == thatLoc.hasVerticalAccuracy() &&
                    (!location.hasVerticalAccuracy() || Float.compare(location.getVerticalAccuracyMeters(), thatLoc.getVerticalAccuracyMeters()) == 0);
        }

        return isEqual;
    }

    public Location getLocation() {
        return location;
    }

    public long getID() {
        return id;
    }

    /**
     * Location Object Name
     */
    public String getName() {
        return name;
    }

    /**
     * Location Object Note
     */
    public String getNote() {
        return note;
    }

    /**
     * Distance between objects
     */
    public float distance(LocationObject od) {
        // Result is in metres, as returned by Location.distanceTo.
        return this.getLocation().distanceTo(od.getLocation());
    }

    /**
     * Stores only the Location part, each double as its raw long bits so the Context constructor
     * can decode it exactly; commit() writes synchronously on the calling thread.
     */
    protected void saveToSharedPreferences(Context c) {
        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(c).edit();
        spe.putFloat(LocationObject.LOCSP_ACCURACY, this.getLocation().getAccuracy());
        spe.putLong(LocationObject.LOCSP_ALTITUDE, Double.doubleToRawLongBits(this.getLocation().getAltitude()));
        spe.putFloat(LocationObject.LOCSP_BEARING, this.getLocation().getBearing());
        spe.putLong(LocationObject.LOCSP_LATITUDE, Double.doubleToRawLongBits(this.getLocation().getLatitude()));
        spe.putLong(LocationObject.LOCSP_LONGITUDE, Double.doubleToRawLongBits(this.getLocation().getLongitude()));
        spe.putString(LocationObject.LOCSP_PROVIDER, this.getLocation().getProvider());
        spe.putFloat(LocationObject.LOCSP_SPEED, this.getLocation().getSpeed());
        spe.putLong(LocationObject.LOCSP_TIME, this.getLocation().getTime());
        spe.putLong(LocationObject.LOCSP_ELTIME, this.getLocation().getElapsedRealtimeNanos());
        spe.commit();
    }

    public void setID(long id) {
        this.id = id;
    }

    /**
     * Location Object Name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Location Object Note
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * String representation with time, coordinates, accuracy, altitude, speed and name
     */
    @Override
    public String toString() {
        // Stays 0 below API 26, where vertical accuracy is unavailable.
        Float f = new Float(0.0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            f = location.getVerticalAccuracyMeters();
        }
        return String.format(toStrFormat, location.getTime(), location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getAltitude(), f, location.getSpeed(), this.getName());
    }

    /**
     * Location nicely formatted as string
     */
    public String toTextString() {
        // Three lines: the name, the time as formatted by Common.toDateTimeString, then
        // coordinates to six decimals and altitude to one.
        return String.format("%s\n%s\nLat:%1.6f, Long:%1.6f, Alt:%1.1f", getName(), Common.toDateTimeString(location.getTime()), location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    /**
     * Location as http url of google maps with name
     */
    public String toGMapLinkString() {
        // Example: latitude 1.5, longitude 2.25 and name "A B" give a query of q=1.5,2.25(A%20B);
        // the name is URI-encoded so spaces and brackets in it cannot break the query.
        return (URLMAP_GOOGLE)
                .replaceAll(URL_LATITUDE, Double.toString(location.getLatitude()))
                .replaceAll(URL_LONGITUDE, Double.toString(location.getLongitude()))
                .replaceAll(URL_NAME, Uri.encode(getName()));
    }


    public GpsStatus getGpsStatus() {
        return gpsStatus;
    }

    public void setGpsStatus(GpsStatus gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; gpsStatus is not written, so it is null on the
        // receiving side.
        dest.writeLong(id);
        dest.writeParcelable(location, flags);
        dest.writeString(name);
        dest.writeString(note);
    }


}
