/*
 * Builds the form for configuring a kind cluster, binding each editable control to the KindConfig
 * passed in so that edits are written into that object immediately. Controls are seeded from the
 * config and given listeners that write changes back. They are then laid out in a two-column grid
 * under section headings. The HTTP and HTTPS spinners get status labels from SetupPortChecks; both
 * are hooked to validation on change and checked once after the layout is built.
 */
package com.jalvezo.studio.modules.setup.pane;

import com.jalvezo.studio.modules.setup.model.KindConfig;

import javafx.geometry.Insets;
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

public class KindSetupPane extends GridPane {

    public KindSetupPane(KindConfig config) {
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

        // Row cursor: each heading or field row advances it with row++, and skipping an increment
        // makes the next row overlap.
        int row = 0;
        TextField nameField = new TextField(config.name);
        nameField.setPromptText("kind-cluster");
        TextField contextField = new TextField(config.kubeContext);
        contextField.setEditable(false);
        contextField.setFocusTraversable(false);
        // setName runs first so that the read-only context field then shows the kubeContext value
        // setName leaves for the new name.
        nameField.textProperty().addListener((obs, o, n) -> {
            config.setName(n);
            contextField.setText(config.kubeContext);
        });

        // The spinner keeps control planes between 1 and 3 and workers between 0 and 12, so it
        // cannot go below one control plane.
        Spinner<Integer> controlPlanesSpinner = new Spinner<>(1, 3, config.controlPlanes);
        controlPlanesSpinner.valueProperty().addListener((obs, o, n) -> config.controlPlanes = n);
        Spinner<Integer> workersSpinner = new Spinner<>(0, 12, config.workers);
        workersSpinner.valueProperty().addListener((obs, o, n) -> config.workers = n);

        // A null httpPort is shown as 0, which the spinner treats as no port.
        Spinner<Integer> httpSpinner = new Spinner<>(0, 65535, config.httpPort == null ? 0 : config.httpPort);
        Label httpStatus = SetupPortChecks.portStatusLabel();
        // Any value of 0 or below, or null, stores null; a positive value such as 8080 is stored
        // unchanged.
        httpSpinner.valueProperty().addListener((obs, o, n) -> config.httpPort = n == null || n <= 0 ? null : n);
        // The supplier returns true on every call, so this port's check is never gated by a
        // checkbox.
        SetupPortChecks.attachPortValidation(httpSpinner, httpStatus, () -> true);

        Spinner<Integer> httpsSpinner = new Spinner<>(0, 65535, config.httpsPort == null ? 0 : config.httpsPort);
        Label httpsStatus = SetupPortChecks.portStatusLabel();
        httpsSpinner.valueProperty().addListener((obs, o, n) -> config.httpsPort = n == null || n <= 0 ? null : n);
        SetupPortChecks.attachPortValidation(httpsSpinner, httpsStatus, () -> true);

        TextField kubernetesVersionField = new TextField(config.kubernetesVersion);
        kubernetesVersionField.setPromptText("v1.31.5");
        // Stored exactly as typed, without trimming, so an empty field stores an empty string.
        kubernetesVersionField.textProperty().addListener((obs, o, n) -> config.kubernetesVersion = n);

        CheckBox ingressBox = new CheckBox("Enable ingress");
        ingressBox.setSelected(config.installIngress);
        ingressBox.selectedProperty().addListener((obs, o, n) -> config.installIngress = n);

        CheckBox dashboardBox = new CheckBox("Enable dashboard (optional)");
        dashboardBox.setSelected(config.installDashboard);
        dashboardBox.selectedProperty().addListener((obs, o, n) -> config.installDashboard = n);

        VBox addOnsGroup = new VBox(8, ingressBox, dashboardBox);
        addOnsGroup.getStyleClass().add("server-wizard-toggle-group");

        add(section("Identity"), 0, row++, 2, 1);
        add(label("Cluster name"), 0, row);
        add(nameField, 1, row++);
        add(label("Context name"), 0, row);
        add(contextField, 1, row++);

        add(section("Topology"), 0, row++, 2, 1);
        add(label("Node layout"), 0, row);
        add(inlineGroup(stackedField("Control planes", controlPlanesSpinner), stackedField("Workers", workersSpinner)), 1, row++);

        add(section("Networking"), 0, row++, 2, 1);
        add(label("Ports"), 0, row);
        add(inlineGroup(
                stackedField("HTTP", portField(httpSpinner, httpStatus)),
                stackedField("HTTPS", portField(httpsSpinner, httpsStatus))), 1, row++);

        // The Kubernetes version row sits under the Add-ons heading, ahead of the add-on
        // checkboxes.
        add(section("Add-ons"), 0, row++, 2, 1);
        add(label("Kubernetes version"), 0, row);
        add(kubernetesVersionField, 1, row++);
        add(label("Add-ons"), 0, row);
        // This is the final row, so row is not advanced.
        add(addOnsGroup, 1, row);

        // Listeners react only to later changes, so these calls fill the status labels for the
        // starting values.
        SetupPortChecks.triggerPortValidation(httpStatus, httpSpinner.getValue(), true);
        SetupPortChecks.triggerPortValidation(httpsStatus, httpsSpinner.getValue(), true);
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
     * Stacks a port spinner above its status label with a 5-pixel gap.
     */
    private VBox portField(Spinner<Integer> spinner, Label status) {
        VBox box = new VBox(5, spinner, status);
        box.getStyleClass().add("server-wizard-port-stack");
        return box;
    }

    /**
     * The label sits above its control, and the box grows horizontally so that siblings in an
     * inline group share the width.
     */
    private VBox stackedField(String label, Node node) {
        Label fieldLabel = new Label(label);
        fieldLabel.getStyleClass().add("server-wizard-inline-label");
        VBox box = new VBox(5, fieldLabel, node);
        box.getStyleClass().add("server-wizard-inline-field");
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    /**
     * Lays out stacked fields in one row with a 10-pixel gap.
     */
    private HBox inlineGroup(Node... nodes) {
        HBox box = new HBox(10, nodes);
        box.getStyleClass().add("server-wizard-inline-group");
        return box;
    }
}
