package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;
import com.jalvezo.studio.core.tools.SmartToolProvisioner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Keeps an ordered registry of checkers, keyed by display name and chosen from the host OS and a
 * profile when the object is built. runAll runs them in sequence and runSingle runs one
 * asynchronously. getFixAction maps a tool name and the OS to a FixAction recipe. autoFixMissing
 * ties these together: for each failed result it looks up a recipe, executes it when the safety
 * level allows, re-runs that checker and returns an updated map. The registry keys lowercase to
 * the tool names that getFixAction switches on, for example "MicroK8s" to "microk8s".
 */
public class EnvironmentDiagnosticsManager {

	/**
	 * STARTUP registers the base checkers only; FULL also adds the Helm and local-cluster
	 * checkers.
	 */
	public enum DiagnosticProfile {
		STARTUP,
		FULL
	}

	/**
	 * Insertion order is kept, so toolOrder, runAll and autoFixMissing all follow the order of
	 * registerDefaults; each key is also the name used in result maps and in runSingle.
	 */
	private final Map<String, Checker> checkers = new LinkedHashMap<>();
	private final DiagnosticProfile profile;

	public EnvironmentDiagnosticsManager() {
		this(DiagnosticProfile.STARTUP);
	}

	public EnvironmentDiagnosticsManager(DiagnosticProfile profile) {
		// A null profile falls back to STARTUP, and the field must be set before registerDefaults
		// runs because that method reads it.
		this.profile = profile == null ? DiagnosticProfile.STARTUP : profile;
		registerDefaults();
	}

  /**
   * For example, FULL on Windows yields ten entries starting with WSL, while STARTUP on Linux
   * yields four: Network, System, Docker, Kubectl.
   */
  private void registerDefaults() {
    // WSL detection only for Windows
    if (currentOs() == OsFamily.WINDOWS) {
      checkers.put("WSL", new WslChecker());
    }

    // Add all global checkers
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
		// Returns an unmodifiable snapshot, so later changes to the registry are not reflected in
		// it.
		return List.copyOf(checkers.keySet());
	}

  /** Run all checks and return results. */
  public Map<String, CheckResult> runAll() {
    // Checkers run one by one on the caller's thread, so this blocks until the slowest chain of
    // checks is done.
    LoggerUtil.info("[Diagnostics] Running environment checks...");

    Map<String, CheckResult> results = new LinkedHashMap<>();
    for (var entry : checkers.entrySet()) {
      String name = entry.getKey();
      Checker checker = entry.getValue();

      try {
        var result = checker.run();
        results.put(name, result);
        LoggerUtil.info("[Diagnostics] " + name + " → " + (result.success() ? "OK" : "FAILED")
          + ": " + result.message());
      } catch (Exception e) {
        // A throwing checker is recorded as a failure under its key, so the loop still reaches the
        // remaining checkers.
        results.put(name, CheckResult.fail(name, e.getMessage(), "Unexpected error."));
        LoggerUtil.error("[Diagnostics] Error running " + name + " checker", e);
      }
    }
    return results;
  }

  /** Create contextual fix actions for missing tools. */
  public FixAction getFixAction(String toolName) {
    if (toolName == null) {
      return null;
    }

    // Trimming and lowercasing let registry keys such as "Kubectl" or " Docker " match the
    // lowercase cases below.
    String tool = toolName.trim().toLowerCase();
    // The OS is read afresh on each call from the os.name system property.
    OsFamily os = currentOs();

    // The outer switch picks the tool and the inner one the OS; an OTHER OS yields null, which
    // autoFixMissing reports as manual setup.
    return switch (tool) {
      case "docker" -> switch (os) {
        // Marked for manual review, so executeAll never runs these commands; with
        // requiresElevation true, skipReason gives "requires elevated permissions".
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
        // No elevation but restartRecommended is set, so skipReason here is "requires restart or
        // manual confirmation".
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
      case OTHER -> null;
      };
      // kubectl on every known OS is SAFE_AUTOMATED with no start command, so executeAll runs only
      // the install command.
      case "kubectl" -> switch (os) {
        case LINUX -> new FixAction(
          "kubectl",
          SmartToolProvisioner.getSafeAutomatedInstallCommand("kubectl"),
          null,
          FixAction.SafetyLevel.SAFE_AUTOMATED,
          false,
          false,
          "Install kubectl into user-space ~/.jalvezo-studio/bin without sudo or root privileges."
        );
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
      case OTHER -> null;
      };
      case "helm" -> switch (os) {
        case LINUX -> new FixAction(
          "helm",
          SmartToolProvisioner.getSafeAutomatedInstallCommand("helm"),
          null,
          FixAction.SafetyLevel.SAFE_AUTOMATED,
          false,
          false,
          "Install Helm into user-space ~/.jalvezo-studio/bin without sudo or root privileges."
        );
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
      case OTHER -> null;
      };
      // The guidance embeds RuntimeCompatibility summaries built at call time, so they reflect the
      // current host.
      case "k3d" -> switch (os) {
        case LINUX -> new FixAction(
          "k3d",
          SmartToolProvisioner.getSafeAutomatedInstallCommand("k3d"),
          null,
          FixAction.SafetyLevel.SAFE_AUTOMATED,
          false,
          false,
          "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: "
            + RuntimeCompatibility.hostSummary()
            + ". Install k3d into ~/.jalvezo-studio/bin without root privileges."
        );
        case MAC -> new FixAction(
          "k3d",
          SmartToolProvisioner.getSafeAutomatedInstallCommand("k3d"),
          null,
          FixAction.SafetyLevel.SAFE_AUTOMATED,
          false,
          false,
          "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: "
            + RuntimeCompatibility.hostSummary()
            + ". Install k3d and re-run diagnostics."
        );
        case WINDOWS -> new FixAction(
          "k3d",
          SmartToolProvisioner.getSafeAutomatedInstallCommand("k3d"),
          null,
          FixAction.SafetyLevel.SAFE_AUTOMATED,
          false,
          false,
          "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: "
            + RuntimeCompatibility.hostSummary()
            + ". Install k3d after Docker Desktop and WSL 2 are fully configured."
        );
      case OTHER -> null;
      };
      // WSL has a recipe only on Windows; every other OS falls to default and yields null.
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
      case LINUX -> new FixAction(
        "minikube",
        SmartToolProvisioner.getSafeAutomatedInstallCommand("minikube"),
        null,
        FixAction.SafetyLevel.SAFE_AUTOMATED,
        false,
        false,
        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: "
          + RuntimeCompatibility.hostSummary()
          + ". Install Minikube into ~/.jalvezo-studio/bin without sudo."
      );
      case MAC -> new FixAction(
        "minikube",
        SmartToolProvisioner.getSafeAutomatedInstallCommand("minikube"),
        null,
        FixAction.SafetyLevel.SAFE_AUTOMATED,
        false,
        false,
        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: "
          + RuntimeCompatibility.hostSummary()
          + ". Install Minikube and rerun cluster setup."
      );
      case WINDOWS -> new FixAction(
        "minikube",
        SmartToolProvisioner.getSafeAutomatedInstallCommand("minikube"),
        null,
        FixAction.SafetyLevel.SAFE_AUTOMATED,
        false,
        false,
        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: "
          + RuntimeCompatibility.hostSummary()
          + ". Install Minikube and rerun cluster setup."
      );
      case OTHER -> null;
    };
    case "kind" -> switch (os) {
      case LINUX -> new FixAction(
        "kind",
        SmartToolProvisioner.getSafeAutomatedInstallCommand("kind"),
        null,
        FixAction.SafetyLevel.SAFE_AUTOMATED,
        false,
        false,
        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: "
          + RuntimeCompatibility.hostSummary()
          + ". Install kind into ~/.jalvezo-studio/bin without root privileges."
      );
      case MAC -> new FixAction(
        "kind",
        SmartToolProvisioner.getSafeAutomatedInstallCommand("kind"),
        null,
        FixAction.SafetyLevel.SAFE_AUTOMATED,
        false,
        false,
        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: "
          + RuntimeCompatibility.hostSummary()
          + ". Install kind and rerun cluster setup."
      );
      case WINDOWS -> new FixAction(
        "kind",
        SmartToolProvisioner.getSafeAutomatedInstallCommand("kind"),
        null,
        FixAction.SafetyLevel.SAFE_AUTOMATED,
        false,
        false,
        "Compatibility: " + RuntimeCompatibility.desktopCompatibility() + ". Current host: "
          + RuntimeCompatibility.hostSummary()
          + ". Install kind and rerun cluster setup."
      );
      case OTHER -> null;
    };
    case "microk8s" -> switch (os) {
      // MicroK8s on Linux uses sudo and snap, so it is left for manual review rather than
      // automated.
      case LINUX -> new FixAction(
        "microk8s",
        "sudo snap install microk8s --classic --channel=1.31/stable",
        "sudo microk8s status --wait-ready",
        FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
        true,
        true,
        "Compatibility: " + RuntimeCompatibility.linuxOnlyCompatibility() + ". Current host: "
          + RuntimeCompatibility.hostSummary()
          + ". MicroK8s requires snap support and usually group membership review before normal use."
      );
      // On Mac and Windows there are no commands at all; the action only carries guidance pointing
      // to other cluster tools.
      case MAC, WINDOWS -> new FixAction(
        "microk8s",
        null,
        null,
        FixAction.SafetyLevel.MANUAL_REVIEW_REQUIRED,
        false,
        false,
        "Compatibility: " + RuntimeCompatibility.linuxOnlyCompatibility() + ". Current host: "
          + RuntimeCompatibility.hostSummary()
          + ". Use K3d, kind, or Minikube on this platform."
      );
      case OTHER -> null;
    };
      // Tools without a recipe, such as the "network" and "system" keys, are logged and yield
      // null.
      default -> {
        LoggerUtil.warn("[FixAction] No fix action defined for " + tool);
        yield null;
      }
    };
  }

  /** Runs a single checker asynchronously and returns its result. */
  public CompletableFuture<CheckResult> runSingle(String name) {
    // Lookup uses the exact registry key, so it is case-sensitive, unlike getFixAction: "docker"
    // would not find the "Docker" checker.
    Checker checker = checkers.get(name);
    if (checker == null) {
      LoggerUtil.warn("[Diagnostics] Requested unknown checker: " + name);
      // An unknown name returns an already completed future holding a failure with an empty hint,
      // and no task is started.
      return CompletableFuture.completedFuture(CheckResult.fail(name, "Unknown checker", ""));
    }

    LoggerUtil.info("[Diagnostics] Running checker: " + name);
    // Runs on the common pool; an exception is logged and rethrown, so the future completes
    // exceptionally instead of holding a failed result.
    return CompletableFuture.supplyAsync(() -> {
      try {
        var result = checker.run();
        LoggerUtil.info("[Diagnostics] " + name + " → " + (result.success() ? "OK" : "FAILED") + ": " + result.message());
        return result;
      } catch (Exception e) {
        LoggerUtil.error("[Diagnostics] Error running checker " + name, e);
        throw e;
      }
    });
  }

  /** Executes install and service-start commands safely (async). */
  public void runFixAsync(FixAction fix, Consumer<String> statusListener, Runnable refresh) {
    // Fire-and-forget: fix must not be null, executeAll's result is discarded, and refresh always
    // runs on the background thread once executeAll returns.
    CompletableFuture.runAsync(() -> {
      LoggerUtil.info("[Fix] Attempting fix for " + fix.tool);
      fix.executeAll(statusListener);
      LoggerUtil.info("[Fix] Completed fix for " + fix.tool);
      if (refresh != null) {
        refresh.run();
      }
    });
  }

  public Map<String, CheckResult> autoFixMissing(
    Map<String, CheckResult> current,
    Consumer<String> onLog,
    BiConsumer<String, String> onStatus) {

    // Results are written into a copy, so the caller's map is left unchanged and passing entries
    // carry over as they were.
    Map<String, CheckResult> refreshed = new LinkedHashMap<>(current);

    for (var entry : current.entrySet()) {
      String tool = entry.getKey();
      CheckResult result = entry.getValue();

      if (result.success()) {
        continue;
      }

      // The lookup lowercases the key, while runSingle later needs the exact key, so keys should
      // come from this manager's registry, as runAll's do.
      FixAction fix = getFixAction(tool);
      if (fix == null) {
        if (onStatus != null) {
          onStatus.accept(tool, "Manual setup required");
        }
        continue;
      }

      if (onStatus != null) {
        onStatus.accept(tool, "Installing and configuring...");
      }

      // Checked here, before executeAll, so the status listener can get "Manual action required";
      // skipped tools keep their failed result.
      if (!fix.isAutoFixAllowed()) {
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

      // executeAll waits for the shell commands and join waits for the re-check, so each fix
      // blocks the calling thread until both finish.
      boolean fixed = fix.executeAll(onLog);
      CheckResult rerun;
      try {
        rerun = runSingle(tool).join();
      } catch (Exception e) {
        rerun = CheckResult.fail(tool, e.getMessage(), "Unexpected error.");
      }
      // The re-check replaces the old result whether or not the fix commands exited with zero.
      refreshed.put(tool, rerun);

      if (onStatus != null) {
        onStatus.accept(tool, fixed && rerun.success() ? rerun.message() : rerun.message());
      }
    }

    return refreshed;
  }

  private OsFamily currentOs() {
		// A missing property becomes an empty string and so maps to OTHER; for example "Windows
		// 11" maps to WINDOWS, "Linux" matches "nux", and "SunOS" falls to OTHER.
		String os = System.getProperty("os.name", "").toLowerCase();
		// The order of tests decides ties: any name containing "win" is classed as Windows before
		// the Mac and Unix tests run.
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

	private enum OsFamily {
		LINUX,
		MAC,
		WINDOWS,
		OTHER
	}
}
