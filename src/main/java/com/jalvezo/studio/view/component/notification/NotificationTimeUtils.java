/*
 * Turns ISO date or date-time strings into display text for notifications: a short relative label
 * for chips and a long date-and-time form. Both public methods share one guard for null, blank or
 * "-" input, then call parseToZonedDateTime, which tries four ISO shapes in turn. Any parse or
 * format failure returns the trimmed input unchanged instead of throwing.
 */
package com.jalvezo.studio.view.component.notification;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Pure-function helpers for rendering notification timestamps.
 *
 * <p>Provides a humanised relative label and a long readable form. No global state.</p>
 */
public final class NotificationTimeUtils {

    private static final DateTimeFormatter FULL_FMT = DateTimeFormatter.ofPattern("MMM d, yyyy \u2022 h:mm a");
    private static final DateTimeFormatter SHORT_DATE_FMT = DateTimeFormatter.ofPattern("MMM d, yyyy");
    private static final DateTimeFormatter MONTH_DAY_FMT = DateTimeFormatter.ofPattern("MMM d");

    private NotificationTimeUtils() {
    }

    /**
     * Convert an ISO date/datetime string into a short relative label suitable
     * for chips (e.g. "Just now", "2h ago", "Yesterday", "Apr 22").
     *
     * @param raw ISO date / datetime string; null/blank tolerated
     * @return human label, or the original string when parsing isn't possible
     */
    public static String formatRelative(String raw) {
        // A lone "-" counts as no timestamp, the same as null or blank.
        if (raw == null || raw.isBlank() || "-".equals(raw.trim())) {
            return "Recent";
        }
        try {
            ZonedDateTime zdt = parseToZonedDateTime(raw);
            if (zdt == null) {
                return raw.trim();
            }
            ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
            // For a future timestamp this count is negative, so it also falls into "Just now".
            long minutes = ChronoUnit.MINUTES.between(zdt, now);
            if (minutes <= 1) {
                return "Just now";
            }
            if (minutes < 60) {
                return minutes + "m ago";
            }
            // Whole hours, truncated: 90 minutes ago gives 1, so "1h ago".
            long hours = ChronoUnit.HOURS.between(zdt, now);
            // The label also needs the same calendar date. At 01:00, a time of 23:30 the day
            // before is 90 minutes ago but gives "Yesterday", not "1h ago".
            if (hours < 24 && zdt.toLocalDate().isEqual(now.toLocalDate())) {
                return hours + "h ago";
            }
            if (zdt.toLocalDate().isEqual(now.toLocalDate().minusDays(1))) {
                return "Yesterday";
            }
            // A date in the current year drops the year, as in "Apr 22". Older dates keep it.
            if (zdt.getYear() == now.getYear()) {
                return MONTH_DAY_FMT.format(zdt);
            }
            return SHORT_DATE_FMT.format(zdt);
        } catch (Exception ex) {
            return raw.trim();
        }
    }

    /**
     * Render the full readable timestamp.
     *
     * @param raw ISO date / datetime string
     * @return long, friendly form (e.g. "Apr 24, 2026 • 8:30 AM")
     */
    public static String formatFull(String raw) {
        if (raw == null || raw.isBlank() || "-".equals(raw.trim())) {
            return "Recent announcement";
        }
        try {
            ZonedDateTime zdt = parseToZonedDateTime(raw);
            if (zdt == null) {
                return raw.trim();
            }
            return FULL_FMT.format(zdt);
        } catch (Exception ex) {
            return raw.trim();
        }
    }

    /**
     * Returns null when no parser accepts the trimmed text. Instant and LocalDateTime input is
     * moved to the system zone, and a bare LocalDate becomes local midnight. ZonedDateTime.parse
     * keeps the zone in the text, so formatted output shows that zone's wall-clock time. Relative
     * differences still compare true instants.
     */
    private static ZonedDateTime parseToZonedDateTime(String raw) {
        String trimmed = raw.trim();
        try {
            return Instant.parse(trimmed).atZone(ZoneId.systemDefault());
        } catch (Exception ignore) {
            // not an Instant
        }
        try {
            return ZonedDateTime.parse(trimmed);
        } catch (Exception ignore) {
            // not a ZonedDateTime
        }
        try {
            return LocalDate.parse(trimmed).atStartOfDay(ZoneId.systemDefault());
        } catch (Exception ignore) {
            // not a date either
        }
        try {
            return LocalDateTime.parse(trimmed).atZone(ZoneId.systemDefault());
        } catch (Exception ignore) {
            return null;
        }
    }
}
