/*
 * Builds the form for configuring a MicroK8s install, binding each editable control to the
 * MicroK8sConfig passed in so that edits land in that object at once. It covers the cluster name
 * with its derived context, the snap channel, a registry port and the add-on toggles, all laid out
 * in a two-column grid. Only the registry port is validated, and its check is tied to the built-in
 * registry checkbox, both on change and once after construction.
 */
package com.jalvezo.studio.modules.setup.pane;

import com.jalvezo.studio.modules.setup.model.MicroK8sConfig;

import javafx.geometry.Insets;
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

public class MicroK8sSetupPane extends GridPane {

    public MicroK8sSetupPane(MicroK8sConfig config) {
        getStyleClass().add("server-wizard-form");
        setHgap(10);
        setVgap(12);
        setPadding(new Insets(18));

        ColumnConstraints labels = new ColumnConstraints();
        labels.setMinWidth(150);
        labels.setPrefWidth(170);
        ColumnConstraints fields = new ColumnConstraints();
        fields.setHgrow(Priority.ALWAYS);
        getColumnConstraints().setAll(labels, fields);

        int row = 0;
        TextField clusterNameField = new TextField(config.clusterName);
        clusterNameField.setPromptText("microk8s");
        // Read-only display of the derived context, excluded from keyboard focus.
        TextField contextField = new TextField(config.kubeContext);
        contextField.setEditable(false);
        contextField.setFocusTraversable(false);
        // setClusterName runs before kubeContext is read, so the context field reflects whatever
        // that call derives from the new name.
        clusterNameField.textProperty().addListener((obs, o, n) -> {
            config.setClusterName(n);
            contextField.setText(config.kubeContext);
        });

        // Offers preset channels but is editable, so any channel string can be entered.
        ComboBox<String> channelBox = new ComboBox<>();
        channelBox.getItems().addAll("1.31/stable", "1.30/stable", "latest/stable");
        channelBox.setEditable(true);
        channelBox.setValue(config.channel);
        // A null value is stored as an empty string and typed text is trimmed, so " latest/stable
        // " is stored as "latest/stable".
        channelBox.valueProperty().addListener((obs, o, n) -> config.channel = n == null ? "" : n.trim());

        // The spinner is created here, but its validation can only be attached after registryBox
        // exists, because the supplier reads that checkbox.
        Spinner<Integer> registryPortSpinner = new Spinner<>(1024, 65535, config.registryPort);
        Label registryPortStatus = SetupPortChecks.portStatusLabel();
        registryPortSpinner.valueProperty().addListener((obs, o, n) -> config.registryPort = n);

        CheckBox dnsBox = new CheckBox("Enable DNS");
        dnsBox.setSelected(config.enableDns);
        dnsBox.selectedProperty().addListener((obs, o, n) -> config.enableDns = n);

        CheckBox ingressBox = new CheckBox("Enable ingress");
        ingressBox.setSelected(config.enableIngress);
        ingressBox.selectedProperty().addListener((obs, o, n) -> config.enableIngress = n);

        CheckBox dashboardBox = new CheckBox("Enable dashboard (optional)");
        dashboardBox.setSelected(config.enableDashboard);
        dashboardBox.selectedProperty().addListener((obs, o, n) -> config.enableDashboard = n);

        CheckBox registryBox = new CheckBox("Enable built-in registry");
        registryBox.setSelected(config.enableRegistry);
        registryBox.selectedProperty().addListener((obs, o, n) -> config.enableRegistry = n);

        // Placed after registryBox is built because the method reference needs the checkbox; the
        // supplier reads its state each time it is called.
        SetupPortChecks.attachPortValidation(registryPortSpinner, registryPortStatus, registryBox::isSelected);
        // A second listener on the checkbox re-checks the current port when the registry is
        // toggled, since the port listener fires only when the port itself changes.
        registryBox.selectedProperty().addListener((obs, o, enabled) ->
                SetupPortChecks.triggerPortValidation(registryPortStatus, registryPortSpinner.getValue(), enabled));

        VBox addOnsGroup = new VBox(8, dnsBox, ingressBox, dashboardBox, registryBox);
        addOnsGroup.getStyleClass().add("server-wizard-toggle-group");

        add(section("Identity"), 0, row++, 2, 1);
        add(label("Cluster name"), 0, row);
        add(clusterNameField, 1, row++);
        add(label("Context name"), 0, row);
        add(contextField, 1, row++);

        add(section("Runtime"), 0, row++, 2, 1);
        add(label("Snap channel"), 0, row);
        add(channelBox, 1, row++);

        add(section("Registry"), 0, row++, 2, 1);
        add(label("Registry"), 0, row);
        // The registry row holds only the port, so stackedField is added directly without an
        // inline group.
        add(stackedField("Port", portField(registryPortSpinner, registryPortStatus)), 1, row++);

        add(section("Add-ons"), 0, row++, 2, 1);
        add(label("Add-ons"), 0, row);
        // This is the last row, so row is not advanced.
        add(addOnsGroup, 1, row);

        // Sets the registry status label for the starting port, using the checkbox state at
        // construction time.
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

    /**
     * Stacks the port spinner above its status label with a 5-pixel gap.
     */
    private VBox portField(Spinner<Integer> spinner, Label status) {
        VBox box = new VBox(5, spinner, status);
        box.getStyleClass().add("server-wizard-port-stack");
        return box;
    }

    /**
     * The label sits above its control, and the box is set to grow horizontally when placed in an
     * HBox.
     */
    private VBox stackedField(String label, Node node) {
        Label fieldLabel = new Label(label);
        fieldLabel.getStyleClass().add("server-wizard-inline-label");
        VBox box = new VBox(5, fieldLabel, node);
        box.getStyleClass().add("server-wizard-inline-field");
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }
}
