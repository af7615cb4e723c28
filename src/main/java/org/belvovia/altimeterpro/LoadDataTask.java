package org.belvovia.altimeterpro;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

import org.belvovia.altimeterpro.database.AirportDao;
import org.belvovia.altimeterpro.database.AirportDatabaseHelper;
import org.belvovia.altimeterpro.model.Waypoint;

/**
 * Task that loads the airports from the database in the background.
 */
public class LoadDataTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = LoadDataTask.class.getSimpleName();

	private Context context;
	private Handler handler;
	private List<Waypoint> airports;

	/**
	 * Constructor.
	 * @param context current application context
	 * @param airports list of airports to load into
	 * @param handler used to notify the main thread of the completion of the task
	 */
	public LoadDataTask(Context context, List<Waypoint> airports, Handler handler) {
		this.context = context;
		this.airports = airports;
		this.handler = handler;
	}

	/**
	 * Runs on a background thread, where expensive functions are invoked.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// Always reports success; a failure while loading surfaces as an exception, not a false
		// result.
		airports = loadAirports();
		return true;
	}    

	/**
	 * Loads the airports from the database.
	 * 
	 * @return list of loaded airports
	 */
	public List<Waypoint> loadAirports() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "loadData()");
		}
		// A fresh database helper is created on each load.
		AirportDatabaseHelper db = new AirportDatabaseHelper(context);
		airports = new AirportDao(db).readAirports(airports);

		return airports;
	}

	/**
	 * Notifies the handler that loading has finished.
	 * 
	 * @param result true if the task finished successfully
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onPostExecute()");
		}

		// Notify main thread when task is complete
		Message msg = new Message();
		handler.sendMessage(msg);
	}

}
