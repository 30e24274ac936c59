/*
 * Renders the action column for local clusters: start/stop, restart, scale and delete buttons, or
 * a spinner with "Working..." while an action for that cluster is running. Each button first asks
 * for confirmation or input. It then sends the command text to commandPreview and a note to
 * activityLog, and marks the cluster busy in a static set that every cell shares. Next it runs the
 * asynchronous service call, and on the FX thread clears the busy mark and reports the outcome.
 * beginAction and endAction both call refresh, so the table re-renders and updateItem swaps
 * between buttons and spinner. Delete outcomes are also written to the audit log.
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
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The cell ignores its item value and reads the row from the table by index, so all it needs from
 * the column is a non-empty cell.
 */
final class LocalClustersActionsCellReusable extends TableCell<LocalClusterRow, Object> {
    // Keys of clusters with an action in progress, shared by all cells.
    private static final Set<String> RUNNING_ACTIONS = ConcurrentHashMap.newKeySet();

    /**
     * Used only for delete outcomes; start, stop, restart and scale are not audited.
     */
    private final AuditLogService auditLogService = AuditLogService.getInstance();
    private final LocalClusterService clusterService;
    private final Consumer<String> commandPreview;
    private final Consumer<String> activityLog;
    /**
     * Called by beginAction, by endAction and again after each successful action, so one
     * successful action triggers three refreshes.
     */
    private final Runnable refresh;

    LocalClustersActionsCellReusable(
            LocalClusterService clusterService,
            Consumer<String> commandPreview,
            Consumer<String> activityLog,
            Runnable refresh
    ) {
        this.clusterService = clusterService;
        this.commandPreview = commandPreview;
        this.activityLog = activityLog;
        this.refresh = refresh;
    }

    @Override
    protected void updateItem(Object value, boolean empty) {
        super.updateItem(value, empty);
        if (empty) {
            setGraphic(null);
            return;
        }
        // Empty cells returned above, so the index here refers to an existing item.
        LocalClusterRow row = getTableView().getItems().get(getIndex());
        // While the cluster's key is in the shared set, no buttons are built, which blocks a
        // second action on the same cluster from any cell.
        if (isRunning(row)) {
            setGraphic(executingIndicator());
            return;
        }
        // Icon and tooltip come from the running state at render time: a running cluster gets a
        // stop icon, a stopped one a play icon.
        Button start = iconBtn(row.isRunning() ? "fas-stop" : "fas-play",
                row.isRunning() ? stopTooltip(row) : startTooltip(row), "action-toggle");
        start.setOnAction(e -> {
            // The label and command are read when clicked, not when rendered, so they follow the
            // row's state at that moment.
            String label = row.isRunning() ? "Stop" : "Start";
            String command = row.isRunning() ? clusterService.stopCommand(row) : clusterService.startCommand(row);
            ConfirmDialog.show(label + " " + providerLabel(row),
                    label + " " + providerObject(row) + " '" + row.nameProperty().get() + "'?", confirmed -> {
                        if (!confirmed) return;
                        // The preview and log entry are sent only after confirmation; a cancelled
                        // dialog leaves no trace.
                        commandPreview.accept(command);
                        activityLog.accept(label + " requested for " + row.nameProperty().get());
                        // Marking busy before the call starts makes the refresh redraw this row as
                        // a spinner right away.
                        beginAction(row);
                        (row.isRunning() ? clusterService.stop(row) : clusterService.start(row))
                                .whenComplete((code, err) -> Platform.runLater(() -> {
                            // The completion callback may run off the FX thread, hence runLater.
                            // endAction comes first so the spinner clears on every outcome:
                            // exception, non-zero exit or success.
                            endAction(row);
                            if (err != null) {
                                // An exceptional completion is reduced to its root cause message
                                // and does not reach the exit-code branch.
                                String msg = messageOf(err);
                                Toast.show(label + " failed: " + msg);
                                activityLog.accept(label + " failed: " + msg);
                                return;
                            }
                            // Only exit code 0 counts as success, and only then is refresh run a
                            // second time.
                            if (code == 0) {
                                // The toast wording is picked from the label: "Start" gives
                                // "Cluster started.", anything else gives "Cluster stopped.".
                                Toast.show("Cluster " + ("Start".equals(label) ? "started." : "stopped."));
                                activityLog.accept(label + " completed.");
                                refresh.run();
                            } else {
                                Toast.show(label + " failed (exit " + code + ")");
                                activityLog.accept(label + " failed (exit " + code + ")");
                            }
                        }));
                    });
        });
        Button restart = iconBtn("fas-redo-alt", restartTooltip(row), "action-restart");
        // Restart is offered only for running clusters.
        restart.setDisable(!row.isRunning());
        restart.setOnAction(e -> ConfirmDialog.show("Restart " + providerLabel(row), "Restart " + providerObject(row) + " '" + row.nameProperty().get() + "'?", confirmed -> {
            if (!confirmed) return;
            commandPreview.accept(clusterService.restartCommand(row));
            activityLog.accept("Restart requested for " + row.nameProperty().get());
            beginAction(row);
            clusterService.restart(row).whenComplete((code, err) -> Platform.runLater(() -> {
                endAction(row);
                if (err != null) {
                    String msg = messageOf(err);
                    Toast.show("Restart failed: " + msg);
                    activityLog.accept("Restart failed: " + msg);
                    return;
                }
                if (code == 0) {
                    Toast.show("Cluster restarted.");
                    activityLog.accept("Restart completed.");
                    refresh.run();
                } else {
                    Toast.show("Restart failed (exit " + code + ")");
                    activityLog.accept("Restart failed (exit " + code + ")");
                }
            }));
        }));
        Button scale = iconBtn("fas-expand-alt", scaleTooltip(row), "action-scale");
        // Scaling is offered only when the row reports it is supported.
        scale.setDisable(!row.supportsScale());
        scale.setOnAction(e -> InputDialog.open("Scale Cluster", "Target total node count:", raw -> {
            int desired;
            // Input is trimmed first, so " 3 " parses to 3. Text such as "abc" or an empty string
            // shows a toast and returns before any preview or busy mark. Zero and negative numbers
            // are not rejected here and are passed to the service unchanged.
            try { desired = Integer.parseInt(raw.trim()); } catch (Exception ex) { Toast.show("Enter a valid node count."); return; }
            // The value is the target total node count, not a number of nodes to add.
            commandPreview.accept(clusterService.scaleCommand(row, desired));
            activityLog.accept("Scaling " + row.nameProperty().get() + " to " + desired + " node(s)");
            beginAction(row);
            clusterService.scale(row, desired).whenComplete((code, err) -> Platform.runLater(() -> {
                endAction(row);
                if (err != null) {
                    String msg = messageOf(err);
                    Toast.show("Scale failed: " + msg);
                    activityLog.accept("Scale failed: " + msg);
                    return;
                }
                if (code == 0) {
                    Toast.show("Cluster scaled.");
                    activityLog.accept("Scale completed.");
                    refresh.run();
                } else {
                    Toast.show("Scale failed (exit " + code + ")");
                    activityLog.accept("Scale failed (exit " + code + ")");
                }
            }));
        }));
        Button delete = iconBtn("fas-trash-alt", deleteTooltip(row), "action-delete");
        delete.setOnAction(e -> ConfirmDialog.show(deleteTitle(row), deletePrompt(row), confirmed -> {
            if (!confirmed) return;
            commandPreview.accept(clusterService.deleteCommand(row));
            activityLog.accept("Delete requested for " + row.nameProperty().get());
            beginAction(row);
            clusterService.delete(row).whenComplete((code, err) -> Platform.runLater(() -> {
                endAction(row);
                if (err != null) {
                    String msg = messageOf(err);
                    // A delete that ends with an exception is audited as a failure with the root
                    // cause message, and the recorded command is the same delete command text that
                    // was previewed.
                    auditLogService.recordFailure(
                            "DELETE",
                            "Studio",
                            "Cluster",
                            row.nameProperty().get(),
                            "-",
                            row.providerProperty().get(),
                            "Delete failed for cluster " + row.nameProperty().get() + ": " + msg,
                            clusterService.deleteCommand(row)
                    );
                    Toast.show("Delete failed: " + msg);
                    activityLog.accept("Delete failed: " + msg);
                    return;
                }
                if (code == 0) {
                    // Only exit code 0 is audited as success; a non-zero exit is audited as
                    // failure below with the code in the message.
                    auditLogService.recordSuccess(
                            "DELETE",
                            "Studio",
                            "Cluster",
                            row.nameProperty().get(),
                            "-",
                            row.providerProperty().get(),
                            "Deleted cluster " + row.nameProperty().get(),
                            clusterService.deleteCommand(row)
                    );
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
                            "Delete failed for cluster " + row.nameProperty().get() + " (exit " + code + ")",
                            clusterService.deleteCommand(row)
                    );
                    Toast.show("Delete failed (exit " + code + ")");
                    activityLog.accept("Delete failed (exit " + code + ")");
                }
            }));
        }));
        HBox box = new HBox(10, start, restart, scale, delete);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 8 0 8;");
        setGraphic(box);
    }

    /**
     * Refers to an action in progress in this view, not to the cluster's runtime state given by
     * row.isRunning().
     */
    private boolean isRunning(LocalClusterRow row) {
        return row != null && RUNNING_ACTIONS.contains(actionKey(row));
    }

    /**
     * Null rows are ignored, so no key is added and no refresh happens.
     */
    private void beginAction(LocalClusterRow row) {
        if (row == null) return;
        RUNNING_ACTIONS.add(actionKey(row));
        refresh.run();
    }

    /**
     * Removing a key that is absent is harmless, so endAction can run on every completion path.
     */
    private void endAction(LocalClusterRow row) {
        if (row == null) return;
        RUNNING_ACTIONS.remove(actionKey(row));
        refresh.run();
    }

    /**
     * Joins provider, name and context with "|", e.g. provider "kind", name "dev", context
     * "kind-dev" give "kind|dev|kind-dev"; two rows with the same three values share one busy
     * mark.
     */
    private String actionKey(LocalClusterRow row) {
        return row.providerProperty().get() + "|" + row.nameProperty().get() + "|" + row.contextProperty().get();
    }

    /**
     * The spinner is held to 16x16 so the busy row stays close to the height of the icon-button
     * row.
     */
    private HBox executingIndicator() {
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(16, 16);
        spinner.setMaxSize(16, 16);
        Label label = new Label("Working...");
        label.getStyleClass().add("cluster-action-pending-label");
        HBox box = new HBox(8, spinner, label);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 8 0 8;");
        return box;
    }

    /**
     * Buttons carry only a 14px icon and no text; the shared "action-icon-btn" class plus a
     * per-action class let CSS style them.
     */
    private Button iconBtn(String iconCode, String tooltip, String cssClass) {
        FontIcon icon = new FontIcon(iconCode);
        icon.setIconSize(14);
        Button button = new Button("", icon);
        button.getStyleClass().addAll("action-icon-btn", cssClass);
        button.setTooltip(TooltipSupport.create(tooltip, button));
        return button;
    }

    /**
     * Walks the cause chain to the deepest throwable. If its message is null or blank, its simple
     * class name is used instead, e.g. a wrapper around an IOException with no message yields
     * "IOException".
     */
    private String messageOf(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) root = root.getCause();
        return root.getMessage() == null || root.getMessage().isBlank() ? root.getClass().getSimpleName() : root.getMessage();
    }

    private String providerLabel(LocalClusterRow row) {
        return row == null ? "Cluster" : row.providerProperty().get();
    }

    /**
     * Checks run in this order: MicroK8s, kind, Minikube; any other provider falls back to "local
     * cluster".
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

    private String startTooltip(LocalClusterRow row) {
        if (row != null && row.isKind()) return "Start kind node containers";
        if (row != null && row.isMicroK8s()) return "Start MicroK8s runtime";
        return "Start cluster";
    }

    private String stopTooltip(LocalClusterRow row) {
        if (row != null && row.isKind()) return "Stop kind node containers";
        if (row != null && row.isMicroK8s()) return "Stop MicroK8s runtime";
        return "Stop cluster";
    }

    private String restartTooltip(LocalClusterRow row) {
        if (row != null && row.isKind()) return "Restart kind node containers";
        if (row != null && row.isMicroK8s()) return "Restart MicroK8s runtime";
        return "Restart cluster";
    }

    /**
     * Scale tooltips name only Minikube and K3d; every other provider gets the generic text.
     */
    private String scaleTooltip(LocalClusterRow row) {
        if (row != null && row.isMinikube()) return "Scale Minikube nodes";
        if (row != null && row.isK3d()) return "Scale K3d nodes";
        return "Scale cluster";
    }

    /**
     * For MicroK8s, delete is presented as a reset of the runtime rather than removal of a
     * cluster.
     */
    private String deleteTooltip(LocalClusterRow row) {
        if (row != null && row.isMicroK8s()) return "Reset MicroK8s runtime";
        return "Delete cluster";
    }

    private String deleteTitle(LocalClusterRow row) {
        return row != null && row.isMicroK8s() ? "Reset MicroK8s" : "Delete Cluster";
    }

    /**
     * The MicroK8s prompt warns that local state will be destroyed; other providers get a plain
     * delete prompt.
     */
    private String deletePrompt(LocalClusterRow row) {
        if (row != null && row.isMicroK8s()) {
            return "Reset MicroK8s runtime '" + row.nameProperty().get() + "' and destroy local state?";
        }
        return "Delete local cluster '" + row.nameProperty().get() + "'?";
    }
}
