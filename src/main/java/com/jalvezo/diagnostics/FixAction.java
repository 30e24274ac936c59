/*
 * Bundles a tool's install and start shell commands with a safety level, an elevation flag, a
 * restart flag and guidance text. executeAll checks the safety level first, then runs both
 * commands as one runShell call and waits for its exit code. install and startService each run a
 * single command without that check and without waiting.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;
import com.jalvezo.core.util.ProcessRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

public class FixAction {

  /**
   * Package-private so the diagnostics manager can name the tool in its log lines.
   */
  final String tool;
  private final String installCommand;
  private final String startCommand;
  private final SafetyLevel safetyLevel;
  private final boolean requiresElevation;
  private final boolean restartRecommended;
  private final String manualGuidance;

  public enum SafetyLevel {
    SAFE_AUTOMATED,
    MANUAL_REVIEW_REQUIRED
  }

  public FixAction(String tool, String installCommand, String startCommand) {
    // The short form defaults to MANUAL_REVIEW_REQUIRED, so an action built this way is never run
    // by executeAll.
    this(tool, installCommand, startCommand, SafetyLevel.MANUAL_REVIEW_REQUIRED, false, false, "");
  }

  public FixAction(String tool, String installCommand, String startCommand, SafetyLevel safetyLevel,
    boolean requiresElevation, boolean restartRecommended, String manualGuidance) {
    this.tool = tool;
    this.installCommand = installCommand;
    this.startCommand = startCommand;
    this.safetyLevel = safetyLevel;
    this.requiresElevation = requiresElevation;
    this.restartRecommended = restartRecommended;
    // Null guidance is stored as empty, so manualGuidance never returns null and callers can call
    // isBlank on it directly.
    this.manualGuidance = manualGuidance == null ? "" : manualGuidance;
  }

  /** Runs the install command (if defined). */
  public void install(Consumer<String> onLine) {
    if (installCommand != null && !installCommand.isBlank()) {
      // A null listener falls back to LoggerUtil::info; the returned result is not waited on.
      ProcessRunner.runShell(List.of(installCommand), onLine != null ? onLine : LoggerUtil::info);
    }
  }

  /** Starts the tool service (if defined). */
  public void startService(Consumer<String> onLine) {
    if (startCommand != null && !startCommand.isBlank()) {
      ProcessRunner.runShell(List.of(startCommand), onLine != null ? onLine : LoggerUtil::info);
    }
  }

  /** Runs both install and start service (if available). */
  public boolean executeAll(Consumer<String> onLine) {
    // Only SAFE_AUTOMATED actions run; every other level returns false after reporting the reason
    // and any guidance.
    if (!isAutoFixAllowed()) {
      if (onLine != null) {
        onLine.accept("[" + tool + "] Automatic fix skipped: " + skipReason());
        if (!manualGuidance.isBlank()) {
          onLine.accept("[" + tool + "] Manual guidance: " + manualGuidance);
        }
      }
      return false;
    }

    // Install comes before start in the list, so the service start follows the installation within
    // the same runShell call.
    List<String> commands = new ArrayList<>();
    if (installCommand != null && !installCommand.isBlank()) {
      commands.add(installCommand);
    }
    if (startCommand != null && !startCommand.isBlank()) {
      commands.add(startCommand);
    }

    if (commands.isEmpty()) {
      LoggerUtil.warn("[" + tool + "] No install/start commands defined.");
      return false;
    }

    try {
      if (onLine != null) {
        onLine.accept("[" + tool + "] Running automated fix...");
      }
      // Blocks until the shell finishes; only exit code zero counts as success.
      int exit = ProcessRunner.runShell(commands, onLine).get();
      if (exit == 0 && restartRecommended && onLine != null) {
        onLine.accept("[" + tool + "] Fix completed. A restart or service refresh may still be required.");
      }
      return exit == 0;
    } catch (InterruptedException | ExecutionException e) {
      LoggerUtil.error("[" + tool + "] Automated fix failed", e);
      if (onLine != null) {
        onLine.accept("[" + tool + "] Fix failed: " + e.getMessage());
      }
      return false;
    }
  }

  public boolean isAutoFixAllowed() {
    return safetyLevel == SafetyLevel.SAFE_AUTOMATED;
  }

  public String skipReason() {
    // Elevation takes precedence over restart, so an action with both flags set reports "requires
    // elevated permissions".
    if (requiresElevation) {
      return "requires elevated permissions";
    }
    if (restartRecommended) {
      return "requires restart or manual confirmation";
    }
    return "marked for manual review";
  }

  public String manualGuidance() {
    return manualGuidance;
  }
}
