/*
 * An immutable holder of one comment's display texts and its avatar image address; likes is kept
 * as text and shown as given.
 */
package com.v1.v1golf2.library;

/**
 * One comment on a swing, as the comments screen shows it.
 */
public class Comment {

	final String body;
	final String displayName;
	final String date;
	final String likes;
	final String avatar;

	public Comment(String body, String displayName, String date, String likes, String avatar) {
		this.body = body;
		this.displayName = displayName;
		this.date = date;
		this.likes = likes;
		this.avatar = avatar;
	}
}
