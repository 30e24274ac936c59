/*
 * Shows one endpoints resource in four read-only text tabs (overview, YAML, subsets, activity) and
 * fills them with placeholder hints when nothing is selected. Callers push text in through the
 * show methods, and a null text becomes an empty area. showOverview also scans its text for
 * "subsets:" and copies that tail into the subsets tab, so a later showOverview overwrites
 * anything showSubsets wrote. The activity tab only grows through log until clear restores its
 * placeholder.
 */
package com.jalvezo.studio.view.modules.networkings.endpoints;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class EndpointsDetailsPane extends AbstractDetailsPane {

    /**
     * Field initializers run before the constructor body, so all four areas exist when registerTab
     * receives them.
     */
    private final TextArea overviewArea = readonly();
    private final TextArea yamlArea = readonly();
    private final TextArea subsetsArea = readonly();
    private final TextArea activityArea = readonly();

    public EndpointsDetailsPane() {
        title.setText("Endpoints");
        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("yaml", "YAML", "fas-file-code", yamlArea);
        registerTab("subsets", "Subsets", "fas-project-diagram", subsetsArea);
        registerTab("activity", "Activity", "fas-stream", activityArea);
        // The placeholders are written before the first tab is selected, so the first visible tab
        // already shows the hint text.
        showEmptyState();
        selectTab("overview");
    }

    public void setEndpoint(String name, String namespace) {
        title.setText("Endpoint: " + name + "  (" + namespace + ")");
    }

    public void showOverview(String text) {
        overviewArea.setText(text == null ? "" : text);
        // This replaces the subsets tab as well. For example, "Loading endpoint details..." has no
        // "subsets:", so the subsets tab reads "No subsets information found." until showSubsets
        // is called after it.
        extractSubsets(text);
    }

    public void showYaml(String text) {
        yamlArea.setText(text == null ? "" : text);
    }

    public void showSubsets(String text) {
        subsetsArea.setText(text == null ? "" : text);
    }

    public void showSubsetsFromDescribe(String text) {
        extractSubsets(text);
    }

    public void log(String message) {
        // Null and blank messages are dropped, and each kept message ends with the platform line
        // separator, so entries stay one per line.
        if (message == null || message.isBlank()) {
            return;
        }
        activityArea.appendText(message + System.lineSeparator());
    }

    public void clear() {
        title.setText("Endpoints");
        // Besides the title and placeholders, the per-tab load flags are reset, so a tab's loader
        // can run again for the next selection.
        resetTabLoadState();
        showEmptyState();
        selectTab("overview");
    }

    private void showEmptyState() {
        overviewArea.setText(
                "Select an endpoints resource to inspect the backing addresses and ports.\n\n"
                        + "Use this pane to review:\n"
                        + "- endpoints overview\n"
                        + "- YAML definition\n"
                        + "- resolved subsets\n"
                        + "- activity and commands\n");
        yamlArea.setText("Select an endpoints resource and open YAML to review or copy its manifest.\n");
        subsetsArea.setText("Select an endpoints resource and open Subsets to inspect addresses, ports, and readiness groupings.\n");
        activityArea.setText("Commands and actions for the selected endpoints resource will appear here.\n");
    }

    private TextArea readonly() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("details-text");
        VBox.setVgrow(area, Priority.ALWAYS);
        return area;
    }

    private void extractSubsets(String text) {
        if (text == null || text.isBlank()) {
            subsetsArea.setText("");
            return;
        }
        int start = text.toLowerCase().indexOf("subsets:");
        if (start >= 0) {
            subsetsArea.setText(text.substring(start));
        } else {
            subsetsArea.setText("No subsets information found.");
        }
    }
}
