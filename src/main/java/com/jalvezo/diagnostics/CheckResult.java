/*
 * Immutable outcome of one environment check: the check's name, a pass flag, a message, and a fix
 * hint that ok always leaves null and fail supplies.
 */
package com.jalvezo.diagnostics;

/**
 * Represents the result of an environment check.
 */
public record CheckResult(String name, boolean success, String message, String fixHint) {

	/** Create a successful check result. */
	public static CheckResult ok(String name, String message) {
		return new CheckResult(name, true, message, null);
	}

	/** Create a failed check result with a fix hint. */
	public static CheckResult fail(String name, String message, String fixHint) {
		return new CheckResult(name, false, message, fixHint);
	}
}
