/*
 * Shows a fixed catalog of Helm charts as filterable cards and installs a chosen chart into a
 * namespace of the cluster context given by the supplier. A refresh first verifies Helm through
 * the diagnostics manager, running an automatic fix when one is allowed. It then loads namespaces
 * and the installed releases from `helm list` and re-renders the cards, so each card can show
 * whether its chart is installed. Background results return to the JavaFX thread through
 * Platform.runLater, and a lock-guarded token with in-flight and queued flags makes refreshes run
 * one at a time and drops stale results. Search text, category chips and the namespace selector
 * each re-render the grid synchronously from cached state.
 */
package com.jalvezo.studio.modules.ui;

import com.jalvezo.studio.core.check.EnvironmentDiagnosticsManager;
import com.jalvezo.studio.core.check.FixAction;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.service.KubectlService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class HelmAppsView extends ScrollPane {
    private final KubectlService kubectl;
    private final Consumer<String> log;
    private final Supplier<String> getContext;
    /**
     * A FULL-profile diagnostics manager; this class only runs and fixes the check named "Helm".
     */
    private final EnvironmentDiagnosticsManager diagnostics =
            new EnvironmentDiagnosticsManager(EnvironmentDiagnosticsManager.DiagnosticProfile.FULL);

    /**
     * Root of the scroll content; animateRefresh fades it after each completed release load.
     */
    private final VBox content = new VBox(18);
    private final VBox storeSection = new VBox(12);
    private final FlowPane categoryBar = new FlowPane(8, 8);
    /**
     * The gaps passed here are replaced with 14 in the constructor.
     */
    private final FlowPane storeGrid = new FlowPane(18, 18);
    private final HBox catalogToolbar = new HBox(12);
    /**
     * Its items come from the last namespace load, and its value is the default target for
     * installs and the namespace shown on every card.
     */
    private final ComboBox<String> namespaceSelector = new ComboBox<>();
    private final TextField searchField = new TextField();
    private final Label contextLabel = new Label();
    private final Label namespaceHint = new Label("Install namespace");
    private final Label storeSummary = new Label();
    /**
     * Written both from the FX thread and, through setAvailabilitySummary, from background
     * callbacks during the Helm check.
     */
    private final Label availabilitySummary = new Label("Preparing chart catalog...");

    /**
     * Guards the three refresh fields below; every read and write of them happens inside a
     * synchronized block on this object.
     */
    private final Object refreshLock = new Object();
    /**
     * True from the moment a refresh starts until finishRefresh runs for it.
     */
    private boolean refreshInFlight;
    /**
     * Set when refresh is called while another refresh is running; it makes the running refresh
     * discard its results and start one more pass when it finishes.
     */
    private boolean refreshQueued;
    /**
     * Incremented on every refresh call, including calls that only get queued, so a callback
     * holding an older value knows it is stale.
     */
    private long refreshToken;
    /**
     * Chip filter currently applied; rebuildCategoryBar resets it to "All" if it no longer names a
     * catalog category.
     */
    private String selectedCategory = "All";

    /**
     * Replaced wholesale on the FX thread after each release load; isInstalled compares card
     * charts against it.
     */
    private List<InstalledRelease> installedReleases = List.of();
    /**
     * Never empty after a load: an empty or failed namespace query falls back to the single
     * "default" entry.
     */
    private List<String> namespaces = List.of("default");

    /**
     * Written on the FX thread by the refresh callback; while false, renderStore shows only the
     * Helm-required message and openInstallDialog refreshes instead of opening.
     */
    private volatile boolean helmReady = false;

    /**
     * Fixed chart catalog. Each fullChart must have the form "repo/chart" because repoName and
     * chartName split it on the slash; defaultValues prefills the dialog's YAML box, and a
     * non-blank installHint replaces the generic install note.
     */
    private final List<HelmApp> apps = List.of(
            new HelmApp("PostgreSQL", "bitnami/postgresql", "https://charts.bitnami.com/bitnami", "Database",
                    "Production-grade relational database for applications and platform services.", Feather.DATABASE,
                    "", ""),
            new HelmApp("Redis", "bitnami/redis", "https://charts.bitnami.com/bitnami", "Cache",
                    "In-memory data store for caching, queues, and fast stateful workloads.", Feather.SERVER,
                    "", ""),
            new HelmApp("Grafana", "grafana/grafana", "https://grafana.github.io/helm-charts", "Observability",
                    "Dashboards and visualization for cluster metrics and operational signals.", Feather.BAR_CHART_2,
                    "", ""),
            new HelmApp("Prometheus", "prometheus-community/prometheus", "https://prometheus-community.github.io/helm-charts",
                    "Observability", "Monitoring and metrics collection for services, nodes, and workloads.", Feather.ACTIVITY,
                    "This chart is heavier than the rest of the catalog. Install it only if the cluster has enough CPU and memory headroom.", ""),
            new HelmApp("Loki", "grafana/loki", "https://grafana.github.io/helm-charts", "Observability",
                    "Cluster log aggregation and structured log search for runtime troubleshooting.", Feather.FILE_TEXT,
                    "Loki usually needs storage and retention tuning beyond a demo cluster.", ""),
            new HelmApp("Mailhog", "codecentric/mailhog", "https://codecentric.github.io/helm-charts", "Developer tools",
                    "Safe SMTP capture for local testing and preview environments.", Feather.MAIL,
                    "", ""),
            new HelmApp("Keycloak", "codecentric/keycloak", "https://codecentric.github.io/helm-charts", "Identity",
                    "Identity and access management for modern internal platforms.", Feather.LOCK,
                    "Review hostname, ingress, and external database settings before production use.", ""),
            new HelmApp("RabbitMQ", "bitnami/rabbitmq", "https://charts.bitnami.com/bitnami", "Messaging",
                    "Reliable messaging backbone for event-driven services and worker pipelines.", Feather.SEND,
                    "For production use, review durable credentials and persistence values.", ""),
            new HelmApp("MongoDB", "bitnami/mongodb", "https://charts.bitnami.com/bitnami", "Database",
                    "Document database for stateful services and internal platform APIs.", Feather.HARD_DRIVE,
                    "For production use, review auth, persistence, and replica settings.", ""),
            new HelmApp("cert-manager", "jetstack/cert-manager", "https://charts.jetstack.io", "Security",
                    "Certificate automation for ingress and internal TLS workflows.", Feather.SHIELD,
                    "cert-manager usually needs CRDs enabled on first install.", "crds:\n  enabled: true\n"),
            new HelmApp("Argo CD", "argo/argo-cd", "https://argoproj.github.io/argo-helm", "GitOps",
                    "Declarative GitOps delivery and cluster application management.", Feather.GIT_BRANCH,
                    "Review service exposure and authentication settings before wider team use.", ""),
            new HelmApp("NGINX Ingress", "ingress-nginx/ingress-nginx", "https://kubernetes.github.io/ingress-nginx",
                    "Networking", "Ingress controller for application routing and local traffic entry.", Feather.GLOBE,
                    "Review service type and host-port exposure to match the local cluster setup.", "")
    );

    /**
     * Configures the controls and sends search and namespace changes to renderStore. It then
     * assembles the section and ends by calling refresh, so the Helm check and data load start as
     * soon as the view is built.
     */
    public HelmAppsView(KubectlService kubectl,
                        Consumer<String> log,
                        Supplier<String> getContext) {
        this.kubectl = kubectl;
        this.log = log;
        this.getContext = getContext;

        // Fitting to width with no horizontal bar makes the card flow pane wrap to the viewport
        // instead of scrolling sideways.
        setFitToWidth(true);
        setHbarPolicy(ScrollBarPolicy.NEVER);
        setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
        getStyleClass().add("helm-store-scroll");

        content.setPadding(new Insets(20, 22, 28, 22));
        content.setFillWidth(true);
        content.getStyleClass().add("helm-store-root");

        storeGrid.setPrefWrapLength(1120);
        storeGrid.setHgap(14);
        storeGrid.setVgap(14);
        storeGrid.getStyleClass().add("helm-store-grid");

        storeSection.setPadding(new Insets(18));
        storeSection.getStyleClass().addAll("helm-store-panel", "helm-catalog-panel");
        namespaceSelector.setPromptText("Select namespace");
        namespaceSelector.setPrefWidth(220);
        namespaceSelector.setVisibleRowCount(8);
        namespaceSelector.getStyleClass().add("helm-store-input");

        searchField.setPromptText("Search charts, capabilities, or categories");
        searchField.setPrefWidth(360);
        searchField.getStyleClass().add("helm-store-input");
        // Both listeners only re-render from cached data and start no refresh; a namespace change
        // re-renders so cards and the summary show the new namespace.
        searchField.textProperty().addListener((o, oldValue, newValue) -> renderStore());
        namespaceSelector.valueProperty().addListener((o, oldValue, newValue) -> renderStore());
        categoryBar.getStyleClass().add("helm-store-category-bar");
        categoryBar.setPrefWrapLength(1040);

        Button refreshBtn = new Button("Refresh");
        refreshBtn.getStyleClass().addAll("toolbar-btn", "ghost");
        refreshBtn.setGraphic(icon(Feather.REFRESH_CW, "#2e628d", 14));
        refreshBtn.setOnAction(e -> refresh());

        catalogToolbar.getStyleClass().add("section-actions");
        catalogToolbar.setAlignment(Pos.CENTER_LEFT);
        catalogToolbar.getChildren().setAll(refreshBtn);

        content.getChildren().addAll(storeSection);

        // The header has to exist before setContent and refresh, because refresh writes into
        // contextLabel and availabilitySummary straight away.
        buildStoreSection();
        setContent(content);

        // The first refresh starts here, so "Preparing chart catalog..." stays visible only until
        // the Helm check reports.
        refresh();
    }

    /**
     * Called in this class by the Refresh button, the constructor, a successful install,
     * openInstallDialog when Helm is not ready, and finishRefresh for a queued rerun.
     */
    public void refresh() {
        // Only one refresh runs at a time; calls during a running refresh are coalesced into one follow-up run.
        final long refreshToken;
        // Trace: call A takes token 1 and runs; call B during A raises the counter to 2 and sets
        // queued; A's callback sees a stale token, calls finishRefresh, and that starts a fresh
        // run with token 3.
        synchronized (refreshLock) {
            this.refreshToken += 1;
            if (refreshInFlight) {
                refreshQueued = true;
                return;
            }
            refreshInFlight = true;
            refreshToken = this.refreshToken;
        }
        // The context is read once and captured, so every log line and the later loads use the
        // same context even if the supplier changes mid-refresh.
        String context = safeContext();
        logLine("[Helm] Refresh requested for context " + context);
        contextLabel.setText("Context: " + context);

        // ensureHelmAvailable maps its own failures to false, so this exceptionally branch covers
        // failures after it; it still clears the in-flight flag so later refreshes are not left
        // queued forever.
        ensureHelmAvailable()
                .thenAccept(ok -> Platform.runLater(() -> {
                    // A superseded run must still call finishRefresh, which clears the in-flight
                    // flag and starts the queued run.
                    if (!shouldApplyRefresh(refreshToken)) {
                        finishRefresh();
                        return;
                    }
                    helmReady = ok;
                    if (!ok) {
                        logLine("[Helm] Rendering unavailable state for context " + context);
                        // renderStore fills the grid and summaries for the unavailable state, and
                        // buildStoreSection re-attaches the header around them.
                        renderStore();
                        buildStoreSection();
                        finishRefresh();
                        return;
                    }
                    // On success the refresh stays in flight here; the release-loading callback
                    // later calls finishRefresh.
                    loadNamespacesAndInstalled(context, refreshToken);
                }))
                .exceptionally(throwable -> {
                    finishRefresh();
                    return null;
                });
    }

    /**
     * Rebuilds the header from the long-lived fields inside fresh container boxes and replaces
     * storeSection's children. It can therefore be called repeatedly, and the labels, search
     * field, selector and grid keep their state across rebuilds.
     */
    private void buildStoreSection() {
        Label sectionTitle = titleLabel("Chart catalog");
        sectionTitle.getStyleClass().add("helm-store-section-title");

        Label subtitle = titleLabel("Install platform services into the active context with namespace-aware deployment.");
        subtitle.getStyleClass().add("helm-store-section-subtitle");

        storeSummary.getStyleClass().add("helm-store-summary");
        contextLabel.getStyleClass().add("helm-store-context-label");
        availabilitySummary.getStyleClass().add("helm-store-availability");
        namespaceHint.getStyleClass().add("helm-store-filter-hint");

        FontIcon leadIcon = icon(Feather.SHOPPING_BAG, "#2e628d", 15);
        HBox heading = new HBox(8, leadIcon, sectionTitle);
        heading.setAlignment(Pos.CENTER_LEFT);

        VBox namespaceBox = new VBox(6, namespaceHint, namespaceSelector);
        HBox toolRow = new HBox(12, searchField, namespaceBox, catalogToolbar);
        toolRow.setAlignment(Pos.BOTTOM_LEFT);
        toolRow.getStyleClass().add("helm-store-filter-row");

        VBox headerBox = new VBox(10, heading, subtitle, toolRow, categoryBar, contextLabel, availabilitySummary, storeSummary);
        storeGrid.setAlignment(Pos.TOP_LEFT);

        storeSection.getChildren().setAll(headerBox, storeGrid);
    }

    /**
     * Starts two independent background loads for one refresh. Only the release load calls
     * finishRefresh, so the refresh ends when releases are applied or fail, whether or not the
     * namespace list has arrived.
     */
    private void loadNamespacesAndInstalled(String context, long refreshToken) {
        logLine("[Helm] Loading namespaces for context " + context);
        // Namespace failures are turned into ["default"] before the callback, so this path never
        // shows an error state.
        kubectl.listNamespaces(context)
                .exceptionally(ex -> List.of("default"))
                .thenAccept(nsList -> Platform.runLater(() -> {
                    // Stale results are dropped here without finishRefresh, because the release
                    // task owns ending the refresh.
                    if (!shouldApplyRefresh(refreshToken)) {
                        return;
                    }
                    // A null or empty result is treated like a failure and replaced by
                    // ["default"].
                    namespaces = nsList == null || nsList.isEmpty() ? List.of("default") : nsList;
                    // The user's namespace is kept if it still exists. Otherwise "default" is
                    // preferred, then the first entry: with previous "team-a" and new list
                    // [kube-system, monitoring], the value becomes "kube-system". Setting the
                    // value fires the listener, which re-renders the cards.
                    String current = namespaceSelector.getValue();
                    namespaceSelector.getItems().setAll(namespaces);
                    if (current != null && namespaces.contains(current)) {
                        namespaceSelector.setValue(current);
                    } else {
                        namespaceSelector.setValue(namespaces.contains("default") ? "default" : namespaces.get(0));
                    }
                    logLine("[Helm] Namespaces ready for context " + context + ": " + namespaces.size());
                }));

        logLine("[Helm] Loading installed releases for context " + context);
        // No executor is given, so the blocking helm call and JSON parsing run on the common
        // ForkJoin pool.
        CompletableFuture.runAsync(() -> {
            try {
                // Expects the JSON array of releases across all namespaces, because -A is passed.
                String json = kubectl.runHelmWithContext("helm list -A -o json", context);
                com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                com.fasterxml.jackson.databind.JsonNode array = mapper.readTree(json);

                List<InstalledRelease> releases = new ArrayList<>();
                // Missing fields take defaults: chart "", namespace "default", status "unknown".
                // Entries with a blank name are skipped.
                for (com.fasterxml.jackson.databind.JsonNode n : array) {
                    String name = n.path("name").asText("");
                    String namespace = n.path("namespace").asText("default");
                    String chart = n.path("chart").asText("");
                    String status = n.path("status").asText("unknown");
                    if (!name.isBlank()) {
                        releases.add(new InstalledRelease(name, namespace, chart, status));
                    }
                }

                // UI state changes only on the FX thread; a superseded run skips rendering but
                // still ends the refresh.
                Platform.runLater(() -> {
                    if (!shouldApplyRefresh(refreshToken)) {
                        finishRefresh();
                        return;
                    }
                    installedReleases = List.copyOf(releases);
                    // The grid and summaries are refreshed before the header is re-attached.
                    // finishRefresh comes last so a queued refresh starts only after this run's UI
                    // is applied.
                    renderStore();
                    buildStoreSection();
                    animateRefresh();
                    finishRefresh();
                });
                // Runs on the background thread, so the log consumer can be invoked off the FX
                // thread.
                logLine("[Helm] Installed releases loaded for context " + context + ": " + releases.size());
            } catch (Exception e) {
                // On any failure, whether the helm call or the JSON parse, the view still renders
                // with an empty release list, so every card shows Ready, and the refresh is ended.
                Platform.runLater(() -> {
                    if (!shouldApplyRefresh(refreshToken)) {
                        finishRefresh();
                        return;
                    }
                    installedReleases = List.of();
                    renderStore();
                    buildStoreSection();
                    animateRefresh();
                    finishRefresh();
                });
                LoggerUtil.error("[Helm] Failed to load installed releases for context " + context, e);
                logLine("[Helm] Failed to load installed releases for context " + context + ": " + e.getMessage());
            }
        });
    }

    /**
     * True only for the newest token when nothing is queued. A run with token 4 whose counter was
     * raised to 5 by a later call gets false, and so does any run while queued is set.
     */
    private boolean shouldApplyRefresh(long refreshToken) {
        synchronized (refreshLock) {
            return refreshToken == this.refreshToken && !refreshQueued;
        }
    }

    /**
     * Clears the in-flight flag and consumes the queued flag under the lock, then calls refresh
     * outside it. However many calls were queued during one run, exactly one follow-up run starts,
     * with a fresh token.
     */
    private void finishRefresh() {
        boolean runAgain;
        synchronized (refreshLock) {
            refreshInFlight = false;
            runAgain = refreshQueued;
            refreshQueued = false;
        }
        if (runAgain) {
            refresh();
        }
    }

    private Node emptyState(String message) {
        Label label = titleLabel(message);
        label.getStyleClass().add("helm-store-empty-text");
        label.setWrapText(true);

        StackPane wrap = new StackPane(label);
        wrap.setPadding(new Insets(16));
        wrap.getStyleClass().add("helm-store-empty-state");
        return wrap;
    }

    /**
     * Rebuilds the category chips and the card grid from the catalog, search text,
     * selectedCategory, helmReady and installedReleases. It does no I/O but creates JavaFX nodes,
     * so it must run on the FX thread.
     */
    private void renderStore() {
        storeGrid.getChildren().clear();

        // A blank search matches everything. Otherwise it is a case-insensitive substring test
        // over name, category and description, not chart names: "obs" matches every entry in the
        // "Observability" category.
        String filter = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase(Locale.ROOT);
        rebuildCategoryBar();
        List<HelmApp> filtered = apps.stream()
                .filter(app -> filter.isBlank()
                        || app.name().toLowerCase(Locale.ROOT).contains(filter)
                        || app.category().toLowerCase(Locale.ROOT).contains(filter)
                        || app.desc().toLowerCase(Locale.ROOT).contains(filter))
                .filter(app -> "All".equals(selectedCategory) || app.category().equalsIgnoreCase(selectedCategory))
                .collect(Collectors.toList());

        // While Helm is not ready, the filtered list is ignored and only the Helm-required message
        // shows, whatever the filters are.
        if (!helmReady) {
            storeSummary.setText("Helm required");
            availabilitySummary.setText("Helm is not ready for this context. Install or retry preparation to browse the store.");
            storeGrid.getChildren().add(emptyState("Helm is required to browse installed releases and install charts from this page."));
            return;
        }

        availabilitySummary.setText(filtered.size() + " charts available for " + selectedNamespace() + " in " + safeContext());
        // Plural only when the count is not one: 1 gives "1 chart ready", 3 gives "3 charts
        // ready".
        storeSummary.setText(filtered.size() + " chart" + (filtered.size() == 1 ? "" : "s") + " ready");
        if (filtered.isEmpty()) {
            storeGrid.getChildren().add(emptyState("No charts matched your search. Try another term."));
            return;
        }

        for (HelmApp app : filtered) {
            storeGrid.getChildren().add(buildCard(app));
        }
    }

    /**
     * Chips are "All" followed by the distinct catalog categories in natural String order. For
     * this catalog that is All, Cache, Database, Developer tools, GitOps, Identity, Messaging,
     * Networking, Observability, Security.
     */
    private void rebuildCategoryBar() {
        List<String> categories = new ArrayList<>();
        categories.add("All");
        apps.stream().map(HelmApp::category).distinct().sorted().forEach(categories::add);
        // Keeps the filter valid if the selected category has no entries left.
        if (!categories.contains(selectedCategory)) {
            selectedCategory = "All";
        }

        categoryBar.getChildren().clear();
        for (String category : categories) {
            Button chip = new Button(category);
            chip.getStyleClass().add("helm-store-category-chip");
            if (category.equals(selectedCategory)) {
                chip.getStyleClass().add("active");
            }
            // A click re-renders, and renderStore calls this method again, so the chips are
            // recreated with the active class moved to the new selection.
            chip.setOnAction(e -> {
                selectedCategory = category;
                renderStore();
            });
            categoryBar.getChildren().add(chip);
        }
    }

    /**
     * Builds one card holding the icon, category, name, shortened description, repo/chart/status
     * pills, and an Install button with the target namespace pinned to the bottom by a growing
     * spacer.
     */
    private Pane buildCard(HelmApp app) {
        VBox card = new VBox(12);
        card.setPadding(new Insets(16));
        card.setAlignment(Pos.TOP_LEFT);
        card.setPrefWidth(242);
        card.setMinHeight(222);
        card.getStyleClass().add("helm-store-card");
        installHover(card);

        HBox top = new HBox(10);
        top.setAlignment(Pos.CENTER_LEFT);

        StackPane iconWrap = new StackPane(new FontIcon(app.icon()));
        iconWrap.setPrefSize(44, 44);
        iconWrap.getStyleClass().add("helm-store-card-icon-wrap");
        ((FontIcon) iconWrap.getChildren().get(0)).setIconSize(18);
        ((FontIcon) iconWrap.getChildren().get(0)).setIconColor(javafx.scene.paint.Color.web("#1d4ed8"));

        VBox titleBox = new VBox(4);
        Label category = titleLabel(app.category());
        category.getStyleClass().add("helm-store-card-category");
        Label name = titleLabel(app.name());
        name.getStyleClass().add("helm-store-card-name");
        titleBox.getChildren().addAll(category, name);

        top.getChildren().addAll(iconWrap, titleBox);

        Label desc = titleLabel(shortDescription(app.desc()));
        desc.getStyleClass().add("helm-store-card-desc");
        desc.setWrapText(true);

        // The status comes from the last release list across all namespaces, so a chart counts as
        // installed if any release anywhere uses it, whatever its release name.
        boolean installed = isInstalled(app);
        FlowPane meta = new FlowPane(8, 8);
        meta.getChildren().addAll(
                metaPill(app.repoName()),
                metaPill(app.chartName()),
                statusPill(installed)
        );

        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        HBox actions = new HBox(10);
        actions.setAlignment(Pos.CENTER_LEFT);

        // An installed chart can still be installed again; the dialog then just proposes another
        // release.
        Button installBtn = new Button(installed ? "Install again" : "Install");
        installBtn.getStyleClass().add("helm-store-action-btn");
        installBtn.setGraphic(icon(Feather.DOWNLOAD, "#eef7ff", 13));
        installBtn.setOnAction(e -> openInstallDialog(app));
        installBtn.setDisable(!helmReady);
        installHover(installBtn);

        // Shows the selector namespace at build time; the namespace listener re-renders, so this
        // stays current.
        Label namespaceInfo = titleLabel(selectedNamespace());
        namespaceInfo.getStyleClass().add("helm-store-card-meta");

        actions.getChildren().addAll(installBtn, namespaceInfo);

        card.getChildren().addAll(top, desc, meta, spacer, actions);
        return card;
    }

    private Node metaPill(String text) {
        Label label = titleLabel(text);
        label.getStyleClass().add("helm-store-meta-pill");
        label.setPadding(new Insets(5, 8, 5, 8));
        return label;
    }

    private Node statusPill(boolean installed) {
        Label label = titleLabel(installed ? "Installed" : "Ready");
        label.getStyleClass().addAll("helm-store-meta-pill", installed ? "helm-store-status-installed" : "helm-store-status-ready");
        label.setPadding(new Insets(5, 8, 5, 8));
        return label;
    }

    /**
     * Only the chart field of each release is compared; release name, namespace and status are
     * ignored.
     */
    private boolean isInstalled(HelmApp app) {
        return installedReleases.stream()
                .map(InstalledRelease::chart)
                .anyMatch(chart -> chartMatches(chart, app.chartName()));
    }

    // Installed charts are reported as "<chart>-<version>", so the chart name followed by a version counts.
    private boolean chartMatches(String installedChart, String chartName) {
        if (installedChart == null || installedChart.isBlank()) {
            return false;
        }
        // Example: chart "redis" and reported "redis-18.1.5" gives suffix "18.1.5", which starts
        // with a digit, so it matches. "redis-cluster-9.0.0" gives "cluster-9.0.0", which fails
        // v?\d, so a chart sharing the prefix is not mistaken for this one. A "v"-prefixed version
        // like "v1.2" also matches.
        return installedChart.equals(chartName) || (installedChart.startsWith(chartName + "-")
                && installedChart.substring(chartName.length() + 1).matches("v?\\d.*"));
    }

    /**
     * Opens a modal dialog for release name, namespace and optional values YAML, then starts the
     * repo-add and install chain when the user confirms.
     */
    private void openInstallDialog(HelmApp app) {
        // Without Helm there is nothing to install with, so a new readiness check runs instead.
        if (!helmReady) {
            refresh();
            return;
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Install " + app.name());
        ButtonType installType = new ButtonType("Install", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(installType, ButtonType.CANCEL);
        com.jalvezo.studio.view.component.dialog.AppDialogSupport.prepare(dialog, "helm-install-dialog");
        dialog.getDialogPane().setPrefWidth(560);
        dialog.getDialogPane().setMinHeight(320);

        // Proposed release name is "my-" plus the chart name, for example "my-postgresql" for
        // "repo/postgresql".
        TextField relNameField = new TextField("my-" + app.chartName());
        relNameField.getStyleClass().add("jalvezo-dialog-input");

        // Editable so the user can type a namespace absent from the last load; the typed text is
        // read from the editor at confirm time.
        ComboBox<String> nsBox = new ComboBox<>();
        nsBox.getItems().setAll(namespaces);
        nsBox.setEditable(true);
        nsBox.setValue(selectedNamespace());
        nsBox.getStyleClass().add("jalvezo-dialog-input");

        TextArea valuesArea = new TextArea(app.defaultValues());
        valuesArea.setPromptText("Optional Helm values YAML");
        valuesArea.setPrefRowCount(8);
        valuesArea.getStyleClass().addAll("jalvezo-dialog-input", "helm-values-input");

        // Shows the selector namespace at open time; later edits in nsBox are not reflected here.
        VBox contextInfo = infoCard("Target context", safeContext(), "Namespace", selectedNamespace());
        VBox chartInfo = infoCard("Chart", app.chart(), "Repository", app.repoUrl());

        Label hintTitle = fieldLabel("Install note");
        Label hint = titleLabel(app.installHint().isBlank()
                ? "This chart can be installed with the default settings. Add values below only when you need overrides."
                : app.installHint());
        hint.getStyleClass().add("helm-install-hint");
        hint.setWrapText(true);
        VBox hintBox = new VBox(6, hintTitle, hint);
        hintBox.getStyleClass().add("helm-install-hint-card");

        GridPane formGrid = new GridPane();
        formGrid.setHgap(14);
        formGrid.setVgap(14);
        formGrid.setPadding(new Insets(4, 0, 0, 0));
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setMinWidth(96);
        col1.setPrefWidth(110);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);
        col2.setFillWidth(true);
        formGrid.getColumnConstraints().addAll(col1, col2);
        formGrid.addRow(0, fieldLabel("Release name"), relNameField);
        formGrid.addRow(1, fieldLabel("Namespace"), nsBox);
        formGrid.addRow(2, fieldLabel("Values YAML"), valuesArea);
        Label footerNote = titleLabel("JalveZo will add the chart repository if needed, then run the Helm install into the active cluster context.");
        footerNote.getStyleClass().add("helm-install-summary");
        footerNote.setWrapText(true);

        VBox contentBox = new VBox(14, contextInfo, chartInfo, hintBox, formGrid, footerNote);
        contentBox.getStyleClass().addAll("jalvezo-dialog-body", "helm-install-shell");

        dialog.getDialogPane().setContent(com.jalvezo.studio.view.component.dialog.AppDialogSupport.content(
                "fas-box-open",
                "Install " + app.name(),
                "Review the target and release details before deploying this chart.",
                contentBox
        ));

        Button installBtn = (Button) dialog.getDialogPane().lookupButton(installType);
        // Disabled only while the raw text is empty; the cleaned name is computed later, on
        // confirm.
        installBtn.disableProperty().bind(relNameField.textProperty().isEmpty());

        // Runs when the dialog closes. The install is only started here and continues
        // asynchronously, so the dialog closes before it finishes.
        dialog.setResultConverter(button -> {
            if (button == installType) {
                String context = safeContext();
                // Lower-cases and drops every character outside a-z, 0-9 and "-": " My_App 2 "
                // becomes "myapp2".
                String releaseName = relNameField.getText().trim().toLowerCase(Locale.ROOT)
                        .replaceAll("[^a-z0-9-]", "");
                // Typed editor text wins over the selected value; blank becomes "default", and the
                // rest is trimmed.
                String namespace = normalizeNamespace(nsBox.getEditor().getText().isBlank()
                        ? nsBox.getValue()
                        : nsBox.getEditor().getText());
                String valuesYaml = valuesArea.getText() == null ? "" : valuesArea.getText().trim();

                // A values file is written only for non-blank YAML; a null path is passed to
                // installHelmChart otherwise.
                String valuesFilePath = null;
                if (!valuesYaml.isBlank()) {
                    try {
                        java.nio.file.Path tempFile = java.nio.file.Files.createTempFile("jalvezo-helm-values-", ".yaml");
                        java.nio.file.Files.writeString(tempFile, valuesYaml + System.lineSeparator());
                        // The file is deleted only when the JVM exits, so it is still on disk when
                        // the asynchronous install reads it.
                        tempFile.toFile().deleteOnExit();
                        valuesFilePath = tempFile.toAbsolutePath().toString();
                    } catch (Exception e) {
                        LoggerUtil.error("[Helm] Failed to prepare values file for release " + releaseName, e);
                        logLine("[Helm] Failed to prepare values file: " + e.getMessage());
                        // If the file cannot be written, nothing is installed, but the dialog
                        // still closes because the button is returned.
                        return button;
                    }
                }

                logLine("[Helm] Installing " + releaseName + " (" + app.chart() + ") into namespace " + namespace + " on context " + context);
                if (!valuesYaml.isBlank()) {
                    logLine("[Helm] Custom values provided for " + releaseName);
                }
                String finalValuesFilePath = valuesFilePath;
                // The install starts after ensureHelmRepo completes normally; the code it yields
                // is not examined before installHelmChart runs.
                kubectl.ensureHelmRepo(app.repoName(), app.repoUrl())
                        .thenCompose(code -> kubectl.installHelmChart(context, releaseName, app.repoName(), app.chartName(), namespace, finalValuesFilePath))
                        .thenAccept(code -> Platform.runLater(() -> {
                            // Exit code 0 selects the install namespace and refreshes, so the card
                            // flips to Installed; any other code is only logged.
                            if (code == 0) {
                                logLine("[Helm] Installed " + releaseName + " into namespace " + namespace + " on context " + context);
                                namespaceSelector.setValue(namespace);
                                refresh();
                            } else {
                                logLine("[Helm] Failed to install " + releaseName + " on context " + context);
                            }
                        }))
                        .exceptionally(t -> {
                            LoggerUtil.error("[Helm] Install flow failed for release " + releaseName + " on context " + context, t);
                            logLine("[Helm] Install flow failed for " + releaseName + ": " + t.getMessage());
                            return null;
                        });
            }
            return button;
        });

        // Blocks until the dialog closes; the install chain begins from the result converter
        // above.
        dialog.showAndWait();
    }

    private Label fieldLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("helm-dialog-label");
        // Matches the form grid's first-column minimum width so labels are not clipped.
        label.setMinWidth(96);
        return label;
    }

    /**
     * Builds a two-column card of heading/value pairs; both columns grow, so they share any extra
     * width.
     */
    private VBox infoCard(String leftTitle, String leftValue, String rightTitle, String rightValue) {
        Label leftHeading = titleLabel(leftTitle);
        leftHeading.getStyleClass().add("helm-info-card-title");
        Label leftMeta = titleLabel(leftValue);
        leftMeta.getStyleClass().add("helm-info-card-value");
        leftMeta.setWrapText(true);
        VBox left = new VBox(4, leftHeading, leftMeta);
        left.getStyleClass().add("helm-info-card-cell");
        Label rightHeading = titleLabel(rightTitle);
        rightHeading.getStyleClass().add("helm-info-card-title");
        Label rightMeta = titleLabel(rightValue);
        rightMeta.getStyleClass().add("helm-info-card-value");
        rightMeta.setWrapText(true);
        VBox right = new VBox(4, rightHeading, rightMeta);
        right.getStyleClass().add("helm-info-card-cell");

        HBox row = new HBox(14, left, right);
        HBox.setHgrow(left, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);

        VBox card = new VBox(row);
        card.getStyleClass().add("helm-info-card");
        return card;
    }

    /**
     * Completes with true only when the "Helm" check passes, either at once or after an allowed
     * automatic fix and a second check. Every failure path, including exceptions in any stage,
     * resolves to false, so refresh always receives a boolean.
     */
    private CompletableFuture<Boolean> ensureHelmAvailable() {
        logLine("[Helm] Checking Helm availability for Helm catalog");
        return diagnostics.runSingle("Helm").thenCompose(result -> {
            if (result.success()) {
                logLine("[Helm] Helm ready: " + result.message());
                // These stages can run off the FX thread, which is why the summary goes through
                // setAvailabilitySummary.
                setAvailabilitySummary("Helm is ready for " + safeContext());
                return CompletableFuture.completedFuture(true);
            }

            logLine("[Helm] Helm unavailable: " + result.message());
            setAvailabilitySummary("Helm is unavailable. Preparing dependencies…");
            FixAction fixAction = diagnostics.getFixAction("Helm");
            // With no fix action, or one that may not run automatically, only its manual guidance,
            // if any, is logged.
            if (fixAction == null || !fixAction.isAutoFixAllowed()) {
                if (fixAction != null && !fixAction.manualGuidance().isBlank()) {
                    logLine("[Helm] " + fixAction.manualGuidance());
                }
                return CompletableFuture.completedFuture(false);
            }

            logLine("[Helm] Installing Helm for Helm catalog...");
            // executeAll blocks, so it runs on the common pool with logLine as its progress sink;
            // its boolean reports whether the fix succeeded.
            return CompletableFuture.supplyAsync(() -> fixAction.executeAll(this::logLine))
                    .thenCompose(installed -> {
                        if (!installed) {
                            String guidance = fixAction.manualGuidance();
                            if (guidance != null && !guidance.isBlank()) {
                                logLine("[Helm] Helm installation failed. " + guidance);
                            } else {
                                logLine("[Helm] Helm installation failed");
                            }
                            setAvailabilitySummary("Helm is still unavailable for this context.");
                            return CompletableFuture.completedFuture(false);
                        }
                        // A reported fix is confirmed by running the diagnostic again rather than
                        // assumed.
                        return diagnostics.runSingle("Helm").thenApply(recheck -> {
                            boolean ready = recheck.success();
                            logLine(ready
                                    ? "[Helm] Helm ready after installation: " + recheck.message()
                                    : "[Helm] Helm still unavailable after installation");
                            setAvailabilitySummary(ready
                                    ? "Helm is ready for " + safeContext()
                                    : "Helm is still unavailable for this context.");
                            return ready;
                        });
                    });
        }).exceptionally(e -> {
            LoggerUtil.error("[Helm] Failed to prepare Helm", e);
            logLine("[Helm] Failed to prepare Helm: " + e.getMessage());
            setAvailabilitySummary("Helm preparation failed.");
            return false;
        });
    }

    /**
     * Writes directly on the FX thread and posts the write otherwise, because callers run on both
     * kinds of threads.
     */
    private void setAvailabilitySummary(String value) {
        if (Platform.isFxApplicationThread()) {
            availabilitySummary.setText(value);
        } else {
            Platform.runLater(() -> availabilitySummary.setText(value));
        }
    }

    /**
     * Sends each non-blank line, trailing whitespace stripped, with one newline to the consumer
     * and to LoggerUtil. Lines containing "failed" or "unavailable" in any case go out as
     * warnings, so "[Helm] Helm unavailable: ..." is a warning and the rest are info.
     */
    private void logLine(String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        String cleanLine = line.stripTrailing();
        if (log != null) {
            log.accept(cleanLine + "\n");
        }
        String lower = cleanLine.toLowerCase(Locale.ROOT);
        if (lower.contains("failed") || lower.contains("unavailable")) {
            LoggerUtil.warn(cleanLine);
        } else {
            LoggerUtil.info(cleanLine);
        }
    }

    private String selectedNamespace() {
        // A null or blank selection counts as "default".
        return normalizeNamespace(namespaceSelector.getValue());
    }

    private String normalizeNamespace(String namespace) {
        return namespace == null || namespace.isBlank() ? "default" : namespace.trim();
    }

    /**
     * A blank or null context from the supplier is shown and used as "default".
     */
    private String safeContext() {
        String context = getContext.get();
        return context == null || context.isBlank() ? "default" : context;
    }

    private Label titleLabel(String text) {
        return label(text, "");
    }

    /**
     * Text longer than 104 characters is cut to its first 101 plus "...", giving exactly 104: a
     * 120-character description keeps 101 characters.
     */
    private String shortDescription(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        String trimmed = text.trim();
        if (trimmed.length() <= 104) {
            return trimmed;
        }
        return trimmed.substring(0, 101) + "...";
    }

    private Label label(String text, String style) {
        Label label = new Label(text);
        label.setStyle(style);
        return label;
    }

    /**
     * A short 180 ms fade from 0.96 to full opacity on the whole content, marking that new data
     * was applied.
     */
    private void animateRefresh() {
        FadeTransition ft = new FadeTransition(Duration.millis(180), content);
        ft.setFromValue(0.96);
        ft.setToValue(1.0);
        ft.play();
    }

    private void animateNodes(ObservableList<Node> nodes) {
        int index = 0;
        for (Node node : nodes) {
            node.setOpacity(0);
            node.setTranslateY(10);

            FadeTransition ft = new FadeTransition(Duration.millis(180), node);
            ft.setFromValue(0);
            ft.setToValue(1);
            ft.setDelay(Duration.millis(index * 28L));

            TranslateTransition tt = new TranslateTransition(Duration.millis(220), node);
            tt.setFromY(10);
            tt.setToY(0);
            tt.setDelay(Duration.millis(index * 28L));

            new ParallelTransition(ft, tt).play();
            index++;
        }
    }

    private void animateSection(Region region) {
        FadeTransition ft = new FadeTransition(Duration.millis(220), region);
        ft.setFromValue(0.78);
        ft.setToValue(1.0);
        ft.playFromStart();
    }

    /**
     * Each hover creates its scale transitions once; entering restarts the grow to 1.01 and
     * exiting restarts the return to 1.
     */
    private void installHover(Region region) {
        ScaleTransition upIn = new ScaleTransition(Duration.millis(160), region);
        upIn.setToX(1.01);
        upIn.setToY(1.01);

        ScaleTransition upOut = new ScaleTransition(Duration.millis(160), region);
        upOut.setToX(1);
        upOut.setToY(1);

        region.setOnMouseEntered(e -> upIn.playFromStart());
        region.setOnMouseExited(e -> upOut.playFromStart());
    }

    private FontIcon icon(Feather icon, String colorHex, int size) {
        // The colour string is parsed with Color.web, so it must be a colour format that method
        // accepts, such as "#2e628d".
        FontIcon fi = new FontIcon(icon);
        fi.setIconColor(javafx.scene.paint.Color.web(colorHex));
        fi.setIconSize(size);
        return fi;
    }

    /**
     * One catalog entry; fullChart holds "repo/chart", and the accessors below split it.
     */
    record HelmApp(
            String name,
            String fullChart,
            String repoUrl,
            String category,
            String desc,
            Feather icon,
            String installHint,
            String defaultValues
    ) {
        String repoName() {
            // Segment before the first slash: "repo/app" gives "repo", the name passed to
            // ensureHelmRepo and shown as a pill.
            return fullChart.split("/")[0];
        }

        String chartName() {
            // Second segment: "repo/app" gives "app". A value without a slash throws
            // ArrayIndexOutOfBoundsException, and any further segments are ignored.
            return fullChart.split("/")[1];
        }

        String chart() {
            return fullChart;
        }
    }

    /**
     * One row from `helm list`; only chart is read in this class, by isInstalled.
     */
    record InstalledRelease(
            String name,
            String namespace,
            String chart,
            String status
    ) {
    }
}
