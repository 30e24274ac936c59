/*
 * Backs the pods tab of a resource list: it fetches pod rows through the kubectl facade for the
 * current context and namespace, filters them by text, builds the table columns with port-forward
 * and action buttons, and feeds a details pane with describe, logs and events tabs. Context and
 * namespace are read from suppliers at each call, so a switch affects the next request. Selecting
 * a row bumps a selection token, and every async result is applied on the FX thread only if it
 * still belongs to that selection. Live logs are polled every three seconds on one daemon thread.
 * A separate atomic token cancels any poll that has already been scheduled or is waiting on a
 * response when polling stops or restarts.
 */
package com.jalvezo.studio.view.modules.workloads.pods;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.PodContainerDialog;
import com.jalvezo.studio.view.component.dialog.PortForwardDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.component.terminal.TerminalDialog;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.ResourceModule;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;
import com.jalvezo.studio.view.modules.workloads.common.WorkloadCellFactories;
import com.jalvezo.studio.view.util.PopupThemeSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * {@link ResourceModule} implementation for Kubernetes pods.
 */
public class PodsResourceModule implements ResourceModule<PodRow> {

    private final KubectlFacade kubectl;
    private final Consumer<String> log;
    private final Supplier<String> getContext;
    private final Supplier<String> getNamespace;
    private final PodDetailsPane detailsPane = new PodDetailsPane();
    /**
     * One daemon thread runs all log polls, so polls never overlap and the thread does not keep
     * the JVM alive on exit.
     */
    private final ScheduledExecutorService logPoller = Executors.newSingleThreadScheduledExecutor(daemonThreadFactory());
    /**
     * Incremented by every start and stop of polling; a scheduled refresh carries the value it was
     * started with and gives up when they differ, so a task that is already running or a late
     * response cannot write logs after a stop.
     */
    private final AtomicLong logPollToken = new AtomicLong();

    /**
     * Volatile because stopLogPolling can run on the FX thread or on whatever thread completes a
     * failed log future.
     */
    private volatile ScheduledFuture<?> logPollTask;
    /**
     * The pod the pane currently shows; isCurrentRow compares against it from FX callbacks and
     * from the poller thread.
     */
    private volatile PodRow currentRow;
    private volatile List<String> currentContainers = List.of();
    /**
     * Incremented on every selection and clear; describe, events and container callbacks capture
     * it and drop their result once it has moved on. It is compared only inside Platform.runLater
     * blocks.
     */
    private long selectionToken;

    public PodsResourceModule(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext,
                              Supplier<String> getNamespace) {
        this.kubectl = kubectl;
        this.log = log;
        this.getContext = getContext;
        this.getNamespace = getNamespace;
    }

    @Override
    public String title() {
        return "Workloads — Pods";
    }

    @Override
    public String subtitle() {
        String ns = getNamespace.get();
        // Null or blank namespace is shown as all namespaces, e.g. "" gives "Namespace: All".
        return "Namespace: " + (ns == null || ns.isBlank() ? "All" : ns);
    }

    @Override
    public CompletableFuture<List<PodRow>> fetch() {
        return kubectl.pods.list(getContext.get(), getNamespace.get());
    }

    @Override
    public RowTextFilter<PodRow> filter() {
        return (row, filterText) -> {
            if (filterText == null || filterText.isBlank()) {
                return true;
            }
            // Each field is lowercased with Locale.ROOT and tested with contains against
            // filterText exactly as passed in; e.g. filter "run" matches status "Running" through
            // "running".
            String name = row.nameProperty().get().toLowerCase(Locale.ROOT);
            String namespace = row.namespaceProperty().get().toLowerCase(Locale.ROOT);
            String owner = row.ownerProperty().get().toLowerCase(Locale.ROOT);
            String status = row.statusProperty().get().toLowerCase(Locale.ROOT);
            return name.contains(filterText)
                    || namespace.contains(filterText)
                    || owner.contains(filterText)
                    || status.contains(filterText);
        };
    }

    @Override
    public List<ColumnSpec<PodRow, ?>> columns(ResourceUiContext context) {
        // Port FW and Actions have no cell value; their cells look up the pod by row index
        // instead.
        return List.of(
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", PodRow::namespaceProperty),
                ColumnSpec.text("Name", 260, "-fx-alignment: CENTER;", PodRow::nameProperty),
                ColumnSpec.text("Owner", 190, "-fx-alignment: CENTER;", PodRow::ownerProperty),
                ColumnSpec.custom("Ready", 80, "-fx-alignment: CENTER;", PodRow::readyProperty,
                        WorkloadCellFactories.badge(WorkloadCellFactories::ratioTone)),
                ColumnSpec.custom("Status", 110, "-fx-alignment: CENTER;", PodRow::statusProperty,
                        WorkloadCellFactories.badge(WorkloadCellFactories::podStatusTone)),
                ColumnSpec.custom("Restarts", 90, "-fx-alignment: CENTER;", PodRow::restartsProperty,
                        WorkloadCellFactories.badge(WorkloadCellFactories::countTone)),
                ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", PodRow::ageProperty),
                ColumnSpec.custom("Port FW", 110, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null),
                        portForwardCell(context)),
                ColumnSpec.custom("Actions", 170, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(context))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {
        // Create and Apply YAML both send the edited text through kubectl.apply, differing only in
        // mode CREATE versus UPDATE; the command string shown is display text, since no file with
        // that name is written.
        return List.of(
                ActionSpec.primary("Create", "fas-plus", event ->
                        YamlEditorDialog.open("Create Pod", "pod-template.yaml", yaml -> {
                            context.showCommand().accept("kubectl apply -f pod-template.yaml");
                            applyYaml(yaml, context, "CREATE");
                        })),
                ActionSpec.primary("Apply YAML", "fas-upload", event ->
                        YamlEditorDialog.open("Apply YAML", "resource.yaml", yaml -> {
                            context.showCommand().accept("kubectl apply -f resource.yaml");
                            applyYaml(yaml, context, "UPDATE");
                        })),
                ActionSpec.primary("Refresh", "fas-sync-alt", event ->
                        ConfirmDialog.show(
                                "Refresh Pods",
                                "Reload pod list?",
                                confirmed -> {
                                    // A cancelled dialog leaves the list untouched.
                                    if (confirmed) {
                                        context.showCommand().accept("kubectl get pods");
                                        context.refresh().run();
                                    }
                                }))
        );
    }

    @Override
    public Optional<DetailsPane<PodRow>> detailsPane() {
        // Each call returns a new wrapper, but all of them share the one PodDetailsPane field and
        // this module's selection state.
        return Optional.of(new DetailsPane<>() {
            @Override
            public javafx.scene.Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(PodRow row) {
                if (row == null) {
                    return;
                }
                // Captured so every callback below can tell whether a newer selection or a clear
                // has happened since.
                long token = ++selectionToken;
                String contextName = getContext.get();
                String namespace = row.namespaceProperty().get();
                String name = row.nameProperty().get();

                // Polling stops before the row changes so a poll for the previous pod cannot
                // repaint the new pod's logs.
                stopLogPolling();
                currentRow = row;
                currentContainers = List.of();
                detailsPane.clear();
                detailsPane.setPod(namespace, name);
                detailsPane.showDescribe("Loading describe output...");
                detailsPane.showLogs("Open the Logs tab to load pod logs.");
                detailsPane.showEvents("Open the Events tab to load pod events.");

                // Containers are resolved up front so the logs tab can offer a choice; the first
                // one is preselected, and an empty list leaves no selection.
                kubectl.pods.listContainers(contextName, namespace, name)
                        .thenAccept(containers -> Platform.runLater(() -> {
                            if (token != selectionToken || !isCurrentRow(row)) {
                                return;
                            }
                            currentContainers = List.copyOf(containers);
                            detailsPane.setLogContainers(containers, containers.isEmpty() ? null : containers.get(0));
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken || !isCurrentRow(row)) {
                                    return;
                                }
                                currentContainers = List.of();
                                detailsPane.setLogContainers(List.of(), null);
                                Toast.show("Failed to resolve pod containers.");
                            });
                            return null;
                        });

                // Cleared before new loaders are installed so each tab loads again for the new pod
                // instead of keeping the previous pod's loaded state.
                detailsPane.resetTabLoadState();
                // Uses currentRow at the moment options change rather than the captured row, and
                // reloads only while the logs tab is visible.
                detailsPane.setLogsOptionsListener(() -> {
                    PodRow selected = currentRow;
                    if (selected != null && detailsPane.isTabActive("logs")) {
                        loadLogsTab(selected);
                    }
                });

                // Describe and events check only the selection token, so a response is dropped
                // after any newer selection, even of the same pod.
                detailsPane.setTabLoader("describe", () -> kubectl.pods.describe(contextName, namespace, name)
                        .thenAccept(text -> Platform.runLater(() -> {
                            if (token != selectionToken) {
                                return;
                            }
                            detailsPane.showDescribe(text);
                            detailsPane.finishTabLoad("describe");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showDescribe("Failed to load pod details.");
                                detailsPane.finishTabLoad("describe");
                            });
                            return null;
                        }));

                // Logs are guarded by isCurrentRow inside loadLogsTab rather than the token, so
                // the options listener can reload them for the current pod.
                detailsPane.setTabLoader("logs", () -> loadLogsTab(row));

                detailsPane.setTabLoader("events", () -> kubectl.pods.events(contextName, namespace, name)
                        .thenAccept(text -> Platform.runLater(() -> {
                            if (token != selectionToken) {
                                return;
                            }
                            detailsPane.showEvents(text);
                            detailsPane.finishTabLoad("events");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (token != selectionToken) {
                                    return;
                                }
                                detailsPane.showEvents("Failed to load pod events.");
                                detailsPane.finishTabLoad("events");
                            });
                            return null;
                        }));

                detailsPane.activateTab("describe");
            }

            @Override
            public void clear() {
                // Stops polling and bumps the token so any describe, events or container result
                // still in flight is dropped after the pane is cleared.
                stopLogPolling();
                selectionToken++;
                currentRow = null;
                currentContainers = List.of();
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<PodRow, Object>, TableCell<PodRow, Object>> portForwardCell(ResourceUiContext context) {
        // Each cell owns one button and tooltip and reuses them as the table recycles the cell
        // across rows.
        return column -> new TableCell<>() {
            private final Button forwardBtn = new Button("", new FontIcon("fas-random"));
            private final Tooltip tooltip = TooltipSupport.create("");

            {
                forwardBtn.getStyleClass().addAll("action-icon-btn", "action-forward");
                forwardBtn.setTooltip(tooltip);
                PopupThemeSupport.syncTooltip(tooltip, forwardBtn);
                forwardBtn.setOnAction(event -> {
                    // A recycled cell may have an index outside the current items, so the click is
                    // ignored then.
                    if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                        PodRow item = getTableView().getItems().get(getIndex());
                        String contextName = getContext.get();
                        String namespace = item.namespace();
                        String pod = item.name();
                        // Port-forwards are tracked per service key; a pod named web-1 uses
                        // "pod/web-1" both for the active check and for start.
                        String service = "pod/" + pod;
                        // Checked before the dialog so a second forward for the same pod is
                        // refused without asking for ports.
                        if (kubectl.portForward.hasActiveForService(contextName, namespace, service)) {
                            Toast.show("Port-forward already active for " + pod);
                            return;
                        }
                        // An empty Optional from the dialog means it was cancelled and nothing is
                        // started.
                        PortForwardDialog.open().ifPresent(ports -> {
                            String portForwardCommand = kubectl.pods.buildPortForwardCommand(contextName, namespace, pod, ports);
                            context.showCommand().accept(portForwardCommand);
                            try {
                                // start is called on the FX thread and signals failure by
                                // throwing; the catch reports it through a toast and the log, and
                                // leaves the button state unchanged.
                                kubectl.portForward.start(contextName, namespace, service, ports);
                                log.accept("Started port-forward for pod " + pod + " on " + ports);
                                Toast.show("Port-forward started for " + pod + " (" + ports + ")");
                                // Restyles the button at once rather than waiting for the table to
                                // redraw the cell.
                                updateForwardState(item);
                            } catch (RuntimeException ex) {
                                Toast.show("Failed to start port-forward");
                                log.accept("Port-forward failed for pod " + pod + ": " + ex.getMessage());
                            }
                        });
                    }
                });
            }

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or out-of-range cells show nothing, so a recycled cell never keeps a stale
                // button.
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                } else {
                    PodRow row = getTableView().getItems().get(getIndex());
                    // The active state is recomputed on each redraw, so forwards started or
                    // stopped elsewhere show only when the cell updates.
                    updateForwardState(row);
                    HBox box = new HBox(forwardBtn);
                    box.setAlignment(Pos.CENTER);
                    box.setSpacing(8);
                    setGraphic(box);
                }
            }

            private void updateForwardState(PodRow item) {
                String contextName = getContext.get();
                // A null context counts as inactive without querying the port-forward registry.
                boolean active = contextName != null && kubectl.portForward.hasActiveForService(
                        contextName,
                        item.namespace(),
                        "pod/" + item.name()
                );
                // Removed first so repeated updates never add the class twice.
                forwardBtn.getStyleClass().remove("action-active");
                if (active) {
                    forwardBtn.getStyleClass().add("action-active");
                    tooltip.setText("Port-forward active");
                } else {
                    tooltip.setText("Start port-forward");
                }
            }
        };
    }

    private Callback<TableColumn<PodRow, Object>, TableCell<PodRow, Object>> actionsCell(ResourceUiContext context) {
        // Each cell gets the shared details pane and openTerminal as its terminal callback, plus
        // this tab's command display and refresh hooks.
        return column -> new PodActionsCellReusable(
                kubectl,
                getContext,
                log,
                context.showCommand(),
                context.refresh(),
                this::openTerminal,
                detailsPane
        );
    }

    private void applyYaml(String yaml, ResourceUiContext context) {
        // Defaults to UPDATE mode.
        applyYaml(yaml, context, "UPDATE");
    }

    private void applyYaml(String yaml, ResourceUiContext context, String mode) {
        // Blank input is rejected before any kubectl call.
        if (yaml == null || yaml.isBlank()) {
            Toast.show("YAML content cannot be empty!");
            return;
        }
        String contextName = getContext.get();
        log.accept("Applying YAML to context: " + contextName);
        // Exit code 0 means success and refreshes the list; any other code is shown, e.g. "Failed
        // to apply YAML (exit 1)".
        kubectl.apply.apply(contextName, yaml, mode).thenAccept(exitCode -> Platform.runLater(() -> {
            if (exitCode == 0) {
                Toast.show("YAML applied successfully!");
                context.refresh().run();
            } else {
                Toast.show("Failed to apply YAML (exit " + exitCode + ")");
            }
        })).exceptionally(ex -> {
            Platform.runLater(() -> Toast.show("Failed to apply YAML."));
            return null;
        });
    }

    /**
     * The container is resolved on the FX thread after listing: a given name is kept; otherwise
     * two or more containers open a chooser preset to the first, one container is used directly,
     * and none leaves it empty for buildExecCommand.
     */
    private void openTerminal(String namespace, String podName, String containerName) {
        if (podName == null || namespace == null) {
            Toast.show("Please select a pod first.");
            return;
        }
        String contextName = getContext.get();
        kubectl.pods.listContainers(contextName, namespace, podName).thenAccept(containers -> Platform.runLater(() -> {
            String selectedContainer = containerName;
            if (selectedContainer == null || selectedContainer.isBlank()) {
                // E.g. containers [app, sidecar] with no name given opens the chooser; cancelling
                // it or choosing blank aborts without opening a terminal.
                if (containers.size() > 1) {
                    selectedContainer = PodContainerDialog.open(podName, containers, containers.get(0)).orElse(null);
                    if (selectedContainer == null || selectedContainer.isBlank()) {
                        return;
                    }
                } else if (containers.size() == 1) {
                    selectedContainer = containers.get(0);
                }
            }
            String execCommand = kubectl.pods.buildExecCommand(contextName, namespace, podName, selectedContainer);
            log.accept("Opening terminal for pod: " + podName + " in namespace: " + namespace + " [context: " + contextName + "]");
            TerminalDialog.open("Exec: " + podName, execCommand);
        })).exceptionally(ex -> {
            Platform.runLater(() -> Toast.show("Failed to resolve pod containers."));
            return null;
        });
    }

    private void loadLogsTab(PodRow row) {
        if (row == null) {
            return;
        }
        String contextName = getContext.get();
        String namespace = row.namespaceProperty().get();
        String name = row.nameProperty().get();
        // Reads the container and tail-line count from the pane at call time, so changed log
        // options take effect on the next load.
        kubectl.pods.logs(contextName, namespace, name, detailsPane.selectedContainer(), detailsPane.tailLines())
                .thenAccept(text -> Platform.runLater(() -> {
                    // Only isCurrentRow is checked, so a response for a pod that is no longer
                    // shown is dropped.
                    if (!isCurrentRow(row)) {
                        return;
                    }
                    detailsPane.showLogs(text);
                    detailsPane.finishTabLoad("logs");
                    // Each successful load decides polling afresh from the live-logs toggle,
                    // starting or stopping it as needed.
                    if (detailsPane.liveLogsEnabled()) {
                        startLogPolling(row);
                    } else {
                        stopLogPolling();
                    }
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (!isCurrentRow(row)) {
                            return;
                        }
                        detailsPane.showLogs("Failed to load pod logs.");
                        detailsPane.finishTabLoad("logs");
                    });
                    return null;
                });
    }

    private void startLogPolling(PodRow row) {
        // Stopping first keeps at most one polling task scheduled.
        stopLogPolling();
        long token = logPollToken.incrementAndGet();
        // First run after three seconds, then three seconds after each run ends; a run ends once
        // the request is issued, not when the logs arrive.
        logPollTask = logPoller.scheduleWithFixedDelay(() -> refreshLogs(row, token), 3, 3, TimeUnit.SECONDS);
    }

    private void stopLogPolling() {
        // Bumped even when no task exists, so responses from an earlier poll still in flight are
        // dropped.
        logPollToken.incrementAndGet();
        ScheduledFuture<?> task = logPollTask;
        if (task != null) {
            // Passing true interrupts the poller thread if a refresh is running at that moment.
            task.cancel(true);
            logPollTask = null;
        }
    }

    private void refreshLogs(PodRow row, long token) {
        // While the logs tab is hidden or live logs are off, the tick does nothing but the task
        // stays scheduled; this check runs on the poller thread.
        if (row == null || token != logPollToken.get() || !detailsPane.isTabActive("logs") || !detailsPane.liveLogsEnabled()) {
            return;
        }
        kubectl.pods.logs(getContext.get(), row.namespaceProperty().get(), row.nameProperty().get(),
                        detailsPane.selectedContainer(), detailsPane.tailLines())
                .thenAccept(text -> Platform.runLater(() -> {
                    // Checked again on the FX thread, since polling may have stopped or the pod
                    // changed while logs were loading.
                    if (token != logPollToken.get() || !isCurrentRow(row)) {
                        return;
                    }
                    detailsPane.showLogs(text);
                }))
                .exceptionally(ex -> {
                    // Runs on whichever thread completed the future; only a failure from the
                    // current polling run stops polling, so an older failure cannot stop a newer
                    // run.
                    if (token == logPollToken.get()) {
                        stopLogPolling();
                        Platform.runLater(() -> {
                            if (isCurrentRow(row)) {
                                Toast.show("Live log refresh stopped.");
                            }
                        });
                    }
                    return null;
                });
    }

    /**
     * Compares by namespace and name rather than identity, so a refreshed row object for the same
     * pod still counts as current.
     */
    private boolean isCurrentRow(PodRow row) {
        PodRow current = currentRow;
        return current != null
                && row != null
                && current.namespaceProperty().get().equals(row.namespaceProperty().get())
                && current.nameProperty().get().equals(row.nameProperty().get());
    }

    private static ThreadFactory daemonThreadFactory() {
        return runnable -> {
            // Daemon so a polling task that was never stopped does not block application exit.
            Thread thread = new Thread(runnable, "k8s-pod-logs-poller");
            thread.setDaemon(true);
            return thread;
        };
    }
}
