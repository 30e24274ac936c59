/*
 * Describes one tool fix: install and start shell commands plus a safety level, elevation and
 * restart flags, and guidance text, all fixed at construction. executeAll refuses unless the level
 * is SAFE_AUTOMATED, joins the non-blank commands into one ProcessRunner.runShell call and blocks
 * for its exit code. install and startService skip that check; each runs a single command on a new
 * thread and reports progress to a JavaFX Label through Platform.runLater.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.service.ProcessRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Label;

public class FixAction {

    public enum SafetyLevel {
        SAFE_AUTOMATED, MANUAL_REVIEW_REQUIRED
    }

    /**
     * Package-private so the manager in the same package can read it for log lines.
     */
    final String tool;
    private final String installCommand;
    private final String startCommand;
    private final SafetyLevel safetyLevel;
    private final boolean requiresElevation;
    private final boolean restartRecommended;
    private final String manualGuidance;

    public FixAction(String tool, String installCommand, String startCommand) {
        // Defaults to MANUAL_REVIEW_REQUIRED with both flags false and empty guidance, so
        // executeAll never runs such an action and skipReason returns "marked for manual review".
        this(tool, installCommand, startCommand, SafetyLevel.MANUAL_REVIEW_REQUIRED, false, false, "");
    }

    public FixAction(
            String tool,
            String installCommand,
            String startCommand,
            SafetyLevel safetyLevel,
            boolean requiresElevation,
            boolean restartRecommended,
            String manualGuidance) {
        this.tool = tool;
        this.installCommand = installCommand;
        this.startCommand = startCommand;
        this.safetyLevel = safetyLevel;
        this.requiresElevation = requiresElevation;
        this.restartRecommended = restartRecommended;
        // Null guidance becomes "", so the isBlank checks here and in the manager never meet null.
        this.manualGuidance = manualGuidance == null ? "" : manualGuidance;
    }

    /** Runs the install script in a background thread and updates the status label. */
    public void install(Label statusLabel) {
        runScript(statusLabel, installCommand, "Installing");
    }

    /** Runs the start (service startup) script in a background thread. */
    public void startService(Label statusLabel) {
        runScript(statusLabel, startCommand, "Starting service");
    }

    /** Runs install and start sequentially when automatic fixing is allowed; true on exit code 0. */
    public boolean executeAll(Consumer<String> logSink) {
        if (!isAutoFixAllowed()) {
            if (logSink != null) {
                logSink.accept("[" + tool + "] Automatic fix skipped: " + skipReason());
                if (!manualGuidance.isBlank()) {
                    logSink.accept("[" + tool + "] Manual guidance: " + manualGuidance);
                }
            }
            return false;
        }
        List<String> script = new ArrayList<>();
        // Null or blank commands are dropped and install goes before start; for example, the macOS
        // kubectl action yields a one-command script.
        if (installCommand != null && !installCommand.isBlank()) {
            script.add(installCommand);
        }
        if (startCommand != null && !startCommand.isBlank()) {
            script.add(startCommand);
        }
        // An action with neither command, like the non-Linux microk8s one, returns false without
        // starting a process.
        if (script.isEmpty()) {
            LoggerUtil.warn("[" + tool + "] No install/start commands defined.");
            return false;
        }
        try {
            if (logSink != null) {
                logSink.accept("[" + tool + "] Running automated fix...");
            }
            // get blocks until the shell exits; only exit code 0 counts as success.
            int exitCode = ProcessRunner.runShell(script, logSink).get();
            // The restart note is logged only after a successful run.
            if (exitCode == 0 && restartRecommended && logSink != null) {
                logSink.accept("[" + tool + "] Fix completed. A restart or service refresh may still be required.");
            }
            return exitCode == 0;
        } catch (InterruptedException | ExecutionException e) {
            LoggerUtil.error("[" + tool + "] Automated fix failed", e);
            if (logSink != null) {
                logSink.accept("[" + tool + "] Fix failed: " + e.getMessage());
            }
            return false;
        }
    }

    private void runScript(Label label, String script, String description) {
        // A null command only logs a warning; the label is not touched, so it keeps its previous
        // text.
        if (script == null) {
            LoggerUtil.warn("[" + tool + "] No script provided for " + description);
            return;
        }
        // Label updates are posted to the FX thread, so label must be non-null and this method may
        // be called from any thread.
        Platform.runLater(() -> label.setText(tool + " — " + description + "..."));
        // A new thread keeps the blocking get off the caller, so runScript returns before the
        // script has finished.
        new Thread(() -> {
            try {
                int exit = ProcessRunner.runShell(List.of(script), LoggerUtil::info).get();
                Platform.runLater(() -> label.setText(tool + (exit == 0 ? " — ✅ Done" : " — ❌ Failed")));
            } catch (InterruptedException | ExecutionException e) {
                LoggerUtil.error("[" + tool + "] " + description + " failed", e);
                Platform.runLater(() -> label.setText(tool + " — ❌ " + e.getMessage()));
            }
        }).start();
    }

    public boolean isAutoFixAllowed() {
        return safetyLevel == SafetyLevel.SAFE_AUTOMATED;
    }

    /**
     * Elevation takes precedence over restart: the Linux docker action (both flags true) gives
     * "requires elevated permissions", and the non-Linux microk8s action (neither) gives "marked
     * for manual review".
     */
    public String skipReason() {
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
