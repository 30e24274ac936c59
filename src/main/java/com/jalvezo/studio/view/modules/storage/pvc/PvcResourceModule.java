/*
 * Drives the PersistentVolumeClaim list screen. fetch loads rows through PvcService for the
 * current context and namespace, filter and columns shape the table, and the row and header
 * actions open YAML editors, a delete confirmation or the details pane. Selecting a row fetches
 * YAML and describe output in parallel and pushes both into one shared PvcDetailsPane, which calls
 * back here to resize a claim or apply edited YAML. Every asynchronous result is moved onto the
 * JavaFX thread with Platform.runLater before it touches the UI.
 */
package com.jalvezo.studio.view.modules.storage.pvc;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.storage.model.PvcRow;
import com.jalvezo.studio.modules.storage.service.PvcService;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.BaseResourceModule;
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

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * PersistentVolumeClaims module built on {@link BaseResourceModule}.
 * Supports full YAML editing, claim capacity resizing, and details/summary viewing.
 */
public final class PvcResourceModule extends BaseResourceModule<PvcRow> {

    private final PvcService pvcService;
    private final Consumer<String> log;
    private final PvcDetailsPane detailsPane = new PvcDetailsPane();
    /**
     * Incremented on every selection change. A details load applies its result only if the token
     * it captured still matches, so a slow response for an earlier row cannot overwrite a later
     * one.
     */
    private long selectionToken = 0;
    /**
     * Captured by columns(). Until the table has been built it is null, and the details-pane
     * callbacks then show their toast but skip the refresh.
     */
    private ResourceUiContext currentUi;

    public PvcResourceModule(KubectlFacade kubectl,
                             Consumer<String> log,
                             Supplier<String> getContext,
                             Supplier<String> getNamespace) {
        // Builds the default service from the facade's client and delegates to the full
        // constructor.
        this(kubectl, log, getContext, getNamespace, new PvcService(kubectl.client));
    }

    /**
     * Takes the service explicitly and wires the details pane's resize and apply callbacks. Both
     * callbacks read getContext when the action fires, not at construction.
     */
    public PvcResourceModule(KubectlFacade kubectl,
                             Consumer<String> log,
                             Supplier<String> getContext,
                             Supplier<String> getNamespace,
                             PvcService pvcService) {
        super(kubectl, getContext, getNamespace);
        this.log = log;
        this.pvcService = pvcService;

        // Link details callbacks
        detailsPane.setOnResizeClaim((row, newCap) -> {
            // patchCapacity yields a boolean. False is reported as a possible lack of expansion
            // support and leaves the table unrefreshed.
            pvcService.patchCapacity(getContext.get(), row.getNamespace(), row.getName(), newCap).thenAccept(success -> {
                // The future may complete on a background thread, so the toast and refresh are
                // posted to the FX thread.
                javafx.application.Platform.runLater(() -> {
                    if (success) {
                        Toast.show("PVC " + row.getName() + " resized to " + newCap);
                        if (currentUi != null) {
                            currentUi.refresh().run();
                        }
                    } else {
                        Toast.show("Failed to resize PVC. Check storage class expansion support.");
                    }
                });
            });
        });

        detailsPane.setOnApplyYaml(yaml -> {
            // Applies the edited manifest to whichever context is current at the moment of
            // applying.
            kubectl.apply.apply(getContext.get(), yaml).thenAccept(res -> {
                javafx.application.Platform.runLater(() -> {
                    if (res != 0) {
                        Toast.show("Failed to apply YAML (exit " + res + ")");
                        return;
                    }
                    Toast.show("PersistentVolumeClaim updated successfully.");
                    if (currentUi != null) {
                        currentUi.refresh().run();
                    }
                });
            }).exceptionally(ex -> {
                // An apply that throws ends up here, and its message is shown on the FX thread;
                // returning null completes the chain normally.
                javafx.application.Platform.runLater(() -> Toast.show("Error applying YAML: " + ex.getMessage()));
                return null;
            });
        });
    }

    @Override
    public String title() {
        return "Storage — PersistentVolumeClaims";
    }

    @Override
    public String subtitle() {
        return namespaceSubtitle();
    }

    @Override
    public CompletableFuture<List<PvcRow>> fetch() {
        // Both suppliers are read on every call, so each reload follows the currently selected
        // context and namespace.
        return pvcService.list(getContext.get(), getNamespace.get());
    }

    @Override
    public RowTextFilter<PvcRow> filter() {
        // A null or blank term matches every row. Otherwise the term must occur in the lowercased
        // name, namespace, volume or storage class. Only the row side is lowercased, so the term
        // must already be lowercase: "data" matches a claim named "Data-01", but "Data" would not.
        return (row, termLower) -> termLower == null || termLower.isBlank()
                || row.getName().toLowerCase().contains(termLower)
                || row.getNamespace().toLowerCase().contains(termLower)
                || row.getVolume().toLowerCase().contains(termLower)
                || row.getStorageClass().toLowerCase().contains(termLower);
    }

    @Override
    public List<ColumnSpec<PvcRow, ?>> columns(ResourceUiContext ui) {
        // Stored so the constructor's details-pane callbacks can refresh the same table later.
        this.currentUi = ui;
        // The Actions column has no value of its own; it supplies a constant null wrapper and lets
        // the icon cell factory draw the buttons.
        return List.of(
                ColumnSpec.text("Namespace", 110, "-fx-alignment: CENTER;", PvcRow::namespaceProperty),
                ColumnSpec.text("Name", 190, "-fx-alignment: CENTER_LEFT;", PvcRow::nameProperty),
                ColumnSpec.custom("Status", 100, "-fx-alignment: CENTER;", PvcRow::statusProperty,
                        BadgeCellFactories.badge(this::statusTone)),
                ColumnSpec.text("Volume", 180, "-fx-alignment: CENTER;", PvcRow::volumeProperty),
                ColumnSpec.text("Capacity", 85, "-fx-alignment: CENTER;", PvcRow::capacityProperty),
                ColumnSpec.text("Access Modes", 105, "-fx-alignment: CENTER;", PvcRow::accessModesProperty),
                ColumnSpec.text("StorageClass", 130, "-fx-alignment: CENTER;", PvcRow::storageClassProperty),
                ColumnSpec.text("Age", 80, "-fx-alignment: CENTER;", PvcRow::ageProperty),
                ColumnSpec.custom("Actions", 130, "-fx-alignment: CENTER;",
                        row -> new javafx.beans.property.ReadOnlyObjectWrapper<>(null),
                        actionsCell(ui))
        );
    }

    /**
     * Maps a status to a badge tone by substring, checked in order. "Bound" becomes "bound" and
     * gives "good", "Terminating" matches "terminat" and gives "bad", and null or an unknown text
     * gives "neutral".
     */
    private String statusTone(String status) {
        if (status == null) return "neutral";
        String s = status.toLowerCase(java.util.Locale.ROOT);
        if (s.contains("bound")) return "good";
        if (s.contains("pending")) return "warn";
        if (s.contains("lost") || s.contains("terminat")) return "bad";
        return "neutral";
    }

    private Callback<TableColumn<PvcRow, Object>, TableCell<PvcRow, Object>> actionsCell(ResourceUiContext ui) {
        // One action list is shared by every cell the factory creates.
        List<IconActionSpec<PvcRow>> actions = List.of(
                new IconActionSpec<>("fas-edit", "Edit YAML", "action-view", (ctx, row) -> openYamlEditor(row, ctx)),
                new IconActionSpec<>("fas-expand-arrows-alt", "Resize", "action-exec", (ctx, row) -> {
                    // Loads the row into the details pane with no YAML or describe text attached.
                    detailsPane.setPvc(row, null, null);
                }),
                new IconActionSpec<>("fas-trash-alt", "Delete", "icon-danger", (ctx, row) -> confirmDelete(row, ctx))
        );
        // Each cell also receives the UI's command display and refresh hooks.
        return column -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void openYamlEditor(PvcRow row, ResourceUiContext ui) {
        // The current YAML is fetched first, and the editor opens on the FX thread only once it
        // has arrived.
        pvcService.yaml(getContext.get(), row.getNamespace(), row.getName()).thenAccept(yaml -> {
            javafx.application.Platform.runLater(() -> YamlEditorDialog.open(
                    "Edit PVC — " + row.getName(),
                    row.getName() + ".yaml",
                    updatedYaml -> kubectl.apply.apply(getContext.get(), updatedYaml).thenAccept(code ->
                            javafx.application.Platform.runLater(() -> {
                                if (code != 0) {
                                    Toast.show("Failed to apply YAML (exit " + code + ")");
                                    return;
                                }
                                Toast.show("PVC " + row.getName() + " updated.");
                                // Refreshes through the ui passed to this action rather than
                                // through currentUi.
                                ui.refresh().run();
                            })
                    ).exceptionally(ex -> {
                        javafx.application.Platform.runLater(() -> Toast.show("Error applying YAML: " + ex.getMessage()));
                        return null;
                    }),
                    yaml));
        });
    }

    private void confirmDelete(PvcRow row, ResourceUiContext ui) {
        ConfirmDialog.show("Delete PersistentVolumeClaim",
                "Are you sure you want to delete claim '" + row.getName() + "' in namespace '" + row.getNamespace() + "'?",
                confirmed -> {
                    // Only an explicit TRUE proceeds; false or null, such as a dismissed dialog,
                    // does nothing.
                    if (Boolean.TRUE.equals(confirmed)) {
                        pvcService.delete(getContext.get(), row.getNamespace(), row.getName()).thenAccept(code -> {
                            javafx.application.Platform.runLater(() -> {
                                // The delete result is an exit code where 0 means success. Any
                                // other code shows a failure toast and skips the refresh.
                                if (code == 0) {
                                    Toast.show("PVC " + row.getName() + " deleted.");
                                    ui.refresh().run();
                                } else {
                                    Toast.show("Failed to delete PVC: " + row.getName());
                                }
                            });
                        });
                    }
                });
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        // The single header button opens an empty-named editor prefilled with DEFAULT_PVC_YAML and
        // applies whatever the user saves.
        return List.of(ActionSpec.primary("Create PVC", "fas-plus", e ->
                YamlEditorDialog.open("Create PersistentVolumeClaim", "pvc.yaml",
                        yaml -> kubectl.apply.apply(getContext.get(), yaml).thenAccept(code ->
                                javafx.application.Platform.runLater(() -> {
                                    if (code != 0) {
                                        Toast.show("Failed to apply YAML (exit " + code + ")");
                                        return;
                                    }
                                    Toast.show("PersistentVolumeClaim created.");
                                    ui.refresh().run();
                                })).exceptionally(ex -> {
                                    javafx.application.Platform.runLater(() -> Toast.show("Error applying YAML: " + ex.getMessage()));
                                    return null;
                                }),
                        DEFAULT_PVC_YAML)));
    }

    @Override
    public Optional<DetailsPane<PvcRow>> detailsPane() {
        // Each call returns a new wrapper, but every wrapper exposes the same shared detailsPane
        // node.
        return Optional.of(new DetailsPane<PvcRow>() {
            @Override
            public javafx.scene.Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(PvcRow row) {
                // The token is bumped before the null check, so clearing the selection also
                // invalidates loads still in flight.
                long token = ++selectionToken;
                if (row == null) {
                    detailsPane.setPvc(null, null, null);
                    return;
                }

                CompletableFuture<String> yamlF = pvcService.yaml(getContext.get(), row.getNamespace(), row.getName());
                CompletableFuture<String> descF = pvcService.describe(getContext.get(), row.getNamespace(), row.getName());

                // YAML and describe are requested concurrently. If either fails, allOf fails,
                // thenRun is skipped, and the pane keeps its previous content.
                CompletableFuture.allOf(yamlF, descF).thenRun(() -> {
                    // For example, selecting claim A takes token 1 and then claim B takes token 2.
                    // When A's results arrive, selectionToken is 2, so they are discarded.
                    // allOf has already completed both futures, so getNow returns their real
                    // values; the "" default is not reached here.
                    String y = yamlF.getNow("");
                    String d = descF.getNow("");
                    javafx.application.Platform.runLater(() -> {
                        if (token != selectionToken) return;
                        detailsPane.setPvc(row, y, d);
                    });
                });
            }
        });
    }

    /**
     * Exposes the same pane instance that the callbacks and selection handler update.
     */
    public PvcDetailsPane getDetailsPane() {
        return detailsPane;
    }

    /**
     * Starter manifest for Create PVC: a 5Gi ReadWriteOnce claim named my-pvc in default.
     */
    private static final String DEFAULT_PVC_YAML =
            """
                    apiVersion: v1
                    kind: PersistentVolumeClaim
                    metadata:
                      name: my-pvc
                      namespace: default
                    spec:
                      accessModes:
                        - ReadWriteOnce
                      resources:
                        requests:
                          storage: 5Gi
                    """;
}
