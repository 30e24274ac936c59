package com.jalvezo.studio.view.modules.docker.common;

/**
 * Shared Docker-specific cell factory helpers.
 */
public final class DockerCellFactories {

    private DockerCellFactories() {
    }

    /**
     * Maps container states to badge tones.
     *
     * @param value CLI state value
     * @return canonical tone key
     */
    public static String containerStateTone(final String value) {
        if (value == null || value.isBlank()) {
            return "neutral";
        }
        return switch (value.trim().toLowerCase()) {
            case "running" -> "good";
            case "paused", "restarting" -> "warn";
            case "exited", "dead", "created" -> "danger";
            default -> "neutral";
        };
    }

    /**
     * Maps image tags to badge tones.
     *
     * @param value tag value
     * @return canonical tone key
     */
    public static String imageTagTone(final String value) {
        if (value == null || value.isBlank()) {
            return "neutral";
        }
        return "<none>".equalsIgnoreCase(value.trim()) ? "warn" : "accent";
    }

    /**
     * Maps network drivers to badge tones.
     *
     * @param value driver value
     * @return canonical tone key
     */
    public static String driverTone(final String value) {
        if (value == null || value.isBlank()) {
            return "neutral";
        }
        return switch (value.trim().toLowerCase()) {
            case "bridge", "local" -> "good";
            case "host", "overlay" -> "accent";
            default -> "neutral";
        };
    }

    /**
     * Maps network scopes to badge tones.
     *
     * @param value scope value
     * @return canonical tone key
     */
    public static String scopeTone(final String value) {
        if (value == null || value.isBlank()) {
            return "neutral";
        }
        return switch (value.trim().toLowerCase()) {
            case "local" -> "good";
            case "swarm", "global" -> "accent";
            default -> "neutral";
        };
    }

    /**
     * Maps IPv6 values to badge tones.
     *
     * @param value ipv6 value
     * @return canonical tone key
     */
    public static String ipv6Tone(final String value) {
        if (value == null || value.isBlank() || "--".equals(value)) {
            return "neutral";
        }
        return switch (value.trim().toLowerCase()) {
            case "true", "yes" -> "accent";
            default -> "neutral";
        };
    }

    /**
     * Maps build statuses to badge tones.
     *
     * @param value status value
     * @return canonical tone key
     */
    public static String buildStatusTone(final String value) {
        if (value == null || value.isBlank()) {
            return "neutral";
        }
        return switch (value.trim().toLowerCase()) {
            case "running" -> "accent";
            case "succeeded" -> "good";
            case "failed" -> "danger";
            default -> "neutral";
        };
    }

    /**
     * Maps registry status values to badge tones.
     *
     * @param value status value
     * @return canonical tone key
     */
    public static String registryStatusTone(final String value) {
        if (value == null || value.isBlank()) {
            return "neutral";
        }
        return switch (value.trim().toLowerCase()) {
            case "connected" -> "good";
            case "anonymous" -> "warn";
            default -> "neutral";
        };
    }
}
