/*
 * Turns the text in workload table cells into one of five tone names (good, warn, danger, accent,
 * neutral) and draws it as a styled label chip. badge builds a column cell factory. It passes each
 * non-blank value to a tone function supplied by the caller. sanitizeTone then limits the result
 * to the known tones, so each chip carries "workload-chip" plus exactly one tone class. The other
 * public methods are ready-made tone functions for ratios, counts, pod and job phases, and yes/no
 * flags. The count-based ones rely on parseInt and treat unparsable text as neutral.
 */
package com.jalvezo.studio.view.modules.workloads.common;

import java.util.function.Function;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public final class WorkloadCellFactories {

    private WorkloadCellFactories() {
    }

    public static <T> Callback<TableColumn<T, String>, TableCell<T, String>> badge(Function<String, String> toneResolver) {
        // Each cell the table creates keeps one Label and reuses it on every updateItem call
        // instead of building a new one per row.
        return column -> new TableCell<>() {
            private final Label chip = new Label();

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are recycled across rows, so empty or blank values must clear both the
                // text and the graphic, or the previous row's chip would stay visible.
                if (empty || item == null || item.isBlank()) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                chip.setText(item);
                // setAll replaces the earlier tone class; with add, a recycled chip could end up
                // with both "good" and "danger".
                chip.getStyleClass().setAll("workload-chip", sanitizeTone(toneResolver.apply(item)));
                setText(null);
                setGraphic(chip);
            }
        };
    }

    public static String ratioTone(String ratio) {
        // Expects "ready/total" text. For example, "2/3" gives warn, "3/3" gives good, "0/3" gives
        // danger, and "0/0", "x/3" or text without a slash gives neutral.
        if (ratio == null || ratio.isBlank() || !ratio.contains("/")) {
            return "neutral";
        }
        try {
            // The limit of 2 keeps any extra slashes in the second part, so "1/2/3" fails parsing
            // on "2/3" and falls to neutral.
            String[] parts = ratio.split("/", 2);
            int ready = Integer.parseInt(parts[0].trim());
            int total = Integer.parseInt(parts[1].trim());
            if (total <= 0) {
                return "neutral";
            }
            // A ready count above the total, such as "4/3", also counts as good.
            if (ready >= total) {
                return "good";
            }
            if (ready == 0) {
                return "danger";
            }
            return "warn";
        } catch (NumberFormatException ignored) {
            return "neutral";
        }
    }

    /**
     * Unparsable text and 0 give neutral, values below 3 (including negatives) give warn, and 3 or
     * more give danger.
     */
    public static String countTone(String value) {
        Integer count = parseInt(value);
        if (count == null) {
            return "neutral";
        }
        if (count == 0) {
            return "neutral";
        }
        if (count < 3) {
            return "warn";
        }
        return "danger";
    }

    /**
     * Matching trims the phase and ignores case, so " Running " and "RUNNING" both map to good.
     */
    public static String podStatusTone(String phase) {
        if (phase == null || phase.isBlank()) {
            return "neutral";
        }
        return switch (phase.trim().toLowerCase()) {
            case "running" -> "good";
            case "succeeded", "completed" -> "accent";
            case "pending", "containercreating", "terminating" -> "warn";
            case "failed", "error", "crashloopbackoff", "imagepullbackoff", "unknown" -> "danger";
            default -> "neutral";
        };
    }

    public static String jobStatusTone(String status) {
        if (status == null || status.isBlank()) {
            return "neutral";
        }
        return switch (status.trim().toLowerCase()) {
            case "complete", "completed" -> "good";
            case "running" -> "accent";
            case "failed" -> "danger";
            case "pending", "suspended" -> "warn";
            default -> "neutral";
        };
    }

    /**
     * Only "yes" or "true" count as yes, ignoring case but not trimming. With goodWhenYes false,
     * as in the CronJob Suspend column, "true" gives warn and "false" gives good.
     */
    public static String yesNoTone(String value, boolean goodWhenYes) {
        if (value == null || value.isBlank()) {
            return "neutral";
        }
        boolean yes = "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
        if (yes) {
            return goodWhenYes ? "good" : "warn";
        }
        return goodWhenYes ? "neutral" : "good";
    }

    /**
     * Any parsable non-zero value, negatives included, gives accent.
     */
    public static String activeCountTone(String value) {
        Integer count = parseInt(value);
        if (count == null || count == 0) {
            return "neutral";
        }
        return "accent";
    }

    private static String sanitizeTone(String tone) {
        // Null or any unknown tone gives neutral. tone.trim() in the matching branch only runs
        // after the null check has sent null to the empty string.
        return switch (tone == null ? "" : tone.trim().toLowerCase()) {
            case "good", "warn", "danger", "accent" -> tone.trim().toLowerCase();
            default -> "neutral";
        };
    }

    private static Integer parseInt(String value) {
        try {
            // Null is turned into "", which also fails parsing, so null, blank and non-numeric
            // input all return null.
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
