/*
 * Shows a setup card that checks whether kubectl, helm, minikube and a Docker or Podman engine
 * respond, and offers downloads for the CLI tools. The rows are driven by one insertion-ordered
 * map of ToolState records that is filled once at construction. Probes and installs run on
 * CompletableFuture pool threads, and every widget change is posted back with Platform.runLater. A
 * single isWorking flag gates refreshes and installs so only one install runs at a time. Each
 * finished install re-enables the buttons and runs a new probe pass, and onStatusChanged fires
 * after each pass so the host can re-read isReady().
 */
package com.jalvezo.studio.core.setup;

import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.view.component.dialog.NoticeDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Stacks the tool rows, a hidden container-engine help card and an actions row vertically.
 * Readiness is judged by kubectl and helm alone.
 */
public class ToolsReadinessCard extends VBox {

    /**
     * Mutable per-tool record that holds both the last probe result and the widgets that display
     * it. installed and versionOrStatus are written only inside checkSingleTool's runLater block.
     * installBtn stays null for the non-CLI docker entry, so buildToolRow and setButtonsDisabled
     * check for null.
     */
    private static class ToolState {
        String name;
        boolean isCliTool;
        boolean installed;
        String versionOrStatus;
        Label statusLabel;
        FontIcon statusIcon;
        Button installBtn;
        ProgressBar progressBar;
    }

    private final VBox toolRowsContainer = new VBox(10);
    /**
     * Shown only while updateBatchInstallVisibility finds the docker entry not installed.
     */
    private final VBox containerEngineCard = new VBox(8);

    private final Button autoInstallAllBtn = new Button("Auto-Install All Missing Tools");
    private final Button refreshBtn = new Button("Refresh Status");

    private final Label batchStatusLabel = new Label();
    private final ProgressBar batchProgressBar = new ProgressBar(0.0);

    private final Runnable onStatusChanged;
    /**
     * True while an install runs. refreshToolsAsync, installToolAsync and installAllMissingAsync
     * all return early while it is set. It is set on the FX thread and cleared on the worker
     * thread when the install ends.
     */
    private boolean isWorking = false;

    /**
     * Insertion order fixes the row order as kubectl, helm, minikube, docker. The keys must match
     * the literal names used by get("kubectl") and similar lookups, and isReady and
     * installAllMissingAsync assume those two keys exist.
     */
    private final Map<String, ToolState> toolStates = new LinkedHashMap<>();

    public ToolsReadinessCard(Runnable onStatusChanged) {
        this.onStatusChanged = onStatusChanged;
        setSpacing(14);
        setAlignment(Pos.TOP_LEFT);
        setFillWidth(true);

        // Definitions must exist before buildUI iterates them to build rows, and the first probe
        // must come after the labels and icons are in place.
        initToolDefinitions();
        buildUI();

        refreshToolsAsync();
    }

    private void initToolDefinitions() {
        toolStates.put("kubectl", createToolState("kubectl", true));
        toolStates.put("helm", createToolState("helm", true));
        toolStates.put("minikube", createToolState("minikube", true));
        toolStates.put("docker", createToolState("docker", false));
    }

    /**
     * Every tool starts as not installed, with a loader icon and "Checking...". The row progress
     * bar and install button start hidden and unmanaged, so they take no layout space until a
     * probe failure or an install shows them. Only CLI tools get an install button, wired to
     * installToolAsync by name.
     */
    private ToolState createToolState(String name, boolean isCliTool) {
        ToolState state = new ToolState();
        state.name = name;
        state.isCliTool = isCliTool;
        state.installed = false;
        state.versionOrStatus = "Checking...";
        state.statusLabel = new Label("Checking...");
        state.statusLabel.getStyleClass().add("setup-wizard-text-body");

        state.statusIcon = FontIcon.of(Feather.LOADER, 16);
        state.statusIcon.setIconColor(Color.web("#94a3b8"));

        state.progressBar = new ProgressBar(0.0);
        state.progressBar.setVisible(false);
        state.progressBar.setManaged(false);
        state.progressBar.setPrefWidth(120.0);

        if (isCliTool) {
            state.installBtn = new Button("Auto-Install");
            state.installBtn.getStyleClass().addAll(
                    "jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
            state.installBtn.setOnAction(e -> installToolAsync(name));
            state.installBtn.setVisible(false);
            state.installBtn.setManaged(false);
        }
        return state;
    }

    private void buildUI() {
        toolRowsContainer.setPadding(new Insets(10, 14, 10, 14));
        toolRowsContainer.getStyleClass().add("setup-wizard-info-card");
        for (ToolState state : toolStates.values()) {
            toolRowsContainer.getChildren().add(buildToolRow(state));
        }

        buildContainerEngineCard();
        // Hidden until the first probe pass reports on docker.
        containerEngineCard.setVisible(false);
        containerEngineCard.setManaged(false);

        autoInstallAllBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-primary");
        autoInstallAllBtn.setOnAction(e -> installAllMissingAsync());
        // Stays hidden until a probe pass finds kubectl or helm missing.
        autoInstallAllBtn.setVisible(false);
        autoInstallAllBtn.setManaged(false);

        refreshBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        refreshBtn.setOnAction(e -> refreshToolsAsync());

        batchProgressBar.setPrefWidth(200.0);
        batchProgressBar.setVisible(false);
        batchProgressBar.setManaged(false);
        batchStatusLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #38bdf8; -fx-font-weight: 600;");

        // The always-growing spacer pushes the batch progress bar and status label to the right
        // end of the actions row.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actionsRow = new HBox(10, autoInstallAllBtn, refreshBtn, spacer, batchProgressBar, batchStatusLabel);
        actionsRow.setAlignment(Pos.CENTER_LEFT);

        getChildren().addAll(toolRowsContainer, containerEngineCard, actionsRow);
    }

    /**
     * The name label has a fixed width so the status texts line up across rows. The right box
     * holds the progress bar, the optional install button and the status icon, in that order.
     */
    private HBox buildToolRow(ToolState state) {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(8, 4, 8, 4));

        Label nameLabel = new Label(state.name.toUpperCase());
        nameLabel.setPrefWidth(92);
        nameLabel.getStyleClass().add("setup-wizard-text-title");

        VBox infoBox = new VBox(2, nameLabel, state.statusLabel);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        HBox rightBox = new HBox(8);
        rightBox.setAlignment(Pos.CENTER_RIGHT);
        if (state.installBtn != null) {
            rightBox.getChildren().addAll(state.progressBar, state.installBtn);
        } else {
            rightBox.getChildren().add(state.progressBar);
        }
        rightBox.getChildren().add(state.statusIcon);

        row.getChildren().addAll(infoBox, rightBox);
        return row;
    }

    /**
     * The install command and the distro hint are computed once, when the card is built, so a
     * later refresh does not change the shown text.
     */
    private void buildContainerEngineCard() {
        containerEngineCard.setPadding(new Insets(12, 14, 12, 14));
        containerEngineCard.getStyleClass().add("setup-wizard-info-card");

        Label cardTitle = new Label("Container Runtime Assistant (Docker / Podman)");
        cardTitle.getStyleClass().add("setup-wizard-text-title");
        cardTitle.setStyle("-fx-text-fill: #38bdf8;");

        String dockerInstallCmd = com.jalvezo.studio.core.tools.SmartToolProvisioner.getDockerInstallCommand();
        com.jalvezo.studio.core.tools.SmartToolProvisioner.LinuxDistro distro = com.jalvezo.studio.core.tools.SmartToolProvisioner.LinuxDistro.detect();
        String distroHint =
                com.jalvezo.studio.core.tools.SmartToolProvisioner.PlatformOS.current() == com.jalvezo.studio.core.tools.SmartToolProvisioner.PlatformOS.LINUX
                        ? "Detected Linux Distribution: " + distro + ". Native package manager command:"
                        : "Installation command for your host operating system:";

        Label hintLabel = new Label(distroHint);
        hintLabel.setWrapText(true);
        hintLabel.getStyleClass().add("setup-wizard-text-body");

        Label commandSnippet = new Label(dockerInstallCmd);
        commandSnippet.setStyle(
                "-fx-font-family: monospace;\n" +
                        "-fx-font-size: 12px;\n" +
                        "-fx-text-fill: #f8fafc;\n" +
                        "-fx-background-color: #0b1120;\n" +
                        "-fx-border-color: #263055;\n" +
                        "-fx-border-radius: 6;\n" +
                        "-fx-padding: 8 10 8 10;\n" +
                        "-fx-background-radius: 6;\n");
        commandSnippet.setWrapText(true);

        Button copyBtn = new Button("Copy Command");
        copyBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        // Copies the command to the system clipboard and shows "Copied!". The label is restored
        // after two seconds by a delayed executor, which runs on a pool thread, so the reset is
        // hopped back onto the FX thread.
        copyBtn.setOnAction(e -> {
            javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
            content.putString(dockerInstallCmd);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
            copyBtn.setText("Copied!");
            java.util.concurrent.CompletableFuture.delayedExecutor(2, java.util.concurrent.TimeUnit.SECONDS)
                    .execute(() -> javafx.application.Platform.runLater(() -> copyBtn.setText("Copy Command")));
        });

        Button verifyDockerBtn = new Button("Verify Docker Connection");
        verifyDockerBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        verifyDockerBtn.setOnAction(e -> checkDockerAsync());

        HBox buttonRow = new HBox(8, copyBtn, verifyDockerBtn);
        buttonRow.setAlignment(Pos.CENTER_LEFT);

        containerEngineCard.getChildren().addAll(cardTitle, hintLabel, commandSnippet, buttonRow);
    }

    /**
     * Does nothing while an install is running. On a pool thread it first queues a reset of every
     * row to the checking state, then probes the tools one after another in map order, and each
     * probe posts its own row update. Because runLater runs tasks in the order they were posted,
     * the visibility update and onStatusChanged always run after every row update of this pass.
     */
    public void refreshToolsAsync() {
        if (isWorking) return;
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            javafx.application.Platform.runLater(() -> {
                for (ToolState toolState : toolStates.values()) {
                    toolState.statusLabel.setText("Checking...");
                    toolState.statusIcon.setIconCode(Feather.LOADER);
                    toolState.statusIcon.setIconColor(Color.web("#94a3b8"));
                }
            });
            for (ToolState state : toolStates.values()) {
                checkSingleTool(state);
            }
            javafx.application.Platform.runLater(this::updateBatchInstallVisibility);
            if (onStatusChanged != null) {
                javafx.application.Platform.runLater(onStatusChanged);
            }
        });
    }

    /**
     * Runs on a worker thread and blocks on each command's captured output through get(). Docker
     * counts as present when docker info gives non-blank output without either daemon error
     * phrase. Otherwise podman info is tried, so either engine marks the docker row installed.
     * kubectl needs non-blank output without "unknown flag" and reports its first line, while helm
     * and minikube need only non-blank output. Any exception leaves ok false and shows the
     * exception message as the status.
     */
    private void checkSingleTool(ToolState state) {
        String tool = state.name;
        boolean ok = false;
        String version = "";

        try {
            if ("docker".equalsIgnoreCase(tool)) {
                String out = com.jalvezo.studio.service.ProcessRunner.runCommandCapture(
                        java.util.List.of("docker", "info")).get();
                if (out != null && !out.isBlank()
                        && !out.toLowerCase().contains("cannot connect")
                        && !out.toLowerCase().contains("is docker daemon running")) {
                    ok = true;
                    version = "Docker daemon active";
                } else {
                    out = com.jalvezo.studio.service.ProcessRunner.runCommandCapture(
                            java.util.List.of("podman", "info")).get();
                    if (out != null && !out.isBlank() && !out.toLowerCase().contains("cannot connect")) {
                        ok = true;
                        version = "Podman daemon active";
                    } else {
                        version = "Daemon not running or not installed";
                    }
                }
            } else if ("kubectl".equalsIgnoreCase(tool)) {
                String out = com.jalvezo.studio.service.ProcessRunner.runCommandCapture(
                        java.util.List.of("kubectl", "version", "--client")).get();
                if (out != null && !out.isBlank() && !out.toLowerCase().contains("unknown flag")) {
                    ok = true;
                    version = out.lines().findFirst().orElse("Installed");
                } else {
                    version = "Not found on PATH or ~/.jalvezo-studio/bin";
                }
            } else if ("helm".equalsIgnoreCase(tool)) {
                String out = com.jalvezo.studio.service.ProcessRunner.runCommandCapture(
                        java.util.List.of("helm", "version", "--short")).get();
                if (out != null && !out.isBlank()) {
                    ok = true;
                    version = out.trim();
                } else {
                    version = "Not found on PATH or ~/.jalvezo-studio/bin";
                }
            } else if ("minikube".equalsIgnoreCase(tool)) {
                String out = com.jalvezo.studio.service.ProcessRunner.runCommandCapture(
                        java.util.List.of("minikube", "version", "--short")).get();
                if (out != null && !out.isBlank()) {
                    ok = true;
                    version = out.trim();
                } else {
                    version = "Optional - Not installed";
                }
            }
        } catch (Exception e) {
            version = "Check error: " + e.getMessage();
        }

        // Effectively final copies so the runLater lambda can capture them.
        boolean finalOk = ok;
        // Caps the status text at 65 characters plus an ellipsis. A 100-character version line
        // shows its first 65 characters followed by "...", 68 in all, while a 65-character line is
        // shown unchanged.
        String finalVersion = version.length() > 65 ? version.substring(0, 65) + "..." : version;

        // State fields and widgets change only on the FX thread. A failed probe reveals the row's
        // install button and a successful one hides it again.
        javafx.application.Platform.runLater(() -> {
            state.installed = finalOk;
            state.versionOrStatus = finalVersion;
            state.statusLabel.setText(finalVersion);
            if (finalOk) {
                state.statusIcon.setIconCode(Feather.CHECK_CIRCLE);
                state.statusIcon.setIconColor(Color.web("#10b981"));
                if (state.installBtn != null) {
                    state.installBtn.setVisible(false);
                    state.installBtn.setManaged(false);
                }
            } else {
                state.statusIcon.setIconCode(Feather.ALERT_TRIANGLE);
                state.statusIcon.setIconColor(Color.web("#f59e0b"));
                if (state.installBtn != null) {
                    state.installBtn.setVisible(true);
                    state.installBtn.setManaged(true);
                }
            }
        });
    }

    /**
     * Re-probes only the docker entry from the container card's button. Unlike refreshToolsAsync,
     * it does not check isWorking and does not recompute the container card or batch button
     * visibility.
     */
    private void checkDockerAsync() {
        ToolState state = toolStates.get("docker");
        if (state == null) return;
        state.statusLabel.setText("Verifying container engine...");
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            checkSingleTool(state);
            if (onStatusChanged != null) {
                javafx.application.Platform.runLater(onStatusChanged);
            }
        });
    }

    /**
     * Offers install-all only when kubectl or helm is missing, matching installAllMissingAsync,
     * which installs only those two. A missing minikube alone never shows the button. The
     * container card shows when the docker entry is absent or not installed.
     */
    private void updateBatchInstallVisibility() {
        boolean hasMissingCliTools = toolStates.values().stream()
                .anyMatch(s -> s.isCliTool && !s.installed &&
                        ("kubectl".equals(s.name) || "helm".equals(s.name)));
        autoInstallAllBtn.setVisible(hasMissingCliTools);
        autoInstallAllBtn.setManaged(hasMissingCliTools);

        ToolState docker = toolStates.get("docker");
        boolean dockerMissing = docker == null || !docker.installed;
        containerEngineCard.setVisible(dockerMissing);
        containerEngineCard.setManaged(dockerMissing);
    }

    /**
     * Runs on the FX thread from a row's button. It sets isWorking and disables every button
     * before starting, so no second install or refresh can begin meanwhile. The bar starts
     * indeterminate at -1 until the provisioner reports a fraction. Provisioner callbacks arrive
     * off the FX thread, so each one is wrapped in runLater.
     */
    private void installToolAsync(String toolName) {
        ToolState state = toolStates.get(toolName);
        if (state == null || isWorking) return;

        isWorking = true;
        setButtonsDisabled(true);
        state.progressBar.setVisible(true);
        state.progressBar.setManaged(true);
        state.progressBar.setProgress(-1.0);
        state.statusLabel.setText("Downloading " + toolName + " into ~/.jalvezo-studio/bin...");

        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                com.jalvezo.studio.core.tools.SmartToolProvisioner.provisionTool(
                        toolName,
                        msg -> javafx.application.Platform.runLater(() -> state.statusLabel.setText(msg)),
                        frac -> javafx.application.Platform.runLater(() -> state.progressBar.setProgress(frac)));

                javafx.application.Platform.runLater(() -> {
                    state.progressBar.setVisible(false);
                    state.progressBar.setManaged(false);
                    NoticeDialog.show("Tool Installed", toolName +
                            " has been successfully installed and added to JalveZo Studio's PATH.");
                });
            } catch (Exception e) {
                LoggerUtil.error("[ToolsReadiness] Failed to install " + toolName, e);
                javafx.application.Platform.runLater(() -> {
                    state.progressBar.setVisible(false);
                    state.progressBar.setManaged(false);
                    NoticeDialog.show("Installation Failed",
                            "Could not install " + toolName + ": " + e.getMessage());
                });
            } finally {
                // Runs after both success and failure. The flag is cleared before the refresh is
                // queued, because refreshToolsAsync returns early while isWorking is set. The
                // refresh is what hides the install button once the tool is found.
                isWorking = false;
                javafx.application.Platform.runLater(() -> {
                    setButtonsDisabled(false);
                    refreshToolsAsync();
                });
            }
        });
    }

    /**
     * Builds the work list from the last probe results, covering only kubectl and helm, and shows
     * a notice instead of starting when both are present.
     */
    private void installAllMissingAsync() {
        if (isWorking) return;
        java.util.List<String> toInstall = new java.util.ArrayList<>();
        if (!toolStates.get("kubectl").installed) toInstall.add("kubectl");
        if (!toolStates.get("helm").installed) toInstall.add("helm");

        if (toInstall.isEmpty()) {
            NoticeDialog.show("Tools Ready", "Required CLI tools (kubectl and helm) are already installed.");
            return;
        }

        isWorking = true;
        setButtonsDisabled(true);
        batchProgressBar.setVisible(true);
        batchProgressBar.setManaged(true);
        batchProgressBar.setProgress(0.0);
        batchStatusLabel.setText("Starting tool installations...");

        java.util.concurrent.CompletableFuture.runAsync(() -> {
            // Installs the tools one at a time on the same worker thread, in list order.
            int failures = 0;
            for (int i = 0; i < toInstall.size(); i++) {
                String tool = toInstall.get(i);
                int index = i;
                javafx.application.Platform.runLater(() -> {
                    batchStatusLabel.setText("Installing " + tool + " (" + (index + 1) + "/" + toInstall.size() + ")...");
                    // Before each tool the bar jumps to the start of that tool's share, so it
                    // shows 0.5 when the second of two tools begins.
                    batchProgressBar.setProgress((double) index / toInstall.size());
                });
                try {
                    com.jalvezo.studio.core.tools.SmartToolProvisioner.provisionTool(
                            tool,
                            msg -> javafx.application.Platform.runLater(() -> batchStatusLabel.setText(msg)),
                            frac -> {
                                // Maps one tool's fraction into its slice of the whole bar. With
                                // two tools, helm at index 1 reporting 0.4 gives (1 + 0.4) / 2 =
                                // 0.7.
                                double overall = (index + frac) / toInstall.size();
                                javafx.application.Platform.runLater(() -> batchProgressBar.setProgress(overall));
                            });
                } catch (Exception e) {
                    LoggerUtil.error("[ToolsReadiness] Failed batch install for " + tool, e);
                    failures++;
                    javafx.application.Platform.runLater(() ->
                            NoticeDialog.show("Install Error", "Failed to install " + tool + ": " + e.getMessage()));
                }
            }

            boolean anyFailed = failures > 0;
            javafx.application.Platform.runLater(() -> {
                batchProgressBar.setProgress(1.0);
                batchStatusLabel.setText(anyFailed ? "Installation finished with errors." : "Installation completed!");
                batchProgressBar.setVisible(false);
                batchProgressBar.setManaged(false);
                if (!anyFailed) {
                    NoticeDialog.show("Setup Completed", "Kubernetes tools have been successfully provisioned into ~/.jalvezo-studio/bin.");
                }
            });

            // Cleared before the refresh is queued so that refreshToolsAsync is not skipped by its
            // isWorking check.
            isWorking = false;
            javafx.application.Platform.runLater(() -> {
                setButtonsDisabled(false);
                refreshToolsAsync();
            });
        });
    }

    /**
     * Toggles the batch, refresh and per-row install buttons together. The copy and verify buttons
     * on the container card are not touched.
     */
    private void setButtonsDisabled(boolean disabled) {
        autoInstallAllBtn.setDisable(disabled);
        refreshBtn.setDisable(disabled);
        for (ToolState s : toolStates.values()) {
            if (s.installBtn != null) s.installBtn.setDisable(disabled);
        }
    }

    /**
     * True only when the last probe found both kubectl and helm. Minikube and the container engine
     * do not count. Before the first probe finishes it returns false, because every state starts
     * as not installed.
     */
    public boolean isReady() {
        return toolStates.get("kubectl").installed && toolStates.get("helm").installed;
    }
}
