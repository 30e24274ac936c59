/*
 * Runs `helm version --short`, waits on the returned future for its captured output and turns that
 * into a CheckResult: null or blank output is reported as Helm missing, and anything else is
 * reported as the stripped version string.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.service.ProcessRunner;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class HelmChecker implements Checker {

    @Override
    public String getName() {
        return "Helm";
    }

    @Override
    public CheckResult run() {
        LoggerUtil.info("[Check] Checking Helm...");
        try {
            String ver = ProcessRunner.runCommandCapture(List.of("helm", "version", "--short")).get();
            if (ver == null || ver.isBlank()) {
                return CheckResult.fail(getName(), "helm not found", "Install Helm using get-helm-3 script.");
            }
            return CheckResult.ok(getName(), ver.strip());
        } catch (InterruptedException | ExecutionException e) {
            // Restores the interrupt flag that get() cleared so callers can still see the
            // interruption; execution failures only add their message.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return CheckResult.fail(getName(), "helm check failed: " + e.getMessage(), "");
        }
    }
}
