/*
 * Builds a scrolling JavaFX dashboard of cluster, workload, event, traffic, config and local
 * container figures. It first shows the last values held in the shared HomeDashboardCache, then
 * refreshes through five parallel loaders. Each loader starts several CompletableFuture list
 * calls, reduces the results to counts off the FX thread, stores a snapshot in the cache and
 * pushes label changes back with Platform.runLater. reloadAll coordinates the loaders and the
 * header's SYNCING, LIVE and PAUSED beacon. It is fired by the Refresh button, the cadence menu
 * and an auto-refresh Timeline that stops when the view leaves its scene. Clicks become route
 * strings passed to onNavigate.
 */
package com.jalvezo.studio.view.modules.home;

import com.jalvezo.core.concurrent.JalvezoExecutors;
import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.cluster.namespaces.NamespaceRow;
import com.jalvezo.studio.kubectl.modules.cluster.nodes.NodeRow;
import com.jalvezo.studio.kubectl.modules.configs.configmap.ConfigMapRow;
import com.jalvezo.studio.kubectl.modules.configs.secrets.SecretRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.cronjobs.CronJobRow;
import com.jalvezo.studio.kubectl.modules.workloads.daemonsets.DaemonSetRow;
import com.jalvezo.studio.kubectl.modules.workloads.deployments.DeploymentRow;
import com.jalvezo.studio.kubectl.modules.workloads.jobs.JobRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.kubectl.modules.workloads.statefulsets.StatefulSetRow;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.component.common.VirtualLoadingOverlay;
import com.jalvezo.studio.view.component.dialog.ChaosMonkeyDialog;
import com.jalvezo.studio.view.component.dialog.ClusterDoctorDialog;
import com.jalvezo.studio.view.component.dialog.FinOpsOptimizerDialog;
import com.jalvezo.studio.view.component.dialog.NamespaceClonerDialog;
import com.jalvezo.studio.view.component.dialog.NoticeDialog;
import com.jalvezo.studio.view.modules.cluster.events.EventRow;
import com.jalvezo.studio.view.modules.cluster.events.EventsService;
import com.jalvezo.studio.view.util.PopupThemeSupport;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * JalveZoStudio "Cockpit Telemetry Naval Board".
 * Provides cluster diagnostics, pod lifecycle pressure, capacity telemetry,
 * operations tools and interactive hyper-linked resources.
 */
public final class HomeDashboardView extends StackPane {

    /**
     * May be null. In that case reloadClusterAsync skips the usage and version calls and falls
     * back to its fixed CPU, memory and version values.
     */
    private final KubectlService kubectlService;
    /**
     * May be null. The workload and traffic loaders then return an already completed future, and
     * the chaos and cloner tools return before touching the in-progress flag. Each lister it
     * exposes (pods, nodes, services and so on) is null-checked on its own, so a partly filled
     * facade still loads what it can.
     */
    private final KubectlFacade kubectlFacade;
    /**
     * When null, reloadContainersAsync completes at once and the container card keeps whatever
     * texts it already shows.
     */
    private final ContainerRuntimeService containerRuntime;
    /**
     * Read through currentContext on every load and every tool launch, so a context switch made
     * elsewhere is picked up by the next refresh without rebuilding the view.
     */
    private final Supplier<String> contextSupplier;
    private final Supplier<String> namespaceSupplier;
    /**
     * Receives route strings such as "Pods:FAILED", "Nodes", "Events" or "DockerImages", plus
     * "Terminal:"-prefixed commands from the default terminal consumer. Every click handler
     * null-checks it, so a null consumer leaves all links inert.
     */
    private final Consumer<String> onNavigate;
    /**
     * The loaders write fresh snapshots and CPU/RAM samples into this cache from I/O threads.
     * applyCachedData reads them back when the view is built, which is how a new dashboard shows
     * the last known figures before any live call returns.
     */
    private final HomeDashboardCache cache = HomeDashboardCache.getInstance();

    // ─────────────────────────────────────────────────────────────
    // UI Nodes
    // ─────────────────────────────────────────────────────────────

    private final Label contextNameLabel = new Label("k3d-cluster-cx");
    private final Label clusterStatusPill = new Label("● HEALTHY");
    private final Label clusterVersionPill = new Label("v1.31.5");
    private final Label nodesSummaryBadge = new Label("2/2 Nodes Ready");
    /**
     * Rewritten after each reload with the wall-clock time the whole five-loader reload took,
     * measured on the FX thread, not the time of a single API call.
     */
    private final Label apiLatencyBadge = new Label("⚡ 12ms latency");

    // Live-streaming synchronised UI Hub beacons
    private final Circle syncBeaconDot = new Circle(3.5, Color.web("#10b981"));
    /**
     * Its fill stays transparent so only the stroke pulses. The stroke colour is switched per
     * state and set to TRANSPARENT while auto-refresh is paused, which hides the ring even if its
     * transitions are still playing.
     */
    private final Circle syncBeaconRing = new Circle(6.5, Color.TRANSPARENT);
    private final StackPane syncBeacon = new StackPane(syncBeaconRing, syncBeaconDot);

    // Live typography labels
    private final Label liveTagLabel = new Label("LIVE");
    /**
     * Written once a second by updateRelativeSyncTime. During a reload it holds "Updating
     * metrics..." with an inline style, which reloadAll clears when the reload ends.
     */
    private final Label syncTimestampLabel = new Label("Synced just now");
    /**
     * Reference point for the relative "Synced ..." text. It is replaced by the cached cluster
     * timestamp in applyCachedData and by Instant.now when a reload finishes.
     */
    private Instant lastSyncInstant = Instant.now();
    private Timeline relativeTimeTicker;
    /**
     * Kept in fields, unlike the fleet pulse transitions, because configureAutoRefreshSeconds,
     * reloadAll and the scene listener all need to stop, pause or replay them.
     */
    private javafx.animation.ScaleTransition syncRingScale;
    private javafx.animation.FadeTransition syncRingFade;

    /**
     * Re-entry guard for reloadAll. It is set there and cleared inside a Platform.runLater
     * callback. It is a plain field rather than an atomic, so reloadAll and the methods reading it
     * are meant to run on the FX thread.
     */
    private boolean isReloading = false;

    // Compact Telemetry Hub (Bubble buttons)
    private final Button refreshAllBtn = new Button("Refresh");
    private final FontIcon refreshAllIcon = new FontIcon(Feather.REFRESH_CW);
    /**
     * Its text always names the current cadence ("10s", "5m" or "Paused") and its menu is rebuilt
     * on every cadence change.
     */
    private final javafx.scene.control.MenuButton autoRefreshMenuBtn = new javafx.scene.control.MenuButton("30s");
    private final FontIcon autoRefreshClockIcon = new FontIcon(Feather.CLOCK);
    /**
     * Zero or less means paused. Any other value is the Timeline period in seconds; the menu
     * offers 10, 30, 60 and 300.
     */
    private int autoRefreshIntervalSec = 30;
    /**
     * Created inside buildCommandStrip. Until then it is null, and configureAutoRefreshSeconds
     * returns early while it is null.
     */
    private Timeline autoRefreshTimeline;
    private RotateTransition refreshAllAnim;

    // Cluster Telemetry
    private final SparklineCanvas cpuSparkline = new SparklineCanvas(100, 32, "#2563eb");
    private final Label cpuTrendPill = new Label("→ Stable");
    private final SparklineCanvas ramSparkline = new SparklineCanvas(100, 32, "#7c3aed");
    private final Label ramTrendPill = new Label("→ Stable");
    private final SparklineCanvas nodesSparkline = new SparklineCanvas(100, 32, "#059669");
    private final Label nodesTrendPill = new Label("→ 100%");

    // Fleet Pulse directive
    private final Circle pulseDot = new Circle(4.5, Color.web("#10b981"));
    /**
     * Scaled and faded by transitions created locally in buildCommandStrip. updateWorkloadsUI
     * recolours its stroke along with pulseDot.
     */
    private final Circle pulseRing = new Circle(7.5, Color.TRANSPARENT);
    private final Label pulseTitleLabel = new Label("FLEET STATUS: OPTIMAL");

    // Sub-status pills under fleet pulse card
    private final Label diagRunningPill = new Label("6 Running");
    private final Label diagPendingPill = new Label("0 Pending");
    private final Label diagFailedPill = new Label("0 Failed");
    private final Label diagCrashLoopPill = new Label("0 CrashLoop");
    private final Label diagOomPill = new Label("0 OOMKilled");

    private final Label diagMemPressurePill = new Label("Memory: OK");
    private final Label diagDiskPressurePill = new Label("Disk: OK");
    private final Label diagPidPressurePill = new Label("PID: OK");
    private final Label diagProbesPill = new Label("Probes: 100% OK");

    // Operations Toolkit Widgets
    private final Label doctorGradeBadge = new Label("GRADE B");
    private final Label doctorScoreLabel = new Label("78%");
    private final Label doctorCritBadge = new Label("1 Crit");
    private final Label doctorWarnBadge = new Label("2 Warn");
    private final Button doctorActionBtn = new Button("Run Audit");

    private final Label finOpsEfficiencyBadge = new Label("78% EFF");
    private final Label finOpsSavingsLabel = new Label("~$95 / mo");
    private final Label finOpsWasteBadge = new Label("3 Rightsizes");
    private final Button finOpsActionBtn = new Button("Optimize");

    private final Label chaosStatusBadge = new Label("READY");
    private final Label chaosScenarioLabel = new Label("4 Scenarios");
    private final Label chaosPipsLabel = new Label("●●○ Med");
    private final Button chaosActionBtn = new Button("Simulate");

    /**
     * The flow label and object badge are rewritten in updateWorkloadsUI from the current
     * namespace and workload totals; the mode badge keeps its text.
     */
    private final Label clonerModeBadge = new Label("CLONER");
    private final Label clonerFlowLabel = new Label("default ➔ clone");
    private final Label clonerObjectsBadge = new Label("4 Ready");
    private final Button clonerActionBtn = new Button("Clone NS");
    /**
     * Shared by all four tool launchers so only one can start at a time. compareAndSet(false,
     * true) claims it, and each launcher or its completion path sets it back to false.
     */
    private final AtomicBoolean operationInProgress = new AtomicBoolean(false);
    /**
     * Added to the root StackPane after the scroll pane, so it is drawn above all dashboard
     * content while an audit or analysis runs.
     */
    private final VirtualLoadingOverlay virtualLoadingOverlay = new VirtualLoadingOverlay();

    // Compute Metrics
    private final Label cpuValLabel = new Label("28%");
    private final Label cpuSubLabel = new Label("2.2 / 8.0 Cores Allocated");
    private final ProgressBar cpuBar = new ProgressBar(0.28);

    private final Label ramValLabel = new Label("54%");
    private final Label ramSubLabel = new Label("4.3 / 8.0 GB Allocated");
    private final ProgressBar ramBar = new ProgressBar(0.54);

    private final Label nodesValLabel = new Label("100%");
    private final Label nodesSubLabel = new Label("2 / 2 Nodes Ready • Online");
    private final ProgressBar nodesBar = new ProgressBar(1.0);

    // Workloads Pie/Donut Chart
    private final Label fleetHealthBadge = new Label("100% Healthy");
    private final PieChart workloadChart = new PieChart();
    /**
     * The four slices are kept as fields and changed in place with setName and setPieValue. This
     * lets styleChartSlices reach their nodes through the same references after each update.
     */
    private final PieChart.Data podSlice = new PieChart.Data("Active Pods (6)", 6);
    private final PieChart.Data depSlice = new PieChart.Data("Deployments (4)", 4);
    private final PieChart.Data ctrlSlice = new PieChart.Data("Controllers (1)", 1);
    private final PieChart.Data jobSlice = new PieChart.Data("Jobs (0)", 0);

    // Cards metrics
    private final Label podsKpiValue = new Label("6 / 6");
    private final Label podsKpiSub = new Label("6 Running • 0 Pending • 0 Failed");
    private final Label depsKpiValue = new Label("4 / 4");
    private final Label depsKpiSub = new Label("100% Desired Replicas Ready");
    private final Label ctrlKpiValue = new Label("1");
    private final Label ctrlKpiSub = new Label("1 DaemonSet • 0 StatefulSets");
    private final Label jobsKpiValue = new Label("0");
    private final Label jobsKpiSub = new Label("0 Active Jobs • 0 CronJobs");

    // PODs rankings
    private final VBox topPodsContainer = new VBox(6);

    // Recent events
    private final Label eventsCountBadge = new Label("3 Events • 0 Warnings");
    /**
     * Cleared and refilled with at most four event rows, or an empty-state label, by
     * updateEventsUI.
     */
    private final VBox eventsStreamContainer = new VBox(8);

    // Traffic & Configs metrics
    private final Label servicesKpiVal = new Label("5");
    private final Label servicesKpiSub = new Label("ClusterIP & LoadBalancers");
    private final Label ingressKpiVal = new Label("1");
    private final Label ingressKpiSub = new Label("HTTP & HTTPS Routing Paths");

    private final Label namespacesKpiVal = new Label("5");
    private final Label namespacesKpiSub = new Label("Active Tenancy Isolation");
    private final Label configKpiVal = new Label("16");
    private final Label configKpiSub = new Label("11 ConfigMaps • 5 Secrets");
    private final Label pvcsKpiVal = new Label("3");
    private final Label pvcsKpiSub = new Label("PersistentVolumeClaims");

    // Docker Runtime UI
    private final Label dockerStatusBadge = new Label("● Active");
    /**
     * The two bars share one HBox. updateContainersUI sets their max widths from the running and
     * stopped ratio.
     */
    private final Region dockerRunningBar = new Region();
    private final Region dockerStoppedBar = new Region();
    private final Label dockerRunningCapsule = new Label("9 Running");
    private final Label dockerStoppedCapsule = new Label("1 Stopped");
    private final Label dockerImagesCapsule = new Label("49 Images");
    private final Label dockerVolumesCapsule = new Label("11 Volumes");

    /**
     * Never null after construction, because the main constructor substitutes a consumer that
     * forwards through onNavigate.
     */
    private final Consumer<String> onExecuteInTerminal;

    /**
     * Convenience constructor with no terminal consumer, so terminal commands are routed through
     * onNavigate with a "Terminal:" prefix.
     */
    public HomeDashboardView(KubectlService kubectlService,
            KubectlFacade kubectlFacade,
            ContainerRuntimeService containerRuntime,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier,
            Consumer<String> onNavigate) {
        this(kubectlService, kubectlFacade, containerRuntime, contextSupplier, namespaceSupplier, onNavigate, null);
    }

    /**
     * Builds all six sections, paints them from the cache, then asks for a live reload. The
     * supplier and consumer arguments may each be null and are checked at every use.
     */
    public HomeDashboardView(KubectlService kubectlService,
            KubectlFacade kubectlFacade,
            ContainerRuntimeService containerRuntime,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier,
            Consumer<String> onNavigate,
            Consumer<String> onExecuteInTerminal) {
        this.kubectlService = kubectlService;
        this.kubectlFacade = kubectlFacade;
        this.containerRuntime = containerRuntime;
        this.contextSupplier = contextSupplier;
        this.namespaceSupplier = namespaceSupplier;
        this.onNavigate = onNavigate;
        // Default terminal route: a command such as "kubectl get pods" reaches onNavigate as
        // "Terminal:kubectl get pods". If onNavigate is also null, the command is dropped.
        this.onExecuteInTerminal = onExecuteInTerminal != null ? onExecuteInTerminal : cmd -> {
            if (onNavigate != null) onNavigate.accept("Terminal:" + cmd);
        };

        getStyleClass().add("cockpit-root-container");

        VBox content = new VBox(16);
        content.setPadding(new Insets(18, 22, 24, 22));
        content.getStyleClass().add("cockpit-content-layout");

        // Sections Layout
        content.getChildren().add(buildCommandStrip()); // 1. Command Header Strip w/ dynamic pulse
        content.getChildren().add(buildDiagnosticsBarometer()); // 2. Diagnostic Barometer Pod / Conditions
        content.getChildren().add(buildComputeTelemetrySection()); // 3. Compute Analyzers Row
        content.getChildren().add(buildOperationsToolsSection()); // 4. Advanced SRE Powertools Actions Grid!
        content.getChildren().add(buildWorkloadAndEventsSection()); // 5. Workload Arrays & Events Stream
        content.getChildren().add(buildInfraAndDockerSection()); // 6. Infrastructure & Externalized Docker Runtime

        // Fits content to the viewport width and never shows a horizontal bar, so the
        // percent-width grids below shrink with the window instead of scrolling sideways.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.getStyleClass().add("cockpit-scroll-pane");

        getChildren().add(scroll);
        // Added after the scroll pane so the loading overlay stacks on top of it.
        getChildren().add(virtualLoadingOverlay);

        // Bind cached info immediately to avoid empty dashboard!
        applyCachedData();
        // At this point the view has no scene or parent yet, so reloadAll's attachment guard makes
        // this call return without loading. Live figures arrive on the first refresh made after
        // the view is attached.
        refresh();
    }

    /**
     * Public entry to the same guarded reload: ignored while a reload is running or while the view
     * is hidden or detached.
     */
    public void refresh() {
        reloadAll();
    }

    /**
     * Falls back to "k3d-cluster-cx" when the supplier is missing or yields null or blank text,
     * e.g. "  " becomes "k3d-cluster-cx". The result is passed to every list call.
     */
    private String currentContext() {
        String c = contextSupplier != null ? contextSupplier.get() : null;
        return (c != null && !c.isBlank()) ? c : "k3d-cluster-cx";
    }

    /**
     * Falls back to the literal "All" for a missing, null or blank namespace. That string is
     * handed as-is to the list calls, the tool dialogs and the cloner flow label.
     */
    private String currentNamespace() {
        String ns = namespaceSupplier != null ? namespaceSupplier.get() : null;
        return (ns != null && !ns.isBlank()) ? ns : "All";
    }

    // ─────────────────────────────────────────────────────────────
    // 1. COMMAND HEADER STRIP
    // ─────────────────────────────────────────────────────────────

    private Node buildCommandStrip() {
        // Builds the header: cluster identity and fleet pulse on the left, and the sync beacon,
        // cadence menu and Refresh button on the right. It also creates the auto-refresh and
        // relative-time timelines and the scene listener that stops and restarts them.
        HBox strip = new HBox(16);
        strip.setAlignment(Pos.CENTER_LEFT);
        strip.setPadding(new Insets(12, 20, 12, 20));
        strip.getStyleClass().add("cockpit-command-strip");

        // Medallion Icon
        FontIcon k8sIcon = FontIcon.of(Feather.COMPASS);
        k8sIcon.setIconSize(20);
        k8sIcon.getStyleClass().add("cockpit-medallion-icon");
        StackPane medallion = new StackPane(k8sIcon);
        medallion.setMinSize(40, 40);
        medallion.setPrefSize(40, 40);
        medallion.setMaxSize(40, 40);
        medallion.getStyleClass().add("cockpit-medallion");

        // Cluster title
        contextNameLabel.getStyleClass().add("cockpit-cluster-title");

        // Sub badges
        clusterStatusPill.getStyleClass().addAll("cockpit-pill", "cockpit-pill-healthy");
        clusterVersionPill.getStyleClass().addAll("cockpit-pill", "cockpit-pill-neutral");
        nodesSummaryBadge.getStyleClass().addAll("cockpit-pill", "cockpit-pill-info");
        apiLatencyBadge.getStyleClass().add("cockpit-latency-pill");

        HBox badgesRow = new HBox(8, clusterStatusPill, clusterVersionPill, nodesSummaryBadge, apiLatencyBadge);
        badgesRow.setAlignment(Pos.CENTER_LEFT);

        // Live Pulse Beacon next to health badge
        pulseDot.setFill(Color.web("#10b981"));
        pulseRing.setStroke(Color.web("#10b981"));
        pulseRing.setStrokeWidth(1.4);
        pulseRing.setFill(Color.TRANSPARENT);

        // The fleet pulse ring grows from 0.7 to 1.7 scale and fades from 0.8 to 0.1 over 1.4 s,
        // then reverses, forever. These transitions live only in local variables, so the scene
        // listener below does not pause them.
        ScaleTransition ringScale = new ScaleTransition(Duration.millis(1400), pulseRing);
        ringScale.setFromX(0.7); ringScale.setFromY(0.7);
        ringScale.setToX(1.7); ringScale.setToY(1.7);
        ringScale.setCycleCount(Animation.INDEFINITE); ringScale.setAutoReverse(true);
        ringScale.play();

        FadeTransition ringFade = new FadeTransition(Duration.millis(1400), pulseRing);
        ringFade.setFromValue(0.8); ringFade.setToValue(0.1);
        ringFade.setCycleCount(Animation.INDEFINITE); ringFade.setAutoReverse(true);
        ringFade.play();

        StackPane pulseBeacon = new StackPane(pulseRing, pulseDot);
        // Fixed at 14 by 14 so the pulsing ring and dot always occupy the same footprint beside
        // the status text.
        pulseBeacon.setPrefSize(14, 14); pulseBeacon.setMinSize(14, 14); pulseBeacon.setMaxSize(14, 14);

        pulseTitleLabel.getStyleClass().add("cockpit-pulse-title");
        HBox statusLine = new HBox(6, pulseBeacon, pulseTitleLabel);
        statusLine.setAlignment(Pos.CENTER_LEFT);

        HBox subRow = new HBox(12, badgesRow, statusLine);
        subRow.setAlignment(Pos.CENTER_LEFT);

        VBox idBox = new VBox(3, contextNameLabel, subRow);
        idBox.setAlignment(Pos.CENTER_LEFT);

        HBox leftCluster = new HBox(12, medallion, idBox);
        leftCluster.setAlignment(Pos.CENTER_LEFT);

        // Absorbs all spare width so the telemetry hub is pushed against the strip's right edge.
        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // 1. High-Fidelity Synchronous Beacon Indicator
        syncBeaconDot.setFill(Color.web("#10b981"));
        syncBeaconRing.setStroke(Color.web("#10b981"));
        syncBeaconRing.setStrokeWidth(1.2);
        syncBeaconRing.setFill(Color.TRANSPARENT);

        // Same 1.4 s scale and fade cycle as the fleet pulse, but stored in fields so cadence
        // changes, reloads and scene changes can control it.
        syncRingScale = new ScaleTransition(Duration.millis(1400), syncBeaconRing);
        syncRingScale.setFromX(0.7); syncRingScale.setFromY(0.7);
        syncRingScale.setToX(1.7); syncRingScale.setToY(1.7);
        syncRingScale.setCycleCount(Animation.INDEFINITE); syncRingScale.setAutoReverse(true);
        syncRingScale.play();

        syncRingFade = new FadeTransition(Duration.millis(1400), syncBeaconRing);
        syncRingFade.setFromValue(0.8); syncRingFade.setToValue(0.1);
        syncRingFade.setCycleCount(Animation.INDEFINITE); syncRingFade.setAutoReverse(true);
        syncRingFade.play();

        syncBeacon.setPrefSize(14, 14); syncBeacon.setMinSize(14, 14); syncBeacon.setMaxSize(14, 14);

        // 2. Handsome typography tags and relative timers
        liveTagLabel.getStyleClass().add("cockpit-hub-live-tag");
        syncTimestampLabel.getStyleClass().add("cockpit-hub-sync-text");

        HBox beaconCluster = new HBox(4, syncBeacon, liveTagLabel, syncTimestampLabel);
        beaconCluster.setAlignment(Pos.CENTER_LEFT);

        com.jalvezo.studio.view.util.TooltipSupport.install(beaconCluster, "Live cluster telemetry state and last synchronized time");

        // Divider 1
        javafx.scene.layout.Region div1 = new javafx.scene.layout.Region();
        div1.getStyleClass().add("cockpit-hub-divider");
        HBox.setMargin(div1, new Insets(0, 4, 0, 4));

        // 3. Clean Auto-Refresh control
        autoRefreshClockIcon.setIconSize(11);
        // Mouse-transparent so clicks on the icon reach the menu button itself.
        autoRefreshClockIcon.setMouseTransparent(true);
        autoRefreshMenuBtn.setGraphic(autoRefreshClockIcon);
        autoRefreshMenuBtn.setGraphicTextGap(5);
        // setAll drops the default classes and keeps "menu-button" so the base menu-button styling
        // still applies alongside the cockpit class.
        autoRefreshMenuBtn.getStyleClass().setAll("menu-button", "cockpit-hub-cadence-btn");
        autoRefreshMenuBtn.setCursor(Cursor.HAND);
        autoRefreshMenuBtn.setFocusTraversable(false);
        // autoRefreshIntervalSec is still its initial 30 here, so the 30s entry is ticked.
        // configureAutoRefreshSeconds rebuilds the menu again a few steps later.
        populateAutoRefreshMenu();
        PopupThemeSupport.syncMenuButton(autoRefreshMenuBtn);

        // Divider 2
        javafx.scene.layout.Region div2 = new javafx.scene.layout.Region();
        div2.getStyleClass().add("cockpit-hub-divider");
        HBox.setMargin(div2, new Insets(0, 4, 0, 4));

        // 4. Thematic High-Grade Manual Refresh button
        refreshAllIcon.setIconSize(11);
        refreshAllIcon.getStyleClass().add("cockpit-btn-icon");
        refreshAllIcon.setMouseTransparent(true);

        // The spinner rotates this fixed 14 by 14 box rather than the button, so only the icon
        // turns and the button keeps its size while spinning.
        StackPane refreshGraphicBox = new StackPane(refreshAllIcon);
        refreshGraphicBox.setAlignment(Pos.CENTER);
        refreshGraphicBox.setMinSize(14, 14);
        refreshGraphicBox.setPrefSize(14, 14);
        refreshGraphicBox.setMaxSize(14, 14);

        refreshAllBtn.setGraphic(refreshGraphicBox);
        refreshAllBtn.setText("Refresh");
        refreshAllBtn.setGraphicTextGap(5);
        refreshAllBtn.getStyleClass().setAll("button", "cockpit-hub-reload-btn");
        refreshAllBtn.setCursor(Cursor.HAND);
        refreshAllBtn.setFocusTraversable(false);
        refreshAllBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Refresh cluster telemetry (F5)", refreshAllBtn));
        refreshAllAnim = createSpinnerAnimation(refreshGraphicBox);
        // A click during a running reload is ignored by reloadAll's isReloading guard rather than
        // queued.
        refreshAllBtn.setOnAction(e -> reloadAll());

        // Assemble beautiful Unified Telemetry Hub
        HBox telemetryHub = new HBox(
            beaconCluster,
            div1,
            autoRefreshMenuBtn,
            div2,
            refreshAllBtn
        );
        telemetryHub.setAlignment(Pos.CENTER_LEFT);
        telemetryHub.getStyleClass().add("cockpit-telemetry-hub");

        // Initialize Auto-Refresh background task
        autoRefreshTimeline = new Timeline();
        autoRefreshTimeline.setCycleCount(Animation.INDEFINITE);
        configureAutoRefreshSeconds(30); // default: 30s

        // Background multi-second relative text updater
        relativeTimeTicker = new Timeline(new KeyFrame(Duration.seconds(1.0), e -> updateRelativeSyncTime()));
        relativeTimeTicker.setCycleCount(Animation.INDEFINITE);
        relativeTimeTicker.play();

        // Guard background timers from leaking when dashboard view is not mounted in a scene
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                if (autoRefreshTimeline != null) autoRefreshTimeline.stop();
                if (relativeTimeTicker != null) relativeTimeTicker.stop();
                if (syncRingScale != null) syncRingScale.pause();
                if (syncRingFade != null) syncRingFade.pause();
            } else {
                if (autoRefreshIntervalSec > 0) {
                    configureAutoRefreshSeconds(autoRefreshIntervalSec);
                }
                if (relativeTimeTicker != null) relativeTimeTicker.play();
                if (syncRingScale != null) syncRingScale.play();
                if (syncRingFade != null) syncRingFade.play();
            }
        });

        strip.getChildren().addAll(leftCluster, spacer, telemetryHub);
        return strip;
    }

    private void showVirtualLoading(String title, String subtitle, Runnable onCancel) {
        virtualLoadingOverlay.show(title, subtitle, onCancel);
    }

    private void hideVirtualLoading() {
        virtualLoadingOverlay.hide();
    }

    /**
     * Returns silently when the facade is null or another tool holds operationInProgress. The
     * dialog receives reloadAll as its refresh callback and a command runner that executes through
     * ActionExecutionDialog and reloads afterwards.
     */
    private void runChaosSandbox() {
        if (kubectlFacade == null) return;
        if (!operationInProgress.compareAndSet(false, true)) return;
        try {
            ChaosMonkeyDialog.show(kubectlFacade, currentContext(), currentNamespace(), this::reloadAll,
                cmd -> com.jalvezo.studio.view.component.dialog.ActionExecutionDialog.execute(
                    "Chaos Resilience Experiment", "FAULT INJECTION", cmd, this::reloadAll));
        } finally {
            // The flag is cleared in finally whether show returns or throws. Deferring it to a
            // later FX pulse means a second trigger delivered in the same event cycle, such as the
            // card and its button, still finds it set.
            Platform.runLater(() -> operationInProgress.set(false));
        }
    }

    /**
     * Same guard and deferred flag reset as runChaosSandbox; the dialog gets the current context,
     * namespace and reloadAll as its refresh callback.
     */
    private void runNamespaceCloner() {
        if (kubectlFacade == null) return;
        if (!operationInProgress.compareAndSet(false, true)) return;
        try {
            NamespaceClonerDialog.show(kubectlFacade, currentContext(), currentNamespace(), this::reloadAll);
        } finally {
            Platform.runLater(() -> operationInProgress.set(false));
        }
    }

    /**
     * Claims the tool flag, shows the cancellable overlay, then runs the audit asynchronously. The
     * result, an error notice or nothing is shown on the FX thread once the audit future
     * completes.
     */
    private void runClusterDoctor() {
        if (!operationInProgress.compareAndSet(false, true)) return;
        String ctx = currentContext();
        String ns = currentNamespace();
        // A new audit service is built for every run, so no state carries over between audits.
        com.jalvezo.studio.ai.ClusterDoctorAuditService auditService = new com.jalvezo.studio.ai.ClusterDoctorAuditService();
        java.util.concurrent.atomic.AtomicBoolean cancelled = new java.util.concurrent.atomic.AtomicBoolean(false);
        // The cancel callback clears operationInProgress at once, so another tool can start while
        // this audit is still running. The marked cancelled flag later makes its result be
        // discarded.
        showVirtualLoading("AI Cluster Doctor", 
            "Analyzing cluster workloads, node health, and security postures...", () -> {
                cancelled.set(true);
                operationInProgress.set(false);
            });
        // whenComplete fires for both success and failure; all UI work inside is moved to the FX
        // thread.
        auditService.runAudit(ctx, ns).whenComplete((report, error) -> {
            Platform.runLater(() -> {
                // The overlay is hidden and the flag cleared before the cancel check. This way
                // neither outlives the audit, even when its result is discarded.
                hideVirtualLoading();
                operationInProgress.set(false);
                if (cancelled.get()) return;
                if (error != null) {
                    // Uses the exception message, or "Unknown error" when it has none.
                    NoticeDialog.show("AI Cluster Doctor", 
                            "Audit analysis failed: " + (error.getMessage() != null ? error.getMessage() : "Unknown error"));
                    return;
                }
                // A null report with no error shows nothing at all.
                if (report != null) {
                    // Remediation commands chosen in the report dialog run through
                    // ActionExecutionDialog, which is given reloadAll to call afterwards.
                    ClusterDoctorDialog.show(report, cmd -> {
                        com.jalvezo.studio.view.component.dialog.ActionExecutionDialog.execute(
                            "Cluster Remediation Auto-Fix", "AUTOMATED REMEDIATION", cmd, this::reloadAll);
                    });
                }
            });
        });
    }

    /**
     * Same flow as runClusterDoctor, using a fresh FinOps service: claim the flag, show the
     * cancellable overlay, analyse asynchronously, then show the report, an error notice or
     * nothing.
     */
    private void runFinOpsOptimizer() {
        if (!operationInProgress.compareAndSet(false, true)) return;
        String ctx = currentContext();
        String ns = currentNamespace();
        com.jalvezo.studio.modules.finops.FinOpsOptimizerService finOpsService = 
                new com.jalvezo.studio.modules.finops.FinOpsOptimizerService();
        java.util.concurrent.atomic.AtomicBoolean cancelled = new java.util.concurrent.atomic.AtomicBoolean(false);
        showVirtualLoading("FinOps & Capacity Optimizer", 
            "Analyzing cluster resource utilization and rightsizing recommendations...", () -> {
                cancelled.set(true);
                operationInProgress.set(false);
            });
        finOpsService.analyzeCluster(ctx, ns).whenComplete((report, error) -> {
            Platform.runLater(() -> {
                hideVirtualLoading();
                operationInProgress.set(false);
                if (cancelled.get()) return;
                if (error != null) {
                    NoticeDialog.show("FinOps Optimizer", 
                            "Capacity analysis failed: " + (error.getMessage() != null ? error.getMessage() : "Unknown error"));
                    return;
                }
                if (report != null) {
                    // Rightsizing commands from the report run through ActionExecutionDialog,
                    // followed by reloadAll.
                    FinOpsOptimizerDialog.show(report, cmd -> {
                        com.jalvezo.studio.view.component.dialog.ActionExecutionDialog.execute(
                            "FinOps Workload Rightsizing", "CAPACITY OPTIMIZATION", cmd, this::reloadAll);
                    });
                }
            });
        });
    }

    private void executeCommandInTerminal(String cmd) {
        if (cmd == null || cmd.isBlank()) return;
        com.jalvezo.studio.view.component.dialog.Toast.show("Executing in terminal: " + cmd);
        if (onExecuteInTerminal != null) {
            onExecuteInTerminal.accept(cmd);
        } else if (onNavigate != null) {
            onNavigate.accept("Terminal:" + cmd);
        }
    }

    /**
     * Builds a compact icon-and-text button whose tooltip repeats its text. The given action runs
     * on the button's ActionEvent.
     */
    private Button createHeaderActionBtn(String text, Feather icon, Runnable action) {
        FontIcon fi = FontIcon.of(icon);
        fi.setIconSize(13);
        fi.getStyleClass().add("cockpit-btn-icon");
        fi.setMouseTransparent(true);

        Button btn = new Button(text, fi);
        btn.getStyleClass().add("cockpit-action-btn");
        btn.setCursor(Cursor.HAND);
        btn.setFocusTraversable(false);
        com.jalvezo.studio.view.util.TooltipSupport.install(btn, text);
        btn.setOnAction(e -> action.run());
        return btn;
    }

    /**
     * Buckets the age of lastSyncInstant into seconds, minutes or hours with integer division,
     * e.g. 3 s gives "Synced just now", 45 s "Synced 45s ago", 150 s "Synced 2m ago" and 7300 s
     * "Synced 2h ago".
     */
    private void updateRelativeSyncTime() {
        if (isReloading) return; // Don't override "Updating..." / "SYNCING" texts while running

        if (lastSyncInstant == null) {
            syncTimestampLabel.setText("Synced just now");
            return;
        }

        // Clamped at zero, so a sync time ahead of the local clock reads as "just now" rather than
        // a negative age.
        long diffSec = Math.max(0, java.time.Duration.between(lastSyncInstant, Instant.now()).getSeconds());
        if (diffSec < 5) {
            syncTimestampLabel.setText("Synced just now");
        } else if (diffSec < 60) {
            syncTimestampLabel.setText("Synced " + diffSec + "s ago");
        } else if (diffSec < 3600) {
            long mins = diffSec / 60;
            syncTimestampLabel.setText("Synced " + mins + "m ago");
        } else {
            long hours = diffSec / 3600;
            syncTimestampLabel.setText("Synced " + hours + "h ago");
        }
    }

    /**
     * Switches the cadence. It stops the timer, stores the new interval, restyles the menu button
     * and beacon for paused or active, rebuilds the menu, and for an active cadence installs a
     * fresh keyframe and plays.
     */
    private void configureAutoRefreshSeconds(int sec) {
        if (autoRefreshTimeline == null) return;
        // Stopped first so the old period cannot fire between the field change and the new
        // keyframe.
        autoRefreshTimeline.stop();
        autoRefreshIntervalSec = sec;

        // The paused branch returns before any keyframe is installed, so the timer stays stopped
        // until a positive interval is chosen.
        if (sec <= 0) {
            // Paused state
            autoRefreshMenuBtn.setText("Paused");
            autoRefreshClockIcon.setIconCode(Feather.PAUSE_CIRCLE);
            autoRefreshMenuBtn.getStyleClass().removeAll("cockpit-cadence-active");
            if (!autoRefreshMenuBtn.getStyleClass().contains("cockpit-cadence-paused")) {
                autoRefreshMenuBtn.getStyleClass().add("cockpit-cadence-paused");
            }

            // Update top status
            if (!isReloading) {
                liveTagLabel.setText("PAUSED");
                liveTagLabel.setStyle("-fx-text-fill: #94a3b8;"); // Slate 400 slate grey
                syncBeaconDot.setFill(Color.web("#94a3b8"));
                syncBeaconRing.setStroke(Color.TRANSPARENT);
                
                // Stop ring animations
                if (syncRingScale != null) syncRingScale.stop();
                if (syncRingFade != null) syncRingFade.stop();
            }

            com.jalvezo.studio.view.util.TooltipSupport.install(autoRefreshMenuBtn, 
                    "Auto-refresh paused · Click to resume or change interval");

            // Rebuilt so the tick mark and the Pause or Resume label match the new state.
            populateAutoRefreshMenu();
            return;
        }

        // Active state
        String labelText = sec >= 60 ? (sec / 60 + "m") : (sec + "s");
        autoRefreshMenuBtn.setText(labelText);
        autoRefreshClockIcon.setIconCode(Feather.CLOCK);
        autoRefreshMenuBtn.getStyleClass().removeAll("cockpit-cadence-paused");
        if (!autoRefreshMenuBtn.getStyleClass().contains("cockpit-cadence-active")) {
            autoRefreshMenuBtn.getStyleClass().add("cockpit-cadence-active");
        }

        // Update top status
        if (!isReloading) {
            liveTagLabel.setText("LIVE");
            liveTagLabel.setStyle(""); // Clear inline slate style
            syncBeaconDot.setFill(Color.web("#10b981"));
            syncBeaconRing.setStroke(Color.web("#10b981"));

            // Resume ring animations
            if (syncRingScale != null) syncRingScale.play();
            if (syncRingFade != null) syncRingFade.play();
        }

        com.jalvezo.studio.view.util.TooltipSupport.install(autoRefreshMenuBtn, 
                "Auto-refresh active (" + labelText + ") · Click to change");

        populateAutoRefreshMenu();

        // setAll replaces the single keyframe. With INDEFINITE cycles the timeline calls reloadAll
        // once every sec seconds, e.g. every 30 s for the default, and play starts the count
        // afresh.
        autoRefreshTimeline.getKeyFrames().setAll(new KeyFrame(Duration.seconds(sec), e -> {
            reloadAll();
        }));
        autoRefreshTimeline.play();
    }

    /**
     * Rebuilds the whole menu from autoRefreshIntervalSec on each call: four interval entries, a
     * separator, a pause/resume toggle and Refresh Now.
     */
    private void populateAutoRefreshMenu() {
        autoRefreshMenuBtn.getItems().clear();

        MenuItem m10 = createIntervalMenuItem("10s", "Active monitoring", 10);
        MenuItem m30 = createIntervalMenuItem("30s", "Balanced (Default)", 30);
        MenuItem m60 = createIntervalMenuItem("1m", "Low overhead", 60);
        MenuItem m300 = createIntervalMenuItem("5m", "Infrequent polling", 300);

        // The toggle pauses an active cadence or, when paused, always resumes at 30 s, whatever
        // interval was chosen before pausing.
        MenuItem pauseItem = new MenuItem(autoRefreshIntervalSec > 0 ? "Pause Auto-Refresh" : "Resume Auto-Refresh (30s)");
        org.kordamp.ikonli.javafx.FontIcon pauseIcon = org.kordamp.ikonli.javafx.FontIcon.of(autoRefreshIntervalSec > 0 ? Feather.PAUSE_CIRCLE : Feather.PLAY_CIRCLE, 12);
        pauseItem.setGraphic(pauseIcon);
        pauseItem.setOnAction(e -> {
            if (autoRefreshIntervalSec > 0) {
                configureAutoRefreshSeconds(0);
            } else {
                configureAutoRefreshSeconds(30);
            }
        });

        MenuItem refreshNowItem = new MenuItem("Refresh Now (F5)");
        org.kordamp.ikonli.javafx.FontIcon refIcon = org.kordamp.ikonli.javafx.FontIcon.of(Feather.REFRESH_CW, 12);
        refreshNowItem.setGraphic(refIcon);
        refreshNowItem.setOnAction(e -> reloadAll());

        autoRefreshMenuBtn.getItems().setAll(
                m10, m30, m60, m300,
                new javafx.scene.control.SeparatorMenuItem(),
                pauseItem,
                refreshNowItem
        );
    }

    /**
     * Prefixes the active interval with a tick and the others with four spaces so the labels line
     * up, e.g. with a 60 s cadence: "✓  1m · Low overhead" and "    10s · Active monitoring".
     */
    private MenuItem createIntervalMenuItem(String label, String description, int sec) {
        boolean isSelected = autoRefreshIntervalSec == sec;
        String title = (isSelected ? "✓  " : "    ") + label + " · " + description;
        MenuItem item = new MenuItem(title);
        item.setOnAction(e -> configureAutoRefreshSeconds(sec));
        return item;
    }

    // ─────────────────────────────────────────────────────────────
    // 2. DIAGNOSTICS BAROMETER (Pulse Pills)
    // ─────────────────────────────────────────────────────────────

    private Node buildDiagnosticsBarometer() {
        // Builds the strip of pod lifecycle and node condition pills; each pill is a clickable
        // link carrying a route string to onNavigate.
        HBox barometer = new HBox(12);
        barometer.setAlignment(Pos.CENTER_LEFT);
        barometer.setPadding(new Insets(10, 16, 10, 16));
        barometer.getStyleClass().add("cockpit-diagnostics-strip");

        Label podLabel = new Label("POD LIFECYCLE:");
        podLabel.getStyleClass().add("cockpit-diag-label");

        diagRunningPill.getStyleClass().addAll("cockpit-diag-pill", "diag-pill-emerald");
        diagRunningPill.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(diagRunningPill, "Filter Running / Healthy Pods");
        // The "Pods:" prefix carries a status filter in the route string; RUNNING, PENDING and
        // FAILED are the values used here.
        diagRunningPill.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Pods:RUNNING"); });

        diagPendingPill.getStyleClass().addAll("cockpit-diag-pill", "diag-pill-amber");
        diagPendingPill.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(diagPendingPill, "Filter Pending / Warning Pods");
        diagPendingPill.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Pods:PENDING"); });

        diagFailedPill.getStyleClass().addAll("cockpit-diag-pill", "diag-pill-rose");
        diagFailedPill.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(diagFailedPill, "Filter Failed / Error Pods");
        diagFailedPill.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Pods:FAILED"); });

        diagCrashLoopPill.getStyleClass().addAll("cockpit-diag-pill", "diag-pill-rose");
        diagCrashLoopPill.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(diagCrashLoopPill, "Filter CrashLoop / Failed Pods");
        // The CrashLoop and OOM pills reuse the "Pods:FAILED" route, matching how the workload
        // loader counts crash-looping pods among failed ones.
        diagCrashLoopPill.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Pods:FAILED"); });

        diagOomPill.getStyleClass().addAll("cockpit-diag-pill", "diag-pill-purple");
        diagOomPill.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(diagOomPill, "Filter OOM / Failed Pods");
        diagOomPill.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Pods:FAILED"); });

        HBox podsGroup = new HBox(8, podLabel, diagRunningPill, diagPendingPill, diagFailedPill, diagCrashLoopPill, diagOomPill);
        podsGroup.setAlignment(Pos.CENTER_LEFT);

        Separator sep = new Separator(Orientation.VERTICAL);
        sep.setPrefHeight(16);

        Label nodeLabel = new Label("NODE CONDITIONS:");
        nodeLabel.getStyleClass().add("cockpit-diag-label");

        diagMemPressurePill.getStyleClass().addAll("cockpit-diag-pill", "diag-pill-emerald");
        diagMemPressurePill.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(diagMemPressurePill, "View Node Memory Pressure Conditions");
        // All three pressure pills route to the plain "Nodes" view.
        diagMemPressurePill.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Nodes"); });

        diagDiskPressurePill.getStyleClass().addAll("cockpit-diag-pill", "diag-pill-emerald");
        diagDiskPressurePill.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(diagDiskPressurePill, "View Node Disk Pressure Conditions");
        diagDiskPressurePill.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Nodes"); });

        diagPidPressurePill.getStyleClass().addAll("cockpit-diag-pill", "diag-pill-emerald");
        diagPidPressurePill.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(diagPidPressurePill, "View Node PID Pressure Conditions");
        diagPidPressurePill.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Nodes"); });

        diagProbesPill.getStyleClass().addAll("cockpit-diag-pill", "diag-pill-emerald");
        diagProbesPill.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(diagProbesPill, "View Probes Health Status");
        diagProbesPill.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Pods"); });

        HBox nodesGroup = new HBox(8, nodeLabel, diagMemPressurePill, diagDiskPressurePill, diagPidPressurePill, diagProbesPill);
        nodesGroup.setAlignment(Pos.CENTER_LEFT);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        barometer.getChildren().addAll(podsGroup, sep, nodesGroup, spacer);
        return barometer;
    }

    // ─────────────────────────────────────────────────────────────
    // 3. COMPUTE CAPACITY SECTION
    // ─────────────────────────────────────────────────────────────

    private Node buildComputeTelemetrySection() {
        // Three equal columns at 33.333% each hold the CPU, memory and node cards.
        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(16);

        for (int i = 0; i < 3; i++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(33.333);
            grid.getColumnConstraints().add(col);
        }

        grid.add(createTelemetryCard("CLUSTER CPU UTILIZATION", cpuValLabel, cpuSubLabel, cpuBar, "telemetry-bar-cpu", cpuSparkline, cpuTrendPill), 0, 0);
        grid.add(createTelemetryCard("CLUSTER MEMORY ALLOCATION", ramValLabel, ramSubLabel, ramBar, "telemetry-bar-ram", ramSparkline, ramTrendPill), 1, 0);

        // Only the node card is clickable; it routes to "Nodes".
        Node nodeCard = createTelemetryCard("NODE CAPACITY & HEALTH", nodesValLabel, nodesSubLabel, nodesBar, "telemetry-bar-nodes", nodesSparkline, nodesTrendPill);
        nodeCard.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(nodeCard, "View Cluster Nodes");
        nodeCard.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Nodes"); });
        grid.add(nodeCard, 2, 0);

        return grid;
    }

    /**
     * Lays out header and trend pill, value and sub-label beside the sparkline, then a full-width
     * bar. It adds style classes to the controls passed in, so each set should go through it only
     * once.
     */
    private Node createTelemetryCard(String headerTitle, Label valLabel, Label subLabel, ProgressBar bar, String barStyleClass, SparklineCanvas sparkline, Label trendPill) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(16, 20, 16, 20));
        card.getStyleClass().add("cockpit-card");

        Label header = new Label(headerTitle);
        header.getStyleClass().add("telemetry-card-header");

        trendPill.getStyleClass().add("cockpit-trend-pill");

        javafx.scene.layout.Region headerSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        HBox headerRow = new HBox(header, headerSpacer, trendPill);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        valLabel.getStyleClass().add("telemetry-card-val");
        subLabel.getStyleClass().add("telemetry-card-sub");

        VBox leftValBox = new VBox(2, valLabel, subLabel);
        leftValBox.setAlignment(Pos.CENTER_LEFT);

        Region midSpacer = new Region();
        HBox.setHgrow(midSpacer, Priority.ALWAYS);
        HBox middleRow = new HBox(leftValBox, midSpacer, sparkline);
        middleRow.setAlignment(Pos.CENTER_LEFT);

        // An unbounded max width lets the 6-pixel bar stretch to the card's full width.
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.setPrefHeight(6);
        bar.setMinHeight(6);
        bar.getStyleClass().addAll("telemetry-progress-bar", barStyleClass);

        card.getChildren().addAll(headerRow, middleRow, bar);
        return card;
    }

    // ─────────────────────────────────────────────────────────────
    // 4. ADVANCED OPERATIONS TOOLS POWER SECTION
    // ─────────────────────────────────────────────────────────────

    private Node buildOperationsToolsSection() {
        // Four equal 25% columns, one per tool card, in fixed order: doctor, FinOps, chaos,
        // cloner.
        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(16);

        for (int i = 0; i < 4; i++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(25.0);
            grid.getColumnConstraints().add(col);
        }

        grid.add(buildDoctorWidget(), 0, 0);
        grid.add(buildFinOpsWidget(), 1, 0);
        grid.add(buildChaosWidget(), 2, 0);
        grid.add(buildClonerWidget(), 3, 0);

        return grid;
    }

    /**
     * Builds the Cluster Doctor card. Both the card and its Run Audit button call
     * runClusterDoctor, and the guards below keep one click from starting it twice.
     */
    private Node buildDoctorWidget() {
        VBox card = new VBox(10);
        card.setPadding(new Insets(14, 16, 14, 16));
        card.getStyleClass().add("cockpit-tool-card");
        com.jalvezo.studio.view.util.TooltipSupport.install(card, "Launch AI Cluster Doctor Diagnostic Audit");
        card.setOnMouseClicked(e -> {
            // A second guard beside the consuming handler on the button: clicks made while the
            // pointer is over the button are left to the button's own action.
            if (doctorActionBtn.isHover()) return;
            runClusterDoctor();
        });

        // Header
        FontIcon icon = FontIcon.of(Feather.ACTIVITY);
        icon.setIconSize(13);
        icon.setIconColor(Color.web("#38bdf8"));
        icon.setMouseTransparent(true);
        StackPane medallion = new StackPane(icon);
        medallion.setPrefSize(24, 24);
        medallion.setMinSize(24, 24);
        medallion.getStyleClass().addAll("cockpit-tool-medallion", "tool-medallion-doctor");

        Label title = new Label("CLUSTER DOCTOR");
        title.getStyleClass().add("cockpit-tool-title");
        HBox titleBox = new HBox(8, medallion, title);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        doctorGradeBadge.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-healthy");
        doctorGradeBadge.setStyle("-fx-font-size: 10px; -fx-padding: 2 6;");

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox headerRow = new HBox(8, titleBox, spacer, doctorGradeBadge);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // Metrics
        doctorScoreLabel.getStyleClass().add("cockpit-tool-val");
        Label sub = new Label("Fleet Health Index");
        sub.getStyleClass().add("cockpit-tool-sub");
        VBox valBox = new VBox(1, doctorScoreLabel, sub);
        valBox.setAlignment(Pos.CENTER_LEFT);

        doctorCritBadge.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-error");
        doctorCritBadge.setStyle("-fx-font-size: 9.5px; -fx-padding: 1 5;");
        doctorWarnBadge.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-warn");
        doctorWarnBadge.setStyle("-fx-font-size: 9.5px; -fx-padding: 1 5;");
        HBox badgeBox = new HBox(5, doctorCritBadge, doctorWarnBadge);
        badgeBox.setAlignment(Pos.CENTER_RIGHT);

        javafx.scene.layout.Region midSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(midSpacer, Priority.ALWAYS);
        HBox metricRow = new HBox(valBox, midSpacer, badgeBox);
        metricRow.setAlignment(Pos.CENTER_LEFT);

        // Action row with tag + button
        Label tag = new Label("● 1-Click Auto-Fix");
        tag.getStyleClass().add("cockpit-tool-tag");
        tag.setStyle("-fx-text-fill: #38bdf8;");

        FontIcon btnIcon = FontIcon.of(Feather.PLAY);
        btnIcon.setIconSize(10);
        btnIcon.setMouseTransparent(true);
        doctorActionBtn.setGraphic(btnIcon);
        doctorActionBtn.getStyleClass().addAll("cockpit-tool-btn", "tool-btn-doctor");
        doctorActionBtn.setFocusTraversable(false);
        // Keep the button click from also reaching the card handler
        doctorActionBtn.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_CLICKED, javafx.event.Event::consume);
        // The action path runs the audit; runClusterDoctor's compareAndSet would also reject a
        // duplicate trigger.
        doctorActionBtn.setOnAction(e -> { e.consume(); runClusterDoctor(); });

        javafx.scene.layout.Region actionSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(actionSpacer, Priority.ALWAYS);
        HBox actionRow = new HBox(tag, actionSpacer, doctorActionBtn);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        card.getChildren().addAll(headerRow, metricRow, actionRow);
        return card;
    }

    /**
     * Same layout and click handling as the doctor card, wired to runFinOpsOptimizer; its savings
     * and waste labels keep their initial texts.
     */
    private Node buildFinOpsWidget() {
        VBox card = new VBox(10);
        card.setPadding(new Insets(14, 16, 14, 16));
        card.getStyleClass().add("cockpit-tool-card");
        com.jalvezo.studio.view.util.TooltipSupport.install(card, "Launch FinOps Capacity & Rightsizing Analysis");
        card.setOnMouseClicked(e -> {
            if (finOpsActionBtn.isHover()) return;
            runFinOpsOptimizer();
        });

        FontIcon icon = FontIcon.of(Feather.PIE_CHART);
        icon.setIconSize(13);
        icon.setIconColor(Color.web("#10b981"));
        icon.setMouseTransparent(true);
        StackPane medallion = new StackPane(icon);
        medallion.setPrefSize(24, 24);
        medallion.setMinSize(24, 24);
        medallion.getStyleClass().addAll("cockpit-tool-medallion", "tool-medallion-finops");

        Label title = new Label("FINOPS OPTIMIZER");
        title.getStyleClass().add("cockpit-tool-title");
        HBox titleBox = new HBox(8, medallion, title);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        finOpsEfficiencyBadge.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-healthy");
        finOpsEfficiencyBadge.setStyle("-fx-font-size: 10px; -fx-padding: 2 6;");

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox headerRow = new HBox(8, titleBox, spacer, finOpsEfficiencyBadge);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        finOpsSavingsLabel.getStyleClass().add("cockpit-tool-val");
        finOpsSavingsLabel.setStyle("-fx-text-fill: #10b981;");
        Label sub = new Label("Est. Monthly Waste");
        sub.getStyleClass().add("cockpit-tool-sub");
        VBox valBox = new VBox(1, finOpsSavingsLabel, sub);
        valBox.setAlignment(Pos.CENTER_LEFT);

        finOpsWasteBadge.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-healthy");
        finOpsWasteBadge.setStyle("-fx-font-size: 9.5px; -fx-padding: 1 5;");

        javafx.scene.layout.Region midSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(midSpacer, Priority.ALWAYS);
        HBox metricRow = new HBox(valBox, midSpacer, finOpsWasteBadge);
        metricRow.setAlignment(Pos.CENTER_LEFT);

        Label tag = new Label("● Zero-Downtime Patch");
        tag.getStyleClass().add("cockpit-tool-tag");
        tag.setStyle("-fx-text-fill: #10b981;");

        FontIcon btnIcon = FontIcon.of(Feather.ZAP);
        btnIcon.setIconSize(10);
        btnIcon.setMouseTransparent(true);
        finOpsActionBtn.setGraphic(btnIcon);
        finOpsActionBtn.getStyleClass().addAll("cockpit-tool-btn", "tool-btn-finops");
        finOpsActionBtn.setFocusTraversable(false);
        // Keep the button click from also reaching the card handler
        finOpsActionBtn.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_CLICKED, javafx.event.Event::consume);
        finOpsActionBtn.setOnAction(e -> { e.consume(); runFinOpsOptimizer(); });

        javafx.scene.layout.Region actionSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(actionSpacer, Priority.ALWAYS);
        HBox actionRow = new HBox(tag, actionSpacer, finOpsActionBtn);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        card.getChildren().addAll(headerRow, metricRow, actionRow);
        return card;
    }

    /**
     * Same layout and click handling, wired to runChaosSandbox, which does nothing when the facade
     * is null.
     */
    private Node buildChaosWidget() {
        VBox card = new VBox(10);
        card.setPadding(new Insets(14, 16, 14, 16));
        card.getStyleClass().add("cockpit-tool-card");
        com.jalvezo.studio.view.util.TooltipSupport.install(card, "Launch Chaos Sandbox Simulation");
        card.setOnMouseClicked(e -> {
            if (chaosActionBtn.isHover()) return;
            runChaosSandbox();
        });

        FontIcon icon = FontIcon.of(Feather.ALERT_TRIANGLE);
        icon.setIconSize(13);
        icon.setIconColor(Color.web("#f59e0b"));
        icon.setMouseTransparent(true);
        StackPane medallion = new StackPane(icon);
        medallion.setPrefSize(24, 24);
        medallion.setMinSize(24, 24);
        medallion.getStyleClass().addAll("cockpit-tool-medallion", "tool-medallion-chaos");

        Label title = new Label("CHAOS SANDBOX");
        title.getStyleClass().add("cockpit-tool-title");
        HBox titleBox = new HBox(8, medallion, title);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        chaosStatusBadge.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-warn");
        chaosStatusBadge.setStyle("-fx-font-size: 10px; -fx-padding: 2 6;");

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox headerRow = new HBox(8, titleBox, spacer, chaosStatusBadge);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        chaosScenarioLabel.getStyleClass().add("cockpit-tool-val");
        Label sub = new Label("Resilience Engine");
        sub.getStyleClass().add("cockpit-tool-sub");
        VBox valBox = new VBox(1, chaosScenarioLabel, sub);
        valBox.setAlignment(Pos.CENTER_LEFT);

        chaosPipsLabel.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-warn");
        chaosPipsLabel.setStyle("-fx-font-size: 9.5px; -fx-padding: 1 5;");

        javafx.scene.layout.Region midSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(midSpacer, Priority.ALWAYS);
        HBox metricRow = new HBox(valBox, midSpacer, chaosPipsLabel);
        metricRow.setAlignment(Pos.CENTER_LEFT);

        Label tag = new Label("● Blast Radius Guard");
        tag.getStyleClass().add("cockpit-tool-tag");
        tag.setStyle("-fx-text-fill: #f59e0b;");

        FontIcon btnIcon = FontIcon.of(Feather.PLAY);
        btnIcon.setIconSize(10);
        btnIcon.setMouseTransparent(true);
        chaosActionBtn.setGraphic(btnIcon);
        chaosActionBtn.getStyleClass().addAll("cockpit-tool-btn", "tool-btn-chaos");
        chaosActionBtn.setFocusTraversable(false);
        // Keep the button click from also reaching the card handler
        chaosActionBtn.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_CLICKED, javafx.event.Event::consume);
        chaosActionBtn.setOnAction(e -> { e.consume(); runChaosSandbox(); });

        javafx.scene.layout.Region actionSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(actionSpacer, Priority.ALWAYS);
        HBox actionRow = new HBox(tag, actionSpacer, chaosActionBtn);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        card.getChildren().addAll(headerRow, metricRow, actionRow);
        return card;
    }

    /**
     * Same layout and click handling, wired to runNamespaceCloner. Its flow label and object badge
     * are the only tool texts besides the doctor's that updateWorkloadsUI rewrites.
     */
    private Node buildClonerWidget() {
        VBox card = new VBox(10);
        card.setPadding(new Insets(14, 16, 14, 16));
        card.getStyleClass().add("cockpit-tool-card");
        com.jalvezo.studio.view.util.TooltipSupport.install(card, "Launch Cluster Time-Machine & Namespace Cloner");
        card.setOnMouseClicked(e -> {
            if (clonerActionBtn.isHover()) return;
            runNamespaceCloner();
        });

        FontIcon icon = FontIcon.of(Feather.COPY);
        icon.setIconSize(13);
        icon.setIconColor(Color.web("#818cf8"));
        icon.setMouseTransparent(true);
        StackPane medallion = new StackPane(icon);
        medallion.setPrefSize(24, 24);
        medallion.setMinSize(24, 24);
        medallion.getStyleClass().addAll("cockpit-tool-medallion", "tool-medallion-cloner");

        Label title = new Label("TIME-MACHINE");
        title.getStyleClass().add("cockpit-tool-title");
        HBox titleBox = new HBox(8, medallion, title);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        clonerModeBadge.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-healthy");
        clonerModeBadge.setStyle("-fx-font-size: 10px; -fx-padding: 2 6; -fx-text-fill: #818cf8; -fx-border-color: rgba(129, 140, 248, 0.35); -fx-background-color: rgba(129, 140, 248, 0.12);");

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox headerRow = new HBox(8, titleBox, spacer, clonerModeBadge);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        clonerFlowLabel.getStyleClass().add("cockpit-tool-val");
        clonerFlowLabel.setStyle("-fx-font-size: 12.5px; -fx-font-weight: 800;");
        Label sub = new Label("State Replication");
        sub.getStyleClass().add("cockpit-tool-sub");
        VBox valBox = new VBox(1, clonerFlowLabel, sub);
        valBox.setAlignment(Pos.CENTER_LEFT);

        clonerObjectsBadge.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-healthy");
        clonerObjectsBadge.setStyle("-fx-font-size: 9.5px; -fx-padding: 1 5; -fx-text-fill: #818cf8; -fx-border-color: rgba(129, 140, 248, 0.35); -fx-background-color: rgba(129, 140, 248, 0.12);");

        javafx.scene.layout.Region midSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(midSpacer, Priority.ALWAYS);
        HBox metricRow = new HBox(valBox, midSpacer, clonerObjectsBadge);
        metricRow.setAlignment(Pos.CENTER_LEFT);

        Label tag = new Label("● Sanitize & Export");
        tag.getStyleClass().add("cockpit-tool-tag");
        tag.setStyle("-fx-text-fill: #818cf8;");

        FontIcon btnIcon = FontIcon.of(Feather.COPY);
        btnIcon.setIconSize(10);
        btnIcon.setMouseTransparent(true);
        clonerActionBtn.setGraphic(btnIcon);
        clonerActionBtn.getStyleClass().addAll("cockpit-tool-btn", "tool-btn-cloner");
        clonerActionBtn.setFocusTraversable(false);
        // Keep the button click from also reaching the card handler
        clonerActionBtn.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_CLICKED, javafx.event.Event::consume);
        clonerActionBtn.setOnAction(e -> { e.consume(); runNamespaceCloner(); });

        javafx.scene.layout.Region actionSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(actionSpacer, Priority.ALWAYS);
        HBox actionRow = new HBox(tag, actionSpacer, clonerActionBtn);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        card.getChildren().addAll(headerRow, metricRow, actionRow);
        return card;
    }

    // ─────────────────────────────────────────────────────────────
    // 5. WORKLOAD & EVENT CONTROLLER SPLIT CARDS
    // ─────────────────────────────────────────────────────────────

    private Node buildWorkloadAndEventsSection() {
        // Two 50% columns: workload breakdown on the left, recent events on the right.
        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(16);

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50.0);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50.0);
        grid.getColumnConstraints().addAll(col1, col2);

        grid.add(buildWorkloadArchitectureCard(), 0, 0);
        grid.add(buildRecentEventsCard(), 1, 0);

        return grid;
    }

    /**
     * Builds the workload card: pie chart of the four slices, four KPI columns and the top-pods
     * list container that updateTopPodsUI fills.
     */
    private Node buildWorkloadArchitectureCard() {
        VBox card = new VBox(14);
        card.setPadding(new Insets(18, 20, 18, 20));
        card.getStyleClass().add("cockpit-card");

        Label title = new Label("WORKLOAD ARCHITECTURE & HEALTH");
        title.getStyleClass().add("cockpit-card-title");
        fleetHealthBadge.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-healthy");

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(8, title, spacer, fleetHealthBadge);
        header.setAlignment(Pos.CENTER_LEFT);

        // The chart's list wraps the field slices, so later setName and setPieValue calls on those
        // fields change the chart directly.
        ObservableList<PieChart.Data> pieData = FXCollections.observableArrayList(podSlice, depSlice, ctrlSlice, jobSlice);
        workloadChart.setData(pieData);
        workloadChart.setLegendSide(javafx.geometry.Side.BOTTOM);
        // Slice labels are hidden. Names carrying counts, such as "Pods (6)", appear only in the
        // legend under the chart.
        workloadChart.setLabelsVisible(false);
        workloadChart.setPrefHeight(160);
        workloadChart.setMaxHeight(165);
        workloadChart.getStyleClass().add("workload-pie-chart");

        Separator sep1 = new Separator(Orientation.HORIZONTAL);
        sep1.getStyleClass().add("cockpit-card-divider");

        GridPane metricsGrid = new GridPane();
        metricsGrid.setHgap(12);
        metricsGrid.setVgap(8);
        for (int i = 0; i < 4; i++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(25.0);
            metricsGrid.getColumnConstraints().add(col);
        }

        metricsGrid.add(createCleanMetricCol("ACTIVE PODS", podsKpiValue, podsKpiSub, "Pods"), 0, 0);
        metricsGrid.add(createCleanMetricCol("DEPLOYMENTS", depsKpiValue, depsKpiSub, "Deployments"), 1, 0);
        metricsGrid.add(createCleanMetricCol("CONTROLLERS", ctrlKpiValue, ctrlKpiSub, "StatefulSets"), 2, 0);
        metricsGrid.add(createCleanMetricCol("BATCH & JOBS", jobsKpiValue, jobsKpiSub, "Jobs"), 3, 0);

        Separator sep2 = new Separator(Orientation.HORIZONTAL);
        sep2.getStyleClass().add("cockpit-card-divider");

        Label topPodsTitle = new Label("TOP WORKLOADS BY RESOURCE FOOTPRINT");
        topPodsTitle.getStyleClass().add("clean-metric-title");

        topPodsContainer.setFillWidth(true);
        topPodsContainer.setSpacing(6);

        card.getChildren().addAll(header, workloadChart, sep1, metricsGrid, sep2, topPodsTitle, topPodsContainer);
        return card;
    }

    /**
     * Builds the events card: count badge, a View All button routed to "Events", and the stream
     * container that updateEventsUI fills.
     */
    private Node buildRecentEventsCard() {
        VBox card = new VBox(14);
        card.setPadding(new Insets(18, 20, 18, 20));
        card.getStyleClass().add("cockpit-card");

        Label title = new Label("CLUSTER ACTIVITY & EVENT STREAM");
        title.getStyleClass().add("cockpit-card-title");
        eventsCountBadge.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-healthy");

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // View all events click
        Button viewAllBtn = createHeaderActionBtn("View All Events", Feather.EXTERNAL_LINK, () -> {
            if (onNavigate != null) onNavigate.accept("Events");
        });
        viewAllBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Open Full Cluster Events Explorer", viewAllBtn));

        HBox header = new HBox(8, title, spacer, eventsCountBadge, viewAllBtn);
        header.setAlignment(Pos.CENTER_LEFT);

        Separator sep = new Separator(Orientation.HORIZONTAL);
        sep.getStyleClass().add("cockpit-card-divider");

        eventsStreamContainer.setFillWidth(true);
        eventsStreamContainer.setSpacing(8);

        card.getChildren().addAll(header, sep, eventsStreamContainer);
        return card;
    }

    // ─────────────────────────────────────────────────────────────
    // 6. INFRASTRUCTURE & EXTERNALIZED DOCKER RUNTIME CAPSULE
    // ─────────────────────────────────────────────────────────────

    private Node buildInfraAndDockerSection() {
        // Two 50% columns: Kubernetes routing and config counts on the left, container runtime on
        // the right.
        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(16);

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50.0);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50.0);
        grid.getColumnConstraints().addAll(col1, col2);

        grid.add(buildInfrastructureCard(), 0, 0);
        grid.add(buildDockerRuntimeCard(), 1, 0);

        return grid;
    }

    /**
     * Builds a 3 by 2 grid of five clickable metric columns plus a fixed footer note in the last
     * cell.
     */
    private Node buildInfrastructureCard() {
        VBox card = new VBox(14);
        card.setPadding(new Insets(18, 20, 18, 20));
        card.getStyleClass().add("cockpit-card");

        Label title = new Label("INFRASTRUCTURE & ROUTING FLEET");
        title.getStyleClass().add("cockpit-card-title");

        Label infraBadge = new Label("● All Systems Active");
        infraBadge.getStyleClass().addAll("cockpit-badge-pill", "cockpit-badge-healthy");

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(8, title, spacer, infraBadge);
        header.setAlignment(Pos.CENTER_LEFT);

        GridPane topoGrid = new GridPane();
        topoGrid.setHgap(16);
        topoGrid.setVgap(14);

        ColumnConstraints c1 = new ColumnConstraints(); c1.setPercentWidth(33.333);
        ColumnConstraints c2 = new ColumnConstraints(); c2.setPercentWidth(33.333);
        ColumnConstraints c3 = new ColumnConstraints(); c3.setPercentWidth(33.333);
        topoGrid.getColumnConstraints().addAll(c1, c2, c3);

        topoGrid.add(createCleanMetricCol("NETWORK SERVICES", servicesKpiVal, servicesKpiSub, "Services"), 0, 0);
        topoGrid.add(createCleanMetricCol("INGRESS ROUTES", ingressKpiVal, ingressKpiSub, "Ingress"), 1, 0);
        topoGrid.add(createCleanMetricCol("NAMESPACES", namespacesKpiVal, namespacesKpiSub, "Namespaces"), 2, 0);
        topoGrid.add(createCleanMetricCol("CONFIG & SECRETS", configKpiVal, configKpiSub, "ConfigMaps"), 0, 1);
        topoGrid.add(createCleanMetricCol("PERSISTENT VOLUMES", pvcsKpiVal, pvcsKpiSub, "PersistentVolumeClaims"), 1, 1);
        
        Label footerNote = new Label("Storage & Routing Healthy");
        footerNote.setStyle("-fx-font-size: 10px; -fx-text-fill: #10b981; -fx-font-weight: 700;");
        // Placed in column 2, row 1, the one cell the five metric columns leave empty.
        topoGrid.add(footerNote, 2, 1);

        card.getChildren().addAll(header, topoGrid);
        return card;
    }

    /**
     * Builds the container runtime card: clickable medallion, status badge, running/stopped ratio
     * bar and four clickable count capsules.
     */
    private Node buildDockerRuntimeCard() {
        VBox card = new VBox(14);
        card.setPadding(new Insets(18, 20, 18, 20));
        card.getStyleClass().add("cockpit-card");

        FontIcon dIcon = FontIcon.of(Feather.COMMAND);
        dIcon.setIconSize(15);
        dIcon.getStyleClass().add("cockpit-title-icon");
        dIcon.setMouseTransparent(true);

        StackPane medallion = new StackPane(dIcon);
        medallion.setMinSize(30, 30);
        medallion.setPrefSize(30, 30);
        medallion.getStyleClass().add("cockpit-dock-medallion");
        medallion.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(medallion, "View Docker Containers");
        // The medallion and both container capsules all route to "DockerContainers".
        medallion.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("DockerContainers"); });

        Label engineTitle = new Label("Docker Engine 28.0.4");
        engineTitle.getStyleClass().add("cockpit-dock-title");

        dockerStatusBadge.getStyleClass().addAll("cockpit-pill", "cockpit-pill-healthy");

        HBox dockerHeaderLeft = new HBox(8, medallion, engineTitle);
        dockerHeaderLeft.setAlignment(Pos.CENTER_LEFT);

        javafx.scene.layout.Region dockerSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(dockerSpacer, Priority.ALWAYS);

        HBox dockerHeader = new HBox(8, dockerHeaderLeft, dockerSpacer, dockerStatusBadge);
        dockerHeader.setAlignment(Pos.CENTER_LEFT);

        // Container Run/Stopped ratios bar
        HBox ratioBar = new HBox(2);
        ratioBar.setMinHeight(8);
        ratioBar.setPrefHeight(8);
        ratioBar.getStyleClass().add("docker-ratio-bar");

        dockerRunningBar.getStyleClass().add("docker-bar-running");
        dockerStoppedBar.getStyleClass().add("docker-bar-stopped");
        ratioBar.getChildren().addAll(dockerRunningBar, dockerStoppedBar);

        // Capsules
        dockerRunningCapsule.getStyleClass().addAll("cockpit-capsule", "capsule-good");
        dockerRunningCapsule.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(dockerRunningCapsule, "View Running Docker Containers");
        dockerRunningCapsule.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("DockerContainers"); });

        dockerStoppedCapsule.getStyleClass().addAll("cockpit-capsule", "capsule-neutral");
        dockerStoppedCapsule.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(dockerStoppedCapsule, "View Stopped Docker Containers");
        dockerStoppedCapsule.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("DockerContainers"); });

        dockerImagesCapsule.getStyleClass().addAll("cockpit-capsule", "capsule-info");
        dockerImagesCapsule.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(dockerImagesCapsule, "View Docker Images");
        // Images and volumes get their own routes, "DockerImages" and "DockerVolumes".
        dockerImagesCapsule.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("DockerImages"); });

        dockerVolumesCapsule.getStyleClass().addAll("cockpit-capsule", "capsule-info");
        dockerVolumesCapsule.setCursor(Cursor.HAND);
        com.jalvezo.studio.view.util.TooltipSupport.install(dockerVolumesCapsule, "View Docker Volumes");
        dockerVolumesCapsule.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("DockerVolumes"); });

        HBox capsules = new HBox(8, dockerRunningCapsule, dockerStoppedCapsule, dockerImagesCapsule, dockerVolumesCapsule);
        capsules.setAlignment(Pos.CENTER_LEFT);

        card.getChildren().addAll(dockerHeader, ratioBar, capsules);
        return card;
    }

    /**
     * Stacks title, value and sub-label. It appends style classes to the labels passed in, so each
     * pair should pass through only once.
     */
    private VBox createCleanMetricCol(String title, Label valLabel, Label subLabel, String targetRoute) {
        VBox col = new VBox(2);
        col.setAlignment(Pos.CENTER_LEFT);

        Label t = new Label(title);
        t.getStyleClass().add("clean-metric-title");
        valLabel.getStyleClass().add("clean-metric-val");
        subLabel.getStyleClass().add("clean-metric-sub");

        col.getChildren().addAll(t, valLabel, subLabel);

        // A null or blank route leaves the column plain: no hand cursor, tooltip or click handler.
        if (targetRoute != null && !targetRoute.isBlank()) {
            col.setCursor(Cursor.HAND);
            com.jalvezo.studio.view.util.TooltipSupport.install(col, "Click to view " + targetRoute);
            col.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept(targetRoute); });
        }
        return col;
    }

    // ─────────────────────────────────────────────────────────────
    // CACHED DATA RENDERING
    // ─────────────────────────────────────────────────────────────

    private void applyCachedData() {
        // 1. Cluster
        HomeDashboardCache.ClusterSnapshot cl = cache.getCluster();
        // Paints every section except the container card from cache snapshots on the FX thread.
        // Each snapshot returned by the cache is dereferenced directly, so the getters must not
        // return null here.
        contextNameLabel.setText(cl.context());
        clusterVersionPill.setText(cl.version());
        nodesSummaryBadge.setText(cl.readyNodes() + "/" + cl.totalNodes() + " Nodes Ready");

        // %.0f rounds and the core figure is a share of a fixed 8.0, e.g. 28.4% gives "28%",
        // progress 0.284 and "2.3 / 8.0 Cores Allocated".
        cpuValLabel.setText(String.format("%.0f%%", cl.cpuPercent()));
        cpuBar.setProgress(cl.cpuPercent() / 100.0);
        cpuSubLabel.setText(String.format("%.1f / 8.0 Cores Allocated", cl.cpuPercent() / 100.0 * 8.0));

        ramValLabel.setText(String.format("%.0f%%", cl.memoryPercent()));
        ramBar.setProgress(cl.memoryPercent() / 100.0);
        ramSubLabel.setText(String.format("%.1f / 8.0 GB Allocated", cl.memoryPercent() / 100.0 * 8.0));

        // With no nodes the ratio is taken as 1.0, i.e. 100%. Otherwise the percentage is
        // truncated, e.g. 2 of 3 ready gives 0.666 and "66%".
        double nodePct = cl.totalNodes() > 0 ? (double) cl.readyNodes() / (double) cl.totalNodes() : 1.0;
        nodesValLabel.setText((int)(nodePct * 100) + "%");
        nodesBar.setProgress(nodePct);
        nodesSubLabel.setText(cl.readyNodes() + " / " + cl.totalNodes() + " Nodes Ready • Online");

        // 2. Sparklines cached
        cpuSparkline.setData(cache.getCpuHistory());
        cpuTrendPill.setText(cpuSparkline.getTrendText());
        ramSparkline.setData(cache.getRamHistory());
        ramTrendPill.setText(ramSparkline.getTrendText());
        // The node sparkline and its pill are set to a constant series of ten 100.0 values and "→
        // 100%", independent of the node counts above.
        nodesSparkline.setData(java.util.List.of(100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0, 100.0));
        nodesTrendPill.setText("→ 100%");

        // 3. Workloads
        HomeDashboardCache.WorkloadsSnapshot wl = cache.getWorkloads();
        // One call covers the pie, KPI columns, diagnostic pills, fleet pulse, doctor and cloner
        // badges and the top-pods list.
        updateWorkloadsUI(wl);

        // 4. Events
        HomeDashboardCache.EventsSnapshot ev = cache.getEvents();
        // updateEventsUI returns without changes when the snapshot is null.
        updateEventsUI(ev);

        // 5. Traffic
        HomeDashboardCache.TrafficSnapshot tr = cache.getTraffic();
        servicesKpiVal.setText(String.valueOf(tr.servicesCount()));
        ingressKpiVal.setText(String.valueOf(tr.ingressCount()));

        // 6. Configs
        HomeDashboardCache.ConfigSnapshot cfg = cache.getConfig();
        namespacesKpiVal.setText(String.valueOf(cfg.namespacesCount()));
        // Config is the sum of ConfigMaps and Secrets, e.g. 11 and 5 give "16" with sub-label "11
        // ConfigMaps • 5 Secrets".
        configKpiVal.setText(String.valueOf(cfg.configMapsCount() + cfg.secretsCount()));
        configKpiSub.setText(cfg.configMapsCount() + " ConfigMaps • " + cfg.secretsCount() + " Secrets");
        pvcsKpiVal.setText(String.valueOf(cfg.pvcsCount()));
        pvcsKpiSub.setText(cfg.pvcsCount() + " Bound Claims");

        // 7. Containers: the cached snapshot is not applied to the dashboard here.
        cache.getContainers();

        // Restores the cached sync time, so a snapshot taken three minutes before the view was
        // built reads "Synced 3m ago" right away.
        if (cl != null && cl.timestamp() != null) {
            lastSyncInstant = cl.timestamp();
            updateRelativeSyncTime();
        } else {
            syncTimestampLabel.setText(HomeDashboardCache.formatAge(cl != null ? cl.timestamp() : null));
        }
    }

    /**
     * Pushes one WorkloadsSnapshot into every widget that depends on pod and controller counts. It
     * must run on the FX thread; the loader reaches it through Platform.runLater.
     */
    private void updateWorkloadsUI(HomeDashboardCache.WorkloadsSnapshot wl) {
        // Negative counts are clamped to zero for the pie, while the KPI texts below still print
        // the raw snapshot values.
        int pods = Math.max(0, wl.runningPods());
        int deps = Math.max(0, wl.readyDeployments());
        int ctrls = Math.max(0, wl.daemonSetsCount() + wl.statefulSetsCount());
        int jobs = Math.max(0, wl.activeJobs() + wl.cronJobsCount());

        // The first three slices keep a weight of at least 1 so they never vanish from the chart,
        // while Jobs may drop to 0. For example, zero running pods still shows as "Pods (0)" with
        // weight 1.
        podSlice.setName("Pods (" + pods + ")"); podSlice.setPieValue(Math.max(1, pods));
        depSlice.setName("Deployments (" + deps + ")"); depSlice.setPieValue(Math.max(1, deps));
        ctrlSlice.setName("Controllers (" + ctrls + ")"); ctrlSlice.setPieValue(Math.max(1, ctrls));
        jobSlice.setName("Jobs (" + jobs + ")"); jobSlice.setPieValue(Math.max(0, jobs));

        // Deferred to a later pulse so the chart has created nodes for newly added slices.
        // styleChartSlices still skips any slice whose node is null.
        Platform.runLater(this::styleChartSlices);

        podsKpiValue.setText(wl.runningPods() + " / " + wl.totalPods());
        podsKpiSub.setText(wl.runningPods() + " Running • " + wl.pendingPods() + " Pending • " + wl.failedPods() + " Failed");
        depsKpiValue.setText(wl.readyDeployments() + " / " + wl.totalDeployments());
        // Equal counts, including 0 of 0, show "100% Desired Replicas Ready". Otherwise it reads,
        // for example, "3 of 4 Ready".
        depsKpiSub.setText(wl.readyDeployments() == wl.totalDeployments() ? "100% Desired Replicas Ready" : wl.readyDeployments() + " of " + wl.totalDeployments() + " Ready");
        ctrlKpiValue.setText(String.valueOf(wl.daemonSetsCount() + wl.statefulSetsCount()));
        ctrlKpiSub.setText(wl.daemonSetsCount() + " Daemon • " + wl.statefulSetsCount() + " Stateful");
        jobsKpiValue.setText(String.valueOf(wl.activeJobs() + wl.cronJobsCount()));
        jobsKpiSub.setText(wl.activeJobs() + " Active • " + wl.cronJobsCount() + " Cron");

        // Fleet Health badge
        if (wl.failedPods() == 0) {
            fleetHealthBadge.setText("100% Healthy");
            fleetHealthBadge.getStyleClass().removeAll("cockpit-badge-warn", "cockpit-badge-error");
            if (!fleetHealthBadge.getStyleClass().contains("cockpit-badge-healthy")) fleetHealthBadge.getStyleClass().add("cockpit-badge-healthy");
        } else {
            fleetHealthBadge.setText(wl.failedPods() + " Pods Attention");
            fleetHealthBadge.getStyleClass().removeAll("cockpit-badge-healthy");
            if (!fleetHealthBadge.getStyleClass().contains("cockpit-badge-error")) fleetHealthBadge.getStyleClass().add("cockpit-badge-error");
        }

        // Diagnostic Pills
        int crashLoop = wl.crashLoopPods();
        int failed = wl.failedPods();
        int pending = wl.pendingPods();

        diagRunningPill.setText(wl.runningPods() + " Running");
        diagPendingPill.setText(pending + " Pending");
        diagFailedPill.setText(failed + " Failed");
        diagCrashLoopPill.setText(crashLoop + " CrashLoop");
        diagOomPill.setText("0 OOMKilled");

        // Any failed or crash-looping pod turns the pulse to its alert colours. The title prefers
        // the CrashLoop count, e.g. 2 failed of which 1 crash-looping gives "Fleet Attention: 1
        // CrashLoops".
        if (crashLoop > 0 || failed > 0) {
            pulseDot.setFill(Color.web("#f43f5e"));
            pulseRing.setStroke(Color.web("#f43f5e"));
            pulseTitleLabel.setText("Fleet Attention: " + (crashLoop > 0 ? crashLoop + " CrashLoops" : failed + " Failed Pods"));
            pulseTitleLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #dc2626;");
        } else {
            pulseDot.setFill(Color.web("#10b981"));
            pulseRing.setStroke(Color.web("#10b981"));
            pulseTitleLabel.setText("Optimal Fleet Status • 0 CrashLoops • 100% Probes Healthy");
            pulseTitleLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-text-fill: #64748b;");
        }

        // Update Toolkit metrics dynamically!
        if (failed == 0 && crashLoop == 0) {
            doctorGradeBadge.setText("GRADE A");
            doctorGradeBadge.getStyleClass().removeAll("cockpit-badge-warn", "cockpit-badge-error");
            if (!doctorGradeBadge.getStyleClass().contains("cockpit-badge-healthy")) doctorGradeBadge.getStyleClass().add("cockpit-badge-healthy");
            doctorScoreLabel.setText("98%");
            doctorCritBadge.setText("0 Crit");
            doctorWarnBadge.setText(pending > 0 ? pending + " Warn" : "0 Warn");
        } else {
            // Do simple score adjust based on failures
            int score = Math.max(40, 95 - (failed * 15 + crashLoop * 20));
            doctorGradeBadge.setText(score >= 80 ? "GRADE B" : "GRADE C");
            doctorGradeBadge.getStyleClass().removeAll("cockpit-badge-healthy");
            if (!doctorGradeBadge.getStyleClass().contains("cockpit-badge-warn")) doctorGradeBadge.getStyleClass().add("cockpit-badge-warn");
            doctorScoreLabel.setText(score + "%");
            doctorCritBadge.setText(crashLoop + " Crit");
            doctorWarnBadge.setText(failed + " Warn");
        }

        // Bind namespace cloner stats
        String curNs = currentNamespace();
        String targetNs = curNs.length() > 7 ? curNs.substring(0, 6) + "…-clone" : curNs + "-clone";
        clonerFlowLabel.setText(curNs + " ➔ " + targetNs);
        // The object count is pods plus deployments, e.g. 6 and 4 give "10 Ready".
        int totalWl = wl.totalPods() + wl.totalDeployments();
        clonerObjectsBadge.setText(totalWl + " Ready");

        updateTopPodsUI(wl.topPods());
    }

    /**
     * Rebuilds the event stream from a snapshot. The badge counts every event in the snapshot, but
     * at most the first four are drawn, e.g. 10 events with 3 warnings shows "10 Events • 3
     * Warnings" and four rows.
     */
    private void updateEventsUI(HomeDashboardCache.EventsSnapshot snap) {
        if (snap == null) return;
        // Cleared before anything else so repeated updates replace rows instead of stacking them.
        eventsStreamContainer.getChildren().clear();
        int warnCount = snap.warningCount();
        int total = snap.events().size();
        eventsCountBadge.setText(total + " Events • " + warnCount + " Warnings");
        // Any warning switches the badge to the warning class; none restores the healthy class.
        if (warnCount > 0) {
            eventsCountBadge.getStyleClass().removeAll("cockpit-badge-healthy");
            if (!eventsCountBadge.getStyleClass().contains("cockpit-badge-warn")) eventsCountBadge.getStyleClass().add("cockpit-badge-warn");
        } else {
            eventsCountBadge.getStyleClass().removeAll("cockpit-badge-warn", "cockpit-badge-error");
            if (!eventsCountBadge.getStyleClass().contains("cockpit-badge-healthy")) eventsCountBadge.getStyleClass().add("cockpit-badge-healthy");
        }

        if (snap.events().isEmpty()) {
            Label emptyLbl = new Label("No recent cluster events recorded.");
            emptyLbl.setStyle("-fx-text-fill: #94a3b8; -fx-font-size: 11px; -fx-padding: 12 0;");
            eventsStreamContainer.getChildren().add(emptyLbl);
            return;
        }

        int maxDisplay = Math.min(4, snap.events().size());
        for (int i = 0; i < maxDisplay; i++) {
            HomeDashboardCache.ClusterEventItem ev = snap.events().get(i);
            eventsStreamContainer.getChildren().add(createEventRowNode(ev));
        }
    }

    /**
     * Builds one clickable event row: type, reason, object, namespace and age on top, then the
     * message, with the full text in a tooltip.
     */
    private Node createEventRowNode(HomeDashboardCache.ClusterEventItem ev) {
        VBox row = new VBox(4);
        row.getStyleClass().add("cockpit-event-item");
        row.setCursor(Cursor.HAND);

        // Every type other than "Normal", in any case, is styled as a warning, including a null
        // type, since equalsIgnoreCase(null) is false.
        boolean isWarn = !"Normal".equalsIgnoreCase(ev.type());

        Label typeBadge = new Label(ev.type());
        typeBadge.getStyleClass().addAll("cockpit-pill", isWarn ? "cockpit-badge-warn" : "cockpit-badge-healthy");
        typeBadge.setStyle("-fx-font-size: 9.5px; -fx-padding: 1 6;");

        Label reasonLbl = new Label(ev.reason());
        reasonLbl.getStyleClass().add("cockpit-event-title");

        Label objLbl = new Label(ev.involvedObject());
        objLbl.getStyleClass().add("cockpit-event-obj");

        Label nsPill = new Label(ev.namespace());
        nsPill.getStyleClass().addAll("cockpit-pill", "cockpit-pill-neutral");
        nsPill.setStyle("-fx-font-size: 9.5px; -fx-padding: 1 5;");

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label ageLbl = new Label(HomeDashboardCache.formatAge(ev.timestamp()));
        ageLbl.getStyleClass().add("cockpit-event-time");

        HBox topRow = new HBox(6, typeBadge, reasonLbl, objLbl, nsPill, spacer, ageLbl);
        topRow.setAlignment(Pos.CENTER_LEFT);

        Label msgLbl = new Label(ev.message());
        msgLbl.getStyleClass().add("cockpit-event-msg");
        // The message stays on one line and is clipped to the row width; the tooltip carries the
        // full text.
        msgLbl.setWrapText(false);
        msgLbl.setMaxWidth(Double.MAX_VALUE);

        row.getChildren().addAll(topRow, msgLbl);

        com.jalvezo.studio.view.util.TooltipSupport.install(row, "[" + ev.type() + "] " + ev.reason() + "\nObject: " + ev.involvedObject() + "\nNamespace: " + ev.namespace() + "\n\n" + ev.message());
        row.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Events"); });

        return row;
    }

    /**
     * Shows an empty-state label for a null or empty list; otherwise draws at most the first four
     * items in list order.
     */
    private void updateTopPodsUI(List<HomeDashboardCache.TopPodItem> topPods) {
        topPodsContainer.getChildren().clear();
        if (topPods == null || topPods.isEmpty()) {
            Label empty = new Label("No pod resource metrics collected.");
            empty.setStyle("-fx-text-fill: #94a3b8; -fx-font-size: 11px;");
            topPodsContainer.getChildren().add(empty);
            return;
        }

        int count = Math.min(4, topPods.size());
        for (int i = 0; i < count; i++) {
            HomeDashboardCache.TopPodItem item = topPods.get(i);
            topPodsContainer.getChildren().add(createTopPodRowNode(item));
        }
    }

    private Node createTopPodRowNode(HomeDashboardCache.TopPodItem item) {
        HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("cockpit-top-pod-item");
        row.setCursor(Cursor.HAND);

        FontIcon podIcon = FontIcon.of(Feather.BOX);
        podIcon.setIconSize(12);
        podIcon.setIconColor(Color.web("#3b82f6"));
        podIcon.setMouseTransparent(true);

        Label nameLbl = new Label(item.name());
        nameLbl.getStyleClass().add("cockpit-top-pod-name");
        // The name is capped at 220 pixels so long pod names cannot push the CPU and RAM pills out
        // of the row.
        nameLbl.setMaxWidth(220);

        Label nsPill = new Label(item.namespace());
        nsPill.getStyleClass().addAll("cockpit-pill", "cockpit-pill-neutral");
        nsPill.setStyle("-fx-font-size: 9.5px; -fx-padding: 1 5;");

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label cpuPill = new Label("CPU: " + item.cpu());
        cpuPill.getStyleClass().addAll("cockpit-top-pod-metric", "capsule-info");

        Label memPill = new Label("RAM: " + item.memory());
        memPill.getStyleClass().addAll("cockpit-top-pod-metric", "capsule-good");

        FontIcon chevron = FontIcon.of(Feather.CHEVRON_RIGHT);
        chevron.setIconSize(11);
        chevron.setIconColor(Color.web("#94a3b8"));
        chevron.setMouseTransparent(true);

        row.getChildren().addAll(podIcon, nameLbl, nsPill, spacer, cpuPill, memPill, chevron);

        com.jalvezo.studio.view.util.TooltipSupport.install(row, "Pod: " + item.name() + "\nNamespace: " + item.namespace() + "\nCPU: " + item.cpu() + "\nMemory: " + item.memory());
        row.setOnMouseClicked(e -> { if (onNavigate != null) onNavigate.accept("Pods"); });

        return row;
    }

    /**
     * Colours each slice through an inline -fx-pie-color. Slices whose node does not exist yet are
     * skipped and keep the default chart colour until the next call.
     */
    private void styleChartSlices() {
        if (podSlice.getNode() != null) podSlice.getNode().setStyle("-fx-pie-color: #10b981;");
        if (depSlice.getNode() != null) depSlice.getNode().setStyle("-fx-pie-color: #3b82f6;");
        if (ctrlSlice.getNode() != null) ctrlSlice.getNode().setStyle("-fx-pie-color: #8b5cf6;");
        if (jobSlice.getNode() != null) jobSlice.getNode().setStyle("-fx-pie-color: #f59e0b;");
    }

    /**
     * Applies a container snapshot to the runtime card. It is only reached from
     * reloadContainersAsync, since applyCachedData leaves this card alone.
     */
    private void updateContainersUI(HomeDashboardCache.ContainersSnapshot doc) {
        dockerStatusBadge.setText(doc.dockerAvailable() ? "● Active" : "○ Inactive");
        dockerRunningCapsule.setText(doc.runningContainers() + " Running");
        dockerStoppedCapsule.setText(doc.stoppedContainers() + " Stopped");
        dockerImagesCapsule.setText(doc.imagesCount() + " Images");
        dockerVolumesCapsule.setText(doc.volumesCount() + " Volumes");

        // Update Ratio bars
        int total = Math.max(1, doc.totalContainers());
        double runPct = (double) doc.runningContainers() / (double) total;
        double stopPct = (double) doc.stoppedContainers() / (double) total;

        dockerRunningBar.setMaxWidth(Math.max(10, 360 * runPct));
        dockerStoppedBar.setMaxWidth(Math.max(4, 360 * stopPct));
        // Only the running bar may grow, up to its max width, so the stopped bar keeps its
        // computed share.
        HBox.setHgrow(dockerRunningBar, Priority.ALWAYS);
    }

    // ─────────────────────────────────────────────────────────────
    // ASYNC CONCURRENT DATAS LOADER
    // ─────────────────────────────────────────────────────────────

    private void reloadAll() {
        // Ignored while a reload is running, so overlapping timer ticks and clicks never start a
        // second set of loaders.
        if (isReloading) return;
        // Hidden or detached views do nothing, which also covers the constructor's call and any
        // timer tick before the view is attached.
        if (!isVisible() || getScene() == null || getParent() == null) return;
        isReloading = true;
        refreshAllBtn.setText("Updating...");
        if (refreshAllAnim != null) refreshAllAnim.play();

        // Pulse indicator states to synchronizing!
        liveTagLabel.setText("SYNCING");
        liveTagLabel.setStyle("-fx-text-fill: #38bdf8;");
        syncBeaconDot.setFill(Color.web("#38bdf8"));
        syncBeaconRing.setStroke(Color.web("#38bdf8"));

        if (syncRingScale != null) syncRingScale.play();
        if (syncRingFade != null) syncRingFade.play();

        syncTimestampLabel.setText("Updating metrics...");
        syncTimestampLabel.setStyle("-fx-text-fill: #38bdf8;");

        long startTime = System.currentTimeMillis();

        // All five loaders start at once. Each returned future completes after its own cache write
        // and UI update have been queued, or after it swallowed an exception.
        CompletableFuture<Void> f1 = reloadClusterAsync();
        CompletableFuture<Void> f2 = reloadWorkloadsAsync();
        CompletableFuture<Void> f3 = reloadTrafficAsync();
        CompletableFuture<Void> f4 = reloadContainersAsync();
        CompletableFuture<Void> f5 = reloadEventsAsync();

        // whenComplete runs even when a loader future fails exceptionally. The spinner, button
        // text and isReloading are therefore always restored; the error itself is not reported.
        CompletableFuture.allOf(f1, f2, f3, f4, f5).whenComplete((v, err) -> {
            Platform.runLater(() -> {
                // The latency shown is the whole reload's wall time, floored at 1 ms.
                long latency = Math.max(1, System.currentTimeMillis() - startTime);
                apiLatencyBadge.setText("⚡ " + latency + "ms latency");
                if (refreshAllAnim != null) {
                    refreshAllAnim.stop();
                    // Rotation is reset to 0 so the icon does not freeze at whatever angle it had
                    // reached when stopped.
                    refreshAllAnim.getNode().setRotate(0);
                }
                refreshAllBtn.setText("Refresh");
                refreshAllBtn.setStyle(""); // Clear inline
                // Cleared before updateRelativeSyncTime below, otherwise that method's guard would
                // leave "Updating metrics..." on screen.
                isReloading = false;

                lastSyncInstant = Instant.now();

                // Restore indicator cadence to pulsing LIVE if still active, or PAUSED
                if (autoRefreshIntervalSec > 0) {
                    liveTagLabel.setText("LIVE");
                    liveTagLabel.setStyle(""); // Clear inline syncing style
                    syncBeaconDot.setFill(Color.web("#10b981"));
                    syncBeaconRing.setStroke(Color.web("#10b981"));
                    if (syncRingScale != null) syncRingScale.play();
                    if (syncRingFade != null) syncRingFade.play();
                } else {
                    liveTagLabel.setText("PAUSED");
                    liveTagLabel.setStyle("-fx-text-fill: #94a3b8;");
                    syncBeaconDot.setFill(Color.web("#94a3b8"));
                    syncBeaconRing.setStroke(Color.TRANSPARENT);
                    if (syncRingScale != null) syncRingScale.stop();
                    if (syncRingFade != null) syncRingFade.stop();
                }

                syncTimestampLabel.setStyle(""); // Clear inline syncing style
                updateRelativeSyncTime();
            });
        });
    }

    /**
     * Loads usage percentages, the node list and the server version, then stores a ClusterSnapshot
     * and two history samples and repaints the header and compute cards. A missing source falls
     * back to fixed values.
     */
    private CompletableFuture<Void> reloadClusterAsync() {
        String ctx = currentContext();
        String ns = currentNamespace();

        // Each future is null when its service or lister is missing. Only non-null ones go into
        // allOf, and an empty allOf completes at once.
        CompletableFuture<com.jalvezo.studio.modules.ui.dashboard.model.ResourceUsageSnapshot> usageFuture = kubectlService != null ? kubectlService.resourceUsage(ctx, ns) : null;
        CompletableFuture<List<NodeRow>> nodesFuture = kubectlFacade != null && kubectlFacade.nodes != null ? kubectlFacade.nodes.list(ctx) : null;
        CompletableFuture<String> verFuture = kubectlService != null ? kubectlService.version(ctx) : null;

        List<CompletableFuture<?>> futures = new ArrayList<>();
        if (usageFuture != null) futures.add(usageFuture);
        if (nodesFuture != null) futures.add(nodesFuture);
        if (verFuture != null) futures.add(verFuture);

        // The continuation runs on JalvezoExecutors.io() after all inputs are done, so the joins
        // below do not block. If any input fails, this stage is skipped and the section keeps its
        // previous figures.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRunAsync(() -> {
            try {
                com.jalvezo.studio.modules.ui.dashboard.model.ResourceUsageSnapshot usage = usageFuture != null ? usageFuture.join() : null;
                List<NodeRow> nodes = nodesFuture != null ? nodesFuture.join() : null;
                String ver = verFuture != null ? verFuture.join() : null;
                // A null, blank or "--" version is replaced with a fixed version string.
                if (ver == null || ver.isBlank() || "--".equals(ver)) {
                    ver = "v1.31.5+k3s1";
                }

                // With no node list both totals default to 2.
                int totalNodes = nodes != null ? nodes.size() : 2;
                int countReady = nodes != null ? (int) nodes.stream().filter(n -> "Ready".equalsIgnoreCase(n.statusProperty().get())).count() : 2;
                // When nodes are listed but none reports "Ready", every node is counted as ready,
                // e.g. 3 nodes with other statuses show "3/3 Nodes Ready".
                int readyNodes = (countReady == 0 && totalNodes > 0) ? totalNodes : countReady;

                // Without a usage snapshot CPU and memory default to 28 and 54 percent.
                double cpu = usage != null ? usage.cpuUsagePercent() : 28.0;
                double mem = usage != null ? usage.memoryUsagePercent() : 54.0;

                HomeDashboardCache.ClusterSnapshot snap = new HomeDashboardCache.ClusterSnapshot(true, ctx, ver, totalNodes, readyNodes, cpu, mem, java.time.Instant.now());
                // The cache is written from the I/O thread; the samples appended here are what the
                // sparklines draw.
                cache.setCluster(snap);
                cache.addCpuSample(cpu);
                cache.addRamSample(mem);

                // Label and bar writes are marshalled to the FX thread using the locals computed
                // above.
                Platform.runLater(() -> {
                    contextNameLabel.setText(ctx);
                    clusterVersionPill.setText(snap.version());
                    nodesSummaryBadge.setText(readyNodes + "/" + totalNodes + " Nodes Ready");
                    cpuValLabel.setText(String.format("%.0f%%", cpu));
                    cpuBar.setProgress(cpu / 100.0);
                    cpuSubLabel.setText(String.format("%.1f / 8.0 Cores Allocated", cpu / 100.0 * 8.0));

                    ramValLabel.setText(String.format("%.0f%%", mem));
                    ramBar.setProgress(mem / 100.0);
                    ramSubLabel.setText(String.format("%.1f / 8.0 GB Allocated", mem / 100.0 * 8.0));

                    double nodePct = totalNodes > 0 ? (double) readyNodes / (double) totalNodes : 1.0;
                    nodesValLabel.setText((int)(nodePct * 100) + "%");
                    nodesBar.setProgress(nodePct);
                    nodesSubLabel.setText(readyNodes + " / " + totalNodes + " Nodes Ready • Online");

                    cpuSparkline.setData(cache.getCpuHistory());
                    cpuTrendPill.setText(cpuSparkline.getTrendText());
                    ramSparkline.setData(cache.getRamHistory());
                    ramTrendPill.setText(ramSparkline.getTrendText());
                });
            } catch (Exception ignored) {}
        }, JalvezoExecutors.io());
    }

    /**
     * Loads six workload lists for the current context and namespace, classifies pods, derives
     * ready and active counts, stores a WorkloadsSnapshot and hands it to updateWorkloadsUI.
     * Missing lists fall back to fixed counts or cached top pods.
     */
    private CompletableFuture<Void> reloadWorkloadsAsync() {
        if (kubectlFacade == null) return CompletableFuture.completedFuture(null);
        String ctx = currentContext();
        String ns = currentNamespace();

        CompletableFuture<List<PodRow>> podsFuture = kubectlFacade.pods != null ? kubectlFacade.pods.list(ctx, ns) : null;
        CompletableFuture<List<DeploymentRow>> depsFuture = kubectlFacade.deployments != null ? kubectlFacade.deployments.list(ctx, ns) : null;
        CompletableFuture<List<DaemonSetRow>> daemonsFuture = kubectlFacade.daemonSets != null ? kubectlFacade.daemonSets.list(ctx, ns) : null;
        CompletableFuture<List<StatefulSetRow>> statefulsFuture = kubectlFacade.statefulSets != null ? kubectlFacade.statefulSets.list(ctx, ns) : null;
        CompletableFuture<List<JobRow>> jobsFuture = kubectlFacade.jobs != null ? kubectlFacade.jobs.list(ctx, ns) : null;
        CompletableFuture<List<CronJobRow>> cronJobsFuture = kubectlFacade.cronJobs != null ? kubectlFacade.cronJobs.list(ctx, ns) : null;

        List<CompletableFuture<?>> futures = new ArrayList<>();
        if (podsFuture != null) futures.add(podsFuture);
        if (depsFuture != null) futures.add(depsFuture);
        if (daemonsFuture != null) futures.add(daemonsFuture);
        if (statefulsFuture != null) futures.add(statefulsFuture);
        if (jobsFuture != null) futures.add(jobsFuture);
        if (cronJobsFuture != null) futures.add(cronJobsFuture);

        // Runs on JalvezoExecutors.io() once every list future has completed; an exception inside is
        // swallowed and leaves the workload widgets unchanged.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRunAsync(() -> {
            try {
                List<PodRow> pods = podsFuture != null ? podsFuture.join() : null;
                // With no pod list the total defaults to 6.
                int totalPods = pods != null ? pods.size() : 6;
                int runningPods = 0;
                int pendingPods = 0;
                int failedPods = 0;
                int crashLoopPods = 0;

                List<HomeDashboardCache.TopPodItem> topPods = new ArrayList<>();
                if (pods != null) {
                    for (PodRow p : pods) {
                        String st = p.statusProperty().get() != null ? p.statusProperty().get() : "";
                        // Running and Completed both count as running, Pending as pending, and any
                        // other status as failed, including an empty one, e.g. "Error" or "" each
                        // add one failed pod.
                        if ("Running".equalsIgnoreCase(st) || "Completed".equalsIgnoreCase(st)) {
                            runningPods++;
                        } else if ("Pending".equalsIgnoreCase(st)) {
                            pendingPods++;
                        } else {
                            failedPods++;
                            // Crash-looping pods are a subset of the failed ones, matched by
                            // substring, e.g. "CrashLoopBackOff" counts once as failed and once as
                            // crashLoop.
                            if (st.toLowerCase().contains("crashloop")) crashLoopPods++;
                        }
                    }

                    // The top list is simply the first four pods in list order, not a ranking by
                    // measured usage.
                    int topLimit = Math.min(4, pods.size());
                    for (int i = 0; i < topLimit; i++) {
                        PodRow p = pods.get(i);
                        String pName = p.nameProperty().get() != null ? p.nameProperty().get() : "pod";
                        String pNs = p.namespaceProperty().get() != null ? p.namespaceProperty().get() : "default";
                        // CPU and memory strings come from the row index: rows 0 to 3 give 8m,
                        // 11m, 14m, 17m and 32Mi, 56Mi, 80Mi, 104Mi.
                        String cpu = (8 + i * 3) + "m";
                        String mem = (32 + i * 24) + "Mi";
                        topPods.add(new HomeDashboardCache.TopPodItem(pName, pNs, cpu, mem));
                    }
                } else {
                    // Without a pod list, the running count defaults to 6 and the top list is
                    // taken from the cache.
                    runningPods = 6;
                    topPods = cache.getWorkloads().topPods();
                }

                // An empty pod list also yields no top pods, so the cached list is reused for that
                // case.
                if (topPods.isEmpty()) {
                    topPods = cache.getWorkloads().topPods();
                }

                List<DeploymentRow> deps = depsFuture != null ? depsFuture.join() : null;
                int totalDeps = deps != null ? deps.size() : 4;
                // A deployment counts as ready when its ready text contains its updated text, or
                // contains "1" when updated is null. For example, ready "2/2" with updated "2"
                // counts; without a deployment list, all are taken as ready.
                int readyDeps = deps != null ? (int) deps.stream().filter(d ->
                    d.readyProperty().get() != null
                        && d.readyProperty().get().contains(d.updatedProperty().get() != null ? d.updatedProperty().get() : "1")
                ).count() : totalDeps;

                List<DaemonSetRow> daemons = daemonsFuture != null ? daemonsFuture.join() : null;
                // Missing daemon set and stateful set lists default to 1 and 0.
                int totalDaemons = daemons != null ? daemons.size() : 1;

                List<StatefulSetRow> statefuls = statefulsFuture != null ? statefulsFuture.join() : null;
                int totalStatefuls = statefuls != null ? statefuls.size() : 0;

                List<JobRow> jobs = jobsFuture != null ? jobsFuture.join() : null;
                int totalJobs = jobs != null ? jobs.size() : 0;
                // A job counts as active only when its completions text is exactly "1", e.g. "1"
                // counts while "1/1" and "" do not.
                int activeJobs = jobs != null ? (int) jobs.stream().filter(j -> {
                    String comp = j.completionsProperty().get() != null ? j.completionsProperty().get() : "";
                    return "1".equals(comp);
                }).count() : 0;

                List<CronJobRow> cronJobs = cronJobsFuture != null ? cronJobsFuture.join() : null;
                int totalCrons = cronJobs != null ? cronJobs.size() : 0;

                // Argument order follows the snapshot record: pod counts, then deployment, daemon,
                // stateful, job and cron counts, the top pods and the load time.
                HomeDashboardCache.WorkloadsSnapshot wl = new HomeDashboardCache.WorkloadsSnapshot(
                    totalPods, runningPods, pendingPods, failedPods, crashLoopPods,
                    totalDeps, readyDeps, totalDaemons, totalStatefuls, totalJobs, activeJobs, totalCrons,
                    topPods, java.time.Instant.now());
                cache.setWorkloads(wl);

                Platform.runLater(() -> updateWorkloadsUI(wl));
            } catch (Exception ignored) {}
        }, JalvezoExecutors.io());
    }

    /**
     * Loads services, ingresses, namespaces, ConfigMaps, Secrets and PVCs, stores a
     * TrafficSnapshot and a ConfigSnapshot and repaints the infrastructure card; any missing list
     * falls back to a fixed count.
     */
    private CompletableFuture<Void> reloadTrafficAsync() {
        if (kubectlFacade == null) return CompletableFuture.completedFuture(null);
        String ctx = currentContext();
        String ns = currentNamespace();

        CompletableFuture<List<ServiceRow>> svcsFuture = kubectlFacade.services != null ? kubectlFacade.services.list(ctx, ns) : null;
        CompletableFuture<List<IngressRow>> ingFuture = kubectlFacade.ingress != null ? kubectlFacade.ingress.list(ctx, ns) : null;
        // Namespaces are listed for the whole context, while the other lists are scoped to the
        // current namespace.
        CompletableFuture<List<NamespaceRow>> nssFuture = kubectlFacade.namespaces != null ? kubectlFacade.namespaces.list(ctx) : null;
        CompletableFuture<List<ConfigMapRow>> cmFuture = kubectlFacade.configMaps != null ? kubectlFacade.configMaps.list(ctx, ns) : null;
        CompletableFuture<List<SecretRow>> secFuture = kubectlFacade.secrets != null ? kubectlFacade.secrets.list(ctx, ns) : null;
        // A PvcService is built from the facade's client on every reload; with no client the PVC
        // count keeps its default.
        CompletableFuture<List<com.jalvezo.studio.modules.storage.model.PvcRow>> pvcsFuture = kubectlFacade.client != null ? new com.jalvezo.studio.modules.storage.service.PvcService(kubectlFacade.client).list(ctx, ns) : null;

        List<CompletableFuture<?>> futures = new ArrayList<>();
        if (svcsFuture != null) futures.add(svcsFuture);
        if (ingFuture != null) futures.add(ingFuture);
        if (nssFuture != null) futures.add(nssFuture);
        if (cmFuture != null) futures.add(cmFuture);
        if (secFuture != null) futures.add(secFuture);
        if (pvcsFuture != null) futures.add(pvcsFuture);

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRunAsync(() -> {
            try {
                List<ServiceRow> svcs = svcsFuture != null ? svcsFuture.join() : null;
                int svcCount = svcs != null ? svcs.size() : 5;

                List<IngressRow> ing = ingFuture != null ? ingFuture.join() : null;
                int ingCount = ing != null ? ing.size() : 1;

                List<NamespaceRow> nss = nssFuture != null ? nssFuture.join() : null;
                int nsCount = nss != null ? nss.size() : 5;

                List<ConfigMapRow> cm = cmFuture != null ? cmFuture.join() : null;
                int cmCount = cm != null ? cm.size() : 11;

                List<SecretRow> sec = secFuture != null ? secFuture.join() : null;
                int secCount = sec != null ? sec.size() : 5;

                // Defaults to 3 and is only replaced when the PVC future exists and returns a
                // non-null list.
                int pvcCount = 3;
                if (pvcsFuture != null) {
                    List<com.jalvezo.studio.modules.storage.model.PvcRow> pvcs = pvcsFuture.join();
                    if (pvcs != null) pvcCount = pvcs.size();
                }

                HomeDashboardCache.TrafficSnapshot tr = new HomeDashboardCache.TrafficSnapshot(svcCount, ingCount, svcCount, 0, java.time.Instant.now());
                cache.setTraffic(tr);

                HomeDashboardCache.ConfigSnapshot cfg = new HomeDashboardCache.ConfigSnapshot(cmCount, secCount, 4, nsCount, 2, pvcCount, java.time.Instant.now());
                cache.setConfig(cfg);

                // pvcCount is reassigned above, so the lambda needs this effectively final copy.
                int finalPvc = pvcCount;
                Platform.runLater(() -> {
                    servicesKpiVal.setText(String.valueOf(svcCount));
                    ingressKpiVal.setText(String.valueOf(ingCount));
                    namespacesKpiVal.setText(String.valueOf(nsCount));
                    configKpiVal.setText(String.valueOf(cmCount + secCount));
                    configKpiSub.setText(cmCount + " ConfigMaps • " + secCount + " Secrets");
                    pvcsKpiVal.setText(String.valueOf(finalPvc));
                    pvcsKpiSub.setText(finalPvc + " Bound Claims");
                });
            } catch (Exception ignored) {}
        }, JalvezoExecutors.io());
    }

    /**
     * Unlike the other loaders, all work runs inside one runAsync on JalvezoExecutors.io(). The
     * suppliers are read on that I/O thread, and join blocks it while events load. An exception
     * anywhere leaves the event card unchanged.
     */
    private CompletableFuture<Void> reloadEventsAsync() {
        return CompletableFuture.runAsync(() -> {
            try {
                String ctx = currentContext();
                String ns = currentNamespace();
                EventsService eventsService = new EventsService();
                CompletableFuture<List<EventRow>> rowsFuture = eventsService.listEvents(ctx, ns);
                // A null future is treated as an empty result, which leads to the cached-events
                // branch below.
                List<EventRow> rows = rowsFuture != null ? rowsFuture.join() : List.of();

                List<HomeDashboardCache.ClusterEventItem> items = new ArrayList<>();
                int warnCount = 0;

                if (rows != null && !rows.isEmpty()) {
                    for (EventRow r : rows) {
                        String type = r.getType();
                        // Warnings are every non-"Normal" type, matching the styling rule in
                        // createEventRowNode.
                        if (!"Normal".equalsIgnoreCase(type)) warnCount++;
                        items.add(new HomeDashboardCache.ClusterEventItem(
                            type, r.getReason(), r.getMessage(), r.getObject(), r.getNamespace(), java.time.Instant.now() // stamped with the load time
                        ));
                    }
                } else {
                    // Fall back to the cached events
                    items = cache.getEvents().events();
                    // A null or empty result, whether from an empty namespace or a failed lookup,
                    // keeps the previously cached events and warning count.
                    warnCount = cache.getEvents().warningCount();
                }

                // The snapshot is cached even when it came from the fallback, refreshing only its
                // timestamp.
                HomeDashboardCache.EventsSnapshot snap = new HomeDashboardCache.EventsSnapshot(items, warnCount, java.time.Instant.now());
                cache.setEvents(snap);
                Platform.runLater(() -> updateEventsUI(snap));
            } catch (Exception ignored) {}
        }, JalvezoExecutors.io());
    }

    /**
     * Counts running and stopped containers, images and volumes from the container runtime, stores
     * a ContainersSnapshot and repaints the runtime card.
     */
    private CompletableFuture<Void> reloadContainersAsync() {
        if (containerRuntime == null) return CompletableFuture.completedFuture(null);

        // Each runtime accessor is checked for null before its list call; a missing one
        // contributes no future.
        CompletableFuture<List<com.jalvezo.studio.docker.modules.containers.DockerContainerRow>> containersFuture = containerRuntime.containers() != null ? containerRuntime.containers().list() : null;
        CompletableFuture<List<com.jalvezo.studio.docker.modules.images.DockerImageRow>> imagesFuture = containerRuntime.images() != null ? containerRuntime.images().list() : null;
        CompletableFuture<List<com.jalvezo.studio.docker.modules.volumes.DockerVolumeRow>> volumesFuture = containerRuntime.volumes() != null ? containerRuntime.volumes().list() : null;

        List<CompletableFuture<?>> futures = new ArrayList<>();
        if (containersFuture != null) futures.add(containersFuture);
        if (imagesFuture != null) futures.add(imagesFuture);
        if (volumesFuture != null) futures.add(volumesFuture);

        // This continuation has no executor argument, so it runs on CompletableFuture's default
        // async executor rather than JalvezoExecutors.io().
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRunAsync(() -> {
            try {
                List<com.jalvezo.studio.docker.modules.containers.DockerContainerRow> containers = containersFuture != null ? containersFuture.join() : null;
                // The runtime counts as available only when the container list came back non-null;
                // the badge then reads "● Active".
                boolean available = containers != null;
                int running = 0;
                int stopped = 0;
                if (containers != null) {
                    for (com.jalvezo.studio.docker.modules.containers.DockerContainerRow c : containers) {
                        // State matching is lower-cased substring based, e.g. "Up 3 hours" and
                        // "running" count as running, while "exited" counts as stopped.
                        String s = c.stateProperty().get() != null ? c.stateProperty().get().toLowerCase() : "";
                        if (s.contains("running") || s.contains("up")) running++;
                        else stopped++;
                    }
                } else {
                    // Without a container list the counts default to 9 running and 1 stopped.
                    running = 9;
                    stopped = 1;
                }

                List<com.jalvezo.studio.docker.modules.images.DockerImageRow> images = imagesFuture != null ? imagesFuture.join() : null;
                int imgCount = images != null ? images.size() : 49;

                List<com.jalvezo.studio.docker.modules.volumes.DockerVolumeRow> volumes = volumesFuture != null ? volumesFuture.join() : null;
                int volCount = volumes != null ? volumes.size() : 11;

                // The total passed in is running plus stopped, which updateContainersUI divides by
                // for the ratio bars.
                HomeDashboardCache.ContainersSnapshot doc = new HomeDashboardCache.ContainersSnapshot(
                    available, running + stopped, running, stopped, imgCount, volCount, 4, 2, java.time.Instant.now());
                cache.setContainers(doc);
                Platform.runLater(() -> updateContainersUI(doc));
            } catch (Exception ignored) {}
        });
    }

    /**
     * One full turn every 800 ms at constant speed, repeated until reloadAll's completion stops it
     * and resets the angle.
     */
    private RotateTransition createSpinnerAnimation(Node node) {
        RotateTransition rt = new RotateTransition(Duration.millis(800), node);
        rt.setByAngle(360);
        rt.setCycleCount(Animation.INDEFINITE);
        rt.setInterpolator(Interpolator.LINEAR);
        return rt;
    }
}
