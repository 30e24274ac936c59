/*
 * Detail panel for one Kubernetes CronJob. The inherited tab host shows four views: overview cards
 * with an action bar, a table of execution jobs, and read-only YAML and activity text areas. A
 * caller fills it through setCronJob for header, pill and schedule fields, and through
 * updateSpecDetails for policy and retention. setExecutionHistory, showYaml and log fill the other
 * tabs. The Run Now, Suspend and Edit YAML buttons only invoke Runnables the caller supplies. The
 * pane itself never changes the CronJob. showEmptyState runs at the end of construction and again
 * from clear(), resetting every field to its placeholder.
 */
package com.jalvezo.studio.view.modules.workloads.cronjobs;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.TooltipSupport;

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
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Detail panel for a CronJob. Shows the empty state after construction. Provides 4 sub-tabs:
 * Overview, History, YAML, Activity.
 */
public class CronJobDetailsPane extends AbstractDetailsPane {
    
    /**
     * One row of the History table; every field is shown as text, and status also chooses the
     * badge colour.
     */
    public record CronJobExecutionRow(String jobName, String completions, String image, String age, String status) {
    }

    private final HBox actionBar = new HBox(10);
    /**
     * Its text and its single tone class (success, warning or info) are rewritten by setCronJob
     * and showEmptyState.
     */
    private final Label statusPill = new Label("ACTIVE");
    private final Button runNowBtn = new Button("Run Now", new FontIcon(Feather.PLAY));
    private final Button suspendToggleBtn = new Button("Suspend", new FontIcon(Feather.PAUSE));
    private final Button editYamlBtn = new Button("Edit YAML", new FontIcon(Feather.EDIT_2));

    // Overview tab details
    private final VBox overviewRoot = new VBox(14);
    private final Label rawScheduleLabel = new Label();
    private final Label humanScheduleLabel = new Label();
    /**
     * The initial texts of this label and of the two below are overwritten by showEmptyState in
     * the constructor, so they show "—" or "0" until a CronJob is set.
     */
    private final Label concurrencyLabel = new Label("AllowConcurrent");
    private final Label activeCountLabel = new Label("0");
    private final Label lastScheduleLabel = new Label("None");
    private final Label historyLimitsLabel = new Label("Success: 3 / Failed: 1");
    private final Label ageLabel = new Label();

    // History tab table of execution jobs
    private final ObservableList<CronJobExecutionRow> historyData = FXCollections.observableArrayList();
    /**
     * The table is backed directly by historyData, so setExecutionHistory and showEmptyState
     * change the rows by changing that list.
     */
    private final TableView<CronJobExecutionRow> historyTable = new TableView<>(historyData);
    private final Label historyPlaceholder = new Label("No recent execution jobs found for this CronJob.");

    /**
     * readonly() runs during field initialisation, before the constructor body; it reads no
     * instance fields, so declaration order does not matter.
     */
    private final TextArea yamlArea = readonly();
    private final TextArea activityArea = readonly();

    /**
     * Stay null until the setters are called; the button handlers skip a null callback.
     */
    private Runnable onRunNow;
    private Runnable onToggleSuspend;
    private Runnable onEditYaml;

    /**
     * Written by setCronJob and returned by the getters; the empty string means no CronJob has
     * been set yet.
     */
    private String currentCronJobName = "";
    private String currentNamespace = "";
    private boolean isSuspended = false;

    /**
     * The setup methods must fill the nodes before they are wrapped and registered as tabs.
     * showEmptyState comes last so its placeholders replace the field defaults.
     */
    public CronJobDetailsPane() {
        title.setText("CronJob");
        setupActionBar();
        setupOverviewTab();
        setupHistoryTab();

        // Only the overview is wrapped in a ScrollPane; the other tabs register their controls
        // directly.
        VBox overviewContainer = new VBox(12, actionBar, overviewRoot);
        overviewContainer.setPadding(new Insets(10));
        VBox.setVgrow(overviewRoot, Priority.ALWAYS);
        
        ScrollPane overviewScroll = new ScrollPane(overviewContainer);
        overviewScroll.setFitToWidth(true);
        overviewScroll.getStyleClass().add("details-scroll-pane");

        registerTab("overview", "Overview", Feather.CLOCK, overviewScroll);
        registerTab("history", "History", Feather.ACTIVITY, historyTable);
        registerTab("yaml", "YAML", Feather.FILE_TEXT, yamlArea);
        registerTab("activity", "Activity", Feather.TERMINAL, activityArea);
        selectTab("overview");

        showEmptyState();
    }

    private void setupActionBar() {
        actionBar.setAlignment(Pos.CENTER_LEFT);
        actionBar.setPadding(new Insets(4, 0, 8, 0));

        statusPill.getStyleClass().addAll("badge", "badge-success");
        // USE_PREF_SIZE keeps the pill and buttons from shrinking below their text when the bar
        // narrows; the spacer absorbs the squeeze instead.
        statusPill.setMinWidth(Region.USE_PREF_SIZE);

        runNowBtn.getStyleClass().addAll("btn-pill", "btn-pill-primary");
        runNowBtn.setMinWidth(Region.USE_PREF_SIZE);
        runNowBtn.setCursor(Cursor.HAND);
        runNowBtn.setFocusTraversable(false);
        runNowBtn.setTooltip(TooltipSupport.create("Trigger job run immediately from template", runNowBtn));
        // The handler reads the callback field at click time, so callbacks can be set or replaced
        // after construction. A click with none set does nothing.
        runNowBtn.setOnAction(e -> {
            if (onRunNow != null) {
                onRunNow.run();
            }
        });

        suspendToggleBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        suspendToggleBtn.setMinWidth(Region.USE_PREF_SIZE);
        suspendToggleBtn.setCursor(Cursor.HAND);
        suspendToggleBtn.setFocusTraversable(false);
        suspendToggleBtn.setTooltip(TooltipSupport.create("Suspend or resume scheduled runs", suspendToggleBtn));
        suspendToggleBtn.setOnAction(e -> {
            if (onToggleSuspend != null) {
                onToggleSuspend.run();
            }
        });

        editYamlBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        editYamlBtn.setMinWidth(Region.USE_PREF_SIZE);
        editYamlBtn.setCursor(Cursor.HAND);
        editYamlBtn.setFocusTraversable(false);
        editYamlBtn.setTooltip(TooltipSupport.create("Edit CronJob YAML manifest", editYamlBtn));
        editYamlBtn.setOnAction(e -> {
            if (onEditYaml != null) {
                onEditYaml.run();
            }
        });

        // The growing spacer pushes the three buttons to the right edge, away from the pill.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        actionBar.getChildren().addAll(statusPill, spacer, runNowBtn, suspendToggleBtn, editYamlBtn);
    }

    private void setupOverviewTab() {
        overviewRoot.getStyleClass().add("cronjob-overview-container");

        // Schedule Posture Card
        VBox scheduleCard = new VBox(8);
        scheduleCard.getStyleClass().add("storage-hero-card");
        Label schedCardTitle = new Label("SCHEDULE POSTURE");
        schedCardTitle.getStyleClass().add("storage-hero-title");

        HBox schedRow = new HBox(12);
        schedRow.setAlignment(Pos.CENTER_LEFT);
        rawScheduleLabel.getStyleClass().addAll("badge", "badge-pill-outline");
        rawScheduleLabel.setStyle("-fx-font-family: monospace; -fx-font-size: 13px; -fx-font-weight: bold;");
        
        humanScheduleLabel.getStyleClass().add("storage-hero-value");
        humanScheduleLabel.setWrapText(true);
        schedRow.getChildren().addAll(rawScheduleLabel, humanScheduleLabel);
        scheduleCard.getChildren().addAll(schedCardTitle, schedRow);

        // Job Parameters Card
        VBox paramsCard = new VBox(8);
        paramsCard.getStyleClass().add("storage-hero-card");
        Label paramsTitle = new Label("JOB EXECUTION SPECIFICATION");
        paramsTitle.getStyleClass().add("storage-hero-title");

        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);

        // The grid is two label/value pairs wide: columns 0–1 hold concurrency, active count and
        // last schedule in rows 0–2, and columns 2–3 hold retention and age in rows 0–1.
        grid.add(createFieldLabel("Concurrency Policy"), 0, 0);
        concurrencyLabel.getStyleClass().add("storage-field-value");
        grid.add(concurrencyLabel, 1, 0);

        grid.add(createFieldLabel("Active Running Jobs"), 0, 1);
        activeCountLabel.getStyleClass().add("storage-field-value");
        grid.add(activeCountLabel, 1, 1);

        grid.add(createFieldLabel("Last Schedule Time"), 0, 2);
        lastScheduleLabel.getStyleClass().add("storage-field-value");
        grid.add(lastScheduleLabel, 1, 2);

        grid.add(createFieldLabel("History Retention"), 2, 0);
        historyLimitsLabel.getStyleClass().add("storage-field-value");
        grid.add(historyLimitsLabel, 3, 0);

        grid.add(createFieldLabel("Age"), 2, 1);
        ageLabel.getStyleClass().add("storage-field-value");
        grid.add(ageLabel, 3, 1);

        paramsCard.getChildren().addAll(paramsTitle, grid);
        overviewRoot.getChildren().addAll(scheduleCard, paramsCard);
    }

    private void setupHistoryTab() {
        historyTable.getStyleClass().addAll("resource-table", "data-table");
        // Columns share the table width, so the prefWidth values act as starting sizes rather than
        // fixed widths.
        historyTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<CronJobExecutionRow, String> nameCol = new TableColumn<>("Job Name");
        nameCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().jobName()));
        nameCol.setPrefWidth(220);

        TableColumn<CronJobExecutionRow, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().status()));
        statusCol.setPrefWidth(100);
        // Builds a new badge Label on every update. Complete or Succeeded is green and Failed is
        // red, matched case-insensitively. Anything else, such as Running, uses the info style.
        statusCol.setCellFactory(col -> new TableCell<CronJobExecutionRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Clearing the graphic stops a reused cell from showing a previous row's badge.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    Label badge = new Label(item);
                    badge.getStyleClass().add("badge");
                    if ("Complete".equalsIgnoreCase(item) || "Succeeded".equalsIgnoreCase(item)) {
                        badge.getStyleClass().add("badge-success");
                    } else if ("Failed".equalsIgnoreCase(item)) {
                        badge.getStyleClass().add("badge-danger");
                    } else {
                        badge.getStyleClass().add("badge-info");
                    }
                    setGraphic(badge);
                    setAlignment(Pos.CENTER);
                }
            }
        });

        TableColumn<CronJobExecutionRow, String> complCol = new TableColumn<>("Completions");
        complCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().completions()));
        complCol.setPrefWidth(110);
        complCol.setStyle("-fx-alignment: CENTER;");

        TableColumn<CronJobExecutionRow, String> imageCol = new TableColumn<>("Image");
        imageCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().image()));
        imageCol.setPrefWidth(140);
        imageCol.setStyle("-fx-alignment: CENTER_LEFT;");

        TableColumn<CronJobExecutionRow, String> ageCol = new TableColumn<>("Age");
        ageCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().age()));
        ageCol.setPrefWidth(100);
        ageCol.setStyle("-fx-alignment: CENTER;");

        historyTable.getColumns().addAll(List.of(nameCol, statusCol, complCol, imageCol, ageCol));
        
        historyPlaceholder.getStyleClass().add("details-empty-state-label");
        // The placeholder shows whenever historyData is empty, including after showEmptyState.
        historyTable.setPlaceholder(historyPlaceholder);
    }

    private Label createFieldLabel(String text) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add("storage-field-label");
        return lbl;
    }

    /**
     * Updates the header, pill, toggle button and overview labels only. Concurrency, retention,
     * history and YAML need their own calls.
     */
    public void setCronJob(String name,
                           String namespace,
                           String schedule,
                           boolean suspended,
                           String active,
                           String lastSchedule,
                           String age) {
        this.currentCronJobName = name;
        this.currentNamespace = namespace;
        this.isSuspended = suspended;
        
        title.setText("CronJob: " + name + " (" + namespace + ")");

        // Removing all three tone classes before adding one keeps exactly one on the pill beside
        // the base "badge" class.
        statusPill.getStyleClass().removeAll("badge-success", "badge-warning", "badge-info");
        if (suspended) {
            statusPill.setText("SUSPENDED");
            statusPill.getStyleClass().add("badge-warning");
            // The button offers the opposite action: a suspended CronJob shows "Resume" with a
            // play icon. It changes only when this method runs again, not on click.
            suspendToggleBtn.setText("Resume");
            suspendToggleBtn.setGraphic(new FontIcon(Feather.PLAY));
        } else {
            statusPill.setText("ACTIVE");
            statusPill.getStyleClass().add("badge-success");
            suspendToggleBtn.setText("Suspend");
            suspendToggleBtn.setGraphic(new FontIcon(Feather.PAUSE));
        }

        // Null or blank schedule shows "—" in the raw badge, but the original value, possibly
        // null, is still handed to CronScheduleParser.describe.
        rawScheduleLabel.setText(schedule != null && !schedule.isBlank() ? schedule : "—");
        humanScheduleLabel.setText(CronScheduleParser.describe(schedule));
        // A null count shows "0", but a blank one is kept as blank, while a blank last schedule
        // becomes "Never scheduled".
        activeCountLabel.setText(active != null ? active : "0");
        lastScheduleLabel.setText(lastSchedule != null && !lastSchedule.isBlank() ? lastSchedule : "Never scheduled");
        ageLabel.setText(age != null ? age : "—");
    }

    /**
     * Blank or null concurrency keeps the current text. When both limits are null the retention
     * label is untouched, so after showEmptyState it stays "—". (null, "5", null) gives "Success:
     * 5 / Failed: 1".
     */
    public void updateSpecDetails(String concurrency, String successLimit, String failedLimit) {
        if (concurrency != null && !concurrency.isBlank()) {
            concurrencyLabel.setText(concurrency);
        }
        if (successLimit != null || failedLimit != null) {
            historyLimitsLabel.setText("Success: " + (successLimit != null ? successLimit : "3") + 
                                       " / Failed: " + (failedLimit != null ? failedLimit : "1"));
        }
    }

    public void setExecutionHistory(List<CronJobExecutionRow> jobs) {
        // Null is treated as an empty list; setAll replaces all rows in one change.
        historyData.setAll(jobs != null ? jobs : List.of());
    }

    public void showYaml(String yaml) {
        yamlArea.setText(yaml != null ? yaml : "");
    }

    /**
     * Blank messages are dropped; each message goes on its own line using the platform line
     * separator.
     */
    public void log(String msg) {
        if (msg == null || msg.isBlank()) return;
        activityArea.appendText(msg + System.lineSeparator());
    }

    /**
     * Also resets the inherited tab load state and returns to the overview. The action callbacks
     * stay installed.
     */
    public void clear() {
        title.setText("CronJob");
        showEmptyState();
        resetTabLoadState();
        selectTab("overview");
    }

    /**
     * Puts the info tone back on the pill, resets every overview label, empties the history and
     * activity, and replaces the YAML with a prompt.
     */
    private void showEmptyState() {
        statusPill.setText("IDLE");
        statusPill.getStyleClass().removeAll("badge-success", "badge-warning", "badge-info");
        statusPill.getStyleClass().add("badge-info");

        rawScheduleLabel.setText("—");
        humanScheduleLabel.setText("Select a CronJob to inspect schedule, active jobs, and execution history.");
        concurrencyLabel.setText("—");
        activeCountLabel.setText("0");
        lastScheduleLabel.setText("—");
        historyLimitsLabel.setText("—");
        ageLabel.setText("—");
        historyData.clear();
        yamlArea.setText("Select a CronJob and switch to the YAML tab to inspect manifest.");
        activityArea.setText("");
    }

    /**
     * Non-editable, wrapping text area that grows vertically when placed in a VBox.
     */
    private TextArea readonly() {
        TextArea ta = new TextArea();
        ta.setEditable(false);
        ta.setWrapText(true);
        ta.getStyleClass().add("details-text");
        VBox.setVgrow(ta, Priority.ALWAYS);
        return ta;
    }

    /**
     * Each setter replaces any earlier callback; passing null makes the button do nothing.
     */
    public void setOnRunNow(Runnable onRunNow) {
        this.onRunNow = onRunNow;
    }

    public void setOnToggleSuspend(Runnable onToggleSuspend) {
        this.onToggleSuspend = onToggleSuspend;
    }

    public void setOnEditYaml(Runnable onEditYaml) {
        this.onEditYaml = onEditYaml;
    }

    /**
     * Returns the name from the last setCronJob call, or the empty string if none has been made.
     */
    public String getCurrentCronJobName() {
        return currentCronJobName;
    }

    public String getCurrentNamespace() {
        return currentNamespace;
    }
}
