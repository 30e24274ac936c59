package com.jalvezo.studio.view.modules.networkings.services;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Shows Endpoint readiness and backend availability for the selected Service.
 */
public class EndpointHealthPane extends VBox {

    private final KubectlFacade kubectl;

    private final Label status = new Label("Loading endpoints…");
    private final TextArea summary = new TextArea();

    private long requestToken;

    /**
     * Creates the pane and initializes its layout.
     *
     * @param kubectl facade used to query Kubernetes data
     */
    public EndpointHealthPane(KubectlFacade kubectl) {
        this.kubectl = kubectl;

        // Build the two-part pane: a compact status chip and a detailed summary text area.
        setSpacing(10);
        setFillWidth(true);
        getStyleClass().add("details-surface");

        status.getStyleClass().setAll("workload-chip", "neutral");

        summary.getStyleClass().add("details-text");
        summary.setEditable(false);
        summary.setWrapText(true);
        VBox.setVgrow(summary, Priority.ALWAYS);

        getChildren().addAll(new Node[]{status, summary});
        showEmptyState();
    }

    /**
     * Loads Endpoint readiness for the selected Service.
     *
     * @param context kubeconfig context name
     * @param namespace namespace containing the Service
     * @param name Service name
     */
    public void load(String context, String namespace, String name) {
        long token = ++requestToken;
        showLoadingState();

        // List endpoints for the namespace and inspect readiness counters in the row properties.
        kubectl.endpoints.list(context, namespace).thenAccept(list -> Platform.runLater(() -> {
            if (token != requestToken) {
                return;
            }

            Optional<EndpointRow> match = list.stream().filter(row -> name.equals(row.name())).findFirst();
            if (match.isEmpty()) {
                status.setText("No endpoint resource");
                status.getStyleClass().setAll("workload-chip", "warn");
                summary.setText("Service has no matching Endpoints object in this namespace.");
                return;
            }

            EndpointRow row = match.get();
            int ready = parseInt(row.readyProperty().get());
            int notReady = parseInt(row.notReadyProperty().get());

            if (ready == 0 && notReady == 0) {
                status.setText("No backends");
                status.getStyleClass().setAll("workload-chip", "danger");
            } else if (notReady > 0) {
                status.setText("Degraded");
                status.getStyleClass().setAll("workload-chip", "warn");
            } else {
                status.setText("Healthy");
                status.getStyleClass().setAll("workload-chip", "good");
            }

            // Provide a compact readiness summary for quick diagnostics.
            summary.setText("Ready: " + row.readyProperty().get()
                    + " | Not Ready: " + row.notReadyProperty().get()
                    + " | Ports: " + row.portsProperty().get());
        })).exceptionally(ex -> {
            Platform.runLater(() -> {
                if (token != requestToken) {
                    return;
                }
                showErrorState();
            });
            return null;
        });
    }

    /**
     * Clears the pane back to its neutral state.
     */
    public void reset() {
        requestToken++;
        showEmptyState();
    }

    /**
     * Displays the loading placeholder while Endpoint data is fetched.
     */
    private void showLoadingState() {
        status.setText("Loading endpoints…");
        status.getStyleClass().setAll("workload-chip", "neutral");
        summary.setText("");
    }

    /**
     * Displays the empty state when no Service is selected.
     */
    private void showEmptyState() {
        status.setText("No service selected");
        status.getStyleClass().setAll("workload-chip", "neutral");
        summary.setText(
                "Select a service to inspect endpoint readiness and backend availability.\n");
    }

    /**
     * Displays an error state when Endpoint data cannot be loaded.
     */
    private void showErrorState() {
        status.setText("Unavailable");
        status.getStyleClass().setAll("workload-chip", "warn");
        summary.setText("Endpoint health could not be loaded for the selected service.\n");
    }

    /**
     * Safely parses an integer from readiness counter strings.
     *
     * @param value input string, potentially null or non-numeric
     * @return parsed integer value, or zero when parsing fails
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
