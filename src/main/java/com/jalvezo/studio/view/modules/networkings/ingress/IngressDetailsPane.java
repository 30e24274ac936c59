/*
 * Builds a read-only JavaFX details view for one Ingress, with a header action bar and four tabs:
 * overview with a routes table, raw rules, YAML and an activity log. All widgets are created once,
 * in field initialisers and the constructor. After that, callers fill them through setIngress,
 * setRoutes, setTlsCertificates, showYaml, showRawRules and log, and clear returns everything to
 * the empty state. The address pill's text also serves as state: the copy and open-in-browser
 * actions read it back, and "—" means no address. The ingress name and namespace given to
 * setIngress are kept so other code can read them back through the getters.
 */
package com.jalvezo.studio.view.modules.networkings.ingress;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Details panel for a network Ingress.
 */
public class IngressDetailsPane extends AbstractDetailsPane {

    /**
     * Holds the pills and buttons in the order set by setupActionBar: class pill, address pill,
     * copy, a growing spacer, open, edit.
     */
    private final HBox actionBar = new HBox(10);
    private final Label ingressClassPill = new Label("default");
    /**
     * Read back by the copy and browser actions; the "—" text is the sentinel for no address, so
     * any other placeholder text here would be copied or opened as if it were real.
     */
    private final Label addressPill = new Label("—");
    private final Button copyAddressBtn = new Button("", new FontIcon(Feather.COPY));
    private final Button openBrowserBtn = new Button("Open in Browser", new FontIcon(Feather.EXTERNAL_LINK));
    private final Button editYamlBtn = new Button("Edit YAML", new FontIcon(Feather.EDIT_2));

    private final VBox overviewRoot = new VBox(14);
    private final Label routeCountLabel = new Label("0 routes");
    private final Label tlsStatusLabel = new Label("Insecure HTTP");
    private final Label ingressClassLabel = new Label("—");
    private final Label addressLabel = new Label("—");
    /**
     * Backs routesTable directly, so setAll and clear on this list redraw the table;
     * openSelectedRouteInBrowser also uses its first element as a fallback URL source.
     */
    private final ObservableList<IngressRouteRow> routesData = FXCollections.observableArrayList();
    private final TableView<IngressRouteRow> routesTable = new TableView<>(routesData);
    private final Label routesPlaceholder = new Label("No routing rules configured for this Ingress.");
    private final VBox tlsCard = new VBox(8);
    private final VBox tlsCertificatesList = new VBox(6);

    /**
     * readonly() runs during field initialisation, before the constructor body; it only creates
     * and configures a new TextArea, so it does not depend on the other fields.
     */
    private final TextArea yamlArea = readonly();
    private final TextArea rawRulesArea = readonly();
    private final TextArea activityArea = readonly();

    /**
     * May stay null, in which case the Edit YAML button does nothing.
     */
    private Runnable onEditYaml;
    /**
     * Starts empty and is set only by setIngress; clear() does not reset it, so the getters keep
     * the last shown name after clearing.
     */
    private String currentIngressName = "";
    private String currentNamespace = "";

    public IngressDetailsPane() {
        super();
        title.setText("Ingress");

        setupActionBar();
        setupOverviewTab();

        VBox overviewContainer = new VBox(12, actionBar, overviewRoot);
        overviewContainer.setPadding(new Insets(10));
        // Lets overviewRoot take any extra height inside overviewContainer.
        VBox.setVgrow(overviewRoot, Priority.ALWAYS);

        ScrollPane overviewScroll = new ScrollPane(overviewContainer);
        // Makes the content as wide as the viewport, so the grid and table stretch with the pane
        // instead of scrolling sideways.
        overviewScroll.setFitToWidth(true);
        overviewScroll.getStyleClass().add("details-scroll-pane");

        // The first argument is the key that selectTab uses; "overview" is selected both here and
        // in clear().
        registerTab("overview", "Overview & Routes", Feather.COMPASS, overviewScroll);
        registerTab("rules", "Raw Rules", Feather.LIST, rawRulesArea);
        registerTab("yaml", "YAML", Feather.FILE_TEXT, yamlArea);
        registerTab("activity", "Activity", Feather.TERMINAL, activityArea);

        selectTab("overview");
        // Overwrites the declared starting texts, so a fresh pane shows "—" for the class pill and
        // TLS status instead of "default" and "Insecure HTTP".
        showEmptyState();
    }

    private void setupActionBar() {
        actionBar.setAlignment(Pos.CENTER_LEFT);
        actionBar.setPadding(new Insets(4, 0, 8, 0));

        // Ingress Class Pill Badge
        ingressClassPill.getStyleClass().addAll("badge", "badge-pill-outline");
        // A minimum of the preferred width stops the bar from squeezing this pill into truncated
        // text when space is short.
        ingressClassPill.setMinWidth(Region.USE_PREF_SIZE);

        // Address/LB Address Pill
        addressPill.getStyleClass().addAll("badge", "badge-info");
        addressPill.setMinWidth(Region.USE_PREF_SIZE);

        // Copy URL/Address Pill action
        copyAddressBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        copyAddressBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyAddressBtn.setCursor(Cursor.HAND);
        copyAddressBtn.setFocusTraversable(false);
        copyAddressBtn.setTooltip(TooltipSupport.create("Copy external address", copyAddressBtn));
        // Copies the pill text only when it is not the "—" sentinel. After setIngress with a
        // non-blank address, that address is copied; before that, or with a blank address, the
        // click does nothing.
        copyAddressBtn.setOnAction(e -> {
            String addr = addressPill.getText();
            if (addr != null && !addr.equals("—")) {
                ClipboardContent cc = new ClipboardContent();
                cc.putString(addr);
                Clipboard.getSystemClipboard().setContent(cc);
            }
        });

        // Open in external browser default action
        openBrowserBtn.getStyleClass().addAll("btn-pill", "btn-pill-primary");
        openBrowserBtn.setMinWidth(Region.USE_PREF_SIZE);
        openBrowserBtn.setCursor(Cursor.HAND);
        openBrowserBtn.setFocusTraversable(false);
        openBrowserBtn.setTooltip(TooltipSupport.create("Open selected route in browser", openBrowserBtn));
        // Shares the URL selection rules with the table's double-click handler.
        openBrowserBtn.setOnAction(e -> openSelectedRouteInBrowser());

        // Inline Edit YAML button
        editYamlBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        editYamlBtn.setMinWidth(Region.USE_PREF_SIZE);
        editYamlBtn.setCursor(Cursor.HAND);
        editYamlBtn.setFocusTraversable(false);
        editYamlBtn.setTooltip(TooltipSupport.create("Edit Ingress YAML manifest", editYamlBtn));
        // onEditYaml is read at click time, so setOnEditYaml can be called at any point after
        // construction.
        editYamlBtn.setOnAction(e -> {
            if (onEditYaml != null) onEditYaml.run();
        });

        // Absorbs free width so the open and edit buttons sit at the right edge of the bar.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        actionBar.getChildren().addAll(ingressClassPill, addressPill, copyAddressBtn, spacer, openBrowserBtn, editYamlBtn);
    }

    private void setupOverviewTab() {
        overviewRoot.getStyleClass().add("ingress-overview-container");

        // General info block
        VBox heroCard = new VBox(8);
        heroCard.getStyleClass().add("storage-hero-card");

        Label heroTitle = new Label("INGRESS NETWORK POSTURE");
        heroTitle.getStyleClass().add("storage-hero-title");

        // Columns 0 and 1 hold class and address label/value pairs; columns 2 and 3 hold route
        // count and TLS pairs.
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);

        // Column 0/1
        grid.add(createFieldLabel("Controller Class"), 0, 0);
        ingressClassLabel.getStyleClass().add("storage-field-value");
        grid.add(ingressClassLabel, 1, 0);

        grid.add(createFieldLabel("LoadBalancer / IP"), 0, 1);
        addressLabel.getStyleClass().add("storage-field-value");
        grid.add(addressLabel, 1, 1);

        // Column 2/3
        grid.add(createFieldLabel("Resolved Routes"), 2, 0);
        routeCountLabel.getStyleClass().add("storage-field-value");
        grid.add(routeCountLabel, 3, 0);

        grid.add(createFieldLabel("TLS Termination"), 2, 1);
        tlsStatusLabel.getStyleClass().add("storage-field-value");
        grid.add(tlsStatusLabel, 3, 1);

        heroCard.getChildren().addAll(heroTitle, grid);

        // Routes table wrapper
        VBox routesSection = new VBox(8);
        routesSection.getStyleClass().add("storage-hero-card");

        HBox routesHeader = new HBox(8);
        routesHeader.setAlignment(Pos.CENTER_LEFT);
        Label routesTitle = new Label("HTTP ROUTING RULES");
        routesTitle.getStyleClass().add("storage-hero-title");
        Region sp = new Region();
        HBox.setHgrow(sp, Priority.ALWAYS);
        Label hint = new Label("Double-click a row to open in browser");
        hint.getStyleClass().add("details-meta-hint");
        routesHeader.getChildren().addAll(routesTitle, sp, hint);

        // Configures columns, placeholder and the double-click handler before the table is placed
        // in its section.
        setupRoutesTable();
        routesSection.getChildren().addAll(routesHeader, routesTable);

        // TLS & Certs Card block
        tlsCard.getStyleClass().add("storage-hero-card");
        Label tlsTitle = new Label("TLS CERTIFICATES & DOMAINS");
        tlsTitle.getStyleClass().add("storage-hero-title");
        tlsCard.getChildren().addAll(tlsTitle, tlsCertificatesList);

        overviewRoot.getChildren().addAll(heroCard, routesSection, tlsCard);
    }

    private void setupRoutesTable() {
        routesTable.getStyleClass().addAll("resource-table", "data-table");
        routesTable.setPrefHeight(200);
        // Columns share exactly the table's width, so the preferred widths below act as starting
        // proportions rather than fixed sizes.
        routesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<IngressRouteRow, String> hostCol = new TableColumn<>("Host");
        hostCol.setCellValueFactory(data -> data.getValue().hostProperty());
        hostCol.setPrefWidth(180);
        // Shows the host as a globe icon plus label in the graphic, leaving the cell text unused.
        hostCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as rows scroll or change, so an empty or null cell must drop
                // the graphic left by a previous host.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    HBox box = new HBox(6);
                    box.setAlignment(Pos.CENTER_LEFT);
                    FontIcon icon = new FontIcon(Feather.GLOBE);
                    icon.getStyleClass().add("ikonli-font-icon");
                    Label lbl = new Label(item);
                    lbl.getStyleClass().add("storage-field-value");
                    box.getChildren().addAll(icon, lbl);
                    setGraphic(box);
                }
            }
        });

        TableColumn<IngressRouteRow, String> pathCol = new TableColumn<>("Path");
        pathCol.setCellValueFactory(data -> data.getValue().pathProperty());
        pathCol.setPrefWidth(130);
        pathCol.setStyle("-fx-font-family: monospace;");

        TableColumn<IngressRouteRow, String> pathTypeCol = new TableColumn<>("Path Type");
        pathTypeCol.setCellValueFactory(data -> data.getValue().pathTypeProperty());
        pathTypeCol.setPrefWidth(110);
        pathTypeCol.setStyle("-fx-alignment: CENTER;");

        TableColumn<IngressRouteRow, String> backendCol = new TableColumn<>("Backend Service : Port");
        // Builds a fresh, unbound property by joining service and port with a colon, so service
        // "web" and port 80 show as "web:80".
        backendCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().backendService() + ":" + data.getValue().backendPort()));
        backendCol.setPrefWidth(200);

        TableColumn<IngressRouteRow, Boolean> tlsCol = new TableColumn<>("Security");
        tlsCol.setCellValueFactory(data -> data.getValue().tlsProperty());
        tlsCol.setPrefWidth(100);
        tlsCol.setStyle("-fx-alignment: CENTER;");
        // The null check comes before any use of isTls, so unboxing in the ternary cannot throw.
        // True renders an HTTPS badge with badge-success; false renders HTTP with badge-info.
        tlsCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Boolean isTls, boolean empty) {
                super.updateItem(isTls, empty);
                if (empty || isTls == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    Label badge = new Label(isTls ? "HTTPS" : "HTTP");
                    badge.getStyleClass().add("badge");
                    if (isTls) {
                        badge.getStyleClass().add("badge-success");
                    } else {
                        badge.getStyleClass().add("badge-info");
                    }
                    setGraphic(badge);
                    setAlignment(Pos.CENTER);
                }
            }
        });

        routesTable.getColumns().addAll(List.of(hostCol, pathCol, pathTypeCol, backendCol, tlsCol));
        routesPlaceholder.getStyleClass().add("details-empty-state-label");
        // Shown whenever routesData is empty, including after clear().
        routesTable.setPlaceholder(routesPlaceholder);

        // Double-click behavior
        routesTable.setOnMouseClicked(event -> {
            // Acts only on a double-click while some row is selected. A double-click on empty
            // table space still opens the previously selected row, and with no selection it never
            // falls back to the first route or the address.
            if (event.getClickCount() == 2) {
                if (!routesTable.getSelectionModel().isEmpty()) {
                    openSelectedRouteInBrowser();
                }
            }
        });
    }

    private void openSelectedRouteInBrowser() {
        IngressRouteRow selected = routesTable.getSelectionModel().getSelectedItem();
        String url;
        if (selected != null) {
            url = selected.toUrl();
        } else if (!routesData.isEmpty()) {
            url = routesData.get(0).toUrl();
        } else {
            String addr = addressPill.getText();
            if (addr == null || addr.equals("—")) return;
            url = "http://" + addr;
        }

        try {
            // Where the platform cannot browse, the URL is placed on the system clipboard instead,
            // so the action still hands the user the link.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                // Fallback: Copy to clipboard
                ClipboardContent cc = new ClipboardContent();
                cc.putString(url);
                Clipboard.getSystemClipboard().setContent(cc);
            }
        } catch (Exception ex) {
            // Fallback: Copy to clipboard when the browser cannot be launched
            ClipboardContent cc = new ClipboardContent();
            cc.putString(url);
            Clipboard.getSystemClipboard().setContent(cc);
        }
    }

    /**
     * Gives the grid's left-hand captions a shared style class.
     */
    private Label createFieldLabel(String text) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add("storage-field-label");
        return lbl;
    }

    // ─── Public API ──────────────────────────────────────────────────────────────

    /**
     * Populates core Ingress header attributes.
     */
    public void setIngress(String name, String namespace, String ingressClass, String hosts, String address, String tls) {
        // Remembered for getCurrentIngressName and getCurrentNamespace. The title reads, for
        // example, "Ingress: web (prod)" for name "web" and namespace "prod".
        this.currentIngressName = name;
        this.currentNamespace = namespace;
        title.setText("Ingress: " + name + " (" + namespace + ")");

        // Update pill badges
        ingressClassPill.setText(ingressClass != null && !ingressClass.isBlank() ? ingressClass : "default");
        ingressClassLabel.setText(ingressClass != null && !ingressClass.isBlank() ? ingressClass : "default");

        // A missing address leaves the pill on the "—" sentinel, which disables copy and the
        // address fallback, while the grid label shows "Pending / None".
        addressPill.setText(address != null && !address.isBlank() ? address : "—");
        addressLabel.setText(address != null && !address.isBlank() ? address : "Pending / None");

        // Calling equalsIgnoreCase on the literal makes a null tls simply false. "yes" and "YES"
        // count as TLS; "No", "true" or null do not.
        boolean hasTls = "Yes".equalsIgnoreCase(tls);
        tlsStatusLabel.setText(hasTls ? "Enabled (TLS / HTTPS)" : "Disabled (Plain HTTP)");
        tlsStatusLabel.setStyle(hasTls ? "-fx-text-fill: #16a34a;" : "-fx-text-fill: #94a3b8;");
    }

    /**
     * Sets parsed HTTP routing rules into the interactive routes table.
     */
    public void setRoutes(List<IngressRouteRow> routes) {
        // Replaces the whole row list; null becomes an empty list. The count label then
        // pluralises, so one row gives "1 route" and zero or two give "0 routes" and "2 routes".
        routesData.setAll(routes != null ? routes : List.of());
        routeCountLabel.setText(routesData.size() + (routesData.size() == 1 ? " route" : " routes"));
    }

    /**
     * Shows the linked TLS secret references.
     */
    public void setTlsCertificates(List<String> certDescriptions) {
        // Rebuilds the list from scratch on every call; a null or empty input shows a single hint
        // instead.
        tlsCertificatesList.getChildren().clear();
        if (certDescriptions == null || certDescriptions.isEmpty()) {
            Label noTls = new Label("No TLS secrets configured on this Ingress.");
            noTls.getStyleClass().add("details-meta-hint");
            tlsCertificatesList.getChildren().add(noTls);
            return;
        }

        // One lock-icon row per description, in input order; duplicate strings appear as duplicate
        // rows.
        for (String cert : certDescriptions) {
            HBox row = new HBox(8);
            row.setAlignment(Pos.CENTER_LEFT);
            FontIcon lockIcon = new FontIcon(Feather.LOCK);
            lockIcon.getStyleClass().add("ikonli-font-icon");
            lockIcon.setIconColor(Color.web("#16a34a"));
            Label desc = new Label(cert);
            desc.getStyleClass().add("storage-field-value");
            row.getChildren().addAll(lockIcon, desc);
            tlsCertificatesList.getChildren().add(row);
        }
    }

    public void showYaml(String yaml) {
        // A null argument blanks the tab rather than keeping the previous text.
        yamlArea.setText(yaml != null ? yaml : "");
    }

    public void showRawRules(String rules) {
        rawRulesArea.setText(rules != null ? rules : "");
    }

    public void log(String msg) {
        // Ignores null or blank messages and appends each other one on its own line using the
        // platform line separator. The log is emptied only by showEmptyState, so setIngress does
        // not reset it.
        if (msg == null || msg.isBlank()) return;
        activityArea.appendText(msg + System.lineSeparator());
    }

    /**
     * Keeps the onEditYaml callback and the remembered name and namespace; it only resets the
     * visible widgets, the inherited tab load state and the selected tab.
     */
    public void clear() {
        title.setText("Ingress");
        showEmptyState();
        resetTabLoadState();
        selectTab("overview");
    }

    private void showEmptyState() {
        // These empty-state texts differ from setIngress's blank-input fallbacks: the class shows
        // "—" rather than "default", and the address label shows "—" rather than "Pending / None".
        ingressClassPill.setText("—");
        addressPill.setText("—");
        ingressClassLabel.setText("—");
        addressLabel.setText("—");
        routeCountLabel.setText("0 routes");
        // Only the text is reset here; the text-fill style applied by the last setIngress stays on
        // this label.
        tlsStatusLabel.setText("—");
        routesData.clear();
        tlsCertificatesList.getChildren().clear();
        yamlArea.setText("Select an Ingress and open YAML to inspect its manifest.");
        rawRulesArea.setText("Select an Ingress to inspect raw routing rules.");
        activityArea.setText("");
    }

    /**
     * Builds the shared non-editable, wrapping text area used by the Raw Rules, YAML and Activity
     * tabs, marked to grow vertically inside a VBox.
     */
    private TextArea readonly() {
        TextArea ta = new TextArea();
        ta.setEditable(false);
        ta.setWrapText(true);
        ta.getStyleClass().add("details-text");
        VBox.setVgrow(ta, Priority.ALWAYS);
        return ta;
    }

    public void setOnEditYaml(Runnable onEditYaml) {
        // Replaces any earlier callback; passing null turns the Edit YAML button into a no-op.
        this.onEditYaml = onEditYaml;
    }

    public String getCurrentIngressName() {
        return currentIngressName;
    }

    public String getCurrentNamespace() {
        return currentNamespace;
    }
}
