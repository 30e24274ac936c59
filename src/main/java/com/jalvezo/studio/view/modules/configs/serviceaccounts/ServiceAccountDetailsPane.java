/*
 * Shows a selected ServiceAccount in three read-only text tabs: overview, YAML and activity. The
 * constructor registers the tabs, selects the overview and fills placeholder text. The show
 * methods replace a tab's text, treating null as empty. log appends non-blank lines. clear
 * restores the title, the placeholders, the tab load state and the overview selection.
 */
package com.jalvezo.studio.view.modules.configs.serviceaccounts;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;

public class ServiceAccountDetailsPane extends AbstractDetailsPane {

    /**
     * All three areas share readonly()'s setup: not editable, wrapping, and growing vertically
     * inside a VBox.
     */
    private final TextArea overviewArea = readonly();
    private final TextArea yamlArea = readonly();
    private final TextArea activityArea = readonly();

    public ServiceAccountDetailsPane() {
        title.setText("ServiceAccount");
        registerTab("overview", "Overview", Feather.INFO, overviewArea);
        registerTab("yaml", "YAML", Feather.FILE_TEXT, yamlArea);
        registerTab("activity", "Activity", Feather.ACTIVITY, activityArea);
        selectTab("overview");
        showEmptyState();
    }

    public void setServiceAccount(String name) {
        title.setText("ServiceAccount: " + name);
    }

    public void showOverview(String txt) {
        overviewArea.setText(txt == null ? "" : txt);
    }

    public void showYaml(String txt) {
        yamlArea.setText(txt == null ? "" : txt);
    }

    public void log(String msg) {
        // Null or blank messages are dropped, so no empty lines reach the log.
        if (msg == null || msg.isBlank()) return;
        activityArea.appendText(msg + System.lineSeparator());
    }

    public void clear() {
        title.setText("ServiceAccount");
        // showEmptyState also overwrites the activity area, so clearing discards the logged lines.
        showEmptyState();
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
        // Always growing lets the area fill the spare height when it sits in a VBox.
        VBox.setVgrow(area, Priority.ALWAYS);
        area.getStyleClass().add("details-text");
        return area;
    }

    private void showEmptyState() {
        overviewArea.setText("""
                No ServiceAccount is selected.

                Choose a ServiceAccount row to inspect:
                - namespace and metadata
                - manifest YAML
                - recent identity activity
                """);
        yamlArea.setText("Select a ServiceAccount to load its manifest YAML.");
        activityArea.setText("ServiceAccount commands and activity will appear here after selection.");
    }
}
