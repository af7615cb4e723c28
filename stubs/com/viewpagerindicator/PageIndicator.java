/*
 * Stand-in for the page indicator library's indicator type: a view tied to a ViewPager that shows
 * which page is current.
 */
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * The library's interface also extends the pager's page change listener and declares more methods.
 */
public interface PageIndicator {

	/** Ties the indicator to the pager whose pages it shows. */
	void setViewPager(ViewPager pager);
}
