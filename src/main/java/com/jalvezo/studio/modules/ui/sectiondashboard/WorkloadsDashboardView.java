/*
 * Builds a JavaFX workloads dashboard on top of AbstractSectionDashboardView. The constructor
 * creates the layout once: a four-card KPI strip, a tile row, a bar chart and a pie chart with
 * summaries, detail and highlight panels, and a link pane, all added to the inherited content
 * container. renderBody later fills those same field nodes from a GroupDashboardSnapshot,
 * replacing their children on each call instead of rebuilding the layout. Links pass their route
 * to the onNavigate callback.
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

public final class WorkloadsDashboardView extends AbstractSectionDashboardView {

    /**
     * Cards are stored in column order, and renderBody pairs card i with snapshot metric i by
     * position.
     */
    private final List<StatCard> metricCards = new ArrayList<>();
    private final FlowPane summaryRow = DashboardSupport.tilePane();
    private final BarChart<String, Number> distributionChart = DashboardSupport.barChart();
    private final PieChart healthChart = DashboardSupport.pieChart();
    private final FlowPane distributionSummary = DashboardSupport.chartSummaryPane();
    private final FlowPane healthSummary = DashboardSupport.chartSummaryPane();
    private final VBox detailsBox = new VBox(10);
    private final VBox highlightsBox = new VBox(10);
    private final FlowPane links = DashboardSupport.linkPane();

    public WorkloadsDashboardView(KubectlFacade kubectlFacade,
            ContainerRuntimeService runtimeService,
            ShellNavigation.NavSection section,
            ShellNavigation.NavGroup group,
            Supplier<String> namespaceSupplier,
            Supplier<String> providerSummarySupplier,
            Consumer<String> onNavigate) {
        // The last argument is the title string given to the superclass; the other arguments are
        // passed through unchanged.
        super(kubectlFacade, runtimeService, section, group, namespaceSupplier, providerSummarySupplier, onNavigate, "Workloads Dashboard");

        GridPane kpiPane = new GridPane();
        kpiPane.setHgap(16);
        kpiPane.setVgap(16);
        kpiPane.getStyleClass().add("dashboard-kpi-strip");

        // Four columns at 25% each split the strip's width evenly, and card i is placed in column
        // i of row 0, so list order matches left-to-right order.
        for (int index = 0; index < 4; index++) {
            ColumnConstraints column = new ColumnConstraints();
            column.setPercentWidth(25);
            kpiPane.getColumnConstraints().add(column);
            StatCard card = new StatCard();
            metricCards.add(card);
            kpiPane.add(card, index, 0);
        }

        GridPane detailsPane = DashboardSupport.twoColumnRow(
                DashboardSupport.panel("Controller Detail", detailsBox),
                DashboardSupport.panel("Priority Focus", highlightsBox));

        GridPane chartsPane = DashboardSupport.twoColumnRow(
                DashboardSupport.panel("Workload Distribution", DashboardSupport.chartPanel(distributionChart, distributionSummary)),
                DashboardSupport.panel("Runtime Health", DashboardSupport.chartPanel(healthChart, healthSummary)));

        // The order of this call sets the top-to-bottom order of the sections on screen.
        content.getChildren().addAll(
                kpiPane,
                summaryRow,
                chartsPane,
                detailsPane,
                DashboardSupport.panel("Navigate", links));
    }

    @Override
    protected void renderBody(GroupDashboardSnapshot snapshot) {
        // The loop runs over the card count, not the metric count, so snapshot.metrics() needs at
        // least four entries. With three entries, get(3) throws IndexOutOfBoundsException, and any
        // metrics past the fourth are ignored.
        for (int index = 0; index < metricCards.size(); index++) {
            GroupDashboardSnapshot.Metric metric = snapshot.metrics().get(index);
            metricCards.get(index).setTitle(metric.title());
            metricCards.get(index).setValue(metric.value());
        }

        // setAll replaces the previous tiles, so repeated renders do not pile up nodes, and an
        // empty tile list clears the row.
        summaryRow.getChildren().setAll(snapshot.scopeTiles().stream()
                .map(tile -> DashboardSupport.tile(tile.title(), tile.value(), tile.note(), tile.tone()))
                .toList());

        DashboardSupport.populateBarChart(distributionChart, snapshot.primaryChart());
        DashboardSupport.populatePieChart(healthChart, snapshot.secondaryChart());
        // Both summaries read the same chart data as the charts above them and differ only in the
        // tone string passed, "info" for distribution and "good" for health.
        DashboardSupport.populateChartSummary(distributionSummary, snapshot.primaryChart(), "info");
        DashboardSupport.populateChartSummary(healthSummary, snapshot.secondaryChart(), "good");

        detailsBox.getChildren().setAll(snapshot.detailRows().stream()
                .map(detail -> DashboardSupport.detailRow(detail.title(), detail.note(), detail.value(), detail.tone()))
                .toList());

        highlightsBox.getChildren().setAll(snapshot.highlights().stream()
                .map(highlight -> DashboardSupport.highlight(highlight.title(), highlight.body(), highlight.tone()))
                .toList());

        // Each link's icon comes from iconForRoute with the link's route and Feather.BOX. Every
        // button receives the same onNavigate() consumer together with its own route.
        links.getChildren().setAll(snapshot.quickLinks().stream()
                .map(link -> DashboardSupport.linkButton(iconForRoute(link.route(), Feather.BOX), link.title(), link.value(), link.note(), link.tone(), link.route(),
                        onNavigate()))
                .toList());
    }
}
