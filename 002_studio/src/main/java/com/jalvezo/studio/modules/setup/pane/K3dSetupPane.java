/*
 * Builds the form for configuring a k3d cluster and binds each editable control directly to the
 * K3dConfig passed in, so that object is the form's only state and is updated on every edit rather
 * than in a separate submit step. Each control is seeded from the config's current value and given
 * a listener that writes changes back. The controls are then placed in a two-column grid under
 * section headings. Port spinners are paired with status labels from SetupPortChecks, hooked to
 * validation on change, and checked once more at the end of construction.
 */
package com.jalvezo.studio.modules.setup.pane;

import com.jalvezo.studio.modules.setup.model.K3dConfig;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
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

public class K3dSetupPane extends GridPane {

    /**
     * The listeners below change the config in place for as long as this pane exists, so anything
     * holding the same K3dConfig sees each edit at once, with no copy or commit step.
     */
    public K3dSetupPane(K3dConfig config) {
        getStyleClass().add("server-wizard-form");
        setHgap(10);
        setVgap(12);
        setPadding(new Insets(18));

        // Column 0 holds the field labels at 150 to 170 pixels wide, and column 1 takes all
        // remaining width so inputs stretch as the window widens.
        ColumnConstraints labels = new ColumnConstraints();
        labels.setMinWidth(150);
        labels.setPrefWidth(170);
        ColumnConstraints fields = new ColumnConstraints();
        fields.setHgrow(Priority.ALWAYS);
        getColumnConstraints().setAll(labels, fields);

        // Row cursor for the grid: each heading and each field row takes one row and advances it
        // with row++, so a new row needs its own row++ or later rows will overlap it.
        int row = 0;
        TextField nameField = new TextField(config.name);
        nameField.setPromptText("k3d-cluster");
        // Read-only mirror of the derived kube context, kept out of the tab order because it is
        // never edited directly.
        TextField contextField = new TextField(config.kubeContext);
        contextField.setEditable(false);
        contextField.setFocusTraversable(false);
        // setName must run before config.kubeContext is read, so the context field shows whatever
        // value setName leaves there for the new name.
        nameField.textProperty().addListener((obs, o, n) -> {
            config.setName(n);
            contextField.setText(config.kubeContext);
        });

        Spinner<Integer> serversSpinner = new Spinner<>(1, 5, config.servers);
        serversSpinner.valueProperty().addListener((obs, o, n) -> config.servers = n);
        Spinner<Integer> agentsSpinner = new Spinner<>(0, 8, config.agents);
        agentsSpinner.valueProperty().addListener((obs, o, n) -> config.agents = n);

        // Port 0 stands for no port: a null httpPort is shown as 0, and the spinner's lower bound
        // of 0 lets the user choose it again.
        Spinner<Integer> httpSpinner = new Spinner<>(0, 65535, config.httpPort == null ? 0 : config.httpPort);
        Label httpStatus = SetupPortChecks.portStatusLabel();
        // Maps the spinner value back so that 0 or null stores null and any positive value is
        // stored as is; for example, 0 gives httpPort null and 8080 gives 8080.
        httpSpinner.valueProperty().addListener((obs, o, n) -> config.httpPort = n == null || n <= 0 ? null : n);
        // HTTP passes a supplier that returns true on every call, whereas the registry port below
        // passes its checkbox state instead.
        SetupPortChecks.attachPortValidation(httpSpinner, httpStatus, () -> true);

        Spinner<Integer> httpsSpinner = new Spinner<>(0, 65535, config.httpsPort == null ? 0 : config.httpsPort);
        Label httpsStatus = SetupPortChecks.portStatusLabel();
        httpsSpinner.valueProperty().addListener((obs, o, n) -> config.httpsPort = n == null || n <= 0 ? null : n);
        SetupPortChecks.attachPortValidation(httpsSpinner, httpsStatus, () -> true);

        CheckBox ingressBox = new CheckBox("Enable ingress");
        ingressBox.setSelected(config.installIngress);
        ingressBox.selectedProperty().addListener((obs, o, n) -> config.installIngress = n);

        CheckBox dashboardBox = new CheckBox("Enable dashboard (optional)");
        dashboardBox.setSelected(config.installDashboard);
        dashboardBox.selectedProperty().addListener((obs, o, n) -> config.installDashboard = n);

        CheckBox registryBox = new CheckBox("Enable local registry");
        registryBox.setSelected(config.createRegistry);
        registryBox.selectedProperty().addListener((obs, o, n) -> config.createRegistry = n);

        TextField registryNameField = new TextField(config.registryName);
        registryNameField.setPromptText("registry.localhost");
        registryNameField.textProperty().addListener((obs, o, n) -> config.registryName = n);

        // The registry port range starts at 1024, so it has no 0 value meaning unset and is stored
        // as a plain integer.
        Spinner<Integer> registryPortSpinner = new Spinner<>(1024, 65535, config.registryPort);
        Label registryPortStatus = SetupPortChecks.portStatusLabel();
        registryPortSpinner.valueProperty().addListener((obs, o, n) -> config.registryPort = n);
        // registryBox::isSelected reads the checkbox state each time the supplier is called rather
        // than capturing it now, so the check follows later toggles.
        SetupPortChecks.attachPortValidation(registryPortSpinner, registryPortStatus, registryBox::isSelected);
        // Validation on port change alone would not react to toggling the registry, so this second
        // checkbox listener re-runs the check with the current port and the new enabled state.
        registryBox.selectedProperty().addListener((obs, o, enabled) ->
                SetupPortChecks.triggerPortValidation(registryPortStatus, registryPortSpinner.getValue(), enabled));

        TextField k3sVersionField = new TextField(config.k3sVersion);
        k3sVersionField.setPromptText("v1.31.5-k3s1");
        k3sVersionField.textProperty().addListener((obs, o, n) -> config.k3sVersion = n);

        // Extra args are edited one per line, so the existing list is joined with newlines to seed
        // the text.
        TextArea extraArgsArea = new TextArea(String.join("\n", config.extraArgs));
        extraArgsArea.setPromptText("--tls-san=127.0.0.1");
        extraArgsArea.setPrefRowCount(4);
        // Re-parses the whole text on every change: it splits on any line break, trims each piece
        // and drops blank ones, so "  --a\n\n--b  " becomes ["--a", "--b"]; null text yields an
        // empty list.
        extraArgsArea.textProperty().addListener((obs, o, n) ->
                config.extraArgs = n == null
                        ? List.of()
                        : Arrays.stream(n.split("\\R"))
                        .map(String::trim)
                        .filter(value -> !value.isBlank())
                        .toList());

        VBox addOnsGroup = new VBox(8, ingressBox, dashboardBox, registryBox);
        addOnsGroup.getStyleClass().add("server-wizard-toggle-group");

        // Section headings span both columns and take a row of their own.
        add(section("Identity"), 0, row++, 2, 1);
        add(label("Cluster name"), 0, row);
        add(nameField, 1, row++);
        add(label("Context name"), 0, row);
        add(contextField, 1, row++);

        add(section("Runtime"), 0, row++, 2, 1);
        add(label("Node layout"), 0, row);
        add(inlineGroup(stackedField("Servers", serversSpinner), stackedField("Agents", agentsSpinner)), 1, row++);

        add(section("Networking"), 0, row++, 2, 1);
        add(label("Ports"), 0, row);
        add(inlineGroup(
                stackedField("HTTP", portField(httpSpinner, httpStatus)),
                stackedField("HTTPS", portField(httpsSpinner, httpsStatus))), 1, row++);

        add(section("Add-ons"), 0, row++, 2, 1);
        add(label("Add-ons"), 0, row);
        add(addOnsGroup, 1, row++);

        add(section("Registry"), 0, row++, 2, 1);
        add(label("Registry"), 0, row);
        add(inlineGroup(stackedField("Name", registryNameField), stackedField("Port", portField(registryPortSpinner, registryPortStatus))), 1, row++);

        add(section("Advanced"), 0, row++, 2, 1);
        add(label("K3s version"), 0, row);
        add(k3sVersionField, 1, row++);
        add(label("Extra k3s args"), 0, row);
        // This is the last row, so row is not advanced.
        add(extraArgsArea, 1, row);

        // The validation listeners fire only on later changes, so these calls set the status
        // labels for the initial values; the registry check uses the checkbox state as it stands
        // now.
        SetupPortChecks.triggerPortValidation(httpStatus, httpSpinner.getValue(), true);
        SetupPortChecks.triggerPortValidation(httpsStatus, httpsSpinner.getValue(), true);
        SetupPortChecks.triggerPortValidation(registryPortStatus, registryPortSpinner.getValue(), registryBox.isSelected());
    }

    private Label label(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("server-wizard-field-label");
        return label;
    }

    private Label section(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("server-wizard-section-label");
        return label;
    }

    private VBox portField(Spinner<Integer> spinner, Label status) {
        VBox box = new VBox(5, spinner, status);
        box.getStyleClass().add("server-wizard-port-stack");
        // Keeps the status label at its preferred height so extra vertical space in the box does
        // not go to it.
        VBox.setVgrow(status, Priority.NEVER);
        return box;
    }

    private VBox stackedField(String label, Node node) {
        Label fieldLabel = new Label(label);
        fieldLabel.getStyleClass().add("server-wizard-inline-label");
        VBox box = new VBox(5, fieldLabel, node);
        box.getStyleClass().add("server-wizard-inline-field");
        // Lets each stacked field grow horizontally inside an HBox, so the fields in an inline
        // group share the row width.
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    /**
     * Places stacked fields side by side with a 10-pixel gap.
     */
    private HBox inlineGroup(Node... nodes) {
        HBox box = new HBox(10, nodes);
        box.getStyleClass().add("server-wizard-inline-group");
        return box;
    }
}
