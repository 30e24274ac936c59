/*
 * Builds a scrollable JavaFX containers dashboard whose layout is created once in the constructor
 * and whose contents are refilled from snapshots supplied by ContainerDashboardService. refresh()
 * requests a snapshot and, when the returned future completes, uses a lock-guarded token and two
 * flags to coalesce overlapping requests and discard stale results before handing the snapshot to
 * render via Platform.runLater. render writes into nodes held in fields, such as labels, six stat
 * cards, flow panes and two charts, replacing their children on each pass. Each chart carries its
 * empty-state label in its node properties map, which chartPanel fills and applyChartEmptyState
 * reads. Quick-link buttons pass their route string to the navigation consumer.
 */
package com.jalvezo.studio.modules.ui.containersdashboard;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.modules.ui.containersdashboard.model.ContainerDashboardSnapshot;
import com.jalvezo.studio.modules.ui.containersdashboard.model.ContainerDashboardSnapshot.ChartDatum;
import com.jalvezo.studio.modules.ui.containersdashboard.model.ContainerDashboardSnapshot.Detail;
import com.jalvezo.studio.modules.ui.containersdashboard.model.ContainerDashboardSnapshot.Highlight;
import com.jalvezo.studio.modules.ui.containersdashboard.model.ContainerDashboardSnapshot.Metric;
import com.jalvezo.studio.modules.ui.containersdashboard.model.ContainerDashboardSnapshot.QuickLink;
import com.jalvezo.studio.modules.ui.containersdashboard.model.ContainerDashboardSnapshot.Tile;
import com.jalvezo.studio.modules.ui.containersdashboard.service.ContainerDashboardService;
import com.jalvezo.studio.modules.ui.dashboard.StatCard;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class ContainerDashboardView extends VBox {

    /**
     * Built in the constructor from the runtime service; it is the only source of snapshots for
     * this view.
     */
    private final ContainerDashboardService service;
    /**
     * Receives the route string of whichever quick-link button is pressed.
     */
    private final Consumer<String> onNavigate;

    /**
     * These four labels are placed in the title row at construction and only get text in render,
     * so they stay empty until the first snapshot arrives.
     */
    private final Label subtitleLabel = new Label();
    private final Label engineValueLabel = new Label();
    private final Label registryValueLabel = new Label();
    private final Label identityValueLabel = new Label();

    /**
     * Holds the six cards created by buildKpiStrip in column order, so list index i is column i
     * and receives metric i in render.
     */
    private final List<StatCard> metricCards = new ArrayList<>();
    private final FlowPane postureRow = new FlowPane();
    /**
     * Both charts are built by field initializers, before the constructor body runs; chartPanel
     * later attaches their empty-state labels.
     */
    private final PieChart stateChart = pieChart();
    private final BarChart<String, Number> deliveryChart = barChart();
    private final FlowPane stateSummary = chartSummaryPane();
    private final FlowPane deliverySummary = chartSummaryPane();
    private final FlowPane signalChipRow = new FlowPane();
    private final VBox runtimeDetailsBox = new VBox(10);
    private final VBox highlightsBox = new VBox(10);
    private final FlowPane linksPane = new FlowPane();
    /**
     * Guards the three refresh fields below; every read or write of them happens inside a
     * synchronized block on this object.
     */
    private final Object refreshLock = new Object();
    /**
     * True while a load is outstanding, which keeps at most one service.load() call running at a
     * time.
     */
    private boolean refreshInFlight;
    /**
     * Set when refresh is called during an outstanding load, so finishRefresh knows to start one
     * more load.
     */
    private boolean refreshQueued;
    /**
     * Incremented on every refresh call, including calls that are only queued, so a completing
     * load can tell a newer request has arrived.
     */
    private long refreshToken;

    /**
     * Builds the node tree top-down, adds the sections to content in their on-screen order, then
     * starts the first load.
     */
    public ContainerDashboardView(final ContainerRuntimeService runtimeService, final Consumer<String> onNavigate) {
        this.service = new ContainerDashboardService(runtimeService);
        this.onNavigate = onNavigate;

        getStyleClass().add("dashboard-root");

        VBox content = new VBox(20);
        content.getStyleClass().addAll("dashboard-root", "container-dashboard-root");
        content.setPadding(new Insets(24));

        ScrollPane scrollPane = new ScrollPane(content);
        // Fitting to width with no horizontal scroll bar forces the flow panes and wrapping labels
        // to wrap within the viewport instead of widening it.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.getStyleClass().add("group-dashboard-scroll");

        HBox titleRow = titleRow();
        GridPane kpiStrip = buildKpiStrip();

        postureRow.getStyleClass().addAll("container-dashboard-posture-row", "dashboard-tile-strip");
        postureRow.setHgap(14);
        postureRow.setVgap(14);
        signalChipRow.getStyleClass().add("container-dashboard-signal-row");
        signalChipRow.setHgap(10);
        signalChipRow.setVgap(10);
        // chartPanel must wrap each chart here, before any render, because that is where the
        // empty-state label is stored in the chart's properties.
        GridPane chartsRow = twoColumnRow(
                panel("Runtime State", chartPanel(stateChart, stateSummary)),
                panel("Delivery State", chartPanel(deliveryChart, deliverySummary)));
        GridPane detailRow = twoColumnRow(
                panel("Operational Signals", runtimeDetailsBox),
                panel("Operator Focus", highlightsBox));

        linksPane.getStyleClass().add("group-dashboard-links");
        linksPane.setHgap(10);
        linksPane.setVgap(10);

        content.getChildren().addAll(
                titleRow,
                kpiStrip,
                postureRow,
                panel("Summary Strip", signalChipRow),
                chartsRow,
                detailRow,
                panel("Operate Docker", linksPane));

        getChildren().add(scrollPane);
        // Lets the scroll pane take all vertical space of this VBox, so the content scrolls rather
        // than being clipped.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        // Kicks off loading at construction time; the placeholders built above are what the user
        // sees until render runs.
        refresh();
    }

    public void refresh() {
        // Overlapping refreshes are coalesced; a stale result is dropped and the queued refresh runs afterwards.
        final long token;
        // Example: call A takes token 1 and starts a load; call B arrives first, raising the token
        // to 2 and setting the queued flag; when A completes its snapshot fails the check below,
        // is dropped, and finishRefresh starts a fresh load with token 3.
        synchronized (refreshLock) {
            refreshToken++;
            if (refreshInFlight) {
                refreshQueued = true;
                return;
            }
            refreshInFlight = true;
            token = refreshToken;
        }
        service.load()
                .thenAccept(snapshot -> {
                    final boolean matches;
                    synchronized (refreshLock) {
                        // A result is rendered only if no refresh was requested after it started,
                        // either as a token change or as a pending queued flag.
                        matches = token == refreshToken && !refreshQueued;
                    }
                    if (matches) {
                        // Rendering is posted to the JavaFX application thread because it mutates
                        // scene-graph nodes; the completion callback itself may run on another
                        // thread.
                        Platform.runLater(() -> render(snapshot));
                    }
                    // Runs whether or not the snapshot was rendered, so the in-flight flag is
                    // cleared and any queued refresh still starts.
                    finishRefresh();
                })
                .exceptionally(error -> {
                    LoggerUtil.warn("[ContainerDashboard] Failed to load snapshot: " + error.getMessage());
                    finishRefresh();
                    // exceptionally needs a replacement value; null stands for the Void result of
                    // the thenAccept stage.
                    return null;
                });
    }

    /**
     * The flag changes happen under the lock, but the follow-up refresh is called after the lock
     * is released, and refresh takes the lock again itself.
     */
    private void finishRefresh() {
        final boolean runQueuedRefresh;
        synchronized (refreshLock) {
            refreshInFlight = false;
            runQueuedRefresh = refreshQueued;
            refreshQueued = false;
        }
        if (runQueuedRefresh) {
            refresh();
        }
    }

    /**
     * Left side holds the eyebrow, title and subtitle, and grows to push the three meta cards to
     * the right edge.
     */
    private HBox titleRow() {
        Label eyebrow = new Label("Container Platform");
        eyebrow.getStyleClass().add("group-dashboard-eyebrow");

        Label title = new Label("Containers Dashboard");
        title.getStyleClass().add("dashboard-title");

        subtitleLabel.getStyleClass().add("group-dashboard-subtitle");
        subtitleLabel.setWrapText(true);

        VBox copy = new VBox(4, eyebrow, title, subtitleLabel);
        HBox.setHgrow(copy, Priority.ALWAYS);

        // Each meta card shares a value label field with render, which sets version, registry
        // status and identity text later.
        HBox pills = new HBox(10,
                metaCard("Engine", engineValueLabel, "info"),
                metaCard("Registry", registryValueLabel, "accent"),
                metaCard("Identity", identityValueLabel, "neutral"));
        pills.getStyleClass().add("container-dashboard-meta-rail");
        pills.setAlignment(Pos.CENTER_RIGHT);

        HBox row = new HBox(18, copy, pills);
        row.getStyleClass().addAll("group-dashboard-title-row", "container-dashboard-title-row");
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Stacks a caption over a value label and tints the card through its tone class.
     */
    private VBox metaCard(final String label, final Label value, final String tone) {
        Label caption = new Label(label);
        caption.getStyleClass().add("container-dashboard-meta-label");

        // setAll replaces every style class on the value label, including Label's default one, so
        // only the meta-value class styles it.
        value.getStyleClass().setAll("container-dashboard-meta-value");

        VBox card = new VBox(4, caption, value);
        card.getStyleClass().addAll("container-dashboard-meta-card", toneClass(tone));
        card.setAlignment(Pos.CENTER_LEFT);
        return card;
    }

    /**
     * Six columns each take 100/6, about 16.67 percent, of the width; each column holds one
     * StatCard that is also appended to metricCards.
     */
    private GridPane buildKpiStrip() {
        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(16);
        grid.getStyleClass().add("dashboard-kpi-strip");

        for (int index = 0; index < 6; index++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(100.0 / 6.0);
            cc.setFillWidth(true);
            grid.getColumnConstraints().add(cc);
            StatCard card = new StatCard();
            metricCards.add(card);
            grid.add(card, index, 0);
        }
        return grid;
    }

    /**
     * Two 50 percent columns that both grow, so the left and right panels always share the row
     * width equally; vgap is zero because there is only one row.
     */
    private GridPane twoColumnRow(final Node left, final Node right) {
        GridPane row = new GridPane();
        row.setHgap(16);
        row.setVgap(0);
        row.setMaxWidth(Double.MAX_VALUE);

        ColumnConstraints column1 = new ColumnConstraints();
        column1.setPercentWidth(50);
        column1.setFillWidth(true);
        column1.setHgrow(Priority.ALWAYS);

        ColumnConstraints column2 = new ColumnConstraints();
        column2.setPercentWidth(50);
        column2.setFillWidth(true);
        column2.setHgrow(Priority.ALWAYS);

        row.getColumnConstraints().setAll(column1, column2);
        GridPane.setHgrow(left, Priority.ALWAYS);
        GridPane.setHgrow(right, Priority.ALWAYS);
        row.add(left, 0, 0);
        row.add(right, 1, 0);
        return row;
    }

    /**
     * Wraps content under a section title; content that is a Region is allowed to stretch to the
     * full panel width and grows vertically.
     */
    private VBox panel(final String title, final Node content) {
        Label sectionTitle = new Label(title);
        sectionTitle.getStyleClass().add("dashboard-section-title");

        VBox panel = new VBox(14, sectionTitle, content);
        panel.getStyleClass().add("dashboard-panel");
        panel.setFillWidth(true);
        panel.setMaxWidth(Double.MAX_VALUE);
        if (content instanceof Region region) {
            region.setMaxWidth(Double.MAX_VALUE);
        }
        VBox.setVgrow(content, Priority.ALWAYS);
        return panel;
    }

    /**
     * The empty label is stacked over the chart but starts invisible and unmanaged, so it takes no
     * layout space until applyChartEmptyState shows it.
     */
    private VBox chartPanel(final Node chart, final FlowPane summary) {
        Label emptyLabel = new Label("No live data available for this view.");
        emptyLabel.getStyleClass().add("dashboard-chart-empty");
        emptyLabel.setVisible(false);
        emptyLabel.setManaged(false);

        StackPane chartHost = new StackPane(chart, emptyLabel);
        chartHost.getStyleClass().add("dashboard-chart-shell");
        chartHost.setMaxWidth(Double.MAX_VALUE);
        // The property key here must match the one read in applyChartEmptyState, or the empty
        // label can never be toggled.
        chart.getProperties().put("dashboard-empty-label", emptyLabel);

        VBox box = new VBox(12, chartHost, summary);
        box.getStyleClass().add("dashboard-chart-panel");
        box.setFillWidth(true);
        if (chart instanceof Region region) {
            region.setMaxWidth(Double.MAX_VALUE);
        }
        VBox.setVgrow(chartHost, Priority.ALWAYS);
        return box;
    }

    /**
     * Animation is off so each setAll in render redraws at once; min and preferred height of 220
     * keep the chart from collapsing in the panel.
     */
    private PieChart pieChart() {
        PieChart chart = new PieChart();
        chart.setAnimated(false);
        chart.setLegendVisible(true);
        chart.setLabelsVisible(true);
        chart.setPrefHeight(220);
        chart.setMinHeight(220);
        chart.setMaxWidth(Double.MAX_VALUE);
        return chart;
    }

    /**
     * Legend is hidden because populateBarChart always supplies a single unnamed series.
     */
    private BarChart<String, Number> barChart() {
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        yAxis.setMinorTickVisible(false);
        BarChart<String, Number> chart = new BarChart<>(xAxis, yAxis);
        chart.setAnimated(false);
        chart.setLegendVisible(false);
        chart.setCategoryGap(18);
        chart.setBarGap(8);
        chart.setPrefHeight(220);
        chart.setMinHeight(220);
        chart.setMaxWidth(Double.MAX_VALUE);
        return chart;
    }

    /**
     * Shared factory for the two chip rows under the charts, filled by populateChartSummary.
     */
    private FlowPane chartSummaryPane() {
        FlowPane pane = new FlowPane();
        pane.setHgap(8);
        pane.setVgap(8);
        pane.getStyleClass().add("dashboard-chart-summary");
        return pane;
    }

    /**
     * Builds one posture card; the icon comes from keywords in the tile title and the tone class
     * tints both the icon wrap and the card.
     */
    private VBox postureTile(final Tile tile) {
        FontIcon icon = FontIcon.of(iconForTitle(tile.title()));
        icon.getStyleClass().add("group-dashboard-tile-icon");

        StackPane wrap = new StackPane(icon);
        wrap.getStyleClass().addAll("group-dashboard-tile-icon-wrap", toneClass(tile.tone()));

        Label title = new Label(tile.title());
        title.getStyleClass().add("group-dashboard-tile-title");

        Label value = new Label(tile.value());
        value.getStyleClass().add("group-dashboard-tile-value");

        Label note = new Label(tile.note());
        note.getStyleClass().add("group-dashboard-tile-note");
        note.setWrapText(true);

        HBox header = new HBox(10, wrap, title);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox box = new VBox(6, header, value, note);
        box.getStyleClass().addAll("group-dashboard-tile", toneClass(tile.tone()), "container-dashboard-tile");
        box.setFillWidth(true);
        box.setMaxWidth(Double.MAX_VALUE);
        return box;
    }

    /**
     * One row per detail: icon and title with a wrapping note on the left, the value shown as a
     * tone-tinted pill on the right.
     */
    private HBox detailRow(final Detail detail) {
        FontIcon icon = FontIcon.of(iconForTitle(detail.title()));
        icon.getStyleClass().add("group-dashboard-detail-icon");

        StackPane wrap = new StackPane(icon);
        wrap.getStyleClass().addAll("group-dashboard-detail-icon-wrap", toneClass(detail.tone()));

        Label title = new Label(detail.title());
        title.getStyleClass().add("group-dashboard-detail-title");

        Label note = new Label(detail.note());
        note.getStyleClass().add("group-dashboard-detail-note");
        note.setWrapText(true);

        VBox copy = new VBox(3, title, note);
        HBox.setHgrow(copy, Priority.ALWAYS);

        Label value = new Label(detail.value());
        value.getStyleClass().addAll("group-dashboard-detail-pill", toneClass(detail.tone()));

        HBox row = new HBox(12, wrap, copy, value);
        row.getStyleClass().add("group-dashboard-detail-row");
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Highlight card whose body wraps; icon and tint follow the same title and tone rules as the
     * other cards.
     */
    private VBox highlight(final Highlight highlight) {
        FontIcon icon = FontIcon.of(iconForTitle(highlight.title()));
        icon.getStyleClass().add("group-dashboard-highlight-icon");

        StackPane wrap = new StackPane(icon);
        wrap.getStyleClass().addAll("group-dashboard-highlight-icon-wrap", toneClass(highlight.tone()));

        Label title = new Label(highlight.title());
        title.getStyleClass().add("group-dashboard-highlight-title");

        Label body = new Label(highlight.body());
        body.getStyleClass().add("group-dashboard-highlight-body");
        body.setWrapText(true);

        HBox header = new HBox(10, wrap, title);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox box = new VBox(8, header, body);
        box.getStyleClass().addAll("group-dashboard-highlight", toneClass(highlight.tone()));
        return box;
    }

    /**
     * The button's graphic is a full row of icon, copy, value and arrow; pressing it hands the
     * link's route to onNavigate.
     */
    private Button quickLink(final QuickLink quickLink) {
        FontIcon icon = FontIcon.of(iconForRoute(quickLink.route()));
        icon.getStyleClass().add("group-dashboard-link-icon");

        StackPane wrap = new StackPane(icon);
        wrap.getStyleClass().addAll("group-dashboard-link-icon-wrap", toneClass(quickLink.tone()));

        FontIcon arrow = FontIcon.of(Feather.ARROW_RIGHT);
        arrow.getStyleClass().add("group-dashboard-link-arrow");

        StackPane arrowWrap = new StackPane(arrow);
        arrowWrap.getStyleClass().add("group-dashboard-link-arrow-wrap");

        Label title = new Label(quickLink.title());
        title.getStyleClass().add("group-dashboard-link-title");

        Label value = new Label(quickLink.value());
        value.getStyleClass().add("group-dashboard-link-value");

        Label note = new Label(quickLink.note());
        note.getStyleClass().add("group-dashboard-link-meta");
        note.setWrapText(true);

        VBox copy = new VBox(2, title, note);
        copy.getStyleClass().add("group-dashboard-link-copy");
        HBox.setHgrow(copy, Priority.ALWAYS);

        HBox content = new HBox(10, wrap, copy, value, arrowWrap);
        content.getStyleClass().add("group-dashboard-link-content");
        content.setAlignment(Pos.CENTER_LEFT);

        Button button = new Button();
        button.setGraphic(content);
        button.setMaxWidth(Double.MAX_VALUE);
        button.getStyleClass().addAll("group-dashboard-link-btn", toneClass(quickLink.tone()), "container-dashboard-link-btn");
        // The handler captures this link's route, so each button navigates to its own target even
        // after render rebuilds the pane.
        button.setOnAction(event -> onNavigate.accept(quickLink.route()));
        return button;
    }

    /**
     * Called on the JavaFX thread with each accepted snapshot; every section is overwritten or has
     * its children replaced, so nothing from an earlier render survives except stat cards without
     * a matching metric.
     */
    private void render(final ContainerDashboardSnapshot snapshot) {
        subtitleLabel.setText("Runtime posture, image hygiene, delivery activity, and registry access for the active "
                + snapshot.runtime() + " host.");
        engineValueLabel.setText(snapshot.version());
        registryValueLabel.setText(snapshot.registryStatus());
        // A blank registry user is shown as Guest rather than as an empty value.
        identityValueLabel.setText(snapshot.registryUser().isBlank() ? "Guest" : snapshot.registryUser());

        // Stops at the shorter of the two lists: with four metrics, cards five and six keep
        // whatever title and value they had before.
        for (int index = 0; index < metricCards.size() && index < snapshot.metrics().size(); index++) {
            Metric metric = snapshot.metrics().get(index);
            metricCards.get(index).setTitle(metric.title());
            metricCards.get(index).setValue(metric.value());
        }

        // At most four posture tiles are shown; further tiles in the snapshot are ignored.
        postureRow.getChildren().setAll(
                snapshot.postureTiles().stream()
                        .limit(4)
                        .map(this::postureTile)
                        .toList());

        populatePieChart(stateChart, snapshot.containerStateChart());
        populateBarChart(deliveryChart, snapshot.deliveryChart());
        populateChartSummary(stateSummary, snapshot.containerStateChart(), "good");
        populateChartSummary(deliverySummary, snapshot.deliveryChart(), "accent");
        signalChipRow.getChildren().setAll(summarySignalChips(snapshot));
        runtimeDetailsBox.getChildren().setAll(conciseDetails(snapshot).stream().map(this::detailRow).toList());
        // Highlights are capped at two and quick links at five, in snapshot order.
        highlightsBox.getChildren().setAll(snapshot.highlights().stream().limit(2).map(this::highlight).toList());
        linksPane.getChildren().setAll(snapshot.quickLinks().stream().limit(5).map(this::quickLink).toList());
    }

    /**
     * Only positive values become slices; for data Running 3 and Stopped 0 the pie shows one
     * slice, and with no positive values it is dimmed and the empty label appears.
     */
    private void populatePieChart(final PieChart chart, final List<ChartDatum> data) {
        List<ChartDatum> nonZeroData = data.stream()
                .filter(datum -> datum.value() > 0)
                .toList();
        chart.getData().setAll(nonZeroData.stream()
                .filter(datum -> datum.value() > 0)
                .map(datum -> new PieChart.Data(datum.label(), datum.value()))
                .toList());
        applyChartEmptyState(chart, nonZeroData.isEmpty());
    }

    /**
     * A new single series is built on every call, so bars follow the order of the positive values
     * in data, and zero-valued categories get no bar.
     */
    private void populateBarChart(final BarChart<String, Number> chart, final List<ChartDatum> data) {
        List<ChartDatum> nonZeroData = data.stream()
                .filter(datum -> datum.value() > 0)
                .toList();
        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.getData().setAll(nonZeroData.stream()
                .map(datum -> new XYChart.Data<String, Number>(datum.label(), datum.value()))
                .toList());
        chart.getData().setAll(series);
        applyChartEmptyState(chart, nonZeroData.isEmpty());
    }

    /**
     * Shows up to four positive values as chips in the given tone; for Running 3, Stopped 0 and
     * Paused 1 the chips are Running 3 and Paused 1.
     */
    private void populateChartSummary(final FlowPane pane, final List<ChartDatum> data, final String tone) {
        pane.getChildren().setAll(data.stream()
                .filter(datum -> datum.value() > 0)
                .limit(4)
                .map(datum -> chartSummaryChip(datum.label(), Integer.toString(datum.value()), tone))
                .toList());
        // When nothing positive remains, a single neutral Status chip reading No live data keeps
        // the row from being blank.
        if (pane.getChildren().isEmpty()) {
            pane.getChildren().add(chartSummaryChip("Status", "No live data", "neutral"));
        }
    }

    /**
     * Label-value pair used both for chart summaries and for the summary strip.
     */
    private HBox chartSummaryChip(final String label, final String value, final String tone) {
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("dashboard-chart-chip-label");
        Label valueNode = new Label(value);
        valueNode.getStyleClass().add("dashboard-chart-chip-value");

        HBox chip = new HBox(6, labelNode, valueNode);
        chip.setAlignment(Pos.CENTER_LEFT);
        chip.getStyleClass().addAll("dashboard-chart-chip", toneClass(tone));
        return chip;
    }

    /**
     * Null, blank or unknown tones all map to tone-neutral, so callers can pass snapshot tones
     * unchecked.
     */
    private String toneClass(final String tone) {
        return tone == null || tone.isBlank()
                ? "tone-neutral"
                : switch (tone) {
                    case "good" -> "tone-good";
                    case "warn" -> "tone-warn";
                    case "info" -> "tone-info";
                    case "accent" -> "tone-accent";
                    default -> "tone-neutral";
                };
    }

    /**
     * Looks up the label stored by chartPanel; a chart without one only gets its opacity changed.
     * When empty, the chart is faded to 0.18 opacity behind the label.
     */
    private void applyChartEmptyState(final Node chartNode, final boolean empty) {
        Object marker = chartNode.getProperties().get("dashboard-empty-label");
        if (marker instanceof Label label) {
            label.setVisible(empty);
            label.setManaged(empty);
        }
        chartNode.setOpacity(empty ? 0.18 : 1.0);
    }

    /**
     * Exact, case-sensitive route match with an arrow as fallback; a switch on a null String
     * throws NullPointerException, so route must be non-null.
     */
    private Feather iconForRoute(final String route) {
        return switch (route) {
            case "DockerContainers" -> Feather.BOX;
            case "DockerImages" -> Feather.PACKAGE;
            case "DockerVolumes" -> Feather.DATABASE;
            case "DockerNetworks" -> Feather.SHARE_2;
            case "DockerBuilds" -> Feather.PLAY_CIRCLE;
            case "DockerHub" -> Feather.GLOBE;
            default -> Feather.ARROW_RIGHT;
        };
    }

    /**
     * Checks run in this order and the first match wins: Container Registry yields BOX because
     * container is tested before registry, Failed Builds yields TOOL, and a null or unmatched
     * title yields ACTIVITY.
     */
    private Feather iconForTitle(final String title) {
        String value = title == null ? "" : title.toLowerCase();
        if (value.contains("runtime") || value.contains("container")) {
            return Feather.BOX;
        }
        if (value.contains("registry")) {
            return Feather.GLOBE;
        }
        if (value.contains("delivery") || value.contains("image")) {
            return Feather.PACKAGE;
        }
        if (value.contains("cleanup")) {
            return Feather.TRASH_2;
        }
        if (value.contains("network")) {
            return Feather.SHARE_2;
        }
        if (value.contains("volume")) {
            return Feather.DATABASE;
        }
        if (value.contains("build")) {
            return Feather.TOOL;
        }
        return Feather.ACTIVITY;
    }

    /**
     * Always four chips in fixed order; Exposure and Cleanup show 0 when the named detail is in
     * neither the runtime nor the hygiene list.
     */
    private List<Node> summarySignalChips(final ContainerDashboardSnapshot snapshot) {
        return List.of(
                chartSummaryChip("Assets", totalAssets(snapshot), "info"),
                chartSummaryChip("Exposure", valueOf(snapshot, "Published Runtime", "0"), "accent"),
                chartSummaryChip("Cleanup", valueOf(snapshot, "Stopped Containers", "0"), "warn"),
                chartSummaryChip("Registry", snapshot.registryStatus(), "good"));
    }

    /**
     * Always returns exactly four details in this order, each taken from the list named here or
     * replaced by a placeholder, so the Operational Signals panel never shrinks.
     */
    private List<Detail> conciseDetails(final ContainerDashboardSnapshot snapshot) {
        return List.of(
                findDetail(snapshot.runtimeDetails(), "Published Runtime"),
                findDetail(snapshot.runtimeDetails(), "Image Coverage"),
                findDetail(snapshot.hygieneDetails(), "Stopped Containers"),
                findDetail(snapshot.deliveryDetails(), "Failed Builds")).stream()
                .toList();
    }

    /**
     * Returns the first detail whose title matches exactly and case-sensitively; otherwise a
     * neutral placeholder with value -- and note No live data.
     */
    private Detail findDetail(final List<Detail> details, final String title) {
        return details.stream()
                .filter(detail -> title.equals(detail.title()))
                .findFirst()
                .orElseGet(() -> new Detail(title, "--", "No live data", "neutral"));
    }

    /**
     * Sums every asset inventory value except those labelled Published, compared ignoring case;
     * for Images 5, Volumes 3 and Published 2 the result is 8.
     */
    private String totalAssets(final ContainerDashboardSnapshot snapshot) {
        return Integer.toString(snapshot.assetInventoryChart().stream()
                .filter(datum -> !"Published".equalsIgnoreCase(datum.label()))
                .mapToInt(ChartDatum::value)
                .sum());
    }

    /**
     * Searches runtime details first and falls back to hygiene details, both by exact title; for
     * Stopped Containers found only in hygiene, the hygiene value is returned, and if neither list
     * has it the fallback is used.
     */
    private String valueOf(final ContainerDashboardSnapshot snapshot, final String title, final String fallback) {
        return snapshot.runtimeDetails().stream()
                .filter(detail -> title.equals(detail.title()))
                .map(Detail::value)
                .findFirst()
                .or(() -> snapshot.hygieneDetails().stream()
                        .filter(detail -> title.equals(detail.title()))
                        .map(Detail::value)
                        .findFirst())
                .orElse(fallback);
    }
}
