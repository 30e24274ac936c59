/*
 * Verifies Docker in two stages: first that the CLI prints a version string, then that the daemon
 * answers an info query. It reports the first failure with an install or start hint, and only
 * reaches the daemon query once the CLI passes.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;
import com.jalvezo.core.util.ProcessRunner;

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
      // 1. Check CLI availability
      var cliCheck = ProcessRunner.runCommandCapture(List.of("docker", "--version")).get();
      // The output is lowercased before the test, so text containing "Version" in any case passes;
      // null output also counts as a missing CLI.
      if (cliCheck == null || !cliCheck.toLowerCase().contains("version")) {
        return CheckResult.fail(getName(), "Docker CLI not found.",
            "Install Docker Engine or Docker Desktop and ensure 'docker' is in your PATH.");
      }
  
      // 2. Check daemon availability
      var daemonCheck = ProcessRunner.runCommandCapture(
          List.of("docker", "info", "--format", "{{.ServerVersion}}")).get();
  
      // The query asks only for the server version, so blank output, or text that mentions "cannot
      // connect" or "error", is taken as an unreachable daemon; on success the stripped version
      // goes into the message.
      if (daemonCheck == null || daemonCheck.isBlank()
          || daemonCheck.toLowerCase().contains("cannot connect")
          || daemonCheck.toLowerCase().contains("error")) {
        return CheckResult.fail(getName(), "Docker daemon not running.",
            "Try starting Docker: 'sudo systemctl start docker' or launch Docker Desktop.");
      }
  
      return CheckResult.ok(getName(),
          "Docker Engine " + daemonCheck.strip() + " running.");
  
    } catch (InterruptedException | ExecutionException e) {
      // A failure while waiting on either command becomes a failed result instead of reaching the
      // caller.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      return CheckResult.fail(getName(),
          "Docker check failed: " + e.getMessage(),
          "Ensure Docker is installed and accessible.");
    }
  }
  
}
