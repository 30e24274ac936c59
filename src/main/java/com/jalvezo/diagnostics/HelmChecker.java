/*
 * Checks for Helm by running its short version command and waiting for the output. Any non-blank
 * output passes and becomes the message, while blank output or a failed wait reports failure.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;
import com.jalvezo.core.util.ProcessRunner;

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
      var output = ProcessRunner.runCommandCapture(List.of("helm", "version", "--short")).get();
      // Only emptiness is tested, so any text the command prints is treated as a version.
      if (output == null || output.isBlank()) {
        return CheckResult.fail(getName(), "helm not found", "Install Helm using get-helm-3 script.");
      }
      return CheckResult.ok(getName(), output.strip());
    } catch (InterruptedException | ExecutionException e) {
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      return CheckResult.fail(getName(), "helm check failed: " + e.getMessage(), "");
    }
  }
}
