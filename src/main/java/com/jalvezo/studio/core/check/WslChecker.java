/*
 * Confirms on Windows that WSL 2 is the default by running `wsl --status` and matching lowercase
 * substrings of its output. Non-Windows hosts pass at once without running a command. Blank output
 * or any of several error phrases means WSL is missing or disabled, a default-version-2 phrase
 * passes, and any other output is reported as WSL present without version 2 as default.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.service.ProcessRunner;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class WslChecker implements Checker {

    @Override
    public String getName() {
        return "WSL";
    }

    @Override
    public CheckResult run() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Any os.name containing "win" counts as Windows; a missing property becomes empty and so
        // passes as non-Windows.
        if (!osName.contains("win")) {
            return CheckResult.ok(getName(), "Not required on this operating system.");
        }

        LoggerUtil.info("[Check] Checking Windows Subsystem for Linux...");
        try {
            String output = ProcessRunner.runShellCapture(List.of("wsl --status")).get();
            // Locale.ROOT lowercasing makes the matches case-insensitive regardless of the default
            // locale; null output becomes empty and lands in the failure branch.
            String normalized = output == null ? "" : output.toLowerCase(Locale.ROOT);
            if (normalized.isBlank()
                    || normalized.contains("not recognized")
                    || normalized.contains("not found")
                    || normalized.contains("requires elevation")
                    || normalized.contains("windows subsystem for linux has not been enabled")) {
                return CheckResult.fail(
                        getName(),
                        "WSL is not installed or not enabled.",
                        "Install WSL 2 before using Docker Desktop and local Kubernetes on Windows.");
            }
            // Accepts the phrase with or without a colon, e.g. "Default Version: 2" or "default
            // version 2".
            if (normalized.contains("default version: 2") || normalized.contains("default version 2")) {
                return CheckResult.ok(getName(), "WSL 2 is ready for Docker Desktop and local clusters.");
            }
            return CheckResult.fail(
                    getName(),
                    "WSL is available, but version 2 is not configured as default.",
                    "Run 'wsl --set-default-version 2' and restart Docker Desktop if needed.");
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return CheckResult.fail(getName(), "WSL check failed: " + e.getMessage(), "Install and enable WSL 2, then rerun diagnostics.");
        }
    }
}
