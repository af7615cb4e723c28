/*
 * Shows a swipeable quick tour: a pager fed by QuickTourPagerAdapter with a circle indicator bound
 * to it. Once the activity is destroyed, it records in the default shared preferences that the
 * tour has been shown.
 */
package org.belvovia.altimeterpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.r;
import android.support.v4.view.ViewPager;
import android.support.v7.a.d;
import android.view.Menu;
import android.view.MenuItem;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class QuickTourActivity extends d {

	private static final String TAG = QuickTourActivity.class.getSimpleName();

	/**
	 * Parallel arrays with one entry per tour page. Entry order, not resource number, sets the
	 * page order, so page10 comes sixth. The adapter counts pages from pageTitles alone.
	 */
	public static final int[] pageImages = { R.drawable.quicktour_page1, R.drawable.quicktour_page2, R.drawable.quicktour_page3, R.drawable.quicktour_page4, R.drawable.quicktour_page5,
			R.drawable.quicktour_page10, R.drawable.quicktour_page6, R.drawable.quicktour_page7, R.drawable.quicktour_page8, R.drawable.quicktour_page9 };
	public static final int[] pageTitles = { R.string.quicktour_page1, R.string.quicktour_page2, R.string.quicktour_page3, R.string.quicktour_page4, R.string.quicktour_page5,
			R.string.quicktour_page10, R.string.quicktour_page6, R.string.quicktour_page7, R.string.quicktour_page8, R.string.quicktour_page9 };

	private ViewPager viewPager;
	private QuickTourPagerAdapter pagerAdapter;
	private PageIndicator pageIndicator;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		setContentView(R.layout.activity_quicktour);

		pagerAdapter = new QuickTourPagerAdapter(e());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator = indicator;
		// The indicator reads the pager's adapter when it is bound, so setAdapter has to come
		// first.
		indicator.setViewPager(viewPager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items added, so the menu stays empty.
		return true;
	}

	@Override
	protected void onDestroy() {
		// commit writes synchronously, so the flag is stored before the activity goes away; the
		// tour counts as shown however it is left.
		prefs.edit().putBoolean("QUICKTOUR_SHOWED", true).commit();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	public class QuickTourPagerAdapter extends r {

		public QuickTourPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment a(int pos) {
			// Positions start at 0 while fragment numbers start at 1, so position 0 asks for page
			// 1.
			return QuickTourFragment.newInstance(pos + 1);
		}

		@Override
		public int b() {
			// Ten pages, the length of pageTitles.
			return pageTitles.length;
		}
	}

}
