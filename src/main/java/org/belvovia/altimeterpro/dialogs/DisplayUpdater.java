/*
 * Turns the shared Settings, SensorState and VarioMeter singletons into the texts of a readout
 * fragment and posts them to the UI thread. When the configured provider is the sensor provider,
 * altitude comes from sensorAltitude and the texts include QFE, QNH and a vertical speed;
 * otherwise altitude comes from altitude and the pressure and speed texts are "-". In both paths,
 * gain or loss can replace the speed, depending on the fragment's verticalSpeedMode. updateMinMax
 * then writes the minText and maxText fields, and one runnable sets all seven cached text views.
 * Nothing is posted while the fragment has no activity.
 */
package org.belvovia.altimeterpro.dialogs;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;
import android.widget.TextView;

import org.belvovia.altimeterpro.R;
import org.belvovia.altimeterpro.ReadoutFragment;
import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.util.UnitConverter;
import org.belvovia.altimeterpro.util.VarioMeter;

public class DisplayUpdater {

	private static final String TAG = DisplayUpdater.class.getSimpleName();
	 
	private Context context;
	private ReadoutFragment screen;
	
	/**
	 * These references are copied from the fragment once, in the constructor, and the updater
	 * writes to these objects. So the fragment's view fields must be assigned before this is
	 * built, and a later reassignment there is not seen here.
	 */
	private TextView altitudeView;
	private TextView labelView;
	private TextView valueView;
	private TextView pressureView;
	private TextView qnhView;
	private TextView minView;
	private TextView maxView;
	
	/**
	 * Set by updateMinMax on the caller's thread and read by the posted runnable; empty while the
	 * matching has-flag in SensorState is clear.
	 */
	private String minText;
	private String maxText;
	
	public DisplayUpdater(ReadoutFragment screen, Context context) {
		this.screen = screen;
		this.context = context;
		
		altitudeView = this.screen.altitudeValue;
		labelView = this.screen.verticalSpeedLabel;
		valueView = this.screen.verticalSpeedValue;
		pressureView = this.screen.qfeValue;
		qnhView = this.screen.qnhValue;
		minView = this.screen.minValue;
		maxView = this.screen.maxValue;
	}
	
	public void updateDisplay() {
		String altitudeUnit = Settings.getInstance().altitudeUnit;
		String pressureUnit = Settings.getInstance().pressureUnit;
		String varioUnit	= Settings.getInstance().varioUnit;
		String provider		= Settings.getInstance().altitudeProvider;
		
		double altitude = 0;
		String altitudeText = "";
		// Pressure texts start as "-" and the dv/dz texts as empty; a verticalSpeedMode other than
		// 0, 1 or 2 matches no case and leaves dvText and dzText empty.
		String qnhText = "-";
		String qfeText = "-";
		String dvText = "";
		String dzText = "";
		
		double gain = 0;
		double loss = 0;
		
		if (context.getString(R.string.sensor_provider).equals(provider)) {
			double pressure = SensorState.getInstance().pressure;
			double correction = Settings.getInstance().calibrationCorrection;
			// QNH is standard pressure minus the stored correction, so 1013.25 hPa with a
			// correction of 3.25 gives 1010.0; QFE is the raw sensor pressure.
			double qnh = SensorManager.PRESSURE_STANDARD_ATMOSPHERE - correction;
			
			// Guarded so the debug strings are only built when debug logging is enabled for this
			// tag.
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "real hPa=" + pressure);
				Log.d(TAG, "correction=" + correction);
				Log.d(TAG, "QNH=" + qnh);
				Log.d(TAG, "QFE=" + pressure);
			}
			
			altitude = SensorState.getInstance().sensorAltitude;
			
			// Convert altitude in feet unit if need
			if (context.getString(R.string.feet_unit).equals(altitudeUnit)) {
				altitude = UnitConverter.toFeet(altitude);
			}
			
			// Build altitude label
			if (screen.altitudeDecimal) {
				// One decimal, so 123.456 becomes "123.5" followed by the unit string.
				altitudeText = String.format("%1$.1f%2$s", altitude, altitudeUnit);
			} else {
				// The int cast truncates toward zero, so 123.9 shows as 123 and -0.7 as 0.
				altitudeText = String.format("%1$d%2$s", (int) altitude, altitudeUnit);
			}
			
			// Build pressure labels
			if (context.getString(R.string.hpa_unit).equals(pressureUnit)) {
				// hPa units
				qfeText = String.format("%1$.1f%2$s", pressure, pressureUnit);
				qnhText = String.format("%1$.1f%2$s", qnh, pressureUnit);
			} else {
				// inHg units
				qnh = UnitConverter.toInchesOfMercury(qnh);
				pressure = UnitConverter.toInchesOfMercury(pressure);
				
				qfeText = String.format("%1$.2f%2$s", pressure, pressureUnit);
				qnhText = String.format("%1$.2f%2$s", qnh, pressureUnit);
			}
			
			// Build Vario label
			double verticalSpeed = 0;
			// If varioUnit matches none of the three units, verticalSpeed stays 0 and format stays
			// empty, so in mode 0 dzText becomes an empty string.
			if (varioUnit.equals(context.getString(R.string.vario_second_unit))) {
				// Read vertical speed from vario instance
				verticalSpeed = VarioMeter.getInstance().getVerticalSpeed();
				
			} else if (varioUnit.equals(context.getString(R.string.vario_minute_unit))) {
				// Read vertical speed from vario instance
				verticalSpeed = VarioMeter.getInstance().getSpeedPerMinute();
			
			} else if (varioUnit.equals(context.getString(R.string.vario_hour_unit))) {
				// Read vertical speed from vario instance
				verticalSpeed = VarioMeter.getInstance().getSpeedPerHour();
			}
			
			gain = SensorState.getInstance().altitudeGain;
			loss = SensorState.getInstance().altitudeLoss;
			
			
			String format = "";
			String unit = "";
			
			// A speed that is not a number yet shows as 0 in either unit.
			if (Double.isNaN(verticalSpeed)) {
				verticalSpeed = 0.;
			}
			
			// Rate units follow the altitude unit: the default altitude unit gives metre rates,
			// and any other unit gives feet rates and converts speed, gain and loss to feet. The
			// format string depends on the vario unit alone.
			if (altitudeUnit.equals(context.getString(R.string.default_altitude_unit))) {
				if (varioUnit.equals(context.getString(R.string.vario_second_unit))) {
					unit = context.getString(R.string.meter_per_second_unit);
					format = context.getString(R.string.vario_second_format);
				} else if (varioUnit.equals(context.getString(R.string.vario_minute_unit))) {
					unit = context.getString(R.string.meter_per_minute_unit);
					format = context.getString(R.string.vario_minute_format);
				} else if (varioUnit.equals(context.getString(R.string.vario_hour_unit))) {
					unit = context.getString(R.string.meter_per_hour_unit);
					format = context.getString(R.string.vario_hour_format);
				}
				
			} else {
				if (varioUnit.equals(context.getString(R.string.vario_second_unit))) {
					unit = context.getString(R.string.feet_per_second_unit);
					format = context.getString(R.string.vario_second_format);
				} else if (varioUnit.equals(context.getString(R.string.vario_minute_unit))) {
					unit = context.getString(R.string.feet_per_minute_unit);
					format = context.getString(R.string.vario_minute_format);
				} else if (varioUnit.equals(context.getString(R.string.vario_hour_unit))) {
					unit = context.getString(R.string.feet_per_hour_unit);
					format = context.getString(R.string.vario_hour_format);
				}
				
				// Convert verticalSpeed in feet unit if need
				verticalSpeed = UnitConverter.toFeet(verticalSpeed);
				
				// Convert gain in feet unit for display
				gain = UnitConverter.toFeet(gain);
				
				// Convert loss in feet unit for display
				loss = UnitConverter.toFeet(loss);
			}
			
			// Mode 0 shows the vertical speed with the chosen format and unit; modes 1 and 2 show
			// gain or loss truncated to whole units.
			switch (screen.verticalSpeedMode) {
			case 0:
				dvText = context.getString(R.string.vz_label);
				dzText = String.format(format, verticalSpeed, unit);
				break;
			case 1:
				dvText = context.getString(R.string.dz_gain_label);
				dzText = String.format(context.getString(R.string.gain_format), (int) gain, altitudeUnit);
				break;
			case 2:
				dvText = context.getString(R.string.dz_loss_label);
				dzText = String.format(context.getString(R.string.loss_format), (int) loss, altitudeUnit);
				break;
			}

		} else {
			// This path reads no pressure or vertical speed, so only altitude, gain and loss are
			// converted.
			altitude = SensorState.getInstance().altitude;
			gain = SensorState.getInstance().altitudeGain;
			loss = SensorState.getInstance().altitudeLoss;
			
			// Convert altitude in feet unit if need
			if (altitudeUnit.equals(context.getString(R.string.feet_unit))) {
				altitude = UnitConverter.toFeet(altitude);
				gain = UnitConverter.toFeet(gain);
				loss = UnitConverter.toFeet(loss);
			}
			
			// Build altitude label
			altitudeText = String.format("%1$d%2$s", (int) altitude, altitudeUnit);
			
			// Build pressure labels
			qnhText = "-";
			qfeText = "-";
			
			switch (screen.verticalSpeedMode) {
			case 0:
				dvText = context.getString(R.string.vz_label);
				dzText = "-";
				break;
			case 1:
				dvText = context.getString(R.string.dz_gain_label);
				dzText = String.format(context.getString(R.string.gain_format), (int) gain, altitudeUnit);
				break;
			case 2:
				dvText = context.getString(R.string.dz_loss_label);
				dzText = String.format(context.getString(R.string.loss_format), (int) loss, altitudeUnit);
				break;
			}
		}
		
		// Update min/max
		updateMinMax(altitudeUnit);
		
		
		// ------------------------------
		// Update main screen if needed
		// ------------------------------
		if (screen != null) {
			final float altitudeValue = (float) (altitude);
			
			// Display pressure widgets
			final String verticalSpeedText = dvText;
			final String verticalSpeedValueText = dzText;
			final String qfeLabel = qfeText;
			final String qnhLabel = qnhText;
			
			// Update altitude
			if (screen.getActivity() != null) {
				// The texts are copied into final locals so the runnable uses the values built in
				// this call.
				final String altValueText = altitudeText;
				
				// minText and maxText are read from the fields when the runnable runs, not
				// copied now.
				screen.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Update altitude label
						altitudeView.setText(altValueText);
						// Update vertical speed and pressure labels
						labelView.setText(verticalSpeedText);
						valueView.setText(verticalSpeedValueText);
						pressureView.setText(qfeLabel);
						qnhView.setText(qnhLabel);
						
						minView.setText(minText);
						maxView.setText(maxText);
					}
				});
			}
		}
	}
	
	/**
	 * Min/max texts come from minAltitude and maxAltitude. Each is shown only while its flag
	 * (hasMinAltitude, hasMaxAltitude) is set, otherwise it is blank.
	 */
	private void updateMinMax(String unit) {
		// Min and max go through the same feet check as the main altitude, so all three share the
		// unit passed in.
		double minAltitude = SensorState.getInstance().minAltitude;
		double maxAltitude = SensorState.getInstance().maxAltitude;
		
		// Convert altitude in feet unit if need
		if (context.getString(R.string.feet_unit).equals(unit)) {
			minAltitude = UnitConverter.toFeet(minAltitude);
			maxAltitude = UnitConverter.toFeet(maxAltitude);
		}
		
		// Update minimum value and unit
		if (SensorState.getInstance().hasMinAltitude) {
			// Truncated to whole units like the integer altitude, so a maximum of 1523.8 shows as
			// 1523.
			minText = String.format("%1$d%2$s", (int) minAltitude, unit);
		} else {
			minText = "";
		}
		
		// Update maximum value and unit
		if (SensorState.getInstance().hasMaxAltitude) {
			maxText = String.format("%1$d%2$s", (int) maxAltitude, unit);
		} else {
			maxText = "";
		}
		
	}
}
