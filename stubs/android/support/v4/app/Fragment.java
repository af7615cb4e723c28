/*
 * Stand-in for the support library's fragment: a framework Fragment whose lifecycle callbacks call
 * the short-named hooks that subclasses override. A subclass may override either the framework
 * callback (which then no longer calls its hook) or the hook.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Extends the framework Fragment, so it runs under a framework activity and FragmentManager. The
 * library's fragment is a separate class, driven by a FragmentActivity.
 */
public class Fragment extends android.app.Fragment {

	/** Creates the named fragment class with its empty constructor. */
	public static Fragment a(Context context, String className) {
		return (Fragment) android.app.Fragment.instantiate(context, className);
	}

	// Framework callbacks, each handing on to its hook.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		d(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		a(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		g(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		h(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		k();
	}

	@Override
	public void onStop() {
		super.onStop();
		n();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		o();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		p();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		r();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		a(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		a(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return a(item);
	}

	// Hooks: empty by default.

	/** onCreate */
	public void d(Bundle savedInstanceState) {
	}

	/** onCreateView: no view by default. */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	/** onViewCreated */
	public void a(View view, Bundle savedInstanceState) {
	}

	/** onViewStateRestored */
	public void g(Bundle savedInstanceState) {
	}

	/** onSaveInstanceState */
	public void h(Bundle outState) {
	}

	/** onStart */
	public void k() {
	}

	/** onStop */
	public void n() {
	}

	/** onDestroyView */
	public void o() {
	}

	/** onDestroy */
	public void p() {
	}

	/** onDetach */
	public void r() {
	}

	/** onCreateOptionsMenu */
	public void a(Menu menu, MenuInflater inflater) {
	}

	/** onPrepareOptionsMenu */
	public void a(Menu menu) {
	}

	/** onOptionsItemSelected: not handled by default. */
	public boolean a(MenuItem item) {
		return false;
	}

	// Accessors handing on to the framework fragment.

	public Bundle b() {
		return getArguments();
	}

	public void b(Bundle args) {
		setArguments(args);
	}

	public void b(boolean hasMenu) {
		setHasOptionsMenu(hasMenu);
	}

	public Context c() {
		return getContext();
	}

	public LayoutInflater c(Bundle savedInstanceState) {
		return onGetLayoutInflater(savedInstanceState);
	}

	public Activity d() {
		return getActivity();
	}

	public Resources e() {
		return getResources();
	}

	/** The manager of this fragment's child fragments. */
	public FragmentManager f() {
		// Wraps the child manager anew on each call, so two calls give different objects, whereas
		// the library returns the same manager each time.
		return new FragmentManager(getChildFragmentManager());
	}

	public String a(int resId) {
		return getString(resId);
	}

	public void a(Intent intent) {
		startActivity(intent);
	}
}
