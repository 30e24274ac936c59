/*
 * Node list module for the cluster view. It fetches node rows for the current context through the
 * kubectl facade, filters them by name, roles or cluster type, and renders status and cluster-type
 * badges plus per-row cordon, uncordon and drain buttons. Selecting a row resets the shared
 * NodeDetailsPane and attaches one loader per tab; each loader fetches its text asynchronously and
 * writes back through Platform.runLater. The selectionToken counter ties these paths together:
 * every selection and every clear bumps it, and each callback drops its result when the value it
 * captured is no longer current.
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

public final class NodesResourceModule extends AbstractClusterModule<NodeRow> {

    private final NodeDetailsPane detailsPane = new NodeDetailsPane();
    /**
     * Generation counter for the details pane: onSelected and the details clear increment it, and
     * async callbacks compare it against the value they captured.
     */
    private long selectionToken;

    public NodesResourceModule(KubectlFacade kubectl,
                               Consumer<String> showCommand,
                               Supplier<String> getContext,
                               Supplier<String> getNamespace) {
        super(kubectl, showCommand, getContext, getNamespace);
    }

    @Override
    public String title() {
        return "Cluster — Nodes";
    }

    @Override
    public String subtitle() {
        return "Manage cluster nodes";
    }

    @Override
    public CompletableFuture<List<NodeRow>> fetch() {
        // Only the context is passed; the namespace supplier given to the constructor is not read
        // anywhere in this class.
        return kubectl.nodes.list(getContext.get());
    }

    @Override
    public RowTextFilter<NodeRow> filter() {
        // A null or blank query matches every row; otherwise a row matches when its name, roles or
        // cluster type, passed through safeLower, contains the query text.
        return (row, lower) -> lower == null || lower.isBlank()
                || safeLower(row.nameProperty().get()).contains(lower)
                || safeLower(row.rolesProperty().get()).contains(lower)
                || safeLower(row.clusterTypeProperty().get()).contains(lower);
    }

    @Override
    public List<ColumnSpec<NodeRow, ?>> columns(ResourceUiContext context) {
        // The Actions column is bound to a constant null value because its cells draw buttons
        // through actionsCell rather than showing cell data.
        return List.of(
                ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", NodeRow::nameProperty),
                ColumnSpec.custom("Status", 140, "-fx-alignment: CENTER;", NodeRow::statusProperty, BadgeCellFactories.badge(BadgeCellFactories::nodeStatusTone)),
                ColumnSpec.text("Roles", 180, "-fx-alignment: CENTER;", NodeRow::rolesProperty),
                ColumnSpec.text("Version", 140, "-fx-alignment: CENTER;", NodeRow::versionProperty),
                ColumnSpec.custom("Cluster", 120, "-fx-alignment: CENTER;", NodeRow::clusterTypeProperty, BadgeCellFactories.badge(BadgeCellFactories::clusterTypeTone)),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", NodeRow::ageProperty),
                ColumnSpec.custom("Actions", 160, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<Object>(null), actionsCell(context))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {
        return List.of(
                ActionSpec.primary("Refresh", "fas-sync-alt", e -> context.refresh().run())
        );
    }

    @Override
    public Optional<DetailsPane<NodeRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(NodeRow row) {
                if (row == null) {
                    return;
                }

                // Incrementing before any loader is attached means every callback below captures
                // this selection's value, while any callback still running for a previous row now
                // fails its token check.
                long token = ++selectionToken;
                // Context and name are captured once, so loaders that run later still target this
                // row and context.
                String ctx = getContext.get();
                String nodeName = row.name();
                // clear fills every area with empty-state text; setNode, the log lines and the
                // show calls that follow then overwrite that text or append to it.
                detailsPane.clear();
                detailsPane.setNode(nodeName);
                // These log lines only list the kubectl commands behind the tabs; nothing is
                // executed here.
                detailsPane.log("kubectl describe node " + nodeName);
                detailsPane.log("kubectl get node " + nodeName + " --show-labels");
                detailsPane.log("kubectl top node " + nodeName);
                detailsPane.log("kubectl get node " + nodeName + " -o yaml");

                detailsPane.showOverview("Loading node details...");
                detailsPane.showHealth("Open the Health tab to load node health summary.");
                detailsPane.showUsage("Open the Usage tab to load node usage.");
                detailsPane.showYaml("Open the YAML tab to load node manifest.");
                detailsPane.showJoinInstructions("Open the Join Node tab to load join guidance.");
                // Resetting again here, after clear already did so, leaves every tab in its
                // initial load state just before the loaders are attached.
                detailsPane.resetTabLoadState();

                // Each loader handles success and failure on the JavaFX thread: the output or a
                // failure message replaces the placeholder, and finishTabLoad is called for the
                // same key, but only while the captured token is still current.
                detailsPane.setTabLoader("overview", () -> kubectl.nodes.describe(ctx, nodeName)
                        .thenAccept(out -> Platform.runLater(() -> {
                            // A mismatch means another row was selected, or the pane was cleared,
                            // after this request started, so the stale output is discarded without
                            // marking the tab finished.
                            if (token != selectionToken) {
                                return;
                            }
                            detailsPane.showOverview(out);
                            detailsPane.finishTabLoad("overview");
                        }))
                        .exceptionally(ex -> {
                            // The failure path posts its own runLater with the same token check
                            // and returns null so the chain completes normally.
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showOverview("Failed to load node details.");
                                detailsPane.finishTabLoad("overview");
                            });
                            return null;
                        }));

                // Health combines two fetches, so it is delegated to loadHealthTab, which reads
                // the token when the loader is invoked.
                detailsPane.setTabLoader("health", () -> loadHealthTab(ctx, row));

                detailsPane.setTabLoader("usage", () -> kubectl.nodes.usage(ctx, nodeName)
                        .thenAccept(out -> Platform.runLater(() -> {
                            if (token != selectionToken) {
                                return;
                            }
                            detailsPane.showUsage(out);
                            detailsPane.finishTabLoad("usage");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showUsage("Failed to load node usage.");
                                detailsPane.finishTabLoad("usage");
                            });
                            return null;
                        }));

                detailsPane.setTabLoader("yaml", () -> kubectl.nodes.yaml(ctx, nodeName)
                        .thenAccept(out -> Platform.runLater(() -> {
                            if (token != selectionToken) {
                                return;
                            }
                            detailsPane.showYaml(out);
                            detailsPane.finishTabLoad("yaml");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showYaml("Failed to load node YAML.");
                                detailsPane.finishTabLoad("yaml");
                            });
                            return null;
                        }));

                // Join guidance depends only on the context, not on the selected node.
                detailsPane.setTabLoader("join", () -> kubectl.nodes.joinNodeInfo(ctx)
                        .thenAccept(out -> Platform.runLater(() -> {
                            if (token != selectionToken) {
                                return;
                            }
                            detailsPane.showJoinInstructions(out);
                            detailsPane.finishTabLoad("join");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showJoinInstructions("Failed to load node join instructions.");
                                detailsPane.finishTabLoad("join");
                            });
                            return null;
                        }));

                // Activity has no loader because the log lines above already fill it, so it is
                // marked as loaded directly.
                detailsPane.setTabLoaded("activity", true);
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Bumping the token before clearing makes in-flight loads from the last selection
                // discard their results instead of refilling the emptied pane.
                selectionToken++;
                detailsPane.clear();
            }
        });
    }

    /**
     * One action list is built per call and shared by every cell the returned factory creates;
     * each handler is a method that takes the context and the row.
     */
    private Callback<TableColumn<NodeRow, Object>, TableCell<NodeRow, Object>> actionsCell(ResourceUiContext context) {
        List<IconActionSpec<NodeRow>> actions = List.of(
                new IconActionSpec<>("fas-ban", "Cordon", "action-toggle", this::cordon),
                new IconActionSpec<>("fas-play", "Uncordon", "action-run", this::uncordon),
                new IconActionSpec<>("fas-sign-out-alt", "Drain", "action-delete", this::drain)
        );
        return column -> new IconActionsCell<>(actions, context.showCommand(), context.refresh());
    }

    /**
     * Nothing runs until the dialog reports confirmation. The command line sent to showCommand is
     * composed here for display and is separate from the facade call. Exit code 0 refreshes the
     * list so the row status shows the change; any other code appears in a toast such as "Cordon
     * failed (exit 1)", and an exceptional completion gives a toast without a code.
     */
    private void cordon(ResourceUiContext context, NodeRow row) {
        ConfirmDialog.show("Cordon Node", "Mark node '" + row.name() + "' unschedulable?", confirmed -> {
            if (!confirmed) {
                return;
            }
            // The context is read after confirmation, so it is whatever context is current when
            // the user confirms.
            String ctx = getContext.get();
            context.showCommand().accept("kubectl cordon " + row.name() + " --context " + ctx);
            kubectl.nodes.cordon(ctx, row.name())
                    .thenAccept(exitCode -> Platform.runLater(() -> {
                        if (exitCode == 0) {
                            context.refresh().run();
                        } else {
                            Toast.show("Cordon failed (exit " + exitCode + ")");
                        }
                    }))
                    .exceptionally(ex -> {
                        // Like the success path, the failure toast is posted through
                        // Platform.runLater; returning null completes the chain normally.
                        Platform.runLater(() -> Toast.show("Cordon failed."));
                        return null;
                    });
        });
    }

    /**
     * Same confirm, echo, run and refresh-or-toast sequence as cordon, calling the facade's
     * uncordon.
     */
    private void uncordon(ResourceUiContext context, NodeRow row) {
        ConfirmDialog.show("Uncordon Node", "Allow scheduling again on node '" + row.name() + "'?", confirmed -> {
            if (!confirmed) {
                return;
            }
            String ctx = getContext.get();
            context.showCommand().accept("kubectl uncordon " + row.name() + " --context " + ctx);
            kubectl.nodes.uncordon(ctx, row.name())
                    .thenAccept(exitCode -> Platform.runLater(() -> {
                        if (exitCode == 0) {
                            context.refresh().run();
                        } else {
                            Toast.show("Uncordon failed (exit " + exitCode + ")");
                        }
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> Toast.show("Uncordon failed."));
                        return null;
                    });
        });
    }

    /**
     * Same sequence as cordon; the echoed line shows the daemonset and emptydir-data flags, but
     * the facade's drain call decides what actually runs.
     */
    private void drain(ResourceUiContext context, NodeRow row) {
        ConfirmDialog.show("Drain Node", "Drain node '" + row.name() + "'?", confirmed -> {
            if (!confirmed) {
                return;
            }
            String ctx = getContext.get();
            context.showCommand().accept("kubectl drain " + row.name() + " --ignore-daemonsets --delete-emptydir-data --context " + ctx);
            kubectl.nodes.drain(ctx, row.name())
                    .thenAccept(exitCode -> Platform.runLater(() -> {
                        if (exitCode == 0) {
                            context.refresh().run();
                        } else {
                            Toast.show("Drain failed (exit " + exitCode + ")");
                        }
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> Toast.show("Drain failed."));
                        return null;
                    });
        });
    }

    /**
     * Both the describe and the usage requests start before thenCombine joins them. A usage
     * failure is replaced by "Metrics unavailable.", so the summary still renders from describe
     * alone; a describe failure skips the combiner and reaches the failure handler below.
     */
    private void loadHealthTab(String ctx, NodeRow row) {
        // The token is read, not incremented, so this load belongs to whichever selection is
        // current when the loader runs.
        long token = selectionToken;
        kubectl.nodes.describe(ctx, row.name())
                .thenCombine(
                        kubectl.nodes.usage(ctx, row.name()).exceptionally(ex -> "Metrics unavailable."),
                        (describeOut, usageOut) -> buildHealthSummary(row, describeOut, usageOut))
                .thenAccept(health -> Platform.runLater(() -> {
                    if (token != selectionToken) {
                        return;
                    }
                    detailsPane.showHealth(health);
                    detailsPane.finishTabLoad("health");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (token != selectionToken) {
                            return;
                        }
                        detailsPane.showHealth("Failed to load node health.");
                        detailsPane.finishTabLoad("health");
                    });
                    return null;
                });
    }

    /**
     * Builds a plain-text report from the row's own fields plus values parsed from the describe
     * and usage output; each extractor returns placeholder text ("Unknown", "--" or an unavailable
     * message) instead of failing on a missing section.
     */
    private String buildHealthSummary(NodeRow row, String describeOut, String usageOut) {
        String ready = extractConditionValue(describeOut, "Ready");
        String memoryPressure = extractConditionValue(describeOut, "MemoryPressure");
        String diskPressure = extractConditionValue(describeOut, "DiskPressure");
        String pidPressure = extractConditionValue(describeOut, "PIDPressure");
        // Schedulability comes from the list row's status, not from describe: a status such as
        // "Ready,SchedulingDisabled" gives No.
        boolean schedulable = !row.statusProperty().get().contains("SchedulingDisabled");

        String taints = extractSectionValue(describeOut, "Taints:");
        String allocatable = extractAllocatableBlock(describeOut);
        String usageLine = extractUsageLine(usageOut, row.name());

        // The template has thirteen placeholders filled in order, so adding a line means adding
        // its argument at the same position.
        return """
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
                """.formatted(
                row.nameProperty().get(),
                row.rolesProperty().get(),
                row.clusterTypeProperty().get(),
                row.versionProperty().get(),
                row.ageProperty().get(),
                ready,
                schedulable ? "Yes" : "No",
                memoryPressure,
                diskPressure,
                pidPressure,
                taints,
                allocatable,
                usageLine
        );
    }

    /**
     * Scans for the "Conditions:" header, then reads indented lines until the section ends; on a
     * line whose first token is the condition type, the second token is returned, so "
     * MemoryPressure   False ..." gives "False".
     */
    private String extractConditionValue(String describeOut, String conditionType) {
        if (describeOut == null || describeOut.isBlank()) {
            return "Unknown";
        }
        String[] lines = describeOut.split("\\R");
        boolean inConditions = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("Conditions:")) {
                inConditions = true;
                continue;
            }
            if (!inConditions) {
                continue;
            }
            if (trimmed.isEmpty()) {
                continue;
            }
            // A non-blank line without two leading spaces starts the next describe section, so the
            // scan stops there and the result is Unknown.
            if (!line.startsWith("  ")) {
                break;
            }
            // The trailing space requires the whole first token to equal the type, not just begin
            // with it.
            if (trimmed.startsWith(conditionType + " ")) {
                String[] parts = trimmed.split("\\s+");
                return parts.length >= 2 ? parts[1] : "Unknown";
            }
        }
        return "Unknown";
    }

    private String extractSectionValue(String describeOut, String prefix) {
        if (describeOut == null || describeOut.isBlank()) {
            return "--";
        }
        String[] lines = describeOut.split("\\R");
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith(prefix)) {
                String value = trimmed.substring(prefix.length()).trim();
                return value.isBlank() ? "--" : value;
            }
        }
        return "--";
    }

    /**
     * Collects the indented lines under "Allocatable:" as a dash list, stopping at the first
     * non-blank unindented line; for example "  cpu: 4" becomes "- cpu: 4".
     */
    private String extractAllocatableBlock(String describeOut) {
        if (describeOut == null || describeOut.isBlank()) {
            return "Allocatable resources unavailable.";
        }
        String[] lines = describeOut.split("\\R");
        boolean inAllocatable = false;
        StringBuilder block = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.trim();
            // Exact equality, unlike startsWith, so a line with text after the colon does not open
            // the block.
            if (trimmed.equals("Allocatable:")) {
                inAllocatable = true;
                continue;
            }
            if (!inAllocatable) {
                continue;
            }
            if (trimmed.isEmpty()) {
                continue;
            }
            if (!line.startsWith("  ")) {
                break;
            }
            block.append("- ").append(trimmed).append(System.lineSeparator());
        }
        // Trimming drops the separator after the last item; if no indented lines were found, the
        // unavailable message is returned.
        return block.isEmpty() ? "Allocatable resources unavailable." : block.toString().trim();
    }

    private String extractUsageLine(String usageOut, String nodeName) {
        // The "Metrics unavailable" check catches the fallback text that loadHealthTab substitutes
        // when the usage fetch fails, and turns it into a hint about Metrics Server.
        if (usageOut == null || usageOut.isBlank() || usageOut.contains("Metrics unavailable")) {
            return "Metrics unavailable. Install or enable Metrics Server.";
        }
        String[] lines = usageOut.split("\\R");
        for (String line : lines) {
            String trimmed = line.trim();
            // The trailing space requires the first column to be exactly the node name, which
            // skips the header row and any other node whose name merely starts the same way; with
            // no such line, the whole trimmed output is shown.
            if (trimmed.startsWith(nodeName + " ")) {
                return trimmed;
            }
        }
        return usageOut.trim();
    }
}
