/*
 * Read-only detail panel for a single volume, built on the shared Docker details pane. Five text
 * tabs are registered under string keys. Callers fill them through the show methods, append lines
 * to the activity tab with log, and switch tabs by key. clear restores the title, empties every
 * area and reselects overview, so it can run before another volume is loaded.
 */
package com.jalvezo.studio.view.modules.docker.volumes;

import com.jalvezo.studio.view.modules.docker.common.AbstractDockerDetailsPane;

import javafx.scene.control.TextArea;

public final class DockerVolumeDetailsPane extends AbstractDockerDetailsPane {

	private final TextArea overviewArea = readonlyArea();
	private final TextArea inspectArea = readonlyArea();
	private final TextArea attachedArea = readonlyArea();
	private final TextArea filesArea = readonlyArea();
	private final TextArea activityArea = readonlyArea();

	public DockerVolumeDetailsPane() {
		title.setText("Volume");
		registerTab("overview", "Overview", "fas-info-circle", overviewArea);
		registerTab("inspect", "Inspect", "fas-file-code", inspectArea);
		registerTab("attached", "Attached", "fas-link", attachedArea);
		registerTab("files", "Files", "fas-folder-open", filesArea);
		registerTab("activity", "Activity", "fas-list", activityArea);
		selectTab("overview");
	}

	public void setVolume(String name) {
		title.setText("Volume — " + name);
	}

	public void showOverview(String text) {
		// Null is shown as empty text rather than passed to the area, and each show method follows
		// the same rule.
		overviewArea.setText(text == null ? "" : text);
	}

	public void showInspect(String text) {
		inspectArea.setText(text == null ? "" : text);
	}

	public void showAttached(String text) {
		attachedArea.setText(text == null ? "" : text);
	}

	public void showFiles(String text) {
		filesArea.setText(text == null ? "" : text);
	}

	public void log(String message) {
		// Appends rather than replaces, so entries build up until clear; a null message still adds
		// an empty line.
		activityArea.appendText((message == null ? "" : message) + "\n");
	}

	public void clear() {
		title.setText("Volume");
		overviewArea.clear();
		inspectArea.clear();
		attachedArea.clear();
		filesArea.clear();
		activityArea.clear();
		selectTab("overview");
	}

	public void showFilesTab() {
		selectTab("files");
	}
}
