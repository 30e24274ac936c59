/*
 * Drives the JavaFX startup sequence: an intro screen, then a splash that runs environment checks
 * and auto-fixes, a user confirmation, config loading and legacy migration, a forced-update check,
 * and finally either the setup wizard or the main RootShell workspace followed by server
 * registration and usage signals. Each stage hands off to the next by callback rather than
 * returning, so the order is fixed: start, showLaunchSequence, bootstrapEnvironment,
 * completeStartupGate, startSetupFlow, checkUpdatesAndContinue, continueStartup, showDashboard,
 * sendAnalytics. Blocking work (checks, kubectl calls, network) runs on background executors, and
 * every UI change is sent back through Platform.runLater. The primary stage, the lazily created
 * workspace loading screen and two atomics that throttle the failure dialog are shared across
 * these threads; any failing stage ends in showStartupFailure instead of propagating.
 */
package com.jalvezo.studio.modules.main;

import com.jalvezo.core.concurrent.JalvezoExecutors;
import com.jalvezo.core.instance.SingleInstanceManager;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.core.check.CheckResult;
import com.jalvezo.studio.core.check.EnvironmentDiagnosticsManager;
import com.jalvezo.studio.core.check.UpdateDialog;
import com.jalvezo.studio.core.check.VersionChecker;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.core.server.JalvezoServerClient;
import com.jalvezo.studio.core.setup.SetupWizard;
import com.jalvezo.studio.core.setup.SetupWizardUI;
import com.jalvezo.studio.docker.DockerService;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.core.ShellCommandExecutor;
import com.jalvezo.studio.kubectl.modules.common.KubectlPortForwardApi;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.service.ProcessRunner;
import com.jalvezo.studio.view.component.dialog.NoticeDialog;
import com.jalvezo.studio.view.layout.RootShell;
import com.jalvezo.studio.view.util.AppIconSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * One instance owns the whole launch; its fields are read from both the FX thread and background
 * threads, so UI-facing state is only changed inside Platform.runLater blocks.
 */
public class MainApp extends Application {

    /**
     * Created lazily by showWorkspaceLoading and set back to null by hideWorkspaceLoading; only
     * touched inside Platform.runLater, so all reads and writes happen on the FX thread.
     */
    private WorkspaceLoadingScreen workspaceLoadingScreen;
    /** Set at the start of {@link #start} so workspace loading UI always targets the real primary stage. */
    private Stage primaryStage;

    // ---------------------------------------------------------------------
    // JAVAFX LIFECYCLE
    // ---------------------------------------------------------------------

    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        // Logging is set up before the handlers and argument parsing so that their messages,
        // including early exits, are recorded.
        LoggerUtil.init("jalvezo");
        LoggerUtil.info("=== JalveZo Studio starting ===");

        // Install global exception handlers
        installGlobalExceptionHandlers();

        // Check command line args
        for (String raw : getParameters().getRaw()) {
            // Arguments are scanned in order, so --smoke-test exits before any later argument is
            // read and before the single-instance lock or any window exists; route or theme flags
            // placed earlier have already been stored.
            if ("--smoke-test".equals(raw)) {
                LoggerUtil.info("[SmokeTest] Smoke test mode activated. Startup validated successfully.");
                Platform.exit();
                // Platform.exit alone would leave the JVM running while non-daemon threads remain,
                // so System.exit ends the process at once; the return only ends the method for the
                // compiler's flow rules.
                System.exit(0);
                return;
            }

            // Values are kept as system properties rather than fields; if a flag is given twice,
            // the later value overwrites the earlier one.
            if (raw.startsWith("--route=")) {
                System.setProperty("jalvezo.initial.route", raw.substring("--route=".length()));
            } else if (raw.startsWith("--theme=")) {
                System.setProperty("jalvezo.initial.theme", raw.substring("--theme=".length()));
            }
        }

        // Ensure Single Instance
        if (!SingleInstanceManager.acquireLock()) {
            // This process never acquired the lock, so it exits without calling stop and without
            // releasing it.
            LoggerUtil.warn("[SingleInstance] Another instance of JalveZo Studio is already running. Exiting.");
            Platform.exit();
            System.exit(0);
            return;
        }

        // initStyle is only allowed before the stage is first shown; opacity 0 keeps the stage
        // invisible while the intro and splash use it, until showDashboard restores full opacity.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setTitle("JalveZo Studio");
        primaryStage.setOpacity(0);
        // Temporary handler that only runs cleanup; showDashboard later replaces it with one that
        // also destroys the shell and exits the process.
        primaryStage.setOnCloseRequest(event -> stop());
        AppIconSupport.apply(primaryStage);

        // Prevent JavaFX from exiting when splash closes
        Platform.setImplicitExit(false);

        // Implicit exit was turned off just above because, between the splash closing and the
        // dashboard opening, no window may be showing, and JavaFX would otherwise shut down at
        // that point.
        showLaunchSequence(primaryStage);
    }

    /**
     * Called by JavaFX on shutdown and also directly from both close-request handlers, so
     * port-forward teardown and lock release can run more than once in one process.
     */
    @Override
    public void stop() {
        LoggerUtil.info("=== JalveZo Studio stopping ===");
        KubectlPortForwardApi.stopAll();
        SingleInstanceManager.releaseLock();
    }

    // ---------------------------------------------------------------------
    // STARTUP FLOW
    // ---------------------------------------------------------------------

    /**
     * Initializes configuration and checks for updates before proceeding
     * to either the Setup Wizard or Main Dashboard.
     */
    private void startSetupFlow(Stage primaryStage) {
        // Runs after the user confirms the splash; the catch covers only the synchronous config
        // load and migration, and a failure there stops the chain before any update check.
        try {
            LoggerUtil.info("[Startup] Entering setup flow...");

            // Force UTF-8 globally
            System.setProperty("file.encoding", StandardCharsets.UTF_8.name());

            // --------------------------------------------------
            // Step 1 — Load stored config (AppConfig legacy)
            // --------------------------------------------------
            AppConfig.load();
            LoggerUtil.info("[Startup] AppConfig loaded successfully.");

            // Migrate the legacy storage layout if needed.
            com.jalvezo.studio.core.setup.LegacyStorageMigration.migrateIfNeeded();
            // The update check is moved off the calling thread; checkUpdatesAndContinue schedules
            // its real work on JalvezoExecutors.io(), so this outer hop only lets the caller return
            // immediately, and exceptions raised inside it never reach the catch below.
            LoggerUtil.info("[Startup] Legacy migration check completed.");

            // --------------------------------------------------
            // Step 2 — Check updates in background
            // --------------------------------------------------
            CompletableFuture.runAsync(() -> checkUpdatesAndContinue(primaryStage));
        } catch (Exception e) {
            LoggerUtil.error("Startup failure", e);
            showStartupFailure("Startup failure", e);
        }
    }

    /**
     * The intro holds the stage for 1800 ms before the splash is built on the same stage;
     * bootstrapEnvironment blocks on joins and sleeps, so it is passed to splash.runAsyncTask
     * rather than run inline.
     */
    private void showLaunchSequence(Stage primaryStage) {
        LaunchIntroScreen intro = new LaunchIntroScreen(primaryStage);
        intro.show();
        intro.holdAndClose(1800L, () -> {
            SplashScreen splash = new SplashScreen(primaryStage);
            splash.show();
            splash.setHeading("Quick Checkup", "Verifying your local runtime");
            splash.setPhase("Quick checks");
            splash.setStatus("Running startup checks before opening the workspace...");
            // Progress bands used through the bootstrap: 0.08 here, 0.18 when checks start, 0.18
            // to 0.54 spread across individual checks, 0.74 after auto-fix, 1.0 when ready.
            splash.setProgress(0.08);

            splash.runAsyncTask(screen -> bootstrapEnvironment(primaryStage, screen));
        });
    }

    /**
     * All three outcomes (clean, unresolved after auto-fix, or an exception) end in
     * completeStartupGate, so the user can always continue; warningsPresent is true only when
     * failures remain or diagnostics threw.
     */
    private void bootstrapEnvironment(Stage primaryStage, SplashScreen splash) {
        EnvironmentDiagnosticsManager diagnostics = new EnvironmentDiagnosticsManager(
                EnvironmentDiagnosticsManager.DiagnosticProfile.STARTUP
        );
        // Reference time for ensureMinimumSplashTime, taken before any check runs so the checks
        // count toward the minimum display time.
        long bootstrapStartedAt = System.currentTimeMillis();

        try {
            splash.setPhase("Environment checks");
            splash.setStatus("Verifying Docker, kubectl, system, network, and platform prerequisites...");
            splash.setProgress(0.18);

            Map<String, CheckResult> initialResults = runChecksOnSplash(diagnostics, splash);
            splash.setProgress(0.54);

            // Auto-fix runs only if at least one check failed; when every failure is repaired,
            // control falls through to the ready path with warningsPresent false.
            if (hasFailures(initialResults)) {
                splash.setPhase("Auto configuration");
                splash.setStatus("Missing requirements were found. JalveZo Studio is configuring what it can automatically...");
                splash.appendLog("[Bootstrap] Starting automated environment repair.");

                // Returns a fresh result map that replaces the initial one for rendering and for
                // the second failure test; progress lines go to the log and the splash, and
                // per-tool status callbacks mark rows as running.
                Map<String, CheckResult> fixedResults = diagnostics.autoFixMissing(
                        initialResults,
                        line -> {
                            LoggerUtil.info("[Bootstrap] " + line);
                            splash.appendLog(line);
                        },
                        (tool, status) -> splash.updateCheck(tool, status, SplashScreen.Status.RUNNING)
                );

                // finalPass is true here, so checks still failing after repair are shown as ERROR
                // instead of the WARNING used for first-pass failures.
                renderDiagnosticsOnSplash(splash, fixedResults, true);
                splash.setProgress(0.74);

                if (hasFailures(fixedResults)) {
                    splash.setPhase("Manual review");
                    splash.setStatus("Some requirements still need attention. You can continue and review diagnostics later inside the app.");
                    splash.setError("Automatic setup completed with unresolved requirements.");
                    ensureMinimumSplashTime(bootstrapStartedAt, 100L);
                    completeStartupGate(primaryStage, splash, true);
                    return;
                }
            }

            splash.setPhase("Ready for review");
            splash.setStatus("Environment checks completed. Review the results and continue when ready.");
            splash.setProgress(1.0);
            ensureMinimumSplashTime(bootstrapStartedAt, 100L);
            completeStartupGate(primaryStage, splash, false);

        } catch (Exception e) {
            // Any exception from the checks or repairs, including a CompletionException from the
            // join in runChecksOnSplash, lands here and still opens the gate with warnings.
            LoggerUtil.error("[Bootstrap] Startup diagnostics failed", e);
            splash.appendLog("[Bootstrap] " + e.getMessage());
            splash.setPhase("Manual review");
            splash.setError("Environment bootstrap failed. You can continue and review diagnostics later inside the app.");
            ensureMinimumSplashTime(bootstrapStartedAt, 100L);
            completeStartupGate(primaryStage, splash, true);
        }
    }

    /**
     * Starts every tool check at once, blocks the calling thread until all finish, then returns
     * the results keyed in toolOrder; if any runSingle future fails, the join throws and the
     * caller's catch handles it.
     */
    private Map<String, CheckResult> runChecksOnSplash(EnvironmentDiagnosticsManager diagnostics, SplashScreen splash) {
        // Concurrent map and counter because the thenAccept callbacks complete on whichever
        // threads finish each check.
        Map<String, CheckResult> results = new ConcurrentHashMap<>();
        List<String> toolOrder = diagnostics.toolOrder();
        AtomicInteger completedCount = new AtomicInteger(0);

        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (String tool : toolOrder) {
            // Every row is marked as running before its check starts, so all rows show a state
            // immediately.
            splash.updateCheck(tool, "Checking...", SplashScreen.Status.RUNNING);

            var f = diagnostics.runSingle(tool).thenAccept(result -> {
                results.put(tool, result);
                // The count is taken here, off the FX thread, so each queued UI update carries its
                // own value; with 5 tools, the third completion sets progress to 0.18 + (3 / 5) *
                // 0.36 = 0.396.
                int done = completedCount.incrementAndGet();

                // Splash updates are queued to the FX thread because this callback runs on the
                // thread that completed the check.
                Platform.runLater(() -> {
                    SplashScreen.Status state = result.success() ? SplashScreen.Status.SUCCESS : SplashScreen.Status.WARNING;
                    splash.updateCheck(tool, result.message(), state);
                    splash.appendLog((result.success() ? "[ok] " : "[warn] ") + tool + " -> " + result.message());
                    if (result.fixHint() != null && !result.fixHint().isBlank()) {
                        splash.appendLog("       hint: " + result.fixHint());
                    }
                    splash.setProgress(0.18 + ((double) done / toolOrder.size()) * 0.36);
                });
            });
            futures.add(f);
        }

        // Blocks until every check has completed, so the map is final before it is reordered.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // Return results in the original toolOrder
        Map<String, CheckResult> orderedResults = new java.util.LinkedHashMap<>();
        // Rebuilds the map in toolOrder so rendering and auto-fix see the same order regardless of
        // which check finished first; tools with no stored result are left out.
        for (String tool : toolOrder) {
            if (results.containsKey(tool)) {
                orderedResults.put(tool, results.get(tool));
            }
        }
        return orderedResults;
    }

    /**
     * Unlike runChecksOnSplash, this calls the splash directly on the current thread without
     * Platform.runLater.
     */
    private void renderDiagnosticsOnSplash(SplashScreen splash,
                                           Map<String, CheckResult> results,
                                           boolean finalPass) {
        for (Map.Entry<String, CheckResult> entry : results.entrySet()) {
            CheckResult result = entry.getValue();
            SplashScreen.Status state;
            if (result.success()) {
                state = SplashScreen.Status.SUCCESS;
            } else {
                // A failure is a soft WARNING on the first pass and a hard ERROR once auto-fix has
                // already been tried.
                state = finalPass ? SplashScreen.Status.ERROR : SplashScreen.Status.WARNING;
            }
            splash.updateCheck(entry.getKey(), result.message(), state);
        }
    }

    /**
     * An empty map has no failures, so a profile with no tools goes straight to the ready path.
     */
    private boolean hasFailures(Map<String, CheckResult> results) {
        return results.values().stream().anyMatch(result -> !result.success());
    }

    /**
     * Startup pauses here until the user presses the action button; only then does the splash
     * close and the setup flow begin, and the button text and message depend on warningsPresent.
     */
    private void completeStartupGate(Stage primaryStage, SplashScreen splash, boolean warningsPresent) {
        Platform.runLater(() -> splash.setActionState(
                warningsPresent ? "Start App Anyway" : "Start App",
                warningsPresent
                        ? "Some prerequisites still need attention. Continue now and open diagnostics later from the application."
                        : "The environment is ready. Start JalveZo Studio when you are ready.",
                true,
                () -> splash.closeLater(() -> {
                    // Runs after the splash finishes closing, so the setup flow starts with no
                    // splash on screen.
                    LoggerUtil.info("[Diagnostics] User confirmed quick checkup → continuing setup flow...");
                    startSetupFlow(primaryStage);
                })
        ));
    }

    /**
     * An interrupt cuts the sleep short and is recorded again on the thread instead of being
     * swallowed, so later blocking calls can still see it.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sleeps only for whatever part of the minimum has not yet elapsed; the minimum is capped at
     * 200 ms.
     */
    private void ensureMinimumSplashTime(long startedAtMillis, long minimumVisibleMillis) {
        long elapsed = System.currentTimeMillis() - startedAtMillis;
        // Example: with a minimum of 100 and 40 ms elapsed, remaining is 60 and the thread sleeps
        // 60 ms; with 150 ms elapsed, remaining is negative and there is no sleep; a requested
        // minimum of 500 is clamped to 200.
        long remaining = Math.min(200, minimumVisibleMillis) - elapsed;
        if (remaining > 0) {
            sleepQuietly(remaining);
        }
    }

    /**
     * Runs on the I/O executor and always ends in exactly one FX step: either the forced-update
     * dialog followed by process exit, or continueStartup. A network or parse failure never blocks
     * startup.
     */
    private void checkUpdatesAndContinue(Stage primaryStage) {
        CompletableFuture.runAsync(() -> {
            boolean updateRequired = false;
            com.jalvezo.studio.model.VersionManifest manifest = null;

            try {
                String current = AppConfig.getVersion();
                String currentBuildId = AppConfig.getBuildId();

                // Local dev / test runs never force updates.
                boolean isDevRun = Boolean.getBoolean("dev")
                        || Boolean.getBoolean("jalvezo.dev")
                        || (currentBuildId != null && (currentBuildId.endsWith("-test") || currentBuildId.contains("SNAPSHOT")));

                // In dev mode no manifest is fetched, so manifest stays null and updateRequired
                // stays false; dev mode is the dev or jalvezo.dev system property, or a build id
                // ending in -test or containing SNAPSHOT.
                if (isDevRun) {
                    LoggerUtil.info("[Update] Skipping forced startup update check in local dev mode (buildId=" + currentBuildId + ").");
                } else {
                    LoggerUtil.info("[Update] Checking for required updates before startup...");
                    manifest = VersionChecker.fetchManifest();

                    // Only honor force when the server says force AND this build is genuinely older than latest.
                    boolean serverForces = manifest != null
                            && manifest.update != null
                            && Boolean.TRUE.equals(manifest.update.force);
                    String latest = (manifest != null && manifest.version != null) ? manifest.version.latest : null;
                    boolean strictlyOlder = latest != null && !latest.isBlank()
                            && com.jalvezo.studio.core.check.VersionChecker.isUpdateAvailable(current, latest);

                    // All three conditions must hold: the server sets force, the latest version is
                    // non-blank and newer than the current one per isUpdateAvailable, and
                    // requiresUpdate agrees; a missing update or version section fails the first
                    // two tests.
                    if (serverForces && strictlyOlder && VersionChecker.requiresUpdate(current, currentBuildId, manifest)) {
                        updateRequired = true;
                    }
                }
            } catch (Exception e) {
                // Covers both fetch and comparison errors; startup continues as if no update were
                // required.
                LoggerUtil.warn("[Update] Update check could not complete (offline or unreachable): " + e.getMessage());
                // continue startup on check failure
            }

            // Copied into a separate local because manifest is reassigned above and cannot be
            // captured by the lambda.
            if (updateRequired && manifest != null) {
                com.jalvezo.studio.model.VersionManifest forcedManifest = manifest;
                Platform.runLater(() -> safeStartupStep("show forced update dialog", () -> {
                    LoggerUtil.warn("[Update] Forced update required. Halting application startup.");
                    // The finally exits the process whether showForcedUpdate returns or throws, so
                    // startup never continues past a forced update.
                    try {
                        UpdateDialog.showForcedUpdate(primaryStage, forcedManifest);
                    } finally {
                        Platform.exit();
                        System.exit(0);
                    }
                }));
            } else {
                // Wrapped in safeStartupStep so an exception in continueStartup becomes a failure
                // dialog instead of an uncaught FX-thread error.
                Platform.runLater(() -> safeStartupStep("continue startup", () -> continueStartup(primaryStage)));
            }

        }, JalvezoExecutors.io());
    }

    /**
     * Displays the setup wizard or jumps directly to the dashboard
     * depending on the completeness of saved configuration.
     */
    private void continueStartup(Stage primaryStage) {
        // The wizard object is created here and shared by both branches and by the completion
        // callback, which reuses it to sync the installed version.
        SetupWizard setup = new SetupWizard();

        // Already running on the FX thread through safeStartupStep; this further defers the
        // decision to a later FX pulse.
        Platform.runLater(() -> {
            try {
                LoggerUtil.info("[Startup] Deciding between setup wizard and dashboard...");

                // The dashboard is chosen only when no wizard is required and a user identity
                // exists; if either is missing, the wizard is shown.
                if (!setup.requiresSetupWizard() && setup.hasUserIdentity()) {
                    LoggerUtil.info("[Setup] Existing configuration detected → loading dashboard.");
                    showWorkspaceLoading("Loading JalveZo Studio...");
                    // The returned map is the config handed to showDashboard and later read by
                    // sendAnalytics for identity and telemetry settings.
                    Map<String, Object> cfg = setup.syncInstalledVersion();
                    showDashboard(primaryStage, cfg);
                } else {
                    LoggerUtil.info("[Setup] Setup or identity is incomplete → showing setup wizard.");
                    hideWorkspaceLoading();
                    // This callback runs when the wizard finishes, after the outer try has already
                    // exited, so it needs its own catch to reach the failure dialog.
                    SetupWizardUI wizardUI = new SetupWizardUI(primaryStage, setup, () -> {
                        LoggerUtil.info("[Setup] Setup finished → launching dashboard.");
                        try {
                            showWorkspaceLoading("Loading JalveZo Studio...");
                            Map<String, Object> newCfg = setup.syncInstalledVersion();
                            showDashboard(primaryStage, newCfg);
                        } catch (Exception ex) {
                            LoggerUtil.error("[Setup] Failed to load config after setup", ex);
                            hideWorkspaceLoading();
                            showStartupFailure("Unable to continue after setup", ex);
                        }
                    });
                    wizardUI.show();
                    LoggerUtil.info("[Setup] Setup wizard closed.");
                }


            } catch (Exception e) {
                LoggerUtil.error("[Setup] Configuration failed", e);
                hideWorkspaceLoading();
                showStartupFailure("Configuration failed", e);
            }
        });
    }

    /**
     * Finalizes startup: Initializes Kubernetes clients,
     * detects the current context, initializes RootShell, and triggers telemetry.
     */
    private void showDashboard(Stage primaryStage, Map<String, Object> cfg) {
        // Service construction and kubectl context detection run on the common pool; only
        // RootShell creation and showing the stage go back to the FX thread.
        CompletableFuture.runAsync(() -> {
            try {
                updateWorkspaceLoading("Initializing cluster and runtime services...");
                // Each 350 ms pause keeps the current status text on the loading screen for at
                // least that long.
                sleepQuietly(350);

                LoggerUtil.info("[Launch] Initializing Kubernetes, container runtime, and shell services...");
                KubectlService kubectl = new KubectlService(LoggerUtil::info);
                ShellCommandExecutor exec = new ShellCommandExecutor();
                KubectlFacade kubectlFacade = new KubectlFacade(exec);
                ContainerRuntimeService containerRuntime = new DockerService(exec);

                updateWorkspaceLoading("Resolving Kubernetes context...");
                // Blocks this pool thread, not the FX thread; the future never completes
                // exceptionally, so ctx is either a validated context name or null.
                String ctx = detectCurrentContext().join();
                sleepQuietly(350);

                // A null or blank ctx is not replaced; it is passed to RootShell unchanged.
                if (ctx != null && !ctx.isBlank()) {
                    LoggerUtil.info("[Launch] Kubernetes context: " + ctx);
                } else {
                    LoggerUtil.warn("[Launch] No active Kubernetes context detected. " +
                            "The app will fall back to first-server flow for Kubernetes pages.");
                }

                Platform.runLater(() -> safeStartupStep("show main dashboard", () -> {
                    updateWorkspaceLoading("Opening workspace...");
                    LoggerUtil.info("[Launch] Building RootShell...");

                    // ctx may be null here, and the final argument is always passed as null.
                    RootShell shell = new RootShell(
                            primaryStage,
                            kubectl,
                            kubectlFacade,
                            containerRuntime,
                            LoggerUtil::info,
                            ctx,
                            null
                    );

                    // Restores the opacity that start set to 0 and shows the stage before the
                    // shell renders into it.
                    primaryStage.setOpacity(1.0);
                    primaryStage.setMaximized(true);
                    primaryStage.show();
                    shell.show();
                    // Hidden only after the shell is showing, so there is no moment with neither
                    // screen visible.
                    hideWorkspaceLoading();


                    // Replaces the close handler installed in start; the window close now tears
                    // down the shell, runs stop, and ends the process.
                    primaryStage.setOnCloseRequest(e -> {
                        LoggerUtil.info("JalveZo Studio exiting...");

                        try {
                            if (shell != null) {
                                shell.destroy();
                            }
                        } catch (Exception ex) {
                            LoggerUtil.warn("[Exit] Error cleaning up shell: " + ex.getMessage());
                        }

                        stop();          // releases lock, stops port-forwards
                        Platform.exit();
                        System.exit(0);
                    });

                    // Send usage and registration signals to JalveZoServer
                    sendAnalytics(cfg);

                    LoggerUtil.info("[Launch] Main dashboard shown.");
                }));

            } catch (Exception e) {
                // Covers only failures before the FX step is queued; failures inside it are
                // reported through safeStartupStep.
                LoggerUtil.error("[Launch] Failed to initialize dashboard", e);
                hideWorkspaceLoading();
                showStartupFailure("Failed to initialize dashboard", e);
            }
        });
    }

    /**
     * Identity defaults cascade: installId falls back to "unknown", and userId falls back to
     * installId, so userId is never blank unless the stored value itself is blank.
     */
    private void sendAnalytics(Map<String, Object> cfg) {
        String installId = (String) cfg.getOrDefault("installId", "unknown");
        String userId = (String) cfg.getOrDefault("userId", installId);
        String userEmail = (String) cfg.getOrDefault("userEmail", "");
        String userRole = (String) cfg.getOrDefault("userRole", "");
        String version = AppConfig.getVersion();
        String buildId = AppConfig.getBuildId();
        // A Boolean stored in the config takes precedence; any other type or a missing key falls
        // back to the global AppConfig preference.
        boolean telemetryEnabled = cfg.get("telemetryEnabled") instanceof Boolean enabled
                ? enabled
                : AppConfig.isTelemetryEnabled();

        LoggerUtil.info("[JalvezoServer] installId=" + installId
                + ", userId=" + userId + ", version=" + version + ", buildId=" + buildId);

        try {
            // Legacy cleanup runs synchronously on the FX thread before the network calls and logs
            // its own failures rather than throwing.
            cleanupLegacyUsageFiles();
            // The catch below only covers cleanup and scheduling; an exception inside this async
            // block stays in the returned future, which is not kept.
            CompletableFuture.runAsync(() -> {
                JalvezoServerClient client = new JalvezoServerClient();

                // Register the user only when the identity is complete.
                if (!userEmail.isBlank() && !userId.isBlank()) {
                    client.registerUser(userId, installId, userEmail, userRole, version);
                } else {
                    LoggerUtil.info("[JalvezoServer] User identity is incomplete; skipping registration.");
                }

                // Usage reporting is independent of registration and depends only on the telemetry
                // preference.
                if (telemetryEnabled) {
                    client.reportUsage(userId, installId, userEmail, userRole, version);
                } else {
                    LoggerUtil.info("[JalvezoServer] Usage telemetry disabled by user preference.");
                }
            });

        } catch (Exception e) {
            LoggerUtil.error("[JalvezoServer] Failed to send server signals", e);
        }
    }

    /**
     * Deletes two legacy files and two legacy directories under the OS-specific root; any error is
     * logged as a warning and never propagates.
     */
    private void cleanupLegacyUsageFiles() {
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

    /**
     * Deletes a directory tree under the legacy root; failures on individual paths are ignored and
     * the method never throws.
     */
    private void cleanupLegacyDirectory(String name) {
        try {
            Path directory = legacyConfigRoot().resolve(name);
            if (Files.notExists(directory)) {
                return;
            }
            // Deepest paths first so directories are empty when deleted
            try (var paths = Files.walk(directory)) {
                paths.sorted((left, right) -> right.getNameCount() - left.getNameCount())
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (Exception ignored) {
                            }
                        });
            }
            // Logged once the walk finishes, even if some individual deletions failed and left
            // files behind.
            LoggerUtil.info("[Launch] Removed legacy local directory: " + name);
        } catch (Exception ignored) {
        }
    }

    /**
     * Both the legacy JSON file and its .tmp sibling are removed, so a half-written leftover does
     * not survive the cleanup.
     */
    private List<Path> legacyUsageFiles() {
        Path base = legacyConfigRoot();
        return List.of(
                base.resolve("jalvezo-studio.json"),
                base.resolve("jalvezo-studio.json.tmp")
        );
    }

    /**
     * Chooses the legacy root by OS name: APPDATA\IKubeStudio on Windows, Library/Application
     * Support/JalveZoStudio on macOS, otherwise ~/.jalvezo.
     */
    private Path legacyConfigRoot() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

        // If APPDATA is missing or blank on Windows, control falls through to the ~/.jalvezo
        // default.
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Path.of(appData, "JalveZoStudio");
            }
        } else if (os.contains("mac")) {
            return Path.of(System.getProperty("user.home"),
                    "Library", "Application Support", "JalveZoStudio");
        }

        return Path.of(System.getProperty("user.home"), ".jalvezo");
    }

    /**
     * Detects the active Kubernetes context, ignoring contexts that are not in the configured context list.
     */
    private CompletableFuture<String> detectCurrentContext() {
        // Runs both kubectl queries at once; each failure becomes an empty string so the combine
        // step always runs, and the result is null whenever no valid context is found.
        LoggerUtil.info("[Launch] Detecting active Kubernetes context...");

        CompletableFuture<String> currentContextFuture =
                ProcessRunner.runCommandCapture(List.of("kubectl", "config", "current-context"))
                        .exceptionally(error -> "");

        CompletableFuture<String> contextListFuture =
                ProcessRunner.runCommandCapture(List.of("kubectl", "config", "get-contexts", "-o", "name"))
                        .exceptionally(error -> "");

        // A context counts only if it is the first non-empty line of current-context output, does
        // not start with "error:", and exactly matches a trimmed line of the get-contexts list.
        return currentContextFuture.thenCombine(contextListFuture, (currentOutput, listOutput) -> {
            if (currentOutput == null || currentOutput.isBlank()) {
                LoggerUtil.warn("[Launch] Kubernetes context detection returned no current context.");
                return null;
            }

            // Only the first non-empty trimmed line is used; any later lines are ignored.
            String current = currentOutput.lines()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty())
                    .findFirst()
                    .orElse("");

            if (current.isBlank() || current.startsWith("error:")) {
                LoggerUtil.warn("[Launch] No usable current Kubernetes context is configured.");
                return null;
            }

            String normalizedList = listOutput == null ? "" : listOutput;
            // Exact string match: current "dev" against a list of "dev-a" and "dev" matches;
            // "staging" against the same list does not, and null is returned.
            boolean exists = normalizedList.lines()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty())
                    .anyMatch(context -> context.equals(current));

            if (!exists) {
                LoggerUtil.warn("[Launch] Ignoring stale kube context: " + current);
                return null;
            }

            return current;
        }).exceptionally(error -> {
            // Catches exceptions thrown inside the combine lambda itself, keeping the future from
            // ever failing for the caller's join.
            LoggerUtil.error("[Launch] Failed to detect current Kubernetes context", error);
            return null;
        });
    }

    /**
     * Standard JavaFX launcher; JavaFX then calls start on the FX application thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * In-flight guard so that at most one failure dialog is queued or showing at a time; reset
     * after NoticeDialog.show returns or throws.
     */
    private final java.util.concurrent.atomic.AtomicBoolean failureDialogShowing = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Time of the last dialog shown; starting at 0 ensures the first failure always passes the
     * 5-second window.
     */
    private final java.util.concurrent.atomic.AtomicLong lastFailureDialogAtMs = new java.util.concurrent.atomic.AtomicLong(0L);

    /**
     * Installed both as the process-wide default and on the current thread, which is the FX
     * application thread when called from start.
     */
    private void installGlobalExceptionHandlers() {
        Thread.UncaughtExceptionHandler safeHandler = (thread, throwable) -> {
            LoggerUtil.error("[Fatal] Uncaught exception on thread " + thread.getName(), throwable);
            if (isFailureHandlerError(throwable)) {
                return;
            }
            showStartupFailure("Unexpected application failure", throwable);
        };
        // Any thread without its own handler, including the executor threads used during startup,
        // reports through this handler.
        Thread.setDefaultUncaughtExceptionHandler(safeHandler);
        Thread.currentThread().setUncaughtExceptionHandler(safeHandler);
    }

    /**
     * Detects whether a throwable originates inside the failure-UI handler itself.
     * Prevents infinite re-entry if NoticeDialog construction (or anything under it)
     * throws an uncaught exception — that would otherwise loop forever.
     */
    private boolean isFailureHandlerError(Throwable throwable) {
        // Walks at most 8 levels of the cause chain, which also keeps a cyclic chain from looping
        // forever.
        Throwable cur = throwable;
        int depth = 0;
        // A throwable is treated as coming from the failure path if a message mentions
        // NoticeDialog, a stack frame's class name contains NoticeDialog, or a frame is in a
        // MainApp method whose name contains showStartupFailure.
        while (cur != null && depth++ < 8) {
            String msg = cur.getMessage();
            if (msg != null && msg.contains("NoticeDialog")) {
                return true;
            }
            for (StackTraceElement el : cur.getStackTrace()) {
                if (el.getClassName().contains("NoticeDialog")) {
                    return true;
                }
                if ("com.jalvezo.studio.modules.main.MainApp".equals(el.getClassName())
                        && el.getMethodName().contains("showStartupFailure")) {
                    return true;
                }
            }
            cur = cur.getCause();
        }
        return false;
    }

    /**
     * Catches Throwable, including Errors, so a failing UI step always ends up in the failure
     * dialog rather than escaping the runLater task.
     */
    private void safeStartupStep(String step, Runnable action) {
        try {
            LoggerUtil.info("[Startup] Executing UI step: " + step);
            action.run();
        } catch (Throwable e) {
            LoggerUtil.error("[Startup] UI step failed: " + step, e);
            showStartupFailure("Startup step failed: " + step, e);
        }
    }

    /**
     * Two guards drop extra dialogs: a 5-second throttle and the in-flight flag. Example: a
     * failure at t=1000 ms shows a dialog; another at t=3000 is dropped (2000 < 5000); one at
     * t=7000 passes the throttle but is still dropped if the first dialog's flag has not yet been
     * reset.
     */
    private void showStartupFailure(String title, Throwable throwable) {
        long now = System.currentTimeMillis();
        long prev = lastFailureDialogAtMs.get();
        if (now - prev < 5000) {
            return;
        }
        if (!failureDialogShowing.compareAndSet(false, true)) {
            return;
        }

        // Stamped only after the flag has been claimed, so a failure that is dropped does not push
        // the throttle window forward.
        lastFailureDialogAtMs.set(now);

        // Shows the deepest cause's message, not the top-level wrapper's.
        String message = throwable == null
                ? "Unknown startup failure."
                : rootCauseMessage(throwable);

        // Hiding is itself queued with runLater, so the loading screen closes before the dialog
        // task runs, since both are queued in that order.
        try {
            hideWorkspaceLoading();
        } catch (Throwable ignored) {
            // never recurse into failure handling from inside cleanup
        }

        try {
            Platform.runLater(() -> {
                try {
                    NoticeDialog.show(title, message);
                } catch (Throwable ignored) {
                    // Last-resort: write to stderr only. Do NOT call back into MainApp
                    // (e.g. Platform.exit) — that risks re-entering the failure path.
                    System.err.println("[MainApp] Failed to display error dialog: " + message);
                } finally {
                    // Reset in finally so that a dialog that fails to display does not block every
                    // later failure report.
                    failureDialogShowing.set(false);
                }
            });
        } catch (Throwable ignored) {
            // Covers the case where runLater itself throws and the task above never runs to clear
            // the flag.
            failureDialogShowing.set(false);
        }
    }

    /**
     * Example: a RuntimeException wrapping an IOException("Connection refused") yields "Connection
     * refused"; a root cause with a null or blank message yields its toString instead.
     */
    private String rootCauseMessage(Throwable throwable) {
        Throwable current = throwable;
        // Stops at the first throwable with no cause; current is null afterward only when the
        // argument itself was null.
        while (current != null && current.getCause() != null) {
            current = current.getCause();
        }
        if (current == null) {
            return "Unknown startup failure.";
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.toString() : message;
    }

    /**
     * Reuses an existing screen when one is open, so repeated calls only change the status text;
     * the screen is built on the primaryStage field.
     */
    private void showWorkspaceLoading(String status) {
        Platform.runLater(() -> {
            // Only touched inside runLater, so creation and the null check run on the FX thread
            // and cannot race.
            if (workspaceLoadingScreen == null) {
                        workspaceLoadingScreen = new WorkspaceLoadingScreen(primaryStage);
            }
            workspaceLoadingScreen.setStatus(status);
            workspaceLoadingScreen.show();
        });
    }

    /**
     * Does nothing when no screen exists, so updates queued after a hide are dropped instead of
     * reopening the screen.
     */
    private void updateWorkspaceLoading(String status) {
        Platform.runLater(() -> {
            if (workspaceLoadingScreen != null) {
                workspaceLoadingScreen.setStatus(status);
            }
        });
    }

    /**
     * Closing is queued like the other loading-screen operations, so it runs after any show or
     * update that was queued before it.
     */
    private void hideWorkspaceLoading() {
        Platform.runLater(() -> {
            if (workspaceLoadingScreen != null) {
                WorkspaceLoadingScreen screen = workspaceLoadingScreen;
                // Cleared before close so that a later showWorkspaceLoading builds a new screen
                // instead of reusing the closing one.
                workspaceLoadingScreen = null;
                screen.close(null);
            }
        });
    }
}
