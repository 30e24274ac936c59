/*
 * Builds the Kind cluster form. Each control starts from the KindConfig and writes every change
 * back to it at once, so the config is the form's only state. Controls are created first, then
 * placed row by row in a four-column grid under section headings. Both ingress port checks run
 * once at the end for the starting values.
 */
package com.jalvezo.studio.modules.setup.pane;

import com.jalvezo.studio.modules.setup.model.KindConfig;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Compact settings pane for Kind. */
public class KindSetupPane extends GridPane {

	public KindSetupPane(KindConfig config) {
		getStyleClass().add("server-wizard-form");
		setHgap(10);
		setVgap(12);
		setPadding(new Insets(16, 20, 16, 20));

		// Columns 1 and 3 hold labels at a fixed minimum width; columns 2 and 4 grow to fill the
		// pane.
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
		var name = new TextField(config.name);
		name.setPromptText("kind-cluster");
		var context = new TextField(config.kubeContext);
		context.setEditable(false);
		context.setFocusTraversable(false);
		// The context field is read-only and is refreshed from kubeContext after setName, so it
		// shows the context the config derives from the new name.
		name.textProperty().addListener((obs, old, val) -> {
			config.setName(val);
			context.setText(config.kubeContext);
		});

		// The spinner bounds allow 1 to 3 control planes and 0 to 12 workers.
		var controlPlanes = new Spinner<Integer>(1, 3, config.controlPlanes);
		controlPlanes.valueProperty().addListener((obs, o, n) -> config.controlPlanes = n);
		var workers = new Spinner<Integer>(0, 12, config.workers);
		workers.valueProperty().addListener((obs, o, n) -> config.workers = n);
		// Spinner value 0 stands for no port: a null config port starts at 0, and the listener
		// stores 0 or null as null, so 443 is kept but 0 clears the setting.
		var httpPort = new Spinner<Integer>(0, 65535, config.httpPort == null ? 0 : config.httpPort);
		var httpPortStatus = SetupPortChecks.portStatusLabel();
		httpPort.valueProperty().addListener((obs, o, n) -> config.httpPort = n == null || n <= 0 ? null : n);
		// The constant true supplier keeps the HTTP check active at all times.
		SetupPortChecks.attachPortValidation(httpPort, httpPortStatus, () -> true);
		var httpsPort = new Spinner<Integer>(0, 65535, config.httpsPort == null ? 0 : config.httpsPort);
		var httpsPortStatus = SetupPortChecks.portStatusLabel();
		httpsPort.valueProperty().addListener((obs, o, n) -> config.httpsPort = n == null || n <= 0 ? null : n);
		SetupPortChecks.attachPortValidation(httpsPort, httpsPortStatus, () -> true);
		var version = new TextField(config.kubernetesVersion);
		version.setPromptText("v1.31.5");
		// The text is stored exactly as typed, with no trimming or blank check.
		version.textProperty().addListener((obs, o, n) -> config.kubernetesVersion = n);
		var ingress = new CheckBox("Enable ingress");
		ingress.setSelected(config.installIngress);
		ingress.selectedProperty().addListener((obs, o, n) -> config.installIngress = n);
		var dashboard = new CheckBox("Enable dashboard");
		dashboard.setSelected(config.installDashboard);
		dashboard.selectedProperty().addListener((obs, o, n) -> config.installDashboard = n);

		var addons = new HBox(18, ingress, dashboard);
		addons.setAlignment(Pos.CENTER_LEFT);
		addons.getStyleClass().add("server-wizard-toggle-group");

		// row advances after each section heading and after the second label-input pair on a row.
		add(section("Cluster Identity"), 0, row++, 4, 1);
		add(label("Cluster name"), 0, row);
		add(name, 1, row);
		add(label("Context name"), 2, row);
		add(context, 3, row++);
		add(section("Topology & Nodes"), 0, row++, 4, 1);
		add(label("Control planes"), 0, row);
		add(controlPlanes, 1, row);
		add(label("Workers"), 2, row);
		add(workers, 3, row++);
		add(section("Network & Ingress Ports"), 0, row++, 4, 1);
		add(label("HTTP Port"), 0, row);
		add(portField(httpPort, httpPortStatus), 1, row);
		add(label("HTTPS Port"), 2, row);
		add(portField(httpsPort, httpsPortStatus), 3, row++);
		add(section("Add-ons & Version"), 0, row++, 4, 1);
		add(label("K8s version"), 0, row);
		add(version, 1, row);
		add(label("Add-ons"), 2, row);
		// The add-ons sit in the last column only, beside the version field.
		add(addons, 3, row);
		// Runs the checks here because the listeners fire only on later changes; without these
		// calls the starting ports would not be checked.
		SetupPortChecks.triggerPortValidation(httpPortStatus, httpPort.getValue(), true);
		SetupPortChecks.triggerPortValidation(httpsPortStatus, httpsPort.getValue(), true);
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

	private HBox inlineGroup(Node... nodes) {
		var box = new HBox(10, nodes);
		box.getStyleClass().add("server-wizard-inline-group");
		return box;
	}
}
