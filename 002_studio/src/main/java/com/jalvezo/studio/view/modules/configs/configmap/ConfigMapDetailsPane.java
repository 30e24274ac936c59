/*
 * Details pane for a selected ConfigMap, with three read-only text tabs for overview, YAML and
 * activity. Callers set the title with setConfigMap and fill the tabs through showOverview,
 * showYaml and log. clear returns the pane to the placeholder state shown after construction.
 */
package com.jalvezo.studio.view.modules.configs.configmap;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ConfigMapDetailsPane extends AbstractDetailsPane {

    /**
     * Each tab gets its own read-only, wrapping text area that grows vertically.
     */
    private final TextArea overviewArea = readonly();
    private final TextArea yamlArea = readonly();
    private final TextArea activityArea = readonly();

    public ConfigMapDetailsPane() {
        title.setText("ConfigMap");

        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("yaml", "YAML", "fas-code", yamlArea);
        registerTab("activity", "Activity", "fas-stream", activityArea);

        selectTab("overview");
        showEmptyState();
    }

    public void setConfigMap(String configMapName) {
        title.setText("ConfigMap: " + configMapName);
    }

    public void showOverview(String text) {
        overviewArea.setText(text == null ? "" : text);
    }

    public void showYaml(String yaml) {
        yamlArea.setText(yaml == null ? "" : yaml);
    }

    public void log(String message) {
        // Null or blank messages are ignored; others are appended with a line separator, so
        // activity builds up until clear replaces it with the placeholder.
        if (message == null || message.isBlank()) {
            return;
        }
        activityArea.appendText(message + System.lineSeparator());
    }

    public void clear() {
        title.setText("ConfigMap");
        showEmptyState();
        // Matches the constructor's starting state, and also resets the inherited per-tab load
        // state before returning to the overview tab.
        resetTabLoadState();
        selectTab("overview");
    }

    public void selectOverview() {
        selectTab("overview");
    }

    private TextArea readonly() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        VBox.setVgrow(area, Priority.ALWAYS);
        area.getStyleClass().add("details-text");
        return area;
    }

    private void showEmptyState() {
        overviewArea.setText("""
            No ConfigMap is selected.

            Choose a ConfigMap row to inspect:
            - keys and metadata
            - manifest YAML
            - recent configuration activity
            """);

        yamlArea.setText("Select a ConfigMap to load its manifest YAML.");
        activityArea.setText("ConfigMap commands and activity will appear here after selection.");
    }
}
