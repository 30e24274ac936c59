/*
 * Builds an image details pane with six read-only text tabs (overview, inspect, history, used-by,
 * commands and activity) and opens on Overview. Callers fill each tab through a setter that maps
 * null to empty text. The activity tab is an append-only log, and clear resets the title, every
 * tab and the selected tab.
 */
package com.jalvezo.studio.view.modules.docker.images;

import com.jalvezo.studio.view.modules.docker.common.AbstractDockerDetailsPane;

import javafx.scene.control.TextArea;

import org.kordamp.ikonli.feather.Feather;

public final class DockerImageDetailsPane extends AbstractDockerDetailsPane {

    /**
     * Each area is created read-only through the base class helper, so users can view and copy
     * text but not edit it.
     */
    private final TextArea overviewArea = readonlyArea();
    private final TextArea inspectArea = readonlyArea();
    private final TextArea historyArea = readonlyArea();
    private final TextArea usedByArea = readonlyArea();
    private final TextArea commandsArea = readonlyArea();
    private final TextArea activityArea = readonlyArea();

    public DockerImageDetailsPane() {
        title.setText("Image");

        // The first argument is the key that selectTab uses; the Overview tab is opened by this
        // key in both the constructor and clear.
        registerTab("overview", "Overview", Feather.INFO, overviewArea);
        registerTab("inspect", "Inspect", Feather.FILE_TEXT, inspectArea);
        registerTab("history", "History", Feather.CLOCK, historyArea);
        registerTab("used-by", "Used By", Feather.LAYERS, usedByArea);
        registerTab("commands", "Commands", Feather.TERMINAL, commandsArea);
        registerTab("activity", "Activity", Feather.ACTIVITY, activityArea);

        selectTab("overview");
    }

    public void setImage(String id) {
        title.setText("Image — " + id);
    }

    public void showOverview(String s) {
        // Null becomes empty text, so a missing value blanks the tab instead of leaving stale
        // content.
        overviewArea.setText(s == null ? "" : s);
    }

    public void showInspect(String s) {
        inspectArea.setText(s == null ? "" : s);
    }

    public void showHistory(String s) {
        historyArea.setText(s == null ? "" : s);
    }

    public void showUsedBy(String s) {
        usedByArea.setText(s == null ? "" : s);
    }

    public void showCommands(String s) {
        commandsArea.setText(s == null ? "" : s);
    }

    /**
     * Appends rather than replaces, adding one line per call; a null line still adds an empty
     * line.
     */
    public void log(String line) {
        activityArea.appendText((line == null ? "" : line) + "\n");
    }

    /**
     * Resets everything, including the activity log and the title, and returns to the Overview
     * tab.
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
