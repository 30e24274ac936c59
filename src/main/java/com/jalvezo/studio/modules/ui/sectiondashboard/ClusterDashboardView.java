/*
 * Renders the cluster operations section dashboard. The constructor builds a fixed layout once,
 * and renderBody refills its variable parts from each GroupDashboardSnapshot. From top to bottom
 * it shows four metric cards, a tile row, an inventory bar chart beside a health pie chart (each
 * with a summary pane), a highlights row, and cluster details beside operation links. Layout
 * pieces come from DashboardSupport, while the content container, icon lookup and navigation
 * callback come from the base class.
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

public final class ClusterDashboardView extends AbstractSectionDashboardView {

    /**
     * Holds the four KPI cards in column order. renderBody walks this list, so its size bounds how
     * many metrics are read.
     */
    private final List<StatCard> metricCards = new ArrayList<>();
    private final FlowPane summaryRow = DashboardSupport.tilePane();
    private final BarChart<String, Number> fleetChart = DashboardSupport.barChart();
    private final PieChart healthChart = DashboardSupport.pieChart();
    private final FlowPane fleetSummary = DashboardSupport.chartSummaryPane();
    private final FlowPane healthSummary = DashboardSupport.chartSummaryPane();
    private final FlowPane highlightsRow = DashboardSupport.highlightPane();
    private final VBox detailsBox = new VBox(10);
    private final FlowPane links = DashboardSupport.linkPane();

    public ClusterDashboardView(
            KubectlFacade kubectl,
            ContainerRuntimeService containerService,
            ShellNavigation.NavSection section,
            ShellNavigation.NavGroup group,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier,
            Consumer<String> onNavigate) {
        super(kubectl, containerService, section, group, contextSupplier, namespaceSupplier, onNavigate, "Cluster Operations Dashboard");

        GridPane kpiPane = new GridPane();
        kpiPane.setHgap(16);
        kpiPane.setVgap(16);
        kpiPane.getStyleClass().add("dashboard-kpi-strip");
        // Each of the four columns takes 25 percent, so together they fill the full width.
        for (int i = 0; i < 4; i++) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setPercentWidth(25);
            kpiPane.getColumnConstraints().add(constraints);
            StatCard card = new StatCard();
            metricCards.add(card);
            kpiPane.add(card, i, 0);
        }

        GridPane detailPane = DashboardSupport.twoColumnRow(
                DashboardSupport.panel("Cluster Detail", detailsBox),
                DashboardSupport.panel("Operate", links));

        GridPane chartPane = DashboardSupport.twoColumnRow(
                DashboardSupport.panel("Cluster Inventory", DashboardSupport.chartPanel(fleetChart, fleetSummary)),
                DashboardSupport.panel("Health Split", DashboardSupport.chartPanel(healthChart, healthSummary)));

        // The order of this list is the vertical order on screen. summaryRow starts empty and gets
        // its tiles only when a snapshot is rendered.
        content.getChildren().addAll(kpiPane, summaryRow, chartPane, highlightsRow, detailPane);
    }

    @Override
    protected void renderBody(GroupDashboardSnapshot snapshot) {
        // snapshot.metrics() must have at least four entries, or get(i) throws. Any entries beyond
        // four are not shown.
        for (int i = 0; i < metricCards.size(); i++) {
            GroupDashboardSnapshot.Metric metric = snapshot.metrics().get(i);
            metricCards.get(i).setTitle(metric.title());
            metricCards.get(i).setValue(metric.value());
        }
        DashboardSupport.populateBarChart(fleetChart, snapshot.primaryChart());
        DashboardSupport.populatePieChart(healthChart, snapshot.secondaryChart());
        // The fleet summary uses the info tone and the health summary the good tone, each built
        // from the same data as its chart.
        DashboardSupport.populateChartSummary(fleetSummary, snapshot.primaryChart(), "info");
        DashboardSupport.populateChartSummary(healthSummary, snapshot.secondaryChart(), "good");
        // Scope tiles come first and signal tiles after, in one row. For example, two scope tiles
        // and three signal tiles give five tiles in that order.
        List<GroupDashboardSnapshot.Tile> tiles = new ArrayList<>();
        tiles.addAll(snapshot.scopeTiles());
        tiles.addAll(snapshot.signalTiles());
        summaryRow.getChildren().setAll(tiles.stream()
                .map(item -> DashboardSupport.tile(item.title(), item.value(), item.note(), item.tone()))
                .toList());
        // setAll swaps the whole child list, so each render replaces what the previous one showed
        // instead of adding to it.
        highlightsRow.getChildren().setAll(snapshot.highlights().stream()
                .map(item -> DashboardSupport.highlight(item.title(), item.body(), item.tone()))
                .toList());
        detailsBox.getChildren().setAll(snapshot.detailRows().stream()
                .map(item -> DashboardSupport.detailRow(item.title(), item.note(), item.value(), item.tone()))
                .toList());
        // Link icons are looked up from each link's route, with Feather.SERVER passed as the
        // second argument to the lookup.
        links.getChildren().setAll(snapshot.quickLinks().stream()
                .map(item -> DashboardSupport.linkButton(iconForRoute(item.route(), Feather.SERVER),
                        item.title(), item.value(), item.note(), item.tone(), item.route(), onNavigate()))
                .toList());
    }
}
