/*
 * Tabbed details view for one selected Service: describe text, YAML, events, endpoint health and a
 * traffic pane. load registers a lazy loader for each tab and then activates the overview tab, so
 * other tabs fetch only when their loader is run by the base class. Every loader captures the
 * selection generation and checks it on the FX thread. clear bumps the same counter, so results
 * for a previously selected service never reach the text areas. Failed fetches still write a
 * message and mark the tab finished, so it does not stay in a loading state.
 */
package com.jalvezo.studio.view.modules.networkings.services;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.application.Platform;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;

public class ServicesDetailsPane extends AbstractDetailsPane {

    private final KubectlFacade kubectl;
    /**
     * Incremented by load and clear. Callbacks compare their captured value with it to discard
     * answers for an older selection.
     */
    private long selectionToken;

    private final TextArea overview = new TextArea();
    private final TextArea yaml = new TextArea();
    private final TextArea events = new TextArea();

    private final EndpointHealthPane endpointHealth;
    /**
     * This pane gets no loader; load flags its tab as loaded right away.
     */
    private final TrafficMetricsPane metrics = new TrafficMetricsPane();

    public ServicesDetailsPane(KubectlFacade kubectl) {
        this.kubectl = kubectl;
        // Built in the constructor rather than at the field, because it needs the facade passed
        // in.
        this.endpointHealth = new EndpointHealthPane(kubectl);
        title.setText("Service");

        setup(overview);
        setup(yaml);
        setup(events);

        registerTab("overview", "Overview", Feather.INFO, overview);
        registerTab("yaml", "YAML", Feather.FILE_TEXT, yaml);
        registerTab("events", "Events", Feather.ACTIVITY, events);
        registerTab("endpoints", "Endpoints", Feather.GIT_BRANCH, endpointHealth);
        registerTab("traffic", "Traffic", Feather.BAR_CHART_2, metrics);
        // Seed placeholder text before any service is selected.
        showEmptyState();
        selectTab("overview");
    }

    public void load(String ctx, String ns, String name) {
        // Capture this selection's generation before any loader is registered; all loaders below
        // share it.
        long token = ++selectionToken;
        title.setText("Service: " + ns + "/" + name);
        // Old text is cleared and the endpoint pane reset first, so a slow tab never shows the
        // previous service's data.
        overview.clear();
        yaml.clear();
        events.clear();
        endpointHealth.reset();
        // Earlier load flags are dropped, so every tab fetches again for the new service.
        resetTabLoadState();

        // Each text tab follows the same shape. Success and failure both hop to the FX thread,
        // check the generation, write text and report the tab finished.
        setTabLoader("overview", () ->
                kubectl.services.describe(ctx, ns, name)
                        .thenAccept(t -> Platform.runLater(() -> {
                            if (token != selectionToken) {
                                return;
                            }
                            overview.setText(t);
                            finishTabLoad("overview");
                        }))
                        .exceptionally(ex -> {
                            // This handler follows thenAccept, so it also catches failures thrown
                            // inside the accept stage. Returning null completes the chain
                            // normally.
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                overview.setText("Failed to load service overview.");
                                finishTabLoad("overview");
                            });
                            return null;
                        })
        );

        setTabLoader("yaml", () ->
                kubectl.services.yaml(ctx, ns, name)
                        .thenAccept(t -> Platform.runLater(() -> {
                            if (token != selectionToken) {
                                return;
                            }
                            yaml.setText(t);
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
                        })
        );

        setTabLoader("events", () ->
                kubectl.services.events(ctx, ns, name)
                        .thenAccept(t -> Platform.runLater(() -> {
                            if (token != selectionToken) {
                                return;
                            }
                            events.setText(t);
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
                        })
        );

        // EndpointHealthPane tracks its own loading state. This tab is therefore reported finished
        // right after the request starts, not when the data arrives.
        setTabLoader("endpoints", () -> {
            endpointHealth.load(ctx, ns, name);
            Platform.runLater(() -> finishTabLoad("endpoints"));
        });

        // Traffic has no fetch here; it is flagged loaded so the metrics pane is shown as it is.
        setTabLoaded("traffic", true);

        // Activation comes after every loader is set, so the overview loader for this selection is
        // in place when it runs.
        activateTab("overview");
    }

    public void clear() {
        // Callbacks still pending from the last load now see a newer value and return without
        // writing.
        selectionToken++;
        title.setText("Service");
        endpointHealth.reset();
        resetTabLoadState();
        showEmptyState();
        selectTab("overview");
    }

    private void showEmptyState() {
        // The trailing newline of the text block keeps the last bullet on its own line.
        overview.setText("""
                Select a service to inspect its routing and exposed ports.
                
                Use this pane to review:
                - service describe output
                - YAML definition
                - service events
                - endpoint health
                - traffic metrics when available
                """);
        yaml.setText("Select a service and open YAML to review or copy its manifest.\n");
        events.setText("Select a service and open Events to inspect recent service-related activity.\n");
    }

    /**
     * Shared setup for the three text tabs: read-only, wrapped, styled, and growing vertically in
     * a VBox.
     */
    private void setup(TextArea ta) {
        ta.setEditable(false);
        ta.setWrapText(true);
        ta.getStyleClass().add("details-text");
        VBox.setVgrow(ta, Priority.ALWAYS);
    }
}
