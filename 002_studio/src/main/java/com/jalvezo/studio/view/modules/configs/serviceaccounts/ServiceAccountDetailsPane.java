/*
 * Provides a read-only, three-tab details panel for one ServiceAccount: overview text, manifest
 * YAML and an activity log. Each tab is a wrapping, non-editable text area registered with the
 * inherited tab machinery. Callers push text in through the show methods and log. clear puts back
 * the plain title, the placeholder texts and the overview tab so the same pane can serve the next
 * selection.
 */
package com.jalvezo.studio.view.modules.configs.serviceaccounts;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ServiceAccountDetailsPane extends AbstractDetailsPane {
    /**
     * Field initialisers run before the constructor body, so all three areas exist when
     * registerTab is called.
     */
    private final TextArea overviewArea = readonly();

    private final TextArea yamlArea = readonly();

    private final TextArea activityArea = readonly();

    public ServiceAccountDetailsPane() {
        title.setText("ServiceAccount");

        this.registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        this.registerTab("yaml", "YAML", "fas-code", yamlArea);
        this.registerTab("activity", "Activity", "fas-stream", activityArea);
        this.selectTab("overview");

        this.showEmptyState();
    }

    public void setServiceAccount(String namespaceName) {
        title.setText("ServiceAccount: " + namespaceName);
    }

    public void showOverview(String content) {
        // A null content is shown as empty text rather than passed on to the area.
        overviewArea.setText(content == null ? "" : content);
    }

    public void showYaml(String content) {
        yamlArea.setText(content == null ? "" : content);
    }

    public void log(String msg) {
        // Null or blank messages are dropped, so the log never gets empty lines. Each accepted
        // message ends with the platform line separator, so entries stack one per line until
        // showEmptyState replaces the whole text.
        if (msg == null || msg.isBlank()) return;
        activityArea.appendText(msg + System.lineSeparator());
    }

    public void clear() {
        title.setText("ServiceAccount");
        this.showEmptyState();
        // The load state is reset after the placeholders are written, so tab loaders registered
        // later start as not yet loaded.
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
        // Lets the area take the spare height when its parent is a VBox.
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
