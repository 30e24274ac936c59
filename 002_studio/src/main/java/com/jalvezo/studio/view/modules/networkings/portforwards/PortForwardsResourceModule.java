/*
 * Drives the port-forward list screen. fetch pulls the active forwards from the kubectl facade on
 * a background thread and turns each one into a PortForwardRow. filter, columns and detailsPane
 * tell the base module how to search, show and inspect those rows. The header opens a start dialog
 * whose spec goes through startForward, and each row's action cell offers stop and delete behind a
 * confirmation. Every change is written to the log consumer and followed by a refresh request
 * through the ResourceUiContext.
 */
package com.jalvezo.studio.view.modules.networkings.portforwards;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.PortForwardStartDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BaseResourceModule;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;
import com.jalvezo.studio.view.util.PopupThemeSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

public final class PortForwardsResourceModule extends BaseResourceModule<PortForwardRow> {
    /**
     * Receives the [PortForward] lines written after each start, stop, delete or failed start;
     * each message carries its own trailing newline.
     */
    private final Consumer<String> log;
    /**
     * One details pane serves every selection; the DetailsPane adapter below only changes what it
     * shows.
     */
    private final PortForwardDetailsPane detailsPane = new PortForwardDetailsPane();

    public PortForwardsResourceModule(
            KubectlFacade kubectl,
            Consumer<String> log,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier) {
        super(kubectl, contextSupplier, namespaceSupplier);
        this.log = log;
    }

    @Override
    public String title() {
        return "Traffic & Access — Port Forwards";
    }

    @Override
    public String subtitle() {
        // Calls the supplier up to three times; a null or blank context reads as "Not set".
        return "Context: " + (getContext.get() == null || getContext.get().isBlank() ? "Not set" : getContext.get());
    }

    @Override
    public String headerScopeTag() {
        return "Scope: All namespaces";
    }

    @Override
    public CompletableFuture<List<PortForwardRow>> fetch() {
        // supplyAsync with no executor runs listActive on the common ForkJoinPool, which keeps the
        // call off the JavaFX thread; the rows are created on that worker thread too.
        return CompletableFuture.supplyAsync(() -> kubectl.portForward.listActive().stream()
                .map(PortForwardRow::from)
                .toList());
    }

    @Override
    public RowTextFilter<PortForwardRow> filter() {
        // A null or blank query matches every row. Otherwise each listed field is lower-cased with
        // null treated as empty, and the row matches if any field contains the query as passed in.
        // Example: query "svc/web" matches a row whose resource is "svc/web-api".
        return (row, query) -> query == null
                || query.isBlank()
                || safeLower(row.resourceProperty().get()).contains(query)
                || safeLower(row.namespaceProperty().get()).contains(query)
                || safeLower(row.contextProperty().get()).contains(query)
                || safeLower(row.typeProperty().get()).contains(query)
                || safeLower(row.urlProperty().get()).contains(query)
                || safeLower(row.statusProperty().get()).contains(query)
                || safeLower(row.lastOutputProperty().get()).contains(query);
    }

    @Override
    public List<ColumnSpec<PortForwardRow, ?>> columns(ResourceUiContext context) {
        // The text columns read the preformatted strings of PortForwardRow, so values the entry
        // lacks appear as "-". The Actions column's cell value is always null, so its cell finds
        // its row by index instead.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", PortForwardRow::namespaceProperty),
                ColumnSpec.text("Resource", 220, "-fx-alignment: CENTER;", PortForwardRow::resourceProperty),
                ColumnSpec.text("Type", 95, "-fx-alignment: CENTER;", PortForwardRow::typeProperty),
                ColumnSpec.text("Local", 80, "-fx-alignment: CENTER;", PortForwardRow::localPortProperty),
                ColumnSpec.text("Target", 80, "-fx-alignment: CENTER;", PortForwardRow::targetPortProperty),
                ColumnSpec.text("Local URL", 220, "-fx-alignment: CENTER;", PortForwardRow::urlProperty),
                ColumnSpec.text("PID", 90, "-fx-alignment: CENTER;", PortForwardRow::pidProperty),
                ColumnSpec.text("Started", 170, "-fx-alignment: CENTER;", PortForwardRow::startedAtProperty),
                ColumnSpec.text("Status", 90, "-fx-alignment: CENTER;", PortForwardRow::statusProperty),
                ColumnSpec.custom("Actions", 140, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null), actionsCell(context)));
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {
        // Start Forward passes the current context and namespace to the dialog and calls
        // startForward only when the dialog returns a spec; Refresh just runs the context's
        // refresh action.
        return List.of(
                ActionSpec.primary("Start Forward", "fas-plus", event -> PortForwardStartDialog
                        .open(kubectl, getContext.get(), getNamespace.get())
                        .ifPresent(spec -> startForward(spec, context))),
                ActionSpec.primary("Refresh", "fas-sync-alt", event -> context.refresh().run()));
    }

    @Override
    public Optional<DetailsPane<PortForwardRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(PortForwardRow row) {
                // A null selection leaves the pane showing the previous row; emptying it is left
                // to clear().
                if (row == null) {
                    return;
                }
                detailsPane.show(row);
            }

            @Override
            public void clear() {
                detailsPane.clear();
            }
        });
    }

    private javafx.util.Callback<TableColumn<PortForwardRow, Object>, TableCell<PortForwardRow, Object>> actionsCell(ResourceUiContext context) {
        // Each cell keeps its own pair of buttons for its lifetime and reuses them as JavaFX
        // recycles the cell across rows.
        return column -> new TableCell<>() {
            private final Button stopBtn = new Button("", new FontIcon("fas-stop"));
            private final Button deleteBtn = new Button("", new FontIcon("fas-trash-alt"));
            private final Tooltip stopTooltip = TooltipSupport.create("Stop port-forward");
            private final Tooltip deleteTooltip = TooltipSupport.create("Delete entry");

            {
                stopBtn.getStyleClass().addAll("action-icon-btn", "action-delete");
                stopBtn.setTooltip(stopTooltip);
                PopupThemeSupport.syncTooltip(stopTooltip, stopBtn);

                deleteBtn.getStyleClass().addAll("action-icon-btn", "action-view");
                deleteBtn.setTooltip(deleteTooltip);
                PopupThemeSupport.syncTooltip(deleteTooltip, deleteBtn);

                stopBtn.setOnAction(event -> {
                    // The index check ignores clicks on a cell whose index no longer points into
                    // the items list, such as an empty or recycled cell.
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                        return;
                    }
                    PortForwardRow row = getTableView().getItems().get(getIndex());
                    ConfirmDialog.show("Stop Port Forward",
                            "Stop forward for '" + row.resourceProperty().get() + "'?",
                            accepted -> {
                                if (!accepted) {
                                    return;
                                }
                                // The stop is addressed by the key of the underlying entry, not by
                                // the displayed resource text.
                                kubectl.portForward.stop(row.entry().key());
                                log.accept("[PortForward] Stopped " + row.resourceProperty().get()
                                        + " in namespace " + row.namespaceProperty().get() + "\n");
                                // runLater queues the refresh Runnable on the JavaFX thread after
                                // this callback returns.
                                Platform.runLater(context.refresh());
                            });
                });

                deleteBtn.setOnAction(event -> {
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                        return;
                    }
                    PortForwardRow row = getTableView().getItems().get(getIndex());
                    ConfirmDialog.show("Delete Port Forward Entry",
                            "Delete entry for '" + row.resourceProperty().get() + "'?",
                            accepted -> {
                                if (!accepted) {
                                    return;
                                }
                                // Delete is offered for every row, active or stopped, and uses the
                                // same entry key as stop.
                                kubectl.portForward.delete(row.entry().key());
                                log.accept("[PortForward] Deleted entry for " + row.resourceProperty().get()
                                        + " in namespace " + row.namespaceProperty().get() + "\n");
                                Platform.runLater(context.refresh());
                            });
                });
            }

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // Rows are looked up by index because the column's cell value is always null, so
                // item carries nothing.
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                    return;
                }
                PortForwardRow row = getTableView().getItems().get(getIndex());
                // Stop is enabled only when status reads "Active", which PortForwardRow sets from
                // the entry's active flag; delete stays enabled.
                stopBtn.setDisable(!"Active".equalsIgnoreCase(row.statusProperty().get()));
                // A new HBox is built on every update, but it always wraps the same two buttons.
                HBox box = new HBox(8, stopBtn, deleteBtn);
                box.setAlignment(Pos.CENTER);
                setGraphic(box);
            }
        };
    }

    private void startForward(PortForwardStartDialog.Spec spec, ResourceUiContext context) {
        // A blank namespace falls back to "default". Name and ports are only trimmed and checked
        // for blankness, not parsed as numbers, so "abc" passes this check.
        String namespace = spec.namespace() == null || spec.namespace().isBlank() ? "default" : spec.namespace().trim();
        String name = spec.resourceName() == null ? "" : spec.resourceName().trim();
        String localPort = spec.localPort() == null ? "" : spec.localPort().trim();
        String targetPort = spec.targetPort() == null ? "" : spec.targetPort().trim();
        if (name.isBlank() || localPort.isBlank() || targetPort.isBlank()) {
            Toast.show("Resource name and ports are required.");
            return;
        }

        // Type "Pod" in any letter case gives a pod/ reference; every other type, null included,
        // targets a service. Example: type "Service", name "web" and ports "8080" and "80" give
        // ref "svc/web", mapping "8080:80" and, for context dev, the command "kubectl --context
        // dev -n default port-forward svc/web 8080:80".
        String ref = "Pod".equalsIgnoreCase(spec.type()) ? "pod/" + name : "svc/" + name;
        String mapping = localPort + ":" + targetPort;
        String command = "kubectl --context " + getContext.get() + " -n " + namespace
                + " port-forward " + ref + " " + mapping;
        // The command text only goes to showCommand for display; the forward itself is started
        // through the facade below with the same context, namespace, ref and mapping.
        context.showCommand().accept(command);

        try {
            kubectl.portForward.start(getContext.get(), namespace, ref, mapping);
            log.accept("[PortForward] Started " + ref + " in namespace " + namespace + " on " + mapping + "\n");
            // Refresh runs directly here, without runLater, because this method is reached from
            // the header button's event handler.
            context.refresh().run();
        } catch (RuntimeException e) {
            Toast.show("Failed to start port-forward");
            log.accept("[PortForward] Failed to start " + ref + ": " + e.getMessage() + "\n");
        }
    }

    private String safeLower(String value) {
        // Locale.ROOT keeps lower-casing independent of the machine's locale.
        return value == null ? "" : value.toLowerCase(java.util.Locale.ROOT);
    }
}
