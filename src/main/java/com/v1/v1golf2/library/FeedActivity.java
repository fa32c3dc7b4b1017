package com.v1.v1golf2.library;

public class FeedActivity extends BaseFragmentActivity {

	FeedAdapter adapter;

	class FeedAdapter {
		void updateRating(int position, String rating) {
		}

		void updateCommentSummary(int position) {
		}
	}
}
