/*
 * Builds the clickable cards of a topology pipeline view for ingresses, services, endpoints and
 * pods. Each card starts from one shared base card that has an icon, a name, a kind badge, a focus
 * button and a menu button, and then gets detail labels and warning pills for its kind. Hover
 * handlers call highlightPipelineLineage only while selectedPipelineCard is null, so a single
 * click freezes that highlight on the clicked card and opens the row in the matching inspect
 * method. A primary double-click toggles isolation of the card's resource, using isIsolationActive
 * and isolatedResourceName to choose between isolating and clearing.
 */
package com.jalvezo.studio.view.modules.topology;

import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.util.TooltipSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class TopologyResourceView extends BorderPane {



    /**
     * Only createBaseCard reads this, so changing it affects cards built afterwards, not cards
     * already shown. The card name is lower-cased with Locale.ROOT but the needle is not, so the
     * needle must already be lower case to match. An empty needle turns name highlighting off.
     */
    private String currentFilterNeedle = "";

    /**
     * createBaseCard appends every card it builds here, in creation order, whatever the card's
     * kind.
     */
    private final List<VBox> allPipelineCards = new ArrayList<>();

    /**
     * Null means nothing is selected and hovering drives the lineage highlight. A single click
     * sets this, and from then on the enter and exit handlers of every card do nothing.
     */
    private VBox selectedPipelineCard = null;
    
    /**
     * The double-click handlers read these two fields: a double-click on a card whose name equals
     * isolatedResourceName while isolation is active clears it, and any other double-click
     * isolates. Only the name is compared, so a card of another kind with the same name also
     * clears.
     */
    private boolean isIsolationActive = false;
    private String isolatedResourceName = null;



    /**
     * Adds a host pill and a TLS line to the base card, with the lineage colour #0284c7 for hover
     * and click.
     */
    private Node createIngressCard(IngressRow row) {
        String name = row.nameProperty().get();
        VBox card = createBaseCard(name, "Ingress", Feather.LOG_IN, "#0284c7");

        
        String host = row.hostsProperty().get();
        HBox hostRow = new HBox(4);
        hostRow.setAlignment(Pos.CENTER_LEFT);
        hostRow.setStyle("-fx-background-color: rgba(2, 132, 199, 0.12); -fx-background-radius: 4; -fx-padding: 2 6;");
        FontIcon globe = FontIcon.of(Feather.GLOBE, 9);
        globe.setIconColor(Color.web("#0284c7"));
        globe.setMouseTransparent(true);
        // A null or blank host shows "*".
        Label hostLabel = new Label(host != null && !host.isBlank() ? host : "*");
        hostLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 700; -fx-text-fill: #0284c7; -fx-text-overrun: ellipsis;");
        hostLabel.setMaxWidth(200);
        hostLabel.setMouseTransparent(true);
        hostRow.getChildren().addAll(globe, hostLabel);

        
        // A blank TLS value shows "None".
        Label tlsLabel = new Label("TLS: " + (row.tlsProperty().get().isBlank() ? "None" : row.tlsProperty().get()));
        tlsLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
        tlsLabel.setMouseTransparent(true);

        card.getChildren().addAll(hostRow, tlsLabel);
        // The base card's menu button looks up "cardContextMenu" in the card properties, so it
        // shows a menu only if one is stored under that key.
        installCardContextMenu(card, "Ingress", name, row.namespaceProperty().get(), row);

        card.setOnMouseEntered(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(name, getLineageForIngress(name), "#0284c7");
        });
        card.setOnMouseExited(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(null, null, null);
        });
        card.setOnMouseClicked(e -> {
            // Double-click toggles isolation of this resource's subgraph
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                // Consuming stops the double-click from reaching ancestor handlers. JavaFX has
                // already delivered the first click with count 1, so the card was selected and
                // inspected before this toggle runs.
                e.consume();
                if (isIsolationActive && name.equals(isolatedResourceName)) {
                    clearSubgraphIsolation();
                } else {
                    isolateSubgraph("Ingress", name);
                }
                return;
            }
            // Setting the selection first stops hover and exit events from clearing the highlight
            // drawn next.
            selectedPipelineCard = card;
            highlightPipelineLineage(name, getLineageForIngress(name), "#0284c7");
            inspectIngress(row);
        });
        return card;
    }

    /**
     * Adds type, ports and cluster IP lines, plus a warning pill when the service appears to have
     * no backends.
     */
    private Node createServiceCard(ServiceRow row) {
        String name = row.name();
        VBox card = createBaseCard(name, "Service", Feather.SHARE_2, "#3b82f6");

        
        Label typeLabel = new Label(row.type() + " • " + row.portsProperty().get());
        typeLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted; -fx-text-overrun: ellipsis;");
        typeLabel.setMaxWidth(230);
        typeLabel.setMouseTransparent(true);

        Label ipLabel = new Label("IP: " + row.clusterIpProperty().get());
        ipLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
        ipLabel.setMouseTransparent(true);

        card.getChildren().addAll(typeLabel, ipLabel);

        
        List<EndpointRow> eps = findEndpointsForService(name);
        boolean hasNoBackends = eps.isEmpty() || eps.get(0).endpointsProperty().get().isBlank() || "<none>".equals(eps.get(0).endpointsProperty().get());
        if (hasNoBackends) {
            Label warnPill = new Label("⚠ 0 Backends Ready");
            warnPill.setStyle("-fx-font-size: 9px; -fx-font-weight: 800; -fx-text-fill: #ef4444; -fx-background-color: rgba(239, 68, 68, 0.15); -fx-padding: 1 5; -fx-background-radius: 4;");
            warnPill.setMouseTransparent(true);
            card.getChildren().add(warnPill);
        }
        installCardContextMenu(card, "Service", name, row.namespace(), row);

        card.setOnMouseEntered(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(name, getLineageForService(name), "#3b82f6");
        });
        card.setOnMouseExited(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(null, null, null);
        });
        card.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                e.consume();
                if (isIsolationActive && name.equals(isolatedResourceName)) {
                    clearSubgraphIsolation();
                } else {
                    isolateSubgraph("Service", name);
                }
                return;
            }
            selectedPipelineCard = card;
            highlightPipelineLineage(name, getLineageForService(name), "#3b82f6");
            inspectService(row);
        });
        return card;
    }

    /**
     * Shows a shortened target list and the ready value, and warns when nothing looks active.
     */
    private Node createEndpointCard(EndpointRow row) {
        String name = row.nameProperty().get();
        VBox card = createBaseCard(name, "Endpoint", Feather.GIT_BRANCH, "#06b6d4");

        
        String targets = row.endpointsProperty().get();
        // Strings longer than 28 characters are cut to 25 plus an ellipsis. For example, a
        // 40-character list shows 26 characters.
        if (targets.length() > 28) targets = targets.substring(0, 25) + "…";
        Label targetLabel = new Label("Targets: " + (targets.isBlank() ? "None" : targets));
        targetLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted;");
        targetLabel.setMouseTransparent(true);

        Label readyLabel = new Label("Ready: " + row.readyProperty().get());
        readyLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: #10b981; -fx-font-weight: 700;");
        readyLabel.setMouseTransparent(true);

        card.getChildren().addAll(targetLabel, readyLabel);

        
        if ("0".equals(row.readyProperty().get()) || row.endpointsProperty().get().isBlank() || "<none>".equals(row.endpointsProperty().get())) {
            Label warnPill = new Label("⚠ No Active Targets");
            warnPill.setStyle("-fx-font-size: 9px; -fx-font-weight: 800; -fx-text-fill: #ef4444; -fx-background-color: rgba(239, 68, 68, 0.15); -fx-padding: 1 5; -fx-background-radius: 4;");
            warnPill.setMouseTransparent(true);
            card.getChildren().add(warnPill);
        }
        installCardContextMenu(card, "Endpoint", name, row.namespaceProperty().get(), row);

        card.setOnMouseEntered(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(name, getLineageForEndpoint(name), "#06b6d4");
        });
        card.setOnMouseExited(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(null, null, null);
        });
        card.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                e.consume();
                if (isIsolationActive && name.equals(isolatedResourceName)) {
                    clearSubgraphIsolation();
                } else {
                    isolateSubgraph("Endpoint", name);
                }
                return;
            }
            selectedPipelineCard = card;
            highlightPipelineLineage(name, getLineageForEndpoint(name), "#06b6d4");
            inspectEndpoint(row);
        });
        return card;
    }

    /**
     * The pod's status picks one colour, which is used for the accent, the status text and the
     * lineage highlight.
     */
    private Node createPodCard(PodRow row) {
        String name = row.name();
        String status = row.statusProperty().get();
        // Matching ignores case: Running gives green, Completed gives blue, and any other status,
        // including Pending, gives red.
        String color = status.equalsIgnoreCase("Running") ? "#10b981" : status.equalsIgnoreCase("Completed") ? "#3b82f6" : "#ef4444";
        VBox card = createBaseCard(name, "Pod", Feather.BOX, color);

        
        Label statusLabel = new Label(status + " • " + row.readyProperty().get() + " ready");
        statusLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: " + color + "; -fx-font-weight: 700;");
        statusLabel.setMouseTransparent(true);
        
        String readyStr = row.readyProperty().get();
        // The readiness bar and the container dots are both built from the same ready string and
        // status.
        Node readyBar = createContainerReadinessBar(readyStr, status);
        HBox containerDots = createContainerDots(readyStr, status);

        Label restartLabel = new Label("Restarts: " + row.restartsProperty().get() + " • Age: " + row.ageProperty().get());
        restartLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
        restartLabel.setMouseTransparent(true);

        card.getChildren().addAll(statusLabel, readyBar, containerDots, restartLabel);

        // Unhealthy or restarted pods get a colored halo
        int restarts = 0;
        // Non-digit characters are removed before parsing. A plain "2" gives 2, and a value with
        // no digits throws, which is caught and leaves 0.
        try { restarts = Integer.parseInt(row.restartsProperty().get().replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
        // A pod that is not Running gets a red halo. A Running pod with at least one restart gets
        // an amber one, and a Running pod with zero restarts gets none.
        if (!"Running".equalsIgnoreCase(status) || restarts > 0) {
            String haloCol = !"Running".equalsIgnoreCase(status) ? "#ef4444" : "#f59e0b";
            DropShadow pDrop = new DropShadow(10, Color.web(haloCol, 0.55));
            card.setEffect(pDrop);
            // The border is appended to the inline style set in createBaseCard, so the left accent
            // border settings are kept.
            card.setStyle(card.getStyle() + "; -fx-border-color: " + haloCol + "; -fx-border-width: 1.5; -fx-border-radius: 6;");
        }
        installCardContextMenu(card, "Pod", name, row.namespace(), row);

        card.setOnMouseEntered(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(name, getLineageForPod(name), color);
        });
        card.setOnMouseExited(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(null, null, null);
        });
        card.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                e.consume();
                if (isIsolationActive && name.equals(isolatedResourceName)) {
                    clearSubgraphIsolation();
                } else {
                    isolateSubgraph("Pod", name);
                }
                return;
            }
            selectedPipelineCard = card;
            highlightPipelineLineage(name, getLineageForPod(name), color);
            inspectPod(row);
        });
        return card;
    }

    /**
     * Registers the card, tags it, and builds the header row that every kind shares. Callers then
     * add their own detail nodes below this row.
     */
    private VBox createBaseCard(String name, String kind, Feather icon, String accent) {
        VBox card = new VBox(5);
        // The name is stored as user data and the kind under "topologyKind", so code that holds
        // only the node can still tell which resource it shows.
        card.setUserData(name);
        card.getProperties().put("topologyKind", kind);
        allPipelineCards.add(card);
        card.setPadding(new Insets(9, 12, 9, 12)); 
        card.setCursor(Cursor.HAND);
        card.getStyleClass().add("topology-pipeline-card");
        card.setStyle("-fx-border-left-color: " + accent + "; -fx-border-left-width: 3.5;");

        HBox top = new HBox(7);
        top.setAlignment(Pos.CENTER_LEFT);

        StackPane iconBox = new StackPane();
        // Adding "20" to a #rrggbb accent makes an 8-digit hex colour with alpha 0x20 (32/255,
        // about 12.5%), which gives a faint tint. This only works when the accent is in six-digit
        // form.
        iconBox.setStyle("-fx-background-color: " + accent + "20; -fx-background-radius: 6; " +
                "-fx-min-width: 22; -fx-min-height: 22; -fx-max-width: 22; -fx-max-height: 22;");
        FontIcon fIcon = FontIcon.of(icon, 11);
        fIcon.setIconColor(Color.web(accent));
        fIcon.setMouseTransparent(true);
        iconBox.getChildren().add(fIcon);

        Label nameLabel = new Label(name);
        nameLabel.setMaxWidth(140);
        // Highlight names matching the active filter
        if (!currentFilterNeedle.isEmpty() && name.toLowerCase(Locale.ROOT).contains(currentFilterNeedle)) {
            nameLabel.setStyle("-fx-font-weight: 900; -fx-font-size: 11.5px; -fx-text-fill: #38bdf8; -fx-background-color: rgba(56, 189, 248, 0.22); -fx-background-radius: 4; -fx-padding: 1 4; -fx-text-overrun: ellipsis;");
        } else {
            nameLabel.setStyle("-fx-font-weight: 800; -fx-font-size: 11.5px; -fx-text-fill: -color-text; -fx-text-overrun: ellipsis;");
        }
        nameLabel.setMouseTransparent(true);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label kindBadge = new Label(kind.toUpperCase());
        kindBadge.setStyle("-fx-background-color: " + accent + "20; -fx-text-fill: " + accent + "; -fx-font-weight: 800; -fx-font-size: 9px; -fx-padding: 2 6; -fx-background-radius: 4;");
        kindBadge.setMouseTransparent(true);

        
        Button cardMenuBtn = new Button();
        FontIcon dotIcon = FontIcon.of(Feather.MORE_VERTICAL, 11);
        dotIcon.setIconColor(Color.web("#94a3b8"));
        cardMenuBtn.setGraphic(dotIcon);
        cardMenuBtn.setStyle("-fx-background-color: transparent; -fx-padding: 1 3; -fx-cursor: hand; -fx-opacity: 0.75;");
        cardMenuBtn.setTooltip(TooltipSupport.create("Resource Operations", cardMenuBtn));
        // Consuming the action keeps the press from reaching the card's own click handling. The
        // menu is fetched when the button is pressed, so a menu stored after this card was built
        // is still found.
        cardMenuBtn.setOnAction(e -> {
            e.consume();
            ContextMenu cm = (ContextMenu) card.getProperties().get("cardContextMenu");
            if (cm != null) cm.show(cardMenuBtn, Side.BOTTOM, 0, 0);
        });

        // The focus button receives the card, its kind and its name.
        Button focusBtn = createCardFocusButton(card, kind, name);
        
        top.getChildren().addAll(iconBox, nameLabel, spacer, kindBadge, focusBtn, cardMenuBtn);
        card.getChildren().add(top);
        // Mouse presses anywhere on the card are consumed so they never reach handlers on ancestor
        // nodes. The card's own click handlers still receive the clicks.
        card.setOnMousePressed(e -> e.consume());
        return card;
    }

}
