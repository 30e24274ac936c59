/*
 * Shows one Helm release in six tabs: overview, values, manifests, notes, revision history and an
 * activity log. The constructor builds a small toolbar for each content tab, registers the tabs
 * with the inherited pane, and fills the text areas with placeholder guidance. Callers push data
 * in through setRelease and the show methods, and append to the log with log. User intent flows
 * back out through two callbacks, one receiving edited values YAML for an upgrade and one
 * receiving a revision row for rollback. The pane never performs an upgrade or rollback itself,
 * and clear returns everything except the activity log to the empty state.
 */
package com.jalvezo.studio.view.modules.helm;

import com.jalvezo.studio.modules.helm.model.HelmRevisionRow;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Holds the tab contents and two optional callbacks; while a callback is null, the button that
 * would fire it does nothing when clicked.
 */
public class HelmReleaseDetailsPane extends AbstractDetailsPane {

    /**
     * Field initializers run before the constructor body, so every text area already exists when
     * the toolbar lambdas capture it.
     */
    private final TextArea overviewArea = readonly();
    private final TextArea valuesArea = readonly();
    private final TextArea manifestsArea = readonly();
    private final TextArea notesArea = readonly();
    private final TextArea activityArea = readonly();

    /**
     * Its item list is replaced wholesale by showHistory, and the action column looks rows up in
     * this list by index.
     */
    private final TableView<HelmRevisionRow> historyTable = new TableView<>();
    /**
     * Starts at "0 revisions" to match the empty table; showHistory and clear keep the text in
     * step with the items.
     */
    private final Label historyCountLabel = new Label("0 revisions");

    /**
     * Read when the user acts rather than when the buttons are built, so a callback set after
     * construction still takes effect.
     */
    private Consumer<HelmRevisionRow> onRollbackToRevision;
    private Consumer<String> onUpgradeWithValues;

    public HelmReleaseDetailsPane() {
        eyebrow.setText("Helm Release");
        eyebrow.setVisible(true);
        eyebrow.setManaged(true);
        title.setText("Release details");
        title.setVisible(true);
        title.setManaged(true);

        // Values tab toolbar
        Button copyValuesBtn = new Button("", new FontIcon(Feather.COPY));
        copyValuesBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyValuesBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyValuesBtn.setCursor(Cursor.HAND);
        copyValuesBtn.setFocusTraversable(false);
        copyValuesBtn.setTooltip(TooltipSupport.create("Copy values YAML", copyValuesBtn));
        // Copies whatever the values area currently shows, which is the placeholder sentence from
        // showEmptyState when no release has been loaded.
        copyValuesBtn.setOnAction(e -> {
            final ClipboardContent cc = new ClipboardContent();
            cc.putString(valuesArea.getText());
            Clipboard.getSystemClipboard().setContent(cc);
            Toast.show("Values copied to clipboard.");
        });

        Button editValuesBtn = new Button("", new FontIcon(Feather.EDIT_3));
        editValuesBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        editValuesBtn.setMinWidth(Region.USE_PREF_SIZE);
        editValuesBtn.setCursor(Cursor.HAND);
        editValuesBtn.setFocusTraversable(false);
        editValuesBtn.setTooltip(TooltipSupport.create("Edit in YAML Editor", editValuesBtn));
        editValuesBtn.setOnAction(e -> {
            // Seeds the editor with the current values text; when the editor hands back the new
            // YAML, it is forwarded unchanged to the upgrade callback.
            YamlEditorDialog.open("Helm Release Values", "values.yaml", newYaml -> {
                if (onUpgradeWithValues != null) {
                    onUpgradeWithValues.accept(newYaml);
                }
            }, valuesArea.getText());
        });

        Button upgradeValuesBtn = new Button("Upgrade with Values", new FontIcon(Feather.UPLOAD_CLOUD));
        upgradeValuesBtn.getStyleClass().addAll("btn-pill", "details-action-btn", "details-action-btn-primary");
        upgradeValuesBtn.setStyle("-fx-font-size: 11px; -fx-padding: 4 10;");
        upgradeValuesBtn.setMinWidth(Region.USE_PREF_SIZE);
        upgradeValuesBtn.setCursor(Cursor.HAND);
        upgradeValuesBtn.setFocusTraversable(false);
        // Follows the same path as the edit icon and differs only in the dialog title, so both
        // buttons end in the same upgrade callback.
        upgradeValuesBtn.setOnAction(e -> {
            YamlEditorDialog.open("Edit Values & Upgrade Release", "values.yaml", newYaml -> {
                if (onUpgradeWithValues != null) {
                    onUpgradeWithValues.accept(newYaml);
                }
            }, valuesArea.getText());
        });

        // The growing spacer keeps the upgrade button at the left and pushes the copy and edit
        // icons to the right edge.
        final Region valuesSpacer = new Region();
        HBox.setHgrow(valuesSpacer, Priority.ALWAYS);
        final HBox valuesToolbar = new HBox(8, upgradeValuesBtn, valuesSpacer, copyValuesBtn, editValuesBtn);
        valuesToolbar.setAlignment(Pos.CENTER_RIGHT);
        valuesToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");

        final VBox valuesPane = new VBox(8, valuesToolbar, valuesArea);
        VBox.setVgrow(valuesArea, Priority.ALWAYS);

        // Manifests tab toolbar
        Button copyManifestsBtn = new Button("", new FontIcon(Feather.COPY));
        copyManifestsBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyManifestsBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyManifestsBtn.setCursor(Cursor.HAND);
        copyManifestsBtn.setFocusTraversable(false);
        copyManifestsBtn.setTooltip(TooltipSupport.create("Copy Kubernetes Manifests", copyManifestsBtn));
        // Copies the manifests area's text, including placeholder text if nothing has been loaded.
        copyManifestsBtn.setOnAction(e -> {
            final ClipboardContent cc = new ClipboardContent();
            cc.putString(manifestsArea.getText());
            Clipboard.getSystemClipboard().setContent(cc);
            Toast.show("Manifests copied to clipboard.");
        });

        Label manifestsBadge = new Label("Kubernetes Manifests");
        manifestsBadge.getStyleClass().addAll("badge", "badge-pill-outline");
        manifestsBadge.setMinWidth(Region.USE_PREF_SIZE);
        final Region manifestsSpacer = new Region();
        HBox.setHgrow(manifestsSpacer, Priority.ALWAYS);
        final HBox manifestsToolbar = new HBox(8, manifestsBadge, manifestsSpacer, copyManifestsBtn);
        manifestsToolbar.setAlignment(Pos.CENTER_LEFT);
        manifestsToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");

        final VBox manifestsPane = new VBox(8, manifestsToolbar, manifestsArea);
        VBox.setVgrow(manifestsArea, Priority.ALWAYS);

        // Notes tab toolbar
        Button copyNotesBtn = new Button("", new FontIcon(Feather.COPY));
        copyNotesBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyNotesBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyNotesBtn.setCursor(Cursor.HAND);
        copyNotesBtn.setFocusTraversable(false);
        copyNotesBtn.setTooltip(TooltipSupport.create("Copy Release Notes", copyNotesBtn));
        // Copies the notes area's text in the same way as the other copy buttons.
        copyNotesBtn.setOnAction(e -> {
            final ClipboardContent cc = new ClipboardContent();
            cc.putString(notesArea.getText());
            Clipboard.getSystemClipboard().setContent(cc);
            Toast.show("Notes copied to clipboard.");
        });

        Label notesBadge = new Label("Post-Install Guidance");
        notesBadge.getStyleClass().addAll("badge", "badge-pill-outline");
        notesBadge.setMinWidth(Region.USE_PREF_SIZE);
        final Region notesSpacer = new Region();
        HBox.setHgrow(notesSpacer, Priority.ALWAYS);
        final HBox notesToolbar = new HBox(8, notesBadge, notesSpacer, copyNotesBtn);
        notesToolbar.setAlignment(Pos.CENTER_LEFT);
        notesToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");

        final VBox notesPane = new VBox(8, notesToolbar, notesArea);
        VBox.setVgrow(notesArea, Priority.ALWAYS);

        // History table
        setupHistoryTable();
        historyCountLabel.getStyleClass().addAll("badge", "badge-pill-outline");
        historyCountLabel.setMinWidth(Region.USE_PREF_SIZE);
        final Region historySpacer = new Region();
        HBox.setHgrow(historySpacer, Priority.ALWAYS);
        final HBox historyToolbar = new HBox(8, historyCountLabel, historySpacer);
        historyToolbar.setAlignment(Pos.CENTER_LEFT);
        historyToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");

        final VBox historyPane = new VBox(8, historyToolbar, historyTable);
        VBox.setVgrow(historyTable, Priority.ALWAYS);

        // The string keys are the ids used by selectTab; both the constructor and clear select
        // "overview".
        registerTab("overview", "Overview", Feather.INFO, overviewArea);
        registerTab("values", "Values", Feather.FILE_TEXT, valuesPane);
        registerTab("manifests", "Manifests", Feather.LAYERS, manifestsPane);
        registerTab("notes", "Notes", Feather.FILE_TEXT, notesPane);
        registerTab("history", "History", Feather.CLOCK, historyPane);
        registerTab("activity", "Activity", Feather.ACTIVITY, activityArea);
        selectTab("overview");
        // Runs after the tabs are registered, so the first view shows guidance text rather than
        // empty boxes.
        showEmptyState();
    }

    private void setupHistoryTable() {
        historyTable.getStyleClass().addAll("resource-table", "data-table");
        // An invisible Region replaces the default placeholder label, so an empty history shows
        // blank space instead of a message.
        final Region emptyPlaceholder = new Region();
        emptyPlaceholder.setVisible(false);
        historyTable.setPlaceholder(emptyPlaceholder);
        // With the constrained policy, columns share the table's width and never scroll sideways;
        // the preferred widths below only set their starting shares.
        historyTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Revision column
        TableColumn<HelmRevisionRow, String> revCol = new TableColumn<>("Rev");
        // Binding each cell to the row's observable property means a later change to that property
        // repaints the cell.
        revCol.setCellValueFactory(d -> d.getValue().revisionProperty());
        revCol.setPrefWidth(50);
        revCol.setStyle("-fx-alignment: CENTER;");

        // Status column
        TableColumn<HelmRevisionRow, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(d -> d.getValue().statusProperty());
        statusCol.setPrefWidth(100);
        statusCol.setStyle("-fx-alignment: CENTER;");
        // Picks the badge style by substring of the lower-cased status, checking in order and
        // taking the first match: "deployed" gives success, "superseded" gives neutral, "failed"
        // gives danger, and anything else, such as "pending-upgrade", gives warning.
        statusCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                // Cells are reused while scrolling, so an empty or null row must clear both text
                // and graphic or it would keep a previous row's badge.
                if (empty || status == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    Label badge = new Label(status.toUpperCase());
                    badge.getStyleClass().add("badge");
                    String s = status.toLowerCase();
                    if (s.contains("deployed")) badge.getStyleClass().add("badge-success");
                    else if (s.contains("superseded")) badge.getStyleClass().add("badge-neutral");
                    else if (s.contains("failed")) badge.getStyleClass().add("badge-danger");
                    else badge.getStyleClass().add("badge-warning");
                    setGraphic(badge);
                    setAlignment(Pos.CENTER);
                }
            }
        });

        // Chart column
        TableColumn<HelmRevisionRow, String> chartCol = new TableColumn<>("Chart");
        chartCol.setCellValueFactory(d -> d.getValue().chartProperty());
        chartCol.setPrefWidth(120);

        // App Version column
        TableColumn<HelmRevisionRow, String> appCol = new TableColumn<>("App Version");
        appCol.setCellValueFactory(d -> d.getValue().appVersionProperty());
        appCol.setPrefWidth(90);
        appCol.setStyle("-fx-alignment: CENTER;");

        // Description column
        TableColumn<HelmRevisionRow, String> descCol = new TableColumn<>("Description");
        descCol.setCellValueFactory(d -> d.getValue().descriptionProperty());
        descCol.setPrefWidth(160);

        // Action column (Rollback Button)
        TableColumn<HelmRevisionRow, Void> actionCol = new TableColumn<>("Action");
        actionCol.setPrefWidth(100);
        actionCol.setStyle("-fx-alignment: CENTER;");
        actionCol.setCellFactory(col -> new TableCell<>() {
            // A cell instance keeps one button and reuses it for whichever row it is currently
            // showing.
            private final Button rollbackBtn = new Button("Rollback", new FontIcon(Feather.ROTATE_CCW));

            {
                rollbackBtn.getStyleClass().addAll("btn-pill", "details-action-btn", "details-action-btn-secondary");
                rollbackBtn.setStyle("-fx-font-size: 11px; -fx-padding: 3 10;");
                rollbackBtn.setOnAction(e -> {
                    // The row is looked up by getIndex at click time, so the button always acts on
                    // the row the cell displays at that moment, not the row it had when created.
                    HelmRevisionRow item = getTableView().getItems().get(getIndex());
                    if (onRollbackToRevision != null) {
                        onRollbackToRevision.accept(item);
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // The index check covers cells that are updated for positions past the end of the
                // items list, where calling get would throw.
                if (empty || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                } else {
                    HelmRevisionRow rev = getTableView().getItems().get(getIndex());
                    // An exact, case-insensitive match on "deployed" shows an ACTIVE badge instead
                    // of a rollback button. Unlike the status column's substring test, a status
                    // such as "pending-deployed" would still get the button.
                    if ("deployed".equalsIgnoreCase(rev.getStatus())) {
                        Label currentBadge = new Label("ACTIVE");
                        currentBadge.getStyleClass().addAll("badge", "badge-success");
                        setGraphic(currentBadge);
                    } else {
                        setGraphic(rollbackBtn);
                    }
                    setAlignment(Pos.CENTER);
                }
            }
        });

        // Column order here is the order on screen.
        historyTable.getColumns().addAll(revCol, statusCol, chartCol, appCol, descCol, actionCol);
    }

    /**
     * Changes only the header; each tab's content arrives through its own show method. For
     * example, "nginx" gives the title "Helm: nginx".
     */
    public void setRelease(String releaseName) {
        title.setText("Helm: " + releaseName);
        eyebrow.setVisible(true);
        eyebrow.setManaged(true);
        title.setVisible(true);
        title.setManaged(true);
    }

    /**
     * Null becomes an empty string; the same rule holds for the values, manifests and notes
     * setters below.
     */
    public void showOverview(String txt) {
        overviewArea.setText(txt == null ? "" : txt);
    }

    public void showValues(String txt) {
        valuesArea.setText(txt == null ? "" : txt);
    }

    public void showManifests(String txt) {
        manifestsArea.setText(txt == null ? "" : txt);
    }

    public void showNotes(String txt) {
        notesArea.setText(txt == null ? "" : txt);
    }

    /**
     * Clears before adding, so repeated calls replace the rows rather than append. Three rows give
     * "3 revisions", one row gives "1 revision", and an empty list or null gives "0 revisions".
     */
    public void showHistory(List<HelmRevisionRow> rows) {
        historyTable.getItems().clear();
        if (rows != null) {
            historyTable.getItems().addAll(rows);
            historyCountLabel.setText(rows.size() + (rows.size() == 1 ? " revision" : " revisions"));
        } else {
            historyCountLabel.setText("0 revisions");
        }
    }

    /**
     * Replaces any earlier callback; passing null turns the rollback button back into a no-op.
     */
    public void setOnRollbackToRevision(Consumer<HelmRevisionRow> callback) {
        this.onRollbackToRevision = callback;
    }

    public void setOnUpgradeWithValues(Consumer<String> callback) {
        this.onUpgradeWithValues = callback;
    }

    /**
     * Null or blank messages are skipped; each other message is appended with the platform line
     * separator. clear never touches this area, so the log carries over from one release to the
     * next.
     */
    public void log(String msg) {
        if (msg == null || msg.isBlank()) {
            return;
        }
        activityArea.appendText(msg + System.lineSeparator());
    }

    /**
     * Resets the title and empties every content area and the history, then showEmptyState puts
     * the placeholder text back into the four text tabs. The callbacks and the activity log are
     * left as they are.
     */
    public void clear() {
        title.setText("Helm Release");
        overviewArea.clear();
        valuesArea.clear();
        manifestsArea.clear();
        notesArea.clear();
        historyTable.getItems().clear();
        historyCountLabel.setText("0 revisions");
        showEmptyState();
        resetTabLoadState();
        selectTab("overview");
    }

    /**
     * Builds a non-editable, word-wrapping area that grows to fill the height of a VBox parent.
     */
    private TextArea readonly() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        VBox.setVgrow(area, Priority.ALWAYS);
        area.getStyleClass().add("details-text");
        return area;
    }

    /**
     * Writes placeholder text into the overview, values, manifests and notes areas only; the
     * history table and activity log are left unchanged.
     */
    private void showEmptyState() {
        overviewArea.setText("""
                No Helm release is selected.

                Choose a release to inspect:
                - release metadata & chart version
                - user-supplied values & upgrade
                - generated kubernetes manifests
                - post-installation release notes
                - revision history & 1-click rollback
                """);
        valuesArea.setText("Select a release to load its values YAML.");
        manifestsArea.setText("Select a release to inspect its generated Kubernetes manifests.");
        notesArea.setText("Select a release to inspect its post-installation notes.");
    }
}
