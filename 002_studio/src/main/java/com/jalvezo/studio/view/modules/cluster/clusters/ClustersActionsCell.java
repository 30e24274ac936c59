/*
 * Draws the action buttons for one row of the clusters table and runs the chosen operation through
 * ClusterInventoryService. A locally managed row gets start/stop, restart, delete and, when
 * supported, scale; any other row gets context removal, plus context activation when it has a
 * context. Start, stop, restart, scale, delete and removal each follow the same order: confirm,
 * show the command preview, log, mark the row busy, run the returned future, then on the FX thread
 * clear the busy mark, report the result and refresh shell state on exit code 0. The busy mark is
 * a static key set, so every cell showing that row draws a spinner until the future completes.
 */
package com.jalvezo.studio.view.modules.cluster.clusters;

import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.modules.cluster.model.ManagedClusterRow;
import com.jalvezo.studio.modules.cluster.service.ClusterInventoryService;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.InputDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The column value is typed Object and is not used; the row is looked up in the table items by
 * cell index instead.
 */
final class ClustersActionsCell extends TableCell<ManagedClusterRow, Object> {

    // Keys of rows with an action in flight, shared by all cells so the spinner survives cell reuse.
    private static final Set<String> RUNNING_ACTIONS = ConcurrentHashMap.newKeySet();

    private final ClusterInventoryService clusterService;
    /**
     * Receives the command text for the action, shown before the action runs.
     */
    private final Consumer<String> commandPreview;
    private final Consumer<String> activityLog;
    /**
     * Run whenever a row enters or leaves the busy set so the table redraws its cells and picks up
     * the spinner state.
     */
    private final Runnable refreshView;
    /**
     * Run only after an action finishes with exit code 0.
     */
    private final Runnable refreshShellState;
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    ClustersActionsCell(final ClusterInventoryService clusterService, final Consumer<String> commandPreview,
            final Consumer<String> activityLog, final Runnable refreshView, final Runnable refreshShellState) {
        this.clusterService = clusterService;
        this.commandPreview = commandPreview;
        this.activityLog = activityLog;
        this.refreshView = refreshView;
        this.refreshShellState = refreshShellState;
    }

    @Override
    protected void updateItem(final Object item, final boolean empty) {
        super.updateItem(item, empty);
        // Reused cells can carry an index outside the current items, for example after the list
        // shrinks, so those draw nothing instead of failing on get.
        if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
            setGraphic(null);
            return;
        }

        final var row = (ManagedClusterRow) getTableView().getItems().get(getIndex());
        // The spinner replaces every button, so no second action can start for a row whose key is
        // still in the busy set.
        if (isRunning(row)) {
            setGraphic(executingIndicator());
            return;
        }

        final var actions = new ArrayList<Button>();

        if (row.isLocalManaged()) {
            // Icon and tooltip reflect the running state at render time.
            final var startStop = iconBtn(row.isRunning() ? "fas-stop" : "fas-play", row.isRunning() ? stopTooltip(row) : startTooltip(row),
                    "action-toggle");
            startStop.setOnAction(ev -> {
                // Start or stop is chosen from the row state at click time, not from the icon
                // drawn earlier.
                final var stopping = row.isRunning();
                final var command = stopping ? clusterService.stopCommand(row) : clusterService.startCommand(row);
                final var actionVerb = stopping ? "Stop" : "Start";
                ConfirmDialog.show(actionVerb + " " + providerLabel(row), actionVerb + " " + providerObject(row) + " '"
                        + row.nameProperty().get() + "'?", confirmed -> {
                            if (!confirmed) {
                                return;
                            }
                            commandPreview.accept(command);
                            activityLog.accept(actionVerb + " requested for " + row.nameProperty().get());
                            // The row is marked busy before the future starts so the spinner
                            // appears right away.
                            beginAction(row);
                            final var future = stopping ? clusterService.stop(row) : clusterService.start(row);
                            // whenComplete may run on a worker thread, so all UI work is posted to
                            // the FX thread; endAction runs first so the spinner clears on failure
                            // too.
                            future.whenComplete((exitCode, throwable) -> Platform.runLater(() -> {
                                endAction(row);
                                if (throwable != null) {
                                    final var message = messageOf(throwable);
                                    Toast.show(actionVerb + " failed: " + message);
                                    activityLog.accept(actionVerb + " failed: " + message);
                                } else if (exitCode == 0) {
                                    Toast.show("Cluster " + ("Start".equals(actionVerb) ? "started." : "stopped."));
                                    activityLog.accept(actionVerb + " completed.");
                                    refreshShellState.run();
                                } else {
                                    Toast.show(actionVerb + " failed (exit " + exitCode + ")");
                                    activityLog.accept(actionVerb + " failed (exit " + exitCode + ")");
                                }
                            }));
                        });
            });

            final var restart = iconBtn("fas-redo-alt", restartTooltip(row), "action-restart");
            // Restart is only offered for a running cluster.
            restart.setDisable(!row.isRunning());
            restart.setOnAction(ev -> ConfirmDialog.show("Restart " + providerLabel(row),
                    "Restart " + providerObject(row) + " '" + row.nameProperty().get() + "'?", confirmed -> {
                        if (!confirmed) {
                            return;
                        }
                        commandPreview.accept(clusterService.restartCommand(row));
                        activityLog.accept("Restart requested for " + row.nameProperty().get());
                        beginAction(row);
                        clusterService.restart(row).whenComplete((exitCode, throwable) -> Platform.runLater(() -> {
                            endAction(row);
                            if (throwable != null) {
                                final var message = messageOf(throwable);
                                Toast.show("Restart failed: " + message);
                                activityLog.accept("Restart failed: " + message);
                            } else if (exitCode == 0) {
                                Toast.show("Cluster restarted.");
                                activityLog.accept("Restart completed.");
                                refreshShellState.run();
                            } else {
                                Toast.show("Restart failed (exit " + exitCode + ")");
                                activityLog.accept("Restart failed (exit " + exitCode + ")");
                            }
                        }));
                    }));

            final var delete = iconBtn("fas-trash-alt", deleteTooltip(row), "action-delete");
            // true selects the cluster deletion path with its audit records.
            delete.setOnAction(ev -> executeDelete(row, true));

            actions.add(startStop);
            actions.add(restart);
            actions.add(delete);
        } else {
            if (row.hasContext()) {
                final var activate = iconBtn(row.isActiveContext() ? "fas-check-circle" : "fas-plug",
                        row.isActiveContext() ? "Context active" : "Use kube context",
                        row.isActiveContext() ? "action-active" : "action-run");
                // The button stays visible but disabled when the row cannot switch to its context,
                // including when it is already active.
                activate.setDisable(!row.canActivateContext());
                // Unlike the other actions, activation runs without a confirm dialog and without a
                // busy mark, so the buttons stay usable while it runs.
                activate.setOnAction(ev -> {
                    final var command = clusterService.useContextCommand(row);
                    commandPreview.accept(command);
                    activityLog.accept("Activating context " + row.contextProperty().get());
                    clusterService.activateContext(row).whenComplete((exitCode, throwable) -> Platform.runLater(() -> {
                        if (throwable != null) {
                            final var message = messageOf(throwable);
                            Toast.show("Context activation failed: " + message);
                            activityLog.accept("Context activation failed: " + message);
                        } else if (exitCode == 0) {
                            Toast.show("Context activated.");
                            activityLog.accept("Context activated.");
                            refreshShellState.run();
                        } else {
                            Toast.show("Context activation failed (exit " + exitCode + ")");
                            activityLog.accept("Context activation failed (exit " + exitCode + ")");
                        }
                    }));
                });
                actions.add(activate);
            }

            final var removeContext = iconBtn("fas-trash-alt", "Remove kube context", "action-delete");
            // false selects context removal, which writes no audit record.
            removeContext.setOnAction(ev -> executeDelete(row, false));
            actions.add(removeContext);
        }

        // isLocalManaged is required here, so the list already holds start/stop, restart and
        // delete when scale is inserted.
        if (row.isLocalManaged() && row.supportsScale()) {
            final var scale = iconBtn("fas-expand-alt", scaleTooltip(row), "action-scale");
            scale.setOnAction(ev -> InputDialog.open("Scale Cluster", "Target total node count:", raw -> {
                final int targetNodes;
                try {
                    // Input is trimmed before parsing, so " 3 " gives 3; text such as "three"
                    // shows a toast and returns before any confirm dialog.
                    targetNodes = Integer.parseInt(raw.trim());
                } catch (Exception ex) {
                    Toast.show("Enter a valid node count.");
                    return;
                }
                ConfirmDialog.show("Scale " + providerLabel(row), "Scale " + providerObject(row) + " '" + row.nameProperty().get()
                        + "' to " + targetNodes + " node(s)?", confirmed -> {
                            if (!confirmed) {
                                return;
                            }
                            commandPreview.accept(clusterService.scaleCommand(row, targetNodes));
                            activityLog.accept("Scaling " + row.nameProperty().get() + " to " + targetNodes + " node(s)");
                            beginAction(row);
                            clusterService.scale(row, targetNodes).whenComplete((exitCode, throwable) -> Platform.runLater(() -> {
                                endAction(row);
                                if (throwable != null) {
                                    final var message = messageOf(throwable);
                                    Toast.show("Scale failed: " + message);
                                    activityLog.accept("Scale failed: " + message);
                                } else if (exitCode == 0) {
                                    Toast.show("Cluster scaled.");
                                    activityLog.accept("Scale completed.");
                                    refreshShellState.run();
                                } else {
                                    Toast.show("Scale failed (exit " + exitCode + ")");
                                    activityLog.accept("Scale failed (exit " + exitCode + ")");
                                }
                            }));
                        });
            }));
            // Index 2 places scale between restart and delete: start/stop, restart, scale, delete.
            actions.add(2, scale);
        }

        final var actionsBox = new HBox(8, actions.toArray(Button[]::new));
        actionsBox.setAlignment(Pos.CENTER);
        actionsBox.setStyle("-fx-padding: 0 8 0 8;");
        setGraphic(actionsBox);
    }

    /**
     * Title, prompt and command are built before the dialog opens; on completion, cluster deletion
     * writes an audit record for success, thrown failure and nonzero exit, each with the delete
     * command text.
     */
    private void executeDelete(final ManagedClusterRow row, final boolean deleteCluster) {
        final var title = deleteCluster ? deleteTitle(row) : "Remove Context";
        final var prompt = deleteCluster ? deletePrompt(row)
                : "Remove kube context '" + row.contextProperty().get() + "'?";
        final var command = deleteCluster ? clusterService.deleteCommand(row) : clusterService.removeContextCommand(row);
        ConfirmDialog.show(title, prompt, confirmed -> {
            if (!confirmed) {
                return;
            }
            commandPreview.accept(command);
            activityLog.accept((deleteCluster ? "Delete requested for " : "Context removal requested for ") + row.nameProperty().get());
            beginAction(row);
            final var future = deleteCluster ? clusterService.delete(row) : clusterService.removeContext(row);
            future.whenComplete((exitCode, throwable) -> Platform.runLater(() -> {
                endAction(row);
                if (throwable != null) {
                    final var message = messageOf(throwable);
                    if (deleteCluster) {
                        // The audit entry carries the action, the origin, the object kind, the
                        // cluster name, a "-" placeholder field, the provider, a message and the
                        // command.
                        auditLogService.recordFailure("DELETE", "Studio", "Cluster", row.nameProperty().get(), "-",
                                row.providerProperty().get(), "Delete failed for cluster " + row.nameProperty().get() + ": " + message,
                                clusterService.deleteCommand(row));
                    }
                    Toast.show((deleteCluster ? "Delete failed: " : "Context removal failed: ") + message);
                    activityLog.accept((deleteCluster ? "Delete failed: " : "Context removal failed: ") + message);
                } else if (exitCode == 0) {
                    if (deleteCluster) {
                        auditLogService.recordSuccess("DELETE", "Studio", "Cluster", row.nameProperty().get(), "-",
                                row.providerProperty().get(), "Deleted cluster " + row.nameProperty().get(),
                                clusterService.deleteCommand(row));
                    }
                    Toast.show(deleteCluster ? "Cluster deleted." : "Context removed.");
                    activityLog.accept(deleteCluster ? "Delete completed." : "Context removal completed.");
                    refreshShellState.run();
                } else {
                    if (deleteCluster) {
                        auditLogService.recordFailure("DELETE", "Studio", "Cluster", row.nameProperty().get(), "-",
                                row.providerProperty().get(), "Delete failed for cluster " + row.nameProperty().get() + " (exit "
                                        + exitCode + ")",
                                clusterService.deleteCommand(row));
                    }
                    Toast.show((deleteCluster ? "Delete failed" : "Context removal failed") + " (exit " + exitCode + ")");
                    activityLog.accept((deleteCluster ? "Delete failed" : "Context removal failed") + " (exit " + exitCode + ")");
                }
            }));
        });
    }

    private boolean isRunning(final ManagedClusterRow row) {
        // A null row is never treated as busy.
        return row != null && RUNNING_ACTIONS.contains(actionKey(row));
    }

    private void beginAction(final ManagedClusterRow row) {
        if (row == null) {
            return;
        }
        // The key set is concurrent, but add and remove are called from the FX thread in this
        // cell.
        RUNNING_ACTIONS.add(actionKey(row));
        refreshView.run();
    }

    private void endAction(final ManagedClusterRow row) {
        if (row == null) {
            return;
        }
        RUNNING_ACTIONS.remove(actionKey(row));
        refreshView.run();
    }

    /**
     * Provider, name and context joined by "|", for example "kind", "dev", "kind-dev" gives
     * "kind|dev|kind-dev"; a null part becomes the text "null".
     */
    private String actionKey(final ManagedClusterRow row) {
        return row.providerProperty().get() + "|" + row.nameProperty().get() + "|" + row.contextProperty().get();
    }

    /**
     * Uses the same spacing and padding as the button box, so the cell keeps its layout while
     * busy.
     */
    private HBox executingIndicator() {
        final var spinner = new ProgressIndicator();
        spinner.setPrefSize(16, 16);
        spinner.setMaxSize(16, 16);
        final var label = new Label("Working...");
        label.getStyleClass().add("cluster-action-pending-label");
        final var box = new HBox(8, spinner, label);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 8 0 8;");
        return box;
    }

    /**
     * The button has no text; the 14 px icon and the tooltip carry the meaning, and styleClass
     * adds a per-action class on top of the shared one.
     */
    private Button iconBtn(final String iconLiteral, final String tooltipText, final String styleClass) {
        final var icon = new FontIcon(iconLiteral);
        icon.setIconSize(14);
        final var button = new Button("", icon);
        button.getStyleClass().addAll("action-icon-btn", styleClass);
        button.setTooltip(TooltipSupport.create(tooltipText, button));
        return button;
    }

    // Message of the innermost cause, or its class name when it has none.
    private String messageOf(final Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        // A NullPointerException with no message, wrapped in another exception, yields
        // "NullPointerException".
        return root.getMessage() == null || root.getMessage().isBlank() ? root.getClass().getSimpleName() : root.getMessage();
    }

    private String providerLabel(final ManagedClusterRow row) {
        return row == null ? "Cluster" : row.providerProperty().get();
    }

    /**
     * MicroK8s is checked first, then kind, then Minikube; any other provider, such as K3d, falls
     * through to "local cluster".
     */
    private String providerObject(final ManagedClusterRow row) {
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

    private String startTooltip(final ManagedClusterRow row) {
        if (row != null && row.isKind()) {
            return "Start kind node containers";
        }
        if (row != null && row.isMicroK8s()) {
            return "Start MicroK8s runtime";
        }
        return "Start cluster";
    }

    private String stopTooltip(final ManagedClusterRow row) {
        if (row != null && row.isKind()) {
            return "Stop kind node containers";
        }
        if (row != null && row.isMicroK8s()) {
            return "Stop MicroK8s runtime";
        }
        return "Stop cluster";
    }

    private String restartTooltip(final ManagedClusterRow row) {
        if (row != null && row.isKind()) {
            return "Restart kind node containers";
        }
        if (row != null && row.isMicroK8s()) {
            return "Restart MicroK8s runtime";
        }
        return "Restart cluster";
    }

    private String scaleTooltip(final ManagedClusterRow row) {
        if (row != null && row.isMinikube()) {
            return "Scale Minikube nodes";
        }
        if (row != null && row.isK3d()) {
            return "Scale K3d nodes";
        }
        return "Scale cluster";
    }

    /**
     * Delete on a MicroK8s row is a reset, worded the same way in deleteTitle and deletePrompt.
     */
    private String deleteTooltip(final ManagedClusterRow row) {
        if (row != null && row.isMicroK8s()) {
            return "Reset MicroK8s runtime";
        }
        return "Delete cluster";
    }

    private String deleteTitle(final ManagedClusterRow row) {
        return row != null && row.isMicroK8s() ? "Reset MicroK8s" : "Delete Cluster";
    }

    private String deletePrompt(final ManagedClusterRow row) {
        if (row != null && row.isMicroK8s()) {
            return "Reset MicroK8s runtime '" + row.nameProperty().get() + "' and destroy local state?";
        }
        return "Delete local cluster '" + row.nameProperty().get() + "'?";
    }
}
