/*
 * Collects location fixes in insertion order and offers several ways to pick one: a running best
 * kept by add through bestLocation, the most accurate, the latest, or the one nearest the mean
 * position. clear resets both the list and the running best. getBestByAccuracy and getBestByLast
 * index the list directly and throw on an empty stack, while getBestByNearestToAverage returns
 * null instead.
 */
package com.dratalio.android.locationmarker;

import android.location.Location;

import java.util.ArrayList;

public class LocationStack {

    private static final String TAG = "LocationStack___";
    private LocationObject bestLocationObj;
    private ArrayList<LocationObject> locationObjArray;

    /**
     * Milliseconds, compared against differences of Location.getTime().
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public LocationStack() {
        this.bestLocationObj = null;
        this.locationObjArray = new ArrayList<LocationObject>();
    }

    public LocationObject add(LocationObject locationObject) {
        this.locationObjArray.add(locationObject);
        // Each new fix is weighed only against the current best, so the returned best can be an
        // older entry.
        this.bestLocationObj = bestLocation(locationObject, this.bestLocationObj);
        return this.bestLocationObj;
    }

    public void clear() {
        this.locationObjArray.clear();
        this.bestLocationObj = null;
    }

    /**
     * A fix newer by more than two minutes wins outright; otherwise the one with the smaller
     * accuracy radius wins, and l2 wins ties. The accuracy difference is truncated to int, so l1
     * must be at least one metre better: 4.5 against 5.0 gives (int) -0.5 = 0 and returns l2.
     */
    public static LocationObject bestLocation(LocationObject l1, LocationObject l2) {

        if (l1 == null) return l2;
        if (l2 == null) return l1;

        long timeDiff = l1.getLocation().getTime() - l2.getLocation().getTime();
        if (timeDiff > TWO_MINUTES) return l1;

        int accuracyDiff = (int) (l1.getLocation().getAccuracy() - l2.getLocation().getAccuracy());
        if (accuracyDiff < 0) return l1;

        // Determine location quality using a combination of timeliness and accuracy
        return l2;
    }

    // calc average point
    private LocationObject getAverageLocation() {
        // Plain arithmetic mean of latitude, longitude and altitude; with two or more fixes the
        // result is a new object with zero time and accuracy and an empty provider, not one of the
        // stored fixes.
        if (this.size() == 0) {
            return null;
        } else if (this.size() == 1) {
            return this.locationObjArray.get(0);
        } else {
            double sumLatitude = 0;
            double sumLongitude = 0;
            double sumAltitude = 0;
            for (LocationObject locationObj : this.locationObjArray) {
                sumLatitude += locationObj.getLocation().getLatitude();
                sumLongitude += locationObj.getLocation().getLongitude();
                sumAltitude += locationObj.getLocation().getAltitude();
            }
            double avrLatitude = sumLatitude / this.size();
            double avrLongitude = sumLongitude / this.size();
            double avrAltitude = sumAltitude / this.size();
            return new LocationObject(avrLatitude, avrLongitude, avrAltitude);
        }
    }

    private double getDistanceBetween(LocationObject l1, LocationObject l2) {

        float[] res  = new float[1];
        // distanceBetween writes the distance in metres into res[0].
        Location.distanceBetween(l1.getLocation().getLatitude(), l1.getLocation().getLongitude(), l2.getLocation().getLatitude(), l2.getLocation().getLongitude(), res);
        return res[0];
    }

    // best by accuracy
    public LocationObject getBestByAccuracy() {
        // Throws IndexOutOfBoundsException on an empty stack; the >= lets a later fix with equal
        // accuracy replace an earlier one.
        LocationObject mostAccurate = this.locationObjArray.get(0);
        for (LocationObject locationObj : this.locationObjArray) {
            if (mostAccurate.getLocation().getAccuracy() >= locationObj.getLocation().getAccuracy()) {
                mostAccurate = locationObj;
            }
        }
        return mostAccurate;
    }

    // best last one
    public LocationObject getBestByLast() {
        // Throws on an empty stack, since index -1 is requested.
        return this.locationObjArray.get(this.size()-1);
    }

    // best closest by coordinates to the average center point from array
    public LocationObject getBestByNearestToAverage() {
        if (this.size() == 0) {
            return null;
        } else if (this.size() == 1) {
            return this.locationObjArray.get(0);
        } else {
            LocationObject minimalLoc = this.locationObjArray.get(0);
            LocationObject averageLoc = getAverageLocation();
            for (LocationObject locObj : this.locationObjArray) {
                // Strict < keeps the earliest fix among equally close ones.
                if (getDistanceBetween(averageLoc, locObj) < getDistanceBetween(averageLoc, minimalLoc)) {
                    minimalLoc = locObj;
                }
            }
            return minimalLoc;
        }
    }

    // not implemented yet, always returns null
    public LocationObject getBestByMinimalMovement() {


        return null;
    }

    // just to ease usage of arrayList size property
    public int size() {
        return this.locationObjArray.size();
    }
}
