/*
 * Draws a small line chart of a list of values onto a JavaFX canvas. It also works out a trend
 * label by comparing the first value with the last. Each setData call clears the canvas and
 * redraws everything from the given list: a gradient-filled area, a smoothed stroke and a dot on
 * the latest point. getTrendText and isTrendUp report the result of the most recent call that
 * received at least two values.
 */
package com.jalvezo.studio.view.modules.home;

import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

public class SparklineCanvas extends Canvas {

    private final String strokeHex;
    /**
     * Keeps the label "Stable", without an arrow, until the first setData call with at least two
     * values.
     */
    private String trendText = "Stable";
    private boolean trendUp = false;

    public SparklineCanvas(double width, double height, String strokeHex) {
        super(width, height);
        this.strokeHex = strokeHex;
    }

    public void setData(List<Double> data) {
        GraphicsContext gc = getGraphicsContext2D();
        double w = getWidth(), h = getHeight();
        gc.clearRect(0, 0, w, h);
        // With null or fewer than two values, the canvas is left empty. The trend fields keep
        // whatever the last call set.
        if (data == null || data.size() < 2) {
            return;
        }

        int n = data.size();
        double first = data.get(0);
        double last = data.get(n - 1);
        // Uses the raw difference between the values, not a ratio. Example: going from 22.0 to
        // 28.0 gives "↗ +6.0%".
        double diff = last - first;
        if (Math.abs(diff) < 0.1) {
            trendText = "→ Stable";
            trendUp = false;
        } else if (diff > 0) {
            trendText = String.format("↗ +%.1f%%", diff);
            trendUp = true;
        } else {
            trendText = String.format("↘ %.1f%%", diff);
            trendUp = false;
        }

        double minVal = data.stream().mapToDouble(Double::doubleValue).min().orElse(0);
        // The orElse defaults are never used here, because the list has at least two elements by
        // this point.
        double maxVal = data.stream().mapToDouble(Double::doubleValue).max().orElse(100);
        // Sets a floor of 8 on the vertical span. Example: values from 50 to 54 (a span of 4) use
        // 8 instead, so the line fills only half the height and small changes are not blown up.
        double range = Math.max(maxVal - minVal, 8.0);

        double padX = 3, padY = 4;
        double usableW = w - padX * 2;
        double usableH = h - padY * 2;

        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            // Spreads the points evenly between the side paddings. Dividing by n - 1 puts the
            // first point at padX and the last at w - padX.
            xs[i] = padX + (usableW * i / (n - 1));
            double normalized = (data.get(i) - minVal) / range;
            // Flips the axis, because canvas y grows downward. The minimum value sits at h - padY,
            // and higher values move up.
            ys[i] = h - padY - (normalized * usableH);
        }

        Color baseColor = Color.web(strokeHex);

        // Area under curve
        gc.beginPath();
        // Starts at the bottom edge under the first point, so the closed path encloses the area
        // beneath the curve.
        gc.moveTo(xs[0], h);
        gc.lineTo(xs[0], ys[0]);
        for (int i = 0; i < n - 1; i++) {
            double cx = (xs[i] + xs[i + 1]) / 2;
            double cy = (ys[i] + ys[i + 1]) / 2;
            // Uses each data point as the control point and the midpoint to the next point as the
            // end. This gives a smooth curve that passes near, but not through, the interior
            // points.
            gc.quadraticCurveTo(xs[i], ys[i], cx, cy);
        }
        // The curve loop stops at the last midpoint, so this straight segment reaches the actual
        // last point.
        gc.lineTo(xs[n - 1], ys[n - 1]);
        gc.lineTo(xs[n - 1], h);
        gc.closePath();

        // Fades from 0.28 opacity at the top of the canvas to 0.02 at the bottom. The gradient is
        // measured in canvas pixels, not relative to the shape.
        LinearGradient areaFill = new LinearGradient(
                0, 0, 0, h, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, Color.color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), 0.28)),
                new Stop(1.0, Color.color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), 0.02))
        );
        gc.setFill(areaFill);
        gc.fill();

        // Stroked Curve line
        gc.beginPath();
        gc.moveTo(xs[0], ys[0]);
        for (int i = 0; i < n - 1; i++) {
            double cx = (xs[i] + xs[i + 1]) / 2;
            double cy = (ys[i] + ys[i + 1]) / 2;
            gc.quadraticCurveTo(xs[i], ys[i], cx, cy);
        }
        gc.lineTo(xs[n - 1], ys[n - 1]);
        gc.setStroke(baseColor);
        gc.setLineWidth(1.85);
        gc.stroke();

        // Last point marker: translucent halo with a solid dot
        double lastX = xs[n - 1];
        double lastY = ys[n - 1];
        gc.setFill(Color.color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), 0.35));
        // An 8-pixel halo and a 4-pixel dot, both centred on the newest value.
        gc.fillOval(lastX - 4, lastY - 4, 8, 8);
        gc.setFill(baseColor);
        gc.fillOval(lastX - 2, lastY - 2, 4, 4);
    }

    public String getTrendText() {
        return trendText;
    }

    public boolean isTrendUp() {
        return trendUp;
    }
}
