/*
 * Builds and shows a modal form that collects a port forward's resource type, namespace, resource
 * name, target port and local port, and returns them as a Spec when Start is pressed. Namespaces
 * are fetched once through the kubectl facade. Changing the type or namespace reloads resource
 * names, and picking a resource reloads its declared ports, with every reply applied on the FX
 * thread through Platform.runLater. Shared one-element request counters let a late reply from an
 * older fetch be dropped. Start is enabled only inside the validate step, once every field is
 * filled and the local port is numeric, in range and bindable.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.cluster.namespaces.NamespaceRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;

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
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;

public final class PortForwardStartDialog {

    private PortForwardStartDialog() {
    }

    /**
     * Blocks until the dialog closes and yields an empty Optional on Cancel or close, because the
     * converter returns null for any button but Start. currentContext is passed to every kubectl
     * call. A null, blank or "All" initialNamespace is replaced by "default".
     */
    public static Optional<Spec> open(KubectlFacade kubectl, String currentContext, String initialNamespace) {
        Dialog<Spec> dialog = new Dialog<>();
        dialog.setTitle("Start Port Forward");

        ButtonType startType = new ButtonType("Start", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(startType, ButtonType.CANCEL);
        AppDialogSupport.prepare(dialog, "jalvezo-portforward-dialog");
        dialog.getDialogPane().setPrefWidth(620);
        // Using the preferred size as the minimum keeps the pane from shrinking below its
        // preferred height.
        dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

        // The type combo starts on "Service" because combo preselects the first value; listeners
        // are attached later, so no load fires here.
        ComboBox<String> type = combo("Service", "Pod");
        ComboBox<String> namespaceField = new ComboBox<>();
        ComboBox<String> resourceField = new ComboBox<>();
        ComboBox<String> targetPort = new ComboBox<>();
        TextField localPort = input("8080");
        Label statusLabel = new Label("Choose a resource type to load names and discovered target ports.");
        statusLabel.getStyleClass().add("jalvezo-dialog-message");
        // With wrapping off, the status stays on one line.
        statusLabel.setWrapText(false);
        statusLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #35506f;");

        FontIcon infoIcon = new FontIcon("fas-info-circle");
        infoIcon.setIconSize(12);
        infoIcon.setIconColor(Color.web("#2f6794"));
        HBox statusContent = new HBox(8, infoIcon, statusLabel);
        statusContent.setAlignment(Pos.CENTER_LEFT);
        StackPane statusChip = new StackPane(statusContent);
        statusChip.setPadding(new Insets(10, 12, 10, 12));
        statusChip.setStyle("""
                -fx-background-color: linear-gradient(to bottom, #f8fbff, #f3f7fd);
                -fx-border-color: #dbe4ef;
                -fx-border-width: 1;
                -fx-background-radius: 12;
                -fx-border-radius: 12;
                """);

        // The namespace combo is editable so a namespace missing from the list can be typed, which
        // is why currentText reads the editor first; resource and port accept only discovered
        // values.
        namespaceField.setEditable(true);
        resourceField.setEditable(false);
        targetPort.setEditable(false);
        namespaceField.getStyleClass().add("jalvezo-dialog-input");
        resourceField.getStyleClass().add("jalvezo-dialog-input");
        targetPort.getStyleClass().add("jalvezo-dialog-input");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        grid.setPadding(new Insets(4, 0, 0, 0));
        grid.addRow(0, new Label("Type"), type);
        grid.addRow(1, new Label("Namespace"), namespaceField);
        grid.addRow(2, new Label("Resource"), resourceField);
        grid.addRow(3, new Label("Target Port"), targetPort);
        grid.addRow(4, new Label("Local Port"), localPort);

        VBox formBody = new VBox(12, grid, statusChip);
        formBody.getStyleClass().add("jalvezo-dialog-body");
        formBody.setFillWidth(true);

        // The grid and status chip sit in a scroll viewport of 280 px preferred height, scrolling
        // vertically only when the content is taller.
        ScrollPane dialogScroll = new ScrollPane(formBody);
        dialogScroll.setFitToWidth(true);
        dialogScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        dialogScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        dialogScroll.setPrefViewportHeight(280);
        dialogScroll.setMinViewportHeight(250);
        dialogScroll.setStyle("""
                -fx-background-color: transparent;
                -fx-background: transparent;
                -fx-border-color: transparent;
                """);
        VBox.setVgrow(dialogScroll, Priority.ALWAYS);

        VBox content = AppDialogSupport.content(
                "fas-random",
                "Start Port Forward",
                "Select a service or pod from the active cluster. JalveZo Studio discovers target ports and checks local-port availability before starting the tunnel.",
                dialogScroll
        );
        dialog.getDialogPane().setContent(content);

        Button startButton = (Button) dialog.getDialogPane().lookupButton(startType);
        // Start stays disabled until validate passes.
        startButton.setDisable(true);

        // Checks run in a fixed order, and each failure disables Start, writes its own message and
        // returns. The socket-binding availability check comes last, so it runs only on an
        // otherwise valid form.
        Runnable validate = () -> {
            String namespace = currentText(namespaceField);
            String resource = resourceField.getValue();
            String targetPortValue = targetPort.getValue();
            // Null text is treated as empty so isNumeric rejects it.
            String localPortValue = localPort.getText() == null ? "" : localPort.getText().trim();
            if (namespace.isBlank() || resource == null || resource.isBlank() || targetPortValue == null || targetPortValue.isBlank()) {
                startButton.setDisable(true);
                statusLabel.setText("Select namespace, resource, and target port.");
                return;
            }
            if (!isNumeric(localPortValue)) {
                startButton.setDisable(true);
                statusLabel.setText("Local port must be numeric.");
                return;
            }
            int requestedPort;
            // isNumeric admits only digits, but a long run such as "99999999999" still overflows
            // int and makes parseInt throw; mapping that to -1 lets the range check reject it.
            try {
                requestedPort = Integer.parseInt(localPortValue);
            } catch (NumberFormatException ex) {
                requestedPort = -1;
            }
            // For example "0" and "70000" both fail here.
            if (requestedPort <= 0 || requestedPort > 65535) {
                startButton.setDisable(true);
                statusLabel.setText("Use a local port between 1 and 65535.");
                return;
            }
            if (!isPortAvailable(requestedPort)) {
                startButton.setDisable(true);
                statusLabel.setText("Local port " + requestedPort + " is busy. Choose another one.");
                return;
            }
            startButton.setDisable(false);
            statusLabel.setText("Ready: " + resource + " -> localhost:" + requestedPort);
        };

        // One-element arrays let the lambdas mutate shared state they can only capture as
        // effectively final locals. The counters number each fetch, and loadedNamespace remembers
        // the namespace of the last load so the focus handler can skip a repeat.
        int[] resourceRequest = {0};
        int[] portRequest = {0};
        String[] loadedNamespace = {null};
        Runnable loadResources = () -> {
            String namespace = currentText(namespaceField);
            // This load's id comes from the incremented counter. Bumping portRequest as well
            // discards any port fetch still pending for the previous resource.
            int request = ++resourceRequest[0];
            portRequest[0]++;
            loadedNamespace[0] = namespace;
            // Both lists are cleared and disabled until the reply arrives, so choices from the old
            // namespace or type cannot be picked meanwhile.
            resourceField.getItems().clear();
            targetPort.getItems().clear();
            resourceField.setDisable(true);
            targetPort.setDisable(true);
            startButton.setDisable(true);

            // A blank namespace stops here with resource, port and Start all left disabled.
            if (namespace.isBlank()) {
                statusLabel.setText("Select a namespace first.");
                return;
            }

            statusLabel.setText("Loading " + type.getValue().toLowerCase() + " names from namespace " + namespace + "...");

            // Any type other than "Service" falls through to the pod branch.
            if ("Service".equals(type.getValue())) {
                kubectl.services.list(currentContext, namespace)
                        .thenAccept(rows -> Platform.runLater(() -> {
                            // Drops stale replies: loading namespace a (request 1) then b (request
                            // 2) means a's reply carries 1, which no longer equals 2, and is
                            // ignored.
                            if (request != resourceRequest[0]) {
                                return;
                            }
                            resourceField.getItems().setAll(rows.stream().map(ServiceRow::name).sorted().toList());
                            resourceField.setDisable(false);
                            statusLabel.setText(resourceField.getItems().isEmpty()
                                    ? "No services found in namespace " + namespace + "."
                                    : "Select a service to load its target ports.");
                        }))
                        .exceptionally(error -> {
                            // The failure callback may run off the FX thread, so the label update
                            // is posted to it. Returning null completes the derived future
                            // normally.
                            Platform.runLater(() -> {
                                if (request == resourceRequest[0]) {
                                    statusLabel.setText("Failed to load services from namespace " + namespace + ".");
                                }
                            });
                            return null;
                        });
                // Returning here keeps the pod branch from also running.
                return;
            }

            // Pod branch mirrors the service branch, listing pod names instead.
            kubectl.pods.list(currentContext, namespace)
                    .thenAccept(rows -> Platform.runLater(() -> {
                        if (request != resourceRequest[0]) {
                            return;
                        }
                        resourceField.getItems().setAll(rows.stream().map(PodRow::name).sorted().toList());
                        resourceField.setDisable(false);
                        statusLabel.setText(resourceField.getItems().isEmpty()
                                ? "No pods found in namespace " + namespace + "."
                                : "Select a pod to load its container ports.");
                    }))
                    .exceptionally(error -> {
                        Platform.runLater(() -> {
                            if (request == resourceRequest[0]) {
                                statusLabel.setText("Failed to load pods from namespace " + namespace + ".");
                            }
                        });
                        return null;
                    });
        };

        // Runs on every resource change. It bumps only portRequest, so a resource list already
        // loaded stays valid while earlier port replies are discarded.
        Runnable loadTargetPorts = () -> {
            int request = ++portRequest[0];
            String namespace = currentText(namespaceField);
            String resource = resourceField.getValue();
            targetPort.getItems().clear();
            targetPort.setDisable(true);
            startButton.setDisable(true);

            // When the resource is empty, for instance after loadResources cleared the items,
            // validate runs only to show the missing-field message.
            if (namespace.isBlank() || resource == null || resource.isBlank()) {
                validate.run();
                return;
            }

            statusLabel.setText("Loading ports for " + resource + "...");
            if ("Service".equals(type.getValue())) {
                kubectl.services.listPortNumbers(currentContext, namespace, resource)
                        .thenAccept(ports -> Platform.runLater(() -> {
                            if (request == portRequest[0]) {
                                // Only the newest port request may fill the list.
                                applyDiscoveredPorts(ports, targetPort, localPort, statusLabel, validate, resource);
                            }
                        }))
                        .exceptionally(error -> {
                            Platform.runLater(() -> {
                                if (request == portRequest[0]) {
                                    statusLabel.setText("Failed to load ports for service " + resource + ".");
                                }
                            });
                            return null;
                        });
                return;
            }

            // For pods the discovered ports come from the containers' declared ports.
            kubectl.pods.listContainerPorts(currentContext, namespace, resource)
                    .thenAccept(ports -> Platform.runLater(() -> {
                        if (request == portRequest[0]) {
                            applyDiscoveredPorts(ports, targetPort, localPort, statusLabel, validate, resource);
                        }
                    }))
                    .exceptionally(error -> {
                        Platform.runLater(() -> {
                            if (request == portRequest[0]) {
                                statusLabel.setText("Failed to load ports for pod " + resource + ".");
                            }
                        });
                        return null;
                    });
        };

        // Type and namespace changes reload resource names; because each load bumps the counter,
        // only the last of several quick changes takes effect.
        type.valueProperty().addListener((obs, old, value) -> loadResources.run());
        namespaceField.valueProperty().addListener((obs, old, value) -> loadResources.run());
        // On focus loss a reload happens only if the typed text differs from the namespace last
        // loaded, so a value change that already started a load is not repeated.
        namespaceField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused && !currentText(namespaceField).equals(loadedNamespace[0])) {
                loadResources.run();
            }
        });
        // Picking a resource loads its ports, while port and local-port edits only revalidate.
        resourceField.valueProperty().addListener((obs, old, value) -> loadTargetPorts.run());
        targetPort.valueProperty().addListener((obs, old, value) -> validate.run());
        localPort.textProperty().addListener((obs, old, value) -> validate.run());

        // Initial namespace fetch. Setting the value may fire the namespace listener, and
        // loadResources then runs again explicitly; each run bumps the counter, so only the last
        // run's reply is applied.
        kubectl.namespaces.list(currentContext)
                .thenAccept(rows -> Platform.runLater(() -> {
                    List<String> namespaces = rows.stream().map(NamespaceRow::name).sorted().toList();
                    namespaceField.getItems().setAll(namespaces);
                    namespaceField.setValue(initialNamespace != null && !initialNamespace.isBlank() && !"All".equalsIgnoreCase(initialNamespace)
                            ? initialNamespace
                            : "default");
                    loadResources.run();
                }))
                .exceptionally(error -> {
                    Platform.runLater(() -> {
                        // On failure the list holds only "default", but the value still follows
                        // initialNamespace when one was given.
                        namespaceField.getItems().setAll("default");
                        namespaceField.setValue(initialNamespace != null && !initialNamespace.isBlank() && !"All".equalsIgnoreCase(initialNamespace)
                                ? initialNamespace
                                : "default");
                        statusLabel.setText("Falling back to default namespace. Namespace list could not be loaded.");
                        loadResources.run();
                    });
                    return null;
                });

        // Start yields a Spec with namespace from currentText and the trimmed local port text; the
        // other fields are read as selected.
        dialog.setResultConverter(button -> {
            if (button == startType) {
                return new Spec(
                        type.getValue(),
                        currentText(namespaceField),
                        resourceField.getValue(),
                        localPort.getText().trim(),
                        targetPort.getValue()
                );
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Replaces the port list and preselects the first port, which fires the target-port listener.
     * The local port is overwritten only while it is blank or still the default 8080, so a port
     * the user typed is kept. Example: first port 5432 with the field at 8080 sets local to 5432,
     * while a typed 9000 is left alone.
     */
    private static void applyDiscoveredPorts(
            List<String> ports,
            ComboBox<String> targetPort,
            TextField localPort,
            Label statusLabel,
            Runnable validate,
            String resource
    ) {
        targetPort.getItems().setAll(ports);
        targetPort.setDisable(false);
        if (!ports.isEmpty()) {
            targetPort.setValue(ports.get(0));
            if (localPort.getText() == null || localPort.getText().isBlank() || "8080".equals(localPort.getText().trim())) {
                localPort.setText(ports.get(0));
            }
            statusLabel.setText("Select the target port for " + resource + " and confirm the local port.");
        } else {
            statusLabel.setText("No declared ports were found for " + resource + ".");
        }
        // validate runs last and sets the final button state and status text.
        validate.run();
    }

    /**
     * Preselects the first value, or null when no values are given.
     */
    private static ComboBox<String> combo(String... values) {
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().setAll(values);
        combo.setValue(values.length > 0 ? values[0] : null);
        combo.getStyleClass().add("jalvezo-dialog-input");
        return combo;
    }

    private static TextField input(String value) {
        TextField field = new TextField(value);
        field.getStyleClass().add("jalvezo-dialog-input");
        return field;
    }

    /**
     * Rejects null, blank, and any non-digit character, so "8080" passes while "-1", "80 " or
     * "8.0" fail; the caller trims before calling.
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
     * Binds a server socket on the port and closes it at once through try-with-resources. Any
     * IOException, for a port in use or one that may not be bound, counts as unavailable.
     */
    private static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Editor text wins over the value, so a typed namespace not yet committed is used. Otherwise
     * it falls back to the value, then to an empty string; the result is trimmed and never null.
     */
    private static String currentText(ComboBox<String> comboBox) {
        String editorText = comboBox.getEditor() == null ? null : comboBox.getEditor().getText();
        if (editorText != null && !editorText.isBlank()) {
            return editorText.trim();
        }
        return comboBox.getValue() == null ? "" : comboBox.getValue().trim();
    }

    /**
     * All fields are strings: type is the combo choice and localPort is the trimmed text passed to
     * the caller.
     */
    public record Spec(String type, String namespace, String resourceName, String localPort, String targetPort) {
    }
}
