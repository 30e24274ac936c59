/*
 * Builds the details view for one Docker container: ten tabs registered through the inherited tab
 * helpers, nine of them read-only text areas filled by the show methods, plus a logs tab with its
 * own toolbar. All log text lives in the single logsContent string, and every change to it,
 * whether from showLogs, the stream manager callbacks or the clear button, goes through
 * refreshLogSearch. That method rebuilds the TextFlow from scratch, applies the search query as
 * highlighting or as a grep filter, and resets match navigation to the first hit. Changes to the
 * tail size or the live toggle reach the owner only through the listener set with
 * setLogsOptionsListener.
 */
package com.jalvezo.studio.view.modules.docker.containers;

import com.jalvezo.studio.view.component.logs.LogStreamManager;
import com.jalvezo.studio.view.modules.docker.common.AbstractDockerDetailsPane;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.kordamp.ikonli.feather.Feather;

/**
 * Details pane for a selected Docker container.
 */
public final class DockerContainerDetailsPane extends AbstractDockerDetailsPane {

    /**
     * The nine plain tabs share readonlyArea from the base pane, so each tab's content changes
     * only through its matching show method.
     */
    private final TextArea overviewArea = readonlyArea();
    private final TextArea inspectArea = readonlyArea();
    /**
     * logsFlow is placed inside this scroll pane, and every programmatic scroll below works by
     * setting its vvalue.
     */
    private final ScrollPane logsScroll = new ScrollPane();
    private final TextFlow logsFlow = new TextFlow();
    /**
     * Offers fixed tail sizes; tailLines() reads the value, and any change notifies the options
     * listener so the owner can refetch.
     */
    private final javafx.scene.control.ComboBox<Integer> tailLinesBox = new javafx.scene.control.ComboBox<>();
    private final javafx.scene.control.CheckBox liveLogsBox = new javafx.scene.control.CheckBox("Live");
    private final javafx.scene.control.CheckBox followLogsBox = new javafx.scene.control.CheckBox("Follow");
    private final javafx.scene.control.CheckBox filterLinesBox = new javafx.scene.control.CheckBox("Grep Filter");
    private final javafx.scene.control.ToggleButton wrapLogsBtn = new javafx.scene.control.ToggleButton();
    private final javafx.scene.control.Button downloadLogsBtn = iconButton(Feather.DOWNLOAD);
    private final javafx.scene.control.Button jumpBottomBtn = iconButton(Feather.ARROW_DOWN);

    /**
     * Owns live streaming state; the pane gives it three callbacks in the constructor and asks for
     * its status before it pauses or resumes.
     */
    private final LogStreamManager streamManager = new LogStreamManager();
    private final org.kordamp.ikonli.javafx.FontIcon pauseResumeIcon = new org.kordamp.ikonli.javafx.FontIcon(Feather.PAUSE);
    private final javafx.scene.control.Button pauseResumeBtn = new javafx.scene.control.Button("Pause");
    private final javafx.scene.control.Label streamStatusPill = new javafx.scene.control.Label("LIVE");

    private final javafx.scene.control.TextField logsSearchField = new javafx.scene.control.TextField();
    private final javafx.scene.control.Label logsMatchesLabel = new javafx.scene.control.Label("0 matches");
    private final javafx.scene.control.Button prevMatchBtn = iconButton(Feather.CHEVRON_UP);
    private final javafx.scene.control.Button nextMatchBtn = iconButton(Feather.CHEVRON_DOWN);
    private final javafx.scene.control.Button clearLogsBtn = iconButton(Feather.TRASH_2);
    private final javafx.scene.control.Button clearSearchQueryBtn = iconButton(Feather.X);
    private final TextArea metricsArea = readonlyArea();
    private final TextArea portsArea = readonlyArea();
    private final TextArea envArea = readonlyArea();
    private final TextArea mountsArea = readonlyArea();
    private final TextArea filesArea = readonlyArea();
    private final TextArea commandsArea = readonlyArea();

    private final TextArea activityArea = readonlyArea();

    /**
     * Run by fireLogsOptionsChanged, but only while suppressLogsOptionsEvents is false and a
     * listener has been set.
     */
    private Runnable logsOptionsListener;
    private boolean suppressLogsOptionsEvents;

    /**
     * Number of highlighted matches from the last rebuild; it always equals logMatchNodes.size().
     */
    private int logsMatchCount;
    /**
     * Zero-based index into logMatchNodes of the highlighted active match, or -1 when there are no
     * matches.
     */
    private int activeMatchIndex = -1;
    /**
     * Match Text nodes in document order, used for cycling the active style and for scrolling to a
     * match.
     */
    private final List<Node> logMatchNodes = new ArrayList<>();
    /**
     * Full unfiltered log text with lines joined by "\n"; the flow is always a derived view of it,
     * and downloadLogs saves it as is.
     */
    private String logsContent = "";

    public DockerContainerDetailsPane() {
        title.setText("Container");

        tailLinesBox.getItems().addAll(100, 200, 500, 1000);
        tailLinesBox.setValue(200);
        tailLinesBox.getStyleClass().addAll("jalvezo-dialog-input", "details-toolbar-combo");
        tailLinesBox.setPrefWidth(125);
        // The button cell and the popup cells render the same "Tail: N" label with an icon, so the
        // closed combo matches its list entries.
        tailLinesBox.setButtonCell(new javafx.scene.control.ListCell<>() {
            private final org.kordamp.ikonli.javafx.FontIcon icon = new org.kordamp.ikonli.javafx.FontIcon(Feather.ALIGN_LEFT);
            { icon.setIconSize(12); }
            @Override protected void updateItem(Integer lines, boolean empty) {
                super.updateItem(lines, empty);
                // Cells are reused, so empty or null items must clear both text and graphic, or
                // stale content from an earlier item would show.
                if (empty || lines == null) { setText(null); setGraphic(null); return; }
                setText("Tail: " + lines); setGraphic(icon);
            }
        });
        tailLinesBox.setCellFactory(lv -> new javafx.scene.control.ListCell<>() {
            private final org.kordamp.ikonli.javafx.FontIcon icon = new org.kordamp.ikonli.javafx.FontIcon(Feather.ALIGN_LEFT);
            { icon.setIconSize(12); }
            @Override protected void updateItem(Integer lines, boolean empty) {
                super.updateItem(lines, empty);
                if (empty || lines == null) { setText(null); setGraphic(null); return; }
                setText("Tail: " + lines); setGraphic(icon);
            }
        });
        tailLinesBox.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        tailLinesBox.valueProperty().addListener((obs, oldValue, newValue) -> fireLogsOptionsChanged());

        liveLogsBox.getStyleClass().addAll("docker-live-logs-toggle", "log-pill-toggle", "log-pill-live");
        // Shows the pause button and status pill only while live mode is on, and stops the stream
        // when it is turned off.
        liveLogsBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
            boolean enabled = Boolean.TRUE.equals(newValue);
            pauseResumeBtn.setVisible(enabled);
            pauseResumeBtn.setManaged(enabled);
            streamStatusPill.setVisible(enabled);
            streamStatusPill.setManaged(enabled);

            // Enabling always resets the pill and button to the LIVE/Pause state, so a PAUSED look
            // left from an earlier session cannot carry over into a new stream.
            if (enabled) {
                streamManager.startStreaming();
                streamStatusPill.setText("LIVE");
                streamStatusPill.getStyleClass().removeAll("log-stream-paused");
                streamStatusPill.getStyleClass().add("log-stream-live");
                pauseResumeBtn.setText("Pause");
                pauseResumeIcon.setIconCode(Feather.PAUSE);
            } else {
                streamManager.stop();
            }
            // Runs after the stream has started or stopped, so the owner sees the new live state
            // when it reacts.
            fireLogsOptionsChanged();
        });

        followLogsBox.setSelected(true);
        followLogsBox.getStyleClass().addAll("docker-live-logs-toggle", "log-pill-toggle");
        // Follow starts selected, but this listener only runs on later changes, so the manager's
        // starting auto-scroll value comes from its own default.
        followLogsBox.selectedProperty().addListener((obs, ov, nv) -> streamManager.setAutoScroll(Boolean.TRUE.equals(nv)));

        pauseResumeIcon.setIconSize(12);
        pauseResumeBtn.setGraphic(pauseResumeIcon);
        pauseResumeBtn.getStyleClass().addAll("btn-pill", "details-action-btn", "log-pause-btn");
        pauseResumeBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        pauseResumeBtn.setCursor(javafx.scene.Cursor.HAND);
        pauseResumeBtn.setFocusTraversable(false);
        pauseResumeBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Pause or resume live container logs", pauseResumeBtn));
        pauseResumeBtn.setVisible(false);
        pauseResumeBtn.setManaged(false);
        // Toggles between the two states by the manager's current status; any other status, such
        // as after stop, makes the click do nothing.
        pauseResumeBtn.setOnAction(e -> {
            if (streamManager.getStatus() == LogStreamManager.StreamStatus.STREAMING) {
                streamManager.pause();
                pauseResumeBtn.setText("Resume");
                pauseResumeIcon.setIconCode(Feather.PLAY);
                streamStatusPill.setText("PAUSED");
                // removeAll before add keeps exactly one of the live or paused classes on the
                // pill, whatever its earlier state was.
                streamStatusPill.getStyleClass().removeAll("log-stream-live");
                streamStatusPill.getStyleClass().add("log-stream-paused");
            } else if (streamManager.getStatus() == LogStreamManager.StreamStatus.PAUSED) {
                streamManager.resume();
                pauseResumeBtn.setText("Pause");
                pauseResumeIcon.setIconCode(Feather.PAUSE);
                streamStatusPill.setText("LIVE");
                streamStatusPill.getStyleClass().removeAll("log-stream-paused");
                streamStatusPill.getStyleClass().add("log-stream-live");
            }
        });

        streamStatusPill.getStyleClass().addAll("badge-status", "log-stream-badge", "log-stream-live");
        streamStatusPill.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        streamStatusPill.setVisible(false);
        streamStatusPill.setManaged(false);

        filterLinesBox.setSelected(false);
        filterLinesBox.getStyleClass().addAll("docker-live-logs-toggle", "log-pill-toggle");
        filterLinesBox.setCursor(javafx.scene.Cursor.HAND);
        filterLinesBox.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Grep filter: only display lines containing the search text", filterLinesBox));
        // Switching grep mode alters which lines are shown, so the whole view is rebuilt with the
        // current query.
        filterLinesBox.selectedProperty().addListener((obs, ov, nv) -> refreshLogSearch());

        wrapLogsBtn.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(Feather.CORNER_DOWN_LEFT));
        wrapLogsBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn", "details-wrap-btn");
        wrapLogsBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        wrapLogsBtn.setCursor(javafx.scene.Cursor.HAND);
        wrapLogsBtn.setFocusTraversable(false);
        wrapLogsBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Toggle Word Wrap", wrapLogsBtn));
        wrapLogsBtn.setSelected(true);
        // Fit-to-width makes the TextFlow take the viewport width and wrap; without it lines keep
        // their natural width and a horizontal bar appears as needed.
        wrapLogsBtn.selectedProperty().addListener((obs, ov, wrap) -> {
            logsScroll.setFitToWidth(wrap);
            logsScroll.setHbarPolicy(wrap ? javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER : javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
        });

        // Three callbacks, in this order: append a batch of lines, empty the buffer, and scroll to
        // the bottom.
        streamManager.setCallbacks(
                newLines -> {
                    for (String l : newLines) {
                        // A separator goes in only once the buffer is non-empty, so "a" then "b"
                        // gives "a\nb" with no leading newline.
                        logsContent += (logsContent.isEmpty() ? "" : "\n") + l;
                    }
                    // Called once per batch, not per line; each call rebuilds the whole flow and
                    // moves the active match back to the first hit.
                    refreshLogSearch();
                },
                () -> {
                    logsContent = "";
                    refreshLogSearch();
                },
                () -> logsScroll.setVvalue(1.0)
        );

        downloadLogsBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        downloadLogsBtn.setCursor(javafx.scene.Cursor.HAND);
        downloadLogsBtn.setFocusTraversable(false);
        downloadLogsBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Download log to file (.log)", downloadLogsBtn));
        downloadLogsBtn.setOnAction(event -> downloadLogs());

        jumpBottomBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        jumpBottomBtn.setCursor(javafx.scene.Cursor.HAND);
        jumpBottomBtn.setFocusTraversable(false);
        jumpBottomBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Jump to bottom (End)", jumpBottomBtn));
        jumpBottomBtn.setOnAction(event -> logsScroll.setVvalue(1.0));

        // The hint lists the keys handled in the key handler below, so keep the two in step.
        logsSearchField.setPromptText("Search logs (Enter for next, Shift+Enter prev, Esc clear)...");
        logsSearchField.getStyleClass().add("log-search-input");
        logsSearchField.textProperty().addListener((obs, oldValue, newValue) -> refreshLogSearch());
        logsSearchField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (event.isShiftDown()) {
                    gotoPreviousMatch();
                } else {
                    gotoNextMatch();
                }
                // Consuming Enter and Escape keeps these keys from reaching other handlers once
                // the field has acted on them.
                event.consume();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                logsSearchField.clear();
                event.consume();
            }
        });

        clearSearchQueryBtn.setCursor(javafx.scene.Cursor.HAND);
        clearSearchQueryBtn.setFocusTraversable(false);
        clearSearchQueryBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Clear search query (Esc)", clearSearchQueryBtn));
        clearSearchQueryBtn.getStyleClass().add("log-search-clear-btn");
        clearSearchQueryBtn.setVisible(false);
        clearSearchQueryBtn.setManaged(false);

        // A second text listener, apart from the search refresh, that shows the clear button only
        // when there is text to clear.
        logsSearchField.textProperty().addListener((obs, ov, nv) -> {
            boolean hasText = nv != null && !nv.isEmpty();
            clearSearchQueryBtn.setVisible(hasText);
            clearSearchQueryBtn.setManaged(hasText);
        });
        clearSearchQueryBtn.setOnAction(event -> {
            logsSearchField.clear();
            // Focus goes back to the field so the user can type a new query at once after
            // clearing.
            logsSearchField.requestFocus();
        });

        // Child zero is the search icon, which the next two lines reach by index and cast;
        // changing the order of these children breaks those casts.
        javafx.scene.layout.HBox searchCapsule = new javafx.scene.layout.HBox(6, new org.kordamp.ikonli.javafx.FontIcon(Feather.SEARCH), logsSearchField, clearSearchQueryBtn);
        ((org.kordamp.ikonli.javafx.FontIcon) searchCapsule.getChildren().get(0)).setIconSize(13);
        ((org.kordamp.ikonli.javafx.FontIcon) searchCapsule.getChildren().get(0)).getStyleClass().add("log-search-icon");
        searchCapsule.getStyleClass().add("log-search-capsule");
        searchCapsule.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        javafx.scene.layout.HBox.setHgrow(logsSearchField, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.layout.HBox.setHgrow(searchCapsule, javafx.scene.layout.Priority.ALWAYS);

        logsMatchesLabel.getStyleClass().addAll("log-search-badge", "badge-empty");
        logsMatchesLabel.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        prevMatchBtn.setCursor(javafx.scene.Cursor.HAND);
        prevMatchBtn.setFocusTraversable(false);
        prevMatchBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Previous match (Shift+Enter)", prevMatchBtn));
        nextMatchBtn.setCursor(javafx.scene.Cursor.HAND);
        nextMatchBtn.setFocusTraversable(false);
        nextMatchBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Next match (Enter)", nextMatchBtn));
        prevMatchBtn.setOnAction(event -> gotoPreviousMatch());
        nextMatchBtn.setOnAction(event -> gotoNextMatch());

        clearLogsBtn.setCursor(javafx.scene.Cursor.HAND);
        clearLogsBtn.setFocusTraversable(false);
        clearLogsBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Clear view", clearLogsBtn));
        // Clears only the shown buffer; the live stream and its state are left untouched.
        clearLogsBtn.setOnAction(event -> clearLogsView());

        javafx.scene.layout.HBox searchNavCluster = new javafx.scene.layout.HBox(0, prevMatchBtn, nextMatchBtn);
        searchNavCluster.getStyleClass().add("log-search-nav-group");
        searchNavCluster.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        javafx.scene.layout.HBox searchBox = new javafx.scene.layout.HBox(8, searchCapsule, logsMatchesLabel, searchNavCluster, clearLogsBtn);
        searchBox.getStyleClass().add("log-search-cluster");
        searchBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        javafx.scene.layout.HBox.setHgrow(searchBox, javafx.scene.layout.Priority.ALWAYS);

        javafx.scene.layout.HBox quickActionsBox = new javafx.scene.layout.HBox(6, wrapLogsBtn, jumpBottomBtn, downloadLogsBtn);
        quickActionsBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        quickActionsBox.getStyleClass().add("log-quick-actions-box");

        javafx.scene.layout.HBox leftLogsControls = new javafx.scene.layout.HBox(8, tailLinesBox, liveLogsBox, followLogsBox, filterLinesBox, pauseResumeBtn, streamStatusPill);
        leftLogsControls.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        // The growing spacer pushes the search and quick-action groups to the right edge of the
        // toolbar.
        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        javafx.scene.layout.HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.layout.HBox logsHeaderToolbar = new javafx.scene.layout.HBox(12, leftLogsControls, spacer, searchBox, quickActionsBox);
        logsHeaderToolbar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        logsHeaderToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox", "details-log-toolbar");
        logsFlow.getStyleClass().add("details-log-flow");
        // Starts in wrapped mode to match wrapLogsBtn being selected, since the wrap listener only
        // reacts to later changes.
        logsScroll.setContent(logsFlow);
        logsScroll.setFitToWidth(true);
        logsScroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        logsScroll.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
        logsScroll.getStyleClass().add("details-log-scroll");
        VBox.setVgrow(logsScroll, Priority.ALWAYS);
        javafx.scene.layout.VBox logsPane = new javafx.scene.layout.VBox(8, logsHeaderToolbar, logsScroll);
        javafx.scene.layout.VBox.setVgrow(logsPane, Priority.ALWAYS);

        registerTab("overview", "Overview", Feather.INFO, overviewArea);
        registerTab("inspect", "Inspect", Feather.FILE_TEXT, inspectArea);
        registerTab("logs", "Logs", Feather.TERMINAL, logsPane);
        registerTab("metrics", "Metrics", Feather.ACTIVITY, metricsArea);
        registerTab("ports", "Ports", Feather.SHARE_2, portsArea);
        registerTab("env", "Env", Feather.LIST, envArea);
        registerTab("mounts", "Mounts", Feather.HARD_DRIVE, mountsArea);
        registerTab("files", "Files", Feather.FOLDER, filesArea);
        registerTab("commands", "Commands", Feather.CODE, commandsArea);
        registerTab("activity", "Activity", Feather.CLIPBOARD, activityArea);

        // Overview is the tab shown first; clear() returns to it as well.
        selectTab("overview");
    }

    /**
     * Updates the pane title with the container name.
     *
     * @param name the container display name
     */
    public void setContainer(final String name) {
        // Passing null gives "Container — null", since the name is used without a null check.
        title.setText("Container — " + name);
    }

    /**
     * Renders the container overview tab.
     *
     * @param text overview summary
     */
    public void showOverview(final String text) {
        overviewArea.setText(text == null ? "" : text);
    }

    /**
     * Renders the container inspect tab.
     *
     * @param text inspect output
     */
    public void showInspect(final String text) {
        inspectArea.setText(text == null ? "" : text);
    }

    /**
     * Renders the container logs tab.
     *
     * @param text concatenated log lines
     */
    public void showLogs(final String text) {
        // Replaces the whole buffer rather than appending; null counts as empty, and the rebuild
        // below resets any search position.
        logsContent = text == null ? "" : text;
        refreshLogSearch();
        if (liveLogsEnabled() || followLogsBox.isSelected()) {
            // Deferred to a later pulse so the scroll applies after the freshly rebuilt flow has
            // been laid out and its height is known.
            Platform.runLater(() -> {
                logsScroll.setVvalue(1.0);
            });
        }
    }

    public LogStreamManager getLogStreamManager() {
        return streamManager;
    }

    /**
     * Lines sent here go to the stream manager rather than straight to logsContent; they reach the
     * view through the first callback set in the constructor.
     */
    public void streamLine(String line) {
        streamManager.append(line);
    }

    public void streamLines(java.util.List<String> lines) {
        streamManager.appendBatch(lines);
    }

    /**
     * Renders the container metrics tab.
     *
     * @param text metrics text
     */
    public void showMetrics(final String text) {
        metricsArea.setText(text == null ? "" : text);
    }

    /**
     * Renders the container ports mapping tab.
     *
     * @param text port mappings
     */
    public void showPorts(final String text) {
        portsArea.setText(text == null ? "" : text);
    }

    /**
     * Renders the container environment variables tab.
     *
     * @param text environment list
     */
    public void showEnv(final String text) {
        envArea.setText(text == null ? "" : text);
    }

    /**
     * Renders the container volume mounts tab.
     *
     * @param text mount list
     */
    public void showMounts(final String text) {
        mountsArea.setText(text == null ? "" : text);
    }

    /**
     * Renders the container files tab.
     *
     * @param text file listing
     */
    public void showFiles(final String text) {
        filesArea.setText(text == null ? "" : text);
    }

    public void showFilesTab() {
        selectTab("files");
    }

    /**
     * Renders the container commands tab.
     *
     * @param text commands text
     */
    public void showCommands(final String text) {
        commandsArea.setText(text == null ? "" : text);
    }

    /**
     * Appends an activity line under the Activity tab.
     *
     * @param line message line
     */
    public void log(final String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        // Blank or null lines are dropped above; each kept line ends with the platform line
        // separator, so entries stack one per line.
        activityArea.appendText(line + System.lineSeparator());
    }

    /**
     * Clears all details text areas and resets the tab selection.
     */
    public void clear() {
        title.setText("Container");
        showOverview("");
        showInspect("");
        // Going through showLogs also empties logsContent and may schedule a scroll to the bottom
        // when live or follow is on.
        showLogs("");
        showMetrics("");
        showPorts("");
        showEnv("");
        showMounts("");
        showFiles("");
        showCommands("");
        activityArea.clear();
        selectTab("overview");
    }

    /**
     * Returns the selected tail line count for container logs.
     *
     * @return tail lines (defaults to 200)
     */
    public int tailLines() {
        // The combo has no empty entry, but its value can still be null, so 200 is returned to
        // match the preselected default.
        Integer value = tailLinesBox.getValue();
        return value == null ? 200 : value;
    }

    /**
     * Indicates whether live logs are enabled.
     *
     * @return {@code true} when live logs toggle is on
     */
    public boolean liveLogsEnabled() {
        return liveLogsBox.isSelected();
    }

    /**
     * Registers a listener invoked when tail lines or live toggle change.
     *
     * @param listener callback to run after log options change
     */
    public void setLogsOptionsListener(final Runnable listener) {
        logsOptionsListener = listener;
    }

    /**
     * A single gate for options events: nothing runs while suppression is on or before a listener
     * is set.
     */
    private void fireLogsOptionsChanged() {
        if (suppressLogsOptionsEvents || logsOptionsListener == null) {
            return;
        }
        logsOptionsListener.run();
    }

    /**
     * Empties only the buffer; the rebuild that follows clears the flow, the match list and the
     * match counter.
     */
    private void clearLogsView() {
        logsContent = "";
        refreshLogSearch();
    }

    /**
     * Every content or query change ends here: rebuild, jump to the first match if there is one,
     * then refresh the badge and nav buttons.
     */
    private void refreshLogSearch() {
        String query = logsSearchField.getText();
        rebuildLogsView(query);
        // The active match is always reset to the first hit, so new streamed lines move the
        // highlight and the scroll back to match one.
        activeMatchIndex = logsMatchCount > 0 ? 0 : -1;
        if (logsMatchCount > 0) {
            selectMatch(activeMatchIndex);
        }
        updateLogSearchUi();
    }

    private void gotoNextMatch() {
        if (logsMatchCount <= 0) {
            return;
        }
        // Wraps forward: with 3 matches and index 2, (2 + 1) % 3 gives 0, back to the first match.
        activeMatchIndex = (activeMatchIndex + 1) % logsMatchCount;
        selectMatch(activeMatchIndex);
        updateLogSearchUi();
    }

    private void gotoPreviousMatch() {
        if (logsMatchCount <= 0) {
            return;
        }
        // Wraps backward: an index of 0, or -1 when nothing is active yet, goes to the last match,
        // so with 3 matches it gives 2.
        activeMatchIndex = activeMatchIndex <= 0 ? (logsMatchCount - 1) : (activeMatchIndex - 1);
        selectMatch(activeMatchIndex);
        updateLogSearchUi();
    }

    private void selectMatch(int targetIndex) {
        // Out-of-range indexes are ignored, which covers -1 and any index left from a list since
        // rebuilt.
        if (targetIndex < 0 || targetIndex >= logMatchNodes.size()) {
            return;
        }
        for (int i = 0; i < logMatchNodes.size(); i++) {
            Node node = logMatchNodes.get(i);
            // Removing the active class from every node before adding it back means at most one
            // match carries it.
            node.getStyleClass().remove("details-log-match-active");
            if (i == targetIndex) {
                node.getStyleClass().add("details-log-match-active");
            }
        }
        Node active = logMatchNodes.get(targetIndex);
        // Deferred because the match nodes were just created and have no layout bounds until the
        // next pulse; scrollToNode checks for zero heights as well.
        Platform.runLater(() -> scrollToNode(active));
    }

    /**
     * Rebuilds the flow from logsContent; the three resets come first so an early return on empty
     * text leaves no stale nodes or counts.
     */
    private void rebuildLogsView(String query) {
        logsFlow.getChildren().clear();
        logMatchNodes.clear();
        logsMatchCount = 0;

        String text = logsContent == null ? "" : logsContent;
        if (text.isEmpty()) {
            return;
        }

        // The query is trimmed, so "  err " searches for "err", and a query of only spaces counts
        // as no filter at all.
        String needle = query == null ? "" : query.trim();
        boolean hasFilter = !needle.isEmpty();
        // Grep only takes effect with a non-empty query; with an empty query the checkbox has no
        // effect and every line is shown.
        boolean grepOnly = hasFilter && filterLinesBox.isSelected();

        // \R splits on any line break such as \n, \r\n or \r; trailing empty lines are dropped by
        // split, and a line with no break gives one element.
        String[] lines = text.split("\\R");
        for (String line : lines) {
            // Matching ignores case by lowercasing both sides; the needle is lowercased again for
            // every line.
            boolean matches = hasFilter && line.toLowerCase().contains(needle.toLowerCase());
            if (grepOnly && !matches) {
                continue;
            }

            // Without a query each line becomes a single styled Text ending in "\n"; no match
            // nodes are recorded.
            if (!hasFilter) {
                Text lineNode = new Text(line + "\n");
                lineNode.getStyleClass().add(detectLogStyle(line));
                logsFlow.getChildren().add(lineNode);
                continue;
            }

            // With a query, lines without a hit take this path too, when grep is off, and come out
            // as one trailing Text.
            appendHighlightedLine(line, needle);
        }
    }

    /**
     * Splits one line into lead, match and trail Text nodes, searching the lowercased copies but
     * cutting from the original so the shown case is kept.
     */
    private void appendHighlightedLine(String line, String needle) {
        String lowerLine = line.toLowerCase();
        String lowerNeedle = needle.toLowerCase();
        int cursor = 0;
        int idx = lowerLine.indexOf(lowerNeedle);
        // Searching restarts after each match, so hits never overlap: "aaa" with needle "aa" gives
        // one match.
        while (idx >= 0) {
            // Example: line "Error: error" with needle "err" gives match "Err" at 0, lead "or: "
            // from 3 to 7, match "err" at 7, then trail "or\n".
            if (idx > cursor) {
                Text lead = new Text(line.substring(cursor, idx));
                // The text around matches takes the log level of the whole line, so highlighting
                // does not change a line's colour.
                lead.getStyleClass().add(detectLogStyle(line));
                logsFlow.getChildren().add(lead);
            }
            Text match = new Text(line.substring(idx, idx + needle.length()));
            // Match nodes carry only the match classes, not the line's level style, and each is
            // recorded for navigation and counted.
            match.getStyleClass().addAll("details-log-match", "log-match");
            logsFlow.getChildren().add(match);
            logMatchNodes.add(match);
            logsMatchCount++;
            cursor = idx + needle.length();
            idx = lowerLine.indexOf(lowerNeedle, cursor);
        }
        if (cursor < line.length()) {
            Text trail = new Text(line.substring(cursor) + "\n");
            trail.getStyleClass().add(detectLogStyle(line));
            logsFlow.getChildren().add(trail);
        } else {
            // When the line ends with a match, the newline is added as its own Text so the next
            // line still starts on a new row.
            logsFlow.getChildren().add(new Text("\n"));
        }
    }

    /**
     * Picks one style class from keywords anywhere in the line, ignoring case; blank or null lines
     * get the plain text class.
     */
    private String detectLogStyle(String line) {
        if (line == null || line.isBlank()) {
            return "details-log-text";
        }
        String upper = line.toUpperCase();
        // Error words are checked first, so "WARN request failed" is styled as an error because
        // "FAIL" matches before "WARN" is tested.
        if (upper.contains("ERROR") || upper.contains("FATAL") || upper.contains("EXCEPTION") || upper.contains("FAIL")) {
            return "log-line-error";
        }
        if (upper.contains("WARN") || upper.contains("WARNING")) {
            return "log-line-warn";
        }
        // Checked after warn, so a line holding both "DEBUG" and "WARN" is styled as a warning.
        if (upper.contains("DEBUG") || upper.contains("TRACE")) {
            return "log-line-debug";
        }
        if (upper.contains("INFO")) {
            return "log-line-info";
        }
        return "details-log-text";
    }

    private void updateLogSearchUi() {
        String query = logsSearchField.getText();
        // The query is trimmed the same way as in rebuildLogsView, so the badge state agrees with
        // what was searched.
        boolean hasQuery = query != null && !query.trim().isEmpty();

        // All three badge classes are removed before one is added, so exactly one describes the
        // current state.
        logsMatchesLabel.getStyleClass().removeAll("badge-empty", "badge-found", "badge-none");

        if (!hasQuery) {
            logsMatchesLabel.setText("0 matches");
            logsMatchesLabel.getStyleClass().add("badge-empty");
            prevMatchBtn.setDisable(true);
            nextMatchBtn.setDisable(true);
        } else if (logsMatchCount == 0) {
            logsMatchesLabel.setText("0 matches");
            logsMatchesLabel.getStyleClass().add("badge-none");
            prevMatchBtn.setDisable(true);
            nextMatchBtn.setDisable(true);
        } else {
            // Shows a one-based position, so activeMatchIndex 0 of 5 matches reads "1 / 5".
            logsMatchesLabel.setText((activeMatchIndex + 1) + " / " + logsMatchCount);
            logsMatchesLabel.getStyleClass().add("badge-found");
            // With a single match, next and previous would land on the same node, so both stay
            // disabled.
            prevMatchBtn.setDisable(logsMatchCount <= 1);
            nextMatchBtn.setDisable(logsMatchCount <= 1);
        }
    }

    private void downloadLogs() {
        // An empty buffer opens no dialog at all.
        if (logsContent == null || logsContent.isEmpty()) {
            return;
        }
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Save Container Logs");
        // Current time in milliseconds is put in the suggested file name, so repeated saves get
        // distinct defaults.
        chooser.setInitialFileName("container-" + System.currentTimeMillis() + ".log");
        chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Log Files (*.log)", "*.log"));
        // The dialog is owned by the pane's window when the pane is in a scene, and has no owner
        // otherwise.
        java.io.File file = chooser.showSaveDialog(getScene() != null ? getScene().getWindow() : null);
        if (file != null) {
            try {
                // Writes the full unfiltered buffer, not the filtered or highlighted view; nothing
                // is written when the dialog is cancelled.
                java.nio.file.Files.writeString(file.toPath(), logsContent);
            } catch (java.io.IOException ex) {
                log("Failed to save logs to " + file + ": " + ex.getMessage());
                new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR,
                        "Could not save logs to " + file + ":\n" + ex.getMessage()).show();
            }
        }
    }

    private void scrollToNode(Node node) {
        // Zero heights mean no layout has happened yet, and the fraction below would be
        // meaningless, so it does nothing.
        if (node == null || logsFlow.getBoundsInLocal().getHeight() <= 0 || logsScroll.getViewportBounds().getHeight() <= 0) {
            return;
        }

        // Match Text nodes are direct children of logsFlow, so their parent bounds are y offsets
        // within the flow's content.
        javafx.geometry.Bounds bounds = node.getBoundsInParent();
        double contentHeight = logsFlow.getBoundsInLocal().getHeight();
        double viewportHeight = logsScroll.getViewportBounds().getHeight();

        // A 24-pixel margin keeps the match below the top edge, and clamping stops the target from
        // passing the last scrollable position.
        double target = bounds.getMinY() - 24;
        target = Math.max(0, Math.min(target, contentHeight - viewportHeight));

        double denominator = Math.max(contentHeight - viewportHeight, 1);
        // Example: content 1000, viewport 200, match at y 524 gives target 500 and fraction 500 /
        // 800 = 0.625; the denominator floor of 1 avoids dividing by zero when content fits the
        // viewport.
        double fraction = target / denominator;

        // The fraction is used directly as vvalue, which fits the scroll pane's vmin of 0 and vmax
        // of 1 that this pane never changes.
        logsScroll.setVvalue(fraction);
    }

    /**
     * Used from field initializers, so it must depend on no other instance field; it gives every
     * icon button the same look, a 13-pixel icon and no focus traversal.
     */
    private javafx.scene.control.Button iconButton(Feather icon) {
        javafx.scene.control.Button button = new javafx.scene.control.Button();
        button.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        org.kordamp.ikonli.javafx.FontIcon ic = new org.kordamp.ikonli.javafx.FontIcon(icon);
        ic.setIconSize(13);
        button.setGraphic(ic);
        button.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        button.setCursor(javafx.scene.Cursor.HAND);
        button.setFocusTraversable(false);
        return button;
    }


}
