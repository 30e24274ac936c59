/*
 * Read-only Secret inspector with three tabs for overview text, manifest YAML and an activity log,
 * built on the shared details pane. A module fills the tabs through showOverview, showYaml and
 * log. clear puts every area back to its placeholder text and reselects the overview tab.
 */
package com.jalvezo.studio.view.modules.configs.secrets;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SecretDetailsPane extends AbstractDetailsPane {
    private final TextArea overviewArea = readonly();
    private final TextArea yamlArea = readonly();
    private final TextArea activityArea = readonly();

    public SecretDetailsPane() {
        title.setText("Secret");
        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("yaml", "YAML", "fas-code", yamlArea);
        registerTab("activity", "Activity", "fas-stream", activityArea);
        selectTab("overview");
        showEmptyState();
    }

    public void setSecret(String secretName) {
        title.setText("Secret: " + secretName);
    }

    public void showOverview(String text) {
        // A null text becomes an empty area, so a failed or empty fetch never passes null to
        // setText.
        overviewArea.setText(text == null ? "" : text);
    }

    public void showYaml(String text) {
        yamlArea.setText(text == null ? "" : text);
    }

    public void log(String message) {
        // Null or blank messages are dropped so the log gains no empty lines; every kept message
        // ends with the platform line separator.
        if (message == null || message.isBlank()) {
            return;
        }
        activityArea.appendText(message + System.lineSeparator());
    }

    /**
     * Placeholders are written before the tab load state is reset, then the overview tab is
     * selected, which is the same state the constructor leaves.
     */
    public void clear() {
        title.setText("Secret");
        showEmptyState();
        resetTabLoadState();
        selectTab("overview");
    }

    public void selectOverview() {
        selectTab("overview");
    }

    /**
     * Builds one non-editable, wrapping text area that grows vertically inside a VBox; all three
     * tabs use it, so a change here affects each of them.
     */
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
                No Secret is selected.

                Choose a Secret row to inspect:
                - secret type and metadata
                - manifest YAML
                - recent secret-management activity
                """);
        yamlArea.setText("Select a Secret to load its manifest YAML.");
        activityArea.setText("Secret commands and activity will appear here after selection.");
    }
}
