/*
 * The error a failed kubectl (or helm) call carries inside a KubectlResult: the process's exit code
 * (or -1 when there was no process result or its output could not be parsed), what it printed on
 * stdout, and its stderr or the parse error's message. KubectlClient builds it and never throws it;
 * callers may throw it themselves.
 */
package com.jalvezo.core.kubectl;

/**
 * Failure of a kubectl command: exit code, stdout and stderr of the call.
 */
public class KubectlException extends RuntimeException {

	private final int exitCode;
	private final String stdout;
	private final String stderr;

	/**
	 * @param exitCode the process's exit code, or -1 when there was no result or parsing failed
	 * @param stdout   what the command printed on stdout (may be empty)
	 * @param stderr   what it printed on stderr, or the parse error's message
	 */
	public KubectlException(int exitCode, String stdout, String stderr) {
		super(message(exitCode, stderr));
		this.exitCode = exitCode;
		this.stdout = stdout == null ? "" : stdout;
		this.stderr = stderr == null ? "" : stderr;
	}

	private static String message(int exitCode, String stderr) {
		String err = stderr == null ? "" : stderr.strip();
		return err.isEmpty() ? "kubectl failed (exit " + exitCode + ")" : err;
	}

	public int exitCode() {
		return exitCode;
	}

	public String stdout() {
		return stdout;
	}

	public String stderr() {
		return stderr;
	}

}
