/*
 * getCount sets how many tabs setAdapter builds; getTab receives the strip that will hold the
 * view.
 */
package com.v1.v1golf2.library;

import android.widget.TextView;

/**
 * Supplies SwipeyTabs with one tab view per pager page.
 */
public interface SwipeyTabsAdapter {

	TextView getTab(int position, SwipeyTabs root);

	int getCount();
}
