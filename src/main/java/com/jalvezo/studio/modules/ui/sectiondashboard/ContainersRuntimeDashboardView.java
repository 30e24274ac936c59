/*
 * Lays out the container runtime dashboard once and repaints it from each GroupDashboardSnapshot.
 * The constructor builds a four-card metric strip, an overview tile row, an inventory bar chart
 * and a state pie chart with summaries, signal and focus lists, and a link row. All of these are
 * held in final fields and appended to the inherited content. renderBody then replaces only their
 * children and chart data, so the node tree stays the same between snapshots.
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

public final class ContainersRuntimeDashboardView extends AbstractSectionDashboardView {

	/**
	 * Holds the four StatCards in column order; renderBody walks this list to pair card i with
	 * snapshot metric i.
	 */
	private final List<StatCard> metricCards = new ArrayList<>();
	private final FlowPane overviewRow = DashboardSupport.tilePane();
	private final BarChart<String, Number> inventoryChart = DashboardSupport.barChart();
	private final PieChart runtimeChart = DashboardSupport.pieChart();
	private final FlowPane inventorySummary = DashboardSupport.chartSummaryPane();
	private final FlowPane runtimeSummary = DashboardSupport.chartSummaryPane();
	private final VBox detailsBox = new VBox(10);
	private final VBox highlightsBox = new VBox(10);
	private final FlowPane links = DashboardSupport.linkPane();

	public ContainersRuntimeDashboardView(KubectlFacade kubectlFacade, ContainerRuntimeService containerRuntimeService, ShellNavigation.NavSection section, ShellNavigation.NavGroup group, Supplier<String> selectedNamespaceSupplier,
			Supplier<String> dashboardTargetSupplier, Consumer<String> onNavigate) {

		// The title string is the only dashboard-specific argument passed up to the base class.
		super(kubectlFacade, containerRuntimeService, section, group, selectedNamespaceSupplier, dashboardTargetSupplier, onNavigate, "Containers Runtime Dashboard");

		var metricsGrid = new GridPane();
		metricsGrid.setHgap(16);
		metricsGrid.setVgap(16);
		metricsGrid.getStyleClass().add("dashboard-kpi-strip");
		// Each of the four columns gets a 25% width constraint, so together they fill the width,
		// and holds one StatCard in row 0.
		for (int column = 0; column < 4; column++) {
			var constraint = new ColumnConstraints();
			constraint.setPercentWidth(25);
			metricsGrid.getColumnConstraints().add(constraint);
			var card = new StatCard();
			metricCards.add(card);
			metricsGrid.add(card, column, 0);
		}

		// This row is built before chartsRow, but the addAll call below decides screen order, so
		// the charts still appear above it.
		var opsRow = DashboardSupport.twoColumnRow(DashboardSupport.panel("Key Signals", detailsBox), DashboardSupport.panel("Focus", highlightsBox));
		var chartsRow = DashboardSupport.twoColumnRow(DashboardSupport.panel("Inventory", DashboardSupport.chartPanel(inventoryChart, inventorySummary)),
				DashboardSupport.panel("State", DashboardSupport.chartPanel(runtimeChart, runtimeSummary)));

		content.getChildren().addAll(metricsGrid, DashboardSupport.panel("Runtime Overview", overviewRow), chartsRow, opsRow, DashboardSupport.panel("Operate Runtime", links));
	}

	@Override
	protected void renderBody(GroupDashboardSnapshot snapshot) {
		// Relies on metrics() holding at least four items in matching order; positions past the
		// card count are ignored.
		for (var index = 0; index < metricCards.size(); index++) {
			var metric = snapshot.metrics().get(index);
			metricCards.get(index).setTitle(metric.title());
			metricCards.get(index).setValue(metric.value());
		}
		// Scope tiles take priority over signal tiles within four slots; five scope tiles would
		// leave no signal tile visible.
		overviewRow.getChildren().setAll(Stream.concat(snapshot.scopeTiles().stream(), snapshot.signalTiles().stream()).limit(4).map(tile -> DashboardSupport.tile(tile.title(), tile.value(), tile.note(), tile.tone())).toList());
		DashboardSupport.populateBarChart(inventoryChart, snapshot.primaryChart());
		DashboardSupport.populatePieChart(runtimeChart, snapshot.secondaryChart());
		// The inventory summary mirrors the bar chart's primary data with an "info" tone, and the
		// state summary mirrors the pie chart with "warn".
		DashboardSupport.populateChartSummary(inventorySummary, snapshot.primaryChart(), "info");
		DashboardSupport.populateChartSummary(runtimeSummary, snapshot.secondaryChart(), "warn");
		// Children are swapped wholesale on each render, keeping at most four detail rows and two
		// highlights.
		detailsBox.getChildren().setAll(snapshot.detailRows().stream().limit(4).map(detail -> DashboardSupport.detailRow(detail.title(), detail.note(), detail.value(), detail.tone())).toList());
		highlightsBox.getChildren().setAll(snapshot.highlights().stream().limit(2).map(item -> DashboardSupport.highlight(item.title(), item.body(), item.tone())).toList());
		// This row keeps up to four links, and Feather.PACKAGE is passed with each route to
		// iconForRoute to choose the button icon.
		links.getChildren().setAll(snapshot.quickLinks().stream().limit(4).map(link -> DashboardSupport.linkButton(iconForRoute(link.route(), Feather.PACKAGE), link.title(), link.value(), link.note(), link.tone(), link.route(), onNavigate())).toList());
	}
}
