/*
 * Reports the installed kubectl client version. run calls "kubectl version --client=true" and runs
 * it again with a bare "--client" when the first output is blank or mentions an unknown flag. It
 * fails only if both attempts give nothing. extractVersion reduces the raw text to a short label
 * for the ok result.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;
import com.jalvezo.core.util.ProcessRunner;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KubectlChecker implements Checker {

	/**
	 * Matches, as a whole word, a "v" followed by two or three dot-separated numbers.
	 */
	private static final Pattern SEMVER_PATTERN = Pattern.compile("\\bv\\d+\\.\\d+(?:\\.\\d+)?\\b");
	private static final Pattern GIT_VERSION_PATTERN = Pattern.compile("\"gitVersion\"\\s*:\\s*\"([^\"]+)\"");
	private static final Pattern CLIENT_VERSION_PATTERN = Pattern.compile("Client Version:\\s*([^\\r\\n]+)");

	@Override
	public String getName() {
		return "Kubectl";
	}

	@Override
	public CheckResult run() {
		LoggerUtil.info("[Check] Checking Kubectl...");
		try {
			String output = ProcessRunner.runCommandCapture(List.of("kubectl", "version", "--client=true")).get();
			if (output == null || output.isBlank()
					|| output.toLowerCase().contains("unknown flag")) {
				output = ProcessRunner.runCommandCapture(List.of("kubectl", "version", "--client")).get();
			}
			if (output == null || output.isBlank()) {
				return CheckResult.fail(getName(), "kubectl not found", "Install kubectl from Kubernetes docs.");
			}
			return CheckResult.ok(getName(), extractVersion(output));
		} catch (InterruptedException | ExecutionException e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return CheckResult.fail(getName(), "kubectl check failed: " + e.getMessage(), "");
		}
	}

	/**
	 * Tries the most specific form first: a v-prefixed version anywhere in the text, then the
	 * quoted gitVersion value, then the rest of a "Client Version:" line. If none of these match,
	 * it falls back to the first non-empty trimmed line, cut to 80 characters, or to "kubectl
	 * installed" when every line is empty. For example, a single unmatched 120-character line
	 * returns its first 80 characters.
	 */
	private String extractVersion(final String output) {
		final String value = output == null ? "" : output.trim();
		final Matcher semver = SEMVER_PATTERN.matcher(value);
		if (semver.find()) {
			return semver.group();
		}
		final Matcher gitVersion = GIT_VERSION_PATTERN.matcher(value);
		if (gitVersion.find()) {
			return gitVersion.group(1);
		}
		final Matcher clientVersion = CLIENT_VERSION_PATTERN.matcher(value);
		if (clientVersion.find()) {
			return clientVersion.group(1).trim();
		}
		final String firstLine = value.lines()
				.map(String::trim)
				.filter(line -> !line.isEmpty())
				.findFirst()
				.orElse("kubectl installed");
		return firstLine.length() > 80 ? firstLine.substring(0, 80) : firstLine;
	}

}
