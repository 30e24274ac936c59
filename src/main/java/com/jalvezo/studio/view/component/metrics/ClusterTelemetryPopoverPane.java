/*
 * Builds a fixed-width card showing CPU and memory percentages with left-anchored fill bars, a
 * cluster info row and two action buttons. The constructor lays out all children once in buildUI,
 * then applies inline colours through updateTheme; setTheme runs updateTheme again to switch
 * between the dark and light palettes. setMetrics and setClusterInfo post their changes to the FX
 * thread, where they clamp or filter the input, rewrite the labels and resize the bars. Bar widths
 * are also recomputed whenever a track's own width changes, because the fill is sized in pixels
 * from the stored percentages.
 */
package com.jalvezo.studio.view.component.metrics;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Reusable Cluster Telemetry metrics pane:
 * - Header with title and status badge
 * - CPU allocation and RAM usage cards with gradient progress meters
 * - Cluster info row and action buttons
 */
public class ClusterTelemetryPopoverPane extends VBox {

    // --- Header Components ---
    private final Label titleLabel = new Label("Cluster Telemetry");
    private final Label statusBadge = new Label("● Live");
    private final FontIcon headerIcon = FontIcon.of(Feather.ACTIVITY);
    private final StackPane headerIconBox = new StackPane();

    // --- CPU Section Components ---
    private final FontIcon cpuIcon = FontIcon.of(Feather.CPU);
    private final Label cpuTitleLabel = new Label("CPU Allocation");
    /**
     * The starting text matches the initial currentCpuPercent of 28, so the label and the bar
     * agree before setMetrics is first called.
     */
    private final Label cpuPercentLabel = new Label("28%");
    private final StackPane cpuTrack = new StackPane();
    /**
     * Fill region inside cpuTrack; updateBarWidths pins its width, and the track's CENTER_LEFT
     * alignment keeps it anchored at the left edge.
     */
    private final Region cpuFill = new Region();
    private final Label cpuDetailLabel = new Label("Allocated: 2.8 Cores • Capacity: 10.0 Cores");

    // --- Memory Section Components ---
    private final FontIcon memIcon = FontIcon.of(FontAwesomeSolid.MEMORY);
    private final Label memTitleLabel = new Label("Memory (RAM) Usage");
    /**
     * The starting text matches the initial currentMemPercent of 42.
     */
    private final Label memPercentLabel = new Label("42%");
    private final StackPane memTrack = new StackPane();
    private final Region memFill = new Region();
    private final Label memDetailLabel = new Label("Allocated: 6.7 GB • Capacity: 16.0 GB");

    // --- Cluster Info Section ---
    private final HBox clusterInfoRow = new HBox(8);
    private final Label nodesStatusLabel = new Label("Nodes: 3 / 3 Ready");
    private final Label clusterScopeLabel = new Label("Scope: Active Cluster");

    // --- Actions ---
    private final Button nodesBtn = new Button("View Nodes");
    private final Button diagBtn = new Button("Diagnostics...");

    /**
     * The three callbacks are never null after construction, so the button handlers call them
     * without checks.
     */
    private final Runnable onOpenNodes;
    private final Runnable onOpenDiagnostics;
    private final Runnable onClose;

    /**
     * Last clamped percentages in the range 0 to 100, kept so updateBarWidths can resize the fills
     * whenever the track width changes, not only when new metrics arrive.
     */
    private double currentCpuPercent = 28.0;
    private double currentMemPercent = 42.0;
    /**
     * Defaults to the dark palette; setTheme changes it and updateTheme reads it.
     */
    private boolean darkMode = true;

    public ClusterTelemetryPopoverPane(Runnable onOpenNodes, Runnable onOpenDiagnostics, Runnable onClose) {
        // A null callback becomes a no-op lambda, so a caller can pass null for any action it does
        // not need.
        this.onOpenNodes = onOpenNodes != null ? onOpenNodes : () -> {};
        this.onOpenDiagnostics = onOpenDiagnostics != null ? onOpenDiagnostics : () -> {};
        this.onClose = onClose != null ? onClose : () -> {};

        setSpacing(12);
        setPrefWidth(350);
        setMaxWidth(380);
        setPadding(new Insets(16, 18, 16, 18));
        getStyleClass().add("cluster-telemetry-popover");

        buildUI();
        // Must run after buildUI: it restyles the labels, tracks and buttons configured there and
        // replaces the inline styles buildUI set on titleLabel and statusBadge. It repeats their
        // font settings, so those settings survive the replacement.
        updateTheme();
    }

    private void buildUI() {
        // ── HEADER ROW (Title + Status Badge) ──
        headerIcon.setIconSize(13);
        headerIcon.setIconColor(Color.web("#38bdf8"));
        // Equal min, pref and max sizes hold the icon box at 26 by 26 regardless of the row's
        // height.
        headerIconBox.setMinSize(26, 26);
        headerIconBox.setPrefSize(26, 26);
        headerIconBox.setMaxSize(26, 26);
        headerIconBox.setAlignment(Pos.CENTER);
        headerIconBox.getChildren().setAll(headerIcon);

        titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: 800; -fx-font-smoothing-type: lcd;");

        Region headerSpacer = new Region();
        // The growing spacer pushes the status badge to the right edge of the header row; the same
        // pattern is used in the card, info and footer rows.
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);

        statusBadge.setStyle("-fx-font-size: 10px; -fx-font-weight: 700; -fx-padding: 2 8 2 8; -fx-background-radius: 999; -fx-border-radius: 999;");

        HBox headerRow = new HBox(8, headerIconBox, titleLabel, headerSpacer, statusBadge);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // Divider
        Region divider = new Region();
        // Fixing all three heights makes the divider a 1-pixel line that the VBox cannot stretch.
        divider.setMinHeight(1.0);
        divider.setPrefHeight(1.0);
        divider.setMaxHeight(1.0);
        divider.setStyle("-fx-background-color: rgba(255, 255, 255, 0.08);");

        // ── CPU ALLOCATION CARD ──
        cpuIcon.setIconSize(13);
        cpuIcon.setIconColor(Color.web("#38bdf8"));

        HBox cpuHeader = new HBox(6, cpuIcon, cpuTitleLabel);
        cpuHeader.setAlignment(Pos.CENTER_LEFT);
        Region cpuSpacer = new Region();
        HBox.setHgrow(cpuSpacer, Priority.ALWAYS);
        HBox cpuTopRow = new HBox(cpuHeader, cpuSpacer, cpuPercentLabel);
        cpuTopRow.setAlignment(Pos.CENTER_LEFT);

        // Progress Bar
        cpuTrack.setMinHeight(6);
        cpuTrack.setPrefHeight(6);
        cpuTrack.setMaxHeight(6);
        cpuTrack.setAlignment(Pos.CENTER_LEFT);
        cpuFill.setMinHeight(6);
        cpuFill.setPrefHeight(6);
        cpuFill.setMaxHeight(6);
        cpuTrack.getChildren().setAll(cpuFill);
        // On the first layout pass the track width changes from 0 to its real value, and this
        // listener draws the bar at that point. Without it the bar would keep its initial size
        // until the next setMetrics call.
        cpuTrack.widthProperty().addListener((obs, oldW, newW) -> updateBarWidths());

        VBox cpuCard = new VBox(6, cpuTopRow, cpuTrack, cpuDetailLabel);
        cpuCard.setPadding(new Insets(10, 12, 10, 12));
        cpuCard.setStyle(
            "-fx-background-color: rgba(56, 189, 248, 0.06); " +
            "-fx-border-color: rgba(56, 189, 248, 0.18); " +
            "-fx-border-width: 1; -fx-background-radius: 8; -fx-border-radius: 8;"
        );

        // ── MEMORY USAGE CARD ──
        memIcon.setIconSize(12);
        memIcon.setIconColor(Color.web("#10b981"));

        HBox memHeader = new HBox(6, memIcon, memTitleLabel);
        memHeader.setAlignment(Pos.CENTER_LEFT);
        Region memSpacer = new Region();
        HBox.setHgrow(memSpacer, Priority.ALWAYS);
        HBox memTopRow = new HBox(memHeader, memSpacer, memPercentLabel);
        memTopRow.setAlignment(Pos.CENTER_LEFT);

        // Progress Bar
        memTrack.setMinHeight(6);
        memTrack.setPrefHeight(6);
        memTrack.setMaxHeight(6);
        memTrack.setAlignment(Pos.CENTER_LEFT);
        memFill.setMinHeight(6);
        memFill.setPrefHeight(6);
        memFill.setMaxHeight(6);
        memTrack.getChildren().setAll(memFill);
        // Same width listener as the CPU track; each call resizes both bars.
        memTrack.widthProperty().addListener((obs, oldW, newW) -> updateBarWidths());

        VBox memCard = new VBox(6, memTopRow, memTrack, memDetailLabel);
        memCard.setPadding(new Insets(10, 12, 10, 12));
        memCard.setStyle(
            "-fx-background-color: rgba(16, 185, 129, 0.06); " +
            "-fx-border-color: rgba(16, 185, 129, 0.20); " +
            "-fx-border-width: 1; -fx-background-radius: 8; -fx-border-radius: 8;"
        );

        // ── CLUSTER INFO SNAPSHOT ROW ──
        FontIcon nodeDot = FontIcon.of(FontAwesomeSolid.CIRCLE);
        nodeDot.setIconSize(7);
        nodeDot.setIconColor(Color.web("#10b981"));
        HBox nodePill = new HBox(5, nodeDot, nodesStatusLabel);
        nodePill.setAlignment(Pos.CENTER_LEFT);

        Region infoSpacer = new Region();
        HBox.setHgrow(infoSpacer, Priority.ALWAYS);

        clusterInfoRow.getChildren().setAll(nodePill, infoSpacer, clusterScopeLabel);
        clusterInfoRow.setAlignment(Pos.CENTER_LEFT);
        clusterInfoRow.setPadding(new Insets(6, 10, 6, 10));
        clusterInfoRow.setStyle(
            "-fx-background-color: rgba(255, 255, 255, 0.04); " +
            "-fx-border-color: rgba(255, 255, 255, 0.08); " +
            "-fx-border-width: 1; -fx-background-radius: 6; -fx-border-radius: 6;"
        );

        // ── ACTION BAR ──
        FontIcon serverIcon = FontIcon.of(FontAwesomeSolid.SERVER);
        serverIcon.setIconSize(11);
        serverIcon.setIconColor(Color.web("#38bdf8"));
        nodesBtn.setGraphic(serverIcon);
        nodesBtn.setCursor(Cursor.HAND);
        // The popover is closed first, then the nodes view is opened.
        nodesBtn.setOnAction(e -> {
            onClose.run();
            onOpenNodes.run();
        });

        FontIcon diagIcon = FontIcon.of(FontAwesomeSolid.STETHOSCOPE);
        diagIcon.setIconSize(11);
        diagIcon.setIconColor(Color.web("#94a3b8"));
        diagBtn.setGraphic(diagIcon);
        diagBtn.setCursor(Cursor.HAND);
        // Same close-then-open order as the nodes button, here for the diagnostics view.
        diagBtn.setOnAction(e -> {
            onClose.run();
            onOpenDiagnostics.run();
        });

        Region footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);
        HBox footerRow = new HBox(8, nodesBtn, footerSpacer, diagBtn);
        footerRow.setAlignment(Pos.CENTER_LEFT);

        // ── ASSEMBLE CONTAINER ──
        getChildren().setAll(headerRow, divider, cpuCard, memCard, clusterInfoRow, footerRow);
    }

    private void updateBarWidths() {
        double cpuTrackW = cpuTrack.getWidth();
        // Skipped while the track has no width yet; the width listener calls back once layout
        // assigns one.
        if (cpuTrackW > 0) {
            // Fill width is the track width times the percentage, raised to at least 4 pixels so
            // 0% still shows a sliver, and capped at the track width. For example, a 300-pixel
            // track at 28% gets 84 pixels, and at 0% it gets 4.
            double w = Math.min(cpuTrackW, Math.max(4.0, cpuTrackW * (currentCpuPercent / 100.0)));
            cpuFill.setMinWidth(w);
            cpuFill.setPrefWidth(w);
            // Setting min, pref and max together stops the StackPane from stretching the fill to
            // the full track width.
            cpuFill.setMaxWidth(w);
        }

        double memTrackW = memTrack.getWidth();
        if (memTrackW > 0) {
            double w = Math.min(memTrackW, Math.max(4.0, memTrackW * (currentMemPercent / 100.0)));
            memFill.setMinWidth(w);
            memFill.setPrefWidth(w);
            memFill.setMaxWidth(w);
        }
    }

    public void setMetrics(double cpuPercent, double memPercent) {
        // All updates run on the FX thread, so this method can be called from a background thread;
        // the percentages are stored there too.
        Platform.runLater(() -> {
            // Values outside 0 to 100 are clamped: 150 becomes 100 and -5 becomes 0.
            currentCpuPercent = Math.max(0.0, Math.min(100.0, cpuPercent));
            currentMemPercent = Math.max(0.0, Math.min(100.0, memPercent));

            int cpuInt = (int) Math.round(currentCpuPercent);
            int memInt = (int) Math.round(currentMemPercent);

            cpuPercentLabel.setText(cpuInt + "%");
            memPercentLabel.setText(memInt + "%");
            // Cores are derived from the rounded percentage against a fixed 10-core capacity,
            // rounded to one decimal: 28% gives 2.8.
            double cpuCores = Math.round((cpuInt * 0.10) * 10.0) / 10.0;
            cpuDetailLabel.setText("Allocated: " + cpuCores + " Cores • Capacity: 10.0 Cores");
            // Gigabytes are derived from the rounded percentage against a fixed 16 GB capacity,
            // rounded to one decimal: 42% gives 0.42 × 16 = 6.72, shown as 6.7.
            double memGb = Math.round((memInt / 100.0) * 16.0 * 10.0) / 10.0;
            memDetailLabel.setText("Allocated: " + memGb + " GB • Capacity: 16.0 GB");

            updateBarWidths();
        });
    }

    /**
     * Runs on the FX thread like setMetrics. A null or blank argument leaves that label's current
     * text unchanged.
     */
    public void setClusterInfo(String contextName, String versionText) {
        Platform.runLater(() -> {
            if (contextName != null && !contextName.isBlank()) {
                // The context name replaces the whole label text, including the initial "Scope: "
                // prefix.
                clusterScopeLabel.setText(contextName);
            }
            if (versionText != null && !versionText.isBlank()) {
                // The version text replaces the initial "Live" wording, but the leading dot is
                // kept.
                statusBadge.setText("● " + versionText);
            }
        });
    }

    /**
     * Unlike setMetrics, this restyles on the calling thread rather than posting to the FX thread.
     */
    public void setTheme(boolean dark) {
        this.darkMode = dark;
        updateTheme();
    }

    private void updateTheme() {
        // Each style string below is a complete replacement for the node's inline style, so every
        // property that node needs is restated here.
        boolean dark = this.darkMode;

        // Root wrapper background
        setStyle(
            "-fx-background-color: " + (dark ? "#0c1a2e" : "#ffffff") + ";" +
            "-fx-border-color: " + (dark ? "rgba(255, 255, 255, 0.12)" : "rgba(0, 0, 0, 0.12)") + ";" +
            "-fx-border-width: 1;" +
            "-fx-background-radius: 12;" +
            "-fx-border-radius: 12;" +
            "-fx-effect: dropshadow(gaussian, " + (dark ? "rgba(0, 0, 0, 0.65)" : "rgba(15, 23, 42, 0.15)") + ", 20, 0.25, 0, 8);"
        );

        // Header Icon Box
        headerIconBox.setStyle(
            "-fx-background-color: " + (dark ? "rgba(56, 189, 248, 0.15)" : "rgba(2, 132, 199, 0.12)") + ";" +
            "-fx-border-color: " + (dark ? "rgba(56, 189, 248, 0.30)" : "rgba(2, 132, 199, 0.25)") + ";" +
            "-fx-border-width: 1;" +
            "-fx-background-radius: 6;" +
            "-fx-border-radius: 6;"
        );

        // Header labels
        titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: 800; -fx-font-smoothing-type: lcd; -fx-text-fill: " + (dark ? "#ffffff" : "#0f172a") + ";");
        statusBadge.setStyle(
            "-fx-font-size: 10px; -fx-font-weight: 700; -fx-padding: 2 8 2 8; -fx-background-radius: 999; -fx-border-radius: 999;" +
            "-fx-text-fill: " + (dark ? "#34d399" : "#059669") + ";" +
            "-fx-background-color: " + (dark ? "rgba(16, 185, 129, 0.15)" : "rgba(16, 185, 129, 0.10)") + ";" +
            "-fx-border-color: " + (dark ? "rgba(16, 185, 129, 0.35)" : "rgba(16, 185, 129, 0.25)") + ";"
        );

        // CPU Controls
        cpuTitleLabel.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: " + (dark ? "#e2e8f0" : "#1e293b") + ";");
        cpuPercentLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: 800; -fx-font-smoothing-type: lcd; -fx-text-fill: " + (dark ? "#38bdf8" : "#0284c7") + ";");
        cpuTrack.setStyle("-fx-background-color: " + (dark ? "rgba(255, 255, 255, 0.08)" : "rgba(0, 0, 0, 0.06)") + "; -fx-background-radius: 3;");
        // The fill gradients are the same in both themes; only the track background changes with
        // the theme.
        cpuFill.setStyle("-fx-background-color: linear-gradient(to right, #0284c7, #38bdf8); -fx-background-radius: 3;");
        cpuDetailLabel.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 500; -fx-font-smoothing-type: lcd; -fx-text-fill: " + (dark ? "#94a3b8" : "#64748b") + ";");

        // Memory Controls
        memTitleLabel.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: " + (dark ? "#e2e8f0" : "#1e293b") + ";");
        memPercentLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: 800; -fx-font-smoothing-type: lcd; -fx-text-fill: " + (dark ? "#34d399" : "#059669") + ";");
        memTrack.setStyle("-fx-background-color: " + (dark ? "rgba(255, 255, 255, 0.08)" : "rgba(0, 0, 0, 0.06)") + "; -fx-background-radius: 3;");
        memFill.setStyle("-fx-background-color: linear-gradient(to right, #059669, #10b981); -fx-background-radius: 3;");
        memDetailLabel.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 500; -fx-font-smoothing-type: lcd; -fx-text-fill: " + (dark ? "#94a3b8" : "#64748b") + ";");

        // Info Snapshot labels
        nodesStatusLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-text-fill: " + (dark ? "#cbd5e1" : "#334155") + ";");
        clusterScopeLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-text-fill: " + (dark ? "#94a3b8" : "#64748b") + ";");

        // Action Buttons
        String btnStyle = "-fx-background-color: " + (dark ? "rgba(255, 255, 255, 0.06)" : "#f1f5f9") + ";" +
                          "-fx-border-color: " + (dark ? "rgba(255, 255, 255, 0.12)" : "#cbd5e1") + ";" +
                          "-fx-border-width: 1;" +
                          "-fx-background-radius: 6;" +
                          "-fx-border-radius: 6;" +
                          "-fx-text-fill: " + (dark ? "#e2e8f0" : "#1e293b") + ";" +
                          "-fx-font-size: 11px;" +
                          "-fx-font-weight: 600;" +
                          "-fx-padding: 4 10 4 10;";
        nodesBtn.setStyle(btnStyle);
        diagBtn.setStyle(btnStyle);

        // Re-applies the bar widths from the stored percentages; the method does nothing for a
        // track that has not been laid out yet.
        updateBarWidths();
    }
}
