/*
 * Builds the namespace details view from four read-only, wrapping text areas, registered as tabs
 * under the ids overview, usage, yaml and activity. These are the keys the namespaces module uses
 * when it registers loaders and activates tabs. The show methods replace a tab's text, log appends
 * to the Activity tab, and clear restores the empty-state texts, resets load state and selects
 * Overview again.
 */
package com.jalvezo.studio.view.modules.cluster.namespaces;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class NamespaceDetailsPane extends AbstractDetailsPane {

    private final TextArea overviewArea = newReadonly();
    private final TextArea usageArea = newReadonly();
    private final TextArea yamlArea = newReadonly();
    private final TextArea activityArea = newReadonly();

    public NamespaceDetailsPane() {
        title.setText("Namespace");
        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("usage", "Usage", "fas-chart-pie", usageArea);
        registerTab("yaml", "YAML", "fas-file-code", yamlArea);
        registerTab("activity", "Activity", "fas-stream", activityArea);
        selectTab("overview");
        showEmptyState();
    }

    public void setNamespace(String namespace) {
        // A null or blank name falls back to the plain title; "dev" gives "Namespace: dev".
        title.setText(namespace == null || namespace.isBlank() ? "Namespace" : "Namespace: " + namespace);
    }

    public void showOverview(String text) {
        // Null is shown as empty text, as in showUsage and showYaml.
        overviewArea.setText(text == null ? "" : text);
    }

    public void log(String line) {
        // Null and blank lines are skipped; each accepted line gets the platform line separator,
        // so every entry sits on its own line.
        if (line == null || line.isBlank()) {
            return;
        }
        activityArea.appendText(line + System.lineSeparator());
    }

    public void showUsage(String text) {
        usageArea.setText(text == null ? "" : text);
    }

    public void showYaml(String text) {
        yamlArea.setText(text == null ? "" : text);
    }

    public void clear() {
        title.setText("Namespace");
        showEmptyState();
        resetTabLoadState();
        selectTab("overview");
    }

    private TextArea newReadonly() {
        var ta = new TextArea();
        ta.setEditable(false);
        ta.setWrapText(true);
        VBox.setVgrow(ta, Priority.ALWAYS);
        ta.getStyleClass().add("details-text");
        return ta;
    }

    /**
     * Resets all four areas, including the Activity log, which otherwise keeps growing with each
     * log call.
     */
    private void showEmptyState() {
        overviewArea.setText("""
            No namespace is selected.

            Choose a namespace row to inspect:
            - status and metadata
            - resource usage summary
            - manifest YAML
            """);
        usageArea.setText("Select a namespace to load its workload and metrics summary.");
        yamlArea.setText("Select a namespace to load its manifest YAML.");
        activityArea.setText("Namespace commands and activity will appear here after selection.");
    }
}
