/*
 * Lists cluster StorageClasses in a table showing name, default flag, provisioner, reclaim policy,
 * binding mode, expansion flag and age, fetched through the storage class service for the current
 * context. Each row has edit and delete icons, and the header offers creation from a template
 * YAML. Selecting a row loads its YAML and describe output into one shared details pane. Every
 * change goes through kubectl apply or the service's delete and is followed by a table refresh
 * through the ResourceUiContext captured when columns are built, so columns() must run before the
 * details pane's apply handler can refresh anything.
 */
package com.jalvezo.studio.view.modules.storage.sc;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.storage.model.StorageClassRow;
import com.jalvezo.studio.modules.storage.service.StorageClassService;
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

/**
 * Module for managing Cluster-wide StorageClasses.
 */
public final class StorageClassesResourceModule extends AbstractClusterModule<StorageClassRow> {

    /**
     * Set by the second constructor; the first constructor builds one from the facade's client.
     */
    private final StorageClassService storageClassService;
    private final StorageClassDetailsPane detailsPane = new StorageClassDetailsPane();
    /**
     * Incremented on every selection; async detail loads compare their captured value against it,
     * so only the latest selection's results reach the pane.
     */
    private long selectionToken;
    /**
     * Captured in columns(); until then it is null, and a successful apply from the details pane
     * shows its toast without refreshing the table.
     */
    private ResourceUiContext currentUi;

    /**
     * Initial content of the Create dialog, which the user edits before it is applied.
     */
    private static final String DEFAULT_SC_YAML = "apiVersion: storage.k8s.io/v1\n" +
            "kind: StorageClass\n" +
            "metadata:\n" +
            "  name: standard-fast\n" +
            "provisioner: kubernetes.io/no-provisioner\n" +
            "volumeBindingMode: WaitForFirstConsumer\n" +
            "reclaimPolicy: Delete\n" +
            "allowVolumeExpansion: true\n";

    public StorageClassesResourceModule(KubectlFacade kubectl, Consumer<String> log,
                                        Supplier<String> getContext, Supplier<String> getNamespace) {
        this(kubectl, log, getContext, getNamespace, new StorageClassService(kubectl.client));
    }

    public StorageClassesResourceModule(KubectlFacade kubectl, Consumer<String> log,
                                        Supplier<String> getContext, Supplier<String> getNamespace,
                                        StorageClassService storageClassService) {
        super(kubectl, log, getContext, getNamespace);
        this.storageClassService = storageClassService;

        // Apply runs asynchronously; the success path (toast plus refresh), a non-zero exit code
        // and the failure path (toast with the exception message) hop back to the FX thread
        // through runLater.
        this.detailsPane.setOnApplyYaml(yaml ->
                kubectl.apply.apply(getContext.get(), yaml).thenAccept(res -> Platform.runLater(() -> {
                    if (res != 0) {
                        Toast.show("Failed to apply YAML (exit " + res + ")");
                        return;
                    }
                    Toast.show("StorageClass updated successfully.");
                    if (currentUi != null) currentUi.refresh().run();
                })).exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Error applying YAML: " + ex.getMessage()));
                    return null;
                })
        );
    }

    @Override
    public String title() {
        return "Storage — StorageClasses";
    }

    @Override
    public String subtitle() {
        return "Manage cluster storage provisioners and volume expansion";
    }

    @Override
    public CompletableFuture<List<StorageClassRow>> fetch() {
        return storageClassService.list(getContext.get());
    }

    @Override
    public RowTextFilter<StorageClassRow> filter() {
        // A null or blank term matches every row; otherwise the already-lowercased term must be a
        // substring of the lowercased name, provisioner or reclaim policy, so "delete" matches a
        // policy of "Delete".
        return (row, termLower) -> termLower == null || termLower.isBlank()
                || row.getName().toLowerCase().contains(termLower)
                || row.getProvisioner().toLowerCase().contains(termLower)
                || row.getReclaimPolicy().toLowerCase().contains(termLower);
    }

    @Override
    public List<ColumnSpec<StorageClassRow, ?>> columns(ResourceUiContext ui) {
        // Kept so the details pane's apply handler, which is wired in the constructor, can refresh
        // the same table later.
        this.currentUi = ui;
        return List.of(
                ColumnSpec.text("Name", 190, "-fx-alignment: CENTER_LEFT;", StorageClassRow::nameProperty),
                ColumnSpec.custom("Default", 85, "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(row.isDefaultClass() ? "Yes" : "-"),
                        BadgeCellFactories.badge(val -> "Yes".equals(val) ? "good" : "neutral")),
                ColumnSpec.text("Provisioner", 220, "-fx-alignment: CENTER_LEFT;", StorageClassRow::provisionerProperty),
                ColumnSpec.text("Reclaim Policy", 115, "-fx-alignment: CENTER;", StorageClassRow::reclaimPolicyProperty),
                ColumnSpec.text("Binding Mode", 155, "-fx-alignment: CENTER;", StorageClassRow::volumeBindingModeProperty),
                ColumnSpec.custom("Allow Expansion", 120, "-fx-alignment: CENTER;",
                        StorageClassRow::allowVolumeExpansionProperty,
                        BadgeCellFactories.badge(val -> "true".equalsIgnoreCase(val) ? "good" : "neutral")
                ),
                ColumnSpec.text("Age", 80, "-fx-alignment: CENTER;", StorageClassRow::ageProperty),
                // Actions column
                ColumnSpec.custom("Actions", 110, "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(ui))
        );
    }

    private Callback<TableColumn<StorageClassRow, Object>, TableCell<StorageClassRow, Object>> actionsCell(ResourceUiContext ui) {
        List<IconActionSpec<StorageClassRow>> actions = List.of(
                new IconActionSpec<>("fas-edit", "Edit YAML", "action-view", (ctx, row) -> openYamlEditor(row, ctx)),
                new IconActionSpec<>("fas-trash-alt", "Delete", "icon-danger", (ctx, row) -> confirmDelete(row, ctx))
        );
        // Every cell gets its own IconActionsCell, while all cells share the same action list; the
        // handlers receive the context the cell passes in.
        return column -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void openYamlEditor(StorageClassRow row, ResourceUiContext ui) {
        // The current YAML is fetched first and then opened in the editor on the FX thread; saving
        // applies the edited text and refreshes the table.
        storageClassService.yaml(getContext.get(), row.getName()).thenAccept(yaml -> Platform.runLater(() -> {
            YamlEditorDialog.open("Edit StorageClass — " + row.getName(), row.getName() + ".yaml", updatedYaml -> {
                kubectl.apply.apply(getContext.get(), updatedYaml).thenAccept(code -> Platform.runLater(() -> {
                    if (code != 0) {
                        Toast.show("Failed to apply YAML (exit " + code + ")");
                        return;
                    }
                    Toast.show("StorageClass " + row.getName() + " updated.");
                    ui.refresh().run();
                })).exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Error applying YAML: " + ex.getMessage()));
                    return null;
                });
            }, yaml);
        })).exceptionally(ex -> {
            Platform.runLater(() -> Toast.show("Error loading YAML: " + ex.getMessage()));
            return null;
        });
    }

    private void confirmDelete(StorageClassRow row, ResourceUiContext ui) {
        // Only an explicit Boolean.TRUE proceeds, so false or null close the dialog without
        // deleting; an exit code of 0 counts as success.
        ConfirmDialog.show("Delete StorageClass", "Are you sure you want to delete StorageClass '" + row.getName() + "'?", confirmed -> {
            if (Boolean.TRUE.equals(confirmed)) {
                storageClassService.delete(getContext.get(), row.getName()).thenAccept(code -> Platform.runLater(() -> {
                    if (code == 0) {
                        Toast.show("StorageClass " + row.getName() + " deleted.");
                        ui.refresh().run();
                    } else {
                        Toast.show("Failed to delete StorageClass: " + row.getName());
                    }
                }));
            }
        });
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        return List.of(
                ActionSpec.primary("Create Class", "fas-plus", e -> {
                    YamlEditorDialog.open("Create StorageClass", "storageclass.yaml", yaml -> {
                        kubectl.apply.apply(getContext.get(), yaml).thenAccept(code -> Platform.runLater(() -> {
                            if (code != 0) {
                                Toast.show("Failed to apply YAML (exit " + code + ")");
                                return;
                            }
                            Toast.show("StorageClass created.");
                            ui.refresh().run();
                        })).exceptionally(ex -> {
                            Platform.runLater(() -> Toast.show("Error applying YAML: " + ex.getMessage()));
                            return null;
                        });
                    }, DEFAULT_SC_YAML);
                })
        );
    }

    @Override
    public Optional<DetailsPane<StorageClassRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(StorageClassRow row) {
                // The token is taken before the null check, so clearing the selection also
                // invalidates any load still pending for the previous row.
                final long token = ++selectionToken;
                if (row == null) {
                    detailsPane.setStorageClass(null, null, null);
                    return;
                }
                // Both requests start at once and run in parallel.
                final var yamlF = storageClassService.yaml(getContext.get(), row.getName());
                final var descF = storageClassService.describe(getContext.get(), row.getName());
                // If either future fails, allOf completes exceptionally and this step is skipped,
                // so the pane keeps its previous content.
                CompletableFuture.allOf(yamlF, descF).thenRun(() -> {
                    // Both futures are already complete at this point, so getNow returns their
                    // actual results.
                    String yaml = yamlF.getNow("");
                    String desc = descF.getNow("");
                    Platform.runLater(() -> {
                        // A newer selection has happened since this load began, so its results are
                        // dropped.
                        if (token != selectionToken) return;
                        detailsPane.setStorageClass(row, yaml, desc);
                    });
                });
            }
        });
    }

    /**
     * Returns the same instance that the DetailsPane wrapper exposes as its node.
     */
    public StorageClassDetailsPane getDetailsPane() {
        return detailsPane;
    }
}
