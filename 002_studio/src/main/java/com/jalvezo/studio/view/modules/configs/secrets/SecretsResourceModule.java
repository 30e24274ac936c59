/*
 * Kubernetes Secret list module. fetch asks the kubectl facade for rows in the current context and
 * namespace, filter and columns shape the table, and per-row icons view, clone, download or delete
 * a Secret. Each kubectl call returns a future whose UI work is posted back to the JavaFX thread
 * with Platform.runLater, and failures become toasts or placeholder text. Selecting a row fills
 * one shared SecretDetailsPane through tab loaders guarded by a selection token, so only the
 * newest selection writes to the pane.
 */
package com.jalvezo.studio.view.modules.configs.secrets;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.configs.secrets.SecretRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.InputDialog;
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

public final class SecretsResourceModule extends AbstractNamespacedYamlModule<SecretRow> {

    /**
     * One pane instance serves every selection; the anonymous DetailsPane below hands it out and
     * rewrites it for each row.
     */
    private final SecretDetailsPane detailsPane = new SecretDetailsPane();
    // Bumped on every selection so results of older async loads are ignored.
    private long selectionToken;

    public SecretsResourceModule(
            KubectlFacade facade,
            Consumer<String> outputConsumer,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier
    ) {
        super(facade, outputConsumer, contextSupplier, namespaceSupplier);
    }

    @Override
    public String title() {
        return "Config — Secrets";
    }

    @Override
    public CompletableFuture<List<SecretRow>> fetch() {
        // Context and namespace are read on each call, so a refresh follows whatever is currently
        // selected.
        return kubectl.secrets.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<SecretRow> filter() {
        // A null or blank query keeps every row; otherwise the query is matched as given against
        // the lowercased name, namespace and type, e.g. "tls" matches the type kubernetes.io/tls.
        return (row, query) -> query == null
                || query.isBlank()
                || safeLower(row.nameProperty().get()).contains(query)
                || safeLower(row.namespaceProperty().get()).contains(query)
                || safeLower(row.typeProperty().get()).contains(query);
    }

    @Override
    public List<ColumnSpec<SecretRow, ?>> columns(ResourceUiContext context) {
        // Type and Data cells render as badges whose tone is picked from the value; the Actions
        // column binds a constant null value because its cell draws icons from the row, not from
        // the cell value.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", SecretRow::namespaceProperty),
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", SecretRow::nameProperty),
                ColumnSpec.custom("Type", 210, "-fx-alignment: CENTER;", SecretRow::typeProperty,
                        BadgeCellFactories.badge(BadgeCellFactories::secretTypeTone)),
                ColumnSpec.custom("Data", 100, "-fx-alignment: CENTER;", SecretRow::dataCountProperty,
                        BadgeCellFactories.badge(BadgeCellFactories::countTone)),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", SecretRow::ageProperty),
                ColumnSpec.custom("Actions", 170, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<Object>(null), actionsCell(context))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {
        // Reuses the shared header actions, passing the create label, the template file name and
        // the list command to display.
        return standardHeaderActions("Create Secret", "secret-template.yaml", "kubectl get secrets", context);
    }

    @Override
    public Optional<DetailsPane<SecretRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(SecretRow row) {
                if (row == null) {
                    return;
                }

                // A fresh token is taken before anything else so late results from an earlier row
                // compare unequal and are dropped: select A (token 1), then B (token 2), and A's
                // describe arriving afterwards sees 1 != 2 and returns.
                long requestToken = ++selectionToken;
                detailsPane.clear();
                detailsPane.setSecret(row.namespace() + "/" + row.name());
                // These lines only record the commands in the activity tab; the actual calls go
                // through the facade in the loaders below.
                detailsPane.log("kubectl describe secret " + row.name() + " -n " + row.namespace());
                detailsPane.log("kubectl get secret " + row.name() + " -n " + row.namespace() + " -o yaml");
                detailsPane.showOverview("Loading Secret details...");
                detailsPane.showYaml("Open the YAML tab to load Secret manifest.");
                detailsPane.resetTabLoadState();

                // Registering the supplier starts no kubectl call; describe runs only when the
                // loader is invoked, and its result is applied on the JavaFX thread after the
                // token check.
                detailsPane.setTabLoader("overview", () -> kubectl.secrets.describe(getContext.get(), row.namespace(), row.name())
                        .thenAccept(text -> Platform.runLater(() -> {
                            if (requestToken != selectionToken) {
                                return;
                            }
                            detailsPane.showOverview(text);
                            // Both the success and the failure path call finishTabLoad for this
                            // tab, so either outcome ends the load.
                            detailsPane.finishTabLoad("overview");
                        }))
                        .exceptionally(e -> {
                            Platform.runLater(() -> {
                                if (requestToken != selectionToken) {
                                    return;
                                }
                                detailsPane.showOverview("Failed to load Secret details.");
                                detailsPane.finishTabLoad("overview");
                            });
                            // Returning null turns the failure into a normal completion of the
                            // Void future, so nothing is rethrown to whoever invoked the loader.
                            return null;
                        }));

                // Same pattern as the overview loader, but fetching the manifest YAML and writing
                // to the YAML tab.
                detailsPane.setTabLoader("yaml", () -> kubectl.secrets.yaml(getContext.get(), row.namespace(), row.name())
                        .thenAccept(yaml -> Platform.runLater(() -> {
                            if (requestToken != selectionToken) {
                                return;
                            }
                            detailsPane.showYaml(yaml);
                            detailsPane.finishTabLoad("yaml");
                        }))
                        .exceptionally(e -> {
                            Platform.runLater(() -> {
                                if (requestToken != selectionToken) {
                                    return;
                                }
                                detailsPane.showYaml("Failed to load Secret YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));

                // The activity tab has no loader because its text comes from the log calls above,
                // so it is marked loaded directly.
                detailsPane.setTabLoaded("activity", true);
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Bumping the token makes every in-flight load for the previous row discard its
                // result.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<SecretRow, Object>, TableCell<SecretRow, Object>> actionsCell(ResourceUiContext context) {
        List<IconActionSpec<SecretRow>> actions = List.of(
                new IconActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new IconActionSpec<>("fas-copy", "Clone", "action-exec", this::cloneSecret),
                new IconActionSpec<>("fas-download", "Download YAML", this::downloadYaml),
                new IconActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
        );

        // Every cell built by this factory shares one action list plus the context's command
        // display and refresh callbacks.
        return column -> new IconActionsCell<>(actions, context.showCommand(), context.refresh());
    }

    private void openYamlEditor(ResourceUiContext context, SecretRow row) {
        // Read once so the shown command and the fetch use the same context even if it changes
        // meanwhile.
        String kubeContext = getContext.get();
        context.showCommand().accept("kubectl get secret " + row.name() + " -n " + row.namespace() + " -o yaml --context " + kubeContext);

        // The editor opens with the fetched YAML, and saved text goes to applyYaml with this
        // context.
        kubectl.secrets.yaml(kubeContext, row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open("Edit Secret", row.name() + ".yaml", edited -> applyYaml(edited, context), yaml)))
                .exceptionally(e -> {
                    Platform.runLater(() -> Toast.show("Failed to load Secret YAML."));
                    return null;
                });
    }

    private void cloneSecret(ResourceUiContext context, SecretRow row) {
        // The source manifest is fetched first; the name prompt opens only after it arrives, and a
        // failed fetch shows a toast instead.
        kubectl.secrets.yaml(getContext.get(), row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> InputDialog.open("Clone Secret", "New Secret name:", newName -> {
                    // A null or blank name stops the clone before any YAML is built.
                    if (newName == null || newName.isBlank()) {
                        Toast.show("Name cannot be empty");
                        return;
                    }

                    // The first regex changes only a two-space "  name:" line inside the metadata
                    // block, skipping other indented lines lazily, e.g. "metadata:\n  labels:
                    // ...\n  name: db" becomes "  name: copy" for input " copy". The next three
                    // remove the resourceVersion, uid and creationTimestamp lines.
                    String clonedYaml = yaml
                            .replaceFirst("(?m)^(metadata:\\r?\\n(?:  .*\\r?\\n)*?)  name:.*$", "$1  name: " + newName.trim())
                            .replaceAll("(?m)^\\s*resourceVersion:.*$", "")
                            .replaceAll("(?m)^\\s*uid:.*$", "")
                            .replaceAll("(?m)^\\s*creationTimestamp:.*$", "");

                    // Unlike the edit path, applyYaml gets the extra "CREATE" argument here.
                    YamlEditorDialog.open("Clone Secret", newName.trim() + ".yaml", edited -> applyYaml(edited, context, "CREATE"), clonedYaml);
                })))
                .exceptionally(e -> {
                    Platform.runLater(() -> Toast.show("Failed to load Secret YAML."));
                    return null;
                });
    }

    private void downloadYaml(ResourceUiContext context, SecretRow row) {
        // The save dialog opens on the JavaFX thread only after the YAML arrives; a failed fetch
        // shows a toast and no dialog.
        kubectl.secrets.yaml(getContext.get(), row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> saveYaml(row.name() + ".yaml", yaml)))
                .exceptionally(e -> {
                    Platform.runLater(() -> Toast.show("Failed to load Secret YAML."));
                    return null;
                });
    }

    private void delete(ResourceUiContext context, SecretRow row) {
        // Nothing runs until the user confirms; a false answer returns before any command is shown
        // or run.
        ConfirmDialog.show("Delete Secret", "Delete Secret '" + row.name() + "'?", confirmed -> {
            if (!confirmed) {
                return;
            }

            String kubeContext = getContext.get();
            context.showCommand().accept("kubectl delete secret/" + row.name() + " -n " + row.namespace() + " --context " + kubeContext);
            kubectl.secrets.delete(kubeContext, row.namespace(), row.name())
                    .thenAccept(exitCode -> Platform.runLater(() -> {
                        // Only exit code 0 counts as success and refreshes the table; any other
                        // code is shown in the toast, e.g. "Delete failed (exit 1)", and the list
                        // is left as it is.
                        if (exitCode == 0) {
                            Toast.show("Secret deleted");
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

    private void saveYaml(String fileName, String yaml) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Secret YAML");
        chooser.setInitialFileName(fileName);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"));
        // With a null owner the dialog is not tied to a window; a null result means the user
        // cancelled, so nothing is written.
        File file = chooser.showSaveDialog(null);
        if (file == null) {
            return;
        }

        try {
            // writeString writes UTF-8 and replaces an existing file; any exception is reported in
            // a toast with its message rather than propagated.
            Files.writeString(file.toPath(), yaml);
            Toast.show("YAML saved to " + file.getName());
        } catch (Exception e) {
            Toast.show("Failed to save file: " + e.getMessage());
        }
    }
}
