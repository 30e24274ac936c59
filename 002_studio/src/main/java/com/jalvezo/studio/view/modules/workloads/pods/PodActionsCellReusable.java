/*
 * Renders four icon buttons in each pod row's actions cell and runs the matching action. Every
 * updateItem looks up the row by the cell's index and rebuilds the buttons with handlers bound to
 * that row. View selects the row and switches the details pane to its describe tab, and Terminal
 * calls openTerminal with no container. Restart and Delete each confirm first, then call
 * kubectl.pods.delete, passing true for a restart and false for a delete. Results come back on the
 * JavaFX thread: success logs and refreshes the table, while a non-zero exit or an exception shows
 * a toast.
 */
package com.jalvezo.studio.view.modules.workloads.pods;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Actions cell: View (eye), Terminal (shell), Restart (refresh) for managed pods, Delete (trash).
 */
class PodActionsCellReusable extends TableCell<PodRow, Object> {

    private final KubectlFacade kubectl;
    private final Supplier<String> getContext;
    private final Consumer<String> log;
    private final Consumer<String> showCommand;
    private final Runnable refresh;
    private final PodDetailsPane details;
    private final Consumer3<String, String, String> openTerminal; // (ns, pod, container)

    PodActionsCellReusable(
            KubectlFacade kubectl,
            Supplier<String> getContext,
            Consumer<String> log,
            Consumer<String> showCommand,
            Runnable refresh,
            Consumer3<String, String, String> openTerminal,
            PodDetailsPane details
    ) {
        this.kubectl = kubectl;
        this.getContext = getContext;
        this.log = log;
        this.showCommand = showCommand;
        this.refresh = refresh;
        this.openTerminal = openTerminal;
        this.details = details;
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        // Reused cells can hold an index outside the current item list, for example after rows are
        // removed. Those cells, and empty ones, get no graphic.
        if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
            setGraphic(null);
            return;
        }
        // The row is read from the table's items by index; the cell's own item is not used.
        PodRow row = getTableView().getItems().get(getIndex());

        // New buttons are created on every update, so their handlers always capture the row
        // currently shown.
        Button viewBtn = iconBtn("fas-eye", "View details", "action-view");
        Button terminalBtn = iconBtn("fas-terminal", "Open terminal", "action-exec");
        Button restartBtn = iconBtn("fas-redo", restartTooltip(row), "action-restart");
        Button deleteBtn = iconBtn("fas-trash-alt", "Delete pod", "action-delete");

        viewBtn.setOnAction(e -> {
            // getIndex() is read at click time, so the row the cell shows then is the one
            // selected.
            getTableView().getSelectionModel().clearAndSelect(getIndex());
            details.activateTab("describe");
        });
        terminalBtn.setOnAction(e -> openTerminal.accept(row.namespace(), row.name(), null));
        // Only controller-managed pods can be restarted, since restart means deleting the pod so
        // its owner recreates it.
        restartBtn.setDisable(!row.managedByController());
        restartBtn.setOnAction(e -> ConfirmDialog.show(
                "Restart Pod",
                "Delete pod '" + row.name() + "' so " + row.owner() + " can recreate it?",
                ok -> {
                    if (ok) {
                        restartPod(row);
                    }
                }
        ));
        deleteBtn.setOnAction(e -> ConfirmDialog.show("Delete Pod", "Delete " + row.name() + " ?", ok -> {
            if (ok) {
                deletePod(row);
            }
        }));

        HBox box = new HBox(10, viewBtn, terminalBtn, restartBtn, deleteBtn);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 8 0 8;");
        setGraphic(box);
    }

    private void restartPod(PodRow row) {
        // The same check runs again here, so a call that bypasses the disabled button still stops
        // with a toast.
        if (!row.managedByController()) {
            Toast.show("Restart is only enabled for controller-managed pods.");
            return;
        }

        String ctx = getContext.get();
        String ns = row.namespace();
        String pod = row.name();
        String cmd = "kubectl delete pod " + pod + " -n " + ns + " --context " + ctx;
        showCommand.accept(cmd);
        // Passes true where deletePod passes false; otherwise the two paths differ only in their
        // log and toast text.
        kubectl.pods.delete(ctx, ns, pod, true).thenAccept(code -> Platform.runLater(() -> {
            if (code == 0) {
                log.accept("Restart issued for " + pod + " via " + row.owner());
                refresh.run();
            } else {
                Toast.show("Failed to restart pod (exit " + code + ")");
            }
        })).exceptionally(ex -> {
            Platform.runLater(() -> Toast.show("Failed to restart pod."));
            return null;
        });
    }

    private void deletePod(PodRow row) {
        String ctx = getContext.get();
        String ns = row.namespace();
        String pod = row.name();
        String cmd = "kubectl delete pod " + pod + " -n " + ns + " --context " + ctx;
        showCommand.accept(cmd);
        kubectl.pods.delete(ctx, ns, pod, false).thenAccept(code -> Platform.runLater(() -> {
            if (code == 0) {
                log.accept("Deleted " + pod);
                refresh.run();
            } else {
                Toast.show("Failed to delete pod (exit " + code + ")");
            }
        })).exceptionally(ex -> {
            Platform.runLater(() -> Toast.show("Failed to delete pod."));
            return null;
        });
    }

    /**
     * The color argument is added as a second style class next to action-icon-btn.
     */
    private Button iconBtn(String iconLiteral, String tooltip, String color) {
        FontIcon fi = new FontIcon(iconLiteral);
        fi.setIconSize(16);
        Button b = new Button("", fi);
        b.getStyleClass().addAll("action-icon-btn", color);
        b.setTooltip(TooltipSupport.create(tooltip, b));
        return b;
    }

    private String restartTooltip(PodRow row) {
        if (row.managedByController()) {
            return "Restart by deleting pod and letting " + row.owner() + " recreate it";
        }
        return "Restart unavailable for standalone pods";
    }

    @FunctionalInterface
    interface Consumer3<A, B, C> {

        void accept(A a, B b, C c);
    }

}
