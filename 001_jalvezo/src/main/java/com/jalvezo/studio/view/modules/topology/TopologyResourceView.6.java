/*
 * Builds a JavaFX topology panel that groups namespace resources into four stages (ingresses,
 * services, endpoints and pods) and lets the user inspect or focus a whole stage. Four list
 * snapshots are set by setTestData and read by inspectStage and isolateStage. inspectStage walks
 * one snapshot to count metrics, build the metric tiles and make a clickable roster card per
 * resource, then hands them to renderStageInspector, which rebuilds inspectorContent and shows the
 * lineage banner. The Focus Stage button calls isolateStage, which fills the shared
 * isolatedSubgraphNames set before the visual, banner and minimap updates run.
 */
package com.jalvezo.studio.view.modules.topology;

import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Topology Resource View:
 * Multi-resource architectural visualization module.
 * Maps dynamic relationships between External Ingress Endpoints, Network Service IPs,
 * Endpoint slices, and backing Container Workload Pods.
 */
public class TopologyResourceView extends BorderPane {
    private final Supplier<String> getNamespace;
    /**
     * Receives a table name ("Ingress", "Services", "Endpoints" or "Pods") when a stage's
     * navigation button is pressed.
     */
    private final Consumer<String> onNavigate;

    /**
     * Shown through showLoadingOverlay with a title and subtitle.
     */
    private final com.jalvezo.studio.view.component.common.VirtualLoadingOverlay virtualLoadingOverlay = new com.jalvezo.studio.view.component.common.VirtualLoadingOverlay();
    /**
     * Root container of the inspector side panel; renderStageInspector clears and refills it on
     * every stage inspection.
     */
    private final VBox inspectorContent = new VBox(10.0);
    /**
     * Holds the current selection label; a stage inspection stores "Stage N" here instead of a
     * resource name.
     */
    private String currentSelectedName = "";
    /**
     * The canvas card that carries the "selected" style class, or null; inspectStage strips the
     * class and clears the reference so no card stays highlighted while a stage is shown.
     */
    private javafx.scene.Node selectedCanvasCard = null;

    /**
     * Banner row made visible and managed by renderStageInspector; its text comes from
     * lineageText.
     */
    private final javafx.scene.layout.HBox lineageBanner = new javafx.scene.layout.HBox(8.0);
    private final javafx.scene.control.Label lineageText = new javafx.scene.control.Label();

    /**
     * Brought to front after the isolation banner so the minimap box stays above it.
     */
    private final javafx.scene.layout.VBox minimapHudBox = new javafx.scene.layout.VBox(4.0);
    // --- SUB-GRAPH ISOLATION FIELDS ---
    private boolean isIsolationActive = false;
    /**
     * Label of what is isolated; a stage focus stores "Stage N" rather than a single resource
     * name.
     */
    private String isolatedResourceName = null;

    /**
     * Names of the resources in the current focus; isolateStage clears it first, so each focus
     * replaces the previous one instead of adding to it.
     */
    private final java.util.Set<String> isolatedSubgraphNames = new java.util.HashSet<>();
    /**
     * Hidden until isolateStage sets its text and makes it visible and managed.
     */
    private final javafx.scene.layout.HBox isolationBanner = new javafx.scene.layout.HBox(8.0);
    private final javafx.scene.control.Label isolationBannerText = new javafx.scene.control.Label();

    /**
     * The four snapshots below start empty, so a stage inspected before setTestData shows zero
     * counts and empty rosters.
     */
    private List<IngressRow> currentIngresses = new ArrayList<>();
    private List<ServiceRow> currentServices = new ArrayList<>();
    private List<EndpointRow> currentEndpoints = new ArrayList<>();
    private List<PodRow> currentPods = new ArrayList<>();

    /**
     * Shows the aggregate inspector for stage 1 to 4: it resets highlight and selection, then one
     * switch arm per stage sets the title, colour, icon, subtitle and navigation target, scans
     * that stage's snapshot once to sum metrics, and adds one roster card per resource whose click
     * opens that resource's own inspector.
     */
    private void inspectStage(int stageNumber) {
        openInspector();
        // Called with null before the stage content is built, so no single node's connections stay
        // highlighted while a whole stage is shown.
        highlightNodeConnections(null);
        if (selectedCanvasCard != null) {
            selectedCanvasCard.getStyleClass().remove("selected");
            selectedCanvasCard = null;
        }

        String stageName;
        String kindName;
        String color;
        org.kordamp.ikonli.feather.Feather icon;
        String subtitle;
        String navTarget;
        int nodeCount;
        // Only stages 3 and 4 increment this; ingresses and services always reach the hero badge
        // as healthy.
        int issuesInStage = 0;
        List<javafx.scene.layout.HBox> metricsTiles = new ArrayList<>();
        List<javafx.scene.Node> rosterCards = new ArrayList<>();

        // Any number other than 1 to 4 returns in the default arm before rendering, so
        // openInspector and the highlight reset have already run but the inspector content is left
        // as it was.
        switch (stageNumber) {
            case 1:
                stageName = "Stage 1: Ingress Gateways & Proxies";
                kindName = "Ingress";
                color = "#0284c7";
                icon = org.kordamp.ikonli.feather.Feather.LOG_IN;
                subtitle = "External HTTP/HTTPS traffic ingress, TLS offloading, host/path routing rules.";
                navTarget = "Ingress";
                nodeCount = currentIngresses.size();

                // Hosts are split on commas and trimmed into a set, so "a.com, b.com" on one
                // ingress and "a.com" on another give two unique domains.
                Set<String> uniqueHosts = new HashSet<>();
                int tlsCount = 0;
                Set<String> ingressClasses = new HashSet<>();
                for (IngressRow ing : currentIngresses) {
                    String h = ing.hostsProperty().get();
                    // Null, blank and the "-" placeholder are skipped so they never appear as a
                    // domain.
                    if (h != null && !h.isBlank() && !h.equals("-")) {
                        for (String part : h.split(",")) {
                            uniqueHosts.add(part.trim());
                        }
                    }
                    String t = ing.tlsProperty().get();
                    // An ingress counts as TLS-terminated only when its TLS text is present and is
                    // not "-" or "none" in any case.
                    if (t != null && !t.isBlank() && !t.equals("-") && !t.equalsIgnoreCase("none")) {
                        tlsCount++;
                    }
                    String ic = ing.ingressClassProperty().get();
                    if (ic != null && !ic.isBlank() && !ic.equals("-")) {
                        ingressClasses.add(ic);
                    }
                    // The raw hosts string is the card subtitle; a null or blank value is shown as
                    // a dash by createStageRosterCard.
                    rosterCards.add(createStageRosterCard(
                            ing.nameProperty().get(),
                            "Ingress",
                            color,
                            icon,
                            ing.hostsProperty().get(),
                            "ACTIVE",
                            "#0284c7",
                            () -> inspectIngress(ing)
                    ));
                }

                metricsTiles.add(createPropCard("Active Ingresses", String.valueOf(nodeCount)));
                metricsTiles.add(createPropCard("Unique Domains", uniqueHosts.isEmpty() ? "—" : String.join(", ", uniqueHosts)));
                // Reads as, e.g., "2 of 5" when two of five ingresses have TLS text.
                metricsTiles.add(createPropCard("TLS Terminated", tlsCount + " of " + nodeCount));
                // With no class on any ingress the tile reads "default".
                metricsTiles.add(createPropCard("Ingress Classes", ingressClasses.isEmpty() ? "default" : String.join(", ", ingressClasses)));
                break;

            case 2:
                stageName = "Stage 2: Cluster Services";
                kindName = "Service";
                color = "#3b82f6";
                icon = org.kordamp.ikonli.feather.Feather.SHARE_2;
                subtitle = "Stable internal virtual IPs (ClusterIP/NodePort/LB) and L4 traffic dispatch.";
                navTarget = "Services";
                nodeCount = currentServices.size();

                // Counts services per type; a HashMap gives no fixed iteration order, so the
                // breakdown's order can differ between renders.
                java.util.Map<String, Integer> typeCounts = new java.util.HashMap<>();
                int totalPorts = 0;
                for (ServiceRow s : currentServices) {
                    String t = s.type();
                    typeCounts.put(t, typeCounts.getOrDefault(t, 0) + 1);
                    String p = s.portsProperty().get();
                    if (p != null && !p.isBlank() && !p.equals("-")) {
                        // Each comma-separated entry counts as one port mapping, so
                        // "80/TCP,443/TCP" adds 2; null, blank or "-" adds nothing.
                        totalPorts += p.split(",").length;
                    }
                    rosterCards.add(createStageRosterCard(
                            s.name(),
                            "Service",
                            color,
                            icon,
                            s.type() + " • " + s.clusterIpProperty().get(),
                            s.type().toUpperCase(),
                            "#3b82f6",
                            () -> inspectService(s)
                    ));
                }

                StringBuilder typeBreakdown = new StringBuilder();
                // Builds a string such as "ClusterIP (3), NodePort (1)"; the separator is added
                // only once the builder already holds text.
                typeCounts.forEach((k, v) -> {
                    if (!typeBreakdown.isEmpty()) typeBreakdown.append(", ");
                    typeBreakdown.append(k).append(" (").append(v).append(")");
                });

                metricsTiles.add(createPropCard("Active Services", String.valueOf(nodeCount)));
                // With no services the builder is still empty and the tile shows "None".
                metricsTiles.add(createPropCard("Type Breakdown", typeBreakdown.isEmpty() ? "None" : typeBreakdown.toString()));
                metricsTiles.add(createPropCard("Exposed Ports", totalPorts + " port mappings"));
                metricsTiles.add(createPropCard("L4 Routing", "Virtual IP round-robin dispatch"));
                break;

            case 3:
                stageName = "Stage 3: Network Endpoints";
                kindName = "Endpoint";
                color = "#06b6d4";
                icon = org.kordamp.ikonli.feather.Feather.GIT_BRANCH;
                subtitle = "Dynamic target pod IP and port resolution slices for cluster services.";
                navTarget = "Endpoints";
                nodeCount = currentEndpoints.size();

                int totalReady = 0;
                int totalNotReady = 0;
                for (EndpointRow ep : currentEndpoints) {
                    // Non-numeric ready counts are skipped rather than failing the stage, so a
                    // value of "-" adds 0 to the total.
                    try {
                        totalReady += Integer.parseInt(ep.readyProperty().get());
                    } catch (Exception ignored) {
                    }
                    try {
                        totalNotReady += Integer.parseInt(ep.notReadyProperty().get());
                    } catch (Exception ignored) {
                    }
                    // An endpoint is READY only when its not-ready text is exactly "0"; any other
                    // value, including a blank or non-numeric one, marks it DEGRADED and adds one
                    // issue.
                    String epStatus = "0".equals(ep.notReadyProperty().get()) ? "READY" : "DEGRADED";
                    String statusCol = "READY".equals(epStatus) ? "#10b981" : "#ef4444";
                    if (!"READY".equals(epStatus)) {
                        issuesInStage++;
                    }
                    // The badge shows the raw ready text followed by " READY", in green when
                    // healthy and red when degraded.
                    rosterCards.add(createStageRosterCard(
                            ep.nameProperty().get(),
                            "Endpoint",
                            color,
                            icon,
                            ep.endpointsProperty().get(),
                            ep.readyProperty().get() + " READY",
                            statusCol,
                            () -> inspectEndpoint(ep)
                    ));
                }

                metricsTiles.add(createPropCard("Endpoint Slices", String.valueOf(nodeCount)));
                metricsTiles.add(createPropCard("Ready Addresses", totalReady + " active"));
                metricsTiles.add(createPropCard("Unready Targets", String.valueOf(totalNotReady)));
                // Reports healthy only when the parsed not-ready total is zero; otherwise it shows
                // that total.
                metricsTiles.add(createPropCard("Resolution State", totalNotReady == 0 ? "100% Slices Healthy" : totalNotReady + " Slices Degraded"));
                break;

            case 4:
                stageName = "Stage 4: Workload Pods";
                kindName = "Pod";
                color = "#10b981";
                icon = org.kordamp.ikonli.feather.Feather.BOX;
                subtitle = "Containerized application workload instances, health probes and execution state.";
                navTarget = "Pods";
                nodeCount = currentPods.size();

                int runningCount = 0;
                int totalRestarts = 0;
                Set<String> controllers = new HashSet<>();
                for (PodRow pod : currentPods) {
                    String status = pod.statusProperty().get();
                    // Running and Completed pods both count as running instances; every other
                    // status, matched ignoring case, adds one stage issue.
                    if ("Running".equalsIgnoreCase(status) || "Completed".equalsIgnoreCase(status)) {
                        runningCount++;
                    } else {
                        issuesInStage++;
                    }
                    try {
                        // Unparseable restart counts add nothing, as with the endpoint totals.
                        totalRestarts += Integer.parseInt(pod.restartsProperty().get());
                    } catch (Exception ignored) {
                    }
                    String ow = pod.owner();
                    // Owner names are gathered into a set, so several pods of one controller
                    // appear once; if none is found the tile reads "None (Bare Pods)".
                    if (ow != null && !ow.isBlank() && !ow.equals("-")) {
                        controllers.add(ow);
                    }
                    // Card colour is green for Running, blue for Completed and red otherwise, and
                    // it is used for both the icon tint and the status badge.
                    String podCol = "Running".equalsIgnoreCase(status) ? "#10b981" : ("Completed".equalsIgnoreCase(status) ? "#3b82f6" : "#ef4444");
                    rosterCards.add(createStageRosterCard(
                            pod.name(),
                            "Pod",
                            podCol,
                            icon,
                            pod.owner() + " • " + pod.readyProperty().get() + " ready",
                            status.toUpperCase(),
                            podCol,
                            () -> inspectPod(pod)
                    ));
                }

                metricsTiles.add(createPropCard("Total Pods", String.valueOf(nodeCount)));
                metricsTiles.add(createPropCard("Running Instances", runningCount + " of " + nodeCount));
                metricsTiles.add(createPropCard("Total Restarts", String.valueOf(totalRestarts)));
                metricsTiles.add(createPropCard("Workload Controllers", controllers.isEmpty() ? "None (Bare Pods)" : String.join(", ", controllers)));
                break;

            default:
                return;
        }

        // Reached only from stages 1 to 4, since the default arm has returned, so every local
        // passed here has been assigned.
        renderStageInspector(stageNumber, stageName, kindName, color, icon, subtitle, navTarget, nodeCount, issuesInStage, metricsTiles, rosterCards);
    }

    /**
     * Replaces the inspector content with a hero card, an operations panel, the metric tiles and
     * the roster, in that order, and rewrites the lineage banner text for the stage.
     */
    private void renderStageInspector(int stageNumber, String stageName, String kindName, String color, org.kordamp.ikonli.feather.Feather icon, String subtitle, String navTarget, int nodeCount, int issuesInStage, List<javafx.scene.layout.HBox> metricsTiles, List<javafx.scene.Node> rosterCards) {
        this.currentSelectedName = "Stage " + stageNumber;
        // Cleared before anything is added so the previous inspection's nodes are dropped rather
        // than stacked under the new ones.
        this.inspectorContent.getChildren().clear();
        inspectorContent.setAlignment(Pos.TOP_LEFT);

        // Example text for three services: "✦ Stage 2 Architecture Inspector: Stage 2: Cluster
        // Services (3 resources)".
        lineageText.setText("✦ Stage " + stageNumber + " Architecture Inspector: " + stageName + " (" + nodeCount + " resources)");
        lineageBanner.setVisible(true);
        lineageBanner.setManaged(true);

        // --- STAGE HERO CARD ---
        VBox heroCard = new VBox(8.0);
        // The stage colour is used only for the 4px left border, which marks the stage on an
        // otherwise neutral card.
        heroCard.setStyle("-fx-background-color: -color-panel; -fx-background-radius: 10; -fx-border-color: -color-border; -fx-border-radius: 10; -fx-border-width: 1; -fx-border-left-color: " + color + "; -fx-border-left-width: 4; -fx-padding: 12; -fx-effect: dropshadow(gaussian, -color-shadow, 8, 0.08, 0, 2);");

        HBox heroTop = new HBox(8.0);
        heroTop.setAlignment(Pos.CENTER_LEFT);

        HBox stageBadge = new HBox(5.0);
        stageBadge.setAlignment(Pos.CENTER);
        // Appending "20" to a six-digit hex colour forms an eight-digit #RRGGBBAA value, e.g.
        // "#0284c720", a translucent tint with alpha 0x20 (32 of 255).
        stageBadge.setStyle("-fx-background-color: " + color + "20; -fx-padding: 3 8; -fx-background-radius: 6;");
        FontIcon sIcon = FontIcon.of(icon, 12);
        sIcon.setIconColor(javafx.scene.paint.Color.web(color));
        Label stageLabel = new Label("STAGE " + stageNumber + " OF 4");
        stageLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: 800; -fx-font-size: 9.5px; -fx-letter-spacing: 0.5px;");
        stageBadge.getChildren().addAll(sIcon, stageLabel);

        Region heroSpacer = new Region();
        HBox.setHgrow(heroSpacer, javafx.scene.layout.Priority.ALWAYS);

        // Zero issues gives a green "● HEALTHY" badge; three issues gives a red "▲ 3 ISSUES".
        String healthColor = issuesInStage == 0 ? "#10b981" : "#ef4444";
        String healthText = issuesInStage == 0 ? "● HEALTHY" : "▲ " + issuesInStage + " ISSUES";
        HBox healthBadge = new HBox(5.0);
        healthBadge.setAlignment(Pos.CENTER);
        healthBadge.setStyle("-fx-background-color: " + healthColor + "18; -fx-padding: 3 8; -fx-background-radius: 6; -fx-border-color: " + healthColor + "44; -fx-border-radius: 6; -fx-border-width: 1;");
        javafx.scene.shape.Circle healthDot = new javafx.scene.shape.Circle(3.5, javafx.scene.paint.Color.web(healthColor));
        Label healthLbl = new Label(healthText);
        healthLbl.setStyle("-fx-text-fill: " + healthColor + "; -fx-font-weight: 800; -fx-font-size: 9.5px;");
        healthBadge.getChildren().addAll(healthDot, healthLbl);

        heroTop.getChildren().addAll(stageBadge, heroSpacer, healthBadge);

        Label titleLabel = new Label(stageName);
        titleLabel.setStyle("-fx-font-weight: 900; -fx-font-size: 15px; -fx-text-fill: -color-text;");
        titleLabel.setWrapText(true);

        Label subLabel = new Label(subtitle);
        subLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-muted; -fx-line-spacing: 2px;");
        subLabel.setWrapText(true);

        HBox metaRow = new HBox(8.0);
        metaRow.setAlignment(Pos.CENTER_LEFT);

        HBox countTag = new HBox(4.0);
        countTag.setAlignment(Pos.CENTER_LEFT);
        countTag.setStyle("-fx-background-color: " + color + "18; -fx-background-radius: 4; -fx-padding: 2 6;");
        Label countLabel = new Label(nodeCount + " Resources");
        countLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: " + color + "; -fx-font-weight: 800;");
        countTag.getChildren().add(countLabel);

        HBox nsTag = new HBox(4.0);
        nsTag.setAlignment(Pos.CENTER_LEFT);
        nsTag.setStyle("-fx-background-color: rgba(148, 163, 184, 0.10); -fx-background-radius: 4; -fx-padding: 2 6;");
        FontIcon folderIco = FontIcon.of(org.kordamp.ikonli.feather.Feather.FOLDER, 10);
        folderIco.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        // The supplier can be called up to three times here; any null supplier, null result or
        // blank result falls back to "default".
        String curNs = getNamespace != null && getNamespace.get() != null && !getNamespace.get().isBlank() ? getNamespace.get() : "default";
        Label nsLabel = new Label("ns: " + curNs);
        nsLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-weight: 700;");
        nsTag.getChildren().addAll(folderIco, nsLabel);

        metaRow.getChildren().addAll(countTag, nsTag);

        heroCard.getChildren().addAll(heroTop, titleLabel, subLabel, metaRow);

        // --- STAGE OPERATIONS PANEL ---
        VBox stageOpsCard = new VBox(8.0);
        stageOpsCard.setStyle("-fx-background-color: rgba(56, 189, 248, 0.06); -fx-background-radius: 10; -fx-border-color: rgba(56, 189, 248, 0.25); -fx-border-radius: 10; -fx-border-width: 1; -fx-padding: 10 12;");

        HBox spHeader = new HBox(6.0);
        spHeader.setAlignment(Pos.CENTER_LEFT);
        FontIcon spIco = FontIcon.of(org.kordamp.ikonli.feather.Feather.ZAP, 12);
        spIco.setIconColor(javafx.scene.paint.Color.web("#38bdf8"));
        Label spTitle = new Label("STAGE OPERATIONS");
        spTitle.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: #38bdf8; -fx-letter-spacing: 0.5px;");
        spHeader.getChildren().addAll(spIco, spTitle);

        javafx.scene.layout.FlowPane spButtons = new javafx.scene.layout.FlowPane(6.0, 6.0);
        spButtons.setAlignment(Pos.CENTER_LEFT);

        Button focusStageBtn = new Button("Focus Stage");
        focusStageBtn.getStyleClass().add("topology-action-btn");
        focusStageBtn.setStyle("-fx-background-color: rgba(56, 189, 248, 0.16); -fx-text-fill: #0284c7; -fx-border-color: rgba(56, 189, 248, 0.35);");
        focusStageBtn.setCursor(javafx.scene.Cursor.HAND);
        focusStageBtn.setFocusTraversable(false);
        FontIcon focusIco = FontIcon.of(org.kordamp.ikonli.feather.Feather.CROSSHAIR, 11);
        focusIco.setIconColor(javafx.scene.paint.Color.web("#0284c7"));
        focusStageBtn.setGraphic(focusIco);
        // Focusing reuses the stage number captured by this lambda, so the button stays tied to
        // the stage being shown even after other inspections.
        focusStageBtn.setOnAction(e -> isolateStage(stageNumber));

        Button navBtn = new Button("View " + kindName + "s Table");
        navBtn.getStyleClass().add("topology-action-btn");
        navBtn.setStyle("-fx-background-color: " + color + "; -fx-text-fill: white; -fx-border-color: transparent;");
        navBtn.setCursor(javafx.scene.Cursor.HAND);
        navBtn.setFocusTraversable(false);
        FontIcon navIcon = FontIcon.of(org.kordamp.ikonli.feather.Feather.EXTERNAL_LINK, 11);
        navIcon.setIconColor(javafx.scene.paint.Color.WHITE);
        navBtn.setGraphic(navIcon);
        // Navigation passes the table name chosen in inspectStage, not the kind name shown on the
        // button.
        navBtn.setOnAction(e -> onNavigate.accept(navTarget));

        spButtons.getChildren().addAll(focusStageBtn, navBtn);
        stageOpsCard.getChildren().addAll(spHeader, spButtons);

        // --- STAGE METRICS TILES ---
        Label metricsHeader = new Label("STAGE SPECIFICATIONS & METRICS");
        metricsHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 4 0 2 0;");
        VBox metricsContainer = new VBox(6.0);
        // Tiles keep the order in which inspectStage added them.
        metricsContainer.getChildren().addAll(metricsTiles);

        // --- STAGE RESOURCE ROSTER ---
        Label rosterHeader = new Label("STAGE RESOURCE ROSTER (" + rosterCards.size() + ")");
        rosterHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 4 0 2 0;");
        VBox rosterContainer = new VBox(6.0);
        rosterContainer.getChildren().addAll(rosterCards);

        // Separators divide the summary, the metrics and the roster; all eight children are added
        // in one call.
        inspectorContent.getChildren().addAll(
                heroCard,
                stageOpsCard,
                new javafx.scene.control.Separator(),
                metricsHeader,
                metricsContainer,
                new javafx.scene.control.Separator(),
                rosterHeader,
                rosterContainer
        );
    }

    /**
     * Creates a compact roster card for stage inspectors with icon, name, subtitle and clickable inspect.
     */
    private javafx.scene.Node createStageRosterCard(String name, String kind, String kindColor, org.kordamp.ikonli.feather.Feather icon, String subtitle, String statusBadge, String statusColor, Runnable onInspect) {
        // Each card is an HBox: tinted icon box, a text column that takes the spare width, and a
        // trailing arrow.
        HBox card = new HBox(8.0);
        card.setAlignment(Pos.CENTER_LEFT);
        card.getStyleClass().add("topology-connection-card");

        StackPane icoWrap = new StackPane();
        icoWrap.setPrefSize(24, 24);
        icoWrap.setMaxSize(24, 24);
        // Same hex-alpha suffix as the stage badge, tinting the icon background with the kind
        // colour.
        icoWrap.setStyle("-fx-background-color: " + kindColor + "20; -fx-background-radius: 6;");
        FontIcon ico = FontIcon.of(icon, 12);
        ico.setIconColor(javafx.scene.paint.Color.web(kindColor));
        icoWrap.getChildren().add(ico);

        VBox text = new VBox(2.0);
        text.setAlignment(Pos.CENTER_LEFT);
        // Letting the text column grow pushes the arrow to the right edge of the card.
        HBox.setHgrow(text, javafx.scene.layout.Priority.ALWAYS);

        HBox topRow = new HBox(6.0);
        topRow.setAlignment(Pos.CENTER_LEFT);
        Label nameLbl = new Label(name);
        nameLbl.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: -color-text;");

        Label badge = new Label(statusBadge);
        badge.setStyle("-fx-background-color: " + statusColor + "18; -fx-text-fill: " + statusColor + "; -fx-font-size: 9px; -fx-font-weight: 800; -fx-padding: 1 5; -fx-background-radius: 4;");
        topRow.getChildren().addAll(nameLbl, badge);

        // A null or blank subtitle becomes a dash, so cards keep a two-line height.
        Label subLbl = new Label(subtitle != null && !subtitle.isBlank() ? subtitle : "—");
        subLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
        text.getChildren().addAll(topRow, subLbl);

        FontIcon jumpArrow = FontIcon.of(org.kordamp.ikonli.feather.Feather.ARROW_RIGHT, 11);
        jumpArrow.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        card.getChildren().addAll(icoWrap, text, jumpArrow);

        // Tooltip reads, e.g., "Inspect Pod: web-1".
        com.jalvezo.studio.view.util.TooltipSupport.install(card, "Inspect " + kind + ": " + name);
        // The click is consumed so parent containers do not also react to it; a null callback
        // makes the card inert but still clickable.
        card.setOnMouseClicked(e -> {
            e.consume();
            if (onInspect != null) onInspect.run();
        });

        return card;
    }

    /**
     * Restricts the graph's isolated subgraph to the resources of the specified stage.
     */
    private void isolateStage(int stageNumber) {
        // Clearing first means switching from stage 2 to stage 4 drops the service names instead
        // of merging both stages.
        this.isolatedSubgraphNames.clear();
        this.isIsolationActive = true;
        // The flag and label are set before the set is filled, so the later calls see isolation as
        // active.
        this.isolatedResourceName = "Stage " + stageNumber;

        // A number outside 1 to 4 adds no names, but isolation is still switched on with an empty
        // set.
        switch (stageNumber) {
            case 1:
                for (IngressRow i : currentIngresses) isolatedSubgraphNames.add(i.nameProperty().get());
                break;
            case 2:
                for (ServiceRow s : currentServices) isolatedSubgraphNames.add(s.name());
                break;
            case 3:
                for (EndpointRow ep : currentEndpoints) isolatedSubgraphNames.add(ep.nameProperty().get());
                break;
            case 4:
                for (PodRow p : currentPods) isolatedSubgraphNames.add(p.name());
                break;
        }

        // Apply graph isolation effects
        applySubgraphIsolationVisuals();

        // Bring the isolated stage into view
        jumpToStage(stageNumber);

        // Show the isolation banner
        isolationBannerText.setText("Focusing Stage " + stageNumber + " (" + isolatedSubgraphNames.size() + " resources)");
        // Visible and managed are both set so the banner is drawn and also takes layout space.
        isolationBanner.setVisible(true);
        isolationBanner.setManaged(true);
        // The banner is raised first and the minimap box second, so the minimap ends up above the
        // banner.
        isolationBanner.toFront();
        minimapHudBox.toFront();

        // Redraw minimap
        redrawMinimap();

        // The toast repeats the stage number, e.g. "Stage 3 isolated in graph".
        showToast("Stage " + stageNumber + " isolated in graph");
    }

    /**
     * Loads four resource lists as the current snapshots and refreshes the view: overlay hidden,
     * context badge updated, topology rendered with an empty argument, then the first service
     * inspected if there is one.
     */
    public void setTestData(List<IngressRow> ingresses, List<ServiceRow> services, List<EndpointRow> endpoints, List<PodRow> pods) {
        // Each list is copied into a new ArrayList, so later adds or removes on the caller's lists
        // do not change these snapshots.
        this.currentIngresses = new ArrayList<>(ingresses);
        this.currentServices = new ArrayList<>(services);
        this.currentEndpoints = new ArrayList<>(endpoints);
        this.currentPods = new ArrayList<>(pods);
        hideLoadingOverlay();
        updateContextBadge();
        renderTopology("");
        // Checks the argument rather than the copy; both hold the same elements at this point, so
        // the result is the same.
        if (!services.isEmpty()) {
            inspectService(services.get(0));
        }
    }

    private void showLoadingOverlay(String title, String subtitle) {
        // Passes the title and subtitle straight through to the overlay field.
        virtualLoadingOverlay.show(title, subtitle);
    }
}
