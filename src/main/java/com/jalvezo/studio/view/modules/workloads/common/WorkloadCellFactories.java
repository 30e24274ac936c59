/*
 * Builds JavaFX table cell factories and string-to-tone classifiers for the workloads tables. A
 * column installs badge(resolver) or metricProgressCell() as its cell factory. Each cell is reused
 * across rows and rebuilds its graphic in updateItem. The tone helpers turn a cell's text into one
 * of good, warn, danger, accent or neutral, and that word becomes a CSS style class. Badge cells
 * pass their resolver's result through sanitizeTone, so only those five words can reach the
 * stylesheet. They also ask failureExplanation for a tooltip.
 */
package com.jalvezo.studio.view.modules.workloads.common;

import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Circle;
import javafx.util.Callback;

/**
 * Shared TableCell factories used by the workloads tabs: status pills, metric bars and tone
 * classifiers.
 *
 * <p>Tone classification helpers return semantic tones (good|warn|danger|neutral|accent) that
 * are applied as CSS style classes.
 */
public final class WorkloadCellFactories {

    /**
     * Not instantiable; every member is static.
     */
    private WorkloadCellFactories() {
    }

    /**
     * Renders a status label as a tinted rounded pill with a colored dot prefix. The tone style
     * class is derived from the supplied {@code toneResolver}.
     */
    public static <T> Callback<TableColumn<T, String>, TableCell<T, String>>
    badge(Function<String, String> toneResolver) {
        // Each cell owns one Label and one Circle, and reuses them for every row it shows. The dot
        // is the chip's graphic, so the chip alone is set as the cell graphic.
        return column -> new TableCell<T, String>() {
            private final Label chip = new Label();
            private final Circle dot = new Circle(3.5);

            {
                chip.setGraphic(dot);
                chip.setGraphicTextGap(5);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells must drop their text, graphic and tooltip here, or an empty row
                // would keep the previous row's chip.
                if (empty || item == null || item.isBlank()) {
                    setText(null);
                    setGraphic(null);
                    setTooltip(null);
                    return;
                }
                // A resolver result such as " Good " becomes "good", while null or an unknown word
                // like "critical" becomes "neutral".
                String tone = sanitizeTone(toneResolver.apply(item));
                chip.setText(item);
                // setAll replaces the list, so a reused cell never keeps the tone class of an
                // earlier row next to the new one.
                chip.getStyleClass().setAll("workload-chip", tone);
                dot.getStyleClass().setAll("workload-dot", tone);
                // A tooltip appears only for statuses that failureExplanation recognises;
                // otherwise it is cleared so a reused cell does not keep an old one.
                String explanation = failureExplanation(item);
                if (explanation != null) {
                    setTooltip(new Tooltip(explanation));
                } else {
                    setTooltip(null);
                }
                setText(null);
                setGraphic(chip);
            }
        };
    }

    /**
     * Translates raw technical Kubernetes failure statuses into beginner-friendly human-readable explanations
     * for tooltips.
     */
    public static String failureExplanation(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        // Matching is by substring on the lowercased text and the first branch that matches wins,
        // so "Init:CrashLoopBackOff" gets the CrashLoopBackOff text. A status containing both
        // "oomkilled" and "pending" gets the OOMKilled text.
        String lower = status.toLowerCase();
        if (lower.contains("crashloopbackoff")) {
            return "CrashLoopBackOff: The application container failed and is repeatedly crashing on restart.";
        }
        if (lower.contains("imagepullbackoff") || lower.contains("errimagepull")) {
            return "ImagePullBackOff: Kubernetes cannot download container image. Check repository, tag, or pull secret.";
        }
        if (lower.contains("oomkilled")) {
            return "OOMKilled: The container ran out of memory and was terminated by the Linux kernel.";
        }
        if (lower.contains("pending")) {
            return "Pending: Waiting for node scheduling, CPU/RAM capacity, or persistent volume claims.";
        }
        if (lower.contains("terminating")) {
            return "Terminating: Pod is executing graceful shutdown before removal.";
        }
        if (lower.contains("createcontainerconfigerror")) {
            return "CreateContainerConfigError: Missing Secret, ConfigMap, or invalid container config.";
        }
        return null;
    }

    /**
     * Maps live/desired ratios to a tone: full match = good, partial = warn, no matches = danger,
     * zero or negative desired = neutral.
     */
    public static String ratioTone(String value) {
        // Only "a/b" text is classified; null, blank or text without a slash is neutral.
        if (value == null || value.isBlank() || !value.contains("/")) {
            return "neutral";
        }
        try {
            // A limit of 2 leaves any extra slashes in the second part: "3/4/5" gives "4/5", which
            // fails to parse and yields neutral. Traces: "4/3" gives good, "2/3" warn, "0/3"
            // danger and "1/0" neutral.
            String[] parts = value.split("/", 2);
            int left = Integer.parseInt(parts[0].trim());
            int right = Integer.parseInt(parts[1].trim());
            if (right <= 0) {
                return "neutral";
            }
            if (left >= right) {
                return "good";
            }
            if (left == 0) {
                return "danger";
            }
            return "warn";
        } catch (NumberFormatException ignored) {
            return "neutral";
        }
    }

    /**
     * Maps a numeric count column (Restarts) to a tone: 0 = neutral, 1-2 = warn, 3+ = danger.
     */
    public static String countTone(String value) {
        // Traces: "0" gives neutral, "2" warn, "3" danger, and "abc" or null neutral because
        // parseInt returns null.
        Integer parsed = parseInt(value);
        if (parsed == null) {
            return "neutral";
        }
        if (parsed == 0) {
            return "neutral";
        }
        if (parsed < 3) {
            return "warn";
        }
        return "danger";
    }

    /**
     * Matches the whole trimmed, lowercased value, unlike failureExplanation, so
     * "Init:CrashLoopBackOff" falls to neutral here.
     */
    public static String podStatusTone(String value) {
        if (value == null || value.isBlank()) {
            return "neutral";
        }
        return switch (value.trim().toLowerCase()) {
            case "running" -> "good";
            case "succeeded", "completed" -> "accent";
            case "pending", "terminating", "containercreating" -> "warn";
            case "failed", "error", "crashloopbackoff", "imagepullbackoff", "unknown" -> "danger";
            default -> "neutral";
        };
    }

    /**
     * "running" is accent for jobs but good in podStatusTone; unknown values are neutral.
     */
    public static String jobStatusTone(String value) {
        if (value == null || value.isBlank()) {
            return "neutral";
        }
        return switch (value.trim().toLowerCase()) {
            case "complete", "completed" -> "good";
            case "running" -> "accent";
            case "pending", "suspended" -> "warn";
            case "failed" -> "danger";
            default -> "neutral";
        };
    }

    /**
     * The comparison is case-insensitive but not trimmed, so " yes" counts as no. With
     * yesIsPositive true, yes gives good and anything else neutral; with false, yes gives warn and
     * anything else good.
     */
    public static String yesNoTone(String value, boolean yesIsPositive) {
        if (value == null || value.isBlank()) {
            return "neutral";
        }
        boolean yes = "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
        if (yes) {
            return yesIsPositive ? "good" : "warn";
        }
        return yesIsPositive ? "neutral" : "good";
    }

    /**
     * Any non-zero integer gives accent; null, blank or non-numeric text gives neutral.
     */
    public static String activeCountTone(String value) {
        Integer parsed = parseInt(value);
        if (parsed == null || parsed == 0) {
            return "neutral";
        }
        return "accent";
    }

    /**
     * Returns the normalised form of the four accepted tones; "neutral" itself and everything else
     * go through the default branch.
     */
    private static String sanitizeTone(String tone) {
        return switch (tone == null ? "" : tone.trim().toLowerCase()) {
            case "good", "warn", "danger", "accent" -> tone.trim().toLowerCase();
            default -> "neutral";
        };
    }

    /**
     * Trims before parsing, so " 4 " gives 4. Null is parsed as the empty string, which throws and
     * so returns null.
     */
    private static Integer parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Renders a utilization value as a small progress bar with its text beside it. Values
     * containing "%" are read as percentages, others as a fraction capped at 1.
     */
    public static <T> Callback<TableColumn<T, String>, TableCell<T, String>> metricProgressCell() {
        // Each cell reuses one bar and one label laid side by side in an HBox.
        return column -> new TableCell<T, String>() {
            private final ProgressBar bar = new ProgressBar(0.0);
            private final Label label = new Label();
            private final HBox box = new HBox(6, bar, label);

            {
                // Setting min, pref and max height to 8 pins the bar at 8 pixels whatever the row
                // height.
                bar.setPrefWidth(55);
                bar.setMaxWidth(65);
                bar.setMinHeight(8);
                bar.setPrefHeight(8);
                bar.setMaxHeight(8);
                bar.getStyleClass().add("metric-micro-bar");
                label.getStyleClass().add("metric-micro-label");
                box.setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // "-" is treated like no data and leaves the cell blank.
                if (empty || item == null || item.isBlank() || "-".equals(item)) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                double progress = parsePercentage(item);
                bar.setProgress(progress);
                label.setText(item);
                // Clearing all three metric classes first keeps exactly one on a reused bar.
                bar.getStyleClass().removeAll("metric-good", "metric-warn", "metric-danger");
                // The thresholds are strict: "85%" gives 0.85 and stays warn, "86%" is danger,
                // "70%" is good.
                if (progress > 0.85) {
                    bar.getStyleClass().add("metric-danger");
                } else if (progress > 0.70) {
                    bar.getStyleClass().add("metric-warn");
                } else {
                    bar.getStyleClass().add("metric-good");
                }
                setText(null);
                setGraphic(box);
            }

            private double parsePercentage(String text) {
                try {
                    // Everything but digits and dots is stripped, so "12.5 %" gives 0.125. Text
                    // without "%" is capped, so "12" gives 1.0. "1.2.3" fails to parse and gives
                    // 0.0.
                    String clean = text.replaceAll("[^0-9.]", "").trim();
                    if (clean.isEmpty()) {
                        return 0.0;
                    }
                    double val = Double.parseDouble(clean);
                    return text.contains("%") ? (val / 100.0) : Math.min(val, 1.0);
                } catch (Exception ignored) {
                    return 0.0;
                }
            }
        };
    }

}
