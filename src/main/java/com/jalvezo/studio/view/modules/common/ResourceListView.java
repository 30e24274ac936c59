/*
 * Builds a complete list page for one kind of resource from a ResourceModule descriptor. The
 * constructor loads the FXML layout and creates a ResourceListViewModel from the module's fetch
 * functions. It then runs setup steps that wire the header, status filters, actions, table, bulk
 * bar, keyboard shortcuts, paging, details split pane and command status bar. The table shows the
 * view model's page list, so data, filtering and paging flow from the view model into the table,
 * and listeners on loading and item changes keep the placeholder, counts and height in step. Row
 * selection drives the details pane, and every refresh path goes through refresh().
 */
package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.view.component.common.LogoLoadingIndicator;
import com.jalvezo.studio.view.component.common.VirtualLoadingOverlay;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.modules.workloads.common.WorkloadActionSpec;
import com.jalvezo.studio.view.util.ClipboardSupport;
import com.jalvezo.studio.view.util.FxLoader;
import com.jalvezo.studio.view.util.PopupThemeSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Generic resource page that turns a {@link ResourceModule} descriptor into a full UI:
 * header, filter bar, sortable table, paging and optional details panel.
 */
public class ResourceListView<T> extends BorderPane {

    /**
     * Faded and slid in by animateHeader at construction, which dereferences it without a null
     * check, so the FXML must always inject it.
     */
    @FXML
    private HBox headerBox;

    @FXML
    private Label pageTitleLabel;

    /**
     * Made visible and managed only when isProductionContext() is true; updateProductionBadge sets
     * it each time setupActions runs.
     */
    @FXML
    private Label prodBadge;

    /**
     * Bound both ways to the view model's filter text in initializeHeader, so typing filters the
     * list and a cleared view-model value clears the field.
     */
    @FXML
    private TextField searchField;

    /**
     * Optional in the layout: every use is guarded by a null check, and it is shown only while the
     * search text is non-blank.
     */
    @FXML
    private javafx.scene.control.Button clearSearchBtn;

    /**
     * Hidden when the loaded items show no sign of a status, so resource types without status
     * never show empty Healthy/Warning/Failed chips.
     */
    @FXML
    private javafx.scene.layout.HBox statusFilterBar;

    /**
     * The four filter toggles share one ToggleGroup built in setupStatusFilters, and their text is
     * rewritten with live counts by updateFilterCounts.
     */
    @FXML
    private ToggleButton filterAllBtn;

    @FXML
    private ToggleButton filterRunningBtn;

    @FXML
    private ToggleButton filterPendingBtn;

    @FXML
    private ToggleButton filterFailedBtn;

    /**
     * Shows either "N title" or "visible of total title", recomputed on every list change through
     * updateFilterCounts.
     */
    @FXML
    private Label summaryCountLabel;

    /**
     * Holds the module's header buttons followed by the View menu, Export menu and refresh
     * capsule, in that order. setupActions clears it before adding.
     */
    @FXML
    private HBox actionsBox;

    /**
     * Its items list is the view model's page list, set in setupTable, so every page or filter
     * change on the view model appears here directly.
     */
    @FXML
    private TableView<T> table;

    /**
     * Visibility and managed state are bound to the view model's loading flag in setupTable, so
     * they must not be set by hand elsewhere.
     */
    @FXML
    private StackPane tableLoadingOverlay;

    @FXML
    private Label tableLoadingLabel;

    /**
     * Created lazily on the first setupTable call and then reused, so a second setup does not
     * stack overlays inside tableLoadingOverlay.
     */
    private VirtualLoadingOverlay virtualLoadingOverlay;

    /**
     * Shown only while more than one row is selected. A single selection opens the details pane
     * instead.
     */
    @FXML
    private HBox floatingBulkBar;

    @FXML
    private Label bulkCountLabel;

    @FXML
    private javafx.scene.control.Button bulkRestartBtn;

    @FXML
    private javafx.scene.control.Button bulkDeleteBtn;

    @FXML
    private javafx.scene.control.Button bulkClearBtn;

    /**
     * Offers 10, 25, 50 and 100 rows per page, starts at 10, and pushes each new value into the
     * view model's page size.
     */
    @FXML
    private ComboBox<Integer> pageSizeBox;

    @FXML
    private Button prevBtn;

    @FXML
    private Button nextBtn;

    @FXML
    private Label pageInfo;

    /**
     * Holds tableSection and detailsSection. The details pane counts as open exactly when
     * detailsSection is among its items, and maximizing removes tableSection from it.
     */
    @FXML
    private SplitPane contentSplitPane;

    @FXML
    private VBox tableSection;

    /**
     * Added to and removed from contentSplitPane by openDetails and closeDetails rather than
     * hidden, so divider positions reset whenever it comes back.
     */
    @FXML
    private VBox detailsSection;

    @FXML
    private HBox detailsHeaderBar;

    @FXML
    private Label detailsHeaderTitle;

    @FXML
    private javafx.scene.control.Button copyDetailsNameBtn;

    @FXML
    private javafx.scene.control.Button splitHalfBtn;

    @FXML
    private javafx.scene.control.Button splitExpandedBtn;

    @FXML
    private javafx.scene.control.Button splitMaxBtn;

    @FXML
    private javafx.scene.control.Button toggleOrientationBtn;

    @FXML
    private javafx.scene.control.Button maximizeDetailsBtn;

    @FXML
    private javafx.scene.control.Button closeDetailsBtn;

    @FXML
    private VBox detailsBox;

    /**
     * Set from showCommand on the FX thread. An em dash in it is treated as "no command" by the
     * copy button.
     */
    @FXML
    private Label lastCmdLabel;

    @FXML
    private javafx.scene.control.Button copyCmdBtn;

    /**
     * True while tableSection is taken out of the split pane so details fill it. closeDetails and
     * snapDetailsSplit reset it and put the table back at index 0.
     */
    private boolean detailsMaximized = false;
    /**
     * Divider share given to the table. Values outside the open range 0.08 to 0.92 are ignored
     * when restoring, so a divider dragged nearly shut is not reused.
     */
    private double savedDividerPosition = 0.5; // default 50/50 split
    /**
     * Identity string from describeSelection for the row in the details pane. It is empty when
     * nothing is open and is compared in openDetails to skip reloading the same row.
     */
    private String currentSelectedIdentity = ""; // tracks selection identity to avoid reloading logs on simple list refreshes

    /**
     * Chooses between 28px compact rows and 36px comfortable rows. toggleDensity flips it, and the
     * View menu reads it to pick the checked radio item.
     */
    private boolean compactDensity = false;
    /**
     * Set by refresh while it re-selects the previously open row after reload. It stops the empty
     * selection during reload from closing the details pane.
     */
    private boolean suppressSelectionClearClose = false;

    // Smart Refresh Capsule controls
    private final javafx.scene.layout.HBox smartRefreshCapsule = new javafx.scene.layout.HBox();
    /**
     * Left part of the refresh capsule. Its icon turns once per refresh, whether manual, from the
     * menu, or from the auto timer.
     */
    private final javafx.scene.control.Button manualRefreshBtn = new javafx.scene.control.Button();
    private final org.kordamp.ikonli.javafx.FontIcon manualRefreshIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.REFRESH_CW);
    
    /**
     * Its selected state is the single on/off switch for auto-refresh. The listener added in
     * setupAutoRefresh starts or stops the timeline whenever it changes.
     */
    private final javafx.scene.control.ToggleButton autoRefreshToggleBtn = new javafx.scene.control.ToggleButton("Auto");
    private final org.kordamp.ikonli.javafx.FontIcon autoRefreshClockIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.CLOCK);
    
    /**
     * Right part of the capsule. Its items are rebuilt by populateAutoRefreshMenu whenever the
     * auto-refresh state or interval changes.
     */
    private final javafx.scene.control.MenuButton autoRefreshMenuBtn = new javafx.scene.control.MenuButton();

    // Auto-refresh state
    private int autoRefreshIntervalSec = 15; // Default 15 seconds
    /**
     * Null while auto-refresh is off. startAutoRefresh stops and replaces any previous timeline,
     * so at most one timer is ever running.
     */
    private javafx.animation.Timeline autoRefreshTimeline;

    /**
     * Backing resource descriptor that drives columns, filters and actions.
     */
    private final ResourceModule<T> module;

    /**
     * View model responsible for data fetching, filtering and paging state.
     */
    private final ResourceListViewModel<T> vm;

    /**
     * Hands showCommand, refresh and navigate to the module's columns, header actions and row
     * actions, so module code can report commands and reload this page.
     */
    private final ResourceUiContext uiContext;

    /**
     * Stays null when the module supplies no details pane. openDetails then returns at once, and
     * selection never opens anything.
     */
    private DetailsPane<T> details;

    /**
     * Starts as a no-op and the setter never stores null, so navigate can call it without its own
     * null guard.
     */
    private Consumer<String> onNavigate = route -> {
    };

    /**
     * Rich placeholder with icon, title, description and one action button.
     * refreshTablePlaceholder rewrites its text for search, status-filter and empty-scope cases.
     */
    private final VBox emptyStateBox = new VBox();
    private final FontIcon emptyStateIcon = new FontIcon();
    private final Label emptyStateTitle = new Label();
    private final Label emptyStateDesc = new Label();
    private final Button emptyStateActionBtn = new Button();
    /**
     * Zero-size invisible placeholder used while loading or before the first load ends, so the
     * table shows nothing instead of a misleading empty-state message.
     */
    private final Region blankPlaceholder = new Region();

    /**
     * Becomes true the first time the loading flag turns false and is never reset. Until then the
     * empty-state box is never shown.
     */
    private boolean initialLoadCompleted = false;

    /**
     * Setup order matters: FXML injection must come first because every setup step uses injected
     * nodes, and the view model must exist before initializeHeader binds the search field to it.
     */
    public ResourceListView(ResourceModule<T> module) {
        this.module = module;
        FxLoader.load(this, "/view/modules/common/ResourceListView.fxml");
        
        getStyleClass().add("resource-page");

        // The page fetcher is passed only when the module reports server-side paging support;
        // otherwise the view model receives null for it.
        this.vm = new ResourceListViewModel<>(
                module.filter(),
                module::fetch,
                module.supportsServerSidePaging() ? module::fetchPage : null,
                module.logResourceName(),
                module.route(),
                module::logScopeDescription
        );
        this.uiContext = new ResourceUiContext(this::showCommand, this::refresh, this::navigate);

        initializeHeader();
        setupStatusFilters();
        // setupActions runs before setupTable, so the View menu built here sees no module columns
        // yet; that is why the menu is rebuilt every time it opens.
        setupActions(module.headerActions(uiContext));
        setupTable(module.columns(uiContext));
        setupBulkBar();
        setupKeyboardNavigation();
        setupPaging();
        // setupDetails ends by calling closeDetails, which uses the table and paging state, so it
        // has to come after setupTable and setupPaging.
        setupDetails(module.detailsPane());
        setupStatusBar();

        
    }

    /**
     * A null argument is replaced by a no-op consumer, which keeps onNavigate non-null for
     * navigate and for the ui context's navigate callback.
     */
    public void setOnNavigate(Consumer<String> onNavigate) {
        this.onNavigate = onNavigate == null ? route -> {
        } : onNavigate;
    }

    /**
     * Null or blank routes are dropped here, so module actions may pass empty routes without
     * triggering navigation.
     */
    public void navigate(String route) {
        if (onNavigate != null && route != null && !route.isBlank()) {
            onNavigate.accept(route);
        }
    }


    private void initializeHeader() {
        pageTitleLabel.setText(displayTitle());
        searchField.setEditable(true);
        searchField.setFocusTraversable(true);
        // The prompt uses the display title, the part of the module title after the em-dash
        // separator, lowercased, for example "Search pods...".
        searchField.setPromptText("Search " + displayTitle().toLowerCase() + "...");
        searchField.textProperty().bindBidirectional(vm.filterTextProperty());

        // Clear button is shown only while the search field has text
        if (clearSearchBtn != null) {
            clearSearchBtn.setCursor(Cursor.HAND);
            clearSearchBtn.setFocusTraversable(false);
            clearSearchBtn.setMinWidth(Region.USE_PREF_SIZE);
            clearSearchBtn.setTooltip(TooltipSupport.create("Clear search (Esc)", clearSearchBtn));
            clearSearchBtn.setOnAction(e -> searchField.clear());
            // Besides toggling the clear button, each text change refreshes the table placeholder,
            // so the empty state switches between the search message and the status or scope
            // message.
            searchField.textProperty().addListener((obs, old, text) -> {
                boolean hasText = text != null && !text.isBlank();
                clearSearchBtn.setVisible(hasText);
                clearSearchBtn.setManaged(hasText);
                refreshTablePlaceholder();
            });
        }

        // Key presses pass first through the scene filter installed by setupKeyboardNavigation,
        // which also handles Escape inside editable text inputs before this handler sees it.
        searchField.setOnKeyPressed(event -> {
            if (event.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                searchField.clear();
                table.requestFocus();
                event.consume();
            }
        });

        animateHeader();
    }

    /**
     * Turns the module's header actions into buttons, then always appends the View menu, Export
     * menu and refresh capsule. A null list is treated as empty.
     */
    private void setupActions(java.util.List<ActionSpec> actions) {
        actionsBox.getChildren().clear();
        // Any action whose trimmed text is "Refresh", ignoring case, is dropped because the
        // refresh capsule already provides that command. Actions with null text are kept.
        java.util.List<ActionSpec> filteredActions = (actions == null ? java.util.List.<ActionSpec>of() : actions).stream()
                .filter(a -> a.text() == null || !a.text().trim().equalsIgnoreCase("Refresh"))
                .toList();
        for (int i = 0; i < filteredActions.size(); i++) {
            ActionSpec a = filteredActions.get(i);
            Button b = new Button(a.text());
            b.getStyleClass().add("resource-header-action");
            b.setMinWidth(Region.USE_PREF_SIZE);
            b.setCursor(Cursor.HAND);
            b.setFocusTraversable(false);
            
            // Check for primary/secondary action coloring
            if (i == 0) {
                b.getStyleClass().add("primary-btn");
            } else {
                b.getStyleClass().add("secondary-btn");
            }
            
            if (a.iconLiteral() != null && !a.iconLiteral().isBlank()) {
                FontIcon icon = new FontIcon(a.iconLiteral());
                icon.setIconSize(13);
                icon.setMouseTransparent(true);
                b.setGraphic(icon);
                b.setGraphicTextGap(6.0);
            }
            if (a.styleClass() != null && !a.styleClass().isBlank()) {
                b.getStyleClass().add(a.styleClass());
            }
            b.setOnAction(a.onClick());
            actionsBox.getChildren().add(b);
        }
        // Row Density & Column Visibility Menu (always added)
        setupViewMenu();
        // Export Menu (always added)
        setupExportMenu();
        // Auto-Refresh Control Dropdown (always added at the end of actions)
        setupAutoRefresh();
        
        updateProductionBadge();
    }

    /**
     * The View menu controls row density, which columns are visible and the sort order. It is
     * rebuilt on every opening from the table's current state.
     */
    private void setupViewMenu() {
        javafx.scene.control.MenuButton viewBtn = new javafx.scene.control.MenuButton("View");
        viewBtn.getStyleClass().addAll("button", "btn-secondary", "resource-action-btn", "resource-view-btn");
        viewBtn.setMinWidth(Region.USE_PREF_SIZE);
        viewBtn.setCursor(Cursor.HAND);
        viewBtn.setFocusTraversable(false);
        
        FontIcon viewIcon = new FontIcon(Feather.SLIDERS);
        viewIcon.setIconSize(12);
        viewIcon.setMouseTransparent(true);
        viewBtn.setGraphic(viewIcon);
        viewBtn.setGraphicTextGap(5.0);
        TooltipSupport.install(viewBtn, "Customize table density & visible columns");

        // Re-populate whenever opened to ensure columns state is fresh
        viewBtn.setOnShowing(e -> populateViewMenu(viewBtn));
        populateViewMenu(viewBtn);
        PopupThemeSupport.syncMenuButton(viewBtn);
        actionsBox.getChildren().add(viewBtn);
    }

    /**
     * Clears and refills the menu from the current density flag and column visibility. It calls
     * itself after Show All so the check marks match the new state.
     */
    private void populateViewMenu(javafx.scene.control.MenuButton viewBtn) {
        viewBtn.getItems().clear();

        // 1. Row Density
        Label densityLabel = new Label("ROW DENSITY");
        densityLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 700; -fx-text-fill: -color-muted; -fx-padding: 4 8 2 8;");
        javafx.scene.control.CustomMenuItem densityHeader = new javafx.scene.control.CustomMenuItem(densityLabel);
        densityHeader.setHideOnClick(false);

        javafx.scene.control.RadioMenuItem comfortableItem = new javafx.scene.control.RadioMenuItem("Comfortable (36px)");
        comfortableItem.setSelected(!compactDensity);
        // Each radio item toggles density only when the current mode differs, because
        // toggleDensity flips the flag; without this check, picking the mode already active would
        // switch away from it.
        comfortableItem.setOnAction(e -> {
            if (compactDensity) toggleDensity();
        });

        javafx.scene.control.RadioMenuItem compactItem = new javafx.scene.control.RadioMenuItem("Compact (28px)");
        compactItem.setSelected(compactDensity);
        compactItem.setOnAction(e -> {
            if (!compactDensity) toggleDensity();
        });

        javafx.scene.control.ToggleGroup densityGroup = new javafx.scene.control.ToggleGroup();
        comfortableItem.setToggleGroup(densityGroup);
        compactItem.setToggleGroup(densityGroup);

        viewBtn.getItems().addAll(densityHeader, comfortableItem, compactItem, new javafx.scene.control.SeparatorMenuItem());

        // 2. Column Visibility
        Label colLabel = new Label("VISIBLE COLUMNS");
        colLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 700; -fx-text-fill: -color-muted; -fx-padding: 4 8 2 8;");
        javafx.scene.control.CustomMenuItem colHeader = new javafx.scene.control.CustomMenuItem(colLabel);
        colHeader.setHideOnClick(false);
        viewBtn.getItems().add(colHeader);

        // Skipping is decided by column position: only the column at index 0 is locked visible, so
        // if that column has no title or is "Actions", no menu item is locked.
        for (int i = 0; i < table.getColumns().size(); i++) {
            javafx.scene.control.TableColumn<T, ?> col = table.getColumns().get(i);
            String colName = col.getText();
            if (colName == null || colName.isBlank() || colName.equalsIgnoreCase("Actions")) {
                continue; // skip unnamed and actions columns
            }
            javafx.scene.control.CheckMenuItem item = new javafx.scene.control.CheckMenuItem(colName);
            item.setSelected(col.isVisible());
            // The check item changes the column's visibility directly, so hidden columns also drop
            // out of copyItemAsJson, which reads only visible columns.
            item.setOnAction(ev -> col.setVisible(item.isSelected()));
            
            // First column is permanent (always visible)
            if (i == 0) {
                item.setDisable(true); 
            }
            viewBtn.getItems().add(item);
        }

        viewBtn.getItems().add(new javafx.scene.control.SeparatorMenuItem());

        // 3. Show All / reset sorts
        javafx.scene.control.MenuItem showAllItem = new javafx.scene.control.MenuItem("Show All Columns");
        showAllItem.setGraphic(new FontIcon(Feather.EYE));
        // Makes every column visible, including unnamed and Actions columns that have no menu
        // item, then rebuilds the menu so the check marks match.
        showAllItem.setOnAction(ev -> {
            for (javafx.scene.control.TableColumn<T, ?> col : table.getColumns()) {
                col.setVisible(true);
            }
            populateViewMenu(viewBtn); // update checkboxes
        });

        javafx.scene.control.MenuItem resetItem = new javafx.scene.control.MenuItem("Reset Columns to Default");
        resetItem.setGraphic(new FontIcon(Feather.REFRESH_CW));
        resetItem.setOnAction(ev -> {
            for (javafx.scene.control.TableColumn<T, ?> col : table.getColumns()) {
                col.setVisible(true);
            }
            populateViewMenu(viewBtn);
        });

        javafx.scene.control.MenuItem resetSortItem = new javafx.scene.control.MenuItem("Reset Sort Order");
        resetSortItem.setGraphic(new FontIcon(Feather.BAR_CHART_2));
        // Empties the table's sort order and clears each column's sort type, then reloads so the
        // rows come back in fetch order from the view model.
        resetSortItem.setOnAction(ev -> {
            table.getSortOrder().clear();
            for (javafx.scene.control.TableColumn<T, ?> col : table.getColumns()) {
                col.setSortType(null);
            }
            refresh();
            Toast.show("Sort order reset to default");
        });

        viewBtn.getItems().addAll(showAllItem, resetItem, resetSortItem);
    }

    /**
     * Both menu items hand the table and display title to ResourceTableExporter, which does the
     * file prompt and writing.
     */
    private void setupExportMenu() {
        javafx.scene.control.MenuButton exportBtn = new javafx.scene.control.MenuButton("Export");
        exportBtn.getStyleClass().addAll("button", "btn-secondary", "resource-action-btn", "resource-export-btn");
        exportBtn.setMinWidth(Region.USE_PREF_SIZE);
        exportBtn.setCursor(Cursor.HAND);
        exportBtn.setFocusTraversable(false);
        
        FontIcon expIcon = new FontIcon(Feather.DOWNLOAD);
        expIcon.setIconSize(12);
        expIcon.setMouseTransparent(true);
        exportBtn.setGraphic(expIcon);
        exportBtn.setGraphicTextGap(5.0);
        TooltipSupport.install(exportBtn, "Export table data to CSV or JSON");

        javafx.scene.control.MenuItem csvItem = new javafx.scene.control.MenuItem("Export as CSV (.csv)");
        csvItem.setGraphic(new FontIcon(Feather.FILE_TEXT));
        csvItem.setOnAction(e -> promptExportCsv());

        javafx.scene.control.MenuItem jsonItem = new javafx.scene.control.MenuItem("Export as JSON (.json)");
        jsonItem.setGraphic(new FontIcon(Feather.CODE));
        jsonItem.setOnAction(e -> promptExportJson());

        exportBtn.getItems().addAll(csvItem, jsonItem);
        PopupThemeSupport.syncMenuButton(exportBtn);
        actionsBox.getChildren().add(exportBtn);
    }

    private void promptExportCsv() {
        // The window is null when this page is not in a scene yet. It is passed on as is, as the
        // owner of the exporter's prompt.
        javafx.stage.Window window = getScene() != null ? getScene().getWindow() : null;
        ResourceTableExporter.promptExportCsv(window, displayTitle(), table);
    }

    private void promptExportJson() {
        javafx.stage.Window window = getScene() != null ? getScene().getWindow() : null;
        ResourceTableExporter.promptExportJson(window, displayTitle(), table);
    }

    /**
     * Case-insensitive substring test on the module's header context tag. For example, "cluster:
     * eu-prod-1" gives true, while a null tag or a null module gives false.
     */
    public boolean isProductionContext() {
        String tag = module != null ? module.headerContextTag() : "";
        if (tag == null) return false;
        String lower = tag.toLowerCase();
        return lower.contains("prod") || lower.contains("production");
    }

    /**
     * Runs at the end of setupActions, so the badge reflects the context tag known at
     * construction.
     */
    private void updateProductionBadge() {
        if (prodBadge != null) {
            boolean isProd = isProductionContext();
            prodBadge.setVisible(isProd);
            prodBadge.setManaged(isProd);
        }
    }

    /**
     * The capsule and its controls are final fields. Once the capsule has children the method
     * returns early, so listeners and style classes are added only on the first call.
     */
    private void setupAutoRefresh() {
        // Construct Smart Refresh Capsule split button
        if (!smartRefreshCapsule.getChildren().isEmpty()) {
            return;
        }

        // 1. Left Segment: Manual Refresh Action
        manualRefreshIcon.setIconSize(12);
        manualRefreshIcon.setMouseTransparent(true);
        manualRefreshBtn.setGraphic(manualRefreshIcon);
        manualRefreshBtn.getStyleClass().addAll("button", "smart-refresh-btn", "smart-refresh-left");
        manualRefreshBtn.setMinWidth(Region.USE_PREF_SIZE);
        manualRefreshBtn.setCursor(Cursor.HAND);
        manualRefreshBtn.setFocusTraversable(false);
        manualRefreshBtn.setTooltip(TooltipSupport.create("Refresh resource list (F5 / Ctrl+R)", manualRefreshBtn));
        // The 450 ms, 360 degree turn of the icon is only visual feedback. The reload itself is
        // refresh().
        manualRefreshBtn.setOnAction(e -> {
            javafx.animation.RotateTransition rt = new javafx.animation.RotateTransition(javafx.util.Duration.millis(450), manualRefreshIcon);
            rt.setByAngle(360);
            rt.play();
            refresh();
        });

        // 2. Center Segment: Auto Toggle
        autoRefreshClockIcon.setIconSize(11);
        autoRefreshClockIcon.setMouseTransparent(true);
        autoRefreshToggleBtn.setGraphic(autoRefreshClockIcon);
        autoRefreshToggleBtn.setGraphicTextGap(4.0);
        autoRefreshToggleBtn.getStyleClass().addAll("toggle-button", "smart-refresh-toggle", "smart-refresh-middle");
        autoRefreshToggleBtn.setMinWidth(Region.USE_PREF_SIZE);
        autoRefreshToggleBtn.setCursor(Cursor.HAND);
        autoRefreshToggleBtn.setFocusTraversable(false);
        updateAutoRefreshTooltip();

        // Every change of the toggle goes through here. Selecting it starts the timer with the
        // stored interval, and deselecting it, from the button or the menu's Off item, stops it.
        autoRefreshToggleBtn.selectedProperty().addListener((obs, oldVal, isSelected) -> {
            if (isSelected) {
                startAutoRefresh(autoRefreshIntervalSec);
            } else {
                stopAutoRefresh();
            }
        });

        // 3. Right Segment: Interval Menu
        autoRefreshMenuBtn.getStyleClass().addAll("menu-button", "smart-refresh-menu", "smart-refresh-right");
        autoRefreshMenuBtn.setMinWidth(Region.USE_PREF_SIZE);
        autoRefreshMenuBtn.setCursor(Cursor.HAND);
        autoRefreshMenuBtn.setFocusTraversable(false);
        TooltipSupport.install(autoRefreshMenuBtn, "Select auto-refresh interval");
        populateAutoRefreshMenu();
        PopupThemeSupport.syncMenuButton(autoRefreshMenuBtn);

        // Add all combined together into the unified capsule backplate
        smartRefreshCapsule.setAlignment(Pos.CENTER_LEFT);
        smartRefreshCapsule.getStyleClass().add("smart-refresh-capsule");
        smartRefreshCapsule.setMinWidth(Region.USE_PREF_SIZE);
        smartRefreshCapsule.getChildren().addAll(manualRefreshBtn, autoRefreshToggleBtn, autoRefreshMenuBtn);

        // Add the capsule to actions
        actionsBox.getChildren().add(smartRefreshCapsule);
    }

    /**
     * Restarts auto-refresh with the given period in seconds. The old timeline is stopped first so
     * ticks never double up, and the label, active style, tooltip and menu are updated before the
     * new timeline starts.
     */
    private void startAutoRefresh(int sec) {
        if (autoRefreshTimeline != null) {
            autoRefreshTimeline.stop();
            autoRefreshTimeline = null;
        }
        this.autoRefreshIntervalSec = sec;
        
        autoRefreshToggleBtn.setText(formatIntervalText(sec));
        if (!smartRefreshCapsule.getStyleClass().contains("smart-refresh-active")) {
            smartRefreshCapsule.getStyleClass().add("smart-refresh-active");
        }
        updateAutoRefreshTooltip();
        populateAutoRefreshMenu();

        // A single key frame at sec seconds, repeated indefinitely, fires once per period. With
        // sec = 15 a refresh is tried every 15 seconds until stopAutoRefresh.
        autoRefreshTimeline = new javafx.animation.Timeline(new javafx.animation.KeyFrame(javafx.util.Duration.seconds(sec), ev -> {
            // 1. If the node is hidden or detached from the scene (e.g. user navigates elsewhere), skip this tick.
            if (!isVisible() || getScene() == null || getParent() == null) {
                return;
            }
            // 2. If the user is currently viewing the YAML/Details panel, skip background refresh to prevent state/focus jumping.
            if (isDetailsOpen()) {
                LoggerUtil.info("[Resource] Auto-refresh paused while inspecting details for " + module.logResourceName());
                return; 
            }
            // 3. Perform silent refresh of the resource list, triggering spin animation
            javafx.animation.RotateTransition rt = new javafx.animation.RotateTransition(javafx.util.Duration.millis(450), manualRefreshIcon);
            rt.setByAngle(360);
            rt.play();
            refresh();
        }));
        autoRefreshTimeline.setCycleCount(javafx.animation.Animation.INDEFINITE);
        autoRefreshTimeline.play();
        Toast.show("Auto-refresh active (" + formatIntervalText(sec) + ")");
    }

    /**
     * Stops and drops the timeline, then puts the button back to its "Auto" text, removes the
     * active style and rebuilds the menu so the Off item is checked.
     */
    private void stopAutoRefresh() {
        if (autoRefreshTimeline != null) {
            autoRefreshTimeline.stop();
            autoRefreshTimeline = null;
        }
        autoRefreshToggleBtn.setText("Auto");
        smartRefreshCapsule.getStyleClass().remove("smart-refresh-active");
        updateAutoRefreshTooltip();
        populateAutoRefreshMenu();
        Toast.show("Auto-refresh disabled");
    }

    /**
     * Whole minutes for 60 seconds or more, using integer division: 300 gives "5m", 60 gives "1m",
     * 90 also gives "1m"; 45 gives "45s".
     */
    private String formatIntervalText(int sec) {
        if (sec >= 60) {
            return (sec / 60) + "m";
        }
        return sec + "s";
    }

    /**
     * The tooltip text depends on the current toggle state, so it is recomputed after every start
     * and stop.
     */
    private void updateAutoRefreshTooltip() {
        if (autoRefreshToggleBtn.isSelected()) {
            autoRefreshToggleBtn.setTooltip(TooltipSupport.create(
                    "Auto-refreshing every " + formatIntervalText(autoRefreshIntervalSec) + " (Click to disable)", autoRefreshToggleBtn));
        } else {
            autoRefreshToggleBtn.setTooltip(TooltipSupport.create(
                    "Auto-refresh is Off (Click to enable " + formatIntervalText(autoRefreshIntervalSec) + ")", autoRefreshToggleBtn));
        }
    }

    /**
     * Rebuilds the interval menu from scratch. Off is checked when the toggle is off; otherwise
     * the entry equal to autoRefreshIntervalSec is checked, and the radio items share one
     * ToggleGroup.
     */
    private void populateAutoRefreshMenu() {
        autoRefreshMenuBtn.getItems().clear();

        Label headerLabel = new Label("AUTO-REFRESH INTERVAL");
        headerLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 700; -fx-text-fill: -color-muted; -fx-padding: 4 8 2 8;");
        javafx.scene.control.CustomMenuItem header = new javafx.scene.control.CustomMenuItem(headerLabel);
        header.setHideOnClick(false);
        autoRefreshMenuBtn.getItems().add(header);

        javafx.scene.control.ToggleGroup tg = new javafx.scene.control.ToggleGroup();

        javafx.scene.control.RadioMenuItem offItem = new javafx.scene.control.RadioMenuItem("Off (Disabled)");
        offItem.setToggleGroup(tg);
        offItem.setSelected(!autoRefreshToggleBtn.isSelected());
        // Deselecting the toggle fires its listener, which calls stopAutoRefresh. If the toggle is
        // already off no change event fires and nothing happens.
        offItem.setOnAction(e -> autoRefreshToggleBtn.setSelected(false));
        autoRefreshMenuBtn.getItems().add(offItem);

        int[] intervals = {5, 15, 30, 60, 300};
        String[] labels = {"Every 5 seconds", "Every 15 seconds", "Every 30 seconds", "Every 1 minute", "Every 5 minutes"};
        for (int i = 0; i < intervals.length; i++) {
            final int interval = intervals[i];
            final String label = labels[i];
            javafx.scene.control.RadioMenuItem item = new javafx.scene.control.RadioMenuItem(label);
            item.setToggleGroup(tg);
            // An interval counts as current only while auto-refresh is on, so with the toggle off
            // the stored 15-second default is not shown as checked.
            boolean isCurrent = autoRefreshToggleBtn.isSelected() && (autoRefreshIntervalSec == interval);
            item.setSelected(isCurrent);
            // When auto-refresh is off, the interval is stored first and the toggle is then
            // selected, so its listener starts the timer with the new value. When it is already
            // on, the timer is restarted directly.
            item.setOnAction(e -> {
                autoRefreshIntervalSec = interval;
                if (!autoRefreshToggleBtn.isSelected()) {
                    autoRefreshToggleBtn.setSelected(true);
                } else {
                    startAutoRefresh(interval);
                }
            });
            autoRefreshMenuBtn.getItems().add(item);
        }

        autoRefreshMenuBtn.getItems().add(new javafx.scene.control.SeparatorMenuItem());
        javafx.scene.control.MenuItem refreshNowItem = new javafx.scene.control.MenuItem("Refresh Now (F5)");
        org.kordamp.ikonli.javafx.FontIcon spinIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.REFRESH_CW);
        spinIcon.setIconSize(12);
        refreshNowItem.setGraphic(spinIcon);
        refreshNowItem.setOnAction(e -> {
            javafx.animation.RotateTransition rt = new javafx.animation.RotateTransition(javafx.util.Duration.millis(450), manualRefreshIcon);
            rt.setByAngle(360);
            rt.play();
            refresh();
        });
        autoRefreshMenuBtn.getItems().add(refreshNowItem);
        PopupThemeSupport.syncMenuButton(autoRefreshMenuBtn);
    }

    /**
     * Wires up the interactive status filter toggles in the header bar
     * (All, Healthy/Running, Warning/Pending, Failed/Error).
     */
    private void setupStatusFilters() {
        // Without the bar no toggles get listeners. setStatusFilter covers that case by writing
        // the filter value to the view model directly.
        if (statusFilterBar == null) {
            return;
        }

        // A shared ToggleGroup makes the four filters mutually exclusive, and its selection is the
        // only place where user clicks reach the view model's status filter.
        javafx.scene.control.ToggleGroup group = new javafx.scene.control.ToggleGroup();
        if (filterAllBtn != null) {
            filterAllBtn.setToggleGroup(group);
            filterAllBtn.setCursor(Cursor.HAND);
            filterAllBtn.setFocusTraversable(false);
            TooltipSupport.install(filterAllBtn, "Show all resources");
        }
        if (filterRunningBtn != null) {
            filterRunningBtn.setToggleGroup(group);
            filterRunningBtn.setCursor(Cursor.HAND);
            filterRunningBtn.setFocusTraversable(false);
            TooltipSupport.install(filterRunningBtn, "Filter by Running / Healthy resources");
        }
        if (filterPendingBtn != null) {
            filterPendingBtn.setToggleGroup(group);
            filterPendingBtn.setCursor(Cursor.HAND);
            filterPendingBtn.setFocusTraversable(false);
            TooltipSupport.install(filterPendingBtn, "Filter by Pending / Warning resources");
        }
        if (filterFailedBtn != null) {
            filterFailedBtn.setToggleGroup(group);
            filterFailedBtn.setCursor(Cursor.HAND);
            filterFailedBtn.setFocusTraversable(false);
            TooltipSupport.install(filterFailedBtn, "Filter by Failed / Error resources");
        }

        // Selecting All before the listener is attached means the initial selection does not write
        // "ALL" to the view model here.
        if (filterAllBtn != null) {
            filterAllBtn.setSelected(true);
        }

        // Sync selection toggled to the central view state
        group.selectedToggleProperty().addListener((obs, oldT, newT) -> {
            if (newT == null || newT == filterAllBtn) {
                if (filterAllBtn != null && !filterAllBtn.isSelected()) {
                    filterAllBtn.setSelected(true);
                }
                vm.statusFilterProperty().set("ALL");
            } else if (newT == filterRunningBtn) {
                vm.statusFilterProperty().set("RUNNING");
            } else if (newT == filterPendingBtn) {
                vm.statusFilterProperty().set("PENDING");
            } else if (newT == filterFailedBtn) {
                vm.statusFilterProperty().set("FAILED");
            }
            refreshTablePlaceholder();
        });

        // Dynamically update status counts and visibility whenever list items load
        vm.allItems().addListener((javafx.collections.ListChangeListener<T>) c -> {
            javafx.application.Platform.runLater(this::updateFilterCounts);
        });

        updateFilterCounts();
    }

    /**
     * Sets the filter from code, for example the empty-state "Show All" button. The value is
     * uppercased, so "failed" becomes "FAILED", and null or blank becomes "ALL".
     */
    public void setStatusFilter(String status) {
        if (status == null || status.isBlank()) {
            status = "ALL";
        }
        String s = status.toUpperCase(java.util.Locale.ROOT);
        if (filterAllBtn == null || filterRunningBtn == null || filterPendingBtn == null || filterFailedBtn == null) {
            vm.statusFilterProperty().set(s);
            updateFilterCounts();
            refreshTablePlaceholder();
            return;
        }
        // Selecting a toggle fires the group listener, which already sets the view model. The
        // explicit set afterwards still matters when the toggle was already selected, because then
        // no change event fires.
        switch (s) {
            case "RUNNING" -> filterRunningBtn.setSelected(true);
            case "PENDING" -> filterPendingBtn.setSelected(true);
            case "FAILED" -> filterFailedBtn.setSelected(true);
            default -> filterAllBtn.setSelected(true);
        }
        vm.statusFilterProperty().set(s);
        updateFilterCounts();
        refreshTablePlaceholder();
    }

    /**
     * Total comes from all loaded items, while the visible count is the table's current page. With
     * 40 items loaded and 10 rows shown, the summary reads "10 of 40" followed by the lowercased
     * title.
     */
    private void updateFilterCounts() {
        int total = vm.allItems() != null ? vm.allItems().size() : vm.countByStatus("ALL");
        int running = vm.countByStatus("RUNNING");
        int pending = vm.countByStatus("PENDING");
        int failed = vm.countByStatus("FAILED");
        int visible = table != null && table.getItems() != null ? table.getItems().size() : 0;

        if (statusFilterBar != null) {
            // Non-zero counts prove a status concept. With all three at zero, the first loaded
            // item is checked by reflection for a public no-argument status, state or ready
            // method, or for its Property variant.
            boolean hasStatusConcept = running > 0 || pending > 0 || failed > 0;
            
            // Scan resource if buckets are 0 to determine if status filter concept is supported by this resource type
            if (!hasStatusConcept && vm.allItems() != null && !vm.allItems().isEmpty()) {
                T sample = vm.allItems().get(0);
                if (sample != null) {
                    Class<?> c = sample.getClass();
                    hasStatusConcept = hasMethod(c, "status") 
                            || hasMethod(c, "statusProperty") 
                            || hasMethod(c, "state") 
                            || hasMethod(c, "stateProperty")
                            || hasMethod(c, "ready")
                            || hasMethod(c, "readyProperty");
                }
            }
            
            // With no items loaded, or with a first item that has none of those methods, the whole
            // filter bar is hidden and unmanaged, so it takes no space.
            statusFilterBar.setVisible(hasStatusConcept);
            statusFilterBar.setManaged(hasStatusConcept);

            if (filterAllBtn != null) {
                filterAllBtn.setText("All " + total);
            }
            if (filterRunningBtn != null) {
                filterRunningBtn.setText("● " + running + " Healthy");
            }
            if (filterPendingBtn != null) {
                filterPendingBtn.setText("▲ " + pending + " Warning");
            }
            if (filterFailedBtn != null) {
                filterFailedBtn.setText("✖ " + failed + " Failed");
            }
        }
        if (summaryCountLabel != null) {
            String title = displayTitle().toLowerCase(java.util.Locale.ROOT);
            if (visible == total) {
                summaryCountLabel.setText(total + " " + title);
            } else {
                summaryCountLabel.setText(visible + " of " + total + " " + title);
            }
        }
    }

    /**
     * Class.getMethod finds only public methods, inherited ones included, with no parameters, so a
     * non-public status accessor does not count.
     */
    private boolean hasMethod(Class<?> c, String name) {
        try {
            c.getMethod(name);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * When the bar exists, the three buttons are dereferenced without checks, so the layout must
     * inject them together with the bar.
     */
    private void setupBulkBar() {
        if (floatingBulkBar == null) return;

        bulkClearBtn.setCursor(Cursor.HAND);
        bulkClearBtn.setFocusTraversable(false);
        bulkClearBtn.setOnAction(e -> table.getSelectionModel().clearSelection());

        bulkDeleteBtn.setCursor(Cursor.HAND);
        bulkDeleteBtn.setFocusTraversable(false);
        bulkDeleteBtn.setOnAction(e -> handleBulkDelete());

        bulkRestartBtn.setCursor(Cursor.HAND);
        bulkRestartBtn.setFocusTraversable(false);
        bulkRestartBtn.setOnAction(e -> handleBulkRestart());
    }

    /**
     * The selection is copied into a new list before the dialog opens, because the callback later
     * clears the live selection and reloads, and that would change the list being iterated.
     */
    private void handleBulkDelete() {
        java.util.ArrayList<T> selected = new java.util.ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) return;

        int count = selected.size();
        String title = "Delete " + count + " " + displayTitle();
        String msg = "Are you sure you want to delete " + count + " selected " + displayTitle().toLowerCase() + "?";

        // For each item, the first row action whose tooltip contains "delete" is run. If it
        // throws, that item's search stops and the loop goes on to the next item. Items without
        // such an action are skipped.
        java.util.function.Consumer<Boolean> doDelete = ok -> {
            if (!ok) return;
            LoggerUtil.info("[Resource] Executing bulk delete of " + count + " items for " + module.logResourceName());
            int failed = 0;
            for (T item : selected) {
                java.util.List<WorkloadActionSpec<T>> customActions = module.rowContextMenuActions(item, uiContext);
                if (customActions != null) {
                    for (WorkloadActionSpec<T> a : customActions) {
                        if (a.tooltip() != null && a.tooltip().toLowerCase().contains("delete")) {
                            try {
                                a.action().accept(uiContext, item);
                                break;
                            } catch (Exception e) {
                                failed++;
                                LoggerUtil.info("[Resource] Bulk delete failed for " + describeSelection(item) + ": " + e);
                                break;
                            }
                        }
                    }
                }
            }
            if (failed > 0) {
                Toast.show("Bulk delete requested for " + (count - failed) + " of " + count + " items; " + failed + " failed.");
            } else {
                Toast.show("Bulk delete requested for " + count + " items.");
            }
            table.getSelectionModel().clearSelection();
            refresh();
        };

        // In a production context the guarded dialog is used, with the word DELETE passed to it.
        // Otherwise a plain confirmation is shown. The same callback runs in both cases.
        if (isProductionContext()) {
            ConfirmDialog.showGuarded("⚠️ [PRODUCTION] " + title, "CRITICAL: You are connected to a PRODUCTION cluster.\n" + msg, "DELETE", doDelete);
        } else {
            ConfirmDialog.show(title, msg, doDelete);
        }
    }

    /**
     * Same flow as bulk delete, but it matches row actions whose tooltip contains "restart" and
     * always uses the plain confirmation, even in production.
     */
    private void handleBulkRestart() {
        java.util.ArrayList<T> selected = new java.util.ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) return;

        int count = selected.size();
        String title = "Restart " + count + " " + displayTitle();
        String msg = "Trigger restart / recreate for " + count + " selected " + displayTitle().toLowerCase() + "?";

        ConfirmDialog.show(title, msg, ok -> {
            if (!ok) return;
            LoggerUtil.info("[Resource] Executing bulk restart of " + count + " items for " + module.logResourceName());
            int failed = 0;
            for (T item : selected) {
                java.util.List<WorkloadActionSpec<T>> customActions = module.rowContextMenuActions(item, uiContext);
                if (customActions != null) {
                    for (WorkloadActionSpec<T> a : customActions) {
                        if (a.tooltip() != null && a.tooltip().toLowerCase().contains("restart")) {
                            try {
                                a.action().accept(uiContext, item);
                                break;
                            } catch (Exception e) {
                                failed++;
                                LoggerUtil.info("[Resource] Bulk restart failed for " + describeSelection(item) + ": " + e);
                                break;
                            }
                        }
                    }
                }
            }
            if (failed > 0) {
                Toast.show("Bulk restart requested for " + (count - failed) + " of " + count + " items; " + failed + " failed.");
            } else {
                Toast.show("Bulk restart requested for " + count + " items.");
            }
            table.getSelectionModel().clearSelection();
            refresh();
        });
    }

    /**
     * One stable handler instance, so exactly the same object can be removed from the old scene
     * when this page moves to another scene.
     */
    private final javafx.event.EventHandler<javafx.scene.input.KeyEvent> globalKeyFilter = this::handleKeyboardNavigation;

    /**
     * The filter is installed on the scene rather than on the table so shortcuts work wherever
     * focus is. The scene listener moves it when the page is attached or detached.
     */
    private void setupKeyboardNavigation() {
        // Register key event filters on the Scene so shortcuts work regardless of keyboard focus.
        // Use scene property listener to handle window opening / resources navigation lazily.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.removeEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, globalKeyFilter);
            }
            if (newScene != null) {
                newScene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, globalKeyFilter);
            }
        });

        // Also register immediately if scene is already set
        if (getScene() != null) {
            getScene().addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, globalKeyFilter);
        }
    }

    /**
     * Handles page shortcuts in the scene's capture phase. Escape runs a cascade in which each
     * step consumes the event and stops, then come the search and refresh shortcuts, and then
     * single-key row commands that apply only when no editable text input has focus.
     */
    private void handleKeyboardNavigation(javafx.scene.input.KeyEvent event) {
        // Safeguard against stale listeners: if this list view is detached from the main layout 
        // (e.g. user navigated to Dashboard or Terminal), do nothing.
        if (!isVisible() || getScene() == null || getParent() == null) {
            return;
        }
        javafx.scene.Node focused = getScene() != null ? getScene().getFocusOwner() : null;
        // Only editable text inputs count. A read-only text area in the details pane does not
        // block single-letter shortcuts.
        boolean inTextInput = (focused instanceof javafx.scene.control.TextInputControl tic && tic.isEditable());

        // Safe Escape Cascade:
        // 1. Escape search focus first
        // 2. Escape multi-select bulk selections next
        // 3. Escape maximized inspector
        // 4. Escape inspector panel open
        if (event.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
            if (inTextInput) {
                // Escape with text in a field clears it first; a second Escape on the now-empty
                // field moves focus to the table.
                if (focused instanceof TextField tf && !tf.getText().isEmpty()) {
                    tf.clear();
                } else {
                    table.requestFocus();
                }
                event.consume();
                return;
            }
            // With several rows selected, Escape clears the selection first. Through the selection
            // listener this also hides the bulk bar.
            if (table.getSelectionModel().getSelectedItems().size() > 1) {
                table.getSelectionModel().clearSelection();
                event.consume();
                return;
            }
            if (detailsMaximized) {
                toggleMaximizeDetails();
                event.consume();
                return;
            }
            if (contentSplitPane != null && detailsSection != null && contentSplitPane.getItems().contains(detailsSection)) {
                closeDetails();
                event.consume();
                return;
            }
        }

        // Focus search filter: / or Ctrl+F
        if (!inTextInput && (event.getCode() == javafx.scene.input.KeyCode.SLASH
                || (event.getCode() == javafx.scene.input.KeyCode.F && event.isShortcutDown()))
                && searchField != null) {
            searchField.requestFocus();
            searchField.selectAll();
            event.consume();
            return;
        }

        // Refresh: F5 or Ctrl+R
        if (!inTextInput && (event.getCode() == javafx.scene.input.KeyCode.F5
                || (event.getCode() == javafx.scene.input.KeyCode.R && event.isShortcutDown()))) {
            refresh();
            event.consume();
            return;
        }

        // Row-scoped shortcuts below are ignored while typing in a text input
        if (inTextInput) return;

        if (event.getCode() == javafx.scene.input.KeyCode.J
                || event.getCode() == javafx.scene.input.KeyCode.DOWN) {
            // With no selection the index is -1, so next is 0 and the first row is selected. At
            // the last row nothing changes, but the key is still consumed so the table does not
            // move too.
            int cur = table.getSelectionModel().getSelectedIndex();
            int next = cur + 1;
            if (next < table.getItems().size()) {
                table.getSelectionModel().clearAndSelect(next);
                table.scrollTo(next);
            }
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.K
                || event.getCode() == javafx.scene.input.KeyCode.UP) {
            int cur = table.getSelectionModel().getSelectedIndex();
            int prev = cur - 1;
            // With the first row or nothing selected, prev is below 0 and nothing changes.
            if (prev >= 0) {
                table.getSelectionModel().clearAndSelect(prev);
                table.scrollTo(prev);
            }
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.ENTER
                || event.getCode() == javafx.scene.input.KeyCode.SPACE) {
            // Enter or Space toggles the pane: it closes it if open, otherwise opens it for the
            // selected row. Closing also clears the selection through closeDetails.
            T sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) {
                if (contentSplitPane != null && detailsSection != null && contentSplitPane.getItems().contains(detailsSection)) {
                    closeDetails();
                } else {
                    openDetails(sel);
                }
            }
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.L) {
            T sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) {
                openDetails(sel, "logs");
            }
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.Y) {
            T sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) {
                openDetails(sel, "yaml");
            }
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.D) {
            T sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) {
                openDetails(sel, "describe");
            }
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.R) {
            T sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) {
                openDetails(sel, "remediation");
            }
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.E) {
            T sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) {
                triggerRowExec(sel);
            }
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.M) {
            // M is consumed only while the details pane is in the split pane, so with details
            // closed the key passes on to other handlers.
            if (contentSplitPane != null && detailsSection != null && contentSplitPane.getItems().contains(detailsSection)) {
                toggleMaximizeDetails();
                event.consume();
            }
        }
    }

    /**
     * Runs the first row action whose tooltip contains "exec" or "terminal", ignoring case, and
     * returns after it even if the action throws. A row without such an action does nothing.
     */
    private void triggerRowExec(T row) {
        java.util.List<WorkloadActionSpec<T>> actions = module.rowContextMenuActions(row, uiContext);
        if (actions != null) {
            for (WorkloadActionSpec<T> a : actions) {
                if (a.tooltip() != null && (a.tooltip().toLowerCase().contains("exec") || a.tooltip().toLowerCase().contains("terminal"))) {
                    try {
                        a.action().accept(uiContext, row);
                    } catch (Exception e) {
                        LoggerUtil.info("[Resource] Exec action failed for " + describeSelection(row) + ": " + e);
                        Toast.show("Could not open exec / terminal: " + e.getMessage());
                    }
                    return;
                }
            }
        }
    }

    private void setupTable(java.util.List<ColumnSpec<T, ?>> specs) {
        table.getStyleClass().add("resource-table");
        // The table shares the view model's page list rather than a copy, so filter, sort and
        // paging changes in the view model redraw the table with no extra wiring.
        table.setItems(vm.page());
        
        // Add listener to dynamically refresh resource counts if items are streamed or server-paged
        vm.page().addListener((javafx.collections.ListChangeListener<T>) c -> {
            javafx.application.Platform.runLater(this::updateFilterCounts);
        });
        
        // Minimum height floor prevents collapse to 0 before the page-size adjuster runs;
        // MAX_VALUE allows the SplitPane divider drag to extend the table beyond the page-size cap.
        table.setMinHeight(160);
        table.setMaxHeight(Double.MAX_VALUE);

        // Suppress the default JavaFX placeholder text entirely so our custom Region placeholder
        // is the only thing shown. This prevents the ghostly "No content in table" flashing.
        blankPlaceholder.setVisible(false);
        blankPlaceholder.setManaged(false);
        blankPlaceholder.setMaxSize(0, 0);
        blankPlaceholder.setMinSize(0, 0);
        blankPlaceholder.setPrefSize(0, 0);

        // Initialize the rich empty state box
        emptyStateBox.getStyleClass().add("resource-empty-state-box");
        emptyStateIcon.getStyleClass().add("resource-empty-state-icon");
        emptyStateIcon.setIconSize(32);
        emptyStateTitle.getStyleClass().add("resource-empty-state-title");
        emptyStateDesc.getStyleClass().add("resource-empty-state-desc");
        emptyStateDesc.setWrapText(true);
        emptyStateActionBtn.getStyleClass().add("resource-empty-state-btn");
        emptyStateActionBtn.setFocusTraversable(false);
        emptyStateBox.getChildren().addAll(emptyStateIcon, emptyStateTitle, emptyStateDesc, emptyStateActionBtn);

        // Start with the blank placeholder until the first load completes
        table.setPlaceholder(blankPlaceholder);
        emptyStateBox.setVisible(false);
        emptyStateBox.setManaged(false);
        emptyStateBox.setOpacity(0.0);

        // Fixed cell height for uniform row rendering (changed by the density toggle)
        table.setFixedCellSize(36);

        // Force columns to fill the entire width
        table.setColumnResizePolicy(javafx.scene.control.TableView.CONSTRAINED_RESIZE_POLICY);

        // Enable multi-selection for bulk handlers!
        table.getSelectionModel().setSelectionMode(javafx.scene.control.SelectionMode.MULTIPLE);

        // Disable the table menu button to keep the view clean
        table.setTableMenuButtonVisible(false);

        // Embed the transparent loading overlay
        if (virtualLoadingOverlay == null) {
            virtualLoadingOverlay = new VirtualLoadingOverlay(LogoLoadingIndicator.Size.STANDARD);
            tableLoadingOverlay.setStyle("-fx-background-color: transparent; -fx-background-radius: 0;");
            tableLoadingOverlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            virtualLoadingOverlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            tableLoadingOverlay.getChildren().setAll(virtualLoadingOverlay);
        }
        // The message suppliers are evaluated by the overlay on demand, so they always use the
        // current display title.
        virtualLoadingOverlay.bind(vm.loadingProperty(), 
            () -> "Loading " + displayTitle(), 
            () -> "Discovering " + displayTitle().toLowerCase() + " and telemetry across cluster...");

        // Loading overlay is visible and managed only while loading
        tableLoadingOverlay.managedProperty().bind(vm.loadingProperty());
        tableLoadingOverlay.visibleProperty().bind(vm.loadingProperty());

        // Loading-state UI updates always run on the FX application thread
        final Runnable onLoadingChange = () -> {
            boolean isLoading = vm.loadingProperty().get();
            if (isLoading) {
                tableLoadingOverlay.toFront();
            } else {
                initialLoadCompleted = true;
            }
            refreshTablePlaceholder();
        };

        // The view model may change the loading flag from a background thread, so UI work is done
        // directly only on the FX thread and otherwise posted with runLater.
        vm.loadingProperty().addListener((obs, oldVal, isLoading) -> {
            if (javafx.application.Platform.isFxApplicationThread()) {
                onLoadingChange.run();
            } else {
                javafx.application.Platform.runLater(onLoadingChange);
            }
        });

        // Listen to table items changes to dynamically swap between blank state and rich empty state placeholder
        table.getItems().addListener((javafx.collections.ListChangeListener<T>) change -> {
            if (!vm.loadingProperty().get() && initialLoadCompleted) {
                refreshTablePlaceholder();
            }
        });

        if (tableLoadingLabel != null) {
            tableLoadingLabel.setText("Loading " + displayTitle() + "...");
        }
        if (vm.loadingProperty().get()) {
            tableLoadingOverlay.toFront();
        }

        refreshTablePlaceholder();

        table.getColumns().clear();
        // Namespace visibility is worked out once here from the scope badge. refresh reapplies it,
        // so a scope change shows or hides the column on the next reload.
        boolean allScope = isAllNamespacesScope();
        for (ColumnSpec<T, ?> s : specs) {
            @SuppressWarnings("unchecked")
            ColumnSpec<T, Object> spec = (ColumnSpec<T, Object>) s;

            TableColumn<T, Object> col = new TableColumn<>(spec.title());
            col.setPrefWidth(spec.prefWidth());
            if (spec.alignmentCss() != null) {
                col.setStyle(spec.alignmentCss());
            }

            // Make Namespace column visible only when the scope covers all namespaces
            if ("Namespace".equalsIgnoreCase(spec.title().trim())) {
                col.setVisible(allScope);
            }

            col.setCellValueFactory(cd -> (ObservableValue<Object>) spec.valueFactory().apply(cd.getValue()));
            // A module-supplied cell factory wins. Only columns without one and with an
            // identifier-like title get the hover copy button.
            if (spec.cellFactory() != null) {
                col.setCellFactory(spec.cellFactory());
            } else if (isCopyableIdentifierColumn(spec.title())) {
                col.setCellFactory(copyableTextCell());
            }
            table.getColumns().add(col);
        }

        // Right-clicking a row selects only that row before the menu opens. Through the selection
        // listener this opens the details pane for it, so menu actions and details refer to the
        // same row.
        table.setRowFactory(tv -> {
            TableRow<T> row = new TableRow<>();
            row.setOnContextMenuRequested(event -> {
                if (row.isEmpty() || row.getItem() == null) {
                    return;
                }
                table.getSelectionModel().clearAndSelect(row.getIndex());
                ContextMenu cm = buildRowContextMenu(row.getItem(), row.getIndex());
                PopupThemeSupport.syncContextMenu(cm, row);
                cm.show(row, event.getScreenX(), event.getScreenY());
                event.consume();
            });
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    openDetails(row.getItem());
                }
            });
            return row;
        });

        // Selection count sets the mode: more than one shows the bulk bar, exactly one opens
        // details for that row, and zero closes details unless refresh is restoring a selection.
        table.getSelectionModel().getSelectedItems().addListener((javafx.collections.ListChangeListener<T>) c -> {
            javafx.collections.ObservableList<T> selected = table.getSelectionModel().getSelectedItems();
            int size = selected.size();
            
            if (size > 1) {
                // Show bulk bar
                if (floatingBulkBar != null) {
                    bulkCountLabel.setText(size + " " + displayTitle().toLowerCase() + " selected");
                    floatingBulkBar.setManaged(true);
                    floatingBulkBar.setVisible(true);
                }
            } else {
                // Hide or update single item
                if (floatingBulkBar != null) {
                    floatingBulkBar.setManaged(false);
                    floatingBulkBar.setVisible(false);
                }
                
                if (size == 1 && details != null) {
                    T item = selected.get(0);
                    LoggerUtil.info("[Resource] Selected " + module.logResourceName() + " → " + describeSelection(item)
                            + formatScopeForLog(module.logScopeDescription()));
                    openDetails(item);
                } else if (size == 0 && details != null) {
                    if (suppressSelectionClearClose) {
                        return;
                    }
                    LoggerUtil.info("[Resource] Cleared selection for " + module.logResourceName());
                    // closeDetails clears the selection only while an item is still selected, so
                    // this nested call ends without a loop: the second pass finds nothing
                    // selected.
                    closeDetails();
                }
            }
        });
    }

    /**
     * The combo box and the view model are both set to 10 before the listener is attached, so the
     * initial value does not trigger a second page-size update.
     */
    private void setupPaging() {
        pageSizeBox.getItems().setAll(10, 25, 50, 100);
        pageSizeBox.setValue(10);
        vm.pageSizeProperty().set(10);

        pageSizeBox.getStyleClass().add("pagination-combo");
        pageSizeBox.setMinWidth(USE_PREF_SIZE);

        pageSizeBox.setButtonCell(pageSizeCell());
        pageSizeBox.setCellFactory(list -> pageSizeCell());

        pageSizeBox.valueProperty().addListener((obs, ov, nv) -> {
            if (nv != null) {
                vm.pageSizeProperty().set(nv);
            }
            updateTableHeight();
        });

        prevBtn.setText(null);
        org.kordamp.ikonli.javafx.FontIcon prevIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.CHEVRON_LEFT);
        prevIcon.setIconSize(13);
        prevIcon.setMouseTransparent(true);
        prevBtn.setGraphic(prevIcon);
        prevBtn.getStyleClass().add("pagination-btn");
        prevBtn.setCursor(Cursor.HAND);
        prevBtn.setFocusTraversable(false);
        prevBtn.setMinWidth(USE_PREF_SIZE);
        prevBtn.setTooltip(TooltipSupport.create("Previous page", prevBtn));

        nextBtn.setText(null);
        org.kordamp.ikonli.javafx.FontIcon nextIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.CHEVRON_RIGHT);
        nextIcon.setIconSize(13);
        nextIcon.setMouseTransparent(true);
        nextBtn.setGraphic(nextIcon);
        nextBtn.getStyleClass().add("pagination-btn");
        nextBtn.setCursor(Cursor.HAND);
        nextBtn.setFocusTraversable(false);
        nextBtn.setMinWidth(USE_PREF_SIZE);
        nextBtn.setTooltip(TooltipSupport.create("Next page", nextBtn));

        // Page changes are delegated to the view model. The height is recomputed right away, and
        // the page list listener below recomputes it again when the rows change.
        prevBtn.setOnAction(e -> { vm.prevPage(); updateTableHeight(); });
        nextBtn.setOnAction(e -> { vm.nextPage(); updateTableHeight(); });

        pageInfo.textProperty().bind(vm.pageInfoProperty());
        vm.page().addListener((javafx.collections.ListChangeListener<T>) c -> updateTableHeight());

        updateTableHeight();
    }

    /**
     * Shows the bare number for each page-size option and nothing for empty cells, both in the
     * drop-down list and in the button.
     */
    private ListCell<Integer> pageSizeCell() {
        return new ListCell<>() {

            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : String.valueOf(item));
            }
        };
    }

    /**
     * Preferred height is header plus rows plus 2px, with visible rows capped by page size and by
     * 15 and at least 1. For page size 50 with 50 rows at 36px: 38 + 540 + 2 = 580. An empty page
     * gives 76, raised to the 180 floor.
     */
    private void updateTableHeight() {
        int pageSize = vm.pageSizeProperty().get();
        int count = table.getItems() == null ? 0 : table.getItems().size();

        int maxVisible = Math.min(pageSize, 15);
        int visibleRows = Math.min(Math.max(count, 1), maxVisible);

        double rowHeight = table.getFixedCellSize() > 0 ? table.getFixedCellSize() : 36;
        double headerHeight = 38;
        double h = headerHeight + (rowHeight * visibleRows) + 2;

        table.setPrefHeight(Math.max(180, h));
        // This 60px floor replaces the 160px set in setupTable, so when details open the divider
        // can shrink the table well below its preferred height.
        table.setMinHeight(60); // Low floor prevents SplitPane from force-collapsing table
        table.setMaxHeight(Double.MAX_VALUE); // User can expand beyond page cap
    }

    /**
     * Installs the module's details node if there is one, wires the pane's header buttons, and
     * ends by closing the pane, so the page always starts with the table alone.
     */
    private void setupDetails(Optional<DetailsPane<T>> pane) {
        detailsBox.getChildren().clear();
        details = null;

        if (contentSplitPane != null) {
            // Bind split pane to resize responsively with both children
            SplitPane.setResizableWithParent(tableSection, true);
            SplitPane.setResizableWithParent(detailsSection, true);
        }
        if (tableSection != null) {
            tableSection.setMinHeight(60);
        }
        if (detailsSection != null) {
            detailsSection.setMinHeight(60);
        }

        if (pane.isPresent()) {
            details = pane.get();
            Node n = details.node();
            javafx.scene.layout.VBox.setVgrow(n, Priority.ALWAYS);
            detailsBox.getChildren().add(n);
        }

        if (copyDetailsNameBtn != null) {
            FontIcon copyIcon = new FontIcon(Feather.COPY);
            copyIcon.setMouseTransparent(true);
            copyDetailsNameBtn.setGraphic(copyIcon);
            copyDetailsNameBtn.setMinWidth(Region.USE_PREF_SIZE);
            copyDetailsNameBtn.setCursor(Cursor.HAND);
            copyDetailsNameBtn.setFocusTraversable(false);
            copyDetailsNameBtn.setTooltip(TooltipSupport.create("Copy Resource Name", copyDetailsNameBtn));
            // Copies the identity string from describeSelection, for example "namespace=default |
            // name=web", not just the name. Nothing is copied while no row is open.
            copyDetailsNameBtn.setOnAction(e -> {
                if (currentSelectedIdentity != null && !currentSelectedIdentity.isBlank()) {
                    ClipboardSupport.copy(currentSelectedIdentity, "Copied: " + currentSelectedIdentity);
                }
            });
        }

        if (splitHalfBtn != null) {
            splitHalfBtn.setMinWidth(Region.USE_PREF_SIZE);
            splitHalfBtn.setCursor(Cursor.HAND);
            splitHalfBtn.setFocusTraversable(false);
            splitHalfBtn.setTooltip(TooltipSupport.create("Split 50/50", splitHalfBtn));
            splitHalfBtn.setOnAction(e -> snapDetailsSplit(0.5));
        }

        if (splitExpandedBtn != null) {
            splitExpandedBtn.setMinWidth(Region.USE_PREF_SIZE);
            splitExpandedBtn.setCursor(Cursor.HAND);
            splitExpandedBtn.setFocusTraversable(false);
            splitExpandedBtn.setTooltip(TooltipSupport.create("Expand Inspector (75%)", splitExpandedBtn));
            // The divider position is the table's share, so 0.25 leaves 75% for details, as the
            // tooltip says. updatePresetButtons marks this button for positions below 0.4.
            splitExpandedBtn.setOnAction(e -> snapDetailsSplit(0.25));
        }

        if (splitMaxBtn != null) {
            splitMaxBtn.setMinWidth(Region.USE_PREF_SIZE);
            splitMaxBtn.setCursor(Cursor.HAND);
            splitMaxBtn.setFocusTraversable(false);
            splitMaxBtn.setTooltip(TooltipSupport.create("Maximize Inspector (100% / m)", splitMaxBtn));
            // This button only maximizes. Restoring is done with the toggle button, Escape, M or a
            // double-click on the header.
            splitMaxBtn.setOnAction(e -> {
                if (!detailsMaximized) {
                    toggleMaximizeDetails();
                }
            });
        }

        if (maximizeDetailsBtn != null) {
            FontIcon maxIcon = new FontIcon(Feather.MAXIMIZE_2);
            maxIcon.setMouseTransparent(true);
            maximizeDetailsBtn.setGraphic(maxIcon);
            maximizeDetailsBtn.setMinWidth(Region.USE_PREF_SIZE);
            maximizeDetailsBtn.setCursor(Cursor.HAND);
            maximizeDetailsBtn.setFocusTraversable(false);
            maximizeDetailsBtn.setTooltip(TooltipSupport.create("Maximize Inspector (m / Shift+M / Double-click)", maximizeDetailsBtn));
            maximizeDetailsBtn.setOnAction(e -> toggleMaximizeDetails());
        }

        if (detailsHeaderBar != null) {
            javafx.scene.control.Tooltip.install(detailsHeaderBar, TooltipSupport.create("Double-click to Maximize / Restore", detailsHeaderBar));
            detailsHeaderBar.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && event.getButton() == javafx.scene.input.MouseButton.PRIMARY) {
                    toggleMaximizeDetails();
                    event.consume();
                }
            });
        }

        if (closeDetailsBtn != null) {
            FontIcon closeIcon = new FontIcon(Feather.X);
            closeIcon.setMouseTransparent(true);
            closeDetailsBtn.setGraphic(closeIcon);
            closeDetailsBtn.setMinWidth(Region.USE_PREF_SIZE);
            closeDetailsBtn.setCursor(Cursor.HAND);
            closeDetailsBtn.setFocusTraversable(false);
            closeDetailsBtn.setTooltip(TooltipSupport.create("Close Inspector (Esc)", closeDetailsBtn));
            closeDetailsBtn.setOnAction(e -> closeDetails());
        }

        if (toggleOrientationBtn != null) {
            FontIcon orientIcon = new FontIcon(Feather.COLUMNS);
            orientIcon.setMouseTransparent(true);
            toggleOrientationBtn.setGraphic(orientIcon);
            toggleOrientationBtn.setMinWidth(Region.USE_PREF_SIZE);
            toggleOrientationBtn.setCursor(Cursor.HAND);
            toggleOrientationBtn.setFocusTraversable(false);
            toggleOrientationBtn.setTooltip(TooltipSupport.create("Dock to Right", toggleOrientationBtn));
            toggleOrientationBtn.setOnAction(e -> toggleSplitOrientation());
        }

        // Closing during setup removes the details section from the split pane, clears the details
        // content and marks the 50/50 preset.
        closeDetails();
    }

    /**
     * Open means maximized, or the details section is inside the split pane. The auto-refresh
     * timer and refresh both rely on this test.
     */
    public boolean isDetailsOpen() {
        return detailsMaximized || (contentSplitPane != null
                && detailsSection != null
                && contentSplitPane.getItems().contains(detailsSection));
    }

    /**
     * Returns the page to table-only: leaves maximized mode with the table back at index 0,
     * removes details, resets preferred sizes to computed (-1), restores the page-driven height,
     * clears selection and identity, and empties the details pane.
     */
    public void closeDetails() {
        // Clear maximized state
        if (detailsMaximized) {
            detailsMaximized = false;
            if (contentSplitPane != null && tableSection != null && !contentSplitPane.getItems().contains(tableSection)) {
                contentSplitPane.getItems().add(0, tableSection);
            }
            if (maximizeDetailsBtn != null) {
                maximizeDetailsBtn.setGraphic(new FontIcon(Feather.MAXIMIZE_2));
                maximizeDetailsBtn.setTooltip(TooltipSupport.create("Maximize Inspector (m / Shift+M / Double-click)", maximizeDetailsBtn));
            }
        }

        if (contentSplitPane != null && detailsSection != null) {
            contentSplitPane.getItems().remove(detailsSection);
        }
        
        // Release all custom preferred dimensions so table fills whole space on next open/layout
        if (tableSection != null) {
            tableSection.setPrefHeight(-1);
            tableSection.setPrefWidth(-1);
        }
        
        updateTableHeight(); // bring the table back to its page-size-driven height
        
        // Clear selection completely when collapsing details pane
        if (table != null && table.getSelectionModel().getSelectedItem() != null) {
            table.getSelectionModel().clearSelection();
        }
        
        currentSelectedIdentity = "";
        
        if (details != null) {
            details.clear();
        }
        updatePresetButtons(0.5);
    }

    public void openDetails(T row) {
        openDetails(row, null);
    }

    /**
     * Shows a row in the details pane, optionally on the named tab. It returns early with no
     * details pane or a null row. If the pane was already open on the same identity, the content
     * is kept instead of reloaded.
     */
    public void openDetails(T row, String tabId) {
        if (details == null || row == null) {
            return;
        }
        
        boolean wasOpen = contentSplitPane != null && detailsSection != null && contentSplitPane.getItems().contains(detailsSection);
        String newIdentity = describeSelection(row);
        
        // If panel was already open and represents the SAME item, we preserve current logs and history!
        boolean sameItem = wasOpen && currentSelectedIdentity != null && currentSelectedIdentity.equals(newIdentity);
        currentSelectedIdentity = newIdentity;
        
        if (contentSplitPane != null && detailsSection != null) {
            boolean wasClosed = !contentSplitPane.getItems().contains(detailsSection);
            if (wasClosed) {
                // Here details were not in the split pane while still flagged maximized. They are
                // then put back alone, so the table stays hidden.
                if (detailsMaximized) {
                    // Inspector was maximized, directly populate so it keeps taking full screen
                    contentSplitPane.getItems().setAll(detailsSection);
                } else {
                    // Inspector was closed, restore/add it to the split pane and restore saved divider position
                    if (!contentSplitPane.getItems().contains(tableSection)) {
                        contentSplitPane.getItems().add(0, tableSection);
                    }
                    contentSplitPane.getItems().add(detailsSection);

                    // Multi-pass layout hook to restore the user-saved divider percentage position. 
                    // Sanity check savedDividerPosition so it doesn't get corrupted or stuck at near-zero values.
                    boolean isVertical = contentSplitPane.getOrientation() == javafx.geometry.Orientation.VERTICAL;
                    // A saved divider outside the open range 0.08 to 0.92 falls back to 0.5 when
                    // stacked vertically and 0.55 when side by side, the same defaults
                    // toggleSplitOrientation uses.
                    double defaultSafeSplit = isVertical ? 0.5 : 0.55;
                    double targetPos = (savedDividerPosition > 0.08 && savedDividerPosition < 0.92)
                            ? savedDividerPosition 
                            : defaultSafeSplit;
                    
                    applySplitDivider(targetPos);
                }
            }
        }
        
        if (detailsHeaderTitle != null) {
            detailsHeaderTitle.setText(displayTitle() + ": " + currentSelectedIdentity);
        }
        
        // Only trigger onSelected to reload details if we have switched to a DIFFERENT item.
        // This lets background auto-refresh update the table list without wiping the details state.
        if (!sameItem) {
            // When the row changed, or the pane was closed before, the pane reloads its content
            // for the new row. Skipping it for the same row keeps the state built up in the pane.
            details.onSelected(row);
        }
        
        if (tabId != null) {
            // Tab activation is posted with runLater so it runs after the current selection
            // handling, including onSelected above, has finished.
            javafx.application.Platform.runLater(() -> details.activateTab(tabId));
        }
    }

    /**
     * Moves the divider to targetPos and stores it as the saved position. If the pane already has
     * a size above 120px, preferred sizes are set in proportion, for example 1000px wide at 0.55
     * gives 550 for the table and 450 for details. The position is then reapplied over two later
     * pulses.
     */
    private void applySplitDivider(double targetPos) {
        if (contentSplitPane != null && detailsSection != null) {
            savedDividerPosition = targetPos;
            boolean isVertical = contentSplitPane.getOrientation() == javafx.geometry.Orientation.VERTICAL;
            double totalSpan = isVertical ? contentSplitPane.getHeight() : contentSplitPane.getWidth();
            
            // If pane has layout size, calculate proportional sizes to force splitter physical bounds
            if (totalSpan > 120) {
                double firstSize = totalSpan * targetPos;
                double secondSize = totalSpan * (1.0 - targetPos);
                
                if (isVertical) {
                    if (tableSection != null) tableSection.setPrefHeight(firstSize);
                    detailsSection.setPrefHeight(secondSize);
                } else {
                    if (tableSection != null) tableSection.setPrefWidth(firstSize);
                    detailsSection.setPrefWidth(secondSize);
                }
            }

            // The position is set now and again after two later pulses, since a freshly added
            // split pane may recompute dividers during layout. The preferred sizes are released
            // only on the last pass.
            contentSplitPane.setDividerPositions(targetPos);
            
            // Defer layout locks to next pulses to override any async reset from SplitPane layout passes
            javafx.application.Platform.runLater(() -> {
                contentSplitPane.applyCss();
                contentSplitPane.layout();
                
                // Force update of physical divider handles using setPosition which always overrides any host geometry recalculation
                if (!contentSplitPane.getDividers().isEmpty()) {
                    contentSplitPane.getDividers().get(0).setPosition(targetPos);
                }
                contentSplitPane.setDividerPositions(targetPos);
                
                javafx.application.Platform.runLater(() -> {
                    if (!contentSplitPane.getDividers().isEmpty()) {
                        contentSplitPane.getDividers().get(0).setPosition(targetPos);
                    }
                    // Release preferred geometry limits so resizing handles remain completely flexible
                    if (tableSection != null) {
                        tableSection.setPrefHeight(-1);
                        tableSection.setPrefWidth(-1);
                    }
                    if (detailsSection != null && !detailsMaximized) {
                        detailsSection.setPrefHeight(-1);
                        detailsSection.setPrefWidth(-1);
                    }
                });
            });
            updatePresetButtons(targetPos);
        }
    }

    /**
     * Marks at most one preset: maximized gives the max button, 0.4 to 0.6 gives 50/50 (so 0.55
     * counts as half), below 0.4 gives expanded, and above 0.6 marks nothing.
     */
    private void updatePresetButtons(double pos) {
        if (splitHalfBtn != null) splitHalfBtn.getStyleClass().remove("active");
        if (splitExpandedBtn != null) splitExpandedBtn.getStyleClass().remove("active");
        if (splitMaxBtn != null) splitMaxBtn.getStyleClass().remove("active");

        if (detailsMaximized) {
            if (splitMaxBtn != null) splitMaxBtn.getStyleClass().add("active");
        } else if (pos >= 0.4 && pos <= 0.6) {
            if (splitHalfBtn != null) splitHalfBtn.getStyleClass().add("active");
        } else if (pos < 0.4) {
            if (splitExpandedBtn != null) splitExpandedBtn.getStyleClass().add("active");
        }
    }

    /**
     * Does nothing unless details are in the split pane. Leaving maximized mode first puts the
     * table back, so the divider has two items to split.
     */
    private void snapDetailsSplit(double dividerPos) {
        if (contentSplitPane == null || detailsSection == null || !contentSplitPane.getItems().contains(detailsSection)) {
            return;
        }
        // If maximized, restore normal view first
        if (detailsMaximized) {
            detailsMaximized = false;
            if (!contentSplitPane.getItems().contains(tableSection)) {
                contentSplitPane.getItems().add(0, tableSection);
            }
            if (maximizeDetailsBtn != null) {
                maximizeDetailsBtn.setGraphic(new FontIcon(Feather.MAXIMIZE_2));
                maximizeDetailsBtn.setTooltip(TooltipSupport.create("Maximize Inspector (m / Shift+M / Double-click)", maximizeDetailsBtn));
            }
        }
        applySplitDivider(dividerPos);
        // Restore focus to the list after layout settles
        javafx.application.Platform.runLater(() -> {
            if (table != null) table.requestFocus();
        });
    }

    /**
     * Switches details between full size and split. Before the table is removed, a divider
     * position between 0.08 and 0.92 is saved so that restoring returns to the user's split;
     * otherwise restoring uses 0.5.
     */
    public void toggleMaximizeDetails() {
        if (contentSplitPane == null || detailsSection == null || !contentSplitPane.getItems().contains(detailsSection)) {
            return;
        }

        detailsMaximized = !detailsMaximized;
        if (detailsMaximized) {
            // Retrieve and save current divider proportion before wiping elements from SplitPane
            if (contentSplitPane.getDividers() != null && !contentSplitPane.getDividers().isEmpty()) {
                double currentPos = contentSplitPane.getDividers().get(0).getPosition();
                if (currentPos > 0.08 && currentPos < 0.92) {
                    savedDividerPosition = currentPos;
                }
            }

            // Maximize: remove table from SplitPane so details takes full real estate
            if (contentSplitPane.getItems().contains(tableSection)) {
                contentSplitPane.getItems().remove(tableSection);
            }
            if (detailsSection != null) {
                detailsSection.setPrefHeight(-1);
                detailsSection.setPrefWidth(-1);
                // Details become focus traversable and focus is requested on the next pulse, so
                // keyboard focus does not stay on the table that was just removed.
                detailsSection.setFocusTraversable(true);
                javafx.application.Platform.runLater(() -> detailsSection.requestFocus());
            }
            if (maximizeDetailsBtn != null) {
                maximizeDetailsBtn.setGraphic(new FontIcon(Feather.MINIMIZE_2));
                maximizeDetailsBtn.setTooltip(TooltipSupport.create("Restore Inspector (m / Shift+M / Esc)", maximizeDetailsBtn));
            }
            updatePresetButtons(1.0);
        } else {
            // Restore: add table back and reapply split
            if (!contentSplitPane.getItems().contains(tableSection)) {
                contentSplitPane.getItems().add(0, tableSection);
            }
            if (maximizeDetailsBtn != null) {
                maximizeDetailsBtn.setGraphic(new FontIcon(Feather.MAXIMIZE_2));
                maximizeDetailsBtn.setTooltip(TooltipSupport.create("Maximize Inspector (m / Shift+M / Double-click)", maximizeDetailsBtn));
            }
            double restorePos = savedDividerPosition > 0.08 && savedDividerPosition < 0.92 ? savedDividerPosition : 0.5;
            applySplitDivider(restorePos);
            // Restore focus to the list
            javafx.application.Platform.runLater(() -> {
                if (table != null) table.requestFocus();
            });
        }
    }

    /**
     * Flips between side-by-side and stacked layout and resets the divider to that layout's
     * default. Icon and tooltip name the other dock position, the one the next click switches to.
     */
    private void toggleSplitOrientation() {
        if (contentSplitPane == null) return;
        if (contentSplitPane.getOrientation() == javafx.geometry.Orientation.HORIZONTAL) {
            // Switch to bottom docked mode
            contentSplitPane.setOrientation(javafx.geometry.Orientation.VERTICAL);
            if (toggleOrientationBtn != null) {
                toggleOrientationBtn.setGraphic(new FontIcon(Feather.COLUMNS));
                toggleOrientationBtn.setTooltip(TooltipSupport.create("Dock to Right", toggleOrientationBtn));
            }
            contentSplitPane.setDividerPositions(0.5);
        } else {
            // Switch to side docked mode
            contentSplitPane.setOrientation(javafx.geometry.Orientation.HORIZONTAL);
            if (toggleOrientationBtn != null) {
                toggleOrientationBtn.setGraphic(new FontIcon(Feather.LAYOUT));
                toggleOrientationBtn.setTooltip(TooltipSupport.create("Dock to Bottom", toggleOrientationBtn));
            }
            contentSplitPane.setDividerPositions(0.55);
        }
    }

    /**
     * Flips row density. Both style classes are added only if missing and removed together, and
     * the fixed cell size changes between 28 and 36. For page size 10 with 10 rows, the preferred
     * height goes from 400 to 320.
     */
    private void toggleDensity() {
        compactDensity = !compactDensity;
        if (compactDensity) {
            if (!table.getStyleClass().contains("compact-density")) {
                table.getStyleClass().add("compact-density");
            }
            // Add compact-table marker class for global theme matching
            if (!table.getStyleClass().contains("compact-table")) {
                table.getStyleClass().add("compact-table");
            }
            table.setFixedCellSize(28);
            Toast.show("Compact view enabled (28px row height)");
        } else {
            table.getStyleClass().remove("compact-density");
            table.getStyleClass().remove("compact-table");
            table.setFixedCellSize(36);
            Toast.show("Standard view enabled (36px row height)");
        }
        // Styles triggered, trigger layout update
        updateTableHeight();
    }

    /**
     * Copy-to-clipboard for the last command. Blank text or a lone em dash counts as no command
     * and shows a toast instead of copying.
     */
    private void setupStatusBar() {
        if (copyCmdBtn != null) {
            copyCmdBtn.setCursor(Cursor.HAND);
            copyCmdBtn.setFocusTraversable(false);
            if (copyCmdBtn.getGraphic() != null) {
                copyCmdBtn.getGraphic().setMouseTransparent(true);
            }
            copyCmdBtn.setTooltip(TooltipSupport.create("Copy Command to Clipboard", copyCmdBtn));
            copyCmdBtn.setOnAction(e -> {
                String cmd = lastCmdLabel.getText();
                if (cmd == null || cmd.isBlank() || "—".equals(cmd)) {
                    Toast.show("No command to copy.");
                } else {
                    final javafx.scene.input.ClipboardContent c = new javafx.scene.input.ClipboardContent();
                    c.putString(cmd);
                    javafx.scene.input.Clipboard.getSystemClipboard().setContent(c);
                    Toast.show("Command copied!");
                }
            });
        }
    }

    /**
     * Reloads through the view model. The page first goes back to the blank placeholder if nothing
     * has been shown yet, then counts are refreshed and Namespace visibility reapplied. When
     * details are open, a one-shot listener re-selects the same row once loading ends.
     */
    public void refresh() {
        if (!initialLoadCompleted || table.getItems().isEmpty()) {
            table.setPlaceholder(blankPlaceholder);
            emptyStateBox.setVisible(false);
            emptyStateBox.setManaged(false);
            emptyStateBox.setOpacity(0.0);
        }
        refreshTablePlaceholder();
        updateFilterCounts();
        boolean allScope = isAllNamespacesScope();
        for (TableColumn<T, ?> col : table.getColumns()) {
            if ("Namespace".equalsIgnoreCase(col.getText())) {
                col.setVisible(allScope);
            }
        }
        // Preserve details pane state: if details are open, re-select the same item
        // once the ViewModel finishes loading
        if (isDetailsOpen() && currentSelectedIdentity != null && !currentSelectedIdentity.isBlank()) {
            // The flag stays set until the deferred re-selection below has run, so clearing the
            // selection during reload does not close the pane being preserved.
            suppressSelectionClearClose = true;
            final String preservedId = currentSelectedIdentity;
            javafx.beans.value.ChangeListener<Boolean> restoreListener = new javafx.beans.value.ChangeListener<>() {
                @Override
                public void changed(javafx.beans.value.ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) {
                    if (!newVal) {
                        // Loading complete; stop listening
                        vm.loadingProperty().removeListener(this);
                        javafx.application.Platform.runLater(() -> {
                            try {
                                // Iterate items to find the previously selected item by identity
                                boolean found = false;
                                if (table.getItems() != null) {
                                    for (int i = 0; i < table.getItems().size(); i++) {
                                        T item = table.getItems().get(i);
                                        if (preservedId.equals(describeSelection(item))) {
                                            // Select it cleanly so inspector view updates and stays intact
                                            table.getSelectionModel().clearAndSelect(i);
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                if (!found) {
                                    LoggerUtil.info("[Resource] Previously selected item no longer in view after refresh: " + preservedId);
                                }
                            } finally {
                                // Cleared in finally so an exception during the search cannot
                                // leave selection clears suppressed for good, which would block
                                // later closing of the pane.
                                suppressSelectionClearClose = false;
                            }
                        });
                    }
                }
            };
            vm.loadingProperty().addListener(restoreListener);
        }
        // The view model reload is started only after the restore listener is registered, so the
        // loading transition it causes cannot be missed.
        vm.refresh();
    }

    /**
     * A blank scope counts as all namespaces, as does any scope with "ALL" as a separate word in
     * any case. "Namespace: ALL" gives true, "Namespace: default" gives false.
     */
    private boolean isAllNamespacesScope() {
        String scope = resolveScopeBadge();
        return scope.isBlank() || java.util.Arrays.stream(scope.split("[\\s:]+")).anyMatch("ALL"::equalsIgnoreCase);
    }

    /**
     * Can be called from any thread: the log line is written at once, while the label update is
     * posted to the FX thread.
     */
    public void showCommand(String cmd) {
        LoggerUtil.info("[Resource] Command [" + module.logResourceName() + "] " + summarizeCommandForLog(cmd)
                + formatScopeForLog(module.logScopeDescription()));
        javafx.application.Platform.runLater(() -> lastCmdLabel.setText(cmd));
    }

    /**
     * Builds the menu for one right-clicked row: fixed inspect, YAML and copy items, then the
     * module's row actions for that item, then Refresh. Because the menu is built per click,
     * action lists can depend on the row.
     */
    private ContextMenu buildRowContextMenu(T item, int rowIndex) {
        ContextMenu cm = new ContextMenu();
        cm.getStyleClass().add("context-menu");

        MenuItem inspectItem = new MenuItem("Inspect Details");
        FontIcon inspectIcon = new FontIcon(Feather.INFO);
        inspectIcon.setIconSize(13);
        inspectItem.setGraphic(inspectIcon);
        inspectItem.setOnAction(e -> {
            table.getSelectionModel().clearAndSelect(rowIndex);
            openDetails(item);
        });

        MenuItem viewYamlItem = new MenuItem("View / Edit YAML");
        FontIcon yamlIcon = new FontIcon(Feather.FILE_TEXT);
        yamlIcon.setIconSize(13);
        viewYamlItem.setGraphic(yamlIcon);
        viewYamlItem.setOnAction(e -> {
            table.getSelectionModel().clearAndSelect(rowIndex);
            openDetails(item, "yaml");
        });

        MenuItem copyNameItem = new MenuItem("Copy Name");
        FontIcon copyNameIcon = new FontIcon(Feather.COPY);
        copyNameIcon.setIconSize(13);
        copyNameItem.setGraphic(copyNameIcon);
        copyNameItem.setOnAction(e -> {
            // Reads the row's name by reflection and falls back to its id. If both are blank
            // nothing is copied.
            String name = readValue(item, "name");
            if (name.isBlank()) name = readValue(item, "id");
            if (!name.isBlank()) {
                ClipboardSupport.copy(name, "Copied: " + name);
            }
        });

        MenuItem copyJsonItem = new MenuItem("Copy JSON Summary");
        FontIcon copyJsonIcon = new FontIcon(Feather.CODE);
        copyJsonIcon.setIconSize(13);
        copyJsonItem.setGraphic(copyJsonIcon);
        copyJsonItem.setOnAction(e -> copyItemAsJson(item));

        MenuItem copyItem = new MenuItem("Copy Identity");
        FontIcon copyItemIcon = new FontIcon(Feather.FILE_TEXT);
        copyItemIcon.setIconSize(13);
        copyItem.setGraphic(copyItemIcon);
        copyItem.setOnAction(e -> ClipboardSupport.copy(describeSelection(item), "Copied details to clipboard."));
        
        cm.getItems().addAll(inspectItem, viewYamlItem, copyNameItem, copyJsonItem, copyItem);
        
        java.util.List<com.jalvezo.studio.view.modules.workloads.common.WorkloadActionSpec<T>> customActions = module.rowContextMenuActions(item, uiContext);
        if (customActions != null && !customActions.isEmpty()) {
            cm.getItems().add(new javafx.scene.control.SeparatorMenuItem());
            for (com.jalvezo.studio.view.modules.workloads.common.WorkloadActionSpec<T> a : customActions) {
                // The action's tooltip doubles as the menu label, with "Action" when it has none.
                // Unlike the bulk handlers, exceptions from these actions are not caught here.
                MenuItem m = new MenuItem(a.tooltip() == null ? "Action" : a.tooltip());
                if (a.iconLiteral() != null && !a.iconLiteral().isBlank()) {
                    org.kordamp.ikonli.javafx.FontIcon customIcon = com.jalvezo.studio.view.modules.workloads.common.WorkloadActionsCell.resolveIcon(a.iconLiteral());
                    customIcon.setIconSize(13);
                    m.setGraphic(customIcon);
                }
                m.setOnAction(ev -> a.action().accept(uiContext, item));
                cm.getItems().add(m);
            }
        }
        
        MenuItem refreshItem = new MenuItem("Refresh");
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(13);
        refreshItem.setGraphic(refreshIcon);
        refreshItem.setOnAction(e -> refresh());
        
        cm.getItems().addAll(new javafx.scene.control.SeparatorMenuItem(), refreshItem);
        PopupThemeSupport.syncContextMenu(cm, table);
        return cm;
    }

    /**
     * Builds a flat JSON object from the visible, named, non-Actions columns, with each cell value
     * as a string. Backslashes are escaped before quotes and newlines, so a value a"b becomes
     * "a\"b" without doubling the new backslash.
     */
    private void copyItemAsJson(T item) {
        if (item == null) return;
        StringBuilder sb = new StringBuilder("{\n");
        java.util.List<javafx.scene.control.TableColumn<T, ?>> visibleCols = table.getColumns().stream()
                .filter(c -> c.isVisible() && c.getText() != null && !c.getText().isBlank() && !c.getText().equalsIgnoreCase("Actions"))
                .toList();
        for (int i = 0; i < visibleCols.size(); i++) {
            javafx.scene.control.TableColumn<T, ?> col = visibleCols.get(i);
            // getCellData uses the column's cell value factory, so the values match what the cells
            // display before formatting, and a null value becomes "".
            Object val = col.getCellData(item);
            String valStr = val == null ? "" : val.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
            sb.append("  \"").append(col.getText()).append("\": \"").append(valStr).append("\"");
            if (i < visibleCols.size() - 1) {
                sb.append(",\n");
            } else {
                sb.append("\n");
            }
        }
        sb.append("}");
        ClipboardSupport.copy(sb.toString(), "Copied JSON summary to clipboard.");
    }

    private String describeSelection(T row) {
        if (row == null) {
            return "<none>";
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        appendIdentity(parts, "namespace", readValue(row, "namespace"));
        appendIdentity(parts, "name", readValue(row, "name"));
        appendIdentity(parts, "resource", readValue(row, "resource"));
        appendIdentity(parts, "id", readValue(row, "id"));
        appendIdentity(parts, "type", readValue(row, "type"));
        if (!parts.isEmpty()) {
            return String.join(" | ", parts);
        }
        return row.toString();
    }

    private void appendIdentity(java.util.List<String> parts, String key, String value) {
        // Empty values and the "--" filler are left out, so a row showing "--" for namespace
        // yields an identity with the name only.
        if (value != null && !value.isBlank() && !"--".equals(value)) {
            parts.add(key + "=" + value);
        }
    }

    /**
     * Tries a public accessor named baseName() first, then baseNameProperty().get(). Any failure
     * moves on to the next attempt or returns "". An accessor that exists but returns null gives
     * "" without trying the property.
     */
    private String readValue(T row, String baseName) {
        try {
            java.lang.reflect.Method method = row.getClass().getMethod(baseName);
            Object value = method.invoke(row);
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
        }
        try {
            java.lang.reflect.Method propertyMethod = row.getClass().getMethod(baseName + "Property");
            Object property = propertyMethod.invoke(row);
            java.lang.reflect.Method getMethod = property.getClass().getMethod("get");
            Object value = getMethod.invoke(property);
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Collapses whitespace runs to single spaces and caps the result at 220 characters: longer
     * commands keep their first 217 characters plus "...".
     */
    private String summarizeCommandForLog(String cmd) {
        if (cmd == null || cmd.isBlank()) {
            return "<none>";
        }
        String trimmed = cmd.trim().replaceAll("\\s+", " ");
        return trimmed.length() <= 220 ? trimmed : trimmed.substring(0, 217) + "...";
    }

    private String formatScopeForLog(String scope) {
        return scope == null || scope.isBlank() ? "" : " | " + scope.trim();
    }

    /**
     * Chooses what an empty table shows. During loading or before the first load the blank
     * placeholder is used. Otherwise the rich box is set up for, in order of priority, an active
     * search, a status filter other than ALL, or an empty scope. The table shows its placeholder
     * only when it has no rows.
     */
    private void refreshTablePlaceholder() {
        if (vm == null || vm.loadingProperty().get() || !initialLoadCompleted) {
            table.setPlaceholder(blankPlaceholder);
            emptyStateBox.setVisible(false);
            emptyStateBox.setManaged(false);
            emptyStateBox.setOpacity(0.0);
            return;
        }

        table.setPlaceholder(emptyStateBox);
        emptyStateBox.setVisible(true);
        emptyStateBox.setManaged(true);
        emptyStateBox.setOpacity(1.0);

        String title = displayTitle();
        String query = searchField != null && searchField.getText() != null ? searchField.getText().trim() : "";
        // A null status counts as ALL. For other values the uppercase form is compared, and then
        // lowercased for the message text.
        String status = vm.statusFilterProperty().get() == null ? "ALL" : vm.statusFilterProperty().get().toUpperCase(java.util.Locale.ROOT);

        if (!query.isBlank()) {
            emptyStateIcon.setIconCode(Feather.SEARCH);
            emptyStateTitle.setText("No matching " + title.toLowerCase() + " found");
            emptyStateDesc.setText("No resources matched your search \"" + query + "\". Check for typos or clear your search query.");
            emptyStateActionBtn.setText("Clear Search");
            emptyStateActionBtn.setVisible(true);
            emptyStateActionBtn.setManaged(true);
            emptyStateActionBtn.setOnAction(e -> {
                if (searchField != null) {
                    searchField.clear();
                    searchField.requestFocus();
                }
            });
        } else if (!"ALL".equals(status)) {
            emptyStateIcon.setIconCode(Feather.FILTER);
            // Example: status "FAILED" and title "Pods" give "No failed pods", and the button sets
            // the filter back to ALL through setStatusFilter.
            emptyStateTitle.setText("No " + status.toLowerCase() + " " + title.toLowerCase());
            emptyStateDesc.setText("There are currently no " + title.toLowerCase() + " in the " + status + " status.");
            emptyStateActionBtn.setText("Show All " + title);
            emptyStateActionBtn.setVisible(true);
            emptyStateActionBtn.setManaged(true);
            emptyStateActionBtn.setOnAction(e -> setStatusFilter("ALL"));
        } else {
            emptyStateIcon.setIconCode(Feather.INBOX);
            emptyStateTitle.setText("No " + title.toLowerCase() + " found");
            String scope = resolveScopeBadge();
            // The scope badge text goes into the message only when it names a single scope, for
            // example "No pods found in Namespace: default.".
            if (isAllNamespacesScope()) {
                emptyStateDesc.setText("No " + title.toLowerCase() + " exist in the active cluster.");
            } else {
                emptyStateDesc.setText("No " + title.toLowerCase() + " found in " + scope + ".");
            }
            emptyStateActionBtn.setText("Refresh " + title);
            emptyStateActionBtn.setVisible(true);
            emptyStateActionBtn.setManaged(true);
            emptyStateActionBtn.setOnAction(e -> refresh());
        }
    }
    /**
     * With reduced motion the header is set directly to its final state. Otherwise it fades in and
     * slides up 6px together over 180 ms.
     */
    private void animateHeader() {
        if (com.jalvezo.studio.view.util.UiPerformanceProfile.reduceMotion()) {
            headerBox.setOpacity(1.0);
            headerBox.setTranslateY(0);
            return;
        }
        headerBox.setOpacity(0.0);
        headerBox.setTranslateY(6);
        javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(Duration.millis(180), headerBox);
        fade.setFromValue(0.0);
        fade.setToValue(1.0);
        javafx.animation.TranslateTransition slide = new javafx.animation.TranslateTransition(Duration.millis(180), headerBox);
        slide.setFromY(6);
        slide.setToY(0);
        new javafx.animation.ParallelTransition(fade, slide).play();
    }

    /**
     * Module titles may be "Section — Name". The part after the em dash is displayed, so
     * "Workloads — Pods" shows "Pods", and a title without the separator is shown whole.
     */
    private String displayTitle() {
        String[] parts = splitTitle();
        return parts.length > 1 ? parts[1] : parts[0];
    }

    private String[] splitTitle() {
        // The split limit of 2 keeps any further separators in the second part, so "A — B — C"
        // displays "B — C".
        return module.title().split("\\s+—\\s+", 2);
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Normalizes namespace badges without regard to case: "namespace: all" and an empty
     * "Namespace:" both become "Namespace: ALL". Other text is only trimmed.
     */
    private String normalizeScopeBadge(String value) {
        String normalized = normalize(value);
        if (normalized.regionMatches(true, 0, "Namespace:", 0, "Namespace:".length())) {
            String scope = normalized.substring("Namespace:".length()).trim();
            if (scope.isBlank() || "all".equalsIgnoreCase(scope)) {
                scope = "ALL";
            }
            return "Namespace: " + scope;
        }
        return normalized;
    }

    /**
     * An explicit header scope tag wins. Cluster-level modules get "", which isAllNamespacesScope
     * treats as all namespaces. Other modules are checked by reflection for a namespace supplier.
     */
    private String resolveScopeBadge() {
        String explicit = normalizeScopeBadge(module.headerScopeTag());
        if (!explicit.isBlank()) {
            return explicit;
        }
        if (module instanceof AbstractClusterModule) {
            return "";
        }
        return normalizeScopeBadge(extractSupplierTag("getNamespace", "Namespace: "));
    }

    /**
     * Reads a Supplier stored in a field declared on the module's own class, since
     * getDeclaredField does not search superclasses. A missing field, a non-Supplier or a blank
     * result gives "". An exception thrown by the supplier itself propagates.
     */
    private String extractSupplierTag(String fieldName, String prefix) {
        try {
            Field field = module.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(module);
            if (!(value instanceof Supplier<?> supplier)) {
                return "";
            }
            Object resolved = supplier.get();
            String text = resolved == null ? "" : resolved.toString().trim();
            if (text.isBlank()) {
                return "";
            }
            return prefix + text;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return "";
        }
    }

    private record Crumb(String label, String route) {
    }

    /**
     * Cell factory for identifier-like columns: the text label plus a copy button that appears
     * only while the cell is hovered and holds a copyable value.
     */
    private Callback<javafx.scene.control.TableColumn<T, Object>, javafx.scene.control.TableCell<T, Object>> copyableTextCell() {
        return column -> new javafx.scene.control.TableCell<>() {
            private final javafx.scene.control.Label valueLabel = new javafx.scene.control.Label();
            private final org.kordamp.ikonli.javafx.FontIcon copyIcon = new org.kordamp.ikonli.javafx.FontIcon(Feather.COPY);
            private final javafx.scene.control.Button copyBtn = new javafx.scene.control.Button("", copyIcon);
            private final javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
            private final javafx.scene.layout.HBox box = new javafx.scene.layout.HBox(8, valueLabel, spacer, copyBtn);

            {
                valueLabel.getStyleClass().add("resource-copy-cell-text");
                valueLabel.setMaxWidth(Double.MAX_VALUE);
                javafx.scene.layout.HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);

                copyIcon.getStyleClass().add("resource-copy-cell-icon");
                copyBtn.getStyleClass().add("resource-table-copy-btn");
                // While hidden the button is also unmanaged, so it takes no width and the label
                // can use the whole cell.
                copyBtn.setManaged(false);
                copyBtn.setVisible(false);
                copyBtn.setFocusTraversable(false);
                copyBtn.setOnAction(event -> {
                    String value = valueLabel.getText();
                    // A lone "-" is treated as no value and is not copied. Consuming the event
                    // keeps the click from reaching the row.
                    if (value != null && !value.isBlank() && !"-".equals(value)) {
                        ClipboardSupport.copy(value, "Copied to clipboard.");
                        event.consume();
                    }
                });

                hoverProperty().addListener((obs, oldValue, hovered) -> updateCopyButtonVisibility(hovered));

                box.getStyleClass().add("resource-copy-cell-box");
                box.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused for other rows, so an empty cell must drop its graphic and hide
                // the button left over from its previous row.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    copyBtn.setManaged(false);
                    copyBtn.setVisible(false);
                    return;
                }

                String text = String.valueOf(item);
                valueLabel.setText(text);
                setText(null);
                setGraphic(box);
                // The button's visibility is recomputed from the current hover state, because a
                // reused cell may be under the mouse when it receives its new value.
                updateCopyButtonVisibility(isHover());
            }

            private void updateCopyButtonVisibility(boolean active) {
                boolean show = active && !isEmpty() && valueLabel.getText() != null && !valueLabel.getText().isBlank() && !"-".equals(valueLabel.getText());
                copyBtn.setManaged(show);
                copyBtn.setVisible(show);
            }
        };
    }

    /**
     * Substring match on the lowercased title against fixed fragments, so titles such as "Pod IP",
     * "Image Tag" or "Node Name" all get the copy button. A null or blank title never does.
     */
    private boolean isCopyableIdentifierColumn(String title) {
        if (title == null || title.isBlank()) {
            return false;
        }
        String lower = title.trim().toLowerCase();
        return lower.contains("name")
                || lower.contains("id")
                || lower.contains("resource")
                || lower.contains("context")
                || lower.contains("namespace")
                || lower.contains("environment")
                || lower.contains("cluster")
                || lower.contains("release")
                || lower.contains("image")
                || lower.contains("service")
                || lower.contains("pod")
                || lower.contains("deployment")
                || lower.contains("daemonset")
                || lower.contains("statefulset")
                || lower.contains("job")
                || lower.contains("cronjob")
                || lower.contains("ip")
                || lower.contains("endpoint")
                || lower.contains("host")
                || lower.contains("node");
    }
}
