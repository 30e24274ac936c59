/*
 * Backs the Ingress screen: it lists ingresses through the kubectl facade, filters rows by text,
 * and defines the table columns, the per-row View YAML and Delete actions, and a details pane
 * whose tabs load lazily. columns and headerActions both store the UI context they receive, and
 * the details pane's Edit YAML button later reads it together with the selected row. Each
 * selection or clear bumps a shared token. Async describe and YAML callbacks then post their UI
 * updates with Platform.runLater and drop them if the token has moved on, so a slow reply never
 * overwrites a newer selection.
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
     * One pane instance is reused for every selection; the DetailsPane wrapper below always
     * returns this same node and refills it on each selection.
     */
    private final IngressDetailsPane detailsPane = new IngressDetailsPane();
    /**
     * Generation counter raised by onSelected and clear; loaders capture its value and compare
     * inside Platform.runLater, so results for an earlier selection are discarded.
     */
    private long selectionToken;
    /**
     * Set by columns and headerActions; stays null until one of them has run, and while null the
     * Edit YAML button does nothing.
     */
    private ResourceUiContext cachedUi;
    /**
     * Row behind the details pane, read when Edit YAML is clicked; reset to null by clear.
     */
    private IngressRow selectedRow;

    public IngressResourceModule(
            KubectlFacade kubectl,
            Consumer<String> log,
            Supplier<String> getContext,
            Supplier<String> getNamespace) {
        super(kubectl, log, getContext, getNamespace);

        // Fields are read when the button is clicked, not when this constructor runs, so the
        // editor always opens for the row selected at that moment.
        detailsPane.setOnEditYaml(() -> {
            if (selectedRow != null && cachedUi != null) {
                openYamlEditor(cachedUi, selectedRow);
            }
        });
    }

    @Override
    public String title() {
        return "Networking — Ingress";
    }

    @Override
    public CompletableFuture<List<IngressRow>> fetch() {
        // The namespace comes from the base class and may be null.
        return kubectl.ingress.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<IngressRow> filter() {
        // A null or blank term matches every row; otherwise a row matches when the term is a
        // substring of any of five lower-cased fields, e.g. "prod" matches hosts
        // "api.prod.example.com".
        return (row, termLower) -> termLower == null
                || termLower.isBlank()
                || safeLower(row.nameProperty().get()).contains(termLower)
                || safeLower(row.namespaceProperty().get()).contains(termLower)
                || safeLower(row.hostsProperty().get()).contains(termLower)
                || safeLower(row.addressProperty().get()).contains(termLower)
                || safeLower(row.ingressClassProperty().get()).contains(termLower);
    }

    @Override
    public List<ColumnSpec<IngressRow, ?>> columns(ResourceUiContext ui) {
        // Cached so the details pane's Edit YAML button can reach the same UI context later.
        this.cachedUi = ui;
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", IngressRow::namespaceProperty),
                ColumnSpec.text("Name", 200, "-fx-alignment: CENTER;", IngressRow::nameProperty),
                ColumnSpec.text("Class", 130, "-fx-alignment: CENTER;", IngressRow::ingressClassProperty),
                ColumnSpec.text("Hosts", 260, "-fx-alignment: CENTER;", IngressRow::hostsProperty),
                ColumnSpec.custom("Address", 140, "-fx-alignment: CENTER;", IngressRow::addressProperty,
                        NetworkingCellFactories.badge(NetworkingCellFactories::addressTone)),
                ColumnSpec.custom("TLS", 80, "-fx-alignment: CENTER;", IngressRow::tlsProperty,
                        NetworkingCellFactories.badge(value -> NetworkingCellFactories.yesNoTone(value, true))),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", IngressRow::ageProperty),
                ColumnSpec.custom("Actions", 120, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(ui)));
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        this.cachedUi = ui;
        return standardHeaderActions("Create Ingress", "ingress-template.yaml", "kubectl get ingress", ui);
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
                if (row == null) {
                    return;
                }

                selectedRow = row;
                // Captured per selection; every async callback below compares against it before
                // touching the pane.
                long token = ++selectionToken;
                // The context is read once here, so loaders use the cluster context active at
                // selection time even if the user switches before opening a tab.
                String context = getContext.get();

                detailsPane.clear();
                detailsPane.setIngress(
                        row.name(),
                        row.namespace(),
                        row.ingressClassProperty().get(),
                        row.hostsProperty().get(),
                        row.addressProperty().get(),
                        row.tlsProperty().get());
                detailsPane.log("kubectl describe ingress " + row.name() + " -n " + row.namespace());
                detailsPane.log("kubectl get ingress " + row.name() + " -n " + row.namespace() + " -o yaml");

                // Load flags are reset so the new row's tabs load again on first open; activity
                // gets no loader and is marked loaded at once.
                detailsPane.resetTabLoadState();
                detailsPane.setTabLoaded("activity", true);

                // -------- Overview loader: describe ingress, parse TLS/Rules/Routes --------
                detailsPane.setTabLoader("overview", () -> kubectl.ingress.describe(context, row.namespace(), row.name())
                        .thenAccept(text -> {
                            // Parsing runs in the completion callback and only the pane updates
                            // are posted to the FX thread; the row's TLS column counts as true
                            // only when it equals "Yes" ignoring case.
                            IngressRouteParser.IngressParsedInfo parsed = IngressRouteParser.parseDescribe(
                                    text,
                                    row.hostsProperty().get(),
                                    "Yes".equalsIgnoreCase(row.tlsProperty().get()));
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.setRoutes(parsed.routes());
                                detailsPane.setTlsCertificates(parsed.tlsCertificates());
                                detailsPane.showRawRules(parsed.rawRulesText());
                                detailsPane.finishTabLoad("overview");
                            });
                        })
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                Toast.show("Failed to load ingress details.");
                                detailsPane.finishTabLoad("overview");
                            });
                            return null;
                        }));

                // -------- Rules loader --------
                detailsPane.setTabLoader("rules", () -> kubectl.ingress.describe(context, row.namespace(), row.name())
                        .thenAccept(text -> {
                            IngressRouteParser.IngressParsedInfo parsed = IngressRouteParser.parseDescribe(
                                    text,
                                    row.hostsProperty().get(),
                                    "Yes".equalsIgnoreCase(row.tlsProperty().get()));
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showRawRules(parsed.rawRulesText());
                                detailsPane.finishTabLoad("rules");
                            });
                        })
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showRawRules("Failed to load ingress rules.");
                                detailsPane.finishTabLoad("rules");
                            });
                            return null;
                        }));

                // -------- YAML loader --------
                detailsPane.showYaml("Open the YAML tab to load ingress manifest.");
                detailsPane.setTabLoader("yaml", () -> kubectl.ingress.yaml(context, row.namespace(), row.name())
                        .thenAccept(yaml -> Platform.runLater(() -> {
                            if (token != selectionToken) {
                                return;
                            }
                            detailsPane.showYaml(yaml);
                            detailsPane.finishTabLoad("yaml");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showYaml("Failed to load ingress YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));

                // clear() selected overview before these loaders existed; activating it runs its loader.
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Bumping the token makes any callback still in flight for the old row return
                // without effect.
                selectionToken++;
                selectedRow = null;
                detailsPane.clear();
            }
        });
    }

    // ---- Actions ----

    private Callback<TableColumn<IngressRow, Object>, TableCell<IngressRow, Object>> actionsCell(
            ResourceUiContext ui) {
        // Built once per call and shared by every cell the returned factory creates.
        List<NetworkingActionSpec<IngressRow>> actions = List.of(
                new NetworkingActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new NetworkingActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete));
        return column -> new NetworkingActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void openYamlEditor(ResourceUiContext ui, IngressRow row) {
        String context = getContext.get();
        // The equivalent kubectl command is shown to the user before the fetch starts.
        ui.showCommand()
                .accept("kubectl get ingress " + row.name() + " -n " + row.namespace() + " -o yaml --context "
                        + context);
        kubectl.ingress.yaml(context, row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open(
                        "Edit Ingress",
                        row.name() + ".yaml",
                        updatedYaml -> applyYaml(updatedYaml, ui),
                        yaml)))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load ingress YAML."));
                    return null;
                });
    }

    private void delete(ResourceUiContext ui, IngressRow row) {
        // Nothing runs unless the user confirms; the command is shown and the deletion started
        // only inside this callback.
        ConfirmDialog.show("Delete Ingress", "Delete ingress '" + row.name() + "'?", ok -> {
            if (!ok) {
                return;
            }
            String context = getContext.get();
            ui.showCommand()
                    .accept("kubectl delete ingress/" + row.name() + " -n " + row.namespace() + " --context " + context);
            kubectl.ingress.delete(context, row.namespace(), row.name())
                    .thenAccept(code -> Platform.runLater(() -> {
                        // Exit code 0 refreshes the table; any other code is shown in a toast, and
                        // an exception gives a generic message instead.
                        if (code == 0) {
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
}
