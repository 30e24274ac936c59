/*
 * Builds the empty-state screen shown when no cluster exists: a vertical stack of three rows. The
 * top row pairs hero copy and the call-to-action button with a fixed-width visual card; the next
 * two rows hold three highlight cards and three numbered step cards. Each piece comes from a small
 * private factory that sets text, wrapping and a style class, so its look comes from stylesheet
 * rules keyed on those class names. The one interactive element is the button, which runs the
 * callback passed to the constructor.
 */
package com.jalvezo.studio.modules.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

public final class NoClusterConfiguredView extends VBox {

    /**
     * onCreateCluster may be null; the button is still shown, but clicking it then does nothing.
     * All three rows are built first and added once at the end, so the view is complete when
     * construction returns.
     */
    public NoClusterConfiguredView(Runnable onCreateCluster) {
        setAlignment(Pos.TOP_LEFT);
        setSpacing(18);
        setPadding(new Insets(24));
        setFillWidth(true);
        setMaxWidth(Double.MAX_VALUE);
        getStyleClass().add("no-cluster-root");
        // Caching renders the view to a bitmap, and CacheHint.SPEED lets JavaFX reuse that bitmap
        // during transforms at some cost in quality, which fits a mostly static screen.
        setCache(true);
        setCacheHint(CacheHint.SPEED);

        // Only the hero body is set to grow horizontally, while the visual card is pinned at 340
        // pixels, so any extra window width goes to the hero text column.
        HBox heroRow = new HBox(22, buildHero(onCreateCluster), buildVisualCard());
        heroRow.setAlignment(Pos.TOP_LEFT);
        heroRow.getStyleClass().add("no-cluster-hero");

        // Each highlight card sets its horizontal grow to ALWAYS, so the row's spare width is
        // shared among all three cards instead of leaving a gap at the right.
        HBox highlightRow = new HBox(
                14,
                highlightCard("Docker stays active", "Containers, images, networks, and volumes are already available."),
                highlightCard("Kubernetes on demand", "Create K3d, Minikube, kind, or MicroK8s only when you actually need a cluster."),
                highlightCard("One control surface", "Dashboards, runtime, AI, and terminal stay in the same workspace."));
        highlightRow.getStyleClass().add("no-cluster-proof-strip");

        HBox journeyRow = new HBox(
                14,
                stepCard(
                        "1",
                        "Choose engine",
                        "Start with K3d or kind for Docker-native work, Minikube for a compact profile, or MicroK8s on Linux."),
                stepCard("2", "Apply defaults", "Use the recommended sizing and ports for this machine."),
                stepCard("3", "Open dashboards", "Move straight into workloads, networking, configs, and runtime views."));
        journeyRow.getStyleClass().add("no-cluster-journey-strip");

        getChildren().addAll(heroRow, highlightRow, journeyRow);
    }

    /**
     * Children are stacked top to bottom in the order eyebrow, title, subtitle, button, badges,
     * footer, 14 pixels apart.
     */
    private VBox buildHero(Runnable onCreateCluster) {
        VBox body = new VBox(14);
        body.getStyleClass().add("no-cluster-copy");
        HBox.setHgrow(body, Priority.ALWAYS);

        Label eyebrow = new Label("Kubernetes workspace");
        eyebrow.getStyleClass().add("no-cluster-eyebrow");

        Label title = new Label("Create your first cluster to unlock the Kubernetes workspace");
        title.getStyleClass().add("no-cluster-title");
        title.setWrapText(true);

        Label subtitle = new Label("JalveZo Studio keeps Docker available immediately and activates Kubernetes dashboards, workloads, and cluster operations as soon as a local cluster is configured.");
        subtitle.getStyleClass().add("no-cluster-subtitle");
        subtitle.setWrapText(true);
        // Capping the subtitle at 620 pixels makes it wrap into shorter lines even when the hero
        // column is much wider.
        subtitle.setMaxWidth(620);

        Button createCluster = new Button("Create first server");
        createCluster.getStyleClass().add("no-cluster-primary-btn");
        FontIcon arrowIcon = new FontIcon("fas-arrow-right");
        arrowIcon.getStyleClass().add("no-cluster-primary-btn-icon");
        createCluster.setGraphic(arrowIcon);
        createCluster.setGraphicTextGap(12);
        // RIGHT puts the arrow icon after the button text, 12 pixels away, rather than the default
        // left-hand position.
        createCluster.setContentDisplay(ContentDisplay.RIGHT);
        // The null check happens at click time against the captured constructor argument, so a
        // missing callback turns the button into a no-op instead of an error.
        createCluster.setOnAction(event -> {
            if (onCreateCluster != null) {
                onCreateCluster.run();
            }
        });

        HBox badges = new HBox(
                10,
                badge("K3d"),
                badge("Minikube"),
                badge("kind"),
                badge("MicroK8s"),
                badge("Docker-aware"),
                badge("Dashboards ready"));
        badges.getStyleClass().add("no-cluster-badge-row");

        Label footer = new Label("Until the first cluster exists, Kubernetes pages stay in guided setup mode while container tooling remains available.");
        footer.getStyleClass().add("no-cluster-note");
        footer.setWrapText(true);

        body.getChildren().addAll(eyebrow, title, subtitle, createCluster, badges, footer);
        return body;
    }

    /**
     * Setting min, pref and max width all to 340 keeps the parent HBox from shrinking or
     * stretching this card; the minimum height of 260 keeps it from collapsing vertically.
     */
    private StackPane buildVisualCard() {
        StackPane root = new StackPane();
        root.getStyleClass().add("no-cluster-visual-stage");
        root.setMinWidth(340);
        root.setPrefWidth(340);
        root.setMaxWidth(340);
        root.setMinHeight(260);

        VBox main = new VBox(12);
        main.getStyleClass().add("no-cluster-main-card");

        Label mainTag = new Label("JalveZo Studio");
        mainTag.getStyleClass().add("no-cluster-main-tag");

        Label mainTitle = new Label("Local platform setup without context switching");
        mainTitle.getStyleClass().add("no-cluster-main-title");
        mainTitle.setWrapText(true);

        Label mainText = new Label("Create the cluster once, then move into workloads, networking, configs, Docker runtime, AI, and terminal execution from one shell.");
        mainText.getStyleClass().add("no-cluster-main-text");
        mainText.setWrapText(true);

        // Three check-mark rows stacked 8 pixels apart make up the card's bottom section.
        VBox dockerLine = new VBox(
                8,
                visualLine("Docker runtime available now"),
                visualLine("kubectl checked at startup"),
                visualLine("Cluster engines installed only when needed"));

        main.getChildren().addAll(mainTag, mainTitle, mainText, dockerLine);
        root.getChildren().add(main);

        return root;
    }

    /**
     * CENTER_LEFT vertically centers the icon against the label text while keeping the row
     * left-aligned.
     */
    private HBox visualLine(String text) {
        FontIcon icon = new FontIcon("fas-check-circle");
        icon.getStyleClass().add("no-cluster-stage-icon");
        Label label = new Label(text);
        label.getStyleClass().add("no-cluster-stage-card-text");
        HBox row = new HBox(10, icon, label);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private VBox highlightCard(String title, String text) {
        VBox card = new VBox(8);
        card.getStyleClass().add("no-cluster-proof-card");
        HBox.setHgrow(card, Priority.ALWAYS);
        card.setMaxWidth(Double.MAX_VALUE);
        Label heading = new Label(title);
        heading.getStyleClass().add("no-cluster-proof-title");
        heading.setWrapText(true);
        Label body = new Label(text);
        body.getStyleClass().add("no-cluster-proof-text");
        body.setWrapText(true);
        card.getChildren().addAll(heading, body);
        return card;
    }

    /**
     * Built like a highlight card, but with the step string shown as its own label above the
     * heading; the number is passed in as text and not computed here.
     */
    private VBox stepCard(String step, String title, String text) {
        VBox card = new VBox(10);
        card.getStyleClass().add("no-cluster-journey-card");
        HBox.setHgrow(card, Priority.ALWAYS);
        card.setMaxWidth(Double.MAX_VALUE);
        Label stepLabel = new Label(step);
        stepLabel.getStyleClass().add("no-cluster-step");
        Label heading = new Label(title);
        heading.getStyleClass().add("no-cluster-card-title");
        heading.setWrapText(true);
        Label body = new Label(text);
        body.getStyleClass().add("no-cluster-card-text");
        body.setWrapText(true);
        card.getChildren().addAll(stepLabel, heading, body);
        return card;
    }

    private Label badge(String text) {
        Label badge = new Label(text);
        badge.getStyleClass().add("no-cluster-badge");
        return badge;
    }
}
