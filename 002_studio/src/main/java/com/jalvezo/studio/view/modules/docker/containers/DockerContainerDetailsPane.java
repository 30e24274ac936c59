/*
 * A container details pane that shows a set of tabs, most of them read-only text areas filled
 * through the show methods, plus a Logs tab that rebuilds its text on every update. Log text is
 * kept in logsContent and re-rendered into a TextFlow, with case-insensitive search matches split
 * out as separate highlighted nodes. logMatchNodes, logsMatchCount and activeMatchIndex are
 * rebuilt together on each refresh, and the previous/next buttons cycle through them. Changes to
 * the tail size or the live toggle reach the outside through one Runnable listener, which clear()
 * holds back while it resets those controls.
 */
package com.jalvezo.studio.view.modules.docker.containers;

import com.jalvezo.studio.view.modules.docker.common.AbstractDockerDetailsPane;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.kordamp.ikonli.javafx.FontIcon;

public final class DockerContainerDetailsPane extends AbstractDockerDetailsPane {

    /**
     * Used when the tail box has no value, and restored by clear().
     */
    private static final int DEFAULT_LOG_TAIL_LINES = 200;

    private final TextArea overviewArea = readonlyArea();
    private final TextArea inspectArea = readonlyArea();
    private final ScrollPane logsScroll = new ScrollPane();
    private final TextFlow logsFlow = new TextFlow();
    private final ComboBox<Integer> tailLinesBox = new ComboBox<>();
    private final CheckBox liveLogsBox = new CheckBox("Live");
    private final TextField logsSearchField = new TextField();
    private final Label logsMatchesLabel = new Label("0 matches");
    private final Button prevMatchBtn = iconButton("fas-chevron-up");
    private final Button nextMatchBtn = iconButton("fas-chevron-down");
    private final Button clearLogsBtn = iconButton("fas-eraser");
    private final TextArea metricsArea = readonlyArea();
    private final TextArea portsArea = readonlyArea();
    private final TextArea envArea = readonlyArea();
    private final TextArea mountsArea = readonlyArea();
    private final TextArea filesArea = readonlyArea();
    private final TextArea commandsArea = readonlyArea();
    private final TextArea activityArea = readonlyArea();
    /**
     * At most one listener is held; each call to setLogsOptionsListener replaces it. It runs only
     * for tail-size and live-toggle changes, not for search input.
     */
    private Runnable logsOptionsListener;
    /**
     * Set only inside clear(), so resetting the tail and live controls there does not notify the
     * listener.
     */
    private boolean suppressLogsOptionsEvents;
    /**
     * Kept equal to logMatchNodes.size() after each rebuild; zero when the content is empty or the
     * query is blank.
     */
    private int logsMatchCount;
    /**
     * Zero-based index into logMatchNodes, or -1 when there are no matches.
     */
    private int activeMatchIndex = -1;
    private final List<javafx.scene.Node> logMatchNodes = new java.util.ArrayList<>();
    /**
     * Raw log text kept apart from the rendered nodes, so that a new search query can rebuild the
     * view without fetching the logs again.
     */
    private String logsContent = "";

    public DockerContainerDetailsPane() {
        title.setText("Container");

        tailLinesBox.getItems().addAll(100, 200, 500, 1000);
        tailLinesBox.setValue(DEFAULT_LOG_TAIL_LINES);
        tailLinesBox.getStyleClass().add("jalvezo-dialog-input");
        tailLinesBox.setPrefWidth(110);
        liveLogsBox.getStyleClass().add("docker-live-logs-toggle");
        logsSearchField.setPromptText("Search logs");
        logsSearchField.getStyleClass().add("jalvezo-dialog-input");
        logsSearchField.setPrefWidth(180);
        // Tail and live changes go to the external listener, while search edits only re-render the
        // logs already held here.
        tailLinesBox.valueProperty().addListener((obs, a, b) -> fireLogsOptionsChanged());
        liveLogsBox.selectedProperty().addListener((obs, a, b) -> fireLogsOptionsChanged());
        logsSearchField.textProperty().addListener((obs, og, ng) -> refreshLogSearch());
        prevMatchBtn.setOnAction(e -> gotoPreviousMatch());
        nextMatchBtn.setOnAction(e -> gotoNextMatch());
        clearLogsBtn.setOnAction(e -> clearLogsView());
        // Sets the label to "0 matches" and disables the navigation buttons before any logs
        // arrive.
        updateLogSearchUi();

        Label tailLabel = new Label("Tail");
        tailLabel.getStyleClass().add("details-toolbox-label");
        Region toolboxFiller = new Region();
        HBox.setHgrow(toolboxFiller, Priority.ALWAYS);
        HBox logsControlsLeft = new HBox(8, tailLabel, tailLinesBox);
        logsControlsLeft.getStyleClass().add("details-toolbox-group");
        logsControlsLeft.setAlignment(Pos.CENTER_LEFT);
        HBox logsControlsCenter = new HBox(8, liveLogsBox);
        logsControlsCenter.getStyleClass().add("details-toolbox-group");
        logsControlsCenter.setAlignment(Pos.CENTER_LEFT);
        HBox logsControlsRight = new HBox(8, logsSearchField, logsMatchesLabel, prevMatchBtn, nextMatchBtn, clearLogsBtn);
        logsControlsRight.getStyleClass().add("details-toolbox-group");
        logsControlsRight.setAlignment(Pos.CENTER_LEFT);
        logsFlow.getStyleClass().add("details-log-flow");
        logsScroll.setContent(logsFlow);
        logsScroll.setFitToWidth(true);
        logsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        logsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        logsScroll.getStyleClass().add("details-log-scroll");
        HBox logsControls = new HBox(12, logsControlsLeft, logsControlsCenter, toolboxFiller, logsControlsRight);
        logsControls.setAlignment(Pos.CENTER_LEFT);
        logsControls.getStyleClass().addAll("details-inline-controls", "details-toolbox");
        VBox logsTab = new VBox(10, logsControls, logsScroll);
        VBox.setVgrow(logsScroll, Priority.ALWAYS);

        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("inspect", "Inspect", "fas-file-code", inspectArea);
        registerTab("logs", "Logs", "fas-stream", logsTab);
        registerTab("metrics", "Metrics", "fas-tachometer-alt", metricsArea);
        registerTab("ports", "Ports", "fas-network-wired", portsArea);
        registerTab("env", "Env", "fas-list", envArea);
        registerTab("mounts", "Mounts", "fas-hdd", mountsArea);
        registerTab("files", "Files", "fas-folder-open", filesArea);
        registerTab("commands", "Commands", "fas-terminal", commandsArea);
        registerTab("activity", "Activity", "fas-list", activityArea);

        selectTab("overview");
    }

    public void setContainer(String containerName) {
        title.setText("Container — " + containerName);
    }

    public void showOverview(String text) {
        overviewArea.setText(text == null ? "" : text);
    }

    public void showInspect(String text) {
        inspectArea.setText(text == null ? "" : text);
    }

    /**
     * Replaces the whole log text and reruns the current search, which moves the active match back
     * to the first one.
     */
    public void showLogs(String text) {
        logsContent = text == null ? "" : text;
        refreshLogSearch();
        if (liveLogsEnabled()) {
            // Scrolling to the bottom is posted to a later FX event so it runs after the rebuild
            // has finished.
            Platform.runLater(() -> logsScroll.setVvalue(1D));
        }
    }

    public void showMetrics(String text) {
        metricsArea.setText(text == null ? "" : text);
    }

    public void showPorts(String text) {
        portsArea.setText(text == null ? "" : text);
    }

    public void showEnv(String text) {
        envArea.setText(text == null ? "" : text);
    }

    public void showMounts(String text) {
        mountsArea.setText(text == null ? "" : text);
    }

    public void showFiles(String text) {
        filesArea.setText(text == null ? "" : text);
    }

    public void showCommands(String text) {
        commandsArea.setText(text == null ? "" : text);
    }

    public void log(String line) {
        activityArea.appendText((line == null ? "" : line) + "\n");
    }

    public void clear() {
        title.setText("Container");
        overviewArea.clear();
        inspectArea.clear();
        logsContent = "";
        logsFlow.getChildren().clear();
        logMatchNodes.clear();
        // The flag brackets only the tail and live resets. The search field reset still triggers
        // its own listener, which re-renders the now empty logs.
        suppressLogsOptionsEvents = true;
        tailLinesBox.setValue(DEFAULT_LOG_TAIL_LINES);
        liveLogsBox.setSelected(false);
        logsSearchField.clear();
        suppressLogsOptionsEvents = false;
        metricsArea.clear();
        portsArea.clear();
        envArea.clear();
        mountsArea.clear();
        filesArea.clear();
        commandsArea.clear();
        activityArea.clear();
        selectTab("overview");
    }

    public void showFilesTab() {
        selectTab("files");
    }

    /**
     * Falls back to 200 when the combo box holds no value.
     */
    public int tailLines() {
        Integer value = tailLinesBox.getValue();
        return value == null ? DEFAULT_LOG_TAIL_LINES : value;
    }

    public boolean liveLogsEnabled() {
        return liveLogsBox.isSelected();
    }

    public void setLogsOptionsListener(Runnable logsOptionsListener) {
        this.logsOptionsListener = logsOptionsListener;
    }

    private void fireLogsOptionsChanged() {
        if (!suppressLogsOptionsEvents && logsOptionsListener != null) {
            logsOptionsListener.run();
        }
    }

    /**
     * Empties only the displayed log text. The tail, live and search settings stay as they are,
     * and the next showLogs call fills the view again.
     */
    private void clearLogsView() {
        logsContent = "";
        refreshLogSearch();
    }

    /**
     * Re-renders the logs for the current query, makes the first match active if there is one,
     * then refreshes the counter and button states.
     */
    private void refreshLogSearch() {
        rebuildLogsView(logsSearchField.getText());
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
        // Wraps forward: with 3 matches, index 2 goes to 0.
        activeMatchIndex = (activeMatchIndex + 1) % logsMatchCount;
        selectMatch(activeMatchIndex);
        updateLogSearchUi();
    }

    private void gotoPreviousMatch() {
        if (logsMatchCount <= 0) {
            return;
        }
        // Wraps backward: with 3 matches, index 0 (or -1) goes to 2, and 1 goes to 0.
        activeMatchIndex = activeMatchIndex <= 0 ? logsMatchCount - 1 : activeMatchIndex - 1;
        selectMatch(activeMatchIndex);
        updateLogSearchUi();
    }

    /**
     * Moves the active-match style class to the node at index, removing it from every other node.
     * Indices outside logMatchNodes are ignored.
     */
    private void selectMatch(int index) {
        if (index < 0 || index >= logMatchNodes.size()) {
            return;
        }
        for (int i = 0; i < logMatchNodes.size(); i++) {
            javafx.scene.Node node = logMatchNodes.get(i);
            node.getStyleClass().remove("details-log-match-active");
            if (i == index) {
                node.getStyleClass().add("details-log-match-active");
            }
        }
        javafx.scene.Node activeNode = logMatchNodes.get(index);
        // Posted to a later FX event so that the node's bounds are measured after layout.
        Platform.runLater(() -> scrollToNode(activeNode));
    }

    /**
     * Splits the content into alternating plain Text nodes and matched Label nodes. Matching is
     * case-insensitive because both strings are lowercased, and matches never overlap because the
     * cursor jumps past each one. For example, content "Error: error" with query "err" yields
     * "Err", "or: ", "err" and "or", giving 2 matches.
     */
    private void rebuildLogsView(String query) {
        logsFlow.getChildren().clear();
        logMatchNodes.clear();
        String content = logsContent == null ? "" : logsContent;
        if (content.isEmpty()) {
            logsMatchCount = 0;
            return;
        }
        // A blank query renders the text as a single plain node with no matches.
        if (query == null || query.isBlank()) {
            logsFlow.getChildren().add(createLogNode(content, false));
            logsMatchCount = 0;
            return;
        }
        String lowercaseContent = content.toLowerCase();
        String lowercaseQuery = query.toLowerCase();
        int cursor = 0;
        while (cursor < content.length()) {
            int matchIndex = lowercaseContent.indexOf(lowercaseQuery, cursor);
            if (matchIndex < 0) {
                // No further match, so the rest of the text goes into one plain node and the loop
                // ends.
                logsFlow.getChildren().add(createLogNode(content.substring(cursor), false));
                break;
            }
            // Plain text is added only when a gap exists, so adjacent matches produce no empty
            // nodes.
            if (matchIndex > cursor) {
                logsFlow.getChildren().add(createLogNode(content.substring(cursor, matchIndex), false));
            }
            javafx.scene.Node match = createLogNode(content.substring(matchIndex, matchIndex + query.length()), true);
            match.getStyleClass().add("details-log-match");
            logsFlow.getChildren().add(match);
            logMatchNodes.add(match);
            cursor = matchIndex + query.length();
        }
        logsMatchCount = logMatchNodes.size();
    }

    private void updateLogSearchUi() {
        boolean hasMatches = logsMatchCount > 0;
        // Shows a one-based position, e.g. "2 / 5" when activeMatchIndex is 1.
        logsMatchesLabel.setText(hasMatches ? (activeMatchIndex + 1) + " / " + logsMatchCount : "0 matches");
        prevMatchBtn.setDisable(!hasMatches);
        nextMatchBtn.setDisable(!hasMatches);
    }

    /**
     * Matched segments become Labels and other segments become Text nodes, each tagged with its
     * own style class. Null text is rendered as empty.
     */
    private javafx.scene.Node createLogNode(String text, boolean match) {
        if (match) {
            Label node = new Label(text == null ? "" : text);
            node.getStyleClass().add("details-log-match");
            return node;
        }
        Text node = new Text(text == null ? "" : text);
        node.getStyleClass().add("details-log-text");
        return node;
    }

    /**
     * Converts the node's vertical position into a scroll value: its top minus a 24-pixel margin,
     * clamped to the scrollable range and divided by that range. For example, with content 1000,
     * viewport 200 and node top 524, the target is 500 and the value is 500/800 = 0.625.
     */
    private void scrollToNode(javafx.scene.Node node) {
        if (node == null) {
            return;
        }
        javafx.geometry.Bounds bounds = node.getBoundsInParent();
        double contentHeight = logsFlow.getBoundsInLocal().getHeight();
        double viewportHeight = logsScroll.getViewportBounds().getHeight();
        // Does nothing while the content or viewport has no height yet, for instance before
        // layout.
        if (contentHeight <= 0 || viewportHeight <= 0) {
            return;
        }
        double target = bounds.getMinY() - 24;
        target = Math.max(0, Math.min(target, contentHeight - viewportHeight));
        // When the content fits inside the viewport, the target clamps to 0 and this floor of 1
        // avoids dividing by zero.
        double denominator = Math.max(contentHeight - viewportHeight, 1);
        logsScroll.setVvalue(target / denominator);
    }

    /**
     * Builds a graphic-only button from an icon code and keeps it out of focus traversal.
     */
    private Button iconButton(String iconCode) {
        Button button = new Button();
        button.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        button.setGraphic(new FontIcon(iconCode));
        button.setFocusTraversable(false);
        return button;
    }
}
