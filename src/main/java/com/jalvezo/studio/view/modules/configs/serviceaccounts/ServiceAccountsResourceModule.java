/*
 * Lists Kubernetes ServiceAccounts through the kubectl facade for the current context and
 * namespace, filters them by text, and renders them as table columns with badge cells and per-row
 * icon actions. Selecting a row fills a shared details pane and registers lazy loaders for its
 * Overview and YAML tabs. Those loaders call describe and yaml asynchronously and hand results to
 * the FX thread through Platform.runLater. Each result is dropped if a newer selection or clear()
 * has bumped selectionToken in the meantime. The row actions open the manifest in an editor whose
 * save goes through applyYaml, save it to a chosen file, or delete the account after confirmation.
 * Viewing and deleting first echo a kubectl command line via ui.showCommand.
 */
package com.jalvezo.studio.view.modules.configs.serviceaccounts;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.configs.serviceaccounts.ServiceAccountRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.AbstractNamespacedYamlModule;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.IconActionSpec;
import com.jalvezo.studio.view.modules.common.IconActionsCell;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;

import java.io.File;
import java.nio.file.Files;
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
import javafx.stage.FileChooser;
import javafx.util.Callback;

public final class ServiceAccountsResourceModule extends AbstractNamespacedYamlModule<ServiceAccountRow> {

    /**
     * One pane instance serves every selection; onSelected clears and refills it rather than
     * creating a new node.
     */
    private final ServiceAccountDetailsPane detailsPane = new ServiceAccountDetailsPane();
    // Bumped on every selection change so late async results for an earlier row are ignored.
    private long selectionToken = 0L;

    /**
     * Context and namespace are suppliers, so every fetch and action reads the current selection
     * at call time instead of a value fixed at construction.
     */
    public ServiceAccountsResourceModule(
            KubectlFacade kubectl,
            Consumer<String> log,
            Supplier<String> getContext,
            Supplier<String> getNamespace
    ) {
        super(kubectl, log, getContext, getNamespace);
    }

    @Override
    public String title() {
        return "Config — ServiceAccounts";
    }

    @Override
    public CompletableFuture<List<ServiceAccountRow>> fetch() {
        // The context is read per call, so a refresh after switching context lists the new
        // cluster; the namespace comes from the base helper and may be null.
        return kubectl.serviceAccounts.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<ServiceAccountRow> filter() {
        // A null or blank term matches every row; otherwise name and namespace are lowercased
        // through safeLower and searched for the term as passed, e.g. "kube" matches namespace
        // "kube-system".
        return (row, term) -> term == null || term.isBlank()
                || safeLower(row.nameProperty().get()).contains(term)
                || safeLower(row.namespaceProperty().get()).contains(term);
    }

    @Override
    public List<ColumnSpec<ServiceAccountRow, ?>> columns(ResourceUiContext ui) {
        // The Actions column has a constant null value because its cells draw buttons from the row
        // itself; Automount tone uses yesNoTone with false as the second argument.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", ServiceAccountRow::namespaceProperty),
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", ServiceAccountRow::nameProperty),
                ColumnSpec.custom(
                        "Secrets",
                        100,
                        "-fx-alignment: CENTER;",
                        ServiceAccountRow::secretsProperty,
                        BadgeCellFactories.badge(BadgeCellFactories::countTone)
                ),
                ColumnSpec.custom(
                        "Automount",
                        120,
                        "-fx-alignment: CENTER;",
                        ServiceAccountRow::automountProperty,
                        BadgeCellFactories.badge(value -> BadgeCellFactories.yesNoTone(value, false))
                ),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", ServiceAccountRow::ageProperty),
                ColumnSpec.custom("Actions", 160, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null), actionsCell(ui))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        // The base helper builds the standard buttons from this label, template resource name and
        // displayed command.
        return standardHeaderActions(
                "Create ServiceAccount",
                "serviceaccount-template.yaml",
                "kubectl get serviceaccounts",
                ui
        );
    }

    @Override
    public Optional<DetailsPane<ServiceAccountRow>> detailsPane() {
        // Each call returns a new adapter, but all adapters share the same detailsPane node and
        // the same selectionToken field.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(ServiceAccountRow row) {
                // A null selection leaves the pane unchanged; deselection is handled by clear().
                if (row == null) {
                    return;
                }
                // The token is captured before any loader is registered; every callback below
                // compares it with the field to detect a newer selection.
                long token = ++selectionToken;
                detailsPane.clear();
                detailsPane.setServiceAccount(row.namespace() + "/" + row.name());
                detailsPane.log("kubectl describe serviceaccount " + row.name() + " -n " + row.namespace());
                detailsPane.log("kubectl get serviceaccount " + row.name() + " -n " + row.namespace() + " -o yaml");
                detailsPane.showOverview("Loading ServiceAccount details...");
                detailsPane.showYaml("Open the YAML tab to load ServiceAccount manifest.");
                // Load state is reset before new loaders are set, so tabs already loaded for the
                // previous row load again for this one.
                detailsPane.resetTabLoadState();

                // The loader is only registered here; on failure it shows a fixed message, still
                // calls finishTabLoad so the tab leaves its loading state, and returns null so the
                // future completes normally.
                detailsPane.setTabLoader("overview", () -> kubectl.serviceAccounts.describe(getContext.get(), row.namespace(), row.name())
                        .thenAccept(text -> Platform.runLater(() -> {
                            // Example: row A is selected (token 1), then row B (token 2) before
                            // A's describe returns; A's callback sees 1 != 2 and discards its
                            // text.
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
                                detailsPane.showOverview("Failed to load ServiceAccount details.");
                                detailsPane.finishTabLoad("overview");
                            });
                            return null;
                        }));

                // Same pattern as the overview loader, fetching the manifest with -o yaml
                // semantics; placeholder text stays until this loader runs.
                detailsPane.setTabLoader("yaml", () -> kubectl.serviceAccounts.yaml(getContext.get(), row.namespace(), row.name())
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
                                detailsPane.showYaml("Failed to load ServiceAccount YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));
                // Activity needs no loader because its content is the log lines written above.
                detailsPane.setTabLoaded("activity", true);
                // Activation happens last, after both loaders are registered.
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Bumping the token makes in-flight callbacks from the last selection discard
                // their results instead of refilling the cleared pane.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    /**
     * One action list is shared by all cells; the factory builds a new IconActionsCell for each
     * cell, and each action receives the ui context and the clicked row.
     */
    private Callback<TableColumn<ServiceAccountRow, Object>, TableCell<ServiceAccountRow, Object>> actionsCell(ResourceUiContext ui) {
        List<IconActionSpec<ServiceAccountRow>> actions = List.of(
                new IconActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new IconActionSpec<>("fas-download", "Download YAML", this::downloadYaml),
                new IconActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
        );
        return column -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void openYamlEditor(ResourceUiContext ui, ServiceAccountRow row) {
        // The context is read once so the displayed command and the actual call use the same value
        // even if the selection changes meanwhile.
        String context = getContext.get();
        ui.showCommand().accept("kubectl get serviceaccount " + row.name() + " -n " + row.namespace() + " -o yaml --context " + context);
        // The editor opens on the FX thread with the fetched text; its save callback passes the
        // edited YAML to applyYaml together with ui.
        kubectl.serviceAccounts.yaml(context, row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open(
                        "Edit ServiceAccount",
                        row.name() + ".yaml",
                        updated -> applyYaml(updated, ui),
                        yaml
                )))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load ServiceAccount YAML."));
                    return null;
                });
    }

    private void delete(ResourceUiContext ui, ServiceAccountRow row) {
        // Nothing runs until the dialog reports true; a cancel returns immediately.
        ConfirmDialog.show("Delete ServiceAccount", "Delete ServiceAccount '" + row.name() + "'?", ok -> {
            if (!ok) {
                return;
            }
            String context = getContext.get();
            ui.showCommand().accept("kubectl delete serviceaccount/" + row.name() + " -n " + row.namespace() + " --context " + context);
            kubectl.serviceAccounts.delete(context, row.namespace(), row.name())
                    .thenAccept(code -> Platform.runLater(() -> {
                        // Exit code 0 refreshes the table; any other code is shown, e.g. "Delete
                        // failed (exit 1)", while an exceptional future gives a message without a
                        // code.
                        if (code == 0) {
                            Toast.show("ServiceAccount deleted");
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

    private void downloadYaml(ResourceUiContext ui, ServiceAccountRow row) {
        // The manifest is fetched first, then the save dialog runs on the FX thread because
        // FileChooser must be shown there.
        kubectl.serviceAccounts.yaml(getContext.get(), row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> saveYaml(row.name() + ".yaml", yaml)))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load ServiceAccount YAML."));
                    return null;
                });
    }

    /**
     * The default name is the row name plus ".yaml", e.g. "default.yaml"; a null file means the
     * dialog was cancelled.
     */
    private void saveYaml(String defaultName, String content) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save ServiceAccount YAML");
        chooser.setInitialFileName(defaultName);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"));
        File file = chooser.showSaveDialog(null);
        if (file == null) {
            return;
        }
        try {
            // Files.writeString writes UTF-8 and replaces an existing file; any exception is
            // reported in the toast with its message.
            Files.writeString(file.toPath(), content);
            Toast.show("YAML saved to " + file.getName());
        } catch (Exception ex) {
            Toast.show("Failed to save file: " + ex.getMessage());
        }
    }
}
