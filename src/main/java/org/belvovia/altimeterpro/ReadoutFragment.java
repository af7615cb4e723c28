/*
 * Shows the numeric altitude readout, a vertical-speed or height gain/loss panel, QFE, QNH,
 * min/max values and an optional history graph. bindViews binds the public view fields, and a new
 * DisplayUpdater is created every 250 ms by the Timer started in k() and cancelled in n(). Touches
 * flip the altitude decimal flag and cycle the vertical-speed mode. Both are saved under
 * "ALTITUDE_DECIMAL" and "MODE" and loaded again in d(Bundle) and g(Bundle).
 */
package org.belvovia.altimeterpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.belvovia.altimeterpro.dialogs.DisplayUpdater;

public class ReadoutFragment extends Fragment {
	private static final String TAG = ReadoutFragment.class.getSimpleName();

	/**
	 * Values 0, 1 and 2 select the vz, gain and loss labels when the panel is touched.
	 */
	public int verticalSpeedMode = 0;
	public boolean altitudeDecimal = true;

	public TextView altitudeValue;
	public LinearLayout verticalSpeedLayout;
	public TextView verticalSpeedLabel;
	public TextView verticalSpeedValue;

	public TextView qfeValue;
	public TextView minValue;
	public TextView maxValue;
	public TextView qnhValue;
	public LinearLayout historyLayout;

	private SharedPreferences prefs;
	private Context context;

	private Timer timer;

	public ReadoutFragment() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "SecondFragment()");
		}
	}


	/**
	 * When nothing is stored, the mode defaults to 0 and decimals are on.
	 */
	private void loadPreferences() {
		verticalSpeedMode = prefs.getInt("MODE", 0);
		altitudeDecimal = prefs.getBoolean("ALTITUDE_DECIMAL", true);
	}

	private void savePreferences() {
		prefs.edit().putInt("MODE", verticalSpeedMode).commit();
		prefs.edit().putBoolean("ALTITUDE_DECIMAL", altitudeDecimal).commit();
	}


	private void bindViews(View rootView) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "setContent()");
		}

		altitudeValue = (TextView) rootView.findViewById(R.id.altitude_value);
		// Each call flips altitudeDecimal; returning false leaves the touch event unconsumed.
		altitudeValue.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				altitudeDecimal = !altitudeDecimal;

				return false;
			}
		});

		verticalSpeedLabel = (TextView) rootView.findViewById(R.id.vz_dz_label);
		verticalSpeedValue = (TextView) rootView.findViewById(R.id.vz_dz_value);


		verticalSpeedLayout = (LinearLayout) rootView.findViewById(R.id.vz_dz_layout);
		verticalSpeedLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The left half steps the mode back and the right half steps it forward, wrapping
				// over 0..2. Adding 3 keeps the result from going negative: from 0, (-1 % 3 + 3) %
				// 3 = 2, where -1 % 3 alone gives -1.
				Point point = localTouchPoint(v, event);

				if (point.x < (v.getWidth() / 2)) {
					verticalSpeedMode = ((verticalSpeedMode - 1) % 3 + 3) % 3;
				} else {
					verticalSpeedMode = (verticalSpeedMode + 1) % 3;
				}

				switch (verticalSpeedMode) {
				case 0:
					verticalSpeedLabel.setText(a(R.string.vz_label));
					break;
				case 1:
					verticalSpeedLabel.setText(a(R.string.dz_gain_label));
					break;
				case 2:
					verticalSpeedLabel.setText(a(R.string.dz_loss_label));
					break;
				default:
					break;
				}
				return false;
			}
		});


		qfeValue = (TextView) rootView.findViewById(R.id.qfe_value);
		qnhValue = (TextView) rootView.findViewById(R.id.qnh_value);
		minValue = (TextView) rootView.findViewById(R.id.min_value);
		maxValue = (TextView) rootView.findViewById(R.id.max_value);
		historyLayout = (LinearLayout) rootView.findViewById(R.id.history_layout);

	}

	/**
	 * Converts raw screen coordinates to view-local ones by subtracting the view's on-screen
	 * origin: a raw x of 300 on a view starting at 100 gives 200, and fractions are truncated.
	 */
	protected Point localTouchPoint(View view, MotionEvent motionEvent) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);

		float rawX = motionEvent.getRawX();
		float rawY = motionEvent.getRawY();

		float x = rawX - location[0];
		float y = rawY - location[1];

		return new Point( (int) x,  (int) y);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onCreateView()");
		}

		View rootView = inflater.inflate(R.layout.fragment_second, container, false);
		bindViews(rootView);

		Bundle args = b();
		// Without a "show_graph" argument, the history layout keeps its inflated visibility and no
		// graph is added. When it is true, a new GraphFragment is passed with
		// R.id.graph_placeholder through the f() call chain.
		if (args != null && args.containsKey("show_graph")) {
			if (args.getBoolean("show_graph", true)) {
				historyLayout.setVisibility(View.VISIBLE);
				// Se placer dans le placeholder du graphe
				f().a()
						.b(R.id.graph_placeholder, new GraphFragment())
						.c();
			} else {
				historyLayout.setVisibility(View.GONE);
			}
		}

		return rootView;
	}


	@Override
	public void a(Menu menu) {
		super.a(menu);
	}

	@Override
	public void a(Menu menu, MenuInflater inflater) {
		super.a(menu, inflater);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onCreateOptionsMenu()");
		}
	}

	@Override
	public boolean a(MenuItem item) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onOptionsItemSelected()");
		}
		return super.a(item);
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onCreate()");
		}

		context = d().getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		loadPreferences();
	}

	@Override
	public void g(Bundle savedInstanceState) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onViewStateRestored()");
		}
		// Loading again here makes the stored preferences, not the current field values, decide
		// the flags each time this runs.
		loadPreferences();
		super.g(savedInstanceState);
	}

	@Override
	public void h(Bundle outState) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onSaveInstanceState()");
		}
		// The mode and decimal flag are written both here and in o(), each with its own commit.
		savePreferences();
		super.h(outState);
	}

	@Override
	public void k() {
		super.k();
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onStart()");
		}
		final ReadoutFragment fragment = this;
		// A cancelled java.util.Timer cannot schedule again, so a new one is made each time; it
		// runs a new DisplayUpdater at once and then every 250 ms on the timer's own thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				new DisplayUpdater(fragment, context).updateDisplay();
			}

		}, 0, 250);

	}

	@Override
	public void n() {
		super.n();
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onStop()");
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void o() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onDestroyView()");
		}
		savePreferences();
		super.o();
	}


}
