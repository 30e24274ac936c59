/*
 * Builds and drives a JavaFX dialog that runs environment checks off the UI thread, shows one card
 * per check result and offers per-check and bulk automated fixes. show and showAndWait build the
 * stage through createDialog, which assembles the header, center and footer and wires Continue.
 * runChecks then resets the widgets, starts a log pump and hands the results back through
 * Platform.runLater to updateResultsUI. Fix buttons call runFix, which counts fixes in flight and
 * reruns the checks when the last one ends. The widget fields are only assigned while the dialog
 * is built, so runChecks must follow createDialog.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Startup diagnostics dialog for JalveZo Studio.
 */
public class DiagnosticsDialog {

    /**
     * Built once per dialog with the FULL profile and reused by every rerun and every fix-action
     * lookup.
     */
    private final EnvironmentDiagnosticsManager manager =
            new EnvironmentDiagnosticsManager(EnvironmentDiagnosticsManager.DiagnosticProfile.FULL);

    private VBox resultsBox;
    private Button continueBtn;
    private Button fixAllBtn;
    private Button rerunBtn;
    private TextArea logsArea;
    private ProgressIndicator spinner;
    private Label summaryValue;
    private Label summaryHint;
    /**
     * Volatile because the background pump loop reads it while the FX thread increments it; each
     * pump keeps its own token and stops once the value moves on.
     */
    private volatile int logPumpGeneration = 0;
    /**
     * Only changed on the FX thread: runFix increments it from a button handler, and the decrement
     * runs inside Platform.runLater, so no locking is needed.
     */
    private int fixesInFlight = 0;

    /**
     * Non-modal path: the stage is shown first and the checks start right after, while show
     * returns at once.
     */
    public void show(Stage owner, Runnable onContinue) {
        Stage dialog = createDialog(owner, false, onContinue);
        dialog.show();
        runChecks();
    }

    public void showAndWait(Stage owner, Runnable onContinue) {
        Stage dialog = createDialog(owner, true, onContinue);
        // Checks must start before showAndWait, because that call blocks until the dialog closes.
        runChecks();
        dialog.showAndWait();
    }

    private Stage createDialog(Stage owner, boolean modal, Runnable onContinue) {
        Stage dialog = new Stage(StageStyle.DECORATED);
        dialog.initOwner(owner);
        // A modal dialog blocks every application window; otherwise only the owner is blocked.
        dialog.initModality(modal ? Modality.APPLICATION_MODAL : Modality.WINDOW_MODAL);
        dialog.setTitle("JalveZo Studio Diagnostics");
        dialog.setResizable(false);

        StackPane root = buildRoot();
        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        // Scene size is the screen's visual size minus a margin, clamped to a range; for example a
        // 1366x768 screen gives min(860, 1310) = 860 wide and min(660, 696) = 660 high, while a
        // 640-wide screen still gets the 620 minimum.
        double width = Math.min(860, Math.max(620, visualBounds.getWidth() - 56));
        double height = Math.min(660, Math.max(520, visualBounds.getHeight() - 72));
        Scene scene = new Scene(root, width, height);
        dialog.setScene(scene);
        // Copies the owner's dark theme class onto the root and loads the shared stylesheets.
        attachStyles(scene, root, owner);
        dialog.centerOnScreen();

        // Closes the dialog before running the callback; a null callback just closes it.
        continueBtn.setOnAction(e -> {
            dialog.close();
            if (onContinue != null) {
                onContinue.run();
            }
        });
        return dialog;
    }

    private StackPane buildRoot() {
        StackPane root = new StackPane();
        root.getStyleClass().add("diagnostics-dialog-root");
        AppDialogSupport.syncTheme(root);

        BorderPane shell = new BorderPane();
        shell.getStyleClass().add("diagnostics-dialog-shell");
        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        // Shell limits run smaller than the scene's so the 18px margin fits; equal pref and max
        // sizes stop the shell from growing with the scene.
        double shellWidth = Math.min(820, Math.max(580, visualBounds.getWidth() - 96));
        double shellHeight = Math.min(620, Math.max(480, visualBounds.getHeight() - 112));
        shell.setPrefSize(shellWidth, shellHeight);
        shell.setMaxSize(shellWidth, shellHeight);

        VBox header = buildHeader();
        VBox center = buildCenter();
        HBox footer = buildFooter();

        shell.setTop(header);
        shell.setCenter(center);
        shell.setBottom(footer);
        root.getChildren().add(shell);
        StackPane.setMargin(shell, new Insets(18));
        return root;
    }

    private VBox buildHeader() {
        FontIcon headerIcon = new FontIcon("fas-shield-alt");
        StackPane iconHolder = new StackPane(headerIcon);
        iconHolder.getStyleClass().add("diagnostics-dialog-icon");

        Label eyebrow = new Label("Startup Review");
        eyebrow.getStyleClass().add("diagnostics-dialog-eyebrow");

        Label title = new Label("JalveZo Studio Diagnostics");
        title.getStyleClass().add("diagnostics-dialog-title");

        Label description = new Label(
                "Validate Docker, kubectl, Helm, K3d, Minikube, kind, MicroK8s, networking, and system " +
                "readiness for workspace and local-cluster flows."
        );
        description.setWrapText(true);
        description.getStyleClass().add("diagnostics-dialog-subtitle");

        VBox titleBox = new VBox(4, eyebrow, title, description);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        // These two labels are rewritten on every run and result; the starting text matches what
        // runChecks resets them to.
        summaryValue = new Label("Running checks");
        summaryValue.getStyleClass().addAll("diagnostics-dialog-summary-value", "running");
        summaryHint = new Label("This review protects cluster workflows, dashboards, and automation features.");
        summaryHint.setWrapText(true);
        summaryHint.getStyleClass().add("diagnostics-dialog-summary-hint");

        VBox summaryCard = new VBox(5, summaryValue, summaryHint);
        summaryCard.getStyleClass().add("diagnostics-dialog-summary-card");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox topRow = new HBox(14, iconHolder, titleBox, spacer, summaryCard);
        topRow.setAlignment(Pos.CENTER_LEFT);

        VBox header = new VBox(12, topRow);
        header.getStyleClass().add("diagnostics-dialog-header");
        return header;
    }

    private VBox buildCenter() {
        // Holds one card per check; runFixAll walks these children and expects each card to be a
        // VBox whose HBox rows may contain the Fix button.
        resultsBox = new VBox(12);
        resultsBox.getStyleClass().add("diagnostics-dialog-results");
        ScrollPane scroll = new ScrollPane(resultsBox);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("diagnostics-dialog-scroll");

        spinner = new ProgressIndicator();
        spinner.setMaxSize(38, 38);
        spinner.getStyleClass().add("diagnostics-dialog-spinner");
        Label loadingTitle = new Label("Running environment checks");
        loadingTitle.getStyleClass().add("diagnostics-dialog-loading-title");
        Label loadingHint = new Label("We are validating the runtime before you enter the workspace.");
        loadingHint.getStyleClass().add("diagnostics-dialog-loading-hint");
        HBox spinnerBox = new HBox(12, spinner, new VBox(3, loadingTitle, loadingHint));
        spinnerBox.setAlignment(Pos.CENTER_LEFT);
        spinnerBox.getStyleClass().add("diagnostics-dialog-loading-strip");

        // Read-only, and each refresh replaces the whole text with the buffered log rather than
        // appending.
        logsArea = new TextArea();
        logsArea.setEditable(false);
        logsArea.setWrapText(false);
        logsArea.setPrefRowCount(18);
        logsArea.getStyleClass().add("diagnostics-dialog-logs");
        Label logsTitle = new Label("Startup activity");
        logsTitle.getStyleClass().add("diagnostics-dialog-logs-title");
        Label logsHint = new Label("Live check steps, installer activity, and environment output.");
        logsHint.setWrapText(true);
        logsHint.getStyleClass().add("diagnostics-dialog-loading-hint");
        VBox resultsCard = new VBox(12, spinnerBox, scroll);
        resultsCard.getStyleClass().add("diagnostics-dialog-logs-box");
        resultsCard.setPadding(new Insets(14));
        VBox.setVgrow(resultsCard, Priority.ALWAYS);
        HBox.setHgrow(resultsCard, Priority.ALWAYS);

        VBox logsBox = new VBox(10, logsTitle, logsHint, logsArea);
        logsBox.getStyleClass().add("diagnostics-dialog-logs-box");
        logsBox.setPadding(new Insets(14));
        logsBox.setPrefWidth(300);
        logsBox.setMinWidth(280);
        VBox.setVgrow(logsBox, Priority.ALWAYS);
        HBox.setHgrow(logsBox, Priority.ALWAYS);
        VBox.setVgrow(logsArea, Priority.ALWAYS);

        // Both cards are set to grow so they share the spare width.
        HBox center = new HBox(14, resultsCard, logsBox);
        HBox.setHgrow(resultsCard, Priority.ALWAYS);
        HBox.setHgrow(logsBox, Priority.ALWAYS);

        VBox wrapper = new VBox(center);
        VBox.setVgrow(center, Priority.ALWAYS);
        wrapper.getStyleClass().add("diagnostics-dialog-center");
        return wrapper;
    }

    private HBox buildFooter() {
        rerunBtn = createSecondaryButton("Re-run Checks");
        fixAllBtn = createSecondaryButton("Fix All");
        continueBtn = createPrimaryButton("Continue to App");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox footer = new HBox(10, spacer, rerunBtn, fixAllBtn, continueBtn);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.getStyleClass().add("diagnostics-dialog-footer");

        fixAllBtn.setOnAction(e -> runFixAll());
        rerunBtn.setOnAction(e -> runChecks());
        return footer;
    }

    /**
     * Resets the summary and results, then disables all three footer buttons so nothing can rerun
     * or continue while a run is in progress.
     */
    private void runChecks() {
        spinner.setVisible(true);
        resultsBox.getChildren().clear();
        summaryValue.setText("Running checks");
        summaryValue.getStyleClass().removeAll("success", "warning", "error");
        summaryValue.getStyleClass().add("running");
        summaryHint.setText("This review protects cluster workflows, dashboards, and automation features.");
        continueBtn.setDisable(true);
        rerunBtn.setDisable(true);
        fixAllBtn.setDisable(true);
        // Seeds the log area with what is already buffered before the pump starts refreshing it.
        logsArea.setText(LoggerUtil.getBufferedLogs());
        startLogPump();

        // runAsync uses the common fork-join pool, so runAll blocks a pool thread, not the FX
        // thread; the UI update is posted back with runLater.
        CompletableFuture.runAsync(() -> {
            Map<String, CheckResult> results = manager.runAll();
            Platform.runLater(() -> {
                spinner.setVisible(false);
                updateResultsUI(results);
            });
        });
    }

    /**
     * Runs on the FX thread; cards appear in the iteration order of the map returned by runAll.
     */
    private void updateResultsUI(Map<String, CheckResult> results) {
        resultsBox.getChildren().clear();
        boolean allOk = true;
        boolean hasFixableErrors = false;
        int errorCount = 0;

        // An empty map leaves allOk true, so the dialog reports ready and enables Continue.
        for (var entry : results.entrySet()) {
            String name = entry.getKey();
            CheckResult result = entry.getValue();

            if (!result.success()) {
                allOk = false;
                errorCount++;
            }

            VBox card = new VBox(10);
            card.getStyleClass().add("diagnostics-result-card");

            // Failures are split by message: one containing "not running" in any case, such as
            // "Docker daemon Not Running", is styled as a warning; any other failure, including a
            // null message, is styled as an error.
            if (result.success()) {
                card.getStyleClass().add("success");
            } else if (result.message() != null && result.message().toLowerCase().contains("not running")) {
                card.getStyleClass().add("warning");
            } else {
                card.getStyleClass().add("error");
            }

            Label badge = new Label(result.success() ? "Ready" : "Needs attention");
            badge.getStyleClass().add("diagnostics-result-badge");
            if (result.success()) {
                badge.getStyleClass().add("success");
            } else if (card.getStyleClass().contains("warning")) {
                badge.getStyleClass().add("warning");
            } else {
                badge.getStyleClass().add("error");
            }

            Label headline = new Label(name);
            headline.getStyleClass().add("diagnostics-result-title");
            Region topSpacer = new Region();
            HBox.setHgrow(topSpacer, Priority.ALWAYS);
            HBox header = new HBox(10, headline, topSpacer, badge);
            header.setAlignment(Pos.CENTER_LEFT);

            Label message = new Label(result.message());
            message.setWrapText(true);
            message.getStyleClass().add("diagnostics-result-message");

            HBox actionRow = new HBox(8);
            actionRow.setAlignment(Pos.CENTER_LEFT);

            // A Fix button appears only for a failed check with a registered action; it receives
            // the message label so runFix can write its progress there.
            if (!result.success() && manager.getFixAction(name) != null) {
                Button fixBtn = createSecondaryButton("Fix");
                fixBtn.getStyleClass().add("diagnostics-result-fix-btn");
                fixBtn.setOnAction(e -> runFix(name, message));
                actionRow.getChildren().add(fixBtn);
                hasFixableErrors = true;
            }

            // The hint row is added last, and only when the hint has non-blank text.
            if (result.fixHint() != null && !result.fixHint().isBlank()) {
                Label hint = new Label(result.fixHint());
                hint.setWrapText(true);
                hint.getStyleClass().add("diagnostics-result-hint");
                card.getChildren().addAll(header, message, actionRow, hint);
            } else {
                card.getChildren().addAll(header, message, actionRow);
            }

            resultsBox.getChildren().add(card);
        }

        if (allOk) {
            summaryValue.setText("Environment ready");
            summaryValue.getStyleClass().removeAll("running", "warning", "error");
            summaryValue.getStyleClass().add("success");
            summaryHint.setText("All required services are available. You can continue into JalveZo Studio.");
        } else {
            // Builds the count text, such as "1 item need attention" for one failure or "3 items
            // need attention" for three.
            summaryValue.setText(errorCount + " item" + (errorCount == 1 ? "" : "s") + " need attention");
            summaryValue.getStyleClass().removeAll("running", "success", "warning", "error");
            // Warning when at least one failure has an automated fix, error when none do.
            summaryValue.getStyleClass().add(hasFixableErrors ? "warning" : "error");
            summaryHint.setText(hasFixableErrors
                    ? "Use Fix or Fix All for supported prerequisites, then rerun checks."
                    : "Some items require manual review before the workspace can continue.");
        }

        // Hidden and unmanaged together so the button takes no footer space when nothing can be
        // fixed.
        fixAllBtn.setVisible(hasFixableErrors);
        fixAllBtn.setManaged(hasFixableErrors);
        fixAllBtn.setDisable(!hasFixableErrors);
        // Continue opens only when every check passed.
        continueBtn.setDisable(!allOk);
        rerunBtn.setDisable(false);
        // Stops the running log pump
        logPumpGeneration++;
        // A final refresh so lines logged at the end of the run still show after the pump stops.
        logsArea.setText(LoggerUtil.getBufferedLogs());
    }

    private void runFix(String checkName, Label targetLabel) {
        FixAction fix = manager.getFixAction(checkName);
        // Defensive path that reports into the card's message label when no action is registered.
        if (fix == null) {
            targetLabel.setText("No automated fix is available for " + checkName + ".");
            return;
        }
        targetLabel.setText("Applying automated fix for " + checkName + "...");
        // Incremented on the FX thread before the work starts, so a batch of fixes is fully
        // counted before any of them can finish.
        fixesInFlight++;
        CompletableFuture.runAsync(() -> {
            try {
                // Each output line goes to the shared log buffer with a prefix; the log area shows
                // it on its next reload.
                fix.executeAll(line -> LoggerUtil.info("[Fix] " + line));
            } finally {
                // The finally block makes the count drop and the rerun happen even when executeAll
                // throws.
                Platform.runLater(() -> {
                    // Only the last fix to finish reruns the checks; two fixes take the count 2 to
                    // 1 (no rerun) and then 1 to 0 (rerun).
                    if (--fixesInFlight == 0) {
                        runChecks();
                    }
                });
            }
        });
    }

    /**
     * Fires the first button labelled "Fix" in each card, so bulk fixes go through runFix and its
     * counter; fire runs synchronously, so every fix is counted before any completes and the
     * checks rerun once.
     */
    private void runFixAll() {
        LoggerUtil.info("[FixAll] Running all fixes...");
        resultsBox.getChildren().forEach(node -> {
            if (node instanceof VBox box) {
                box.getChildren().stream()
                        .filter(n -> n instanceof HBox)
                        .map(n -> (HBox) n)
                        .flatMap(wrapper -> wrapper.getChildren().stream())
                        .filter(n -> n instanceof Button)
                        .map(n -> (Button) n)
                        .filter(button -> "Fix".equals(button.getText()))
                        .findFirst()
                        .ifPresent(Button::fire);
            }
        });
    }

    /**
     * Primary and secondary buttons differ only in one style class.
     */
    private Button createPrimaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-primary", "diagnostics-dialog-btn");
        return button;
    }

    private Button createSecondaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary", "diagnostics-dialog-btn");
        return button;
    }

    private Button createGhostButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().addAll("diagnostics-dialog-btn", "diagnostics-dialog-btn-ghost");
        return button;
    }

    // Refreshes the log area until the generation counter changes
    private void startLogPump() {
        // The pre-increment gives this pump a fresh generation, which also ends any earlier pump;
        // a pump holding token 3 exits after its next sleep once a rerun moves the value to 4.
        final int token = ++logPumpGeneration;
        CompletableFuture.runAsync(() -> {
            // The volatile read sees updates from the FX thread; the loop checks about every
            // 700ms.
            while (token == logPumpGeneration) {
                String buffered = LoggerUtil.getBufferedLogs();
                // The snapshot is taken on the pump thread and only the setText runs on the FX
                // thread.
                Platform.runLater(() -> logsArea.setText(buffered));
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends this pump.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        });
    }

    private void attachStyles(Scene scene, StackPane root, Window owner) {
        addStylesheet(scene, "/app.css");
        addStylesheet(scene, "/css/editor.css");
        // Each step is null-checked, so a missing owner, scene or root leaves the light theme.
        boolean darkTheme = owner != null
                && owner.getScene() != null
                && owner.getScene().getRoot() != null
                && owner.getScene().getRoot().getStyleClass().contains("dark");
        // Avoids adding the dark class twice.
        if (darkTheme && !root.getStyleClass().contains("dark")) {
            root.getStyleClass().add("dark");
        }
    }

    private void addStylesheet(Scene scene, String path) {
        // An absolute resource path from the classpath root; a missing file is skipped and an
        // already loaded sheet is not added twice.
        URL stylesheet = DiagnosticsDialog.class.getResource(path);
        if (stylesheet != null && !scene.getStylesheets().contains(stylesheet.toExternalForm())) {
            scene.getStylesheets().add(stylesheet.toExternalForm());
        }
    }
}
