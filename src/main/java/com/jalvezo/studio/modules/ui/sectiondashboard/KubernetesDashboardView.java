/*
 * Builds a scrollable JavaFX Kubernetes overview that loads a DashboardSnapshot through
 * DashboardService and fills six KPI cards, four context tiles, six charts with their summaries,
 * several detail panels and navigation links. The constructor creates every node once, and each
 * later refresh() only replaces their contents, so the layout stays fixed while data changes.
 * refresh() starts an asynchronous load for the current context and namespace, and it folds calls
 * that arrive during a load into one follow-up. A finished load renders on the JavaFX thread
 * through render, renderUnavailableCluster or renderLoadError.
 */
package com.jalvezo.studio.modules.ui.sectiondashboard;

import com.jalvezo.studio.modules.ui.dashboard.StatCard;
import com.jalvezo.studio.modules.ui.dashboard.model.DashboardSnapshot;
import com.jalvezo.studio.modules.ui.dashboard.model.ResourceUsageSnapshot;
import com.jalvezo.studio.modules.ui.dashboard.service.DashboardService;
import com.jalvezo.studio.modules.ui.groupdashboard.model.GroupDashboardSnapshot;
import com.jalvezo.studio.service.KubectlService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;

/**
 * A StackPane holding one scrollable column. Callers build it once and call refresh() whenever the
 * kubectl context or namespace changes.
 */
public final class KubernetesDashboardView extends StackPane {

    /**
     * Built by the constructor from the given KubectlService. It is the only source of snapshots
     * for this view.
     */
    private final DashboardService service;
    /**
     * Read again on every refresh() call, so a context change shows up on the next load without
     * rebuilding the view.
     */
    private final Supplier<String> contextSupplier;
    private final Supplier<String> namespaceSupplier;
    /**
     * Receives a dashboard key such as "WorkloadsDashboard" when a quick-link button is used; the
     * view never navigates by itself.
     */
    private final Consumer<String> onNavigate;

    private final Label subtitleLabel = new Label();
    /**
     * Starts as "Loading" with the neutral tone, and applyStatus rewrites both its text and its
     * tone on each render.
     */
    private final Label statusBadge = DashboardSupport.badge("Loading", "neutral");

    /**
     * Filled with exactly six cards by kpiGrid during construction; setMetric reaches them by
     * index 0 to 5, in grid reading order.
     */
    private final List<StatCard> metricCards = new ArrayList<>();
    /**
     * Holds the four context tiles, which are replaced as a group on every render.
     */
    private final FlowPane contextRow = DashboardSupport.tilePane();
    private final PieChart podHealthChart = DashboardSupport.pieChart();
    private final BarChart<String, Number> workloadChart = DashboardSupport.barChart();
    private final PieChart nodeReadinessChart = DashboardSupport.pieChart();
    private final BarChart<String, Number> resourcePressureChart = DashboardSupport.barChart();
    private final BarChart<String, Number> platformChart = DashboardSupport.barChart();
    private final PieChart controllerMixChart = DashboardSupport.pieChart();
    private final FlowPane podHealthSummary = DashboardSupport.chartSummaryPane();
    private final FlowPane workloadSummary = DashboardSupport.chartSummaryPane();
    private final FlowPane nodeReadinessSummary = DashboardSupport.chartSummaryPane();
    private final FlowPane resourcePressureSummary = DashboardSupport.chartSummaryPane();
    private final FlowPane platformSummary = DashboardSupport.chartSummaryPane();
    private final FlowPane controllerMixSummary = DashboardSupport.chartSummaryPane();
    /**
     * The posture, resource, workload and top-consumer boxes are containers whose children are
     * swapped on each render; their panels are built once in the constructor.
     */
    private final VBox postureBox = new VBox(10);
    private final VBox resourceBox = new VBox(12);
    private final VBox workloadBox = new VBox(10);
    private final VBox topConsumersBox = new VBox(10);
    private final FlowPane quickLinks = DashboardSupport.linkPane();
    /**
     * Guards refreshInFlight, refreshQueued and refreshToken, which are touched both from the
     * caller's thread and from the load's completion callbacks.
     */
    private final Object refreshLock = new Object();

    /**
     * True from the moment a load starts until finishRefresh runs for it; while it is set, no
     * second load is started.
     */
    private boolean refreshInFlight;
    /**
     * Set when refresh() is called during a running load; finishRefresh consumes it and starts
     * exactly one more load.
     */
    private boolean refreshQueued;
    /**
     * Incremented on every refresh() call, including queued ones, so a completing load can tell
     * whether it is still the newest request.
     */
    private long refreshToken;

    /**
     * Every field initializer has already run before this body, so the row builders below can wrap
     * the same chart, summary and box instances that render later fills.
     */
    public KubernetesDashboardView(KubectlService kubectlService,
                                   Supplier<String> contextSupplier,
                                   Supplier<String> namespaceSupplier,
                                   Consumer<String> onNavigate) {
        this.service = new DashboardService(kubectlService);
        this.contextSupplier = contextSupplier;
        this.namespaceSupplier = namespaceSupplier;
        this.onNavigate = onNavigate;

        subtitleLabel.getStyleClass().add("group-dashboard-subtitle");
        subtitleLabel.setWrapText(true);
        // Hides the slice labels only on the controller-mix pie; the other two pies keep their
        // default labels.
        controllerMixChart.setLabelsVisible(false);

        // The order of this list is the top-to-bottom order on screen. kpiGrid() must run here,
        // because it is what fills metricCards before any setMetric call.
        VBox content = DashboardSupport.scrollContent();
        content.getChildren().addAll(
            DashboardSupport.eyebrow("Kubernetes"),
            header(),
            kpiGrid(),
            contextRow,
            analyticsRow(),
            analyticsRowTwo(),
            analyticsRowThree(),
            operationsRow(),
            detailsRow(),
            DashboardSupport.panel("Navigate", quickLinks)
        );

        // The content column is wrapped by DashboardSupport.scrollable, and that single wrapper is
        // the only child of this StackPane.
        getChildren().add(DashboardSupport.scrollable(content));
    }

    /**
     * Example trace: call A sets token 1 and starts load 1. Call B arrives during load 1, so the
     * token becomes 2 and the queued flag is set. Load 1 completes, sees 1 != 2 and skips
     * rendering, then finishRefresh starts call C with token 3. Load 3 renders because nothing
     * newer arrived. The suppliers are read here, so the follow-up load uses the latest context
     * and namespace.
     */
    public void refresh() {
        // Only the latest request renders; calls arriving while a load is running
        // are coalesced into a single follow-up refresh.
        long requestToken;
        // The check, flag update and token capture happen under one lock so that two concurrent
        // callers cannot both start a load.
        synchronized (refreshLock) {
            refreshToken++;
            // A busy loader only records the request and returns, and the token bump above still
            // invalidates the load that is running.
            if (refreshInFlight) {
                refreshQueued = true;
                return;
            }
            refreshInFlight = true;
            requestToken = refreshToken;
        }

        // Only one load is outstanding at a time. Both completion paths below end in
        // finishRefresh, which clears the in-flight flag and starts any queued follow-up.
        service.load(contextSupplier.get(), namespaceSupplier.get())
            .thenAccept(snapshot -> {
                boolean finalRequest;
                synchronized (refreshLock) {
                    // A result is shown only if no refresh() happened since this load began (the
                    // token still matches) and none is waiting, so stale snapshots are dropped.
                    finalRequest = requestToken == refreshToken && !refreshQueued;
                }
                if (finalRequest) {
                    // JavaFX nodes must be changed on the application thread, so rendering is
                    // posted there rather than done in the completion callback.
                    Platform.runLater(() -> render(snapshot));
                }
                // Called whether or not this result was shown; skipping it would leave
                // refreshInFlight set and block every later refresh.
                finishRefresh();
            })
            .exceptionally(throwable -> {
                // The same staleness test as the success path, so a failure of a superseded load
                // never overwrites newer output with the error banner.
                boolean finalRequest;
                synchronized (refreshLock) {
                    finalRequest = requestToken == refreshToken && !refreshQueued;
                }
                if (finalRequest) {
                    Platform.runLater(this::renderLoadError);
                }
                finishRefresh();
                // Returning null completes the chained stage normally, which keeps the failure
                // from propagating further.
                return null;
            });
    }

    /**
     * Runs at the end of every load. It clears the busy flag and consumes the queued flag under
     * the lock, then calls refresh() outside the lock, because refresh() takes the same lock
     * itself.
     */
    private void finishRefresh() {
        boolean shouldRefreshAgain;
        synchronized (refreshLock) {
            refreshInFlight = false;
            shouldRefreshAgain = refreshQueued;
            refreshQueued = false;
        }
        if (shouldRefreshAgain) {
            refresh();
        }
    }

    private VBox header() {
        Label title = new Label("Kubernetes Dashboard");
        title.getStyleClass().add("dashboard-title");

        HBox titleRow = new HBox(12, title, statusBadge);
        // Lets the title take the spare width, which pushes the status badge to the right end of
        // the row.
        HBox.setHgrow(title, Priority.ALWAYS);
        titleRow.getStyleClass().add("group-dashboard-title-row");
        return new VBox(8, titleRow, subtitleLabel);
    }

    /**
     * A three-column grid whose columns each get 100/3 ≈ 33.3% of the width, so the six cards form
     * two equal rows.
     */
    private GridPane kpiGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(16);
        grid.getStyleClass().add("dashboard-kpi-strip");
        for (int column = 0; column < 3; column++) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setPercentWidth(100.0 / 3);
            grid.getColumnConstraints().add(constraints);
        }

        // The creation order defines the setMetric indices: 0 Kubernetes, 1 Nodes Ready, 2 Running
        // Pods, 3 Attention Pods, 4 Workloads, 5 Services.
        for (int index = 0; index < 6; index++) {
            StatCard card = new StatCard();
            card.setMaxWidth(Double.MAX_VALUE);
            metricCards.add(card);
            GridPane.setHgrow(card, Priority.ALWAYS);
            // Cards fill rows left to right; for example, index 4 lands at column 4 % 3 = 1 and
            // row 4 / 3 = 1, the middle of the second row.
            grid.add(card, index % 3, index / 3);
        }
        return grid;
    }

    /**
     * The operations, details and three analytics rows each pair two panels through
     * DashboardSupport.twoColumnRow, wrapping the shared boxes or chart and summary pairs that
     * render fills.
     */
    private GridPane operationsRow() {
        VBox posturePanel = DashboardSupport.panel("Cluster Posture", postureBox);
        VBox resourcePanel = DashboardSupport.panel("Resource Insight", resourceBox);
        return DashboardSupport.twoColumnRow(posturePanel, resourcePanel);
    }

    private GridPane detailsRow() {
        VBox workloadPanel = DashboardSupport.panel("Workload Footprint", workloadBox);
        VBox topConsumersPanel = DashboardSupport.panel("Top Consumers", topConsumersBox);
        return DashboardSupport.twoColumnRow(workloadPanel, topConsumersPanel);
    }

    private GridPane analyticsRow() {
        VBox podHealthPanel = DashboardSupport.panel("Pod Health", DashboardSupport.chartPanel(podHealthChart, podHealthSummary));
        VBox workloadPanel = DashboardSupport.panel("Workload Distribution", DashboardSupport.chartPanel(workloadChart, workloadSummary));
        return DashboardSupport.twoColumnRow(podHealthPanel, workloadPanel);
    }

    private GridPane analyticsRowTwo() {
        VBox nodePanel = DashboardSupport.panel("Node Readiness", DashboardSupport.chartPanel(nodeReadinessChart, nodeReadinessSummary));
        VBox usagePanel = DashboardSupport.panel("Resource Pressure", DashboardSupport.chartPanel(resourcePressureChart, resourcePressureSummary));
        return DashboardSupport.twoColumnRow(nodePanel, usagePanel);
    }

    private GridPane analyticsRowThree() {
        VBox platformPanel = DashboardSupport.panel("Platform Footprint", DashboardSupport.chartPanel(platformChart, platformSummary));
        VBox controllerPanel = DashboardSupport.panel("Controller Mix", DashboardSupport.chartPanel(controllerMixChart, controllerMixSummary));
        return DashboardSupport.twoColumnRow(platformPanel, controllerPanel);
    }

    /**
     * Render path for a reachable cluster; it runs on the JavaFX thread. Every region is replaced
     * in full, so nothing from the previous snapshot or from the offline layout is left behind.
     */
    private void render(DashboardSnapshot snapshot) {
        // An unreachable cluster gets its own layout with zeroed data, and nothing below this
        // check runs for it.
        if (!snapshot.clusterReachable()) {
            renderUnavailableCluster(snapshot);
            return;
        }
        // A missing resource snapshot falls back to ResourceUsageSnapshot.EMPTY, so the resource
        // charts and cards below read from a non-null object.
        ResourceUsageSnapshot resources = snapshot.resources() == null ? ResourceUsageSnapshot.EMPTY : snapshot.resources();
        // Cluster-wide scope adds the namespace-hotspot highlight and the two hotspot consumer
        // cards further down.
        boolean clusterWideNamespace = isClusterWideNamespace(snapshot.namespace());
        // Workloads is the sum of the four controller kinds; for example, 5 deployments, 2
        // statefulsets, 3 daemonsets and 1 job give 11.
        int totalWorkloads = snapshot.workloads().deployments() + snapshot.workloads().statefulSets() +
            snapshot.workloads().daemonSets() + snapshot.workloads().jobs();
        // Attention counts pending, crash-looping and failed pods together; for example, 2
        // pending, 1 crash-loop and 0 failed give 3.
        int attentionPods = snapshot.podHealth().pending() + snapshot.podHealth().crashLoop() + snapshot.podHealth().failed();
        // Healthy needs every node ready and zero attention pods. With 3 of 3 nodes ready but one
        // pending pod, the badge reads "Attention needed" in the warn tone.
        boolean healthy = snapshot.nodesReady() == snapshot.nodesTotal() && attentionPods == 0;

        subtitleLabel.setText("Primary operational view for cluster health, workload posture, and active resource pressure.");
        applyStatus(healthy ? "Cluster healthy" : "Attention needed", healthy ? "good" : "warn");

        setMetric(0, "Kubernetes", snapshot.k8sVersion());
        setMetric(1, "Nodes Ready", snapshot.nodesReady() + "/" + snapshot.nodesTotal());
        setMetric(2, "Running Pods", Integer.toString(snapshot.podHealth().running()));
        setMetric(3, "Attention Pods", Integer.toString(attentionPods));
        setMetric(4, "Workloads", Integer.toString(totalWorkloads));
        setMetric(5, "Services", snapshot.services());

        contextRow.getChildren().setAll(
            DashboardSupport.tile("Context", normalize(snapshot.context()), "Active kubectl target", "info"),
            DashboardSupport.tile("Namespace", normalizeNamespace(snapshot.namespace()), "Current query scope", "accent"),
            DashboardSupport.tile("Cluster", normalize(snapshot.cluster()), "Resolved cluster name", "neutral"),
            DashboardSupport.tile("API Server", displayServer(snapshot.server()), "Connected control plane", "good")
        );
        // The same datum lists are built separately for each chart and its summary below; keep the
        // labels and values of each pair in step when changing one.
        DashboardSupport.populatePieChart(podHealthChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Running", snapshot.podHealth().running()),
            new GroupDashboardSnapshot.ChartDatum("Pending", snapshot.podHealth().pending()),
            new GroupDashboardSnapshot.ChartDatum("CrashLoop", snapshot.podHealth().crashLoop()),
            new GroupDashboardSnapshot.ChartDatum("Failed", snapshot.podHealth().failed())
        ));
        DashboardSupport.populateBarChart(workloadChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Deployments", snapshot.workloads().deployments()),
            new GroupDashboardSnapshot.ChartDatum("StatefulSets", snapshot.workloads().statefulSets()),
            new GroupDashboardSnapshot.ChartDatum("DaemonSets", snapshot.workloads().daemonSets()),
            new GroupDashboardSnapshot.ChartDatum("Jobs", snapshot.workloads().jobs())
        ));
        DashboardSupport.populatePieChart(nodeReadinessChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Ready", snapshot.nodesReady()),
            new GroupDashboardSnapshot.ChartDatum("Not Ready", Math.max(snapshot.nodesTotal() - snapshot.nodesReady(), 0))
        ));
        DashboardSupport.populateBarChart(resourcePressureChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("CPU %", Math.max(resources.cpuUsagePercent(), 0)),
            new GroupDashboardSnapshot.ChartDatum("Memory %", Math.max(resources.memoryUsagePercent(), 0))
        ));
        DashboardSupport.populateBarChart(platformChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Services", parseInt(snapshot.services())),
            new GroupDashboardSnapshot.ChartDatum("Workloads", totalWorkloads),
            new GroupDashboardSnapshot.ChartDatum("Running Pods", snapshot.podHealth().running()),
            new GroupDashboardSnapshot.ChartDatum("Attention Pods", attentionPods)
        ));
        DashboardSupport.populatePieChart(controllerMixChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Deployments", snapshot.workloads().deployments()),
            new GroupDashboardSnapshot.ChartDatum("StatefulSets", snapshot.workloads().statefulSets()),
            new GroupDashboardSnapshot.ChartDatum("DaemonSets", snapshot.workloads().daemonSets()),
            new GroupDashboardSnapshot.ChartDatum("Jobs", snapshot.workloads().jobs())
        ));
        DashboardSupport.populateChartSummary(podHealthSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Running", snapshot.podHealth().running()),
            new GroupDashboardSnapshot.ChartDatum("Pending", snapshot.podHealth().pending()),
            new GroupDashboardSnapshot.ChartDatum("CrashLoop", snapshot.podHealth().crashLoop()),
            new GroupDashboardSnapshot.ChartDatum("Failed", snapshot.podHealth().failed())
        ), "good");
        DashboardSupport.populateChartSummary(workloadSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Deployments", snapshot.workloads().deployments()),
            new GroupDashboardSnapshot.ChartDatum("StatefulSets", snapshot.workloads().statefulSets()),
            new GroupDashboardSnapshot.ChartDatum("DaemonSets", snapshot.workloads().daemonSets()),
            new GroupDashboardSnapshot.ChartDatum("Jobs", snapshot.workloads().jobs())
        ), "info");
        DashboardSupport.populateChartSummary(nodeReadinessSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Ready", snapshot.nodesReady()),
            new GroupDashboardSnapshot.ChartDatum("Not Ready", Math.max(snapshot.nodesTotal() - snapshot.nodesReady(), 0))
        ), "good");
        DashboardSupport.populateChartSummary(resourcePressureSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("CPU %", Math.max(resources.cpuUsagePercent(), 0)),
            new GroupDashboardSnapshot.ChartDatum("Memory %", Math.max(resources.memoryUsagePercent(), 0))
        ), "warn");
        DashboardSupport.populateChartSummary(platformSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Services", parseInt(snapshot.services())),
            new GroupDashboardSnapshot.ChartDatum("Workloads", totalWorkloads),
            new GroupDashboardSnapshot.ChartDatum("Running Pods", snapshot.podHealth().running()),
            new GroupDashboardSnapshot.ChartDatum("Attention Pods", attentionPods)
        ), "accent");
        DashboardSupport.populateChartSummary(controllerMixSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Deployments", snapshot.workloads().deployments()),
            new GroupDashboardSnapshot.ChartDatum("StatefulSets", snapshot.workloads().statefulSets()),
            new GroupDashboardSnapshot.ChartDatum("DaemonSets", snapshot.workloads().daemonSets()),
            new GroupDashboardSnapshot.ChartDatum("Jobs", snapshot.workloads().jobs())
        ), "info");

        // Built as a mutable copy because the cluster-wide branch may append a fourth highlight.
        List<Node> postureChildren = new ArrayList<>(List.of(
            DashboardSupport.highlight(
                "Node readiness",
                snapshot.nodesReady() == snapshot.nodesTotal()
                    ? "All cluster nodes are currently ready."
                    : (snapshot.nodesTotal() - snapshot.nodesReady()) + " nodes are not ready and need review.",
                snapshot.nodesReady() == snapshot.nodesTotal() ? "good" : "warn"
            ),
            DashboardSupport.highlight(
                "Pod health",
                attentionPods == 0
                    ? "Pods are stable with no pending, failed, or crash-loop workloads."
                    : attentionPods + " pods need attention across pending, failed, or crash-loop states.",
                attentionPods == 0 ? "good" : "warn"
            ),
            DashboardSupport.highlight(
                "Runtime spread",
                totalWorkloads == 0
                    ? "No workload controllers are currently deployed in this scope."
                    : totalWorkloads + " workload controllers are actively scheduled in this cluster scope.",
                totalWorkloads == 0 ? "neutral" : "info"
            )
        ));
        // The namespace hotspot highlight only appears for cluster-wide scope.
        if (clusterWideNamespace) {
            postureChildren.add(buildNamespaceHotspotHighlight(resources));
        }
        postureBox.getChildren().setAll(postureChildren);

        // The CPU and Memory cards each list up to three top pods under a progress bar.
        resourceBox.getChildren().setAll(
            utilizationCard("CPU", resources.cpuUsagePercent(), resources.topCpuPods()),
            utilizationCard("Memory", resources.memoryUsagePercent(), resources.topMemoryPods())
        );

        workloadBox.getChildren().setAll(
            DashboardSupport.detailRow("Deployments", "Application rollout controllers", Integer.toString(snapshot.workloads().deployments()), "info"),
            DashboardSupport.detailRow("StatefulSets", "Stateful application controllers", Integer.toString(snapshot.workloads().statefulSets()), "accent"),
            DashboardSupport.detailRow("DaemonSets", "Per-node workload rollout", Integer.toString(snapshot.workloads().daemonSets()), "neutral"),
            DashboardSupport.detailRow("Jobs", "Batch execution inventory", Integer.toString(snapshot.workloads().jobs()), "info")
        );
        // A mutable list again, because cluster-wide scope appends CPU and memory
        // hotspot-namespace cards.
        List<Node> topConsumers = new ArrayList<>(List.of(
            topConsumersCard("Top CPU Pods", resources.topCpuPods(), "info"),
            topConsumersCard("Top Memory Pods", resources.topMemoryPods(), "accent")
        ));
        if (clusterWideNamespace) {
            topConsumers.add(topConsumersCard("CPU Hotspot Namespaces", resources.topCpuNamespaces(), "warn"));
            topConsumers.add(topConsumersCard("Memory Hotspot Namespaces", resources.topMemoryNamespaces(), "warn"));
        }
        topConsumersBox.getChildren().setAll(topConsumers);

        // Five navigation buttons, each passing a fixed dashboard key to onNavigate. The Cluster
        // Ops tone follows the healthy flag, and Config & Identity shows the normalized namespace.
        quickLinks.getChildren().setAll(
            DashboardSupport.linkButton(Feather.BOX, "Workloads", Integer.toString(totalWorkloads), "Open the application runtime dashboards and workload inventory.", "good", "WorkloadsDashboard", onNavigate),
            DashboardSupport.linkButton(Feather.SHARE_2, "Networking", snapshot.services(), "Review services, ingress, and endpoint health.", "info", "TrafficAccessDashboard", onNavigate),
            DashboardSupport.linkButton(Feather.LOCK, "Config & Identity", normalizeNamespace(snapshot.namespace()), "Inspect ConfigMaps, Secrets, and service account posture.", "accent", "ConfigIdentityDashboard", onNavigate),
            DashboardSupport.linkButton(Feather.SERVER, "Cluster Ops", snapshot.nodesReady() + "/" + snapshot.nodesTotal(), "Operate nodes, namespaces, and platform-level controls.", healthy ? "good" : "warn", "ClusterOpsDashboard", onNavigate),
            DashboardSupport.linkButton(Feather.PACKAGE, "Containers", "Runtime", "Jump to container runtime and build operations.", "neutral", "ContainersDashboard", onNavigate)
        );
    }

    /**
     * Offline layout: every KPI, chart and summary is zeroed or marked offline, so nothing from an
     * earlier healthy render stays on screen.
     */
    private void renderUnavailableCluster(DashboardSnapshot snapshot) {
        subtitleLabel.setText(snapshot.clusterMessage());
        // The badge shows the snapshot's clusterState text itself, always in the warn tone.
        applyStatus(snapshot.clusterState(), "warn");

        setMetric(0, "Kubernetes", "offline");
        setMetric(1, "Nodes Ready", "offline");
        setMetric(2, "Running Pods", "0");
        setMetric(3, "Attention Pods", "0");
        setMetric(4, "Workloads", "0");
        setMetric(5, "Services", "0");

        // The fourth tile swaps the API server for the connection state and message, since there
        // is no live server to show.
        contextRow.getChildren().setAll(
            DashboardSupport.tile("Context", normalize(snapshot.context()), "Active kubectl target", "info"),
            DashboardSupport.tile("Namespace", normalizeNamespace(snapshot.namespace()), "Current query scope", "accent"),
            DashboardSupport.tile("Cluster", normalize(snapshot.cluster()), "Resolved cluster name", "neutral"),
            DashboardSupport.tile("Connection", snapshot.clusterState(), snapshot.clusterMessage(), "warn")
        );

        // Each chart is refilled with all-zero data rather than cleared, so its categories stay
        // the same as on the healthy path.
        DashboardSupport.populatePieChart(podHealthChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Running", 0),
            new GroupDashboardSnapshot.ChartDatum("Pending", 0),
            new GroupDashboardSnapshot.ChartDatum("CrashLoop", 0),
            new GroupDashboardSnapshot.ChartDatum("Failed", 0)
        ));
        DashboardSupport.populateBarChart(workloadChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Deployments", 0),
            new GroupDashboardSnapshot.ChartDatum("StatefulSets", 0),
            new GroupDashboardSnapshot.ChartDatum("DaemonSets", 0),
            new GroupDashboardSnapshot.ChartDatum("Jobs", 0)
        ));
        DashboardSupport.populatePieChart(nodeReadinessChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Ready", 0),
            new GroupDashboardSnapshot.ChartDatum("Not Ready", 0)
        ));
        DashboardSupport.populateBarChart(resourcePressureChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("CPU %", 0),
            new GroupDashboardSnapshot.ChartDatum("Memory %", 0)
        ));
        DashboardSupport.populateBarChart(platformChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Services", 0),
            new GroupDashboardSnapshot.ChartDatum("Workloads", 0),
            new GroupDashboardSnapshot.ChartDatum("Running Pods", 0),
            new GroupDashboardSnapshot.ChartDatum("Attention Pods", 0)
        ));
        DashboardSupport.populatePieChart(controllerMixChart, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Deployments", 0),
            new GroupDashboardSnapshot.ChartDatum("StatefulSets", 0),
            new GroupDashboardSnapshot.ChartDatum("DaemonSets", 0),
            new GroupDashboardSnapshot.ChartDatum("Jobs", 0)
        ));
        DashboardSupport.populateChartSummary(podHealthSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Running", 0),
            new GroupDashboardSnapshot.ChartDatum("Pending", 0),
            new GroupDashboardSnapshot.ChartDatum("CrashLoop", 0),
            new GroupDashboardSnapshot.ChartDatum("Failed", 0)
        ), "warn");
        DashboardSupport.populateChartSummary(workloadSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Deployments", 0),
            new GroupDashboardSnapshot.ChartDatum("StatefulSets", 0),
            new GroupDashboardSnapshot.ChartDatum("DaemonSets", 0),
            new GroupDashboardSnapshot.ChartDatum("Jobs", 0)
        ), "warn");
        DashboardSupport.populateChartSummary(nodeReadinessSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Ready", 0),
            new GroupDashboardSnapshot.ChartDatum("Not Ready", 0)
        ), "warn");
        DashboardSupport.populateChartSummary(resourcePressureSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("CPU %", 0),
            new GroupDashboardSnapshot.ChartDatum("Memory %", 0)
        ), "warn");
        DashboardSupport.populateChartSummary(platformSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Services", 0),
            new GroupDashboardSnapshot.ChartDatum("Workloads", 0),
            new GroupDashboardSnapshot.ChartDatum("Running Pods", 0),
            new GroupDashboardSnapshot.ChartDatum("Attention Pods", 0)
        ), "warn");
        DashboardSupport.populateChartSummary(controllerMixSummary, java.util.List.of(
            new GroupDashboardSnapshot.ChartDatum("Deployments", 0),
            new GroupDashboardSnapshot.ChartDatum("StatefulSets", 0),
            new GroupDashboardSnapshot.ChartDatum("DaemonSets", 0),
            new GroupDashboardSnapshot.ChartDatum("Jobs", 0)
        ), "warn");

        // Three fixed posture highlights: the connection message, what is paused, and the next
        // step.
        postureBox.getChildren().setAll(
            DashboardSupport.highlight(
                "Cluster connection",
                snapshot.clusterMessage(),
                "warn"
            ),
            DashboardSupport.highlight(
                "Operational impact",
                "Cluster inventory, workloads, and namespace queries are paused until the context is reachable again.",
                "neutral"
            ),
            DashboardSupport.highlight(
                "Next step",
                "Start or reconnect the target cluster, then refresh this dashboard.",
                "info"
            )
        );

        // Zero percent and empty consumer lists make both cards show the "Usage metrics
        // unavailable" note.
        resourceBox.getChildren().setAll(
            utilizationCard("CPU", 0, List.of()),
            utilizationCard("Memory", 0, List.of())
        );

        workloadBox.getChildren().setAll(
            DashboardSupport.detailRow("Deployments", "Application rollout controllers", "offline", "warn"),
            DashboardSupport.detailRow("StatefulSets", "Stateful application controllers", "offline", "warn"),
            DashboardSupport.detailRow("DaemonSets", "Per-node workload rollout", "offline", "warn"),
            DashboardSupport.detailRow("Jobs", "Batch execution inventory", "offline", "warn")
        );

        // Only the CPU and memory pod cards are shown here; the hotspot-namespace cards never
        // appear offline.
        topConsumersBox.getChildren().setAll(
            topConsumersCard("Top CPU Pods", List.of(), "warn"),
            topConsumersCard("Top Memory Pods", List.of(), "warn")
        );

        // Only three links are offered offline; the Config & Identity and Containers buttons are
        // left out.
        quickLinks.getChildren().setAll(
            DashboardSupport.linkButton(Feather.BOX, "Workloads", "Offline", "Cluster workloads will appear here once the context is available again.", "warn", "WorkloadsDashboard", onNavigate),
            DashboardSupport.linkButton(Feather.SHARE_2, "Networking", "Offline", "Service and ingress telemetry is unavailable while the cluster is stopped.", "warn", "TrafficAccessDashboard", onNavigate),
            DashboardSupport.linkButton(Feather.SERVER, "Cluster Ops", snapshot.clusterState(), "Review cluster controls and reconnect the local runtime.", "warn", "ClusterOpsDashboard", onNavigate)
        );
    }

    /**
     * Builds one utilization card: a title with a tone-colored percentage pill, a progress bar,
     * and up to three top consumers.
     */
    private VBox utilizationCard(String title, int percent, List<ResourceUsageSnapshot.TopConsumer> topConsumers) {
        Label label = new Label(title + " utilization");
        label.getStyleClass().add("group-dashboard-detail-title");

        // Negative input is treated as 0% for both the bar and the pill.
        percent = Math.max(percent, 0);
        // The ProgressBar takes a fraction, so 72% becomes 0.72. Values above 100 are passed
        // through unchanged.
        ProgressBar progressBar = new ProgressBar(percent / 100.0);
        progressBar.setPrefWidth(Double.MAX_VALUE);

        Label percentLabel = new Label(percent + "%");
        // Tone bands: 85 and above is warn, 60 to 84 is info, and below 60 is good; for example,
        // 72 gives info and 90 gives warn.
        percentLabel.getStyleClass().addAll("group-dashboard-detail-pill", DashboardSupport.toneClass(percent >= 85 ? "warn" : percent >= 60 ? "info" : "good"));

        VBox topConsumerBox = new VBox(4);
        // An empty list shows a single note instead of rows.
        if (topConsumers.isEmpty()) {
            topConsumerBox.getChildren().add(new Label("Usage metrics unavailable for this scope."));
        } else {
            // Only the first three consumers are shown, in list order, each as "name  value".
            topConsumers.stream()
                .limit(3)
                .forEach(topConsumer -> {
                    Label note = new Label(topConsumer.name() + "  " + topConsumer.value());
                    note.getStyleClass().add("group-dashboard-detail-note");
                    topConsumerBox.getChildren().add(note);
                });
        }

        HBox header = new HBox(12, label, percentLabel);
        HBox.setHgrow(label, Priority.ALWAYS);
        VBox card = new VBox(8, header, progressBar, topConsumerBox);
        card.getStyleClass().add("group-dashboard-detail-row");
        card.setMaxWidth(Double.MAX_VALUE);
        return card;
    }

    /**
     * Builds a titled card with up to four consumer rows in the given tone, or a single
     * unavailable note when the list is null or empty.
     */
    private VBox topConsumersCard(String title, List<ResourceUsageSnapshot.TopConsumer> topConsumers, String tone) {
        Label label = new Label(title);
        label.getStyleClass().add("group-dashboard-detail-title");

        VBox rows = new VBox(6);
        if (topConsumers == null || topConsumers.isEmpty()) {
            Label note = new Label("Metrics unavailable for the active scope.");
            note.getStyleClass().add("group-dashboard-detail-note");
            rows.getChildren().add(note);
        } else {
            // Rows are taken in list order and capped at four; every row gets the same tone and
            // the subtitle "Current pressure signal".
            rows.getChildren().setAll(topConsumers.stream()
                .limit(4)
                .map(topConsumer -> DashboardSupport.detailRow(topConsumer.name(), "Current pressure signal", topConsumer.value(), tone))
                .toList());
        }

        VBox card = new VBox(8, label, rows);
        card.getStyleClass().add("group-dashboard-highlight");
        card.setMaxWidth(Double.MAX_VALUE);
        return card;
    }

    /**
     * Reports the first entry of the CPU and memory namespace lists as the hotspots; an empty list
     * counts as having no hotspot.
     */
    private VBox buildNamespaceHotspotHighlight(ResourceUsageSnapshot resourceSnapshot) {
        ResourceUsageSnapshot.TopConsumer cpuHotspot = resourceSnapshot.topCpuNamespaces().isEmpty()
            ? null
            : resourceSnapshot.topCpuNamespaces().get(0);
        ResourceUsageSnapshot.TopConsumer memoryHotspot = resourceSnapshot.topMemoryNamespaces().isEmpty()
            ? null
            : resourceSnapshot.topMemoryNamespaces().get(0);

        // Only when both lists are empty does the neutral "unavailable" message appear.
        if (cpuHotspot == null && memoryHotspot == null) {
            return DashboardSupport.highlight(
                "Namespace hotspots",
                "Namespace hotspot data is unavailable for this cluster-wide scope. Enable Metrics Server to see namespace-level pressure.",
                "neutral"
            );
        }

        // With only one side known, the other side is filled with a fallback phrase; for example,
        // CPU in "team-a at 1200m" and no memory data reads "…on CPU in team-a at 1200m and on
        // memory in memory hotspot unavailable."
        return DashboardSupport.highlight(
            "Namespace hotspots",
            "Highest current namespace pressure is on CPU in "
                + (cpuHotspot == null ? "CPU hotspot unavailable" : cpuHotspot.name() + " at " + cpuHotspot.value())
                + " and on memory in "
                + (memoryHotspot == null ? "memory hotspot unavailable" : memoryHotspot.name() + " at " + memoryHotspot.value())
                + ".",
            "warn"
        );
    }

    /**
     * The index must be 0 to 5, the range filled by kpiGrid; anything outside it throws from
     * List.get.
     */
    private void setMetric(int index, String title, String value) {
        metricCards.get(index).setTitle(title);
        metricCards.get(index).setValue(value);
    }

    /**
     * Sets the badge text and moves it to a new tone.
     */
    private void applyStatus(String text, String tone) {
        statusBadge.setText(text);
        // Drops the five tone classes before adding the new one, so that a tone set by an earlier
        // render does not stay on the badge next to the new one.
        statusBadge.getStyleClass().removeAll("tone-good", "tone-warn", "tone-info", "tone-accent", "tone-neutral");
        statusBadge.getStyleClass().add(DashboardSupport.toneClass(tone));
    }

    /**
     * Changes only the subtitle and badge. The KPIs, charts and panels keep whatever the last
     * successful render showed.
     */
    private void renderLoadError() {
        subtitleLabel.setText("Dashboard data is temporarily unavailable. Check cluster connectivity and refresh.");
        applyStatus("Load issue", "warn");
    }

    /**
     * Null or blank values are shown as "--".
     */
    private String normalize(String value) {
        return value == null || value.isBlank() ? "--" : value;
    }

    /**
     * Null, blank or "--" display as "ALL". Any other value, including "all" in other cases, is
     * shown as given.
     */
    private String normalizeNamespace(String namespace) {
        return namespace == null || namespace.isBlank() || "--".equals(namespace) ? "ALL" : namespace;
    }

    /**
     * Broader than normalizeNamespace: it also treats "all" in any letter case as cluster-wide, so
     * "All" counts here even though it is displayed unchanged.
     */
    private boolean isClusterWideNamespace(String namespace) {
        return namespace == null || namespace.isBlank() || "--".equals(namespace) || "All".equalsIgnoreCase(namespace);
    }

    /**
     * Text longer than maxLength is cut to maxLength - 1 characters plus one ellipsis, giving
     * exactly maxLength characters; null and short text pass through unchanged.
     */
    private String shorten(String text, int maxLength) {
        if (text != null && text.length() > maxLength) {
            return text.substring(0, maxLength - 1) + "…";
        }
        return text;
    }

    private String displayServer(String server) {
        String normalized = normalize(server);
        // The "--" placeholder is returned before parsing, so it is never treated as a URI.
        if ("--".equals(normalized)) {
            return normalized;
        }
        try {
            // A string that parses but has no host, such as a bare word, falls back to the text
            // shortened to 32 characters.
            String host = URI.create(normalized).getHost();
            return host == null || host.isBlank() ? shorten(normalized, 32) : host;
        } catch (IllegalArgumentException ex) {
            return shorten(normalized, 32);
        }
    }

    /**
     * Lenient integer parse for chart values: surrounding whitespace is trimmed, so " 12 " gives
     * 12, while null, blank or non-numeric text such as "n/a" gives 0.
     */
    private int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
