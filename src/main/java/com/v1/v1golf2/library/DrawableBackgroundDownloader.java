/*
 * Keeps a private URL-to-drawable map; Reset empties it, and nothing in this class adds entries to
 * it.
 */
package com.v1.v1golf2.library;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the drawables a list has loaded in the background, by URL.
 */
public class DrawableBackgroundDownloader {

	private final Map<String, Drawable> mCache = new HashMap<String, Drawable>();

	/**
	 * Drops every drawable held.
	 */
	public void Reset() {
		mCache.clear();
	}
}
