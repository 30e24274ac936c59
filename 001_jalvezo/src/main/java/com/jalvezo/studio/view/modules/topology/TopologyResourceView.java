/*
 * Renders a Kubernetes networking topology of ingresses, services, endpoints and pods as a JavaFX
 * page with two switchable views: fixed pipeline columns and a free canvas graph, each in its own
 * zoomable, pannable scroll pane. Both panes sit in one StackPane together with a minimap HUD, an
 * isolation banner and a loading overlay, and an inspector panel sits beside them. The constructor
 * builds these parts in order, then wires listeners: filter text re-renders the topology, Esc
 * clears subgraph isolation, theme style-class changes redraw the dot grids, and attaching or
 * detaching the view starts or stops the traffic animation. Shared state is held in name-keyed row
 * maps, card maps and the activeEdges list, which highlightNodeConnections reads to restyle edges
 * around a selected card.
 */
package com.jalvezo.studio.view.modules.topology;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.common.VirtualLoadingOverlay;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.event.EventTarget;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Extends BorderPane: the header goes in the top slot, and the center slot holds an HBox of the
 * banner-plus-stack area and the inspector box.
 */
public class TopologyResourceView extends BorderPane {

    /**
     * Chooses which of the two scroll panes is meant to be visible. The mode starts as CANVAS, and
     * the parent listener restarts animation only in that mode.
     */
    private enum ViewMode { PIPELINE, CANVAS }

    public enum HealthFilter { ALL, HEALTHY, WARNINGS, ERRORS, ORPHANED }

    private enum StageSort { DEFAULT, NAME_ASC, NAME_DESC, ISSUES_FIRST }



    private final TextField filterField = new TextField();
    /**
     * Starts empty, so no filter applies until text is entered.
     */
    private String currentFilterNeedle = "";

    private final Label contextNsBadge = new Label();
    private final Button refreshBtn = new Button("Refresh");
    private final FontIcon refreshIcon = FontIcon.of(Feather.REFRESH_CW, 12);
    private final StackPane refreshGraphicBox = new StackPane(refreshIcon);
    private RotateTransition refreshBtnAnim;
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();

    // KPI Chips
    private final Label kpiIngressLabel = new Label("0 Ingresses");
    private final Label kpiServicesLabel = new Label("0 Services");
    private final Label kpiEndpointsLabel = new Label("0 Endpoints");
    private final Label kpiPodsLabel = new Label("0 Pods");

    // Toggles for View mode
    private ViewMode currentMode = ViewMode.CANVAS;
    private final ToggleButton pipelineBtn = new ToggleButton("Pipeline Flow");
    private final ToggleButton canvasBtn = new ToggleButton("Canvas Graph");

    // Pipeline Columns View container
    private final Pane pipelineCanvasContainer = new Pane();
    /**
     * Its 2000 x 1100 size matches the preferred size of pipelineCanvasContainer, so the dot grid
     * covers the whole pane at its default size.
     */
    private final Canvas pipelineGridCanvas = new Canvas(2000, 1100);
    /**
     * The scroll pane's content is this Group rather than the pane itself, and the panning code
     * reads its local bounds when it computes how far the view can scroll.
     */
    private final javafx.scene.Group pipelineZoomGroup = new javafx.scene.Group(pipelineCanvasContainer);
    private final ScrollPane columnScrollPane = new ScrollPane(pipelineZoomGroup);

    // Canvas Nodes View container
    private final Pane canvasContainer = new Pane();
    private final Canvas gridCanvas = new Canvas(1920, 1100);
    private final javafx.scene.Group canvasZoomGroup = new javafx.scene.Group(canvasContainer);
    private final ScrollPane canvasScrollPane = new ScrollPane(canvasZoomGroup);
    private final StackPane centerContentStack = new StackPane();
    private final VirtualLoadingOverlay virtualLoadingOverlay = new VirtualLoadingOverlay();
    /**
     * A shared counter that starts at zero.
     */
    private final AtomicLong currentLoadSequence = new AtomicLong(0);

    // Zoom state
    private double zoomScale = 1.0;
    private final Label zoomLabel = new Label("100%");

    // Columns
    private final VBox ingressCol = createColumn(1, "Ingresses", Feather.LOG_IN, "#0284c7");
    private final VBox servicesCol = createColumn(2, "Services", Feather.SHARE_2, "#3b82f6");
    private final VBox endpointsCol = createColumn(3, "Endpoints", Feather.GIT_BRANCH, "#06b6d4");
    private final VBox podsCol = createColumn(4, "Pods", Feather.BOX, "#10b981");

    // Arrows between columns
    private final Node arrow1 = createArrowSeparator();
    private final Node arrow2 = createArrowSeparator();
    private final Node arrow3 = createArrowSeparator();

    // Right Inspector
    private final VBox inspectorBox = new VBox(12);
    private final VBox inspectorContent = new VBox(10);
    private final ScrollPane inspectorScroll = new ScrollPane(inspectorContent);
    private final ToggleButton inspectorToggleBtn = new ToggleButton("Inspector");
    private final Label copyFeedbackLabel = new Label();
    private final Button copyNameBtn = new Button();
    /**
     * Selection state: the name of the selected card and the selected card node in each view, or
     * empty and null when nothing is selected.
     */
    private String currentSelectedName = "";
    private Node selectedCanvasCard = null;
    private final List<VBox> allPipelineCards = new ArrayList<>();
    private VBox selectedPipelineCard = null;

    // Master-Detail & Health components
    private HealthFilter activeHealthFilter = HealthFilter.ALL;
    private final ToggleGroup healthFilterGroup = new ToggleGroup();
    private final ToggleButton filterAllBtn = new ToggleButton("All");
    private final ToggleButton filterHealthyBtn = new ToggleButton("Healthy");
    private final ToggleButton filterWarnBtn = new ToggleButton("Warnings");
    private final ToggleButton filterErrBtn = new ToggleButton("Errors");
    private final ToggleButton filterOrphanBtn = new ToggleButton("Orphaned");
    private final HBox healthFilterBox = new HBox(2);

    private boolean showOnlyIssues = false;
    /**
     * The initial text "Issues (0)" matches the starting issuesCount of zero.
     */
    private final ToggleButton issuesFilterBtn = new ToggleButton("Issues (0)");
    private int issuesCount = 0;

    // Lineage Trace components
    private final HBox lineageBanner = new HBox(8);
    private final Label lineageText = new Label();

    // Animations
    private Timeline trafficPulseTimeline;

    // Matched Search tracking
    private record SearchMatch(String kind, String name) {}
    private final Label searchMatchCount = new Label();
    private final List<SearchMatch> matchedItems = new ArrayList<>();
    private int currentMatchIndex = -1;
    private final Button searchPrevBtn = new Button();
    private final Button searchNextBtn = new Button();
    private final Label toastLabel = new Label();

    // Stage sorting & grouping
    private final java.util.Map<Integer, StageSort> columnSorts = new java.util.HashMap<>();
    private boolean groupPodsByOwner = true;
    private final java.util.Set<String> collapsedPodGroups = new java.util.HashSet<>();

    // Global Graph Layout
    private enum GraphLayout { SWIMLANES, COMPACT, RADIAL }
    /**
     * Starts as SWIMLANES, which matches the initial menu button label "Layout: Swimlanes".
     */
    private GraphLayout currentGraphLayout = GraphLayout.SWIMLANES;
    private final MenuButton layoutMenuBtn = new MenuButton("Layout: Swimlanes");

    // Minimap & HUD overlay
    private final VBox minimapHudBox = new VBox(4);
    private final Canvas minimapCanvas = new Canvas(170, 95);
    private boolean minimapCollapsed = false;

    // Zen Mode state
    private boolean isZenMode = false;
    private HBox headerRow1;

    // Path Isolation / Subgraph Focus state
    private boolean isIsolationActive = false;
    /**
     * While isolation is active, highlightNodeConnections leaves card opacities unchanged, so any
     * dimming applied by isolation is kept while edges are restyled.
     */
    private String isolatedResourceName = null;
    private final java.util.Set<String> isolatedSubgraphNames = new java.util.HashSet<>();
    private final HBox isolationBanner = new HBox(8);
    private final Label isolationBannerText = new Label();

    /**
     * Collaborators injected by the constructor. The two suppliers are read each time the badge
     * updates, so it reflects the current context and namespace rather than the values at
     * construction.
     */
    private final KubectlFacade kubectl;
    private final Consumer<String> log;
    private final java.util.function.Supplier<String> getContext;
    private final java.util.function.Supplier<String> getNamespace;
    private final Consumer<String> onNavigate;

    /**
     * The most recently loaded lists. They start empty rather than null.
     */
    private List<IngressRow> currentIngresses = new ArrayList<>();
    private List<ServiceRow> currentServices = new ArrayList<>();
    private List<EndpointRow> currentEndpoints = new ArrayList<>();
    private List<PodRow> currentPods = new ArrayList<>();

    // Diagram Elements Maps
    private final Map<String, IngressRow> ingRowMap = new HashMap<>();
    private final Map<String, ServiceRow> svcRowMap = new HashMap<>();
    private final Map<String, EndpointRow> epRowMap = new HashMap<>();
    private final Map<String, PodRow> podRowMap = new HashMap<>();

    /**
     * LinkedHashMap keeps cards in insertion order, so iterating over them follows the order in
     * which they were added.
     */
    private final Map<String, VBox> ingressCards = new LinkedHashMap<>();
    private final Map<String, VBox> serviceCards = new LinkedHashMap<>();
    private final Map<String, VBox> endpointCards = new LinkedHashMap<>();
    private final Map<String, VBox> podCards = new LinkedHashMap<>();

    /**
     * One drawn link between two cards. It keeps its base color so deselection can restore it, and
     * it has an optional flow marker that every user checks for null.
     */
    private static class TopologyEdge {
        final VBox source;
        final VBox target;
        final javafx.scene.shape.CubicCurve curve;
        final String baseColor;
        final Node flowMarker;
        final boolean hasIssue;

        TopologyEdge(VBox source, VBox target, javafx.scene.shape.CubicCurve curve, String baseColor, Node flowMarker, boolean hasIssue) {
            this.source = source;
            this.target = target;
            this.curve = curve;
            this.baseColor = baseColor;
            this.flowMarker = flowMarker;
            this.hasIssue = hasIssue;
        }
    }

    /**
     * Every edge currently drawn. Both the highlight pass and the animation restart check depend
     * on this list.
     */
    private final List<TopologyEdge> activeEdges = new ArrayList<>();

    /**
     * A null node restores all edges to base color at alpha 0.6 and width 2 and all cards to full
     * opacity. Otherwise it builds the set of names in the selected card's lineage and highlights
     * the edges within that set while muting the rest.
     */
    private void highlightNodeConnections(VBox selectedNode) {
        if (selectedNode == null) {
            // Restore default state
            for (TopologyEdge edge : activeEdges) {
                edge.curve.setStroke(Color.web(edge.baseColor, 0.6));
                edge.curve.setStrokeWidth(2.0);
                edge.curve.setEffect(null);
                if (edge.flowMarker != null) {
                    edge.flowMarker.setOpacity(1.0);
                }
            }
            // Restore card visibility
            for (VBox c : ingressCards.values()) c.setOpacity(1.0);
            for (VBox c : serviceCards.values()) c.setOpacity(1.0);
            for (VBox c : endpointCards.values()) c.setOpacity(1.0);
            for (VBox c : podCards.values()) c.setOpacity(1.0);
            return;
        }

        // The card's name comes from its user data and its kind from the "topologyKind" property,
        // and either becomes "" when absent. The kind is compared without regard to case.
        String selName = selectedNode.getUserData() != null ? selectedNode.getUserData().toString() : "";
        Object kindObj = selectedNode.getProperties().get("topologyKind");
        String kind = kindObj != null ? kindObj.toString() : "";

        // The selected name is always part of its own lineage, so edges touching it count as
        // connected even when a lineage helper returns nothing.
        java.util.Set<String> lineage = new java.util.HashSet<>();
        lineage.add(selName);

        if ("Ingress".equalsIgnoreCase(kind)) {
            lineage.addAll(getLineageForIngress(selName));
        } else if ("Service".equalsIgnoreCase(kind)) {
            lineage.addAll(getLineageForService(selName));
        } else if ("Endpoint".equalsIgnoreCase(kind)) {
            lineage.addAll(getLineageForEndpoint(selName));
        } else if ("Pod".equalsIgnoreCase(kind)) {
            lineage.addAll(getLineageForPod(selName));
        } else {
            // Infer by checking dictionary maps
            if (epRowMap.containsKey(selName)) {
                lineage.addAll(getLineageForEndpoint(selName));
            } else if (svcRowMap.containsKey(selName)) {
                lineage.addAll(getLineageForService(selName));
            } else if (podRowMap.containsKey(selName)) {
                lineage.addAll(getLineageForPod(selName));
            } else if (ingRowMap.containsKey(selName)) {
                lineage.addAll(getLineageForIngress(selName));
            }
        }

        // Opacities are reset only outside isolation mode. In isolation mode, resetting them here
        // would undo the isolation dimming.
        if (!isIsolationActive) {
            // Re-apply opacity first (if not in isolation mode)
            for (VBox c : ingressCards.values()) c.setOpacity(1.0);
            for (VBox c : serviceCards.values()) c.setOpacity(1.0);
            for (VBox c : endpointCards.values()) c.setOpacity(1.0);
            for (VBox c : podCards.values()) c.setOpacity(1.0);
        }

        // Style edges
        for (TopologyEdge edge : activeEdges) {
            String srcName = edge.source.getUserData() != null ? edge.source.getUserData().toString() : "";
            String tgtName = edge.target.getUserData() != null ? edge.target.getUserData().toString() : "";

            // An edge counts as connected if it touches the selected card directly, or if both of
            // its ends are in the lineage. For example, with lineage {ing-a, svc-a, pod-1}, an
            // edge from svc-a to pod-1 is highlighted even though neither end is the selected
            // card.
            boolean isConnected = edge.source == selectedNode || edge.target == selectedNode ||
                                 (lineage.contains(srcName) && lineage.contains(tgtName));

            if (isConnected) {
                // Highlighted directional path
                edge.curve.setStroke(Color.web("#38bdf8", 0.95)); // sky blue highlight
                edge.curve.setStrokeWidth(3.4);
                edge.curve.setEffect(new DropShadow(10, Color.web("#38bdf8", 0.75)));
                // toFront only reorders a node within its own parent. Calls go curve, then marker,
                // then the two end cards, and the selected card comes last, so highlighted lines
                // draw above muted ones and cards stay above the lines.
                edge.curve.toFront();
                if (edge.flowMarker != null) {
                    edge.flowMarker.toFront();
                    edge.flowMarker.setOpacity(1.0);
                }

                // Ensure both endpoints are brought to front to display cleanly
                edge.source.toFront();
                edge.target.toFront();
            } else {
                // Muted background
                edge.curve.setStroke(Color.web(edge.baseColor, 0.10));
                edge.curve.setStrokeWidth(1.4);
                edge.curve.setEffect(null);
                if (edge.flowMarker != null) {
                    edge.flowMarker.setOpacity(0.18);
                }
            }
        }

        // Bring selected node to front so it overlaps nothing
        selectedNode.toFront();
    }

    /**
     * Build order matters: the minimap and isolation banner are initialized before they are added
     * to the stack, and updateViewModeUI runs only after both scroll panes are in the stack.
     */
    public TopologyResourceView(KubectlFacade kubectl,
                                Consumer<String> log,
                                java.util.function.Supplier<String> getContext,
                                java.util.function.Supplier<String> getNamespace,
                                Consumer<String> onNavigate) {
        super();
        this.kubectl = kubectl;
        this.log = log;
        this.getContext = getContext;
        this.getNamespace = getNamespace;
        this.onNavigate = onNavigate;

        // Adds the page's style classes and padding.
        this.getStyleClass().addAll("resource-page", "topology-resource-view");
        this.setPadding(new Insets(14, 16, 16, 16));

        // Build Headers & Toolbar
        setTop(buildHeader());

        // Setup Pipeline columns container
        initPipelineContainer();

        // Setup Canvas containers
        initCanvasContainer();

        // Setup Minimap HUD, and Isolation Banner
        initMinimapHud();
        initIsolationBanner();

        // Layer them both inside a StackPane so we can toggle visibility
        centerContentStack.getChildren().addAll(columnScrollPane, canvasScrollPane, minimapHudBox, isolationBanner, virtualLoadingOverlay);

        // Set default mode visibility
        updateViewModeUI();

        // Build Inspector Panel
        buildInspector();

        // Build Lineage Focus Banner
        buildLineageBanner();

        // Center container (VBox with banner + stack)
        VBox centerArea = new VBox(6, lineageBanner, centerContentStack);
        VBox.setVgrow(centerContentStack, Priority.ALWAYS);

        // Center content with dynamic Inspector layout
        HBox mainCenter = new HBox(14, centerArea, inspectorBox);
        HBox.setHgrow(centerArea, Priority.ALWAYS);

        setCenter(mainCenter);

        // Add Listeners
        filterField.textProperty().addListener((obs, oldVal, newVal) -> renderTopology(newVal));

        // Global Keyboard Shortcut (ESC to reset Isolation)
        this.addEventHandler(KeyEvent.KEY_PRESSED, ke -> {
            if (ke.getCode() == KeyCode.ESCAPE && isIsolationActive) {
                clearSubgraphIsolation();
                ke.consume();
            }
        });

        // A listener registers a filter and theme listeners each time the view is added to a
        // scene. The root listener covers a root that is replaced later.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, ke -> {
                    if (ke.getCode() == KeyCode.ESCAPE && isIsolationActive) {
                        clearSubgraphIsolation();
                        ke.consume();
                    }
                });
                newScene.rootProperty().addListener((ro, oo, no) -> {
                    if (no != null) {
                        // A change to the root's style classes, such as a theme switch, calls
                        // redrawGrids, because drawGrid picks its dot color from the current
                        // theme.
                        no.getStyleClass().addListener((javafx.collections.ListChangeListener<Object>) c -> redrawGrids());
                    }
                });
                if (newScene.getRoot() != null) {
                    newScene.getRoot().getStyleClass().addListener((javafx.collections.ListChangeListener<Object>) c -> redrawGrids());
                }
            }
        });

        // Stop traffic animations when unmounted, restart when mounted again
        parentProperty().addListener((obs, oldParent, newParent) -> {
            // Detaching stops the traffic animation. Reattaching restarts it only in canvas mode
            // and only when edges exist.
            if (newParent == null) {
                stopTrafficAnimation();
            } else if (currentMode == ViewMode.CANVAS && !activeEdges.isEmpty()) {
                startTrafficAnimation();
            }
        });

        // Initial context NS badge
        updateContextBadge();
    }

    /**
     * Uses each canvas's current size rather than fixed numbers, so a resized canvas is redrawn in
     * full.
     */
    private void redrawGrids() {
        drawGrid(gridCanvas, gridCanvas.getWidth(), gridCanvas.getHeight());
        drawGrid(pipelineGridCanvas, pipelineGridCanvas.getWidth(), pipelineGridCanvas.getHeight());
    }

    /**
     * A null supplier, or one that returns null, is treated as "". For example, an empty namespace
     * and the context "ctx1" give "Namespace: All Namespaces • ctx1", and an empty context drops
     * the bullet suffix.
     */
    private void updateContextBadge() {
        String ctx = getContext != null && getContext.get() != null ? getContext.get() : "";
        String ns = getNamespace != null && getNamespace.get() != null ? getNamespace.get() : "";
        String nsDisplay = ns.isBlank() ? "All Namespaces" : ns;
        String ctxDisplay = ctx.isBlank() ? "" : " • " + ctx;
        contextNsBadge.setText("Namespace: " + nsDisplay + ctxDisplay);
    }

    private void initPipelineContainer() {
        pipelineCanvasContainer.setMinSize(1800, 900);
        pipelineCanvasContainer.setPrefSize(2000, 1100);
        pipelineCanvasContainer.getStyleClass().add("topology-pipeline-canvas");

        // Draw background dot-grid
        drawGrid(pipelineGridCanvas, 2000, 1100);
        // The grid canvas is added before the columns and arrows, so it stays behind them.
        pipelineCanvasContainer.getChildren().add(pipelineGridCanvas);

        // Position columns
        layoutPipelineColumns();

        pipelineCanvasContainer.getChildren().addAll(ingressCol, arrow1, servicesCol, arrow2, endpointsCol, arrow3, podsCol);

        // Embed Pipeline container inside a native ScrollPane with Ctrl+Scroll zoom and drag capabilities
        columnScrollPane.setFitToHeight(false);
        columnScrollPane.setFitToWidth(false);
        columnScrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        enableCanvasPanning(columnScrollPane, pipelineCanvasContainer);
        // Ctrl+scroll zooms: a positive deltaY zooms in, and any other value, including zero,
        // zooms out. Without Ctrl the event is not consumed and the pane scrolls normally.
        columnScrollPane.setOnScroll(e -> {
            if (e.isControlDown()) {
                e.consume();
                if (e.getDeltaY() > 0) {
                    zoomIn();
                } else {
                    zoomOut();
                }
            }
        });
    }

    /**
     * With 310-pixel columns, 60-pixel gaps and a start of 40, the columns begin at x = 40, 410,
     * 780 and 1150, and the last ends at 1460, inside the 2000-pixel pane. Arrows are offset by
     * (60 − 28) / 2 = 16, which puts arrow1 at x = 366, and sit 120 below the column top, at y =
     * 144.
     */
    private void layoutPipelineColumns() {
        double colW = 310;
        double gap = 60;
        double c1X = 40;
        double c2X = c1X + colW + gap;
        double c3X = c2X + colW + gap;
        double c4X = c3X + colW + gap;
        double y = 24;

        ingressCol.setLayoutX(c1X);
        ingressCol.setLayoutY(y);

        servicesCol.setLayoutX(c2X);
        servicesCol.setLayoutY(y);

        endpointsCol.setLayoutX(c3X);
        endpointsCol.setLayoutY(y);

        podsCol.setLayoutX(c4X);
        podsCol.setLayoutY(y);

        // Arrow positions centered between columns
        arrow1.setLayoutX(c1X + colW + (gap - 28) / 2.0);
        arrow1.setLayoutY(y + 120);

        arrow2.setLayoutX(c2X + colW + (gap - 28) / 2.0);
        arrow2.setLayoutY(y + 120);

        arrow3.setLayoutX(c3X + colW + (gap - 28) / 2.0);
        arrow3.setLayoutY(y + 120);
    }

    /**
     * Mirrors the pipeline setup with a 1920 x 1100 pane and grid, but adds no children beyond the
     * grid.
     */
    private void initCanvasContainer() {
        canvasContainer.setMinSize(1600, 900);
        canvasContainer.setPrefSize(1920, 1100);
        canvasContainer.getStyleClass().add("topology-canvas-pane");

        // Draw background dot-grid
        drawGrid(gridCanvas, 1920, 1100);
        canvasContainer.getChildren().add(gridCanvas);

        // Embed Canvas container inside a native ScrollPane with Ctrl+Scroll zoom and panning capabilities
        canvasScrollPane.setFitToHeight(false);
        canvasScrollPane.setFitToWidth(false);
        canvasScrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        enableCanvasPanning(canvasScrollPane, canvasContainer);
        canvasScrollPane.setOnScroll(e -> {
            if (e.isControlDown()) {
                e.consume();
                if (e.getDeltaY() > 0) {
                    zoomIn();
                } else {
                    zoomOut();
                }
            }
        });
    }

    /**
     * The pan state lives in one-element arrays because the lambdas can only capture effectively
     * final locals. Each container gets its own arrays, so the two views pan independently.
     */
    private void enableCanvasPanning(ScrollPane scrollPane, Pane container) {
        container.setCursor(javafx.scene.Cursor.OPEN_HAND);
        final double[] dragStart = new double[2];
        final double[] scrollStart = new double[2];
        final boolean[] isPanning = {false};

        container.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            // Only pan when pressing on the background, stage frames or pipeline columns, not on resource cards.
            boolean isBackground = e.getTarget() == container || e.getTarget() instanceof Canvas || e.getTarget() instanceof Separator;
            if (!isBackground) {
                EventTarget target = e.getTarget();
                if (target instanceof Node n) {
                    if (n.getStyleClass().contains("miro-stage-frame") || n.getStyleClass().contains("topology-pipeline-col")) {
                        isBackground = true;
                    }
                }
            }
            if (isBackground) {
                dragStart[0] = e.getSceneX();
                dragStart[1] = e.getSceneY();
                scrollStart[0] = scrollPane.getHvalue();
                scrollStart[1] = scrollPane.getVvalue();
                isPanning[0] = true;
                container.setCursor(javafx.scene.Cursor.CLOSED_HAND);
                e.consume();
            }
        });

        container.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (isPanning[0]) {
                // Pixel drag is converted to a scroll fraction using the scrollable range, the
                // zoomed content size minus the viewport. For example, content 1920 wide at zoom
                // 1.0 with a 920-pixel viewport gives hRange 1000, so dragging right 100 pixels
                // from hvalue 0.5 sets 0.4 and the content follows the cursor.
                double dx = e.getSceneX() - dragStart[0];
                double dy = e.getSceneY() - dragStart[1];

                javafx.geometry.Bounds viewport = scrollPane.getViewportBounds();
                javafx.geometry.Bounds content = scrollPane.getContent().getBoundsInLocal();

                double hRange = content.getWidth() * zoomScale - viewport.getWidth();
                double vRange = content.getHeight() * zoomScale - viewport.getHeight();

                // An axis whose content fits in the viewport (range ≤ 0) is left alone, which also
                // avoids dividing by zero or a negative number. Results are clamped to 0–1.
                if (hRange > 0) {
                    double newH = scrollStart[0] - (dx / hRange);
                    scrollPane.setHvalue(Math.max(0.0, Math.min(1.0, newH)));
                }
                if (vRange > 0) {
                    double newV = scrollStart[1] - (dy / vRange);
                    scrollPane.setVvalue(Math.max(0.0, Math.min(1.0, newV)));
                }
                e.consume();
            }
        });

        container.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            if (isPanning[0]) {
                isPanning[0] = false;
                container.setCursor(javafx.scene.Cursor.OPEN_HAND);
                
                // If the user basically did not drag (moved very little), treat it as a click-out and reset focus isolation!
                double dist = Math.hypot(e.getSceneX() - dragStart[0], e.getSceneY() - dragStart[1]);
                if (dist < 4.0 && isIsolationActive) {
                    clearSubgraphIsolation();
                }
                e.consume();
            }
        });
    }

    /**
     * Clears the given area, then fills 1.8-pixel dots every 28 pixels starting at 16. For a width
     * of 1920, x runs from 16 to 1892, giving 68 columns, and for a height of 1100 there are 39
     * rows.
     */
    private void drawGrid(Canvas canvas, double width, double height) {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, width, height);
        // Dot color and alpha depend on the theme, which is why theme changes trigger redrawGrids.
        boolean dark = AppDialogSupport.isDarkTheme(this);
        Color dotColor = dark ? Color.rgb(100, 116, 139, 0.22) : Color.rgb(148, 163, 184, 0.28);
        gc.setFill(dotColor);
        for (double x = 16; x < width; x += 28) {
            for (double y = 16; y < height; y += 28) {
                gc.fillOval(x, y, 1.8, 1.8);
            }
        }
    }

}
