/*
 * Builds and drives a JavaFX details pane for one selected workload, with Overview, Health &
 * Rollout, Revisions, Logs, YAML and Activity tabs all wired up in the constructor. Log text lives
 * in the single string logsContent. Every change to it, whether from showLogs, appendLogs, the
 * stream manager callbacks, clearing or the search box, goes through refreshLogSearch, which
 * rebuilds the TextFlow from scratch and records the highlighted match nodes that match navigation
 * later indexes into. Action buttons pass currentResourceName to consumers registered by the owner
 * through the setOn* methods and do nothing while a consumer is unset. Revisions arrive through
 * setRevisions, which keeps a private copy that the per-row Diff button searches for the active
 * revision's YAML.
 */
package com.jalvezo.studio.view.modules.workloads.common;

import com.jalvezo.studio.modules.workloads.rollout.DeploymentRevisionRow;
import com.jalvezo.studio.view.component.dialog.DetachedLogsWindow;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlDiffDialog;
import com.jalvezo.studio.view.component.logs.LogStreamManager;
import com.jalvezo.studio.view.component.metrics.ResourceUsageBar;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Details pane for workload resources.
 * Provides Overview, Health & Rollout, Revisions, Logs, YAML, and Activity tabs.
 */
public final class WorkloadDetailsPane extends AbstractDetailsPane {

	/**
	 * These areas are created by readonly(), which reads no other field, so calling it from a
	 * field initializer works before the constructor body runs.
	 */
	private final TextArea overviewArea = readonly();
	private final TextArea healthArea = readonly();
	private final TextArea yamlArea = readonly();
	private final TextArea activityArea = readonly();
	/**
	 * logsScroll hosts logsFlow. logsFlow's children are discarded and recreated by
	 * rebuildLogsView on every content or search change, so no node in it outlives a refresh.
	 */
	private final ScrollPane logsScroll = new ScrollPane();
	private final TextFlow logsFlow = new TextFlow();

	/**
	 * The offered tail sizes are added in the constructor. tailLines() reports 200 whenever no
	 * value is selected.
	 */
	private final ComboBox<Integer> tailLinesBox = new ComboBox<>();
	private final CheckBox liveLogsBox = new CheckBox("Live");
	private final CheckBox followLogsBox = new CheckBox("Follow");
	private final CheckBox filterLinesBox = new CheckBox("Grep Filter");
	private final javafx.scene.control.ToggleButton wrapLogsBtn = new javafx.scene.control.ToggleButton();
	private final Button downloadLogsBtn = iconButton(Feather.DOWNLOAD);
	private final Button jumpBottomBtn = iconButton(Feather.ARROW_DOWN);
	private final Button popoutLogsBtn = iconButton(Feather.EXTERNAL_LINK);
	/**
	 * Set when the user scrolls above the bottom while Follow is on, and cleared near the bottom
	 * or by the jump button. While set, the stream's scroll callback and showLogs/appendLogs leave
	 * the scroll position alone.
	 */
	private boolean autoFollowPaused = false;
	/**
	 * Lines pushed through streamLine/streamLines come back through the three callbacks installed
	 * in the constructor, which append to logsContent, clear it, or scroll to the bottom.
	 */
	private final LogStreamManager streamManager = new LogStreamManager();

	private final FontIcon pauseResumeIcon = new FontIcon(Feather.PAUSE);
	private final Button pauseResumeBtn = new Button("Pause");
	private final Label streamStatusPill = new Label("LIVE");

	private final TextField logsSearchField = new TextField();
	private final Label logsMatchesLabel = new Label("0 matches");
	private final Button prevMatchBtn = iconButton(Feather.CHEVRON_UP);
	private final Button nextMatchBtn = iconButton(Feather.CHEVRON_DOWN);
	private final Button clearLogsBtn = iconButton(Feather.TRASH_2);
	private final Button clearSearchQueryBtn = iconButton(Feather.X);
	private final Button restartRolloutBtn = new Button("Restart Rollout", new FontIcon(Feather.REFRESH_CW));
	private final Button scaleBtn = new Button("Scale", new FontIcon(Feather.SLIDERS));
	private final Button viewPodsBtn = new Button("View Pods", new FontIcon(Feather.BOX));
	private final javafx.scene.layout.HBox healthActionsBar = new javafx.scene.layout.HBox(8);

	/**
	 * The meters start at zero with fixed placeholder text until setResourceMetrics supplies real
	 * values.
	 */
	private final ResourceUsageBar cpuMeter = new ResourceUsageBar("CPU Usage", 0.0, "0m / 500m");
	private final ResourceUsageBar memMeter = new ResourceUsageBar("Memory Usage", 0.0, "0 MiB / 512 MiB");
	private final VBox metricsCard = new VBox(8, cpuMeter, memMeter);
	/**
	 * Run by fireLogsOptionsChanged when the tail size or the Live toggle changes, so the owner
	 * can refetch or restart logs with the new options.
	 */
	private Runnable logsOptionsListener;
	/**
	 * While true, fireLogsOptionsChanged returns without calling the listener.
	 */
	private boolean suppressLogsOptionsEvents;
	/**
	 * After each rebuild this equals logMatchNodes.size(). activeMatchIndex is -1 when there are
	 * no matches and otherwise lies in 0..logsMatchCount-1.
	 */
	private int logsMatchCount;
	private int activeMatchIndex = -1;
	private final List<Node> logMatchNodes = new ArrayList<>();
	/**
	 * The one source of log text. The TextFlow is always derived from it, so writers change this
	 * string and then call refreshLogSearch rather than touching logsFlow directly.
	 */
	private String logsContent = "";

	private Consumer<String> onRestartRollout;
	private Consumer<String> onScale;
	private Consumer<String> onViewPods;
	/**
	 * Passed to every workload action consumer. setResourceName turns null into "", so consumers
	 * never receive null from this field.
	 */
	private String currentResourceName = "";
	
	private final TableView<DeploymentRevisionRow> revisionsTable = new TableView<>();
	private final Button pauseRolloutBtn = new Button("Pause", new FontIcon(Feather.PAUSE));
	private final Button resumeRolloutBtn = new Button("Resume", new FontIcon(Feather.PLAY));
	private final Button restartRevisionsBtn = new Button("Restart", new FontIcon(Feather.REFRESH_CW));
	private final Label revisionsCountBadge = new Label("0 Revisions");
	private final javafx.collections.ObservableList<DeploymentRevisionRow> revisionsData = javafx.collections.FXCollections.observableArrayList();
	
	/**
	 * Receives the current resource name together with the row whose Rollback button was pressed.
	 */
	private java.util.function.BiConsumer<String, DeploymentRevisionRow> onRollbackRevision;
	private Consumer<String> onPauseRollout;
	private Consumer<String> onResumeRollout;
	/**
	 * Private copy set by setRevisions. The Diff action scans it for the active row's YAML,
	 * independent of the table's own observable list.
	 */
	private java.util.List<DeploymentRevisionRow> allRevisions = new java.util.ArrayList<>();
	
	public WorkloadDetailsPane() {
		title.setText("Workload");

		// 1) Tail lines selector
		tailLinesBox.getItems().addAll(100, 200, 500, 1000);
		// Matches the 200 fallback in tailLines(), so the combo and the getter agree from the
		// start.
		tailLinesBox.setValue(200);
		tailLinesBox.getStyleClass().addAll("jalvezo-dialog-input", "details-toolbar-combo");
		tailLinesBox.setPrefWidth(125);
		// The closed combo's button cell and the dropdown cells render the same "Tail: N" label.
		// Each cell owns its own icon because a JavaFX node can have only one parent.
		tailLinesBox.setButtonCell(new ListCell<Integer>() {
			private final FontIcon icon = new FontIcon(Feather.ALIGN_LEFT);
			{
				icon.setIconSize(12);
			}

			@Override
			protected void updateItem(Integer item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setGraphic(null);
				} else {
					setText("Tail: " + item);
					setGraphic(icon);
				}
			}
		});
		tailLinesBox.setCellFactory(lv -> new ListCell<Integer>() {
			private final FontIcon icon = new FontIcon(Feather.ALIGN_LEFT);
			{
				icon.setIconSize(12);
			}

			@Override
			protected void updateItem(Integer item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setGraphic(null);
				} else {
					setText("Tail: " + item);
					setGraphic(icon);
				}
			}
		});
		tailLinesBox.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		// Any tail-size change notifies the owner, since the shown log window depends on it.
		tailLinesBox.valueProperty().addListener((obs, oldValue, newValue) -> fireLogsOptionsChanged());

		// 2) Live toggle
		liveLogsBox.getStyleClass().addAll("docker-live-logs-toggle", "log-pill-toggle", "log-pill-live");
		// Pause/Resume and the status pill are shown and laid out only while Live is on. Turning
		// Live on always restarts streaming and resets the pill and button to the LIVE/Pause
		// state, even if the stream had been paused before. Turning it off stops the stream.
		liveLogsBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
			boolean isLive = Boolean.TRUE.equals(newValue);
			pauseResumeBtn.setVisible(isLive);
			pauseResumeBtn.setManaged(isLive);
			streamStatusPill.setVisible(isLive);
			streamStatusPill.setManaged(isLive);
			
			if (isLive) {
				streamManager.startStreaming();
				streamStatusPill.setText("LIVE");
				streamStatusPill.getStyleClass().removeAll("log-stream-paused");
				streamStatusPill.getStyleClass().add("log-stream-live");
				pauseResumeBtn.setText("Pause");
				pauseResumeIcon.setIconCode(Feather.PAUSE);
			} else {
				streamManager.stop();
			}
			fireLogsOptionsChanged();
		});

		// 3) Follow toggle
		followLogsBox.setSelected(true);
		followLogsBox.getStyleClass().addAll("docker-live-logs-toggle", "log-pill-toggle");
		// Follow maps straight onto the stream manager's auto-scroll flag. The vvalue listener
		// below also consults it before pausing follow.
		followLogsBox.selectedProperty().addListener((obs, ov, nv) -> streamManager.setAutoScroll(Boolean.TRUE.equals(nv)));

		// 4) Pause/Resume button
		pauseResumeIcon.setIconSize(12);
		pauseResumeBtn.setGraphic(pauseResumeIcon);
		pauseResumeBtn.getStyleClass().addAll("btn-pill", "details-action-btn", "log-pause-btn");
		pauseResumeBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		pauseResumeBtn.setCursor(javafx.scene.Cursor.HAND);
		pauseResumeBtn.setFocusTraversable(false);
		pauseResumeBtn.setTooltip(TooltipSupport.create("Pause or resume live log stream", pauseResumeBtn));
		pauseResumeBtn.setVisible(false);
		pauseResumeBtn.setManaged(false);
		// Acts only when the stream is STREAMING or PAUSED. Any other status leaves the button and
		// pill unchanged.
		pauseResumeBtn.setOnAction(e -> {
			LogStreamManager.StreamStatus status = streamManager.getStatus();
			if (status == LogStreamManager.StreamStatus.STREAMING) {
				streamManager.pause();
				pauseResumeBtn.setText("Resume");
				pauseResumeIcon.setIconCode(Feather.PLAY);
				streamStatusPill.setText("PAUSED");
				streamStatusPill.getStyleClass().removeAll("log-stream-live");
				streamStatusPill.getStyleClass().add("log-stream-paused");
			} else if (status == LogStreamManager.StreamStatus.PAUSED) {
				streamManager.resume();
				pauseResumeBtn.setText("Pause");
				pauseResumeIcon.setIconCode(Feather.PAUSE);
				streamStatusPill.setText("LIVE");
				streamStatusPill.getStyleClass().removeAll("log-stream-paused");
				streamStatusPill.getStyleClass().add("log-stream-live");
			}
		});

		// 5) Stream status pill
		streamStatusPill.getStyleClass().addAll("badge-status", "log-stream-badge", "log-stream-live");
		streamStatusPill.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		streamStatusPill.setVisible(false);
		streamStatusPill.setManaged(false);

		// 6) Grep Filter checkbox
		filterLinesBox.setSelected(false);
		filterLinesBox.getStyleClass().addAll("docker-live-logs-toggle", "log-pill-toggle");
		filterLinesBox.setCursor(javafx.scene.Cursor.HAND);
		filterLinesBox.setTooltip(TooltipSupport.create("Grep filter: only display lines containing the search text", filterLinesBox));
		filterLinesBox.selectedProperty().addListener((obs, ov, nv) -> refreshLogSearch());

		// 7) Word Wrap ToggleButton
		wrapLogsBtn.setGraphic(new FontIcon(Feather.CORNER_DOWN_LEFT));
		wrapLogsBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn", "details-wrap-btn");
		wrapLogsBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		wrapLogsBtn.setCursor(javafx.scene.Cursor.HAND);
		wrapLogsBtn.setFocusTraversable(false);
		wrapLogsBtn.setTooltip(TooltipSupport.create("Toggle Word Wrap", wrapLogsBtn));
		wrapLogsBtn.setSelected(true);
		// With wrap on, text fits the viewport width and the horizontal bar is hidden. With wrap
		// off, long lines keep their width and the bar appears as needed.
		wrapLogsBtn.selectedProperty().addListener((obs, ov, wrap) -> {
			logsScroll.setFitToWidth(wrap);
			logsScroll.setHbarPolicy(wrap ? ScrollPane.ScrollBarPolicy.NEVER : ScrollPane.ScrollBarPolicy.AS_NEEDED);
		});

		// 8) Logs streaming callbacks
		streamManager.setCallbacks(
				newLines -> {
					// New-lines callback: each line is joined with "\n", and the first line into
					// an empty buffer gets no leading separator, so "" plus ["a","b"] becomes
					// "a\nb". The view is rebuilt once per batch, not per line.
					for (String l : newLines) {
						logsContent += (logsContent.isEmpty() ? "" : "\n") + l;
					}
					refreshLogSearch();
				},
				() -> {
					// Clear callback: empties the buffer and rebuilds, which shows the "No logs
					// collected yet." placeholder.
					logsContent = "";
					refreshLogSearch();
				},
				() -> {
					// Scroll callback: jumps to the bottom unless the user has scrolled up and
					// paused following.
					if (!autoFollowPaused) {
						logsScroll.setVvalue(1.0);
					}
				}
		);

		// Download logs button
		downloadLogsBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		downloadLogsBtn.setCursor(javafx.scene.Cursor.HAND);
		downloadLogsBtn.setFocusTraversable(false);
		downloadLogsBtn.setTooltip(TooltipSupport.create("Download log to file (.log)", downloadLogsBtn));
		downloadLogsBtn.setOnAction(event -> downloadLogs());

		// Pop-out detached window logs button
		popoutLogsBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		popoutLogsBtn.setCursor(javafx.scene.Cursor.HAND);
		popoutLogsBtn.setFocusTraversable(false);
		popoutLogsBtn.setTooltip(TooltipSupport.create("Open Logs in Detached Window", popoutLogsBtn));
		popoutLogsBtn.setOnAction(event -> openPopoutLogsWindow());

		// Jump to bottom / Resume follow button
		jumpBottomBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		jumpBottomBtn.setCursor(javafx.scene.Cursor.HAND);
		jumpBottomBtn.setFocusTraversable(false);
		jumpBottomBtn.setTooltip(TooltipSupport.create("Jump to bottom / Resume Follow (End)", jumpBottomBtn));
		// Resumes following explicitly: clears the paused flag and its "Paused" warning look, then
		// scrolls to the bottom.
		jumpBottomBtn.setOnAction(event -> {
			autoFollowPaused = false;
			jumpBottomBtn.setText(null);
			jumpBottomBtn.getStyleClass().remove("btn-warning");
			logsScroll.setVvalue(1.0);
		});

		// Track manual scrolling in ScrollPane
		logsScroll.vvalueProperty().addListener((obs, oldVal, newVal) -> {
			if (newVal == null || !followLogsBox.isSelected()) {
				return;
			}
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
		});

		// Search Bar Setup
		logsSearchField.setPromptText("Search logs (Enter for next, Shift+Enter prev, Esc clear)...");
		logsSearchField.getStyleClass().add("log-search-input");
		// Every keystroke rebuilds the whole log view and resets the active match to the first
		// one.
		logsSearchField.textProperty().addListener((obs, oldValue, newValue) -> refreshLogSearch());
		// Enter steps forward and Shift+Enter steps back through matches. Escape clears the field,
		// and the text listener then rebuilds the view without highlights. The event is consumed
		// in both cases so it does not reach other handlers.
		logsSearchField.setOnKeyPressed(event -> {
			if (event.getCode() == javafx.scene.input.KeyCode.ENTER) {
				if (event.isShiftDown()) {
					gotoPreviousMatch();
				} else {
					gotoNextMatch();
				}
				event.consume();
			} else if (event.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
				logsSearchField.clear();
				event.consume();
			}
		});

		// Clear search query button (X) inside search input
		clearSearchQueryBtn.setCursor(javafx.scene.Cursor.HAND);
		clearSearchQueryBtn.setFocusTraversable(false);
		clearSearchQueryBtn.setTooltip(TooltipSupport.create("Clear search query (Esc)", clearSearchQueryBtn));
		clearSearchQueryBtn.getStyleClass().add("log-search-clear-btn");
		clearSearchQueryBtn.setVisible(false);
		clearSearchQueryBtn.setManaged(false);
		// The clear (X) button is shown and takes layout space only while the query is non-empty.
		logsSearchField.textProperty().addListener((obs, ov, nv) -> {
			boolean hasText = nv != null && !nv.isEmpty();
			clearSearchQueryBtn.setVisible(hasText);
			clearSearchQueryBtn.setManaged(hasText);
		});
		// Clearing returns focus to the field so the user can type a new query right away.
		clearSearchQueryBtn.setOnAction(event -> {
			logsSearchField.clear();
			logsSearchField.requestFocus();
		});

		FontIcon searchIcon = new FontIcon(Feather.SEARCH);
		searchIcon.setIconSize(13);
		searchIcon.getStyleClass().add("log-search-icon");
		
		HBox searchCapsule = new HBox(6, searchIcon, logsSearchField, clearSearchQueryBtn);
		searchCapsule.getStyleClass().add("log-search-capsule");
		searchCapsule.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		HBox.setHgrow(logsSearchField, Priority.ALWAYS);
		HBox.setHgrow(searchCapsule, Priority.ALWAYS);

		logsMatchesLabel.getStyleClass().addAll("log-search-badge", "badge-empty");
		logsMatchesLabel.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

		prevMatchBtn.setCursor(javafx.scene.Cursor.HAND);
		prevMatchBtn.setFocusTraversable(false);
		prevMatchBtn.setTooltip(TooltipSupport.create("Previous match (Shift+Enter)", prevMatchBtn));
		nextMatchBtn.setCursor(javafx.scene.Cursor.HAND);
		nextMatchBtn.setFocusTraversable(false);
		nextMatchBtn.setTooltip(TooltipSupport.create("Next match (Enter)", nextMatchBtn));
		
		prevMatchBtn.setOnAction(event -> gotoPreviousMatch());
		nextMatchBtn.setOnAction(event -> gotoNextMatch());
		clearLogsBtn.setCursor(javafx.scene.Cursor.HAND);
		clearLogsBtn.setFocusTraversable(false);
		clearLogsBtn.setTooltip(TooltipSupport.create("Clear view", clearLogsBtn));
		clearLogsBtn.setOnAction(event -> clearLogsView());

		HBox searchNavCluster = new HBox(0, prevMatchBtn, nextMatchBtn);
		searchNavCluster.getStyleClass().add("log-search-nav-group");
		searchNavCluster.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

		// Group quick tools
		HBox quickActionsBox = new HBox(6, wrapLogsBtn, jumpBottomBtn, downloadLogsBtn, popoutLogsBtn);
		quickActionsBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
		quickActionsBox.getStyleClass().add("log-quick-actions-box");

		// Containers for Toolbar 1 & 2
		HBox streamPills = new HBox(8, liveLogsBox, followLogsBox, pauseResumeBtn, streamStatusPill);
		streamPills.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		
		Region streamSpacer = new Region();
		HBox.setHgrow(streamSpacer, Priority.ALWAYS);

		// The spacer grows so the quick actions are pushed to the right edge of the stream
		// toolbar.
		HBox logsStreamBar = new HBox(10, tailLinesBox, streamPills, streamSpacer, quickActionsBox);
		logsStreamBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		logsStreamBar.getStyleClass().addAll("details-inline-controls", "details-toolbox", "log-stream-toolbar");

		HBox logsSearchBar = new HBox(8, searchCapsule, logsMatchesLabel, searchNavCluster, filterLinesBox, clearLogsBtn);
		logsSearchBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		logsSearchBar.getStyleClass().addAll("details-inline-controls", "details-toolbox", "log-search-toolbar");

		VBox logsControls = new VBox(6, logsStreamBar, logsSearchBar);
		logsControls.getStyleClass().add("log-toolbar-container");

		logsFlow.getStyleClass().add("details-log-flow");
		logsScroll.setContent(logsFlow);
		// The starting fit-to-width and NEVER hbar policy match wrapLogsBtn starting selected,
		// because its listener only runs on later changes.
		logsScroll.setFitToWidth(true);
		logsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		logsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		logsScroll.getStyleClass().add("details-log-scroll");
		VBox.setVgrow(logsScroll, Priority.ALWAYS);

		VBox logsPane = new VBox(8, logsControls, logsScroll);
		VBox.setVgrow(logsPane, Priority.ALWAYS);

		// Interactive Actions for Resource Health Tab
		restartRolloutBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
		restartRolloutBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		restartRolloutBtn.setCursor(javafx.scene.Cursor.HAND);
		restartRolloutBtn.setFocusTraversable(false);
		restartRolloutBtn.setTooltip(TooltipSupport.create("Trigger rolling restart of this workload", restartRolloutBtn));

		scaleBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
		scaleBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		scaleBtn.setCursor(javafx.scene.Cursor.HAND);
		scaleBtn.setFocusTraversable(false);
		scaleBtn.setTooltip(TooltipSupport.create("Scale workload replica count", scaleBtn));

		viewPodsBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
		viewPodsBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		viewPodsBtn.setCursor(javafx.scene.Cursor.HAND);
		viewPodsBtn.setFocusTraversable(false);
		viewPodsBtn.setTooltip(TooltipSupport.create("Filter pods belonging to this workload", viewPodsBtn));

		// Each action hands the current name to its consumer and does nothing while no consumer
		// has been set.
		restartRolloutBtn.setOnAction(e -> { if (onRestartRollout != null) onRestartRollout.accept(currentResourceName); });
		scaleBtn.setOnAction(e -> { if (onScale != null) onScale.accept(currentResourceName); });
		viewPodsBtn.setOnAction(e -> { if (onViewPods != null) onViewPods.accept(currentResourceName); });

		healthActionsBar.getChildren().addAll(restartRolloutBtn, scaleBtn, viewPodsBtn);
		healthActionsBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		healthActionsBar.setPadding(new Insets(0, 0, 8, 0));
		metricsCard.setPadding(new Insets(8, 12, 8, 12));
		metricsCard.getStyleClass().add("card-stat");

		VBox healthPane = new VBox(10, metricsCard, healthActionsBar, healthArea);
		VBox.setVgrow(healthArea, Priority.ALWAYS);
		VBox.setVgrow(healthPane, Priority.ALWAYS);

		// Setup Revisions TableView
		javafx.scene.layout.Region emptyPlaceholder = new javafx.scene.layout.Region();
		emptyPlaceholder.setVisible(false);
		revisionsTable.setPlaceholder(emptyPlaceholder);
		revisionsTable.setItems(revisionsData);
		revisionsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		revisionsTable.getStyleClass().add("workload-table");
		VBox.setVgrow(revisionsTable, Priority.ALWAYS);

		// Revision Column
		TableColumn<DeploymentRevisionRow, Number> revCol = new TableColumn<>("#");
		revCol.setPrefWidth(50);
		revCol.setCellValueFactory(data -> data.getValue().revisionProperty());
		revCol.setStyle("-fx-alignment: CENTER;");

		// Status Column
		TableColumn<DeploymentRevisionRow, Boolean> statusCol = new TableColumn<>("Status");
		statusCol.setPrefWidth(90);
		statusCol.setCellValueFactory(data -> data.getValue().activeProperty());
		statusCol.setStyle("-fx-alignment: CENTER;");
		// Each cell reuses one badge Label and restyles it as CURRENT or PAST, based on the row's
		// active flag.
		statusCol.setCellFactory(col -> new TableCell<>() {
			private final Label badge = new Label();
			@Override
			protected void updateItem(Boolean active, boolean empty) {
				super.updateItem(active, empty);
				if (empty || active == null) {
					setGraphic(null);
				} else if (active) {
					badge.setText("CURRENT");
					badge.setStyle("-fx-background-color: rgba(34, 197, 94, 0.15); -fx-text-fill: #22c55e; -fx-padding: 2 8; -fx-background-radius: 999; -fx-font-weight: bold; -fx-font-size: 11px;");
					setGraphic(badge);
				} else {
					badge.setText("PAST");
					badge.setStyle("-fx-background-color: rgba(148, 163, 184, 0.15); -fx-text-fill: #94a3b8; -fx-padding: 2 8; -fx-background-radius: 999; -fx-font-weight: bold; -fx-font-size: 11px;");
					setGraphic(badge);
				}
			}
		});

		// Image Column
		TableColumn<DeploymentRevisionRow, String> imgCol = new TableColumn<>("Image");
		imgCol.setPrefWidth(160);
		imgCol.setCellValueFactory(data -> data.getValue().imageProperty());

		// Age Column
		TableColumn<DeploymentRevisionRow, String> ageCol = new TableColumn<>("Age");
		ageCol.setPrefWidth(70);
		ageCol.setCellValueFactory(data -> data.getValue().ageProperty());
		ageCol.setStyle("-fx-alignment: CENTER;");

		// Change Cause Column
		TableColumn<DeploymentRevisionRow, String> causeCol = new TableColumn<>("Change Cause");
		causeCol.setPrefWidth(160);
		causeCol.setCellValueFactory(data -> data.getValue().changeCauseProperty());

		// Actions Column
		TableColumn<DeploymentRevisionRow, DeploymentRevisionRow> actionsCol = new TableColumn<>("Actions");
		actionsCol.setPrefWidth(150);
		actionsCol.setStyle("-fx-alignment: CENTER;");
		// The column's value is the row itself, wrapped in a read-only property, so the cell gets
		// the whole row for its buttons.
		actionsCol.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue()));
		actionsCol.setCellFactory(col -> new TableCell<>() {
			private final Button diffBtn = new Button("Diff", new FontIcon(Feather.FILE_TEXT));
			private final Button rollbackBtn = new Button("Rollback", new FontIcon(Feather.CORNER_UP_LEFT));
			private final HBox cellBox = new HBox(6, diffBtn, rollbackBtn);

			{
				diffBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
				diffBtn.setStyle("-fx-font-size: 11px; -fx-padding: 3 8;");
				rollbackBtn.getStyleClass().addAll("btn-pill", "btn-pill-primary");
				rollbackBtn.setStyle("-fx-font-size: 11px; -fx-padding: 3 8;");
				cellBox.setAlignment(Pos.CENTER);
			}

			@Override
			protected void updateItem(DeploymentRevisionRow item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setGraphic(null);
				} else {
					// The active revision cannot be rolled back to, so its Rollback button is
					// disabled.
					rollbackBtn.setDisable(item.isActive());
					// Handlers are reassigned on every updateItem because table cells are reused
					// across rows. Each closure captures the row this cell currently shows.
					rollbackBtn.setOnAction(e -> {
						if (onRollbackRevision != null) {
							onRollbackRevision.accept(currentResourceName, item);
						}
					});
					diffBtn.setOnAction(e -> {
						// The comparison target is the YAML of the first active revision in
						// allRevisions that carries one. If there is none, the text in the YAML
						// tab is used instead.
						String currentYaml = allRevisions.stream()
								.filter(DeploymentRevisionRow::isActive)
								.map(DeploymentRevisionRow::yaml)
								.filter(java.util.Objects::nonNull)
								.findFirst()
								.orElse(yamlArea.getText());
						
						String revYaml = item.yaml();
						// When a revision carries no YAML, a short summary of revision number,
						// image and change cause is diffed instead.
						if (revYaml == null || revYaml.isBlank()) {
							revYaml = "Revision " + item.revision() + " template\nImage: " + item.image() + "\nCause: " + item.changeCause();
						}
						
						// A blank current side is replaced by a label, so the dialog never shows
						// an empty right pane.
						YamlDiffDialog.show(
								"Revision " + item.revision() + " vs Current",
								revYaml,
								currentYaml.isBlank() ? "Current Active Revision" : currentYaml,
								null
						);
					});
					setGraphic(cellBox);
				}
			}
		});

		revisionsTable.getColumns().setAll(revCol, statusCol, imgCol, ageCol, causeCol, actionsCol);

		// Revisions Toolbar
		revisionsCountBadge.getStyleClass().addAll("badge-status", "log-stream-badge");
		revisionsCountBadge.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

		pauseRolloutBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
		pauseRolloutBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		pauseRolloutBtn.setCursor(javafx.scene.Cursor.HAND);
		pauseRolloutBtn.setFocusTraversable(false);
		pauseRolloutBtn.setTooltip(TooltipSupport.create("Pause rollout", pauseRolloutBtn));

		resumeRolloutBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
		resumeRolloutBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		resumeRolloutBtn.setCursor(javafx.scene.Cursor.HAND);
		resumeRolloutBtn.setFocusTraversable(false);
		resumeRolloutBtn.setTooltip(TooltipSupport.create("Resume rollout", resumeRolloutBtn));

		restartRevisionsBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
		restartRevisionsBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		restartRevisionsBtn.setCursor(javafx.scene.Cursor.HAND);
		restartRevisionsBtn.setFocusTraversable(false);
		restartRevisionsBtn.setTooltip(TooltipSupport.create("Restart rollout", restartRevisionsBtn));

		// Action Callbacks
		pauseRolloutBtn.setOnAction(e -> { if (onPauseRollout != null) onPauseRollout.accept(currentResourceName); });
		resumeRolloutBtn.setOnAction(e -> { if (onResumeRollout != null) onResumeRollout.accept(currentResourceName); });
		// The Restart button on this tab reuses the Health tab's onRestartRollout consumer, so
		// both buttons trigger the same action.
		restartRevisionsBtn.setOnAction(e -> { if (onRestartRollout != null) onRestartRollout.accept(currentResourceName); });

		Region revSpacer = new Region();
		HBox.setHgrow(revSpacer, Priority.ALWAYS);

		HBox revisionsToolbar = new HBox(8, revisionsCountBadge, revSpacer, restartRevisionsBtn, pauseRolloutBtn, resumeRolloutBtn);
		revisionsToolbar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		revisionsToolbar.setPadding(new Insets(0, 0, 8, 0));

		VBox revisionsPane = new VBox(8, revisionsToolbar, revisionsTable);
		VBox.setVgrow(revisionsPane, Priority.ALWAYS);

		// The first argument is the key that selectTab uses, for example selectTab("overview")
		// below and in clear().
		registerTab("overview", "Overview", Feather.INFO, overviewArea);
		registerTab("health", "Health & Rollout", Feather.ACTIVITY, healthPane);
		registerTab("revisions", "Revisions", Feather.CLOCK, revisionsPane);
		registerTab("logs", "Logs", Feather.TERMINAL, logsPane);
		registerTab("yaml", "YAML", Feather.FILE_TEXT, yamlArea);
		registerTab("activity", "Activity", Feather.LIST, activityArea);

		selectTab("overview");
		// Fills every tab with its "nothing selected" text, including the logs buffer, before any
		// workload is shown.
		showEmptyState();
	}

	/**
	 * Null becomes "" for the callbacks. A null or blank label shows the generic "Workload" title.
	 */
	public void setResourceName(String label) {
		this.currentResourceName = label == null ? "" : label;
		title.setText(label == null || label.isBlank() ? "Workload" : label);
	}

	public void showOverview(String text) {
		overviewArea.setText(text == null ? "" : text);
	}

	public void showHealth(String text) {
		healthArea.setText(text == null ? "" : text);
	}

	/**
	 * Values go straight to the two meters. The percentages and texts are not checked here.
	 */
	public void setResourceMetrics(double cpuPct, String cpuText, double memPct, String memText) {
		cpuMeter.setValues(cpuPct, cpuText);
		memMeter.setValues(memPct, memText);
	}

	public void showYaml(String text) {
		yamlArea.setText(text == null ? "" : text);
	}

	/**
	 * Replaces the whole buffer and rebuilds. The scroll to the bottom is deferred with runLater
	 * so it happens after layout has measured the new text; an immediate setVvalue would use the
	 * old content height.
	 */
	public void showLogs(String text) {
		this.logsContent = text == null ? "" : text;
		refreshLogSearch();
		if (!autoFollowPaused && (followLogsBox.isSelected() || liveLogsBox.isSelected())) {
			Platform.runLater(() -> logsScroll.setVvalue(1.0));
		}
	}

	/**
	 * Appends the text exactly as given, with no separator added, so callers must include their
	 * own line breaks. Null or empty input changes nothing.
	 */
	public void appendLogs(String text) {
		if (text == null || text.isEmpty()) {
			return;
		}
		this.logsContent += text;
		refreshLogSearch();
		if (!autoFollowPaused && (followLogsBox.isSelected() || liveLogsBox.isSelected())) {
			Platform.runLater(() -> logsScroll.setVvalue(1.0));
		}
	}

	public LogStreamManager getLogStreamManager() {
		return streamManager;
	}

	/**
	 * Goes through the stream manager rather than into logsContent directly. The line reaches the
	 * view only via the new-lines callback.
	 */
	public void streamLine(String line) {
		streamManager.append(line);
	}

	public void streamLines(java.util.List<String> lines) {
		streamManager.appendBatch(lines);
	}

	/**
	 * Returns 200 when the combo has no value.
	 */
	public int tailLines() {
		Integer val = tailLinesBox.getValue();
		return val == null ? 200 : val;
	}

	public boolean liveLogsEnabled() {
		return liveLogsBox.isSelected();
	}

	/**
	 * Setting a different value fires the Live listener, with the same streaming and option-change
	 * effects as a user click.
	 */
	public void setLiveLogs(boolean enabled) {
		liveLogsBox.setSelected(enabled);
	}

	public void setLogsOptionsListener(Runnable listener) {
		this.logsOptionsListener = listener;
	}

	public void setOnRestartRollout(Consumer<String> callback) {
		this.onRestartRollout = callback;
	}

	public void setOnScale(Consumer<String> callback) {
		this.onScale = callback;
	}

	public void setOnViewPods(Consumer<String> callback) {
		this.onViewPods = callback;
	}

	/**
	 * Stores a copy of the given list, or an empty list for null, and pushes it into the table and
	 * the count badge. Later changes to the caller's list do not affect the pane.
	 */
	public void setRevisions(java.util.List<DeploymentRevisionRow> revisions) {
		this.allRevisions = revisions != null ? new java.util.ArrayList<>(revisions) : new java.util.ArrayList<>();
		revisionsData.setAll(allRevisions);
		revisionsCountBadge.setText(allRevisions.size() + " Revisions");
	}

	public void setOnRollbackRevision(java.util.function.BiConsumer<String, DeploymentRevisionRow> callback) {
		this.onRollbackRevision = callback;
	}

	public void setOnPauseRollout(Consumer<String> callback) {
		this.onPauseRollout = callback;
	}

	public void setOnResumeRollout(Consumer<String> callback) {
		this.onResumeRollout = callback;
	}

	/**
	 * Appends one line with the platform line separator. Null or blank messages are ignored.
	 */
	public void log(String message) {
		if (message == null || message.isBlank()) {
			return;
		}
		activityArea.appendText(message + System.lineSeparator());
	}

	/**
	 * Restores the unselected state: title text, empty-state tab contents, no revisions, reset tab
	 * load state, and the Overview tab selected.
	 */
	public void clear() {
		setResourceName(null);
		showEmptyState();
		revisionsData.clear();
		allRevisions.clear();
		revisionsCountBadge.setText("0 Revisions");
		resetTabLoadState();
		selectTab("overview");
	}

	/**
	 * Central gate for the owner's options listener: skipped while suppressed or while no listener
	 * is set.
	 */
	private void fireLogsOptionsChanged() {
		if (suppressLogsOptionsEvents || logsOptionsListener == null) {
			return;
		}
		logsOptionsListener.run();
	}

	/**
	 * Clears only the local buffer and view. The stream manager is not touched, so live lines keep
	 * arriving afterwards.
	 */
	private void clearLogsView() {
		logsContent = "";
		refreshLogSearch();
	}

	/**
	 * Rebuilds the view for the current query, then makes the first match active if any exist.
	 * This means any content change, including a streamed batch, moves the selection back to match
	 * 1 and scrolls there.
	 */
	private void refreshLogSearch() {
		String query = logsSearchField.getText();
		rebuildLogsView(query);
		activeMatchIndex = logsMatchCount > 0 ? 0 : -1;
		
		if (logsMatchCount > 0) {
			selectMatch(activeMatchIndex);
		}
		updateLogSearchUi();
	}

	/**
	 * Wraps forward: with 3 matches, index 2 goes to 0.
	 */
	private void gotoNextMatch() {
		if (logsMatchCount <= 0) return;
		activeMatchIndex = (activeMatchIndex + 1) % logsMatchCount;
		selectMatch(activeMatchIndex);
		updateLogSearchUi();
	}

	/**
	 * Wraps backward: index 0, or -1, goes to the last match, so with 3 matches it goes to 2.
	 */
	private void gotoPreviousMatch() {
		if (logsMatchCount <= 0) return;
		activeMatchIndex = (activeMatchIndex <= 0) ? logsMatchCount - 1 : activeMatchIndex - 1;
		selectMatch(activeMatchIndex);
		updateLogSearchUi();
	}

	/**
	 * Out-of-range indices are ignored. Exactly one match node carries the active style class at a
	 * time.
	 */
	private void selectMatch(int targetIndex) {
		if (targetIndex < 0 || targetIndex >= logMatchNodes.size()) return;

		for (int i = 0; i < logMatchNodes.size(); i++) {
			Node node = logMatchNodes.get(i);
			node.getStyleClass().remove("details-log-match-active");
			if (i == targetIndex) {
				node.getStyleClass().add("details-log-match-active");
			}
		}

		Node active = logMatchNodes.get(targetIndex);
		// Scrolling waits for runLater because freshly added Text nodes may not have layout bounds
		// yet.
		Platform.runLater(() -> scrollToNode(logsScroll, logsFlow, active));
	}

	/**
	 * Places the target about 30% down the viewport. Example: flow 2000px tall, viewport 500px,
	 * match at y=800 gives (800 - 150) / (2000 - 500) ≈ 0.433. The result is clamped to 0..1, and
	 * nothing happens when the content fits the viewport.
	 */
	private void scrollToNode(ScrollPane scrollPane, TextFlow flow, Node target) {
		if (scrollPane == null || flow == null || target == null) {
			return;
		}
		javafx.geometry.Bounds nodeBounds = target.localToScene(target.getBoundsInLocal());
		javafx.geometry.Bounds flowBounds = flow.localToScene(flow.getBoundsInLocal());
		if (nodeBounds == null || flowBounds == null) {
			return;
		}

		double flowHeight = flow.getBoundsInLocal().getHeight();
		double viewportHeight = scrollPane.getViewportBounds().getHeight();
		if (flowHeight <= viewportHeight) {
			return;
		}

		// Both bounds are in scene coordinates, so their difference is the match's offset from the
		// top of the flow.
		double matchY = nodeBounds.getMinY() - flowBounds.getMinY();
		double target_v = Math.max(0.0, Math.min(1.0, (matchY - (viewportHeight * 0.30)) / (flowHeight - viewportHeight)));
		scrollPane.setVvalue(target_v);
	}

	/**
	 * Resets the children, match nodes and count, then regenerates them from logsContent. An empty
	 * buffer shows a placeholder Text that is not counted as a match.
	 */
	private void rebuildLogsView(String query) {
		logsFlow.getChildren().clear();
		logMatchNodes.clear();
		logsMatchCount = 0;

		if (logsContent == null || logsContent.isEmpty()) {
			javafx.scene.text.Text emptyText = new javafx.scene.text.Text("No logs collected yet.");
			emptyText.getStyleClass().add("log-line-default");
			logsFlow.getChildren().add(emptyText);
			return;
		}

		// \R splits on \n, \r\n and the other Unicode line breaks. String.split drops trailing
		// empty strings, so blank lines at the very end are not rendered.
		String[] lines = logsContent.split("\\R");
		String needle = query == null ? "" : query.trim();
		boolean hasSearch = !needle.isEmpty();
		// Grep filtering applies only when there is a non-blank query. With an empty search box
		// every line is shown, even if the filter box is checked.
		boolean filterActive = hasSearch && filterLinesBox.isSelected();

		for (String line : lines) {
			// Matching ignores case, and the query is trimmed, so "  Err " matches "ERROR".
			boolean match = hasSearch && line.toLowerCase().contains(needle.toLowerCase());

			// In "Grep Filter" mode, skip lines that do not match the needle.
			if (filterActive && !match) {
				continue;
			}

			// Without a search, each line becomes one Text styled by its detected level.
			if (!hasSearch) {
				javafx.scene.text.Text text = new javafx.scene.text.Text(line + "\n");
				text.getStyleClass().add(detectLogStyle(line));
				logsFlow.getChildren().add(text);
			} else {
				appendHighlightedLine(line, needle);
			}
		}
	}

	/**
	 * Splits a line into plain and highlighted runs, left to right, without overlaps. Example:
	 * "Error error" with needle "err" gives "Err"(match), "or ", "err"(match), "or\n", which is 2
	 * matches. With "aaa" and needle "aa" there is only 1 match.
	 */
	private void appendHighlightedLine(String line, String needle) {
		String lowerLine = line.toLowerCase();
		String lowerNeedle = needle.toLowerCase();
		int start = 0;
		int matchIndex = lowerLine.indexOf(lowerNeedle);
		while (matchIndex >= 0) {
			if (matchIndex > start) {
				javafx.scene.text.Text prefix = new javafx.scene.text.Text(line.substring(start, matchIndex));
				// Plain runs keep the whole line's level style. Match runs carry only the match
				// classes.
				prefix.getStyleClass().add(detectLogStyle(line));
				logsFlow.getChildren().add(prefix);
			}
			javafx.scene.text.Text match = new javafx.scene.text.Text(line.substring(matchIndex, matchIndex + needle.length()));
			match.getStyleClass().addAll("details-log-match", "log-match");
			logsFlow.getChildren().add(match);
			logMatchNodes.add(match);
			logsMatchCount++;
			// Searching resumes after the end of this match, which is why matches never overlap.
			start = matchIndex + needle.length();
			matchIndex = lowerLine.indexOf(lowerNeedle, start);
		}
		if (start < line.length()) {
			javafx.scene.text.Text suffix = new javafx.scene.text.Text(line.substring(start) + "\n");
			suffix.getStyleClass().add(detectLogStyle(line));
			logsFlow.getChildren().add(suffix);
		} else {
			// When the line ends on a match, a bare newline Text still ends the line in the flow.
			logsFlow.getChildren().add(new javafx.scene.text.Text("\n"));
		}
	}

	/**
	 * Checks run in fixed order, error then warn then debug then info, so the first hit wins.
	 * "WARN: request failed" is styled as an error because "FAIL" is tested first. Blank lines get
	 * the default style.
	 */
	private String detectLogStyle(String line) {
		if (line == null || line.isBlank()) return "log-line-default";
		String up = line.toUpperCase();
		if (up.contains("ERROR") || up.contains("FATAL") || up.contains("EXCEPTION") || up.contains("FAIL")) {
			return "log-line-error";
		}
		if (up.contains("WARN") || up.contains("WARNING")) {
			return "log-line-warn";
		}
		if (up.contains("DEBUG") || up.contains("TRACE")) {
			return "log-line-debug";
		}
		if (up.contains("INFO")) {
			return "log-line-info";
		}
		return "log-line-default";
	}

	/**
	 * Three states: no query shows "0 matches" with the empty style; a query with no hits shows "0
	 * matches" with the none style; otherwise the label shows "active / total", e.g. "2 / 5".
	 * Navigation buttons are enabled only when there are at least two matches.
	 */
	private void updateLogSearchUi() {
		String query = logsSearchField.getText();
		boolean hasQuery = query != null && !query.trim().isEmpty();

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
			logsMatchesLabel.setText((activeMatchIndex + 1) + " / " + logsMatchCount);
			logsMatchesLabel.getStyleClass().add("badge-found");
			prevMatchBtn.setDisable(logsMatchCount <= 1);
			nextMatchBtn.setDisable(logsMatchCount <= 1);
		}
	}

	private void downloadLogs() {
		// Saves the full buffer, not only the lines shown under a grep filter. Nothing happens
		// when the buffer is empty.
		if (logsContent == null || logsContent.isEmpty()) return;
		javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
		chooser.setTitle("Save Workload Logs");
		chooser.setInitialFileName("workload-" + System.currentTimeMillis() + ".log");
		chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Log Files (*.log)", "*.log"));

		// The dialog gets an owner window only when the pane is attached to a scene. A cancelled
		// dialog returns null and nothing is written.
		java.io.File file = chooser.showSaveDialog(getScene() != null ? getScene().getWindow() : null);
		if (file != null) {
			try {
				Files.writeString(file.toPath(), logsContent);
			} catch (java.io.IOException ex) {
				Toast.show("Failed to save logs: " + ex.getMessage());
			}
		}
	}

	private void openPopoutLogsWindow() {
		// Pop-out requires a non-blank resource name and otherwise shows a toast instead.
		if (currentResourceName == null || currentResourceName.isBlank()) {
			Toast.show("No active workload selected for log pop-out.");
			return;
		}
		DetachedLogsWindow.openFromFlow(
				"Live Workload Logs: " + currentResourceName,
				"Workload Logs: " + currentResourceName,
				logsFlow
		);
	}

	/**
	 * Shared look for the small toolbar icon buttons: 13px icon, hand cursor, and no keyboard
	 * focus. It reads no instance state, so field initializers can use it.
	 */
	private Button iconButton(Feather icon) {
		Button btn = new Button();
		FontIcon t = new FontIcon(icon);
		t.setIconSize(13);
		btn.setGraphic(t);
		btn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
		btn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		btn.setCursor(javafx.scene.Cursor.HAND);
		btn.setFocusTraversable(false);
		return btn;
	}

	/**
	 * Non-editable, word-wrapping text area that grows vertically when placed in a VBox.
	 */
	private TextArea readonly() {
		TextArea area = new TextArea();
		area.setEditable(false);
		area.setWrapText(true);
		area.getStyleClass().add("details-text");
		VBox.setVgrow(area, Priority.ALWAYS);
		return area;
	}

	private void showEmptyState() {
		overviewArea.setText("""
				No workload is selected.

				Choose a workload row to inspect:
				- rollout readiness
				- controller health
				- live container logs
				- manifest YAML
				- recent management activity
				""");
		healthArea.setText("""
				Health summary will appear here after you select a workload.

				This tab focuses on:
				- backing pod state
				- restart pressure
				- controller convergence
				""");
		// The hint is placed in the log buffer itself, so it is rendered, styled and searchable
		// like an ordinary log line until real logs replace it.
		logsContent = "Select a workload to stream aggregated controller and pod logs.";
		refreshLogSearch();
		yamlArea.setText("Select a workload to load its manifest YAML.");
		activityArea.setText("Workload commands and activity will appear here after selection.");
	}

}
