/*
 * Reports the OS, architecture and Java version, and fails when the runtime's feature release is
 * below 17.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;

public class SystemChecker implements Checker {

	@Override
	public String getName() {
		return "System";
	}

	@Override
	public CheckResult run() {
		LoggerUtil.info("[Check] Checking system environment...");
		final String os = System.getProperty("os.name");
		final String arch = System.getProperty("os.arch");
		final String java = System.getProperty("java.version");
		// feature() gives the major release as an int, so, for example, a release 11 runtime fails
		// without any parsing of the java.version text.
		final int javaFeature = Runtime.version().feature();
		if (javaFeature < 17) {
			return CheckResult.fail(getName(), "Unsupported Java version: " + java, "Install Java 17+");
		}
		return CheckResult.ok(getName(),
				os + " " + arch + " / Java " + java);
	}

}
