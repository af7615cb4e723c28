/*
 * Shows a modal dialog stating that the pressure sensor is unavailable, with a single OK button as
 * its only way out.
 */
package org.belvovia.altimeterpro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import org.belvovia.altimeterpro.R;

public class SensorErrorDialog {
	
	private Context context;
	
	public SensorErrorDialog(Context context) {
		this.context = context; 
	}
	
	/**
	 *	Display a custom dialog to warn that the pressure sensor is unavailable.
	 */
	public void showSensorError() {
		
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog);
		dialog.setTitle(R.string.sensor);
		// The back key and outside touches are disabled, so the user has to press OK to dismiss
		// it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		TextView text = (TextView) dialog.findViewById(R.id.info_label);
		text.setText(context.getString(R.string.pressure_sensor_ko));
		
		// OK only dismisses the dialog and takes no other action on the sensor state.
		Button dialogButton = (Button) dialog.findViewById(R.id.button1);
		dialogButton.setText(R.string.ok_button_label);
		dialogButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
}
