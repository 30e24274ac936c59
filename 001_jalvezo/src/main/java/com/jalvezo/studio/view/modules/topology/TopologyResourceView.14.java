/*
 * Builds a view of cluster resources (ingresses, services, endpoints and pods) as cards, shown
 * either in a pipeline of columns or on a free canvas, each inside its own scroll pane. Pod cards
 * are grouped by owner under collapsible headers, and the collapsed state lives in a shared set,
 * so it survives re-rendering. A small radar minimap in a corner HUD draws a scaled block for
 * every card plus the visible viewport. Scroll and viewport changes queue a single deferred
 * redraw, and pressing or dragging on the radar scrolls the active pane to center on that point.
 * The row maps, the isolation set, the current mode and the zoom scale are shared state that the
 * minimap reads when choosing colours and scaling.
 */
package com.jalvezo.studio.view.modules.topology;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.util.TooltipSupport;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class TopologyResourceView extends BorderPane {

    /**
     * Its current text is passed to renderTopology whenever the layout preset changes, so
     * re-rendering keeps the active filter.
     */
    private final TextField filterField = new TextField();

    private enum ViewMode {
        PIPELINE, CANVAS
    }

    /**
     * Selects which scroll pane and container the minimap draws and navigates; starts in CANVAS.
     */
    private ViewMode currentMode = ViewMode.CANVAS;
    private final Pane pipelineCanvasContainer = new Pane();
    private final ScrollPane columnScrollPane = new ScrollPane(pipelineZoomGroup);

    private final Pane canvasContainer = new Pane();
    private final ScrollPane canvasScrollPane = new ScrollPane(canvasZoomGroup);

    /**
     * Factor between the unscaled container size and the scrolled content size; the minimap
     * divides viewport sizes and offsets by it to get back to container units, so it must stay
     * above zero.
     */
    private double zoomScale = 1.0;

    /**
     * Pipeline cards the minimap draws in PIPELINE mode; entries not currently in a scene are
     * skipped, and each card's user data holds the name matched against the isolation set.
     */
    private final java.util.List<VBox> allPipelineCards = new java.util.ArrayList<>();
    /**
     * Owner names whose pod groups are collapsed. Because the set outlives the nodes, a rebuilt
     * group reopens in the same state, and groups with the same owner name share one entry.
     */
    private final java.util.Set<String> collapsedPodGroups = new java.util.HashSet<>();

    // --- Layout Presets ---
    private enum GraphLayout {
        SWIMLANES,
        COMPACT,
        RADIAL
    }

    /**
     * Read by renderTopology; setLayoutPreset changes it and re-renders.
     */
    private GraphLayout currentGraphLayout = GraphLayout.SWIMLANES;

    // --- Canvas Interactive HUD Minimap / Spatial Overview ---
    private final javafx.scene.layout.VBox minimapHudBox = new javafx.scene.layout.VBox(4);
    /**
     * Fixed 170 by 95 drawing surface; every minimap coordinate is scaled to these sizes.
     */
    private final javafx.scene.canvas.Canvas minimapCanvas = new javafx.scene.canvas.Canvas(170, 95);
    /**
     * When true, redraws and navigation are ignored, and the canvas is hidden and unmanaged so the
     * HUD shrinks to its header.
     */
    private boolean minimapCollapsed = false;

    // --- Subgraph Isolation State ---
    private boolean isIsolationActive = false;
    /**
     * Names kept at full colour while isolation is active; every other card on the radar is drawn
     * as a faint slate block.
     */
    private final java.util.Set<String> isolatedSubgraphNames = new java.util.HashSet<>();

    // Row lookups by resource name
    private final java.util.Map<String, IngressRow> ingRowMap = new java.util.HashMap<>();
    private final java.util.Map<String, ServiceRow> svcRowMap = new java.util.HashMap<>();
    private final java.util.Map<String, EndpointRow> epRowMap = new java.util.HashMap<>();
    /**
     * The minimap colours a canvas card by these maps only when its topologyKind property is
     * missing or unrecognised; the pod map also supplies the status that can turn a pod red.
     */
    private final java.util.Map<String, PodRow> podRowMap = new java.util.HashMap<>();

    /**
     * Builds one collapsible owner group: a clickable header with a chevron, the owner name and a
     * Running tally, above a box of pod cards. Both the initial state and every click go through
     * collapsedPodGroups, which keeps the icon and the box in step with the set.
     */
    private Node createPodGroupSection(String ownerName, java.util.List<PodRow> groupPods) {
        VBox section = new VBox(4);
        section.getStyleClass().add("topology-pod-group-box");

        HBox groupHeader = new HBox(6);
        groupHeader.setAlignment(Pos.CENTER_LEFT);
        groupHeader.getStyleClass().add("topology-pod-group-header");
        groupHeader.setCursor(Cursor.HAND);

        boolean isCollapsed = collapsedPodGroups.contains(ownerName);

        FontIcon toggleIcon = FontIcon.of(isCollapsed ? Feather.CHEVRON_RIGHT : Feather.CHEVRON_DOWN, 11);
        toggleIcon.setIconColor(Color.web("#94a3b8"));
        // Header children ignore the mouse so that clicks land on the header itself and reach its
        // handler.
        toggleIcon.setMouseTransparent(true);

        FontIcon ownerIcon = FontIcon.of(Feather.LAYERS, 11);
        ownerIcon.setIconColor(Color.web("#10b981"));
        ownerIcon.setMouseTransparent(true);

        Label title = new Label(ownerName);
        title.setMaxWidth(160);
        title.setStyle("-fx-font-weight: 800; -fx-font-size: 11px; -fx-text-fill: -color-text; -fx-text-overrun: ellipsis;");
        title.setMouseTransparent(true);

        javafx.scene.layout.Region headerSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(headerSpacer, javafx.scene.layout.Priority.ALWAYS);

        // Counts pods whose status equals Running, ignoring case. For 3 pods with 2 Running, the
        // pill reads 2/3 Running and turns red. An empty list gives 0/0, which counts as all
        // healthy and stays green.
        long healthyCount = groupPods.stream().filter(p -> p.statusProperty().get().equalsIgnoreCase("Running")).count();
        Label countPill = new Label(healthyCount + "/" + groupPods.size() + " Running");
        String pillCol = healthyCount == groupPods.size() ? "#10b981" : "#ef4444";
        // Appending 18 to the six-digit colour makes an eight-digit hex with an alpha byte, giving
        // a faint tinted background behind text drawn in the full colour.
        countPill.setStyle("-fx-background-color: " + pillCol + "18; -fx-text-fill: " + pillCol + "; -fx-font-weight: 800; -fx-font-size: 9.5px; -fx-padding: 2 6; -fx-background-radius: 6;");
        countPill.setMouseTransparent(true);

        groupHeader.getChildren().addAll(toggleIcon, ownerIcon, title, headerSpacer, countPill);

        VBox cardsBox = new VBox(6);
        cardsBox.setPadding(new Insets(2, 0, 4, 8));
        cardsBox.setVisible(!isCollapsed);
        // Hidden groups are also unmanaged so they take no space in the layout.
        cardsBox.setManaged(!isCollapsed);

        for (PodRow pod : groupPods) {
            cardsBox.getChildren().add(createPodCard(pod));
        }

        groupHeader.setOnMouseClicked(e -> {
            // Reads the shared set rather than the captured isCollapsed, which would go stale
            // after the first click.
            boolean nowCollapsed = !collapsedPodGroups.contains(ownerName);
            if (nowCollapsed) {
                collapsedPodGroups.add(ownerName);
                toggleIcon.setIconCode(Feather.CHEVRON_RIGHT);
                cardsBox.setVisible(false);
                cardsBox.setManaged(false);
            } else {
                collapsedPodGroups.remove(ownerName);
                toggleIcon.setIconCode(Feather.CHEVRON_DOWN);
                cardsBox.setVisible(true);
                cardsBox.setManaged(true);
            }
        });

        section.getChildren().addAll(groupHeader, cardsBox);
        return section;
    }

    // --- Graph Layout Presets Support ---
    private void setLayoutPreset(GraphLayout layout) {
        // Stored before renderTopology runs, because that call reads it; the current filter text
        // is reapplied so switching layout does not clear the filter.
        this.currentGraphLayout = layout;
        renderTopology(filterField.getText());
        showToast("Layout switched to " + layout.name());
    }

    // --- Canvas Interactive HUD Minimap Support ---
    private void initMinimapHud() {
        minimapHudBox.getStyleClass().add("topology-minimap-hud");
        minimapHudBox.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        minimapHudBox.setAlignment(Pos.TOP_RIGHT);
        minimapHudBox.setPadding(new Insets(6, 8, 8, 8));

        HBox header = new HBox(6);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("topology-minimap-header");

        FontIcon radarIcon = FontIcon.of(Feather.COMPASS, 11);
        radarIcon.setIconColor(Color.web("#38bdf8"));
        radarIcon.setMouseTransparent(true);

        Label title = new Label("RADAR");
        title.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 900; -fx-text-fill: -color-muted;");
        title.setMouseTransparent(true);

        javafx.scene.layout.Region sp = new javafx.scene.layout.Region();
        HBox.setHgrow(sp, javafx.scene.layout.Priority.ALWAYS);

        Button toggleBtn = new Button();
        toggleBtn.getStyleClass().add("topology-minimap-toggle-btn");
        FontIcon toggleIcon = FontIcon.of(Feather.MINUS, 10);
        toggleIcon.setMouseTransparent(true);
        toggleBtn.setGraphic(toggleIcon);
        toggleBtn.setCursor(Cursor.HAND);
        toggleBtn.setTooltip(TooltipSupport.create("Collapse/Expand Radar", toggleBtn));
        toggleBtn.setOnAction(e -> {
            minimapCollapsed = !minimapCollapsed;
            minimapCanvas.setVisible(!minimapCollapsed);
            minimapCanvas.setManaged(!minimapCollapsed);
            // Replaces the whole graphic rather than the icon code, so the button shows a maximize
            // icon while collapsed and a minus while open.
            toggleBtn.setGraphic(FontIcon.of(minimapCollapsed ? Feather.MAXIMIZE_2 : Feather.MINUS, 10));
            // Redraws straight away on expand because requestMinimapRedraw skips every request
            // while the radar is collapsed.
            if (!minimapCollapsed) redrawMinimap();
        });

        header.getChildren().addAll(radarIcon, title, sp, toggleBtn);

        minimapCanvas.getStyleClass().add("topology-minimap-canvas");
        minimapCanvas.setCursor(Cursor.CROSSHAIR);
        minimapCanvas.setOnMousePressed(this::handleMinimapNavigation);
        // Press and drag share one handler so that dragging sweeps the viewport continuously.
        minimapCanvas.setOnMouseDragged(this::handleMinimapNavigation);

        minimapHudBox.getChildren().addAll(header, minimapCanvas);

        // These constraints take effect only while the box is a child of a StackPane, pinning it
        // 16 px in from the bottom right.
        javafx.scene.layout.StackPane.setAlignment(minimapHudBox, Pos.BOTTOM_RIGHT);
        javafx.scene.layout.StackPane.setMargin(minimapHudBox, new Insets(0, 16, 16, 0));

        canvasScrollPane.hvalueProperty().addListener((o, ov, nv) -> requestMinimapRedraw());
        canvasScrollPane.vvalueProperty().addListener((o, ov, nv) -> requestMinimapRedraw());
        // Both panes are watched even though only one is shown; redrawMinimap picks the active one
        // by currentMode.
        columnScrollPane.hvalueProperty().addListener((o, ov, nv) -> requestMinimapRedraw());
        columnScrollPane.vvalueProperty().addListener((o, ov, nv) -> requestMinimapRedraw());

        canvasScrollPane.viewportBoundsProperty().addListener((o, ov, nv) -> requestMinimapRedraw());
        columnScrollPane.viewportBoundsProperty().addListener((o, ov, nv) -> requestMinimapRedraw());
    }

    /**
     * Coalesces redraw requests: it stays true from the first request until the deferred redraw
     * starts.
     */
    private boolean minimapRedrawPending = false;

    private void requestMinimapRedraw() {
        // Several scroll events in one pulse yield a single redraw, and a collapsed radar queues
        // nothing.
        if (minimapCollapsed || minimapRedrawPending) return;
        minimapRedrawPending = true;
        Platform.runLater(() -> {
            // Cleared before drawing so that a change arriving during the redraw can queue another
            // one.
            minimapRedrawPending = false;
            redrawMinimap();
        });
    }

    /**
     * Turns a radar press or drag into scroll values that center the viewport on the matching
     * content point. Example: with content 2000 wide, a 500 px viewport and a click at x 85 of
     * 170, the point is 1000, the target left edge 750 and the range 1500, so hvalue becomes 0.5.
     */
    private void handleMinimapNavigation(javafx.scene.input.MouseEvent e) {
        if (minimapCollapsed) return;
        // Consumed so the press or drag does not also reach handlers on ancestor nodes.
        e.consume();

        ScrollPane sp = (currentMode == ViewMode.CANVAS) ? canvasScrollPane : columnScrollPane;
        Pane container = (currentMode == ViewMode.CANVAS) ? canvasContainer : pipelineCanvasContainer;

        // Prefer the scroll content's bounds; fall back to the container size scaled by zoom.
        Node contentNode = sp.getContent();
        // Uses the scroll content's layout bounds when they are positive. Otherwise it falls back
        // to the container's actual size, then its preferred size, times zoom, and gives up if all
        // of them are zero.
        double contentW = (contentNode != null && contentNode.getLayoutBounds().getWidth() > 0)
                ? contentNode.getLayoutBounds().getWidth()
                : container.getWidth() * zoomScale;
        double contentH = (contentNode != null && contentNode.getLayoutBounds().getHeight() > 0)
                ? contentNode.getLayoutBounds().getHeight()
                : container.getHeight() * zoomScale;
        if (contentW <= 0) contentW = container.getPrefWidth() * zoomScale;
        if (contentH <= 0) contentH = container.getPrefHeight() * zoomScale;
        if (contentW <= 0 || contentH <= 0) return;

        double mw = minimapCanvas.getWidth();
        double mh = minimapCanvas.getHeight();

        // Clamped so that a drag past the radar edge pins the view at the content edge instead of
        // producing values outside 0 to 1.
        double normX = Math.max(0, Math.min(1, e.getX() / mw));
        double normY = Math.max(0, Math.min(1, e.getY() / mh));

        Bounds vp = sp.getViewportBounds();
        double vpW = vp.getWidth();
        double vpH = vp.getHeight();

        // Target center coordinate in content pixel space
        double clickContentX = normX * contentW;
        double clickContentY = normY * contentH;

        // Compute actual scroll offsets that will peg the viewport on that point
        double targetVisibleX = clickContentX - vpW / 2.0;
        double targetVisibleY = clickContentY - vpH / 2.0;

        // ScrollPane values run from 0 to 1 across the content size minus the viewport size, so
        // the target left edge is divided by this range.
        double hRange = contentW - vpW;
        double vRange = contentH - vpH;

        if (hRange > 0) {
            double hVal = Math.max(0, Math.min(1, targetVisibleX / hRange));
            sp.setHvalue(hVal);
        } else {
            // Content no larger than the viewport cannot scroll, so the value is reset to the
            // start.
            sp.setHvalue(0);
        }

        if (vRange > 0) {
            double vVal = Math.max(0, Math.min(1, targetVisibleY / vRange));
            sp.setVvalue(vVal);
        } else {
            sp.setVvalue(0);
        }

        // Redrawn directly so the viewport box follows the cursor; if the value listeners also
        // fire, the pending flag limits them to one extra redraw.
        redrawMinimap();
    }

    /**
     * Repaints the radar: a translucent background, one small block per card scaled from container
     * units to the 170 by 95 canvas, and the visible viewport box.
     */
    private void redrawMinimap() {
        if (minimapCollapsed) return;
        GraphicsContext gc = minimapCanvas.getGraphicsContext2D();
        double mw = minimapCanvas.getWidth();
        double mh = minimapCanvas.getHeight();

        gc.clearRect(0, 0, mw, mh);

        // Draw clean background
        gc.setFill(Color.web("#0f172a", 0.65));
        gc.fillRoundRect(0, 0, mw, mh, 6, 6);

        ScrollPane sp = (currentMode == ViewMode.CANVAS) ? canvasScrollPane : columnScrollPane;
        Pane container = (currentMode == ViewMode.CANVAS) ? canvasContainer : pipelineCanvasContainer;

        double cw = container.getWidth();
        double ch = container.getHeight();
        // Falls back to the preferred size before the container is laid out; with neither size
        // set, only the background is drawn.
        if (cw <= 0) cw = container.getPrefWidth();
        if (ch <= 0) ch = container.getPrefHeight();
        if (cw <= 0 || ch <= 0) return;

        // Separate x and y factors stretch the whole container into the radar, so the aspect ratio
        // is not kept.
        double sx = mw / cw;
        double sy = mh / ch;

        if (currentMode == ViewMode.CANVAS) {
            for (Node n : canvasContainer.getChildren()) {
                // Only VBox children that carry user data are drawn; all other children are
                // skipped.
                if (n instanceof VBox card && card.getUserData() != null) {
                    double nx = card.getLayoutX() * sx;
                    double ny = card.getLayoutY() * sy;
                    // Minimum sizes of 3 by 2 keep tiny cards visible after scaling.
                    double nw = Math.max(3, card.getPrefWidth() * sx);
                    double nh = Math.max(2, card.getPrefHeight() * sy);

                    Color c = Color.web("#94a3b8", 0.7);
                    String name = String.valueOf(card.getUserData());
                    Object cardKind = card.getProperties().get("topologyKind");
                    String kStr = cardKind != null ? cardKind.toString() : "";

                    // The topologyKind property decides the colour first, except that a name found
                    // in the pod map is coloured as a pod whatever its kind. A pod with no row
                    // defaults to green, and any status other than Running turns it red.
                    if ("Pod".equalsIgnoreCase(kStr) || podRowMap.containsKey(name)) {
                        PodRow p = podRowMap.get(name);
                        c = (p != null && !"Running".equalsIgnoreCase(p.statusProperty().get())) ? Color.web("#ef4444") : Color.web("#10b981");
                    } else if ("Endpoint".equalsIgnoreCase(kStr)) {
                        c = Color.web("#06b6d4");
                    } else if ("Service".equalsIgnoreCase(kStr)) {
                        c = Color.web("#3b82f6");
                    } else if ("Ingress".equalsIgnoreCase(kStr)) {
                        c = Color.web("#0284c7");
                    } else if (svcRowMap.containsKey(name)) {
                        c = Color.web("#3b82f6");
                    } else if (epRowMap.containsKey(name)) {
                        c = Color.web("#06b6d4");
                    } else if (ingRowMap.containsKey(name)) {
                        c = Color.web("#0284c7");
                    }

                    // Isolation overrides the kind colour for every card outside the set.
                    if (isIsolationActive && !isolatedSubgraphNames.contains(name)) {
                        c = Color.web("#475569", 0.25);
                    }

                    gc.setFill(c);
                    gc.fillRoundRect(nx, ny, nw, nh, 2, 2);
                }
            }
        } else {
            for (VBox card : allPipelineCards) {
                if (card == null || card.getScene() == null) continue;
                // Layout positions are relative to each card's own parent. Going through scene
                // coordinates yields positions in the container's own space, the same space that
                // cw and ch measure.
                Bounds b = card.localToScene(card.getBoundsInLocal());
                if (b == null) continue;
                Bounds cb = pipelineCanvasContainer.sceneToLocal(b);
                if (cb != null) {
                    double nx = cb.getMinX() * sx;
                    double ny = cb.getMinY() * sy;
                    double nw = Math.max(3, cb.getWidth() * sx);
                    double nh = Math.max(2, cb.getHeight() * sy);

                    String cName = String.valueOf(card.getUserData());
                    // All pipeline cards share one sky colour; only isolation changes it.
                    Color c = Color.web("#38bdf8", 0.7); // Sky

                    if (isIsolationActive && !isolatedSubgraphNames.contains(cName)) {
                        c = Color.web("#475569", 0.25);
                    }

                    gc.setFill(c);
                    gc.fillRoundRect(nx, ny, nw, nh, 2, 2);
                }
            }
        }

        // --- Draw the glowing Viewport Rectangle ---
        Bounds vp = sp.getViewportBounds();
        double vpW = vp.getWidth();
        double vpH = vp.getHeight();

        // The scrolled content is taken as the container times zoom, and offsets into it are
        // divided by zoom back to container units before scaling. Example: a container 1000 wide,
        // zoom 2, a 500 viewport and hvalue 0.5 give a range of 1500 and visibleX of 375. With sx
        // at 0.17, the box starts at 63.75 and is 42.5 wide.
        double totalW = cw * zoomScale;
        double totalH = ch * zoomScale;

        double hRange = totalW - vpW;
        double vRange = totalH - vpH;

        double visibleX = hRange > 0 ? (sp.getHvalue() * hRange) / zoomScale : 0;
        double visibleY = vRange > 0 ? (sp.getVvalue() * vRange) / zoomScale : 0;

        double vx = visibleX * sx;
        double vy = visibleY * sy;
        // Capped to the radar size for the case where the viewport is larger than the zoomed
        // content.
        double vw = Math.min(mw, (vpW / zoomScale) * sx);
        double vh = Math.min(mh, (vpH / zoomScale) * sy);

        // Filled faintly and then stroked, so cards under the viewport stay visible through it.
        gc.setFill(Color.web("#38bdf8", 0.16));
        gc.fillRoundRect(vx, vy, vw, vh, 3, 3);

        gc.setStroke(Color.web("#38bdf8", 0.9));
        gc.setLineWidth(1.2);
        gc.strokeRoundRect(vx, vy, vw, vh, 3, 3);
    }
}
