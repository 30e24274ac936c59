/*
 * Shows the cluster's custom resource definitions in a filterable table and, for the chosen one,
 * its live instances, its schema text and its describe output. refresh() asks CrdService for the
 * definitions, keeps them in allCrds and runs applyFilters(), which combines the domain chip and
 * the search text into what the left table shows. Selecting a row calls selectCrd(), which fills
 * the header and schema tab and starts the describe and instance loads. All service calls return
 * futures whose results are handed back to the JavaFX thread with Platform.runLater before any
 * node is touched. setTestData() fills the same state without contacting the cluster.
 */
package com.jalvezo.studio.view.modules.cluster.crds;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.crd.CrdRow;
import com.jalvezo.studio.modules.crd.CrdService;
import com.jalvezo.studio.modules.crd.CustomResourceInstanceRow;
import com.jalvezo.studio.view.component.common.VirtualLoadingOverlay;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/** Universal CRD and Custom Resource Instance viewer. */
public class CrdResourceView extends BorderPane {

    /**
     * Used directly only to apply YAML for new instances; every other cluster call goes through
     * crdService, which is built from this same facade.
     */
    private final KubectlFacade kubectl;
    private final Consumer<String> log;
    /**
     * Context and namespace are read at the moment of each call, so the view follows whatever they
     * currently return without being told of changes.
     */
    private final Supplier<String> getContext;
    private final Supplier<String> getNamespace;
    private final CrdService crdService;

    private final TextField filterField = new TextField();
    private final Label contextNsBadge = new Label();
    private final Button refreshBtn = new Button("Refresh");
    private final Button createInstanceBtn = new Button("Create Instance");
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();
    private final VirtualLoadingOverlay virtualLoadingOverlay = new VirtualLoadingOverlay();

    private final TableView<CrdRow> crdTable = new TableView<>();
    private final TableView<CustomResourceInstanceRow> instancesTable = new TableView<>();
    private final TextArea schemaTextArea = new TextArea();
    private final TextArea describeTextArea = new TextArea();

    private final Label selectedCrdTitle = new Label("Select a Custom Resource Definition");
    private final Label selectedCrdSubtitle = new Label("Choose a CRD from the directory to manage instances & inspect schema");
    private final Label instancesCountBadge = new Label("0 instances");

    /**
     * Full unfiltered list; refresh() and setTestData() replace it, and the table only ever
     * receives the subset that applyFilters() keeps.
     */
    private List<CrdRow> allCrds = new ArrayList<>();
    /**
     * Set by selectCrd() and setTestData() and never cleared here; delete, create and the
     * reselection in refresh() all read it at the time they run.
     */
    private CrdRow selectedCrd;
    /**
     * Holds one of the chip ids; "ALL" skips the group check in applyFilters().
     */
    private String activeDomainFilter = "ALL"; // ALL, CERT, ARGO, KEDA, COREOS
    /**
     * While true, table selection changes do not reach selectCrd(); setTestData() raises it only
     * around its own select call.
     */
    private boolean suppressSelectionListener = false;

    public CrdResourceView(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace) {
        this.kubectl = kubectl;
        this.log = log;
        this.getContext = getContext;
        this.getNamespace = getNamespace;
        this.crdService = new CrdService(kubectl);

        getStyleClass().add("crd-resource-view");
        setPadding(new Insets(16));

        // The constructor only builds nodes; no data appears until refresh() or setTestData() is
        // called.
        setTop(buildHeader());
        setCenter(buildMainLayout());
    }

    private Node buildHeader() {
        VBox header = new VBox(10);
        header.setPadding(new Insets(0, 0, 16, 0));

        Label title = new Label("Universal CRD & Operator Studio");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: 800; -fx-text-fill: -color-text;");

        Label subtitle = new Label("Dynamic Custom Resource manager with live OpenAPI v3 schema extraction & instance browser");
        subtitle.setStyle("-fx-font-size: 13px; -fx-text-fill: -color-muted;");

        filterField.setPromptText("Filter CRDs (kind, group, plural)...");
        filterField.setPrefWidth(260);
        filterField.getStyleClass().add("jalvezo-dialog-input");
        // Each keystroke refilters the in-memory list; no cluster call is made.
        filterField.textProperty().addListener((obs, old, val) -> applyFilters());

        contextNsBadge.getStyleClass().addAll("badge", "badge-pill-outline", "crd-context-badge");
        contextNsBadge.setMinWidth(Region.USE_PREF_SIZE);

        // ── Create Instance action ──
        FontIcon plusIcon = FontIcon.of(Feather.PLUS, 13);
        plusIcon.setIconColor(Color.WHITE);
        plusIcon.setMouseTransparent(true);
        createInstanceBtn.setGraphic(plusIcon);
        createInstanceBtn.getStyleClass().setAll("crd-create-btn");
        createInstanceBtn.setMinWidth(Region.USE_PREF_SIZE);
        createInstanceBtn.setCursor(Cursor.HAND);
        createInstanceBtn.setFocusTraversable(false);
        // Stays disabled until a CRD is selected, because openCreateInstanceDialog() needs
        // selectedCrd for its boilerplate and kind.
        createInstanceBtn.setDisable(true);
        TooltipSupport.install(createInstanceBtn, "Create new custom resource instance");
        createInstanceBtn.setOnAction(e -> openCreateInstanceDialog());

        // ── Refresh action ──
        FontIcon refreshIcon = FontIcon.of(Feather.REFRESH_CW, 13);
        refreshIcon.setMouseTransparent(true);
        refreshBtn.setGraphic(refreshIcon);
        // Text is cleared so the button shows only the icon.
        refreshBtn.setText(null);
        refreshBtn.getStyleClass().setAll("btn-pill", "btn-pill-subtle", "crd-refresh-btn");
        refreshBtn.setMinWidth(Region.USE_PREF_SIZE);
        refreshBtn.setCursor(Cursor.HAND);
        refreshBtn.setFocusTraversable(false);
        TooltipSupport.install(refreshBtn, "Refresh CRDs and instances (F5)");
        refreshBtn.setOnAction(e -> refresh());

        loadingIndicator.setPrefSize(18, 18);
        loadingIndicator.setMaxSize(18, 18);
        // Shown when a load starts; both the success and the failure path of each load hide it
        // again.
        loadingIndicator.setVisible(false);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The growing spacer pushes the indicator and both buttons to the right edge, leaving the
        // filter and badge on the left.
        HBox controls = new HBox(12, filterField, contextNsBadge, spacer, loadingIndicator, createInstanceBtn, refreshBtn);
        controls.setAlignment(Pos.CENTER_LEFT);

        header.getChildren().addAll(new HBox(title), subtitle, controls);
        return header;
    }

    private Node buildMainLayout() {
        SplitPane split = new SplitPane();
        // The left CRD pane starts at 35% of the split width.
        split.setDividerPositions(0.35);

        // ── LEFT PANE: CRD Quick Explorer ──
        VBox left = new VBox(10);
        left.setPadding(new Insets(10));
        left.setStyle("-fx-background-color: -color-panel; -fx-background-radius: 12; "
                + "-fx-border-color: -color-border; -fx-border-radius: 12; -fx-border-width: 1;");

        Label leftTitle = new Label("Installed CRDs");
        leftTitle.setStyle("-fx-font-weight: 800; -fx-font-size: 13px; -fx-text-fill: -color-text;");

        // Domain filter chips
        HBox chips = new HBox(6);
        // Each chip pairs the id stored in activeDomainFilter with its caption; the COREOS id is
        // shown as "monitoring".
        chips.getChildren().addAll(
                createChip("ALL", "All"),
                createChip("CERT", "cert-manager"),
                createChip("ARGO", "argoproj"),
                createChip("KEDA", "keda"),
                createChip("COREOS", "monitoring")
        );

        configureCrdTable();
        crdTable.getStyleClass().addAll("data-table", "resource-table");
        VBox.setVgrow(crdTable, Priority.ALWAYS);

        left.getChildren().addAll(leftTitle, chips, crdTable);

        // ── RIGHT PANE: Instances, Schema & Workspace ──
        VBox right = new VBox(12);
        right.setPadding(new Insets(10));

        HBox detailsHeader = new HBox(12);
        detailsHeader.setAlignment(Pos.CENTER_LEFT);
        detailsHeader.setPadding(new Insets(12, 16, 12, 16));
        detailsHeader.setStyle("-fx-background-color: -color-panel; -fx-background-radius: 12; "
                + "-fx-border-color: -color-border; -fx-border-radius: 12; -fx-border-width: 1;");

        selectedCrdTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: 800; -fx-text-fill: -color-text;");
        selectedCrdSubtitle.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-muted;");

        VBox titleBox = new VBox(3, selectedCrdTitle, selectedCrdSubtitle);
        instancesCountBadge.getStyleClass().setAll("crd-instance-badge-good");
        instancesCountBadge.setMinWidth(Region.USE_PREF_SIZE);

        Region rightSpacer = new Region();
        HBox.setHgrow(rightSpacer, Priority.ALWAYS);
        detailsHeader.getChildren().addAll(titleBox, rightSpacer, instancesCountBadge);

        // Tabs for Instances, Schema JSON, and CRD Definition
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        // Tab 1: Live Instances
        configureInstancesTable();
        instancesTable.getStyleClass().addAll("data-table", "resource-table");
        Tab instancesTab = new Tab("Live Instances", instancesTable);
        instancesTab.setGraphic(new FontIcon(Feather.LIST));

        // Tab 2: OpenAPI v3 Schema Specification
        schemaTextArea.setEditable(false);
        schemaTextArea.setWrapText(false);
        schemaTextArea.setStyle("-fx-font-family: 'JetBrains Mono', 'Fira Code', monospace; -fx-font-size: 11px;");
        Tab schemaTab = new Tab("OpenAPI v3 Schema", schemaTextArea);
        schemaTab.setGraphic(new FontIcon(Feather.CODE));

        // Tab 3: CRD Definition Details & Status
        describeTextArea.setEditable(false);
        describeTextArea.setWrapText(true);
        describeTextArea.setStyle("-fx-font-family: 'JetBrains Mono', 'Fira Code', monospace; -fx-font-size: 11px;");
        Tab describeTab = new Tab("CRD Definition & Status", describeTextArea);
        describeTab.setGraphic(new FontIcon(Feather.FILE_TEXT));

        tabPane.getTabs().addAll(instancesTab, schemaTab, describeTab);

        right.getChildren().addAll(detailsHeader, tabPane);

        split.getItems().addAll(left, right);
        // The overlay is stacked above the whole split, so while loading it covers both panes.
        return new StackPane(split, virtualLoadingOverlay);
    }

    private Node createChip(String id, String label) {
        Button chip = new Button(label);
        chip.getStyleClass().add("crd-domain-pill");
        chip.setMinWidth(Region.USE_PREF_SIZE);
        chip.setCursor(Cursor.HAND);
        chip.setFocusTraversable(false);
        TooltipSupport.install(chip, "Filter CRDs by " + label);

        // This runs once when the chip is built, so only the chip matching the initial filter,
        // "ALL", starts highlighted.
        if (activeDomainFilter.equals(id)) {
            chip.getStyleClass().add("active");
        }

        chip.setOnAction(e -> {
            activeDomainFilter = id;
            // Active-state highlight using manual style class toggling
            Parent parentNode = chip.getParent();
            if (parentNode instanceof HBox parent) {
                for (Node child : parent.getChildren()) {
                    child.getStyleClass().remove("active");
                }
            }
            chip.getStyleClass().add("active");
            // The new domain takes effect at once, combined with whatever search text is already
            // typed.
            applyFilters();
        });
        return chip;
    }

    private void configureCrdTable() {
        // An invisible region replaces the default empty-table message, so an empty list shows a
        // blank table.
        Region emptyPlaceholder1 = new Region();
        emptyPlaceholder1.setVisible(false);
        crdTable.setPlaceholder(emptyPlaceholder1);
        crdTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<CrdRow, String> kindCol = new TableColumn<>("Kind");
        kindCol.setCellValueFactory(data -> data.getValue().kindProperty());
        kindCol.setPrefWidth(120);

        TableColumn<CrdRow, String> groupCol = new TableColumn<>("Group");
        groupCol.setCellValueFactory(data -> data.getValue().groupProperty());
        groupCol.setPrefWidth(160);

        TableColumn<CrdRow, String> scopeCol = new TableColumn<>("Scope");
        scopeCol.setCellValueFactory(data -> data.getValue().scopeProperty());
        scopeCol.setPrefWidth(90);

        crdTable.getColumns().setAll(List.of(kindCol, groupCol, scopeCol));

        // The service calls in selectCrd() run only for a real, non-null selection and only when
        // the flag is not raised.
        crdTable.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> {
            if (selected != null && !suppressSelectionListener) {
                selectCrd(selected);
            }
        });
    }

    private void configureInstancesTable() {
        Region emptyPlaceholder2 = new Region();
        emptyPlaceholder2.setVisible(false);
        instancesTable.setPlaceholder(emptyPlaceholder2);
        instancesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<CustomResourceInstanceRow, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(data -> data.getValue().nameProperty());
        nameCol.setPrefWidth(220);

        TableColumn<CustomResourceInstanceRow, String> nsCol = new TableColumn<>("Namespace");
        nsCol.setCellValueFactory(data -> data.getValue().namespaceProperty());
        nsCol.setPrefWidth(130);

        TableColumn<CustomResourceInstanceRow, String> statusCol = new TableColumn<>("Status / Phase");
        statusCol.setCellValueFactory(data -> data.getValue().statusProperty());
        statusCol.setPrefWidth(120);
        // Each status value is drawn as a badge label instead of plain text; the label is created
        // once per cell and reused as rows scroll.
        statusCol.setCellFactory(col -> new TableCell<>() {
            private final Label badge = new Label();
            {
                badge.setAlignment(Pos.CENTER);
            }
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(null);
                    badge.setText(item);
                    // "ready" or "TRUE" get the good style because these checks ignore case;
                    // "Degraded" or "IsFalse" get danger because contains() is case-sensitive, and
                    // any other value, such as "Pending", gets info.
                    if (item.equalsIgnoreCase("Ready") || item.equalsIgnoreCase("Active") || item.equalsIgnoreCase("True")) {
                        badge.getStyleClass().setAll("crd-instance-badge-good");
                    } else if (item.contains("Degraded") || item.contains("False")) {
                        badge.getStyleClass().setAll("crd-instance-badge-danger");
                    } else {
                        badge.getStyleClass().setAll("crd-instance-badge-info");
                    }
                    setGraphic(badge);
                }
            }
        });

        TableColumn<CustomResourceInstanceRow, String> ageCol = new TableColumn<>("Age");
        ageCol.setCellValueFactory(data -> data.getValue().ageProperty());
        ageCol.setPrefWidth(90);

        TableColumn<CustomResourceInstanceRow, CustomResourceInstanceRow> actionsCol = new TableColumn<>("Actions");
        actionsCol.setPrefWidth(140);
        // The cell value is the row itself, so the action buttons can read it back through
        // getItem() when clicked.
        actionsCol.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue()));
        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button viewBtn = new Button("JSON");
            private final Button deleteBtn = new Button("Delete");
            private final HBox box = new HBox(6, viewBtn, deleteBtn);
            {
                box.setAlignment(Pos.CENTER_LEFT);
                FontIcon fileIcon = FontIcon.of(Feather.FILE_TEXT, 11);
                fileIcon.setIconColor(Color.web("#3b82f6")); // Blue accent
                fileIcon.setMouseTransparent(true);
                viewBtn.setGraphic(fileIcon);
                viewBtn.getStyleClass().setAll("crd-action-btn-view");
                viewBtn.setFocusTraversable(false);
                TooltipSupport.install(viewBtn, "Inspect instance JSON specification");

                FontIcon trashIcon = FontIcon.of(Feather.TRASH_2, 11);
                trashIcon.setIconColor(Color.web("#ef4444")); // Red accent
                trashIcon.setMouseTransparent(true);
                deleteBtn.setGraphic(trashIcon);
                deleteBtn.getStyleClass().setAll("crd-action-btn-delete");
                deleteBtn.setFocusTraversable(false);
                TooltipSupport.install(deleteBtn, "Delete custom resource instance");

                // Opens the instance's raw JSON under a title built from kind and name; the null
                // argument is where the create dialog passes its apply callback.
                viewBtn.setOnAction(e -> {
                    CustomResourceInstanceRow row = getItem();
                    if (row != null) {
                        YamlEditorDialog.open(row.kind() + " — " + row.name(), row.name() + ".json", null, row.rawJson());
                    }
                });
                deleteBtn.setOnAction(e -> {
                    CustomResourceInstanceRow row = getItem();
                    // Needs both a row and a selected CRD, since deletion is addressed by the
                    // CRD's plural and group plus the row's namespace and name.
                    if (row != null && selectedCrd != null) {
                        crdService.deleteInstance(getContext.get(), selectedCrd.plural(), selectedCrd.group(), row.namespace(), row.name())
                                .thenAccept(success -> Platform.runLater(() -> {
                                    if (success) {
                                        Toast.show("Deleted instance: " + row.name());
                                        // Reloads whichever CRD is selected when the result
                                        // arrives, so the deleted row disappears from the table.
                                        loadInstances(selectedCrd);
                                    } else {
                                        Toast.show("Failed to delete instance.");
                                    }
                                }));
                    }
                });
            }
            @Override
            protected void updateItem(CustomResourceInstanceRow item, boolean empty) {
                super.updateItem(item, empty);
                // Buttons appear only on filled rows; the same HBox is reused each time the cell
                // is refilled.
                setGraphic(empty || item == null ? null : box);
            }
        });

        instancesTable.getColumns().setAll(List.of(nameCol, nsCol, statusCol, ageCol, actionsCol));
    }

    private void selectCrd(CrdRow crd) {
        this.selectedCrd = crd;
        // Once set, nothing shown here disables the button again.
        createInstanceBtn.setDisable(false);

        selectedCrdTitle.setText(crd.kind() + " (" + crd.plural() + "." + crd.group() + ")");
        selectedCrdSubtitle.setText("API Version: " + crd.group() + "/" + crd.version() + " • Scope: " + crd.scope() + " • Age: " + crd.age());

        // Render the JSON OpenAPI v3 schema directly
        schemaTextArea.setText(crd.rawSchemaJson());

        // Load describe info (Status details)
        crdService.describeCrd(getContext.get(), crd.name())
                .thenAccept(text -> Platform.runLater(() -> {
                    if (crd == selectedCrd) describeTextArea.setText(text);
                }));

        // Query live custom resource instances
        loadInstances(crd);
    }

    private void loadInstances(CrdRow crd) {
        // The spinner and overlay are raised before the async call, and both result paths below
        // take them down.
        loadingIndicator.setVisible(true);
        virtualLoadingOverlay.show("Loading Custom Resources", "Fetching " + crd.kind() + " instances across cluster...");
        // Lists instances using the CRD's plural and group and the namespace current at this
        // moment.
        crdService.listInstances(getContext.get(), crd.plural(), crd.group(), getNamespace.get())
                .thenAccept(instances -> Platform.runLater(() -> {
                    if (crd != selectedCrd) return;
                    loadingIndicator.setVisible(false);
                    virtualLoadingOverlay.hide();
                    // Replaces all rows; three results make the badge read "3 instances".
                    instancesTable.getItems().setAll(instances);
                    instancesCountBadge.setText(instances.size() + " instances");
                })).exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (crd != selectedCrd) return;
                        loadingIndicator.setVisible(false);
                        virtualLoadingOverlay.hide();
                        instancesTable.getItems().clear();
                        instancesCountBadge.setText("0 instances");
                        log.accept("Failed to load " + crd.kind() + " instances: " + ex.getMessage());
                    });
                    return null;
                });
    }

    private void openCreateInstanceDialog() {
        // Does nothing when no CRD is selected.
        if (selectedCrd == null) return;
        // The dialog starts with YAML generated from the selected CRD and the current namespace.
        String boilerplate = crdService.generateBoilerplateYaml(selectedCrd, getNamespace.get());
        YamlEditorDialog.open(
                "Create " + selectedCrd.kind(),
                selectedCrd.kind().toLowerCase(java.util.Locale.ROOT) + "-instance.yaml",
                yaml -> kubectl.apply.apply(getContext.get(), yaml, "CREATE")
                        .thenAccept(code -> Platform.runLater(() -> {
                            // Only exit code 0 counts as success; any other code, for example 1,
                            // is shown in the failure toast.
                            if (code == 0) {
                                Toast.show("Created " + selectedCrd.kind() + " successfully!");
                                loadInstances(selectedCrd);
                            } else {
                                Toast.show("Failed to create " + selectedCrd.kind() + " (exit " + code + ")");
                            }
                        })),
                boilerplate
        );
    }

    public void setTestData(List<CrdRow> crds, List<CustomResourceInstanceRow> instances) {
        // The list is copied, so later changes to the caller's list do not affect the view.
        this.allCrds = new ArrayList<>(crds);
        applyFilters();
        // With an empty list, no CRD is selected and the header keeps its placeholder text.
        if (!crds.isEmpty()) {
            CrdRow first = crds.get(0);
            this.selectedCrd = first;
            createInstanceBtn.setDisable(false);
            selectedCrdTitle.setText(first.kind() + " (" + first.plural() + "." + first.group() + ")");
            selectedCrdSubtitle.setText("API Version: " + first.group() + "/" + first.version() + " • Scope: " + first.scope() + " • Age: " + first.age());
            schemaTextArea.setText(first.rawSchemaJson());
            
            // Suppress the selection listener so this auto-selection does not trigger loading
            suppressSelectionListener = true;
            try {
                // Index 0 is the first row after filtering, which is the first supplied CRD only
                // if it passes the current filters.
                crdTable.getSelectionModel().select(0);
            } finally {
                // Reset in finally so a failure inside select cannot leave selections permanently
                // ignored.
                suppressSelectionListener = false;
            }

            // The supplied instances are shown as given, without any service call.
            instancesTable.getItems().setAll(instances);
            instancesCountBadge.setText(instances.size() + " instances");
        }
    }

    public void refresh() {
        // A missing supplier or a null value becomes an empty string, so the blank checks below
        // cannot throw.
        String ctx = getContext != null && getContext.get() != null ? getContext.get() : "";
        String ns = getNamespace != null && getNamespace.get() != null ? getNamespace.get() : "";
        // A blank namespace reads "Namespace: All"; "default" reads "Namespace: default".
        contextNsBadge.setText("Namespace: " + (ns.isBlank() ? "All" : ns));

        // With no context, only the badge is updated and nothing is loaded.
        if (ctx.isBlank()) return;

        loadingIndicator.setVisible(true);
        virtualLoadingOverlay.show("Loading CRDs", "Discovering Custom Resource Definitions and APIs...");
        crdService.listCrds(ctx)
                .thenAccept(crds -> Platform.runLater(() -> {
                    loadingIndicator.setVisible(false);
                    virtualLoadingOverlay.hide();
                    // The fetched list becomes the source list, and applyFilters() decides which
                    // rows reach the table.
                    this.allCrds = crds;
                    applyFilters();
                    // A CRD with the same name as the previous selection is reselected, so the
                    // right pane stays on the same definition after a refresh.
                    if (selectedCrd != null) {
                        for (CrdRow row : crds) {
                            if (row.name().equals(selectedCrd.name())) {
                                crdTable.getSelectionModel().select(row);
                                // This returns from the runLater lambda, skipping the first-row
                                // fallback below.
                                return;
                            }
                        }
                    }
                    // With no earlier match, the first visible row is selected, which through the
                    // listener loads its details.
                    if (!crds.isEmpty()) {
                        crdTable.getSelectionModel().select(0);
                    }
                })).exceptionally(ex -> {
                    Platform.runLater(() -> {
                        loadingIndicator.setVisible(false);
                        virtualLoadingOverlay.hide();
                    });
                    return null;
                });
    }

    private void applyFilters() {
        // The search text is trimmed and lowercased, so "  Cert " is matched as "cert".
        String filter = filterField.getText() != null ? filterField.getText().trim().toLowerCase(java.util.Locale.ROOT) : "";
        List<CrdRow> filtered = allCrds.stream()
                .filter(c -> {
                    // The domain check runs first; a domain id with no matching case leaves the
                    // row in.
                    if (!activeDomainFilter.equals("ALL")) {
                        switch (activeDomainFilter) {
                            // These group checks are case-sensitive substring tests, so
                            // "cert-manager.io" passes the CERT chip.
                            case "CERT" -> { if (!c.group().contains("cert-manager")) return false; }
                            case "ARGO" -> { if (!c.group().contains("argo")) return false; }
                            case "KEDA" -> { if (!c.group().contains("keda")) return false; }
                            // COREOS accepts groups containing either "monitoring" or "coreos", so
                            // "monitoring.coreos.com" passes.
                            case "COREOS" -> { if (!c.group().contains("monitoring") && !c.group().contains("coreos")) return false; }
                        }
                    }
                    // With no search text, every row that passed the domain check is kept.
                    if (filter.isEmpty()) return true;
                    // A row matches when its name, kind or group contains the text, all
                    // lowercased; "cert" matches kind "Certificate".
                    return c.name().toLowerCase(java.util.Locale.ROOT).contains(filter) ||
                           c.kind().toLowerCase(java.util.Locale.ROOT).contains(filter) ||
                           c.group().toLowerCase(java.util.Locale.ROOT).contains(filter);
                }).toList();
        // Replaces the table rows in one call with the filtered result.
        crdTable.getItems().setAll(filtered);
    }
}
