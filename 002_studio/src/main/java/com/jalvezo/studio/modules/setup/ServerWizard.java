/*
 * Runs a modal, four-step JavaFX dialog that picks a local Kubernetes provider, edits a config
 * object for that provider, previews the generated commands and then provisions the cluster
 * through the provider registry. currentStep decides which page the page host shows and which
 * footer buttons appear, and updateStepUi is where the page, stepper and buttons are brought back
 * in line after each step change. Host CPU threads and memory are probed once, while the wizard is
 * built, and feed both the suggested provider and the preset sizing. Creation chains tool checks
 * and automatic installs ahead of the provider's createAndRegister future. Progress text from any
 * thread is batched into the FX thread through a locked buffer and an atomic flag.
 */
package com.jalvezo.studio.modules.setup;

import com.jalvezo.studio.core.check.EnvironmentDiagnosticsManager;
import com.jalvezo.studio.core.check.FixAction;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.modules.setup.model.K3dConfig;
import com.jalvezo.studio.modules.setup.model.KindConfig;
import com.jalvezo.studio.modules.setup.model.KubeServerConfig;
import com.jalvezo.studio.modules.setup.model.MicroK8sConfig;
import com.jalvezo.studio.modules.setup.model.MinikubeConfig;
import com.jalvezo.studio.modules.setup.spi.ProviderRegistry;
import com.jalvezo.studio.service.ProcessRunner;
import com.jalvezo.studio.view.component.dialog.Toast;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Guided wizard for creating an JalveZo-managed local Kubernetes server and
 * registering it into the active kubeconfig.
 *
 * <h3>Visual hierarchy / layout structure</h3>
 * <ol>
 *   <li><b>Header</b> ({@code .server-wizard-header}): eyebrow label, title, subtitle,
 *       and a row of <em>host-capability flags</em> (OS · Arch · CPU · RAM).</li>
 *   <li><b>Stepper</b> ({@code .server-wizard-stepper}): four chips (Type, Definition,
 *       Preview, Create) marking the active and completed steps.</li>
 *   <li><b>Page host</b>: a single {@link StackPane} swapping between the step pages.</li>
 *   <li><b>Footer</b>: Cancel / Back / Continue / Create — a consistent bottom rail.</li>
 * </ol>
 *
 * <p>Providers covered: {@link KubeServerConfig.Provider#K3D}, {@link KubeServerConfig.Provider#KIND},
 * {@link KubeServerConfig.Provider#MINIKUBE}, and {@link KubeServerConfig.Provider#MICROK8S}
 * (not selectable yet).
 */
public class ServerWizard extends Stage {

    // ─────────────────────── Constructor params & state ───────────────────────

    private final Consumer<String>       externalLog;
    /**
     * Called on the FX thread after a successful create, with the context name and the cluster
     * display name; it may be null, and the completion handler checks for that before calling it.
     */
    private final OnCreated              onCreated;
    /**
     * Per-provider strategy lookup, built with emitProgress so provider output reaches both the
     * external log and the progress pane. Every dispatch helper further down goes through it and
     * passes the config that matches the selected provider.
     */
    private final ProviderRegistry       registry;
    /**
     * Used only by the prerequisite chain. runSingle checks one tool by its diagnostics name (for
     * example "Docker" or "Kubectl"), and getFixAction supplies the installer that is tried when a
     * check fails.
     */
    private final EnvironmentDiagnosticsManager toolDiagnostics =
            new EnvironmentDiagnosticsManager(EnvironmentDiagnosticsManager.DiagnosticProfile.FULL);

    /**
     * There is one config object per provider, and all of them live as long as the wizard.
     * Switching provider leaves the others untouched, so edits made under one provider are still
     * there after a round trip through another. At construction, applyRecommendation seeds only
     * the recommended provider's config.
     */
    private final K3dConfig       k3dConfig      = new K3dConfig();
    private final MinikubeConfig  minikubeConfig = new MinikubeConfig();
    private final KindConfig      kindConfig     = new KindConfig();
    private final MicroK8sConfig  microK8sConfig = new MicroK8sConfig();
    /**
     * Probed in a field initializer, which runs before the constructor body, so
     * applyRecommendation and the host flag labels can read it. Its memoryMb has already been
     * floored at 4096 by detectRecommendation.
     */
    private final DeviceRecommendation recommendation = detectRecommendation();

    /**
     * selectedProvider decides which config, form and registry entry every dispatch switch uses.
     * selectedType is only ever set to LOCAL in this class.
     */
    private KubeServerConfig.Type        selectedType     = KubeServerConfig.Type.LOCAL;
    private KubeServerConfig.Provider    selectedProvider = KubeServerConfig.Provider.K3D;
    /**
     * Runs from 0 to 3. Values 2 and 3 show the preview and progress pages, and the step switches
     * treat any value above 2 as the final Create step.
     */
    private int                          currentStep      = 0;
    /**
     * Set once a create succeeds and never reset. From then on the create button reads Done and
     * closes the window, and Back and Cancel are hidden.
     */
    private boolean                      createCompleted;
    /**
     * True from startCreate until the completion handler runs on the FX thread. While it is set,
     * Back becomes Interrupt and Create and Cancel are disabled.
     */
    private boolean                      createInProgress;
    /**
     * Set by interruptCreate before it cancels the future, so the completion handler reports an
     * interruption instead of a failure.
     */
    private boolean                      createInterrupted;
    /**
     * The combined prerequisites-then-create future from the latest startCreate; interruptCreate
     * cancels it.
     */
    private CompletableFuture<Void>      activeCreateFuture;

    // ───────────────────────────── Scene graph ───────────────────────────────

    private final StackPane sceneRoot   = new StackPane();
    private final VBox      shell       = new VBox();
    /**
     * The whole content column sits in a vertical scroll pane, so the non-resizable window can
     * still reach the footer when a page grows taller than the scene.
     */
    private final ScrollPane shellScroll = new ScrollPane();

    private final Label  subtitleLabel = new Label();
    private final Label  stepLabel     = new Label();
    /**
     * Emptied and refilled with four chips by rebuildStepper on every step change.
     */
    private final HBox   stepper       = new HBox(10);

    // Host-capability flag chips.
    private final Label hostOsFlag      = new Label();
    private final Label hostArchFlag    = new Label();
    private final Label hostCpuFlag     = new Label();
    private final Label hostMemoryFlag  = new Label();

    // Step 1 — type + provider choice cards.
    private final Button localTypeButton   = choiceButton("Local",  "Create and manage clusters on this machine.",  "fas-laptop-code", "Primary");
    /**
     * Disabled in buildSelectionPage and given no action handler, so this card only ever shows as
     * unselected.
     */
    private final Button remoteTypeButton  = choiceButton("Remote", "Planned for a later release.",                 "fas-cloud",       "Later");
    private final Button k3dProviderButton     = choiceButton("K3d",      "Fast Docker-native local cluster for daily work.",              "fas-cubes",          "Docker-native");
    private final Button minikubeProviderButton = choiceButton("Minikube", "Single-host local cluster with broader driver support.",         "fas-cube",            "Flexible");
    private final Button kindProviderButton     = choiceButton("kind",     "Multi-node Kubernetes-in-Docker with CI-friendly parity.",       "fas-network-wired",  "CI parity");
    /**
     * Also disabled with no action handler. MicroK8s can still be chosen as the recommended
     * provider's config, but validatePreflight rejects it before any create.
     */
    private final Button microK8sProviderButton = choiceButton("MicroK8s", "Linux-first runtime support is coming soon.",                     "fas-microchip",      "Coming soon");

    /**
     * Filled by updateSetupInsights from the provider text helpers on every setup refresh.
     */
    private final Label providerFitTitle       = new Label();
    private final Label providerFitText        = new Label();
    private final Label compatibilityTitle     = new Label();
    private final Label compatibilityText      = new Label();
    private final Label defaultsTitle          = new Label();
    private final Label defaultsText           = new Label();
    private final Label installTitle           = new Label();
    private final Label installText            = new Label();

    // Step 2 — configure form for the chosen provider, plus the step 3 preview.
    private final VBox     setupHost            = new VBox();
    /**
     * Holds the Lean / Recommended / Larger row on the setup page; highlightPreset marks one of
     * the three buttons as selected.
     */
    private final VBox     setupPresetBar       = new VBox(10);
    private final Button   leanPresetButton     = new Button("Lean");
    private final Button   recommendedPresetButton = new Button("Recommended");
    private final Button   largerPresetButton   = new Button("Larger");
    private final Label    setupTitle           = new Label();
    private final Label    setupDescription     = new Label();
    private final FontIcon setupHeroIcon        = new FontIcon();
    private final Label    setupProviderPill    = new Label();
    private final Label    setupSummaryTitle    = new Label();
    private final Label    setupSummaryText     = new Label();
    private final Label    setupContextTitle    = new Label();
    private final Label    setupContextText     = new Label();
    private final Label    setupSizingTitle     = new Label();
    private final Label    setupSizingText      = new Label();
    private final Label    setupOpsTitle        = new Label();
    private final Label    setupOpsText         = new Label();
    private final VBox     setupConfirmCard     = new VBox(10);
    /**
     * These four values are always written together by refreshPreviewAndProgressSummary, so the
     * preview and run-state side cards show the same provider and context.
     */
    private final Label    previewProviderValue = new Label();
    private final Label    previewContextValue  = new Label();
    private final Label    progressProviderValue = new Label();
    private final Label    progressContextValue  = new Label();
    private final TextArea previewArea          = new TextArea();
    private final Label    previewHint          = new Label();

    // Step 4 — live progress of the create flow.
    private final ProgressBar progressBar  = new ProgressBar(-1);
    private final Label       progressTitle = new Label("Ready to create the server");
    private final Label       progressHint = new Label();
    /**
     * Read-only log of the create flow. It is cleared at each startCreate and filled only by
     * flushProgressBuffer.
     */
    private final TextArea    progressArea = new TextArea();
    // Per-step page containers.
    private final VBox     selectionPage = new VBox(18);
    private final VBox     setupPage     = new VBox(18);
    private final VBox     previewPage   = new VBox(18);
    private final VBox     progressPage  = new VBox(18);
    /**
     * Holds exactly one step page at a time; updateStepUi replaces its child.
     */
    private final StackPane pageHost     = new StackPane();

    // Footer action bar.
    private HBox footerBar;
    private final Button cancelButton = new Button("Cancel");
    private final Button backButton   = new Button("Back");
    private final Button nextButton   = new Button("Continue");
    private final Button createButton = new Button("Create server");

    // Debounces setup-state refreshes after form edits.
    private final PauseTransition setupRefreshDebounce = new PauseTransition(Duration.millis(180));
    /**
     * Lines waiting to reach progressArea. Threads append to it under its own monitor, and
     * flushProgressBuffer drains it on the FX thread.
     */
    private final StringBuilder pendingProgressBuffer = new StringBuilder(1024);
    /**
     * True while a flush is queued with Platform.runLater, so a burst of lines schedules one flush
     * instead of one per line.
     */
    private final AtomicBoolean progressFlushScheduled = new AtomicBoolean(false);

    /** Callback invoked once a create flow completes successfully. */
    public interface OnCreated {
        /**
         * contextName is the registry's context for the active config, and serverName is that
         * config's displayName.
         */
        void onCreated(String contextName, String serverName);
    }

    /**
     * The order of the steps matters. The registry must exist before rebuildSetupPane dispatches
     * through it. applyRecommendation must seed the config before the form is built from it.
     * buildUi must create the pages and footerBar before updateStepUi shows the first page.
     */
    public ServerWizard(Consumer<String> externalLog, OnCreated onCreated) {
        this.externalLog = externalLog;
        this.onCreated   = onCreated;
        this.registry    = new ProviderRegistry(this::emitProgress);

        // When the 180 ms debounce finishes after the last form edit, the summary card is
        // recomputed, and so is the preview if the user is on step 2.
        setupRefreshDebounce.setOnFinished(ignored -> refreshSetupStateNow());

        // Sets selectedProvider to the detected suggestion as well as filling that provider's
        // config, so the wizard opens with the recommended card selected.
        applyRecommendation(recommendation.provider());

        // initModality must be called before the stage is first shown; WINDOW_MODAL blocks input
        // to the owner window while the wizard is open.
        initModality(Modality.WINDOW_MODAL);
        setTitle("New Server");
        setResizable(false);
        setMinWidth(940);
        setMinHeight(760);

        buildUi();
        rebuildSetupPane();
        // Running this now fills the preview and run-state side cards with provider and context
        // text before the first page switch.
        updatePreview();
        updateStepUi();
    }

    /**
     * Adds or removes the dark style class on the scene root. The contains check is needed because
     * style class lists accept duplicates, and a single remove drops only one occurrence.
     */
    public void syncDarkMode(boolean dark) {
        if (dark) {
            if (!sceneRoot.getStyleClass().contains("dark")) {
                sceneRoot.getStyleClass().add("dark");
            }
        } else {
            sceneRoot.getStyleClass().remove("dark");
        }
    }

    // ────────────────────────────── UI assembly ────────────────────────────

    private void buildUi() {
        sceneRoot.getStyleClass().addAll("root", "server-wizard-root");

        shell.getStyleClass().add("server-wizard-shell");
        shell.setSpacing(18);
        shell.setPadding(new Insets(24));
        shell.setMaxWidth(Double.MAX_VALUE);
        shell.setPrefWidth(980);
        shell.setFillWidth(true);

        // ─── Header band ─────────────────────────────────────────────
        VBox header = new VBox(8);
        header.getStyleClass().add("server-wizard-header");

        Label eyebrowLabel = new Label("Local infrastructure");
        eyebrowLabel.getStyleClass().add("server-wizard-eyebrow");

        HBox titleRow = new HBox(14);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        StackPane iconPane = new StackPane(new FontIcon("fas-server"));
        iconPane.getStyleClass().add("server-wizard-icon");

        VBox titleBox = new VBox(4);
        Label titleLabel = new Label("Create a new server");
        titleLabel.getStyleClass().add("server-wizard-title");

        subtitleLabel.getStyleClass().add("server-wizard-subtitle");
        subtitleLabel.setWrapText(true);

        titleBox.getChildren().addAll(titleLabel, subtitleLabel);

        // Host-capability flag chip row.
        HBox hostFlags = new HBox(8, hostOsFlag, hostArchFlag, hostCpuFlag, hostMemoryFlag);
        hostFlags.getStyleClass().add("server-wizard-host-flags");
        hostOsFlag.getStyleClass().addAll("server-wizard-host-flag",       "tone-platform");
        hostArchFlag.getStyleClass().addAll("server-wizard-host-flag",     "tone-arch");
        hostCpuFlag.getStyleClass().addAll("server-wizard-host-flag",      "tone-cpu");
        hostMemoryFlag.getStyleClass().addAll("server-wizard-host-flag",   "tone-memory");
        // These values come from the one-time host probe. The CPU chip shows logical threads, and
        // memory uses the record's one-decimal GB format, so 15935 MB shows as 15.6 GB.
        hostOsFlag.setText(currentOsLabel());
        hostArchFlag.setText(normalizedArchitecture());
        hostCpuFlag.setText(recommendation.cpuCount() + " CPU");
        hostMemoryFlag.setText(recommendation.memoryLabel());

        // The growing spacer pushes the host flag chips to the right edge of the title row.
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        titleRow.getChildren().addAll(iconPane, titleBox, r, hostFlags);

        stepLabel.getStyleClass().add("server-wizard-step-label");
        stepper.getStyleClass().add("server-wizard-stepper");

        header.getChildren().addAll(eyebrowLabel, titleRow, stepLabel, stepper);

        // ─── Body pages (swapped on step change) ─────────────────────
        buildSelectionPage();
        buildSetupPage();
        buildPreviewPage();
        buildProgressPage();

        pageHost.getStyleClass().add("server-wizard-page-host");
        VBox.setVgrow(pageHost, Priority.ALWAYS);

        // Calling footer() here also assigns footerBar, which the first updateStepUi call relies
        // on.
        shell.getChildren().addAll(header, pageHost, footer());
        shellScroll.setContent(shell);
        shellScroll.setFitToWidth(true);
        shellScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        shellScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        shellScroll.getStyleClass().add("server-wizard-shell-scroll");
        sceneRoot.getChildren().add(shellScroll);

        Scene scene = new Scene(sceneRoot, 1040, 820);
        // The stylesheet is looked up on the classpath and added only when found, so a missing
        // app.css leaves the wizard unstyled instead of failing construction.
        URL css = getClass().getResource("/app.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        setScene(scene);
    }

    private void buildSelectionPage() {
        selectionPage.getStyleClass().add("server-wizard-page");
        selectionPage.setFillWidth(true);

        VBox typeCard = card("Server type", "Choose how this cluster is managed.");
        HBox typeGrid = new HBox(14, localTypeButton, remoteTypeButton);
        typeGrid.getStyleClass().add("server-wizard-choice-grid");
        // Growing priority plus an unbounded max width lets the two type cards split the row width
        // evenly instead of sitting at their preferred width.
        HBox.setHgrow(localTypeButton, Priority.ALWAYS);
        HBox.setHgrow(remoteTypeButton, Priority.ALWAYS);
        localTypeButton.setMaxWidth(Double.MAX_VALUE);
        remoteTypeButton.setMaxWidth(Double.MAX_VALUE);
        remoteTypeButton.setDisable(true);

        // Only the local card changes selectedType. refreshSelectionState then moves the selected
        // style and refreshes the summary text.
        localTypeButton.setOnAction(e -> {
            selectedType = KubeServerConfig.Type.LOCAL;
            refreshSelectionState();
        });

        typeCard.getChildren().add(typeGrid);

        VBox engineCard = card("Local engine", "Pick the provider that fits how you run local Kubernetes.");
        VBox providerGrid = new VBox(14,
                new HBox(14, k3dProviderButton, minikubeProviderButton),
                new HBox(14, kindProviderButton, microK8sProviderButton));
        providerGrid.getStyleClass().add("server-wizard-choice-grid");
        HBox.setHgrow(k3dProviderButton, Priority.ALWAYS);
        HBox.setHgrow(minikubeProviderButton, Priority.ALWAYS);
        HBox.setHgrow(kindProviderButton, Priority.ALWAYS);
        HBox.setHgrow(microK8sProviderButton, Priority.ALWAYS);
        k3dProviderButton.setMaxWidth(Double.MAX_VALUE);
        minikubeProviderButton.setMaxWidth(Double.MAX_VALUE);
        kindProviderButton.setMaxWidth(Double.MAX_VALUE);
        microK8sProviderButton.setMaxWidth(Double.MAX_VALUE);
        microK8sProviderButton.setDisable(true);

        // Each enabled provider card follows the same pattern. rebuildSetupPane swaps in that
        // provider's form, bound to its config, and refreshes the summary card.
        // refreshSelectionState then restyles every card.
        k3dProviderButton.setOnAction(e -> {
            selectedProvider = KubeServerConfig.Provider.K3D;
            rebuildSetupPane();
            refreshSelectionState();
        });
        minikubeProviderButton.setOnAction(e -> {
            selectedProvider = KubeServerConfig.Provider.MINIKUBE;
            rebuildSetupPane();
            refreshSelectionState();
        });
        kindProviderButton.setOnAction(e -> {
            selectedProvider = KubeServerConfig.Provider.KIND;
            rebuildSetupPane();
            refreshSelectionState();
        });

        engineCard.getChildren().add(providerGrid);
        selectionPage.getChildren().addAll(typeCard, engineCard);
    }

    private void buildSetupPage() {
        setupPage.getStyleClass().add("server-wizard-page");
        setupPage.setFillWidth(true);

        VBox header = new VBox(12);
        header.getStyleClass().add("server-wizard-setup-header");

        HBox headerRow = new HBox(14);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // The hero icon node is a field, so rebuildSetupPane can change its icon literal when the
        // provider changes without rebuilding this header.
        StackPane heroPane = new StackPane(setupHeroIcon);
        heroPane.getStyleClass().add("server-wizard-provider-hero");

        VBox titleBox = new VBox(2);
        setupTitle.getStyleClass().add("server-wizard-hero-title");

        setupProviderPill.getStyleClass().addAll("server-wizard-recommendation-pill", "server-wizard-provider-pill");
        titleBox.getChildren().add(setupTitle);

        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        headerRow.getChildren().addAll(heroPane, titleBox, r, setupProviderPill);

        header.getChildren().add(headerRow);

        HBox presetRow = new HBox(10, leanPresetButton, recommendedPresetButton, largerPresetButton);
        presetRow.getStyleClass().add("server-wizard-preset-row");
        leanPresetButton.getStyleClass().addAll("server-wizard-preset-btn", "tone-arch");
        recommendedPresetButton.getStyleClass().addAll("server-wizard-preset-btn", "tone-cpu");
        largerPresetButton.getStyleClass().addAll("server-wizard-preset-btn", "tone-memory");
        // Each preset button passes a key to applySetupPreset, and the same key is later handed to
        // highlightPreset to mark the button.
        leanPresetButton.setOnAction(e -> applySetupPreset("lean"));
        recommendedPresetButton.setOnAction(e -> applySetupPreset("recommended"));
        largerPresetButton.setOnAction(e -> applySetupPreset("larger"));

        setupPresetBar.getStyleClass().add("server-wizard-preset-band");
        setupPresetBar.getChildren().setAll(presetRow);

        // Provider forms can be taller than the page, so they scroll on their own while the
        // confirm card beside them stays in place.
        ScrollPane setupScroll = new ScrollPane(setupHost);
        setupScroll.setFitToWidth(true);
        setupScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        setupScroll.getStyleClass().add("server-wizard-scroll");
        HBox.setHgrow(setupScroll, Priority.ALWAYS);

        // The confirm rows are built once; updateSetupInsights later changes only the texts of
        // their title and value labels.
        setupConfirmCard.getStyleClass().setAll("server-wizard-confirm-card");
        setupConfirmCard.setFillWidth(true);
        setupConfirmCard.getChildren().setAll(
                confirmRow(setupSummaryTitle, setupSummaryText, "tone-platform"),
                confirmRow(setupContextTitle, setupContextText, "tone-arch"),
                confirmRow(setupSizingTitle, setupSizingText, "tone-cpu"),
                confirmRow(setupOpsTitle, setupOpsText, "tone-memory"));

        HBox workspace = new HBox(16, setupScroll, setupConfirmCard);
        workspace.getStyleClass().add("server-wizard-setup-workspace");
        VBox.setVgrow(workspace, Priority.ALWAYS);
        setupPage.getChildren().addAll(header, setupPresetBar, workspace);
    }

    private void buildPreviewPage() {
        previewPage.getStyleClass().add("server-wizard-page");
        previewPage.setFillWidth(true);

        VBox terminalCard = new VBox(12);
        terminalCard.getStyleClass().addAll("server-wizard-card", "server-wizard-terminal-card");

        HBox terminalHeader = new HBox(12);
        terminalHeader.setAlignment(Pos.CENTER_LEFT);
        StackPane terminalIcon = new StackPane(new FontIcon("fas-terminal"));
        terminalIcon.getStyleClass().add("server-wizard-terminal-icon");

        VBox terminalTitleBox = new VBox(3);
        Label titleLabel = new Label("Creation plan");
        titleLabel.getStyleClass().add("server-wizard-card-title");
        Label textLabel = new Label("Review the generated commands before the cluster is created.");
        textLabel.getStyleClass().add("server-wizard-card-text");
        textLabel.setWrapText(true);
        terminalTitleBox.getChildren().addAll(titleLabel, textLabel);
        terminalHeader.getChildren().addAll(terminalIcon, terminalTitleBox);

        previewArea.getStyleClass().add("server-wizard-preview");
        // Read-only, with no wrapping, so each generated command stays on one line and can be
        // scrolled sideways.
        previewArea.setEditable(false);
        previewArea.setWrapText(false);
        previewArea.setPrefRowCount(18);
        VBox.setVgrow(previewArea, Priority.ALWAYS);

        previewHint.getStyleClass().add("server-wizard-card-text");
        previewHint.setWrapText(true);
        terminalCard.getChildren().addAll(terminalHeader, previewArea, previewHint);
        HBox.setHgrow(terminalCard, Priority.ALWAYS);

        VBox sideCard = new VBox(10);
        sideCard.getStyleClass().addAll("server-wizard-confirm-card", "server-wizard-preview-sidecard");
        Label reviewTitle = new Label("Review");
        reviewTitle.getStyleClass().add("server-wizard-card-title");
        sideCard.getChildren().addAll(
                reviewTitle,
                confirmRow(new Label("Provider"), previewProviderValue, "tone-platform"),
                confirmRow(new Label("Context"), previewContextValue, "tone-arch"),
                confirmRow(new Label("Action"), new Label("Create cluster"), "tone-cpu"),
                confirmRow(new Label("Next"), new Label("Register context"), "tone-memory"));

        HBox workspace = new HBox(16, terminalCard, sideCard);
        workspace.getStyleClass().add("server-wizard-setup-workspace");
        VBox.setVgrow(workspace, Priority.ALWAYS);
        previewPage.getChildren().add(workspace);
    }

    private void buildProgressPage() {
        progressPage.getStyleClass().add("server-wizard-page");
        progressPage.setFillWidth(true);

        VBox terminalCard = new VBox(12);
        terminalCard.getStyleClass().addAll("server-wizard-card", "server-wizard-terminal-card");

        HBox terminalHeader = new HBox(12);
        terminalHeader.setAlignment(Pos.CENTER_LEFT);
        StackPane terminalIcon = new StackPane(new FontIcon("fas-rocket"));
        terminalIcon.getStyleClass().add("server-wizard-terminal-icon");

        VBox terminalTitleBox = new VBox(3);
        progressTitle.getStyleClass().add("server-wizard-card-title");
        progressHint.getStyleClass().add("server-wizard-card-text");
        progressHint.setWrapText(true);
        terminalTitleBox.getChildren().addAll(progressTitle, progressHint);
        terminalHeader.getChildren().addAll(terminalIcon, terminalTitleBox);

        progressBar.getStyleClass().add("server-wizard-progress-bar");
        progressBar.setMaxWidth(Double.MAX_VALUE);

        progressArea.getStyleClass().add("server-wizard-progress");
        progressArea.setEditable(false);
        progressArea.setWrapText(false);
        progressArea.setPrefRowCount(16);
        VBox.setVgrow(progressArea, Priority.ALWAYS);
        terminalCard.getChildren().addAll(terminalHeader, progressBar, progressArea);
        HBox.setHgrow(terminalCard, Priority.ALWAYS);

        VBox sideCard = new VBox(10);
        sideCard.getStyleClass().addAll("server-wizard-confirm-card", "server-wizard-preview-sidecard");
        Label stateTitle = new Label("Run state");
        stateTitle.getStyleClass().add("server-wizard-card-title");
        Label stageLabel = new Label();
        // The Stage value is bound to progressTitle, so every title change made by the create flow
        // is mirrored here without extra code.
        stageLabel.textProperty().bind(progressTitle.textProperty());
        sideCard.getChildren().addAll(
                stateTitle,
                confirmRow(new Label("Provider"), progressProviderValue, "tone-platform"),
                confirmRow(new Label("Context"), progressContextValue, "tone-arch"),
                confirmRow(new Label("Stage"), stageLabel, "tone-cpu"));

        HBox workspace = new HBox(16, terminalCard, sideCard);
        workspace.getStyleClass().add("server-wizard-setup-workspace");
        VBox.setVgrow(workspace, Priority.ALWAYS);
        progressPage.getChildren().add(workspace);
    }

    private HBox footer() {
        HBox footer = new HBox(12);
        footerBar = footer;
        footer.getStyleClass().add("server-wizard-footer");
        footer.setAlignment(Pos.CENTER_RIGHT);

        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);

        cancelButton.getStyleClass().addAll("resource-header-action", "server-wizard-footer-secondary");
        backButton.getStyleClass().addAll("resource-header-action", "server-wizard-footer-secondary");
        nextButton.getStyleClass().addAll("resource-header-action", "server-wizard-footer-primary");
        createButton.getStyleClass().addAll("resource-header-action", "server-wizard-footer-primary");

        cancelButton.setOnAction(e -> close());
        // While a create is running and not yet finished, this button is labelled Interrupt and
        // cancels the run instead of going back. Otherwise it steps back, stopping at step 0.
        backButton.setOnAction(e -> {
            if (createInProgress && !createCompleted) {
                interruptCreate();
                return;
            }
            if (currentStep > 0) {
                currentStep--;
                updateStepUi();
            }
        });
        // On step 0 the setup pane is rebuilt for the chosen provider before moving on. On step 1
        // the preview is regenerated. Because this button is hidden from step 2 onward, it can
        // raise currentStep to 2 at most.
        nextButton.setOnAction(e -> {
            if (currentStep == 0) {
                rebuildSetupPane();
            }
            if (currentStep == 1) updatePreview();
            currentStep++;
            updateStepUi();
        });
        // Creation starts only from here; startCreate also handles the Done state after a
        // successful run.
        createButton.setOnAction(e -> startCreate());

        footer.getChildren().addAll(r, cancelButton, backButton, nextButton, createButton);
        return footer;
    }

    // ────────────────────────────── Component helpers ──────────────────────

    /** Card with a lightweight title/description header block. */
    private VBox card(String title, String text) {
        // Builds a plain card from a title label and a wrapping description label. Callers append
        // their own content after these two labels.
        VBox card = new VBox(12);
        card.getStyleClass().add("server-wizard-card");
        Label t = new Label(title); t.getStyleClass().add("server-wizard-card-title");
        Label d = new Label(text);  d.getStyleClass().add("server-wizard-card-text"); d.setWrapText(true);
        card.getChildren().addAll(t, d);
        return card;
    }

    /** Compact insight card for dense summaries and side-by-side informational blocks. */
    @SuppressWarnings("unused")
    private VBox insightCard(String kicker, Label title, Label body) {
        VBox card = new VBox(8);
        card.getStyleClass().addAll("server-wizard-card", "server-wizard-insight-card");
        Label k = new Label(kicker); k.getStyleClass().add("server-wizard-insight-kicker");
        title.getStyleClass().add("server-wizard-card-title");
        title.setWrapText(true);
        body.getStyleClass().add("server-wizard-card-text");
        body.setWrapText(true);
        card.getChildren().addAll(k, title, body);
        return card;
    }

    /** Compact summary block for the side rail with stronger separation from large info cards. */
    @SuppressWarnings("unused")
    private VBox compactHintCard(String kicker, Label title, Label body) {
        VBox card = new VBox(6);
        card.getStyleClass().addAll("server-wizard-card", "server-wizard-mini-card");
        HBox.setHgrow(card, Priority.ALWAYS);
        card.setMaxWidth(Double.MAX_VALUE);
        Label k = new Label(kicker); k.getStyleClass().add("server-wizard-insight-kicker");
        title.getStyleClass().add("server-wizard-card-title");
        title.setWrapText(true);
        body.getStyleClass().add("server-wizard-card-text");
        body.setWrapText(true);
        card.getChildren().addAll(k, title, body);
        return card;
    }

    /** Compact confirmation block with title + value. */
    private VBox confirmRow(Label title, Label value, String toneStyleClass) {
        // Style classes are appended to the labels that are passed in, so each label should be
        // given to only one row. Vgrow NEVER keeps the row at its natural height inside VBox
        // parents.
        VBox row = new VBox(3);
        row.getStyleClass().addAll("server-wizard-confirm-row", toneStyleClass);
        VBox.setVgrow(row, Priority.NEVER);
        title.getStyleClass().add("server-wizard-confirm-title");
        title.setWrapText(true);
        value.getStyleClass().add("server-wizard-confirm-text");
        value.setWrapText(true);
        row.getChildren().addAll(title, value);
        return row;
    }

    /**
     * Choice card tile for type / provider selection, with a small chip and a
     * hidden "Recommended" badge that {@link #updateChoiceState} toggles.
     */
    private Button choiceButton(String titleText, String descriptionText, String iconLiteral, String chipText) {
        FontIcon icon = new FontIcon(iconLiteral);
        StackPane iconPane = new StackPane(icon);
        iconPane.getStyleClass().add("server-wizard-choice-icon");

        Label chip = new Label(chipText);
        chip.getStyleClass().add("server-wizard-choice-chip");

        Label recommendedBadge = new Label("Recommended");
        recommendedBadge.getStyleClass().addAll("server-wizard-choice-chip", "server-wizard-choice-chip-recommended");
        // Unmanaged and invisible, so the hidden badge takes no layout space; updateChoiceState
        // switches both flags together.
        recommendedBadge.setManaged(false);
        recommendedBadge.setVisible(false);

        Label title = new Label(titleText);
        title.getStyleClass().add("server-wizard-choice-title");

        Label description = new Label(descriptionText);
        description.getStyleClass().add("server-wizard-choice-text");
        description.setWrapText(true);
        description.setMaxWidth(220);

        VBox textBox = new VBox(4, title, description);
        textBox.getStyleClass().add("server-wizard-choice-body");
        textBox.setMaxWidth(220);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        VBox chipColumn = new VBox(6, recommendedBadge, chip);
        chipColumn.setAlignment(Pos.TOP_RIGHT);

        HBox topRow = new HBox(10, iconPane, spacer, chipColumn);
        topRow.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(10, topRow, textBox);
        content.setFillWidth(true);

        Button button = new Button();
        button.getStyleClass().add("server-wizard-choice-card");
        button.setGraphic(content);
        button.setAlignment(Pos.TOP_LEFT);
        // GRAPHIC_ONLY makes the custom content tree the whole face of the button, with no button
        // text.
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setMaxWidth(Double.MAX_VALUE);
        // Equal minimum and preferred heights keep every choice card at 112 pixels, so the rows of
        // cards line up.
        button.setMinHeight(112);
        button.setPrefHeight(112);
        // The badge is stored in the button's property map under "recommendationChip", so
        // updateChoiceState can find it later without a separate field for each card.
        button.getProperties().put("recommendationChip", recommendedBadge);
        return button;
    }

    // ───────────────────────────── Setup pane ──────────────────────────────

    private void rebuildSetupPane() {
        // Updates the header for the selected provider, then replaces the form with a freshly
        // built one. Listeners are wired to the new controls, the summary is recomputed, and the
        // Recommended preset is highlighted.
        setupTitle.setText(displayProviderName() + " configuration");
        setupDescription.setText(providerSetupSummary());
        setupProviderPill.setText(providerPillText());
        setupHeroIcon.setIconLiteral(providerIconLiteral(selectedProvider));
        setupHeroIcon.getStyleClass().setAll("server-wizard-provider-hero-icon");

        // A new form node is built on every call, so the listeners below attach only to the new
        // controls. The setAll call removes the previous form from the scene.
        Node providerPane = buildProviderSetupPane();
        setupHost.getChildren().setAll(providerPane);
        setupHost.getStyleClass().setAll("server-wizard-setup-host");
        wireSetupListeners(providerPane);
        refreshSetupStateNow();
        // Only the highlight changes here; the config values are left as they are.
        // applySetupPreset overrides this highlight right after calling this method.
        highlightPreset("recommended");
    }

    private String providerPillText() {
        // The switch expression has no default branch, so adding a Provider constant stops
        // compilation until every such switch in this class handles it.
        return switch (selectedProvider) {
            case K3D      -> "Docker-native";
            case MINIKUBE -> "Single-host";
            case KIND     -> "Multi-node";
            case MICROK8S -> "Linux runtime";
        };
    }

    private String providerIconLiteral(KubeServerConfig.Provider provider) {
        return switch (provider) {
            case K3D      -> "fas-cubes";
            case MINIKUBE -> "fas-cube";
            case KIND     -> "fas-network-wired";
            case MICROK8S -> "fas-microchip";
        };
    }

    /**
     * Rewrites the four confirm rows and the provider text labels from the active config. It runs
     * on every refresh, so the summary tracks form edits once the debounce finishes.
     */
    private void updateSetupInsights() {
        if (selectedProvider == KubeServerConfig.Provider.K3D) {
            setupSummaryTitle.setText(k3dConfig.name == null || k3dConfig.name.isBlank()
                    ? "Unnamed K3d cluster"
                    : k3dConfig.name);
            // For example, servers 1, agents 2 and ports 8080/8443 give "1 server, 2 agents, ports
            // 8080/8443". A null port shows as "-".
            setupSummaryText.setText(
                    k3dConfig.servers + " server" + (k3dConfig.servers == 1 ? "" : "s") + ", "
                    + k3dConfig.agents + " agent" + (k3dConfig.agents == 1 ? "" : "s")
                    + ", ports " + (k3dConfig.httpPort == null ? "-" : k3dConfig.httpPort)
                    + "/" + (k3dConfig.httpsPort == null ? "-" : k3dConfig.httpsPort));
            setupContextTitle.setText("kubectl context");
            setupContextText.setText(activeContextName());
            // The suggestion is recomputed from the host probe each time, so it stays fixed while
            // the "Current" part follows the form.
            int suggestedAgents = recommendedK3dAgents();
            setupSizingTitle.setText("Recommended sizing");
            setupSizingText.setText("Recommended: 1 server and " + suggestedAgents
                    + " agent" + (suggestedAgents == 1 ? "" : "s")
                    + ". Current: " + k3dConfig.agents + " agent"
                    + (k3dConfig.agents == 1 ? "" : "s") + ".");
        } else if (selectedProvider == KubeServerConfig.Provider.MINIKUBE) {
            setupSummaryTitle.setText(minikubeConfig.profileName == null || minikubeConfig.profileName.isBlank()
                    ? "Unnamed Minikube profile"
                    : minikubeConfig.profileName);
            // For example, 4 CPUs, 6554 MB, 1 node and the docker driver give "4 CPU, 6554 MB RAM,
            // 1 node, driver docker".
            setupSummaryText.setText(
                    minikubeConfig.cpus + " CPU, " + minikubeConfig.memoryMb + " MB RAM, "
                    + minikubeConfig.nodes + " node" + (minikubeConfig.nodes == 1 ? "" : "s")
                    + ", driver " + minikubeConfig.driver);
            setupContextTitle.setText("kubectl context");
            setupContextText.setText(activeContextName());
            int suggestedCpus = recommendedMinikubeCpus();
            int suggestedRam = recommendedMinikubeMemoryMb();
            int suggestedNodes = recommendedMinikubeNodes();
            setupSizingTitle.setText("Recommended sizing");
            setupSizingText.setText("Recommended: " + suggestedCpus + " CPU, " + suggestedRam + " MB RAM, "
                    + suggestedNodes + " node" + (suggestedNodes == 1 ? "" : "s")
                    + ". Current: " + minikubeConfig.cpus + " CPU, " + minikubeConfig.memoryMb + " MB, "
                    + minikubeConfig.nodes + " node" + (minikubeConfig.nodes == 1 ? "" : "s") + ".");
        } else if (selectedProvider == KubeServerConfig.Provider.KIND) {
            setupSummaryTitle.setText(kindConfig.name == null || kindConfig.name.isBlank()
                    ? "Unnamed kind cluster"
                    : kindConfig.name);
            setupSummaryText.setText(
                    kindConfig.controlPlanes + " control-plane node"
                    + (kindConfig.controlPlanes == 1 ? "" : "s") + ", "
                    + kindConfig.workers + " worker" + (kindConfig.workers == 1 ? "" : "s")
                    + ", ports " + (kindConfig.httpPort == null ? "-" : kindConfig.httpPort)
                    + "/" + (kindConfig.httpsPort == null ? "-" : kindConfig.httpsPort));
            setupContextTitle.setText("kubectl context");
            setupContextText.setText(activeContextName());
            int suggestedControlPlanes = 1;
            // Uses the same 12 GB threshold as applyRecommendation for kind, so the suggestion
            // matches the seeded worker count.
            int suggestedWorkers = recommendation.memoryMb() >= 12 * 1024L ? 1 : 0;
            setupSizingTitle.setText("Recommended sizing");
            setupSizingText.setText("Recommended: " + suggestedControlPlanes + " control-plane and "
                    + suggestedWorkers + " worker. Current: " + kindConfig.controlPlanes
                    + " control-plane / " + kindConfig.workers + " worker.");
        } else {
            // MicroK8s has no name or size fields in this summary; it lists the channel and the
            // three add-on switches instead.
            setupSummaryTitle.setText("MicroK8s");
            setupSummaryText.setText("Channel " + microK8sConfig.channel
                    + ", DNS " + enabledState(microK8sConfig.enableDns)
                    + ", ingress " + enabledState(microK8sConfig.enableIngress)
                    + ", dashboard " + enabledState(microK8sConfig.enableDashboard));
            setupContextTitle.setText("kubectl context");
            setupContextText.setText(activeContextName());
            setupSizingTitle.setText("Recommended sizing");
            setupSizingText.setText("Single-cluster Linux runtime with snap-managed add-ons and minimal host configuration.");
        }

        setupOpsTitle.setText("Enabled features");
        // Minikube and kind have no registry option in their configs here, so false is passed in
        // its place.
        String enabled = switch (selectedProvider) {
            case K3D      -> compactOpsText(k3dConfig.installIngress, k3dConfig.installDashboard, k3dConfig.createRegistry);
            case MINIKUBE -> compactOpsText(minikubeConfig.enableIngress, minikubeConfig.enableDashboard, false);
            case KIND     -> compactOpsText(kindConfig.installIngress, kindConfig.installDashboard, false);
            case MICROK8S -> compactOpsText(microK8sConfig.enableIngress, microK8sConfig.enableDashboard, microK8sConfig.enableRegistry);
        };
        // The second line comes from live PATH checks, so the features and tooling status share
        // one confirm row.
        setupOpsText.setText(enabled + "\n" + providerToolStatus());
        providerFitTitle.setText(providerFitHeadline());
        providerFitText.setText(providerFitDescription());
        compatibilityTitle.setText(providerCompatibilityHeadline());
        compatibilityText.setText(providerCompatibilityDescription());
        defaultsTitle.setText(providerReadinessHeadline());
        defaultsText.setText(providerReadinessDescription());
        installTitle.setText(providerInstallHeadline());
        installText.setText(providerInstallDescription());
    }

    private String providerToolStatus() {
        // Uses command names as looked up on PATH, not the capitalised diagnostics names. For
        // example, it might return "Tooling: docker installed • kubectl installed • k3d missing".
        List<String> tools = switch (selectedProvider) {
            case K3D      -> List.of("docker", "kubectl", "k3d");
            case MINIKUBE -> List.of("docker", "kubectl", "minikube");
            case KIND     -> List.of("docker", "kubectl", "kind");
            case MICROK8S -> List.of("kubectl", "microk8s");
        };
        StringBuilder sb = new StringBuilder("Tooling: ");
        boolean first = true;
        for (String tool : tools) {
            if (!first) {
                sb.append(" \u2022 ");
            }
            // Checked again on every call. Because this runs on each setup refresh, a tool
            // installed while the wizard is open shows up after the next edit or provider change.
            boolean ok = ProcessRunner.isCommandAvailable(tool);
            sb.append(tool).append(' ').append(ok ? "installed" : "missing");
            first = false;
        }
        return sb.toString();
    }

    /**
     * The preview is regenerated only on step 2, where it is visible. Step 2 entry itself
     * refreshes it through updateStepUi.
     */
    private void refreshSetupStateNow() {
        updateSetupInsights();
        if (currentStep == 2) {
            updatePreview();
        }
    }

    private void scheduleSetupRefresh() {
        // Restarting the 180 ms pause on each change means five quick keystrokes trigger a single
        // refresh, 180 ms after the last one.
        setupRefreshDebounce.playFromStart();
    }

    /**
     * Builds the preview text from the provider's commands framed by two comment headers. For K3d
     * this gives "# Create local k3d cluster", a blank line, the commands, a blank line, then "#
     * Register context" followed by "kubectl config use-context" and the context name.
     */
    private void updatePreview() {
        List<String> commands = buildPreviewCommands();
        StringBuilder sb = new StringBuilder();
        // Refreshing the side cards here keeps the preview and run-state provider and context in
        // step with the text being built.
        refreshPreviewAndProgressSummary();
        sb.append("# Create local ").append(displayProviderName().toLowerCase(Locale.ROOT)).append(" cluster\n\n");
        for (String command : commands) sb.append(command).append('\n');
        sb.append('\n').append("# Register context\n");
        sb.append("kubectl config use-context ").append(activeContextName()).append('\n');
        previewArea.setText(sb.toString());
        // Moves the caret to the start so the text area shows the top of the plan.
        previewArea.positionCaret(0);
        previewHint.setText("Review the generated command and context, then create the cluster.");
    }

    private void refreshPreviewAndProgressSummary() {
        String providerName = displayProviderName();
        String contextName = activeContextName();
        previewProviderValue.setText(providerName);
        previewContextValue.setText(contextName);
        progressProviderValue.setText(providerName);
        progressContextValue.setText(contextName);
    }

    // ───────────────────────────── Step transitions ────────────────────────

    private void updateStepUi() {
        // The default branch covers step 3, which is the highest step the footer actions reach.
        subtitleLabel.setText(switch (currentStep) {
            case 0 -> "Choose the local engine.";
            case 1 -> "Set the cluster size and options.";
            case 2 -> "Review the create plan.";
            default -> "Provision the cluster.";
        });
        stepLabel.setText(switch (currentStep) {
            case 0 -> "Step 1 of 4  |  Engine";
            case 1 -> "Step 2 of 4  |  Setup";
            case 2 -> "Step 3 of 4  |  Preview";
            default -> "Step 4 of 4  |  Create";
        });

        // Called on every step change so the card styles and summary text match the current
        // selection on whatever page appears.
        refreshSelectionState();
        rebuildStepper();

        VBox page = switch (currentStep) {
            case 0 -> selectionPage;
            case 1 -> setupPage;
            case 2 -> previewPage;
            default -> progressPage;
        };
        // setAll replaces the previous page, so the page host never holds two pages at once.
        pageHost.getChildren().setAll(page);
        animatePageIn(page);

        if (footerBar != null) {
            // The class is removed first so that repeated calls do not stack duplicate "compact"
            // entries.
            footerBar.getStyleClass().remove("compact");
            if (currentStep >= 2) {
                footerBar.getStyleClass().add("compact");
            }
        }

        // After a successful create, Back is removed from layout altogether. Before that it is
        // disabled only on step 0, and it turns into Interrupt while a run is active.
        backButton.setVisible(!createCompleted);
        backButton.setManaged(!createCompleted);
        backButton.setDisable(currentStep == 0);
        backButton.setText(createInProgress && !createCompleted ? "Interrupt" : "Back");
        nextButton.setVisible(currentStep < 2);
        nextButton.setManaged(currentStep < 2);
        // Create shows on steps 2 and 3 and stays disabled while a run is active. After success
        // its label becomes Done, and startCreate then closes the window.
        createButton.setVisible(currentStep == 2 || currentStep == 3);
        createButton.setManaged(currentStep == 2 || currentStep == 3);
        createButton.setDisable(createInProgress);
        createButton.setText(createCompleted ? "Done" : "Create server");
        // Step 2 always rebuilds the plan, so returning from the progress page after a failure
        // shows current commands.
        if (currentStep == 2) {
            updatePreview();
        }
        if (currentStep == 3) {
            refreshPreviewAndProgressSummary();
            // On step 3 the bar is hidden once creation has completed, so the finished page shows
            // only the log.
            progressBar.setVisible(!createCompleted);
            progressBar.setManaged(!createCompleted);
        }
        // After success, Cancel disappears and Done is the only exit. Before that, Cancel is
        // disabled only while a run is active.
        if (createCompleted) {
            cancelButton.setVisible(false);
            cancelButton.setManaged(false);
        } else {
            cancelButton.setVisible(true);
            cancelButton.setManaged(true);
            cancelButton.setDisable(createInProgress);
        }
    }

    private void rebuildStepper() {
        // The chips are recreated instead of restyled, so stale done/active classes from the
        // previous step never remain.
        stepper.getChildren().clear();
        stepper.getChildren().addAll(
                stepChip(0, "Type"),
                stepChip(1, "Definition"),
                stepChip(2, "Preview"),
                stepChip(3, "Create"));
    }

    private Label stepChip(int idx, String text) {
        Label chip = new Label(text);
        chip.getStyleClass().add("server-wizard-step-chip");
        // On step 2, for example, Type and Definition are done and Preview is active. After
        // success, Create is marked done as well, while still active on step 3.
        if (idx < currentStep || (createCompleted && idx == 3)) chip.getStyleClass().add("done");
        if (idx == currentStep) chip.getStyleClass().add("active");
        return chip;
    }

    private void refreshSelectionState() {
        // Each card is restyled from the current selection and from the one-time recommendation.
        // The summary text is then refreshed, since the selection may have changed.
        updateChoiceState(localTypeButton, selectedType == KubeServerConfig.Type.LOCAL, false);
        updateChoiceState(remoteTypeButton, selectedType == KubeServerConfig.Type.REMOTE, false);
        updateChoiceState(k3dProviderButton, selectedProvider == KubeServerConfig.Provider.K3D,
                recommendation.provider() == KubeServerConfig.Provider.K3D);
        updateChoiceState(minikubeProviderButton, selectedProvider == KubeServerConfig.Provider.MINIKUBE,
                recommendation.provider() == KubeServerConfig.Provider.MINIKUBE);
        updateChoiceState(kindProviderButton, selectedProvider == KubeServerConfig.Provider.KIND,
                recommendation.provider() == KubeServerConfig.Provider.KIND);
        updateChoiceState(microK8sProviderButton, selectedProvider == KubeServerConfig.Provider.MICROK8S,
                recommendation.provider() == KubeServerConfig.Provider.MICROK8S);
        updateSetupInsights();
    }

    private void updateChoiceState(Button button, boolean selected, boolean recommended) {
        // Both classes are removed first, then added back as needed, which keeps repeated calls
        // from piling up duplicates. The pattern match skips the badge step for any button without
        // one.
        button.getStyleClass().remove("selected");
        button.getStyleClass().remove("suggested");
        if (button.getProperties().get("recommendationChip") instanceof Label badge) {
            badge.setManaged(recommended);
            badge.setVisible(recommended);
        }
        if (selected)    button.getStyleClass().add("selected");
        if (recommended) button.getStyleClass().add("suggested");
    }

    // ─────────────────────────── Create flow ───────────────────────────────

    private void startCreate() {
        // After success this button is labelled Done, and pressing it just closes the wizard.
        if (createCompleted) {
            close();
            return;
        }

        // When preflight fails, the user is sent back to the preview step and the error is shown
        // there. The hint text is set after updateStepUi, because stepping onto step 2 regenerates
        // the preview and would otherwise overwrite it with the default hint.
        String preflightError = validatePreflight();
        if (preflightError != null) {
            Toast.show(preflightError);
            currentStep = 2;
            updateStepUi();
            previewHint.setText(preflightError);
            return;
        }

        // The state is set before updateStepUi so the footer redraws in run mode: Back as
        // Interrupt, Create and Cancel disabled.
        currentStep = 3;
        createInProgress = true;
        createInterrupted = false;
        progressArea.clear();
        progressTitle.setText("Preparing " + displayProviderName() + " cluster");
        progressHint.setText("Checking required tools, installing missing dependencies if needed, then provisioning the cluster.");
        progressBar.setVisible(true);
        progressBar.setManaged(true);
        createButton.setDisable(true);
        nextButton.setDisable(true);
        // updateStepUi below re-enables Back because currentStep is now 3. That is what makes
        // Interrupt clickable during the run.
        backButton.setDisable(true);
        cancelButton.setDisable(true);
        updateStepUi();

        KubeServerConfig active = activeConfig();
        LoggerUtil.info("[ClusterCreate] Starting create flow"
                + " → provider=" + displayProviderName()
                + ", context=" + activeContextName()
                + ", clusterName=" + active.displayName);
        appendProgress("Preparing required tools for " + displayProviderName() + " cluster creation...");

        // Tool checks and installs must all succeed before the provider's create starts; a failure
        // in any of them skips createActiveServer and goes straight to the handler.
        activeCreateFuture = ensureProviderPrerequisites()
                .thenCompose(v -> createActiveServer());
        // The future may complete on a background thread, so all UI updates are moved onto the FX
        // thread with Platform.runLater.
        activeCreateFuture.whenComplete((v, ex) -> Platform.runLater(() -> {
            createInProgress = false;
            progressBar.setVisible(false);
            progressBar.setManaged(false);
            nextButton.setDisable(false);
            // Checked before the error branch because a cancelled future also completes
            // exceptionally, and an interruption should not be reported as a failure.
            if (createInterrupted) {
                appendProgress("Cluster creation was interrupted from the wizard.");
                progressTitle.setText("Cluster creation interrupted");
                progressHint.setText("The running task was interrupted from the wizard. Verify provider state before retrying.");
                createButton.setDisable(false);
                updateStepUi();
                return;
            }
            // On failure Create, Back and Cancel are re-enabled so the user can retry, go back and
            // change the definition, or leave. The cause is logged, reported in the pane and shown
            // in a toast.
            if (ex != null) {
                createButton.setDisable(false);
                backButton.setDisable(false);
                cancelButton.setDisable(false);
                // Peels CompletionException and ExecutionException wrappers so the message shown
                // is the one raised inside the chain, for example a tool's installation failure.
                Throwable cause = unwrap(ex);
                String message = rootCauseMessage(cause);
                LoggerUtil.error("[ClusterCreate] Create flow failed"
                        + " for provider " + displayProviderName()
                        + " / context " + activeContextName()
                        + ": " + message, cause);
                appendProgress(buildFailureReport(cause));
                progressTitle.setText("Cluster creation failed");
                progressHint.setText(failureActionHint(cause));
                Toast.show("Cluster creation failed: " + message);
                updateStepUi();
                return;
            }
            // Set before updateStepUi so the footer switches to Done, Back and Cancel disappear,
            // and the stepper marks Create as done.
            createCompleted = true;
            KubeServerConfig activeConfig = activeConfig();
            String contextName = activeContextName();
            LoggerUtil.info("[ClusterCreate] Create flow completed"
                    + " → provider=" + displayProviderName()
                    + ", context=" + contextName
                    + ", clusterName=" + activeConfig.displayName);
            appendProgress(displayProviderName() + " cluster created successfully.");
            appendProgress("Context ready: " + contextName);
            progressTitle.setText("Cluster ready");
            progressHint.setText("The cluster is ready and the kube context is available.");
            Toast.show(displayProviderName() + " cluster created.");
            // Notified after the progress log and toast, with the same context name that was
            // written to the log.
            if (onCreated != null) {
                onCreated.onCreated(contextName, activeConfig.displayName);
            }
            createButton.setDisable(false);
            updateStepUi();
        }));
    }

    /**
     * Does nothing unless a run is active and its future is still pending, so a late click after
     * completion has no effect.
     */
    private void interruptCreate() {
        if (!createInProgress || activeCreateFuture == null || activeCreateFuture.isDone()) {
            return;
        }
        // The flag is set before cancel, because cancelling completes the future and queues the
        // completion handler, which reads this flag.
        createInterrupted = true;
        // Cancelling a CompletableFuture completes it with a CancellationException but does not
        // interrupt the tasks behind the chain, which is why the progress text warns that work may
        // still settle.
        activeCreateFuture.cancel(true);
        progressBar.setVisible(false);
        progressBar.setManaged(false);
        appendProgress("Interrupt requested. Background operations may still need a moment to settle.");
        progressTitle.setText("Interrupting cluster creation");
        progressHint.setText("Waiting for the current create operation to stop cleanly.");
        updateStepUi();
    }

    /**
     * Used as the progress sink for the registry and the fix actions, so it may run on background
     * threads. The external log receives the raw message, and appendProgress handles the move to
     * the FX thread.
     */
    private void emitProgress(String msg) {
        if (externalLog != null) externalLog.accept(msg);
        appendProgress(msg);
    }

    private void appendProgress(String s) {
        // Null becomes an empty line, and trailing whitespace, including a trailing newline from
        // command output, is stripped so lines do not double-space.
        String line = s == null ? "" : s.stripTrailing();
        logProgressLine(line);
        enqueueProgressText(line);
    }

    /**
     * Joins lines with newlines inside the locked buffer and queues at most one FX flush at a
     * time.
     */
    private void enqueueProgressText(String line) {
        synchronized (pendingProgressBuffer) {
            if (pendingProgressBuffer.length() > 0) {
                pendingProgressBuffer.append('\n');
            }
            pendingProgressBuffer.append(line);
        }
        // Only the caller that flips the flag from false to true schedules the flush; the others
        // rely on that pending flush to pick up their lines.
        if (!progressFlushScheduled.compareAndSet(false, true)) {
            return;
        }
        Platform.runLater(this::flushProgressBuffer);
    }

    /**
     * Runs on the FX thread. It takes and clears the whole buffer under the lock, then appends it
     * to the text area outside the lock.
     */
    private void flushProgressBuffer() {
        String payload;
        synchronized (pendingProgressBuffer) {
            payload = pendingProgressBuffer.toString();
            pendingProgressBuffer.setLength(0);
        }
        if (!payload.isEmpty()) {
            // A separator newline is added only when the area already has text, so the first batch
            // does not start with a blank line.
            if (!progressArea.getText().isEmpty()) {
                progressArea.appendText("\n");
            }
            progressArea.appendText(payload);
            // Moving the caret to the end keeps the newest output in view.
            progressArea.positionCaret(progressArea.getLength());
        }
        // The flag is cleared first and the buffer checked again under the lock. Lines queued
        // after the drain but before the reset would otherwise wait for the next append, so a
        // second flush is scheduled for them here.
        progressFlushScheduled.set(false);
        synchronized (pendingProgressBuffer) {
            if (pendingProgressBuffer.length() > 0 && progressFlushScheduled.compareAndSet(false, true)) {
                Platform.runLater(this::flushProgressBuffer);
            }
        }
    }

    /**
     * Blank lines are skipped for logging but are still shown in the pane. Lines containing
     * "failed" or "error" in any case are logged as warnings, so "Tool unavailable: Docker -
     * error" logs at warn level.
     */
    private void logProgressLine(String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        String normalized = line.trim();
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (lower.contains("failed") || lower.contains("error")) {
            LoggerUtil.warn("[ClusterCreate] " + normalized);
        } else {
            LoggerUtil.info("[ClusterCreate] " + normalized);
        }
    }

    // ─────────────────── Provider-abstraction dispatch helpers ──────────────

    private KubeServerConfig activeConfig() {
        // Returns the same instance the form is bound to, so values read here reflect the latest
        // edits.
        return switch (selectedProvider) {
            case K3D      -> k3dConfig;
            case MINIKUBE -> minikubeConfig;
            case KIND     -> kindConfig;
            case MICROK8S -> microK8sConfig;
        };
    }

    /**
     * Each branch pairs the registry entry with its own config type. Adding a provider therefore
     * needs a matching case in this and the three helpers below.
     */
    private Node buildProviderSetupPane() {
        return switch (selectedProvider) {
            case K3D      -> registry.get(KubeServerConfig.Provider.K3D).buildSetupPane(k3dConfig);
            case MINIKUBE -> registry.get(KubeServerConfig.Provider.MINIKUBE).buildSetupPane(minikubeConfig);
            case KIND     -> registry.get(KubeServerConfig.Provider.KIND).buildSetupPane(kindConfig);
            case MICROK8S -> registry.get(KubeServerConfig.Provider.MICROK8S).buildSetupPane(microK8sConfig);
        };
    }

    @SuppressWarnings("unchecked")
    private List<String> buildPreviewCommands() {
        return switch (selectedProvider) {
            case K3D      -> registry.get(KubeServerConfig.Provider.K3D).buildPreview(k3dConfig);
            case MINIKUBE -> registry.get(KubeServerConfig.Provider.MINIKUBE).buildPreview(minikubeConfig);
            case KIND     -> registry.get(KubeServerConfig.Provider.KIND).buildPreview(kindConfig);
            case MICROK8S -> registry.get(KubeServerConfig.Provider.MICROK8S).buildPreview(microK8sConfig);
        };
    }

    /**
     * The context name is always derived by the provider from the current config, so renaming a
     * cluster in the form changes the context shown and used.
     */
    private String activeContextName() {
        return switch (selectedProvider) {
            case K3D      -> registry.get(KubeServerConfig.Provider.K3D).contextOf(k3dConfig);
            case MINIKUBE -> registry.get(KubeServerConfig.Provider.MINIKUBE).contextOf(minikubeConfig);
            case KIND     -> registry.get(KubeServerConfig.Provider.KIND).contextOf(kindConfig);
            case MICROK8S -> registry.get(KubeServerConfig.Provider.MICROK8S).contextOf(microK8sConfig);
        };
    }

    /**
     * Returns the provider's own future. startCreate chains it after the prerequisites and cancels
     * the combined future on interrupt.
     */
    private CompletableFuture<Void> createActiveServer() {
        return switch (selectedProvider) {
            case K3D      -> registry.get(KubeServerConfig.Provider.K3D).createAndRegister(k3dConfig);
            case MINIKUBE -> registry.get(KubeServerConfig.Provider.MINIKUBE).createAndRegister(minikubeConfig);
            case KIND     -> registry.get(KubeServerConfig.Provider.KIND).createAndRegister(kindConfig);
            case MICROK8S -> registry.get(KubeServerConfig.Provider.MICROK8S).createAndRegister(microK8sConfig);
        };
    }

    // ─────────────── Preflight, prerequisites + recommendation heuristics ───────────────

    /**
     * Validates the active configuration immediately before provisioning.
     *
     * @return a human-readable validation error, or {@code null} when the active config is safe to submit
     */
    private String validatePreflight() {
        // Checks run in a fixed order: provider compatibility first, then host port conflicts for
        // the selected provider. The first problem found is returned.
        String compatibilityIssue = providerCompatibilityIssue();
        if (compatibilityIssue != null) {
            return compatibilityIssue;
        }

        // K3d checks its HTTP, HTTPS and registry ports through firstBusyPortMessage, which can
        // skip the registry port when the registry already exists.
        if (selectedProvider == KubeServerConfig.Provider.K3D) {
            String portIssue = firstBusyPortMessage();
            if (portIssue != null) return portIssue;
        } else if (selectedProvider == KubeServerConfig.Provider.KIND) {
            // Null or non-positive ports are skipped, so an unset port never blocks creation. HTTP
            // is checked before HTTPS, and only the first conflict is reported.
            if (kindConfig.httpPort != null && kindConfig.httpPort > 0 && !isPortAvailable(kindConfig.httpPort)) {
                return "Port " + kindConfig.httpPort + " is already in use. Choose another HTTP port before creating the server.";
            }
            if (kindConfig.httpsPort != null && kindConfig.httpsPort > 0 && !isPortAvailable(kindConfig.httpsPort)) {
                return "Port " + kindConfig.httpsPort + " is already in use. Choose another HTTPS port before creating the server.";
            }
        } else if (selectedProvider == KubeServerConfig.Provider.MICROK8S
                && microK8sConfig.enableRegistry
                && microK8sConfig.registryPort > 0
                && !isPortAvailable(microK8sConfig.registryPort)) {
            return "Port " + microK8sConfig.registryPort + " is already in use. Choose another MicroK8s registry port or disable the registry add-on.";
        }
        return null;
    }

    private String providerCompatibilityIssue() {
        // MicroK8s is refused here on every host, which stops any create attempt for it at
        // preflight.
        if (selectedProvider == KubeServerConfig.Provider.MICROK8S) {
            return "MicroK8s support is coming soon in the wizard. For now, use K3d, Minikube, or kind.";
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (selectedProvider == KubeServerConfig.Provider.MICROK8S && !os.contains("linux")) {
            return "MicroK8s is only supported by JalveZo on Linux hosts. On this machine, use K3d, Minikube, or kind instead.";
        }
        return null;
    }

    /**
     * Runs required dependency checks and attempts automatic installer execution
     * through the diagnostics manager when a tool is missing.
     */
    private CompletableFuture<Void> ensureProviderPrerequisites() {
        // The list holds diagnostics names, not shell command names, because toolDiagnostics looks
        // tools up by these keys.
        List<String> requiredTools = new ArrayList<>();
        // Docker is required for every provider except Minikube with a driver other than docker,
        // matched without regard to case.
        if (selectedProvider != KubeServerConfig.Provider.MINIKUBE || "docker".equalsIgnoreCase(minikubeConfig.driver)) {
            requiredTools.add("Docker");
        }
        requiredTools.add("Kubectl");
        switch (selectedProvider) {
            case K3D -> {
                requiredTools.add("K3d");
                // For K3d, Helm is needed when either ingress or the dashboard is enabled; for
                // kind it is needed only for the dashboard. With ingress on, K3d checks Docker,
                // Kubectl, K3d and Helm, in that order.
                if (k3dConfig.installIngress || k3dConfig.installDashboard) {
                    requiredTools.add("Helm");
                }
            }
            case MINIKUBE -> {
                requiredTools.add("Minikube");
            }
            case KIND -> {
                requiredTools.add("Kind");
                if (kindConfig.installDashboard) {
                    requiredTools.add("Helm");
                }
            }
            case MICROK8S -> {
                requiredTools.add("MicroK8s");
            }
        }

        // Starting from a completed future and chaining with thenCompose runs the checks one after
        // another. The first failing tool skips every later check and fails the whole chain.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        appendProgress("Tool preparation started.");
        for (String tool : requiredTools) {
            chain = chain.thenCompose(v -> ensureToolAvailable(tool));
        }
        // This line is reached only when every tool check succeeds; any failure goes straight to
        // the completion handler with its message.
        return chain.thenRun(() -> appendProgress("All required tools are ready. Starting cluster provisioning..."));
    }

    /**
     * Checks one tool. When the check fails, it tries the configured automatic fix, checks again,
     * and fails with a readable message at whichever stage stops it.
     */
    private CompletableFuture<Void> ensureToolAvailable(String toolName) {
        appendProgress("Checking tool: " + toolName);
        return toolDiagnostics.runSingle(toolName).thenCompose(result -> {
            if (result.success()) {
                appendProgress("Tool ready: " + toolName + " - " + result.message());
                return CompletableFuture.completedFuture(null);
            }

            appendProgress("Tool unavailable: " + toolName + " - " + result.message());
            FixAction fixAction = toolDiagnostics.getFixAction(toolName);
            if (fixAction == null) {
                // Without a fix action there is no installer to try, so the chain fails
                // immediately with a fixed message.
                return failedStage(toolName + " is required but no automatic installer is configured.");
            }
            if (!fixAction.isAutoFixAllowed()) {
                // The fix action's own guidance is preferred. When it is blank, the diagnostics
                // result's fix hint is used, and without either the message ends after "before
                // cluster creation."
                String guidance = fixAction.manualGuidance().isBlank() ? result.fixHint() : fixAction.manualGuidance();
                String message = (guidance == null || guidance.isBlank())
                        ? toolName + " requires manual installation before cluster creation."
                        : toolName + " requires manual installation before cluster creation. " + guidance;
                appendProgress(message);
                return failedStage(message);
            }
            appendProgress("Installing tool automatically: " + toolName);
            // The installer runs on the common ForkJoin pool through supplyAsync, and its output
            // is forwarded through emitProgress.
            return CompletableFuture.supplyAsync(() -> fixAction.executeAll(this::emitProgress))
                    .thenCompose(installed -> {
                        if (!installed) {
                            String guidance = fixAction.manualGuidance();
                            String message = (guidance == null || guidance.isBlank())
                                    ? toolName + " installation did not complete successfully."
                                    : toolName + " installation did not complete successfully. " + guidance;
                            appendProgress(message);
                            return failedStage(message);
                        }
                        appendProgress("Re-checking tool after installation: " + toolName);
                        // A successful install is not trusted on its own; the tool is checked
                        // again, and only a passing recheck lets the chain continue.
                        return toolDiagnostics.runSingle(toolName).thenCompose(again -> {
                            if (again.success()) {
                                appendProgress("Tool ready: " + toolName + " - " + again.message());
                                return CompletableFuture.completedFuture(null);
                            }
                            String guidance = fixAction.manualGuidance().isBlank() ? again.fixHint() : fixAction.manualGuidance();
                            String message = (guidance == null || guidance.isBlank())
                                    ? toolName + " still is not available after installation."
                                    : toolName + " still is not available after installation. " + guidance;
                            appendProgress(message);
                            return failedStage(message);
                        });
                    });
        });
    }

    private CompletableFuture<Void> failedStage(String message) {
        // The message is wrapped in an IllegalStateException. unwrap and rootCauseMessage later
        // bring it back out, and failureActionHint matches keywords in it.
        return CompletableFuture.failedFuture(new IllegalStateException(message));
    }

    /**
     * Returns the first external K3d port binding that is already occupied on the host.
     * <p>When the configured registry already exists, its port check is skipped so the
     * existing registry can be reused.</p>
     */
    private String firstBusyPortMessage() {
        // Checks HTTP, then HTTPS, then the registry port, returning the first conflict. Null or
        // non-positive ports are skipped.
        if (k3dConfig.httpPort != null && k3dConfig.httpPort > 0 && !isPortAvailable(k3dConfig.httpPort)) {
            return "Port " + k3dConfig.httpPort + " is already in use. Choose another HTTP port before creating the server.";
        }
        if (k3dConfig.httpsPort != null && k3dConfig.httpsPort > 0 && !isPortAvailable(k3dConfig.httpsPort)) {
            return "Port " + k3dConfig.httpsPort + " is already in use. Choose another HTTPS port before creating the server.";
        }
        // An existing registry with this name returns null before the registry port check, because
        // that registry is expected to hold the port already.
        if (k3dConfig.createRegistry && k3dRegistryExists(k3dConfig.registryName)) {
            return null;
        }
        if (k3dConfig.createRegistry && k3dConfig.registryPort > 0 && !isPortAvailable(k3dConfig.registryPort)) {
            return "Port " + k3dConfig.registryPort + " is already in use. Choose another registry port or disable the local registry.";
        }
        return null;
    }

    /**
     * Checks whether a K3d local registry with the given name already exists.
     *
     * @param registryName configured registry name
     * @return {@code true} when a matching K3d registry is already present and can be reused
     */
    private boolean k3dRegistryExists(String registryName) {
        // With no name, or no k3d on PATH, there is nothing to look up, so the port check that
        // follows runs as usual.
        if (registryName == null || registryName.isBlank() || !ProcessRunner.isCommandAvailable("k3d")) {
            return false;
        }
        try {
            // get() waits for the command output on the calling thread before matching.
            String output = ProcessRunner.runShellCapture("k3d registry list").get();
            if (output == null || output.isBlank()) {
                return false;
            }
            String expected = registryName.trim();
            String expectedWithPrefix = "k3d-" + expected;
            // The output is trimmed and blank lines dropped, and a bare NAME header line is
            // ignored. Any remaining line that contains the name, with or without the "k3d-"
            // prefix, counts as a match.
            return output.lines()
                    .map(String::trim)
                    .filter(line -> !line.isBlank())
                    .filter(line -> !line.equalsIgnoreCase("NAME"))
                    .anyMatch(line -> line.contains(expected) || line.contains(expectedWithPrefix));
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean isPortAvailable(int port) {
        // Binding a server socket on the port and closing it at once tests whether the port is
        // free. Any exception, whether the port is in use, out of range or denied, is treated as
        // busy.
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Preload provider-specific defaults sized from the detected host capacity. */
    private void applyRecommendation(KubeServerConfig.Provider provider) {
        // Also selects the given provider, so applying the Recommended preset keeps the wizard on
        // that provider.
        selectedType = KubeServerConfig.Type.LOCAL;
        selectedProvider = provider;

        // On a 16 GB, 8-thread host, K3d gets one server, one agent, ports 8080/8443, ingress on,
        // dashboard off, and a local registry on port 5001, because memory is at least 12 GB.
        if (provider == KubeServerConfig.Provider.K3D) {
            k3dConfig.type     = KubeServerConfig.Type.LOCAL;
            k3dConfig.provider = KubeServerConfig.Provider.K3D;
            k3dConfig.setName("k3d-cluster");
            k3dConfig.servers  = 1;
            k3dConfig.agents   = recommendedK3dAgents();
            k3dConfig.httpPort = 8080;
            k3dConfig.httpsPort = 8443;
            k3dConfig.installIngress   = true;
            k3dConfig.installDashboard = false;
            k3dConfig.createRegistry   = recommendation.memoryMb() >= 12 * 1024L;
            k3dConfig.registryName     = "registry.localhost";
            k3dConfig.registryPort     = 5001;
            k3dConfig.k3sVersion = "";
            k3dConfig.extraArgs  = List.of();
        } else if (provider == KubeServerConfig.Provider.MINIKUBE) {
            minikubeConfig.type = KubeServerConfig.Type.LOCAL;
            minikubeConfig.provider = KubeServerConfig.Provider.MINIKUBE;
            minikubeConfig.setProfileName("minikube-cluster");
            // On a 16 GB, 8-thread host, Minikube gets 2 CPUs, 6554 MB and 1 node with the docker
            // driver. The dashboard is enabled because 16384 MB reaches the 16 GB threshold.
            minikubeConfig.cpus = recommendedMinikubeCpus();
            minikubeConfig.memoryMb = recommendedMinikubeMemoryMb();
            minikubeConfig.nodes = recommendedMinikubeNodes();
            minikubeConfig.driver = "docker";
            minikubeConfig.kubernetesVersion = "";
            minikubeConfig.enableIngress = true;
            minikubeConfig.enableDashboard = recommendation.memoryMb() >= 16 * 1024L;
        } else if (provider == KubeServerConfig.Provider.KIND) {
            kindConfig.type = KubeServerConfig.Type.LOCAL;
            kindConfig.provider = KubeServerConfig.Provider.KIND;
            kindConfig.setName("kind-cluster");
            kindConfig.controlPlanes = 1;
            // Adds one worker only on hosts with at least 12 GB, matching the suggestion shown in
            // the sizing row.
            kindConfig.workers = recommendation.memoryMb() >= 12 * 1024L ? 1 : 0;
            kindConfig.httpPort = 8080;
            kindConfig.httpsPort = 8443;
            kindConfig.kubernetesVersion = "";
            kindConfig.installIngress = true;
            kindConfig.installDashboard = false;
        } else {
            // Enables the registry add-on on port 32000 only on hosts with at least 12 GB, and
            // keeps DNS and ingress on.
            microK8sConfig.type = KubeServerConfig.Type.LOCAL;
            microK8sConfig.provider = KubeServerConfig.Provider.MICROK8S;
            microK8sConfig.setClusterName("microk8s");
            microK8sConfig.channel = "1.31/stable";
            microK8sConfig.enableDns = true;
            microK8sConfig.enableIngress = true;
            microK8sConfig.enableDashboard = false;
            microK8sConfig.enableRegistry = recommendation.memoryMb() >= 12 * 1024L;
            microK8sConfig.registryPort = 32000;
        }
    }

    /**
     * Picks a default provider from the detected CPU threads, physical memory and
     * which of docker/k3d/kind/minikube are available on the PATH.
     */
    private DeviceRecommendation detectRecommendation() {
        // Picks a provider in fixed tiers from CPU threads, physical memory and PATH lookups of
        // docker, k3d, kind and minikube. The title and description for each tier are stored in
        // the record along with it.
        int processors = detectCpuThreads();
        long availableMb = detectPhysicalMemoryMb();
        boolean linux = currentOsLabel().equals("Linux");
        boolean dockerAvailable = ProcessRunner.isCommandAvailable("docker");
        boolean k3dAvailable = ProcessRunner.isCommandAvailable("k3d");
        boolean kindAvailable = ProcessRunner.isCommandAvailable("kind");
        boolean minikubeAvailable = ProcessRunner.isCommandAvailable("minikube");
        KubeServerConfig.Provider suggestedProvider;
        String suggestedTitle;
        String suggestedDescription;

        // The top tier needs Docker, at least 12 GB and 6 threads. K3d wins this tier when it is
        // installed, and kind is picked next when only kind is present.
        if (dockerAvailable && k3dAvailable && availableMb >= 12 * 1024L && processors >= 6) {
            suggestedProvider = KubeServerConfig.Provider.K3D;
            suggestedTitle = "Balanced multi-node K3d";
            suggestedDescription = "This device can comfortably run a local K3d cluster with ingress enabled, optional registry support, and one or two worker agents.";
        } else if (dockerAvailable && kindAvailable && availableMb >= 12 * 1024L && processors >= 6) {
            suggestedProvider = KubeServerConfig.Provider.KIND;
            suggestedTitle = "Balanced kind topology";
            suggestedDescription = "This host has enough capacity for a small multi-node kind cluster with Docker-backed control-plane and worker nodes.";
        } else if (dockerAvailable && availableMb >= 8 * 1024L && processors >= 4) {
            suggestedProvider = KubeServerConfig.Provider.K3D;
            suggestedTitle = "Lean K3d developer cluster";
            suggestedDescription = "A lightweight K3d setup is recommended for fast local feedback while staying within a moderate desktop footprint.";
        } else if (!minikubeAvailable && dockerAvailable) {
            suggestedProvider = KubeServerConfig.Provider.K3D;
            suggestedTitle = "Practical K3d baseline";
            suggestedDescription = "Docker is available, so K3d remains the best default for a fast local workflow with a restrained resource footprint.";
        } else {
            suggestedProvider = KubeServerConfig.Provider.MINIKUBE;
            suggestedTitle = "Compact Minikube profile";
            suggestedDescription = "This host is better suited to a smaller Minikube profile with a controlled memory footprint and broad local compatibility.";
        }

        // Memory below 4096 MB is raised to 4096 in the stored snapshot, so every sizing formula
        // sees at least 4 GB even though the provider choice above used the raw value.
        return new DeviceRecommendation(processors, Math.max(4096L, availableMb), suggestedProvider,
                suggestedTitle, suggestedDescription);
    }

    /**
     * Best-effort physical memory reading.
     * <p>Linux first tries {@code /proc/meminfo} so the recommendation reflects the
     * machine itself instead of the incidental runtime max heap. If that fails, it
     * reflectively calls the JVM OS bean's total-memory methods, and finally falls
     * back to the max heap.</p>
     */
    private long detectPhysicalMemoryMb() {
        // Any read or parse failure is swallowed so detection falls through to the JVM bean and
        // then the heap.
        try {
            Path meminfo = Path.of("/proc/meminfo");
            if (Files.isReadable(meminfo)) {
                for (String line : Files.readAllLines(meminfo)) {
                    if (line.startsWith("MemTotal:")) {
                        String[] parts = line.trim().split("\\s+");
                        if (parts.length >= 2) {
                            // The MemTotal line is in kB. "MemTotal: 16318412 kB" splits into
                            // three parts, and 16318412 / 1024 gives 15935 MB, with a floor of
                            // 2048 MB.
                            long kb = Long.parseLong(parts[1]);
                            return Math.max(2 * 1024L, kb / 1024L);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        try {
            // The total-memory getters live on the com.sun.management subinterface, not the
            // java.lang.management one, so they are found by name. The newer getTotalMemorySize is
            // tried before the older getTotalPhysicalMemorySize. Bytes are divided by 1 MiB with
            // the same 2048 MB floor.
            Object osBean = ManagementFactory.getOperatingSystemMXBean();
            Method method = null;
            try {
                method = osBean.getClass().getMethod("getTotalMemorySize");
            } catch (NoSuchMethodException ignored) {
                method = osBean.getClass().getMethod("getTotalPhysicalMemorySize");
            }
            Object value = method.invoke(osBean);
            if (value instanceof Number number) {
                return Math.max(2 * 1024L, number.longValue() / (1024L * 1024L));
            }
        } catch (Exception ignored) {
        }

        // The last resort reports the JVM's max heap, floored at 4096 MB, since no host figure
        // could be read.
        return Math.max(4096L, Runtime.getRuntime().maxMemory() / (1024L * 1024L));
    }

    /** Best-effort logical CPU count using /proc/cpuinfo on Linux, then the portable JVM fallback. */
    private int detectCpuThreads() {
        try {
            Path cpuinfo = Path.of("/proc/cpuinfo");
            if (Files.isReadable(cpuinfo)) {
                try (Stream<String> lines = Files.lines(cpuinfo)) {
                    // Counts lines starting with "processor", one per logical CPU entry. A count
                    // of zero falls through to the JVM value.
                    long count = lines
                            .filter(line -> line.startsWith("processor"))
                            .count();
                    if (count > 0) {
                        return (int) count;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // availableProcessors is floored at 1 so later divisions and thresholds always see at
        // least one thread.
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    private int clamp(int value, int min, int max) {
        // Assumes min is not greater than max. For example, clamp(12, 2, 10) is 10 and clamp(1, 2,
        // 10) is 2.
        return Math.max(min, Math.min(max, value));
    }

    private String displayProviderName() {
        return providerName(selectedProvider);
    }

    /**
     * Display names used in titles, logs and the preview. updatePreview lowercases them, so K3d
     * becomes k3d.
     */
    private String providerName(KubeServerConfig.Provider provider) {
        return switch (provider) {
            case K3D      -> "K3d";
            case MINIKUBE -> "Minikube";
            case KIND -> "kind";
            case MICROK8S -> "MicroK8s";
        };
    }

    private int recommendedK3dAgents() {
        // At least 24 GB and 10 threads give 2 agents, and at least 12 GB and 6 threads give 1
        // agent. A 16 GB, 8-thread host gets 1 agent; smaller hosts get none.
        if (recommendation.memoryMb() >= 24 * 1024L && recommendation.cpuCount() >= 10) {
            return 2;
        }
        if (recommendation.memoryMb() >= 12 * 1024L && recommendation.cpuCount() >= 6) {
            return 1;
        }
        return 0;
    }

    private int recommendedMinikubeCpus() {
        // A third of the threads, clamped to 2 through 10: 12 threads give 4, 3 threads give 2,
        // and 36 threads give 12, which is clamped to 10.
        return clamp(Math.max(2, recommendation.cpuCount() / 3), 2, 10);
    }

    private int recommendedMinikubeMemoryMb() {
        // Forty percent of memory, clamped to 4096 through 24576 MB: 16384 MB gives 6554, 8192 MB
        // gives 3277, raised to 4096, and 65536 MB gives 26214, capped at 24576.
        return clamp((int) Math.round(recommendation.memoryMb() * 0.40), 4096, 24576);
    }

    private int recommendedMinikubeNodes() {
        // Two nodes only with at least 24 GB and 10 threads, the same bar as two K3d agents;
        // otherwise one node.
        return recommendation.memoryMb() >= 24 * 1024L && recommendation.cpuCount() >= 10 ? 2 : 1;
    }

    /**
     * Joins the enabled features with a bullet in fixed order. Ingress and registry give "Ingress
     * • Registry", and nothing enabled gives "Core runtime only".
     */
    private String compactOpsText(boolean ingress, boolean dashboard, boolean registry) {
        StringBuilder sb = new StringBuilder();
        if (ingress) {
            sb.append("Ingress");
        }
        if (dashboard) {
            if (!sb.isEmpty()) sb.append(" • ");
            sb.append("Dashboard");
        }
        if (registry) {
            if (!sb.isEmpty()) sb.append(" • ");
            sb.append("Registry");
        }
        if (sb.isEmpty()) {
            sb.append("Core runtime only");
        }
        return sb.toString();
    }

    /**
     * Applies a lightweight preset tailored to the selected provider; any preset
     * other than "lean" or "larger" restores the recommended defaults.
     */
    private void applySetupPreset(String preset) {
        // Lean and Larger change only sizing and add-on fields, keeping names, ports and the other
        // settings. Any other key reseeds that provider from the host recommendation.
        switch (selectedProvider) {
            case K3D -> {
                if ("lean".equals(preset)) {
                    k3dConfig.servers = 1;
                    k3dConfig.agents = 0;
                    k3dConfig.installDashboard = false;
                    k3dConfig.createRegistry = false;
                } else if ("larger".equals(preset)) {
                    k3dConfig.servers = 1;
                    // Larger always asks for at least one agent; hosts already suggested two keep
                    // two.
                    k3dConfig.agents = Math.max(1, recommendedK3dAgents());
                    k3dConfig.installDashboard = false;
                    k3dConfig.createRegistry = true;
                } else {
                    applyRecommendation(KubeServerConfig.Provider.K3D);
                }
            }
            case MINIKUBE -> {
                if ("lean".equals(preset)) {
                    minikubeConfig.cpus = 2;
                    minikubeConfig.memoryMb = 4096;
                    minikubeConfig.nodes = 1;
                    minikubeConfig.enableDashboard = false;
                } else if ("larger".equals(preset)) {
                    // On a 16 GB, 8-thread host, Larger gives clamp(max(4, 4), 4, 12) = 4 CPUs and
                    // round(16384 × 0.55) = 9011 MB, which lies inside the 6144 to 28672 MB range.
                    minikubeConfig.cpus = clamp(Math.max(4, recommendation.cpuCount() / 2), 4, 12);
                    minikubeConfig.memoryMb = clamp((int) Math.round(recommendation.memoryMb() * 0.55), 6144, 28672);
                    minikubeConfig.nodes = recommendedMinikubeNodes();
                    minikubeConfig.enableDashboard = false;
                } else {
                    applyRecommendation(KubeServerConfig.Provider.MINIKUBE);
                }
            }
            case KIND -> {
                if ("lean".equals(preset)) {
                    kindConfig.controlPlanes = 1;
                    kindConfig.workers = 0;
                    kindConfig.installDashboard = false;
                } else if ("larger".equals(preset)) {
                    kindConfig.controlPlanes = 1;
                    // Unlike the other providers, Larger for kind uses a fixed two workers
                    // regardless of host size.
                    kindConfig.workers = 2;
                    kindConfig.installDashboard = false;
                } else {
                    applyRecommendation(KubeServerConfig.Provider.KIND);
                }
            }
            case MICROK8S -> {
                if ("lean".equals(preset)) {
                    microK8sConfig.enableDashboard = false;
                    microK8sConfig.enableRegistry = false;
                } else if ("larger".equals(preset)) {
                    microK8sConfig.enableDashboard = false;
                    microK8sConfig.enableRegistry = true;
                } else {
                    applyRecommendation(KubeServerConfig.Provider.MICROK8S);
                }
            }
        }
        // The form is rebuilt so its controls show the new config values. That rebuild highlights
        // Recommended, so the chosen preset must be highlighted afterwards.
        rebuildSetupPane();
        highlightPreset(preset);
    }

    private String providerSetupDescription() {
        return switch (selectedProvider) {
            case K3D      -> "Define node layout, ports, add-ons, registry settings, and optional k3s arguments.";
            case MINIKUBE -> "Define the local profile, CPU and memory allocation, nodes, driver, and optional add-ons.";
            case KIND -> "Define the cluster name, node topology, Kubernetes version, ingress mapping, and optional dashboard.";
            case MICROK8S -> "Define the snap channel and built-in add-ons for a Linux-first MicroK8s runtime.";
        };
    }

    /**
     * Short description placed in the setup description label when the setup pane is rebuilt.
     */
    private String providerSetupSummary() {
        return switch (selectedProvider) {
            case K3D      -> "Fast local cluster with ports, ingress, and optional registry.";
            case MINIKUBE -> "Single-profile cluster with controlled runtime sizing.";
            case KIND -> "Multi-node Docker-based cluster for parity and testing.";
            case MICROK8S -> "Linux runtime with snap-managed add-ons and simple ops.";
        };
    }

    private String enabledState(boolean enabled) {
        return enabled ? "enabled" : "disabled";
    }

    /**
     * This helper and the ones below give fixed text per provider for the fit, compatibility,
     * readiness and install labels. Only the MicroK8s texts vary with whether os.name contains
     * "linux".
     */
    private String providerFitHeadline() {
        return switch (selectedProvider) {
            case K3D -> "Docker-native local development";
            case MINIKUBE -> "Compact single-host profile";
            case KIND -> "Parity with CI and multi-node tests";
            case MICROK8S -> "Linux workstation / edge runtime";
        };
    }

    private String providerFitDescription() {
        return switch (selectedProvider) {
            case K3D -> "Fast Docker-native local clusters with ingress and optional registry support.";
            case MINIKUBE -> "Small self-contained clusters with flexible drivers and simple sizing.";
            case KIND -> "Kubernetes-in-Docker topology close to CI and disposable test clusters.";
            case MICROK8S -> "Linux-first runtime with built-in add-ons and a snap-managed lifecycle.";
        };
    }

    private String providerCompatibilityHeadline() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return switch (selectedProvider) {
            case K3D, MINIKUBE, KIND -> "Windows • macOS • Linux";
            // On Linux, MicroK8s is shown as the primary fit; on other hosts as Linux only.
            case MICROK8S -> os.contains("linux") ? "Linux primary" : "Linux only";
        };
    }

    private String providerCompatibilityDescription() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return switch (selectedProvider) {
            case K3D -> "Supported anywhere Docker and kubectl are healthy.";
            case MINIKUBE -> "Supported across desktop OSes with a working driver.";
            case KIND -> "Supported across desktop OSes when Docker is available.";
            case MICROK8S -> os.contains("linux")
                    ? "Use on Linux with snap support and local permissions."
                    : "Prefer K3d, kind, or Minikube on this host.";
        };
    }

    private String providerReadinessHeadline() {
        return switch (selectedProvider) {
            case K3D -> "Needs Docker healthy";
            case MINIKUBE -> "Needs Minikube runtime";
            case KIND -> "Needs Docker healthy";
            case MICROK8S -> "Linux and snap required";
        };
    }

    private String providerReadinessDescription() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return switch (selectedProvider) {
            case K3D -> "Requires Docker, kubectl, and k3d. Helm is only needed when optional add-ons are enabled.";
            case MINIKUBE -> "Requires Docker, kubectl, and Minikube. Driver support varies by host OS.";
            case KIND -> "Requires Docker, kubectl, and kind. Helm is only needed when the optional dashboard is enabled.";
            case MICROK8S -> os.contains("linux")
                    ? "Requires MicroK8s and kubectl. Snap access and local permissions must already be ready."
                    : "MicroK8s is primarily Linux-only. On this platform, prefer K3d, kind, or Minikube unless MicroK8s is already provided externally.";
        };
    }

    private String providerInstallHeadline() {
        return switch (selectedProvider) {
            case K3D, MINIKUBE, KIND -> "Pre-check and auto-fix";
            case MICROK8S -> "Snap-based install";
        };
    }

    private String providerInstallDescription() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return switch (selectedProvider) {
            case K3D -> "JalveZo pre-checks Docker, kubectl, k3d, and optional Helm before create. Missing tools can be repaired through diagnostics where automatic fixes are supported.";
            case MINIKUBE -> "JalveZo pre-checks Docker, kubectl, and Minikube before create. Use this path when you want a fuller driver-based local profile with add-on support.";
            case KIND -> "JalveZo pre-checks Docker, kubectl, kind, and optional Helm before create. On Linux, kind can now be installed into the user-local bin path so cluster creation can continue without a system-wide install.";
            case MICROK8S -> os.contains("linux")
                    ? "MicroK8s is usually installed with `sudo snap install microk8s --classic`. JalveZo can validate readiness, but snap access and local permissions must already be available."
                    : "MicroK8s is not a primary fit on this host OS. Prefer K3d, kind, or Minikube here unless MicroK8s is already provisioned outside JalveZo.";
        };
    }

    /**
     * Descends while a distinct cause exists and the current throwable is a completion or
     * execution wrapper, or has a blank message. A CompletionException around
     * IllegalStateException("Docker is required...") stops at the IllegalStateException. The
     * identity check stops at an exception that reports itself as its own cause.
     */
    private Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current != current.getCause()
                && (current instanceof CompletionException
                || current instanceof ExecutionException
                || current.getMessage() == null || current.getMessage().isBlank())) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Falls back to toString, which gives at least the class name, when the message is blank, and
     * to a fixed text for null. The progress log therefore never gets an empty cause.
     */
    private String rootCauseMessage(Throwable throwable) {
        if (throwable == null) {
            return "Unknown failure";
        }
        String message = throwable.getMessage();
        if (message != null && !message.isBlank()) {
            return message;
        }
        return throwable.toString();
    }

    /**
     * Builds a multi-line block that is appended to the progress pane as one entry, so its lines
     * appear together even when other output arrives.
     */
    private String buildFailureReport(Throwable throwable) {
        KubeServerConfig active = activeConfig();
        StringBuilder sb = new StringBuilder();
        sb.append("Cluster creation failed.").append('\n');
        sb.append("Provider: ").append(displayProviderName()).append('\n');
        sb.append("Cluster: ").append(active.displayName).append('\n');
        sb.append("Context: ").append(activeContextName()).append('\n');
        sb.append("Host: ").append(hostPlatformSummary()).append('\n');
        sb.append("Cause: ").append(rootCauseMessage(throwable)).append('\n');
        String hint = failureActionHint(throwable);
        if (hint != null && !hint.isBlank()) {
            sb.append("Next check: ").append(hint);
        }
        return sb.toString();
    }

    private String hostPlatformSummary() {
        return currentOsLabel() + " / " + normalizedArchitecture();
    }

    private String currentOsLabel() {
        String name = System.getProperty("os.name", "");
        if (name == null || name.isBlank()) {
            return "Unknown OS";
        }
        return name.trim();
    }

    private String normalizedArchitecture() {
        // Folds common aliases, so amd64 and x86_64 both show as x64 and aarch64 as arm64. Other
        // values pass through lowercased, and a blank value becomes unknown-arch.
        String raw = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return switch (raw) {
            case "x86_64", "amd64", "x64" -> "x64";
            case "aarch64", "arm64" -> "arm64";
            default -> raw.isBlank() ? "unknown-arch" : raw;
        };
    }

    /**
     * Checks the lowercased message for keywords in a fixed order and returns the first match. A
     * message naming both docker and kind gets the Docker hint. "Kubectl requires manual
     * installation" matches none of them and gets the generic hint.
     */
    private String failureActionHint(Throwable throwable) {
        String message = rootCauseMessage(throwable).toLowerCase(Locale.ROOT);
        if (message.contains("only supported by jalvezo on linux")) {
            return "Choose K3d, Minikube, or kind for this host OS.";
        }
        // Matches the port conflict messages built by validatePreflight and firstBusyPortMessage.
        if (message.contains("port ") && message.contains("already in use")) {
            return "Change the conflicting port in the definition step and retry.";
        }
        if (message.contains("docker")) {
            return "Confirm Docker is running and that JalveZo can reach the Docker daemon.";
        }
        if (message.contains("helm")) {
            return "Check Helm installation and retry with dashboard disabled if you do not need it.";
        }
        if (message.contains("did not become ready")) {
            return "Review node bootstrap logs and Docker resources, then retry once the runtime is stable.";
        }
        if (message.contains("rename the generated kube context")) {
            return "Check kubeconfig write permissions and existing context names.";
        }
        if (message.contains("microk8s")) {
            return "Check snap access, MicroK8s permissions, and local group membership.";
        }
        if (message.contains("kind")) {
            return "Check Docker health and kind availability on PATH.";
        }
        if (message.contains("minikube")) {
            return "Check the selected Minikube driver and local virtualization support.";
        }
        if (message.contains("k3d")) {
            return "Check Docker health, k3d availability, and any local registry conflicts.";
        }
        return "Review the provisioning output, adjust the definition, and retry.";
    }

    /**
     * All three highlights are cleared before one is set. Unknown keys fall to Recommended, just
     * as applySetupPreset treats them as the recommended defaults.
     */
    private void highlightPreset(String selected) {
        leanPresetButton.getStyleClass().remove("selected");
        recommendedPresetButton.getStyleClass().remove("selected");
        largerPresetButton.getStyleClass().remove("selected");
        switch (selected) {
            case "lean" -> leanPresetButton.getStyleClass().add("selected");
            case "larger" -> largerPresetButton.getStyleClass().add("selected");
            default -> recommendedPresetButton.getStyleClass().add("selected");
        }
    }

    /**
     * Walks the form tree depth-first and attaches a debounced refresh to text, spinner, combo box
     * and checkbox value changes. Edits anywhere in the form then update the summary card without
     * each provider pane knowing about it.
     */
    private void wireSetupListeners(Node node) {
        if (node instanceof TextInputControl tic) {
            tic.textProperty().addListener((o, oldV, newV) -> scheduleSetupRefresh());
        } else if (node instanceof Spinner<?> spinner) {
            spinner.valueProperty().addListener((o, oldV, newV) -> scheduleSetupRefresh());
        } else if (node instanceof ComboBox<?> combo) {
            combo.valueProperty().addListener((o, oldV, newV) -> scheduleSetupRefresh());
        } else if (node instanceof CheckBox checkBox) {
            checkBox.selectedProperty().addListener((o, oldV, newV) -> scheduleSetupRefresh());
        }
        // Recursion uses the unmodifiable child list of every Parent, including the controls
        // matched above, so nested containers are covered.
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                wireSetupListeners(child);
            }
        }
    }

    private void animatePageIn(Node page) {
        // The start values are set before playing so the new page never shows at full opacity
        // before the animation begins.
        page.setOpacity(0);
        page.setTranslateY(18);

        FadeTransition fade = new FadeTransition(Duration.millis(220), page);
        fade.setFromValue(0);
        fade.setToValue(1);

        TranslateTransition slide = new TranslateTransition(Duration.millis(260), page);
        slide.setFromY(18);
        slide.setToY(0);
        slide.setInterpolator(Interpolator.EASE_BOTH);

        // The 220 ms fade and the 260 ms eased slide run together, so the page finishes settling
        // 40 ms after it is fully opaque.
        ParallelTransition tx = new ParallelTransition(fade, slide);
        tx.play();
    }

    /** Host capability snapshot and the provider suggested for it. */
    private record DeviceRecommendation(int cpuCount, long memoryMb,
                                         KubeServerConfig.Provider provider,
                                         String title, String description) {
        /** Formatted RAM with one decimal — e.g. {@code "15.8 GB"}. */
        String memoryLabel() {
            // Locale.ENGLISH fixes the decimal separator to a dot. For example, 15935 MB divided
            // by 1024 is 15.56, which formats as "15.6 GB".
            return String.format(Locale.ENGLISH, "%.1f GB", memoryMb / 1024.0);
        }
    }
}
