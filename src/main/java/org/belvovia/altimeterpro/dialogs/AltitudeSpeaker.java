/*
 * Speaks the current altitude aloud when the attached view is touched, using a Speaker supplied
 * after construction through setTts. Each touch reads the global settings and sensor state afresh,
 * picks the barometric or GPS altitude, formats it as a whole number in meters or feet, and hands
 * the sentence to the speaker.
 */
package org.belvovia.altimeterpro.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.belvovia.altimeterpro.R;
import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.util.Speaker;
import org.belvovia.altimeterpro.util.UnitConverter;

public class AltitudeSpeaker implements View.OnTouchListener {
	private static final String TAG = AltitudeSpeaker.class.getSimpleName();
	private Context context = null;
	private Speaker tts = null;



	public AltitudeSpeaker(Context context) {
		super();
		this.context = context;
	}


	public void setTts(Speaker tts_) {
		this.tts = tts_;
	}


	/**
	 * Always returns true, so the touch is consumed even when nothing is spoken. A touch that
	 * arrives while speech is still playing is dropped, not queued.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onTouch()");
		}

		String unit = Settings.getInstance().altitudeUnit;
		String provider = Settings.getInstance().altitudeProvider;

		// don't speak if speak is disabled in settings, if there is no speaker or if currently speaking
		if (Settings.getInstance().speakEnabled == false || tts == null || tts.getTts().isSpeaking() == true) {
			return true;
		}

		// Barometric altitude is the default; the GPS altitude is used only when the provider
		// setting equals the gps_provider string.
		double altitude = SensorState.getInstance().sensorAltitude;
		if (context.getString(R.string.gps_provider).equals(provider)) {
			altitude = SensorState.getInstance().altitude;
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "altitude=" + (int) altitude);
		}
		String sentence = "";
		if (unit.equals(context.getString(R.string.meter_unit))) {
			// The cast truncates toward zero, so 123.9 is spoken as 123. In feet the conversion
			// happens before truncation.
			sentence = String.format("%1$d %2$s", (int) altitude, context.getString(R.string.meter_speak));
		} else {
			sentence = String.format("%1$d %2$s", (int) UnitConverter.toFeet(altitude), context.getString(R.string.feet_speak));
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "sentence=" + sentence);
		}
		tts.say(sentence);

		return true;
	}

}
