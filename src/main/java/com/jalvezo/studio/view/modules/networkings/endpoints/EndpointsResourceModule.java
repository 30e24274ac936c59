/*
 * Lists endpoints resources through the kubectl facade for the current context and namespace,
 * filters and tabulates the rows, and offers per-row YAML editing and deletion. Selecting a row
 * resets EndpointsDetailsPane and registers lazy tab loaders that run kubectl describe or get -o
 * yaml asynchronously and post results back with Platform.runLater. All those callbacks share the
 * selectionToken counter, which discards results that arrive after another row is selected or the
 * pane is cleared. Failures end in a message in the pane or a Toast, and each chain completes
 * normally.
 */
package com.jalvezo.studio.view.modules.networkings.endpoints;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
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

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public final class EndpointsResourceModule extends AbstractNamespacedNetworkingModule<EndpointRow> {

    private final EndpointsDetailsPane detailsPane = new EndpointsDetailsPane();
    /**
     * Bumped on each selection and each clear. Callbacks compare their captured value against it
     * inside Platform.runLater, so a stale result is dropped.
     */
    private long selectionToken;

    public EndpointsResourceModule(
            KubectlFacade facade,
            Consumer<String> commandSink,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier) {
        super(facade, commandSink, contextSupplier, namespaceSupplier);
    }

    @Override
    public String title() {
        return "Networking — Endpoints";
    }

    @Override
    public CompletableFuture<List<EndpointRow>> fetch() {
        // The context is read when each fetch runs, so a refresh follows the currently chosen
        // context.
        return kubectl.endpoints.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<EndpointRow> filter() {
        return (row, query) -> query == null || query.isBlank()
                || safeLower(row.nameProperty().get()).contains(query)
                || safeLower(row.namespaceProperty().get()).contains(query)
                || safeLower(row.endpointsProperty().get()).contains(query)
                || safeLower(row.portsProperty().get()).contains(query);
    }

    @Override
    public List<ColumnSpec<EndpointRow, ?>> columns(ResourceUiContext context) {
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", EndpointRow::namespaceProperty),
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", EndpointRow::nameProperty),
                ColumnSpec.custom("Ready", 80, "-fx-alignment: CENTER;", EndpointRow::readyProperty,
                        NetworkingCellFactories.badge(NetworkingCellFactories::countTone)),
                ColumnSpec.custom("Not Ready", 95, "-fx-alignment: CENTER;", EndpointRow::notReadyProperty,
                        NetworkingCellFactories.badge(NetworkingCellFactories::inverseCountTone)),
                ColumnSpec.text("Ports", 160, "-fx-alignment: CENTER;", EndpointRow::portsProperty),
                ColumnSpec.text("Addresses", 280, "-fx-alignment: CENTER;", EndpointRow::endpointsProperty),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", EndpointRow::ageProperty),
                ColumnSpec.custom("Actions", 120, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(), actionsCell(context)));
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {
        return standardApplyRefreshActions("kubectl get endpoints", context);
    }

    @Override
    public Optional<DetailsPane<EndpointRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(EndpointRow row) {
                if (row == null) {
                    return;
                }
                // The token and the context are captured once, so every loader for this row uses
                // the same context even if the selection changes later.
                long token = ++selectionToken;
                String ctx = getContext.get();
                detailsPane.clear();
                // setEndpoint must follow clear, because clear resets the title to "Endpoints".
                detailsPane.setEndpoint(row.name(), row.namespace());
                detailsPane.log("kubectl describe endpoints " + row.name() + " -n " + row.namespace());
                detailsPane.log("kubectl get endpoints " + row.name() + " -n " + row.namespace() + " -o yaml");
                // showOverview also overwrites the subsets tab, so the subsets hint on the next
                // line must come after it.
                detailsPane.showOverview("Loading endpoint details...");
                detailsPane.showSubsets("Open the Subsets tab to inspect ready and not-ready endpoint groups.");
                detailsPane.showYaml("Open the YAML tab to load endpoint manifest.");
                detailsPane.resetTabLoadState();
                // The activity tab gets no loader below, so it is marked loaded up front.
                detailsPane.setTabLoaded("activity", true);

                // Overview and subsets each run their own describe call. On success this path also
                // refreshes the subsets tab, because showOverview extracts the "subsets:" tail.
                detailsPane.setTabLoader("overview", () -> kubectl.endpoints.describe(ctx, row.namespace(), row.name())
                        .thenAccept(text -> Platform.runLater(() -> {
                            // A mismatch means a newer selection or a clear happened, so the old
                            // text is not shown and this tab's load is not finished for the new
                            // row.
                            if (token != selectionToken) {
                                return;
                            }
                            detailsPane.showOverview(text);
                            detailsPane.finishTabLoad("overview");
                        }))
                        .exceptionally(e -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showOverview("Failed to load endpoint details.");
                                detailsPane.finishTabLoad("overview");
                            });
                            return null;
                        }));

                detailsPane.setTabLoader("subsets", () -> kubectl.endpoints.describe(ctx, row.namespace(), row.name())
                        .thenAccept(text -> Platform.runLater(() -> {
                            if (token != selectionToken) {
                                return;
                            }
                            // Only the tail starting at "subsets:" in the describe output reaches
                            // the subsets tab.
                            detailsPane.showSubsetsFromDescribe(text);
                            detailsPane.finishTabLoad("subsets");
                        }))
                        .exceptionally(e -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showSubsets("Failed to load endpoint subsets.");
                                detailsPane.finishTabLoad("subsets");
                            });
                            return null;
                        }));

                detailsPane.setTabLoader("yaml", () -> kubectl.endpoints.yaml(ctx, row.namespace(), row.name())
                        .thenAccept(text -> Platform.runLater(() -> {
                            if (token != selectionToken) {
                                return;
                            }
                            detailsPane.showYaml(text);
                            detailsPane.finishTabLoad("yaml");
                        }))
                        .exceptionally(e -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showYaml("Failed to load endpoint YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));
                // The overview tab is activated only after all three loaders are registered.
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Bumping the token makes any load still running for the previous row drop its
                // result.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<EndpointRow, Object>, TableCell<EndpointRow, Object>> actionsCell(
            ResourceUiContext context) {
        // One action list is built per factory and shared by every cell the factory creates.
        List<NetworkingActionSpec<EndpointRow>> actions = List.of(
                new NetworkingActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new NetworkingActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete));
        return column -> new NetworkingActionsCell<>(actions, context.showCommand(), context.refresh());
    }

    private void openYamlEditor(ResourceUiContext context, EndpointRow row) {
        String ctx = getContext.get();
        // The command is echoed with its --context before the YAML fetch starts.
        context.showCommand().accept("kubectl get endpoints " + row.name() + " -n " + row.namespace() + " -o yaml --context " + ctx);
        // The editor opens on the FX thread with the fetched YAML. Saved edits go to applyYaml
        // with the same UI context, and a failed fetch shows only a Toast.
        kubectl.endpoints.yaml(ctx, row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open(
                        "Edit Endpoints",
                        row.name() + ".yaml",
                        edited -> applyYaml(edited, context),
                        yaml)))
                .exceptionally(e -> {
                    Platform.runLater(() -> Toast.show("Failed to load endpoints YAML."));
                    return null;
                });
    }

    private void delete(ResourceUiContext context, EndpointRow row) {
        // Nothing runs unless the dialog is confirmed. The context is read inside the callback, so
        // it is the one current at confirmation.
        ConfirmDialog.show("Delete Endpoints", "Delete endpoints '" + row.name() + "'?", confirmed -> {
            if (!confirmed) {
                return;
            }
            String ctx = getContext.get();
            context.showCommand().accept("kubectl delete endpoints/" + row.name() + " -n " + row.namespace() + " --context " + ctx);
            kubectl.endpoints.delete(ctx, row.namespace(), row.name())
                    .thenAccept(exitCode -> Platform.runLater(() -> {
                        // An exit code of 0 refreshes the table. Any other code is shown, for
                        // example "Delete failed (exit 1)", while an exceptional completion gets
                        // the generic toast.
                        if (exitCode == 0) {
                            context.refresh().run();
                        } else {
                            Toast.show("Delete failed (exit " + exitCode + ")");
                        }
                    }))
                    .exceptionally(e -> {
                        Platform.runLater(() -> Toast.show("Delete failed."));
                        return null;
                    });
        });
    }
}
