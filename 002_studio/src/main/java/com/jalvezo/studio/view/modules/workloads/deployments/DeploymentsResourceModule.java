/*
 * Builds the deployments screen's table module: it lists deployments through the kubectl facade,
 * filters rows by text, defines columns with tone-coloured chips and a per-row action bar, and
 * offers Create, Apply YAML and Refresh header actions. Each cluster call runs asynchronously, and
 * its result is moved back onto the JavaFX thread with Platform.runLater before any dialog, toast
 * or pane is touched. The details pane fills its overview at once and registers loaders for the
 * health and YAML tabs. Those loaders share selectionToken so that results arriving after the
 * selection has changed are dropped. Pod lookups for Show Pods, Show Logs and the health tab all
 * use a label selector rebuilt from the matchLabels block of the deployment's YAML.
 */
package com.jalvezo.studio.view.modules.workloads.deployments;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.deployments.DeploymentRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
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

public final class DeploymentsResourceModule extends AbstractNamespacedWorkloadModule<DeploymentRow> {
    /**
     * One pane instance is reused for every selected row, so each selection must clear it and
     * reset its tab state before filling it again.
     */
    private final WorkloadDetailsPane detailsPane = new WorkloadDetailsPane();
    /**
     * Generation counter for the details pane. It is bumped on every selection and clear, and each
     * async loader compares its captured value with it before writing to the pane.
     */
    private long selectionToken;

    public DeploymentsResourceModule(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getCtx, Supplier<String> getNs) {
        super(kubectl, log, getCtx, getNs);
    }

    @Override public String title() {
        return "Workloads — Deployments";
    }

    @Override
    public CompletableFuture<List<DeploymentRow>> fetch() {
        // The context is read on each fetch, so a refresh always follows the currently selected
        // context.
        return kubectl.deployments.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<DeploymentRow> filter() {
        // The query is not lowercased here, so it is only compared against the lowercased name,
        // namespace and image. A null or blank query keeps every row.
        return (row, query) -> query == null || query.isBlank()
                || safeLower(row.nameProperty().get()).contains(query)
                || safeLower(row.namespaceProperty().get()).contains(query)
                || safeLower(row.imageProperty().get()).contains(query);
    }

    @Override
    public List<ColumnSpec<DeploymentRow, ?>> columns(ResourceUiContext ui) {
        // Updated and Available receive the whole row rather than one property, because their
        // cells compare the value with the replica total. Actions gets a null value because its
        // cell builds its buttons from the row alone.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", DeploymentRow::namespaceProperty),
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", DeploymentRow::nameProperty),
                ColumnSpec.custom(
                        "Ready",
                        90,
                        "-fx-alignment: CENTER;",
                        row -> row.readyProperty(),
                        WorkloadCellFactories.badge(WorkloadCellFactories::ratioTone)
                ),
                ColumnSpec.custom(
                        "Updated",
                        90,
                        "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(row),
                        progressCell(DeploymentRow::updatedProperty)
                ),
                ColumnSpec.custom(
                        "Available",
                        95,
                        "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(row),
                        progressCell(DeploymentRow::availableProperty)
                ),
                ColumnSpec.text("Replicas", 85, "-fx-alignment: CENTER;", DeploymentRow::replicasProperty),
                ColumnSpec.text("Image", 260, "-fx-alignment: CENTER;", DeploymentRow::imageProperty),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", DeploymentRow::ageProperty),
                ColumnSpec.custom(
                        "Actions",
                        180,
                        "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(ui)
                )
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        return List.of(
                ActionSpec.primary("Create", "fas-plus", e ->
                        YamlEditorDialog.open(
                                "Create Deployment",
                                "deployment.yaml",
                                yaml -> {
                                    // The equivalent command is echoed before the apply runs. The
                                    // "CREATE" tag is the only difference from the edit path,
                                    // which calls the two-argument applyYaml.
                                    ui.showCommand().accept("kubectl apply -f deployment.yaml");
                                    applyYaml(yaml, ui, "CREATE");
                                },
                                deploymentTemplate(defaultNamespaceForYaml())
                        )
                ),
                ActionSpec.primary("Apply YAML", "fas-upload", e -> applyYamlFromFile(ui)),
                ActionSpec.primary("Refresh", "fas-sync-alt", e -> ConfirmDialog.show(
                        "Refresh Deployments",
                        "Reload deployment list?",
                        ok -> {
                            // A cancelled confirmation does nothing; only a confirmed one echoes
                            // the command and reloads the table.
                            if (ok) {
                                ui.showCommand().accept("kubectl get deployments");
                                ui.refresh().run();
                            }
                        }
                ))
        );
    }

    @Override
    public Optional<DetailsPane<DeploymentRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override public Node node() {
                return detailsPane;
            }

            @Override public void onSelected(DeploymentRow selected) {
                // The pre-increment invalidates any YAML or health load still running for the
                // previously selected row.
                final long token = ++selectionToken;
                detailsPane.clear();
                detailsPane.setResourceName("Deployment — " + selected.namespace() + "/" + selected.name());
                detailsPane.showOverview(
                        """
                        Namespace: %s
                        Name: %s
                        Ready: %s
                        Updated: %s
                        Available: %s
                        Replicas: %s
                        Image: %s
                        Age: %s
                        """.formatted(
                                selected.namespaceProperty().get(),
                                selected.nameProperty().get(),
                                selected.readyProperty().get(),
                                selected.updatedProperty().get(),
                                selected.availableProperty().get(),
                                selected.replicasProperty().get(),
                                selected.imageProperty().get(),
                                selected.ageProperty().get()
                        )
                );
                // Only a placeholder is shown here; the real pod status comes from the health tab
                // loader registered below.
                detailsPane.showHealth("Open the Health tab to load backing pod status.");
                detailsPane.log("kubectl get deployment " + selected.name() + " -n " + selected.namespace() + " -o yaml");
                detailsPane.log("kubectl get pods -n " + selected.namespace() + " -l <deployment-selector>");
                // Tab state is reset first, then overview and activity are marked loaded because
                // their content was filled synchronously above. Health and YAML get loaders for
                // the pane to run later.
                detailsPane.resetTabLoadState();
                detailsPane.setTabLoaded("overview", true);
                detailsPane.setTabLoaded("activity", true);
                detailsPane.setTabLoader("health", () -> loadHealthTab(selected));
                detailsPane.showYaml("Open the YAML tab to load deployment manifest.");
                detailsPane.setTabLoader("yaml", () -> kubectl.deployments.yaml(getContext.get(), selected.namespace(), selected.name())
                        .thenAccept(yaml -> Platform.runLater(() -> {
                            // A stale result from an earlier selection is discarded, so a slow
                            // response cannot overwrite the newer row's manifest.
                            if (token != selectionToken) {
                                return;
                            }
                            detailsPane.showYaml(yaml);
                            detailsPane.finishTabLoad("yaml");
                        }))
                        .exceptionally(ex -> {
                            // A failure is also gated on the token, and it still calls
                            // finishTabLoad so the tab's load is closed the same way as on
                            // success.
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showYaml("Failed to load deployment YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));
            }

            @Override public void clear() {
                // Bumping the token makes every in-flight loader for the last selection ignore its
                // result.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    /**
     * The action list is built once per call and shared by every cell the factory creates. Each
     * button receives the UI context and the row it sits on.
     */
    private Callback<TableColumn<DeploymentRow, Object>, TableCell<DeploymentRow, Object>> actionsCell(ResourceUiContext ui) {
        List<WorkloadActionSpec<DeploymentRow>> actions = List.of(
                new WorkloadActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new WorkloadActionSpec<>("fas-project-diagram", "Show Pods", "action-exec", this::showPods),
                new WorkloadActionSpec<>("fas-file-alt", "Show Logs", "action-run", this::showLogs),
                new WorkloadActionSpec<>("fas-sliders-h", "Scale", "action-scale", this::scale),
                new WorkloadActionSpec<>("fas-redo", "Restart", "action-restart", this::restart),
                new WorkloadActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
        );

        return c -> new WorkloadActionsCell<>(
                actions,
                ui.showCommand(),
                ui.refresh()
        );
    }

    private Callback<TableColumn<DeploymentRow, DeploymentRow>, TableCell<DeploymentRow, DeploymentRow>> progressCell(
            Function<DeploymentRow, StringProperty> valueAccessor
    ) {
        // The chip label belongs to the cell and is reused when the table recycles the cell for
        // another row.
        return column -> new TableCell<>() {
            private final Label chip = new Label();

            @Override protected void updateItem(DeploymentRow item, boolean empty) {
                super.updateItem(item, empty);
                // Recycled cells can become empty, so the text and graphic must be cleared or an
                // old chip would stay visible.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }

                String value = valueAccessor.apply(item).get();
                chip.setText(value);
                // setAll replaces the previous tone class, so a reused cell cannot keep the colour
                // of the row it showed before.
                chip.getStyleClass().setAll("workload-chip", progressTone(value, item.replicasProperty().get()));
                setText(null);
                setGraphic(chip);
            }
        };
    }

    private void openYamlEditor(ResourceUiContext ui, DeploymentRow row) {
        String ctx = getContext.get();
        // The context is read once and used for both the echoed command and the fetch. The editor
        // is opened on the FX thread, and the edited text goes to applyYaml.
        ui.showCommand().accept("kubectl get deployment " + row.name() + " -n " + row.namespace() + " -o yaml --context " + ctx);
        kubectl.deployments.yaml(ctx, row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open(
                        "Edit Deployment",
                        row.name() + ".yaml",
                        edited -> applyYaml(edited, ui),
                        yaml
                )))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load deployment YAML."));
                    return null;
                });
    }

    private void showPods(ResourceUiContext ui, DeploymentRow row) {
        // resolveSelector already turns fetch errors into an empty string, so the blank check
        // covers both a failed fetch and a manifest without matchLabels.
        resolveSelector(row.namespace(), row.name())
                .thenAccept(selector -> Platform.runLater(() -> {
                    if (selector == null || selector.isBlank()) {
                        Toast.show("Unable to resolve deployment selector.");
                        return;
                    }
                    ui.showCommand().accept("kubectl get pods -n " + row.namespace() + " -l " + selector + " --context " + getContext.get());
                    PodsJumpView.open(kubectl, log, getContext.get(), row.namespace(), selector);
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to resolve deployment selector."));
                    return null;
                });
    }

    private void showLogs(ResourceUiContext ui, DeploymentRow row) {
        // The context is captured once for the pod listing and the logs command; resolveSelector
        // reads the context separately.
        String ctx = getContext.get();
        resolveSelector(row.namespace(), row.name())
                .thenAccept(selector -> {
                    if (selector == null || selector.isBlank()) {
                        Platform.runLater(() -> Toast.show("Unable to resolve deployment selector."));
                        return;
                    }
                    // This inner future is not returned to the outer chain, so its failures are
                    // reported only by its own exceptionally handler.
                    kubectl.pods.listBySelector(ctx, row.namespace(), selector)
                            .thenAccept(pods -> Platform.runLater(() -> {
                                // Zero pods shows a toast, more than one opens the related-pods
                                // view so the user can choose, and exactly one streams logs
                                // straight away.
                                if (pods.isEmpty()) {
                                    Toast.show("No backing pods found for this deployment.");
                                    return;
                                }
                                if (pods.size() > 1) {
                                    Toast.show("Multiple pods found. Opening Related Pods to choose the target pod.");
                                    ui.showCommand().accept("kubectl get pods -n " + row.namespace() + " -l " + selector + " --context " + ctx);
                                    PodsJumpView.open(kubectl, log, ctx, row.namespace(), selector);
                                    return;
                                }
                                PodRow pod = pods.get(0);
                                String cmd = buildLogsCommand(ctx, row.namespace(), pod.name());
                                ui.showCommand().accept(cmd);
                                TerminalDialog.open("Logs: " + pod.name(), cmd);
                            }))
                            .exceptionally(ex -> {
                                Platform.runLater(() -> Toast.show("Failed to resolve deployment pods."));
                                return null;
                            });
                })
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to resolve deployment selector."));
                    return null;
                });
    }

    private void scale(ResourceUiContext ui, DeploymentRow row) {
        InputDialog.open(
                "Scale Deployment",
                "Set the desired number of replicas for " + row.name() + ".",
                row.replicasProperty().get(),
                "Replicas",
                value -> {
                    try {
                        // Only the integer parse is checked: " 3 " becomes 3, while "3.5" or empty
                        // input falls through to the catch below.
                        int replicas = Integer.parseInt(value.trim());
                        ConfirmDialog.show(
                                "Scale Deployment",
                                "Scale deployment '" + row.name() + "' to " + replicas + " replicas?",
                                ok -> {
                                    if (!ok) {
                                        return;
                                    }
                                    String ctx = getContext.get();
                                    ui.showCommand().accept("kubectl scale deployment/" + row.name() + " -n " + row.namespace()
                                            + " --replicas=" + replicas + " --context " + ctx);
                                    kubectl.deployments.scale(ctx, row.namespace(), row.name(), replicas)
                                            .thenAccept(code -> Platform.runLater(() -> {
                                                // Exit code 0 reloads the table; any other code is
                                                // shown to the user, and an exception gets a generic
                                                // toast.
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
                                }
                        );
                    } catch (NumberFormatException e) {
                        Toast.show("Invalid replicas number.");
                    }
                }
        );
    }

    private void restart(ResourceUiContext ui, DeploymentRow row) {
        // Same flow as scale and delete: confirm, echo the command, run it, then refresh on exit
        // code 0 or show the code otherwise.
        ConfirmDialog.show(
                "Restart Deployment",
                "Restart deployment '" + row.name() + "'?",
                ok -> {
                    if (!ok) {
                        return;
                    }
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
                }
        );
    }

    private void delete(ResourceUiContext ui, DeploymentRow row) {
        // The table is only reloaded after a zero exit code, so a failed delete leaves the current
        // rows untouched.
        ConfirmDialog.show(
                "Delete Deployment",
                "Delete deployment '" + row.name() + "'?",
                ok -> {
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
                }
        );
    }

    private String defaultNamespaceForYaml() {
        String ns = getNamespace.get();
        // Null, blank or "All" in any case map to "default", e.g. "all" becomes "default" while
        // "kube-system" is kept.
        return ns == null || ns.isBlank() || "All".equalsIgnoreCase(ns) ? "default" : ns;
    }

    /**
     * Chooses the chip style class by comparing current against desired: "3"/"3" gives good,
     * "1"/"3" gives warn, "0"/"3" gives danger, and a total of "0" gives neutral. Null becomes ""
     * and fails the parse, so null or non-numeric text also gives neutral.
     */
    private static String progressTone(String value, String total) {
        try {
            int current = Integer.parseInt(value == null ? "" : value.trim());
            int desired = Integer.parseInt(total == null ? "" : total.trim());
            if (desired <= 0) {
                return "neutral";
            }
            if (current >= desired) {
                return "good";
            }
            return current == 0 ? "danger" : "warn";
        } catch (NumberFormatException e) {
            return "neutral";
        }
    }

    /**
     * Any failure in the fetch or the extraction becomes an empty string, so callers only need to
     * check for a blank selector.
     */
    private CompletableFuture<String> resolveSelector(String namespace, String deploymentName) {
        return kubectl.deployments.yaml(getContext.get(), namespace, deploymentName)
                .thenApply(this::extractMatchLabelsSelector)
                .exceptionally(ex -> "");
    }

    private String extractMatchLabelsSelector(String yaml) {
        return extractMatchLabelsSelectorFromYaml(yaml);
    }

    /**
     * Scans the YAML line by line and turns the first selector.matchLabels block into "key=value"
     * pairs joined by commas. For the template below, "selector:" sets state 1 at indent 2,
     * "matchLabels:" sets matchIndent 4, and "app: my-app" at indent 6 adds app=my-app. Then
     * "template:" at indent 2 ends the scan, so the result is "app=my-app". No labels gives "".
     */
    private static String extractMatchLabelsSelectorFromYaml(String yaml) {
        if (yaml == null || yaml.isBlank()) {
            return "";
        }
        String[] lines = yaml.split("\\R");
        int state = 0;
        int selectorIndent = -1;
        int matchIndent = -1;
        List<String> pairs = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int indent = countLeadingSpaces(line);

            // The trimmed line must be exactly "selector:", so a selector written inline on the
            // same line is not entered.
            if (state == 0 && "selector:".equals(trimmed)) {
                state = 1;
                selectorIndent = indent;
                continue;
            }
            // A line at or above the selector's indent leaves the block and resets all state.
            // Selector and matchLabels lines themselves are exempt, so a matchLabels at the same
            // indent still counts.
            if (state != 0 && indent <= selectorIndent && !"selector:".equals(trimmed) && !trimmed.startsWith("matchLabels:")) {
                state = 0;
                selectorIndent = -1;
                matchIndent = -1;
            }

            // Collection starts only on a bare "matchLabels:" line. An inline map such as
            // "matchLabels: {app: x}" is not read.
            if (state != 0 && matchIndent < 0 && "matchLabels:".equals(trimmed)) {
                matchIndent = indent;
                continue;
            }
            if (matchIndent >= 0) {
                // The first dedent ends the whole scan, so only one matchLabels block is ever
                // used.
                if (indent <= matchIndent) {
                    break;
                }
                // A line without a colon, such as a list item, also ends the block.
                if (!trimmed.contains(":")) {
                    break;
                }
                int idx = trimmed.indexOf(':');
                String key = trimmed.substring(0, idx).trim();
                // The value is everything after the first colon with quotes removed, e.g. app:
                // "web" gives app=web.
                String value = trimmed.substring(idx + 1).trim().replace("\"", "").replace("'", "");
                // Pairs with a blank key or value are dropped, e.g. a nested "foo:" header.
                if (!key.isBlank() && !value.isBlank()) {
                    pairs.add(key + "=" + value);
                }
            }
        }
        return String.join(",", pairs);
    }

    /**
     * Counts any leading whitespace characters, so a tab counts as one, the same as a space.
     */
    private static int countLeadingSpaces(String value) {
        int count = 0;
        while (count < value.length() && Character.isWhitespace(value.charAt(count))) {
            count++;
        }
        return count;
    }

    private void loadHealthTab(DeploymentRow row) {
        // The token is captured but not incremented. onSelected has already bumped it, and this
        // loader only checks whether the selection changed while it ran.
        final long token = selectionToken;
        final String ctx = getContext.get();
        resolveSelector(row.namespace(), row.name())
                .thenCompose(selector -> {
                    if (selector == null || selector.isBlank()) {
                        return CompletableFuture.completedFuture("Unable to resolve deployment selector.");
                    }
                    return kubectl.pods.listBySelector(ctx, row.namespace(), selector)
                            .thenApply(pods -> buildHealthSummary(
                                    "Deployment",
                                    row.name(),
                                    row.namespace(),
                                    selector,
                                    pods));
                })
                .thenAccept(summary -> Platform.runLater(() -> {
                    if (token != selectionToken) {
                        return;
                    }
                    detailsPane.showHealth(summary);
                    detailsPane.finishTabLoad("health");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (token != selectionToken) {
                            return;
                        }
                        detailsPane.showHealth("Failed to load deployment health.");
                        detailsPane.finishTabLoad("health");
                    });
                    return null;
                });
    }

    /**
     * Counts pod statuses and total restarts, and lists each pod on its own line. For example, one
     * Running pod with restarts "2" and one CrashLoopBackOff pod with restarts "5" give Running 1,
     * Other 1, Total Restarts 7.
     */
    private String buildHealthSummary(
            String type,
            String name,
            String namespace,
            String selector,
            List<PodRow> pods
    ) {
        int running = 0;
        int pending = 0;
        int failed = 0;
        int succeeded = 0;
        int other = 0;
        int restarts = 0;

        StringBuilder podLines = new StringBuilder();
        for (PodRow pod : pods) {
            String status = pod.statusProperty().get();
            // A null status maps to "" and so counts as Other; "Succeeded" and "Completed" share
            // one counter.
            switch (status == null ? "" : status) {
                case "Running" -> running++;
                case "Pending" -> pending++;
                case "Failed" -> failed++;
                case "Succeeded", "Completed" -> succeeded++;
                default -> other++;
            }
            try {
                // Non-numeric or null restart text is skipped and adds nothing, instead of
                // aborting the summary.
                restarts += Integer.parseInt(pod.restartsProperty().get().trim());
            } catch (Exception ignored) {
            }
            // The raw values are appended, so a null status or restarts value prints as "null" in
            // the pod list.
            podLines.append("- ").append(pod.nameProperty().get())
                    .append(" | Status: ").append(pod.statusProperty().get())
                    .append(" | Ready: ").append(pod.readyProperty().get())
                    .append(" | Restarts: ").append(pod.restartsProperty().get())
                    .append(System.lineSeparator());
        }

        // The trailing line separator of the pod list is trimmed before formatting, and an empty
        // list gets its own message.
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
                type,
                name,
                namespace,
                selector,
                pods.size(),
                running,
                pending,
                failed,
                succeeded,
                other,
                restarts,
                pods.isEmpty() ? "- No backing pods found." : podLines.toString().trim()
        );
    }

    /**
     * A blank context or namespace is omitted. For example, ctx "dev", ns "web" and pod "api-1"
     * give "kubectl --context dev logs -f --tail=200 api-1 -n web".
     */
    private String buildLogsCommand(String ctx, String ns, String pod) {
        StringBuilder cmd = new StringBuilder("kubectl");
        if (ctx != null && !ctx.isBlank()) {
            cmd.append(" --context ").append(ctx);
        }
        cmd.append(" logs -f --tail=200 ").append(pod);
        if (ns != null && !ns.isBlank()) {
            cmd.append(" -n ").append(ns);
        }
        return cmd.toString();
    }

    /**
     * Only the namespace is filled in. The selector's matchLabels match the pod template labels,
     * as apps/v1 Deployments require.
     */
    private static String deploymentTemplate(String namespace) {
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
