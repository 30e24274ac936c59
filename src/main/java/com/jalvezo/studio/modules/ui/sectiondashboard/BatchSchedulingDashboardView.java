/*
 * Renders the batch and scheduling section dashboard. The constructor builds a fixed layout once
 * and keeps references to its variable parts, and renderBody fills them from a
 * GroupDashboardSnapshot. Top to bottom, the layout holds a strip of four metric cards, a bar
 * chart and a pie chart each paired with a summary pane, a highlights row, and execution details
 * beside navigation links. Layout pieces come from DashboardSupport, while the content container,
 * icon lookup and navigation callback come from the base class.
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

public final class BatchSchedulingDashboardView extends AbstractSectionDashboardView {

    /**
     * Holds one card per KPI column. renderBody loops over this list's size, so its four entries
     * set how many metrics are shown.
     */
    private final List<StatCard> metricCards = new ArrayList<>();
    private final BarChart<String, Number> volumeChart = DashboardSupport.barChart();
    private final PieChart executionChart = DashboardSupport.pieChart();
    private final FlowPane volumeSummary = DashboardSupport.chartSummaryPane();
    private final FlowPane executionSummary = DashboardSupport.chartSummaryPane();
    private final FlowPane highlightsRow = DashboardSupport.highlightPane();
    private final VBox detailsBox = new VBox(10);
    private final FlowPane links = DashboardSupport.linkPane();

    public BatchSchedulingDashboardView(
            KubectlFacade kubectl,
            ContainerRuntimeService containerService,
            ShellNavigation.NavSection section,
            ShellNavigation.NavGroup group,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier,
            Consumer<String> onNavigate) {
        super(kubectl, containerService, section, group, contextSupplier, namespaceSupplier, onNavigate, "Batch & Scheduling Dashboard");

        GridPane kpiPane = new GridPane();
        kpiPane.setHgap(16);
        kpiPane.setVgap(16);
        kpiPane.getStyleClass().add("dashboard-kpi-strip");
        // Four columns at 25 percent each divide the strip's width evenly, since 4 × 25 = 100.
        for (int i = 0; i < 4; i++) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setPercentWidth(25);
            kpiPane.getColumnConstraints().add(constraints);
            StatCard card = new StatCard();
            metricCards.add(card);
            kpiPane.add(card, i, 0);
        }

        GridPane detailPane = DashboardSupport.twoColumnRow(
                DashboardSupport.panel("Execution Detail", detailsBox),
                DashboardSupport.panel("Navigate", links));

        GridPane chartPane = DashboardSupport.twoColumnRow(
                DashboardSupport.panel("Batch Inventory", DashboardSupport.chartPanel(volumeChart, volumeSummary)),
                DashboardSupport.panel("Execution State", DashboardSupport.chartPanel(executionChart, executionSummary)));

        content.getChildren().addAll(kpiPane, chartPane, highlightsRow, detailPane);
    }

    @Override
    protected void renderBody(GroupDashboardSnapshot snapshot) {
        // snapshot.metrics() must hold at least four entries, one per card. An index past its end
        // throws, and any extra metrics are ignored.
        for (int i = 0; i < metricCards.size(); i++) {
            GroupDashboardSnapshot.Metric metric = snapshot.metrics().get(i);
            metricCards.get(i).setTitle(metric.title());
            metricCards.get(i).setValue(metric.value());
        }
        // The primary chart data feeds both the bar chart and its info-toned summary. The
        // secondary data feeds the pie chart and its warn-toned summary.
        DashboardSupport.populateBarChart(volumeChart, snapshot.primaryChart());
        DashboardSupport.populatePieChart(executionChart, snapshot.secondaryChart());
        DashboardSupport.populateChartSummary(volumeSummary, snapshot.primaryChart(), "info");
        DashboardSupport.populateChartSummary(executionSummary, snapshot.secondaryChart(), "warn");
        // setAll replaces the previous children, so rendering again does not pile up old
        // highlights, detail rows or links.
        highlightsRow.getChildren().setAll(snapshot.highlights().stream()
                .map(item -> DashboardSupport.highlight(item.title(), item.body(), item.tone()))
                .toList());
        detailsBox.getChildren().setAll(snapshot.detailRows().stream()
                .map(item -> DashboardSupport.detailRow(item.title(), item.note(), item.value(), item.tone()))
                .toList());
        // Each link's icon is looked up from its route, with Feather.CALENDAR given as the second
        // argument. Each link also gets the inherited navigation callback along with its route.
        links.getChildren().setAll(snapshot.quickLinks().stream()
                .map(item -> DashboardSupport.linkButton(iconForRoute(item.route(), Feather.CALENDAR),
                        item.title(), item.value(), item.note(), item.tone(), item.route(), onNavigate()))
                .toList());
    }
}
