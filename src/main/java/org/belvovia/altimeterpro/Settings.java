/*
 * Hosts the app's preference screen: the activity puts a SettingsFragment into its placeholder and
 * closes on the home button. The fragment loads the preferences from XML and registers a listener
 * on the default shared preferences. That listener keeps the temperature reference and vario unit
 * widgets consistent with stored changes. It is registered in onCreate and removed in onDestroy.
 */
package org.belvovia.altimeterpro;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.a.d;
import android.util.Log;
import android.view.MenuItem;

public class Settings extends d {

	private static final String TAG = Settings.class.getSimpleName();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onConfigurationChanged() Called");
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// Uses replace rather than add, so a recreated activity ends up with one fragment in the
		// placeholder.
		getFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, new SettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than home returns false, even after the superclass call.
		super.onOptionsItemSelected(item);

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onOptionsItemSelected()");
		}

		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		}

		return handled;
	}

	public static class SettingsFragment extends PreferenceFragment {

		private ListPreference varioUnitPref;
		private EditTextPreference temperatureReferencePref;
		private SharedPreferences sharedPrefs;
		private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

		/**
		 * Sets the reference-temperature dialog message, e.g. "<ISO text> (<unit>)". It falls back
		 * to the default unit resource when no unit is stored.
		 */
		private void updateTemperatureDialogMessage() {
			String unit = sharedPrefs.getString("TEMPERATURE_UNIT", getString(R.string.default_temperature_unit));
			String dialogMessage = String.format("%1$s (%2$s)", getString(R.string.iso_standard_temperature), unit);
			temperatureReferencePref.setDialogMessage(dialogMessage);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings);

			// Get a reference to the preferences
			temperatureReferencePref = (EditTextPreference) findPreference("TEMPERATURE_REFERENCE");
			varioUnitPref = (ListPreference) findPreference("VARIO_UNIT");

			// Respond to changes in the preferences
			prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					if ("TEMPERATURE_REFERENCE".equals(key)) {
						// Copies the stored value into the preference widget, so its edit field
						// shows text written elsewhere.
						temperatureReferencePref.setText(sharedPreferences.getString("TEMPERATURE_REFERENCE", ""));
					} else if ("TEMPERATURE_UNIT".equals(key)) {
						// Re-set the dialog text when the temperature unit is changed
						updateTemperatureDialogMessage();
					} else if ("VARIO_SWITCH".equals(key)) {
						Boolean varioEnabled = sharedPreferences.getBoolean("VARIO_SWITCH", false);

						// Turning the vario on forces the second vario unit both in storage and in
						// the list widget; turning it off leaves the unit as it was.
						if (varioEnabled) {
							sharedPreferences.edit().putString("VARIO_UNIT", getString(R.string.vario_second_unit)).apply();
							varioUnitPref.setValue(getString(R.string.vario_second_unit));
						}
					}
				}

			};

			// Assigned before updateTemperatureDialogMessage runs, since that method reads it.
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			sharedPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
			updateTemperatureDialogMessage();
		}

		@Override
		public void onDestroy() {
			// Pairs with the registration in onCreate, so the listener stops firing once the
			// fragment is gone.
			sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
			super.onDestroy();
		}

		@Override
		public void onResume() {
			super.onResume();
		}

	}

}
