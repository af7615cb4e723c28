/*
 * Edits the variometer's on switch and its sink and climb thresholds with two seek bars. Values
 * are in meters or feet per second, depending on the altitude unit in the shared settings.
 * onCreate reads the stored thresholds for both units and attaches listeners that turn progress
 * into labelled values. It then sets each bar's range and position. onDestroy converts the
 * positions back and stores them under the keys of the unit in use, together with the switch
 * state.
 */
package org.belvovia.altimeterpro;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.a.d;
import android.util.Log;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.belvovia.altimeterpro.model.Settings;

public class VarioSettings extends d {

	private static final String TAG = VarioSettings.class.getSimpleName();

	/**
	 * Progress steps per unit: 0.1 m/s with meters and 0.5 ft/s with feet.
	 */
	private static float meterScale = 10; // 1 decimal place
	private static float feetScale = 2; // 1 decimal place

	private SharedPreferences prefs;
	private Switch varioSwitch;
	private SeekBar sinkSeekBar, climbSeekBar;
	private TextView sinkValueText, climbValueText;
	private String unit, meterPerSecondUnit, feetPerSecondUnit;
	/**
	 * Chosen once in onCreate and used by both the listeners and onDestroy, so values are read and
	 * written under the same unit's keys.
	 */
	private boolean useMeters = false;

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

		setContentView(R.layout.activity_vario_settings);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Defaults apply when nothing is stored yet: sink -1 m/s or -3 ft/s, and climb 0.3 m/s or
		// 1 ft/s.
		float sinkMeter = prefs.getFloat("SINK_THRESHOLD_METER", -1f);
		float climbMeter = prefs.getFloat("CLIMB_THRESHOLD_METER", 0.3f);
		float sinkFeet = prefs.getFloat("SINK_THRESHOLD_FEET", -3f);
		float climbFeet = prefs.getFloat("CLIMB_THRESHOLD_FEET", 1f);
		boolean varioEnabled = prefs.getBoolean("VARIO_SWITCH", false);

		// Get user interface widgets
		varioSwitch = (Switch) findViewById(R.id.enable_vario);
		varioSwitch.setChecked(varioEnabled);
		sinkSeekBar = (SeekBar) findViewById(R.id.sink_threshold);
		climbSeekBar = (SeekBar) findViewById(R.id.climb_threshold);

		// Determine unit to display
		unit = Settings.getInstance().altitudeUnit;
		meterPerSecondUnit = getString(R.string.meter_per_second_unit);
		feetPerSecondUnit = getString(R.string.feet_per_second_unit);

		// Any altitude unit other than the meter string, including null, falls back to feet.
		if (getString(R.string.meter_unit).equals(unit)) {
			useMeters = true;
		}

		// Set up user interface
		sinkValueText = (TextView) findViewById(R.id.sink_value);
		climbValueText = (TextView) findViewById(R.id.climb_value);

		// Set event handler
		sinkSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 maps to the smallest step, so the value never reaches zero. Sink is
				// shown as a negative value; with meters, progress 9 gives -(9 + 1) / 10 = -1.0
				// m/s.
				float value = -(float) (progress + 1) / (useMeters ? meterScale : feetScale);
				String text = String.format("%1$.1f %2$s", value, useMeters ? meterPerSecondUnit : feetPerSecondUnit);
				sinkValueText.setText(text);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		// Set event handler
		climbSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same mapping without the sign: with meters, progress 2 gives 0.3 m/s.
				float value = (float) (progress + 1) / (useMeters ? meterScale : feetScale);
				String text = String.format("%1$.1f %2$s", value, useMeters ? meterPerSecondUnit : feetPerSecondUnit);
				climbValueText.setText(text);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		// Set values from previous settings
		if (useMeters) {
			// Listeners are attached before this, so setting the progress fills the labels. The
			// max is set first so a stored value beyond the range is clamped; a stored -1 m/s maps
			// to 1 × 10 - 1 = 9, and 49 steps cover 0.1 to 5.0 m/s.
			sinkSeekBar.setMax(49);
			sinkSeekBar.setProgress((int) (Math.abs(sinkMeter) * meterScale) - 1);

			climbSeekBar.setMax(49);
			climbSeekBar.setProgress((int) (climbMeter * meterScale) - 1);
		} else {
			// 31 steps of 0.5 ft/s cover 0.5 to 16.0 ft/s; a stored -3 ft/s maps to 3 × 2 - 1 = 5.
			sinkSeekBar.setMax(31);
			sinkSeekBar.setProgress((int) (Math.abs(sinkFeet) * feetScale) - 1);

			climbSeekBar.setMax(31);
			climbSeekBar.setProgress((int) (climbFeet * feetScale) - 1);
		}
	}

	@Override
	protected void onDestroy() {
		float sinkThreshold;
		float climbThreshold;

		if (useMeters) {
			// Inverse of the mapping in onCreate. A value between steps comes back cut down to a
			// step: -1.05 m/s loads as progress 9 and is saved as -1.0.
			sinkThreshold = -(float) (sinkSeekBar.getProgress() + 1) / meterScale;
			climbThreshold = (float) (climbSeekBar.getProgress() + 1) / meterScale;
			prefs.edit().putFloat("SINK_THRESHOLD_METER", sinkThreshold).apply();
			prefs.edit().putFloat("CLIMB_THRESHOLD_METER", climbThreshold).apply();
		} else {
			sinkThreshold = -(float) (sinkSeekBar.getProgress() + 1) / feetScale;
			climbThreshold = (float) (climbSeekBar.getProgress() + 1) / feetScale;
			prefs.edit().putFloat("SINK_THRESHOLD_FEET", sinkThreshold).apply();
			prefs.edit().putFloat("CLIMB_THRESHOLD_FEET", climbThreshold).apply();
		}

		// The switch state is saved whichever unit is in use.
		prefs.edit().putBoolean("VARIO_SWITCH", varioSwitch.isChecked()).apply();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onOptionsItemSelected()");
		}

		boolean handled = false;
		// Only home is handled. It closes the screen, which leads to onDestroy saving the values.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		}

		return handled;
	}

}
