/*
 * Shows one selected port-forward session in a two-tab pane. The Overview tab has a status badge
 * and action buttons above a read-only text summary. The Activity tab holds the last process
 * output and a kubectl command rebuilt from the row's fields. The owning module calls show with a
 * row, which stores the row and its URL in fields that the button handlers read later, or calls
 * clear to drop them and return to the placeholder text. The Stop Forward button has no effect on
 * its own: it hands the stored row to a callback that must first be set through setOnStopForward.
 */
package com.jalvezo.studio.view.modules.networkings.portforwards;

import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Right-hand details pane for the Port Forwards resource module.
 * <p>
 * Extends {@link AbstractDetailsPane} and registers an "Overview" tab with
 * action buttons and an "Activity" tab.
 * </p>
 */
public final class PortForwardDetailsPane extends AbstractDetailsPane {

    /**
     * This id is used both to register the Overview tab and in every selectTab call, so the
     * constructor, show and clear all land on that tab; the two must stay equal.
     */
    private static final String ID_FORWARDS = "overview";

    /**
     * Both areas are built by readOnlyArea during field initialisation, before the constructor
     * body runs, so they already exist when the constructor places them in layouts and tabs.
     */
    private final TextArea overviewArea = readOnlyArea();
    private final TextArea activityArea = readOnlyArea();

    /** Action buttons for the currently-selected forward. */
    private final Button openBrowserBtn = new Button("Open in Browser", new FontIcon(Feather.EXTERNAL_LINK));
    private final Button copyUrlBtn = new Button("Copy URL", new FontIcon(Feather.COPY));
    private final Button stopForwardBtn = new Button("Stop Forward", new FontIcon(Feather.SQUARE));

    /**
     * Starts as "Idle" with the badge-empty class; show switches it to badge-active or
     * badge-stopped, and showEmptyState switches it back.
     */
    private final Label statusBadge = new Label("Idle");

    /** Toolbar containing the action buttons above the text area. */
    private final HBox actionsToolbar = new HBox(8);

    /** The currently-selected port-forward URL, used by action buttons. */
    private String currentLocalUrl = "";

    /** The currently-selected row for stop-forward callback. */
    private PortForwardRow currentRow;

    /** Callback set by the module to wire stop-forward button. */
    private Consumer<PortForwardRow> onStopForward;

    /**
     * Creates a new port-forward details pane with the configured tabs.
     */
    public PortForwardDetailsPane() {
        // eyebrow and title are inherited from AbstractDetailsPane; "Select a port forward" is
        // also restored by clear.
        eyebrow.setText("Port forward");
        title.setText("Select a port forward");

        // Style the action buttons
        openBrowserBtn.getStyleClass().addAll("btn-pill", "btn-pill-primary");
        openBrowserBtn.setCursor(javafx.scene.Cursor.HAND);
        openBrowserBtn.setFocusTraversable(false);
        openBrowserBtn.setTooltip(TooltipSupport.create("Open local URL in default web browser", openBrowserBtn));
        openBrowserBtn.setOnAction(e -> openInBrowser());

        copyUrlBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        copyUrlBtn.setCursor(javafx.scene.Cursor.HAND);
        copyUrlBtn.setFocusTraversable(false);
        copyUrlBtn.setTooltip(TooltipSupport.create("Copy local port-forward URL to clipboard", copyUrlBtn));
        copyUrlBtn.setOnAction(e -> copyUrl());

        stopForwardBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        stopForwardBtn.setCursor(javafx.scene.Cursor.HAND);
        stopForwardBtn.setFocusTraversable(false);
        stopForwardBtn.setTooltip(TooltipSupport.create("Terminate this port-forward session", stopForwardBtn));
        // Both checks are needed: before the module sets the callback, or after clear has nulled
        // currentRow, a click is ignored instead of passing null on.
        stopForwardBtn.setOnAction(e -> {
            if (onStopForward != null && currentRow != null) {
                onStopForward.accept(currentRow);
            }
        });

        // Status badge styling
        statusBadge.getStyleClass().addAll("badge-status", "badge-empty");

        // Actions toolbar layout
        actionsToolbar.getChildren().addAll(statusBadge, openBrowserBtn, copyUrlBtn, stopForwardBtn);
        actionsToolbar.setAlignment(Pos.CENTER_LEFT);
        actionsToolbar.setPadding(new Insets(0, 0, 8, 0));

        // Wrap overview area with the toolbar
        VBox overviewPane = new VBox(8, actionsToolbar, overviewArea);
        VBox.setVgrow(overviewArea, Priority.ALWAYS);
        VBox.setVgrow(overviewPane, Priority.ALWAYS);

        registerTab(ID_FORWARDS, "Overview", Feather.INFO, overviewPane);
        registerTab("activity", "Activity", Feather.ACTIVITY, activityArea);
        selectTab(ID_FORWARDS);
        // Runs after the tabs exist, so the pane opens on placeholder text with every action
        // button disabled.
        showEmptyState();
    }

    /**
     * Sets the callback invoked when the user clicks "Stop Forward" in the details pane.
     *
     * @param callback invoked with the current row when stop is requested
     */
    public void setOnStopForward(Consumer<PortForwardRow> callback) {
        this.onStopForward = callback;
    }

    /**
     * Shows details for the given port-forward row.
     *
     * @param row selected port-forward row
     */
    public void show(final PortForwardRow row) {
        // Expects a non-null row. The URL is read once here, so the buttons keep using this value
        // until show is called again, even if the row's url property changes.
        this.currentRow = row;
        this.currentLocalUrl = row.urlProperty().get();
        title.setText(row.resourceProperty().get() + "  (" + row.namespaceProperty().get() + ")");

        // Update status badge
        boolean isActive = "Active".equalsIgnoreCase(row.statusProperty().get());
        statusBadge.setText(isActive ? "Active \u25CF" : "Stopped");
        // All three classes are removed before one is added, so the badge keeps exactly one state
        // class however often show runs.
        statusBadge.getStyleClass().removeAll("badge-active", "badge-stopped", "badge-empty");
        statusBadge.getStyleClass().add(isActive ? "badge-active" : "badge-stopped");

        // Enable/disable buttons based on state
        openBrowserBtn.setDisable(!isActive || currentLocalUrl == null || currentLocalUrl.isBlank());
        copyUrlBtn.setDisable(currentLocalUrl == null || currentLocalUrl.isBlank());
        stopForwardBtn.setDisable(!isActive);

        // Each value goes through %s, so a null property prints as the text "null" instead of
        // failing.
        overviewArea.setText("""
                Context: %s
                Namespace: %s
                Resource: %s
                Type: %s
                Local Port: %s
                Target Port: %s
                Local URL: %s
                PID: %s
                Started At: %s
                Status: %s
                """.formatted(
                row.contextProperty().get(),
                row.namespaceProperty().get(),
                row.resourceProperty().get(),
                row.typeProperty().get(),
                row.localPortProperty().get(),
                row.targetPortProperty().get(),
                row.urlProperty().get(),
                row.pidProperty().get(),
                row.startedAtProperty().get(),
                row.statusProperty().get()
        ));

        // This command is rebuilt from the row's fields for display; it is not read back from the
        // running process.
        activityArea.setText("""
                Last Output:
                %s

                Command:
                kubectl --context %s -n %s port-forward %s %s:%s
                """.formatted(
                row.lastOutputProperty().get(),
                row.contextProperty().get(),
                row.namespaceProperty().get(),
                row.resourceProperty().get(),
                row.localPortProperty().get(),
                row.targetPortProperty().get()
        ));

        // Reselecting Overview means a new selection never opens on the Activity tab the user last
        // viewed.
        selectTab(ID_FORWARDS);
    }

    /**
     * Clears any loaded details and returns to the empty state.
     */
    public void clear() {
        // A null currentRow turns the stop handler into a no-op, and showEmptyState disables all
        // three buttons.
        this.currentRow = null;
        this.currentLocalUrl = "";
        title.setText("Select a port forward");
        showEmptyState();
        selectTab(ID_FORWARDS);
    }

    /**
     * Opens the current local URL in the default system browser.
     */
    private void openInBrowser() {
        if (currentLocalUrl != null && !currentLocalUrl.isBlank()) {
            // The browse call runs on a new thread so it does not block the JavaFX thread. That
            // thread reads currentLocalUrl when it runs, not when the button was clicked. A
            // failure toast is sent back through Platform.runLater. If browsing is unsupported,
            // nothing more is shown.
            new Thread(() -> {
                try {
                    if (java.awt.Desktop.isDesktopSupported()
                            && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                        java.awt.Desktop.getDesktop().browse(java.net.URI.create(currentLocalUrl));
                    }
                } catch (Exception ex) {
                    Platform.runLater(() -> Toast.show("Could not open browser: " + ex.getMessage()));
                }
            }).start();
            // This toast appears at once, before the outcome is known, so a failure toast may
            // follow it.
            Toast.show("Opening browser at " + currentLocalUrl);
        }
    }

    /**
     * Copies the current local URL to the system clipboard.
     */
    private void copyUrl() {
        // Runs on the JavaFX thread as a button action, which is where the system clipboard has to
        // be used.
        if (currentLocalUrl != null && !currentLocalUrl.isBlank()) {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(currentLocalUrl);
            Clipboard.getSystemClipboard().setContent(cc);
            Toast.show("URL copied: " + currentLocalUrl);
        }
    }

    /**
     * Called from field initialisers. Setting the vertical grow here affects whichever VBox the
     * area is later added to.
     */
    private TextArea readOnlyArea() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("details-text");
        VBox.setVgrow(area, Priority.ALWAYS);
        return area;
    }

    /**
     * Restores the initial placeholder state. The constructor and clear call it; show does not.
     */
    private void showEmptyState() {
        statusBadge.setText("Idle");
        statusBadge.getStyleClass().removeAll("badge-active", "badge-stopped");
        statusBadge.getStyleClass().add("badge-empty");
        openBrowserBtn.setDisable(true);
        copyUrlBtn.setDisable(true);
        stopForwardBtn.setDisable(true);

        overviewArea.setText("""
                No active port forward is selected.

                Use "Start Forward" to create a new session, or select an existing entry from the table to inspect:
                - context and namespace
                - local and target ports
                - local access URL
                - runtime status
                """);

        activityArea.setText("""
                Activity will appear here after you select or start a port forward.

                This panel records:
                - last output from the forwarding process
                - the effective kubectl port-forward command
                """);
    }
}
