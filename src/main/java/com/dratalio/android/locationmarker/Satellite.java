/*
 * Draws one satellite as a vertical bar. An outer weighted panel shares the row width with its
 * siblings, and an inner value panel at its bottom is colored by the satellite's state and sized
 * by its SNR. The owner calls update with the largest SNR of the current set so all bars scale
 * against each other, and uses the remove mark to drop satellites that are no longer reported.
 */
package com.dratalio.android.locationmarker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Satellite {

    private static final String TAG = "Satellite___";

    private Context context;
    private LinearLayout panel;
    private LinearLayout value_panel;


    final int colorSatelliteInview;
    final int colorSatelliteFound;
    final int colorSatelliteFixed;

    private GnssGpsSatellite satellite;
    private boolean markForRemove = false;

    public Satellite(Context context) {

        this.context = context;

        colorSatelliteInview = Common.getThemeColor (context, R.attr.colorSatelliteInview);
        colorSatelliteFound  = Common.getThemeColor (context, R.attr.colorSatelliteFound);
        colorSatelliteFixed  = Common.getThemeColor (context, R.attr.colorSatelliteFixed);

        panel = new LinearLayout (context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Weight 1 gives each bar an equal share of a horizontal parent, and bottom gravity makes
        // the inner bar grow upward.
        params.setMargins (2, 5, 2, 5);
        params.weight = 1;

        panel.setGravity (Gravity.BOTTOM);
        panel.setLayoutParams (params);


        value_panel = new LinearLayout (context);

        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Initial height in pixels until the first update replaces it.
        params.height = 30;
        value_panel.setLayoutParams (params);

        panel.addView (value_panel);
    }

    public Satellite(Context context, GnssGpsSatellite satellite) {
        this (context);
        this.satellite = satellite;
    }

    public View panel () {
        return panel;
    }

    public GnssGpsSatellite getGpsSatellite() {
        return satellite;
    }

    public void setGpsSatellite(GnssGpsSatellite satellite) {
        this.satellite = satellite;
    }

    public void update (final double max_snr) {

        // Fix state takes priority over signal: a satellite used in the fix gets the fixed color
        // even at SNR 0, otherwise any positive SNR counts as found.
        if (satellite.usedInFix()) {
            value_panel.setBackgroundColor (colorSatelliteFixed);
        } else if (satellite.getSnr() > 0f) {
            value_panel.setBackgroundColor (colorSatelliteFound);
        } else {
            value_panel.setBackgroundColor (colorSatelliteInview);
        }

        ViewGroup.LayoutParams lp = value_panel.getLayoutParams();
        lp.height = valuePanelHeight (max_snr);
        value_panel.setLayoutParams (lp);
    }


    // Bar height proportional to the SNR, at least 3 pixels
    private int valuePanelHeight (double max_snr) {

        // Example: SNR 20 in a 150-pixel panel with max_snr 40 gives 75; before layout the panel
        // height is 0, so the bar falls back to 3.
        int H = panel.getHeight();
        int Y = (int) (satellite.getSnr() * H / max_snr);
        if (Y > 3) { return Y; } else { return 3; }
    }


    public boolean isMarkForRemove() {
        return markForRemove;
    }

    public void setMarkForRemove(boolean markForRemove) {
        this.markForRemove = markForRemove;
    }


}
