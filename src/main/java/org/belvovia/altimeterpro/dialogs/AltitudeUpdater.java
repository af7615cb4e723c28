package org.belvovia.altimeterpro.dialogs;

import android.content.Context;
import android.hardware.SensorManager;
import android.widget.ImageView;

import org.belvovia.altimeterpro.AltimeterFragment;
import org.belvovia.altimeterpro.R;
import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.util.UnitConverter;

/**
 * Pushes the current altitude and reference pressure to AltimeterFragment. View changes are posted
 * with runOnUiThread, so the caller's thread does not matter.
 */
public class AltitudeUpdater {

	private static final String TAG = AltitudeUpdater.class.getSimpleName();
	
	private Context context;
	private AltimeterFragment mainScreen;
	
	public AltitudeUpdater(AltimeterFragment mainScreen, Context context) {
		this.mainScreen = mainScreen;
		this.context = context;
	}
	
	public void updateAltitude() {
		double altitude = 0;
		double pressure = 0;
		
		String altitudeUnit = Settings.getInstance().altitudeUnit;
		String pressureUnit = Settings.getInstance().pressureUnit;
		String provider		= Settings.getInstance().altitudeProvider;
		
		String pressureLabel = null;
		
		// With the sensor provider, altitude comes from sensorAltitude and pressure from
		// calibration. With any other provider, altitude comes from SensorState.altitude and
		// pressure is a fixed standard value.
		if (context.getString(R.string.sensor_provider).equals(provider)) {
			altitude = SensorState.getInstance().sensorAltitude;
			
			// Convert altitude in feet unit if need
			if (context.getString(R.string.feet_unit).equals(altitudeUnit)) {
				// Only the exact feet string converts. Any other unit string leaves the value
				// unconverted.
				altitude = UnitConverter.toFeet(altitude);
			}
			
			// Select pressure for the configured pressure unit
			if (context.getString(R.string.hpa_unit).equals(pressureUnit)) {
				pressure = Settings.getInstance().calibrationPressureHpa;
				pressureLabel = "HPA";
			} else {
				// Any pressure unit other than hPa takes the inHg branch.
				pressure = Settings.getInstance().calibrationPressureInhg;
				pressureLabel = "INHG";
			}
			
		} else {
			altitude = SensorState.getInstance().altitude;
			
			// Convert altitude in feet unit if need
			if (altitudeUnit.equals(context.getString(R.string.feet_unit))) {
				altitude = UnitConverter.toFeet(altitude);
			}
			
			// Select standard pressure for the configured pressure unit
			if (context.getString(R.string.hpa_unit).equals(pressureUnit)) {
				// A fixed reference that ignores calibration: SensorManager's standard atmosphere
				// for hPa, and a constant for inHg.
				pressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
				pressureLabel = "HPA";
			} else {
				pressure = 29.92F;
				pressureLabel = "INHG";
			}
			
			// Update GPS signal quality indicator
			final ImageView gpsSignalView = mainScreen.gpsSignal;
			
			final int gpsIcon;
			// satelliteCount 0–4 gives red, 5–9 orange, and 10 or more green. A negative count also
			// falls through to green.
			if (SensorState.getInstance().satelliteCount >= 0 && SensorState.getInstance().satelliteCount < 5) {
				gpsIcon = R.drawable.gps_red;
			} else if (SensorState.getInstance().satelliteCount >= 5 && SensorState.getInstance().satelliteCount < 10) {
				gpsIcon = R.drawable.gps_orange;
			} else {
				gpsIcon = R.drawable.gps_green;
			}
			
			// Posted separately from the pressure and altitude update below and, like it, skipped
			// once the fragment is detached.
			if (mainScreen.getActivity() != null) {
				mainScreen.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						gpsSignalView.setImageResource(gpsIcon);
					}
				});
			}
		}
		
		// Copied into finals because the runnable runs later on the UI thread.
		if (mainScreen != null) {
			final double pressureValue = pressure;
			final String pressureUnitLabel = pressureLabel;
			// Narrowed to float for setAltitude.
			final float altitudeValue = (float) (altitude);
			
			if (mainScreen.getActivity() != null) {
				mainScreen.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Update pressure display
						mainScreen.setPressure((float) pressureValue, pressureUnitLabel);
						// Update altitude display
						mainScreen.setAltitude(altitudeValue);
					}
				});
			}
		}
	}
}
