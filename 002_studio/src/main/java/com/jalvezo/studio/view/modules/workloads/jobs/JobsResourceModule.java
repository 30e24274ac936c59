/*
 * Supplies the Jobs module for a generic list view. Rows come from kubectl.jobs.list for the
 * current context and effective namespace, are filtered on name, namespace and status, and are
 * shown in seven columns, the last holding per-row View YAML and Delete buttons. Selecting a row
 * fills one shared details pane at once with overview text and the matching kubectl commands,
 * while the Health and YAML tabs load only through registered loaders. A selectionToken counter,
 * raised on every selection and clear, lets late async results see that the user has moved on and
 * drop themselves; every pane update from a future goes through Platform.runLater.
 */
package com.jalvezo.studio.view.modules.workloads.jobs;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.jobs.JobRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;
import com.jalvezo.studio.view.modules.workloads.common.AbstractNamespacedWorkloadModule;
import com.jalvezo.studio.view.modules.workloads.common.WorkloadActionSpec;
import com.jalvezo.studio.view.modules.workloads.common.WorkloadActionsCell;
import com.jalvezo.studio.view.modules.workloads.common.WorkloadCellFactories;
import com.jalvezo.studio.view.modules.workloads.common.WorkloadDetailsPane;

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

public final class JobsResourceModule extends AbstractNamespacedWorkloadModule<JobRow> {

    /**
     * A single pane instance is reused for every selected row, so each selection must clear it
     * first and async writes must be guarded by selectionToken.
     */
    private final WorkloadDetailsPane detailsPane = new WorkloadDetailsPane();
    /**
     * Incremented by onSelected and clear. Loaders remember the value they started with and write
     * to the pane only if it is unchanged, and the check runs inside Platform.runLater on the
     * JavaFX thread.
     */
    private long selectionToken;

    public JobsResourceModule(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace) {
        super(kubectl, log, getContext, getNamespace);
    }

    @Override
    public String title() {
        return "Workloads — Jobs";
    }

    @Override
    public CompletableFuture<List<JobRow>> fetch() {
        // The context supplier is read on every fetch, so a context switch takes effect on the
        // next refresh.
        return kubectl.jobs.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<JobRow> filter() {
        // A null or blank filter keeps every row. Otherwise a row is kept if its lowercased name,
        // namespace or status contains the filter text. The filter itself is not lowercased here,
        // so matching ignores case only when the caller passes it in lowercase.
        return (row, filter) -> filter == null || filter.isBlank()
                || safeLower(row.nameProperty().get()).contains(filter)
                || safeLower(row.namespaceProperty().get()).contains(filter)
                || safeLower(row.statusProperty().get()).contains(filter);
    }

    @Override
    public List<ColumnSpec<JobRow, ?>> columns(ResourceUiContext context) {
        // The Actions column binds an empty ReadOnlyObjectWrapper because its cell draws buttons
        // from actionsCell rather than showing a value. Completions and Status use badge cells
        // whose tone is chosen from the cell text by ratioTone and jobStatusTone.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", JobRow::namespaceProperty),
                ColumnSpec.text("Name", 240, "-fx-alignment: CENTER;", JobRow::nameProperty),
                ColumnSpec.custom("Completions", 110, "-fx-alignment: CENTER;", JobRow::completionsProperty, WorkloadCellFactories.badge(WorkloadCellFactories::ratioTone)),
                ColumnSpec.custom("Status", 120, "-fx-alignment: CENTER;", JobRow::statusProperty, WorkloadCellFactories.badge(WorkloadCellFactories::jobStatusTone)),
                ColumnSpec.text("Image", 280, "-fx-alignment: CENTER;", JobRow::imageProperty),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", JobRow::ageProperty),
                ColumnSpec.custom("Actions", 140, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(), actionsCell(context))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {
        return standardHeaderActions("Create Job", "job-template.yaml", "kubectl get jobs", context);
    }

    @Override
    public Optional<DetailsPane<JobRow>> detailsPane() {
        // Each call creates a new DetailsPane adapter, but all of them wrap the same detailsPane
        // node and share selectionToken.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(JobRow row) {
                // The pre-increment gives this selection a fresh token; the YAML loader below
                // compares against it.
                long token = ++selectionToken;
                // Cleared first so fields from the previous row never show alongside this one.
                detailsPane.clear();
                detailsPane.setResourceName("Job — " + row.namespace() + "/" + row.name());
                detailsPane.showOverview("""
                        Namespace: %s
                        Name: %s
                        Completions: %s
                        Status: %s
                        Image: %s
                        Age: %s
                        """.formatted(
                        row.namespaceProperty().get(),
                        row.nameProperty().get(),
                        row.completionsProperty().get(),
                        row.statusProperty().get(),
                        row.imageProperty().get(),
                        row.ageProperty().get()));
                // Health is a placeholder until its tab loader runs.
                detailsPane.showHealth("Open the Health tab to load Job pod status.");
                // These two log lines are the commands matching the YAML and Health tab loads.
                detailsPane.log("kubectl get job " + row.name() + " -n " + row.namespace() + " -o yaml");
                detailsPane.log("kubectl get pods -n " + row.namespace() + " -l job-name=" + row.name());
                detailsPane.resetTabLoadState();
                // Overview and Activity were filled synchronously above, so they are marked loaded
                // after the reset; only Health and YAML get loaders.
                detailsPane.setTabLoaded("overview", true);
                detailsPane.setTabLoaded("activity", true);
                // loadHealthTab reads selectionToken when the loader runs, not the token captured
                // above.
                detailsPane.setTabLoader("health", () -> loadHealthTab(row));
                detailsPane.showYaml("Open the YAML tab to load Job manifest.");
                // The context is read when the tab is opened, not when the row was selected.
                detailsPane.setTabLoader("yaml", () ->
                        kubectl.jobs.yaml(getContext.get(), row.namespace(), row.name())
                                .thenAccept(yaml -> Platform.runLater(() -> {
                                    // A newer selection or a clear has changed the token, so this
                                    // YAML belongs to an old row and is dropped.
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
                                        detailsPane.showYaml("Failed to load Job YAML.");
                                        detailsPane.finishTabLoad("yaml");
                                    });
                                    // The null completes the Void future normally, so the failure
                                    // does not propagate further.
                                    return null;
                                }));
            }

            @Override
            public void clear() {
                // Raising the token makes any in-flight Health or YAML result discard itself.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<JobRow, Object>, TableCell<JobRow, Object>> actionsCell(ResourceUiContext context) {
        // The action list is built once per column, and every cell the callback creates shares it.
        var actions = java.util.List.of(
                new WorkloadActionSpec("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new WorkloadActionSpec("fas-trash-alt", "Delete", "action-delete", this::delete)
        );
        return col -> new WorkloadActionsCell<>(actions, context.showCommand(), context.refresh());
    }

    /**
     * Echoes the equivalent kubectl command, fetches the manifest, then opens the editor on the
     * JavaFX thread; saving hands the edited text to applyYaml with the same context.
     */
    private void openYamlEditor(ResourceUiContext context, JobRow row) {
        // Read once so the echoed command and the fetch use the same context.
        String kubeContext = getContext.get();
        context.showCommand().accept("kubectl get job " + row.name() + " -n " + row.namespace() + " -o yaml --context " + kubeContext);
        kubectl.jobs.yaml(kubeContext, row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open(
                        "Edit Job",
                        row.name() + ".yaml",
                        edited -> applyYaml(edited, context),
                        yaml
                )))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load Job YAML."));
                    return null;
                });
    }

    /**
     * Runs only after confirmation. Exit code 0 refreshes the table, a non-zero code is shown in a
     * toast, and an exceptional completion shows a generic toast.
     */
    private void delete(ResourceUiContext context, JobRow row) {
        ConfirmDialog.show(
                "Delete Job",
                "Delete Job '" + row.name() + "'?",
                confirmed -> {
                    if (!confirmed) {
                        return;
                    }
                    // The context is read after the user confirms, so it reflects the context at
                    // that moment.
                    String kubeContext = getContext.get();
                    context.showCommand().accept("kubectl delete job/" + row.name() + " -n " + row.namespace() + " --context " + kubeContext);
                    kubectl.jobs.delete(kubeContext, row.namespace(), row.name())
                            .thenAccept(exitCode -> Platform.runLater(() -> {
                                if (exitCode == 0) {
                                    context.refresh().run();
                                } else {
                                    Toast.show("Delete failed (exit " + exitCode + ")");
                                }
                            }))
                            .exceptionally(ex -> {
                                Platform.runLater(() -> Toast.show("Delete failed."));
                                return null;
                            });
                }
        );
    }

    private void loadHealthTab(JobRow row) {
        // Captured when the tab loads; if the selection changes before the pod list returns, the
        // result is dropped.
        long requestToken = selectionToken;
        String kubeContext = getContext.get();
        // Pods are found by the job-name label, the same selector shown in the activity log.
        String selector = "job-name=" + row.name();
        kubectl.pods.listBySelector(kubeContext, row.namespace(), selector)
                .thenAccept(pods -> Platform.runLater(() -> {
                    if (requestToken != selectionToken) {
                        return;
                    }
                    detailsPane.showHealth(buildHealthSummary(row, selector, pods));
                    detailsPane.finishTabLoad("health");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (requestToken != selectionToken) {
                            return;
                        }
                        detailsPane.showHealth("Failed to load Job health.");
                        detailsPane.finishTabLoad("health");
                    });
                    return null;
                });
    }

    /**
     * Tallies pod phases and restarts and lists each pod. Example: statuses Running, Completed and
     * CrashLoopBackOff with restarts "2", "0" and "x" give Running 1, Succeeded 1, Other 1 and
     * Total Restarts 2, because "x" fails to parse and is skipped.
     */
    private String buildHealthSummary(JobRow row, String selector, java.util.List<PodRow> pods) {
        int running = 0;
        int pending = 0;
        int failed = 0;
        int succeeded = 0;
        int other = 0;
        int restarts = 0;
        StringBuilder details = new StringBuilder();
        for (PodRow pod : pods) {
            // A null status becomes an empty string, which the switch counts as Other; switching
            // on a null String would throw.
            String status = pod.statusProperty().get() == null ? "" : pod.statusProperty().get();
            switch (status) {
                case "Running" -> running++;
                case "Pending" -> pending++;
                case "Failed" -> failed++;
                // Both Succeeded and Completed count toward the succeeded total.
                case "Succeeded", "Completed" -> succeeded++;
                default -> other++;
            }
            // A null or non-numeric restart value throws and is skipped, so it adds nothing to the
            // total.
            try {
                restarts += Integer.parseInt(pod.restartsProperty().get().trim());
            } catch (Exception ignored) {
            }
            // The raw status is printed here, so a null status shows as "null" even though it
            // counted as Other.
            details.append("- ").append(pod.nameProperty().get())
                    .append(" | Status: ").append(pod.statusProperty().get())
                    .append(" | Ready: ").append(pod.readyProperty().get())
                    .append(" | Restarts: ").append(pod.restartsProperty().get())
                    .append(System.lineSeparator());
        }
        // With no pods a placeholder line is shown; otherwise trim drops the trailing line
        // separator.
        return """
                Job: %s
                Namespace: %s
                Status: %s
                Completions: %s
                Selector: %s

                Pod Summary
                - Total Pods: %s
                - Running: %s
                - Pending: %s
                - Failed: %s
                - Succeeded: %s
                - Other: %s
                - Total Restarts: %s

                Backing Pods
                %s
                """.formatted(
                row.nameProperty().get(),
                row.namespaceProperty().get(),
                row.statusProperty().get(),
                row.completionsProperty().get(),
                selector,
                pods.size(),
                running,
                pending,
                failed,
                succeeded,
                other,
                restarts,
                pods.isEmpty() ? "- No backing pods found." : details.toString().trim());
    }
}
