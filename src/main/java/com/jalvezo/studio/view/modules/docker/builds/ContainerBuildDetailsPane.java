/*
 * Provides the build details panel used by the builds module, with Overview, Logs, Commands and
 * Activity tabs of read-only text. Setters replace a tab's text and treat null as empty, while log
 * appends lines to Activity. The module calls clear before refilling the panel for a new
 * selection.
 */
package com.jalvezo.studio.view.modules.docker.builds;

import com.jalvezo.studio.view.modules.docker.common.AbstractDockerDetailsPane;

import javafx.scene.control.TextArea;

/**
 * Details pane for the {@code Containers > Builds} resource module.
 */
public final class ContainerBuildDetailsPane extends AbstractDockerDetailsPane {

	private final TextArea overviewArea = readonlyArea();
	private final TextArea logsArea = readonlyArea();
	private final TextArea commandsArea = readonlyArea();
	private final TextArea activityArea = readonlyArea();

	public ContainerBuildDetailsPane() {
		title.setText("Build");
		// These tab keys must match the names the module passes to setTabLoaded, setTabLoader and
		// finishTabLoad.
		registerTab("overview", "Overview", "fas-info-circle", overviewArea);
		registerTab("logs", "Logs", "fas-stream", logsArea);
		registerTab("commands", "Commands", "fas-terminal", commandsArea);
		registerTab("activity", "Activity", "fas-list", activityArea);
		selectTab("overview");
	}

	public void setBuild(String tag) {
		// The tag is concatenated directly, so the header reads like "Build — app:1".
		title.setText("Build — " + tag);
	}

	public void showOverview(String text) {
		overviewArea.setText(text == null ? "" : text);
	}

	public void showLogs(String text) {
		logsArea.setText(text == null ? "" : text);
	}

	public void showCommands(String text) {
		commandsArea.setText(text == null ? "" : text);
	}

	public void log(String text) {
		activityArea.appendText((text == null ? "" : text) + "\n");
	}

	/**
	 * Restores the constructor state: default title, all four areas empty and Overview selected.
	 */
	public void clear() {
		title.setText("Build");
		overviewArea.clear();
		logsArea.clear();
		commandsArea.clear();
		activityArea.clear();
		selectTab("overview");
	}

}
