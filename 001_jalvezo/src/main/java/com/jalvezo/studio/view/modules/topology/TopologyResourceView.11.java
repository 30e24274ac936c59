/*
 * Builds the right-hand inspector for one selected cluster resource (Service, Ingress, Pod, or
 * anything else treated as an Endpoint) and updates the routing-lineage banner above it.
 * renderActiveInspector takes what the caller already worked out: name, kind, colours, status,
 * connection chips, property rows and a navigation button. It clears inspectorContent and refills
 * it in a fixed order: hero card, action toolbars, connections, specifications, Pod volumes and
 * recent events. Relationship counts come from the find* lookup methods, and kind-specific health
 * strips come from the cached row maps. Subgraph isolation state is shared between fields and
 * click handlers, so a toggle decides at click time whether to focus or to exit focus.
 */
package com.jalvezo.studio.view.modules.topology;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.terminal.TerminalDialog;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Interactive cluster resource topology view.
 * Shows Ingress -> Service -> Endpoint -> Pod relationships and an inspector for the selected resource.
 */
public class TopologyResourceView extends BorderPane {

    /**
     * Only used here to start the port-forward dialog for Service and Pod resources.
     */
    private final KubectlFacade kubectl;
    /**
     * Supplies the active kubectl context name. It may itself be null. The context tag treats a
     * null supplier, a null result or a blank result as "cluster".
     */
    private final Supplier<String> getContext;

    /**
     * Cleared and rebuilt from scratch on every render, so it only ever holds nodes for the most
     * recent selection.
     */
    private final VBox inspectorContent = new VBox(10);
    /**
     * Starts as an empty string. Each render overwrites it with the newly inspected resource name
     * before any child nodes are built.
     */
    private String currentSelectedName = "";

    /**
     * Each render makes this banner both visible and managed, so it shows and takes up layout
     * space whatever state it was in before.
     */
    private final HBox lineageBanner = new HBox(8);
    private final Label lineageText = new Label();

    /**
     * Read while a render builds the focus button and again when that button is clicked. The label
     * can therefore be stale while the action still follows the current isolation state.
     */
    private boolean isIsolationActive = false;
    private String isolatedResourceName = null;

    // Cached rows keyed by resource name
    private final Map<String, IngressRow> ingRowMap = new HashMap<>();
    /**
     * These caches are looked up only by exact resource name. A missing entry means the
     * kind-specific health strip is left out of the hero card rather than failing.
     */
    private final Map<String, EndpointRow> epRowMap = new HashMap<>();
    private final Map<String, PodRow> podRowMap = new HashMap<>();

    /**
     * Renders the selected resource detail panel with interactive navigation cards and pipeline metrics.
     */
    private void renderActiveInspector(String name, String kind, String namespace, String color, Feather icon, String statusText, String statusColor, List<javafx.scene.Node> connectionChips, List<HBox> propRows, javafx.scene.control.Button navBtn) {
        // The order matters. The inspector is opened, the selection is recorded, and only then are
        // old children removed, so no nodes from the previous resource survive into the new
        // layout.
        openInspector();
        currentSelectedName = name;
        inspectorContent.getChildren().clear();
        inspectorContent.setAlignment(javafx.geometry.Pos.TOP_LEFT);

        // Update dynamic lineage routing count banner
        if (kind.equalsIgnoreCase("Service")) {
            // A Service is counted in both directions. For example, 2 ingresses, 3 endpoints and 5
            // pods produce "2 Ingress ➔ 1 Service ➔ 3 Endpoints ➔ 5 Pods".
            java.util.List<IngressRow> ings = findIngressesForService(name);
            java.util.List<EndpointRow> eps = findEndpointsForService(name);
            java.util.List<PodRow> pds = findPodsForService(name);
            lineageText.setText("✦ Routing Lineage for [" + name + "]: " + ings.size() + " Ingress ➔ 1 Service ➔ " + eps.size() + " Endpoints ➔ " + pds.size() + " Pods");
        } else if (kind.equalsIgnoreCase("Ingress")) {
            java.util.List<ServiceRow> svcs = findServicesForIngress(name);
            // The pod total for an Ingress is summed per backing service. Two services with 2 and
            // 3 pods give 5, however the pod lists overlap.
            int podCount = 0;
            for (ServiceRow s : svcs) {
                podCount += findPodsForService(s.name()).size();
            }
            lineageText.setText("✦ Ingress Route for [" + name + "]: 1 Ingress ➔ " + svcs.size() + " Services ➔ " + podCount + " Pods");
        } else if (kind.equalsIgnoreCase("Pod")) {
            // A Pod is counted upstream only: how many services and endpoints reference this pod
            // name.
            java.util.List<ServiceRow> svcs = findServicesForPod(name);
            java.util.List<EndpointRow> eps = findEndpointsForPod(name);
            lineageText.setText("✦ Workload Lineage for [" + name + "]: Routed by " + svcs.size() + " Service(s) ➔ " + eps.size() + " Endpoint(s)");
        } else {
            // This branch takes every kind other than Service, Ingress or Pod (compared ignoring
            // case), so any other kind gets the endpoint wording and endpoint lookups.
            java.util.List<ServiceRow> svcs = findServicesForEndpoint(name);
            java.util.List<PodRow> pds = findPodsForEndpoint(name);
            lineageText.setText("✦ Endpoint Lineage for [" + name + "]: Linked to " + svcs.size() + " Service(s) ➔ " + pds.size() + " Workload Pod(s)");
        }
        // Setting managed as well as visible is what makes the banner reserve layout space.
        // Visible alone would leave it drawn but not laid out.
        lineageBanner.setVisible(true);
        lineageBanner.setManaged(true);

        // 1. Breadcrumb route header
        javafx.scene.Node breadcrumbs = buildInspectorBreadcrumbs(kind, name);
        // The breadcrumb builder may return null, in which case the inspector starts directly with
        // the hero card.
        if (breadcrumbs != null) {
            inspectorContent.getChildren().add(breadcrumbs);
        }

        // 2. Hero Summary header card
        VBox heroCard = new VBox(8);
        // The caller's colour is spliced straight into the CSS as the accent left border. It must
        // be a CSS colour string that Color.web can also parse, because the same value is parsed a
        // few lines below.
        heroCard.setStyle("-fx-background-color: -color-panel; -fx-background-radius: 10; -fx-border-color: -color-border; -fx-border-radius: 10; -fx-border-width: 1; -fx-border-left-color: " + color + "; -fx-border-left-width: 4; -fx-padding: 12; -fx-effect: dropshadow(gaussian, -color-shadow, 8, 0.08, 0, 2);");

        HBox heroTop = new HBox(8);
        heroTop.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        HBox kindBadge = new HBox(5);
        kindBadge.setAlignment(javafx.geometry.Pos.CENTER);
        // Appending "20" assumes color is a six-digit hex colour, so the two extra digits become
        // an alpha channel. For example, "#38bdf8" becomes "#38bdf820", a faint tint of the accent
        // colour.
        kindBadge.setStyle("-fx-background-color: " + color + "20; -fx-padding: 3 8; -fx-background-radius: 6;");
        FontIcon heroIcon = FontIcon.of(icon, 11);
        heroIcon.setIconColor(Color.web(color));
        Label kindText = new Label(kind.toUpperCase());
        kindText.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: 800; -fx-font-size: 9.5px; -fx-letter-spacing: 0.5px;");
        kindBadge.getChildren().addAll(heroIcon, kindText);

        // The growing spacer pushes the status badge to the right edge of the header row, with the
        // kind badge on the left.
        Region heroSpacer = new Region();
        HBox.setHgrow(heroSpacer, Priority.ALWAYS);

        // A null statusColor falls back to the resource accent colour, and a null statusText falls
        // back to "ACTIVE". The badge therefore always renders.
        String sCol = statusColor != null ? statusColor : color;
        HBox statusBadge = new HBox(5);
        statusBadge.setAlignment(javafx.geometry.Pos.CENTER);
        // The same hex-alpha suffix trick gives a lighter background ("18") and a stronger border
        // ("44") from one status colour.
        statusBadge.setStyle("-fx-background-color: " + sCol + "18; -fx-padding: 3 8; -fx-background-radius: 6; -fx-border-color: " + sCol + "44; -fx-border-radius: 6; -fx-border-width: 1;");
        Circle statusDot = new Circle(3.5, Color.web(sCol));
        Label statusLbl = new Label(statusText != null ? statusText : "ACTIVE");
        statusLbl.setStyle("-fx-text-fill: " + sCol + "; -fx-font-weight: 800; -fx-font-size: 9.5px;");
        statusBadge.getChildren().addAll(statusDot, statusLbl);

        heroTop.getChildren().addAll(kindBadge, heroSpacer, statusBadge);

        HBox nameRow = new HBox(6);
        nameRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        Label nameLabel = new Label(name);
        nameLabel.setStyle("-fx-font-weight: 900; -fx-font-size: 15px; -fx-text-fill: -color-text;");
        nameLabel.setWrapText(true);
        HBox.setHgrow(nameLabel, Priority.ALWAYS);

        Button copyHeroBtn = new Button();
        FontIcon cpHeroIco = FontIcon.of(Feather.COPY, 11);
        cpHeroIco.setIconColor(Color.web("#94a3b8"));
        copyHeroBtn.setGraphic(cpHeroIco);
        copyHeroBtn.setStyle("-fx-background-color: transparent; -fx-padding: 3; -fx-cursor: hand;");
        copyHeroBtn.setCursor(javafx.scene.Cursor.HAND);
        copyHeroBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Copy " + kind + " name", copyHeroBtn));
        // The handler captures this render's name, so it copies the resource shown when the button
        // was built. It replaces the system clipboard contents and confirms with a toast.
        copyHeroBtn.setOnAction(e -> {
            javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
            cc.putString(name);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
            showToast("Copied " + name + " to clipboard");
        });
        nameRow.getChildren().addAll(nameLabel, copyHeroBtn);

        HBox metaRow = new HBox(8);
        metaRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        HBox nsTag = new HBox(4);
        nsTag.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        nsTag.setStyle("-fx-background-color: rgba(148, 163, 184, 0.10); -fx-background-radius: 4; -fx-padding: 2 6;");
        FontIcon folderIco = FontIcon.of(Feather.FOLDER, 10);
        folderIco.setIconColor(Color.web("#94a3b8"));
        // A null or blank namespace only changes the label to "default". The command buttons below
        // omit the -n flag in that case instead.
        Label nsLabel = new Label("ns: " + (namespace != null && !namespace.isBlank() ? namespace : "default"));
        nsLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted; -fx-font-weight: 700;");
        nsTag.getChildren().addAll(folderIco, nsLabel);

        HBox ctxTag = new HBox(4);
        ctxTag.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        ctxTag.setStyle("-fx-background-color: rgba(148, 163, 184, 0.10); -fx-background-radius: 4; -fx-padding: 2 6;");
        FontIcon srvIco = FontIcon.of(Feather.SERVER, 10);
        srvIco.setIconColor(Color.web("#94a3b8"));
        // The supplier is called up to three times here. Any null or blank context is displayed as
        // "cluster".
        String curCtx = (getContext != null && getContext.get() != null && !getContext.get().isBlank()) ? getContext.get() : "cluster";
        Label ctxLabel = new Label(curCtx);
        ctxLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted; -fx-font-weight: 700;");
        ctxTag.getChildren().addAll(srvIco, ctxLabel);

        metaRow.getChildren().addAll(nsTag, ctxTag);
        heroCard.getChildren().addAll(heroTop, nameRow, metaRow);

        // ── Container Readiness bar for Pods ──
        if ("Pod".equalsIgnoreCase(kind) && podRowMap.containsKey(name)) {
            PodRow pod = podRowMap.get(name);
            String ready = pod.readyProperty().get();
            String st = pod.statusProperty().get();
            VBox readyBox = new VBox(4);
            readyBox.setStyle("-fx-background-color: rgba(148, 163, 184, 0.08); -fx-background-radius: 6; -fx-padding: 6 8;");
            HBox readyHeader = new HBox(6);
            readyHeader.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            Label readyLbl = new Label("CONTAINER READINESS (" + ready + ")");
            readyLbl.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: -color-muted;");
            Region sp = new Region();
            HBox.setHgrow(sp, Priority.ALWAYS);
            String restarts = pod.restartsProperty().get();
            // The restart badge is added only when the restart count is non-null, non-blank and
            // not exactly "0". A pod with "2" restarts shows "Restarts: 2".
            if (restarts != null && !restarts.equals("0") && !restarts.isBlank()) {
                Label rBadge = new Label("Restarts: " + restarts);
                rBadge.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: #f59e0b; -fx-background-color: rgba(245, 158, 11, 0.15); -fx-padding: 1 5; -fx-background-radius: 4;");
                readyHeader.getChildren().addAll(readyLbl, sp, rBadge);
            } else {
                // Without restarts the header still gets the spacer, so the label keeps the same
                // left-aligned layout either way.
                readyHeader.getChildren().addAll(readyLbl, sp);
            }
            javafx.scene.Node rBar = createContainerReadinessBar(ready, st);
            readyBox.getChildren().addAll(readyHeader, rBar);
            heroCard.getChildren().add(readyBox);
        } else if ("Endpoint".equalsIgnoreCase(kind) && epRowMap.containsKey(name)) {
            EndpointRow ep = epRowMap.get(name);
            String r = ep.readyProperty().get();
            String epTgt = ep.endpointsProperty().get();
            boolean noEndpoints = "0".equals(r) || "<none>".equals(epTgt) || epTgt == null || epTgt.isBlank();
            HBox epStatusBox = new HBox(6);
            epStatusBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            epStatusBox.setStyle(noEndpoints
                    ? "-fx-background-color: rgba(239, 68, 68, 0.12); -fx-border-color: rgba(239, 68, 68, 0.3); -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 4 8;"
                    : "-fx-background-color: rgba(16, 185, 129, 0.10); -fx-border-color: rgba(16, 185, 129, 0.25); -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 4 8;");
            FontIcon epIco = FontIcon.of(noEndpoints ? Feather.ALERT_TRIANGLE : Feather.CHECK_CIRCLE, 11);
            epIco.setIconColor(Color.web(noEndpoints ? "#ef4444" : "#10b981"));
            Label epLbl = new Label(noEndpoints ? "Warning: 0 backend pods ready to receive traffic" : r + " backend endpoint target(s) healthy & ready");
            epLbl.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: " + (noEndpoints ? "#ef4444" : "#10b981") + ";");
            epStatusBox.getChildren().addAll(epIco, epLbl);
            heroCard.getChildren().add(epStatusBox);
        } else if ("Ingress".equalsIgnoreCase(kind) && ingRowMap.containsKey(name)) {
            IngressRow ing = ingRowMap.get(name);
            String tls = ing.tlsProperty().get();
            // A null, blank or "none" (ignoring case) TLS value means plain HTTP. Anything else is
            // shown in the encrypted label verbatim.
            boolean hasTls = tls != null && !tls.isBlank() && !tls.equalsIgnoreCase("none");
            HBox tlsBox = new HBox(6);
            tlsBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            tlsBox.setStyle(hasTls
                    ? "-fx-background-color: rgba(16, 185, 129, 0.10); -fx-border-color: rgba(16, 185, 129, 0.25); -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 4 8;"
                    : "-fx-background-color: rgba(148, 163, 184, 0.10); -fx-border-color: rgba(148, 163, 184, 0.25); -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 4 8;");
            FontIcon lockIco = FontIcon.of(hasTls ? Feather.LOCK : Feather.UNLOCK, 11);
            lockIco.setIconColor(Color.web(hasTls ? "#10b981" : "#94a3b8"));
            Label tlsLbl = new Label(hasTls ? "TLS Certificate Encrypted (" + tls + ")" : "HTTP Unencrypted Edge Route");
            tlsLbl.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: " + (hasTls ? "#10b981" : "-color-muted") + ";");
            tlsBox.getChildren().addAll(lockIco, tlsLbl);
            heroCard.getChildren().add(tlsBox);
        }

        // 3. Superpowers Toolbar card
        VBox superpowersCard = new VBox(8);
        superpowersCard.setStyle("-fx-background-color: rgba(56, 189, 248, 0.06); -fx-background-radius: 10; -fx-border-color: rgba(56, 189, 248, 0.25); -fx-border-radius: 10; -fx-border-width: 1; -fx-padding: 10 12;");
        HBox spHeader = new HBox(6);
        spHeader.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        FontIcon spIco = FontIcon.of(Feather.ZAP, 12);
        spIco.setIconColor(Color.web("#38bdf8"));
        spIco.setMouseTransparent(true);
        Label spTitle = new Label("TOPOLOGY SUPERPOWERS");
        spTitle.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: #38bdf8; -fx-letter-spacing: 0.5px;");
        spHeader.getChildren().addAll(spIco, spTitle);

        HBox spButtons = new HBox(8);
        spButtons.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        // Decided once at render time and used for the button text, style, tooltip and icon. It is
        // true only when isolation is active and is centred on this very name.
        boolean isThisFocused = isIsolationActive && name.equals(isolatedResourceName);
        Button isolateBtn = new Button(isThisFocused ? "Exit Focus Mode" : "Focus Subgraph");
        isolateBtn.getStyleClass().add("topology-action-btn");
        isolateBtn.setStyle(isThisFocused
                ? "-fx-background-color: rgba(239, 68, 68, 0.16); -fx-text-fill: #ef4444; -fx-border-color: rgba(239, 68, 68, 0.40);"
                : "-fx-background-color: rgba(2, 132, 199, 0.14); -fx-text-fill: #0284c7; -fx-border-color: rgba(2, 132, 199, 0.35);");
        isolateBtn.setCursor(javafx.scene.Cursor.HAND);
        isolateBtn.setFocusTraversable(false);
        isolateBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create(isThisFocused ? "Exit Focus Mode and restore full graph view (Esc)" : "Isolate and highlight complete upstream and downstream routing path", isolateBtn));
        FontIcon isolateIco = FontIcon.of(isThisFocused ? Feather.EYE_OFF : Feather.EYE, 12);
        isolateIco.setIconColor(Color.web(isThisFocused ? "#ef4444" : "#0284c7"));
        isolateIco.setMouseTransparent(true);
        isolateBtn.setGraphic(isolateIco);
        // The state is rechecked when clicked: clicking the same focused resource clears
        // isolation, and in any other state it isolates this resource's subgraph.
        isolateBtn.setOnAction(e -> {
            if (isIsolationActive && name.equals(isolatedResourceName)) {
                clearSubgraphIsolation();
            } else {
                isolateSubgraph(kind, name);
            }
        });

        Button simBtn = new Button("Simulate Request");
        simBtn.getStyleClass().add("topology-action-btn");
        simBtn.setStyle("-fx-background-color: rgba(16, 185, 129, 0.14); -fx-text-fill: #059669; -fx-border-color: rgba(16, 185, 129, 0.35);");
        simBtn.setCursor(javafx.scene.Cursor.HAND);
        simBtn.setFocusTraversable(false);
        simBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Inject simulated packet flow across network hops", simBtn));
        FontIcon simIco = FontIcon.of(Feather.PLAY, 12);
        simIco.setIconColor(Color.web("#059669"));
        simIco.setMouseTransparent(true);
        simBtn.setGraphic(simIco);
        // Delegates to the request simulation with this render's kind and name.
        simBtn.setOnAction(e -> simulateHttpRequest(kind, name));

        spButtons.getChildren().addAll(isolateBtn, simBtn);
        superpowersCard.getChildren().addAll(spHeader, spButtons);

        // 4. Actions Toolbar row
        VBox opsSection = new VBox(6);
        Label opsHeader = new Label("CLUSTER OPERATIONS");
        opsHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 4 0 2 0;");

        javafx.scene.layout.FlowPane actionsRow = new javafx.scene.layout.FlowPane(6, 6);
        actionsRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        // The navigation button comes from the caller and keeps the caller's action. This method
        // only restyles it and replaces its tooltip and graphic, filling it with the resource
        // accent colour.
        navBtn.getStyleClass().add("topology-action-btn");
        navBtn.setStyle("-fx-background-color: " + color + "; -fx-text-fill: white; -fx-border-color: transparent;");
        navBtn.setCursor(javafx.scene.Cursor.HAND);
        navBtn.setFocusTraversable(false);
        navBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Navigate to " + kind + " table view", navBtn));
        FontIcon navIcon = FontIcon.of(Feather.EXTERNAL_LINK, 11);
        navIcon.setIconColor(Color.WHITE);
        navIcon.setMouseTransparent(true);
        navBtn.setGraphic(navIcon);

        Button yamlBtn = new Button("Live YAML");
        yamlBtn.getStyleClass().add("topology-action-btn");
        yamlBtn.setCursor(javafx.scene.Cursor.HAND);
        yamlBtn.setFocusTraversable(false);
        yamlBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Inspect and live-edit " + kind + " YAML", yamlBtn));
        FontIcon yamlIco = FontIcon.of(Feather.FILE_TEXT, 11);
        yamlIco.setMouseTransparent(true);
        yamlBtn.setGraphic(yamlIco);
        // The Live YAML dialog receives kind, name and namespace unchanged, including a null or
        // blank namespace.
        yamlBtn.setOnAction(e -> openYamlDialog(kind, name, namespace));

        Button describeBtn = new Button("Describe");
        describeBtn.getStyleClass().add("topology-action-btn");
        describeBtn.setCursor(javafx.scene.Cursor.HAND);
        describeBtn.setFocusTraversable(false);
        describeBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Run live kubectl describe " + kind.toLowerCase(), describeBtn));
        FontIcon descIcon = FontIcon.of(Feather.INFO, 11);
        descIcon.setMouseTransparent(true);
        describeBtn.setGraphic(descIcon);
        describeBtn.setOnAction(e -> {
            // The namespace flag carries its own trailing space and is empty for a null or blank
            // namespace, so kubectl falls back to its current namespace. For example, pod "web-1"
            // in "shop" runs "kubectl describe pod web-1 -n shop ".
            String nsFlag = namespace != null && !namespace.isBlank() ? "-n " + namespace + " " : "";
            TerminalDialog.open("Describe " + kind + " - " + name, "kubectl describe " + kind.toLowerCase() + " " + name + " " + nsFlag);
        });

        Button eventsBtn = new Button("Events");
        eventsBtn.getStyleClass().add("topology-action-btn");
        eventsBtn.setCursor(javafx.scene.Cursor.HAND);
        eventsBtn.setFocusTraversable(false);
        eventsBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Stream live events for " + name, eventsBtn));
        FontIcon evIcon = FontIcon.of(Feather.ACTIVITY, 11);
        evIcon.setMouseTransparent(true);
        eventsBtn.setGraphic(evIcon);
        eventsBtn.setOnAction(e -> {
            String nsFlag = namespace != null && !namespace.isBlank() ? "-n " + namespace + " " : "";
            // Events are filtered by involvedObject.name only, so objects of other kinds with the
            // same name also match. They are sorted oldest first by creation timestamp.
            TerminalDialog.open("Events - " + name, "kubectl get events --field-selector involvedObject.name=" + name + " " + nsFlag + "--sort-by=.metadata.creationTimestamp");
        });

        actionsRow.getChildren().addAll(navBtn, yamlBtn, describeBtn, eventsBtn);

        // Port forwarding is offered only for Service and Pod. The dialog gets an empty context
        // only when the supplier itself is null; otherwise it gets whatever the supplier returns.
        if (kind.equalsIgnoreCase("Service") || kind.equalsIgnoreCase("Pod")) {
            Button portFwdBtn = new Button("Port Forward");
            portFwdBtn.getStyleClass().add("topology-action-btn");
            portFwdBtn.setCursor(javafx.scene.Cursor.HAND);
            portFwdBtn.setFocusTraversable(false);
            portFwdBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Forward traffic to local port", portFwdBtn));
            FontIcon pfIcon = FontIcon.of(Feather.RADIO, 11);
            pfIcon.setMouseTransparent(true);
            portFwdBtn.setGraphic(pfIcon);
            portFwdBtn.setOnAction(e -> com.jalvezo.studio.view.component.dialog.PortForwardStartDialog.open(
                    kubectl, getContext != null ? getContext.get() : "", namespace));
            actionsRow.getChildren().add(portFwdBtn);
        }

        // Logs and exec are Pod-only and use the same namespace-flag rule as Describe and Events.
        if (kind.equalsIgnoreCase("Pod")) {
            Button logsBtn = new Button("Logs");
            logsBtn.getStyleClass().add("topology-action-btn");
            logsBtn.setCursor(javafx.scene.Cursor.HAND);
            logsBtn.setFocusTraversable(false);
            logsBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Stream live pod container logs", logsBtn));
            FontIcon logsIco = FontIcon.of(Feather.ALIGN_LEFT, 11);
            logsIco.setMouseTransparent(true);
            logsBtn.setGraphic(logsIco);
            logsBtn.setOnAction(e -> {
                String nsFlag = namespace != null && !namespace.isBlank() ? "-n " + namespace + " " : "";
                // Follows the log stream after printing the last 200 lines, in a terminal dialog
                // titled with the pod name.
                TerminalDialog.open("Pod Logs - " + name, "kubectl logs -f " + name + " " + nsFlag + "--tail=200");
            });
            actionsRow.getChildren().add(logsBtn);

            Button execBtn = new Button("Exec Shell");
            execBtn.getStyleClass().add("topology-action-btn");
            execBtn.setCursor(javafx.scene.Cursor.HAND);
            execBtn.setFocusTraversable(false);
            execBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Connect interactive pod shell", execBtn));
            FontIcon execIcon = FontIcon.of(Feather.TERMINAL, 11);
            execIcon.setMouseTransparent(true);
            execBtn.setGraphic(execIcon);
            execBtn.setOnAction(e -> {
                String nsFlag = namespace != null && !namespace.isBlank() ? "-n " + namespace + " " : "";
                // Opens an interactive sh session. The "--" separates kubectl flags from the
                // command run inside the container.
                TerminalDialog.open("Pod Shell - " + name, "kubectl exec -it " + name + " " + nsFlag + "-- sh");
            });
            actionsRow.getChildren().add(execBtn);
        }

        opsSection.getChildren().addAll(opsHeader, actionsRow);

        // 5. Interactive Connections section
        VBox connectionsSection = new VBox(6);
        // The connections section stays empty when the caller passes null or no chips. The
        // assembly step later checks for emptiness and leaves the section and its separator out.
        if (connectionChips != null && !connectionChips.isEmpty()) {
            Label connHeader = new Label("CONNECTED TOPOLOGY MESH (" + connectionChips.size() + ")");
            connHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 4 0 2 0;");
            VBox chipsContainer = new VBox(6);
            chipsContainer.getChildren().addAll(connectionChips);
            connectionsSection.getChildren().addAll(connHeader, chipsContainer);
        }

        // 6. Metadata Configurations Specs
        Label propsHeader = new Label("SPECIFICATIONS & METADATA");
        propsHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 4 0 2 0;");
        VBox propsContainer = new VBox(6);
        propsContainer.setPadding(new Insets(2, 0, 4, 0));
        // Unlike connectionChips, propRows must not be null, because addAll would throw. An empty
        // list still shows the header.
        propsContainer.getChildren().addAll(propRows);

        // Assemble master inspector container
        inspectorContent.getChildren().addAll(heroCard, superpowersCard, opsSection, new Separator());
        if (!connectionsSection.getChildren().isEmpty()) {
            inspectorContent.getChildren().addAll(connectionsSection, new Separator());
        }

        // 7. Mounted Volumes & ConfigMaps (Pod Only)
        javafx.scene.layout.VBox volumesSection = new javafx.scene.layout.VBox(6);
        volumesSection.setStyle("-fx-padding: 2 0 6 0;");
        // Volumes are built only for Pods. The loader is given the empty container to fill, and
        // the whole section is attached only in the Pod case below.
        if (kind.equalsIgnoreCase("Pod")) {
            HBox volHeaderBox = new HBox(6);
            volHeaderBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            FontIcon volHeaderIcon = FontIcon.of(Feather.DATABASE, 11);
            volHeaderIcon.setIconColor(Color.web("#a855f7"));
            Label volHeader = new Label("MOUNTED VOLUMES & CONFIGS");
            volHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");
            volHeaderBox.getChildren().addAll(volHeaderIcon, volHeader);

            javafx.scene.layout.VBox volContainer = new javafx.scene.layout.VBox(4);
            volumesSection.getChildren().addAll(volHeaderBox, volContainer);
            // The container is already inside volumesSection before loading starts, so rows the
            // loader adds appear in place once the section is attached.
            loadPodVolumesAndConfigs(name, namespace, volContainer);
        }

        // 8. Live Recent Events Timeline
        javafx.scene.layout.VBox eventsSection = new javafx.scene.layout.VBox(6);
        eventsSection.setStyle("-fx-padding: 4 0 8 0;");
        HBox evHeaderBox = new HBox(6);
        evHeaderBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        FontIcon evHeaderIcon = FontIcon.of(Feather.ACTIVITY, 11);
        evHeaderIcon.setIconColor(Color.web("#38bdf8"));
        Label eventsHeader = new Label("RECENT K8S EVENTS");
        eventsHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");
        evHeaderBox.getChildren().addAll(evHeaderIcon, eventsHeader);

        javafx.scene.layout.VBox eventsTimeline = new javafx.scene.layout.VBox(5);
        eventsSection.getChildren().addAll(evHeaderBox, eventsTimeline);
        // The events timeline is built and loaded for every kind. Like volumes, it is filled
        // through the container passed in rather than a return value.
        loadRecentEventsTimeline(name, namespace, eventsTimeline);

        // Specifications come after connections, even though they were built earlier, so the
        // connection mesh sits above the metadata rows.
        inspectorContent.getChildren().addAll(propsHeader, propsContainer);
        if (kind.equalsIgnoreCase("Pod")) {
            // Pods get a separator and the volumes section between the specifications and the
            // events. Other kinds go straight from specifications to events.
            inspectorContent.getChildren().addAll(new Separator(), volumesSection);
        }
        // The events section is always last, preceded by its own separator.
        inspectorContent.getChildren().addAll(new Separator(), eventsSection);
    }

}
