/*
 * Runs a modal two-step setup dialog: the first step collects a work email and role, the second a
 * config directory, cluster alias, telemetry choice and two consent ticks, and the result is
 * handed to SetupWizard.createOrUpdateConfig. The constructor seeds plain state fields from any
 * saved config, and show() builds the card and opens step 0. Each showStep call rebuilds that
 * step's controls from the state fields, and listeners or validation write edits back so values
 * survive moving between steps. Continue validates step 0 before advancing, and finish validates
 * step 1 before saving on a background thread. Closing the dialog and running onFinish or the
 * error dialog happen back on the FX thread.
 */
package com.jalvezo.studio.core.setup;

import com.jalvezo.studio.view.util.UiPerformanceProfile;

import java.io.File;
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
import javafx.geometry.Rectangle2D;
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
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * JavaFX UI for the two-step setup wizard.
 */
public class SetupWizardUI {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
    /**
     * Items of the role combo box, in display order; "Developer" is the fallback selection when no
     * role is stored.
     */
    private static final List<String> ROLES = List.of(
            "Developer",
            "DevOps Engineer",
            "Tester / QA Engineer",
            "SRE",
            "Platform Engineer",
            "Cloud Engineer",
            "Security Engineer",
            "Data Engineer",
            "Architect",
            "Team Lead",
            "Engineering Manager",
            "Other"
    );

    /**
     * Must be non-null: the constructor and buildWorkspaceStep call getConfigDir on it, and
     * completeSetup saves through it.
     */
    private final SetupWizard setup;
    /**
     * May be null; completeSetup checks before running it, and it runs only after a successful
     * save.
     */
    private final Runnable onFinish;
    /**
     * A separate window owned by the caller's stage and modal to the whole application, so the
     * main window takes no input while the wizard is open.
     */
    private final Stage stage;

    /**
     * Mutable copy of the saved config, empty when loading failed; besides seeding the fields
     * below, it decides whether the consent boxes start ticked.
     */
    private final Map<String, Object> existing;

    /**
     * 0 is the identity step and 1 the workspace step; showStep clamps every change into that
     * range.
     */
    private int step = 0;
    /**
     * These state fields outlive the step controls, which are rebuilt on every step change; they
     * are what completeSetup finally saves.
     */
    private File selectedDir;
    private boolean telemetryEnabled = false;
    private String defaultCluster = "k3d-cluster";
    private String userEmail = "";
    private String userRole = "Developer";

    /**
     * Holds only the pane of the current step; showStepContent replaces its children wholesale.
     */
    private final StackPane stepContainer = new StackPane();
    private final Button backBtn = new Button("Back");
    private final Button nextBtn = new Button("Continue");
    private final Button finishBtn = new Button("Launch JalveZo Studio");
    private final Label stepLabel = new Label();
    private final Label stepTitle = new Label();
    private final Label stepHint = new Label();
    private final Label errorLabel = new Label();

    /**
     * Created in buildProgress during show(), so updateProgressVisuals can only run after show()
     * has started.
     */
    private Label stepOneChip;
    private Label stepTwoChip;

    /**
     * Each reference points at the control built by the latest build call for its step; emailField
     * and roleBox are set first, since step 0 is always built before step 1.
     */
    private TextField emailField;
    private ComboBox<String> roleBox;
    private TextField pathField;
    private TextField clusterField;
    private CheckBox telemetryBox;
    private CheckBox termsConsentBox;
    private CheckBox privacyConsentBox;

    /**
     * Only prepares the window and state; nothing is displayed until show() is called.
     */
    public SetupWizardUI(Stage primaryStage, SetupWizard setup, Runnable onFinish) {
        this.setup = setup;
        this.onFinish = onFinish;
        this.stage = new Stage();
        this.stage.initOwner(primaryStage);
        this.stage.initModality(Modality.APPLICATION_MODAL);
        this.stage.setTitle("JalveZo Studio Setup");
        this.stage.setResizable(false);

        // Must run before the lookups below, which all read from the loaded map; missing or
        // unusable keys fall back to the literal defaults.
        this.existing = loadExistingConfig(setup);
        this.selectedDir = new File(stringValue(existing.get("defaultPath"), setup.getConfigDir().getAbsolutePath()));
        // booleanValue accepts only a real Boolean, so a stored string such as "true" falls back
        // to false.
        this.telemetryEnabled = booleanValue(existing.get("telemetryEnabled"), false);
        this.defaultCluster = stringValue(existing.get("defaultCluster"), "k3d-cluster");
        this.userEmail = stringValue(existing.get("userEmail"), "");
        this.userRole = stringValue(existing.get("userRole"), "Developer");
    }

    public void show() {
        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        // Each size is clamped between a minimum and a maximum, with screen space left as a margin
        // in between. For a visual area of 1280 x 680: box width = min(860, max(620, 1184)) = 860,
        // box height = min(620, max(500, 568)) = 568, and scene height = min(660, max(540, 608)) =
        // 608.
        double boxWidth = Math.min(860, Math.max(620, visualBounds.getWidth() - 96));
        double boxHeight = Math.min(620, Math.max(500, visualBounds.getHeight() - 112));
        double sceneWidth = Math.min(900, Math.max(660, visualBounds.getWidth() - 56));
        double sceneHeight = Math.min(660, Math.max(540, visualBounds.getHeight() - 72));

        VBox card = new VBox(18);
        card.setPadding(new Insets(26));
        card.setPrefSize(boxWidth, boxHeight);
        card.setMaxSize(boxWidth, boxHeight);
        card.setBackground(new Background(new BackgroundFill(
                Color.web("#f8fbfe"),
                new CornerRadii(24), Insets.EMPTY
        )));
        card.setBorder(new Border(new BorderStroke(
                Color.web("#d1dce7"),
                BorderStrokeStyle.SOLID,
                new CornerRadii(24),
                new BorderWidths(1)
        )));

        HBox heroBox = buildHero();
        HBox progressBox = buildProgress();

        // The container grows vertically, so it takes whatever height the card has left over after
        // the hero, progress row and footer.
        stepContainer.setPrefHeight(356);
        VBox.setVgrow(stepContainer, Priority.ALWAYS);

        HBox footerBox = buildFooter();

        // The error label sits between the step content and the footer; while hidden and unmanaged
        // it takes no layout space.
        card.getChildren().addAll(heroBox, progressBox, stepContainer, errorLabel, footerBox);

        StackPane pane = new StackPane(card);
        pane.setPadding(new Insets(18));
        pane.setStyle("""
                -fx-background-color:
                    radial-gradient(center 16% 12%, radius 28%, rgba(33,92,149,0.18), transparent),
                    radial-gradient(center 82% 78%, radius 26%, rgba(24,71,111,0.10), transparent),
                    linear-gradient(to bottom, #edf3f9, #e5edf6);
                """);

        Scene scene = new Scene(pane, sceneWidth, sceneHeight);
        stage.setScene(scene);
        stage.centerOnScreen();

        // styleButton also installs the hover handlers, so it runs once per button here rather
        // than in the build methods.
        styleButton(backBtn, true);
        styleButton(nextBtn, false);
        styleButton(finishBtn, false);
        errorLabel.setWrapText(true);
        errorLabel.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 800; -fx-text-fill: #c53030;");
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);

        // On step 0 the button is disabled, and showStep would clamp -1 back to 0 anyway.
        backBtn.setOnAction(e -> showStep(step - 1));
        nextBtn.setOnAction(e -> {
            // Validation on step 0 also stores the trimmed email and chosen role into the state
            // fields, which step 1's summary and the final save rely on.
            if (validateCurrentStep()) {
                showStep(step + 1);
            }
        });
        finishBtn.setOnAction(e -> completeSetup());

        // Must follow buildProgress and the button setup above, because showStep styles the chips
        // and toggles these buttons; showAndWait then blocks the caller until the dialog closes.
        showStep(0);
        stage.showAndWait();
    }

    /**
     * Static header: the title text on the left and two summary cards pushed to the right by a
     * growing spacer region.
     */
    private HBox buildHero() {
        Label label = new Label("Setup Flow");
        label.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #5f7f9d;");

        Label label2 = new Label("Finish your JalveZo Studio workspace");
        label2.setStyle("-fx-font-size: 24px; -fx-font-weight: 900; -fx-text-fill: #10263b;");

        Label label3 = new Label("Two short steps: identify the operator and confirm local workspace defaults before the product opens.");
        label3.setWrapText(true);
        label3.setStyle("-fx-font-size: 12.5px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        VBox box = new VBox(6, label, label2, label3);
        box.setAlignment(Pos.CENTER_LEFT);

        VBox box2 = new VBox(8, buildMiniCard("Identity", "Email, role, and stable user ID"),
                buildMiniCard("Workspace", "Storage path, cluster default, privacy controls"));
        box2.setAlignment(Pos.CENTER_LEFT);

        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);

        HBox container = new HBox(18, box, region, box2);
        container.setAlignment(Pos.CENTER_LEFT);
        return container;
    }

    /**
     * Styles the shared step labels whose text showStep changes, and creates the two numbered
     * chips joined by a separator.
     */
    private HBox buildProgress() {
        stepLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #5c7894;");
        stepTitle.setStyle("-fx-font-size: 19px; -fx-font-weight: 900; -fx-text-fill: #10263b;");
        stepHint.setWrapText(true);
        stepHint.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        VBox box = new VBox(5, stepLabel, stepTitle, stepHint);

        stepOneChip = stepChip("1");
        stepTwoChip = stepChip("2");

        Separator separator = new Separator();
        separator.setPrefWidth(74);

        HBox box2 = new HBox(10, stepOneChip, separator, stepTwoChip);
        box2.setAlignment(Pos.CENTER);

        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);

        HBox container = new HBox(18, box, region, box2);
        container.setAlignment(Pos.CENTER_LEFT);
        return container;
    }

    /**
     * The spacer pushes Continue and Launch to the right; showStep keeps exactly one of the two
     * managed and visible, so they share the same spot.
     */
    private HBox buildFooter() {
        backBtn.setMinWidth(110);
        nextBtn.setMinWidth(126);
        finishBtn.setMinWidth(182);

        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);

        HBox box = new HBox(10, backBtn, region, nextBtn, finishBtn);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /**
     * Clamps the target into 0..1 (target 2 becomes 1, -1 becomes 0) and then rebuilds the whole
     * step content. Managed is toggled along with visible so that the hidden button leaves no gap.
     */
    private void showStep(int target) {
        step = Math.max(0, Math.min(1, target));
        backBtn.setDisable(step == 0);
        nextBtn.setManaged(step == 0);
        nextBtn.setVisible(step == 0);
        finishBtn.setManaged(step == 1);
        finishBtn.setVisible(step == 1);

        if (step == 0) {
            stepLabel.setText("Step 1 of 2");
            stepTitle.setText("Workspace identity");
            stepHint.setText("Capture the operator email and role once so JalveZo Studio can attach this installation to a stable user profile.");
            // Rebuilding reads userEmail and userRole, so after Back the step shows the values
            // stored at the last Continue press.
            showStepContent(buildIdentityStep());
        } else {
            stepLabel.setText("Step 2 of 2");
            stepTitle.setText("Workspace defaults");
            stepHint.setText("Confirm where config is stored and which defaults should be used every time the application starts.");
            showStepContent(buildWorkspaceStep());
        }

        updateProgressVisuals();
        // Any error from the previous step is cleared, so a new step always opens without a
        // message.
        clearError();
    }

    /**
     * Replaces the previous step pane. Unless reduced motion is on, the new pane fades in from
     * transparent while rising 18 px over 220 ms.
     */
    private void showStepContent(Pane pane) {
        if (UiPerformanceProfile.reduceMotion()) {
            pane.setOpacity(1.0);
            pane.setTranslateY(0);
            stepContainer.getChildren().setAll(pane);
            return;
        }

        // The start values are set before the pane is added, so it never shows for a frame at full
        // opacity in its final place.
        pane.setOpacity(0.0);
        pane.setTranslateY(18);
        stepContainer.getChildren().setAll(pane);

        FadeTransition fade = new FadeTransition(Duration.millis(220), pane);
        fade.setFromValue(0.0);
        fade.setToValue(1.0);

        TranslateTransition slide = new TranslateTransition(Duration.millis(220), pane);
        slide.setFromY(18);
        slide.setToY(0);

        ParallelTransition transition = new ParallelTransition(fade, slide);
        transition.play();
    }

    /**
     * Creates new email and role controls on every call, replacing the fields' earlier references,
     * and pre-fills them from the state fields.
     */
    private Pane buildIdentityStep() {
        emailField = new TextField(userEmail);
        emailField.setPromptText("name@company.com");
        styleField(emailField);

        roleBox = new ComboBox<>();
        roleBox.getItems().setAll(ROLES);
        // A null or blank stored role falls back to "Developer", so the combo box always starts
        // with a selection.
        roleBox.getSelectionModel().select(userRole != null && !userRole.isBlank() ? userRole : "Developer");
        roleBox.setMaxWidth(Double.MAX_VALUE);
        roleBox.setStyle("""
                -fx-background-color: #ffffff;
                -fx-border-color: #cfdae5;
                -fx-border-width: 1;
                -fx-background-radius: 14;
                -fx-border-radius: 14;
                -fx-padding: 4 10 4 10;
                -fx-font-size: 12.5px;
                -fx-font-weight: 700;
                -fx-text-fill: #17324b;
                """);

        // Step 0 writes nothing through listeners; the field values reach the state only when
        // validateCurrentStep runs.
        VBox box = new VBox(16,
                buildField("Work email", "Used to derive a stable UUID for this installation.", emailField),
                buildField("Role / position", "Used by jalvezo-server to classify adoption and support profiles.", roleBox));
        box.setAlignment(Pos.TOP_LEFT);

        VBox box2 = new VBox(12,
                buildMiniCard("Stable user ID", "The UUID is deterministic from the email, so it remains consistent after updates."),
                buildMiniCard("Server-side profile", "Email, role, install ID, and user ID are linked through jalvezo-server."),
                buildMiniCard("No duplicate onboarding", "Once identity is captured, future launches go straight through startup."));
        box2.setPrefWidth(280);

        HBox container = new HBox(18, wrapSurface(box, 1), wrapSurface(box2, 2));
        container.setAlignment(Pos.TOP_LEFT);
        return container;
    }

    private Pane buildWorkspaceStep() {
        // Falls back to the config directory when no directory has been chosen, so the field never
        // starts empty.
        pathField = new TextField(selectedDir != null ? selectedDir.getAbsolutePath() : setup.getConfigDir().getAbsolutePath());
        styleField(pathField);
        // Keeps selectedDir equal to whatever path text is typed; the directory is neither checked
        // nor created here, and blank text is rejected only at validation.
        pathField.textProperty().addListener((obs, oldVal, newVal) -> selectedDir = new File(newVal));

        Button browseButton = new Button("Browse");
        styleButton(browseButton, true);
        browseButton.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            // The chooser always opens at the user's home directory, not at the current path. A
            // cancelled dialog returns null and leaves the path as it was.
            chooser.setInitialDirectory(new File(System.getProperty("user.home")));
            File file = chooser.showDialog(stage);
            if (file != null) {
                selectedDir = file;
                // Setting the text also fires the listener above, which stores an equal File
                // again.
                pathField.setText(file.getAbsolutePath());
            }
        });

        HBox pathRow = new HBox(10, pathField, browseButton);
        HBox.setHgrow(pathField, Priority.ALWAYS);

        clusterField = new TextField(defaultCluster);
        styleField(clusterField);
        // The cluster and telemetry listeners write straight into the state fields, so values
        // survive a Back and rebuild.
        clusterField.textProperty().addListener((obs, oldVal, newVal) -> defaultCluster = newVal);

        telemetryBox = new CheckBox("Enable usage telemetry");
        telemetryBox.setSelected(telemetryEnabled);
        telemetryBox.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: #17324b;");
        telemetryBox.selectedProperty().addListener((obs, oldVal, newVal) -> telemetryEnabled = newVal);

        Label telemetryNote = new Label("Optional. If enabled, JalveZo Studio sends user registration data once and lightweight usage events to jalvezo-server. Cluster secrets, manifests, and terminal output are not sent automatically.");
        telemetryNote.setWrapText(true);
        telemetryNote.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        Label telemetryWarning = new Label("Recommended for production: keep this off until your privacy policy and consent wording are finalized. See docs/PRIVACY.md.");
        telemetryWarning.setWrapText(true);
        telemetryWarning.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #8b5e1a;");

        Button termsButton = new Button("Review terms & privacy");
        styleButton(termsButton, false);
        termsButton.setOnAction(e -> LegalNoticeDialog.show(stage));

        termsConsentBox = new CheckBox("I accept the workstation terms of use");
        // The boxes start ticked only if the saved config already holds these timestamp keys.
        // Because they are recreated on each visit, a tick made in this session is lost after
        // Back. Their values only gate validation; completeSetup does not pass them on.
        termsConsentBox.setSelected(existing.containsKey("termsAcceptedAt"));
        termsConsentBox.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: #17324b;");

        privacyConsentBox = new CheckBox("I reviewed the privacy notice and understand this telemetry choice");
        privacyConsentBox.setSelected(existing.containsKey("privacyPolicyAcceptedAt"));
        privacyConsentBox.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: #17324b;");

        VBox consentBox = new VBox(10, termsButton, termsConsentBox, privacyConsentBox);
        consentBox.setPadding(new Insets(14));
        consentBox.setBackground(new Background(new BackgroundFill(Color.web("#f4f8fc"), new CornerRadii(16), Insets.EMPTY)));
        consentBox.setBorder(new Border(new BorderStroke(
                Color.web("#d8e3ed"),
                BorderStrokeStyle.SOLID,
                new CornerRadii(16),
                new BorderWidths(1)
        )));

        VBox box = new VBox(16,
                buildField("Configuration directory", "Workspace settings, identity, and servers are stored here.", pathRow),
                buildField("Default cluster alias", "Used as the initial local cluster name in setup flows.", clusterField),
                telemetryBox,
                telemetryNote,
                telemetryWarning,
                consentBox);
        box.setFillWidth(true);

        Label readyLabel = new Label("Ready to apply");
        readyLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 900; -fx-text-fill: #17324b;");

        // The email and role lines are fixed text at build time. They read from the step-0
        // controls, which still exist because step 1 is reached only through Continue.
        Label emailLine = summaryLine("Email", emailField != null ? emailField.getText() : userEmail);
        Label roleLine = summaryLine("Role", roleBox != null ? roleBox.getValue() : userRole);
        Label configLine = summaryLine("Config", pathField.getText());
        Label clusterLine = summaryLine("Cluster", clusterField.getText());
        Label telemetryLine = summaryLine("Telemetry", telemetryBox.isSelected() ? "Enabled" : "Disabled");
        // Each of these properties now has two listeners, one updating the state field and one
        // keeping its summary line in the same "Label: value" format.
        pathField.textProperty().addListener((obs, oldVal, newVal) -> configLine.setText("Config: " + newVal));
        clusterField.textProperty().addListener((obs, oldVal, newVal) -> clusterLine.setText("Cluster: " + newVal));
        telemetryBox.selectedProperty().addListener((obs, oldVal, newVal) -> telemetryLine.setText("Telemetry: " + (newVal ? "Enabled" : "Disabled")));

        VBox summaryBox = new VBox(12, readyLabel, new Separator(), emailLine, roleLine, configLine, clusterLine, telemetryLine);
        summaryBox.setAlignment(Pos.TOP_LEFT);
        summaryBox.setPrefWidth(250);
        summaryBox.setMinWidth(250);

        // The form is taller than the space in the card, so it scrolls vertically inside a 320 px
        // viewport and never horizontally.
        ScrollPane scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setStyle("-fx-background-color: transparent; -fx-background-insets: 0;");
        scroll.setPrefViewportHeight(320);

        VBox formSurface = wrapSurface(scroll, 1);
        HBox.setHgrow(formSurface, Priority.ALWAYS);

        VBox summarySurface = wrapSurface(summaryBox, 2);
        summarySurface.setPrefWidth(286);
        summarySurface.setMinWidth(286);

        HBox content = new HBox(18, formSurface, summarySurface);
        content.setAlignment(Pos.TOP_LEFT);
        return content;
    }

    /**
     * Runs the checks in order and stops at the first failure, so only one message is shown. Step
     * 0 assigns the state fields before checking, so even rejected input is what step 0 reopens
     * with.
     */
    private boolean validateCurrentStep() {
        clearError();
        if (step == 0) {
            userEmail = emailField.getText() == null ? "" : emailField.getText().trim();
            userRole = roleBox.getValue();
            if (!EMAIL_PATTERN.matcher(userEmail).matches()) {
                showError("Enter a valid work email to continue.");
                return false;
            }
            if (userRole == null || userRole.isBlank()) {
                showError("Choose a role to continue.");
                return false;
            }
            return true;
        }

        // On step 1 only the presence of text is checked; the path is not required to exist and
        // the alias has no format.
        if (pathField.getText() == null || pathField.getText().isBlank()) {
            showError("Choose a configuration directory.");
            return false;
        }
        if (clusterField.getText() == null || clusterField.getText().isBlank()) {
            showError("Provide a default cluster alias.");
            return false;
        }
        // The null checks allow for the boxes not yet being built; on step 1 they always exist.
        if (termsConsentBox != null && !termsConsentBox.isSelected()) {
            showError("Accept the terms of use to complete setup.");
            return false;
        }
        if (privacyConsentBox != null && !privacyConsentBox.isSelected()) {
            showError("Review and accept the privacy notice to complete setup.");
            return false;
        }
        return true;
    }

    /**
     * Validates again because this is the only gate on the finish path. It then replaces the
     * wizard scene with a progress view, which also removes the buttons so the save cannot be
     * started twice.
     */
    private void completeSetup() {
        if (!validateCurrentStep()) {
            return;
        }

        VBox box = new VBox(14);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(28));
        box.setBackground(new Background(new BackgroundFill(Color.web("#f8fbfe"), new CornerRadii(18), Insets.EMPTY)));
        box.setBorder(new Border(new BorderStroke(
                Color.web("#d1dce7"),
                BorderStrokeStyle.SOLID,
                new CornerRadii(18),
                new BorderWidths(1)
        )));

        Label label = new Label("Applying workspace setup");
        label.setStyle("-fx-font-size: 18px; -fx-font-weight: 900; -fx-text-fill: #10263b;");
        Label label2 = new Label("Saving identity, local defaults, and launch preferences...");
        label2.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: #61788d;");
        ProgressIndicator indicator = new ProgressIndicator();

        box.getChildren().addAll(label, label2, indicator);
        stage.setScene(new Scene(new StackPane(box), 420, 220));

        // runAsync uses the common fork-join pool. The save runs off the FX thread, and every
        // stage or dialog change goes through Platform.runLater because JavaFX requires those
        // calls on the FX thread.
        CompletableFuture.runAsync(() -> {
            try {
                setup.createOrUpdateConfig(selectedDir, userEmail, userRole, telemetryEnabled, defaultCluster);
                // Keeps the progress view on screen for 900 ms after a successful save before the
                // dialog closes.
                Thread.sleep(900);
                Platform.runLater(() -> {
                    stage.close();
                    if (onFinish != null) {
                        onFinish.run();
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    stage.close();
                    showErrorDialog("Failed to complete setup: " + e.getMessage());
                });
            }
        });
    }

    /**
     * Stacks a bold title, a wrapped hint and the given control; the caller owns the control and
     * any listeners on it.
     */
    private VBox buildField(String title, String hint, Node control) {
        Label label = new Label(title);
        label.setStyle("-fx-font-size: 12px; -fx-font-weight: 900; -fx-text-fill: #17324b;");

        Label label2 = new Label(hint);
        label2.setWrapText(true);
        label2.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        VBox box = new VBox(8, label, label2, control);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /**
     * Small bordered card of title and hint text, used in the hero and on the identity step.
     */
    private VBox buildMiniCard(String title, String hint) {
        Label label = new Label(title);
        label.setWrapText(true);
        label.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 900; -fx-text-fill: #17324b;");

        Label label2 = new Label(hint);
        label2.setWrapText(true);
        label2.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        VBox box = new VBox(5, label, label2);
        box.setPadding(new Insets(12));
        box.setBackground(new Background(new BackgroundFill(Color.web("#f2f7fc"), new CornerRadii(14), Insets.EMPTY)));
        box.setBorder(new Border(new BorderStroke(
                Color.web("#d5e1ec"),
                BorderStrokeStyle.SOLID,
                new CornerRadii(14),
                new BorderWidths(1)
        )));
        return box;
    }

    /**
     * Variant 1 gives a white fill, and any other value gives the pale fill. The wrapped node is
     * set to grow vertically so it fills the surface.
     */
    private VBox wrapSurface(Node node, int variant) {
        VBox box = new VBox(node);
        box.setPadding(new Insets(18));
        if (variant == 1) {
            box.setBackground(new Background(new BackgroundFill(Color.web("#ffffff"), new CornerRadii(20), Insets.EMPTY)));
        } else {
            box.setBackground(new Background(new BackgroundFill(Color.web("#f5f9fd"), new CornerRadii(20), Insets.EMPTY)));
        }
        box.setBorder(new Border(new BorderStroke(
                Color.web("#d3dee9"),
                BorderStrokeStyle.SOLID,
                new CornerRadii(20),
                new BorderWidths(1)
        )));
        VBox.setVgrow(node, Priority.ALWAYS);
        return box;
    }

    /**
     * Formats "Label: value"; string concatenation prints "null" for a null value.
     */
    private Label summaryLine(String label, String value) {
        Label line = new Label(label + ": " + value);
        line.setWrapText(true);
        line.setStyle("-fx-font-size: 12px; -fx-font-weight: 800; -fx-text-fill: #17324b;");
        return line;
    }

    /**
     * Starts with the neutral style; updateProgressVisuals replaces it on every step change.
     */
    private Label stepChip(String text) {
        Label label = new Label(text);
        label.setMinSize(34, 34);
        label.setAlignment(Pos.CENTER);
        label.setStyle("""
                -fx-background-color: #f3f7fb;
                -fx-border-color: #d6e0ea;
                -fx-border-width: 1;
                -fx-background-radius: 999;
                -fx-border-radius: 999;
                -fx-font-size: 12px;
                -fx-font-weight: 900;
                -fx-text-fill: #69839a;
                """);
        return label;
    }

    /**
     * On step 0 the first chip is current and the second neutral. On step 1 the first is reached
     * (green) and the second current. Since step is never negative, the first chip is never
     * neutral.
     */
    private void updateProgressVisuals() {
        styleStepChip(stepOneChip, step >= 0, step == 0);
        styleStepChip(stepTwoChip, step >= 1, step == 1);
    }

    /**
     * The current style takes precedence over reached, and the neutral style matches stepChip's
     * starting style.
     */
    private void styleStepChip(Label label, boolean reached, boolean current) {
        if (current) {
            label.setStyle("""
                    -fx-background-color: linear-gradient(to bottom, #1e466d, #153551);
                    -fx-border-color: #5f97c5;
                    -fx-border-width: 1;
                    -fx-background-radius: 999;
                    -fx-border-radius: 999;
                    -fx-font-size: 12px;
                    -fx-font-weight: 900;
                    -fx-text-fill: white;
                    """);
        } else if (reached) {
            label.setStyle("""
                    -fx-background-color: rgba(47,133,90,0.10);
                    -fx-border-color: rgba(47,133,90,0.26);
                    -fx-border-width: 1;
                    -fx-background-radius: 999;
                    -fx-border-radius: 999;
                    -fx-font-size: 12px;
                    -fx-font-weight: 900;
                    -fx-text-fill: #2f855a;
                    """);
        } else {
            label.setStyle("""
                    -fx-background-color: #f3f7fb;
                    -fx-border-color: #d6e0ea;
                    -fx-border-width: 1;
                    -fx-background-radius: 999;
                    -fx-border-radius: 999;
                    -fx-font-size: 12px;
                    -fx-font-weight: 900;
                    -fx-text-fill: #69839a;
                    """);
        }
    }

    private void styleField(TextField field) {
        field.setStyle("""
                -fx-background-color: linear-gradient(to bottom, #ffffff, #fbfdff);
                -fx-border-color: #cad7e3;
                -fx-border-width: 1;
                -fx-background-radius: 14;
                -fx-border-radius: 14;
                -fx-padding: 10 12 10 12;
                -fx-font-size: 12.5px;
                -fx-font-weight: 700;
                -fx-text-fill: #17324b;
                -fx-prompt-text-fill: #8797a7;
                """);
    }

    /**
     * Hover swaps the whole inline style between two strings that share sharedStyle, so padding
     * and size stay the same and only colours change. Any other setStyle on the button is
     * overwritten on the next mouse exit.
     */
    private void styleButton(Button button, boolean secondary) {
        String baseFill = secondary
                ? "-fx-background-color: linear-gradient(to bottom, #ffffff, #f1f6fb);\n-fx-text-fill: #17324b;\n-fx-border-color: #cfdbe7;\n"
                : "-fx-background-color: linear-gradient(to bottom, #1e466d, #163551);\n-fx-text-fill: white;\n-fx-border-color: #5f97c5;\n";
        String hoverFill = secondary
                ? "-fx-background-color: linear-gradient(to bottom, #f9fbfe, #eaf1f8);\n-fx-text-fill: #112a43;\n-fx-border-color: #bed0df;\n"
                : "-fx-background-color: linear-gradient(to bottom, #24517d, #1a3e5f);\n-fx-text-fill: white;\n-fx-border-color: #76acd8;\n";
        String sharedStyle = "-fx-border-width: 1;\n-fx-background-radius: 14;\n-fx-border-radius: 14;\n-fx-font-size: 12px;\n-fx-font-weight: 800;\n-fx-padding: 10 18 10 18;\n-fx-effect: dropshadow(gaussian, rgba(17,42,67,0.08), 10, 0.12, 0, 2);\n";
        button.setStyle(baseFill + sharedStyle);
        button.setOnMouseEntered(e -> button.setStyle(hoverFill + sharedStyle));
        button.setOnMouseExited(e -> button.setStyle(baseFill + sharedStyle));
    }

    /**
     * Setting managed to true makes the label take layout space inside the card again.
     */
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
     * Opens its own modal window owned by the wizard stage and blocks inside the runLater callback
     * until the user closes it.
     */
    private void showErrorDialog(String message) {
        Stage dialog = new Stage();
        dialog.initOwner(stage);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setResizable(false);

        Label label = new Label("Setup could not be completed");
        label.setStyle("-fx-font-size: 18px; -fx-font-weight: 900; -fx-text-fill: #10263b;");
        Label label2 = new Label(message);
        label2.setWrapText(true);
        label2.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: #61788d;");
        Button button = new Button("Close");
        styleButton(button, false);
        button.setOnAction(e -> dialog.close());

        VBox box = new VBox(14, label, label2, button);
        box.setPadding(new Insets(22));
        box.setAlignment(Pos.CENTER_LEFT);
        box.setBackground(new Background(new BackgroundFill(Color.web("#f8fbfe"), new CornerRadii(18), Insets.EMPTY)));
        box.setBorder(new Border(new BorderStroke(
                Color.web("#d1dce7"),
                BorderStrokeStyle.SOLID,
                new CornerRadii(18),
                new BorderWidths(1)
        )));

        dialog.setScene(new Scene(new StackPane(box), 420, 220));
        dialog.centerOnScreen();
        dialog.showAndWait();
    }

    /**
     * Copies the loaded map so later reads never touch the setup's own map. Any exception,
     * including the NullPointerException a null result gives the LinkedHashMap copy constructor,
     * yields an empty map and therefore all defaults.
     */
    private Map<String, Object> loadExistingConfig(SetupWizard setup) {
        try {
            return new LinkedHashMap<>(setup.loadConfigIfExists());
        } catch (Exception ignored) {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Only a non-blank String is used; any other type, blank text or a missing key gives the
     * fallback.
     */
    private String stringValue(Object value, String fallback) {
        return value instanceof String text && !text.isBlank() ? text : fallback;
    }

    /**
     * Only a Boolean instance is unboxed; any other type or a missing key gives the fallback.
     */
    private boolean booleanValue(Object value, boolean fallback) {
        return value instanceof Boolean b ? b : fallback;
    }
}
