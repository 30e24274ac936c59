/*
 * Shows a cluster audit report in an undecorated, transparent window and lets the user act on each
 * finding. The static show method creates the stage and scene, adds stylesheets and theme classes,
 * and wires Escape to close. The constructor places a header, a content area and a footer around
 * one report. buildContent builds a summary card, severity filter pills and a search box, then
 * fills a scrolling list of finding cards. A shared refresh routine rebuilds that list whenever
 * the selected pill or the search text changes, and each card's Auto-Fix button sends its command
 * through one callback after the user confirms.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.ai.ClusterDoctorAuditService;
import com.jalvezo.studio.view.util.ResponsiveSizing;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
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
 * Dialog presenting an AI Cluster Doctor audit report: a circular health gauge,
 * a segmented severity bar, severity filters and one card per finding with
 * copy and auto-fix actions for its remediation command.
 */
public class ClusterDoctorDialog extends BorderPane {

    /**
     * Shows the Cluster Doctor audit dialog in its own transparent stage.
     *
     * @param report the audit report to display
     * @param onRunCommand optional callback receiving a remediation command to run;
     *                     when null the command is run through {@link ActionExecutionDialog}
     */
    public static void show(ClusterDoctorAuditService.AuditReport report, java.util.function.Consumer<String> onRunCommand) {
        // The stage is undecorated, so the header close button, the footer Close button, the
        // Escape handler and the drag hook installed on the header are the only ways to close or
        // move it.
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setTitle("AI Cluster Doctor");

        // The owner is whichever window AppDialogSupport reports as active, and it is handed to
        // prepareStage before sizing and content are set.
        Window owner = AppDialogSupport.activeWindow();
        AppDialogSupport.prepareStage(stage, owner);

        ResponsiveSizing.configureStage(stage, 860, 680, 680, 520);

        // The dialog keeps a reference to the stage so its header, footer and Auto-Fix path can
        // close the window themselves.
        ClusterDoctorDialog dialog = new ClusterDoctorDialog(report, onRunCommand, stage);

        Scene scene = new Scene(dialog);
        // A transparent scene fill goes with the transparent stage style, so nothing is painted
        // outside the dialog's own styled background.
        scene.setFill(Color.TRANSPARENT);
        applyStyles(scene);

        // Escape anywhere in the scene closes the stage and runs no command.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        });

        // The scene root is this same dialog, so the checks below read the dialog's style classes
        // and add to them. Each class is added only when absent, so nothing is listed twice.
        AppDialogSupport.syncTheme(dialog);
        if (dialog.getStyleClass().contains("dark") || dialog.getStyleClass().contains("dark-theme")) {
            if (!scene.getRoot().getStyleClass().contains("root")) scene.getRoot().getStyleClass().add("root");
            if (!scene.getRoot().getStyleClass().contains("dark")) scene.getRoot().getStyleClass().add("dark");
            if (!scene.getRoot().getStyleClass().contains("dark-theme")) scene.getRoot().getStyleClass().add("dark-theme");
        }

        // The scene is attached only after its stylesheets and theme classes are in place, so the
        // first frame shown already uses them.
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Adds each of the three classpath stylesheets that exists. Missing resources are skipped, and
     * a stylesheet already on the scene is not added again, so a second call leaves one copy of
     * each.
     */
    private static void applyStyles(Scene scene) {
        for (String path : List.of("/app.css", "/css/theme.css", "/css/TableStyles.css")) {
            java.net.URL res = ClusterDoctorDialog.class.getResource(path);
            if (res != null && !scene.getStylesheets().contains(res.toExternalForm())) {
                scene.getStylesheets().add(res.toExternalForm());
            }
        }
    }

    /**
     * Builds the three regions from one report. The run callback given to the content closes this
     * stage first, then passes the command to onRunCommand, or to ActionExecutionDialog when
     * onRunCommand is null.
     */
    public ClusterDoctorDialog(ClusterDoctorAuditService.AuditReport report,
                               java.util.function.Consumer<String> onRunCommand,
                               Stage stage) {
        getStyleClass().add("cluster-doctor-dialog");
        setPadding(new Insets(18));

        AppDialogSupport.syncTheme(this);

        setTop(buildHeader(stage, report));
        // Every confirmed Auto-Fix in the list ends here, so closing the stage and choosing where
        // the command goes happen in one place.
        setCenter(buildContent(report, cmd -> {
            stage.close();
            if (onRunCommand != null) {
                onRunCommand.accept(cmd);
            } else {
                ActionExecutionDialog.execute("Cluster Remediation Auto-Fix", "AUTOMATED REMEDIATION", cmd, null);
            }
        }));
        setBottom(buildFooter(stage, report));
    }

    /**
     * Header row: icon, title, grade badge, a growing spacer that pushes the export and close
     * buttons to the right edge, and the window drag hook.
     */
    private static Node buildHeader(Stage stage, ClusterDoctorAuditService.AuditReport report) {
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 14, 0));
        header.setStyle("-fx-cursor: move;");

        FontIcon doctorIcon = FontIcon.of(Feather.ACTIVITY, 22);
        doctorIcon.setIconColor(Color.web("#38bdf8"));
        doctorIcon.setMouseTransparent(true);

        Label title = new Label("AI Cluster Doctor");
        title.setStyle("-fx-font-size: 17px; -fx-font-weight: 800; -fx-text-fill: -color-text;");

        Label gradeBadge = new Label("Grade " + report.grade() + " • Score " + report.score() + "%");
        gradeBadge.setMinWidth(Region.USE_PREF_SIZE);
        // The badge colour has three score bands: 80 and above, 60 to 79, and below 60. For
        // example, a score of 72 takes the middle band. The gauge arc uses the same cut-offs.
        String gradeColor = report.score() >= 80 ? "#10b981" : (report.score() >= 60 ? "#f59e0b" : "#ef4444");
        gradeBadge.setStyle("-fx-background-color: rgba(56, 189, 248, 0.12); -fx-text-fill: " + gradeColor + "; -fx-font-weight: 800; -fx-font-size: 11px; -fx-padding: 3 8; -fx-background-radius: 6;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button exportBtn = new Button("Export Audit");
        exportBtn.setMinWidth(Region.USE_PREF_SIZE);
        FontIcon shareIcon = FontIcon.of(Feather.SHARE_2, 11);
        shareIcon.setMouseTransparent(true);
        exportBtn.setGraphic(shareIcon);
        exportBtn.getStyleClass().add("dialog-action-btn");
        exportBtn.setCursor(javafx.scene.Cursor.HAND);
        exportBtn.setFocusTraversable(false);
        TooltipSupport.install(exportBtn, "Export complete audit report to clipboard (Markdown)");
        // Export copies the whole report, whatever filter is active in the list.
        exportBtn.setOnAction(e -> exportAuditReport(report));

        Button closeBtn = new Button();
        FontIcon closeIcon = FontIcon.of(Feather.X, 14);
        closeIcon.setIconColor(Color.web("#94a3b8"));
        closeBtn.setGraphic(closeIcon);
        closeBtn.setStyle("-fx-background-color: transparent; -fx-padding: 3 8; -fx-background-radius: 6; -fx-cursor: hand;");
        // setStyle replaces the whole inline style, so each hover handler restates padding, radius
        // and cursor along with the background it changes, and the exit handler restores the
        // resting style exactly.
        closeBtn.setOnMouseEntered(e -> {
            closeBtn.setStyle("-fx-background-color: rgba(239, 68, 68, 0.15); -fx-padding: 3 8; -fx-background-radius: 6; -fx-cursor: hand;");
            closeIcon.setIconColor(Color.web("#ef4444"));
        });
        closeBtn.setOnMouseExited(e -> {
            closeBtn.setStyle("-fx-background-color: transparent; -fx-padding: 3 8; -fx-background-radius: 6; -fx-cursor: hand;");
            closeIcon.setIconColor(Color.web("#94a3b8"));
        });
        closeBtn.setOnAction(e -> stage.close());

        header.getChildren().addAll(doctorIcon, title, gradeBadge, spacer, exportBtn, closeBtn);
        // Dragging the header moves the undecorated window; the header's move cursor signals this.
        setupWindowDrag(header, stage);
        return header;
    }

    /**
     * Footer counts come straight from the report's own counters and the size of its findings
     * list; they are not recounted from the findings.
     */
    private static Node buildFooter(Stage stage, ClusterDoctorAuditService.AuditReport report) {
        HBox footer = new HBox(12);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(12, 0, 0, 0));

        Label countLbl = new Label("Total Findings: " + report.findings().size() + " (" + report.criticalCount() + " Critical, " + report.warningCount() + " Warning, " + report.infoCount() + " Info)");
        countLbl.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-text-fill: -color-muted;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button closeBtn = new Button("Close");
        closeBtn.getStyleClass().setAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        closeBtn.setCursor(javafx.scene.Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        closeBtn.setOnAction(e -> stage.close());

        footer.getChildren().addAll(countLbl, spacer, closeBtn);
        return footer;
    }

    /**
     * Public so the same content can be hosted outside this dialog. The consumer is passed to
     * every finding card. When it is null, a confirmed Auto-Fix closes the card's window and runs
     * nothing.
     */
    public static VBox buildContent(ClusterDoctorAuditService.AuditReport report, java.util.function.Consumer<String> onRunCommand) {
        VBox root = new VBox(12);
        root.setPrefWidth(ResponsiveSizing.width(780, 480, 820));
        root.setPadding(new Insets(0));

        // 1. Cluster health card
        HBox cockpit = new HBox(16);
        cockpit.setAlignment(Pos.CENTER_LEFT);
        cockpit.getStyleClass().add("dialog-gauge-card");

        // Left: circular score gauge
        Node radialGauge = createCircularHealthGauge(report.score(), report.grade());

        // Center-Left: Summary text with segmented proportion bars
        VBox scoreInfo = new VBox(3);
        scoreInfo.setAlignment(Pos.CENTER_LEFT);
        Label scoreTitle = new Label("CLUSTER HEALTH INDEX");
        scoreTitle.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");

        // The heading uses its own cut-offs of 85, 70 and 55, separate from the 80/60 bands of the
        // badge and gauge. For example, a score of 82 gets the top badge colour but the "Good"
        // heading, and 58 gets "Attention".
        String statusSummary = report.score() >= 85 ? "Optimal Fleet Reliability" : (report.score() >= 70 ? "Good • Minor Hygiene Improvements" : (report.score() >= 55 ? "Attention • Security Risks Detected" : "Critical Issues Requiring Remediation"));
        Label statusHeading = new Label(statusSummary);
        statusHeading.setStyle("-fx-font-size: 14px; -fx-font-weight: 800; -fx-text-fill: -color-text;");

        Node severityBar = createSeverityProportionBar(report);
        scoreInfo.getChildren().addAll(scoreTitle, statusHeading, severityBar);
        HBox.setHgrow(scoreInfo, Priority.ALWAYS);

        // Right: severity indicator chips
        VBox severityChips = new VBox(6);
        severityChips.setAlignment(Pos.CENTER_RIGHT);
        
        // Chip text is the report's count followed by a short severity word. For example, 3
        // critical findings give "3 Crit".
        HBox critChip = createSeverityChip(report.criticalCount() + " Crit", "#ef4444", "rgba(239, 68, 68, 0.15)");
        HBox warnChip = createSeverityChip(report.warningCount() + " Warn", "#f59e0b", "rgba(245, 158, 11, 0.15)");
        HBox infoChip = createSeverityChip(report.infoCount() + " Info", "#06b6d4", "rgba(6, 182, 212, 0.15)");
        
        HBox chipsRow = new HBox(6, critChip, warnChip, infoChip);
        chipsRow.setAlignment(Pos.CENTER_RIGHT);
        
        Label categoryBreakdown = new Label("Security • Reliability • Governance");
        categoryBreakdown.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted; -fx-font-weight: 600;");
        severityChips.getChildren().addAll(chipsRow, categoryBreakdown);

        cockpit.getChildren().addAll(radialGauge, scoreInfo, severityChips);

        // 2. Filter Sub-header bar
        HBox filterBar = new HBox(8);
        filterBar.setAlignment(Pos.CENTER_LEFT);

        ToggleGroup filterGroup = new ToggleGroup();
        // The All pill starts selected. All four pills share one ToggleGroup, so at most one can
        // be selected at a time. Clicking the selected pill again can leave none selected, and
        // refreshList treats that the same as All.
        ToggleButton allBtn = createFilterPill("All (" + report.findings().size() + ")", true, filterGroup);
        ToggleButton critBtn = createFilterPill("Critical (" + report.criticalCount() + ")", false, filterGroup);
        ToggleButton warnBtn = createFilterPill("Warning (" + report.warningCount() + ")", false, filterGroup);
        ToggleButton infoBtn = createFilterPill("Info (" + report.infoCount() + ")", false, filterGroup);
        
        HBox filterPills = new HBox(5, allBtn, critBtn, warnBtn, infoBtn);
        filterPills.setAlignment(Pos.CENTER_LEFT);

        TextField searchField = new TextField();
        searchField.setPromptText("Filter findings by resource, category, or rule...");
        searchField.getStyleClass().add("jalvezo-dialog-input");
        searchField.setPrefWidth(220);
        HBox.setHgrow(searchField, Priority.ALWAYS);

        filterBar.getChildren().addAll(filterPills, searchField);

        // 3. Findings Container with Custom Graphic Cards
        VBox findingsContainer = new VBox(8);
        findingsContainer.setFillWidth(true);

        // Rebuilds the list from scratch on every call. It reads the pill and search state, clears
        // the container, and keeps findings that pass the severity filter and then the text
        // filter. For example, with Warning selected and query "ns", only WARNING findings whose
        // resource, message or category contains "ns" in any case are shown.
        Runnable refreshList = () -> {
            // Null text counts as empty. The query is trimmed and lowercased, so matching ignores
            // surrounding spaces and letter case.
            String q = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase();
            // Pills are checked in the order Critical, Warning, Info. When none of the three is
            // selected, the result is null, which disables the severity filter.
            ClusterDoctorAuditService.Severity selectedSev = critBtn.isSelected() ? ClusterDoctorAuditService.Severity.CRITICAL :
                    (warnBtn.isSelected() ? ClusterDoctorAuditService.Severity.WARNING :
                            (infoBtn.isSelected() ? ClusterDoctorAuditService.Severity.INFO : null));

            findingsContainer.getChildren().clear();

            // Only resource, message and category are searched; the remediation command text is
            // not matched.
            List<ClusterDoctorAuditService.Finding> filtered = report.findings().stream()
                    .filter(f -> selectedSev == null || f.severity() == selectedSev)
                    .filter(f -> q.isEmpty() ||
                            f.resource().toLowerCase().contains(q) ||
                            f.message().toLowerCase().contains(q) ||
                            f.category().toLowerCase().contains(q))
                    .toList();

            // The empty-state message tells apart a report with no findings at all from a filter
            // that hides every finding.
            if (filtered.isEmpty()) {
                VBox emptyBox = new VBox(8);
                emptyBox.setAlignment(Pos.CENTER);
                emptyBox.setPadding(new Insets(32));
                FontIcon icon = FontIcon.of(Feather.CHECK_CIRCLE, 28);
                icon.setIconColor(Color.web("#10b981"));
                Label emptyLbl = new Label(report.findings().isEmpty() ? "Zero Anomalies Detected" : "No findings match the current filter");
                emptyLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: 700; -fx-text-fill: -color-muted;");
                emptyBox.getChildren().addAll(icon, emptyLbl);
                findingsContainer.getChildren().add(emptyBox);
            } else {
                for (ClusterDoctorAuditService.Finding f : filtered) {
                    findingsContainer.getChildren().add(createGraphicFindingCard(f, onRunCommand));
                }
            }
        };

        // Both listeners call the same routine, so changing a pill or typing a character gives a
        // full rebuild. The direct call after them fills the list once, so the dialog opens
        // showing every finding.
        filterGroup.selectedToggleProperty().addListener((obs, oldT, newT) -> refreshList.run());
        searchField.textProperty().addListener((obs, oldText, newText) -> refreshList.run());
        refreshList.run();

        // Only the findings list scrolls; the health card and filter bar stay fixed above it, and
        // Vgrow gives the scroll pane any extra height.
        javafx.scene.control.ScrollPane scrollPane = new javafx.scene.control.ScrollPane(findingsContainer);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefHeight(380);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        root.getChildren().addAll(cockpit, filterBar, scrollPane);
        return root;
    }

    /**
     * Creates a pill in the shared group with the given starting selection. It is not
     * focus-traversable, so keyboard focus does not land on it.
     */
    private static ToggleButton createFilterPill(String text, boolean selected, ToggleGroup group) {
        ToggleButton btn = new ToggleButton(text);
        btn.setToggleGroup(group);
        btn.setSelected(selected);
        btn.getStyleClass().add("dialog-filter-pill");
        btn.setCursor(javafx.scene.Cursor.HAND);
        btn.setFocusTraversable(false);
        return btn;
    }

    /**
     * Builds Markdown text: a title, grade and score, summary, severity breakdown, then findings
     * numbered from 1, each with severity, resource, category, issue and the remediation command
     * in backticks. The text replaces the system clipboard contents and a toast confirms it;
     * nothing is written to disk.
     */
    private static void exportAuditReport(ClusterDoctorAuditService.AuditReport report) {
        StringBuilder sb = new StringBuilder();
        sb.append("# JalveZo AI Cluster Doctor — Audit Report\n\n");
        sb.append("**Grade:** ").append(report.grade()).append(" (Score: ").append(report.score()).append("%)\n");
        sb.append("**Summary:** ").append(report.summary()).append("\n");
        sb.append("**Breakdown:** ").append(report.criticalCount()).append(" Critical | ")
          .append(report.warningCount()).append(" Warning | ").append(report.infoCount()).append(" Info\n\n");
        sb.append("## Actionable Findings (").append(report.findings().size()).append(")\n\n");

        int idx = 1;
        for (ClusterDoctorAuditService.Finding f : report.findings()) {
            sb.append(idx++).append(". **[").append(f.severity().name()).append("]** `").append(f.resource()).append("` — ").append(f.category()).append("\n");
            sb.append("   - **Issue:** ").append(f.message()).append("\n");
            sb.append("   - **Remediation:** `").append(f.remediationCommand()).append("`\n\n");
        }

        javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
        cc.putString(sb.toString());
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
        Toast.show("Audit report copied to clipboard!");
    }

    // ─── Visual Components ───────────────────────────────────────────────────

    private static Node createCircularHealthGauge(int score, String grade) {
        // Minimum, preferred and maximum size are all fixed at 76, so the header row can neither
        // stretch nor squeeze the gauge.
        StackPane container = new StackPane();
        container.setPrefSize(76, 76);
        container.setMinSize(76, 76);
        container.setMaxSize(76, 76);

        Canvas canvas = new Canvas(76, 76);
        GraphicsContext gc = canvas.getGraphicsContext2D();

        double w = 76, h = 76;
        double cx = w / 2, cy = h / 2;
        // With radius 30 and stroke 6.5, the ring's outer edge lies 30 + 3.25 = 33.25 from the
        // centre, inside the canvas's half-width of 38, so the stroke is not clipped.
        double r = 30;
        double strokeW = 6.5;

        gc.setLineWidth(strokeW);
        gc.setStroke(Color.web("#334155", 0.35));
        // The full 360-degree track is drawn first, and the coloured score arc is painted over it.
        gc.strokeArc(cx - r, cy - r, r * 2, r * 2, 0, 360, ArcType.OPEN);

        Color scoreColor = score >= 80 ? Color.web("#10b981") : (score >= 60 ? Color.web("#f59e0b") : Color.web("#ef4444"));
        gc.setStroke(scoreColor);
        // The sweep is linear in the score; for example, 75 gives 270 degrees. Starting at 90
        // degrees (the top) with a negative extent makes the arc grow clockwise from the twelve
        // o'clock position.
        double angle = (score / 100.0) * 360.0;
        gc.strokeArc(cx - r, cy - r, r * 2, r * 2, 90, -angle, ArcType.OPEN);

        // The StackPane centres the grade and percentage labels over the ring.
        VBox text = new VBox(0);
        text.setAlignment(Pos.CENTER);
        Label gradeLbl = new Label(grade);
        gradeLbl.setStyle("-fx-font-size: 15px; -fx-font-weight: 900; -fx-text-fill: -color-text;");
        Label pctLbl = new Label(score + "%");
        pctLbl.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: -color-muted;");
        text.getChildren().addAll(gradeLbl, pctLbl);

        container.getChildren().addAll(canvas, text);
        return container;
    }

    /**
     * A total of zero returns early with one full-width segment, so the ratios below never divide
     * by zero.
     */
    private static Node createSeverityProportionBar(ClusterDoctorAuditService.AuditReport report) {
        HBox track = new HBox(3);
        track.setAlignment(Pos.CENTER_LEFT);
        track.getStyleClass().add("dialog-segmented-track");

        int total = report.findings().size();
        if (total == 0) {
            Region r = new Region();
            r.setStyle("-fx-background-color: #10b981; -fx-background-radius: 4;");
            r.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(r, Priority.ALWAYS);
            track.getChildren().add(r);
            return track;
        }

        // Ratios are the report counters divided by the size of the findings list; for example, 2
        // critical out of 8 findings gives 0.25.
        double critRatio = (double) report.criticalCount() / total;
        double warnRatio = (double) report.warningCount() / total;
        double infoRatio = (double) report.infoCount() / total;

        // Segments are added left to right in the order critical, warning, info.
        addBarSegment(track, critRatio, "#ef4444");
        addBarSegment(track, warnRatio, "#f59e0b");
        addBarSegment(track, infoRatio, "#06b6d4");

        return track;
    }

    private static void addBarSegment(HBox track, double ratio, String color) {
        // A share of 0.001 or less adds no segment, so a severity with a zero count never appears.
        // Every segment that is added takes a preferred width equal to its share of the track.
        if (ratio <= 0.001) return;
        Region seg = new Region();
        seg.setStyle("-fx-background-color: " + color + "; -fx-background-radius: 2;");
        seg.setMaxWidth(Double.MAX_VALUE);
        seg.setMinWidth(0);
        seg.prefWidthProperty().bind(track.widthProperty().multiply(ratio));
        HBox.setHgrow(seg, Priority.NEVER);
        track.getChildren().add(seg);
    }

    /**
     * The chip background and text colours come from the caller as CSS colour strings and are
     * placed inline in the styles.
     */
    private static HBox createSeverityChip(String label, String fg, String bg) {
        HBox chip = new HBox(4);
        chip.setAlignment(Pos.CENTER);
        chip.setStyle("-fx-background-color: " + bg + "; -fx-background-radius: 6; -fx-padding: 3 8;");
        Label l = new Label(label);
        l.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: " + fg + ";");
        chip.getChildren().add(l);
        return chip;
    }

    /**
     * Builds one finding row: a severity icon, a text column with badges, the message and the
     * command, and copy and Auto-Fix buttons. The Auto-Fix result goes to onRunCommand only after
     * confirmation.
     */
    private static Node createGraphicFindingCard(ClusterDoctorAuditService.Finding f, java.util.function.Consumer<String> onRunCommand) {
        HBox card = new HBox(12);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(10, 14, 10, 14));
        card.getStyleClass().add("cockpit-top-pod-item");
        card.setCursor(javafx.scene.Cursor.DEFAULT);

        // Any severity other than CRITICAL or WARNING gets the info icon, and the colour choice
        // below falls through the same way.
        Feather iconKind = f.severity() == ClusterDoctorAuditService.Severity.CRITICAL ? Feather.ALERT_OCTAGON :
                (f.severity() == ClusterDoctorAuditService.Severity.WARNING ? Feather.ALERT_TRIANGLE : Feather.INFO);

        String iconColor = f.severity() == ClusterDoctorAuditService.Severity.CRITICAL ? "#ef4444" :
                (f.severity() == ClusterDoctorAuditService.Severity.WARNING ? "#f59e0b" : "#06b6d4");

        FontIcon sevIcon = FontIcon.of(iconKind, 16);
        sevIcon.setIconColor(Color.web(iconColor));
        sevIcon.setMouseTransparent(true);

        // Text details column
        VBox textCol = new VBox(4);
        textCol.setAlignment(Pos.CENTER_LEFT);

        HBox topMeta = new HBox(8);
        topMeta.setAlignment(Pos.CENTER_LEFT);
        Label sevBadge = new Label(f.severity().name());
        sevBadge.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-padding: 1 6; -fx-background-radius: 4; -fx-text-fill: white; -fx-background-color: " + iconColor + ";");

        Label resBadge = new Label(f.resource());
        resBadge.setStyle("-fx-font-size: 11px; -fx-font-family: monospace, 'JetBrains Mono'; -fx-font-weight: 700; -fx-text-fill: #38bdf8;");

        Label catBadge = new Label("• " + f.category());
        catBadge.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted; -fx-font-weight: 600;");

        topMeta.getChildren().addAll(sevBadge, resBadge, catBadge);

        Label messageLbl = new Label(f.message());
        messageLbl.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 600; -fx-text-fill: -color-text;");
        // Wrapping lets long messages grow the card in height instead of widening the list.
        messageLbl.setWrapText(true);

        // Remediation CLI box inside text col
        HBox cmdBox = new HBox(6);
        cmdBox.setAlignment(Pos.CENTER_LEFT);
        cmdBox.setStyle("-fx-background-color: rgba(56, 189, 248, 0.08); -fx-border-color: rgba(56, 189, 248, 0.25); -fx-border-width: 1; -fx-border-radius: 4; -fx-background-radius: 4; -fx-padding: 2 8;");
        
        Label cmdPrefix = new Label("$");
        cmdPrefix.setStyle("-fx-font-family: monospace; -fx-font-size: 10.5px; -fx-font-weight: 800; -fx-text-fill: -color-muted;");
        
        Label cmdText = new Label(f.remediationCommand());
        cmdText.setStyle("-fx-font-family: 'JetBrains Mono', 'Fira Code', monospace; -fx-font-size: 10.5px; -fx-font-weight: 700; -fx-text-fill: #0284c7;");
        // The command label is capped at 380 wide, so a longer command is cut off on screen. The
        // full text still appears in the copy tooltip and the card tooltip, and is placed on the
        // clipboard.
        cmdText.setMaxWidth(380);
        
        cmdBox.getChildren().addAll(cmdPrefix, cmdText);

        textCol.getChildren().addAll(topMeta, messageLbl, cmdBox);
        HBox.setHgrow(textCol, Priority.ALWAYS);

        // Action Buttons box
        HBox actionBox = new HBox(6);
        actionBox.setAlignment(Pos.CENTER_RIGHT);

        Button copyBtn = new Button();
        FontIcon cpIcon = FontIcon.of(Feather.COPY, 12);
        cpIcon.setMouseTransparent(true);
        copyBtn.setGraphic(cpIcon);
        copyBtn.setStyle("-fx-padding: 5 8; -fx-background-radius: 6;");
        copyBtn.setCursor(javafx.scene.Cursor.HAND);
        copyBtn.setFocusTraversable(false);
        TooltipSupport.install(copyBtn, "Copy remediation command:\n" + f.remediationCommand());
        // Copying puts only the command text on the clipboard and never runs it.
        copyBtn.setOnAction(e -> {
            javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
            cc.putString(f.remediationCommand());
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
            Toast.show("Command copied to clipboard");
        });

        Button runBtn = new Button("Auto-Fix");
        FontIcon playIcon = FontIcon.of(Feather.PLAY, 11);
        playIcon.setMouseTransparent(true);
        runBtn.setGraphic(playIcon);
        runBtn.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-padding: 5 10; -fx-background-radius: 6; -fx-background-color: #0284c7; -fx-text-fill: white;");
        runBtn.setCursor(javafx.scene.Cursor.HAND);
        runBtn.setFocusTraversable(false);
        TooltipSupport.install(runBtn, "Execute remediation in terminal:\n" + f.remediationCommand());
        runBtn.setOnAction(e -> {
            // The stage is looked up when the button is clicked, from the button's current scene.
            // It is null when the card is not inside a Stage window, and then nothing is closed
            // here.
            Stage parentStage = (runBtn.getScene() != null && runBtn.getScene().getWindow() instanceof Stage s) ? s : null;
            ConfirmDialog.showActionConfirmation(
                    "Confirm Remediation Auto-Fix",
                    "AUTOMATED CLUSTER REMEDIATION",
                    "You are about to execute an automated remediation command to resolve this cluster issue.",
                    List.of(
                            new ConfirmDialog.ActionDetail("Severity", f.severity().name()),
                            new ConfirmDialog.ActionDetail("Target Resource", f.resource()),
                            new ConfirmDialog.ActionDetail("Issue Category", f.category()),
                            new ConfirmDialog.ActionDetail("Remediation Command", f.remediationCommand())
                    ),
                    "This command will execute live in your cluster via kubectl to resolve the configuration issue.",
                    "Execute Fix Now",
                    false,
                    confirmed -> {
                        // Only an explicit Boolean.TRUE goes ahead; false or null leaves the
                        // window open and runs nothing. The window closes before the consumer
                        // runs, and the constructor's consumer then calls close on that same stage
                        // again before routing the command.
                        if (Boolean.TRUE.equals(confirmed)) {
                            if (parentStage != null) {
                                parentStage.close();
                            }
                            if (onRunCommand != null) {
                                onRunCommand.accept(f.remediationCommand());
                            }
                        }
                    }
            );
        });

        actionBox.getChildren().addAll(copyBtn, runBtn);

        card.getChildren().addAll(sevIcon, textCol, actionBox);
        // The card tooltip repeats resource, issue and the full remediation command, which is
        // useful when the command label is cut off.
        TooltipSupport.install(card, "Resource: " + f.resource() + "\nIssue: " + f.message() + "\nRemediation:\n" + f.remediationCommand());
        return card;
    }

    /**
     * Delegates to AppDialogSupport, so window dragging behaves the same way as in that helper's
     * other callers.
     */
    private static void setupWindowDrag(Node dragNode, Stage stage) {
        AppDialogSupport.installWindowDrag(dragNode, stage);
    }
}
