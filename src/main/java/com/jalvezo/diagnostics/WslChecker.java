/*
 * On Windows, checks that WSL is installed and defaults to version 2 by running "wsl --status"
 * through ProcessRunner.runShellCapture and searching its lowercased output. Other hosts pass
 * without running anything.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;
import com.jalvezo.core.util.ProcessRunner;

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
        // Locale.ROOT keeps lowercasing independent of the default locale. A missing os.name
        // becomes empty and therefore counts as non-Windows.
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!os.contains("win")) {
            return CheckResult.ok(getName(), "Not required on this operating system.");
        }

        LoggerUtil.info("[Check] Checking Windows Subsystem for Linux...");
        try {
            final String output = ProcessRunner.runShellCapture(List.of("wsl --status")).get();
            final String normalized = output == null ? "" : output.toLowerCase(Locale.ROOT);
            // Blank output or any of the known error phrases means WSL cannot be used at all, and
            // this is reported before the default version is examined.
            if (normalized.isBlank()
                    || normalized.contains("not recognized")
                    || normalized.contains("not found")
                    || normalized.contains("requires elevation")
                    || normalized.contains("windows subsystem for linux has not been enabled")) {
                return CheckResult.fail(getName(),
                        "WSL is not installed or not enabled.",
                        "Install WSL 2 before using Docker Desktop and local Kubernetes on Windows.");
            }
            // Both spellings, with and without a colon, are accepted. Output that names any other
            // default version fails, with the command that switches the default as advice.
            if (!normalized.contains("default version: 2") && !normalized.contains("default version 2")) {
                return CheckResult.fail(getName(),
                        "WSL is available, but version 2 is not configured as default.",
                        "Run 'wsl --set-default-version 2' and restart Docker Desktop if needed.");
            }
            return CheckResult.ok(getName(),
                    "WSL 2 is ready for Docker Desktop and local clusters.");
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return CheckResult.fail(getName(),
                    "WSL check failed: " + e.getMessage(),
                    "Install and enable WSL 2, then rerun diagnostics.");
        }
    }
}
