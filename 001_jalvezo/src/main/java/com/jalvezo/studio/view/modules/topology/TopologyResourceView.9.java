/*
 * Builds the pieces of a draggable topology board: stage frames, resource cards, dashed Bézier
 * connectors with clickable midpoint markers, and the filling of each stage column. Cards and
 * frames are positioned by layoutX/layoutY and moved by mouse drags. Connectors and markers are
 * bound to those layout properties, so they follow any card that moves. Selection, filter
 * highlighting, per-stage sort order, pod grouping and isolation all live in instance fields that
 * every card's handlers read and write. Card handlers hand off to inspectStage,
 * highlightNodeConnections, isolateSubgraph, clearSubgraphIsolation and spawnTraceParticle.
 */
package com.jalvezo.studio.view.modules.topology;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.util.TooltipSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.CubicCurve;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class TopologyResourceView extends BorderPane {

    /**
     * Matched with contains against the lower-cased (Locale.ROOT) card name, so it only matches
     * when it is itself lower case; an empty value turns name highlighting off.
     */
    private String currentFilterNeedle = "";
    /**
     * The single selected card, shared by all cards. Null means nothing is selected, and then
     * hovering drives connection highlighting.
     */
    private Node selectedCanvasCard = null;
    /**
     * DEFAULT keeps the incoming item order; the other values re-sort a copy of the items in
     * populateColumn.
     */
    private enum StageSort { DEFAULT, NAME_ASC, NAME_DESC, ISSUES_FIRST }
    /**
     * Keyed by the stage number that populateColumn derives (1 to 4); a stage with no entry uses
     * DEFAULT.
     */
    private final Map<Integer, StageSort> columnSorts = new HashMap<>();
    /**
     * Only takes effect for stage 4 when the items are PodRow instances.
     */
    private boolean groupPodsByOwner = true;
    /**
     * Together with isolatedResourceName, this lets a double-click on the already isolated card
     * clear isolation instead of isolating it again.
     */
    private boolean isIsolationActive = false;
    private String isolatedResourceName = null;

    /**
     * The frame is laid out at the given x, a fixed y of 16 and a fixed size. Dragging its header
     * also shifts every card in stageCards by the same delta, so cards keep their place relative
     * to the frame even though they are moved separately from it.
     */
    private Node createMiroStageFrame(int stepNumber, String title, String subtitle, Feather icon,
                                      double x, double width, double height, String color,
                                      int count, List<VBox> stageCards) {
        VBox frame = new VBox(6);
        frame.setLayoutX(x);
        frame.setLayoutY(16);
        frame.setPrefSize(width, height);
        frame.setMinSize(width, height);
        frame.getStyleClass().add("miro-stage-frame");
        // Appends two hex digits to color as an alpha suffix, so color must be a six-digit
        // "#rrggbb" value; the top border uses the colour without alpha.
        frame.setStyle("-fx-border-color: " + color + "40; -fx-border-top-color: " + color + "; -fx-border-top-width: 3.5;");

        FontIcon fIcon = FontIcon.of(icon, 13);
        fIcon.setIconColor(javafx.scene.paint.Color.web(color));
        fIcon.setMouseTransparent(true);

        Label stepBadge = new Label("STAGE " + stepNumber);
        stepBadge.getStyleClass().add("miro-step-badge");
        stepBadge.setStyle("-fx-background-color: " + color + "22; -fx-text-fill: " + color + ";");
        stepBadge.setMouseTransparent(true);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("miro-frame-title");
        titleLabel.setMouseTransparent(true);

        javafx.scene.layout.HBox titleRow = new javafx.scene.layout.HBox(6, stepBadge, titleLabel);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        titleRow.setMouseTransparent(true);

        Label subLabel = new Label(subtitle);
        subLabel.getStyleClass().add("miro-frame-sub");
        subLabel.setMouseTransparent(true);

        VBox titleBox = new VBox(2, titleRow, subLabel);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        titleBox.setCursor(Cursor.HAND);
        // Consuming the click keeps it from reaching the board behind the frame; the info button
        // below opens the same inspectStage view.
        titleBox.setOnMouseClicked(e -> {
            e.consume();
            inspectStage(stepNumber);
        });
        TooltipSupport.install(titleBox, "Click to inspect Stage " + stepNumber + " architecture & metrics");
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        Button inspectStageBtn = new Button();
        inspectStageBtn.getStyleClass().add("topology-stage-inspect-btn");
        inspectStageBtn.setStyle("-fx-background-color: " + color + "18; -fx-text-fill: " + color + ";");
        inspectStageBtn.setCursor(Cursor.HAND);
        inspectStageBtn.setFocusTraversable(false);
        FontIcon infoIco = FontIcon.of(Feather.INFO, 11);
        infoIco.setIconColor(javafx.scene.paint.Color.web(color));
        infoIco.setMouseTransparent(true);
        inspectStageBtn.setGraphic(infoIco);
        inspectStageBtn.setTooltip(TooltipSupport.create("Inspect Stage " + stepNumber + " Details & Metrics", inspectStageBtn));
        inspectStageBtn.setOnAction(e -> {
            e.consume();
            inspectStage(stepNumber);
        });

        // Singular only for exactly 1: a count of 0 reads "0 Nodes".
        Label countPill = new Label(count + " " + (count == 1 ? "Node" : "Nodes"));
        countPill.setStyle("-fx-background-color: " + color + "22; -fx-text-fill: " + color + "; -fx-font-weight: 800; -fx-font-size: 10px; -fx-padding: 3 8; -fx-background-radius: 8;");
        countPill.setMouseTransparent(true);

        FontIcon moveIcon = FontIcon.of(Feather.MOVE, 12);
        moveIcon.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        moveIcon.setMouseTransparent(true);

        javafx.scene.layout.HBox headerRow = new javafx.scene.layout.HBox(8, fIcon, titleBox, inspectStageBtn, countPill, moveIcon);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        headerRow.getStyleClass().add("miro-frame-header");
        TooltipSupport.install(headerRow, "Drag to move entire stage swimlane across board");

        // Bring the frame and its cards to front when pressed for proper z-index rendering
        DragPosition frameDrag = new DragPosition();
        // Stores the offset from the pointer to the frame origin so the grab point stays under the
        // cursor. Example: frame at x 200, press at scene x 250 gives offset -50; dragging to 300
        // puts the frame at 250. Raising the cards after the frame keeps them drawn above it.
        headerRow.setOnMousePressed(e -> {
            frameDrag.x = frame.getLayoutX() - e.getSceneX();
            frameDrag.y = frame.getLayoutY() - e.getSceneY();
            frame.toFront();
            if (stageCards != null) {
                for (VBox c : stageCards) {
                    c.toFront();
                }
            }
            e.consume();
        });

        headerRow.setOnMouseDragged(e -> {
            double newX = e.getSceneX() + frameDrag.x;
            double newY = e.getSceneY() + frameDrag.y;

            // Constrain boundaries
            newX = Math.max(10, newX);
            // Both axes are clamped to at least 10 so the frame cannot be dragged off the top-left
            // edge.
            newY = Math.max(10, newY);

            // The delta is taken after clamping, so cards move only as far as the frame really
            // moved; at the boundary the delta is 0 and the cards stop too.
            double dx = newX - frame.getLayoutX();
            double dy = newY - frame.getLayoutY();

            frame.setLayoutX(newX);
            frame.setLayoutY(newY);

            if (stageCards != null) {
                for (VBox c : stageCards) {
                    c.setLayoutX(c.getLayoutX() + dx);
                    c.setLayoutY(c.getLayoutY() + dy);
                }
            }
            e.consume();
        });

        Separator sep = new Separator();
        sep.setStyle("-fx-opacity: 0.3;");
        sep.setMouseTransparent(true);

        frame.getChildren().addAll(headerRow, sep);
        return frame;
    }

    /**
     * Mutable holder for drag offsets, because lambdas can only capture effectively final locals.
     */
    private static class DragPosition {
        double x;
        double y;
    }

    /**
     * Returns a card whose user data is its name and whose "topologyKind" property is its kind,
     * which lets other code find cards. A release without a drag selects the card and runs
     * onSelect. A primary double-click toggles subgraph isolation. Hover swaps the shared glow.
     */
    private VBox createCanvasNode(String name, String kind, String subtitle, String badgeText,
                                  Feather icon, String color, double cardW, double cardH, Runnable onSelect) {
        VBox card = new VBox(6);
        card.setUserData(name);
        card.getProperties().put("topologyKind", kind);
        card.getStyleClass().addAll("miro-node-card", "topology-canvas-node");
        card.setStyle("-fx-border-left-color: " + color + "; -fx-border-left-width: 4; -fx-padding: 10 12;");
        card.setCursor(Cursor.HAND);

        // A card counts as an issue when its colour is the red used here or its badge,
        // upper-cased, contains one of the listed words. Example: badge "CrashLoopBackOff" becomes
        // "CRASHLOOPBACKOFF", which contains "CRASH".
        boolean isIssueNode = color.equalsIgnoreCase("#ef4444") || 
                              badgeText.toUpperCase().contains("FAIL") || 
                              badgeText.toUpperCase().contains("CRASH") || 
                              badgeText.toUpperCase().contains("ERROR") ||
                              badgeText.toUpperCase().contains("PENDING");

        // The same DropShadow instance is reused and changed in place by every handler below, so
        // its radius and colour always show the card's current state.
        javafx.scene.effect.DropShadow glow = new javafx.scene.effect.DropShadow(
                isIssueNode ? 14 : 8, javafx.scene.paint.Color.web(color, isIssueNode ? 0.7 : 0.25));
        card.setEffect(glow);
        if (isIssueNode) {
            // setStyle replaces the whole inline style, so the left border and padding from the
            // first call are repeated here.
            card.setStyle("-fx-border-left-color: " + color + "; -fx-border-left-width: 4; -fx-padding: 10 12; -fx-border-color: #ef4444; -fx-border-width: 1.5; -fx-border-radius: 8;");
        }

        javafx.scene.layout.HBox top = new javafx.scene.layout.HBox(8);
        top.setAlignment(Pos.CENTER_LEFT);

        javafx.scene.layout.StackPane iconCircle = new javafx.scene.layout.StackPane();
        iconCircle.getStyleClass().add("topology-node-icon-circle");
        iconCircle.setStyle("-fx-background-color: " + color + "22;");
        FontIcon fIcon = FontIcon.of(icon, 12);
        fIcon.setIconColor(javafx.scene.paint.Color.web(color));
        fIcon.setMouseTransparent(true);
        iconCircle.getChildren().add(fIcon);

        Label nameLabel = new Label(name);
        nameLabel.setMaxWidth(115);
        // The highlight style is chosen once, when the card is built, so a later change to
        // currentFilterNeedle only shows on newly created cards.
        if (!currentFilterNeedle.isEmpty() && name.toLowerCase(java.util.Locale.ROOT).contains(currentFilterNeedle)) {
            nameLabel.setStyle("-fx-font-weight: 900; -fx-font-size: 11.5px; -fx-text-fill: #38bdf8; -fx-background-color: rgba(56, 189, 248, 0.22); -fx-background-radius: 4; -fx-padding: 1 4; -fx-text-overrun: ellipsis;");
        } else {
            nameLabel.setStyle("-fx-font-weight: 800; -fx-font-size: 11.5px; -fx-text-fill: -color-text; -fx-text-overrun: ellipsis;");
        }
        nameLabel.setMouseTransparent(true);

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        javafx.scene.layout.HBox.setHgrow(spacer, Priority.ALWAYS);
        Label badge = new Label(badgeText);
        badge.getStyleClass().add("topology-node-badge");
        badge.setStyle("-fx-background-color: " + color + "22; -fx-text-fill: " + color + "; -fx-font-weight: 800;");
        badge.setMouseTransparent(true);

        // Option menu trigger button
        Button cardMenuBtn = new Button();
        org.kordamp.ikonli.Ikon dotIcon = org.kordamp.ikonli.feather.Feather.MORE_VERTICAL;
        org.kordamp.ikonli.javafx.FontIcon ddFontIcon = org.kordamp.ikonli.javafx.FontIcon.of(dotIcon, 11);
        ddFontIcon.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        cardMenuBtn.setGraphic(ddFontIcon);
        cardMenuBtn.setStyle("-fx-background-color: transparent; -fx-padding: 1 3; -fx-cursor: hand; -fx-opacity: 0.75;");
        cardMenuBtn.setTooltip(TooltipSupport.create("Actions & Operations", cardMenuBtn));
        cardMenuBtn.setOnAction(e -> {
            e.consume();
            // The menu is read from the card's "cardContextMenu" property when clicked, so it can
            // be attached after the card is built; while it is absent the button does nothing.
            javafx.scene.control.ContextMenu cm = (javafx.scene.control.ContextMenu) card.getProperties().get("cardContextMenu");
            if (cm != null) {
                cm.show(cardMenuBtn, javafx.geometry.Side.BOTTOM, 0, 0);
            }
        });

        // Focus button inside the node card
        Button focusBtn = createCardFocusButton(card, kind, name);

        top.getChildren().addAll(iconCircle, nameLabel, spacer, badge, focusBtn, cardMenuBtn);

        javafx.scene.shape.Circle dot = new javafx.scene.shape.Circle(3, javafx.scene.paint.Color.web(color));
        dot.setMouseTransparent(true);

        Label subLabel = new Label(subtitle);
        subLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 600; -fx-text-fill: -color-muted; -fx-text-overrun: ellipsis;");
        subLabel.setMaxWidth(205);
        subLabel.setMouseTransparent(true);

        javafx.scene.layout.HBox bottom = new javafx.scene.layout.HBox(6, dot, subLabel);
        bottom.setAlignment(Pos.CENTER_LEFT);
        bottom.setMouseTransparent(true);

        // Readiness is parsed from the second "•"-separated subtitle segment with "Ready" removed.
        // Example: "Running • 2/3 Ready" gives tokens[1] " 2/3 Ready ", which becomes "2/3". The
        // bar and the dots are placed between the top row and the bottom row.
        if (subtitle != null && subtitle.contains("Ready")) {
            String[] tokens = subtitle.split("•");
            if (tokens.length > 1) {
                String readyToken = tokens[1].replace("Ready", "").trim();
                Node readyBar = createContainerReadinessBar(readyToken, badgeText);
                javafx.scene.layout.HBox containerDots = createContainerDots(readyToken, badgeText);
                card.getChildren().addAll(top, readyBar, containerDots, bottom);
            } else {
                card.getChildren().addAll(top, bottom);
            }
        } else {
            card.getChildren().addAll(top, bottom);
        }

        // Click or Drag behavior
        DragPosition dragPos = new DragPosition();
        // Single-element arrays give the handlers shared, mutable state that lambdas can capture.
        boolean[] isDragging = {false};
        double[] startPos = {0, 0};

        card.setOnMousePressed(e -> {
            dragPos.x = card.getLayoutX() - e.getSceneX();
            dragPos.y = card.getLayoutY() - e.getSceneY();
            startPos[0] = e.getSceneX();
            startPos[1] = e.getSceneY();
            isDragging[0] = false;
            card.toFront();
            e.consume();
        });

        card.setOnMouseDragged(e -> {
            double dx = e.getSceneX() - startPos[0];
            double dy = e.getSceneY() - startPos[1];
            // Movement beyond 4 px marks a drag. Example: dx 3, dy 3 gives a hypot of about 4.24,
            // so it is a drag. Smaller movement still moves the card, but the release still counts
            // as a click.
            if (Math.hypot(dx, dy) > 4) {
                isDragging[0] = true;
                card.setCursor(Cursor.MOVE);
            }
            // Clamped like the stage frames, so a card cannot be dragged past 10 px from the
            // top-left.
            card.setLayoutX(Math.max(10, e.getSceneX() + dragPos.x));
            card.setLayoutY(Math.max(10, e.getSceneY() + dragPos.y));
            e.consume();
        });

        card.setOnMouseReleased(e -> {
            card.setCursor(Cursor.HAND);
            // Selection happens only on a release that was not a drag, so moving a card never
            // changes the selection.
            if (!isDragging[0]) {
                // Toggle selection style & cyan selection glow
                if (selectedCanvasCard != null) {
                    selectedCanvasCard.getStyleClass().remove("selected");
                    Node previousSelection = selectedCanvasCard;
                    if (previousSelection instanceof VBox) {
                        VBox prevBox = (VBox) previousSelection;
                        javafx.scene.effect.Effect prevEffect = prevBox.getEffect();
                        if (prevEffect instanceof javafx.scene.effect.DropShadow) {
                            javafx.scene.effect.DropShadow prevGlow = (javafx.scene.effect.DropShadow) prevEffect;
                            prevGlow.setRadius(8);
                            prevGlow.setColor(javafx.scene.paint.Color.web(color, 0.25));
                        }
                    }
                }
                selectedCanvasCard = card;
                card.getStyleClass().add("selected");
                
                // Set active cyan glow
                glow.setRadius(16);
                glow.setColor(javafx.scene.paint.Color.web("#38bdf8", 0.85));

                highlightNodeConnections(card);
                onSelect.run();
            }
            // Reset on every release so the next press starts as a click.
            isDragging[0] = false;
            e.consume();
        });

        // Double-click to isolate / spotlight the node subgraph
        card.setOnMouseClicked(e -> {
            // Only a primary-button double-click counts; e.getClickCount() == 2 ignores single
            // clicks and triple clicks.
            if (!isDragging[0] && e.getClickCount() == 2 && e.getButton() == javafx.scene.input.MouseButton.PRIMARY) {
                e.consume();
                // Clicking the isolated card again clears isolation; any other card isolates its
                // own subgraph instead.
                if (isIsolationActive && name.equals(isolatedResourceName)) {
                    clearSubgraphIsolation();
                } else {
                    isolateSubgraph(kind, name);
                }
            }
        });

        // Hover behavior: glow and connection highlighting
        card.setOnMouseEntered(e -> {
            glow.setRadius(16);
            glow.setColor(selectedCanvasCard == card
                    ? javafx.scene.paint.Color.web("#38bdf8", 0.95) 
                    : javafx.scene.paint.Color.web(color, 0.65));
            // Hover highlighting applies only while nothing is selected, so a selection's
            // highlighted connections are not replaced by hover.
            if (selectedCanvasCard == null) {
                highlightNodeConnections(card);
            }
        });

        card.setOnMouseExited(e -> {
            if (selectedCanvasCard == card) {
                // Retain active cyan glow
                glow.setRadius(16);
                glow.setColor(javafx.scene.paint.Color.web("#38bdf8", 0.85));
            } else {
                // Revert to resting glow
                glow.setRadius(isIssueNode ? 12 : 8);
                glow.setColor(javafx.scene.paint.Color.web(color, isIssueNode ? 0.65 : 0.25));
            }
            // After hover ends, the highlight goes back to the selected card's connections, or is
            // cleared when there is no selection.
            if (selectedCanvasCard == null) {
                highlightNodeConnections(null);
            } else {
                Node selectedNode = selectedCanvasCard;
                if (selectedNode instanceof VBox) {
                    highlightNodeConnections((VBox) selectedNode);
                }
            }
        });

        return card;
    }

    /**
     * Straight-spread variant: an offset of 0 gives both control points the same y as their end
     * points.
     */
    private CubicCurve createBezierCurve(VBox source, VBox target, String color) {
        return createBezierCurve(source, target, color, 0);
    }

    /**
     * Starts at the middle of the source's right edge and ends at the middle of the target's left
     * edge. These anchors use prefWidth and prefHeight, so both cards need preferred sizes for
     * them to sit on the card edges. Because all ends are bound, dragging either card reshapes the
     * curve.
     */
    private CubicCurve createBezierCurve(VBox source, VBox target, String color, double spreadOffset) {
        CubicCurve curve = new CubicCurve();
        curve.startXProperty().bind(source.layoutXProperty().add(source.prefWidthProperty()));
        curve.startYProperty().bind(source.layoutYProperty().add(source.prefHeightProperty().divide(2)));
        
        curve.endXProperty().bind(target.layoutXProperty());
        curve.endYProperty().bind(target.layoutYProperty().add(target.prefHeightProperty().divide(2)));
        
        // Control points (X-axis balanced, with vertical spread offset)
        curve.controlX1Property().bind(curve.startXProperty().add(curve.endXProperty()).divide(2));
        curve.controlY1Property().bind(curve.startYProperty().add(spreadOffset));
        
        curve.controlX2Property().bind(curve.startXProperty().add(curve.endXProperty()).divide(2));
        curve.controlY2Property().bind(curve.endYProperty().subtract(spreadOffset));
        
        curve.setFill(null);
        curve.setStroke(javafx.scene.paint.Color.web(color, 0.65));
        curve.setStrokeWidth(2.4);
        curve.getStrokeDashArray().setAll(10d, 6d);
        curve.setMouseTransparent(false);
        curve.setCursor(Cursor.HAND);
        return curve;
    }

    /**
     * Same as the full overload with a spread offset of 0.
     */
    private Node createFlowMarker(CubicCurve curve, String color, String routeLabel, String tooltipText) {
        return createFlowMarker(curve, color, routeLabel, tooltipText, 0);
    }

    /**
     * The marker is bound to the curve's chord midpoint, so it follows when either card moves.
     * Clicking the marker or the curve itself spawns a trace particle along the curve.
     */
    private Node createFlowMarker(CubicCurve curve, String color, String routeLabel, String tooltipText, double spreadOffset) {
        StackPane marker = new StackPane();
        marker.getStyleClass().add("miro-flow-marker");
        marker.setStyle("-fx-border-color: " + color + "55; -fx-background-color: -color-panel; -fx-background-radius: 8; -fx-border-radius: 8; -fx-padding: 2 6; -fx-cursor: hand; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 6, 0.15, 0, 2);");
        
        HBox content = new HBox(4);
        content.setAlignment(Pos.CENTER);
        
        // The port label is added only for non-blank text, so a marker may show only the chevron.
        if (routeLabel != null && !routeLabel.isBlank()) {
            Label portLabel = new Label(routeLabel);
            portLabel.getStyleClass().add("miro-flow-port-label");
            portLabel.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: " + color + ";");
            portLabel.setMouseTransparent(true);
            content.getChildren().add(portLabel);
        }
        
        FontIcon chevron = FontIcon.of(Feather.CHEVRON_RIGHT, 9);
        chevron.setIconColor(javafx.scene.paint.Color.web(color));
        chevron.setMouseTransparent(true);
        content.getChildren().add(chevron);
        
        marker.getChildren().add(content);
        
        // Bind position to the curve's midpoint (with spread offset)
        marker.layoutXProperty().bind(curve.startXProperty().add(curve.endXProperty()).divide(2).subtract(marker.widthProperty().divide(2)));
        marker.layoutYProperty().bind(curve.startYProperty().add(curve.endYProperty()).divide(2).add(12 + (spreadOffset * 0.35)));
        
        // The tooltip goes on both the marker and the curve, so hovering either shows it.
        if (tooltipText != null && !tooltipText.isBlank()) {
            TooltipSupport.install(marker, tooltipText);
            TooltipSupport.install(curve, tooltipText);
        }
        
        marker.setOnMouseClicked(e -> {
            e.consume();
            spawnTraceParticle(curve, color, 420, null);
        });
        
        curve.setOnMouseClicked(e -> {
            e.consume();
            spawnTraceParticle(curve, color, 420, null);
        });

        return marker;
    }

    /**
     * Fills a column for one stage. The column must hold an HBox header at child 0, with a Label
     * styled "topology-col-count", and a VBox card container at child 2; any other layout fails on
     * the casts. count is shown as given, not derived from rawItems.
     */
    @SuppressWarnings("unchecked")
    private <T> void populateColumn(VBox col, String name, int count, List<T> rawItems,
                                     java.util.function.Function<T, Node> cardFactory) {
        // Stage numbers key columnSorts; an unknown name falls back to 1 and so shares the
        // Ingresses sort setting.
        int stageNum = switch (name.toLowerCase()) {
            case "ingresses" -> 1;
            case "services" -> 2;
            case "endpoints" -> 3;
            case "pods" -> 4;
            default -> 1;
        };

        javafx.scene.layout.HBox header = (javafx.scene.layout.HBox) col.getChildren().get(0);
        for (Node n : header.getChildren()) {
            if (n instanceof Label lbl && lbl.getStyleClass().contains("topology-col-count")) {
                lbl.setText(String.valueOf(count));
                break;
            }
        }

        VBox container = (VBox) col.getChildren().get(2);
        // Cleared first, so repeated calls replace the cards instead of adding to them.
        container.getChildren().clear();

        // An empty Ingresses stage gets an explanatory card; any other empty stage gets a plain
        // "None found" label, and no sorting or grouping runs.
        if (rawItems.isEmpty()) {
            if ("Ingresses".equalsIgnoreCase(name)) {
                container.getChildren().add(createEmptyStageCard(
                        "Direct Internal Traffic",
                        "No Ingress routing rules in this namespace. Workloads are reached directly via Services.",
                        Feather.INFO,
                        "#0284c7"));
            } else {
                Label none = new Label("None found");
                none.setStyle("-fx-text-fill: -color-muted; -fx-font-style: italic; -fx-padding: 8;");
                container.getChildren().add(none);
            }
            return;
        }

        // 1. Sort a copy of rawItems
        List<T> items = new ArrayList<>(rawItems);
        StageSort sort = columnSorts.getOrDefault(stageNum, StageSort.DEFAULT);
        if (sort == StageSort.NAME_ASC) {
            items.sort((a, b) -> getItemName(a).compareToIgnoreCase(getItemName(b)));
        } else if (sort == StageSort.NAME_DESC) {
            items.sort((a, b) -> getItemName(b).compareToIgnoreCase(getItemName(a)));
        } else if (sort == StageSort.ISSUES_FIRST) {
            // Issue items map to false, and false sorts first. List.sort is stable, so items
            // within each group keep their incoming order.
            items.sort((a, b) -> Boolean.compare(!isProblematic(a), !isProblematic(b)));
        }

        // 2. Group Pods by owner if enabled
        if (stageNum == 4 && groupPodsByOwner && !items.isEmpty() && items.get(0) instanceof PodRow) {
            List<PodRow> podItems = (List<PodRow>) items;
            // LinkedHashMap keeps groups in first-appearance order, so the chosen sort also orders
            // the groups. Null or blank owners fall under "Standalone Pods". Example: sorted pods
            // a(owner X), b(none), c(X) give X:[a,c] and Standalone Pods:[b].
            Map<String, List<PodRow>> groups = podItems.stream()
                    .collect(Collectors.groupingBy(
                            p -> p.owner() != null && !p.owner().isBlank() ? p.owner() : "Standalone Pods",
                            LinkedHashMap::new,
                            Collectors.toList()
                    ));
            for (Map.Entry<String, List<PodRow>> entry : groups.entrySet()) {
                String owner = entry.getKey();
                List<PodRow> groupPods = entry.getValue();
                Node groupNode = createPodGroupSection(owner, groupPods);
                container.getChildren().add(groupNode);
            }
        } else {
            // 3. Render node cards
            for (T item : items) {
                container.getChildren().add(cardFactory.apply(item));
            }
        }
    }

}
