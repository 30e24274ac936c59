/*
 * Reports whether MicroK8s is usable, and accepts Linux hosts only. run checks, in order, the host
 * OS through RuntimeCompatibility.isLinux, the microk8s command through ProcessRunner, and then
 * the output of "microk8s version". Every failure carries linuxOnlyCompatibility advice. Success
 * returns the stripped version text with the host summary.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;
import com.jalvezo.core.util.ProcessRunner;

import java.util.List;
import java.util.concurrent.ExecutionException;

public final class MicroK8sChecker implements Checker {

	@Override
	public String getName() {
		return "MicroK8s";
	}

	@Override
	public CheckResult run() {
		LoggerUtil.info("[Check] Checking MicroK8s...");
		// The OS gate comes first, so on other hosts no command lookup or process launch happens,
		// and the advice points to the other local cluster tools.
		if (!RuntimeCompatibility.isLinux()) {
			return CheckResult.fail(getName(),
					"MicroK8s is not supported by JalveZo on " + RuntimeCompatibility.hostSummary() + ".",
					"Compatibility: " + RuntimeCompatibility.linuxOnlyCompatibility()
							+ ". Use K3d, kind, or Minikube on this host instead.");
		}
		if (!ProcessRunner.isCommandAvailable("microk8s")) {
			return CheckResult.fail(getName(),
					"MicroK8s is not installed on " + RuntimeCompatibility.hostSummary() + ".",
					"Compatibility: " + RuntimeCompatibility.linuxOnlyCompatibility()
							+ ". Requires snap support, kubectl, and local MicroK8s permissions.");
		}
		try {
			final String output = ProcessRunner.runCommandCapture(List.of("microk8s", "version")).get();
			// Null or blank output means the command exists but printed nothing, which is reported
			// apart from a missing command.
			if (output == null || output.isBlank()) {
				return CheckResult.fail(getName(),
						"MicroK8s is installed but did not return a version on " + RuntimeCompatibility.hostSummary() + ".",
						"Compatibility: " + RuntimeCompatibility.linuxOnlyCompatibility()
								+ ". Requires snap support, kubectl, and local MicroK8s permissions.");
			}
			return CheckResult.ok(getName(),
					output.strip() + " • Compatible host: " + RuntimeCompatibility.hostSummary());
		} catch (final InterruptedException e) {
			// Restores the interrupt flag cleared by get, so callers still see the interruption.
			Thread.currentThread().interrupt();
			return CheckResult.fail(getName(),
					"MicroK8s check was interrupted on " + RuntimeCompatibility.hostSummary() + ".",
					"Compatibility: " + RuntimeCompatibility.linuxOnlyCompatibility()
							+ ". Retry diagnostics after the current operation finishes.");
		} catch (final ExecutionException e) {
			return CheckResult.fail(getName(),
					"MicroK8s check failed on " + RuntimeCompatibility.hostSummary() + ".",
					"Compatibility: " + RuntimeCompatibility.linuxOnlyCompatibility()
							+ ". Check snap access, group membership, and that microk8s is on PATH.");
		}
	}
}
