/*
 * Shows the app's preference screen in an activity whose theme comes from Common, and handles the
 * screen's actions. The nested fragment builds the screen from R.xml.settings and wires click
 * handlers for save, restore, theme and clear-all. While the fragment is resumed, it listens for
 * preference changes so it can refresh summaries, switch the locale or restart the activity. Save
 * and restore copy all shared preferences to and from a properties file in the app's external
 * folder, each value prefixed with a type letter. Both check the storage permission first and,
 * when it is missing, ask the activity to request it.
 */
package com.dratalio.android.locationmarker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Hosts PrefsFragment in R.id.content_settings and owns the permission request and result handling
 * that the fragment's save and restore handlers call into.
 */
public class Settings extends AppCompatActivity {

	private static final String TAG = Settings.class.getSimpleName() + "___";

	// the file, in the app's external folder, that "save to SD" writes and "restore from SD" reads
	private static final String PREFS_FILE_NAME = "settings.properties";

	private SharedPreferences sharedPref;
	private String language = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The theme is set before setContentView, so the layout is inflated with the theme chosen
		// in preferences.
		setTheme(Common.getTheme(this));

		EdgeToEdge.enable(this);

		setContentView(R.layout.activity_settings);
		// Pads the root view by the system bar insets, so that with edge-to-edge on, no setting is
		// drawn under the status or navigation bar.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.settings_v), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return insets;
		});

		//--
		getFragmentManager().beginTransaction().replace(R.id.content_settings, new PrefsFragment()).commit();

		// With readAgain false, the defaults from R.xml.settings are written only for keys not
		// already set, so values the user chose are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		language = sharedPref.getString(getString(R.string.pref_language_key), "");

		//---
		Intent intent = getIntent();
		String action = intent.getAction();

		if ( Intent.ACTION_SEND.equals(action) ) {

			// inside share menu
			String senderName = intent.getStringExtra("SENDER_CLASS_NAME");

			if ( senderName != null && senderName.contains(".Settings") ) {

				String type = intent.getType();

			}

		}

	}

	/**
	 * Builds the preference screen and reacts to clicks and changes; the change listener is active
	 * only between onResume and onStop.
	 */
	static public class PrefsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

		private boolean prefsChanged = false;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings);

			// Clicks on the save, restore, theme and clear-all entries go to the listener fields
			// below; a key absent from the screen is skipped by setPreferenceOnClickEvent.
			setPreferenceOnClickEvent(getString(R.string.pref_save_key),      onSaveToSdClicked);
			setPreferenceOnClickEvent(getString(R.string.pref_restore_key),   onRestoreFromSdClicked);
			setPreferenceOnClickEvent(getString(R.string.pref_theme_key),     onThemeClicked);

			setPreferenceOnClickEvent(getString(R.string.pref_clearall_key),  onClearAllClicked);

		}

		/**
		 * Runs for every key written while the fragment is registered, including each key written
		 * by restore and the theme dialog. After its branch, it always refreshes the summary of
		 * the changed key.
		 */
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

			prefsChanged = true;

			// set summaries based on chosen values
			if ( key.equals( getString(R.string.pref_language_key) ) ) {

				String language = sharedPreferences.getString(key, "");

				Resources res             = getResources();
		    	DisplayMetrics dm         = res.getDisplayMetrics();
		    	android.content.res.Configuration conf = res.getConfiguration();
		    	// The stored value is lowercased before building the Locale, so a stored "EN"
		    	// becomes locale "en".
		    	conf.locale = new Locale(language.toLowerCase());
		    	res.updateConfiguration(conf, dm);

		    	//--
		    	// replace the fragment so it is rebuilt with the new locale
		        PrefsFragment fragment = new PrefsFragment();
		        getFragmentManager().beginTransaction().replace(R.id.content_settings, fragment).commit();

		    	setSummaries(sharedPreferences, getString(R.string.pref_restore_key));

			} else if ( key.equals( getString(R.string.pref_theme_key) ) ) {

				// restart the activity to apply the new theme
				Activity act = getActivity();
				// Relaunching with the same intent rebuilds the activity, so onCreate applies the
				// newly stored theme through Common.getTheme.
				Intent intent = act.getIntent();
				act.finish();
				startActivity(intent);

			} else if ( key.equals( getString(R.string.pref_dateformat_key) ) ) {

				Common.refreshPreferences(getActivity());

			} else if ( key.equals( getString(R.string.pref_timeformat_key) ) ) {

				Common.refreshPreferences(getActivity());

			}

			setSummaries(sharedPreferences, key);

		}

		/**
		 * Updates the summary, and for some keys the enabled state, of one preference from its
		 * current value. It returns early when the key is not on the screen or is empty. Keys with
		 * no branch below, such as restore and keep-screen, are left unchanged.
		 */
		private void setSummaries(SharedPreferences sp, String key) {

			String summ = "";
			Preference pref = findPreference(key);

			if ( pref == null ) return;
			if ( key.equals("") ) return;

			// set summaries based on chosen values
			if ( key.equals( getString(R.string.pref_language_key) ) ) {

				((ListPreference) pref).setSummary(  ((ListPreference) pref).getEntry()  );

			} else if ( key.equals( getString(R.string.pref_theme_key) ) ) {

				// When no theme is stored yet, "dark_alumin" is used, the same default the theme
				// dialog uses.
				String theme = sp.getString(getString(R.string.pref_theme_key), "dark_alumin");
				pref.setSummary(  Common.getThemeName(getActivity(), theme) );

			} else if ( key.equals( getString(R.string.pref_calc_attempts_key) ) ) {

				ListPreference lp = ((ListPreference) pref);
				CharSequence attempts = lp.getEntry();
				// The summary resource is a format string whose placeholder gets the entry shown
				// for the chosen value.
				String sum = getString(R.string.pref_calc_attempts_sum);

				lp.setSummary(  String.format(sum, attempts)  );

			} else if ( key.equals( getString(R.string.pref_calc_fixes_key) ) ) {

				ListPreference lp = ((ListPreference) pref);
				CharSequence fixes = lp.getEntry();
				String sum = getString(R.string.pref_calc_fixes_sum);

				((ListPreference) pref).setSummary(  String.format(sum, fixes)  );

			} else if ( key.equals( getString(R.string.pref_calc_interval_key) ) ) {

				ListPreference lp = ((ListPreference) pref);
				CharSequence intervals = lp.getEntry();
				String secStr = lp.getValue();
				String unit = "";

				// The unit word is added only for non-zero values; a value "0" gives the entry
				// followed by a bare space. For example, value "10" with entry "10" formats the
				// summary with "10 " plus the R.string.second text.
				if ( !secStr.equals("0") ) {
					unit = getString(R.string.second);
				}

				String sum = getString(R.string.pref_calc_interval_sum);

				lp.setSummary(  String.format(sum, intervals + " " + unit)  );


			} else if ( key.equals( getString(R.string.pref_calc_bestmethod_key) ) ) {

				ListPreference lp = ((ListPreference) pref);
				CharSequence bestmethod = lp.getEntry();
				String sum = getString(R.string.pref_calc_bestmethod_sum);

				lp.setSummary(  String.format(sum, bestmethod)  );


			} else if ( key.equals( getString(R.string.pref_dateformat_key) ) ) {

				((ListPreference) pref).setSummary(  ((ListPreference) pref).getEntry()  );

			} else if ( key.equals( getString(R.string.pref_timeformat_key) ) ) {

				((ListPreference) pref).setSummary(  ((ListPreference) pref).getEntry()  );

			} else if ( key.equals( getString(R.string.pref_save_key) ) ) {

				// Save is enabled only when the database holds at least one record.
				LocationDB db = LocationDB.getInstance(getActivity());
				long recCount = db.totalRecordCount( db.getReadableDatabase() );
				pref.setEnabled( recCount > 0 );

			} else if ( key.equals( getString(R.string.pref_clearall_key) ) ) {

				LocationDB db = LocationDB.getInstance(getActivity());
				long recCount = db.totalRecordCount( db.getReadableDatabase() );
				pref.setEnabled( recCount > 0 );

				// With 3 records the summary is the clear-all format string filled with 3; with 0
				// records the summary is empty and the entry is disabled.
				summ = recCount > 0 ? String.format(getString(R.string.pref_clearall_sum), recCount) : "";
				pref.setSummary(summ);

			}

		}

		private void setPreferenceOnClickEvent(String event, OnPreferenceClickListener listener) {

			Preference pref = findPreference(event);
			if (pref != null)
				pref.setOnPreferenceClickListener(listener);

		}

		@Override
		public void onResume() {

			super.onResume();
			// Registering here and unregistering in onStop limits change handling to while the
			// screen is visible.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

			SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
			// Refreshes the summary and enabled state of each listed entry from the stored values,
			// including record-count-based state that may have changed while the screen was away.
			setSummaries(sp, getString(R.string.pref_restore_key));
			setSummaries(sp, getString(R.string.pref_save_key));
			setSummaries(sp, getString(R.string.pref_language_key));
			setSummaries(sp, getString(R.string.pref_dateformat_key));
			setSummaries(sp, getString(R.string.pref_timeformat_key));

			setSummaries(sp, getString(R.string.pref_calc_attempts_key));
			setSummaries(sp, getString(R.string.pref_calc_fixes_key));
			setSummaries(sp, getString(R.string.pref_calc_interval_key));
			setSummaries(sp, getString(R.string.pref_keepscreen_key));
			setSummaries(sp, getString(R.string.pref_calc_bestmethod_key));

			setSummaries(sp, getString(R.string.pref_theme_key));
			setSummaries(sp, getString(R.string.pref_clearall_key));

		}

		@Override
		public void onStop() {

			super.onStop();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		}

		OnPreferenceClickListener onSaveToSdClicked = new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				Activity act = getActivity();

				// Returning true marks the click as handled even when nothing was saved.
				if ( !ExportImport.isMounted() ) {
					Common.showError( act, getString(R.string.msg_sd_notmounted) );
					return true;
				}

		    	// Without permission, the activity requests it and the click ends. A later grant
		    	// does not resume the save, so the user taps save again.
		    	if ( ActivityCompat.checkSelfPermission(act, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
		        	((Settings) getActivity()).requestWriteExternalStorage(Common.REQUEST_WRITE_EXTERNAL_STORAGE_INT);
		        	return true;
		        }

				// Each value is stored behind the first letter of its class (Boolean, Float,
				// Integer, Long or String), so that restore puts it back with its type.
				Properties props = new Properties();
				// getAll returns every stored entry. The value's class name gives the prefix, so
				// true is stored as "Btrue", 5 as "I5" and a string "de" as "Sde".
				for ( Map.Entry<String, ?> entry : preference.getSharedPreferences().getAll().entrySet() ) {
					Object value = entry.getValue();
					props.setProperty( entry.getKey(), value.getClass().getSimpleName().charAt(0) + String.valueOf(value) );
				}

				File prefsFile = new File( ExportImport.getAppExternalDir(), PREFS_FILE_NAME );
				// The return value of mkdirs is not checked; if the folder cannot be created,
				// opening the stream throws an IOException, which the catch below reports.
				prefsFile.getParentFile().mkdirs();
				try ( FileOutputStream out = new FileOutputStream(prefsFile) ) {
					// Properties.store escapes keys and values and writes its own date comment
					// line; the null argument adds no other comment.
					props.store( out, null );
					Common.showInfoDlg( act, String.format(getString(R.string.ei_exported_to_sd), prefsFile.getPath()) );
				} catch ( IOException e ) {
					Common.showError( act, getString(R.string.err_file_write) );
				}

				return true;

			}

		};

		OnPreferenceClickListener onRestoreFromSdClicked = new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				Activity act = getActivity();

		    	// Restore passes the read request code, so the permission result is routed through
		    	// the same handler as save.
		    	if ( ActivityCompat.checkSelfPermission(act, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
		        	((Settings) getActivity()).requestWriteExternalStorage(Common.REQUEST_READ_EXTERNAL_STORAGE_INT);
		        	return true;
		        }

				Properties props = new Properties();
				// A missing or unreadable file ends the restore with an error before any
				// preference is changed.
				try ( FileInputStream in = new FileInputStream(new File(ExportImport.getAppExternalDir(), PREFS_FILE_NAME)) ) {
					props.load( in );
				} catch ( IOException e ) {
					Common.showError( act, getString(R.string.err_file_read) );
					return true;
				}

				// The values go through the editor, so the running app and the change listener
				// see them at once.
				SharedPreferences.Editor spe = preference.getSharedPreferences().edit();
				for ( String key : props.stringPropertyNames() ) {
					// Strips the one-letter type prefix; "I5" gives value "5", which putInt stores
					// as 5.
					String value = props.getProperty(key).substring(1);
					switch ( props.getProperty(key).charAt(0) ) {
						case 'B': spe.putBoolean( key, Boolean.parseBoolean(value) ); break;
						case 'F': spe.putFloat( key, Float.parseFloat(value) ); break;
						case 'I': spe.putInt( key, Integer.parseInt(value) ); break;
						case 'L': spe.putLong( key, Long.parseLong(value) ); break;
						// 'S' and any other prefix letter fall here, so the value is stored as a
						// string without its first character.
						default:  spe.putString( key, value );
					}
				}
				// Each written key that differs from its old value reaches
				// onSharedPreferenceChanged, so a restored language or theme is applied by the
				// same code as a manual change.
				spe.apply();

				// The screen restarts as after a theme change, unless a restored theme has
				// already restarted it.
				if ( !act.isFinishing() ) {
					Intent intent = act.getIntent();
					act.finish();
					startActivity(intent);
				}

				return true;

			}

		};

		/**
		 * Opens a custom theme list instead of the default ListPreference dialog. The chosen value
		 * is written to the theme key, which triggers the restart in onSharedPreferenceChanged.
		 */
		OnPreferenceClickListener onThemeClicked = new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				final Preference pref = preference;

				final Context context = getActivity();
				final ListDialog lDialog = new ListDialog(context);

				lDialog.setListener( new ListDialog.OnPositiveButtonListener() {

	           		public void onPositiveButtonClicked() {
	           			String value = lDialog.getCheckedValue();

	           			// get editable shared pref
	           			SharedPreferences.Editor spe = pref.getSharedPreferences().edit();

	           			// write theme
	           			spe.putString( context.getString(R.string.pref_theme_key), value );
	           			// apply rather than commit writes the change asynchronously, and the
	           			// listener is still notified.
	           			spe.apply();

	           		}

				});

				String theme = pref.getSharedPreferences().getString( context.getString(R.string.pref_theme_key), "dark_alumin");
				// Preselects the stored theme, or "dark_alumin" when none is stored, in the list.
				lDialog.selectedValue = theme;

				new ThemeDlgAsyncTask().execute(lDialog);

				return true;
			}

		};

		/**
		 * Shows a wait dialog on the UI thread, prepares the theme items off it, then shows the
		 * theme dialog and dismisses the wait dialog. doInBackground always returns null, so
		 * onPostExecute ignores its argument and reads the dialog kept in tListDialog.
		 */
		public class ThemeDlgAsyncTask extends AsyncTask<ListDialog, String, AlertDialog> {
			ListDialog tListDialog;

			protected AlertDialog doInBackground(ListDialog... listParams) {

				tListDialog = listParams[0];
				tListDialog.prepareThemeDialogItems();
				return null;
			}

			protected void onPreExecute() {
				Common.progressDialogShow(getActivity(), getString(R.string.msg_wait));
			}

			protected void onPostExecute(AlertDialog dlg) {
				tListDialog.getThemeDialog().show();
				Common.progressDialogDismiss();
			}

		}

		OnPreferenceClickListener onClearAllClicked = new OnPreferenceClickListener() {

			public boolean onPreferenceClick(final Preference preference) {

		        // The count is read when the click happens and shown in the confirmation message.
		        LocationDB db = LocationDB.getInstance(getActivity());
		        long recCount  = db.totalRecordCount(db.getReadableDatabase());

		        AlertDialog.Builder db_builder = new AlertDialog.Builder(getActivity());

		        db_builder.setTitle( getActivity().getString(R.string.pref_clearall_tit) );
		        db_builder.setMessage(  String.format(getActivity().getString(R.string.pref_clearall_sum),  recCount) + "?"  );
		        db_builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {

		        	public void onClick(DialogInterface dialog, int which) {

		            	// Recreating the tables removes all stored records; the activity then
		            	// finishes, returning to the previous screen.
		            	db.recreateTables( db.getWritableDatabase() );
		            	Common.showInfo( getActivity(), getActivity().getString(R.string.msg_db_cleared) );
		            	getActivity().finish();

		        	}

		        } );

		        db_builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {

		        	public void onClick(  DialogInterface dialog, int which) {
		        		// Cancelling only closes the dialog; nothing is deleted.
		        		dialog.cancel();
		        	}

		        } );

		        db_builder.show();

				return true;
			}

		};

	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // only the storage requests for export (20) and import (21) are handled here
        if ( (requestCode != Common.REQUEST_WRITE_EXTERNAL_STORAGE_INT) && (requestCode != Common.REQUEST_READ_EXTERNAL_STORAGE_INT) ) {
        	return;
        }

        // A message is shown only when the request was not granted and the system reports that no
        // rationale should be shown. A grant takes no action here.
        if ( !((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        		&& !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

        	Common.showInfoDlg(this, getString(R.string.msg_no_storage_perm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}
            );

        }

    }

    /**
     * If the system says a rationale is due, the request is made only after the user confirms the
     * explanation dialog; otherwise it is made directly. The request code passes through
     * unchanged, so the result handler can match it.
     */
    private void requestWriteExternalStorage(int requestCode) {

		if ( ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

			// The code is copied into a final local so the anonymous listener can capture it.
			final int tRequestCode = requestCode;
			Common.showInfoDlg(this, getString(R.string.msg_need_storage_perm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(
							Settings.this,
							new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
							tRequestCode
					);
					}
				}
			);

		} else {

			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

		}

    }


}
