/*
 * Supplies everything the generic resource list needs for ingresses: the kubectl fetch for the
 * current context and namespace, a text filter, table columns with badge cells and a per-row
 * actions cell, header actions, and a details pane. Selecting a row registers one loader per tab,
 * so describe and YAML calls run only when their tab asks for them. selectionToken makes those
 * loaders drop results that arrive after another row was chosen or the pane was cleared. All
 * future callbacks return to the JavaFX thread through Platform.runLater before they touch UI. The
 * row actions open the manifest in an editor, or delete the ingress after confirmation and refresh
 * the table.
 */
package com.jalvezo.studio.view.modules.networkings.ingress;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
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

public final class IngressResourceModule extends AbstractNamespacedNetworkingModule<IngressRow> {

    /**
     * A single pane instance serves every selection; each detailsPane() call returns a new wrapper
     * around this same node.
     */
    private final IngressDetailsPane detailsPane = new IngressDetailsPane();
    // Incremented on each selection change so results for a stale selection are ignored.
    private long selectionToken;

    public IngressResourceModule(
            KubectlFacade kubectl,
            Consumer<String> appendCommand,
            Supplier<String> getContext,
            Supplier<String> getNamespace
    ) {
        super(kubectl, appendCommand, getContext, getNamespace);
    }

    @Override
    public String title() {
        return "Networking — Ingress";
    }

    @Override
    public CompletableFuture<List<IngressRow>> fetch() {
        // The context is read on every fetch, so a context switch applies to the next refresh.
        return kubectl.ingress.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<IngressRow> filter() {
        // A null or blank term matches every row. Otherwise the term is matched as given against
        // lowercased fields, so matching ignores case only when the caller passes a lowercase
        // term. For example, "web" matches the host "Web.example.com".
        return (row, t) -> t == null
                || t.isBlank()
                || safeLower(row.nameProperty().get()).contains(t)
                || safeLower(row.namespaceProperty().get()).contains(t)
                || safeLower(row.hostsProperty().get()).contains(t)
                || safeLower(row.addressProperty().get()).contains(t)
                || safeLower(row.ingressClassProperty().get()).contains(t);
    }

    @Override
    public List<ColumnSpec<IngressRow, ?>> columns(ResourceUiContext context) {
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", IngressRow::namespaceProperty),
                ColumnSpec.text("Name", 200, "-fx-alignment: CENTER;", IngressRow::nameProperty),
                ColumnSpec.text("Class", 130, "-fx-alignment: CENTER;", IngressRow::ingressClassProperty),
                ColumnSpec.text("Hosts", 260, "-fx-alignment: CENTER;", IngressRow::hostsProperty),
                ColumnSpec.custom("Address", 140, "-fx-alignment: CENTER;", IngressRow::addressProperty,
                        NetworkingCellFactories.badge(NetworkingCellFactories::addressTone)),
                ColumnSpec.custom("TLS", 80, "-fx-alignment: CENTER;", IngressRow::tlsProperty,
                        NetworkingCellFactories.badge(v -> NetworkingCellFactories.yesNoTone(v, true))),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", IngressRow::ageProperty),
                ColumnSpec.custom("Actions", 120, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null), actionsCell(context))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {
        // Passes the create label, the template file name and the command text used for the list.
        return standardHeaderActions(
                "Create Ingress",
                "ingress-template.yaml",
                "kubectl get ingress",
                context
        );
    }

    @Override
    public Optional<DetailsPane<IngressRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(IngressRow row) {
                // A null row changes nothing, so whatever the pane shows stays in place.
                if (row == null) {
                    return;
                }

                // The token is captured for this selection; each loader compares it with the
                // current value before writing to the pane.
                long token = ++selectionToken;
                // The context is captured once, so every tab of this selection queries the same
                // cluster even if the user switches context later.
                String ctx = getContext.get();

                detailsPane.clear();
                detailsPane.setIngress(row.name(), row.namespace());
                // These lines only record the commands in the activity tab; nothing is run here.
                detailsPane.log("kubectl describe ingress " + row.name() + " -n " + row.namespace());
                detailsPane.log("kubectl get ingress " + row.name() + " -n " + row.namespace() + " -o yaml");

                detailsPane.showOverview("Loading ingress details...");
                detailsPane.showRules("Open the Rules tab to inspect resolved ingress rules.");
                detailsPane.showYaml("Open the YAML tab to load ingress manifest.");
                detailsPane.resetTabLoadState();
                // Activity has no loader, so it is marked loaded right away.
                detailsPane.setTabLoaded("activity", true);

                // The overview loader's showOverview call also fills the rules area from the
                // describe text.
                detailsPane.setTabLoader("overview", () ->
                        kubectl.ingress.describe(ctx, row.namespace(), row.name())
                                .thenAccept(details -> Platform.runLater(() -> {
                                    // Results from an earlier selection arrive after the token has
                                    // moved on and are discarded here.
                                    if (token != selectionToken) return;
                                    detailsPane.showOverview(details);
                                    detailsPane.finishTabLoad("overview");
                                }))
                                .exceptionally(ex -> {
                                    Platform.runLater(() -> {
                                        if (token != selectionToken) return;
                                        detailsPane.showOverview("Failed to load ingress details.");
                                        // finishTabLoad runs on the failure path as well as on
                                        // success.
                                        detailsPane.finishTabLoad("overview");
                                    });
                                    // Returning null completes the chain normally once the failure
                                    // has been reported.
                                    return null;
                                })
                );

                // The rules tab makes its own describe call and does not reuse the result fetched
                // for the overview.
                detailsPane.setTabLoader("rules", () ->
                        kubectl.ingress.describe(ctx, row.namespace(), row.name())
                                .thenAccept(details -> Platform.runLater(() -> {
                                    if (token != selectionToken) return;
                                    detailsPane.showRulesFromDescribe(details);
                                    detailsPane.finishTabLoad("rules");
                                }))
                                .exceptionally(ex -> {
                                    Platform.runLater(() -> {
                                        if (token != selectionToken) return;
                                        detailsPane.showRules("Failed to load ingress rules.");
                                        detailsPane.finishTabLoad("rules");
                                    });
                                    return null;
                                })
                );

                detailsPane.setTabLoader("yaml", () ->
                        kubectl.ingress.yaml(ctx, row.namespace(), row.name())
                                .thenAccept(yaml -> Platform.runLater(() -> {
                                    if (token != selectionToken) return;
                                    detailsPane.showYaml(yaml);
                                    detailsPane.finishTabLoad("yaml");
                                }))
                                .exceptionally(ex -> {
                                    Platform.runLater(() -> {
                                        if (token != selectionToken) return;
                                        detailsPane.showYaml("Failed to load ingress YAML.");
                                        detailsPane.finishTabLoad("yaml");
                                    });
                                    return null;
                                })
                );

                // The selection ends on the overview tab, whatever tab was active before.
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Bumping the token makes any request still in flight for the old row discard its
                // result.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<IngressRow, Object>, TableCell<IngressRow, Object>> actionsCell(ResourceUiContext ctx) {
        // Each handler is a method reference taking the UI context and the clicked row.
        var actions = List.of(
                new NetworkingActionSpec("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new NetworkingActionSpec("fas-trash-alt", "Delete", "action-delete", this::delete)
        );

        // Each call of the factory builds a new cell, and all of them share the same action list.
        return col -> new NetworkingActionsCell<>(actions, ctx.showCommand(), ctx.refresh());
    }

    private void openYamlEditor(ResourceUiContext ctx, IngressRow item) {
        // The context is read once, so the command shown and the call made name the same cluster.
        String context = getContext.get();
        ctx.showCommand().accept(
                "kubectl get ingress " + item.name() + " -n " + item.namespace() + " -o yaml --context " + context
        );

        // On success the editor opens with the fetched manifest, and saving passes the edited text
        // to applyYaml; on failure a toast is shown instead.
        kubectl.ingress.yaml(context, item.namespace(), item.name())
                .thenAccept(yaml -> Platform.runLater(() ->
                        YamlEditorDialog.open(
                                "Edit Ingress",
                                item.name() + ".yaml",
                                edited -> applyYaml(edited, ctx),
                                yaml
                        )
                ))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load ingress YAML."));
                    return null;
                });
    }

    private void delete(ResourceUiContext ctx, IngressRow item) {
        ConfirmDialog.show("Delete Ingress", "Delete ingress '" + item.name() + "'?", yes -> {
            // Cancelling the dialog ends here, so no command is shown and nothing is deleted.
            if (!yes) return;
            String context = getContext.get();

            ctx.showCommand().accept(
                    "kubectl delete ingress/" + item.name() + " -n " + item.namespace() + " --context " + context
            );

            kubectl.ingress.delete(context, item.namespace(), item.name())
                    .thenAccept(code -> Platform.runLater(() -> {
                        // Exit code 0 refreshes the table; any other code is reported, for example
                        // exit 1 gives "Delete failed (exit 1)".
                        if (code == 0) {
                            ctx.refresh().run();
                        } else {
                            Toast.show("Delete failed (exit " + code + ")");
                        }
                    }))
                    .exceptionally(ex -> {
                        // An exceptional completion is reported on the JavaFX thread without a
                        // code, since none is available.
                        Platform.runLater(() -> Toast.show("Delete failed."));
                        return null;
                    });
        });
    }
}
