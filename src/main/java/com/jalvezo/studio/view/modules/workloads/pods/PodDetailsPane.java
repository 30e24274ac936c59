/*
 * Builds a tabbed detail view for one pod, with Describe, Logs, Events, Terminal and AI
 * Remediation tabs, and renders text that a caller pushes in through showDescribe, showLogs,
 * showEvents and showRemediation. Log and event text is kept as one raw string each (logsContent,
 * eventsContent). Any change to that string, the search query or a filter toggle rebuilds the
 * whole TextFlow from it and records the highlighted match nodes used for next/previous
 * navigation. Log option changes go to a single Runnable, and suppressLogsOptionsEvents mutes it
 * while setLogContainers or clear change controls from code. setPod must run before the exec and
 * popout actions, because they build their kubectl commands from currentPod and currentNamespace.
 */
package com.jalvezo.studio.view.modules.workloads.pods;

import com.jalvezo.studio.view.component.terminal.TerminalPane;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Inherits title, registerTab, selectTab and resetTabLoadState from AbstractDetailsPane. Every
 * method here changes scene nodes, so once the pane is shown, callers must be on the JavaFX
 * application thread.
 */
public class PodDetailsPane extends AbstractDetailsPane {

    /**
     * Built by readonly() while fields are initialized, before the constructor body runs. It holds
     * either real describe output or the empty-state help text, and Copy Describe and Edit YAML
     * both read whatever it currently shows.
     */
    private final TextArea describeArea = readonly();
    /**
     * Its content is always logsFlow. The vvalue listener in the constructor watches it to pause
     * and resume following.
     */
    private final ScrollPane logsScroll = new ScrollPane();
    /**
     * Rebuilt from scratch on every refresh: plain Text nodes for ordinary runs, Label nodes for
     * search matches, and separator Text nodes between lines.
     */
    private final TextFlow logsFlow = new TextFlow();
    /**
     * Offers 100, 200, 500 or 1000 lines. tailLines() falls back to 200 when no value is set.
     */
    private final ComboBox<Integer> tailLinesBox = new ComboBox<>();
    /**
     * Stays disabled until setLogContainers receives more than one container, so a
     * single-container pod cannot change its selection.
     */
    private final ComboBox<String> containerBox = new ComboBox<>();
    private final CheckBox liveLogsBox = new CheckBox("Live");
    /**
     * When selected, showLogs scrolls to the bottom after each update unless the user has scrolled
     * up and paused following.
     */
    private final CheckBox followLogsBox = new CheckBox("Follow");
    private final TextField logsSearchField = new TextField();
    private final Label logsMatchesLabel = new Label("0 matches");
    private final Button prevMatchBtn = iconButton(Feather.CHEVRON_UP);
    private final Button nextMatchBtn = iconButton(Feather.CHEVRON_DOWN);
    private final Button clearLogsBtn = iconButton(Feather.TRASH_2);
    private final Button clearSearchQueryBtn = iconButton(Feather.X);
    private final ToggleButton wrapLogsBtn = new ToggleButton();
    private final CheckBox timestampsBox = new CheckBox("Timestamps");
    /**
     * Grep mode. When selected with a non-blank query, appendLogLine skips every line that does
     * not contain the query.
     */
    private final CheckBox filterLinesBox = new CheckBox("Grep Filter");
    /**
     * Toggling it only notifies logsOptionsListener. Fetching the previous container's logs is
     * left to the caller, who reads previousLogsEnabled().
     */
    private final CheckBox previousLogsBox = new CheckBox("Previous (-p)");

    private final Button downloadLogsBtn = iconButton(Feather.DOWNLOAD);
    private final Button popoutLogsBtn = iconButton(Feather.EXTERNAL_LINK);
    private final Button jumpBottomBtn = iconButton(Feather.ARROW_DOWN);
    /**
     * Set when the user scrolls away from the bottom while Follow is on. While it is true,
     * showLogs does not jump to the bottom, and jumpBottomBtn shows a Paused label.
     */
    private boolean autoFollowPaused = false;

    private final Button copyDescribeBtn = iconButton(Feather.COPY);
    private final Button openInEditorBtn = iconButton(Feather.EDIT_3);

    private final ScrollPane eventsScroll = new ScrollPane();
    private final TextFlow eventsFlow = new TextFlow();
    private final TextField eventsSearchField = new TextField();
    private final Label eventsSummaryLabel = new Label("0 warnings");
    private final Label eventsMatchesLabel = new Label("0 matches");
    private final Button prevEventMatchBtn = iconButton(Feather.CHEVRON_UP);
    private final Button nextEventMatchBtn = iconButton(Feather.CHEVRON_DOWN);
    private final Button clearEventsBtn = iconButton(Feather.TRASH_2);
    private final Button clearEventsSearchBtn = iconButton(Feather.X);
    /**
     * When selected, rebuildEventsView renders only lines classed as warnings, but the summary
     * still counts warnings over all lines.
     */
    private final CheckBox warningEventsOnlyBox = new CheckBox("Warnings Only");

    /**
     * The one external hook for tail, container, Live and Previous changes. Only one listener is
     * kept, and setting a new one replaces the old.
     */
    private Runnable logsOptionsListener;
    /**
     * Set to true around code that changes option controls itself, so those changes do not look
     * like user requests to refetch logs.
     */
    private boolean suppressLogsOptionsEvents;

    /**
     * Always equal to logMatchNodes.size() after rebuildLogsView. It is zero when there is no
     * query or no hit.
     */
    private int logsMatchCount;
    /**
     * Zero-based index into logMatchNodes of the highlighted match, or -1 when there are no
     * matches. The badge shows it plus one.
     */
    private int activeMatchIndex = -1;
    /**
     * Match nodes in document order, so list position equals on-screen order for next/previous
     * stepping.
     */
    private final List<Node> logMatchNodes = new ArrayList<>();
    /**
     * The raw text that every log re-render starts from. It is never null after showLogs or
     * clearLogsView, and Download writes it unchanged.
     */
    private String logsContent = "";

    /**
     * Event counterparts of the log match fields. They follow the same invariants, kept in step by
     * rebuildEventsView and the event navigation methods.
     */
    private int eventsMatchCount;
    private int activeEventMatchIndex = -1;
    private final List<Node> eventMatchNodes = new ArrayList<>();
    private String eventsContent = "";

    // AI Remediation Pane
    private final VBox remediationPane = new VBox(12);
    private final ScrollPane remediationScroll = new ScrollPane();
    /**
     * Starts with the same texts that showRemediation(null, null) restores, so the tab looks
     * identical before and after a reset.
     */
    private final Label remediationStatusBadge = new Label("Healthy");
    private final Label remediationIssueTitle = new Label("No active failure detected");
    private final Label rootCauseText = new Label("Everything is operating within normal parameters.");
    private final Label plainExplanationText = new Label("No corrective action required.");
    /**
     * Holds one row per suggested command. showRemediation clears it and fills it again on every
     * call.
     */
    private final VBox suggestedCmdsBox = new VBox(8);
    /**
     * Hidden and unmanaged until a plan allows automatic remediation and carries a hint, so when
     * hidden it takes no layout space.
     */
    private final HBox autoActionCard = new HBox(12);
    private final Label autoActionHintLabel = new Label();
    private final Button autoActionBtn = new Button("Apply Recommended Fix");

    /**
     * Filled by setLogContainers at the same time as containerBox. Unlike containerBox, it is
     * never disabled, and its value picks the -c flag for exec commands.
     */
    private final ComboBox<String> execContainerBox = new ComboBox<>();
    private final ComboBox<String> execShellBox = new ComboBox<>();
    private final Button launchTerminalBtn = new Button("Popout Shell", new FontIcon(Feather.EXTERNAL_LINK));
    private final Button restartTerminalBtn = new Button("Connect Shell", new FontIcon(Feather.TERMINAL));
    /**
     * Shows either the placeholder label or embeddedTerminal. setAll swaps between them, so only
     * one is ever shown.
     */
    private final VBox execTerminalContainer = new VBox();
    /**
     * Created lazily on the first connect, then reused for later connects and presets. clear()
     * stops it and drops it so the next pod gets a new one.
     */
    private TerminalPane embeddedTerminal;
    /**
     * Both identity fields are never null: setPod maps null to an empty string, so isBlank checks
     * elsewhere cannot throw.
     */
    private String currentNamespace = "";
    private String currentPod = "";

    /**
     * Builds every tab's controls and wires their listeners, then registers the tabs. It ends by
     * loading the empty-state texts and opening the Describe tab.
     */
    public PodDetailsPane() {
        title.setText("Pod");

        tailLinesBox.getItems().addAll(100, 200, 500, 1000);
        tailLinesBox.setValue(200);
        tailLinesBox.getStyleClass().addAll("jalvezo-dialog-input", "details-toolbar-combo");
        tailLinesBox.setPrefWidth(125);
        tailLinesBox.setMinWidth(Region.USE_PREF_SIZE);

        // The closed combo shows the value as "Tail: 200", while dropdown cells show "200 lines".
        // Each cell keeps its own icon instance, because one node cannot appear in two places in
        // the scene graph.
        tailLinesBox.setButtonCell(new ListCell<>() {
            private final FontIcon icon = new FontIcon(Feather.ALIGN_LEFT);
            { icon.setIconSize(12); }

            @Override
            protected void updateItem(Integer lines, boolean empty) {
                super.updateItem(lines, empty);
                if (empty || lines == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText("Tail: " + lines);
                    setGraphic(icon);
                }
            }
        });
        tailLinesBox.setCellFactory(lv -> new ListCell<>() {
            private final FontIcon icon = new FontIcon(Feather.ALIGN_LEFT);
            { icon.setIconSize(12); }

            @Override
            protected void updateItem(Integer lines, boolean empty) {
                super.updateItem(lines, empty);
                if (empty || lines == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(lines + " lines");
                    setGraphic(icon);
                }
            }
        });

        containerBox.getStyleClass().addAll("jalvezo-dialog-input", "details-toolbar-combo");
        containerBox.setPromptText("Container");
        containerBox.setPrefWidth(170);
        containerBox.setMinWidth(Region.USE_PREF_SIZE);
        containerBox.setDisable(true);

        // For an empty or null value, the button cell shows the prompt text with the box icon
        // instead of going blank, so a cleared box still reads Container.
        containerBox.setButtonCell(new ListCell<>() {
            private final FontIcon icon = new FontIcon(Feather.BOX);
            { icon.setIconSize(12); }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(containerBox.getPromptText());
                    setGraphic(icon);
                } else {
                    setText(item);
                    setGraphic(icon);
                }
            }
        });
        // Dropdown cells drop both text and icon for empty rows. Otherwise recycled cells could
        // keep a stale label.
        containerBox.setCellFactory(lv -> new ListCell<>() {
            private final FontIcon icon = new FontIcon(Feather.BOX);
            { icon.setIconSize(12); }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    setGraphic(icon);
                }
            }
        });

        liveLogsBox.getStyleClass().addAll("docker-live-logs-toggle", "log-pill-toggle", "log-pill-live");

        // Follow and Timestamps start on, matching what clear() restores for Follow.
        followLogsBox.setSelected(true);
        followLogsBox.getStyleClass().addAll("docker-live-logs-toggle", "log-pill-toggle");

        timestampsBox.setSelected(true);
        timestampsBox.getStyleClass().addAll("docker-live-logs-toggle", "log-pill-toggle");
        // Timestamps only changes rendering, because appendLogLine strips the leading timestamp on
        // the fly. It re-renders locally and never notifies logsOptionsListener.
        timestampsBox.selectedProperty().addListener((obs, ov, nv) -> refreshLogSearch());

        previousLogsBox.setSelected(false);
        previousLogsBox.getStyleClass().addAll("docker-live-logs-toggle", "log-pill-toggle");
        previousLogsBox.setCursor(Cursor.HAND);
        previousLogsBox.setTooltip(TooltipSupport.create("Inspect previously terminated container logs (-p)", previousLogsBox));
        // Unlike Timestamps, this asks the caller to refetch, because previous-container logs are
        // different data.
        previousLogsBox.selectedProperty().addListener((obs, ov, nv) -> fireLogsOptionsChanged());

        wrapLogsBtn.setGraphic(new FontIcon(Feather.CORNER_DOWN_LEFT));
        wrapLogsBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn", "details-wrap-btn");
        wrapLogsBtn.setCursor(Cursor.HAND);
        wrapLogsBtn.setFocusTraversable(false);
        wrapLogsBtn.setMinWidth(Region.USE_PREF_SIZE);
        wrapLogsBtn.setTooltip(TooltipSupport.create("Toggle Word Wrap", wrapLogsBtn));
        // Starts selected, and the scroll pane setup further down mirrors this with fit-to-width
        // and no horizontal bar, because the listener below only runs on later changes.
        wrapLogsBtn.setSelected(true);
        // Wrap on means the flow is sized to the viewport width with no horizontal scrollbar. Wrap
        // off lets long lines keep their width and scroll sideways.
        wrapLogsBtn.selectedProperty().addListener((obs, ov, wrap) -> {
            logsScroll.setFitToWidth(wrap);
            logsScroll.setHbarPolicy(wrap ? ScrollPane.ScrollBarPolicy.NEVER : ScrollPane.ScrollBarPolicy.AS_NEEDED);
        });

        downloadLogsBtn.setCursor(Cursor.HAND);
        downloadLogsBtn.setFocusTraversable(false);
        downloadLogsBtn.setMinWidth(Region.USE_PREF_SIZE);
        downloadLogsBtn.setTooltip(TooltipSupport.create("Download log to file (.log)", downloadLogsBtn));
        downloadLogsBtn.setOnAction(event -> downloadLogs());

        popoutLogsBtn.setCursor(Cursor.HAND);
        popoutLogsBtn.setFocusTraversable(false);
        popoutLogsBtn.setMinWidth(Region.USE_PREF_SIZE);
        popoutLogsBtn.setTooltip(TooltipSupport.create("Open Logs in Detached Window", popoutLogsBtn));
        popoutLogsBtn.setOnAction(event -> openPopoutLogsWindow());

        jumpBottomBtn.setCursor(Cursor.HAND);
        jumpBottomBtn.setFocusTraversable(false);
        jumpBottomBtn.setMinWidth(Region.USE_PREF_SIZE);
        jumpBottomBtn.setTooltip(TooltipSupport.create("Jump to bottom / Resume Follow (End)", jumpBottomBtn));
        // Clears the paused state before moving to the bottom. Setting vvalue to 1.0 also reaches
        // the listener below, which then finds nothing to change.
        jumpBottomBtn.setOnAction(event -> {
            autoFollowPaused = false;
            jumpBottomBtn.setText(null);
            jumpBottomBtn.getStyleClass().remove("btn-warning");
            logsScroll.setVvalue(1.0);
        });

        // Uses a gap between two thresholds so small jitter near the bottom does not flip the
        // state. For example, scrolling to 0.90 pauses following, and the state only changes back
        // after reaching 0.98 or more. Values between 0.92 and 0.98 leave it as it is. Nothing is
        // tracked while Follow is off.
        logsScroll.vvalueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && followLogsBox.isSelected()) {
                double val = newVal.doubleValue();
                if (val < 0.92 && !autoFollowPaused) {
                    autoFollowPaused = true;
                    jumpBottomBtn.setText("Paused");
                    jumpBottomBtn.getStyleClass().add("btn-warning");
                } else if (val >= 0.98 && autoFollowPaused) {
                    autoFollowPaused = false;
                    jumpBottomBtn.setText(null);
                    jumpBottomBtn.getStyleClass().remove("btn-warning");
                }
            }
        });

        logsSearchField.setPromptText("Search logs (Enter for next, Shift+Enter prev, Esc clear)...");
        logsSearchField.getStyleClass().add("log-search-input");
        // Every keystroke rebuilds the whole log view and resets the active match to the first
        // hit.
        logsSearchField.textProperty().addListener((obs, oldValue, newValue) -> refreshLogSearch());
        // Enter steps forward, Shift+Enter steps back, and Escape clears the field. Clearing fires
        // the text listener, which re-renders without highlights. The key is consumed so it does
        // not reach parent handlers.
        logsSearchField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (event.isShiftDown()) gotoPreviousMatch();
                else gotoNextMatch();
                event.consume();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                logsSearchField.clear();
                event.consume();
            }
        });

        clearSearchQueryBtn.setCursor(Cursor.HAND);
        clearSearchQueryBtn.setFocusTraversable(false);
        clearSearchQueryBtn.setTooltip(TooltipSupport.create("Clear search query (Esc)", clearSearchQueryBtn));
        clearSearchQueryBtn.getStyleClass().add("log-search-clear-btn");
        clearSearchQueryBtn.setVisible(false);
        clearSearchQueryBtn.setManaged(false);

        // A second listener on the same text property. It shows the clear button only while there
        // is text, and toggles managed too so the hidden button leaves no gap.
        logsSearchField.textProperty().addListener((obs, ov, nv) -> {
            boolean hasText = nv != null && !nv.isEmpty();
            clearSearchQueryBtn.setVisible(hasText);
            clearSearchQueryBtn.setManaged(hasText);
        });

        // Clearing the field re-renders through the text listener, and focus returns to the field
        // so the user can type again at once.
        clearSearchQueryBtn.setOnAction(event -> {
            logsSearchField.clear();
            logsSearchField.requestFocus();
        });

        FontIcon searchIcon = new FontIcon(Feather.SEARCH);
        searchIcon.setIconSize(13);
        searchIcon.getStyleClass().add("log-search-icon");

        HBox searchCapsule = new HBox(6, searchIcon, logsSearchField, clearSearchQueryBtn);
        searchCapsule.getStyleClass().add("log-search-capsule");
        searchCapsule.setAlignment(Pos.CENTER_LEFT);
        // Both the field and its capsule grow, so the search box takes the free toolbar width.
        HBox.setHgrow(logsSearchField, Priority.ALWAYS);
        HBox.setHgrow(searchCapsule, Priority.ALWAYS);

        logsMatchesLabel.getStyleClass().addAll("log-search-badge", "badge-empty");

        prevMatchBtn.setCursor(Cursor.HAND);
        prevMatchBtn.setFocusTraversable(false);
        prevMatchBtn.setTooltip(TooltipSupport.create("Previous match (Shift+Enter)", prevMatchBtn));
        nextMatchBtn.setCursor(Cursor.HAND);
        nextMatchBtn.setFocusTraversable(false);
        nextMatchBtn.setTooltip(TooltipSupport.create("Next match (Enter)", nextMatchBtn));
        prevMatchBtn.setOnAction(eh -> gotoPreviousMatch());
        nextMatchBtn.setOnAction(eh -> gotoNextMatch());

        clearLogsBtn.setCursor(Cursor.HAND);
        clearLogsBtn.setFocusTraversable(false);
        clearLogsBtn.setTooltip(TooltipSupport.create("Clear view", clearLogsBtn));
        // Empties only the local view. The next showLogs call from the caller fills it again.
        clearLogsBtn.setOnAction(event -> clearLogsView());

        HBox searchNavCluster = new HBox(0, prevMatchBtn, nextMatchBtn);
        searchNavCluster.getStyleClass().add("log-search-nav-group");
        searchNavCluster.setAlignment(Pos.CENTER_LEFT);

        filterLinesBox.setSelected(false);
        FontIcon filterIcon = new FontIcon(Feather.FILTER);
        filterIcon.setIconSize(12);
        filterLinesBox.setGraphic(filterIcon);
        filterLinesBox.setCursor(Cursor.HAND);
        filterLinesBox.getStyleClass().addAll("docker-live-logs-toggle", "log-filter-chip");
        filterLinesBox.setTooltip(TooltipSupport.create("Grep mode: only show lines matching query", filterLinesBox));
        // Grep mode changes which lines render, so it re-renders locally without asking for a
        // refetch.
        filterLinesBox.selectedProperty().addListener((obs, ov, nv) -> refreshLogSearch());

        // Listeners
        tailLinesBox.valueProperty().addListener((obs, oldValue, newValue) -> fireLogsOptionsChanged());
        // Tail size, container and Live all go through fireLogsOptionsChanged so the caller can
        // refetch. Changes made by setLogContainers and clear are muted by the suppress flag.
        containerBox.valueProperty().addListener((obs, oldValue, newValue) -> fireLogsOptionsChanged());
        liveLogsBox.selectedProperty().addListener((obs, oldValue, newValue) -> fireLogsOptionsChanged());

        // Sets the badge to its no-query state and disables the navigation buttons before any
        // content exists.
        updateLogSearchUi();

        HBox streamPills = new HBox(5, liveLogsBox, followLogsBox, timestampsBox, previousLogsBox);
        streamPills.setAlignment(Pos.CENTER_LEFT);

        Region streamSpacer = new Region();
        HBox.setHgrow(streamSpacer, Priority.ALWAYS);

        HBox logActionsGroup = new HBox(4, wrapLogsBtn, jumpBottomBtn, clearLogsBtn, downloadLogsBtn, popoutLogsBtn);
        logActionsGroup.getStyleClass().add("details-toolbox-group");
        logActionsGroup.setAlignment(Pos.CENTER_RIGHT);

        // The stream toolbar holds container, tail and the toggle pills on the left. The spacer
        // pushes the action buttons to the right edge.
        HBox logsStreamBar = new HBox(8, containerBox, tailLinesBox, streamPills, streamSpacer, logActionsGroup);
        logsStreamBar.getStyleClass().addAll("details-inline-controls", "log-stream-toolbar");
        logsStreamBar.setAlignment(Pos.CENTER_LEFT);

        HBox logsSearchBar = new HBox(8, searchCapsule, logsMatchesLabel, searchNavCluster, filterLinesBox);
        logsSearchBar.getStyleClass().addAll("details-inline-controls", "log-search-toolbar");
        logsSearchBar.setAlignment(Pos.CENTER_LEFT);

        VBox logsControls = new VBox(6, logsStreamBar, logsSearchBar);
        logsControls.getStyleClass().add("log-toolbar-container");

        logsFlow.getStyleClass().add("details-log-flow");
        logsScroll.setContent(logsFlow);
        // Matches the initial selected state of wrapLogsBtn, whose listener does not fire for the
        // starting value.
        logsScroll.setFitToWidth(true);
        logsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        logsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        logsScroll.getStyleClass().add("details-log-scroll");

        VBox logsPane = new VBox(8, logsControls, logsScroll);
        VBox.setVgrow(logsScroll, Priority.ALWAYS);

        // The events search repeats the logs search: the same key bindings, clear button behaviour
        // and badge, on its own content and match list.
        eventsSearchField.setPromptText("Search events (Enter for next, Shift+Enter prev)...");
        eventsSearchField.getStyleClass().add("log-search-input");
        eventsSearchField.textProperty().addListener((obs, oldValue, newValue) -> refreshEventSearch());
        eventsSearchField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (event.isShiftDown()) gotoPreviousEventMatch();
                else gotoNextEventMatch();
                event.consume();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                eventsSearchField.clear();
                event.consume();
            }
        });

        clearEventsSearchBtn.setCursor(Cursor.HAND);
        clearEventsSearchBtn.setFocusTraversable(false);
        clearEventsSearchBtn.setTooltip(TooltipSupport.create("Clear query", clearEventsSearchBtn));
        clearEventsSearchBtn.getStyleClass().add("log-search-clear-btn");
        clearEventsSearchBtn.setVisible(false);
        clearEventsSearchBtn.setManaged(false);

        eventsSearchField.textProperty().addListener((obs, ov, nv) -> {
            boolean hasText = nv != null && !nv.isEmpty();
            clearEventsSearchBtn.setVisible(hasText);
            clearEventsSearchBtn.setManaged(hasText);
        });

        clearEventsSearchBtn.setOnAction(eh -> {
            eventsSearchField.clear();
            eventsSearchField.requestFocus();
        });

        FontIcon eventSearchIcon = new FontIcon(Feather.SEARCH);
        eventSearchIcon.setIconSize(13);
        eventSearchIcon.getStyleClass().add("log-search-icon");

        HBox eventsSearchCapsule = new HBox(6, eventSearchIcon, eventsSearchField, clearEventsSearchBtn);
        eventsSearchCapsule.getStyleClass().add("log-search-capsule");
        eventsSearchCapsule.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(eventsSearchField, Priority.ALWAYS);
        HBox.setHgrow(eventsSearchCapsule, Priority.ALWAYS);

        // Event navigation wraps around at either end, just as log navigation does.
        prevEventMatchBtn.setOnAction(eh -> gotoPreviousEventMatch());
        nextEventMatchBtn.setOnAction(eh -> gotoNextEventMatch());
        prevEventMatchBtn.setCursor(Cursor.HAND);
        prevEventMatchBtn.setFocusTraversable(false);
        prevEventMatchBtn.setTooltip(TooltipSupport.create("Previous match (Shift+Enter)", prevEventMatchBtn));
        nextEventMatchBtn.setCursor(Cursor.HAND);
        nextEventMatchBtn.setFocusTraversable(false);
        nextEventMatchBtn.setTooltip(TooltipSupport.create("Next match (Enter)", nextEventMatchBtn));

        clearEventsBtn.setCursor(Cursor.HAND);
        clearEventsBtn.setFocusTraversable(false);
        clearEventsBtn.setTooltip(TooltipSupport.create("Clear events display", clearEventsBtn));
        // Like clearLogsView, this empties only the local events view until the next showEvents.
        clearEventsBtn.setOnAction(eh -> clearEventsView());

        HBox eventNavCluster = new HBox(0, prevEventMatchBtn, nextEventMatchBtn);
        eventNavCluster.getStyleClass().add("log-search-nav-group");
        eventNavCluster.setAlignment(Pos.CENTER_LEFT);

        FontIcon warnEventIcon = new FontIcon(Feather.ALERT_TRIANGLE);
        warnEventIcon.setIconSize(12);
        warningEventsOnlyBox.setGraphic(warnEventIcon);
        warningEventsOnlyBox.setCursor(Cursor.HAND);
        warningEventsOnlyBox.getStyleClass().addAll("docker-live-logs-toggle", "log-filter-chip");
        warningEventsOnlyBox.setTooltip(TooltipSupport.create("Filter to only show Warning / Error events", warningEventsOnlyBox));
        // The Warnings Only filter is applied during rendering, so toggling it re-runs the event
        // search without any refetch.
        warningEventsOnlyBox.selectedProperty().addListener((obs, ov, nv) -> refreshEventSearch());

        eventsSummaryLabel.getStyleClass().addAll("log-search-badge", "badge-event-summary");
        eventsMatchesLabel.getStyleClass().addAll("log-search-badge", "badge-empty");
        // Starts the events badge in its no-query state with the navigation buttons disabled.
        updateEventSearchUi();

        HBox eventActionsGroup = new HBox(4, clearEventsBtn);
        eventActionsGroup.getStyleClass().add("details-toolbox-group");
        eventActionsGroup.setAlignment(Pos.CENTER_RIGHT);

        HBox eventsSearchBar = new HBox(8, eventsSearchCapsule, warningEventsOnlyBox, eventsSummaryLabel, eventsMatchesLabel, eventNavCluster, eventActionsGroup);
        eventsSearchBar.getStyleClass().addAll("details-inline-controls", "log-search-toolbar");
        eventsSearchBar.setAlignment(Pos.CENTER_LEFT);

        eventsFlow.getStyleClass().add("details-log-flow");
        eventsScroll.setContent(eventsFlow);
        // Events always wrap, with no horizontal scrollbar and no wrap toggle.
        eventsScroll.setFitToWidth(true);
        eventsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        eventsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        eventsScroll.getStyleClass().add("details-log-scroll");

        VBox eventsPane = new VBox(8, eventsSearchBar, eventsScroll);
        VBox.setVgrow(eventsScroll, Priority.ALWAYS);

        // Describe tools bar
        copyDescribeBtn.setText("Copy Describe");
        // Copy Describe copies whatever describeArea shows, including the empty-state help when no
        // pod is loaded.
        copyDescribeBtn.getStyleClass().add("details-action-pill");
        copyDescribeBtn.setCursor(Cursor.HAND);
        copyDescribeBtn.setFocusTraversable(false);
        copyDescribeBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyDescribeBtn.setTooltip(TooltipSupport.create("Copy Describe text to clipboard", copyDescribeBtn));
        copyDescribeBtn.setOnAction(e -> com.jalvezo.studio.view.util.ClipboardSupport.copy(describeArea.getText(), "Describe output copied to clipboard."));

        openInEditorBtn.setText("Edit YAML");
        openInEditorBtn.getStyleClass().add("details-action-pill");
        openInEditorBtn.setCursor(Cursor.HAND);
        openInEditorBtn.setFocusTraversable(false);
        openInEditorBtn.setMinWidth(Region.USE_PREF_SIZE);
        openInEditorBtn.setTooltip(TooltipSupport.create("Open in YAML Editor", openInEditorBtn));
        // Opens the YAML editor on the current describe text, with pod.yaml as the file name.
        openInEditorBtn.setOnAction(e -> com.jalvezo.studio.view.component.editor.YamlEditorDialog.open(
                "Pod Manifest / Describe", "pod.yaml", yaml -> {}, describeArea.getText()));

        Label descHintLabel = new Label("Kubernetes Resource Specification");
        descHintLabel.getStyleClass().add("details-meta-hint");
        Region descSpacer = new Region();
        HBox.setHgrow(descSpacer, Priority.ALWAYS);

        HBox descActions = new HBox(6, copyDescribeBtn, openInEditorBtn);
        descActions.getStyleClass().add("details-toolbox-group");
        descActions.setAlignment(Pos.CENTER_RIGHT);

        HBox descToolbar = new HBox(8, descHintLabel, descSpacer, descActions);
        descToolbar.setAlignment(Pos.CENTER_LEFT);
        descToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");

        VBox describePane = new VBox(8, descToolbar, describeArea);
        VBox.setVgrow(describeArea, Priority.ALWAYS);

        // Interactive Terminal pane setup
        execShellBox.getItems().setAll("/bin/sh", "/bin/bash", "/bin/ash");
        // /bin/sh is also the fallback that launchEmbeddedTerminal and the popout use when no
        // shell is chosen.
        execShellBox.setValue("/bin/sh");
        execShellBox.getStyleClass().addAll("jalvezo-dialog-input", "details-toolbar-combo");
        execShellBox.setPrefWidth(105);
        execShellBox.setMinWidth(Region.USE_PREF_SIZE);

        // Gets its items and selection from setLogContainers. A null value leaves -c out of exec
        // commands.
        execContainerBox.getStyleClass().addAll("jalvezo-dialog-input", "details-toolbar-combo");
        execContainerBox.setPrefWidth(140);
        execContainerBox.setMinWidth(Region.USE_PREF_SIZE);
        execContainerBox.setPromptText("Container");

        launchTerminalBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        launchTerminalBtn.setCursor(Cursor.HAND);
        launchTerminalBtn.setFocusTraversable(false);
        launchTerminalBtn.setMinWidth(Region.USE_PREF_SIZE);
        launchTerminalBtn.setTooltip(TooltipSupport.create("Open shell in detached terminal window", launchTerminalBtn));

        restartTerminalBtn.getStyleClass().addAll("btn-pill", "btn-pill-primary");
        restartTerminalBtn.setCursor(Cursor.HAND);
        restartTerminalBtn.setFocusTraversable(false);
        restartTerminalBtn.setMinWidth(Region.USE_PREF_SIZE);
        restartTerminalBtn.setTooltip(TooltipSupport.create("Connect interactive embedded shell session", restartTerminalBtn));

        HBox execToolbar = new HBox(8, execContainerBox, execShellBox, restartTerminalBtn);
        execToolbar.setAlignment(Pos.CENTER_LEFT);

        HBox presetsBar = new HBox(6);
        presetsBar.setAlignment(Pos.CENTER_LEFT);
        // Each preset button runs its command through the embedded terminal, in the current
        // container. For pod web-0 in namespace default with container app, "df -h" becomes
        // "kubectl exec -it web-0 -n default -c app -- df -h". The buttons do nothing until
        // Connect Shell has created the terminal.
        String[] presets = {"ls -la", "env", "ps aux", "df -h", "top"};
        for (String preset : presets) {
            Button pBtn = new Button(preset);
            pBtn.getStyleClass().add("details-preset-btn");
            pBtn.setCursor(Cursor.HAND);
            pBtn.setFocusTraversable(false);
            pBtn.setMinWidth(Region.USE_PREF_SIZE);
            pBtn.setTooltip(TooltipSupport.create("Run preset: " + preset, pBtn));
            // The handler captures this iteration's preset. The enhanced-for variable is
            // effectively final, so each button keeps its own command.
            pBtn.setOnAction(e -> {
                if (embeddedTerminal != null) {
                    embeddedTerminal.restartWithCommand("Run: " + preset, buildExecCommand(preset));
                }
            });
            presetsBar.getChildren().add(pBtn);
        }

        Region execSpacer = new Region();
        HBox.setHgrow(execSpacer, Priority.ALWAYS);

        // Builds the command inline instead of through buildExecCommand. It adds -c whenever a
        // container is selected, adds -n only for a non-blank namespace, and falls back to
        // /bin/sh. For pod web-0 with no namespace and container app, this gives "kubectl exec -it
        // web-0 -c app -- /bin/sh".
        launchTerminalBtn.setOnAction(e -> {
            String c = execContainerBox.getValue();
            String sh = execShellBox.getValue();
            String cmd = "kubectl exec -it " + currentPod + (currentNamespace.isBlank() ? "" : " -n " + currentNamespace) + (c != null ? " -c " + c : "") + " -- " + (sh != null ? sh : "/bin/sh");
            com.jalvezo.studio.view.component.terminal.TerminalDialog.open("Exec: " + currentPod + (c != null ? " (" + c + ")" : ""), cmd, com.jalvezo.studio.view.component.terminal.TerminalPane.PresetMode.CONTAINER_EXEC);
        });

        // Connect Shell goes through the same path as the public launchEmbeddedTerminal, so
        // reconnecting picks up the current container and shell choices.
        restartTerminalBtn.setOnAction(e -> launchEmbeddedTerminal());

        HBox execTopBar = new HBox(8, execToolbar, presetsBar, execSpacer, launchTerminalBtn);
        execTopBar.setAlignment(Pos.CENTER_LEFT);
        execTopBar.setPadding(new javafx.geometry.Insets(0, 0, 8, 0));

        VBox.setVgrow(execTerminalContainer, Priority.ALWAYS);
        execTerminalContainer.setAlignment(Pos.CENTER);
        Label placeholderLabel = new Label("Click 'Connect Shell' to start an interactive terminal session inside this pod.");
        placeholderLabel.setStyle("-fx-text-fill: #64748b; -fx-font-size: 13px;");
        // The placeholder stays until the first connect. clear() puts back a new label with the
        // same text.
        execTerminalContainer.getChildren().setAll(placeholderLabel);

        VBox execPane = new VBox(8, execTopBar, execTerminalContainer);
        VBox.setVgrow(execPane, Priority.ALWAYS);

        // Register tabs
        registerTab("describe", "Describe", Feather.INFO, describePane);
        // These ids are the keys that selectTab uses, for example "describe" when the pane resets.
        registerTab("logs", "Logs", Feather.FILE_TEXT, logsPane);
        registerTab("events", "Events", Feather.ACTIVITY, eventsPane);
        registerTab("exec", "Terminal", Feather.TERMINAL, execPane);

        remediationPane.setPadding(new javafx.geometry.Insets(14));
        remediationPane.getStyleClass().add("remediation-pane");

        remediationStatusBadge.getStyleClass().addAll("remediation-status-badge", "status-good");
        remediationIssueTitle.getStyleClass().add("remediation-issue-title");
        HBox remediationHeader = new HBox(10, remediationStatusBadge, remediationIssueTitle);
        remediationHeader.setAlignment(Pos.CENTER_LEFT);
        remediationHeader.getStyleClass().add("remediation-header");

        // The card wraps the existing label fields, so later setText calls in showRemediation
        // update the cards in place.
        VBox rootCauseCard = createRemediationCard("ROOT CAUSE ANALYSIS", Feather.ALERT_CIRCLE, rootCauseText);
        VBox explanationCard = createRemediationCard("PLAIN ENGLISH SUMMARY & IMPACT", Feather.HELP_CIRCLE, plainExplanationText);

        Label cmdsTitle = new Label("RECOMMENDED FIXES & COMMANDS");
        cmdsTitle.getStyleClass().add("remediation-section-title");
        VBox cmdsCard = new VBox(8, cmdsTitle, suggestedCmdsBox);
        cmdsCard.getStyleClass().add("remediation-card");

        autoActionBtn.getStyleClass().addAll("remediation-action-btn", "btn-primary");
        autoActionBtn.setCursor(Cursor.HAND);
        autoActionBtn.setFocusTraversable(false);
        autoActionBtn.setMinWidth(Region.USE_PREF_SIZE);
        autoActionHintLabel.getStyleClass().add("remediation-action-hint");
        autoActionHintLabel.setWrapText(true);
        HBox.setHgrow(autoActionHintLabel, Priority.ALWAYS);
        autoActionCard.setAlignment(Pos.CENTER_LEFT);
        autoActionCard.getStyleClass().add("remediation-auto-action-card");
        autoActionCard.getChildren().addAll(autoActionHintLabel, autoActionBtn);
        // Both flags are turned off so the hidden card also gives up its layout space.
        // showRemediation turns them on together.
        autoActionCard.setVisible(false);
        autoActionCard.setManaged(false);

        remediationPane.getChildren().addAll(
                remediationHeader,
                rootCauseCard,
                explanationCard,
                cmdsCard,
                autoActionCard
        );

        remediationScroll.setContent(remediationPane);
        remediationScroll.setFitToWidth(true);
        remediationScroll.getStyleClass().add("remediation-scroll");
        registerTab("remediation", "AI Remediation", Feather.CPU, remediationScroll);

        // Loads the help texts through the normal rendering paths before the Describe tab is
        // shown.
        showEmptyState();
        selectTab("describe");
    }

    /**
     * Stores the pod identity used by exec commands and the log popout, with null arguments kept
     * as empty strings. No tab content is reloaded here, and callers push that through the show
     * methods.
     */
    public void setPod(String namespace, String podName) {
        this.currentNamespace = namespace != null ? namespace : "";
        this.currentPod = podName != null ? podName : "";
        title.setText("Pod: " + namespace + "/" + podName);
    }

    /**
     * Null is shown as empty text.
     */
    public void showDescribe(String text) {
        describeArea.setText(text == null ? "" : text);
    }

    /**
     * Replaces the log text completely and re-renders it, which also resets search navigation to
     * the first match. Scrolling to the bottom is queued with runLater so it runs after the new
     * lines are laid out. It is queued after any scroll to the first match that refreshLogSearch
     * already queued, so while following, the bottom position wins. Live counts as following even
     * with Follow off, unless following is paused.
     */
    public void showLogs(String text) {
        this.logsContent = text == null ? "" : text;
        refreshLogSearch();

        if (!autoFollowPaused && (followLogsBox.isSelected() || liveLogsEnabled())) {
            Platform.runLater(() -> logsScroll.setVvalue(1.0));
        }
    }

    /**
     * Replaces the event text and re-renders it with the current query and warning filter. There
     * is no automatic scroll.
     */
    public void showEvents(String text) {
        this.eventsContent = text == null ? "" : text;
        refreshEventSearch();
    }

    /**
     * Does nothing until setPod has set a pod name. Each call restarts the single reused terminal
     * with a new command, so changed container or shell choices take effect. The terminal is then
     * put in the container in place of the placeholder or the earlier view.
     */
    public void launchEmbeddedTerminal() {
        if (currentPod == null || currentPod.isBlank()) return;
        String shell = execShellBox.getValue();
        String cmd = buildExecCommand(shell != null ? shell : "/bin/sh");

        if (embeddedTerminal == null) {
            embeddedTerminal = new com.jalvezo.studio.view.component.terminal.TerminalPane();
            embeddedTerminal.setPresetMode(com.jalvezo.studio.view.component.terminal.TerminalPane.PresetMode.CONTAINER_EXEC);
        }
        embeddedTerminal.restartWithCommand("Attached", cmd);
        execTerminalContainer.getChildren().setAll(embeddedTerminal);
        VBox.setVgrow(embeddedTerminal, Priority.ALWAYS);
    }

    /**
     * Adds -n only for a non-blank namespace and -c only for a non-blank container, then puts the
     * command after "--". For example, pod api-1, empty namespace and no container with "env" give
     * "kubectl exec -it api-1 -- env".
     */
    private String buildExecCommand(String command) {
        String c = execContainerBox.getValue();
        StringBuilder sb = new StringBuilder("kubectl exec -it ");
        sb.append(currentPod);
        if (currentNamespace != null && !currentNamespace.isBlank()) {
            sb.append(" -n ").append(currentNamespace);
        }
        if (c != null && !c.isBlank()) {
            sb.append(" -c ").append(c);
        }
        sb.append(" -- ").append(command);
        return sb.toString();
    }

    /**
     * Returns the pane to its first state between pods. Control resets run with
     * suppressLogsOptionsEvents set, so resetting the tail, container, Live and Previous controls
     * does not ask the caller to refetch logs.
     */
    public void clear() {
        title.setText("Pod");
        currentNamespace = "";
        currentPod = "";
        suppressLogsOptionsEvents = true;
        tailLinesBox.setValue(200);
        containerBox.getItems().clear();
        containerBox.setValue(null);
        containerBox.setDisable(true);
        execContainerBox.getItems().clear();
        execContainerBox.setValue(null);
        liveLogsBox.setSelected(false);
        followLogsBox.setSelected(true);
        autoFollowPaused = false;
        jumpBottomBtn.setText(null);
        jumpBottomBtn.getStyleClass().remove("btn-warning");
        filterLinesBox.setSelected(false);
        previousLogsBox.setSelected(false);
        warningEventsOnlyBox.setSelected(false);
        // The search text listener calls refreshLogSearch, not fireLogsOptionsChanged, so this
        // still re-renders despite the suppression. showEmptyState below then replaces the content
        // anyway.
        logsSearchField.clear();
        suppressLogsOptionsEvents = false;

        // The events view is reset directly, and clearing the field re-renders the now empty
        // content. showEmptyState then loads the events help text.
        eventsContent = "";
        eventsFlow.getChildren().clear();
        eventMatchNodes.clear();
        eventsSearchField.clear();
        eventsSummaryLabel.setText("0 warnings");
        eventsMatchesLabel.setText("0 matches");

        if (embeddedTerminal != null) {
            // Any failure while stopping the old terminal is ignored, so the rest of the reset
            // still runs and the reference is dropped.
            try { embeddedTerminal.stop(); } catch (Exception ignored) {}
            embeddedTerminal = null;
        }
        Label placeholderLabel = new Label("Click 'Connect Shell' to start an interactive terminal session inside this pod.");
        placeholderLabel.setStyle("-fx-text-fill: #64748b; -fx-font-size: 13px;");
        execTerminalContainer.getChildren().setAll(placeholderLabel);

        // resetTabLoadState comes from the base class. It runs before the help content is shown
        // and the Describe tab is selected.
        resetTabLoadState();
        showEmptyState();
        selectTab("describe");
    }

    /**
     * Fills the Describe, Logs and Events views with usage hints through the same paths real data
     * uses, so search and highlighting work on the hints too. It also resets remediation to
     * healthy.
     */
    private void showEmptyState() {
        describeArea.setText("""
                Select a pod to inspect its status and recent state.

                Use this pane to review:
                - pod describe output
                - container logs
                - pod events
                - AI automated remediation
                """);

        // The text is assigned straight to logsContent instead of going through showLogs, so no
        // auto-scroll to the bottom is queued.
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

        // A null plan and a null callback give the healthy default, and its command list is empty
        // so no Run buttons exist.
        showRemediation(null, null);
    }

    /**
     * Clears all three status classes first so exactly one remains after the call. A null plan
     * restores the healthy texts and hides the auto-action card. Otherwise each call rebuilds the
     * whole tab from the plan.
     */
    public void showRemediation(com.jalvezo.core.ai.RemediationPlan plan, java.util.function.Consumer<String> onRunCommand) {
        remediationStatusBadge.getStyleClass().removeAll("status-good", "status-warning", "status-error");
        
        if (plan == null) {
            remediationStatusBadge.setText("Healthy");
            remediationStatusBadge.getStyleClass().add("status-good");
            remediationIssueTitle.setText("No active failure detected");
            rootCauseText.setText("Everything is operating within normal parameters.");
            plainExplanationText.setText("No corrective action required.");
            suggestedCmdsBox.getChildren().clear();
            autoActionCard.setVisible(false);
            autoActionCard.setManaged(false);
            return;
        }

        // Apply status styling
        boolean isSevere = plan.issueType().toLowerCase().contains("oom")
                || plan.issueType().toLowerCase().contains("crash")
                || plan.issueType().toLowerCase().contains("backoff")
                || plan.issueType().toLowerCase().contains("error")
                || plan.issueType().toLowerCase().contains("failed");

        // Severity is a case-insensitive substring test on issueType. For example,
        // "CrashLoopBackOff" contains "crash" and gets the Warning / Error badge with
        // status-error, while "Pending" matches none of the words and gets Notice with
        // status-warning.
        if (isSevere) {
            remediationStatusBadge.setText("Warning / Error");
            remediationStatusBadge.getStyleClass().add("status-error");
        } else {
            remediationStatusBadge.setText("Notice");
            remediationStatusBadge.getStyleClass().add("status-warning");
        }

        remediationIssueTitle.setText(plan.issueType());
        rootCauseText.setText(plan.rootCauseAnalysis());
        plainExplanationText.setText(plan.plainEnglishExplanation());

        // Populate suggested commands
        suggestedCmdsBox.getChildren().clear();
        // Each row captures its own cmd string, so its Copy and Run buttons always act on the
        // command shown in that row.
        for (String cmd : plan.suggestedCommands()) {
            HBox cmdRow = new HBox(8);
            cmdRow.setAlignment(Pos.CENTER_LEFT);
            cmdRow.getStyleClass().add("remediation-cmd-row");

            FontIcon termIcon = new FontIcon(Feather.TERMINAL);
            termIcon.setIconSize(12);
            termIcon.getStyleClass().add("remediation-cmd-icon");

            Label cmdLabel = new Label(cmd);
            cmdLabel.getStyleClass().add("remediation-cmd-text");
            HBox.setHgrow(cmdLabel, Priority.ALWAYS);

            Button copyBtn = new Button("Copy", new FontIcon(Feather.COPY));
            copyBtn.getStyleClass().addAll("remediation-cmd-btn", "btn-copy");
            copyBtn.setCursor(Cursor.HAND);
            copyBtn.setFocusTraversable(false);
            copyBtn.setMinWidth(Region.USE_PREF_SIZE);
            copyBtn.setTooltip(TooltipSupport.create("Copy command", copyBtn));
            copyBtn.setOnAction(e -> com.jalvezo.studio.view.util.ClipboardSupport.copy(cmd, "Copied command to clipboard"));

            Button runBtn = new Button("Run", new FontIcon(Feather.PLAY));
            runBtn.getStyleClass().addAll("remediation-cmd-btn", "btn-run");
            runBtn.setCursor(Cursor.HAND);
            runBtn.setFocusTraversable(false);
            runBtn.setMinWidth(Region.USE_PREF_SIZE);
            runBtn.setTooltip(TooltipSupport.create("Execute command in terminal", runBtn));
            // Run hands the command to the caller-supplied consumer and does nothing when the
            // consumer is null.
            runBtn.setOnAction(e -> {
                if (onRunCommand != null) {
                    onRunCommand.accept(cmd);
                }
            });

            cmdRow.getChildren().addAll(termIcon, cmdLabel, copyBtn, runBtn);
            suggestedCmdsBox.getChildren().add(cmdRow);
        }

        // Auto action card layout
        if (plan.canAutoRemediate() && plan.automatedActionHint() != null) {
            // The card is shown only when the plan allows auto-remediation and has a non-null
            // hint. Its button handler is replaced on every call, so it always refers to the
            // latest plan and callback.
            autoActionHintLabel.setText(plan.automatedActionHint());
            autoActionBtn.setGraphic(new FontIcon(Feather.CHECK_CIRCLE));
            autoActionBtn.setOnAction(e -> {
                // The recommended fix is the plan's first suggested command. With no commands, or
                // no callback, clicking does nothing.
                if (!plan.suggestedCommands().isEmpty() && onRunCommand != null) {
                    String defaultAction = plan.suggestedCommands().get(0);
                    onRunCommand.accept(defaultAction);
                }
            });

            autoActionCard.setVisible(true);
            autoActionCard.setManaged(true);
        } else {
            // Hiding the card leaves the old handler on autoActionBtn, but the button cannot be
            // clicked while the card is hidden.
            autoActionCard.setVisible(false);
            autoActionCard.setManaged(false);
        }
    }

    /**
     * Changes the given label in place, turning on wrapping and adding the body style class, and
     * puts it under an icon header in a new card. Since the labels are fields, later text changes
     * show up in the card.
     */
    private VBox createRemediationCard(String heading, org.kordamp.ikonli.Ikon icon, javafx.scene.control.Label contentLabel) {
        Label headerLabel = new Label(heading);
        headerLabel.getStyleClass().add("remediation-section-title");
        FontIcon fIcon = new FontIcon(icon);
        fIcon.setIconSize(13);
        fIcon.getStyleClass().add("remediation-card-icon");
        HBox header = new HBox(6, fIcon, headerLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        contentLabel.setWrapText(true);
        contentLabel.getStyleClass().add("remediation-card-body");

        VBox card = new VBox(8, header, contentLabel);
        card.getStyleClass().add("remediation-card");
        return card;
    }

    /**
     * Falls back to 200, the default selection, when the combo has no value.
     */
    public int tailLines() {
        Integer value = tailLinesBox.getValue();
        return value == null ? 200 : value;
    }

    /**
     * Callers read this alongside tailLines() and selectedContainer() when the options listener
     * fires.
     */
    public boolean liveLogsEnabled() {
        return liveLogsBox.isSelected();
    }

    public boolean previousLogsEnabled() {
        return previousLogsBox.isSelected();
    }

    /**
     * Fills both container combos from one list. It picks the requested container if it is present
     * and otherwise the first. For ["app", "sidecar"] with "sidecar", both select sidecar and
     * containerBox stays enabled. For ["app"] with null, app is selected and containerBox is
     * disabled. A null or empty list clears both and disables containerBox. The whole update is
     * muted so it does not fire the options listener.
     */
    public void setLogContainers(List<String> containers, String selectedContainer) {
        suppressLogsOptionsEvents = true;
        containerBox.getItems().setAll(containers != null ? containers : List.of());
        execContainerBox.getItems().setAll(containers != null ? containers : java.util.List.of());
        
        if (containers == null || containers.isEmpty()) {
            containerBox.setValue(null);
            containerBox.setDisable(true);
            execContainerBox.setValue(null);
        } else {
            containerBox.setDisable(containers.size() == 1);
            if (selectedContainer != null && containers.contains(selectedContainer)) {
                containerBox.setValue(selectedContainer);
                execContainerBox.setValue(selectedContainer);
            } else {
                containerBox.setValue(containers.get(0));
                execContainerBox.setValue(containers.get(0));
            }
        }
        suppressLogsOptionsEvents = false;
    }

    /**
     * Null when no containers are known. The popout then labels the window "all".
     */
    public String selectedContainer() {
        return containerBox.getValue();
    }

    /**
     * Replaces any earlier listener. Null stops notifications, because fireLogsOptionsChanged
     * checks for null.
     */
    public void setLogsOptionsListener(Runnable listener) {
        this.logsOptionsListener = listener;
    }

    /**
     * Called from a field initializer. It relies only on a new TextArea, so it works before the
     * constructor body runs.
     */
    private TextArea readonly() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.getStyleClass().add("details-text");
        VBox.setVgrow(area, Priority.ALWAYS);
        return area;
    }

    /**
     * Runs the listener only when it is set and no code-driven reset is in progress.
     */
    private void fireLogsOptionsChanged() {
        if (!suppressLogsOptionsEvents && logsOptionsListener != null) {
            logsOptionsListener.run();
        }
    }

    private void clearLogsView() {
        logsContent = "";
        refreshLogSearch();
    }

    /**
     * Rebuilds with the current query and then highlights the first match, so after any refresh
     * the badge reads "1 of N", or shows no-match state when there are none.
     */
    private void refreshLogSearch() {
        String query = logsSearchField.getText();
        rebuildLogsView(query);
        activeMatchIndex = logsMatchCount > 0 ? 0 : -1;
        if (logsMatchCount > 0) selectMatch(activeMatchIndex);
        updateLogSearchUi();
    }

    /**
     * Wraps forward. With 3 matches, index 2 steps to 0.
     */
    private void gotoNextMatch() {
        if (logsMatchCount <= 0) return;
        activeMatchIndex = (activeMatchIndex + 1) % logsMatchCount;
        selectMatch(activeMatchIndex);
        updateLogSearchUi();
    }

    /**
     * Wraps backward. Index 0, or -1, steps to the last match, so with 3 matches it becomes 2.
     */
    private void gotoPreviousMatch() {
        if (logsMatchCount <= 0) return;
        activeMatchIndex = activeMatchIndex <= 0 ? logsMatchCount - 1 : activeMatchIndex - 1;
        selectMatch(activeMatchIndex);
        updateLogSearchUi();
    }

    /**
     * Moves the active class to exactly one node. The scroll is queued with runLater so the node
     * has layout bounds from the next pass before its position is read.
     */
    private void selectMatch(int targetIndex) {
        if (targetIndex < 0 || targetIndex >= logMatchNodes.size()) return;
        for (int i = 0; i < logMatchNodes.size(); i++) {
            Node node = logMatchNodes.get(i);
            node.getStyleClass().remove("details-log-match-active");
            if (i == targetIndex) node.getStyleClass().add("details-log-match-active");
        }
        Node active = logMatchNodes.get(targetIndex);
        Platform.runLater(() -> scrollToNode(logsScroll, logsFlow, active));
    }

    /**
     * DEFAULT gets no level style class. It covers separators and lines with no recognised
     * keyword.
     */
    private enum LogLevel {
        ERROR, WARN, INFO, DEBUG, DEFAULT
    }

    /**
     * A case-insensitive keyword search in priority order ERROR, WARN, INFO, DEBUG, where the
     * first hit wins. For example, "INFO handled exception" is ERROR because EXCEPTION is checked
     * first. Blank or null lines are DEFAULT.
     */
    private LogLevel detectLogLevel(String line) {
        if (line == null || line.isBlank()) return LogLevel.DEFAULT;
        String upper = line.toUpperCase();
        if (upper.contains("ERROR") || upper.contains("FATAL") || upper.contains("EXCEPTION") || upper.contains("LEVEL=ERROR") || upper.contains("STDERR")) {
            return LogLevel.ERROR;
        } else if (upper.contains("WARN") || upper.contains("LEVEL=WARN")) {
            return LogLevel.WARN;
        } else if (upper.contains("INFO") || upper.contains("LEVEL=INFO")) {
            return LogLevel.INFO;
        } else if (upper.contains("DEBUG") || upper.contains("TRACE") || upper.contains("LEVEL=DEBUG")) {
            return LogLevel.DEBUG;
        }
        return LogLevel.DEFAULT;
    }

    /**
     * Splits on any line break with limit -1 so trailing empty lines are kept. For example,
     * "a\nb\n" gives ["a", "b", ""]. Separator nodes go only between elements, which keeps the
     * original line count. The level is detected on the raw line, before timestamp stripping and
     * ANSI parsing. Empty content ends with zero matches and no nodes.
     */
    private void rebuildLogsView(String query) {
        logsFlow.getChildren().clear();
        logMatchNodes.clear();
        String text = logsContent == null ? "" : logsContent;
        if (text.isEmpty()) {
            logsMatchCount = 0;
            return;
        }
        String[] lines = text.split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            LogLevel level = detectLogLevel(line);
            int before = logsFlow.getChildren().size();
            appendLogLine(line, query, level);
            if (i < lines.length - 1 && logsFlow.getChildren().size() > before) {
                logsFlow.getChildren().add(createLogNode(System.lineSeparator(), LogLevel.DEFAULT));
            }
        }
        logsMatchCount = logMatchNodes.size();
    }

    /**
     * Writes logsContent as UTF-8 exactly as received, with ANSI codes and timestamps and without
     * the grep filter, not the rendered view. The dialog has no owner when the pane is not in a
     * scene, and write errors are reported in a toast instead of being thrown.
     */
    private void downloadLogs() {
        if (logsContent == null || logsContent.isBlank()) {
            com.jalvezo.studio.view.component.dialog.Toast.show("No logs to download.");
            return;
        }
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Export Pod Logs");
        fc.setInitialFileName("pod-logs.log");
        fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Log Files (*.log)", "*.log", "*.txt"));
        javafx.stage.Window window = getScene() != null ? getScene().getWindow() : null;
        java.io.File file = fc.showSaveDialog(window);
        if (file != null) {
            try {
                java.nio.file.Files.writeString(file.toPath(), logsContent, java.nio.charset.StandardCharsets.UTF_8);
                com.jalvezo.studio.view.component.dialog.Toast.show("Logs saved to " + file.getName());
            } catch (Exception ex) {
                com.jalvezo.studio.view.component.dialog.Toast.show("Failed to save logs: " + ex.getMessage());
            }
        }
    }

    /**
     * One run of text between escape codes, with the CSS class resolved for it, or null for no
     * colour.
     */
    private record AnsiSegment(String text, String ansiClass) {}

    /**
     * Matches ANSI SGR sequences (ESC, '[', digits and semicolons, 'm'). Group 1 is the parameter
     * list, such as "1;31" or an empty string.
     */
    private static final java.util.regex.Pattern ANSI_PATTERN = java.util.regex.Pattern.compile("\u001B\\[([0-9;]*)m");

    /**
     * Cuts a line at each escape code and tags each run with the style set by the last code before
     * it, dropping the codes themselves. For example, ESC[31m then "ERR" then ESC[0m then " ok"
     * gives ("ERR", ansi-red) and (" ok", null). Style starts as null on every line, so colours
     * never carry over between lines. An empty line, or one that is only codes, gives an empty
     * list.
     */
    private java.util.List<AnsiSegment> parseAnsiLine(String line) {
        java.util.List<AnsiSegment> segments = new java.util.ArrayList<>();
        if (line == null || line.isEmpty()) return segments;
        java.util.regex.Matcher matcher = ANSI_PATTERN.matcher(line);
        int lastIndex = 0;
        String currentStyle = null;
        while (matcher.find()) {
            if (matcher.start() > lastIndex) {
                segments.add(new AnsiSegment(line.substring(lastIndex, matcher.start()), currentStyle));
            }
            String code = matcher.group(1);
            currentStyle = resolveAnsiStyle(code);
            lastIndex = matcher.end();
        }
        if (lastIndex < line.length()) {
            segments.add(new AnsiSegment(line.substring(lastIndex), currentStyle));
        }
        return segments;
    }

    /**
     * Uses substring tests on the whole parameter list, so the first colour found wins and only
     * one class comes back. For example, "1;32" gives ansi-green without bold, a lone "1" gives
     * ansi-bold, and "0" or empty means reset, which gives null.
     */
    private String resolveAnsiStyle(String code) {
        if (code == null || code.isBlank() || "0".equals(code)) return null;
        if (code.contains("31") || code.contains("91")) return "ansi-red";
        if (code.contains("32") || code.contains("92")) return "ansi-green";
        if (code.contains("33") || code.contains("93")) return "ansi-yellow";
        if (code.contains("34") || code.contains("94")) return "ansi-blue";
        if (code.contains("35") || code.contains("95")) return "ansi-magenta";
        if (code.contains("36") || code.contains("96")) return "ansi-cyan";
        if (code.contains("90")) return "ansi-gray";
        if (code.contains("1")) return "ansi-bold";
        return null;
    }

    /**
     * When Timestamps is off, removes a leading timestamp of the form yyyy-MM-ddTHH:mm:ss, with
     * optional fraction and Z or ±hh:mm offset, plus the whitespace after it. The grep test then
     * runs case-insensitively on that stripped text. If parsing yields no segments, the whole line
     * is rendered as one unstyled segment so the line still produces a node.
     */
    private void appendLogLine(String rawLine, String query, LogLevel level) {
        String line = rawLine;
        if (!timestampsBox.isSelected()) {
            line = line.replaceFirst("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?\\s*", "");
        }
        if (filterLinesBox.isSelected() && query != null && !query.isBlank()) {
            if (!line.toLowerCase().contains(query.toLowerCase())) return;
        }
        java.util.List<AnsiSegment> segments = parseAnsiLine(line);
        if (segments.isEmpty()) {
            segments.add(new AnsiSegment(line, null));
        }
        for (AnsiSegment segment : segments) {
            appendSegment(segment.text(), segment.ansiClass(), query, level);
        }
    }

    /**
     * Splits the segment around case-insensitive hits of the query. Hits become Label nodes added
     * to logMatchNodes in order, and the text between them becomes plain nodes. For example,
     * "Error: error" with query "err" gives match "Err", text "or: ", match "err", text "or".
     * Matches keep the original casing. Empty text skips the loop and adds one empty node.
     */
    private void appendSegment(String text, String ansiClass, String query, LogLevel level) {
        if (query == null || query.isBlank()) {
            logsFlow.getChildren().add(createLogNode(text, level, ansiClass));
            return;
        }
        String source = text.toLowerCase();
        String needle = query.toLowerCase();
        int start = 0;
        while (start < text.length()) {
            int found = source.indexOf(needle, start);
            if (found < 0) {
                logsFlow.getChildren().add(createLogNode(text.substring(start), level, ansiClass));
                break;
            }
            if (found > start) {
                logsFlow.getChildren().add(createLogNode(text.substring(start, found), level, ansiClass));
            }
            Node match = createLogMatchNode(text.substring(found, found + query.length()), level);
            logsFlow.getChildren().add(match);
            logMatchNodes.add(match);
            start = found + query.length();
        }
        if (text.isEmpty()) logsFlow.getChildren().add(createLogNode("", level, ansiClass));
    }

    /**
     * An ANSI colour class replaces the level class instead of adding to it. DEFAULT gets only the
     * base class.
     */
    private Node createLogNode(String value, LogLevel level, String ansiClass) {
        Text text = new Text(value == null ? "" : value);
        text.getStyleClass().add("details-log-text");
        if (ansiClass != null) {
            text.getStyleClass().add(ansiClass);
        } else {
            switch (level) {
                case ERROR -> text.getStyleClass().add("details-log-error");
                case WARN -> text.getStyleClass().add("details-log-warn");
                case INFO -> text.getStyleClass().add("details-log-info");
                case DEBUG -> text.getStyleClass().add("details-log-debug");
            }
        }
        return text;
    }

    private Node createLogNode(String value, LogLevel level) {
        return createLogNode(value, level, null);
    }

    /**
     * Matches are Labels so the highlight style can paint a background behind them. Only ERROR and
     * WARN lines get a level-specific match class, and ANSI colour is not applied to matches.
     */
    private Node createLogMatchNode(String value, LogLevel level) {
        Label label = new Label(value == null ? "" : value);
        label.getStyleClass().add("details-log-match");
        switch (level) {
            case ERROR -> label.getStyleClass().add("details-log-error-match");
            case WARN -> label.getStyleClass().add("details-log-warn-match");
        }
        return label;
    }

    /**
     * Shows one of three states. With no query it reads "0 matches", with hits it shows the
     * position such as "2 of 5", and otherwise it reads "No matches". The badge classes are
     * cleared first so exactly one remains.
     */
    private void updateLogSearchUi() {
        boolean hasQuery = logsSearchField.getText() != null && !logsSearchField.getText().isBlank();
        boolean hasMatches = logsMatchCount > 0;
        logsMatchesLabel.getStyleClass().removeAll("badge-has-matches", "badge-no-matches", "badge-empty");
        if (!hasQuery) {
            logsMatchesLabel.setText("0 matches");
            logsMatchesLabel.getStyleClass().add("badge-empty");
        } else if (hasMatches) {
            logsMatchesLabel.setText((activeMatchIndex + 1) + " of " + logsMatchCount);
            logsMatchesLabel.getStyleClass().add("badge-has-matches");
        } else {
            logsMatchesLabel.setText("No matches");
            logsMatchesLabel.getStyleClass().add("badge-no-matches");
        }
        prevMatchBtn.setDisable(!hasMatches);
        nextMatchBtn.setDisable(!hasMatches);
    }

    /**
     * Builds the shared compact icon button. Field initializers call it, so it depends on no
     * instance state.
     */
    private Button iconButton(Ikon icon) {
        Button button = new Button();
        button.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        FontIcon fontIcon = new FontIcon(icon);
        fontIcon.setIconSize(13);
        button.setGraphic(fontIcon);
        button.setFocusTraversable(false);
        button.setMinWidth(Region.USE_PREF_SIZE);
        button.setCursor(Cursor.HAND);
        return button;
    }

    private Button iconButton(String iconLiteral) {
        Button button = new Button();
        button.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        FontIcon fontIcon = new FontIcon(iconLiteral);
        fontIcon.setIconSize(13);
        button.setGraphic(fontIcon);
        button.setFocusTraversable(false);
        button.setMinWidth(Region.USE_PREF_SIZE);
        button.setCursor(Cursor.HAND);
        return button;
    }

    private void clearEventsView() {
        eventsContent = "";
        refreshEventSearch();
    }

    /**
     * Same flow as refreshLogSearch, applied to the events content and its match list.
     */
    private void refreshEventSearch() {
        String query = eventsSearchField.getText();
        rebuildEventsView(query);
        activeEventMatchIndex = eventsMatchCount > 0 ? 0 : -1;
        if (eventsMatchCount > 0) selectEventMatch(activeEventMatchIndex);
        updateEventSearchUi();
    }

    /**
     * Wraps forward over the event matches, just as gotoNextMatch does over the log matches.
     */
    private void gotoNextEventMatch() {
        if (eventsMatchCount <= 0) return;
        activeEventMatchIndex = (activeEventMatchIndex + 1) % eventsMatchCount;
        selectEventMatch(activeEventMatchIndex);
        updateEventSearchUi();
    }

    /**
     * Wraps backward: index 0 or -1 goes to the last event match.
     */
    private void gotoPreviousEventMatch() {
        if (eventsMatchCount <= 0) return;
        activeEventMatchIndex = activeEventMatchIndex <= 0 ? eventsMatchCount - 1 : activeEventMatchIndex - 1;
        selectEventMatch(activeEventMatchIndex);
        updateEventSearchUi();
    }

    /**
     * Moves the active class to one event match and queues a scroll to it once layout has run.
     */
    private void selectEventMatch(int targetIndex) {
        if (targetIndex < 0 || targetIndex >= eventMatchNodes.size()) return;
        for (int i = 0; i < eventMatchNodes.size(); i++) {
            Node node = eventMatchNodes.get(i);
            node.getStyleClass().remove("details-log-match-active");
            if (i == targetIndex) node.getStyleClass().add("details-log-match-active");
        }
        Node active = eventMatchNodes.get(targetIndex);
        Platform.runLater(() -> scrollToNode(eventsScroll, eventsFlow, active));
    }

    /**
     * A line counts as a warning when its lower-cased text contains "warning", "failed" or
     * "error". Warnings are counted over all lines even when Warnings Only hides the rest, and a
     * hidden line's separator is skipped with it. For example, three lines with one "Failed" entry
     * show "1 warning", and with the filter on only that line is drawn.
     */
    private void rebuildEventsView(String query) {
        eventsFlow.getChildren().clear();
        eventMatchNodes.clear();
        String text = eventsContent == null ? "" : eventsContent;
        if (text.isEmpty()) {
            eventsMatchCount = 0;
            eventsSummaryLabel.setText("0 warnings");
            return;
        }
        int warningCount = 0;
        String[] lines = text.split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean warning = line.toLowerCase().contains("warning") || line.toLowerCase().contains("failed") || line.toLowerCase().contains("error");
            if (warning) warningCount++;
            if (!warningEventsOnlyBox.isSelected() || warning) {
                appendEventLine(line, query, warning);
                if (i < lines.length - 1) eventsFlow.getChildren().add(createEventNode(System.lineSeparator(), false));
            }
        }
        eventsMatchCount = eventMatchNodes.size();
        eventsSummaryLabel.setText(warningCount + (warningCount == 1 ? " warning" : " warnings"));
    }

    /**
     * Splits a whole event line around case-insensitive query hits, the same way appendSegment
     * does, but with no ANSI parsing. Each hit goes into eventMatchNodes in order, and an empty
     * line still adds one empty node.
     */
    private void appendEventLine(String line, String query, boolean warning) {
        if (query == null || query.isBlank()) {
            eventsFlow.getChildren().add(createEventNode(line, warning));
            return;
        }
        String source = line.toLowerCase();
        String needle = query.toLowerCase();
        int start = 0;
        while (start < line.length()) {
            int found = source.indexOf(needle, start);
            if (found < 0) {
                eventsFlow.getChildren().add(createEventNode(line.substring(start), warning));
                break;
            }
            if (found > start) eventsFlow.getChildren().add(createEventNode(line.substring(start, found), warning));
            Node match = createEventMatchNode(line.substring(found, found + query.length()), warning);
            match.getStyleClass().add("details-log-match");
            eventsFlow.getChildren().add(match);
            eventMatchNodes.add(match);
            start = found + query.length();
        }
        if (line.isEmpty()) eventsFlow.getChildren().add(createEventNode("", warning));
    }

    /**
     * The events twin of updateLogSearchUi. It gives the same three badge states and enables
     * navigation only while there are matches.
     */
    private void updateEventSearchUi() {
        boolean hasQuery = eventsSearchField.getText() != null && !eventsSearchField.getText().isBlank();
        boolean hasMatches = eventsMatchCount > 0;
        eventsMatchesLabel.getStyleClass().removeAll("badge-has-matches", "badge-no-matches", "badge-empty");
        if (!hasQuery) {
            eventsMatchesLabel.setText("0 matches");
            eventsMatchesLabel.getStyleClass().add("badge-empty");
        } else if (hasMatches) {
            eventsMatchesLabel.setText((activeEventMatchIndex + 1) + " of " + eventsMatchCount);
            eventsMatchesLabel.getStyleClass().add("badge-has-matches");
        } else {
            eventsMatchesLabel.setText("No matches");
            eventsMatchesLabel.getStyleClass().add("badge-no-matches");
        }
        prevEventMatchBtn.setDisable(!hasMatches);
        nextEventMatchBtn.setDisable(!hasMatches);
    }

    /**
     * Event text is styled only as warning or plain; there are no per-level classes.
     */
    private Node createEventNode(String value, boolean warning) {
        Text text = new Text(value == null ? "" : value);
        text.getStyleClass().add("details-log-text");
        if (warning) text.getStyleClass().add("details-event-warning");
        return text;
    }

    private Node createEventMatchNode(String value, boolean warning) {
        Label label = new Label(value == null ? "" : value);
        label.getStyleClass().add("details-log-match");
        if (warning) label.getStyleClass().add("details-event-warning-match");
        return label;
    }

    /**
     * Turns a match node's Y position into a vvalue, keeping a 24-pixel margin above it. For
     * example, with content 2000, viewport 500 and node minY 1024, target = min(1000, 1500) =
     * 1000, so vvalue is 1000 / 1500, about 0.667. It returns early until both flow and viewport
     * have a height. The denominator is at least 1, so content shorter than the viewport does not
     * divide by zero.
     */
    private void scrollToNode(ScrollPane scrollPane, TextFlow flow, Node node) {
        if (node == null || flow.getBoundsInLocal().getHeight() <= 0 || scrollPane.getViewportBounds().getHeight() <= 0) return;
        var bounds = node.getBoundsInParent();
        double contentHeight = flow.getBoundsInLocal().getHeight();
        double viewportHeight = scrollPane.getViewportBounds().getHeight();
        double target = Math.max(0, Math.min(bounds.getMinY() - 24, contentHeight - viewportHeight));
        double denominator = Math.max(contentHeight - viewportHeight, 1);
        scrollPane.setVvalue(target / denominator);
    }

    /**
     * Needs a pod set through setPod. It passes the live logsFlow itself, not a copy of the text,
     * and labels the window "all" when no container is selected.
     */
    private void openPopoutLogsWindow() {
        if (currentPod == null || currentPod.isBlank()) {
            com.jalvezo.studio.view.component.dialog.Toast.show("No active Pod selected for log pop-out.");
            return;
        }
        String container = containerBox.getValue() != null ? containerBox.getValue() : "all";
        com.jalvezo.studio.view.component.dialog.DetachedLogsWindow.openFromFlow(
                "Live Logs: " + currentPod + " (" + container + ")",
                "Pod: " + currentPod + " | Container: " + container,
                logsFlow
        );
    }

}
