/*
 * Builds the main studio window: a side navigation on the left and, on the right, a column holding
 * the top bar above a content area that shows one page at a time. Every navigation request,
 * whether from the side nav, the top bar or a view's own navigate callback, goes through show.
 * show maps the route through resolveRoute, creates and caches the view for that route on first
 * use, refreshes it and swaps it into the content area. The shell owns the active Kubernetes
 * context, namespace and cluster name, and views read them at call time through getContext and
 * getNamespace suppliers. Context and namespace lists are fetched asynchronously through
 * KubectlService and applied on the JavaFX thread, and a result whose context no longer matches
 * the current one is dropped. Cluster changes from the wizard or cluster management go through
 * reloadWorkspaceAfterClusterChange, which shows an overlay, reloads contexts and then picks the
 * route to land on.
 */
package com.jalvezo.studio.view.layout;

import com.jalvezo.studio.ai.AiAssistantService;
import com.jalvezo.studio.ai.AiContextService;
import com.jalvezo.studio.ai.AiSettingsService;
import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.core.check.DiagnosticsDialog;
import com.jalvezo.studio.core.logging.SupportBundleService;
import com.jalvezo.studio.core.notifications.StudioNotification;
import com.jalvezo.studio.core.notifications.StudioNotificationService;
import com.jalvezo.studio.core.setup.SetupWizard;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.cluster.service.ClusterInventoryService;
import com.jalvezo.studio.modules.main.WorkspaceLoadingScreen;
import com.jalvezo.studio.modules.setup.ServerWizard;
import com.jalvezo.studio.modules.setup.service.LocalClusterService;
import com.jalvezo.studio.modules.ui.ComingSoonView;
import com.jalvezo.studio.modules.ui.HelmAppsView;
import com.jalvezo.studio.modules.ui.NoClusterConfiguredView;
import com.jalvezo.studio.modules.ui.ai.AiAssistantView;
import com.jalvezo.studio.modules.ui.containersdashboard.ContainerDashboardView;
import com.jalvezo.studio.modules.ui.sectiondashboard.BatchSchedulingDashboardView;
import com.jalvezo.studio.modules.ui.sectiondashboard.ClusterDashboardView;
import com.jalvezo.studio.modules.ui.sectiondashboard.ConfigDashboardView;
import com.jalvezo.studio.modules.ui.sectiondashboard.ContainersDeliveryDashboardView;
import com.jalvezo.studio.modules.ui.sectiondashboard.ContainersRuntimeDashboardView;
import com.jalvezo.studio.modules.ui.sectiondashboard.KubernetesDashboardView;
import com.jalvezo.studio.modules.ui.sectiondashboard.NetworkingDashboardView;
import com.jalvezo.studio.modules.ui.sectiondashboard.WorkloadsDashboardView;
import com.jalvezo.studio.modules.ui.terminal.TerminalWorkspaceView;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.component.dialog.NoticeDialog;
import com.jalvezo.studio.view.component.dialog.StudioNotificationDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.modules.audit.AuditLogResourceView;
import com.jalvezo.studio.view.modules.cluster.clusters.ClustersResourceView;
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
import com.jalvezo.studio.view.modules.networkings.endpoints.EndpointsResourceView;
import com.jalvezo.studio.view.modules.networkings.ingress.IngressResourceView;
import com.jalvezo.studio.view.modules.networkings.portforwards.PortForwardsResourceView;
import com.jalvezo.studio.view.modules.networkings.services.ServicesResourceView;
import com.jalvezo.studio.view.modules.workloads.cronjobs.CronJobsResourceView;
import com.jalvezo.studio.view.modules.workloads.daemonsets.DaemonSetsResourceView;
import com.jalvezo.studio.view.modules.workloads.deployments.DeploymentsResourceView;
import com.jalvezo.studio.view.modules.workloads.jobs.JobsResourceView;
import com.jalvezo.studio.view.modules.workloads.pods.PodsResourceView;
import com.jalvezo.studio.view.modules.workloads.statefulsets.StatefulSetsResourceView;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Construction builds the scene, wires every callback and starts the asynchronous context and
 * namespace loads, but the window only appears once the public show() is called.
 */
public class RootShell {

  private final Stage stage;
  private final KubectlService kubectl;
  private final KubectlFacade kubectlFacade;
  private final ContainerRuntimeService containerRuntime;
  /**
   * Sink for log lines; it is handed to the local cluster service, the cluster inventory, the
   * cluster wizard and most resource views.
   */
  private final Consumer<String> log;
  private final LocalClusterService localClusterService;
  private final ClusterInventoryService clusterInventoryService;
  private final AiAssistantService aiAssistantService;
  private final AiContextService aiContextService;
  private final AiSettingsService aiSettingsService;
  /**
   * Shared notification store; it is read again on every top bar utility update, and at most eight
   * entries are turned into top bar items.
   */
  private final StudioNotificationService notificationService =
      StudioNotificationService.getInstance();

  /**
   * The BorderPane becomes the scene root, so the "dark" style class that enableDark toggles on
   * the scene root lands on this pane.
   */
  private final BorderPane root = new BorderPane();
  /**
   * Holds at most one page; refreshActive and performShow both treat child index 0 as the page
   * currently shown.
   */
  private final StackPane contentArea = new StackPane();

  private final TopBar topBar;
  private final SideNav sideNav;

  // popups
  private WorkspaceLoadingScreen workspaceLoadingScreen;

  // views
  private HelmAppsView helmAppsView;

  // state
  private String currentRoute = "Home";
  /**
   * The route actually rendered after resolveRoute, which can differ from currentRoute: with a
   * cluster set, "Home" renders as "KubernetesDashboard". It stays null until the first show call.
   */
  private String currentViewRoute;
  /**
   * The last rendered route other than the assistant or the terminal, read by AiContextService, so
   * the assistant describes the page the user came from rather than itself.
   */
  private String assistantContextRoute = "Home";
  /**
   * A null or blank value means no cluster is configured; hasConfiguredCluster, resolveRoute and
   * the cluster alert all key off this field.
   */
  private String currentContext;
  /**
   * Written only by the top bar's namespace handler, where it is used to detect a change; views
   * get their namespace from the top bar selection through getNamespace instead.
   */
  private String currentNamespace;
  /**
   * Derived from the context name by deriveClusterName, unless the cluster wizard overrides it
   * with the name it returns.
   */
  private String currentClusterName;
  /**
   * True from the start of reloadWorkspaceAfterClusterChange until its after-load callback or the
   * context failure path runs. While set, loadContexts does not reroute on its own and the cluster
   * alert is cleared.
   */
  private boolean workspaceReloadInProgress;

  // views (lazy)
  private PodsResourceView podsResourceView;
  private IngressResourceView ingressResourceView;
  private EndpointsResourceView endpointsResourceView;
  private NodesResourceView nodesResourceView;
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
  private PortForwardsResourceView portForwardsResourceView;
  private ClustersResourceView clustersResourceView;
  private AuditLogResourceView auditLogResourceView;
  private KubernetesDashboardView kubernetesDashboardView;
  private ContainerDashboardView containerDashboardView;
  private WorkloadsDashboardView workloadsDashboardView;
  private BatchSchedulingDashboardView batchSchedulingDashboardView;
  private NetworkingDashboardView networkingDashboardView;
  private ConfigDashboardView configDashboardView;
  private ClusterDashboardView clusterDashboardView;
  private ContainersRuntimeDashboardView containersRuntimeDashboardView;
  private ContainersDeliveryDashboardView containersDeliveryDashboardView;
  private AiAssistantView aiAssistantView;
  private TerminalWorkspaceView terminalWorkspaceView;
  private NoClusterConfiguredView noClusterConfiguredView;
  /**
   * Wraps the no-cluster view so its content can scroll vertically. Both are built once and then
   * reused on every later visit.
   */
  private ScrollPane noClusterConfiguredScroll;

  /**
   * The initial context and namespace come from the caller; the constructor ends by loading
   * contexts and namespaces and then showing Home.
   */
  public RootShell(
      Stage stage,
      KubectlService kubectl,
      KubectlFacade kubectlFacade,
      ContainerRuntimeService containerRuntime,
      Consumer<String> log,
      String currentContext,
      String currentNamespace) {

    this.stage = stage;
    this.kubectl = kubectl;
    this.kubectlFacade = kubectlFacade;
    this.containerRuntime = containerRuntime;
    this.log = log;
    // The inventory wraps the local cluster service created here, so both share the same log sink.
    this.localClusterService = new LocalClusterService(log);
    this.clusterInventoryService =
        new ClusterInventoryService(localClusterService, kubectl, log);
    this.aiSettingsService = new AiSettingsService();
    this.aiAssistantService = new AiAssistantService(aiSettingsService);
    // The service gets suppliers, not values, so each request sees the route, context, namespace
    // and cluster name as they stand at that moment.
    this.aiContextService =
        new AiContextService(
            kubectl,
            containerRuntime,
            () -> assistantContextRoute,
            this::getContext,
            this::getNamespace,
            () -> currentClusterName);

    this.currentContext = currentContext;
    this.currentNamespace = currentNamespace;

    topBar = new TopBar();
    // Picking a context in the top bar stores it, reloads namespaces for it and then jumps
    // straight to the Kubernetes dashboard.
    topBar.setOnContextChanged(
        ctx -> {
          setContext(ctx);
          loadNamespaces();
          show("KubernetesDashboard");
        });
    topBar.setOnNamespaceChanged(
        ns -> {
          // The old value is captured before it is overwritten so the change check can compare old
          // and new. null and blank both normalise to "-", so switching between them counts as no
          // change.
          String previousNamespace = this.currentNamespace;
          this.currentNamespace = ns;

          if (!equalsNormalized(previousNamespace, ns)) {
            recordStudioAction(
                "SELECT", "Namespace", displayNamespace(ns), "Switched namespace to " + displayNamespace(ns), null);
          }
          // Refreshes the theme flag, notifications and cluster alert before the page reload.
          updateTopBarUtilities();
          // Re-runs refresh on the page in view so it picks up the new namespace through
          // getNamespace.
          refreshActive();
        });
    topBar.setOnThemeToggle(this::toggleTheme);
    topBar.setOnOpenAssistant(() -> show("AIAssistant"));
    topBar.setOnOpenTerminal(() -> show("Terminal"));
    topBar.setOnOpenSettings(this::openWorkspaceSettings);
    // The cluster status control opens the Clusters page, the same view that "Settings" shares.
    topBar.setOnOpenClusterStatus(() -> show("Clusters"));
    topBar.setOnOpenProfile(this::showProfileComingSoon);
    topBar.setOnOpenDiagnostics(() -> new DiagnosticsDialog().show(stage, null));
    // Any exception from the export is caught and its message is shown in a dialog; on success the
    // dialog shows the bundle's absolute path.
    topBar.setOnExportSupportBundle(
        () -> {
          try {
            var bundle = SupportBundleService.exportBundle();
            NoticeDialog.show(
                "Support Bundle Exported",
                "A support bundle was created successfully.\n\n" + bundle.toAbsolutePath());
          } catch (Exception ex) {
            NoticeDialog.show(
                "Support Bundle Failed",
                "Unable to create the support bundle.\n\n" + ex.getMessage());
          }
        });

    sideNav = new SideNav();
    // Side nav clicks go straight into show, so they get the same route resolution as every other
    // navigation request.
    sideNav.setOnNavigate(this::show);

    root.setLeft(sideNav.getNode());
    // The top bar sits above the content area, and only the content area grows vertically to fill
    // the window.
    VBox contentColumn = new VBox(0);
    contentColumn.getChildren().addAll(topBar.getNode(), contentArea);
    VBox.setVgrow(contentArea, Priority.ALWAYS);
    root.setCenter(contentColumn);
    BorderPane.setMargin(contentColumn, new Insets(0));

    // Initial window size is 1366 by 860; the scene root is the shell's BorderPane.
    Scene scene = new Scene(root, 1366, 860);
    URL css = getClass().getResource("/app.css");
    // A missing stylesheet only prints a warning, and the window still opens unstyled.
    if (css == null) {
      System.err.println(
          "WARNING: app.css not found on classpath! Place it at src/main/resources/app.css");
    } else {
      scene.getStylesheets().add(css.toExternalForm());
    }

    // The shell starts in light mode, and the top bar is told so that its theme toggle matches the
    // scene.
    enableDark(scene, false);
    topBar.setDarkMode(false);

    stage.setTitle("JalveZo Studio");
    stage.setScene(scene);

    // Both loads are asynchronous. show("Home") renders at once from the context passed to the
    // constructor, and loadContexts may reroute once the real context list arrives. loadContexts
    // also calls loadNamespaces again after choosing a context.
    loadContexts();
    loadNamespaces();
    show("Home");
  }

  // ================= CONTEXT / NS =================

  private void setContext(String ctx) {
    // Also recomputes the cluster name from the new context. The action is recorded only when the
    // normalised value changes, so re-selecting the same context is ignored.
    String oldContext = this.currentContext;
    this.currentContext = ctx;
    this.currentClusterName = deriveClusterName(ctx);
    if (!equalsNormalized(oldContext, ctx)) {
      recordStudioAction("SELECT", "Context", ctx, "Active context is now " + safeValue(ctx), null);
    }
  }

  /**
   * Strips a trailing "-cx" after trimming: " dev-cx " gives "dev", "prod" stays "prod", and a
   * null or blank context gives null.
   */
  private String deriveClusterName(String context) {
    if (context == null || context.isBlank()) {
      return null;
    }
    String normalized = context.trim();
    if (normalized.endsWith("-cx")) {
      return normalized.substring(0, normalized.length() - 3);
    }
    return normalized;
  }

  /**
   * Adds or removes the "dark" style class on both the scene root and the side nav node. The
   * contains check keeps the class from being added twice.
   */
  private void enableDark(Scene scene, boolean enabled) {
    ObservableList<String> rootClasses = scene.getRoot().getStyleClass();
    if (enabled) {
      if (!rootClasses.contains("dark")) {
        rootClasses.add("dark");
      }
    } else {
      rootClasses.remove("dark");
    }

    // The left node is the side nav's node once the constructor has placed it; before that it is
    // null and only the scene root is changed.
    Node leftNav = root.getLeft();
    if (leftNav != null) {
      ObservableList<String> navClasses = leftNav.getStyleClass();
      if (enabled) {
        if (!navClasses.contains("dark")) {
          navClasses.add("dark");
        }
      } else {
        navClasses.remove("dark");
      }
    }
  }

  /**
   * Creates the loading screen lazily. A null or blank message falls back to a generic refreshing
   * text.
   */
  private void showWorkspaceReloadOverlay(String message) {
    if (workspaceLoadingScreen == null) {
      workspaceLoadingScreen = new WorkspaceLoadingScreen(stage);
    }
    workspaceLoadingScreen.setStatus(
        message == null || message.isBlank() ? "Refreshing workspace..." : message);
    workspaceLoadingScreen.show();
  }

  private void hideWorkspaceReloadOverlay() {
    // The field is cleared before closing, so the next overlay request builds a fresh screen
    // instead of reusing a closed one.
    if (workspaceLoadingScreen != null) {
      WorkspaceLoadingScreen screen = workspaceLoadingScreen;
      workspaceLoadingScreen = null;
      screen.close(null);
    }
  }

  // ================= NAV =================

  private void show(String route) {
    // Resolves the requested route first. For example, "Pods" with no context becomes
    // "NoClusterConfigured" while the side nav selection still uses "Pods".
    performShow(route, resolveRoute(route));
  }

  /**
   * Rebuilds the content area only when the route, the rendered route or the emptiness of the area
   * changed. Otherwise it just updates the top bar and refreshes the page already in place.
   */
  private void performShow(String route, String viewRoute) {
    String previousRoute = this.currentRoute;
    String previousViewRoute = this.currentViewRoute;
    this.currentViewRoute = viewRoute;
    // Opening the assistant or terminal keeps the previous page as the assistant's context, so the
    // assistant does not describe itself.
    if (!"AIAssistant".equals(viewRoute) && !"Terminal".equals(viewRoute)) {
      this.assistantContextRoute = viewRoute;
    }
    this.currentRoute = route;
    // Compared after normalisation, so null and blank routes count as equal.
    boolean routeChanged = !equalsNormalized(previousRoute, route);

    // Kubernetes availability in the side nav is re-evaluated on every navigation, since a context
    // can appear or disappear between calls.
    sideNav.setKubernetesAvailable(hasConfiguredCluster());

    if (routeChanged) {
      recordStudioAction("OPEN", "Route", ShellNavigation.titleOf(route), "Opened " + ShellNavigation.titleOf(route), null);
    }

    // Example: with a cluster set, moving from "Home" to "KubernetesDashboard" renders the same
    // view, but the route changed, so the page is rebuilt. The empty check covers the very first
    // call.
    if (routeChanged
        || !equalsNormalized(previousViewRoute, viewRoute)
        || contentArea.getChildren().isEmpty()) {
      // The old page is removed before the top bar is reconfigured and the new page is built.
      contentArea.getChildren().clear();
      configureWorkspace(route, viewRoute);
      // Each case creates its view on first use, stores it in its field and reuses it after that.
      // Most cases also refresh the view on every visit so it reflects the current context and
      // namespace.
      Node page =
          switch (viewRoute) {
            // The no-cluster page offers the cluster wizard as its action, and its scroll wrapper
            // is built once and reused.
            case "NoClusterConfigured" -> {
              if (noClusterConfiguredView == null) {
                noClusterConfiguredView = new NoClusterConfiguredView(this::openClusterWizard);
              }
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
            // "Dashboard" is an alias of "KubernetesDashboard" and shares its cached view.
            case "Dashboard", "KubernetesDashboard" -> {
              if (kubernetesDashboardView == null) {
                kubernetesDashboardView =
                    new KubernetesDashboardView(
                        kubectl, this::getContext, this::getNamespace, this::show);
              }
              kubernetesDashboardView.refresh();
              yield kubernetesDashboardView;
            }
            case "ContainersDashboard" -> {
              if (containerDashboardView == null) {
                containerDashboardView = new ContainerDashboardView(containerRuntime, this::show);
              }
              containerDashboardView.refresh();
              yield containerDashboardView;
            }
            case "WorkloadsDashboard" -> {
              if (workloadsDashboardView == null) {
                // The section and group are computed from the route only when the view is first
                // created; later visits reuse them unchanged.
                workloadsDashboardView =
                    new WorkloadsDashboardView(
                        kubectlFacade,
                        containerRuntime,
                        ShellNavigation.sectionForRoute(route),
                        ShellNavigation.groupForRoute(route),
                        this::getContext,
                        this::getNamespace,
                        this::show);
              }
              workloadsDashboardView.refresh();
              yield workloadsDashboardView;
            }
            case "BatchSchedulingDashboard" -> {
              if (batchSchedulingDashboardView == null) {
                batchSchedulingDashboardView =
                    new BatchSchedulingDashboardView(
                        kubectlFacade,
                        containerRuntime,
                        ShellNavigation.sectionForRoute(route),
                        ShellNavigation.groupForRoute(route),
                        this::getContext,
                        this::getNamespace,
                        this::show);
              }
              batchSchedulingDashboardView.refresh();
              yield batchSchedulingDashboardView;
            }
            case "TrafficAccessDashboard" -> {
              if (networkingDashboardView == null) {
                networkingDashboardView =
                    new NetworkingDashboardView(
                        kubectlFacade,
                        containerRuntime,
                        ShellNavigation.sectionForRoute(route),
                        ShellNavigation.groupForRoute(route),
                        this::getContext,
                        this::getNamespace,
                        this::show);
              }
              networkingDashboardView.refresh();
              yield networkingDashboardView;
            }
            case "ConfigIdentityDashboard" -> {
              if (configDashboardView == null) {
                configDashboardView =
                    new ConfigDashboardView(
                        kubectlFacade,
                        containerRuntime,
                        ShellNavigation.sectionForRoute(route),
                        ShellNavigation.groupForRoute(route),
                        this::getContext,
                        this::getNamespace,
                        this::show);
              }
              configDashboardView.refresh();
              yield configDashboardView;
            }
            case "ClusterOpsDashboard" -> {
              if (clusterDashboardView == null) {
                clusterDashboardView =
                    new ClusterDashboardView(
                        kubectlFacade,
                        containerRuntime,
                        ShellNavigation.sectionForRoute(route),
                        ShellNavigation.groupForRoute(route),
                        this::getContext,
                        this::getNamespace,
                        this::show);
              }
              clusterDashboardView.refresh();
              yield clusterDashboardView;
            }
            case "ContainersRuntimeDashboard" -> {
              if (containersRuntimeDashboardView == null) {
                containersRuntimeDashboardView =
                    new ContainersRuntimeDashboardView(
                        kubectlFacade,
                        containerRuntime,
                        ShellNavigation.sectionForRoute(route),
                        ShellNavigation.groupForRoute(route),
                        this::getContext,
                        this::getNamespace,
                        this::show);
              }
              containersRuntimeDashboardView.refresh();
              yield containersRuntimeDashboardView;
            }
            case "ContainersDeliveryDashboard" -> {
              if (containersDeliveryDashboardView == null) {
                containersDeliveryDashboardView =
                    new ContainersDeliveryDashboardView(
                        kubectlFacade,
                        containerRuntime,
                        ShellNavigation.sectionForRoute(route),
                        ShellNavigation.groupForRoute(route),
                        this::getContext,
                        this::getNamespace,
                        this::show);
              }
              containersDeliveryDashboardView.refresh();
              yield containersDeliveryDashboardView;
            }
            case "AIAssistant" -> {
              if (aiAssistantView == null) {
                aiAssistantView = new AiAssistantView(aiAssistantService, aiContextService);
              }
              aiAssistantView.refresh();
              yield aiAssistantView;
            }
            // The terminal is created once and is not refreshed, here or in refreshActive.
            case "Terminal" -> {
              if (terminalWorkspaceView == null) {
                terminalWorkspaceView = new TerminalWorkspaceView();
              }
              yield terminalWorkspaceView;
            }
            case "Pods" -> {
              if (podsResourceView == null) {
                podsResourceView =
                    new PodsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
              }
              podsResourceView.refresh();
              yield podsResourceView;
            }
            case "Ingress" -> {
              if (ingressResourceView == null) {
                ingressResourceView =
                    new IngressResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
              }
              ingressResourceView.refresh();
              yield ingressResourceView;
            }
            case "Endpoints" -> {
              if (endpointsResourceView == null) {
                endpointsResourceView =
                    new EndpointsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
              }
              endpointsResourceView.refresh();
              yield endpointsResourceView;
            }
            case "Nodes" -> {
              if (nodesResourceView == null) {
                nodesResourceView =
                    new NodesResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
              }
              nodesResourceView.refresh();
              yield nodesResourceView;
            }
            case "Namespaces" -> {
              if (namespacesResourceView == null) {
                namespacesResourceView =
                    new NamespacesResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
              }
              namespacesResourceView.refresh();
              yield namespacesResourceView;
            }
            case "ConfigMaps" -> {
              if (configMapsResourceView == null) {
                configMapsResourceView =
                    new ConfigMapsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
              }
              configMapsResourceView.refresh();
              yield configMapsResourceView;
            }
            case "Services" -> {
              if (servicesView == null) {
                servicesView =
                    new ServicesResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
              }
              servicesView.refresh();
              yield servicesView;
            }
            case "PortForwards" -> {
              if (portForwardsResourceView == null) {
                portForwardsResourceView =
                    new PortForwardsResourceView(
                        kubectlFacade, log, this::getContext, this::getNamespace);
              }
              portForwardsResourceView.refresh();
              yield portForwardsResourceView;
            }
            case "Secrets" -> {
              if (secretsResourceView == null) {
                secretsResourceView =
                    new SecretsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
              }
              secretsResourceView.refresh();
              yield secretsResourceView;
            }
            case "ServiceAccounts" -> {
              if (serviceAccountsResourceView == null) {
                serviceAccountsResourceView =
                    new ServiceAccountResourceView(
                        kubectlFacade, log, this::getContext, this::getNamespace);
              }
              serviceAccountsResourceView.refresh();
              yield serviceAccountsResourceView;
            }
            case "HelmReleases" -> {
              if (helmAppsView == null) {
                // The Helm view gets the context supplier but not the namespace supplier.
                helmAppsView = new HelmAppsView(kubectl, log, this::getContext);
              }
              helmAppsView.refresh();
              yield helmAppsView;
            }
            case "Deployments" -> {
              if (deploymentsView == null) {
                deploymentsView =
                    new DeploymentsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
              }
              deploymentsView.refresh();
              yield deploymentsView;
            }
            case "StatefulSets" -> {
              if (statefulSetsResourceView == null) {
                statefulSetsResourceView =
                    new StatefulSetsResourceView(
                        kubectlFacade, log, this::getContext, this::getNamespace);
              }
              statefulSetsResourceView.refresh();
              yield statefulSetsResourceView;
            }
            case "DaemonSets" -> {
              if (daemonSetsResourceView == null) {
                daemonSetsResourceView =
                    new DaemonSetsResourceView(
                        kubectlFacade, log, this::getContext, this::getNamespace);
              }
              daemonSetsResourceView.refresh();
              yield daemonSetsResourceView;
            }
            case "Jobs" -> {
              if (jobsResourceView == null) {
                jobsResourceView =
                    new JobsResourceView(kubectlFacade, log, this::getContext, this::getNamespace);
              }
              jobsResourceView.refresh();
              yield jobsResourceView;
            }
            case "CronJobs" -> {
              if (cronJobsResourceView == null) {
                cronJobsResourceView =
                    new CronJobsResourceView(
                        kubectlFacade, log, this::getContext, this::getNamespace);
              }
              cronJobsResourceView.refresh();
              yield cronJobsResourceView;
            }
            // "Settings" and "Clusters" share one view, which can open the cluster wizard or
            // trigger a full workspace reload after a cluster change.
            case "Settings", "Clusters" -> {
              if (clustersResourceView == null) {
                clustersResourceView =
                    new ClustersResourceView(
                        clusterInventoryService,
                        this::getContext,
                        this::openClusterWizard,
                        this::refreshClusterManagement);
              }
              clustersResourceView.refresh();
              yield clustersResourceView;
            }
            case "AuditLog" -> {
              if (auditLogResourceView == null) {
                // The audit log view takes no services or context suppliers.
                auditLogResourceView = new AuditLogResourceView();
              }
              auditLogResourceView.refresh();
              yield auditLogResourceView;
            }
            case "DockerContainers" -> {
              if (dockerContainersResourceView == null) {
                dockerContainersResourceView =
                    new DockerContainersResourceView(containerRuntime, log);
              }
              dockerContainersResourceView.refresh();
              yield dockerContainersResourceView;
            }
            case "DockerImages" -> {
              if (dockerImagesResourceView == null) {
                dockerImagesResourceView =
                    new DockerImagesResourceView(
                        containerRuntime, kubectlFacade, log, this::getContext, this::getNamespace);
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
            // Any unknown route gets a new ComingSoonView on each rebuild; it is not cached, so
            // refreshActive never matches it.
            default -> new ComingSoonView(route);
          };
      // Gives resource list views their navigate callback before the page is attached.
      wireView(page);
      contentArea.getChildren().add(page);
      // The side nav highlights the requested route, not the resolved one.
      sideNav.select(route);
      // The load wave animations are skipped on the no-cluster page.
      if (!"NoClusterConfigured".equals(viewRoute)) {
        sideNav.playBrandLoadWave(Duration.seconds(4.1));
        topBar.playRouteLoadWave(Duration.seconds(3.9), Duration.millis(420));
      }
    } else {
      // Same page as before: only the top bar, the side nav selection and the page's data are
      // updated.
      configureWorkspace(route, viewRoute);
      sideNav.select(route);
      refreshActive();
    }

    // Runs on both paths, so the theme flag, notifications and cluster alert follow every
    // navigation.
    updateTopBarUtilities();
  }

  private void wireView(Node node) {
    // Only ResourceListView pages get a navigate callback here; the cast selects the
    // Consumer<String> form of the method reference.
    if (node instanceof ResourceListView rlv) {
      rlv.setOnNavigate((Consumer<String>) this::show);
    }
  }

  /**
   * Matches the page in view by identity against each cached field. A null field never matches
   * because n is a real node, so at most one refresh runs per call.
   */
  private void refreshActive() {
    if (contentArea.getChildren().isEmpty()) return;
    Node n = contentArea.getChildren().get(0);
    if (n == kubernetesDashboardView) kubernetesDashboardView.refresh();
    if (n == containerDashboardView) containerDashboardView.refresh();
    if (n == workloadsDashboardView) workloadsDashboardView.refresh();
    if (n == batchSchedulingDashboardView) batchSchedulingDashboardView.refresh();
    if (n == networkingDashboardView) networkingDashboardView.refresh();
    if (n == configDashboardView) configDashboardView.refresh();
    if (n == clusterDashboardView) clusterDashboardView.refresh();
    if (n == containersRuntimeDashboardView) containersRuntimeDashboardView.refresh();
    if (n == containersDeliveryDashboardView) containersDeliveryDashboardView.refresh();
    if (n == aiAssistantView) aiAssistantView.refresh();
    if (n == podsResourceView) podsResourceView.refresh();
    if (n == ingressResourceView) ingressResourceView.refresh();
    if (n == endpointsResourceView) endpointsResourceView.refresh();
    if (n == servicesView) servicesView.refresh();
    if (n == secretsResourceView) secretsResourceView.refresh();
    if (n == serviceAccountsResourceView) serviceAccountsResourceView.refresh();
    if (n == configMapsResourceView) configMapsResourceView.refresh();
    if (n == deploymentsView) deploymentsView.refresh();
    if (n == statefulSetsResourceView) statefulSetsResourceView.refresh();
    if (n == daemonSetsResourceView) daemonSetsResourceView.refresh();
    if (n == jobsResourceView) jobsResourceView.refresh();
    if (n == cronJobsResourceView) cronJobsResourceView.refresh();
    if (n == dockerContainersResourceView) dockerContainersResourceView.refresh();
    if (n == dockerImagesResourceView) dockerImagesResourceView.refresh();
    if (n == containerBuildsResourceView) containerBuildsResourceView.refresh();
    if (n == dockerVolumesResourceView) dockerVolumesResourceView.refresh();
    if (n == dockerNetworksResourceView) dockerNetworksResourceView.refresh();
    if (n == dockerHubResourceView) dockerHubResourceView.refresh();
    if (n == clustersResourceView) clustersResourceView.refresh();
    if (n == auditLogResourceView) auditLogResourceView.refresh();
    if (n == portForwardsResourceView) portForwardsResourceView.refresh();
    if (n == helmAppsView) helmAppsView.refresh();
    if (n == nodesResourceView) nodesResourceView.refresh();
    if (n == namespacesResourceView) namespacesResourceView.refresh();
  }

  // ================= CLUSTER =================

  private void loadNamespaces() {
    // With no context there is nothing to query, so the namespace list is cleared, any cluster
    // alert is dropped and loading is marked as done.
    if (currentContext == null || currentContext.isBlank()) {
      topBar.setAvailableNamespaces(List.of());
      topBar.setNamespacesLoading(false);
      topBar.setClusterAlert(null);
      updateTopBarUtilities();
      return;
    }
    topBar.setNamespacesLoading(true);
    // The context is captured so a reply that arrives after the user switched context is ignored
    // instead of overwriting the newer list.
    String context = currentContext;
    kubectl
        .listNamespaces(context)
        .thenAccept(
            list ->
                Platform.runLater(
                    () -> {
                      if (!Objects.equals(context, this.currentContext)) {
                        return;
                      }
                      topBar.setAvailableNamespaces(list);
                      topBar.setNamespacesLoading(false);
                      updateTopBarUtilities();
                    }))
        .exceptionally(
            e -> {
              // A failed lookup leaves an empty namespace list rather than the previous context's
              // namespaces, but only if the context is still current.
              Platform.runLater(
                  () -> {
                    if (!Objects.equals(context, this.currentContext)) {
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
    // Convenience form with no follow-up action.
    loadContexts(null);
  }

  /**
   * Lists the contexts, reads kubectl's current context and resolves which one to select; the UI
   * is then updated on the JavaFX thread. afterLoad runs last, after any automatic rerouting.
   */
  private void loadContexts(Runnable afterLoad) {
    topBar.setContextsLoading(true);
    kubectl
        .listContexts()
        .thenCompose(
            contexts ->
                kubectl
                    .currentContext()
                    .thenCompose(current -> resolveContextAfterReload(contexts, current))
                    .thenApply(selected -> new ContextReloadState(contexts, selected)))
        .thenAccept(
            state ->
                Platform.runLater(
                    () -> {
                      topBar.setAvailableContexts(state.contexts());
                      // A selection is applied only if it appears in the fetched list; otherwise
                      // the shell switches to the no-cluster state with a null context.
                      if (state.selectedContext() != null
                          && state.contexts().contains(state.selectedContext())) {
                        setContext(state.selectedContext());
                        topBar.setSelectedContext(state.selectedContext());
                      } else {
                        setContext(null);
                      }
                      // Namespaces are reloaded for whatever context was just chosen, including
                      // the no-context case, which clears them.
                      loadNamespaces();
                      topBar.setContextsLoading(false);
                      updateTopBarUtilities();
                      // Reroutes only outside a workspace reload and only from Home, a Kubernetes
                      // route or the no-cluster page. Example: on "NoClusterConfigured" once a
                      // context appears, it goes to "KubernetesDashboard"; on "Pods" with no
                      // context, it goes to "NoClusterConfigured". A routine reload on a
                      // Containers route leaves the page alone.
                      if (!workspaceReloadInProgress
                          && ("Home".equals(currentRoute)
                              || isKubernetesRoute(currentRoute)
                              || "NoClusterConfigured".equals(currentRoute))) {
                        show(
                            "Home".equals(currentRoute)
                                ? "Home"
                                : hasConfiguredCluster()
                                    ? ("NoClusterConfigured".equals(currentRoute)
                                    ? "KubernetesDashboard"
                                    : currentRoute)
                                    : "NoClusterConfigured");
                      }
                      // Runs after rerouting, so reloadWorkspaceAfterClusterChange can override
                      // the route chosen above.
                      if (afterLoad != null) {
                        afterLoad.run();
                      }
                    }))
        .exceptionally(
            e -> {
              // afterLoad never runs on failure, so this path also clears the reload flag and
              // closes the overlay; otherwise both would stay in place.
              Platform.runLater(
                  () -> {
                    topBar.setAvailableContexts(List.of());
                    setContext(null);
                    topBar.setContextsLoading(false);
                    topBar.setNamespacesLoading(false);
                    workspaceReloadInProgress = false;
                    updateTopBarUtilities();
                    hideWorkspaceReloadOverlay();
                    NoticeDialog.show(
                        "Cluster Refresh Failed",
                        "Unable to refresh cluster contexts.\n\n" + e.getMessage());
                  });
              return null;
            });
  }

  private CompletableFuture<String> resolveContextAfterReload(
      List<String> contexts, String currentContext) {
    // kubectl's current context is kept when it is in the list. Otherwise the first listed context
    // is switched to, and a failed switch is swallowed by handle, so the first context is still
    // returned.
    if (currentContext != null && contexts.contains(currentContext)) {
      return CompletableFuture.completedFuture(currentContext);
    }
    if (contexts == null || contexts.isEmpty()) {
      return CompletableFuture.completedFuture(null);
    }
    String nextContext = contexts.get(0);
    return kubectl.useContext(nextContext)
        .handle((ignored, error) -> nextContext);
  }

  private String getContext() {
    // Views read this through method references, so they always see the latest context without
    // being rebuilt.
    return currentContext;
  }

  private String getNamespace() {
    // Returns the top bar's selection, not the currentNamespace field.
    return topBar.getSelectedNamespace();
  }

  /**
   * Sets the top bar's workspace title, subtitle and page title, and shows the Kubernetes context
   * and namespace controls only where they apply: Home with a cluster, and Kubernetes routes.
   */
  private void configureWorkspace(String route, String viewRoute) {
    if ("Home".equals(route)) {
      if ("NoClusterConfigured".equals(viewRoute)) {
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
    if ("NoClusterConfigured".equals(viewRoute)) {
      topBar.setWorkspace("Kubernetes", "Cluster runtime, traffic, and configuration management");
      topBar.setView("No cluster configured", null);
      topBar.setKubernetesControlsVisible(false);
      return;
    }
    // The rendered route decides the workspace, and any route that is neither Containers nor
    // Kubernetes falls into the Platform branch.
    var workspace = ShellNavigation.workspaceOf(viewRoute);
    if (workspace == ShellNavigation.Workspace.CONTAINERS) {
      topBar.setWorkspace("Containers", "Runtime fleet, images, and delivery workflows");
      topBar.setView(ShellNavigation.titleOf(viewRoute), null);
      topBar.setKubernetesControlsVisible(false);
    } else if (workspace == ShellNavigation.Workspace.KUBERNETES) {
      topBar.setWorkspace("Kubernetes", "Cluster runtime, traffic, and configuration management");
      topBar.setView(ShellNavigation.titleOf(viewRoute), null);
      topBar.setKubernetesControlsVisible(true);
    } else {
      topBar.setWorkspace("Platform", "Local runtimes and studio configuration");
      topBar.setView(ShellNavigation.titleOf(viewRoute), null);
      topBar.setKubernetesControlsVisible(false);
    }
  }

  private void openWorkspaceSettings() {
    // Uses the resolved route, so Home with a cluster counts as Kubernetes and opens Clusters, a
    // Containers route opens DockerHub, and anything else shows a notice.
    var workspace = ShellNavigation.workspaceOf(resolveRoute(currentRoute));
    if (workspace == ShellNavigation.Workspace.KUBERNETES) {
      show("Clusters");
      return;
    }
    if (workspace == ShellNavigation.Workspace.CONTAINERS) {
      show("DockerHub");
      return;
    }
    NoticeDialog.show(
        "Application Settings",
        "Application settings will open here in a dedicated popup. The full settings design will be refined later.");
  }

  private void showProfileComingSoon() {
    // Starts empty so that a missing or unreadable config falls back to a plain greeting.
    String accountEmail = "";
    try {
      // The e-mail is read from the local setup config at each click; its value is trimmed, and a
      // null entry is treated as empty.
      Object email = new SetupWizard().loadConfigIfExists().get("userEmail");
      accountEmail = email == null ? "" : email.toString().trim();
    } catch (Exception ignored) {
      // Keep the profile placeholder resilient if local config cannot be read.
    }
    String message =
        (accountEmail.isBlank() ? "Hello" : "Hello " + accountEmail)
            + "\n\nUser management is coming soon.";
    NoticeDialog.show("Coming Soon", message);
  }

  /**
   * "Home" renders the Kubernetes dashboard when a cluster is set and the no-cluster page when
   * not. Kubernetes routes also fall back to the no-cluster page without a cluster, and every
   * other route passes through unchanged.
   */
  private String resolveRoute(String route) {
    if ("Home".equals(route)) {
      return hasConfiguredCluster() ? "KubernetesDashboard" : "NoClusterConfigured";
    }
    if (isKubernetesRoute(route) && !hasConfiguredCluster()) {
      return "NoClusterConfigured";
    }
    return route;
  }

  private void updateTopBarUtilities() {
    // The dark flag is read back from the scene root's style class, so it reflects the scene's
    // actual state whichever code toggled it.
    topBar.setDarkMode(
        stage.getScene() != null && stage.getScene().getRoot().getStyleClass().contains("dark"));
    topBar.setNotifications(buildNotifications());
    refreshClusterStatusAlert();
  }

  private void refreshClusterStatusAlert() {
    // Captured for the staleness check on the asynchronous reply.
    String context = this.currentContext;
    String viewRoute = resolveRoute(currentRoute);

    // The alert is checked only on a Kubernetes page with a context and no reload running; in
    // every other case it is cleared at once without a kubectl call.
    if (context == null
        || context.isBlank()
        || workspaceReloadInProgress
        || "NoClusterConfigured".equals(viewRoute)
        || ShellNavigation.workspaceOf(viewRoute) != ShellNavigation.Workspace.KUBERNETES) {
      topBar.setClusterAlert(null);
      return;
    }

    kubectl
        .connectionState(context)
        .thenAccept(
            state ->
                Platform.runLater(
                    () -> {
                      if (!Objects.equals(context, this.currentContext)) {
                        return;
                      }
                      // Unreachable shows "Cluster down" and reachable clears the alert, but only
                      // if the context has not changed meanwhile.
                      topBar.setClusterAlert(state.reachable() ? null : "Cluster down");
                    }))
        .exceptionally(
            e -> {
              // A failed connection check is also shown as "Cluster down", with the same staleness
              // guard as the success path.
              Platform.runLater(
                  () -> {
                    if (Objects.equals(context, this.currentContext)) {
                      topBar.setClusterAlert("Cluster down");
                    }
                  });
              return null;
            });
  }

  private List<TopBar.NotificationItem> buildNotifications() {
    // Takes the first eight entries in the order listAll returns them.
    return notificationService.listAll().stream()
        .limit(8)
        .map(this::toNotificationItem)
        .toList();
  }

  private TopBar.NotificationItem toNotificationItem(StudioNotification notification) {
    // An unread notification is flagged as new, and clicking it opens the dialog with this same
    // notification object.
    return new TopBar.NotificationItem(
        notification.id(),
        notification.title(),
        notification.message(),
        toneFor(notification),
        !notification.read(),
        () -> openNotification(notification));
  }

  private TopBar.NotificationTone toneFor(StudioNotification notification) {
    // A null or blank kind becomes "-" and maps to INFO. The checks run in order, so a kind
    // containing both "release" and "error" gets SUCCESS.
    String kind = safeValue(notification.kind()).toLowerCase();
    if (kind.contains("release")) {
      return TopBar.NotificationTone.SUCCESS;
    }
    if (kind.contains("warning")) {
      return TopBar.NotificationTone.WARNING;
    }
    if (kind.contains("error")) {
      return TopBar.NotificationTone.ERROR;
    }
    return TopBar.NotificationTone.INFO;
  }

  private void openNotification(StudioNotification notification) {
    StudioNotificationDialog.show(notification);
    // Marks the notification read and rebuilds the top bar list only if it was unread; the rebuilt
    // items then carry the read state from the store.
    if (!notification.read()) {
      notificationService.markRead(notification.id());
      updateTopBarUtilities();
    }
  }

  private void toggleTheme() {
    Scene scene = stage.getScene();
    // Flips the current state by inspecting the scene root's style class rather than a stored
    // flag.
    boolean enableDark = !scene.getRoot().getStyleClass().contains("dark");
    enableDark(scene, enableDark);
    recordStudioAction(
        "TOGGLE",
        "Theme",
        enableDark ? "Dark" : "Light",
        "Switched theme to " + (enableDark ? "Dark" : "Light"),
        null);
    // Updates the top bar's dark mode flag to match the new scene state.
    updateTopBarUtilities();
  }

  private boolean isContainerRoute(String route) {
    return ShellNavigation.isWorkspaceRoute(route, ShellNavigation.Workspace.CONTAINERS);
  }

  private boolean isKubernetesRoute(String route) {
    return ShellNavigation.isWorkspaceRoute(route, ShellNavigation.Workspace.KUBERNETES);
  }

  public void show() {
    // Shows the stage that the constructor already set up with its scene and title.
    stage.show();
  }

  private void openClusterWizard() {
    // On completion the wizard's context is made active, and its cluster name replaces the one
    // derived from the context before the workspace reloads and lands on Clusters.
    ServerWizard wizard =
        new ServerWizard(
            log,
            (context, clusterName) -> {
              setContext(context);
              currentClusterName = clusterName;
              reloadWorkspaceAfterClusterChange("Preparing cluster workspace…", "Clusters");
            });
    wizard.initOwner(stage);
    // The wizard opens in the same theme as the main window.
    if (stage.getScene() != null && stage.getScene().getRoot() != null) {
      wizard.syncDarkMode(stage.getScene().getRoot().getStyleClass().contains("dark"));
    }
    wizard.show();
  }

  private void refreshClusterManagement() {
    // The reload is asynchronous, so the clusters view is refreshed right away, before the context
    // list has come back.
    reloadWorkspaceAfterClusterChange("Refreshing cluster workspace…", null);
    if (clustersResourceView != null) {
      clustersResourceView.refresh();
    }
  }

  private void reloadWorkspaceAfterClusterChange(String overlayMessage, String fallbackRoute) {
    // Captured before the reload so that losing the last cluster can be detected afterwards.
    boolean hadClusterBeforeReload = hasConfiguredCluster();
    workspaceReloadInProgress = true;
    showWorkspaceReloadOverlay(overlayMessage);
    loadContexts(
        () -> {
          String targetRoute;
          // With no cluster the target is Home, which resolves to the no-cluster page. A given
          // fallback route wins next. Kubernetes, Home or no-cluster routes go to Home, and any
          // other route stays where it is.
          if (!hasConfiguredCluster()) {
            targetRoute = "Home";
          } else if (fallbackRoute != null && !fallbackRoute.isBlank()) {
            targetRoute = fallbackRoute;
          } else if ("NoClusterConfigured".equals(currentRoute)
              || "Home".equals(currentRoute)
              || isKubernetesRoute(currentRoute)) {
            targetRoute = "Home";
          } else {
            targetRoute = currentRoute;
          }
          show(targetRoute);

          // A toast appears only when a cluster existed before the reload and none does now.
          if (hadClusterBeforeReload && !hasConfiguredCluster()) {
            Toast.show("Cluster deleted. Returning to cluster setup.");
          }

          // Cleared after show, so the route change above ran while the flag was still set.
          workspaceReloadInProgress = false;
          hideWorkspaceReloadOverlay();
        });
  }

  private boolean hasConfiguredCluster() {
    // A blank context counts as no cluster, the same as a null one.
    return currentContext != null && !currentContext.isBlank();
  }

  private void recordStudioAction(
      String action, String subject, String value, String message, String detail) {
    // Intentionally no-op.
  }

  private String displayNamespace(String namespace) {
    // A null or blank namespace is shown as "All namespaces".
    return namespace == null || namespace.isBlank() ? "All namespaces" : namespace;
  }

  private String safeValue(String value) {
    // Null or blank becomes "-", and any other value is trimmed.
    return value == null || value.isBlank() ? "-" : value.trim();
  }

  private boolean equalsNormalized(String first, String second) {
    // Compares after normalisation, so null, "" and "  " are equal, and " a " equals "a".
    return safeValue(first).equals(safeValue(second));
  }

  /**
   * Carries the fetched context list together with the chosen context from the lookup chain to the
   * UI update.
   */
  private record ContextReloadState(List<String> contexts, String selectedContext) {}
}
