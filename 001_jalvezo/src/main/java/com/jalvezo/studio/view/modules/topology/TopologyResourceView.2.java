/*
 * Drives the view switching, zoom, stage jumping, health-filter highlighting and animated tidy
 * layout of a topology board that shows ingress, service, endpoint and pod cards in four lanes.
 * Two scroll panes, one for a pipeline column layout and one for a freeform canvas, share the same
 * zoom scale, card maps and edge list, so switching modes keeps the zoom and the cards. Every zoom
 * change goes through applyZoom, which rescales both containers, updates the percentage label and
 * redraws the minimap.
 */
package com.jalvezo.studio.view.modules.topology;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class TopologyResourceView extends BorderPane {

    private final TextField filterField = new TextField();

    // View components
    private enum ViewMode { PIPELINE, CANVAS }
    /**
     * Starts in CANVAS, which decides which scroll pane fitToScreen, jumpToStage and
     * autoTidyCanvasLayout work on.
     */
    private ViewMode currentMode = ViewMode.CANVAS;
    private final ToggleButton pipelineBtn = new ToggleButton("Pipeline Flow");
    private final ToggleButton canvasBtn = new ToggleButton("Canvas Graph");

    // Canvas 1: Pipeline Columns Flow mode
    private final Pane pipelineCanvasContainer = new Pane();
    private final ScrollPane columnScrollPane = new ScrollPane(pipelineZoomGroup);

    // Canvas 2: Interactive Graph Mode
    private final Pane canvasContainer = new Pane();
    private final ScrollPane canvasScrollPane = new ScrollPane(canvasZoomGroup);

    // Zoom controls
    private double zoomScale = 1.0;
    private final Label zoomLabel = new Label("100%");

    // Health filter
    private HealthFilter activeHealthFilter = HealthFilter.ALL;
    private final ToggleButton filterAllBtn = new ToggleButton("All");
    private final ToggleButton filterHealthyBtn = new ToggleButton("Healthy");
    private final ToggleButton filterWarnBtn = new ToggleButton("Warnings");
    private final ToggleButton filterErrBtn = new ToggleButton("Errors");
    private final ToggleButton filterOrphanBtn = new ToggleButton("Orphaned");

    // Minimap HUD panel
    private final VBox minimapHudBox = new VBox(4);

    // Card references per lane
    private final Map<String, VBox> ingressCards = new LinkedHashMap<>();
    /**
     * Insertion order of these maps sets the top-to-bottom order of cards when the canvas is
     * auto-tidied.
     */
    private final Map<String, VBox> serviceCards = new LinkedHashMap<>();
    private final Map<String, VBox> endpointCards = new LinkedHashMap<>();
    private final Map<String, VBox> podCards = new LinkedHashMap<>();

    // Edges / Connections state
    private final List<TopologyEdge> activeEdges = new ArrayList<>();

    /**
     * Hides one scroll pane and unmanages it so it stops taking layout space, then shows the
     * other; the contains check keeps a single "selected" class, since style classes are a list
     * that accepts duplicates.
     */
    private void updateViewModeUI() {
        if (currentMode == ViewMode.CANVAS) {
            columnScrollPane.setVisible(false);
            columnScrollPane.setManaged(false);
            canvasScrollPane.setVisible(true);
            canvasScrollPane.setManaged(true);
            if (!canvasBtn.getStyleClass().contains("selected")) canvasBtn.getStyleClass().add("selected");
            pipelineBtn.getStyleClass().remove("selected");
            // Play animating packets
            if (!activeEdges.isEmpty()) {
                // Traffic animation only starts when edges exist; leaving canvas mode always stops
                // it.
                startTrafficAnimation();
            }
        } else {
            canvasScrollPane.setVisible(false);
            canvasScrollPane.setManaged(false);
            columnScrollPane.setVisible(true);
            columnScrollPane.setManaged(true);
            if (!pipelineBtn.getStyleClass().contains("selected")) pipelineBtn.getStyleClass().add("selected");
            canvasBtn.getStyleClass().remove("selected");
            stopTrafficAnimation();
        }
        // Zoom is reapplied and the minimap is brought to the front, so the HUD stays above the
        // scroll pane that has just been made visible.
        applyZoom();
        minimapHudBox.toFront();
        requestMinimapRedraw();
    }

    public void switchToPipelineMode() {
        currentMode = ViewMode.PIPELINE;
        pipelineBtn.setSelected(true);
        updateViewModeUI();
    }

    public void switchToCanvasMode() {
        currentMode = ViewMode.CANVAS;
        canvasBtn.setSelected(true);
        updateViewModeUI();
    }

    /**
     * Steps by 0.15 up to a cap of 2.0, so from 1.9 the scale becomes 2.0 rather than 2.05.
     */
    private void zoomIn() {
        zoomScale = Math.min(2.0, zoomScale + 0.15);
        applyZoom();
    }

    /**
     * Steps down by 0.15 with a floor of 0.4, so from 0.5 the scale becomes 0.4 rather than 0.35.
     */
    private void zoomOut() {
        zoomScale = Math.max(0.4, zoomScale - 0.15);
        applyZoom();
    }

    private void resetZoom() {
        zoomScale = 1.0;
        applyZoom();
    }

    /**
     * Scales a fixed 1580 by 780 board to the visible viewport. For a 1200 by 600 viewport, scaleX
     * is 0.759 and scaleY is 0.769, so the zoom is 0.759, within the 0.45 to 1.15 clamp, and the
     * label shows 76%.
     */
    private void fitToScreen() {
        ScrollPane sp = (currentMode == ViewMode.CANVAS) ? canvasScrollPane : columnScrollPane;
        double vpW = sp.getViewportBounds().getWidth();
        double vpH = sp.getViewportBounds().getHeight();
        // A viewport of 100 pixels or less in either direction falls back to 100% zoom instead of
        // computing a tiny scale.
        if (vpW > 100 && vpH > 100) {
            double boardW = 1580;
            double boardH = 780;
            double scaleX = vpW / boardW;
            double scaleY = vpH / boardH;
            zoomScale = Math.max(0.45, Math.min(1.15, Math.min(scaleX, scaleY)));
            applyZoom();
            sp.setHvalue(0);
            sp.setVvalue(0);
        } else {
            resetZoom();
        }
    }

    /**
     * Maps stages 1 to 4 to fixed board x positions; any other number gives 0, which clamps the
     * scroll to the far left.
     */
    private void jumpToStage(int stageNumber) {
        double targetX = switch (stageNumber) {
            case 1 -> 40;
            case 2 -> 420;
            case 3 -> 800;
            case 4 -> 1180;
            default -> 0;
        };
        ScrollPane sp = (currentMode == ViewMode.CANVAS) ? canvasScrollPane : columnScrollPane;
        double vpW = sp.getViewportBounds().getWidth();
        double contentW = (currentMode == ViewMode.CANVAS ? canvasContainer.getWidth() : pipelineCanvasContainer.getWidth()) * zoomScale;
        // This is the scrollable width. With content 1580 wide at zoom 1.0 and a 1000-wide
        // viewport it is 580, and stage 2 gives (420 - 40) / 580, about 0.655. When the content
        // fits, nothing scrolls, but the stage is still inspected.
        double maxH = contentW - vpW;
        if (maxH > 0) {
            double hVal = Math.max(0, Math.min(1, (targetX * zoomScale - 40) / maxH));
            sp.setHvalue(hVal);
        }
        inspectStage(stageNumber);
    }

    /**
     * Zoom is reset before the columns are laid out and the topology is rerendered with the
     * current filter text.
     */
    private void resetLayout() {
        resetZoom();
        layoutPipelineColumns();
        renderTopology(filterField.getText());
    }

    /**
     * Clears every button first, so exactly one filter button carries "selected".
     */
    private void updateHealthSwitcherUI() {
        filterAllBtn.getStyleClass().remove("selected");
        filterHealthyBtn.getStyleClass().remove("selected");
        filterWarnBtn.getStyleClass().remove("selected");
        filterErrBtn.getStyleClass().remove("selected");
        filterOrphanBtn.getStyleClass().remove("selected");
        switch (activeHealthFilter) {
            case ALL -> filterAllBtn.getStyleClass().add("selected");
            case HEALTHY -> filterHealthyBtn.getStyleClass().add("selected");
            case WARNINGS -> filterWarnBtn.getStyleClass().add("selected");
            case ERRORS -> filterErrBtn.getStyleClass().add("selected");
            case ORPHANED -> filterOrphanBtn.getStyleClass().add("selected");
        }
    }

    /**
     * Only works in canvas mode; in pipeline mode it shows a message and leaves cards untouched.
     */
    private void autoTidyCanvasLayout() {
        if (currentMode != ViewMode.CANVAS) {
            showToast("Switch to Canvas mode to auto-tidy freeform graph");
            return;
        }
        double frameW = 280, frameGap = 70;
        double lane1X = 50;
        // Lanes start at x 50, 400, 750 and 1100. With a 15 pixel inset, cards land at x 65, 415,
        // 765 and 1115, at y 110, 198, 286 and so on down each lane.
        double lane2X = lane1X + frameW + frameGap;
        double lane3X = lane2X + frameW + frameGap;
        double lane4X = lane3X + frameW + frameGap;
        double cardW = 250, cardStepY = 88;
        double cardInsetX = (frameW - cardW) / 2.0;
        double yStart = 110;
        // One timeline holds a 380 ms key frame for every card, so all cards move from their
        // current positions together with ease-in and ease-out.
        javafx.animation.Timeline tidyTimeline = new javafx.animation.Timeline();
        int i = 0;
        for (Map.Entry<String, VBox> entry : ingressCards.entrySet()) {
            VBox card = entry.getValue();
            tidyTimeline.getKeyFrames().addAll(new javafx.animation.KeyFrame(javafx.util.Duration.millis(380),
                    new javafx.animation.KeyValue(card.layoutXProperty(), lane1X + cardInsetX, javafx.animation.Interpolator.EASE_BOTH),
                    new javafx.animation.KeyValue(card.layoutYProperty(), yStart + i * cardStepY, javafx.animation.Interpolator.EASE_BOTH)));
            i++;
        }
        i = 0;
        for (Map.Entry<String, VBox> entry : serviceCards.entrySet()) {
            VBox card = entry.getValue();
            tidyTimeline.getKeyFrames().addAll(new javafx.animation.KeyFrame(javafx.util.Duration.millis(380),
                    new javafx.animation.KeyValue(card.layoutXProperty(), lane2X + cardInsetX, javafx.animation.Interpolator.EASE_BOTH),
                    new javafx.animation.KeyValue(card.layoutYProperty(), yStart + i * cardStepY, javafx.animation.Interpolator.EASE_BOTH)));
            i++;
        }
        i = 0;
        for (Map.Entry<String, VBox> entry : endpointCards.entrySet()) {
            VBox card = entry.getValue();
            tidyTimeline.getKeyFrames().addAll(new javafx.animation.KeyFrame(javafx.util.Duration.millis(380),
                    new javafx.animation.KeyValue(card.layoutXProperty(), lane3X + cardInsetX, javafx.animation.Interpolator.EASE_BOTH),
                    new javafx.animation.KeyValue(card.layoutYProperty(), yStart + i * cardStepY, javafx.animation.Interpolator.EASE_BOTH)));
            i++;
        }
        i = 0;
        for (Map.Entry<String, VBox> entry : podCards.entrySet()) {
            VBox card = entry.getValue();
            tidyTimeline.getKeyFrames().addAll(new javafx.animation.KeyFrame(javafx.util.Duration.millis(380),
                    new javafx.animation.KeyValue(card.layoutXProperty(), lane4X + cardInsetX, javafx.animation.Interpolator.EASE_BOTH),
                    new javafx.animation.KeyValue(card.layoutYProperty(), yStart + i * cardStepY, javafx.animation.Interpolator.EASE_BOTH)));
            i++;
        }
        // The minimap is redrawn only after the animation finishes, when the cards are at their
        // final positions.
        tidyTimeline.setOnFinished(e -> {
            showToast("Canvas layout aligned and tidied");
            redrawMinimap();
        });
        tidyTimeline.play();
    }

    /**
     * Both containers get the same scale, so switching modes keeps the zoom level; the label shows
     * the rounded percentage.
     */
    private void applyZoom() {
        canvasContainer.setScaleX(zoomScale);
        canvasContainer.setScaleY(zoomScale);
        pipelineCanvasContainer.setScaleX(zoomScale);
        pipelineCanvasContainer.setScaleY(zoomScale);
        zoomLabel.setText(Math.round(zoomScale * 100) + "%");
        redrawMinimap();
    }
}
