/*
 * Builds a JavaFX topology view of a cluster's ingresses, services, endpoints and pods, drawn
 * either as a column pipeline or as a canvas graph with animated curved edges between cards.
 * Cached resource lists feed a client-side search; its matches are stepped through and focused by
 * scrolling whichever ScrollPane belongs to the current mode. Clicking a card or a connection chip
 * fills an inspector with property tiles and chips for related upstream and downstream resources,
 * and each chip re-enters the inspect methods. Live YAML is fetched through the KubectlFacade
 * client, and edits are applied with the context captured when the dialog opened. Asynchronous
 * kubectl results are handed back to the FX thread with Platform.runLater before any UI is
 * touched.
 */
package com.jalvezo.studio.view.modules.topology;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.util.TooltipSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.CubicCurve;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class TopologyResourceView extends BorderPane {

    /**
     * Gives access to the kubectl client used for YAML fetches and to the optional apply handler
     * used on save.
     */
    private final KubectlFacade kubectl;
    /**
     * Supplies the current cluster context for each kubectl call; when it is null, an empty string
     * is passed instead.
     */
    private final Supplier<String> getContext;
    /**
     * Receives a section name such as "Ingress", "Services", "Endpoints" or "Pods" when an
     * inspector's navigation button is pressed.
     */
    private final Consumer<String> onNavigate;

    // ─ State & Selection Tracking ──────────────────────────────────────
    private enum ViewMode { PIPELINE, CANVAS }
    /**
     * Decides which ScrollPane and container centerOnContent scrolls, and whether the traffic
     * timeline moves the edges.
     */
    private ViewMode currentMode = ViewMode.CANVAS; // Default view mode

    // Pipeline Mode elements
    private final javafx.scene.layout.Pane pipelineCanvasContainer = new javafx.scene.layout.Pane();
    /**
     * Scroll host for pipeline mode; centerOnContent sets its H/V values when this mode is active.
     */
    private final javafx.scene.control.ScrollPane columnScrollPane = new javafx.scene.control.ScrollPane(pipelineZoomGroup);

    // Canvas Mode elements (spatial flow relationship graph with edges)
    private final javafx.scene.layout.Pane canvasContainer = new javafx.scene.layout.Pane();
    /**
     * Scroll host for canvas mode; centerOnContent scrolls it when the mode is CANVAS.
     */
    private final javafx.scene.control.ScrollPane canvasScrollPane = new javafx.scene.control.ScrollPane(canvasZoomGroup);

    // Zoom state management
    private double zoomScale = 1.0;

    // Track all pipeline cards for selection and focusing
    private final List<VBox> allPipelineCards = new ArrayList<>();
    /**
     * Set by selectAndFocusNode in pipeline mode to the last card a search or chip focused.
     */
    private VBox selectedPipelineCard = null;

    // Dynamic flow simulator animation
    private Timeline trafficPulseTimeline;

    /**
     * One search hit, kept as a kind plus a name so selectAndFocusNode can find the card again by
     * its user data and its "topologyKind" property.
     */
    private record SearchMatch(String kind, String name) {}

    // Search & filtering nodes
    private final Label searchMatchCount = new Label();
    /**
     * Holds matches in cluster order: ingresses first, then services, endpoints and pods, with
     * list order kept within each kind.
     */
    private final List<SearchMatch> matchedItems = new ArrayList<>();
    /**
     * Stays at -1 while no match is active; otherwise it is a valid index into matchedItems.
     */
    private int currentMatchIndex = -1;
    private final javafx.scene.control.Button searchPrevBtn = new javafx.scene.control.Button();
    private final javafx.scene.control.Button searchNextBtn = new javafx.scene.control.Button();

    // Cached cluster resource lists for client-side search
    private List<IngressRow> currentIngresses = new ArrayList<>();
    /**
     * These cached lists are what search scans; a resource missing from them cannot be found, even
     * if its card is drawn.
     */
    private List<ServiceRow> currentServices = new ArrayList<>();
    private List<EndpointRow> currentEndpoints = new ArrayList<>();
    private List<PodRow> currentPods = new ArrayList<>();

    // ─ Canvas mode edge graph properties ───────────────────────────────
    private static class TopologyEdge {
        final VBox source;
        final VBox target;
        final CubicCurve curve;
        final String baseColor;
        final Node flowMarker;
        /**
         * When true, the animation moves this edge's dashes about twice as fast (4.5 vs 2.2 per
         * tick).
         */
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
     * Read on every animation tick; an empty list makes each tick do nothing.
     */
    private final List<TopologyEdge> activeEdges = new ArrayList<>();

    // Navigation helper: Open Editable YAML Dialog fetching real content
    private void openYamlDialog(String kind, String name, String namespace) {
        // The context is read once here and captured by the save callback below, so a save applies
        // to the context that was active when the dialog opened.
        String ctx = getContext != null ? getContext.get() : "";
        // A null or blank namespace falls back to "default", so the get is never run without -n.
        String ns = namespace != null && !namespace.isBlank() ? namespace : "default";

        // Runs "get <kind in lower case> <name> -n <ns> -o yaml"; for example, kind "Service" and
        // name "web" give "get service web -n default -o yaml".
        kubectl.client.exec(ctx, "get", kind.toLowerCase(), name, "-n", ns, "-o", "yaml")
                .thenAccept(res -> Platform.runLater(() -> {
                    // A null result or empty stdout still opens the editor, with a comment line in
                    // place of YAML rather than an empty buffer.
                    String yaml = (res != null && res.stdout() != null && !res.stdout().isBlank())
                            ? res.stdout()
                            : "# No live YAML returned for " + name;
                    YamlEditorDialog.open(kind + ": " + name, name + ".yaml",
                            updated -> {
                                // Saving does nothing when the facade has no apply handler; the
                                // dialog still closes or behaves as YamlEditorDialog defines.
                                if (kubectl.apply != null) {
                                    kubectl.apply.apply(ctx, updated);
                                }
                            }, yaml);
                }))
                .exceptionally(ex -> {
                    // On failure the dialog opens with a null save callback and shows the error
                    // message as a YAML comment.
                    Platform.runLater(() -> YamlEditorDialog.open(kind + ": " + name, name + ".yaml",
                            null,
                            "# Failed to retrieve live YAML: " + ex.getMessage()));
                    // Returning null completes the chained future normally, so the failure is not
                    // raised again.
                    return null;
                });
    }

    /**
     * Builds the ingress inspector: each matching service gets one chip, followed at once by chips
     * for that service's pods, so pods appear grouped under their service.
     */
    private void inspectIngress(IngressRow row) {
        selectCanvasCard("Ingress", row.nameProperty().get());
        javafx.scene.control.Button navBtn = new javafx.scene.control.Button("View Ingress");
        navBtn.setOnAction(e -> onNavigate.accept("Ingress"));

        List<Node> connChips = new ArrayList<>();
        List<ServiceRow> svcs = findServicesForIngress(row.nameProperty().get());
        for (ServiceRow s : svcs) {
            // Upstream: Service
            connChips.add(createConnectionChip(s.name(), "Service", Feather.SHARE_2, "#3b82f6", s.type(), "#3b82f6", () -> {
                inspectService(s);
                selectAndFocusNode("Service", s.name());
            }));

            // Downstream: Pods under this Service
            List<PodRow> pods = findPodsForService(s.name());
            for (PodRow pod : pods) {
                String podStatus = pod.statusProperty().get();
                // Only a "Running" pod (any case) is green; Pending, Failed, Completed and the
                // rest all show red.
                String podColor = "Running".equalsIgnoreCase(podStatus) ? "#10b981" : "#ef4444";
                connChips.add(createConnectionChip(pod.name(), "Pod", Feather.BOX, "#10b981", podStatus, podColor, () -> {
                    inspectPod(pod);
                    selectAndFocusNode("Pod", pod.name());
                }));
            }
        }

        // List.of returns an immutable list; createPropCard turns blank values into an em dash, so
        // every tile has visible text.
        List<HBox> props = List.of(
                createPropCard("Hosts", row.hostsProperty().get()),
                createPropCard("Address", row.addressProperty().get()),
                createPropCard("Class", row.ingressClassProperty().get()),
                createPropCard("TLS", row.tlsProperty().get()),
                createPropCard("Age", row.ageProperty().get())
        );
        // The same sky-blue value is used for the accent and the "ACTIVE" badge, so ingress badges
        // never reflect health.
        renderActiveInspector(row.nameProperty().get(), "Ingress", row.namespaceProperty().get(), "#0284c7", Feather.LOG_IN, "ACTIVE", "#0284c7", connChips, props, navBtn);
    }

    /**
     * Service inspector: upstream ingress chips come first, then endpoint chips, then pod chips,
     * all found by service name.
     */
    private void inspectService(ServiceRow row) {
        selectCanvasCard("Service", row.name());
        javafx.scene.control.Button navBtn = new javafx.scene.control.Button("View Service");
        navBtn.setOnAction(e -> onNavigate.accept("Services"));

        List<Node> connChips = new ArrayList<>();
        // Upstream: active ingresses routing traffic to this Service
        List<IngressRow> ings = findIngressesForService(row.name());
        for (IngressRow i : ings) {
            connChips.add(createConnectionChip(i.nameProperty().get(), "Ingress", Feather.LOG_IN, "#0284c7", "Ingress Edge", "#0284c7", () -> {
                inspectIngress(i);
                selectAndFocusNode("Ingress", i.nameProperty().get());
            }));
        }

        // Downstream: child Endpoints & Pods
        List<EndpointRow> eps = findEndpointsForService(row.name());
        for (EndpointRow ep : eps) {
            String r = ep.readyProperty().get();
            // Only a ready count of exactly "0" turns red; values like "1" or "2/3" count as
            // healthy.
            String sc = "0".equals(r) ? "#ef4444" : "#10b981";
            connChips.add(createConnectionChip(ep.nameProperty().get(), "Endpoint", Feather.GIT_BRANCH, "#06b6d4", r + " Ready", sc, () -> {
                inspectEndpoint(ep);
                selectAndFocusNode("Endpoint", ep.nameProperty().get());
            }));
        }
        List<PodRow> pods = findPodsForService(row.name());
        for (PodRow pod : pods) {
            String podStatus = pod.statusProperty().get();
            String podColor = "Running".equalsIgnoreCase(podStatus) ? "#10b981" : "#ef4444";
            connChips.add(createConnectionChip(pod.name(), "Pod", Feather.BOX, "#10b981", podStatus, podColor, () -> {
                inspectPod(pod);
                selectAndFocusNode("Pod", pod.name());
            }));
        }

        List<HBox> props = List.of(
                createPropCard("Type", row.type()),
                createPropCard("Cluster IP", row.clusterIpProperty().get()),
                createPropCard("Ports", row.portsProperty().get()),
                createPropCard("External IP", row.externalIpProperty().get()),
                createPropCard("Age", row.ageProperty().get())
        );
        renderActiveInspector(row.name(), "Service", row.namespace(), "#3b82f6", Feather.SHARE_2, "ROUTING", "#3b82f6", connChips, props, navBtn);
    }

    /**
     * Endpoint inspector: for each owning service it adds that service's ingresses and then the
     * service itself, so the chips read ingress, service, ingress, service and so on, before the
     * pod chips.
     */
    private void inspectEndpoint(EndpointRow row) {
        selectCanvasCard("Endpoint", row.nameProperty().get());
        javafx.scene.control.Button navBtn = new javafx.scene.control.Button("View Endpoints");
        navBtn.setOnAction(e -> onNavigate.accept("Endpoints"));

        List<Node> connChips = new ArrayList<>();
        // Upstream: Services -> Ingresses
        List<ServiceRow> svcs = findServicesForEndpoint(row.nameProperty().get());
        for (ServiceRow s : svcs) {
            List<IngressRow> ings = findIngressesForService(s.name());
            for (IngressRow ing : ings) {
                connChips.add(createConnectionChip(ing.nameProperty().get(), "Ingress", Feather.LOG_IN, "#0284c7", "Ingress Edge", "#0284c7", () -> {
                    inspectIngress(ing);
                    selectAndFocusNode("Ingress", ing.nameProperty().get());
                }));
            }
            connChips.add(createConnectionChip(s.name(), "Service", Feather.SHARE_2, "#3b82f6", s.type(), "#3b82f6", () -> {
                inspectService(s);
                selectAndFocusNode("Service", s.name());
            }));
        }

        // Downstream: Pods
        List<PodRow> pods = findPodsForEndpoint(row.nameProperty().get());
        for (PodRow pod : pods) {
            String podStatus = pod.statusProperty().get();
            String podColor = "Running".equalsIgnoreCase(podStatus) ? "#10b981" : "#ef4444";
            connChips.add(createConnectionChip(pod.name(), "Pod", Feather.BOX, "#10b981", podStatus, podColor, () -> {
                inspectPod(pod);
                selectAndFocusNode("Pod", pod.name());
            }));
        }

        List<HBox> props = List.of(
                createPropCard("Endpoints", row.endpointsProperty().get()),
                createPropCard("Ready", row.readyProperty().get()),
                createPropCard("Not Ready", row.notReadyProperty().get()),
                createPropCard("Ports", row.portsProperty().get()),
                createPropCard("Age", row.ageProperty().get())
        );
        // The badge text is the raw ready value plus " READY" (e.g. "2 READY"), but its colour is
        // fixed green whatever the count.
        renderActiveInspector(row.nameProperty().get(), "Endpoint", row.namespaceProperty().get(), "#06b6d4", Feather.GIT_BRANCH, row.readyProperty().get() + " READY", "#10b981", connChips, props, navBtn);
    }

    /**
     * Pod inspector: status picks one colour for the accent and the badge, and upstream chips
     * follow the same ingress-then-service grouping as the endpoint inspector.
     */
    private void inspectPod(PodRow row) {
        selectCanvasCard("Pod", row.name());
        javafx.scene.control.Button navBtn = new javafx.scene.control.Button("View Pods");
        navBtn.setOnAction(e -> onNavigate.accept("Pods"));

        String status = row.statusProperty().get();
        // Three-way mapping: Running gives green, Completed gives blue, and any other status gives
        // red.
        String color = status.equalsIgnoreCase("Running") ? "#10b981" : (status.equalsIgnoreCase("Completed") ? "#3b82f6" : "#ef4444");

        List<Node> connChips = new ArrayList<>();
        // Upstream: Services -> Ingresses
        List<ServiceRow> svcs = findServicesForPod(row.name());
        for (ServiceRow s : svcs) {
            List<IngressRow> ings = findIngressesForService(s.name());
            for (IngressRow ing : ings) {
                connChips.add(createConnectionChip(ing.nameProperty().get(), "Ingress", Feather.LOG_IN, "#0284c7", "Ingress Edge", "#0284c7", () -> {
                    inspectIngress(ing);
                    selectAndFocusNode("Ingress", ing.nameProperty().get());
                }));
            }
            connChips.add(createConnectionChip(s.name(), "Service", Feather.SHARE_2, "#3b82f6", s.type(), "#3b82f6", () -> {
                inspectService(s);
                selectAndFocusNode("Service", s.name());
            }));
        }

        List<EndpointRow> eps = findEndpointsForPod(row.name());
        for (EndpointRow ep : eps) {
            String r = ep.readyProperty().get();
            String sc = "0".equals(r) ? "#ef4444" : "#10b981";
            connChips.add(createConnectionChip(ep.nameProperty().get(), "Endpoint", Feather.GIT_BRANCH, "#06b6d4", r + " Ready", sc, () -> {
                inspectEndpoint(ep);
                selectAndFocusNode("Endpoint", ep.nameProperty().get());
            }));
        }

        List<HBox> props = List.of(
                createPropCard("Status", status),
                createPropCard("Ready", row.readyProperty().get()),
                createPropCard("Restarts", row.restartsProperty().get()),
                createPropCard("Owner", row.ownerProperty().get()),
                createPropCard("Age", row.ageProperty().get())
        );
        renderActiveInspector(row.name(), "Pod", row.namespace(), color, Feather.BOX, status.toUpperCase(), color, connChips, props, navBtn);
    }

    /**
     * Builds one label/value tile; the label is upper-cased and given a fixed minimum width so
     * values line up across tiles.
     */
    private HBox createPropCard(String label, String val) {
        HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("topology-spec-tile");

        Label lbl = new Label(label.toUpperCase());
        lbl.setMinWidth(75);
        lbl.setStyle("-fx-font-weight: 800; -fx-font-size: 9.5px; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.4px;");

        // Null or blank values display as an em dash, but only the real value is ever copied.
        String displayVal = (val != null && !val.isBlank()) ? val : "—";
        Label value = new Label(displayVal);
        value.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-text-fill: -color-text;");
        value.setWrapText(true);
        HBox.setHgrow(value, Priority.ALWAYS);

        row.getChildren().addAll(lbl, value);

        // Copy Button
        if (val != null && !val.isBlank() && !val.equals("-") && !val.equals("—")) {
            javafx.scene.control.Button copyBtn = new javafx.scene.control.Button();
            copyBtn.setStyle("-fx-background-color: transparent; -fx-padding: 2; -fx-cursor: hand;");
            copyBtn.setCursor(Cursor.HAND);
            FontIcon copyIco = FontIcon.of(Feather.COPY, 10);
            copyIco.setIconColor(Color.web("#94a3b8"));
            copyBtn.setGraphic(copyIco);
            copyBtn.setTooltip(TooltipSupport.create("Copy " + label, copyBtn));

            // On click the value goes to the system clipboard and the icon turns into a green
            // check for 1.2 s, then returns to the grey copy icon.
            copyBtn.setOnAction(e -> {
                javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
                cc.putString(val);
                javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);

                copyIco.setIconCode(Feather.CHECK);
                copyIco.setIconColor(Color.web("#10b981"));
                javafx.animation.PauseTransition pt = new javafx.animation.PauseTransition(Duration.millis(1200));
                pt.setOnFinished(ev -> {
                    copyIco.setIconCode(Feather.COPY);
                    copyIco.setIconColor(Color.web("#94a3b8"));
                });
                pt.play();
            });
            row.getChildren().add(copyBtn);
        }
        return row;
    }

    /**
     * Any running timeline is stopped before the new one starts, so repeated calls never leave two
     * timelines moving the same curves.
     */
    private void startTrafficAnimation() {
        if (trafficPulseTimeline != null) {
            trafficPulseTimeline.stop();
        }
        // Ticks every 75 ms (about 13 per second), moving dashes about 29 px/s on healthy edges
        // and 60 px/s on edges with issues.
        trafficPulseTimeline = new Timeline(new KeyFrame(Duration.millis(75), e -> {
            if (currentMode == ViewMode.CANVAS && !activeEdges.isEmpty()) {
                for (TopologyEdge edge : activeEdges) {
                    double cur = edge.curve.getStrokeDashOffset();
                    double speed = edge.hasIssue ? 4.5 : 2.2;
                    // Java's % keeps the sign of the dividend, so the offset stays in (-32, 0];
                    // for example, -30.8 minus 2.2 is -33.0, which becomes -1.0.
                    edge.curve.setStrokeDashOffset((cur - speed) % 32.0);
                }
            }
        }));
        trafficPulseTimeline.setCycleCount(Timeline.INDEFINITE);
        trafficPulseTimeline.play();
    }

    /**
     * Setting the field to null lets startTrafficAnimation and this method both treat "no
     * timeline" as already stopped.
     */
    private void stopTrafficAnimation() {
        if (trafficPulseTimeline != null) {
            trafficPulseTimeline.stop();
            trafficPulseTimeline = null;
        }
    }

    /**
     * Keeps only the first comma-separated port and shows a mapping with an arrow;
     * "80:30080/TCP,443/TCP" becomes "80➔30080/TCP". Null or blank input gives an empty label.
     */
    private String parsePortLabel(String ports) {
        if (ports == null || ports.isBlank()) {
            return "";
        }
        String[] segments = ports.split(",");
        String first = segments[0].trim();
        if (first.contains(":")) {
            return first.replace(":", "➔");
        }
        return first;
    }

    /**
     * Draws one dot per container from a "ready/total" string; the box is mouse-transparent so
     * clicks reach the card beneath.
     */
    private HBox createContainerDots(String readyStr, String status) {
        HBox box = new HBox(3);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setMouseTransparent(true);

        // Defaults give 0/1 (one non-ready dot) when the string has no slash and the status is not
        // Running, or when parsing fails.
        int ready = 0;
        int total = 1;
        if (readyStr != null && readyStr.contains("/")) {
            try {
                String[] parts = readyStr.trim().split("/");
                ready = Integer.parseInt(parts[0].trim());
                total = Integer.parseInt(parts[1].trim());
            } catch (Exception ignored) {}
        } else if ("Running".equalsIgnoreCase(status)) {
            ready = 1;
            total = 1;
        }

        for (int i = 0; i < total; i++) {
            boolean isReady = i < ready;
            Circle dot = new Circle(3.0);
            // For "2/3" on a Running pod the colours are green, green, amber; the same string on a
            // non-running pod ends with a red dot.
            String dotCol = isReady ? "#10b981" : (status.equalsIgnoreCase("Running") ? "#f59e0b" : "#ef4444");
            dot.setFill(Color.web(dotCol));
            dot.setStroke(Color.web(dotCol, 0.4));
            dot.setStrokeWidth(1.0);
            box.getChildren().add(dot);
        }

        javafx.scene.control.Label cntLabel = new javafx.scene.control.Label(ready + "/" + total + " ready");
        cntLabel.setStyle("-fx-font-size: 9.5px; -fx-text-fill: -color-muted; -fx-padding: 0 0 0 3;");
        box.getChildren().add(cntLabel);

        TooltipSupport.install(box, "Container Pod status: " + ready + " of " + total + " containers ready (" + status + ")");
        return box;
    }

    /**
     * Rebuilds the match list from scratch on every call, so the counter and the index never carry
     * over from an earlier query.
     */
    private void updateSearchMatches(String needle) {
        matchedItems.clear();
        currentMatchIndex = -1;

        // Hiding with both visible and managed set to false also frees the layout space these
        // controls took up.
        if (needle == null || needle.isBlank()) {
            searchMatchCount.setVisible(false);
            searchMatchCount.setManaged(false);
            searchPrevBtn.setVisible(false);
            searchPrevBtn.setManaged(false);
            searchNextBtn.setVisible(false);
            searchNextBtn.setManaged(false);
            return;
        }

        // Matching is a case-insensitive substring test on the name plus one extra field per kind:
        // hosts, ports, endpoint addresses or pod status. For example, "running" matches every
        // Running pod.
        String n = needle.toLowerCase();
        for (IngressRow i : currentIngresses) {
            // The || means a resource is added only once even when both its name and its second
            // field match.
            if (i.nameProperty().get().toLowerCase().contains(n) || i.hostsProperty().get().toLowerCase().contains(n)) {
                matchedItems.add(new SearchMatch("Ingress", i.nameProperty().get()));
            }
        }
        for (ServiceRow s : currentServices) {
            if (s.name().toLowerCase().contains(n) || s.portsProperty().get().toLowerCase().contains(n)) {
                matchedItems.add(new SearchMatch("Service", s.name()));
            }
        }
        for (EndpointRow e : currentEndpoints) {
            if (e.nameProperty().get().toLowerCase().contains(n) || e.endpointsProperty().get().toLowerCase().contains(n)) {
                matchedItems.add(new SearchMatch("Endpoint", e.nameProperty().get()));
            }
        }
        for (PodRow p : currentPods) {
            if (p.name().toLowerCase().contains(n) || p.statusProperty().get().toLowerCase().contains(n)) {
                matchedItems.add(new SearchMatch("Pod", p.name()));
            }
        }

        if (matchedItems.isEmpty()) {
            searchMatchCount.setText("0 found");
            searchMatchCount.setStyle("-fx-background-color: rgba(239, 68, 68, 0.15); -fx-text-fill: #ef4444; -fx-font-size: 10px; -fx-font-weight: 800; -fx-padding: 2 6; -fx-background-radius: 6;");
            searchMatchCount.setVisible(true);
            searchMatchCount.setManaged(true);
            searchPrevBtn.setVisible(false);
            searchPrevBtn.setManaged(false);
            searchNextBtn.setVisible(false);
            searchNextBtn.setManaged(false);
        } else {
            // The first match is focused straight away, so typing jumps to a result without
            // pressing next.
            currentMatchIndex = 0;
            searchMatchCount.setText((currentMatchIndex + 1) + "/" + matchedItems.size());
            searchMatchCount.setStyle("-fx-background-color: rgba(59, 130, 246, 0.15); -fx-text-fill: #3b82f6; -fx-font-size: 10px; -fx-font-weight: 800; -fx-padding: 2 6; -fx-background-radius: 6;");
            searchMatchCount.setVisible(true);
            searchMatchCount.setManaged(true);
            searchPrevBtn.setVisible(true);
            searchPrevBtn.setManaged(true);
            searchNextBtn.setVisible(true);
            searchNextBtn.setManaged(true);
            SearchMatch first = matchedItems.get(0);
            selectAndFocusNode(first.kind(), first.name());
        }
    }

    /**
     * Steps through matches with wrap-around; for example, with 3 matches at index 0, delta -1
     * goes to 2, and from 2, delta +1 goes to 0.
     */
    private void navigateSearchMatch(int delta) {
        if (matchedItems.isEmpty()) {
            return;
        }
        currentMatchIndex += delta;
        if (currentMatchIndex < 0) {
            currentMatchIndex = matchedItems.size() - 1;
        } else if (currentMatchIndex >= matchedItems.size()) {
            currentMatchIndex = 0;
        }
        searchMatchCount.setText((currentMatchIndex + 1) + "/" + matchedItems.size());
        SearchMatch m = matchedItems.get(currentMatchIndex);
        selectAndFocusNode(m.kind(), m.name());
    }

    /**
     * Opens the inspector and then scrolls to the card with this name; a null kind matches a card
     * of any kind, and the first match in child order wins.
     */
    private void selectAndFocusNode(String kind, String name) {
        if (name == null || name.isBlank()) {
            return;
        }

        // 1. Show the inspector for the matched node
        inspectByKindAndName(kind, name);

        if (currentMode == ViewMode.CANVAS) {
            // 2. Select matching node card in spatial flow column
            selectCanvasCard(kind, name);
            // 3. Scroll the viewport to center the matching node card
            for (Node n : canvasContainer.getChildren()) {
                // Cards are found through their user data (the resource name) plus the
                // "topologyKind" property, compared without regard to case.
                if (n instanceof VBox card && name.equals(card.getUserData())) {
                    Object cardKind = card.getProperties().get("topologyKind");
                    if (kind == null || (cardKind != null && kind.equalsIgnoreCase(cardKind.toString()))) {
                        // Canvas cards are centred using their preferred size, and pipeline cards
                        // below use their rendered width and height.
                        centerOnContent(card.getLayoutX() + card.getPrefWidth() / 2.0, card.getLayoutY() + card.getPrefHeight() / 2.0);
                        break;
                    }
                }
            }
        } else {
            // Pipeline mode: select, center and focus the matching card
            for (VBox card : allPipelineCards) {
                if (name.equals(card.getUserData())) {
                    Object cardKind = card.getProperties().get("topologyKind");
                    if (kind == null || (cardKind != null && kind.equalsIgnoreCase(cardKind.toString()))) {
                        selectedPipelineCard = card;
                        centerOnContent(card.getLayoutX() + card.getWidth() / 2.0, card.getLayoutY() + card.getHeight() / 2.0);
                        card.requestFocus();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Passing a null kind makes the lookup match the first card with this name, whatever its kind.
     */
    private void selectAndFocusNode(String name) {
        selectAndFocusNode(null, name);
    }

    /**
     * Turns unscaled content coordinates into ScrollPane values so the point sits in the middle of
     * the viewport. Example: viewport 800, container 2000 at zoom 1.5 gives range 2200; x = 1000
     * gives (1500 - 400) / 2200 = 0.5.
     */
    private void centerOnContent(double contentX, double contentY) {
        javafx.scene.control.ScrollPane sp = currentMode == ViewMode.CANVAS ? canvasScrollPane : columnScrollPane;
        double vpW = sp.getViewportBounds().getWidth();
        double vpH = sp.getViewportBounds().getHeight();

        javafx.scene.layout.Pane container = currentMode == ViewMode.CANVAS ? canvasContainer : pipelineCanvasContainer;
        double totalW = container.getWidth() * zoomScale;
        double totalH = container.getHeight() * zoomScale;

        double hRange = totalW - vpW;
        double vRange = totalH - vpH;

        // When the scaled content fits within the viewport, the range is not positive and that
        // axis is left as it is, which also avoids dividing by zero.
        if (hRange > 0) {
            double targetH = (contentX * zoomScale - vpW / 2.0) / hRange;
            // The value is clamped to 0..1, so cards near the edges scroll only as far as the
            // content goes.
            sp.setHvalue(Math.max(0.0, Math.min(1.0, targetH)));
        }
        if (vRange > 0) {
            double targetV = (contentY * zoomScale - vpH / 2.0) / vRange;
            sp.setVvalue(Math.max(0.0, Math.min(1.0, targetV)));
        }
    }
}
