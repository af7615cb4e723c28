/*
 * Shows altitude on a three-needle dial and pressure on a rotating scale, with the dial and scale
 * faces chosen from the unit strings held in Settings. setupViews inflates the dial, sends touches
 * to AltitudeSpeaker and builds the animator that setAltitude drives. refreshDisplay picks the
 * faces and GPS indicator again whenever a "ui_refresh" broadcast arrives or k() runs. In k() a
 * Timer creates an AltitudeUpdater every 500 ms and hands it this fragment; n() cancels that timer
 * and shuts the speaker down, and p() unregisters the receiver registered in d(Bundle).
 */
package org.belvovia.altimeterpro;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

import org.belvovia.altimeterpro.dialogs.AltitudeSpeaker;
import org.belvovia.altimeterpro.dialogs.AltitudeUpdater;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.util.Speaker;

public class AltimeterFragment extends Fragment {
	private static final String TAG = AltimeterFragment.class.getSimpleName();
	private View altimeterView;
	private Speaker speaker;
	private SharedPreferences prefs;
	private Context context;

	private ImageView pressureImage;
	private ImageView backgroundImage;
	private ImageView needle10000;
	private ImageView needle1000;
	private ImageView needle100;

	public ImageView gpsSignal;
	public LinearLayout infoLayout;

	/**
	 * Last value given to setAltitude; it becomes previousAltitude on the next call, so an
	 * animation starts from the value already shown.
	 */
	private float altitude;
	private float previousAltitude;

	private Timer timer;
	private BroadcastReceiver receiver;
	private ValueAnimator animator;

	/**
	 * Images are chosen by comparing Settings strings with resource strings, and a unit matching
	 * neither leaves the current image in place. The GPS branch acts only once gpsSignal is set;
	 * the call from setupViews runs before gpsSignal is assigned, so on first setup that branch is
	 * skipped.
	 */
	private void refreshDisplay() {

		if (a(R.string.meter_unit).equals(Settings.getInstance().altitudeUnit)) {
			backgroundImage.setImageResource(R.drawable.altimeter_meter);
		} else if (a(R.string.feet_unit).equals(Settings.getInstance().altitudeUnit)) {
			backgroundImage.setImageResource(R.drawable.altimeter_feet);
		}

		if (a(R.string.hpa_unit).equals(Settings.getInstance().pressureUnit)) {
			pressureImage.setImageResource(R.drawable.altimeter_hpa);
		} else if (a(R.string.inhg_unit).equals(Settings.getInstance().pressureUnit)) {
			pressureImage.setImageResource(R.drawable.altimeter_inhg);
		}


		// With the default provider the GPS icon and info panel are hidden; any other provider
		// shows both, reset to the grey icon.
		if (a(R.string.default_provider).equals(Settings.getInstance().altitudeProvider)) {
			if (gpsSignal != null) {
				gpsSignal.setImageResource(R.drawable.gps_grey);
				gpsSignal.setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
			}
		} else {
			if (gpsSignal != null) {
				gpsSignal.setImageResource(R.drawable.gps_grey);
				gpsSignal.setVisibility(View.VISIBLE);
				infoLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setupViews(View rootView) {

		LinearLayout altimeterLayout = (LinearLayout) rootView.findViewById(R.id.altimeter_layout);
		// Cleared first so a repeated setup does not add a second dial to the layout.
		altimeterLayout.removeAllViews();

		altimeterView = d().getLayoutInflater().inflate(R.layout.altimeter, null);

		pressureImage = (ImageView) altimeterView.findViewById(R.id.pressure);
		backgroundImage = (ImageView) altimeterView.findViewById(R.id.background);
		needle10000 = (ImageView) altimeterView.findViewById(R.id.needle_10000);
		needle1000 = (ImageView) altimeterView.findViewById(R.id.needle_1000);
		needle100 = (ImageView) altimeterView.findViewById(R.id.needle_100);


		// Faces are set before the dial is added, so it goes into the layout already showing the
		// scales for the current units.
		refreshDisplay();

		altimeterLayout.addView(altimeterView);

		AltitudeSpeaker altitudeSpeaker = new AltitudeSpeaker(context);
		altitudeSpeaker.setTts(speaker);
		// Dial touches go to AltitudeSpeaker, which shares this fragment's Speaker; that speaker
		// is started in k() and shut down in n().
		altimeterView.setOnTouchListener(altitudeSpeaker);

		infoLayout= (LinearLayout) rootView.findViewById(R.id.info_layout);
		gpsSignal = (ImageView) rootView.findViewById(R.id.gps_signal);

		// setAltitude starts this animator for large changes, so setupViews must have run before
		// the first setAltitude call; each frame reads the "altitude" value set there and turns
		// the needles.
		animator = new ValueAnimator();
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float altitude = (Float) animation.getAnimatedValue("altitude");
				rotateNeedles(altitude);
			}
		});
		animator.setDuration(500);

		SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.altbar);
	}

	/**
	 * Needles turn in proportion to altitude: each 1000 units turn needle100 by 360°, needle1000
	 * by 36° and needle10000 by 3.6°, so 2500 gives 900°, 90° and 9°.
	 */
	private void rotateNeedles(float altitude) {

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("setAltitude(%1$f", altitude));
		}

		float hand1000 = altitude * 0.036f;
		float hand100 = altitude * 0.36f;
		float hand10000 = altitude * 0.0036f;

		needle10000.setRotation(hand10000);
		needle1000.setRotation(hand1000);
		needle100.setRotation(hand100);

	}


	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		setupViews(rootView);
		return rootView;
	}

	/**
	 * Changes of more than 3 units are animated over 500 ms from the previous value, and smaller
	 * ones move the needles at once: 100 to 110 animates, while 100 to 102 jumps.
	 */
	public void setAltitude(float altitude) {

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("setAltitude(%1$f", altitude));
		}
		previousAltitude = this.altitude;
		this.altitude = altitude;

		if (Math.abs(this.altitude - previousAltitude) > 3) {

			PropertyValuesHolder pvhAltitude = PropertyValuesHolder.ofFloat("altitude", previousAltitude, this.altitude);
			animator.setValues(pvhAltitude);
			animator.start();

		} else {
			rotateNeedles(this.altitude);
		}

	}



	/**
	 * Pressure is clamped, then mapped to a scale angle. In hPa, 950–1050 maps to 300°–0°, so 1013
	 * gives (1050-1013)*3 = 111°. In inHg, 28.1–31.5 maps to 255°–0°, so 29.92 gives 1.58*75 =
	 * 118.5°. Any other unit string leaves the scale at 0°.
	 */
	public void setPressure(float pressure, String pressureUnit) {

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "setPressure()");
		}

		float pressureRotation = 0;

		if ("HPA".equals(pressureUnit)) {

			if (pressure > 1050) {
				pressure = 1050;
			} else if (pressure < 950) {
				pressure = 950;
			}

			pressureRotation =  ( 1050.0f - pressure) *  3.0f;


		} else if ("INHG".equals(pressureUnit)) {

			if (pressure > 31.5f) {
				pressure = 31.5f;
			} else if (pressure < 28.1f) {
				pressure = 28.1f;
			}

			pressureRotation =  (31.5f - pressure) * 50f * 1.5f;

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "pressureRotation=" + pressure);
			}
		}

		pressureImage.setRotation(pressureRotation);
	}



	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		// The application context taken from d() is later passed to Speaker, AltitudeSpeaker and
		// each AltitudeUpdater.
		context = d().getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		speaker = new Speaker(context);

		// Any "ui_refresh" broadcast applies the unit faces and GPS state again.
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String component = intent.getStringExtra("component");
				refreshDisplay();

			}
		};

		d().registerReceiver(this.receiver, new IntentFilter("ui_refresh"));
	}

	@Override
	public void k() {
		super.k();
		refreshDisplay();
		final AltimeterFragment fragment = this;
		// A cancelled java.util.Timer cannot schedule again, so a new one is made each time; it
		// fires at once and then every 500 ms on the timer's own thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {


				AltitudeUpdater altitudeUpdater = new AltitudeUpdater(fragment, context);
				altitudeUpdater.updateAltitude();


			}
		}, 0, 500);
		if (speaker != null) {
			speaker.startup();
		}
	}

	@Override
	public void n() {
		super.n();
		if (speaker != null) {
			speaker.shutdown();
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void o() {
		super.o();
	}

	@Override
	public void p() {
		// Unregistered through d() before super.p(), matching the registration made in d(Bundle).
		if (null != this.receiver) {
			d().unregisterReceiver(this.receiver);
		}
		super.p();
	}

}
