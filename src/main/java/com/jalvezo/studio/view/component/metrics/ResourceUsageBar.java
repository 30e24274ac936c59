/*
 * Draws a JavaFX meter: a colored fill inside a track, under a header row with a title, a detail
 * string and a formatted percentage. Three properties hold the state. The title and detail labels
 * are bound to theirs, while a change to the percentage runs updateMeter, which rewrites the
 * percent text, swaps the severity style class and resizes the fill. The fill width is also
 * recomputed whenever the track width changes, because before layout the track is zero wide and
 * sizing is skipped. Static helpers build a two-meter card and format CPU and memory detail
 * strings.
 */
package com.jalvezo.studio.view.component.metrics;

import java.util.Locale;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Horizontal meter for CPU / Memory usage percentages.
 *
 * <p>Renders a track and a solid fill segment whose width tracks the
 * percentage value. The fill style class switches between three severity
 * bands as the percentage crosses the 70% and 90% thresholds:
 *
 * <ul>
 *   <li>0-69%  &#8594; emerald (healthy)</li>
 *   <li>70-89% &#8594; amber (warning)</li>
 *   <li>90-100% &#8594; crimson (critical)</li>
 * </ul>
 *
 * <p>The header row shows the title, the usage detail string
 * (e.g. "240m / 500m") and the formatted percentage. Call
 * {@link #setValues} to update.
 */
public class ResourceUsageBar extends VBox {

    /** Severity band thresholds. */
    public enum Severity {
        HEALTHY("meter-fill-emerald"),
        WARNING("meter-fill-amber"),
        CRITICAL("meter-fill-crimson");

        private final String styleClass;

        Severity(String styleClass) {
            this.styleClass = styleClass;
        }

        public String getStyleClass() {
            return styleClass;
        }

        /**
         * Bands are checked from the top down, so 95 gives CRITICAL, 70 gives WARNING and 69.9
         * gives HEALTHY. NaN fails both comparisons and falls through to HEALTHY.
         */
        public static Severity fromPercent(double percent) {
            if (percent >= 90.0) {
                return CRITICAL;
            }
            if (percent >= 70.0) {
                return WARNING;
            }
            return HEALTHY;
        }
    }

    /**
     * The label and usageText properties reach the screen through bindings, while percentage
     * reaches it through a change listener.
     */
    private final StringProperty label        = new SimpleStringProperty("Resource");
    private final DoubleProperty percentage   = new SimpleDoubleProperty(0.0);
    private final StringProperty usageText    = new SimpleStringProperty("");

    private final Label titleLabel     = new Label();
    private final Label percentLabel   = new Label();
    private final Label detailLabel    = new Label();
    private final StackPane track      = new StackPane();
    private final Region fill          = new Region();

    /**
     * Create a resource usage bar with an empty initial state.
     */
    public ResourceUsageBar() {
        this("Resource", 0, "");
    }

    /**
     * Create a bar with a specific title and initial values.
     *
     * @param labelText  e.g. "CPU"
     * @param initialPercent initial percentage (0-100)
     * @param initialUsageText human-readable usage detail
     */
    public ResourceUsageBar(String labelText, double initialPercent, String initialUsageText) {
        setSpacing(4.0);
        getStyleClass().add("resource-meter-root");

        label.set(labelText);
        // This is set before the percentage listener is attached, so nothing fires here; the
        // explicit updateMeter call at the end of the constructor applies the initial value.
        percentage.set(initialPercent);
        usageText.set(initialUsageText);

        // Header row with title + detail + percentage.
        titleLabel.textProperty().bind(label);
        titleLabel.getStyleClass().add("resource-meter-label");

        percentLabel.getStyleClass().add("resource-meter-value");

        detailLabel.textProperty().bind(usageText);
        detailLabel.getStyleClass().add("resource-meter-label");

        Region spacer = new Region();
        javafx.scene.layout.HBox.setHgrow(spacer, Priority.ALWAYS);

        javafx.scene.layout.HBox topRow = new javafx.scene.layout.HBox(
                6.0,
                titleLabel,
                spacer,
                detailLabel,
                percentLabel
        );
        topRow.setAlignment(Pos.CENTER_LEFT);

        // Meter track.
        track.getStyleClass().add("resource-meter-track");
        track.setAlignment(Pos.CENTER_LEFT);
        fill.getStyleClass().add("resource-meter-fill");
        track.getChildren().add(fill);
        // The track has zero width until it is laid out, and updateFillWidth ignores a zero width,
        // so this listener applies the ratio once a real width is known and on every resize.
        track.widthProperty().addListener((obs, oldW, newW) -> updateFillWidth(newW.doubleValue()));

        // The listener fires only when the value actually changes, which is why setValues also
        // calls updateMeter directly.
        percentage.addListener((obs, oldP, newP) -> updateMeter());
        // No need to bind usageText; detailLabel has its own binding.

        getChildren().addAll(topRow, track);
        updateMeter();
    }

    /**
     * Set the displayed value.
     *
     * @param percent percentage 0-100
     * @param usageDetail human-readable usage detail (e.g. "240m / 500m")
     */
    public void setValues(double percent, String usageDetail) {
        // Negative input becomes 0. Values above 100 are kept, so the label can read 120.0% while
        // the fill stops at full track width.
        this.percentage.set(Math.max(0.0, percent));
        this.usageText.set(usageDetail != null ? usageDetail : "");
        updateMeter();
    }

    private void updateMeter() {
        double pct = percentage.get();
        // Locale.ROOT keeps a dot as the decimal separator; for example, 42.35 is written with one
        // decimal place followed by a percent sign.
        percentLabel.setText(String.format(Locale.ROOT, "%.1f%%", pct));

        Severity severity = Severity.fromPercent(pct);
        // All three band classes are removed before the current one is added, so exactly one band
        // class remains; the base resource-meter-fill class is left in place.
        fill.getStyleClass().removeAll("meter-fill-emerald", "meter-fill-amber", "meter-fill-crimson");
        fill.getStyleClass().add(severity.getStyleClass());

        updateFillWidth(track.getWidth());
    }

    private void updateFillWidth(double trackWidth) {
        if (trackWidth <= 0) {
            return;
        }
        double pct = percentage.get();
        // For a 200 px track, 35% gives a ratio of 0.35 and a 70 px fill, while 150% is capped at
        // 1.0 and gives 200 px.
        double ratio = Math.min(1.0, Math.max(0.0, pct / 100.0));
        double fillWidth = trackWidth * ratio;
        // Max and pref widths are both set so the StackPane cannot stretch the region across the
        // whole track.
        fill.setMaxWidth(fillWidth);
        fill.setPrefWidth(fillWidth);
        // A 4 px minimum keeps tiny non-zero values visible: 0.5% of 200 px would be only 1 px. A
        // value of exactly 0 gives no fill.
        fill.setMinWidth(ratio > 0 ? 4 : 0);
    }

    /**
     * @return the current severity band.
     */
    public Severity getCurrentSeverity() {
        return Severity.fromPercent(percentage.get());
    }

    public double getPercentage() {
        return percentage.get();
    }

    /**
     * Unlike setValues, this does not raise negatives to zero. The change listener refreshes the
     * meter only if the value differs.
     */
    public void setPercentage(double pct) {
        this.percentage.set(pct);
    }

    public String getLabel() {
        return label.get();
    }

    public void setLabel(String text) {
        this.label.set(text);
    }

    public String getUsageText() {
        return usageText.get();
    }

    /**
     * The text is passed as given, including null, whereas setValues turns null into an empty
     * string.
     */
    public void setUsageText(String text) {
        this.usageText.set(text);
    }

    /**
     * Convenience builder: pair a CPU bar and a Memory bar in one container.
     *
     * @param cpuLabel   title for the CPU meter (e.g. "CPU")
     * @param cpuPercent CPU percentage 0-100
     * @param cpuUsage   CPU usage detail string
     * @param memLabel   title for the Memory meter (e.g. "Memory")
     * @param memPercent Memory percentage 0-100
     * @param memUsage   Memory usage detail string
     * @return a {@link VBox} containing both meters, stacked vertically.
     */
    public static VBox createDualMeter(
            String cpuLabel,
            double cpuPercent,
            String cpuUsage,
            String memLabel,
            double memPercent,
            String memUsage) {
        ResourceUsageBar cpuBar = new ResourceUsageBar(cpuLabel, cpuPercent, cpuUsage);
        ResourceUsageBar memBar = new ResourceUsageBar(memLabel, memPercent, memUsage);
        // Each bar owns its own properties, so the two meters share no state; 8 px separates them.
        VBox card = new VBox(8.0, cpuBar, memBar);
        card.setPadding(new javafx.geometry.Insets(10, 12, 10, 12));
        card.getStyleClass().add("card-stat");
        return card;
    }

    /**
     * Format CPU usage millicores against an optional limit.
     *
     * @param millicores current CPU in millicores (1 core = 1000m)
     * @param limitMillicores resource limit in millicores (0 = no limit)
     * @return formatted string e.g. "240m / 500m"
     */
    public static String formatCpuMcores(double millicores, double limitMillicores) {
        // A limit of zero or less means no limit, so 240 gives "240m". %.0f rounds, so 239.6 also
        // gives "240m", and with a limit of 500 the result is "240m / 500m".
        if (limitMillicores <= 0) {
            return String.format(Locale.ROOT, "%.0fm", millicores);
        }
        return String.format(Locale.ROOT, "%.0fm / %.0fm", millicores, limitMillicores);
    }

    /**
     * Format memory usage against an optional limit.
     *
     * @param usedMiB current memory in MiB
     * @param limitMiB memory limit in MiB (0 = no limit)
     * @return formatted string e.g. "128 / 256 MiB"
     */
    public static String formatMemoryMiB(double usedMiB, double limitMiB) {
        if (limitMiB <= 0) {
            return String.format(Locale.ROOT, "%.0f MiB", usedMiB);
        }
        return String.format(Locale.ROOT, "%.0f / %.0f MiB", usedMiB, limitMiB);
    }
}
