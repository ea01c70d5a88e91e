/*
 * Shows one satellite as a satellite icon inside a weighted panel, tinted by its state through a
 * color filter rather than sized by its signal. It wraps the platform GpsSatellite type and
 * carries a remove mark that a caller can set before a refresh and check afterwards. update
 * replaces the stored satellite, and panel returns the view to place in a parent.
 */
package com.dratalio.android.locationmarker;

import android.content.Context;
import android.location.GpsSatellite;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Satellite_old {

    private Context context;
    private LinearLayout panel;
    private ImageView image;

    private GpsSatellite gpsSatellite;

    final int colorSatelliteInview;
    final int colorSatelliteFound;
    final int colorSatelliteFixed;


    private boolean markForRemove = false;


    public Satellite_old(Context context) {

        this.context = context;

        colorSatelliteInview = Common.getThemeColor (context, R.attr.colorSatelliteInview);
        colorSatelliteFound  = Common.getThemeColor (context, R.attr.colorSatelliteFound);
        colorSatelliteFixed  = Common.getThemeColor (context, R.attr.colorSatelliteFixed);

        panel = new LinearLayout (context);
        // Weight 1.0 with wrap-content size lets the icons share the row's spare width equally.
        panel.setLayoutParams (new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        image = new ImageView (context);

        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        imgParams.setMargins (2, 5, 2, 5);
        image.setLayoutParams (imgParams);

        image.setImageResource (R.drawable.ic_satelite);
        panel.addView (image);
    }

    public Satellite_old(Context context, GpsSatellite satellite) {
        this (context);

        this.gpsSatellite = satellite;
    }

    public View panel () {
        return panel;
    }

    public GpsSatellite getGpsSatellite() {
        return gpsSatellite;
    }

    public void update (GpsSatellite satellite) {

        this.gpsSatellite = satellite;

        // The new satellite is stored before tinting; a satellite used in the fix gets the fixed
        // color first, then a positive SNR counts as found, and anything else is only in view.
        if (satellite.usedInFix()) {
            image.setColorFilter (colorSatelliteFixed);
        } else if (satellite.getSnr() > 0f) {
            image.setColorFilter (colorSatelliteFound);
        } else {
            image.setColorFilter (colorSatelliteInview);
        }
    }


    public boolean isMarkForRemove() {
        return markForRemove;
    }

    public void setMarkForRemove(boolean markForRemove) {
        this.markForRemove = markForRemove;
    }
}
