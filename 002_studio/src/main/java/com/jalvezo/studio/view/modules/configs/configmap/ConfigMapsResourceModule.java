/*
 * Lists Kubernetes ConfigMaps through the kubectl facade and supplies the table columns, text
 * filter, row actions and lazily loaded details pane that a generic namespaced resource view uses.
 * Each row action fetches the ConfigMap's YAML asynchronously, then moves to the JavaFX thread
 * with Platform.runLater before opening a dialog, editor or file chooser, and shows a toast if the
 * fetch fails. The details pane is one shared instance, and a selection counter drops late results
 * that belong to an earlier row or a cleared pane.
 */
package com.jalvezo.studio.view.modules.configs.configmap;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.configs.configmap.ConfigMapRow;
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

public final class ConfigMapsResourceModule extends AbstractNamespacedYamlModule<ConfigMapRow> {

    /**
     * One pane is reused for every selection; onSelected clears and refills it rather than
     * building a new one.
     */
    private final ConfigMapDetailsPane detailsPane = new ConfigMapDetailsPane();
    /**
     * Bumped by every onSelected and clear; async callbacks compare their captured copy against it
     * inside Platform.runLater and return early once they no longer match.
     */
    private long selectionToken = 0L;

    public ConfigMapsResourceModule(KubectlFacade kubectl, Consumer<String> showCommand, Supplier<String> getContext, Supplier<String> getNamespace) {
        super(kubectl, showCommand, getContext, getNamespace);
    }

    @Override
    public String title() {
        return "Config — ConfigMaps";
    }

    @Override
    public CompletableFuture<List<ConfigMapRow>> fetch() {
        // The context supplier is read on each call, so a context switch takes effect on the next
        // fetch.
        return kubectl.configMaps.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<ConfigMapRow> filter() {
        // Matches every row when the text is null or blank; otherwise the text, as given, must
        // appear in the safeLower form of the name or the namespace.
        return (item, text) -> text == null || text.isBlank()
                || safeLower(item.nameProperty().get()).contains(text)
                || safeLower(item.namespaceProperty().get()).contains(text);
    }

    @Override
    public List<ColumnSpec<ConfigMapRow, ?>> columns(ResourceUiContext uiContext) {
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", ConfigMapRow::namespaceProperty),
                ColumnSpec.text("Name", 240, "-fx-alignment: CENTER;", ConfigMapRow::nameProperty),
                ColumnSpec.custom("Data", 100, "-fx-alignment: CENTER;", ConfigMapRow::dataCountProperty, BadgeCellFactories.badge(BadgeCellFactories::countTone)),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", ConfigMapRow::ageProperty),
                ColumnSpec.custom("Actions", 170, "-fx-alignment: CENTER;", row -> {
                    // The Actions column carries no value; what it shows comes from the cell
                    // factory built by actionsCell.
                    return new ReadOnlyObjectWrapper<>(null);
                }, actionsCell(uiContext))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext uiContext) {
        return standardHeaderActions("Create ConfigMap", "configmap-template.yaml", "kubectl get configmaps", uiContext);
    }

    @Override
    public Optional<DetailsPane<ConfigMapRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(ConfigMapRow row) {
                // A null row leaves the pane as it is; resetting it is left to clear().
                if (row == null) return;
                // Results arriving for an earlier selection are ignored via this token.
                long token = ++selectionToken;
                detailsPane.clear();
                detailsPane.setConfigMap(row.namespace() + "/" + row.name());
                // These log lines record the kubectl commands whose output the overview and YAML
                // tabs display.
                detailsPane.log("kubectl describe configmap " + row.name() + " -n " + row.namespace());
                detailsPane.log("kubectl get configmap " + row.name() + " -n " + row.namespace() + " -o yaml");

                // Placeholder text stays until the matching loader completes; the YAML tab keeps
                // its hint until that tab is opened.
                detailsPane.showOverview("Loading ConfigMap details...");
                detailsPane.showYaml("Open the YAML tab to load ConfigMap manifest.");
                detailsPane.resetTabLoadState();
                // Loaders are registered here, not called; the describe and YAML requests start
                // only when the pane invokes them for their tab.
                detailsPane.setTabLoader("overview", () -> kubectl.configMaps.describe(getContext.get(), row.namespace(), row.name())
                        .thenAccept(text -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.showOverview(text);
                            detailsPane.finishTabLoad("overview");
                        }))
                        .exceptionally(ex -> {
                            // exceptionally returns null so the failure is absorbed, but
                            // finishTabLoad is still called, so the tab's load is recorded as
                            // finished on success and failure alike.
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showOverview("Failed to load ConfigMap details.");
                                detailsPane.finishTabLoad("overview");
                            });
                            return null;
                        }));
                detailsPane.setTabLoader("yaml", () -> kubectl.configMaps.yaml(getContext.get(), row.namespace(), row.name())
                        .thenAccept(text -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.showYaml(text);
                            detailsPane.finishTabLoad("yaml");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showYaml("Failed to load ConfigMap YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));
                // No loader is registered for the activity tab here, so it is marked loaded up
                // front.
                detailsPane.setTabLoaded("activity", true);
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Invalidates any pending describe or YAML result so it cannot repaint the emptied
                // pane.
                selectionToken += 1;
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<ConfigMapRow, Object>, TableCell<ConfigMapRow, Object>> actionsCell(ResourceUiContext uiContext) {
        List<IconActionSpec<ConfigMapRow>> actions = List.of(
                new IconActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new IconActionSpec<>("fas-copy", "Clone", "action-exec", this::cloneConfigMap),
                new IconActionSpec<>("fas-download", "Download YAML", this::downloadYaml),
                new IconActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
        );

        // The same action list is shared by every cell this factory creates.
        return col -> new IconActionsCell<>(actions, uiContext.showCommand(), uiContext.refresh());
    }

    private void openYamlEditor(ResourceUiContext uiContext, ConfigMapRow row) {
        // Read once so the logged command and the fetch use the same context even if it changes
        // while the request is in flight.
        String activeContext = getContext.get();
        uiContext.showCommand().accept("kubectl get configmap " + row.name() + " -n " + row.namespace() + " -o yaml --context " + activeContext);

        // The editor opens on the FX thread with the fetched YAML, and its saved text is passed to
        // the two-argument applyYaml.
        kubectl.configMaps.yaml(activeContext, row.namespace(), row.name()).thenAccept(yaml -> Platform.runLater(() ->
                        YamlEditorDialog.open("Edit ConfigMap", row.name() + ".yaml", edited -> applyYaml(edited, uiContext), yaml)))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load ConfigMap YAML."));
                    return null;
                });
    }

    private void cloneConfigMap(ResourceUiContext uiContext, ConfigMapRow row) {
        kubectl.configMaps.yaml(getContext.get(), row.namespace(), row.name())
                .thenAccept(originalYaml -> Platform.runLater(() -> {
                    InputDialog.open("Clone ConfigMap", "New ConfigMap name:", newName -> {
                        // A null or blank name stops here with a toast, and no editor is opened.
                        if (newName == null || newName.isBlank()) {
                            Toast.show("Name cannot be empty");
                            return;
                        }
                        // Inside the metadata block the lazy group skips indented lines up to the
                        // first line indented by exactly two spaces that starts with name:, and
                        // rewrites only that value; e.g. metadata, then "  labels:", "    name:
                        // x", "  name: app" keeps the four-space label and turns the last line
                        // into "  name: copy". Lines for resourceVersion, uid and
                        // creationTimestamp are blanked anywhere in the text, so the copy carries
                        // none of the source object's server-set fields.
                        String newYaml = originalYaml.replaceFirst("(?m)^(metadata:[ \\t]*\\r?\\n(?:[ \\t].*\\r?\\n)*?)  name:.*$", "$1  name: " + newName.trim())
                                .replaceAll("(?m)^\\s*resourceVersion:.*$", "")
                                .replaceAll("(?m)^\\s*uid:.*$", "")
                                .replaceAll("(?m)^\\s*creationTimestamp:.*$", "");
                        // The clone is shown in the editor for review and applied with the extra
                        // "CREATE" argument, unlike the plain edit path.
                        YamlEditorDialog.open("Clone ConfigMap", newName.trim() + ".yaml", edited ->
                                applyYaml(edited, uiContext, "CREATE"), newYaml);
                    });
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load ConfigMap YAML."));
                    return null;
                });
    }

    private void downloadYaml(ResourceUiContext uiContext, ConfigMapRow row) {
        kubectl.configMaps.yaml(getContext.get(), row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> saveYaml(row.name() + ".yaml", yaml)))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load ConfigMap YAML."));
                    return null;
                });
    }

    private void delete(ResourceUiContext uiContext, ConfigMapRow row) {
        ConfirmDialog.show("Delete ConfigMap", "Delete ConfigMap '" + row.name() + "'?", confirmed -> {
            // Cancelling does nothing: no command is logged and no delete is sent.
            if (!confirmed) return;
            String activeContext = getContext.get();
            uiContext.showCommand().accept("kubectl delete configmap/" + row.name() + " -n " + row.namespace() + " --context " + activeContext);
            kubectl.configMaps.delete(activeContext, row.namespace(), row.name()).thenAccept(exitCode -> Platform.runLater(() -> {
                        // Only exit code 0 counts as success and refreshes the table; e.g. exit 1
                        // shows "Delete failed (exit 1)" and leaves the list unchanged.
                        if (exitCode == 0) {
                            Toast.show("ConfigMap deleted");
                            uiContext.refresh().run();
                            return;
                        }
                        Toast.show("Delete failed (exit " + exitCode + ")");
                    }))
                    .exceptionally(ex -> {
                        // Reached when the future itself fails, not when the command returns a
                        // non-zero exit code.
                        Platform.runLater(() -> Toast.show("Delete failed."));
                        return null;
                    });
        });
    }

    private void saveYaml(String fileName, String yaml) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save ConfigMap YAML");
        chooser.setInitialFileName(fileName);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"));
        // No owner window is passed; a null result means the dialog was cancelled, so nothing is
        // written.
        File out = chooser.showSaveDialog(null);
        if (out == null) return;
        try {
            // Writes the text as UTF-8, creating the file or overwriting an existing one.
            Files.writeString(out.toPath(), yaml);
            Toast.show("YAML saved to " + out.getName());
        } catch (Exception ex) {
            // Any write error is shown in the toast with its message instead of being rethrown.
            Toast.show("Failed to save file: " + ex.getMessage());
        }
    }
}
