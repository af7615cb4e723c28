/*
 * Shows a calibration dialog that offers three ways to set the reference pressure: a known
 * altitude, a known sea-level pressure, or an airport whose report is fetched. Opening the dialog
 * starts an airport loader, and the constructor may start a location request. Two Handlers record
 * which of these has reported back, and once both have, a single SortAirportsTask orders the
 * airports and fills the spinner. Results are written to the default SharedPreferences under
 * CALIBRATION_* keys, with the correction stored as the difference from standard atmosphere
 * pressure. Construct the dialog first, then call showCalibrationDialog, which creates the lists
 * the sort task uses.
 */
package org.belvovia.altimeterpro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belvovia.altimeterpro.AirportAdapter;
import org.belvovia.altimeterpro.LoadDataTask;
import org.belvovia.altimeterpro.MetarFetchTask;
import org.belvovia.altimeterpro.R;
import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.model.Waypoint;
import org.belvovia.altimeterpro.util.Atmosphere;
import org.belvovia.altimeterpro.util.MathUtils;
import org.belvovia.altimeterpro.util.UnitConverter;

public class CalibrationDialog {
	private static final String TAG = CalibrationDialog.class.getSimpleName();
	/**
	 * These handlers are static, so each new CalibrationDialog replaces those of any earlier one.
	 * They are created with the no-argument Handler constructor, so they deliver messages on the
	 * thread that constructed the dialog.
	 */
	private static Handler locationHandler;
	private static Handler loaderHandler;
	private Context context;
	private List<Waypoint> airports;
	private Activity activity;
	private List<Waypoint> airportList;
	private boolean useLocation = false;
	private LocationHelper gps;
	private List<Waypoint> nearestAirports;
	private LoadDataTask airportLoader;
	private AirportAdapter airportAdapter;

	/**
	 * loaderDone and locationDone record which callback has arrived, and sortStarted keeps the
	 * sort task to a single start even if a callback repeats. All three are set only in the
	 * constructor and the handlers, which run on the same thread, so the checks do not race.
	 */
	private boolean loaderDone = false;
	private boolean locationDone = false;
	private SharedPreferences preferences;
	private boolean sortStarted = false;

	/**
	 * Sorts the loaded airports and fills the spinner with the first 100 of them. It is started
	 * once, after both the loader and the location callbacks have arrived, or after the loader's
	 * alone when no location is used.
	 */
	private class SortAirportsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs on a background thread. The static reference position is updated only when a
		 * location is known; otherwise the previous values stay in place for the sort. Copying the
		 * first 100 entries requires airportList to hold at least 100 airports, since get past its
		 * size throws.
		 */
		protected Void sortAirports(Void... param) {
			if (SensorState.getInstance().location != null) {
				Waypoint.refLatitude = SensorState.getInstance().location.getLatitude();
				Waypoint.refLongitude = SensorState.getInstance().location.getLongitude();
			}
			Collections.sort(airportList);
			for (int i = 0; i < 100; i++) {
				nearestAirports.add(airportList.get(i));
			}

			return null;
		}

		/**
		 * Runs on the UI thread after the sort and replaces the spinner's items with the copied
		 * entries.
		 */
		protected void updateAdapter(Void result) {
			airportAdapter.setItems(nearestAirports);
		}


		@Override
		protected Void doInBackground(Void... params) {
			return sortAirports(params);
		}


		@Override
		protected void onPostExecute(Void result) {
			updateAdapter(result);
		}
	}


	/**
	 * The handlers must exist before the LocationHelper is created, because it is given
	 * locationHandler. Without location, locationDone starts true, so the loader callback alone
	 * triggers the sort.
	 */
	public CalibrationDialog(Activity activity, boolean useLocation_) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.useLocation = useLocation_;


		/**
		 * handles result from the location helper
		 */
		locationHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "*** Location callback");
				}
				locationDone = true;

				// Sorting also waits for the loader. If the loader has not reported yet, its
				// handler starts the sort instead.
				if (loaderDone == true && sortStarted == false) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "*** Location callback sorting");
					}
					sortStarted = true;
					SortAirportsTask task = new SortAirportsTask();
					task.execute();
				}

			}
		};


		/**
		 * handles result from the loader
		 */
		loaderHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "*** Loader callback");
				}

				loaderDone = true;

				if (locationDone == true && sortStarted == false) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "*** Loader callback sorting");
					}
					sortStarted = true;
					SortAirportsTask task = new SortAirportsTask();
					task.execute();
				}

			}
		};


		if (this.useLocation == true) {
			// request location
			gps = new LocationHelper(context, locationHandler);

			// The broadcast only signals that location is off; the location request below is still
			// made.
			if (!gps.isLocationEnabled()) {
				// fire broad cast to show GPS disabled dialog
				activity.sendBroadcast(new Intent("org.example.altimeterpro.GPS_DISABLED_ACTION"));
			}

			// fire up location
			gps.requestLocation();
		} else {
			locationDone = true;
		}

		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}


	/**
	 * Each call builds fresh lists and starts a new loader. The sort task needs nearestAirports
	 * and airportAdapter, and it can start only after the loader reports, so it always runs after
	 * this method has created them. The text field and the spinner share one label: altitude and
	 * pressure modes show the field, and station mode shows the spinner.
	 */
	public void showCalibrationDialog() {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.calibrate);
		dialog.setTitle(R.string.calibrate_dialog_title);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		RadioButton altitude = (RadioButton) dialog.findViewById(R.id.use_altitude);
		RadioButton pressure = (RadioButton) dialog.findViewById(R.id.use_pressure);
		RadioButton station = (RadioButton) dialog.findViewById(R.id.use_station);

		// for the prompts
		final String altitudeUnit = Settings.getInstance().altitudeUnit;
		final String pressureUnit = Settings.getInstance().pressureUnit;
		final String distanceUnit = Settings.getInstance().distanceUnit;
		final TextView inputLabel = (TextView) dialog.findViewById(R.id.input_label);
		final EditText inputValue = (EditText) dialog.findViewById(R.id.input_value);
		airports = new ArrayList<Waypoint>();
		airportList = new ArrayList<Waypoint>();
		nearestAirports = new ArrayList<Waypoint>();
		final Spinner airportSpinner = (Spinner) dialog.findViewById(R.id.airport_spinner);
		airportAdapter = new AirportAdapter(context, R.layout.airport_item, R.id.code, airports);
		// The loader fills airportList and posts to loaderHandler when done. Until the sort
		// replaces its items, the adapter shows the separate airports list, which stays empty.
		airportLoader = new LoadDataTask(context, airportList, loaderHandler);
		airportLoader.execute(new String[] { "" });
		airportSpinner.setAdapter(airportAdapter);

		// set default selection from settings
		switch (Settings.getInstance().calibrationMode) {
			case 0: // altitude
				altitude.toggle();
				inputValue.setVisibility(View.VISIBLE);
				airportSpinner.setVisibility(View.GONE);
				// Altitude accepts a sign for values below sea level; pressure allows decimals but
				// no sign.
				inputValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				inputLabel.setText(context.getString(R.string.altitude_prompt) + " (" + altitudeUnit + ")");
				break;
			case 1: // pressure
				pressure.toggle();
				inputValue.setVisibility(View.VISIBLE);
				airportSpinner.setVisibility(View.GONE);
				inputValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				inputLabel.setText(context.getString(R.string.pressure_prompt) + " (" + pressureUnit + ")");
				break;
			case 2: // QNH/METAR/TAF
				station.toggle();
				inputValue.setVisibility(View.GONE);
				airportSpinner.setVisibility(View.VISIBLE);
				inputLabel.setText(context.getString(R.string.station_prompt));
				break;
		}

		// set default values
		final int altitudeMeter = Settings.getInstance().calibrationMeter;
		final int altitudeFeet = Settings.getInstance().calibrationFeet;
		final float pressureHectopascals = Settings.getInstance().calibrationPressureHpa;
		final float pressureInchesOfMercury = Settings.getInstance().calibrationPressureInhg;

		inputValue.setText("");
		// Any mode other than 0, including station mode, prefills the field with the stored
		// pressure, even though the field is hidden in station mode.
		if (Settings.getInstance().calibrationMode == 0) { // altitude selected
			if (context.getString(R.string.meter_unit).equals(altitudeUnit)) { // metric unit
				inputValue.setText(altitudeMeter + "");
			} else { // other unit
				inputValue.setText(altitudeFeet + "");
			}
		} else { // pressure selected
			if (context.getString(R.string.hpa_unit).equals(pressureUnit)) {
				inputValue.setText(pressureHectopascals + "");
			} else {
				inputValue.setText(pressureInchesOfMercury + "");
			}
		}

		// radio button clicks
		altitude.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v;
				inputValue.setVisibility(View.VISIBLE);
				airportSpinner.setVisibility(View.GONE);
				// Radio clicks persist the mode to preferences. The calibrate button branches on
				// Settings.calibrationMode, not on which radio button is checked.
				preferences.edit().putInt("CALIBRATION_MODE", 0).commit();
				inputLabel.setText(context.getString(R.string.altitude_prompt) + " (" + altitudeUnit + ")");
				inputValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				if (context.getString(R.string.meter_unit).equals(altitudeUnit)) { // metric unit
					inputValue.setText(Settings.getInstance().calibrationMeter + "");
				} else {
					inputValue.setText(Settings.getInstance().calibrationFeet + "");
				}
			}
		});

		pressure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v;
				inputValue.setVisibility(View.VISIBLE);
				airportSpinner.setVisibility(View.GONE);
				preferences.edit().putInt("CALIBRATION_MODE", 1).commit();
				inputLabel.setText(context.getString(R.string.pressure_prompt) + " (" + pressureUnit + ")");
				inputValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

				if (context.getString(R.string.hpa_unit).equals(pressureUnit)) { // metric unit
					inputValue.setText(Settings.getInstance().calibrationPressureHpa + "");
				} else {
					inputValue.setText(Settings.getInstance().calibrationPressureInhg + "");
				}
			}
		});

		station.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v;
				inputValue.setVisibility(View.GONE);
				airportSpinner.setVisibility(View.VISIBLE);
				preferences.edit().putInt("CALIBRATION_MODE", 2).commit();
				inputLabel.setText(context.getString(R.string.station_prompt));
			}
		});

		final Button calibrateButton = (Button) dialog.findViewById(R.id.calibrate_button);
		calibrateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String input = inputValue.getText().toString();

				switch (Settings.getInstance().calibrationMode) {
					case 0: // altitude
						// Empty input, or input that is no number such as a lone "-", keeps the
						// dialog open and writes nothing.
						if (!"".equals(input)) {
							// calculate correction from altitude
							int altitude;
							try {
								// Integer.parseInt rejects decimals, so 12.5 is ignored just like
								// empty input.
								altitude = Integer.parseInt(input);
							} catch (NumberFormatException e) {
								break;
							}
							SharedPreferences.Editor prefsEditor = preferences.edit();

							// get altitude unit code: 1 = meter, 2 = feet
							int altitudeUnitCode = 1;
							// Any unit other than meter_unit is treated as feet.
							if (!altitudeUnit.equals(context.getString(R.string.meter_unit))) {
								altitudeUnitCode = 2;
							}

							// first get sea level temp.
							float seaLevelTemp = Settings.getInstance().seaLevelTemperature;

							// then calculate real hPa from the sensor pressure adjusted
							// with the sensor offset
							double realHpa = (float) SensorState.getInstance().filteredPressure + Settings.getInstance().sensorOffset;

							// then from this temp and the altitude entered calculate
							// theoric hPa
							double theoricHpa = Atmosphere.altitudeToPressure(altitude,
									realHpa, seaLevelTemp, altitudeUnitCode);

							// correction against the standard atmosphere pressure
							double correction = SensorManager.PRESSURE_STANDARD_ATMOSPHERE - theoricHpa;

							// then subtract to get QNH
							double qnh = SensorManager.PRESSURE_STANDARD_ATMOSPHERE - correction;

							// Because qnh is 1013.25 minus (1013.25 minus theoricHpa), it equals
							// theoricHpa. For example, a theoricHpa of 1020 gives a correction of
							// -6.75 and a QNH of 1020.
							if (Log.isLoggable(TAG, Log.DEBUG)) {
								Log.d(TAG, "theoric hPa=" + theoricHpa);
								Log.d(TAG, "real hPa=" + realHpa);
								Log.d(TAG, "correction=" + correction);
								Log.d(TAG, "sea_level_temperature=" + seaLevelTemp);
								Log.d(TAG, "QNH=" + qnh);
								Log.d(TAG, "QFE=" + realHpa);
							}

							// Only the altitude key for the current unit is updated, and the other
							// keeps its old value. Both pressure units are stored, rounded to two
							// decimals.
							if (context.getString(R.string.meter_unit).equals(altitudeUnit)) { // metric unit
								prefsEditor.putInt("CALIBRATION_ALTITUDE_METER", altitude).commit();
							} else {
								prefsEditor.putInt("CALIBRATION_ALTITUDE_FEET", altitude).commit();
							}
							prefsEditor.putFloat("CALIBRATION_PRESSURE_HPA", (float) MathUtils.round(qnh, 2)).commit();
							prefsEditor.putFloat("CALIBRATION_PRESSURE_INHG", MathUtils.round((float) UnitConverter.toInchesOfMercury(qnh), 2)).commit();
							prefsEditor.putBoolean("USE_CALIBRATION", true).commit();
							prefsEditor.putFloat("CALIBRATION_CORRECTION", (float) correction).commit();
							dialog.dismiss();
						}
						break;

					case 1: // pressure correction
						// As for altitude, input that is no number, such as a lone ".", is ignored.
						if (!"".equals(input)) {
							// calculate QNH from pressure
							float qnh;
							try {
								qnh = MathUtils.round(Float.parseFloat(input), 2);
							} catch (NumberFormatException e) {
								break;
							}
							SharedPreferences.Editor prefsEditor = preferences.edit();
							// default calibration value is sea level pressure
							if (context.getString(R.string.hpa_unit).equals(pressureUnit)) { // hPa unit
								prefsEditor.putFloat("CALIBRATION_PRESSURE_HPA", qnh).commit();
								prefsEditor.putFloat("CALIBRATION_PRESSURE_INHG", MathUtils.round((float) UnitConverter.toInchesOfMercury(qnh), 2)).commit();
							} else {
								prefsEditor.putFloat("CALIBRATION_PRESSURE_INHG", qnh).commit();
								// In inHg mode qnh is reassigned here to its hPa value, so the
								// correction below is always in hPa. For example, an input of 1020
								// hPa gives a correction of 1013.25 − 1020 = −6.75.
								qnh = MathUtils.round((float) UnitConverter.toHectopascals(qnh), 2);
								prefsEditor.putFloat("CALIBRATION_PRESSURE_HPA", qnh).commit();
							}

							// correction against the standard atmosphere pressure
							float correction = SensorManager.PRESSURE_STANDARD_ATMOSPHERE - qnh;

							if (Log.isLoggable(TAG, Log.DEBUG)) {
								Log.d(TAG, "correction=" + correction);
								Log.d(TAG, "QNH=" + qnh);
							}

							prefsEditor.putBoolean("USE_CALIBRATION", true).commit();
							prefsEditor.putFloat("CALIBRATION_CORRECTION", correction).commit();
							dialog.dismiss();
						}
						break;

					case 2: // QNH/METAR/TAF
						// The spinner stays empty until the sort finishes. Until then
						// getSelectedItem returns null, and the dialog stays open with nothing
						// fetched. The waypoint name is passed as the airport code, and the fetch
						// carries on after the dialog closes.
						Waypoint selectedAirport = (Waypoint) airportSpinner.getSelectedItem();
						String airportCode = "no_code";
						if (selectedAirport != null) {
							airportCode = selectedAirport.getName();

							if (Log.isLoggable(TAG, Log.DEBUG)) {
								Log.d(TAG, "airport_code=" + airportCode);
							}

							MetarFetchTask metarFetchTask = new MetarFetchTask(context);
							metarFetchTask.execute(new String[] { airportCode });
							dialog.dismiss();
						} else {
							if (Log.isLoggable(TAG, Log.DEBUG)) {
								Log.d(TAG, "airport_code=" + airportCode);
							}
						}
						break;
				}
			}
		});

		final Button clearButton = (Button) dialog.findViewById(R.id.clear_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// clear calibration
				SharedPreferences.Editor prefsEditor = preferences.edit();
				// Clearing restores the standard atmosphere of 1013.25 hPa, which 29.92126 inHg
				// matches, sets the correction to zero and switches calibration off.
				prefsEditor.putInt("CALIBRATION_ALTITUDE_METER", 0).commit();
				prefsEditor.putInt("CALIBRATION_ALTITUDE_FEET", 0).commit();
				prefsEditor.putFloat("CALIBRATION_PRESSURE_HPA", SensorManager.PRESSURE_STANDARD_ATMOSPHERE).commit();
				prefsEditor.putFloat("CALIBRATION_PRESSURE_INHG", 29.92126f).commit();
				prefsEditor.putFloat("CALIBRATION_CORRECTION", 0f).commit();
				prefsEditor.putBoolean("USE_CALIBRATION", false).commit();
				dialog.dismiss();
			}
		});

		// cancel button
		final Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
