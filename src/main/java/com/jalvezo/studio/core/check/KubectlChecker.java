/*
 * Runs `kubectl version --client --short` through the shell-capture call, so the command is passed
 * as one string. It reports the stripped output as the version, or fails when the output is null
 * or blank.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.service.ProcessRunner;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class KubectlChecker implements Checker {
    @Override
    public String getName() {
        return "Kubectl";
    }

    @Override
    public CheckResult run() {
        LoggerUtil.info("[Check] Checking Kubectl...");
        try {
            String out = ProcessRunner.runShellCapture(List.of("kubectl version --client --short")).get();
            if (out == null || out.isBlank()) {
                return CheckResult.fail(getName(), "kubectl not found", "Install kubectl from Kubernetes docs.");
            }
            return CheckResult.ok(getName(), out.strip());
        } catch (InterruptedException | ExecutionException e) {
            // Only an interruption restores the thread's interrupt flag; both exception kinds
            // report their message with an empty hint.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return CheckResult.fail(getName(), "kubectl check failed: " + e.getMessage(), "");
        }
    }
}
