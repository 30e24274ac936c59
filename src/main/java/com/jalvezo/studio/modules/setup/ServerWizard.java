/*
 * Runs a modal JavaFX dialog that sizes a local Kubernetes cluster for the host, lets the user
 * adjust it, shows the resulting commands and then provisions it while streaming logs. One mutable
 * config object per provider lives for the dialog's lifetime, and `selectedProvider` decides which
 * one every helper reads and which registry adapter it is handed to. Navigation is driven by
 * `currentStep` (0 to 3) plus the `createInProgress`, `createCompleted` and `createInterrupted`
 * flags, and `updateStepUi` recomputes every button and page from them. Creation is an async chain
 * of tool checks and optional installs followed by the adapter's create call. Log lines from any
 * thread are batched into one pending buffer and flushed on the FX thread.
 */
package com.jalvezo.studio.modules.setup;

import com.jalvezo.studio.core.check.EnvironmentDiagnosticsManager;
import com.jalvezo.studio.core.check.FixAction;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.modules.setup.model.K3dConfig;
import com.jalvezo.studio.modules.setup.model.KindConfig;
import com.jalvezo.studio.modules.setup.model.KubeServerConfig;
import com.jalvezo.studio.modules.setup.model.KubeServerConfig.Provider;
import com.jalvezo.studio.modules.setup.model.MicroK8sConfig;
import com.jalvezo.studio.modules.setup.model.MinikubeConfig;
import com.jalvezo.studio.modules.setup.spi.ProviderRegistry;
import com.jalvezo.studio.service.ProcessRunner;
import com.jalvezo.studio.view.component.common.LogoLoadingIndicator;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Studio-style multi-step wizard for provisioning a Kubernetes cluster.
 *
 * <p>The dialog orchestrates four ordered screens:
 * <ol>
 *   <li><b>Selection</b>: pick a provider (K3d, Minikube, kind) and view the
 *       device-aware recommendation.</li>
 *   <li><b>Definition</b>: render the provider-specific form via
 *       {@link ProviderRegistry}.</li>
 *   <li><b>Preview</b>: show the exact commands the provider would run.</li>
 *   <li><b>Create</b>: stream progress logs while the provider provisions the
 *       server and registers the kube context.</li>
 * </ol>
 *
 * <p>All provider-specific concerns are resolved through
 * {@link ProviderRegistry}. The dialog\u2019s responsibilities are limited to:
 * <ul>
 *   <li>Page navigation and validation;</li>
 *   <li>Device-aware defaults and recommendations;</li>
 *   <li>Pre-flight checks (compatibility issues + busy ports);</li>
 *   <li>Routing log output from adapters into the progress terminal;</li>
 *   <li>Notifying the host (via {@link OnCreated}) when a server has been
 *       created so it can refresh external UI surfaces.</li>
 * </ul>
 */
public class ServerWizard extends Stage {

	/**
	 * Called from inside the `Platform.runLater` block of `startCreate`'s completion handler, so
	 * it runs on the FX thread, after the success card and all four pipeline stages are shown and
	 * before the footer is refreshed. It is never called on failure or interrupt, and it may be
	 * null.
	 */
	public interface OnCreated {
		/**
		 * Called once a cluster has been successfully provisioned and its kube
		 * context has been registered with the host application.
		 *
		 * @param contextName the kubectl context name produced by the provider
		 * @param clusterName the user-facing cluster/profile name
		 */
		void onCreated(String contextName, String clusterName);
	}

	/**
	 * Each value maps to a glyph prefix in `setPipelineStage` and to a pill colour in
	 * `pipelinePillStyle`; `updatePipelineFromLog` and `startCreate` move the four stage pills
	 * between these values.
	 */
	public enum PipelineStatus {
		PENDING, ACTIVE, COMPLETED, FAILED
	}

	/**
	 * Immutable snapshot of host capacity taken once per wizard. `memoryMb` holds the detected
	 * value raised to at least 4096, so all sizing helpers that read it never see less than 4 GB
	 * even on smaller hosts.
	 */
	private record DeviceRecommendation(int cpuCount, long memoryMb, Provider provider, String title,
			String description) {
		/**
		 * Converts megabytes to gigabytes with one decimal and an English locale so the separator
		 * is always a dot, e.g. 16384 MB gives "16.0 GB".
		 */
		String memoryLabel() {
			return String.format(Locale.ENGLISH, "%.1f GB", memoryMb / 1024.0);
		}
	}

	// ==================== Adapters & State ====================

	private final Consumer<String> externalLog;
	/**
	 * Host callback; may be null, in which case a successful create only updates the dialog
	 * itself.
	 */
	private final OnCreated onCreated;
	/**
	 * Built in the constructor with `emitProgress` as its log sink, so every line an adapter
	 * writes reaches both the external log and the progress terminal.
	 */
	private final ProviderRegistry registry;
	/**
	 * Used only during creation, to check one tool at a time and to look up an install action when
	 * a check fails.
	 */
	private final EnvironmentDiagnosticsManager toolDiagnostics = new EnvironmentDiagnosticsManager(
			EnvironmentDiagnosticsManager.DiagnosticProfile.FULL);

	/**
	 * One config per provider, never replaced, so edits made for one engine survive switching to
	 * another and back; `activeConfig` picks the one that matches `selectedProvider`.
	 */
	private final K3dConfig k3dConfig = new K3dConfig();
	private final MinikubeConfig minikubeConfig = new MinikubeConfig();
	private final KindConfig kindConfig = new KindConfig();
	private final MicroK8sConfig microK8sConfig = new MicroK8sConfig();

	/**
	 * Initialised with the other fields, before the constructor body runs; this order matters
	 * because the constructor's `applyRecommendation` call and every `recommended*` helper read
	 * it.
	 */
	private final DeviceRecommendation recommendation = detectRecommendation();
	/**
	 * Always LOCAL; `applyRecommendation` resets it, and it only drives the selection styling of
	 * the local and remote type buttons.
	 */
	private KubeServerConfig.Type selectedType = KubeServerConfig.Type.LOCAL;
	private KubeServerConfig.Provider selectedProvider = Provider.K3D;
	/**
	 * Page index: 0 selection, 1 definition, 2 preview, 3 progress. `goToStep` rejects values
	 * outside 0 to 3, and every switch that renders a page treats anything else as the progress
	 * page.
	 */
	private int currentStep;
	/**
	 * Set only by the success branch of `startCreate`; once true the create button closes the
	 * dialog and the back and cancel buttons are hidden.
	 */
	private boolean createCompleted;
	/**
	 * True from the start of `startCreate` until its completion callback runs on the FX thread;
	 * while set, the back button acts as an interrupt and stepper chips above the current step
	 * cannot be clicked.
	 */
	private boolean createInProgress;
	/**
	 * Checked first in the completion callback, so a cancelled chain is reported as an interrupt
	 * rather than a failure even though cancellation also completes the future with an error.
	 */
	private boolean createInterrupted;
	/**
	 * The composed future of prerequisites plus provider create; kept so `interruptCreate` can
	 * cancel it and check whether it has already finished.
	 */
	private CompletableFuture<Void> activeCreateFuture;

	/**
	 * Log text waiting to be shown, lines joined by newlines. Writers on any thread and the
	 * FX-thread flush both lock on this builder itself.
	 */
	private final StringBuilder pendingProgressBuffer = new StringBuilder(1024);
	/**
	 * True while a flush is queued on the FX thread, so a burst of log lines schedules one
	 * `runLater` instead of one per line.
	 */
	private final AtomicBoolean progressFlushScheduled = new AtomicBoolean(false);

	// ==================== UI: shell ====================

	private final StackPane sceneRoot = new StackPane();
	private final VBox shell = new VBox();
	private final ScrollPane shellScroll = new ScrollPane();
	private final Label subtitleLabel = new Label();
	private final Label stepLabel = new Label();

	// Left rail (stepper)
	private final VBox stepper = new VBox(8);

	// Host pulse (system environment readiness summary)
	private final Label hostOsFlag = new Label();
	private final Label hostArchFlag = new Label();
	private final Label hostCpuFlag = new Label();
	private final Label hostMemoryFlag = new Label();
	private final Label hostDockerFlag = new Label();

	// ==================== UI: selection step ====================

	private final Label toolReadinessLabel = new Label();
	/**
	 * Built during field initialisation like the other choice buttons, which is possible because
	 * `choiceButton` only creates new nodes and touches no other field.
	 */
	private final Button localTypeButton = choiceButton("Local", "Create and manage clusters on this machine.",
			"fas-laptop-code", "Primary", "engine-local");
	private final Button remoteTypeButton = choiceButton("Remote", "Planned for a later release.", "fas-cloud", "Later",
			"engine-remote");
	private final Button k3dProviderButton = choiceButton("K3d", "Fast Docker-native local cluster for daily work.",
			"fas-cubes", "Docker-native", "engine-k3d");
	private final Button minikubeProviderButton = choiceButton("Minikube",
			"Single-host local cluster with broader driver support.", "fas-cube", "Flexible", "engine-minikube");
	private final Button kindProviderButton = choiceButton("kind",
			"Multi-node Kubernetes-in-Docker with CI-friendly parity.", "fas-network-wired", "CI parity", "engine-kind");
	private final Button microK8sProviderButton = choiceButton("MicroK8s",
			"Linux-first runtime support is coming soon.", "fas-microchip", "Coming soon", "engine-microk8s");
	private final Label providerFitTitle = new Label();
	private final Label providerFitText = new Label();
	private final Label compatibilityTitle = new Label();
	private final Label compatibilityText = new Label();
	private final Label defaultsTitle = new Label();
	private final Label defaultsText = new Label();
	private final Label installTitle = new Label();
	private final Label installText = new Label();

	// ==================== UI: definition step ====================

	private final VBox setupHost = new VBox();
	private final VBox setupPresetBar = new VBox(10.0);
	private final Button leanPresetButton = new Button("Lean");
	private final Button recommendedPresetButton = new Button("Recommended");
	private final Button largerPresetButton = new Button("Larger");
	private final Label setupTitle = new Label();
	private final Label setupDescription = new Label();
	private final FontIcon setupHeroIcon = new FontIcon();
	private final Label setupProviderPill = new Label();
	private final Label setupSummaryTitle = new Label();
	private final Label setupSummaryText = new Label();
	private final Label setupContextTitle = new Label();
	private final Label setupContextText = new Label();
	private final Label setupSizingTitle = new Label();
	private final Label setupSizingText = new Label();
	private final Label setupOpsTitle = new Label();
	private final Label setupOpsText = new Label();
	private final VBox setupConfirmCard = new VBox(10.0);

	// ==================== UI: preview & progress ====================

	private final Label previewProviderValue = new Label();
	private final Label previewContextValue = new Label();
	private final Label progressProviderValue = new Label();
	private final Label progressContextValue = new Label();
	private final TextArea previewArea = new TextArea();
	private final Label previewHint = new Label();
	private final LogoLoadingIndicator progressLogo = new LogoLoadingIndicator(LogoLoadingIndicator.Size.COMPACT);
	private final HBox pipelineBar = new HBox(8);
	/**
	 * Filled by `buildPipelineBar`, one label per stage in order; slots stay null until then,
	 * which `setPipelineStage` tolerates.
	 */
	private final Label[] pipelineStageLabels = new Label[4];
	private final VBox completionCard = new VBox(8);
	private final Label completionContextBadge = new Label();
	/**
	 * A negative progress value puts the JavaFX bar in indeterminate mode, so it animates without
	 * the wizard ever reporting a percentage.
	 */
	private final ProgressBar progressBar = new ProgressBar(-1);
	private final Label progressTitle = new Label("Ready to create the server");
	private final Label progressHint = new Label();
	private final TextArea progressArea = new TextArea();

	// ==================== UI: pages & footer ====================

	private final VBox selectionPage = new VBox(18);
	private final VBox setupPage = new VBox(18);
	private final VBox previewPage = new VBox(18);
	private final VBox progressPage = new VBox(18);
	private final StackPane pageHost = new StackPane();

	private HBox footerBar;
	private final Button cancelButton = new Button("Cancel");
	private final Button backButton = new Button("Back");
	private final Button nextButton = new Button("Continue");
	private final Button createButton = new Button("Create server");

	private final Label validationBanner = new Label();
	/**
	 * Coalesces setup edits: each change restarts the 180 ms timer, so typing "jalvezo-dev" quickly
	 * triggers one refresh 180 ms after the last key rather than nine.
	 */
	private final PauseTransition setupRefreshDebounce = new PauseTransition(Duration.millis(180));

	// ==================== Construction ====================

	public ServerWizard(Consumer<String> log, OnCreated onCreated) {
		// Passing a null provider keeps the normal flow that starts on the selection page with the
		// host's recommended engine.
		this(log, onCreated, null);
	}

	/**
	 * Creates the wizard. When {@code initialProvider} is non-null the wizard
	 * pre-selects that provider and jumps directly to the definition step,
	 * skipping the engine-selection screen.
	 */
	public ServerWizard(Consumer<String> log, OnCreated onCreated, Provider initialProvider) {
		this.externalLog = log;
		this.onCreated = onCreated;
		// `this::emitProgress` is bound here while the object is still being built; that is
		// acceptable because the registry only calls it during creation, long after construction
		// ends.
		this.registry = new ProviderRegistry(this::emitProgress);
		// The debounce timer's only action: rerun the insights and, on the preview page, rebuild
		// the command preview.
		this.setupRefreshDebounce.setOnFinished(event -> refreshSetupStateNow());

		// Either branch calls `applyRecommendation`, which also sets `selectedProvider`, so the
		// provider's config holds device-based defaults before any UI reads it.
		if (initialProvider != null) {
			applyRecommendation(initialProvider);
			// Step 1 is the definition page; no selection-page validation runs on this path, so
			// the Docker check of step 0 is skipped.
			currentStep = 1; // jump straight to configuration
		} else {
			applyRecommendation(recommendation.provider());
		}

		// `initModality` must be called before the stage is shown, which is why it is done in the
		// constructor.
		initModality(Modality.WINDOW_MODAL);
		setTitle("Create Kubernetes Cluster");
		setResizable(true);
		// The minimum size comes from `ResponsiveSizing`, whose three arguments are passed as
		// given; the wizard does not clamp them further.
		setMinWidth(ResponsiveSizing.width(780, 680, 800));
		setMinHeight(ResponsiveSizing.height(540, 480, 560));
		// Order matters: `buildUi` creates the pages, footer and scene, `rebuildSetupPane` fills
		// the definition page, `updatePreview` fills the command text, and only then can
		// `updateStepUi` pick the page and set the button states.
		buildUi();
		rebuildSetupPane();
		updatePreview();
		updateStepUi();
	}

	/**
	 * Selects a provider, applies its recommended defaults and rebuilds the
	 * setup pane.
	 */
	public void selectProvider(Provider provider) {
		// Ignoring null and the already selected provider keeps the user's current edits, because
		// re-applying the recommendation would reset every field of that provider's config.
		if (provider != null && provider != selectedProvider) {
			applyRecommendation(provider);
			rebuildSetupPane();
			refreshSelectionState();
		}
	}

	/**
	 * Checks only for "dark" before adding both classes, so repeated calls never duplicate them;
	 * `removeAll` drops both even if only one was present.
	 */
	public void syncDarkMode(boolean dark) {
		if (dark) {
			if (!sceneRoot.getStyleClass().contains("dark")) {
				sceneRoot.getStyleClass().addAll("dark", "dark-theme");
			}
		} else {
			sceneRoot.getStyleClass().removeAll("dark", "dark-theme");
		}
	}

	/**
	 * Jumps without running the per-step validation used by the Continue button; out-of-range
	 * steps are ignored silently.
	 */
	public void goToStep(int step) {
		if (step < 0 || step > 3) {
			return;
		}
		// Rebuilding the setup pane also resets the highlighted preset to "recommended" and reruns
		// the insights.
		if (step >= 1) {
			rebuildSetupPane();
		}
		// Only pages 2 and 3 show command or context text, so the preview is regenerated just for
		// them.
		if (step >= 2) {
			updatePreview();
		}
		currentStep = step;
		updateStepUi();
	}

	// ==================== UI building ====================

	private void buildUi() {
		// Builds the whole scene graph once: a fixed sidebar with logo, stepper and Docker status
		// on the left, and on the right the header, scrolling page host, validation banner and
		// footer. Pages are built once here and later only swapped into `pageHost`.
		sceneRoot.getStyleClass().addAll("root", "server-wizard-root");

		// ── Modern dual-pane split layout shell ──
		shell.getStyleClass().add("server-wizard-shell");
		shell.setSpacing(18);
		shell.setMaxWidth(Double.MAX_VALUE);
		shell.setPrefWidth(
				ResponsiveSizing.width(980, 620, 980));
		shell.setFillWidth(true);

		// ── Left Sidebar Panel ──
		URL logoUrl = getClass().getResource("/icons/app_icon.png");
		// The logo is loaded at 72 px and shown at 36 px with smoothing so it stays sharp on
		// scaled displays; when the resource is missing a font icon takes its place, so a missing
		// image never breaks the layout.
		StackPane iconWrap;
		if (logoUrl != null) {
			ImageView logoView = new ImageView(new Image(logoUrl.toExternalForm(), 72, 72, true, true));
			logoView.setFitWidth(36);
			logoView.setFitHeight(36);
			logoView.setPreserveRatio(true);
			logoView.setSmooth(true);
			iconWrap = new StackPane(logoView);
			iconWrap.setPrefSize(36, 36);
			iconWrap.setMinSize(36, 36);
			iconWrap.setMaxSize(36, 36);
		} else {
			iconWrap = new StackPane(new FontIcon("fas-server"));
			iconWrap.getStyleClass().add("server-wizard-icon");
		}

		Label railBrand = new Label("JalveZo Studio");
		railBrand.getStyleClass().add("server-wizard-card-title");
		Label railSub = new Label("Create Cluster");
		railSub.getStyleClass().add("server-wizard-subtitle");

		HBox railHeader = new HBox(10, iconWrap, new VBox(1, railBrand, railSub));
		railHeader.setAlignment(Pos.CENTER_LEFT);

		stepper.getStyleClass().add("server-wizard-stepper");
		stepper.setFillWidth(true);
		stepper.setPadding(new Insets(12, 0, 0, 0));

		// The Docker label is computed once at build time and is not refreshed later, so starting
		// Docker while the dialog is open does not change it.
		hostDockerFlag.getStyleClass().addAll("server-wizard-host-flag", "tone-docker");
		hostDockerFlag.setText(ProcessRunner.isCommandAvailable("docker") ? "Docker Ready" : "Docker Required");
		hostDockerFlag.setMaxWidth(Double.MAX_VALUE);
		hostDockerFlag.setAlignment(Pos.CENTER);

		// Spacer pushes the Docker status to the bottom of the sidebar, below the stepper
		Region railSpacer = new Region();
		// The growing spacer pushes the Docker status to the bottom of the sidebar under the
		// stepper.
		VBox.setVgrow(railSpacer, Priority.ALWAYS);

		VBox sidebar = new VBox(12, railHeader, new Separator(), stepper, railSpacer, hostDockerFlag);
		sidebar.getStyleClass().add("server-wizard-sidebar");
		sidebar.setPrefWidth(232);
		sidebar.setMinWidth(216);
		sidebar.setMaxWidth(244);
		sidebar.setPadding(new Insets(22, 16, 20, 16));

		// ── Right Main Panel ──
		stepLabel.getStyleClass().add("server-wizard-step-label");
		Label title = new Label("Create Kubernetes Cluster");
		title.getStyleClass().add("server-wizard-title");
		subtitleLabel.getStyleClass().add("server-wizard-subtitle");
		subtitleLabel.setWrapText(true);
		VBox header = new VBox(4, stepLabel, title, subtitleLabel);
		header.getStyleClass().add("server-wizard-header");

		buildSelectionPage();
		buildSetupPage();
		buildPreviewPage();
		buildProgressPage();

		pageHost.getStyleClass().add("server-wizard-page-host");
		VBox.setVgrow(pageHost, Priority.ALWAYS);
		// The page host sits inside a scroll pane that fits its width and height, so short pages
		// fill the area and only tall pages scroll vertically.
		shellScroll.setContent(pageHost);
		shellScroll.setFitToWidth(true);
		shellScroll.setFitToHeight(true);
		shellScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		shellScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		shellScroll.getStyleClass().add("server-wizard-shell-scroll");
		VBox.setVgrow(shellScroll, Priority.ALWAYS);

		// The banner starts hidden and unmanaged so it takes no layout space;
		// `showValidationError` and `clearValidationError` toggle both flags together.
		validationBanner.setWrapText(true);
		validationBanner.setStyle(
				"-fx-font-family: \"Inter\"; -fx-font-size: 12px; -fx-font-weight: 600; "
						+ "-fx-text-fill: #ef4444; -fx-padding: 8 12; "
						+ "-fx-background-radius: 8; -fx-background-color: rgba(239, 68, 68, 0.12); "
						+ "-fx-border-color: rgba(239, 68, 68, 0.35); -fx-border-radius: 8;");
		validationBanner.setVisible(false);
		validationBanner.setManaged(false);

		// `footer()` also assigns `footerBar` itself; the assignment here just keeps the same
		// instance.
		footerBar = footer();
		VBox rightPane = new VBox(14, header, shellScroll, validationBanner, footerBar);
		rightPane.getStyleClass().add("server-wizard-layout");
		rightPane.setPadding(new Insets(24, 28, 20, 28));
		rightPane.setFillWidth(true);
		HBox.setHgrow(rightPane, Priority.ALWAYS);
		VBox.setVgrow(rightPane, Priority.ALWAYS);

		HBox splitRoot = new HBox(sidebar, rightPane);
		splitRoot.setFillHeight(true);
		sceneRoot.getChildren().setAll(splitRoot);

		// Initial scene size comes from `ResponsiveSizing`, separate from the stage minimums set
		// in the constructor.
		Scene scene = new Scene(sceneRoot, ResponsiveSizing.width(920, 720, 960),
				ResponsiveSizing.height(630, 520, 670));
		// The dark scene fill matches the forced dark theme below, so no light background shows
		// while styles load or during a resize.
		scene.setFill(Color.web("#070b14"));
		syncDarkMode(true);
		// Each stylesheet is added only if the resource exists, in the order app, table, theme;
		// later sheets win ties over earlier ones, so theme rules override app rules of equal
		// specificity.
		URL css = getClass().getResource("/app.css");
		if (css != null) {
			scene.getStylesheets().add(css.toExternalForm());
		}
		URL tableCss = getClass().getResource("/css/TableStyles.css");
		if (tableCss != null) {
			scene.getStylesheets().add(tableCss.toExternalForm());
		}
		URL themeCss = getClass().getResource("/css/theme.css");
		if (themeCss != null) {
			scene.getStylesheets().add(themeCss.toExternalForm());
		}
		setScene(scene);
	}

	/**
	 * Builds the engine-selection card: a two-by-two grid of provider cards plus a prerequisites
	 * strip whose text `refreshSelectionState` rewrites on every step change.
	 */
	private void buildSelectionPage() {
		selectionPage.getStyleClass().add("server-wizard-page");
		selectionPage.setFillWidth(true);
		selectionPage.setPadding(new Insets(2, 0, 4, 0));

		// Kubernetes engine choices in a visual 2x2 grid
		VBox providerCard = new VBox(14);
		providerCard.getStyleClass().add("server-wizard-card");
		providerCard.setPadding(new Insets(18, 22, 18, 22));

		HBox cardTop = new HBox(8);
		cardTop.setAlignment(Pos.CENTER_LEFT);
		Label sectionTitle = new Label("Choose Kubernetes Engine");
		sectionTitle.getStyleClass().add("server-wizard-card-title");

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		Label modeBadge = new Label("Local Workstation Mode");
		modeBadge.getStyleClass().addAll("server-wizard-badge", "tone-accent");
		cardTop.getChildren().addAll(sectionTitle, spacer, modeBadge);

		// Provider grid layout (2x2 grid with equal card widths & heights)
		VBox providerGrid = new VBox(14,
				new HBox(14, k3dProviderButton, minikubeProviderButton),
				new HBox(14, kindProviderButton, microK8sProviderButton)
		);
		providerGrid.getStyleClass().add("server-wizard-choice-grid");

		// Make engine choice buttons stretch and be perfectly equal sized
		HBox.setHgrow(k3dProviderButton, Priority.ALWAYS);
		HBox.setHgrow(minikubeProviderButton, Priority.ALWAYS);
		HBox.setHgrow(kindProviderButton, Priority.ALWAYS);
		HBox.setHgrow(microK8sProviderButton, Priority.ALWAYS);
		k3dProviderButton.setMaxWidth(Double.MAX_VALUE);
		minikubeProviderButton.setMaxWidth(Double.MAX_VALUE);
		kindProviderButton.setMaxWidth(Double.MAX_VALUE);
		microK8sProviderButton.setMaxWidth(Double.MAX_VALUE);

		// The MicroK8s card is disabled and has no action handler, so it cannot become the
		// selection from this page.
		microK8sProviderButton.setDisable(true);

		// Unlike `selectProvider`, these handlers do not call `applyRecommendation`, so the chosen
		// provider's config keeps whatever values it already holds; the setup pane is rebuilt so
		// the definition page matches the new provider.
		k3dProviderButton.setOnAction(e -> {
			selectedProvider = Provider.K3D;
			rebuildSetupPane();
			refreshSelectionState();
		});
		minikubeProviderButton.setOnAction(e -> {
			selectedProvider = Provider.MINIKUBE;
			rebuildSetupPane();
			refreshSelectionState();
		});
		kindProviderButton.setOnAction(e -> {
			selectedProvider = Provider.KIND;
			rebuildSetupPane();
			refreshSelectionState();
		});

		// Beautiful sleek tool readiness footer line
		HBox toolStrip = new HBox(10);
		// The strip's label text is the tool-status line from `providerToolStatus`, set later by
		// `refreshSelectionState`.
		toolStrip.setAlignment(Pos.CENTER_LEFT);
		toolStrip.getStyleClass().add("server-wizard-tool-preflight-strip");
		toolStrip.setPadding(new Insets(8, 14, 8, 14));

		FontIcon preflightIcon = new FontIcon("fas-wrench");
		preflightIcon.getStyleClass().add("server-wizard-preflight-icon");

		Label toolTag = new Label("SYSTEM PREREQUISITES:");
		toolTag.getStyleClass().add("server-wizard-preflight-tag");

		toolReadinessLabel.getStyleClass().add("server-wizard-preflight-text");
		toolStrip.getChildren().addAll(preflightIcon, toolTag, toolReadinessLabel);

		providerCard.getChildren().addAll(cardTop, providerGrid, toolStrip);
		selectionPage.getChildren().setAll(providerCard);
	}

	/**
	 * Builds the definition page: header with provider icon and preset buttons, a host box that
	 * `rebuildSetupPane` fills with the provider's own form, and a specification strip whose
	 * labels `updateSetupInsights` rewrites.
	 */
	private void buildSetupPage() {
		setupPage.getStyleClass().add("server-wizard-page");
		setupPage.setFillWidth(true);
		setupPage.setPadding(new Insets(2, 0, 4, 0));

		VBox setupContainer = new VBox(12);
		setupContainer.getStyleClass().add("server-wizard-card");
		setupContainer.setPadding(new Insets(16, 20, 16, 20));
		VBox.setVgrow(setupContainer, Priority.ALWAYS);

		// Beautiful Setup Config Header (Coalesced one-liner)
		HBox introTop = new HBox(14);
		introTop.setAlignment(Pos.CENTER_LEFT);
		introTop.getStyleClass().add("server-wizard-setup-header");

		StackPane heroIconWrap = new StackPane(setupHeroIcon);
		heroIconWrap.getStyleClass().add("server-wizard-provider-hero");

		VBox introText = new VBox(2);
		setupTitle.getStyleClass().add("server-wizard-hero-title");
		setupProviderPill.getStyleClass().addAll("server-wizard-recommendation-pill", "server-wizard-provider-pill");

		introText.getChildren().addAll(setupTitle, setupDescription);

		Region introSpacer = new Region();
		HBox.setHgrow(introSpacer, Priority.ALWAYS);

		// The three preset buttons map to the strings "lean", "recommended" and "larger", which
		// `applySetupPreset` and `highlightPreset` compare against.
		HBox presetRow = new HBox(6, leanPresetButton, recommendedPresetButton, largerPresetButton);
		presetRow.setAlignment(Pos.CENTER_RIGHT);
		presetRow.getStyleClass().add("server-wizard-preset-row");
		// Color-coded preset tones
		leanPresetButton.getStyleClass().addAll("server-wizard-preset-btn", "tone-arch");
		recommendedPresetButton.getStyleClass().addAll("server-wizard-preset-btn", "tone-cpu");
		largerPresetButton.getStyleClass().addAll("server-wizard-preset-btn", "tone-memory");

		// Minimum width equal to preferred width stops the buttons from shrinking and truncating
		// their labels; turning off focus traversal keeps keyboard focus in the form fields.
		for (Button presetButton : List.of(leanPresetButton, recommendedPresetButton, largerPresetButton)) {
			presetButton.setMinWidth(Region.USE_PREF_SIZE);
			presetButton.setCursor(javafx.scene.Cursor.HAND);
			presetButton.setFocusTraversable(false);
		}
		leanPresetButton.setOnAction(e -> applySetupPreset("lean"));
		recommendedPresetButton.setOnAction(e -> applySetupPreset("recommended"));
		largerPresetButton.setOnAction(e -> applySetupPreset("larger"));

		HBox.setHgrow(introText, Priority.ALWAYS);
		introTop.getChildren().addAll(heroIconWrap, introText, presetRow);

		// `setAll` replaces any earlier classes, so the host always carries exactly this one
		// class.
		setupHost.getStyleClass().setAll("server-wizard-setup-host");
		VBox.setVgrow(setupHost, Priority.ALWAYS);

		// Elegant summary cards strip at the bottom (Slick horizontal badges)
		HBox specStrip = new HBox(12);
		specStrip.setAlignment(Pos.CENTER_LEFT);
		specStrip.getStyleClass().add("server-wizard-spec-strip");
		specStrip.setPadding(new Insets(8, 14, 8, 14));

		FontIcon specIcon = new FontIcon("fas-sliders-h");
		specIcon.getStyleClass().add("server-wizard-spec-icon");

		Label specTag = new Label("SPECIFICATION:");
		specTag.getStyleClass().add("server-wizard-spec-tag");

		specStrip.getChildren().addAll(
				specIcon,
				specTag,
				specChip(setupSummaryTitle, setupSummaryText),
				specChip(setupContextTitle, setupContextText),
				specChip(setupSizingTitle, setupSizingText)
		);

		setupContainer.getChildren().addAll(introTop, setupHost, specStrip);
		setupPage.getChildren().setAll(setupContainer);
	}

	/**
	 * Adds the title and text classes to the labels passed in, so calling it twice with the same
	 * labels would stack duplicate classes; here each pair is used once.
	 */
	private HBox specChip(Label title, Label text) {
		HBox chip = new HBox(6);
		chip.setAlignment(Pos.CENTER_LEFT);
		chip.getStyleClass().add("server-wizard-spec-chip");
		title.getStyleClass().add("server-wizard-spec-chip-title");
		text.getStyleClass().add("server-wizard-spec-chip-text");
		chip.getChildren().addAll(title, text);
		return chip;
	}

	/**
	 * Builds the read-only command preview: a terminal-style header with a copy button, the text
	 * area that `updatePreview` fills, and summary badges whose provider and context values
	 * `refreshPreviewAndProgressSummary` updates.
	 */
	private void buildPreviewPage() {
		previewPage.getStyleClass().add("server-wizard-page");
		previewPage.setFillWidth(true);
		previewPage.setPadding(new Insets(2, 0, 4, 0));

		VBox previewCard = new VBox(12);
		previewCard.getStyleClass().addAll("server-wizard-card", "server-wizard-terminal-card");
		previewCard.setPadding(new Insets(16, 20, 16, 20));
		VBox.setVgrow(previewCard, Priority.ALWAYS);

		// Beautiful Terminal Header with Window dots & Copy Buttons
		HBox previewHeader = new HBox(12);
		previewHeader.setAlignment(Pos.CENTER_LEFT);

		// Terminal Window Dots (Decorative)
		HBox windowDots = new HBox(6,
				windowDot("#ef4444"),
				windowDot("#f59e0b"),
				windowDot("#10b981")
		);
		windowDots.getStyleClass().add("server-wizard-terminal-dots");

		StackPane previewIcon = new StackPane(new FontIcon("fas-terminal"));
		previewIcon.getStyleClass().add("server-wizard-terminal-icon");

		VBox previewText = new VBox(3);
		Label previewTitle = new Label("cluster-provision.sh");
		previewTitle.getStyleClass().add("server-wizard-card-title");
		Label previewSubtitle = new Label("Review the generated commands before executing the provisioning workflow.");
		previewSubtitle.getStyleClass().add("server-wizard-card-text");
		previewText.getChildren().addAll(previewTitle, previewSubtitle);

		Region headerSpacer = new Region();
		HBox.setHgrow(headerSpacer, Priority.ALWAYS);

		Label shellBadge = new Label("bash");
		shellBadge.getStyleClass().add("server-wizard-shell-badge");
		shellBadge.setMinWidth(Region.USE_PREF_SIZE);

		Button copyBtn = new Button("Copy");
		copyBtn.getStyleClass().setAll("server-wizard-copy-btn");
		copyBtn.setMinWidth(Region.USE_PREF_SIZE);
		copyBtn.setCursor(javafx.scene.Cursor.HAND);
		copyBtn.setFocusTraversable(false);
		FontIcon copyIcon = new FontIcon("fas-copy");
		copyIcon.setIconColor(Color.web("#e2e8f0"));
		copyBtn.setGraphic(copyIcon);
		// Copies whatever the preview area currently shows, so the clipboard always matches the
		// last `updatePreview` result.
		copyBtn.setOnAction(e -> {
			javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
			javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
			content.putString(previewArea.getText());
			clipboard.setContent(content);
			com.jalvezo.studio.view.component.dialog.Toast.show("Commands copied to clipboard");
		});

		previewHeader.getChildren().addAll(windowDots, previewIcon, previewText, headerSpacer, shellBadge, copyBtn);

		// Not editable, so the user can select and copy but cannot change commands; the commands
		// actually run come from the adapter, not from this text.
		previewArea.getStyleClass().add("server-wizard-preview");
		previewArea.setEditable(false);
		previewArea.setWrapText(false);
		// Wrapping is off so each command stays on one line and scrolls horizontally instead of
		// breaking at spaces.
		previewArea.setPrefRowCount(10);
		VBox.setVgrow(previewArea, Priority.ALWAYS);

		// Beautiful Summary strip at the bottom of the preview terminal (Modern status badges)
		javafx.scene.layout.FlowPane summaryStrip = new javafx.scene.layout.FlowPane(8.0, 8.0);
		summaryStrip.setAlignment(Pos.CENTER_LEFT);
		summaryStrip.getStyleClass().add("server-wizard-preview-summary-strip");
		summaryStrip.getChildren().addAll(
				summaryBadge("fas-cubes", "Provider: ", previewProviderValue),
				summaryBadge("fas-network-wired", "Context: ", previewContextValue),
				summaryBadge("fas-play-circle", "Action: ", new Label("Create & Register")),
				summaryBadge("fas-check-circle", "Workspace: ", new Label("Auto-connect"))
		);

		previewCard.getChildren().addAll(previewHeader, previewArea, summaryStrip);
		previewPage.getChildren().setAll(previewCard);
	}

	/**
	 * The value label is supplied by the caller so it can be kept as a field and updated later;
	 * the caption and icon are fixed at build time.
	 */
	private HBox summaryBadge(String iconLiteral, String label, Label value) {
		HBox badge = new HBox(6);
		badge.setAlignment(Pos.CENTER_LEFT);
		badge.getStyleClass().add("server-wizard-summary-badge");

		FontIcon icon = new FontIcon(iconLiteral);
		icon.getStyleClass().add("server-wizard-summary-icon");

		Label captionLabel = new Label(label);
		captionLabel.getStyleClass().add("server-wizard-summary-lbl");
		captionLabel.setMinWidth(Region.USE_PREF_SIZE);

		value.getStyleClass().add("server-wizard-summary-val");
		value.setMinWidth(Region.USE_PREF_SIZE);

		badge.getChildren().addAll(icon, captionLabel, value);
		return badge;
	}

	/**
	 * Builds one fixed 10 px circle; the very large radius turns the square region into a circle
	 * whatever its size.
	 */
	private Region windowDot(String colorHex) {
		Region dot = new Region();
		dot.setPrefSize(10, 10);
		dot.setMinSize(10, 10);
		dot.setMaxSize(10, 10);
		// The colour string is put straight into inline CSS, so callers must pass a valid CSS
		// colour.
		dot.setStyle("-fx-background-color: " + colorHex + "; -fx-background-radius: 999;");
		return dot;
	}

	/**
	 * Builds the provisioning page: header with logo animation and provider and context badges,
	 * the four-stage pipeline, a hidden success card, the indeterminate bar and the log terminal
	 * fed by `flushProgressBuffer`.
	 */
	private void buildProgressPage() {
		progressPage.getStyleClass().add("server-wizard-page");
		progressPage.setFillWidth(true);
		progressPage.setPadding(new Insets(8, 24, 12, 24));

		// Main terminal card
		VBox progressCard = new VBox(12);
		progressCard.getStyleClass().addAll("server-wizard-card", "server-wizard-terminal-card");
		VBox.setVgrow(progressCard, Priority.ALWAYS);

		// Header
		HBox progressHeader = new HBox(14);
		progressHeader.setAlignment(Pos.CENTER_LEFT);

		VBox progressText = new VBox(3);
		progressTitle.getStyleClass().add("server-wizard-card-title");
		progressHint.getStyleClass().add("server-wizard-card-text");
		progressHint.setWrapText(true);
		progressText.getChildren().addAll(progressTitle, progressHint);

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);

		// Context status chip row
		HBox statusChips = new HBox(10);
		statusChips.setAlignment(Pos.CENTER_LEFT);
		statusChips.getChildren().addAll(
				summaryBadge("fas-cubes", "Provider: ", progressProviderValue),
				summaryBadge("fas-network-wired", "Context: ", progressContextValue)
		);

		// The spacer between text and chips pushes the status chips to the right edge of the
		// header.
		progressHeader.getChildren().addAll(progressLogo, progressText, spacer, statusChips);

		// Operation Pipeline
		HBox pipeline = buildPipelineBar();

		// Completion success card
		VBox completion = buildCompletionCard();

		// Progress bar
		progressBar.getStyleClass().add("server-wizard-progress-bar");
		// The bar stretches to the card width; `startCreate` shows it and the completion callback
		// hides it.
		progressBar.setMaxWidth(Double.MAX_VALUE);
		progressBar.setPrefHeight(3.5);
		progressBar.setStyle("-fx-accent: #38bdf8; -fx-control-inner-background: rgba(255, 255, 255, 0.08);");

		// Log output terminal panel
		VBox terminalBox = new VBox(8);
		terminalBox.setPadding(new Insets(10, 14, 12, 14));
		// Background and border are set in code rather than through a style class, so stylesheets
		// do not restyle this box.
		terminalBox.setBackground(new javafx.scene.layout.Background(new BackgroundFill(
				Color.web("rgba(6, 11, 22, 0.90)"), new CornerRadii(14), Insets.EMPTY
		)));
		terminalBox.setBorder(new javafx.scene.layout.Border(new BorderStroke(
				Color.web("rgba(56, 189, 248, 0.18)"), BorderStrokeStyle.SOLID, new CornerRadii(14), new BorderWidths(1)
		)));
		VBox.setVgrow(terminalBox, Priority.ALWAYS);

		// Terminal window header with streaming copy log button
		HBox terminalTop = new HBox(8);
		terminalTop.setAlignment(Pos.CENTER_LEFT);

		javafx.scene.shape.Circle dotRed = new javafx.scene.shape.Circle(4, Color.web("#ef4444"));
		javafx.scene.shape.Circle dotAmber = new javafx.scene.shape.Circle(4, Color.web("#f59e0b"));
		javafx.scene.shape.Circle dotGreen = new javafx.scene.shape.Circle(4, Color.web("#10b981"));
		HBox dotsBox = new HBox(5, dotRed, dotAmber, dotGreen);
		dotsBox.setAlignment(Pos.CENTER_LEFT);

		FontIcon termIcon = new FontIcon("fas-terminal");
		termIcon.setIconColor(Color.web("#64748b"));
		termIcon.setIconSize(12);

		Label termTitle = new Label("PROVISIONING TELEMETRY STREAM");
		termTitle.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: #64748b; -fx-letter-spacing: 0.6px;");

		Region termSpacer = new Region();
		HBox.setHgrow(termSpacer, Priority.ALWAYS);

		// Live stream indicator dot
		javafx.scene.shape.Circle pulseDot = new javafx.scene.shape.Circle(3.5, Color.web("#38bdf8"));
		Label livePill = new Label("LIVE STREAM", pulseDot);
		livePill.setContentDisplay(javafx.scene.control.ContentDisplay.LEFT);
		livePill.setGraphicTextGap(5.0);
		livePill.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: #38bdf8;");

		Button copyLogsBtn = new Button("Copy Stream");
		copyLogsBtn.setStyle(
				"-fx-background-color: rgba(255, 255, 255, 0.06);\n" +
				"-fx-border-color: rgba(255, 255, 255, 0.12);\n" +
				"-fx-border-width: 1;\n" +
				"-fx-background-radius: 8;\n" +
				"-fx-border-radius: 8;\n" +
				"-fx-padding: 3 9 3 9;\n" +
				"-fx-font-size: 10px;\n" +
				"-fx-font-weight: 700;\n" +
				"-fx-text-fill: #94a3b8;\n" +
				"-fx-cursor: hand;\n"
		);
		// Copies the whole log so far; the label reverts after two seconds through a one-off
		// pause, and a second click within that time starts another pause that resets it again.
		copyLogsBtn.setOnAction(e -> {
			javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
			javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
			content.putString(progressArea.getText());
			clipboard.setContent(content);
			copyLogsBtn.setText("Copied!");
			PauseTransition pause = new PauseTransition(Duration.seconds(2.0));
			pause.setOnFinished(ev -> copyLogsBtn.setText("Copy Stream"));
			pause.play();
		});

		terminalTop.getChildren().addAll(dotsBox, termIcon, termTitle, livePill, termSpacer, copyLogsBtn);

		// Read-only and unwrapped so long command output keeps its column layout;
		// `flushProgressBuffer` is the only writer besides `clear()` in `startCreate`.
		progressArea.getStyleClass().add("server-wizard-progress");
		progressArea.setEditable(false);
		progressArea.setWrapText(false);
		progressArea.setPrefRowCount(12);
		VBox.setVgrow(progressArea, Priority.ALWAYS);
		progressArea.setStyle(
				"-fx-control-inner-background: #040812;\n" +
				"-fx-background-color: #040812;\n" +
				"-fx-text-fill: #94a3b8;\n" +
				"-fx-highlight-fill: #0284c7;\n" +
				"-fx-highlight-text-fill: #ffffff;\n" +
				"-fx-font-family: 'JetBrains Mono', 'Cascadia Code', 'Consolas', monospace;\n" +
				"-fx-font-size: 11px;\n" +
				"-fx-background-radius: 8;\n" +
				"-fx-border-radius: 8;\n" +
				"-fx-border-color: rgba(255, 255, 255, 0.05);\n" +
				"-fx-padding: 8;\n"
		);

		terminalBox.getChildren().addAll(terminalTop, progressArea);
		// Order inside the card is header, pipeline, success card, bar, terminal; the success card
		// and bar take no space while unmanaged.
		progressCard.getChildren().addAll(progressHeader, pipeline, completion, progressBar, terminalBox);
		progressPage.getChildren().setAll(progressCard);
	}

	// ==================== Progress helpers ====================

	private HBox buildPipelineBar() {
		// Resets the bar and rebuilds one pill per stage, with separator labels placed between
		// pills only, and stores each pill in `pipelineStageLabels` by index so later status
		// changes can find it.
		pipelineBar.setAlignment(Pos.CENTER);
		pipelineBar.setPadding(new Insets(4, 0, 4, 0));
		// Clearing first lets the method rebuild the bar without duplicating pills if it were
		// called again.
		pipelineBar.getChildren().clear();

		// These display names include the numbers; `setPipelineStage` rebuilds the same text from
		// its own copy of the names, so the two arrays must stay in the same order.
		String[] stageNames = {"1. Tool Diagnostics", "2. Engine Provisioning", "3. Kubeconfig Context", "4. Readiness & Health"};
		for (int i = 0; i < 4; i++) {
			if (i > 0) {
				Label arrow = new Label("\u2192");
				arrow.setStyle("-fx-text-fill: #475569; -fx-font-weight: 800; -fx-font-size: 11px;");
				pipelineBar.getChildren().add(arrow);
			}
			// All stages start as PENDING, with the same glyph and style `setPipelineStage` uses
			// for that status.
			Label stagePill = new Label("\u25CB " + stageNames[i]);
			stagePill.setStyle(pipelinePillStyle(PipelineStatus.PENDING));
			pipelineStageLabels[i] = stagePill;
			pipelineBar.getChildren().add(stagePill);
		}
		return pipelineBar;
	}

	/**
	 * Rewrites one pill's text and style; for example stage index 1 with ACTIVE becomes the active
	 * glyph followed by "2. Engine Provisioning".
	 */
	private void setPipelineStage(int stageIndex, PipelineStatus status) {
		// Ignores indexes outside 0 to 3 and pills not yet built, so early or stray calls do
		// nothing.
		if (stageIndex < 0 || stageIndex >= 4 || pipelineStageLabels[stageIndex] == null) return;
		String[] stageNames = {"Tool Diagnostics", "Engine Provisioning", "Kubeconfig Context", "Readiness & Health"};
		// The switch covers every enum value, so adding a status requires a new case here and in
		// `pipelinePillStyle`.
		String prefix = switch (status) {
			case PENDING -> "\u25CB ";
			case ACTIVE -> "\u25C9 ";
			case COMPLETED -> "\u2713 ";
			case FAILED -> "\u2715 ";
		};
		// The shown number is the index plus one, so index 0 is labelled "1.".
		pipelineStageLabels[stageIndex].setText(prefix + (stageIndex + 1) + ". " + stageNames[stageIndex]);
		pipelineStageLabels[stageIndex].setStyle(pipelinePillStyle(status));
	}

	/**
	 * Returns the whole inline style for a pill; all four share size, padding and radius and
	 * differ only in colours and font weight.
	 */
	private String pipelinePillStyle(PipelineStatus status) {
		return switch (status) {
			case PENDING -> "-fx-background-color: rgba(255, 255, 255, 0.04);\n" +
					"-fx-border-color: rgba(255, 255, 255, 0.08);\n" +
					"-fx-border-width: 1;\n" +
					"-fx-background-radius: 999;\n" +
					"-fx-border-radius: 999;\n" +
					"-fx-padding: 4 10 4 10;\n" +
					"-fx-font-size: 10px;\n" +
					"-fx-font-weight: 800;\n" +
					"-fx-text-fill: #64748b;\n";
			case ACTIVE -> "-fx-background-color: rgba(56, 189, 248, 0.14);\n" +
					"-fx-border-color: rgba(56, 189, 248, 0.45);\n" +
					"-fx-border-width: 1;\n" +
					"-fx-background-radius: 999;\n" +
					"-fx-border-radius: 999;\n" +
					"-fx-padding: 4 10 4 10;\n" +
					"-fx-font-size: 10px;\n" +
					"-fx-font-weight: 900;\n" +
					"-fx-text-fill: #38bdf8;\n";
			case COMPLETED -> "-fx-background-color: rgba(16, 185, 129, 0.14);\n" +
					"-fx-border-color: rgba(16, 185, 129, 0.45);\n" +
					"-fx-border-width: 1;\n" +
					"-fx-background-radius: 999;\n" +
					"-fx-border-radius: 999;\n" +
					"-fx-padding: 4 10 4 10;\n" +
					"-fx-font-size: 10px;\n" +
					"-fx-font-weight: 900;\n" +
					"-fx-text-fill: #10b981;\n";
			case FAILED -> "-fx-background-color: rgba(239, 68, 68, 0.14);\n" +
					"-fx-border-color: rgba(239, 68, 68, 0.45);\n" +
					"-fx-border-width: 1;\n" +
					"-fx-background-radius: 999;\n" +
					"-fx-border-radius: 999;\n" +
					"-fx-padding: 4 10 4 10;\n" +
					"-fx-font-size: 10px;\n" +
					"-fx-font-weight: 900;\n" +
					"-fx-text-fill: #ef4444;\n";
		};
	}

	/**
	 * Builds the success card once and starts it hidden; `startCreate` shows it with the context
	 * badge text set only on success and hides it again when a new create starts.
	 */
	private VBox buildCompletionCard() {
		// Clearing before rebuilding prevents duplicate rows if the method were called more than
		// once.
		completionCard.getChildren().clear();
		completionCard.setAlignment(Pos.CENTER_LEFT);
		completionCard.setPadding(new Insets(12, 16, 12, 16));
		completionCard.setBackground(new javafx.scene.layout.Background(new BackgroundFill(
				Color.web("rgba(16, 185, 129, 0.12)"), new CornerRadii(14), Insets.EMPTY
		)));
		completionCard.setBorder(new javafx.scene.layout.Border(new BorderStroke(
				Color.web("rgba(16, 185, 129, 0.45)"), BorderStrokeStyle.SOLID, new CornerRadii(14), new BorderWidths(1)
		)));

		FontIcon checkIcon = new FontIcon("fas-check-circle");
		checkIcon.setIconColor(Color.web("#10b981"));
		checkIcon.setIconSize(24);

		VBox textBox = new VBox(2);
		Label successTitle = new Label("Cluster Provisioned Successfully");
		successTitle.setStyle("-fx-font-size: 13.5px; -fx-font-weight: 900; -fx-text-fill: #ffffff;");
		Label successHint = new Label("The Kubernetes control plane is online and ready for pods, services, and workloads.");
		successHint.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-text-fill: #a7f3d0;");
		textBox.getChildren().addAll(successTitle, successHint);

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);

		completionContextBadge.setStyle(
				"-fx-background-color: rgba(16, 185, 129, 0.20);\n" +
				"-fx-border-color: rgba(16, 185, 129, 0.50);\n" +
				"-fx-border-width: 1;\n" +
				"-fx-background-radius: 999;\n" +
				"-fx-border-radius: 999;\n" +
				"-fx-padding: 5 12 5 12;\n" +
				"-fx-font-size: 10.5px;\n" +
				"-fx-font-weight: 900;\n" +
				"-fx-text-fill: #10b981;\n"
		);

		HBox topRow = new HBox(12, checkIcon, textBox, spacer, completionContextBadge);
		topRow.setAlignment(Pos.CENTER_LEFT);

		completionCard.getChildren().add(topRow);
		// Hidden and unmanaged so the card takes no space until a create succeeds.
		completionCard.setVisible(false);
		completionCard.setManaged(false);

		return completionCard;
	}

	/**
	 * Builds the footer and wires the four buttons; their visibility, text and enabled state are
	 * set afterwards by `updateStepUi`, which runs after every navigation and state change.
	 */
	private HBox footer() {
		HBox footer = new HBox(12);
		// Assigned before returning so `updateStepUi` can style the same instance even while
		// buttons are still being wired.
		footerBar = footer;
		footer.getStyleClass().add("server-wizard-footer");
		footer.setAlignment(Pos.CENTER_RIGHT);
		footer.setPadding(new Insets(14, 0, 0, 0));

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);

		cancelButton.getStyleClass().setAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary", "server-wizard-footer-secondary");
		backButton.getStyleClass().setAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary", "server-wizard-footer-secondary");
		nextButton.getStyleClass().setAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-primary", "server-wizard-footer-primary");
		createButton.getStyleClass().setAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-primary", "server-wizard-footer-primary");
		for (Button button : List.of(cancelButton, backButton, nextButton, createButton)) {
			button.setMinWidth(Region.USE_PREF_SIZE);
			button.setPrefHeight(36);
			button.setCursor(javafx.scene.Cursor.HAND);
			button.setFocusTraversable(false);
		}

		// Cancel just closes the stage; no running create is stopped here, and `updateStepUi`
		// disables this button while a create is in progress.
		cancelButton.setOnAction(e -> close());
		backButton.setOnAction(e -> {
			// During an unfinished create the back button is labelled "Interrupt" and cancels the
			// running chain instead of navigating.
			if (createInProgress && !createCompleted) {
				interruptCreate();
			} else if (currentStep > 0) {
				currentStep--;
				updateStepUi();
			}
		});
		// Continue runs validation first; on failure the banner stays visible and the step does
		// not change.
		nextButton.setOnAction(e -> {
			// Clearing first removes a message left from an earlier failed attempt before this one
			// is judged.
			clearValidationError();
			if (!validateCurrentStepBeforeNext()) {
				return;
			}
			// Leaving step 0 rebuilds the setup pane so its title, description and form match the
			// provider chosen on the selection page.
			if (currentStep == 0) {
				rebuildSetupPane(); // Ensure descriptions and labels reflect current provider selection
			}
			// Leaving step 1 regenerates the preview so page 2 shows commands for the values just
			// edited.
			if (currentStep == 1) {
				updatePreview();
			}
			currentStep++;
			updateStepUi();
		});
		// After success the same button reads as a launch action and just closes the dialog;
		// otherwise it starts creation.
		createButton.setOnAction(e -> {
			if (createCompleted) {
				close();
			} else {
				startCreate();
			}
		});

		footer.getChildren().addAll(spacer, cancelButton, backButton, nextButton, createButton);
		return footer;
	}

	/**
	 * Returns true when the current page may be left. Step 0 needs Docker for K3d and kind; step 1
	 * needs a valid cluster name; other steps always pass.
	 */
	private boolean validateCurrentStepBeforeNext() {
		if (currentStep == 0) {
			// Minikube is allowed without Docker because it can use another driver, which the
			// error message also suggests.
			if ((selectedProvider == Provider.K3D || selectedProvider == Provider.KIND)
					&& !ProcessRunner.isCommandAvailable("docker")) {
				showValidationError("Docker is required for " + selectedProvider.name()
						+ ". Start Docker or choose Minikube with another driver.");
				return false;
			}
			return true;
		}
		if (currentStep == 1) {
			// MicroK8s has no name field read here and falls back to a fixed literal, which always
			// passes the check below.
			String name = switch (selectedProvider) {
				case K3D -> k3dConfig.name;
				case MINIKUBE -> minikubeConfig.profileName;
				case KIND -> kindConfig.name;
				default -> "jalvezo-cluster";
			};
			// A null name is treated as empty so the pattern check fails with the same message
			// instead of a null pointer error; surrounding spaces are ignored.
			String trimmed = name == null ? "" : name.trim();
			// Accepts names that start and end with a lowercase letter or digit, with hyphens
			// allowed only in between, at most 40 characters; "jalvezo-dev" passes, while "-dev",
			// "Dev" and "dev_1" fail.
			if (!trimmed.matches("^[a-z0-9]([a-z0-9-]{0,38}[a-z0-9])?$")) {
				showValidationError("Cluster name must be 2\u201340 lowercase letters, numbers, or hyphens (e.g. jalvezo-dev).");
				return false;
			}
		}
		return true;
	}

	/**
	 * Making the banner managed lets it push the footer down instead of overlapping it.
	 */
	private void showValidationError(String msg) {
		validationBanner.setText(msg);
		validationBanner.setVisible(true);
		validationBanner.setManaged(true);
	}

	private void clearValidationError() {
		validationBanner.setText("");
		validationBanner.setVisible(false);
		validationBanner.setManaged(false);
	}

	private VBox card(String title, String text) {
		VBox card = new VBox(12);
		card.getStyleClass().add("server-wizard-card");
		Label titleLabel = new Label(title);
		titleLabel.getStyleClass().add("server-wizard-card-title");
		Label textLabel = new Label(text);
		textLabel.getStyleClass().add("server-wizard-card-text");
		textLabel.setWrapText(true);
		card.getChildren().addAll(titleLabel, textLabel);
		return card;
	}

	private VBox insightCard(String kicker, Label titleLabel, Label textLabel) {
		VBox card = new VBox(8);
		card.getStyleClass().addAll("server-wizard-card", "server-wizard-insight-card");
		Label kickerLabel = new Label(kicker);
		kickerLabel.getStyleClass().add("server-wizard-insight-kicker");
		titleLabel.getStyleClass().add("server-wizard-card-title");
		titleLabel.setWrapText(true);
		textLabel.getStyleClass().add("server-wizard-card-text");
		textLabel.setWrapText(true);
		card.getChildren().addAll(kickerLabel, titleLabel, textLabel);
		return card;
	}

	private VBox compactHintCard(String kicker, Label titleLabel, Label textLabel) {
		VBox card = new VBox(6);
		card.getStyleClass().addAll("server-wizard-card", "server-wizard-mini-card");
		HBox.setHgrow(card, Priority.ALWAYS);
		card.setMaxWidth(Double.MAX_VALUE);
		Label kickerLabel = new Label(kicker);
		kickerLabel.getStyleClass().add("server-wizard-insight-kicker");
		titleLabel.getStyleClass().add("server-wizard-card-title");
		titleLabel.setWrapText(true);
		textLabel.getStyleClass().add("server-wizard-card-text");
		textLabel.setWrapText(true);
		card.getChildren().addAll(kickerLabel, titleLabel, textLabel);
		return card;
	}

	private VBox confirmRow(Label titleLabel, Label textLabel, String toneClass) {
		VBox box = new VBox(3);
		box.getStyleClass().addAll("server-wizard-confirm-row", toneClass);
		VBox.setVgrow(box, Priority.NEVER);
		titleLabel.getStyleClass().add("server-wizard-confirm-title");
		titleLabel.setWrapText(true);
		textLabel.getStyleClass().add("server-wizard-confirm-text");
		textLabel.setWrapText(true);
		box.getChildren().addAll(titleLabel, textLabel);
		return box;
	}

	// ==================== Choice button construction ====================

	private Button choiceButton(String title, String text, String iconLiteral, String chipText, String brandClass) {
		// The brand class is added to the icon, the chip and the button so one stylesheet selector
		// per engine can colour all three.
		FontIcon icon = new FontIcon(iconLiteral);
		StackPane iconWrap = new StackPane(icon);
		iconWrap.getStyleClass().addAll("server-wizard-choice-icon", brandClass);

		Label chip = new Label(chipText);
		chip.getStyleClass().addAll("server-wizard-choice-chip", brandClass);
		chip.setMinWidth(Region.USE_PREF_SIZE);
		// Every card gets a "Recommended" chip, hidden by default; `updateChoiceState` shows it
		// only on the card matching the device recommendation.
		Label recommendationChip = new Label("Recommended");
		recommendationChip.getStyleClass().addAll("server-wizard-choice-chip", "server-wizard-choice-chip-recommended");
		recommendationChip.setMinWidth(Region.USE_PREF_SIZE);
		// Hidden badges are also unmanaged so they leave no gap in the badge row.
		recommendationChip.setManaged(false);
		recommendationChip.setVisible(false);
		FontIcon checkIcon = new FontIcon("fas-check-circle");
		checkIcon.getStyleClass().add("server-wizard-choice-check-icon");
		checkIcon.setManaged(false);
		checkIcon.setVisible(false);

		Label titleLabel = new Label(title);
		titleLabel.getStyleClass().add("server-wizard-choice-title");
		Label textLabel = new Label(text);
		textLabel.getStyleClass().add("server-wizard-choice-text");
		textLabel.setWrapText(true);
		VBox.setVgrow(textLabel, Priority.ALWAYS);

		VBox body = new VBox(6, titleLabel, textLabel);
		body.getStyleClass().add("server-wizard-choice-body");
		VBox.setVgrow(body, Priority.ALWAYS);

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);

		HBox topBadges = new HBox(6, recommendationChip, chip, checkIcon);
		topBadges.setAlignment(Pos.CENTER_RIGHT);

		HBox top = new HBox(12, iconWrap, spacer, topBadges);
		top.setAlignment(Pos.CENTER_LEFT);

		VBox content = new VBox(10, top, body);
		content.setFillWidth(true);
		VBox.setVgrow(content, Priority.ALWAYS);

		// The card is a button so clicks and focus behave like any button; its look comes from the
		// graphic content and CSS, not a text label.
		Button button = new Button();
		button.getStyleClass().addAll("server-wizard-choice-card", brandClass);
		button.setGraphic(content);
		button.setAlignment(Pos.TOP_LEFT);
		// Graphic-only display stops the empty button text from taking space next to the card
		// content.
		button.setContentDisplay(javafx.scene.control.ContentDisplay.GRAPHIC_ONLY);
		button.setMaxWidth(Double.MAX_VALUE);
		button.setMinHeight(132);
		button.setPrefHeight(136);
		button.setPadding(new Insets(16, 18, 16, 18));
		// The chip and check icon are stored in the button's property map under fixed keys because
		// the method returns only the button; `updateChoiceState` reads them back with the same
		// keys.
		button.getProperties().put("recommendationChip", recommendationChip);
		button.getProperties().put("checkIcon", checkIcon);
		return button;
	}

	// ==================== Setup pane wiring ====================

	private void rebuildSetupPane() {
		// Rebuilds the definition page for the current provider and reruns the derived summaries;
		// it also resets the highlighted preset, so `applySetupPreset` must highlight its own
		// preset after calling this.
		setupTitle.setText(displayProviderName() + " configuration");
		setupDescription.setText(providerSetupSummary());
		// Provider pill
		setupProviderPill.setText(providerPillText());
		// Provider hero icon reflects the active engine
		setupHeroIcon.setIconLiteral(providerIconLiteral(selectedProvider));
		setupHeroIcon.getStyleClass().setAll("server-wizard-provider-hero-icon");

		// A fresh form is asked from the registry on every rebuild, built from the provider's
		// current config, so the form shows values set by presets or recommendations.
		Node setupPane = buildProviderSetupPane();
		setupHost.getChildren().setAll(setupPane);
		setupHost.getStyleClass().setAll("server-wizard-setup-host");
		// Listeners are attached to the new form tree only, so each rebuilt form is wired exactly
		// once.
		wireSetupListeners(setupPane);
		// Runs the insights immediately rather than through the debounce so the summary never
		// shows the previous provider's values.
		refreshSetupStateNow();
		highlightPreset("recommended");
	}

	/**
	 * Short tag for the provider shown in the setup header; the switch covers every provider, so a
	 * new provider needs a case here.
	 */
	private String providerPillText() {
		return switch (selectedProvider) {
			case K3D -> "Docker-native";
			case MINIKUBE -> "Single-host";
			case KIND -> "Multi-node";
			case MICROK8S -> "Linux runtime";
		};
	}

	private String providerIconLiteral(Provider provider) {
		return switch (provider) {
			case K3D -> "fas-cubes";
			case MINIKUBE -> "fas-cube";
			case KIND -> "fas-network-wired";
			case MICROK8S -> "fas-microchip";
		};
	}

	/**
	 * Rewrites the specification strip and the provider description labels from the active config
	 * and the device recommendation. It reads config fields directly, so it must run after any
	 * change to them; the debounce, rebuilds and `refreshSelectionState` all call it.
	 */
	private void updateSetupInsights() {
		if (selectedProvider == Provider.K3D) {
			// A blank or null name shows a fixed placeholder so the title is never empty.
			setupSummaryTitle.setText((k3dConfig.name != null && !k3dConfig.name.isBlank()) ? k3dConfig.name : "Unnamed K3d cluster");
			// Plural endings depend on the count, e.g. 1 server and 2 agents with ports 8080 and
			// 8443 gives "1 server, 2 agents, ports 8080/8443"; a null port prints "-".
			setupSummaryText.setText(k3dConfig.servers + " server" + (k3dConfig.servers == 1 ? "" : "s") + ", "
					+ k3dConfig.agents + " agent" + (k3dConfig.agents == 1 ? "" : "s") + ", ports "
					+ (k3dConfig.httpPort == null ? "-" : k3dConfig.httpPort) + "/"
					+ (k3dConfig.httpsPort == null ? "-" : k3dConfig.httpsPort));
			setupContextTitle.setText("kubectl context");
			setupContextText.setText(activeContextName());
			// Example: a 16 GB, 8-thread host gives 1 recommended agent, so with agents set to 0
			// the text reads "Recommended: 1 server and 1 agent. Current: 0 agents."
			int recommendedAgents = recommendedK3dAgents();
			setupSizingTitle.setText("Recommended sizing");
			setupSizingText.setText("Recommended: 1 server and " + recommendedAgents + " agent"
					+ (recommendedAgents == 1 ? "" : "s") + ". Current: " + k3dConfig.agents + " agent"
					+ (k3dConfig.agents == 1 ? "" : "s") + ".");
		} else if (selectedProvider == Provider.MINIKUBE) {
			setupSummaryTitle.setText((minikubeConfig.profileName != null && !minikubeConfig.profileName.isBlank()) ? minikubeConfig.profileName : "Unnamed Minikube profile");
			// Memory is shown in megabytes as stored, e.g. "4 CPU, 6554 MB RAM, 1 node, driver
			// docker".
			setupSummaryText.setText(minikubeConfig.cpus + " CPU, " + minikubeConfig.memoryMb + " MB RAM, "
					+ minikubeConfig.nodes + " node" + (minikubeConfig.nodes == 1 ? "" : "s") + ", driver " + minikubeConfig.driver);
			setupContextTitle.setText("kubectl context");
			setupContextText.setText(activeContextName());
			// The three recommended values come from the same helpers `applyRecommendation` uses,
			// so right after a reset the recommended and current numbers match.
			int recommendedCpus = recommendedMinikubeCpus();
			int recommendedMemory = recommendedMinikubeMemoryMb();
			int recommendedNodes = recommendedMinikubeNodes();
			setupSizingTitle.setText("Recommended sizing");
			setupSizingText.setText("Recommended: " + recommendedCpus + " CPU, " + recommendedMemory + " MB RAM, "
					+ recommendedNodes + " node" + (recommendedNodes == 1 ? "" : "s") + ". Current: "
					+ minikubeConfig.cpus + " CPU, " + minikubeConfig.memoryMb + " MB, " + minikubeConfig.nodes + " node"
					+ (minikubeConfig.nodes == 1 ? "" : "s") + ".");
		} else if (selectedProvider == Provider.KIND) {
			setupSummaryTitle.setText((kindConfig.name != null && !kindConfig.name.isBlank()) ? kindConfig.name : "Unnamed kind cluster");
			setupSummaryText.setText(kindConfig.controlPlanes + " control-plane node" + (kindConfig.controlPlanes == 1 ? "" : "s")
					+ ", " + kindConfig.workers + " worker" + (kindConfig.workers == 1 ? "" : "s") + ", ports "
					+ (kindConfig.httpPort == null ? "-" : kindConfig.httpPort) + "/"
					+ (kindConfig.httpsPort == null ? "-" : kindConfig.httpsPort));
			setupContextTitle.setText("kubectl context");
			setupContextText.setText(activeContextName());
			setupSizingTitle.setText("Recommended sizing");
			// Uses the same 12288 MB threshold as `applyRecommendation` for kind workers, so the
			// recommended worker count here matches the default.
			setupSizingText.setText("Recommended: 1 control-plane and " + (recommendation.memoryMb() >= 12288 ? "1" : "0")
					+ " worker. Current: " + kindConfig.controlPlanes + " control-plane / " + kindConfig.workers + " worker.");
		} else {
			setupSummaryTitle.setText("MicroK8s");
			setupSummaryText.setText("Channel " + microK8sConfig.channel + ", DNS " + enabledState(microK8sConfig.enableDns)
					+ ", ingress " + enabledState(microK8sConfig.enableIngress) + ", dashboard " + enabledState(microK8sConfig.enableDashboard));
			setupContextTitle.setText("kubectl context");
			setupContextText.setText(activeContextName());
			setupSizingTitle.setText("Recommended sizing");
			setupSizingText.setText("Single-cluster Linux runtime with snap-managed add-ons and minimal host configuration.");
		}
		setupOpsTitle.setText("Enabled features");
		// Registry is passed as false for Minikube and kind because their configs have no registry
		// option read here.
		String featureSummary = switch (selectedProvider) {
			case K3D -> compactOpsText(k3dConfig.installIngress, k3dConfig.installDashboard, k3dConfig.createRegistry);
			case MINIKUBE -> compactOpsText(minikubeConfig.enableIngress, minikubeConfig.enableDashboard, false);
			case KIND -> compactOpsText(kindConfig.installIngress, kindConfig.installDashboard, false);
			case MICROK8S -> compactOpsText(microK8sConfig.enableIngress, microK8sConfig.enableDashboard, microK8sConfig.enableRegistry);
		};
		// The tool-status line is appended on its own line, so every refresh also probes the tools
		// again.
		setupOpsText.setText(featureSummary + "\n" + providerToolStatus());
		providerFitTitle.setText(providerFitHeadline());
		providerFitText.setText(providerFitDescription());
		compatibilityTitle.setText(providerCompatibilityHeadline());
		compatibilityText.setText(providerCompatibilityDescription());
		defaultsTitle.setText(providerReadinessHeadline());
		defaultsText.setText(providerReadinessDescription());
		installTitle.setText(providerInstallHeadline());
		installText.setText(providerInstallDescription());
	}

	/**
	 * Builds a one-line status of the provider's command-line tools, probing each with
	 * `ProcessRunner.isCommandAvailable` every time it is called.
	 */
	private String providerToolStatus() {
		// MicroK8s does not list docker here, while the three Docker-based engines all do.
		List<String> tools = switch (selectedProvider) {
			case K3D -> List.of("docker", "kubectl", "k3d");
			case MINIKUBE -> List.of("docker", "kubectl", "minikube");
			case KIND -> List.of("docker", "kubectl", "kind");
			case MICROK8S -> List.of("kubectl", "microk8s");
		};
		// The first flag keeps the separator out of the front, so three tools give "Tooling:
		// docker installed", then kubectl and k3d each after a separator.
		StringBuilder summary = new StringBuilder("Tooling: ");
		boolean first = true;
		for (String tool : tools) {
			if (!first) {
				summary.append(" \u2022 ");
			}
			boolean available = ProcessRunner.isCommandAvailable(tool);
			summary.append(tool).append(' ').append(available ? "installed" : "missing");
			first = false;
		}
		return summary.toString();
	}

	/**
	 * Shared by the debounce timer and `rebuildSetupPane`; the preview is rebuilt only while page
	 * 2 is showing, since other pages rebuild it on entry.
	 */
	private void refreshSetupStateNow() {
		updateSetupInsights();
		if (currentStep == 2) {
			updatePreview();
		}
	}

	private void scheduleSetupRefresh() {
		// Restarting from the start drops any pending run, so only the last change in a burst
		// triggers a refresh.
		setupRefreshDebounce.playFromStart();
	}

	// ==================== Preview ====================

	private void updatePreview() {
		// Rebuilds the whole preview text from the adapter's command list; no text is kept between
		// calls.
		List<String> commands = buildPreviewCommands();
		StringBuilder text = new StringBuilder();
		// Refreshes the provider and context badges on both the preview and the progress pages so
		// they agree with the commands shown.
		refreshPreviewAndProgressSummary();
		// For K3d the first line becomes "# Create local k3d cluster", using the display name in
		// lower case.
		text.append("# Create local ").append(displayProviderName().toLowerCase(Locale.ROOT)).append(" cluster\n\n");
		for (String command : commands) {
			text.append(command).append('\n');
		}
		// The final line always switches kubectl to the context name the adapter reports for the
		// current config.
		text.append('\n').append("# Register context\n").append("kubectl config use-context ").append(activeContextName())
				.append('\n');
		previewArea.setText(text.toString());
		// Moving the caret to the start scrolls the area back to the top after a refresh.
		previewArea.positionCaret(0);
		previewHint.setText("Review the generated command and context, then create the cluster.");
	}

	/**
	 * Asks the adapter for the context name once and writes it to all four badges, so they never
	 * disagree.
	 */
	private void refreshPreviewAndProgressSummary() {
		String provider = displayProviderName();
		String context = activeContextName();
		previewProviderValue.setText(provider);
		previewContextValue.setText(context);
		progressProviderValue.setText(provider);
		progressContextValue.setText(context);
	}

	// ==================== Step navigation ====================

	private void updateStepUi() {
		// The switches fall back to the progress-page text for any step above 2.
		subtitleLabel.setText(switch (currentStep) {
			case 0 -> "Select the Kubernetes distribution optimized for your workflow.";
			case 1 -> "Tune resource allocation, network ports, and runtime add-ons.";
			case 2 -> "Review and copy the generated provisioning commands.";
			default -> "Real-time provisioning and cluster context registration.";
		});
		stepLabel.setText(switch (currentStep) {
			case 0 -> "Step 1 of 4  |  Engine Selection";
			case 1 -> "Step 2 of 4  |  Cluster Sizing & Setup";
			case 2 -> "Step 3 of 4  |  Plan & Preview";
			default -> "Step 4 of 4  |  Cluster Provisioning";
		});
		// Runs on every step change, so selection styling, tool status and insights are refreshed
		// even when only the page changed.
		refreshSelectionState();
		rebuildStepper();

		// Swaps in one prebuilt page; the pages keep their state between visits because they are
		// never recreated.
		Node page = switch (currentStep) {
			case 0 -> selectionPage;
			case 1 -> setupPage;
			case 2 -> previewPage;
			default -> progressPage;
		};
		// `setAll` replaces the single child, so only one page is ever attached to the host.
		pageHost.getChildren().setAll(page);
		animatePageIn(page);
		// Null only if this ran before `buildUi`; the compact style is removed and re-added so it
		// is present exactly on steps 2 and 3.
		if (footerBar != null) {
			footerBar.getStyleClass().remove("compact");
			if (currentStep >= 2) {
				footerBar.getStyleClass().add("compact");
			}
		}

		// After a successful create there is nothing to go back to, so Back is hidden and takes no
		// space.
		backButton.setVisible(!createCompleted);
		backButton.setManaged(!createCompleted);
		// Back is disabled only on the first page.
		backButton.setDisable(currentStep == 0);
		// While a create is running the same button reads "Interrupt" and its handler cancels
		// instead of navigating.
		backButton.setText(createInProgress && !createCompleted ? "Interrupt" : "Back");
		// Continue exists only for steps 0 and 1; steps 2 and 3 use the create button instead.
		nextButton.setVisible(currentStep < 2);
		nextButton.setManaged(currentStep < 2);
		createButton.setVisible(currentStep == 2 || currentStep == 3);
		createButton.setManaged(currentStep == 2 || currentStep == 3);
		// The create button is disabled while a create is running, so it can retry after a
		// failure or interrupt.
		createButton.setDisable(createInProgress);
		// Three labels share one button: a launch label after success, "Create Cluster" on the
		// preview page and "Create server" otherwise.
		createButton.setText(
				createCompleted
						? "Launch Studio Cockpit \u2192"
						: (currentStep == 2 ? "Create Cluster" : "Create server"));
		// Entering the preview page always regenerates the commands, whichever path led here.
		if (currentStep == 2) {
			updatePreview();
		}
		// The progress bar is shown only while creation has not completed.
		if (currentStep == 3) {
			refreshPreviewAndProgressSummary();
			// Hide the linear progress bar once creation has completed
			progressBar.setVisible(!createCompleted);
			progressBar.setManaged(!createCompleted);
		}
		// Cancel disappears after success and is disabled while a create is running.
		if (createCompleted) {
			cancelButton.setVisible(false);
			cancelButton.setManaged(false);
		} else {
			cancelButton.setVisible(true);
			cancelButton.setManaged(true);
			cancelButton.setDisable(createInProgress);
		}
	}

	/**
	 * Rebuilds the stepper from scratch on every step change so done, active and clickable states
	 * are always current.
	 */
	private void rebuildStepper() {
		stepper.getChildren().clear();
		stepper.getChildren().addAll(
				stepChip(0, "1", "Engine"),
				stepChip(1, "2", "Configure"),
				stepChip(2, "3", "Review"),
				stepChip(3, "4", "Provision")
		);
	}

	private Region stepLine(int priorStep) {
		Region line = new Region();
		line.getStyleClass().add("server-wizard-step-line");
		if (priorStep < currentStep || (createCompleted && priorStep == 3)) {
			line.getStyleClass().add("done");
		}
		return line;
	}

	/**
	 * Builds one stepper entry; a done step shows a check icon in place of its number.
	 */
	private HBox stepChip(int step, String numberStr, String text) {
		HBox chip = new HBox(7);
		chip.setAlignment(Pos.CENTER_LEFT);
		chip.getStyleClass().add("server-wizard-step-chip");
		// Step 3 counts as done only after a successful create, since there is no later step to
		// move past it.
		boolean isDone = step < currentStep || (createCompleted && step == 3);
		boolean isActive = step == currentStep;

		StackPane badge = new StackPane();
		badge.getStyleClass().add("server-wizard-step-badge");
		if (isDone) {
			badge.getStyleClass().add("done");
			FontIcon check = new FontIcon("fas-check");
			check.getStyleClass().add("server-wizard-step-check-icon");
			badge.getChildren().add(check);
		} else {
			Label numLabel = new Label(numberStr);
			numLabel.getStyleClass().add("server-wizard-step-num");
			badge.getChildren().add(numLabel);
		}

		Label label = new Label(text);
		label.getStyleClass().add("server-wizard-step-chip-text");
		chip.getChildren().addAll(badge, label);

		if (isDone) {
			chip.getStyleClass().add("done");
		}
		if (isActive) {
			chip.getStyleClass().add("active");
		}

		// Done steps are always clickable; the current and earlier steps are clickable only while
		// no create is running, e.g. on step 2 the chips for steps 0 to 2 respond.
		if (isDone || (step <= currentStep && !createInProgress)) {
			chip.setCursor(javafx.scene.Cursor.HAND);
			chip.setOnMouseClicked(e -> goToStep(step));
		}

		return chip;
	}

	/**
	 * Re-applies selected and suggested styling to every choice button and refreshes the tool line
	 * and insights; it is safe to call repeatedly because `updateChoiceState` first removes the
	 * old classes.
	 */
	private void refreshSelectionState() {
		// The type buttons never suggest, so their recommended chip stays hidden.
		updateChoiceState(localTypeButton, selectedType == KubeServerConfig.Type.LOCAL, false);
		updateChoiceState(remoteTypeButton, selectedType == KubeServerConfig.Type.REMOTE, false);
		updateChoiceState(k3dProviderButton, selectedProvider == Provider.K3D, recommendation.provider() == Provider.K3D);
		updateChoiceState(minikubeProviderButton, selectedProvider == Provider.MINIKUBE,
				recommendation.provider() == Provider.MINIKUBE);
		updateChoiceState(kindProviderButton, selectedProvider == Provider.KIND, recommendation.provider() == Provider.KIND);
		updateChoiceState(microK8sProviderButton, selectedProvider == Provider.MICROK8S,
				recommendation.provider() == Provider.MICROK8S);
		// Reprobes the tools each time, so the prerequisites strip reflects tools installed while
		// the dialog is open, once any step change or selection triggers it.
		toolReadinessLabel.setText(providerToolStatus());
		updateSetupInsights();
	}

	/**
	 * Removes both classes first and then adds back what applies, so repeated calls never stack
	 * duplicates.
	 */
	private void updateChoiceState(Button button, boolean selected, boolean suggested) {
		button.getStyleClass().remove("selected");
		button.getStyleClass().remove("suggested");
		// The `instanceof` checks skip buttons without the stored badges, so any button can be
		// passed without a cast failing.
		Object recommendationChip = button.getProperties().get("recommendationChip");
		if (recommendationChip instanceof Label chip) {
			chip.setManaged(suggested);
			chip.setVisible(suggested);
		}
		Object checkIcon = button.getProperties().get("checkIcon");
		if (checkIcon instanceof FontIcon icon) {
			icon.setManaged(selected);
			icon.setVisible(selected);
		}
		if (selected) {
			button.getStyleClass().add("selected");
		}
		if (suggested) {
			button.getStyleClass().add("suggested");
		}
	}

	// ==================== Cluster creation orchestration ====================

	private void startCreate() {
		// Started by the create button. It runs preflight checks, resets the progress page, then
		// chains tool preparation and the adapter's create call; its completion callback moves all
		// UI work to the FX thread and handles the interrupt, failure and success outcomes in that
		// order.
		if (createCompleted) {
			close();
			return;
		}

		// Preflight runs synchronously, before any state changes, so a busy port or unsupported
		// provider leaves the wizard exactly as it was.
		String preflightIssue = validatePreflight();
		if (preflightIssue != null) {
			Toast.show(preflightIssue);
			// A preflight problem keeps or returns the user to the preview page, with the reason
			// shown both in the hint and as a toast; the hint is set after `updateStepUi`, whose
			// preview refresh resets it.
			currentStep = 2;
			updateStepUi();
			previewHint.setText(preflightIssue);
			return;
		}

		// All flags are reset before `updateStepUi` runs, so the page switches to progress with
		// Interrupt enabled and the other controls disabled.
		currentStep = 3;
		createInProgress = true;
		createInterrupted = false;
		createCompleted = false;
		// Clearing the area drops the log of an earlier attempt; text already buffered and not yet
		// flushed will still appear.
		progressArea.clear();
		progressTitle.setText("Provisioning " + displayProviderName() + " cluster...");
		progressHint.setText("Bootstrapping container runtimes, node agents, and control plane networking.");
		progressBar.setVisible(true);
		progressBar.setManaged(true);
		completionCard.setVisible(false);
		completionCard.setManaged(false);
		progressLogo.play();
		// Stage 0 starts active and the rest pending, so a retry does not show the earlier run's
		// completed or failed stages.
		setPipelineStage(0, PipelineStatus.ACTIVE);
		setPipelineStage(1, PipelineStatus.PENDING);
		setPipelineStage(2, PipelineStatus.PENDING);
		setPipelineStage(3, PipelineStatus.PENDING);
		// The buttons are disabled directly and then `updateStepUi` recomputes them from the new
		// flags, which is what finally applies.
		createButton.setDisable(true);
		nextButton.setDisable(true);
		backButton.setDisable(true);
		cancelButton.setDisable(true);
		updateStepUi();
		// The console log line records provider, context and cluster name so a failure can be
		// matched to its settings.
		LoggerUtil.info("[ClusterCreate] Starting create flow \u2192 provider=" + displayProviderName()
				+ ", context=" + activeContextName() + ", clusterName=" + activeConfig().displayName);
		// This text contains "preparing required tools", which `updatePipelineFromLog` maps to
		// stage 0 active.
		appendProgress("Preparing required tools for " + displayProviderName() + " cluster creation...");

		// `thenCompose` starts the adapter's create only after every tool step has completed
		// normally; a failed tool check completes the whole chain with that failure and skips the
		// create.
		activeCreateFuture = ensureProviderPrerequisites()
				.thenCompose(ignored -> createActiveServer());
		// `whenComplete` may run on a background thread, so every UI change is wrapped in
		// `Platform.runLater`.
		activeCreateFuture.whenComplete((ignored, error) -> Platform.runLater(() -> {
			// Cleared first so every branch below, including the early returns, leaves the wizard
			// out of the in-progress state.
			createInProgress = false;
			progressBar.setVisible(false);
			progressBar.setManaged(false);
			nextButton.setDisable(false);
			progressLogo.stop();

			// Checked before the error because cancelling also completes the future with an error;
			// an interrupt must not be reported as a failure.
			if (createInterrupted) {
				setPipelineStage(1, PipelineStatus.FAILED);
				appendProgress("Cluster creation was interrupted from the wizard.");
				progressTitle.setText("Cluster creation interrupted");
				progressHint.setText("The running task was interrupted from the wizard. Verify provider state before retrying.");
				createButton.setDisable(false);
				updateStepUi();
				return;
			}

			// The failure branch leaves the user on the progress page with retry, back and cancel
			// enabled and a report in the log.
			if (error != null) {
				setPipelineStage(1, PipelineStatus.FAILED);
				createButton.setDisable(false);
				backButton.setDisable(false);
				cancelButton.setDisable(false);
				// Unwrapping reaches the exception that carries the message, e.g. a tool step's
				// IllegalStateException inside a CompletionException.
				Throwable cause = unwrap(error);
				String message = rootCauseMessage(cause);
				LoggerUtil.error("[ClusterCreate] Create flow failed for provider " + displayProviderName()
						+ " / context " + activeContextName() + ": " + message, cause);
				appendProgress(buildFailureReport(cause));
				progressTitle.setText("Cluster creation failed");
				progressHint.setText(failureActionHint(cause));
				Toast.show("Cluster creation failed: " + message);
				updateStepUi();
				return;
			}

			// Set before any success log lines are appended, so pipeline updates queued from those
			// lines find it set and leave the stages as completed.
			createCompleted = true;
			KubeServerConfig config = activeConfig();
			String context = activeContextName();
			LoggerUtil.info("[ClusterCreate] Create flow completed \u2192 provider=" + displayProviderName()
					+ ", context=" + context + ", clusterName=" + config.displayName);
			appendProgress(displayProviderName() + " cluster created successfully.");
			appendProgress("Context ready: " + context);
			progressTitle.setText("Cluster ready & active");
			progressHint.setText("The cluster is online, healthy, and the kube context is ready.");
			completionContextBadge.setText("Context: " + context);
			completionCard.setVisible(true);
			completionCard.setManaged(true);
			setPipelineStage(0, PipelineStatus.COMPLETED);
			setPipelineStage(1, PipelineStatus.COMPLETED);
			setPipelineStage(2, PipelineStatus.COMPLETED);
			setPipelineStage(3, PipelineStatus.COMPLETED);
			Toast.show(displayProviderName() + " cluster created.");
			// The host is told only after the success card and all stages are shown; the context
			// comes from the adapter, the cluster name from the config's display name.
			if (onCreated != null) {
				onCreated.onCreated(context, config.displayName);
			}

			createButton.setDisable(false);
			updateStepUi();
		}));
	}

	/**
	 * Requests a stop of the running chain; the final UI state is set later by the completion
	 * callback in `startCreate`, which sees `createInterrupted`.
	 */
	private void interruptCreate() {
		// Does nothing when no create is running or the future has already finished, so repeated
		// clicks are harmless.
		if (!createInProgress || activeCreateFuture == null || activeCreateFuture.isDone()) {
			return;
		}
		// Set before cancelling so the completion callback, which cancellation can trigger,
		// already sees the interrupt.
		createInterrupted = true;
		progressLogo.stop();
		setPipelineStage(1, PipelineStatus.FAILED);
		// Cancels the composed future with an interrupt request; provider work already running may
		// finish on its own, as the log line below warns.
		activeCreateFuture.cancel(true);
		progressBar.setVisible(false);
		progressBar.setManaged(false);
		appendProgress("Interrupt requested. Background operations may still need a moment to settle.");
		progressTitle.setText("Interrupting cluster creation");
		progressHint.setText("Waiting for the current create operation to stop cleanly.");
		updateStepUi();
	}

	// ==================== Progress buffering ====================

	private void emitProgress(String line) {
		// The external sink gets the raw line, while the progress area receives it after trailing
		// whitespace is removed.
		if (externalLog != null) {
			externalLog.accept(line);
		}
		// Adapter output and installer output both pass through here, so it is mirrored to the
		// host log and shown in the terminal.
		appendProgress(line);
	}

	private void appendProgress(String line) {
		// Null becomes an empty line, and trailing spaces or line breaks are removed so joined
		// lines are not separated by blank gaps.
		String value = line == null ? "" : line.stripTrailing();
		// Logging and pipeline updates happen on the calling thread's schedule; only the text
		// append waits for the next flush.
		logProgressLine(value);
		enqueueProgressText(value);
	}

	/**
	 * Buffers one line and makes sure exactly one flush is queued on the FX thread; it may be
	 * called from any thread.
	 */
	private void enqueueProgressText(String value) {
		// Lines are joined by a newline only between entries, so the buffer never starts with an
		// empty line.
		synchronized (pendingProgressBuffer) {
			if (pendingProgressBuffer.length() > 0) {
				pendingProgressBuffer.append('\n');
			}
			pendingProgressBuffer.append(value);
		}
		// Only the caller that flips the flag from false to true queues a flush; everyone else
		// relies on that pending flush to pick up their line.
		if (!progressFlushScheduled.compareAndSet(false, true)) {
			return;
		}
		// The flush is posted after the buffer lock is released, so the FX thread never waits on a
		// writer.
		Platform.runLater(this::flushProgressBuffer);
	}

	/**
	 * Runs on the FX thread: drains the buffer in one locked step, appends it to the terminal and
	 * then re-queues itself if more text arrived meanwhile.
	 */
	private void flushProgressBuffer() {
		String text;
		// Copying and clearing under the lock means each line is shown exactly once, even while
		// writers keep adding.
		synchronized (pendingProgressBuffer) {
			text = pendingProgressBuffer.toString();
			pendingProgressBuffer.setLength(0);
		}
		// An empty drain, such as the empty string appended for a null line, adds nothing to the
		// area.
		if (!text.isEmpty()) {
			// A separating newline is added only when the area already has text, so the first
			// flush does not start with a blank line.
			if (!progressArea.getText().isEmpty()) {
				progressArea.appendText("\n");
			}
			progressArea.appendText(text);
			progressArea.positionCaret(progressArea.getLength());
		}
		// The flag is cleared before the re-check, so a writer that arrives now either queues its
		// own flush or is caught by the check below.
		progressFlushScheduled.set(false);
		// Covers text appended after the drain but before the flag reset: that writer saw the flag
		// still set and queued nothing, so this branch queues the flush it skipped.
		synchronized (pendingProgressBuffer) {
			if (pendingProgressBuffer.length() > 0 && progressFlushScheduled.compareAndSet(false, true)) {
				Platform.runLater(this::flushProgressBuffer);
			}
		}
	}

	/**
	 * Writes non-blank lines to the application log, at warning level when they mention a failure
	 * or error, and feeds them to the pipeline tracker.
	 */
	private void logProgressLine(String value) {
		// Blank lines are neither logged nor used for pipeline tracking.
		if (value == null || value.isBlank()) {
			return;
		}
		String normalized = value.trim();
		String lower = normalized.toLowerCase(Locale.ROOT);
		// Matching is case-insensitive on the lower-cased text, so "Error" and "FAILED" both log
		// as warnings.
		if (lower.contains("failed") || lower.contains("error")) {
			LoggerUtil.warn("[ClusterCreate] " + normalized);
		} else {
			LoggerUtil.info("[ClusterCreate] " + normalized);
		}
		// The pipeline tracker gets the lower-cased text, which its keyword checks expect.
		updatePipelineFromLog(lower);
	}

	/**
	 * Moves the pipeline pills by keyword matching on one lower-cased log line; the branches are
	 * tried in order and only the first match applies.
	 */
	private void updatePipelineFromLog(String lower) {
		// Posted to the FX thread because log lines can come from background threads.
		Platform.runLater(() -> {
			// Once success has marked every stage completed, or the create is no longer running,
			// late lines still queued cannot change the stages.
			if (createCompleted || !createInProgress) return;
			// Order decides overlaps: "writing kubeconfig" matches the third group and makes stage
			// 2 active, while a line containing both "checking" and "context" stops at the first
			// group.
			if (lower.contains("preparing required tools") || lower.contains("checking") || lower.contains("diagnostics")) {
				setPipelineStage(0, PipelineStatus.ACTIVE);
			} else if (lower.contains("creating") || lower.contains("starting") || lower.contains("node") || lower.contains("container") || lower.contains("provisioning")) {
				setPipelineStage(0, PipelineStatus.COMPLETED);
				setPipelineStage(1, PipelineStatus.ACTIVE);
			} else if (lower.contains("kubeconfig") || lower.contains("context") || lower.contains("writing") || lower.contains("generated context")) {
				setPipelineStage(0, PipelineStatus.COMPLETED);
				setPipelineStage(1, PipelineStatus.COMPLETED);
				setPipelineStage(2, PipelineStatus.ACTIVE);
			} else if (lower.contains("ready") || lower.contains("successfully") || lower.contains("done")) {
				setPipelineStage(0, PipelineStatus.COMPLETED);
				setPipelineStage(1, PipelineStatus.COMPLETED);
				setPipelineStage(2, PipelineStatus.COMPLETED);
				setPipelineStage(3, PipelineStatus.COMPLETED);
			}
		});
	}

	// ==================== Provider adapter helpers ====================

	private KubeServerConfig activeConfig() {
		// Returns the same config object the helpers below pass to the adapter, used for display
		// names and failure reports.
		return switch (selectedProvider) {
			case K3D -> k3dConfig;
			case MINIKUBE -> minikubeConfig;
			case KIND -> kindConfig;
			case MICROK8S -> microK8sConfig;
		};
	}

	/**
	 * Each case fetches the adapter for its provider from the registry and hands it the matching
	 * config object.
	 */
	private Node buildProviderSetupPane() {
		return switch (selectedProvider) {
			case K3D -> registry.get(Provider.K3D).buildSetupPane(k3dConfig);
			case MINIKUBE -> registry.get(Provider.MINIKUBE).buildSetupPane(minikubeConfig);
			case KIND -> registry.get(Provider.KIND).buildSetupPane(kindConfig);
			case MICROK8S -> registry.get(Provider.MICROK8S).buildSetupPane(microK8sConfig);
		};
	}

	/**
	 * The returned lines become the body of the preview text between the header comment and the
	 * context command.
	 */
	private List<String> buildPreviewCommands() {
		return switch (selectedProvider) {
			case K3D -> registry.get(Provider.K3D).buildPreview(k3dConfig);
			case MINIKUBE -> registry.get(Provider.MINIKUBE).buildPreview(minikubeConfig);
			case KIND -> registry.get(Provider.KIND).buildPreview(kindConfig);
			case MICROK8S -> registry.get(Provider.MICROK8S).buildPreview(microK8sConfig);
		};
	}

	/**
	 * Called on every summary, preview and log refresh, so the context name always follows the
	 * current config values.
	 */
	private String activeContextName() {
		return switch (selectedProvider) {
			case K3D -> registry.get(Provider.K3D).contextOf(k3dConfig);
			case MINIKUBE -> registry.get(Provider.MINIKUBE).contextOf(minikubeConfig);
			case KIND -> registry.get(Provider.KIND).contextOf(kindConfig);
			case MICROK8S -> registry.get(Provider.MICROK8S).contextOf(microK8sConfig);
		};
	}

	/**
	 * The adapter performs the real create and context registration; its log lines arrive through
	 * the registry's `emitProgress` sink.
	 */
	private CompletableFuture<Void> createActiveServer() {
		return switch (selectedProvider) {
			case K3D -> registry.get(Provider.K3D).createAndRegister(k3dConfig);
			case MINIKUBE -> registry.get(Provider.MINIKUBE).createAndRegister(minikubeConfig);
			case KIND -> registry.get(Provider.KIND).createAndRegister(kindConfig);
			case MICROK8S -> registry.get(Provider.MICROK8S).createAndRegister(microK8sConfig);
		};
	}

	// ==================== Validation & preflight ====================

	private String validatePreflight() {
		// Returns the first problem as a user-facing message, or null when creation may start;
		// provider-wide issues are checked before ports.
		String compatibilityIssue = providerCompatibilityIssue();
		if (compatibilityIssue != null) {
			return compatibilityIssue;
		}
		// Minikube has no port checks here, so it passes once the compatibility check does.
		if (selectedProvider == Provider.K3D) {
			String portIssue = firstBusyPortMessage();
			if (portIssue != null) {
				return portIssue;
			}
		} else if (selectedProvider == Provider.KIND) {
			// A null or zero port means no host port is mapped, so it is skipped; e.g. an httpPort
			// of 8080 already bound by another process fails here.
			if (kindConfig.httpPort != null && kindConfig.httpPort > 0 && !isPortAvailable(kindConfig.httpPort)) {
				return "Port " + kindConfig.httpPort
						+ " is already in use. Choose another HTTP port before creating the server.";
			}
			if (kindConfig.httpsPort != null && kindConfig.httpsPort > 0 && !isPortAvailable(kindConfig.httpsPort)) {
				return "Port " + kindConfig.httpsPort
						+ " is already in use. Choose another HTTPS port before creating the server.";
			}
		} else if (selectedProvider == Provider.MICROK8S) {
			// The registry port matters only when the registry add-on is on.
			if (microK8sConfig.enableRegistry && microK8sConfig.registryPort > 0
					&& !isPortAvailable(microK8sConfig.registryPort)) {
				return "Port " + microK8sConfig.registryPort
						+ " is already in use. Choose another MicroK8s registry port or disable the registry add-on.";
			}
		}
		return null;
	}

	/**
	 * Returns a message when the selected provider cannot be used from the wizard, otherwise null;
	 * `validatePreflight` shows that message as the reason.
	 */
	private String providerCompatibilityIssue() {
		if (selectedProvider == Provider.MICROK8S) {
			return "MicroK8s support is coming soon in the wizard. For now, use K3d, Minikube, or kind.";
		}
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (selectedProvider == Provider.MICROK8S && !os.contains("linux")) {
			return "MicroK8s is only supported by JalveZo on Linux hosts. On this machine, use K3d, Minikube, or kind instead.";
		}
		return null;
	}

	/**
	 * Builds a sequential chain that checks, and if allowed installs, each tool the provider
	 * needs; kubectl is always included and Docker is too, except for Minikube with a non-Docker
	 * driver, so K3d with ingress yields Docker, Kubectl, K3d, Helm.
	 */
	private CompletableFuture<Void> ensureProviderPrerequisites() {
		// These names are passed to the diagnostics manager as written, capitals included.
		List<String> requiredTools = new ArrayList<>();
		if (selectedProvider != Provider.MINIKUBE || "docker".equalsIgnoreCase(minikubeConfig.driver)) {
			requiredTools.add("Docker");
		}
		requiredTools.add("Kubectl");
		// Helm is added only when an add-on that this code ties to Helm is on: ingress or
		// dashboard for K3d, dashboard for kind.
		switch (selectedProvider) {
			case K3D -> {
				requiredTools.add("K3d");
				if (k3dConfig.installIngress || k3dConfig.installDashboard) {
					requiredTools.add("Helm");
				}
			}
			case KIND -> {
				requiredTools.add("Kind");
				if (kindConfig.installDashboard) {
					requiredTools.add("Helm");
				}
			}
			case MINIKUBE -> requiredTools.add("Minikube");
			case MICROK8S -> requiredTools.add("MicroK8s");
		}

		// Starting from an already completed future lets the loop append every tool step the same
		// way.
		CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
		appendProgress("Tool preparation started.");
		// Each tool starts only after the previous one completed normally, so tools are checked
		// one at a time in list order and the first failure skips the rest.
		for (String tool : requiredTools) {
			// `tool` is the loop variable, so each lambda captures its own tool name.
			chain = chain.thenCompose(ignored -> ensureToolAvailable(tool));
		}
		// This line runs only if every tool step succeeded, so its text marks the move from
		// preparation to provisioning.
		chain = chain.thenRun(() -> appendProgress("All required tools are ready. Starting cluster provisioning..."));
		return chain;
	}

	/**
	 * Resolves normally when the tool is present, or once installed and rechecked; otherwise fails
	 * with a message that explains what to do next.
	 */
	private CompletableFuture<Void> ensureToolAvailable(String tool) {
		// Written before the check starts, and its "checking" keyword keeps stage 0 active.
		appendProgress("Checking tool: " + tool);
		return toolDiagnostics.runSingle(tool).thenCompose(result -> {
			if (result.success()) {
				appendProgress("Tool ready: " + tool + " - " + result.message());
				return CompletableFuture.completedFuture(null);
			}

			appendProgress("Tool unavailable: " + tool + " - " + result.message());
			// A failed check falls back to the fix action the diagnostics manager registers for
			// that tool.
			FixAction fix = toolDiagnostics.getFixAction(tool);
			// With no fix action configured the step fails at once, since nothing can be installed
			// automatically.
			if (fix == null) {
				return failedStage(tool + " is required but no automatic installer is configured.");
			}

			if (!fix.isAutoFixAllowed()) {
				// Prefers the fix's own manual guidance and falls back to the check's fix hint
				// when that guidance is blank.
				String guidance = fix.manualGuidance().isBlank() ? result.fixHint() : fix.manualGuidance();
				String message = guidance == null || guidance.isBlank()
						? tool + " requires manual installation before cluster creation."
						: tool + " requires manual installation before cluster creation. " + guidance;
				appendProgress(message);
				return failedStage(message);
			}

			appendProgress("Installing tool automatically: " + tool);
			// The installer runs on the common pool via `supplyAsync`, so long installs do not
			// block the thread that completed the check; its output goes through `emitProgress`.
			return java.util.concurrent.CompletableFuture
					.supplyAsync(() -> fix.executeAll(this::emitProgress))
					.thenCompose(installed -> {
						// An installer that reports false fails the step with its guidance,
						// without a recheck.
						if (!installed) {
							String retryGuidance = fix.manualGuidance();
							String retryMessage = retryGuidance == null || retryGuidance.isBlank()
									? tool + " installation did not complete successfully."
									: tool + " installation did not complete successfully. " + retryGuidance;
							appendProgress(retryMessage);
							return failedStage(retryMessage);
						}
						appendProgress("Re-checking tool after installation: " + tool);
						// Even a successful install is verified with a second check, because only
						// the check result decides whether creation continues.
						return toolDiagnostics.runSingle(tool).thenCompose(recheck -> {
							if (recheck.success()) {
								appendProgress("Tool ready: " + tool + " - " + recheck.message());
								return CompletableFuture.completedFuture(null);
							}
							String recheckGuidance = fix.manualGuidance().isBlank() ? recheck.fixHint() : fix.manualGuidance();
							String recheckMessage = recheckGuidance == null || recheckGuidance.isBlank()
									? tool + " still is not available after installation."
									: tool + " still is not available after installation. " + recheckGuidance;
							appendProgress(recheckMessage);
							return failedStage(recheckMessage);
						});
					});
		});
	}

	/**
	 * Wraps the message in an IllegalStateException so `unwrap` and `rootCauseMessage` later show
	 * it unchanged.
	 */
	private CompletableFuture<Void> failedStage(String message) {
		return CompletableFuture.failedFuture(new IllegalStateException(message));
	}

	/**
	 * Returns the first conflicting K3d host port as a message, or null: HTTP first, then HTTPS,
	 * then the registry port.
	 */
	private String firstBusyPortMessage() {
		if (k3dConfig.httpPort != null && k3dConfig.httpPort > 0 && !isPortAvailable(k3dConfig.httpPort)) {
			return "Port " + k3dConfig.httpPort
					+ " is already in use. Choose another HTTP port before creating the server.";
		}
		if (k3dConfig.httpsPort != null && k3dConfig.httpsPort > 0 && !isPortAvailable(k3dConfig.httpsPort)) {
			return "Port " + k3dConfig.httpsPort
					+ " is already in use. Choose another HTTPS port before creating the server.";
		}
		// An existing registry with this name is taken as reusable, so its port is not tested;
		// that registry may already hold the port.
		if (k3dConfig.createRegistry && k3dRegistryExists(k3dConfig.registryName)) {
			return null;
		}
		// The registry port is checked only when the registry is requested and no registry with
		// that name already exists.
		if (k3dConfig.createRegistry && k3dConfig.registryPort > 0 && !isPortAvailable(k3dConfig.registryPort)) {
			return "Port " + k3dConfig.registryPort
					+ " is already in use. Choose another registry port or disable the local registry.";
		}
		return null;
	}

	/**
	 * Reports whether `k3d registry list` output contains the given registry; any missing tool,
	 * empty output or error counts as no.
	 */
	private boolean k3dRegistryExists(String registryName) {
		// Without a name or the k3d tool there is nothing to ask, so the answer is false.
		if (registryName == null || registryName.isBlank() || !ProcessRunner.isCommandAvailable("k3d")) {
			return false;
		}
		try {
			// `get()` waits for the command's captured output, so preflight finishes only after
			// the listing returns.
			String output = ProcessRunner.runShellCapture("k3d registry list").get();
			if (output == null || output.isBlank()) {
				return false;
			}
			String normalized = registryName.trim();
			// Registries may be listed with a k3d prefix, so both forms are matched;
			// "registry.localhost" matches a line "k3d-registry.localhost ...".
			String runtimeName = "k3d-" + normalized;
			// Lines are trimmed and the header "NAME" line is skipped; the rest are matched by
			// substring, not as exact names.
			return output.lines()
					.map(String::trim)
					.filter(line -> !line.isBlank())
					.filter(line -> !line.equalsIgnoreCase("NAME"))
					.anyMatch(line -> line.contains(normalized) || line.contains(runtimeName));
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Binds a server socket on the port and closes it at once; any failure to bind, including a
	 * port already in use, returns false.
	 */
	private boolean isPortAvailable(int port) {
		// Try-with-resources releases the port before the method returns, so the real create can
		// bind it.
		try (ServerSocket socket = new ServerSocket(port)) {
			socket.setReuseAddress(true);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	// ==================== Defaults & recommendations ====================

	private void applyRecommendation(Provider provider) {
		// Resets the provider's whole config to device-based defaults and selects it; other
		// providers' configs are left untouched.
		selectedType = KubeServerConfig.Type.LOCAL;
		selectedProvider = provider;

		// Each branch overwrites name, sizing, ports and add-ons, so any earlier user edits for
		// that provider are lost.
		if (provider == Provider.K3D) {
			k3dConfig.type = KubeServerConfig.Type.LOCAL;
			k3dConfig.provider = Provider.K3D;
			k3dConfig.setName("k3d-cluster");
			k3dConfig.servers = 1;
			k3dConfig.agents = recommendedK3dAgents();
			k3dConfig.httpPort = 8080;
			k3dConfig.httpsPort = 8443;
			k3dConfig.installIngress = true;
			k3dConfig.installDashboard = false;
			// Example: a 16 GB host gets a registry, an 8 GB host does not; the threshold is 12 ×
			// 1024 = 12288 MB.
			k3dConfig.createRegistry = recommendation.memoryMb() >= 12 * 1024;
			k3dConfig.registryName = "registry.localhost";
			k3dConfig.registryPort = 5001;
			k3dConfig.k3sVersion = "";
			k3dConfig.extraArgs = List.of();
		} else if (provider == Provider.MINIKUBE) {
			minikubeConfig.type = KubeServerConfig.Type.LOCAL;
			minikubeConfig.provider = Provider.MINIKUBE;
			minikubeConfig.setProfileName("jalvezo-minikube");
			minikubeConfig.cpus = recommendedMinikubeCpus();
			minikubeConfig.memoryMb = recommendedMinikubeMemoryMb();
			minikubeConfig.nodes = recommendedMinikubeNodes();
			minikubeConfig.driver = "docker";
			minikubeConfig.kubernetesVersion = "";
			minikubeConfig.enableIngress = true;
			// The dashboard is on by default only at 16 GB or more.
			minikubeConfig.enableDashboard = recommendation.memoryMb() >= 16 * 1024;
		} else if (provider == Provider.KIND) {
			kindConfig.type = KubeServerConfig.Type.LOCAL;
			kindConfig.provider = Provider.KIND;
			kindConfig.setName("kind-cluster");
			kindConfig.controlPlanes = 1;
			// kind gets one worker at 12288 MB or more and none below.
			kindConfig.workers = recommendation.memoryMb() >= 12 * 1024 ? 1 : 0;
			kindConfig.httpPort = 8080;
			kindConfig.httpsPort = 8443;
			kindConfig.kubernetesVersion = "";
			kindConfig.installIngress = true;
			kindConfig.installDashboard = false;
		} else {
			microK8sConfig.type = KubeServerConfig.Type.LOCAL;
			microK8sConfig.provider = Provider.MICROK8S;
			microK8sConfig.setClusterName("microk8s");
			microK8sConfig.channel = "1.31/stable";
			microK8sConfig.enableDns = true;
			microK8sConfig.enableIngress = true;
			microK8sConfig.enableDashboard = false;
			microK8sConfig.enableRegistry = recommendation.memoryMb() >= 12 * 1024;
			microK8sConfig.registryPort = 32000;
		}
	}

	/**
	 * Picks an engine from thread count, memory and which tools are on PATH; the first rule that
	 * matches wins, so a 16 GB, 8-thread host with docker and k3d gets the balanced K3d rule
	 * before kind is ever considered.
	 */
	private DeviceRecommendation detectRecommendation() {
		int cpuCount = detectCpuThreads();
		long memoryMb = detectPhysicalMemoryMb();
		boolean isLinux = currentOsLabel().equals("Linux");

		// Each probe runs once when the wizard is built; the result is not recomputed later.
		boolean dockerAvailable = ProcessRunner.isCommandAvailable("docker");
		boolean k3dAvailable = ProcessRunner.isCommandAvailable("k3d");
		boolean kindAvailable = ProcessRunner.isCommandAvailable("kind");
		boolean minikubeAvailable = ProcessRunner.isCommandAvailable("minikube");

		Provider provider;
		String title;
		String description;

		// Both balanced rules need at least 12288 MB and 6 threads; K3d is preferred when both k3d
		// and kind are installed.
		if (dockerAvailable && k3dAvailable && memoryMb >= 12 * 1024 && cpuCount >= 6) {
			provider = Provider.K3D;
			title = "Balanced multi-node K3d";
			description = "This device can comfortably run a local K3d cluster with ingress enabled, optional registry support, and one or two worker agents.";
		} else if (dockerAvailable && kindAvailable && memoryMb >= 12 * 1024 && cpuCount >= 6) {
			provider = Provider.KIND;
			title = "Balanced kind topology";
			description = "This host has enough capacity for a small multi-node kind cluster with Docker-backed control-plane and worker nodes.";
		} else if (dockerAvailable && memoryMb >= 8 * 1024 && cpuCount >= 4) {
			provider = Provider.K3D;
			title = "Lean K3d developer cluster";
			description = "A lightweight K3d setup is recommended for fast local feedback while staying within a moderate desktop footprint.";
		} else if (!minikubeAvailable && dockerAvailable) {
			provider = Provider.K3D;
			title = "Practical K3d baseline";
			description = "Docker is available, so K3d remains the best default for a fast local workflow with a restrained resource footprint.";
		} else {
			provider = Provider.MINIKUBE;
			title = "Compact Minikube profile";
			description = "This host is better suited to a smaller Minikube profile with a controlled memory footprint and broad local compatibility.";
		}

		// Only the stored memory is raised to 4096 MB at least; the rules above used the raw
		// value, so a 3 GB host is judged as 3 GB but sized as 4 GB.
		return new DeviceRecommendation(cpuCount, Math.max(4 * 1024, memoryMb), provider, title, description);
	}

	/**
	 * Tries three sources in order: Linux `/proc/meminfo`, the platform's MXBean, then the JVM
	 * heap limit. Every path returns at least 2048 MB, and the last at least 4096.
	 */
	private long detectPhysicalMemoryMb() {
		try {
			// The file exists only on Linux; on other systems this read is skipped and the MXBean
			// path is used.
			java.nio.file.Path memInfo = java.nio.file.Path.of("/proc/meminfo");
			if (java.nio.file.Files.isReadable(memInfo)) {
				for (String line : java.nio.file.Files.readAllLines(memInfo)) {
					if (line.startsWith("MemTotal:")) {
						// A line such as "MemTotal: 16318520 kB" splits into three parts; the
						// second is kilobytes, so this host gives 16318520 / 1024 = 15936 MB.
						String[] parts = line.trim().split("\\s+");
						if (parts.length >= 2) {
							long kb = Long.parseLong(parts[1]);
							// Results are floored at 2048 MB so tiny or misread values do not
							// shrink the sizing math.
							return Math.max(2 * 1024, kb / 1024);
						}
					}
				}
			}
		} catch (Exception ignored) {
		}

		// Reflection avoids a compile-time dependency on the platform-specific bean type.
		try {
			Object bean = ManagementFactory.getOperatingSystemMXBean();
			Object value;
			try {
				// The newer method name is tried first and the older one only if it is absent; any
				// other failure falls through to the heap fallback.
				value = bean.getClass().getMethod("getTotalMemorySize").invoke(bean);
			} catch (NoSuchMethodException ex) {
				// Both methods report bytes, so dividing by 1024 × 1024 gives megabytes.
				value = bean.getClass().getMethod("getTotalPhysicalMemorySize").invoke(bean);
			}
			if (value instanceof Number number) {
				return Math.max(2 * 1024, number.longValue() / (1024L * 1024L));
			}
		} catch (Exception ignored) {
		}
		return Math.max(4 * 1024, Runtime.getRuntime().maxMemory() / (1024L * 1024L));
	}

	/**
	 * Counts hardware threads from `/proc/cpuinfo` on Linux and falls back to the JVM's processor
	 * count elsewhere; never returns less than 1.
	 */
	private int detectCpuThreads() {
		try {
			java.nio.file.Path cpuInfo = java.nio.file.Path.of("/proc/cpuinfo");
			if (java.nio.file.Files.isReadable(cpuInfo)) {
				try (java.util.stream.Stream<String> lines = java.nio.file.Files.lines(cpuInfo)) {
					// Each logical CPU has one line starting with "processor", so an 8-thread host
					// counts 8.
					long count = lines.filter(line -> line.startsWith("processor")).count();
					if (count > 0) {
						return (int) count;
					}
				}
			}
		} catch (Exception ignored) {
		}
		// Also used when the file exists but lists no processor lines.
		return Math.max(1, Runtime.getRuntime().availableProcessors());
	}

	/**
	 * Assumes min is not greater than max; e.g. value 14 with range 2 to 10 gives 10.
	 */
	private int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private String displayProviderName() {
		return providerName(selectedProvider);
	}

	private String providerName(Provider provider) {
		return switch (provider) {
			case K3D -> "K3d";
			case MINIKUBE -> "Minikube";
			case KIND -> "kind";
			case MICROK8S -> "MicroK8s";
		};
	}

	/**
	 * Examples: 32 GB with 12 threads gives 2 agents, 16 GB with 8 threads gives 1, an 8 GB host
	 * gives 0. Both memory and threads must meet a tier.
	 */
	private int recommendedK3dAgents() {
		if (recommendation.memoryMb() >= 24 * 1024 && recommendation.cpuCount() >= 10) {
			return 2;
		}
		if (recommendation.memoryMb() >= 12 * 1024 && recommendation.cpuCount() >= 6) {
			return 1;
		}
		return 0;
	}

	/**
	 * One third of the threads, kept within 2 to 10: 8 threads give 2, 16 give 5, 48 give 10.
	 */
	private int recommendedMinikubeCpus() {
		return clamp(Math.max(2, recommendation.cpuCount() / 3), 2, 10);
	}

	/**
	 * 40 percent of memory kept within 4096 to 24576 MB: 16384 MB gives 6553.6, rounded to 6554.
	 */
	private int recommendedMinikubeMemoryMb() {
		return clamp((int) Math.round(recommendation.memoryMb() * 0.40), 4 * 1024, 24 * 1024);
	}

	/**
	 * Two nodes only on hosts with at least 24576 MB and 10 threads, the same tier that gives K3d
	 * two agents.
	 */
	private int recommendedMinikubeNodes() {
		return recommendation.memoryMb() >= 24 * 1024 && recommendation.cpuCount() >= 10 ? 2 : 1;
	}

	/**
	 * Joins the enabled add-ons with a separator between entries; e.g. ingress and registry on
	 * with dashboard off gives "Ingress", separator, "Registry", and all three off gives "Core
	 * runtime only".
	 */
	private String compactOpsText(boolean ingress, boolean dashboard, boolean registry) {
		StringBuilder text = new StringBuilder();
		if (ingress) {
			text.append("Ingress");
		}
		if (dashboard) {
			if (!text.isEmpty()) {
				text.append(" \u2022 ");
			}
			text.append("Dashboard");
		}
		if (registry) {
			if (!text.isEmpty()) {
				text.append(" \u2022 ");
			}
			text.append("Registry");
		}
		if (text.isEmpty()) {
			text.append("Core runtime only");
		}
		return text.toString();
	}

	/**
	 * "lean" and "larger" change only sizing and add-on fields, while any other value, including
	 * "recommended", resets the whole config through `applyRecommendation`, name and ports
	 * included.
	 */
	private void applySetupPreset(String preset) {
		// Only the selected provider's config is changed.
		switch (selectedProvider) {
			case K3D -> {
				if ("lean".equals(preset)) {
					k3dConfig.servers = 1;
					k3dConfig.agents = 0;
					k3dConfig.installDashboard = false;
					k3dConfig.createRegistry = false;
				} else if ("larger".equals(preset)) {
					k3dConfig.servers = 1;
					// "larger" always gives at least one agent, even on hosts where the
					// recommendation is zero.
					k3dConfig.agents = Math.max(1, recommendedK3dAgents());
					k3dConfig.installDashboard = false;
					k3dConfig.createRegistry = true;
				} else {
					// Also resets the name and ports, unlike the other two presets.
					applyRecommendation(Provider.K3D);
				}
			}
			case MINIKUBE -> {
				if ("lean".equals(preset)) {
					minikubeConfig.cpus = 2;
					minikubeConfig.memoryMb = 4 * 1024;
					minikubeConfig.nodes = 1;
					minikubeConfig.enableDashboard = false;
				} else if ("larger".equals(preset)) {
					// On a 16-thread, 16384 MB host: CPUs 16 / 2 = 8 (range 4 to 12) and memory
					// 16384 × 0.55 = 9011.2, rounded to 9011 MB (range 6144 to 28672).
					minikubeConfig.cpus = clamp(Math.max(4, recommendation.cpuCount() / 2), 4, 12);
					minikubeConfig.memoryMb = clamp((int) Math.round(recommendation.memoryMb() * 0.55), 6 * 1024, 28 * 1024);
					minikubeConfig.nodes = recommendedMinikubeNodes();
					minikubeConfig.enableDashboard = false;
				} else {
					applyRecommendation(Provider.MINIKUBE);
				}
			}
			case KIND -> {
				if ("lean".equals(preset)) {
					kindConfig.controlPlanes = 1;
					kindConfig.workers = 0;
					kindConfig.installDashboard = false;
				} else if ("larger".equals(preset)) {
					kindConfig.controlPlanes = 1;
					kindConfig.workers = 2;
					kindConfig.installDashboard = false;
				} else {
					applyRecommendation(Provider.KIND);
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
					applyRecommendation(Provider.MICROK8S);
				}
			}
		}
		// The rebuild resets the highlight to "recommended", so the chosen preset is highlighted
		// again right after.
		rebuildSetupPane();
		highlightPreset(preset);
	}

	private String providerSetupDescription() {
		return switch (selectedProvider) {
			case K3D -> "Define node layout, ports, add-ons, registry settings, and optional k3s arguments.";
			case MINIKUBE -> "Define the local profile, CPU and memory allocation, nodes, driver, and optional add-ons.";
			case KIND -> "Define the cluster name, node topology, Kubernetes version, ingress mapping, and optional dashboard.";
			case MICROK8S -> "Define the snap channel and built-in add-ons for a Linux-first MicroK8s runtime.";
		};
	}

	private String providerSetupSummary() {
		return switch (selectedProvider) {
			case K3D -> "Fast local cluster with ports, ingress, and optional registry.";
			case MINIKUBE -> "Single-profile cluster with controlled runtime sizing.";
			case KIND -> "Multi-node Docker-based cluster for parity and testing.";
			case MICROK8S -> "Linux runtime with snap-managed add-ons and simple ops.";
		};
	}

	private String enabledState(boolean value) {
		return value ? "enabled" : "disabled";
	}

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

	/**
	 * The OS name is read on every call; only MicroK8s depends on it.
	 */
	private String providerCompatibilityHeadline() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		return switch (selectedProvider) {
			case K3D, MINIKUBE, KIND -> "Windows \u2022 macOS \u2022 Linux";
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
			case K3D, KIND -> "Needs Docker healthy";
			case MINIKUBE -> "Needs Minikube runtime";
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
	 * Walks down the cause chain past CompletionException and ExecutionException wrappers and past
	 * any exception with a blank message, stopping at the first that has both a message and no
	 * wrapper role, or that has no further cause.
	 */
	private Throwable unwrap(Throwable error) {
		Throwable current = error;
		// The self-cause check stops the loop if an exception names itself as its cause.
		while ((current instanceof java.util.concurrent.CompletionException || current instanceof java.util.concurrent.ExecutionException
				|| current.getMessage() == null || current.getMessage().isBlank())
				&& current.getCause() != null && current != current.getCause()) {
			current = current.getCause();
		}
		return current;
	}

	/**
	 * Prefers the exception message and falls back to `toString`, which includes the class name;
	 * null yields "Unknown failure".
	 */
	private String rootCauseMessage(Throwable error) {
		if (error == null) {
			return "Unknown failure";
		}
		String message = error.getMessage();
		if (message != null && !message.isBlank()) {
			return message;
		}
		return error.toString();
	}

	/**
	 * Builds the multi-line failure block shown in the log: provider, cluster, context, host,
	 * cause and, when present, a next-step hint.
	 */
	private String buildFailureReport(Throwable error) {
		KubeServerConfig config = activeConfig();
		StringBuilder report = new StringBuilder();
		report.append("Cluster creation failed.\n");
		report.append("Provider: ").append(displayProviderName()).append('\n');
		report.append("Cluster: ").append(config.displayName).append('\n');
		report.append("Context: ").append(activeContextName()).append('\n');
		report.append("Host: ").append(hostPlatformSummary()).append('\n');
		report.append("Cause: ").append(rootCauseMessage(error)).append('\n');
		String hint = failureActionHint(error);
		if (hint != null && !hint.isBlank()) {
			report.append("Next check: ").append(hint);
		}
		return report.toString();
	}

	/**
	 * E.g. a Linux host on an amd64 JVM gives "Linux / x64".
	 */
	private String hostPlatformSummary() {
		return currentOsLabel() + " / " + normalizedArchitecture();
	}

	private String currentOsLabel() {
		String os = System.getProperty("os.name", "");
		return os == null || os.isBlank() ? "Unknown OS" : os.trim();
	}

	/**
	 * Folds common names for the same architecture into one label; other values pass through
	 * lower-cased, and an empty property becomes "unknown-arch".
	 */
	private String normalizedArchitecture() {
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		return switch (arch) {
			case "amd64", "x86_64", "x64" -> "x64";
			case "aarch64", "arm64" -> "arm64";
			default -> arch.isBlank() ? "unknown-arch" : arch;
		};
	}

	/**
	 * Picks one hint by ordered substring checks on the lower-cased cause; the first match wins,
	 * so a message that mentions both docker and kind gets the Docker hint.
	 */
	private String failureActionHint(Throwable error) {
		// The message comes from `rootCauseMessage`, so a null error still yields text to match
		// against.
		String message = rootCauseMessage(error).toLowerCase(Locale.ROOT);
		if (message.contains("only supported by jalvezo on linux")) {
			return "Choose K3d, Minikube, or kind for this host OS.";
		}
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
	 * Clears the selected class from all three buttons first, so exactly one preset is highlighted
	 * at a time.
	 */
	private void highlightPreset(String preset) {
		leanPresetButton.getStyleClass().remove("selected");
		recommendedPresetButton.getStyleClass().remove("selected");
		largerPresetButton.getStyleClass().remove("selected");
		// Any value other than "lean" or "larger" highlights the recommended button.
		switch (preset) {
			case "lean" -> leanPresetButton.getStyleClass().add("selected");
			case "larger" -> largerPresetButton.getStyleClass().add("selected");
			default -> recommendedPresetButton.getStyleClass().add("selected");
		}
	}

	/**
	 * Walks the provider form tree and attaches a debounced refresh to every text field, spinner,
	 * combo box and check box it finds, so any edit updates the insights.
	 */
	private void wireSetupListeners(Node node) {
		// The input checks are an if-else chain, so each node gets at most one listener from here.
		if (node instanceof TextInputControl textInput) {
			textInput.textProperty().addListener((obs, oldValue, newValue) -> scheduleSetupRefresh());
		} else if (node instanceof Spinner<?> spinner) {
			spinner.valueProperty().addListener((obs, oldValue, newValue) -> scheduleSetupRefresh());
		} else if (node instanceof ComboBox<?> comboBox) {
			comboBox.valueProperty().addListener((obs, oldValue, newValue) -> scheduleSetupRefresh());
		} else if (node instanceof CheckBox checkBox) {
			checkBox.selectedProperty().addListener((obs, oldValue, newValue) -> scheduleSetupRefresh());
		}
		// Recursion uses the read-only children list, so controls nested in any container depth
		// are reached.
		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				wireSetupListeners(child);
			}
		}
	}

	/**
	 * Resets opacity and vertical offset so a page is fully shown in place each time it is swapped
	 * in; no animation runs.
	 */
	private void animatePageIn(Node page) {
		page.setOpacity(1.0);
		page.setTranslateY(0);
	}
}
