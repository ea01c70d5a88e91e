/*
 * Shows one stored location record from LocationDB and lets the user view it in full or compact
 * form, edit its name and note, open it on a map, share it in one of several export formats, or
 * delete it. newInstance puts the record id and the starting view mode into the arguments.
 * onCreate loads the record from those arguments, and onViewCreated binds the widgets, applies the
 * mode and fills in the values. setViewMode is the single place that decides which widgets show,
 * and it must run only after onViewCreated has bound them. The host activity has to implement
 * OnLViewFragmentListener, which onAttach enforces, and it is told about saved edits, deletions
 * and every change of mode.
 */
package com.dratalio.android.locationmarker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that present this fragment must implement the
 * {@link OnLViewFragmentListener} interface
 * to handle interaction events.
 */
public class LocationViewFragment extends Fragment {
    public static final String EXTRA_CHECKED_POS = "EXTRA_CHECKED_POS";
    private static final String EXTRA_DBID = "EXTRA_DBID";
    /**
     * Put on the share intent in text mode, holding the record name plus an extension such as
     * ".txt" or ".url".
     */
    public static final String EXTRA_TEXT_FILE_NAME = "EXTRA_TEXT_FILE_NAME";
    /**
     * Used both as the argument key from newInstance and as the saved-state key in
     * onSaveInstanceState, so the two sources are read the same way.
     */
    private static final String EXTRA_VIEW_MODE = "EXTRA_VIEW_MODE";
    private static final String SIEXTRA_EDITOR_RID = "SIEXTRA_EDITOR_RID";
    private static final String SIEXTRA_EDITOR_TXT = "SIEXTRA_EDITOR_TXT";
    private static final String SIEXTRA_EDITOR_POS_S = "SIEXTRA_EDITOR_POS_S";
    private static final String SIEXTRA_EDITOR_POS_E = "SIEXTRA_EDITOR_POS_E";

    /**
     * VIEW shows everything read-only with the edit, map and menu buttons. COMPACT also hides the
     * GPS and note sections and the edit button. EDIT swaps the title and note for editors and
     * shows only done and cancel.
     */
    public static final int LV_VIEWMODE_VIEW = 1;
    public static final int LV_VIEWMODE_COMPACT = 2;
    public static final int LV_VIEWMODE_EDIT = 3;

    private static final String TAG = "LViewFrag___ ";

    private LinearLayout location_view_root_ll;
    private TextView title_tv;
    private EditText title_et;
    private TextView datetime_tv;
    private TextView latitude_tv;
    private TextView longitude_tv;
    private TextView altitude_tv;
    private TextView accuracy_tv;
    private TextView note_tv;
    private EditText note_et;

    private LinearLayout namevalues_ll;
    private LinearLayout datevalues_ll;
    private LinearLayout gpsvalues_ll;
    private LinearLayout notevalues_ll;

    private ImageButton edit_ib;
    private ImageButton done_ib;
    private ImageButton cancel_ib;
    private ImageButton map_ib;
    private ImageButton menu_ib;

    /**
     * Rebuilt on every menu click, so each item handler dismisses the popup that was shown last.
     */
    private MkPopupMenu mkPopupMenu;

    private LocationDB locationDB;

    /**
     * Set in onAttach and cleared in onDetach, which is why every callback checks it for null
     * first.
     */
    private OnLViewFragmentListener mListener;


    private View.OnClickListener onEditClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setViewMode(LV_VIEWMODE_EDIT);
        }
    };

    /**
     * saveChangesToDB already switches to VIEW, so VIEW is set twice here and the listener hears
     * onLViewViewModeChanged twice.
     */
    private View.OnClickListener onDoneClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveChangesToDB();
            setViewMode(LV_VIEWMODE_VIEW);
        }
    };

    /**
     * Leaves locationObject untouched. The editors are reloaded from the record the next time EDIT
     * is entered, so discarded text does not come back.
     */
    private View.OnClickListener onCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setViewMode(LV_VIEWMODE_VIEW);
        }
    };

    private View.OnClickListener onMapClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOnMap();
        }
    };

    /**
     * Shared by both editors. After each change in either field, Done is enabled only while the
     * title or the note differs from the stored record. For example, typing one character and then
     * deleting it restores the original text and disables Done again.
     */
    private TextWatcher editWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Common.enableView(done_ib, isEditedTextChanged());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Builds a fresh popup with three items (delete, share, about) and anchors it to the menu
     * button.
     */
    private View.OnClickListener onMenuClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mkPopupMenu = new MkPopupMenu(getContext(), R.layout.menu_container);
            mkPopupMenu.addItem(R.layout.menu_item, R.string.llm_delete, R.drawable.ic_delete, null, onMenuDeleteClicked);
            mkPopupMenu.addItem(R.layout.menu_item, R.string.appmenu_share_single, R.drawable.ic_share, null, onMenuShareClicked);
            mkPopupMenu.addItem(R.layout.menu_item, R.string.appmenu_about, R.drawable.ic_info, null, onMenuInfoClicked);
            mkPopupMenu.show(menu_ib);
        }
    };

    private View.OnClickListener onMenuDeleteClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mkPopupMenu.dismiss();
            deleteLocationObj();
        }
    };

    private View.OnClickListener onMenuShareClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mkPopupMenu.dismiss();
            askForFormat();
        }
    };


    private View.OnClickListener onMenuInfoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mkPopupMenu.dismiss();
            Common.aboutWindowShow(getContext());
        }
    };


    /**
     * -1 means "not set yet". setLocationObject treats any negative id as "no record" and hides
     * the view.
     */
    private int viewMode = -1;
    private long locationObjectID = -1;
    private LocationObject locationObject = null;


    public LocationViewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LocationViewFragment.
     */
    public static LocationViewFragment newInstance(long locationObjID, int vm) {
        // Values go into the arguments Bundle rather than fields, so the framework can give them
        // back when it recreates the fragment.
        LocationViewFragment fragment = new LocationViewFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_DBID, locationObjID);
        args.putInt(EXTRA_VIEW_MODE, vm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set on the context here, before onCreateView inflates the layout.
        getContext().setTheme(Common.getTheme(getContext()));

        locationDB = LocationDB.getInstance(getContext());

        // The record is loaded here so that locationObject is ready when onViewCreated calls
        // showLocationValues.
        if (getArguments() != null) {
            locationObjectID = getArguments().getLong(EXTRA_DBID);
            locationObject = locationDB.readLocation(locationObjectID);
            viewMode = getArguments().getInt(EXTRA_VIEW_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.location_view_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // One typeface from the app assets, shared by the four numeric GPS fields below.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/LCDMU___.TTF");

        location_view_root_ll = view.findViewById(R.id.location_view_root_ll);

        title_tv = view.findViewById(R.id.title_tv);
        title_et = view.findViewById(R.id.title_et);
        title_et.addTextChangedListener(editWatcher);


        datetime_tv = view.findViewById(R.id.datetime_tv);

        latitude_tv = view.findViewById(R.id.latitude_tv);
        latitude_tv.setTypeface(font);

        longitude_tv = view.findViewById(R.id.longitude_tv);
        longitude_tv.setTypeface(font);

        altitude_tv = view.findViewById(R.id.altitude_tv);
        altitude_tv.setTypeface(font);

        accuracy_tv = view.findViewById(R.id.accuracy_tv);
        accuracy_tv.setTypeface(font);

        note_tv = view.findViewById(R.id.note_tv);
        note_et = view.findViewById(R.id.note_et);
        note_et.addTextChangedListener(editWatcher);


        namevalues_ll = view.findViewById(R.id.namevalues_ll);
        datevalues_ll = view.findViewById(R.id.datevalies_ll);
        gpsvalues_ll = view.findViewById(R.id.gpsvalues_ll);
        notevalues_ll = view.findViewById(R.id.notevalues_ll);

        edit_ib = view.findViewById(R.id.edit_ib);
        edit_ib.setOnClickListener(onEditClicked);

        done_ib = view.findViewById(R.id.done_ib);
        done_ib.setOnClickListener(onDoneClicked);

        cancel_ib = view.findViewById(R.id.cancel_ib);
        cancel_ib.setOnClickListener(onCancelClicked);

        map_ib = view.findViewById(R.id.map_ib);
        map_ib.setOnClickListener(onMapClicked);

        menu_ib = view.findViewById(R.id.menu_ib);
        menu_ib.setOnClickListener(onMenuClicked);

        // Uses the mode from the arguments. After recreation, onActivityCreated runs later and
        // replaces it with the saved mode.
        setViewMode(getArguments().getInt(EXTRA_VIEW_MODE));

        showLocationValues();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive callbacks, rather than skipping them silently
        // later.
        if (context instanceof OnLViewFragmentListener) {
            mListener = (OnLViewFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLocationViewFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current mode, not the one from the arguments. A user who switched to EDIT
        // therefore comes back in EDIT after recreation.
        outState.putInt(EXTRA_VIEW_MODE, getViewMode());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onViewCreated, so the saved mode wins over the argument mode applied
            // there.
            setViewMode(savedInstanceState.getInt(EXTRA_VIEW_MODE));

        }
    }

    /**
     * Returns false when no record is loaded, which keeps Done disabled.
     */
    private boolean isEditedTextChanged() {
        if (locationObject != null) {
            return (!(locationObject.getName().equals(title_et.getText().toString())) ||
                    !(locationObject.getNote().equals(note_et.getText().toString())));
        } else {
            return false;
        }
    }

    /**
     * Does nothing before the view exists, when the root layout is still null. With no record, it
     * hides the whole root layout. Altitude and accuracy are shown with one decimal through "%.1f"
     * in the default locale; for example, 123.456 becomes "123.5".
     */
    private void showLocationValues() {

        if (location_view_root_ll != null) {
            location_view_root_ll.setVisibility(locationObject != null ? View.VISIBLE : View.GONE);

            if (locationObject != null) {
                Location loc = locationObject.getLocation();

                title_tv.setText(locationObject.getName());
                datetime_tv.setText(Common.toDateTimeString(loc.getTime()));
                latitude_tv.setText(Location.convert(loc.getLatitude(), Location.FORMAT_DEGREES));
                longitude_tv.setText(Location.convert(loc.getLongitude(), Location.FORMAT_DEGREES));
                altitude_tv.setText(String.format("%.1f", loc.getAltitude()));
                accuracy_tv.setText(String.format("%.1f", loc.getAccuracy()));

                note_tv.setText(locationObject.getNote());
            }
        }
    }

    /**
     * Expects locationObject to be non-null. The steps run in order: copy the editor text into the
     * object, persist it, refresh the read-only views, leave edit mode, then report the record id
     * to the host.
     */
    public void saveChangesToDB() {

        locationObject.setName(title_et.getText().toString());
        locationObject.setNote(note_et.getText().toString());
        locationDB.updateLocation(locationObject);
        Common.showInfo(getContext(), getString(R.string.msg_location_updated));

        showLocationValues();
        setViewMode(LV_VIEWMODE_VIEW);

        if (mListener != null) {
            mListener.onLViewLocationEdited(locationObject.getID());
        }

    }

    /**
     * Hands the record's map-link string to Common, which opens it.
     */
    public void showOnMap() {
        Common.showOnMap(getContext(), locationObject.toGMapLinkString());
    }

    /**
     * Lets the host switch to another record without recreating the fragment. The current view
     * mode is kept; only the shown values change.
     */
    public void setLocationObject(long locationObjectID) {
        this.locationObjectID = locationObjectID;
        if (locationObjectID >= 0) {
            this.locationObject = locationDB.readLocation(locationObjectID);
        } else {
            this.locationObject = null;
        }
        showLocationValues();
    }

    public long getLocationObjectID() {
        return locationObjectID;
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Each widget's visibility is worked out from the mode alone. For a value outside the three
     * constants, such as the initial -1, the GPS and note sections stay visible but every title,
     * editor and button is hidden.
     */
    public void setViewMode(int vm) {
        viewMode = vm;
        gpsvalues_ll.setVisibility(getViewMode()!=LV_VIEWMODE_COMPACT?View.VISIBLE:View.GONE);
        notevalues_ll.setVisibility(getViewMode()!=LV_VIEWMODE_COMPACT?View.VISIBLE:View.GONE);

        title_tv.setVisibility(getViewMode()==LV_VIEWMODE_VIEW||getViewMode()==LV_VIEWMODE_COMPACT?View.VISIBLE:View.GONE);
        title_et.setVisibility(getViewMode()==LV_VIEWMODE_EDIT?View.VISIBLE:View.GONE);

        note_tv.setVisibility(getViewMode()==LV_VIEWMODE_VIEW?View.VISIBLE:View.GONE);
        note_et.setVisibility(getViewMode()==LV_VIEWMODE_EDIT?View.VISIBLE:View.GONE);

        // Puts the cursor in the title editor as soon as edit mode starts.
        if (getViewMode()==LV_VIEWMODE_EDIT) {
            title_et.requestFocus();
        }

        edit_ib.setVisibility(getViewMode()==LV_VIEWMODE_VIEW?View.VISIBLE:View.GONE);
        done_ib.setVisibility(getViewMode()==LV_VIEWMODE_EDIT?View.VISIBLE:View.GONE);
        cancel_ib.setVisibility(getViewMode()==LV_VIEWMODE_EDIT?View.VISIBLE:View.GONE);

        map_ib.setVisibility(getViewMode()==LV_VIEWMODE_VIEW||getViewMode()==LV_VIEWMODE_COMPACT?View.VISIBLE:View.GONE);
        menu_ib.setVisibility(getViewMode()==LV_VIEWMODE_VIEW||getViewMode()==LV_VIEWMODE_COMPACT?View.VISIBLE:View.GONE);

        // The editors are refilled from the record on every entry into EDIT. This fires
        // editWatcher, and because both texts then match the record, Done starts out disabled.
        if (getViewMode()==LV_VIEWMODE_EDIT) {
            title_et.setText(locationObject.getName());
            note_et.setText(locationObject.getNote());
        }

        // Also fires for the first mode set in onViewCreated, because onAttach has already set the
        // listener by then.
        if (mListener != null) {
            mListener.onLViewViewModeChanged(getViewMode());
        }
    }


    /**
     * The one-element array lets the anonymous list listener record the choice, since captured
     * locals must be effectively final. The first item is preselected, so pressing OK without a
     * choice picks position 0.
     */
    private void askForFormat() {
        final int[] selectedNdx = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.ei_export_format_title));
        builder.setSingleChoiceItems(R.array.export_format_choice_view, selectedNdx[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedNdx[0] = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // maps the chosen list position to the export format code used by shareTo
                switch (selectedNdx[0]) {
                    case 0:
                        shareTo(ExportImport.EXPORT_FORMAT_KML);
                        break;
                    case 1:
                        shareTo(ExportImport.EXPORT_FORMAT_CSV);
                        break;
                    case 2:
                        shareTo(ExportImport.EXPORT_FORMAT_GPX);
                        break;
                    case 3:
                        shareTo(ExportImport.EXPORT_FORMAT_TXT);
                        break;
                    case 4:
                        shareTo(ExportImport.EXPORT_FORMAT_GMAP);
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Builds an ACTION_SEND intent for the loaded record and opens a chooser for it. KML, CSV and
     * GPX are written to a cache file and attached as a stream. TXT and the map link are sent as
     * inline text.
     */
    private void shareTo(int exportFormat) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Carries the record id and the format code on the intent together with the content.
        intent.putExtra("dbid", locationObjectID);
        intent.putExtra("EXPORT_FORMAT_KEY", exportFormat);

        String exportData = null;
        ExportImport importExport = new ExportImport(getContext());
        // Clears the cache folder first, so only the file written below is left in it.
        importExport.clearCacheFolder();

        // Default extension for plain text. Only the map-link case changes it, to ".url".
        String ext = ".txt";

        try {
            String fileCacheName = null;
            switch (exportFormat) {
                case ExportImport.EXPORT_FORMAT_KML: { // KML
                    exportData = importExport.kmlGetExportContent(locationObject);
                    fileCacheName = importExport.saveStringToCache(exportData, locationObject.getName(), ".kml");
                    break;
                }
                case ExportImport.EXPORT_FORMAT_CSV: { // CSV
                    exportData = importExport.csvGetExportContent(locationObject);
                    fileCacheName = importExport.saveStringToCache(exportData, locationObject.getName(), ".csv");
                    break;
                }
                case ExportImport.EXPORT_FORMAT_GMAP: { // map link
                    ext = ".url";
                    exportData = locationObject.getName() + "\n" + locationObject.toGMapLinkString();
                    break;
                }
                case ExportImport.EXPORT_FORMAT_GPX: { // GPX
                    exportData = importExport.gpxPoint(locationObject);
                    fileCacheName = importExport.saveStringToCache(exportData, locationObject.getName(), ".gpx");
                    break;
                }
                case ExportImport.EXPORT_FORMAT_TXT: { // plain text
                    exportData = locationObject.toTextString();
                }
            }
            if (fileCacheName != null) {
                File exportFile = new File(fileCacheName);
                intent.setType("application/*");
                intent.putExtra(Intent.EXTRA_STREAM, ExportImport.getExportUri(getContext(), exportFile));
            } else {
                intent.setType("text/*");
                intent.putExtra(EXTRA_TEXT_FILE_NAME, locationObject.getName() + ext);
                intent.putExtra(Intent.EXTRA_TEXT, exportData);
            }

        } catch (IOException e) {
            e.printStackTrace();
            Common.showError(getContext(), getString(R.string.err_file_write));
            return;
        }
        // Both branches share this chooser, which Common builds with a localized title.
        startActivity(Common.getCustomChooser(getActivity(), intent, getString(R.string.ei_share_to)));
    }

    /**
     * Asks for confirmation in a dialog titled with the record name. Only "yes" deletes the record
     * by id and then tells the host.
     */
    public void deleteLocationObj() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(locationObject.getName());
        builder.setMessage(R.string.msg_quest_delete_location);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                locationDB.deleteLocation(locationObject.getID());
                if (mListener != null) {
                    mListener.onLViewDeleteLocation();
                }
                Common.showInfo(getContext(), getString(R.string.msg_location_deleted));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();

    }


    /**
     * Goes straight to the format dialog when write-storage permission is already granted.
     * Otherwise it requests the permission, first showing an explanation when the system says one
     * should be shown. The outcome arrives in onRequestPermissionsResult.
     */
    public void checkPermission() {

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Common.showInfoDlg(getActivity(), getString(R.string.msg_need_storage_perm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Prompt the user once explanation has been shown
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Common.REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Common.REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            askForFormat();
        }
    }

    /**
     * On a grant it continues to the format dialog. On a denial it shows the no-permission notice
     * only when no rationale is to be shown, the state Android reports once the user has blocked
     * further prompts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Common.REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty result array, as with a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    askForFormat();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Common.showInfoDlg(getActivity(), getString(R.string.msg_no_storage_perm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                }
                return;
            }
        }
    }


    public void edit() {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnLViewFragmentListener {
        /**
         * Called with the database id of the record after its edited name and note are saved.
         */
        void onLViewLocationEdited(long dbItemID);
        /**
         * Called after the record is removed from the database; no id is passed.
         */
        void onLViewDeleteLocation();
        /**
         * Called on every setViewMode call, including repeats of the same mode.
         */
        void onLViewViewModeChanged(int newViewMode);
    }
}
