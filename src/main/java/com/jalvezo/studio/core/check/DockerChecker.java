/*
 * Checks Docker in two steps, each blocking on ProcessRunner output: the CLI version check must
 * pass before the daemon is queried, and every failure, including an interrupted or failed
 * command, is returned as a failed CheckResult instead of being thrown.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.service.ProcessRunner;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class DockerChecker implements Checker {

    @Override
    public String getName() {
        return "Docker";
    }

    @Override
    public CheckResult run() {
        LoggerUtil.info("[Check] Verifying Docker CLI and daemon...");
        try {
            String version = ProcessRunner.runCommandCapture(List.of("docker", "--version")).get();
            // The match ignores case. Null or unmatched output counts as a missing CLI and ends
            // the check before `docker info` runs.
            if (version == null || !version.toLowerCase().contains("version")) {
                return CheckResult.fail(getName(),
                        "Docker CLI not found.",
                        "Install Docker Engine or Docker Desktop and ensure 'docker' is in your PATH.");
            }

            String info = ProcessRunner.runCommandCapture(List.of("docker", "info", "--format", "{{.ServerVersion}}")).get();
            // Only non-blank output free of "error" and "cannot connect" is accepted, and it is
            // stripped before being reported as the engine version.
            if (info == null || info.isBlank() || info.toLowerCase().contains("cannot connect") || info.toLowerCase().contains("error")) {
                return CheckResult.fail(getName(),
                        "Docker daemon not running.",
                        "Try starting Docker: 'sudo systemctl start docker' or launch Docker Desktop.");
            }
            return CheckResult.ok(getName(), "Docker Engine " + info.strip() + " running.");
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for callers up the stack.
                Thread.currentThread().interrupt();
            }
            return CheckResult.fail(getName(),
                    "Docker check failed: " + e.getMessage(),
                    "Ensure Docker is installed and accessible.");
        }
    }
}
