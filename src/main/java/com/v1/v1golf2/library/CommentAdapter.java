package com.v1.v1golf2.library;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

	private final List<Comment> comments;

	public CommentAdapter(Fragment fragment, Activity activity, List<Comment> comments) {
		this.comments = comments;
	}

	public void clearComments() {
		comments.clear();
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(new TextView(parent.getContext()));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
	}

	@Override
	public int getItemCount() {
		return comments.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(android.view.View v) {
			super(v);
		}
	}
}
