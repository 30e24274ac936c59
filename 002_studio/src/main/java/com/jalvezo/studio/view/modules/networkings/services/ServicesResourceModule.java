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
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Service resource module for the Networking module.
 */
public final class ServicesResourceModule extends AbstractNamespacedNetworkingModule<ServiceRow> {

    private final ServicesDetailsPane detailsPane;

    /**
     * Creates the module with the kubectl facade and namespace providers.
     *
     * @param kubectl facade used to query Kubernetes data
     * @param log log sink
     * @param contextSupplier supplier for the active kubeconfig context
     * @param namespaceSelector supplier for the selected namespace
     */
    public ServicesResourceModule(
            KubectlFacade kubectl,
            java.util.function.Consumer<String> log,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSelector) {
        super(kubectl, log, contextSupplier, namespaceSelector);
        this.detailsPane = new ServicesDetailsPane(kubectl);
    }

    @Override
    public String title() {
        return "Networking — Services";
    }

    @Override
    public CompletableFuture<List<ServiceRow>> fetch() {
        // Fetch services in the effective namespace selection.
        return kubectl.services.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<ServiceRow> filter() {
        return (row, query) -> query == null || query.isBlank()
                || safeLower(row.nameProperty().get()).contains(query)
                || safeLower(row.namespaceProperty().get()).contains(query)
                || safeLower(row.typeProperty().get()).contains(query)
                || safeLower(row.clusterIpProperty().get()).contains(query)
                || safeLower(row.externalIpProperty().get()).contains(query)
                || safeLower(row.portsProperty().get()).contains(query);
    }

    @Override
    public List<ColumnSpec<ServiceRow, ?>> columns(ResourceUiContext ctx) {
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", ServiceRow::namespaceProperty),
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", ServiceRow::nameProperty),
                ColumnSpec.custom("Type", 120, "-fx-alignment: CENTER;", ServiceRow::typeProperty,
                        NetworkingCellFactories.badge(NetworkingCellFactories::serviceTypeTone)),
                ColumnSpec.text("Cluster IP", 140, "-fx-alignment: CENTER;", ServiceRow::clusterIpProperty),
                ColumnSpec.custom("External", 130, "-fx-alignment: CENTER;", ServiceRow::externalIpProperty,
                        NetworkingCellFactories.badge(NetworkingCellFactories::externalAccessTone)),
                ColumnSpec.text("Ports", 240, "-fx-alignment: CENTER;", ServiceRow::portsProperty),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", ServiceRow::ageProperty),
                ColumnSpec.custom("Port FW", 100, "-fx-alignment: CENTER;", row -> new javafx.beans.property.ReadOnlyObjectWrapper<>(null), portForwardCell(ctx)),
                ColumnSpec.custom("Actions", 180, "-fx-alignment: CENTER;", row -> new javafx.beans.property.ReadOnlyObjectWrapper<>(null), actionsCell(ctx))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ctx) {
        return standardHeaderActions("Create Service", "service-template.yaml", "kubectl get services", ctx);
    }

    @Override
    public Optional<DetailsPane<ServiceRow>> detailsPane() {
        // Wrap the concrete details pane so the shared shell can treat it as a DetailsPane.
        return Optional.of(new DetailsPane<>() {
            @Override
            public javafx.scene.Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(ServiceRow row) {
                if (row == null) {
                    return;
                }
                detailsPane.load(getContext.get(), row.namespace(), row.name());
            }

            @Override
            public void clear() {
                detailsPane.clear();
            }
        });
    }

    /**
     * Builds a custom cell factory that starts a port-forward for the selected service.
     *
     * @param ctx shared UI context for refreshing and logging actions
     * @return cell factory for the Port FW column
     */
    private Callback<TableColumn<ServiceRow, Object>, TableCell<ServiceRow, Object>> portForwardCell(ResourceUiContext ctx) {
        return col -> new TableCell<>() {
            private final Button forwardBtn = new Button("", new FontIcon("fas-random"));
            private final Tooltip tooltip = TooltipSupport.create("");

            {
                forwardBtn.getStyleClass().addAll("action-icon-btn", "action-forward");
                forwardBtn.setTooltip(tooltip);
                PopupThemeSupport.syncTooltip(tooltip, forwardBtn);

                forwardBtn.setOnAction(evt -> {
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                        return;
                    }

                    ServiceRow row = getTableView().getItems().get(getIndex());
                    String context = getContext.get();
                    String namespace = row.namespace();
                    String selector = "svc/" + row.name();

                    // Avoid starting a duplicate port-forward for the same Service target.
                    if (kubectl.portForward.hasActiveForService(context, namespace, selector)) {
                        Toast.show("Port-forward already active for " + row.name());
                        return;
                    }

                    PortForwardDialog.open().ifPresent(port -> {
                        String command = kubectl.services.buildPortForwardCommand(context, namespace, row.name(), port);
                        ctx.showCommand().accept(command);

                        try {
                            kubectl.portForward.start(context, namespace, selector, port);
                            Toast.show("Port-forward started for " + row.name());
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
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                    return;
                }

                updateState(getTableView().getItems().get(getIndex()));
                HBox box = new HBox(forwardBtn);
                box.setAlignment(Pos.CENTER);
                setGraphic(box);
            }

            /**
             * Refreshes the button tooltip and active-state styling for the selected row.
             *
             * @param row the service row represented by this cell
             */
            private void updateState(ServiceRow row) {
                String context = getContext.get();
                boolean active = context != null && kubectl.portForward.hasActiveForService(context, row.namespace(), "svc/" + row.name());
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

    /**
     * Builds the custom cell factory for service actions.
     *
     * @param ctx shared UI context for refreshing and logging actions
     * @return cell factory for the Actions column
     */
    private Callback<TableColumn<ServiceRow, Object>, TableCell<ServiceRow, Object>> actionsCell(ResourceUiContext ctx) {
        // The action list is shared across all services and passed into the generic actions cell.
        List<NetworkingActionSpec<ServiceRow>> actions = List.of(
                new NetworkingActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new NetworkingActionSpec<>("fas-project-diagram", "Show related pods", "action-exec", this::showRelatedPods),
                new NetworkingActionSpec<>("fas-redo", "Restart backing workloads", "action-restart", this::restartBackends),
                new NetworkingActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
        );

        return col -> new NetworkingActionsCell<>(actions, ctx.showCommand(), ctx.refresh());
    }

    /**
     * Opens a YAML editor for the selected service.
     *
     * @param ctx shared UI context for refreshing and logging actions
     * @param row the selected service row
     */
    private void openYamlEditor(ResourceUiContext ctx, ServiceRow row) {
        String context = getContext.get();
        ctx.showCommand().accept("kubectl get service " + row.name() + " -n " + row.namespace() + " -o yaml --context " + context);

        kubectl.services.yaml(context, row.namespace(), row.name()).thenAccept(yaml -> Platform.runLater(() ->
                YamlEditorDialog.open(
                        "Edit Service",
                        row.name() + ".yaml",
                        updatedYaml -> applyYaml(updatedYaml, ctx),
                        yaml
                )
        )).exceptionally(ex -> {
            Platform.runLater(() -> Toast.show("Failed to load Service YAML."));
            return null;
        });
    }

    /**
     * Opens the related pods view using the service selector.
     *
     * @param ctx shared UI context for refreshing and logging actions
     * @param row the selected service row
     */
    private void showRelatedPods(ResourceUiContext ctx, ServiceRow row) {
        resolveSelector(row).thenAccept(selector -> Platform.runLater(() -> {
            if (selector == null || selector.isBlank()) {
                Toast.show("This service has no selector-backed pods.");
                return;
            }

            String context = getContext.get();
            ctx.showCommand().accept("kubectl get pods -n " + row.namespace() + " -l " + selector + " --context " + context);
            PodsJumpView.open(kubectl, log, context, row.namespace(), selector);
        })).exceptionally(ex -> {
            Platform.runLater(() -> Toast.show("Failed to resolve service selector."));
            return null;
        });
    }

    /**
     * Restarts the workloads selected by the service's label selector.
     *
     * @param ctx shared UI context for refreshing and logging actions
     * @param row the selected service row
     */
    private void restartBackends(ResourceUiContext ctx, ServiceRow row) {
        resolveSelector(row).thenAccept(selector -> Platform.runLater(() -> {
            if (selector == null || selector.isBlank()) {
                Toast.show("This service has no selector-backed workloads to restart.");
                return;
            }

            // Confirm because this triggers rollout restart actions for all matching deployments.
            ConfirmDialog.show(
                    "Restart Backing Workloads",
                    "Restart workloads selected by service '" + row.name() + "'?",
                    confirmed -> {
                        if (!confirmed) {
                            return;
                        }

                        String context = getContext.get();
                        ctx.showCommand().accept("kubectl rollout restart deployment -n " + row.namespace() + " -l " + selector + " --context " + context);
                        kubectl.pods.restartBySelector(context, row.namespace(), selector)
                                .thenAccept(exit -> Platform.runLater(() -> {
                                    if (exit == 0) {
                                        Toast.show("Restart triggered for selector " + selector);
                                        ctx.refresh().run();
                                    } else {
                                        Toast.show("Restart failed (exit " + exit + ")");
                                    }
                                }))
                                .exceptionally(ex -> {
                                    Platform.runLater(() -> Toast.show("Restart failed."));
                                    return null;
                                });
                    }
            );
        })).exceptionally(ex -> {
            Platform.runLater(() -> Toast.show("Failed to resolve service selector."));
            return null;
        });
    }

    /**
     * Deletes the selected service after confirmation.
     *
     * @param ctx shared UI context for refreshing and logging actions
     * @param row the selected service row
     */
    private void delete(ResourceUiContext ctx, ServiceRow row) {
        ConfirmDialog.show(
                "Delete Service",
                "Delete service '" + row.name() + "'?",
                confirmed -> {
                    if (!confirmed) {
                        return;
                    }

                    String context = getContext.get();
                    ctx.showCommand().accept("kubectl delete service/" + row.name() + " -n " + row.namespace() + " --context " + context);
                    kubectl.services.delete(context, row.namespace(), row.name())
                            .thenAccept(exit -> Platform.runLater(() -> {
                                if (exit == 0) {
                                    Toast.show("Service deleted");
                                    ctx.refresh().run();
                                } else {
                                    Toast.show("Delete failed (exit " + exit + ")");
                                }
                            }))
                            .exceptionally(ex -> {
                                Platform.runLater(() -> Toast.show("Delete failed."));
                                return null;
                            });
                }
        );
    }

    /**
     * Resolves the selector used by the selected service.
     *
     * @param row the selected service row
     * @return future containing the selector string
     */
    private CompletableFuture<String> resolveSelector(ServiceRow row) {
        return kubectl.services.selector(getContext.get(), row.namespace(), row.name());
    }
}
