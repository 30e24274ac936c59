/*
 * Renders the per-pod action buttons for details, terminal, restart and delete in a table row,
 * with its collaborators handed in by whoever builds the cell: the kubectl facade, a context
 * supplier, log and command sinks, a refresh callback, a terminal opener and the shared details
 * pane. Restart and delete both ask for confirmation and then delete the pod through kubectl,
 * differing in the flag they pass and in restart's check for a controller. Success logs and
 * refreshes the table; a nonzero exit or exception shows a toast.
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
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

class PodActionsCellReusable extends TableCell<PodRow, Object> {

    /**
     * Receives namespace, pod name and container; the terminal button passes null as the
     * container.
     */
    @FunctionalInterface
    interface Consumer3<N, P, C> {
        void accept(N namespace, P pod, C container);
    }

    private final KubectlFacade kubectl;
    private final Supplier<String> getContext;
    private final Consumer<String> log;
    private final Consumer<String> showCommand;
    private final Runnable refresh;
    private final PodDetailsPane details;
    private final Consumer3<String, String, String> openTerminal;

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
        // Table cells are reused and may be bound to an index beyond the current items after the
        // list shrinks; such cells get no graphic instead of failing on the lookup below.
        if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
            setGraphic(null);
            return;
        }

        // The row is looked up by index because the column's item value is not used.
        PodRow row = getTableView().getItems().get(getIndex());

        // Buttons are rebuilt on every update so their handlers always capture the row currently
        // shown in this cell.
        Button btnDetails = iconBtn(Feather.EYE, "View details", "action-view");
        Button btnExec    = iconBtn(Feather.TERMINAL, "Open terminal", "action-exec");
        Button btnRestart = iconBtn(Feather.ROTATE_CW, restartTooltip(row), "action-restart");
        Button btnDelete  = iconBtn(Feather.TRASH_2, "Delete pod", "action-delete");
        // Selecting this row makes the shared details pane show its pod, then the describe tab is
        // shown.
        btnDetails.setOnAction(e -> {
            getTableView().getSelectionModel().clearAndSelect(getIndex());
            details.activateTab("describe");
        });
        btnExec.setOnAction(e -> openTerminal.accept(row.namespace(), row.name(), null));
        // Restarting works by deleting the pod, so it only makes sense when a controller recreates it.
        btnRestart.setDisable(!row.managedByController());
        btnRestart.setOnAction(e ->
                ConfirmDialog.show(
                        "Restart Pod",
                        "Delete pod '" + row.name() + "' so " + row.owner() + " can recreate it?",
                        ok -> { if (ok) restartPod(row); }));
        btnDelete.setOnAction(e ->
                ConfirmDialog.show(
                        "Delete Pod",
                        "Delete " + row.name() + " ?",
                        ok -> { if (ok) deletePod(row); }));

        HBox box = new HBox(6, btnDetails, btnExec, btnRestart, btnDelete);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 4 0 4;");
        setGraphic(box);
    }

    private void restartPod(PodRow row) {
        // This repeats the button's disabled check, so a call that reaches here for a standalone
        // pod still sends no delete.
        if (!row.managedByController()) {
            Toast.show("Restart is only enabled for controller-managed pods.");
            return;
        }

        String ctx = getContext.get();
        String ns = row.namespace();
        String name = row.name();
        String cmd = "kubectl delete pod " + name + " -n " + ns + " --context " + ctx;
        showCommand.accept(cmd);
        kubectl.pods.delete(ctx, ns, name, true)
                .thenAccept(code -> Platform.runLater(() -> {
                    // Exit code 0 counts as success; the log names the owner expected to recreate
                    // the pod.
                    if (code == 0) {
                        log.accept("Restart issued for " + name + " via " + row.owner());
                        refresh.run();
                    } else {
                        Toast.show("Failed to restart pod (exit " + code + ")");
                    }
                }))
                .exceptionally(ex -> { Platform.runLater(() -> Toast.show("Failed to restart pod.")); return null; });
    }

    private void deletePod(PodRow row) {
        String ctx = getContext.get(); String ns = row.namespace(); String name = row.name();
        String cmd = "kubectl delete pod " + name + " -n " + ns + " --context " + ctx;
        showCommand.accept(cmd);
        kubectl.pods.delete(ctx, ns, name, false)
                .thenAccept(code -> Platform.runLater(() -> {
                    if (code == 0) { log.accept("Deleted " + name); refresh.run(); }
                    else { Toast.show("Failed to delete pod (exit " + code + ")"); }
                }))
                .exceptionally(ex -> { Platform.runLater(() -> Toast.show("Failed to delete pod.")); return null; });
    }

    private Button iconBtn(Ikon iconLiteral, String tip, String styleClass) {
        FontIcon icon = new FontIcon(iconLiteral);
        icon.setIconSize(13);
        // The icon ignores the mouse so clicks on it reach the button.
        icon.setMouseTransparent(true);

        Button button = new Button("", icon);
        button.getStyleClass().addAll("action-icon-btn", styleClass);
        button.setCursor(Cursor.HAND);
        // Action buttons are kept out of focus traversal so keyboard navigation through the table
        // does not stop on each one.
        button.setFocusTraversable(false);

        Tooltip tooltip = TooltipSupport.create(tip, button);
        button.setTooltip(tooltip);
        return button;
    }

    /**
     * The tooltip text follows the same managedByController test that disables the restart button.
     */
    private String restartTooltip(PodRow row) {
        if (row.managedByController()) {
            return "Restart by deleting pod and letting " + row.owner() + " recreate it";
        }
        return "Restart unavailable for standalone pods";
    }
}
