/*
 * Checks which tab the library screen opens on. With no extra it shows MODELS then DRILLS, with
 * page 0 current and the first tab selected. The showDrills extra makes page 1 current and selects
 * the second tab.
 */
package com.v1.v1golf2.library;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

	@Before
	public void setUp() throws Exception {
		// The probe points at a closed port, so the tabs are checked without any server data.
		TestSupport.offline();
	}

	@Test
	public void opensOnModelsWithBothTabs() {
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		SwipeyTabs tabs = activity.findViewById(R.id.swipeytabs);
		assertEquals(2, tabs.getChildCount());
		assertEquals("MODELS", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("DRILLS", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(true, tabs.getChildAt(0).isSelected());
	}

	@Test
	public void showDrillsOpensOnDrills() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class)
				.putExtra("showDrills", true);
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
		// The pager index and the selected tab child have to agree, and both are 1 here.
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(true, ((SwipeyTabs) activity.findViewById(R.id.swipeytabs)).getChildAt(1).isSelected());
	}
}
