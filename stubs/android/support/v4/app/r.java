/*
 * Stand-in for the support library's fragment pager adapter: gives the ViewPager a fragment per
 * page and shows it through the adapter's fragment manager.
 */
package android.support.v4.app;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

public abstract class r {

	private final FragmentManager manager;
	private final DataSetObservable observers = new DataSetObservable();

	public r(FragmentManager manager) {
		this.manager = manager;
	}

	/** A new fragment for the page. */
	public abstract Fragment a(int position);

	/** Number of pages. */
	public abstract int b();

	/** The pages changed: the pager reads the count again and shows its page anew. */
	public void c() {
		observers.notifyChanged();
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}

	/** Puts the page's fragment into the container in place of the one shown. */
	public void showPage(int containerId, int position) {
		manager.a().b(containerId, a(position)).c();
	}
}
