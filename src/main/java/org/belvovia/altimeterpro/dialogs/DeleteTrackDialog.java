/*
 * Asks for confirmation, deletes a track from the database, and then reloads the whole track list
 * into the history adapter. The delete runs in an AsyncTask, and the dialog closes at once without
 * waiting for it.
 */
package org.belvovia.altimeterpro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.belvovia.altimeterpro.BaseApplication;
import org.belvovia.altimeterpro.HistoryAdapter;
import org.belvovia.altimeterpro.R;
import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.model.TrackSummary;

public class DeleteTrackDialog {
	private static final String TAG = DeleteTrackDialog.class.getSimpleName();
	private Context context;
	private Activity activity;
	private TrackSummary track;
	private HistoryAdapter listener;

	private AltimeterDao database;

	public DeleteTrackDialog(Activity activity, TrackSummary track, HistoryAdapter listener) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.track = track;
		this.listener = listener;
		// The DAO wraps the database returned by BaseApplication, and both the dialog and its task
		// use this one instance.
		this.database = new AltimeterDao(BaseApplication.getDatabase());
	}

	public void showDeleteDialog() {
		// Dialog to delete the track
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog2);
		dialog.setTitle(R.string.delete);
		dialog.setCancelable(false);

		TextView infoLabel = (TextView) dialog.findViewById(R.id.info_label);
		Button cancel = (Button) dialog.findViewById(R.id.button1);
		Button delete = (Button) dialog.findViewById(R.id.button2);
		infoLabel.setText(context.getString(R.string.delete_track));
		cancel.setText(context.getString(R.string.cancel_button_label));
		delete.setText(context.getString(R.string.delete));

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The task is started before the dialog is dismissed and holds its own reference to the
		// track, so closing the dialog does not stop the delete.
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeleteTrackTask deleteTrackTask = new DeleteTrackTask(context);
				deleteTrackTask.execute(new TrackSummary[] { track });
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * doInBackground deletes off the UI thread. onPostExecute then reads all tracks back on the UI
	 * thread and replaces the adapter items, so the list reflects the deletion only after the
	 * write has finished.
	 */
	private class DeleteTrackTask extends AsyncTask<TrackSummary, Void, String> {
		private Context context;

		public DeleteTrackTask(Context context_) {
			this.context = context_;
		}

		// run in a background thread
		protected String deleteTrack(TrackSummary... trackSummary) {
			// Only the first argument is used; execute is always called here with one track.
			TrackSummary track = trackSummary[0];
			database.deleteTrack(track);
			return "";
		}

		// refreshes the list after done in background
		protected void refreshList(String result) {
			List<TrackSummary> tracks = database.getTracks();
			// replace adapter list
			listener.replaceItems(tracks);
		}

		@Override
		protected String doInBackground(TrackSummary... params) {
			return deleteTrack(params);
		}


		@Override
		protected void onPostExecute(String result) {
			refreshList(result);
		}
	}

}
