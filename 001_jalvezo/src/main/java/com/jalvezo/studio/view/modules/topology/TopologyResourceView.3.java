/*
 * Builds the two-row header that sits on top of the topology board: a title row with badges and
 * four count chips, and a dock row holding search, health filter, view-mode switch, stage jump,
 * layout presets, zoom tools, export, trace, zen, inspector and refresh controls. Most controls
 * are fields, so other methods of the view can change their text, selection or visibility after
 * the header exists. Handlers write the shared state first (activeHealthFilter, currentMode,
 * isZenMode) and only then call the re-render or UI-sync method that reads it. buildHeader must
 * run before anything touches headerRow1 or refreshBtnAnim, because both are assigned only there.
 */
package com.jalvezo.studio.view.modules.topology;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.view.util.TooltipSupport;
import java.util.ArrayList;
import java.util.List;
import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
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
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Header controls are created at construction and styled and wired in buildHeader; the lists
 * currentIngresses and currentServices supply the resource data the trace button reads.
 */
public class TopologyResourceView extends BorderPane {

    // Header controls

    private final TextField filterField = new TextField();
    /**
     * Stays empty here; it is placed between the LIVE MESH badge and the spacer, so whatever text
     * other code sets appears next to the title.
     */
    private final Label contextNsBadge = new Label();
    private final Button refreshBtn = new Button("Refresh");
    /**
     * The 12 px refresh icon is wrapped in a fixed 16x16 StackPane so the spin animation rotates
     * the box around a stable centre instead of the bare glyph.
     */
    private final FontIcon refreshIcon = FontIcon.of(Feather.REFRESH_CW, 12);
    private final StackPane refreshGraphicBox = new StackPane(refreshIcon);
    /**
     * Not final and null until buildHeader creates it; any code that plays or stops the spin must
     * run after the header is built.
     */
    private RotateTransition refreshBtnAnim;
    /**
     * Starts hidden, and because its managed flag is bound to visibility it takes no room in the
     * dock until shown.
     */
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();
    /**
     * The four count labels are fields so their text can be rewritten while the chips built around
     * them in buildHeader stay in place.
     */
    private final Label kpiIngressLabel = new Label("0 Ingresses");
    private final Label kpiServicesLabel = new Label("0 Services");
    private final Label kpiEndpointsLabel = new Label("0 Endpoints");
    private final Label kpiPodsLabel = new Label("0 Pods");

    /**
     * Two rendering modes chosen by the pipeline and canvas toggles; the handlers store the choice
     * here before calling updateViewModeUI.
     */
    private enum ViewMode {
        PIPELINE,
        CANVAS
    }

    /**
     * Defaults to CANVAS, which is why canvasBtn is the one given the selected style class when
     * the header is built.
     */
    private ViewMode currentMode = ViewMode.CANVAS;
    private final ToggleButton pipelineBtn = new ToggleButton("Pipeline Flow");
    private final ToggleButton canvasBtn = new ToggleButton("Canvas Graph");
    private final Label zoomLabel = new Label("100%");
    private final ToggleButton inspectorToggleBtn = new ToggleButton("Inspector");
    /**
     * Empty string rather than null, so the inspector toggle can call isBlank on it without a null
     * check; blank means nothing is selected.
     */
    private String currentSelectedName = "";

    /**
     * Values map one to one onto the five health filter buttons; each button's action stores its
     * value in activeHealthFilter.
     */
    public enum HealthFilter {
        ALL,
        HEALTHY,
        WARNINGS,
        ERRORS,
        ORPHANED
    }

    /**
     * Read after a filter button stores a new value, when the handler calls renderTopology with
     * the current search text.
     */
    private HealthFilter activeHealthFilter = HealthFilter.ALL;
    /**
     * Groups the five health buttons so selecting one clears the others; the active filter itself
     * is tracked separately in activeHealthFilter.
     */
    private final ToggleGroup healthFilterGroup = new ToggleGroup();
    private final ToggleButton filterAllBtn = new ToggleButton("All");
    private final ToggleButton filterHealthyBtn = new ToggleButton("Healthy");
    private final ToggleButton filterWarnBtn = new ToggleButton("Warnings");
    private final ToggleButton filterErrBtn = new ToggleButton("Errors");
    private final ToggleButton filterOrphanBtn = new ToggleButton("Orphaned");
    /**
     * Its children are not added in buildHeader; only its style class and alignment are set there
     * before it is placed in the dock.
     */
    private final HBox healthFilterBox = new HBox(2.0);

    // Search UI
    private final Label searchMatchCount = new Label();
    /**
     * Previous and next buttons step through search matches with offsets -1 and +1; they start
     * hidden and unmanaged so they take no width until shown.
     */
    private final Button searchPrevBtn = new Button();
    private final Button searchNextBtn = new Button();
    /**
     * Starts hidden and unmanaged; showToast is the method called to report messages such as an
     * empty trace.
     */
    private final Label toastLabel = new Label();

    /**
     * Three layout presets offered by layoutMenuBtn; each menu item passes one value to
     * setLayoutPreset.
     */
    private enum GraphLayout {
        SWIMLANES,
        COMPACT,
        RADIAL
    }
    /**
     * The initial text names the Swimlanes preset; the menu's items are rebuilt in buildHeader.
     */
    private final MenuButton layoutMenuBtn = new MenuButton("Layout: Swimlanes");
    /**
     * Flipped by the zen button; when true the title and count row is hidden and takes no space.
     */
    private boolean isZenMode = false;
    /**
     * Set to the first header row in buildHeader so the zen handler can hide and show it.
     */
    private HBox headerRow1;

    
    /**
     * Start as empty lists, never null, so the trace handler can call isEmpty on them without a
     * guard.
     */
    private List<IngressRow> currentIngresses = new ArrayList<>();
    private List<ServiceRow> currentServices = new ArrayList<>();

    // =========================================================================
    // Header
    // =========================================================================

    private Node buildHeader() {
        // The header is a VBox with 8 px between the title row and the control dock.
        VBox header = new VBox(8);
        // Only bottom padding, giving 10 px between the header and whatever sits below it in the
        // BorderPane.
        header.setPadding(new Insets(0, 0, 10, 0));

        // ── Row 1: Title & Stats ──
        HBox row1 = new HBox(12);
        row1.setAlignment(Pos.CENTER_LEFT);
        // Kept in a field because the zen button handler needs this row after buildHeader returns.
        headerRow1 = row1;

        Label title = new Label("Network & Workload Topology");
        title.setStyle("-fx-font-size: 17px; -fx-font-weight: 900; -fx-text-fill: -color-text;");

        Label pulseBadge = new Label("● LIVE MESH");
        pulseBadge.setStyle("-fx-background-color: rgba(16, 185, 129, 0.15); -fx-text-fill: #10b981; " +
            "-fx-font-weight: 800; -fx-font-size: 10px; -fx-padding: 2 8; -fx-background-radius: 10;");

        contextNsBadge.setStyle("-fx-background-color: rgba(59, 130, 246, 0.12); -fx-text-fill: #3b82f6; " +
            "-fx-font-weight: 700; -fx-font-size: 10.5px; -fx-padding: 3 8; -fx-background-radius: 8;");

        // A growing spacer takes all spare width, pushing the count chips to the right edge while
        // the title and badges stay left.
        Region row1Spacer = new Region();
        HBox.setHgrow(row1Spacer, Priority.ALWAYS);

        // KPI Chips
        HBox kpiStrip = new HBox(8);
        kpiStrip.setAlignment(Pos.CENTER_RIGHT);
        // Each chip pairs a Feather icon and colour with one of the count label fields, so later
        // text updates show inside the chip.
        HBox ingChip = createKpiChip(Feather.LOG_IN, "#0284c7", kpiIngressLabel);
        HBox svcChip = createKpiChip(Feather.SHARE_2, "#3b82f6", kpiServicesLabel);
        HBox epChip = createKpiChip(Feather.GIT_BRANCH, "#06b6d4", kpiEndpointsLabel);
        HBox podChip = createKpiChip(Feather.BOX, "#10b981", kpiPodsLabel);
        kpiStrip.getChildren().addAll(ingChip, svcChip, epChip, podChip);

        row1.getChildren().addAll(title, pulseBadge, contextNsBadge, row1Spacer, kpiStrip);

        // ── Row 2: Floating Controls Dock ──
        HBox row2 = new HBox(10);
        row2.setAlignment(Pos.CENTER_LEFT);
        row2.getStyleClass().add("topology-controls-dock");

        // 1. Search Group
        filterField.setPromptText("Filter resources (Enter ➔ next)...");
        filterField.setPrefWidth(185);
        searchMatchCount.getStyleClass().add("topology-search-match-badge");
        // The match counter and both navigation buttons start invisible and unmanaged, so the
        // search box is only icon, field and clear button until other code reveals them.
        searchMatchCount.setVisible(false);
        searchMatchCount.setManaged(false);
        
        FontIcon upIcon = FontIcon.of(Feather.CHEVRON_UP, 10);
        upIcon.setMouseTransparent(true);
        searchPrevBtn.setGraphic(upIcon);
        searchPrevBtn.getStyleClass().add("topology-search-nav-btn");
        searchPrevBtn.setTooltip(TooltipSupport.create("Previous match (Shift+Enter)", searchPrevBtn));
        searchPrevBtn.setVisible(false);
        searchPrevBtn.setManaged(false);
        // Offset -1 steps back and +1 steps forward through the matches; the same offsets are used
        // by Shift+Enter and Enter in the field.
        searchPrevBtn.setOnAction(e -> navigateSearchMatch(-1));

        FontIcon downIcon = FontIcon.of(Feather.CHEVRON_DOWN, 10);
        downIcon.setMouseTransparent(true);
        searchNextBtn.setGraphic(downIcon);
        searchNextBtn.getStyleClass().add("topology-search-nav-btn");
        searchNextBtn.setTooltip(TooltipSupport.create("Next match (Enter)", searchNextBtn));
        searchNextBtn.setVisible(false);
        searchNextBtn.setManaged(false);
        searchNextBtn.setOnAction(e -> navigateSearchMatch(1));

        HBox searchBox = new HBox(5);
        searchBox.setAlignment(Pos.CENTER_LEFT);
        searchBox.getStyleClass().add("topology-search-box");
        
        FontIcon searchIcon = FontIcon.of(Feather.SEARCH, 12);
        searchIcon.setIconColor(Color.web("#94a3b8"));
        filterField.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 4 0; -fx-text-fill: -color-text; -fx-font-size: 11.5px;");
        // Enter and Escape are consumed so the key press stops at the field and does not also
        // reach handlers further up the scene.
        filterField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                // Shift chooses direction: Shift+Enter passes -1 (previous), plain Enter passes +1
                // (next).
                if (e.isShiftDown()) { navigateSearchMatch(-1); } else { navigateSearchMatch(1); }
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                // Clearing the text fires the text listener below, which hides the clear button
                // and re-runs the match search with the empty text.
                filterField.clear();
                e.consume();
            }
        });

        Button clearSearchBtn = new Button();
        FontIcon clearIcon = FontIcon.of(Feather.X, 11);
        clearIcon.setMouseTransparent(true);
        clearSearchBtn.setGraphic(clearIcon);
        clearSearchBtn.setStyle("-fx-background-color: transparent; -fx-padding: 2; -fx-cursor: hand;");
        clearSearchBtn.setCursor(Cursor.HAND);
        clearSearchBtn.setFocusTraversable(false);
        clearSearchBtn.setMinWidth(Region.USE_PREF_SIZE);
        clearSearchBtn.setTooltip(TooltipSupport.create("Clear search (Esc)", clearSearchBtn));
        // Invisible but still managed, so the button keeps its width and the controls after it do
        // not shift as it appears and disappears.
        clearSearchBtn.setVisible(false);
        clearSearchBtn.setOnAction(e -> filterField.clear());
        // Fires on every edit; the clear button is shown only for non-null text with at least one
        // non-space character, and the match search always gets the new value, even when blank.
        filterField.textProperty().addListener((obs, o, n) -> {
            clearSearchBtn.setVisible(n != null && !n.isBlank());
            updateSearchMatches(n);
        });

        searchBox.getChildren().addAll(searchIcon, filterField, searchMatchCount, searchPrevBtn, searchNextBtn, clearSearchBtn);

        // 2. Health Filter Switcher
        healthFilterBox.getStyleClass().add("topology-mode-switcher"); // Use same pill look
        healthFilterBox.setAlignment(Pos.CENTER_LEFT);
        
        // The All button alone gets the selected style class to match the default ALL filter; the
        // other four start with only the tab class.
        filterAllBtn.getStyleClass().setAll("topology-switcher-tab", "selected");
        filterHealthyBtn.getStyleClass().setAll("topology-switcher-tab");
        filterWarnBtn.getStyleClass().setAll("topology-switcher-tab");
        filterErrBtn.getStyleClass().setAll("topology-switcher-tab");
        filterOrphanBtn.getStyleClass().setAll("topology-switcher-tab");

        // All five buttons share one ToggleGroup, so selecting one deselects the previous one.
        filterAllBtn.setToggleGroup(healthFilterGroup);
        filterHealthyBtn.setToggleGroup(healthFilterGroup);
        filterWarnBtn.setToggleGroup(healthFilterGroup);
        filterErrBtn.setToggleGroup(healthFilterGroup);
        filterOrphanBtn.setToggleGroup(healthFilterGroup);
        // Selects All at start so the toggle state agrees with activeHealthFilter = ALL.
        filterAllBtn.setSelected(true);

        FontIcon allIco = FontIcon.of(Feather.LAYERS, 10); allIco.setMouseTransparent(true);
        filterAllBtn.setGraphic(allIco);
        filterAllBtn.setTooltip(TooltipSupport.create("Show all cluster resources", filterAllBtn));
        
        Circle hDot = new Circle(3.5, Color.web("#10b981")); hDot.setMouseTransparent(true);
        filterHealthyBtn.setGraphic(hDot);
        filterHealthyBtn.setTooltip(TooltipSupport.create("Show healthy & ready resources", filterHealthyBtn));
        
        Circle wDot = new Circle(3.5, Color.web("#f59e0b")); wDot.setMouseTransparent(true);
        filterWarnBtn.setGraphic(wDot);
        filterWarnBtn.setTooltip(TooltipSupport.create("Show resources with restarts or warnings", filterWarnBtn));
        
        Circle eDot = new Circle(3.5, Color.web("#ef4444")); eDot.setMouseTransparent(true);
        filterErrBtn.setGraphic(eDot);
        filterErrBtn.setTooltip(TooltipSupport.create("Show failing or crashing workloads", filterErrBtn));
        
        Circle oDot = new Circle(3.5, Color.web("#94a3b8")); oDot.setMouseTransparent(true);
        filterOrphanBtn.setGraphic(oDot);
        filterOrphanBtn.setTooltip(TooltipSupport.create("Show orphaned services & endpoints with 0 backends", filterOrphanBtn));

        // Each filter handler follows the same order: store the filter, update the switcher
        // visuals, then re-render with the text currently in the search field so search and filter
        // apply together.
        filterAllBtn.setOnAction(e -> { activeHealthFilter = HealthFilter.ALL; updateHealthSwitcherUI(); renderTopology(filterField.getText()); });
        filterHealthyBtn.setOnAction(e -> { activeHealthFilter = HealthFilter.HEALTHY; updateHealthSwitcherUI(); renderTopology(filterField.getText()); });
        filterWarnBtn.setOnAction(e -> { activeHealthFilter = HealthFilter.WARNINGS; updateHealthSwitcherUI(); renderTopology(filterField.getText()); });
        filterErrBtn.setOnAction(e -> { activeHealthFilter = HealthFilter.ERRORS; updateHealthSwitcherUI(); renderTopology(filterField.getText()); });
        filterOrphanBtn.setOnAction(e -> { activeHealthFilter = HealthFilter.ORPHANED; updateHealthSwitcherUI(); renderTopology(filterField.getText()); });

        Separator sep1 = new Separator(Orientation.VERTICAL);
        sep1.setStyle("-fx-opacity: 0.5; -fx-padding: 2 0;");

        // 3. Canvas / Pipeline Mode Switcher
        pipelineBtn.getStyleClass().setAll("topology-switcher-tab");
        FontIcon pipeIcon = FontIcon.of(Feather.COLUMNS, 11);
        pipeIcon.setMouseTransparent(true);
        pipelineBtn.setGraphic(pipeIcon);
        pipelineBtn.setCursor(Cursor.HAND);
        pipelineBtn.setFocusTraversable(false);
        pipelineBtn.setMinWidth(Region.USE_PREF_SIZE);
        pipelineBtn.setTooltip(TooltipSupport.create("Pipeline Flow: Multi-stage sequential traffic pipeline", pipelineBtn));

        canvasBtn.getStyleClass().setAll("topology-switcher-tab", "selected");
        FontIcon canIcon = FontIcon.of(Feather.SHARE_2, 11);
        canIcon.setMouseTransparent(true);
        canvasBtn.setGraphic(canIcon);
        canvasBtn.setCursor(Cursor.HAND);
        canvasBtn.setFocusTraversable(false);
        canvasBtn.setMinWidth(Region.USE_PREF_SIZE);
        canvasBtn.setTooltip(TooltipSupport.create("Canvas Graph: 2D interactive freeform graph", canvasBtn));

        // Local group: only the two buttons it holds use it, so selecting one mode deselects the
        // other.
        ToggleGroup modeGroup = new ToggleGroup();
        pipelineBtn.setToggleGroup(modeGroup);
        canvasBtn.setToggleGroup(modeGroup);

        // The mode is stored before updateViewModeUI is called.
        pipelineBtn.setOnAction(e -> { currentMode = ViewMode.PIPELINE; updateViewModeUI(); });
        canvasBtn.setOnAction(e -> { currentMode = ViewMode.CANVAS; updateViewModeUI(); });

        HBox modeSwitcher = new HBox(pipelineBtn, canvasBtn);
        modeSwitcher.getStyleClass().add("topology-mode-switcher");
        modeSwitcher.setAlignment(Pos.CENTER_LEFT);

        // 4. Stage Jump Menu
        MenuButton stageJumpMenu = new MenuButton("Jump");
        stageJumpMenu.getStyleClass().setAll("topology-dock-menu", "topology-stage-jump-btn");
        FontIcon jumpIcon = FontIcon.of(Feather.COMPASS, 11);
        jumpIcon.setMouseTransparent(true);
        stageJumpMenu.setGraphic(jumpIcon);
        stageJumpMenu.setTooltip(TooltipSupport.create("Quick Jump to Stage", stageJumpMenu));

        // Menu items pass the stage numbers 1 to 4 to jumpToStage, in the order ingress, services,
        // endpoints, pods.
        MenuItem item1 = new MenuItem("Stage 1: Ingress Gateway", FontIcon.of(Feather.LOG_IN, 11));
        item1.setOnAction(e -> jumpToStage(1));
        MenuItem item2 = new MenuItem("Stage 2: Cluster Services", FontIcon.of(Feather.SHARE_2, 11));
        item2.setOnAction(e -> jumpToStage(2));
        MenuItem item3 = new MenuItem("Stage 3: Network Endpoints", FontIcon.of(Feather.GIT_BRANCH, 11));
        item3.setOnAction(e -> jumpToStage(3));
        MenuItem item4 = new MenuItem("Stage 4: Workload Pods", FontIcon.of(Feather.BOX, 11));
        item4.setOnAction(e -> jumpToStage(4));
        stageJumpMenu.getItems().addAll(item1, item2, item3, item4);

        layoutMenuBtn.getStyleClass().setAll("topology-dock-menu", "topology-layout-btn");
        FontIcon layoutIcon = FontIcon.of(Feather.LAYOUT, 11);
        layoutIcon.setMouseTransparent(true);
        layoutMenuBtn.setGraphic(layoutIcon);
        layoutMenuBtn.setTooltip(TooltipSupport.create("Switch Graph Layout Preset", layoutMenuBtn));
        // layoutMenuBtn is a field, so without this clear each new call to buildHeader would
        // append another set of the three preset items.
        layoutMenuBtn.getItems().clear();
        MenuItem swimItem = new MenuItem("Swimlanes (Standard)", FontIcon.of(Feather.COLUMNS, 11));
        swimItem.setOnAction(e -> setLayoutPreset(GraphLayout.SWIMLANES));
        MenuItem compactItem = new MenuItem("Compact Matrix", FontIcon.of(Feather.GRID, 11));
        compactItem.setOnAction(e -> setLayoutPreset(GraphLayout.COMPACT));
        MenuItem radialItem = new MenuItem("Concentric Hubs", FontIcon.of(Feather.TARGET, 11));
        radialItem.setOnAction(e -> setLayoutPreset(GraphLayout.RADIAL));
        layoutMenuBtn.getItems().addAll(swimItem, compactItem, radialItem);

        Separator sep2 = new Separator(Orientation.VERTICAL);
        sep2.setStyle("-fx-opacity: 0.5; -fx-padding: 2 0;");

        // 5. Zoom Toolbar
        Button zoomOutBtn = new Button();
        FontIcon minusIcon = FontIcon.of(Feather.MINUS, 11);
        minusIcon.setMouseTransparent(true);
        zoomOutBtn.setGraphic(minusIcon);
        zoomOutBtn.getStyleClass().add("topology-zoom-btn");
        zoomOutBtn.setCursor(Cursor.HAND);
        zoomOutBtn.setFocusTraversable(false);
        zoomOutBtn.setMinWidth(Region.USE_PREF_SIZE);
        zoomOutBtn.setTooltip(TooltipSupport.create("Zoom Out", zoomOutBtn));
        // Zoom in and zoom out each call their own method; the zoomLabel between them sits at a 38
        // px minimum width, so its text starts as 100% and its width stays steady while the text
        // changes.
        zoomOutBtn.setOnAction(e -> zoomOut());

        zoomLabel.setMinWidth(38);
        zoomLabel.setAlignment(Pos.CENTER);
        zoomLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: -color-text; -fx-padding: 0 4; -fx-alignment: center;");

        Button zoomInBtn = new Button();
        FontIcon plusIcon = FontIcon.of(Feather.PLUS, 11);
        plusIcon.setMouseTransparent(true);
        zoomInBtn.setGraphic(plusIcon);
        zoomInBtn.getStyleClass().add("topology-zoom-btn");
        zoomInBtn.setCursor(Cursor.HAND);
        zoomInBtn.setFocusTraversable(false);
        zoomInBtn.setMinWidth(Region.USE_PREF_SIZE);
        zoomInBtn.setTooltip(TooltipSupport.create("Zoom In", zoomInBtn));
        zoomInBtn.setOnAction(e -> zoomIn());

        Button resetZoomBtn = new Button();
        FontIcon maxIcon = FontIcon.of(Feather.MAXIMIZE_2, 11);
        maxIcon.setMouseTransparent(true);
        resetZoomBtn.setGraphic(maxIcon);
        resetZoomBtn.getStyleClass().add("topology-zoom-btn");
        resetZoomBtn.setCursor(Cursor.HAND);
        resetZoomBtn.setFocusTraversable(false);
        resetZoomBtn.setMinWidth(Region.USE_PREF_SIZE);
        resetZoomBtn.setTooltip(TooltipSupport.create("Auto-Fit Board to Window", resetZoomBtn));
        // Despite its maximize icon, this button calls fitToScreen, while resetBoardBtn calls
        // resetLayout and tidyBtn calls autoTidyCanvasLayout.
        resetZoomBtn.setOnAction(e -> fitToScreen());

        Button resetBoardBtn = new Button();
        FontIcon resetIcon = FontIcon.of(Feather.ROTATE_CCW, 11);
        resetIcon.setMouseTransparent(true);
        resetBoardBtn.setGraphic(resetIcon);
        resetBoardBtn.getStyleClass().add("topology-zoom-btn");
        resetBoardBtn.setCursor(Cursor.HAND);
        resetBoardBtn.setFocusTraversable(false);
        resetBoardBtn.setMinWidth(Region.USE_PREF_SIZE);
        resetBoardBtn.setTooltip(TooltipSupport.create("Reset Board Layout to Default", resetBoardBtn));
        resetBoardBtn.setOnAction(e -> resetLayout());

        Button tidyBtn = new Button();
        FontIcon tidyIcon = FontIcon.of(Feather.GRID, 11);
        tidyIcon.setMouseTransparent(true);
        tidyBtn.setGraphic(tidyIcon);
        tidyBtn.getStyleClass().add("topology-zoom-btn");
        tidyBtn.setCursor(Cursor.HAND);
        tidyBtn.setFocusTraversable(false);
        tidyBtn.setMinWidth(Region.USE_PREF_SIZE);
        tidyBtn.setTooltip(TooltipSupport.create("Auto-Tidy Canvas Layout: Smoothly align nodes", tidyBtn));
        tidyBtn.setOnAction(e -> autoTidyCanvasLayout());

        HBox zoomToolbar = new HBox(2, zoomOutBtn, zoomLabel, zoomInBtn, resetZoomBtn, tidyBtn, resetBoardBtn);
        zoomToolbar.getStyleClass().add("topology-zoom-toolbar");

        // The hint label carries no action; its tooltip lists the mouse gestures for both modes
        // and for cards.
        Label hintLabel = new Label("✦ Lineage & Flow");
        hintLabel.getStyleClass().add("miro-board-hint");
        TooltipSupport.install(hintLabel, "• In Pipeline Flow: Hover or click any resource to highlight its end-to-end traffic lineage\n• In Canvas Graph: Drag nodes or stages freely, scroll with Ctrl to zoom\n• Click any card to inspect full details, YAML, shell, logs, and events");

        // 6. Right side controls
        Region row2Spacer = new Region();
        // Spare width goes to this spacer, so the inspector toggle, loading spinner and refresh
        // button sit at the right end of the dock.
        HBox.setHgrow(row2Spacer, Priority.ALWAYS);

        // Zen button
        Button zenBtn = new Button();
        FontIcon zenIcon = FontIcon.of(Feather.MAXIMIZE, 11);
        zenIcon.setMouseTransparent(true);
        zenBtn.setGraphic(zenIcon);
        zenBtn.getStyleClass().setAll("topology-dock-btn", "topology-zen-btn");
        zenBtn.setCursor(Cursor.HAND);
        zenBtn.setFocusTraversable(false);
        zenBtn.setMinWidth(Region.USE_PREF_SIZE);
        zenBtn.setTooltip(TooltipSupport.create("Zen Focus Mode: Maximize canvas area (hide top strip)", zenBtn));
        // Each click flips isZenMode and applies it: row one is hidden and unmanaged so the dock
        // moves up, the icon switches between MAXIMIZE and MINIMIZE_2, and the selected style
        // class follows the mode.
        zenBtn.setOnAction(e -> {
            isZenMode = !isZenMode;
            // Visibility and managed change together; hiding alone would leave an empty gap where
            // the row was.
            headerRow1.setVisible(!isZenMode);
            headerRow1.setManaged(!isZenMode);
            zenBtn.setGraphic(FontIcon.of(isZenMode ? Feather.MINIMIZE_2 : Feather.MAXIMIZE, 11));
            if (isZenMode) {
                // The style class list is a plain list that accepts duplicates, so the class is
                // added only when missing.
                if (!zenBtn.getStyleClass().contains("selected")) {
                    zenBtn.getStyleClass().add("selected");
                }
            } else {
                zenBtn.getStyleClass().remove("selected");
            }
        });

        // Inspector toggle button
        inspectorToggleBtn.getStyleClass().setAll("topology-dock-btn", "topology-inspector-toggle");
        FontIcon inspIcon = FontIcon.of(Feather.SIDEBAR, 11);
        inspIcon.setMouseTransparent(true);
        inspectorToggleBtn.setGraphic(inspIcon);
        inspectorToggleBtn.setCursor(Cursor.HAND);
        inspectorToggleBtn.setFocusTraversable(false);
        inspectorToggleBtn.setMinWidth(Region.USE_PREF_SIZE);
        inspectorToggleBtn.setTooltip(TooltipSupport.create("Toggle Inspector & Details Drawer", inspectorToggleBtn));
        // When switched on, the drawer opens; if no resource is selected (blank name), the empty
        // placeholder is shown so the drawer is not left blank. Switching off closes it.
        inspectorToggleBtn.setOnAction(e -> {
            if (inspectorToggleBtn.isSelected()) {
                openInspector();
                // A selection already in place is left as is; only the no-selection case calls
                // showEmptyInspector.
                if (currentSelectedName.isBlank()) {
                    showEmptyInspector();
                }
            } else {
                closeInspector();
            }
        });

        // Snapshot / Diagram Export menu
        MenuButton snapshotBtn = new MenuButton("Export");
        snapshotBtn.getStyleClass().setAll("topology-dock-menu", "topology-snapshot-btn");
        FontIcon camIcon = FontIcon.of(Feather.CAMERA, 11);
        camIcon.setMouseTransparent(true);
        snapshotBtn.setGraphic(camIcon);
        snapshotBtn.setTooltip(TooltipSupport.create("Export topology map snapshot as image or copy to clipboard", snapshotBtn));

        MenuItem copySnapItem = new MenuItem("Copy Snapshot to Clipboard", FontIcon.of(Feather.COPY, 11));
        copySnapItem.setOnAction(e -> exportSnapshot(false));
        MenuItem saveSnapItem = new MenuItem("Save PNG Image File...", FontIcon.of(Feather.DOWNLOAD, 11));
        saveSnapItem.setOnAction(e -> exportSnapshot(true));
        MenuItem copyMermaidItem = new MenuItem("Copy Mermaid Diagram", FontIcon.of(Feather.CODE, 11));
        copyMermaidItem.setOnAction(e -> exportAsMermaid());
        snapshotBtn.getItems().addAll(copySnapItem, saveSnapItem, copyMermaidItem);

        // Request Simulator Trace button
        Button traceBtn = new Button();
        FontIcon trIcon = FontIcon.of(Feather.PLAY_CIRCLE, 11);
        trIcon.setMouseTransparent(true);
        traceBtn.setGraphic(trIcon);
        traceBtn.getStyleClass().setAll("topology-dock-btn", "topology-trace-btn");
        traceBtn.setCursor(Cursor.HAND);
        traceBtn.setFocusTraversable(false);
        traceBtn.setMinWidth(Region.USE_PREF_SIZE);
        traceBtn.setTooltip(TooltipSupport.create("Simulate end-to-end HTTP request traffic trace", traceBtn));
        // Ingresses are preferred: the trace starts from the first ingress, else from the first
        // service, and with neither a toast is shown instead of calling simulateHttpRequest.
        traceBtn.setOnAction(e -> {
            if (!currentIngresses.isEmpty()) {
                // Ingress rows expose their name through nameProperty, while service rows use
                // name(), so the two branches read the name differently.
                simulateHttpRequest("Ingress", currentIngresses.get(0).nameProperty().get());
            } else if (!currentServices.isEmpty()) {
                simulateHttpRequest("Service", currentServices.get(0).name());
            } else {
                showToast("No active ingress or service to simulate trace");
            }
        });

        // Toast popup label
        toastLabel.getStyleClass().add("topology-toast-label");
        // Hidden and unmanaged, so the toast takes no room in the dock until shown.
        toastLabel.setVisible(false);
        toastLabel.setManaged(false);

        // Refresh button
        refreshIcon.setMouseTransparent(true);
        refreshGraphicBox.setAlignment(Pos.CENTER);
        // Min, pref and max size are all 16x16, so the box can neither grow nor shrink and
        // spinning it never changes the button's layout.
        refreshGraphicBox.setMinSize(16, 16);
        refreshGraphicBox.setPrefSize(16, 16);
        refreshGraphicBox.setMaxSize(16, 16);
        refreshBtn.setGraphic(refreshGraphicBox);
        refreshBtn.setCursor(Cursor.HAND);
        refreshBtn.setFocusTraversable(false);
        refreshBtn.setMinWidth(Region.USE_PREF_SIZE);
        refreshBtn.setTooltip(TooltipSupport.create("Refresh topology data", refreshBtn));
        refreshBtn.getStyleClass().setAll("topology-dock-btn", "topology-refresh-btn");

        // One full turn every 800 ms, repeated until stopped, with a linear interpolator so the
        // speed does not ease at each turn.
        refreshBtnAnim = new RotateTransition(Duration.millis(800), refreshGraphicBox);
        refreshBtnAnim.setByAngle(360);
        // Repeats forever once played; nothing in buildHeader starts it, so it runs only when
        // other code calls play.
        refreshBtnAnim.setCycleCount(Animation.INDEFINITE);
        refreshBtnAnim.setInterpolator(Interpolator.LINEAR);

        // Clicking refresh calls refresh; the spin animation is created here but not started by
        // the click.
        refreshBtn.setOnAction(e -> refresh());

        // Loading indicator
        loadingIndicator.setPrefSize(16, 16);
        loadingIndicator.setMaxSize(16, 16);
        loadingIndicator.getStyleClass().add("topology-micro-spinner");
        loadingIndicator.setStyle("-fx-progress-color: #38bdf8;");
        loadingIndicator.setVisible(false);
        // Binding managed to visible means one setVisible call both shows the spinner and reserves
        // its space; setManaged can no longer be called while the bind holds, because JavaFX
        // rejects setting a bound property.
        loadingIndicator.managedProperty().bind(loadingIndicator.visibleProperty());

        // Add all to row2
        row2.getChildren().addAll(
            searchBox,
            healthFilterBox,
            sep1,
            modeSwitcher,
            stageJumpMenu,
            layoutMenuBtn,
            sep2,
            zoomToolbar,
            traceBtn,
            snapshotBtn,
            zenBtn,
            toastLabel,
            hintLabel,
            row2Spacer,
            inspectorToggleBtn,
            loadingIndicator,
            refreshBtn
        );

        // Row one first so the zen toggle removes only the title and count row, leaving the dock
        // at the top.
        header.getChildren().addAll(row1, row2);
        return header;
    }

}
