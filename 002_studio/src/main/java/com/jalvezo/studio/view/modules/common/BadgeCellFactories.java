/*
 * Static helpers that turn table cell strings into coloured chips. badge builds a cell factory
 * whose cells show the value as a Label with style classes "workload-chip" plus a tone. The tone
 * comes from a caller-supplied function and is forced into the known set by sanitizeTone. The
 * other public methods map counts, yes/no values and some cluster status strings to tones, and
 * each fits as that function, e.g. badge(BadgeCellFactories::countTone).
 */
package com.jalvezo.studio.view.modules.common;

import java.util.function.Function;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Pill / badge cell factory helpers used to render table cells as coloured
 * status chips. Modules pass a per-cell tone resolver.
 *
 * <p>The CSS vocabulary is {@code workload-chip} + one of
 * {@code good | warn | danger | neutral | accent}; if the resolver returns
 * an unknown value, it falls back to {@code neutral}.</p>
 */
public final class BadgeCellFactories {

    /**
     * Private constructor: the class holds only static methods.
     */
    private BadgeCellFactories() {}

    public static <T> Callback<TableColumn<T, String>, TableCell<T, String>> badge(
            Function<String, String> toneResolver
    ) {
        return column -> new TableCell<>() {
            // One chip per cell, reused for whatever row the cell displays next.
            private final Label chip = new Label();

            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are recycled across rows, so an empty or blank value must clear both the
                // text and the graphic left from an earlier row.
                if (empty || value == null || value.isBlank()) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                chip.setText(value);
                // setAll replaces all of the chip's style classes, dropping the previous tone and
                // the Label's default "label" class.
                chip.getStyleClass().setAll("workload-chip", sanitizeTone(toneResolver.apply(value)));
                setText(null);
                setGraphic(chip);
            }
        };
    }

    /** "0" → neutral, "1-2" → warn, "3+" → good. */
    public static String countTone(String value) {
        // Non-numeric, null or blank input gives null and so "neutral". For example "2" gives warn
        // and "5" gives good.
        Integer n = parseInt(value);
        if (n == null) return "neutral";
        if (n == 0) return "neutral";
        if (n < 3) return "warn";
        return "good";
    }

    /** "0" → good, "1-2" → warn, "3+" → danger. Used where any non-zero is bad. */
    public static String inverseCountTone(String value) {
        // For example "0" gives good, "1" gives warn and "4" gives danger.
        Integer n = parseInt(value);
        if (n == null) return "neutral";
        if (n == 0) return "good";
        if (n < 3) return "warn";
        return "danger";
    }

    public static String yesNoTone(String value, boolean affirmativeIsGood) {
        if (value == null || value.isBlank()) return "neutral";
        // "yes" and "true" in any case count as affirmative, and every other value as negative.
        // With affirmativeIsGood the result is good or neutral; without it, warn or good.
        boolean yes = "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
        if (yes) return affirmativeIsGood ? "good" : "warn";
        return affirmativeIsGood ? "neutral" : "good";
    }

    public static String nodeStatusTone(String value) {
        if (value == null || value.isBlank()) return "neutral";
        // Matching ignores case and surrounding spaces. A combined value such as
        // "Ready,SchedulingDisabled" matches no case and gives neutral.
        return switch (value.trim().toLowerCase()) {
            case "ready" -> "good";
            case "notready" -> "danger";
            case "schedulingdisabled" -> "warn";
            default -> "neutral";
        };
    }

    public static String namespaceStatusTone(String value) {
        if (value == null || value.isBlank()) return "neutral";
        return switch (value.trim().toLowerCase()) {
            case "active" -> "good";
            case "terminating" -> "warn";
            default -> "neutral";
        };
    }

    public static String secretTypeTone(String value) {
        if (value == null || value.isBlank()) return "neutral";
        return switch (value.trim().toLowerCase()) {
            case "opaque" -> "neutral";
            case "kubernetes.io/dockerconfigjson", "kubernetes.io/tls" -> "accent";
            case "kubernetes.io/service-account-token" -> "warn";
            // Unlike the other mappers, an unrecognised non-blank type gives "good", not
            // "neutral".
            default -> "good";
        };
    }

    public static String clusterTypeTone(String value) {
        if (value == null || value.isBlank()) return "neutral";
        return switch (value.trim().toLowerCase()) {
            case "gke", "eks", "aks" -> "accent";
            case "k3s", "kubeadm" -> "good";
            default -> "neutral";
        };
    }

    private static Integer parseInt(String value) {
        // Null becomes "" so both null and blank fail parsing and return null. A leading sign is
        // accepted, e.g. " -1 " gives -1.
        try { return Integer.parseInt(value == null ? "" : value.trim()); }
        catch (NumberFormatException e) { return null; }
    }

    private static String sanitizeTone(String tone) {
        // A null tone gives neutral. Known tones come back trimmed and lower-cased, e.g. " Warn "
        // gives "warn". "neutral" itself reaches the default branch.
        return switch (tone == null ? "" : tone.trim().toLowerCase()) {
            case "good", "warn", "danger", "accent" -> tone.trim().toLowerCase();
            default -> "neutral";
        };
    }
}
