/*
 * Renders the action buttons of one cluster table row and runs the operation the user picks.
 * Locally managed rows get start/stop, restart and delete, plus scale when supported; other rows
 * get context activation and context removal. Each operation is confirmed in a dialog, its command
 * is sent to the preview consumer, and the ClusterInventoryService future is awaited. The result
 * is reported through a toast and the activity log inside Platform.runLater. While a start, stop,
 * restart, scale, delete or removal runs, the row's key sits in a static set shared by all cells,
 * and the cell shows a progress indicator instead of buttons.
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
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import org.kordamp.ikonli.javafx.FontIcon;

final class ClustersActionsCell extends TableCell<ManagedClusterRow, Object> {

    /**
     * Static so that every cell instance sees the same in-flight operations, including cells the
     * table reuses for other rows. A key is present from beginAction until endAction for that row.
     * It is a concurrent set, so membership checks need no extra locking.
     */
    private static final Set<String> RUNNING_ACTIONS = ConcurrentHashMap.newKeySet();

    private final ClusterInventoryService clusterService;
    /**
     * Receives the command string of each confirmed operation before the service call is made;
     * context activation sends it immediately on click.
     */
    private final Consumer<String> commandPreview;
    private final Consumer<String> activityLog;
    /**
     * refreshView runs after every beginAction and endAction so cells re-render with or without
     * the indicator. refreshShellState runs only after an operation finishes with exit code 0.
     */
    private final Runnable refreshView;
    private final Runnable refreshShellState;

    private final AuditLogService auditLogService = AuditLogService.getInstance();

    ClustersActionsCell(
            ClusterInventoryService clusterService,
            Consumer<String> commandPreview,
            Consumer<String> activityLog,
            Runnable refreshView,
            Runnable refreshShellState
    ) {
        this.clusterService = clusterService;
        this.commandPreview = commandPreview;
        this.activityLog = activityLog;
        this.refreshView = refreshView;
        this.refreshShellState = refreshShellState;
    }

    /**
     * The row is read from the table by index instead of from the item argument. The bounds check
     * clears cells whose index no longer points into the item list, for example after rows were
     * removed.
     */
    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
            setGraphic(null);
            return;
        }
        ManagedClusterRow row = getTableView().getItems().get(getIndex());
        // While the row's key is in the shared set, only the Working indicator is shown, so no
        // second operation can be started on that row from here until endAction removes the key.
        if (isRunning(row)) {
            setGraphic(executingIndicator());
            return;
        }
        List<Node> controls = new ArrayList<>();
        if (row.isLocalManaged()) {
            Button toggleBtn = iconBtn(
                    row.isRunning() ? "fas-stop" : "fas-play",
                    row.isRunning() ? stopTooltip(row) : startTooltip(row),
                    "action-toggle"
            );
            // The label and command are taken from isRunning at the moment of the click, so a
            // running row offers Stop and a stopped row offers Start.
            toggleBtn.setOnAction(e -> {
                String action = row.isRunning() ? "Stop" : "Start";
                String command = row.isRunning() ? clusterService.stopCommand(row) : clusterService.startCommand(row);
                ConfirmDialog.show(action + " " + providerLabel(row),
                        action + " " + providerObject(row) + " '" + row.nameProperty().get() + "'?", ok -> {
                            if (!ok) return;
                            commandPreview.accept(command);
                            activityLog.accept(action + " requested for " + row.nameProperty().get());
                            // Marked running before the service call so the indicator appears at
                            // once. endAction is the first step of the completion handler, so the
                            // key is cleared after success, a non-zero exit or an exception alike.
                            beginAction(row);
                            ("Stop".equals(action) ? clusterService.stop(row) : clusterService.start(row))
                                    .whenComplete((code, ex) -> Platform.runLater(() -> {
                                        endAction(row);
                                        // A non-null ex means the future completed exceptionally;
                                        // the text shown comes from the deepest cause via
                                        // messageOf.
                                        if (ex != null) {
                                            String message = messageOf(ex);
                                            Toast.show(action + " failed: " + message);
                                            activityLog.accept(action + " failed: " + message);
                                            return;
                                        }
                                        // Only exit code 0 counts as success. Any other code, e.g.
                                        // 2, is shown as "Stop failed (exit 2)" and shell state is
                                        // not refreshed.
                                        if (code == 0) {
                                            Toast.show("Cluster " + ("Start".equals(action) ? "started." : "stopped."));
                                            activityLog.accept(action + " completed.");
                                            refreshShellState.run();
                                        } else {
                                            Toast.show(action + " failed (exit " + code + ")");
                                            activityLog.accept(action + " failed (exit " + code + ")");
                                        }
                                    }));
                        });
            });

            Button restartBtn = iconBtn("fas-redo-alt", restartTooltip(row), "action-restart");
            // Restart is enabled only while the row reports running; a stopped cluster must be
            // started with the toggle instead.
            restartBtn.setDisable(!row.isRunning());
            restartBtn.setOnAction(e -> ConfirmDialog.show("Restart " + providerLabel(row),
                    "Restart " + providerObject(row) + " '" + row.nameProperty().get() + "'?", ok -> {
                        if (!ok) return;
                        commandPreview.accept(clusterService.restartCommand(row));
                        activityLog.accept("Restart requested for " + row.nameProperty().get());
                        beginAction(row);
                        clusterService.restart(row)
                                .whenComplete((code, ex) -> Platform.runLater(() -> {
                                    endAction(row);
                                    if (ex != null) {
                                        String message = messageOf(ex);
                                        Toast.show("Restart failed: " + message);
                                        activityLog.accept("Restart failed: " + message);
                                        return;
                                    }
                                    if (code == 0) {
                                        Toast.show("Cluster restarted.");
                                        activityLog.accept("Restart completed.");
                                        refreshShellState.run();
                                    } else {
                                        Toast.show("Restart failed (exit " + code + ")");
                                        activityLog.accept("Restart failed (exit " + code + ")");
                                    }
                                }));
                    }));

            Button deleteBtn = iconBtn("fas-trash-alt", deleteTooltip(row), "action-delete");
            // true selects the cluster-delete path of executeDelete, including its audit entries.
            deleteBtn.setOnAction(e -> executeDelete(row, true));

            controls.add(toggleBtn);
            controls.add(restartBtn);
            controls.add(deleteBtn);
        } else {
            if (row.hasContext()) {
                Button useBtn = iconBtn(
                        row.isActiveContext() ? "fas-check-circle" : "fas-plug",
                        row.isActiveContext() ? "Context active" : "Use kube context",
                        row.isActiveContext() ? "action-active" : "action-run"
                );
                // The button stays visible on the already active context with a check icon, but is
                // disabled whenever canActivateContext is false.
                useBtn.setDisable(!row.canActivateContext());
                useBtn.setOnAction(e -> {
                    commandPreview.accept(clusterService.useContextCommand(row));
                    activityLog.accept("Activating context " + row.contextProperty().get());
                    // Activation skips beginAction and endAction, so the cell keeps its buttons
                    // while it runs and no Working indicator is shown.
                    clusterService.activateContext(row)
                            .whenComplete((code, ex) -> Platform.runLater(() -> {
                                if (ex != null) {
                                    String message = messageOf(ex);
                                    Toast.show("Context activation failed: " + message);
                                    activityLog.accept("Context activation failed: " + message);
                                    return;
                                }
                                if (code == 0) {
                                    Toast.show("Context activated.");
                                    activityLog.accept("Context activated.");
                                    refreshShellState.run();
                                } else {
                                    Toast.show("Context activation failed (exit " + code + ")");
                                    activityLog.accept("Context activation failed (exit " + code + ")");
                                }
                            }));
                });
                controls.add(useBtn);
            }
            Button removeBtn = iconBtn("fas-trash-alt", "Remove kube context", "action-delete");
            removeBtn.setOnAction(e -> executeDelete(row, false));
            controls.add(removeBtn);
        }
        if (row.isLocalManaged() && row.supportsScale()) {
            Button scaleBtn = iconBtn("fas-expand-alt", scaleTooltip(row), "action-scale");
            scaleBtn.setOnAction(e -> InputDialog.open("Scale Cluster", "Target total node count:", value -> {
                int targetNodes;
                try {
                    // Any parse failure, including empty or null input, ends here with a toast.
                    // There is no range check, so "0" continues to the confirm dialog as 0
                    // node(s).
                    targetNodes = Integer.parseInt(value.trim());
                } catch (Exception ex) {
                    Toast.show("Enter a valid node count.");
                    return;
                }
                ConfirmDialog.show("Scale " + providerLabel(row),
                        "Scale " + providerObject(row) + " '" + row.nameProperty().get() + "' to " + targetNodes + " node(s)?", ok -> {
                            if (!ok) return;
                            commandPreview.accept(clusterService.scaleCommand(row, targetNodes));
                            activityLog.accept("Scaling " + row.nameProperty().get() + " to " + targetNodes + " node(s)");
                            beginAction(row);
                            clusterService.scale(row, targetNodes)
                                    .whenComplete((code, ex) -> Platform.runLater(() -> {
                                        endAction(row);
                                        if (ex != null) {
                                            String message = messageOf(ex);
                                            Toast.show("Scale failed: " + message);
                                            activityLog.accept("Scale failed: " + message);
                                            return;
                                        }
                                        if (code == 0) {
                                            Toast.show("Cluster scaled.");
                                            activityLog.accept("Scale completed.");
                                            refreshShellState.run();
                                        } else {
                                            Toast.show("Scale failed (exit " + code + ")");
                                            activityLog.accept("Scale failed (exit " + code + ")");
                                        }
                                    }));
                        });
            }));
            // Index 2 places scale after toggle and restart and before delete. Scale is offered
            // only for locally managed rows, which always have those three controls at this point,
            // so the index is in range.
            controls.add(2, scaleBtn);
        }
        // The controls are spaced 8 pixels apart, centred, and padded 8 pixels on each side to
        // match the Working indicator's layout.
        HBox box = new HBox(8);
        box.getChildren().setAll(controls);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 8 0 8;");
        setGraphic(box);
    }

    /**
     * Handles both cluster deletion (localManaged true) and kube context removal (false); the flag
     * picks the title, prompt, command, service call and messages. Only the cluster path writes
     * audit entries, one per outcome: a failure on exception, a success on exit 0, and a failure
     * on a non-zero exit.
     */
    private void executeDelete(ManagedClusterRow row, boolean localManaged) {
        String title = localManaged ? deleteTitle(row) : "Remove Context";
        String label = localManaged
                ? deletePrompt(row)
                : "Remove kube context '" + row.contextProperty().get() + "'?";
        // Computed before the dialog for the preview; the audit calls below call
        // deleteCommand(row) again when the operation finishes.
        String command = localManaged ? clusterService.deleteCommand(row) : clusterService.removeContextCommand(row);
        ConfirmDialog.show(title, label, ok -> {
            if (!ok) return;
            commandPreview.accept(command);
            activityLog.accept((localManaged ? "Delete requested for " : "Context removal requested for ") + row.nameProperty().get());
            beginAction(row);
            (localManaged ? clusterService.delete(row) : clusterService.removeContext(row))
                    .whenComplete((code, ex) -> Platform.runLater(() -> {
                        endAction(row);
                        if (ex != null) {
                            String message = messageOf(ex);
                            if (localManaged) {
                                // All three audit calls pass the same fixed values "DELETE",
                                // "Studio", "Cluster" and "-" with the row name, provider and
                                // delete command; only the success/failure call and the summary
                                // text differ.
                                auditLogService.recordFailure(
                                        "DELETE",
                                        "Studio",
                                        "Cluster",
                                        row.nameProperty().get(),
                                        "-",
                                        row.providerProperty().get(),
                                        "Delete failed for cluster " + row.nameProperty().get() + ": " + message,
                                        clusterService.deleteCommand(row)
                                );
                            }
                            Toast.show((localManaged ? "Delete failed: " : "Context removal failed: ") + message);
                            activityLog.accept((localManaged ? "Delete failed: " : "Context removal failed: ") + message);
                            return;
                        }
                        if (code == 0) {
                            if (localManaged) {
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
                            }
                            Toast.show(localManaged ? "Cluster deleted." : "Context removed.");
                            activityLog.accept(localManaged ? "Delete completed." : "Context removal completed.");
                            refreshShellState.run();
                        } else {
                            if (localManaged) {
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
                            }
                            Toast.show((localManaged ? "Delete failed" : "Context removal failed") + " (exit " + code + ")");
                            activityLog.accept((localManaged ? "Delete failed" : "Context removal failed") + " (exit " + code + ")");
                        }
                    }));
        });
    }

    /**
     * A null row is never considered running.
     */
    private boolean isRunning(ManagedClusterRow row) {
        return row != null && RUNNING_ACTIONS.contains(actionKey(row));
    }

    private void beginAction(ManagedClusterRow row) {
        if (row == null) {
            return;
        }
        RUNNING_ACTIONS.add(actionKey(row));
        refreshView.run();
    }

    private void endAction(ManagedClusterRow row) {
        if (row == null) {
            return;
        }
        RUNNING_ACTIONS.remove(actionKey(row));
        refreshView.run();
    }

    /**
     * Provider, name and context joined with "|", e.g. provider "kind", name "dev", context
     * "kind-dev" gives "kind|dev|kind-dev". Rows with the same three values share one key, so an
     * operation on one shows the indicator on both.
     */
    private String actionKey(ManagedClusterRow row) {
        return row.providerProperty().get() + "|" + row.nameProperty().get() + "|" + row.contextProperty().get();
    }

    /**
     * Built fresh on each call; the 16-pixel preferred and maximum size keep the spinner from
     * growing to fill the row height.
     */
    private HBox executingIndicator() {
        ProgressIndicator indicator = new ProgressIndicator();
        indicator.setPrefSize(16, 16);
        indicator.setMaxSize(16, 16);
        Label label = new Label("Working...");
        label.getStyleClass().add("cluster-action-pending-label");
        HBox box = new HBox(8, indicator, label);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 8 0 8;");
        return box;
    }

    /**
     * The icon is mouse-transparent so clicks reach the button, and the button is not
     * focus-traversable so keyboard focus does not stop on it. Its minimum width is held at its
     * preferred size so a narrow column cannot squeeze the icon.
     */
    private Button iconBtn(String iconLiteral, String tip, String styleClass) {
        FontIcon icon = new FontIcon(iconLiteral);
        icon.setIconSize(14);
        icon.setMouseTransparent(true);
        Button button = new Button("", icon);
        button.getStyleClass().addAll("action-icon-btn", styleClass);
        button.setCursor(Cursor.HAND);
        button.setFocusTraversable(false);
        button.setMinWidth(Region.USE_PREF_SIZE);
        button.setTooltip(TooltipSupport.create(tip, button));
        return button;
    }

    /**
     * Walks to the root cause: a wrapper exception around an IOException yields the IOException's
     * message. If that message is null or blank, the cause's simple class name is used instead.
     * The argument must be non-null; callers pass it only when ex != null.
     */
    private String messageOf(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null || current.getMessage().isBlank()
                ? current.getClass().getSimpleName()
                : current.getMessage();
    }

    /**
     * Uses the provider text as the dialog title suffix, e.g. "Restart kind"; a null row gives
     * "Cluster".
     */
    private String providerLabel(ManagedClusterRow row) {
        return row == null ? "Cluster" : row.providerProperty().get();
    }

    /**
     * Checked in order MicroK8s, kind, Minikube; a row matching none of them is described as
     * "local cluster".
     */
    private String providerObject(ManagedClusterRow row) {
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
     * kind and MicroK8s get provider-specific wording; every other row, and a null row, gets the
     * generic "Start cluster".
     */
    private String startTooltip(ManagedClusterRow row) {
        if (row != null && row.isKind()) {
            return "Start kind node containers";
        }
        if (row != null && row.isMicroK8s()) {
            return "Start MicroK8s runtime";
        }
        return "Start cluster";
    }

    /**
     * Same provider checks as startTooltip, with stop wording.
     */
    private String stopTooltip(ManagedClusterRow row) {
        if (row != null && row.isKind()) {
            return "Stop kind node containers";
        }
        if (row != null && row.isMicroK8s()) {
            return "Stop MicroK8s runtime";
        }
        return "Stop cluster";
    }

    /**
     * Same provider checks as startTooltip, with restart wording.
     */
    private String restartTooltip(ManagedClusterRow row) {
        if (row != null && row.isKind()) {
            return "Restart kind node containers";
        }
        if (row != null && row.isMicroK8s()) {
            return "Restart MicroK8s runtime";
        }
        return "Restart cluster";
    }

    /**
     * Only Minikube and K3d get specific wording; other providers that support scaling show "Scale
     * cluster".
     */
    private String scaleTooltip(ManagedClusterRow row) {
        if (row != null && row.isMinikube()) {
            return "Scale Minikube nodes";
        }
        if (row != null && row.isK3d()) {
            return "Scale K3d nodes";
        }
        return "Scale cluster";
    }

    /**
     * For MicroK8s, the delete action is presented as a reset of the runtime rather than a cluster
     * deletion.
     */
    private String deleteTooltip(ManagedClusterRow row) {
        if (row != null && row.isMicroK8s()) {
            return "Reset MicroK8s runtime";
        }
        return "Delete cluster";
    }

    private String deleteTitle(ManagedClusterRow row) {
        return row != null && row.isMicroK8s() ? "Reset MicroK8s" : "Delete Cluster";
    }

    /**
     * The MicroK8s prompt warns that local state is destroyed; every other provider gets a plain
     * delete prompt naming the cluster.
     */
    private String deletePrompt(ManagedClusterRow row) {
        if (row != null && row.isMicroK8s()) {
            return "Reset MicroK8s runtime '" + row.nameProperty().get() + "' and destroy local state?";
        }
        return "Delete local cluster '" + row.nameProperty().get() + "'?";
    }
}
