/*
 * Renders string table cells as coloured chip labels. badge wraps a tone resolver into a cell
 * factory, and the static tone functions map column values such as counts, yes/no flags or
 * Kubernetes statuses and types to a tone name. sanitizeTone limits whatever the resolver returns
 * to good, warn, danger, accent or neutral.
 */
package com.jalvezo.studio.view.modules.common;

import java.util.function.Function;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public final class BadgeCellFactories {

    private BadgeCellFactories() {}

    /**
     * Each cell reuses one Label. On update its style classes are replaced wholesale, so the
     * previous row's tone never lingers.
     */
    public static <T> Callback<TableColumn<T, String>, TableCell<T, String>> badge(Function<String, String> toneResolver) {
        return column -> new TableCell<>() {
            private final Label chip = new Label();

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows and blank values show nothing rather than an empty chip.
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
     * Non-numeric or zero counts are neutral, 1 or 2 are warn, and 3 and up are good. For example,
     * "2" gives warn and "5" gives good.
     */
    public static String countTone(String value) {
        Integer parsed = parseInt(value);
        if (parsed == null) return "neutral";
        if (parsed == 0) return "neutral";
        if (parsed < 3) return "warn";
        return "good";
    }

    /**
     * Reverse of countTone, for counts where fewer is better: 0 is good, 1 or 2 is warn, and 3 or
     * more is danger.
     */
    public static String inverseCountTone(String value) {
        Integer parsed = parseInt(value);
        if (parsed == null) return "neutral";
        if (parsed == 0) return "good";
        if (parsed < 3) return "warn";
        return "danger";
    }

    /**
     * Only "yes" or "true" count as yes; any other non-blank text is treated as no.
     */
    public static String yesNoTone(String value, boolean yesIsPositive) {
        if (value == null || value.isBlank()) return "neutral";
        boolean yes = "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
        if (yes) return yesIsPositive ? "good" : "warn";
        return yesIsPositive ? "neutral" : "good";
    }

    public static String nodeStatusTone(String value) {
        if (value == null || value.isBlank()) return "neutral";
        return switch (value.trim().toLowerCase()) {
            case "ready" -> "good";
            case "schedulingdisabled" -> "warn";
            case "notready" -> "danger";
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

    /**
     * Any non-blank type not listed, such as a custom secret type, falls to good.
     */
    public static String secretTypeTone(String value) {
        if (value == null || value.isBlank()) return "neutral";
        return switch (value.trim().toLowerCase()) {
            case "opaque" -> "neutral";
            case "kubernetes.io/service-account-token" -> "warn";
            case "kubernetes.io/tls", "kubernetes.io/dockerconfigjson" -> "accent";
            default -> "good";
        };
    }

    public static String clusterTypeTone(String value) {
        if (value == null || value.isBlank()) return "neutral";
        return switch (value.trim().toLowerCase()) {
            case "eks", "gke", "aks" -> "accent";
            case "kubeadm", "k3s" -> "good";
            default -> "neutral";
        };
    }

    /**
     * Null parses as an empty string, which throws and yields null, so callers treat null, blank
     * and non-numeric values alike.
     */
    private static Integer parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Unknown, null or blank tones all map to neutral, so the chip always gets a known tone class.
     */
    private static String sanitizeTone(String tone) {
        return switch (tone == null ? "" : tone.trim().toLowerCase()) {
            case "good", "warn", "danger", "accent" -> tone.trim().toLowerCase();
            default -> "neutral";
        };
    }
}
