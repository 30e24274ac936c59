/*
 * Backs the DaemonSets table by fetching rows through the kubectl facade for the current context
 * and namespace. It also supplies the text filter, the columns, the header actions, a details pane
 * and the per-row actions. Show Pods, Show Logs and the Health tab all resolve the pod selector
 * the same way: they fetch the DaemonSet YAML and read its matchLabels into a key=value list. The
 * selectionToken counter is shared by the details pane and its async loaders, which drop results
 * once the selection has moved on. Async results go back to the JavaFX thread through
 * Platform.runLater before they touch the UI.
 */
package com.jalvezo.studio.view.modules.workloads.daemonsets;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.daemonsets.DaemonSetRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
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

public final class DaemonSetsResourceModule extends AbstractNamespacedWorkloadModule<DaemonSetRow> {

    /**
     * One pane node serves every selection. Each detailsPane() call returns a new wrapper, but
     * every wrapper renders into this same node.
     */
    private final WorkloadDetailsPane detailsPane = new WorkloadDetailsPane();
    /**
     * Generation counter that goes up on every selection and every clear. Async loaders capture it
     * and discard their result if it has changed by the time they finish.
     */
    private long selectionToken;

    public DaemonSetsResourceModule(KubectlFacade kubectl,
                                    Consumer<String> log,
                                    Supplier<String> getContext,
                                    Supplier<String> getNamespace) {
        super(kubectl, log, getContext, getNamespace);
    }

    @Override
    public String title() {
        return "Workloads — DaemonSets";
    }

    @Override
    public CompletableFuture<List<DaemonSetRow>> fetch() {
        // The context is read at call time, so each refresh follows whichever context is currently
        // selected.
        return kubectl.daemonSets.list(getContext.get(), effectiveNamespaceOrNull());
    }

    @Override
    public RowTextFilter<DaemonSetRow> filter() {
        // A null or blank query matches every row. Row values go through safeLower, but q is
        // compared exactly as passed in.
        return (row, q) -> q == null || q.isBlank()
                || safeLower(row.nameProperty().get()).contains(q)
                || safeLower(row.namespaceProperty().get()).contains(q)
                || safeLower(row.imageProperty().get()).contains(q);
    }

    @Override
    public List<ColumnSpec<DaemonSetRow, ?>> columns(ResourceUiContext ui) {
        // The progress columns bind the whole row as the cell value, because each cell needs both
        // its own count and the desired count. The Actions column binds null.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", DaemonSetRow::namespaceProperty),
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", DaemonSetRow::nameProperty),
                ColumnSpec.text("Desired", 80, "-fx-alignment: CENTER;", DaemonSetRow::desiredProperty),
                ColumnSpec.custom("Current", 80, "-fx-alignment: CENTER;", r -> new ReadOnlyObjectWrapper<>(r), desiredProgressCell(DaemonSetRow::currentProperty)),
                ColumnSpec.custom("Ready", 80, "-fx-alignment: CENTER;", r -> new ReadOnlyObjectWrapper<>(r), desiredProgressCell(DaemonSetRow::readyProperty)),
                ColumnSpec.custom("Up-to-date", 100, "-fx-alignment: CENTER;", r -> new ReadOnlyObjectWrapper<>(r), desiredProgressCell(DaemonSetRow::upToDateProperty)),
                ColumnSpec.custom("Available", 100, "-fx-alignment: CENTER;", r -> new ReadOnlyObjectWrapper<>(r), desiredProgressCell(DaemonSetRow::availableProperty)),
                ColumnSpec.text("Image", 260, "-fx-alignment: CENTER;", DaemonSetRow::imageProperty),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", DaemonSetRow::ageProperty),
                ColumnSpec.custom("Actions", 180, "-fx-alignment: CENTER;", r -> new ReadOnlyObjectWrapper<>(null), actionsCell(ui))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        return standardHeaderActions("Create DaemonSet", "daemonset-template.yaml", "kubectl get daemonsets", ui);
    }

    @Override
    public Optional<DetailsPane<DaemonSetRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(DaemonSetRow row) {
                // Incrementing the counter here makes any YAML or health load still running for
                // the previous row stale before the new content is drawn.
                long token = ++selectionToken;
                detailsPane.clear();
                detailsPane.setResourceName("DaemonSet — " + row.namespace() + "/" + row.name());
                detailsPane.showOverview("""
                        Namespace: %s
                        Name: %s
                        Desired: %s
                        Current: %s
                        Ready: %s
                        Up-to-date: %s
                        Available: %s
                        Image: %s
                        Age: %s
                        """.formatted(
                        row.namespaceProperty().get(),
                        row.nameProperty().get(),
                        row.desiredProperty().get(),
                        row.currentProperty().get(),
                        row.readyProperty().get(),
                        row.upToDateProperty().get(),
                        row.availableProperty().get(),
                        row.imageProperty().get(),
                        row.ageProperty().get()
                ));
                detailsPane.showHealth("Open the Health tab to load backing pod status.");
                detailsPane.log("kubectl get daemonset " + row.name() + " -n " + row.namespace() + " -o yaml");
                detailsPane.log("kubectl get pods -n " + row.namespace() + " -l <daemonset-selector>");
                // Load flags are reset before overview and activity are marked loaded, so flags
                // from the previous row don't carry over. Those two tabs are filled synchronously
                // above, while health and YAML keep placeholders until their loaders run.
                detailsPane.resetTabLoadState();
                detailsPane.setTabLoaded("overview", true);
                detailsPane.setTabLoaded("activity", true);
                detailsPane.setTabLoader("health", () -> loadHealthTab(row));
                detailsPane.showYaml("Open the YAML tab to load DaemonSet manifest.");
                // The token check runs on the FX thread, so a slow fetch for a row that is no
                // longer selected cannot overwrite the current pane. finishTabLoad is called on
                // both the success and the failure path.
                detailsPane.setTabLoader("yaml", () -> kubectl.daemonSets.yaml(getContext.get(), row.namespace(), row.name())
                        .thenAccept(yaml -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.showYaml(yaml);
                            detailsPane.finishTabLoad("yaml");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showYaml("Failed to load DaemonSet YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));
            }

            @Override
            public void clear() {
                // Clearing bumps the counter too, so loads that are still pending won't repaint a
                // pane that was emptied.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<DaemonSetRow, Object>, TableCell<DaemonSetRow, Object>> actionsCell(ResourceUiContext ui) {
        // The action list is built once per columns() call and shared by every cell the returned
        // factory creates.
        List<WorkloadActionSpec<DaemonSetRow>> actions = List.of(
                new WorkloadActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
                new WorkloadActionSpec<>("fas-project-diagram", "Show Pods", "action-exec", this::showPods),
                new WorkloadActionSpec<>("fas-file-alt", "Show Logs", "action-run", this::showLogs),
                new WorkloadActionSpec<>("fas-redo", "Restart", "action-restart", this::restart),
                new WorkloadActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
        );
        return col -> new WorkloadActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    /**
     * The chip shows only the current count, and the "current/desired" string is used only to
     * choose a tone class. For example, current "2" and desired "3" give the text "2" and the tone
     * from ratioTone("2/3").
     */
    private Callback<TableColumn<DaemonSetRow, DaemonSetRow>, TableCell<DaemonSetRow, DaemonSetRow>> desiredProgressCell(
            Function<DaemonSetRow, StringProperty> valueAccessor) {
        return column -> new TableCell<>() {
            private final Label chip = new Label();

            @Override
            protected void updateItem(DaemonSetRow item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an empty cell must clear both its text and
                // its graphic.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                String current = valueAccessor.apply(item).get();
                String display = current + "/" + item.desiredProperty().get();
                chip.setText(current);
                chip.getStyleClass().setAll("workload-chip", WorkloadCellFactories.ratioTone(display));
                setText(null);
                setGraphic(chip);
            }
        };
    }

    private void openYamlEditor(ResourceUiContext ui, DaemonSetRow row) {
        String ctx = getContext.get();
        // The echoed command is only shown to the user; the fetch itself goes through the facade
        // with the same context.
        ui.showCommand().accept("kubectl get daemonset " + row.name() + " -n " + row.namespace() + " -o yaml --context " + ctx);
        kubectl.daemonSets
                .yaml(ctx, row.namespace(), row.name())
                .thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open(
                        "Edit DaemonSet",
                        row.name() + ".yaml",
                        edited -> applyYaml(edited, ui),
                        yaml
                )))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to load DaemonSet YAML."));
                    return null;
                });
    }

    private void showPods(ResourceUiContext ui, DaemonSetRow row) {
        // resolveSelector already turns fetch and parse failures into "", so those cases reach the
        // "Unable to resolve" toast rather than the exceptionally branch below.
        resolveSelector(row.namespace(), row.name())
                .thenAccept(selector -> Platform.runLater(() -> {
                    if (selector == null || selector.isBlank()) {
                        Toast.show("Unable to resolve DaemonSet selector.");
                        return;
                    }
                    // Unlike showLogs, the context is read again here, after the selector arrives.
                    ui.showCommand().accept("kubectl get pods -n " + row.namespace() + " -l " + selector + " --context " + getContext.get());
                    PodsJumpView.open(kubectl, log, getContext.get(), row.namespace(), selector);
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to resolve DaemonSet selector."));
                    return null;
                });
    }

    private void showLogs(ResourceUiContext ui, DaemonSetRow row) {
        // The context is captured once, so the selector lookup, the pod list and the logs command
        // all use the same context even if the user switches mid-flight.
        String ctx = getContext.get();
        resolveSelector(row.namespace(), row.name())
                .thenAccept(selector -> {
                    if (selector == null || selector.isBlank()) {
                        Platform.runLater(() -> Toast.show("Unable to resolve DaemonSet selector."));
                        return;
                    }
                    // This inner future is not chained into the outer one, so its failures are
                    // handled only by its own exceptionally.
                    kubectl.pods.listBySelector(ctx, row.namespace(), selector)
                            .thenAccept(pods -> Platform.runLater(() -> {
                                if (pods.isEmpty()) {
                                    Toast.show("No backing pods found for this DaemonSet.");
                                    return;
                                }
                                // With several pods there is no single log target, so the
                                // related-pods view opens for the user to choose. Exactly one pod
                                // leads straight to a followed logs terminal.
                                if (pods.size() > 1) {
                                    Toast.show("Multiple pods found. Opening Related Pods to choose the target pod.");
                                    ui.showCommand().accept("kubectl get pods -n " + row.namespace() + " -l " + selector + " --context " + ctx);
                                    PodsJumpView.open(kubectl, log, ctx, row.namespace(), selector);
                                    return;
                                }
                                PodRow pod = pods.get(0);
                                String command = buildLogsCommand(ctx, row.namespace(), pod.name());
                                ui.showCommand().accept(command);
                                TerminalDialog.open("Logs: " + pod.name(), command);
                            }))
                            .exceptionally(ex -> {
                                Platform.runLater(() -> Toast.show("Failed to resolve DaemonSet pods."));
                                return null;
                            });
                })
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to resolve DaemonSet selector."));
                    return null;
                });
    }

    private void restart(ResourceUiContext ui, DaemonSetRow row) {
        // Nothing runs until the dialog is confirmed. Exit code 0 refreshes the table, a non-zero
        // code shows that code, and an exception shows a generic message.
        ConfirmDialog.show("Restart DaemonSet", "Restart DaemonSet '" + row.name() + "'?", ok -> {
            if (!ok) return;
            String ctx = getContext.get();
            ui.showCommand().accept("kubectl rollout restart daemonset/" + row.name() + " -n " + row.namespace() + " --context " + ctx);
            kubectl.daemonSets.restart(ctx, row.namespace(), row.name())
                    .thenAccept(exit -> Platform.runLater(() -> {
                        if (exit == 0) {
                            ui.refresh().run();
                        } else {
                            Toast.show("Restart failed (exit " + exit + ")");
                        }
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> Toast.show("Restart failed."));
                        return null;
                    });
        });
    }

    private void delete(ResourceUiContext ui, DaemonSetRow row) {
        // Same flow as restart: confirm first, refresh on exit code 0, report the code otherwise.
        ConfirmDialog.show("Delete DaemonSet", "Delete DaemonSet '" + row.name() + "'?", ok -> {
            if (!ok) return;
            String ctx = getContext.get();
            ui.showCommand().accept("kubectl delete daemonset/" + row.name() + " -n " + row.namespace() + " --context " + ctx);
            kubectl.daemonSets.delete(ctx, row.namespace(), row.name())
                    .thenAccept(exit -> Platform.runLater(() -> {
                        if (exit == 0) {
                            ui.refresh().run();
                        } else {
                            Toast.show("Delete failed (exit " + exit + ")");
                        }
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> Toast.show("Delete failed."));
                        return null;
                    });
        });
    }

    /**
     * exceptionally comes after thenApply, so a failure in either the fetch or the parse yields
     * "". Callers treat that the same as a manifest with no matchLabels.
     */
    private CompletableFuture<String> resolveSelector(String namespace, String name) {
        return kubectl.daemonSets.yaml(getContext.get(), namespace, name)
                .thenApply(this::extractMatchLabelsSelector)
                .exceptionally(ex -> "");
    }

    // Builds a "key=value,..." label selector from the first selector.matchLabels block of the manifest.
    private String extractMatchLabelsSelector(String yaml) {
        if (yaml == null || yaml.isBlank()) {
            return "";
        }
        // \R splits on any line-break style, so CRLF manifests parse the same as LF.
        String[] lines = yaml.split("\\R");
        boolean inSelector = false;
        boolean inMatchLabels = false;
        int selectorIndent = -1;
        int matchLabelsIndent = -1;
        List<String> parts = new ArrayList<>();

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int indent = countLeadingSpaces(line);

            if (!inSelector && "selector:".equals(trimmed)) {
                inSelector = true;
                selectorIndent = indent;
                continue;
            }
            // A line at or above the selector's indent closes the block, except a line starting
            // with matchLabels:, which may sit at that same indent.
            if (inSelector && indent <= selectorIndent && !"selector:".equals(trimmed) && !trimmed.startsWith("matchLabels:")) {
                inSelector = false;
                inMatchLabels = false;
            }

            if (inSelector && !inMatchLabels && "matchLabels:".equals(trimmed)) {
                inMatchLabels = true;
                matchLabelsIndent = indent;
                continue;
            }
            if (inMatchLabels) {
                // The first line back at or above the matchLabels indent ends the scan entirely,
                // so only one block is read. For example, "  selector:" then "    matchLabels:"
                // then "      app: web" then "      tier: \"front\"" then "  template:" gives
                // "app=web,tier=front".
                if (indent <= matchLabelsIndent) {
                    break;
                }
                // A line without a colon inside the block, such as a list item, also stops the
                // scan.
                if (!trimmed.contains(":")) {
                    break;
                }
                // The split is at the first colon, so a value that contains colons keeps them; "k:
                // a:b" gives value "a:b".
                int colon = trimmed.indexOf(':');
                String key = trimmed.substring(0, colon).trim();
                // Both quote characters are removed anywhere in the value, and entries whose key
                // or value is blank are skipped.
                String value = trimmed.substring(colon + 1).trim().replace("\"", "").replace("'", "");
                if (!key.isBlank() && !value.isBlank()) {
                    parts.add(key + "=" + value);
                }
            }
        }
        return String.join(",", parts);
    }

    /**
     * Any whitespace character counts as one, so a tab counts the same as a single space.
     */
    private int countLeadingSpaces(String line) {
        int i = 0;
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
            i++;
        }
        return i;
    }

    private void loadHealthTab(DaemonSetRow row) {
        // The token is read, not incremented, so the result is tied to the selection that is
        // current when the loader runs.
        long token = selectionToken;
        String ctx = getContext.get();
        resolveSelector(row.namespace(), row.name())
                .thenCompose(selector -> {
                    if (selector == null || selector.isBlank()) {
                        // An unresolved selector becomes the summary text itself, so the tab still
                        // shows a message and is marked finished.
                        return CompletableFuture.completedFuture("Unable to resolve DaemonSet selector.");
                    }
                    // thenCompose flattens the pod-list future, so its failures reach the single
                    // exceptionally below.
                    return kubectl.pods.listBySelector(ctx, row.namespace(), selector)
                            .thenApply(pods -> buildHealthSummary("DaemonSet", row.name(), row.namespace(), selector, pods));
                })
                .thenAccept(summary -> Platform.runLater(() -> {
                    if (token != selectionToken) return;
                    detailsPane.showHealth(summary);
                    detailsPane.finishTabLoad("health");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (token != selectionToken) return;
                        detailsPane.showHealth("Failed to load DaemonSet health.");
                        detailsPane.finishTabLoad("health");
                    });
                    return null;
                });
    }

    private String buildHealthSummary(String kind, String name, String namespace, String selector, List<PodRow> pods) {
        int running = 0;
        int pending = 0;
        int failed = 0;
        int succeeded = 0;
        int other = 0;
        int restarts = 0;
        StringBuilder rows = new StringBuilder();
        for (PodRow pod : pods) {
            // A null status falls into "other", and "Succeeded" and "Completed" share one bucket.
            // For example, pods Running (restarts "2"), Pending ("0") and CrashLoopBackOff ("5")
            // give running 1, pending 1, other 1 and restarts 7.
            String status = pod.statusProperty().get() == null ? "" : pod.statusProperty().get();
            switch (status) {
                case "Running" -> running++;
                case "Pending" -> pending++;
                case "Failed" -> failed++;
                case "Succeeded", "Completed" -> succeeded++;
                default -> other++;
            }
            // A null or non-numeric restart value adds nothing to the total.
            try {
                restarts += Integer.parseInt(pod.restartsProperty().get().trim());
            } catch (Exception ex) {
            }
            // The raw status is printed here, so a null status shows as "null" in the list even
            // though it was counted as other.
            rows.append("- ").append(pod.nameProperty().get())
                    .append(" | Status: ").append(pod.statusProperty().get())
                    .append(" | Ready: ").append(pod.readyProperty().get())
                    .append(" | Restarts: ").append(pod.restartsProperty().get())
                    .append(System.lineSeparator());
        }
        // An empty pod list prints a placeholder line. Otherwise the rows are trimmed to drop the
        // final line separator.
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
                kind, name, namespace, selector,
                pods.size(), running, pending, failed, succeeded, other, restarts,
                pods.isEmpty() ? "- No backing pods found." : rows.toString().trim()
        );
    }

    /**
     * The --context and -n flags are added only when their values are non-blank. For example, ctx
     * "dev", namespace "kube-system" and pod "agent-x" give "kubectl --context dev logs -f
     * --tail=200 agent-x -n kube-system".
     */
    private String buildLogsCommand(String ctx, String namespace, String pod) {
        StringBuilder command = new StringBuilder("kubectl");
        if (ctx != null && !ctx.isBlank()) {
            command.append(" --context ").append(ctx);
        }
        command.append(" logs -f --tail=200 ").append(pod);
        if (namespace != null && !namespace.isBlank()) {
            command.append(" -n ").append(namespace);
        }
        return command.toString();
    }

}
