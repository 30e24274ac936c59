/*
 * Renders the config and identity section dashboard. The constructor builds the layout once and
 * keeps its variable parts as fields, and renderBody refills them from a GroupDashboardSnapshot.
 * Top to bottom it stacks four metric cards, a row of scope tiles, an inventory bar chart beside a
 * pie chart of identity and secret signals, details beside a vertical list of highlights, and a
 * separate panel of navigation links. Layout pieces come from DashboardSupport, while the content
 * container, icon lookup and navigation callback come from the base class.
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

public final class ConfigDashboardView extends AbstractSectionDashboardView {

    private final List<StatCard> metricCards = new ArrayList<>();
    private final FlowPane summaryRow = DashboardSupport.tilePane();
    private final BarChart<String, Number> inventoryChart = DashboardSupport.barChart();
    private final PieChart governanceChart = DashboardSupport.pieChart();
    private final FlowPane inventorySummary = DashboardSupport.chartSummaryPane();
    private final FlowPane governanceSummary = DashboardSupport.chartSummaryPane();
    private final VBox detailsBox = new VBox(10);
    /**
     * Highlights go in this vertical box beside the details, so they share the detail row instead
     * of having a row of their own.
     */
    private final VBox highlightsBox = new VBox(10);
    private final FlowPane links = DashboardSupport.linkPane();

    public ConfigDashboardView(
            KubectlFacade kubectl,
            ContainerRuntimeService containerService,
            ShellNavigation.NavSection section,
            ShellNavigation.NavGroup group,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier,
            Consumer<String> onNavigate) {
        super(kubectl, containerService, section, group, contextSupplier, namespaceSupplier, onNavigate, "Config & Identity Dashboard");

        GridPane kpiPane = new GridPane();
        kpiPane.setHgap(16);
        kpiPane.setVgap(16);
        kpiPane.getStyleClass().add("dashboard-kpi-strip");
        // Four columns of 25 percent each split the KPI strip evenly across its full width.
        for (int i = 0; i < 4; i++) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setPercentWidth(25);
            kpiPane.getColumnConstraints().add(constraints);
            StatCard card = new StatCard();
            metricCards.add(card);
            kpiPane.add(card, i, 0);
        }

        GridPane detailPane = DashboardSupport.twoColumnRow(
                DashboardSupport.panel("Inventory Detail", detailsBox),
                DashboardSupport.panel("Security Focus", highlightsBox));

        GridPane chartPane = DashboardSupport.twoColumnRow(
                DashboardSupport.panel("Resource Inventory", DashboardSupport.chartPanel(inventoryChart, inventorySummary)),
                DashboardSupport.panel("Identity & Secret Signals", DashboardSupport.chartPanel(governanceChart, governanceSummary)));

        // The links sit in their own panel at the very bottom, below the detail row.
        content.getChildren().addAll(kpiPane, summaryRow, chartPane, detailPane,
                DashboardSupport.panel("Navigate", links));
    }

    @Override
    protected void renderBody(GroupDashboardSnapshot snapshot) {
        // The snapshot needs at least four metrics, one per card. A shorter list makes get(i)
        // throw, and extra metrics are ignored.
        for (int i = 0; i < metricCards.size(); i++) {
            GroupDashboardSnapshot.Metric metric = snapshot.metrics().get(i);
            metricCards.get(i).setTitle(metric.title());
            metricCards.get(i).setValue(metric.value());
        }
        // Only scope tiles are shown in this row; the snapshot's signal tiles are not used in this
        // view.
        summaryRow.getChildren().setAll(snapshot.scopeTiles().stream()
                .map(item -> DashboardSupport.tile(item.title(), item.value(), item.note(), item.tone()))
                .toList());

        // Primary data drives the bar chart and its info-toned summary. Secondary data drives the
        // pie chart and its accent-toned summary.
        DashboardSupport.populateBarChart(inventoryChart, snapshot.primaryChart());
        DashboardSupport.populatePieChart(governanceChart, snapshot.secondaryChart());
        DashboardSupport.populateChartSummary(inventorySummary, snapshot.primaryChart(), "info");
        DashboardSupport.populateChartSummary(governanceSummary, snapshot.secondaryChart(), "accent");
        // Each setAll replaces the previous children, so repeated renders never stack old entries.
        detailsBox.getChildren().setAll(snapshot.detailRows().stream()
                .map(item -> DashboardSupport.detailRow(item.title(), item.note(), item.value(), item.tone()))
                .toList());
        highlightsBox.getChildren().setAll(snapshot.highlights().stream()
                .map(item -> DashboardSupport.highlight(item.title(), item.body(), item.tone()))
                .toList());
        // Link icons are looked up from the route, with Feather.LOCK passed as the second
        // argument.
        links.getChildren().setAll(snapshot.quickLinks().stream()
                .map(item -> DashboardSupport.linkButton(iconForRoute(item.route(), Feather.LOCK),
                        item.title(), item.value(), item.note(), item.tone(), item.route(), onNavigate()))
                .toList());
    }
}
