/*
 * Tabbed details view for one network, with four text areas registered on the inherited base pane
 * as overview, inspect, endpoints and activity tabs. Callers push text into each area. clear
 * resets the title, empties every area and returns to the overview tab.
 */
package com.jalvezo.studio.view.modules.docker.networks;

import com.jalvezo.studio.view.modules.docker.common.AbstractDockerDetailsPane;

import javafx.scene.control.TextArea;

import org.kordamp.ikonli.feather.Feather;

public final class DockerNetworkDetailsPane extends AbstractDockerDetailsPane {

	private final TextArea overviewArea = readonlyArea();
	private final TextArea inspectArea = readonlyArea();
	private final TextArea endpointsArea = readonlyArea();
	private final TextArea activityArea = readonlyArea();

	public DockerNetworkDetailsPane() {
		title.setText("Network");
		registerTab("overview", "Overview", Feather.INFO, overviewArea);
		registerTab("inspect", "Inspect", Feather.FILE_TEXT, inspectArea);
		registerTab("endpoints", "Endpoints", Feather.SHARE_2, endpointsArea);
		registerTab("activity", "Activity", Feather.ACTIVITY, activityArea);
		// Overview is the tab shown first after construction, which is also what clear restores.
		selectTab("overview");
	}

	public void setNetwork(String value) {
		title.setText("Network — " + value);
	}

	public void showOverview(String text) {
		overviewArea.setText(text == null ? "" : text);
	}

	public void showInspect(String text) {
		inspectArea.setText(text == null ? "" : text);
	}

	public void showEndpoints(String text) {
		endpointsArea.setText(text == null ? "" : text);
	}

	public void log(String text) {
		// Activity accumulates: each call appends one line, so a null entry still adds an empty
		// line, and only clear empties it.
		activityArea.appendText((text == null ? "" : text) + "\n");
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
