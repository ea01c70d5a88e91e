/*
 * Shows the saved locations in a single-choice ListView fed by a CursorAdapter, with a title
 * filter, a sort order kept in shared preferences, and three row layouts (normal, compact, title
 * only). getCursor builds every list query, updates the "shown/total" counter, passes each cursor
 * to the host and hands its query settings to ListItemPositioner. ListItemPositioner runs its own
 * copy of the query to find the selected database ID's new row, so the checked row and highlight
 * follow a record across filter and sort changes. The host activity must implement
 * OnLListFragmentListener. The views from onViewCreated and the positioner from onCreate must both
 * exist before getCursor runs.
 */
package com.dratalio.android.locationmarker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class LocationListFragment extends Fragment {
    private static final String TAG = "LListFrag___ ";

    /**
     * Row layouts read by bindView: NORMAL shows all sections, COMPACT hides the coordinate,
     * altitude and note rows, and TITLE also hides the date row.
     */
    public static final int LL_VIEWMODE_NORMAL = 1;
    public static final int LL_VIEWMODE_COMPACT = 2;
    public static final int LL_VIEWMODE_TITLE = 3;

    /**
     * Key used for the factory argument, the saved instance state and the share intent extra.
     */
    public static final String EXTRA_CHECKED_POS = "EXTRA_CHECKED_POS";
    private static final String EXTRA_SELECTED_DBID = "EXTRA_SELECTED_DBID";
    /**
     * Key used both in saved instance state and in shared preferences, where readViewMode reads it
     * and setViewMode(mode, true) writes it.
     */
    private static final String EXTRA_VIEW_MODE = "EXTRA_VIEW_MODE";
    /**
     * Holds the ListView's own saved state (scroll position), both in saved instance state and as
     * a share intent extra.
     */
    private static final String LLIST_STATE_KEY = "LLIST_STATE_KEY";
    private static final String LLIST_FILTER_KEY = "llist_filter";

    /**
     * Set in onAttach and cleared in onDetach, so each callback below checks it for null first.
     */
    private OnLListFragmentListener mListener;

    private LocationDB locationDB;
    private SharedPreferences sharedPreferences;

    /**
     * Replaced by refreshLocationList; its cursor is swapped with changeCursor so the old cursor
     * is closed.
     */
    private LocationCursorAdapter locationCursorAdapter = null;

    /**
     * Created in onCreate, before any view exists, because getCursor reports its query settings to
     * it on every call.
     */
    private ListItemPositioner listItemPositioner = null;

    private EditText bottom_filter_et;
    /**
     * Title filter passed to LocationDB.queryLocation; null until the first keystroke, then the
     * edit text's full contents.
     */
    private String titleFilter = null;
    private ImageButton menu_ib;
    private ListView location_list_lv;
    private TextView rec_count_tv;
    /**
     * Rebuilt on each menu-button click, so the item handlers always dismiss the popup that is
     * currently shown.
     */
    private MkPopupMenu mkPopupMenu;

    /**
     * Theme colour for the row whose database ID matches the positioner's selection.
     */
    private int colorListSelected;

    // parameters
    private long argSelectedDbID = -1;
    /**
     * Row to check once the list is first filled; -1 means none, and it is set only from the
     * factory argument.
     */
    private int argCheckedPosition = -1;
    private int viewMode = LL_VIEWMODE_NORMAL;


    /**
     * Callbacks to the host. The cursor passed to onLListViewCursorChanged belongs to whoever
     * calls getCursor, and some of those callers close it right after counting rows.
     */
    public interface OnLListFragmentListener {
        public void onLListViewModeChanged(int viewMode);
        public void onLListViewCursorChanged(Cursor cursor);
        public void onLListViewCheckedChanged(long dbID, int position);  // when selected location changed then send current dbID
        public void onLListLocationItemClicked(long id);    // send dbID of locationObj where click
        public void onLListDeleteLocation();
    }


    /**
     * Requeries on every change, so the list and the counter always match the current text.
     */
    TextWatcher onFilterTextChanged = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            titleFilter = s.toString();
            // Each keystroke runs a new query filtered by title; the adapter closes the old one.
            locationCursorAdapter.changeCursor(getCursor());
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };


    /**
     * Records the clicked row in the positioner before the host hears of it, so the highlight and
     * the stored selection are already updated.
     */
    private AdapterView.OnItemClickListener onLocationItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The adapter's row id is the location's database ID, because CursorAdapter takes ids
            // from the cursor's _id column.
            listItemPositioner.setPositions(id, position);
            if (mListener != null)
                mListener.onLListLocationItemClicked(id);
        }
    };


    /**
     * Long press opens a two-item menu for the pressed record, looked up again by its database ID.
     */
    private AdapterView.OnItemLongClickListener onLocationItemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            final LocationObject locationObject = locationDB.readLocation(id);
            Common.LogD(TAG, "onLocationItemLongClick: " + locationObject);

            // show menu with delete option
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

            builderSingle.setTitle(locationObject.getName());

            // The item index follows the order of R.array.list_row_menu: 0 opens the location on a
            // map and 1 asks to delete it.
            builderSingle.setItems(R.array.list_row_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Common.LogD(TAG, "onLocationItemLongClick: " + which);
                    switch (which) {
                        case 0: // view on GMap
                            Common.showOnMap(getContext(), locationObject.toGMapLinkString());
                            break;
                        case 1: // delete
                            deleteLocationObj(locationObject);
                            break;
                    }
                }
            });
            AlertDialog alertDialog = builderSingle.create();
            alertDialog.show();

            // Returning true consumes the long press, so the normal item click does not fire as
            // well.
            return true;
        }
    };


    /**
     * Puts the view mode in the arguments, which onViewCreated reads when there is no saved state;
     * onCreate does not read the ID put here.
     */
    public static LocationListFragment newInstance(long selectedDbID, int viewMode) {
        LocationListFragment f = new LocationListFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_SELECTED_DBID, selectedDbID);
        args.putInt(EXTRA_VIEW_MODE, viewMode);
        f.setArguments(args);
        return f;
    }


    /**
     * Gives no view mode, so onViewCreated falls back to the mode stored in preferences; for
     * example, newInstance(5) checks row 5 after the first fill.
     */
    public static LocationListFragment newInstance(int checkedPosition) {
        LocationListFragment f = new LocationListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_CHECKED_POS, checkedPosition);
        f.setArguments(args);
        return f;
    }


    public LocationListFragment() {
        // Required empty public constructor
    }


    /**
     * Sets up the database, the preferences and the theme colour, then reads the saved state or
     * the factory argument. The positioner is created last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before any row is inflated, so theme attributes such as
        // colorListSelected resolve against it.
        getContext().setTheme(Common.getTheme(getContext()));
        locationDB = LocationDB.getInstance(getContext());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        colorListSelected = Common.getThemeColor(getContext(), R.attr.colorListSelected);

        // Saved state wins over the arguments. After a rotation, for example, argCheckedPosition
        // stays -1 and the positioner restores the checked row instead.
        if (savedInstanceState != null) {
            argSelectedDbID = savedInstanceState.getLong(EXTRA_SELECTED_DBID, -1);
        } else if (getArguments() != null) {
            if (getArguments().containsKey(EXTRA_CHECKED_POS)) argCheckedPosition = getArguments().getInt(EXTRA_CHECKED_POS, -1);
        }


        // The positioner takes the saved ID, position and list state here. onActivityCreated
        // passes the same bundle again.
        listItemPositioner = new ListItemPositioner();
        listItemPositioner.setSavedInstanceState(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.location_list_fragment, container, false);
    }


    /**
     * Finds the views and attaches the listeners, then fills the list. Every view used by
     * getCursor has to be found before the first query.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        bottom_filter_et = view.findViewById(R.id.bottom_filter_et);
        bottom_filter_et.addTextChangedListener(onFilterTextChanged);

        menu_ib = view.findViewById(R.id.menu_ib);
        menu_ib.setOnClickListener(onMenuClicked);

        rec_count_tv = view.findViewById(R.id.rec_count_tv);

        location_list_lv = view.findViewById(R.id.location_list_lv);
        // Single choice lets setItemChecked in the positioner mark exactly one row.
        location_list_lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        location_list_lv.setOnItemClickListener(onLocationItemClick);
        location_list_lv.setOnItemLongClickListener(onLocationItemLongClick);
        // The ListView shows this view by itself whenever the adapter has no rows.
        location_list_lv.setEmptyView(view.findViewById(R.id.empty_list_tv));

        // Saved state takes precedence over the arguments; without either the stored mode is used.
        // This also runs refreshLocationList before the checked position is applied below.
        setViewMode(savedInstanceState != null ? savedInstanceState.getInt(EXTRA_VIEW_MODE)
                : getArguments().getInt(EXTRA_VIEW_MODE, readViewMode()));

        refreshLocationList();

        // Applied only after the adapter is set, because setCheckedPosition moves a cursor to this
        // row and reads its ID.
        if (argCheckedPosition >= 0) listItemPositioner.setCheckedPosition(argCheckedPosition);

    }


    //  listener interface to the host activity
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot take the callbacks.
        if (context instanceof OnLListFragmentListener) {
            mListener = (OnLListFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLListFragmentListener");
        }

    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the callbacks stop after detach.
        mListener = null;
    }


    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onResume() {
        super.onResume();

        // Restores the ListView's saved scroll state once the list has been filled.
        listItemPositioner.adjustPosition();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These four values are read back by onCreate, onViewCreated and
        // ListItemPositioner.setSavedInstanceState.
        outState.putInt(EXTRA_VIEW_MODE, getViewMode());
        outState.putLong(EXTRA_SELECTED_DBID, listItemPositioner.getDatabaseID());
        outState.putInt(EXTRA_CHECKED_POS, listItemPositioner.getCheckedPosition());
        // Saves the ListView's own state, which adjustPosition restores in onResume.
        outState.putParcelable(LLIST_STATE_KEY, location_list_lv.onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes the bundle to the positioner again; a null bundle leaves its fields as they are.
        listItemPositioner.setSavedInstanceState(savedInstanceState);
    }


    public int getViewMode() {
        return viewMode;
    }


    /**
     * Changes the mode for this fragment only, without writing it to preferences.
     */
    public void setViewMode(int viewMode) {
        setViewMode(viewMode, false);
    }


    /**
     * Sets the mode, stores it in preferences when dbWrite is true, rebuilds the list and tells
     * the host. bindView only hides row sections and never shows them again, so the list is
     * rebuilt with a new adapter and fresh rows.
     */
    public void setViewMode(int newViewMode, boolean dbWrite) {
        viewMode = newViewMode;
        // commit writes synchronously, so readViewMode sees the new value right away.
        if (dbWrite) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(EXTRA_VIEW_MODE, viewMode);
            editor.commit();
        }
        // Rebuilds with a new adapter, so every row is inflated and bound again under the new
        // mode.
        refreshLocationList();
        if (mListener != null) mListener.onLListViewModeChanged(viewMode);
    }


    /**
     * Returns NORMAL when no mode has been stored yet.
     */
    public int readViewMode() {
        return sharedPreferences.getInt(EXTRA_VIEW_MODE, LL_VIEWMODE_NORMAL);
    }


    /**
     * The new cursor is made before the positioner is handed the new adapter, so
     * setQueryParameters inside getCursor still sees the previous adapter. On the very first fill
     * there is no previous adapter, and the positioner skips repositioning.
     */
    public void refreshLocationList() {
        if (locationCursorAdapter != null) locationCursorAdapter.changeCursor(null);   // closes the old cursor
        locationCursorAdapter = new LocationCursorAdapter(getContext(), getCursor());
        location_list_lv.setAdapter(locationCursorAdapter);
        // Points the positioner at the list again and picks up the new adapter from it.
        listItemPositioner.setLocation_list_lv(location_list_lv);
    }


    /**
     * Reads the same default preferences file as the sharedPreferences field. A missing key reads
     * as 0.
     */
    private SortValues getResourceSortValues() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int sortType = defaultSharedPreferences.getInt("llistsort", 0);
        int sortDirect = defaultSharedPreferences.getInt("llistsortdesc", 0);
        return new SortValues(sortType, sortDirect);
    }


    /**
     * A negative argument leaves that setting unchanged, and it returns false only when both are
     * negative. For example, (-1, d) writes only the direction d.
     */
    private boolean setResourceSortValues(int sortType, int sortDirect) {
        if (sortType < 0 && sortDirect < 0) return false;       // nothing to change
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        if (sortType >= 0) editor.putInt("llistsort", sortType);
        if (sortDirect >= 0) editor.putInt("llistsortdesc", sortDirect);
        editor.commit();
        return true;
    }


    /**
     * Colour for a row's background, chosen in bindView by comparing IDs.
     */
    private int getItemBkgColor(boolean selected) {
        int backgroundColor;
        if (selected) {
            backgroundColor = colorListSelected;
        } else {
            // The top byte of this colour value is zero, so its alpha is zero and the row
            // background is fully transparent.
            backgroundColor = 0xffffff;
        }
        return backgroundColor;
    }

    // current cursor - not conflict with listItemPosition cursor
    private Cursor getCursor() {
        // Maps the stored sort type to a column name; an unknown type or the "none" type leaves
        // the clause null, so no order is applied.
        int sortType = sharedPreferences.getInt("llistsort", 0);
        String qSortClause = null;
        switch (sortType) {
            case Common.LLIST_SORT_DATE:
                qSortClause = "ltime";
                break;
            case Common.LLIST_SORT_TITLE:
                qSortClause = "lname";
                break;
            case Common.LLIST_SORT_ALTITUDE:
                qSortClause = "altitude";
                break;
            case Common.LLIST_SORT_LATITUDE:
                qSortClause = "latitude";
                break;
            case Common.LLIST_SORT_LONGITUDE:
                qSortClause = "longitude";
                break;
            default:
                qSortClause = null;
                break;
        }

        // Descending only when the stored direction equals LLIST_SORT_DESC; any other value, the
        // default 0 included, sorts ascending.
        boolean qSortDescend = (sharedPreferences.getInt("llistsortdesc", 0) == Common.LLIST_SORT_DESC);

        SQLiteDatabase db = locationDB.getReadableDatabase();
        // The caller owns the returned cursor and must close it, either directly or through
        // changeCursor.
        Cursor cursor = db.rawQuery(LocationDB.queryLocation(titleFilter, qSortClause, qSortDescend), null);
        // Gives the positioner the same filter and sort. If they differ from its last query, it
        // requeries and moves the selection to the selected ID's new row.
        listItemPositioner.setQueryParameters(titleFilter, qSortClause, qSortDescend);
        long totalCount = locationDB.totalRecordCount(db);
        // Shows matching rows over all rows; for example, a filter matching 3 of 10 records shows
        // "3/10".
        rec_count_tv.setText(String.format("%d/%d", cursor.getCount(), totalCount));

        // The host gets every cursor made here, including the ones used only for counting.
        if (mListener != null) mListener.onLListViewCursorChanged(cursor);

        return cursor;
    }


    /**
     * Requeries with the current filter and sort; changeCursor closes the adapter's previous
     * cursor.
     */
    public void swapCursor() {
        Cursor cursor = getCursor();
        locationCursorAdapter.changeCursor(cursor);
    }


    /**
     * Makes the next getCursor reposition the selection even if the filter and sort are unchanged.
     */
    public void turnOffDetectQueryChanges() {
        listItemPositioner.turnOffDetectQueryChanges();
    }


    /**
     * Asks for confirmation and deletes only on "yes".
     */
    public void deleteLocationObj(final LocationObject locationObject) {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());

        builderSingle.setTitle(locationObject.getName());
        builderSingle.setMessage(R.string.msg_quest_delete_location);

        builderSingle.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Deletes by database ID. The list is not requeried here; only the host is told.
                locationDB.deleteLocation(locationObject.getID());
                if (mListener != null) mListener.onLListDeleteLocation();
                Common.showInfo(getContext(), getString(R.string.msg_location_deleted));
            }
        });
        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        builderSingle.show();
    }


    /**
     * Invoked when the menu button is clicked.
     */
    private View.OnClickListener onMenuClicked = new View.OnClickListener() {
        public void onClick(View v) {
            getMkPopupMenu();
            showMenu();
        }
    };


    /**
     * Tag used to find the compact menu item again and reach its checkbox.
     */
    private final String MENU_ITEM_COMPACT_TAG = "MENU_ITEM_COMPACT_TAG";


    /**
     * Builds a new popup each time. The compact toggle is left out in title mode, so the item
     * indices shift by one between the two layouts.
     */
    public MkPopupMenu getMkPopupMenu() {
        mkPopupMenu = new MkPopupMenu(getContext(), R.layout.menu_container);

        // add menuitems
        if (getViewMode() != LL_VIEWMODE_TITLE) {
            // The checkbox is set from the current mode so the popup opens showing it.
            mkPopupMenu.addItem(R.layout.menu_item_llcompact, MENU_ITEM_COMPACT_TAG, onMenuCompactClicked);
            CheckBox compact_view_cb = mkPopupMenu.findByTag(MENU_ITEM_COMPACT_TAG).findViewById(R.id.compact_view_cb);
            compact_view_cb.setChecked(getViewMode() == LL_VIEWMODE_COMPACT);
        }
        // Sort, share and about are added in that order; the index-based disabling below depends
        // on that order.
        mkPopupMenu.addItem(R.layout.menu_item, R.string.appmenu_sort, R.drawable.ic_sort, null, onMenuSortClicked);
        mkPopupMenu.addItem(R.layout.menu_item, R.string.appmenu_share_single, R.drawable.ic_share, null, onMenuShareClicked);
        mkPopupMenu.addItem(R.layout.menu_item, R.string.appmenu_about, R.drawable.ic_info, null, onMenuInfoClicked);

        // disable menu if no records
        Cursor countCursor = getCursor();
        // The count comes from a fresh cursor that is closed right away; it reflects the current
        // filter.
        int count = countCursor.getCount();
        countCursor.close();
        // With no rows, every item except "about" is disabled. The indices are 0 to 2 with the
        // compact item present, and 0 to 1 without it.
        if (count <= 0) {
            if (getViewMode() != LL_VIEWMODE_TITLE) {
                Common.enableView(mkPopupMenu.findByIndex(0), false); // compact
                Common.enableView(mkPopupMenu.findByIndex(1), false); // sort
                Common.enableView(mkPopupMenu.findByIndex(2), false); // share
            } else {
                Common.enableView(mkPopupMenu.findByIndex(0), false); // sort
                Common.enableView(mkPopupMenu.findByIndex(1), false); // share
            }
        }

        return mkPopupMenu;
    }


    /**
     * Anchors the popup at the menu button.
     */
    private void showMenu() {
        mkPopupMenu.show(menu_ib);
    }


    /**
     * Opens the format choice; sharing itself starts only after OK in that dialog.
     */
    private View.OnClickListener onMenuShareClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            askForFormat();
            mkPopupMenu.dismiss();
        }
    };


    /**
     * Toggles between normal and compact and stores the choice.
     */
    private View.OnClickListener onMenuCompactClicked = new View.OnClickListener() {
        @Override
        public void onClick(View menuItem) {
            int newViewMode;
            CheckBox compact_view_cb = menuItem.findViewById(R.id.compact_view_cb);
            // For example, COMPACT goes to NORMAL and NORMAL goes to COMPACT.
            newViewMode = getViewMode() == LL_VIEWMODE_COMPACT ? LL_VIEWMODE_NORMAL : LL_VIEWMODE_COMPACT;
            // Reads the mode before it changes, so the box ends up checked exactly when the new
            // mode is COMPACT.
            compact_view_cb.setChecked(getViewMode() != LL_VIEWMODE_COMPACT);

            // Passing true writes the mode to preferences, so readViewMode returns it the next
            // time the fragment starts.
            setViewMode(newViewMode, true);
            mkPopupMenu.dismiss();
        }
    };


    /**
     * Dismisses the popup before opening the about window.
     */
    private View.OnClickListener onMenuInfoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View menuItem) {
            mkPopupMenu.dismiss();
            Common.aboutWindowShow(getContext());
        }
    };


    /**
     * Dismisses the popup and opens a freshly built sort dialog.
     */
    private View.OnClickListener onMenuSortClicked = new View.OnClickListener() {
        @Override
        public void onClick(View menuItem) {
            mkPopupMenu.dismiss();
            sortDialog().show();
        }
    };


    /**
     * Builds a dialog preset from the stored sort values. OK saves the chosen values and
     * requeries; cancel changes nothing.
     */
    public Dialog sortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.location_list_sort, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.llsort_dlg_title);

        // Maps the checked radio button to a sort constant. If none is checked, the sort type
        // stays LLIST_SORT_NONE.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                RadioGroup loclistsort_group = dialogView.findViewById(R.id.loclistsort_group);
                // Returns -1 when no button in the group is checked.
                int checkedId = loclistsort_group.getCheckedRadioButtonId();
                int sortType = Common.LLIST_SORT_NONE;
                if (checkedId == R.id.loclistsort_none) sortType = Common.LLIST_SORT_NONE;
                else if (checkedId == R.id.loclistsort_date) sortType = Common.LLIST_SORT_DATE;
                else if (checkedId == R.id.loclistsort_title) sortType = Common.LLIST_SORT_TITLE;
                else if (checkedId == R.id.loclistsort_latitude) sortType = Common.LLIST_SORT_LATITUDE;
                else if (checkedId == R.id.loclistsort_longitude) sortType = Common.LLIST_SORT_LONGITUDE;
                else if (checkedId == R.id.loclistsort_altitude) sortType = Common.LLIST_SORT_ALTITUDE;

                int sortDirect =  Common.LLIST_SORT_ASCEND;        // ascend
                CheckBox loclistsort_check = dialogView.findViewById(R.id.loclistsort_descend);
                if (loclistsort_check.isChecked()) sortDirect = Common.LLIST_SORT_DESC;  // descend

                // Both values are written, so the type and the direction are replaced together.
                setResourceSortValues(sortType, sortDirect);

                // The new cursor also makes the positioner move the selection to the selected ID's
                // new row under the new order.
                locationCursorAdapter.changeCursor(getCursor()); // cursor is sorted at getCursor()
            }
        });

        // Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // set default rows
        SortValues sortValues = getResourceSortValues();
        // Starts from "none", so an unknown stored type still leaves one button checked.
        RadioButton rb = dialogView.findViewById(R.id.loclistsort_none); // none

        switch (sortValues.sortType) {
            case Common.LLIST_SORT_NONE:
                rb = dialogView.findViewById(R.id.loclistsort_none); // none
                break;
            case Common.LLIST_SORT_DATE:
                rb = dialogView.findViewById(R.id.loclistsort_date); // date
                break;
            case Common.LLIST_SORT_TITLE:
                rb = dialogView.findViewById(R.id.loclistsort_title); // title
                break;
            case Common.LLIST_SORT_ALTITUDE:
                rb = dialogView.findViewById(R.id.loclistsort_altitude); // altitude
                break;
            case Common.LLIST_SORT_LATITUDE:
                rb = dialogView.findViewById(R.id.loclistsort_latitude); // latitude
                break;
            case Common.LLIST_SORT_LONGITUDE:
                rb = dialogView.findViewById(R.id.loclistsort_longitude); // longitude
                break;
        }
        // Presets the dialog from preferences, so it opens showing the current sort.
        rb.setChecked(true);

        // Checked only when the stored direction equals LLIST_SORT_DESC.
        CheckBox cb = dialogView.findViewById(R.id.loclistsort_descend);
        cb.setChecked(sortValues.sortDirect == Common.LLIST_SORT_DESC);

        return builder.create();
    }


    // allow choice export format and continue when button 'OK' is pressed
    private void askForFormat() {
        // A one-element array lets the anonymous listener change the choice, because captured
        // locals must be effectively final in Java.
        final int []selectedNdx = {0};
        // The count comes from a fresh cursor, closed once counted.
        Cursor countCursor = getCursor();
        int locationCount = countCursor.getCount();
        countCursor.close();
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());

        builderSingle.setTitle(String.format(getString(R.string.ei_export_format_loc_title), locationCount));
        // Starts on index 0; each tap records the new index without closing the dialog.
        builderSingle.setSingleChoiceItems(R.array.export_format_choice_lst, selectedNdx[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedNdx[0] = which;
            }
        });

        builderSingle.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index follows the order of R.array.export_format_choice_lst: 0 KML, 1 CSV, 2
                // database. Any other value shares nothing.
                switch (selectedNdx[0]) {
                    case 0:
                        shareTo(ExportImport.EXPORT_FORMAT_KML);
                        break;
                    case 1:
                        shareTo(ExportImport.EXPORT_FORMAT_CSV);
                        break;
                    case 2:
                        shareTo(ExportImport.EXPORT_FORMAT_DATABASE);
                        break;
                }
            }
        });
        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builderSingle.create();
        alertDialog.show();
    }


    /**
     * Exports every row of the current query, so the file follows the list's filter and sort.
     */
    private void shareTo(int exportFormat) {
        ArrayList<LocationObject> locations = new ArrayList<>();
        // Reads all rows into memory and closes the cursor before checking storage.
        Cursor cursor = getCursor();
        while (cursor.moveToNext()) locations.add(LocationDB.readLocation(cursor));
        cursor.close();

        // Stops with a message when external storage is not mounted.
        if (!ExportImport.isMounted()) {
            Common.showInfoDlg(getContext(), getString(R.string.msg_sd_notmounted));
            return;
        }

        ExportImport exportImport = new ExportImport(getContext());
        // Empties the cache folder before the new export file is written.
        exportImport.clearCacheFolder();

        Intent share = exportImport.sendKmlCsvIntent(locations, exportFormat);
        if (share == null) return;     // the write failed and its error is shown
        // The extras carry the list state, the filter text and the checked row, so a receiver of
        // this intent can restore the list.
        share.putExtra("EXPORT_FORMAT_KEY", exportFormat);
        share.putExtra(LLIST_STATE_KEY, location_list_lv.onSaveInstanceState());
        share.putExtra(LLIST_FILTER_KEY, bottom_filter_et.getText().toString());
        share.putExtra(EXTRA_CHECKED_POS, listItemPositioner.getCheckedPosition());

        // Starts the share through a custom chooser.
        startActivity(Common.getCustomChooser(getActivity(), share, getString(R.string.ei_share_to)));
    }


    /**
     * Goes on to the format choice only when storage write permission is already granted;
     * otherwise asks for it, with an explanation first when the platform says one should be shown.
     */
    public void checkPermission() {
        // When permission is already held, the else branch goes straight to askForFormat.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- dont block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                Common.showInfoDlg(getActivity(), getString(R.string.msg_need_storage_perm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Uses REQUEST_WRITE_EXTERNAL_STORAGE as the request code. onRequestPermissionsResult acts only on
                        // this value.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Common.REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                });

            } else {
                // The result comes back in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Common.REQUEST_WRITE_EXTERNAL_STORAGE);
                // No explanation needed, we can request the permission.
            }

        } else {
            // permission has been granted, continue as usual
            askForFormat();
        }
    }


    /**
     * Handles only the storage request code; other codes fall through and are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A granted result continues the share flow by opening the format choice.
            case Common.REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    askForFormat();

                } else {

                    // When a rationale may still be shown, nothing happens. Otherwise the user has
                    // refused for good, and an info dialog explains why sharing is not possible.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    } else {
                        // The dialog's button only closes it.
                        Common.showInfoDlg(getActivity(), getString(R.string.msg_no_storage_perm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                    }

                    // no permissions granted
                }
                return;
            }

        }
    }


    /**
     * Adapter to link location list to listview
     */

    public class LocationCursorAdapter extends CursorAdapter {
        /**
         * The font is loaded from assets once per adapter; since each refreshLocationList makes a
         * new adapter, it is loaded again on each rebuild.
         */
        Typeface lcdTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/LCDMU___.TTF");
        boolean compactViewMode;

        /**
         * Flag 0 turns off automatic requery; cursors are replaced only through changeCursor.
         */
        public LocationCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        // The newView method is used to inflate a new view and return it
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each new row is inflated from the same layout; the mode-dependent hiding happens in
            // bindView.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.location_list_row, parent, false);
        }

        // The bindView method is used to bind all data to a given view
        // such as setting the text on a textview
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Looks up the row's views on every bind; coordinate, altitude and accuracy fields use
            // the LCD font.
            TextView title_tv = view.findViewById(R.id.title_tv);
            TextView datetime_tv = view.findViewById(R.id.datetime_tv);
            TextView latitude_tv = view.findViewById(R.id.latitude_tv);
            latitude_tv.setTypeface(lcdTypeface);
            TextView longitude_tv = view.findViewById(R.id.longitude_tv);
            longitude_tv.setTypeface(lcdTypeface);
            TextView altitude_tv = view.findViewById(R.id.altitude_tv);
            altitude_tv.setTypeface(lcdTypeface);
            TextView accuracy_tv = view.findViewById(R.id.accuracy_tv);
            accuracy_tv.setTypeface(lcdTypeface);
            TextView note_tv = view.findViewById(R.id.note_tv);

// compact
            if (getViewMode() == LL_VIEWMODE_COMPACT) {
                // hide rows
                title_tv.setSingleLine();
                // Compact rows keep the title on one ellipsized line and hide the coordinates,
                // altitude, accuracy and note.
                title_tv.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout latilong_ll = view.findViewById(R.id.latilong_ll);
                latilong_ll.setVisibility(View.GONE);
                LinearLayout altacc_ll = view.findViewById(R.id.altacc_ll);
                altacc_ll.setVisibility(View.GONE);
                LinearLayout noteLl = view.findViewById(R.id.note_ll);
                noteLl.setVisibility(View.GONE);
            } else if (getViewMode() == LL_VIEWMODE_TITLE) {
                // hide rows
                title_tv.setSingleLine();
                // Title mode hides the same sections as compact mode, plus the date row.
                title_tv.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout latilong_ll = view.findViewById(R.id.latilong_ll);
                latilong_ll.setVisibility(View.GONE);
                LinearLayout altacc_ll = view.findViewById(R.id.altacc_ll);
                altacc_ll.setVisibility(View.GONE);
                LinearLayout noteLl = view.findViewById(R.id.note_ll);
                noteLl.setVisibility(View.GONE);
                LinearLayout datetimeLl = view.findViewById(R.id.datetime_ll);
                datetimeLl.setVisibility(View.GONE);
            }

            // Reads the record at the cursor's current row, which CursorAdapter has already moved
            // to this item's position.
            LocationObject locationObject = LocationDB.readLocation(cursor);
            Location location = locationObject.getLocation();

            // Keeps the record's database ID on the row view.
            view.setTag(new Long(locationObject.getID()));

// Populate fields with extracted properties
            title_tv.setText(locationObject.getName());
            datetime_tv.setText(Common.toDateTimeString(location.getTime()));
            // FORMAT_DEGREES gives decimal degrees as text, such as "48.85837".
            latitude_tv.setText(Location.convert(location.getLatitude(), Location.FORMAT_DEGREES));
            longitude_tv.setText(Location.convert(location.getLongitude(), Location.FORMAT_DEGREES));
            // One decimal place; for example, an altitude of 123.456 shows as "123.5".
            altitude_tv.setText(String.format("%.1f", location.getAltitude()));
            accuracy_tv.setText(String.format("%.1f", location.getAccuracy()));
            note_tv.setText(locationObject.getNote());

            // Highlights the row whose ID matches the positioner's selection. This is why the
            // positioner calls invalidateViews after each change.
            int backgroundColor = getItemBkgColor(locationObject.getID() == listItemPositioner.getDatabaseID());
            view.setBackgroundColor(backgroundColor);
        }
    }


    /**
     * Support functions working with positioning row in listview
     */

    private class ListItemPositioner {
        /**
         * Database ID of the selected record, or -1 for none; it lets the selection follow a
         * record when its row position changes.
         */
        long databaseID = -1;
        /**
         * Row currently checked in the ListView, or -1 for none.
         */
        int checkedPosition = -1;
        /**
         * Set through setLocation_list_lv, which must run before any checked position is applied.
         */
        ListView location_list_lv = null;
        LocationCursorAdapter locationCursorAdapter;
        Bundle savedInstanceState;
        Parcelable locationListState;

        // params for opened query
        String qWhereClause = "";
        /**
         * The query settings from the last repositioning. qWhereClause holds the title filter, and
         * copyCursor reruns the query with these.
         */
        String qSortClause = "";
        boolean qSortDescend = false;
        /**
         * While true, unchanged query settings skip repositioning. Once false, the next
         * setQueryParameters runs anyway and sets it back to true.
         */
        boolean detectQueryChanges = true;
        /**
         * Cursor opened by setQueryParameters; it is closed at the end of that method, and later
         * calls open their own copy.
         */
        Cursor cursor;

        /**
         * Forces one repositioning on the next query, even with the same filter and sort.
         */
        protected void turnOffDetectQueryChanges() {
            detectQueryChanges = false;
        }

        protected long getDatabaseID() {
            return databaseID;
        }


        protected void setDatabaseID(long databaseID) {
            this.databaseID = databaseID;
        }


        protected int getCheckedPosition() {
            return checkedPosition;
        }


        /**
         * Acts only when the position changes. It checks the row, redraws, reads that row's
         * database ID and tells the host.
         */
        protected void setCheckedPosition(final int newPosition) {
            // Setting the same position again does nothing, so the host is not told twice.
            if (checkedPosition != newPosition) {
                checkedPosition = newPosition;
                location_list_lv.setItemChecked(newPosition, true);
                location_list_lv.invalidateViews();     // redraw to display selected item

                // populate databaseID for current position
                Cursor cursor = this.cursor != null && !this.cursor.isClosed() ? this.cursor : copyCursor();   // position at current cursor
                // Moves to the requested row, whose record supplies the new database ID.
                cursor.moveToPosition(newPosition);

                // If no record can be read, the ID becomes -1.
                LocationObject locationObject = LocationDB.readLocation(cursor);
                if (locationObject != null) {
                    databaseID = locationObject.getID();
                } else databaseID = -1;

                // Only a cursor opened here is closed; the one owned by setQueryParameters is left
                // for it to close.
                if (!cursor.equals(this.cursor)) cursor.close();

                // The host gets the ID and position together after each change.
                if (mListener != null) mListener.onLListViewCheckedChanged(databaseID, newPosition);
            }
        }


        // new values
        protected void setPositions(long databaseID, final int newPosition) {
            // The ID is set first; setCheckedPosition then sets it again from the row at
            // newPosition.
            this.databaseID = databaseID;
            setCheckedPosition(newPosition);
        }


        /**
         * Called after each adapter change so the positioner uses the current list and adapter.
         */
        protected void setLocation_list_lv(ListView location_list_lv) {
            this.location_list_lv = location_list_lv;
            // The cast works because refreshLocationList always sets a LocationCursorAdapter.
            locationCursorAdapter = (LocationCursorAdapter) location_list_lv.getAdapter();
        }


        /**
         * Takes the saved selection and list state; a null bundle keeps the current values.
         */
        protected void setSavedInstanceState(Bundle savedInstanceState) {
            this.savedInstanceState = savedInstanceState;
            // Missing keys read as -1, meaning no selection.
            if (savedInstanceState != null) {
                this.locationListState = savedInstanceState.getParcelable(LLIST_STATE_KEY);
                this.databaseID = savedInstanceState.getLong(EXTRA_SELECTED_DBID, -1);
                this.checkedPosition = savedInstanceState.getInt(EXTRA_CHECKED_POS, -1);
            }
        }


        /**
         * Repositions after the query changes. It requeries with the new settings, finds the
         * selected ID's row, checks it, scrolls to it when it is off screen and redraws.
         */
        protected void setQueryParameters(String qWhereClause, String qSortClause, boolean qSortDescend) {
            // Returns early when there is no adapter yet, or when nothing changed and change
            // detection is on. null and "" count as equal, so clearing the filter to an empty
            // string does not requery.
            if (locationCursorAdapter == null || strToEmpty(this.qWhereClause).equals(strToEmpty(qWhereClause)) &&
                    strToEmpty(this.qSortClause).equals(strToEmpty(qSortClause)) &&
                    this.qSortDescend == qSortDescend &&
                    detectQueryChanges) return;  // no refresh when query not changed

            // Turns detection back on, so each forced refresh applies once.
            detectQueryChanges = true;
            // save query
            this.qWhereClause = qWhereClause;
            this.qSortClause = qSortClause;
            this.qSortDescend = qSortDescend;
            // find current position specified by databaseID in new cursor
            cursor = copyCursor();
            // set selected row
            int newPosition = positionByID();
            // If the selected ID is missing from the new rows, the first row is selected. With no
            // rows at all, the checked position becomes -1. For example, filtering out record 42
            // selects row 0.
            if (newPosition < 0 && cursor.getCount() > 0) {
                // not found then select first
                cursor.moveToPosition(0);
                setCheckedPosition(0);
                newPosition = 0;
            } else setCheckedPosition(newPosition);

            // Closes the copy used for the search; later setCheckedPosition calls will see it
            // closed and open their own.
            cursor.close();
            // Scrolls only when the new row is outside the visible range, so a visible selection
            // does not move the list.
            int firstP = location_list_lv.getFirstVisiblePosition();
            int lastP = location_list_lv.getLastVisiblePosition();
            if (newPosition < firstP || newPosition > lastP) {
                location_list_lv.smoothScrollToPosition(newPosition);
            }

            // Rebinds the rows so bindView paints the highlight on the new selection.
            locationCursorAdapter.notifyDataSetChanged();
            location_list_lv.invalidateViews();
            location_list_lv.refreshDrawableState();

        }


        /**
         * Makes null and "" compare equal in setQueryParameters.
         */
        private String strToEmpty(String str) {
            return str == null ? "" : str;
        }


        /**
         * Closes the held cursor, then reruns the query with the stored filter and sort. The
         * caller owns the returned cursor.
         */
        private Cursor copyCursor() {
            // close previous cursor
            if (cursor != null) cursor.close();
            // copy with current parameters
            SQLiteDatabase db = locationDB.getReadableDatabase();
            return db.rawQuery(LocationDB.queryLocation(qWhereClause, qSortClause, qSortDescend), null);
        }


        // when refresh list then find new position with dbID
        protected int positionByID() {
            // Scans from the cursor's current row, so the cursor must be freshly opened (before
            // the first row) to search all rows.
            while (cursor.moveToNext()) {
                LocationObject locationObject = LocationDB.readLocation(cursor);
                if (locationObject.getID() == this.databaseID) {
                    return cursor.getPosition();
                }
            }
            // Returns -1 when the ID is missing or the cursor is empty.
            return -1;      // can't find position
        }


        /**
         * Called from onResume: restores the saved scroll state and then applies the checked row.
         */
        protected void adjustPosition() {
            // The state comes from the bundle given in onCreate or onActivityCreated.
            if (locationListState != null) location_list_lv.onRestoreInstanceState(locationListState);
            if (checkedPosition >= 0) setCheckedPosition(checkedPosition);
        }
    }


    /**
     * Holds the sort type and direction read from preferences for presetting the sort dialog.
     */
    private final class SortValues {
        public int sortType;
        public int sortDirect;
        public SortValues(int sortType, int sortDirect) {
            this.sortType = sortType;
            this.sortDirect = sortDirect;
        }
    }


}
