/*
 * Shows cluster nodes in a table with a lazily loaded details pane and actions to cordon, uncordon
 * and drain a node. Row data comes from fetch(); columns() supplies the cells and action buttons.
 * The details pane registers one loader per tab, and each loader runs a kubectl call off the FX
 * thread and posts its result back with Platform.runLater. A shared selection token lets late
 * results for a node that is no longer selected be dropped. The ResourceUiContext is captured from
 * columns() or headerActions(), and the pane's own action buttons need it before they do anything.
 */
package com.jalvezo.studio.view.modules.cluster.nodes;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.cluster.nodes.NodeRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.modules.common.AbstractClusterModule;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.IconActionSpec;
import com.jalvezo.studio.view.modules.common.IconActionsCell;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public final class NodesResourceModule extends AbstractClusterModule<NodeRow> {

    /**
     * A single pane instance is reused for every selection; onSelected clears and refills it
     * rather than building a new one.
     */
    private final NodeDetailsPane detailsPane = new NodeDetailsPane();
    // Bumped on every selection change so async results for a previously selected node are ignored.
    private long selectionToken = 0L;
    /**
     * The pane's Cordon, Uncordon and Drain buttons have no ResourceUiContext of their own, so
     * they reuse the one captured in columns() or headerActions(). Until one of those has run, the
     * buttons do nothing.
     */
    private ResourceUiContext cachedUi;
    /**
     * The last row passed to onSelected, or null once clear() has run, so the pane's buttons do
     * nothing after the selection is cleared.
     */
    private NodeRow selectedRow;

    /**
     * The pane callbacks ignore the node name they receive and act on selectedRow. They use the
     * same confirm-and-run paths as the table's row buttons.
     */
    public NodesResourceModule(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace) {
        super(kubectl, log, getContext, getNamespace);
        detailsPane.setOnCordon(nodeName -> {
            if (selectedRow != null && cachedUi != null) {
                cordon(cachedUi, selectedRow);
            }
        });
        detailsPane.setOnUncordon(nodeName -> {
            if (selectedRow != null && cachedUi != null) {
                uncordon(cachedUi, selectedRow);
            }
        });
        detailsPane.setOnDrain(nodeName -> {
            if (selectedRow != null && cachedUi != null) {
                drain(cachedUi, selectedRow);
            }
        });
    }

    @Override public String title() { return "Cluster — Nodes"; }

    @Override public String subtitle() { return "Manage cluster nodes"; }

    /**
     * The context is read on each fetch, so a refresh after a context switch lists the nodes of
     * the new context.
     */
    @Override public CompletableFuture<List<NodeRow>> fetch() { return kubectl.nodes.list(getContext.get()); }

    @Override
    public RowTextFilter<NodeRow> filter() {
        // A null or blank search text matches every row. Otherwise the lowercased name, roles or
        // cluster type must contain the text exactly as passed, for example "plane" matches roles
        // "control-plane".
        return (r, t) -> t == null || t.isBlank()
                || safeLower(r.nameProperty().get()).contains(t)
                || safeLower(r.rolesProperty().get()).contains(t)
                || safeLower(r.clusterTypeProperty().get()).contains(t);
    }

    @Override
    public List<ColumnSpec<NodeRow, ?>> columns(ResourceUiContext ui) {
        this.cachedUi = ui;
        // Status and Health both read statusProperty. Actions binds a constant null value because
        // its cell takes the row from the table itself, not from the cell item.
        return List.of(
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", NodeRow::nameProperty),
                ColumnSpec.custom("Status", 140, "-fx-alignment: CENTER;",
                        NodeRow::statusProperty,
                        BadgeCellFactories.badge(BadgeCellFactories::nodeStatusTone)),
                ColumnSpec.text("Roles", 180, "-fx-alignment: CENTER;", NodeRow::rolesProperty),
                ColumnSpec.custom("Health", 120, "-fx-alignment: CENTER;",
                        NodeRow::statusProperty,
                        nodeHealthMeterCell()),
                ColumnSpec.text("Version", 140, "-fx-alignment: CENTER;", NodeRow::versionProperty),
                ColumnSpec.custom("Cluster", 120, "-fx-alignment: CENTER;",
                        NodeRow::clusterTypeProperty,
                        BadgeCellFactories.badge(BadgeCellFactories::clusterTypeTone)),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", NodeRow::ageProperty),
                ColumnSpec.custom("Actions", 160, "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null), actionsCell(ui))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        // The module has no header buttons; this override only records the context for the
        // details-pane actions.
        this.cachedUi = ui;
        return List.of();
    }

    @Override
    public Optional<DetailsPane<NodeRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            // Every call returns the same shared pane node.
            @Override public Node node() { return detailsPane; }

            @Override
            public void onSelected(NodeRow row) {
                // A null selection leaves the pane showing the previous node.
                if (row == null) return;
                selectedRow = row;
                // Each loader below captures this token and compares it with the field when its
                // result arrives, so output for an earlier selection is never written into the
                // pane.
                long token = ++selectionToken;
                // The context and node name are captured now, so a tab opened later still queries
                // the node and context that were current at selection.
                String context = getContext.get();
                String node = row.name();

                detailsPane.clear();
                detailsPane.setNode(node);
                // A status such as "Ready,SchedulingDisabled" gives false here, which drives the
                // pane's cordon/uncordon state.
                boolean schedulable = !row.statusProperty().get().contains("SchedulingDisabled");
                detailsPane.setSchedulingStatus(schedulable);
                // These lines only record the command text in the pane; nothing is executed here.
                detailsPane.log("kubectl describe node " + node);
                detailsPane.log("kubectl get node " + node + " --show-labels");
                detailsPane.log("kubectl top node " + node);
                detailsPane.log("kubectl get node " + node + " -o yaml");

                // Each tab shows a placeholder until its loader completes, so switching nodes
                // never leaves the previous node's output visible.
                detailsPane.showOverview("Loading node details...");
                detailsPane.showHealth("Open the Health tab to load node health summary.");
                detailsPane.showUsage("Open the Usage tab to load node usage.");
                detailsPane.showYaml("Open the YAML tab to load node manifest.");
                detailsPane.showJoinInstructions("Open the Join Node tab to load join guidance.");

                detailsPane.resetTabLoadState();

                // describe output is parsed on the thread that completes the future, and only the
                // pane updates run on the FX thread. If the parser throws, the exceptionally
                // branch below still reports a failure and marks the tab finished.
                detailsPane.setTabLoader("overview", () -> kubectl.nodes.describe(context, node)
                        .thenAccept(text -> {
                            var parsed = NodeInspectionParser.parseDescribe(text);
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.setConditions(parsed.conditions());
                                detailsPane.setTaints(parsed.taints());
                                detailsPane.setCapacitySpecs(
                                        parsed.cpuCapacity(), parsed.cpuAllocatable(),
                                        parsed.memCapacity(), parsed.memAllocatable(),
                                        parsed.podsCapacity(), parsed.kubeletVersion(),
                                        parsed.osImage(), parsed.containerRuntime()
                                );
                                // The raw describe text is still shown beside the parsed
                                // conditions, taints and capacity.
                                detailsPane.showOverview(text);
                                detailsPane.finishTabLoad("overview");
                            });
                        }).exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showOverview("Failed to load node details.");
                                detailsPane.finishTabLoad("overview");
                            });
                            return null;
                        }));

                // The health tab combines two calls, so it is delegated to loadHealthTab.
                detailsPane.setTabLoader("health", () -> loadHealthTab(context, row));
                detailsPane.setTabLoader("usage", () -> kubectl.nodes.usage(context, node)
                        .thenAccept(text -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.showUsage(text);
                            detailsPane.finishTabLoad("usage");
                        })).exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showUsage("Failed to load node usage.");
                                detailsPane.finishTabLoad("usage");
                            });
                            return null;
                        }));
                detailsPane.setTabLoader("yaml", () -> kubectl.nodes.yaml(context, node)
                        .thenAccept(text -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.showYaml(text);
                            detailsPane.finishTabLoad("yaml");
                        })).exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showYaml("Failed to load node YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));
                // Join guidance depends only on the context, not on the selected node.
                detailsPane.setTabLoader("join", () -> kubectl.nodes.joinNodeInfo(context)
                        .thenAccept(text -> Platform.runLater(() -> {
                            if (token != selectionToken) return;
                            detailsPane.showJoinInstructions(text);
                            detailsPane.finishTabLoad("join");
                        })).exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showJoinInstructions("Failed to load node join instructions.");
                                detailsPane.finishTabLoad("join");
                            });
                            return null;
                        }));

                // Activity has no loader and is marked loaded immediately.
                detailsPane.setTabLoaded("activity", true);
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Bumping the token discards any results still in flight for the cleared
                // selection.
                selectionToken++;
                selectedRow = null;
                detailsPane.clear();
            }
        });
    }

    /**
     * All cells share one immutable action list. The method references match the (ui, row) handler
     * shape, and each cell is given the UI's command display and refresh hook.
     */
    private Callback<TableColumn<NodeRow, Object>, TableCell<NodeRow, Object>> actionsCell(ResourceUiContext ui) {
        List<IconActionSpec<NodeRow>> actions = List.of(
                new IconActionSpec<>("fas-ban", "Cordon", "action-toggle", this::cordon),
                new IconActionSpec<>("fas-play", "Uncordon", "action-run", this::uncordon),
                new IconActionSpec<>("fas-sign-out-alt", "Drain", "action-delete", this::drain)
        );
        return col -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void cordon(ResourceUiContext ui, NodeRow row) {
        // Nothing runs until the user confirms. The context is read after confirmation, so a
        // context switch while the dialog is open is honoured.
        ConfirmDialog.show("Cordon Node", "Mark node '" + row.name() + "' unschedulable?", ok -> {
            if (!ok) return;
            String context = getContext.get();
            // The command text is shown before the call starts.
            ui.showCommand().accept("kubectl cordon " + row.name() + " --context " + context);
            kubectl.nodes.cordon(context, row.name())
                    .thenAccept(code -> Platform.runLater(() -> {
                        // Exit code 0 refreshes the table so the new status appears. Any other
                        // code is shown in a toast, for example "Cordon failed (exit 1)".
                        if (code == 0) ui.refresh().run();
                        else Toast.show("Cordon failed (exit " + code + ")");
                    }))
                    .exceptionally(ex -> {
                        // An exceptional completion, not a non-zero exit, ends up here.
                        Platform.runLater(() -> Toast.show("Cordon failed."));
                        return null;
                    });
        });
    }

    private void uncordon(ResourceUiContext ui, NodeRow row) {
        // Follows the same confirm, show command, run, then refresh-or-toast sequence as cordon.
        ConfirmDialog.show("Uncordon Node", "Allow scheduling again on node '" + row.name() + "'?", ok -> {
            if (!ok) return;
            String context = getContext.get();
            ui.showCommand().accept("kubectl uncordon " + row.name() + " --context " + context);
            kubectl.nodes.uncordon(context, row.name())
                    .thenAccept(code -> Platform.runLater(() -> {
                        if (code == 0) ui.refresh().run();
                        else Toast.show("Uncordon failed (exit " + code + ")");
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> Toast.show("Uncordon failed."));
                        return null;
                    });
        });
    }

    private void drain(ResourceUiContext ui, NodeRow row) {
        // The context is read before the drain dialog opens and is used for both the dialog and
        // the call.
        String context = getContext.get();
        NodeDrainDialog.show(row.name(), context, options -> {
            // The displayed command and the kubectl call both come from the dialog options.
            ui.showCommand().accept(options.commandLine());
            List<String> flags = new ArrayList<>();
            if (options.ignoreDaemonSets()) flags.add("--ignore-daemonsets");
            if (options.deleteEmptyDirData()) flags.add("--delete-emptydir-data");
            if (options.force()) flags.add("--force");
            flags.add("--grace-period=" + options.gracePeriodSeconds());
            kubectl.nodes.drain(context, row.name(), flags)
                    .thenAccept(code -> Platform.runLater(() -> {
                        if (code == 0) {
                            // Unlike cordon, a successful drain also shows a toast before
                            // refreshing.
                            Toast.show("Node " + row.name() + " drained successfully.");
                            ui.refresh().run();
                        } else {
                            Toast.show("Drain failed (exit " + code + ")");
                        }
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> Toast.show("Drain failed."));
                        return null;
                    });
        });
    }

    private void loadHealthTab(String context, NodeRow row) {
        // The token is read when the tab loader runs, not when it was registered. It still matches
        // because onSelected replaces the loaders on every new selection.
        long token = selectionToken;

        var describeFuture = kubectl.nodes.describe(context, row.name());
        // A usage failure becomes the text "Metrics unavailable." so the combined summary can
        // still be built. A describe failure fails the whole tab.
        var usageFuture = kubectl.nodes.usage(context, row.name())
                .exceptionally(ex -> "Metrics unavailable.");

        // thenCombine waits for both calls before the summary is built.
        describeFuture.thenCombine(usageFuture, (describe, usage) -> buildHealthSummary(row, describe, usage))
                .thenAccept(text -> Platform.runLater(() -> {
                    if (token != selectionToken) return;
                    detailsPane.showHealth(text);
                    detailsPane.finishTabLoad("health");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (token != selectionToken) return;
                        detailsPane.showHealth("Failed to load node health.");
                        detailsPane.finishTabLoad("health");
                    });
                    return null;
                });
    }

    /**
     * Every extractor returns placeholder text instead of null, so the formatted summary never
     * contains "null" for describe-derived fields.
     */
    private String buildHealthSummary(NodeRow row, String describe, String usage) {
        String ready = extractConditionValue(describe, "Ready");
        String memoryPressure = extractConditionValue(describe, "MemoryPressure");
        String diskPressure = extractConditionValue(describe, "DiskPressure");
        String pidPressure = extractConditionValue(describe, "PIDPressure");
        // Uses the same SchedulingDisabled test as onSelected, so the two displays agree.
        String schedulable = row.statusProperty().get().contains("SchedulingDisabled") ? "No" : "Yes";
        String taints = extractSectionValue(describe, "Taints:");
        String allocatable = extractAllocatableBlock(describe);
        String usageLine = extractUsageLine(usage, row.name());

        // The values fill the placeholders strictly in order: five row fields, five health
        // signals, then the allocatable block and the usage line.
        return ("""
                Node: %s
                Roles: %s
                Cluster Type: %s
                Kubernetes Version: %s
                Age: %s

                Health Signals
                - Ready: %s
                - Schedulable: %s
                - Memory Pressure: %s
                - Disk Pressure: %s
                - PID Pressure: %s
                - Taints: %s

                Capacity Snapshot
                %s

                Current Usage
                %s
                """).formatted(
                row.nameProperty().get(),
                row.rolesProperty().get(),
                row.clusterTypeProperty().get(),
                row.versionProperty().get(),
                row.ageProperty().get(),
                ready,
                schedulable,
                memoryPressure,
                diskPressure,
                pidPressure,
                taints,
                allocatable,
                usageLine
        );
    }

    /**
     * Scans for the "Conditions:" header, then reads indented rows until the first non-indented,
     * non-blank line starts a new section. A row such as "  Ready   True   ..." yields "True". The
     * trailing space in the match keeps "Ready" from matching a longer name that only starts with
     * it.
     */
    private String extractConditionValue(String describe, String conditionName) {
        if (describe == null || describe.isBlank()) return "Unknown";
        String[] lines = describe.split("\\R");
        boolean inConditions = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("Conditions:")) {
                inConditions = true;
                continue;
            }
            if (inConditions) {
                if (trimmed.isEmpty()) continue;
                // Leaving the indented block means the condition is not listed, so the method
                // falls through to "Unknown".
                if (!line.startsWith("  ")) break;
                if (trimmed.startsWith(conditionName + " ")) {
                    String[] parts = trimmed.split("\\s+");
                    return parts.length >= 2 ? parts[1] : "Unknown";
                }
            }
        }
        return "Unknown";
    }

    private String extractSectionValue(String describe, String prefix) {
        if (describe == null || describe.isBlank()) return "--";
        for (String line : describe.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith(prefix)) {
                String value = trimmed.substring(prefix.length()).trim();
                return value.isBlank() ? "--" : value;
            }
        }
        return "--";
    }

    /**
     * Collects the indented lines under an exact "Allocatable:" header as bullets, for example "
     * cpu: 4" becomes "- cpu: 4". The final trim removes the trailing line separator.
     */
    private String extractAllocatableBlock(String describe) {
        if (describe == null || describe.isBlank()) return "Allocatable resources unavailable.";
        String[] lines = describe.split("\\R");
        boolean inAllocatable = false;
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.equals("Allocatable:")) {
                inAllocatable = true;
                continue;
            }
            if (inAllocatable) {
                if (trimmed.isEmpty()) continue;
                if (!line.startsWith("  ")) break;
                out.append("- ").append(trimmed).append(System.lineSeparator());
            }
        }
        return out.isEmpty() ? "Allocatable resources unavailable." : out.toString().trim();
    }

    private String extractUsageLine(String usage, String nodeName) {
        // The "Metrics unavailable" text set in loadHealthTab is recognised here and replaced with
        // an install hint.
        if (usage == null || usage.isBlank() || usage.contains("Metrics unavailable")) {
            return "Metrics unavailable. Install or enable Metrics Server.";
        }
        String[] lines = usage.split("\\R");
        for (String line : lines) {
            String trimmed = line.trim();
            // Requiring a space after the name keeps "node-1" from matching a row for "node-10".
            if (trimmed.startsWith(nodeName + " ")) {
                return trimmed;
            }
        }
        // If no row matches, the whole usage output is shown.
        return usage.trim();
    }

    /**
     * The meter ignores the cell's item and reads the row by index. It shows a full bar only for a
     * plain Ready status.
     */
    private Callback<TableColumn<NodeRow, String>, TableCell<NodeRow, String>> nodeHealthMeterCell() {
        return tc -> new TableCell<>() {
            private final ProgressBar bar = new ProgressBar(1);
            private final Label label = new Label("100%");
            private final HBox box = new HBox(6, bar, label);
            {
                bar.setPrefWidth(50.0);
                box.setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Guards against empty cells and indexes left stale after the item list shrinks.
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                    return;
                }

                var row = getTableView().getItems().get(getIndex());
                // The match is exact apart from case: "Ready" gives a full bar labelled "Healthy",
                // while "NotReady" or "Ready,SchedulingDisabled" gives 0.2 and "Pressure". A null
                // status is treated as not ready.
                boolean ready = row.statusProperty().get() != null
                        && row.statusProperty().get().equalsIgnoreCase("Ready");
                bar.setProgress(ready ? 1.0 : 0.2);
                bar.setStyle(ready ? "-fx-accent: #22c55e;" : "-fx-accent: #ef4444;");
                label.setText(ready ? "Healthy" : "Pressure");
                label.setStyle(ready
                        ? "-fx-text-fill: #16a34a; -fx-font-size: 10.5px; -fx-font-weight: 700;"
                        : "-fx-text-fill: #dc2626; -fx-font-size: 10.5px; -fx-font-weight: 700;");
                setGraphic(box);
            }
        };
    }
}
