/*
 * Keeps the moment it is given and, on each format call, turns that moment's distance from the
 * current clock into a short label, so the same object reads differently as time passes.
 */
package com.v1.v1golf2.library;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Formats a moment as text relative to now.
 */
public class CustomDateFormatter {

	public enum timeFormatType {
		SHORT
	}

	private final long millis;

	public CustomDateFormatter(long millis, timeFormatType type) {
		this.millis = millis;
	}

	/**
	 * The short form: "now" within a minute, then minutes ("5m"), hours ("3h") and days ("2d"),
	 * and the date ("Mar 4, 2015") from a week on.
	 */
	public String format() {
		// Clamped at zero, so a moment in the future reads now. Units truncate: 90 seconds gives
		// 1m, and 6 days 23 hours gives 6d.
		long elapsed = Math.max(0, System.currentTimeMillis() - millis);
		if (elapsed < TimeUnit.MINUTES.toMillis(1))
			return "now";
		if (elapsed < TimeUnit.HOURS.toMillis(1))
			return TimeUnit.MILLISECONDS.toMinutes(elapsed) + "m";
		if (elapsed < TimeUnit.DAYS.toMillis(1))
			return TimeUnit.MILLISECONDS.toHours(elapsed) + "h";
		if (elapsed < TimeUnit.DAYS.toMillis(7))
			return TimeUnit.MILLISECONDS.toDays(elapsed) + "d";
		// Locale.US keeps the month names in English; the date is shown in the device's default
		// time zone.
		return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(millis));
	}
}
