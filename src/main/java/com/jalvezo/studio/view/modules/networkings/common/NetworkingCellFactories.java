/*
 * Provides a table cell factory that shows a string as a coloured chip, plus tone functions that
 * map networking column values to the chip's style class. A column picks one tone function, the
 * badge cell calls it for every non-blank value, and the result is checked against a fixed set of
 * tones before styling. Blank or unknown input falls back to "neutral" or a cautionary tone.
 */
package com.jalvezo.studio.view.modules.networkings.common;

import java.util.function.Function;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public final class NetworkingCellFactories {

    private NetworkingCellFactories() {
    }

    /**
     * Each cell keeps one Label, and setAll replaces its classes on every update, so a reused cell
     * never keeps a previous row's tone.
     */
    public static <T> Callback<TableColumn<T, String>, TableCell<T, String>> badge(
            Function<String, String> toneResolver) {
        return column -> new TableCell<>() {
            private final Label chip = new Label();

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item.isBlank()) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                chip.setText(item);
                chip.getStyleClass().setAll("workload-chip", sanitizeTone(toneResolver.apply(item)));
                setText(null);
                setGraphic(chip);
            }
        };
    }

    /**
     * Input is trimmed and lowercased, so " LoadBalancer " gives "good". Any unlisted type gives
     * "warn".
     */
    public static String serviceTypeTone(String value) {
        if (value == null || value.isBlank()) {
            return "neutral";
        }
        return switch (value.trim().toLowerCase()) {
            case "loadbalancer" -> "good";
            case "nodeport", "externalname" -> "accent";
            case "clusterip" -> "neutral";
            default -> "warn";
        };
    }

    /**
     * Blank, "--" and "none" are neutral, "pending" warns, and any other value, such as an IP or
     * hostname, is "good".
     */
    public static String externalAccessTone(String value) {
        if (value == null || value.isBlank() || "--".equals(value) || "none".equalsIgnoreCase(value)) {
            return "neutral";
        }
        if ("pending".equalsIgnoreCase(value)) {
            return "warn";
        }
        return "good";
    }

    /**
     * A missing address ("--" or blank) warns, and anything else is "good".
     */
    public static String addressTone(String value) {
        return value == null || value.isBlank() || "--".equals(value) ? "warn" : "good";
    }

    /**
     * If yesIsPositive is true, yes/true gives "good" and other values give "neutral". If it is
     * false, yes/true gives "warn" and other values give "good". Blank is always neutral.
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
     * Non-numeric text gives neutral, 0 gives danger, 1 or 2 gives warn, and 3 or more gives good.
     * Negatives also fall under "< 3" and warn.
     */
    public static String countTone(String value) {
        Integer parsed = parseInt(value);
        if (parsed == null) {
            return "neutral";
        }
        if (parsed == 0) {
            return "danger";
        }
        if (parsed < 3) {
            return "warn";
        }
        return "good";
    }

    /**
     * This mirrors countTone for counts where fewer is better: 0 is good, 1 or 2 warns, and 3 or
     * more is danger.
     */
    public static String inverseCountTone(String value) {
        Integer parsed = parseInt(value);
        if (parsed == null) {
            return "neutral";
        }
        if (parsed == 0) {
            return "good";
        }
        if (parsed < 3) {
            return "warn";
        }
        return "danger";
    }

    /**
     * Tones outside good, warn, danger and accent, including null, become "neutral", so the chip
     * always gets a known class.
     */
    private static String sanitizeTone(String tone) {
        return switch (tone == null ? "" : tone.trim().toLowerCase()) {
            case "good", "warn", "danger", "accent" -> tone.trim().toLowerCase();
            default -> "neutral";
        };
    }

    /**
     * Null, blank or unparsable text gives null, which the callers treat as neutral. Surrounding
     * spaces are trimmed first, so " 2 " parses as 2.
     */
    private static Integer parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
