/*
 * Builds the build and registry dashboard layout once, then refills it from each
 * GroupDashboardSnapshot. The constructor creates every card, pane and chart, keeps them in final
 * fields and stacks them into the inherited content container. renderBody overrides the base-class
 * hook and only swaps children and chart data in those same nodes, so repeated renders replace
 * content rather than add to it. The primary chart drives the bar chart and the secondary chart
 * drives the pie chart.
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
import java.util.stream.Stream;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.PieChart;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;

public final class ContainersDeliveryDashboardView extends AbstractSectionDashboardView {

	/**
	 * Holds one card per grid column in column order; renderBody reads it by index, so its size
	 * (four) is the number of metrics each snapshot must supply.
	 */
	private final List<StatCard> metricCards = new ArrayList<>();
	private final FlowPane overviewRow = DashboardSupport.tilePane();
	private final BarChart<String, Number> deliveryChart = DashboardSupport.barChart();
	private final PieChart registryChart = DashboardSupport.pieChart();
	private final FlowPane deliverySummary = DashboardSupport.chartSummaryPane();
	private final FlowPane registrySummary = DashboardSupport.chartSummaryPane();
	private final VBox highlightsBox = new VBox(10);
	private final VBox detailsBox = new VBox(10);
	private final FlowPane links = DashboardSupport.linkPane();

	public ContainersDeliveryDashboardView(KubectlFacade kubectlFacade, ContainerRuntimeService containerRuntimeService, ShellNavigation.NavSection section, ShellNavigation.NavGroup group, Supplier<String> selectedNamespaceSupplier,
			Supplier<String> dashboardTargetSupplier, Consumer<String> onNavigate) {

		// The final string is this dashboard's title, passed to the base class along with the
		// services, suppliers and navigate callback.
		super(kubectlFacade, containerRuntimeService, section, group, selectedNamespaceSupplier, dashboardTargetSupplier, onNavigate, "Build & Registry Dashboard");

		var metricsGrid = new GridPane();
		metricsGrid.setHgap(16);
		metricsGrid.setVgap(16);
		metricsGrid.getStyleClass().add("dashboard-kpi-strip");
		// Four columns at 25% each span the full width, and each pass also places a new StatCard
		// in row 0 of that column.
		for (int column = 0; column < 4; column++) {
			var constraint = new ColumnConstraints();
			constraint.setPercentWidth(25);
			metricsGrid.getColumnConstraints().add(constraint);
			var card = new StatCard();
			metricCards.add(card);
			metricsGrid.add(card, column, 0);
		}

		var chartsRow = DashboardSupport.twoColumnRow(DashboardSupport.panel("Build Activity", DashboardSupport.chartPanel(deliveryChart, deliverySummary)),
				DashboardSupport.panel("Registry State", DashboardSupport.chartPanel(registryChart, registrySummary)));
		var opsRow = DashboardSupport.twoColumnRow(DashboardSupport.panel("Key Signals", detailsBox), DashboardSupport.panel("Focus", highlightsBox));

		// Sections appear in the order added: metric strip, overview tiles, charts, signals and
		// focus, then links.
		content.getChildren().addAll(metricsGrid, DashboardSupport.panel("Delivery Overview", overviewRow), chartsRow, opsRow, DashboardSupport.panel("Operate Delivery", links));
	}

	@Override
	protected void renderBody(GroupDashboardSnapshot snapshot) {
		// Cards pair with metrics by position, so metrics() needs at least four entries; any
		// beyond the fourth are never read.
		for (var index = 0; index < metricCards.size(); index++) {
			var metric = snapshot.metrics().get(index);
			metricCards.get(index).setTitle(metric.title());
			metricCards.get(index).setValue(metric.value());
		}
		// Scope tiles come first and signal tiles fill whatever remains of four slots; with 3
		// scope and 2 signal tiles, the row shows the 3 scope tiles and only the first signal
		// tile.
		overviewRow.getChildren().setAll(Stream.concat(snapshot.scopeTiles().stream(), snapshot.signalTiles().stream()).limit(4).map(tile -> DashboardSupport.tile(tile.title(), tile.value(), tile.note(), tile.tone())).toList());
		DashboardSupport.populateBarChart(deliveryChart, snapshot.primaryChart());
		DashboardSupport.populatePieChart(registryChart, snapshot.secondaryChart());
		// Each summary uses the same chart data as the chart beside it, tagged "info" for the bar
		// chart and "warn" for the pie chart.
		DashboardSupport.populateChartSummary(deliverySummary, snapshot.primaryChart(), "info");
		DashboardSupport.populateChartSummary(registrySummary, snapshot.secondaryChart(), "warn");
		// setAll drops the previous render's nodes; highlights are capped at two and detail rows
		// at four.
		highlightsBox.getChildren().setAll(snapshot.highlights().stream().limit(2).map(item -> DashboardSupport.highlight(item.title(), item.body(), item.tone())).toList());
		detailsBox.getChildren().setAll(snapshot.detailRows().stream().limit(4).map(detail -> DashboardSupport.detailRow(detail.title(), detail.note(), detail.value(), detail.tone())).toList());
		// At most three links are kept; iconForRoute receives each route together with
		// Feather.PLAY_CIRCLE, and every button gets its route plus the onNavigate() consumer.
		links.getChildren().setAll(snapshot.quickLinks().stream().limit(3).map(link -> DashboardSupport.linkButton(iconForRoute(link.route(), Feather.PLAY_CIRCLE), link.title(), link.value(), link.note(), link.tone(), link.route(), onNavigate())).toList());
	}
}
