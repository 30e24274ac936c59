/*
 * Shows one cluster node in a tabbed details pane: an actions bar, an overview made of condition
 * cards, a capacity grid and a taints table, plus read-only text tabs. The constructor builds the
 * actions bar, then the overview cards and the taints table, wraps them in a scroll pane,
 * registers six tabs and resets everything to placeholders. Callers push data in through setNode,
 * setSchedulingStatus, setConditions, setTaints, setCapacitySpecs and the show methods. Button
 * clicks go back out through four Consumer callbacks, each given the node name last stored by
 * setNode. Every method changes JavaFX controls, so calls belong on the FX application thread.
 */
package com.jalvezo.studio.view.modules.cluster.nodes;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Node details pane.
 *
 * Layout: actions bar with scheduling status badge + quick-actions (Cordon,
 * Uncordon, Drain, View Pods), conditions matrix, capacity grid,
 * taints table, and detailed tabs (Health, Usage, YAML, Join Node, Activity).
 */
public class NodeDetailsPane extends AbstractDetailsPane {

    /**
     * One condition rendered as a card by setConditions, where type and status together decide
     * whether the card is styled as healthy or failing.
     */
    public record NodeConditionItem(String type, String status, String reason, String message) {}
    /**
     * One taint row backing taintsTable; each of the three columns reads one component through its
     * cell value factory.
     */
    public record NodeTaintItem(String key, String value, String effect) {}

    // Hero Actions & Status
    private final HBox nodeActionsBar = new HBox(8.0);
    /**
     * The initial text is replaced by IDLE when the constructor calls showEmptyState, and
     * afterwards only setSchedulingStatus and showEmptyState change its text and badge class.
     */
    private final Label schedulingPill = new Label("SCHEDULABLE");
    private final Button cordonBtn = new Button("Cordon", new FontIcon(Feather.SLASH));
    private final Button uncordonBtn = new Button("Uncordon", new FontIcon(Feather.CHECK_CIRCLE));
    private final Button drainBtn = new Button("Drain Node", new FontIcon(Feather.ALERT_TRIANGLE));
    private final Button viewPodsBtn = new Button("View Pods on Node", new FontIcon(Feather.BOX));

    // Overview section elements
    private final VBox overviewRoot = new VBox(14.0);
    /**
     * Holds one card per condition; setConditions rebuilds its children from scratch on every
     * call.
     */
    private final HBox conditionsMatrix = new HBox(10.0);
    /**
     * The dash marks a value not yet reported; setCapacitySpecs keeps it when given null, and
     * showEmptyState puts it back.
     */
    private final Label cpuCapacityLabel = new Label("—");
    private final Label cpuAllocatableLabel = new Label("—");
    private final Label memCapacityLabel = new Label("—");
    private final Label memAllocatableLabel = new Label("—");
    private final Label podsCapacityLabel = new Label("—");
    private final Label kubeletVersionLabel = new Label("—");
    private final Label osImageLabel = new Label("—");
    private final Label kernelVersionLabel = new Label("—");
    private final Label runtimeLabel = new Label("—");

    // Taints table
    private final ObservableList<NodeTaintItem> taintsData = FXCollections.observableArrayList();
    /**
     * The table is bound to taintsData, so setTaints and showEmptyState change rows by mutating
     * that list rather than swapping the table's items.
     */
    private final TableView<NodeTaintItem> taintsTable = new TableView<>(taintsData);
    private final Label taintsPlaceholder = new Label("No taints configured on this node.");

    // Tabs text areas
    private final TextArea overviewRawArea = readonly();
    /**
     * readonly() runs during field initialization, before the constructor body, so these areas
     * already exist when registerTab receives them.
     */
    private final TextArea healthArea = readonly();
    private final TextArea usageArea = readonly();
    private final TextArea yamlArea = readonly();
    private final TextArea joinArea = readonly();
    private final TextArea activityArea = readonly();

    // Callbacks
    private Consumer<String> onCordon;
    /**
     * Callbacks start as null; each button handler checks for null, so a click before a callback
     * is set does nothing.
     */
    private Consumer<String> onUncordon;
    private Consumer<String> onDrain;
    private Consumer<String> onViewPods;

    /**
     * Never null, because setNode maps null to the empty string; callbacks therefore receive ""
     * when no node has been set.
     */
    private String currentNodeName = "";

    public NodeDetailsPane() {
        title.setText("Node");

        setupActionsBar();

        // 1. Construct Overview Tab Layout
        setupOverviewTab();
        setupTaintsTable();

        // 2. Assemble Tabs
        VBox overviewContainer = new VBox(12.0, nodeActionsBar, overviewRoot);
        overviewContainer.setPadding(new Insets(10.0));
        // Lets the overview cards take whatever height the container has left below the actions
        // bar.
        VBox.setVgrow(overviewRoot, Priority.ALWAYS);

        ScrollPane overviewScroll = new ScrollPane(overviewContainer);
        // Fit-to-width makes the content follow the scroll pane's width, so the cards stretch
        // sideways and only vertical scrolling is needed.
        overviewScroll.setFitToWidth(true);
        overviewScroll.getStyleClass().add("details-scroll-pane");

        // The first argument is the key that selectTab uses, as in the call below.
        registerTab("overview", "Overview & Conditions", Feather.INFO, overviewScroll);
        registerTab("health", "Health", Feather.ACTIVITY, healthArea);
        registerTab("usage", "Usage", Feather.BAR_CHART_2, usageArea);
        registerTab("yaml", "YAML", Feather.FILE_TEXT, yamlArea);
        registerTab("join", "Join Node", Feather.LINK, joinArea);
        registerTab("activity", "Activity", Feather.LIST, activityArea);

        selectTab("overview");
        // Runs last so a fresh pane shows the same placeholder state that clear() restores.
        showEmptyState();
    }

    private void setupActionsBar() {
        // Scheduling status Pill
        schedulingPill.getStyleClass().addAll("badge", "badge-success");
        // Using the preferred size as the minimum stops the pill and buttons from being squeezed
        // and truncated when the bar gets narrow.
        schedulingPill.setMinWidth(Region.USE_PREF_SIZE);

        // Action buttons
        cordonBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        cordonBtn.setMinWidth(Region.USE_PREF_SIZE);
        cordonBtn.setCursor(Cursor.HAND);
        // Keeps keyboard focus off the action buttons so tab traversal skips them.
        cordonBtn.setFocusTraversable(false);
        cordonBtn.setTooltip(TooltipSupport.create("Mark node as unschedulable (cordon)", cordonBtn));

        uncordonBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        uncordonBtn.setMinWidth(Region.USE_PREF_SIZE);
        uncordonBtn.setCursor(Cursor.HAND);
        uncordonBtn.setFocusTraversable(false);
        uncordonBtn.setTooltip(TooltipSupport.create("Mark node as schedulable (uncordon)", uncordonBtn));

        drainBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        drainBtn.setMinWidth(Region.USE_PREF_SIZE);
        drainBtn.setCursor(Cursor.HAND);
        drainBtn.setFocusTraversable(false);
        drainBtn.setTooltip(TooltipSupport.create("Evict pods to safely drain this node", drainBtn));

        viewPodsBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        viewPodsBtn.setMinWidth(Region.USE_PREF_SIZE);
        viewPodsBtn.setCursor(Cursor.HAND);
        viewPodsBtn.setFocusTraversable(false);
        viewPodsBtn.setTooltip(TooltipSupport.create("Filter pods running on this node", viewPodsBtn));

        // Each handler reads currentNodeName when clicked, not when wired, so it acts on the node
        // most recently passed to setNode, or on "" once clear() has run.
        cordonBtn.setOnAction(e -> { if (onCordon != null) onCordon.accept(currentNodeName); });
        uncordonBtn.setOnAction(e -> { if (onUncordon != null) onUncordon.accept(currentNodeName); });
        drainBtn.setOnAction(e -> { if (onDrain != null) onDrain.accept(currentNodeName); });
        viewPodsBtn.setOnAction(e -> { if (onViewPods != null) onViewPods.accept(currentNodeName); });

        Region spacer = new Region();
        // The spacer grows to take all spare width, keeping the pill at the left and pushing the
        // four buttons to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        nodeActionsBar.getChildren().addAll(schedulingPill, spacer, cordonBtn, uncordonBtn, drainBtn, viewPodsBtn);
        nodeActionsBar.setAlignment(Pos.CENTER_LEFT);
        nodeActionsBar.setPadding(new Insets(0, 0, 8, 0));
    }

    private void setupOverviewTab() {
        overviewRoot.getStyleClass().add("node-overview-container");

        // Section 1: Conditions Matrix Card
        VBox conditionsSection = new VBox(8.0);
        conditionsSection.getStyleClass().add("storage-hero-card");
        Label conditionsTitle = new Label("NODE CONDITIONS MATRIX");
        conditionsTitle.getStyleClass().add("storage-hero-title");

        conditionsMatrix.setAlignment(Pos.CENTER_LEFT);
        conditionsMatrix.setSpacing(10.0);
        conditionsSection.getChildren().addAll(conditionsTitle, conditionsMatrix);

        // Section 2: Capacity and Info Card
        VBox capacitySection = new VBox(8.0);
        capacitySection.getStyleClass().add("storage-hero-card");
        Label capacityTitle = new Label("CAPACITY & SYSTEM SPECIFICATIONS");
        capacityTitle.getStyleClass().add("storage-hero-title");

        // Four columns: columns 0 and 1 hold label/value pairs for resources, columns 2 and 3 hold
        // label/value pairs for node software.
        javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
        grid.setHgap(20.0);
        grid.setVgap(10.0);

        // Left column elements
        grid.add(createFieldLabel("CPU Allocatable / Capacity"), 0, 0);
        // Allocatable is placed before capacity, so if cpuAlloc is "3800m" and cpuCap is "4" the
        // row reads 3800m / 4.
        HBox cpuBox = new HBox(6.0, cpuAllocatableLabel, new Label("/"), cpuCapacityLabel);
        cpuAllocatableLabel.getStyleClass().add("storage-field-value");
        cpuCapacityLabel.getStyleClass().add("storage-field-value");
        grid.add(cpuBox, 1, 0);

        grid.add(createFieldLabel("Memory Allocatable / Capacity"), 0, 1);
        HBox memBox = new HBox(6.0, memAllocatableLabel, new Label("/"), memCapacityLabel);
        memAllocatableLabel.getStyleClass().add("storage-field-value");
        memCapacityLabel.getStyleClass().add("storage-field-value");
        grid.add(memBox, 1, 1);

        grid.add(createFieldLabel("Max Pods Capacity"), 0, 2);
        podsCapacityLabel.getStyleClass().add("storage-field-value");
        grid.add(podsCapacityLabel, 1, 2);

        // Right column elements
        grid.add(createFieldLabel("Kubelet Version"), 2, 0);
        kubeletVersionLabel.getStyleClass().add("storage-field-value");
        grid.add(kubeletVersionLabel, 3, 0);

        grid.add(createFieldLabel("OS Image"), 2, 1);
        osImageLabel.getStyleClass().add("storage-field-value");
        grid.add(osImageLabel, 3, 1);

        grid.add(createFieldLabel("Container Runtime"), 2, 2);
        runtimeLabel.getStyleClass().add("storage-field-value");
        grid.add(runtimeLabel, 3, 2);

        capacitySection.getChildren().addAll(capacityTitle, grid);

        // Section 3: Taints Card
        VBox taintsSection = new VBox(8.0);
        taintsSection.getStyleClass().add("storage-hero-card");
        Label taintsTitle = new Label("NODE TAINTS & SCHEDULING TOLERATIONS");
        taintsTitle.getStyleClass().add("storage-hero-title");
        taintsSection.getChildren().addAll(taintsTitle, taintsTable);

        overviewRoot.getChildren().addAll(conditionsSection, capacitySection, taintsSection);
    }

    private void setupTaintsTable() {
        taintsTable.getStyleClass().addAll("resource-table", "data-table");
        taintsTable.setPrefHeight(130.0);
        // The constrained policy makes the three columns fill the table width instead of leaving
        // an empty filler column.
        taintsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<NodeTaintItem, String> keyCol = new TableColumn<>("Taint Key");
        keyCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().key()));
        keyCol.setPrefWidth(180);

        TableColumn<NodeTaintItem, String> valCol = new TableColumn<>("Value");
        valCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().value()));
        valCol.setPrefWidth(120);

        TableColumn<NodeTaintItem, String> effectCol = new TableColumn<>("Effect");
        effectCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().effect()));
        effectCol.setPrefWidth(140);
        effectCol.setStyle("-fx-alignment: CENTER;");
        // The Effect column shows each value as a warning badge graphic instead of plain cell
        // text.
        effectCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as rows scroll or data changes, so empty cells must drop their
                // text and graphic or they would keep showing a stale badge.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // A new badge label is built on every update, and setText is never called
                    // here, so only the badge is visible.
                    Label badge = new Label(item);
                    badge.getStyleClass().addAll("badge", "badge-warning");
                    setGraphic(badge);
                    setAlignment(Pos.CENTER);
                }
            }
        });

        taintsTable.getColumns().addAll(java.util.List.of(keyCol, valCol, effectCol));
        taintsPlaceholder.getStyleClass().add("details-empty-state-label");
        // TableView shows this label whenever taintsData is empty, which covers both a node
        // without taints and the empty state.
        taintsTable.setPlaceholder(taintsPlaceholder);
    }

    private Label createFieldLabel(String text) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add("storage-field-label");
        return lbl;
    }

    /**
     * Sets active node metadata.
     */
    public void setNode(String node) {
        // For "worker-1" the title becomes "Node — worker-1"; a null or blank name shows just
        // "Node", though a blank name is still stored as given.
        this.currentNodeName = node == null ? "" : node;
        title.setText(node == null || node.isBlank() ? "Node" : "Node — " + node);
    }

    /**
     * Configures scheduling status label state.
     */
    public void setSchedulingStatus(boolean schedulable) {
        // Removing all three variants first leaves exactly one badge class afterwards, whatever
        // the previous state was, including badge-info from showEmptyState.
        schedulingPill.getStyleClass().removeAll("badge-success", "badge-warning", "badge-info");
        if (schedulable) {
            schedulingPill.setText("SCHEDULABLE");
            schedulingPill.getStyleClass().add("badge-success");
            // Exactly one of Cordon and Uncordon is enabled at a time; Drain and View Pods are not
            // changed here.
            cordonBtn.setDisable(false);
            uncordonBtn.setDisable(true);
        } else {
            schedulingPill.setText("CORDONED");
            schedulingPill.getStyleClass().add("badge-warning");
            cordonBtn.setDisable(true);
            uncordonBtn.setDisable(false);
        }
    }

    /**
     * Populates Node Conditions Matrix with condition status cards.
     */
    public void setConditions(java.util.List<NodeConditionItem> conditions) {
        // Clearing first makes each call replace the previous cards instead of adding to them.
        conditionsMatrix.getChildren().clear();
        // Null and empty lists both show a single message label instead of any cards.
        if (conditions == null || conditions.isEmpty()) {
            conditionsMatrix.getChildren().add(new Label("No condition telemetry reported."));
            return;
        }

        for (NodeConditionItem cond : conditions) {
            VBox card = new VBox(4.0);
            card.getStyleClass().add("storage-hero-card");
            card.setPrefWidth(130.0);
            card.setAlignment(Pos.CENTER);

            boolean isGood;
            // Ready is the only type where True is healthy: Ready/True and MemoryPressure/False
            // give success styling, while MemoryPressure/True does not. Any status other than the
            // expected word, for example Unknown, counts as not healthy, and both comparisons
            // ignore case.
            if ("Ready".equalsIgnoreCase(cond.type())) {
                isGood = "True".equalsIgnoreCase(cond.status());
            } else {
                // For all other conditions (e.g. pressure), good state is "False"
                isGood = "False".equalsIgnoreCase(cond.status());
            }

            Label statusBadge = new Label(cond.type());
            statusBadge.getStyleClass().add("badge");
            statusBadge.getStyleClass().add(isGood ? "badge-success" : "badge-danger");

            Label statusVal = new Label(cond.status());
            statusVal.getStyleClass().add("storage-hero-value");
            // The inline style overrides the stylesheet's text fill for this label only, choosing
            // between two fixed styles by isGood.
            statusVal.setStyle(isGood ? "-fx-text-fill: #16a34a; -fx-font-weight: bold;" : "-fx-text-fill: #ef4444; -fx-font-weight: bold;");

            Label reasonLbl = new Label(cond.reason());
            reasonLbl.getStyleClass().add("details-meta-hint");
            // Capping the reason below the card's preferred width of 130 keeps long reasons from
            // widening the card.
            reasonLbl.setMaxWidth(120.0);

            card.getChildren().addAll(statusBadge, statusVal, reasonLbl);
            conditionsMatrix.getChildren().add(card);
        }
    }

    /**
     * Populates Taints table.
     */
    public void setTaints(java.util.List<NodeTaintItem> taints) {
        // setAll swaps in all rows in one change; null becomes an empty list, which brings up the
        // table placeholder.
        taintsData.setAll(taints != null ? taints : java.util.List.of());
    }

    /**
     * Sets capacity attributes; null values leave the current text unchanged.
     */
    public void setCapacitySpecs(String cpuCap, String cpuAlloc, String memCap, String memAlloc,
                                 String podsCap, String kubeletVer, String osImg, String containerRuntime) {
        // Each field is updated independently, so a caller can refresh only some values by passing
        // null for the rest; showEmptyState is the only place that resets them to the dash.
        if (cpuCap != null) cpuCapacityLabel.setText(cpuCap);
        if (cpuAlloc != null) cpuAllocatableLabel.setText(cpuAlloc);
        if (memCap != null) memCapacityLabel.setText(memCap);
        if (memAlloc != null) memAllocatableLabel.setText(memAlloc);
        if (podsCap != null) podsCapacityLabel.setText(podsCap);
        if (kubeletVer != null) kubeletVersionLabel.setText(kubeletVer);
        if (osImg != null) osImageLabel.setText(osImg);
        if (containerRuntime != null) runtimeLabel.setText(containerRuntime);
    }

    // ── Tab Content ──────────────────────────────────────────────────

    public void showOverview(String text) { overviewRawArea.setText(text == null ? "" : text); }
    /**
     * Each show method replaces the tab's whole text rather than appending, and null clears the
     * area.
     */
    public void showHealth(String text) { healthArea.setText(text == null ? "" : text); }
    public void showUsage(String text) { usageArea.setText(text == null ? "" : text); }
    public void showYaml(String text) { yamlArea.setText(text == null ? "" : text); }
    public void showJoinInstructions(String text) { joinArea.setText(text == null ? "" : text); }

    public void log(String msg) {
        // Null and blank messages are dropped; every other message gets the platform line
        // separator, so activity builds up until showEmptyState empties it.
        if (msg == null || msg.isBlank()) return;
        activityArea.appendText(msg + System.lineSeparator());
    }

    /**
     * Restores placeholders, resets the base class's per-tab load state and switches back to the
     * overview tab.
     */
    public void clear() {
        title.setText("Node");
        currentNodeName = "";
        showEmptyState();
        resetTabLoadState();
        selectTab("overview");
    }

    /**
     * Puts the badge in its neutral IDLE style and resets every value, table and text area; button
     * enablement and currentNodeName are left as they are.
     */
    private void showEmptyState() {
        schedulingPill.setText("IDLE");
        schedulingPill.getStyleClass().removeAll("badge-success", "badge-warning", "badge-info");
        schedulingPill.getStyleClass().add("badge-info");

        conditionsMatrix.getChildren().clear();
        taintsData.clear();
        cpuCapacityLabel.setText("—");
        cpuAllocatableLabel.setText("—");
        memCapacityLabel.setText("—");
        memAllocatableLabel.setText("—");
        podsCapacityLabel.setText("—");
        kubeletVersionLabel.setText("—");
        osImageLabel.setText("—");
        runtimeLabel.setText("—");

        overviewRawArea.setText("Select a node to inspect details.");
        healthArea.setText("Select a node to inspect health posture.");
        usageArea.setText("Select a node to inspect usage.");
        yamlArea.setText("Select a node and open YAML to inspect manifest.");
        joinArea.setText("Select a node to view join instructions.");
        activityArea.setText("");
    }

    /**
     * Builds the shared read-only, wrapping text area used by each tab; the vertical grow hint
     * applies when the area is placed inside a VBox.
     */
    private TextArea readonly() {
        TextArea ta = new TextArea();
        ta.setEditable(false);
        ta.setWrapText(true);
        ta.getStyleClass().add("details-text");
        VBox.setVgrow(ta, Priority.ALWAYS);
        return ta;
    }

    // ── Callback Bindings ────────────────────────────────────────────

    public void setOnCordon(Consumer<String> onCordon) { this.onCordon = onCordon; }
    /**
     * Each setter replaces any earlier callback, and passing null makes the matching button do
     * nothing.
     */
    public void setOnUncordon(Consumer<String> onUncordon) { this.onUncordon = onUncordon; }
    public void setOnDrain(Consumer<String> onDrain) { this.onDrain = onDrain; }
    public void setOnViewPods(Consumer<String> onViewPods) { this.onViewPods = onViewPods; }
    /**
     * Returns the empty string until setNode has been called with a non-null name.
     */
    public String getCurrentNodeName() { return currentNodeName; }
}
