/*
 * Immutable notification value whose text fields are never null: the constructor replaces null or
 * blank values with fixed fallbacks and trims the rest.
 */
package com.jalvezo.studio.core.notifications;

public record StudioNotification(
        String id,
        String title,
        String message,
        String kind,
        String version,
        String createdAt,
        boolean read) {

    public StudioNotification {
        id = normalize(id, "notification");
        title = normalize(title, "JalveZo Studio");
        message = normalize(message, "");
        kind = normalize(kind, "announcement");
        version = normalize(version, "-");
        createdAt = normalize(createdAt, "-");
    }

    /**
     * Returns a copy with read set to true, leaving the original unchanged.
     */
    public StudioNotification markRead() {
        return new StudioNotification(id, title, message, kind, version, createdAt, true);
    }

    private static String normalize(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
