/*
 * Reports whether the k3d command is usable on this host, as a CheckResult. run first asks
 * ProcessRunner whether k3d is available, then runs "k3d version" and blocks on the returned
 * future. Blank output, interruption and execution failure each map to their own failure, with
 * advice built from RuntimeCompatibility. Success returns the stripped output plus the host
 * summary.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;
import com.jalvezo.core.util.ProcessRunner;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class K3dChecker implements Checker {

	@Override
	public String getName() {
		return "K3d";
	}

	@Override
	public CheckResult run() {
		LoggerUtil.info("[Check] Checking K3d...");
		// The availability check comes first, so a missing k3d never starts a process and gets its
		// own install advice.
		if (!ProcessRunner.isCommandAvailable("k3d")) {
			return CheckResult.fail(getName(),
					"k3d is not installed on " + RuntimeCompatibility.hostSummary() + ".",
					"Compatibility: " + RuntimeCompatibility.desktopCompatibility()
							+ ". Requires Docker and kubectl. "
							+ "Install k3d and verify it is on PATH.");
		}
		try {
			String output = ProcessRunner.runCommandCapture(List.of("k3d", "version")).get();
			if (output == null || output.isBlank()) {
				return CheckResult.fail(getName(),
						"k3d is installed but did not return a version on "
								+ RuntimeCompatibility.hostSummary() + ".",
						"Compatibility: " + RuntimeCompatibility.desktopCompatibility()
								+ ". Requires Docker and kubectl. "
								+ "Install k3d and verify it is on PATH.");
			}
			return CheckResult.ok(getName(),
					output.strip() + " • Compatible host: " + RuntimeCompatibility.hostSummary());
		} catch (final InterruptedException e) {
			// get clears the interrupt status when it throws, so setting it again lets callers
			// still see the interruption.
			Thread.currentThread().interrupt();
			return CheckResult.fail(getName(),
					"k3d check was interrupted on " + RuntimeCompatibility.hostSummary() + ".",
					"Compatibility: " + RuntimeCompatibility.desktopCompatibility()
							+ ". Retry diagnostics after the current operation finishes.");
		} catch (final ExecutionException e) {
			return CheckResult.fail(getName(),
					"k3d check failed on " + RuntimeCompatibility.hostSummary() + ".",
					"Compatibility: " + RuntimeCompatibility.desktopCompatibility()
							+ ". Check Docker health and confirm k3d is available on PATH.");
		}
	}

}
