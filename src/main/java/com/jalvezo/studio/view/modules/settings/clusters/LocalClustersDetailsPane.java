/*
 * Shows one local cluster: a title with its name, provider and status chips styled according to
 * their values, and two read-only text areas switched by tab buttons. Callers set the name, meta
 * and overview text, and append activity lines. clear restores the empty state and returns to the
 * overview tab. Tab switching depends on the order in which the bodies are added to the content
 * stack.
 */
package com.jalvezo.studio.view.modules.settings.clusters;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Detail pane for a local cluster.
 *
 * <p>The overview and activity views are switched by tab buttons. Badge chips show the
 * provider and status labels at the top of the pane.
 */
public final class LocalClustersDetailsPane extends VBox {

    private final Label title = new Label("Local Cluster");

    /**
     * Hidden and unmanaged until setClusterMeta, so it takes no layout space while no cluster is
     * shown.
     */
    private final HBox badgeRail = new HBox(8);
    private final Label providerChip = new Label();
    private final Label statusChip   = new Label();
    private final HBox tabBar        = new HBox(6);
    /**
     * An insertion-ordered map from tab id to its button, used to set the selected pseudo-class.
     */
    private final Map<String, Button> tabs = new LinkedHashMap<>();

    private final StackPane content = new StackPane();
    private final TextArea overviewArea = new TextArea();
    private final TextArea activityArea = new TextArea();

    /**
     * Null until the constructor's first selectTab, which is why that call is not skipped.
     */
    private String activeTab;

    public LocalClustersDetailsPane() {
        getStyleClass().add("details-pane");
        setSpacing(10);
        setPadding(new Insets(0));

        badgeRail.getStyleClass().add("cluster-details-badge-row");
        title.getStyleClass().add("details-title");
        tabBar.getStyleClass().add("details-tab-bar");

        badgeRail.getChildren().addAll(providerChip, statusChip);
        resetClusterMeta();

        setupTextArea(overviewArea);
        setupTextArea(activityArea);

        // Registration order matters: selectTab maps "overview" to content child 0 and every other
        // id to child 1.
        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("activity", "Activity", "fas-stream", activityArea);

        VBox.setVgrow(content, Priority.ALWAYS);

        getChildren().addAll(title, badgeRail, tabBar, content);
        selectTab("overview");
    }

    public void setClusterName(String n) {
        // A null or blank name resets the plain title.
        title.setText((n != null && !n.isBlank()) ? "Local Cluster — " + n : "Local Cluster");
    }

    public void showOverview(String t) { overviewArea.setText(t); }

    public void setClusterMeta(String provider, String status) {
        setChip(providerChip, provider, "cluster-provider-chip", providerVariant(provider));
        setChip(statusChip, status, "cluster-status-chip", statusTone(status));
        badgeRail.setManaged(true);
        badgeRail.setVisible(true);
    }

    /**
     * Appends with a newline, so each call adds one line; text accumulates until clear.
     */
    public void log(String m) { activityArea.appendText(m + "\n"); }

    public void clear() {
        setClusterName(null);
        resetClusterMeta();
        overviewArea.clear();
        activityArea.clear();
        // Has no effect if the overview tab is already active.
        selectTab("overview");
    }

    private void setupTextArea(TextArea area) {
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("details-text");
        VBox.setVgrow(area, Priority.ALWAYS);
    }

    private void resetClusterMeta() {
        badgeRail.setManaged(false);
        badgeRail.setVisible(false);
        // Clearing all style classes also drops each chip's base class, so the chip is unstyled
        // until setChip sets both again.
        providerChip.getStyleClass().clear();
        statusChip.getStyleClass().clear();
    }

    private void setChip(Label chip, String raw, String baseStyle, String variant) {
        // A null or blank value shows "-", which statusTone maps to neutral.
        String value = (raw == null || raw.isBlank()) ? "-" : raw;
        chip.setText(value);
        chip.getStyleClass().setAll(baseStyle, variant);
    }

    private String providerVariant(String provider) {
        // Matching ignores case and surrounding spaces, so " Kind " gives provider-kind; an
        // unknown or null provider gives provider-neutral.
        String normalized = provider == null ? "" : provider.trim().toLowerCase();
        return switch (normalized) {
            case "k3d" -> "provider-k3d";
            case "minikube" -> "provider-minikube";
            case "kind" -> "provider-kind";
            case "microk8s" -> "provider-microk8s";
            default -> "provider-neutral";
        };
    }

    private String statusTone(String status) {
        String normalized = status == null ? "" : status.trim().toLowerCase();
        if (normalized.isBlank() || "-".equals(normalized)) {
            return "neutral";
        }
        // Checks run in order and the first hit wins, so "Configured, running" is good rather than
        // accent.
        if (normalized.contains("not ready") || normalized.contains("notready") || normalized.contains("disconnected")) {
            return "warn";
        }
        if (normalized.contains("running") || normalized.contains("ready") || normalized.contains("connected")) {
            return "good";
        }
        if (normalized.contains("available") || normalized.contains("configured")) {
            return "accent";
        }
        if (normalized.contains("stopped") || normalized.contains("runtime only")) {
            return "warn";
        }
        return "neutral";
    }

    private void registerTab(String id, String label, String icon, Node body) {
        FontIcon fi = new FontIcon(icon);
        fi.setMouseTransparent(true);
        Button btn = new Button(label, fi);
        btn.setCursor(Cursor.HAND);
        btn.setFocusTraversable(false);
        btn.getStyleClass().add("details-tab-btn");
        btn.setOnAction(_ -> selectTab(id));
        tabs.put(id, btn);
        tabBar.getChildren().add(btn);

        // Bodies start hidden and unmanaged; selectTab reveals exactly one.
        body.setVisible(false);
        body.setManaged(false);
        content.getChildren().add(body);
        StackPane.setMargin(body, new Insets(4));
    }

    private void selectTab(String id) {
        // Reselecting the active tab returns early, skipping the pseudo-class and visibility
        // updates.
        if (id.equals(activeTab)) return;
        activeTab = id;
        tabs.forEach((key, btn) -> btn.pseudoClassStateChanged(
                PseudoClass.getPseudoClass("selected"), key.equals(id)));
        for (Node c : content.getChildren()) {
            c.setVisible(false);
            c.setManaged(false);
        }
        // Picks the body by position rather than through the map, relying on the registration
        // order above.
        Node active = content.getChildren().get("overview".equals(id) ? 0 : 1);
        active.setVisible(true);
        active.setManaged(true);
    }
}
