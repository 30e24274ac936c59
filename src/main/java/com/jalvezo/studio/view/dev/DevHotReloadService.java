/*
 * Gives a JavaFX scene reload shortcuts and, in development mode, a filesystem watcher that
 * re-applies changed CSS. install replaces any earlier singleton, snapshots the scene's stylesheet
 * list and binds F5, Shortcut+R and Shortcut+Shift+R. Only when isDevMode is true does it also
 * scan local resource folders, start a daemon watch thread and add a clickable badge. Every reload
 * rebuilds the stylesheet list from the snapshot, pointing each entry at a same-named file on disk
 * when one exists and adding a timestamp query outside archives, then shows a fading toast in the shell container.
 * stop closes the watch service, which ends the watch thread.
 */
package com.jalvezo.studio.view.dev;

import com.jalvezo.studio.core.logging.LoggerUtil;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Development-mode engine for live hot-reloading of JavaFX styling and views.
 * <ul>
 * <li>Watches local filesystem resources folders for CSS changes and reloads them instantly without a restart.</li>
 * <li>Provides global keyboard shortcuts (F5, Ctrl+R, Ctrl+Shift+R) to force reload views and styles.</li>
 * <li>Injects elegant floating dev mode HUD notifications.</li>
 * </ul>
 */
public class DevHotReloadService {

    /**
     * Most recently installed service; volatile so that getInstance on any thread sees the
     * instance written by install.
     */
    private static volatile DevHotReloadService instance;

    private final Stage stage;
    private final Scene scene;
    private final StackPane shellContainer;
    private final Runnable refreshViewAction;

    private final List<Path> watchedPaths = new ArrayList<>();
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Stylesheet URLs as they were at construction; every reload derives from this list rather
     * than from the scene's current list, so timestamp queries never pile up.
     */
    private final List<String> originalStylesheets = new ArrayList<>();

    private WatchService watchService;
    private Thread watcherThread;
    /**
     * Time of the last file-triggered reload, used only for debouncing in watchLoop; starting at 0
     * lets the first event always pass.
     */
    private long lastReloadTimestamp = 0L;

    /**
     * The toast currently on screen, or null; each new notification replaces it.
     */
    private HBox hudNotificationNode;

    /**
     * Key filter and badge added by this instance, kept so that a later install on the same
     * scene can remove them.
     */
    private EventHandler<KeyEvent> keyFilter;
    private HBox devBadge;

    private DevHotReloadService(Stage stage, Scene scene, StackPane shellContainer, Runnable refreshViewAction) {
        this.stage = stage;
        this.scene = scene;
        this.shellContainer = shellContainer;
        this.refreshViewAction = refreshViewAction;
        // Must be captured before any reload, because a reload replaces the scene's list with
        // rewritten URLs.
        this.originalStylesheets.addAll(scene.getStylesheets());
    }

    /**
     * Checks if the studio application is running in local development mode.
     * Detects system properties or environment variables.
     */
    public static boolean isDevMode() {
        // True when any one flag is set: Boolean.getBoolean reads JVM system properties such as
        // -Ddev=true, while the getenv checks compare environment variables case-insensitively and
        // treat an unset variable as false.
        return Boolean.getBoolean("dev")
                || Boolean.getBoolean("jalvezo.dev")
                || "true".equalsIgnoreCase(System.getenv("JALVEZO_DEV"))
                || "dev".equalsIgnoreCase(System.getenv("JALVEZO_ENV"))
                || "local".equalsIgnoreCase(System.getenv("JALVEZO_PROFILE"));
    }

    /**
     * Activates keyboard shortcuts and dev mode resource watching if applicable.
     * Safe to call multiple times; a previously installed instance is stopped first.
     */
    public static synchronized DevHotReloadService install(Stage stage, Scene scene, StackPane shellContainer, Runnable refreshViewAction) {
        // Stopping first closes the previous watch service and ends its watcher thread before the
        // new instance registers its own.
        if (instance != null) {
            instance.stop();
            if (instance.scene == scene && instance.keyFilter != null) {
                scene.removeEventFilter(KeyEvent.KEY_PRESSED, instance.keyFilter);
            }
            if (instance.devBadge != null && instance.shellContainer == shellContainer) {
                shellContainer.getChildren().remove(instance.devBadge);
            }
        }
        instance = new DevHotReloadService(stage, scene, shellContainer, refreshViewAction);
        instance.initialize();
        return instance;
    }

    public static DevHotReloadService getInstance() {
        return instance;
    }

    private void initialize() {
        // Always bind standard hot reload hotkeys (can be used in production to refresh views)
        installKeybindings();

        // Outside dev mode watchedPaths stays empty, so a reload only reattaches the original URLs
        // with a fresh timestamp, archive entries excepted.
        if (!isDevMode()) {
            LoggerUtil.info("[Dev] Standard production mode active (F5 available for view refresh).");
            return;
        }

        LoggerUtil.info("[Dev] \u26a1 Dev mode active. Initializing live hot-reload engine...");
        discoverResourceDirectories();
        startFileSystemWatcher();
        attachDevBadge();
    }

    private void installKeybindings() {
        // An event filter runs in the capture phase before any node sees the key, and consuming
        // the event keeps focused controls from also handling these keys.
        keyFilter = event -> {
            boolean isF5 = event.getCode() == KeyCode.F5;
            // SHORTCUT_DOWN stands for Ctrl or Cmd depending on the platform; because match
            // requires unspecified modifiers to be up, Shortcut+Shift+R fails isCtrlR and needs
            // its own combination.
            boolean isCtrlR = new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN).match(event);
            boolean isCtrlShiftR = new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN).match(event);

            if (isF5 || isCtrlR || isCtrlShiftR) {
                event.consume();
                // Key filters run on the FX application thread, so the reload may change the scene
                // directly.
                triggerHotReload(true);
            }
        };
        scene.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
    }

    private void discoverResourceDirectories() {
        // The candidates are relative to the working directory, so folders are only found when the
        // app is launched from the module directory or its parent.
        String userDir = System.getProperty("user.dir", ".");
        Path base = Path.of(userDir);

        // Candidate paths for stylesheets to monitor (both in development workspace parent and module directory)
        List<Path> candidateRoots = List.of(
                base.resolve("src/main/resources"),
                base.resolve("jalvezo-studio-desktop/src/main/resources"),
                base.resolve("target/classes"),
                base.resolve("jalvezo-studio-desktop/target/classes")
        );

        // Missing roots are skipped; a folder reached from two roots is kept once by the contains
        // checks.
        for (Path root : candidateRoots) {
            if (Files.exists(root) && Files.isDirectory(root)) {
                registerDirectoryTree(root);
            }
        }

        LoggerUtil.info("[Dev] \u26a1 Watched stylesheet locations: " + watchedPaths.size() + " directories.");
    }

    private void registerDirectoryTree(Path root) {
        try (Stream<Path> stream = Files.walk(root)) {
            // Every folder named css, styles or resources at any depth under the root is
            // collected.
            stream.filter(Files::isDirectory)
                    .forEach(dir -> {
                        // Target directories specifically containing styles
                        String name = dir.getFileName() != null ? dir.getFileName().toString() : "";
                        if (name.equals("css") || name.equals("styles") || name.equals("resources")) {
                            if (!watchedPaths.contains(dir)) {
                                watchedPaths.add(dir);
                            }
                        }
                    });
            
            // Also register root folder to cover loose files
            if (!watchedPaths.contains(root)) {
                // Files.walk yields the root first, so a root that is itself named resources is
                // listed before its subfolders, while target/classes is appended after its css
                // folders; this order decides lookup precedence in resolveLatestStylesheetUrl.
                watchedPaths.add(root);
            }
        } catch (Exception e) {
            // A scan failure only skips that root; folders already collected from it stay in the
            // list.
            LoggerUtil.warn("[Dev] Failed to scan resources directory " + root + ": " + e.getMessage());
        }
    }

    private void startFileSystemWatcher() {
        // With nothing to watch, running stays false and no thread is created.
        if (watchedPaths.isEmpty()) {
            LoggerUtil.warn("[Dev] No resource directories detected for hot-reloading.");
            return;
        }

        try {
            watchService = FileSystems.getDefault().newWatchService();
            for (Path dir : watchedPaths) {
                // Registration is not recursive: only these exact folders report events, and a
                // subfolder created later is not watched.
                dir.register(watchService, 
                        StandardWatchEventKinds.ENTRY_MODIFY, 
                        StandardWatchEventKinds.ENTRY_CREATE);
            }

            // running is set before the thread starts so that watchLoop does not exit on its first
            // check.
            running.set(true);
            watcherThread = new Thread(this::watchLoop, "jalvezo-dev-hot-reload-watcher");
            // As a daemon, the watcher never keeps the JVM alive on its own.
            watcherThread.setDaemon(true);
            watcherThread.start();

            LoggerUtil.info("[Dev] \u26a1 Background stylesheet watcher started successfully.");
        } catch (IOException e) {
            // A failure here leaves dev mode without file watching, while the keybindings still
            // work.
            LoggerUtil.error("[Dev] Failed to start watch service for hot-reload", e);
        }
    }

    private void watchLoop() {
        while (running.get() && watchService != null) {
            WatchKey key;
            try {
                // take blocks until a key is signalled; when stop closes the service, take throws
                // ClosedWatchServiceException and the loop ends.
                key = watchService.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ClosedWatchServiceException e) {
                return;
            }

            for (WatchEvent<?> event : key.pollEvents()) {
                // Get the filename which changed
                Path changed = (Path) event.context();
                
                if (changed != null && changed.toString().endsWith(".css")) {
                    long now = System.currentTimeMillis();
                    // Debounce rapid successive file events (e.g. saving a file triggers modify and metadata)
                    if (now - lastReloadTimestamp > 120L) {
                        lastReloadTimestamp = now;
                        // Scene stylesheets and nodes are changed on the FX thread;
                        // reloadStylesheets always rebuilds every sheet, and the changed name only
                        // labels the toast.
                        Platform.runLater(() -> {
                            LoggerUtil.info("[Dev] \u26a1 Detected CSS change: " + changed + " \u2192 reloading styles.");
                            reloadStylesheets(changed.toString());
                        });
                    }
                }
            }

            // reset re-arms the key for further events; false means the folder can no longer be
            // watched, and only that folder stops reporting while the loop keeps serving the rest.
            key.reset();
        }
    }

    /**
     * Forces a total refresh of the scene styling and re-renders the active view.
     * 
     * @param reloadView true to trigger the view reload/refresh hook (useful for structural views/layouts).
     */
    public synchronized void triggerHotReload(boolean reloadView) {
        // The measured time covers both the style reload and the view refresh.
        long start = System.currentTimeMillis();
        
        // 1. Reload style files
        reloadStylesheets(null);
        
        // 2. Reload current views / navigation if requested
        if (reloadView && refreshViewAction != null) {
            try {
                refreshViewAction.run();
            } catch (Exception e) {
                // A failing refresh is logged, the reloaded styles stay in place and the success
                // toast is still shown.
                LoggerUtil.warn("[Dev] Failed to refresh active view during hot-reload: " + e.getMessage());
            }
        }
        
        long elapsed = System.currentTimeMillis() - start;
        // This toast replaces the one reloadStylesheets just showed, because showNotification
        // removes any visible toast first.
        showNotification("\u26a1 Reloaded (" + elapsed + "ms)", false);
    }

    /**
     * Directly forces JavaFX to discard cached stylesheets and inject the modified versions from disk.
     */
    public synchronized void reloadStylesheets(String sourceFileTrigger) {
        try {
            long start = System.currentTimeMillis();
            List<String> sheetsToApply = new ArrayList<>();
            // One timestamp serves the whole batch, so every sheet in a pass gets the same t
            // value.
            long cacheBuster = System.currentTimeMillis();

            // For each original stylesheet, compute the URL pointing directly to the local filesystem
            for (String original : originalStylesheets) {
                String reloadedUrl = resolveLatestStylesheetUrl(original, cacheBuster);
                sheetsToApply.add(reloadedUrl);
            }

            // Order follows originalStylesheets, so later sheets still override earlier ones as
            // before the reload.
            scene.getStylesheets().clear();
            scene.getStylesheets().addAll(sheetsToApply);

            // Force a CSS and layout pass on the root
            if (scene.getRoot() != null) {
                // applyCss and layout apply the new styles at once instead of waiting for the next
                // pulse.
                scene.getRoot().applyCss();
                scene.getRoot().layout();
            }

            long elapsed = System.currentTimeMillis() - start;
            String label = sourceFileTrigger != null
                    ? "\u26a1 Hot Reloaded: " + sourceFileTrigger + " (" + elapsed + "ms)"
                    : "\u26a1 Styles Reloaded (" + elapsed + "ms)";
            
            showNotification(label, false);
            LoggerUtil.info("[Dev] " + label);
        } catch (Exception e) {
            // Errors are logged and shown as a red toast rather than thrown back to the key
            // handler or the watcher.
            LoggerUtil.error("[Dev] Failed to reload stylesheets", e);
            showNotification("\u274c Reload Error: " + e.getMessage(), true);
        }
    }

    /**
     * Reroutes an original stylesheet URI to the first file with the same name found in the watched
     * directories, if any. Appends a cache-buster query parameter, except to archive entries, to ensure JavaFX reloads the stylesheet.
     */
    private String resolveLatestStylesheetUrl(String originalUri, long timestamp) {
        // Strips the path and then the query to get a bare name, so
        // jar:file:/app.jar!/css/theme.css?t=1 becomes theme.css; a URI with no separator is used
        // whole.
        String fileName = originalUri;
        int lastSlash = Math.max(originalUri.lastIndexOf('/'), originalUri.lastIndexOf('\\'));
        if (lastSlash >= 0) {
            fileName = originalUri.substring(lastSlash + 1);
        }
        
        // Strip query params from the filename if present
        if (fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf('?'));
        }

        // 1. Look for direct matches in our monitored local filesystem directories
        for (Path dir : watchedPaths) {
            // The first match in watchedPaths order wins when two watched folders hold the same
            // file name.
            Path diskFile = dir.resolve(fileName);
            if (Files.exists(diskFile) && Files.isRegularFile(diskFile)) {
                // toUri produces a file: URL that JavaFX loads straight from disk instead of from
                // the packaged copy.
                return diskFile.toUri().toString() + "?t=" + timestamp;
            }
        }

        // Archive entries are returned without a query, since the query would become part of the
        // entry name.
        if (originalUri.startsWith("jar:")) {
            return originalUri.contains("?") ? originalUri.substring(0, originalUri.indexOf('?')) : originalUri;
        }

        // 2. Fallback: remove old query parameters, append timestamp
        if (originalUri.contains("?")) {
            // Everything after the first question mark is dropped, so app.css?t=5 with timestamp 9
            // becomes app.css?t=9 and any other query parameters are lost.
            return originalUri.substring(0, originalUri.indexOf('?')) + "?t=" + timestamp;
        }
        return originalUri + "?t=" + timestamp;
    }

    private void attachDevBadge() {
        // A null container disables both the badge and all toasts, while reloads still run.
        if (shellContainer == null) {
            return;
        }
        
        Label badgeLabel = new Label("\u26a1 DEV [F5]");
        badgeLabel.setStyle("-fx-text-fill: #38bdf8; -fx-font-size: 11px; -fx-font-weight: bold; -fx-font-family: monospace;");
        
        HBox badge = new HBox(badgeLabel);
        badge.setAlignment(Pos.CENTER);
        badge.setPadding(new Insets(4, 10, 4, 10));
        badge.setStyle("-fx-background-color: rgba(15, 23, 42, 0.85); -fx-background-radius: 999px; -fx-border-color: rgba(56, 189, 248, 0.5); -fx-border-radius: 999px; -fx-border-width: 1px; -fx-cursor: hand;");
        
        // Allow individual click to trigger a force hot-reload
        badge.setOnMouseClicked(e -> triggerHotReload(true));
        
        StackPane.setAlignment(badge, Pos.TOP_RIGHT);
        StackPane.setMargin(badge, new Insets(10, 16, 0, 0));
        // With pick-on-bounds, clicks anywhere in the pill's rectangle, padding included, reach
        // the badge.
        badge.setPickOnBounds(true);
        
        // As the last child, the badge is drawn above the shell content in the StackPane.
        shellContainer.getChildren().add(badge);
        devBadge = badge;
    }

    private void showNotification(String text, boolean error) {
        if (shellContainer == null) {
            return;
        }
        
        // Clean prior toast if active
        if (hudNotificationNode != null) {
            // Only one toast is visible at a time; the old toast's animation keeps running but has
            // nothing left on screen.
            shellContainer.getChildren().remove(hudNotificationNode);
            hudNotificationNode = null;
        }

        Label label = new Label(text);
        String textColor = error ? "#f87171" : "#34d399";
        String borderColor = error ? "rgba(248, 113, 113, 0.5)" : "rgba(52, 211, 153, 0.5)";
        
        label.setStyle("-fx-text-fill: " + textColor + "; -fx-font-size: 12px; -fx-font-weight: bold; -fx-font-family: system-ui, sans-serif;");
        
        HBox toast = new HBox(label);
        toast.setAlignment(Pos.CENTER);
        toast.setPadding(new Insets(6, 14, 6, 14));
        toast.setStyle("-fx-background-color: rgba(15, 23, 42, 0.92); -fx-background-radius: 999px; -fx-border-color: " + borderColor + "; -fx-border-radius: 999px; -fx-border-width: 1px; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.35), 8, 0, 0, 2);");
        // Mouse-transparent, so the toast never blocks clicks on the badge or on the content
        // beneath it.
        toast.setMouseTransparent(true);
        
        StackPane.setAlignment(toast, Pos.TOP_CENTER);
        StackPane.setMargin(toast, new Insets(12, 0, 0, 0));
        
        shellContainer.getChildren().add(toast);
        hudNotificationNode = toast;

        // Fade sequence: Fade in -> Stay -> Fade out -> Destroy
        FadeTransition fadeIn = new FadeTransition(Duration.millis(120), toast);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);

        // The total lifetime is 120 + 1800 + 250 = 2170 ms before removal.
        PauseTransition stay = new PauseTransition(Duration.millis(1800));

        FadeTransition fadeOut = new FadeTransition(Duration.millis(250), toast);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> {
            shellContainer.getChildren().remove(toast);
            // The identity check stops an older toast's finish handler from clearing the reference
            // to a newer toast that replaced it.
            if (hudNotificationNode == toast) {
                hudNotificationNode = null;
            }
        });

        SequentialTransition sequence = new SequentialTransition(fadeIn, stay, fadeOut);
        sequence.play();
    }

    /**
     * Closing the service wakes a blocked take, the interrupt covers a thread between calls, and
     * running false ends the loop at its next check. Keybindings, the badge and any toast stay in
     * place.
     */
    public void stop() {
        running.set(false);
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException ignored) {
            }
            watchService = null;
        }
        if (watcherThread != null) {
            watcherThread.interrupt();
            watcherThread = null;
        }
    }
}
