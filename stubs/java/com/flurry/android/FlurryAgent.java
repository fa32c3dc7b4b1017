/*
 * Stand-in for the Flurry analytics service's FlurryAgent, which no registry serves. It keeps what
 * it is told in memory and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	private static final List<String> events = new ArrayList<String>();
	private static int sessions;
	private static int pageViews;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (sessions > 0)
			sessions--;
	}

	public static synchronized void onEvent(String eventId, Map<String, String> parameters) {
		events.add(eventId + (parameters == null ? "" : " " + new HashMap<String, String>(parameters)));
	}

	public static synchronized void onPageView() {
		pageViews++;
	}
}
