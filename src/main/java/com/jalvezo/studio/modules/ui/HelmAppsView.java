/*
 * Builds a JavaFX panel for browsing Helm charts and acting on them in the current Kubernetes
 * context, with a second mode that lists chart repositories. The catalog merges a fixed list of
 * charts with charts found by live repository search. The user can filter, sort and page that
 * list, then install, upgrade, dry-run or uninstall charts through KubectlService. Control starts
 * in the constructor, which wires the controls and calls refresh(). refresh() checks Helm through
 * the diagnostics manager, then loads namespaces, installed releases and repositories on
 * background threads. Results are applied on the FX thread, and renderStore/renderRepositories
 * rebuild every card from shared fields such as installedReleases, configuredRepos, selectedApp
 * and the paging state. Overlapping refreshes are serialised through refreshLock, a token and a
 * queued flag, so only the newest request's data is applied.
 */
package com.jalvezo.studio.modules.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.check.EnvironmentDiagnosticsManager;
import com.jalvezo.studio.core.check.FixAction;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.modules.helm.HelmChartDetailsPane;
import com.jalvezo.studio.view.util.ResponsiveSizing;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The view is itself the root BorderPane: its center holds a split pane whose left side swaps
 * between the catalog and repository layouts, and whose right side holds a details drawer only
 * while one is open.
 */
public class HelmAppsView extends BorderPane {

    /**
     * Every Helm command in this view is issued through this service, normally paired with the
     * context string returned by safeContext().
     */
    private final KubectlService kubectl;
    private final Consumer<String> log;
    /**
     * Queried afresh on each safeContext() call, so a context switch elsewhere is seen by the next
     * command without rebuilding the view.
     */
    private final Supplier<String> getContext;

    /**
     * Starts as a no-op so handlers can call it directly, and setOnNavigate turns null back into a
     * no-op; the "HelmReleases" route is the only value sent from this class.
     */
    private Consumer<String> onNavigate = route -> { };

    /**
     * Runs the single "Helm" check and supplies its fix action inside ensureHelmAvailable; the
     * FULL profile is fixed at construction.
     */
    private final EnvironmentDiagnosticsManager diagnostics =
            new EnvironmentDiagnosticsManager(EnvironmentDiagnosticsManager.DiagnosticProfile.FULL);

    /**
     * Always holds content; detailsSection is added as a second item only while a chart is open,
     * and isDetailsOpen() tests exactly that membership.
     */
    private final SplitPane contentSplitPane = new SplitPane();
    private final ScrollPane storeScrollPane = new ScrollPane();
    private final ScrollPane reposScrollPane = new ScrollPane();
    /**
     * Shows exactly one of catalogSection or reposSection at a time; switchViewMode replaces its
     * children.
     */
    private final StackPane content = new StackPane();

    /**
     * Holds "catalog" or "repos". switchViewMode matches "repos" ignoring case, but the keyboard
     * shortcut compares it exactly, so the two only agree for the lowercase form passed
     * internally.
     */
    private String activeMode = "catalog";
    private final HBox modeTabBar = new HBox(4);
    private final Button catalogModeBtn = new Button();
    private final Button reposModeBtn = new Button();

    private final VBox catalogSection = new VBox(14);
    private final HBox categoryBar = new HBox(4);
    private final ScrollPane categoryScroll = new ScrollPane(categoryBar);
    /**
     * Receives one card per chart on the current page; renderStore clears and refills it on every
     * render.
     */
    private final FlowPane storeGrid = new FlowPane(16, 16);

    private final HBox catalogToolbar = new HBox(6);
    private final Button refreshButton = new Button("Refresh");
    private final Button syncButton = new Button("Sync Repos");
    private final Button addRepoButton = new Button("Add Repo");
    private final Button releasesButton = new Button("Installed Releases");

    /**
     * Its value feeds selectedNamespace(), which becomes the default target for installs; items
     * are replaced by each refresh with the cluster's namespaces.
     */
    private final ComboBox<String> namespaceSelector = new ComboBox<>();
    /**
     * Items come from populateRepoFilterCombo; the entry "All Repositories" disables repository
     * filtering in getFilteredApps.
     */
    private final ComboBox<String> repoFilterSelector = new ComboBox<>();
    private final TextField searchField = new TextField();
    /**
     * The item strings must match the switch cases in getFilteredApps character for character,
     * including the en dash in the name sorts; an unmatched value falls through to the Recommended
     * order.
     */
    private final ComboBox<String> sortSelector = new ComboBox<>();
    private final ToggleButton installedOnlyToggle = new ToggleButton("Installed Only");

    private final HBox statusBadges = new HBox(8);
    private final Label contextBadge = new Label();
    private final Label availableBadge = new Label();
    private final Label installedBadge = new Label();

    private final Label contextLabel = new Label();
    private final Label storeSummary = new Label();
    /**
     * Updated both from the FX thread and from async diagnostics callbacks, which is why writes
     * outside renderStore go through setAvailabilitySummary.
     */
    private final Label availabilitySummary = new Label("Preparing chart catalog...");

    private final VBox reposSection = new VBox(14);
    private final TextField repoSearchField = new TextField();
    private final FlowPane reposGrid = new FlowPane(16, 16);
    /**
     * Bound as preferred and max width by every repository card; updateResponsiveLayout recomputes
     * it so all cards resize together without rebuilding.
     */
    private final DoubleProperty repoCardWidth = new SimpleDoubleProperty(320.0);

    private final VBox detailsSection = new VBox();
    /**
     * A single details pane is reused; openDetails rebinds it to the chosen chart rather than
     * creating a new one.
     */
    private final HelmChartDetailsPane chartDetailsPane = new HelmChartDetailsPane();
    /**
     * The chart whose details are open, or null; buildCard compares each chart with it to add the
     * "selected" style, and a completed refresh reopens it to rebind fresh release data.
     */
    private HelmApp selectedApp;

    /**
     * Guards refreshInFlight, refreshQueued and refreshToken, which are touched both by refresh()
     * on the FX thread and by shouldApplyRefresh/finishRefresh inside async callbacks.
     */
    private final Object refreshLock = new Object();
    /**
     * False until the first availability check finishes; while false, renderStore shows the
     * unavailable state, install buttons are disabled, and dynamic search clears its results.
     */
    private volatile boolean helmReady = false;
    /**
     * True from the moment a refresh starts until finishRefresh runs; a refresh() call during that
     * window only sets refreshQueued.
     */
    private boolean refreshInFlight;
    private boolean refreshQueued;
    /**
     * Incremented on every refresh() call, including queued ones; async stages capture it and
     * discard their results when it has moved on.
     */
    private long refreshToken;

    /**
     * Either "All" or one of the built-in categories; rebuildCategoryBar resets it to "All" if it
     * no longer names a listed category.
     */
    private String selectedCategory = "All";

    /**
     * Shared width for catalog cards, bound by each card so a resize reflows the grid without
     * re-rendering.
     */
    private final DoubleProperty cardWidth = new SimpleDoubleProperty(280.0);
    /**
     * One-based page index; filter changes reset it to 1 and renderStore clamps it into
     * 1..totalPages before slicing.
     */
    private int currentPage = 1;
    /**
     * Starts at 8 to match the initial value given to pageSizeCombo; the combo listener is the
     * only place it changes.
     */
    private int pageSize = 8;
    private final ComboBox<Integer> pageSizeCombo = new ComboBox<>();
    private final Button prevPageBtn = new Button();
    private final Button nextPageBtn = new Button();
    private final Label pageInfoLabel = new Label();
    private final HBox paginationBar = new HBox(12);

    /**
     * Replaced wholesale with an immutable list by each refresh, never mutated in place, so
     * readers on the FX thread see a whole snapshot.
     */
    private List<InstalledRelease> installedReleases = List.of();
    /**
     * Never empty: a failed or empty namespace lookup falls back to a list containing only
     * "default".
     */
    private List<String> namespaces = List.of("default");
    /**
     * Either the repositories reported by Helm or, when that list is empty, one entry per distinct
     * repository named in the built-in catalog.
     */
    private List<KubectlService.HelmRepoRecord> configuredRepos = List.of();

    /**
     * A one-click repository suggestion: the name is passed to "helm repo add" and the description
     * is shown as a tooltip.
     */
    public record RepoPreset(String name, String url, String description) {}

    /**
     * Feeds the chips in the add-repository dialog, the quick-add bar in repository mode, and the
     * second lookup step in findRepoUrl.
     */
    public static final List<RepoPreset> POPULAR_PRESETS = List.of(
            new RepoPreset("bitnami", "https://charts.bitnami.com/bitnami", "Production-grade database and infrastructure charts"),
            new RepoPreset("jetstack", "https://charts.jetstack.io", "cert-manager, TLS automation, and PKI security"),
            new RepoPreset("argo", "https://argoproj.github.io/argo-helm", "Argo CD, Argo Workflows, GitOps continuous delivery"),
            new RepoPreset("prometheus-community", "https://prometheus-community.github.io/helm-charts", "Prometheus monitoring, Node Exporter, alertmanager"),
            new RepoPreset("grafana", "https://grafana.github.io/helm-charts", "Grafana dashboards, Loki log aggregation, Tempo"),
            new RepoPreset("traefik", "https://traefik.github.io/charts", "Modern cloud-native HTTP reverse proxy & ingress"),
            new RepoPreset("elastic", "https://helm.elastic.co", "Elasticsearch, Logstash, Kibana search cluster"),
            new RepoPreset("hashicorp", "https://helm.releases.hashicorp.com", "Vault secrets, Consul service mesh, Nomad")
    );

    /**
     * Charts found by triggerDynamicSearch. The search callback may append on a non-FX thread
     * while renderStore iterates on the FX thread; a copy-on-write list lets each iteration work
     * on a stable snapshot.
     */
    private final List<HelmApp> dynamicDiscoveredApps = new CopyOnWriteArrayList<>();

    /**
     * The built-in catalog. Its order defines the Recommended sort, its categories define the
     * category tabs, and each fullChart must be "repo/chart" because repoName() and chartName()
     * split on the slash. The last field seeds the values editor in the install and upgrade
     * dialogs; an empty string opens it blank.
     */
    private final List<HelmApp> apps = List.of(
            new HelmApp("PostgreSQL", "bitnami/postgresql", "https://charts.bitnami.com/bitnami", "Database", "Production-grade relational database for applications and platform services.", Feather.DATABASE, "Configures persistent storage and durable authentication.",
                    "auth:\n  postgresPassword: \"changeMe123!\"\nprimary:\n  persistence:\n    enabled: true\n    size: 8Gi\n  resources:\n    requests:\n      cpu: 250m\n      memory: 256Mi\n"),
            new HelmApp("MySQL", "bitnami/mysql", "https://charts.bitnami.com/bitnami", "Database", "Scalable relational SQL database engine for production web applications.", Feather.DATABASE, "Review root password and persistence storage requirements.",
                    "auth:\n  rootPassword: \"changeMe123!\"\nprimary:\n  persistence:\n    enabled: true\n    size: 10Gi\n"),
            new HelmApp("Redis", "bitnami/redis", "https://charts.bitnami.com/bitnami", "Cache", "In-memory data store for caching, queues, and fast stateful workloads.", Feather.SERVER, "Standalone mode with persistence disabled for maximum cache throughput.",
                    "architecture: standalone\nauth:\n  enabled: false\nmaster:\n  persistence:\n    enabled: false\n"),
            new HelmApp("MongoDB", "bitnami/mongodb", "https://charts.bitnami.com/bitnami", "Database", "Document database for stateful services and internal platform APIs.", Feather.HARD_DRIVE, "For production use, review auth, persistence, and replica settings.",
                    "auth:\n  rootPassword: \"changeMe123!\"\npersistence:\n  enabled: true\n  size: 8Gi\n"),
            new HelmApp("MinIO", "minio/minio", "https://charts.min.io/", "Storage", "High-performance S3 compatible object storage for cloud-native workloads.", Feather.ARCHIVE, "Provides local S3-compatible buckets and an embedded browser console.",
                    "rootUser: \"minioadmin\"\nrootPassword: \"minioadminPassword123\"\nreplicas: 1\npersistence:\n  enabled: true\n  size: 20Gi\n"),
            new HelmApp("Elasticsearch", "elastic/elasticsearch", "https://helm.elastic.co", "Database", "Distributed search and analytics engine for logs, metrics, and application data.", Feather.SEARCH, "Elasticsearch requires significant memory headroom (min 2GB RAM).",
                    "replicas: 1\nminimumMasterNodes: 1\nresources:\n  requests:\n    cpu: \"500m\"\n    memory: \"2Gi\"\n"),
            new HelmApp("Prometheus", "prometheus-community/prometheus", "https://prometheus-community.github.io/helm-charts", "Observability", "Metrics monitoring system with time-series alerting rules engine.", Feather.ACTIVITY, "Scrapes in-cluster endpoints and exposes metrics on port 9090.",
                    "server:\n  retention: \"15d\"\n  persistentVolume:\n    enabled: true\n    size: 8Gi\nalertmanager:\n  enabled: true\n"),
            new HelmApp("Grafana", "grafana/grafana", "https://grafana.github.io/helm-charts", "Observability", "Operational dashboarding platform for Prometheus, Elasticsearch, and CloudWatch.", Feather.BAR_CHART_2, "Default credentials: admin / prom-operator. Preloaded dashboards included.",
                    "adminPassword: \"admin\"\npersistence:\n  enabled: true\n  size: 5Gi\nservice:\n  type: ClusterIP\n"),
            new HelmApp("OpenTelemetry Collector", "open-telemetry/opentelemetry-collector", "https://open-telemetry.github.io/opentelemetry-helm-charts", "Observability", "Vendor-agnostic telemetry agent collecting metrics, logs, and distributed traces.", Feather.RADIO, "Deploys collector as a deployment receiving OTLP gRPC and HTTP spans.",
                    "mode: deployment\nconfig:\n  receivers:\n    otlp:\n      protocols:\n        grpc:\n          endpoint: 0.0.0.0:4317\n        http:\n          endpoint: 0.0.0.0:4318\n"),
            new HelmApp("Kibana", "elastic/kibana", "https://helm.elastic.co", "Observability", "Visual exploration and real-time dashboard visualization for Elasticsearch.", Feather.EYE, "Connects automatically to an existing Elasticsearch service.",
                    "resources:\n  requests:\n    cpu: \"250m\"\n    memory: \"1Gi\"\n"),
            new HelmApp("Jaeger", "jaegertracing/jaeger", "https://jaegertracing.github.io/helm-charts", "Observability", "End-to-end distributed tracing for microservice transactions and latency.", Feather.COMPASS, "All-in-one deployment with in-memory storage for development clusters.",
                    "provisionDataStore:\n  cassandra: false\nallInOne:\n  enabled: true\nstorage:\n  type: memory\n"),
            new HelmApp("NGINX Ingress", "ingress-nginx/ingress-nginx", "https://kubernetes.github.io/ingress-nginx", "Networking", "Ingress controller for application routing and local traffic entry.", Feather.GLOBE, "Review service type (LoadBalancer or NodePort) to match the cluster setup.",
                    "controller:\n  service:\n    type: LoadBalancer\n  metrics:\n    enabled: true\n"),
            new HelmApp("Traefik", "traefik/traefik", "https://traefik.github.io/charts", "Networking", "Modern cloud-native reverse proxy and Kubernetes ingress controller.", Feather.GLOBE, "Exposes HTTP port 8000 and dashboard route.",
                    "ingressRoute:\n  dashboard:\n    enabled: true\nports:\n  web:\n    port: 8000\n    expose: true\n"),
            new HelmApp("Cilium", "cilium/cilium", "https://helm.cilium.io/", "Networking", "eBPF-based networking, observability, and network security for Kubernetes.", Feather.SHIELD, "Requires cluster node eBPF kernel support.",
                    "operator:\n  replicas: 1\nhubble:\n  enabled: true\n  relay:\n    enabled: true\n  ui:\n    enabled: true\n"),
            new HelmApp("MetalLB", "metallb/metallb", "https://metallb.github.io/metallb", "Networking", "Bare-metal load-balancer implementation for Kubernetes clusters.", Feather.SHARE_2, "Requires IPAddressPool and L2Advertisement configuration after install.", ""),
            new HelmApp("ExternalDNS", "kubernetes-sigs/external-dns", "https://kubernetes-sigs.github.io/external-dns/", "Networking", "Synchronizes exposed Kubernetes Services and Ingresses with DNS providers.", Feather.EXTERNAL_LINK, "Configure target DNS provider credentials in values.",
                    "sources:\n  - service\n  - ingress\nprovider: inmemory\n"),
            new HelmApp("cert-manager", "jetstack/cert-manager", "https://charts.jetstack.io", "Security", "Certificate automation for ingress and internal TLS workflows.", Feather.SHIELD, "cert-manager CRDs are enabled by default in this template.", "crds:\n  enabled: true\n"),
            new HelmApp("Vault", "hashicorp/vault", "https://helm.releases.hashicorp.com", "Security", "Secrets management, encryption as a service, and privileged access control.", Feather.LOCK, "Runs in dev mode with file storage for fast cluster bootstrap.",
                    "server:\n  dev:\n    enabled: true\n  dataStorage:\n    enabled: true\n    size: 5Gi\n"),
            new HelmApp("Keycloak", "codecentric/keycloak", "https://codecentric.github.io/helm-charts", "Identity", "Identity and access management for modern internal platforms.", Feather.USER_CHECK, "Review hostname, ingress, and admin credentials before production use.",
                    "auth:\n  adminUser: \"admin\"\n  adminPassword: \"adminPassword123\"\npostgresql:\n  enabled: true\n"),
            new HelmApp("Harbor", "harbor/harbor", "https://helm.goharbor.io", "Security", "Cloud-native trusted container registry storing, signing, and scanning images.", Feather.BOX, "Review externalURL and admin password before installing.",
                    "expose:\n  type: clusterIP\nexternalURL: https://harbor.local\npersistence:\n  enabled: true\n"),
            new HelmApp("Argo CD", "argo/argo-cd", "https://argoproj.github.io/argo-helm", "GitOps", "Declarative GitOps delivery and cluster application management.", Feather.GIT_BRANCH, "Initial admin password stored in secret argocd-initial-admin-secret.",
                    "server:\n  insecure: true\nconfigs:\n  params:\n    server.insecure: true\n"),
            new HelmApp("Jenkins", "jenkins/jenkins", "https://charts.jenkins.io", "CI/CD", "Battle-tested automation server with Kubernetes agent scaling.", Feather.TERMINAL, "Generates admin credentials and mounts persistent home volume.",
                    "controller:\n  adminPassword: \"adminPassword123\"\n  serviceType: ClusterIP\npersistence:\n  enabled: true\n  size: 10Gi\n"),
            new HelmApp("RabbitMQ", "bitnami/rabbitmq", "https://charts.bitnami.com/bitnami", "Messaging", "Reliable messaging backbone for event-driven services and worker pipelines.", Feather.SEND, "For production use, review durable credentials and persistence values.",
                    "auth:\n  username: \"user\"\n  password: \"userPassword123\"\npersistence:\n  enabled: true\n  size: 8Gi\n"),
            new HelmApp("Kafka", "bitnami/kafka", "https://charts.bitnami.com/bitnami", "Messaging", "Distributed event streaming platform for high-throughput pipelines.", Feather.SHARE_2, "Configured in KRaft mode without external ZooKeeper requirement.",
                    "kraft:\n  enabled: true\nreplicaCount: 1\npersistence:\n  enabled: true\n  size: 8Gi\n"),
            new HelmApp("Mailhog", "codecentric/mailhog", "https://codecentric.github.io/helm-charts", "Developer tools", "Safe SMTP capture for local testing and preview environments.", Feather.MAIL, "Safe mock SMTP server with embedded web UI.",
                    "service:\n  type: ClusterIP\n")
    );

    /**
     * Configures every control before the build methods place them into layouts, wires listeners
     * that re-render on filter changes, then triggers the first refresh. Nothing is loaded
     * synchronously here: the cluster data arrives later through refresh().
     */
    public HelmAppsView(KubectlService kubectl, Consumer<String> log, Supplier<String> getContext) {
        this.kubectl = kubectl;
        this.log = log;
        this.getContext = getContext;

        getStyleClass().addAll("helm-store-root", "root-card-bg");

        storeScrollPane.setFitToWidth(true);
        storeScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        storeScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        storeScrollPane.getStyleClass().add("helm-store-scroll");
        // The inline transparent background lets the panel style show through the scroll pane's
        // viewport instead of the default control fill.
        storeScrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");
        storeScrollPane.setContent(storeGrid);
        VBox.setVgrow(storeScrollPane, Priority.ALWAYS);
        
        reposScrollPane.setFitToWidth(true);
        reposScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        reposScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        reposScrollPane.getStyleClass().add("helm-store-scroll");
        reposScrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");
        reposScrollPane.setContent(reposGrid);
        VBox.setVgrow(reposScrollPane, Priority.ALWAYS);

        content.getStyleClass().addAll("helm-store-content-shell");

        storeGrid.setHgap(16);
        storeGrid.setVgap(16);
        storeGrid.getStyleClass().add("helm-store-grid");

        catalogSection.setPadding(new Insets(16, 20, 14, 20));
        catalogSection.getStyleClass().addAll("helm-store-panel", "helm-catalog-panel");
        VBox.setVgrow(catalogSection, Priority.ALWAYS);

        reposSection.setPadding(new Insets(16, 20, 14, 20));
        reposSection.getStyleClass().addAll("helm-store-panel", "helm-catalog-panel");
        VBox.setVgrow(reposSection, Priority.ALWAYS);

        reposGrid.setHgap(16);
        reposGrid.setVgap(16);
        reposGrid.getStyleClass().add("helm-repos-grid");

        namespaceSelector.setPromptText("Namespace");
        namespaceSelector.setPrefWidth(ResponsiveSizing.width(130, 100, 140));
        namespaceSelector.setVisibleRowCount(8);
        namespaceSelector.getStyleClass().add("helm-store-input");
        // Changing the namespace re-renders without resetting the page because the filtered list
        // does not depend on namespace, only the summary text and install default do.
        namespaceSelector.valueProperty().addListener((obs, oldVal, newVal) -> renderStore());

        repoFilterSelector.setPromptText("Repository");
        repoFilterSelector.setPrefWidth(ResponsiveSizing.width(135, 105, 145));
        repoFilterSelector.setVisibleRowCount(8);
        repoFilterSelector.getStyleClass().addAll("helm-store-input", "helm-sort-combo");
        // Resets to page 1 before re-rendering, since a narrower repository filter can leave fewer
        // pages than the current index.
        repoFilterSelector.valueProperty().addListener((obs, oldVal, newVal) -> {
            currentPage = 1;
            renderStore();
        });

        searchField.setPromptText("Search charts... (/ to focus)");
        searchField.setPrefWidth(ResponsiveSizing.width(220, 150, 240));
        searchField.getStyleClass().addAll("helm-store-input", "search-field");
        // Local matches render at once; triggerDynamicSearch then queries repositories, and any
        // new charts it finds trigger a second render later.
        searchField.textProperty().addListener((obs, oldValue, newValue) -> {
            currentPage = 1;
            renderStore();
            triggerDynamicSearch(newValue);
        });

        repoSearchField.setPromptText("Search repositories by name or URL...");
        repoSearchField.setPrefWidth(ResponsiveSizing.width(280, 180, 320));
        repoSearchField.getStyleClass().addAll("helm-store-input", "search-field");
        // Repository search only re-renders the repository grid; the catalog grid is untouched.
        repoSearchField.textProperty().addListener((obs, oldValue, newValue) -> renderRepositories());

        sortSelector.getItems().setAll("Recommended", "Name (A–Z)", "Name (Z–A)", "Category", "Installed First");
        sortSelector.setValue("Recommended");
        sortSelector.setPrefWidth(ResponsiveSizing.width(130, 105, 140));
        sortSelector.getStyleClass().addAll("helm-store-input", "helm-sort-combo");
        sortSelector.valueProperty().addListener((obs, oldVal, newVal) -> {
            currentPage = 1;
            renderStore();
        });

        // Toggling this filter restricts the list to charts that getInstalledRelease matches in
        // any namespace.
        installedOnlyToggle.setGraphic(icon(Feather.CHECK_CIRCLE, "#10b981", 11));
        installedOnlyToggle.getStyleClass().addAll("filter-toggle-btn", "helm-filter-toggle");
        installedOnlyToggle.selectedProperty().addListener((obs, oldVal, newVal) -> {
            currentPage = 1;
            renderStore();
        });

        categoryBar.getStyleClass().addAll("details-tab-bar", "helm-category-tab-bar");
        categoryBar.setAlignment(Pos.CENTER_LEFT);
        categoryBar.setSpacing(2);
        // Both scroll bars are hidden, so the row of category tabs is laid out at its natural
        // width inside the scroll viewport.
        categoryScroll.setContent(categoryBar);
        categoryScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        categoryScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        categoryScroll.setFitToHeight(true);
        categoryScroll.getStyleClass().add("helm-category-scroll");

        refreshButton.getStyleClass().addAll("toolbar-btn", "ghost");
        refreshButton.setGraphic(icon(Feather.REFRESH_CW, "#64748b", 12));
        refreshButton.setCursor(Cursor.HAND);
        refreshButton.setFocusTraversable(false);
        // Every toolbar action either re-runs refresh() directly or ends with a refresh after its
        // Helm command finishes.
        refreshButton.setOnAction(e -> refresh());

        syncButton.getStyleClass().addAll("toolbar-btn", "ghost");
        syncButton.setGraphic(icon(Feather.DOWNLOAD_CLOUD, "#64748b", 12));
        syncButton.setCursor(Cursor.HAND);
        syncButton.setFocusTraversable(false);
        syncButton.setOnAction(e -> syncRepositories());

        addRepoButton.getStyleClass().addAll("toolbar-btn", "ghost");
        addRepoButton.setGraphic(icon(Feather.PLUS, "#64748b", 12));
        addRepoButton.setCursor(Cursor.HAND);
        addRepoButton.setFocusTraversable(false);
        addRepoButton.setOnAction(e -> openAddRepoDialog());

        releasesButton.getStyleClass().addAll("details-action-btn-secondary", "helm-store-releases-btn");
        releasesButton.setGraphic(icon(Feather.PACKAGE, "#0284c7", 12));
        releasesButton.setCursor(Cursor.HAND);
        releasesButton.setFocusTraversable(false);
        // Jumping to installed releases is delegated to the host through onNavigate; this view
        // does not show releases itself.
        releasesButton.setOnAction(e -> {
            if (onNavigate != null) {
                onNavigate.accept("HelmReleases");
            }
        });

        catalogToolbar.getStyleClass().add("section-actions");
        catalogToolbar.setAlignment(Pos.CENTER_RIGHT);
        catalogToolbar.setSpacing(6);
        catalogToolbar.getChildren().setAll(refreshButton, syncButton, addRepoButton, releasesButton);

        // The mode switcher and pagination bar must exist before buildCatalogSection and
        // buildReposSection, which insert those same nodes into their layouts; the drawer is wired
        // before any card can open it.
        buildModeSwitcher();
        buildPaginationBar();
        setupDetailsDrawer();
        buildCatalogSection();
        buildReposSection();

        // The view opens in catalog mode, matching the initial activeMode value.
        content.getChildren().setAll(catalogSection);
        contentSplitPane.getItems().setAll(content);
        contentSplitPane.getStyleClass().add("helm-store-split-pane");
        // The catalog side follows window resizes while the details drawer keeps its width, so
        // opening details shrinks only the card grid.
        SplitPane.setResizableWithParent(content, true);
        SplitPane.setResizableWithParent(detailsSection, false);
        setCenter(contentSplitPane);
        // Seeds card widths before any real width is known. With 1120, usable width is 1064, which
        // yields 4 columns and cards of floor((1064 - 48) / 4) = 254.
        updateResponsiveLayout(1120.0);
        // Both the content pane and the whole view trigger relayout; zero widths reported during
        // initial layout are skipped so cards never collapse to the minimums.
        content.widthProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && newVal.doubleValue() > 0) {
                updateResponsiveLayout(newVal.doubleValue());
            }
        });
        widthProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && newVal.doubleValue() > 0) {
                updateResponsiveLayout(newVal.doubleValue());
            }
        });
        setupKeyboardShortcuts();
        // Filling the repository filter before refresh() gives the combo "All Repositories" plus
        // the catalog's repository names even while cluster data is still loading.
        populateRepoFilterCombo();
        refresh();
    }
    
    /**
     * The repository count starts at 0 and is corrected by updateModeButtonLabels once a refresh
     * has loaded configuredRepos.
     */
    private void buildModeSwitcher() {
        catalogModeBtn.setText("Charts Catalog (" + apps.size() + ")");
        catalogModeBtn.setGraphic(icon(Feather.SHOPPING_BAG, "#0284c7", 12));
        catalogModeBtn.getStyleClass().addAll("details-tab-btn", "active");
        catalogModeBtn.setCursor(Cursor.HAND);
        catalogModeBtn.setFocusTraversable(false);
        catalogModeBtn.setOnAction(e -> switchViewMode("catalog"));

        reposModeBtn.setText("Repositories (0)");
        reposModeBtn.setGraphic(icon(Feather.ARCHIVE, "#0284c7", 12));
        reposModeBtn.getStyleClass().addAll("details-tab-btn");
        reposModeBtn.setCursor(Cursor.HAND);
        reposModeBtn.setFocusTraversable(false);
        reposModeBtn.setOnAction(e -> switchViewMode("repos"));

        modeTabBar.getStyleClass().addAll("details-tab-bar", "helm-mode-tab-bar");
        modeTabBar.setAlignment(Pos.CENTER_LEFT);
        modeTabBar.setSpacing(4);
        modeTabBar.getChildren().setAll(catalogModeBtn, reposModeBtn);
    }

    /**
     * Any value other than "repos" selects the catalog. Entering repository mode closes the
     * details drawer because it belongs to the catalog, then re-renders repository cards;
     * returning re-renders the store so it reflects changes made meanwhile.
     */
    public void switchViewMode(String mode) {
        this.activeMode = mode;
        if ("repos".equalsIgnoreCase(mode)) {
            catalogModeBtn.getStyleClass().remove("active");
            if (!reposModeBtn.getStyleClass().contains("active")) {
                reposModeBtn.getStyleClass().add("active");
            }
            content.getChildren().setAll(reposSection);
            closeDetails();
            renderRepositories();
        } else {
            reposModeBtn.getStyleClass().remove("active");
            if (!catalogModeBtn.getStyleClass().contains("active")) {
                catalogModeBtn.getStyleClass().add("active");
            }
            content.getChildren().setAll(catalogSection);
            renderStore();
        }
    }

    public String getActiveViewMode() {
        return activeMode;
    }

    public String getCurrentViewMode() {
        return activeMode;
    }

    /**
     * Key handling runs in priority order. Escape first closes an open drawer, otherwise it clears
     * a non-empty search field. "/" or Shortcut+F focuses the search box of the active mode. These
     * focus keys are ignored while a text control has focus, so "/" can still be typed into a
     * field.
     */
    private void setupKeyboardShortcuts() {
        setOnKeyPressed(event -> {
            boolean inTextInput = event.getTarget() instanceof TextInputControl;

            if (event.getCode() == KeyCode.ESCAPE) {
                if (isDetailsOpen()) {
                    closeDetails();
                    event.consume();
                    return;
                }
                if (inTextInput && searchField.isFocused() && !searchField.getText().isEmpty()) {
                    searchField.clear();
                    event.consume();
                    return;
                }
            }

            if (!inTextInput && (event.getCode() == KeyCode.SLASH || (event.getCode() == KeyCode.F && event.isShortcutDown()))) {
                if ("repos".equals(activeMode)) {
                    repoSearchField.requestFocus();
                    repoSearchField.selectAll();
                } else {
                    searchField.requestFocus();
                    searchField.selectAll();
                }
                event.consume();
            }
        });
    }

    /**
     * Install and upgrade actions in the drawer route back to handleInstallOrUpgrade, so the
     * drawer and the cards share one entry point. The navigate handler passed here is the no-op
     * default; setOnNavigate forwards any later replacement.
     */
    private void setupDetailsDrawer() {
        detailsSection.getStyleClass().addAll("helm-chart-details-drawer", "details-section");
        detailsSection.setMinWidth(320);
        detailsSection.setPrefWidth(430);
        VBox.setVgrow(chartDetailsPane, Priority.ALWAYS);
        detailsSection.getChildren().setAll(chartDetailsPane);

        chartDetailsPane.setOnAction(this::handleInstallOrUpgrade);
        chartDetailsPane.setOnNavigate(onNavigate);
        chartDetailsPane.setOnClose(this::closeDetails);
    }

    /**
     * Whether the details drawer is showing, taken from whether it is currently an item of the
     * split pane.
     */
    public boolean isDetailsOpen() {
        return contentSplitPane.getItems().contains(detailsSection);
    }

    /**
     * Binds the drawer to the chart, its matching release or null, the current context and the
     * namespace. The drawer is added only if absent, so re-opening from a refresh rebinds without
     * resetting the divider. The store is re-rendered so the card's selected style moves, and
     * layout is recomputed for the narrower grid.
     */
    public void openDetails(HelmApp app) {
        if (app == null) return;
        this.selectedApp = app;

        Optional<InstalledRelease> relOpt = getInstalledRelease(app);
        chartDetailsPane.bindChart(app, relOpt.orElse(null), safeContext(), selectedNamespace());

        if (!contentSplitPane.getItems().contains(detailsSection)) {
            contentSplitPane.getItems().add(detailsSection);
            // A divider position of 0.63 gives the card grid about 63% of the split pane width on
            // first opening.
            contentSplitPane.setDividerPositions(0.63);
        }

        renderStore();
        if (content.getWidth() > 0) {
            updateResponsiveLayout(content.getWidth());
        }
    }

    /**
     * Clearing selectedApp before re-rendering ensures no card keeps the "selected" style;
     * removing an absent drawer is harmless.
     */
    public void closeDetails() {
        this.selectedApp = null;
        contentSplitPane.getItems().remove(detailsSection);
        renderStore();
        if (content.getWidth() > 0) {
            updateResponsiveLayout(content.getWidth());
        }
    }

    public HelmApp getSelectedApp() {
        return selectedApp;
    }

    /**
     * Stores the handler, mapping null to a no-op, and passes the same handler to the details pane
     * so both navigate the same way.
     */
    public void setOnNavigate(Consumer<String> onNavigate) {
        this.onNavigate = onNavigate != null ? onNavigate : route -> { };
        if (chartDetailsPane != null) {
            chartDetailsPane.setOnNavigate(this.onNavigate);
        }
    }

    /**
     * Runs "helm repo update" on the common pool so the UI stays responsive; success and failure
     * messages are marshalled back with Platform.runLater. A success triggers a full refresh so
     * catalog and repository state reload together.
     */
    private void syncRepositories() {
        logLine("[Helm] Updating Helm repositories...");
        Toast.show("Updating Helm repositories...");
        CompletableFuture.runAsync(() -> {
            try {
                String out = kubectl.runHelmWithContext("helm repo update", safeContext());
                Platform.runLater(() -> {
                    logLine("[Helm] Repositories updated: " + out);
                    Toast.show("Helm repositories successfully updated.");
                    refresh();
                });
            } catch (Exception e) {
                LoggerUtil.error("[Helm] Failed to update repositories", e);
                Platform.runLater(() -> {
                    logLine("[Helm] Failed to update repositories: " + e.getMessage());
                    Toast.show("Failed to update repositories: " + e.getMessage());
                });
            }
        });
    }

    /**
     * Builds a modal dialog and blocks in showAndWait. The Add button stays disabled while either
     * text field is empty. Preset chips only fill the fields; nothing runs until the user
     * confirms.
     */
    private void openAddRepoDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Add Helm Repository");
        ButtonType addType = new ButtonType("Add Repository", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(addType, ButtonType.CANCEL);
        AppDialogSupport.prepare(dialog, "helm-install-dialog");
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(520, 320, 520));

        TextField repoNameField = new TextField();
        repoNameField.setPromptText("e.g. bitnami, elastic, jetstack");
        repoNameField.getStyleClass().add("jalvezo-dialog-input");

        TextField repoUrlField = new TextField();
        repoUrlField.setPromptText("https://charts.example.com");
        repoUrlField.getStyleClass().add("jalvezo-dialog-input");

        Label presetsLabel = fieldLabel("Popular Presets");
        FlowPane presetsFlow = new FlowPane(6, 6);
        presetsFlow.setAlignment(Pos.CENTER_LEFT);
        for (RepoPreset p : POPULAR_PRESETS) {
            Button chip = new Button(p.name());
            chip.getStyleClass().addAll("helm-preset-chip");
            chip.setCursor(Cursor.HAND);
            chip.setFocusTraversable(false);
            // The tooltip combines the preset description and URL, so the user sees the address
            // before the chip fills the fields.
            TooltipSupport.install(chip, p.description() + " (" + p.url() + ")");
            chip.setOnAction(e -> {
                repoNameField.setText(p.name());
                repoUrlField.setText(p.url());
            });
            presetsFlow.getChildren().add(chip);
        }

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        grid.addRow(0, fieldLabel("Repo Name"), repoNameField);
        grid.addRow(1, fieldLabel("Repo URL"), repoUrlField);
        grid.addRow(2, presetsLabel, presetsFlow);

        Label summary = label("JalveZo will run 'helm repo add <name> <url> --force-update' and refresh your local chart index.", "");
        summary.getStyleClass().add("helm-install-summary");
        summary.setWrapText(true);

        VBox body = new VBox(12, grid, summary);
        body.getStyleClass().addAll("jalvezo-dialog-body", "helm-install-shell");
        dialog.getDialogPane().setContent(AppDialogSupport.content("fas-plus-circle", "Add Custom Helm Repository",
                "Register a new Helm chart repository for the current cluster context.", body));

        Button addButton = (Button) dialog.getDialogPane().lookupButton(addType);
        // The binding recomputes on every keystroke, so the Add button enables as soon as both
        // fields hold text.
        addButton.disableProperty().bind(repoNameField.textProperty().isEmpty().or(repoUrlField.textProperty().isEmpty()));

        // The Helm commands start asynchronously from inside the result converter, so the dialog
        // closes at once and completion is reported later by toast and log. The add is followed by
        // an update so the new repository's index is local before the refresh reads it.
        dialog.setResultConverter(bt -> {
            if (bt == addType) {
                String name = repoNameField.getText().trim();
                String url = repoUrlField.getText().trim();
                logLine("[Helm] Adding repository " + name + " -> " + url);

                CompletableFuture.runAsync(() -> {
                    try {
                        kubectl.runHelmWithContext("helm repo add " + name + " " + url + " --force-update", safeContext());
                        kubectl.runHelmWithContext("helm repo update", safeContext());
                        Platform.runLater(() -> {
                            logLine("[Helm] Repository " + name + " added successfully.");
                            Toast.show("Repository '" + name + "' added successfully.");
                            refresh();
                        });
                    } catch (Exception ex) {
                        LoggerUtil.error("[Helm] Failed to add repository " + name, ex);
                        Platform.runLater(() -> {
                            logLine("[Helm] Failed to add repository: " + ex.getMessage());
                            Toast.show("Failed to add repository: " + ex.getMessage());
                        });
                    }
                });
            }
            // Returning the pressed button type unchanged makes showAndWait's result the button
            // that closed the dialog.
            return bt;
        });
        dialog.showAndWait();
    }

    /**
     * Serialises refreshes with a token. Suppose refresh A starts with token 1 and refresh B
     * arrives while A runs: B raises the token to 2 and sets queued. A's callbacks then see a
     * stale token, skip applying their data and call finishRefresh, which sees queued and starts a
     * fresh run with token 3. Every path must reach finishRefresh exactly once, or refreshInFlight
     * stays true and later refreshes only queue.
     */
    public void refresh() {
        long token;
        synchronized (refreshLock) {
            refreshToken++;
            if (refreshInFlight) {
                refreshQueued = true;
                return;
            }
            refreshInFlight = true;
            token = refreshToken;
        }
        // The context is read once here and reused by every stage of this refresh, so all data
        // loaded together comes from the same context.
        String ctx = safeContext();
        logLine("[Helm] Refresh requested for context " + ctx);
        contextLabel.setText("Context: " + ctx);
        ensureHelmAvailable().thenAccept(ready -> Platform.runLater(() -> {
            // Results are dropped if a newer refresh was requested during the availability check;
            // finishRefresh still runs so any queued request can start.
            if (!shouldApplyRefresh(token)) {
                finishRefresh();
                return;
            }
            helmReady = ready;
            // When Helm is unavailable both grids render their unavailable or empty states and the
            // refresh ends without loading cluster data.
            if (!ready) {
                logLine("[Helm] Rendering unavailable state for context " + ctx);
                renderStore();
                renderRepositories();
                finishRefresh();
                return;
            }
            // On success, finishRefresh is called later by loadNamespacesInstalledAndRepos, not
            // here, so the in-flight flag covers the whole data load.
            loadNamespacesInstalledAndRepos(ctx, token);
        })).exceptionally(error -> {
            // If the chain fails, clearing the in-flight flag here keeps later refresh requests
            // from queuing forever.
            finishRefresh();
            return null;
        });
    }

    /**
     * Assembles the catalog layout: a title row with context and count badges, the mode tabs, a
     * filter row, the category tabs, the scrolling grid and the pagination bar. The grid and
     * pagination bar are filled later by renderStore.
     */
    private void buildCatalogSection() {
        Label title = label("Helm Application Store", "");
        title.getStyleClass().add("helm-store-section-title");
        Label subtitle = label("Curated catalog of production-ready Kubernetes applications and infrastructure services.", "");
        subtitle.getStyleClass().add("helm-store-section-subtitle");

        FontIcon headingIcon = icon(Feather.SHOPPING_BAG, "#0284c7", 17);
        StackPane iconWrap = new StackPane(headingIcon);
        iconWrap.getStyleClass().add("helm-store-header-icon-wrap");
        iconWrap.setPrefSize(34, 34);
        iconWrap.setMinSize(34, 34);
        iconWrap.setMaxSize(34, 34);

        VBox titleBox = new VBox(2, title, subtitle);

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        statusBadges.setAlignment(Pos.CENTER_RIGHT);
        statusBadges.getChildren().setAll(contextBadge, availableBadge, installedBadge);

        HBox titleRow = new HBox(12, iconWrap, titleBox, headerSpacer, statusBadges);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        Label nsPrefix = new Label();
        nsPrefix.setGraphic(icon(Feather.FOLDER, "#0284c7", 12));
        TooltipSupport.install(nsPrefix, "Target namespace");
        HBox nsBox = new HBox(5, nsPrefix, namespaceSelector);
        nsBox.setAlignment(Pos.CENTER_LEFT);

        Label repoPrefix = new Label();
        repoPrefix.setGraphic(icon(Feather.ARCHIVE, "#0284c7", 12));
        TooltipSupport.install(repoPrefix, "Filter by repository");
        HBox repoBox = new HBox(5, repoPrefix, repoFilterSelector);
        repoBox.setAlignment(Pos.CENTER_LEFT);

        Label sortPrefix = new Label();
        sortPrefix.setGraphic(icon(Feather.LIST, "#0284c7", 12));
        TooltipSupport.install(sortPrefix, "Sort charts");
        HBox sortBox = new HBox(5, sortPrefix, sortSelector);
        sortBox.setAlignment(Pos.CENTER_LEFT);

        Region toolbarSpacer = new Region();
        HBox.setHgrow(toolbarSpacer, Priority.ALWAYS);

        // The spacer grows to push the action toolbar to the right edge, while the filters keep
        // their preferred widths on the left.
        HBox filters = new HBox(8,
                searchField,
                nsBox,
                repoBox,
                sortBox,
                installedOnlyToggle,
                toolbarSpacer,
                catalogToolbar
        );
        filters.setAlignment(Pos.CENTER_LEFT);
        filters.getStyleClass().add("helm-store-filter-row");

        VBox heading = new VBox(12, titleRow, modeTabBar, filters, categoryScroll);
        storeGrid.setAlignment(Pos.TOP_LEFT);
        catalogSection.getChildren().setAll(heading, storeScrollPane, paginationBar);
    }

    /**
     * Used by the quick-add chips. It runs only "helm repo add" with force-update, without the
     * extra "helm repo update" the dialog path performs, then refreshes on success.
     */
    public void addRepositoryDirectly(String name, String url) {
        logLine("[Helm] Adding repository " + name + " -> " + url);
        Toast.show("Adding " + name + " repository...");
        CompletableFuture.runAsync(() -> {
            try {
                String cmd = "helm repo add " + name + " " + url + " --force-update";
                kubectl.runHelmWithContext(cmd, safeContext());
                Platform.runLater(() -> {
                    Toast.show("Repository '" + name + "' added successfully.");
                    logLine("[Helm] Repository " + name + " added.");
                    refresh();
                });
            } catch (Exception ex) {
                LoggerUtil.error("[Helm] Failed to add repository " + name, ex);
                Platform.runLater(() -> {
                    Toast.show("Failed to add repository: " + ex.getMessage());
                    logLine("[Helm] Error adding repository: " + ex.getMessage());
                });
            }
        });
    }

    /**
     * Each preset chip adds its repository immediately via addRepositoryDirectly, unlike the
     * dialog chips, which only fill in the form.
     */
    private HBox buildRepoPresetsBar() {
        Label heading = label("Quick Add Popular:", "helm-store-filter-hint");
        heading.setStyle("-fx-font-weight: 700; -fx-font-size: 11px;");
        FontIcon starIcon = icon(Feather.COMPASS, "#0284c7", 13);
        HBox labelBox = new HBox(6, starIcon, heading);
        labelBox.setAlignment(Pos.CENTER_LEFT);

        FlowPane presetsFlow = new FlowPane(6, 6);
        presetsFlow.setAlignment(Pos.CENTER_LEFT);
        
        for (RepoPreset preset : POPULAR_PRESETS) {
            Button chip = new Button("+ " + preset.name());
            chip.getStyleClass().addAll("helm-preset-chip");
            chip.setCursor(Cursor.HAND);
            chip.setFocusTraversable(false);
            TooltipSupport.install(chip, preset.description() + " (" + preset.url() + ")");
            chip.setOnAction(e -> addRepositoryDirectly(preset.name(), preset.url()));
            presetsFlow.getChildren().add(chip);
        }

        HBox bar = new HBox(10, labelBox, presetsFlow);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(2, 4, 4, 4));
        return bar;
    }

    /**
     * Assembles the repository layout: title row, mode tabs, a search and action row, the preset
     * bar and the scrolling card grid filled by renderRepositories.
     */
    private void buildReposSection() {
        Label title = label("Helm Repositories", "");
        title.getStyleClass().add("helm-store-section-title");
        Label subtitle = label("Configured chart repositories, remote index caches, and package registries.", "");
        subtitle.getStyleClass().add("helm-store-section-subtitle");

        FontIcon headingIcon = icon(Feather.ARCHIVE, "#0284c7", 17);
        StackPane iconWrap = new StackPane(headingIcon);
        iconWrap.getStyleClass().add("helm-store-header-icon-wrap");
        iconWrap.setPrefSize(34, 34);
        iconWrap.setMinSize(34, 34);
        iconWrap.setMaxSize(34, 34);

        VBox titleBox = new VBox(2, title, subtitle);

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);

        HBox titleRow = new HBox(12, iconWrap, titleBox, headerSpacer);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        Button addRepoBtn = new Button("Add Repository", icon(Feather.PLUS, "#ffffff", 12));
        addRepoBtn.getStyleClass().addAll("details-action-btn-primary", "helm-details-action-btn");
        addRepoBtn.setOnAction(e -> openAddRepoDialog());

        Button syncAllBtn = new Button("Sync All Repos", icon(Feather.DOWNLOAD_CLOUD, "#0284c7", 12));
        syncAllBtn.getStyleClass().addAll("toolbar-btn", "ghost");
        syncAllBtn.setOnAction(e -> syncRepositories());

        Region repoSpacer = new Region();
        HBox.setHgrow(repoSpacer, Priority.ALWAYS);

        HBox repoFilters = new HBox(10, repoSearchField, repoSpacer, syncAllBtn, addRepoBtn);
        repoFilters.setAlignment(Pos.CENTER_LEFT);
        repoFilters.getStyleClass().add("helm-store-filter-row");

        HBox presetsBar = buildRepoPresetsBar();

        VBox heading = new VBox(10, titleRow, modeTabBar, repoFilters, presetsBar);
        reposGrid.setAlignment(Pos.TOP_LEFT);
        reposSection.getChildren().setAll(heading, reposScrollPane);
    }

    /**
     * Runs two independent loads. Namespaces come through KubectlService's future, and any failure
     * is turned into a "default" list. Releases and repositories are fetched together on a
     * background thread, so both fields update in the same FX step. Only the second branch calls
     * finishRefresh, which ends the refresh once releases and repositories are applied.
     */
    private void loadNamespacesInstalledAndRepos(String ctx, long token) {
        logLine("[Helm] Loading namespaces for context " + ctx);
        kubectl.listNamespaces(ctx)
                .exceptionally(ex -> List.<String>of("default"))
                .thenAccept(ns -> Platform.runLater(() -> {
                    // A stale token skips the namespace update without finishing the refresh,
                    // because the release branch owns finishRefresh.
                    if (!shouldApplyRefresh(token)) return;
                    namespaces = (ns == null || ns.isEmpty()) ? List.of("default") : ns;
                    String current = namespaceSelector.getValue();
                    namespaceSelector.getItems().setAll(namespaces);
                    // The previous selection is kept if the new list still contains it, otherwise
                    // "default" or the first namespace is chosen; the setValue call fires the
                    // listener that re-renders the store.
                    if (current != null && namespaces.contains(current)) {
                        namespaceSelector.setValue(current);
                    } else {
                        namespaceSelector.setValue(namespaces.contains("default") ? "default" : namespaces.get(0));
                    }
                }));

        logLine("[Helm] Loading installed releases and repositories for context " + ctx);
        CompletableFuture.runAsync(() -> {
            List<InstalledRelease> details = new ArrayList<>();
            List<KubectlService.HelmRepoRecord> repos = new ArrayList<>();

            // 1. Fetch Helm Releases
            try {
                // helm list -A spans all namespaces, so a release anywhere in the cluster marks a
                // chart as installed.
                String json = kubectl.runHelmWithContext("helm list -A -o json", ctx);
                ObjectMapper mapper = new ObjectMapper();
                JsonNode arr = mapper.readTree(json);
                if (arr != null && arr.isArray()) {
                    for (JsonNode node : arr) {
                        // Rows without a name are skipped; a missing namespace becomes "default"
                        // and a missing status becomes "unknown", so every stored release has
                        // non-null fields.
                        String name = node.path("name").asText("");
                        String namespace = node.path("namespace").asText("default");
                        String chart = node.path("chart").asText("");
                        String status = node.path("status").asText("unknown");
                        if (!name.isBlank()) {
                            details.add(new InstalledRelease(name, namespace, chart, status));
                        }
                    }
                }
            } catch (Exception e) {
                // A parse or command failure only logs, leaving the release list empty so the
                // catalog still renders with nothing marked installed.
                LoggerUtil.warn("[Helm] Failed to parse installed releases: " + e.getMessage());
            }

            // 2. Fetch Helm Repositories
            try {
                // join() blocks this background thread until the repository list arrives, so
                // releases and repositories are published together below.
                repos = kubectl.listHelmRepositories().join();
            } catch (Exception e) {
                LoggerUtil.warn("[Helm] Failed to list repositories: " + e.getMessage());
            }

            // Fallback: extract repositories from our built-in list if actual configured repositories are empty
            if (repos.isEmpty()) {
                // A LinkedHashMap with putIfAbsent keeps catalog order and the first URL seen for
                // each repository name, giving one record per distinct repository.
                Map<String, String> known = new LinkedHashMap<>();
                for (HelmApp app : apps) {
                    known.putIfAbsent(app.repoName(), app.repoUrl());
                }
                List<KubectlService.HelmRepoRecord> fallback = new ArrayList<>();
                known.forEach((k, v) -> fallback.add(new KubectlService.HelmRepoRecord(k, v)));
                repos = fallback;
            }

            // Immutable copies are handed to the FX thread so the lists filled here cannot change
            // after publication.
            List<InstalledRelease> finalDetails = List.copyOf(details);
            List<KubectlService.HelmRepoRecord> finalRepos = List.copyOf(repos);

            Platform.runLater(() -> {
                // A newer request supersedes this data: nothing is applied, but finishRefresh
                // still runs to launch the queued refresh.
                if (!shouldApplyRefresh(token)) {
                    finishRefresh();
                    return;
                }
                this.installedReleases = finalDetails;
                this.configuredRepos = finalRepos;

                // The filter combo and mode labels depend on configuredRepos, so they are rebuilt
                // only after the new list is in place.
                populateRepoFilterCombo();
                updateModeButtonLabels();

                renderStore();
                renderRepositories();
                if (selectedApp != null) {
                    // Reopening an open chart rebinds the drawer with the fresh release, so an
                    // install or uninstall shows up in the details without reselecting.
                    openDetails(selectedApp);
                }
                animateRefresh();
                finishRefresh();
            });
        });
    }

    /**
     * The catalog count covers only the built-in list, not charts found by dynamic search.
     */
    private void updateModeButtonLabels() {
        catalogModeBtn.setText("Charts Catalog (" + apps.size() + ")");
        reposModeBtn.setText("Repositories (" + configuredRepos.size() + ")");
    }

    /**
     * The TreeSet sorts and de-duplicates names drawn from both configured repositories and the
     * catalog. In natural string order "All Repositories" comes before lowercase repository names.
     * The previous choice is restored if it still exists; otherwise the filter resets to all.
     */
    private void populateRepoFilterCombo() {
        String current = repoFilterSelector.getValue();
        Set<String> repoNames = new TreeSet<>();
        repoNames.add("All Repositories");
        for (KubectlService.HelmRepoRecord r : configuredRepos) {
            repoNames.add(r.name());
        }
        for (HelmApp a : apps) {
            repoNames.add(a.repoName());
        }
        repoFilterSelector.getItems().setAll(repoNames);
        if (current != null && repoNames.contains(current)) {
            repoFilterSelector.setValue(current);
        } else {
            repoFilterSelector.setValue("All Repositories");
        }
    }

    /**
     * True only when no newer refresh was requested and none is queued; either condition means the
     * data in hand is outdated.
     */
    private boolean shouldApplyRefresh(long token) {
        synchronized (refreshLock) {
            return token == refreshToken && !refreshQueued;
        }
    }

    /**
     * Clears the in-flight flag and reads the queued flag under the lock, then calls refresh()
     * outside it. refresh() needs the same lock, and the queued request must see refreshInFlight
     * as false to start.
     */
    private void finishRefresh() {
        boolean rerun;
        synchronized (refreshLock) {
            refreshInFlight = false;
            rerun = refreshQueued;
            refreshQueued = false;
        }
        if (rerun) {
            refresh();
        }
    }

    /**
     * Builds the centered icon and message placeholder shown when a grid has nothing to display.
     */
    private Node emptyState(String text) {
        FontIcon emptyIcon = icon(Feather.SEARCH, "#64748b", 24);
        Label label = label(text, "");
        label.getStyleClass().add("helm-store-empty-text");
        label.setWrapText(true);
        VBox box = new VBox(10, emptyIcon, label);
        box.setAlignment(Pos.CENTER);
        StackPane pane = new StackPane(box);
        pane.setPadding(new Insets(36, 24, 36, 24));
        pane.getStyleClass().add("helm-store-empty-state");
        return pane;
    }

    /**
     * Convenience overload that takes the repository filter from the combo box.
     */
    public List<HelmApp> getFilteredApps(String query, String category, boolean installedOnly, String sortBy) {
        return getFilteredApps(query, category, repoFilterSelector.getValue(), installedOnly, sortBy);
    }

    /**
     * Builds the list in three steps. First it merges the built-in apps with discovered charts,
     * skipping any discovered chart whose "repo/chart" matches a catalog entry ignoring case. Then
     * it filters by text, category, repository and installed state. Finally it sorts. "All", "All
     * Repositories" and null repository values disable repository filtering, and a null or "All"
     * category disables the category filter.
     */
    public List<HelmApp> getFilteredApps(String query, String category, String repo, boolean installedOnly, String sortBy) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        String targetRepo = repo != null && !"All Repositories".equalsIgnoreCase(repo) && !"All".equalsIgnoreCase(repo)
                ? repo.trim().toLowerCase(Locale.ROOT) : "";

        List<HelmApp> combined = new ArrayList<>(apps);
        for (HelmApp d : dynamicDiscoveredApps) {
            if (combined.stream().noneMatch(a -> a.chart().equalsIgnoreCase(d.chart()))) {
                combined.add(d);
            }
        }

        // The query matches a substring of name, category, description or chart path, all
        // lowercased; for example "metric" matches any chart whose description mentions metrics.
        List<HelmApp> filtered = combined.stream()
                .filter(app -> q.isBlank()
                        || app.name().toLowerCase(Locale.ROOT).contains(q)
                        || app.category().toLowerCase(Locale.ROOT).contains(q)
                        || app.desc().toLowerCase(Locale.ROOT).contains(q)
                        || app.chart().toLowerCase(Locale.ROOT).contains(q))
                .filter(app -> category == null || "All".equalsIgnoreCase(category) || app.category().equalsIgnoreCase(category))
                .filter(app -> targetRepo.isBlank() || app.repoName().toLowerCase(Locale.ROOT).equals(targetRepo))
                .filter(app -> !installedOnly || getInstalledRelease(app).isPresent())
                .collect(Collectors.toList());

        Comparator<HelmApp> comparator;
        switch (sortBy != null ? sortBy : "Recommended") {
            case "Name (A–Z)":
                comparator = Comparator.comparing(a -> a.name().toLowerCase(Locale.ROOT));
                break;
            case "Name (Z–A)":
                comparator = Comparator.comparing((HelmApp a) -> a.name().toLowerCase(Locale.ROOT)).reversed();
                break;
            case "Category":
                // Names are compared case-sensitively within a category here, unlike the lowercase
                // comparison used by the name sorts.
                comparator = Comparator.<HelmApp, String>comparing(a -> a.category().toLowerCase(Locale.ROOT))
                        .thenComparing(HelmApp::name);
                break;
            case "Installed First":
                // Installed charts come first, and each group is ordered by case-insensitive name;
                // getInstalledRelease is re-evaluated for every comparison.
                comparator = (a, b) -> {
                    boolean aInst = getInstalledRelease(a).isPresent();
                    boolean bInst = getInstalledRelease(b).isPresent();
                    if (aInst != bInst) {
                        return aInst ? -1 : 1;
                    }
                    return a.name().compareToIgnoreCase(b.name());
                };
                break;
            case "Recommended":
            default:
                // Catalog entries keep their list order, and discovered charts get 999 so they
                // follow. Since List.sort is stable, discovered charts keep the order in which
                // they were found.
                comparator = Comparator.comparingInt(a -> {
                    int idx = apps.indexOf(a);
                    return idx >= 0 ? idx : 999;
                });
                break;
        }
        filtered.sort(comparator);
        return filtered;
    }

    /**
     * Rounds up so a partial page counts and never returns less than 1: 17 items at 8 per page
     * gives ceil(2.125) = 3, and 0 items still gives 1 page. A non-positive page size is treated
     * as one page.
     */
    public int calculateTotalPages(int totalItems, int pageSize) {
        if (pageSize <= 0) return 1;
        return Math.max(1, (int) Math.ceil((double) totalItems / pageSize));
    }

    /**
     * Clamps the requested page into range before slicing: 17 items, page 5, size 8 gives 3 pages,
     * so page 3 is used and items 16 to 17 are returned. The result is a subList view backed by
     * the given list.
     */
    public List<HelmApp> getPagedApps(List<HelmApp> list, int page, int pageSize) {
        if (list == null || list.isEmpty()) return List.of();
        int total = list.size();
        int totalPages = calculateTotalPages(total, pageSize);
        int clampedPage = Math.max(1, Math.min(page, totalPages));
        int from = (clampedPage - 1) * pageSize;
        int to = Math.min(from + pageSize, total);
        return list.subList(from, to);
    }

    /**
     * Searches the configured repositories for charts outside the catalog. A blank query, or Helm
     * not being ready, clears all earlier discoveries. A query shorter than 2 characters does
     * nothing and keeps them. Discoveries accumulate across successive queries until the search is
     * cleared. Search failures are swallowed by exceptionally.
     */
    public void triggerDynamicSearch(String query) {
        if (!helmReady || query == null || query.isBlank()) {
            dynamicDiscoveredApps.clear();
            return;
        }

        String q = query.trim();
        if (q.length() < 2) return;

        kubectl.searchHelmRepo(q, safeContext()).thenAccept(results -> {
            if (results == null || results.isEmpty()) return;

            boolean addedAny = false;
            for (KubectlService.HelmSearchResult res : results) {
                String full = res.name();
                // A result is added only if neither the catalog nor earlier discoveries already
                // hold that chart path, so repeated searches do not duplicate cards.
                if (apps.stream().noneMatch(a -> a.chart().equalsIgnoreCase(full))
                        && dynamicDiscoveredApps.stream().noneMatch(a -> a.chart().equalsIgnoreCase(full))) {
                    
                    // The repository is the text before the first slash, "custom" if there is
                    // none; for "repo/my-chart" this gives repository "repo", chart "my-chart" and
                    // title "My Chart".
                    String rName = full.contains("/") ? full.substring(0, full.indexOf("/")) : "custom";
                    String cName = full.contains("/") ? full.substring(full.indexOf("/") + 1) : full;
                    String dName = formatTitle(cName);
                    String repoUrl = findRepoUrl(rName);

                    HelmApp discovered = new HelmApp(
                            dName,
                            full,
                            repoUrl,
                            "Community",
                            res.description() != null && !res.description().isBlank() ? res.description() : "Community Helm chart from " + rName,
                            Feather.BOX,
                            "Chart " + res.version() + (res.appVersion().isBlank() ? "" : " • App " + res.appVersion()),
                            ""
                    );
                    dynamicDiscoveredApps.add(discovered);
                    addedAny = true;
                }
            }

            if (addedAny) {
                // The callback may run off the FX thread, so the re-render is posted with runLater
                // and happens only when something new was added.
                Platform.runLater(this::renderStore);
            }
        }).exceptionally(ex -> null);
    }

    /**
     * Treats hyphens, underscores and runs of whitespace as word breaks and uppercases only each
     * word's first letter: "kube-state_metrics" becomes "Kube State Metrics". Null or blank input
     * becomes "Chart".
     */
    public String formatTitle(String raw) {
        if (raw == null || raw.isBlank()) return "Chart";
        String[] parts = raw.replace("-", " ").replace("_", " ").split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isBlank()) {
                sb.append(Character.toUpperCase(p.charAt(0)));
                if (p.length() > 1) {
                    sb.append(p.substring(1));
                }
                sb.append(" ");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Looks up configured repositories first, then presets, both ignoring case, and otherwise
     * falls back to a fixed hub address, so a URL is always returned.
     */
    public String findRepoUrl(String repoName) {
        for (KubectlService.HelmRepoRecord r : configuredRepos) {
            if (r.name().equalsIgnoreCase(repoName)) return r.url();
        }
        for (RepoPreset p : POPULAR_PRESETS) {
            if (p.name().equalsIgnoreCase(repoName)) return p.url();
        }
        return "https://artifacthub.io";
    }

    /**
     * Lets callers inject a discovered chart without running a repository search; null is ignored.
     */
    public void addDiscoveredAppForTesting(HelmApp app) {
        if (app != null) {
            dynamicDiscoveredApps.add(app);
        }
    }

    /**
     * Returns a snapshot copy, so later discoveries do not change a list a caller already holds.
     */
    public List<HelmApp> getDiscoveredApps() {
        return List.copyOf(dynamicDiscoveredApps);
    }

    /**
     * Rebuilds the catalog grid from scratch on each call, in a fixed order. The category bar is
     * rebuilt first because it may reset selectedCategory to "All", and filtering must see that
     * value. The status badges are updated before the Helm check so counts appear even in the
     * unavailable state. The page is clamped before slicing.
     */
    private void renderStore() {
        storeGrid.getChildren().clear();

        String query = searchField.getText();
        String sort = sortSelector.getValue();
        String repo = repoFilterSelector.getValue();
        boolean installedOnly = installedOnlyToggle.isSelected();

        rebuildCategoryBar();

        List<HelmApp> filtered = getFilteredApps(query, selectedCategory, repo, installedOnly, sort);
        int totalItems = filtered.size();
        updateStatusBadges(totalItems);

        // Without Helm, any filtered charts are hidden behind a single notice and the pagination
        // bar is hidden and unmanaged, so it takes no space.
        if (!helmReady) {
            storeSummary.setText("Helm required");
            availabilitySummary.setText("Helm is not ready for this context. Install or retry preparation to browse the store.");
            storeGrid.getChildren().add(emptyState("Helm is required to browse installed releases and install charts from this page."));
            paginationBar.setVisible(false);
            paginationBar.setManaged(false);
            return;
        }

        int totalPages = calculateTotalPages(totalItems, pageSize);
        // Clamping covers both a next-page press past the end and a filter that shrinks the list:
        // 9 items at 8 per page on page 3 falls back to page 2.
        if (currentPage > totalPages) currentPage = totalPages;
        if (currentPage < 1) currentPage = 1;

        // The prev and next buttons are disabled at the first and last pages respectively.
        prevPageBtn.setDisable(currentPage <= 1);
        nextPageBtn.setDisable(currentPage >= totalPages);

        availabilitySummary.setText(totalItems + " charts available for namespace '" + selectedNamespace() + "' in " + safeContext());
        storeSummary.setText(totalItems + " chart" + (totalItems == 1 ? "" : "s")
                + " ready • " + installedReleases.size() + " installed release(s)");

        if (totalItems == 0) {
            storeGrid.getChildren().add(emptyState("No charts matched your search or filters. Try adjusting query or toggles."));
            paginationBar.setVisible(false);
            paginationBar.setManaged(false);
        } else {
            // For 17 items, 8 per page and page 3, fromIndex is 16 and toIndex is 17, so the label
            // reads "Showing 17–17 of 17 charts • Page 3 of 3".
            int fromIndex = (currentPage - 1) * pageSize;
            int toIndex = Math.min(fromIndex + pageSize, totalItems);
            pageInfoLabel.setText(String.format("Showing %d–%d of %d charts • Page %d of %d", fromIndex + 1, toIndex, totalItems, currentPage, totalPages));
            paginationBar.setVisible(true);
            paginationBar.setManaged(true);

            List<HelmApp> pagedApps = filtered.subList(fromIndex, toIndex);
            for (HelmApp app : pagedApps) {
                storeGrid.getChildren().add(buildCard(app));
            }
        }
    }

    /**
     * Filters configuredRepos by a lowercased substring of name or URL and rebuilds every card. An
     * empty result shows the empty-state message instead of cards.
     */
    private void renderRepositories() {
        reposGrid.getChildren().clear();
        String q = repoSearchField.getText() == null ? "" : repoSearchField.getText().trim().toLowerCase(Locale.ROOT);
        List<KubectlService.HelmRepoRecord> filteredRepos = configuredRepos.stream()
                .filter(r -> q.isBlank()
                        || r.name().toLowerCase(Locale.ROOT).contains(q)
                        || r.url().toLowerCase(Locale.ROOT).contains(q))
                .toList();

        if (filteredRepos.isEmpty()) {
            reposGrid.getChildren().add(emptyState("No repositories matched your search query."));
            return;
        }

        for (KubectlService.HelmRepoRecord repo : filteredRepos) {
            reposGrid.getChildren().add(buildRepoCard(repo));
        }
    }

    /**
     * Builds one repository card. The "SYNCED" badge is fixed text and is not computed from the
     * repository. The chart count covers only built-in catalog entries whose repository name
     * matches ignoring case. Width follows repoCardWidth through bindings.
     */
    private Pane buildRepoCard(KubectlService.HelmRepoRecord repo) {
        VBox card = new VBox(10);
        card.setPadding(new Insets(16));
        card.setAlignment(Pos.TOP_LEFT);
        card.prefWidthProperty().bind(repoCardWidth);
        card.maxWidthProperty().bind(repoCardWidth);
        card.setMinWidth(280);
        card.setMinHeight(160);
        card.getStyleClass().addAll("helm-store-card", "helm-repo-card");
        installHover(card);

        HBox top = new HBox(10);
        top.setAlignment(Pos.CENTER_LEFT);

        FontIcon icon = new FontIcon(Feather.ARCHIVE);
        icon.setIconSize(16);
        icon.getStyleClass().add("helm-store-card-icon");
        StackPane iconWrap = new StackPane(icon);
        iconWrap.setPrefSize(36, 36);
        iconWrap.setMinSize(36, 36);
        iconWrap.setMaxSize(36, 36);
        iconWrap.getStyleClass().add("helm-store-card-icon-wrap");

        VBox titleBox = new VBox(2);
        Label name = label(repo.name(), "");
        name.getStyleClass().add("helm-store-card-name");
        Label url = label(repo.url(), "");
        url.getStyleClass().add("helm-store-card-repo");
        titleBox.getChildren().addAll(name, url);
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        Label status = label("SYNCED", "");
        status.setGraphic(icon(Feather.CHECK_CIRCLE, "#10b981", 10));
        status.getStyleClass().addAll("helm-store-badge", "helm-badge-installed");

        top.getChildren().addAll(iconWrap, titleBox, status);

        long count = apps.stream().filter(a -> a.repoName().equalsIgnoreCase(repo.name())).count();
        Label countLabel = label(count + (count == 1 ? " chart available in catalog" : " charts available in catalog"), "");
        countLabel.getStyleClass().add("helm-store-card-desc");

        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        HBox footer = new HBox(6);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.getStyleClass().add("helm-store-card-footer");

        Button copyUrlBtn = new Button("", icon(Feather.COPY, "#0284c7", 11));
        copyUrlBtn.getStyleClass().addAll("toolbar-btn", "ghost", "helm-store-btn-ghost");
        copyUrlBtn.setCursor(Cursor.HAND);
        copyUrlBtn.setFocusTraversable(false);
        TooltipSupport.install(copyUrlBtn, "Copy repository URL");
        copyUrlBtn.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(repo.url());
            Clipboard.getSystemClipboard().setContent(cc);
            Toast.show("Repository URL copied to clipboard.");
        });

        Button syncBtn = new Button("Sync", icon(Feather.REFRESH_CW, "#0284c7", 11));
        syncBtn.getStyleClass().addAll("toolbar-btn", "ghost", "helm-store-btn-ghost");
        syncBtn.setCursor(Cursor.HAND);
        syncBtn.setFocusTraversable(false);
        TooltipSupport.install(syncBtn, "Synchronize " + repo.name() + " index");
        // The sync runs on the common pool and joins the service future there; success triggers a
        // full refresh and failure shows the exception message.
        syncBtn.setOnAction(e -> {
            logLine("[Helm] Updating repository: " + repo.name());
            Toast.show("Updating repository '" + repo.name() + "'...");
            CompletableFuture.runAsync(() -> {
                try {
                    kubectl.updateHelmRepository(repo.name()).join();
                    Platform.runLater(() -> {
                        Toast.show("Repository '" + repo.name() + "' synced.");
                        refresh();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> Toast.show("Failed to sync: " + ex.getMessage()));
                }
            });
        });

        Button removeBtn = new Button("", icon(Feather.TRASH_2, "#ef4444", 11));
        removeBtn.getStyleClass().addAll("toolbar-btn", "ghost");
        removeBtn.setCursor(Cursor.HAND);
        removeBtn.setFocusTraversable(false);
        TooltipSupport.install(removeBtn, "Remove repository");
        // Removal waits for confirmation through ConfirmDialog's boolean callback, runs the
        // removal in the background, and refreshes on success.
        removeBtn.setOnAction(e -> {
            ConfirmDialog.show(
                    "Remove Repository",
                    "Are you sure you want to remove '" + repo.name() + "'?",
                    ok -> {
                        if (ok) {
                            logLine("[Helm] Removing repository: " + repo.name());
                            Toast.show("Removing repository '" + repo.name() + "'...");
                            CompletableFuture.runAsync(() -> {
                                try {
                                    kubectl.removeHelmRepository(repo.name()).join();
                                    Platform.runLater(() -> {
                                        Toast.show("Repository '" + repo.name() + "' removed.");
                                        refresh();
                                    });
                                } catch (Exception ex) {
                                    Platform.runLater(() -> Toast.show("Failed to remove: " + ex.getMessage()));
                                }
                            });
                        }
                    }
            );
        });

        Button browseBtn = new Button("Browse Charts", icon(Feather.SHOPPING_BAG, "#ffffff", 11));
        browseBtn.getStyleClass().addAll("details-action-btn-primary", "helm-store-action-btn");
        browseBtn.setCursor(Cursor.HAND);
        browseBtn.setFocusTraversable(false);
        // Setting the filter before switching modes means the render triggered by switchViewMode
        // already shows only this repository's charts; the filter listener also resets the page to
        // 1.
        browseBtn.setOnAction(e -> {
            repoFilterSelector.setValue(repo.name());
            switchViewMode("catalog");
        });

        Region footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);

        footer.getChildren().addAll(copyUrlBtn, syncBtn, removeBtn, footerSpacer, browseBtn);
        card.getChildren().addAll(top, countLabel, spacer, footer);
        return card;
    }

    /**
     * setAll replaces each badge's style classes rather than adding to them, so repeated renders
     * do not pile up classes. The installed count covers releases in every namespace, and the
     * chart count is the filtered total.
     */
    private void updateStatusBadges(int totalItems) {
        contextBadge.setGraphic(icon(Feather.LAYERS, "#0284c7", 11));
        contextBadge.setText(safeContext());
        contextBadge.getStyleClass().setAll("helm-header-badge", "helm-badge-context");

        availableBadge.setGraphic(icon(Feather.BOX, "#0284c7", 11));
        availableBadge.setText(totalItems + " Charts");
        availableBadge.getStyleClass().setAll("helm-header-badge", "helm-badge-charts");

        int installedCount = installedReleases.size();
        installedBadge.setGraphic(icon(Feather.CHECK_CIRCLE, "#10b981", 11));
        installedBadge.setText(installedCount + " Installed");
        installedBadge.getStyleClass().setAll("helm-header-badge", "helm-badge-installed");
    }

    /**
     * Tabs come from the built-in catalog's distinct categories in sorted order, after "All".
     * Counts ignore the search and other filters, so a tab's number is its catalog size. Every
     * render recreates the tabs, restyling the active one.
     */
    private void rebuildCategoryBar() {
        List<String> categories = new ArrayList<>();
        categories.add("All");
        apps.stream()
                .map(HelmApp::category)
                .distinct()
                .sorted()
                .forEach(categories::add);
        if (!categories.contains(selectedCategory)) {
            selectedCategory = "All";
        }

        categoryBar.getChildren().clear();
        for (String category : categories) {
            long count = "All".equals(category)
                    ? apps.size()
                    : apps.stream().filter(a -> a.category().equalsIgnoreCase(category)).count();
            Button tab = new Button(category + " (" + count + ")");
            tab.getStyleClass().addAll("details-tab-btn", "helm-category-tab");
            tab.setCursor(Cursor.HAND);
            tab.setFocusTraversable(false);
            if (category.equals(selectedCategory)) {
                tab.getStyleClass().add("active");
            }
            // Clicking a tab stores the category, resets to page 1 and re-renders, which rebuilds
            // this bar with the new active tab.
            tab.setOnAction(event -> {
                selectedCategory = category;
                currentPage = 1;
                renderStore();
            });
            categoryBar.getChildren().add(tab);
        }
    }

    /**
     * Builds the page size selector and the prev/next controls once; renderStore later updates the
     * page label, button states and bar visibility.
     */
    private void buildPaginationBar() {
        pageSizeCombo.getItems().setAll(4, 8, 12, 16, 24, 32);
        pageSizeCombo.setValue(pageSize);
        pageSizeCombo.getStyleClass().add("pagination-combo");
        pageSizeCombo.setPrefWidth(75);
        pageSizeCombo.setButtonCell(pageSizeCell());
        pageSizeCombo.setCellFactory(list -> pageSizeCell());
        // The value is compared against pageSize, so re-selecting the current size does not reset
        // the page.
        pageSizeCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && newVal != pageSize) {
                pageSize = newVal;
                currentPage = 1;
                renderStore();
            }
        });

        prevPageBtn.setText(null);
        FontIcon prevIcon = new FontIcon(Feather.CHEVRON_LEFT);
        prevIcon.setIconSize(13);
        prevIcon.setMouseTransparent(true);
        prevPageBtn.setGraphic(prevIcon);
        prevPageBtn.getStyleClass().add("pagination-btn");
        prevPageBtn.setCursor(Cursor.HAND);
        prevPageBtn.setFocusTraversable(false);
        TooltipSupport.install(prevPageBtn, "Previous page");
        // The check keeps the page at 1 or above even if the button fires while disabled.
        prevPageBtn.setOnAction(e -> {
            if (currentPage > 1) {
                currentPage--;
                renderStore();
            }
        });

        nextPageBtn.setText(null);
        FontIcon nextIcon = new FontIcon(Feather.CHEVRON_RIGHT);
        nextIcon.setIconSize(13);
        nextIcon.setMouseTransparent(true);
        nextPageBtn.setGraphic(nextIcon);
        nextPageBtn.getStyleClass().add("pagination-btn");
        nextPageBtn.setCursor(Cursor.HAND);
        nextPageBtn.setFocusTraversable(false);
        TooltipSupport.install(nextPageBtn, "Next page");
        // No upper check is needed here: renderStore clamps currentPage back to the last page, and
        // the button is disabled on that page.
        nextPageBtn.setOnAction(e -> {
            currentPage++;
            renderStore();
        });

        Label perPageLabel = new Label("Charts per page:");
        perPageLabel.getStyleClass().add("helm-store-pagination-label");
        HBox pageSizeBox = new HBox(8, perPageLabel, pageSizeCombo);
        pageSizeBox.setAlignment(Pos.CENTER_LEFT);
        pageSizeBox.getStyleClass().add("resource-pagination-meta");

        pageInfoLabel.getStyleClass().addAll("resource-page-info", "helm-store-page-info");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        paginationBar.getChildren().setAll(pageSizeBox, spacer, pageInfoLabel, prevPageBtn, nextPageBtn);
        paginationBar.setAlignment(Pos.CENTER_LEFT);
        paginationBar.getStyleClass().addAll("resource-pagination-card", "helm-store-pagination-bar");
    }

    /**
     * Used for both the button cell and the list cells. Empty cells clear their text, so recycled
     * cells do not keep a stale number.
     */
    private ListCell<Integer> pageSizeCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : String.valueOf(item));
            }
        };
    }

    /**
     * Compact mode drops the text of the three ghost buttons, leaving icons, and shortens the
     * others. Tooltips are reinstalled on each call so they match the current labels.
     */
    private void updateResponsiveToolbar(boolean compact) {
        if (compact) {
            refreshButton.setText(null);
            TooltipSupport.install(refreshButton, "Refresh catalog");
            syncButton.setText(null);
            TooltipSupport.install(syncButton, "Sync repositories");
            addRepoButton.setText(null);
            TooltipSupport.install(addRepoButton, "Add custom repository");
            releasesButton.setText("Releases");
            TooltipSupport.install(releasesButton, "View installed releases");
            searchField.setPrefWidth(160);
            namespaceSelector.setPrefWidth(100);
            repoFilterSelector.setPrefWidth(105);
            sortSelector.setPrefWidth(105);
            installedOnlyToggle.setText("Installed");
        } else {
            refreshButton.setText("Refresh");
            TooltipSupport.install(refreshButton, "Refresh Helm chart index");
            syncButton.setText("Sync Repos");
            TooltipSupport.install(syncButton, "Synchronize registered Helm repositories");
            addRepoButton.setText("Add Repo");
            TooltipSupport.install(addRepoButton, "Register custom Helm repository");
            releasesButton.setText("Installed Releases");
            TooltipSupport.install(releasesButton, "Manage active releases in cluster");
            searchField.setPrefWidth(210);
            namespaceSelector.setPrefWidth(125);
            repoFilterSelector.setPrefWidth(130);
            sortSelector.setPrefWidth(125);
            installedOnlyToggle.setText("Installed Only");
        }
    }

    /**
     * Subtracts 56 for padding with a floor of 280, then picks card columns from the usable width.
     * For an 800 px container: usable 744, compact toolbar since it is under 880, 2 catalog
     * columns of floor((744 - 16) / 2) = 364, and 2 repository columns of the same width. Below
     * the 210 and 280 floors, cards keep the floor width.
     */
    private void updateResponsiveLayout(double containerWidth) {
        double usableWidth = Math.max(280, containerWidth - 56);
        storeGrid.setPrefWrapLength(usableWidth);
        reposGrid.setPrefWrapLength(usableWidth);
        updateResponsiveToolbar(usableWidth < 880);

        int cols;
        if (usableWidth >= 960) {
            cols = 4;
        } else if (usableWidth >= 520) {
            cols = 2;
        } else {
            cols = 1;
        }
        double gapTotal = (cols - 1) * storeGrid.getHgap();
        double widthPerCard = Math.floor((usableWidth - gapTotal) / cols);
        cardWidth.set(Math.max(210, widthPerCard));

        // Repository cards switch to 3 columns at 960 and 2 at 580, slightly later than catalog
        // cards, because they keep a 280 minimum.
        int repoCols = usableWidth >= 960 ? 3 : usableWidth >= 580 ? 2 : 1;
        double repoGap = (repoCols - 1) * reposGrid.getHgap();
        repoCardWidth.set(Math.max(280, Math.floor((usableWidth - repoGap) / repoCols)));
    }

    /**
     * Builds one catalog card and decides installed state once through getInstalledRelease.
     * Installed cards show the release namespace plus View and Uninstall actions, and the primary
     * button becomes Upgrade. Install and upgrade are disabled while Helm is not ready.
     */
    private Pane buildCard(HelmApp app) {
        VBox card = new VBox(10);
        card.setPadding(new Insets(16));
        card.setAlignment(Pos.TOP_LEFT);
        card.prefWidthProperty().bind(cardWidth);
        card.maxWidthProperty().bind(cardWidth);
        card.setMinWidth(220);
        card.setMinHeight(210);
        card.getStyleClass().add("helm-store-card");

        // isSelected is captured when the card is built. This works because openDetails and
        // closeDetails re-render, so every card is rebuilt with the new selection.
        boolean isSelected = app.equals(selectedApp);
        if (isSelected) {
            card.getStyleClass().add("selected");
        }
        installHover(card);

        HBox top = new HBox(10);
        top.setAlignment(Pos.CENTER_LEFT);

        FontIcon icon = new FontIcon(app.icon());
        icon.setIconSize(16);
        icon.getStyleClass().add("helm-store-card-icon");
        StackPane iconWrap = new StackPane(icon);
        iconWrap.setPrefSize(36, 36);
        iconWrap.setMinSize(36, 36);
        iconWrap.setMaxSize(36, 36);
        iconWrap.getStyleClass().add("helm-store-card-icon-wrap");

        VBox titleBox = new VBox(2);
        Label name = label(app.name(), "");
        name.getStyleClass().add("helm-store-card-name");
        Label repo = label(app.fullChart(), "");
        repo.getStyleClass().add("helm-store-card-repo");
        titleBox.getChildren().addAll(name, repo);
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        Optional<InstalledRelease> installedOpt = getInstalledRelease(app);
        boolean installed = installedOpt.isPresent();

        Node badgeNode;
        if (installed) {
            Label badge = label("INSTALLED", "");
            badge.setGraphic(icon(Feather.CHECK_CIRCLE, "#10b981", 10));
            badge.getStyleClass().addAll("helm-store-badge", "helm-badge-installed");
            badgeNode = badge;
        } else {
            Label badge = label(app.category().toUpperCase(Locale.ROOT), "");
            badge.getStyleClass().addAll("helm-store-badge", "helm-badge-category");
            badgeNode = badge;
        }
        top.getChildren().addAll(iconWrap, titleBox, badgeNode);

        Label desc = label(shortDescription(app.desc()), "");
        desc.getStyleClass().add("helm-store-card-desc");
        desc.setWrapText(true);

        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        HBox footer = new HBox(8);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.getStyleClass().add("helm-store-card-footer");

        HBox footerMeta = new HBox(5);
        footerMeta.setAlignment(Pos.CENTER_LEFT);
        if (installed) {
            InstalledRelease rel = installedOpt.get();
            Label nsLabel = label("ns: " + rel.namespace(), "");
            nsLabel.getStyleClass().add("helm-store-card-footer-meta");
            footerMeta.getChildren().addAll(icon(Feather.FOLDER, "#64748b", 11), nsLabel);
        } else {
            Label verifiedLabel = label("Verified", "");
            verifiedLabel.getStyleClass().add("helm-store-card-footer-meta");
            footerMeta.getChildren().addAll(icon(Feather.SHIELD, "#64748b", 11), verifiedLabel);
        }

        Region footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);

        HBox actions = new HBox(6);
        actions.setAlignment(Pos.CENTER_RIGHT);
        if (installed) {
            InstalledRelease rel = installedOpt.get();

            Button viewReleaseBtn = new Button("View");
            viewReleaseBtn.getStyleClass().addAll("toolbar-btn", "ghost", "helm-store-btn-ghost");
            viewReleaseBtn.setGraphic(icon(Feather.EXTERNAL_LINK, "#0284c7", 11));
            viewReleaseBtn.setCursor(Cursor.HAND);
            viewReleaseBtn.setFocusTraversable(false);
            TooltipSupport.install(viewReleaseBtn, "Jump to installed release in Helm Releases");
            viewReleaseBtn.setOnAction(e -> {
                if (onNavigate != null) {
                    onNavigate.accept("HelmReleases");
                }
            });

            Button uninstallBtn = new Button();
            uninstallBtn.getStyleClass().addAll("toolbar-btn", "ghost", "helm-store-btn-ghost");
            uninstallBtn.setGraphic(icon(Feather.TRASH_2, "#ef4444", 11));
            uninstallBtn.setCursor(Cursor.HAND);
            uninstallBtn.setFocusTraversable(false);
            TooltipSupport.install(uninstallBtn, "Uninstall release " + rel.name());
            uninstallBtn.setOnAction(e -> confirmUninstallRelease(rel));

            actions.getChildren().addAll(viewReleaseBtn, uninstallBtn);
        }

        Button installBtn = new Button(installed ? "Upgrade" : "Install");
        installBtn.getStyleClass().addAll("details-action-btn-primary", "helm-store-action-btn");
        installBtn.setGraphic(icon(installed ? Feather.REFRESH_CW : Feather.DOWNLOAD, "#ffffff", 11));
        installBtn.setCursor(Cursor.HAND);
        installBtn.setFocusTraversable(false);
        TooltipSupport.install(installBtn, installed ? "Upgrade Helm release" : "Install Helm chart");
        installBtn.setOnAction(e -> handleInstallOrUpgrade(app));
        installBtn.setDisable(!helmReady);
        actions.getChildren().add(installBtn);

        footer.getChildren().addAll(footerMeta, footerSpacer, actions);
        card.getChildren().addAll(top, desc, spacer, footer);

        card.setCursor(Cursor.HAND);
        // Clicks that land inside any button are ignored so button actions do not also toggle the
        // drawer. Otherwise a click on the selected card closes details and a click on another
        // card opens it.
        card.setOnMouseClicked(event -> {
            Node target = (Node) event.getTarget();
            if (isInsideButton(target)) return;

            if (isSelected) {
                closeDetails();
            } else {
                openDetails(app);
            }
        });
        return card;
    }

    /**
     * Walks up the parent chain from the clicked node, stopping at this view, and reports whether
     * any ancestor is a button or toggle.
     */
    private boolean isInsideButton(Node node) {
        while (node != null && node != this) {
            if (node instanceof ButtonBase) return true;
            node = node.getParent();
        }
        return false;
    }

    /**
     * Returns the first release whose chart matches by chart name only, in any namespace and
     * regardless of repository, so two charts that share a name are both shown as installed.
     */
    public Optional<InstalledRelease> getInstalledRelease(HelmApp app) {
        return installedReleases.stream()
                .filter(rel -> isChartMatched(rel.chart(), app.chartName()))
                .findFirst();
    }

    /**
     * helm list reports charts as name-version, so this matches an exact name or the name followed
     * by a hyphen and a digit, with an optional leading "v". "postgresql-12.1.0" matches
     * "postgresql", while "postgresql-ha-1.0.0" does not, because its suffix starts with "ha".
     * Null or blank installed charts never match.
     */
    public static boolean isChartMatched(String installedChart, String chartName) {
        if (installedChart == null || installedChart.isBlank()) return false;
        return installedChart.equals(chartName) || (installedChart.startsWith(chartName + "-")
                && installedChart.substring(chartName.length() + 1).matches("v?\\d.*"));
    }

    /**
     * Shared by card buttons and the drawer: a matching release leads to the upgrade dialog,
     * otherwise to the install dialog.
     */
    private void handleInstallOrUpgrade(HelmApp app) {
        Optional<InstalledRelease> installedOpt = getInstalledRelease(app);
        if (installedOpt.isPresent()) {
            openUpgradeAndDiffDialog(app, installedOpt.get());
        } else {
            openInstallDialog(app);
        }
    }

    /**
     * Shows a dialog for upgrading an existing release. If Helm is not ready it starts a refresh
     * instead of opening. Release name and namespace are read-only. The values editor starts with
     * the catalog defaults and is replaced by the release's current values once loaded in the
     * background.
     */
    private void openUpgradeAndDiffDialog(HelmApp app, InstalledRelease release) {
        if (!helmReady) {
            refresh();
            return;
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Upgrade " + release.name());
        ButtonType upgradeType = new ButtonType("Upgrade", ButtonBar.ButtonData.OK_DONE);
        ButtonType diffType = new ButtonType("Review Values Diff", ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().addAll(diffType, upgradeType, ButtonType.CANCEL);
        AppDialogSupport.prepare(dialog, "helm-install-dialog");
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(620, 380, 620));

        TextField releaseName = new TextField(release.name());
        releaseName.setEditable(false);
        releaseName.getStyleClass().add("jalvezo-dialog-input");

        TextField namespaceBox = new TextField(release.namespace());
        namespaceBox.setEditable(false);
        namespaceBox.getStyleClass().add("jalvezo-dialog-input");

        TextArea valuesInput = new TextArea(app.defaultValues());
        valuesInput.setPromptText("Helm values YAML overrides");
        valuesInput.setPrefRowCount(9);
        valuesInput.getStyleClass().addAll("jalvezo-dialog-input", "helm-values-input");

        // The context is captured once so the background values load, the diff and the info card
        // all refer to the same cluster.
        String ctx = safeContext();

        // Load existing values from cluster in background to pre-populate editor
        CompletableFuture.runAsync(() -> {
            try {
                String existing = kubectl.runHelmWithContext(
                        "helm get values " + release.name() + " -n " + release.namespace(), ctx);
                // Output that is blank or starts with "# Failed" is treated as no values, so the
                // catalog defaults stay in the editor.
                if (existing != null && !existing.isBlank() && !existing.startsWith("# Failed")) {
                    Platform.runLater(() -> valuesInput.setText(existing));
                }
            } catch (Exception ignored) {
            }
        });

        VBox contextCard = infoCard("Cluster Context", ctx, "Namespace", release.namespace());
        VBox chartCard = infoCard("Release Name", release.name(), "Chart", app.chart());

        Label hintTitle = fieldLabel("Upgrade & Diff Guidance");
        Label hintText = label("Review and customize values YAML. Click 'Review Values Diff' to compare against cluster values before upgrading.", "");
        hintText.getStyleClass().add("helm-install-hint");
        hintText.setWrapText(true);
        VBox hintCard = new VBox(6, hintTitle, hintText);
        hintCard.getStyleClass().add("helm-install-hint-card");

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(14);

        grid.addRow(0, fieldLabel("Release"), releaseName);
        grid.addRow(1, fieldLabel("Namespace"), namespaceBox);
        grid.addRow(2, fieldLabel("Values YAML"), valuesInput);

        VBox body = new VBox(14, contextCard, chartCard, hintCard, grid);
        body.getStyleClass().addAll("jalvezo-dialog-body", "helm-install-shell");
        dialog.getDialogPane().setContent(AppDialogSupport.content("fas-sync-alt", "Upgrade " + release.name() + " (" + app.name() + ")", "Inspect values differences and safely apply new chart configuration.", body));

        Button diffButton = (Button) dialog.getDialogPane().lookupButton(diffType);
        diffButton.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        // The diff compares the release's current values with the editor text. A failed lookup
        // puts a comment line on the cluster side. Confirming in the diff view sets the result to
        // Upgrade and closes the dialog.
        diffButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume(); // prevent dialog from closing
            String currentYaml = "";
            try {
                currentYaml = kubectl.runHelmWithContext(
                        "helm get values " + release.name() + " -n " + release.namespace(), ctx);
            } catch (Exception ex) {
                currentYaml = "# Could not retrieve cluster values: " + ex.getMessage();
            }
            String newYaml = valuesInput.getText() == null ? "" : valuesInput.getText().trim();
            com.jalvezo.studio.view.component.editor.YamlDiffDialog.show(
                    "Values Diff: " + release.name(),
                    currentYaml,
                    newYaml,
                    confirmed -> {
                        if (confirmed) {
                            dialog.setResult(upgradeType);
                            dialog.close();
                        }
                    }
            );
        });

        // Pressing Upgrade passes the editor text as it stands at that moment to performUpgrade.
        dialog.setResultConverter(bt -> {
            if (bt == upgradeType) {
                performUpgrade(app, release.name(), release.namespace(), valuesInput.getText());
            }
            return bt;
        });

        dialog.showAndWait();
    }

    /**
     * Writes non-blank values to a temporary YAML file, removed when the JVM exits, and passes its
     * path; blank values pass null so the upgrade uses no values file. The repository is ensured
     * before upgrading, and an exit code of exactly 0 counts as success.
     */
    private void performUpgrade(HelmApp app, String release, String namespace, String valuesYaml) {
        String ctx = safeContext();
        String valuesFile = null;

        if (valuesYaml != null && !valuesYaml.isBlank()) {
            try {
                Path tempFile = Files.createTempFile("jalvezo-helm-upgrade-values-", ".yaml");
                Files.writeString(tempFile, valuesYaml + System.lineSeparator());
                tempFile.toFile().deleteOnExit();
                valuesFile = tempFile.toAbsolutePath().toString();
            } catch (Exception ex) {
                LoggerUtil.error("[Helm] Failed to write values temp file for upgrade", ex);
                Toast.show("Failed to write values: " + ex.getMessage());
                // If the values file cannot be written the upgrade is abandoned rather than run
                // without the user's values.
                return;
            }
        }

        logLine("[Helm] Upgrading " + release + " (" + app.chart() + ") in namespace " + namespace + " on context " + ctx);
        Toast.show("Upgrading " + release + " (" + app.name() + ")...");

        final String finalValuesFile = valuesFile;
        kubectl.ensureHelmRepo(app.repoName(), app.repoUrl())
                .thenCompose(ok -> kubectl.upgradeHelmChart(ctx, release, app.repoName(), app.chartName(), namespace, finalValuesFile))
                .thenAccept(exit -> Platform.runLater(() -> {
                    // Objects.equals treats a null exit code as failure instead of throwing during
                    // unboxing.
                    if (Objects.equals(exit, 0)) {
                        logLine("[Helm] Successfully upgraded " + release + " in namespace " + namespace);
                        Toast.show("Release '" + release + "' upgraded successfully!");
                        refresh();
                    } else {
                        logLine("[Helm] Upgrade failed for " + release);
                        Toast.show("Upgrade failed for " + release + ". Check logs for details.");
                    }
                }))
                .exceptionally(error -> {
                    LoggerUtil.error("[Helm] Upgrade error for " + release, error);
                    logLine("[Helm] Upgrade error: " + error.getMessage());
                    Platform.runLater(() -> Toast.show("Upgrade error: " + error.getMessage()));
                    return null;
                });
    }

    /**
     * Shows the install dialog. The release name defaults to "my-" plus the chart name. The
     * namespace is an editable combo seeded with the cluster's namespaces and the current
     * selection. If Helm is not ready it starts a refresh instead of opening.
     */
    private void openInstallDialog(HelmApp app) {
        if (!helmReady) {
            refresh();
            return;
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Install " + app.name());
        ButtonType installType = new ButtonType("Install", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(installType, ButtonType.CANCEL);
        AppDialogSupport.prepare(dialog, "helm-install-dialog");
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(580, 360, 580));
        dialog.getDialogPane().setMinHeight(340);

        TextField releaseName = new TextField("my-" + app.chartName());
        releaseName.getStyleClass().add("jalvezo-dialog-input");

        ComboBox<String> namespaceBox = new ComboBox<>();
        namespaceBox.getItems().setAll(namespaces);
        namespaceBox.setEditable(true);
        namespaceBox.setValue(selectedNamespace());
        namespaceBox.getStyleClass().add("jalvezo-dialog-input");

        TextArea valuesInput = new TextArea(app.defaultValues());
        valuesInput.setPromptText("Optional Helm values YAML overrides");
        valuesInput.setPrefRowCount(9);
        valuesInput.getStyleClass().addAll("jalvezo-dialog-input", "helm-values-input");

        VBox contextCard = infoCard("Target Context", safeContext(), "Target Namespace", selectedNamespace());
        VBox chartCard = infoCard("Chart", app.chart(), "Repository", app.repoUrl());

        Label hintTitle = fieldLabel("Install Guidance");
        Label hintText = label(app.installHint().isBlank()
                ? "This chart can be installed with default values. Customize configuration below if needed."
                : app.installHint(), "");
        hintText.getStyleClass().add("helm-install-hint");
        hintText.setWrapText(true);
        VBox hintCard = new VBox(6, hintTitle, hintText);
        hintCard.getStyleClass().add("helm-install-hint-card");

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(14);
        grid.setPadding(new Insets(4, 0, 0, 0));
        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(100);
        labelCol.setPrefWidth(120);
        ColumnConstraints fieldCol = new ColumnConstraints();
        fieldCol.setHgrow(Priority.ALWAYS);
        fieldCol.setFillWidth(true);
        grid.getColumnConstraints().addAll(labelCol, fieldCol);

        grid.addRow(0, fieldLabel("Release Name"), releaseName);
        grid.addRow(1, fieldLabel("Namespace"), namespaceBox);
        grid.addRow(2, fieldLabel("Values YAML"), valuesInput);

        // Add Dry-Run Preview button below values input
        Button dryRunBtn = new Button("Preview Manifests (Dry-Run)", icon(Feather.FILE_TEXT, "#0284c7", 12));
        // The dry-run button uses the same name, namespace and values sanitising as the Install
        // button, so the preview matches what would be installed.
        dryRunBtn.getStyleClass().addAll("toolbar-btn", "ghost");
        dryRunBtn.disableProperty().bind(releaseName.textProperty().isEmpty());
        dryRunBtn.setOnAction(e -> {
            String ctx = safeContext();
            String rel = releaseName.getText().trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "");
            // The editor text is preferred over the combo value because a typed namespace may not
            // yet be committed to the value; normalizeNamespace turns blank into "default".
            String ns = normalizeNamespace(namespaceBox.getEditor().getText().isBlank() ? namespaceBox.getValue() : namespaceBox.getEditor().getText());
            String valuesYaml = valuesInput.getText() == null ? "" : valuesInput.getText().trim();

            executeDryRunPreview(app, rel, ns, valuesYaml, ctx);
        });

        HBox actionsRow = new HBox(8, dryRunBtn);
        actionsRow.setAlignment(Pos.CENTER_RIGHT);

        Label summary = label("JalveZo will ensure the chart repository exists, then run 'helm install' into your active cluster context.", "");
        summary.getStyleClass().add("helm-install-summary");
        summary.setWrapText(true);

        VBox body = new VBox(12, contextCard, chartCard, hintCard, grid, actionsRow, summary);
        body.getStyleClass().addAll("jalvezo-dialog-body", "helm-install-shell");
        dialog.getDialogPane().setContent(AppDialogSupport.content("fas-box-open", "Install " + app.name(), "Review deployment targets and optional YAML parameters before launching.", body));

        Button installButton = (Button) dialog.getDialogPane().lookupButton(installType);
        installButton.disableProperty().bind(releaseName.textProperty().isEmpty());

        dialog.setResultConverter(bt -> {
            if (bt == installType) {
                String ctx = safeContext();
                // The release name is lowercased and stripped of everything but a-z, 0-9 and
                // hyphens: "My_DB 1" becomes "mydb1".
                String rel = releaseName.getText().trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "");
                String ns = normalizeNamespace(
                        namespaceBox.getEditor().getText().isBlank() ? namespaceBox.getValue() : namespaceBox.getEditor().getText()
                );
                String valuesYaml = valuesInput.getText() == null ? "" : valuesInput.getText().trim();

                String valuesFile = null;
                if (!valuesYaml.isBlank()) {
                    try {
                        Path tempFile = Files.createTempFile("jalvezo-helm-values-", ".yaml");
                        Files.writeString(tempFile, valuesYaml + System.lineSeparator());
                        tempFile.toFile().deleteOnExit();
                        valuesFile = tempFile.toAbsolutePath().toString();
                    } catch (Exception ex) {
                        LoggerUtil.error("[Helm] Failed to prepare values file for release " + rel, ex);
                        logLine("[Helm] Failed to prepare values file: " + ex.getMessage());
                        // A values file that cannot be written aborts the install; the dialog
                        // still closes because the button type is returned.
                        return bt;
                    }
                }

                logLine("[Helm] Installing " + rel + " (" + app.chart() + ") into namespace " + ns + " on context " + ctx);
                Toast.show("Installing " + rel + " (" + app.name() + ")...");

                final String finalValuesFile = valuesFile;

                kubectl.ensureHelmRepo(app.repoName(), app.repoUrl())
                        .thenCompose(ok -> kubectl.installHelmChart(ctx, rel, app.repoName(), app.chartName(), ns, finalValuesFile))
                        .thenAccept(exit -> Platform.runLater(() -> {
                            if (Objects.equals(exit, 0)) {
                                logLine("[Helm] Installed " + rel + " into namespace " + ns + " on context " + ctx);
                                Toast.show("Release '" + rel + "' installed successfully!");
                                // Switching the namespace selector to the install target makes the
                                // catalog summary and later installs use that namespace; the
                                // refresh that follows reloads releases.
                                namespaceSelector.setValue(ns);
                                refresh();
                            } else {
                                logLine("[Helm] Failed to install " + rel + " on context " + ctx);
                                Toast.show("Failed to install " + rel + ". Check logs for details.");
                            }
                        }))
                        .exceptionally(error -> {
                            LoggerUtil.error("[Helm] Install flow failed for release " + rel + " on context " + ctx, error);
                            logLine("[Helm] Install flow failed for " + rel + ": " + error.getMessage());
                            Platform.runLater(() -> Toast.show("Install failed: " + error.getMessage()));
                            return null;
                        });
            }
            return bt;
        });
        dialog.showAndWait();
    }

    /**
     * Runs entirely on a background thread: write the optional values file, ensure the repository,
     * then render the chart without installing. Unlike install, a failed values write only logs a
     * warning and continues without values. The manifests or the error are shown back on the FX
     * thread.
     */
    public void executeDryRunPreview(HelmApp app, String rel, String ns, String valuesYaml, String ctx) {
        Toast.show("Running dry-run template for " + rel + "...");
        logLine("[Helm] Executing dry-run template for " + rel + " (" + app.chart() + ")");

        CompletableFuture.runAsync(() -> {
            String valuesFile = null;
            if (valuesYaml != null && !valuesYaml.isBlank()) {
                try {
                    Path tempFile = Files.createTempFile("jalvezo-helm-dryrun-", ".yaml");
                    Files.writeString(tempFile, valuesYaml + System.lineSeparator());
                    tempFile.toFile().deleteOnExit();
                    valuesFile = tempFile.toAbsolutePath().toString();
                } catch (Exception ex) {
                    LoggerUtil.warn("[Helm] Failed to write temporary values file: " + ex.getMessage());
                }
            }
            final String finalValuesFile = valuesFile;

            try {
                kubectl.ensureHelmRepo(app.repoName(), app.repoUrl()).join();
                String manifests = kubectl.dryRunHelmInstall(ctx, rel, app.repoName(), app.chartName(), ns, finalValuesFile).join();

                Platform.runLater(() -> showManifestPreviewDialog(app.name() + " Manifests (Dry-Run)", manifests));
            } catch (Exception ex) {
                LoggerUtil.error("[Helm] Dry run execution failed", ex);
                Platform.runLater(() -> Toast.show("Dry-run preview failed: " + ex.getMessage()));
            }
        });
    }

    /**
     * Shows the rendered manifests read-only, with a button that copies the exact text passed in.
     * The dialog blocks until closed.
     */
    public void showManifestPreviewDialog(String title, String manifests) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        AppDialogSupport.prepare(dialog, "helm-install-dialog");
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(760, 480, 800));
        dialog.getDialogPane().setPrefHeight(560);

        javafx.scene.control.TextArea yamlArea = new javafx.scene.control.TextArea(manifests);
        yamlArea.setEditable(false);
        yamlArea.getStyleClass().addAll("jalvezo-dialog-input", "helm-values-input");
        VBox.setVgrow(yamlArea, Priority.ALWAYS);

        Button copyBtn = new Button("Copy Manifests", icon(Feather.COPY, "#0284c7", 12));
        copyBtn.getStyleClass().addAll("toolbar-btn", "ghost");
        copyBtn.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(manifests);
            Clipboard.getSystemClipboard().setContent(cc);
            Toast.show("Manifests copied to clipboard.");
        });

        HBox topBar = new HBox(8, label("Rendered Kubernetes YAML manifests from Helm template engine:", "helm-store-filter-hint"), new Region(), copyBtn);
        // The empty Region at index 1 of the top bar grows, pushing the copy button to the right
        // edge.
        HBox.setHgrow(topBar.getChildren().get(1), Priority.ALWAYS);
        topBar.setAlignment(Pos.CENTER_LEFT);

        VBox body = new VBox(10, topBar, yamlArea);
        VBox.setVgrow(body, Priority.ALWAYS);
        body.getStyleClass().addAll("jalvezo-dialog-body", "helm-install-shell");
        dialog.getDialogPane().setContent(AppDialogSupport.content("fas-file-code", title, "Generated Kubernetes resources that will be deployed by this Helm release.", body));

        dialog.showAndWait();
    }

    /**
     * Blocks on a confirmation alert and acts only on OK. The uninstall runs through the service,
     * and the view refreshes whether or not the exit code is 0, so the cards reflect the cluster
     * either way.
     */
    public void confirmUninstallRelease(InstalledRelease rel) {
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
        alert.setTitle("Uninstall Release");
        alert.setHeaderText("Uninstall " + rel.name() + "?");
        alert.setContentText("This will remove Helm release '" + rel.name() + "' from namespace '" + rel.namespace() + "' on context '" + safeContext() + "'.");
        AppDialogSupport.prepare(alert, "helm-install-dialog");

        Optional<ButtonType> res = alert.showAndWait();
        if (res.isPresent() && res.get() == ButtonType.OK) {
            Toast.show("Uninstalling " + rel.name() + "...");
            logLine("[Helm] Uninstalling release " + rel.name() + " from namespace " + rel.namespace());
            kubectl.uninstallHelmRelease(safeContext(), rel.name(), rel.namespace()).thenAccept(exit -> Platform.runLater(() -> {
                if (Objects.equals(exit, 0)) {
                    Toast.show("Release '" + rel.name() + "' uninstalled successfully.");
                    logLine("[Helm] Release " + rel.name() + " uninstalled.");
                } else {
                    Toast.show("Failed to uninstall " + rel.name());
                }
                refresh();
            }));
        }
    }

    /**
     * The 96 px minimum width keeps label columns aligned across dialog grid rows.
     */
    private Label fieldLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("helm-dialog-label");
        label.setMinWidth(96);
        return label;
    }

    /**
     * Builds a two-column card of title/value pairs; both cells grow equally and values wrap, so
     * long URLs or contexts stay inside the card.
     */
    private VBox infoCard(String leftTitle, String leftValue, String rightTitle, String rightValue) {
        Label leftTitleLabel = label(leftTitle, "");
        leftTitleLabel.getStyleClass().add("helm-info-card-title");
        Label leftValueLabel = label(leftValue, "");
        leftValueLabel.getStyleClass().add("helm-info-card-value");
        leftValueLabel.setWrapText(true);
        VBox left = new VBox(4, leftTitleLabel, leftValueLabel);
        left.getStyleClass().add("helm-info-card-cell");

        Label rightTitleLabel = label(rightTitle, "");
        rightTitleLabel.getStyleClass().add("helm-info-card-title");
        Label rightValueLabel = label(rightValue, "");
        rightValueLabel.getStyleClass().add("helm-info-card-value");
        rightValueLabel.setWrapText(true);
        VBox right = new VBox(4, rightTitleLabel, rightValueLabel);
        right.getStyleClass().add("helm-info-card-cell");

        HBox row = new HBox(14, left, right);
        HBox.setHgrow(left, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);
        VBox card = new VBox(row);
        card.getStyleClass().add("helm-info-card");
        return card;
    }

    /**
     * Resolves to whether Helm can be used. A passing check returns true. A failing check with an
     * allowed auto-fix runs that fix on the common pool and then re-checks. A failing check
     * without one logs any manual guidance and returns false. Errors anywhere in the chain are
     * logged and turned into false, so callers receive a boolean rather than an exceptional
     * completion.
     */
    private CompletableFuture<Boolean> ensureHelmAvailable() {
        logLine("[Helm] Checking Helm availability for Helm catalog");
        return diagnostics.runSingle("Helm").thenCompose(result -> {
            if (result.success()) {
                logLine("[Helm] Helm ready: " + result.message());
                setAvailabilitySummary("Helm is ready for " + safeContext());
                return CompletableFuture.completedFuture(true);
            }
            logLine("[Helm] Helm unavailable: " + result.message());
            setAvailabilitySummary("Helm is unavailable. Preparing dependencies…");
            FixAction fix = diagnostics.getFixAction("Helm");
            if (fix != null && fix.isAutoFixAllowed()) {
                logLine("[Helm] Installing Helm for Helm catalog...");
                // Fix steps report progress through logLine, so their output reaches the same
                // console as the rest of the view.
                return CompletableFuture.supplyAsync(() -> fix.executeAll(this::logLine)).thenCompose(installed -> {
                    if (!installed) {
                        String guidance = fix.manualGuidance();
                        if (guidance != null && !guidance.isBlank()) {
                            logLine("[Helm] Helm installation failed. " + guidance);
                        } else {
                            logLine("[Helm] Helm installation failed");
                        }
                        setAvailabilitySummary("Helm is still unavailable for this context.");
                        return CompletableFuture.completedFuture(false);
                    }
                    // A successful install is confirmed by running the same check again rather
                    // than trusting the fix's own result.
                    return diagnostics.runSingle("Helm").thenApply(recheck -> {
                        boolean ok = recheck.success();
                        logLine(ok
                                ? "[Helm] Helm ready after installation: " + recheck.message()
                                : "[Helm] Helm still unavailable after installation");
                        setAvailabilitySummary(ok
                                ? "Helm is ready for " + safeContext()
                                : "Helm is still unavailable for this context.");
                        return ok;
                    });
                });
            }
            if (fix != null && !fix.manualGuidance().isBlank()) {
                logLine("[Helm] " + fix.manualGuidance());
            }
            return CompletableFuture.completedFuture(false);
        }).exceptionally(error -> {
            LoggerUtil.error("[Helm] Failed to prepare Helm", error);
            logLine("[Helm] Failed to prepare Helm: " + error.getMessage());
            setAvailabilitySummary("Helm preparation failed.");
            return false;
        });
    }

    /**
     * Lets async callbacks update the label: writes happen directly on the FX thread and are
     * otherwise posted with runLater.
     */
    private void setAvailabilitySummary(String text) {
        if (Platform.isFxApplicationThread()) {
            availabilitySummary.setText(text);
        } else {
            Platform.runLater(() -> availabilitySummary.setText(text));
        }
    }

    /**
     * Ignores null or blank text, strips trailing whitespace and sends the line plus a newline to
     * the console consumer. The line is also written to the logger, at warn level when it contains
     * "failed" or "unavailable", so "[Helm] Helm unavailable: ..." is logged as a warning.
     */
    private void logLine(String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        String normalized = line.stripTrailing();
        if (log != null) {
            log.accept(normalized + "\n");
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (lower.contains("failed") || lower.contains("unavailable")) {
            LoggerUtil.warn(normalized);
        } else {
            LoggerUtil.info(normalized);
        }
    }

    /**
     * Returns the built-in catalog list itself, created with List.of and so unmodifiable;
     * discovered charts are not included.
     */
    public List<HelmApp> getApps() {
        return apps;
    }

    public List<InstalledRelease> getInstalledReleases() {
        return installedReleases;
    }

    /**
     * Replaces the release snapshot directly, copying the input and mapping null to empty, without
     * rendering.
     */
    public void setInstalledReleasesForTesting(List<InstalledRelease> releases) {
        this.installedReleases = releases != null ? List.copyOf(releases) : List.of();
    }

    public List<KubectlService.HelmRepoRecord> getConfiguredRepos() {
        return configuredRepos;
    }

    /**
     * Besides storing the repositories, rebuilds the filter combo and mode labels the way a
     * completed refresh would.
     */
    public void setConfiguredReposForTesting(List<KubectlService.HelmRepoRecord> repos) {
        this.configuredRepos = repos != null ? List.copyOf(repos) : List.of();
        populateRepoFilterCombo();
        updateModeButtonLabels();
    }

    public String selectedNamespace() {
        String value = namespaceSelector.getValue();
        return normalizeNamespace(value);
    }

    /**
     * Null or blank becomes "default", anything else is trimmed, so commands always receive a
     * namespace.
     */
    public String normalizeNamespace(String value) {
        if (value == null || value.isBlank()) {
            return "default";
        }
        return value.trim();
    }

    /**
     * Falls back to "default" when there is no supplier or it returns null or blank text.
     */
    public String safeContext() {
        if (getContext == null) {
            return "default";
        }
        String ctx = getContext.get();
        return (ctx == null || ctx.isBlank()) ? "default" : ctx;
    }

    /**
     * A catalog entry. fullChart must be "repo/chart": repoName() is the part before the first
     * slash and chartName() the part after it, as used by install, upgrade and release matching.
     */
    public record HelmApp(String name, String fullChart, String repoUrl, String category, String desc, Feather icon,
            String installHint, String defaultValues) {
        public String repoName() {
            return fullChart.split("/")[0];
        }

        public String chartName() {
            return fullChart.split("/")[1];
        }

        public String chart() {
            return fullChart;
        }
    }

    /**
     * One row from helm list. chart holds name-version text as reported by Helm, which
     * isChartMatched compares against catalog chart names.
     */
    public record InstalledRelease(String name, String namespace, String chart, String status) {}

    /**
     * Descriptions longer than 104 characters are cut to 101 and given "...", keeping them at 104:
     * a 150-character description shows its first 101 characters plus the ellipsis.
     */
    private String shortDescription(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String normalized = value.trim();
        return normalized.length() <= 104 ? normalized : normalized.substring(0, 101) + "...";
    }

    /**
     * Applies the given inline style; callers pass an empty string when the look comes only from
     * style classes.
     */
    private Label label(String text, String style) {
        Label label = new Label(text);
        label.setStyle(style);
        return label;
    }

    /**
     * A 180 ms fade from 0.96 to full opacity marks that refreshed data has been applied.
     */
    private void animateRefresh() {
        FadeTransition fade = new FadeTransition(Duration.millis(180), content);
        fade.setFromValue(0.96);
        fade.setToValue(1.0);
        fade.play();
    }

    /**
     * The two transitions are created once per node and restarted from the beginning on each enter
     * or exit, so rapid hovering does not stack animations.
     */
    private void installHover(Region node) {
        ScaleTransition enter = new ScaleTransition(Duration.millis(160), node);
        enter.setToX(1.01);
        enter.setToY(1.01);
        ScaleTransition exit = new ScaleTransition(Duration.millis(160), node);
        exit.setToX(1.00);
        exit.setToY(1.00);
        node.setOnMouseEntered(e -> enter.playFromStart());
        node.setOnMouseExited(e -> exit.playFromStart());
    }

    /**
     * Color.web parses the hex strings passed by callers, such as "#0284c7".
     */
    private FontIcon icon(Feather feather, String color, int size) {
        FontIcon icon = new FontIcon(feather);
        icon.setIconColor(Color.web(color));
        icon.setIconSize(size);
        return icon;
    }
}
