/*
 * Reports whether Minikube is usable on this host. run checks that the command is available, then
 * reads its version, falling back from the short form to the plain form. Missing, blank or "not
 * found" output, interruption and execution failure each return a failure with
 * desktopCompatibility advice. Success returns the stripped output with the host summary.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;
import com.jalvezo.core.util.ProcessRunner;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class MinikubeChecker implements Checker {

	@Override
	public String getName() {
		return "Minikube";
	}

	@Override
	public CheckResult run() {
		LoggerUtil.info("[Check] Checking Minikube...");
		if (!ProcessRunner.isCommandAvailable("minikube")) {
			return CheckResult.fail(getName(),
					"Minikube is not installed on " + RuntimeCompatibility.hostSummary() + ".",
					"Compatibility: " + RuntimeCompatibility.desktopCompatibility()
							+ ". Requires kubectl and a supported driver such as Docker.");
		}
		try {
			// The "--short" form is tried first. Blank output, or an "unknown flag" message in any
			// letter case, triggers a second run with plain "version".
			String output = ProcessRunner.runCommandCapture(List.of("minikube", "version", "--short")).get();
			if (output == null || output.isBlank() || output.toLowerCase().contains("unknown flag")) {
				output = ProcessRunner.runCommandCapture(List.of("minikube", "version")).get();
			}
			// Output from either attempt that contains "not found" in any letter case is treated
			// as no version, just like null or blank output.
			if (output == null || output.isBlank() || output.toLowerCase().contains("not found")) {
				return CheckResult.fail(getName(),
						"Minikube is installed but did not return a version on "
								+ RuntimeCompatibility.hostSummary() + ".",
						"Compatibility: " + RuntimeCompatibility.desktopCompatibility()
								+ ". Requires kubectl and a supported driver such as Docker.");
			}
			return CheckResult.ok(getName(),
					output.strip() + " • Compatible host: " + RuntimeCompatibility.hostSummary());
		} catch (InterruptedException e) {
			// get clears the interrupt status when it throws, so it is set again for the caller.
			Thread.currentThread().interrupt();
			return CheckResult.fail(getName(),
					"Minikube check was interrupted on " + RuntimeCompatibility.hostSummary() + ".",
					"Compatibility: " + RuntimeCompatibility.desktopCompatibility()
							+ ". Retry diagnostics after the current operation finishes.");
		} catch (ExecutionException e) {
			return CheckResult.fail(getName(),
					"Minikube check failed on " + RuntimeCompatibility.hostSummary() + ".",
					"Compatibility: " + RuntimeCompatibility.desktopCompatibility()
							+ ". Check the selected driver support and confirm Minikube is on PATH.");
		}
	}

}
