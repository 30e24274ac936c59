/*
 * Lists Kubernetes Secrets through the kubectl facade, filters and tabulates them, and wires a
 * details pane and per-row actions to them. fetch uses the current context and effective
 * namespace. The details pane registers lazy per-tab loaders for the selected row. Row actions
 * first load the Secret's YAML asynchronously, then move to the JavaFX thread with
 * Platform.runLater before opening an editor, an input dialog, a confirmation or a file chooser.
 * All selections share one SecretDetailsPane instance and the selectionToken counter.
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
     * A single pane instance serves every selection, so each new selection must clear and reload
     * it rather than build a new one.
     */
    private final SecretDetailsPane detailsPane = new SecretDetailsPane();
    // Bumped on every selection change so that late async results for an older row are ignored.
    private long selectionToken;

    public SecretsResourceModule(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace) {
        super(kubectl, log, getContext, getNamespace);
    }

    @Override
    public String title() {
        return "Config — Secrets";
    }

    @Override
    public CompletableFuture<List<SecretRow>> fetch() {
        return kubectl.secrets.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<SecretRow> filter() {
        // A blank or null term matches every row. Otherwise the term is compared as given against
        // lowercased name, namespace and type, so it is not lowercased here.
        return (row, term) -> term == null || term.isBlank()
                || safeLower(row.nameProperty().get()).contains(term)
                || safeLower(row.namespaceProperty().get()).contains(term)
                || safeLower(row.typeProperty().get()).contains(term);
    }

    @Override
    public List<ColumnSpec<SecretRow, ?>> columns(ResourceUiContext ui) {
        // The Actions column binds a null value; its content comes entirely from the actionsCell
        // factory.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", SecretRow::namespaceProperty),
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", SecretRow::nameProperty),
                ColumnSpec.custom("Type", 210, "-fx-alignment: CENTER;", SecretRow::typeProperty,
                        BadgeCellFactories.badge(BadgeCellFactories::secretTypeTone)),
                ColumnSpec.custom("Data", 100, "-fx-alignment: CENTER;", SecretRow::dataCountProperty,
                        BadgeCellFactories.badge(BadgeCellFactories::countTone)),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", SecretRow::ageProperty),
                ColumnSpec.custom("Actions", 170, "-fx-alignment: CENTER;", x -> new ReadOnlyObjectWrapper<>(null), actionsCell(ui))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        return standardHeaderActions("Create Secret", "secret-template.yaml", "kubectl get secrets", ui);
    }

    @Override
    public Optional<DetailsPane<SecretRow>> detailsPane() {
        // Every call wraps the same detailsPane node and shares selectionToken, so all wrappers
        // see the same selection state.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(SecretRow row) {
                // A null selection returns without clearing, so the pane keeps the previous row's
                // content until clear() is called.
                if (row == null) return;
                // Each async callback below compares this captured token with the current one and
                // drops its result if another selection or clear happened in between. Example:
                // select A (token 1), then B (token 2); A's late describe result sees 1 != 2 and
                // is discarded.
                long token = ++selectionToken;
                detailsPane.clear();
                detailsPane.setSecret(row.namespace() + "/" + row.name());
                detailsPane.log("kubectl describe secret " + row.name() + " -n " + row.namespace());
                detailsPane.log("kubectl get secret " + row.name() + " -n " + row.namespace() + " -o yaml");
                detailsPane.showOverview("Loading Secret details...");
                detailsPane.showYaml("Open the YAML tab to load Secret manifest.");
                // Resetting load state after the placeholders makes every tab fetch again for the
                // new row instead of reusing the previous row's load flags.
                detailsPane.resetTabLoadState();

                // The loader is a supplier, so the describe call runs only when the pane invokes
                // it for the overview tab.
                detailsPane.setTabLoader("overview", () -> kubectl.secrets.describe(getContext.get(), row.namespace(), row.name())
                        .thenAccept(text -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.showOverview(text);
                            detailsPane.finishTabLoad("overview");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showOverview("Failed to load Secret details.");
                                detailsPane.finishTabLoad("overview");
                            });
                            return null;
                        }));

                // The data and yaml loaders fetch the same manifest. Each one marks both tabs
                // finished on success, so loading one tab spares the other a second fetch. On
                // failure only the data tab is marked finished, and the YAML area keeps its
                // placeholder text.
                detailsPane.setTabLoader("data", () -> kubectl.secrets.yaml(getContext.get(), row.namespace(), row.name())
                        .thenAccept(yaml -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.showYaml(yaml);
                            detailsPane.finishTabLoad("data");
                            detailsPane.finishTabLoad("yaml");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.finishTabLoad("data");
                            });
                            return null;
                        }));

                detailsPane.setTabLoader("yaml", () -> kubectl.secrets.yaml(getContext.get(), row.namespace(), row.name())
                        .thenAccept(yaml -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.showYaml(yaml);
                            detailsPane.finishTabLoad("yaml");
                            detailsPane.finishTabLoad("data");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showYaml("Failed to load Secret YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));

                // The activity tab needs no fetch, because its content is the command lines logged
                // above.
                detailsPane.setTabLoaded("activity", true);
                // Activation comes last, after every loader is in place.
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Bumping the token makes any in-flight load from the last selection discard its
                // result.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    /**
     * One action list is built per factory, and every cell the returned callback creates shares
     * it, along with the UI's showCommand and refresh hooks.
     */
    private Callback<TableColumn<SecretRow, Object>, TableCell<SecretRow, Object>> actionsCell(ResourceUiContext ui) {
        List<IconActionSpec<SecretRow>> actions = List.of(
                new IconActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new IconActionSpec<>("fas-copy", "Clone", "action-exec", this::cloneSecret),
                new IconActionSpec<>("fas-download", "Download YAML", this::downloadYaml),
                new IconActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
        );
        return col -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void openYamlEditor(ResourceUiContext ui, SecretRow row) {
        // The context is read once, so the command that is shown and the fetch both target the
        // same context.
        String context = getContext.get();
        ui.showCommand().accept("kubectl get secret " + row.name() + " -n " + row.namespace() + " -o yaml --context " + context);
        // The editor opens on the FX thread only after the YAML arrives. Saved edits go through
        // the two-argument applyYaml.
        kubectl.secrets.yaml(context, row.namespace(), row.name()).thenAccept(yaml -> Platform.runLater(() ->
                        YamlEditorDialog.open("Edit Secret", row.name() + ".yaml", updated -> applyYaml(updated, ui), yaml)))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load Secret YAML."));
                    return null;
                });
    }

    private void cloneSecret(ResourceUiContext ui, SecretRow row) {
        // The name prompt opens only once the source YAML has loaded; a failed fetch shows a toast
        // instead.
        kubectl.secrets.yaml(getContext.get(), row.namespace(), row.name()).thenAccept(yaml -> Platform.runLater(() ->
                InputDialog.open("Clone Secret", "New Secret name:", newName -> {
                    if (newName == null || newName.isBlank()) {
                        Toast.show("Name cannot be empty");
                        return;
                    }
                    // Multiline regexes rewrite the first two-space-indented name line inside the
                    // metadata block. They then blank every resourceVersion, uid and
                    // creationTimestamp line, leaving empty lines. Example: "metadata:\n  name:
                    // db\n  uid: x\n" with input " copy " becomes "metadata:\n  name: copy\n\n".
                    String cloned = yaml.replaceFirst("(?m)^(metadata:[ \\t]*\\R(?:[ \\t]+.*\\R)*?)  name:.*$", "$1  name: " + newName.trim())
                            .replaceAll("(?m)^\\s*resourceVersion:.*$", "")
                            .replaceAll("(?m)^\\s*uid:.*$", "")
                            .replaceAll("(?m)^\\s*creationTimestamp:.*$", "");
                    // The clone is applied with "CREATE", unlike the edit path, and it uses the
                    // trimmed name for the file title.
                    YamlEditorDialog.open("Clone Secret", newName.trim() + ".yaml", updated -> applyYaml(updated, ui, "CREATE"), cloned);
                })))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load Secret YAML."));
                    return null;
                });
    }

    private void downloadYaml(ResourceUiContext ui, SecretRow row) {
        // The file chooser runs on the FX thread after the fetch succeeds; a fetch failure only
        // shows a toast.
        kubectl.secrets.yaml(getContext.get(), row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> saveYaml(row.name() + ".yaml", yaml)))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load Secret YAML."));
                    return null;
                });
    }

    private void delete(ResourceUiContext ui, SecretRow row) {
        // Deletion starts only after the user confirms. The command is shown in secret/name form
        // with the context.
        ConfirmDialog.show("Delete Secret", "Delete Secret '" + row.name() + "'?", ok -> {
            if (!ok) return;
            String context = getContext.get();
            ui.showCommand().accept("kubectl delete secret/" + row.name() + " -n " + row.namespace() + " --context " + context);
            kubectl.secrets.delete(context, row.namespace(), row.name()).thenAccept(code -> Platform.runLater(() -> {
                // Exit code 0 counts as success and refreshes the table. Any other code is
                // reported with its value; an exception gives a generic toast.
                if (code == 0) {
                    Toast.show("Secret deleted");
                    ui.refresh().run();
                } else {
                    Toast.show("Delete failed (exit " + code + ")");
                }
            })).exceptionally(ex -> {
                Platform.runLater(() -> Toast.show("Delete failed."));
                return null;
            });
        });
    }

    private void saveYaml(String defaultName, String content) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Secret YAML");
        chooser.setInitialFileName(defaultName);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"));
        // The dialog has no owner window; a null result means the user cancelled, and nothing is
        // written.
        File file = chooser.showSaveDialog(null);
        if (file == null) return;
        try {
            // Any write failure is turned into a toast carrying the exception message; nothing is
            // rethrown.
            Files.writeString(file.toPath(), content);
            Toast.show("YAML saved to " + file.getName());
        } catch (Exception ex) {
            Toast.show("Failed to save file: " + ex.getMessage());
        }
    }
}
