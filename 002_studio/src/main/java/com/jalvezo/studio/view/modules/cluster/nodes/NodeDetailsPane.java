/*
 * Read-only details view for one node, built on the shared details pane. Six wrapped, non-editable
 * text areas are registered as keyed tabs and filled through the show methods, while log appends
 * to the activity area. Construction and clear both leave placeholder text, the title "Node" and
 * the overview tab selected. The tab key strings must match the keys callers pass when selecting
 * tabs or attaching loaders.
 */
package com.jalvezo.studio.view.modules.cluster.nodes;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class NodeDetailsPane extends AbstractDetailsPane {

    /**
     * Field initializers run before the constructor body, so every area already exists, with the
     * same readonly() setup, when registerTab receives it.
     */
    private final TextArea overviewArea = readonly();
    private final TextArea healthArea = readonly();
    private final TextArea usageArea = readonly();
    private final TextArea yamlArea = readonly();
    private final TextArea joinArea = readonly();
    private final TextArea activityArea = readonly();

    public NodeDetailsPane() {
        title.setText("Node");
        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("health", "Health", "fas-heartbeat", healthArea);
        registerTab("usage", "Usage", "fas-chart-line", usageArea);
        registerTab("yaml", "YAML", "fas-file-code", yamlArea);
        registerTab("join", "Join Node", "fas-link", joinArea);
        registerTab("activity", "Activity", "fas-list", activityArea);
        selectTab("overview");
        showEmptyState();
    }

    public void setNode(String nodeName) {
        // A null or blank name falls back to the plain title; otherwise a name such as "worker-1"
        // gives "Node — worker-1".
        title.setText(nodeName == null || nodeName.isBlank() ? "Node" : "Node — " + nodeName);
    }

    public void showOverview(String text) {
        // Null is written as an empty area rather than passed to setText; the other show methods
        // follow the same rule.
        overviewArea.setText(text == null ? "" : text);
    }

    public void showHealth(String text) {
        healthArea.setText(text == null ? "" : text);
    }

    public void showUsage(String text) {
        usageArea.setText(text == null ? "" : text);
    }

    public void showYaml(String text) {
        yamlArea.setText(text == null ? "" : text);
    }

    public void showJoinInstructions(String text) {
        joinArea.setText(text == null ? "" : text);
    }

    public void log(String message) {
        // Null or blank messages are dropped; others are appended with the platform line
        // separator, so the activity area keeps one entry per line instead of being replaced.
        if (message == null || message.isBlank()) {
            return;
        }
        activityArea.appendText(message + System.lineSeparator());
    }

    public void clear() {
        title.setText("Node");
        // Placeholders are restored in every area, including the activity log, before the per-tab
        // load state is reset and the overview is reselected.
        showEmptyState();
        resetTabLoadState();
        selectTab("overview");
    }

    private TextArea readonly() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("details-text");
        // Lets the area take the spare vertical space when it is placed in a VBox.
        VBox.setVgrow(area, Priority.ALWAYS);
        return area;
    }

    private void showEmptyState() {
        overviewArea.setText("""
                No node is selected.

                Choose a node row to inspect:
                - readiness and role
                - health and pressure signals
                - live usage snapshot
                - manifest YAML and join guidance
                """);
        healthArea.setText("Select a node to load health and pressure signals.");
        usageArea.setText("Select a node to load its current resource usage.");
        yamlArea.setText("Select a node to load its manifest YAML.");
        joinArea.setText("Select a node to load cluster join guidance.");
        activityArea.setText("Node commands and activity will appear here after selection.");
    }
}
