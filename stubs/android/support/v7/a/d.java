/*
 * Stand-in for the support library's activity base: a framework Activity that hands out its
 * fragment manager as the support type and starts action modes through the framework.
 */
package android.support.v7.a;

import android.app.Activity;
import android.support.v4.app.o;
import android.support.v7.view.b;

public class d extends Activity {

	/** This activity's fragment manager. */
	public o e() {
		return new o(getFragmentManager());
	}

	/** Starts an action mode run by the callback; null if the framework started none. */
	public b b(b.a callback) {
		b mode = new b(callback);
		return startActionMode(mode) == null ? null : mode;
	}
}
