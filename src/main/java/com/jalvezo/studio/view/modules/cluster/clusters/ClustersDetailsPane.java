/*
 * Detail panel for the selected cluster, built on AbstractDetailsPane: a header title, a row of
 * four badge labels, and two read-only text tabs for the overview and the activity log. The
 * constructor puts the badge row into the inherited header, hides it, registers both tabs and
 * fills them with placeholder text. setClusterMeta shows the badges and picks a style class for
 * each from its text, log appends to the activity tab, and clear returns the panel to its initial
 * empty state.
 */
package com.jalvezo.studio.view.modules.cluster.clusters;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class ClustersDetailsPane extends AbstractDetailsPane {

    /**
     * Hidden and unmanaged until setClusterMeta, so it takes no layout space while no cluster is
     * shown.
     */
    private final HBox badgeRail = new HBox(8);
    private final Label sourceChip = new Label();
    private final Label providerChip = new Label();
    private final Label connectionChip = new Label();
    private final Label statusChip = new Label();

    private final TextArea overviewArea = readOnlyArea();
    private final TextArea activityArea = readOnlyArea();

    public ClustersDetailsPane() {
        eyebrow.setText("Cluster");
        title.setText("Select a cluster");

        badgeRail.getStyleClass().add("cluster-details-badge-row");
        badgeRail.getChildren().addAll(sourceChip, providerChip, connectionChip, statusChip);
        // Index 2 requires the inherited header to already hold at least two children.
        header.getChildren().add(2, badgeRail);
        resetClusterMeta();

        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("activity", "Activity", "fas-stream", activityArea);
        selectTab("overview");
        showEmptyState();
    }

    public void setClusterName(final String name) {
        // "dev" gives "Cluster — dev"; a null or blank name gives just "Cluster".
        title.setText(name == null || name.isBlank() ? "Cluster" : "Cluster — " + name);
    }

    public void showOverview(final String manifest) {
        overviewArea.setText(manifest == null ? "" : manifest);
    }

    public void setClusterMeta(final String source, final String provider, final String connection, final String status) {
        setChip(sourceChip, source, "cluster-status-chip", sourceTone(source));
        setChip(providerChip, provider, "cluster-provider-chip", providerVariant(provider));
        setChip(connectionChip, connection, "cluster-status-chip", connectionTone(connection));
        setChip(statusChip, status, "cluster-status-chip", statusTone(status));
        badgeRail.setManaged(true);
        badgeRail.setVisible(true);
    }

    /**
     * Blank lines are dropped; each kept line ends with the platform line separator.
     */
    public void log(final String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        activityArea.appendText(line + System.lineSeparator());
    }

    /**
     * The activity tab is reset to its placeholder text, so lines logged for the previous cluster
     * are discarded.
     */
    public void clear() {
        setClusterName(null);
        resetClusterMeta();
        showEmptyState();
        resetTabLoadState();
        selectTab("overview");
    }

    private TextArea readOnlyArea() {
        final var area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("details-text");
        // Lets each text area fill the height of its tab.
        VBox.setVgrow(area, Priority.ALWAYS);
        return area;
    }

    private void showEmptyState() {
        overviewArea.setText("""
                No cluster is selected.

                Choose a cluster row to inspect:
                - provider and runtime type
                - connection and status
                - node count, driver, and version
                - kube context association
                - runtime-specific notes for K3d, Minikube, kind, and MicroK8s
                """);
        activityArea.setText("""
                Cluster activity will appear here after you select a cluster.

                This panel records management actions such as:
                - start / stop / restart
                - scale
                - use context
                - delete / remove context
                """);
    }

    private void resetClusterMeta() {
        badgeRail.setManaged(false);
        badgeRail.setVisible(false);
        // Removes all classes, not just the tone; setChip restores both base and variant with
        // setAll.
        sourceChip.getStyleClass().clear();
        providerChip.getStyleClass().clear();
        connectionChip.getStyleClass().clear();
        statusChip.getStyleClass().clear();
    }

    private void setChip(final Label chip, final String text, final String baseStyle, final String variantStyle) {
        // Null or blank text shows "-".
        chip.setText(text == null || text.isBlank() ? "-" : text);
        chip.getStyleClass().setAll(baseStyle, variantStyle);
    }

    private String providerVariant(final String provider) {
        // Matching is trimmed and case-insensitive, so " Kind " gives "provider-kind"; "kubectl"
        // maps to the kubeconfig style.
        return switch (provider == null ? "" : provider.trim().toLowerCase()) {
            case "k3d" -> "provider-k3d";
            case "minikube" -> "provider-minikube";
            case "kind" -> "provider-kind";
            case "microk8s" -> "provider-microk8s";
            case "kubectl" -> "provider-kubeconfig";
            default -> "provider-neutral";
        };
    }

    private String sourceTone(final String source) {
        return switch (source == null ? "" : source.trim().toLowerCase()) {
            // Only "local" gets the accent tone; every other source, kubeconfig included, is
            // neutral.
            case "local" -> "accent";
            case "kubeconfig" -> "neutral";
            default -> "neutral";
        };
    }

    private String connectionTone(final String connection) {
        return switch (connection == null ? "" : connection.trim().toLowerCase()) {
            case "active" -> "good";
            case "connected" -> "accent";
            case "runtime only" -> "warn";
            default -> "neutral";
        };
    }

    private String statusTone(final String status) {
        final var normalized = status == null ? "" : status.trim().toLowerCase();
        if (normalized.isBlank() || "-".equals(normalized)) {
            return "neutral";
        }
        // The negative checks must come before the "ready" and "connected" checks because matching
        // uses contains: "NotReady" becomes "notready" and gives warn, while "Running" gives good.
        if (normalized.contains("not ready") || normalized.contains("notready") || normalized.contains("disconnected")) {
            return "warn";
        }
        if (normalized.contains("running") || normalized.contains("ready") || normalized.contains("connected")) {
            return "good";
        }
        if (normalized.contains("available") || normalized.contains("configured")) {
            return "accent";
        }
        // "stopped" is only reached when no earlier word matched, so "Stopped" gives warn.
        if (normalized.contains("stopped")) {
            return "warn";
        }
        return "neutral";
    }
}
