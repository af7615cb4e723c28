/*
 * Stand-in for the support library's fragment manager: wraps a framework FragmentManager.
 */
package android.support.v4.app;

public class FragmentManager {

	private final android.app.FragmentManager manager;

	public FragmentManager(android.app.FragmentManager manager) {
		this.manager = manager;
	}

	/** Begins a transaction. */
	public s a() {
		return new s(manager.beginTransaction());
	}

	/** Pops the back stack. */
	public void b() {
		manager.popBackStack();
	}

	/** Number of back stack entries. */
	public int d() {
		return manager.getBackStackEntryCount();
	}
}
