/*
 * Hosts an interactive shell inside a JavaFX pane: a local HTML terminal page in a WebView draws
 * the screen, and a TerminalProcess runs the shell. Shell output arrives through process
 * callbacks, is moved onto the FX thread, Base64-encoded and passed to the page's writeToTerm
 * function. It is held in pendingOutput until the page reports readiness through the javaBridge
 * object. Keystrokes flow back through TerminalBridge.onInput to the process. The shell only
 * starts once the page reports its size in onReady, and sessionGeneration tags every session so
 * that callbacks from a stopped one are dropped. Toolbar buttons, preset buttons and Ctrl
 * shortcuts all work on shared state: font size, preset mode and a pending initial command.
 */
package com.jalvezo.studio.view.component.terminal;

import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import netscape.javascript.JSObject;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class TerminalPane extends BorderPane {

    /**
     * Chooses which built-in preset list renderPresets shows; the display name is carried for
     * callers and is not read in this class.
     */
    public enum PresetMode {
        HOST_DIAGNOSTICS("Host Diagnostics"),
        CONTAINER_EXEC("Container Shell");

        private final String displayName;
        PresetMode(String displayName) {
            this.displayName = displayName;
        }
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * One preset button: label is the button text, command is what runPreset types into the shell,
     * and a null tooltip means the button gets none.
     */
    public record TerminalPreset(String label, String command, String tooltip) {
        /**
         * Builds the tooltip from the command, so ("ls", "ls -l") gets the tooltip "Run: ls -l".
         */
        public TerminalPreset(String label, String command) {
            this(label, command, "Run: " + command);
        }
    }

    /**
     * Presets for the host shell itself, shown while the mode is HOST_DIAGNOSTICS; List.of makes
     * the list immutable and shared by every pane.
     */
    private static final List<TerminalPreset> HOST_PRESETS = List.of(
        new TerminalPreset("kubectl get pods -A", "kubectl get pods -A", "List pods across all namespaces"),
        new TerminalPreset("kubectl get svc -A", "kubectl get svc -A", "List services across all namespaces"),
        new TerminalPreset("kubectl get events", "kubectl get events --sort-by=.metadata.creationTimestamp", "Stream recent cluster events"),
        new TerminalPreset("kubectl top nodes", "kubectl top nodes", "Display Node CPU & memory metrics"),
        new TerminalPreset("kubectl top pods -A", "kubectl top pods -A", "Display Pod CPU & memory metrics"),
        new TerminalPreset("docker ps", "docker ps", "List running Docker containers"),
        new TerminalPreset("docker images", "docker images", "List local Docker images")
    );

    /**
     * Presets meant to be typed inside a container shell, shown while the mode is CONTAINER_EXEC.
     */
    private static final List<TerminalPreset> CONTAINER_EXEC_PRESETS = List.of(
        new TerminalPreset("ls -la", "ls -la", "List all directory contents with details & permissions"),
        new TerminalPreset("pwd", "pwd", "Print current working directory"),
        new TerminalPreset("whoami", "whoami", "Display effective user name"),
        new TerminalPreset("env", "env", "Print environment variables"),
        new TerminalPreset("ps aux", "ps aux", "List running container processes"),
        new TerminalPreset("df -h", "df -h", "Display mounted disk and filesystem usage"),
        new TerminalPreset("uname -a", "uname -a", "Display kernel architecture & system release"),
        new TerminalPreset("cat /etc/os-release", "cat /etc/os-release", "Display container OS distribution details"),
        new TerminalPreset("cat /etc/hosts", "cat /etc/hosts", "Display container DNS & network host mappings")
    );

    @FXML
    private Label titleLabel;

    @FXML
    private StackPane terminalContainer;

    @FXML
    private WebView terminalWebView;

    @FXML
    private Button clearBtn;

    @FXML
    private Button stopBtn;

    @FXML
    private Button copyAllBtn;

    @FXML
    private Button zoomInBtn;

    @FXML
    private Button zoomOutBtn;

    @FXML
    private Button zoomResetBtn;

    @FXML
    private FlowPane presetsFlowPane;

    @FXML
    private Label sessionStatusLabel;

    @FXML
    private Label sessionMetaLabel;

    @FXML
    private FontIcon icon;

    @FXML
    private HBox containerSwitchBox;

    @FXML
    private ComboBox<String> containerComboBox;

    /**
     * Callback that setContainers installs; the combo box handler calls it with the newly chosen
     * container name.
     */
    private Consumer<String> onContainerSwitched;
    /**
     * True while setContainers fills the combo box, so that setting its items and value does not
     * fire onContainerSwitched as if the user had picked a container.
     */
    private boolean suppressContainerSwitchEvent = false;

    private PresetMode activePresetMode = PresetMode.HOST_DIAGNOSTICS;

    /**
     * Terminal font size in points, always kept between MIN_FONT_SIZE and MAX_FONT_SIZE by
     * updateFontSize; 13 is also the 100% reference used for the zoom label.
     */
    private int currentFontSize = 13;
    private static final int MIN_FONT_SIZE = 9;
    private static final int MAX_FONT_SIZE = 24;

    /**
     * The running shell process, replaced by a new instance on each startShell; it stays non-null
     * after stop, so callers also check isAlive.
     */
    private TerminalProcess terminal;
    /**
     * Command to type once the shell is live; runPendingInitialCommand consumes it and sets it
     * back to null, so each command is sent once.
     */
    private String pendingInitialCommand;
    // Bumped on every stop/start so callbacks from an older shell session are ignored
    private int sessionGeneration;

    /**
     * Set once the page calls onReady and never cleared; until then PTY output is queued rather
     * than written.
     */
    private boolean xtermReady = false;
    /**
     * True only between a matching handleShellStarted and the next stop, start or exit;
     * sendCommand and setInitialCommand use it to choose between sending now and deferring.
     */
    private boolean shellStarted = false;
    /**
     * Base64 chunks received before the page was ready, or whose write failed, replayed in arrival
     * order by flushPendingOutput.
     */
    private final List<String> pendingOutput = new ArrayList<>();
    private final TerminalBridge javaBridge = new TerminalBridge();
    /**
     * Terminal size in columns and rows handed to TerminalProcess.start; the defaults apply only
     * until the page reports its real size.
     */
    private int currentCols = 100;
    private int currentRows = 30;

    /**
     * Working directory for every shell this pane starts, taken from the user.home property and
     * shown by updateMeta.
     */
    private Path currentDirectory = Paths.get(System.getProperty("user.home")).toAbsolutePath().normalize();

    /**
     * Loading the FXML with this object as both root and controller injects the fields and then
     * calls initialize; a missing or broken layout file becomes an unchecked exception, so
     * construction fails outright.
     */
    public TerminalPane() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/component/terminal/TerminalPane.fxml"));
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load TerminalPane.fxml", e);
        }
    }

    /**
     * Called by FXMLLoader after injection. setupWebView comes last because it starts loading the
     * page, which ends in onReady and the first shell start.
     */
    @FXML
    private void initialize() {
        if (stopBtn != null) {
            stopBtn.getStyleClass().add("terminal-stop-btn");
            stopBtn.setCursor(Cursor.HAND);
            stopBtn.setFocusTraversable(false);
            stopBtn.setMinWidth(Region.USE_PREF_SIZE);
            stopBtn.setTooltip(TooltipSupport.create("Restart terminal session", stopBtn));
            // The note is passed but restartShell does not use it; the restart is stop, clear,
            // then a fresh startShell.
            stopBtn.setOnAction(e -> restartShell("Shell restarted"));
        }
        if (zoomResetBtn != null) {
            zoomResetBtn.getStyleClass().add("terminal-zoom-reset");
            zoomResetBtn.setCursor(Cursor.HAND);
            zoomResetBtn.setFocusTraversable(false);
            zoomResetBtn.setMinWidth(Region.USE_PREF_SIZE);
            zoomResetBtn.setTooltip(TooltipSupport.create("Reset zoom (Ctrl 0)", zoomResetBtn));
            // 13 is the same default that currentFontSize starts at, so this resets the view to
            // 100%.
            zoomResetBtn.setOnAction(e -> updateFontSize(13));
        }
        if (clearBtn != null) {
            clearBtn.setCursor(Cursor.HAND);
            clearBtn.setFocusTraversable(false);
            clearBtn.setMinWidth(Region.USE_PREF_SIZE);
            clearBtn.setTooltip(TooltipSupport.create("Clear terminal output", clearBtn));
            clearBtn.setOnAction(e -> clearTerminal());
        }
        if (copyAllBtn != null) {
            copyAllBtn.setCursor(Cursor.HAND);
            copyAllBtn.setFocusTraversable(false);
            copyAllBtn.setMinWidth(Region.USE_PREF_SIZE);
            copyAllBtn.setTooltip(TooltipSupport.create("Copy full terminal buffer", copyAllBtn));
            copyAllBtn.setOnAction(e -> copyBufferToClipboard());
        }
        if (zoomInBtn != null) {
            zoomInBtn.setCursor(Cursor.HAND);
            zoomInBtn.setFocusTraversable(false);
            zoomInBtn.setMinWidth(Region.USE_PREF_SIZE);
            zoomInBtn.setTooltip(TooltipSupport.create("Zoom in (Ctrl +)", zoomInBtn));
            zoomInBtn.setOnAction(e -> updateFontSize(currentFontSize + 1));
        }
        if (zoomOutBtn != null) {
            zoomOutBtn.setCursor(Cursor.HAND);
            zoomOutBtn.setFocusTraversable(false);
            zoomOutBtn.setMinWidth(Region.USE_PREF_SIZE);
            zoomOutBtn.setTooltip(TooltipSupport.create("Zoom out (Ctrl -)", zoomOutBtn));
            zoomOutBtn.setOnAction(e -> updateFontSize(currentFontSize - 1));
        }

        if (containerComboBox != null) {
            containerComboBox.setOnAction(e -> {
                // Ignores the action events raised while setContainers changes the items and value
                // in code.
                if (suppressContainerSwitchEvent) return;
                String selected = containerComboBox.getValue();
                if (selected != null && onContainerSwitched != null) {
                    onContainerSwitched.accept(selected);
                }
            });
        }

        renderPresets();
        // Registered as an event filter rather than a handler, so the zoom shortcuts are seen
        // before the WebView gets the key and are consumed there.
        addEventFilter(KeyEvent.KEY_PRESSED, this::handleKeyPressed);
        updateMeta();
        applyStatus("Booting", "terminal-status-busy");
        setupWebView();
    }

    /**
     * The callback is stored even when the switch box is missing. The switcher is shown only for
     * two or more containers; with zero or one it is hidden and setManaged(false) removes it from
     * layout. A missing or unknown active container falls back to the first entry.
     */
    public void setContainers(List<String> containers, String activeContainer, Consumer<String> onSwitchContainer) {
        this.onContainerSwitched = onSwitchContainer;
        if (containerSwitchBox == null || containerComboBox == null) return;

        if (containers != null && containers.size() > 1) {
            // The flag is set around the fill so the programmatic value change is not reported as
            // a user switch.
            suppressContainerSwitchEvent = true;
            containerComboBox.getItems().setAll(containers);
            if (activeContainer != null && containers.contains(activeContainer)) {
                containerComboBox.setValue(activeContainer);
            } else if (!containers.isEmpty()) {
                containerComboBox.setValue(containers.get(0));
            }
            suppressContainerSwitchEvent = false;

            containerSwitchBox.setVisible(true);
            containerSwitchBox.setManaged(true);
        } else {
            containerSwitchBox.setVisible(false);
            containerSwitchBox.setManaged(false);
        }
    }

    /**
     * Ends the current session, clears the screen, writes an optional banner, then starts a new
     * shell that will type newCommand once it reports started.
     */
    public void restartWithCommand(String note, String newCommand) {
        stop();
        clearTerminal();
        applyStatus("Connecting", "terminal-status-busy");

        if (note != null && !note.isBlank() && terminalWebView != null) {
            // Uses CR LF because the terminal expects carriage returns; a note of "Pod web" shows
            // as a blank line, "=== Pod web ===" and two blank lines.
            String banner = "\r\n=== " + note + " ===\r\n\r\n";
            String b64 = Base64.getEncoder().encodeToString(banner.getBytes());
            try {
                // Base64 text contains no quote characters, so it cannot end the single-quoted
                // script literal early whatever the banner holds; script errors are swallowed,
                // since the banner is only cosmetic.
                terminalWebView.getEngine().executeScript("writeToTerm('" + b64 + "')");
            } catch (Exception e) {
            }
        }

        // Set after stop so the old session cannot consume it; handleShellStarted for the new
        // generation sends it.
        pendingInitialCommand = newCommand;
        startShell();
    }

    /**
     * Binds the Java bridge each time a page load succeeds. That has to happen before the page's
     * script can call onReady, which is what triggers the first shell start.
     */
    private void setupWebView() {
        if (terminalWebView == null) return;

        WebEngine engine = terminalWebView.getEngine();
        engine.setJavaScriptEnabled(true);

        engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                try {
                    JSObject window = (JSObject) engine.executeScript("window");
                    // Exposes the TerminalBridge as window.javaBridge, through which the page
                    // reports readiness, input and resizes. The page holds it only weakly, so the
                    // pane keeps it in a field.
                    window.setMember("javaBridge", javaBridge);
                    syncThemeWithEngine(engine);
                } catch (Exception ex) {
                    System.err.println("Failed to bind javaBridge: " + ex.getMessage());
                }
            }
        });

        // Re-syncs the theme when the pane joins a scene and whenever that scene's root is
        // replaced, so a theme switch done by swapping roots reaches the terminal page.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.rootProperty().addListener((robs, oldRoot, newRoot) -> syncTheme());
                syncTheme();
            }
        });

        // If the page resource is missing, nothing loads: onReady never fires, no shell is started
        // and output stays queued.
        URL htmlUrl = getClass().getResource("/terminal/terminal.html");
        if (htmlUrl != null) {
            engine.load(htmlUrl.toExternalForm());
        }
    }

    /**
     * Falls back to the Feather terminal icon when no icon is given, and moves to container
     * presets when the title or the pending command looks like a container exec.
     */
    public void setTitle(String title, Ikon iconCode) {
        if (titleLabel != null) titleLabel.setText(title);
        if (icon != null) {
            if (iconCode != null) icon.setIconCode(iconCode);
            else icon.setIconCode(Feather.TERMINAL);
        }
        // The check uses the command already pending, so calling setInitialCommand before setTitle
        // still lets the command decide the mode.
        if (title != null && isContainerContext(title, pendingInitialCommand)) {
            setPresetMode(PresetMode.CONTAINER_EXEC);
        }
    }

    /**
     * An icon literal the icon font cannot resolve throws, and the catch shows the default
     * terminal icon instead.
     */
    public void setTitle(String title, String iconLiteral) {
        if (titleLabel != null) titleLabel.setText(title);
        if (icon != null && iconLiteral != null) {
            try {
                icon.setIconLiteral(iconLiteral);
            } catch (Exception ex) {
                icon.setIconCode(Feather.TERMINAL);
            }
        }
        if (title != null && isContainerContext(title, pendingInitialCommand)) {
            setPresetMode(PresetMode.CONTAINER_EXEC);
        }
    }

    /**
     * Only ever switches the mode toward CONTAINER_EXEC, never back. If the shell is already live
     * the command is sent straight away; otherwise it waits for handleShellStarted.
     */
    public void setInitialCommand(String command) {
        this.pendingInitialCommand = command;

        if (command != null && isContainerContext(titleLabel != null ? titleLabel.getText() : null, command)) {
            setPresetMode(PresetMode.CONTAINER_EXEC);
        }

        if (shellStarted && terminal != null && terminal.isAlive()) {
            runPendingInitialCommand();
        }
    }

    /**
     * A blank or null command is ignored. Before the shell is live the command becomes the pending
     * initial command, replacing any earlier pending one rather than queuing behind it.
     */
    public void sendCommand(String command) {
        if (command == null || command.isBlank()) return;

        if (shellStarted && terminal != null && terminal.isAlive()) {
            try {
                // Appends a newline only when one is missing, so "ls" and "ls\n" both run once.
                terminal.send(command.endsWith("\n") ? command : command + "\n");
                focusTerminal();
            } catch (IOException e) {
                System.err.println("Failed to send command to terminal: " + e.getMessage());
            }
        } else {
            setInitialCommand(command);
        }
    }

    /**
     * A null mode is treated as HOST_DIAGNOSTICS; every call rebuilds the preset bar.
     */
    public void setPresetMode(PresetMode mode) {
        if (mode == null) mode = PresetMode.HOST_DIAGNOSTICS;
        this.activePresetMode = mode;
        renderPresets();
    }

    public PresetMode getPresetMode() {
        return activePresetMode;
    }

    /**
     * Replaces the bar with caller-supplied presets and adds no mode-switch button; any later
     * setPresetMode or switch click rebuilds the built-in lists over them.
     */
    public void setPresets(List<TerminalPreset> presets) {
        if (presetsFlowPane == null) return;
        presetsFlowPane.getChildren().clear();
        if (presets == null || presets.isEmpty()) return;
        for (TerminalPreset preset : presets) {
            Button btn = new Button(preset.label());
            btn.getStyleClass().add("terminal-preset-btn");
            btn.setCursor(Cursor.HAND);
            btn.setFocusTraversable(false);
            if (preset.tooltip() != null) {
                btn.setTooltip(TooltipSupport.create(preset.tooltip(), btn));
            }
            btn.setOnAction(e -> runPreset(preset.command()));
            presetsFlowPane.getChildren().add(btn);
        }
    }

    /**
     * Rebuilds the bar from the list for the active mode, then appends a switch button whose label
     * and tooltip name the other mode.
     */
    private void renderPresets() {
        if (presetsFlowPane == null) return;
        presetsFlowPane.getChildren().clear();

        List<TerminalPreset> presets = (activePresetMode == PresetMode.CONTAINER_EXEC)
                ? CONTAINER_EXEC_PRESETS
                : HOST_PRESETS;

        for (TerminalPreset preset : presets) {
            Button btn = new Button(preset.label());
            btn.getStyleClass().add("terminal-preset-btn");
            btn.setCursor(Cursor.HAND);
            btn.setFocusTraversable(false);
            if (preset.tooltip() != null) {
                btn.setTooltip(TooltipSupport.create(preset.tooltip(), btn));
            }
            btn.setOnAction(e -> runPreset(preset.command()));
            presetsFlowPane.getChildren().add(btn);
        }

        Button switchBtn = new Button(activePresetMode == PresetMode.CONTAINER_EXEC
                ? "⇄ Host Presets"
                : "⇄ Container Presets");
        switchBtn.getStyleClass().add("terminal-preset-switch-btn");
        switchBtn.setCursor(Cursor.HAND);
        switchBtn.setFocusTraversable(false);
        switchBtn.setTooltip(TooltipSupport.create(
                (activePresetMode == PresetMode.CONTAINER_EXEC)
                        ? "Switch preset bar to host & cluster diagnostic commands"
                        : "Switch preset bar to container shell commands (ls, pwd, whoami, etc.)",
                switchBtn
        ));
        // Toggles between the two modes; setPresetMode calls back into this method, so the bar is
        // rebuilt with the new list and switch label.
        switchBtn.setOnAction(e -> setPresetMode(activePresetMode == PresetMode.CONTAINER_EXEC ? PresetMode.HOST_DIAGNOSTICS : PresetMode.CONTAINER_EXEC));
        presetsFlowPane.getChildren().add(switchBtn);
    }

    /**
     * Case-insensitive substring test on the title, then on the command. "Pod Shell - web" matches
     * on the title, and "kubectl exec -it web -- sh" matches on the command. Any title containing
     * "exec", such as "Executor", also returns true.
     */
    public static boolean isContainerContext(String title, String command) {
        if (title != null) {
            String lt = title.toLowerCase();
            if (lt.contains("exec") || lt.contains("container shell") || lt.contains("pod shell")) {
                return true;
            }
        }
        if (command != null) {
            String lc = command.toLowerCase();
            // " exec " with surrounding spaces catches wrapped forms such as "sudo docker exec web
            // sh", which the startsWith tests miss.
            if (lc.contains("exec -i") || lc.contains("exec -it") || lc.contains(" exec ") || lc.startsWith("docker exec") || lc.startsWith("kubectl exec")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bumping the generation first means callbacks already queued for the old process are dropped
     * even if they run after this.
     */
    public void stop() {
        sessionGeneration++;
        shellStarted = false;
        if (terminal != null) {
            terminal.stop();
        }
    }

    /**
     * Each start takes a new generation, and the callbacks capture it. For example, if stop set it
     * to 3, this session is 4, and later output tagged 3 is ignored. All three callbacks are moved
     * onto the FX thread with Platform.runLater before touching UI state.
     */
    private void startShell() {
        sessionGeneration++;
        int generation = sessionGeneration;
        shellStarted = false;

        terminal = new TerminalProcess();
        try {
            terminal.start(
                    currentDirectory,
                    currentCols,
                    currentRows,
                    bytes -> Platform.runLater(() -> handlePtyOutput(generation, bytes)),
                    () -> Platform.runLater(() -> handleShellStarted(generation)),
                    code -> Platform.runLater(() -> handleShellExit(generation, code))
            );
        } catch (IOException e) {
            // A failed start leaves terminal set to the unstarted process, and the error text is
            // written to the page directly rather than through the output queue.
            applyStatus("Offline", "terminal-status-offline");
            if (terminalWebView != null) {
                String error = "[PTY ERROR] " + e.getMessage() + "\r\n";
                String b64 = Base64.getEncoder().encodeToString(error.getBytes());
                terminalWebView.getEngine().executeScript("writeToTerm('" + b64 + "')");
            }
        }
    }

    /**
     * Ignores a start report from a superseded session, so an old process cannot mark the pane
     * Live or consume the pending command.
     */
    private void handleShellStarted(int generation) {
        if (generation != sessionGeneration) return;
        shellStarted = true;
        applyStatus("Live", "terminal-status-live");
        updateMeta();
        runPendingInitialCommand();
    }

    /**
     * Clears the field before scheduling, so a second call during the delay does not send the
     * command twice.
     */
    private void runPendingInitialCommand() {
        if (pendingInitialCommand != null && !pendingInitialCommand.isBlank()) {
            String cmd = pendingInitialCommand;
            pendingInitialCommand = null;
            // Short delay so the shell prompt is ready before the command is typed
            PauseTransition pause = new PauseTransition(Duration.millis(350));
            // The liveness check runs when the 350 ms pause ends, so a shell that exited during
            // the wait gets nothing.
            pause.setOnFinished(e -> {
                try {
                    if (terminal != null && terminal.isAlive()) {
                        terminal.send(cmd.endsWith("\n") ? cmd : cmd + "\n");
                        focusTerminal();
                    }
                } catch (IOException ex) {
                    System.err.println("Failed to send initial command: " + ex.getMessage());
                }
            });
            pause.play();
        }
    }

    /**
     * A stale exit is ignored, so stopping a session does not mark its replacement Offline. Exit
     * code 0 ends silently; any other code is reported in the terminal.
     */
    private void handleShellExit(int generation, int exitCode) {
        if (generation != sessionGeneration) return;
        shellStarted = false;
        applyStatus("Offline", "terminal-status-offline");
        if (exitCode != 0) {
            String msg = "\r\n[Shell process exited with code " + exitCode + "]\r\n";
            String b64 = Base64.getEncoder().encodeToString(msg.getBytes());
            try {
                terminalWebView.getEngine().executeScript("writeToTerm('" + b64 + "')");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the FX thread via runLater. Empty chunks and chunks from older generations are
     * dropped before any encoding.
     */
    private void handlePtyOutput(int generation, byte[] bytes) {
        if (generation != sessionGeneration || bytes == null || bytes.length == 0) return;

        // Output is buffered until xterm.js reports it is ready
        String b64 = Base64.getEncoder().encodeToString(bytes);
        // Writes straight to the page once it is ready; a chunk whose script call fails is queued
        // for the next flush instead of being lost.
        if (xtermReady && terminalWebView != null) {
            flushPendingOutput();
            try {
                terminalWebView.getEngine().executeScript("writeToTerm('" + b64 + "')");
            } catch (Exception ex) {
                pendingOutput.add(b64);
            }
        } else {
            pendingOutput.add(b64);
        }
    }

    /**
     * Replays the queue in order. A chunk that fails here is dropped, because the whole list is
     * cleared afterwards.
     */
    private void flushPendingOutput() {
        if (terminalWebView == null || pendingOutput.isEmpty()) return;
        for (String b64 : pendingOutput) {
            try {
                terminalWebView.getEngine().executeScript("writeToTerm('" + b64 + "')");
            } catch (Exception e) {
            }
        }
        pendingOutput.clear();
    }

    /**
     * Does nothing while no live shell exists, and always appends a newline, unlike sendCommand.
     */
    private void runPreset(String command) {
        if (terminal == null || !terminal.isAlive()) return;
        try {
            terminal.send(command + "\n");
            focusTerminal();
        } catch (IOException e) {
            System.err.println("Failed to run preset: " + e.getMessage());
        }
    }

    private void clearTerminal() {
        if (terminalWebView != null) {
            try {
                terminalWebView.getEngine().executeScript("clearTerm()");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reuses the current size and directory. The pending initial command is not reset here, so one
     * still waiting is sent by the new session.
     */
    private void restartShell(String note) {
        stop();
        clearTerminal();
        applyStatus("Booting", "terminal-status-busy");
        startShell();
    }

    /**
     * The buffer text comes from the page; a non-string or blank result leaves the clipboard as it
     * was and shows no toast.
     */
    private void copyBufferToClipboard() {
        if (terminalWebView == null) return;
        try {
            Object res = terminalWebView.getEngine().executeScript("copyTermBuffer()");
            if (res instanceof String text && !text.isBlank()) {
                ClipboardContent content = new ClipboardContent();
                content.putString(text);
                Clipboard.getSystemClipboard().setContent(content);
                Toast.show("Terminal buffer copied");
            }
        } catch (Exception e) {
            Toast.show("Unable to copy buffer");
        }
    }

    /**
     * Clamps to 9..24 before use. 25 becomes 24 and shows round(24/13*100) = 185%, and 8 becomes 9
     * and shows 69%.
     */
    private void updateFontSize(int size) {
        currentFontSize = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, size));
        if (zoomResetBtn != null) {
            int pct = (int) Math.round((currentFontSize / 13.0) * 100.0);
            zoomResetBtn.setText(pct + "%");
        }
        if (terminalWebView != null) {
            try {
                terminalWebView.getEngine().executeScript("setTermFontSize(" + currentFontSize + ")");
            } catch (Exception e) {
            }
        }
    }

    private void focusTerminal() {
        if (terminalWebView != null) {
            try {
                terminalWebView.getEngine().executeScript("focusTerm()");
            } catch (Exception e) {
            }
        }
    }

    public void syncTheme() {
        if (terminalWebView != null) {
            syncThemeWithEngine(terminalWebView.getEngine());
        }
    }

    /**
     * Passes the boolean as a JavaScript literal, for example setTermTheme(true); errors are
     * ignored, for instance when the page has not defined the function yet.
     */
    private void syncThemeWithEngine(WebEngine engine) {
        boolean dark = isDarkThemeActive();
        try {
            engine.executeScript("setTermTheme(" + dark + ")");
        } catch (Exception e) {
        }
    }

    /**
     * Looks for "dark" or "dark-theme" on this pane first, then on the scene root. With no scene
     * or root it defaults to dark.
     */
    private boolean isDarkThemeActive() {
        if (getStyleClass().contains("dark") || getStyleClass().contains("dark-theme")) {
            return true;
        }
        if (getScene() != null && getScene().getRoot() != null) {
            ObservableList<String> rootClasses = getScene().getRoot().getStyleClass();
            return rootClasses.contains("dark") || rootClasses.contains("dark-theme");
        }
        return true;
    }

    /**
     * Only Ctrl or Meta combinations count; EQUALS is accepted with PLUS because on many keyboards
     * + shares the = key.
     */
    private void handleKeyPressed(KeyEvent event) {
        if (!event.isControlDown() && !event.isMetaDown()) return;
        if (event.getCode() == KeyCode.PLUS || event.getCode() == KeyCode.EQUALS) {
            updateFontSize(currentFontSize + 1);
            event.consume();
        } else if (event.getCode() == KeyCode.MINUS) {
            updateFontSize(currentFontSize - 1);
            event.consume();
        } else if (event.getCode() == KeyCode.DIGIT0) {
            updateFontSize(13);
            event.consume();
        }
    }

    private void updateMeta() {
        if (sessionMetaLabel != null) {
            sessionMetaLabel.setText("Interactive PTY session in " + currentDirectory);
        }
    }

    /**
     * Strips all three status classes before adding the new one, so exactly one status style is
     * active. The base tag class is added only once.
     */
    private void applyStatus(String text, String styleClass) {
        if (sessionStatusLabel == null) return;
        sessionStatusLabel.setText(text);
        sessionStatusLabel.getStyleClass().removeAll("terminal-status-live", "terminal-status-offline", "terminal-status-busy");
        if (!sessionStatusLabel.getStyleClass().contains("terminal-status-tag")) {
            sessionStatusLabel.getStyleClass().add("terminal-status-tag");
        }
        sessionStatusLabel.getStyleClass().add(styleClass);
    }

    /** Exposed to the terminal page's JavaScript as {@code window.javaBridge}. */
    public final class TerminalBridge {
        /**
         * Called from page script, so the work is moved onto the FX thread. Sizes are floored at
         * 20 columns and 5 rows, then queued output is flushed before the new shell starts. Each
         * call starts a fresh shell under a new generation.
         */
        public void onReady(int cols, int rows) {
            Platform.runLater(() -> {
                xtermReady = true;
                currentCols = Math.max(20, cols);
                currentRows = Math.max(5, rows);
                flushPendingOutput();
                stop();
                startShell();
            });
        }

        /**
         * Forwards raw keystroke data unchanged, adding no newline; input while no shell is alive
         * is dropped.
         */
        public void onInput(String data) {
            if (terminal == null || !terminal.isAlive() || data == null) return;
            try {
                terminal.send(data);
            } catch (IOException e) {
                System.err.println("Failed to send PTY input: " + e.getMessage());
            }
        }

        /**
         * Applies the same 20 by 5 floor, so a reported 10 x 3 becomes 20 x 5. The stored size is
         * also what the next startShell uses.
         */
        public void onResize(int cols, int rows) {
            currentCols = Math.max(20, cols);
            currentRows = Math.max(5, rows);
            if (terminal != null && terminal.isAlive()) {
                terminal.setWinSize(currentCols, currentRows);
            }
        }
    }
}
