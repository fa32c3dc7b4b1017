/*
 * Robolectric tests for FeedActivity's comments fragment against the TestSupport backend. They
 * cover listing, the age label, posting, creating a first thread, a failed post and a changed
 * rating. open() stores the signed-in user's email and name, then starts the feed with one swing's
 * extras. shown() reads each row on screen and posts() filters the backend's request log down to
 * comment posts. Results arrive in the background, so every test waits on the row count before
 * asserting.
 */
package com.v1.v1golf2.library;

import static com.v1.v1golf2.library.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	private FeedActivity feed;
	private FeedFragment_Comments comments;

	private void open(String swingId) {
		TestSupport.prefs().edit().putString("emailAddress", "pat@example.com").putString("FullName", "Pat Golfer").commit();
		// These extras seed what the screen shows at first, e.g. Likes "3" appears as "Likes: 3".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedActivity.class).putExtra("SwingID", swingId)
				.putExtra("Description", "Driver lesson").putExtra("Likes", "3").putExtra("CommentCount", 2).putExtra("Rating", 3);
		feed = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
		comments = (FeedFragment_Comments) feed.getSupportFragmentManager().findFragmentById(R.id.feed_container);
	}

	/** Name and text of each comment row on screen. */
	private List<String> shown() {
		RecyclerView list = comments.getView().findViewById(R.id.my_recycler_view);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			CommentAdapter.ViewHolder row = (CommentAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
			// A row not yet bound has no view holder and shows as "?", so the waits also check
			// that no "?" remains.
			rows.add(row == null ? "?" : row.name.getText() + ": " + row.body.getText());
		}
		return rows;
	}

	private void send(String text) {
		((TextView) comments.getView().findViewById(R.id.commenttext)).setText(text);
		comments.getView().findViewById(R.id.send).performClick();
	}

	private static List<String> posts(Backend backend) {
		List<String> posts = new ArrayList<String>();
		for (String request : backend.requests())
			if (request.startsWith("/scripts/post_comment.php"))
				posts.add(request);
		return posts;
	}

	private String feedRow() {
		ListView list = feed.findViewById(R.id.feed_list);
		// Builds the first feed row's view straight from the adapter, so it shows the adapter's
		// current data without a layout pass.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.feed_summary)).getText().toString();
	}

	@Test
	public void listsTheSwingsCommentsOldestFirst() throws Exception {
		TestSupport.backend();
		open("5001");
		await(() -> shown().size() == 2 && !shown().contains("?"));
		assertEquals(Arrays.asList("Coach Smith: Good turn through the ball.", "Pat Golfer: Thanks, I will keep working on it."), shown());
		assertEquals("Likes: 3", ((TextView) comments.getView().findViewById(R.id.like_box)).getText().toString());
	}

	@Test
	public void aCommentFromTheNoonHourShowsItsAge() throws Exception {
		Backend backend = TestSupport.backend();
		long moment = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30);
		// Written in the zone where that moment falls in the noon hour.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(moment);
		SimpleDateFormat ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		// The offset is 12 minus the UTC hour: a moment at 15:xx UTC gets GMT-3 and reads 12:xx
		// locally, and the age label must still come out as 30m.
		ts.setTimeZone(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utc.get(Calendar.HOUR_OF_DAY))));
		// Copies the first comment and moves it to swing 5003, which then has this comment alone.
		Map<String, String> noon = new LinkedHashMap<String, String>(backend.table("comments").get(0));
		noon.put("SwingID", "5003");
		noon.put("ts", ts.format(new Date(moment)));
		backend.table("comments").add(noon);
		open("5003");
		await(() -> shown().size() == 1 && !shown().contains("?"));
		RecyclerView list = comments.getView().findViewById(R.id.my_recycler_view);
		assertEquals("30m", ((CommentAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).date.getText().toString());
	}

	@Test
	public void aPostedCommentArrivesIntactAndShowsLast() throws Exception {
		final Backend backend = TestSupport.backend();
		open("5001");
		await(() -> shown().size() == 2);
		send("Nice & smooth");
		// A second tap while the first is posting does nothing.
		comments.getView().findViewById(R.id.send).performClick();
		await(() -> shown().size() == 3 && !shown().contains("?"));
		assertEquals("Pat Golfer: Nice & smooth", shown().get(2));
		// The ampersand arrives in the stored body unchanged, so the text was encoded as one
		// parameter.
		assertEquals("Nice & smooth", backend.table("comments").get(2).get("body"));
		assertEquals(1, posts(backend).size());
		assertEquals("", ((TextView) comments.getView().findViewById(R.id.commenttext)).getText().toString());
		RecyclerView list = comments.getView().findViewById(R.id.my_recycler_view);
		// Last visible position 2 means the list scrolled to the new third comment.
		assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
		feed.onBackPressed();
		// Going back to the feed must update that swing's row to 3 comments.
		await(() -> feedRow().contains("Comments: 3"));
	}

	@Test
	public void aSwingWithoutAThreadGetsItsFirstComment() throws Exception {
		final Backend backend = TestSupport.backend();
		open("5003");
		send("First look");
		await(() -> shown().size() == 1 && !shown().contains("?"));
		assertEquals("Pat Golfer: First look", shown().get(0));
		List<String> posts = posts(backend);
		// A swing with no thread takes two posts: the first carries the form-encoded DisplayName,
		// with spaces as "+", and the second carries none.
		assertEquals(2, posts.size());
		assertTrue(posts.get(0).contains("DisplayName=Pat+Golfer"));
		assertTrue(!posts.get(1).contains("DisplayName"));
	}

	@Test
	public void aFailedPostShowsTheCommentError() throws Exception {
		TestSupport.backend();
		// An empty SwingID makes the post fail, which shows comment_error as a toast.
		open("");
		send("Lost");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(feed.getString(R.string.comment_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChangedRatingReachesTheServerAndTheFeedRow() throws Exception {
		final Backend backend = TestSupport.backend();
		open("5001");
		((android.widget.RatingBar) comments.getView().findViewById(R.id.ratingbar)).setRating(5);
		feed.onBackPressed();
		// The rating reaches the server only after leaving the screen, so the test waits on the
		// backend's stored value for 5001.
		await(() -> "5".equals(backend.rating("5001")));
		assertTrue(feedRow().contains("Rating: 5"));
	}
}
