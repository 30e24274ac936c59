/*
 * Builds a two-column form for editing a MinikubeConfig. Each control starts from the config's
 * current value, and a change listener writes every edit straight back into the same config
 * object, so whoever holds that object sees live values without reading the controls. Rows are
 * laid out in three titled sections: Identity, Runtime and Add-ons. The private helpers only
 * create styled labels and containers, and the constructor places them on the grid.
 */
package com.jalvezo.studio.modules.setup.pane;

import com.jalvezo.studio.modules.setup.model.MinikubeConfig;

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

public class MinikubeSetupPane extends GridPane {

    /**
     * The config is both read and written here: initial values come from its fields, and later
     * edits change them in place, so the caller must not expect a separate copy.
     */
    public MinikubeSetupPane(MinikubeConfig config) {
        getStyleClass().add("server-wizard-form");
        setHgap(10);
        setVgap(12);
        setPadding(new Insets(18));

        // The first column holds the field labels at a fixed width range, and the second takes all
        // the extra horizontal space for the inputs.
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setMinWidth(150);
        c1.setPrefWidth(170);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setHgrow(Priority.ALWAYS);
        getColumnConstraints().setAll(c1, c2);

        // The row counter advances after each full row, so every section title or label/input pair
        // lands on its own grid row in the order it is added.
        int r = 0;

        TextField profileName = new TextField(config.profileName);
        profileName.setPromptText("minikube-cluster");

        TextField kubeContext = new TextField(config.kubeContext);
        kubeContext.setEditable(false);
        kubeContext.setFocusTraversable(false);

        // The context name is derived from the profile name.
        profileName.textProperty().addListener((obs, old, val) -> {
            // The config is updated before the read-only context field is refreshed, so the field
            // shows the name for the new profile rather than the previous one.
            config.setProfileName(val);
            kubeContext.setText(config.kubeContext);
        });

        Spinner<Integer> cpuSpinner = new Spinner<>(1, 32, config.cpus);
        cpuSpinner.valueProperty().addListener((obs, old, val) -> config.cpus = val);

        // The arrows step memory by 1024 MB within 1024 to 65536, so 4096 goes to 5120 on one
        // click up.
        Spinner<Integer> memSpinner = new Spinner<>(1024, 65536, config.memoryMb, 1024);
        memSpinner.valueProperty().addListener((obs, old, val) -> config.memoryMb = val);

        Spinner<Integer> nodeSpinner = new Spinner<>(1, 8, config.nodes);
        nodeSpinner.valueProperty().addListener((obs, old, val) -> config.nodes = val);

        ComboBox<String> driverCombo = new ComboBox<>();
        // Only these four driver names are offered, and the chosen string is stored unchanged in
        // config.driver.
        driverCombo.getItems().addAll("docker", "podman", "qemu2", "virtualbox");
        driverCombo.setValue(config.driver);
        driverCombo.valueProperty().addListener((obs, old, val) -> config.driver = val);

        TextField k8sVersion = new TextField(config.kubernetesVersion);
        k8sVersion.setPromptText("v1.31.5");
        k8sVersion.textProperty().addListener((obs, old, val) -> config.kubernetesVersion = val);

        CheckBox ingressCheck = new CheckBox("Enable ingress");
        ingressCheck.setSelected(config.enableIngress);
        ingressCheck.selectedProperty().addListener((obs, old, val) -> config.enableIngress = val);

        CheckBox dashboardCheck = new CheckBox("Enable dashboard (optional)");
        dashboardCheck.setSelected(config.enableDashboard);
        dashboardCheck.selectedProperty().addListener((obs, old, val) -> config.enableDashboard = val);

        VBox addonsGroup = new VBox(8, ingressCheck, dashboardCheck);
        addonsGroup.getStyleClass().add("server-wizard-toggle-group");

        // Section titles span both columns (colspan 2) so they sit above the label/input rows they
        // introduce.
        add(section("Identity"), 0, r++, 2, 1);
        add(label("Profile name"), 0, r);
        add(profileName, 1, r++);
        add(label("Context name"), 0, r);
        add(kubeContext, 1, r++);

        add(section("Runtime"), 0, r++, 2, 1);
        add(label("Resources"), 0, r);
        add(inlineGroup(
                stackedField("CPUs", cpuSpinner),
                stackedField("Memory (MB)", memSpinner)
        ), 1, r++);
        add(label("Topology"), 0, r);
        add(inlineGroup(
                stackedField("Nodes", nodeSpinner),
                stackedField("Driver", driverCombo)
        ), 1, r++);

        add(section("Add-ons"), 0, r++, 2, 1);
        add(label("Kubernetes version"), 0, r);
        add(k8sVersion, 1, r++);
        add(label("Add-ons"), 0, r);
        // The counter is not advanced here because this is the last row.
        add(addonsGroup, 1, r);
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
     * Setting horizontal grow on each stacked box lets the two fields inside an inline group share
     * the row's extra width instead of keeping their preferred sizes.
     */
    private VBox stackedField(String labelText, Node control) {
        Label label = new Label(labelText);
        label.getStyleClass().add("server-wizard-inline-label");
        VBox box = new VBox(5, label, control);
        box.getStyleClass().add("server-wizard-inline-field");
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    private HBox inlineGroup(Node... nodes) {
        HBox box = new HBox(10, nodes);
        box.getStyleClass().add("server-wizard-inline-group");
        return box;
    }
}
