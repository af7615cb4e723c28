/*
 * Shows an information dialog whose text is the copy_line string and whose single button dismisses
 * it; back and outside touches keep the Dialog defaults.
 */
package org.belvovia.altimeterpro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import org.belvovia.altimeterpro.R;

public class InfoDialog {

	private Activity activity;
	private Context context;
	
	public InfoDialog(Activity activity) {
		this.activity = activity;
		// The dialog is owned by the activity, while this application context is only used to look
		// up the string.
		this.context = activity.getApplicationContext();
	}
	
	/**
	 *	Display a custom information dialog.
	 */
	public void showInfoDialog() {
		
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.info);
		dialog.setTitle(R.string.info_dialog_title);
		
		TextView text = (TextView) dialog.findViewById(R.id.info_label);
		text.setText(context.getString(R.string.copy_line));
		
		Button ok = (Button) dialog.findViewById(R.id.info_button);
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
		
	}
	
}
