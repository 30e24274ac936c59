/*
 * Shows one Docker network in four read-only text tabs: an overview, inspect output, attached
 * endpoints and an activity log. The first three are filled by setters that replace their text,
 * while the log only grows by appending lines. Callers set the title with setNetwork and use clear
 * to reset everything, including the selected tab, before showing a different network.
 */
package com.jalvezo.studio.view.modules.docker.networks;

import com.jalvezo.studio.view.modules.docker.common.AbstractDockerDetailsPane;

import javafx.scene.control.TextArea;

/**
 * Details panel for Docker networks.
 */
public final class DockerNetworkDetailsPane extends AbstractDockerDetailsPane {

    private final TextArea overviewArea = readonlyArea();
    private final TextArea inspectArea = readonlyArea();
    private final TextArea endpointsArea = readonlyArea();
    private final TextArea activityArea = readonlyArea();

    public DockerNetworkDetailsPane() {
        title.setText("Network");
        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("inspect", "Inspect", "fas-file-code", inspectArea);
        registerTab("endpoints", "Endpoints", "fas-project-diagram", endpointsArea);
        registerTab("activity", "Activity", "fas-list", activityArea);
        selectTab("overview");
    }

    public void setNetwork(String name) {
        title.setText("Network — " + name);
    }

    /**
     * Null becomes an empty string, so the area is blanked rather than given null; showInspect and
     * showEndpoints follow the same rule.
     */
    public void showOverview(String text) {
        overviewArea.setText(text == null ? "" : text);
    }

    public void showInspect(String text) {
        inspectArea.setText(text == null ? "" : text);
    }

    public void showEndpoints(String text) {
        endpointsArea.setText(text == null ? "" : text);
    }

    /**
     * Unlike the show methods, this appends, so entries pile up until clear; each call adds one
     * newline-terminated line, and null gives a blank line.
     */
    public void log(String message) {
        activityArea.appendText((message == null ? "" : message) + "\n");
    }

    public void clear() {
        title.setText("Network");
        overviewArea.clear();
        inspectArea.clear();
        endpointsArea.clear();
        activityArea.clear();
        selectTab("overview");
    }
}
