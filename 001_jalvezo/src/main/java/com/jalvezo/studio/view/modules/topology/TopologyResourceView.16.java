/*
 * Drives two interactive behaviours of a JavaFX topology view of Kubernetes ingresses, services,
 * endpoints and pods: focus isolation and simulated request tracing. Isolation gathers the names
 * of every resource linked to one chosen resource into isolatedSubgraphNames. It then dims the
 * canvas and pipeline cards and edges outside that set, and the banner's exit button undoes the
 * dimming through clearSubgraphIsolation. Tracing finds the chosen card on the canvas and flies
 * particles along the CubicCurve of each TopologyEdge for up to three hops, starting each hop from
 * the previous particle's finish callback. Every branch that ends produces a fading status badge
 * over its destination card and a summary block in the inspector column. Cards are matched to
 * resources by user data that holds the resource name, so the row maps, card user data and edge
 * endpoints must all use the same names.
 */
package com.jalvezo.studio.view.modules.topology;

import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.util.TooltipSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.CubicCurve;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Extends BorderPane so the view can be placed directly in a layout; the methods below all share
 * the canvas, edge list and isolation fields declared here.
 */
public class TopologyResourceView extends BorderPane {

    // View Mode Enum
    private enum ViewMode {
        /**
         * Tracing always forces CANVAS, because particle positions are read from curves that live
         * on canvasContainer.
         */
        PIPELINE, CANVAS
    }

    /**
     * Starts in CANVAS, so simulateHttpRequest only calls switchToCanvasMode after the mode has
     * been changed elsewhere.
     */
    private ViewMode currentMode = ViewMode.CANVAS;

    // Miro Workspace Nodes & Engine
    private final Pane canvasContainer = new Pane(); // Absolute positioning container
    /**
     * Fixed 1920 by 1100 pixels; clearSubgraphIsolation skips it by identity when it restores the
     * opacity of canvasContainer's children.
     */
    private final Canvas gridCanvas = new Canvas(1920, 1100); // Background grid canvas
    /**
     * Trace summary blocks are inserted into this column at index 1, so its first child stays on
     * top.
     */
    private final VBox inspectorContent = new VBox(10);

    // Pipeline Mode Card Registry List (for focus filtering)
    private final List<VBox> allPipelineCards = new ArrayList<>();

    // Floating HUD Minimap Widget Box
    private final VBox minimapHudBox = new VBox(4);

    // Focused Subgraph Isolation state tracker
    private boolean isIsolationActive = false;
    /**
     * Holds the focused name while isolation is active and is reset to null on exit.
     */
    private String isolatedResourceName = null;
    /**
     * A flat set of names with no kind, so a pod and a service that share a name both count as
     * inside the subgraph.
     */
    private final Set<String> isolatedSubgraphNames = new HashSet<>();
    /**
     * Shown and managed only while isolation is active; its text is rewritten on every
     * isolateSubgraph call.
     */
    private final HBox isolationBanner = new HBox(8);
    private final Label isolationBannerText = new Label();

    // Resource rows by name
    private final Map<String, IngressRow> ingRowMap = new HashMap<>();
    /**
     * Keyed by resource name. Kind-less isolation checks these maps in the order pod, endpoint,
     * service, ingress, and the first map that contains the name decides the branch. Trace
     * evaluation reads podRowMap to get pod status.
     */
    private final Map<String, ServiceRow> svcRowMap = new HashMap<>();
    private final Map<String, EndpointRow> epRowMap = new HashMap<>();
    private final Map<String, PodRow> podRowMap = new HashMap<>();


        // Active connections in canvas mode
        private static class TopologyEdge {

            /**
             * Tracing compares source and target by identity to chain hops. Isolation reads their
             * user data as names, so an edge stays lit only when both ends are in the subgraph.
             */
            final VBox source;
            final VBox target;
            final CubicCurve curve;
            final String baseColor;
            /**
             * May be null; every use checks for null before changing opacity.
             */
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

        /**
         * Tracing walks this list on every hop, and isolation uses it to dim or highlight curves.
         */
        private final List<TopologyEdge> activeEdges = new ArrayList<>();

        /**
         * Must run before the banner is first shown; it builds the children once, and later calls
         * only change the text and visibility.
         */
        private void initIsolationBanner() {
            isolationBanner.setAlignment(Pos.CENTER);
            // Caps the size at the preferred size so a StackPane parent does not stretch the pill
            // across the whole view.
            isolationBanner.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            isolationBanner.getStyleClass().add("topology-isolation-banner");
            isolationBanner.setStyle(
                    "-fx-background-color: -color-panel; -fx-background-radius: 20; -fx-border-color: #38bdf8; " +
                            "-fx-border-radius: 20; -fx-border-width: 1.5; -fx-padding: 6 18; " +
                            "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.35), 16, 0.25, 0, 4);");
            // Hidden and unmanaged together, so the banner takes no layout space until isolation
            // starts.
            isolationBanner.setVisible(false);
            isolationBanner.setManaged(false);

            FontIcon filterIcon = FontIcon.of(Feather.TARGET, 13);
            filterIcon.setIconColor(Color.web("#38bdf8"));
            filterIcon.setMouseTransparent(true); // Let clicks pass through the icon

            isolationBannerText.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 800; -fx-text-fill: -color-text;");
            isolationBannerText.setMouseTransparent(true);

            Button exitBtn = new Button("Exit Focus ✕ (Esc)");
            exitBtn.getStyleClass().add("topology-isolation-exit-btn");
            exitBtn.setCursor(Cursor.HAND);
            exitBtn.setStyle(
                    "-fx-background-color: #ef4444; -fx-text-fill: white; -fx-font-weight: 800; -fx-font-size: 11px; " +
                            "-fx-padding: 3 12; -fx-background-radius: 12; -fx-cursor: hand; " +
                            "-fx-effect: dropshadow(gaussian, rgba(239, 68, 68, 0.4), 6, 0.2, 0, 1);");
            // The button exits through the same method as Esc; it does nothing when isolation is
            // already off.
            exitBtn.setOnAction(e -> clearSubgraphIsolation());
            exitBtn.setTooltip(TooltipSupport.create("Click or press Esc to exit Focus Mode", exitBtn));

            isolationBanner.getChildren().addAll(filterIcon, isolationBannerText, exitBtn);
            // These static constraints take effect only while the banner's parent is a StackPane,
            // where they pin it to the top centre with a 12px gap.
            StackPane.setAlignment(isolationBanner, Pos.TOP_CENTER);
            StackPane.setMargin(isolationBanner, new Insets(12, 0, 0, 0));
        }

        /**
         * Isolate a subgraph for a known resource (by resource kind + name when provided, else by name only)
         */
        private void isolateSubgraph(String kind, String resourceName) {
            // A null or blank name leaves the current isolation state untouched.
            if (resourceName == null || resourceName.isBlank()) return;

            isIsolationActive = true;
            isolatedResourceName = resourceName;
            // Clearing first means a second isolate replaces the previous subgraph rather than
            // merging into it.
            isolatedSubgraphNames.clear();

            // The focused resource itself is always part of the subgraph
            isolatedSubgraphNames.add(resourceName);

            // An explicit kind is matched case-insensitively. A non-null kind outside these four
            // never consults the maps and falls through, leaving only the resource itself in the
            // set.
            if ("Pod".equalsIgnoreCase(kind) || (kind == null && podRowMap.containsKey(resourceName))) {
                // POD isolation: Pod -> Endpoint -> Service -> Ingress
                List<ServiceRow> svcs = findServicesForPod(resourceName);
                for (ServiceRow s : svcs) {
                    isolatedSubgraphNames.add(s.name());
                    for (IngressRow ing : findIngressesForService(s.name())) {
                        isolatedSubgraphNames.add(ing.nameProperty().get());
                    }
                    for (EndpointRow ep : findEndpointsForService(s.name())) {
                        isolatedSubgraphNames.add(ep.nameProperty().get());
                    }
                }
                // This second walk catches services that are only reachable through an endpoint
                // naming the pod.
                List<EndpointRow> eps = findEndpointsForPod(resourceName);
                for (EndpointRow ep : eps) {
                    isolatedSubgraphNames.add(ep.nameProperty().get());
                    for (ServiceRow s : findServicesForEndpoint(ep.nameProperty().get())) {
                        isolatedSubgraphNames.add(s.name());
                        for (IngressRow ing : findIngressesForService(s.name())) {
                            isolatedSubgraphNames.add(ing.nameProperty().get());
                        }
                    }
                }
            } else if ("Endpoint".equalsIgnoreCase(kind) || (kind == null && epRowMap.containsKey(resourceName))) {
                // ENDPOINT isolation: Endpoint -> Service -> Ingress, Endpoint -> Pod
                List<ServiceRow> svcs = findServicesForEndpoint(resourceName);
                for (ServiceRow svc : svcs) {
                    isolatedSubgraphNames.add(svc.name());
                    for (IngressRow ing : findIngressesForService(svc.name())) {
                        isolatedSubgraphNames.add(ing.nameProperty().get());
                    }
                }
                List<PodRow> pods = findPodsForEndpoint(resourceName);
                for (PodRow p : pods) {
                    isolatedSubgraphNames.add(p.name());
                }
            } else if ("Service".equalsIgnoreCase(kind) || (kind == null && svcRowMap.containsKey(resourceName))) {
                // SERVICE isolation: Service -> Ingress, Service -> Endpoint, Service -> Pod
                List<IngressRow> ings = findIngressesForService(resourceName);
                for (IngressRow ing : ings) {
                    isolatedSubgraphNames.add(ing.nameProperty().get());
                }
                List<EndpointRow> eps = findEndpointsForService(resourceName);
                for (EndpointRow ep : eps) {
                    isolatedSubgraphNames.add(ep.nameProperty().get());
                }
                List<PodRow> pods = findPodsForService(resourceName);
                for (PodRow p : pods) {
                    isolatedSubgraphNames.add(p.name());
                }
            } else if ("Ingress".equalsIgnoreCase(kind) || (kind == null && ingRowMap.containsKey(resourceName))) {
                // INGRESS isolation: Ingress -> Service -> Endpoint -> Pod
                List<ServiceRow> svcs = findServicesForIngress(resourceName);
                for (ServiceRow s : svcs) {
                    isolatedSubgraphNames.add(s.name());
                    for (EndpointRow ep : findEndpointsForService(s.name())) {
                        isolatedSubgraphNames.add(ep.nameProperty().get());
                    }
                    for (PodRow p : findPodsForService(s.name())) {
                        isolatedSubgraphNames.add(p.name());
                    }
                }
            }

            // Visuals are applied before the focus call, so the selected card is already at full
            // opacity and accepts clicks when it is focused.
            applySubgraphIsolationVisuals();
            selectAndFocusNode(kind, resourceName);

            // The count includes the focused resource. A pod behind one service with one ingress
            // and one endpoint gives 4, because the endpoint reached by both routes is counted
            // once.
            isolationBannerText.setText("✦ Focused Subgraph: [" + resourceName + "] (" + isolatedSubgraphNames.size() + " linked resources)");
            isolationBanner.setVisible(true);
            isolationBanner.setManaged(true);
            // Both bring-to-front calls follow the visuals pass, which reorders canvas children,
            // and the minimap is raised last so it sits above the banner.
            isolationBanner.toFront();
            minimapHudBox.toFront();
            redrawMinimap();

            // Runs after the set is final, so each card's focus button can reflect the new
            // isolation state.
            updateAllCardFocusButtons();

            showToast("Focused Subgraph for " + resourceName + " (Click 'Exit Focus' or press Esc to exit)");
        }

        /**
         * Convenience method to isolate a subgraph by name alone (no kind)
         */
        private void isolateSubgraph(String resourceName) {
            isolateSubgraph(null, resourceName);
        }

        /**
         * Exit Subgraph Isolation Mode
         */
        private void clearSubgraphIsolation() {
            // The early return makes repeated exits harmless and avoids a second toast.
            if (!isIsolationActive) return;
            isIsolationActive = false;
            isolatedResourceName = null;
            isolatedSubgraphNames.clear();

            isolationBanner.setVisible(false);
            isolationBanner.setManaged(false);

            // Restore all canvas components opacity and interactions
            for (Node n : new ArrayList<>(canvasContainer.getChildren())) {
                if (n instanceof VBox card) {
                    card.setOpacity(1.0);
                    card.setMouseTransparent(false);
                } else if (n instanceof CubicCurve curve) {
                    // Curves return to a fixed opacity of 0.6 and a width of 2.0 rather than to
                    // any per-edge value.
                    curve.setOpacity(0.6);
                    curve.setStrokeWidth(2.0);
                } else if (n != gridCanvas) {
                    // Any other node, such as stage frames or flow markers, goes back to full
                    // opacity; the grid canvas is excluded.
                    n.setOpacity(1.0);
                }
            }

            // Reset pipeline cards opacity
            for (VBox card : allPipelineCards) {
                card.setOpacity(1.0);
                card.setMouseTransparent(false);
            }

            updateAllCardFocusButtons();
            redrawMinimap();
            showToast("Exited Focus Mode");
        }

        /**
         * Apply visual isolation (dim/flatten irrelevant cards and flow lines)
         */
        private void applySubgraphIsolationVisuals() {
            // Only meaningful after isolateSubgraph has filled the set.
            if (!isIsolationActive) return;

            // Nodes are collected here and raised after both loops, so the snapshot iteration
            // above never sees its own reordering.
            List<Node> elevatedNodes = new ArrayList<>();

            for (Node n : new ArrayList<>(canvasContainer.getChildren())) {
                // Cards without user data skip this branch, so a VBox stage frame with a style
                // class but no name is handled by the frame branch.
                if (n instanceof VBox card && card.getUserData() != null) {
                    String cardName = String.valueOf(card.getUserData());
                    if (isolatedSubgraphNames.contains(cardName)) {
                        card.setOpacity(1.0);
                        card.setMouseTransparent(false);
                        elevatedNodes.add(card);
                    } else {
                        card.setOpacity(0.12); // Dim irrelevant components
                        // Dimmed cards become mouse-transparent, so clicks pass through to
                        // whatever lies beneath them.
                        card.setMouseTransparent(true);
                    }
                } else if (n.getStyleClass().contains("miro-stage-frame")) {
                    n.setOpacity(0.4); // Dim stage frames slightly
                }
            }

            // Dim and decouple irrelevant flow arrows
            for (TopologyEdge edge : activeEdges) {
                String srcName = String.valueOf(edge.source.getUserData());
                String tgtName = String.valueOf(edge.target.getUserData());
                // Both ends must be in the set; an edge from a focused service to an unrelated pod
                // stays faded.
                boolean isEdgeInPath = isolatedSubgraphNames.contains(srcName) && isolatedSubgraphNames.contains(tgtName);

                if (isEdgeInPath) {
                    edge.curve.setOpacity(1.0);
                    edge.curve.setStrokeWidth(3.2);
                    // The curve is added before its end cards, so the cards are raised after it
                    // and end up drawn on top of their connecting line.
                    elevatedNodes.add(edge.curve);
                    if (edge.flowMarker != null) {
                        edge.flowMarker.setOpacity(1.0);
                        elevatedNodes.add(edge.flowMarker);
                    }
                    elevatedNodes.add(edge.source);
                    elevatedNodes.add(edge.target);
                } else {
                    edge.curve.setOpacity(0.04); // Fade connections to background effectively
                    if (edge.flowMarker != null) {
                        edge.flowMarker.setOpacity(0.04);
                    }
                }
            }

            for (Node n : elevatedNodes) {
                // Raises only nodes whose parent is the canvas container; null entries and nodes
                // placed elsewhere are skipped.
                if (n != null && n.getParent() == canvasContainer) {
                    n.toFront();
                }
            }

            // Pipeline mode master sync
            for (VBox card : allPipelineCards) {
                // Pipeline cards follow the same 1.0 and 0.12 opacity rule, so both modes agree
                // when the user switches between them.
                String cName = String.valueOf(card.getUserData());
                if (isolatedSubgraphNames.contains(cName)) {
                    card.setOpacity(1.0);
                    card.setMouseTransparent(false);
                } else {
                    card.setOpacity(0.12);
                    card.setMouseTransparent(true);
                }
            }
        }

        /**
         * Simulate an HTTP request flowing through the topology trace visualizer
         */
        private void simulateHttpRequest(String kind, String startResourceName) {
            // A blank start name ends the call before any mode switch or focus change.
            if (startResourceName == null || startResourceName.isBlank()) return;

            // Force Canvas Mode to guarantee coordinate animations render
            if (currentMode != ViewMode.CANVAS) {
                switchToCanvasMode();
            }

            VBox rootCard = null;
            for (Node n : canvasContainer.getChildren()) {
                // Matches a card whose user data equals the name. With a kind, the card's
                // topologyKind property must also match case-insensitively; without a kind, the
                // first card with that name wins.
                if (n instanceof VBox card && startResourceName.equals(card.getUserData())) {
                    Object cardKind = card.getProperties().get("topologyKind");
                    if (kind == null || (cardKind != null && kind.equalsIgnoreCase(cardKind.toString()))) {
                        rootCard = card;
                        break;
                    }
                }
            }

            // Focus is requested even when no card matched, so selection still moves before the
            // not-found toast.
            selectAndFocusNode(kind, startResourceName);

            if (rootCard == null) {
                showToast("Cannot simulate request: card not found for " + startResourceName);
                return;
            }

            // Find outgoing routes from rootCard (Hop 1)
            List<TopologyEdge> hop1Edges = new ArrayList<>();
            // Edges are compared by card identity, not by name.
            for (TopologyEdge edge : activeEdges) {
                if (edge.source == rootCard) {
                    hop1Edges.add(edge);
                }
            }

            // With the fallback, the particle runs from a neighbour into the root. Hop 2 then
            // searches the root's outgoing edges, which are empty by the time this branch runs, so
            // the trace completes at the root after one hop.
            if (hop1Edges.isEmpty()) {
                // No outgoing routes: fall back to the first incoming edge where the root is the target
                for (TopologyEdge edge : activeEdges) {
                    if (edge.target == rootCard) {
                        hop1Edges.add(edge);
                        break;
                    }
                }
            }

            if (hop1Edges.isEmpty()) {
                showToast("No active routing flow edges found for " + startResourceName);
                return;
            }

            showToast("✦ Simulating HTTP Request from [" + startResourceName + "]...");

            // Fly particles for Hop 1
            for (TopologyEdge e1 : hop1Edges) {
                // Hop durations of 450, 380 and 400 ms are passed on as cumulative totals: 450,
                // 830 (450+380) and 1230 (830+400).
                spawnTraceParticle(e1.curve, "#38bdf8", 450, () -> {
                    // Upon arrival at Hop 1 target (e.g. Service or Endpoint), fly to Hop 2
                    List<TopologyEdge> hop2Edges = new ArrayList<>();
                    for (TopologyEdge edge : activeEdges) {
                        // e1.target is read when the particle lands, against the activeEdges list
                        // as it stands then.
                        if (edge.source == e1.target) {
                            hop2Edges.add(edge);
                        }
                    }

                    // An empty hop-2 list ends this branch at the first target.
                    if (hop2Edges.isEmpty()) {
                        // Trace complete at Hop 1 target
                        evaluateAndCompleteTrace(startResourceName, e1.target, 450);
                    } else {
                        // Each edge fans out into its own particle, so a service with two
                        // endpoints produces two badges and two summary blocks.
                        for (TopologyEdge e2 : hop2Edges) {
                            spawnTraceParticle(e2.curve, "#38bdf8", 380, () -> {
                                // Upon arrival at Hop 2 target (e.g. Endpoint or Pod), check for Hop 3
                                List<TopologyEdge> hop3Edges = new ArrayList<>();
                                for (TopologyEdge edge : activeEdges) {
                                    if (edge.source == e2.target) {
                                        hop3Edges.add(edge);
                                    }
                                }

                                if (hop3Edges.isEmpty()) {
                                    // Trace complete at Hop 2 target
                                    evaluateAndCompleteTrace(startResourceName, e2.target, 830);
                                } else {
                                    for (TopologyEdge e3 : hop3Edges) {
                                        // The chain stops at three hops; any edges leaving a hop-3
                                        // target are never followed.
                                        spawnTraceParticle(e3.curve, "#38bdf8", 400, () -> {
                                            // Upon arrival at Hop 3 target (e.g. Pod), complete trace
                                            evaluateAndCompleteTrace(startResourceName, e3.target, 1230);
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        private void simulateHttpRequest(String startResourceName) {
            simulateHttpRequest(null, startResourceName);
        }

        /**
         * Spawn a glowing particle to traverse a Bezier CubicCurve arrow
         */
        private void spawnTraceParticle(CubicCurve curve, String color, double durationMs, Runnable onFinish) {
            // The particle ignores the mouse, so it never blocks clicks on the cards it crosses.
            Circle particle = new Circle(6.5, Color.web(color));
            particle.setEffect(new DropShadow(12, Color.web(color, 0.95)));
            particle.setMouseTransparent(true);
            canvasContainer.getChildren().add(particle);
            particle.toFront();

            // Coordinates of bezier curve
            double sx = curve.getStartX();
            double sy = curve.getStartY();
            // Curve coordinates are copied once here, so a card moved mid-flight does not bend the
            // particle's path.
            double c1x = curve.getControlX1();
            double c1y = curve.getControlY1();
            double c2x = curve.getControlX2();
            double c2y = curve.getControlY2();
            double ex = curve.getEndX();
            double ey = curve.getEndY();

            particle.setCenterX(sx);
            particle.setCenterY(sy);

            // 28 steps along the bezier curve
            Timeline flight = new Timeline();
            // The loop runs from 0 to steps inclusive, making 29 keyframes; at 450 ms each step is
            // about 16.07 ms apart.
            int steps = 28;
            double dt = durationMs / steps;

            for (int i = 0; i <= steps; i++) {
                // t runs from 0 to 1; i = 14 gives t = 0.5.
                final double t = i / (double) steps;
                // CubicBezier formula steps
                double invT = 1.0 - t;
                // These are cubic Bernstein weights that always sum to 1. At t = 0.5 they are
                // 0.125, 0.375, 0.375 and 0.125, putting the point halfway along the curve,
                // weighted toward the control points.
                double b0 = invT * invT * invT;
                double b1 = 3 * invT * invT * t;
                double b2 = 3 * invT * t * t;
                double b3 = t * t * t;

                double x = b0 * sx + b1 * c1x + b2 * c2x + b3 * ex;
                double y = b0 * sy + b1 * c1y + b2 * c2y + b3 * ey;

                // Each keyframe jumps the particle to one precomputed point, and x and y are
                // captured per iteration, so the motion is stepped rather than interpolated.
                flight.getKeyFrames().add(new KeyFrame(Duration.millis(i * dt), ev -> {
                    particle.setCenterX(x);
                    particle.setCenterY(y);
                }));
            }

            flight.setOnFinished(e -> {
                // The particle is removed before onFinish runs, so the next hop's particle never
                // overlaps a leftover one.
                if (particle.getParent() != null) {
                    ((Pane) particle.getParent()).getChildren().remove(particle);
                }
                if (onFinish != null) {
                    onFinish.run();
                }
            });
            flight.play();
        }

        /**
         * Evaluate trace configuration, assign statuses to target node, and create trace summary
         */
        private void evaluateAndCompleteTrace(String rootName, VBox destCard, int flightDurationMs) {
            // A branch that lands on a null card produces no badge and no summary.
            if (destCard == null) return;
            // String.valueOf never returns null, so destName is safe to lowercase and to look up
            // below.
            String destName = String.valueOf(destCard.getUserData());

            // A pod destination is judged by its status; any other card is judged by its name.
            PodRow podRow = podRowMap.get(destName);
            boolean isSuccess = true;
            String statusText = "200 OK";
            String color = "#10b981";

            if (podRow != null) {
                String pStatus = podRow.statusProperty().get();
                // Any status other than Running, compared case-insensitively, fails; a Pending pod
                // yields "502 Bad Gateway (Pending)".
                if (!"Running".equalsIgnoreCase(pStatus)) {
                    isSuccess = false;
                    statusText = "502 Bad Gateway (" + pStatus + ")";
                    color = "#ef4444";
                }
            } else {
                // Not a pod, maybe still check if failing
                if (destName.toLowerCase().contains("fail") || destName.toLowerCase().contains("crash")) {
                    isSuccess = false;
                    statusText = "502 Bad Gateway";
                    color = "#ef4444";
                }
            }

            // Integer division plus a random 0 to 11. At 450 ms the result is 15 plus 0 to 11, so
            // 15 to 26 ms; at 1230 ms it is 41 to 52 ms.
            int calculatedLatency = (flightDurationMs / 30) + (int) (Math.random() * 12);
            showTraceOutcomeBadge(destCard, statusText, color, calculatedLatency);

            // Render Trace Summary Row Block inside Inspector Card Column
            List<String[]> hops = new ArrayList<>();
            // The four hop rows always use the same labels and the first three times; only the
            // root name, destination name, readiness word and last time change.
            hops.add(new String[]{"[1]", "Client ➔ Ingress [" + rootName + "] (TLS Handshake, HTTP/2)", "4.1ms"});
            hops.add(new String[]{"[2]", "Ingress ➔ Cluster Service (Virtual IP Routing)", "6.3ms"});
            hops.add(new String[]{"[3]", "Service ➔ Endpoints Resolution (Target Port)", "1.9ms"});
            // The last hop shows the latency minus 12, so a 15 ms result at 450 ms displays 3ms.
            hops.add(new String[]{"[4]", "Endpoint ➔ Pod Container [" + destName + "] (" + (isSuccess ? "Ready" : "Degraded") + ")", (calculatedLatency - 12) + "ms"});

            // Each completed branch adds its own block; nothing removes earlier ones here.
            renderSimulatedTraceCard(rootName, destName, isSuccess, calculatedLatency, hops);
        }

        private void showTraceOutcomeBadge(VBox targetCard, String statusCode, String color, int latencyMs) {
            if (targetCard == null) return;
            // Latency is shown in whole milliseconds, as computed by the caller.
            Label badge = new Label("✦ " + statusCode + " • " + latencyMs + "ms");
            badge.setStyle(
                    "-fx-background-color: " + color + "; -fx-text-fill: white; -fx-font-weight: 800; " +
                            "-fx-font-size: 10px; -fx-padding: 3 8; -fx-background-radius: 10; " +
                            "-fx-effect: dropshadow(gaussian, " + color + "88, 10, 0.4, 0, 2);");

            // Layout coordinates relative to canvasContainer above target card
            badge.setLayoutX(Math.max(10, targetCard.getLayoutX() + (targetCard.getPrefWidth() / 2) - 40));
            // Both coordinates are clamped to at least 10. A card at x 100 with a preferred width
            // of 200 places the badge at 160; a card at y 20 places it at 10 instead of -4.
            badge.setLayoutY(Math.max(10, targetCard.getLayoutY() - 24));
            canvasContainer.getChildren().add(badge);
            badge.toFront();

            // The badge stays fully visible for 1.2 s, fades over 3.5 s, and is then removed from
            // its parent.
            FadeTransition fade = new FadeTransition(Duration.millis(3500), badge);
            fade.setFromValue(1.0);
            fade.setToValue(0.0);
            fade.setDelay(Duration.millis(1200));
            fade.setOnFinished(e -> {
                if (badge.getParent() != null) {
                    ((Pane) badge.getParent()).getChildren().remove(badge);
                }
            });
            fade.play();
        }

        private void renderSimulatedTraceCard(String rootName, String targetPodName, boolean isSuccess, int totalLatencyMs, List<String[]> hopList) {
            VBox traceBox = new VBox(8);
            traceBox.getStyleClass().add("topology-trace-telemetry-box");

            // Suffixes "12" and "55" turn the six-digit colour into translucent background and
            // border colours.
            String themeCol = isSuccess ? "#10b981" : "#ef4444";
            traceBox.setStyle(
                    "-fx-background-color: " + themeCol + "12; -fx-background-radius: 10; " +
                            "-fx-border-color: " + themeCol + "55; -fx-border-radius: 10; -fx-border-width: 1.5; " +
                            "-fx-padding: 10;");

            // 1. Box Header
            HBox header = new HBox(8);
            header.setAlignment(Pos.CENTER_LEFT);
            FontIcon icon = FontIcon.of(Feather.ACTIVITY, 13);
            icon.setIconColor(Color.web(themeCol));

            Label title = new Label("SIMULATED REQUEST TRACE");
            title.setStyle("-fx-font-weight: 900; -fx-font-size: 11px; -fx-text-fill: " + themeCol + "; -fx-letter-spacing: 0.5px;");

            Region sp = new Region();
            HBox.setHgrow(sp, Priority.ALWAYS);

            // The pill text depends only on isSuccess, so a pod status shown in the badge is not
            // repeated here.
            Label statusPill = new Label(isSuccess ? "200 OK" : "502 BAD GATEWAY");
            statusPill.setStyle("-fx-background-color: " + themeCol + "; -fx-text-fill: white; -fx-font-weight: 900; " +
                    "-fx-font-size: 9.5px; -fx-padding: 2 7; -fx-background-radius: 6;");

            header.getChildren().addAll(icon, title, sp, statusPill);

            // 2. Target Pod Descriptor
            Label summary = new Label("Round-Trip: " + totalLatencyMs + "ms • Route: " + rootName + " ➔ " + (targetPodName.isBlank() ? "None" : targetPodName));
            // The route names the root and destination; a blank destination is shown as "None".
            summary.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 700; -fx-text-fill: -color-text;");

            // 3. Request Hops List
            VBox hopsBox = new VBox(4);
            hopsBox.setStyle("-fx-padding: 4 0 0 0;");
            // Each hop array must hold exactly three entries: step label, description and time.
            for (String[] hop : hopList) {
                HBox hopRow = new HBox(6);
                hopRow.setAlignment(Pos.CENTER_LEFT);
                Label step = new Label(hop[0]);
                step.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-min-width: 18;");
                Label desc = new Label(hop[1]);
                desc.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-text;");
                HBox.setHgrow(desc, Priority.ALWAYS);
                Label time = new Label(hop[2]);
                time.setStyle("-fx-font-size: 9.5px; -fx-font-family: monospace; -fx-text-fill: " + themeCol + "; -fx-font-weight: 700;");
                hopRow.getChildren().addAll(step, desc, time);
                hopsBox.getChildren().add(hopRow);
            }

            traceBox.getChildren().addAll(header, summary, new Separator(), hopsBox);

            // Insert after the inspector's first child when there is one
            if (inspectorContent.getChildren().size() > 1) {
                // With zero or one child the block is appended; otherwise it goes in right after
                // the first child, so newer traces appear above older ones.
                inspectorContent.getChildren().add(1, traceBox);
            } else {
                inspectorContent.getChildren().add(traceBox);
            }

            // Opens the inspector after the insert, so the new block is already in place when it
            // shows.
            openInspector();
        }


}
