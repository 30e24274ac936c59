/*
 * Provides a read-only details panel with Status, Overview and Activity tabs. Status and overview
 * text are replaced on each call, while activity lines accumulate until clear. Clear also restores
 * the default title and reopens the Status tab.
 */
package com.jalvezo.studio.view.modules.docker.builds;

import com.jalvezo.studio.view.modules.docker.common.AbstractDockerDetailsPane;

import javafx.scene.control.TextArea;

/**
 * Details pane showing Docker Hub status, overview and activity.
 */
public final class DockerHubDetailsPane extends AbstractDockerDetailsPane {

	private final TextArea statusArea = readonlyArea();
	private final TextArea overviewArea = readonlyArea();
	private final TextArea activityArea = readonlyArea();

	public DockerHubDetailsPane() {
		title.setText("Docker Hub");
		registerTab("status", "Status", "fas-user-circle", statusArea);
		registerTab("overview", "Overview", "fas-info-circle", overviewArea);
		registerTab("activity", "Activity", "fas-list", activityArea);
		selectTab("status");
	}

	public void setTitleText(String value) {
		// A null or blank value falls back to the default title instead of leaving the header
		// empty.
		title.setText(value == null || value.isBlank() ? "Docker Hub" : value);
	}

	public void showStatus(String text) {
		statusArea.setText(text == null ? "" : text);
	}

	public void showOverview(String text) {
		overviewArea.setText(text == null ? "" : text);
	}

	/**
	 * Appends one line per call rather than replacing the text; null becomes an empty line.
	 */
	public void log(String text) {
		activityArea.appendText((text == null ? "" : text) + "\n");
	}

	public void clear() {
		title.setText("Docker Hub");
		statusArea.clear();
		overviewArea.clear();
		activityArea.clear();
		selectTab("status");
	}

}
