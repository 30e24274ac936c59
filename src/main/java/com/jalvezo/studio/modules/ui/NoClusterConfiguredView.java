/*
 * Builds a JavaFX onboarding screen as three stacked sections: a header with a host-readiness
 * capsule, a row of four engine cards, and a bottom bar that opens the setup wizard. The
 * constructor builds the whole tree once, so Docker availability, OS, architecture, processor
 * count and memory are probed during construction and never refreshed afterwards. Every launch
 * button, card click and the wizard button goes through triggerContinue. That method hands a
 * chosen provider to the provider consumer, or else runs the plain continue callback. The only
 * state is the two callbacks, which are fixed at construction and may be null.
 */
package com.jalvezo.studio.modules.ui;

import com.jalvezo.studio.modules.setup.model.KubeServerConfig;
import com.jalvezo.studio.service.ProcessRunner;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Onboarding view shown when no active Kubernetes cluster is configured.
 * Offers cards for the local engines (K3d, Minikube, kind, MicroK8s), a host readiness
 * capsule including Docker availability, and an entry point to the setup wizard.
 */
public final class NoClusterConfiguredView extends VBox {
    /**
     * Fallback action: run by the wizard button, and also by card clicks when no provider consumer
     * was given. If it is null as well, those clicks do nothing.
     */
    private final Runnable onContinue;
    /**
     * Receives the engine picked from a card. It is null when the one-argument constructor is
     * used, and then card clicks fall through to onContinue.
     */
    private final Consumer<KubeServerConfig.Provider> onProviderChosen;

    /**
     * With this constructor every card and the wizard button end up running onContinue, because no
     * provider consumer exists.
     */
    public NoClusterConfiguredView(Runnable onContinue) {
        this(onContinue, null);
    }

    /**
     * The callbacks are assigned before any section is built, so every handler created below sees
     * their final values. Host probing, including the memory file read, also runs here on the
     * calling thread.
     */
    public NoClusterConfiguredView(Runnable onContinue, Consumer<KubeServerConfig.Provider> onProviderChosen) {
        this.onContinue = onContinue;
        this.onProviderChosen = onProviderChosen;

        setAlignment(Pos.TOP_CENTER);
        setSpacing(26);
        setPadding(new Insets(36, 44, 36, 44));
        setFillWidth(true);
        setMaxWidth(Double.MAX_VALUE);
        getStyleClass().add("no-cluster-root");

        // 1. Narrative eyebrow & Header telemetry capsule
        HBox header = buildHeader();

        // 2. Engine Section with 4 cards
        VBox engineSection = buildEngineSection();

        // 3. Bottom Wizard/advanced action strip
        HBox bottomBar = buildBottomBar();

        // The order of this call fixes the top-to-bottom order: header, engine cards, then the
        // wizard strip.
        getChildren().addAll(header, engineSection, bottomBar);
    }

    private HBox buildHeader() {
        HBox header = new HBox(24);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("no-cluster-header-row");

        VBox titleBox = new VBox(6);
        // The title column takes all spare width, which keeps the host capsule at its preferred
        // width against the right edge.
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        HBox eyebrowRow = new HBox(8);
        eyebrowRow.setAlignment(Pos.CENTER_LEFT);
        FontIcon bolt = new FontIcon("fas-bolt");
        bolt.getStyleClass().add("no-cluster-eyebrow-icon");
        Label eyebrow = new Label("JALVEZO CONTROL PLANE");
        eyebrow.getStyleClass().add("no-cluster-eyebrow");
        eyebrowRow.getChildren().addAll(bolt, eyebrow);

        Label title = new Label("Get Started with Kubernetes");
        title.getStyleClass().add("no-cluster-title");

        Label subtitle = new Label(
                "No active Kubernetes cluster configured. Choose a local engine below to provision instantly, or launch the guided wizard.");
        subtitle.getStyleClass().add("no-cluster-subtitle");
        subtitle.setWrapText(true);

        titleBox.getChildren().addAll(eyebrowRow, title, subtitle);

        // Telemetry Capsule
        VBox hostCapsule = new VBox(8);
        hostCapsule.getStyleClass().add("no-cluster-telemetry-capsule");
        hostCapsule.setAlignment(Pos.CENTER_LEFT);
        hostCapsule.setPadding(new Insets(10, 16, 10, 16));

        HBox hostTop = new HBox(8);
        hostTop.setAlignment(Pos.CENTER_LEFT);
        Label hostTitle = new Label("HOST READINESS");
        hostTitle.getStyleClass().add("no-cluster-capsule-tag");
        
        Region spacer = new Region();
        // The growing spacer pushes the Docker pill to the right end of the capsule's top row.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        // The probe result picks both the pill text and an online or offline style class, so the
        // stylesheet can colour the two states differently.
        boolean dockerReady = ProcessRunner.isCommandAvailable("docker");
        Label dockerPill = new Label(dockerReady ? "Docker Online" : "Docker Standby");
        dockerPill.getStyleClass().addAll("no-cluster-docker-pill", dockerReady ? "online" : "offline");
        hostTop.getChildren().addAll(hostTitle, spacer, dockerPill);

        HBox hostFacts = new HBox(14);
        hostFacts.setAlignment(Pos.CENTER_LEFT);
        // Each fact string is computed once here; the labels keep those values for the life of the
        // view.
        hostFacts.getChildren().addAll(
                capsuleFact("fas-laptop", detectOsArchitectureSummary()),
                capsuleFact("fas-microchip", detectCpuSummary()),
                capsuleFact("fas-memory", detectMemorySummary())
        );

        hostCapsule.getChildren().addAll(hostTop, hostFacts);

        header.getChildren().addAll(titleBox, hostCapsule);
        return header;
    }

    /**
     * Builds one icon-plus-text row for the capsule; the icon literal is an Ikonli Font Awesome
     * code such as "fas-laptop".
     */
    private HBox capsuleFact(String iconLiteral, String text) {
        FontIcon icon = new FontIcon(iconLiteral);
        icon.getStyleClass().add("no-cluster-capsule-icon");
        Label label = new Label(text);
        label.getStyleClass().add("no-cluster-capsule-text");
        HBox row = new HBox(6, icon, label);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private VBox buildEngineSection() {
        VBox section = new VBox(14);
        section.getStyleClass().add("no-cluster-engine-section");
        // The section takes the height left under the header, and with the row's own vertical grow
        // the cards stretch to fill it.
        VBox.setVgrow(section, Priority.ALWAYS);

        Label sectionTitle = new Label("AVAILABLE LOCAL ENGINES");
        sectionTitle.getStyleClass().add("no-cluster-section-eyebrow");

        // Only the K3d card passes true for isRecommended, so it alone gets the recommended card
        // class, the recommended badge and the accent launch button.
        HBox cards = new HBox(16,
                engineCard(
                        KubeServerConfig.Provider.K3D, "K3d", "fas-cubes", "Recommended",
                        "Ultra-fast Docker-native Kubernetes. Lightweight footprint with built-in Traefik ingress and local registry.",
                        List.of("Docker-native container runtime", "Sub-15s rapid cluster bootstrap", "Built-in Traefik ingress controller"),
                        "Docker-native \u2022 < 15s boot",
                        "k3d-brand",
                        true
                ),
                engineCard(
                        KubeServerConfig.Provider.MINIKUBE, "Minikube", "fas-cube", "Standard",
                        "Classic single-host local Kubernetes environment with flexible driver choices (Docker, KVM) and broad add-ons.",
                        List.of("Official CNCF upstream Kubernetes", "Flexible driver (Docker / KVM / Podman)", "Rich built-in add-on marketplace"),
                        "Official K8s \u2022 Flexible driver",
                        "minikube-brand",
                        false
                ),
                engineCard(
                        KubeServerConfig.Provider.KIND, "kind", "fas-network-wired", "CI Parity",
                        "Kubernetes-in-Docker with multi-node support, mimicking production cluster topologies for test fidelity.",
                        List.of("Multi-node topology simulation", "Official Kubernetes CI test standard", "Zero host hypervisor overhead"),
                        "Multi-node \u2022 CI Conformance",
                        "kind-brand",
                        false
                ),
                engineCard(
                        KubeServerConfig.Provider.MICROK8S, "MicroK8s", "fas-microchip", "Workstation",
                        "Zero-ops Kubernetes package built for Linux workstations, Ubuntu environments, and edge nodes.",
                        List.of("Zero-ops Snap package deployment", "Native Linux kernel integration", "Single-command add-on enablement"),
                        "Snap package \u2022 Native Linux",
                        "microk8s-brand",
                        false
                )
        );
        cards.getStyleClass().add("no-cluster-engine-cards-row");
        cards.setAlignment(Pos.CENTER_LEFT);
        // Filling height gives all four cards the row's height, even when their descriptions wrap
        // to different line counts.
        cards.setFillHeight(true);
        VBox.setVgrow(cards, Priority.ALWAYS);

        section.getChildren().addAll(sectionTitle, cards);
        return section;
    }

    /**
     * Builds one clickable card. The brandClass is added beside the shared card class so each
     * engine can be styled on its own. Both the button and the card body route the given provider
     * to triggerContinue.
     */
    private VBox engineCard(KubeServerConfig.Provider provider, String name, String iconLiteral, String badgeText,
                            String description, List<String> highlights, String specSummary, String brandClass,
                            boolean isRecommended) {
        VBox card = new VBox(12);
        card.getStyleClass().addAll("no-cluster-engine-card", brandClass);
        if (isRecommended) {
            card.getStyleClass().add("recommended");
        }
        card.setPadding(new Insets(18, 18, 18, 18));
        card.setMinHeight(260);
        HBox.setHgrow(card, Priority.ALWAYS);
        card.setMaxWidth(Double.MAX_VALUE);
        // All four cards start at a preferred width of 260, grow without a width cap, and so share
        // any extra row width equally.
        card.setPrefWidth(260);

        // Header
        HBox cardTop = new HBox(10);
        cardTop.setAlignment(Pos.CENTER_LEFT);
        FontIcon icon = new FontIcon(iconLiteral);
        icon.getStyleClass().add("no-cluster-card-engine-icon");
        StackPane iconWrap = new StackPane(icon);
        iconWrap.getStyleClass().add("no-cluster-card-icon-wrap");

        Label nameLabel = new Label(name);
        nameLabel.getStyleClass().add("no-cluster-card-engine-name");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label badge = new Label(badgeText);
        badge.getStyleClass().addAll("no-cluster-card-badge", isRecommended ? "badge-rec" : "badge-standard");
        cardTop.getChildren().addAll(iconWrap, nameLabel, spacer, badge);

        // Description
        Label descLabel = new Label(description);
        descLabel.getStyleClass().add("no-cluster-card-desc");
        descLabel.setWrapText(true);

        // Features
        VBox featuresBox = new VBox(6);
        featuresBox.getStyleClass().add("no-cluster-card-features");
        // Each highlight becomes one check-icon row; an empty list leaves an empty features box.
        for (String feat : highlights) {
            FontIcon check = new FontIcon("fas-check-circle");
            check.getStyleClass().add("no-cluster-feature-icon");
            Label featLabel = new Label(feat);
            featLabel.getStyleClass().add("no-cluster-feature-text");
            featLabel.setWrapText(true);
            HBox row = new HBox(6, check, featLabel);
            row.setAlignment(Pos.CENTER_LEFT);
            featuresBox.getChildren().add(row);
        }
        // The features box takes any spare card height, which pushes the spec line and launch
        // button to the bottom so the buttons line up across cards.
        VBox.setVgrow(featuresBox, Priority.ALWAYS);

        // Spec summary & launch button
        Label specLabel = new Label(specSummary);
        specLabel.getStyleClass().add("no-cluster-card-spec");

        Button launchBtn = new Button("Launch " + name);
        launchBtn.getStyleClass().addAll("no-cluster-card-launch-btn", isRecommended ? "launch-recommended" : "launch-normal");
        FontIcon arrow = new FontIcon("fas-arrow-right");
        arrow.getStyleClass().add("no-cluster-launch-arrow");
        launchBtn.setGraphic(arrow);
        launchBtn.setMaxWidth(Double.MAX_VALUE);
        launchBtn.setCursor(Cursor.HAND);
        launchBtn.setFocusTraversable(false);
        // Negative infinity is JavaFX's use-pref-size sentinel, so the button never shrinks below
        // the width of its label.
        launchBtn.setMinWidth(Double.NEGATIVE_INFINITY);
        launchBtn.setOnAction(event -> triggerContinue(provider));

        card.getChildren().addAll(cardTop, descLabel, featuresBox, specLabel, launchBtn);
        // The whole card is clickable. A click whose target is the launch button itself is
        // skipped, because the button's own action already handles that click.
        card.setOnMouseClicked(event -> {
            if (event.getTarget() != launchBtn) {
                triggerContinue(provider);
            }
        });
        return card;
    }

    private HBox buildBottomBar() {
        HBox bar = new HBox(16);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("no-cluster-bottom-strip");
        bar.setPadding(new Insets(14, 20, 14, 20));

        FontIcon infoIcon = new FontIcon("fas-info-circle");
        infoIcon.getStyleClass().add("no-cluster-bottom-info-icon");

        VBox infoBox = new VBox(2);
        Label infoTitle = new Label("Advanced Options & Custom Topology");
        infoTitle.getStyleClass().add("no-cluster-bottom-info-title");
        Label infoSubtitle = new Label("Need custom ports, multi-node configuration, or remote cluster setup?");
        infoSubtitle.getStyleClass().add("no-cluster-bottom-info-text");
        infoBox.getChildren().addAll(infoTitle, infoSubtitle);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button wizardBtn = new Button("Open Setup Wizard");
        wizardBtn.getStyleClass().add("no-cluster-bottom-wizard-btn");
        FontIcon sliders = new FontIcon("fas-sliders-h");
        sliders.getStyleClass().add("no-cluster-btn-icon");
        wizardBtn.setGraphic(sliders);
        wizardBtn.setCursor(Cursor.HAND);
        wizardBtn.setFocusTraversable(false);
        wizardBtn.setMinWidth(Double.NEGATIVE_INFINITY);
        // Passing null selects the wizard path in triggerContinue, which runs onContinue instead
        // of the provider consumer.
        wizardBtn.setOnAction(event -> triggerContinue(null));

        bar.getChildren().addAll(infoIcon, infoBox, spacer, wizardBtn);
        return bar;
    }

    /**
     * Dispatches a click. A non-null provider goes to onProviderChosen when that consumer exists;
     * in every other case onContinue runs if it is set. For example, with the one-argument
     * constructor a K3d click runs onContinue, and when both callbacks are null nothing happens.
     */
    private void triggerContinue(KubeServerConfig.Provider provider) {
        if (provider != null && onProviderChosen != null) {
            onProviderChosen.accept(provider);
        } else if (onContinue != null) {
            onContinue.run();
        }
    }

    /**
     * Pairs the OS name with a normalised architecture. For example, "Linux" with "amd64" gives
     * "Linux (x64)", and "aarch64" becomes "arm64". A missing arch shows as "system", and any
     * other value is shown lowercased as-is.
     */
    private String detectOsArchitectureSummary() {
        String os = System.getProperty("os.name", "Unknown OS").trim();
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        String normArch = switch (arch) {
            case "x86_64", "amd64", "x64" -> "x64";
            case "aarch64", "arm64" -> "arm64";
            default -> arch.isBlank() ? "system" : arch;
        };
        return os + " (" + normArch + ")";
    }

    private String detectCpuSummary() {
        // This is the number of processors available to the JVM, which is the figure labelled
        // Cores.
        int cpus = Runtime.getRuntime().availableProcessors();
        return cpus + " Cores";
    }

    /**
     * Starts from a 4096 MB default. Where /proc/meminfo is readable it uses the MemTotal value,
     * which is in kB. Otherwise it asks the platform OS MXBean for the total physical memory.
     */
    private String detectMemorySummary() {
        long memoryMb = 4096;
        try {
            Path memInfo = Path.of("/proc/meminfo");
            if (Files.isReadable(memInfo)) {
                for (String line : Files.readAllLines(memInfo)) {
                    if (line.startsWith("MemTotal:")) {
                        // For example, "MemTotal:  16318480 kB" splits into the tokens
                        // "MemTotal:", "16318480" and "kB". That gives 16318480 / 1024 = 15935 MB,
                        // which prints as "15.6 GB RAM". If no MemTotal line is found, the 4096
                        // default stays.
                        String[] parts = line.trim().split("\\s+");
                        if (parts.length >= 2) {
                            memoryMb = Long.parseLong(parts[1]) / 1024;
                            break;
                        }
                    }
                }
            } else {
                Object bean = ManagementFactory.getOperatingSystemMXBean();
                // getTotalMemorySize is not on the standard java.lang.management interface, so it
                // is looked up on the exported com.sun.management interface by reflection. A
                // non-Number result leaves the default in place.
                Object val = Class.forName("com.sun.management.OperatingSystemMXBean")
                        .getMethod("getTotalMemorySize").invoke(bean);
                if (val instanceof Number n) {
                    memoryMb = n.longValue() / (1024 * 1024);
                }
            }
        } catch (Exception ignored) {
            // Any failure, such as a read error, a parse error or a missing method, falls back to
            // the JVM's maximum heap in MB. The fallback is floored at 4096, so this path never
            // reports less than 4.0 GB.
            memoryMb = Math.max(4096, Runtime.getRuntime().maxMemory() / (1024 * 1024));
        }
        // Locale.ENGLISH forces a dot as the decimal separator whatever the user's locale; for
        // example, 4096 MB prints as "4.0 GB RAM".
        return String.format(Locale.ENGLISH, "%.1f GB RAM", memoryMb / 1024.0);
    }
}
