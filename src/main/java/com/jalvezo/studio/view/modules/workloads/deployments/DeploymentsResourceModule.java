/*
 * Lists Kubernetes Deployments for the current kubectl context and namespace, filters and renders
 * them as table rows, and runs row and header actions such as scale, restart, delete, YAML edit
 * and rollout pause, resume and rollback. Every cluster call returns a CompletableFuture, and its
 * result is always handed back to the JavaFX thread through Platform.runLater before any UI is
 * touched. Selecting a row fills a shared details pane; its health, logs, revisions and YAML tabs
 * load lazily through loaders registered at selection time. The selectionToken counter ties each
 * async load to the selection that started it, so late results for an earlier row are dropped. Pod
 * lookups depend on a label selector parsed from the deployment's own YAML.
 */
package com.jalvezo.studio.view.modules.workloads.deployments;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.deployments.DeploymentRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.modules.workloads.rollout.DeploymentRevisionRow;
import com.jalvezo.studio.modules.workloads.rollout.DeploymentRolloutService;
import com.jalvezo.studio.view.component.dialog.ChaosMonkeyDialog;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.InputDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.component.terminal.TerminalDialog;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;
import com.jalvezo.studio.view.modules.networkings.services.PodsJumpView;
import com.jalvezo.studio.view.modules.workloads.common.AbstractNamespacedWorkloadModule;
import com.jalvezo.studio.view.modules.workloads.common.WorkloadActionSpec;
import com.jalvezo.studio.view.modules.workloads.common.WorkloadActionsCell;
import com.jalvezo.studio.view.modules.workloads.common.WorkloadCellFactories;
import com.jalvezo.studio.view.modules.workloads.common.WorkloadDetailsPane;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * UI/resource layer for Kubernetes Workload - Deployments.
 *
 * <ul>
 *   <li>Live list with filtering and status chips</li>
 *   <li>Header table actions: <b>Create</b>, <b>Apply YAML</b>, <b>Chaos Sandbox</b>, <b>Refresh</b></li>
 *   <li>Row actions: <b>View YAML</b>, <b>Show Pods</b>, <b>Show Logs</b>, <b>Scale</b>, <b>Chaos Test</b>, <b>Restart</b>, <b>Delete</b></li>
 *   <li>Details pane (overview, activity, health, revisions, logs and YAML manifest loader)</li>
 * </ul>
 */
public final class DeploymentsResourceModule
        extends AbstractNamespacedWorkloadModule<DeploymentRow> {

    /** Unified inspection pane containing logs, YAML, and activity sub-tabs */
    private final WorkloadDetailsPane detailsPane = new WorkloadDetailsPane();
    /**
     * Runs revision listing, undo, pause and resume calls for the details pane; its results feed
     * the revisions tab and the rollout log.
     */
    private final DeploymentRolloutService rolloutService = new DeploymentRolloutService();
    /**
     * Bumped on every selection and every clear. Each async tab load captures the value and writes
     * to the pane only if it still matches, so a slow response for an earlier row cannot overwrite
     * the current one. It is read and bumped only inside Platform.runLater blocks or UI callbacks,
     * so it stays on the JavaFX thread.
     */
    private long selectionToken;

    /**
     * Set only by columns(). Details-pane action handlers pass it to scale, restart, rollback and
     * the rollout methods, so those handlers need columns() to have run first; the rollout methods
     * still guard against a null ui before refreshing.
     */
    private ResourceUiContext currentUi;

    // ========================================================================
    // Lifecycle Contract Implementations
    // ========================================================================

    /** Creates a new module bound to the supplied kubectl facade and runtime context */
    public DeploymentsResourceModule(
            final KubectlFacade kubectl,
            final Consumer<String> log,
            final java.util.function.Supplier<String> getContext,
            final java.util.function.Supplier<String> getNamespace) {
        // Context and namespace are kept as suppliers and read on each call, so a context or
        // namespace switch takes effect on the next fetch or action without building a new module.
        super(kubectl, log, getContext, getNamespace);
    }

    @Override
    public String title() {
        return "Workloads — Deployments";
    }

    @Override
    public CompletableFuture<List<DeploymentRow>> fetch() {
        // The context is read when fetch runs, so each refresh lists deployments from whatever
        // context is current at that moment.
        return kubectl.deployments.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<DeploymentRow> filter() {
        // Matches when the term occurs in the name, namespace or image. The term itself is not
        // lowercased here, so matching against the lowercased fields only works when the caller
        // passes it already in lower case. A null or blank term keeps every row.
        return (row, termLower) -> {
            if (termLower == null || termLower.isBlank()) {
                return true;
            }
            return safeLower(row.nameProperty().get()).contains(termLower)
                    || safeLower(row.namespaceProperty().get()).contains(termLower)
                    || safeLower(row.imageProperty().get()).contains(termLower);
        };
    }

    @Override
    public List<ColumnSpec<DeploymentRow, ?>> columns(final ResourceUiContext ui) {
        // The context is cached here because the details-pane callbacks built in detailsPane()
        // have no other route to the refresh and show-command hooks.
        currentUi = ui; // Cache context reference
        // Updated and Available wrap the whole row as their cell value rather than one property,
        // because the progress cell must compare that count against the row's replicas. The
        // Actions column supplies a null value, because its cell builds buttons for the row and
        // never reads the value.
        return List.of(
                ColumnSpec.text("Namespace", 120.0, "-fx-alignment: CENTER;", DeploymentRow::namespaceProperty),
                ColumnSpec.text("Name", 220.0, "-fx-alignment: CENTER;", DeploymentRow::nameProperty),
                ColumnSpec.custom("Ready", 90.0, "-fx-alignment: CENTER;", row -> row.readyProperty(), WorkloadCellFactories.badge(WorkloadCellFactories::ratioTone)),
                ColumnSpec.custom("Updated", 90.0, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(row), progressCell(DeploymentRow::updatedProperty)),
                ColumnSpec.custom("Available", 95.0, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(row), progressCell(DeploymentRow::availableProperty)),
                ColumnSpec.text("Replicas", 85.0, "-fx-alignment: CENTER;", DeploymentRow::replicasProperty),
                ColumnSpec.text("Image", 260.0, "-fx-alignment: CENTER;", DeploymentRow::imageProperty),
                ColumnSpec.text("Age", 90.0, "-fx-alignment: CENTER;", DeploymentRow::ageProperty),
                ColumnSpec.custom("Actions", 180.0, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null), actionsCell(ui))
        );
    }

    @Override
    public List<ActionSpec> headerActions(final ResourceUiContext ui) {
        return List.of(
                ActionSpec.primary("Create", "fas-plus", ignored ->
                        YamlEditorDialog.open("Create Deployment", "deployment.yaml", manifest -> {
                            // The command shown is informational. The manifest text is applied
                            // through applyYaml with the CREATE mode, and the file name only
                            // mirrors the editor's label.
                            ui.showCommand().accept("kubectl apply -f deployment.yaml");
                            applyYaml(manifest, ui, "CREATE");
                        }, deploymentTemplate(defaultNamespaceForYaml()))),

                ActionSpec.primary("Apply YAML", "fas-upload", ignored -> applyYamlFromFile(ui)),

                ActionSpec.primary("Chaos Sandbox", "fas-biohazard", ignored ->
                        com.jalvezo.studio.view.component.dialog.ChaosMonkeyDialog.show(
                                kubectl, getContext.get(), getNamespace.get(), ui.refresh()::run, ui.showCommand())),

                ActionSpec.primary("Refresh", "fas-sync-alt", ignored ->
                        ConfirmDialog.show("Refresh Deployments", "Reload deployment list?", ok -> {
                            if (ok) {
                                ui.showCommand().accept("kubectl get deployments");
                                ui.refresh().run();
                            }
                        }))
        );
    }

    @Override
    public Optional<DetailsPane<DeploymentRow>> detailsPane() {
        // A new anonymous pane wrapper is returned on each call, but every wrapper shares the
        // single detailsPane field and selectionToken, so all of them drive the same on-screen
        // pane.
        return Optional.of(new DetailsPane<>() {

            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(final DeploymentRow row) {
                // Pre-increment gives this selection a new token before any loader is registered.
                // The YAML loader captures it directly, and the other loaders read the counter
                // when they start.
                final long token = ++selectionToken;
                // Clearing first removes the previous row's content, so nothing from it stays
                // visible while the new tabs load.
                detailsPane.clear();
                detailsPane.setResourceName("Deployment — " + row.namespace() + "/" + row.name());

                // The overview and activity tabs are filled synchronously from values already on
                // the row, which is why they are marked loaded below and need no loader.
                detailsPane.showOverview("""
                        Namespace: %s
                        Name: %s
                        Ready: %s
                        Updated: %s
                        Available: %s
                        Replicas: %s
                        Image: %s
                        Age: %s
                        """.formatted(
                        row.namespaceProperty().get(),
                        row.nameProperty().get(),
                        row.readyProperty().get(),
                        row.updatedProperty().get(),
                        row.availableProperty().get(),
                        row.replicasProperty().get(),
                        row.imageProperty().get(),
                        row.ageProperty().get()
                ));
                detailsPane.showHealth("Open the Health tab to load backing pod status.");
                // Each handler closes over this row and the cached currentUi, and is replaced on
                // the next selection. An action fired from the pane therefore always targets the
                // row that was selected last.
                detailsPane.setOnRestartRollout(name -> restart(currentUi, row));
                detailsPane.setOnScale(name -> scale(currentUi, row));
                detailsPane.setOnPauseRollout(name -> pauseRollout(currentUi, row));
                detailsPane.setOnResumeRollout(name -> resumeRollout(currentUi, row));
                detailsPane.setOnRollbackRevision((name, rev) -> rollbackToRevision(currentUi, row, rev));
                // These lines only record the equivalent kubectl commands in the activity log;
                // nothing is executed here. The selector placeholder stays literal because the
                // real selector is resolved later by the loaders.
                detailsPane.log("kubectl get deployment " + row.name() + " -n " + row.namespace() + " -o yaml");
                detailsPane.log("kubectl get pods -n " + row.namespace() + " -l <deployment-selector>");

                // Resetting the load state before registering loaders lets each tab load again for
                // the new row instead of keeping the earlier row's loaded flag.
                detailsPane.resetTabLoadState();
                detailsPane.setTabLoaded("overview", true);
                detailsPane.setTabLoaded("activity", true);
                // Health, revisions and logs each resolve the selector through their own YAML
                // fetch when their tab is opened, so rows the user never inspects cost no cluster
                // calls.
                detailsPane.setTabLoader("health", () -> loadHealthTab(row));
                detailsPane.setTabLoader("revisions", () -> loadRevisionsTab(row));
                detailsPane.showLogs("Open the Logs tab to stream container output.");
                detailsPane.setTabLoader("logs", () -> loadLogsTab(row));
                // Changing log options, such as the tail size, reruns the same loader, which reads
                // detailsPane.tailLines() again.
                detailsPane.setLogsOptionsListener(() -> loadLogsTab(row));

                detailsPane.showYaml("Open the YAML tab to load deployment manifest.");
                // The YAML tab loader checks the token captured by onSelected on both the success
                // and the failure path, and calls finishTabLoad in both, so the tab never stays in
                // a loading state for the current row.
                detailsPane.setTabLoader("yaml", () -> kubectl.deployments
                        .yaml(getContext.get(), row.namespace(), row.name())
                        .thenAccept(yaml -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.showYaml(yaml);
                            detailsPane.finishTabLoad("yaml");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showYaml("Failed to load deployment YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));
            }

            @Override
            public void clear() {
                // Bumping the token without starting a load turns every pending response into a
                // no-op, because none of them will match the new value.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    // ========================================================================
    // Table Action Cells
    // ========================================================================

    private Callback<TableColumn<DeploymentRow, Object>, TableCell<DeploymentRow, Object>> actionsCell(final ResourceUiContext ui) {
        // Each spec binds an icon, tooltip and style class to a method taking the ui context and
        // the row. The list is built once per column, and every cell gets that same list.
        List<WorkloadActionSpec<DeploymentRow>> actions = List.of(
                new WorkloadActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new WorkloadActionSpec<>("fas-project-diagram", "Show Pods", "action-exec", this::showPods),
                new WorkloadActionSpec<>("fas-file-alt", "Show Logs", "action-run", this::showLogs),
                new WorkloadActionSpec<>("fas-sliders-h", "Scale", "action-scale", this::scale),
                new WorkloadActionSpec<>("fas-biohazard", "Chaos Test", "action-chaos", this::openChaosMonkey),
                new WorkloadActionSpec<>("fas-redo", "Restart", "action-restart", this::restart),
                new WorkloadActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
        );
        // A new cell is created per table cell, and each one shares the action list and the ui
        // hooks for showing commands and refreshing.
        return column -> new WorkloadActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    /**
     * Unlike the header Chaos Sandbox action, this targets one deployment, by kind and name, in
     * the row's namespace rather than the selected namespace.
     */
    private void openChaosMonkey(final ResourceUiContext ui, final DeploymentRow row) {
        com.jalvezo.studio.view.component.dialog.ChaosMonkeyDialog.show(
                kubectl, getContext.get(), row.namespace(), "deployment", row.name(), ui.refresh()::run, ui.showCommand());
    }

    /**
     * Builds a cell that shows one numeric field as a chip whose tone comes from progressTone,
     * comparing that field with the row's replicas value.
     */
    private Callback<TableColumn<DeploymentRow, DeploymentRow>, TableCell<DeploymentRow, DeploymentRow>> progressCell(
            final Function<DeploymentRow, StringProperty> valueAccessor) {
        return column -> new TableCell<>() {
            // One label per cell instance is reused across updateItem calls as the table recycles
            // cells.
            private final Label chip = new Label();

            @Override
            protected void updateItem(final DeploymentRow item, final boolean empty) {
                super.updateItem(item, empty);
                // Recycled cells must be blanked when they become empty, or they would keep
                // showing a chip from a row they no longer hold.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                String value = valueAccessor.apply(item).get();
                chip.setText(value);
                // setAll replaces every style class, so the tone from the previous item does not
                // carry over when the cell is reused. For example, Updated "1" with Replicas "3"
                // gives classes workload-chip and warn.
                chip.getStyleClass().setAll("workload-chip", progressTone(value, item.replicasProperty().get()));
                setText(null);
                setGraphic(chip);
            }
        };
    }

    // ========================================================================
    // Action Routines
    // ========================================================================

    /** Executes a deployment scaling routine. */
    private void scale(final ResourceUiContext ui, final DeploymentRow row) {
        // The dialog is prefilled with the row's current replicas text; the entered value is
        // parsed only after the user submits.
        InputDialog.open("Scale Deployment", "Set the desired number of replicas for " + row.name() + ".", row.replicasProperty().get(), "Replicas", raw -> {
            try {
                // Input is trimmed before parsing, so " 4 " becomes 4, while "four" or an empty
                // entry lands in the NumberFormatException branch and only shows a toast.
                int replicas = Integer.parseInt(raw.trim());
                ConfirmDialog.show("Scale Deployment", "Scale deployment '" + row.name() + "' to " + replicas + " replicas?", ok -> {
                    if (!ok) return;
                    String ctx = getContext.get();
                    ui.showCommand().accept("kubectl scale deployment/" + row.name() + " -n " + row.namespace() + " --replicas=" + replicas + " --context " + ctx);
                    kubectl.deployments.scale(ctx, row.namespace(), row.name(), replicas)
                            .thenAccept(code -> Platform.runLater(() -> {
                                // The facade reports a process exit code. 0 refreshes the list,
                                // and any other code is shown in the toast, for example "Scale
                                // failed (exit 1)".
                                if (code == 0) {
                                    ui.refresh().run();
                                } else {
                                    Toast.show("Scale failed (exit " + code + ")");
                                }
                            }))
                            .exceptionally(ex -> {
                                Platform.runLater(() -> Toast.show("Scale failed."));
                                return null;
                            });
                });
            } catch (NumberFormatException ex) {
                // Only parse failures are caught here; errors from the scale call itself are
                // handled by the future's exceptionally branch.
                Toast.show("Invalid replicas number.");
            }
        });
    }

    /** Restarts the selected deployment rollout. */
    private void restart(final ResourceUiContext ui, final DeploymentRow row) {
        // restart and delete follow the same pattern as scale: confirm, echo the command with the
        // current context, run it, then refresh on exit code 0 or show the code in a toast.
        ConfirmDialog.show("Restart Deployment", "Restart deployment '" + row.name() + "'?", ok -> {
            if (!ok) return;
            String ctx = getContext.get();
            ui.showCommand().accept("kubectl rollout restart deployment/" + row.name() + " -n " + row.namespace() + " --context " + ctx);
            kubectl.deployments.restart(ctx, row.namespace(), row.name())
                    .thenAccept(code -> Platform.runLater(() -> {
                        if (code == 0) {
                            ui.refresh().run();
                        } else {
                            Toast.show("Restart failed (exit " + code + ")");
                        }
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> Toast.show("Restart failed."));
                        return null;
                    });
        });
    }

    /** Deletes the row deployment resource. */
    private void delete(final ResourceUiContext ui, final DeploymentRow row) {
        // Nothing is sent to the cluster unless the user confirms. A declined dialog returns
        // before the context is read or the command is shown.
        ConfirmDialog.show("Delete Deployment", "Delete deployment '" + row.name() + "'?", ok -> {
            if (!ok) {
                return;
            }
            String ctx = getContext.get();
            ui.showCommand().accept("kubectl delete deployment/" + row.name() + " -n " + row.namespace() + " --context " + ctx);
            kubectl.deployments.delete(ctx, row.namespace(), row.name())
                    .thenAccept(code -> Platform.runLater(() -> {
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

    /** Opens the deployment manifest in the YAML editor. */
    private void openYamlEditor(final ResourceUiContext ui, final DeploymentRow row) {
        // The context is read once and used for both the echoed command and the fetch, so they
        // always name the same cluster.
        String ctx = getContext.get();
        ui.showCommand().accept("kubectl get deployment " + row.name() + " -n " + row.namespace() + " -o yaml --context " + ctx);
        // The fetched YAML seeds the editor. On save the edited text goes to the two-argument
        // applyYaml, not the CREATE path used by the header action.
        kubectl.deployments.yaml(ctx, row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() ->
                        YamlEditorDialog.open("Edit Deployment", row.name() + ".yaml", applied -> applyYaml(applied, ui), yaml)))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load deployment YAML."));
                    return null;
                });
    }

    /** Displays related pods for selected deployment. */
    private void showPods(final ResourceUiContext ui, final DeploymentRow row) {
        // resolveSelector turns fetch failures into an empty string, so the blank check below also
        // covers a failed YAML fetch. The outer exceptionally only sees errors raised by this
        // stage itself.
        resolveSelector(row.namespace(), row.name()).thenAccept(selector -> Platform.runLater(() -> {
            if (selector == null || selector.isBlank()) {
                Toast.show("Unable to resolve deployment selector.");
                return;
            }
            ui.showCommand().accept("kubectl get pods -n " + row.namespace() + " -l " + selector + " --context " + getContext.get());
            // The pods view receives the comma-joined matchLabels selector, for example
            // app=web,tier=fe, and lists the pods it matches.
            com.jalvezo.studio.view.modules.networkings.services.PodsJumpView.open(kubectl, log, getContext.get(), row.namespace(), selector);
        })).exceptionally(ex -> {
            Platform.runLater(() -> Toast.show("Failed to resolve deployment selector."));
            return null;
        });
    }

    /** Resolves backing pods and opens terminal view. */
    private void showLogs(final ResourceUiContext ui, final DeploymentRow row) {
        // The context is captured before the async chain starts, so the pod lookup, the echoed
        // command and the terminal all use the same context even if it changes meanwhile.
        String ctx = getContext.get();
        resolveSelector(row.namespace(), row.name()).thenAccept(selector -> {
            if (selector == null || selector.isBlank()) {
                Platform.runLater(() -> Toast.show("Unable to resolve deployment selector."));
                return;
            }
            kubectl.pods.listBySelector(ctx, row.namespace(), selector)
                    .thenAccept(rows -> Platform.runLater(() -> {
                        // The branch depends on how many pods match: none shows a toast, several
                        // open the pods view so the user can pick one, and exactly one streams
                        // that pod's logs directly.
                        if (rows.isEmpty()) {
                            Toast.show("No backing pods found for this deployment.");
                            return;
                        }
                        if (rows.size() > 1) {
                            Toast.show("Multiple pods found. Opening Related Pods to choose the target pod.");
                            ui.showCommand().accept("kubectl get pods -n " + row.namespace() + " -l " + selector + " --context " + ctx);
                            com.jalvezo.studio.view.modules.networkings.services.PodsJumpView.open(kubectl, log, ctx, row.namespace(), selector);
                            return;
                        }
                        PodRow pod = rows.get(0);
                        // The terminal command uses a fixed tail of 200 lines and follow mode,
                        // independent of the details pane's tail setting.
                        String command = buildLogsCommand(ctx, row.namespace(), pod.name());
                        ui.showCommand().accept(command);
                        TerminalDialog.open("Logs: " + pod.name(), command);
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> Toast.show("Failed to resolve deployment pods."));
                        return null;
                    });
        }).exceptionally(ex -> {
            Platform.runLater(() -> Toast.show("Failed to resolve deployment selector."));
            return null;
        });
    }

    // ========================================================================
    // Helpers & Support Methods
    // ========================================================================

    private String defaultNamespaceForYaml() {
        // A null, blank or "All" namespace selection has no single namespace to put into a
        // manifest, so the template falls back to "default". Any other value, such as "prod", is
        // used as given.
        String ns = getNamespace.get();
        return (ns == null || ns.isBlank() || "All".equalsIgnoreCase(ns)) ? "default" : ns;
    }

    /**
     * Classifies a count against the desired replicas. Desired 3 gives: live 3 or 4 is good, live
     * 0 is danger, live 1 or 2 is warn. Desired 0 or less is always neutral.
     */
    private static String progressTone(final String current, final String desired) {
        try {
            // A null becomes an empty string so it fails parsing like any other non-number. For
            // example "", "-" or "2/3" all yield neutral through the catch branch.
            int live = Integer.parseInt(current == null ? "" : current.trim());
            int target = Integer.parseInt(desired == null ? "" : desired.trim());
            if (target <= 0) return "neutral";
            if (live >= target) return "good";
            if (live == 0) return "danger";
            return "warn";
        } catch (NumberFormatException ex) {
            return "neutral";
        }
    }

    private CompletableFuture<String> resolveSelector(final String namespace, final String deploymentName) {
        // Each caller triggers its own YAML fetch; nothing is cached between the pods, logs,
        // health and revisions paths. Any failure yields an empty string, which callers treat the
        // same as a deployment with no matchLabels.
        return kubectl.deployments.yaml(getContext.get(), namespace, deploymentName)
                .thenApply(this::extractMatchLabelsSelector)
                .exceptionally(ex -> "");
    }

    private String extractMatchLabelsSelector(final String yaml) {
        return extractMatchLabelsSelectorFromYaml(yaml);
    }

    /**
     * A line-based scan instead of a YAML parser. It takes the first line whose trimmed text is
     * exactly "selector:", then the matchLabels block under it, and joins each key: value pair as
     * key=value with commas. Example: "  selector:", "    matchLabels:", "      app: web", "
     * tier: fe", "  strategy:" gives "app=web,tier=fe". Only matchLabels is read; matchExpressions
     * is never collected.
     */
    private static String extractMatchLabelsSelectorFromYaml(final String yaml) {
        if (yaml == null || yaml.isBlank()) {
            return "";
        }
        // \R splits on any line terminator, so CRLF and LF YAML are handled alike.
        String[] lines = yaml.split("\\R");
        boolean inSelector = false;
        boolean inMatchLabels = false;
        int selectorIndent = -1;
        int labelsIndent = -1;
        List<String> parts = new ArrayList<>();

        for (String line : lines) {
            // Blank lines are skipped before any indent checks, so an empty line inside the block
            // neither ends it nor resets state.
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            // Indent counts any leading whitespace characters, tabs included, and is compared only
            // with the indent recorded for the selector and matchLabels lines.
            int indent = countLeadingSpaces(line);
            // The !inSelector guard means once a selector block ends, a later "selector:" line can
            // start a new one. Collection itself stops for good at the first break below.
            if (!inSelector && "selector:".equals(trimmed)) {
                inSelector = true;
                selectorIndent = indent;
                continue;
            }
            // A line at or left of the selector's indent ends the selector block, unless it is a
            // matchLabels line written at that same indent.
            if (inSelector && indent <= selectorIndent && !"selector:".equals(trimmed) && !trimmed.startsWith("matchLabels:")) {
                inSelector = false;
                inMatchLabels = false;
            }
            // The matchLabels indent is recorded so the labels below it can be told apart from the
            // next sibling key.
            if (inSelector && !inMatchLabels && "matchLabels:".equals(trimmed)) {
                inMatchLabels = true;
                labelsIndent = indent;
                continue;
            }
            if (inMatchLabels) {
                // The first line at or left of the matchLabels indent ends the scan. For example "
                // matchExpressions:" next to "    matchLabels:" stops collection, and labels
                // collected so far are kept.
                if (indent <= labelsIndent) {
                    break;
                }
                // A line without a colon cannot be a key: value pair, such as a list item, so the
                // scan stops there.
                if (!trimmed.contains(":")) {
                    break;
                }
                // The split is at the first colon, so a value that itself contains colons keeps
                // the rest. For example "version: 1:2" gives version=1:2.
                int idx = trimmed.indexOf(':');
                String key = trimmed.substring(0, idx).trim();
                // Surrounding quotes are removed by deleting every single and double quote, so
                // app: "web" becomes app=web. A key with an empty value, such as a nested mapping
                // header, is skipped.
                String value = trimmed.substring(idx + 1).trim().replace("\"", "").replace("'", "");
                if (!key.isBlank() && !value.isBlank()) {
                    parts.add(key + "=" + value);
                }
            }
        }
        // Returns an empty string when no labels were found; every caller treats that as an
        // unresolvable selector.
        return String.join(",", parts);
    }

    private static int countLeadingSpaces(final String line) {
        int count = 0;
        // Stops at the first non-whitespace character and also at the end of the string, so an
        // all-whitespace line returns its full length.
        while (count < line.length() && Character.isWhitespace(line.charAt(count))) {
            count++;
        }
        return count;
    }

    /**
     * Reads the token at load time rather than capturing it in onSelected. The loader runs after
     * that selection's increment, so the value matches unless another selection or clear happens
     * before the response arrives.
     */
    private void loadHealthTab(final DeploymentRow row) {
        long token = selectionToken;
        String ctx = getContext.get();
        resolveSelector(row.namespace(), row.name())
                .thenCompose(selector -> {
                    // A blank selector becomes a message string instead of an error, so it flows
                    // to the same display step as a real summary.
                    if (selector == null || selector.isBlank()) {
                        return CompletableFuture.completedFuture("Unable to resolve deployment selector.");
                    }
                    // thenCompose flattens the pod-list future, so the next stage receives plain
                    // text in both the message and the summary cases.
                    return kubectl.pods.listBySelector(ctx, row.namespace(), selector)
                            .thenApply(pods -> buildHealthSummary("Deployment", row.name(), row.namespace(), selector, pods));
                })
                .thenAccept(text -> Platform.runLater(() -> {
                    // A stale response is discarded without calling finishTabLoad, because the
                    // pane state now belongs to the newer selection.
                    if (token != selectionToken) return;
                    detailsPane.showHealth(text);
                    detailsPane.finishTabLoad("health");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (token != selectionToken) return;
                        detailsPane.showHealth("Failed to load deployment health.");
                        detailsPane.finishTabLoad("health");
                    });
                    return null;
                });
    }

    private void loadLogsTab(final DeploymentRow row) {
        // Uses the same token check as the health tab, applied to the log text.
        long token = selectionToken;
        String ctx = getContext.get();
        resolveSelector(row.namespace(), row.name())
                .thenCompose(selector -> {
                    if (selector == null || selector.isBlank()) {
                        return CompletableFuture.completedFuture("Unable to resolve selector for deployment logs.");
                    }
                    return kubectl.pods.listBySelector(ctx, row.namespace(), selector)
                            .thenCompose(pods -> {
                                // A null or empty pod list becomes a message naming the selector,
                                // for example "No active pods found matching selector: app=web".
                                if (pods == null || pods.isEmpty()) {
                                    return CompletableFuture.completedFuture("No active pods found matching selector: " + selector);
                                }
                                // The tail comes from the pane's current option, so rerunning
                                // through the options listener uses the updated value.
                                int tail = detailsPane.tailLines();
                                // A single pod gets the full tail and its raw output without the
                                // pod-name prefix used in the multi-pod case.
                                if (pods.size() == 1) {
                                    return kubectl.pods.logs(ctx, row.namespace(), pods.get(0).name(), tail);
                                }
                                // Multiple pods selected - fetch a subset up to 5 pods to aggregate combined logs
                                int podLimit = Math.min(pods.size(), 5);
                                List<java.util.concurrent.CompletableFuture<String>> futures = new java.util.ArrayList<>();
                                // Only the first podLimit pods, at most 5, are fetched, in list
                                // order; further pods do not appear in the aggregate.
                                for (int i = 0; i < podLimit; i++) {
                                    String podName = pods.get(i).name();
                                    // Splits the tail across pods with a floor of 30. For example
                                    // tail 200 over 3 pods gives 66 lines each, while tail 100
                                    // over 5 pods gives 20, raised to 30.
                                    int perPodTail = Math.max(30, tail / podLimit);
                                    // Each per-pod future recovers its own failure into a prefixed
                                    // message, so one failing pod neither fails allOf nor hides
                                    // the others' output.
                                    futures.add(
                                            kubectl.pods.logs(ctx, row.namespace(), podName, perPodTail)
                                                    .thenApply(logOutput -> formatPrefixedLogs(podName, logOutput))
                                                    .exceptionally(ex -> "[" + podName + "] (Failed to fetch logs: " + ex.getMessage() + ")")
                                    );
                                }
                                // allOf only signals completion. The text is then gathered from
                                // the futures list in pod order, and join cannot throw here
                                // because every element already recovered from failure.
                                return CompletableFuture.allOf(futures.toArray(new java.util.concurrent.CompletableFuture[0]))
                                        .thenApply(v -> {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("# ── Aggregated live logs from ").append(podLimit).append(" active pods ──\n\n");
                                            for (java.util.concurrent.CompletableFuture<String> f : futures) {
                                                sb.append(f.join()).append("\n\n");
                                            }
                                            // trim drops the trailing blank lines added after the
                                            // last pod's block.
                                            return sb.toString().trim();
                                        });
                            });
                })
                .thenAccept(logs -> Platform.runLater(() -> {
                    if (token != selectionToken) return;
                    detailsPane.showLogs(logs);
                    detailsPane.finishTabLoad("logs");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (token != selectionToken) return;
                        detailsPane.showLogs("Failed to load workload logs: " + ex.getMessage());
                        detailsPane.finishTabLoad("logs");
                    });
                    return null;
                });
    }

    /**
     * Tags every output line with the pod name so merged logs stay attributable. For example
     * "a\nb" from pod web-1 becomes "[web-1] a" and "[web-1] b".
     */
    private String formatPrefixedLogs(final String podName, final String logOutput) {
        if (logOutput == null || logOutput.isBlank()) {
            return "[" + podName + "] <no logs recorded>";
        }
        String[] lines = logOutput.split("\\R");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append("[").append(podName).append("] ").append(line).append("\n");
        }
        return sb.toString().trim();
    }

    /**
     * Counts pods by status and totals their restarts, then formats the counts and one line per
     * pod into a text report for the health tab.
     */
    private String buildHealthSummary(
            final String kind,
            final String name,
            final String namespace,
            final String selector,
            final List<PodRow> pods
    ) {
        int running = 0;
        int pending = 0;
        int failed = 0;
        int succeeded = 0;
        int unknown = 0;
        int restartCount = 0;

        StringBuilder podLines = new StringBuilder();
        for (PodRow pod : pods) {
            // A null status is matched as an empty string and counted under Other. It still prints
            // as "null" in the pod line, because StringBuilder appends a null String that way.
            String status = pod.statusProperty().get();
            switch (status == null ? "" : status) {
                case "Running" -> running++;
                case "Pending" -> pending++;
                case "Failed" -> failed++;
                // Both Succeeded and Completed count toward the Succeeded line, so finished pods
                // are not reported under Other.
                case "Succeeded", "Completed" -> succeeded++;
                default -> unknown++;
            }
            // The broad catch also absorbs a null restarts value, because calling trim on it
            // throws. For example restarts "2", "x" and "1" sum to 3.
            try {
                restartCount += Integer.parseInt(pod.restartsProperty().get().trim());
            } catch (Exception ignored) {
                // Ignore non-numeric restart values.
            }
            podLines.append("- ")
                    .append(pod.nameProperty().get())
                    .append(" | Status: ").append(pod.statusProperty().get())
                    .append(" | Ready: ").append(pod.readyProperty().get())
                    .append(" | Restarts: ").append(pod.restartsProperty().get())
                    .append(System.lineSeparator());
        }

        // With no pods, every count is zero and the pod list is replaced by a single "no backing
        // pods" line.
        return """
                %s: %s
                Namespace: %s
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
                kind,
                name,
                namespace,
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

    /**
     * Context and namespace flags are added only when non-blank, so the command falls back to
     * kubectl's defaults. Example: context dev, namespace prod, pod web-1 gives "kubectl --context
     * dev logs -f --tail=200 web-1 -n prod".
     */
    private String buildLogsCommand(final String context, final String namespace, final String podName) {
        StringBuilder command = new StringBuilder("kubectl");
        if (context != null && !context.isBlank()) {
            command.append(" --context ").append(context);
        }
        command.append(" logs -f --tail=200 ").append(podName);
        if (namespace != null && !namespace.isBlank()) {
            command.append(" -n ").append(namespace);
        }
        return command.toString();
    }

    /**
     * Passes the resolved selector to fetchRevisions even when it is empty; the service decides
     * how to handle that. The same token check used by the other tabs guards the update.
     */
    private void loadRevisionsTab(final DeploymentRow row) {
        long token = selectionToken;
        // thenAccept starts the inner fetch without waiting for it, so the outer future completes
        // as soon as the fetch has been started; completion and failure are handled on the inner
        // chain.
        resolveSelector(row.namespace(), row.name())
                .thenAccept(selector -> rolloutService.fetchRevisions(getContext.get(), row.namespace(), row.name(), selector)
                        .thenAccept(revisions -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.setRevisions(revisions);
                            detailsPane.finishTabLoad("revisions");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                // On failure the revisions list is replaced with an empty one
                                // instead of keeping the earlier row's revisions.
                                detailsPane.setRevisions(java.util.List.of());
                                detailsPane.finishTabLoad("revisions");
                            });
                            return null;
                        }));
    }

    /**
     * The confirmation text shows the target revision's image and change cause, so the user sees
     * what the rollback will restore before agreeing.
     */
    private void rollbackToRevision(final ResourceUiContext ui, final DeploymentRow row, final DeploymentRevisionRow rev) {
        ConfirmDialog.show("Rollback Deployment",
                "Rollback deployment '" + row.name() + "' in namespace '" + row.namespace() + "' to Revision " + rev.revision() + "?\n\nImage: " + rev.image() + "\nCause: " + rev.changeCause(),
                confirmed -> {
                    if (!confirmed) return;
                    // This string is only shown and logged; the rollback itself goes through
                    // rolloutService.undoRollout with the current context.
                    String cmd = "kubectl rollout undo deployment/" + row.name() + " -n " + row.namespace() + " --to-revision=" + rev.revision();
                    ui.showCommand().accept(cmd);
                    detailsPane.log(cmd);
                    final long token = selectionToken;
                    rolloutService.undoRollout(getContext.get(), row.namespace(), row.name(), rev.revision())
                            .thenAccept(out -> Platform.runLater(() -> {
                                Toast.show("Rollback initiated to Revision " + rev.revision());
                                detailsPane.log(out);
                                // ui may be the cached currentUi, which is null if columns() has
                                // not run yet, so refresh is skipped rather than dereferenced.
                                if (ui != null && ui.refresh() != null) {
                                    ui.refresh().run();
                                }
                                // Reloading revisions after the rollback shows the new revision
                                // the undo creates. The token read by loadRevisionsTab still
                                // matches as long as the same row stays selected.
                                if (token == selectionToken) loadRevisionsTab(row);
                            }))
                            .exceptionally(ex -> {
                                Platform.runLater(() -> Toast.show("Failed to rollback deployment."));
                                return null;
                            });
                });
    }

    /**
     * pauseRollout and resumeRollout differ only in the service call and messages. Each logs the
     * command and its output to the pane, refreshes the list, and reloads revisions on success.
     */
    private void pauseRollout(final ResourceUiContext ui, final DeploymentRow row) {
        String cmd = "kubectl rollout pause deployment/" + row.name() + " -n " + row.namespace();
        ui.showCommand().accept(cmd);
        detailsPane.log(cmd);
        // The context is read when the call is made, so the pause applies to whichever context is
        // current then.
        final long token = selectionToken;
        rolloutService.pauseRollout(getContext.get(), row.namespace(), row.name())
                .thenAccept(out -> Platform.runLater(() -> {
                    Toast.show("Rollout paused: " + row.name());
                    detailsPane.log(out);
                    if (ui != null && ui.refresh() != null) {
                        ui.refresh().run();
                    }
                    if (token == selectionToken) loadRevisionsTab(row);
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to pause rollout."));
                    return null;
                });
    }

    private void resumeRollout(final ResourceUiContext ui, final DeploymentRow row) {
        String cmd = "kubectl rollout resume deployment/" + row.name() + " -n " + row.namespace();
        ui.showCommand().accept(cmd);
        detailsPane.log(cmd);
        // Failure only shows a toast; the pane log keeps the command but records no output for it.
        final long token = selectionToken;
        rolloutService.resumeRollout(getContext.get(), row.namespace(), row.name())
                .thenAccept(out -> Platform.runLater(() -> {
                    Toast.show("Rollout resumed: " + row.name());
                    detailsPane.log(out);
                    if (ui != null && ui.refresh() != null) {
                        ui.refresh().run();
                    }
                    if (token == selectionToken) loadRevisionsTab(row);
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to resume rollout."));
                    return null;
                });
    }

    /** Renders basic default deployment skeleton configuration manifest template. */
    private static String deploymentTemplate(final String namespace) {
        // The only placeholder is the namespace. The selector's matchLabels equal the pod template
        // labels, which apps/v1 requires for a Deployment to be accepted.
        return """
                apiVersion: apps/v1
                kind: Deployment
                metadata:
                  name: my-deployment
                  namespace: %s
                spec:
                  replicas: 2
                  selector:
                    matchLabels:
                      app: my-app
                  template:
                    metadata:
                      labels:
                        app: my-app
                    spec:
                      containers:
                        - name: app
                          image: nginx:stable
                          ports:
                            - containerPort: 80
                """.formatted(namespace);
    }
}
