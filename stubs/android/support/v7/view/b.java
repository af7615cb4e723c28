/*
 * Stand-in for the support library's action mode: wraps a framework ActionMode and passes its
 * framework callbacks on to the b.a callback.
 */
package android.support.v7.view;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class b implements ActionMode.Callback {

	/** Action mode callback. */
	public interface a {
		/** The mode is created: fill its menu. */
		boolean a(b mode, Menu menu);

		/** The mode is shown or invalidated. */
		boolean b(b mode, Menu menu);

		/** An item of the mode's menu was clicked. */
		boolean a(b mode, MenuItem item);

		/** The mode ended. */
		void a(b mode);
	}

	private final a callback;
	private ActionMode mode;

	public b(a callback) {
		this.callback = callback;
	}

	public MenuInflater a() {
		return mode.getMenuInflater();
	}

	/** Finishes the mode. */
	public void c() {
		mode.finish();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		this.mode = mode;
		return callback.a(this, menu);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return callback.b(this, menu);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return callback.a(this, item);
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		callback.a(this);
	}
}
