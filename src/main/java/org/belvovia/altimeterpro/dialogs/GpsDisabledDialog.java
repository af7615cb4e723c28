/*
 * Builds and shows a modal dialog telling the user that location is disabled. Its Cancel button
 * only dismisses it, and its Settings button opens the system location-source settings screen and
 * then dismisses it. Settings here is android.provider.Settings, not the app's own Settings model.
 */
package org.belvovia.altimeterpro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import org.belvovia.altimeterpro.R;

public class GpsDisabledDialog {

	private Context context;
	
	public GpsDisabledDialog(Context context) {
		this.context = context; 
	}
	
	/**
	 *	Display a custom dialog to warn gps sensor is disabled.
	 *  
	 * 	Authorize to open the "Location" section in android settings.
	 */
	public void showGpsDisabledDialog() {
		
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog2);
		dialog.setTitle(R.string.gps);
		// The back key and outside touches are disabled, so only one of the two buttons closes the
		// dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		TextView message = (TextView) dialog.findViewById(R.id.info_label);
		message.setText(context.getString(R.string.gps_location_disabled_msg));
		
		Button cancel = (Button) dialog.findViewById(R.id.button2);
		cancel.setText(R.string.cancel_button_label);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button settings = (Button) dialog.findViewById(R.id.button1);
		settings.setText(R.string.settings_button_label);
		settings.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Settings btn -> open "Location" section in android settings
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// The dialog is dismissed right after the settings activity is requested, whether
				// or not the user changes anything there.
				context.startActivity(intent);
				
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
}
