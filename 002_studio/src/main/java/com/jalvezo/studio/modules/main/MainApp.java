/*
 * Runs the JavaFX startup sequence: an intro screen, then a splash that runs environment checks
 * one by one, tries automatic repair, and waits for the user to confirm. After confirmation it
 * loads configuration, migrates legacy storage, and checks the update manifest on a background
 * thread. It then shows either a forced update dialog, the setup wizard, or the dashboard, whose
 * service setup also runs in the background. The stage and the workspace loading screen are shared
 * state, and the loading screen is only touched inside Platform.runLater. Every failure ends in
 * showStartupFailure, which logs the deepest cause and shows it in a dialog.
 */
package com.jalvezo.studio.modules.main;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.check.CheckResult;
import com.jalvezo.studio.core.check.EnvironmentDiagnosticsManager;
import com.jalvezo.studio.core.check.UpdateDialog;
import com.jalvezo.studio.core.check.VersionChecker;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.core.server.JalvezoServerClient;
import com.jalvezo.studio.core.setup.LegacyStorageMigration;
import com.jalvezo.studio.core.setup.SetupWizard;
import com.jalvezo.studio.core.setup.SetupWizardUI;
import com.jalvezo.studio.docker.DockerService;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.core.ShellCommandExecutor;
import com.jalvezo.studio.model.VersionManifest;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.service.ProcessRunner;
import com.jalvezo.studio.view.component.dialog.NoticeDialog;
import com.jalvezo.studio.view.layout.RootShell;
import com.jalvezo.studio.view.util.AppIconSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * 🎛️ Main application entry point for JalveZo Studio
 *
 * Handles:
 * - Setup wizard (first run)
 * - Automatic dependency diagnostics and repair
 * - Version check & forced update
 * - Centralized exception handling
 * - Dashboard initialization
 */
public class MainApp extends Application {
  /**
   * Created on demand by showWorkspaceLoading and cleared by hideWorkspaceLoading. It is read and
   * written only inside Platform.runLater lambdas, so all access happens on the FX thread.
   */
  private WorkspaceLoadingScreen workspaceLoadingScreen;
  /**
   * Kept from start so the loading screen can be attached to the window without passing the stage
   * through every call.
   */
  private Stage primaryStage;

  @Override
  public void start(Stage stage) {
    primaryStage = stage;
    LoggerUtil.init("jalvezo");
    LoggerUtil.info("=== JalveZo Studio starting ===");

    // Installed before any window opens, so a failure during the intro or splash still reaches a
    // dialog.
    installGlobalExceptionHandlers();

    stage.setTitle("JalveZo Studio");
    // The stage stays invisible through the intro, the splash and the wizard; showDashboard sets
    // opacity back to 1.
    stage.setOpacity(0);
    AppIconSupport.apply(stage);
    // Closing the intro or splash windows must not end the FX runtime while no window is showing.
    // Because of this, the close handler set in showDashboard is the only place the app exits.
    Platform.setImplicitExit(false);
    showLaunchSequence(stage);
  }

  /**
   * Runs after the user confirms the splash gate. Config load and migration run on the calling
   * thread, so their exceptions land in the catch below. The update check runs on the common pool
   * and handles its own errors.
   */
  private void startSetupFlow(Stage stage) {
    try {
      LoggerUtil.info("[Startup] Entering setup flow...");

      // ✅ Set the file.encoding property to UTF-8
      System.setProperty("file.encoding", StandardCharsets.UTF_8.name());

      // ✅ Load application configuration
      AppConfig.load();
      // AppConfig must be loaded before checkUpdatesAndContinue reads the version and build id.
      LoggerUtil.info("[Startup] AppConfig loaded successfully.");

      // ✅ Migrate legacy storage if needed
      LegacyStorageMigration.migrateIfNeeded();
      LoggerUtil.info("[Startup] Legacy migration check completed.");

      // ✅ Fetch version manifest and continue flow
      CompletableFuture.runAsync(() -> checkUpdatesAndContinue(stage));

    } catch (Exception ex) {
      // Reached only by synchronous failures; in that case the update check and the wizard or
      // dashboard never start.
      LoggerUtil.error("Startup failure", ex);
      showStartupFailure("Startup failure", ex);
    }
  }

  private void showLaunchSequence(Stage stage) {
    LaunchIntroScreen intro = new LaunchIntroScreen(stage);
    intro.show();
    // The splash is created only in this callback, after the intro's hold ends, so the two screens
    // never overlap.
    intro.holdAndClose(3600, () -> {
      SplashScreen splash = new SplashScreen(stage);
      splash.show();
      splash.setHeading("Quick Checkup", "Verifying your local runtime");
      splash.setPhase("Quick checks");
      splash.setStatus("Running startup checks before opening the workspace...");
      // Progress bands: 0.08 here, 0.18 when checks begin, up to 0.54 after the last check, 0.74
      // after repair, and 1.0 when ready.
      splash.setProgress(0.08);
      splash.runAsyncTask(task -> bootstrapEnvironment(stage, task));
    });
  }

  /**
   * Blocks on each check's join, on the repair call and on sleeps. Every path ends in
   * completeStartupGate, so the user always gets a button to go on. Degraded mode only happens
   * when failures survive auto-fix or when an exception is thrown; a clean first pass skips repair
   * entirely.
   */
  private void bootstrapEnvironment(Stage stage, SplashScreen splash) {
    EnvironmentDiagnosticsManager diagnostics = new EnvironmentDiagnosticsManager(EnvironmentDiagnosticsManager.DiagnosticProfile.STARTUP);
    long startedAt = System.currentTimeMillis();
    try {
      splash.setPhase("Environment checks");
      splash.setStatus("Verifying Docker, kubectl, system, network, and platform prerequisites...");
      splash.setProgress(0.18);

      Map<String, CheckResult> results = runChecksOnSplash(diagnostics, splash);
      splash.setProgress(0.54);

      if (hasFailures(results)) {
        splash.setPhase("Auto configuration");
        splash.setStatus("Missing requirements were found. JalveZo Studio is configuring what it can automatically...");
        splash.appendLog("[Bootstrap] Starting automated environment repair.");
        // The first callback sends repair messages to both the log file and the splash log. The
        // second sets a tool's row back to RUNNING while that tool is being fixed. The returned
        // map replaces the first results for the re-render.
        Map<String, CheckResult> fixed = diagnostics.autoFixMissing(results, message -> {
          LoggerUtil.info("[Bootstrap] " + message);
          splash.appendLog(message);
        }, (tool, message) -> splash.updateCheck(tool, message, SplashScreen.Status.RUNNING));
        renderDiagnosticsOnSplash(splash, fixed, true);
        splash.setProgress(0.74);

        if (hasFailures(fixed)) {
          splash.setPhase("Manual review");
          splash.setStatus("Some requirements still need attention. You can continue and review diagnostics later inside the app.");
          splash.setError("Automatic setup completed with unresolved requirements.");
          // Ensures at least 2600 ms have passed since startedAt, so a fast machine still sees the
          // results before the button appears.
          ensureMinimumSplashTime(startedAt, 2600);
          completeStartupGate(stage, splash, true);
          return;
        }
      }

      splash.setPhase("Ready for review");
      splash.setStatus("Environment checks completed. Review the results and continue when ready.");
      splash.setProgress(1.0);
      ensureMinimumSplashTime(startedAt, 2600);
      completeStartupGate(stage, splash, false);
    } catch (Exception ex) {
      LoggerUtil.error("[Bootstrap] Startup diagnostics failed", ex);
      splash.appendLog("[Bootstrap] " + ex.getMessage());
      splash.setPhase("Manual review");
      splash.setError("Environment bootstrap failed. You can continue and review diagnostics later inside the app.");
      ensureMinimumSplashTime(startedAt, 2600);
      completeStartupGate(stage, splash, true);
    }
  }

  /**
   * Runs checks in sequence in diagnostics.toolOrder(); the LinkedHashMap keeps that order for the
   * later re-render. An empty tool list returns an empty map, which hasFailures treats as all
   * passed.
   */
  private Map<String, CheckResult> runChecksOnSplash(EnvironmentDiagnosticsManager diagnostics, SplashScreen splash) {
    Map<String, CheckResult> all = new LinkedHashMap<>();
    List<String> tools = diagnostics.toolOrder();
    for (int index = 0; index < tools.size(); index++) {
      String tool = tools.get(index);
      splash.updateCheck(tool, "Checking...", SplashScreen.Status.RUNNING);
      splash.setStatus("Checking " + tool + "...");
      splash.appendLog("$ checking " + tool.toLowerCase() + "...");

      CheckResult result = diagnostics.runSingle(tool).join();
      all.put(tool, result);

      // A first-pass failure shows as WARNING; it becomes ERROR only in the post-repair render.
      SplashScreen.Status status = result.success() ? SplashScreen.Status.SUCCESS : SplashScreen.Status.WARNING;
      splash.updateCheck(tool, result.message(), status);
      splash.appendLog((result.success() ? "[ok] " : "[warn] ") + tool + " -> " + result.message());
      // Hints are optional; a null or blank hint adds no log line.
      if (result.fixHint() != null && !result.fixHint().isBlank()) {
        splash.appendLog("       hint: " + result.fixHint());
      }
      // The cast keeps the fraction from integer division. Example with 4 tools: after the first,
      // 0.18 + 1/4 × 0.36 = 0.27; after the fourth, 0.54.
      splash.setProgress(0.18 + (double) (index + 1) / tools.size() * 0.36);
      // A short pause between checks so each row update is visible.
      sleepQuietly(140);
    }
    return all;
  }

  private void renderDiagnosticsOnSplash(SplashScreen splash, Map<String, CheckResult> results, boolean markFailuresAsErrors) {
    for (Map.Entry<String, CheckResult> entry : results.entrySet()) {
      CheckResult result = entry.getValue();
      // When markFailuresAsErrors is false, failures show as WARNING, the same as in the first
      // pass.
      SplashScreen.Status status = result.success() ? SplashScreen.Status.SUCCESS : markFailuresAsErrors ? SplashScreen.Status.ERROR : SplashScreen.Status.WARNING;
      splash.updateCheck(entry.getKey(), result.message(), status);
    }
  }

  private boolean hasFailures(Map<String, CheckResult> results) {
    // An empty map has no failures.
    return results.values().stream().anyMatch(result -> !result.success());
  }

  /**
   * Both modes lead to the same startSetupFlow; degradedMode only changes the button and its text.
   * The action runs startSetupFlow only after the splash has closed.
   */
  private void completeStartupGate(Stage stage, SplashScreen splash, boolean degradedMode) {
    Platform.runLater(() -> splash.setActionState(
        degradedMode ? "Start App Anyway" : "Start App",
        degradedMode
            ? "Some prerequisites still need attention. Continue now and open diagnostics later from the application."
            : "The environment is ready. Start JalveZo Studio when you are ready.",
        true,
        () -> splash.closeLater(() -> {
          LoggerUtil.info("[Diagnostics] User confirmed quick checkup → continuing setup flow...");
          startSetupFlow(stage);
        })));
  }

  private void sleepQuietly(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag. The sleep simply ends early, so an interrupt shortens the
      // minimum splash time instead of being retried.
      Thread.currentThread().interrupt();
    }
  }

  /** Sleeps until at least minimumMillis have passed since startedAt. */
  private void ensureMinimumSplashTime(long startedAt, long minimumMillis) {
    // Example: elapsed 1900 with a minimum of 2600 leaves 700, so it sleeps 700 ms; elapsed 3000
    // gives a negative remainder and no sleep.
    long elapsed = System.currentTimeMillis() - startedAt;
    long remaining = minimumMillis - elapsed;
    if (remaining > 0) {
      sleepQuietly(remaining);
    }
  }

  /** Check update manifest and decide whether to continue or force-update. */
  private void checkUpdatesAndContinue(Stage stage) {
    // Runs on the common pool because fetchManifest may block. The null checks only guard the log
    // line when the manifest has no version or meta section. A forced update never calls
    // continueStartup, and any exception, such as a failed fetch, lets startup continue.
    try {
      LoggerUtil.info("[Update] Checking for new version...");
      VersionManifest manifest = VersionChecker.fetchManifest();
      String currentVersion = AppConfig.getVersion();
      String currentBuild = AppConfig.getBuildId();
      LoggerUtil.info("[Update] Current="
          + currentVersion
          + " Latest="
          + (manifest.version != null ? manifest.version.latest : null)
          + " | CurrentBuild="
          + currentBuild
          + " LatestBuild="
          + (manifest.meta != null ? manifest.meta.buildId : null));

      if (VersionChecker.requiresUpdate(currentVersion, currentBuild, manifest)) {
        // UI work is posted to the FX thread and wrapped so that a failing dialog still produces a
        // readable error.
        Platform.runLater(() -> safeStartupStep("show forced update dialog", () -> UpdateDialog.showForcedUpdate(stage, manifest)));
      } else {
        Platform.runLater(() -> safeStartupStep("continue startup after update check", () -> continueStartup(stage)));
      }
    } catch (Exception e) {
      LoggerUtil.error("[Update] Manifest check failed", e);
      Platform.runLater(() -> safeStartupStep("continue startup after manifest failure", () -> continueStartup(stage)));
    }
  }

  /** Continue with regular setup flow (wizard or dashboard). */
  private void continueStartup(Stage stage) {
    // The wizard object is built on the calling thread; the decision and all UI work run in a
    // queued FX task.
    SetupWizard wizard = new SetupWizard();
    Platform.runLater(() -> {
      try {
        LoggerUtil.info("[Startup] Deciding between setup wizard and dashboard...");
        // Either incomplete setup or a missing user identity is enough to route through the
        // wizard.
        if (wizard.requiresSetupWizard() || !wizard.hasUserIdentity()) {
          LoggerUtil.info("[Setup] Setup or identity is incomplete → showing setup wizard.");
          // Hides any loading screen so it does not cover the wizard.
          hideWorkspaceLoading();
          SetupWizardUI wizardUI =
              new SetupWizardUI(
                  stage,
                  wizard,
                  () -> {
                    LoggerUtil.info("[Setup] Setup finished → launching dashboard.");
                    try {
                      showWorkspaceLoading("Loading JalveZo Studio...");
                      // The map from syncInstalledVersion becomes the config that sendAnalytics
                      // reads once the dashboard is shown.
                      Map<String, Object> info = wizard.syncInstalledVersion();
                      showDashboard(stage, info);
                    } catch (Exception e) {
                      LoggerUtil.error("[Setup] Failed to load config after setup", e);
                      hideWorkspaceLoading();
                      showStartupFailure("Unable to continue after setup", e);
                    }
                  });
          wizardUI.show();
          LoggerUtil.info("[Setup] Setup wizard closed.");
        } else {
          LoggerUtil.info("[Setup] Existing configuration detected → loading dashboard.");
          showWorkspaceLoading("Loading JalveZo Studio...");
          Map<String, Object> info = wizard.syncInstalledVersion();
          showDashboard(stage, info);
        }
      } catch (Exception e) {
        // Catches failures from the wizard's constructor or show call, or from the direct
        // dashboard branch, but not failures raised later inside the wizard's completion callback,
        // which has its own catch.
        LoggerUtil.error("[Setup] Configuration failed", e);
        hideWorkspaceLoading();
        showStartupFailure("Configuration failed", e);
      }
    });
  }

  /** Initialize and display the main dashboard. */
  private void showDashboard(Stage stage, Map<String, Object> config) {
    // Keep heavy startup work off the UI thread and paint the shell once state is ready.
    CompletableFuture.runAsync(
        () -> {
          // Runs on the common pool. The facade and the docker service share one
          // ShellCommandExecutor. Exceptions here are caught below, while exceptions inside the
          // posted UI step go through safeStartupStep instead.
          try {
            updateWorkspaceLoading("Initializing cluster and runtime services...");
            LoggerUtil.info("[Launch] Initializing Kubernetes, container runtime, and shell services...");
            KubectlService kubectl = new KubectlService(LoggerUtil::info);
            ShellCommandExecutor executor = new ShellCommandExecutor();
            KubectlFacade facade = new KubectlFacade(executor);
            DockerService docker = new DockerService(executor);
            updateWorkspaceLoading("Resolving Kubernetes context...");
            // detectCurrentContext completes with a name or null and never completes
            // exceptionally, so this join does not throw from a kubectl failure.
            String currentContext = detectCurrentContext().join();
            if (currentContext == null || currentContext.isBlank()) {
              LoggerUtil.warn("[Launch] No active Kubernetes context detected. The app will fall back to first-server flow for Kubernetes pages.");
            } else {
              LoggerUtil.info("[Launch] Kubernetes context: " + currentContext);
            }

            // ✅ Dashboard initialization must stay on JavaFX thread
            Platform.runLater(
                () ->
                    safeStartupStep(
                        "show main dashboard",
                        () -> {
                          updateWorkspaceLoading("Opening workspace...");
                          LoggerUtil.info("[Launch] Building RootShell...");
                          // currentContext is passed on even when null; the warning above is the
                          // only special handling here.
                          RootShell shell =
                              new RootShell(
                                  stage,
                                  kubectl,
                                  facade,
                                  docker,
                                  LoggerUtil::info,
                                  currentContext,
                                  null);
                          // Reverses the opacity 0 set in start, just before the window is first
                          // shown.
                          stage.setOpacity(1);
                          stage.setMaximized(true);
                          stage.show();
                          shell.show();
                          hideWorkspaceLoading();

                          // Because implicit exit is off, this handler is what ends the process.
                          // System.exit also stops any background threads still running.
                          stage.setOnCloseRequest(
                              evt -> {
                                LoggerUtil.info("JalveZo Studio exiting...");
                                Platform.exit();
                                System.exit(0);
                              });

                          // ✅ Send analytics + telemetry
                          sendAnalytics(config);
                          LoggerUtil.info("[Launch] Main dashboard shown.");
                        }));
          } catch (Exception e) {
            LoggerUtil.error("[Launch] Failed to initialize dashboard", e);
            hideWorkspaceLoading();
            showStartupFailure("Failed to initialize dashboard", e);
          }
        });
  }

  /** Send telemetry and analytics to the JalvezoServer (installation + usage). */
  private void sendAnalytics(Map<String, Object> config) {
    // Defaults: installId becomes "unknown", userId falls back to installId, and email and role
    // become empty strings.
    String installId = (String) config.getOrDefault("installId", "unknown");
    String userId = (String) config.getOrDefault("userId", installId);
    String userEmail = (String) config.getOrDefault("userEmail", "");
    String userRole = (String) config.getOrDefault("userRole", "");
    String version = AppConfig.getVersion();
    String buildId = AppConfig.getBuildId();
    // Only a real Boolean under telemetryEnabled wins; a missing key or a value of another type
    // falls back to AppConfig.isTelemetryEnabled().
    boolean telemetryEnabled =
        config.get("telemetryEnabled") instanceof Boolean b ? b : AppConfig.isTelemetryEnabled();

    LoggerUtil.info(
        "[JalvezoServer] installId="
            + installId
            + ", userId="
            + userId
            + ", version="
            + version
            + ", buildId="
            + buildId);

    try {
      // Cleanup runs whether or not telemetry is enabled.
      cleanupLegacyUsageFiles();
      if (telemetryEnabled) {
        // The network calls run off the FX thread, with registration before usage in the same
        // task. The catch below covers only cleanup and scheduling, not work inside this task.
        CompletableFuture.runAsync(
            () -> {
              JalvezoServerClient client = new JalvezoServerClient();
              client.registerUser(userId, installId, userEmail, userRole, version);
              client.reportUsage(userId, installId, userEmail, userRole, version);
            });
      } else {
        LoggerUtil.info("[JalvezoServer] Telemetry disabled by user preference.");
      }
    } catch (Exception e) {
      LoggerUtil.error("[JalvezoServer] Failed to send telemetry", e);
    }
  }

  /** Removes local usage artifacts left by older app versions, when they exist. */
  private void cleanupLegacyUsageFiles() {
    // Files are removed first, then the two directories. An exception here skips the remaining
    // steps and only logs a warning. The isRegularFile check leaves any directory with one of
    // these names alone.
    try {
      for (Path file : legacyUsageFiles()) {
        if (Files.exists(file) && Files.isRegularFile(file)) {
          Files.deleteIfExists(file);
          LoggerUtil.info("[Launch] Removed legacy local usage file: " + file.getFileName());
        }
      }
      cleanupLegacyDirectory("notifications");
      cleanupLegacyDirectory("audit");
    } catch (Exception e) {
      LoggerUtil.warn("[Launch] Failed to clean legacy local usage files: " + e.getMessage());
    }
  }

  /** Removes legacy local directories that are no longer used by the app, when they exist. */
  private void cleanupLegacyDirectory(String directoryName) {
    // Sorting by descending path depth deletes children before parents. For example, audit/a/b.log
    // goes first, then audit/a, then audit. Failed single deletes are ignored, and the success
    // line is logged even if some entries remain.
    try {
      Path directory = legacyConfigRoot().resolve(directoryName);
      if (Files.notExists(directory)) {
        return;
      }
      try (var paths = Files.walk(directory)) {
        paths
            .sorted((left, right) -> right.getNameCount() - left.getNameCount())
            .forEach(
                path -> {
                  try {
                    Files.deleteIfExists(path);
                  } catch (Exception ignored) {
                  }
                });
      }
      LoggerUtil.info("[Launch] Removed legacy local directory: " + directoryName);
    } catch (Exception ignored) {
    }
  }

  /** Filesystem paths used by older desktop builds for local usage/config storage. */
  private List<Path> legacyUsageFiles() {
    // Both paths sit directly under legacyConfigRoot, the same root the directory cleanup uses.
    Path root = legacyConfigRoot();
    return List.of(root.resolve("jalvezo-studio.json"), root.resolve("jalvezo-studio.json.tmp"));
  }

  /** Resolves the per-OS config root used by older versions. */
  private Path legacyConfigRoot() {
    // On Windows with APPDATA set, the root is APPDATA\IKubeStudio. On Windows without APPDATA,
    // and on other non-mac systems, it is ~/.jalvezo. On macOS it is ~/Library/Application
    // Support/JalveZoStudio.
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (os.contains("win")) {
      String appData = System.getenv("APPDATA");
      if (appData != null && !appData.isBlank()) {
        return Path.of(appData, "JalveZoStudio");
      }
    } else if (os.contains("mac")) {
      return Path.of(System.getProperty("user.home"), "Library", "Application Support", "JalveZoStudio");
    }
    return Path.of(System.getProperty("user.home"), ".jalvezo");
  }

  /** Detect current kubectl context (returns null if none usable is configured). */
  private CompletableFuture<String> detectCurrentContext() {
    // Runs both kubectl queries at the same time; a failed command becomes an empty string, so the
    // combiner always runs. Returns the current context only if it is non-blank, does not start
    // with "error:", and appears exactly in the context list. Example: current "dev" with list
    // "dev" and "prod" gives "dev"; current "old" with list "dev" gives null as stale.
    LoggerUtil.info("[Launch] Detecting active Kubernetes context...");
    CompletableFuture<String> currentFuture =
        ProcessRunner.runCommandCapture(List.of("kubectl", "config", "current-context"))
            .exceptionally(e -> "");
    CompletableFuture<String> listFuture =
        ProcessRunner.runCommandCapture(List.of("kubectl", "config", "get-contexts", "-o", "name"))
            .exceptionally(e -> "");
    return currentFuture.thenCombine(
        listFuture,
        (curr, list) -> {
          if (curr == null || curr.isBlank()) {
            LoggerUtil.warn("[Launch] Kubernetes context detection returned no current context.");
            return null;
          }
          // Only the first non-blank trimmed line counts, so trailing newlines or extra output
          // lines are ignored.
          String context =
              curr.lines()
                  .map(String::trim)
                  .filter(s -> !s.isEmpty())
                  .findFirst()
                  .orElse("");
          if (context.isBlank() || context.startsWith("error:")) {
            LoggerUtil.warn("[Launch] No usable current Kubernetes context is configured.");
            return null;
          }
          String contextList = list == null ? "" : list;
          boolean exists =
              contextList.lines()
                  .map(String::trim)
                  .filter(s -> !s.isEmpty())
                  .anyMatch(context::equals);
          if (!exists) {
            LoggerUtil.warn("[Launch] Ignoring stale kube context: " + context);
            return null;
          }
          return context;
        }).exceptionally(
            e -> {
              // Catches exceptions thrown by the combiner, so the returned future always completes
              // normally, with either a name or null.
              LoggerUtil.error("[Launch] Failed to detect current Kubernetes context", e);
              return null;
            });
  }
  public static void main(String[] args) {
    // launch starts the JavaFX runtime, which calls start on the FX application thread.
    launch(args);
  }

  /** Install global safety net so any late exception reveals a readable error. */
  private void installGlobalExceptionHandlers() {
    // Covers every thread that has no handler of its own, including common-pool workers.
    // showStartupFailure can be called from any thread.
    Thread.setDefaultUncaughtExceptionHandler(
        (thread, throwable) -> {
          LoggerUtil.error("[Fatal] Uncaught exception on thread " + thread.getName(), throwable);
          showStartupFailure("Unexpected application failure", throwable);
        });
    // start runs on the FX application thread, so this handler is set on that thread despite the
    // "main thread" log text.
    Thread.currentThread()
        .setUncaughtExceptionHandler(
            (thread, throwable) -> {
              LoggerUtil.error(
                  "[Fatal] Uncaught exception on main thread " + thread.getName(), throwable);
              showStartupFailure("Unexpected application failure", throwable);
            });
  }

  /** Execute a UI startup step and translate failures into a stable error dialog. */
  private void safeStartupStep(String step, Runnable action) {
    // Catches Exception only; an Error goes on to the uncaught handlers installed in start.
    try {
      LoggerUtil.info("[Startup] Executing UI step: " + step);
      action.run();
    } catch (Exception e) {
      LoggerUtil.error("[Startup] UI step failed: " + step, e);
      showStartupFailure("Startup step failed: " + step, e);
    }
  }

  private void showStartupFailure(String title, Throwable throwable) {
    // Uses the deepest cause so that wrapper exceptions such as CompletionException do not hide
    // the real message.
    String message = throwable == null ? "Unknown startup failure." : rootCauseMessage(throwable);
    hideWorkspaceLoading();
    try {
      // Platform.runLater throws IllegalStateException when the FX toolkit is not running; the
      // catch then falls back to a log warning.
      Platform.runLater(() -> NoticeDialog.show(title, message));
    } catch (Exception ignored) {
      LoggerUtil.warn("[Startup] Failed to show startup failure dialog: " + message);
    }
  }

  private String rootCauseMessage(Throwable throwable) {
    Throwable cursor = throwable;
    // Walks to the last cause in the chain. Example: a CompletionException wrapping an
    // IOException("timeout") yields "timeout".
    while (cursor != null && cursor.getCause() != null) {
      cursor = cursor.getCause();
    }
    if (cursor == null) {
      return "Unknown startup failure.";
    }
    String message = cursor.getMessage();
    // A null or blank message falls back to toString, which includes at least the exception class
    // name.
    return message == null || message.isBlank() ? cursor.toString() : message;
  }

  private void showWorkspaceLoading(String status) {
    Platform.runLater(
        () -> {
          // Reuses an open screen, so repeated calls only change its status text.
          if (workspaceLoadingScreen == null) {
            workspaceLoadingScreen = new WorkspaceLoadingScreen(primaryStage);
          }
          workspaceLoadingScreen.setStatus(status);
          workspaceLoadingScreen.show();
        });
  }

  private void updateWorkspaceLoading(String status) {
    Platform.runLater(
        () -> {
          // Does nothing when no screen is showing, as in the background dashboard setup after the
          // wizard has hidden it.
          if (workspaceLoadingScreen != null) {
            workspaceLoadingScreen.setStatus(status);
          }
        });
  }

  private void hideWorkspaceLoading() {
    Platform.runLater(
        () -> {
          if (workspaceLoadingScreen != null) {
            WorkspaceLoadingScreen current = workspaceLoadingScreen;
            // Clears the field before closing so that a later showWorkspaceLoading builds a fresh
            // screen instead of reusing a closed one.
            workspaceLoadingScreen = null;
            current.close(null);
          }
        });
  }
}
