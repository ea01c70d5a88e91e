/*
 * Keeps a container view's children in step with the latest satellite data by mark and sweep. Each
 * existing bar is marked for removal; bars whose PRN appears in the new data are refreshed and
 * unmarked, and new PRNs get a bar appended. Then every bar is rescaled to the largest SNR seen
 * and the bars still marked are removed. The view passed in must be a ViewGroup, and its children
 * are cleared on construction.
 */
package com.dratalio.android.locationmarker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SatellitePanel {

    private static final String TAG = "SatellitePanel___";

    private Context context;
    private View panel;
    private ArrayList<Satellite> satelliteList = null;


    public SatellitePanel (Context context, View view) {

        this.context = context;
        panel = view;

        satelliteList = new ArrayList<> ();
        clear ();
    }


    private void clear () {

        ViewGroup vg = (ViewGroup) panel;
        if (vg.getChildCount () > 0) {
            vg.removeAllViews ();
        }

        satelliteList.clear();
    }

    // ------------------------------------
    // Update satellite panel
    // ------------------------------------
    // return satellite count
    public int updateSatellites (Iterable<GnssGpsSatellite> satellites) {

        for (Satellite s : satelliteList) {
            s.setMarkForRemove (true);
        }


        // max_snr starts below any real SNR so the first satellite sets it; with null or empty
        // input no bar is unmarked, so all are removed and 0 is returned.
        double max_snr = -1000;
        double min_snr = +1000;


        if (satellites != null) {

            for (GnssGpsSatellite sat : satellites) {

                int i = indexOfSatellite (sat);

                if (i >= 0) {
                    Satellite satellite = satelliteList.get (i);
                    satellite.setGpsSatellite (sat);
                    satellite.setMarkForRemove(false);
                } else  {   // not found
                    Satellite satellite = new Satellite (context, sat);
                    ((ViewGroup) panel).addView (satellite.panel());
                    satelliteList.add (satellite);
                }

                if (sat.getSnr() > max_snr) {
                    max_snr = sat.getSnr();
                }

                if (sat.getSnr() < min_snr) {
                    min_snr = sat.getSnr();
                }
            }
        }




        // Every bar, including the ones about to be removed, is rescaled before the sweep.
        for (Satellite s : satelliteList) {
            s.update (max_snr);
        }


        // remove marked satellite
        Satellite s = getFirstMarkedForRemove();
        // Each removal restarts the scan, so the list is never changed inside a for-each over it.
        while (s != null) {
            ((ViewGroup) panel).removeView (s.panel());
            satelliteList.remove (s);
            s = getFirstMarkedForRemove();
        }

        return satelliteList.size();
    }


    private Satellite getFirstMarkedForRemove() {
        for (Satellite s : satelliteList) {
            if (s.isMarkForRemove()) {
                return s;
            }
        }

        return null;
    }


    private int indexOfSatellite (GnssGpsSatellite s) {

        if (satelliteList == null) return -1;

        for (int i = 0; i < satelliteList.size(); i++) {
            Satellite p = satelliteList.get (i);
            // Satellites are matched by PRN only, and the first bar with that PRN is used.
            if (s.getPrn() == p.getGpsSatellite().getPrn()) {
                return i;
            }
        }

        return -1;
    }

    private int indexOfSatellite (Satellite s) { return indexOfSatellite (s.getGpsSatellite()); }


}
