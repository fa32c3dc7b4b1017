/*
 * Keeps one child view per tab and marks exactly one of them as selected. setAdapter rebuilds the
 * children from the adapter, and the three page callbacks then move the mark. selectedPage
 * remembers the page last settled on, so a drag that ends back where it started restores that
 * page's mark.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The tab strip above a ViewPager: one tab per page, with the tab of the page on show marked as
 * selected. The pager's page-change callbacks are forwarded here by the hosting activity.
 */
public class SwipeyTabs extends LinearLayout {

	private int selectedPage;

	public SwipeyTabs(Context context) {
		this(context, null);
	}

	public SwipeyTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(SwipeyTabsAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getTab(i, this));
		}
		markTab(selectedPage);
	}

	/**
	 * E.g. position 2 with offset 0.7 marks tab 3; at an offset of 0.5 or below, tab 2 stays
	 * marked.
	 */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While dragging, the page that covers most of the screen is the one marked.
		markTab(positionOffset > 0.5f ? position + 1 : position);
	}

	public void onPageSelected(int position) {
		selectedPage = position;
		markTab(position);
	}

	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			markTab(selectedPage);
		}
	}

	private void markTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			// A position outside the children, as after setAdapter builds fewer tabs, leaves no
			// tab selected.
			getChildAt(i).setSelected(i == position);
		}
	}
}
