/*
 * A generic JavaFX page lists one module's resources in a paged table, with header badges,
 * breadcrumbs, header action buttons, an optional details pane and a status bar that shows the
 * last command. The constructor loads the FXML and builds a view model from the module's filter
 * and fetch callbacks. It then wires the header, actions, table, paging, details and status bar in
 * that order. The view model owns filtering, paging and loading state, and the view binds to its
 * page list, loading flag and page-info text. Some header values and selection descriptions are
 * read by reflection from module fields and item accessors.
 */
package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.layout.ShellNavigation;
import com.jalvezo.studio.view.util.FxLoader;
import com.jalvezo.studio.view.util.UiPerformanceProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class ResourceListView<T> extends BorderPane {

    @FXML private VBox headerBox;
    @FXML private HBox breadcrumbBox;
    @FXML private Label pageTitleLabel;
    @FXML private HBox contextCard;
    @FXML private Label contextValueLabel;
    @FXML private HBox namespaceCard;
    @FXML private Label namespaceValueLabel;
    @FXML private HBox liveCard;
    @FXML private FontIcon liveDotIcon;
    @FXML private Label liveValueLabel;
    @FXML private TextField searchField;
    @FXML private HBox actionsBox;

    @FXML private TableView<T> table;
    @FXML private StackPane tableLoadingOverlay;
    @FXML private Label tableLoadingLabel;

    @FXML private ComboBox<Integer> pageSizeBox;
    @FXML private Button prevBtn;
    @FXML private Button nextBtn;
    @FXML private Label pageInfo;

    @FXML private VBox detailsBox;

    @FXML private Label lastCmdLabel;
    @FXML private Button copyCmdBtn;

    private final ResourceModule<T> module;
    private final ResourceListViewModel<T> vm;
    private DetailsPane<T> details;
    /**
     * Defaults to a no-op so breadcrumb links can call accept without a null check; setOnNavigate
     * keeps that rule by mapping null back to a no-op.
     */
    private Consumer<String> onNavigate = ignored -> {
    };
    /**
     * Created lazily on the first startLivePulse call and then reused, so repeated header
     * refreshes do not build new animations.
     */
    private Animation livePulse;
    /**
     * A single placeholder label whose text refreshTablePlaceholder rebuilds whenever the header
     * state is refreshed.
     */
    private final Label tablePlaceholder = new Label();

    /**
     * A crumb with a null route is rendered as plain text rather than a link.
     */
    private record Crumb(String label, String route) {
    }

    public ResourceListView(ResourceModule<T> module) {
        this.module = module;
        // Must run before anything else because it injects the @FXML fields that every setup step
        // below uses.
        FxLoader.load(this, "/view/modules/common/ResourceListView.fxml");
        getStyleClass().add("resource-page");

        // fetchPage is passed only when the module supports server-side paging; otherwise the view
        // model gets null and relies on module::fetch alone.
        vm = new ResourceListViewModel<>(
                module.filter(),
                module::fetch,
                module.supportsServerSidePaging() ? module::fetchPage : null,
                module.logResourceName(),
                module.route(),
                module::logScopeDescription);
        // Gives the module's actions and columns callbacks into showCommand and refresh on this
        // view.
        ResourceUiContext uiContext = new ResourceUiContext(this::showCommand, this::refresh);

        initializeHeader();
        setupActions(module.headerActions(uiContext));
        // setupDetails runs after this, but the selection listener registered here checks details
        // for null, so it stays safe in the meantime.
        setupTable(module.columns(uiContext));
        setupPaging();
        setupDetails(module.detailsPane());
        setupStatusBar();
    }

    public void setOnNavigate(Consumer<String> onNavigate) {
        // The breadcrumb lambdas read this field when clicked, so a handler set after construction
        // still takes effect for links that were already built.
        this.onNavigate = onNavigate != null ? onNavigate : ignored -> {
        };
    }

    private void initializeHeader() {
        buildBreadcrumbs();
        pageTitleLabel.setText(displayTitle());
        refreshHeaderState();
        searchField.setEditable(true);
        searchField.setFocusTraversable(true);
        searchField.setPromptText("Search in " + displayTitle() + "...");
        // The bidirectional binding lets typing in the field drive the view model's filter, and
        // filter changes made in the view model show up in the field.
        searchField.textProperty().bindBidirectional(vm.filterTextProperty());
        animateHeader();
    }

    /**
     * Each badge card is both hidden and unmanaged when its tag is blank, so it takes no layout
     * space; the labels show only the part after the first colon, e.g. "Namespace: ALL" shows
     * "ALL".
     */
    private void refreshHeaderState() {
        String contextTag = resolveContextBadge();
        String namespaceTag = resolveScopeBadge();
        boolean showLive = module.showLiveTag();

        contextCard.setManaged(!contextTag.isBlank());
        contextCard.setVisible(!contextTag.isBlank());
        contextValueLabel.setText(extractBadgeValue(contextTag));

        namespaceCard.setManaged(!namespaceTag.isBlank());
        namespaceCard.setVisible(!namespaceTag.isBlank());
        namespaceValueLabel.setText(extractBadgeValue(namespaceTag));

        liveCard.setManaged(showLive);
        liveCard.setVisible(showLive);
        liveValueLabel.setText("LIVE");
        // Starting or stopping the pulse here keeps the animation in step with showLiveTag on
        // every refresh.
        if (showLive) {
            startLivePulse();
        } else {
            stopLivePulse();
        }
    }

    private void setupActions(List<ActionSpec> actions) {
        // Clearing first means a repeated call replaces the buttons instead of appending
        // duplicates.
        actionsBox.getChildren().clear();
        for (ActionSpec action : actions) {
            // The leading space separates the text from the optional icon graphic.
            Button btn = new Button(" " + action.text());
            btn.getStyleClass().add("resource-header-action");
            if (action.iconLiteral() != null && !action.iconLiteral().isBlank()) {
                FontIcon icon = new FontIcon(action.iconLiteral());
                btn.setGraphic(icon);
            }
            if (action.styleClass() != null && !action.styleClass().isBlank()) {
                btn.getStyleClass().add(action.styleClass());
            }
            btn.setOnAction(action.onClick());
            actionsBox.getChildren().add(btn);
        }
    }

    private void setupTable(List<ColumnSpec<T, ?>> cols) {
        table.getStyleClass().add("resource-table");
        // The table shows only the view model's current page, not the full result list.
        table.setItems(vm.page());
        tablePlaceholder.getStyleClass().add("resource-empty-placeholder");
        table.setPlaceholder(tablePlaceholder);
        // The 36-pixel row height is also the fallback that updateTableHeight uses when computing
        // the table size.
        table.setFixedCellSize(36);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Binding both managed and visible makes the overlay take no space at all when nothing is
        // loading.
        tableLoadingOverlay.managedProperty().bind(vm.loadingProperty());
        tableLoadingOverlay.visibleProperty().bind(vm.loadingProperty());
        tableLoadingLabel.setText("Loading " + displayTitle() + "...");
        refreshTablePlaceholder();

        table.getColumns().clear();
        for (ColumnSpec<T, ?> spec : cols) {
            var col = new TableColumn<T, Object>(spec.title());
            col.setPrefWidth(spec.prefWidth());
            if (spec.alignmentCss() != null) {
                col.setStyle(spec.alignmentCss());
            }
            // Column values are typed as Object so that one TableColumn type can hold every spec;
            // the cast only widens the generic type.
            col.setCellValueFactory(data -> {
                ObservableValue<?> value = spec.valueFactory().apply(data.getValue());
                return (ObservableValue<Object>) value;
            });
            // A spec's own cell factory wins; otherwise identifier-like titles get the
            // copy-on-hover cell, and all other columns keep the default text cell.
            if (spec.cellFactory() != null) {
                col.setCellFactory((Callback) spec.cellFactory());
            } else if (isCopyableIdentifierColumn(spec.title())) {
                col.setCellFactory(copyableTextCell());
            }
            table.getColumns().add(col);
        }

        // Selection changes are forwarded to the details pane and logged; clearing the selection
        // clears the pane.
        table.getSelectionModel().selectedItemProperty().addListener((obs, old, now) -> {
            if (details == null) {
                return;
            }
            if (now == null) {
                LoggerUtil.info("[Resource] Cleared selection for " + module.logResourceName());
                details.clear();
            } else {
                LoggerUtil.info("[Resource] Selected " + module.logResourceName() + " → "
                        + describeSelection(now) + formatScopeForLog(module.logScopeDescription()));
                details.onSelected(now);
            }
        });
    }

    private void setupPaging() {
        pageSizeBox.getItems().setAll(5, 10, 20);
        // The size is also pushed to the view model directly because the value listener is added
        // below, after setValue, and so would not fire for this initial value.
        pageSizeBox.setValue(5);
        vm.pageSizeProperty().set(5);

        pageSizeBox.getStyleClass().add("pagination-combo");
        pageSizeBox.setButtonCell(pageSizeCell());
        pageSizeBox.setCellFactory(view -> pageSizeCell());
        pageSizeBox.valueProperty().addListener((obs, old, now) -> {
            // A null combo value is ignored and leaves the previous page size in place, but the
            // table height is still recomputed.
            if (now != null)
                vm.pageSizeProperty().set(now);
            updateTableHeight();
        });

        prevBtn.setText(null);
        prevBtn.setGraphic(new FontIcon("fas-chevron-left"));
        prevBtn.getStyleClass().add("pagination-btn");

        nextBtn.setText(null);
        nextBtn.setGraphic(new FontIcon("fas-chevron-right"));
        nextBtn.getStyleClass().add("pagination-btn");

        prevBtn.setOnAction(e -> {
            vm.prevPage();
            updateTableHeight();
        });
        nextBtn.setOnAction(e -> {
            vm.nextPage();
            updateTableHeight();
        });

        pageInfo.textProperty().bind(vm.pageInfoProperty());
        // Any change to the page list, such as a new fetch, a filter change or a page flip,
        // resizes the table to fit its rows.
        vm.page().addListener((ListChangeListener<T>) c -> updateTableHeight());
        updateTableHeight();
    }

    /**
     * Renders page sizes as plain numbers and shows nothing for empty or null cells; it is used
     * both for the button cell and for the list cells.
     */
    private ListCell<Integer> pageSizeCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : String.valueOf(item));
            }
        };
    }

    /**
     * Pins the table height to the rows on the current page, capped at 10 rows. E.g. page size 20
     * with 3 items gives 38 + 36·3 + 2 = 148; an empty page still counts one row (76) so the
     * placeholder fits; 20 items cap at 38 + 360 + 2 = 400, and the rest scrolls.
     */
    private void updateTableHeight() {
        int pageSize = vm.pageSizeProperty().get();
        int currentItems = table.getItems() == null ? 0 : table.getItems().size();
        int visibleRows = Math.min(pageSize, 10);
        int displayRows = Math.min(Math.max(currentItems, 1), visibleRows);
        double headerHeight = 38;
        double rowHeight = table.getFixedCellSize() > 0 ? table.getFixedCellSize() : 36;
        double tableHeight = headerHeight + (rowHeight * displayRows) + 2;

        // Setting pref, min and max to the same value stops the layout from stretching or
        // shrinking the table.
        table.setPrefHeight(tableHeight);
        table.setMinHeight(tableHeight);
        table.setMaxHeight(tableHeight);
    }

    private void setupDetails(Optional<DetailsPane<T>> optDetails) {
        detailsBox.getChildren().clear();
        // Reset before the check so that an empty Optional leaves no stale pane, and the selection
        // listener then does nothing.
        details = null;
        if (optDetails.isPresent()) {
            details = optDetails.get();
            Node panelNode = details.node();
            // Lets the details panel take all the remaining vertical space in detailsBox.
            VBox.setVgrow(panelNode, Priority.ALWAYS);
            detailsBox.getChildren().add(panelNode);
        }
    }

    private void setupStatusBar() {
        copyCmdBtn.setOnAction(e -> {
            String text = lastCmdLabel.getText();
            // Null, blank or an em dash counts as no command, and the user gets a toast instead of
            // a clipboard write.
            if (text != null && !text.isBlank() && !"—".equals(text)) {
                ClipboardContent cc = new ClipboardContent();
                cc.putString(text);
                Clipboard.getSystemClipboard().setContent(cc);
                Toast.show("Command copied!");
            } else {
                Toast.show("No command to copy.");
            }
        });
    }

    /**
     * Header badges and the placeholder are recomputed first because the module's context and
     * scope tags may have changed, then the view model reloads its data.
     */
    public void refresh() {
        refreshHeaderState();
        refreshTablePlaceholder();
        vm.refresh();
    }

    public void showCommand(String command) {
        // Logging happens on the calling thread, while the label update is queued with
        // Platform.runLater so callers on any thread can use this method.
        LoggerUtil.info("[Resource] Command ["
                + module.logResourceName() + "] "
                + summarizeCommandForLog(command) + formatScopeForLog(module.logScopeDescription()));
        Platform.runLater(() -> lastCmdLabel.setText(command));
    }

    /**
     * Builds a log-friendly identity from up to five accessors in a fixed order; e.g. an item with
     * namespace "prod" and name "web" gives "namespace=prod | name=web". It falls back to toString
     * when none of them yields a value.
     */
    private String describeSelection(T selectedItem) {
        if (selectedItem == null) {
            return "<none>";
        }
        List<String> fragments = new ArrayList<>();
        appendIdentity(fragments, "namespace", readValue(selectedItem, "namespace"));
        appendIdentity(fragments, "name", readValue(selectedItem, "name"));
        appendIdentity(fragments, "resource", readValue(selectedItem, "resource"));
        appendIdentity(fragments, "id", readValue(selectedItem, "id"));
        appendIdentity(fragments, "type", readValue(selectedItem, "type"));
        if (!fragments.isEmpty()) {
            return String.join(" | ", fragments);
        }
        return selectedItem.toString();
    }

    private void appendIdentity(List<String> fragments, String key, String value) {
        // Null, blank and "--" values are skipped, so unreadable or placeholder fields leave no
        // fragment.
        if (value == null || value.isBlank() || "--".equals(value)) {
            return;
        }
        fragments.add(key + "=" + value);
    }

    /**
     * Tries a public no-argument method named exactly as given, then a "<name>Property" method
     * whose get() gives the value; any failure in both ends in an empty string, which
     * appendIdentity then skips.
     */
    private String readValue(T obj, String methodName) {
        try {
            // getMethod only finds public methods, so non-public accessors fall through to the
            // property attempt.
            Object value = obj.getClass().getMethod(methodName).invoke(obj);
            return value == null ? "" : value.toString();
        } catch (Exception raw) {
            // try property getter
        }
        try {
            Object property = obj.getClass().getMethod(methodName + "Property").invoke(obj);
            Object value = property.getClass().getMethod("get").invoke(property);
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private String summarizeCommandForLog(String command) {
        if (command == null || command.isBlank()) {
            return "<none>";
        }
        // Runs of whitespace, including newlines, collapse to single spaces so the command fits on
        // one log line.
        String normalized = command.trim().replaceAll("\\s+", " ");
        if (normalized.length() <= 220) {
            return normalized;
        }
        // Commands longer than 220 characters are cut to 217 characters plus "...", which keeps
        // the result at exactly 220.
        return normalized.substring(0, 217) + "...";
    }

    private String formatScopeForLog(String scopeDescription) {
        if (scopeDescription == null || scopeDescription.isBlank()) {
            return "";
        }
        return " | " + scopeDescription.trim();
    }

    /**
     * A non-blank scope tag takes precedence over the context tag; e.g. title "Pods" with scope
     * "Namespace: dev" gives "No Pods found in dev.". This uses the module's raw tags, not the
     * reflection fallback used for the badges.
     */
    private void refreshTablePlaceholder() {
        String title = displayTitle();
        String scopeTag = module.headerScopeTag();
        String contextTag = module.headerContextTag();
        StringBuilder message = new StringBuilder("No ").append(title).append(" found");
        if (scopeTag != null && !scopeTag.isBlank()) {
            message.append(" in ").append(extractBadgeValue(scopeTag));
        } else if (contextTag != null && !contextTag.isBlank()) {
            message.append(" for ").append(extractBadgeValue(contextTag));
        }
        message.append(".");
        tablePlaceholder.setText(message.toString());
    }

    private void animateHeader() {
        // With reduced motion the header is put straight into its final state, with no animation.
        if (UiPerformanceProfile.reduceMotion()) {
            headerBox.setOpacity(1.0);
            headerBox.setTranslateY(0);
            return;
        }
        // The header starts transparent and 6 px lower, then fades in and slides up together over
        // 180 ms.
        headerBox.setOpacity(0);
        headerBox.setTranslateY(6);

        FadeTransition fade = new FadeTransition(Duration.millis(180), headerBox);
        fade.setFromValue(0);
        fade.setToValue(1);

        TranslateTransition slide = new TranslateTransition(Duration.millis(180), headerBox);
        slide.setFromY(6);
        slide.setToY(0);

        new ParallelTransition(fade, slide).play();
    }

    /**
     * Both child transitions auto-reverse forever inside a parallel transition that also repeats
     * forever, which gives a steady 900 ms breathing effect on the live card.
     */
    private void startLivePulse() {
        // Reduced motion also stops a pulse that is already running, e.g. after the preference
        // changes between refreshes.
        if (UiPerformanceProfile.reduceMotion()) {
            stopLivePulse();
            return;
        }
        if (livePulse == null) {
            FadeTransition fader = new FadeTransition(Duration.millis(900), liveCard);
            fader.setFromValue(1.0);
            fader.setToValue(0.7);
            fader.setAutoReverse(true);
            fader.setCycleCount(FadeTransition.INDEFINITE);

            ScaleTransition scaler = new ScaleTransition(Duration.millis(900), liveCard);
            scaler.setFromX(1.0);
            scaler.setToX(1.04);
            scaler.setFromY(1.0);
            scaler.setToY(1.04);
            scaler.setAutoReverse(true);
            scaler.setCycleCount(ScaleTransition.INDEFINITE);

            livePulse = new ParallelTransition(fader, scaler);
            livePulse.setCycleCount(Animation.INDEFINITE);
        }
        // The pulse is reset and played only when it is not already running, so repeated refreshes
        // do not restart it mid-cycle.
        if (livePulse.getStatus() != Animation.Status.RUNNING) {
            liveCard.setOpacity(1.0);
            liveCard.setScaleX(1.0);
            liveCard.setScaleY(1.0);
            livePulse.play();
        }
    }

    /**
     * Opacity and scale are reset explicitly because stopping the animation leaves the card at
     * whatever values it had reached.
     */
    private void stopLivePulse() {
        if (livePulse != null) {
            livePulse.stop();
        }
        liveCard.setOpacity(1.0);
        liveCard.setScaleX(1.0);
        liveCard.setScaleY(1.0);
    }

    /**
     * A separator goes before every crumb except the first; a crumb becomes a link only when it
     * has a route and is not the last one, and the last crumb always gets the current style.
     */
    private void buildBreadcrumbs() {
        breadcrumbBox.getChildren().clear();
        List<Crumb> crumbs = resolveBreadcrumbs();
        for (int i = 0; i < crumbs.size(); i++) {
            Crumb crumb = crumbs.get(i);
            if (i > 0) {
                Label separator = new Label("›");
                separator.getStyleClass().add("resource-breadcrumb-separator");
                breadcrumbBox.getChildren().add(separator);
            }
            if (crumb.route() != null && i < crumbs.size() - 1) {
                Button link = new Button(crumb.label());
                link.getStyleClass().add("resource-breadcrumb-link");
                link.setOnAction(event -> onNavigate.accept(crumb.route()));
                breadcrumbBox.getChildren().add(link);
            } else {
                Label label = new Label(crumb.label());
                label.getStyleClass().add(i == crumbs.size() - 1
                        ? "resource-breadcrumb-current"
                        : "resource-breadcrumb-label");
                breadcrumbBox.getChildren().add(label);
            }
        }
    }

    /**
     * With a shell trail, the first crumb comes from the title prefix (e.g. "Workloads" in
     * "Workloads — Pods"), else the group label, else the section label, and links to the back
     * route; the current label follows unlinked. Without a trail, crumbs come only from the title
     * parts and are never links.
     */
    private List<Crumb> resolveBreadcrumbs() {
        String[] parts = splitTitle();
        String route = moduleRoute();
        ShellNavigation.Trail shellTrail = route == null ? null : ShellNavigation.trailOf(route);

        if (shellTrail != null) {
            List<Crumb> trail = new ArrayList<>();
            String top = parts.length > 1 ? parts[0] : shellTrail.groupLabel();
            if (top != null && !top.isBlank()) {
                trail.add(new Crumb(top, shellTrail.backRoute()));
            } else if (shellTrail.sectionLabel() != null && !shellTrail.sectionLabel().isBlank()) {
                trail.add(new Crumb(shellTrail.sectionLabel(), shellTrail.backRoute()));
            }
            trail.add(new Crumb(shellTrail.currentLabel(), null));
            return trail;
        }

        if (parts.length > 1) {
            return List.of(new Crumb(parts[0], null), new Crumb(parts[1], null));
        }
        return List.of(new Crumb(module.title(), null));
    }

    /**
     * A blank or null module route falls back to a lookup by display title, which may also come
     * back null and then disables the shell trail.
     */
    private String moduleRoute() {
        if (module.route() != null && !module.route().isBlank()) {
            return module.route();
        }
        return ShellNavigation.routeForLabel(displayTitle());
    }

    /**
     * "Workloads — Pods" gives "Pods"; a title without the separator is returned whole.
     */
    private String displayTitle() {
        String[] parts = splitTitle();
        return parts.length > 1 ? parts[1] : parts[0];
    }

    private String[] splitTitle() {
        // The limit of 2 splits only at the first spaced em dash; a dash without whitespace on
        // both sides does not split.
        return module.title().split("\\s+—\\s+", 2);
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    private String normalizeContextBadge(String value) {
        return normalize(value);
    }

    /**
     * The prefix is matched case-insensitively and rewritten in canonical form; "namespace: all"
     * and a bare "Namespace:" both become "Namespace: ALL". Text without the prefix is only
     * trimmed.
     */
    private String normalizeScopeBadge(String value) {
        String normalized = normalize(value);
        String prefix = "Namespace:";
        if (normalized.regionMatches(true, 0, prefix, 0, prefix.length())) {
            String scope = normalized.substring(prefix.length()).trim();
            if (scope.isBlank() || "all".equalsIgnoreCase(scope)) {
                scope = "ALL";
            }
            return prefix + " " + scope;
        }
        return normalized;
    }

    /**
     * Takes the text after the first colon only, so "Context: a:b" gives "a:b"; text with no colon
     * is returned trimmed as it is.
     */
    private String extractBadgeValue(String badgeText) {
        String value = normalize(badgeText);
        int separator = value.indexOf(':');
        if (separator >= 0) {
            return value.substring(separator + 1).trim();
        }
        return value;
    }

    /**
     * An explicit header tag wins; otherwise the module's getContext supplier field is read by
     * reflection.
     */
    private String resolveContextBadge() {
        String explicit = normalizeContextBadge(module.headerContextTag());
        if (!explicit.isBlank()) {
            return explicit;
        }
        return extractSupplierTag("getContext", "Context: ");
    }

    private String resolveScopeBadge() {
        String explicitScope = normalizeScopeBadge(module.headerScopeTag());
        if (!explicitScope.isBlank()) {
            return explicitScope;
        }
        // Cluster modules never fall back to the reflected namespace supplier, even if they
        // declare one.
        if (module instanceof AbstractClusterModule<?>) {
            // Cluster-scoped modules show no namespace badge
            return "";
        }
        return normalizeScopeBadge(extractSupplierTag("getNamespace", "Namespace: "));
    }

    /**
     * getDeclaredField looks only at the module's own runtime class, not its superclasses, so a
     * field declared in a parent class is not found and yields an empty string. The field must
     * hold a Supplier whose non-blank value is trimmed and prefixed, e.g. "Context: " + "dev".
     */
    private String extractSupplierTag(String fieldName, String prefix) {
        try {
            Field field = module.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object raw = field.get(module);
            if (!(raw instanceof Supplier<?> supplier)) {
                return "";
            }
            Object value = supplier.get();
            String normalized = value == null ? "" : value.toString().trim();
            if (normalized.isBlank()) {
                return "";
            }
            return prefix + normalized;
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            return "";
        }
    }

    private Callback<TableColumn<T, Object>, TableCell<T, Object>> copyableTextCell() {
        // Each cell owns its own label, spacer and copy button; the spacer pushes the button to
        // the right edge of the cell.
        return column -> new TableCell<>() {
            private final Label valueLabel = new Label();
            private final FontIcon copyIcon = new FontIcon("far-copy");
            private final Button copyBtn = new Button("", copyIcon);
            private final Region spacer = new Region();
            private final HBox box = new HBox(8, valueLabel, spacer, copyBtn);

            {
                valueLabel.getStyleClass().add("resource-copy-cell-text");
                valueLabel.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(spacer, Priority.ALWAYS);
                copyIcon.getStyleClass().add("resource-copy-cell-icon");
                copyBtn.getStyleClass().add("resource-table-copy-btn");
                // The button starts hidden and unmanaged, so until hover it takes no width away
                // from the label.
                copyBtn.setManaged(false);
                copyBtn.setVisible(false);
                copyBtn.setFocusTraversable(false);
                copyBtn.setOnAction(event -> {
                    String value = valueLabel.getText();
                    // A "-" value counts as empty and is not copied.
                    if (value == null || value.isBlank() || "-".equals(value)) {
                        return;
                    }
                    ClipboardContent content = new ClipboardContent();
                    content.putString(value);
                    Clipboard.getSystemClipboard().setContent(content);
                    Toast.show("Copied to clipboard.");
                    // Consuming the event keeps the click from also being handled as a row click.
                    event.consume();
                });
                hoverProperty().addListener((obs, old, now) -> updateCopyButtonVisibility(now));
                box.getStyleClass().add("resource-copy-cell-box");
                box.setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null cells drop the graphic and hide the button, because cells are
                // reused for different rows.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    copyBtn.setManaged(false);
                    copyBtn.setVisible(false);
                    return;
                }

                String value = String.valueOf(item);
                valueLabel.setText(value);
                // Cell text is cleared so that only the label inside the box shows the value.
                setText(null);
                setGraphic(box);
                // Visibility is recomputed here because a reused cell may already be under the
                // pointer when it gets a new item.
                updateCopyButtonVisibility(isHover());
            }

            private void updateCopyButtonVisibility(boolean hovering) {
                boolean visible = hovering
                        && !isEmpty()
                        && valueLabel.getText() != null
                        && !valueLabel.getText().isBlank()
                        && !"-".equals(valueLabel.getText());
                copyBtn.setManaged(visible);
                copyBtn.setVisible(visible);
            }
        };
    }

    /**
     * Matches on lowercase substrings of the column title, so "Pod Name" qualifies through "name"
     * while "Status" does not; a null or blank title is never copyable.
     */
    private boolean isCopyableIdentifierColumn(String title) {
        if (title == null || title.isBlank()) {
            return false;
        }
        String normalized = title.trim().toLowerCase();
        return normalized.contains("name")
                || normalized.contains("id")
                || normalized.contains("resource")
                || normalized.contains("context")
                || normalized.contains("namespace")
                || normalized.contains("environment")
                || normalized.contains("cluster")
                || normalized.contains("release")
                || normalized.contains("image")
                || normalized.contains("service")
                || normalized.contains("pod")
                || normalized.contains("deployment")
                || normalized.contains("daemonset")
                || normalized.contains("statefulset")
                || normalized.contains("job")
                || normalized.contains("cronjob");
    }
}
