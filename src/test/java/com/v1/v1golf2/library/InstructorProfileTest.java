package com.v1.v1golf2.library;

import static com.v1.v1golf2.library.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstructorProfileTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
	}

	/** Opens the profile and waits for the page. */
	private InstructorProfile open(String instructor, String academy) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstructorProfile.class)
				.putExtra("InstructorID", instructor).putExtra("AccountID", "5000").putExtra("AcademyID", academy);
		// await idles the main looper until the help button can be found, so callers see the
		// screen after its pending main-thread work has run.
		final InstructorProfile profile = Robolectric.buildActivity(InstructorProfile.class, intent).setup().get();
		await(() -> profile.findViewById(R.id.helpButton) != null);
		return profile;
	}

	private static String page(InstructorProfile profile) {
		// Reads the data of the most recent loadDataWithBaseURL call, so it reflects the current
		// page and not an earlier one.
		return shadowOf((WebView) profile.findViewById(1)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void yesReturnsTheInstructorOfAV1Profile() throws Exception {
		InstructorProfile profile = open("1200", "V1GA");
		assertTrue(page(profile).contains("<h1>Coach Smith</h1>"));
		assertTrue(page(profile).contains("100% of lessons on video, #1 in the region."));
		assertTrue(!page(profile).contains("VCC"));
		profile.findViewById(R.id.helpButton).performClick();
		// Yes returns the instructor ID as the result code: the extra "1200" comes back as 1200.
		assertEquals(1200, shadowOf(profile).getResultCode());
		assertTrue(profile.isFinishing());
	}

	@Test
	public void yesReturnsZeroWhenThePartnerProfileSaysVccZero() throws Exception {
		InstructorProfile profile = open("1300", "ISA9");
		assertTrue(page(profile).contains("<h1>Coach Jones</h1>"));
		profile.findViewById(R.id.helpButton).performClick();
		// Here the result is 0 and not 1300, the case the test name ties to the partner profile
		// saying VCC zero.
		assertEquals(0, shadowOf(profile).getResultCode());
	}

	@Test
	public void aProfileThatCannotBeLoadedSaysSoAndLeavesOnlyNo() throws Exception {
		InstructorProfile profile = open("9999", "V1GA");
		// The unknown instructor 9999 brings up the DEV10 toast, and of the two buttons only no
		// stays usable.
		assertEquals(profile.getString(R.string.DEV10), ShadowToast.getTextOfLatestToast());
		assertFalse(profile.findViewById(R.id.helpButton).isEnabled());
		assertTrue(profile.findViewById(R.id.secondButton).isEnabled());
	}

	@Test
	public void noAndBackReturnOne() throws Exception {
		InstructorProfile no = open("1200", "V1GA");
		no.findViewById(R.id.secondButton).performClick();
		assertEquals(1, shadowOf(no).getResultCode());
		InstructorProfile back = open("1200", "V1GA");
		// Back is sent straight to onKeyDown, not through the window, and sets the same result
		// code 1 as the no button.
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(back).getResultCode());
		assertTrue(back.isFinishing());
	}
}
