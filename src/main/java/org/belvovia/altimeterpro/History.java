/*
 * Shows saved tracks as a list and, when one is opened, as a graph in the same
 * fragment_placeholder container. onCreate places a HistoryListFragment there first, openTrack
 * later swaps in a HistoryGraphFragment that carries the chosen track's id, and the home button
 * goes through navigateUp. The activity also answers one permission result by broadcasting a save
 * action.
 */
package org.belvovia.altimeterpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.s;
import android.support.v7.a.d;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import org.belvovia.altimeterpro.model.TrackSummary;

public class History extends d implements android.support.v4.app.a.a_2, HistoryHost {
	private static final String tag = History.class.getSimpleName();

	/**
	 * Finishes the activity only when e().d() returns 0; for any other value it calls e().b() and
	 * stays on this screen, so the home button leaves History only in the zero case.
	 */
	private void navigateUp() {
		if (e().d() == 0) {
			finish();
		} else {
			e().b();
		}
	}

	/**
	 * Builds a HistoryGraphFragment whose Bundle holds the track id under "track_id". It hands
	 * that fragment, with the placeholder id and the name "graph", to the object returned by
	 * e().a(), then calls b() on it.
	 */
	@Override
	public void openTrack(TrackSummary track) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "setTrack()");
		}
		HistoryGraphFragment graphFragment = new HistoryGraphFragment();
		Bundle args = new Bundle();
		args.putLong("track_id", track.id);
		graphFragment.b(args);
		s ft = e().a();
		ft.b(R.id.fragment_placeholder, graphFragment);
		ft.a("graph");
		ft.b();
	}

	@Override
	public void refreshTrackList() {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "unsetTrack()");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onConfigurationChanged() Called");
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_history);

		s ft = e().a();
		ft.b(R.id.fragment_placeholder, new HistoryListFragment());
		ft.b();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onCreateOptionsMenu()");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onOptionsItemSelected()");
		}

		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			navigateUp();
			result = true;
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onPrepareOptionsMenu()");
		}
		return true;
	}

	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "onRequestPermissionsResult() with requestCode=" + requestCode);
		}
		// Request code 3 is matched as a literal. Any other code is ignored.
		if (requestCode == 3) {
			boolean gotWritePermission = false;

			// Permissions and results are paired by index, so the save-to-gallery broadcast goes
			// out only if WRITE_EXTERNAL_STORAGE appears and is granted; a denial leaves the flag
			// false.
			for (int i = 0; i < grantResults.length; i++) {
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						gotWritePermission = true;
					}
				}
			}

			if (gotWritePermission) {
				this.sendBroadcast(new Intent("org.example.altimeterpro.SAVE_TO_GALLERY_ACTION"));
			}
		}
	}

}
