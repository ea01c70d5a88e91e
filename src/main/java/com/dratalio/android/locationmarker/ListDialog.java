/*
 * Builds a single-choice theme picker as an AlertDialog. The constructor inflates one content view
 * holding a ListView, and every dialog reuses it. prepareThemeDialogItems fills the shared item
 * list, and alertDialog gives the ListView a fresh adapter and checks the row found by
 * valuePosition. Tapping a row only moves the ListView's checked position. On OK the registered
 * listener is called, and it can read the choice through getCheckedPosition or getCheckedValue.
 * Call prepareThemeDialogItems before building a dialog; each call appends six more rows, so a
 * second call adds duplicates.
 */
package com.dratalio.android.locationmarker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class ListDialog {

    private static final String TAG = "ListDialog___ ";
    private final Context context;
    private final View contentView;
    /**
     * The checked position of this ListView is the only record of the user's choice, and every
     * row's radio button is drawn from it.
     */
    private final ListView listview_lv;
    private final ArrayList<ListDialogItem> itemsArray;
    private OnPositiveButtonListener listener = null;
    /**
     * Read only by the no-argument getThemeDialog, and nothing in this class writes it, so the
     * caller sets it before that call; null leaves no matching row.
     */
    public String selectedValue = null;

    public ListDialog(Context context) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(R.layout.listdlg, null);

        listview_lv = contentView.findViewById(R.id.listview_lv);
        // The click listener is attached once here because the ListView outlives every dialog;
        // only its adapter is replaced per dialog.
        listview_lv.setOnItemClickListener(onListItemClick);
        itemsArray = new ArrayList<>();
    }

    private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position stored here is what getCheckedPosition returns and what getView
            // compares against when it checks each row's radio button.
            listview_lv.setItemChecked(position, true);
        }
    };

    public void prepareThemeDialogItems(){
        ListDialogItem item;

        // Passed on to TextView.setTextSize(float), which reads the number as scaled pixels (sp).
        Integer size = 20;
        String value = null;


        item = new ListDialogItem();
        // These value strings are the keys that valuePosition matches and that getCheckedValue
        // returns, so a caller stores and passes back exactly these.
        value = "dark_alumin";
        item.value = value;
        item.label = Common.getThemeName(context, R.style.AppTheme_dark_alumin);
        item.labelSize = size;
        item.labelColor  = ContextCompat.getColor(context, R.color.colorAppBarButton_dark);
        item.contentBkgDrawable = Common.cropBitmap(context, R.drawable.bkg_dark_aluminium, 100, 50);        // 2:1 aspect ratio
        itemsArray.add(item);

        item = new ListDialogItem();
        value = "light_alumin";
        item.value = value;
        item.label = Common.getThemeName(context, R.style.AppTheme_light_alumin);
        item.labelSize = size;
        item.labelColor  = ContextCompat.getColor(context, R.color.colorAppBarButton_light);
        item.contentBkgDrawable = Common.cropBitmap(context, R.drawable.bkg_light_aluminium, 5, 6);
        itemsArray.add(item);

        item = new ListDialogItem();
        value = "dark_copper";
        item.value = value;
        item.label = Common.getThemeName(context, R.style.AppTheme_dark_copper);
        item.labelSize = size;
        item.labelColor  = ContextCompat.getColor(context, R.color.colorAppBarButton_dark);
        item.contentBkgDrawable = Common.cropBitmap(context, R.drawable.bkg_dark_copper, 100, 50);        // 2:1 aspect ratio
        itemsArray.add(item);

        item = new ListDialogItem();
        value = "light_copper";
        item.value = value;
        item.label = Common.getThemeName(context, R.style.AppTheme_light_copper);
        item.labelSize = size;
        item.labelColor  = ContextCompat.getColor(context, R.color.colorAppBarButton_light);
        item.contentBkgDrawable = Common.cropBitmap(context, R.drawable.bkg_light_copper, 100, 50);        // 2:1 aspect ratio

        itemsArray.add(item);

        item = new ListDialogItem();
        value = "dark_rust1";
        item.value = value;
        item.label = Common.getThemeName(context, R.style.AppTheme_dark_rust1);
        item.labelSize = size;
        item.labelColor  = ContextCompat.getColor(context, R.color.colorAppBarButton_dark);
        item.contentBkgDrawable = Common.cropBitmap(context, R.drawable.bkg_dark_rust1, 100, 50);        // 2:1 aspect ratio
        itemsArray.add(item);

        item = new ListDialogItem();
        value = "light_rust1";
        item.value = value;
        item.label = Common.getThemeName(context, R.style.AppTheme_light_rust1);
        item.labelSize = size;
        item.labelColor  = ContextCompat.getColor(context, R.color.colorAppBarButton_light);
        item.contentBkgDrawable = Common.cropBitmap(context, R.drawable.bkg_light_rust1, 100, 50);        // 2:1 aspect ratio
        itemsArray.add(item);

    }

    /**
     * A value that matches no item gives position -1, which reaches setItemChecked unchanged.
     */
    public AlertDialog getThemeDialog(String value){
        return alertDialog( context.getString(R.string.pref_theme_tit), valuePosition(value));
    }
    public AlertDialog getThemeDialog(){
        return getThemeDialog(selectedValue);
    }

    /**
     * Replaces the adapter on every call so that rows are rebuilt from itemsArray; the same
     * contentView is reused as the dialog view for each dialog built, taken out of the last one.
     */
    private AlertDialog alertDialog(String title, int position){
        // A view can have only one parent, so without this removal the second dialog would fail
        // when shown, because Android throws IllegalStateException when it adds a child that
        // already has a parent.
        if (contentView.getParent() != null) ((ViewGroup) contentView.getParent()).removeView(contentView);
        listview_lv.setAdapter(new ListDialogAdapter(context, itemsArray));
        // This must come after setAdapter, because ListView.setAdapter clears the stored check
        // states.
        listview_lv.setItemChecked(position, true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(contentView);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int id) {
                // With no listener set, OK only dismisses the dialog, as AlertDialog buttons do by
                // default.
                if (listener != null){
                    listener.onPositiveButtonClicked();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int id) {
                // Cancelling does not undo taps, so the ListView keeps the last tapped row until
                // the next alertDialog call checks the row for its position argument.
                dlg.cancel();
            }
        });

        return builder.create();
    }

    /**
     * Returns ListView.INVALID_POSITION (-1) when no row is checked.
     */
    public int getCheckedPosition() {
        return listview_lv.getCheckedItemPosition();
    }

    public String getCheckedValue() {
        // Needs a checked row: with position -1, ArrayList.get throws IndexOutOfBoundsException.
        return itemsArray.get(getCheckedPosition()).value;
    }

    /**
     * Linear scan comparing each item's value with equals, so the first of any duplicates wins.
     * For example, after prepareThemeDialogItems, "dark_copper" gives 2, and a null value gives -1
     * because equals(null) is false.
     */
    public int valuePosition(String value){
        if (itemsArray == null) {
            return -1;
        } else {
            for (ListDialogItem item : itemsArray) {
                if (item.value.equals(value)) {
                    return itemsArray.indexOf(item);
                }
            }
        }

        return -1;
    }

    /**
     * Fields that an overload leaves out stay null, and getView skips null style fields, so those
     * rows keep the look set in the row layout.
     */
    private void addListItem(String value, String label, Integer labelSize, Typeface labelTypeface, Integer labelColor,
                             Integer contentBkgColor) {
        ListDialogItem item = new ListDialogItem();
        item.value = value;
        item.label = label;
        item.labelSize = labelSize;
        item.labelTypeface = labelTypeface;
        item.labelColor = labelColor;
        item.contentBkgColor = contentBkgColor;
        itemsArray.add(item);
    }

    private void addListItem(String value, String label, Integer labelColor, Integer contentBkgColor) {
        ListDialogItem item = new ListDialogItem();
        item.value = value;
        item.label = label;
        item.labelColor = labelColor;
        item.contentBkgColor = contentBkgColor;
        itemsArray.add(item);
    }
    private void addListItem(String value, String label, Integer labelColor, Drawable contentBkgDrawable) {
        ListDialogItem item = new ListDialogItem();
        item.value = value;
        item.label = label;
        item.labelColor = labelColor;
        item.contentBkgDrawable = contentBkgDrawable;
        itemsArray.add(item);
    }


    private void addListItem(String value, String label) {
        ListDialogItem item = new ListDialogItem();
        item.value = value;
        item.label = label;
        itemsArray.add(item);
    }

    private void addListItem(String value, String label, int labelSize) {
        ListDialogItem item = new ListDialogItem();
        item.value = value;
        item.label = label;
        item.labelSize = labelSize;
        itemsArray.add(item);
    }

    private void addListItem(String value, String label, Typeface labelTypeface) {
        ListDialogItem item = new ListDialogItem();
        item.value = value;
        item.label = label;
        item.labelTypeface = labelTypeface;
        itemsArray.add(item);
    }

    /**
     * The int is stored as its decimal string, so valuePosition and getCheckedValue work with it
     * as text, for example 7 becomes "7".
     */
    private void addListItem(int value, String label) {
        ListDialogItem item = new ListDialogItem();
        item.value = Integer.toString(value);
        item.label = label;
        itemsArray.add(item);
    }

    public interface OnPositiveButtonListener {
        void onPositiveButtonClicked();
    }

    public void setListener(ListDialog.OnPositiveButtonListener _listener) {
        listener = _listener;
    }

    /**
     * A null style field means "leave the row layout's value", because getView applies only
     * non-null fields.
     */
    private class ListDialogItem {

        public String value = "";
        public String label;
        public Integer labelSize = null;
        public Typeface labelTypeface = null;
        public Integer labelColor = null;
        public Integer contentBkgColor = null;
        public Drawable contentBkgDrawable = null;

    }

    private class ListDialogAdapter extends ArrayAdapter<ListDialogItem> {

        public ListDialogAdapter(Context context, List<ListDialogItem> items) {
            // The resource id 0 is never used to inflate anything, because getView is overridden
            // and inflates its own row layout.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so styles from
            // another item never carry over into a row whose item leaves those fields null.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.listdlg_item, parent, false);

            LinearLayout container = view.findViewById(R.id.container_ll);
            LinearLayout content = view.findViewById(R.id.content_ll);
            TextView label = view.findViewById(R.id.label_tv);
            RadioButton selector = view.findViewById(R.id.selector_rb);
            // Populate the data into the template view using the data object
            ListDialogItem item = getItem(position);
            label.setText(item.label);
            if (item.labelSize != null) label.setTextSize(item.labelSize);
            if (item.labelTypeface != null) label.setTypeface(item.labelTypeface);
            if (item.labelColor != null) label.setTextColor(item.labelColor);
            if (item.contentBkgColor != null) content.setBackgroundColor(item.contentBkgColor);
            // This runs after the background colour, so when an item has both, the drawable
            // replaces the colour.
            if (item.contentBkgDrawable != null) content.setBackground(item.contentBkgDrawable);
            // Checked by comparing with the ListView's checked position at bind time, so exactly
            // one radio button shows as checked, or none when the position is -1.
            selector.setChecked((listview_lv.getCheckedItemPosition() == position));
            // Return the completed view to render on screen
            return view;
        }
    }
}
