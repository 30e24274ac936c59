/*
 * Builds a four-column setup form for a Minikube cluster and keeps a MinikubeConfig in step with
 * it. Every control starts from the config's current value, and a listener writes each later edit
 * straight back into the config. The one derived field is the context name, which is read back
 * from config.kubeContext after every profile-name change. Rows are laid out top to bottom, each
 * as a full-width section header followed by one row of two label/field pairs.
 */
package com.jalvezo.studio.modules.setup.pane;

import com.jalvezo.studio.modules.setup.model.MinikubeConfig;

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

/** Setup form for Minikube profile selection, resources, topology, and add-ons. */
public class MinikubeSetupPane extends GridPane {

    /**
     * The config is only read here for initial values; listeners are added after each control's
     * value is set, so building the form never writes to the config.
     */
    public MinikubeSetupPane(MinikubeConfig config) {
        getStyleClass().add("server-wizard-form");
        setHgap(10);
        setVgap(12);
        setPadding(new Insets(16, 20, 16, 20));

        // The columns are label, field, label, field. Label columns hold 115–130 px while both
        // field columns share any spare width.
        ColumnConstraints l1 = new ColumnConstraints();
        l1.setMinWidth(115);
        l1.setPrefWidth(130);
        ColumnConstraints f1 = new ColumnConstraints();
        f1.setHgrow(Priority.ALWAYS);
        ColumnConstraints l2 = new ColumnConstraints();
        l2.setMinWidth(115);
        l2.setPrefWidth(130);
        ColumnConstraints f2 = new ColumnConstraints();
        f2.setHgrow(Priority.ALWAYS);
        getColumnConstraints().setAll(l1, f1, l2, f2);

        // Row cursor: header rows advance it at once, and field rows advance it only after their
        // last cell is placed.
        int r = 0;

        TextField profile = new TextField(config.profileName);
        profile.setPromptText("jalvezo-minikube");
        // The context field is display-only and not reachable by Tab, because its text is always
        // taken from the config rather than typed.
        TextField context = new TextField(config.kubeContext);
        context.setEditable(false);
        context.setFocusTraversable(false);
        // After setProfileName runs, the context field is refreshed from config.kubeContext, so it
        // shows whatever the config holds after the change, on every keystroke.
        profile.textProperty()
            .addListener((_, _, newValue) -> {
                config.setProfileName(newValue);
                context.setText(config.kubeContext);
            });

        // The CPU range is 1 to 32 in steps of 1.
        Spinner<Integer> cpus = new Spinner<>(1, 32, config.cpus);
        cpus.valueProperty()
            .addListener((_, _, newValue) -> config.cpus = newValue);
        // Memory moves in 1024 MB steps between 1024 and 65536, e.g. one increment from 2048 gives
        // 3072.
        Spinner<Integer> mem = new Spinner<>(1024, 65536, config.memoryMb, 1024);
        mem.valueProperty()
            .addListener((_, _, newValue) -> config.memoryMb = newValue);
        Spinner<Integer> nodes = new Spinner<>(1, 8, config.nodes);
        nodes.valueProperty()
            .addListener((_, _, newValue) -> config.nodes = newValue);
        // The driver choices are a fixed list; the config's driver is shown first, and only a user
        // pick updates the config.
        ComboBox<String> driver = new ComboBox<>();
        driver.getItems()
            .addAll("docker", "podman", "qemu2", "virtualbox");
        driver.setValue(config.driver);
        driver.valueProperty()
            .addListener((_, _, newValue) -> config.driver = newValue);
        // The version is free text with no format check; the prompt is only a hint shown while the
        // field is empty.
        TextField version = new TextField(config.kubernetesVersion);
        version.setPromptText("v1.31.5");
        version.textProperty()
            .addListener((_, _, newValue) -> config.kubernetesVersion = newValue);

        CheckBox ingress = new CheckBox("Enable ingress");
        ingress.setSelected(config.enableIngress);
        ingress.selectedProperty()
            .addListener((_, _, newValue) -> config.enableIngress = newValue);
        CheckBox dashboard = new CheckBox("Enable dashboard");
        dashboard.setSelected(config.enableDashboard);
        dashboard.selectedProperty()
            .addListener((_, _, newValue) -> config.enableDashboard = newValue);
        // Both add-on checkboxes share a single grid cell, so they sit side by side with an 18 px
        // gap.
        HBox addons = new HBox(18, ingress, dashboard);
        addons.setAlignment(Pos.CENTER_LEFT);
        addons.getStyleClass()
            .add("server-wizard-toggle-group");

        // Section headers span all four columns and one row.
        add(section("Cluster Identity"), 0, r++, 4, 1);
        add(label("Profile name"), 0, r);
        add(profile, 1, r);
        add(label("Context name"), 2, r);
        add(context, 3, r++);

        add(section("Hardware Resources"), 0, r++, 4, 1);
        add(label("CPUs"), 0, r);
        add(cpus, 1, r);
        add(label("Memory (MB)"), 2, r);
        add(mem, 3, r++);

        add(section("Topology & Driver"), 0, r++, 4, 1);
        add(label("Nodes"), 0, r);
        add(nodes, 1, r);
        add(label("Driver"), 2, r);
        add(driver, 3, r++);

        add(section("Add-ons & Version"), 0, r++, 4, 1);
        add(label("K8s version"), 0, r);
        add(version, 1, r);
        add(label("Add-ons"), 2, r);
        // The last row does not advance r because nothing is placed below it.
        add(addons, 3, r);
    }

    /**
     * Field labels get a shared style class so the stylesheet can size and colour them together.
     */
    private Label label(String text) {
        Label label = new Label(text);
        label.getStyleClass()
            .add("server-wizard-field-label");
        return label;
    }

    private Label section(String text) {
        Label label = new Label(text);
        label.getStyleClass()
            .add("server-wizard-section-label");
        return label;
    }

    /**
     * Stacks a caption 5 px above a control and lets the box grow horizontally when placed in an
     * HBox.
     */
    private VBox stackedField(String text, Node node) {
        Label label = new Label(text);
        label.getStyleClass()
            .add("server-wizard-inline-label");
        VBox box = new VBox(5, label, node);
        box.getStyleClass()
            .add("server-wizard-inline-field");
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    /**
     * Lays out the given nodes in a row with a 10 px gap under one style class.
     */
    private HBox inlineGroup(Node... nodes) {
        HBox box = new HBox(10, nodes);
        box.getStyleClass()
            .add("server-wizard-inline-group");
        return box;
    }
}
