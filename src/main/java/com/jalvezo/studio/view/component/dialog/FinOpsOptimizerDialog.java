/*
 * Builds and shows a borderless FinOps window from a FinOpsReport: a draggable header with savings
 * badges and export, a central pane with an efficiency gauge, category counts, filter pills, a
 * search box and a live-filtered list of recommendation cards, and a footer with totals. The
 * static show method creates the transparent Stage, builds the dialog, attaches stylesheets and
 * theme classes, then shows it. Every card's Apply button goes through a confirmation dialog and
 * then passes the recommendation's remediation command to the consumer that the constructor wraps.
 * That wrapper closes the stage and hands the command to the caller's callback, or to
 * ActionExecutionDialog when no callback was given. The rest of the UI is static builder methods
 * that share no fields, and the report is only read.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.modules.finops.FinOpsOptimizerService;
import com.jalvezo.studio.view.util.ResponsiveSizing;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * FinOps Workload Rightsizing & Capacity Optimizer Dialog.
 * Features a circular efficiency gauge, filter pills,
 * dollar savings cards, and a filterable recommendation list.
 */
public class FinOpsOptimizerDialog extends BorderPane {

    /**
     * Shows the FinOps dialog inside a custom TRANSPARENT Stage.
     */
    public static void show(FinOpsOptimizerService.FinOpsReport report, Consumer<String> onApplyPatch) {
        // A TRANSPARENT stage has no native title bar or border, so the header supplies its own
        // close button and drag handling.
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setTitle("FinOps & Capacity Optimizer");

        // The owner is the currently active window and is looked up before the stage is prepared,
        // so the dialog is tied to whatever window had focus when show was called.
        Window owner = AppDialogSupport.activeWindow();
        AppDialogSupport.prepareStage(stage, owner);
        // The four numbers are passed straight to ResponsiveSizing; by their order they read as
        // preferred width and height followed by minimum width and height.
        ResponsiveSizing.configureStage(stage, 860, 680, 680, 520);

        // The dialog gets the stage so its header, footer and apply callback can close it; the
        // scene is attached to the stage only afterwards.
        FinOpsOptimizerDialog dialog = new FinOpsOptimizerDialog(report, onApplyPatch, stage);

        Scene scene = new Scene(dialog);
        // A transparent fill keeps the scene from painting over the rounded, transparent edges of
        // the stage.
        scene.setFill(Color.TRANSPARENT);
        // Stylesheets are added before theme syncing so the theme classes set next have rules to
        // match against.
        applyStyles(scene);

        // Escape closes the window only while the scene has focus; no callback runs and nothing is
        // applied.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        });

        // The constructor already syncs the theme on the dialog; this second call runs once the
        // scene exists.
        AppDialogSupport.syncTheme(dialog);

        // Extra safety: copy dark theme to scene root and add root class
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

        // The scene is set on the stage only after styling, so the first frame already shows the
        // styled content.
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Adds the three stylesheets in list order. A resource that cannot be found is skipped without
     * error, and a stylesheet the scene already holds is not added again.
     */
    private static void applyStyles(Scene scene) {
        for (String path : List.of("/app.css", "/css/theme.css", "/css/TableStyles.css")) {
            URL res = FinOpsOptimizerDialog.class.getResource(path);
            if (res != null && !scene.getStylesheets().contains(res.toExternalForm())) {
                scene.getStylesheets().add(res.toExternalForm());
            }
        }
    }

    /**
     * The wrapping consumer handed to buildContent always closes this stage first, then forwards
     * the command to onApplyPatch or, when it is null, runs it through
     * ActionExecutionDialog.execute with a null final argument.
     */
    public FinOpsOptimizerDialog(FinOpsOptimizerService.FinOpsReport report,
                                  Consumer<String> onApplyPatch,
                                  Stage stage) {
        // The style class marks the dialog root for the stylesheets loaded in applyStyles.
        getStyleClass().add("finops-optimizer-dialog");
        setPadding(new Insets(18));

        // Sync theme
        AppDialogSupport.syncTheme(this);

        // Header, content and footer each read the same report and share no state with one
        // another; each is built once.
        setTop(buildHeader(stage, report));
        setCenter(buildContent(report, cmd -> {
            // The stage is closed before the command is passed on, so any window the command opens
            // is not stacked under this one.
            stage.close();
            if (onApplyPatch != null) {
                onApplyPatch.accept(cmd);
            } else {
                ActionExecutionDialog.execute("FinOps Workload Rightsizing", "CAPACITY OPTIMIZATION", cmd, null);
            }
        }));
        // The footer counts come from the report at build time and are not refreshed when the list
        // is filtered.
        setBottom(buildFooter(stage, report));
    }

    // ── Header ───────────────────────────────────────────────────────────────────

    private static Node buildHeader(Stage stage, FinOpsOptimizerService.FinOpsReport report) {
        // Header layout: icon and title on the left, two savings badges, then a growing spacer
        // that pushes the export and close buttons to the right edge.
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 14, 0));
        // The move cursor shows that the header is the drag handle; the drag itself is wired up by
        // setupWindowDrag at the end of this method.
        header.setStyle("-fx-cursor: move;");

        FontIcon dollarIcon = FontIcon.of(Feather.DOLLAR_SIGN, 22);
        dollarIcon.setIconColor(Color.web("#10b981"));
        // Mouse-transparent icons let presses reach the header underneath, so dragging also works
        // when the press starts on the icon.
        dollarIcon.setMouseTransparent(true);

        Label title = new Label("FinOps & Capacity Optimizer");
        title.setStyle("-fx-font-size: 17px; -fx-font-weight: 800; -fx-text-fill: -color-text;");

        // The monthly savings string is shown exactly as the report gives it; only the annual
        // badge parses it.
        Label savingsBadge = new Label("Save " + report.estimatedTotalSavings() + " / mo");
        // A minimum width of NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the badge keeps its
        // full text and the spacer shrinks when the window narrows.
        savingsBadge.setMinWidth(Double.NEGATIVE_INFINITY);
        savingsBadge.setStyle("-fx-background-color: rgba(16, 185, 129, 0.12); " +
                              "-fx-text-fill: #10b981; -fx-font-weight: 800; -fx-font-size: 11px; " +
                              "-fx-padding: 3 8; -fx-background-radius: 6;");

        // The annual figure is worked out from the monthly string, so the header and the savings
        // card always show the same projection.
        String annualProjection = calculateAnnualSavings(report.estimatedTotalSavings());
        Label annualBadge = new Label(annualProjection);
        annualBadge.setMinWidth(Double.NEGATIVE_INFINITY);
        annualBadge.setStyle("-fx-background-color: rgba(56, 189, 248, 0.12); " +
                             "-fx-text-fill: #38bdf8; -fx-font-weight: 800; -fx-font-size: 11px; " +
                             "-fx-padding: 3 8; -fx-background-radius: 6;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button exportBtn = new Button("Export Plan");
        exportBtn.setMinWidth(Double.NEGATIVE_INFINITY);
        FontIcon shareIcon = FontIcon.of(Feather.SHARE_2, 11);
        shareIcon.setMouseTransparent(true);
        exportBtn.setGraphic(shareIcon);
        exportBtn.getStyleClass().add("dialog-action-btn");
        exportBtn.setCursor(Cursor.HAND);
        exportBtn.setFocusTraversable(false);
        TooltipSupport.install(exportBtn, "Export complete FinOps rightsizing plan to clipboard (Markdown)");
        // Export reads the whole report and ignores the current pill and search filter.
        exportBtn.setOnAction(e -> exportFinOpsPlan(report));

        Button closeBtn = new Button();
        FontIcon closeIcon = FontIcon.of(Feather.X, 14);
        closeIcon.setIconColor(Color.web("#94a3b8"));
        closeBtn.setGraphic(closeIcon);
        closeBtn.setStyle("-fx-background-color: transparent; -fx-padding: 3 8; " +
                          "-fx-background-radius: 6; -fx-cursor: hand;");
        // The hover styles replace the full inline style string, so padding, radius and cursor are
        // repeated in both handlers to keep them from being lost.
        closeBtn.setOnMouseEntered(e -> {
            closeBtn.setStyle("-fx-background-color: rgba(239, 68, 68, 0.15); -fx-padding: 3 8; " +
                              "-fx-background-radius: 6; -fx-cursor: hand;");
            closeIcon.setIconColor(Color.web("#ef4444"));
        });
        closeBtn.setOnMouseExited(e -> {
            closeBtn.setStyle("-fx-background-color: transparent; -fx-padding: 3 8; " +
                              "-fx-background-radius: 6; -fx-cursor: hand;");
            closeIcon.setIconColor(Color.web("#94a3b8"));
        });
        // Closing from the header only closes the stage and never calls the apply callback.
        closeBtn.setOnAction(e -> stage.close());

        header.getChildren().addAll(dollarIcon, title, savingsBadge, annualBadge, spacer, exportBtn, closeBtn);
        // Drag handling is attached to the whole header box, so pressing on any non-button area of
        // it moves the window.
        setupWindowDrag(header, stage);
        return header;
    }

    // ── Footer ───────────────────────────────────────────────────────────────────

    private static Node buildFooter(Stage stage, FinOpsOptimizerService.FinOpsReport report) {
        HBox footer = new HBox(12);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(12, 0, 0, 0));

        // Example: with 12 recommendations split 7, 3 and 2, the label reads "Total
        // Recommendations: 12 (7 Waste, 3 Risk, 2 Missing Limits)".
        Label countLbl = new Label("Total Recommendations: " + report.recommendations().size() +
                                   " (" + report.wasteCount() + " Waste, " + report.riskCount() +
                                   " Risk, " + report.hygieneCount() + " Missing Limits)");
        countLbl.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-text-fill: -color-muted;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button closeBtn = new Button("Close");
        // setAll replaces the button's default style classes, so only the two dialog button
        // classes apply.
        closeBtn.getStyleClass().setAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        closeBtn.setCursor(Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        closeBtn.setOnAction(e -> stage.close());

        footer.getChildren().addAll(countLbl, spacer, closeBtn);
        return footer;
    }

    /**
     * Public and static, so the content can be built without the header, footer or stage. The
     * consumer given here is called with a remediation command only after the user confirms in a
     * card's Apply flow; a null consumer means confirming closes the parent stage and applies
     * nothing.
     */
    public static VBox buildContent(FinOpsOptimizerService.FinOpsReport report,
                                    Consumer<String> onApplyPatch) {
        VBox root = new VBox(12);
        // Preferred width comes from ResponsiveSizing with the base, lower and upper figures 780,
        // 480 and 820.
        root.setPrefWidth(ResponsiveSizing.width(780, 480, 820));
        root.setPadding(new Insets(0));

        // ── Top Banner: Score Card & Savings ─────────────────────────────────────────
        HBox topBanner = new HBox(16);
        topBanner.setAlignment(Pos.CENTER_LEFT);
        topBanner.getStyleClass().add("dialog-gauge-card");

        // Efficiency Score Gauge
        Node efficiencyGauge = createCircularEfficiencyGauge(report.efficiencyScore());

        VBox middleCol = new VBox(4);
        middleCol.setAlignment(Pos.CENTER_LEFT);

        Label effTitle = new Label("CLUSTER RESOURCE EFFICIENCY");
        effTitle.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");

        // Headline thresholds match the gauge colors: a score of 80 or more is optimal, 60 to 79
        // is moderate, and anything below 60, including negative values, counts as high
        // over-provisioning.
        String headline = report.efficiencyScore() >= 80 ? "Optimal Rightsizing Headroom"
                : report.efficiencyScore() >= 60 ? "Moderate Waste • Rightsizing Recommended" : "High Cloud Spend Over-Provisioning";
        Label effHeading = new Label(headline);
        effHeading.setStyle("-fx-font-size: 14px; -fx-font-weight: 800; -fx-text-fill: -color-text;");

        Node wasteBar = createWasteProportionBar(report);
        HBox wasteBadges = new HBox(6);
        // The chip counts repeat the report totals and do not change when the list is filtered.
        wasteBadges.getChildren().addAll(
                createStatusChip(report.wasteCount() + " Over-Allocated", "#f59e0b", "rgba(245, 158, 11, 0.15)"),
                createStatusChip(report.riskCount() + " Outage Risks", "#ef4444", "rgba(239, 68, 68, 0.15)"),
                createStatusChip(report.hygieneCount() + " Missing Limits", "#06b6d4", "rgba(6, 182, 212, 0.15)")
        );

        middleCol.getChildren().addAll(effTitle, effHeading, wasteBar, wasteBadges);
        // Only the middle column grows, so the gauge and the savings card keep their size while
        // the text area takes the spare width.
        HBox.setHgrow(middleCol, Priority.ALWAYS);

        // Dollar Savings Stat Card
        VBox savingsCard = new VBox(2);
        savingsCard.setAlignment(Pos.CENTER);
        savingsCard.setPadding(new Insets(8, 14, 8, 14));
        savingsCard.setStyle("-fx-background-color: rgba(16, 185, 129, 0.12); -fx-background-radius: 8; " +
                             "-fx-border-color: rgba(16, 185, 129, 0.25); -fx-border-radius: 8;");
        // A minimum width of 150 keeps the savings card readable when the banner is squeezed.
        savingsCard.setMinWidth(150);

        FontIcon moneyIcon = FontIcon.of(Feather.DOLLAR_SIGN, 18);
        moneyIcon.setIconColor(Color.web("#10b981"));

        Label savingsVal = new Label(report.estimatedTotalSavings());
        savingsVal.setStyle("-fx-font-size: 16px; -fx-font-weight: 900; -fx-text-fill: #10b981;");

        Label savingsSub = new Label("EST. MONTHLY SAVINGS");
        savingsSub.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: #10b981; -fx-letter-spacing: 0.3px;");

        String annualProjection = calculateAnnualSavings(report.estimatedTotalSavings());
        Label annualSub = new Label(annualProjection);
        annualSub.setStyle("-fx-font-size: 9px; -fx-font-weight: 700; -fx-text-fill: #34d399;");

        savingsCard.getChildren().addAll(moneyIcon, savingsVal, savingsSub, annualSub);

        topBanner.getChildren().addAll(efficiencyGauge, middleCol, savingsCard);

        // ── Filter / Search Toolbar ──────────────────────────────────────────────────
        HBox filterBar = new HBox(8);
        filterBar.setAlignment(Pos.CENTER_LEFT);

        // All four pills share one ToggleGroup, so at most one is selected; "All" starts selected.
        ToggleGroup categoryGroup = new ToggleGroup();
        ToggleButton allBtn = createFilterPill("All (" + report.recommendations().size() + ")", true, categoryGroup);
        ToggleButton wasteBtn = createFilterPill("Waste (" + report.wasteCount() + ")", false, categoryGroup);
        ToggleButton riskBtn = createFilterPill("Risks (" + report.riskCount() + ")", false, categoryGroup);
        ToggleButton limitBtn = createFilterPill("Missing Limits (" + report.hygieneCount() + ")", false, categoryGroup);

        HBox categoryPills = new HBox(5, allBtn, wasteBtn, riskBtn, limitBtn);
        categoryPills.setAlignment(Pos.CENTER_LEFT);

        TextField searchField = new TextField();
        searchField.setPromptText("Filter recommendations by workload, namespace, or container...");
        searchField.getStyleClass().add("jalvezo-dialog-input");
        // The search box starts at 220 pixels wide and grows into whatever space the pills leave.
        searchField.setPrefWidth(220);
        HBox.setHgrow(searchField, Priority.ALWAYS);

        filterBar.getChildren().addAll(categoryPills, searchField);

        // ── Recommendation List ──────────────────────────────────────────────────────
        VBox recList = new VBox(8);
        recList.setFillWidth(true);

        // Rebuilds the whole card list from the report on every call, so cards are recreated each
        // time the filter or search changes and no earlier card state survives.
        Runnable refreshList = () -> {
            // The query is trimmed and lowercased once, so matching ignores case and surrounding
            // spaces; a null text counts as an empty query.
            String q = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase();
            // A ToggleGroup lets the user click the selected pill again to deselect it. With no
            // pill selected, or with "All" selected, the category is null and no category filter
            // applies.
            String selectedCategory = wasteBtn.isSelected() ? "waste" :
                                      riskBtn.isSelected() ? "risk" :
                                      limitBtn.isSelected() ? "hygiene" : null;

            recList.getChildren().clear();

            List<FinOpsOptimizerService.FinOpsRecommendation> filtered = report.recommendations().stream()
                    .filter(r -> {
                        // Each non-null category keeps only one FindingKind; recommendations of
                        // any other kind appear only under a null category.
                        if (selectedCategory == null) return true;
                        if ("waste".equals(selectedCategory)) return r.kind() == FinOpsOptimizerService.FindingKind.OVERPROVISIONED_WASTE;
                        if ("risk".equals(selectedCategory)) return r.kind() == FinOpsOptimizerService.FindingKind.OUTAGE_RISK;
                        if ("hygiene".equals(selectedCategory)) return r.kind() == FinOpsOptimizerService.FindingKind.MISSING_LIMITS;
                        return true;
                    })
                    .filter(r -> q.isEmpty() ||
                                 r.name().toLowerCase().contains(q) ||
                                 r.namespace().toLowerCase().contains(q) ||
                                 r.container().toLowerCase().contains(q) ||
                                 r.rationale().toLowerCase().contains(q))
                    .toList();

            // An empty result, whether from the filters or from an empty report, shows one
            // centered placeholder instead of a blank list.
            if (filtered.isEmpty()) {
                VBox emptyBox = new VBox(8);
                emptyBox.setAlignment(Pos.CENTER);
                emptyBox.setPadding(new Insets(32));
                FontIcon icon = FontIcon.of(Feather.CHECK_CIRCLE, 28);
                icon.setIconColor(Color.web("#10b981"));
                Label emptyLbl = new Label("No optimization recommendations matching current filter");
                emptyLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: 700; -fx-text-fill: -color-muted;");
                emptyBox.getChildren().addAll(icon, emptyLbl);
                recList.getChildren().add(emptyBox);
            } else {
                // Cards follow the report's recommendation order, and every card gets the same
                // apply consumer.
                for (FinOpsOptimizerService.FinOpsRecommendation r : filtered) {
                    recList.getChildren().add(createGraphicRecommendationCard(r, onApplyPatch));
                }
            }
        };

        // The listener fires on every toggle change, including a deselect that leaves no pill
        // selected.
        categoryGroup.selectedToggleProperty().addListener((obs, oldT, newT) -> refreshList.run());
        // Every keystroke triggers a full rebuild of the list.
        searchField.textProperty().addListener((obs, oldText, newText) -> refreshList.run());

        // This first run fills the list before anything has been typed or clicked; the listeners
        // above only react to later changes.
        refreshList.run();

        ScrollPane scrollPane = new ScrollPane(recList);
        // Fit-to-width makes the cards take the viewport's width instead of sizing the scroll
        // content by their own preferred width.
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefHeight(380);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        // The scroll pane starts at 380 pixels high and takes any extra vertical space in the root
        // box.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        root.getChildren().addAll(topBanner, filterBar, scrollPane);
        return root;
    }

    private static ToggleButton createFilterPill(String text, boolean selected, ToggleGroup group) {
        ToggleButton btn = new ToggleButton(text);
        btn.setToggleGroup(group);
        // Selecting after joining the group makes this pill the group's selected toggle.
        btn.setSelected(selected);
        btn.getStyleClass().add("dialog-filter-pill");
        btn.setCursor(Cursor.HAND);
        btn.setFocusTraversable(false);
        return btn;
    }

    /**
     * Parses a monthly string such as "$1,234.50" by stripping "$" and commas, giving 1234.5, and
     * multiplying by 12 to get "Projected $14,814/yr". The separators come from the default
     * locale.
     */
    private static String calculateAnnualSavings(String monthly) {
        // Null, or a string not starting with "$" such as "€100", gives the zero projection
        // without parsing.
        if (monthly != null && monthly.startsWith("$")) {
            try {
                double val = Double.parseDouble(monthly.replace("$", "").replace(",", "").trim());
                return String.format("Projected $%,.0f/yr", val * 12);
            } catch (Exception e) {
                return "Projected $0/yr";
            }
        }
        return "Projected $0/yr";
    }

    /**
     * Builds a Markdown plan with a heading, score, savings and one numbered entry per
     * recommendation, then replaces the system clipboard content with it.
     */
    private static void exportFinOpsPlan(FinOpsOptimizerService.FinOpsReport report) {
        StringBuilder sb = new StringBuilder();
        sb.append("# JalveZo FinOps & Capacity Optimization Plan\n\n");
        sb.append("**Cluster Efficiency Score:** ").append(report.efficiencyScore()).append("/100\n");
        sb.append("**Estimated Monthly Savings:** ").append(report.estimatedTotalSavings())
          .append(" (").append(calculateAnnualSavings(report.estimatedTotalSavings())).append(")\n\n");
        sb.append("## Workload Recommendations (").append(report.recommendations().size()).append(")\n\n");

        int idx = 1;
        for (FinOpsOptimizerService.FinOpsRecommendation r : report.recommendations()) {
            // Post-increment numbers the entries 1, 2, 3 in report order.
            sb.append(idx++).append(". **[").append(r.kind().getLabel()).append("]** `")
              .append(r.namespace()).append("/").append(r.name()).append("` (")
              .append(r.container()).append(")\n");
            sb.append("   - **Savings:** ").append(r.estimatedMonthlySavings()).append("\n");
            sb.append("   - **Current:** CPU ").append(r.currentRequests()).append(" / Mem ").append(r.currentLimits()).append("\n");
            sb.append("   - **Target:**  CPU ").append(r.recommendedRequests()).append(" / Mem ").append(r.recommendedLimits()).append("\n");
            sb.append("   - **Patch:** `").append(r.remediationCommand()).append("`\n\n");
        }

        ClipboardContent cc = new ClipboardContent();
        cc.putString(sb.toString());
        // setContent replaces whatever the clipboard held before; the toast then confirms the
        // copy.
        Clipboard.getSystemClipboard().setContent(cc);
        Toast.show("FinOps plan copied to clipboard!");
    }

    /**
     * Draws a 76-pixel ring gauge on a Canvas with the percentage text stacked on top. Fixed min,
     * pref and max sizes stop the layout from stretching or shrinking it.
     */
    private static Node createCircularEfficiencyGauge(int score) {
        StackPane container = new StackPane();
        container.setPrefSize(76, 76);
        container.setMinSize(76, 76);
        container.setMaxSize(76, 76);

        Canvas canvas = new Canvas(76, 76);
        GraphicsContext gc = canvas.getGraphicsContext2D();

        double w = 76, h = 76;
        double cx = w / 2, cy = h / 2;
        // Radius 30 plus half of the 6.5 stroke reaches 33.25 from the center at 38, leaving about
        // 4.75 pixels of margin inside the canvas.
        double r = 30;
        double strokeW = 6.5;

        // Draw background ring
        gc.setLineWidth(strokeW);
        gc.setStroke(Color.web("#334155", 0.35));
        // The full 360-degree dim ring is drawn first so the colored arc paints over it.
        gc.strokeArc(cx - r, cy - r, r * 2, r * 2, 0, 360, ArcType.OPEN);

        // Progress ring color
        Color scoreColor = score >= 80 ? Color.web("#10b981") :
                           score >= 60 ? Color.web("#3b82f6") : Color.web("#f59e0b");
        gc.setStroke(scoreColor);
        // Example: a score of 75 gives 0.75 × 360 = 270 degrees and the blue color, since 75 is at
        // least 60 but below 80.
        double angle = (score / 100.0) * 360.0;
        // The arc starts at 90 degrees, which is 12 o'clock, and a negative extent draws
        // clockwise, so the progress fills clockwise from the top.
        gc.strokeArc(cx - r, cy - r, r * 2, r * 2, 90, -angle, ArcType.OPEN);

        VBox text = new VBox(0);
        text.setAlignment(Pos.CENTER);

        Label pctLbl = new Label(score + "%");
        pctLbl.setStyle("-fx-font-size: 15px; -fx-font-weight: 900; -fx-text-fill: -color-text;");

        Label effLbl = new Label("UTILIZED");
        effLbl.setStyle("-fx-font-size: 8px; -fx-font-weight: 800; -fx-text-fill: -color-muted;");

        text.getChildren().addAll(pctLbl, effLbl);

        // Canvas first and text second, so the label stacks on top of the ring.
        container.getChildren().addAll(canvas, text);
        return container;
    }

    /**
     * Builds a segmented strip with one colored segment for each category that has findings, in
     * the order waste, risk, missing limits.
     */
    private static Node createWasteProportionBar(FinOpsOptimizerService.FinOpsReport report) {
        HBox track = new HBox(3);
        track.setAlignment(Pos.CENTER_LEFT);
        track.getStyleClass().add("dialog-segmented-track");

        // Math.max(1, …) prevents division by zero. When all three counts are zero, every ratio is
        // 0 and the track stays empty.
        int total = Math.max(1, report.wasteCount() + report.riskCount() + report.hygieneCount());

        // Example: counts 3, 1 and 0 give a total of 4 and ratios 0.75, 0.25 and 0, so only the
        // waste and risk segments are added.
        double wasteRatio = (double) report.wasteCount() / total;
        double riskRatio = (double) report.riskCount() / total;
        double limitRatio = (double) report.hygieneCount() / total;

        addBarSegment(track, wasteRatio, "#f59e0b");
        addBarSegment(track, riskRatio, "#ef4444");
        addBarSegment(track, limitRatio, "#06b6d4");

        return track;
    }

    private static void addBarSegment(HBox track, double ratio, String color) {
        // A ratio at or below 0.001 adds no segment, so a category with no findings never shows a
        // sliver.
        if (ratio <= 0.001) return;
        Region seg = new Region();
        seg.setStyle("-fx-background-color: " + color + "; -fx-background-radius: 2;");
        seg.setMaxWidth(Double.MAX_VALUE);
        // Every added segment takes a preferred width equal to its share of the track.
        seg.setMinWidth(0);
        seg.prefWidthProperty().bind(track.widthProperty().multiply(ratio));
        HBox.setHgrow(seg, Priority.NEVER);
        track.getChildren().add(seg);
    }

    /**
     * Foreground and background colors are written straight into inline CSS, so the callers must
     * pass valid CSS color values.
     */
    private static HBox createStatusChip(String text, String fg, String bg) {
        HBox chip = new HBox();
        chip.setAlignment(Pos.CENTER);
        chip.setStyle("-fx-background-color: " + bg + "; " +
                      "-fx-background-radius: 6; " +
                      "-fx-padding: 3 8;");

        Label l = new Label(text);
        l.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: " + fg + ";");
        chip.getChildren().add(l);
        return chip;
    }

    /**
     * Builds one card with a header row (kind, workload, container, savings, copy and apply
     * buttons), a two-column comparison grid and a rationale line. Only the Apply path calls
     * onApplyPatch.
     */
    private static Node createGraphicRecommendationCard(FinOpsOptimizerService.FinOpsRecommendation rec, Consumer<String> onApplyPatch) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(10, 14, 10, 14));
        card.getStyleClass().add("cockpit-top-pod-item");
        card.setCursor(Cursor.DEFAULT);

        // Top row: Kind badge, Workload Title, Savings Badge, and Action Buttons
        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);

        Label kindBadge = new Label(rec.kind().getLabel().toUpperCase());
        kindBadge.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-padding: 1 6; " +
                           "-fx-background-radius: 4; -fx-text-fill: white; -fx-background-color: " + rec.kind().getColor() + ";");

        Label resLabel = new Label(rec.namespace() + " / " + rec.name());
        resLabel.setStyle("-fx-font-weight: 800; -fx-font-size: 12px; -fx-font-family: monospace, 'JetBrains Mono'; -fx-text-fill: -color-text;");
        // Capping the width at 220 makes long namespace/name pairs shorten within the label rather
        // than push the buttons out of the row.
        resLabel.setMaxWidth(220);

        Label cName = new Label("(" + rec.container() + ")");
        cName.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label savingsBadge = new Label("Save " + rec.estimatedMonthlySavings());
        savingsBadge.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #10b981; " +
                              "-fx-background-color: rgba(16, 185, 129, 0.12); -fx-padding: 2 8; -fx-background-radius: 6;");

        Button copyBtn = new Button();
        FontIcon cpIcon = FontIcon.of(Feather.COPY, 12);
        cpIcon.setMouseTransparent(true);
        copyBtn.setGraphic(cpIcon);
        copyBtn.setStyle("-fx-padding: 4 8; -fx-background-radius: 6;");
        copyBtn.setCursor(Cursor.HAND);
        copyBtn.setFocusTraversable(false);
        TooltipSupport.install(copyBtn, "Copy patch command:\n" + rec.remediationCommand());
        // Copy puts only the raw remediation command on the clipboard, replacing its content, and
        // never calls the apply consumer.
        copyBtn.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(rec.remediationCommand());
            Clipboard.getSystemClipboard().setContent(cc);
            Toast.show("Patch command copied to clipboard");
        });

        Button applyBtn = new Button("Apply");
        FontIcon chkIcon = FontIcon.of(Feather.CHECK, 11);
        chkIcon.setMouseTransparent(true);
        applyBtn.setGraphic(chkIcon);
        applyBtn.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-padding: 4 10; -fx-background-radius: 6; -fx-background-color: #0284c7; -fx-text-fill: white;");
        applyBtn.setCursor(Cursor.HAND);
        applyBtn.setFocusTraversable(false);
        TooltipSupport.install(applyBtn, "Apply patch via terminal:\n" + rec.remediationCommand());
        applyBtn.setOnAction(e -> {
            // The owning stage is looked up when the button is clicked, not when the card is
            // built, because the card has no scene until it is shown. A window that is not a Stage
            // yields null.
            Stage parentStage = (applyBtn.getScene() != null && applyBtn.getScene().getWindow() instanceof Stage s) ? s : null;
            ConfirmDialog.showActionConfirmation(
                "Confirm Capacity Optimization Patch",
                "FINOPS WORKLOAD RIGHTSIZING",
                "You are about to apply optimized resource limits & requests to this workload.",
                List.of(
                    new ConfirmDialog.ActionDetail("Target Workload", rec.namespace() + " / " + rec.name() + " (" + rec.container() + ")"),
                    new ConfirmDialog.ActionDetail("Optimization Category", rec.kind().getLabel()),
                    new ConfirmDialog.ActionDetail("Current Allocation", "CPU: " + rec.currentRequests() + " • Mem: " + rec.currentLimits()),
                    new ConfirmDialog.ActionDetail("Recommended Allocation", "CPU: " + rec.recommendedRequests() + " • Mem: " + rec.recommendedLimits()),
                    new ConfirmDialog.ActionDetail("Estimated Monthly Savings", rec.estimatedMonthlySavings()),
                    new ConfirmDialog.ActionDetail("Remediation Command", rec.remediationCommand())
                ),
                "Applying new resource specifications will trigger a rolling pod restart so Kubernetes can re-schedule pods with updated CPU/memory values.",
                "Apply Optimization Now",
                false,
                confirmed -> {
                    // Boolean.TRUE.equals treats null and false alike as a cancel, so nothing is
                    // closed or applied unless the user confirms.
                    if (Boolean.TRUE.equals(confirmed)) {
                        // The parent stage is closed before the command is passed on; when the
                        // consumer is the constructor's wrapper, it closes the same stage again.
                        if (parentStage != null) parentStage.close();
                        if (onApplyPatch != null) {
                            onApplyPatch.accept(rec.remediationCommand());
                        }
                    }
                }
            );
        });

        header.getChildren().addAll(kindBadge, resLabel, cName, spacer, savingsBadge, copyBtn, applyBtn);

        // Middle row: Gauge-style graphic visual comparison of Current vs Recommended
        GridPane comparisonGrid = new GridPane();
        comparisonGrid.setHgap(16);
        comparisonGrid.setVgap(6);
        comparisonGrid.setPadding(new Insets(2, 0, 2, 0));

        javafx.scene.layout.ColumnConstraints col1 = new javafx.scene.layout.ColumnConstraints();
        // Two 50-percent columns split the row evenly between the CPU and memory bars whatever
        // their label widths.
        col1.setPercentWidth(50);
        javafx.scene.layout.ColumnConstraints col2 = new javafx.scene.layout.ColumnConstraints();
        col2.setPercentWidth(50);
        comparisonGrid.getColumnConstraints().addAll(col1, col2);

        // CPU uses the request values and memory uses the limit values, each in its own accent
        // color.
        comparisonGrid.add(createResourceComparisonBar("CPU REQUESTS", rec.currentRequests(), rec.recommendedRequests(), "#0284c7"), 0, 0);
        comparisonGrid.add(createResourceComparisonBar("MEMORY LIMITS", rec.currentLimits(), rec.recommendedLimits(), "#8b5cf6"), 1, 0);

        // Rationale row
        HBox rationaleBox = new HBox(6);
        rationaleBox.setAlignment(Pos.CENTER_LEFT);
        Label ratIcon = new Label("💡");
        ratIcon.setStyle("-fx-font-size: 11px;");
        Label ratText = new Label(rec.rationale());
        ratText.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-muted; -fx-font-weight: 500;");
        // Wrapping plus ALWAYS grow lets a long rationale run onto several lines inside the card
        // instead of widening it.
        ratText.setWrapText(true);
        HBox.setHgrow(ratText, Priority.ALWAYS);
        rationaleBox.getChildren().addAll(ratIcon, ratText);

        card.getChildren().addAll(header, comparisonGrid, rationaleBox);

        // The tooltip covers the whole card and repeats the workload, rationale and patch for
        // hovering over any part of it.
        TooltipSupport.install(card, "Workload: " + rec.namespace() + "/" + rec.name() +
                                     "\nRationale: " + rec.rationale() +
                                     "\nPatch: " + rec.remediationCommand());
        return card;
    }

    /**
     * Shows the label and a "current → recommended" text in the accent color above a two-part
     * track. The numbers appear only in the text; the segments are colored regions with no size
     * taken from the values.
     */
    private static Node createResourceComparisonBar(String label, String currentVal, String recVal, String accentColor) {
        VBox box = new VBox(2);
        HBox topRow = new HBox(6);
        topRow.setAlignment(Pos.CENTER_LEFT);

        Label l = new Label(label);
        l.setStyle("-fx-font-size: 9px; -fx-font-weight: 800; -fx-text-fill: -color-muted;");

        Region sp = new Region();
        HBox.setHgrow(sp, Priority.ALWAYS);

        Label valuesLbl = new Label(currentVal + " → " + recVal);
        valuesLbl.setStyle("-fx-font-size: 10px; -fx-font-family: monospace, 'JetBrains Mono'; -fx-font-weight: 700; -fx-text-fill: " + accentColor + ";");

        topRow.getChildren().addAll(l, sp, valuesLbl);

        HBox track = new HBox(2);
        track.getStyleClass().add("dialog-segmented-track");

        // Current and recommended segments
        Region curSegment = new Region();
        curSegment.setStyle("-fx-background-color: rgba(148, 163, 184, 0.4); -fx-background-radius: 2;");
        // Both segments get ALWAYS grow priority, so they share the track's width under the same
        // HBox grow rules.
        HBox.setHgrow(curSegment, Priority.ALWAYS);

        Region recSegment = new Region();
        recSegment.setStyle("-fx-background-color: " + accentColor + "; -fx-background-radius: 2;");
        HBox.setHgrow(recSegment, Priority.ALWAYS);

        track.getChildren().addAll(curSegment, recSegment);

        box.getChildren().addAll(topRow, track);
        return box;
    }

    /**
     * Delegates to AppDialogSupport so this borderless stage can be moved by dragging the node
     * given here.
     */
    private static void setupWindowDrag(Node dragNode, Stage stage) {
        AppDialogSupport.installWindowDrag(dragNode, stage);
    }
}
