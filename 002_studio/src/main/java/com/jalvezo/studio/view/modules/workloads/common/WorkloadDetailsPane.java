/*
 * Builds the details side panel for a selected workload. It holds four read-only text tabs
 * (overview, health, YAML, activity), registered with AbstractDetailsPane, which supplies the
 * title label and the tab-state helpers. Callers set the title and replace tab text through the
 * show methods, and append lines to the activity tab with log. clear puts back the placeholder
 * text and title, resets the base's tab load state and returns to the overview tab.
 */
package com.jalvezo.studio.view.modules.workloads.common;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class WorkloadDetailsPane extends AbstractDetailsPane {

    /**
     * Field initializers run before the constructor body, so all four areas exist by the time
     * registerTab receives them.
     */
    private final TextArea overviewArea = readonly();
    private final TextArea healthArea = readonly();
    private final TextArea yamlArea = readonly();
    private final TextArea activityArea = readonly();

    public WorkloadDetailsPane() {
        title.setText("Workload");
        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("health", "Health", "fas-heartbeat", healthArea);
        registerTab("yaml", "YAML", "fas-file-code", yamlArea);
        registerTab("activity", "Activity", "fas-stream", activityArea);
        selectTab("overview");
        // Fills every tab with placeholder text so the pane is not blank before the first
        // selection.
        showEmptyState();
    }

    public void setResourceName(String resourceName) {
        // A null or blank name falls back to the default "Workload" title.
        title.setText(resourceName == null || resourceName.isBlank() ? "Workload" : resourceName);
    }

    public void showOverview(String text) {
        overviewArea.setText(text == null ? "" : text);
    }

    public void showHealth(String text) {
        healthArea.setText(text == null ? "" : text);
    }

    public void showYaml(String text) {
        yamlArea.setText(text == null ? "" : text);
    }

    /**
     * Appends rather than replaces, adding a platform line separator after each entry; null or
     * blank text is dropped so no empty lines appear.
     */
    public void log(String text) {
        if (text == null || text.isBlank()) {
            return;
        }
        activityArea.appendText(text + System.lineSeparator());
    }

    public void clear() {
        // showEmptyState uses setText on every area, so clearing also wipes all lines appended to
        // the activity log.
        setResourceName("Workload");
        showEmptyState();
        resetTabLoadState();
        selectTab("overview");
    }

    private TextArea readonly() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("details-text");
        // Lets the area take the spare vertical space when it sits inside a VBox.
        VBox.setVgrow(area, Priority.ALWAYS);
        return area;
    }

    private void showEmptyState() {
        overviewArea.setText("""
                No workload is selected.

                Choose a workload row to inspect:
                - rollout readiness
                - controller health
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
        yamlArea.setText("Select a workload to load its manifest YAML.");
        activityArea.setText("Workload commands and activity will appear here after selection.");
    }
}
