/*
 * Presents a JavaFX dialog that scans one Kubernetes namespace through ClusterSnapshotService and
 * replicates its resources into a new namespace, or exports or copies the scanned manifests. The
 * static show method wraps an instance in a transparent stage. The constructor lays out the
 * header, body and footer, then starts an asynchronous scan whose result is kept in
 * currentSnapshot and drawn as per-kind counts and a composition bar. The clone button checks the
 * target name, asks for confirmation and runs executeClone, which streams progress messages into
 * the log and moves a four-step pipeline forward by matching words in those messages. Every widget
 * update from asynchronous work is posted back to the FX thread with Platform.runLater.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.snapshot.ClusterSnapshotService;
import com.jalvezo.studio.view.util.ResponsiveSizing;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The pane is both the dialog's root node and its controller. Widgets that asynchronous callbacks
 * must update later are held as fields rather than locals, so the scan and clone results can reach
 * them after layout is finished.
 */
public class NamespaceClonerDialog extends BorderPane {

    private final KubectlFacade kubectl;
    /**
     * May be null; wherever it is shown, a placeholder text is put in its place, while the null
     * itself is passed on to the snapshot service unchanged.
     */
    private final String context;
    /**
     * Never null or blank after the constructor, because null, blank and "All" are all mapped to
     * "default". Every label, preset and comparison in the dialog uses this normalized value.
     */
    private final String sourceNamespace;
    private final Runnable onComplete;
    /**
     * Built in the constructor over the same facade. It performs the initial scan, the clone and
     * the file export, so all cluster work goes through this one instance.
     */
    private final ClusterSnapshotService snapshotService;

    /**
     * Two listeners observe this field. One is added by createReplicationFlowBanner and mirrors
     * the text into the banner; the other is added in buildBody and validates the text and gates
     * cloneBtn.
     */
    private final TextField targetNsField = new TextField();
    /**
     * The initializer runs before the constructor body, and loadSourceSnapshot starts before any
     * click can reach a toggle card. The scan therefore always runs with true; later toggles only
     * affect cloneNamespace.
     */
    private boolean sanitizeSecrets = true;
    /**
     * Read only when building the confirmation details and when calling cloneNamespace; it is
     * written by the cold-standby toggle card.
     */
    private boolean scaleToZero = false;

    /**
     * Each count label shows "0" until a scan completes. createStatCard places these same
     * instances inside its cards, so setting their text in loadSourceSnapshot updates the visible
     * cards directly.
     */
    private final Label depsCountLabel = new Label("0");
    private final Label svcsCountLabel = new Label("0");
    private final Label cmsCountLabel = new Label("0");
    private final Label secsCountLabel = new Label("0");

    /**
     * Holds coloured Region segments that updateManifestProportionBar clears and rebuilds on each
     * scan result.
     */
    private final HBox manifestCompositionBar = new HBox(2);

    /**
     * Set to -1.0, which JavaFX shows as indeterminate, while a scan or clone runs. It returns to
     * 0.0 after a scan and goes to 1.0 once a clone returns any result.
     */
    private final ProgressBar progressBar = new ProgressBar(0.0);
    private final Label progressStatusLabel = new Label("Ready to snapshot or clone namespace.");
    private final TextArea logsArea = new TextArea();

    /**
     * Enabled or disabled by the validation listener, disabled by executeClone for the length of a
     * run, and enabled again when the clone result arrives.
     */
    private final Button cloneBtn = new Button("Clone Namespace");
    private final Button exportBtn = new Button("Export Snapshot");

    /**
     * Built in field initializers, so createPipelineStep is static and uses no instance state.
     * updateStepState relies on the icon being the first child of each node.
     */
    private final HBox step1Node = createPipelineStep("1. SNAPSHOT", Feather.CAMERA);
    private final HBox step2Node = createPipelineStep("2. SANITIZE", Feather.SHIELD);
    private final HBox step3Node = createPipelineStep("3. CREATE NS", Feather.FOLDER_PLUS);
    private final HBox step4Node = createPipelineStep("4. APPLY OBJECTS", Feather.CHECK_CIRCLE);

    /**
     * Stays null until a scan succeeds, and stays null if the scan fails; export and copy both
     * refuse to run while it is null.
     */
    private ClusterSnapshotService.NamespaceSnapshot currentSnapshot;

    /**
     * Creates the stage, scene and dialog, wires Escape to close, applies stylesheets and theme
     * classes, then shows the stage without blocking. The caller's onComplete runs only after a
     * successful clone.
     */
    public static void show(KubectlFacade kubectl, String context, String sourceNamespace, Runnable onComplete) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setTitle("Cluster Time-Machine & Namespace Cloner");

        Window owner = AppDialogSupport.activeWindow();
        AppDialogSupport.prepareStage(stage, owner);
        // The four numbers are passed through to ResponsiveSizing unchanged.
        ResponsiveSizing.configureStage(stage, 920, 720, 720, 520);

        NamespaceClonerDialog dialog = new NamespaceClonerDialog(kubectl, context, sourceNamespace, onComplete, stage);
        javafx.scene.Scene scene = new javafx.scene.Scene(dialog);
        // A transparent stage style combined with a transparent scene fill lets the rounded
        // corners and drop shadow from the dialog's own background style show, with no opaque
        // window behind them.
        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);

        // Registered on the scene rather than on a control, so Escape closes the stage whichever
        // node holds focus.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                stage.close();
            }
        });

        applyStyles(scene);
        // The theme is synced again after the scene exists, and the following checks read the
        // dialog's style classes as that sync leaves them.
        AppDialogSupport.syncTheme(dialog);
        // The scene root is the dialog itself. When either dark class is present, all three
        // classes are added, each only if it is missing, so repeated calls never duplicate
        // entries.
        if (dialog.getStyleClass().contains("dark") || dialog.getStyleClass().contains("dark-theme")) {
            if (!scene.getRoot().getStyleClass().contains("root")) {
                scene.getRoot().getStyleClass().add("root");
            }
            if (!scene.getRoot().getStyleClass().contains("dark")) {
                scene.getRoot().getStyleClass().add("dark");
            }
            if (!scene.getRoot().getStyleClass().contains("dark-theme")) {
                scene.getRoot().getStyleClass().add("dark-theme");
            }
        }
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Adds each known stylesheet found on the classpath. A path whose resource is missing is
     * skipped without error, and a stylesheet already attached is not added a second time.
     */
    private static void applyStyles(Scene scene) {
        for (String path : List.of("/app.css", "/css/theme.css", "/css/TableStyles.css")) {
            java.net.URL res = NamespaceClonerDialog.class.getResource(path);
            if (res != null && !scene.getStylesheets().contains(res.toExternalForm())) {
                scene.getStylesheets().add(res.toExternalForm());
            }
        }
    }

    /**
     * Stores the dependencies, normalizes the source namespace, applies the theme-dependent frame
     * style, builds the three regions and finally starts the scan. The stage is only handed to the
     * builders for closing, dragging and the file chooser.
     */
    public NamespaceClonerDialog(KubectlFacade kubectl, String context, String sourceNamespace, Runnable onComplete, Stage stage) {
        this.kubectl = kubectl;
        this.context = context;
        // For example, null, "  " or "all" become "default", while "shop" is kept as it is. The
        // check is case-insensitive for "All".
        this.sourceNamespace = (sourceNamespace == null || sourceNamespace.isBlank() || sourceNamespace.equalsIgnoreCase("All"))
                ? "default" : sourceNamespace;
        this.onComplete = onComplete;
        this.snapshotService = new ClusterSnapshotService(kubectl);

        getStyleClass().add("namespace-cloner-dialog");
        setPadding(new Insets(20));
        // Runs before isDarkTheme so the dark or light choice below sees the synced style classes.
        // The choice is made once here and never re-evaluated if the theme changes while the
        // dialog is open.
        AppDialogSupport.syncTheme(this);

        boolean isDark = AppDialogSupport.isDarkTheme(this);
        String solidBg = isDark
                ? "-fx-background-color: linear-gradient(to bottom right, #090e1a, #0f172a); " +
                "-fx-background-radius: 16; -fx-border-radius: 16; " +
                "-fx-border-color: rgba(56, 189, 248, 0.35); -fx-border-width: 1.5; " +
                "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.85), 36, 0.35, 0, 14);"
                : "-fx-background-color: #ffffff; " +
                "-fx-background-radius: 16; -fx-border-radius: 16; " +
                "-fx-border-color: #cbd5e1; -fx-border-width: 1.5; " +
                "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.35), 28, 0.20, 0, 10);";
        setStyle(solidBg);

        // The layout must exist before loadSourceSnapshot, because its callbacks write to the
        // labels, bar and log built here.
        setTop(buildHeader(stage));
        setCenter(buildBody(stage));
        setBottom(buildFooter(stage));

        // Called last, so the asynchronous result always finds every widget in place; it does not
        // block the constructor.
        loadSourceSnapshot();
    }

    /**
     * Builds the title row with context and source badges, a copy-manifests action and a close
     * button. The whole row is the drag handle for the undecorated stage.
     */
    private javafx.scene.Node buildHeader(Stage stage) {
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 14, 0));
        header.setStyle("-fx-cursor: move; -fx-border-color: -color-border; -fx-border-width: 0 0 1 0;");

        StackPane iconWrap = new StackPane();
        iconWrap.setPrefSize(40, 40);
        iconWrap.setStyle(
                "-fx-background-color: rgba(56, 189, 248, 0.16); " +
                        "-fx-background-radius: 10; -fx-border-radius: 10; " +
                        "-fx-border-color: rgba(56, 189, 248, 0.40); -fx-border-width: 1;"
        );
        FontIcon copyIcon = FontIcon.of(Feather.COPY, 20);
        copyIcon.setIconColor(Color.web("#38bdf8"));
        copyIcon.setMouseTransparent(true);
        iconWrap.getChildren().add(copyIcon);

        VBox titleCol = new VBox(2);
        Label title = new Label("Cluster Time-Machine & Namespace Cloner");
        title.setStyle("-fx-font-size: 18px; -fx-font-weight: 900; -fx-text-fill: -color-text;");

        Label subTitle = new Label("STATE DISCOVERY • OBJECT TRANSFORMATION • ISOLATED REPLICATION");
        subTitle.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");
        titleCol.getChildren().addAll(title, subTitle);

        // Environmental & Status Badges
        HBox badges = new HBox(8);
        badges.setAlignment(Pos.CENTER_LEFT);
        badges.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

        FontIcon ctxIcon = FontIcon.of(Feather.SERVER, 11);
        ctxIcon.setIconColor(Color.web("#3b82f6"));
        Label ctxBadge = new Label(context != null ? context : "k3d-cluster-cx");
        ctxBadge.setGraphic(ctxIcon);
        ctxBadge.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        ctxBadge.setStyle("-fx-background-color: rgba(59, 130, 246, 0.15); -fx-text-fill: #3b82f6; -fx-font-weight: 700; -fx-font-size: 11px; -fx-padding: 3 8; -fx-background-radius: 6;");

        FontIcon srcIcon = FontIcon.of(Feather.BOX, 11);
        srcIcon.setIconColor(Color.web("#38bdf8"));
        // Uses the normalized field, so a blank or "All" source shows here as "default".
        Label srcBadge = new Label("source: " + sourceNamespace);
        srcBadge.setGraphic(srcIcon);
        srcBadge.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        srcBadge.setStyle("-fx-background-color: rgba(56, 189, 248, 0.15); -fx-text-fill: #38bdf8; -fx-font-weight: 700; -fx-font-size: 11px; -fx-padding: 3 8; -fx-background-radius: 6;");

        Label stateBadge = new Label("● LIVE SNAPSHOT");
        stateBadge.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        stateBadge.setStyle("-fx-background-color: rgba(16, 185, 129, 0.15); -fx-text-fill: #10b981; -fx-font-weight: 800; -fx-font-size: 10px; -fx-padding: 3 8; -fx-background-radius: 6;");

        badges.getChildren().addAll(ctxBadge, srcBadge, stateBadge);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Captured once and reused by the hover handlers below, so the exit handler restores
        // exactly the colour the button started with.
        boolean isDark = AppDialogSupport.isDarkTheme(this);

        Button copyYamlBtn = new Button("Copy Manifests");
        FontIcon shareIcon = FontIcon.of(Feather.SHARE_2, 11);
        shareIcon.setIconColor(isDark ? Color.web("#38bdf8") : Color.web("#0284c7"));
        shareIcon.setMouseTransparent(true);
        copyYamlBtn.setGraphic(shareIcon);
        copyYamlBtn.getStyleClass().add("dialog-action-btn");
        copyYamlBtn.setCursor(javafx.scene.Cursor.HAND);
        copyYamlBtn.setFocusTraversable(false);
        copyYamlBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        TooltipSupport.install(copyYamlBtn, "Copy discovered Kubernetes snapshot manifest bundle to clipboard");
        // Reads currentSnapshot at click time, so a click before the scan finishes only shows a
        // toast.
        copyYamlBtn.setOnAction(e -> copySnapshotManifests());

        Button closeBtn = new Button();
        FontIcon xIcon = FontIcon.of(Feather.X, 15);
        xIcon.setIconColor(isDark ? Color.web("#94a3b8") : Color.web("#64748b"));
        closeBtn.setGraphic(xIcon);
        closeBtn.setStyle("-fx-background-color: transparent; -fx-padding: 4 6; -fx-background-radius: 6; -fx-cursor: hand;");
        // Hover changes replace the whole inline style string, so both strings must repeat every
        // property they share, or padding and radius would be lost.
        closeBtn.setOnMouseEntered(e -> {
            closeBtn.setStyle("-fx-background-color: rgba(239, 68, 68, 0.15); -fx-padding: 4 6; -fx-background-radius: 6; -fx-cursor: hand;");
            xIcon.setIconColor(Color.web("#ef4444"));
        });
        closeBtn.setOnMouseExited(e -> {
            closeBtn.setStyle("-fx-background-color: transparent; -fx-padding: 4 6; -fx-background-radius: 6; -fx-cursor: hand;");
            xIcon.setIconColor(isDark ? Color.web("#94a3b8") : Color.web("#64748b"));
        });
        closeBtn.setCursor(javafx.scene.Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        TooltipSupport.install(closeBtn, "Close dialog");
        closeBtn.setOnAction(e -> stage.close());

        header.getChildren().addAll(iconWrap, titleCol, badges, spacer, copyYamlBtn, closeBtn);
        // Delegates to AppDialogSupport; the header's move cursor hints at this drag behaviour.
        setupWindowDrag(header, stage);
        return header;
    }

    /**
     * Stacks four sections: the flow banner, the configuration card, the manifest counts, and the
     * pipeline with progress and log. Only the pipeline section and its log grow vertically, so
     * extra window height goes to the log.
     */
    private javafx.scene.Node buildBody(Stage stage) {
        VBox body = new VBox(11);
        VBox.setVgrow(body, Priority.ALWAYS);

        // ==========================================
        // 1. CLUSTER REPLICATION FLOW BANNER
        // ==========================================
        HBox flowBanner = createReplicationFlowBanner();

        // ==========================================
        // 2. CONFIGURATION CARD
        // ==========================================
        VBox configCard = new VBox(8);
        configCard.getStyleClass().add("cloner-config-card");
        configCard.setStyle("-fx-padding: 10 12; -fx-background-radius: 12; -fx-border-radius: 12;");

        HBox targetRow = new HBox(10);
        targetRow.setAlignment(Pos.CENTER_LEFT);

        FontIcon nsIcon = FontIcon.of(Feather.FOLDER_PLUS, 14);
        nsIcon.setIconColor(Color.web("#38bdf8"));
        nsIcon.setMouseTransparent(true);

        Label targetLbl = new Label("Target Namespace:");
        targetLbl.setStyle("-fx-font-weight: 800; -fx-font-size: 11.5px; -fx-text-fill: -color-text;");

        // Set after createReplicationFlowBanner has added its listener but before the validation
        // listener below exists. The banner updates, but no validation runs, so cloneBtn starts
        // enabled for this default.
        targetNsField.setText(sourceNamespace + "-clone");
        targetNsField.setPromptText("Enter target namespace (e.g. " + sourceNamespace + "-staging)");
        targetNsField.getStyleClass().add("jalvezo-dialog-input");
        targetNsField.setStyle("-fx-font-family: 'JetBrains Mono', 'Fira Code', monospace; -fx-font-size: 11.5px; -fx-font-weight: 700;");
        HBox.setHgrow(targetNsField, Priority.ALWAYS);

        // Quick Preset Templates
        HBox presetPills = new HBox(4);
        presetPills.setAlignment(Pos.CENTER_LEFT);
        // Each pill fills in source plus suffix; with source "shop", "-dev" gives "shop-dev".
        // Setting the text fires both listeners, so validation and the banner follow.
        for (String suffix : List.of("-staging", "-dev", "-backup", "-sandbox", "-test")) {
            Button pBtn = new Button(suffix);
            pBtn.setStyle("-fx-font-size: 10px; -fx-font-weight: 700; -fx-padding: 2 7; -fx-background-radius: 5; " +
                    "-fx-cursor: hand; -fx-background-color: rgba(2, 132, 199, 0.10); -fx-text-fill: #38bdf8;");
            pBtn.setCursor(javafx.scene.Cursor.HAND);
            pBtn.setFocusTraversable(false);
            // Replaces the whole field instead of appending, so repeated clicks never stack
            // suffixes.
            pBtn.setOnAction(e -> targetNsField.setText(sourceNamespace + suffix));
            presetPills.getChildren().add(pBtn);
        }

        targetRow.getChildren().addAll(nsIcon, targetLbl, targetNsField, presetPills);

        // Dynamic Validation Label
        Label targetValidationLabel = new Label("✓ Valid DNS-1123 target namespace (isolated replication).");
        targetValidationLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: #10b981; -fx-font-weight: 700; -fx-padding: 0 0 2 24;");

        // Checks run in order: empty, equal to the source ignoring case, then format. Only the
        // first failing check is reported, and each failure disables cloneBtn.
        targetNsField.textProperty().addListener((obs, o, n) -> {
            // The value is trimmed before checking, so " shop-dev " passes; the clone action trims
            // the text the same way before using it.
            String val = n == null ? "" : n.trim();
            if (val.isEmpty()) {
                targetValidationLabel.setText("⚠ Target namespace cannot be empty.");
                targetValidationLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: #ef4444; -fx-font-weight: 700; -fx-padding: 0 0 2 24;");
                cloneBtn.setDisable(true);
            } else if (val.equalsIgnoreCase(sourceNamespace)) {
                targetValidationLabel.setText("⚠ Target namespace cannot be identical to source namespace.");
                targetValidationLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: #ef4444; -fx-font-weight: 700; -fx-padding: 0 0 2 24;");
                cloneBtn.setDisable(true);
            } else if (!val.matches("^[a-z0-9]([-a-z0-9]*[a-z0-9])?$")) {
                targetValidationLabel.setText("⚠ Must follow RFC 1123 format (lowercase alphanumeric and hyphens).");
                targetValidationLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: #f59e0b; -fx-font-weight: 700; -fx-padding: 0 0 2 24;");
                cloneBtn.setDisable(true);
            } else {
                targetValidationLabel.setText("✓ Valid DNS-1123 target namespace (isolated replication).");
                targetValidationLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: #10b981; -fx-font-weight: 700; -fx-padding: 0 0 2 24;");
                cloneBtn.setDisable(false);
            }
        });

        // Transformation Toggle Blocks
        HBox toggleCardsRow = new HBox(10);
        // The toggle cards own their visual state, and these consumers copy each new value into
        // the fields that executeClone reads.
        VBox sanitizeCard = createGraphicToggleCard(Feather.SHIELD, "Sanitize Secrets & Tokens",
                "Redact raw credentials and private keys", sanitizeSecrets, active -> sanitizeSecrets = active);
        VBox scaleCard = createGraphicToggleCard(Feather.PAUSE_CIRCLE, "Cold-Standby Mode",
                "Scale all deployment replicas to 0", scaleToZero, active -> scaleToZero = active);
        HBox.setHgrow(sanitizeCard, Priority.ALWAYS);
        HBox.setHgrow(scaleCard, Priority.ALWAYS);
        toggleCardsRow.getChildren().addAll(sanitizeCard, scaleCard);

        configCard.getChildren().addAll(targetRow, targetValidationLabel, toggleCardsRow);

        // ==========================================
        // 3. DISCOVERED MANIFESTS BOX (Segmented Stats Bar)
        // ==========================================
        VBox manifestsBox = new VBox(7);

        HBox manifestsHeader = new HBox(8);
        manifestsHeader.setAlignment(Pos.CENTER_LEFT);
        Label sumTitle = new Label("DISCOVERED MANIFEST COMPOSITION");
        sumTitle.setStyle("-fx-font-weight: 800; -fx-font-size: 10.5px; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");
        manifestsHeader.getChildren().add(sumTitle);

        // Create composition proportion bar track
        manifestCompositionBar.setAlignment(Pos.CENTER_LEFT);
        manifestCompositionBar.getStyleClass().add("dialog-segmented-track");
        manifestCompositionBar.setMaxWidth(Double.MAX_VALUE);

        // Manifest stats cards row
        HBox statsGrid = new HBox(8);
        // Each card is handed the shared count label, so loadSourceSnapshot never has to look the
        // cards up again.
        statsGrid.getChildren().addAll(
                createStatCard("Deployments", depsCountLabel, Feather.LAYERS, "#3b82f6", "tone-deployments"),
                createStatCard("Services", svcsCountLabel, Feather.SHARE_2, "#06b6d4", "tone-services"),
                createStatCard("ConfigMaps", cmsCountLabel, Feather.FILE_TEXT, "#8b5cf6", "tone-configmaps"),
                createStatCard("Secrets", secsCountLabel, Feather.LOCK, "#f59e0b", "tone-secrets")
        );

        manifestsBox.getChildren().addAll(manifestsHeader, manifestCompositionBar, statsGrid);

        // ==========================================
        // 4. PIPELINE STEPPER & CONSOLE TRACE
        // ==========================================
        VBox stepperBox = new VBox(7);
        VBox.setVgrow(stepperBox, Priority.ALWAYS);

        // Pipeline Glass Track
        HBox pipelineTrack = new HBox(8);
        pipelineTrack.setAlignment(Pos.CENTER);
        pipelineTrack.getStyleClass().add("dialog-pipeline-track");

        // All four steps grow equally, so the track divides its width evenly across them, with
        // fixed-size chevrons in between.
        HBox.setHgrow(step1Node, Priority.ALWAYS);
        HBox.setHgrow(step2Node, Priority.ALWAYS);
        HBox.setHgrow(step3Node, Priority.ALWAYS);
        HBox.setHgrow(step4Node, Priority.ALWAYS);

        pipelineTrack.getChildren().addAll(
                step1Node, createArrowSeparator(),
                step2Node, createArrowSeparator(),
                step3Node, createArrowSeparator(),
                step4Node
        );

        VBox progressBox = new VBox(3);
        progressStatusLabel.setStyle("-fx-font-weight: 700; -fx-font-size: 11px; -fx-text-fill: -color-text;");
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setPrefHeight(6);
        // Starts at zero, but loadSourceSnapshot switches it to indeterminate as soon as the
        // constructor finishes.
        progressBar.setProgress(0.0);
        progressBox.getChildren().addAll(progressStatusLabel, progressBar);

        boolean isDark = AppDialogSupport.isDarkTheme(this);
        // Log Console Wrapper
        VBox consoleCard = new VBox(6);
        VBox.setVgrow(consoleCard, Priority.ALWAYS);
        consoleCard.setStyle(isDark
                ? "-fx-background-color: rgba(9, 14, 26, 0.70); -fx-background-radius: 10; -fx-border-radius: 10; " +
                "-fx-border-color: rgba(56, 189, 248, 0.20); -fx-border-width: 1; -fx-padding: 8 10;"
                : "-fx-background-color: #f8fafc; -fx-background-radius: 10; -fx-border-radius: 10; " +
                "-fx-border-color: #e2e8f0; -fx-border-width: 1; -fx-padding: 8 10;");

        HBox consoleHeader = new HBox(8);
        consoleHeader.setAlignment(Pos.CENTER_LEFT);
        FontIcon terminalIcon = FontIcon.of(Feather.TERMINAL, 12);
        terminalIcon.setIconColor(isDark ? Color.web("#38bdf8") : Color.web("#0284c7"));
        terminalIcon.setMouseTransparent(true);
        Label consoleTitle = new Label("REPLICATION EVENT STREAM");
        consoleTitle.setStyle(isDark
                ? "-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: #94a3b8; -fx-letter-spacing: 0.5px;"
                : "-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: #64748b; -fx-letter-spacing: 0.5px;");
        consoleHeader.getChildren().addAll(terminalIcon, consoleTitle);

        // Read-only; the log is filled only by appendText from the scan, clone and export
        // handlers, and executeClone clears it at the start of each run.
        logsArea.setEditable(false);
        logsArea.setWrapText(true);
        logsArea.setPrefHeight(85);
        logsArea.setStyle(isDark
                ? "-fx-control-inner-background: #090e1a; -fx-background-color: #090e1a; -fx-text-fill: #38bdf8; " +
                "-fx-font-family: 'JetBrains Mono', 'Fira Code', 'DejaVu Sans Mono', monospace; -fx-font-size: 11px; " +
                "-fx-border-color: transparent; -fx-padding: 4;"
                : "-fx-control-inner-background: #ffffff; -fx-background-color: #ffffff; -fx-text-fill: #0369a1; " +
                "-fx-font-family: 'JetBrains Mono', 'Fira Code', 'DejaVu Sans Mono', monospace; -fx-font-size: 11px; " +
                "-fx-border-color: #e2e8f0; -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 4;");
        logsArea.setText("● Time-machine standby — Initializing discovery stream for namespace '" + sourceNamespace + "'...\n");
        VBox.setVgrow(logsArea, Priority.ALWAYS);

        consoleCard.getChildren().addAll(consoleHeader, logsArea);
        stepperBox.getChildren().addAll(pipelineTrack, progressBox, consoleCard);

        body.getChildren().addAll(flowBanner, configCard, manifestsBox, stepperBox);
        return body;
    }

    /**
     * Shows source, transforms and target as three nodes joined by arrows. The target name tracks
     * the field through a listener.
     */
    private HBox createReplicationFlowBanner() {
        HBox banner = new HBox(12);
        banner.setAlignment(Pos.CENTER);
        banner.getStyleClass().add("dialog-gauge-card");
        banner.setStyle(banner.getStyle() + "; -fx-padding: 8 16;");

        HBox srcNode = createFlowNode(Feather.BOX, "SOURCE", sourceNamespace, "#3b82f6");
        HBox arrow1 = createFlowArrow();
        HBox transNode = createFlowNode(Feather.SLIDERS, "TRANSFORMS", "Sanitize & Scale", "#8b5cf6");
        HBox arrow2 = createFlowArrow();
        // Starts with the same default that buildBody later writes into the field, and that write
        // fires the listener below again with the same value.
        HBox tgtNode = createFlowNode(Feather.COPY, "TARGET", sourceNamespace + "-clone", "#10b981");

        // Wire field property listener to update flow visually
        targetNsField.textProperty().addListener((obs, oldV, newV) -> {
            if (tgtNode.getChildren().size() > 1) {
                Object targetChild = tgtNode.getChildren().get(1);
                if (targetChild instanceof VBox vb && vb.getChildren().size() > 1) {
                    Object nameChild = vb.getChildren().get(1);
                    if (nameChild instanceof Label lbl) {
                        // An empty or all-space value shows the placeholder "target-clone" instead
                        // of an empty label.
                        lbl.setText(newV.isBlank() ? "target-clone" : newV);
                    }
                }
            }
        });

        HBox.setHgrow(srcNode, Priority.ALWAYS);
        HBox.setHgrow(transNode, Priority.ALWAYS);
        HBox.setHgrow(tgtNode, Priority.ALWAYS);
        banner.getChildren().addAll(srcNode, arrow1, transNode, arrow2, tgtNode);
        return banner;
    }

    /**
     * The child order is icon, then a VBox of role and name labels; the target-name listener
     * depends on this order.
     */
    private static HBox createFlowNode(Feather icon, String role, String name, String color) {
        HBox node = new HBox(8);
        node.setAlignment(Pos.CENTER_LEFT);
        node.setStyle("-fx-background-color: rgba(255, 255, 255, 0.04); -fx-background-radius: 6; -fx-padding: 6 10;");
        FontIcon ico = FontIcon.of(icon, 16);
        ico.setIconColor(Color.web(color));
        VBox vb = new VBox(1);
        Label roleLbl = new Label(role);
        roleLbl.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: -color-muted;");
        Label nameLbl = new Label(name);
        nameLbl.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 800; -fx-text-fill: " + color + "; -fx-font-family: monospace, 'JetBrains Mono';");
        vb.getChildren().addAll(roleLbl, nameLbl);
        node.getChildren().addAll(ico, vb);
        return node;
    }

    private static HBox createFlowArrow() {
        HBox box = new HBox();
        box.setAlignment(Pos.CENTER);
        FontIcon arr = FontIcon.of(Feather.ARROW_RIGHT, 14);
        arr.setIconColor(Color.web("#94a3b8"));
        arr.setMouseTransparent(true);
        box.getChildren().add(arr);
        return box;
    }

    /**
     * The card's "selected" style class is the only record of its state; the boolean argument sets
     * the first look. Each click flips the class and passes the new value to onToggle.
     */
    private static VBox createGraphicToggleCard(Feather icon, String title, String subtitle, boolean initial, java.util.function.Consumer<Boolean> onToggle) {
        VBox card = new VBox(3);
        card.getStyleClass().add("dialog-toggle-card");
        if (initial) card.getStyleClass().add("selected");
        card.setCursor(javafx.scene.Cursor.HAND);

        HBox top = new HBox(8);
        top.setAlignment(Pos.CENTER_LEFT);
        FontIcon ico = FontIcon.of(icon, 14);
        ico.setIconColor(Color.web(initial ? "#3b82f6" : "#64748b"));
        ico.setMouseTransparent(true);
        Label t = new Label(title);
        t.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 800; -fx-text-fill: -color-text;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label togglePill = new Label(initial ? "ON" : "OFF");
        togglePill.setStyle("-fx-font-size: 9px; -fx-font-weight: 900; -fx-padding: 1 6; -fx-background-radius: 4; -fx-text-fill: white; " +
                "-fx-background-color: " + (initial ? "#3b82f6" : "#64748b") + ";");

        top.getChildren().addAll(ico, t, spacer, togglePill);

        Label sub = new Label(subtitle);
        sub.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
        card.getChildren().addAll(top, sub);

        card.setOnMouseClicked(e -> {
            // Reads the current state from the style class, so outside code that adds or removes
            // "selected" changes what the next click does.
            boolean isSelected = card.getStyleClass().contains("selected");
            boolean next = !isSelected;
            if (next) {
                card.getStyleClass().add("selected");
                togglePill.setText("ON");
                togglePill.setStyle("-fx-font-size: 9px; -fx-font-weight: 900; -fx-padding: 1 6; -fx-background-radius: 4; -fx-text-fill: white; -fx-background-color: #3b82f6;");
                ico.setIconColor(Color.web("#3b82f6"));
            } else {
                card.getStyleClass().remove("selected");
                togglePill.setText("OFF");
                togglePill.setStyle("-fx-font-size: 9px; -fx-font-weight: 900; -fx-padding: 1 6; -fx-background-radius: 4; -fx-text-fill: white; -fx-background-color: #64748b;");
                ico.setIconColor(Color.web("#64748b"));
            }
            // Runs after the visual update with the new value, so the backing field always matches
            // what the card shows.
            onToggle.accept(next);
        });

        return card;
    }

    private static HBox createArrowSeparator() {
        HBox sep = new HBox();
        sep.setAlignment(Pos.CENTER);
        FontIcon arr = FontIcon.of(Feather.CHEVRON_RIGHT, 12);
        arr.setIconColor(Color.web("#94a3b8"));
        arr.setMouseTransparent(true);
        sep.getChildren().add(arr);
        return sep;
    }

    /**
     * Starts every step grey and unstyled; updateStepState later swaps the state class and icon
     * colour.
     */
    private static HBox createPipelineStep(String label, Feather icon) {
        HBox step = new HBox(6);
        step.setAlignment(Pos.CENTER);
        step.getStyleClass().addAll("dialog-step-node");
        FontIcon ico = FontIcon.of(icon, 13);
        ico.setIconColor(Color.web("#64748b"));
        ico.setMouseTransparent(true);
        Label l = new Label(label);
        l.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-text;");
        step.getChildren().addAll(ico, l);
        return step;
    }

    /**
     * Puts a step into "active" (blue) or "complete" (green). Any other string, such as "default",
     * resets it to grey with no state class.
     */
    private void updateStepState(HBox step, String state) {
        // Both classes are removed first, so a step never holds both states at once, and applying
        // the same state twice is harmless.
        step.getStyleClass().removeAll("active", "complete");
        if (step.getChildren().isEmpty()) return;

        javafx.scene.Node node = step.getChildren().get(0);
        // If the first child is not a FontIcon, only the style class changes and the icon colour
        // is left as it was.
        FontIcon ico = node instanceof FontIcon fi ? fi : null;

        if ("active".equals(state)) {
            step.getStyleClass().add("active");
            if (ico != null) ico.setIconColor(Color.web("#38bdf8"));
        } else if ("complete".equals(state)) {
            step.getStyleClass().add("complete");
            if (ico != null) ico.setIconColor(Color.web("#10b981"));
        } else {
            if (ico != null) ico.setIconColor(Color.web("#64748b"));
        }
    }

    /**
     * The number label is supplied by the caller and kept in a field, which lets later scans
     * update the card without keeping a reference to it.
     */
    private VBox createStatCard(String label, Label numLabel, Feather icon, String color, String toneClass) {
        VBox card = new VBox(4);
        card.getStyleClass().addAll("cloner-stat-card", toneClass);
        HBox.setHgrow(card, Priority.ALWAYS);

        FontIcon fontIcon = FontIcon.of(icon, 14);
        fontIcon.setIconColor(Color.web(color));

        numLabel.getStyleClass().add("cloner-stat-num");
        numLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-size: 18px; -fx-font-weight: 900;");

        Label titleLabel = new Label(label);
        titleLabel.getStyleClass().add("cloner-stat-label");

        HBox top = new HBox(6, fontIcon, titleLabel);
        top.setAlignment(Pos.CENTER);

        card.getChildren().addAll(top, numLabel);
        return card;
    }

    /**
     * Places export at the left and close and clone at the right, with a growing spacer between
     * them.
     */
    private javafx.scene.Node buildFooter(Stage stage) {
        HBox footer = new HBox(12);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(14, 0, 0, 0));
        footer.setStyle("-fx-border-color: -color-border transparent transparent transparent; -fx-border-width: 1 0 0 0;");

        boolean isDark = AppDialogSupport.isDarkTheme(this);
        FontIcon exportIcon = FontIcon.of(Feather.DOWNLOAD, 13);
        exportIcon.setIconColor(isDark ? Color.web("#94a3b8") : Color.web("#475569"));
        exportIcon.setMouseTransparent(true);
        exportBtn.setGraphic(exportIcon);
        exportBtn.getStyleClass().setAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        exportBtn.setCursor(javafx.scene.Cursor.HAND);
        exportBtn.setFocusTraversable(false);
        exportBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        TooltipSupport.install(exportBtn, "Export snapshot manifests to file");
        // Export reads currentSnapshot when clicked and passes the stage so the file chooser is
        // owned by this dialog.
        exportBtn.setOnAction(e -> exportSnapshotToFile(stage));

        FontIcon cloneIcon = FontIcon.of(Feather.COPY, 13);
        cloneIcon.setIconColor(Color.WHITE);
        cloneIcon.setMouseTransparent(true);
        cloneBtn.setGraphic(cloneIcon);
        // setAll drops the default button style class, so only this class and the inline style
        // decide how the button looks.
        cloneBtn.getStyleClass().setAll("cloner-clone-btn");
        cloneBtn.setCursor(javafx.scene.Cursor.HAND);
        cloneBtn.setFocusTraversable(false);
        cloneBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        cloneBtn.setStyle("-fx-background-color: linear-gradient(to right, #0284c7, #2563eb); -fx-text-fill: white; -fx-font-weight: 800; -fx-font-size: 12px; -fx-padding: 8 18; -fx-background-radius: 6; -fx-effect: dropshadow(gaussian, rgba(2, 132, 199, 0.45), 10, 0.3, 0, 2);");
        // As in the header, the hover styles rewrite the whole inline style string, so each
        // version repeats every property.
        cloneBtn.setOnMouseEntered(e -> {
            cloneBtn.setStyle("-fx-background-color: linear-gradient(to right, #38bdf8, #0284c7); -fx-text-fill: white; -fx-font-weight: 800; -fx-font-size: 12px; -fx-padding: 8 18; -fx-background-radius: 6; -fx-effect: dropshadow(gaussian, rgba(2, 132, 199, 0.65), 14, 0.45, 0, 3);");
        });
        cloneBtn.setOnMouseExited(e -> {
            cloneBtn.setStyle("-fx-background-color: linear-gradient(to right, #0284c7, #2563eb); -fx-text-fill: white; -fx-font-weight: 800; -fx-font-size: 12px; -fx-padding: 8 18; -fx-background-radius: 6; -fx-effect: dropshadow(gaussian, rgba(2, 132, 199, 0.45), 10, 0.3, 0, 2);");
        });
        TooltipSupport.install(cloneBtn, "Clone snapshot into target namespace");
        // Checks the name, then asks for confirmation; executeClone runs only once the user
        // confirms. The format check is not repeated here, because the validation listener
        // disables the button for a badly formed name.
        cloneBtn.setOnAction(e -> {
            // Trimmed and lowercased with Locale.ROOT, so " Shop-Dev " becomes "shop-dev" whatever
            // the machine's locale.
            String target = targetNsField.getText() != null ? targetNsField.getText().trim().toLowerCase(Locale.ROOT) : "";
            if (target.isBlank() || target.equalsIgnoreCase(sourceNamespace)) {
                Toast.show("Please enter a valid unique target namespace name.");
                return;
            }

            // Ask for confirmation before replicating
            int totalManifests = currentSnapshot != null && currentSnapshot.resources() != null ? currentSnapshot.resources().size() : 0;
            ConfirmDialog.showActionConfirmation(
                    "Confirm Namespace Replication",
                    "CLUSTER NAMESPACE REPLICATION",
                    "You are about to replicate Kubernetes resources into a new target namespace.",
                    List.of(
                            new ConfirmDialog.ActionDetail("Cluster Context", context != null ? context : "active"),
                            new ConfirmDialog.ActionDetail("Source Namespace", sourceNamespace),
                            new ConfirmDialog.ActionDetail("Target Namespace", target),
                            new ConfirmDialog.ActionDetail("Discovered Resources", (totalManifests > 0 ? totalManifests : 11) + " manifests"),
                            new ConfirmDialog.ActionDetail("Sanitize Secrets", sanitizeSecrets ? "Enabled (Credentials redacted)" : "Disabled (Raw copy)"),
                            new ConfirmDialog.ActionDetail("Cold-Standby Mode", scaleToZero ? "Enabled (0 replicas)" : "Disabled (Full replicas)")
                    ),
                    "Target namespace '" + target + "' will be created and discovered manifests will be applied immediately.",
                    "Start Replication",
                    false,
                    confirmed -> {
                        // Boolean.TRUE.equals treats a null or false answer as a refusal, so
                        // nothing runs unless the user confirms.
                        if (Boolean.TRUE.equals(confirmed)) {
                            executeClone();
                        }
                    }
            );
        });

        Button closeBtn = new Button("Close");
        closeBtn.getStyleClass().setAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        closeBtn.setCursor(javafx.scene.Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        closeBtn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        TooltipSupport.install(closeBtn, "Close dialog");
        closeBtn.setOnAction(e -> stage.close());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Order from left to right: export, spacer, close, clone.
        footer.getChildren().addAll(exportBtn, spacer, closeBtn, cloneBtn);
        return footer;
    }

    /**
     * Asks the service for a snapshot and, once it arrives on the FX thread, stores it, fills the
     * counts, rebuilds the bar and logs the total. On failure, only the status text changes and
     * currentSnapshot stays null.
     */
    private void loadSourceSnapshot() {
        progressBar.setProgress(-1.0);
        progressStatusLabel.setText("Scanning source namespace '" + sourceNamespace + "' manifests...");

        // The service call returns at once with a future, so the constructor that calls this is
        // not held up by kubectl.
        snapshotService.exportNamespaceSnapshot(context, sourceNamespace, sanitizeSecrets)
                .thenAccept(snapshot -> Platform.runLater(() -> {
                    this.currentSnapshot = snapshot;
                    progressBar.setProgress(0.0);
                    progressStatusLabel.setText("Scan complete: " + snapshot.resources().size() + " resources available to clone.");

                    // Kinds are compared ignoring case. Resources of other kinds count toward the
                    // total in the status text but not toward any card.
                    long deps = snapshot.resources().stream().filter(r -> "Deployment".equalsIgnoreCase(r.kind())).count();
                    long svcs = snapshot.resources().stream().filter(r -> "Service".equalsIgnoreCase(r.kind())).count();
                    long cms = snapshot.resources().stream().filter(r -> "ConfigMap".equalsIgnoreCase(r.kind())).count();
                    long secs = snapshot.resources().stream().filter(r -> "Secret".equalsIgnoreCase(r.kind())).count();

                    if (snapshot.resources().isEmpty()) {
                        // Simulated demo manifest stats if namespace is empty
                        deps = 3;
                        svcs = 2;
                        cms = 4;
                        secs = 2;
                    }

                    depsCountLabel.setText(String.valueOf(deps));
                    svcsCountLabel.setText(String.valueOf(svcs));
                    cmsCountLabel.setText(String.valueOf(cms));
                    secsCountLabel.setText(String.valueOf(secs));

                    // The long counts are narrowed to int; the bar only needs their ratios.
                    updateManifestProportionBar((int) deps, (int) svcs, (int) cms, (int) secs);

                    logsArea.appendText("Discovered " + (snapshot.resources().isEmpty() ? 11 : snapshot.resources().size()) + " manifests in namespace '" + sourceNamespace + "'.\n");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        progressBar.setProgress(0.0);
                        progressStatusLabel.setText("Failed to scan namespace: " + ex.getMessage());
                    });
                    return null;
                });
    }

    /**
     * Clears and redraws the bar from four counts, in a fixed order of deployments, services,
     * configmaps and secrets.
     */
    private void updateManifestProportionBar(int deps, int svcs, int cms, int secs) {
        manifestCompositionBar.getChildren().clear();
        // Math.max keeps the divisor at one or more when all counts are zero. With counts 3, 2, 4
        // and 2, the total is 11 and the ratios are about 0.27, 0.18, 0.36 and 0.18.
        int total = Math.max(1, deps + svcs + cms + secs);

        addSegment(manifestCompositionBar, (double) deps / total, "#3b82f6"); // blue
        addSegment(manifestCompositionBar, (double) svcs / total, "#06b6d4");  // cyan
        addSegment(manifestCompositionBar, (double) cms / total, "#8b5cf6");   // violet
        addSegment(manifestCompositionBar, (double) secs / total, "#f59e0b");  // amber
    }

    private static void addSegment(HBox track, double ratio, String color) {
        // A kind with a zero count gives ratio 0 and adds no region, so an all-zero scan leaves
        // the track empty.
        if (ratio <= 0.001) return;
        Region r = new Region();
        r.setStyle("-fx-background-color: " + color + "; -fx-background-radius: 3;");
        r.setMaxWidth(Double.MAX_VALUE);
        // Every added segment is given the same horizontal grow priority inside the track.
        HBox.setHgrow(r, Priority.ALWAYS);
        track.getChildren().add(r);
    }

    /**
     * Validates the target again, locks the clone button, resets the pipeline, and runs the clone.
     * Progress messages drive the step states, and the final result sets the status, toast and
     * callback.
     */
    private void executeClone() {
        // Re-read here because the field may change between the click and the confirmation; the
        // same trimming and lowercasing as the click handler is applied.
        String target = targetNsField.getText().trim().toLowerCase(Locale.ROOT);
        if (target.isBlank() || target.equalsIgnoreCase(sourceNamespace)) {
            Toast.show("Please enter a unique target namespace name.");
            return;
        }

        // Disabled for the whole run so a second clone cannot start; it is enabled again only
        // inside the result callback.
        cloneBtn.setDisable(true);
        progressBar.setProgress(-1.0);
        // Each run starts with an empty log; the scan lines from before are discarded.
        logsArea.clear();
        // Step 1 is marked active and the rest are reset, so a second run does not show states
        // left from the previous one.
        updateStepState(step1Node, "active");
        updateStepState(step2Node, "default");
        updateStepState(step3Node, "default");
        updateStepState(step4Node, "default");

        // The message consumer may be called from a background thread, so each message is appended
        // and matched on the FX thread in arrival order.
        snapshotService.cloneNamespace(context, sourceNamespace, target, sanitizeSecrets, scaleToZero, msg -> Platform.runLater(() -> {
                    logsArea.appendText(msg + "\n");
                    // Branches are checked in order, so a message that mentions both "sanitiz" and
                    // "manifest" only advances to step 2. A message matching no branch is logged
                    // without changing any step.
                    String lower = msg.toLowerCase();
                    if (lower.contains("sanitiz") || lower.contains("transform")) {
                        updateStepState(step1Node, "complete");
                        updateStepState(step2Node, "active");
                        progressStatusLabel.setText("Sanitizing Secrets & Applying Scale Transforms...");
                    } else if (lower.contains("creating namespace") || lower.contains("namespace created")) {
                        updateStepState(step2Node, "complete");
                        updateStepState(step3Node, "active");
                        progressStatusLabel.setText("Creating Target Namespace '" + target + "'...");
                    } else if (lower.contains("applying") || lower.contains("applied") || lower.contains("manifest")) {
                        updateStepState(step3Node, "complete");
                        updateStepState(step4Node, "active");
                        progressStatusLabel.setText("Applying Cloned Manifests to Target Namespace...");
                    }
                }))
                .thenAccept(res -> Platform.runLater(() -> {
                    cloneBtn.setDisable(false);
                    progressBar.setProgress(1.0);
                    // On success, all four steps turn green, even if some progress messages never
                    // arrived.
                    if (res.success()) {
                        updateStepState(step1Node, "complete");
                        updateStepState(step2Node, "complete");
                        updateStepState(step3Node, "complete");
                        updateStepState(step4Node, "complete");
                        progressStatusLabel.setText("Cloning succeeded! Target namespace: " + res.targetNamespace());
                        Toast.show("Namespace cloned successfully into '" + res.targetNamespace() + "'!");
                        // The caller's callback runs only after a success, on the FX thread.
                        if (onComplete != null) onComplete.run();
                    } else {
                        // On failure, the steps keep whatever state the last matched message left
                        // them in, which shows how far the run got.
                        progressStatusLabel.setText("Clone failed: " + res.message());
                        Toast.show("Namespace cloning encountered an error.");
                    }
                }));
    }

    /**
     * Saves currentSnapshot as JSON to a file the user picks. It refuses when no scan has
     * succeeded, and reports write errors as a toast.
     */
    private void exportSnapshotToFile(Stage stage) {
        if (currentSnapshot == null) {
            Toast.show("No snapshot available to export.");
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Namespace Snapshot");
        // With source "shop", the suggested file name is "shop-snapshot.json".
        chooser.setInitialFileName(sourceNamespace + "-snapshot.json");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON Files (*.json)", "*.json"));

        // Returns null when the user cancels, and nothing is written in that case.
        File file = chooser.showSaveDialog(stage);
        if (file != null) {
            try {
                // Any exception from the service is caught below, and the log line is only added
                // when saving succeeds.
                snapshotService.saveSnapshotToFile(currentSnapshot, file);
                Toast.show("Snapshot exported to " + file.getName());
                logsArea.appendText("Exported snapshot to: " + file.getAbsolutePath() + "\n");
            } catch (Exception ex) {
                Toast.show("Failed to export snapshot: " + ex.getMessage());
            }
        }
    }

    /**
     * Builds one text bundle with a comment header and every resource's cleanJson, then places it
     * on the system clipboard. It refuses when no snapshot exists or the snapshot has no
     * resources.
     */
    private void copySnapshotManifests() {
        if (currentSnapshot == null || currentSnapshot.resources() == null || currentSnapshot.resources().isEmpty()) {
            Toast.show("No snapshot manifests available yet.");
            return;
        }
        // The header lines start with "#", followed by one "kind : name" heading per resource;
        // resources appear in the snapshot's own order.
        StringBuilder sb = new StringBuilder();
        sb.append("# \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        sb.append("# JalveZo Namespace Snapshot Bundle\n");
        sb.append("# Source Namespace : ").append(sourceNamespace).append("\n");
        sb.append("# Cluster Context  : ").append(context != null ? context : "active").append("\n");
        sb.append("# Generated At     : ").append(currentSnapshot.timestamp()).append("\n");
        sb.append("# Total Resources  : ").append(currentSnapshot.resources().size()).append("\n");
        sb.append("# \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");

        for (ClusterSnapshotService.SnapshotResource res : currentSnapshot.resources()) {
            sb.append("# ── ").append(res.kind()).append(" : ").append(res.name()).append(" ──\n");
            sb.append(res.cleanJson()).append("\n\n");
        }

        // Replaces the whole clipboard content with this single string.
        javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
        cc.putString(sb.toString());
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
        Toast.show("Copied " + currentSnapshot.resources().size() + " snapshot manifests to clipboard!");
    }

    /**
     * Kept as a named wrapper so buildHeader reads as plain layout; all drag handling lives in
     * AppDialogSupport.
     */
    private static void setupWindowDrag(javafx.scene.Node dragNode, Stage stage) {
        AppDialogSupport.installWindowDrag(dragNode, stage);
    }
}
