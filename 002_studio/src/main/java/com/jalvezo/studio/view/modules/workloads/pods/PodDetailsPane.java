/*
 * Shows one pod's details in three tabs: a read-only describe text, a logs view and an events
 * view. Log and event text are kept as plain strings and re-rendered into their TextFlow whenever
 * the content or the search query changes, splitting the text around case-insensitive matches into
 * highlighted nodes that prev/next buttons cycle through. Changes to the tail, container and live
 * controls call one external Runnable, which is muted while the pane sets those controls itself.
 * Callers push content through showDescribe, showLogs and showEvents and read the chosen options
 * back through tailLines, selectedContainer and liveLogsEnabled.
 */
package com.jalvezo.studio.view.modules.workloads.pods;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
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

public class PodDetailsPane extends AbstractDetailsPane {

  /**
   * readonly() runs as a field initializer, before the constructor body; it reads no fields of
   * this class, so running it this early is harmless.
   */
  private final TextArea describeArea = readonly();

  private final ScrollPane logsScroll = new ScrollPane();
  private final TextFlow logsFlow = new TextFlow();
  private final ComboBox<Integer> tailLinesBox = new ComboBox<>();
  private final ComboBox<String> containerBox = new ComboBox<>();
  private final CheckBox liveLogsBox = new CheckBox("Live");
  private final TextField logsSearchField = new TextField();
  private final Label logsMatchesLabel = new Label("0 matches");
  private final Button prevMatchBtn = iconButton("fas-chevron-up");
  private final Button nextMatchBtn = iconButton("fas-chevron-down");
  private final Button clearLogsBtn = iconButton("fas-eraser");

  private final ScrollPane eventsScroll = new ScrollPane();
  private final TextFlow eventsFlow = new TextFlow();
  private final TextField eventsSearchField = new TextField();
  private final Label eventsSummaryLabel = new Label("0 warnings");
  private final Label eventsMatchesLabel = new Label("0 matches");
  private final Button prevEventMatchBtn = iconButton("fas-chevron-up");
  private final Button nextEventMatchBtn = iconButton("fas-chevron-down");
  private final Button clearEventsBtn = iconButton("fas-eraser");

  /**
   * Single callback for log option changes; while it is null, changes to tail, container or live
   * are simply not reported.
   */
  private Runnable logsOptionsListener;
  /**
   * Set to true around programmatic changes in clear() and setLogContainers so the value listeners
   * do not call logsOptionsListener for them.
   */
  private boolean suppressLogsOptionsEvents;
  private int logsMatchCount;
  /**
   * Zero-based position of the highlighted entry in logMatchNodes, or -1 when there are no
   * matches; updateLogSearchUi shows it as position plus one.
   */
  private int activeMatchIndex = -1;
  /**
   * Match nodes in document order, rebuilt by rebuildLogsView; its size is what logsMatchCount is
   * set to.
   */
  private final List<Node> logMatchNodes = new ArrayList<>();
  /**
   * Raw log text kept apart from the rendered flow so a new query can re-render it without new
   * input; never null after a show or clear call.
   */
  private String logsContent = "";
  private int eventsMatchCount;
  private int activeEventMatchIndex = -1;
  private final List<Node> eventMatchNodes = new ArrayList<>();
  /**
   * Raw events text, playing the same role for the events flow as logsContent does for logs.
   */
  private String eventsContent = "";

  public PodDetailsPane() {
    title.setText("Pod");

    tailLinesBox.getItems().addAll(100, 200, 500, 1000);
    tailLinesBox.setValue(200);
    tailLinesBox.getStyleClass().add("jalvezo-dialog-input");
    tailLinesBox.setPrefWidth(110);

    containerBox.getStyleClass().add("jalvezo-dialog-input");
    containerBox.setPromptText("Container");
    containerBox.setPrefWidth(180);
    containerBox.setDisable(true);

    liveLogsBox.getStyleClass().add("docker-live-logs-toggle");

    logsSearchField.setPromptText("Search logs");
    logsSearchField.getStyleClass().add("jalvezo-dialog-input");
    logsSearchField.setPrefWidth(180);
    // Only these three controls notify the listener; the search field below only re-renders text
    // already held by the pane.
    tailLinesBox.valueProperty().addListener((obs, oldValue, newValue) -> fireLogsOptionsChanged());
    containerBox.valueProperty().addListener((obs, oldValue, newValue) -> fireLogsOptionsChanged());
    liveLogsBox.selectedProperty().addListener((obs, oldValue, newValue) -> fireLogsOptionsChanged());
    logsSearchField.textProperty().addListener((obs, oldValue, newValue) -> refreshLogSearch());
    prevMatchBtn.setOnAction(event -> gotoPreviousMatch());
    nextMatchBtn.setOnAction(event -> gotoNextMatch());
    clearLogsBtn.setOnAction(event -> clearLogsView());
    // Starts the label at "0 matches" with both arrow buttons disabled before any content exists.
    updateLogSearchUi();

    Label tailLabel = new Label("Tail");
    tailLabel.getStyleClass().add("details-toolbox-label");
    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    HBox tailGroup = new HBox(8.0, tailLabel, tailLinesBox);
    tailGroup.getStyleClass().add("details-toolbox-group");
    tailGroup.setAlignment(Pos.CENTER_LEFT);
    HBox containerGroup = new HBox(8.0, containerBox);
    containerGroup.getStyleClass().add("details-toolbox-group");
    containerGroup.setAlignment(Pos.CENTER_LEFT);
    HBox liveGroup = new HBox(8.0, liveLogsBox);
    liveGroup.getStyleClass().add("details-toolbox-group");
    liveGroup.setAlignment(Pos.CENTER_LEFT);
    HBox searchGroup = new HBox(8.0, logsSearchField, logsMatchesLabel, prevMatchBtn, nextMatchBtn, clearLogsBtn);
    searchGroup.getStyleClass().add("details-toolbox-group");
    searchGroup.setAlignment(Pos.CENTER_LEFT);

    logsFlow.getStyleClass().add("details-log-flow");
    logsScroll.setContent(logsFlow);
    logsScroll.setFitToWidth(true);
    logsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    logsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
    logsScroll.getStyleClass().add("details-log-scroll");
    // The spacer is the only child set to grow, so it pushes the search group to the right edge of
    // the toolbar.
    HBox logsToolbar = new HBox(12.0, tailGroup, containerGroup, liveGroup, spacer, searchGroup);
    logsToolbar.setAlignment(Pos.CENTER_LEFT);
    logsToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");
    VBox logsPane = new VBox(10.0, logsToolbar, logsScroll);
    VBox.setVgrow(logsScroll, Priority.ALWAYS);

    eventsSearchField.setPromptText("Search events");
    eventsSearchField.getStyleClass().add("jalvezo-dialog-input");
    eventsSearchField.setPrefWidth(180);
    eventsSearchField.textProperty().addListener((obs, oldValue, newValue) -> refreshEventSearch());
    prevEventMatchBtn.setOnAction(event -> gotoPreviousEventMatch());
    nextEventMatchBtn.setOnAction(event -> gotoNextEventMatch());
    clearEventsBtn.setOnAction(event -> clearEventsView());
    updateEventSearchUi();
    HBox eventsSearchGroup = new HBox(8.0, eventsSearchField, eventsSummaryLabel, eventsMatchesLabel, prevEventMatchBtn, nextEventMatchBtn, clearEventsBtn);
    eventsSearchGroup.getStyleClass().add("details-toolbox-group");
    eventsSearchGroup.setAlignment(Pos.CENTER_LEFT);

    eventsFlow.getStyleClass().add("details-log-flow");
    eventsScroll.setContent(eventsFlow);
    eventsScroll.setFitToWidth(true);
    eventsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    eventsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
    eventsScroll.getStyleClass().add("details-log-scroll");
    HBox eventsToolbar = new HBox(12.0, eventsSearchGroup);
    eventsToolbar.setAlignment(Pos.CENTER_LEFT);
    eventsToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");
    VBox eventsPane = new VBox(10.0, eventsToolbar, eventsScroll);
    VBox.setVgrow(eventsScroll, Priority.ALWAYS);

    registerTab("describe", "Describe", "fas-info-circle", describeArea);
    registerTab("logs", "Logs", "fas-file-alt", logsPane);
    registerTab("events", "Events", "fas-bolt", eventsPane);

    // Fills all three views with guidance text, so the pane is never blank before a pod is chosen.
    showEmptyState();
    selectTab("describe");
  }

  public void setPod(String namespace, String podName) {
    title.setText("Pod: " + namespace + "/" + podName);
  }

  public void showDescribe(String text) {
    describeArea.setText(text == null ? "" : text);
  }

  /**
   * Re-running the search keeps the current query applied to the new text. In live mode this
   * queues a scroll to the bottom after refreshLogSearch has already queued a scroll to the first
   * match; both are runLater tasks that run in order, so the bottom scroll runs last.
   */
  public void showLogs(String logs) {
    logsContent = logs == null ? "" : logs;
    refreshLogSearch();
    if (liveLogsEnabled()) {
      Platform.runLater(() -> logsScroll.setVvalue(1.0));
    }
  }

  public void showEvents(String events) {
    eventsContent = events == null ? "" : events;
    refreshEventSearch();
  }

  /**
   * The suppress flag covers the option resets so no reload is requested. Clearing each search
   * field fires its text listener, which re-renders that view; showEmptyState then replaces
   * logsContent and eventsContent with guidance text.
   */
  public void clear() {
    title.setText("Pod");
    suppressLogsOptionsEvents = true;
    tailLinesBox.setValue(200);
    containerBox.getItems().clear();
    containerBox.setValue(null);
    containerBox.setDisable(true);
    liveLogsBox.setSelected(false);
    logsSearchField.clear();
    suppressLogsOptionsEvents = false;
    eventsContent = "";
    eventsFlow.getChildren().clear();
    eventMatchNodes.clear();
    eventsSearchField.clear();
    eventsSummaryLabel.setText("0 warnings");
    eventsMatchesLabel.setText("0 matches");
    resetTabLoadState();
    showEmptyState();
    selectTab("describe");
  }

  /**
   * Overwrites any previous pod's content in all three views, including the raw strings that later
   * searches read.
   */
  private void showEmptyState() {
    describeArea.setText("""
        Select a pod to inspect its status and recent state.

        Use this pane to review:
        - pod describe output
        - container logs
        - pod events
        """);
    logsContent = """
        Select a pod and open Logs to inspect container output.

        You can then:
        - choose the target container
        - change the tail line count
        - enable live refresh
        - search inside the current log view
        """;
    refreshLogSearch();
    eventsContent = """
        Select a pod and open Events to inspect scheduling and runtime events.

        Warning entries will be emphasized automatically.
        """;
    refreshEventSearch();
  }

  /**
   * Falls back to 200, the same default the constructor and clear() select, if the box has no
   * value.
   */
  public int tailLines() {
    Integer value = tailLinesBox.getValue();
    return value == null ? 200 : value;
  }

  public boolean liveLogsEnabled() {
    return liveLogsBox.isSelected();
  }

  /**
   * With one container the box is disabled because there is nothing to choose. The requested
   * selection is kept only if it is in the list; for example, containers [app, sidecar] with
   * selected "db" selects "app". Suppression stops these programmatic changes from triggering a
   * log reload.
   */
  public void setLogContainers(List<String> containers, String selected) {
    suppressLogsOptionsEvents = true;
    containerBox.getItems().setAll(containers);
    if (containers == null || containers.isEmpty()) {
      containerBox.setValue(null);
      containerBox.setDisable(true);
    } else {
      containerBox.setDisable(containers.size() == 1);
      if (selected != null && containers.contains(selected)) {
        containerBox.setValue(selected);
      } else {
        containerBox.setValue(containers.get(0));
      }
    }
    suppressLogsOptionsEvents = false;
  }

  public String selectedContainer() {
    return containerBox.getValue();
  }

  public void setLogsOptionsListener(Runnable logsOptionsListener) {
    this.logsOptionsListener = logsOptionsListener;
  }

  private TextArea readonly() {
    TextArea area = new TextArea();
    area.setEditable(false);
    area.getStyleClass().add("details-text");
    VBox.setVgrow(area, Priority.ALWAYS);
    return area;
  }

  /**
   * Only user-driven changes reach the listener, because the programmatic setters raise
   * suppressLogsOptionsEvents first.
   */
  private void fireLogsOptionsChanged() {
    if (!suppressLogsOptionsEvents && logsOptionsListener != null) {
      logsOptionsListener.run();
    }
  }

  /**
   * Empties only what is shown; the next showLogs call fills the view again.
   */
  private void clearLogsView() {
    logsContent = "";
    refreshLogSearch();
  }

  /**
   * Every rebuild restarts at the first match, so editing the query or receiving new logs always
   * highlights match one.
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
    // Wraps forward: with 3 matches, index 2 becomes (2 + 1) % 3 = 0.
    activeMatchIndex = (activeMatchIndex + 1) % logsMatchCount;
    selectMatch(activeMatchIndex);
    updateLogSearchUi();
  }

  private void gotoPreviousMatch() {
    if (logsMatchCount <= 0) {
      return;
    }
    // Wraps backward: index 0, and also -1, moves to the last match, for example 2 when there are
    // 3 matches.
    activeMatchIndex = activeMatchIndex <= 0 ? logsMatchCount - 1 : activeMatchIndex - 1;
    selectMatch(activeMatchIndex);
    updateLogSearchUi();
  }

  /**
   * Removes the active class from every match node and adds it to the chosen one. The scroll is
   * deferred with runLater so that nodes just added to the flow have their layout bounds.
   */
  private void selectMatch(int index) {
    if (index < 0 || index >= logMatchNodes.size()) {
      return;
    }
    for (int i = 0; i < logMatchNodes.size(); i++) {
      Node node = logMatchNodes.get(i);
      node.getStyleClass().remove("details-log-match-active");
      if (i == index) {
        node.getStyleClass().add("details-log-match-active");
      }
    }
    Node node = logMatchNodes.get(index);
    Platform.runLater(() -> scrollToNode(logsScroll, logsFlow, node));
  }

  /**
   * Splits the content into alternating Text and match nodes. Example: content "Error: error" with
   * query "err" gives match "Err", text "or: ", match "err", text "or". A match that ends exactly
   * at the end of the text leaves no trailing node because the loop condition fails.
   */
  private void rebuildLogsView(String query) {
    logsFlow.getChildren().clear();
    logMatchNodes.clear();
    String content = logsContent == null ? "" : logsContent;
    if (content.isEmpty()) {
      logsMatchCount = 0;
      return;
    }
    // A blank query renders the whole text as one plain node and reports no matches.
    if (query == null || query.isBlank()) {
      logsFlow.getChildren().add(createLogNode(content, false));
      logsMatchCount = 0;
      return;
    }
    // Both strings are lowercased so the search ignores case, while the segments are cut from the
    // original text and keep its casing.
    String lowerContent = content.toLowerCase();
    String lowerQuery = query.toLowerCase();
    int position = 0;
    while (position < content.length()) {
      int match = lowerContent.indexOf(lowerQuery, position);
      if (match < 0) {
        logsFlow.getChildren().add(createLogNode(content.substring(position), false));
        break;
      }
      if (match > position) {
        logsFlow.getChildren().add(createLogNode(content.substring(position, match), false));
      }
      Node matchNode = createLogNode(content.substring(match, match + query.length()), true);
      matchNode.getStyleClass().add("details-log-match");
      logsFlow.getChildren().add(matchNode);
      logMatchNodes.add(matchNode);
      position = match + query.length();
    }
    logsMatchCount = logMatchNodes.size();
  }

  private void updateLogSearchUi() {
    boolean hasMatch = logsMatchCount > 0;
    // Shows the one-based position, for example "2 / 5" when activeMatchIndex is 1 out of 5
    // matches.
    logsMatchesLabel.setText(hasMatch ? (activeMatchIndex + 1) + " / " + logsMatchCount : "0 matches");
    prevMatchBtn.setDisable(!hasMatch);
    nextMatchBtn.setDisable(!hasMatch);
  }

  /**
   * Match segments become Label nodes and other segments become Text nodes; the Label nodes are
   * what selectMatch restyles and scrollToNode measures.
   */
  private Node createLogNode(String text, boolean match) {
    if (match) {
      Label label = new Label(text == null ? "" : text);
      label.getStyleClass().add("details-log-match");
      return label;
    }
    Text node = new Text(text == null ? "" : text);
    node.getStyleClass().add("details-log-text");
    return node;
  }

  /**
   * Icon buttons are kept out of keyboard focus traversal so tabbing stays on the input fields.
   */
  private Button iconButton(String iconName) {
    Button button = new Button();
    button.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
    button.setGraphic(new FontIcon(iconName));
    button.setFocusTraversable(false);
    return button;
  }

  /**
   * Empties only the events view; the warning summary drops to "0 warnings" through the rebuild.
   */
  private void clearEventsView() {
    eventsContent = "";
    refreshEventSearch();
  }

  /**
   * Same flow as refreshLogSearch: rebuild, reset to the first match, highlight it and update the
   * label and buttons.
   */
  private void refreshEventSearch() {
    rebuildEventsView(eventsSearchField.getText());
    activeEventMatchIndex = eventsMatchCount > 0 ? 0 : -1;
    if (eventsMatchCount > 0) {
      selectEventMatch(activeEventMatchIndex);
    }
    updateEventSearchUi();
  }

  /**
   * Wraps forward through event matches exactly like gotoNextMatch does for logs.
   */
  private void gotoNextEventMatch() {
    if (eventsMatchCount <= 0) {
      return;
    }
    activeEventMatchIndex = (activeEventMatchIndex + 1) % eventsMatchCount;
    selectEventMatch(activeEventMatchIndex);
    updateEventSearchUi();
  }

  /**
   * Wraps backward, moving from the first match, or from -1, to the last one.
   */
  private void gotoPreviousEventMatch() {
    if (eventsMatchCount <= 0) {
      return;
    }
    activeEventMatchIndex = activeEventMatchIndex <= 0 ? eventsMatchCount - 1 : activeEventMatchIndex - 1;
    selectEventMatch(activeEventMatchIndex);
    updateEventSearchUi();
  }

  /**
   * Highlights one event match and scrolls to it after layout, mirroring selectMatch for the logs
   * flow.
   */
  private void selectEventMatch(int index) {
    if (index < 0 || index >= eventMatchNodes.size()) {
      return;
    }
    for (int i = 0; i < eventMatchNodes.size(); i++) {
      Node node = eventMatchNodes.get(i);
      node.getStyleClass().remove("details-log-match-active");
      if (i == index) {
        node.getStyleClass().add("details-log-match-active");
      }
    }
    Node node = eventMatchNodes.get(index);
    Platform.runLater(() -> scrollToNode(eventsScroll, eventsFlow, node));
  }

  /**
   * Renders event text line by line so each line can be styled as a warning on its own. Example:
   * "a\nWarning b\n" splits into ["a", "Warning b", ""], counts 1 warning, shows "1 warning" and
   * inserts two separator nodes.
   */
  private void rebuildEventsView(String query) {
    eventsFlow.getChildren().clear();
    eventMatchNodes.clear();
    String content = eventsContent == null ? "" : eventsContent;
    if (content.isEmpty()) {
      eventsMatchCount = 0;
      eventsSummaryLabel.setText("0 warnings");
      return;
    }

    int warningCount = 0;
    // \R matches any line break sequence, and the limit of -1 keeps trailing empty lines that
    // split would otherwise drop.
    String[] lines = content.split("\\R", -1);
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      // A line counts as a warning when it contains "warning" in any case, anywhere in the line.
      boolean warning = line.toLowerCase().contains("warning");
      if (warning) {
        warningCount++;
      }
      appendEventLine(line, query, warning);
      // Separators go only between lines, so no extra break is added after the last line.
      if (i < lines.length - 1) {
        eventsFlow.getChildren().add(createEventNode(System.lineSeparator(), false));
      }
    }

    eventsMatchCount = eventMatchNodes.size();
    eventsSummaryLabel.setText(warningCount + (warningCount == 1 ? " warning" : " warnings"));
  }

  /**
   * Runs the same match-splitting loop as rebuildLogsView but on a single line, so a match never
   * spans a line break. Every segment carries the line's warning flag.
   */
  private void appendEventLine(String line, String query, boolean warning) {
    if (query == null || query.isBlank()) {
      eventsFlow.getChildren().add(createEventNode(line, warning));
      return;
    }

    String lowerLine = line.toLowerCase();
    String lowerQuery = query.toLowerCase();
    int position = 0;
    while (position < line.length()) {
      int match = lowerLine.indexOf(lowerQuery, position);
      if (match < 0) {
        eventsFlow.getChildren().add(createEventNode(line.substring(position), warning));
        break;
      }
      if (match > position) {
        eventsFlow.getChildren().add(createEventNode(line.substring(position, match), warning));
      }
      Node matchNode = createEventMatchNode(line.substring(match, match + query.length()), warning);
      matchNode.getStyleClass().add("details-log-match");
      eventsFlow.getChildren().add(matchNode);
      eventMatchNodes.add(matchNode);
      position = match + query.length();
    }
    // For an empty line the loop body never runs, so this adds the same empty Text node that the
    // no-query branch would add.
    if (line.isEmpty()) {
      eventsFlow.getChildren().add(createEventNode("", warning));
    }
  }

  private void updateEventSearchUi() {
    boolean hasMatch = eventsMatchCount > 0;
    eventsMatchesLabel.setText(hasMatch ? (activeEventMatchIndex + 1) + " / " + eventsMatchCount : "0 matches");
    prevEventMatchBtn.setDisable(!hasMatch);
    nextEventMatchBtn.setDisable(!hasMatch);
  }

  /**
   * Plain event text; warning lines also get the warning style class.
   */
  private Node createEventNode(String text, boolean warning) {
    Text node = new Text(text == null ? "" : text);
    node.getStyleClass().add("details-log-text");
    if (warning) {
      node.getStyleClass().add("details-event-warning");
    }
    return node;
  }

  /**
   * Match segments in events; on warning lines they also get a warning-specific match style.
   */
  private Node createEventMatchNode(String text, boolean warning) {
    Label node = new Label(text == null ? "" : text);
    node.getStyleClass().add("details-log-match");
    if (warning) {
      node.getStyleClass().add("details-event-warning-match");
    }
    return node;
  }

  /**
   * Converts a node's vertical position into the ScrollPane's 0..1 vvalue. Example: content 1000,
   * viewport 400 and node at y 600 give targetY = min(576, 600) = 576 and vvalue 576 / 600 = 0.96;
   * a node at y 10 clamps to 0.
   */
  private void scrollToNode(ScrollPane scrollPane, TextFlow flow, Node node) {
    // Before layout the heights are zero, so the call does nothing rather than compute a position
    // from empty bounds.
    if (node == null || flow.getBoundsInLocal().getHeight() <= 0 || scrollPane.getViewportBounds().getHeight() <= 0) {
      return;
    }
    Bounds bounds = node.getBoundsInParent();
    double contentHeight = flow.getBoundsInLocal().getHeight();
    double viewportHeight = scrollPane.getViewportBounds().getHeight();
    // Leave a small margin above the node when scrolling it into view.
    double targetY = Math.max(0.0, Math.min(bounds.getMinY() - 24.0, contentHeight - viewportHeight));
    // The floor of 1 avoids dividing by zero when the content fits the viewport; targetY is then
    // clamped to 0 anyway, so vvalue becomes 0.
    double scrollableHeight = Math.max(contentHeight - viewportHeight, 1.0);
    scrollPane.setVvalue(targetY / scrollableHeight);
  }
}
