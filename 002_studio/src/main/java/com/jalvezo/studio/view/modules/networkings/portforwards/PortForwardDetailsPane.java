/*
 * Shows one port forward in a details pane with two read-only tabs: an overview of its fields, and
 * an activity view with its last output and a rebuilt kubectl command. The constructor and clear()
 * show placeholder text. show(row) reads each row property once, so the text is a snapshot and
 * does not follow later changes to the row.
 */
package com.jalvezo.studio.view.modules.networkings.portforwards;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class PortForwardDetailsPane extends AbstractDetailsPane {

	/**
	 * Field initialisers run before the constructor body, so both areas exist when registerTab is
	 * called.
	 */
	private final TextArea overviewArea = readOnlyArea();
	private final TextArea activityArea = readOnlyArea();

	public PortForwardDetailsPane() {
		eyebrow.setText("Port forward");
		title.setText("Select a port forward");

		registerTab("overview", "Overview", "fas-info-circle", overviewArea);
		registerTab("activity", "Activity", "fas-stream", activityArea);
		selectTab("overview");
		showEmptyState();
	}

	public void show(PortForwardRow row) {
		// For example, resource "svc/web" in namespace "dev" gives the title "svc/web  (dev)",
		// with two spaces before the bracket.
		title.setText(row.resourceProperty().get() + "  (" + row.namespaceProperty().get() + ")");
		overviewArea.setText("""
				Context: %s
				Namespace: %s
				Resource: %s
				Type: %s
				Local Port: %s
				Target Port: %s
				Local URL: %s
				PID: %s
				Started At: %s
				Status: %s
				""".formatted(row.contextProperty().get(), row.namespaceProperty().get(), row.resourceProperty().get(), row.typeProperty().get(), row.localPortProperty().get(), row.targetPortProperty().get(), row.urlProperty().get(), row.pidProperty().get(), row.startedAtProperty().get(), row.statusProperty().get()));
		// The command is only rebuilt from row values for display; nothing is run here.
		activityArea.setText("""
				Last Output:
				%s

				Command:
				kubectl --context %s -n %s port-forward %s %s:%s
				""".formatted(row.lastOutputProperty().get(), row.contextProperty().get(), row.namespaceProperty().get(), row.resourceProperty().get(), row.localPortProperty().get(), row.targetPortProperty().get()));
		// Each new selection opens on the overview tab, whichever tab was showing before.
		selectTab("overview");
	}

	public void clear() {
		title.setText("Select a port forward");
		showEmptyState();
		selectTab("overview");
	}

	private TextArea readOnlyArea() {
		TextArea area = new TextArea();
		area.setEditable(false);
		area.setWrapText(true);
		area.getStyleClass().add("details-text");
		// This lets the area take the spare vertical space when its parent is a VBox.
		VBox.setVgrow(area, Priority.ALWAYS);
		return area;
	}

	/**
	 * The constructor and clear() share this method; they set the title themselves.
	 */
	private void showEmptyState() {
		overviewArea.setText("""
				No active port forward is selected.

				Use "Start Forward" to create a new session, or select an existing entry from the table to inspect:
				- context and namespace
				- local and target ports
				- local access URL
				- runtime status
				""");
		activityArea.setText("""
				Activity will appear here after you select or start a port forward.

				This panel records:
				- last output from the forwarding process
				- the effective kubectl port-forward command
				""");
	}
}
