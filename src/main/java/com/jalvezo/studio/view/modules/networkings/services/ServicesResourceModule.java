/*
 * Table module for Kubernetes Services in the current context and namespace scope. It lists rows,
 * filters them by text, defines the columns and wires a shared details pane to row selection. Row
 * actions run kubectl operations through the facade. Each action first echoes an equivalent
 * command line through the UI context, then works asynchronously and posts a toast, and sometimes
 * a refresh, back on the FX thread. Selector-based actions resolve the service's selector first
 * and stop when it is blank. The context is read from its supplier at each action rather than
 * cached, so actions follow the current context.
 */
package com.jalvezo.studio.view.modules.networkings.services;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.PortForwardDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;
import com.jalvezo.studio.view.modules.networkings.common.AbstractNamespacedNetworkingModule;
import com.jalvezo.studio.view.modules.networkings.common.NetworkingActionSpec;
import com.jalvezo.studio.view.modules.networkings.common.NetworkingActionsCell;
import com.jalvezo.studio.view.modules.networkings.common.NetworkingCellFactories;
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
import javafx.util.Callback;

import org.kordamp.ikonli.javafx.FontIcon;

public final class ServicesResourceModule extends AbstractNamespacedNetworkingModule<ServiceRow> {

    /**
     * One details pane per module, reused for every selection. Its own token discards late results
     * from rows selected earlier.
     */
    private final ServicesDetailsPane detailsPane;

    public ServicesResourceModule(
            KubectlFacade kubectl,
            Consumer<String> log,
            Supplier<String> getContext,
            Supplier<String> getNamespace
    ) {
        super(kubectl, log, getContext, getNamespace);
        this.detailsPane = new ServicesDetailsPane(kubectl);
    }

    @Override
    public String title() {
        return "Networking — Services";
    }

    @Override
    public CompletableFuture<List<ServiceRow>> fetch() {
        // Context and namespace are read at each fetch, so a refresh follows the current
        // selection.
        return kubectl.services.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<ServiceRow> filter() {
        // termLower is expected to be lower-cased already. A null or blank term matches every row.
        // Otherwise a row matches when any of six fields, each passed through safeLower, contains
        // the term.
        return (row, termLower) ->
                termLower == null || termLower.isBlank()
                        || safeLower(row.nameProperty().get()).contains(termLower)
                        || safeLower(row.namespaceProperty().get()).contains(termLower)
                        || safeLower(row.typeProperty().get()).contains(termLower)
                        || safeLower(row.clusterIpProperty().get()).contains(termLower)
                        || safeLower(row.externalIpProperty().get()).contains(termLower)
                        || safeLower(row.portsProperty().get()).contains(termLower);
    }

    @Override
    public List<ColumnSpec<ServiceRow, ?>> columns(ResourceUiContext ui) {
        // Port FW and Actions carry a constant null value; their cells find the row through the
        // cell index instead.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", ServiceRow::namespaceProperty),
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", ServiceRow::nameProperty),
                ColumnSpec.custom(
                        "Type",
                        120,
                        "-fx-alignment: CENTER;",
                        ServiceRow::typeProperty,
                        NetworkingCellFactories.badge(NetworkingCellFactories::serviceTypeTone)
                ),
                ColumnSpec.text("Cluster IP", 140, "-fx-alignment: CENTER;", ServiceRow::clusterIpProperty),
                ColumnSpec.custom(
                        "External",
                        130,
                        "-fx-alignment: CENTER;",
                        ServiceRow::externalIpProperty,
                        NetworkingCellFactories.badge(NetworkingCellFactories::externalAccessTone)
                ),
                ColumnSpec.text("Ports", 240, "-fx-alignment: CENTER;", ServiceRow::portsProperty),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", ServiceRow::ageProperty),
                ColumnSpec.custom(
                        "Port FW",
                        100,
                        "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null),
                        portForwardCell(ui)
                ),
                ColumnSpec.custom(
                        "Actions",
                        180,
                        "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(ui)
                )
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        // Delegates to the shared header actions, passing the create label, the template resource
        // name and the command text to display.
        return standardHeaderActions(
                "Create Service",
                "service-template.yaml",
                "kubectl get services",
                ui
        );
    }

    @Override
    public Optional<DetailsPane<ServiceRow>> detailsPane() {
        // Each call builds a fresh wrapper, but every wrapper fronts the same detailsPane field.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(ServiceRow row) {
                // A null selection is ignored here; emptying the pane goes through clear instead.
                if (row == null) {
                    return;
                }
                // The context comes from the supplier and the namespace from the row, so a listing
                // across namespaces still loads the right service.
                detailsPane.load(getContext.get(), row.namespace(), row.name());
            }

            @Override
            public void clear() {
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<ServiceRow, Object>, TableCell<ServiceRow, Object>> portForwardCell(ResourceUiContext ui) {
        // The button and tooltip belong to the cell and are reused as the table recycles the cell
        // onto other rows.
        return col -> new TableCell<>() {
            private final Button forwardBtn = new Button("", new FontIcon("fas-random"));
            private final Tooltip tooltip = TooltipSupport.create("");

            {
                forwardBtn.getStyleClass().addAll("action-icon-btn", "action-forward");
                forwardBtn.setTooltip(tooltip);
                PopupThemeSupport.syncTooltip(tooltip, forwardBtn);
                forwardBtn.setOnAction(e -> {
                    // A recycled cell can sit on an empty or out-of-range index; the click is
                    // ignored then.
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                        return;
                    }
                    ServiceRow row = getTableView().getItems().get(getIndex());
                    String currentContext = getContext.get();
                    String namespace = row.namespace();
                    // The "svc/" form is passed to the active check, the start call and
                    // updateState alike, so all three refer to the same forward.
                    String resource = "svc/" + row.name();

                    // A second forward for the same context, namespace and service is refused
                    // before any dialog opens.
                    if (kubectl.portForward.hasActiveForService(currentContext, namespace, resource)) {
                        Toast.show("Port-forward already active for " + row.name());
                        return;
                    }

                    // A cancelled dialog does nothing. Otherwise the command is echoed before the
                    // forward starts.
                    PortForwardDialog.open().ifPresent(ports -> {
                        ui.showCommand().accept(
                                kubectl.services.buildPortForwardCommand(currentContext, namespace, row.name(), ports)
                        );

                        // A RuntimeException from start is reported as a toast, and the button
                        // state is left as it was.
                        try {
                            kubectl.portForward.start(currentContext, namespace, resource, ports);
                            Toast.show("Port-forward started for " + row.name());
                            // Restyles only this cell, so the active look appears immediately
                            // without a table refresh.
                            updateState(row);
                        } catch (RuntimeException ex) {
                            Toast.show("Failed to start port-forward");
                        }
                    });
                });
            }

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells and cells recycled onto an out-of-range index show no graphic.
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                    return;
                }

                ServiceRow row = getTableView().getItems().get(getIndex());
                updateState(row);

                // The button is wrapped in a centred box to sit in the middle of the cell.
                HBox box = new HBox(forwardBtn);
                box.setAlignment(Pos.CENTER);
                setGraphic(box);
            }

            private void updateState(ServiceRow row) {
                String context = getContext.get();
                // A null context counts as inactive, and the facade is not queried.
                boolean active = context != null && kubectl.portForward.hasActiveForService(
                        context,
                        row.namespace(),
                        "svc/" + row.name()
                );
                // The class is removed first, so repeated updates never stack it; it is added back
                // only while a forward is active.
                forwardBtn.getStyleClass().remove("action-active");
                if (active) {
                    forwardBtn.getStyleClass().add("action-active");
                    tooltip.setText("Port-forward active");
                } else {
                    tooltip.setText("Start port-forward");
                }
            }
        };
    }

    private Callback<TableColumn<ServiceRow, Object>, TableCell<ServiceRow, Object>> actionsCell(ResourceUiContext ui) {
        // Built once per factory call and shared by every cell in the column. Each handler
        // receives the UI context and the clicked row.
        List<NetworkingActionSpec<ServiceRow>> actions = List.of(
                new NetworkingActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new NetworkingActionSpec<>("fas-project-diagram", "Show related pods", "action-exec", this::showRelatedPods),
                new NetworkingActionSpec<>("fas-redo", "Restart backing workloads", "action-restart", this::restartBackends),
                new NetworkingActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
        );

        return col -> new NetworkingActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void openYamlEditor(ResourceUiContext ui, ServiceRow row) {
        String context = getContext.get();
        ui.showCommand().accept(
                "kubectl get service " + row.name() + " -n " + row.namespace() + " -o yaml --context " + context
        );
        // The editor opens on the FX thread with the fetched YAML. Saving passes the edited text
        // and the UI context to applyYaml.
        kubectl.services.yaml(context, row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open(
                        "Edit Service",
                        row.name() + ".yaml",
                        updatedYaml -> applyYaml(updatedYaml, ui),
                        yaml
                )))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load Service YAML."));
                    return null;
                });
    }

    private void showRelatedPods(ResourceUiContext ui, ServiceRow row) {
        // The selector is fetched through the facade rather than read from the row.
        resolveSelector(row)
                .thenAccept(selector -> Platform.runLater(() -> {
                    // A null or blank selector stops here with a toast, and no pods window opens.
                    if (selector == null || selector.isBlank()) {
                        Toast.show("This service has no selector-backed pods.");
                        return;
                    }
                    ui.showCommand().accept(
                            "kubectl get pods -n " + row.namespace() + " -l " + selector + " --context " + getContext.get()
                    );
                    // The context is read again here; the pods window keeps its own fixed copy of
                    // it.
                    PodsJumpView.open(kubectl, log, getContext.get(), row.namespace(), selector);
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to resolve service selector."));
                    return null;
                });
    }

    private void restartBackends(ResourceUiContext ui, ServiceRow row) {
        resolveSelector(row)
                .thenAccept(selector -> Platform.runLater(() -> {
                    if (selector == null || selector.isBlank()) {
                        Toast.show("This service has no selector-backed workloads to restart.");
                        return;
                    }

                    // Confirmation is asked only after a non-blank selector is known, so the
                    // dialog never appears for a service with nothing to restart.
                    ConfirmDialog.show(
                            "Restart Backing Workloads",
                            "Restart workloads selected by service '" + row.name() + "'?",
                            ok -> {
                                if (!ok) {
                                    return;
                                }
                                // The context is read when the user confirms, not when the action
                                // was clicked.
                                String context = getContext.get();
                                ui.showCommand().accept(
                                        "kubectl rollout restart deployment -n " + row.namespace() + " -l " + selector + " --context " + context
                                );
                                kubectl.pods.restartBySelector(context, row.namespace(), selector)
                                        .thenAccept(code -> Platform.runLater(() -> {
                                            // Exit code 0 means success and triggers a list
                                            // refresh. Any other code is shown, for example
                                            // "Restart failed (exit 1)".
                                            if (code == 0) {
                                                Toast.show("Restart triggered for selector " + selector);
                                                ui.refresh().run();
                                            } else {
                                                Toast.show("Restart failed (exit " + code + ")");
                                            }
                                        }))
                                        .exceptionally(ex -> {
                                            Platform.runLater(() -> Toast.show("Restart failed."));
                                            return null;
                                        });
                            }
                    );
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to resolve service selector."));
                    return null;
                });
    }

    private void delete(ResourceUiContext ui, ServiceRow row) {
        // Nothing is echoed or deleted unless the user confirms.
        ConfirmDialog.show("Delete Service", "Delete service '" + row.name() + "'?", ok -> {
            if (!ok) {
                return;
            }
            String context = getContext.get();
            ui.showCommand().accept(
                    "kubectl delete service/" + row.name() + " -n " + row.namespace() + " --context " + context
            );
            kubectl.services.delete(context, row.namespace(), row.name())
                    .thenAccept(code -> Platform.runLater(() -> {
                        // Exit code 0 refreshes the list; any other code is reported with its
                        // value, and the list is left unchanged.
                        if (code == 0) {
                            Toast.show("Service deleted");
                            ui.refresh().run();
                        } else {
                            Toast.show("Delete failed (exit " + code + ")");
                        }
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> Toast.show("Delete failed."));
                        return null;
                    });
        });
    }

    private CompletableFuture<String> resolveSelector(ServiceRow row) {
        // Uses the current context and the row's namespace. Callers treat a null or blank result
        // as "no selector".
        return kubectl.services.selector(getContext.get(), row.namespace(), row.name());
    }
}
