/*
 * Shows a non-cancelable dialog of five checkboxes that lets the user clear the minimum and
 * maximum altitude, the accumulated gain and loss in SensorState, and the stored measures of the
 * current track. Nothing changes until Reset is pressed, and then only the checked items are
 * cleared; Cancel dismisses without changes.
 */
package org.belvovia.altimeterpro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.belvovia.altimeterpro.BaseApplication;
import org.belvovia.altimeterpro.R;
import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.model.SensorState;

public class ResetDialog {

	private Context context;
	private AltimeterDao trackStore;

	public ResetDialog(Context context) {
		this.context = context;
		// The DAO is created once per dialog object from the application's shared database and is
		// only used when the track box is checked.
		this.trackStore = new AltimeterDao(BaseApplication.getDatabase());
	}
	
	/**
	 *	Display a custom dialog to reset min/max altitude, gain, loss and current track.
	 */
	public void showResetDialog() {
		
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_reset);
		dialog.setTitle(R.string.reset_dialog_title);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		TextView text = (TextView) dialog.findViewById(R.id.info_label);
		
		final CheckBox min_altitude = (CheckBox) dialog.findViewById(R.id.check_min_altitude);
		final CheckBox max_altitude = (CheckBox) dialog.findViewById(R.id.check_max_altitude);
		final CheckBox gain_altitude = (CheckBox) dialog.findViewById(R.id.check_gain_altitude);
		final CheckBox loss_altitude = (CheckBox) dialog.findViewById(R.id.check_loss_altitude);
		final CheckBox current_track = (CheckBox) dialog.findViewById(R.id.check_current_track);
		
		text.setText(context.getString(R.string.reset_minmax_msg));
		
		// In this layout, button1 is Cancel and button2 is Reset, and the labels are set here in
		// code.
		Button cancel = (Button) dialog.findViewById(R.id.button1);
		cancel.setText(R.string.cancel_button_label);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button reset = (Button) dialog.findViewById(R.id.button2);
		reset.setText(R.string.reset_button_label);
		reset.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Each box is tested on its own, so any combination, including none, can be
				// applied in one press; with none checked, Reset just dismisses.
				if (min_altitude.isChecked()) {
					// Reset minimun altitude
					SensorState.getInstance().minAltitude = 0.0;
					// hasMinAltitude gates the minimum's label in DisplayUpdater, so clearing it
					// blanks that label.
					SensorState.getInstance().hasMinAltitude = false;
				}
				if (max_altitude.isChecked()) {
					// Reset maximum altitude
					SensorState.getInstance().maxAltitude = 0.0;
					// hasMaxAltitude gates the maximum's label in DisplayUpdater, so clearing it
					// blanks that label.
					SensorState.getInstance().hasMaxAltitude = false;
				}
				// Gain and loss are simply zeroed, with no flag like the one for min and max.
				if (gain_altitude.isChecked()) {
					// Reset gain altitude
					SensorState.getInstance().altitudeGain = 0.0;
				}
				if (loss_altitude.isChecked()) {
					// Reset loss altitude
					SensorState.getInstance().altitudeLoss = 0.0;
				}
				// The measures are deleted synchronously inside the click handler, before the
				// dialog is dismissed.
				if (current_track.isChecked()) {
					// Reset current track
					trackStore.deleteAllMeasures();
				}
				
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
}
