package com.jalvezo.studio.core.check;

/**
 * Immutable result for a single environment check.
 *
 * @param name     human-readable name of the check
 * @param success  whether the check passed
 * @param message  status summary (e.g., "Running" or version label)
 * @param fixHint  optional hint on how to resolve a failed check
 */
public record CheckResult(String name, boolean success, String message, String fixHint) {

    public static CheckResult ok(String name, String message) {
        return new CheckResult(name, true, message, null);
    }

    public static CheckResult fail(String name, String message, String fixHint) {
        return new CheckResult(name, false, message, fixHint);
    }
}
