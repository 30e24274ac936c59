/*
 * Shows a Kubernetes traffic topology as four columns of cards: ingresses, services, endpoints and
 * pods, with KPI labels, health-filter toggles with counts, a canvas drawing and a minimap.
 * refresh() runs the four kubectl list calls in parallel for the supplied context and namespace.
 * It stores the results in the current* fields, then hands off to renderTopology on the JavaFX
 * thread. renderTopology applies the text needle and the active health filter to each resource
 * kind, rebuilds the columns and canvas, and reapplies isolation and focus state. A load sequence
 * counter makes sure that only the newest refresh writes results or resets the busy UI.
 */
package com.jalvezo.studio.view.modules.topology;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.common.VirtualLoadingOverlay;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;

public class TopologyResourceView extends BorderPane {

    private final KubectlFacade kubectl;
    /**
     * Read again on every refresh, so a change of context or namespace takes effect on the next
     * load. A null supplier or null value counts as blank.
     */
    private final Supplier<String> getContext;
    private final Supplier<String> getNamespace;

    private final TextField filterField = new TextField();
    /**
     * Lower-cased, trimmed filter text from the last render. It is kept so that state outside
     * renderTopology can see the needle currently applied.
     */
    private String currentFilterNeedle = "";

    private final Button refreshBtn = new Button("Refresh");
    /**
     * The node that the refresh animation rotates. It is reset to 0 degrees after the animation
     * stops, because stopping a RotateTransition leaves the node at whatever angle it had reached.
     */
    private final StackPane refreshGraphicBox = new StackPane(refreshIcon);
    private RotateTransition refreshBtnAnim;

    private final ProgressIndicator loadingIndicator = new ProgressIndicator();

    private final Label kpiIngressLabel = new Label("0 Ingresses");
    private final Label kpiServicesLabel = new Label("0 Services");
    private final Label kpiEndpointsLabel = new Label("0 Endpoints");
    private final Label kpiPodsLabel = new Label("0 Pods");

    private final VirtualLoadingOverlay virtualLoadingOverlay = new VirtualLoadingOverlay();
    /**
     * Each refresh takes the next value from this counter as its token. A completion whose token
     * no longer matches belongs to a superseded load and is dropped, so a slow old response cannot
     * overwrite newer data or hide the spinner of a load still in flight.
     */
    private final AtomicLong currentLoadSequence = new AtomicLong(0);

    private final VBox ingressCol = createColumn(1, "Ingresses", Feather.LOG_IN, "#0284c7");
    private final VBox servicesCol = createColumn(2, "Services", Feather.SHARE_2, "#3b82f6");
    private final VBox endpointsCol = createColumn(3, "Endpoints", Feather.GIT_BRANCH, "#06b6d4");
    private final VBox podsCol = createColumn(4, "Pods", Feather.BOX, "#10b981");

    /**
     * Cleared at the start of every render, together with the selected card, so no references to
     * cards from a previous render survive.
     */
    private final List<VBox> allPipelineCards = new ArrayList<>();
    private VBox selectedPipelineCard = null;

    // ── Health toggle filters ──────────────────────
    public enum HealthFilter { ALL, HEALTHY, WARNINGS, ERRORS, ORPHANED }
    /**
     * Chosen by the toggle buttons and read by every filter stage of renderTopology. ALL turns off
     * all health filtering.
     */
    private HealthFilter activeHealthFilter = HealthFilter.ALL;
    private final ToggleButton filterAllBtn = new ToggleButton("All");
    private final ToggleButton filterHealthyBtn = new ToggleButton("Healthy");
    private final ToggleButton filterWarnBtn = new ToggleButton("Warnings");
    private final ToggleButton filterErrBtn = new ToggleButton("Errors");
    private final ToggleButton filterOrphanBtn = new ToggleButton("Orphaned");
    /**
     * Persists across renders, so the isolation visuals are reapplied after every rebuild.
     */
    private boolean isIsolationActive = false;

    /**
     * Replaced wholesale by refresh() and read by renderTopology. A failed list call leaves an
     * empty list here rather than the previous data.
     */
    private List<IngressRow> currentIngresses = new ArrayList<>();
    private List<ServiceRow> currentServices = new ArrayList<>();
    private List<EndpointRow> currentEndpoints = new ArrayList<>();
    private List<PodRow> currentPods = new ArrayList<>();

    private void hideLoadingOverlay() {
        virtualLoadingOverlay.hide();
    }

    public void refresh() {
        updateContextBadge();
        // A context that is null or blank aborts the load before the counter is incremented, but
        // the context badge above has still been updated.
        String ctx = getContext != null && getContext.get() != null ? getContext.get() : "";
        String ns = getNamespace != null && getNamespace.get() != null ? getNamespace.get() : "";
        if (ctx.isBlank()) return;

        // The token is taken before any UI change, so overlapping refreshes both show the busy
        // state and only the last one clears it.
        long loadSeq = currentLoadSequence.incrementAndGet();
        loadingIndicator.setVisible(true);
        if (refreshBtnAnim != null) refreshBtnAnim.play();
        refreshBtn.setStyle("-fx-border-color: #38bdf8; -fx-text-fill: #38bdf8;");

        // A blank namespace is reported as "all namespaces". The same blank value is passed
        // unchanged to each list call.
        showLoadingOverlay("Mapping Mesh Topology", "Discovering Kubernetes ingresses, services, endpoints, and pods in " + (ns.isBlank() ? "all namespaces" : "ns: " + ns) + "...");

        // Each call's failure is turned into an empty list. One failing resource kind then renders
        // as zero items instead of failing allOf and blanking the whole view.
        var ingressFuture = kubectl.ingress.list(ctx, ns).exceptionally(ex -> Collections.emptyList());
        var servicesFuture = kubectl.services.list(ctx, ns).exceptionally(ex -> Collections.emptyList());
        var endpointsFuture = kubectl.endpoints.list(ctx, ns).exceptionally(ex -> Collections.emptyList());
        var podsFuture = kubectl.pods.list(ctx, ns).exceptionally(ex -> Collections.emptyList());

        CompletableFuture.allOf(ingressFuture, servicesFuture, endpointsFuture, podsFuture).thenAccept(v -> {
            // This check runs on the completion thread before the fields are assigned. A stale
            // load therefore never touches the current* lists, and it never resets the spinner
            // either.
            if (currentLoadSequence.get() != loadSeq) return;
            currentIngresses = ingressFuture.join();
            currentServices = servicesFuture.join();
            currentEndpoints = endpointsFuture.join();
            currentPods = podsFuture.join();

            // UI controls are only changed on the JavaFX application thread. Rendering uses the
            // filter field text as it is when this runnable executes.
            Platform.runLater(() -> {
                loadingIndicator.setVisible(false);
                if (refreshBtnAnim != null) {
                    refreshBtnAnim.stop();
                    refreshGraphicBox.setRotate(0);
                }
                refreshBtn.setStyle("");
                hideLoadingOverlay();
                renderTopology(filterField.getText());
            });
        }).exceptionally(ex -> {
            if (currentLoadSequence.get() == loadSeq) {
                Platform.runLater(() -> {
                    loadingIndicator.setVisible(false);
                    if (refreshBtnAnim != null) {
                        refreshBtnAnim.stop();
                        refreshGraphicBox.setRotate(0);
                    }
                    refreshBtn.setStyle("");
                    hideLoadingOverlay();
                });
            }
            return null;
        });
    }

    private void renderTopology(String filter) {
        allPipelineCards.clear();
        selectedPipelineCard = null;
        // A null filter becomes an empty needle, which matches everything. For example, "  Web "
        // becomes "web".
        String needle = filter != null ? filter.trim().toLowerCase(Locale.ROOT) : "";

        currentFilterNeedle = needle;

        // Evaluate health counts before structural filters apply for filter button badges
        long healthyPodCount = currentPods.stream().filter(p -> {
            String status = p.statusProperty().get();
            String restarts = p.restartsProperty().get();
            // A pod counts as healthy if it is Running and its restarts are null, blank or "0". A
            // Running pod with restarts "3" goes to warnings instead.
            return "Running".equalsIgnoreCase(status) && (restarts == null || "0".equals(restarts) || restarts.isBlank());
        }).count();

        long warnPodCount = currentPods.stream().filter(p -> {
            String status = p.statusProperty().get();
            String restarts = p.restartsProperty().get();
            return "Running".equalsIgnoreCase(status) && restarts != null && !"0".equals(restarts) && !restarts.isBlank();
        }).count();

        long errorPodCount = currentPods.stream().filter(p -> {
            String status = p.statusProperty().get();
            // A pod with a null status is counted nowhere. A Completed pod is not an error here,
            // and it is not counted as healthy or warning either.
            return status != null && !"Running".equalsIgnoreCase(status) && !"Completed".equalsIgnoreCase(status);
        }).count();

        long orphanEndpointCount = currentEndpoints.stream().filter(e -> {
            String endpointText = e.endpointsProperty().get();
            String ready = e.readyProperty().get();
            return endpointText == null || endpointText.isBlank() || "0".equals(ready) || "<none>".equals(endpointText);
        }).count();

        filterAllBtn.setText("All (" + (currentIngresses.size() + currentServices.size() + currentEndpoints.size() + currentPods.size()) + ")");
        filterHealthyBtn.setText("Healthy (" + healthyPodCount + ")");
        filterWarnBtn.setText("Warnings (" + warnPodCount + ")");
        filterErrBtn.setText("Errors (" + errorPodCount + ")");
        filterOrphanBtn.setText("Orphaned (" + orphanEndpointCount + ")");

        List<PodRow> pods = currentPods.stream()
                .filter(p -> needle.isEmpty() || (p.name() != null && p.name().toLowerCase().contains(needle)) || (p.statusProperty().get() != null && p.statusProperty().get().toLowerCase().contains(needle)))
                .filter(p -> {
                    String status = p.statusProperty().get();
                    String restarts = p.restartsProperty().get();
                    // For the pod list, Completed counts as running. A Completed pod with no
                    // restarts therefore passes HEALTHY, even though the Healthy badge count
                    // leaves it out.
                    boolean isRunning = "Running".equalsIgnoreCase(status) || "Completed".equalsIgnoreCase(status);
                    boolean hasRestarts = restarts != null && !"0".equals(restarts) && !restarts.isBlank();
                    return switch (activeHealthFilter) {
                        case ALL -> true;
                        case HEALTHY -> isRunning && !hasRestarts;
                        case WARNINGS -> isRunning && hasRestarts;
                        case ERRORS -> !isRunning;
                        // Orphan status is defined only for services and endpoints, so the
                        // ORPHANED filter hides every pod.
                        case ORPHANED -> false;
                    };
                })
                .toList();

        // Holds lower-cased service names that the service and endpoint filters match against. It
        // stays empty under ALL. Under WARNINGS or ERRORS it holds the services backing the pods
        // that passed the filter.
        Set<String> problemServiceNames = new HashSet<>();
        if (activeHealthFilter != HealthFilter.ALL) {
            for (PodRow pod : pods) {
                for (ServiceRow s : findServicesForPod(pod.name())) {
                    if (s.name() != null) problemServiceNames.add(s.name().toLowerCase());
                }
            }
            // Under ORPHANED the pod list is empty, so only the two loops below add names.
            if (activeHealthFilter == HealthFilter.ORPHANED) {
                for (EndpointRow ep : currentEndpoints) {
                    String endpointText = ep.endpointsProperty().get();
                    String ready = ep.readyProperty().get();
                    if (endpointText == null || endpointText.isBlank() || "0".equals(ready) || "<none>".equals(endpointText)) {
                        if (ep.nameProperty().get() != null) problemServiceNames.add(ep.nameProperty().get().toLowerCase());
                    }
                }
                for (ServiceRow s : currentServices) {
                    List<EndpointRow> eps = findEndpointsForService(s.name());
                    // Only the first endpoint record found for the service is examined. A service
                    // with no endpoint record at all is treated as orphaned.
                    if (eps.isEmpty() || eps.get(0).endpointsProperty().get() == null || eps.get(0).endpointsProperty().get().isBlank() || "<none>".equals(eps.get(0).endpointsProperty().get())) {
                        if (s.name() != null) problemServiceNames.add(s.name().toLowerCase());
                    }
                }
            }
        }

        List<ServiceRow> services = currentServices.stream()
                .filter(service -> needle.isEmpty() || (service.name() != null && service.name().toLowerCase().contains(needle)) || (service.portsProperty().get() != null && service.portsProperty().get().toLowerCase().contains(needle)))
                .filter(service -> {
                    // ORPHANED and HEALTHY decide from the service's own backends. The remaining
                    // filters keep a service only if it backs one of the filtered pods.
                    if (activeHealthFilter == HealthFilter.ALL) return true;
                    if (activeHealthFilter == HealthFilter.ORPHANED) {
                        List<EndpointRow> backends = findEndpointsForService(service.name());
                        return backends.isEmpty() || backends.get(0).endpointsProperty().get() == null || backends.get(0).endpointsProperty().get().isBlank() || "<none>".equals(backends.get(0).endpointsProperty().get());
                    }
                    if (activeHealthFilter == HealthFilter.HEALTHY) {
                        List<EndpointRow> backends = findEndpointsForService(service.name());
                        boolean noBackends = backends.isEmpty() || backends.get(0).endpointsProperty().get() == null || backends.get(0).endpointsProperty().get().isBlank() || "<none>".equals(backends.get(0).endpointsProperty().get());
                        return !noBackends;
                    }
                    return service.name() != null && problemServiceNames.contains(service.name().toLowerCase());
                })
                .toList();

        List<EndpointRow> endpoints = currentEndpoints.stream()
                .filter(e -> needle.isEmpty() || (e.nameProperty().get() != null && e.nameProperty().get().toLowerCase().contains(needle)) || (e.endpointsProperty().get() != null && e.endpointsProperty().get().toLowerCase().contains(needle)))
                .filter(e -> {
                    String endpointText = e.endpointsProperty().get();
                    String ready = e.readyProperty().get();
                    // Unlike the service check, a ready value of "0" also counts as having no
                    // targets here.
                    boolean noTargets = "0".equals(ready) || endpointText == null || endpointText.isBlank() || "<none>".equals(endpointText);
                    if (activeHealthFilter == HealthFilter.ALL) return true;
                    if (activeHealthFilter == HealthFilter.ORPHANED) return noTargets;
                    if (activeHealthFilter == HealthFilter.HEALTHY) return !noTargets;
                    // Endpoints objects share their Service's name, so this keeps the endpoints of
                    // the services collected for the filtered pods.
                    return e.nameProperty().get() != null && problemServiceNames.contains(e.nameProperty().get().toLowerCase());
                })
                .toList();

        List<IngressRow> ingresses = currentIngresses.stream()
                .filter(i -> needle.isEmpty() || i.nameProperty().get().toLowerCase().contains(needle) || i.hostsProperty().get().toLowerCase().contains(needle))
                .filter(i -> {
                    if (activeHealthFilter == HealthFilter.ALL) return true;
                    List<ServiceRow> sList = findServicesForIngress(i.nameProperty().get());
                    // Keeps an ingress if any service it routes to is in the orphan set.
                    if (activeHealthFilter == HealthFilter.ORPHANED) {
                        return sList.stream().anyMatch(s -> problemServiceNames.contains(s.name().toLowerCase()));
                    }
                    // WARNINGS, ERRORS and HEALTHY never hide an ingress.
                    return true;
                })
                .toList();

        kpiIngressLabel.setText(ingresses.size() + " Ingresses");
        kpiServicesLabel.setText(services.size() + " Services");
        kpiEndpointsLabel.setText(endpoints.size() + " Endpoints");
        // This KPI treats only Running as healthy and counts over the filtered pods. For example,
        // two Running pods and one Completed pod give "3 Pods (2/3 Healthy)".
        long healthyPods = pods.stream().filter(p -> p.statusProperty().get().equalsIgnoreCase("Running")).count();
        kpiPodsLabel.setText(pods.size() + " Pods (" + healthyPods + "/" + pods.size() + " Healthy)");

        // Populate each column with its resource cards
        populateColumn(ingressCol, "Ingresses", ingresses.size(), ingresses, this::createIngressCard);
        // Each column receives its filtered list and its count, so the headers match the KPI
        // labels above.
        populateColumn(servicesCol, "Services", services.size(), services, this::createServiceCard);
        populateColumn(endpointsCol, "Endpoints", endpoints.size(), endpoints, this::createEndpointCard);
        populateColumn(podsCol, "Pods", pods.size(), pods, this::createPodCard);

        // Redraw the canvas topology for the filtered resources
        renderCanvasTopology(ingresses, services, endpoints, pods);

        // Re-apply isolation visuals when subgraph isolation is on
        if (isIsolationActive) {
            // Runs after the columns and canvas are redrawn, so the isolation styling applies to
            // what this render just produced.
            applySubgraphIsolationVisuals();
        }

        // Refresh the focus buttons on every card
        updateAllCardFocusButtons();

        // Drawn last, after filtering, population, isolation and focus updates, so the minimap
        // reflects the final state of this render.
        redrawMinimap();
    }
}
