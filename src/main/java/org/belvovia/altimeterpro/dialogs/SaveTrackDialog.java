/*
 * Shows an editing dialog for one track, with its name and read-only statistics, and saves a new
 * name back to the database. Altitudes are shown in the configured unit, converted to feet when it
 * differs from the default unit, and dates use the device's date and time format. On save, the
 * dialog closes, a progress dialog blocks the screen, and a SaveTrackTask writes the track in the
 * background. When the write completes, the task reloads all tracks into the history adapter and
 * dismisses the progress dialog.
 */
package org.belvovia.altimeterpro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.belvovia.altimeterpro.BaseApplication;
import org.belvovia.altimeterpro.HistoryAdapter;
import org.belvovia.altimeterpro.R;
import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.model.TrackSummary;
import org.belvovia.altimeterpro.util.UnitConverter;

public class SaveTrackDialog {
	private static final String TAG = SaveTrackDialog.class.getSimpleName();
	private Context context;
	private Activity activity;
	private TrackSummary track;
	private HistoryAdapter listener;

	private AltimeterDao database;
	private SimpleDateFormat fileNameFormat;
	private ProgressDialog progressDialog;

	public SaveTrackDialog(Activity activity, TrackSummary track, HistoryAdapter listener) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.track = track;
		this.listener = listener;
		this.database = new AltimeterDao(BaseApplication.getDatabase());
		this.fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	}


	public void showSaveDialog() {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.save_track);
		dialog.setTitle(R.string.edit);
		dialog.setCancelable(false);
		final EditText trackName = (EditText) dialog.findViewById(R.id.trackname_value);
		TextView minAltitude = (TextView) dialog.findViewById(R.id.minaltitude_value);
		TextView maxAltitude = (TextView) dialog.findViewById(R.id.maxaltitude_value);
		TextView startDate = (TextView) dialog.findViewById(R.id.startdate_value);
		TextView endDate = (TextView) dialog.findViewById(R.id.enddate_value);
		TextView gain = (TextView) dialog.findViewById(R.id.gain_value);
		TextView loss = (TextView) dialog.findViewById(R.id.loss_value);
		Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
		Button save = (Button) dialog.findViewById(R.id.save_button);

		// The stored values are shown as they are when the unit setting matches
		// default_altitude_unit. Any other setting converts all four values with toFeet before
		// display.
		double minAlt = track.minAltitude;
		double maxAlt = track.maxAltitude;
		double gainAlt = track.totalGain;
		double lossAlt = track.totalLoss;

		String unit = Settings.getInstance().altitudeUnit;
		if (!unit.equals(context.getString(R.string.default_altitude_unit))) {
			maxAlt = UnitConverter.toFeet(maxAlt);
			minAlt = UnitConverter.toFeet(minAlt);
			gainAlt = UnitConverter.toFeet(gainAlt);
			lossAlt = UnitConverter.toFeet(lossAlt);
		}

		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		// Clearing and then appending replaces the field's text in place.
		trackName.getText().clear();
		trackName.getText().append(track.name);
		// Both parts use the device's own date and time formats, and the start and end times are
		// passed to Date as milliseconds.
		startDate.setText(String.format("%1$s %2$s", dateFormat.format(new Date(track.startTime)), timeFormat.format(new Date(track.startTime))));
		endDate.setText(String.format("%1$s %2$s", dateFormat.format(new Date(track.endTime)), timeFormat.format(new Date(track.endTime))));
		// The cast truncates, so 35.7 shows as 35, and the unit setting follows without a space.
		// Gain and loss get a fixed sign, so the loss line assumes a non-negative totalLoss.
		minAltitude.setText(String.format("%1$d%2$s", (int) minAlt, unit));
		maxAltitude.setText(String.format("%1$d%2$s", (int) maxAlt, unit));
		gain.setText(String.format("+%1$d%2$s", (int) gainAlt, unit));
		loss.setText(String.format("-%1$d%2$s", (int) lossAlt, unit));

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// rename track and save it
				String trackNameValue = trackName.getText().toString();
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "trackName = " + trackNameValue);
				}
				// The name is set on the same TrackSummary the caller passed, before the database
				// write, so the caller sees the new name even while the write is still pending.
				track.name = trackNameValue;
				dialog.dismiss();

				// The progress dialog is kept in a field so the task can dismiss it when the save
				// completes. It is not cancelable, so the user waits for the save to finish.
				progressDialog = new ProgressDialog(activity);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(context.getString(R.string.saving));
				progressDialog.setCancelable(false);
				progressDialog.show();

				SaveTrackTask saveTrackTask = new SaveTrackTask(context);
				saveTrackTask.execute(new TrackSummary[] { track });
			}
		});

		dialog.show();
	}


	/**
	 * Writes in doInBackground and refreshes on the UI thread in onPostExecute, in that order, so
	 * the reloaded list includes the rename.
	 */
	private class SaveTrackTask extends AsyncTask<TrackSummary, Void, String> {
		private Context context;

		public SaveTrackTask(Context context_) {
			this.context = context_;
		}

		// run in a background thread
		protected String saveTrack(TrackSummary... trackSummary) {
			// Only the first argument is used; execute is always called here with one track.
			TrackSummary track = trackSummary[0];
			database.updateTrack(track);
			return "";
		}

		// refreshes the list and dismisses the progress dialog after done in background
		protected void refreshList(String result) {
			// getTracks runs here on the UI thread, after the update has been written.
			List<TrackSummary> tracks = database.getTracks();
			// replace adapter list
			listener.replaceItems(tracks);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected String doInBackground(TrackSummary... params) {
			return saveTrack(params);
		}


		@Override
		protected void onPostExecute(String result) {
			refreshList(result);
		}
	}
}
