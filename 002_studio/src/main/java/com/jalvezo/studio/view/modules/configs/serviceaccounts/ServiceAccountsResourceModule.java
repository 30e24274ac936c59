/*
 * Supplies the ServiceAccount table: rows fetched through the kubectl facade for the current
 * context and namespace, a text filter, columns with per-row icon actions, and a shared
 * ServiceAccountDetailsPane for the selected row. On selection, the details pane gets lazy loaders
 * for its overview and YAML tabs. Each async result is applied on the JavaFX thread only if
 * selectionToken still equals the token captured at that selection, so results for an earlier row,
 * or results arriving after clear, are dropped. Row actions run kubectl asynchronously and report
 * back through Toast on the FX thread.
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

public final class ServiceAccountsResourceModule
        extends AbstractNamespacedYamlModule<ServiceAccountRow> {
    /**
     * One pane instance is reused for every selection; the anonymous DetailsPane below hands it
     * out from node().
     */
    private final ServiceAccountDetailsPane detailsPane = new ServiceAccountDetailsPane();

    // Incremented on every selection change so stale async results can be ignored
    private long selectionToken = 0;

    public ServiceAccountsResourceModule(KubectlFacade kubectl,
                                         Consumer<String> showCommand,
                                         Supplier<String> getCurrentContext,
                                         Supplier<String> getNamespaceSelection) {
        super(kubectl, showCommand, getCurrentContext, getNamespaceSelection);
    }

    @Override
    public String title() {
        return "Config — ServiceAccounts";
    }

    @Override
    public CompletableFuture<List<ServiceAccountRow>> fetch() {
        // The context is read on each fetch, so a context switch takes effect on the next refresh.
        return kubectl.serviceAccounts.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<ServiceAccountRow> filter() {
        // A blank or null needle matches every row. Otherwise name and namespace are lowercased
        // via safeLower and tested with contains against the needle as passed. For example, "kube"
        // matches namespace "kube-system".
        return (row, needle) -> needle == null || needle.isBlank()
                || safeLower(row.nameProperty().get()).contains(needle)
                || safeLower(row.namespaceProperty().get()).contains(needle);
    }

    @Override
    public List<ColumnSpec<ServiceAccountRow, ?>> columns(ResourceUiContext ui) {
        // The Actions column binds a constant null value, because its cells draw buttons from
        // actionsCell and never show the row data.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", ServiceAccountRow::namespaceProperty),
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", ServiceAccountRow::nameProperty),
                ColumnSpec.custom("Secrets", 100, "-fx-alignment: CENTER;", ServiceAccountRow::secretsProperty, BadgeCellFactories.badge(BadgeCellFactories::countTone)),
                ColumnSpec.custom("Automount", 120, "-fx-alignment: CENTER;", ServiceAccountRow::automountProperty, BadgeCellFactories.badge(value -> BadgeCellFactories.yesNoTone(value, false))),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", ServiceAccountRow::ageProperty),
                ColumnSpec.custom("Actions", 160, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null), actionsCell(ui))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        // Passes the create-button label, the template file name and the list command text to the
        // shared header actions.
        return standardHeaderActions(
                "Create ServiceAccount",
                "serviceaccount-template.yaml",
                "kubectl get serviceaccounts",
                ui);
    }

    @Override
    public Optional<DetailsPane<ServiceAccountRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(ServiceAccountRow row) {
                // A null row leaves the pane as it is.
                if (row == null) return;

                // Pre-incrementing gives each selection a new value. If row A is selected (token
                // 1) and then row B (token 2), A's describe finishing late sees 1 != 2 and is
                // ignored.
                final long token = ++selectionToken;

                // clear resets the title to plain "ServiceAccount", so the row-specific title has
                // to be set after it.
                detailsPane.clear();
                detailsPane.setServiceAccount(row.namespace() + "/" + row.name());

                detailsPane.log("kubectl describe serviceaccount " + row.name() + " -n " + row.namespace());
                detailsPane.log("kubectl get serviceaccount " + row.name() + " -n " + row.namespace() + " -o yaml");

                // These placeholders overwrite the empty-state text that clear just wrote.
                detailsPane.showOverview("Loading ServiceAccount details...");
                detailsPane.showYaml("Open the YAML tab to load ServiceAccount manifest.");
                detailsPane.resetTabLoadState();

                // The loader is a supplier handed to the pane. It runs describe for the captured
                // row and writes the result on the FX thread.
                detailsPane.setTabLoader("overview", () ->
                        kubectl.serviceAccounts.describe(getContext.get(), row.namespace(), row.name())
                                .thenAccept(s -> Platform.runLater(() -> {
                                    // The field is compared with the value captured at selection;
                                    // a newer selection or a clear has changed it.
                                    if (token != selectionToken) return;

                                    detailsPane.showOverview(s);
                                    detailsPane.finishTabLoad("overview");
                                }))
                                .exceptionally(e -> {
                                    Platform.runLater(() -> {
                                        if (token != selectionToken) return;

                                        // A failure also calls finishTabLoad, the same as a
                                        // success.
                                        detailsPane.showOverview("Failed to load ServiceAccount details.");
                                        detailsPane.finishTabLoad("overview");
                                    });

                                    // Returning null completes the chain normally; the exception
                                    // is not rethrown.
                                    return null;
                                })
                );

                // Same pattern as the overview loader, fetching the manifest with yaml instead of
                // describe.
                detailsPane.setTabLoader("yaml", () ->
                        kubectl.serviceAccounts.yaml(getContext.get(), row.namespace(), row.name())
                                .thenAccept(s -> Platform.runLater(() -> {
                                    if (token != selectionToken) return;

                                    detailsPane.showYaml(s);
                                    detailsPane.finishTabLoad("yaml");
                                }))
                                .exceptionally(e -> {
                                    Platform.runLater(() -> {
                                        if (token != selectionToken) return;

                                        detailsPane.showYaml("Failed to load ServiceAccount YAML.");
                                        detailsPane.finishTabLoad("yaml");
                                    });

                                    return null;
                                })
                );

                // The activity tab gets no loader; its content is the log lines written above, so
                // it is marked loaded.
                detailsPane.setTabLoaded("activity", true);
                // Switches to the overview only after both loaders are registered.
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Bumping the token first means any in-flight load finds a mismatch and leaves the
                // cleared pane alone.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<ServiceAccountRow, Object>, TableCell<ServiceAccountRow, Object>> actionsCell(
            ResourceUiContext ui) {
        // View and Delete pass a style class; Download uses the constructor form without one.
        List<IconActionSpec<ServiceAccountRow>> actions = List.of(
                new IconActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new IconActionSpec<>("fas-download", "Download YAML", this::downloadYaml),
                new IconActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
        );
        // Every call builds a new cell, and all the cells share the same action list.
        return column -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void openYamlEditor(ResourceUiContext ui, ServiceAccountRow row) {
        // The context is read once, so the echoed command and the actual call name the same
        // context.
        final String context = getContext.get();
        ui.showCommand().accept("kubectl get serviceaccount " + row.name() + " -n " + row.namespace() + " -o yaml"
                + " --context " + context);
        kubectl.serviceAccounts.yaml(context, row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open(
                        "Edit ServiceAccount",
                        row.name() + ".yaml",
                        edited -> applyYaml(edited, ui),
                        yaml)))
                .exceptionally(e -> {
                    Platform.runLater(() -> Toast.show("Failed to load ServiceAccount YAML."));
                    return null;
                });
    }

    private void delete(ResourceUiContext ui, ServiceAccountRow row) {
        // Nothing is echoed or run until the user confirms.
        ConfirmDialog.show("Delete ServiceAccount", "Delete ServiceAccount '" + row.name() + "'?", confirmed -> {
            if (!confirmed) return;
            final String context = getContext.get();
            ui.showCommand().accept("kubectl delete serviceaccount/" + row.name() + " -n " + row.namespace()
                    + " --context " + context);
            kubectl.serviceAccounts.delete(context, row.namespace(), row.name())
                    .thenAccept(exitCode -> Platform.runLater(() -> {
                        // Exit code 0 counts as success and reloads the table. Any other code is
                        // shown, e.g. "Delete failed (exit 1)", and the table is left unchanged.
                        if (exitCode == 0) {
                            Toast.show("ServiceAccount deleted");
                            ui.refresh().run();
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

    private void downloadYaml(ResourceUiContext ui, ServiceAccountRow row) {
        // Unlike view and delete, the download does not echo a command.
        kubectl.serviceAccounts.yaml(getContext.get(), row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> saveYaml(row.name() + ".yaml", yaml)))
                .exceptionally(e -> {
                    Platform.runLater(() -> Toast.show("Failed to load ServiceAccount YAML."));
                    return null;
                });
    }

    private void saveYaml(String defaultName, String yaml) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save ServiceAccount YAML");
        chooser.setInitialFileName(defaultName);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"));
        // A null owner means no parent window. A null result means the user cancelled, and nothing
        // is written.
        File file = chooser.showSaveDialog(null);
        if (file == null) return;
        try {
            // Any write error, such as a permission failure, is reported in a toast with its
            // message.
            Files.writeString(file.toPath(), yaml);
            Toast.show("YAML saved to " + file.getName());
        } catch (Exception e) {
            Toast.show("Failed to save file: " + e.getMessage());
        }
    }
}
