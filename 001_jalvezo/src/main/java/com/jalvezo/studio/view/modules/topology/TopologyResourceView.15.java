/*
 * A JavaFX panel that builds the detail widgets for a topology inspector over ingresses, services,
 * endpoints and pods. It draws a clickable breadcrumb chain that walks from one selected resource
 * up to its ingress and down to its pods, using the find helpers to link kinds and the first match
 * at each step. It also draws a pod readiness bar and copies a Mermaid graph built from four
 * cached resource lists to the clipboard. Two loaders run kubectl asynchronously for recent events
 * and mounted volumes, and fill a caller-supplied VBox on the FX thread. The cached lists and the
 * context supplier are the state these members share.
 */
package com.jalvezo.studio.view.modules.topology;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.kordamp.ikonli.feather.Feather;

/**
 * A BorderPane subclass, so the helpers here return Nodes meant to be placed into this pane or its
 * inspector.
 */
public class TopologyResourceView extends BorderPane {

    /**
     * Reached through its client field to run kubectl commands asynchronously; both loaders depend
     * on it being non-null.
     */
    private final KubectlFacade kubectl;
    /**
     * Read on every load to pick the kubectl context; when the supplier is null the loaders pass
     * an empty string as the context.
     */
    private final Supplier<String> getContext;

    // Cached lists for mapping
    private List<IngressRow> currentIngresses = new ArrayList<>();
    /**
     * These lists and currentIngresses start empty and are never null here, so exportAsMermaid can
     * iterate them at once; an export before any data arrives holds only the header and class
     * definitions.
     */
    private List<ServiceRow> currentServices = new ArrayList<>();
    private List<EndpointRow> currentEndpoints = new ArrayList<>();
    private List<PodRow> currentPods = new ArrayList<>();

    /**
     * Returns an HBox of pills and arrows for one resource: a stage pill, then upstream pills,
     * then the resource as the active pill, then downstream pills. An unknown kind leaves the bar
     * empty.
     */
    private Node buildInspectorBreadcrumbs(String kind, String name) {
        HBox bar = new HBox(4);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("topology-inspector-breadcrumbs");
        bar.setStyle("-fx-background-color: rgba(148, 163, 184, 0.08); -fx-background-radius: 6; -fx-padding: 4 6;");

        // Pills are collected first and added to the bar in one call at the end, so the order of
        // add calls here is the left-to-right order on screen.
        List<Node> items = new ArrayList<>();

        // Kind matching ignores case, so "ingress" and "INGRESS" take this branch too.
        if ("Ingress".equalsIgnoreCase(kind)) {
            // Stage 1: Ingress
            items.add(createBreadcrumbPill(Feather.COLUMNS, "Stage 1", "Stage 1", false, () -> inspectStage(1)));
            items.add(createBreadcrumbArrow());
            
            // Node: Ingress
            items.add(createBreadcrumbPill(Feather.LOG_IN, "Ingress: " + name, name, true, () -> selectAndFocusNode("Ingress", name)));
            
            // Stage 2 downstream
            List<ServiceRow> svcs = findServicesForIngress(name);
            // Everything downstream of an ingress is reached through its first service, so with no
            // service the chain stops at the ingress pill.
            if (!svcs.isEmpty()) {
                items.add(createBreadcrumbArrow());
                // Only the first service is shown; the endpoints and pods below are looked up from
                // this service, not from the ingress.
                ServiceRow s0 = svcs.get(0);
                items.add(createBreadcrumbPill(Feather.SHARE_2, "Service: " + s0.name(), s0.name(), false, () -> selectAndFocusNode("Service", s0.name())));
                
                // Stage 3 downstream
                List<EndpointRow> eps = findEndpointsForService(s0.name());
                // Each downstream pill is preceded by its arrow, so an empty lookup adds neither
                // and leaves no dangling arrow.
                if (!eps.isEmpty()) {
                    items.add(createBreadcrumbArrow());
                    items.add(createBreadcrumbPill(Feather.GIT_BRANCH, "Endpoints: " + eps.get(0).nameProperty().get(), eps.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Endpoint", eps.get(0).nameProperty().get())));
                }
                
                // Stage 4 downstream
                List<PodRow> pds = findPodsForService(s0.name());
                if (!pds.isEmpty()) {
                    items.add(createBreadcrumbArrow());
                    // The label shows how many pods were found, but the click target and tooltip
                    // use only the first pod; for three pods the pill reads "Pods (3)".
                    items.add(createBreadcrumbPill(Feather.BOX, "Pods (" + pds.size() + ")", pds.get(0).name(), false, () -> selectAndFocusNode("Pod", pds.get(0).name())));
                }
            }
        } else if ("Service".equalsIgnoreCase(kind)) {
            // Stage 2
            items.add(createBreadcrumbPill(Feather.COLUMNS, "Stage 2", "Stage 2", false, () -> inspectStage(2)));
            items.add(createBreadcrumbArrow());
            
            // Upstream: Stage 1 Ingress
            List<IngressRow> ings = findIngressesForService(name);
            // Upstream pills are each followed by an arrow, the reverse of the downstream pattern,
            // so the arrow always sits between a pill and the one after it.
            if (!ings.isEmpty()) {
                items.add(createBreadcrumbPill(Feather.LOG_IN, "Ingress: " + ings.get(0).nameProperty().get(), ings.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Ingress", ings.get(0).nameProperty().get())));
                items.add(createBreadcrumbArrow());
            }
            
            // Node: Service
            items.add(createBreadcrumbPill(Feather.SHARE_2, "Service: " + name, name, true, () -> selectAndFocusNode("Service", name)));
            
            // Downstream: Stage 3 & 4
            List<EndpointRow> eps = findEndpointsForService(name);
            if (!eps.isEmpty()) {
                items.add(createBreadcrumbArrow());
                items.add(createBreadcrumbPill(Feather.GIT_BRANCH, "Endpoints: " + eps.get(0).nameProperty().get(), eps.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Endpoint", eps.get(0).nameProperty().get())));
            }
            
            // Pods are looked up from the service name directly, independent of whether any
            // endpoints were found above.
            List<PodRow> pds = findPodsForService(name);
            if (!pds.isEmpty()) {
                items.add(createBreadcrumbArrow());
                items.add(createBreadcrumbPill(Feather.BOX, "Pods (" + pds.size() + ")", pds.get(0).name(), false, () -> selectAndFocusNode("Pod", pds.get(0).name())));
            }
        } else if ("Endpoint".equalsIgnoreCase(kind)) {
            // Stage 3
            items.add(createBreadcrumbPill(Feather.COLUMNS, "Stage 3", "Stage 3", false, () -> inspectStage(3)));
            items.add(createBreadcrumbArrow());
            
            // Upstream: Stage 2 Service & Stage 1 Ingress
            List<ServiceRow> svcs = findServicesForEndpoint(name);
            // The ingress is found through the first service of this endpoint, so with no service
            // neither the ingress nor the service pill appears.
            if (!svcs.isEmpty()) {
                ServiceRow s0 = svcs.get(0);
                List<IngressRow> ings = findIngressesForService(s0.name());
                if (!ings.isEmpty()) {
                    items.add(createBreadcrumbPill(Feather.LOG_IN, "Ingress: " + ings.get(0).nameProperty().get(), ings.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Ingress", ings.get(0).nameProperty().get())));
                    items.add(createBreadcrumbArrow());
                }
                // The service pill and its arrow are added after the optional ingress pill so the
                // chain keeps upstream-to-downstream order.
                items.add(createBreadcrumbPill(Feather.SHARE_2, "Service: " + s0.name(), s0.name(), false, () -> selectAndFocusNode("Service", s0.name())));
                items.add(createBreadcrumbArrow());
            }
            
            // Node: Endpoint
            items.add(createBreadcrumbPill(Feather.GIT_BRANCH, "Endpoints: " + name, name, true, () -> selectAndFocusNode("Endpoint", name)));
            
            // Downstream: Stage 4
            List<PodRow> pds = findPodsForEndpoint(name);
            if (!pds.isEmpty()) {
                items.add(createBreadcrumbArrow());
                items.add(createBreadcrumbPill(Feather.BOX, "Pods (" + pds.size() + ")", pds.get(0).name(), false, () -> selectAndFocusNode("Pod", pds.get(0).name())));
            }
        } else if ("Pod".equalsIgnoreCase(kind)) {
            // Stage 4
            items.add(createBreadcrumbPill(Feather.COLUMNS, "Stage 4", "Stage 4", false, () -> inspectStage(4)));
            items.add(createBreadcrumbArrow());
            
            // Upstream: Stage 3 Endpoint & Stage 2 Service & Stage 1 Ingress
            List<ServiceRow> svcs = findServicesForPod(name);
            // Both lookups run before branching, because the endpoint pill is placed differently
            // depending on whether a service exists.
            List<EndpointRow> eps = findEndpointsForPod(name);
            
            // With a service, the chain is ingress, service, endpoint; without one, the branch
            // below shows just the endpoint before the pod.
            if (!svcs.isEmpty()) {
                ServiceRow s0 = svcs.get(0);
                List<IngressRow> ings = findIngressesForService(s0.name());
                if (!ings.isEmpty()) {
                    items.add(createBreadcrumbPill(Feather.LOG_IN, "Ingress: " + ings.get(0).nameProperty().get(), ings.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Ingress", ings.get(0).nameProperty().get())));
                    items.add(createBreadcrumbArrow());
                }
                items.add(createBreadcrumbPill(Feather.SHARE_2, "Service: " + s0.name(), s0.name(), false, () -> selectAndFocusNode("Service", s0.name())));
                items.add(createBreadcrumbArrow());
                
                // Endpoints here come from the pod, not from the service, so the endpoint shown
                // need not belong to s0.
                if (!eps.isEmpty()) {
                    items.add(createBreadcrumbPill(Feather.GIT_BRANCH, "Endpoints: " + eps.get(0).nameProperty().get(), eps.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Endpoint", eps.get(0).nameProperty().get())));
                    items.add(createBreadcrumbArrow());
                }
            } else if (!eps.isEmpty()) {
                items.add(createBreadcrumbPill(Feather.GIT_BRANCH, "Endpoints: " + eps.get(0).nameProperty().get(), eps.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Endpoint", eps.get(0).nameProperty().get())));
                items.add(createBreadcrumbArrow());
            }
            
            // Node: Pod
            items.add(createBreadcrumbPill(Feather.BOX, "Pod: " + name, name, true, () -> selectAndFocusNode("Pod", name)));
        }

        // The bar is rebuilt from scratch on each call; callers replace the old bar rather than
        // update it.
        bar.getChildren().addAll(items);
        return bar;
    }

    /**
     * The arrow is mouse-transparent so clicks near it fall through to the bar instead of being
     * eaten by the label.
     */
    private Node createBreadcrumbArrow() {
        Label arrow = new Label("➔");
        arrow.setStyle("-fx-font-size: 9px; -fx-text-fill: -color-muted; -fx-opacity: 0.6; -fx-padding: 0 1;");
        arrow.setMouseTransparent(true);
        return arrow;
    }

    /**
     * Builds one clickable pill; active marks the resource being inspected with accent styling,
     * and onClick may be null.
     */
    private Node createBreadcrumbPill(Feather icon, String label, String targetName, boolean active, Runnable onClick) {
        // Truncate long labels
        String displayLabel = label;
        // Labels over 20 characters keep the first 18 plus an ellipsis: "Service: payments-api"
        // (21 chars) becomes "Service: payments-…".
        if (displayLabel.length() > 20) {
            displayLabel = displayLabel.substring(0, 18) + "…";
        }
        
        Button pill = new Button(displayLabel);
        final org.kordamp.ikonli.javafx.FontIcon fIcon = org.kordamp.ikonli.javafx.FontIcon.of(icon, 10);
        // The icon ignores the mouse so a click on the graphic still reaches the button and fires
        // its action.
        fIcon.setMouseTransparent(true);
        pill.setGraphic(fIcon);
        pill.setCursor(javafx.scene.Cursor.HAND);
        pill.getStyleClass().add("topology-breadcrumb-pill");
        if (active) {
            pill.getStyleClass().add("active");
            pill.setStyle("-fx-background-color: -color-accent; -fx-text-fill: white; -fx-font-size: 9.5px; -fx-font-weight: 800; -fx-padding: 2 6; -fx-background-radius: 4;");
            fIcon.setIconColor(javafx.scene.paint.Color.WHITE);
        } else {
            pill.setStyle("-fx-background-color: transparent; -fx-text-fill: -color-text; -fx-font-size: 9.5px; -fx-padding: 2 6; -fx-background-radius: 4;");
            fIcon.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        }
        // The tooltip uses targetName, not the label, so the full name stays readable even when
        // the label is cut.
        pill.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Jump to " + targetName, pill));
        // A null onClick makes the pill clickable but inert instead of throwing.
        pill.setOnAction(e -> {
            if (onClick != null) {
                onClick.run();
            }
        });
        return pill;
    }

    /**
     * Returns a thin bar whose filled share is ready/total parsed from a "ready/total" string,
     * colored by that share and the pod status.
     */
    private Node createContainerReadinessBar(String readyStr, String status) {
        HBox track = new HBox();
        track.setPrefHeight(3.5);
        track.setMinHeight(3.5);
        track.setMaxHeight(3.5);
        track.setMaxWidth(Double.MAX_VALUE);
        track.getStyleClass().add("topology-pod-ready-bar");
        track.setStyle("-fx-background-color: rgba(148, 163, 184, 0.18); -fx-background-radius: 2;");
        track.setMouseTransparent(true);

        // Defaults to full when readyStr is null, has no slash, or fails to parse, because the
        // catch below keeps this value.
        double fraction = 1.0;
        if (readyStr != null && readyStr.contains("/")) {
            try {
                // For "2/3" the parts are "2" and "3", giving 0.667; a string such as "3/" yields
                // one part and the index error is swallowed, leaving 1.0.
                String[] parts = readyStr.trim().split("/");
                double ready = Double.parseDouble(parts[0]);
                double total = Double.parseDouble(parts[1]);
                // The ratio is clamped to 0..1, and a total of zero counts as empty: "5/4" gives
                // 1.0, "0/0" gives 0.0.
                fraction = total > 0 ? Math.min(1.0, Math.max(0.0, ready / total)) : 0.0;
            } catch (Exception ignored) {}
        }

        Region fill = new Region();
        fill.setPrefHeight(3.5);
        fill.setMinHeight(3.5);
        fill.setMaxHeight(3.5);
        // The fill width is bound to the track width, so it rescales when the track is resized
        // while keeping the same fraction.
        fill.prefWidthProperty().bind(track.widthProperty().multiply(fraction));
        
        String fillColor = "#10b981"; // Green if all ready and Running
        // Green needs both full readiness and a Running status; "2/2" while Pending is amber, and
        // any zero fraction is red whatever the status.
        if (fraction < 1.0 || !"Running".equalsIgnoreCase(status)) {
            fillColor = (fraction == 0.0) ? "#ef4444" : "#f59e0b"; // RED if 0, otherwise Amber
        }
        fill.setStyle("-fx-background-color: " + fillColor + "; -fx-background-radius: 2;");
        track.getChildren().add(fill);

        return track;
    }

    /**
     * Builds a left-to-right Mermaid flowchart from the four cached lists, declaring each node
     * with its class and drawing edges to the next kind, then puts it on the system clipboard.
     */
    private void exportAsMermaid() {
        StringBuilder sb = new StringBuilder();
        sb.append("```mermaid\n");
        sb.append("graph LR\n");
        sb.append("  %% JalveZo Studio Topology Export\n");
        sb.append("  classDef ingress fill:#0284c7,stroke:#38bdf8,stroke-width:2px,color:#fff;\n");
        sb.append("  classDef service fill:#3b82f6,stroke:#60a5fa,stroke-width:2px,color:#fff;\n");
        sb.append("  classDef endpoint fill:#06b6d4,stroke:#22d3ee,stroke-width:2px,color:#fff;\n");
        sb.append("  classDef pod fill:#10b981,stroke:#34d399,stroke-width:2px,color:#fff;\n\n");

        // List Ingresses
        for (IngressRow ing : currentIngresses) {
            // Node ids are the kind prefix plus the name with every character outside letters,
            // digits and underscore replaced, so "web-app.v2" becomes "ing_web_app_v2".
            String id = "ing_" + ing.nameProperty().get().replaceAll("[^a-zA-Z0-9_]", "_");
            sb.append("  ").append(id).append("[\"Ingress: ").append(ing.nameProperty().get()).append("\"]:::ingress\n");
            
            // Edges may point at service ids declared later in the text; Mermaid accepts this, and
            // the same prefix and replacement keep both ends identical.
            for (ServiceRow s : findServicesForIngress(ing.nameProperty().get())) {
                String sid = "svc_" + s.name().replaceAll("[^a-zA-Z0-9_]", "_");
                sb.append("  ").append(id).append(" --> ").append(sid).append("\n");
            }
        }
        
        // List Services
        for (ServiceRow svc : currentServices) {
            // Services are declared from currentServices, so a service reached only through an
            // ingress edge but absent from this list appears without a label or class.
            String sid = "svc_" + svc.name().replaceAll("[^a-zA-Z0-9_]", "_");
            sb.append("  ").append(sid).append("[\"Service: ").append(svc.name()).append("\"]:::service\n");
            
            for (EndpointRow ep : findEndpointsForService(svc.name())) {
                String eid = "ep_" + ep.nameProperty().get().replaceAll("[^a-zA-Z0-9_]", "_");
                sb.append("  ").append(sid).append(" --> ").append(eid).append("\n");
            }
        }
        
        // List Endpoints
        for (EndpointRow ep : currentEndpoints) {
            // Endpoint edges go straight to pods, so pods are linked through endpoints only, never
            // directly from services.
            String eid = "ep_" + ep.nameProperty().get().replaceAll("[^a-zA-Z0-9_]", "_");
            sb.append("  ").append(eid).append("[\"Endpoints: ").append(ep.nameProperty().get()).append("\"]:::endpoint\n");
            
            for (PodRow pod : findPodsForEndpoint(ep.nameProperty().get())) {
                String pid = "pod_" + pod.name().replaceAll("[^a-zA-Z0-9_]", "_");
                sb.append("  ").append(eid).append(" --> ").append(pid).append("\n");
            }
        }
        
        // List Pods
        for (PodRow pod : currentPods) {
            // Every cached pod gets a node with its status in the label, including pods with no
            // incoming edge.
            String pid = "pod_" + pod.name().replaceAll("[^a-zA-Z0-9_]", "_");
            sb.append("  ").append(pid).append("[\"Pod: ").append(pod.name()).append(" (").append(pod.statusProperty().get()).append(")\"]:::pod\n");
        }

        sb.append("```\n");
        
        javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
        cc.putString(sb.toString());
        // The clipboard must be set on the FX thread, which holds here since this runs from UI
        // actions within this view.
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
        
        showToast("✦ Copied Mermaid diagram to clipboard!");
    }

    /**
     * Shows a loading label, then asynchronously replaces it with up to three recent events for
     * the named object, or a message when there are none or the call fails.
     */
    private void loadRecentEventsTimeline(String name, String namespace, VBox container) {
        container.getChildren().clear();
        Label loadingLbl = new Label("Streaming recent events...");
        loadingLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
        container.getChildren().add(loadingLbl);
        
        // The context is read once per call, so a later context change does not affect a request
        // already started.
        String ctx = getContext != null ? getContext.get() : "";
        // A null or blank namespace falls back to "default".
        String ns = namespace != null && !namespace.isBlank() ? namespace : "default";
        
        // Events are sorted by creation time ascending, so the newest ones are the last lines of
        // the table output.
        kubectl.client.exec(ctx, "get", "events", "--field-selector", "involvedObject.name=" + name, "-n", ns, "--sort-by=.metadata.creationTimestamp")
                .thenAccept(res -> javafx.application.Platform.runLater(() -> {
                    // The callback may finish on a background thread, so all container changes are
                    // posted with runLater; clearing first removes the loading label.
                    container.getChildren().clear();
                    if (res == null || res.stdout() == null || res.stdout().isBlank()) {
                        Label noEvLbl = new Label("No recent warning or lifecycle events.");
                        noEvLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
                        container.getChildren().add(noEvLbl);
                        return;
                    }

                    String[] lines = res.stdout().trim().split("\n");
                    // A single line is only the table header, so it counts as no events.
                    if (lines.length <= 1) {
                        Label noEvLbl = new Label("No recent warning or lifecycle events.");
                        noEvLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
                        container.getChildren().add(noEvLbl);
                        return;
                    }

                    // Show at most the last 3 events, newest first, skipping the header line
                    int startIdx = Math.max(1, lines.length - 3);
                    for (int i = lines.length - 1; i >= startIdx; i--) {
                        String line = lines[i].trim();
                        if (line.isBlank()) continue;

                        // Warning styling is chosen by a case-insensitive substring match anywhere
                        // in the line, so a normal event whose message contains "failed" is also
                        // shown in red.
                        boolean isWarning = line.toLowerCase().contains("warning") || line.toLowerCase().contains("failed") || line.toLowerCase().contains("backoff") || line.toLowerCase().contains("error");
                        String dotCol = isWarning ? "#ef4444" : "#10b981";

                        HBox eventRow = new HBox(6);
                        eventRow.setAlignment(Pos.CENTER_LEFT);
                        eventRow.setStyle("-fx-background-color: rgba(148, 163, 184, 0.08); -fx-background-radius: 6; -fx-padding: 5 8;");

                        Circle dot = new Circle(3.5, javafx.scene.paint.Color.web(dotCol));
                        dot.setMouseTransparent(true);

                        Label evText = new Label(line);
                        evText.setStyle("-fx-font-size: 10px; -fx-text-fill: " + (isWarning ? "#ef4444" : "-color-text") + "; -fx-font-weight: " + (isWarning ? "700" : "500") + ";");
                        evText.setWrapText(true);
                        HBox.setHgrow(evText, Priority.ALWAYS);

                        eventRow.getChildren().addAll(dot, evText);
                        container.getChildren().add(eventRow);
                    }
                }))
                .exceptionally(ex -> {
                    // Errors are also posted to the FX thread and replace the loading label with
                    // the exception message.
                    javafx.application.Platform.runLater(() -> {
                        container.getChildren().clear();
                        Label errLbl = new Label("Events not available: " + ex.getMessage());
                        errLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
                        container.getChildren().add(errLbl);
                    });
                    // Returning null finishes the chain normally so the failure is not rethrown.
                    return null;
                });
    }

    /**
     * Shows a loading label, then asynchronously lists the pod's volumes with the object each one
     * references, skipping the default token mount.
     */
    private void loadPodVolumesAndConfigs(String name, String namespace, VBox container) {
        container.getChildren().clear();
        Label loadingLbl = new Label("Loading mounted volumes...");
        loadingLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
        container.getChildren().add(loadingLbl);
        
        String ctx = getContext != null ? getContext.get() : "";
        String ns = namespace != null && !namespace.isBlank() ? namespace : "default";
        
        // The jsonpath prints one "volume:reference" line per volume, concatenating the configMap,
        // secret and claim names, of which each volume sets at most one.
        kubectl.client.exec(ctx, "get", "pod", name, "-n", ns, "-o", "jsonpath={range .spec.volumes[*]}{.name}{\":\"}{.configMap.name}{.secret.secretName}{.persistentVolumeClaim.claimName}{\"\\n\"}{end}")
                .thenAccept(res -> javafx.application.Platform.runLater(() -> {
                    container.getChildren().clear();
                    if (res == null || res.stdout() == null || res.stdout().isBlank()) {
                        Label noVolLbl = new Label("No external volumes mounted.");
                        noVolLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
                        container.getChildren().add(noVolLbl);
                        return;
                    }

                    // Output reaching here is non-blank, so at least one line exists; blank lines
                    // are still skipped below.
                    String[] lines = res.stdout().trim().split("\n");
                    int count = 0;
                    for (String line : lines) {
                        line = line.trim();
                        if (line.isBlank()) continue;
                        
                        // "data:my-pvc" gives name "data" and ref "my-pvc"; for "cache:" split
                        // drops the trailing empty part, so ref defaults to "".
                        String[] parts = line.split(":");
                        String volName = parts[0];
                        String ref = parts.length > 1 ? parts[1] : "";
                        // Skipped volumes are not counted, so a pod with only this mount falls
                        // through to the count check below.
                        if (volName.startsWith("kube-api-access")) continue; // Skip default token mounts
                        
                        HBox volRow = new HBox(6);
                        volRow.setAlignment(Pos.CENTER_LEFT);
                        volRow.setStyle("-fx-background-color: rgba(168, 85, 247, 0.08); -fx-background-radius: 6; -fx-padding: 4 8;");
                        
                        org.kordamp.ikonli.javafx.FontIcon icon = org.kordamp.ikonli.javafx.FontIcon.of(Feather.FILE, 10);
                        icon.setIconColor(Color.web("#a855f7"));
                        icon.setMouseTransparent(true);
                        
                        Label nameLbl = new Label(volName + (ref.isBlank() ? "" : " (" + ref + ")"));
                        nameLbl.setStyle("-fx-font-size: 10px; -fx-font-weight: 600; -fx-text-fill: -color-text;");
                        nameLbl.setWrapText(true);
                        HBox.setHgrow(nameLbl, Priority.ALWAYS);
                        
                        volRow.getChildren().addAll(icon, nameLbl);
                        container.getChildren().add(volRow);
                        // Counts only rows actually added, which tells the check below whether
                        // every volume was filtered out.
                        count++;
                    }
                    
                    // Differs from the blank-output message above: here volumes exist but all were
                    // skipped.
                    if (count == 0) {
                        Label noVolLbl = new Label("No custom ConfigMaps or Secrets mounted.");
                        noVolLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
                        container.getChildren().add(noVolLbl);
                    }
                }))
                .exceptionally(ex -> {
                    // Failures replace the loading label with a fixed message on the FX thread;
                    // the exception detail is not shown.
                    javafx.application.Platform.runLater(() -> {
                        container.getChildren().clear();
                        Label noVolLbl = new Label("Mounted volumes not available.");
                        noVolLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
                        container.getChildren().add(noVolLbl);
                    });
                    return null;
                });
    }
}
