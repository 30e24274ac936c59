/*
 * Reports whether the kind command is usable on this host. run checks that the command is
 * available through ProcessRunner, then runs "kind version" and blocks on the future. Each outcome
 * (missing, blank output, interrupted, failed, success) returns its own CheckResult, with
 * RuntimeCompatibility text in the message or the advice.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;
import com.jalvezo.core.util.ProcessRunner;

import java.util.List;
import java.util.concurrent.ExecutionException;

public final class KindChecker implements Checker {

    @Override
    public String getName() {
        return "Kind";
    }

    @Override
    public CheckResult run() {
        LoggerUtil.info("[Check] Checking Kind...");
        // A missing command returns at once, so no process is started.
        if (!ProcessRunner.isCommandAvailable("kind")) {
            return CheckResult.fail(getName(),
                    "kind is not installed on " + RuntimeCompatibility.hostSummary() + ".",
                    "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                            + ". Requires Docker and kubectl. "
                            + "Install kind and verify it is on PATH.");
        }
        try {
            final String output = ProcessRunner.runCommandCapture(List.of("kind", "version")).get();
            // The null test must come first, because isBlank on a null output would throw.
            // Whitespace-only output counts as no version.
            if (output == null || output.isBlank()) {
                return CheckResult.fail(getName(),
                        "kind is installed but did not return a version on "
                                + RuntimeCompatibility.hostSummary() + ".",
                        "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                                + ". Requires Docker and kubectl. "
                                + "Install kind and verify it is on PATH.");
            }
            // strip removes the tool's trailing newline so the version and the host summary stay
            // on one line.
            return CheckResult.ok(getName(),
                    output.strip() + " • Compatible host: " + RuntimeCompatibility.hostSummary());
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that get cleared, so the calling thread can still notice
            // the interruption.
            Thread.currentThread().interrupt();
            return CheckResult.fail(getName(),
                    "kind check was interrupted on " + RuntimeCompatibility.hostSummary() + ".",
                    "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                            + ". Retry diagnostics after the current operation finishes.");
        } catch (final ExecutionException e) {
            return CheckResult.fail(getName(),
                    "kind check failed on " + RuntimeCompatibility.hostSummary() + ".",
                    "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                            + ". Check Docker health and confirm kind is available on PATH.");
        }
    }
}
