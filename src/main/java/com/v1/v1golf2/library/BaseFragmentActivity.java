/*
 * Gives fragment screens a shared title setup and up navigation. loader sets the title and enables
 * the action bar's home button, and onOptionsItemSelected turns a tap on that button into a back
 * press. The remaining members only record the values they are given.
 */
package com.v1.v1golf2.library;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * Base of the app's fragment screens: the title and home button, the ad banner's place, the pager
 * page on show and whether the screen was opened from the dashboard.
 */
public class BaseFragmentActivity extends FragmentActivity {

	private int pagerPage;
	private Fragment pagerFragment;
	private boolean fromDash;

	/**
	 * Sets the screen title and turns the action bar's home button into a way back.
	 */
	public void loader(String title) {
		setTitle(title);
		// Null when the theme has no action bar; the title is still set.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// onBackPressed pops a fragment from the back stack first, and closes the screen only
			// when none is left.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lays out the ad banner. Ads are not part of this build, so no banner is shown.
	 */
	public void bannerLayoutUpdate() {
	}

	public void setPagerPage(int page, Fragment fragment) {
		pagerPage = page;
		pagerFragment = fragment;
	}

	public void setFromDash(boolean fromDash) {
		this.fromDash = fromDash;
	}
}
