/*
 * Docker Hub details pane with three read-only text tabs (Status, Overview and Activity)
 * registered through the base class, with Status selected at start and again on clear. The setters
 * turn null into empty text, and the title falls back to "Docker Hub" when blank.
 */
package com.jalvezo.studio.view.modules.docker.builds;

import com.jalvezo.studio.view.modules.docker.common.AbstractDockerDetailsPane;

import javafx.scene.control.TextArea;

import org.kordamp.ikonli.feather.Feather;

public final class DockerHubDetailsPane extends AbstractDockerDetailsPane {

    private final TextArea statusArea = readonlyArea();
    private final TextArea overviewArea = readonlyArea();
    private final TextArea activityArea = readonlyArea();

    public DockerHubDetailsPane() {
        title.setText("Docker Hub");
        registerTab("status", "Status", Feather.USER, statusArea);
        registerTab("overview", "Overview", Feather.INFO, overviewArea);
        registerTab("activity", "Activity", Feather.ACTIVITY, activityArea);
        selectTab("status");
    }

    public void setTitleText(String value) {
        title.setText(value == null || value.isBlank() ? "Docker Hub" : value);
    }

    public void showStatus(String text) {
        statusArea.setText(text == null ? "" : text);
    }

    public void showOverview(String text) {
        overviewArea.setText(text == null ? "" : text);
    }

    /**
     * Appends rather than replaces, so entries build up until clear(); a null value adds an empty
     * line.
     */
    public void log(String text) {
        activityArea.appendText((text == null ? "" : text) + "\n");
    }

    /**
     * Restores the title and the Status tab as well as emptying all three areas.
     */
    public void clear() {
        title.setText("Docker Hub");
        statusArea.clear();
        overviewArea.clear();
        activityArea.clear();
        selectTab("status");
    }
}
