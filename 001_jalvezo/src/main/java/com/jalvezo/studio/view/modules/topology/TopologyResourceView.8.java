/*
 * Draws a four-lane network topology (Ingress, Service, Endpoint, Pod) as styled cards on a Pane,
 * with a grid Canvas behind them and coloured cubic-curve edges between them. renderCanvasTopology
 * picks spacing from the current layout mode and sizes the container and grid to the row count. It
 * rebuilds the name-keyed row and card maps, places cards and lane frames, then walks
 * ingress→service→endpoint→pod relations to add edges. Because of that order, the maps must be
 * filled before edges are built. Each edge, with its flow marker and health flag, is kept in
 * activeEdges for the traffic animation that starts at the end of a render.
 */
package com.jalvezo.studio.view.modules.topology;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurve;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A BorderPane whose topology content lives in canvasContainer; every render clears and refills
 * that container's children, so nothing added to it outside a render survives the next one.
 */
public class TopologyResourceView extends BorderPane {

    /**
     * May be null. The empty-state message then falls back to showing "default" as the namespace,
     * and it does the same when the supplier returns null or a blank string.
     */
    private final Supplier<String> getNamespace;

    private final Pane canvasContainer = new Pane();
    /**
     * Starts at 1920x1100, but each non-trivial render resizes it to the computed container size
     * before redrawing the grid.
     */
    private final Canvas gridCanvas = new Canvas(1920, 1100);
    /**
     * Selects one of three fixed sets of card and lane metrics in renderCanvasTopology; any value
     * other than COMPACT or RADIAL gets the swimlane metrics.
     */
    private enum GraphLayout { SWIMLANES, COMPACT, RADIAL }
    private GraphLayout currentGraphLayout = GraphLayout.SWIMLANES;

    /**
     * Keyed by resource name and rebuilt on each render; if two rows share a name, the later one
     * in the input list wins.
     */
    private final Map<String, IngressRow> ingRowMap = new HashMap<>();

    private final Map<String, ServiceRow> svcRowMap = new HashMap<>();

    private final Map<String, EndpointRow> epRowMap = new HashMap<>();

    private final Map<String, PodRow> podRowMap = new HashMap<>();

    /**
     * LinkedHashMap keeps cards in input-list order, so lane frames receive them and edges are
     * walked in the same order the rows arrived; a duplicate name keeps its first slot but holds
     * the later card.
     */
    private final Map<String, VBox> ingressCards = new LinkedHashMap<>();
    private final Map<String, VBox> serviceCards = new LinkedHashMap<>();
    private final Map<String, VBox> endpointCards = new LinkedHashMap<>();
    private final Map<String, VBox> podCards = new LinkedHashMap<>();

    /**
     * Pairs the two cards an edge joins with its curve, marker, and colour, so later code can
     * restyle or animate one path without recomputing relations.
     */
    private static class TopologyEdge {
        final VBox source;
        final VBox target;
        final CubicCurve curve;
        final String baseColor;
        final Node flowMarker;
        final boolean hasIssue;

        TopologyEdge(VBox source, VBox target, CubicCurve curve, String baseColor, Node flowMarker, boolean hasIssue) {
            this.source = source;
            this.target = target;
            this.curve = curve;
            this.baseColor = baseColor;
            this.flowMarker = flowMarker;
            this.hasIssue = hasIssue;
        }
    }
    private final List<TopologyEdge> activeEdges = new ArrayList<>();

    /**
     * Rebuilds the whole view from four row lists. Cards are placed one per row in list order, and
     * an edge is drawn only when both ends have a card and the edge key is new.
     */
    private void renderCanvasTopology(List<IngressRow> ingresses, List<ServiceRow> services,
                                      List<EndpointRow> endpoints, List<PodRow> pods) {
        // The animation is stopped before its edges and nodes are discarded, so no timer keeps
        // acting on detached curves or markers.
        stopTrafficAnimation(); // Clean up any running pulse timers
        activeEdges.clear(); // Clear active edges before clearing UI nodes
        canvasContainer.getChildren().clear();

        double frameW;
        double cardW;
        double cardH;
        double stageGap;
        double cardStepY;
        double lane1X;

        // frameW is the lane frame width and cardW the card width inside it; stageGap is the space
        // between lanes, and cardStepY is the vertical pitch from one card to the next.
        if (currentGraphLayout == GraphLayout.COMPACT) {
            frameW = 240;
            cardW = 216;
            cardH = 64;
            stageGap = 24;
            cardStepY = 82;
            lane1X = 24;
        } else if (currentGraphLayout == GraphLayout.RADIAL) {
            frameW = 280;
            cardW = 248;
            cardH = 68;
            stageGap = 50;
            cardStepY = 96;
            lane1X = 36;
        } else {
            // Default Miro Swimlanes
            frameW = 280;
            cardW = 250;
            cardH = 76;
            stageGap = 90;
            cardStepY = 104;
            lane1X = 40;
        }

        // Lanes are laid out left to right with a fixed stride of frameW + stageGap. Swimlanes:
        // 40, 410, 780, 1150, with totalSpan 1510. Compact: 24, 288, 552, 816, totalSpan 1136.
        // Radial: 36, 366, 696, 1026, totalSpan 1386.
        double lane2X = lane1X + frameW + stageGap;
        double lane3X = lane2X + frameW + stageGap;
        double lane4X = lane3X + frameW + stageGap;
        double totalSpan = lane4X + frameW + 80;

        // The tallest lane sets the height, so all four frames share one height.
        int maxRows = Math.max(Math.max(ingresses.size(), services.size()),
                Math.max(endpoints.size(), pods.size()));
        double yStart = 92.0;
        // With swimlanes and 5 rows: 92 + 5*104 + 28 = 640. With 3 rows: 92 + 312 + 28 = 432,
        // which is raised to the 520 floor.
        double frameH = Math.max(520, yStart + maxRows * cardStepY + 28);

        double requiredHeight = frameH + 60; // container bottom padding
        canvasContainer.setPrefHeight(requiredHeight);
        // All three metric sets give a totalSpan below 1920, so the width is 1920 for every layout
        // here.
        double canvasWidth = Math.max(1920, totalSpan);
        canvasContainer.setPrefWidth(canvasWidth);

        // Resize grid canvas and re-draw grid
        gridCanvas.setWidth(canvasWidth);
        gridCanvas.setHeight(requiredHeight);
        drawGrid(gridCanvas, canvasWidth, requiredHeight);
        // Added first, so the grid sits at the bottom of the z-order, under every frame, curve,
        // and card.
        canvasContainer.getChildren().add(gridCanvas);

        // If completely empty across all resources, render a beautiful empty state
        if (ingresses.isEmpty() && services.isEmpty() && endpoints.isEmpty() && pods.isEmpty()) {
            VBox emptyCard = new VBox(12);
            emptyCard.setAlignment(Pos.CENTER);
            emptyCard.setStyle("-fx-background-color: -color-panel; -fx-background-radius: 12; " +
                            "-fx-border-color: -color-border; -fx-border-radius: 12; -fx-border-width: 1; " +
                            "-fx-padding: 30 40; -fx-effect: dropshadow(gaussian, -color-shadow, 14, 0.15, 0, 4);");
            emptyCard.setPrefWidth(420);
            emptyCard.setLayoutX(360);
            emptyCard.setLayoutY(160);

            FontIcon boxIco = FontIcon.of(Feather.INFO, 28);
            boxIco.setIconColor(Color.web("#38bdf8"));

            Label emptyTitle = new Label("No Topology Resources Discovered");
            emptyTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: 800; -fx-text-fill: -color-text;");

            // get() is called up to three times, so a supplier whose value changes between calls
            // can yield mixed results.
            String curNs = getNamespace != null && getNamespace.get() != null && !getNamespace.get().isBlank()
                    ? getNamespace.get() : "default";
            Label emptyDesc = new Label("No active Ingresses, Services, Endpoints, or Pods found in namespace [" + curNs + "].");
            emptyDesc.setStyle("-fx-font-size: 11.5px; -fx-text-fill: -color-muted; -fx-text-alignment: center;");
            emptyDesc.setWrapText(true);

            Button emptyRefreshBtn = new Button("Refresh Topology");
            emptyRefreshBtn.getStyleClass().addAll("topology-dock-btn", "topology-action-btn");
            emptyRefreshBtn.setStyle("-fx-background-color: #3b82f6; -fx-text-fill: white; -fx-font-weight: 800; -fx-padding: 6 14; -fx-background-radius: 8;");
            emptyRefreshBtn.setCursor(Cursor.HAND);
            FontIcon refIco = FontIcon.of(Feather.REFRESH_CW, 12);
            refIco.setIconColor(Color.WHITE);
            emptyRefreshBtn.setGraphic(refIco);
            // The button re-triggers a fetch through refresh() rather than re-rendering the
            // current lists, which are all empty here.
            emptyRefreshBtn.setOnAction(e -> refresh());

            emptyCard.getChildren().addAll(boxIco, emptyTitle, emptyDesc, emptyRefreshBtn);
            canvasContainer.getChildren().add(emptyCard);
            return;
        }

        ingressCards.clear();
        serviceCards.clear();
        endpointCards.clear();
        podCards.clear();

        // Centres each card within its lane frame. For swimlanes, (280 - 250) / 2 = 15, so an
        // ingress card sits at x = 55.
        double cardInsetX = (frameW - cardW) / 2.0;

        // These name-keyed maps are filled before any card or edge is built, so lookups from the
        // card loops and edge stages see this render's rows.
        ingRowMap.clear();
        for (IngressRow r : ingresses) ingRowMap.put(r.nameProperty().get(), r);
        svcRowMap.clear();
        for (ServiceRow r : services) svcRowMap.put(r.name(), r);
        epRowMap.clear();
        for (EndpointRow r : endpoints) epRowMap.put(r.nameProperty().get(), r);
        podRowMap.clear();
        for (PodRow r : pods) podRowMap.put(r.name(), r);

        for (int i = 0; i < ingresses.size(); i++) {
            IngressRow row = ingresses.get(i);
            // A blank host list is shown as "*".
            VBox card = createCanvasNode(row.nameProperty().get(), "Ingress",
                    "Host: " + (row.hostsProperty().get().isBlank() ? "*" : row.hostsProperty().get()),
                    "INGRESS",
                    Feather.LOG_IN, "#0284c7", cardW, cardH, () -> inspectIngress(row));
            card.setLayoutX(lane1X + cardInsetX);
            // Row i is placed at yStart + i*cardStepY. With swimlanes, i = 2 gives 92 + 208 = 300;
            // the same row index lines up across all four lanes.
            card.setLayoutY(yStart + i * cardStepY);
            card.setPrefSize(cardW, cardH);
            installCardContextMenu(card, "Ingress", row.nameProperty().get(), row.namespaceProperty().get(), row);
            ingressCards.put(row.nameProperty().get(), card);
        }
        for (int i = 0; i < services.size(); i++) {
            ServiceRow row = services.get(i);
            List<EndpointRow> eps = findEndpointsForService(row.name());
            boolean noBackends = eps.isEmpty() || eps.get(0).endpointsProperty().get().isBlank() || "<none>".equals(eps.get(0).endpointsProperty().get());
            String sub = noBackends ? "⚠ 0 BACKENDS • " + row.portsProperty().get() : row.type() + " • " + row.portsProperty().get();
            String badge = noBackends ? "NO BACKENDS" : "SERVICE";
            String c = noBackends ? "#ef4444" : "#3b82f6";
            VBox card = createCanvasNode(row.name(), "Service", sub, 
                    badge, Feather.SHARE_2, c, cardW, cardH, () -> inspectService(row));
            card.setLayoutX(lane2X + cardInsetX);
            card.setLayoutY(yStart + i * cardStepY);
            card.setPrefSize(cardW, cardH);
            installCardContextMenu(card, "Service", row.name(), row.namespace(), row);
            serviceCards.put(row.name(), card);
        }
        for (int i = 0; i < endpoints.size(); i++) {
            EndpointRow row = endpoints.get(i);
            boolean noTargets = "0".equals(row.readyProperty().get()) || row.endpointsProperty().get().isBlank() || "<none>".equals(row.endpointsProperty().get());
            String sub = noTargets ? "⚠ NO TARGETS • 0 ready" : row.readyProperty().get() + " ready • " + row.endpointsProperty().get();
            String badge = noTargets ? "UNHEALTHY" : "ENDPOINT";
            String c = noTargets ? "#ef4444" : "#06b6d4";
            VBox card = createCanvasNode(row.nameProperty().get(), "Endpoint", sub, 
                    badge, Feather.GIT_BRANCH, c, cardW, cardH, () -> inspectEndpoint(row));
            card.setLayoutX(lane3X + cardInsetX);
            card.setLayoutY(yStart + i * cardStepY);
            card.setPrefSize(cardW, cardH);
            installCardContextMenu(card, "Endpoint", row.nameProperty().get(), row.namespaceProperty().get(), row);
            endpointCards.put(row.nameProperty().get(), card);
        }
        for (int i = 0; i < pods.size(); i++) {
            PodRow row = pods.get(i);
            String status = row.statusProperty().get();
            // Running shows green and Completed shows blue, both case-insensitively; every other
            // status, including unknown ones, shows red.
            String color = status.equalsIgnoreCase("Running") ? "#10b981" : (status.equalsIgnoreCase("Completed") ? "#3b82f6" : "#ef4444");
            VBox card = createCanvasNode(row.name(), "Pod", 
                    status + " • " + row.readyProperty().get() + " Ready", 
                    status.toUpperCase(), Feather.BOX, color, cardW, cardH, () -> inspectPod(row));
            card.setLayoutX(lane4X + cardInsetX);
            card.setLayoutY(yStart + i * cardStepY);
            card.setPrefSize(cardW, cardH);
            installCardContextMenu(card, "Pod", row.name(), row.namespace(), row);
            podCards.put(row.name(), card);
        }

        // Each frame receives a snapshot copy of the card list, so changes to the card maps after
        // this line do not reach the frames.
        Node frame1 = createMiroStageFrame(1, "INGRESS GATEWAY", "External Inbound Traffic", Feather.LOG_IN, lane1X, frameW, frameH, "#0284c7", ingresses.size(), new ArrayList<>(ingressCards.values()));
        Node frame2 = createMiroStageFrame(2, "CLUSTER SERVICES", "Virtual IP & Load Balancing", Feather.SHARE_2, lane2X, frameW, frameH, "#3b82f6", services.size(), new ArrayList<>(serviceCards.values()));
        Node frame3 = createMiroStageFrame(3, "NETWORK ENDPOINTS", "Backend IP Resolution", Feather.GIT_BRANCH, lane3X, frameW, frameH, "#06b6d4", endpoints.size(), new ArrayList<>(endpointCards.values()));
        Node frame4 = createMiroStageFrame(4, "WORKLOAD RUNTIME", "Compute Pods & Containers", Feather.BOX, lane4X, frameW, frameH, "#10b981", pods.size(), new ArrayList<>(podCards.values()));

        canvasContainer.getChildren().addAll(frame1, frame2, frame3, frame4);

        List<CubicCurve> curves = new ArrayList<>();
        List<Node> flowMarkers = new ArrayList<>();
        activeEdges.clear();
        // One key set covers all three stages, with keys of the form "source-->target". A name
        // reused across stages, such as a service and an endpoint with the same name, only
        // collides if the full key matches.
        Set<String> drawnEdgeKeys = new HashSet<>();

        // Draw from Ingress to Services
        for (Map.Entry<String, VBox> ingressEntry : ingressCards.entrySet()) {
            String ingName = ingressEntry.getKey();
            VBox ingCard = ingressEntry.getValue();
            List<ServiceRow> svcs = findServicesForIngress(ingName);
            int ingEdgeIdx = 0;
            for (ServiceRow sRow : svcs) {
                VBox svcCard = serviceCards.get(sRow.name());
                if (svcCard != null) {
                    String edgeKey = ingName + "-->" + sRow.name();
                    // A skipped duplicate does not advance ingEdgeIdx, so the fan-out offsets stay
                    // consecutive for the edges that are actually drawn.
                    if (!drawnEdgeKeys.add(edgeKey)) {
                        continue;
                    }
                    String portLabel = parsePortLabel(sRow.portsProperty().get());
                    String tooltip = "Ingress Flow: [" + ingName + "] ➔ Service [" + sRow.name() + "]" + (sRow.portsProperty().get().isBlank() ? "" : " (" + sRow.portsProperty().get() + ")");
                    
                    // Evaluate path health
                    List<PodRow> sPods = findPodsForService(sRow.name());
                    // An ingress edge is marked as an issue when the service reaches no pods, or
                    // when any of its pods is not Running.
                    boolean hasIssue = sPods.isEmpty() || sPods.stream().anyMatch(p -> !"Running".equalsIgnoreCase(p.statusProperty().get()));
                    String edgeColor = hasIssue ? "#ef4444" : "#0284c7";

                    // Fans out several edges leaving one card using integer division. Index 0
                    // gives 0, 1 gives +10, 2 gives -10, 3 gives +20, and 4 gives -20, so edges
                    // alternate above and below the first one.
                    double spreadOffset = ingEdgeIdx == 0 ? 0.0 : ((ingEdgeIdx % 2 == 1 ? 1 : -1) * ((ingEdgeIdx + 1) / 2) * 10.0);
                    ingEdgeIdx++;

                    CubicCurve curve = createBezierCurve(ingCard, svcCard, edgeColor, spreadOffset);
                    curves.add(curve);
                    Node marker = createFlowMarker(curve, edgeColor, portLabel, tooltip, spreadOffset);
                    flowMarkers.add(marker);
                    activeEdges.add(new TopologyEdge(ingCard, svcCard, curve, edgeColor, marker, hasIssue));
                }
            }
        }

        // Draw from Services to Endpoints
        for (Map.Entry<String, VBox> svcEntry : serviceCards.entrySet()) {
            String svcName = svcEntry.getKey();
            VBox svcCard = svcEntry.getValue();
            List<EndpointRow> eps = findEndpointsForService(svcName);
            int svcEdgeIdx = 0;
            for (EndpointRow epRow : eps) {
                String epName = epRow.nameProperty().get();
                VBox epCard = endpointCards.get(epName);
                if (epCard != null) {
                    String edgeKey = svcName + "-->" + epName;
                    if (!drawnEdgeKeys.add(edgeKey)) {
                        continue;
                    }
                    // The service row may be absent from svcRowMap; the port label is then empty
                    // and the edge is still drawn.
                    ServiceRow sRow = svcRowMap.get(svcName);
                    String portLabel = sRow != null ? parsePortLabel(sRow.portsProperty().get()) : "";
                    String epTargets = epRow.endpointsProperty().get();
                    String tooltip = "Service Routing: [" + svcName + "] ➔ Endpoints [" + epName + "]" + (epTargets.isBlank() ? "" : " (" + epTargets + ")");
                    
                    // Compute if there are no registered target IP mappings
                    boolean hasIssue = epTargets.isBlank() || epTargets.equals("<none>");
                    String edgeColor = hasIssue ? "#ef4444" : "#3b82f6";

                    double spreadOffset = svcEdgeIdx == 0 ? 0.0 : ((svcEdgeIdx % 2 == 1 ? 1 : -1) * ((svcEdgeIdx + 1) / 2) * 10.0);
                    svcEdgeIdx++;

                    CubicCurve curve = createBezierCurve(svcCard, epCard, edgeColor, spreadOffset);
                    curves.add(curve);
                    Node marker = createFlowMarker(curve, edgeColor, portLabel, tooltip, spreadOffset);
                    flowMarkers.add(marker);
                    activeEdges.add(new TopologyEdge(svcCard, epCard, curve, edgeColor, marker, hasIssue));
                }
            }
        }

        // Draw from Endpoints to Pods
        for (Map.Entry<String, VBox> epEntry : endpointCards.entrySet()) {
            String epName = epEntry.getKey();
            VBox epCard = epEntry.getValue();
            List<PodRow> podsForEp = findPodsForEndpoint(epName);
            int epEdgeIdx = 0;
            for (PodRow pRow : podsForEp) {
                VBox podCard = podCards.get(pRow.name());
                if (podCard != null) {
                    String edgeKey = epName + "-->" + pRow.name();
                    if (!drawnEdgeKeys.add(edgeKey)) {
                        continue;
                    }
                    String podStatus = pRow.statusProperty().get();
                    // Running pods are labelled "TCP" on the edge; other pods show their raw
                    // status as the label.
                    String routeLabel = "Running".equalsIgnoreCase(podStatus) ? "TCP" : podStatus;
                    String tooltip = "Endpoint Target: [" + epName + "] ➔ Pod [" + pRow.name() + "] (" + podStatus + ")";
                    
                    // Compute target pod state
                    boolean hasIssue = !"Running".equalsIgnoreCase(podStatus);
                    String edgeColor = hasIssue ? "#ef4444" : "#06b6d4";

                    // The fan-out index restarts at 0 for each endpoint card, so offsets are
                    // relative to the edges leaving that one card only.
                    double spreadOffset = epEdgeIdx == 0 ? 0.0 : ((epEdgeIdx % 2 == 1 ? 1 : -1) * ((epEdgeIdx + 1) / 2) * 10.0);
                    epEdgeIdx++;

                    CubicCurve curve = createBezierCurve(epCard, podCard, edgeColor, spreadOffset);
                    curves.add(curve);
                    Node marker = createFlowMarker(curve, edgeColor, routeLabel, tooltip, spreadOffset);
                    flowMarkers.add(marker);
                    activeEdges.add(new TopologyEdge(epCard, podCard, curve, edgeColor, marker, hasIssue));
                }
            }
        }

        // Draw lines and markers behind nodes
        canvasContainer.getChildren().addAll(curves);
        canvasContainer.getChildren().addAll(flowMarkers);
        
        // Then place the nodes themselves directly on the canvas layer
        canvasContainer.getChildren().addAll(ingressCards.values());
        canvasContainer.getChildren().addAll(serviceCards.values());
        canvasContainer.getChildren().addAll(endpointCards.values());
        canvasContainer.getChildren().addAll(podCards.values());
        // Animation starts only after activeEdges is fully populated, and the minimap is redrawn
        // last so that it reflects the final set of children.
        startTrafficAnimation();
        redrawMinimap();
    }

}
