/*
 * Shows a borderless JavaFX window that runs a full environment check through
 * EnvironmentDiagnosticsManager and reports it live, one card per tool, with a timestamped
 * activity log. show or showAndWait first calls initDialog to build the header, the centre and the
 * footer, then calls runChecks. runChecks resets the UI and starts the manager on a background
 * thread. The manager's per-tool and final callbacks are sent back to the FX thread, where they
 * update the cards, the KPI badges and, at the end, the header and footer. Fix actions run off the
 * FX thread and then call runChecks again, while the isRunning flag keeps check runs from
 * overlapping.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.core.tools.SmartToolProvisioner;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.net.URL;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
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

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.fontawesome5.FontAwesomeBrands;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

public class DiagnosticsDialog extends BorderPane {

    /**
     * Used only by appendLog, so every log line starts with a 24-hour time that includes seconds.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * One manager per dialog. Its toolOrder sets the card order, the card count and the totals
     * shown in the completion bar.
     */
    private final EnvironmentDiagnosticsManager manager = new EnvironmentDiagnosticsManager(
            EnvironmentDiagnosticsManager.DiagnosticProfile.FULL
    );

    /**
     * Assigned at the start of initDialog, before buildHeader runs, because buildHeader passes it
     * to installWindowDrag.
     */
    private Stage stage;
    /**
     * Run by handleClose on every close path: Escape, the header close button and the Continue
     * button.
     */
    private Runnable onContinue;

    /**
     * The header and KPI labels are created by the builders and then rewritten in place by
     * runChecks, updateLiveKpis and finalizeChecksUI.
     */
    private Label headerStatusBadge;
    private Label completionRatioLabel;
    private ProgressBar completionProgressBar;
    private Label passedKpiBadge;
    private Label warningKpiBadge;
    private Label errorKpiBadge;

    private VBox resultsBox;
    /**
     * Filled once in buildCenter and never rebuilt. Later runs only reset each card. Insertion
     * order matches the display order, so runFixAll fires Fix buttons top to bottom.
     */
    private final Map<String, ToolCardState> toolCards = new LinkedHashMap<>();
    /**
     * Results of the current run only. It is cleared in runChecks and written only inside
     * Platform.runLater, so the KPI counts never mix two runs.
     */
    private final Map<String, CheckResult> currentResults = new LinkedHashMap<>();

    private TextArea logsArea;
    private Button copyLogBtn;
    private Button clearLogBtn;
    private Label summaryHint;
    private Button continueBtn;
    private Button fixAllBtn;
    private Button rerunBtn;

    /**
     * Set by a compare-and-set in runChecks and cleared in the final callback, so at most one
     * check run is active at a time.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set when runChecks is called during an active run, so one more run starts when it ends.
     */
    private final AtomicBoolean recheckPending = new AtomicBoolean(false);
    /**
     * Tools whose fix is still running. Touched only on the FX thread.
     */
    private final Set<String> fixingTools = new HashSet<>();

    /**
     * Keeps references to the controls of one tool card, so status updates need no scene-graph
     * lookups.
     */
    private record ToolCardState(
            VBox card,
            StackPane iconWrap,
            Label toolName,
            Label messageLabel,
            Label statusBadge,
            FontIcon statusIcon,
            Button fixBtn,
            Label hintLabel
    ) {}

    /**
     * Non-blocking: the stage appears first and checks start right after. Results then arrive on
     * the FX thread as they complete.
     */
    public void show(Stage owner, Runnable onContinue) {
        initDialog(owner, false, onContinue);
        stage.show();
        runChecks();
    }

    /**
     * runChecks must come before showAndWait, because that call does not return until the stage
     * closes. Results still arrive through Platform.runLater while the stage is open.
     */
    public void showAndWait(Stage owner, Runnable onContinue) {
        initDialog(owner, true, onContinue);
        runChecks();
        stage.showAndWait();
    }

    /**
     * Builds the stage, the theme classes, the layout and the scene. The stage must exist before
     * buildHeader runs, because window dragging is bound to it there.
     */
    private void initDialog(Stage owner, boolean blocking, Runnable onContinue) {
        stage = new Stage(StageStyle.TRANSPARENT);
        this.onContinue = onContinue;

        stage.setTitle("JalveZo Studio Diagnostics");

        // A null owner falls back to whichever window AppDialogSupport reports as active, so the
        // theme can still follow the app.
        Window activeOwner = owner != null ? owner : AppDialogSupport.activeWindow();
        AppDialogSupport.prepareStage(stage, activeOwner);
        
        ResponsiveSizing.configureStage(stage, 920, 700, 720, 540);
        
        // The theme defaults to dark. It becomes light only when the owner's root has "light" and
        // not "dark". For example, the classes [root, light] give light, [light, dark] give dark,
        // and no owner or no scene gives dark.
        boolean isDark = true;
        if (activeOwner != null && activeOwner.getScene() != null && activeOwner.getScene().getRoot() != null) {
            Parent ownerRoot = activeOwner.getScene().getRoot();
            if (ownerRoot.getStyleClass().contains("light") && !ownerRoot.getStyleClass().contains("dark")) {
                isDark = false;
            } else if (ownerRoot.getStyleClass().contains("dark") || ownerRoot.getStyleClass().contains("dark-theme")) {
                isDark = true;
            }
        }

        getStyleClass().add("diagnostics-dialog");
        // Dark mode adds both "dark" and "dark-theme". The contains guards keep repeated calls
        // from adding duplicate classes.
        if (isDark) {
            getStyleClass().removeAll("light");
            if (!getStyleClass().contains("dark")) getStyleClass().add("dark");
            if (!getStyleClass().contains("dark-theme")) getStyleClass().add("dark-theme");
        } else {
            getStyleClass().removeAll("dark", "dark-theme");
            if (!getStyleClass().contains("light")) getStyleClass().add("light");
        }

        setPadding(new Insets(18));
        
        setTop(buildHeader());
        setCenter(buildCenter());
        setBottom(buildFooter());

        // This dialog is the scene root. The transparent fill, together with the TRANSPARENT stage
        // style, leaves only the styled pane visible.
        Scene scene = new Scene(this);
        scene.setFill(Color.TRANSPARENT);
        
        applyStyles(scene);
        
        // Escape goes through handleClose, so it also runs onContinue.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                handleClose();
            }
        });

        // scene.getRoot() is this same dialog, so this block repeats the theme classes from above
        // and also makes sure the "root" class is present.
        if (isDark) {
            scene.getRoot().getStyleClass().removeAll("light");
            if (!scene.getRoot().getStyleClass().contains("root")) scene.getRoot().getStyleClass().add("root");
            if (!scene.getRoot().getStyleClass().contains("dark")) scene.getRoot().getStyleClass().add("dark");
            if (!scene.getRoot().getStyleClass().contains("dark-theme")) scene.getRoot().getStyleClass().add("dark-theme");
        } else {
            scene.getRoot().getStyleClass().removeAll("dark", "dark-theme");
            if (!scene.getRoot().getStyleClass().contains("root")) scene.getRoot().getStyleClass().add("root");
            if (!scene.getRoot().getStyleClass().contains("light")) scene.getRoot().getStyleClass().add("light");
        }

        stage.setScene(scene);
    }

    /**
     * Closes the stage and then runs onContinue, whatever the check outcome. This includes Escape
     * and the header close button, which work even while Continue is disabled.
     */
    private void handleClose() {
        if (stage != null) {
            stage.close();
        }
        if (onContinue != null) {
            onContinue.run();
        }
    }

    /**
     * Builds the title row with the shield icon, the title text, the live status badge and the
     * close button. The move cursor hints that the window can be dragged from here.
     */
    private Node buildHeader() {
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 14, 0));
        header.setStyle("-fx-cursor: move;");

        FontIcon shieldIcon = FontIcon.of(Feather.SHIELD, 20);
        shieldIcon.setIconColor(Color.web("#38bdf8"));
        shieldIcon.setMouseTransparent(true);
        StackPane iconWrap = new StackPane(shieldIcon);
        iconWrap.getStyleClass().add("diagnostics-dialog-icon");
        iconWrap.setMinSize(40, 40); iconWrap.setPrefSize(40, 40); iconWrap.setMaxSize(40, 40);
        iconWrap.setAlignment(Pos.CENTER);

        Label title = new Label("JalveZo Studio Diagnostics");
        title.getStyleClass().add("diagnostics-dialog-title");

        Label subtitle = new Label("Validate Docker, kubectl, Helm, runtimes, and local environment readiness");
        subtitle.getStyleClass().add("diagnostics-dialog-subtitle");

        VBox titleBox = new VBox(2, title, subtitle);
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        // Starts in the "running" state. finalizeChecksUI swaps its text and its success, warning
        // or error class when a run ends.
        headerStatusBadge = new Label("● Validating Runtime...");
        headerStatusBadge.getStyleClass().addAll("diagnostics-summary-badge", "running");

        Button closeBtn = new Button();
        FontIcon closeIcon = FontIcon.of(Feather.X, 14);
        closeIcon.setIconColor(Color.web("#94a3b8"));
        closeBtn.setGraphic(closeIcon);
        closeBtn.getStyleClass().add("diagnostics-close-btn");
        closeBtn.setCursor(javafx.scene.Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        closeBtn.setOnAction(e -> handleClose());

        header.getChildren().addAll(iconWrap, titleBox, headerStatusBadge, closeBtn);
        
        // Dragging is installed on both the header and the whole dialog, so the borderless window
        // can be moved from any empty area.
        AppDialogSupport.installWindowDrag(header, stage);
        AppDialogSupport.installWindowDrag(this, stage);
        return header;
    }

    /**
     * Lays out the completion bar above a split, with the scrolling tool cards on the left and the
     * log card on the right. One card per tool is created here, in manager order.
     */
    private VBox buildCenter() {
        VBox center = new VBox(12);
        center.getStyleClass().add("diagnostics-dialog-center");

        HBox completionBar = buildCompletionBar();

        resultsBox = new VBox(8);
        resultsBox.getStyleClass().add("diagnostics-dialog-results");

        List<String> order = manager.toolOrder();
        for (String toolName : order) {
            ToolCardState state = createToolCard(toolName);
            toolCards.put(toolName, state);
            resultsBox.getChildren().add(state.card());
        }

        ScrollPane scroll = new ScrollPane(resultsBox);
        scroll.setFitToWidth(true);
        // Fit-to-width with no horizontal scrollbar makes the wrapping message labels wrap inside
        // the card width instead of scrolling.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("diagnostics-dialog-scroll");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox resultsCard = new VBox(10, scroll);
        resultsCard.getStyleClass().add("diagnostics-dialog-card");
        resultsCard.setPadding(new Insets(12));
        VBox.setVgrow(resultsCard, Priority.ALWAYS);
        HBox.setHgrow(resultsCard, Priority.ALWAYS);

        VBox logCard = buildLogCard();

        HBox split = new HBox(12, resultsCard, logCard);
        HBox.setHgrow(resultsCard, Priority.ALWAYS);
        VBox.setVgrow(split, Priority.ALWAYS);

        center.getChildren().addAll(completionBar, split);
        VBox.setVgrow(center, Priority.ALWAYS);
        return center;
    }

    /**
     * Builds the progress label, the progress bar and three KPI badges. The error badge starts
     * "neutral" and turns "error" only when updateLiveKpis counts at least one error.
     */
    private HBox buildCompletionBar() {
        HBox bar = new HBox(14);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("diagnostics-completion-bar");
        bar.setPadding(new Insets(10, 14, 10, 14));

        FontIcon activityIcon = FontIcon.of(Feather.ACTIVITY, 14);
        activityIcon.setIconColor(Color.web("#38bdf8"));

        // The initial text says "Verified". Once results arrive, updateLiveKpis replaces it with a
        // percentage form.
        completionRatioLabel = new Label("Checks: 0 / " + manager.toolOrder().size() + " Verified");
        completionRatioLabel.getStyleClass().add("diagnostics-completion-label");

        completionProgressBar = new ProgressBar(0.0);
        completionProgressBar.setPrefWidth(120);
        completionProgressBar.setMaxWidth(160);
        completionProgressBar.setPrefHeight(6);
        completionProgressBar.getStyleClass().add("diagnostics-progress-bar");

        HBox progressSection = new HBox(8, activityIcon, completionRatioLabel, completionProgressBar);
        progressSection.setAlignment(Pos.CENTER_LEFT);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        passedKpiBadge = new Label("● 0 Passed");
        passedKpiBadge.getStyleClass().addAll("diagnostics-kpi-badge", "success");

        warningKpiBadge = new Label("● 0 Warnings");
        warningKpiBadge.getStyleClass().addAll("diagnostics-kpi-badge", "warning");

        errorKpiBadge = new Label("● 0 Attention");
        errorKpiBadge.getStyleClass().addAll("diagnostics-kpi-badge", "neutral");

        bar.getChildren().addAll(progressSection, spacer, passedKpiBadge, warningKpiBadge, errorKpiBadge);
        return bar;
    }

    /**
     * A new card starts in the running state. The Fix button and the hint are hidden and
     * unmanaged, so they take no layout space until a result needs them.
     */
    private ToolCardState createToolCard(String toolName) {
        VBox card = new VBox(6);
        card.getStyleClass().addAll("diagnostics-result-card", "running");

        Ikon iconCode = getToolIcon(toolName);
        FontIcon toolIcon = FontIcon.of(iconCode, 15);
        toolIcon.setIconColor(Color.web("#38bdf8"));

        StackPane iconWrap = new StackPane(toolIcon);
        iconWrap.getStyleClass().add("diagnostics-tool-icon-wrap");
        iconWrap.setMinSize(30, 30); iconWrap.setPrefSize(30, 30); iconWrap.setMaxSize(30, 30);

        Label nameLabel = new Label(getToolDisplayName(toolName));
        nameLabel.getStyleClass().add("diagnostics-result-title");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        FontIcon statusIcon = FontIcon.of(Feather.ROTATE_CW, 10);
        statusIcon.setIconColor(Color.web("#38bdf8"));

        Label statusBadge = new Label("Validating...", statusIcon);
        statusBadge.getStyleClass().addAll("diagnostics-result-badge", "running");

        HBox topRow = new HBox(8, iconWrap, nameLabel, spacer, statusBadge);
        topRow.setAlignment(Pos.CENTER_LEFT);

        Label messageLabel = new Label("Performing environment check...");
        messageLabel.setWrapText(true);
        messageLabel.getStyleClass().add("diagnostics-result-message");

        // The handler captures this card's own controls and passes them to runSingleFix, so a fix
        // updates only its own card.
        Button fixBtn = new Button("Fix", FontIcon.of(FontAwesomeSolid.WRENCH, 11));
        fixBtn.getStyleClass().addAll("diagnostics-result-fix-btn", "jalvezo-dialog-btn-secondary");
        fixBtn.setVisible(false);
        fixBtn.setManaged(false);
        fixBtn.setCursor(javafx.scene.Cursor.HAND);
        fixBtn.setOnAction(e -> {
            runSingleFix(toolName, messageLabel, fixBtn, statusBadge, statusIcon);
        });

        Label hintLabel = new Label();
        hintLabel.setWrapText(true);
        hintLabel.getStyleClass().add("diagnostics-result-hint");
        hintLabel.setVisible(false);
        hintLabel.setManaged(false);

        HBox actionRow = new HBox(8, fixBtn, hintLabel);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        card.getChildren().addAll(topRow, messageLabel, actionRow);

        return new ToolCardState(card, iconWrap, nameLabel, messageLabel, statusBadge, statusIcon, fixBtn, hintLabel);
    }

    /**
     * Builds the log console with Copy and Clear actions. The text area is read-only, so appendLog
     * is the only way lines get in.
     */
    private VBox buildLogCard() {
        FontIcon termIcon = FontIcon.of(Feather.TERMINAL, 13);
        termIcon.setIconColor(Color.web("#38bdf8"));

        Label logsTitle = new Label("Startup Activity", termIcon);
        logsTitle.getStyleClass().add("diagnostics-dialog-logs-title");

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);

        copyLogBtn = new Button("Copy", FontIcon.of(Feather.COPY, 11));
        copyLogBtn.getStyleClass().addAll("diagnostics-console-btn");
        copyLogBtn.setCursor(javafx.scene.Cursor.HAND);
        // Copies the whole log to the system clipboard and shows "Copied!" for 1800 ms. The reset
        // runs on a delayed executor and hops back through Platform.runLater, because controls
        // must be changed on the FX thread.
        copyLogBtn.setOnAction(e -> {
            javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
            content.putString(logsArea.getText());
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
            copyLogBtn.setText("Copied!");
            java.util.concurrent.CompletableFuture.delayedExecutor(1800, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .execute(() -> Platform.runLater(() -> copyLogBtn.setText("Copy")));
            Toast.show("Diagnostic logs copied to clipboard");
        });

        clearLogBtn = new Button("Clear", FontIcon.of(Feather.TRASH_2, 11));
        clearLogBtn.getStyleClass().addAll("diagnostics-console-btn");
        clearLogBtn.setCursor(javafx.scene.Cursor.HAND);
        // After clearing, one INFO line is logged, so the console is never left completely empty.
        clearLogBtn.setOnAction(e -> {
            logsArea.clear();
            appendLog("INFO", "Log console cleared by user.");
        });

        HBox logHeader = new HBox(8, logsTitle, headerSpacer, copyLogBtn, clearLogBtn);
        logHeader.setAlignment(Pos.CENTER_LEFT);

        Label logsHint = new Label("Live validation steps, installer actions, and runtime output.");
        logsHint.setWrapText(true);
        logsHint.getStyleClass().add("diagnostics-dialog-loading-hint");

        logsArea = new TextArea();
        logsArea.setEditable(false);
        // Wrapping is off, so the fixed-width tag column from appendLog stays lined up.
        logsArea.setWrapText(false);
        logsArea.setPrefRowCount(18);
        logsArea.getStyleClass().add("diagnostics-dialog-logs");

        VBox logCard = new VBox(8, logHeader, logsHint, logsArea);
        logCard.getStyleClass().add("diagnostics-dialog-card");
        logCard.setPadding(new Insets(12));
        logCard.setPrefWidth(340);
        logCard.setMinWidth(290);
        logCard.setMaxWidth(380);
        VBox.setVgrow(logCard, Priority.ALWAYS);
        VBox.setVgrow(logsArea, Priority.ALWAYS);

        return logCard;
    }

    /**
     * Builds the footer. Fix All stays hidden and unmanaged until finalizeChecksUI finds at least
     * one failed tool that has a FixAction.
     */
    private HBox buildFooter() {
        summaryHint = new Label("This review protects cluster workflows, dashboards, and automation features.");
        summaryHint.setWrapText(true);
        summaryHint.getStyleClass().add("diagnostics-dialog-summary-hint");
        HBox.setHgrow(summaryHint, Priority.ALWAYS);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        rerunBtn = createSecondaryButton("Re-run Checks", Feather.ROTATE_CW);
        fixAllBtn = createSecondaryButton("Fix All", Feather.TOOL);
        continueBtn = createPrimaryButton("Continue to App", Feather.ARROW_RIGHT);

        rerunBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        fixAllBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        continueBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

        fixAllBtn.setVisible(false);
        fixAllBtn.setManaged(false);

        // Re-run goes through runChecks, which ignores the click if a run is already in progress.
        rerunBtn.setOnAction(e -> runChecks());
        fixAllBtn.setOnAction(e -> runFixAll());
        continueBtn.setOnAction(e -> handleClose());

        HBox footer = new HBox(12, summaryHint, spacer, rerunBtn, fixAllBtn, continueBtn);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(14, 0, 0, 0));
        footer.getStyleClass().add("diagnostics-dialog-footer");
        return footer;
    }

    // --- Diagnostic Execution ---

    private void runChecks() {
        // If a run is already active, this only marks a re-check to start once that run ends, as
        // when a fix finishes during another run.
        if (!isRunning.compareAndSet(false, true)) {
            recheckPending.set(true);
            return;
        }

        // Cleared before the new run, so the live counts start from zero.
        currentResults.clear();
        int totalTools = manager.toolOrder().size();

        headerStatusBadge.setText("● Validating Runtime...");
        headerStatusBadge.getStyleClass().removeAll("success", "warning", "error");
        headerStatusBadge.getStyleClass().add("running");

        completionRatioLabel.setText("Checks: 0 / " + totalTools + " Verified");
        completionProgressBar.setProgress(0.0);
        passedKpiBadge.setText("● 0 Passed");
        warningKpiBadge.setText("● 0 Warnings");
        errorKpiBadge.setText("● 0 Attention");

        // Disabled for the whole run. finalizeChecksUI re-enables Re-run always, and Continue only
        // on the ready or air-gapped outcome.
        continueBtn.setDisable(true);
        rerunBtn.setDisable(true);
        fixAllBtn.setDisable(true);

        // Puts every card back into the running look and hides its Fix button and hint from the
        // previous run.
        for (Map.Entry<String, ToolCardState> entry : toolCards.entrySet()) {
            ToolCardState state = entry.getValue();
            state.card().getStyleClass().removeAll("success", "warning", "error");
            state.card().getStyleClass().add("running");
            state.statusBadge().setText("Validating...");
            state.statusBadge().getStyleClass().removeAll("success", "warning", "error");
            state.statusBadge().getStyleClass().add("running");
            state.statusIcon().setIconCode(Feather.ROTATE_CW);
            state.statusIcon().setIconColor(Color.web("#38bdf8"));
            state.messageLabel().setText("Executing diagnostic probe...");
            state.fixBtn().setVisible(false);
            state.fixBtn().setManaged(false);
            state.hintLabel().setVisible(false);
            state.hintLabel().setManaged(false);
        }

        appendLog("START", "Initiating JalveZo Studio environment diagnostics (" + totalTools + " checkers registered)...");

        // The manager runs on the common pool. Both callbacks go through Platform.runLater, so
        // currentResults and every control are touched only on the FX thread. isRunning is cleared
        // in that same FX task, just before the UI is finalized.
        CompletableFuture.runAsync(() -> manager.runAllProgressive(
                (tool, result) -> Platform.runLater(() -> {
                    currentResults.put(tool, result);
                    updateSingleToolUI(tool, result);
                    updateLiveKpis(totalTools);
                }),
                finalResults -> Platform.runLater(() -> {
                    isRunning.set(false);
                    finalizeChecksUI(finalResults);
                    if (recheckPending.getAndSet(false)) {
                        runChecks();
                    }
                })
        ));
    }

    /**
     * Results for keys that have no card are ignored. A failure counts as a warning only when its
     * message contains "not running", in any case. Any other failure, including one with a null
     * message, is an error. For example, "Docker daemon is NOT RUNNING" shows Attention, while
     * "docker not found" shows Needs Setup.
     */
    private void updateSingleToolUI(String tool, CheckResult result) {
        ToolCardState state = toolCards.get(tool);
        if (state == null) return;

        state.card().getStyleClass().removeAll("running", "success", "warning", "error");
        state.statusBadge().getStyleClass().removeAll("running", "success", "warning", "error");

        // This rule must match the filters in updateLiveKpis, so the card colours and the KPI
        // counts agree.
        boolean isWarning = !result.success() && result.message() != null && 
                            result.message().toLowerCase().contains("not running");
        boolean isError = !result.success() && !isWarning;

        if (result.success()) {
            state.card().getStyleClass().add("success");
            state.statusBadge().getStyleClass().add("success");
            state.statusBadge().setText("Ready");
            state.statusIcon().setIconCode(Feather.CHECK_CIRCLE);
            state.statusIcon().setIconColor(Color.web("#10b981"));
            appendLog("PASS", tool + " → " + result.message());
        } else if (isWarning) {
            state.card().getStyleClass().add("warning");
            state.statusBadge().getStyleClass().add("warning");
            state.statusBadge().setText("Attention");
            state.statusIcon().setIconCode(Feather.ALERT_TRIANGLE);
            state.statusIcon().setIconColor(Color.web("#f59e0b"));
            appendLog("WARN", tool + " → " + result.message());
        } else {
            state.card().getStyleClass().add("error");
            state.statusBadge().getStyleClass().add("error");
            state.statusBadge().setText("Needs Setup");
            state.statusIcon().setIconCode(Feather.ALERT_OCTAGON);
            state.statusIcon().setIconColor(Color.web("#ef4444"));
            appendLog("FAIL", tool + " → " + result.message());
        }

        state.messageLabel().setText(result.message());

        // The Fix button appears for every failure, even when the manager has no FixAction for
        // that tool. In that case runSingleFix only reports that no fix is available. The button
        // label uses the raw tool key, not the display name.
        if (!result.success()) {
            state.fixBtn().setVisible(true);
            state.fixBtn().setManaged(true);
            boolean fixing = fixingTools.contains(tool);
            state.fixBtn().setText(fixing ? "Remediating..." : "Fix " + tool);
            state.fixBtn().setGraphic(fixing ? FontIcon.of(Feather.LOADER, 11) : FontIcon.of(FontAwesomeSolid.WRENCH, 11));
            state.fixBtn().setDisable(fixing);
        } else {
            state.fixBtn().setVisible(false);
            state.fixBtn().setManaged(false);
        }

        // A non-blank hint is shown with a bulb prefix on passing cards as well as failing ones.
        if (result.fixHint() != null && !result.fixHint().isBlank()) {
            state.hintLabel().setText("💡 " + result.fixHint());
            state.hintLabel().setVisible(true);
            state.hintLabel().setManaged(true);
        } else {
            state.hintLabel().setVisible(false);
            state.hintLabel().setManaged(false);
        }
    }

    /**
     * Recomputes every count from currentResults after each result. Errors are exactly the
     * failures that are not warnings, so passed, warnings and errors always add up to evaluated.
     * For example, 3 results out of 8 tools gives a ratio of 0.375 and the label "Checks: 3 / 8
     * (37%)", since the int cast truncates.
     */
    private void updateLiveKpis(int totalTools) {
        int evaluated = currentResults.size();
        long passed = currentResults.values().stream().filter(CheckResult::success).count();
        long warnings = currentResults.values().stream()
                .filter(r -> !r.success() && r.message() != null && r.message().toLowerCase().contains("not running"))
                .count();
        long errors = currentResults.values().stream()
                .filter(r -> !r.success() && (r.message() == null || !r.message().toLowerCase().contains("not running")))
                .count();

        double ratio = (double) evaluated / totalTools;
        completionProgressBar.setProgress(ratio);
        completionRatioLabel.setText("Checks: " + evaluated + " / " + totalTools + " (" + (int)(ratio * 100) + "%)");

        passedKpiBadge.setText("● " + passed + " Passed");
        warningKpiBadge.setText("● " + warnings + " Warnings");
        errorKpiBadge.setText("● " + errors + " Attention");

        // Both classes are removed first, so the badge never holds "neutral" and "error" together.
        errorKpiBadge.getStyleClass().removeAll("neutral", "error");
        errorKpiBadge.getStyleClass().add(errors > 0 ? "error" : "neutral");
    }

    /**
     * Works from the final map the manager returns, not from currentResults, to choose between
     * three outcomes: ready, air-gapped or needs attention.
     */
    private void finalizeChecksUI(Map<String, CheckResult> results) {
        // allMatch is true for an empty map, so a run with no results reports All Systems Ready.
        boolean allOk = results.values().stream().allMatch(CheckResult::success);
        long failures = results.values().stream().filter(r -> !r.success()).count();
        // A failure is fixable only if the manager returns a FixAction for its key. This decides
        // whether Fix All is shown and how the header badge is coloured.
        boolean hasFixable = results.entrySet().stream()
                .anyMatch(e -> !e.getValue().success() && manager.getFixAction(e.getKey()) != null);

        // onlyNetworkFailed matches the exact key "Network". criticalToolsOk ignores Network and
        // WSL in any case. For example, if only WSL fails, the result is air-gapped. If Docker and
        // Network fail, neither holds, and the header reads "● 2 Issues Need Attention".
        boolean onlyNetworkFailed = (failures == 1) && results.containsKey("Network") && !results.get("Network").success();
        boolean criticalToolsOk = results.entrySet().stream()
                .filter(e -> !"Network".equalsIgnoreCase(e.getKey()) && !"WSL".equalsIgnoreCase(e.getKey()))
                .allMatch(e -> e.getValue().success());

        if (allOk) {
            headerStatusBadge.setText("● All Systems Ready");
            headerStatusBadge.getStyleClass().removeAll("running", "warning", "error");
            headerStatusBadge.getStyleClass().add("success");
            summaryHint.setText("All required services are validated. You can continue into JalveZo Studio.");
            continueBtn.setText("Continue to App");
            continueBtn.setDisable(false);
            appendLog("DONE", "Diagnostic suite completed: 100% passed. Runtime environment ready.");
        } else if (onlyNetworkFailed || criticalToolsOk) {
            headerStatusBadge.setText("● Air-Gapped Mode");
            headerStatusBadge.getStyleClass().removeAll("running", "success", "error");
            headerStatusBadge.getStyleClass().add("warning");
            summaryHint.setText("Local cluster tooling is available. You can continue in Air-Gapped / Offline Mode.");
            continueBtn.setText("Continue in Air-Gapped Mode");
            continueBtn.setDisable(false);
            appendLog("DONE", "Diagnostic suite completed: Critical tooling ready. Air-gapped fallback enabled.");
        } else {
            // Singular or plural wording comes from the failure count. For example, 1 gives
            // "Issue" and 3 gives "Issues".
            headerStatusBadge.setText("● " + failures + " Issue" + (failures == 1 ? "" : "s") + " Need Attention");
            headerStatusBadge.getStyleClass().removeAll("running", "success", "warning", "error");
            // The badge is warning-coloured when some failure has an automated fix, and
            // error-coloured when none does.
            headerStatusBadge.getStyleClass().add(hasFixable ? "warning" : "error");
            summaryHint.setText(hasFixable 
                    ? "Click 'Fix' on an individual tool or 'Fix All' to remediate detected prerequisites."
                    : "Some prerequisites require operator configuration before entering the workspace.");
            continueBtn.setText("Continue to App");
            // In this outcome Continue stays disabled. The user can still leave through Escape or
            // the close button, which run onContinue as well.
            continueBtn.setDisable(true);
            appendLog("DONE", "Diagnostic suite completed: " + failures + " item(s) require attention.");
        }

        // Restores the label and icon that runFixAll changed, then shows and enables Fix All only
        // when something is fixable.
        fixAllBtn.setText("Fix All");
        fixAllBtn.setGraphic(FontIcon.of(Feather.TOOL, 13));
        fixAllBtn.setVisible(hasFixable);
        fixAllBtn.setManaged(hasFixable);
        fixAllBtn.setDisable(!hasFixable);
        rerunBtn.setDisable(false);
    }

    /**
     * Runs one tool's remediation and then re-checks everything. The card controls are passed in
     * by the caller rather than looked up in toolCards.
     */
    private void runSingleFix(String tool, Label messageLabel, Button fixBtn, Label statusBadge, FontIcon statusIcon) {
        FixAction fix = manager.getFixAction(tool);
        // Without a FixAction, only the message and the log change. The button stays enabled and
        // the badge keeps its failure look.
        if (fix == null) {
            messageLabel.setText("No automated fix is available for " + tool + ".");
            appendLog("WARN", "No automated remediation available for " + tool);
            return;
        }

        // Locks this card's button and shows a running badge until the re-check redraws the card.
        fixingTools.add(tool);
        fixBtn.setDisable(true);
        fixBtn.setText("Remediating...");
        fixBtn.setGraphic(FontIcon.of(Feather.LOADER, 11));

        statusBadge.setText("Fixing...");
        statusBadge.getStyleClass().removeAll("error", "warning");
        statusBadge.getStyleClass().add("running");
        statusIcon.setIconCode(Feather.ROTATE_CW);
        statusIcon.setIconColor(Color.web("#38bdf8"));

        messageLabel.setText("Executing automated remediation for " + tool + "...");
        appendLog("ACTION", "Starting automated fix for " + tool + "...");

        CompletableFuture.runAsync(() -> {
            boolean success = false;
            // The tool name, lowercased, is checked against the five CLI tools. Those go to
            // SmartToolProvisioner first and fall back to the shell FixAction only if it throws.
            // All other tools, such as docker, go straight to executeAll.
            if (List.of("kubectl", "helm", "minikube", "kind", "k3d").contains(tool.toLowerCase())) {
                try {
                    // Each provisioner output line replaces the card message and is logged, always
                    // sent to the FX thread.
                    SmartToolProvisioner.provisionTool(tool, line -> Platform.runLater(() -> {
                        messageLabel.setText(line);
                        appendLog("PROVISION", "[" + tool + "] " + line);
                    }), null);
                    success = true;
                } catch (Exception ex) {
                    Platform.runLater(() -> appendLog("WARN", "[" + tool + "] Java provisioner failed: " + ex.getMessage() + ". Trying shell fix..."));
                }
            }

            // executeAll's outcome is not inspected here. The SUCCESS line and the toast below
            // appear either way, and the re-check decides the tool's real state.
            if (!success) {
                fix.executeAll(line -> Platform.runLater(() -> appendLog("EXEC", "[" + tool + "] " + line)));
            }

            // The re-check goes through runChecks. If another run is still active, for example
            // from a concurrent Fix All, the re-check starts once that run ends.
            Platform.runLater(() -> {
                fixingTools.remove(tool);
                appendLog("SUCCESS", "Fix executed for " + tool + ". Re-evaluating environment...");
                Toast.show("Remediation completed for " + tool + ". Verifying...");
                runChecks();
            });
        });
    }

    /**
     * Fires each visible, enabled Fix button in card order. Each one starts its own async fix, so
     * several fixes can run at once. Each calls runChecks when done, and a call that overlaps a
     * run queues one more run after it.
     */
    private void runFixAll() {
        appendLog("ACTION", "Executing 'Fix All' batch remediation...");
        fixAllBtn.setDisable(true);
        fixAllBtn.setText("Fixing all...");
        fixAllBtn.setGraphic(FontIcon.of(Feather.LOADER, 11));

        for (ToolCardState state : toolCards.values()) {
            // Only cards whose last result failed have a visible Fix button. Disabled buttons are
            // already remediating and are skipped.
            if (state.fixBtn().isVisible() && !state.fixBtn().isDisabled()) {
                state.fixBtn().fire();
            }
        }
    }

    /**
     * Must run on the FX thread, and every background caller wraps it in Platform.runLater. Tags
     * are left-aligned and padded to 7 characters, giving for example "[HH:mm:ss] [WARN   ]
     * message". Longer tags such as PROVISION are not cut.
     */
    private void appendLog(String tag, String message) {
        String timestamp = LocalTime.now().format(TIME_FMT);
        String line = String.format("[%s] [%-7s] %s", timestamp, tag, message);
        logsArea.appendText(line + "\n");
        // Moving the caret to the end scrolls the console to the newest line.
        logsArea.positionCaret(logsArea.getLength());
    }

    /**
     * Trims and lowercases the name, so " Docker " and "docker" get the same icon. A null or
     * unknown name gets the generic box icon.
     */
    private static Ikon getToolIcon(String toolName) {
        if (toolName == null) return Feather.BOX;
        return switch (toolName.trim().toLowerCase()) {
            case "docker" -> FontAwesomeBrands.DOCKER;
            case "kubectl" -> FontAwesomeSolid.DHARMACHAKRA;
            case "helm" -> FontAwesomeSolid.ANCHOR;
            case "minikube" -> FontAwesomeSolid.HDD;
            case "kind" -> FontAwesomeSolid.BOX;
            case "k3d" -> FontAwesomeSolid.CUBES;
            case "microk8s" -> FontAwesomeSolid.PROJECT_DIAGRAM;
            case "network" -> Feather.GLOBE;
            case "system" -> FontAwesomeSolid.SERVER;
            case "wsl" -> FontAwesomeBrands.LINUX;
            default -> Feather.BOX;
        };
    }

    /**
     * A null name becomes "Tool". An unknown name is returned exactly as given, without trimming.
     */
    private static String getToolDisplayName(String toolName) {
        if (toolName == null) return "Tool";
        return switch (toolName.trim().toLowerCase()) {
            case "docker" -> "Docker Engine";
            case "kubectl" -> "Kubernetes CLI (kubectl)";
            case "helm" -> "Helm Package Manager";
            case "network" -> "Cluster & Internet Network";
            case "system" -> "System & CPU Architecture";
            case "k3d" -> "K3d Containerized Clusters";
            case "minikube" -> "Minikube Local VM Engine";
            case "kind" -> "Kubernetes in Docker (kind)";
            case "microk8s" -> "Canonical MicroK8s Engine";
            case "wsl" -> "Windows Subsystem for Linux (WSL)";
            default -> toolName;
        };
    }

    /**
     * Differs from createSecondaryButton only in the primary style class. Both keep focus off the
     * buttons and stop them shrinking below their preferred width.
     */
    private Button createPrimaryButton(String text, Feather icon) {
        Button button = new Button(text);
        if (icon != null) {
            button.setGraphic(FontIcon.of(icon, 13));
        }
        button.setCursor(javafx.scene.Cursor.HAND);
        button.setFocusTraversable(false);
        button.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        button.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-primary", "diagnostics-dialog-btn");
        return button;
    }

    private Button createSecondaryButton(String text, Feather icon) {
        Button button = new Button(text);
        if (icon != null) {
            button.setGraphic(FontIcon.of(icon, 13));
        }
        button.setCursor(javafx.scene.Cursor.HAND);
        button.setFocusTraversable(false);
        button.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        button.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary", "diagnostics-dialog-btn");
        return button;
    }

    /**
     * Adds each stylesheet found on the classpath. A missing resource is skipped, and the contains
     * check keeps a sheet from being added twice.
     */
    private void applyStyles(Scene scene) {
        for (String path : List.of("/app.css", "/css/theme.css", "/css/TableStyles.css", "/css/editor.css")) {
            URL res = DiagnosticsDialog.class.getResource(path);
            if (res != null && !scene.getStylesheets().contains(res.toExternalForm())) {
                scene.getStylesheets().add(res.toExternalForm());
            }
        }
    }
}
