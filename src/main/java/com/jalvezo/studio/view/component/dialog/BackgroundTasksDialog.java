/*
 * Builds and shows a modal, transparent-window dialog that mirrors the BackgroundTaskTracker
 * singleton: counters for running, succeeded and failed tasks, a card per running task, and a card
 * per finished task. The constructor builds the widget tree once and keeps the labels and boxes
 * that change in fields. It then registers a tracker listener that reschedules renderTasks on the
 * JavaFX thread, and removes that listener when the window hides. renderTasks re-reads the tracker
 * and rebuilds both task lists from scratch each time, so no card is ever updated in place. Footer
 * buttons either clear tracker history or close the dialog and hand off to caller-supplied
 * callbacks.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.core.tasks.BackgroundTaskTracker;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class BackgroundTasksDialog {

    /**
     * Used for history timestamps, so a task finished at 14:05:09 local time shows as "14:05:09".
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Stage stage;
    private final BackgroundTaskTracker tracker = BackgroundTaskTracker.getInstance();

    /**
     * Never null after construction, so the footer handlers can call run() without checking.
     */
    private final Runnable onOpenDiagnostics;
    private final Runnable onOpenTerminal;

    /**
     * Shared between the KPI cards built once in buildSummaryStrip and renderTasks, which rewrites
     * only their text on every refresh.
     */
    private final Label activeCountLabel = new Label("0");
    private final Label successCountLabel = new Label("0");
    private final Label failedCountLabel = new Label("0");

    /**
     * Children are cleared and rebuilt by renderTasks; nothing else adds to these boxes.
     */
    private final VBox activeTasksBox = new VBox(8);
    private final VBox historyTasksBox = new VBox(8);

    /**
     * A field rather than a local so renderTasks can disable it when there is no finished history.
     */
    private final Button clearHistoryBtn = new Button("Clear History");

    /**
     * Held so that the exact same lambda instance can be passed to removeListener when the window
     * hides.
     */
    private Consumer<List<BackgroundTaskTracker.TaskItem>> taskListener;

    /**
     * Spinner animations of the currently shown active task cards.
     */
    private final List<RotateTransition> spinnerAnimations = new ArrayList<>();

    private BackgroundTasksDialog(Runnable onOpenDiagnostics, Runnable onOpenTerminal) {
        // A null callback becomes a no-op, so the "View Diagnostics" and "Open Terminal" buttons
        // still just close the dialog.
        this.onOpenDiagnostics = onOpenDiagnostics != null ? onOpenDiagnostics : () -> {};
        this.onOpenTerminal = onOpenTerminal != null ? onOpenTerminal : () -> {};

        // A TRANSPARENT stage has no native decorations, so the header's own X button and the
        // footer Close button are the only built-in ways to close it.
        this.stage = new Stage(StageStyle.TRANSPARENT);
        this.stage.initModality(Modality.APPLICATION_MODAL);

        // The owner is optional; with no active window the stage is shown unowned but remains
        // application-modal.
        var owner = AppDialogSupport.activeWindow();
        if (owner != null) {
            stage.initOwner(owner);
        }

        StackPane root = buildRoot();
        var scene = new Scene(root);
        // Paired with the transparent stage style so the 16px margin around the shell in buildRoot
        // shows as see-through rather than filled.
        scene.setFill(Color.TRANSPARENT);

        // A missing stylesheet is skipped rather than failing; the dialog then renders with
        // default styling.
        var appCss = getClass().getResource("/app.css");
        if (appCss != null) {
            scene.getStylesheets().add(appCss.toExternalForm());
        }

        stage.setScene(scene);

        stage.setMinWidth(640);
        stage.setMinHeight(520);
        stage.setWidth(720);
        stage.setHeight(600);

        // Register tracker listener
        taskListener = (items) -> Platform.runLater(this::renderTasks);
        // The listener ignores the item list it receives and has renderTasks re-read the tracker,
        // so tracker updates from any thread reach the widgets only on the JavaFX thread.
        tracker.addListener(taskListener);

        // Unregistering on hide keeps the tracker from holding this closed dialog and re-rendering
        // it after every later task change.
        stage.setOnHidden(e -> {
            if (taskListener != null) {
                tracker.removeListener(taskListener);
            }
            spinnerAnimations.forEach(RotateTransition::stop);
            spinnerAnimations.clear();
        });

        // Initial fill; the constructor already runs on the JavaFX thread because show builds the
        // dialog inside Platform.runLater.
        renderTasks();
    }

    /**
     * Shows the background tasks & diagnostics dialog.
     */
    public static void show(Runnable onOpenDiagnostics, Runnable onOpenTerminal) {
        // Each call creates a fresh dialog and its own listener; opening it from a non-FX thread
        // is fine since construction is deferred to the FX thread.
        Platform.runLater(() -> {
            var dialog = new BackgroundTasksDialog(onOpenDiagnostics, onOpenTerminal);
            dialog.stage.show();
        });
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // UI Construction
    // ─────────────────────────────────────────────────────────────────────────────

    private StackPane buildRoot() {
        StackPane root = new StackPane();
        root.getStyleClass().add("bg-tasks-dialog-root");
        AppDialogSupport.syncTheme(root);

        BorderPane shell = new BorderPane();
        shell.getStyleClass().add("bg-tasks-dialog-shell");

        VBox header = buildHeader();
        VBox center = buildCenter();
        HBox footer = buildFooter();

        shell.setTop(header);
        shell.setCenter(center);
        shell.setBottom(footer);

        root.getChildren().add(shell);
        // This inset is the transparent gutter around the visible shell.
        StackPane.setMargin(shell, new Insets(16));

        return root;
    }

    private VBox buildHeader() {
        // Title icon & text
        FontIcon icon = FontIcon.of(Feather.ACTIVITY, 20);
        icon.getStyleClass().add("bg-tasks-header-icon");
        StackPane iconWrap = new StackPane(icon);
        iconWrap.getStyleClass().add("bg-tasks-header-icon-wrap");

        Label title = new Label("Background Tasks & Studio Services");
        title.getStyleClass().add("bg-tasks-header-title");

        Label subtitle = new Label("Real-time monitor of tool provisioners, downloads, diagnostics checks, and local services");
        subtitle.getStyleClass().add("bg-tasks-header-subtitle");

        VBox textBox = new VBox(2, title, subtitle);
        HBox topRow = new HBox(12, iconWrap, textBox);
        topRow.setAlignment(Pos.CENTER_LEFT);

        // Close button
        Button closeBtn = new Button();
        FontIcon closeIcon = FontIcon.of(Feather.X, 16);
        closeBtn.setGraphic(closeIcon);
        closeBtn.getStyleClass().add("bg-tasks-close-btn");
        closeBtn.setOnAction(e -> stage.close());

        BorderPane headerBar = new BorderPane();
        headerBar.setLeft(topRow);
        headerBar.setRight(closeBtn);
        BorderPane.setAlignment(closeBtn, Pos.TOP_RIGHT);

        // Summary strip (KPI blocks)
        HBox summaryStrip = buildSummaryStrip();

        VBox header = new VBox(14, headerBar, summaryStrip);
        header.getStyleClass().add("bg-tasks-header");
        header.setPadding(new Insets(16, 20, 14, 20));
        return header;
    }

    private HBox buildSummaryStrip() {
        HBox strip = new HBox(12);
        strip.getStyleClass().add("bg-tasks-summary-strip");

        strip.getChildren().addAll(
                createKpiCard("Active Tasks", activeCountLabel, "bg-tasks-kpi-active"),
                createKpiCard("Completed", successCountLabel, "bg-tasks-kpi-success"),
                createKpiCard("Failed", failedCountLabel, "bg-tasks-kpi-failed")
        );
        return strip;
    }

    private VBox createKpiCard(String title, Label countLabel, String styleClass) {
        Label lbl = new Label(title);
        lbl.getStyleClass().add("bg-tasks-kpi-title");
        countLabel.getStyleClass().add("bg-tasks-kpi-count");

        VBox box = new VBox(2, lbl, countLabel);
        box.getStyleClass().addAll("bg-tasks-kpi-card", styleClass);
        // All three cards grow equally, so they share the strip width evenly.
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    private VBox buildCenter() {
        VBox content = new VBox(16);
        content.setPadding(new Insets(10, 20, 10, 20));

        // Active operations section
        Label activeHeader = new Label("Active Operations");
        activeHeader.getStyleClass().add("bg-tasks-section-header");
        VBox activeSection = new VBox(8, activeHeader, activeTasksBox);

        // History section
        Label historyHeader = new Label("Recent Task History");
        historyHeader.getStyleClass().add("bg-tasks-section-header");
        VBox historySection = new VBox(8, historyHeader, historyTasksBox);

        content.getChildren().addAll(activeSection, historySection);
        ScrollPane scroll = new ScrollPane(content);
        // Fitting to width makes the cards take the viewport width and wrap their status text
        // instead of scrolling sideways.
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("bg-tasks-scroll");

        VBox center = new VBox(scroll);
        // Lets the scroll area take all height left between header and footer as the stage is
        // resized above its 520px minimum.
        VBox.setVgrow(scroll, Priority.ALWAYS);
        return center;
    }

    private HBox buildFooter() {
        clearHistoryBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        // The handler only asks the tracker to clear; the list on screen changes only when a later
        // renderTasks call finds the history gone.
        clearHistoryBtn.setOnAction(e -> tracker.clearFinished());

        Button diagBtn = new Button("View Diagnostics");
        FontIcon diagIcon = FontIcon.of(Feather.CHECK_SQUARE, 14);
        diagBtn.setGraphic(diagIcon);
        diagBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        diagBtn.setOnAction(e -> {
            // Closing first fires onHidden and unregisters the listener before control passes to
            // the callback.
            stage.close();
            onOpenDiagnostics.run();
        });

        Button termBtn = new Button("Open Terminal");
        FontIcon termIcon = FontIcon.of(Feather.TERMINAL, 14);
        termBtn.setGraphic(termIcon);
        termBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        termBtn.setOnAction(e -> {
            stage.close();
            onOpenTerminal.run();
        });

        Button closeBtn = new Button("Close");
        closeBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-primary");
        closeBtn.setOnAction(e -> stage.close());

        Region spacer = new Region();
        // The growing spacer pushes Close to the right edge while the other three buttons stay
        // left.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox footer = new HBox(10, clearHistoryBtn, diagBtn, termBtn, spacer, closeBtn);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.getStyleClass().add("bg-tasks-footer");
        footer.setPadding(new Insets(12, 20, 16, 20));
        return footer;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Actions / View Binding
    // ─────────────────────────────────────────────────────────────────────────────

    private void renderTasks() {
        // Running and finished lists are read once per render so the counters and the cards are
        // built from the same data.
        var running = tracker.getRunningTasks();
        var finished = tracker.getFinishedTasks();

        // Update counters
        activeCountLabel.setText(Integer.toString(running.size()));

        // Finished items in any state other than SUCCESS or FAILED count toward neither counter,
        // so the two totals may add up to less than the history length.
        int success = 0;
        int failed = 0;
        for (var item : finished) {
            if (item.state() == BackgroundTaskTracker.TaskState.SUCCESS) success++;
            else if (item.state() == BackgroundTaskTracker.TaskState.FAILED) failed++;
        }
        successCountLabel.setText(Integer.toString(success));
        failedCountLabel.setText(Integer.toString(failed));

        // Toggle clear history button
        clearHistoryBtn.setDisable(finished.isEmpty());

        // Render active tasks
        spinnerAnimations.forEach(RotateTransition::stop);
        spinnerAnimations.clear();
        activeTasksBox.getChildren().clear();
        // An empty running list gets an idle placeholder card rather than an empty section.
        if (running.isEmpty()) {
            HBox emptyBox = new HBox(10);
            emptyBox.setAlignment(Pos.CENTER_LEFT);
            emptyBox.getStyleClass().add("bg-tasks-idle-card");

            FontIcon idleIcon = FontIcon.of(Feather.CHECK_CIRCLE, 16);
            idleIcon.getStyleClass().add("bg-tasks-idle-icon");

            Label idleLabel = new Label("All background services idle. No active tasks in progress.");
            idleLabel.getStyleClass().add("bg-tasks-idle-label");
            emptyBox.getChildren().addAll(idleIcon, idleLabel);
            activeTasksBox.getChildren().add(emptyBox);
        } else {
            for (var task : running) {
                activeTasksBox.getChildren().add(createActiveTaskCard(task));
            }
        }

        // Render history tasks
        historyTasksBox.getChildren().clear();
        // Likewise, empty history gets a placeholder message instead of an empty box.
        if (finished.isEmpty()) {
            HBox emptyBox = new HBox(10);
            emptyBox.setAlignment(Pos.CENTER_LEFT);
            emptyBox.getStyleClass().add("bg-tasks-empty-card");

            Label emptyLabel = new Label("No background task history in this session.");
            emptyLabel.getStyleClass().add("bg-tasks-empty-label");
            emptyBox.getChildren().add(emptyLabel);
            historyTasksBox.getChildren().add(emptyBox);
        } else {
            for (var task : finished) {
                historyTasksBox.getChildren().add(createHistoryTaskCard(task));
            }
        }
    }

    /**
     * Builds a card from one snapshot of a running task; since renderTasks rebuilds every card,
     * progress only changes on screen when the tracker notifies the listener.
     */
    private VBox createActiveTaskCard(BackgroundTaskTracker.TaskItem task) {
        VBox card = new VBox(6);
        card.getStyleClass().add("bg-tasks-active-card");

        // 1. Top bar: Spinner icon + Title + Percentage/Progress text
        FontIcon spinner = FontIcon.of(Feather.LOADER, 15);
        spinner.getStyleClass().add("bg-tasks-active-spinner");
        
        // Spin the icon continuously
        RotateTransition rot = new RotateTransition(Duration.millis(1200), spinner);
        // One full turn every 1200ms, repeated forever with a linear interpolator so the speed
        // stays constant with no easing at each cycle boundary.
        rot.setByAngle(360);
        rot.setCycleCount(RotateTransition.INDEFINITE);
        rot.setInterpolator(Interpolator.LINEAR);
        rot.play();
        spinnerAnimations.add(rot);

        Label title = new Label(task.title());
        title.getStyleClass().add("bg-tasks-card-title");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // A negative progress means unknown: 0.42 shows "42%", while -1 shows "Running...".
        String progressText = (task.progress() >= 0) 
                ? String.format("%.0f%%", task.progress() * 100) 
                : "Running...";
        Label progressLabel = new Label(progressText);
        progressLabel.getStyleClass().add("bg-tasks-card-progress-label");

        HBox topRow = new HBox(8, spinner, title, spacer, progressLabel);
        topRow.setAlignment(Pos.CENTER_LEFT);

        // 2. ProgressBar: determinate or indeterminate
        ProgressBar bar = new ProgressBar(task.progress() >= 0 ? task.progress() : -1);
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.getStyleClass().add("diagnostics-progress-bar");

        // 3. Status label
        Label status = new Label(task.status().isBlank() ? "Executing background task..." : task.status());
        status.getStyleClass().add("bg-tasks-card-status");
        status.setWrapText(true);

        card.getChildren().addAll(topRow, bar, status);
        return card;
    }

    private HBox createHistoryTaskCard(BackgroundTaskTracker.TaskItem task) {
        HBox card = new HBox(12);
        card.setAlignment(Pos.CENTER_LEFT);
        card.getStyleClass().add("bg-tasks-history-card");

        // 1. Status icon
        boolean ok = task.state() == BackgroundTaskTracker.TaskState.SUCCESS;
        FontIcon statusIcon = FontIcon.of(ok ? Feather.CHECK_CIRCLE : Feather.ALERT_OCTAGON, 16);
        statusIcon.getStyleClass().addAll("bg-tasks-history-icon", ok ? "success" : "failed");

        // 2. State Badge pill (SUCCESS / FAILED)
        Label stateBadge = new Label(ok ? "SUCCESS" : "FAILED");
        stateBadge.getStyleClass().addAll("bg-tasks-state-badge", ok ? "success" : "failed");

        // 3. Title & Status Message
        Label title = new Label(task.title());
        title.getStyleClass().add("bg-tasks-history-title");

        // With a blank status, the fallback message depends on the outcome, e.g. a successful task
        // reads "Completed successfully".
        Label message = new Label(task.status().isBlank() ? (ok ? "Completed successfully" : "Task failed") : task.status());
        message.getStyleClass().add("bg-tasks-history-message");
        message.setWrapText(true);

        VBox textBox = new VBox(2, title, message);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        // 4. Finished Time stamp
        String timeStr = task.finishedAt() != null
                ? LocalTime.ofInstant(task.finishedAt(), ZoneId.systemDefault()).format(TIME_FMT)
                : "";
        Label timeLabel = new Label(timeStr);
        timeLabel.getStyleClass().add("bg-tasks-history-time");

        card.getChildren().addAll(statusIcon, stateBadge, textBox, timeLabel);
        return card;
    }
}
