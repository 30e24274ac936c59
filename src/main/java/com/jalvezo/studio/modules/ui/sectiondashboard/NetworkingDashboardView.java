/*
 * Builds the networking section dashboard as a fixed layout in its constructor and refills that
 * layout from a GroupDashboardSnapshot on each render. The constructor places metric cards, a tile
 * strip, a bar chart and a pie chart with summary strips, signal and detail panels, and a
 * navigation panel into the inherited content container, in that top-to-bottom order. renderBody
 * replaces each region's children or chart data rather than appending, so repeated renders do not
 * pile up nodes. All node construction goes through DashboardSupport.
 */
package com.jalvezo.studio.modules.ui.sectiondashboard;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.ui.dashboard.StatCard;
import com.jalvezo.studio.modules.ui.groupdashboard.model.GroupDashboardSnapshot;
import com.jalvezo.studio.view.layout.ShellNavigation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.PieChart;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;

public final class NetworkingDashboardView extends AbstractSectionDashboardView {

    /**
     * Holds the four cards created in the constructor; renderBody fills them by index, pairing
     * each card with the snapshot metric at the same position.
     */
    private final List<StatCard> metricCards = new ArrayList<>();
    private final FlowPane tilePane = DashboardSupport.tilePane();
    private final BarChart<String, Number> surfaceChart = DashboardSupport.barChart();
    private final PieChart postureChart = DashboardSupport.pieChart();
    private final FlowPane surfaceSummary = DashboardSupport.chartSummaryPane();
    private final FlowPane postureSummary = DashboardSupport.chartSummaryPane();
    /**
     * Plain VBoxes rather than FlowPanes, so highlights and detail rows stack one per line.
     */
    private final VBox highlightPane = new VBox(10);
    private final VBox detailPane = new VBox(10);
    private final FlowPane quickLinksPane = DashboardSupport.linkPane();

    public NetworkingDashboardView(KubectlFacade kubectlFacade, ContainerRuntimeService runtimeService,
            ShellNavigation.NavSection section, ShellNavigation.NavGroup group, Supplier<String> statusSupplier,
            Supplier<String> detailSupplier, Consumer<String> onNavigate) {
        super(kubectlFacade, runtimeService, section, group, statusSupplier, detailSupplier, onNavigate, "Networking Dashboard");

        // Creates four columns at 25 percent each, with one StatCard per column, so the KPI strip
        // splits evenly across the width.
        GridPane metricsRow = new GridPane();
        metricsRow.setHgap(16);
        metricsRow.setVgap(16);
        metricsRow.getStyleClass().add("dashboard-kpi-strip");
        for (int index = 0; index < 4; index++) {
            ColumnConstraints column = new ColumnConstraints();
            column.setPercentWidth(25);
            metricsRow.getColumnConstraints().add(column);
            StatCard statCard = new StatCard();
            metricCards.add(statCard);
            metricsRow.add(statCard, index, 0);
        }

        GridPane topPanels = DashboardSupport.twoColumnRow(
                DashboardSupport.panel("Network Signals", highlightPane),
                DashboardSupport.panel("Routing Detail", detailPane));

        GridPane chartPanels = DashboardSupport.twoColumnRow(
                DashboardSupport.panel("Surface Distribution", DashboardSupport.chartPanel(surfaceChart, surfaceSummary)),
                DashboardSupport.panel("Exposure Posture", DashboardSupport.chartPanel(postureChart, postureSummary)));

        // The order of addition fixes the order on screen: KPIs, tiles, charts, signals and
        // details, then navigation.
        content.getChildren().addAll(
                metricsRow,
                tilePane,
                chartPanels,
                topPanels,
                DashboardSupport.panel("Navigate", quickLinksPane));
    }

    @Override
    protected void renderBody(GroupDashboardSnapshot snapshot) {
        // The loop reads snapshot.metrics() by card index, so the snapshot needs at least four
        // metrics; any beyond the fourth are not shown.
        for (int index = 0; index < metricCards.size(); index++) {
            GroupDashboardSnapshot.Metric metric = snapshot.metrics().get(index);
            metricCards.get(index).setTitle(metric.title());
            metricCards.get(index).setValue(metric.value());
        }

        // Tiles are every scope tile followed by only the first signal tile; an empty signal list
        // adds nothing.
        tilePane.getChildren().setAll(java.util.stream.Stream.concat(
                snapshot.scopeTiles().stream(),
                snapshot.signalTiles().stream().findFirst().stream()
        ).map(tile -> DashboardSupport.tile(tile.title(), tile.value(), tile.note(), tile.tone())).toList());
        // Primary data feeds the bar chart and its info-toned summary, and secondary data feeds
        // the pie chart and its accent-toned summary.
        DashboardSupport.populateBarChart(surfaceChart, snapshot.primaryChart());
        DashboardSupport.populatePieChart(postureChart, snapshot.secondaryChart());
        DashboardSupport.populateChartSummary(surfaceSummary, snapshot.primaryChart(), "info");
        DashboardSupport.populateChartSummary(postureSummary, snapshot.secondaryChart(), "accent");

        highlightPane.getChildren().setAll(snapshot.highlights().stream()
                .map(highlight -> DashboardSupport.highlight(highlight.title(), highlight.body(), highlight.tone()))
                .toList());
        detailPane.getChildren().setAll(snapshot.detailRows().stream()
                .map(detail -> DashboardSupport.detailRow(detail.title(), detail.note(), detail.value(), detail.tone()))
                .toList());
        // Each quick link becomes a button whose icon is looked up from its route with
        // Feather.SHARE_2 passed alongside. Pressing the button hands the route to the inherited
        // navigation consumer.
        quickLinksPane.getChildren().setAll(snapshot.quickLinks().stream()
                .map(link -> DashboardSupport.linkButton(iconForRoute(link.route(), Feather.SHARE_2), link.title(),
                        link.value(), link.note(), link.tone(), link.route(), onNavigate()))
                .toList());
    }
}
