/*
 * Shows one audit log entry in three tabs: an Overview of badges, metadata and summary cards, a
 * Command tab, and a Raw tab with the entry as pretty-printed JSON. All controls are built once in
 * the constructor and kept in fields. show copies values from an AuditLogRow and its entry into
 * them, while clear and showEmptyState return to placeholder text and disabled command buttons.
 * The Overview content changes by swapping which box sits in overviewRoot. The copy and run
 * buttons on both the Overview and Command tabs act on currentEntry, so they follow whatever show
 * last stored.
 */
package com.jalvezo.studio.view.modules.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogEntry;
import com.jalvezo.studio.view.component.terminal.TerminalDialog;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.ClipboardSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class AuditLogDetailsPane extends AbstractDetailsPane {

    /**
     * Used only by pretty, to turn the selected entry into indented JSON for the Raw tab.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Holds one child at a time: emptyStateBox when nothing is selected, detailsBox after show.
     */
    private final VBox overviewRoot = new VBox(12);
    private final ScrollPane overviewScroll = new ScrollPane(overviewRoot);

    private final VBox emptyStateBox = new VBox(10);
    /**
     * Filled once in setupOverviewTab and reused for every entry; later calls change only the
     * label and text contents.
     */
    private final VBox detailsBox = new VBox(12);

    /**
     * The placeholder texts and the initial badge-success class are replaced on each show call.
     */
    private final Label statusBadge = new Label("SUCCESS");
    private final Label actionBadge = new Label("ACTION");
    private final Label domainBadge = new Label("Domain");
    private final Label timeLabel = new Label("—");
    private final Label heroTitle = new Label("—");
    private final Label heroSubtitle = new Label("—");

    private final Label resourceTypeVal = new Label("—");
    private final Label resourceNameVal = new Label("—");
    private final Label namespaceVal = new Label("—");
    private final Label environmentVal = new Label("—");

    private final Label summaryText = new Label("—");

    /**
     * The Overview preview and the Command tab area always receive the same command text. Each has
     * its own copy and run buttons wired to the same two actions.
     */
    private final TextArea commandPreviewArea = readOnlyArea();
    private final Button copyHeroCmdBtn = new Button("", new FontIcon(Feather.COPY));
    private final Button runHeroCmdBtn = new Button("Run in Terminal", new FontIcon(Feather.TERMINAL));

    private final TextArea commandArea = readOnlyArea();
    private final Button copyTabCmdBtn = new Button("", new FontIcon(Feather.COPY));
    private final Button runTabCmdBtn = new Button("Run in Terminal", new FontIcon(Feather.TERMINAL));

    private final TextArea rawArea = readOnlyArea();
    private final Button copyRawBtn = new Button("", new FontIcon(Feather.COPY));

    /**
     * The entry behind the displayed data, or null after clear; the copy and run actions read the
     * command from here, not from the text areas.
     */
    private AuditLogEntry currentEntry;

    public AuditLogDetailsPane() {
        eyebrow.setText("Audit Log Entry");
        title.setText("Select an audit event");

        // Tabs are registered under the keys overview, command and raw, and show, clear and
        // setTabLoaded refer to them by these strings.
        setupOverviewTab();
        setupCommandTab();
        setupRawTab();

        // Starts in the empty state with every command button disabled.
        showEmptyState();
        selectTab("overview");
    }

    private void setupOverviewTab() {
        overviewRoot.setPadding(new Insets(12));

        overviewScroll.setFitToWidth(true);
        overviewScroll.getStyleClass().addAll("details-scroll", "edge-to-edge");
        VBox.setVgrow(overviewScroll, Priority.ALWAYS);

        // Empty State UI
        emptyStateBox.setAlignment(Pos.CENTER);
        emptyStateBox.setPadding(new Insets(40, 20, 40, 20));
        Label emptyIcon = new Label("", new FontIcon(Feather.SHIELD));
        emptyIcon.setStyle("-fx-font-size: 28px; -fx-opacity: 0.4;");
        Label emptyTitle = new Label("No Audit Event Selected");
        emptyTitle.getStyleClass().add("storage-hero-title");
        emptyTitle.setStyle("-fx-font-size: 13px; -fx-font-weight: bold;");
        Label emptyDesc = new Label("Choose an audit record from the list to inspect action details, metadata context, and command traces.");
        emptyDesc.getStyleClass().add("details-empty-state-label");
        emptyDesc.setWrapText(true);
        emptyDesc.setStyle("-fx-text-alignment: center; -fx-max-width: 320px;");
        emptyStateBox.getChildren().addAll(emptyIcon, emptyTitle, emptyDesc);

        // 1. Hero Header Card
        VBox heroCard = new VBox(10);
        heroCard.getStyleClass().add("storage-hero-card");
        
        // Tags Row: StatusBadge (Success/Failed), ActionBadge (CREATE/DELETE/UPDATE), DomainBadge
        statusBadge.getStyleClass().addAll("badge", "badge-success");
        actionBadge.getStyleClass().addAll("badge", "badge-neutral");
        domainBadge.getStyleClass().addAll("badge", "badge-pill-outline");
        
        FontIcon clockIcon = new FontIcon(Feather.CLOCK);
        clockIcon.setIconSize(12);
        clockIcon.setStyle("-fx-opacity: 0.6;");
        timeLabel.setGraphic(clockIcon);
        timeLabel.getStyleClass().add("details-meta-muted");
        timeLabel.setStyle("-fx-font-size: 11px;");
        
        Region heroSpacer = new Region();
        HBox.setHgrow(heroSpacer, Priority.ALWAYS);
        // The growing spacer pushes the time label to the far end of the badge row; cmdSpacer does
        // the same for the command buttons.
        HBox badgesRow = new HBox(8, statusBadge, actionBadge, domainBadge, heroSpacer, timeLabel);
        badgesRow.setAlignment(Pos.CENTER_LEFT);
        
        heroTitle.getStyleClass().add("storage-hero-value");
        heroTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        heroTitle.setWrapText(true);
        
        heroSubtitle.getStyleClass().add("details-meta-muted");
        heroSubtitle.setStyle("-fx-font-size: 11.5px;");
        heroSubtitle.setWrapText(true);
        
        heroCard.getChildren().addAll(badgesRow, heroTitle, heroSubtitle);

        // 2. Context & Metadata Grid Card
        VBox metaCard = new VBox(8);
        metaCard.getStyleClass().add("storage-hero-card");
        Label metaTitle = new Label("RESOURCE CONTEXT & METADATA");
        metaTitle.getStyleClass().add("storage-hero-title");
        
        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(8);
        
        // Row 1
        grid.add(createFieldLabel("Resource Type"), 0, 0);
        resourceTypeVal.getStyleClass().add("storage-field-value");
        grid.add(resourceTypeVal, 1, 0);
        
        grid.add(createFieldLabel("Resource Name"), 2, 0);
        resourceNameVal.getStyleClass().add("storage-field-value");
        grid.add(resourceNameVal, 3, 0);
        
        // Row 2
        grid.add(createFieldLabel("Namespace"), 0, 1);
        namespaceVal.getStyleClass().add("storage-field-value");
        grid.add(namespaceVal, 1, 1);
        
        grid.add(createFieldLabel("Environment"), 2, 1);
        environmentVal.getStyleClass().add("storage-field-value");
        grid.add(environmentVal, 3, 1);
        
        metaCard.getChildren().addAll(metaTitle, grid);

        // 3. Event Summary Card
        VBox summaryCard = new VBox(8);
        summaryCard.getStyleClass().add("storage-hero-card");
        Label summaryTitle = new Label("EVENT SUMMARY");
        summaryTitle.getStyleClass().add("storage-hero-title");
        
        summaryText.getStyleClass().add("storage-field-value");
        summaryText.setWrapText(true);
        summaryText.setStyle("-fx-line-spacing: 2px;");
        summaryCard.getChildren().addAll(summaryTitle, summaryText);

        // 4. Executed Command Preview Card
        VBox commandCard = new VBox(8);
        commandCard.getStyleClass().add("storage-hero-card");
        Label cmdTitle = new Label("EXECUTED CLI COMMAND");
        cmdTitle.getStyleClass().add("storage-hero-title");
        
        Region cmdSpacer = new Region();
        HBox.setHgrow(cmdSpacer, Priority.ALWAYS);
        
        copyHeroCmdBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyHeroCmdBtn.setCursor(Cursor.HAND);
        copyHeroCmdBtn.setFocusTraversable(false);
        copyHeroCmdBtn.setTooltip(TooltipSupport.create("Copy Command", copyHeroCmdBtn));
        copyHeroCmdBtn.setOnAction(e -> copyCurrentCommand());
        
        runHeroCmdBtn.getStyleClass().addAll("btn-pill", "details-action-btn", "details-action-btn-primary");
        runHeroCmdBtn.setStyle("-fx-font-size: 11px; -fx-padding: 3 10;");
        runHeroCmdBtn.setCursor(Cursor.HAND);
        runHeroCmdBtn.setFocusTraversable(false);
        runHeroCmdBtn.setOnAction(e -> runCurrentCommand());
        
        HBox cmdHeader = new HBox(8, cmdTitle, cmdSpacer, copyHeroCmdBtn, runHeroCmdBtn);
        cmdHeader.setAlignment(Pos.CENTER_LEFT);
        
        commandPreviewArea.setPrefHeight(75);
        commandPreviewArea.setMaxHeight(120);
        commandCard.getChildren().addAll(cmdHeader, commandPreviewArea);

        // Assembled here but not attached; show swaps it into overviewRoot.
        detailsBox.getChildren().addAll(heroCard, metaCard, summaryCard, commandCard);

        // Only the empty state is visible until the first show call.
        overviewRoot.getChildren().add(emptyStateBox);
        registerTab("overview", "Overview", "fas-info-circle", overviewScroll);
    }

    private void setupCommandTab() {
        Label cmdBadge = new Label("Command Execution Trace");
        cmdBadge.getStyleClass().addAll("badge", "badge-pill-outline");
        
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        copyTabCmdBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyTabCmdBtn.setCursor(Cursor.HAND);
        copyTabCmdBtn.setFocusTraversable(false);
        copyTabCmdBtn.setTooltip(TooltipSupport.create("Copy Command", copyTabCmdBtn));
        copyTabCmdBtn.setOnAction(e -> copyCurrentCommand());
        
        runTabCmdBtn.getStyleClass().addAll("btn-pill", "details-action-btn", "details-action-btn-primary");
        runTabCmdBtn.setStyle("-fx-font-size: 11px; -fx-padding: 3 10;");
        runTabCmdBtn.setCursor(Cursor.HAND);
        runTabCmdBtn.setFocusTraversable(false);
        runTabCmdBtn.setOnAction(e -> runCurrentCommand());
        
        HBox toolbar = new HBox(8, cmdBadge, spacer, copyTabCmdBtn, runTabCmdBtn);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");
        toolbar.setPadding(new Insets(8, 12, 4, 12));

        VBox commandPane = new VBox(6, toolbar, commandArea);
        VBox.setVgrow(commandArea, Priority.ALWAYS);
        registerTab("command", "Command", "fas-terminal", commandPane);
    }

    private void setupRawTab() {
        Label rawBadge = new Label("Audit Event JSON Metadata");
        rawBadge.getStyleClass().addAll("badge", "badge-pill-outline");
        
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        copyRawBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyRawBtn.setCursor(Cursor.HAND);
        copyRawBtn.setFocusTraversable(false);
        copyRawBtn.setTooltip(TooltipSupport.create("Copy Raw JSON", copyRawBtn));
        // Copies whatever the Raw area currently shows, including the placeholder message when no
        // entry is selected.
        copyRawBtn.setOnAction(e -> ClipboardSupport.copy(rawArea.getText(), "Audit event JSON copied to clipboard."));
        
        HBox toolbar = new HBox(8, rawBadge, spacer, copyRawBtn);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");
        toolbar.setPadding(new Insets(8, 12, 4, 12));

        VBox rawPane = new VBox(6, toolbar, rawArea);
        VBox.setVgrow(rawArea, Priority.ALWAYS);
        registerTab("raw", "Raw", "fas-file-code", rawPane);
    }

    /**
     * Fills every tab from the row. The title and time strings come from the row's properties, and
     * everything else comes from its entry. A null row is handled by clear().
     */
    public void show(AuditLogRow row) {
        if (row == null) {
            clear();
            return;
        }

        AuditLogEntry entry = row.entry();
        this.currentEntry = entry;

        // Header
        title.setText(row.resourceProperty().get());
        eyebrow.setText("Audit Entry • " + value(entry.domain()));

        // Tags
        String st = entry.status() != null ? entry.status().trim().toUpperCase() : "UNKNOWN";
        statusBadge.setText(st);
        // Every status class is removed first so a badge from the previous entry does not keep its
        // colour.
        statusBadge.getStyleClass().removeAll("badge-success", "badge-danger", "badge-warning", "badge-neutral");
        if ("SUCCESS".equals(st)) {
            statusBadge.getStyleClass().add("badge-success");
        } else if ("FAILED".equals(st) || "ERROR".equals(st)) {
            statusBadge.getStyleClass().add("badge-danger");
        } else {
            statusBadge.getStyleClass().add("badge-neutral");
        }

        // The "-" fallback keeps the switch below from receiving null, since switching on a null
        // String throws NullPointerException. Example: "apply" becomes APPLY and gets
        // badge-accent.
        String act = entry.action() != null ? entry.action().trim().toUpperCase() : "-";
        actionBadge.setText(act);
        actionBadge.getStyleClass().removeAll("badge-success", "badge-danger", "badge-accent", "badge-neutral", "badge-warning");
        switch (act) {
            case "CREATE" -> actionBadge.getStyleClass().add("badge-success");
            case "DELETE" -> actionBadge.getStyleClass().add("badge-danger");
            case "UPDATE", "APPLY" -> actionBadge.getStyleClass().add("badge-accent");
            default -> actionBadge.getStyleClass().add("badge-neutral");
        }

        domainBadge.setText(value(entry.domain()));
        timeLabel.setText(row.timeProperty().get());

        // Hero
        heroTitle.setText(act + " " + value(entry.resourceType()) + ": " + value(entry.resourceName()));
        heroSubtitle.setText("Recorded " + row.timeProperty().get() + " • Environment: " + value(entry.environment()));

        // Metadata
        resourceTypeVal.setText(value(entry.resourceType()));
        resourceNameVal.setText(value(entry.resourceName()));
        namespaceVal.setText(value(entry.namespace()));
        environmentVal.setText(value(entry.environment()));

        // Summary
        summaryText.setText(value(entry.summary()));

        // Commands
        String cmd = value(entry.command());
        commandPreviewArea.setText(cmd);
        commandArea.setText(cmd);
        // A command that is null, blank or literally "-" counts as absent, and then all four
        // command buttons are disabled together.
        boolean hasCommand = entry.command() != null && !entry.command().isBlank() && !"-".equals(entry.command());
        copyHeroCmdBtn.setDisable(!hasCommand);
        runHeroCmdBtn.setDisable(!hasCommand);
        copyTabCmdBtn.setDisable(!hasCommand);
        runTabCmdBtn.setDisable(!hasCommand);

        // Raw
        rawArea.setText(pretty(entry));

        // Clearing first is required because detailsBox is already a child after an earlier show,
        // and adding the same node twice to one children list throws.
        overviewRoot.getChildren().clear();
        overviewRoot.getChildren().add(detailsBox);

        // All three tabs are marked loaded at once because their content was filled synchronously
        // above; each new selection then returns to Overview.
        setTabLoaded("overview", true);
        setTabLoaded("command", true);
        setTabLoaded("raw", true);
        selectTab("overview");
    }

    /**
     * The detail labels are not reset; they stay hidden because showEmptyState detaches
     * detailsBox, and the next show overwrites them.
     */
    public void clear() {
        currentEntry = null;
        title.setText("Select an audit event");
        eyebrow.setText("Audit Log Entry");
        // showEmptyState below writes placeholder text into commandArea and rawArea, so only
        // commandPreviewArea actually ends up empty.
        commandArea.clear();
        rawArea.clear();
        commandPreviewArea.clear();

        showEmptyState();
        resetTabLoadState();
        selectTab("overview");
    }

    private void showEmptyState() {
        overviewRoot.getChildren().clear();
        overviewRoot.getChildren().add(emptyStateBox);
        commandArea.setText("Select an audit event to view its command trace.");
        rawArea.setText("Select an audit event to load its JSON metadata.");
        copyHeroCmdBtn.setDisable(true);
        runHeroCmdBtn.setDisable(true);
        copyTabCmdBtn.setDisable(true);
        runTabCmdBtn.setDisable(true);
    }

    private void copyCurrentCommand() {
        // Copies the stored command string, not the "-" shown for a missing one; the buttons are
        // disabled in that case anyway.
        if (currentEntry != null && currentEntry.command() != null && !currentEntry.command().isBlank()) {
            ClipboardSupport.copy(currentEntry.command(), "Audit command copied to clipboard.");
        }
    }

    private void runCurrentCommand() {
        if (currentEntry != null && currentEntry.command() != null && !currentEntry.command().isBlank()) {
            // This local title hides the inherited title field. Example: action "apply" and name
            // "web" give "Audit Command: apply web", because the action is not upper-cased here.
            String title = "Audit Command: " + value(currentEntry.action()) + " " + value(currentEntry.resourceName());
            TerminalDialog.open(title, currentEntry.command());
        }
    }

    private Label createFieldLabel(String text) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add("storage-field-label");
        return lbl;
    }

    /**
     * Runs from the field initializers, before the constructor body. The Vgrow constraint is
     * stored on the area and applies once it sits in a VBox. commandPreviewArea then limits its
     * own height with pref and max sizes.
     */
    private TextArea readOnlyArea() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("details-text");
        VBox.setVgrow(area, Priority.ALWAYS);
        return area;
    }

    private String pretty(AuditLogEntry entry) {
        try {
            // Any serialization failure falls back to the entry's toString.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(entry);
        } catch (Exception ignored) {
            return entry.toString();
        }
    }

    private String value(String value) {
        // Blank strings also count as missing: both "  " and null become "-".
        return value == null || value.isBlank() ? "-" : value;
    }
}
