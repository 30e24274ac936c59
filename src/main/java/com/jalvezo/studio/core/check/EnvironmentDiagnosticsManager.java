/*
 * Builds an ordered set of environment checkers for the host OS and the chosen profile, runs them
 * in bulk or one at a time, and maps a failed tool to an OS-specific FixAction. The constructor
 * fills the checkers map once. runAll and runAllProgressive then walk it in insertion order,
 * turning an Exception thrown by one checker into a failed CheckResult so the rest still run.
 * autoFixMissing ties the pieces together: for each failed entry it looks up a fix with
 * getFixAction, executes the fix if it is allowed, then re-checks that tool through runSingle.
 * currentOs reads the os.name property again on every call.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.diagnostics.RuntimeCompatibility;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.core.tools.SmartToolProvisioner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Label;

public class EnvironmentDiagnosticsManager {
    /**
     * STARTUP registers WSL (Windows only), Network, System, Docker and Kubectl. FULL adds Helm,
     * K3d, Minikube, Kind and MicroK8s after them.
     */
    public enum DiagnosticProfile {
        STARTUP,
        FULL
    }

    /**
     * Keyed by display name. LinkedHashMap keeps registration order, which fixes the order of
     * toolOrder, of every result map and of the run sequence. runSingle uses the keys exactly as
     * written, while getFixAction lowercases them.
     */
    private final Map<String, Checker> checkers = new LinkedHashMap<>();
    private final DiagnosticProfile profile;

    public EnvironmentDiagnosticsManager() {
        this(DiagnosticProfile.STARTUP);
    }

    public EnvironmentDiagnosticsManager(DiagnosticProfile profile) {
        // A null profile falls back to STARTUP. The field must be assigned before registerDefaults
        // runs, because that method reads it.
        this.profile = profile == null ? DiagnosticProfile.STARTUP : profile;
        registerDefaults();
    }

    private void registerDefaults() {
        // WSL is inserted first, so on Windows it is checked before Network and Docker.
        if (currentOs() == OsFamily.WINDOWS) {
            checkers.put("WSL", new WslChecker());
        }

        checkers.put("Network", new NetworkChecker());
        checkers.put("System", new SystemChecker());
        checkers.put("Docker", new DockerChecker());
        checkers.put("Kubectl", joined(new com.jalvezo.diagnostics.KubectlChecker()));

        // Only FULL adds the cluster tools, so under STARTUP toolOrder has four entries, or five
        // on Windows.
        if (profile == DiagnosticProfile.FULL) {
            checkers.put("Helm", new HelmChecker());
            checkers.put("K3d", new K3dChecker());
            checkers.put("Minikube", joined(new com.jalvezo.diagnostics.MinikubeChecker()));
            checkers.put("Kind", joined(new com.jalvezo.diagnostics.KindChecker()));
            checkers.put("MicroK8s", joined(new com.jalvezo.diagnostics.MicroK8sChecker()));
        }
    }

    public List<String> toolOrder() {
        // Returns an unmodifiable snapshot, so callers cannot add or remove checkers through it.
        return List.copyOf(checkers.keySet());
    }

    /**
     * Runs every checker one after another on the calling thread and returns the results in
     * registration order.
     */
    public Map<String, CheckResult> runAll() {
        LoggerUtil.info("[Diagnostics] Running environment checks...");
        Map<String, CheckResult> results = new LinkedHashMap<>();
        for (Map.Entry<String, Checker> entry : checkers.entrySet()) {
            String name = entry.getKey();
            Checker checker = entry.getValue();
            try {
                CheckResult result = checker.run();
                results.put(name, result);
                LoggerUtil.info("[Diagnostics] " + name + " → " + (result.success() ? "OK" : "FAILED") + ": " + result.message());
            } catch (Exception e) {
                // The exception message becomes the failure detail. It is null for an exception
                // created without a message.
                results.put(name, CheckResult.fail(name, e.getMessage(), "Unexpected error."));
                LoggerUtil.error("[Diagnostics] Error running " + name + " checker", e);
            }
        }
        return results;
    }

    /**
     * Follows the same sequence as runAll, but hands each result to onEach as soon as it exists
     * and then passes the full map to onComplete. Both callbacks run on the caller's thread and
     * may be null.
     */
    public void runAllProgressive(BiConsumer<String, CheckResult> onEach, Consumer<Map<String, CheckResult>> onComplete) {
        LoggerUtil.info("[Diagnostics] Running progressive environment checks...");
        Map<String, CheckResult> results = new LinkedHashMap<>();

        for (Map.Entry<String, Checker> entry : checkers.entrySet()) {
            String name = entry.getKey();
            Checker checker = entry.getValue();
            try {
                CheckResult result = checker.run();
                results.put(name, result);
                if (onEach != null) {
                    onEach.accept(name, result);
                }
                LoggerUtil.info("[Diagnostics] " + name + " → " + (result.success() ? "OK" : "FAILED") + ": " + result.message());
            } catch (Exception e) {
                // A checker that throws still gets a map entry and an onEach call, so a listener
                // sees exactly one callback per registered checker.
                CheckResult failResult = CheckResult.fail(name, e.getMessage(), "Unexpected error.");
                results.put(name, failResult);
                if (onEach != null) {
                    onEach.accept(name, failResult);
                }
                LoggerUtil.error("[Diagnostics] Error running " + name + " checker", e);
            }
        }

        if (onComplete != null) {
            onComplete.accept(results);
        }
    }

    /**
     * Returns null for a null name, for a tool with no case, or for a tool with no entry for the
     * current OS. The name is trimmed and lowercased, so the map key "MicroK8s" matches the
     * "microk8s" case. Network and System have no case and reach the default branch.
     */
    public FixAction getFixAction(String toolName) {
        if (toolName == null) {
            return null;
        }
        String tool = toolName.trim().toLowerCase();
        OsFamily os = currentOs();

        return switch (tool) {
            // On macOS and Windows Docker uses fixed commands. On Linux the install and start
            // commands come from SmartToolProvisioner, depending on the detected distro. Every
            // Docker fix is MANUAL_REVIEW_REQUIRED.
            case "docker" -> switch (os) {
                case MAC -> new FixAction(
                        "docker",
                        "brew install --cask docker",
                        "open -a Docker",
                        FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                        false,
                        true,
                        "Install Docker Desktop, launch it once, and confirm virtualization/permissions before retrying."
                );
                case WINDOWS -> new FixAction(
                        "docker",
                        "winget install -e --id Docker.DockerDesktop --accept-package-agreements --accept-source-agreements",
                        "powershell -Command \"Start-Process 'Docker Desktop'\"",
                        FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                        true,
                        true,
                        "Docker Desktop on Windows usually needs WSL 2, admin rights, and one manual launch to complete setup."
                );
                case LINUX -> new FixAction(
                        "docker",
                        SmartToolProvisioner.getDockerInstallCommand(),
                        SmartToolProvisioner.getDockerStartCommand(),
                        FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                        true,
                        true,
                        "Detected Linux distro: " + SmartToolProvisioner.LinuxDistro.detect()
                                + ". Install container engine (Docker or Podman) and start service."
                );
                default -> null;
            };
            // kubectl, helm, k3d, minikube and kind follow one pattern. The install command comes
            // from getSafeAutomatedInstallCommand, there is no start command and the level is
            // SAFE_AUTOMATED; only the guidance text differs by OS.
            case "kubectl" -> switch (os) {
                case MAC -> new FixAction(
                        "kubectl",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("kubectl"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Install kubectl into ~/.jalvezo-studio/bin and re-run diagnostics."
                );
                case WINDOWS -> new FixAction(
                        "kubectl",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("kubectl"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Install kubectl into %USERPROFILE%\\.jalvezo-studio\\bin and re-run diagnostics."
                );
                case LINUX -> new FixAction(
                        "kubectl",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("kubectl"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Install kubectl into user-space ~/.jalvezo-studio/bin without sudo or root privileges."
                );
                default -> null;
            };
            case "helm" -> switch (os) {
                case MAC -> new FixAction(
                        "helm",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("helm"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Install Helm into ~/.jalvezo-studio/bin and re-run diagnostics."
                );
                case WINDOWS -> new FixAction(
                        "helm",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("helm"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Install Helm into %USERPROFILE%\\.jalvezo-studio\\bin and re-run diagnostics."
                );
                case LINUX -> new FixAction(
                        "helm",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("helm"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Install Helm into user-space ~/.jalvezo-studio/bin without sudo or root privileges."
                );
                default -> null;
            };
            // Guidance for the cluster runtimes embeds RuntimeCompatibility text that is built
            // each time this method runs, so the message describes the current host.
            case "k3d" -> switch (os) {
                case MAC -> new FixAction(
                        "k3d",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("k3d"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: " + RuntimeCompatibility.hostSummary() + ". Install k3d and re-run diagnostics."
                );
                case WINDOWS -> new FixAction(
                        "k3d",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("k3d"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: " + RuntimeCompatibility.hostSummary() + ". Install k3d after Docker Desktop and WSL 2 are fully configured."
                );
                case LINUX -> new FixAction(
                        "k3d",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("k3d"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: " + RuntimeCompatibility.hostSummary() + ". Install k3d into ~/.jalvezo-studio/bin without root privileges."
                );
                default -> null;
            };
            // WSL has a fix only on Windows. On every other host this case returns null.
            case "wsl" -> switch (os) {
                case WINDOWS -> new FixAction(
                        "wsl",
                        "wsl --install --no-distribution",
                        "wsl --set-default-version 2",
                        FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                        true,
                        true,
                        "WSL installation changes the Windows feature set and normally requires elevation and restart."
                );
                default -> null;
            };
            case "minikube" -> switch (os) {
                case MAC -> new FixAction(
                        "minikube",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("minikube"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: " + RuntimeCompatibility.hostSummary() + ". Install Minikube and rerun cluster setup."
                );
                case WINDOWS -> new FixAction(
                        "minikube",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("minikube"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: " + RuntimeCompatibility.hostSummary() + ". Install Minikube and rerun cluster setup."
                );
                case LINUX -> new FixAction(
                        "minikube",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("minikube"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: " + RuntimeCompatibility.hostSummary() + ". Install Minikube into ~/.jalvezo-studio/bin without sudo."
                );
                default -> null;
            };
            case "kind" -> switch (os) {
                case MAC -> new FixAction(
                        "kind",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("kind"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: " + RuntimeCompatibility.hostSummary() + ". Install kind and rerun cluster setup."
                );
                case WINDOWS -> new FixAction(
                        "kind",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("kind"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: " + RuntimeCompatibility.hostSummary() + ". Install kind and rerun cluster setup."
                );
                case LINUX -> new FixAction(
                        "kind",
                        SmartToolProvisioner.getSafeAutomatedInstallCommand("kind"),
                        null,
                        FixAction.SafetyLevel.SAFE_AUTOMATED,
                        false,
                        false,
                        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: " + RuntimeCompatibility.hostSummary() + ". Install kind into ~/.jalvezo-studio/bin without root privileges."
                );
                default -> null;
            };
            // On Linux MicroK8s gets snap commands that need elevation. On macOS and Windows it
            // gets a FixAction with both commands null, carrying only guidance that points to
            // other runtimes.
            case "microk8s" -> switch (os) {
                case LINUX -> new FixAction(
                        "microk8s",
                        "sudo snap install microk8s --classic --channel=1.31/stable",
                        "sudo microk8s status --wait-ready",
                        FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                        true,
                        true,
                        "Compatibility: " + RuntimeCompatibility.linuxOnlyCompatibility() + ". Current host: " + RuntimeCompatibility.hostSummary() + ". MicroK8s requires snap support and usually group membership review before normal use."
                );
                case MAC, WINDOWS -> new FixAction(
                        "microk8s",
                        null,
                        null,
                        FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
                        false,
                        false,
                        "Compatibility: " + RuntimeCompatibility.linuxOnlyCompatibility() + ". Current host: " + RuntimeCompatibility.hostSummary() + ". Use K3d, kind, or Minikube on this platform."
                );
                default -> null;
            };
            // Reached by names with no case, such as the Network and System checkers. The warning
            // shows the normalized name.
            default -> {
                LoggerUtil.warn("[FixAction] No fix action defined for " + tool);
                yield null;
            }
        };
    }

    /**
     * Looks up the checker by exact key. An unknown name gets an already completed future holding
     * a failed result, not an exceptional future. A known checker runs on the default async
     * executor of supplyAsync.
     */
    public CompletableFuture<CheckResult> runSingle(String name) {
        Checker checker = checkers.get(name);
        if (checker == null) {
            LoggerUtil.warn("[Diagnostics] Requested unknown checker: " + name);
            return CompletableFuture.completedFuture(
                    CheckResult.fail(name, "Unknown checker", "")
            );
        }

        LoggerUtil.info("[Diagnostics] Running checker: " + name);
        return CompletableFuture.supplyAsync(() -> {
            try {
                CheckResult result = checker.run();
                LoggerUtil.info("[Diagnostics] " + name + " → " + (result.success() ? "OK" : "FAILED") + ": " + result.message());
                return result;
            } catch (Exception e) {
                LoggerUtil.error("[Diagnostics] Error running checker " + name, e);
                // Rethrowing after logging completes the future exceptionally. A caller that joins
                // it receives a CompletionException that wraps the original exception.
                throw e;
            }
        });
    }

    /**
     * Runs install and then startService, in that order, on a background thread. Only after both
     * return does it post refresh to the JavaFX application thread through Platform.runLater.
     */
    public void runFixAsync(FixAction fix, Label statusLabel, Runnable refresh) {
        CompletableFuture.runAsync(() -> {
            LoggerUtil.info("[Fix] Attempting fix for " + fix.tool);
            fix.install(statusLabel);
            fix.startService(statusLabel);
            Platform.runLater(() -> {
                LoggerUtil.info("[Fix] Completed fix for " + fix.tool);
                if (refresh != null) {
                    refresh.run();
                }
            });
        });
    }

    /**
     * Acts only on failed entries; successful results are copied unchanged into the returned map.
     * It runs synchronously and blocks on each re-check.
     */
    public Map<String, CheckResult> autoFixMissing(
            Map<String, CheckResult> current,
            Consumer<String> onLog,
            BiConsumer<String, String> onStatus
    ) {
        // Works on a copy, so current is never modified. The loop reads current while updates go
        // into refreshed.
        Map<String, CheckResult> refreshed = new LinkedHashMap<>(current);

        for (Map.Entry<String, CheckResult> entry : current.entrySet()) {
            String tool = entry.getKey();
            CheckResult result = entry.getValue();
            if (result.success()) {
                continue;
            }

            FixAction fix = getFixAction(tool);
            // When there is no fix for this tool or OS, for example Network on any host, the old
            // failed result stays in place.
            if (fix == null) {
                if (onStatus != null) {
                    onStatus.accept(tool, "Manual setup required");
                }
                continue;
            }

            // This status is sent before the permission check, so a skipped fix first reports it
            // and then replaces it at once with "Manual action required".
            if (onStatus != null) {
                onStatus.accept(tool, "Installing and configuring...");
            }

            if (!fix.isAutoFixAllowed()) {
                // Log lines are written only when onLog is present. onStatus is checked on its
                // own, so either callback may be null.
                if (onLog != null) {
                    onLog.accept("[" + tool + "] Automatic fix skipped: " + fix.skipReason());
                    if (!fix.manualGuidance().isBlank()) {
                        onLog.accept("[" + tool + "] " + fix.manualGuidance());
                    }
                }
                if (onStatus != null) {
                    onStatus.accept(tool, "Manual action required");
                }
                continue;
            }

            // After the fix runs, the tool is re-checked through runSingle with the same key. The
            // new result replaces the old entry whether or not it now passes. An exception from
            // that checker becomes a failed result, and the loop goes on.
            boolean fixed = fix.executeAll(onLog);
            CheckResult rerun = runSingle(tool)
                    .exceptionally(ex -> CheckResult.fail(tool, ex.getMessage(), "Unexpected error."))
                    .join();
            refreshed.put(tool, rerun);

            if (onStatus != null) {
                onStatus.accept(tool, fixed && rerun.success() ? rerun.message() : rerun.message());
            }
        }

        return refreshed;
    }

    /** Runs a checker of the com.jalvezo.diagnostics package as one of this package's checkers. */
    private static Checker joined(com.jalvezo.diagnostics.Checker checker) {
        return new Checker() {
            @Override
            public String getName() {
                return checker.getName();
            }

            @Override
            public CheckResult run() {
                com.jalvezo.diagnostics.CheckResult result = checker.run();
                return new CheckResult(result.name(), result.success(), result.message(), result.fixHint());
            }
        };
    }

    /**
     * OTHER makes every OS-specific branch in getFixAction return null, and it skips WSL
     * registration.
     */
    private enum OsFamily {
        LINUX,
        MAC,
        WINDOWS,
        OTHER
    }

    /**
     * Matches substrings of the lowercased os.name, testing Windows first. For example, "Mac OS X"
     * gives MAC and "Linux" gives LINUX through "nux". A missing property becomes an empty string
     * and gives OTHER.
     */
    private OsFamily currentOs() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return OsFamily.WINDOWS;
        }
        if (os.contains("mac")) {
            return OsFamily.MAC;
        }
        if (os.contains("nux") || os.contains("nix")) {
            return OsFamily.LINUX;
        }
        return OsFamily.OTHER;
    }
}
