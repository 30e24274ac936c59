/*
 * Renders the actions column of the local clusters table, giving each non-empty cell start/stop,
 * restart, scale and delete icon buttons for the row at its index. Every action first asks for
 * confirmation or input. It then sends the command text to commandPreview and a line to
 * activityLog, marks the row busy and runs the asynchronous service call. Completion is handled on
 * the FX thread: the busy mark is cleared, a toast and a log line report the outcome, and refresh
 * runs on success. A static key set shared by all cells makes a busy row render a progress
 * indicator instead of buttons.
 */
package com.jalvezo.studio.view.modules.settings.clusters;

import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.modules.settings.model.LocalClusterRow;
import com.jalvezo.studio.modules.setup.service.LocalClusterService;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.InputDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

final class LocalClustersActionsCellReusable extends TableCell<LocalClusterRow, Object> {

    /**
     * Static, so the busy state outlives cell reuse: the table recycles cells, and each re-render
     * checks this set rather than any per-cell field.
     */
    private static final Set<String> RUNNING_ACTIONS = ConcurrentHashMap.newKeySet();

    private final LocalClusterService clusterService;
    /**
     * Receives the command text an action will run, before the action is started.
     */
    private final Consumer<String> commandPreview;
    private final Consumer<String> activityLog;
    /**
     * Run to re-render the table; beginAction and endAction call it so cells switch between
     * buttons and the busy indicator, and successful actions call it once more.
     */
    private final Runnable refresh;
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    LocalClustersActionsCellReusable(LocalClusterService clusterService, Consumer<String> commandPreview,
            Consumer<String> activityLog, Runnable refresh) {
        this.clusterService = clusterService;
        this.commandPreview = commandPreview;
        this.activityLog = activityLog;
        this.refresh = refresh;
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells get no graphic and return early, because the index lookup below could
        // otherwise fall outside the items list.
        if (empty) {
            setGraphic(null);
            return;
        }
        // The row is read from the table's items by index rather than from item, so the buttons
        // act on the row currently shown at this position.
        LocalClusterRow row = getTableView().getItems().get(getIndex());
        // While an action for this row's key is in flight, only the indicator is shown, so no
        // second action can be started from this row.
        if (isRunning(row)) {
            setGraphic(executingIndicator());
            return;
        }

        Button toggleBtn = iconBtn(row.isRunning() ? "fas-stop" : "fas-play",
                row.isRunning() ? stopTooltip(row) : startTooltip(row), "action-toggle");
        toggleBtn.setOnAction(_ -> {
            // The verb and the preview are fixed at click time from the row's running state; the
            // preview is built before the dialog opens.
            String verb = row.isRunning() ? "Stop" : "Start";
            String preview = row.isRunning() ? clusterService.stopCommand(row) : clusterService.startCommand(row);
            ConfirmDialog.show(verb + " " + providerLabel(row), verb + " " + providerObject(row) + " '" + row.nameProperty().get() + "'?", ok -> {
                // Cancelling the dialog does nothing: no preview, no log line and no busy mark.
                if (!ok)
                    return;
                commandPreview.accept(preview);
                activityLog.accept(verb + " requested for " + row.nameProperty().get());
                // The row is marked busy before the call, so the refresh inside beginAction swaps
                // this cell to the indicator while the command runs.
                beginAction(row);
                (row.isRunning() ? clusterService.stop(row) : clusterService.start(row)).whenComplete((exit, error) -> Platform.runLater(() -> {
                    endAction(row);
                    // There are three outcomes: an exception, reported through its root-cause
                    // message; exit code 0, which counts as success and refreshes; or any other
                    // exit code, reported with the code and no refresh.
                    if (error != null) {
                        String message = messageOf(error);
                        Toast.show(verb + " failed: " + message);
                        activityLog.accept(verb + " failed: " + message);
                    } else if (exit == 0) {
                        Toast.show("Cluster " + ("Start".equals(verb) ? "started." : "stopped."));
                        activityLog.accept(verb + " completed.");
                        refresh.run();
                    } else {
                        Toast.show(verb + " failed (exit " + exit + ")");
                        activityLog.accept(verb + " failed (exit " + exit + ")");
                    }
                }));
            });
        });

        Button restartBtn = iconBtn("fas-redo-alt", restartTooltip(row), "action-restart");
        // Restart is only offered for a running row.
        restartBtn.setDisable(!row.isRunning());
        restartBtn.setOnAction(_ -> ConfirmDialog.show("Restart " + providerLabel(row), "Restart " + providerObject(row) + " '" + row.nameProperty().get() + "'?", ok -> {
            if (!ok)
                return;
            commandPreview.accept(clusterService.restartCommand(row));
            activityLog.accept("Restart requested for " + row.nameProperty().get());
            beginAction(row);
            clusterService.restart(row).whenComplete((exit, error) -> Platform.runLater(() -> {
                endAction(row);
                if (error != null) {
                    String message = messageOf(error);
                    Toast.show("Restart failed: " + message);
                    activityLog.accept("Restart failed: " + message);
                } else if (exit == 0) {
                    Toast.show("Cluster restarted.");
                    activityLog.accept("Restart completed.");
                    refresh.run();
                } else {
                    Toast.show("Restart failed (exit " + exit + ")");
                    activityLog.accept("Restart failed (exit " + exit + ")");
                }
            }));
        }));

        Button scaleBtn = iconBtn("fas-expand-alt", scaleTooltip(row), "action-scale");
        // Scale is enabled only when the row reports support for it; the tooltip wording differs
        // for Minikube and K3d.
        scaleBtn.setDisable(!row.supportsScale());
        scaleBtn.setOnAction(_ -> InputDialog.open("Scale Cluster", "Target total node count:", value -> {
            int nodes;
            try {
                // Only the parse is checked: a blank or non-numeric entry shows a toast and starts
                // nothing, while any int, e.g. " 3 " giving 3, goes on to scaleCommand and scale.
                nodes = Integer.parseInt(value.trim());
            } catch (Exception e) {
                Toast.show("Enter a valid node count.");
                return;
            }
            commandPreview.accept(clusterService.scaleCommand(row, nodes));
            activityLog.accept("Scaling " + row.nameProperty().get() + " to " + nodes + " node(s)");
            beginAction(row);
            clusterService.scale(row, nodes).whenComplete((exit, error) -> Platform.runLater(() -> {
                endAction(row);
                if (error != null) {
                    String message = messageOf(error);
                    Toast.show("Scale failed: " + message);
                    activityLog.accept("Scale failed: " + message);
                } else if (exit == 0) {
                    Toast.show("Cluster scaled.");
                    activityLog.accept("Scale completed.");
                    refresh.run();
                } else {
                    Toast.show("Scale failed (exit " + exit + ")");
                    activityLog.accept("Scale failed (exit " + exit + ")");
                }
            }));
        }));

        Button deleteBtn = iconBtn("fas-trash-alt", deleteTooltip(row), "action-delete");
        // Delete has no enabled check; for MicroK8s rows the title, prompt and tooltip present it
        // as a reset.
        deleteBtn.setOnAction(_ -> ConfirmDialog.show(deleteTitle(row), deletePrompt(row), ok -> {
            if (!ok)
                return;
            commandPreview.accept(clusterService.deleteCommand(row));
            activityLog.accept("Delete requested for " + row.nameProperty().get());
            beginAction(row);
            clusterService.delete(row).whenComplete((exit, error) -> Platform.runLater(() -> {
                endAction(row);
                if (error != null) {
                    String message = messageOf(error);
                    // Every delete outcome is also written to the audit log, with the command text
                    // rebuilt through deleteCommand for the record.
                    auditLogService.recordFailure(
                            "DELETE",
                            "Studio",
                            "Cluster",
                            row.nameProperty().get(),
                            "-",
                            row.providerProperty().get(),
                            "Delete failed for cluster " + row.nameProperty().get() + ": " + message,
                            clusterService.deleteCommand(row));
                    Toast.show("Delete failed: " + message);
                    activityLog.accept("Delete failed: " + message);
                } else if (exit == 0) {
                    auditLogService.recordSuccess(
                            "DELETE",
                            "Studio",
                            "Cluster",
                            row.nameProperty().get(),
                            "-",
                            row.providerProperty().get(),
                            "Deleted cluster " + row.nameProperty().get(),
                            clusterService.deleteCommand(row));
                    Toast.show("Cluster deleted.");
                    activityLog.accept("Delete completed.");
                    refresh.run();
                } else {
                    auditLogService.recordFailure(
                            "DELETE",
                            "Studio",
                            "Cluster",
                            row.nameProperty().get(),
                            "-",
                            row.providerProperty().get(),
                            "Delete failed for cluster " + row.nameProperty().get() + " (exit " + exit + ")",
                            clusterService.deleteCommand(row));
                    Toast.show("Delete failed (exit " + exit + ")");
                    activityLog.accept("Delete failed (exit " + exit + ")");
                }
            }));
        }));

        // Button order is fixed (toggle, restart, scale, delete) with 10 px spacing.
        HBox box = new HBox(10, toggleBtn, restartBtn, scaleBtn, deleteBtn);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 8 0 8;");
        setGraphic(box);
    }

    private boolean isRunning(LocalClusterRow row) {
        // A null row counts as idle.
        return row != null && RUNNING_ACTIONS.contains(actionKey(row));
    }

    private void beginAction(LocalClusterRow row) {
        if (row == null) {
            return;
        }
        RUNNING_ACTIONS.add(actionKey(row));
        // The refresh is what makes the busy state visible, since a cell only reads
        // RUNNING_ACTIONS inside updateItem.
        refresh.run();
    }

    private void endAction(LocalClusterRow row) {
        if (row == null) {
            return;
        }
        RUNNING_ACTIONS.remove(actionKey(row));
        // Refreshing again brings back the buttons, which now reflect the row's updated running
        // state.
        refresh.run();
    }

    private String actionKey(LocalClusterRow row) {
        // Joins provider, name and context with '|', so "kind", "dev", "kind-dev" gives
        // "kind|dev|kind-dev"; rows with the same three values share one busy flag.
        return row.providerProperty().get() + "|" + row.nameProperty().get() + "|" + row.contextProperty().get();
    }

    private HBox executingIndicator() {
        ProgressIndicator indicator = new ProgressIndicator();
        // Pref and max are both capped at 16 px so the spinner fits the row height.
        indicator.setPrefSize(16, 16);
        indicator.setMaxSize(16, 16);
        Label label = new Label("Working...");
        label.getStyleClass().add("cluster-action-pending-label");
        HBox box = new HBox(8, indicator, label);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 8 0 8;");
        return box;
    }

    private Button iconBtn(String icon, String tip, String style) {
        FontIcon fi = new FontIcon(icon);
        fi.setIconSize(14);
        // The icon ignores the mouse so clicks land on the button; the button stays out of focus
        // traversal so keyboard focus remains with the table.
        fi.setMouseTransparent(true);
        Button btn = new Button("", fi);
        btn.getStyleClass().addAll("action-icon-btn", style);
        btn.setCursor(Cursor.HAND);
        btn.setFocusTraversable(false);
        btn.setTooltip(TooltipSupport.create(tip, btn));
        return btn;
    }

    private String messageOf(Throwable error) {
        Throwable current = error;
        // Walks to the innermost cause, so a wrapper around an IOException("disk full") yields
        // "disk full"; a null or blank message falls back to the cause's simple class name.
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null || current.getMessage().isBlank() ? current.getClass().getSimpleName() : current.getMessage();
    }

    private String providerLabel(LocalClusterRow row) {
        return row == null ? "Cluster" : row.providerProperty().get();
    }

    /**
     * Returns the object noun used in confirm prompts, checked in the order MicroK8s, kind,
     * Minikube; a null row gives "cluster" and any other row "local cluster".
     */
    private String providerObject(LocalClusterRow row) {
        if (row == null) {
            return "cluster";
        }
        if (row.isMicroK8s()) {
            return "MicroK8s runtime";
        }
        if (row.isKind()) {
            return "kind cluster";
        }
        if (row.isMinikube()) {
            return "Minikube cluster";
        }
        return "local cluster";
    }

    /**
     * These tooltip helpers pick provider-specific wording and fall back to a generic phrase for a
     * null row or other providers.
     */
    private String startTooltip(LocalClusterRow row) {
        if (row != null && row.isKind()) {
            return "Start kind node containers";
        }
        if (row != null && row.isMicroK8s()) {
            return "Start MicroK8s runtime";
        }
        return "Start cluster";
    }

    private String stopTooltip(LocalClusterRow row) {
        if (row != null && row.isKind()) {
            return "Stop kind node containers";
        }
        if (row != null && row.isMicroK8s()) {
            return "Stop MicroK8s runtime";
        }
        return "Stop cluster";
    }

    private String restartTooltip(LocalClusterRow row) {
        if (row != null && row.isKind()) {
            return "Restart kind node containers";
        }
        if (row != null && row.isMicroK8s()) {
            return "Restart MicroK8s runtime";
        }
        return "Restart cluster";
    }

    private String scaleTooltip(LocalClusterRow row) {
        if (row != null && row.isMinikube()) {
            return "Scale Minikube nodes";
        }
        if (row != null && row.isK3d()) {
            return "Scale K3d nodes";
        }
        return "Scale cluster";
    }

    private String deleteTooltip(LocalClusterRow row) {
        if (row != null && row.isMicroK8s()) {
            return "Reset MicroK8s runtime";
        }
        return "Delete cluster";
    }

    private String deleteTitle(LocalClusterRow row) {
        return row != null && row.isMicroK8s() ? "Reset MicroK8s" : "Delete Cluster";
    }

    private String deletePrompt(LocalClusterRow row) {
        if (row != null && row.isMicroK8s()) {
            // The MicroK8s wording warns that local state will be destroyed.
            return "Reset MicroK8s runtime '" + row.nameProperty().get() + "' and destroy local state?";
        }
        return "Delete local cluster '" + row.nameProperty().get() + "'?";
    }
}
