/*
 * Runs a modal, four-step JavaFX setup dialog and saves its answers through a SetupWizard. The
 * constructor seeds the wizard's state fields from any saved config. show() builds the sidebar
 * rail and footer once, then blocks until the stage closes. The Continue button runs
 * validateCurrentStep() and then showStep(), which rebuilds that step's form from the state fields
 * and restyles the sidebar. Control listeners write user edits back into those same fields.
 * completeSetup() hands the fields to SetupWizard.createOrUpdateConfig on a background thread,
 * then closes the stage and runs onFinish on the FX thread.
 */
package com.jalvezo.studio.core.setup;

import com.jalvezo.studio.ai.AuthentikPkceAuthService;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.view.component.common.LogoLoadingIndicator;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.component.dialog.NoticeDialog;
import com.jalvezo.studio.view.layout.RootShell;
import com.jalvezo.studio.view.util.ResponsiveSizing;
import com.jalvezo.studio.view.util.UiPerformanceProfile;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * JavaFX onboarding wizard for JalveZo Studio.
 * Orchestrates a four-step workspace configuration: operator identity enrollment,
 * local toolkit prerequisites verification, workspace defaults and privacy consent,
 * and optional JalveZo SSO verification.
 */
public class SetupWizardUI {

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,24}$", Pattern.CASE_INSENSITIVE);

    /**
     * Choices shown in the role combo box, in this order; "Developer" is the default used by the
     * constructor and by buildIdentityStep when no role is stored.
     */
    private static final List<String> ROLES = List.of(
            "Developer", "DevOps Engineer", "Tester / QA Engineer", "SRE",
            "Platform Engineer", "Cloud Engineer", "Security Engineer",
            "Data Engineer", "Architect", "Team Lead", "Engineering Manager", "Other");

    /**
     * Supplies the config directory, loads any existing config and persists the final answers in
     * completeSetup.
     */
    private final SetupWizard setup;
    /**
     * Run on the FX thread after a successful save, once the wizard stage has closed; it may be
     * null.
     */
    private final Runnable onFinish;
    /**
     * The wizard's own modal window; created here rather than reusing the owner, so closing it
     * returns control from showAndWait in show().
     */
    private final Stage stage;
    /**
     * Mutable copy of the saved config, or an empty map; the workspace step only checks it for the
     * presence of the consent timestamp keys.
     */
    private final Map<String, Object> existing;

    // Wizard State Properties
    private int step = 0;
    /**
     * Reassigned in show() before any sidebar or card is built, because those builders bake the
     * theme colours into inline styles.
     */
    private boolean darkTheme = true;
    /**
     * Kept in step with pathField on every keystroke and on Browse; the value sent to
     * createOrUpdateConfig.
     */
    private File selectedDir;
    /**
     * Mirrors telemetryBox, so the choice survives the workspace step being rebuilt.
     */
    private boolean telemetryEnabled = false;
    /**
     * Mirrors clusterField as typed, untrimmed; only blankness is validated.
     */
    private String defaultCluster = "jalvezo-minikube";
    /**
     * Trimmed email, updated by the field listener and again by validateCurrentStep.
     */
    private String userEmail = "";
    /**
     * Last non-blank role picked in roleBox; null or blank selections never overwrite it.
     */
    private String userRole = "Developer";

    // Stable Containers & Controls
    private final StackPane stepContainer = new StackPane();
    /**
     * The four footer buttons live for the whole dialog. showStep and the SSO card toggle their
     * visibility instead of recreating them.
     */
    private final Button backBtn = new Button("Back");
    private final Button nextBtn = new Button("Continue");
    /**
     * Shown only on the last step while SSO is unverified; it suppresses the startup SSO prompt
     * before finishing.
     */
    private final Button skipSsoBtn = new Button("Continue without SSO");
    private final Button finishBtn = new Button("Launch JalveZo Studio");

    // Labels & Status indicators
    private final Label stepLabel = new Label();
    /**
     * Together with stepLabel and stepHint, forms the header text that showStep rewrites for each
     * step and completeSetup rewrites for the saving screen.
     */
    private final Label stepTitle = new Label();
    private final Label stepHint = new Label();
    /**
     * Shared error line; showError and clearError toggle both visible and managed so it takes no
     * space when hidden.
     */
    private final Label errorLabel = new Label();
    /**
     * Assigned in buildSidebarRail; updateProgressVisuals dereferences them, so the rail must be
     * built before the first showStep.
     */
    private HBox navRow0, navRow1, navRow2, navRow3;
    /**
     * Step number chips inside the nav rows; styleNavStep swaps their text to a check mark once a
     * step is passed.
     */
    private Label navBadge0, navBadge1, navBadge2, navBadge3;
    
    // Step inputs
    private ToolsReadinessCard toolsReadinessCard;
    /**
     * The input controls below are recreated on each visit to their step. Only the state fields
     * above carry values across visits.
     */
    private TextField emailField;
    /**
     * Created in buildIdentityStep; stays null until then, which is why
     * updateEmailValidationFeedback guards for null.
     */
    private Label emailValidationLabel;
    private ComboBox<String> roleBox;
    /**
     * Text field on the workspace step; its listener keeps selectedDir in step with the typed
     * text.
     */
    private TextField pathField;
    private TextField clusterField;
    private CheckBox telemetryBox;
    /**
     * Never stored in a field of its own. Each rebuild re-ticks it only if the loaded config had a
     * termsAcceptedAt key.
     */
    private CheckBox termsConsentBox;
    /**
     * Like termsConsentBox, re-ticked on rebuild only when privacyPolicyAcceptedAt was present in
     * the loaded config.
     */
    private CheckBox privacyConsentBox;

    /**
     * Prepares the modal stage and seeds state from saved config; nothing is shown until show() is
     * called.
     */
    public SetupWizardUI(Stage owner, SetupWizard setup, Runnable onFinish) {
        this.setup = setup;
        this.onFinish = onFinish;
        this.stage = new Stage();
        // With a null owner the stage has no parent window but is still application-modal.
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("JalveZo Studio Setup");
        stage.setResizable(true);

        // Must run before the lines below, which read the saved map. A missing, non-String or
        // blank value falls back, e.g. no "defaultPath" gives the SetupWizard config directory.
        existing = loadExistingConfig(setup);
        selectedDir = new File(stringValue(existing.get("defaultPath"), setup.getConfigDir().getAbsolutePath()));
        telemetryEnabled = booleanValue(existing.get("telemetryEnabled"), false);
        defaultCluster = stringValue(existing.get("defaultCluster"), AppConfig.getDefaultCluster());
        userEmail = stringValue(existing.get("userEmail"), "");
        userRole = stringValue(existing.get("userRole"), "Developer");
    }

    /**
     * Builds the full layout, wires the footer buttons and blocks in showAndWait until
     * completeSetup closes the stage.
     */
    public void show() {
        double sceneWidth = ResponsiveSizing.width(940, 640, 980);
        double sceneHeight = ResponsiveSizing.height(650, 490, 690);

        // Resolved before buildSidebarRail, whose inline colours depend on it.
        darkTheme = resolveDarkTheme();

        VBox sidebar = buildSidebarRail();

        stepLabel.getStyleClass().add("setup-wizard-eyebrow");
        stepTitle.getStyleClass().add("setup-wizard-hero-title");
        stepTitle.setStyle("-fx-font-size: 20px;");
        stepHint.setWrapText(true);
        stepHint.getStyleClass().add("setup-wizard-hero-subtitle");

        VBox stepHeader = new VBox(5, stepLabel, stepTitle, stepHint);
        stepHeader.setPadding(new Insets(0, 0, 10, 0));

        // Lets the swapped step content take all vertical space left between header and footer.
        VBox.setVgrow(stepContainer, Priority.ALWAYS);

        // Error Feedback
        errorLabel.setWrapText(true);
        errorLabel.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: #ef4444;");
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);

        HBox footerBar = buildFooter();

        VBox rightPane = new VBox(14, stepHeader, stepContainer, errorLabel, new Separator(), footerBar);
        rightPane.setPadding(new Insets(26, 28, 22, 28));
        HBox.setHgrow(rightPane, Priority.ALWAYS);

        HBox shell = new HBox(sidebar, rightPane);
        shell.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        shell.getStyleClass().add("setup-wizard-shell");

        StackPane root = new StackPane(shell);
        root.setPadding(new Insets(16));
        root.getStyleClass().add("setup-wizard-root");
        
        // The theme classes go on both the root and the shell, so stylesheet rules keyed on either
        // node apply.
        if (darkTheme) {
            root.getStyleClass().addAll("dark", "dark-theme");
            shell.getStyleClass().addAll("dark", "dark-theme");
        }

        Scene scene = new Scene(root, sceneWidth, sceneHeight);
        addStylesheet(scene, "/app.css");
        addStylesheet(scene, "/css/TableStyles.css");
        addStylesheet(scene, "/css/theme.css");

        stage.setScene(scene);
        // Caps the minimum at the initial scene size, so a scene smaller than 640 by 500 never
        // starts below its own minimum.
        stage.setMinWidth(Math.min(640, sceneWidth));
        stage.setMinHeight(Math.min(500, sceneHeight));
        stage.centerOnScreen();

        styleButton(backBtn, true);
        styleButton(nextBtn, false);
        styleButton(skipSsoBtn, true);
        styleButton(finishBtn, false);

        // showStep clamps at 0, and Back is disabled on the first step anyway.
        backBtn.setOnAction(e -> showStep(step - 1));
        // Advances only when the current step validates; otherwise validateCurrentStep has already
        // shown the error line.
        nextBtn.setOnAction(e -> {
            if (validateCurrentStep()) {
                showStep(step + 1);
            }
        });
        // Skipping also suppresses the startup SSO prompt, and completeSetup repeats that when no
        // session token is stored. On the last step, completeSetup skips validation.
        skipSsoBtn.setOnAction(e -> {
            RootShell.suppressStartupSsoPromptOnce();
            completeSetup();
        });
        finishBtn.setOnAction(e -> completeSetup());

        // The first showStep also performs the first sidebar styling; it must come before
        // showAndWait, which blocks.
        showStep(0);
        stage.showAndWait();
    }

    /**
     * Builds the left rail of brand header, four nav rows and footer note, and stores the rows and
     * badges in fields for later restyling.
     */
    private VBox buildSidebarRail() {
        // 1. Brand Header using the application's brand icon/logo
        StackPane brandBadge = buildJalvezoLogoBadge(36);
        Label brandName = new Label("JalveZo Studio");
        brandName.setStyle("-fx-font-family: 'Inter'; -fx-font-size: 15px; -fx-font-weight: 700; -fx-text-fill: " + (darkTheme ? "#f8fafc" : "#0f172a") + ";");
        Label brandTag = new Label("Workspace Setup");
        brandTag.setStyle("-fx-font-family: 'Inter'; -fx-font-size: 11px; -fx-font-weight: 500; -fx-text-fill: " + (darkTheme ? "#94a3b8" : "#64748b") + ";");
        
        HBox brandHeader = new HBox(10, brandBadge, new VBox(1, brandName, brandTag));
        brandHeader.setAlignment(Pos.CENTER_LEFT);

        // 2. Navigation Steps (four steps)
        navBadge0 = stepBadge("1");
        navBadge1 = stepBadge("2");
        navBadge2 = stepBadge("3");
        navBadge3 = stepBadge("4");

        navRow0 = buildNavStepRow(navBadge0, "Identity", "Email & operator role");
        navRow1 = buildNavStepRow(navBadge1, "Tools & Runtime", "kubectl, Helm & Docker");
        navRow2 = buildNavStepRow(navBadge2, "Workspace", "Defaults & privacy");
        navRow3 = buildNavStepRow(navBadge3, "Ikuby AI & SSO", "Verify or skip SSO");

        VBox stepsList = new VBox(6, navRow0, navRow1, navRow2, navRow3);
        stepsList.setPadding(new Insets(14, 0, 0, 0));

        // 3. Footer note
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        
        Label footerNote = new Label("All settings can be changed anytime from Settings or your Account Profile.");
        footerNote.setWrapText(true);
        footerNote.setStyle("-fx-font-size: 10.5px; -fx-text-fill: #64748b;");

        VBox sidebar = new VBox(12, brandHeader, new Separator(), stepsList, spacer, footerNote);
        // The sidebar width stays between 224 and 264 while rightPane absorbs the rest of the
        // window width.
        sidebar.setPrefWidth(252);
        sidebar.setMinWidth(224);
        sidebar.setMaxWidth(264);
        sidebar.setPadding(new Insets(24, 18, 22, 18));
        sidebar.setStyle("-fx-background-color: " + (darkTheme ? "#0c1220" : "#f8fafc") + "; "
                + "-fx-border-color: transparent " + (darkTheme ? "#1f293d" : "#e2e8f0") + " transparent transparent; "
                + "-fx-border-width: 0 1 0 0; -fx-background-radius: 19 0 0 19;");
        return sidebar;
    }

    /**
     * A nav row is a badge plus title and subtitle. Its background and border are set later by
     * styleNavStep, not here.
     */
    private HBox buildNavStepRow(Label badge, String title, String subtitle) {
        Label t = new Label(title);
        t.setStyle("-fx-font-size: 12.5px; -fx-font-weight: 700; -fx-text-fill: " + (darkTheme ? "#e2e8f0" : "#0f172a") + ";");
        Label s = new Label(subtitle);
        s.setStyle("-fx-font-size: 10.5px; -fx-text-fill: " + (darkTheme ? "#94a3b8" : "#64748b") + ";");
        VBox copy = new VBox(2, t, s);
        HBox row = new HBox(10, badge, copy);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(9, 12, 9, 12));
        return row;
    }

    private Label stepBadge(String text) {
        Label badge = new Label(text);
        badge.setMinSize(26, 26);
        badge.setPrefSize(26, 26);
        badge.setAlignment(Pos.CENTER);
        badge.getStyleClass().add("setup-step-chip");
        return badge;
    }

    /**
     * All four buttons sit in one row after a spacer. showStep and the SSO card hide the unused
     * ones with managed false, so hidden buttons leave no gap.
     */
    private HBox buildFooter() {
        backBtn.setMinWidth(100);
        nextBtn.setMinWidth(124);
        skipSsoBtn.setMinWidth(164);
        finishBtn.setMinWidth(172);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox footer = new HBox(10, backBtn, spacer, skipSsoBtn, nextBtn, finishBtn);
        footer.setAlignment(Pos.CENTER_LEFT);
        return footer;
    }

    /**
     * Clamps the target into 0..3, so showStep(4) shows the last step and showStep(-1) shows the
     * first. It then sets the footer buttons and header text and builds that step's content fresh.
     */
    private void showStep(int newStep) {
        step = Math.max(0, Math.min(3, newStep));
        backBtn.setDisable(step == 0);
        // Continue is shown on steps 0 to 2. Skip and Launch appear only on step 3, and the SSO
        // card may hide Skip again once verified.
        nextBtn.setManaged(step < 3);
        nextBtn.setVisible(step < 3);
        skipSsoBtn.setManaged(step == 3);
        skipSsoBtn.setVisible(step == 3);
        finishBtn.setManaged(step == 3);
        finishBtn.setVisible(step == 3);

        if (step == 0) {
            stepLabel.setText("STEP 1 OF 4");
            stepTitle.setText("Workspace identity");
            stepHint.setText("Enter a valid work email and select your role to link this workstation to a stable profile.");
            showStepContent(buildIdentityStep());
        } else if (step == 1) {
            stepLabel.setText("STEP 2 OF 4");
            stepTitle.setText("Runtime & tool prerequisites");
            stepHint.setText("Verify Kubernetes CLI tools (kubectl, helm) and container runtime. Missing CLI tools install without sudo.");
            showStepContent(buildToolsStep());
        } else if (step == 2) {
            stepLabel.setText("STEP 3 OF 4");
            stepTitle.setText("Workspace defaults & privacy");
            stepHint.setText("Confirm where local workspace settings are stored and review your privacy preferences.");
            showStepContent(buildWorkspaceStep());
        } else {
            stepLabel.setText("STEP 4 OF 4");
            stepTitle.setText("Verify with JalveZo SSO for Ikuby AI");
            stepHint.setText("Sign in with JalveZo SSO to unlock Ikuby AI Assistant, or continue without SSO for offline cluster workflows.");
            showStepContent(buildSsoVerificationStep());
        }

        // Runs after the content swap so the sidebar reflects the new step. clearError drops any
        // message left from the previous step.
        updateProgressVisuals();
        clearError();
    }

    /**
     * Builds the email and role form from userEmail and userRole, so values entered earlier
     * reappear when returning to this step.
     */
    private Pane buildIdentityStep() {
        emailField = new TextField(userEmail);
        emailField.setPromptText("name@company.com");
        emailField.getStyleClass().add("jalvezo-dialog-input");

        emailValidationLabel = new Label();
        emailValidationLabel.setWrapText(true);
        emailValidationLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 600;");
        // Called once before the listener is attached, so a pre-filled email shows its status
        // straight away.
        updateEmailValidationFeedback(userEmail);

        // Each keystroke updates userEmail with the trimmed text and refreshes the inline hint; an
        // earlier error line is also cleared.
        emailField.textProperty().addListener((obs, oldVal, newVal) -> {
            userEmail = newVal == null ? "" : newVal.trim();
            updateEmailValidationFeedback(userEmail);
            clearError();
        });

        roleBox = new ComboBox<>();
        roleBox.getItems().setAll(ROLES);
        roleBox.getSelectionModel().select(userRole != null && !userRole.isBlank() ? userRole : "Developer");
        roleBox.setMaxWidth(Double.MAX_VALUE);
        roleBox.getStyleClass().addAll("jalvezo-dialog-input", "settings-combo-box");

        // Ignores null or blank values, so clearing the selection leaves the previous userRole in
        // place.
        roleBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && !newVal.isBlank()) {
                userRole = newVal;
            }
        });

        VBox emailSection = buildField(
                "Work email",
                "Validated locally and used to derive a stable, deterministic workstation user ID.",
                new VBox(6, emailField, emailValidationLabel));

        VBox roleSection = buildField(
                "Role / position",
                "Helps JalveZo Studio tailor diagnostics and workspace defaults.",
                roleBox);

        VBox formCard = new VBox(18, emailSection, roleSection);
        formCard.setPadding(new Insets(20));
        formCard.getStyleClass().add("setup-wizard-card");
        VBox.setVgrow(formCard, Priority.ALWAYS);

        VBox wrapper = new VBox(formCard);
        wrapper.setFillWidth(true);
        return wrapper;
    }

    /**
     * Picks one of three hints: grey prompt when empty, green when isValidWorkEmail passes, amber
     * otherwise. Input is trimmed first.
     */
    private void updateEmailValidationFeedback(String email) {
        if (emailValidationLabel == null) return;
        String trimmed = email == null ? "" : email.trim();
        if (trimmed.isEmpty()) {
            emailValidationLabel.setText("Enter your work email address (e.g. operator@company.com).");
            emailValidationLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-text-fill: #94a3b8;");
        } else if (isValidWorkEmail(trimmed)) {
            emailValidationLabel.setText("✓ Valid email format");
            emailValidationLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #10b981;");
        } else {
            emailValidationLabel.setText("Please enter a valid email address with a domain (e.g. name@company.com).");
            emailValidationLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #f59e0b;");
        }
    }

    /**
     * Requires the regex match and then checks the text after the first @. "ops@.team.io" and
     * "ops@team..io" both pass the regex but are rejected here.
     */
    private boolean isValidWorkEmail(String email) {
        if (email == null || email.isBlank() || email.contains(" ")) return false;
        if (!EMAIL_PATTERN.matcher(email).matches()) return false;
        int at = email.indexOf('@');
        String domain = at > 0 ? email.substring(at + 1) : "";
        return !domain.startsWith(".") && !domain.endsWith(".") && !domain.contains("..");
    }

    /**
     * Wraps the tools card in a new scroll pane on each visit. The card object itself is kept, so
     * its contents persist across visits.
     */
    private Pane buildToolsStep() {
        // Create the readiness card once and reuse it when revisiting this step
        if (toolsReadinessCard == null) {
            // The card is given clearError as a callback, so actions inside it can hide the
            // wizard's error line.
            toolsReadinessCard = new ToolsReadinessCard(this::clearError);
        }

        ScrollPane scroll = new ScrollPane(toolsReadinessCard);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.getStyleClass().add("setup-wizard-scroll");

        VBox surface = new VBox(scroll);
        surface.setPadding(new Insets(16));
        surface.getStyleClass().add("setup-wizard-card");
        VBox.setVgrow(scroll, Priority.ALWAYS);
        return surface;
    }

    /**
     * Builds the defaults and consent cards. Path, cluster and telemetry are read back from state
     * fields; consent ticks come from the loaded config.
     */
    private Pane buildWorkspaceStep() {
        pathField = new TextField(
                selectedDir != null ? selectedDir.getAbsolutePath() : setup.getConfigDir().getAbsolutePath());
        pathField.getStyleClass().add("jalvezo-dialog-input");
        // Each edit becomes a File at once; any text is accepted, and validateCurrentStep only
        // rejects blank input.
        pathField.textProperty().addListener((obs, oldValue, newValue) -> selectedDir = new File(newValue));

        Button browse = new Button("Browse");
        styleButton(browse, true);
        // The chooser opens at the user's home directory, not the current path. A cancelled dialog
        // returns null and changes nothing.
        browse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setInitialDirectory(new File(System.getProperty("user.home")));
            File selected = chooser.showDialog(stage);
            if (selected != null) {
                selectedDir = selected;
                // Setting the text also fires the path listener, which rebuilds selectedDir from
                // the same absolute path.
                pathField.setText(selected.getAbsolutePath());
            }
        });

        HBox pathRow = new HBox(10, pathField, browse);
        pathRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(pathField, Priority.ALWAYS);

        clusterField = new TextField(defaultCluster);
        clusterField.getStyleClass().add("jalvezo-dialog-input");
        clusterField.textProperty().addListener((obs, oldValue, newValue) -> defaultCluster = newValue);

        // 1. Storage & Cluster Defaults Sub-card
        Label defaultsHeading = new Label("STORAGE & CLUSTER DEFAULTS");
        defaultsHeading.getStyleClass().add("setup-wizard-eyebrow");
        
        VBox defaultsCard = new VBox(14, defaultsHeading,
                buildField("Configuration directory",
                        "Workspace settings, identity, and local cluster state are stored here.", pathRow),
                buildField("Default cluster alias",
                        "Initial cluster name used when provisioning a local cluster.", clusterField));
        defaultsCard.setPadding(new Insets(16, 18, 16, 18));
        defaultsCard.getStyleClass().add("setup-wizard-card");

        // 2. Privacy & Legal Consent Sub-card
        Label legalHeading = new Label("PRIVACY & LEGAL CONSENT");
        legalHeading.getStyleClass().add("setup-wizard-eyebrow");

        Region legalSpacer = new Region();
        HBox.setHgrow(legalSpacer, Priority.ALWAYS);

        Button reviewLegal = new Button("Review Terms & Privacy");
        styleButton(reviewLegal, true);
        // Opens the legal dialog owned by the wizard stage; it does not tick either consent box.
        reviewLegal.setOnAction(event -> LegalNoticeDialog.show(stage));

        HBox legalHeader = new HBox(10, legalHeading, legalSpacer, reviewLegal);
        legalHeader.setAlignment(Pos.CENTER_LEFT);

        termsConsentBox = new CheckBox("I accept the JalveZo Studio workstation terms of use");
        // Pre-ticked only when the saved config already holds an acceptance timestamp.
        termsConsentBox.setSelected(existing.containsKey("termsAcceptedAt"));
        termsConsentBox.setWrapText(true);
        termsConsentBox.getStyleClass().add("setup-checkbox");

        privacyConsentBox = new CheckBox("I reviewed the privacy notice and understand workstation identity sync");
        privacyConsentBox.setSelected(existing.containsKey("privacyPolicyAcceptedAt"));
        privacyConsentBox.setWrapText(true);
        privacyConsentBox.getStyleClass().add("setup-checkbox");

        telemetryBox = new CheckBox("Enable optional lightweight usage telemetry");
        telemetryBox.setSelected(telemetryEnabled);
        telemetryBox.setWrapText(true);
        telemetryBox.getStyleClass().add("setup-checkbox");
        // Writes each toggle back to telemetryEnabled, the value passed to createOrUpdateConfig.
        telemetryBox.selectedProperty().addListener((obs, oldValue, newValue) -> telemetryEnabled = newValue);
        
        Label telemetryHint = new Label("Cluster secrets, manifests, kubeconfigs, and terminal output are never transmitted.");
        telemetryHint.setWrapText(true);
        telemetryHint.setPadding(new Insets(0, 0, 0, 26));
        telemetryHint.getStyleClass().add("setup-wizard-text-body");

        VBox consentCard = new VBox(12, legalHeader, new Separator(),
                termsConsentBox, privacyConsentBox, new VBox(4, telemetryBox, telemetryHint));
        consentCard.setPadding(new Insets(16, 18, 16, 18));
        consentCard.getStyleClass().add("setup-wizard-card");

        VBox stack = new VBox(14, defaultsCard, consentCard);
        stack.setFillWidth(true);
        stack.setPadding(new Insets(2, 4, 4, 2));

        ScrollPane formScroll = new ScrollPane(stack);
        formScroll.setFitToWidth(true);
        formScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        formScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        formScroll.getStyleClass().add("setup-wizard-scroll");

        VBox wrapper = new VBox(formScroll);
        VBox.setVgrow(formScroll, Priority.ALWAYS);
        return wrapper;
    }

    /**
     * Builds the optional SSO card. Verification state is local to this build, so leaving and
     * re-entering the step shows it as unverified again.
     */
    private Pane buildSsoVerificationStep() {
        AuthentikPkceAuthService ssoService = AuthentikPkceAuthService.getInstance();
        
        // Card construction
        StackPane badge = buildJalvezoLogoBadge(42);

        Label cardTitle = new Label("Ikuby AI Assistant & JalveZo SSO");
        cardTitle.setStyle("-fx-font-family: 'Inter'; -fx-font-size: 14.5px; -fx-font-weight: 700; -fx-text-fill: " + (darkTheme ? "#f8fafc" : "#0f172a") + ";");
        
        Label cardSub = new Label("OAuth2 PKCE Browser Sign-In  •  Zero Static API Keys");
        cardSub.setStyle("-fx-font-family: 'Inter'; -fx-font-size: 11.5px; -fx-font-weight: 400; -fx-text-fill: " + (darkTheme ? "#94a3b8" : "#64748b") + ";");
        
        VBox headerCopy = new VBox(3, cardTitle, cardSub);
        HBox.setHgrow(headerCopy, Priority.ALWAYS);

        Label optionalPill = new Label("OPTIONAL");
        optionalPill.setStyle("-fx-font-family: 'Inter'; -fx-font-size: 10px; -fx-font-weight: 700; -fx-padding: 3 9; -fx-background-radius: 999; -fx-background-color: " + (darkTheme ? "rgba(56, 189, 248, 0.14)" : "rgba(2, 132, 199, 0.10)") + "; -fx-text-fill: " + (darkTheme ? "#38bdf8" : "#0284c7") + ";");

        HBox header = new HBox(12, badge, headerCopy, optionalPill);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox benefits = new VBox(10,
                buildBullet(Feather.CPU, "Unlock Ikuby AI diagnostics, live YAML validation, and guarded Studio Actions"),
                buildBullet(Feather.KEY, "Uses short-lived PKCE tokens — no model or provider keys are saved on disk"),
                buildBullet(Feather.SLASH, "Prefer offline mode? Click \"Continue without SSO\" below and sign in anytime later"));

        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(16, 16);
        spinner.setMaxSize(16, 16);
        spinner.setVisible(false);
        spinner.setManaged(false);

        Label statusLabel = new Label();
        statusLabel.setWrapText(true);
        statusLabel.setStyle("-fx-font-family: 'Inter'; -fx-font-size: 12px; -fx-font-weight: 500;");
        statusLabel.getStyleClass().add("setup-wizard-text-body");
        HBox.setHgrow(statusLabel, Priority.ALWAYS);

        HBox statusBar = new HBox(10, spinner, statusLabel);
        statusBar.setAlignment(Pos.CENTER_LEFT);
        statusBar.setPadding(new Insets(12, 14, 12, 14));
        statusBar.getStyleClass().add("setup-wizard-info-card");

        Button verifyBtn = new Button("Verify & Sign in with JalveZo SSO");
        styleButton(verifyBtn, false);

        // A one-element array so the lambdas below can both read and change the flag.
        final boolean[] verifiedInWizard = {false};

        // Syncs the status text, the verify button and the footer. Once verified, Skip is hidden
        // so only Launch remains.
        Runnable refreshState = () -> {
            if (verifiedInWizard[0]) {
                statusLabel.setText("✓ JalveZo SSO verified — Ikuby AI Assistant is unlocked and ready.");
                statusLabel.setStyle("-fx-font-family: 'Inter'; -fx-font-size: 12px; -fx-text-fill: #10b981; -fx-font-weight: 600;");
                verifyBtn.setText("Verified ✓");
                verifyBtn.setDisable(true);
                skipSsoBtn.setVisible(false);
                skipSsoBtn.setManaged(false);
                finishBtn.setText("Launch JalveZo Studio");
            } else {
                statusLabel.setText("Verify with JalveZo SSO to enable Ikuby AI, or continue without SSO.");
                statusLabel.setStyle("-fx-font-family: 'Inter'; -fx-font-size: 12px; -fx-font-weight: 500;");
                verifyBtn.setText("Verify & Sign in with JalveZo SSO");
                verifyBtn.setDisable(false);
                skipSsoBtn.setVisible(true);
                skipSsoBtn.setManaged(true);
                finishBtn.setText("Launch JalveZo Studio");
            }
        };

        refreshState.run();

        verifyBtn.setOnAction(e -> {
            verifyBtn.setDisable(true);
            spinner.setVisible(true);
            spinner.setManaged(true);
            statusLabel.setText("Browser opened — complete JalveZo SSO sign-in to unlock Ikuby AI...");
            clearError();

            // The completion callback may arrive off the FX thread, so all UI updates are posted
            // through Platform.runLater.
            ssoService.signInInteractive().whenComplete((session, err) -> {
                Platform.runLater(() -> {
                    spinner.setVisible(false);
                    spinner.setManaged(false);

                    // Success needs both no error and a non-null session. A failure runs
                    // refreshState, which re-enables the verify button for a retry, and then shows
                    // the error line.
                    if (err == null && session != null) {
                        verifiedInWizard[0] = true;
                        refreshState.run();
                    } else {
                        refreshState.run();
                        showError("SSO verification failed or was cancelled. You can retry or continue without SSO.");
                    }
                });
            });
        });

        HBox actionRow = new HBox(10, verifyBtn);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(16, header, new Separator(), benefits, statusBar, actionRow);
        card.setPadding(new Insets(22));
        card.getStyleClass().add("setup-wizard-card");
        VBox.setVgrow(card, Priority.ALWAYS);

        VBox wrapper = new VBox(card);
        wrapper.setFillWidth(true);
        return wrapper;
    }

    /**
     * Uses the bundled app icon, decoded at twice the requested size and fit down with smoothing;
     * size 36 decodes at 72 by 72. Without the resource it falls back to a tinted Feather box
     * glyph at half size, 18 for 36.
     */
    private StackPane buildJalvezoLogoBadge(double size) {
        URL iconUrl = getClass().getResource("/icons/app_icon.png");
        if (iconUrl != null) {
            ImageView iv = new ImageView(new Image(iconUrl.toExternalForm(), size * 2, size * 2, true, true));
            iv.setFitWidth(size);
            iv.setFitHeight(size);
            iv.setPreserveRatio(true);
            iv.setSmooth(true);
            StackPane sp = new StackPane(iv);
            sp.setPrefSize(size, size);
            sp.setMinSize(size, size);
            sp.setMaxSize(size, size);
            return sp;
        }

        FontIcon fallback = FontIcon.of(Feather.BOX, (int) (size * 0.5));
        fallback.setIconColor(Color.web("#38bdf8"));
        StackPane sp = new StackPane(fallback);
        sp.setPrefSize(size, size);
        sp.setMinSize(size, size);
        sp.setMaxSize(size, size);
        sp.setStyle("-fx-background-color: rgba(56, 189, 248, 0.14); -fx-background-radius: 10;");
        return sp;
    }

    /**
     * One icon-and-text benefit line; the label grows and wraps to fill the card width.
     */
    private HBox buildBullet(Feather glyph, String text) {
        FontIcon icon = FontIcon.of(glyph, 13);
        icon.setIconColor(Color.web("#38bdf8"));
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("setup-wizard-text-body");
        HBox.setHgrow(label, Priority.ALWAYS);
        HBox row = new HBox(9, icon, label);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Replaces the current step node at once. With reduce-motion on there is no animation;
     * otherwise the new node fades in and slides up 12 px over 180 ms.
     */
    private void showStepContent(Pane content) {
        if (UiPerformanceProfile.reduceMotion()) {
            content.setOpacity(1.0);
            content.setTranslateY(0);
            stepContainer.getChildren().setAll(content);
            return;
        }

        // The start values are set before the node is attached, so it never shows a frame at full
        // opacity before the animation begins.
        content.setOpacity(0.0);
        content.setTranslateY(12);
        stepContainer.getChildren().setAll(content);

        FadeTransition fade = new FadeTransition(Duration.millis(180), content);
        fade.setFromValue(0.0);
        fade.setToValue(1.0);

        TranslateTransition slide = new TranslateTransition(Duration.millis(180), content);
        slide.setFromY(12);
        slide.setToY(0);

        new ParallelTransition(fade, slide).play();
    }

    /**
     * Gates the Continue button and completeSetup. Step 1 always passes, and step 3 falls through
     * to true.
     */
    private boolean validateCurrentStep() {
        clearError();
        
        if (step == 0) {
            // Reads the controls directly instead of trusting the listener-fed fields, so the
            // saved values match what is on screen.
            userEmail = emailField.getText() == null ? "" : emailField.getText().trim();
            userRole = roleBox.getValue();
            if (!isValidWorkEmail(userEmail)) {
                updateEmailValidationFeedback(userEmail);
                showError("Enter a valid work email address (e.g. name@company.com) to continue.");
                return false;
            }
            if (userRole == null || userRole.isBlank()) {
                showError("Choose a role to continue.");
                return false;
            }
        } else if (step == 1) {
            // Tool readiness is informational and does not block progress
            return true;
        } else if (step == 2) {
            // Checks the raw field text; selectedDir already follows it through the listener.
            if (pathField.getText() == null || pathField.getText().isBlank()) {
                showError("Choose a configuration directory.");
                return false;
            }
            if (clusterField.getText() == null || clusterField.getText().isBlank()) {
                showError("Provide a default cluster alias.");
                return false;
            }
            // The null checks let validation pass if the workspace step was never built.
            if (termsConsentBox != null && !termsConsentBox.isSelected()) {
                showError("Accept the terms of use to complete setup.");
                return false;
            }
            if (privacyConsentBox != null && !privacyConsentBox.isSelected()) {
                showError("Review and accept the privacy notice to complete setup.");
                return false;
            }
        }
        return true;
    }

    /**
     * Validates only below step 3, switches the dialog into a locked saving view and saves on a
     * background thread.
     */
    private void completeSetup() {
        if (step < 3 && !validateCurrentStep()) {
            return;
        }

        // With no stored session or a blank access token, the startup SSO prompt is suppressed
        // once, whichever button led here.
        AuthentikPkceAuthService.SsoSession s = AuthentikPkceAuthService.getInstance().loadSession();
        if (s == null || s.accessToken() == null || s.accessToken().isBlank()) {
            RootShell.suppressStartupSsoPromptOnce();
        }

        // Flip layout into final loading state
        backBtn.setDisable(true);
        nextBtn.setVisible(false);
        nextBtn.setManaged(false);
        skipSsoBtn.setVisible(false);
        skipSsoBtn.setManaged(false);
        finishBtn.setDisable(true);
        
        stepLabel.setText("FINISHING SETUP");
        stepTitle.setText("Applying workspace configuration");
        stepHint.setText("Saving operator identity, local defaults, and launching JalveZo Studio...");
        clearError();

        // Animated branded loader
        LogoLoadingIndicator logoIndicator = new LogoLoadingIndicator(LogoLoadingIndicator.Size.STANDARD);
        logoIndicator.play();
        
        Label applyingLabel = new Label("Preparing your JalveZo Studio workspace...");
        applyingLabel.getStyleClass().add("setup-wizard-text-title");
        
        VBox loadingCard = new VBox(16, logoIndicator, applyingLabel);
        loadingCard.setAlignment(Pos.CENTER);
        loadingCard.setPadding(new Insets(36));
        loadingCard.getStyleClass().add("setup-wizard-card");

        showStepContent(loadingCard);

        // The save runs on the common pool so the FX thread keeps animating the loader.
        CompletableFuture.runAsync(() -> {
            try {
                setup.createOrUpdateConfig(selectedDir, userEmail, userRole, telemetryEnabled, defaultCluster);
                // Holds the loader on screen for 650 ms after a successful save before the stage
                // closes.
                Thread.sleep(650);
                // stage.close() lets showAndWait in show() return; onFinish runs after that on the
                // FX thread.
                Platform.runLater(() -> {
                    stage.close();
                    if (onFinish != null) {
                        onFinish.run();
                    }
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    stage.close();
                    NoticeDialog.show("Setup Incomplete", "Failed to complete setup: " + ex.getMessage());
                });
            }
        });
    }

    /**
     * For step 2, rows 1 and 2 show a check, row 3 is highlighted and row 4 shows its number. The
     * last row is never marked complete.
     */
    private void updateProgressVisuals() {
        styleNavStep(navRow0, navBadge0, "1", step == 0, step > 0);
        styleNavStep(navRow1, navBadge1, "2", step == 1, step > 1);
        styleNavStep(navRow2, navBadge2, "3", step == 2, step > 2);
        styleNavStep(navRow3, navBadge3, "4", step == 3, false);
    }

    private void styleNavStep(HBox row, Label badge, String num, boolean active, boolean completed) {
        // Both state classes are removed first, so repeated restyling never piles them up.
        badge.getStyleClass().removeAll("active", "complete");
        if (active) {
            badge.setText(num);
            // Active and pending states clear any inline style left from the green completed
            // state.
            badge.setStyle("");
            badge.getStyleClass().add("active");
            row.setStyle("-fx-background-color: " + (darkTheme ? "rgba(56, 189, 248, 0.12)" : "rgba(2, 132, 199, 0.08)") + "; "
                    + "-fx-border-color: " + (darkTheme ? "rgba(56, 189, 248, 0.30)" : "rgba(2, 132, 199, 0.25)") + "; "
                    + "-fx-border-radius: 10; -fx-background-radius: 10;");
        } else if (completed) {
            badge.setText("✓");
            badge.getStyleClass().add("complete");
            badge.setStyle("-fx-background-color: #10b981; -fx-text-fill: #ffffff;");
            row.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        } else {
            badge.setText(num);
            badge.setStyle("");
            row.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        }
    }

    private VBox buildField(String title, String hint, Node input) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("setup-wizard-text-title");
        
        Label hintLabel = new Label(hint);
        hintLabel.setWrapText(true);
        hintLabel.getStyleClass().add("setup-wizard-text-body");
        
        VBox box = new VBox(6, titleLabel, hintLabel, input);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /**
     * Buttons are kept out of focus traversal, so Tab moves only between the form inputs.
     */
    private void styleButton(Button btn, boolean secondary) {
        btn.getStyleClass().addAll("jalvezo-dialog-btn", secondary ? "jalvezo-dialog-btn-secondary" : "jalvezo-dialog-btn-primary");
        btn.setCursor(Cursor.HAND);
        btn.setFocusTraversable(false);
    }

    /**
     * The jalvezo.initial.theme property decides when it is "light" or "dark", in any case.
     * Otherwise the shared dialog theme is used, and any error there falls back to dark.
     */
    private boolean resolveDarkTheme() {
        // Honor the pre-login theme preference passed as the jalvezo.initial.theme system property
        String prop = System.getProperty("jalvezo.initial.theme", "");
        if ("light".equalsIgnoreCase(prop)) return false;
        if ("dark".equalsIgnoreCase(prop)) return true;
        try {
            return AppDialogSupport.isDarkTheme(null);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Skips stylesheets missing from the classpath and ones already on the scene.
     */
    private void addStylesheet(Scene scene, String path) {
        URL url = getClass().getResource(path);
        if (url != null && !scene.getStylesheets().contains(url.toExternalForm())) {
            scene.getStylesheets().add(url.toExternalForm());
        }
    }

    private void showError(String message) {
        errorLabel.setText(message);
        errorLabel.setManaged(true);
        errorLabel.setVisible(true);
    }

    private void clearError() {
        errorLabel.setText("");
        errorLabel.setManaged(false);
        errorLabel.setVisible(false);
    }

    /**
     * Copies the saved config into a mutable map. Any exception, including the
     * NullPointerException a null result would cause in the copy constructor, yields an empty map
     * so all defaults apply.
     */
    private Map<String, Object> loadExistingConfig(SetupWizard setup) {
        try {
            return new LinkedHashMap<>(setup.loadConfigIfExists());
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Only non-blank Strings are used; a number, a blank string or a missing key gives the
     * fallback.
     */
    private String stringValue(Object value, String fallback) {
        return value instanceof String string && !string.isBlank() ? string : fallback;
    }

    /**
     * Only Boolean instances count; a String "true" still yields the fallback.
     */
    private boolean booleanValue(Object value, boolean fallback) {
        return value instanceof Boolean bool ? bool : fallback;
    }
}
