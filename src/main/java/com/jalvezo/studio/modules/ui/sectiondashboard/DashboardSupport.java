/*
 * Builds the JavaFX nodes shared by the section dashboards: scroll containers, titled panels,
 * two-column rows, cards, navigation buttons and chart panels, each tagged with style classes and,
 * where relevant, a tone class. Charts are created by pieChart or barChart, wrapped once by
 * chartPanel, and then refilled any number of times by populatePieChart or populateBarChart.
 * chartPanel stores a hidden empty-state label in the chart's properties map, and
 * applyChartEmptyState reads it back through the same key to show the label and dim the chart when
 * no positive values remain. Tone strings become CSS classes through toneClass, and card icons are
 * picked from title keywords by iconForTitle.
 */
package com.jalvezo.studio.modules.ui.sectiondashboard;

import com.jalvezo.studio.modules.ui.groupdashboard.model.GroupDashboardSnapshot;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.List;
import java.util.function.Consumer;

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

/**
 * Static factory holder; the private constructor keeps it from being instantiated.
 */
final class DashboardSupport {

    private DashboardSupport() {
    }

    /**
     * Fit-to-width makes the content VBox match the viewport width, so wrapped labels reflow on
     * resize. The horizontal scrollbar is turned off for the same reason, which leaves only
     * vertical scrolling.
     */
    static ScrollPane scrollable(VBox content) {
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.getStyleClass().add("group-dashboard-scroll");
        return scrollPane;
    }

    /**
     * Stacks a styled title above the body with 14px spacing. The body's max width is made
     * unbounded when it is a Region, because a VBox widens a child only up to that child's max
     * width. Vgrow lets the body take any extra height the panel receives.
     */
    static VBox panel(String titleText, Node body) {
        Label title = new Label(titleText);
        title.getStyleClass().add("dashboard-section-title");
        VBox panel = new VBox(14, title, body);
        panel.getStyleClass().add("dashboard-panel");
        panel.setFillWidth(true);
        panel.setMaxWidth(Double.MAX_VALUE);
        if (body instanceof Region region) {
            region.setMaxWidth(Double.MAX_VALUE);
        }
        VBox.setVgrow(body, Priority.ALWAYS);
        return panel;
    }

    /**
     * Wraps the two nodes in a VBox with 10px spacing and hands it to the single-body overload, so
     * both overloads produce the same panel structure.
     */
    static VBox panel(String titleText, Node first, Node second) {
        VBox body = new VBox(10, first, second);
        return panel(titleText, body);
    }

    /**
     * Both columns are fixed at 50 percent and allowed to grow, so the two panels split the row
     * into equal halves whatever their preferred widths are.
     */
    static GridPane twoColumnRow(Node leftPanel, Node rightPanel) {
        GridPane row = new GridPane();
        row.setHgap(16);
        row.setVgap(0);
        row.setMaxWidth(Double.MAX_VALUE);

        ColumnConstraints left = new ColumnConstraints();
        left.setPercentWidth(50);
        left.setFillWidth(true);
        left.setHgrow(Priority.ALWAYS);

        ColumnConstraints right = new ColumnConstraints();
        right.setPercentWidth(50);
        right.setFillWidth(true);
        right.setHgrow(Priority.ALWAYS);

        row.getColumnConstraints().setAll(left, right);
        GridPane.setHgrow(leftPanel, Priority.ALWAYS);
        GridPane.setHgrow(rightPanel, Priority.ALWAYS);
        row.add(leftPanel, 0, 0);
        row.add(rightPanel, 1, 0);
        return row;
    }

    /**
     * Heading and subtitle share a column that grows and pushes the status badge to the row's
     * right end. The subtitle wraps, so long text does not squeeze the badge.
     */
    static HBox titleRow(String heading, String subtitle, String statusText, String tone) {
        Label title = new Label(heading);
        title.getStyleClass().add("dashboard-title");
        Label subtitleLabel = new Label(subtitle);
        subtitleLabel.getStyleClass().add("group-dashboard-subtitle");
        subtitleLabel.setWrapText(true);
        Label badge = badge(statusText, tone);

        VBox copy = new VBox(4, title, subtitleLabel);
        HBox.setHgrow(copy, Priority.ALWAYS);
        HBox row = new HBox(12, copy, badge);
        row.getStyleClass().add("group-dashboard-title-row");
        row.setPadding(new Insets(0, 0, 4, 0));
        return row;
    }

    static Label eyebrow(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("group-dashboard-eyebrow");
        return label;
    }

    /**
     * The tone class sits beside the base status class so the badge can be colored per tone; an
     * unknown or missing tone gives tone-neutral.
     */
    static Label badge(String text, String tone) {
        Label badge = new Label(text);
        badge.getStyleClass().addAll("group-dashboard-status", toneClass(tone));
        return badge;
    }

    /**
     * Card layout is icon and title on one line, then the value, then the wrapped note. The icon
     * is chosen from keywords in the title, and the same tone class goes on both the icon wrapper
     * and the card.
     */
    static VBox tile(String title, String value, String note, String tone) {
        FontIcon iconView = FontIcon.of(iconForTitle(title));
        iconView.getStyleClass().add("group-dashboard-tile-icon");
        StackPane iconWrap = new StackPane(iconView);
        iconWrap.getStyleClass().addAll("group-dashboard-tile-icon-wrap", toneClass(tone));

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("group-dashboard-tile-title");
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("group-dashboard-tile-value");
        Label noteLabel = new Label(note);
        noteLabel.getStyleClass().add("group-dashboard-tile-note");
        noteLabel.setWrapText(true);

        // Layout: [icon] Title / value / note
        HBox topRow = new HBox(10, iconWrap, titleLabel);
        topRow.setAlignment(Pos.CENTER_LEFT);

        VBox tile = new VBox(6, topRow, valueLabel, noteLabel);
        tile.getStyleClass().addAll("group-dashboard-tile", toneClass(tone));
        tile.setFillWidth(true);
        tile.setMaxWidth(Double.MAX_VALUE);
        return tile;
    }

    /**
     * Builds one row: the icon, a title/note column that grows to absorb spare width, and the
     * value as a tone-colored pill that is pushed to the right edge.
     */
    static HBox detailRow(String title, String note, String value, String tone) {
        FontIcon iconView = FontIcon.of(iconForTitle(title));
        iconView.getStyleClass().add("group-dashboard-detail-icon");
        StackPane iconWrap = new StackPane(iconView);
        iconWrap.getStyleClass().addAll("group-dashboard-detail-icon-wrap", toneClass(tone));

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("group-dashboard-detail-title");
        Label noteLabel = new Label(note);
        noteLabel.getStyleClass().add("group-dashboard-detail-note");
        noteLabel.setWrapText(true);
        VBox copy = new VBox(3, titleLabel, noteLabel);
        HBox.setHgrow(copy, Priority.ALWAYS);

        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().addAll("group-dashboard-detail-pill", toneClass(tone));

        HBox row = new HBox(12, iconWrap, copy, valueLabel);
        row.getStyleClass().add("group-dashboard-detail-row");
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Uses the same icon-from-title and tone handling as tile, but shows wrapped body text under
     * the title instead of a value and a note.
     */
    static VBox highlight(String title, String body, String tone) {
        FontIcon iconView = FontIcon.of(iconForTitle(title));
        iconView.getStyleClass().add("group-dashboard-highlight-icon");
        StackPane iconWrap = new StackPane(iconView);
        iconWrap.getStyleClass().addAll("group-dashboard-highlight-icon-wrap", toneClass(tone));

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("group-dashboard-highlight-title");
        Label bodyLabel = new Label(body);
        bodyLabel.getStyleClass().add("group-dashboard-highlight-body");
        bodyLabel.setWrapText(true);

        HBox topRow = new HBox(10, iconWrap, titleLabel);
        topRow.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(8, topRow, bodyLabel);
        card.getStyleClass().addAll("group-dashboard-highlight", toneClass(tone));
        card.setFillWidth(true);
        card.setMaxWidth(Double.MAX_VALUE);
        return card;
    }

    /**
     * The whole icon, title, value and arrow row becomes the button's graphic, and pressing the
     * button passes route to onNavigate. The note is not shown inline. It becomes a tooltip only
     * when it is non-null and not blank, so empty notes leave the button without one.
     */
    static Button linkButton(Feather icon, String title, String value, String note, String tone, String route,
            Consumer<String> onNavigate) {
        FontIcon iconView = FontIcon.of(icon);
        iconView.getStyleClass().add("group-dashboard-link-icon");
        StackPane iconWrap = new StackPane(iconView);
        iconWrap.getStyleClass().addAll("group-dashboard-link-icon-wrap", toneClass(tone));

        FontIcon arrowView = FontIcon.of(Feather.ARROW_RIGHT);
        arrowView.getStyleClass().add("group-dashboard-link-arrow");
        StackPane arrowWrap = new StackPane(arrowView);
        arrowWrap.getStyleClass().add("group-dashboard-link-arrow-wrap");

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("group-dashboard-link-title");
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("group-dashboard-link-value");

        HBox content = new HBox(10, iconWrap, titleLabel, valueLabel, arrowWrap);
        content.getStyleClass().add("group-dashboard-link-content");
        content.setAlignment(Pos.CENTER_LEFT);

        Button button = new Button();
        button.setGraphic(content);
        button.getStyleClass().addAll("group-dashboard-link-btn", toneClass(tone));
        button.setOnAction(event -> onNavigate.accept(route));
        if (note != null && !note.isBlank()) {
            button.setTooltip(TooltipSupport.create(note, button));
        }
        return button;
    }

    /**
     * Link buttons wrap onto new lines with 10px gaps when the row runs out of width.
     */
    static FlowPane linkPane() {
        FlowPane pane = new FlowPane();
        pane.setHgap(10);
        pane.setVgap(10);
        pane.getStyleClass().add("group-dashboard-links");
        return pane;
    }

    /**
     * The unbounded max width lets the strip fill its parent, so tiles wrap at the parent's width
     * with 14px gaps.
     */
    static FlowPane tilePane() {
        FlowPane pane = new FlowPane();
        pane.setHgap(14);
        pane.setVgap(14);
        pane.setMaxWidth(Double.MAX_VALUE);
        pane.getStyleClass().add("dashboard-tile-strip");
        return pane;
    }

    static FlowPane highlightPane() {
        FlowPane pane = new FlowPane();
        pane.setHgap(14);
        pane.setVgap(14);
        pane.setMaxWidth(Double.MAX_VALUE);
        pane.getStyleClass().add("dashboard-highlight-strip");
        return pane;
    }

    /**
     * Uses tighter 8px gaps than the tile strip because it holds the small summary chips.
     */
    static FlowPane chartSummaryPane() {
        FlowPane pane = new FlowPane();
        pane.setHgap(8);
        pane.setVgap(8);
        pane.setMaxWidth(Double.MAX_VALUE);
        pane.getStyleClass().add("dashboard-chart-summary");
        return pane;
    }

    /**
     * Overlays a label on the chart inside a StackPane and records that label in the chart's
     * properties under dashboard-empty-label. The populate methods find the label only through
     * that key, so a chart must pass through here before it is populated for the label to appear;
     * otherwise only the opacity changes. The label starts invisible and unmanaged so it takes no
     * layout space.
     */
    static VBox chartPanel(Node chart, FlowPane summaryPane) {
        Label emptyState = new Label("No live data available for this view.");
        emptyState.getStyleClass().add("dashboard-chart-empty");
        emptyState.setVisible(false);
        emptyState.setManaged(false);

        StackPane chartShell = new StackPane(chart, emptyState);
        chartShell.getStyleClass().add("dashboard-chart-shell");
        chartShell.setMaxWidth(Double.MAX_VALUE);
        if (chart instanceof Region chartRegion) {
            chartRegion.setMaxWidth(Double.MAX_VALUE);
            VBox.setVgrow(chartRegion, Priority.ALWAYS);
        }
        chart.getProperties().put("dashboard-empty-label", emptyState);

        VBox container = new VBox(12, chartShell, summaryPane);
        container.setFillWidth(true);
        container.setMaxWidth(Double.MAX_VALUE);
        container.getStyleClass().add("dashboard-chart-panel");
        VBox.setVgrow(chartShell, Priority.ALWAYS);
        return container;
    }

    /**
     * Root column with 20px spacing and 24px padding that carries both the generic and the group
     * dashboard root classes.
     */
    static VBox scrollContent() {
        VBox content = new VBox(20);
        content.getStyleClass().addAll("dashboard-root", "group-dashboard-root");
        content.setPadding(new Insets(24));
        return content;
    }

    /**
     * Animation is off so each refresh redraws at once. Minimum and preferred height are both 220,
     * which keeps the chart from collapsing inside a shrinking panel.
     */
    static PieChart pieChart() {
        PieChart chart = new PieChart();
        chart.setAnimated(false);
        chart.setLegendVisible(true);
        chart.setLabelsVisible(true);
        chart.setMaxWidth(Double.MAX_VALUE);
        chart.setPrefHeight(220);
        chart.setMinHeight(220);
        return chart;
    }

    /**
     * The legend is hidden because only one unnamed series is plotted. Minor ticks are removed
     * from the value axis.
     */
    static BarChart<String, Number> barChart() {
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        yAxis.setMinorTickVisible(false);

        BarChart<String, Number> chart = new BarChart<>(xAxis, yAxis);
        chart.setAnimated(false);
        chart.setLegendVisible(false);
        chart.setCategoryGap(18);
        chart.setBarGap(8);
        chart.setMaxWidth(Double.MAX_VALUE);
        chart.setPrefHeight(220);
        chart.setMinHeight(220);
        return chart;
    }

    /**
     * Only data with positive values becomes slices, so zero and negative counts never produce
     * empty wedges. setAll replaces any previous slices. The empty flag comes from the filtered
     * list, so input made only of zeros shows the empty-state label.
     */
    static void populatePieChart(PieChart chart, List<GroupDashboardSnapshot.ChartDatum> data) {
        List<GroupDashboardSnapshot.ChartDatum> visibleData = data.stream()
                .filter(datum -> datum.value() > 0)
                .toList();
        List<PieChart.Data> pieData = visibleData.stream()
                .filter(datum -> datum.value() > 0)
                .map(datum -> new PieChart.Data(datum.label(), datum.value()))
                .toList();
        chart.getData().setAll(pieData);
        applyChartEmptyState(chart, visibleData.isEmpty());
    }

    /**
     * Builds one series from the positive-valued data and replaces the chart's whole series list
     * with it, so each call redraws from scratch. With input (A,3),(B,0), only bar A is drawn.
     * With all zeros the series is empty and the chart is dimmed.
     */
    static void populateBarChart(BarChart<String, Number> chart, List<GroupDashboardSnapshot.ChartDatum> data) {
        List<GroupDashboardSnapshot.ChartDatum> visibleData = data.stream()
                .filter(datum -> datum.value() > 0)
                .toList();
        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.getData().setAll(
                visibleData.stream()
                        .map(datum -> new XYChart.Data<String, Number>(datum.label(), datum.value()))
                        .toList());
        chart.getData().setAll(series);
        applyChartEmptyState(chart, visibleData.isEmpty());
    }

    /**
     * Shows at most six chips, one for each positive value in input order, with the value rendered
     * as a decimal integer. When nothing qualifies, including an empty list, a single neutral
     * Status / No live data chip is shown so the strip is never blank.
     */
    static void populateChartSummary(FlowPane pane, List<GroupDashboardSnapshot.ChartDatum> data, String tone) {
        pane.getChildren().setAll(data.stream()
                .filter(datum -> datum.value() > 0)
                .limit(6)
                .map(datum -> chartSummaryChip(datum.label(), Integer.toString(datum.value()), tone))
                .toList());
        if (pane.getChildren().isEmpty()) {
            pane.getChildren().add(chartSummaryChip("Status", "No live data", "neutral"));
        }
    }

    /**
     * Label and value sit side by side, and the tone class sets the chip's color.
     */
    static HBox chartSummaryChip(String label, String value, String tone) {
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
     * Null or blank is checked first because switching on a null String throws
     * NullPointerException. Matching is exact and case-sensitive, so "Good" maps to tone-neutral.
     */
    static String toneClass(String tone) {
        if (tone == null || tone.isBlank()) {
            return "tone-neutral";
        }
        return switch (tone) {
            case "good" -> "tone-good";
            case "warn" -> "tone-warn";
            case "info" -> "tone-info";
            case "accent" -> "tone-accent";
            default -> "tone-neutral";
        };
    }

    /**
     * Visibility and layout participation are switched together, so the label takes space only
     * while it is shown. The chart is dimmed to 0.18 opacity rather than hidden, so it keeps its
     * place in the layout.
     */
    private static void applyChartEmptyState(Node chart, boolean empty) {
        if (chart.getProperties().get("dashboard-empty-label") instanceof Label emptyLabel) {
            emptyLabel.setVisible(empty);
            emptyLabel.setManaged(empty);
        }
        chart.setOpacity(empty ? 0.18 : 1.0);
    }

    /**
     * Keywords are tested in a fixed order and the first match wins, so a title containing several
     * keywords gets the earlier one. "Container Networks" yields BOX, not SHARE_2, and "Image
     * Registry" yields GLOBE. A null title is treated as empty and falls through to CIRCLE.
     */
    private static Feather iconForTitle(String title) {
        String normalized = title == null ? "" : title.toLowerCase();
        if (normalized.contains("runtime") || normalized.contains("container")) {
            return Feather.BOX;
        }
        if (normalized.contains("registry")) {
            return Feather.GLOBE;
        }
        if (normalized.contains("image") || normalized.contains("delivery")) {
            return Feather.PACKAGE;
        }
        if (normalized.contains("network")) {
            return Feather.SHARE_2;
        }
        if (normalized.contains("volume") || normalized.contains("storage")) {
            return Feather.DATABASE;
        }
        if (normalized.contains("build")) {
            return Feather.TOOL;
        }
        if (normalized.contains("cleanup") || normalized.contains("hygiene")) {
            return Feather.TRASH_2;
        }
        if (normalized.contains("health") || normalized.contains("status")) {
            return Feather.ACTIVITY;
        }
        if (normalized.contains("focus") || normalized.contains("signal")) {
            return Feather.FLAG;
        }
        return Feather.CIRCLE;
    }
}
