/*
 * Shows details for one local cluster: a title, provider and status chips, and Overview and
 * Activity tabs. Each tab is a read-only text area, and all of them sit in one StackPane where
 * only the selected one is visible and managed. Callers set the name, chips and overview text and
 * append activity lines. clear() returns everything to the state the constructor leaves. Chip
 * style classes are derived from the chip text, so CSS can colour them by provider and status.
 */
package com.jalvezo.studio.view.modules.settings.clusters;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

public final class LocalClustersDetailsPane extends VBox {
    private final Label title = new Label("Local Cluster");
    private final HBox badgeRail = new HBox(8);
    private final Label providerChip = new Label();
    private final Label statusChip = new Label();
    private final HBox tabBar = new HBox(6);
    /**
     * Insertion order keeps the tab buttons in registration order.
     */
    private final Map<String, Button> tabs = new LinkedHashMap<>();
    private final StackPane content = new StackPane();
    private final TextArea overviewArea = new TextArea();
    private final TextArea activityArea = new TextArea();
    /**
     * Starts null, so the constructor's first selectTab call is not skipped as a repeat.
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
        // The chip row stays hidden and takes no layout space until setClusterMeta is called.
        resetClusterMeta();
        setupTextArea(overviewArea);
        setupTextArea(activityArea);
        // Order matters: selectTab shows content child 0 for "overview" and child 1 for any other
        // key, so the overview area must be registered first.
        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("activity", "Activity", "fas-stream", activityArea);
        VBox.setVgrow(content, Priority.ALWAYS);
        getChildren().addAll(title, badgeRail, tabBar, content);
        selectTab("overview");
    }

    public void setClusterName(String name) {
        // A null or blank name shows just "Local Cluster"; otherwise the name is appended after a
        // dash.
        title.setText(name == null || name.isBlank() ? "Local Cluster" : "Local Cluster — " + name);
    }

    public void showOverview(String overview) {
        overviewArea.setText(overview);
    }

    public void setClusterMeta(String providerText, String statusText) {
        setChip(providerChip, providerText, "cluster-provider-chip", providerVariant(providerText));
        setChip(statusChip, statusText, "cluster-status-chip", statusTone(statusText));
        badgeRail.setManaged(true);
        badgeRail.setVisible(true);
    }

    public void log(String message) {
        // Each message becomes one line; the area is never trimmed, so it grows until clear() is
        // called.
        activityArea.appendText(message + "\n");
    }

    public void clear() {
        setClusterName(null);
        resetClusterMeta();
        overviewArea.clear();
        activityArea.clear();
        // If Overview is already active, selectTab returns early and changes nothing.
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
        // Clearing also drops the labels' default style classes; setChip later replaces the list
        // with exactly a base and a tone class.
        providerChip.getStyleClass().clear();
        statusChip.getStyleClass().clear();
    }

    private void setChip(Label label, String text, String baseClass, String toneClass) {
        // Null or blank text is shown as "-".
        label.setText(text == null || text.isBlank() ? "-" : text);
        label.getStyleClass().setAll(baseClass, toneClass);
    }

    private String providerVariant(String provider) {
        // Matching is exact after trimming and lower-casing, so " Kind" maps to "provider-kind",
        // while unknown or null providers get "provider-neutral".
        return switch (provider == null ? "" : provider.trim().toLowerCase()) {
            case "kind" -> "provider-kind";
            case "minikube" -> "provider-minikube";
            case "microk8s" -> "provider-microk8s";
            case "k3d" -> "provider-k3d";
            default -> "provider-neutral";
        };
    }

    /**
     * Checks are substring matches in a fixed order, and the first match wins: "Running (2 nodes)"
     * gives "good", "Configured" gives "accent", "Stopped" gives "warn". Blank, "-" or unmatched
     * text gives "neutral".
     */
    private String statusTone(String status) {
        String normalized = status == null ? "" : status.trim().toLowerCase();
        if (normalized.isBlank() || "-".equals(normalized)) {
            return "neutral";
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

    private void registerTab(String key, String labelText, String iconLiteral, Node pane) {
        Button button = new Button(labelText, new FontIcon(iconLiteral));
        button.getStyleClass().add("details-tab-btn");
        button.setOnAction(e -> selectTab(key));
        tabs.put(key, button);
        tabBar.getChildren().add(button);

        // Every pane starts hidden and unmanaged; selectTab reveals exactly one.
        pane.setVisible(false);
        pane.setManaged(false);
        content.getChildren().add(pane);
        StackPane.setMargin(pane, new Insets(4));
    }

    private void selectTab(String key) {
        // Selecting the active tab again does nothing.
        if (key.equals(activeTab)) {
            return;
        }
        activeTab = key;
        // Toggles the "selected" pseudo-class so that only the chosen tab's button is styled as
        // active.
        tabs.forEach((tabKey, button) ->
                button.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), tabKey.equals(key)));
        for (Node child : content.getChildren()) {
            child.setVisible(false);
            child.setManaged(false);
        }
        Node active = content.getChildren().get("overview".equals(key) ? 0 : 1);
        active.setVisible(true);
        active.setManaged(true);
    }
}
