/*
 * Displays one Docker image's details in a tabbed pane of six read-only text areas; callers push
 * already-fetched text into each tab, append activity lines, and reset everything with clear.
 */
package com.jalvezo.studio.view.modules.docker.images;

import com.jalvezo.studio.view.modules.docker.common.AbstractDockerDetailsPane;

import javafx.scene.control.TextArea;

public final class DockerImageDetailsPane extends AbstractDockerDetailsPane {

    /**
     * Each area comes from the inherited readonlyArea and is bound to a tab in the constructor
     * under a string key, which selectTab later uses.
     */
    private final TextArea overviewArea = readonlyArea();
    private final TextArea inspectArea = readonlyArea();
    private final TextArea historyArea = readonlyArea();
    private final TextArea usedByArea = readonlyArea();
    private final TextArea commandsArea = readonlyArea();
    private final TextArea activityArea = readonlyArea();

    public DockerImageDetailsPane() {
        title.setText("Image");

        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("inspect", "Inspect", "fas-file-code", inspectArea);
        registerTab("history", "History", "fas-history", historyArea);
        registerTab("used-by", "Used By", "fas-list", usedByArea);
        registerTab("commands", "Commands", "fas-terminal", commandsArea);
        registerTab("activity", "Activity", "fas-list", activityArea);

        selectTab("overview");
    }

    public void setImage(String repo) {
        title.setText("Image — " + repo);
    }

    public void showOverview(String output) {
        // A null output is shown as empty text, replacing whatever the tab held before.
        overviewArea.setText(output == null ? "" : output);
    }

    public void showInspect(String output) {
        inspectArea.setText(output == null ? "" : output);
    }

    public void showHistory(String output) {
        historyArea.setText(output == null ? "" : output);
    }

    public void showUsedBy(String output) {
        usedByArea.setText(output == null ? "" : output);
    }

    public void showCommands(String output) {
        commandsArea.setText(output == null ? "" : output);
    }

    public void log(String line) {
        // Appends instead of replacing, so activity accumulates until clear; a null line still
        // adds a blank line.
        activityArea.appendText((line == null ? "" : line) + "\n");
    }

    /**
     * Restores the constructor's state: the plain title, every area empty, and the overview tab
     * selected.
     */
    public void clear() {
        title.setText("Image");
        overviewArea.clear();
        inspectArea.clear();
        historyArea.clear();
        usedByArea.clear();
        commandsArea.clear();
        activityArea.clear();
        selectTab("overview");
    }
}
