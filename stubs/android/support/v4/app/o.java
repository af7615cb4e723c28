/*
 * Stand-in for the support library's fragment manager under its second name (what the activity
 * base hands out); the members are in FragmentManager.
 */
package android.support.v4.app;

public class o extends FragmentManager {

	public o(android.app.FragmentManager manager) {
		super(manager);
	}
}
