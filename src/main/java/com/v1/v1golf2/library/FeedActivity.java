/*
 * Hosts a list of feed items and a container in which a comments fragment is shown on top.
 * onCreate builds a one-item list from the extras and, on a fresh start, opens that item's
 * comments at once. Each open replaces the container's fragment and joins the back stack, so back
 * removes the comments and shows the list again. The adapter holds each item's counts and rating,
 * and its update methods change them in place and redraw the rows.
 */
package com.v1.v1golf2.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed of swings, built from the swing it is started with (extras SwingID, Description, Likes,
 * CommentCount, Rating). It opens that swing's comments straight away; back returns to the feed
 * row with its counts and rating as the comments left them.
 */
public class FeedActivity extends BaseFragmentActivity {

	/**
	 * Not private, so code elsewhere in the package can call updateRating and updateCommentSummary
	 * on it.
	 */
	FeedAdapter adapter;

	/** One swing of the feed. */
	static class FeedItem {
		final String swingId;
		final String description;
		final String likes;
		int comments;
		int rating;

		FeedItem(String swingId, String description, String likes, int comments, int rating) {
			this.swingId = swingId;
			this.description = description;
			this.likes = likes;
			this.comments = comments;
			this.rating = rating;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed);

		Bundle extras = getIntent().getExtras();
		List<FeedItem> items = new ArrayList<FeedItem>();
		// When the extras lack them, Likes falls back to the text 0, and CommentCount and Rating
		// fall back to 0.
		items.add(new FeedItem(extras.getString("SwingID"), extras.getString("Description"), extras.getString("Likes", "0"),
				extras.getInt("CommentCount"), extras.getInt("Rating")));
		adapter = new FeedAdapter(items);

		ListView list = (ListView) findViewById(R.id.feed_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openComments(position);
			}
		});

		// On a recreate, the fragment manager restores the back stack with the comments already in
		// it, so opening them again would stack a second copy.
		if (savedInstanceState == null)
			openComments(0);
	}

	void openComments(int position) {
		FeedItem item = adapter.getItem(position);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.feed_container, FeedFragment_Comments.newInstance(item.swingId, item.likes, position, item.rating))
				.addToBackStack(null)
				.commit();
	}

	class FeedAdapter extends BaseAdapter {
		private final List<FeedItem> items;

		FeedAdapter(List<FeedItem> items) {
			this.items = items;
		}

		/** The rating the user gave the swing at that position. */
		void updateRating(int position, String rating) {
			// The rating arrives as text and is parsed, e.g. "4" gives 4; text that is not a whole
			// number throws NumberFormatException.
			items.get(position).rating = Integer.parseInt(rating);
			notifyDataSetChanged();
		}

		/** One more comment on the swing at that position. */
		void updateCommentSummary(int position) {
			items.get(position).comments++;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public FeedItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(FeedActivity.this).inflate(R.layout.feed_item, parent, false);
			FeedItem item = items.get(position);
			((TextView) row.findViewById(R.id.feed_desc)).setText(item.description);
			((TextView) row.findViewById(R.id.feed_summary)).setText("Likes: " + item.likes + "   Comments: "
					+ item.comments + "   Rating: " + item.rating);
			return row;
		}
	}
}
