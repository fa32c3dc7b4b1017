/*
 * Binds a caller-owned list of Comment objects to RecyclerView rows inflated from comment_item.
 * The list is kept by reference, so the caller's adds and clearComments act on the same data the
 * adapter counts and binds. After changing the list the caller must notify the adapter, as
 * clearComments does. Avatars are loaded asynchronously by the shared ImageLoader into each row's
 * image view.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The comments list: one row per comment with the poster's name and avatar, the text, its date
 * and its likes.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

	private final LayoutInflater mInflater;
	private final List<Comment> comments;

	public CommentAdapter(Fragment fragment, Activity activity, List<Comment> comments) {
		mInflater = LayoutInflater.from(activity);
		this.comments = comments;
	}

	/** Empties the list it was given, before the comments are loaded again. */
	public void clearComments() {
		comments.clear();
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated against the parent for its layout params but not attached, since RecyclerView
		// attaches rows itself.
		return new ViewHolder(mInflater.inflate(R.layout.comment_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Comment comment = comments.get(position);
		holder.name.setText(comment.displayName);
		holder.body.setText(comment.body);
		holder.date.setText(comment.date);
		holder.likes.setText("Likes: " + comment.likes);
		ImageLoader.getInstance().displayImage(comment.avatar, holder.avatar);
	}

	@Override
	public int getItemCount() {
		return comments.size();
	}

	/**
	 * Finds the five views once per row, so binding a recycled row does no lookups.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final ImageView avatar;
		final TextView name;
		final TextView body;
		final TextView date;
		final TextView likes;

		ViewHolder(View row) {
			super(row);
			avatar = (ImageView) row.findViewById(R.id.comment_avatar);
			name = (TextView) row.findViewById(R.id.comment_name);
			body = (TextView) row.findViewById(R.id.comment_body);
			date = (TextView) row.findViewById(R.id.comment_date);
			likes = (TextView) row.findViewById(R.id.comment_likes);
		}
	}
}
