/*
 * Defines the CronJob table module on top of AbstractNamespacedWorkloadModule. fetch lists rows
 * through the kubectl facade, filter matches on name, namespace and schedule, and columns lays out
 * the table with badge cells and a column of action buttons. Selecting a row fills a shared
 * WorkloadDetailsPane right away from the row's fields and registers loaders for the Health and
 * YAML tabs. selectionToken goes up on each selection and clear, so YAML results from an earlier
 * selection are thrown away. Each row action shows the matching kubectl command through
 * ui.showCommand and runs the facade call asynchronously. It returns to the FX thread with
 * Platform.runLater before touching the UI, refreshing on exit code 0 and showing a Toast
 * otherwise.
 */
package com.jalvezo.studio.view.modules.workloads.cronjobs;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.cronjobs.CronJobRow;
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
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public final class CronJobsResourceModule extends AbstractNamespacedWorkloadModule<CronJobRow> {

    /**
     * One pane instance serves every selection; each DetailsPane wrapper returned by detailsPane()
     * exposes this same node.
     */
    private final WorkloadDetailsPane detailsPane = new WorkloadDetailsPane();
    /**
     * Counter that marks the current selection. YAML callbacks compare their captured value
     * against it inside Platform.runLater, so the check runs on the FX thread.
     */
    private long selectionToken;

    public CronJobsResourceModule(KubectlFacade kubectl,
                                  Consumer<String> appendCommand,
                                  Supplier<String> getContext,
                                  Supplier<String> getNamespace) {
        super(kubectl, appendCommand, getContext, getNamespace);
    }

    @Override
    public String title() {
        return "Workloads \u2014 CronJobs";
    }

    @Override
    public CompletableFuture<List<CronJobRow>> fetch() {
        return kubectl.cronJobs.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<CronJobRow> filter() {
        // Row fields are lowercased through safeLower but the needle is used as given, so it must
        // arrive lowercase to match; a null or blank needle matches every row.
        return (row, needle) -> needle == null
                || needle.isBlank()
                || safeLower(row.nameProperty().get()).contains(needle)
                || safeLower(row.namespaceProperty().get()).contains(needle)
                || safeLower(row.scheduleProperty().get()).contains(needle);
    }

    @Override
    public List<ColumnSpec<CronJobRow, ?>> columns(ResourceUiContext ui) {
        // Suspend uses yesNoTone with goodWhenYes false, so a suspended CronJob shows warn and an
        // active one good. Active shows accent for any non-zero count. The Actions column's value
        // is always null because its cell draws buttons instead of a value.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", CronJobRow::namespaceProperty),
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", CronJobRow::nameProperty),
                ColumnSpec.text("Schedule", 160, "-fx-alignment: CENTER;", CronJobRow::scheduleProperty),
                ColumnSpec.custom("Suspend", 90, "-fx-alignment: CENTER;", CronJobRow::suspendProperty,
                        WorkloadCellFactories.badge(value -> WorkloadCellFactories.yesNoTone(value, false))),
                ColumnSpec.custom("Active", 80, "-fx-alignment: CENTER;", CronJobRow::activeProperty,
                        WorkloadCellFactories.badge(WorkloadCellFactories::activeCountTone)),
                ColumnSpec.text("Last Schedule", 110, "-fx-alignment: CENTER;", CronJobRow::lastScheduleProperty),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", CronJobRow::ageProperty),
                ColumnSpec.custom("Actions", 220, "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null), actionsCell(ui))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        return standardHeaderActions("Create CronJob", "cronjob-template.yaml",
                "kubectl get cronjobs", ui);
    }

    @Override
    public Optional<DetailsPane<CronJobRow>> detailsPane() {
        // Each call creates a new wrapper, but all wrappers share the same pane and
        // selectionToken.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(CronJobRow row) {
                // The token is captured before any asynchronous work so later callbacks can tell
                // whether this selection is still the current one.
                long token = ++selectionToken;
                // Clearing first drops the previous row's text and activity lines before the new
                // row's content is written.
                detailsPane.clear();
                detailsPane.setResourceName("CronJob \u2014 " + row.namespace() + "/" + row.name());
                detailsPane.showOverview("""
                        Namespace: %s
                        Name: %s
                        Schedule: %s
                        Suspend: %s
                        Active: %s
                        Last Schedule: %s
                        Age: %s
                        """.formatted(
                        row.namespaceProperty().get(),
                        row.nameProperty().get(),
                        row.scheduleProperty().get(),
                        row.suspendProperty().get(),
                        row.activeProperty().get(),
                        row.lastScheduleProperty().get(),
                        row.ageProperty().get()
                ));
                detailsPane.showHealth("Open the Health tab to load CronJob execution posture.");
                // Records the YAML command for this row in the activity tab; the logged text has
                // no --context flag.
                detailsPane.log("kubectl get cronjob " + row.name() + " -n " + row.namespace() + " -o yaml");
                // Overview and activity are marked loaded because their text is already in place,
                // while health and YAML get loaders instead.
                detailsPane.resetTabLoadState();
                detailsPane.setTabLoaded("overview", true);
                detailsPane.setTabLoaded("activity", true);
                // The health summary is built only from row data with no kubectl call, so no token
                // check is needed; it is still posted through runLater.
                detailsPane.setTabLoader("health", () -> Platform.runLater(() -> {
                    detailsPane.showHealth(buildHealthSummary(row));
                    detailsPane.finishTabLoad("health");
                }));
                detailsPane.showYaml("Open the YAML tab to load CronJob manifest.");
                // A stale result is ignored. For example, select A (token 1), then B (token 2):
                // when A's YAML arrives, 1 != 2, so B's tab is left untouched.
                detailsPane.setTabLoader("yaml", () -> kubectl.cronJobs.yaml(getContext.get(), row.namespace(), row.name())
                        .thenAccept(yaml -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.showYaml(yaml);
                            detailsPane.finishTabLoad("yaml");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showYaml("Failed to load CronJob YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));
            }

            @Override
            public void clear() {
                // Bumping the token makes any YAML fetch still in flight discard its result.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<CronJobRow, Object>, TableCell<CronJobRow, Object>> actionsCell(ResourceUiContext ui) {
        // The list is built once per actionsCell call and shared by every cell the returned
        // factory creates; each handler receives the UI context and the row.
        List<WorkloadActionSpec> actions = List.of(
                new WorkloadActionSpec("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new WorkloadActionSpec("fas-play", "Run now", "action-run", this::runNow),
                new WorkloadActionSpec("fas-pause", "Suspend / Resume", "action-toggle", this::toggleSuspend),
                new WorkloadActionSpec("fas-trash-alt", "Delete", "action-delete", this::delete)
        );
        return col -> new WorkloadActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void openYamlEditor(ResourceUiContext ui, CronJobRow row) {
        // The context is read once, so the command that is shown and the actual fetch use the same
        // cluster context.
        String ctx = getContext.get();
        ui.showCommand().accept("kubectl get cronjob " + row.name() + " -n " + row.namespace()
                + " -o yaml --context " + ctx);
        // The editor opens on the FX thread with the fetched YAML, and saved text is handed to
        // applyYaml together with the same UI context.
        kubectl.cronJobs.yaml(ctx, row.namespace(), row.name())
                .thenAccept(yamlText -> Platform.runLater(() ->
                        YamlEditorDialog.open("Edit CronJob", row.name() + ".yaml",
                                newYaml -> applyYaml(newYaml, ui), yamlText)))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load CronJob YAML."));
                    return null;
                });
    }

    private void toggleSuspend(ResourceUiContext ui, CronJobRow row) {
        // The action is the opposite of the current state. A suspended row gives suspending false,
        // so the dialog says "Resume CronJob" and the patch sets suspend to false.
        boolean suspending = !row.suspended();
        // The context is captured before the dialog opens, so the patch targets the context active
        // at click time even if it changes while the dialog is open.
        String ctx = getContext.get();
        String action = suspending ? "suspend" : "resume";
        ConfirmDialog.show(
                (suspending ? "Suspend" : "Resume") + " CronJob",
                (suspending ? "Suspend" : "Resume") + " CronJob '" + row.name() + "'?",
                ok -> {
                    if (!ok) return;
                    // The displayed merge-patch command mirrors the request; the patch itself is
                    // performed by kubectl.cronJobs.suspend.
                    ui.showCommand().accept("kubectl patch cronjob " + row.name() + " -n " + row.namespace()
                            + " --type=merge --patch '{\"spec\":{\"suspend\":" + suspending + "}}'"
                            + " --context " + ctx);
                    kubectl.cronJobs.suspend(ctx, row.namespace(), row.name(), suspending)
                            .thenAccept(code -> Platform.runLater(() -> {
                                // Only exit code 0 refreshes the table; any other code is shown in
                                // the Toast, for example "Failed to resume CronJob (exit 1)".
                                if (code == 0) {
                                    ui.refresh().run();
                                } else {
                                    Toast.show("Failed to " + action + " CronJob (exit " + code + ")");
                                }
                            }))
                            .exceptionally(ex -> {
                                Platform.runLater(() -> Toast.show("Failed to " + action + " CronJob."));
                                return null;
                            });
                });
    }

    private void runNow(ResourceUiContext ui, CronJobRow row) {
        String ctx = getContext.get();
        ConfirmDialog.show("Run CronJob Now",
                "Create an immediate Job from CronJob '" + row.name() + "'?",
                ok -> {
                    if (!ok) return;
                    // The displayed command holds a literal "<generated-name>" placeholder rather
                    // than the name of the Job that is created.
                    ui.showCommand().accept("kubectl create job --from=cronjob/" + row.name()
                            + " <generated-name> -n " + row.namespace() + " --context " + ctx);
                    kubectl.cronJobs.runNow(ctx, row.namespace(), row.name())
                            .thenAccept(code -> Platform.runLater(() -> {
                                if (code == 0) {
                                    // On success the table is refreshed after the Toast is shown.
                                    Toast.show("CronJob triggered successfully.");
                                    ui.refresh().run();
                                } else {
                                    Toast.show("Failed to run CronJob (exit " + code + ")");
                                }
                            }))
                            .exceptionally(ex -> {
                                Platform.runLater(() -> Toast.show("Failed to run CronJob."));
                                return null;
                            });
                });
    }

    private void delete(ResourceUiContext ui, CronJobRow row) {
        // Unlike runNow and toggleSuspend, the context here is read only after confirmation, so it
        // reflects the context at the moment the user clicks OK.
        ConfirmDialog.show("Delete CronJob", "Delete CronJob '" + row.name() + "'?", ok -> {
            if (!ok) return;
            String ctx = getContext.get();
            ui.showCommand().accept("kubectl delete cronjob/" + row.name() + " -n " + row.namespace()
                    + " --context " + ctx);
            kubectl.cronJobs.delete(ctx, row.namespace(), row.name())
                    .thenAccept(code -> Platform.runLater(() -> {
                        if (code == 0) ui.refresh().run();
                        else Toast.show("Delete failed (exit " + code + ")");
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> Toast.show("Delete failed."));
                        return null;
                    });
        });
    }

    private String buildHealthSummary(CronJobRow row) {
        String suspend = row.suspendProperty().get();
        boolean suspended = row.suspended();
        String active = row.activeProperty().get();
        // Suspended wins first; otherwise an active count of exactly "0" is Idle and anything
        // else, including null or blank, is Active. For example, not suspended with active "2"
        // gives Active and "Enabled".
        String posture = suspended ? "Suspended" : "0".equals(active) ? "Idle" : "Active";
        return """
                CronJob: %s
                Namespace: %s
                Schedule: %s
                Suspend: %s
                Active Jobs: %s
                Last Schedule: %s
                Age: %s

                Execution Posture
                - Current posture: %s
                - Scheduler state: %s
                - Active workload count: %s

                Notes
                - CronJobs do not own pods directly; pods are created by Jobs spawned from the schedule.
                - Use "Run now" to trigger an immediate execution.
                - Check Jobs or Pods for detailed execution results.
                """.formatted(
                row.nameProperty().get(),
                row.namespaceProperty().get(),
                row.scheduleProperty().get(),
                suspend,
                active,
                row.lastScheduleProperty().get(),
                row.ageProperty().get(),
                posture,
                suspended ? "Paused" : "Enabled",
                active
        );
    }
}
