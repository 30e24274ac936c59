/*
 * Builds a four-column form for a K3d cluster and writes every edit straight into the K3dConfig
 * passed in, so the config holds the current form state without a separate save step. Each control
 * starts from the config's values and gets a change listener, and the controls are then laid out
 * row by row under section headings. Port spinners are paired with status labels from
 * SetupPortChecks. Validation runs once at the end because the listeners fire only on later
 * changes.
 */
package com.jalvezo.studio.modules.setup.pane;

import com.jalvezo.studio.modules.setup.model.K3dConfig;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Compact settings pane for K3d. */
public class K3dSetupPane extends GridPane {

	public K3dSetupPane(K3dConfig config) {
		getStyleClass().add("server-wizard-form");
		setHgap(12);
		setVgap(7);
		setPadding(new Insets(8, 14, 8, 14));

		// Label columns 1 and 3 keep a fixed minimum width while input columns 2 and 4 take all
		// extra space, which gives two label-input pairs per row.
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

		// Next grid row; the post-increment moves down after a row's last cell or after a
		// full-width section heading.
		int row = 0;
		var name = new TextField(config.name);
		name.setPromptText("k3d-cluster");
		var context = new TextField(config.kubeContext);
		context.setEditable(false);
		context.setFocusTraversable(false);
		// setName runs before the context field is refreshed, so the read-only field shows
		// whatever kubeContext the config derived from the new name.
		name.textProperty().addListener((obs, old, val) -> {
			config.setName(val);
			context.setText(config.kubeContext);
		});

		// The spinner bounds cap the topology at 1 to 5 servers and 0 to 8 agents.
		var servers = new Spinner<Integer>(1, 5, config.servers);
		servers.valueProperty().addListener((obs, o, n) -> config.servers = n);
		var agents = new Spinner<Integer>(0, 8, config.agents);
		agents.valueProperty().addListener((obs, o, n) -> config.agents = n);
		// A null config port starts the spinner at 0, and 0 stands for no port.
		var httpPort = new Spinner<Integer>(0, 65535, config.httpPort == null ? 0 : config.httpPort);
		var httpPortStatus = SetupPortChecks.portStatusLabel();
		// Maps 0 or null back to null, so choosing 0 clears the port while 8080 is stored as 8080.
		httpPort.valueProperty().addListener((obs, o, n) -> config.httpPort = n == null || n <= 0 ? null : n);
		// The constant true supplier means the HTTP port check always applies.
		SetupPortChecks.attachPortValidation(httpPort, httpPortStatus, () -> true);
		var httpsPort = new Spinner<Integer>(0, 65535, config.httpsPort == null ? 0 : config.httpsPort);
		var httpsPortStatus = SetupPortChecks.portStatusLabel();
		httpsPort.valueProperty().addListener((obs, o, n) -> config.httpsPort = n == null || n <= 0 ? null : n);
		SetupPortChecks.attachPortValidation(httpsPort, httpsPortStatus, () -> true);
		var ingress = new CheckBox("Enable ingress");
		ingress.setSelected(config.installIngress);
		ingress.selectedProperty().addListener((obs, o, n) -> config.installIngress = n);
		var dashboard = new CheckBox("Enable dashboard");
		dashboard.setSelected(config.installDashboard);
		dashboard.selectedProperty().addListener((obs, o, n) -> config.installDashboard = n);
		var registry = new CheckBox("Enable local registry");
		registry.setSelected(config.createRegistry);
		registry.selectedProperty().addListener((obs, o, n) -> config.createRegistry = n);
		var registryName = new TextField(config.registryName);
		registryName.setPromptText("registry.localhost");
		registryName.textProperty().addListener((obs, o, n) -> config.registryName = n);
		// The registry port is limited to 1024–65535, unlike the HTTP ports, which allow 0.
		var registryPort = new Spinner<Integer>(1024, 65535, config.registryPort);
		var registryPortStatus = SetupPortChecks.portStatusLabel();
		registryPort.valueProperty().addListener((obs, o, n) -> config.registryPort = n);
		// The registry checkbox must exist before this call, because registry::isSelected is
		// passed as the condition for this port's check.
		SetupPortChecks.attachPortValidation(registryPort, registryPortStatus, registry::isSelected);
		// Toggling the registry re-runs the check with the new selection, so the status label
		// follows the checkbox without any port change.
		registry.selectedProperty()
				.addListener((obs, o, n) -> SetupPortChecks.triggerPortValidation(registryPortStatus, registryPort.getValue(), n));
		var k3sVersion = new TextField(config.k3sVersion);
		k3sVersion.setPromptText("v1.31.5-k3s1");
		k3sVersion.textProperty().addListener((obs, o, n) -> config.k3sVersion = n);
		// Existing arguments are shown one per line.
		var extraArgs = new TextArea(String.join("\n", config.extraArgs));
		extraArgs.setPromptText("--tls-san=127.0.0.1");
		extraArgs.setPrefRowCount(2);
		// Splits on any line break, trims each piece and drops blank lines, so "--a\n\n  --b "
		// becomes [--a, --b]; null text gives an empty list.
		extraArgs.textProperty().addListener((obs, o, n) -> config.extraArgs = n == null ? List.of()
				: Arrays.stream(n.split("\\R")).map(String::trim).filter(value -> !value.isBlank()).toList());

		var addons = new HBox(18, ingress, dashboard, registry);
		addons.setAlignment(Pos.CENTER_LEFT);
		addons.getStyleClass().add("server-wizard-toggle-group");

		add(section("Cluster Identity"), 0, row++, 4, 1);
		add(label("Cluster name"), 0, row);
		add(name, 1, row);
		add(label("Context name"), 2, row);
		add(context, 3, row++);
		add(section("Topology & Node Layout"), 0, row++, 4, 1);
		add(label("Servers"), 0, row);
		add(servers, 1, row);
		add(label("Agents"), 2, row);
		add(agents, 3, row++);
		add(section("Network & Ingress Ports"), 0, row++, 4, 1);
		add(label("HTTP Port"), 0, row);
		add(portField(httpPort, httpPortStatus), 1, row);
		add(label("HTTPS Port"), 2, row);
		add(portField(httpsPort, httpsPortStatus), 3, row++);
		add(section("Add-ons & Options"), 0, row++, 4, 1);
		add(label("Add-ons"), 0, row);
		add(addons, 1, row++, 3, 1);
		add(label("K3s version"), 0, row);
		add(k3sVersion, 1, row);
		add(label("Registry port"), 2, row);
		add(portField(registryPort, registryPortStatus), 3, row++);
		add(label("Registry name"), 0, row);
		add(registryName, 1, row++, 3, 1);
		add(label("Extra args"), 0, row);
		add(extraArgs, 1, row, 3, 1);
		// Checks the starting values once, since the listeners above react only to changes; the
		// registry check follows its checkbox's initial state.
		SetupPortChecks.triggerPortValidation(httpPortStatus, httpPort.getValue(), true);
		SetupPortChecks.triggerPortValidation(httpsPortStatus, httpsPort.getValue(), true);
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
		var box = new VBox(2, spinner, status);
		box.getStyleClass().add("server-wizard-port-stack");
		VBox.setVgrow(status, Priority.NEVER);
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
