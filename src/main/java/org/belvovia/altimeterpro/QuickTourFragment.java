/*
 * Shows one quick-tour page: an image and a title taken from QuickTourActivity's arrays at the
 * page's section number.
 */
package org.belvovia.altimeterpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class QuickTourFragment extends Fragment {

	private static final String TAG = QuickTourFragment.class.getSimpleName();

	/**
	 * Puts the page number into a Bundle under "section_number", the key that a(...) reads back.
	 */
	public static QuickTourFragment newInstance(int sectionNumber) {
		QuickTourFragment fragment = new QuickTourFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.b(args);
		return fragment;
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_quicktour, container, false);
		// section_number is 1-based: page 1 reads index 0 of both arrays, so 0 or a number past
		// their length throws ArrayIndexOutOfBoundsException.
		int position = b().getInt("section_number");

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onCreateView(" + position + ")");
		}


		((ImageView) rootView.findViewById(R.id.help_image)).setImageResource(QuickTourActivity.pageImages[position - 1]);


		TextView helpText = ((TextView) rootView.findViewById(R.id.help_text));

		helpText.setText(QuickTourActivity.pageTitles[position - 1]);

		return rootView;
	}


	@Override
	public void o() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			int position = b().getInt("section_number");
			Log.d(TAG, "onDestroyView(" + position + ")");
		}
		super.o();
	}


}
