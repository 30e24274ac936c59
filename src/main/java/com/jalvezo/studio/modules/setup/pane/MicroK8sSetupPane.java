/*
 * Builds the MicroK8s setup form and binds each field to a MicroK8sConfig by writing changes into
 * it as they happen. The cluster name drives a read-only context field, the snap channel is an
 * editable combo box, and four add-on checkboxes share one row. Only the registry port has a
 * status label, and its check is tied to the built-in registry checkbox.
 */
package com.jalvezo.studio.modules.setup.pane;

import com.jalvezo.studio.modules.setup.model.MicroK8sConfig;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Compact settings pane for MicroK8s. */
public class MicroK8sSetupPane extends GridPane {

	public MicroK8sSetupPane(MicroK8sConfig config) {
		getStyleClass().add("server-wizard-form");
		setHgap(10);
		setVgap(12);
		setPadding(new Insets(16, 20, 16, 20));

		// Two label-input pairs per row: fixed-width label columns 1 and 3, and growing input
		// columns 2 and 4.
		var col1 = new ColumnConstraints();
		col1.setMinWidth(115);
		col1.setPrefWidth(130);
		var col2 = new ColumnConstraints();
		col2.setHgrow(Priority.ALWAYS);
		var col3 = new ColumnConstraints();
		col3.setMinWidth(115);
		col3.setPrefWidth(130);
		var col4 = new ColumnConstraints();
		col4.setHgrow(Priority.ALWAYS);
		getColumnConstraints().setAll(col1, col2, col3, col4);

		int row = 0;
		var clusterName = new TextField(config.clusterName);
		clusterName.setPromptText("microk8s");
		var context = new TextField(config.kubeContext);
		context.setEditable(false);
		context.setFocusTraversable(false);
		// setClusterName runs first, so the context field reads the kubeContext the config derived
		// from the new name.
		clusterName.textProperty().addListener((obs, old, val) -> {
			config.setClusterName(val);
			context.setText(config.kubeContext);
		});

		var channel = new ComboBox<String>();
		// The listed channels are only suggestions; the box is editable, so any typed channel is
		// accepted.
		channel.getItems().addAll("1.31/stable", "1.30/stable", "latest/stable");
		channel.setEditable(true);
		channel.setValue(config.channel);
		// A cleared value becomes an empty string and typed text is trimmed, so " 1.31/stable " is
		// stored as "1.31/stable".
		channel.valueProperty().addListener((obs, old, val) -> config.channel = val == null ? "" : val.trim());

		// The registry port is limited to 1024–65535.
		var registryPort = new Spinner<Integer>(1024, 65535, config.registryPort);
		var registryPortStatus = SetupPortChecks.portStatusLabel();
		registryPort.valueProperty().addListener((obs, old, val) -> config.registryPort = val);

		var dns = new CheckBox("Enable DNS");
		dns.setSelected(config.enableDns);
		dns.selectedProperty().addListener((obs, old, val) -> config.enableDns = val);
		var ingress = new CheckBox("Enable ingress");
		ingress.setSelected(config.enableIngress);
		ingress.selectedProperty().addListener((obs, old, val) -> config.enableIngress = val);
		var dashboard = new CheckBox("Enable dashboard");
		dashboard.setSelected(config.enableDashboard);
		dashboard.selectedProperty().addListener((obs, old, val) -> config.enableDashboard = val);
		var registry = new CheckBox("Enable built-in registry");
		registry.setSelected(config.enableRegistry);
		registry.selectedProperty().addListener((obs, old, val) -> config.enableRegistry = val);
		// Attached after the registry checkbox is built, because registry::isSelected is passed as
		// the condition for this port's check.
		SetupPortChecks.attachPortValidation(registryPort, registryPortStatus, registry::isSelected);
		// Toggling the registry re-runs the check with the new selection, so the status label
		// tracks the checkbox.
		registry.selectedProperty()
				.addListener((obs, old, val) -> SetupPortChecks.triggerPortValidation(registryPortStatus, registryPort.getValue(), val));

		var addons = new HBox(16, dns, ingress, dashboard, registry);
		addons.setAlignment(Pos.CENTER_LEFT);
		addons.getStyleClass().add("server-wizard-toggle-group");

		add(section("Cluster Identity"), 0, row++, 4, 1);
		add(label("Cluster name"), 0, row);
		add(clusterName, 1, row);
		add(label("Context name"), 2, row);
		add(context, 3, row++);
		add(section("Runtime & Packaging"), 0, row++, 4, 1);
		add(label("Snap channel"), 0, row);
		add(channel, 1, row);
		add(label("Registry port"), 2, row);
		add(portField(registryPort, registryPortStatus), 3, row++);
		add(section("Add-ons"), 0, row++, 4, 1);
		add(label("Add-ons"), 0, row);
		// The add-on row spans columns 1 to 3 so that all four checkboxes fit.
		add(addons, 1, row++, 3, 1);
		// Checks the starting port once, since the listeners fire only on later changes; the check
		// follows the checkbox's initial state.
		SetupPortChecks.triggerPortValidation(registryPortStatus, registryPort.getValue(), registry.isSelected());
	}

	private Label label(String text) {
		var label = new Label(text);
		label.getStyleClass().add("server-wizard-field-label");
		return label;
	}

	private Label section(String text) {
		var label = new Label(text);
		label.getStyleClass().add("server-wizard-section-label");
		return label;
	}

	private VBox portField(Spinner<Integer> spinner, Label status) {
		var box = new VBox(5, spinner, status);
		box.getStyleClass().add("server-wizard-port-stack");
		return box;
	}

	private VBox stackedField(String text, Node node) {
		var label = new Label(text);
		label.getStyleClass().add("server-wizard-inline-label");
		var box = new VBox(5, label, node);
		box.getStyleClass().add("server-wizard-inline-field");
		HBox.setHgrow(box, Priority.ALWAYS);
		return box;
	}
}
