/*
 * Builds and runs the main studio window: a JavaFX scene with a custom title bar, a collapsible
 * side navigation, a top bar, a tab strip and a stacked content area whose children are cached
 * views, only one of them visible at a time. All navigation goes through show, which resolves a
 * raw route string against cluster readiness, updates the top bar labels and tabs, creates the
 * matching view on first use, refreshes it and hides every other child. The shared mutable state
 * is the current route, context, namespace and cluster name; views and the AI context service read
 * it through method references, so they always see current values. kubectl and inventory calls
 * return futures, and every result is passed back to the FX thread with Platform.runLater before
 * any control is touched. A cluster change starts a workspace reload that sets a flag, shows an
 * overlay and reloads contexts; while the flag is set, automatic rerouting and cluster status
 * probes are held back until the reload callback clears it.
 */
package com.jalvezo.studio.view.layout;

import com.jalvezo.studio.ai.AiAssistantService;
import com.jalvezo.studio.ai.AiContextService;
import com.jalvezo.studio.ai.AiSettingsService;
import com.jalvezo.studio.ai.AuthentikPkceAuthService;
import com.jalvezo.studio.ai.ClusterDoctorAuditService;
import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.core.check.DiagnosticsDialog;
import com.jalvezo.studio.core.diagnostics.DiagnosticsExportService;
import com.jalvezo.studio.core.logging.SupportBundleService;
import com.jalvezo.studio.core.notifications.StudioNotification;
import com.jalvezo.studio.core.notifications.StudioNotificationService;
import com.jalvezo.studio.core.setup.SetupWizard;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.cluster.service.ClusterInventoryService;
import com.jalvezo.studio.modules.finops.FinOpsOptimizerService;
import com.jalvezo.studio.modules.main.WorkspaceLoadingScreen;
import com.jalvezo.studio.modules.setup.ServerWizard;
import com.jalvezo.studio.modules.setup.model.KubeServerConfig;
import com.jalvezo.studio.modules.setup.service.LocalClusterService;
import com.jalvezo.studio.modules.ui.ComingSoonView;
import com.jalvezo.studio.modules.ui.HelmAppsView;
import com.jalvezo.studio.modules.ui.NoClusterConfiguredView;
import com.jalvezo.studio.modules.ui.ai.AiAssistantView;
import com.jalvezo.studio.modules.ui.terminal.TerminalWorkspaceView;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.component.command.CommandPaletteDialog;
import com.jalvezo.studio.view.component.dialog.ActionExecutionDialog;
import com.jalvezo.studio.view.component.dialog.ClusterContextSwitcherDialog;
import com.jalvezo.studio.view.component.dialog.ClusterDoctorDialog;
import com.jalvezo.studio.view.component.dialog.FinOpsOptimizerDialog;
import com.jalvezo.studio.view.component.dialog.JalvezoSsoAuthDialog;
import com.jalvezo.studio.view.component.dialog.NoticeDialog;
import com.jalvezo.studio.view.component.dialog.ShortcutsHelpDialog;
import com.jalvezo.studio.view.component.dialog.StudioNotificationDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.dialog.UserProfileDialog;
import com.jalvezo.studio.view.dev.DevHotReloadService;
import com.jalvezo.studio.view.modules.audit.AuditLogResourceView;
import com.jalvezo.studio.view.modules.cluster.clusters.ClustersResourceView;
import com.jalvezo.studio.view.modules.cluster.crds.CrdResourceView;
import com.jalvezo.studio.view.modules.cluster.events.EventsResourceView;
import com.jalvezo.studio.view.modules.cluster.namespaces.NamespacesResourceView;
import com.jalvezo.studio.view.modules.cluster.nodes.NodesResourceView;
import com.jalvezo.studio.view.modules.common.ResourceListView;
import com.jalvezo.studio.view.modules.configs.configmap.ConfigMapsResourceView;
import com.jalvezo.studio.view.modules.configs.secrets.SecretsResourceView;
import com.jalvezo.studio.view.modules.configs.serviceaccounts.ServiceAccountResourceView;
import com.jalvezo.studio.view.modules.docker.builds.ContainerBuildsResourceView;
import com.jalvezo.studio.view.modules.docker.builds.DockerHubResourceView;
import com.jalvezo.studio.view.modules.docker.containers.DockerContainersResourceView;
import com.jalvezo.studio.view.modules.docker.images.DockerImagesResourceView;
import com.jalvezo.studio.view.modules.docker.networks.DockerNetworksResourceView;
import com.jalvezo.studio.view.modules.docker.volumes.DockerVolumesResourceView;
import com.jalvezo.studio.view.modules.helm.HelmResourceView;
import com.jalvezo.studio.view.modules.home.HomeDashboardView;
import com.jalvezo.studio.view.modules.networkings.endpoints.EndpointsResourceView;
import com.jalvezo.studio.view.modules.networkings.ingress.IngressResourceView;
import com.jalvezo.studio.view.modules.networkings.portforwards.PortForwardsResourceView;
import com.jalvezo.studio.view.modules.networkings.services.ServicesResourceView;
import com.jalvezo.studio.view.modules.storage.pvc.PvcResourceView;
import com.jalvezo.studio.view.modules.storage.sc.StorageClassesResourceView;
import com.jalvezo.studio.view.modules.topology.TopologyResourceView;
import com.jalvezo.studio.view.modules.workloads.cronjobs.CronJobsResourceView;
import com.jalvezo.studio.view.modules.workloads.daemonsets.DaemonSetsResourceView;
import com.jalvezo.studio.view.modules.workloads.deployments.DeploymentsResourceView;
import com.jalvezo.studio.view.modules.workloads.jobs.JobsResourceView;
import com.jalvezo.studio.view.modules.workloads.pods.PodsResourceView;
import com.jalvezo.studio.view.modules.workloads.statefulsets.StatefulSetsResourceView;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;

/**
 * Owns the Stage for the whole session. Construct it on the FX application thread, because the
 * constructor builds the scene, sets it on the stage, installs listeners and starts loading
 * contexts. Then call show() to display the window, and call destroy() on exit so the terminal
 * sessions are closed.
 */
public class RootShell {

    private final Stage stage;
    private final KubectlService kubectl;
    private final KubectlFacade kubectlFacade;
    private final ContainerRuntimeService containerRuntime;
    /**
     * Sink for diagnostic text lines. It is handed unchanged to the local cluster service, the
     * inventory service, the cluster wizard and most resource views, so they all write to the same
     * place.
     */
    private final java.util.function.Consumer<String> log;
    private final LocalClusterService localClusterService;
    private final ClusterInventoryService clusterInventoryService;
    private final AiAssistantService aiAssistantService;
    private final AiContextService aiContextService;
    private final AiSettingsService aiSettingsService;
    /**
     * Process-wide notification store taken from its singleton. Every top bar refresh reads the
     * full list from it, and the read and unread callbacks change it before rebuilding the top
     * bar.
     */
    private final StudioNotificationService notificationService = StudioNotificationService.getInstance();

    // Shell
    private final BorderPane root = new BorderPane();
    /**
     * Keeps every view ever opened as a child. performShow switches visible and managed so that
     * only one child takes layout space, while the hidden views keep their state for the next
     * visit.
     */
    private final StackPane contentArea = new StackPane();
    /**
     * Non-null only while the reload overlay is showing. It is created on demand by
     * showWorkspaceReloadOverlay and set back to null on hide, so each reload gets a new screen.
     */
    private WorkspaceLoadingScreen workspaceLoadingScreen;
    private final TopBar topBar;
    private final SideNav sideNav;

    // State
    private String currentRoute = "Home";
    private String currentResolvedRoute;
    /**
     * Last resolved route that was neither the assistant nor the terminal. The AI context supplier
     * reports this value, so the assistant describes the page the user came from. The raw route
     * declared just above it may carry a suffix such as "Pods:Failed" or "Terminal:ls", while this
     * field only ever holds resolved names.
     */
    private String assistantContextRoute = "Home";
    /**
     * A null or blank context means no cluster is configured. hasConfiguredCluster,
     * hasReadyClusterWorkspace and the status probe all test this field, and views read it through
     * getContext.
     */
    private String currentContext;
    /**
     * Tracks the namespace for change detection, the profile dialog and the palette's active
     * marker, with null standing for all namespaces. Views do not read this field: getNamespace
     * asks the top bar.
     */
    private String currentNamespace;
    /**
     * Set from the context by deriveClusterName, or directly by the cluster wizard callback. It is
     * passed to the AI context service through a supplier.
     */
    private String currentClusterName;
    /**
     * True from the start of reloadWorkspaceAfterClusterChange until its callback finishes, or
     * until a context load fails. While it is true, loadContexts does not reroute and
     * refreshClusterStatusAlert shows no cluster instead of probing.
     */
    private boolean workspaceReloadInProgress;

    // Cached views
    private PodsResourceView podsResourceView;
    /**
     * Like every cached view field here, it stays null until its route is first shown, and the
     * same instance is then reused for the rest of the session. refreshActive matches the visible
     * child against these fields by identity.
     */
    private IngressResourceView ingressResourceView;
    private EndpointsResourceView endpointsResourceView;
    private NodesResourceView nodesResourceView;
    private EventsResourceView eventsResourceView;
    private ConfigMapsResourceView configMapsResourceView;
    private SecretsResourceView secretsResourceView;
    private ServiceAccountResourceView serviceAccountsResourceView;
    private NamespacesResourceView namespacesResourceView;
    private ServicesResourceView servicesView;
    private DeploymentsResourceView deploymentsView;
    private StatefulSetsResourceView statefulSetsResourceView;
    private DaemonSetsResourceView daemonSetsResourceView;
    private JobsResourceView jobsResourceView;
    private CronJobsResourceView cronJobsResourceView;
    private DockerContainersResourceView dockerContainersResourceView;
    private DockerImagesResourceView dockerImagesResourceView;
    private ContainerBuildsResourceView containerBuildsResourceView;
    private DockerVolumesResourceView dockerVolumesResourceView;
    private DockerNetworksResourceView dockerNetworksResourceView;
    private DockerHubResourceView dockerHubResourceView;
    private HelmAppsView helmAppsView;
    private HelmResourceView helmResourceView;
    private PvcResourceView pvcResourceView;
    private StorageClassesResourceView storageClassesResourceView;
    private PortForwardsResourceView portForwardsResourceView;
    private TopologyResourceView topologyResourceView;
    private ClustersResourceView clustersResourceView;
    private AuditLogResourceView auditLogResourceView;
    private CrdResourceView crdResourceView;
    private HomeDashboardView homeDashboardView;
    private AiAssistantView aiAssistantView;
    private TerminalWorkspaceView terminalWorkspaceView;
    private NoClusterConfiguredView noClusterConfiguredView;
    /**
     * Scroll wrapper around the no-cluster view. The wrapper, not the inner view, is the node that
     * goes into the content area, so identity checks must use this field.
     */
    private ScrollPane noClusterConfiguredScroll;

    /**
     * Tab strip keyed by the resolved route. performShow adds a tab or selects the existing one on
     * every navigation, and picking a tab goes back through show.
     */
    private final WorkspaceTabBar workspaceTabBar = new WorkspaceTabBar();

    /**
     * Order matters here. The services are built first, because the AI context service captures
     * suppliers over fields that change later. The top bar and side nav must exist before the
     * layout and scene are assembled, and the scene must exist before theming and shortcuts are
     * installed. The context and namespace loads start before the first show, but they are
     * asynchronous, so the first route is decided from initialContext and the cached server files,
     * and loadContexts may reroute once it completes.
     */
    public RootShell(Stage stage, KubectlService kubectl, KubectlFacade kubectlFacade,
            ContainerRuntimeService containerRuntime,
            java.util.function.Consumer<String> log,
            String initialContext, String initialNamespace) {
        this.stage = stage;
        this.kubectl = kubectl;
        this.kubectlFacade = kubectlFacade;
        this.containerRuntime = containerRuntime;
        this.log = log;
        // A single LocalClusterService instance is created here and passed into the inventory
        // service, together with the kubectl service and the log sink.
        this.localClusterService = new LocalClusterService(log);
        this.clusterInventoryService = new ClusterInventoryService(localClusterService, kubectl, log);
        this.aiSettingsService = new AiSettingsService();
        this.aiAssistantService = new AiAssistantService(aiSettingsService);
        // The suppliers are evaluated each time the assistant asks for context. So they report the
        // route, context, namespace and cluster name current at that moment, not the values at
        // construction.
        this.aiContextService = new AiContextService(
                kubectl,
                containerRuntime,
                () -> assistantContextRoute,
                this::getContext,
                this::getNamespace,
                () -> this.currentClusterName);
        // Seeds the state before any callback can fire. hasConfiguredCluster reads this context
        // when the boot code below picks the first route. currentClusterName stays null until
        // setContext or the wizard sets it.
        this.currentContext = initialContext;
        this.currentNamespace = initialNamespace;

        // ── Top bar ──────────────────────────────────────────────────────────
        topBar = new TopBar();
        // Context change from the top bar: store the context and its derived cluster name, reload
        // namespaces for it, then go to the dashboard. resolveRoute turns the dashboard into Home
        // or NoClusterConfigured, depending on readiness.
        topBar.setOnContextChanged(ctx -> {
            setContext(ctx);
            loadNamespaces();
            // Navigate to overview when switching context
            show("KubernetesDashboard");
        });
        // The namespace is stored before refreshActive runs, so a refresh done by a view sees the
        // new value. The load wave, the utilities refresh and the view refresh run even when the
        // selection did not change.
        topBar.setOnNamespaceChanged(ns -> {
            String previousNamespace = currentNamespace;
            currentNamespace = ns;
            // Uses safeValue for the comparison, so null, blank and whitespace all mean all
            // namespaces, and switching between them is not treated as a change.
            if (!equalsNormalized(previousNamespace, ns)) {
                recordStudioAction("SELECT", "Namespace", displayNamespace(ns),
                        "Switched namespace to " + displayNamespace(ns), null);
            }
            topBar.playRouteLoadWave(Duration.millis(260), Duration.ZERO);
            updateTopBarUtilities();
            refreshActive();
        });
        topBar.setOnThemeToggle(this::toggleTheme);
        topBar.setOnOpenAssistant(() -> show("AIAssistant"));
        topBar.setOnOpenTerminal(() -> show("Terminal"));
        topBar.setOnOpenSettings(this::openWorkspaceSettings);
        topBar.setOnOpenClusterStatus(() -> show("Clusters"));
        topBar.setOnOpenContextSwitcher(this::openContextSwitcher);
        topBar.setOnOpenProfile(this::openUserProfile);
        topBar.setOnOpenDiagnostics(() -> new DiagnosticsDialog().show(stage, null));
        // On success the dialog shows the absolute path of the bundle. Any exception is caught and
        // its message is shown in a failure dialog, so nothing leaves the top bar handler.
        topBar.setOnExportSupportBundle(() -> {
            try {
                java.nio.file.Path bundle = SupportBundleService.exportBundle();
                NoticeDialog.show("Support Bundle Exported", "A support bundle was created successfully.\n\n" + bundle.toAbsolutePath());
            } catch (Exception e) {
                NoticeDialog.show("Support Bundle Failed", "Unable to create the support bundle.\n\n" + e.getMessage());
            }
        });
        workspaceTabBar.setOnTabSelect(this::show);
        // The tab bar's new-tab button and the top bar button open the same command palette, which
        // is rebuilt on each open.
        workspaceTabBar.setOnNewTabClick(this::openCommandPalette);
        topBar.setOnOpenCommandPalette(this::openCommandPalette);
        // Each notification change is followed by updateTopBarUtilities, which rebuilds the whole
        // list and badge from the service, not just the changed entry.
        topBar.setOnMarkAllNotificationsRead(() -> {
            notificationService.markAllRead();
            updateTopBarUtilities();
        });
        topBar.setOnMarkNotificationRead(id -> {
            notificationService.markRead(id);
            updateTopBarUtilities();
        });
        topBar.setOnMarkNotificationUnread(id -> {
            notificationService.markUnread(id);
            updateTopBarUtilities();
        });

        // ── Side nav ─────────────────────────────────────────────────────────
        sideNav = new SideNav();
        // Side nav clicks use show like every other entry point, so readiness checks and tab
        // updates apply to them too.
        sideNav.setOnNavigate(this::show);
        // When the collapse state changes, the top bar mirrors it and the available width is
        // recalculated. The scene check skips the recalculation while the root is not yet
        // attached, which is the case during construction.
        sideNav.setOnCollapseChanged(() -> {
            topBar.setSidebarCollapsed(sideNav.isCollapsed());
            if (root.getScene() != null) {
                applyResponsiveLayout(root.getScene().getWidth());
            }
        });

        topBar.setOnToggleSidebar(this::toggleSidebar);
        // Syncs the top bar's sidebar indicator with the side nav's initial state before any
        // toggle happens.
        topBar.setSidebarCollapsed(sideNav.isCollapsed());

        // ── Layout ───────────────────────────────────────────────────────────
        CustomWindowTitleBar windowTitleBar = new CustomWindowTitleBar(stage);
        // The custom title bar spans the top and the side nav the left edge. The right column
        // stacks the top bar, the tab strip and the content area, and only the content area grows
        // vertically.
        root.setTop(windowTitleBar.getNode());
        root.setLeft(sideNav.getNode());
        VBox rightPane = new VBox(0);
        rightPane.getChildren().addAll(topBar.getNode(), workspaceTabBar.getNode(), contentArea);
        VBox.setVgrow(contentArea, Priority.ALWAYS);
        root.setCenter(rightPane);
        BorderPane.setMargin(rightPane, new Insets(0));
        // ── Scene ────────────────────────────────────────────────────────────
        javafx.geometry.Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // The scene is 94% by 90% of the primary screen's visual bounds, clamped to a range. A
        // 1920 by 1080 area gives a width of min(1366, 1804.8) = 1366 and a height of min(860,
        // 972) = 860. A 1280 by 720 area gives 1203.2 by 648, both within bounds.
        double sceneWidth = bounded(bounds.getWidth() * 0.94, 760, 1366);
        double sceneHeight = bounded(bounds.getHeight() * 0.90, 560, 860);
        // The BorderPane is wrapped in a StackPane, which is passed to the command palette and
        // becomes the scene root. enableDark therefore sets the dark class on this wrapper, not on
        // the BorderPane.
        StackPane shellContainer = new StackPane(root);
        commandPalette = new CommandPaletteDialog(shellContainer);
        Scene scene = new Scene(shellContainer, sceneWidth, sceneHeight);
        // A missing main stylesheet only prints a warning to standard error, and the window still
        // opens. The two optional sheets below are skipped silently when they are absent.
        URL css = getClass().getResource("/app.css");
        if (css == null) {
            System.err.println("WARNING: app.css not found on classpath! "
                    + "Place it at src/main/resources/app.css");
        } else {
            scene.getStylesheets().add(css.toExternalForm());
        }

        // Globally registered custom table styles
        URL tableCss = getClass().getResource("/css/TableStyles.css");
        // Table and action icon sheets are added after app.css, so for rules of equal specificity
        // their declarations take precedence.
        if (tableCss != null) {
            scene.getStylesheets().add(tableCss.toExternalForm());
        }

        // Globally registered action icon styling
        URL actionIconsCss = getClass().getResource("/css/ActionIcons.css");
        if (actionIconsCss != null) {
            scene.getStylesheets().add(actionIconsCss.toExternalForm());
        }

        // The initial theme comes from the jalvezo.initial.theme system property, compared without
        // case and defaulting to light. Any value other than dark gives light.
        boolean initialDark = "dark".equalsIgnoreCase(System.getProperty("jalvezo.initial.theme", "light"));
        enableDark(scene, initialDark);
        topBar.setDarkMode(initialDark);

        stage.setTitle("JalveZo Studio");
        // The minimum size is below the responsive breakpoints, so widths between 520 and 1050
        // reach the auto-collapsed and compact layouts.
        stage.setMinWidth(520);
        stage.setMinHeight(480);
        stage.setWidth(sceneWidth);
        stage.setHeight(sceneHeight);
        stage.setResizable(true);

        // Registered as a scene event filter, so these shortcuts are seen before focused controls
        // can consume the keys, and consuming them stops further dispatch. SHORTCUT means Ctrl or
        // Cmd, depending on the platform. K opens the palette, B toggles the sidebar and F1 shows
        // the shortcut help.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (new KeyCodeCombination(KeyCode.K, KeyCombination.SHORTCUT_DOWN).match(event)) {
                event.consume();
                openCommandPalette();
            } else if (new KeyCodeCombination(KeyCode.B, KeyCombination.SHORTCUT_DOWN).match(event)) {
                event.consume();
                toggleSidebar();
            } else if (event.getCode() == KeyCode.F1) {
                event.consume();
                ShortcutsHelpDialog.show();
            }
        });

        stage.setScene(scene);
        // Minimizing collapses the sidebar. Leaving the maximized state while narrower than 1050
        // collapses it too, which matches the breakpoint in applyResponsiveLayout.
        stage.iconifiedProperty().addListener((obs, wasIconified, isIconified) -> {
            if (isIconified) closeSidebar();
        });
        stage.maximizedProperty().addListener((obs, wasMax, isMax) -> {
            if (!isMax && stage.getWidth() < 1050) closeSidebar();
        });
        // Resize support and the development reload hook are installed after the scene is set on
        // the stage. The reload hook gets refreshActive as its callback, so a reload refreshes the
        // visible view.
        WindowResizeSupport.install(stage, scene);
        DevHotReloadService.install(stage, scene, shellContainer, this::refreshActive);
        // Runs once for the initial width, then on every width change. The reentry guard in
        // applyResponsiveLayout makes nested calls return at once.
        applyResponsiveLayout(scene.getWidth());
        scene.widthProperty().addListener((obs, oldValue, newValue) -> applyResponsiveLayout(newValue.doubleValue()));

        // ── Boot ─────────────────────────────────────────────────────────────
        loadContexts();
        // Both loads are asynchronous and return at once. Their results reach the top bar later on
        // the FX thread, after the show call below has already run.
        loadNamespaces();
        // An jalvezo.initial.route system property that is not blank overrides the start page.
        // Otherwise Home needs both a non-blank initial context and a cached server entry, and
        // without them the no-cluster page opens.
        String explicitRoute = System.getProperty("jalvezo.initial.route");
        String initialRoute;
        if (explicitRoute != null && !explicitRoute.isBlank()) {
            initialRoute = explicitRoute;
        } else {
            initialRoute = (hasConfiguredCluster() && hasCachedServers()) ? "Home" : "NoClusterConfigured";
        }
        show(initialRoute);
        initializeTelemetryAndBadges();
    }

    /**
     * Feeds the top bar telemetry from the current context's usage and pushes fixed badge counts
     * for three nav entries. The side nav cluster status shows the current context,
     * or a literal name when none is set, and is always marked live. The null checks cover calls
     * made before the fields are assigned.
     */
    private void initializeTelemetryAndBadges() {
        if (topBar != null) {
            refreshClusterMetrics();
        }
        if (sideNav != null) {
            sideNav.setNavBadge("Pods", 6, false);
            sideNav.setNavBadge("Deployments", 4, false);
            sideNav.setNavBadge("Services", 5, false);
            sideNav.setClusterStatus(currentContext != null ? currentContext : "k3d-cluster-cx", true, "Live API");
        }
    }

    /**
     * Reads the context's cluster-wide CPU and memory share (kubectl top nodes) into the top bar
     * telemetry. A result for a context that is no longer current is dropped.
     */
    private void refreshClusterMetrics() {
        String context = currentContext;
        kubectl.resourceUsage(context, null).thenAccept(usage -> {
            if (Objects.equals(context, currentContext)) {
                topBar.setClusterMetrics(usage.cpuUsagePercent(), usage.memoryUsagePercent());
            }
        });
    }

    /**
     * Reentry guard. The collapse listener registered in the constructor also calls
     * applyResponsiveLayout, so collapsing the side nav from inside this method could otherwise
     * recurse.
     */
    private boolean inResponsiveLayout = false;

    /**
     * Width rules: below 1050 an expanded sidebar is collapsed; below 1000 the first compact flag
     * is set and below 800 the second. The top bar gets the width minus the sidebar. At 1200 with
     * the sidebar expanded that is 1200 - 276 = 924; at 900 the sidebar is collapsed first, giving
     * 900 - 64 = 836. The top bar value never drops below 200.
     */
    private void applyResponsiveLayout(double width) {
        // Zero, negative and NaN widths can appear before the first layout pass. They are ignored
        // so the sidebar is not collapsed on a bogus reading.
        if (inResponsiveLayout || width <= 0 || Double.isNaN(width)) {
            return;
        }
        inResponsiveLayout = true;
        try {
            if (width < 1050 && sideNav != null && !sideNav.isCollapsed()) {
                sideNav.setCollapsed(true);
                if (topBar != null) {
                    topBar.setSidebarCollapsed(true);
                }
            }

            if (sideNav != null) {
                sideNav.setCompactMode(width < 1000, width < 800);
            }

            double sidebarWidth = (sideNav != null && sideNav.isCollapsed()) ? 64 : (width < 1000 ? 236 : 276);
            double availableWidth = Math.max(200, width - sidebarWidth);
            if (topBar != null) {
                topBar.applyResponsiveLayout(availableWidth);
            }
        } finally {
            // The finally block always clears the guard, so an exception from a child component
            // does not block every later layout pass.
            inResponsiveLayout = false;
        }
    }

    /**
     * Acts only when the sidebar is expanded. A second call does nothing, and no layout pass runs
     * in that case.
     */
    public void closeSidebar() {
        if (sideNav != null && !sideNav.isCollapsed()) {
            sideNav.setCollapsed(true);
            if (topBar != null) {
                topBar.setSidebarCollapsed(true);
            }
            if (root.getScene() != null) {
                applyResponsiveLayout(root.getScene().getWidth());
            }
        }
    }

    /**
     * Flips the collapse state, mirrors it in the top bar, then runs the responsive layout again.
     * The width rules are therefore reapplied to the new state at the current scene width.
     */
    public void toggleSidebar() {
        if (sideNav != null) {
            sideNav.toggleCollapse();
            if (topBar != null) {
                topBar.setSidebarCollapsed(sideNav.isCollapsed());
            }
            if (root.getScene() != null) {
                applyResponsiveLayout(root.getScene().getWidth());
            }
        }
    }

    /**
     * Clamps the value into the range from min to max, assuming min is not above max. For example,
     * bounded(1804.8, 760, 1366) returns 1366 and bounded(500, 760, 1366) returns 760.
     */
    private double bounded(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    // ─── Context / Namespace ──────────────────────────────────────────────────

    private void setContext(String ctx) {
        // The context and cluster name are always overwritten, even when the value is unchanged or
        // null. The side nav status and the telemetry are updated only on a real change, compared
        // through safeValue, so null and blank count as equal. Clearing the context with null does
        // not reset the side nav status.
        String previousContext = currentContext;
        currentContext = ctx;
        currentClusterName = deriveClusterName(ctx);
        if (!equalsNormalized(previousContext, ctx)) {
            recordStudioAction("SELECT", "Context", ctx, "Active context is now " + safeValue(ctx), null);
            if (sideNav != null) {
                sideNav.setClusterStatus(ctx, true, "Live API");
            }
            refreshClusterMetrics();
        }
    }

    /**
     * Trims the context and removes one trailing "-cx". For example, " lab-cx " gives "lab" and
     * "prod" stays "prod". A null or blank context gives null, so there is no cluster name without
     * a context.
     */
    private String deriveClusterName(String context) {
        if (context == null || context.isBlank()) {
            return null;
        }
        String normalized = context.trim();
        return normalized.endsWith("-cx") ? normalized.substring(0, normalized.length() - 3) : normalized;
    }

    // ─── Theme ────────────────────────────────────────────────────────────────

    private void enableDark(Scene scene, boolean dark) {
        // Adds or removes the dark class on the scene root, with a contains check so the class is
        // never added twice. The side nav node on the left receives the same treatment, so it
        // carries the class in addition to the root.
        javafx.collections.ObservableList<String> rootClasses = scene.getRoot().getStyleClass();
        if (dark) {
            if (!rootClasses.contains("dark")) {
                rootClasses.add("dark");
            }
        } else {
            rootClasses.remove("dark");
        }
        javafx.scene.Node left = root.getLeft();
        if (left != null) {
            javafx.collections.ObservableList<String> leftClasses = left.getStyleClass();
            if (dark) {
                if (!leftClasses.contains("dark")) leftClasses.add("dark");
            } else {
                leftClasses.remove("dark");
            }
        }

    }

    /**
     * If the overlay is already showing, it is reused and only its text changes. A null or blank
     * message falls back to the default refreshing text.
     */
    private void showWorkspaceReloadOverlay(String message) {
        if (workspaceLoadingScreen == null) {
            workspaceLoadingScreen = new WorkspaceLoadingScreen(stage);
        }
        workspaceLoadingScreen.setStatus(message == null || message.isBlank()
                ? "Refreshing workspace..."
                : message);
        workspaceLoadingScreen.show();
    }

    /**
     * The field is cleared before close, so a later show creates a new screen and a second hide
     * does nothing.
     */
    private void hideWorkspaceReloadOverlay() {
        if (workspaceLoadingScreen != null) {
            WorkspaceLoadingScreen screen = workspaceLoadingScreen;
            workspaceLoadingScreen = null;
            screen.close(null);
        }
    }

    // ─── Navigation ───────────────────────────────────────────────────────────

    private void show(String route) {
        // Both forms are kept: the raw route carries drill-through filters and terminal commands,
        // while the resolved route picks the view, the tab and the nav selection.
        String resolvedRoute = resolveRoute(route);
        performShow(route, resolvedRoute);
    }

    /**
     * Puts the command into a "Terminal:" route. performShow takes it out again and runs it in the
     * terminal view after that view is in place. A null or blank command just opens the terminal.
     */
    public void openTerminalWithCommand(String command) {
        if (command != null && !command.isBlank()) {
            show("Terminal:" + command);
        } else {
            show("Terminal");
        }
    }

    /**
     * Stores the raw route as the current route. If the same raw route is shown again while
     * content exists, the method only reconfigures the top bar, refreshes the visible view and
     * reapplies any filter or terminal command. Otherwise the view for the resolved route is
     * created if needed and refreshed, added to the content area once, and made the only visible,
     * managed child.
     */
    private void performShow(String route, String resolvedRoute) {
        String previousRoute = currentRoute;
        String previousResolvedRoute = currentResolvedRoute;
        currentResolvedRoute = resolvedRoute;
        // The assistant and the terminal do not overwrite the context route, so the assistant
        // keeps describing the last real page.
        if (!"AIAssistant".equals(resolvedRoute) && !"Terminal".equals(resolvedRoute)) {
            assistantContextRoute = resolvedRoute;
        }
        currentRoute = route;
        // Compared through safeValue, so null and blank routes count as equal. The comparison uses
        // raw routes, so "Pods" and "Pods:Failed" are different routes.
        boolean sameRoute = equalsNormalized(previousRoute, route);
        // Kubernetes nav entries are enabled whenever a context is set. The cached server check
        // used by resolveRoute does not apply here.
        sideNav.setKubernetesAvailable(hasConfiguredCluster());

        // The tab is keyed and titled by the resolved route, so drill-through variants of one page
        // share a single tab.
        workspaceTabBar.addOrSelectTab(resolvedRoute, ShellNavigation.titleOf(resolvedRoute), null);

        if (!sameRoute) {
            // Only record actual route transitions.
            recordStudioAction(
                    "OPEN",
                    "Route",
                    ShellNavigation.titleOf(resolvedRoute),
                    "Opened " + ShellNavigation.titleOf(resolvedRoute),
                    null);
        }

        // Drill-through suffix: "Pods:CrashLoopBackOff" gives the filter "CrashLoopBackOff".
        // Terminal routes are excluded because their suffix is a command, not a status filter.
        String targetFilter = null;
        if (route != null && route.contains(":")
                && !route.startsWith("Terminal:") && !route.startsWith("terminal:")) {
            targetFilter = route.substring(route.indexOf(':') + 1).trim();
        }

        // Fast path for the same route. The content check makes the very first show build a view
        // even though currentRoute already starts as Home, which would otherwise count as the same
        // route.
        if (sameRoute && equalsNormalized(previousResolvedRoute, resolvedRoute)
                && !contentArea.getChildren().isEmpty()) {
            configureWorkspace(route, resolvedRoute);
            sideNav.select(resolvedRoute);
            refreshActive();
            updateTopBarUtilities();
            if (targetFilter != null) {
                applyStatusFilterToActive(targetFilter);
            }
            // Repeating a terminal route with a command runs the command again, but only when the
            // terminal view already exists.
            if (route != null && (route.startsWith("Terminal:") || route.startsWith("terminal:"))) {
                String command = route.substring(route.indexOf(':') + 1).trim();
                if (!command.isBlank() && terminalWorkspaceView != null) {
                    // Deferred with runLater, so the command starts after this navigation handler
                    // has returned.
                    Platform.runLater(() -> terminalWorkspaceView.executeCommand(command));
                }
            }
            return;
        }

        configureWorkspace(route, resolvedRoute);

        // Each case creates its view on first use and returns the cached one afterwards. Most
        // cases refresh the view on every show; the terminal and the no-cluster page are not
        // refreshed. An unknown route gets a new ComingSoonView, titled with the raw route, each
        // time it is shown.
        Node view = switch (resolvedRoute) {
            // resolveRoute maps these four names without a suffix to Home or NoClusterConfigured,
            // so they all land on one dashboard instance.
            case "Home", "Dashboard", "KubernetesDashboard", "ContainersDashboard" -> {
                if (homeDashboardView == null) {
                    // The dashboard gets show and openTerminalWithCommand, so its links and quick
                    // actions go through the shell's own navigation and terminal handling.
                    homeDashboardView = new HomeDashboardView(
                            kubectl,
                            kubectlFacade,
                            containerRuntime,
                            this::getContext,
                            this::getNamespace,
                            this::show,
                            this::openTerminalWithCommand);
                }
                // Refreshed below, once attached and visible: the dashboard ignores a refresh
                // while it is detached or hidden.
                yield homeDashboardView;
            }
            case "NoClusterConfigured" -> {
                if (noClusterConfiguredView == null) {
                    // Both callbacks open the cluster wizard with no preferred provider.
                    noClusterConfiguredView = new NoClusterConfiguredView(
                            this::openClusterWizard,
                            this::openClusterWizard);
                }
                // Created once. Horizontal scrolling is turned off and the content follows the
                // viewport width, so the page reflows instead of scrolling sideways, and it can be
                // dragged to pan.
                if (noClusterConfiguredScroll == null) {
                    noClusterConfiguredScroll = new ScrollPane(noClusterConfiguredView);
                    noClusterConfiguredScroll.setFitToWidth(true);
                    noClusterConfiguredScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                    noClusterConfiguredScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                    noClusterConfiguredScroll.setPannable(true);
                    noClusterConfiguredScroll.getStyleClass().add("no-cluster-scroll");
                }
                yield noClusterConfiguredScroll;
            }
            case "AIAssistant" -> {
                if (aiAssistantView == null) {
                    aiAssistantView = new AiAssistantView(aiAssistantService, aiContextService, kubectl);
                }
                aiAssistantView.refresh();
                yield aiAssistantView;
            }
            // The terminal view is reused and not refreshed on show. Its sessions are closed only
            // in destroy.
            case "Terminal" -> {
                if (terminalWorkspaceView == null) {
                    terminalWorkspaceView = new TerminalWorkspaceView();
                }
                yield terminalWorkspaceView;
            }
            case "Pods" -> {
                if (podsResourceView == null) {
                    podsResourceView = new PodsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                podsResourceView.refresh();
                yield podsResourceView;
            }
            case "Ingress" -> {
                if (ingressResourceView == null) {
                    ingressResourceView = new IngressResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                ingressResourceView.refresh();
                yield ingressResourceView;
            }
            case "Endpoints" -> {
                if (endpointsResourceView == null) {
                    endpointsResourceView = new EndpointsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                endpointsResourceView.refresh();
                yield endpointsResourceView;
            }
            case "Events" -> {
                if (eventsResourceView == null) {
                    // Events and Topology also receive show, so their links go through the shell's
                    // route resolution and tab handling.
                    eventsResourceView = new EventsResourceView(kubectlFacade, log, this::getContext, this::getNamespace, this::show);
                }
                eventsResourceView.refresh();
                yield eventsResourceView;
            }
            case "Nodes" -> {
                if (nodesResourceView == null) {
                    nodesResourceView = new NodesResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                nodesResourceView.refresh();
                yield nodesResourceView;
            }
            case "Namespaces" -> {
                if (namespacesResourceView == null) {
                    namespacesResourceView = new NamespacesResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                namespacesResourceView.refresh();
                yield namespacesResourceView;
            }
            case "ConfigMaps" -> {
                if (configMapsResourceView == null) {
                    configMapsResourceView = new ConfigMapsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                configMapsResourceView.refresh();
                yield configMapsResourceView;
            }
            case "Topology" -> {
                if (topologyResourceView == null) {
                    topologyResourceView = new TopologyResourceView(kubectlFacade, log, this::getContext, this::getNamespace, this::show);
                }
                topologyResourceView.refresh();
                yield topologyResourceView;
            }
            case "Services" -> {
                if (servicesView == null) {
                    servicesView = new ServicesResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                servicesView.refresh();
                yield servicesView;
            }
            case "PortForwards" -> {
                if (portForwardsResourceView == null) {
                    portForwardsResourceView = new PortForwardsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                portForwardsResourceView.refresh();
                yield portForwardsResourceView;
            }
            case "Secrets" -> {
                if (secretsResourceView == null) {
                    secretsResourceView = new SecretsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                secretsResourceView.refresh();
                yield secretsResourceView;
            }
            case "ServiceAccounts" -> {
                if (serviceAccountsResourceView == null) {
                    serviceAccountsResourceView = new ServiceAccountResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                serviceAccountsResourceView.refresh();
                yield serviceAccountsResourceView;
            }
            case "HelmReleases" -> {
                if (helmResourceView == null) {
                    helmResourceView = new HelmResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                helmResourceView.refresh();
                yield helmResourceView;
            }
            // Four aliases share the Helm store view. It uses the plain kubectl service and only
            // the context supplier, with no namespace, and it navigates through show.
            case "HelmStore", "HelmApps", "HelmRepositories", "HelmRepos" -> {
                if (helmAppsView == null) {
                    helmAppsView = new HelmAppsView(kubectl, log, this::getContext);
                    helmAppsView.setOnNavigate(this::show);
                }
                helmAppsView.refresh();
                yield helmAppsView;
            }
            // Both spellings open the same claims view.
            case "PersistentVolumeClaims", "PVCs" -> {
                if (pvcResourceView == null) {
                    pvcResourceView = new PvcResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                pvcResourceView.refresh();
                yield pvcResourceView;
            }
            case "StorageClasses" -> {
                if (storageClassesResourceView == null) {
                    storageClassesResourceView = new StorageClassesResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                storageClassesResourceView.refresh();
                yield storageClassesResourceView;
            }
            case "Deployments" -> {
                if (deploymentsView == null) {
                    deploymentsView = new DeploymentsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                deploymentsView.refresh();
                yield deploymentsView;
            }
            case "StatefulSets" -> {
                if (statefulSetsResourceView == null) {
                    statefulSetsResourceView = new StatefulSetsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                statefulSetsResourceView.refresh();
                yield statefulSetsResourceView;
            }
            case "DaemonSets" -> {
                if (daemonSetsResourceView == null) {
                    daemonSetsResourceView = new DaemonSetsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                daemonSetsResourceView.refresh();
                yield daemonSetsResourceView;
            }
            case "Jobs" -> {
                if (jobsResourceView == null) {
                    jobsResourceView = new JobsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                jobsResourceView.refresh();
                yield jobsResourceView;
            }
            case "CronJobs" -> {
                if (cronJobsResourceView == null) {
                    cronJobsResourceView = new CronJobsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                cronJobsResourceView.refresh();
                yield cronJobsResourceView;
            }
            // Clusters and Settings share the cluster management view. It can open the wizard, and
            // it can start a full workspace reload through refreshClusterManagement.
            case "Clusters", "Settings" -> {
                if (clustersResourceView == null) {
                    clustersResourceView = new ClustersResourceView(clusterInventoryService, this::getContext, this::openClusterWizard, this::refreshClusterManagement);
                }
                clustersResourceView.refresh();
                yield clustersResourceView;
            }
            case "AuditLog" -> {
                if (auditLogResourceView == null) {
                    auditLogResourceView = new AuditLogResourceView();
                }
                auditLogResourceView.refresh();
                yield auditLogResourceView;
            }
            // The container views below use only the container runtime and the log. The images
            // view is the exception: it also gets kubectl access and the context and namespace
            // suppliers.
            case "DockerContainers" -> {
                if (dockerContainersResourceView == null) {
                    dockerContainersResourceView = new DockerContainersResourceView(containerRuntime, log);
                }
                dockerContainersResourceView.refresh();
                yield dockerContainersResourceView;
            }
            case "DockerImages" -> {
                if (dockerImagesResourceView == null) {
                    dockerImagesResourceView = new DockerImagesResourceView(containerRuntime, kubectlFacade, log, this::getContext, this::getNamespace);
                }
                dockerImagesResourceView.refresh();
                yield dockerImagesResourceView;
            }
            case "DockerBuilds" -> {
                if (containerBuildsResourceView == null) {
                    containerBuildsResourceView = new ContainerBuildsResourceView(containerRuntime, log);
                }
                containerBuildsResourceView.refresh();
                yield containerBuildsResourceView;
            }
            case "DockerVolumes" -> {
                if (dockerVolumesResourceView == null) {
                    dockerVolumesResourceView = new DockerVolumesResourceView(containerRuntime, log);
                }
                dockerVolumesResourceView.refresh();
                yield dockerVolumesResourceView;
            }
            case "DockerNetworks" -> {
                if (dockerNetworksResourceView == null) {
                    dockerNetworksResourceView = new DockerNetworksResourceView(containerRuntime, log);
                }
                dockerNetworksResourceView.refresh();
                yield dockerNetworksResourceView;
            }
            case "DockerHub" -> {
                if (dockerHubResourceView == null) {
                    dockerHubResourceView = new DockerHubResourceView(containerRuntime, log);
                }
                dockerHubResourceView.refresh();
                yield dockerHubResourceView;
            }
            case "CRDs" -> {
                if (crdResourceView == null) {
                    crdResourceView = new CrdResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
                }
                crdResourceView.refresh();
                yield crdResourceView;
            }
            default -> new ComingSoonView(route);
        };

        // A view is wired and added only the first time it is shown. Later shows only change its
        // visibility, so listeners are not attached twice.
        if (!contentArea.getChildren().contains(view)) {
            wireView(view);
            contentArea.getChildren().add(view);
        }
        // Exactly one child ends up visible and managed. Unmanaged children take no space in the
        // StackPane layout.
        for (javafx.scene.Node child : contentArea.getChildren()) {
            boolean active = (child == view);
            child.setVisible(active);
            child.setManaged(active);
        }
        if (view == homeDashboardView) homeDashboardView.refresh();
        sideNav.select(resolvedRoute);

        // The filter is applied on a later pulse, after the view has been refreshed and shown. The
        // local copy is needed because targetFilter is assigned after its declaration, so it is
        // not effectively final for the lambda.
        if (targetFilter != null && view instanceof ResourceListView<?> rlv) {
            String filterToApply = targetFilter;
            Platform.runLater(() -> rlv.setStatusFilter(filterToApply));
        }

        // The load animations are skipped on the no-cluster page, which has no cluster data
        // loading.
        if (!"NoClusterConfigured".equals(resolvedRoute)) {
            sideNav.playBrandLoadWave(Duration.millis(180));
            topBar.playRouteLoadWave(Duration.millis(180), Duration.ZERO);
        }
        updateTopBarUtilities();

        // The command is run on a later pulse, so the terminal view just added and shown exists
        // before it executes. The lambda checks the field again when it runs.
        if (route != null && (route.startsWith("Terminal:") || route.startsWith("terminal:"))) {
            String command = route.substring(route.indexOf(':') + 1).trim();
            if (!command.isBlank()) {
                Platform.runLater(() -> {
                    if (terminalWorkspaceView != null) {
                        terminalWorkspaceView.executeCommand(command);
                    }
                });
            }
        }
    }

    /**
     * Only the first visible child that is a resource list gets the filter. A null or blank
     * filter, or a visible view of another type, sets nothing.
     */
    private void applyStatusFilterToActive(String filter) {
        if (filter == null || filter.isBlank()) return;
        for (javafx.scene.Node child : contentArea.getChildren()) {
            if (child.isVisible() && child instanceof ResourceListView<?> rlv) {
                Platform.runLater(() -> rlv.setStatusFilter(filter));
                break;
            }
        }
    }

    /**
     * Only resource lists get a navigate callback here. Other views that navigate receive show
     * through their constructors.
     */
    private void wireView(Node view) {
        if (view instanceof ResourceListView<?> resourceListView) {
            resourceListView.setOnNavigate(this::show);
        }
    }

    /**
     * Plays the load waves, then refreshes whichever cached view is the first visible child,
     * matched by identity. The loop breaks after that first visible node, and a child that matches
     * no field is left as it is.
     */
    private void refreshActive() {
        if (topBar != null) {
            topBar.playRouteLoadWave(Duration.millis(260), Duration.ZERO);
        }
        if (sideNav != null) {
            sideNav.playBrandLoadWave(Duration.millis(260));
        }
        for (javafx.scene.Node node : contentArea.getChildren()) {
            if (!node.isVisible()) continue;
            if (node == homeDashboardView) homeDashboardView.refresh();
            if (node == aiAssistantView) aiAssistantView.refresh();
            if (node == podsResourceView) podsResourceView.refresh();
            if (node == ingressResourceView) ingressResourceView.refresh();
            if (node == endpointsResourceView) endpointsResourceView.refresh();
            if (node == eventsResourceView) eventsResourceView.refresh();
            if (node == nodesResourceView) nodesResourceView.refresh();
            if (node == namespacesResourceView) namespacesResourceView.refresh();
            if (node == portForwardsResourceView) portForwardsResourceView.refresh();
            if (node == servicesView) servicesView.refresh();
            if (node == topologyResourceView) topologyResourceView.refresh();
            if (node == secretsResourceView) secretsResourceView.refresh();
            if (node == serviceAccountsResourceView) serviceAccountsResourceView.refresh();
            if (node == configMapsResourceView) configMapsResourceView.refresh();
            if (node == deploymentsView) deploymentsView.refresh();
            if (node == statefulSetsResourceView) statefulSetsResourceView.refresh();
            if (node == daemonSetsResourceView) daemonSetsResourceView.refresh();
            if (node == jobsResourceView) jobsResourceView.refresh();
            if (node == cronJobsResourceView) cronJobsResourceView.refresh();
            if (node == dockerContainersResourceView) dockerContainersResourceView.refresh();
            if (node == dockerImagesResourceView) dockerImagesResourceView.refresh();
            if (node == containerBuildsResourceView) containerBuildsResourceView.refresh();
            if (node == dockerVolumesResourceView) dockerVolumesResourceView.refresh();
            if (node == dockerNetworksResourceView) dockerNetworksResourceView.refresh();
            if (node == dockerHubResourceView) dockerHubResourceView.refresh();
            if (node == clustersResourceView) clustersResourceView.refresh();
            if (node == auditLogResourceView) auditLogResourceView.refresh();
            if (node == helmResourceView) helmResourceView.refresh();
            if (node == helmAppsView) helmAppsView.refresh();
            if (node == pvcResourceView) pvcResourceView.refresh();
            if (node == storageClassesResourceView) storageClassesResourceView.refresh();
            if (node == crdResourceView) crdResourceView.refresh();
            break;
        }
    }

    // ─── Data loading ─────────────────────────────────────────────────────────

    private void loadNamespaces() {
        // Without a context and a cached server entry, the namespace list, its spinner and the
        // cluster alert are cleared, and kubectl is not called.
        if (!hasReadyClusterWorkspace()) {
            topBar.setAvailableNamespaces(List.of());
            topBar.setNamespacesLoading(false);
            topBar.setClusterAlert(null);
            updateTopBarUtilities();
            return;
        }
        topBar.setNamespacesLoading(true);
        // Success and failure both switch back to the FX thread before touching the top bar, and
        // a reply for a context that is no longer current is dropped. A failure shows an empty
        // namespace list with no error message.
        String context = currentContext;
        kubectl.listNamespaces(context)
                .thenAccept(list -> Platform.runLater(() -> {
                    if (!Objects.equals(context, currentContext)) {
                        return;
                    }
                    topBar.setAvailableNamespaces(list);
                    topBar.setNamespacesLoading(false);
                    updateTopBarUtilities();
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (!Objects.equals(context, currentContext)) {
                            return;
                        }
                        topBar.setAvailableNamespaces(List.of());
                        topBar.setNamespacesLoading(false);
                        updateTopBarUtilities();
                    });
                    return null;
                });
    }

    private void loadContexts() {
        loadContexts(null);
    }

    /**
     * List contexts, ask kubectl for its current one and choose the selection, then on the FX
     * thread publish the list, set or clear the context, reload namespaces and maybe reroute.
     * onFinished runs last and only on success. On failure the reload flag and overlay are cleared
     * here instead, so a failed reload never leaves the overlay up.
     */
    private void loadContexts(Runnable onFinished) {
        topBar.setContextsLoading(true);
        kubectl.listContexts()
                .thenCompose(contexts -> kubectl.currentContext()
                        .thenCompose(current -> resolveContextAfterReload(contexts, current))
                        .thenApply(selected -> new ContextReloadState(contexts, selected)))
                .thenAccept(state -> Platform.runLater(() -> {
                    topBar.setAvailableContexts(state.contexts());
                    // The selection must be one of the listed contexts. Otherwise the context is
                    // cleared, which marks the workspace as not ready.
                    if (state.selectedContext() != null && state.contexts().contains(state.selectedContext())) {
                        setContext(state.selectedContext());
                        topBar.setSelectedContext(state.selectedContext());
                    } else {
                        // Clear the context rather than keep a stale one.
                        setContext(null);
                    }
                    loadNamespaces();
                    topBar.setContextsLoading(false);
                    updateTopBarUtilities();
                    // Outside a workspace reload, cluster-dependent pages are rerouted. Without a
                    // ready workspace they go to NoClusterConfigured; Home stays Home; the
                    // no-cluster page moves to the Kubernetes dashboard; other Kubernetes pages
                    // are shown again, which uses the same-route path and refreshes them.
                    if (!workspaceReloadInProgress
                            && ("Home".equals(currentRoute)
                            || isKubernetesRoute(currentRoute)
                            || "NoClusterConfigured".equals(currentRoute))) {
                        boolean ready = hasReadyClusterWorkspace();
                        show(!ready
                                ? "NoClusterConfigured"
                                : "Home".equals(currentRoute)
                                ? "Home"
                                : "NoClusterConfigured".equals(currentRoute) ? "KubernetesDashboard" : currentRoute);
                    }
                    if (onFinished != null) {
                        onFinished.run();
                    }
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        topBar.setAvailableContexts(List.of());
                        setContext(null);
                        topBar.setContextsLoading(false);
                        topBar.setNamespacesLoading(false);
                        // Clears the reload flag and the overlay here, because onFinished never
                        // runs on this failure path.
                        workspaceReloadInProgress = false;
                        updateTopBarUtilities();
                        hideWorkspaceReloadOverlay();
                        NoticeDialog.show("Cluster Refresh Failed",
                                "Unable to refresh cluster contexts.\n\n" + ex.getMessage());
                    });
                    return null;
                });
    }

    /**
     * Keeps kubectl's current context if it is listed. With no contexts the result is null.
     * Otherwise kubectl is switched to the first listed context, and handle maps both success and
     * failure of that switch to the same name, so a failed switch still selects it in the studio.
     */
    private CompletableFuture<String> resolveContextAfterReload(List<String> contexts, String current) {
        if (current != null && contexts.contains(current)) {
            return CompletableFuture.completedFuture(current);
        }
        if (contexts == null || contexts.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        String fallback = contexts.get(0);
        return kubectl.useContext(fallback)
                .handle((code, error) -> fallback);
    }

    /**
     * Carries the full context list and the chosen context together through the future chain into
     * the FX callback.
     */
    private record ContextReloadState(List<String> contexts, String selectedContext) {
    }

    // ─── Getters ──────────────────────────────────────────────────────────────

    private String getContext() {
        // Views hold this method as a supplier, so each call returns the context active at that
        // moment.
        return currentContext;
    }

    /**
     * Read from the top bar at each call, not from currentNamespace, so views follow the combo box
     * selection.
     */
    private String getNamespace() {
        return topBar.getSelectedNamespace(); // null = all namespaces
    }

    /**
     * Sets the workspace title and subtitle, the view label, and whether the cluster controls are
     * visible. Home, under its own name or an alias that resolves to it, is checked first; after
     * that, the no-cluster page and then the workspace of the resolved route decide, and Platform
     * is the fallback.
     */
    private void configureWorkspace(String route, String resolvedRoute) {
        if ("Home".equals(route) || "Home".equals(resolvedRoute)) {
            if ("NoClusterConfigured".equals(resolvedRoute)) {
                topBar.setWorkspace("Home", "Create and connect your first Kubernetes environment");
                topBar.setView("Home", null);
                topBar.setKubernetesControlsVisible(false);
            } else {
                topBar.setWorkspace("Home", "Cluster overview and runtime health");
                topBar.setView("Home", null);
                topBar.setKubernetesControlsVisible(true);
            }
            return;
        }
        if ("NoClusterConfigured".equals(resolvedRoute)) {
            topBar.setWorkspace("Kubernetes", "Cluster runtime, traffic, and configuration management");
            topBar.setView("No cluster configured", null);
            topBar.setKubernetesControlsVisible(false);
            return;
        }
        // Routes that belong to neither the container nor the Kubernetes workspace fall through to
        // the Platform labels below.
        ShellNavigation.Workspace workspace = ShellNavigation.workspaceOf(resolvedRoute);
        if (workspace == ShellNavigation.Workspace.CONTAINERS) {
            topBar.setWorkspace("Containers", "Runtime fleet, images, and delivery workflows");
            topBar.setView(ShellNavigation.titleOf(resolvedRoute), null);
            topBar.setKubernetesControlsVisible(false);
            return;
        }
        if (workspace == ShellNavigation.Workspace.KUBERNETES) {
            topBar.setWorkspace("Kubernetes", "Cluster runtime, traffic, and configuration management");
            topBar.setView(ShellNavigation.titleOf(resolvedRoute), null);
            topBar.setKubernetesControlsVisible(true);
            return;
        }
        topBar.setWorkspace("Platform", "Local runtimes and studio configuration");
        topBar.setView(ShellNavigation.titleOf(resolvedRoute), null);
        topBar.setKubernetesControlsVisible(false);
    }

    /**
     * The settings button depends on the current workspace: Kubernetes pages open cluster
     * management, container pages open the DockerHub view, and any other page shows a notice
     * dialog.
     */
    private void openWorkspaceSettings() {
        String resolvedRoute = resolveRoute(currentRoute);
        ShellNavigation.Workspace workspace = ShellNavigation.workspaceOf(resolvedRoute);
        if (workspace == ShellNavigation.Workspace.KUBERNETES) {
            show("Clusters");
            return;
        }
        if (workspace == ShellNavigation.Workspace.CONTAINERS) {
            show("DockerHub");
            return;
        }
        NoticeDialog.show("Application Settings",
                "Application settings will open here in a dedicated popup. The full settings design will be refined later.");
    }

    /**
     * Loads the cluster inventory asynchronously and opens the switcher on the FX thread. Picking
     * a context sets it, updates the top bar and namespaces, and opens the dashboard only from
     * pages that are neither Kubernetes pages nor Home. The other two callbacks reload contexts
     * and open cluster management, and a failed inventory load only shows a toast.
     */
    private void openContextSwitcher() {
        clusterInventoryService.listClusters()
                .thenAccept(clusters -> Platform.runLater(() -> {
                    ClusterContextSwitcherDialog.show(clusters, currentContext,
                            newContext -> {
                                // Computed before setContext overwrites currentContext, so the
                                // toast can tell a reselection from a real switch.
                                boolean isSame = equalsNormalized(currentContext, newContext);
                                setContext(newContext);
                                if (topBar != null) {
                                    topBar.setSelectedContext(newContext);
                                }
                                loadNamespaces();
                                if (!isKubernetesRoute(currentRoute)
                                        && !"Home".equals(currentRoute)) {
                                    show("KubernetesDashboard");
                                }
                                if (isSame) {
                                    Toast.show("Active context: " + newContext);
                                } else {
                                    Toast.show("Switched context to: " + newContext);
                                }
                            },
                            this::loadContexts,
                            () -> show("Clusters"));
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load clusters for context switcher."));
                    return null;
                });
    }

    private void openUserProfile() {
        // Passes the current context and namespace values. onProfileUpdated then refreshes the top
        // bar profile.
        UserProfileDialog.show(stage, currentContext, currentNamespace, this::onProfileUpdated);
    }

    private void onProfileUpdated() {
        updateTopBarUtilities();
    }

    /**
     * Maps a raw route to a view key. "KubernetesDashboard" gives Home with a ready workspace, and
     * NoClusterConfigured otherwise. "terminal:ls" gives Terminal. "Pods:Failed" gives Pods, or
     * NoClusterConfigured when the workspace is not ready. A route outside the Kubernetes
     * workspace, such as "DockerImages", is returned unchanged.
     */
    private String resolveRoute(String route) {
        if ("Home".equals(route) || "Dashboard".equals(route)
                || "KubernetesDashboard".equals(route)
                || "ContainersDashboard".equals(route)) {
            return hasReadyClusterWorkspace() ? "Home" : "NoClusterConfigured";
        }
        if (route != null && (route.startsWith("Terminal:") || route.startsWith("terminal:"))) {
            return "Terminal";
        }
        // Drill-through uses "Page:statusFilter" (e.g. "Pods:CrashLoopBackOff").
        // Split the page route so the correct view opens — and validate that page
        // route against Kubernetes readiness, not the whole "Page:filter" string.
        if (route != null && route.contains(":")
                && !route.startsWith("Terminal:") && !route.startsWith("terminal:")) {
            // Only the part before the first colon is checked, so "Pods:Failed" is judged as
            // "Pods".
            String base = route.substring(0, route.indexOf(':')).trim();
            if (isKubernetesRoute(base) && !hasReadyClusterWorkspace()) {
                return "NoClusterConfigured";
            }
            return base;
        }
        if (isKubernetesRoute(route) && !hasReadyClusterWorkspace()) {
            return "NoClusterConfigured";
        }
        return route;
    }

    /**
     * Rebuilds the theme flag, the notification list, the cluster status and the profile. The
     * profile comes from the setup wizard's saved config. Any exception there, including a cast
     * failure on the email or role values, is swallowed and leaves the profile as it was.
     */
    private void updateTopBarUtilities() {
        // The dark state is read back from the scene root's style class, the same place enableDark
        // and toggleTheme use, so the indicator cannot drift from the theme in effect.
        topBar.setDarkMode(stage.getScene() != null && stage.getScene().getRoot().getStyleClass().contains("dark"));
        topBar.setNotifications(buildNotifications());
        refreshClusterStatusAlert();
        try {
            java.util.Map<String, Object> config = new SetupWizard().loadConfigIfExists();
            String email = (String) config.get("userEmail");
            String role = (String) config.get("userRole");
            topBar.setUserProfile(email, role, currentContext);
        } catch (Exception ignored) {
        }
    }

    /**
     * Captures the context first, and each asynchronous result is applied only if that context is
     * still the current one. The probe is skipped, and No Cluster is shown, when there is no
     * context, during a reload, on the no-cluster page, or on pages outside the Kubernetes
     * workspace other than Home.
     */
    private void refreshClusterStatusAlert() {
        String context = currentContext;
        String resolvedRoute = resolveRoute(currentRoute);
        // && binds tighter than ||, so the last clause reads "not a Kubernetes page and not Home".
        if (context == null || context.isBlank() || workspaceReloadInProgress
                || "NoClusterConfigured".equals(resolvedRoute)
                || ShellNavigation.workspaceOf(resolvedRoute) != ShellNavigation.Workspace.KUBERNETES
                        && !"Home".equals(resolvedRoute)) {
            topBar.setClusterAlert(null);
            topBar.setClusterHealth(false, "No Cluster");
            return;
        }
        kubectl.connectionState(context)
                .thenAccept(state -> {
                    if (Objects.equals(context, currentContext)) {
                        if (state.reachable()) {
                            // A reachable cluster triggers a second call for the version. The
                            // label is "k8s " followed by that value, or Connected when the value
                            // is null, blank or "--". If the version call fails, the cluster is
                            // still shown as connected.
                            kubectl.version(context).thenAccept(ver -> {
                                if (Objects.equals(context, currentContext)) {
                                    String shortVer = ver == null || ver.isBlank() || ver.equals("--") ? "Connected" : "k8s " + ver;
                                    Platform.runLater(() -> {
                                        topBar.setClusterAlert(null);
                                        topBar.setClusterHealth(true, shortVer);
                                    });
                                }
                            }).exceptionally(ex -> {
                                Platform.runLater(() -> {
                                    topBar.setClusterAlert(null);
                                    topBar.setClusterHealth(true, "Connected");
                                });
                                return null;
                            });
                        } else {
                            // Unreachable clusters raise the "Cluster down" alert and mark the
                            // health indicator as disconnected.
                            Platform.runLater(() -> {
                                topBar.setClusterAlert("Cluster down");
                                topBar.setClusterHealth(false, "Disconnected");
                            });
                        }
                    }
                })
                .exceptionally(ex -> {
                    // A failed probe also counts as down, but the context is checked again on the
                    // FX thread before the alert is shown.
                    Platform.runLater(() -> {
                        if (java.util.Objects.equals(context, currentContext)) {
                            topBar.setClusterAlert("Cluster down");
                            topBar.setClusterHealth(false, "Disconnected");
                        }
                    });
                    return null;
                });
    }

    /**
     * Converts every stored notification, read or unread, on each call. The list is rebuilt from
     * scratch, not updated in place.
     */
    private java.util.List<TopBar.NotificationItem> buildNotifications() {
        return notificationService.listAll()
                .stream()
                .map(this::toNotificationItem)
                .toList();
    }

    /**
     * The unread flag is the inverse of read. The read and unread callbacks change the service and
     * then rebuild the top bar, and activating the item opens it.
     */
    private TopBar.NotificationItem toNotificationItem(StudioNotification notification) {
        return new TopBar.NotificationItem(
                notification.id(),
                notification.title(),
                notification.message(),
                toneFor(notification),
                !notification.read(),
                notification.kind(),
                notification.version(),
                notification.createdAt(),
                id -> {
                    notificationService.markRead(id);
                    updateTopBarUtilities();
                },
                id -> {
                    notificationService.markUnread(id);
                    updateTopBarUtilities();
                },
                () -> openNotification(notification));
    }

    /**
     * Groups by substrings of the lowercased kind, and the first match wins. "PodCrash" gives
     * CLUSTER EVENT and "cert-expiry" gives SECURITY. A null or blank kind becomes "-", matches
     * nothing and gives NOTICE.
     */
    private String categoryFor(StudioNotification notification) {
        String kind = safeValue(notification.kind()).toLowerCase();
        if (kind.contains("pod") || kind.contains("crash") || kind.contains("node") || kind.contains("cluster")) {
            return "CLUSTER EVENT";
        }
        if (kind.contains("cert") || kind.contains("sec") || kind.contains("auth")) {
            return "SECURITY";
        }
        if (kind.contains("release")) {
            return "RELEASE";
        }
        if (kind.contains("feature")) {
            return "FEATURE";
        }
        return "NOTICE";
    }

    /**
     * Same first-match rule: a kind such as "crash-warning" gives ERROR, because error and crash
     * are tested before warning. Unknown or missing kinds give INFO.
     */
    private TopBar.NotificationTone toneFor(StudioNotification notification) {
        String kind = safeValue(notification.kind()).toLowerCase();
        if (kind.contains("error") || kind.contains("crash")) {
            return TopBar.NotificationTone.ERROR;
        }
        if (kind.contains("warning")) {
            return TopBar.NotificationTone.WARNING;
        }
        if (kind.contains("release") || kind.contains("success")) {
            return TopBar.NotificationTone.SUCCESS;
        }
        return TopBar.NotificationTone.INFO;
    }

    /**
     * Marks an unread notification as read, then picks a page from substrings in the kind or the
     * id: pod opens Pods, node opens Nodes, cert opens Ingress. The detail dialog always opens
     * afterwards; other kinds only open the dialog.
     */
    private void openNotification(StudioNotification notification) {
        if (!notification.read()) {
            notificationService.markRead(notification.id());
            updateTopBarUtilities();
        }

        String kind = safeValue(notification.kind()).toLowerCase();
        if (kind.contains("pod") || notification.id().contains("pod")) {
            show("Pods");
        } else if (kind.contains("node") || notification.id().contains("node")) {
            show("Nodes");
        } else if (kind.contains("cert") || notification.id().contains("cert")) {
            show("Ingress");
        }

        StudioNotificationDialog.show(notification);
    }

    /**
     * Reads the current theme from the scene root's classes and flips it. updateTopBarUtilities
     * then mirrors the new state in the top bar toggle.
     */
    private void toggleTheme() {
        Scene sc = stage.getScene();
        boolean toDark = !sc.getRoot().getStyleClass().contains("dark");
        enableDark(sc, toDark);
        recordStudioAction("TOGGLE", "Theme", toDark ? "Dark" : "Light", "Switched theme to " + (toDark ? "Dark" : "Light"), null);
        updateTopBarUtilities();
    }

    private boolean isContainerRoute(String route) {
        return ShellNavigation.isWorkspaceRoute(route, ShellNavigation.Workspace.CONTAINERS);
    }

    private boolean isKubernetesRoute(String route) {
        return ShellNavigation.isWorkspaceRoute(route, ShellNavigation.Workspace.KUBERNETES);
    }


    /**
     * Static and volatile, so it can be set from any thread before an instance exists. The next
     * show() consumes and resets it, which skips exactly one sign-in prompt.
     */
    private static volatile boolean suppressStartupSsoOnce = false;
    /**
     * First assigned in the constructor with the shell container. openCommandPalette creates one
     * on the stage only if it is still null.
     */
    private CommandPaletteDialog commandPalette;

    public static void suppressStartupSsoPromptOnce() {
        suppressStartupSsoOnce = true;
    }

    /**
     * Shows the stage, then on the next pulse either consumes the one-time suppression flag or
     * checks the stored SSO session. The sign-in dialog opens when there is no session, or when
     * its access token is null or blank.
     */
    public void show() {
        stage.show();
        Platform.runLater(() -> {
            if (suppressStartupSsoOnce) {
                suppressStartupSsoOnce = false;
                return;
            }
            AuthentikPkceAuthService.SsoSession session = AuthentikPkceAuthService.getInstance().loadSession();
            if (session == null || session.accessToken() == null || session.accessToken().isBlank()) {
                openSsoAuthDialog();
            }
        });
    }

    /**
     * Opens the sign-in dialog modally, owned by the stage. The callback refreshes the top bar
     * profile and, if the assistant view exists, the assistant.
     */
    public void openSsoAuthDialog() {
        JalvezoSsoAuthDialog.showAndWait(stage, () -> {
            onProfileUpdated();
            if (aiAssistantView != null) {
                aiAssistantView.refresh();
            }
        });
    }

    private void openClusterWizard() {
        openClusterWizard(null);
    }

    /**
     * When the wizard completes, the new context and cluster name are stored, then the workspace
     * reloads and lands on Clusters. The wizard is owned by the main stage and always uses dark
     * styling, whatever the current theme.
     */
    private void openClusterWizard(KubeServerConfig.Provider preferredProvider) {
        ServerWizard wizard = new ServerWizard(log, (newCtx, clusterName) -> {
            rememberServer(newCtx, clusterName);
            setContext(newCtx);
            // Replaces the name that setContext derived with the one the wizard reports.
            currentClusterName = clusterName;
            reloadWorkspaceAfterClusterChange("Preparing cluster workspace…", "Clusters");
        }, preferredProvider);
        wizard.initOwner(stage);
        wizard.syncDarkMode(true);
        wizard.show();
    }

    /**
     * Starts an asynchronous reload with no preferred route. The cluster view refresh below runs
     * at once, before that reload has finished.
     */
    private void refreshClusterManagement() {
        reloadWorkspaceAfterClusterChange("Refreshing cluster workspace…", null);
        if (clustersResourceView != null) {
            clustersResourceView.refresh();
        }
    }

    /**
     * Records whether a cluster existed, sets the reload flag so loadContexts does not reroute,
     * and shows the overlay. After the contexts reload, the next page is chosen: Home if no
     * cluster is left, else the preferred route, else Home for cluster-dependent pages, else the
     * same page. The flag is cleared only after that final show.
     */
    private void reloadWorkspaceAfterClusterChange(String overlayMessage, String preferredRoute) {
        boolean hadClusterBefore = hasConfiguredCluster();
        workspaceReloadInProgress = true;
        showWorkspaceReloadOverlay(overlayMessage);
        loadContexts(() -> {
            String nextRoute;
            if (!hasConfiguredCluster()) {
                nextRoute = "Home";
            } else if (preferredRoute != null && !preferredRoute.isBlank()) {
                nextRoute = preferredRoute;
            } else if ("NoClusterConfigured".equals(currentRoute)
                    || "Home".equals(currentRoute)
                    || isKubernetesRoute(currentRoute)) {
                nextRoute = "Home";
            } else {
                nextRoute = currentRoute;
            }
            show(nextRoute);
            // The toast appears only when a context existed before the reload and none exists
            // after it.
            if (hadClusterBefore && !hasConfiguredCluster()) {
                Toast.show("Cluster deleted. Returning to cluster setup.");
            }
            workspaceReloadInProgress = false;
            hideWorkspaceReloadOverlay();
        });
    }

    /**
     * Ready means a non-blank context and at least one cached server entry. Readiness gates
     * Kubernetes routes and cluster palette entries.
     */
    private boolean hasReadyClusterWorkspace() {
        return hasConfiguredCluster() && hasCachedServers();
    }

    private boolean hasConfiguredCluster() {
        return currentContext != null && !currentContext.isBlank();
    }

    /**
     * True when the servers folder under the user's home .jalvezo-studio folder has any entry, or
     * when servers.json there is a regular file larger than 4 bytes. Any exception while checking
     * gives false.
     */
    private boolean hasCachedServers() {
        try {
            Path serversDir = Paths.get(System.getProperty("user.home"), ".jalvezo-studio", "servers");
            if (Files.isDirectory(serversDir)) {
                // try-with-resources closes the directory stream, and findAny stops after the
                // first entry.
                try (Stream<Path> stream = Files.list(serversDir)) {
                    if (stream.findAny().isPresent()) {
                        return true;
                    }
                }
            }
            Path serversJson = Paths.get(System.getProperty("user.home"), ".jalvezo-studio", "servers.json");
            return Files.isRegularFile(serversJson) && Files.size(serversJson) > 4L;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Records a server the wizard created as one file in the servers folder that hasCachedServers
     * reads, named after its context. A failure is only logged; the context is still switched.
     */
    private void rememberServer(String context, String clusterName) {
        try {
            Path serversDir = Paths.get(System.getProperty("user.home"), ".jalvezo-studio", "servers");
            Files.createDirectories(serversDir);
            java.util.Map<String, String> entry = new java.util.LinkedHashMap<>();
            entry.put("context", context);
            entry.put("name", clusterName);
            new com.fasterxml.jackson.databind.ObjectMapper()
                    .writeValue(serversDir.resolve(context.replaceAll("[^A-Za-z0-9._-]", "_") + ".json").toFile(), entry);
        } catch (Exception e) {
            log.accept("[Clusters] Could not record server " + context + ": " + e.getMessage());
        }
    }

    private void recordStudioAction(String action, String resourceType, String resourceName, String summary, String command) {
        // Intentionally a no-op.
    }

    /**
     * A null or blank namespace is shown as "All namespaces".
     */
    private String displayNamespace(String namespace) {
        return namespace != null && !namespace.isBlank() ? namespace : "All namespaces";
    }

    /**
     * Trims non-blank text. Null and blank both become "-", so they compare equal to each other.
     */
    private String safeValue(String value) {
        return value != null && !value.isBlank() ? value.trim() : "-";
    }

    /**
     * Equality after trimming, with null treated like blank: " a " equals "a" and null equals "",
     * but "A" does not equal "a".
     */
    private boolean equalsNormalized(String left, String right) {
        return safeValue(left).equals(safeValue(right));
    }

    /**
     * Builds the item list again on every open, so contexts, namespaces and readiness reflect the
     * current state. Context, namespace and resource entries appear only with a ready workspace;
     * without one, a single create-cluster action replaces them. Docker, account, terminal, theme,
     * sidebar and support entries are always added.
     */
    private void openCommandPalette() {
        if (commandPalette == null) {
            commandPalette = new CommandPaletteDialog(stage);
        }

        java.util.List<CommandPaletteDialog.PaletteItem> items = new ArrayList<>();
        boolean clusterReady = hasReadyClusterWorkspace();

        if (!clusterReady) {
            items.add(new CommandPaletteDialog.PaletteItem(
                    "Create Kubernetes Cluster",
                    "Provision a new local Kubernetes cluster (K3d, Minikube, or kind)",
                    "Action",
                    Feather.PLUS_CIRCLE,
                    "#0284c7",
                    this::openClusterWizard));
        } else {
            // 1. Kubernetes Cluster Contexts
            java.util.List<String> contexts = topBar.getAvailableContexts();
            // Context items come from the list the top bar last received. Choosing one selects it
            // in the top bar, updates state, reloads namespaces and opens the dashboard.
            if (contexts != null) {
                for (String c : contexts) {
                    boolean isCurrent = java.util.Objects.equals(c, currentContext);
                    items.add(new CommandPaletteDialog.PaletteItem(
                            "Context: " + c,
                            isCurrent ? "Active cluster context" : "Switch cluster context to " + c,
                            "Cluster",
                            Feather.GLOBE,
                            isCurrent ? "#22c55e" : "#3b82f6",
                            () -> {
                                topBar.setSelectedContext(c);
                                setContext(c);
                                loadNamespaces();
                                show("KubernetesDashboard");
                            }));
                }
            }

            // 2. Kubernetes Namespaces
            java.util.List<String> namespaces = topBar.getAvailableNamespaces();
            if (namespaces != null) {
                for (String nsItem : namespaces) {
                    // The all-namespaces label maps to null, the value currentNamespace uses for
                    // all namespaces, so isCurrent also works for that entry.
                    String normalized = "All namespaces".equals(nsItem) ? null : nsItem;
                    boolean isCurrent = java.util.Objects.equals(normalized, currentNamespace);
                    items.add(new CommandPaletteDialog.PaletteItem(
                            "Namespace: " + nsItem,
                            isCurrent ? "Active namespace" : "Switch namespace to " + nsItem,
                            "Namespace",
                            Feather.LAYERS,
                            "#06b6d4",
                            () -> {
                                // The studio state is set first, then the top bar selection, then
                                // the top bar utilities and the visible view are refreshed.
                                currentNamespace = normalized;
                                topBar.setSelectedNamespace(nsItem);
                                updateTopBarUtilities();
                                refreshActive();
                            }));
                }
            }

            // 3. Kubernetes Resource Views
            items.add(new CommandPaletteDialog.PaletteItem("Network & Workload Topology",
                    "View interactive 4-stage topology graph",
                    "View", FontAwesomeSolid.PROJECT_DIAGRAM, "#8b5cf6", () -> show("Topology")));
            // The resource entries navigate through show, so they go through the same readiness
            // check and tab handling as the side nav.
            items.add(new CommandPaletteDialog.PaletteItem("Pods",
                    "Workloads pod runtime & AI remediation",
                    "View", FontAwesomeSolid.CUBE, "#10b981", () -> show("Pods")));
            items.add(new CommandPaletteDialog.PaletteItem("Deployments",
                    "Workload deployment controller",
                    "View", FontAwesomeSolid.LAYER_GROUP, "#10b981", () -> show("Deployments")));
            items.add(new CommandPaletteDialog.PaletteItem("Services",
                    "Traffic and service networking",
                    "View", FontAwesomeSolid.SHARE_ALT, "#3b82f6", () -> show("Services")));
            items.add(new CommandPaletteDialog.PaletteItem("Ingress",
                    "Ingress traffic routes and controllers",
                    "View", FontAwesomeSolid.ETHERNET, "#8b5cf6", () -> show("Ingress")));
            items.add(new CommandPaletteDialog.PaletteItem("Endpoints",
                    "Service network target endpoints",
                    "View", FontAwesomeSolid.CROSSHAIRS, "#06b6d4", () -> show("Endpoints")));
            items.add(new CommandPaletteDialog.PaletteItem("ConfigMaps",
                    "Cluster configuration maps",
                    "View", FontAwesomeSolid.FILE_CODE, "#eab308", () -> show("ConfigMaps")));
            items.add(new CommandPaletteDialog.PaletteItem("Secrets",
                    "Secure credentials and certificates",
                    "View", FontAwesomeSolid.KEY, "#ef4444", () -> show("Secrets")));
            items.add(new CommandPaletteDialog.PaletteItem("Nodes",
                    "Cluster compute nodes and resources",
                    "View", FontAwesomeSolid.SERVER, "#64748b", () -> show("Nodes")));
            items.add(new CommandPaletteDialog.PaletteItem("Events",
                    "Cluster-wide events and warning alerts",
                    "View", FontAwesomeSolid.BELL, "#f59e0b", () -> show("Events")));
            items.add(new CommandPaletteDialog.PaletteItem("Helm Releases",
                    "Installed charts and marketplace",
                    "View", FontAwesomeSolid.PARACHUTE_BOX, "#f97316", () -> show("HelmReleases")));
            items.add(new CommandPaletteDialog.PaletteItem("Helm Store",
                "Browse and install cloud-native applications and Helm charts",
                "View", FontAwesomeSolid.STORE, "#f97316", () -> show("HelmStore")));
        }

        // 4. Docker Views
        items.add(new CommandPaletteDialog.PaletteItem("Docker Containers",
                "Local container runtime fleet",
                "View", FontAwesomeSolid.BOXES, "#38bdf8", () -> show("DockerContainers")));
        items.add(new CommandPaletteDialog.PaletteItem("Docker Images",
                "Local container images and repositories",
                "View", FontAwesomeSolid.TAGS, "#38bdf8", () -> show("DockerImages")));

        // 5. AI & Intelligence Actions
        if (clusterReady) {
            // The audit runs asynchronously with the context and namespace current when it is
            // chosen. The report opens on the FX thread, and a remediation command picked from it
            // is run through ActionExecutionDialog, followed by a refresh of the active view.
            items.add(new CommandPaletteDialog.PaletteItem(
                    "AI Cluster Doctor",
                    "Run cluster health audit and remediation scorecard",
                    "Action",
                    Feather.ACTIVITY,
                    "#38bdf8",
                    () -> new ClusterDoctorAuditService().runAudit(getContext(), getNamespace())
                            .thenAccept(report -> Platform.runLater(() ->
                                    ClusterDoctorDialog.show(report, cmd -> ActionExecutionDialog.execute("Cluster Remediation Auto-Fix", "AUTOMATED REMEDIATION", cmd, this::refreshActive))))));

            // Follows the same flow as the audit entry, with the optimizer service and its report
            // dialog.
            items.add(new CommandPaletteDialog.PaletteItem(
                    "FinOps & Capacity Optimizer",
                    "Analyze resource waste, rightsizing, and outage risks",
                    "Action",
                    Feather.PIE_CHART,
                    "#4ade80",
                    () -> new FinOpsOptimizerService().analyzeCluster(getContext(), getNamespace())
                            .thenAccept(report -> Platform.runLater(() ->
                                    FinOpsOptimizerDialog.show(report, cmd -> ActionExecutionDialog.execute("FinOps Workload Rightsizing", "CAPACITY OPTIMIZATION", cmd, this::refreshActive))))));
        }

        items.add(new CommandPaletteDialog.PaletteItem(
                "Sign in with JalveZo SSO",
                "Authenticate with Authentik SSO to unlock Ikuby AI",
                "Action",
                Feather.SHIELD,
                "#38bdf8",
                this::openSsoAuthDialog));

        items.add(new CommandPaletteDialog.PaletteItem(
                "Account & Workstation Identity",
                "Manage operator profile, IDs, and cloud SSO login options",
                "Action",
                Feather.USER,
                "#38bdf8",
                this::openUserProfile));

        items.add(new CommandPaletteDialog.PaletteItem(
                "AI Assistant (Ikuby)",
                "Open Ikuby AI Kubernetes co-pilot & diagnostics",
                "Action",
                FontAwesomeSolid.ROBOT,
                "#38bdf8",
                () -> show("AIAssistant")));

        items.add(new CommandPaletteDialog.PaletteItem(
                "Terminal Workspace",
                "Open embedded interactive terminal",
                "Action",
                FontAwesomeSolid.TERMINAL,
                "#22c55e",
                () -> show("Terminal")));

        items.add(new CommandPaletteDialog.PaletteItem(
                "Run Environment Diagnostics",
                "Inspect health of Docker, Kubectl, Helm, Runtimes",
                "Action",
                Feather.ACTIVITY,
                "#f59e0b",
                () -> new DiagnosticsDialog().show(stage, null)));

        items.add(new CommandPaletteDialog.PaletteItem(
                "Toggle Dark / Light Theme",
                "Switch studio visual theme",
                "Action",
                Feather.MOON,
                "#64748b",
                this::toggleTheme));

        items.add(new CommandPaletteDialog.PaletteItem(
                "Close Sidebar",
                "Collapse navigation sidebar to compact rail",
                "Action",
                Feather.SIDEBAR,
                "#38bdf8",
                this::closeSidebar));

        items.add(new CommandPaletteDialog.PaletteItem(
                "Toggle Sidebar",
                "Toggle navigation sidebar expanded or collapsed state",
                "Action",
                Feather.SIDEBAR,
                "#38bdf8",
                this::toggleSidebar));

        // An export failure becomes a short toast with no detail. On success only the bundle's
        // file name is shown.
        items.add(new CommandPaletteDialog.PaletteItem(
                "Export Support Bundle",
                "Generate system debug archive for troubleshooting",
                "Action",
                Feather.ARCHIVE,
                "#64748b",
                () -> {
                    try {
                        java.nio.file.Path bundle = SupportBundleService.exportBundle();
                        Toast.show("Exported support bundle: " + bundle.getFileName());
                    } catch (Exception e) {
                        Toast.show("Failed to export bundle");
                    }
                }));

        items.add(new CommandPaletteDialog.PaletteItem(
                "Export Diagnostics Bundle",
                "Zip a system report with redacted studio logs",
                "Action",
                Feather.DOWNLOAD,
                "#64748b",
                () -> {
                    try {
                        java.nio.file.Path bundle = DiagnosticsExportService.exportDiagnosticsBundle();
                        Toast.show("Exported diagnostics bundle: " + bundle.getFileName());
                    } catch (Exception e) {
                        Toast.show("Failed to export diagnostics");
                    }
                }));

        // 6. Slash commands (e.g. /sidebar, /terminal, /profile, etc.)
        items.add(new CommandPaletteDialog.PaletteItem(
                "/sidebar",
                "Toggle or collapse navigation sidebar",
                "Command",
                Feather.SIDEBAR,
                "#38bdf8",
                this::toggleSidebar));

        // The slash-command entries repeat actions offered above under short command names, so
        // typing a slash finds them.
        items.add(new CommandPaletteDialog.PaletteItem(
                "/collapse",
                "Collapse navigation sidebar to compact rail",
                "Command",
                Feather.SIDEBAR,
                "#38bdf8",
                this::closeSidebar));

        items.add(new CommandPaletteDialog.PaletteItem(
                "/profile",
                "Open operator account and workstation identity",
                "Command",
                Feather.USER,
                "#38bdf8",
                this::openUserProfile));

        items.add(new CommandPaletteDialog.PaletteItem(
                "/account",
                "Manage user account, server sync, and SSO login",
                "Command",
                Feather.USER,
                "#38bdf8",
                this::openUserProfile));

        items.add(new CommandPaletteDialog.PaletteItem(
                "/theme",
                "Toggle Obsidian Dark / Slate Light theme",
                "Command",
                Feather.MOON,
                "#38bdf8",
                this::toggleTheme));

        if (clusterReady) {
            // /refresh and /doctor are added only when the workspace is ready, like their
            // counterparts above.
            items.add(new CommandPaletteDialog.PaletteItem(
                    "/refresh",
                    "Force cluster data synchronization",
                    "Command",
                    Feather.REFRESH_CW,
                    "#38bdf8",
                    this::refreshActive));

            items.add(new CommandPaletteDialog.PaletteItem(
                    "/doctor",
                    "Run Cluster Doctor AI health diagnostic",
                    "Command",
                    Feather.ACTIVITY,
                    "#10b981",
                    () -> new ClusterDoctorAuditService().runAudit(getContext(), getNamespace())
                            .thenAccept(report -> Platform.runLater(() ->
                                    ClusterDoctorDialog.show(report, cmd -> ActionExecutionDialog.execute("Cluster Remediation Auto-Fix", "AUTOMATED REMEDIATION", cmd, this::refreshActive))))));
        }

        items.add(new CommandPaletteDialog.PaletteItem(
                "/finops",
                "Analyze resource waste, rightsizing, and savings",
                "Command",
                Feather.PIE_CHART,
                "#4ade80",
                () -> new FinOpsOptimizerService().analyzeCluster(getContext(), getNamespace())
                        .thenAccept(report -> Platform.runLater(() ->
                                FinOpsOptimizerDialog.show(report, cmd -> ActionExecutionDialog.execute("FinOps Workload Rightsizing", "CAPACITY OPTIMIZATION", cmd, this::refreshActive))))));

        items.add(new CommandPaletteDialog.PaletteItem(
                "/terminal",
                "Open embedded interactive terminal workspace",
                "Command",
                Feather.TERMINAL,
                "#22c55e",
                () -> show("Terminal")));

        items.add(new CommandPaletteDialog.PaletteItem(
                "/diagnostics",
                "Inspect health of Docker, Kubectl, Helm, and Runtimes",
                "Command",
                Feather.CHECK_CIRCLE,
                "#f59e0b",
                () -> new DiagnosticsDialog().show(stage, null)));

        items.add(new CommandPaletteDialog.PaletteItem(
                "/bundle",
                "Generate and export system support bundle",
                "Command",
                Feather.ARCHIVE,
                "#64748b",
                () -> {
                    try {
                        java.nio.file.Path bundle = SupportBundleService.exportBundle();
                        Toast.show("Exported support bundle: " + bundle.getFileName());
                    } catch (Exception e) {
                        Toast.show("Failed to export bundle");
                    }
                }));

        items.add(new CommandPaletteDialog.PaletteItem(
                "/help",
                "Open keyboard shortcuts cheat sheet",
                "Command",
                Feather.HELP_CIRCLE,
                "#38bdf8",
                ShortcutsHelpDialog::show));

        items.add(new CommandPaletteDialog.PaletteItem(
                "/shortcuts",
                "View all studio hotkeys and accelerators",
                "Command",
                Feather.COMMAND,
                "#38bdf8",
                ShortcutsHelpDialog::show));

        // Replaces the palette's items before showing it, so entries from an earlier open do not
        // remain.
        commandPalette.setItems(items);
        commandPalette.show();
    }

    /**
     * Closes every terminal session if the terminal view was ever created. Only the terminal view
     * is torn down here.
     */
    public void destroy() {
        if (terminalWorkspaceView != null) {
            terminalWorkspaceView.closeAllSessions();
        }
    }
}
