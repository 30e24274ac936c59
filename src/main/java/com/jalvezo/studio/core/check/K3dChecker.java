/*
 * Checks k3d in two stages: a PATH lookup first, so a missing binary fails without running
 * anything, then `k3d version` for the version text. Every failure branch, including interruption
 * and execution errors, carries the host summary and desktop compatibility text from
 * RuntimeCompatibility. Success appends the host summary to the stripped version.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.diagnostics.RuntimeCompatibility;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.service.ProcessRunner;

import java.util.List;
import java.util.concurrent.ExecutionException;

/** Checks that k3d is installed and reports its version. */
public class K3dChecker implements Checker {

    @Override
    public String getName() {
        return "K3d";
    }

    @Override
    public CheckResult run() {
        LoggerUtil.info("[Check] Checking K3d...");

        // Fails before launching a process when k3d is not found, giving install guidance instead
        // of an empty-output error.
        if (!ProcessRunner.isCommandAvailable("k3d")) {
            return CheckResult.fail(
                    getName(),
                    "k3d is not installed on " + RuntimeCompatibility.hostSummary() + ".",
                    "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                            + ". Requires Docker and kubectl. Install k3d and verify it is on PATH.");
        }

        try {
            String version = ProcessRunner.runCommandCapture(List.of("k3d", "version")).get();
            // The binary was found but printed nothing, which is reported apart from the
            // not-installed case.
            if (version == null || version.isBlank()) {
                return CheckResult.fail(
                        getName(),
                        "k3d is installed but did not return a version on " + RuntimeCompatibility.hostSummary() + ".",
                        "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                                + ". Requires Docker and kubectl. Install k3d and verify it is on PATH.");
            }
            return CheckResult.ok(getName(), version.strip() + " • Compatible host: " + RuntimeCompatibility.hostSummary());
        } catch (InterruptedException ex) {
            // Re-sets the interrupt flag cleared by get() and suggests a retry rather than a
            // reinstall.
            Thread.currentThread().interrupt();
            return CheckResult.fail(
                    getName(),
                    "k3d check was interrupted on " + RuntimeCompatibility.hostSummary() + ".",
                    "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Retry diagnostics after the current operation finishes.");
        } catch (ExecutionException ex) {
            // The exception message is not shown; the hint points at Docker health and PATH
            // instead.
            return CheckResult.fail(
                    getName(),
                    "k3d check failed on " + RuntimeCompatibility.hostSummary() + ".",
                    "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                            + ". Check Docker health and confirm k3d is available on PATH.");
        }
    }
}
