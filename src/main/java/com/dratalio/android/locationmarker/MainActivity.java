/*
 * Main screen that searches for a GPS position and shows it. Starting updates resets the counters,
 * creates a fresh LocationStack and satellite panel, and then requests GPS fixes. Each fix goes
 * into the stack, and the best entry by the chosen method is displayed. Once the fix count reaches
 * maxLocationFixes, updates stop and saving is enabled. Satellite status events, counted while no
 * fix is reached, restart the request when they reach maxGpsUpdates. onResume reads the limits
 * from preferences and starts updates when no best location is held; onStop stops them, and
 * onDestroy also removes the satellite status listener.
 */
package com.dratalio.android.locationmarker;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class MainActivity extends AppCompatActivity {
    /**
     * Log tag passed to Common.LogD.
     */
    private static final String TAG = "Main___";

    // Code to identify the permission request
    private static final int REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Obtained in onCreate and used for every provider check, update request and status listener
     * registration.
     */
    private LocationManager locationManager = null;

    /**
     * Read in onCreate through Common.refreshPreferences; onResume and setActiveGpsUpdates read
     * the calculation settings from it as strings.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Last saved state bundle; onResume compares its theme and language values with the current
     * ones and recreates the screen when either differs.
     */
    private Bundle mySavedInstanceState = null;

    /**
     * Satellite status events counted while no fix is reached; reset to zero on each start, and
     * reaching maxGpsUpdates restarts the request.
     */
    private int gpsCountUpdates = 0;
    /**
     * Location fixes received since the last start; reaching maxLocationFixes marks the location
     * fixed and stops updates.
     */
    private int locationCountFixed = 0;

    /**
     * Starting values only; onResume overwrites all three from preferences before it starts
     * updates.
     */
    private int maxLocationFixes = 4;
    private int maxGpsUpdates = 50;
    private int bestLocationMethod = Common.LOCBEST_METHOD_ACCURACY;

    private ImageButton menu_ib;
    private ImageButton location_list_ib;
    private ImageButton location_save_ib;
    private ImageButton location_startstop_ib;
    private ImageButton map_ib;

    private TextView latitude_tv;
    private TextView longitude_tv;
    private TextView sat_fixed_tv;
    private TextView sat_inview_tv;
    private TextView sat_found_tv;
    private TextView updates_fix_tv;
    private TextView altitude_tv;
    private TextView accuracy_tv;
    private TextView gps_onoff_tv;
    private TextView updates_total_tv;
    private TextView loc_time_tv;
    private TextView statustext_tv;

    private LinearLayout satellites_panel_ll;

    private String strNotAvailable;

    /**
     * Application context stored in onCreate; getAppContext returns null until the first onCreate
     * has run.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before anything else in onCreate, so calls made during the rest of creation can
        // already use getAppContext.
        MainActivity.appContext = getApplicationContext();

        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the inflated layout and the theme
        // attributes read below use it.
        setTheme(Common.getTheme(this));
        Common.isLanguageChanged(this, "");

        EdgeToEdge.enable(this);

        setContentView(R.layout.activity_main);
        // apply system bar insets as padding of the root view
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_v), (v, insets) -> {
            // Padding the root by the system bar sizes keeps content out from under the status and
            // navigation bars, since EdgeToEdge lets the window draw behind them.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        if (savedInstanceState != null) {
            // keep the saved state to compare theme and language in onResume()
            mySavedInstanceState = savedInstanceState;
        }

        sharedPreferences = Common.refreshPreferences(this);

        menu_ib = findViewById(R.id.menu_ib);
        menu_ib.setOnClickListener(onMenuClicked);

        location_list_ib = findViewById(R.id.location_list_ib);
        location_list_ib.setOnClickListener(onLocationListClicked);

        location_save_ib = findViewById(R.id.location_save_ib);
        location_save_ib.setOnClickListener(onLocationSaveClicked);

        location_startstop_ib = findViewById(R.id.location_startstop_ib);
        location_startstop_ib.setOnClickListener(onLocationStartStopClicked);

        map_ib = findViewById(R.id.map_ib);
        map_ib.setOnClickListener(onMapClicked);

        // Placeholder text shown in every value field that has no data.
        strNotAvailable = getResources().getString(R.string.txt_not_available);

        // LCD font
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/LCDMU___.TTF");

        latitude_tv = findViewById(R.id.latitude_tv);
        latitude_tv.setTypeface(font);

        longitude_tv = findViewById(R.id.longitude_tv);
        longitude_tv.setTypeface(font);

        sat_fixed_tv = findViewById(R.id.sat_fixed_tv);
        sat_fixed_tv.setTypeface(font);

        sat_inview_tv = findViewById(R.id.sat_inview_tv);
        sat_inview_tv.setTypeface(font);

        sat_found_tv = findViewById(R.id.sat_found_tv);
        sat_found_tv.setTypeface(font);

        updates_fix_tv = findViewById(R.id.updates_fix_tv);
        updates_fix_tv.setTypeface(font);

        altitude_tv = findViewById(R.id.altitude_tv);
        altitude_tv.setTypeface(font);

        accuracy_tv = findViewById(R.id.accuracy_tv);
        accuracy_tv.setTypeface(font);

        gps_onoff_tv = findViewById(R.id.gps_onoff_tv);
        gps_onoff_tv.setTypeface(font);

        updates_total_tv = findViewById(R.id.updates_total_tv);
        updates_total_tv.setTypeface(font);

        loc_time_tv = findViewById(R.id.loc_time_tv);

        statustext_tv = findViewById(R.id.statustext_tv);

        // satellites panel on the left
        satellites_panel_ll = findViewById(R.id.satellites_panel_ll);
        // The panel starts empty; a SatellitePanel built on this layout is created at each start
        // of updates.
        Common.removeChildViews(satellites_panel_ll);

        // !!! Nécessaire facilite l'accès au service globalement dans nos code
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Interface de retour de données de traitement asynchrone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only the callback matching the running API level is created, and
            // setGnssGpsStatusListeners registers the same one, so the two checks must stay in
            // step.
            createGnssStatusCallback();
        } else {
            createGpsStatusListener();
        }

        // Without fine location permission, the status listener is registered later, from
        // onRequestPermissionsResult after a grant; with permission, it is registered at once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            setGnssGpsStatusListeners();
        }

        // Initialiser les couleurs des textview par les attributs du thème
        colorLocationValueNormal = Common.getThemeColor(this, R.attr.colorLocationValueNormal);
        // Both colours must be read before the display calls below, which tint every value field
        // with them.
        colorLocationValueUnavail = Common.getThemeColor(this, R.attr.colorLocationValueUnavail);

        // Affiche les données contenu à l'intérieur des textview
        // par local display all textview
        setBestLocation(null);
        // Affiche les textvue de satellite par default non available
        // show All satellite
        showLocationUpdatesCount();
        // Zero counts put the not-available text in each satellite field until the first status
        // event arrives.
        showSatellitesStatus(0, 0, 0);

        restoreSavedInstanceValues(savedInstanceState);

        // Shows GPS on or off, and disables the start/stop button while GPS is off.
        showGpsEnabled();

    }

    /* ***********************************************************
     *
     * GPS Location controls region
     *
     ************************************************************/

    private LocationObject bestLocation = null;
    /**
     * Static, so shared by every instance; refreshed from the current theme in each onCreate.
     */
    private static int colorLocationValueNormal;
    private static int colorLocationValueUnavail;

    /**
     * Replaced by a new empty stack on each start of updates; null until the first start.
     */
    private LocationStack locationStack;

    /**
     * Rebuilt by prepareAppMenu each time the menu is opened.
     */
    private MkPopupMenu mkPopupMenu;

    /**
     * Modes for setStartStopMode: disabled greys the button out, stop shows the stop icon while
     * updates run, and start shows the start icon while they are stopped.
     */
    private final int startstopDisabled = -1;
    private final int startstopStop = 0;
    private final int startstopStart = 1;

    /**
     * Null until a fix arrives, and null again after a new start or a save.
     */
    public LocationObject getBestLocation() {
        return bestLocation;
    }

    /**
     * Définit et imprime sur la fiche "Emplacement ..." la valeur
     * la mieux calculée dans la méthode
     * getBestLocationFromStack()
     *
     * @param location
     */
    public void setBestLocation(LocationObject location) {
        // The map button is tinted and enabled only for a non-null location, so the map handler
        // runs only when a best location is set.
        bestLocation = location;
        showLocationValues(location != null ? location.getLocation() : null);
        map_ib.setColorFilter(location != null ? colorLocationValueNormal : colorLocationValueUnavail);
        Common.enableView(map_ib, (location != null));
    }

    /**
     * Calcul de la meeuleure valeur de localisation selon les préférence
     * Point central de calcul de la localisation
     *
     * @return LocationObject
     */


    private LocationObject getBestLocationFromStack() {
        // Default result: a bestLocationMethod matching neither case below keeps the most accurate
        // entry.
        LocationObject locationObject = locationStack.getBestByAccuracy();
        switch (bestLocationMethod) {
            case Common.LOCBEST_METHOD_ACCURACY:
                locationObject = locationStack.getBestByAccuracy();
                break;
            case Common.LOCBEST_METHOD_LASTUPD:
                locationObject = locationStack.getBestByLast();
                break;
        }

        // Publishes the choice to the display as a side effect, so callers get the value and the
        // refreshed fields together.
        setBestLocation(locationObject);
        return locationObject;

    }

    /**
     * Notifications sur le statut des satellites pour les version plus ou egal 7.0
     */
    GnssStatus.Callback mGnssStatusCallback;

    private void newGnssStatusCallback() {
        // Ralisation de méthodes et définition des paramètres de l'interface
        Common.LogD(TAG, "new GnssStatus.Callback() called");
        mGnssStatusCallback = new GnssStatus.Callback() {
            // Activer un nouveau goupe positions satellitaires
            @Override
            public void onStarted() {
                super.onStarted();
            }
            // Désactiver un nouveau goupe positions satellitaires
            @Override
            public void onStopped() {
                super.onStopped();
            }
            // Receive the first fix request computation TTFF
            // TTFF - Time To First Fix
            @Override
            public void onFirstFix(int ttffMillis) {
                super.onFirstFix(ttffMillis);
            }
            // Recevoir un rapport d'un nouvel état de la constellation
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                super.onSatelliteStatusChanged(status);
            }
        };
    }

    GpsStatus.Listener gpsStatusListener;

    private void createGpsStatusListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Created only below API 24, matching the branch in onCreate; on newer levels the
            // field stays null.
            gpsStatusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    // The full status is fetched on every event, although only the satellite
                    // branch uses it.
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    if (event == GpsStatus.GPS_EVENT_STARTED) {
                        // GPS started
                        showGpsStatus(R.string.status_searching);
                    } else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                        Common.LogD(TAG, "GPS_EVENT_SATELLITE_STATUS");
                        // Only events before a fix add to the counter, so it stops growing once
                        // the location is fixed.
                        if (!isLocationFixed()) gpsCountUpdates++;

                        // Example with maxGpsUpdates 70: the 70th counted event gives 70 >= 70,
                        // and the restart resets the counter to zero.
                        if (checkGpsUpdated()) {
                            restartActiveUpdates();
                        }
                        // Counts for the status fields are every satellite in view, those with a
                        // signal above zero, and those used in the fix. For example, three
                        // satellites with SNR 0, 25 and 30, one of them used, give 3, 2 and 1.
                        int totalCount = 0;
                        int foundCount = 0;
                        int usedCount = 0;

                        Iterable<GnssGpsSatellite> list = GnssGpsSatellite.getIterableSatellites(gpsStatus.getSatellites());

                        satellitePanel.updateSatellites(list);

                        if (list != null) {
                            for (GnssGpsSatellite satellite : list) {
                                totalCount++;
                                if (satellite.usedInFix()) usedCount++;
                                if (satellite.getSnr() > 0) foundCount++;
                            }
                        }
                        showSatellitesStatus(totalCount, foundCount, usedCount);
                        showLocationUpdatesCount();

                    } else if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
                        // FIX received
                        showGpsStatus(R.string.status_calcbest);
                    }
                }
            };
        }
    }

    GnssStatus.Callback gnssStatusCallback;

    private void createGnssStatusCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Created only on API 24 and above; the same object is later registered and
            // unregistered, so it must stay the same while registered.
            gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    // Engine start shows the searching status; onStopped leaves the status text as
                    // it is.
                    showGpsStatus(R.string.status_searching);
                }

                @Override
                public void onStopped() {
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    // The first fix switches the status to calculating while more fixes are
                    // collected toward maxLocationFixes.
                    showGpsStatus(R.string.status_calcbest);
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // Same counting and restart rule as the older listener, applied to the
                    // GnssStatus report.
                    if (!isLocationFixed()) gpsCountUpdates++;

                    if (checkGpsUpdated()) restartActiveUpdates();
                    int totalCount = 0;
                    int foundCount = 0;
                    int usedCount = 0;

                    // Satellites are read straight from the report passed in, so no extra
                    // LocationManager call is needed.
                    Iterable<GnssGpsSatellite> list = GnssGpsSatellite.getIterableSatellites(status);
                    satellitePanel.updateSatellites(list);

                    if (list != null) {
                        for (GnssGpsSatellite satellite : list) {
                            totalCount++;
                            if (satellite.usedInFix()) usedCount++;
                            if (satellite.getSnr() > 0) foundCount++;
                        }
                    }

                    showSatellitesStatus(totalCount, foundCount, usedCount);
                    showLocationUpdatesCount();
                }
            };
        }
    }

    /**
     * Установка слушателей изменения статуса спутников GPS и ГЛОНАСС
     */
    private void setGnssGpsStatusListeners() {
        // Registers whichever listener onCreate created for this API level; it is called from
        // onCreate when permission is held, or after a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.registerGnssStatusCallback(gnssStatusCallback);
        } else {
            locationManager.addGpsStatusListener(gpsStatusListener);
        }
    }

    /**
     * Removes the same object that was registered above; called from onDestroy.
     */
    private void unsetGnssGpsStatusListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        } else {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
    }

    /**
     * Получение одиночного значения от сети
     */
    private void singleUpdateFromNetwork() {
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return;
        LocationListener networkListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                showLocationValues(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkListener, null);

    }

    /**
     * Отображение значений координат в TextView
     *
     * @param location
     */
    private void showLocationValues(Location location) {
        // A null location sets all five fields to the not-available text; the chosen colour is
        // then applied to all five in one place.
        int color;
        if (location != null) {
            color = colorLocationValueNormal;
            loc_time_tv.setText(Common.toDateTimeString(location.getTime()));
            String prv = location.getProvider();
            int provResId = R.string.provider_unknown;
            if (prv.equals(LocationManager.GPS_PROVIDER)) {
                provResId = R.string.provider_gps;
            } else if (prv.equals(LocationManager.NETWORK_PROVIDER)) {
                provResId = R.string.provider_network;
            } else if (prv.equals(LocationManager.PASSIVE_PROVIDER)) {
                provResId = R.string.provider_passive;
            }

            // FORMAT_DEGREES gives decimal degrees, for example 12.34567, rather than degrees and
            // minutes.
            latitude_tv.setText(location.convert(location.getLatitude(), Location.FORMAT_DEGREES));
            longitude_tv.setText(location.convert(location.getLongitude(), Location.FORMAT_DEGREES));
            // Altitude and accuracy are in metres, shown with one decimal in the default locale;
            // for example, 35.27 shows as 35.3.
            altitude_tv.setText(String.format("%.1f", location.getAltitude()));
            accuracy_tv.setText(String.format("%.1f", location.getAccuracy()));
        } else {
            color = colorLocationValueUnavail;
            loc_time_tv.setText(strNotAvailable);
            latitude_tv.setText(strNotAvailable);
            longitude_tv.setText(strNotAvailable);
            altitude_tv.setText(strNotAvailable);
            accuracy_tv.setText(strNotAvailable);
        }
        loc_time_tv.setTextColor(color);
        latitude_tv.setTextColor(color);
        longitude_tv.setTextColor(color);
        altitude_tv.setTextColor(color);
        accuracy_tv.setTextColor(color);
    }

    /**
     * Отображение количества пар координат, полученных от LocationListener
     */
    private void showLocationUpdatesCount() {
        // Progress is shown as count/limit: 12 status events with maxGpsUpdates 70 gives 12/70,
        // and zero shows the not-available text.
        if (gpsCountUpdates > 0) {
            updates_total_tv.setText(gpsCountUpdates + "/" + maxGpsUpdates);
            updates_total_tv.setTextColor(colorLocationValueNormal);
        } else {
            updates_total_tv.setText(strNotAvailable);
            updates_total_tv.setTextColor(colorLocationValueUnavail);
        }
        if (locationCountFixed > 0) {
            updates_fix_tv.setText(locationCountFixed + "/" + maxLocationFixes);
            updates_fix_tv.setTextColor(colorLocationValueNormal);
        } else {
            updates_fix_tv.setText(strNotAvailable);
            updates_fix_tv.setTextColor(colorLocationValueUnavail);
        }
    }

    // Colored message for GPS status
    private void showGpsStatus(int resId) {
        // By default, normal text sits on the value background. The fixed status inverts the two
        // colours, and waiting for GPS uses the GPS-off colour for the text.
        int fgColor = colorLocationValueNormal;
        int bgColor = Common.getThemeColor(this, R.attr.colorLocationValueBkg);
        if (resId == R.string.status_fixed) {
            bgColor = colorLocationValueNormal;
            fgColor = Common.getThemeColor(this, R.attr.colorLocationValueBkg);
        } else if (resId == R.string.status_waitinggps) {
            fgColor = Common.getThemeColor(this, R.attr.colorGpsOffBkg);
        }
        statustext_tv.setTextColor(fgColor);
        statustext_tv.setBackgroundColor(bgColor);
        statustext_tv.setText(resId);
    }

    /**
     * Отображение количества поисковых спутников и спутников с фиксацией координат
     *
     * @param iNumSatellitesInView
     * @param iNumSatellitesFound
     * @param iNumSatellitesFixed
     */
    private void showSatellitesStatus(int iNumSatellitesInView, int iNumSatellitesFound, int iNumSatellitesFixed) {
        // Each count is shown independently, and zero or less shows the not-available text.
        if (iNumSatellitesInView > 0) {
            sat_inview_tv.setText("" + iNumSatellitesInView);
            sat_inview_tv.setTextColor(colorLocationValueNormal);
        } else {
            sat_inview_tv.setText(strNotAvailable);
            sat_inview_tv.setTextColor(colorLocationValueUnavail);
        }
        if (iNumSatellitesFound > 0) {
            sat_found_tv.setText("" + iNumSatellitesFound);
            sat_found_tv.setTextColor(colorLocationValueNormal);
        } else {
            sat_found_tv.setText(strNotAvailable);
            sat_found_tv.setTextColor(colorLocationValueUnavail);
        }
        if (iNumSatellitesFixed > 0) {
            sat_fixed_tv.setText("" + iNumSatellitesFixed);
            sat_fixed_tv.setTextColor(colorLocationValueNormal);
        } else {
            sat_fixed_tv.setText(strNotAvailable);
            sat_fixed_tv.setTextColor(colorLocationValueUnavail);
        }
    }

    /**
     * Проверка провайдера на включенность
     *
     * @return
     */
    private boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Отображение включен ли GPS
     */
    private boolean showGpsEnabled() {
        // Only the off branch changes the status text; when GPS is on, the status set elsewhere
        // stays.
        boolean enabled = isGpsEnabled();
        if (enabled) {
            gps_onoff_tv.setText(getResources().getString(R.string.txt_on));
            gps_onoff_tv.setBackgroundColor(Common.getThemeColor(this, R.attr.colorGpsOnBkg));
        } else {
            gps_onoff_tv.setText(getResources().getString(R.string.txt_off));
            gps_onoff_tv.setBackgroundColor(Common.getThemeColor(this, R.attr.colorGpsOffBkg));

            showGpsStatus(R.string.status_waitinggps);
        }
        // The start/stop button is usable only while GPS is enabled.
        location_startstop_ib.setEnabled(enabled);
        return enabled;
    }

    /**
     * Перезапуск получения координат GPS
     */
    private void restartActiveUpdates() {
        // The stop must come first because setActiveGpsUpdates ignores a call that does not change
        // the state. Stop then start clears the counters and the stack and reissues the request.
        // When updates are already stopped, the first call does nothing.
        setActiveGpsUpdates(false);
        setActiveGpsUpdates(true);
    }

    private boolean activeGpsUpdates = false;

    /**
     * Активация получения координат
     */
    public boolean isActiveGpsUpdates() {
        return activeGpsUpdates;
    }

    public void setActiveGpsUpdates(boolean b) {
        // A call that matches the current state returns at once, so repeated stops from onStop,
        // onDestroy and the listener have no effect.
        if (activeGpsUpdates != b) {
            // The flag is set before anything else, so the delayed request below and any nested
            // call see the new state.
            activeGpsUpdates = b;
            // Updates still start with GPS off, after the error is shown.
            if (b && !isGpsEnabled()) {
                Common.showError(this, getString(R.string.info_gps_is_off));
            }
            if (b) {
                // While updates run, the button offers stop; while they are stopped, it offers
                // start.
                setStartStopMode(startstopStop);
            } else {
                setStartStopMode(startstopStart);
            }

            if (b) {
                // A fresh start drops the old best location, stack, satellite panel and counters,
                // and clears the fixed flag, which also disables saving.
                setBestLocation(null);
                locationStack = new LocationStack();

                satellitePanel = new SatellitePanel(this, satellites_panel_ll);

                gpsCountUpdates = 0;
                locationCountFixed = 0;
                showLocationUpdatesCount();
                setLocationFixed(false);

                // The interval preference is in seconds with a default of 3, turned into 3000 ms
                // for the request; a non-numeric value throws NumberFormatException here.
                int freq = Integer.valueOf(sharedPreferences.getString(getString(R.string.pref_calc_interval_key),"3"));
                final int requestFreq = freq*1000;

                try {
                    showGpsStatus(R.string.status_startingupdates);
                    // The Handler is bound to the looper of the calling thread, and that thread
                    // runs the delayed request.
                    Handler h = new Handler();
                        // The GPS request runs 1.5 s after the start; after a stop within that
                        // window it is not made, so no listener outlives the stop.
                        h.postDelayed(new Runnable() {
                            public void run() {
                                if (!isActiveGpsUpdates()) return;
                                try {
                                    // A minimum distance of 0 means every timed fix is delivered.
                                    // Any exception from the request is caught and dropped, and
                                    // then no updates arrive.
                                    locationManager.requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER,
                                            requestFreq,
                                            0,
                                            locationListener);
                                } catch (Exception e) {
                                }
                            }
                        }, 1500);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Removing the listener stops the fixes; when the stop came from reaching the fix
                // limit, the fixed status is shown again.
                locationManager.removeUpdates(locationListener);
                if(isLocationFixed()){
                    showGpsStatus(R.string.status_fixed);
                }
            }
        }
    }

    /**
     * Receives GPS fixes while updates are active and drives the fix count toward the stop.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each fix is wrapped with id -1 and empty strings before it joins the stack.
            LocationObject locationObject = new LocationObject(location, -1, "", "");
            Common.LogD(TAG, locationObject.toString());
            locationStack.add(locationObject);
            LocationObject newLoc = getBestLocationFromStack();
            setBestLocation(newLoc);
            // Example with maxLocationFixes 5: the fifth fix makes the count 5, checkLocationFixed
            // holds, and updates stop.
            locationCountFixed++;
            showLocationUpdatesCount();

            if (checkLocationFixed()) {
                // координаты получены
                setLocationFixed(true);
                // Fixed is set before stopping, so the stop branch keeps the fixed status.
                setActiveGpsUpdates(false);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Provider changes refresh the on/off field; enabling switches the button to stop
            // mode, and disabling greys it out.
            showGpsEnabled();
            setStartStopMode(startstopStop);
            Common.LogD(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            showGpsEnabled();
            setStartStopMode(startstopDisabled);
            Common.LogD(TAG, "onProviderDisabled: " + provider);
        }
    };

    /**
     * Запрашивает разрешение необходимые для работы приложения
     */
    private void requestLocationPermission() {
        // When the system says a rationale is due, the explanation dialog comes first and the
        // request follows from its button; otherwise the request goes out directly. The answer
        // arrives in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Common.showInfoDlg(this, getString(R.string.msg_need_location_perm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
                }
            });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    public boolean isLocationFixed() {
        return locationFixed;
    }

    /**
     * Установка признака "достигнута фиксация местоположения"
     *
     * @param b
     */
    public void setLocationFixed(boolean b) {
        // Saving is allowed only for a fixed location; the status text changes only when fixed is
        // set to true.
        locationFixed = b;
        int color = locationFixed ? colorLocationValueNormal : colorLocationValueUnavail;
        if (locationFixed) showGpsStatus(R.string.status_fixed);
        location_save_ib.setColorFilter(color);
        Common.enableView(location_save_ib, locationFixed);
    }

    /**
     * Проверка превышения счетчика фиксации местоположения установленного по умолчанию
     *
     * @return
     */
    private boolean checkLocationFixed() {
        // Uses >= so reaching the limit exactly counts, for example 5 fixes against a limit of 5.
        return locationCountFixed >= maxLocationFixes;
    }

    /**
     * Проверка превышения счетчика GPS-сигналов установленного по умолчанию
     *
     * @return
     */
    private boolean checkGpsUpdated() {
        // Same >= rule for status events, for example 70 events against a limit of 70.
        return gpsCountUpdates >= maxGpsUpdates;
    }

    private boolean locationFixed = false;

    /* ***********************************************************
     *
     * Main settings preferences
     *
     ************************************************************/

    private void prepareAppMenu() {
        // A new popup is built on each call, so items are never added to an old one twice.
        mkPopupMenu = new MkPopupMenu(this, R.layout.menu_container);
        mkPopupMenu.addItem(R.layout.menu_item, R.string.appmenu_settings, R.drawable.ic_settings, null, onMenuSettingsClicked);
        mkPopupMenu.addItem(R.layout.menu_item, R.string.ei_title_exportimport, R.drawable.ic_exportimport, null, onMenuExportImportClicked);
        mkPopupMenu.addItem(R.layout.menu_item, R.string.appmenu_about, R.drawable.ic_info, null, onMenuAboutClicked);
    }

    /**
     * Отображение значка Start/Stop
     *
     * @param mode
     */
    private void setStartStopMode(int mode) {
        // Disabled keeps the current icon and only greys out and disables the button; the other
        // two modes set the icon and colour and enable it.
        switch (mode) {
            case startstopDisabled:
                location_startstop_ib.setColorFilter(Common.getThemeColor(this, R.attr.colorLocationValueUnavail));
                location_startstop_ib.setEnabled(false);
                break;
            case startstopStop:
                location_startstop_ib.setImageResource(R.drawable.ic_stop);
                location_startstop_ib.setColorFilter(Common.getThemeColor(this, R.attr.colorGpsOffBkg));
                location_startstop_ib.setEnabled(true);
                break;
            case startstopStart:
                location_startstop_ib.setImageResource(R.drawable.ic_start);
                location_startstop_ib.setColorFilter(Common.getThemeColor(this, R.attr.colorGpsOnBkg));
                location_startstop_ib.setEnabled(true);
                break;
        }
    }

    /**
     * Сохраняет координаты в БД приложения
     * Возвращает идентификатор записи
     *
     * @param location
     * @return
     */
    private long saveToDB(Location location) {
        // The location is saved with its fix time as its text, then the list screen opens with the
        // new row id under dbid. Clearing the best location disables the map button and makes the
        // next onResume start updates again. A null location saves nothing and returns -1.
        if (location != null) {
            long id_database = LocationDB.getInstance(this).
                    addLocation(new LocationObject(location, -1,
                            Common.toDateTimeString(location.getTime()), ""));
            Intent it = new Intent(this, ActivityLocationListAndView.class);
            it.putExtra("dbid", id_database);
            startActivity(it);
            setBestLocation(null);
            return id_database;
        }
        return -1;
    }

    private void createDemoData() {
        ExampleData exampleData = new ExampleData(this);
        exampleData.createExampleDB();
        // commit writes the first-launch flag synchronously before onResume goes on.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("firstlaunch", false);
        editor.commit();
    }

    private SatellitePanel satellitePanel;

    /* ***********************************************************
     *
     * Dialogs, Callbacks etc..
     *
     ************************************************************/

    // Invoque automatiquement à la réception d'un tableau de permission suite à la décliration demande
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fine location request code is handled. An empty result array, as when the
        // request is interrupted, counts as a denial.
        switch (requestCode) {
            case REQUEST_ACCESS_FINE_LOCATION: {
                // Il teste la demande à partir du permissions tableau de demande
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    // On a grant, the status listener is registered and updates are started, or
                    // restarted if they were already running.
                    setGnssGpsStatusListeners();
                    restartActiveUpdates();
                } else {
                    // Without permission the screen cannot work, so the dialog's button finishes
                    // the activity.
                    Common.showInfoDlg(this, getString(R.string.msg_no_location_perm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
                return;
            }
        }

    }

    /* ***********************************************************
     *
     * Activity Lifecycle functions region
     *
     ************************************************************/

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // refresh whole activity to apply new theme and language
        if (mySavedInstanceState != null) {
            // The bundle holds the theme and language from when state was last saved, so returning
            // from Settings with a changed value rebuilds the screen by relaunching its own
            // intent.
            String lang = mySavedInstanceState.getString(getString(R.string.pref_language_key), "");
            if (mySavedInstanceState.getInt(getString(R.string.pref_theme_key)) != Common.getTheme(this)
                    || Common.isLanguageChanged(this, lang)) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }

        // Initialize database with example data if the application is started for the first time
        if (Common.isFirstLaunch(this)) {
            createDemoData();
        }

        // Keep srceen ON
        boolean keepscreen = sharedPreferences.getBoolean(getString(R.string.pref_keepscreen_key), true);
        // Keep-screen-on defaults to true.
        if (keepscreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Параметры расчета локации
        String method = sharedPreferences.getString(getString(R.string.pref_calc_bestmethod_key), "1");
        // Preferences are stored as strings and parsed here, with defaults of "1", 70 attempts and
        // 5 fixes; a non-numeric value throws NumberFormatException.
        bestLocationMethod = Integer.valueOf(method);
        maxGpsUpdates = Integer.valueOf(sharedPreferences.getString(getString(R.string.pref_calc_attempts_key), "70"));
        maxLocationFixes = Integer.valueOf(sharedPreferences.getString(getString(R.string.pref_calc_fixes_key), "5"));
        showGpsEnabled();

        // A held best location is only redisplayed; otherwise a new search starts, including on
        // the first resume after onCreate.
        if (getBestLocation() == null) {
            setActiveGpsUpdates(true);
        } else {
            showLocationValues(getBestLocation().getLocation());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Updates stop whenever the screen is not visible; onResume starts them again only when no
        // best location is held.
        setActiveGpsUpdates(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setActiveGpsUpdates(false);
        // Status listeners stay registered across stop and resume and are removed only here.
        unsetGnssGpsStatusListeners();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ceci est appelé à chaque fois que le menu est révélé
        // pour refléter en continue l'état de l'application
        prepareAppMenu();
        // Shows the custom popup instead; returning false keeps the standard options menu from
        // appearing.
        mkPopupMenu.show(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        return false;
    }

    // показать главное меню
    private OnClickListener onMenuClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is anchored to the menu button.
            prepareAppMenu();
            mkPopupMenu.show(menu_ib);
        }
    };

    private OnClickListener onMenuSettingsClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(MainActivity.this, Settings.class);
            startActivity(it);
            mkPopupMenu.dismiss();
        }
    };

    private OnClickListener onMenuExportImportClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(MainActivity.this, ExportImportActivity.class);
            startActivity(it);
            mkPopupMenu.dismiss();
        }
    };

    private OnClickListener onMenuAboutClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Common.aboutWindowShow(MainActivity.this);
            mkPopupMenu.dismiss();
        }
    };

    private OnClickListener onMapClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reached only while the map button is enabled, which setBestLocation allows only for
            // a non-null best location.
            Common.showOnMap(MainActivity.this, getBestLocation().toGMapLinkString());
        }
    };

    private OnClickListener onLocationListClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(MainActivity.this, ActivityLocationListAndView.class);
            startActivity(it);
        }
    };

    private OnClickListener onLocationStartStopClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles updates; starting with GPS off shows an error first but still starts.
            boolean running = isActiveGpsUpdates();
            if(!running && !isGpsEnabled()){
                Common.LogD(TAG, "onLocationStartStopClicked active: "+running+"  isGpsEnabled() "+isGpsEnabled());
                Common.showError(MainActivity.this, getString(R.string.info_gps_is_off));
            }
            setActiveGpsUpdates(!running);
        }
    };

    private OnClickListener onLocationSaveClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The best entry is recomputed from the stack at save time; the button is enabled only
            // once a location is fixed.
            Location location = getBestLocationFromStack().getLocation();
            saveToDB(location);
        }
    };

    private void noImportImplemented(Intent it) {
        String filename = "";
        Bundle extras = it.getExtras();
        if (extras != null) {
            Uri fileuri = (Uri) extras.get(Intent.EXTRA_STREAM);
            if (fileuri != null) {
                filename = fileuri.getLastPathSegment();
            }
        }
        showInfoDlgFinish(getString(R.string.app_name) + ". " +
                getString(R.string.ei_import) + ".\n\n" +
                getString(R.string.err_import_wrongformat) + "\n" + filename);
    }

    private void showInfoDlgFinish(String msg) {
        Common.showInfoDlgDismiss(this, msg, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // сохранение значений в параметрах outState
        outState.putInt(getString(R.string.pref_theme_key), Common.getTheme(this));
        // Theme and language are saved for the comparison in onResume, and the bundle is also kept
        // in mySavedInstanceState.
        outState.putString(getString(R.string.pref_language_key),
                sharedPreferences.getString(getString(R.string.pref_language_key), ""));
        mySavedInstanceState = outState;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keeps the restored bundle for the same onResume comparison.
        mySavedInstanceState = savedInstanceState;
    }

    // This method does nothing in this application.
    private void restoreSavedInstanceValues(Bundle savedInstanceState) {
    }
}
