/*
 * Static helpers shared by the app's activities: preference-driven date and time formatting,
 * mapping between theme preference keys, style resources and display names, toasts and dialogs, a
 * share chooser, a storage permission request, an about popup and one shared progress dialog.
 * refreshPreferences loads the date format, the time format and the month names into static fields
 * that toDateTimeString and toTimeString read, so it must run before formatting for user settings
 * to apply. The about popup and the progress dialog each keep one instance in a static field. The
 * show method creates it, the dismiss method dismisses it and sets it to null, and calls made in
 * between act only while that field is non-null.
 */
package com.dratalio.android.locationmarker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Common {
    private static final String TAG = "Common___ ";
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_TO_FILE = true;

    /**
     * The single progress dialog shared by progressDialogShow, progressDialogSetMsg and
     * progressDialogDismiss; null when none is showing.
     */
    private static ProgressDialog pDialog;

    /**
     * Preference flag read by isFirstLaunch; it counts as a first launch while the key is absent.
     */
    public static final String FIRST_LAUNCH_KEY = "firstlaunch";

    public static final String SENDER_CLASS_NAME_KEY = "SENDER_CLASS_NAME";
    public static final String THEME_KEY_DARK_ALUMIN = "dark_alumin";
    public static final String THEME_KEY_LIGHT_ALUMIN = "light_alumin";
    public static final String THEME_KEY_DARK_COPPER = "dark_copper";
    public static final String THEME_KEY_LIGHT_COPPER = "light_copper";
    public static final String THEME_KEY_DARK_RUST1 = "dark_rust1";
    public static final String THEME_KEY_LIGHT_RUST1 = "light_rust1";
    /**
     * Alpha applied by enableView to a disabled view; enabled views get 1.0.
     */
    public static final float DISABLED_ALPHA = 0.3F;
    public static final String LLIST_PREF_KEY = "llistsort";
    public static final String LLIST_DESC_PREF_KEY = "llistsortdesc";
    /**
     * The sort codes form two groups, direction (ASCEND 0, DESC 1) and field (NONE 0, DATE 1 up to
     * LONGITUDE 5), and their values repeat across groups, so compare a code only with constants
     * of its own group.
     */
    public static final int LLIST_SORT_NONE = 0;
    public static final int LLIST_SORT_ASCEND = 0;
    public static final int LLIST_SORT_DESC = 1;
    public static final int LLIST_SORT_DATE = 1;
    public static final int LLIST_SORT_TITLE = 2;
    public static final int LLIST_SORT_ALTITUDE = 3;
    public static final int LLIST_SORT_LATITUDE = 4;
    public static final int LLIST_SORT_LONGITUDE = 5;


    // constants for import/export operation filesystem
    public static final int IMPEXP_NO_ACTION = -1;
    public static final int IMPEXP_SAVE_TO_SD = 1;
    public static final int IMPEXP_RESTORE_FROM_FILE = 2;

    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_INT = 20;
    public static final int REQUEST_READ_EXTERNAL_STORAGE_INT = 21;

    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 102;
    public static final int REQUEST_READ_EXTERNAL_STORAGE = 103;


    public static final int LOCBEST_METHOD_ACCURACY = 1;
    public static final int LOCBEST_METHOD_LASTUPD = 2;

    /**
     * The default patterns contain no letters, so with them the three-letter month substitution in
     * toDateTimeString leaves the text unchanged.
     */
    public static final String FORMAT_DATE_DEF = "dd.MM.yy";
    public static final String FORMAT_TIME_DEF = "HH:mm";
    
    private static String formatDateStr = FORMAT_DATE_DEF;
    private static String formatTimeStr = FORMAT_TIME_DEF;
    /**
     * Indexed by Calendar.MONTH (0 to 11); holds these English names until refreshPreferences
     * loads the localized array.
     */
    private static String[] monthShortNames = new String[]{ "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    /**
     * Only reads the flag and returns true while it has never been stored.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean res = sp.getBoolean(FIRST_LAUNCH_KEY, true);

        return res;
    }	// isFirstLaunch

    public static void removeChildViews(ViewGroup viewGroup) {
        int cntChild = viewGroup.getChildCount();
        if (cntChild > 0) viewGroup.removeAllViews();
    }   // removeChildViews

    public static void LogD(String tag, String msg) {
    }   // LogD

    public static void LogD(String tag, String msg, TextView tv) {
    }   // LogD

    /**
     * Drops the first quote wherever it is, drops a quote in the last position, then collapses
     * doubled quotes; for example "a""b" becomes a"b.
     */
    public static String strUnquote(String csvString) {     // unquote CSV string
        csvString = csvString.replaceFirst("\"", "");
        if (csvString.substring(csvString.length() - 1).equals("\"")) csvString = csvString.substring(0, csvString.length() - 1);
        csvString = csvString.replaceAll("\"\"", "\"");
        return csvString;
    }   // strUnquote

    /**
     * Formats with the preferred date and time patterns plus a numeric zone offset, then swaps any
     * three-letter month text for the localized short name. With "dd MMM yy", March gives "05 Mar
     * 24 14:30 +0300" and "Mar" becomes monthShortNames[2]. Null gives an empty string.
     */
    public static String toDateTimeString(Date date1)   {
        if (date1 == null) return "";

        String dateStr = new SimpleDateFormat(formatDateStr + " " + formatTimeStr + " Z").format(date1);

        Calendar c = Calendar.getInstance();
        c.setTime(date1);
        int month = c.get(Calendar.MONTH);

        // Every run of three ASCII letters is replaced, so this relies on the month being the only
        // letter run in the formatted text.
        return dateStr.replaceAll("[a-zA-Z]{3}", monthShortNames[month]);
    }

    /**
     * Takes milliseconds since the epoch.
     */
    public static String toDateTimeString(long dateTimeMills)   {
        return toDateTimeString(new Date(dateTimeMills));
    }

    /**
     * Uses only the time pattern, with no zone offset and no month substitution.
     */
    public static String toTimeString(Date date1)   {
        if (date1 == null) return "";
        return new SimpleDateFormat(formatTimeStr).format(date1);
    }

    /**
     * Alpha is set only on the view itself, and only its direct children get the enabled state;
     * grandchildren keep theirs.
     */
    public static void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0F : DISABLED_ALPHA);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ((ViewGroup) view).getChildAt(i).setEnabled(enabled);
            }
        }
    }   // enableView

    /**
     * Cuts a fixed 350×50 pixel region starting at (x, y), so x + 350 and y + 50 must fit within
     * the decoded bitmap or createBitmap throws.
     */
    public static Drawable cropBitmap(Context ctx, int resId, int x, int y) {

        Bitmap src = BitmapFactory.decodeResource(ctx.getResources(), resId);
        Bitmap dest = Bitmap.createBitmap(src, x, y, 350, 50, null, false);
        Drawable d = new BitmapDrawable(ctx.getResources(), dest);

        return d;
    }

    /**
     * Resolves the attribute through any references in the current theme and returns the raw data
     * word, which holds the ARGB value for a color attribute and stays 0 if nothing resolves.
     */
    public static int getThemeColor(Context ctx, int attrId) {
        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(attrId, tv, true);
        return tv.data;
    }

    /**
     * Maps a preference key to a style resource; any unmatched key falls back to the dark alumin
     * style.
     */
    public static int getTheme(String themeKey) {
        int result;
        switch (themeKey) {
            case THEME_KEY_DARK_ALUMIN: result = R.style.AppTheme_dark_alumin; break;
            case THEME_KEY_LIGHT_ALUMIN: result =  R.style.AppTheme_light_alumin; break;
            case THEME_KEY_DARK_COPPER: result =  R.style.AppTheme_dark_copper; break;
            case THEME_KEY_LIGHT_COPPER: result =  R.style.AppTheme_light_copper; break;
            case THEME_KEY_DARK_RUST1: result =  R.style.AppTheme_dark_rust1; break;
            case THEME_KEY_LIGHT_RUST1: result =  R.style.AppTheme_light_rust1; break;
            default: result =  R.style.AppTheme_dark_alumin;
        }

        return result;
    }   // getTheme

    /**
     * Reads the theme key from the default preferences, with dark alumin as the default when it is
     * unset.
     */
    public static int getTheme(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String theme_key = prefs.getString(ctx.getString(R.string.pref_theme_key), Common.THEME_KEY_DARK_ALUMIN);
        return Common.getTheme(theme_key);
    }

    /**
     * Returns the localized name for a known style id and "unknown" for anything else.
     */
    public static String getThemeName(Context ctx, int theme_id) {
        String result = "unknown";
        if (theme_id == R.style.AppTheme_dark_alumin) result = ctx.getString(R.string.pref_theme_dark_alumin);
        if (theme_id == R.style.AppTheme_light_alumin) result = ctx.getString(R.string.pref_theme_light_alumin);
        if (theme_id == R.style.AppTheme_dark_copper) result = ctx.getString(R.string.pref_theme_dark_copper);
        if (theme_id == R.style.AppTheme_light_copper) result = ctx.getString(R.string.pref_theme_light_copper);
        if (theme_id == R.style.AppTheme_dark_rust1) result = ctx.getString(R.string.pref_theme_dark_rust1);
        if (theme_id == R.style.AppTheme_light_rust1) result = ctx.getString(R.string.pref_theme_light_rust1);

        return result;
    }	// getThemeName

    /**
     * Because getTheme falls back to dark alumin, an unrecognized key yields that theme's name
     * rather than "unknown".
     */
    public static String getThemeName(Context ctx, String themeKey) {
        int themeId = Common.getTheme(themeKey);
        return Common.getThemeName(ctx, themeId);
    }

    /**
     * Produces a UTC timestamp with a literal Z suffix, as GPX expects; for example 0 gives
     * "1970-01-01T00:00:00Z".
     */
    public static String localToGPXdateString(long timeMills)
    {
        Date date = new Date(timeMills);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /**
     * Short toast for information; showError uses a long toast.
     */
    public static void showInfo(Context context, String msg)
    {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }   // showInfo

    public static void showError(Context context, String msg)
    {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }   // showError

    /**
     * With a null listener, the OK button only closes the dialog.
     */
    public static void showInfoDlg(Context context, String msg, DialogInterface.OnClickListener OKListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, OKListener);
        builder.show();
    }

    /**
     * The listener runs on any dismissal of the dialog, not only on OK, since it is attached as a
     * dismiss listener.
     */
    public static void showInfoDlgDismiss(Context context, String msg, DialogInterface.OnDismissListener OKListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, null);
        builder.setOnDismissListener(OKListener);
        builder.show();
    }

    public static void showInfoDlg(Context context, String msg) {
        showInfoDlg(context, msg, null);
    }

    public static void showOnMap(Context ctx, String uriStr)
    {
        // "geo:54.888,-45.567?z=11"
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uriStr));
        ctx.startActivity(intent);
    }   // showOnMap

    public static SharedPreferences refreshPreferences(Context ctx) {
        return refreshPreferences(ctx, null, false);
    }

    /**
     * Reuses prefs when given, otherwise opens the default preferences, and refreshes the static
     * formats and month names that the formatting methods read. Returns the preferences it used.
     */
    public static SharedPreferences refreshPreferences(Context ctx, SharedPreferences prefs, boolean force) {
        SharedPreferences res;

        if (prefs == null)
            res = PreferenceManager.getDefaultSharedPreferences(ctx);
        else
            res = prefs;

        formatDateStr = res.getString(ctx.getString(R.string.pref_dateformat_key), FORMAT_DATE_DEF);
        formatTimeStr = res.getString(ctx.getString(R.string.pref_timeformat_key), FORMAT_TIME_DEF);
        // Loads month names for the current resource locale, so calling this after a language
        // change gives translated months.
        monthShortNames = ctx.getResources().getStringArray(R.array.month_sh_name);

        return res;
    }

    /**
     * Compares the stored language (default "en") with currentLang and, when they differ, updates
     * the locale of the shared Resources configuration in place.
     */
    public static boolean isLanguageChanged(Context context, String currentLang) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String langNew = sp.getString(context.getString(R.string.pref_language_key), "en");

        if (!langNew.equals(currentLang)) {
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(langNew.toLowerCase());
            res.updateConfiguration(conf, dm);
        }

        // Returns true exactly when the configuration was updated above, telling the caller that
        // resources now use the new language.
        return !langNew.equals(currentLang);
    }	// isLanguageChanged

    /**
     * Builds one labeled intent per activity that can handle target, sorts them by label and wraps
     * them in a chooser. The app's own handler is relabelled and redirected back to the calling
     * activity.
     */
    public static Intent getCustomChooser(Context ctx, Intent target, String title)
    {
        List<LabeledIntent> targetedShareIntents = new ArrayList<>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<>();
        Intent chooserIntent;

        Intent dummyIntent = new Intent(target.getAction());
        dummyIntent.setType(target.getType());

        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
        if (!resInfo.isEmpty()){
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                String className = resolveInfo.activityInfo.name;
                String appTitle = resolveInfo.loadLabel(pm).toString();

                // Each entry gets its own clone so that pinning the package and class does not
                // alter target or the other entries.
                Intent targetedIntent = (Intent)target.clone();

                targetedIntent.setPackage(packageName);
                targetedIntent.setClassName(packageName, className);

                // Entries from this app are labelled as the save-to-SD option, and the class
                // becomes the calling activity's when it is one of the three listed. The sender
                // name is passed as an extra.
                if (packageName.contains(".locationmarker")) {	// if internal intent locationmarker
                    appTitle = ctx.getResources().getString(R.string.ei_save_sd_card);

                    if (ctx instanceof MainActivity) {
                        className = packageName + ".MainActivity";
                    } else
                        if (ctx instanceof ActivityLocationListAndView) {
                            className = packageName + ".ActivityLocationListAndView";
                        } else
                            if (ctx instanceof Settings) {
                                className = packageName + ".Settings";
                            }

                    targetedIntent.setClassName(packageName, className);
                    targetedIntent.putExtra(Common.SENDER_CLASS_NAME_KEY, className);
                    // CLEAR_TOP brings the existing instance of the sender activity to the top
                    // instead of stacking a new one above it.
                    targetedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                targetedShareIntents.add(new LabeledIntent(targetedIntent, packageName, appTitle, resolveInfo.icon));
            }
        }

        // remove first element
        LabeledIntent removedLI = targetedShareIntents.remove(0);

        // Sorting compares the plain labels set above, case-sensitively, so uppercase initials
        // sort before lowercase ones.
        Collections.sort(targetedShareIntents, new Comparator<LabeledIntent>() {
            public int compare(LabeledIntent o1, LabeledIntent o2) {
                return o1.getNonLocalizedLabel().toString().compareTo(o2.getNonLocalizedLabel().toString());
            }
        });

        // The entry taken from the head of the unsorted list becomes the chooser's main target.
        // The sorted rest are added as extra initial choices.
        chooserIntent = Intent.createChooser(removedLI, title);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        return chooserIntent;
    }	// getCustomChooser

    /**
     * Static state for the about popup, shared between aboutWindowShow, the delayed show runnable
     * and aboutWindowDismiss.
     */
    private static PopupWindow aboutWindow = null;
    private static View aboutLayout = null;
    private static Context aboutContext = null;

    public static void aboutWindowShow(Context ctx) {
        aboutContext = ctx;
        aboutLayout = ((LayoutInflater)aboutContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.about_window, null);
        // Created focusable, so the popup takes key and touch focus while shown.
        aboutWindow = new PopupWindow(aboutLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        aboutWindow.setBackgroundDrawable(new BitmapDrawable(aboutContext.getApplicationContext().getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        aboutWindow.setOutsideTouchable(false);
        aboutWindow.setFocusable(true);

        ((TextView)aboutLayout.findViewById(R.id.appVersion_tv)).setText(String.format("v %s (%d)", "2.2.5", 24));
        ((TextView)aboutLayout.findViewById(R.id.weblink_tv)).setMovementMethod(LinkMovementMethod.getInstance());

        // Showing is posted 100 ms later on the calling thread's looper, so this must be called
        // from a thread with a Looper. The null check skips the show if aboutWindowDismiss ran
        // first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (aboutWindow != null)
                    aboutWindow.showAtLocation(aboutLayout, Gravity.CENTER, 0, 0);
            }
            }, 100);
    }

    /**
     * Nulling the field also cancels a show still pending from aboutWindowShow; repeated calls do
     * nothing.
     */
    public static void aboutWindowDismiss() {
        if (aboutWindow != null) {
            aboutWindow.dismiss();
        }
        aboutWindow = null;
    }

    /**
     * Returns true only if write permission is already granted. Otherwise it asks for it, after a
     * rationale dialog when Android recommends one, and returns false; the outcome arrives in the
     * activity's permission callback under requestCode.
     */
    public static boolean requestWriteExternalStorage(final Activity activity, final int requestCode) {
        boolean result = false;

        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showInfoDlg(activity, activity.getString(R.string.msg_need_storage_perm), new DialogInterface.OnClickListener() {
                    // The request is made only once the user confirms the rationale dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
                    }
                });
            } else {
                // No explanation is needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else
            result = true;

        return result;
    }	// requestWriteExternalStorage

    /**
     * Replaces the shared dialog reference with a new indeterminate spinner and shows it.
     */
    public static void progressDialogShow(Context ctx, String msg) {
        pDialog = new ProgressDialog(ctx);
        pDialog.setMessage(msg);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setIndeterminate(true);
        // Cannot be cancelled by the user, so progressDialogDismiss must be called to close it.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public static void progressDialogSetMsg(String msg) {
        if (pDialog != null)
            pDialog.setMessage(msg);
    }

    /**
     * Setting the field to null makes later progressDialogSetMsg calls do nothing until the next
     * show.
     */
    public static void progressDialogDismiss() {
        if (pDialog != null)
            pDialog.dismiss();

        pDialog = null;
    }
}	// Common
