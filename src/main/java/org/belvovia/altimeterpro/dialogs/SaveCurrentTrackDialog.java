/*
 * Builds a modal save screen from the live altitude totals and the first and last stored measure
 * times, then saves the track when the user confirms. showSaveDialog fills one TrackSummary when
 * the dialog opens. The Save listener only swaps in the edited name, shows a spinner and hands
 * that same summary to SaveTrackTask. The task writes the track, copies it to history and empties
 * the measure table on a worker thread. It then closes the spinner on the UI thread through the
 * progressDialog field the outer class owns. Cancel leaves the database untouched.
 */
package org.belvovia.altimeterpro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.belvovia.altimeterpro.BaseApplication;
import org.belvovia.altimeterpro.R;
import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.model.TrackSummary;
import org.belvovia.altimeterpro.util.UnitConverter;

/**
 * Previews the current track, lets the user rename it, then saves it in the background and clears
 * the stored measures.
 */
public class SaveCurrentTrackDialog {

	/**
	 * Debug output below appears only when this tag is loggable at DEBUG level.
	 */
	private static final String TAG = SaveCurrentTrackDialog.class.getSimpleName();
	
	/**
	 * Window owner for both dialogs, since a Dialog or ProgressDialog needs an activity context
	 * rather than the application one.
	 */
	private Activity activity;
	/**
	 * Application context, used for string resources, the user's date and time formats and the
	 * background task.
	 */
	private Context context;
	
	/**
	 * One instance per dialog object, built on the app-wide database; the date query and the
	 * background save both go through it.
	 */
	private AltimeterDao trackStore;
	private SimpleDateFormat dateFormat;
	/**
	 * Null until Save is pressed; it is set on the UI thread and read back there when the task
	 * finishes.
	 */
	private ProgressDialog progressDialog;
	
	public SaveCurrentTrackDialog(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		
		this.trackStore = new AltimeterDao(BaseApplication.getDatabase());
		// Default name suffix, sortable by time. It uses the device's default locale and time
		// zone.
		this.dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	}
	
	/**
	 *	Display a custom dialog to save current track.
	 */
	public void showSaveDialog() {
		
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.save_track);
		dialog.setTitle(R.string.save);
		// Back presses and outside taps do nothing, so only the Cancel or Save button closes it.
		dialog.setCancelable(false);
		
		final EditText trackName = (EditText) dialog.findViewById(R.id.trackname_value);
		final TextView minAltitudeLabel = (TextView) dialog.findViewById(R.id.minaltitude_value);
		final TextView maxAltitudeLabel = (TextView) dialog.findViewById(R.id.maxaltitude_value);

		final TextView startDateLabel = (TextView) dialog.findViewById(R.id.startdate_value);
		final TextView endDateLabel = (TextView) dialog.findViewById(R.id.enddate_value);
		
		final TextView totalGainLabel = (TextView) dialog.findViewById(R.id.gain_value);
		final TextView totalLossLabel = (TextView) dialog.findViewById(R.id.loss_value);
		
		final Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
		final Button save = (Button) dialog.findViewById(R.id.save_button);
		
		// Read once when the dialog opens, so later updates are not part of the saved summary.
		double minAltitude = SensorState.getInstance().minAltitude;
		double maxAltitude = SensorState.getInstance().maxAltitude;
		double totalGain = SensorState.getInstance().altitudeGain;
		double totalLoss = SensorState.getInstance().altitudeLoss;
		
		// Needs at least two entries: index 0 is the start time and index 1 the end time.
		long[] dates = trackStore.getDates();
		
		// This one summary object lives from here to the database write; Save changes only its
		// name.
		final TrackSummary summary = new TrackSummary();
		summary.minAltitude = minAltitude;
		summary.maxAltitude = maxAltitude;
		summary.totalGain = totalGain;
		summary.totalLoss = totalLoss;
		
		// With fewer than two entries this throws ArrayIndexOutOfBoundsException and no dialog is
		// shown.
		summary.startTime = dates[0];
		summary.endTime = dates[1];
		// Example: a start time of 8 March 2016 14:53:00 in the device zone gives the default name
		// track_20160308_145300.
		summary.name = "track_" + dateFormat.format(new Date(summary.startTime));
		
		// The setting's text is also appended unchanged as the suffix of every altitude label
		// below.
		String altitudeUnit = Settings.getInstance().altitudeUnit;
		// Only the display copies are converted, so the summary keeps the unconverted values. Any
		// unit other than the default one counts as feet here.
		if (!altitudeUnit.equals(context.getString(R.string.default_altitude_unit))) {
			maxAltitude = UnitConverter.toFeet(maxAltitude);
			minAltitude = UnitConverter.toFeet(minAltitude);
			totalGain = UnitConverter.toFeet(totalGain);
			totalLoss = UnitConverter.toFeet(totalLoss);
		}
		
		// Both follow the user's system date and time settings, so the label layout differs from
		// device to device.
		java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
		
		// Clear then append replaces any text left in the field.
		trackName.getText().clear();
		trackName.getText().append(summary.name);
		
		// Date and time of the same instant, joined by one space; the end label repeats this for
		// endTime.
		startDateLabel.setText(String.format("%1$s %2$s", df.format(new Date(summary.startTime)), tf.format(new Date(summary.startTime))));
		endDateLabel.setText(String.format("%1$s %2$s", df.format(new Date(summary.endTime)), tf.format(new Date(summary.endTime))));
		
		// The int cast truncates toward zero, so 123.9 shows as 123 and -0.7 as 0.
		minAltitudeLabel.setText(String.format("%1$d%2$s", (int) minAltitude, altitudeUnit));
		maxAltitudeLabel.setText(String.format("%1$d%2$s", (int) maxAltitude, altitudeUnit));
		
		// Example: a gain of 87.6 shows as +87 followed by the unit text.
		totalGainLabel.setText(String.format("+%1$d%2$s", (int) totalGain, altitudeUnit));
		// The plus and minus signs come from the format strings, not from the values.
		totalLossLabel.setText(String.format("-%1$d%2$s", (int) totalLoss, altitudeUnit));
		
		// ------------------------------------------
		// Configure "close" button action
		// ------------------------------------------
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes without saving; the summary is dropped and the measure table keeps its
				// rows.
				dialog.dismiss();
			}
		});
		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Read track name
				String name = trackName.getText().toString();
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "trackName = " + name);
				}
				
				// Whatever the field holds is used as the name, including an empty string.
				summary.name = name;
				// Closed before the spinner appears, so only the progress window stays on screen.
				dialog.dismiss();
				
				// Kept in a field so the task can close it once saving ends.
				SaveCurrentTrackDialog.this.progressDialog = new ProgressDialog(activity);
				SaveCurrentTrackDialog.this.progressDialog.setIndeterminate(true);
				SaveCurrentTrackDialog.this.progressDialog.setMessage(context.getString(R.string.saving));
				SaveCurrentTrackDialog.this.progressDialog.setCancelable(false);
				
				// Shown before the task starts, so it exists by the time onPostExecute tries to
				// dismiss it.
				progressDialog.show();
				// Save track summary in background
				new SaveTrackTask(context).execute(summary);
			}
		});
		
		// Display dialog
		dialog.show();
	}

	/**
	 * Runs the save off the UI thread and closes the progress dialog when done.
	 */
	private class SaveTrackTask extends AsyncTask<TrackSummary, Void, String> {
		
		private Context context;
		
		public SaveTrackTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(TrackSummary... params) {
			// Runs on AsyncTask's worker thread, which keeps the three database calls off the UI
			// thread.
			return saveTrack(params);
		}

		@Override
		protected void onPostExecute(String result) {
			dismissProgress(result);
		}
		
		/**
		 * The order matters. The track is created first, the returned summary goes to history, and
		 * measures are deleted only after both calls return.
		 */
		protected String saveTrack(TrackSummary... params) {
			// execute passes exactly one summary, so only the first argument is read.
			TrackSummary summary = params[0];
			
			// Save Track
			summary = trackStore.createTrack(summary);
			
			trackStore.backupToHistory(summary);
			
			// Clean database
			trackStore.deleteAllMeasures();
			
			return "";
		}
		
		protected void dismissProgress(String result) {
			// onPostExecute runs on the UI thread. The null check covers a task finishing without
			// a progress dialog.
			if (SaveCurrentTrackDialog.this.progressDialog != null) {
				SaveCurrentTrackDialog.this.progressDialog.dismiss();
			}
		}
	}
	
}
