/*
 * Builds and shows a modal form that collects what a port forward needs: resource type, namespace,
 * resource name, target port and local port. The choices cascade through three lambdas that share
 * the widgets. A type or namespace change runs loadResources, and a resource change runs
 * loadPorts. Every edit ends in validate, which is the only code that enables Start. Cluster data
 * arrives from asynchronous kubectl calls and is applied back through Platform.runLater, so
 * widgets are only touched on the JavaFX thread. The namespace list is fetched once when the
 * dialog opens, and that fetch seeds the first resource load.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.cluster.namespaces.NamespaceRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

public final class PortForwardStartDialog {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private PortForwardStartDialog() {}

    /**
     * Blocks in showAndWait and returns an empty Optional on Cancel or window close, otherwise a
     * Spec built from the form; context is passed unchanged to every kubectl call.
     */
    public static Optional<Spec> open(KubectlFacade kubectl, String context, String initialNamespace) {
        Dialog<Spec> dialog = new Dialog<>();
        dialog.setTitle("Start Port Forward");
        ButtonType startBtn = new ButtonType("Start", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(startBtn, ButtonType.CANCEL);
        AppDialogSupport.prepare(dialog, "jalvezo-portforward-dialog");
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(620, 360, 620));
        // Pinning the minimum height to the preferred height stops the pane from being squeezed
        // below its content.
        dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

        // combo preselects its first item, so the type starts as Service and never becomes null,
        // because this box is not editable.
        ComboBox<String> typeBox = combo("Service", "Pod");
        ComboBox<String> namespaceBox = new ComboBox<>();
        ComboBox<String> resourceBox = new ComboBox<>();
        ComboBox<String> targetPortBox = new ComboBox<>();
        // The 8080 default acts as a placeholder: applyDiscoveredPorts overwrites it with the
        // first discovered port, but keeps any other text the user has typed.
        TextField localPortField = input("8080");

        Label helperLabel = new Label("Choose a resource type to load names and discovered target ports.");
        helperLabel.getStyleClass().add("setup-wizard-mini-card-desc");
        helperLabel.setWrapText(true);

        FontIcon helperIcon = new FontIcon("fas-info-circle");
        helperIcon.setIconSize(13);
        helperIcon.getStyleClass().add("settings-item-icon");

        HBox helperRow = new HBox(8, helperIcon, helperLabel);
        helperRow.setAlignment(Pos.CENTER_LEFT);

        StackPane helperCard = new StackPane(helperRow);
        helperCard.setPadding(new Insets(10, 12, 10, 12));
        helperCard.getStyleClass().add("setup-wizard-mini-card");

        // Only the namespace can be typed freely; resource and target port must come from the
        // lists loaded from the cluster.
        namespaceBox.setEditable(true);
        resourceBox.setEditable(false);
        targetPortBox.setEditable(false);
        namespaceBox.getStyleClass().add("jalvezo-dialog-input");
        resourceBox.getStyleClass().add("jalvezo-dialog-input");
        targetPortBox.getStyleClass().add("jalvezo-dialog-input");
        
        Label typeLbl = new Label("Type"); typeLbl.getStyleClass().add("setup-wizard-text-title");
        Label nsLbl = new Label("Namespace"); nsLbl.getStyleClass().add("setup-wizard-text-title");
        Label resLbl = new Label("Resource"); resLbl.getStyleClass().add("setup-wizard-text-title");
        Label targetPortLbl = new Label("Target Port"); targetPortLbl.getStyleClass().add("setup-wizard-text-title");
        Label localPortLbl = new Label("Local Port"); localPortLbl.getStyleClass().add("setup-wizard-text-title");
        
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        grid.setPadding(new Insets(4, 0, 0, 0));
        
        grid.addRow(0, typeLbl, typeBox);
        grid.addRow(1, nsLbl, namespaceBox);
        grid.addRow(2, resLbl, resourceBox);
        grid.addRow(3, targetPortLbl, targetPortBox);
        grid.addRow(4, localPortLbl, localPortField);
        
        // The label column keeps at least 110 pixels, and the input column takes all remaining
        // width so the inputs stretch with the dialog.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setMinWidth(110);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(col1, col2);

        VBox body = new VBox(12, grid, helperCard);
        body.getStyleClass().add("jalvezo-dialog-body");
        body.setFillWidth(true);

        // Fitting to width with no horizontal bar makes the helper label wrap instead of scrolling
        // sideways; the viewport stays between 250 and 280 pixels tall.
        ScrollPane bodyScroll = new ScrollPane(body);
        bodyScroll.setFitToWidth(true);
        bodyScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        bodyScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        bodyScroll.setPrefViewportHeight(280);
        bodyScroll.setMinViewportHeight(250);
        // Transparent backgrounds keep the scroll pane from painting over the dialog's own
        // styling.
        bodyScroll.setStyle("""
                -fx-background-color: transparent;
                -fx-background: transparent;
                -fx-border-color: transparent;
                """);
        VBox.setVgrow(bodyScroll, Priority.ALWAYS);

        dialog.getDialogPane().setContent(AppDialogSupport.content("fas-random", "Start Port Forward",
                "Select a service or pod from the active cluster. JalveZo Studio discovers target ports and checks local-port availability before starting the tunnel.",
                bodyScroll));
                
        Button startButton = (Button) dialog.getDialogPane().lookupButton(startBtn);
        // Start stays disabled until validate passes, so the result converter only ever sees a
        // form that passed validation when Start was clicked.
        startButton.setDisable(true);

        // Runs its checks in a fixed order and stops at the first failure, writing the reason into
        // helperLabel. For example, a local port of "08080" passes isNumeric, parses to 8080, is
        // in range and is then probed with a bind.
        Runnable validate = () -> {
            // currentText lets a namespace that has been typed but not yet committed count as
            // filled in.
            String ns = currentText(namespaceBox);
            String resource = resourceBox.getValue();
            String targetPort = targetPortBox.getValue();
            String localPort = localPortField.getText() == null ? "" : localPortField.getText().trim();
            if (ns.isBlank() || resource == null || resource.isBlank() || targetPort == null || targetPort.isBlank()) {
                startButton.setDisable(true);
                helperLabel.setText("Select namespace, resource, and target port.");
                return;
            }
            // The text is already trimmed, so surrounding spaces are accepted, but signs and inner
            // characters such as "-1" or "80a" fail here before reaching parseInt.
            if (!isNumeric(localPort)) {
                startButton.setDisable(true);
                helperLabel.setText("Local port must be numeric.");
                return;
            }
            int port;
            try {
                port = Integer.parseInt(localPort);
            } catch (NumberFormatException e) {
                // Too many digits for an int; treated as out of range
                port = -1;
            }
            // "0" passes the digit check but is rejected here, and so is "65536".
            if (port <= 0 || port > 65535) {
                startButton.setDisable(true);
                helperLabel.setText("Use a local port between 1 and 65535.");
                return;
            }
            // The probe runs on every validate call, including each keystroke in the local port
            // field, and only reflects the port's state at that moment.
            if (!isPortAvailable(port)) {
                startButton.setDisable(true);
                helperLabel.setText("Local port " + port + " is busy. Choose another one.");
                return;
            }
            startButton.setDisable(false);
            helperLabel.setText("Ready: " + resource + " -> localhost:" + port);
        };

        // Clears and disables both dependent lists and Start before any reload, so a resource or
        // port chosen under an earlier namespace or type cannot be submitted.
        Runnable loadResources = () -> {
            String ns = currentText(namespaceBox);
            resourceBox.getItems().clear();
            targetPortBox.getItems().clear();
            resourceBox.setDisable(true);
            targetPortBox.setDisable(true);
            startButton.setDisable(true);

            // With a blank namespace, both lists stay empty and disabled until a namespace is
            // chosen.
            if (ns.isBlank()) {
                helperLabel.setText("Select a namespace first.");
                return;
            }

            helperLabel.setText("Loading " + typeBox.getValue().toLowerCase() + " names from namespace " + ns + "...");
            // Any type other than "Service" is queried as a pod.
            if ("Service".equals(typeBox.getValue())) {
                // Results come back off the UI thread; runLater applies the alphabetically sorted
                // names on the JavaFX thread.
                kubectl.services.list(context, ns).thenAccept(rows -> Platform.runLater(() -> {
                    if (!ns.equals(currentText(namespaceBox)) || !"Service".equals(typeBox.getValue())) {
                        return;
                    }
                    resourceBox.getItems().setAll(rows.stream().map(ServiceRow::name).sorted().toList());
                    resourceBox.setDisable(false);
                    helperLabel.setText(resourceBox.getItems().isEmpty()
                            ? "No services found in namespace " + ns + "."
                            : "Select a service to load its target ports.");
                })).exceptionally(ex -> {
                    // On failure only the message changes, so resourceBox stays empty and
                    // disabled.
                    Platform.runLater(() -> helperLabel.setText("Failed to load services from namespace " + ns + "."));
                    return null;
                });
            } else {
                kubectl.pods.list(context, ns).thenAccept(rows -> Platform.runLater(() -> {
                    if (!ns.equals(currentText(namespaceBox)) || "Service".equals(typeBox.getValue())) {
                        return;
                    }
                    resourceBox.getItems().setAll(rows.stream().map(PodRow::name).sorted().toList());
                    resourceBox.setDisable(false);
                    helperLabel.setText(resourceBox.getItems().isEmpty()
                            ? "No pods found in namespace " + ns + "."
                            : "Select a pod to load its container ports.");
                })).exceptionally(ex -> {
                    // As with services, a failed pod lookup leaves the resource list empty and
                    // disabled.
                    Platform.runLater(() -> helperLabel.setText("Failed to load pods from namespace " + ns + "."));
                    return null;
                });
            }
        };

        // Runs on every change to the resource value. Before loading, it clears the port list and
        // disables it along with Start.
        Runnable loadPorts = () -> {
            String ns = currentText(namespaceBox);
            String resource = resourceBox.getValue();
            targetPortBox.getItems().clear();
            targetPortBox.setDisable(true);
            startButton.setDisable(true);

            // A null or blank resource, as happens while lists are cleared, falls through to
            // validate so that the missing-field message is shown.
            if (ns.isBlank() || resource == null || resource.isBlank()) {
                validate.run();
                return;
            }

            helperLabel.setText("Loading ports for " + resource + "...");
            if ("Service".equals(typeBox.getValue())) {
                // Service port numbers and pod container ports both arrive as strings and are
                // handled the same way in applyDiscoveredPorts on the UI thread.
                kubectl.services.listPortNumbers(context, ns, resource)
                        .thenAccept(ports -> Platform.runLater(() -> {
                            if (resource.equals(resourceBox.getValue()) && ns.equals(currentText(namespaceBox))) {
                                applyDiscoveredPorts(ports, targetPortBox, localPortField, helperLabel, validate, resource);
                            }
                        }))
                        .exceptionally(ex -> {
                            // A failed port lookup leaves targetPortBox empty and disabled, so
                            // Start cannot be enabled.
                            Platform.runLater(() -> helperLabel.setText("Failed to load ports for service " + resource + "."));
                            return null;
                        });
            } else {
                kubectl.pods.listContainerPorts(context, ns, resource)
                        .thenAccept(ports -> Platform.runLater(() -> {
                            if (resource.equals(resourceBox.getValue()) && ns.equals(currentText(namespaceBox))) {
                                applyDiscoveredPorts(ports, targetPortBox, localPortField, helperLabel, validate, resource);
                            }
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> helperLabel.setText("Failed to load ports for pod " + resource + "."));
                            return null;
                        });
            }
        };

        typeBox.valueProperty().addListener((obs, oldValue, newValue) -> loadResources.run());
        namespaceBox.valueProperty().addListener((obs, oldValue, newValue) -> loadResources.run());
        // Losing focus reloads resources as well, which picks up a namespace typed into the editor
        // without choosing a list item.
        namespaceBox.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (!focused && !currentText(namespaceBox).equals(namespaceBox.getValue() == null ? "" : namespaceBox.getValue().trim())) {
                loadResources.run();
            }
        });
        // The resource change starts the port load, while target port and local port edits only
        // re-run validate.
        resourceBox.valueProperty().addListener((obs, oldValue, newValue) -> loadPorts.run());
        targetPortBox.valueProperty().addListener((obs, oldValue, newValue) -> validate.run());
        localPortField.textProperty().addListener((obs, oldValue, newValue) -> validate.run());

        // Uses initialNamespace unless it is null, blank or "All" in any case, and otherwise falls
        // back to "default"; the explicit loadResources call then fills the resource list.
        kubectl.namespaces.list(context).thenAccept(rows -> Platform.runLater(() -> {
            List<String> names = rows.stream().map(NamespaceRow::name).sorted().toList();
            namespaceBox.getItems().setAll(names);
            namespaceBox.setValue(initialNamespace != null && !initialNamespace.isBlank() && !"All".equalsIgnoreCase(initialNamespace)
                    ? initialNamespace
                    : "default");
            loadResources.run();
        })).exceptionally(ex -> {
            Platform.runLater(() -> {
                // Only "default" is offered on failure, but a usable initialNamespace still wins:
                // "prod" gives the value "prod" over a list of just "default".
                namespaceBox.getItems().setAll("default");
                namespaceBox.setValue(initialNamespace != null && !initialNamespace.isBlank() && !"All".equalsIgnoreCase(initialNamespace)
                        ? initialNamespace
                        : "default");
                helperLabel.setText("Falling back to default namespace. Namespace list could not be loaded.");
                loadResources.run();
            });
            return null;
        });

        // Reads the form when the dialog closes; the local port is trimmed here just as validate
        // trimmed it.
        dialog.setResultConverter(btn -> btn == startBtn
                ? new Spec(typeBox.getValue(), currentText(namespaceBox), resourceBox.getValue(), localPortField.getText().trim(), targetPortBox.getValue())
                : null);

        return dialog.showAndWait();
    }

    /**
     * Fills the target ports and preselects the first one. The local port follows that first port
     * only while it is blank or still "8080". For example, ports ["5432", "9187"] with a local
     * "8080" give target 5432 and local 5432, while a typed "15432" is kept. The method ends with
     * validate so that Start matches the new state.
     */
    private static void applyDiscoveredPorts(List<String> ports,
                                             ComboBox<String> targetPortBox,
                                             TextField localPortField,
                                             Label helperLabel,
                                             Runnable validate,
                                             String resource) {
        targetPortBox.getItems().setAll(ports);
        targetPortBox.setDisable(false);
        if (!ports.isEmpty()) {
            targetPortBox.setValue(ports.get(0));
            if (localPortField.getText() == null || localPortField.getText().isBlank() || "8080".equals(localPortField.getText().trim())) {
                localPortField.setText(ports.get(0));
            }
            helperLabel.setText("Select the target port for " + resource + " and confirm the local port.");
        } else {
            helperLabel.setText("No declared ports were found for " + resource + ".");
        }
        validate.run();
    }

    private static ComboBox<String> combo(String... values) {
        ComboBox<String> box = new ComboBox<>();
        box.getItems().setAll(values);
        // With no values the selection is null rather than an index error.
        box.setValue(values.length > 0 ? values[0] : null);
        box.getStyleClass().add("jalvezo-dialog-input");
        return box;
    }

    private static TextField input(String value) {
        TextField field = new TextField(value);
        field.getStyleClass().add("jalvezo-dialog-input");
        return field;
    }

    /**
     * True only for a non-empty string in which every character satisfies Character.isDigit.
     * Length is not limited, so the caller handles overflow when it parses.
     */
    private static boolean isNumeric(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports whether a ServerSocket can bind the port right now. try-with-resources closes the
     * socket at once, so the port is free again on return. Any IOException, such as the port
     * already being in use, reads as unavailable.
     */
    private static boolean isPortAvailable(int port) {
        try (ServerSocket ignored = new ServerSocket(port)) {
            ignored.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Prefers text typed into the editable combo's editor over its committed value.
    private static String currentText(ComboBox<String> comboBox) {
        // Never returns null: after the editor text comes the trimmed value and then an empty
        // string, which callers test with isBlank.
        String editor = comboBox.getEditor() != null ? comboBox.getEditor().getText() : null;
        if (editor != null && !editor.isBlank()) {
            return editor.trim();
        }
        return comboBox.getValue() == null ? "" : comboBox.getValue().trim();
    }

    /**
     * Both ports stay as the strings shown in the form, and type holds the typeBox text, either
     * "Service" or "Pod".
     */
    public record Spec(String type, String namespace, String resourceName, String localPort, String targetPort) {}
}
