/*
 * Shows the readiness of one Service's Endpoints object as a coloured status chip above a
 * read-only text summary. load fetches every endpoint row in the namespace asynchronously, picks
 * the row whose name equals the service name, and classifies it on the FX thread. reset returns
 * the pane to its idle prompt. A request counter is bumped by both load and reset, and every
 * callback compares its captured value against it, so only the most recent request may change the
 * UI.
 */
package com.jalvezo.studio.view.modules.networkings.services;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class EndpointHealthPane extends VBox {

    private final KubectlFacade kubectl;
    private final Label status = new Label("Loading endpoints…");
    private final TextArea summary = new TextArea();
    /**
     * Generation counter for loads. Callbacks compare it with the value captured when their load
     * started, so any newer load or reset makes older responses drop out.
     */
    private long requestToken;

    public EndpointHealthPane(KubectlFacade kubectl) {
        this.kubectl = kubectl;

        setSpacing(10);
        setFillWidth(true);
        getStyleClass().add("details-surface");

        status.getStyleClass().setAll("workload-chip", "neutral");

        summary.getStyleClass().add("details-text");
        summary.setEditable(false);
        summary.setWrapText(true);
        VBox.setVgrow(summary, Priority.ALWAYS);

        getChildren().addAll(status, summary);
        showEmptyState();
    }

    public void load(String ctx, String ns, String service) {
        // Capture this request's generation before the asynchronous call, so the callbacks can
        // tell whether they are still current.
        long token = ++requestToken;
        showLoadingState();

        kubectl.endpoints.list(ctx, ns).thenAccept(rows -> Platform.runLater(() -> {
            // Ignore responses that belong to an older request
            if (token != requestToken) {
                return;
            }

            // Endpoints objects share their Service's name, so an exact name match picks the row.
            // If several rows match, the first in list order wins.
            Optional<EndpointRow> match = rows.stream()
                    .filter(row -> service.equals(row.name()))
                    .findFirst();

            if (match.isEmpty()) {
                status.setText("No endpoint resource");
                status.getStyleClass().setAll("workload-chip", "warn");
                summary.setText("Service has no matching Endpoints object in this namespace.");
                return;
            }

            EndpointRow row = match.get();
            // Counts arrive as strings. A null, blank or non-numeric value counts as 0, so ready
            // "3" with not-ready "" gives 3 and 0, which is Healthy.
            int ready = parseInt(row.readyProperty().get());
            int notReady = parseInt(row.notReadyProperty().get());

            // Order matters. Zero on both sides means no backends at all. Any not-ready backend
            // means Degraded even when some are ready, for example 2 ready and 1 not ready. Only
            // all-ready with at least one ready is Healthy.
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

            // The raw strings are shown rather than the parsed numbers, so values that failed to
            // parse still appear as received.
            summary.setText(
                    "Ready: " + row.readyProperty().get() +
                    " | Not Ready: " + row.notReadyProperty().get() +
                    " | Ports: " + row.portsProperty().get()
            );
        })).exceptionally(ex -> {
            // This handler is attached after thenAccept, so it runs if the listing fails or if the
            // accept stage throws. The same generation check stops an old failure from overwriting
            // a newer result.
            Platform.runLater(() -> {
                if (token != requestToken) {
                    return;
                }
                showErrorState();
            });
            return null;
        });
    }

    public void reset() {
        // Bumping the counter without starting a request makes any pending response stale.
        requestToken++;
        showEmptyState();
    }

    private void showLoadingState() {
        status.setText("Loading endpoints…");
        status.getStyleClass().setAll("workload-chip", "neutral");
        summary.setText("");
    }

    private void showEmptyState() {
        status.setText("No service selected");
        status.getStyleClass().setAll("workload-chip", "neutral");
        summary.setText("Select a service to inspect endpoint readiness and backend availability.\n");
    }

    private void showErrorState() {
        status.setText("Unavailable");
        status.getStyleClass().setAll("workload-chip", "warn");
        summary.setText("Endpoint health could not be loaded for the selected service.\n");
    }

    /**
     * Trims before parsing, so " 4 " reads as 4. Any NumberFormatException, including one from
     * null mapped to an empty string, yields 0.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
