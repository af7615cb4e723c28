/*
 * Runs the main altimeter screen. It starts and binds AltimeterService, picks the altitude
 * provider once the service is connected and not yet tracking, and shows a ViewPager of two or
 * three fragments. Statistics in the SensorState singleton are kept in two ways: in a Bundle
 * across activity recreation, and in shared preferences guarded by a SHUTDOWN flag after the user
 * exits through the back dialog. Preference edits arrive at onSharedPreferenceChanged, which
 * reloads Settings and then restarts tracking, the vario or parts of the UI depending on the key.
 */
package org.belvovia.altimeterpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.o;
import android.support.v4.app.r;
import android.support.v4.view.ViewPager;
import android.support.v7.a.d;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.dialogs.CalibrationDialog;
import org.belvovia.altimeterpro.dialogs.GpsDisabledDialog;
import org.belvovia.altimeterpro.dialogs.InfoDialog;
import org.belvovia.altimeterpro.dialogs.ResetDialog;
import org.belvovia.altimeterpro.dialogs.SaveCurrentTrackDialog;
import org.belvovia.altimeterpro.dialogs.SensorErrorDialog;
import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.util.UnitConverter;
import org.belvovia.altimeterpro.util.VarioMeter;

/**
 * Main screen: starts and binds the tracking service, hosts the page adapter and reacts to
 * preference changes. The six SensorState values are saved and read back under the same keys in
 * onSaveInstanceState, onCreate, onDestroy and restoreRuntimeData, so a key changed in one place
 * must change in all four.
 */
public class Main extends d implements SharedPreferences.OnSharedPreferenceChangeListener, android.support.v4.app.a.a_2 {
	private static final String tag = Main.class.getSimpleName();

	MainPagerAdapter pagerAdapter;
	ViewPager pager;
	private SharedPreferences prefs;
	private AltimeterDao dataStore;
	private BroadcastReceiver receiver;
	/**
	 * Set in onCreate to the inverse of Settings.smallScreen. It decides the pager's page count
	 * and the show_graph flag given to the readout page.
	 */
	private boolean showGraph = true;
	/**
	 * Set as soon as bindService is called, before any connection arrives, so service can still be
	 * null while this is true; onPrepareOptionsMenu and the ALTITUDE_PROVIDER branch therefore
	 * test both.
	 */
	private boolean bound = false;
	private AltimeterService service;
	/**
	 * Page the pager last settled on. It is written to preferences on configuration change and in
	 * onDestroy, so that setupPager can reselect it.
	 */
	int currentPage = 0;
	// set when the user confirms the exit dialog
	private boolean shutdownRequested = false;

	private void bindToService(Context context) {
		Intent intent = new Intent(context, AltimeterService.class);
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	private void unbindFromService(Context context) {
		context.unbindService(serviceConnection);
		bound = false;
	}
	
	/**
	 * On connection, a service that is already tracking is left alone. Otherwise stored statistics
	 * are restored first and only then is the provider started, so tracking begins from the
	 * restored values.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Main.this.service = ((AltimeterService.LocalBinder) service).getService();
			if (!Main.this.service.isTracking()) {
				restoreRuntimeData();
				startAltitudeProvider();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Main.this.service = null;
		}
	};

	/**
	 * Codes passed with each permission request and matched again in onRequestPermissionsResult to
	 * choose the follow-up.
	 */
	private static final int LOCATION_PERMISSIONS_REQUEST = 1;
	private static final int START_SENSOR_PROVIDER_REQUEST = 2;

	/**
	 * With both location permissions already granted, the calibration dialog opens at once with
	 * the caller's preparePrefs flag.
	 */
	private void checkLocationPermission(boolean preparePrefs) {
		int coarseLocationPermission = android.support.v4.content.a_2.b(this,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		int fineLocationPermission = android.support.v4.content.a_2.b(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED &&
				fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
			// no need to request permission at runtime
			new CalibrationDialog(Main.this,
					preparePrefs).showCalibrationDialog();
		} else {
			// If either permission is missing, both are requested. The preparePrefs argument is
			// not carried along: the result handler picks the dialog's flag from the grant results
			// instead.
			android.support.v4.app.a.a(this,
					new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION },
					LOCATION_PERMISSIONS_REQUEST);
		}
	}

	/**
	 * Creates a fresh adapter on every call, so a change of showGraph between calls changes the
	 * page count.
	 */
	private void setupPager() {
		pagerAdapter = new MainPagerAdapter(e());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.f() {

			@Override
			public void a(int position) {
				// Only the settled position is recorded; the scroll and state callbacks do
				// nothing.
				currentPage = position;
			}

			@Override
			public void a(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void b(int state) {

			}

		});

		// reselect page number
			int page = prefs.getInt("VIEWPAGER_PAGE_NUMBER", 0);
			// The saved page is reselected only if it is below the adapter's count. For example,
			// page 2 saved under three pages is skipped once the count drops to two, and the pager
			// stays on page 0.
			if ( page < pager.getAdapter().b()) {
				pager.setCurrentItem(page);
			}

		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "layout_size=" + getString(R.string.layout_size));
			Log.d(tag, "dimen_size=" + getString(R.string.dimen_size));
		}
	}

	/**
	 * Restores statistics only when the SHUTDOWN flag is set, which onDestroy does only after the
	 * exit dialog. Missing keys fall back to false or 0.
	 */
	private void restoreRuntimeData() {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "restoreRuntimeData()");
		}
		if (prefs.getBoolean("SHUTDOWN", false)) {
			SensorState.getInstance().hasMinAltitude = prefs.getBoolean("HAS_MIN_ALTITUDE", false);
			SensorState.getInstance().minAltitude = prefs.getFloat("MIN_ALTITUDE", 0);
			SensorState.getInstance().hasMaxAltitude = prefs.getBoolean("HAS_MAX_ALTITUDE", false);
			SensorState.getInstance().maxAltitude = prefs.getFloat("MAX_ALTITUDE", 0);
			SensorState.getInstance().altitudeGain = prefs.getFloat("ALTITUDE_GAIN", 0);
			SensorState.getInstance().altitudeLoss = prefs.getFloat("ALTITUDE_LOSS", 0);

			// commit writes synchronously. Clearing the flag means the stored values are restored
			// once per exit and not again on later connections.
			prefs.edit().putBoolean("SHUTDOWN", false).commit();
		}
		
	}

	/**
	 * The provider preference is compared against the GPS provider string. Every non-GPS value
	 * starts tracking directly without any permission check.
	 */
	private void startAltitudeProvider() {
		String provider = prefs.getString("ALTITUDE_PROVIDER",
				getString(R.string.default_provider));
		if (provider.equals(getString(R.string.gps_provider))) {
			int locationPermission = android.support.v4.content.a_2.b(Main.this,
					Manifest.permission.ACCESS_FINE_LOCATION);
			if (locationPermission != PackageManager.PERMISSION_GRANTED) {
				// Without fine location the request is made and tracking does not start yet. A
				// grant comes back with START_SENSOR_PROVIDER_REQUEST, and this method is called
				// again; a denial leaves tracking stopped.
				android.support.v4.app.a.a(Main.this,
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
						START_SENSOR_PROVIDER_REQUEST);
			} else {
				// permission granted, it's ok to start the sensor provider
				service.startTracking();
			}
		} else {
			service.startTracking();
		}
	}

	@Override
	public void onBackPressed() {
		// Builds an exit dialog on the fly: button1 only dismisses it, while button2 performs the
		// full shutdown below.
		final Dialog dialog = new Dialog(Main.this);
		dialog.setContentView(R.layout.dialog2);
		dialog.setTitle(R.string.exit);
		TextView infoLabel = (TextView) dialog.findViewById(R.id.info_label);
		infoLabel.setText(getString(R.string.exit_message));
		Button cancelbutton = (Button) dialog.findViewById(R.id.button1);
		cancelbutton.setText(getString(R.string.cancel_button_label));
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button exitButton = (Button) dialog.findViewById(R.id.button2);
		exitButton.setText(getString(R.string.exit_button_label));
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tracking is stopped and the started service is stopped too, because unbinding
				// alone does not end a service that was started with startService. All measures
				// are then deleted when the DAO exists.
				service.stopTracking();
				Intent intent = new Intent(v.getContext(), AltimeterService.class);
				stopService(intent);
				if (null != dataStore) {
					dataStore.deleteAllMeasures();
				}
				// Must be set before finish so that onDestroy sees it and persists the statistics
				// with the SHUTDOWN flag.
				shutdownRequested = true;
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onConfigurationChanged() Called");
		}
		super.onConfigurationChanged(newConfig);
		// Stores the current page before rebuilding the pager, so setupPager can read it back from
		// preferences.
		prefs.edit().putInt("VIEWPAGER_PAGE_NUMBER", currentPage).apply();
		setupPager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onCreate()");
		}

		setContentView(R.layout.activity_main);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Launches the quick tour while QUICKTOUR_SHOWED is false; this activity keeps being
		// created underneath it.
		if (!prefs.getBoolean("QUICKTOUR_SHOWED", false)) {
			startActivity(new Intent(this, QuickTourActivity.class));
		}

		// A non-null Bundle means the activity is being recreated, so the statistics saved in
		// onSaveInstanceState are copied back into SensorState.
		if (null != savedInstanceState) {
			// get data from Bundle
			SensorState.getInstance().hasMinAltitude = savedInstanceState.getBoolean("HAS_MIN_ALTITUDE", false);
			SensorState.getInstance().minAltitude = savedInstanceState.getFloat("MIN_ALTITUDE", 0);
			SensorState.getInstance().hasMaxAltitude = savedInstanceState.getBoolean("HAS_MAX_ALTITUDE", false);
			SensorState.getInstance().maxAltitude = savedInstanceState.getFloat("MAX_ALTITUDE", 0);
			SensorState.getInstance().altitudeGain = savedInstanceState.getFloat("ALTITUDE_GAIN", 0);
			SensorState.getInstance().altitudeLoss = savedInstanceState.getFloat("ALTITUDE_LOSS", 0);
		}
		setupPager();
		dataStore = new AltimeterDao(BaseApplication.getDatabase());
		Settings.getInstance().load(getApplicationContext());

		if (getIntent().hasExtra("from_notification")) {
		}
		// Read after Settings.load. The adapter already built in setupPager is then told to
		// refresh through c() so its count follows the new value.
		showGraph = !Settings.getInstance().smallScreen;

		if (null != pagerAdapter) {
			pagerAdapter.c();
		}

		prefs.registerOnSharedPreferenceChangeListener(this);

		// start the service (if not yet started)
		if (!bound) {
			// Starting the service before binding keeps it alive after unbindFromService in
			// onDestroy; only the exit dialog stops it.
			startService(new Intent(this, AltimeterService.class));
			bindToService(this);
		}

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Switching ALTITUDE_PROVIDER to GPS fires onSharedPreferenceChanged, which
				// restarts tracking on the GPS path if the service is bound. The error dialog is
				// then shown.
				if ("org.example.altimeterpro.NO_SENSOR_FOUND_ACTION".equals(intent.getAction())) {
					prefs.edit().putString("ALTITUDE_PROVIDER",
							getString(R.string.gps_provider)).apply();
					new SensorErrorDialog(context).showSensorError();
				} else if ("org.example.altimeterpro.GPS_DISABLED_ACTION".equals(intent.getAction())) {
					new GpsDisabledDialog(context).showGpsDisabledDialog();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("org.example.altimeterpro.NO_SENSOR_FOUND_ACTION");
		filter.addAction("org.example.altimeterpro.GPS_DISABLED_ACTION");
		registerReceiver(receiver, filter);

		// START_MINIMIZED set to true sends the task to the background right after setup, so the
		// service keeps running without the screen in front.
		if (getIntent().hasExtra("START_MINIMIZED")) {
			if (getIntent().getBooleanExtra("START_MINIMIZED", false)) {
				moveTaskToBack(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onCreateOptionsMenu()");
		}
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Intent i = new Intent();
		// Sends a widget update broadcast carrying two widget resource ids, so widgets can redraw
		// after the screen goes away.
		i.setAction("org.example.altimeterpro.APPWIDGET_UPDATE");
		i.putExtra("appWidgetIds", new int[] {R.xml.altitude_widget, R.xml.gain_loss_widget});
		sendBroadcast(i);
		// The listener is removed before unbinding, so no preference callback can reach the
		// service through this activity after destruction.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		unbindFromService(this);

		prefs.edit().putInt("VIEWPAGER_PAGE_NUMBER", currentPage).apply();

		// Each value is written with its own editor. The SHUTDOWN flag is committed synchronously
		// last, and SensorState is reset only after all values have been stored.
		if (shutdownRequested) {

			prefs.edit().putBoolean("HAS_MIN_ALTITUDE", SensorState.getInstance().hasMinAltitude).apply();
			prefs.edit().putFloat("MIN_ALTITUDE", (float) SensorState.getInstance().minAltitude).apply();
			prefs.edit().putBoolean("HAS_MAX_ALTITUDE", SensorState.getInstance().hasMaxAltitude).apply();
			prefs.edit().putFloat("MAX_ALTITUDE", (float) SensorState.getInstance().maxAltitude).apply();
			prefs.edit().putFloat("ALTITUDE_GAIN", (float) SensorState.getInstance().altitudeGain).apply();
			prefs.edit().putFloat("ALTITUDE_LOSS", (float) SensorState.getInstance().altitudeLoss).apply();
			prefs.edit().putBoolean("SHUTDOWN", true).commit();

			// reset the SensorState to the initial state
			SensorState.getInstance().reset();
		}

		// The receiver is always registered in onCreate, so the null check only matters if
		// onCreate did not finish.
		if (null != receiver) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onOptionsItemSelected()");
		}

		boolean result = true;
		switch (item.getItemId()) {
		// result stays true from its initial value. The calibration dialog may open only after a
		// permission round trip.
		case R.id.menu_item_calibrate:
			checkLocationPermission(true);
			break;
		case R.id.menu_item_reset_data:
			new ResetDialog(Main.this).showResetDialog();
			result = true;
			break;
		case R.id.menu_item_save:
			SaveCurrentTrackDialog saveDialog = new SaveCurrentTrackDialog(this);
			saveDialog.showSaveDialog();
			result = true;
			break;
		case R.id.menu_item_history:
			startActivity(new Intent(this, History.class));
			result = true;
			break;
		case R.id.menu_item_settings:
			startActivity(new Intent(this, org.belvovia.altimeterpro.Settings.class));
			result = true;
			break;
		case R.id.menu_item_help:
			startActivity(new Intent(this, QuickTourActivity.class));
			result = true;
			break;
		case R.id.menu_item_info:
			InfoDialog infoDialog = new InfoDialog(this);
			infoDialog.showInfoDialog();
			result = true;
			break;
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			// Unhandled items go to the superclass, whose answer is returned.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onPrepareOptionsMenu()");
		}
		MenuItem calibrateItem = menu.findItem(R.id.menu_item_calibrate);
		// only if sensor is present and service is bound
		if (bound && service != null && service.isSensorProvider()) {
			calibrateItem.setEnabled(true);
		} else {
			calibrateItem.setEnabled(false);
		}
		return true;
	}

	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onRequestPermissionsResult() with requestCode=" + requestCode);
		}
		// The calibration dialog opens in both cases. It receives true only when both fine and
		// coarse location were granted, and false for any denial or an empty result array.
		if (requestCode == LOCATION_PERMISSIONS_REQUEST) {
			boolean gotFineLocationPermission = false;
			boolean gotCoarseLocationPermission = false;

			for (int i = 0; i < grantResults.length; i++) {
				if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						gotFineLocationPermission = true;
					}
				} else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(
						permissions[i])) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						gotCoarseLocationPermission = true;
					}
				}
			}

			if (gotFineLocationPermission && gotCoarseLocationPermission) {
				new CalibrationDialog(Main.this, true).showCalibrationDialog();
			} else {
				new CalibrationDialog(Main.this, false).showCalibrationDialog();
			}

		} else if (requestCode == START_SENSOR_PROVIDER_REQUEST) {
			boolean gotFineLocationPermission = false;
			for (int i = 0; i < grantResults.length; i++) {
				if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						gotFineLocationPermission = true;
					}
				}
			}
			if (gotFineLocationPermission) {
				startAltitudeProvider();
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Uses the same six keys that onCreate reads back. The float casts match the getFloat
		// calls there.
		if (null != savedInstanceState) {
			savedInstanceState.putBoolean("HAS_MIN_ALTITUDE", SensorState.getInstance().hasMinAltitude);
			savedInstanceState.putFloat("MIN_ALTITUDE", (float) SensorState.getInstance().minAltitude);
			savedInstanceState.putBoolean("HAS_MAX_ALTITUDE", SensorState.getInstance().hasMaxAltitude);
			savedInstanceState.putFloat("MAX_ALTITUDE", (float) SensorState.getInstance().maxAltitude);
			savedInstanceState.putFloat("ALTITUDE_GAIN", (float) SensorState.getInstance().altitudeGain);
			savedInstanceState.putFloat("ALTITUDE_LOSS", (float) SensorState.getInstance().altitudeLoss);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onSharedPreferenceChanged(" + key + ")");
		}
		Settings.getInstance().load(this);

		// A unit change resets the service's initialization and asks the altitude UI to redraw.
		// The vario is restarted only while the sensor provider is in use.
		if ("ALTITUDE_UNIT".equals(key)) {
			service.resetInitialized();
			Intent i = new Intent("ui_refresh");
			i.putExtra("component", "altitude");
			sendBroadcast(i);

			// if already running the sensor provider, must restart vario
			if (SensorState.getInstance().useSensor) {
				service.stopVario();
				service.startVario();
			}
		} else if ("PRESSURE_UNIT".equals(key)) {
			Intent i = new Intent("ui_refresh");
			i.putExtra("component", "pressure");
			sendBroadcast(i);
		} else if ("ALTITUDE_PROVIDER".equals(key)) {
			// Runs only with a connected service. Tracking is stopped before startAltitudeProvider
			// picks the new provider, which may first ask for permission.
			if (bound && service != null) {
				service.stopTracking();
				startAltitudeProvider();
			}
		} else if ("SMALL_SCREEN".equals(key)) {
			// nothing to do for this key
		} else if ("VARIO_UNIT".equals(key)) {
			// Sets the vario interval by unit: 500 ms for per second, 2000 ms for per minute and
			// 60000 ms for per hour. The vario is restarted only while the sensor is in use.
			String varioUnit = prefs.getString("VARIO_UNIT",
					getString(R.string.vario_second_unit));

			if (SensorState.getInstance().useSensor) {
				if (varioUnit.equals(getString(R.string.vario_second_unit))) {
					VarioMeter.getInstance().setInterval(500);
				} else if (varioUnit.equals(getString(R.string.vario_minute_unit))) {
					VarioMeter.getInstance().setInterval(2000);
					// Writing VARIO_SWITCH re-enters this listener with that key when the value
					// changes, which restarts the vario again.
					prefs.edit().putBoolean("VARIO_SWITCH", false).apply();
				} else if (varioUnit.equals(getString(R.string.vario_hour_unit))) {
					VarioMeter.getInstance().setInterval(60000);
					prefs.edit().putBoolean("VARIO_SWITCH", false).apply();
				}
				VarioMeter.getInstance().stop();
				VarioMeter.getInstance().start();
			}
		} else if ("STEP_VOICE".equals(key)) {
			service.resetInitialized();
		} else if ("VARIO_SWITCH".equals(key)
				|| "SINK_THRESHOLD_METER".equals(key)
				|| "SINK_THRESHOLD_FEET".equals(key)
				|| "CLIMB_THRESHOLD_METER".equals(key)
				|| "CLIMB_THRESHOLD_FEET".equals(key)) {

			// Any vario switch or threshold change needs a vario restart to take effect. Nothing
			// happens without the sensor.
			if (SensorState.getInstance().useSensor) {
				service.stopVario();
				service.startVario();
			}
		} else if ("START_AT_ZERO".equals(key)) {
			Intent i = new Intent("ui_refresh");
			i.putExtra("component", "graph");
			sendBroadcast(i);
		} else if ("TEMPERATURE_REFERENCE".equals(key)) {
			// The reference is clamped to [-50, 50] in Celsius, and 15 is the fallback. For
			// example, "70" in Celsius is rewritten to "50" and SEA_LEVEL_TEMPERATURE becomes
			// "50"; "abc" is logged and gives "15".
			String temperatureUnit = prefs.getString("TEMPERATURE_UNIT", getString(R.string.default_temperature_unit));
			String referenceTemperature = prefs.getString("TEMPERATURE_REFERENCE", "");
			String seaLevelTemperature;
			int temperature = 15;

			if (temperatureUnit.equals(getString(R.string.fahrenheit_unit))) {
				if (!"".equals(referenceTemperature)) {
					try {
						temperature = Integer.parseInt(referenceTemperature);
						// In Fahrenheit the value is converted to Celsius before clamping, so
						// SEA_LEVEL_TEMPERATURE is always stored in Celsius while
						// TEMPERATURE_REFERENCE stays in Fahrenheit.
						temperature = (int) UnitConverter.toCelsius(temperature);
						if (temperature > 50 || temperature < -50) {
							temperature = Math.min(temperature, 50);
							temperature = Math.max(temperature, -50);
							// Rewriting TEMPERATURE_REFERENCE re-enters this listener with the
							// same key. On that pass the value is within range, so nothing more is
							// rewritten.
							prefs.edit().putString("TEMPERATURE_REFERENCE", Integer.toString((int) UnitConverter.toFahrenheit(temperature))).apply();
						}
					} catch (NumberFormatException e) {
						// A number that cannot be parsed leaves temperature at 15, which is still
						// stored as the sea-level value.
						Log.e(tag, e.toString());
					}
					seaLevelTemperature = Integer.toString(temperature);
					prefs.edit().putString("SEA_LEVEL_TEMPERATURE", seaLevelTemperature).apply();
				} else {
					// An empty reference stores the standard_default string as the sea-level
					// temperature in place of a number.
					referenceTemperature = getString(R.string.standard_default);
					prefs.edit().putString("SEA_LEVEL_TEMPERATURE", referenceTemperature).apply();
				}
			} else {
				if (!"".equals(referenceTemperature)) {
					try {
						temperature = Integer.parseInt(referenceTemperature);
						if (temperature > 50 || temperature < -50) {
							temperature = Math.min(temperature, 50);
							temperature = Math.max(temperature, -50);
							prefs.edit().putString("TEMPERATURE_REFERENCE", Integer.toString(temperature)).apply();
						}
					} catch (NumberFormatException e) {
						Log.e(tag, e.toString());
					}
					seaLevelTemperature = Integer.toString(temperature);
					prefs.edit().putString("SEA_LEVEL_TEMPERATURE", seaLevelTemperature).apply();
				} else {
					seaLevelTemperature = getString(R.string.standard_default);
					prefs.edit().putString("SEA_LEVEL_TEMPERATURE", seaLevelTemperature).apply();
				}
			}
		} else if ("TEMPERATURE_UNIT".equals(key)) {
			// A unit change resets the reference to 15 °C, written in the chosen unit. The
			// sea-level value is always "15", in Celsius.
			String temperatureUnit = prefs.getString("TEMPERATURE_UNIT", getString(R.string.default_temperature_unit));

			if (temperatureUnit.equals(getString(R.string.celsius_unit))) {
				prefs.edit().putString("TEMPERATURE_REFERENCE", Integer.toString(15)).apply();
				prefs.edit().putString("SEA_LEVEL_TEMPERATURE", Integer.toString(15)).apply();
			} else if (temperatureUnit.equals(getString(R.string.fahrenheit_unit))) {
				prefs.edit().putString("TEMPERATURE_REFERENCE", Integer.toString((int) UnitConverter.toFahrenheit(15))).apply();
				prefs.edit().putString("SEA_LEVEL_TEMPERATURE", Integer.toString(15)).apply();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Supplies the main pages. With showGraph the graph lives inside the readout page, so there
	 * are two pages; without it a separate graph page is added as a third.
	 */
	public class MainPagerAdapter extends r {

		public MainPagerAdapter(o fm) {
			super(fm);
		}

		@Override
		public Fragment a(int i) {
			if (Log.isLoggable(tag, Log.DEBUG)) {
				Log.d(tag, String.format("getItem(%1$s)", i));
			}
			Fragment fragment = null;
			switch (i) {
			case 0:
				fragment = Fragment.a(getApplicationContext(),
						AltimeterFragment.class.getName());
				break;
			case 1:
				fragment = Fragment.a(getApplicationContext(),
						ReadoutFragment.class.getName());
				Bundle b = new Bundle();
				if (showGraph) {
					b.putBoolean("show_graph", true);
				} else {
					b.putBoolean("show_graph", false);
				}
				fragment.b(b);
				break;
			case 2:
				fragment = Fragment.a(getApplicationContext(),
						GraphFragment.class.getName());
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public int b() {
			// For example, a small screen makes showGraph false, which gives 3 pages, so position
			// 2 holds GraphFragment; otherwise only positions 0 and 1 are used.
			return (showGraph) ? 2 : 3;
		}
	}
}
