/*
 * Turns a cron schedule string into a short English phrase for display. describe checks the @
 * shorthands first, then splits on whitespace and tries a fixed sequence of checks on the five
 * fields, returning the first match. Anything unmatched falls back to a generic message that
 * echoes the expression, while small helpers pad single-digit numbers and name weekdays.
 */
package com.jalvezo.studio.view.modules.workloads.cronjobs;

import java.util.Locale;
import java.util.Map;

/**
 * Parses standard 5-part Kubernetes Cron strings into human-readable descriptions.
 */
public final class CronScheduleParser {

	private CronScheduleParser() {
	}

	/**
	 * Both 0 and 7 map to Sunday, since cron accepts either.
	 */
	private static final Map<String, String> DAY_NAMES = Map.of(
			"0", "Sunday",
			"1", "Monday",
			"2", "Tuesday",
			"3", "Wednesday",
			"4", "Thursday",
			"5", "Friday",
			"6", "Saturday",
			"7", "Sunday");

	private static final Map<String, String> MONTH_NAMES = Map.ofEntries(
			Map.entry("1", "January"),
			Map.entry("2", "February"),
			Map.entry("3", "March"),
			Map.entry("4", "April"),
			Map.entry("5", "May"),
			Map.entry("6", "June"),
			Map.entry("7", "July"),
			Map.entry("8", "August"),
			Map.entry("9", "September"),
			Map.entry("10", "October"),
			Map.entry("11", "November"),
			Map.entry("12", "December"));

	public static String describe(final String expression) {
		if (expression == null || expression.isBlank()) {
			return "No schedule defined";
		}
		final String expr = expression.trim();
		// The lowercased form is used only for the shorthand switch; later messages echo the
		// trimmed original.
		final String lower = expr.toLowerCase(Locale.ROOT);

		// Shorthand notations
		switch (lower) {
			case "@yearly", "@annually" -> {
				return "Once a year on January 1st at midnight (00:00)";
			}
			case "@monthly" -> {
				return "Once a month on the 1st at midnight (00:00)";
			}
			case "@weekly" -> {
				return "Once a week on Sunday at midnight (00:00)";
			}
			case "@daily", "@midnight" -> {
				return "Every day at midnight (00:00)";
			}
			case "@hourly" -> {
				return "Every hour at minute 0";
			}
		}

		// Any run of whitespace separates fields, so a six-field expression with seconds lands in
		// the custom fallback.
		final String[] parts = expr.split("\\s+");
		if (parts.length != 5) {
			return "Custom schedule (" + expr + ")";
		}

		final String min = parts[0];
		final String hour = parts[1];
		final String dom = parts[2];
		final String mon = parts[3];
		final String dow = parts[4];

		// 1. Every N minutes
		if (min.startsWith("*/") && hour.equals("*") && dom.equals("*") && mon.equals("*") && dow.equals("*")) {
			final String interval = min.substring(2);
			return "Every " + interval + " minutes";
		}

		// 2. Every N hours at minute 0
		if (min.equals("0") && hour.startsWith("*/") && dom.equals("*") && mon.equals("*") && dow.equals("*")) {
			final String interval = hour.substring(2);
			return "Every " + interval + " hours";
		}

		// 3. Every hour at minute
		if (!min.contains("*") && !min.contains("/") && hour.equals("*") && dom.equals("*") && mon.equals("*")
				&& dow.equals("*")) {
			// Any minute field without '*' or '/' gets here: '30 * * * *' gives 'Every hour at
			// minute 30', and '5,35 * * * *' gives 'Every hour at minute 5,35'.
			return "Every hour at minute " + padZero(min);
		}

		// 4. Daily at time
		if (isSimpleNumber(min) && isSimpleNumber(hour) && dom.equals("*") && mon.equals("*") && dow.equals("*")) {
			final String time = formatTime(hour, min);
			// '0 0 * * *' formats to 00:00 and reads as midnight, while '30 9 * * *' gives 'Daily
			// at 09:30'.
			if (time.equals("00:00")) {
				return "Every day at midnight (00:00)";
			}
			return "Daily at " + time;
		}

		// 5. At time on given days of the week
		if (isSimpleNumber(min) && isSimpleNumber(hour) && dom.equals("*") && mon.equals("*") && !dow.equals("*")) {
			final String time = formatTime(hour, min);
			// For example, '0 9 * * 1-5' gives 'At 09:00, Monday through Friday'.
			final String dayDesc = describeDayOfWeek(dow);
			return "At " + time + ", " + dayDesc;
		}

		// 6. Monthly at time (simple)
		if (isSimpleNumber(min) && isSimpleNumber(hour) && isSimpleNumber(dom) && mon.equals("*") && dow.equals("*")) {
			final String time = formatTime(hour, min);
			// The day of month must be a plain number: '0 3 15 * *' gives 'At 03:00, on day 15 of
			// every month'.
			return "At " + time + ", on day " + dom + " of every month";
		}

		return "Runs according to cron (" + expr + ")";
	}

	private static boolean isSimpleNumber(final String str) {
		if (str == null || str.isEmpty()) {
			return false;
		}
		for (final char c : str.toCharArray()) {
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Pads only one-character values; longer or empty strings pass through unchanged.
	 */
	private static String padZero(final String val) {
		if (val.length() == 1) {
			return "0" + val;
		}
		return val;
	}

	private static String formatTime(final String hour, final String minute) {
		return padZero(hour) + ":" + padZero(minute);
	}

	/**
	 * Recognizes two fixed sets and single day numbers; anything else, such as '1,3', is echoed as
	 * 'on days (1,3)'.
	 */
	private static String describeDayOfWeek(final String dow) {
		if (dow.equals("1-5")) {
			return "Monday through Friday";
		}
		if (dow.equals("0,6") || dow.equals("6,0")) {
			return "Saturday and Sunday";
		}
		if (DAY_NAMES.containsKey(dow)) {
			return "only on " + DAY_NAMES.get(dow);
		}
		return "on days (" + dow + ")";
	}
}
