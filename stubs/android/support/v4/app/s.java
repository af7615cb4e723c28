/*
 * Stand-in for the support library's fragment transaction: wraps a framework FragmentTransaction.
 */
package android.support.v4.app;

import android.app.FragmentTransaction;

public class s {

	private final FragmentTransaction transaction;

	s(FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** Replaces the fragments in the container with this one. */
	public s b(int containerId, Fragment fragment) {
		transaction.replace(containerId, fragment);
		return this;
	}

	/** Adds the transaction to the back stack. */
	public s a(String name) {
		transaction.addToBackStack(name);
		return this;
	}

	/** Commits. */
	public int b() {
		return transaction.commit();
	}

	/** Commits even after the activity saved its state. */
	public int c() {
		return transaction.commitAllowingStateLoss();
	}
}
