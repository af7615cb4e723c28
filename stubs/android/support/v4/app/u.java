/*
 * Stand-in for the support library's list fragment: a fragment whose layout holds a ListView with
 * the id @android:id/list.
 */
package android.support.v4.app;

import android.widget.ListAdapter;
import android.widget.ListView;

public class u extends Fragment {

	/** The list in this fragment's view. */
	public ListView L() {
		// With no view yet this throws NullPointerException, not the library's
		// IllegalStateException.
		return (ListView) getView().findViewById(android.R.id.list);
	}

	/** Sets the list's adapter; null empties it. */
	public void a(ListAdapter adapter) {
		L().setAdapter(adapter);
	}
}
