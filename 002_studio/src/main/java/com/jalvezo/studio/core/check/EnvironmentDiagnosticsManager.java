/*
 * Runs a set of environment checkers chosen by host OS and by a startup or full profile, and maps
 * failed tools to OS-specific install and start commands wrapped in FixAction objects. The checker
 * map is filled once in the constructor and then read by toolOrder, runAll and runSingle, so its
 * insertion order is the order in which tools are listed and run. autoFixMissing ties these
 * together: for each failed result it asks getFixAction for a fix, runs it only when its safety
 * level allows, then re-runs that tool's checker through runSingle and stores the fresh result.
 * runFixAsync drives a FixAction against a JavaFX Label and posts its completion callback to the
 * FX thread.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.core.logging.LoggerUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Label;

/**
 * Registry keys double as tool names for getFixAction, which trims and lower-cases them, so the
 * key "Docker" reaches the "docker" case and "Network" falls through to the default branch.
 */
public class EnvironmentDiagnosticsManager {

    /**
     * STARTUP registers only the core checkers; FULL appends five cluster-tool checkers after
     * them.
     */
    public enum DiagnosticProfile {
        STARTUP, FULL
    }

    /**
     * LinkedHashMap keeps insertion order, which toolOrder and runAll expose; putting an existing
     * key again would replace the checker but keep its first position.
     */
    private final Map<String, Checker> checkers = new LinkedHashMap<>();
    private final DiagnosticProfile profile;

    /** Creates a manager with the startup profile. */
    public EnvironmentDiagnosticsManager() {
        this(DiagnosticProfile.STARTUP);
    }

    public EnvironmentDiagnosticsManager(DiagnosticProfile profile) {
        // A null profile falls back to STARTUP, so registerDefaults always sees a non-null value.
        this.profile = profile == null ? DiagnosticProfile.STARTUP : profile;
        // registerDefaults reads this.profile, so it has to run after the field is assigned.
        registerDefaults();
    }

    /** Registers the checkers for the current OS and profile, in display order. */
    private void registerDefaults() {
        // The WSL-keyed checker is added only on a Windows host and comes first; for example,
        // STARTUP yields five entries on Windows and four elsewhere, and FULL yields ten and nine.
        if (currentOs() == OsFamily.WINDOWS) {
            checkers.put("WSL", new WslChecker());
        }
        checkers.put("Network", new NetworkChecker());
        checkers.put("System", new SystemChecker());
        checkers.put("Docker", new DockerChecker());
        checkers.put("Kubectl", new KubectlChecker());
        if (profile == DiagnosticProfile.FULL) {
            checkers.put("Helm", new HelmChecker());
            checkers.put("K3d", new K3dChecker());
            checkers.put("Minikube", new MinikubeChecker());
            checkers.put("Kind", new KindChecker());
            checkers.put("MicroK8s", new MicroK8sChecker());
        }
    }

    public List<String> toolOrder() {
        // Returns an unmodifiable snapshot, so callers cannot reorder or change the registry
        // through it.
        return List.copyOf(checkers.keySet());
    }

    /**
     * Each checker runs synchronously on the calling thread in registration order, so the returned
     * map has the same order as toolOrder.
     */
    public Map<String, CheckResult> runAll() {
        LoggerUtil.info("[Diagnostics] Running environment checks...");
        Map<String, CheckResult> results = new LinkedHashMap<>();

        for (var e : checkers.entrySet()) {
            String name = e.getKey();
            Checker checker = e.getValue();
            try {
                CheckResult result = checker.run();
                results.put(name, result);
                LoggerUtil.info("[Diagnostics] " + name + " → " + (result.success() ? "OK" : "FAILED") + ": "
                        + result.message());
            } catch (Exception ex) {
                // A checker that throws still gets an entry, a failed result whose message is the
                // exception message (which may be null). The loop then continues, and later steps
                // such as autoFixMissing still see the tool.
                results.put(name, CheckResult.fail(name, ex.getMessage(), "Unexpected error."));
                LoggerUtil.error("[Diagnostics] Error running " + name + " checker", ex);
            }
        }
        return results;
    }

    /** Provide install + start actions per tool. */
    public FixAction getFixAction(String tool) {
        // Null comes back for null input, for a tool with no case, and for an OS with no entry
        // (OTHER, or any non-Windows host for "wsl"), so callers must handle null.
        if (tool == null) {
            return null;
        }
        // Matching ignores case and surrounding whitespace: " Docker " becomes "docker".
        String normalized = tool.trim().toLowerCase();
        // The OS is re-read from the os.name property on every call rather than cached.
        OsFamily os = currentOs();

        // Each call builds a new FixAction. Its safety level decides whether executeAll may run
        // it; the elevation and restart flags only choose the skip reason and the post-run log
        // line.
        return switch (normalized) {
            // Every variant here is MANUAL_REVIEW_REQUIRED, so autoFixMissing only logs the skip
            // reason and guidance for this tool and never runs these commands itself.
            case "docker" -> switch (os) {
                    case LINUX -> new FixAction(
                            "docker",
                            "sudo apt update && sudo apt install -y docker.io",
                            "sudo systemctl enable --now docker",
                            FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                            true,
                            true,
                            "Install Docker with your package manager, review group membership, and restart the shell before continuing.");
                    case MAC -> new FixAction(
                            "docker",
                            "brew install --cask docker",
                            "open -a Docker",
                            FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                            false,
                            true,
                            "Install Docker Desktop, launch it once, and confirm virtualization/permissions before retrying.");
                    case WINDOWS -> new FixAction(
                            "docker",
                            "winget install -e --id Docker.DockerDesktop --accept-package-agreements --accept-source-agreements",
                            "powershell -Command \"Start-Process 'Docker Desktop'\"",
                            FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                            true,
                            true,
                            "Docker Desktop on Windows usually needs WSL 2, admin rights, and one manual launch to complete setup.");
                    default -> null;
                };

            // The Linux script turns the uname machine names x86_64 into amd64 and aarch64 into
            // arm64 before building the download path; any other name passes through unchanged. No
            // start command is set for this tool on any OS.
            case "kubectl" -> switch (os) {
                    case LINUX -> new FixAction(
                            "kubectl",
                            """
                                    ARCH="$(uname -m)" &&
                                    if [ "$ARCH" = "x86_64" ]; then ARCH="amd64"; elif [ "$ARCH" = "aarch64" ]; then ARCH="arm64"; fi &&
                                    curl -LO https://dl.k8s.io/release/$(curl -L -s https://dl.k8s.io/release/stable.txt)/bin/linux/$ARCH/kubectl &&
                                    sudo install -o root -g root -m 0755 kubectl /usr/local/bin/kubectl
                                    """,
                            null,
                            FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                            true,
                            false,
                            "Install kubectl with your preferred package path and verify it is on PATH.");
                    // The macOS and Windows variants are SAFE_AUTOMATED with no flags, so
                    // autoFixMissing runs the single install command and then re-checks.
                    case MAC -> new FixAction(
                            "kubectl",
                            "brew install kubectl",
                            null,
                            FixAction.SafetyLevel.SAFE_AUTOMATED,
                            false,
                            false,
                            "Install kubectl and re-run diagnostics.");
                    case WINDOWS -> new FixAction(
                            "kubectl",
                            "winget install -e --id Kubernetes.kubectl --accept-package-agreements --accept-source-agreements",
                            null,
                            FixAction.SafetyLevel.SAFE_AUTOMATED,
                            false,
                            false,
                            "Install kubectl and re-run diagnostics.");
                    default -> null;
                };

            // The Linux variant pipes a downloaded script into a shell and is marked for review
            // with elevation, so its skip reason is "requires elevated permissions".
            case "helm" -> switch (os) {
                    case LINUX -> new FixAction(
                            "helm",
                            "curl https://raw.githubusercontent.com/helm/helm/main/scripts/get-helm-3 | bash",
                            null,
                            FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                            true,
                            false,
                            "Install Helm with your approved package or script path, then verify helm version.");
                    case MAC -> new FixAction(
                            "helm",
                            "brew install helm",
                            null,
                            FixAction.SafetyLevel.SAFE_AUTOMATED,
                            false,
                            false,
                            "Install Helm and re-run diagnostics.");
                    case WINDOWS -> new FixAction(
                            "helm",
                            "winget install -e --id Helm.Helm --accept-package-agreements --accept-source-agreements",
                            null,
                            FixAction.SafetyLevel.SAFE_AUTOMATED,
                            false,
                            false,
                            "Install Helm and re-run diagnostics.");
                    default -> null;
                };

            // The guidance strings concatenate RuntimeCompatibility values each time the action is
            // built, so the text reflects the host at call time.
            case "k3d" -> switch (os) {
                    case LINUX -> new FixAction(
                            "k3d",
                            "curl -s https://raw.githubusercontent.com/k3d-io/k3d/main/install.sh | bash",
                            null,
                            FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                            true,
                            false,
                            "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                                    + ". Current host: " + RuntimeCompatibility.hostSummary()
                                    + ". Install k3d only after Docker is healthy and your shell has the required permissions.");
                    case MAC -> new FixAction(
                            "k3d",
                            "brew install k3d",
                            null,
                            FixAction.SafetyLevel.SAFE_AUTOMATED,
                            false,
                            false,
                            "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                                    + ". Current host: " + RuntimeCompatibility.hostSummary()
                                    + ". Install k3d and re-run diagnostics.");
                    case WINDOWS -> new FixAction(
                            "k3d",
                            "winget install -e --id k3d.k3d --accept-package-agreements --accept-source-agreements",
                            null,
                            FixAction.SafetyLevel.SAFE_AUTOMATED,
                            false,
                            false,
                            "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                                    + ". Current host: " + RuntimeCompatibility.hostSummary()
                                    + ". Install k3d after Docker Desktop and WSL 2 are fully configured.");
                    default -> null;
                };

            // Only a Windows host gets an action here; the install and set-default-version
            // commands become one script when executed together.
            case "wsl" -> switch (os) {
                    case WINDOWS -> new FixAction(
                            "wsl",
                            "wsl --install --no-distribution",
                            "wsl --set-default-version 2",
                            FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                            true,
                            true,
                            "WSL installation changes the Windows feature set and normally requires elevation and restart.");
                    default -> null;
                };

            case "minikube" -> switch (os) {
                    // The same uname mapping as the kubectl script picks the binary name, and the
                    // install step uses sudo, hence the elevation flag.
                    case LINUX -> new FixAction(
                            "minikube",
                            """
                                    ARCH="$(uname -m)" &&
                                    if [ "$ARCH" = "x86_64" ]; then ARCH="amd64"; elif [ "$ARCH" = "aarch64" ]; then ARCH="arm64"; fi &&
                                    curl -LO https://storage.googleapis.com/minikube/releases/latest/minikube-linux-$ARCH &&
                                    sudo install minikube-linux-$ARCH /usr/local/bin/minikube
                                    """,
                            null,
                            FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                            true,
                            false,
                            "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                                    + ". Current host: " + RuntimeCompatibility.hostSummary()
                                    + ". Install Minikube with your approved package path and verify it is on PATH.");
                    case MAC -> new FixAction(
                            "minikube",
                            "brew install minikube",
                            null,
                            FixAction.SafetyLevel.SAFE_AUTOMATED,
                            false,
                            false,
                            "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                                    + ". Current host: " + RuntimeCompatibility.hostSummary()
                                    + ". Install Minikube and rerun cluster setup.");
                    case WINDOWS -> new FixAction(
                            "minikube",
                            "winget install -e --id Kubernetes.minikube --accept-package-agreements --accept-source-agreements",
                            null,
                            FixAction.SafetyLevel.SAFE_AUTOMATED,
                            false,
                            false,
                            "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                                    + ". Current host: " + RuntimeCompatibility.hostSummary()
                                    + ". Install Minikube and rerun cluster setup.");
                    default -> null;
                };

            // The Linux variant for this tool is the only Linux entry marked SAFE_AUTOMATED; it
            // writes into a user-local bin directory, so no elevation flag is set.
            case "kind" -> switch (os) {
                    case LINUX -> new FixAction(
                            "kind",
                            """
                                    ARCH="$(uname -m)" &&
                                    if [ "$ARCH" = "x86_64" ]; then ARCH="amd64"; elif [ "$ARCH" = "aarch64" ]; then ARCH="arm64"; fi &&
                                    mkdir -p "$HOME/.local/bin" &&
                                    curl -Lo "$HOME/.local/bin/kind" https://kind.sigs.k8s.io/dl/latest/kind-linux-$ARCH &&
                                    chmod +x "$HOME/.local/bin/kind"
                                    """,
                            null,
                            FixAction.SafetyLevel.SAFE_AUTOMATED,
                            false,
                            false,
                            "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                                    + ". Current host: " + RuntimeCompatibility.hostSummary()
                                    + ". Install kind into the user-local bin path after Docker is healthy and verify it is available to JalveZo.");
                    case MAC -> new FixAction(
                            "kind",
                            "brew install kind",
                            null,
                            FixAction.SafetyLevel.SAFE_AUTOMATED,
                            false,
                            false,
                            "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                                    + ". Current host: " + RuntimeCompatibility.hostSummary()
                                    + ". Install kind and rerun cluster setup.");
                    case WINDOWS -> new FixAction(
                            "kind",
                            "winget install -e --id Kubernetes.kind --accept-package-agreements --accept-source-agreements",
                            null,
                            FixAction.SafetyLevel.SAFE_AUTOMATED,
                            false,
                            false,
                            "Compatibility: " + RuntimeCompatibility.desktopCompatibility()
                                    + ". Current host: " + RuntimeCompatibility.hostSummary()
                                    + ". Install kind and rerun cluster setup.");
                    default -> null;
                };

            // Linux gets a snap install plus a readiness wait as start command. The MAC and
            // WINDOWS branch returns an action with no commands at all, so the tool shows "Manual
            // action required" with guidance instead of "Manual setup required".
            case "microk8s" -> switch (os) {
                    case LINUX -> new FixAction(
                            "microk8s",
                            "sudo snap install microk8s --classic --channel=1.31/stable",
                            "sudo microk8s status --wait-ready",
                            FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                            true,
                            true,
                            "Compatibility: " + RuntimeCompatibility.linuxOnlyCompatibility()
                                    + ". Current host: " + RuntimeCompatibility.hostSummary()
                                    + ". MicroK8s requires snap support and usually group membership review before normal use.");
                    case MAC, WINDOWS -> new FixAction(
                            "microk8s",
                            null,
                            null,
                            FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                            false,
                            false,
                            "Compatibility: " + RuntimeCompatibility.linuxOnlyCompatibility()
                                    + ". Current host: " + RuntimeCompatibility.hostSummary()
                                    + ". Use K3d, kind, or Minikube on this platform.");
                    default -> null;
                };

            // Keys without a fix, such as the lower-cased "network" and "system", land here and
            // yield null after a warning.
            default -> {
                LoggerUtil.warn("[FixAction] No fix action defined for " + normalized);
                yield null;
            }
        };
    }

    /** Runs one registered checker asynchronously; unknown names complete with a failed result. */
    public CompletableFuture<CheckResult> runSingle(String toolName) {
        // Lookup is exact and case-sensitive on registry keys, unlike getFixAction: "Docker" finds
        // a checker, "docker" does not.
        Checker checker = checkers.get(toolName);
        if (checker == null) {
            LoggerUtil.warn("[Diagnostics] Requested unknown checker: " + toolName);
            // An unknown name does not throw; the future is already completed with a failed
            // result.
            return CompletableFuture.completedFuture(CheckResult.fail(toolName, "Unknown checker", ""));
        }

        LoggerUtil.info("[Diagnostics] Running checker: " + toolName);
        // supplyAsync without an executor runs the checker on the common ForkJoin pool. Rethrowing
        // makes the future complete exceptionally, so callers choose the fallback, as
        // autoFixMissing does with exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                CheckResult result = checker.run();
                LoggerUtil.info("[Diagnostics] " + toolName + " → " + (result.success() ? "OK" : "FAILED") + ": "
                        + result.message());
                return result;
            } catch (Exception e) {
                LoggerUtil.error("[Diagnostics] Error running checker " + toolName, e);
                throw e;
            }
        });
    }

    /**
     * fixAction is dereferenced on the worker thread, so it must be non-null; onSuccess may be
     * null. install is invoked before startService, and each updates the label through
     * Platform.runLater.
     */
    public void runFixAsync(FixAction fixAction, Label statusLabel, Runnable onSuccess) {
        CompletableFuture.runAsync(() -> {
            LoggerUtil.info("[Fix] Attempting fix for " + fixAction.tool);
            fixAction.install(statusLabel);
            fixAction.startService(statusLabel);

            // The completion log and callback are posted to the FX application thread, so
            // onSuccess may touch UI controls.
            Platform.runLater(() -> {
                LoggerUtil.info("[Fix] Completed fix for " + fixAction.tool);
                if (onSuccess != null) {
                    onSuccess.run();
                }
            });
        });
    }

    /** Runs the allowed automatic fixes for failed checks and re-checks each fixed tool. */
    public Map<String, CheckResult> autoFixMissing(
            Map<String, CheckResult> results,
            Consumer<String> onLogLine,
            BiConsumer<String, String> onStatusLabel) {
        // Works on a copy, so the caller's map is left unchanged; order is kept and only
        // re-checked tools get new values.
        Map<String, CheckResult> updated = new LinkedHashMap<>(results);
        for (Map.Entry<String, CheckResult> entry : results.entrySet()) {
            String tool = entry.getKey();
            // Only failed results are considered; successful tools are never re-run.
            if (entry.getValue().success()) {
                continue;
            }
            // The result key is the tool name: for example, a failed "Kubectl" on macOS gets an
            // automated install, while a failed "Docker" gets a manual-review action.
            FixAction fix = getFixAction(tool);
            // No action means no case for the tool or the OS, and the status becomes "Manual setup
            // required".
            if (fix == null) {
                if (onStatusLabel != null) {
                    onStatusLabel.accept(tool, "Manual setup required");
                }
                continue;
            }
            // This status is set before the safety check, so a skipped tool briefly shows it and
            // then "Manual action required".
            if (onStatusLabel != null) {
                onStatusLabel.accept(tool, "Installing and configuring...");
            }
            // Manual-review actions are reported through onLogLine only; their commands are not
            // run here and the original failed result stays in the map.
            if (!fix.isAutoFixAllowed()) {
                if (onLogLine != null) {
                    onLogLine.accept("[" + tool + "] Automatic fix skipped: " + fix.skipReason());
                    if (!fix.manualGuidance().isBlank()) {
                        onLogLine.accept("[" + tool + "] " + fix.manualGuidance());
                    }
                }
                if (onStatusLabel != null) {
                    onStatusLabel.accept(tool, "Manual action required");
                }
                continue;
            }
            // executeAll blocks until the shell script exits, so this method holds the calling
            // thread for each fix and re-check.
            boolean success = fix.executeAll(onLogLine);
            // join waits for the async re-check; exceptionally turns a throwing checker into a
            // failed result so join does not throw. The re-check replaces the entry whatever the
            // fix's exit code was.
            CheckResult refreshed = runSingle(tool)
                    .exceptionally(ex -> CheckResult.fail(tool, ex.getMessage(), "Unexpected error."))
                    .join();
            updated.put(tool, refreshed);
            if (onStatusLabel != null) {
                // The label shows the re-check message in both outcomes.
                onStatusLabel.accept(tool, success && refreshed.success() ? refreshed.message() : refreshed.message());
            }
        }
        return updated;
    }

    /**
     * The first match wins: "Windows 11" contains "win" and gives WINDOWS, "Mac OS X" gives MAC,
     * "Linux" contains "nux" and gives LINUX; a missing property becomes "" and gives OTHER.
     */
    private OsFamily currentOs() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.contains("win")) return OsFamily.WINDOWS;
        if (osName.contains("mac")) return OsFamily.MAC;
        if (osName.contains("nux") || osName.contains("nix")) return OsFamily.LINUX;
        return OsFamily.OTHER;
    }

    private enum OsFamily {
        LINUX, MAC, WINDOWS, OTHER
    }
}
