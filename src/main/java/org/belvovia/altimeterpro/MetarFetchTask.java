/*
 * Fetches the latest METAR report for one station over HTTP in the background and turns its
 * pressure into stored altimeter calibration. doInBackground passes the station id to fetchMetar,
 * which fills the pressure, date, temperature and message fields. onPostExecute then runs
 * applyResult, which reads those same fields, so both must run on one instance in that order.
 * applyResult posts a notification after every fetch, holding either the reading or the failure
 * message.
 */
package org.belvovia.altimeterpro;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.belvovia.altimeterpro.metar.DateParser;
import org.belvovia.altimeterpro.metar.MetarParser;
import org.belvovia.altimeterpro.metar.MetarRecord;
import org.belvovia.altimeterpro.metar.MetarXmlParser;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.util.MathUtils;
import org.belvovia.altimeterpro.util.NotificationHelper;
import org.belvovia.altimeterpro.util.UnitConverter;
import org.xmlpull.v1.XmlPullParserException;

public class MetarFetchTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = MetarFetchTask.class.getSimpleName();
	/**
	 * Pattern for the observation time shown in the success message.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm (z)");
	private Context context;
	private Date metarDate;
	private SharedPreferences prefs;

	private float pressure;

	/**
	 * Whole minutes since the observation; stays -1 unless a report with positive pressure was
	 * parsed.
	 */
	private int ageMinutes = -1;
	/**
	 * Notification text: fetchMetar sets it on failure and applyResult replaces it on success.
	 */
	private String message = "";
	private String stationId = "";
	private int temperature;

	public MetarFetchTask(Context context) {
		super();
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	/**
	 * Opens a GET connection with a 15 s connect timeout and a 10 s read timeout and returns its
	 * body stream, which the caller must close.
	 */
	private InputStream openStream(String urlString) throws IOException {

		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);

		// Starts the query
		conn.connect();

		InputStream stream = conn.getInputStream();
		return stream;

	}

	/**
	 * params[0] is the station id and fills the "METAR_URL" preference template, or a built-in
	 * template when that preference is unset. Only the first parsed record is used. An empty list
	 * or a pressure of zero or less sets a message naming the station, and an IOException sets the
	 * network error message. The result is true only when the pressure is positive.
	 */
	protected Boolean fetchMetar(String... params) {

		Boolean result = Boolean.FALSE;

		stationId = params[0];

		String urlString = String.format(prefs.getString("METAR_URL", "https://www.aviationweather.gov/adds/dataserver_current/httpparam?dataSource=metars&requestType=retrieve&format=xml&stationString=%1$s&hoursBeforeNow=4"), stationId);
		InputStream stream = null;
		MetarXmlParser metarParser = new MetarXmlParser();
		try {

			stream = openStream(urlString);
			List<MetarRecord> metars = metarParser.parse(stream);
			if (metars != null) {
				if (metars.size() > 0) {
					MetarRecord metar = metars.get(0);
					pressure = MetarParser.parsePressure(metar.rawText);
					if (pressure > 0) {

						metarDate = DateParser.parseDate(metar.observationTime);
						temperature = MetarParser.parseTemperature(metar.rawText);
						Date nowDate = new Date();
						Log.d(TAG, "metarDate=" + metarDate.toString());
						Log.d(TAG, "nowDate=" + nowDate.toString());
						Log.d(TAG, "temperature=" + temperature);

						// Age in minutes from milliseconds: 90,000 ms gives 1.5, which the int
						// cast below truncates to 1.
						double diffDate = (nowDate.getTime() - metarDate.getTime()) / 60000.0d;

						if (Log.isLoggable(TAG, Log.DEBUG)) {
							Log.d(TAG, "diffDate=" + diffDate);
						}

						ageMinutes =  (int) diffDate;
						result = Boolean.TRUE;
					} else {
						message = String.format( context.getString(R.string.network_no_pressure), stationId);
					}
				} else {
					message = String.format( context.getString(R.string.network_no_data), stationId);
				}
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			message = context.getString(R.string.network_error);
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.toString());
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
		return result;
	}


	/**
	 * On success both the hPa and inHg calibration pressures are stored, whatever the selected
	 * unit; the unit only decides the number and label shown. correction is taken in hPa before
	 * qnh can be converted: qnh 1020 gives 1013.25 - 1020 = -6.75.
	 */
	protected void applyResult(Boolean result) {
		if (result) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "pressure=" + pressure);
			}
			float qnh = MathUtils.round(pressure, 2);
			SharedPreferences.Editor edit = prefs.edit();

			String pressureUnit = Settings.getInstance().pressureUnit;

			float correction = SensorManager.PRESSURE_STANDARD_ATMOSPHERE - qnh;

			String pressureValue;
			String pressureValueUnit;

			if (context.getString(R.string.hpa_unit).equals(pressureUnit)) {

				edit.putFloat("CALIBRATION_PRESSURE_HPA", qnh).commit();
				edit.putFloat("CALIBRATION_PRESSURE_INHG", MathUtils.round((float) UnitConverter.toInchesOfMercury(qnh), 2)).commit();

				// hPa is shown as a truncated integer, so 1013.6 becomes "1013".
				pressureValue = String.format("%1$d", (int) qnh);
				pressureValueUnit = context.getString(R.string.hpa_unit);

			} else {

				edit.putFloat("CALIBRATION_PRESSURE_HPA", qnh).commit();
				// From here qnh holds the inHg value, so the inHg figure is formatted and logged.
				qnh = MathUtils.round((float) UnitConverter.toInchesOfMercury(qnh), 2);
				edit.putFloat("CALIBRATION_PRESSURE_INHG", qnh).commit();
				pressureValue = String.format("%1$.2f", qnh);
				pressureValueUnit = context.getString(R.string.inhg_unit);
			}


			message = String.format(context.getString(R.string.network_data), pressureValue, pressureValueUnit, stationId, dateFormat.format(metarDate));

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "correction=" + correction);
				Log.d(TAG, "QNH=" + qnh);
			}

			// The calibration flag and correction are written after both calibration pressures.
			edit.putBoolean("USE_CALIBRATION", true).commit();
			edit.putFloat("CALIBRATION_CORRECTION", correction).commit();
		}

		// Posted on success and failure alike, always with notification id 2.
		NotificationHelper. showNotification(context, 2,   context.getString(R.string.app_name),  message, Notification.FLAG_AUTO_CANCEL, true);

	}

	@Override
	protected Boolean doInBackground(String... params) {
		return fetchMetar(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		applyResult(result);
	}


}
