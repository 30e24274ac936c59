/*
 * Supplies the Jobs table in the workloads view: fetch lists jobs for the current context and
 * effective namespace, filter matches a search term against name, namespace and status, and the
 * column specs with a per-row actions cell build the table. Selecting a row fills one shared
 * WorkloadDetailsPane with an overview and registers loaders for the health and YAML tabs, which
 * run kubectl queries asynchronously and post their results back on the JavaFX thread. A selection
 * token, bumped on every selection and on clear, lets those callbacks drop results that arrive
 * after the user has moved on. Row actions open the job's YAML in an editor, or confirm and delete
 * the job and then refresh the table.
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
     * A single pane instance is reused for every selection, so each onSelected has to clear it and
     * reset its tab state before filling it, or text from the previous job would remain.
     */
    private final WorkloadDetailsPane detailsPane = new WorkloadDetailsPane();
    // Bumped on every selection change so late async results for an old selection are ignored.
    private long selectionToken;

    public JobsResourceModule(
            KubectlFacade kubectl,
            Consumer<String> log,
            Supplier<String> getContext,
            Supplier<String> getNamespace) {
        super(kubectl, log, getContext, getNamespace);
    }

    @Override
    public String title() {
        return "Workloads — Jobs";
    }

    @Override
    public CompletableFuture<List<JobRow>> fetch() {
        // The context is read at call time, so each fetch follows whatever context the user has
        // currently chosen.
        return kubectl.jobs.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<JobRow> filter() {
        // A null or blank term matches every row; otherwise a row matches when any of the three
        // fields contains the term. Only the row side is lowercased here, so the caller must pass
        // the term already lowercased, e.g. "backup" matches a job named "Nightly-Backup" but
        // "Backup" does not.
        return (row, termLower) ->
                termLower == null || termLower.isBlank()
                        || safeLower(row.nameProperty().get()).contains(termLower)
                        || safeLower(row.namespaceProperty().get()).contains(termLower)
                        || safeLower(row.statusProperty().get()).contains(termLower);
    }

    @Override
    public List<ColumnSpec<JobRow, ?>> columns(ResourceUiContext ui) {
        // Each column is centered; the Actions column has no value of its own, since its value
        // factory returns an empty wrapper and the cell builds its buttons from the row instead.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", JobRow::namespaceProperty),
                ColumnSpec.text("Name", 240, "-fx-alignment: CENTER;", JobRow::nameProperty),
                ColumnSpec.custom("Completions", 110, "-fx-alignment: CENTER;", JobRow::completionsProperty,
                        WorkloadCellFactories.badge(WorkloadCellFactories::ratioTone)),
                ColumnSpec.custom("Status", 120, "-fx-alignment: CENTER;", JobRow::statusProperty,
                        WorkloadCellFactories.badge(WorkloadCellFactories::jobStatusTone)),
                ColumnSpec.text("Image", 280, "-fx-alignment: CENTER;", JobRow::imageProperty),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", JobRow::ageProperty),
                ColumnSpec.custom("Actions", 140, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null), actionsCell(ui)));
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        return standardHeaderActions("Create Job", "job-template.yaml", "kubectl get jobs", ui);
    }

    @Override
    public Optional<DetailsPane<JobRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(JobRow row) {
                // This selection's token is captured so the YAML callbacks below can compare it
                // with the field when they finish and skip the pane if another selection or a
                // clear happened meanwhile.
                long token = ++selectionToken;

                detailsPane.clear();
                detailsPane.setResourceName("Job — " + row.namespace() + "/" + row.name());

                // The overview is built from the row already in the table, so it needs no kubectl
                // call; a null property prints as "null" through formatted.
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
                        row.ageProperty().get()
                ));

                detailsPane.showHealth("Open the Health tab to load Job pod status.");
                detailsPane.log("kubectl get job " + row.name() + " -n " + row.namespace() + " -o yaml");
                detailsPane.log("kubectl get pods -n " + row.namespace() + " -l job-name=" + row.name());

                // Overview and activity were filled synchronously above, so they are marked
                // loaded; health and YAML only get loaders, matching the placeholder text placed
                // in those tabs.
                detailsPane.resetTabLoadState();
                detailsPane.setTabLoaded("overview", true);
                detailsPane.setTabLoaded("activity", true);
                detailsPane.setTabLoader("health", () -> loadHealthTab(row));

                detailsPane.showYaml("Open the YAML tab to load Job manifest.");
                detailsPane.setTabLoader("yaml", () ->
                        kubectl.jobs.yaml(getContext.get(), row.namespace(), row.name())
                                .thenAccept(yaml -> Platform.runLater(() -> {
                                    if (token != selectionToken) {
                                        return;
                                    }
                                    detailsPane.showYaml(yaml);
                                    // finishTabLoad is called on both the success and the failure
                                    // path, so the tab's load completes however the request ends.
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
                                    // exceptionally needs a value for the Void stage; the error
                                    // itself is reported only through the pane text.
                                    return null;
                                }));
            }

            @Override
            public void clear() {
                // Bumping the token here makes any health or YAML result still in flight for the
                // cleared row stale, so it cannot refill the emptied pane.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<JobRow, Object>, TableCell<JobRow, Object>> actionsCell(ResourceUiContext ui) {
        List<WorkloadActionSpec<JobRow>> actions = List.of(
                new WorkloadActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new WorkloadActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
        );
        // The same two-action list is shared by every cell the column creates; each cell also gets
        // the UI's command display and refresh hooks.
        return column -> new WorkloadActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void openYamlEditor(ResourceUiContext ui, JobRow row) {
        // The context is read once so the command shown to the user and the request actually sent
        // use the same value even if the selection changes meanwhile.
        String context = getContext.get();
        ui.showCommand().accept("kubectl get job " + row.name() + " -n " + row.namespace() + " -o yaml --context " + context);
        kubectl.jobs.yaml(context, row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() ->
                        YamlEditorDialog.open(
                                "Edit Job",
                                row.name() + ".yaml",
                                updatedYaml -> {
                                    // Saving in the editor passes the edited text to the inherited
                                    // applyYaml with the same UI context.
                                    applyYaml(updatedYaml, ui);
                                },
                                yaml
                        )))
                .exceptionally(ex -> {
                    // On failure only a toast appears; no editor is opened.
                    Platform.runLater(() -> Toast.show("Failed to load Job YAML."));
                    return null;
                });
    }

    private void delete(ResourceUiContext ui, JobRow row) {
        ConfirmDialog.show(
                "Delete Job",
                "Delete Job '" + row.name() + "'?",
                ok -> {
                    // Cancelling the confirmation sends nothing to kubectl.
                    if (!ok) {
                        return;
                    }
                    String context = getContext.get();
                    ui.showCommand().accept("kubectl delete job/" + row.name() + " -n " + row.namespace() + " --context " + context);
                    kubectl.jobs.delete(context, row.namespace(), row.name())
                            .thenAccept(code -> Platform.runLater(() -> {
                                // Only exit code 0 counts as success and refreshes the table; any
                                // other code is shown, e.g. an exit of 1 gives "Delete failed
                                // (exit 1)".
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

    private void loadHealthTab(JobRow row) {
        // The current token is read, not incremented, because opening a tab is not a new
        // selection; a later selection or clear still makes this result stale.
        long token = selectionToken;
        String context = getContext.get();
        // Kubernetes labels the pods a Job creates with job-name set to the Job's name, so this
        // selector finds the Job's backing pods.
        String selector = "job-name=" + row.name();
        kubectl.pods.listBySelector(context, row.namespace(), selector)
                .thenAccept(pods -> Platform.runLater(() -> {
                    if (token != selectionToken) {
                        return;
                    }
                    detailsPane.showHealth(buildHealthSummary(row, selector, pods));
                    detailsPane.finishTabLoad("health");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (token != selectionToken) {
                            return;
                        }
                        detailsPane.showHealth("Failed to load Job health.");
                        detailsPane.finishTabLoad("health");
                    });
                    return null;
                });
    }

    /**
     * Pods are tallied by status, e.g. three pods in Running, Completed and CrashLoopBackOff give
     * Running 1, Succeeded 1 and Other 1, with Total Pods taken from the list size.
     */
    private String buildHealthSummary(JobRow row, String selector, List<PodRow> pods) {
        int running = 0;
        int pending = 0;
        int failed = 0;
        int succeeded = 0;
        int unknown = 0;
        int restartCount = 0;
        StringBuilder podLines = new StringBuilder();
        for (PodRow pod : pods) {
            String status = pod.statusProperty().get();
            // A null status is mapped to the empty string, because switching on a null String
            // throws NullPointerException; it then counts as Other.
            switch (status == null ? "" : status) {
                case "Running" -> running++;
                case "Pending" -> pending++;
                case "Failed" -> failed++;
                case "Succeeded", "Completed" -> succeeded++;
                default -> unknown++;
            }
            try {
                // The restart text is trimmed before parsing, so "3 " adds 3; a value such as "2
                // (5m ago)" or a null one throws and is skipped, leaving the total too low rather
                // than failing the whole summary.
                restartCount += Integer.parseInt(pod.restartsProperty().get().trim());
            } catch (Exception ignored) {
                // Missing or non-numeric restart counts are skipped.
            }
            podLines.append("- ").append(pod.nameProperty().get())
                    .append(" | Status: ").append(pod.statusProperty().get())
                    .append(" | Ready: ").append(pod.readyProperty().get())
                    .append(" | Restarts: ").append(pod.restartsProperty().get())
                    .append(System.lineSeparator());
        }

        // The collected pod lines are trimmed to drop the final line separator, and an empty pod
        // list shows a placeholder line instead of an empty section.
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
                unknown,
                restartCount,
                pods.isEmpty() ? "- No backing pods found." : podLines.toString().trim()
        );
    }
}
