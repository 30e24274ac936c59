/*
 * Supplies what a generic cluster table needs for namespaces: fetching rows through the kubectl
 * facade, text filtering, column layout, header buttons, per-row icon actions and a details pane.
 * Header buttons and the row editor send YAML through applyYaml, which shows a toast and refreshes
 * the table on exit code 0. Selecting a row fills NamespaceDetailsPane with command log lines and
 * registers loaders for the overview, usage and YAML tabs. onSelected and clear share a counter
 * that tags each selection, so asynchronous results that arrive after a newer selection are
 * dropped.
 */
package com.jalvezo.studio.view.modules.cluster.namespaces;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.cluster.namespaces.NamespaceRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.AbstractClusterModule;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.IconActionSpec;
import com.jalvezo.studio.view.modules.common.IconActionsCell;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;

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

public final class NamespacesResourceModule extends AbstractClusterModule<NamespaceRow> {
    private final NamespaceDetailsPane detailsPane = new NamespaceDetailsPane();
    /**
     * Generation counter for the details pane: each selection or clear increments it, and each
     * loader callback only writes to the pane if its captured value still matches. For example,
     * selecting A sets it to 1 and then B sets it to 2, so a late result for A sees 1 != 2 and
     * returns.
     */
    private long selectionToken;

    public NamespacesResourceModule(
            KubectlFacade kubectl,
            Consumer<String> showCommand,
            Supplier<String> getContext,
            Supplier<String> getSelectedCluster
    ) {
        super(kubectl, showCommand, getContext, getSelectedCluster);
    }

    @Override
    public String title() {
        return "Cluster — Namespaces";
    }

    @Override
    public String subtitle() {
        return "Manage Kubernetes namespaces";
    }

    @Override
    public CompletableFuture<List<NamespaceRow>> fetch() {
        // Reads the context from the supplier on each call, so a context switch applies to the
        // next fetch.
        return kubectl.namespaces.list(getContext.get());
    }

    @Override
    public RowTextFilter<NamespaceRow> filter() {
        // A null or blank query matches every row; otherwise a row matches when its lower-cased
        // name or status contains q, which is used as given and is not lower-cased here.
        return (row, q) -> q == null || q.isBlank()
                || safeLower(row.nameProperty().get()).contains(q)
                || safeLower(row.statusProperty().get()).contains(q);
    }

    @Override
    public List<ColumnSpec<NamespaceRow, ?>> columns(ResourceUiContext context) {
        // Status values render as badges whose tone comes from namespaceStatusTone. The Actions
        // column has no data, so its value factory yields a null wrapper and the cell factory
        // draws the icon buttons.
        return List.of(
                ColumnSpec.text("Name", 240, "-fx-alignment: CENTER;", NamespaceRow::nameProperty),
                ColumnSpec.custom(
                        "Status",
                        120,
                        "-fx-alignment: CENTER;",
                        NamespaceRow::statusProperty,
                        BadgeCellFactories.badge(BadgeCellFactories::namespaceStatusTone)
                ),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", NamespaceRow::ageProperty),
                ColumnSpec.custom(
                        "Actions",
                        120,
                        "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(context)
                )
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {
        return List.of(
                ActionSpec.primary("Create", "fas-plus", event -> {
                    // Create and Apply YAML both pass the editor text to applyYaml and differ only
                    // in file name, echoed command and action label, CREATE versus UPDATE.
                    YamlEditorDialog.open("Create Namespace", "namespace-template.yaml", yaml -> {
                        context.showCommand().accept("kubectl apply -f namespace-template.yaml");
                        applyYaml(yaml, context, "CREATE");
                    });
                }),
                ActionSpec.primary("Apply YAML", "fas-upload", event -> {
                    YamlEditorDialog.open("Apply YAML", "resource.yaml", yaml -> {
                        context.showCommand().accept("kubectl apply -f resource.yaml");
                        applyYaml(yaml, context, "UPDATE");
                    });
                }),
                ActionSpec.primary("Refresh", "fas-sync-alt", event -> {
                    // A cancelled confirmation neither echoes the command nor reloads the table.
                    ConfirmDialog.show("Refresh Namespaces", "Reload namespace list?", ok -> {
                        if (ok) {
                            context.showCommand().accept("kubectl get namespaces");
                            context.refresh().run();
                        }
                    });
                })
        );
    }

    @Override
    public Optional<DetailsPane<NamespaceRow>> detailsPane() {
        // node() returns the same NamespaceDetailsPane field each time, so every selection reuses
        // one pane.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(NamespaceRow row) {
                // A null selection leaves both the pane and the counter unchanged.
                if (row == null) {
                    return;
                }

                // Incrementing before capturing makes this token newer than any earlier loader's.
                // Context and name are captured now, so every later tab load queries this
                // selection's context even if the supplier changes.
                final long token = ++selectionToken;
                final String context = getContext.get();
                final String namespace = row.name();

                detailsPane.clear();
                detailsPane.setNamespace(namespace);
                // These lines are only appended to the Activity tab; none of these commands is run
                // here.
                detailsPane.log("kubectl describe namespace " + namespace);
                detailsPane.log("kubectl get all -n " + namespace);
                detailsPane.log("kubectl top pods -n " + namespace);
                detailsPane.log("kubectl get namespace " + namespace + " -o yaml");

                // Placeholders are set and the load state is reset before the loaders are
                // registered, so each tab starts unloaded with a message in place.
                detailsPane.showOverview("Loading namespace details...");
                detailsPane.showUsage("Open the Usage tab to load namespace resource usage.");
                detailsPane.showYaml("Open the YAML tab to load namespace manifest.");
                detailsPane.resetTabLoadState();

                // The loader fetches, then switches to the JavaFX thread; the token check drops
                // results for a superseded selection. finishTabLoad is called on both the success
                // path and the failure path.
                detailsPane.setTabLoader("overview", () ->
                        kubectl.namespaces.describe(context, namespace)
                                .thenAccept(text -> Platform.runLater(() -> {
                                    if (token != selectionToken) {
                                        return;
                                    }
                                    detailsPane.showOverview(text);
                                    detailsPane.finishTabLoad("overview");
                                }))
                                .exceptionally(ex -> {
                                    Platform.runLater(() -> {
                                        if (token != selectionToken) {
                                            return;
                                        }
                                        detailsPane.showOverview("Failed to load namespace details.");
                                        detailsPane.finishTabLoad("overview");
                                    });
                                    // Returning null completes the chain normally once the failure
                                    // text is queued.
                                    return null;
                                })
                );

                // Same pattern as the overview loader, using namespaces.usage and the Usage area.
                detailsPane.setTabLoader("usage", () ->
                        kubectl.namespaces.usage(context, namespace)
                                .thenAccept(text -> Platform.runLater(() -> {
                                    if (token != selectionToken) {
                                        return;
                                    }
                                    detailsPane.showUsage(text);
                                    detailsPane.finishTabLoad("usage");
                                }))
                                .exceptionally(ex -> {
                                    Platform.runLater(() -> {
                                        if (token != selectionToken) {
                                            return;
                                        }
                                        detailsPane.showUsage("Failed to load namespace usage.");
                                        detailsPane.finishTabLoad("usage");
                                    });
                                    return null;
                                })
                );

                detailsPane.setTabLoader("yaml", () ->
                        kubectl.namespaces.yaml(context, namespace)
                                .thenAccept(text -> Platform.runLater(() -> {
                                    if (token != selectionToken) {
                                        return;
                                    }
                                    detailsPane.showYaml(text);
                                    detailsPane.finishTabLoad("yaml");
                                }))
                                .exceptionally(ex -> {
                                    Platform.runLater(() -> {
                                        if (token != selectionToken) {
                                            return;
                                        }
                                        detailsPane.showYaml("Failed to load namespace YAML.");
                                        detailsPane.finishTabLoad("yaml");
                                    });
                                    return null;
                                })
                );

                // Activity is marked loaded because its text comes from the log calls above, not
                // from a loader.
                detailsPane.setTabLoaded("activity", true);
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Bumping the counter without a new selection invalidates every pending loader
                // callback, so none can refill the cleared pane.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<NamespaceRow, Object>, TableCell<NamespaceRow, Object>> actionsCell(ResourceUiContext context) {
        // Built once per column and shared by every cell the factory creates; each spec binds an
        // icon and strings to a handler taking the context and the row.
        var actions = List.of(
                new IconActionSpec("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new IconActionSpec("fas-trash-alt", "Delete", "action-delete", this::delete)
        );
        return column -> new IconActionsCell<>(actions, context.showCommand(), context.refresh());
    }

    /**
     * Used by the row editor, where an edited manifest is always applied with the UPDATE action.
     */
    private void applyYaml(String yaml, ResourceUiContext context) {
        applyYaml(yaml, context, "UPDATE");
    }

    private void applyYaml(String yaml, ResourceUiContext context, String action) {
        // Null or blank YAML is rejected with a toast before any kubectl call.
        if (yaml == null || yaml.isBlank()) {
            Toast.show("YAML content cannot be empty!");
            return;
        }
        kubectl.apply.apply(getContext.get(), yaml, action)
                .thenAccept(exit -> Platform.runLater(() -> {
                    // Exit code 0 reloads the table; any other code is shown, e.g. exit 1 gives
                    // "Failed to apply YAML (exit 1)" and the table is left as it was.
                    if (exit == 0) {
                        Toast.show("YAML applied successfully!");
                        context.refresh().run();
                    } else {
                        Toast.show("Failed to apply YAML (exit " + exit + ")");
                    }
                }))
                .exceptionally(ex -> {
                    // A future that fails instead of yielding a code gets a generic toast;
                    // returning null ends the chain without rethrowing.
                    Platform.runLater(() -> Toast.show("Failed to apply YAML."));
                    return null;
                });
    }

    private void openYamlEditor(ResourceUiContext context, NamespaceRow row) {
        // The context is read once, so the echoed command and the fetch target the same context.
        String ctx = getContext.get();
        context.showCommand().accept("kubectl get namespace " + row.name() + " -o yaml --context " + ctx);

        // The editor opens only after the current manifest arrives and is prefilled with it;
        // saving goes through the two-argument applyYaml.
        kubectl.namespaces.yaml(ctx, row.name())
                .thenAccept(yaml -> Platform.runLater(() ->
                        YamlEditorDialog.open(
                                "Edit Namespace",
                                row.name() + ".yaml",
                                updatedYaml -> applyYaml(updatedYaml, context),
                                yaml
                        )
                ))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load namespace YAML."));
                    return null;
                });
    }

    private void delete(ResourceUiContext context, NamespaceRow row) {
        // The system-namespace check runs before confirmation, so these names never reach the
        // dialog or kubectl.
        if (isSystemNamespace(row.name())) {
            Toast.show("System namespaces cannot be deleted.");
            return;
        }

        ConfirmDialog.show("Delete Namespace", "Delete namespace '" + row.name() + "'?", ok -> {
            if (!ok) {
                return;
            }

            // The context is read after the user confirms, not when the delete icon was clicked.
            String ctx = getContext.get();
            context.showCommand().accept("kubectl delete namespace " + row.name() + " --context " + ctx);

            kubectl.namespaces.delete(ctx, row.name())
                    .thenAccept(exit -> Platform.runLater(() -> {
                        // Success refreshes the table with no toast; a non-zero exit code is
                        // reported with its value.
                        if (exit == 0) {
                            context.refresh().run();
                        } else {
                            Toast.show("Delete failed (exit " + exit + ")");
                        }
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> Toast.show("Delete failed."));
                        return null;
                    });
        });
    }

    /**
     * Exact, case-sensitive match against four built-in Kubernetes namespaces; any other name,
     * including null, returns false.
     */
    private boolean isSystemNamespace(String namespace) {
        return "default".equals(namespace)
                || "kube-system".equals(namespace)
                || "kube-public".equals(namespace)
                || "kube-node-lease".equals(namespace);
    }
}
