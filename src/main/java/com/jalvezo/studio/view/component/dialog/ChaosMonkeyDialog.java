/*
 * Builds a transparent, draggable JavaFX window where the user picks a chaos scenario and a target
 * workload, confirms, and then runs the fault through ChaosMonkeyService while watching its
 * progress. The static show methods create the stage, scene and stylesheets, and the constructor
 * assembles the header, body and footer. The scenario selection, labels, progress bar, pipeline
 * step nodes and log area are shared fields that the later callbacks change in place. Pressing
 * Ignite checks the workload, asks for confirmation, and only then calls startChaosRun, which
 * resets the gauges, starts a stopwatch and feeds service messages into the log and the four
 * pipeline steps. When the service's report arrives, finishChaosRun stops the stopwatch, shows the
 * MTTR and grade, re-enables the buttons and runs the completion callback. Export copies a
 * Markdown post-mortem of whatever the labels and log currently show.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.chaos.ChaosMonkeyService;
import com.jalvezo.studio.view.util.ResponsiveSizing;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Root node of the dialog's scene: the BorderPane holds the header on top, the telemetry, scenario
 * and log cards in the center, and the action buttons at the bottom.
 */
public class ChaosMonkeyDialog extends BorderPane {

    private final KubectlFacade kubectl;
    private final String context;
    /**
     * Never null after construction, because the constructor maps null, blank or "All" to
     * "default". Header badges, the confirmation, the run and the export all read this value.
     */
    private final String namespace;
    /**
     * Run at the very end of finishChaosRun on the FX thread; null is allowed and is skipped
     * there.
     */
    private final Runnable onComplete;
    private final Consumer<String> showCommand;

    /**
     * Created per dialog from the same facade; it runs the selected scenario, streams text
     * messages, and completes with a ChaosRunReport.
     */
    private final ChaosMonkeyService chaosService;

    // Selection models
    private ChaosMonkeyService.ChaosScenario selectedScenario = ChaosMonkeyService.ChaosScenario.POD_TERMINATION;

    // UI Gauges and logs
    private final TextField workloadField = new TextField();
    /**
     * Holds the guidance text for selectedScenario; it is set once in buildBody and again whenever
     * a scenario card is clicked.
     */
    private final Label blastRadiusLabel = new Label();
    /**
     * Shows the live stopwatch as mm:ss.cc during a run and the service-reported MTTR afterwards.
     * The export copies whatever text it holds at that moment.
     */
    private final Label timerLabel = new Label("00:00.00");
    /**
     * Shows READY at first, TESTING... while a run is in progress, and then the first word of the
     * report's grade.
     */
    private final Label gradeLabel = new Label("READY");
    private final Label statusMsgLabel = new Label("Select a scenario and ignite resilience test");
    /**
     * Uses three states: 0 while idle, -1 (indeterminate) while a run is in progress, and 1 after
     * finishChaosRun.
     */
    private final ProgressBar progressBar = new ProgressBar(0.0);
    /**
     * Disabled at the start of startChaosRun and enabled again only in finishChaosRun, so a second
     * run cannot begin from this button while one is in progress.
     */
    private final Button igniteBtn = new Button("Ignite Resilience Test");
    /**
     * Starts disabled, is disabled again at each run start, and is enabled only in finishChaosRun.
     */
    private final Button exportBtn = new Button("Export Post-Mortem");

    /**
     * These pipeline stages are built during field initialisation, before the constructor body
     * runs, so buildBody can place them and the run callbacks can restyle them by reference
     * through updateStepState.
     */
    private final HBox step1Node = createPipelineStep("1. FAULT INJECTION", Feather.ZAP);
    private final HBox step2Node = createPipelineStep("2. CONTROLLER DETECT", Feather.EYE);
    private final HBox step3Node = createPipelineStep("3. RECONCILIATION", Feather.REFRESH_CW);
    private final HBox step4Node = createPipelineStep("4. HEALTH VERIFIED", Feather.CHECK_CIRCLE);

    /**
     * Read-only log console. Each run clears it, progress messages are appended to it, and the
     * export copies its text.
     */
    private final TextArea logsArea = new TextArea();

    /**
     * Kept in a field so that a new run and finishChaosRun can stop the ticker that is currently
     * running.
     */
    private Timeline stopwatchTimeline;
    /**
     * Wall-clock start of the current run in milliseconds; the stopwatch keyframe subtracts it
     * from the current time.
     */
    private long experimentStartTime = 0;

    /**
     * Convenience overload that targets the deployment kind and a fixed default workload name.
     */
    public static void show(KubectlFacade kubectl, String context, String namespace, Runnable onComplete, Consumer<String> showCommand) {
        show(kubectl, context, namespace, "deployment", "nginx", onComplete, showCommand);
    }

    public static void show(KubectlFacade kubectl, String context, String namespace, String targetKind, String targetName, Runnable onComplete, Consumer<String> showCommand) {
        // A transparent stage has no native window decoration, so the header provides its own
        // close button and drag handling.
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setTitle("Cluster Chaos Monkey & Resilience Sandbox");
        Window owner = AppDialogSupport.activeWindow();
        AppDialogSupport.prepareStage(stage, owner);
        ResponsiveSizing.configureStage(stage, 920, 720, 720, 520);

        ChaosMonkeyDialog dialog = new ChaosMonkeyDialog(kubectl, context, namespace, targetKind, targetName, onComplete, showCommand, stage);
        Scene scene = new Scene(dialog);
        // A transparent fill lets the rounded corners and drop shadow from the root's inline style
        // show against whatever lies behind the window.
        scene.setFill(Color.TRANSPARENT);

        // Escape closes the stage at any time, including while a run is still in progress.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) stage.close();
        });

        applyStyles(scene);
        AppDialogSupport.syncTheme(dialog);

        // The scene root is the dialog itself. If theme syncing left either dark class on it, the
        // code makes sure "root", "dark" and "dark-theme" are all present, so stylesheet rules
        // keyed on any of them match. Each add is guarded so no class is listed twice.
        boolean isDark = dialog.getStyleClass().contains("dark") || dialog.getStyleClass().contains("dark-theme");
        if (isDark) {
            if (!scene.getRoot().getStyleClass().contains("root")) {
                scene.getRoot().getStyleClass().add("root");
            }
            if (!scene.getRoot().getStyleClass().contains("dark")) {
                scene.getRoot().getStyleClass().add("dark");
            }
            if (!scene.getRoot().getStyleClass().contains("dark-theme")) {
                scene.getRoot().getStyleClass().add("dark-theme");
            }
        }

        stage.setScene(scene);
        stage.show();
    }

    /**
     * Adds each classpath stylesheet in list order. Resources that are missing are skipped, and
     * ones already attached are not added again, so calling this twice changes nothing.
     */
    private static void applyStyles(Scene scene) {
        for (String path : List.of("/app.css", "/css/theme.css", "/css/TableStyles.css")) {
            URL res = ChaosMonkeyDialog.class.getResource(path);
            if (res != null && !scene.getStylesheets().contains(res.toExternalForm())) {
                scene.getStylesheets().add(res.toExternalForm());
            }
        }
    }

    /**
     * Fields are assigned before the build calls because buildHeader and the footer's handlers
     * read context and namespace, and the header reads the theme after syncTheme.
     */
    public ChaosMonkeyDialog(KubectlFacade kubectl, String context, String namespace, String targetKind, String targetName, Runnable onComplete, Consumer<String> showCommand, Stage stage) {
        this.kubectl = kubectl;
        this.context = context;
        // Example: "ALL", "  " or null become "default", while "payments" stays "payments".
        this.namespace = (namespace == null || namespace.isBlank() || namespace.equalsIgnoreCase("All")) ? "default" : namespace;
        this.onComplete = onComplete;
        this.showCommand = showCommand;
        this.chaosService = new ChaosMonkeyService(kubectl);

        getStyleClass().add("chaos-monkey-dialog");
        setPadding(new Insets(20));
        AppDialogSupport.syncTheme(this);

        // The theme is read after syncTheme so that the inline background, border and shadow match
        // the theme that was just applied.
        boolean isDark = AppDialogSupport.isDarkTheme(this);
        String solidBg = isDark
                ? "-fx-background-color: linear-gradient(to bottom right, #090e1a, #0f172a); -fx-background-radius: 16; -fx-border-radius: 16; -fx-border-color: rgba(245, 158, 11, 0.35); -fx-border-width: 1.5; -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.85), 36, 0.35, 0, 14);"
                : "-fx-background-color: #ffffff; -fx-background-radius: 16; -fx-border-radius: 16; -fx-border-color: #cbd5e1; -fx-border-width: 1.5; -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.35), 28, 0.20, 0, 10);";
        setStyle(solidBg);

        // Regions are filled in order, and buildBody needs targetName to pre-fill the workload
        // field.
        setTop(buildHeader(stage));
        setCenter(buildBody(targetName));
        setBottom(buildFooter(stage));
    }

    /**
     * Lays out the icon, the title, the context, namespace and status badges, a growing spacer and
     * a close button. The whole header strip becomes the handle for dragging the window.
     */
    private Node buildHeader(Stage stage) {
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 14, 0));
        header.setStyle("-fx-cursor: move; -fx-border-color: -color-border; -fx-border-width: 0 0 1 0;");

        StackPane iconWrap = new StackPane();
        iconWrap.setPrefSize(40, 40);
        iconWrap.setStyle(
                "-fx-background-color: rgba(245, 158, 11, 0.16); " +
                        "-fx-background-radius: 10; " +
                        "-fx-border-radius: 10; " +
                        "-fx-border-color: rgba(245, 158, 11, 0.40); " +
                        "-fx-border-width: 1;");
        FontIcon bioIcon = FontIcon.of(Feather.ALERT_TRIANGLE, 20);
        bioIcon.setIconColor(Color.web("#f59e0b"));
        bioIcon.setMouseTransparent(true);
        iconWrap.getChildren().add(bioIcon);

        VBox titleCol = new VBox(2);
        Label title = new Label("Chaos Monkey & Resilience Sandbox");
        title.setStyle("-fx-font-size: 18px; -fx-font-weight: 900; -fx-text-fill: -color-text;");

        Label subTitle = new Label("PROACTIVE FAULT INJECTION • CONTROLLER RECONCILIATION BENCHMARK");
        subTitle.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");
        titleCol.getChildren().addAll(title, subTitle);

        HBox badges = new HBox(8);
        badges.setAlignment(Pos.CENTER_LEFT);
        // A minimum of USE_PREF_SIZE keeps the badges from being squeezed or cut off when the
        // window narrows; the spacer takes up the shrink instead.
        badges.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        
        // Cluster context badge
        FontIcon ctxIcon = FontIcon.of(Feather.SERVER, 11);
        ctxIcon.setIconColor(Color.web("#38bdf8"));
        // When context is null, a fixed placeholder label is shown instead.
        Label ctxBadge = new Label(context != null ? context : "k3d-cluster-cx");
        ctxBadge.setGraphic(ctxIcon);
        ctxBadge.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        ctxBadge.setStyle("-fx-background-color: rgba(59, 130, 246, 0.15); -fx-text-fill: #38bdf8; -fx-font-weight: 700; -fx-font-size: 11px; -fx-padding: 3 8; -fx-background-radius: 6;");

        // Namespace badge
        FontIcon nsIcon = FontIcon.of(Feather.BOX, 11);
        nsIcon.setIconColor(Color.web("#10b981"));
        // Reads the normalized field, so the badge shows "default" when the caller passed "All" or
        // nothing.
        Label nsBadge = new Label(namespace);
        nsBadge.setGraphic(nsIcon);
        nsBadge.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        nsBadge.setStyle("-fx-background-color: rgba(16, 185, 129, 0.15); -fx-text-fill: #10b981; -fx-font-weight: 700; -fx-font-size: 11px; -fx-padding: 3 8; -fx-background-radius: 6;");

        // Status badge
        Label sandboxBadge = new Label("● SANDBOX ARMED");
        sandboxBadge.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        sandboxBadge.setStyle("-fx-background-color: rgba(245, 158, 11, 0.15); -fx-text-fill: #f59e0b; -fx-font-weight: 800; -fx-font-size: 10px; -fx-padding: 3 8; -fx-background-radius: 6;");

        badges.getChildren().addAll(ctxBadge, nsBadge, sandboxBadge);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Decided once at build time; the close button's exit handler reuses this value to restore
        // the icon colour.
        boolean isDark = AppDialogSupport.isDarkTheme(this);
        
        Button closeBtn = new Button();
        FontIcon xIcon = FontIcon.of(Feather.X, 15);
        xIcon.setIconColor(isDark ? Color.web("#94a3b8") : Color.web("#64748b")); 
        closeBtn.setGraphic(xIcon);
        closeBtn.setStyle("-fx-background-color: transparent; -fx-padding: 4 6; -fx-background-radius: 6; -fx-cursor: hand;");
        
        // Hover is handled by swapping inline styles instead of a CSS :hover rule. The exit
        // handler restores the exact base style and the icon colour chosen for the theme.
        closeBtn.setOnMouseEntered(e -> {
            closeBtn.setStyle("-fx-background-color: rgba(239, 68, 68, 0.15); -fx-padding: 4 6; -fx-background-radius: 6; -fx-cursor: hand;");
            xIcon.setIconColor(Color.web("#ef4444"));
        });
        closeBtn.setOnMouseExited(e -> {
            closeBtn.setStyle("-fx-background-color: transparent; -fx-padding: 4 6; -fx-background-radius: 6; -fx-cursor: hand;");
            xIcon.setIconColor(isDark ? Color.web("#94a3b8") : Color.web("#64748b"));
        });

        closeBtn.setCursor(Cursor.HAND);
        // Not focus-traversable, like the other dialog buttons, so Tab focus does not land on the
        // window controls.
        closeBtn.setFocusTraversable(false);
        TooltipSupport.install(closeBtn, "Close dialog");
        closeBtn.setOnAction(e -> stage.close());

        header.getChildren().addAll(iconWrap, titleCol, badges, spacer, closeBtn);
        // Dragging is installed on the whole header, including the title and badges, so the window
        // can be moved from anywhere in that strip.
        setupWindowDrag(header, stage);
        return header;
    }

    /**
     * Stacks three cards: the telemetry cockpit (stopwatch, grade, status and pipeline), the
     * scenario and target configuration, and the live log console, which takes the remaining
     * height.
     */
    private Node buildBody(String targetName) {
        VBox body = new VBox(10);
        VBox.setVgrow(body, Priority.ALWAYS);

        // 1. RESILIENCE TELEMETRY COCKPIT
        VBox cockpitCard = new VBox(8);
        cockpitCard.getStyleClass().add("dialog-gauge-card");
        cockpitCard.setStyle("-fx-padding: 10 14; -fx-background-radius: 12; -fx-border-radius: 12;");

        HBox cockpitTop = new HBox(14);
        cockpitTop.setAlignment(Pos.CENTER_LEFT);

        // Stopwatch Gauge
        VBox timerBox = new VBox(2);
        timerBox.setAlignment(Pos.CENTER);
        // Fixed minimum widths keep the stopwatch and grade gauges steady while the status box
        // grows to fill the row.
        timerBox.setMinWidth(140);
        timerLabel.getStyleClass().add("chaos-stopwatch-display");
        timerLabel.setStyle("-fx-font-family: 'JetBrains Mono', 'Fira Code', monospace; -fx-font-size: 24px; -fx-font-weight: 900; -fx-text-fill: #38bdf8;");
        Label timerSub = new Label("RECOVERY STOPWATCH");
        timerSub.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");
        timerBox.getChildren().addAll(timerLabel, timerSub);

        // Resilience Grade Gauge
        VBox gradeBox = new VBox(2);
        gradeBox.setAlignment(Pos.CENTER);
        gradeBox.setMinWidth(140);
        gradeLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: 900; -fx-text-fill: #10b981;");
        Label gradeSub = new Label("RESILIENCE RATING");
        gradeSub.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");
        gradeBox.getChildren().addAll(gradeLabel, gradeSub);

        // Status message and Bar
        VBox statusBox = new VBox(4);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        statusMsgLabel.setStyle("-fx-font-weight: 700; -fx-font-size: 11.5px; -fx-text-fill: -color-text;");
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setPrefHeight(6);
        progressBar.setProgress(0);
        statusBox.getChildren().addAll(statusMsgLabel, progressBar);
        HBox.setHgrow(statusBox, Priority.ALWAYS);

        cockpitTop.getChildren().addAll(timerBox, new Separator(Orientation.VERTICAL), gradeBox, new Separator(Orientation.VERTICAL), statusBox);

        // Pipeline visualizer
        HBox pipelineTrack = new HBox(8);
        pipelineTrack.setAlignment(Pos.CENTER);
        pipelineTrack.getStyleClass().add("dialog-pipeline-track");
        HBox.setHgrow(step1Node, Priority.ALWAYS);
        HBox.setHgrow(step2Node, Priority.ALWAYS);
        HBox.setHgrow(step3Node, Priority.ALWAYS);
        HBox.setHgrow(step4Node, Priority.ALWAYS);
        // Arrows are placed between steps only, giving seven children in total. All four steps
        // grow equally, so they share the row width.
        pipelineTrack.getChildren().addAll(step1Node, createArrowSeparator(), step2Node, createArrowSeparator(), step3Node, createArrowSeparator(), step4Node);

        cockpitCard.getChildren().addAll(cockpitTop, new Separator(), pipelineTrack);

        // 2. ENGINE CONFIGURATION CARD
        VBox configCard = new VBox(9);
        configCard.setStyle(
                "-fx-background-color: rgba(15, 23, 42, 0.04); " +
                "-fx-border-color: -color-border; " +
                "-fx-border-width: 1; " +
                "-fx-border-radius: 12; " +
                "-fx-background-radius: 12; " +
                "-fx-padding: 10 12;");

        // Scenarios grid
        Label scLabel = new Label("SELECT RESILIENCE SCENARIO");
        scLabel.setStyle("-fx-font-weight: 800; -fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");
        
        HBox scenariosGrid = new HBox(8);
        // Creates one card per enum constant, in declaration order, so every scenario gets a card.
        // A new constant also needs cases in getTheme and getScenarioGuidance, because their
        // switch expressions have no default.
        for (ChaosMonkeyService.ChaosScenario s : ChaosMonkeyService.ChaosScenario.values()) {
            VBox card = createGraphicScenarioCard(s);
            HBox.setHgrow(card, Priority.ALWAYS);
            scenariosGrid.getChildren().add(card);
        }

        // Workload target row
        HBox targetRow = new HBox(10);
        targetRow.setAlignment(Pos.CENTER_LEFT);
        FontIcon targetIcon = FontIcon.of(Feather.TARGET, 14);
        targetIcon.setIconColor(Color.web("#38bdf8"));
        targetIcon.setMouseTransparent(true);
        Label targetLbl = new Label("Target Workload:");
        targetLbl.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: -color-text;");
        
        // A null or blank target name falls back to a fixed default workload.
        workloadField.setText(targetName != null && !targetName.isBlank() ? targetName : "frontend");
        workloadField.setPromptText("Enter workload or deployment name");
        workloadField.getStyleClass().add("jalvezo-dialog-input");
        workloadField.setStyle("-fx-font-family: 'JetBrains Mono', 'Fira Code', monospace; -fx-font-size: 11.5px; -fx-font-weight: 700;");
        HBox.setHgrow(workloadField, Priority.ALWAYS);

        // Presets Selection
        HBox presetPills = new HBox(4);
        presetPills.setAlignment(Pos.CENTER_LEFT);
        // Each preset pill only overwrites the field text; nothing reaches the cluster until
        // Ignite is confirmed.
        for (String preset : List.of("frontend", "nginx", "api", "redis", "cartservice")) {
            Button pBtn = new Button(preset);
            pBtn.setStyle(
                    "-fx-font-size: 10px; -fx-font-weight: 700; -fx-padding: 2 7; " +
                    "-fx-background-radius: 5; -fx-cursor: hand; " +
                    "-fx-background-color: rgba(2, 132, 199, 0.10); -fx-text-fill: #38bdf8;");
            pBtn.setCursor(Cursor.HAND);
            pBtn.setFocusTraversable(false);
            pBtn.setOnAction(e -> workloadField.setText(preset));
            presetPills.getChildren().add(pBtn);
        }

        targetRow.getChildren().addAll(targetIcon, targetLbl, workloadField, presetPills);

        // Blast radius info display card
        HBox blastRow = new HBox(8);
        blastRow.setAlignment(Pos.CENTER_LEFT);
        FontIcon blastIcon = FontIcon.of(Feather.INFO, 13);
        blastIcon.setIconColor(Color.web("#f59e0b"));
        blastIcon.setMouseTransparent(true);
        // Shows the guidance for the default selection so the label is never empty before the
        // first click.
        blastRadiusLabel.setText(getScenarioGuidance(selectedScenario));
        blastRadiusLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted; -fx-font-weight: 600;");
        HBox.setHgrow(blastRadiusLabel, Priority.ALWAYS);
        blastRow.getChildren().addAll(blastIcon, blastRadiusLabel);

        configCard.getChildren().addAll(scLabel, scenariosGrid, targetRow, blastRow);

        // 3. DIAGNOSTIC LIVE LOG CONSOLE
        boolean isDark = AppDialogSupport.isDarkTheme(this);
        VBox consoleCard = new VBox(6);
        VBox.setVgrow(consoleCard, Priority.ALWAYS);
        consoleCard.setStyle(isDark 
                ? "-fx-background-color: rgba(9, 14, 26, 0.70); -fx-background-radius: 10; -fx-border-radius: 10; -fx-border-color: rgba(56, 189, 248, 0.20); -fx-border-width: 1; -fx-padding: 8 10;"
                : "-fx-background-color: #f8fafc; -fx-background-radius: 10; -fx-border-radius: 10; -fx-border-color: #e2e8f0; -fx-border-width: 1; -fx-padding: 8 10;");

        HBox consoleHeader = new HBox(8);
        consoleHeader.setAlignment(Pos.CENTER_LEFT);
        FontIcon terminalIcon = FontIcon.of(Feather.TERMINAL, 12);
        terminalIcon.setIconColor(isDark ? Color.web("#38bdf8") : Color.web("#0284c7"));
        terminalIcon.setMouseTransparent(true);
        Label consoleTitle = new Label("LIVE DIAGNOSTIC LOG STREAM");
        consoleTitle.setStyle(isDark 
                ? "-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: #94a3b8; -fx-letter-spacing: 0.5px;"
                : "-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: #64748b; -fx-letter-spacing: 0.5px;");
        consoleHeader.getChildren().addAll(terminalIcon, consoleTitle);

        logsArea.setEditable(false);
        logsArea.setWrapText(true);
        logsArea.setPrefHeight(90);
        logsArea.setStyle(isDark
                ? "-fx-control-inner-background: #090e1a; -fx-background-color: #090e1a; -fx-text-fill: #38bdf8; -fx-font-family: 'JetBrains Mono', 'Fira Code', 'DejaVu Sans Mono', monospace; -fx-font-size: 11px; -fx-border-color: transparent; -fx-padding: 4;"
                : "-fx-control-inner-background: #ffffff; -fx-background-color: #ffffff; -fx-text-fill: #0369a1; -fx-font-family: 'JetBrains Mono', 'Fira Code', 'DejaVu Sans Mono', monospace; -fx-font-size: 11px; -fx-border-color: #e2e8f0; -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 4;");
        // Placeholder text shown before any run; startChaosRun clears it.
        logsArea.setText("● Diagnostic stream idle — Ready to record controller reconciliation and MTTR benchmarks.\n");
        VBox.setVgrow(logsArea, Priority.ALWAYS);

        consoleCard.getChildren().addAll(consoleHeader, logsArea);

        body.getChildren().addAll(cockpitCard, configCard, consoleCard);
        return body;
    }

    /**
     * Returns a new node on each call because a JavaFX node can have only one parent, which is why
     * the pipeline calls it three times.
     */
    private static HBox createArrowSeparator() {
        HBox sep = new HBox();
        sep.setAlignment(Pos.CENTER);
        FontIcon arr = FontIcon.of(Feather.CHEVRON_RIGHT, 12);
        arr.setIconColor(Color.web("#94a3b8"));
        arr.setMouseTransparent(true);
        sep.getChildren().add(arr);
        return sep;
    }

    /**
     * Puts the icon first and the label second; updateStepState relies on this order to find the
     * icon at index 0.
     */
    private static HBox createPipelineStep(String label, Feather icon) {
        HBox step = new HBox(6);
        step.setAlignment(Pos.CENTER);
        step.getStyleClass().addAll("dialog-step-node");
        FontIcon ico = FontIcon.of(icon, 13);
        ico.setIconColor(Color.web("#64748b"));
        ico.setMouseTransparent(true);
        Label l = new Label(label);
        l.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-text;");
        step.getChildren().addAll(ico, l);
        return step;
    }

    /**
     * Removes both state classes first, so a step never carries more than one of them. Any state
     * other than "active" or "complete", such as the "default" used on reset, leaves no class and
     * turns the icon grey. A step with no children keeps the class removal but skips the icon.
     */
    private void updateStepState(HBox step, String state) {
        step.getStyleClass().removeAll("active", "complete");
        if (step.getChildren().isEmpty()) return;
        // The cast is guarded, so a step whose first child is not a FontIcon still gets its style
        // class changed and keeps its icon colour.
        FontIcon ico = (step.getChildren().get(0) instanceof FontIcon) ? (FontIcon) step.getChildren().get(0) : null;

        if ("active".equals(state)) {
            step.getStyleClass().add("active");
            if (ico != null) ico.setIconColor(Color.web("#38bdf8"));
        } else if ("complete".equals(state)) {
            step.getStyleClass().add("complete");
            if (ico != null) ico.setIconColor(Color.web("#10b981"));
        } else {
            if (ico != null) ico.setIconColor(Color.web("#64748b"));
        }
    }

    /**
     * Visual settings for one scenario card: accent colour, icon, short subtitle, risk badge text,
     * and risk badge colour.
     */
    private record ScenarioTheme(String hex, Feather icon, String subtitle, String riskText, String riskColor) {}

    /**
     * A switch expression over the enum with no default, so the compiler rejects it if a scenario
     * constant is missing here.
     */
    private static ScenarioTheme getTheme(ChaosMonkeyService.ChaosScenario s) {
        return switch (s) {
            case POD_TERMINATION -> new ScenarioTheme("#f59e0b", Feather.ZAP, "Pod kill & ReplicaSet auto-heal", "LOW RISK", "#10b981");
            case READINESS_FLAP -> new ScenarioTheme("#38bdf8", Feather.ACTIVITY, "Readiness probe degradation", "MED RISK", "#f59e0b");
            case REPLICA_STRESS -> new ScenarioTheme("#a855f7", Feather.LAYERS, "Surge burst replica load", "HIGH RISK", "#ef4444");
            case CONFIG_DRIFT -> new ScenarioTheme("#10b981", Feather.REFRESH_CW, "Rolling restart & PDB surge", "MED RISK", "#38bdf8");
        };
    }

    // Helper to convert hex to semi-transparent rgba string
    private static String toAlpha(String hex, double alpha) {
        // Example: toAlpha("#ffffff", 0.15) reads channels of 1.0, which round to 255, and returns
        // "rgba(255, 255, 255, 0.15)". Locale.ROOT keeps a dot as the decimal separator so the CSS
        // still parses in locales that use a comma.
        try {
            Color c = Color.web(hex);
            int r = (int) Math.round(c.getRed() * 255);
            int g = (int) Math.round(c.getGreen() * 255);
            int b = (int) Math.round(c.getBlue() * 255);
            return String.format(Locale.ROOT, "rgba(%d, %d, %d, %.2f)", r, g, b, alpha);
        } catch (Exception ex) {
            // Used when Color.web rejects the string. Here alpha is concatenated rather than
            // formatted, so it is not rounded to two places.
            return "rgba(245, 158, 11, " + alpha + ")";
        }
    }

    /**
     * Builds one clickable scenario card and stores its restyle closure as user data so that
     * sibling cards can trigger it.
     */
    private VBox createGraphicScenarioCard(ChaosMonkeyService.ChaosScenario s) {
        ScenarioTheme theme = getTheme(s);
        VBox card = new VBox(5);
        card.getStyleClass().add("chaos-scenario-card");
        card.setPadding(new Insets(8, 10, 8, 10));
        card.setAlignment(Pos.TOP_LEFT);
        card.setMinHeight(85);
        card.setPrefHeight(90);
        HBox.setHgrow(card, Priority.ALWAYS);
        card.setCursor(Cursor.HAND);
        // The tooltip shows the scenario's title and description on separate lines, while the card
        // itself shows the theme's shorter subtitle.
        TooltipSupport.install(card, s.getTitle() + "\n" + s.getDescription());

        // Header row: icon bubble + risk badge
        HBox topRow = new HBox(6);
        topRow.setAlignment(Pos.CENTER_LEFT);

        // icon bubble
        javafx.scene.layout.StackPane iconBubble = new javafx.scene.layout.StackPane();
        iconBubble.setMinSize(28, 28);
        iconBubble.setMaxSize(28, 28);
        // The icon bubble uses the scenario's accent colour at 15% alpha for the fill and 35% for
        // the border.
        iconBubble.setStyle(String.format("-fx-background-color: %s; -fx-background-radius: 6; -fx-border-color: %s; -fx-border-radius: 6; -fx-border-width: 1;",
                toAlpha(theme.hex(), 0.15), toAlpha(theme.hex(), 0.35)));
        FontIcon cardIcon = FontIcon.of(theme.icon(), 14);
        cardIcon.setIconColor(Color.web(theme.hex()));
        cardIcon.setMouseTransparent(true);
        iconBubble.getChildren().add(cardIcon);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // risk badge chip
        Label riskChip = new Label(theme.riskText());
        riskChip.setStyle(String.format("-fx-font-size: 8px; -fx-font-weight: 800; -fx-text-fill: %s; -fx-background-color: %s; -fx-padding: 2 5; -fx-background-radius: 4;",
                theme.riskColor(), toAlpha(theme.riskColor(), 0.14)));
        topRow.getChildren().addAll(iconBubble, spacer, riskChip);

        // scenario title
        Label title = new Label(s.getTitle());
        title.setStyle("-fx-font-weight: 800; -fx-font-size: 11px; -fx-text-fill: -color-text;");

        // scenario subtitle
        Label sub = new Label(theme.subtitle());
        sub.setWrapText(true);
        sub.setStyle("-fx-font-size: 9px; -fx-text-fill: -color-muted; -fx-font-weight: 500;");

        card.getChildren().addAll(topRow, title, sub);

        // Initial and dynamic style selection styling
        Runnable updateStyle = () -> {
            // The card's look depends only on whether its scenario equals selectedScenario, so
            // this can be rerun at any time to resync. A selected card gets the "selected" class
            // and an accent border and glow; any other card gets the neutral style.
            boolean isSel = (s == selectedScenario);
            if (isSel) {
                // The check before adding keeps repeated runs from stacking duplicate "selected"
                // entries.
                if (!card.getStyleClass().contains("selected")) {
                    card.getStyleClass().add("selected");
                }
                card.setStyle(String.format("-fx-background-color: %s; -fx-background-radius: 8; -fx-border-color: %s; -fx-border-radius: 8; -fx-border-width: 1.5; -fx-effect: dropshadow(gaussian, %s, 8, 0.25, 0, 2);",
                        toAlpha(theme.hex(), 0.10), theme.hex(), toAlpha(theme.hex(), 0.40)));
            } else {
                card.getStyleClass().remove("selected");
                card.setStyle("-fx-background-color: rgba(15, 23, 42, 0.04); -fx-background-radius: 8; -fx-border-color: -color-border; -fx-border-radius: 8; -fx-border-width: 1;");
            }
        };

        // Runs once at build time so the default scenario's card starts out highlighted.
        updateStyle.run();

        // hover highlighting
        card.setOnMouseEntered(e -> {
            // Hover styling applies only to cards that are not selected, so the accent style of
            // the selected card is never overwritten.
            if (s != selectedScenario) {
                card.setStyle("-fx-background-color: rgba(148, 163, 184, 0.08); -fx-background-radius: 8; -fx-border-color: rgba(148, 163, 184, 0.35); -fx-border-radius: 8; -fx-border-width: 1;");
            }
        });
        // Leaving the card reapplies its style from the current selection, which undoes any hover
        // style.
        card.setOnMouseExited(e -> updateStyle.run());

        card.setOnMouseClicked(e -> {
            // The shared selection is updated first, so when each card's stored closure reruns
            // below it compares against the new value.
            selectedScenario = s;
            blastRadiusLabel.setText(getScenarioGuidance(s));
            // Reruns the stored updateStyle of every sibling, including this card, so the previous
            // selection loses its highlight and this card gains it. Children that are not VBox or
            // have no Runnable user data are skipped.
            if (card.getParent() instanceof javafx.scene.layout.HBox parent) {
                for (javafx.scene.Node child : parent.getChildren()) {
                    if (child instanceof VBox otherCard) {
                        // Trigger fresh style updates across all cards using stored closure helpers
                        Object userData = otherCard.getUserData();
                        if (userData instanceof Runnable cb) {
                            cb.run();
                        }
                    }
                }
            }
        });

        // Stored before the card is returned, so the closure is in place before any click handler
        // can look for it.
        card.setUserData(updateStyle);
        return card;
    }

    /**
     * Text for the blast-radius label and the confirmation dialog's detail row; the switch
     * expression must cover every scenario.
     */
    private String getScenarioGuidance(ChaosMonkeyService.ChaosScenario s) {
        return switch (s) {
            case POD_TERMINATION -> "⚡ Blast Radius: Single pod deletion • Kubernetes ReplicaSet controller will immediately reconcile and launch a replacement pod.";
            case READINESS_FLAP -> "🔄 Blast Radius: Service endpoint traffic routing • Flapping readiness probe simulates transient downstream dependencies.";
            case REPLICA_STRESS -> "📈 Blast Radius: Cluster pod density • Tests horizontal scaling burst capacity and scheduler placement speed.";
            case CONFIG_DRIFT -> "🛡️ Blast Radius: Rolling restart • Verifies rolling update surge, PodDisruptionBudgets, and zero-downtime availability.";
        };
    }

    /**
     * Builds the Markdown from the current field and label texts rather than from the service
     * report, so it reflects whatever the gauges show at export time. For example, a timerLabel
     * holding "00:07.30s" appears exactly that way as the MTTR line.
     */
    private void exportChaosReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("# JalveZo Chaos Monkey — Resilience Experiment Post-Mortem\n\n");
        sb.append("**Cluster Context:** ").append(context).append("\n");
        sb.append("**Target Namespace:** ").append(namespace).append("\n");
        sb.append("**Target Workload:** ").append(workloadField.getText()).append("\n");
        sb.append("**Scenario:** ").append(selectedScenario.getTitle()).append(" (").append(selectedScenario.getDescription()).append(")\n");
        sb.append("**Mean Time to Recovery (MTTR):** ").append(timerLabel.getText()).append("\n");
        sb.append("**Resilience Rating:** ").append(gradeLabel.getText()).append("\n");
        sb.append("**Status:** ").append(statusMsgLabel.getText()).append("\n\n");

        sb.append("## Diagnostic Log Stream\n\n");
        sb.append("```\n");
        // The log is wrapped in a fenced code block; a null or blank log is replaced with a
        // placeholder line.
        sb.append(logsArea.getText() != null && !logsArea.getText().isBlank() ? logsArea.getText() : "No diagnostic logs captured.");
        sb.append("\n```\n");

        javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
        cc.putString(sb.toString());
        // Replaces the whole system clipboard content with the plain-text report.
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
        Toast.show("Resilience post-mortem copied to clipboard!");
    }

    /**
     * Lays out a safety notice, a spacer, and the Export, Close and Ignite buttons, and wires
     * Ignite to validation, confirmation and startChaosRun.
     */
    private Node buildFooter(Stage stage) {
        HBox footer = new HBox(12);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(14, 0, 0, 0));
        footer.setStyle("-fx-border-color: -color-border transparent transparent transparent; -fx-border-width: 1 0 0 0;");

        HBox safetyNotice = new HBox(8);
        safetyNotice.setAlignment(Pos.CENTER_LEFT);
        FontIcon shieldIcon = FontIcon.of(Feather.SHIELD, 14);
        shieldIcon.setIconColor(Color.web("#f59e0b"));
        shieldIcon.setMouseTransparent(true);
        Label safetyText = new Label("Safety Sandbox Active: Non-system namespaces isolated. Controllers safely auto-heal.");
        safetyText.setStyle("-fx-font-size: 11px; -fx-text-fill: #f59e0b; -fx-font-weight: 700;");
        safetyNotice.getChildren().addAll(shieldIcon, safetyText);

        Region footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);

        boolean isDark = AppDialogSupport.isDarkTheme(this);
        FontIcon expIcon = FontIcon.of(Feather.SHARE_2, 13);
        expIcon.setIconColor(isDark ? Color.web("#94a3b8") : Color.web("#475569"));
        expIcon.setMouseTransparent(true);
        exportBtn.setGraphic(expIcon);
        // setAll replaces the default button style classes, so only the dialog's button classes
        // apply.
        exportBtn.getStyleClass().setAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        exportBtn.setCursor(Cursor.HAND);
        exportBtn.setFocusTraversable(false);
        exportBtn.setMinWidth(Region.USE_PREF_SIZE);
        exportBtn.setDisable(true); // disabled before run
        TooltipSupport.install(exportBtn, "Export test results and diagnostic stream to clipboard");
        exportBtn.setOnAction(e -> exportChaosReport());

        Button closeBtn = new Button("Close");
        closeBtn.getStyleClass().setAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        closeBtn.setCursor(Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        closeBtn.setMinWidth(Region.USE_PREF_SIZE);
        TooltipSupport.install(closeBtn, "Close dialog");
        closeBtn.setOnAction(e -> stage.close());

        FontIcon flameIcon = FontIcon.of(Feather.ZAP, 14);
        flameIcon.setIconColor(Color.WHITE);
        flameIcon.setMouseTransparent(true);
        igniteBtn.setGraphic(flameIcon);
        igniteBtn.setText("Ignite Resilience Test");
        igniteBtn.setCursor(Cursor.HAND);
        igniteBtn.setFocusTraversable(false);
        igniteBtn.setMinWidth(Region.USE_PREF_SIZE);
        igniteBtn.setStyle(
                "-fx-background-color: linear-gradient(to right, #ea580c, #dc2626); " +
                "-fx-text-fill: white; " +
                "-fx-font-weight: 800; " +
                "-fx-font-size: 12px; " +
                "-fx-padding: 8 18; " +
                "-fx-background-radius: 6; " +
                "-fx-effect: dropshadow(gaussian, rgba(234, 88, 12, 0.4), 10, 0.3, 0, 2);");
        // As with the close button, hover is done by swapping complete inline styles, and the exit
        // style must match the base style set above.
        igniteBtn.setOnMouseEntered(e -> igniteBtn.setStyle(
                "-fx-background-color: linear-gradient(to right, #f97316, #ef4444); " +
                "-fx-text-fill: white; " +
                "-fx-font-weight: 800; " +
                "-fx-font-size: 12px; " +
                "-fx-padding: 8 18; " +
                "-fx-background-radius: 6; " +
                "-fx-effect: dropshadow(gaussian, rgba(234, 88, 12, 0.65), 14, 0.45, 0, 3);"));
        igniteBtn.setOnMouseExited(e -> igniteBtn.setStyle(
                "-fx-background-color: linear-gradient(to right, #ea580c, #dc2626); " +
                "-fx-text-fill: white; " +
                "-fx-font-weight: 800; " +
                "-fx-font-size: 12px; " +
                "-fx-padding: 8 18; " +
                "-fx-background-radius: 6; " +
                "-fx-effect: dropshadow(gaussian, rgba(234, 88, 12, 0.4), 10, 0.3, 0, 2);"));
        TooltipSupport.install(igniteBtn, "Ignite resilience and recovery test");

        // Validation and confirmation come before any cluster action. A null or whitespace-only
        // workload shows a toast and returns. The callback starts the run only on Boolean.TRUE, so
        // a false or null result, such as a cancel, does nothing.
        igniteBtn.setOnAction(e -> {
            String workload = workloadField.getText() != null ? workloadField.getText().trim() : "";
            if (workload.isBlank()) {
                Toast.show("Please enter or select a valid target workload.");
                return;
            }
            ConfirmDialog.showActionConfirmation(
                    "Confirm Chaos Fault Injection",
                    "DISRUPTIVE RESILIENCE EXPERIMENT",
                    "You are about to inject an active chaos fault into a live Kubernetes deployment.",
                    List.of(
                            new ConfirmDialog.ActionDetail("Cluster Context", context != null ? context : "active"),
                            new ConfirmDialog.ActionDetail("Target Namespace", namespace != null ? namespace : "default"),
                            new ConfirmDialog.ActionDetail("Target Workload", workload),
                            new ConfirmDialog.ActionDetail("Fault Scenario", selectedScenario.getTitle()),
                            new ConfirmDialog.ActionDetail("Blast Radius", getScenarioGuidance(selectedScenario))),
                    "This test will intentionally disrupt replicas of deployment '" + workload + "' to verify controller self-healing and MTTR recovery.",
                    "Inject Fault Now",
                    true,
                    confirmed -> { if (Boolean.TRUE.equals(confirmed)) startChaosRun(); });
        });

        footer.getChildren().addAll(safetyNotice, footerSpacer, exportBtn, closeBtn, igniteBtn);
        return footer;
    }

    /**
     * Resets the gauges, starts the stopwatch, and launches the scenario with callbacks that
     * update the UI. The result arrives later through finishChaosRun.
     */
    private void startChaosRun() {
        igniteBtn.setDisable(true);
        exportBtn.setDisable(true);
        progressBar.setProgress(-1.0); // indeterminate
        gradeLabel.setText("TESTING...");
        gradeLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: 900; -fx-text-fill: #f59e0b;");
        // Cleared so that the log, and any later export, contains only this run's messages.
        logsArea.clear();

        // Reset components
        updateStepState(step1Node, "active");
        // The remaining steps go back to grey so states left over from a previous run are cleared;
        // step 1 is already active because injection starts now.
        updateStepState(step2Node, "default");
        updateStepState(step3Node, "default");
        updateStepState(step4Node, "default");

        // Set before the timeline starts so the first tick already measures from this run's start.
        experimentStartTime = System.currentTimeMillis();
        // Stops any earlier ticker before replacing the reference, so two timelines never update
        // the label at once.
        if (stopwatchTimeline != null) {
            stopwatchTimeline.stop();
        }
        stopwatchTimeline = new Timeline(new KeyFrame(javafx.util.Duration.millis(50), e -> {
            // Ticks every 50 ms on the FX thread. Example: 65432 ms elapsed gives sec = 65 and ms
            // = 43, which shows as "01:05.43".
            long elapsed = System.currentTimeMillis() - experimentStartTime;
            long sec = elapsed / 1000;
            long ms = (elapsed % 1000) / 10;
            timerLabel.setText(String.format(Locale.ROOT, "%02d:%02d.%02d", sec / 60, sec % 60, ms));
        }));
        stopwatchTimeline.setCycleCount(Timeline.INDEFINITE);
        stopwatchTimeline.play();

        // Read again and trimmed; the Ignite handler has already rejected a blank value.
        String workload = workloadField.getText().trim();
        statusMsgLabel.setText("Injecting fault: " + selectedScenario.getTitle());

        // Each progress message and the final report are wrapped in Platform.runLater, so every
        // label, step and log update happens on the FX application thread, whatever thread the
        // service calls back on.
        chaosService.runScenario(selectedScenario, context, namespace, "deployment", workload,
                msg -> Platform.runLater(() -> {
                    logsArea.appendText(msg + "\n");
                    // Matching uses lowercase substrings, and the first matching branch wins. For
                    // example, "Waiting for pod ready" matches "waiting" and makes step 3 active
                    // instead of reaching the recovery branch. Messages that match nothing are
                    // only logged, and the steps keep their last state.
                    String lower = msg.toLowerCase();
                    // Parse stage progression
                    if (lower.contains("inject") || lower.contains("terminat") || lower.contains("killing")) {
                        updateStepState(step1Node, "complete");
                        updateStepState(step2Node, "active");
                        statusMsgLabel.setText("Fault Injected • Awaiting Controller Detection");
                    } else if (lower.contains("detect") || lower.contains("waiting") || lower.contains("surge")) {
                        updateStepState(step2Node, "complete");
                        updateStepState(step3Node, "active");
                        statusMsgLabel.setText("Failure Detected • Controller Reconciling Replicas");
                    } else if (lower.contains("recover") || lower.contains("ready") || lower.contains("healed")) {
                        updateStepState(step3Node, "complete");
                        updateStepState(step4Node, "active");
                        statusMsgLabel.setText("Replicas Ready • Verifying Health Probes");
                    }
                })).thenAccept(report -> Platform.runLater(() -> finishChaosRun(report)));
    }

    /**
     * Runs on the FX thread once the report arrives. It stops the stopwatch, re-enables Ignite and
     * Export, marks every step complete, and shows the MTTR, grade and summary from the report.
     */
    private void finishChaosRun(ChaosMonkeyService.ChaosRunReport report) {
        if (stopwatchTimeline != null) {
            stopwatchTimeline.stop();
        }
        igniteBtn.setDisable(false);
        exportBtn.setDisable(false);
        progressBar.setProgress(1.0);

        // Finalize steps
        updateStepState(step1Node, "complete");
        updateStepState(step2Node, "complete");
        updateStepState(step3Node, "complete");
        updateStepState(step4Node, "complete");

        // The stopwatch text is replaced with the report's figure. Example: mttrSeconds 7.3 is
        // formatted by %05.2f as "07.30" and shown as "00:07.30s".
        long mttrCentis = Math.round(report.mttrSeconds() * 100);
        timerLabel.setText(String.format(Locale.ROOT, "%02d:%05.2fs", mttrCentis / 6000, (mttrCentis % 6000) / 100.0));
        // Keeps only the text before the first space; for example, a grade of "B Resilient" shows
        // as "B".
        gradeLabel.setText(report.resilienceGrade().split(" ")[0]); // First word of the grade
        
        // Dynamic color coding of ratings
        if (report.mttrSeconds() <= 5.0) {
            gradeLabel.setStyle("-fx-font-size: 26px; -fx-font-weight: 900; -fx-text-fill: #10b981;");
        } else if (report.mttrSeconds() <= 12.0) {
            gradeLabel.setStyle("-fx-font-size: 26px; -fx-font-weight: 900; -fx-text-fill: #3b82f6;");
        } else {
            gradeLabel.setStyle("-fx-font-size: 26px; -fx-font-weight: 900; -fx-text-fill: #f59e0b;");
        }

        statusMsgLabel.setText("Experiment Complete: " + report.summary());
        // Called only after every UI update above, so the caller sees the dialog in its finished
        // state.
        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Delegates to AppDialogSupport, which receives both the handle node and the stage to move.
     */
    private static void setupWindowDrag(Node dragNode, Stage stage) {
        AppDialogSupport.installWindowDrag(dragNode, stage);
    }
}
