/*
 * Shows an undecorated, draggable window that runs one shell command through ProcessRunner and
 * streams its output live. show() builds the stage and scene, the private constructor lays out the
 * header, command preview, status card, log area and footer, and startExecution() then launches
 * the process alongside a 100 ms elapsed-time ticker. Output lines and the final result are posted
 * to the JavaFX thread, where handleSuccess or handleFailure recolours the status card and rebinds
 * the footer button. The isRunning and succeeded flags link completion to handleCloseOrBackground,
 * which decides whether closing leaves the process running or fires onSuccess.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.service.ProcessRunner;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.net.URL;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public final class ActionExecutionDialog extends BorderPane {

    /**
     * 24-hour clock used to prefix every log line the dialog writes itself, so a line started at
     * 2:05:09 pm reads "[14:05:09]".
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Stage stage;
    private final String command;
    private final Runnable onSuccess;
    /**
     * Starts true before the process exists and is cleared only in the completion handler, so
     * every close before completion is treated as sending the command to the background.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(true);
    /**
     * Read only by handleCloseOrBackground; set true only when completion reports no error and
     * exit code 0.
     */
    private final AtomicBoolean succeeded = new AtomicBoolean(false);

    private final ProgressBar progressBar;
    private final Label statusIconLabel;
    private final Label statusMessageLabel;
    private final Label statusBadge;
    private final TextArea consoleArea;
    private final Button actionBtn;
    private final Button copyLogBtn;

    /**
     * Assigned in startExecution and stopped by the completion handler; it is not a final field
     * because it is created after construction.
     */
    private Timeline elapsedTimeline;

    /**
     * Convenience overload that opens the dialog without an explicit owner stage.
     */
    public static void execute(String title, String actionBadge, String command, Runnable onSuccess) {
        show(title, actionBadge, command, null, onSuccess);
    }

    /**
     * Opens the dialog and starts asynchronous shell execution.
     *
     * @param title       dialog title
     * @param actionBadge operation badge label
     * @param command     raw shell command string
     * @param owner       optional owner/parent stage
     * @param onSuccess   callback run when the dialog is dismissed after the process exited with 0
     */
    public static void show(String title, String actionBadge, String command, Stage owner, Runnable onSuccess) {
        // A TRANSPARENT stage has no operating-system frame, so the header's drag handler and
        // close button stand in for window decorations.
        Stage stage = new Stage(javafx.stage.StageStyle.TRANSPARENT);
        stage.setTitle(title != null ? title : "Cluster Command Runner");

        // An explicit owner wins; otherwise the currently active application window becomes the
        // parent.
        Window activeOwner = owner != null ? owner : AppDialogSupport.activeWindow();
        AppDialogSupport.prepareStage(stage, activeOwner);

        // Apply responsive sizing
        ResponsiveSizing.configureStage(stage, 740, 560, 600, 440);

        // The dialog needs the stage before its header is built, because the header's drag handler
        // and every close path act on it.
        ActionExecutionDialog dialog = new ActionExecutionDialog(stage, title, actionBadge, command, onSuccess);
        Scene scene = new Scene(dialog);
        // Without a transparent fill the scene would paint over the rounded corners and drop
        // shadow set in the dialog's inline style.
        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
        applyStyles(scene);

        // Escape follows the same path as the header close button, so a running command keeps
        // running after the dialog is dismissed this way.
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                dialog.handleCloseOrBackground();
            }
        });

        AppDialogSupport.syncTheme(dialog);
        // The scene root is the dialog itself, so these checks add the dark classes to the dialog
        // only when they are missing, avoiding duplicate style-class entries.
        if (dialog.getStyleClass().contains("dark") || dialog.getStyleClass().contains("dark-theme") || AppDialogSupport.isDarkTheme(dialog)) {
            if (!scene.getRoot().getStyleClass().contains("root")) scene.getRoot().getStyleClass().add("root");
            if (!scene.getRoot().getStyleClass().contains("dark")) scene.getRoot().getStyleClass().add("dark");
            if (!scene.getRoot().getStyleClass().contains("dark-theme")) scene.getRoot().getStyleClass().add("dark-theme");
        }

        stage.setScene(scene);
        stage.show();

        // Called exactly once, after the stage is visible; calling it again would start a second
        // process and a second ticker.
        dialog.startExecution();
    }

    /**
     * Looks up three classpath stylesheets, skips any that cannot be found (getResource returns
     * null), and adds each external URL at most once.
     */
    private static void applyStyles(Scene scene) {
        for (String path : List.of("/app.css", "/css/theme.css", "/css/TableStyles.css")) {
            URL res = ActionExecutionDialog.class.getResource(path);
            if (res != null && !scene.getStylesheets().contains(res.toExternalForm())) {
                scene.getStylesheets().add(res.toExternalForm());
            }
        }
    }

    private ActionExecutionDialog(Stage stage, String title, String actionBadge, String command, Runnable onSuccess) {
        this.stage = stage;
        // Trimmed once here; the preview label, the copy button, the log header and ProcessRunner
        // all use this same string, and a null command becomes an empty string.
        this.command = command != null ? command.trim() : "";
        this.onSuccess = onSuccess;

        getStyleClass().addAll("action-execution-dialog", "cluster-doctor-dialog");
        setPadding(new Insets(18));

        AppDialogSupport.syncTheme(this);
        // The theme is read once, so the inline colours chosen below stay fixed for the lifetime
        // of the dialog even if the application theme changes later.
        boolean isDark = AppDialogSupport.isDarkTheme(this);

        String solidBg = isDark 
                ? "-fx-background-color: linear-gradient(to bottom right, #0b1120, #0f172a); -fx-background-radius: 14; -fx-border-radius: 14; -fx-border-color: rgba(255, 255, 255, 0.12); -fx-border-width: 1; -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.70), 28, 0.25, 0, 10);"
                : "-fx-background-color: #ffffff; -fx-background-radius: 14; -fx-border-radius: 14; -fx-border-color: #cbd5e1; -fx-border-width: 1; -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.30), 24, 0.15, 0, 8);";
        setStyle(solidBg);

        // --- TOP: Header ---
        setTop(buildHeader(title, actionBadge));

        // --- CENTER: Content ---
        VBox centerContent = new VBox(12);
        centerContent.setPadding(new Insets(0));

        // Command preview
        centerContent.getChildren().add(buildCommandPreview());

        // Progress bar and status indicator
        progressBar = new ProgressBar(-1);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setPrefHeight(6);
        progressBar.setStyle("-fx-accent: #0284c7;");

        statusIconLabel = new Label();
        org.kordamp.ikonli.javafx.FontIcon spinIcon = org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.LOADER, 14);
        spinIcon.setIconColor(javafx.scene.paint.Color.web("#0284c7"));
        statusIconLabel.setGraphic(spinIcon);

        statusMessageLabel = new Label("Initializing execution...");
        statusMessageLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: -color-text;");

        statusBadge = new Label("RUNNING");
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the badge never shrinks below its
        // text width when the row is narrow.
        statusBadge.setMinWidth(Double.NEGATIVE_INFINITY);
        statusBadge.setStyle("-fx-background-color: rgba(2, 132, 199, 0.15); -fx-text-fill: #0284c7; -fx-font-size: 9.5px; -fx-font-weight: 800; -fx-padding: 2 8; -fx-background-radius: 6;");

        HBox statusRow = new HBox(8);
        statusRow.setAlignment(Pos.CENTER_LEFT);
        Region statusSpacer = new Region();
        HBox.setHgrow(statusSpacer, Priority.ALWAYS);
        statusRow.getChildren().addAll(statusIconLabel, statusMessageLabel, statusSpacer, statusBadge);

        // Frame card representing the progress/status
        VBox statusCard = new VBox(8);
        statusCard.setStyle(isDark
                ? "-fx-background-color: rgba(255, 255, 255, 0.04); -fx-border-color: -color-border; -fx-border-width: 1; -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 10 14;"
                : "-fx-background-color: rgba(15, 23, 42, 0.03); -fx-border-color: -color-border; -fx-border-width: 1; -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 10 14;");
        statusCard.getChildren().addAll(statusRow, progressBar);
        centerContent.getChildren().add(statusCard);

        // Console area
        Label consoleTitle = new Label("EXECUTION LOG (STDOUT / STDERR)");
        consoleTitle.setStyle(isDark
                ? "-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: #94a3b8; -fx-letter-spacing: 0.5px;"
                : "-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: #64748b; -fx-letter-spacing: 0.5px;");

        consoleArea = new TextArea();
        consoleArea.setEditable(false);
        consoleArea.setWrapText(true);
        consoleArea.setStyle(isDark
                ? "-fx-control-inner-background: #090e1a; -fx-background-color: #090e1a; -fx-text-fill: #38bdf8; -fx-font-family: 'JetBrains Mono', 'Fira Code', 'DejaVu Sans Mono', monospace; -fx-font-size: 11px; -fx-border-color: rgba(56, 189, 248, 0.25); -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 4;"
                : "-fx-control-inner-background: #ffffff; -fx-background-color: #ffffff; -fx-text-fill: #0369a1; -fx-font-family: 'JetBrains Mono', 'Fira Code', 'DejaVu Sans Mono', monospace; -fx-font-size: 11px; -fx-border-color: #e2e8f0; -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 4;");
        // Lets the log area take all spare vertical space, so resizing the window grows the
        // console rather than the status card.
        VBox.setVgrow(consoleArea, Priority.ALWAYS);
        centerContent.getChildren().addAll(consoleTitle, consoleArea);

        setCenter(centerContent);

        // --- BOTTOM: Footer ---
        copyLogBtn = new Button("Copy Output");
        copyLogBtn.setMinWidth(Double.NEGATIVE_INFINITY);
        copyLogBtn.setGraphic(org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.COPY, 12));
        copyLogBtn.setStyle("-fx-background-color: rgba(15, 23, 42, 0.06); -fx-text-fill: -color-text; -fx-font-size: 11.5px; -fx-font-weight: 700; -fx-padding: 6 12; -fx-background-radius: 6; -fx-cursor: hand;");
        copyLogBtn.setOnAction(e -> copyConsoleToClipboard());

        actionBtn = new Button("Run in Background");
        actionBtn.setMinWidth(Double.NEGATIVE_INFINITY);
        actionBtn.setGraphic(org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.EXTERNAL_LINK, 12));
        actionBtn.setStyle("-fx-background-color: rgba(2, 132, 199, 0.15); -fx-text-fill: #0284c7; -fx-font-size: 11.5px; -fx-font-weight: 700; -fx-padding: 6 16; -fx-background-radius: 6; -fx-cursor: hand;");
        // Before completion this button only sends the command to the background; handleSuccess
        // and handleFailure later replace this handler.
        actionBtn.setOnAction(e -> handleCloseOrBackground());

        HBox footer = new HBox(12);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(14, 0, 0, 0));
        footer.setStyle("-fx-border-color: -color-border transparent transparent transparent; -fx-border-width: 1 0 0 0;");
        Region footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);
        footer.getChildren().addAll(copyLogBtn, footerSpacer, actionBtn);
        setBottom(footer);
    }

    /**
     * Builds the icon, title and badge column, a spacer and the close button; the whole header row
     * doubles as the drag area for the frameless stage.
     */
    private Node buildHeader(String title, String actionBadge) {
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 14, 0));
        header.setStyle("-fx-border-color: transparent transparent -color-border transparent; -fx-border-width: 0 0 1 0; -fx-cursor: move;");

        // Icon
        StackPane iconWrap = new StackPane();
        iconWrap.setPrefSize(32, 32);
        iconWrap.setMaxSize(32, 32);
        iconWrap.setStyle("-fx-background-color: rgba(2, 132, 199, 0.15); -fx-background-radius: 8;");
        org.kordamp.ikonli.javafx.FontIcon fi = org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.TERMINAL, 16);
        fi.setIconColor(javafx.scene.paint.Color.web("#0284c7"));
        iconWrap.getChildren().add(fi);

        // Titles
        VBox titleCol = new VBox(2);
        Label titleLbl = new Label(title != null ? title : "Cluster Command Runner");
        titleLbl.setStyle("-fx-font-size: 13.5px; -fx-font-weight: 800; -fx-text-fill: -color-text;");

        HBox subRow = new HBox(6);
        subRow.setAlignment(Pos.CENTER_LEFT);
        // The badge is shown only for non-blank text and is always upper-cased, so "restart"
        // appears as "RESTART".
        if (actionBadge != null && !actionBadge.isBlank()) {
            Label badge = new Label(actionBadge.toUpperCase());
            badge.setMinWidth(Double.NEGATIVE_INFINITY);
            badge.setStyle("-fx-background-color: rgba(56, 189, 248, 0.15); -fx-text-fill: #0284c7; -fx-font-size: 9px; -fx-font-weight: 800; -fx-padding: 1 6; -fx-background-radius: 4;");
            subRow.getChildren().add(badge);
        }
        Label subText = new Label("Real-time live execution via kubectl engine");
        subText.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted; -fx-font-weight: 600;");
        subRow.getChildren().add(subText);

        titleCol.getChildren().addAll(titleLbl, subRow);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button closeBtn = new Button();
        org.kordamp.ikonli.javafx.FontIcon closeIcon = org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.X, 14);
        closeIcon.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        closeBtn.setGraphic(closeIcon);
        closeBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 4 8; -fx-background-radius: 6;");
        // setStyle replaces the whole inline style, so the hover and exit handlers repeat the
        // padding and cursor together with the background change.
        closeBtn.setOnMouseEntered(e -> {
            closeBtn.setStyle("-fx-background-color: rgba(239, 68, 68, 0.15); -fx-cursor: hand; -fx-padding: 4 8; -fx-background-radius: 6;");
            closeIcon.setIconColor(javafx.scene.paint.Color.web("#ef4444"));
        });
        closeBtn.setOnMouseExited(e -> {
            closeBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 4 8; -fx-background-radius: 6;");
            closeIcon.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        });
        closeBtn.setOnAction(e -> handleCloseOrBackground());

        header.getChildren().addAll(iconWrap, titleCol, spacer, closeBtn);
        setupWindowDrag(header, stage);

        return header;
    }

    /**
     * Shows the trimmed command after a "$" prompt, with a copy button that places exactly that
     * string on the system clipboard.
     */
    private Node buildCommandPreview() {
        HBox cmdBox = new HBox(8);
        cmdBox.setAlignment(Pos.CENTER_LEFT);
        cmdBox.setStyle("-fx-background-color: rgba(15, 23, 42, 0.05); -fx-border-color: -color-border; -fx-border-width: 1; -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 8 12;");
        Label prefix = new Label("$");
        prefix.setStyle("-fx-font-family: monospace; -fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #0284c7;");
        Label cmdText = new Label(command);
        cmdText.setStyle("-fx-font-family: 'JetBrains Mono', 'Fira Code', monospace; -fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: -color-text;");
        cmdText.setWrapText(true);
        HBox.setHgrow(cmdText, Priority.ALWAYS);
        Button copyCmdBtn = new Button();
        copyCmdBtn.setMinWidth(Double.NEGATIVE_INFINITY);
        copyCmdBtn.setGraphic(org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.COPY, 11));
        copyCmdBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: -color-muted; -fx-cursor: hand; -fx-padding: 2 6;");
        // Keeps keyboard Tab navigation off this small icon button.
        copyCmdBtn.setFocusTraversable(false);
        copyCmdBtn.setOnAction(e -> {
            javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
            javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
            content.putString(command);
            clipboard.setContent(content);
            com.jalvezo.studio.view.component.dialog.Toast.show("Command copied to clipboard");
        });
        cmdBox.getChildren().addAll(prefix, cmdText, copyCmdBtn);
        return cmdBox;
    }

    /**
     * Writes two header lines, starts the ticker, then hands the command to ProcessRunner and
     * wires both the per-line and the completion callbacks back to the JavaFX thread.
     */
    private void startExecution() {
        String timestamp = LocalTime.now().format(TIME_FMT);
        consoleArea.appendText("[" + timestamp + "] [jalvezo-exec] Initializing execution session...\n");
        consoleArea.appendText("[" + timestamp + "] [jalvezo-exec] $ " + command + "\n\n");

        // The start time is shared by the ticker and the completion handler, so the live counter
        // and the final summary measure from the same instant.
        AtomicLong startTime = new AtomicLong(System.currentTimeMillis());

        // Update elapsed processing time periodically while running
        elapsedTimeline = new Timeline(new KeyFrame(Duration.millis(100), e -> {
            // Because the completion handler clears isRunning, a tick can never overwrite the
            // final status text. For example, 1234 ms elapsed gives 1.234, shown as "(1.2s)".
            if (isRunning.get()) {
                double elapsedSec = (System.currentTimeMillis() - startTime.get()) / 1000.0;
                statusMessageLabel.setText(String.format("Executing command in cluster... (%.1fs)", elapsedSec));
            }
        }));
        // The ticker repeats until it is stopped explicitly, refreshing the label about ten times
        // a second.
        elapsedTimeline.setCycleCount(Timeline.INDEFINITE);
        elapsedTimeline.play();

        // Each output line is posted through Platform.runLater so the TextArea is touched only on
        // the JavaFX thread, and moving the caret to the end keeps the newest output in view.
        ProcessRunner.runShell(List.of(command), line -> Platform.runLater(() -> {
            consoleArea.appendText(line + "\n");
            consoleArea.positionCaret(consoleArea.getText().length());
        })).whenComplete((exitCode, error) -> Platform.runLater(() -> {
            isRunning.set(false);
            if (elapsedTimeline != null) elapsedTimeline.stop();

            double elapsedSec = (System.currentTimeMillis() - startTime.get()) / 1000.0;

            // A failed future is reported with the code -1 and the exception message rather than a
            // process exit code.
            if (error != null) {
                succeeded.set(false);
                handleFailure(-1, error.getMessage(), elapsedSec);
            } else {
                // A null exit code without an error is treated as 0 and therefore as success; a
                // code of 2, for example, goes to handleFailure and reads "Exit code 2".
                int code = exitCode != null ? exitCode : 0;
                if (code == 0) {
                    succeeded.set(true);
                    handleSuccess(code, elapsedSec);
                } else {
                    succeeded.set(false);
                    handleFailure(code, null, elapsedSec);
                }
            }
        }));
    }

    /**
     * Switches the progress bar, icon, message and badge to green, appends a completion line to
     * the log, and turns the footer button into the only action that both closes the window and
     * fires onSuccess.
     */
    private void handleSuccess(int exitCode, double elapsedSec) {
        progressBar.setProgress(1.0);
        progressBar.setStyle("-fx-accent: #10b981;"); // Success green

        org.kordamp.ikonli.javafx.FontIcon checkIcon = org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.CHECK_CIRCLE, 14);
        checkIcon.setIconColor(javafx.scene.paint.Color.web("#10b981"));
        statusIconLabel.setGraphic(checkIcon);
        statusMessageLabel.setText(String.format("Execution succeeded (Exit code 0 • %.1fs)", elapsedSec));
        statusMessageLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: #10b981;");
        statusBadge.setText("SUCCESS");
        statusBadge.setStyle("-fx-background-color: rgba(16, 185, 129, 0.15); -fx-text-fill: #10b981; -fx-font-size: 9.5px; -fx-font-weight: 800; -fx-padding: 2 8; -fx-background-radius: 6;");

        String timestamp = LocalTime.now().format(TIME_FMT);
        // The log and the status message always print exit code 0 here, because this method is
        // reached only when the code equals 0.
        consoleArea.appendText("\n[" + timestamp + "] [jalvezo-exec] ✓ Process completed successfully with exit code 0 (" + String.format("%.1fs", elapsedSec) + ")\n");
        consoleArea.positionCaret(consoleArea.getText().length());

        actionBtn.setText("Done & Refresh");
        actionBtn.setGraphic(org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.CHECK, 12));
        actionBtn.setStyle("-fx-background-color: #10b981; -fx-text-fill: white; -fx-font-size: 11.5px; -fx-font-weight: 700; -fx-padding: 6 16; -fx-background-radius: 6; -fx-cursor: hand;");
        // This handler closes the stage first and then runs the callback; handleCloseOrBackground
        // runs the callback first and then closes.
        actionBtn.setOnAction(e -> {
            stage.close();
            if (onSuccess != null) {
                onSuccess.run();
            }
        });

        Toast.show("Command executed successfully!");
    }

    /**
     * Mirrors handleSuccess in red; errorMessage is appended to the log line only when the failure
     * came from an exception rather than a non-zero exit code.
     */
    private void handleFailure(int exitCode, String errorMessage, double elapsedSec) {
        progressBar.setProgress(1.0);
        progressBar.setStyle("-fx-accent: #ef4444;"); // Failure red

        org.kordamp.ikonli.javafx.FontIcon failIcon = org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.ALERT_OCTAGON, 14);
        failIcon.setIconColor(javafx.scene.paint.Color.web("#ef4444"));
        statusIconLabel.setGraphic(failIcon);
        statusMessageLabel.setText(String.format("Execution failed (Exit code %d • %.1fs)", exitCode, elapsedSec));
        statusMessageLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: #ef4444;");
        statusBadge.setText("FAILED");
        statusBadge.setStyle("-fx-background-color: rgba(239, 68, 68, 0.15); -fx-text-fill: #ef4444; -fx-font-size: 9.5px; -fx-font-weight: 800; -fx-padding: 2 8; -fx-background-radius: 6;");

        String timestamp = LocalTime.now().format(TIME_FMT);
        consoleArea.appendText("\n[" + timestamp + "] [jalvezo-exec] ✕ Process terminated with exit code " + exitCode + (errorMessage != null ? ": " + errorMessage : "") + " (" + String.format("%.1fs", elapsedSec) + ")\n");
        consoleArea.positionCaret(consoleArea.getText().length());

        actionBtn.setText("Close");
        actionBtn.setGraphic(org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.X, 12));
        actionBtn.setStyle("-fx-background-color: rgba(15, 23, 42, 0.08); -fx-text-fill: -color-text; -fx-font-size: 11.5px; -fx-font-weight: 700; -fx-padding: 6 16; -fx-background-radius: 6; -fx-cursor: hand;");
        // After a failure the footer button just closes the window, so onSuccess never runs from
        // this dialog.
        actionBtn.setOnAction(e -> stage.close());

        Toast.show("Command execution failed (exit code " + exitCode + ")");
    }

    /**
     * Shared by Escape, the header close button and the footer button before completion. While
     * running it only shows a toast and closes the window; nothing here stops the process, and
     * onSuccess will not be called for that run.
     */
    private void handleCloseOrBackground() {
        if (isRunning.get()) {
            Toast.show("Execution continuing in background...");
        } else {
            // After completion, closing through this path still fires onSuccess when the run
            // succeeded, so dismissing with Escape or the X gives the same result as the Done
            // button.
            if (succeeded.get() && onSuccess != null) {
                onSuccess.run();
            }
        }
        stage.close();
    }

    private void copyConsoleToClipboard() {
        String logText = consoleArea.getText();
        // A blank log gives no clipboard change and no toast; in practice startExecution has
        // already written its header lines by the time the button can be clicked.
        if (logText == null || logText.isBlank()) {
            return;
        }
        javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
        javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
        content.putString(logText);
        clipboard.setContent(content);
        com.jalvezo.studio.view.component.dialog.Toast.show("Console output copied to clipboard");
    }

    /**
     * Thin wrapper so the header builder can register its drag handle with AppDialogSupport for
     * this frameless stage.
     */
    private static void setupWindowDrag(Node dragNode, Stage stage) {
        AppDialogSupport.installWindowDrag(dragNode, stage);
    }
}
