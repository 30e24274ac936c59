/*
 * Immutable record returned by kubectl calls, holding a success flag, parsed data, raw text, an
 * error and an exit code. The two factories decide which fields are filled for each outcome.
 */
package com.jalvezo.core.kubectl;

/**
 * Standardized result wrapper for kubectl command execution.
 * Provides consistent access to parsed data, raw output, and error information.
 *
 * @param <T> The type of parsed data returned
 */
public record KubectlResult<T>(boolean success, T data, String raw, KubectlException error, int exitCode) {

	/**
	 * Creates a successful result with data and raw output.
	 *
	 * @param data The parsed data
	 * @param raw The raw stdout from kubectl
	 * @param <T> The type of the parsed data
	 * @return A successful KubectlResult
	 */
	public static <T> KubectlResult<T> success(T data, String raw) {
		// A success always records exit code 0 and a null error.
		return new KubectlResult<>(true, data, raw, null, 0);
	}

	/**
	 * Creates a failed result with error information.
	 *
	 * @param e The exception that caused the failure
	 * @param raw The raw stderr or error message
	 * @param <T> The type that would be returned
	 * @return A failed KubectlResult
	 */
	public static <T> KubectlResult<T> failure(KubectlException e, String raw) {
		// Data is always null on failure. The exit code comes from the exception, or is -1 when no
		// exception is given.
		return new KubectlResult<>(false, null, raw, e, e == null ? -1 : e.exitCode());
	}

	/**
	 * Alias for raw(), under the name the runners call.
	 */
	public String rawOutput() {
		return raw;
	}

	public boolean isSuccess() {
		return success;
	}

}
