/*
 * Builds a sidebar from the sections, groups and bottom actions that ShellNavigation supplies, and
 * keeps one highlighted button, one highlighted section and one expanded group in line with the
 * current route. Each button made by navButton is stored by route, and addSection records which
 * section pane and group pane each route belongs to. Button clicks, group-row clicks and select
 * all resolve highlights through those maps via activateSectionForRoute. Clicks also call the
 * onNavigate callback, while select only updates the highlight and never calls onNavigate, so the
 * two cannot loop into each other. setKubernetesAvailable removes or restores the Kubernetes
 * section and shows a pulsing create-cluster button while it is absent, and playBrandLoadWave runs
 * a one-shot wave over the brand accent line.
 */
package com.jalvezo.studio.view.layout;

import com.jalvezo.studio.view.util.UiPerformanceProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Renders the shell sidebar using shared navigation metadata and keeps the
 * active route in sync with the desktop shell content region.
 */
public final class SideNav {

    /**
     * The node handed out by getNode; its center holds the scroll pane that wraps all sidebar
     * content.
     */
    private final BorderPane root = new BorderPane();
    /**
     * Stacks header, home entry, accordion and bottom actions, 12px apart, in the order the
     * constructor adds them.
     */
    private final VBox content = new VBox(12);
    /**
     * Holds one pane per section; as an Accordion it keeps at most one section expanded, and the
     * Kubernetes pane is removed from and put back into it at runtime.
     */
    private final Accordion accordion = new Accordion();
    private Button homeButton;
    private Label brandTitlePrimary;
    private Label brandTitleSecondary;
    private Label brandSubtitle;
    private Region brandAccentStrong;
    private Region brandAccentSoft;
    private Region brandAccentWave;
    private StackPane brandAccentLine;
    /**
     * The wave currently playing, or null when idle; replaced on each play and cleared by
     * resetBrandWaveState.
     */
    private ParallelTransition brandWaveAnimation;

    /**
     * Filled by every navButton call, including Home and the create-cluster button; if two items
     * share a route, the later button replaces the earlier one here.
     */
    private final Map<String, Button> routeButtons = new HashMap<>();
    /**
     * Route to owning section pane, covering section dashboards, group dashboards and group
     * resource items.
     */
    private final Map<String, TitledPane> routeSectionPane = new HashMap<>();
    /**
     * Only routes that live inside a group; many routes point at the same group pane.
     */
    private final Map<String, TitledPane> routeGroupPane = new HashMap<>();
    /**
     * Keyed by section title and kept even while the Kubernetes pane is out of the accordion, so
     * highlight clearing still reaches it.
     */
    private final Map<String, TitledPane> sectionPanes = new HashMap<>();
    private TitledPane kubernetesSectionPane;
    /**
     * Accordion position of the Kubernetes pane when first added; stays -1 and
     * kubernetesSectionPane stays null if no section has that title, which makes
     * setKubernetesAvailable a no-op.
     */
    private int kubernetesSectionIndex = -1;
    private Button createClusterActionButton;
    private SequentialTransition createClusterCtaAnimation;
    /**
     * Starts true to match the built state: Kubernetes pane present and create-cluster button
     * hidden.
     */
    private boolean kubernetesAvailable = true;

    /**
     * The single button carrying the "selected" style class, kept so the class can be removed when
     * another is chosen.
     */
    private Button selectedButton;
    /**
     * No-op default so every accept call works before setOnNavigate is used.
     */
    private Consumer<String> onNavigate = route -> {
    };

    /**
     * Builds the sidebar structure, navigation buttons, and accordion sections
     * without yet attaching it to the runtime shell.
     */
    public SideNav() {
        root.getStyleClass().add("sidebar");
        root.setId("sidebarNode");
        root.setPrefWidth(280);

        content.getStyleClass().add("sidebar-content");
        content.setPadding(new Insets(12));
        // buildHeader must run here because it fills the brand fields that playBrandLoadWave and
        // resetBrandWaveState read; buildSections and buildBottomActions likewise set the
        // Kubernetes pane and create-cluster button fields.
        content.getChildren().addAll(
                buildHeader(),
                buildHomeEntry(),
                buildSections(),
                buildBottomActions());

        var scrollPane = new ScrollPane(content);
        // Content follows the sidebar width with no horizontal bar; only vertical scrolling
        // appears when expanded sections outgrow the height.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.getStyleClass().add("sidebar-scroll");
        scrollPane.setStyle("-fx-background-color: transparent;");
        content.setStyle("-fx-background-color: transparent;");

        root.setCenter(scrollPane);
    }

    /**
     * Returns the sidebar JavaFX node for attachment to the shell.
     */
    public Node getNode() {
        return root;
    }

    /**
     * Registers a callback fired when a navigation route is activated.
     *
     * @param consumer callback that receives the selected route key.
     */
    public void setOnNavigate(Consumer<String> consumer) {
        // A null consumer becomes a no-op so later accept calls never hit null.
        this.onNavigate = consumer != null ? consumer : route -> {
        };
    }

    /**
     * Shows or hides the Kubernetes navigation section at runtime, and toggles
     * the create-cluster action accordingly.
     *
     * @param available {@code true} when a Kubernetes cluster is accessible.
     */
    public void setKubernetesAvailable(boolean available) {
        // Returning when the value is unchanged keeps repeated calls from restarting the
        // create-cluster animation or reinserting the pane.
        if (kubernetesSectionPane == null || kubernetesAvailable == available) {
            return;
        }
        kubernetesAvailable = available;
        // All highlights are cleared and sections collapsed because the selected button may sit
        // inside the pane about to be removed.
        if (!available) {
            clearButtonSelection();
            clearSectionHighlight();
            clearGroupHighlight();
            accordion.setExpandedPane(null);
        }
        if (createClusterActionButton != null) {
            // The button is shown exactly when the section is hidden; managed follows visible so a
            // hidden button takes no space. Visibility is set before playing because
            // playCreateClusterCtaAnimation returns early for an invisible button.
            createClusterActionButton.setManaged(!available);
            createClusterActionButton.setVisible(!available);
            if (available) {
                stopCreateClusterCtaAnimation();
            } else {
                playCreateClusterCtaAnimation();
            }
        }
        if (available) {
            if (!accordion.getPanes().contains(kubernetesSectionPane)) {
                // An index equal to the size appends at the end; if the stored index is 2 but only
                // one pane remains, the size check fails and the pane goes in at 0.
                int insertAt = kubernetesSectionIndex >= 0 && kubernetesSectionIndex <= accordion.getPanes().size()
                        ? kubernetesSectionIndex : 0;
                accordion.getPanes().add(insertAt, kubernetesSectionPane);
            }
        } else {
            accordion.getPanes().remove(kubernetesSectionPane);
        }
    }

    /**
     * Synchronizes the selection highlight and expanded section with the shell
     * route currently shown in the workspace.
     *
     * @param route current shell route key.
     */
    public void select(String route) {
        // Home highlights its own button and leaves every section and group unhighlighted with the
        // accordion collapsed.
        if ("Home".equals(route)) {
            if (homeButton != null) {
                selectButton(homeButton);
            } else {
                clearButtonSelection();
            }
            clearSectionHighlight();
            clearGroupHighlight();
            accordion.setExpandedPane(null);
            return;
        }
        // The create-cluster route is highlighted only while its button is visible, that is while
        // Kubernetes is unavailable; this branch leaves group highlights as they were.
        if ("NoClusterConfigured".equals(route)) {
            var button = routeButtons.get(route);
            if (button != null && button.isVisible()) {
                selectButton(button);
            } else {
                clearButtonSelection();
            }
            clearSectionHighlight();
            accordion.setExpandedPane(null);
            return;
        }
        // Group dashboard routes have no button, so selection is cleared here while the lookup
        // below still activates their section and group.
        var button = routeButtons.get(route);
        if (button != null) {
            selectButton(button);
        } else {
            clearButtonSelection();
        }
        // A route known to neither map only clears the section highlight; group highlights and the
        // expanded pane stay unchanged.
        if (routeSectionPane.containsKey(route) || routeGroupPane.containsKey(route)) {
            activateSectionForRoute(route);
        } else {
            clearSectionHighlight();
        }
    }

    /**
     * Plays a subtle one-shot wave over the sidebar brand accent line, then
     * restores the resting state of the accent and brand labels.
     *
     * @param duration total animation duration.
     */
    public void playBrandLoadWave(Duration duration) {
        // With reduced motion the brand is put straight into its resting state; this check comes
        // before the duration and field checks.
        if (UiPerformanceProfile.reduceMotion()) {
            resetBrandWaveState();
            return;
        }
        // A null duration falls back to 4.2 seconds, the value used in the worked numbers below.
        var safeDuration = duration == null ? Duration.seconds(4.2) : duration;
        if (brandAccentLine == null || brandAccentWave == null) {
            return;
        }
        if (brandWaveAnimation != null) {
            brandWaveAnimation.stop();
        }
        // The fallbacks apply only without the regions; buildHeader fixes them at 84 and 144.
        double strongWidth = brandAccentStrong != null ? brandAccentStrong.getPrefWidth() : 94;
        double softWidth = brandAccentSoft != null ? brandAccentSoft.getPrefWidth() : 162;
        // With the built widths, travel is at least 84 + 144 = 228 and the wave width is max(164,
        // 168) = 168.
        double travelDistance = Math.max(brandAccentLine.getWidth(), strongWidth + softWidth);
        double waveWidth = Math.max(brandAccentWave.getPrefWidth(), 168);

        brandAccentWave.setVisible(true);
        brandAccentWave.setOpacity(0.96);
        // The wave starts one full wave width left of the line so it enters from outside.
        brandAccentWave.setTranslateX(-waveWidth);

        // With 4.2 s the sweep lasts 0.44 × 4.2 = 1.848 s; if the line is 228 wide it ends at 228
        // − 16.8 = 211.2, leaving 10% of the wave past the right edge.
        var waveTransition = new TranslateTransition(safeDuration.multiply(0.44), brandAccentWave);
        waveTransition.setFromX(-waveWidth);
        waveTransition.setToX(travelDistance - (waveWidth * 0.1));
        waveTransition.setInterpolator(Interpolator.EASE_BOTH);

        // Each label fades from a lower opacity to 1.0 and back, staggered by 0, 0.04 and 0.08 of
        // the duration (0, 0.168 and 0.336 s at 4.2 s).
        var pulseTitle = createDelayedBrandPulse(
                brandTitlePrimary,
                Duration.ZERO,
                safeDuration.multiply(0.26),
                0.74,
                1.0);

        var pulseSecondaryTitle = createDelayedBrandPulse(
                brandTitleSecondary,
                safeDuration.multiply(0.04),
                safeDuration.multiply(0.28),
                0.78,
                1.0);

        var pulseSubtitle = createDelayedBrandPulse(
                brandSubtitle,
                safeDuration.multiply(0.08),
                safeDuration.multiply(0.26),
                0.82,
                1.0);

        // With 4.2 s the group starts 0.252 s in; title ends at 0.252 + 2.184 = 2.436 s, secondary
        // title and subtitle both at 2.772 s, so the whole animation finishes after about 2.772 s,
        // outlasting the 1.848 s sweep.
        var pulseBrand = new ParallelTransition(pulseTitle, pulseSecondaryTitle, pulseSubtitle);
        pulseBrand.setDelay(safeDuration.multiply(0.06));

        brandWaveAnimation = new ParallelTransition(waveTransition, pulseBrand);
        // Auto-reversed pulses end back at their lower opacity, so the finish handler restores
        // full opacity and hides the wave.
        brandWaveAnimation.setOnFinished(event -> resetBrandWaveState());
        brandWaveAnimation.playFromStart();
    }

    private Node buildHeader() {
        var mark = buildBrandMark();
        mark.getStyleClass().add("sidebar-brand-badge");

        brandTitlePrimary = new Label("JalveZo");
        brandTitlePrimary.getStyleClass().add("sidebar-title");
        brandTitlePrimary.getStyleClass().add("sidebar-brand-title");
        brandTitlePrimary.getStyleClass().add("sidebar-brand-title-primary");

        brandTitleSecondary = new Label("Studio");
        brandTitleSecondary.getStyleClass().add("sidebar-brand-title-secondary");

        var betaBadge = new Label("BETA");
        // The inline style takes precedence over stylesheet rules for this badge.
        betaBadge.setStyle("""
                -fx-background-color: linear-gradient(to bottom, #eef4ff, #dfeafe);
                -fx-border-color: #c8daf8;
                -fx-border-width: 1;
                -fx-background-radius: 999;
                -fx-border-radius: 999;
                -fx-padding: 3 8 3 8;
                -fx-text-fill: #2457a6;
                -fx-font-size: 9px;
                -fx-font-weight: 900;
                -fx-letter-spacing: 0.8px;
                """);

        var title = new HBox(6, brandTitlePrimary, brandTitleSecondary, betaBadge);
        title.setAlignment(Pos.CENTER_LEFT);
        title.getStyleClass().add("sidebar-brand-wordmark");

        brandSubtitle = new Label("Cloud operations platform");
        brandSubtitle.getStyleClass().add("sidebar-brand-subtitle");

        brandAccentStrong = new Region();
        brandAccentStrong.getStyleClass().addAll("sidebar-brand-accent", "sidebar-brand-accent-strong");
        // Min, pref and max are pinned to the same values so layout can neither stretch nor shrink
        // the 3px bar.
        brandAccentStrong.setMinWidth(84);
        brandAccentStrong.setPrefWidth(84);
        brandAccentStrong.setMaxWidth(84);
        brandAccentStrong.setMinHeight(3);
        brandAccentStrong.setPrefHeight(3);
        brandAccentStrong.setMaxHeight(3);

        brandAccentSoft = new Region();
        brandAccentSoft.getStyleClass().addAll("sidebar-brand-accent", "sidebar-brand-accent-soft");
        brandAccentSoft.setMinWidth(144);
        brandAccentSoft.setPrefWidth(144);
        brandAccentSoft.setMaxWidth(144);
        brandAccentSoft.setMinHeight(3);
        brandAccentSoft.setPrefHeight(3);
        brandAccentSoft.setMaxHeight(3);
        // Hgrow asks for extra width, but the 144 max width caps any growth.
        HBox.setHgrow(brandAccentSoft, Priority.ALWAYS);

        var brandAccentTrack = new HBox(0, brandAccentStrong, brandAccentSoft);
        brandAccentTrack.setAlignment(Pos.TOP_LEFT);
        brandAccentTrack.getStyleClass().add("sidebar-brand-accent-track");

        brandAccentWave = new Region();
        brandAccentWave.getStyleClass().addAll("sidebar-brand-accent", "sidebar-brand-accent-wave");
        // Unmanaged, the wave is left out of the StackPane's size calculation and moves only
        // through translateX; hidden until a wave plays.
        brandAccentWave.setManaged(false);
        brandAccentWave.setVisible(false);
        brandAccentWave.setMinWidth(164);
        brandAccentWave.setPrefWidth(164);
        brandAccentWave.setMaxWidth(164);
        brandAccentWave.setMinHeight(3);
        brandAccentWave.setPrefHeight(3);
        brandAccentWave.setMaxHeight(3);

        // Track and wave overlap at the top-left, so a wave at translateX 0 lines up with the
        // start of the track.
        brandAccentLine = new StackPane(brandAccentTrack, brandAccentWave);
        brandAccentLine.setAlignment(Pos.TOP_LEFT);
        brandAccentLine.getStyleClass().add("sidebar-brand-accent-line");
        // Translation shifts the accent upward without changing the layout space it reserves.
        brandAccentLine.setTranslateY(-3.5);
        StackPane.setAlignment(brandAccentTrack, Pos.TOP_LEFT);
        StackPane.setAlignment(brandAccentWave, Pos.TOP_LEFT);

        var titleBox = new VBox(2, title, brandSubtitle);
        titleBox.getStyleClass().add("sidebar-brand-copy");

        var brandRow = new HBox(12, mark, titleBox);
        brandRow.setAlignment(Pos.CENTER);
        brandRow.getStyleClass().add("sidebar-brand-row");

        var accentWrap = new HBox(brandAccentLine);
        accentWrap.setAlignment(Pos.TOP_CENTER);
        accentWrap.getStyleClass().add("sidebar-brand-accent-wrap");
        accentWrap.setTranslateY(-2.5);

        var headerShell = new BorderPane();
        headerShell.setCenter(brandRow);
        headerShell.setBottom(accentWrap);
        BorderPane.setAlignment(brandRow, Pos.CENTER);
        BorderPane.setAlignment(accentWrap, Pos.TOP_CENTER);
        headerShell.getStyleClass().add("sidebar-brand-shell");

        var header = new VBox(headerShell);

        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("sidebar-header");
        return header;
    }

    /**
     * A fixed-size mark built from layered shapes: the StackPane centers each child, paints later
     * children on top, and each translate offsets a layer from center.
     */
    private StackPane buildBrandMark() {
        var baseTile = new Rectangle(28, 28);
        baseTile.setArcWidth(12);
        baseTile.setArcHeight(12);
        baseTile.setFill(Color.web("#102f4d"));

        var panelShadow = new Rectangle(21.5, 21.5);
        panelShadow.setArcWidth(9);
        panelShadow.setArcHeight(9);
        panelShadow.setFill(Color.web("rgba(8,22,38,0.12)"));
        panelShadow.setTranslateX(0.35);
        panelShadow.setTranslateY(0.7);

        var panelFill = new Rectangle(21.5, 21.5);
        panelFill.setArcWidth(9);
        panelFill.setArcHeight(9);
        panelFill.setFill(Color.web("#2f6794"));

        var centerHighlight = new Rectangle(21.5, 7.6);
        centerHighlight.setArcWidth(9);
        centerHighlight.setArcHeight(9);
        centerHighlight.setFill(Color.web("rgba(255,255,255,0.10)"));
        centerHighlight.setTranslateY(-6.7);

        var baseTileOutline = new Rectangle(21.5, 21.5);
        baseTileOutline.setArcWidth(9);
        baseTileOutline.setArcHeight(9);
        baseTileOutline.setFill(Color.TRANSPARENT);
        baseTileOutline.setStroke(Color.web("rgba(255,255,255,0.14)"));
        baseTileOutline.setStrokeWidth(0.8);

        var logoMark = new SVGPath();
        logoMark.setContent("M0 0 H5 V30 H0 Z");
        logoMark.setFill(Color.WHITE);
        logoMark.setScaleX(0.255);
        logoMark.setScaleY(0.255);
        logoMark.setTranslateX(-3.7);
        logoMark.setTranslateY(0.15);

        var logoChevron = new SVGPath();
        logoChevron.setContent("M0 0 H4.5 V30 H0 Z M4.5 15 L18 0 H24 L11.5 15 L24 30 H18 L4.5 15 Z");
        logoChevron.setFill(Color.web("#d8ebfb"));
        logoChevron.setScaleX(0.225);
        logoChevron.setScaleY(0.225);
        logoChevron.setTranslateX(2.0);
        logoChevron.setTranslateY(0.15);

        var glossStroke = new Rectangle(1.55, 9.8);
        glossStroke.setArcWidth(1.55);
        glossStroke.setArcHeight(1.55);
        glossStroke.setFill(Color.web("#edf6fd"));
        glossStroke.setTranslateX(-0.85);
        glossStroke.setTranslateY(0.3);

        var dot = new Circle(1.0, Color.web("#f6fbff"));
        dot.setTranslateX(5.3);
        dot.setTranslateY(-5.5);

        var mark = new StackPane(
                baseTile,
                panelShadow,
                panelFill,
                centerHighlight,
                baseTileOutline,
                logoMark,
                logoChevron,
                glossStroke,
                dot);

        mark.getStyleClass().add("sidebar-brand-mark");
        return mark;
    }

    /**
     * Two auto-reversed cycles run from → to → from, so the fade lasts twice the duration and
     * leaves the node at fromOpacity.
     */
    private FadeTransition createBrandPulse(Node target,
                                            Duration duration,
                                            double fromOpacity,
                                            double toOpacity) {
        var pulse = new FadeTransition(duration, target);
        pulse.setFromValue(fromOpacity);
        pulse.setToValue(toOpacity);
        pulse.setInterpolator(Interpolator.EASE_BOTH);
        pulse.setCycleCount(2);
        pulse.setAutoReverse(true);
        return pulse;
    }

    /**
     * Total time is delay plus twice the duration, e.g. 0.168 + 2 × 1.176 = 2.52 s for the
     * secondary title at 4.2 s.
     */
    private SequentialTransition createDelayedBrandPulse(Node target,
                                                         Duration delay,
                                                         Duration duration,
                                                         double fromOpacity,
                                                         double toOpacity) {
        return new SequentialTransition(
                new PauseTransition(delay),
                createBrandPulse(target, duration, fromOpacity, toOpacity));
    }

    /**
     * Also the wave's finish handler; nulling the field marks that no wave is running.
     */
    private void resetBrandWaveState() {
        if (brandAccentWave != null) {
            brandAccentWave.setTranslateX(0);
            brandAccentWave.setVisible(false);
            brandAccentWave.setManaged(false);
            brandAccentWave.setOpacity(1.0);
        }
        resetBrandOpacity(brandTitlePrimary);
        resetBrandOpacity(brandTitleSecondary);
        resetBrandOpacity(brandSubtitle);
        brandWaveAnimation = null;
    }

    private void resetBrandOpacity(Node target) {
        if (target == null) {
            return;
        }
        target.setOpacity(1.0);
    }

    /**
     * The home button registers under route "Home", but select reaches it through the homeButton
     * field.
     */
    private Node buildHomeEntry() {
        homeButton = navButton("Home", Feather.HOME, "Home");
        homeButton.getStyleClass().addAll("nav-home-btn", "nav-dashboard-btn");

        var box = new VBox(homeButton);
        box.getStyleClass().add("sidebar-home-entry");
        return box;
    }

    /**
     * Sections follow ShellNavigation order; the Kubernetes section starts expanded, and if none
     * has that title the lookup gives null and all start collapsed.
     */
    private Node buildSections() {
        for (var section : ShellNavigation.sections()) {
            addSection(section);
        }
        accordion.setExpandedPane(sectionPanes.get("Kubernetes"));
        return accordion;
    }

    private void addSection(ShellNavigation.NavSection section) {
        // The section dashboard button comes first, then one group pane per group; the mapping
        // loop below relies on this shape.
        var content = new VBox(6);
        content.setPadding(new Insets(6, 0, 6, 12));
        content.getChildren().add(nav(section.dashboard()));

        for (var group : section.groups()) {
            var groupPane = buildGroupPane(group);
            content.getChildren().add(groupPane);
        }

        var titleLabel = new Label(section.title());
        titleLabel.getStyleClass().addAll("section-title", "section-title-strong");

        var icon = FontIcon.of(section.icon());
        icon.getStyleClass().addAll("nav-vector-icon", "sidebar-section-icon");
        var kind = new Label(sectionTag(section));
        kind.getStyleClass().addAll("sidebar-section-tag", "sidebar-meta-tag");
        var space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        var titleBox = new HBox(10, icon, titleLabel, space, kind);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        titleBox.getStyleClass().add("sidebar-section-row");

        var pane = new TitledPane();
        pane.setGraphic(titleBox);
        pane.setContent(content);
        pane.setExpanded(false);
        pane.getStyleClass().add("sidebar-section");

        accordion.getPanes().add(pane);
        // Keyed by title; a repeated title replaces the earlier entry.
        sectionPanes.put(section.title(), pane);
        if ("Kubernetes".equals(section.title())) {
            kubernetesSectionPane = pane;
            // Recorded right after adding, so it is this pane's position and is reused when the
            // pane is put back.
            kubernetesSectionIndex = accordion.getPanes().size() - 1;
        }

        // Map every route in this section (and its groups) to the panes that should highlight for it
        for (var child : content.getChildren()) {
            if (child instanceof Button button) {
                // Route comes from the user data that nav stores on each button.
                var route = (String) button.getUserData();
                routeSectionPane.put(route, pane);
            }
            if (child instanceof TitledPane groupPane) {
                var group = (ShellNavigation.NavGroup) groupPane.getUserData();
                // The group dashboard route is mapped even though it has no button; the group row
                // click navigates to it.
                routeSectionPane.put(group.dashboard().route(), pane);
                routeGroupPane.put(group.dashboard().route(), groupPane);
                // The cast matches buildGroupPane, which always sets a VBox of resource buttons as
                // content.
                for (var resourceChild : ((VBox) groupPane.getContent()).getChildren()) {
                    if (resourceChild instanceof Button resourceButton) {
                        var route = (String) resourceButton.getUserData();
                        routeSectionPane.put(route, pane);
                        routeGroupPane.put(route, groupPane);
                    }
                }
            }
        }
    }

    /**
     * Group panes expand instantly with no animation; the user data set below lets addSection read
     * the group back.
     */
    private TitledPane buildGroupPane(ShellNavigation.NavGroup group) {
        var icon = FontIcon.of(group.icon());
        icon.getStyleClass().addAll("nav-vector-icon", "sidebar-group-icon");

        var title = new Label(group.label());
        title.getStyleClass().add("sidebar-group-label");

        var row = new HBox(8, icon, title);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("sidebar-group-row");

        var content = new VBox(4);
        content.getStyleClass().add("sidebar-group-content");
        content.setPadding(new Insets(6, 0, 2, 10));
        for (var child : group.resourceItems()) {
            content.getChildren().add(nav(child));
        }

        var pane = new TitledPane();
        pane.setGraphic(row);
        pane.setContent(content);
        pane.setUserData(group);
        pane.setExpanded(false);
        pane.setAnimated(false);
        pane.getStyleClass().add("sidebar-group-pane");
        // Expanding before activating works because collapseInactiveGroups keeps open the group
        // that owns the route; consuming the click stops it bubbling to parent nodes.
        row.setOnMouseClicked(event -> {
            pane.setExpanded(true);
            // The group dashboard has no button, so no button stays selected.
            clearButtonSelection();
            activateSectionForRoute(group.dashboard().route());
            onNavigate.accept(group.dashboard().route());
            event.consume();
        });
        return pane;
    }

    /**
     * The route is stored as user data so addSection can map the button to its panes.
     */
    private Button nav(ShellNavigation.NavItem item) {
        var button = navButton(item.text(), item.icon(), item.route());
        button.setUserData(item.route());
        return button;
    }

    /**
     * Every button's action highlights itself, activates its section and group, then notifies the
     * callback, in that order.
     */
    private Button navButton(String name, Feather icon, String route) {
        var iconView = FontIcon.of(icon);
        iconView.getStyleClass().add("nav-vector-icon");
        var label = new Label(name);
        label.getStyleClass().add("nav-text");

        var content = new HBox(10, iconView, label);
        content.setAlignment(Pos.CENTER_LEFT);

        var button = new Button();
        button.setGraphic(content);
        button.setMaxWidth(Double.MAX_VALUE);
        button.getStyleClass().add("nav-btn");
        // Any route whose key ends in "Dashboard" gets the extra dashboard style class.
        if (route.endsWith("Dashboard")) {
            button.getStyleClass().add("nav-dashboard-btn");
        }

        button.setOnAction(event -> {
            selectButton(button);
            activateSectionForRoute(route);
            onNavigate.accept(route);
        });

        routeButtons.put(route, button);
        return button;
    }

    /**
     * The old button loses the class first, so only one is selected and reselecting the same
     * button adds no duplicate class; a 120 ms fade from 0.85 to 1.0 marks the change.
     */
    private void selectButton(Button button) {
        if (selectedButton != null) {
            selectedButton.getStyleClass().remove("selected");
        }
        selectedButton = button;
        button.getStyleClass().add("selected");

        var fade = new FadeTransition(Duration.millis(120), button);
        fade.setFromValue(0.85);
        fade.setToValue(1.0);
        fade.play();
    }

    private void clearButtonSelection() {
        if (selectedButton != null) {
            selectedButton.getStyleClass().remove("selected");
            selectedButton = null;
        }
    }

    /**
     * All highlights are cleared before new ones are set; for a route in neither map everything
     * ends cleared and every group collapsed, while the accordion's expanded pane is left alone.
     */
    private void activateSectionForRoute(String route) {
        clearSectionHighlight();
        clearGroupHighlight();
        collapseInactiveGroups(route);

        var pane = routeSectionPane.get(route);
        if (pane != null) {
            pane.getStyleClass().add("section-active");
            // Setting the expanded pane collapses whichever other section was open.
            accordion.setExpandedPane(pane);
        }
        var groupPane = routeGroupPane.get(route);
        if (groupPane != null) {
            groupPane.getStyleClass().add("group-active");
            groupPane.setExpanded(true);
        }
    }

    private void clearSectionHighlight() {
        // Walks every section by title, including a Kubernetes pane currently removed from the
        // accordion.
        sectionPanes.values().forEach(pane -> pane.getStyleClass().remove("section-active"));
    }

    private void clearGroupHighlight() {
        routeGroupPane.values().forEach(groupPane -> groupPane.getStyleClass().remove("group-active"));
    }

    private void collapseInactiveGroups(String route) {
        var activeGroupPane = routeGroupPane.get(route);
        // The HashSet visits each group pane once even though many routes map to it; a route
        // outside any group gives null, so every group collapses.
        for (var groupPane : new HashSet<>(routeGroupPane.values())) {
            groupPane.setExpanded(groupPane == activeGroupPane);
        }
    }

    /**
     * Header row first, then the hidden create-cluster button, then ShellNavigation's bottom
     * actions.
     */
    private Node buildBottomActions() {
        var label = new Label("Studio Tools");
        label.getStyleClass().add("sidebar-utility-label");
        var kind = new Label("Utilities");
        kind.getStyleClass().addAll("sidebar-platform-tag", "sidebar-meta-tag");
        var space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        var labelBox = new HBox(8, label, space, kind);
        labelBox.setAlignment(Pos.CENTER_LEFT);
        labelBox.getStyleClass().add("sidebar-platform-row");

        var buttons = new VBox(8, labelBox);
        // Built with navButton rather than nav, so it carries no user data; its click still
        // reports "NoClusterConfigured" to onNavigate. Hidden and unmanaged to match
        // kubernetesAvailable starting true.
        createClusterActionButton = navButton("Create Kubernetes Cluster", Feather.PLUS_CIRCLE, "NoClusterConfigured");
        createClusterActionButton.getStyleClass().addAll("nav-dashboard-btn", "nav-create-cluster-btn");
        createClusterActionButton.setManaged(false);
        createClusterActionButton.setVisible(false);
        buttons.getChildren().add(createClusterActionButton);
        for (var action : ShellNavigation.bottomActions()) {
            buttons.getChildren().add(this.nav(action));
        }

        buttons.getStyleClass().add("sidebar-bottom-actions");
        buttons.setPadding(new Insets(12, 0, 0, 0));
        return buttons;
    }

    /**
     * KUBERNETES and CONTAINERS workspaces are tagged "Infrastructure"; every other workspace gets
     * "Workspace".
     */
    private String sectionTag(ShellNavigation.NavSection section) {
        if (section.workspace() == ShellNavigation.Workspace.KUBERNETES) {
            return "Infrastructure";
        }
        if (section.workspace() == ShellNavigation.Workspace.CONTAINERS) {
            return "Infrastructure";
        }
        return "Workspace";
    }

    /**
     * Does nothing under reduced motion or while the button is hidden; any running loop is stopped
     * first so only one plays. Each loop grows to 1.025 over 900 ms, shrinks over 900 ms, rests
     * 500 ms (2.3 s in all), and repeats until stopped.
     */
    private void playCreateClusterCtaAnimation() {
        if (UiPerformanceProfile.reduceMotion()) {
            return;
        }
        if (createClusterActionButton == null || !createClusterActionButton.isVisible()) {
            return;
        }
        stopCreateClusterCtaAnimation();
        var scaleUp = new ScaleTransition(Duration.millis(900), createClusterActionButton);
        scaleUp.setFromX(1.0);
        scaleUp.setFromY(1.0);
        scaleUp.setToX(1.025);
        scaleUp.setToY(1.025);
        scaleUp.setInterpolator(Interpolator.EASE_BOTH);

        var scaleDown = new ScaleTransition(Duration.millis(900), createClusterActionButton);
        scaleDown.setFromX(1.025);
        scaleDown.setFromY(1.025);
        scaleDown.setToX(1.0);
        scaleDown.setToY(1.0);
        scaleDown.setInterpolator(Interpolator.EASE_BOTH);

        var pause = new PauseTransition(Duration.millis(500));
        createClusterCtaAnimation = new SequentialTransition(scaleUp, scaleDown, pause);
        createClusterCtaAnimation.setCycleCount(Animation.INDEFINITE);
        createClusterCtaAnimation.play();
    }

    /**
     * Stopping leaves the button at whatever scale the loop had reached, so scale is reset to 1.0.
     */
    private void stopCreateClusterCtaAnimation() {
        if (createClusterCtaAnimation != null) {
            createClusterCtaAnimation.stop();
            createClusterCtaAnimation = null;
        }
        if (createClusterActionButton != null) {
            createClusterActionButton.setScaleX(1.0);
            createClusterActionButton.setScaleY(1.0);
        }
    }
}
