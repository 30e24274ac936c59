/*
 * Builds the inspector side of a topology view, linking ingresses, services, endpoints and pods by
 * name and drawing the cards that let a user move between them. The find methods search the
 * current resource lists, trying direct name or owner matches before falling back through the
 * neighbouring stage. The getLineage methods combine those lookups into one set of names that
 * highlightPipelineLineage compares against each pipeline card's user data. showEmptyInspector
 * resets the shared selection state and rebuilds the inspector with one overview card per stage,
 * made by the chip and card builders.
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
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * BorderPane whose selection, highlight and lookup state is held in the fields below and shared by
 * every method.
 */
public class TopologyResourceView extends BorderPane {

    /**
     * Content area of the inspector, cleared and refilled each time showEmptyInspector runs.
     */
    private final VBox inspectorContent = new VBox(10.0);


    /**
     * Name of the selected resource, reset to empty when nothing is selected.
     */
    private String currentSelectedName = "";
    /**
     * Canvas card that carries the "selected" style class, kept so the class can be removed when
     * the selection is cleared.
     */
    private Node selectedCanvasCard = null;
    /**
     * Pipeline cards that highlightPipelineLineage restyles, each matched by the string form of
     * its user data.
     */
    private final List<VBox> allPipelineCards = new ArrayList<>();
    private final HBox lineageBanner = new HBox(8.0);
    /**
     * While true, highlighting leaves each card's opacity as it is instead of resetting it to 1.0.
     */
    private boolean isIsolationActive = false;
    /**
     * Resource lists searched by all the find methods; their sizes become the counts on the stage
     * overview cards.
     */
    private List<IngressRow> currentIngresses = new ArrayList<>();
    private List<ServiceRow> currentServices = new ArrayList<>();
    private List<EndpointRow> currentEndpoints = new ArrayList<>();
    private List<PodRow> currentPods = new ArrayList<>();


    /**
     * Pods keyed by pod name, used to look up a pod's owner when starting from a pod name.
     */
    private final Map<String, PodRow> podRowMap = new HashMap<>();

    /**
     * Returns the services behind an endpoint name, or an empty list for a null or blank name.
     */
    private List<ServiceRow> findServicesForEndpoint(String epName) {
        if (epName == null || epName.isBlank()) return List.of();

        // Case-insensitive exact name matches win, so an endpoint "Web" maps only to service "web"
        // even if isMatch would also accept "web-admin".
        List<ServiceRow> exact = currentServices.stream()
                .filter(s -> s.name().equalsIgnoreCase(epName))
                .toList();
        if (!exact.isEmpty()) return exact;

        // With no exact match, any service that isMatch accepts is returned, with the endpoint
        // name as the first argument.
        List<ServiceRow> fuzzy = currentServices.stream()
                .filter(s -> isMatch(epName, s.name()))
                .toList();

        return fuzzy.stream().distinct().toList();
    }

    /**
     * Returns the pods of a service, or an empty list for a null or blank name.
     */
    private List<PodRow> findPodsForService(String svcName) {
        if (svcName == null || svcName.isBlank()) return List.of();

        // Direct name or owner match first
        List<PodRow> matches = currentPods.stream()
                .filter(p -> isMatch(svcName, p.name()) || (p.owner() != null && isMatch(svcName, p.owner())))
                .distinct()
                .toList();
        if (!matches.isEmpty()) return matches;

        // Otherwise resolve through the service's endpoints
        for (EndpointRow ep : findEndpointsForService(svcName)) {
            // Only the first endpoint whose name matches pods by name or owner contributes; later
            // endpoints are not searched.
            List<PodRow> epPods = currentPods.stream()
                    .filter(p -> isMatch(ep.nameProperty().get(), p.name()) ||
                            (p.owner() != null && isMatch(ep.nameProperty().get(), p.owner())))
                    .distinct()
                    .toList();
            if (!epPods.isEmpty()) return epPods;
        }

        return List.of();
    }

    /**
     * Same two-step search as findPodsForService, but the fallback goes through services instead
     * of endpoints.
     */
    private List<PodRow> findPodsForEndpoint(String epName) {
        if (epName == null || epName.isBlank()) return List.of();

        List<PodRow> matches = currentPods.stream()
                .filter(p -> isMatch(epName, p.name()) ||
                        (p.owner() != null && isMatch(epName, p.owner())))
                .distinct()
                .toList();
        if (!matches.isEmpty()) return matches;

        // Otherwise resolve through the services backing this endpoint
        for (ServiceRow s : findServicesForEndpoint(epName)) {
            List<PodRow> sPods = findPodsForService(s.name());
            if (!sPods.isEmpty()) return sPods;
        }

        return List.of();
    }

    /**
     * Finds endpoints for a pod by its name and, when the pod is in podRowMap, by its owner name.
     */
    private List<EndpointRow> findEndpointsForPod(String podName) {
        if (podName == null || podName.isBlank()) return List.of();

        PodRow pod = podRowMap.get(podName);
        // A pod missing from podRowMap has no owner, so only its own name is tried.
        String owner = pod != null ? pod.owner() : null;

        List<EndpointRow> matches = currentEndpoints.stream()
                .filter(e -> isMatch(e.nameProperty().get(), podName) ||
                        (owner != null && isMatch(e.nameProperty().get(), owner)))
                .distinct()
                .toList();
        if (!matches.isEmpty()) return matches;

        // Otherwise collect the endpoints of the services selecting this pod
        List<ServiceRow> svcs = findServicesForPod(podName);
        // The fallback merges the endpoints of every matching service and removes duplicates,
        // unlike the other fallbacks, which stop at the first non-empty result.
        return svcs.stream()
                .flatMap(s -> findEndpointsForService(s.name()).stream())
                .distinct()
                .toList();
    }

    /**
     * Finds services for a pod, calling isMatch with the service name first and the pod or owner
     * name second.
     */
    private List<ServiceRow> findServicesForPod(String podName) {
        if (podName == null || podName.isBlank()) return List.of();

        PodRow pod = podRowMap.get(podName);
        String owner = pod != null ? pod.owner() : null;

        // Direct name or owner match first
        List<ServiceRow> matches = currentServices.stream()
                .filter(s -> isMatch(s.name(), podName) || (owner != null && isMatch(s.name(), owner)))
                .distinct()
                .toList();
        if (!matches.isEmpty()) return matches;

        // Otherwise resolve through endpoints matching the pod
        for (EndpointRow ep : currentEndpoints) {
            if (isMatch(ep.nameProperty().get(), podName) || (owner != null && isMatch(ep.nameProperty().get(), owner))) {
                List<ServiceRow> epSvcs = findServicesForEndpoint(ep.nameProperty().get());
                if (!epSvcs.isEmpty()) return epSvcs;
            }
        }

        return List.of();
    }




    /**
     * Collects the names of services, endpoints and pods downstream of an ingress; the ingress
     * name itself is not added.
     */
    private Set<String> getLineageForIngress(String ingName) {
        // Names of every kind go into one set, so a service and an endpoint both named "web"
        // become a single entry that highlights every card whose user data is "web".
        Set<String> set = new HashSet<>();
        List<ServiceRow> svcs = findServicesForIngress(ingName);
        for (ServiceRow s : svcs) {
            set.add(s.name());
            for (EndpointRow ep : findEndpointsForService(s.name())) {
                set.add(ep.nameProperty().get());
                for (PodRow pod : findPodsForEndpoint(ep.nameProperty().get())) {
                    set.add(pod.name());
                }
            }
            // Pods are gathered both through each endpoint and directly from the service, because
            // either lookup can come back empty.
            for (PodRow pod : findPodsForService(s.name())) {
                set.add(pod.name());
            }
        }
        return set;
    }

    /**
     * Collects ingresses upstream and endpoints and pods downstream of a service, leaving out the
     * service's own name.
     */
    private Set<String> getLineageForService(String svcName) {
        Set<String> set = new HashSet<>();
        for (IngressRow ing : findIngressesForService(svcName)) {
            set.add(ing.nameProperty().get());
        }
        for (EndpointRow ep : findEndpointsForService(svcName)) {
            set.add(ep.nameProperty().get());
            for (PodRow pod : findPodsForEndpoint(ep.nameProperty().get())) {
                set.add(pod.name());
            }
        }
        for (PodRow pod : findPodsForService(svcName)) {
            set.add(pod.name());
        }
        return set;
    }

    /**
     * Collects services and their ingresses upstream of an endpoint, plus its pods.
     */
    private Set<String> getLineageForEndpoint(String epName) {
        Set<String> set = new HashSet<>();
        List<ServiceRow> svcs = findServicesForEndpoint(epName);
        for (ServiceRow s : svcs) {
            set.add(s.name());
            for (IngressRow ing : findIngressesForService(s.name())) {
                set.add(ing.nameProperty().get());
            }
        }
        for (PodRow pod : findPodsForEndpoint(epName)) {
            set.add(pod.name());
        }
        return set;
    }

    /**
     * Collects endpoints, services and ingresses upstream of a pod; the set holds no pod names.
     */
    private Set<String> getLineageForPod(String podName) {
        Set<String> set = new HashSet<>();
        for (EndpointRow ep : findEndpointsForPod(podName)) {
            set.add(ep.nameProperty().get());
        }
        List<ServiceRow> svcs = findServicesForPod(podName);
        for (ServiceRow s : svcs) {
            set.add(s.name());
            for (IngressRow ing : findIngressesForService(s.name())) {
                set.add(ing.nameProperty().get());
            }
            // Endpoints of each service are added too, covering ones that findEndpointsForPod did
            // not match directly.
            for (EndpointRow ep : findEndpointsForService(s.name())) {
                set.add(ep.nameProperty().get());
            }
        }
        return set;
    }




    /**
     * A null activeName clears every highlight; otherwise each card is marked as active, related
     * or plain.
     */
    private void highlightPipelineLineage(String activeName, Set<String> relatedNames, String accentColor) {
        if (activeName == null) {
            // Clear all highlighting
            for (VBox card : allPipelineCards) {
                card.setOpacity(1.0);
                // All three style classes are removed, so no highlight survives from an earlier
                // call.
                card.getStyleClass().removeAll("pipeline-card-active", "pipeline-card-related", "pipeline-card-dimmed");
                card.setEffect(null);
            }
            return;
        }

        for (VBox card : allPipelineCards) {
            // Cards without user data are compared as an empty string, so they are only related
            // when the set contains "".
            String cardName = card.getUserData() != null ? card.getUserData().toString() : "";
            card.getStyleClass().removeAll("pipeline-card-active", "pipeline-card-related", "pipeline-card-dimmed");

            // In isolation mode opacity is left unchanged so it is not reset to 1.0 here.
            if (!isIsolationActive) {
                card.setOpacity(1.0);
            }

            if (activeName.equals(cardName)) {

                card.getStyleClass().add("pipeline-card-active");
                // The active card gets a 10 px shadow in the accent color at half opacity, or in a
                // default blue when no accent is passed.
                card.setEffect(new DropShadow(10, Color.web(accentColor != null ? accentColor : "#3b82f6", 0.5)));
            } else if (relatedNames != null && relatedNames.contains(cardName)) {

                card.getStyleClass().add("pipeline-card-related");
                card.setEffect(new DropShadow(6, Color.web("#38bdf8", 0.35)));
            } else {

                // Cards that are neither active nor related lose any shadow left over from an
                // earlier highlight.
                card.setEffect(null);
            }
        }
    }


    /**
     * Builds a clickable chip for a connected resource, with an optional status badge and a
     * callback run on click.
     */
    private Node createConnectionChip(String name, String kind, Feather icon, String color, String statusBadge, String statusColor, Runnable onClick) {
        HBox card = new HBox(8.0);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(6.0, 10.0, 6.0, 10.0));
        card.setCursor(Cursor.HAND);
        card.getStyleClass().add("topology-connection-card");

        // The color is joined to two-digit hex alpha suffixes such as "44", so it must be
        // six-digit #rrggbb; "#3b82f6" + "44" gives "#3b82f644", about 27% opacity.
        String baseStyle = "-fx-background-color: -color-panel; -fx-border-color: " + color + "44; -fx-border-left-color: " + color + "; -fx-border-left-width: 3.5; -fx-border-radius: 8; -fx-background-radius: 8; -fx-border-width: 1; -fx-cursor: hand; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 4, 0.1, 0, 1);";
        String hoverStyle = "-fx-background-color: -color-hover-bg; -fx-border-color: " + color + "; -fx-border-left-color: " + color + "; -fx-border-left-width: 3.5; -fx-border-radius: 8; -fx-background-radius: 8; -fx-border-width: 1; -fx-cursor: hand; -fx-effect: dropshadow(gaussian, " + color + "44, 8, 0.2, 0, 2);";
        card.setStyle(baseStyle);

        StackPane icoWrap = new StackPane();
        icoWrap.setPrefSize(22.0, 22.0);
        icoWrap.setMaxSize(22.0, 22.0);

        icoWrap.setStyle("-fx-background-color: " + color + "20; -fx-background-radius: 11;");
        FontIcon ico = FontIcon.of(icon, 11);
        ico.setIconColor(Color.web(color));
        icoWrap.getChildren().add(ico);
        // The icon, text, badge and arrow ignore the mouse, so clicks and hover always reach the
        // card itself.
        icoWrap.setMouseTransparent(true);

        VBox textBox = new VBox(1.0);
        HBox.setHgrow(textBox, Priority.ALWAYS);
        textBox.setMouseTransparent(true);

        Label kindLbl = new Label(kind.toUpperCase());
        kindLbl.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: " + color + "; -fx-letter-spacing: 0.5px;");

        Label nameLbl = new Label(name);
        nameLbl.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: -color-text;");

        textBox.getChildren().addAll(kindLbl, nameLbl);
        card.getChildren().addAll(icoWrap, textBox);

        if (statusBadge != null && !statusBadge.isBlank()) {
            Label badge = new Label(statusBadge);
            // With no status color the badge uses a default green, which also sets the tints of
            // its background and border.
            String sc = statusColor != null ? statusColor : "#10b981";
            badge.setStyle("-fx-font-size: 9px; -fx-font-weight: 800; -fx-text-fill: " + sc + "; -fx-background-color: " + sc + "18; -fx-padding: 2 6; -fx-background-radius: 4; -fx-border-color: " + sc + "40; -fx-border-radius: 4;");
            badge.setMouseTransparent(true);
            card.getChildren().add(badge);
        }

        Label jumpArrow = new Label("➔");
        jumpArrow.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-muted; -fx-font-weight: 800;");
        jumpArrow.setMouseTransparent(true);
        card.getChildren().add(jumpArrow);

        TooltipSupport.install(card, "Jump to connected " + kind + ": " + name);

        card.setOnMouseClicked(e -> {
            // Consuming the click stops it from reaching the parent containers, so selecting a
            // chip does not also trigger their click handlers.
            e.consume();
            if (onClick != null) onClick.run();
        });

        // Hover switches between the two inline style strings built above, so any other inline
        // style set on the card is replaced.
        card.setOnMouseEntered(e -> card.setStyle(hoverStyle));
        card.setOnMouseExited(e -> card.setStyle(baseStyle));

        return card;
    }


    /**
     * Shorthand for a chip with no status badge.
     */
    private Node createConnectionChip(String name, String kind, Feather icon, String color, Runnable onClick) {
        return createConnectionChip(name, kind, icon, color, null, null, onClick);
    }



    /**
     * Clears the selection and the lineage highlight, then fills the inspector with a header and
     * four stage overview cards.
     */
    private void showEmptyInspector() {

        currentSelectedName = "";
        highlightNodeConnections(null);
        // The "selected" class is removed before the reference is dropped; otherwise that card
        // would stay styled as selected.
        if (selectedCanvasCard != null) {
            selectedCanvasCard.getStyleClass().remove("selected");
            selectedCanvasCard = null;
        }
        lineageBanner.setVisible(false);
        // Making the banner unmanaged as well as hidden means it takes no layout space.
        lineageBanner.setManaged(false);

        // Old inspector content is removed first, so calling this twice does not add the cards
        // twice.
        inspectorContent.getChildren().clear();
        inspectorContent.setAlignment(Pos.TOP_LEFT);


        VBox headerCard = new VBox(8.0);
        headerCard.setAlignment(Pos.CENTER);
        headerCard.setStyle("-fx-background-color: -color-panel; -fx-background-radius: 10; -fx-border-color: -color-border; -fx-border-radius: 10; -fx-border-width: 1; -fx-padding: 16 12;");


        StackPane iconCircle = new StackPane();
        iconCircle.setPrefSize(42.0, 42.0);
        iconCircle.setMaxSize(42.0, 42.0);
        iconCircle.setStyle("-fx-background-color: rgba(56, 189, 248, 0.12); -fx-background-radius: 21;");
        FontIcon crosshair = FontIcon.of(Feather.COMPASS, 20);
        crosshair.setIconColor(Color.web("#38bdf8"));
        iconCircle.getChildren().add(crosshair);

        Label emptyTitle = new Label("Topology Inspector");
        emptyTitle.setStyle("-fx-font-weight: 900; -fx-font-size: 13.5px; -fx-text-fill: -color-text;");

        Label emptyDesc = new Label("Select any resource node in the canvas, or explore an entire pipeline stage below:");
        emptyDesc.setWrapText(true);
        emptyDesc.setAlignment(Pos.CENTER);
        emptyDesc.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-muted; -fx-text-alignment: center; -fx-line-spacing: 1.5px;");

        headerCard.getChildren().addAll(iconCircle, emptyTitle, emptyDesc);


        Label stagesHeader = new Label("EXPLORE ARCHITECTURE STAGES");
        stagesHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 8 0 2 0;");

        VBox stageList = new VBox(8.0);
        // Counts are the list sizes at the moment this runs; the cards show the same numbers until
        // the inspector is rebuilt.
        stageList.getChildren().addAll(
                createStageOverviewCard(1, "Stage 1: Ingress Gateways", "External traffic & routing", Feather.LOG_IN, "#0284c7", currentIngresses.size(), () -> inspectStage(1)),
                createStageOverviewCard(2, "Stage 2: Cluster Services", "Internal virtual IPs & L4", Feather.SHARE_2, "#3b82f6", currentServices.size(), () -> inspectStage(2)),
                createStageOverviewCard(3, "Stage 3: Network Endpoints", "Pod IP resolution slices", Feather.GIT_BRANCH, "#06b6d4", currentEndpoints.size(), () -> inspectStage(3)),
                createStageOverviewCard(4, "Stage 4: Workload Pods", "Application containers", Feather.BOX, "#10b981", currentPods.size(), () -> inspectStage(4))
        );

        inspectorContent.getChildren().addAll(headerCard, stagesHeader, stageList);
    }


    /**
     * Builds one stage row showing an icon, a title with a node-count pill, a subtitle and a
     * chevron, which runs onInspect when clicked.
     */
    private Node createStageOverviewCard(int stageNumber, String title, String subtitle, Feather icon, String color, int count, Runnable onInspect) {
        HBox card = new HBox(10.0);
        card.setAlignment(Pos.CENTER_LEFT);
        card.getStyleClass().add("topology-stage-overview-card");
        // The inline style adds only the colored left border; the rest of the look comes from the
        // style class.
        card.setStyle("-fx-border-left-color: " + color + "; -fx-border-left-width: 3.5;");

        StackPane icoWrap = new StackPane();
        icoWrap.setPrefSize(28.0, 28.0);
        icoWrap.setMaxSize(28.0, 28.0);
        icoWrap.setStyle("-fx-background-color: " + color + "20; -fx-background-radius: 6;");
        FontIcon ico = FontIcon.of(icon, 13);
        ico.setIconColor(Color.web(color));
        icoWrap.getChildren().add(ico);

        VBox text = new VBox(2.0);
        text.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(text, Priority.ALWAYS);

        HBox topRow = new HBox(6.0);
        topRow.setAlignment(Pos.CENTER_LEFT);

        Label titleLbl = new Label(title);
        titleLbl.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 800; -fx-text-fill: -color-text;");

        // Only a count of exactly 1 is singular: 1 gives "1 node" and 0 gives "0 nodes".
        Label countPill = new Label(count + (count == 1 ? " node" : " nodes"));
        countPill.setStyle("-fx-background-color: " + color + "18; -fx-text-fill: " + color + "; -fx-font-size: 9px; -fx-font-weight: 800; -fx-padding: 1 5; -fx-background-radius: 4;");
        topRow.getChildren().addAll(titleLbl, countPill);

        Label subLbl = new Label(subtitle);
        subLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");

        text.getChildren().addAll(topRow, subLbl);

        FontIcon arrow = FontIcon.of(Feather.CHEVRON_RIGHT, 12);
        arrow.setIconColor(Color.web("#94a3b8"));

        card.getChildren().addAll(icoWrap, text, arrow);
        TooltipSupport.install(card, "Inspect " + title + " (" + count + " nodes)");

        card.setOnMouseClicked(e -> {
            // The click is consumed as in the connection chips, so parent containers do not also
            // handle it.
            e.consume();
            if (onInspect != null) onInspect.run();
        });
        return card;
    }


}
