package com.jalvezo.studio.view.modules.networkings.services;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.application.Platform;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Details pane for Service resources.
 */
public class ServicesDetailsPane extends AbstractDetailsPane {

    private final KubectlFacade kubectl;

    private long selectionToken;

    /** Content areas for the describe, YAML, and event tabs. */
    private final TextArea overview = new TextArea();
    private final TextArea yaml = new TextArea();
    private final TextArea events = new TextArea();

    /** Endpoint health view for readiness/backend visibility. */
    private final EndpointHealthPane endpoint;

    /** Metrics pane for traffic metrics. */
    private final TrafficMetricsPane metrics = new TrafficMetricsPane();

    /**
     * Creates the pane, registers the tabs, and renders the empty state.
     *
     * @param kubectl facade used to query Kubernetes data
     */
    public ServicesDetailsPane(KubectlFacade kubectl) {
        this.kubectl = kubectl;
        this.endpoint = new EndpointHealthPane(kubectl);

        title.setText("Service");

        // Configure the text content panes before wiring them into the tab layout.
        setup(overview);
        setup(yaml);
        setup(events);

        registerTab("overview", "Overview", "fas-info-circle", overview);
        registerTab("yaml", "YAML", "fas-file-code", yaml);
        registerTab("events", "Events", "fas-bolt", events);
        registerTab("endpoints", "Endpoints", "fas-heartbeat", endpoint);
        registerTab("traffic", "Traffic", "fas-chart-line", metrics);

        showEmptyState();
        selectTab("overview");
    }

    /**
     * Loads all Service-related details for the selected row.
     *
     * @param context kubeconfig context name
     * @param namespace Service namespace
     * @param name Service name
     */
    public void load(String context, String namespace, String name) {
        long token = ++selectionToken;
        title.setText("Service: " + namespace + "/" + name);

        overview.clear();
        yaml.clear();
        events.clear();
        endpoint.reset();
        resetTabLoadState();

        // Register a loader per tab; results from an outdated selection are ignored.
        setTabLoader("overview", () -> kubectl.services.describe(context, namespace, name)
                .thenAccept(text -> Platform.runLater(() -> {
                    if (token != selectionToken) {
                        return;
                    }
                    overview.setText(text);
                    finishTabLoad("overview");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (token != selectionToken) {
                            return;
                        }
                        overview.setText("Failed to load service overview.");
                        finishTabLoad("overview");
                    });
                    return null;
                }));

        setTabLoader("yaml", () -> kubectl.services.yaml(context, namespace, name)
                .thenAccept(text -> Platform.runLater(() -> {
                    if (token != selectionToken) {
                        return;
                    }
                    yaml.setText(text);
                    finishTabLoad("yaml");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (token != selectionToken) {
                            return;
                        }
                        yaml.setText("Failed to load service YAML.");
                        finishTabLoad("yaml");
                    });
                    return null;
                }));

        setTabLoader("events", () -> kubectl.services.events(context, namespace, name)
                .thenAccept(text -> Platform.runLater(() -> {
                    if (token != selectionToken) {
                        return;
                    }
                    events.setText(text);
                    finishTabLoad("events");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (token != selectionToken) {
                            return;
                        }
                        events.setText("Failed to load service events.");
                        finishTabLoad("events");
                    });
                    return null;
                }));

        // The endpoint pane loads itself, so its tab is marked finished right away; traffic needs no loader.
        setTabLoader("endpoints", () -> {
            endpoint.load(context, namespace, name);
            Platform.runLater(() -> finishTabLoad("endpoints"));
        });

        setTabLoaded("traffic", true);
        activateTab("overview");
    }

    /**
     * Clears the pane back to its empty state.
     */
    public void clear() {
        selectionToken++;
        title.setText("Service");
        endpoint.reset();
        resetTabLoadState();
        showEmptyState();
        selectTab("overview");
    }

    /**
     * Shows placeholder text while no Service is selected.
     */
    private void showEmptyState() {
        overview.setText("Select a service to inspect its routing and exposed ports.\n\nUse this pane to review:\n- service describe output\n- YAML definition\n- service events\n- endpoint health\n- traffic metrics when available\n");
        yaml.setText("Select a service and open YAML to review or copy its manifest.\n");
        events.setText("Select a service and open Events to inspect recent service-related activity.\n");
    }

    /**
     * Applies shared text-pane formatting to each tab.
     *
     * @param area the text area that should be styled consistently
     */
    private void setup(TextArea area) {
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("details-text");
        VBox.setVgrow(area, Priority.ALWAYS);
    }
}
