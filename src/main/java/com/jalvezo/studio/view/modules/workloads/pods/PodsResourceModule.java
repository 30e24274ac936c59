/*
 * Shows Kubernetes pods as a filterable table for the current context and namespace, with badge
 * cells, a port-forward button, per-row actions and a context menu. A details pane loads describe,
 * logs, events and remediation tabs lazily for the selected pod. Kubectl calls return futures, and
 * every result is handed to the JavaFX thread with Platform.runLater before the UI is touched. Two
 * counters, selectionToken and logPollToken, let late results from an earlier selection or poll be
 * dropped. The currentRow field backs isCurrentRow, which guards the log callbacks.
 */
package com.jalvezo.studio.view.modules.workloads.pods;

import com.jalvezo.core.ai.AiRemediationEngine;
import com.jalvezo.core.ai.RemediationPlan;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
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
import com.jalvezo.studio.view.modules.workloads.common.WorkloadActionSpec;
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
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Pods module using the shared ResourceModule template.
 */
public class PodsResourceModule implements ResourceModule<PodRow> {

	private final KubectlFacade kubectl;
	private final Consumer<String> log;
	private final Supplier<String> getContext;
	private final Supplier<String> getNamespace;
	/**
	 * One pane instance is reused for every selection; onSelected clears it and fills it again
	 * rather than creating a new one.
	 */
	private final PodDetailsPane detailsPane = new PodDetailsPane();
	private final AiRemediationEngine aiRemediationEngine = new AiRemediationEngine();
	/**
	 * Set by columns(); until that runs it is null, so the remediation callbacks check it before
	 * showing a command.
	 */
	private volatile ResourceUiContext currentUiContext;
	/**
	 * A single daemon thread runs all live-log polls, so it never keeps the JVM alive after the UI
	 * exits.
	 */
	private final ScheduledExecutorService logPoller = Executors.newSingleThreadScheduledExecutor(daemonThreadFactory());
	/**
	 * Incremented by every start and stop of polling; a poll run or response holding an older
	 * value is ignored.
	 */
	private final AtomicLong logPollToken = new AtomicLong();
	/**
	 * Handle of the scheduled poll, or null when no polling is active.
	 */
	private volatile ScheduledFuture<?> logPollTask;
	/**
	 * Last selected pod, compared by namespace and name in isCurrentRow.
	 */
	private volatile PodRow currentRow;
	private volatile List<String> currentContainers = List.of();
	/**
	 * Bumped on each selection and on clear; async callbacks compare their captured value with it,
	 * and only inside Platform.runLater.
	 */
	private long selectionToken;

	public PodsResourceModule(
			KubectlFacade kubectl,
			Consumer<String> log,
			Supplier<String> getContext,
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
		// A null or blank namespace means all namespaces, e.g. "" gives "Namespace: All".
		return "Namespace: " + (ns == null || ns.isBlank() ? "All" : ns);
	}

	@Override
	public CompletableFuture<java.util.List<PodRow>> fetch() {
		// Context and namespace are read on each call, so a switch takes effect on the next fetch.
		return kubectl.pods.list(getContext.get(), getNamespace.get());
	}

	@Override
	public RowTextFilter<PodRow> filter() {
		// The term is used as given, so callers must pass it lower-cased; e.g. "crash" matches a
		// status of "CrashLoopBackOff" after that status is lower-cased.
		return (row, termLower) -> {
			if (termLower == null || termLower.isBlank()) {
				return true;
			}
			String name = row.nameProperty().get().toLowerCase(Locale.ROOT);
			String ns = row.namespaceProperty().get().toLowerCase(Locale.ROOT);
			String owner = row.ownerProperty().get().toLowerCase(Locale.ROOT);
			String status = row.statusProperty().get().toLowerCase(Locale.ROOT);
			return name.contains(termLower) || ns.contains(termLower) || owner.contains(termLower) || status.contains(termLower);
		};
	}

	@Override
	public java.util.List<ColumnSpec<PodRow, ?>> columns(ResourceUiContext ui) {
		// Stored so remediation callbacks created later can reach showCommand.
		currentUiContext = ui;
		// Port FW and Actions have no cell value (a null wrapper); their cells look up the row by
		// index instead.
		return java.util.List.of(
				ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", r -> r.namespaceProperty()),
				ColumnSpec.text("Name", 260, "-fx-alignment: CENTER;", r -> r.nameProperty()),
				ColumnSpec.text("Owner", 190, "-fx-alignment: CENTER;", r -> r.ownerProperty()),
				ColumnSpec.custom("Ready", 80, "-fx-alignment: CENTER;", r -> r.readyProperty(),
						WorkloadCellFactories.badge(WorkloadCellFactories::ratioTone)),
				ColumnSpec.custom("Status", 110, "-fx-alignment: CENTER;", r -> r.statusProperty(),
						WorkloadCellFactories.badge(WorkloadCellFactories::podStatusTone)),
				ColumnSpec.custom("Restarts", 90, "-fx-alignment: CENTER;", r -> r.restartsProperty(),
						WorkloadCellFactories.badge(WorkloadCellFactories::countTone)),
				ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", r -> r.ageProperty()),
				ColumnSpec.custom("Port FW", 110, "-fx-alignment: CENTER;", r -> new javafx.beans.property.ReadOnlyObjectWrapper<>(null), portForwardCell(ui)),
				ColumnSpec.custom("Actions", 170, "-fx-alignment: CENTER;", r -> new javafx.beans.property.ReadOnlyObjectWrapper<>(null), actionsCell(ui))
		);
	}

	@Override
	public java.util.List<ActionSpec> headerActions(ResourceUiContext ui) {
		return java.util.List.of(
				ActionSpec.primary("Create", Feather.PLUS, e -> {
					YamlEditorDialog.open("Create Pod", "pod-template.yaml", yaml -> {
						// The shown command is display text only; the YAML is sent through
						// applyYaml with action "CREATE", while Apply YAML uses "UPDATE".
						ui.showCommand().accept("kubectl apply -f pod-template.yaml");
						applyYaml(yaml, ui, "CREATE");
					});
				}),
				ActionSpec.primary("Apply YAML", Feather.UPLOAD, e -> {
					YamlEditorDialog.open("Apply YAML", "resource.yaml", yaml -> {
						ui.showCommand().accept("kubectl apply -f resource.yaml");
						applyYaml(yaml, ui, "UPDATE");
					});
				})
		);
	}

	@Override
	public Optional<DetailsPane<PodRow>> detailsPane() {
		return Optional.of(new DetailsPane<>() {
			@Override
			public Node node() {
				return detailsPane;
			}

			@Override
			public void onSelected(PodRow row) {
				if (row == null) {
					return;
				}
				// Captured per selection: if A gets token 1 and B then gets 2, A's late describe
				// result sees 1 != 2 and is dropped.
				long token = ++selectionToken;
				String context = getContext.get();
				String namespace = row.namespaceProperty().get();
				String podName = row.nameProperty().get();
				// Polling for the previous pod is stopped before currentRow changes, so its
				// in-flight responses fail the token and row checks.
				stopLogPolling();
				currentRow = row;
				currentContainers = List.of();
				detailsPane.clear();
				detailsPane.setPod(namespace, podName);
				detailsPane.showDescribe("Loading describe output...");
				detailsPane.showLogs("Open the Logs tab to load pod logs.");
				detailsPane.showEvents("Open the Events tab to load pod events.");
				// Containers are fetched as soon as a pod is selected; the first one is
				// preselected for logs, or null when the list is empty.
				kubectl.pods.listContainers(context, namespace, podName)
						.thenAccept(containers -> Platform.runLater(() -> {
							if (token != selectionToken) {
								return;
							}
							if (!isCurrentRow(row)) {
								return;
							}
							currentContainers = List.copyOf(containers);
							detailsPane.setLogContainers(containers, containers.isEmpty() ? null : containers.get(0));
						}))
						.exceptionally(ex -> {
							Platform.runLater(() -> {
								if (token != selectionToken) {
									return;
								}
								if (!isCurrentRow(row)) {
									return;
								}
								currentContainers = List.of();
								detailsPane.setLogContainers(List.of(), null);
								// On failure the container list is emptied, so logs fall back to
								// no container selection.
								Toast.show("Failed to resolve pod containers.");
							});
							return null;
						});
				detailsPane.resetTabLoadState();
				// Reloads logs when log options change, but only while the logs tab is active, and
				// it uses currentRow rather than the captured row.
				detailsPane.setLogsOptionsListener(() -> {
					PodRow selected = currentRow;
					if (selected != null && detailsPane.isTabActive("logs")) {
						loadLogsTab(selected);
					}
				});
				// Loaders capture context, namespace and name at selection time, so a later
				// context switch does not redirect them.
				detailsPane.setTabLoader("describe", () -> kubectl.pods.describe(context, namespace, podName)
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
				// The logs loader checks the pod via isCurrentRow instead of the selection token.
				detailsPane.setTabLoader("logs", () -> loadLogsTab(row));
				detailsPane.setTabLoader("events", () -> kubectl.pods.events(context, namespace, podName)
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
				// Events and the last 100 log lines are fetched in parallel; each failure becomes
				// "", so allOf completes with whatever data arrived.
				detailsPane.setTabLoader("remediation", () -> {
					String status = row.statusProperty().get();
					java.util.concurrent.CompletableFuture<String> eventsFuture =
							kubectl.pods.events(context, namespace, podName).exceptionally(ex -> "");
					java.util.concurrent.CompletableFuture<String> logsFuture =
							kubectl.pods.logs(context, namespace, podName, null, 100).exceptionally(ex -> "");
					java.util.concurrent.CompletableFuture.allOf(eventsFuture, logsFuture)
							.thenAccept(v -> {
								String events = eventsFuture.join();
								String logs = logsFuture.join();
								// Diagnosis runs on whichever thread completed the futures, not on
								// the JavaFX thread; only the display step is moved onto it.
								RemediationPlan plan = aiRemediationEngine.diagnosePodFailure(
										namespace, podName, status, logs, events);
								Platform.runLater(() -> {
									if (token != selectionToken) {
										return;
									}
									// Picking a suggested command shows it in the command bar if
									// one is available, logs it and shows a toast.
									detailsPane.showRemediation(plan, cmd -> {
										if (currentUiContext != null && currentUiContext.showCommand() != null) {
											currentUiContext.showCommand().accept(cmd);
										}
										log.accept("Prepared remediation command: " + cmd);
										Toast.show("Prepared command: " + cmd);
									});
									detailsPane.finishTabLoad("remediation");
								});
							})
							.exceptionally(ex -> {
								Platform.runLater(() -> {
									if (token != selectionToken) {
										return;
									}
									RemediationPlan fallback = aiRemediationEngine.diagnosePodFailure(namespace, podName, status, "", "");
									detailsPane.showRemediation(fallback, cmd -> {
										if (currentUiContext != null && currentUiContext.showCommand() != null) {
											currentUiContext.showCommand().accept(cmd);
										}
										log.accept("Prepared remediation command: " + cmd);
									});
									detailsPane.finishTabLoad("remediation");
								});
								return null;
							});
				});
				// Opening describe first means its loader is the one that runs on selection.
				detailsPane.activateTab("describe");
			}

			@Override
			public void clear() {
				stopLogPolling();
				// Bumping the token makes every pending tab callback from the old selection return
				// without touching the pane.
				selectionToken++;
				currentRow = null;
				currentContainers = List.of();
				detailsPane.clear();
			}

			@Override
			public void activateTab(String id) {
				detailsPane.activateTab(id);
			}
		});
	}

	private javafx.util.Callback<TableColumn<PodRow, Object>, TableCell<PodRow, Object>> portForwardCell(ResourceUiContext ui) {
		return tc -> new TableCell<>() {
			private final Button forwardBtn = new Button("", new FontIcon(Feather.CORNER_UP_RIGHT));
			private final Tooltip tooltip = TooltipSupport.create("");
			{
				forwardBtn.getStyleClass().addAll("action-icon-btn", "action-forward");
				forwardBtn.setTooltip(tooltip);
				PopupThemeSupport.syncTooltip(tooltip, forwardBtn);
				forwardBtn.setOnAction(e -> {
					// Reused cells can hold an index outside the current items, so clicks on them
					// are ignored.
					if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
						return;
					}
					PodRow row = getTableView().getItems().get(getIndex());
					String ctx = getContext.get();
					String ns = row.namespace();
					String name = row.name();
					// "pod/<name>" is the key used both to check for and to start a forward, so
					// both calls must build it the same way.
					String resource = "pod/" + name;
					// Only one forward per pod is started from this button; a second click just
					// reports the active one.
					if (kubectl.portForward.hasActiveForService(ctx, ns, resource)) {
						Toast.show("Port-forward already active for " + name);
						return;
					}
					// A cancelled dialog yields an empty Optional, and nothing runs.
					PortForwardDialog.open().ifPresent(spec -> {
						String cmd = kubectl.pods.buildPortForwardCommand(ctx, ns, name, spec);
						ui.showCommand().accept(cmd);
						try {
							kubectl.portForward.start(ctx, ns, resource, spec);
							log.accept("Started port-forward for pod " + name + " on " + spec);
							Toast.show("Port-forward started for " + name + " (" + spec + ")");
							// Restyles the button at once rather than waiting for the next
							// updateItem.
							updateForwardState(row);
						} catch (RuntimeException ex) {
							Toast.show("Failed to start port-forward");
							log.accept("Port-forward failed for pod " + name + ": " + ex.getMessage());
						}
					});
				});
			}
			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				// Empty or out-of-range cells show nothing, which clears graphics left over from
				// reuse.
				if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
					setGraphic(null);
					return;
				}
				PodRow row = getTableView().getItems().get(getIndex());
				updateForwardState(row);
				HBox box = new HBox(forwardBtn);
				box.setAlignment(Pos.CENTER);
				box.setSpacing(8);
				setGraphic(box);
			}
			private void updateForwardState(PodRow row) {
				String ctx = getContext.get();
				// Without a context the button is always shown as inactive.
				boolean active = ctx != null && kubectl.portForward.hasActiveForService(ctx, row.namespace(), "pod/" + row.name());
				// The class is removed first so repeated updates never add "action-active" twice.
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

	private javafx.util.Callback<TableColumn<PodRow, Object>, TableCell<PodRow, Object>> actionsCell(ResourceUiContext ui) {
		// Each cell gets its own actions component, with openTerminal passed in as the shell
		// callback.
		return tc -> new PodActionsCellReusable(
				kubectl,
				getContext,
				log,
				ui.showCommand(),
				ui.refresh(),
				this::openTerminal,
				detailsPane
		);
	}

	private void applyYaml(String yamlContent, ResourceUiContext ui) {
		// The two-argument form always applies with action "UPDATE".
		applyYaml(yamlContent, ui, "UPDATE");
	}

	private void applyYaml(String yamlContent, ResourceUiContext ui, String action) {
		// Null or blank YAML is rejected before any kubectl call.
		if (yamlContent == null || yamlContent.isBlank()) {
			Toast.show("YAML content cannot be empty!");
			return;
		}
		String ctx = getContext.get();
		log.accept("Applying YAML to context: " + ctx);
		kubectl.apply.apply(ctx, yamlContent, action)
				.thenAccept(code -> Platform.runLater(() -> {
					// Exit code 0 counts as success and refreshes the table; any other code is
					// reported with its value, e.g. "exit 1".
					if (code == 0) {
						Toast.show("YAML applied successfully!");
						ui.refresh().run();
					} else {
						Toast.show("Failed to apply YAML (exit " + code + ")");
					}
				}))
				.exceptionally(ex -> {
					Platform.runLater(() -> Toast.show("Failed to apply YAML."));
					return null;
				});
	}

	private void openTerminal(String namespace, String podName, String container) {
		if (podName == null || namespace == null) {
			Toast.show("Please select a pod first.");
			return;
		}
		String context = getContext.get();
		String requestedContainer = container;
		// Containers are listed first so the terminal can offer them all; a null or blank request
		// falls back to the first container, or null if the pod reports none.
		kubectl.pods.listContainers(context, namespace, podName)
				.thenAccept(containers -> Platform.runLater(() -> {
					String resolvedContainer = requestedContainer;
					if (resolvedContainer == null || resolvedContainer.isBlank()) {
						resolvedContainer = !containers.isEmpty() ? containers.get(0) : null;
					}
					log.accept("Opening terminal for pod: " + podName + " in namespace: " + namespace + " [context: " + context + "]");
					TerminalDialog.openForPod(context, namespace, podName, resolvedContainer, containers, kubectl);
				}))
				.exceptionally(ex -> {
					Platform.runLater(() -> Toast.show("Failed to resolve pod containers."));
					return null;
				});
	}

	private void loadLogsTab(PodRow row) {
		if (row == null) {
			return;
		}
		String context = getContext.get();
		String namespace = row.namespaceProperty().get();
		String podName = row.nameProperty().get();
		// Container and tail length are read from the pane at call time, so option changes apply
		// on the next load.
		kubectl.pods.logs(context, namespace, podName, detailsPane.selectedContainer(), detailsPane.tailLines())
				.thenAccept(text -> Platform.runLater(() -> {
					if (!isCurrentRow(row)) {
						return;
					}
					detailsPane.showLogs(text);
					detailsPane.finishTabLoad("logs");
					// After each load, polling is started or stopped to match the live-logs
					// toggle; starting replaces any running poll.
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
		// Stopping first keeps at most one scheduled task, and the new token invalidates responses
		// from the old one.
		stopLogPolling();
		long token = logPollToken.incrementAndGet();
		// First run after 3 s, then 3 s after each run returns; because refreshLogs returns once
		// the request is issued, slow responses can overlap.
		logPollTask = logPoller.scheduleWithFixedDelay(
				() -> refreshLogs(row, token),
				3,
				3,
				TimeUnit.SECONDS
		);
	}

	private void stopLogPolling() {
		// Incremented even when no task exists, so responses already in flight are dropped;
		// cancel(true) may interrupt a running poll.
		logPollToken.incrementAndGet();
		ScheduledFuture<?> task = logPollTask;
		if (task != null) {
			task.cancel(true);
			logPollTask = null;
		}
	}

	private void refreshLogs(PodRow row, long token) {
		// Runs on the poller thread; skipped runs leave the task scheduled, so polling resumes
		// when the logs tab is active again and live logs are on.
		if (row == null || token != logPollToken.get() || !detailsPane.isTabActive("logs") || !detailsPane.liveLogsEnabled()) {
			return;
		}
		kubectl.pods.logs(
						getContext.get(),
						row.namespaceProperty().get(),
						row.nameProperty().get(),
						detailsPane.selectedContainer(),
						detailsPane.tailLines()
				)
				.thenAccept(text -> Platform.runLater(() -> {
					if (token != logPollToken.get() || !isCurrentRow(row)) {
						return;
					}
					detailsPane.showLogs(text);
				}))
				.exceptionally(ex -> {
					// Runs on the thread that completed the future; only the current poll stops
					// itself, and the toast is shown only if that pod is still selected.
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

	private boolean isCurrentRow(PodRow row) {
		PodRow selected = currentRow;
		// Matching by namespace and name, not identity, keeps a row object replaced by a table
		// refresh counting as the same pod.
		return selected != null && row != null
				&& selected.namespaceProperty().get().equals(row.namespaceProperty().get())
				&& selected.nameProperty().get().equals(row.nameProperty().get());
	}

	private static ThreadFactory daemonThreadFactory() {
		return runnable -> {
			Thread thread = new Thread(runnable, "k8s-pod-logs-poller");
			// Daemon, so pending polls never block application exit.
			thread.setDaemon(true);
			return thread;
		};
	}

	@Override
	public java.util.List<WorkloadActionSpec<PodRow>> rowContextMenuActions(PodRow row, ResourceUiContext ui) {
		// A null row yields an empty menu.
		if (row == null) return java.util.List.of();
		return java.util.List.of(
			new WorkloadActionSpec<PodRow>("fas-terminal", "Open Shell / Exec", (ctx, r) -> openTerminal(r.namespace(), r.name(), null)),
			new WorkloadActionSpec<PodRow>("fas-random", "Start Port-Forward", (ctx, r) -> {
				String c = getContext.get();
				PortForwardDialog.open().ifPresent(spec -> {
					String cmd = kubectl.pods.buildPortForwardCommand(c, r.namespace(), r.name(), spec);
					ctx.showCommand().accept(cmd);
					try {
						kubectl.portForward.start(c, r.namespace(), "pod/" + r.name(), spec);
						com.jalvezo.studio.view.component.dialog.Toast.show("Port-forward started for " + r.name() + " (" + spec + ")");
					} catch (RuntimeException ex) {
						com.jalvezo.studio.view.component.dialog.Toast.show("Failed to start port-forward: " + ex.getMessage());
					}
				});
			}),
			new WorkloadActionSpec<PodRow>("fas-file-alt", "View Logs", (ctx, r) -> {
				// The tab is activated and logs are loaded directly for the clicked row.
				detailsPane.activateTab("logs");
				loadLogsTab(r);
			}),
			new WorkloadActionSpec<PodRow>("fas-microscope", "AI Diagnose & Fix", (ctx, r) -> detailsPane.activateTab("remediation")),
			new WorkloadActionSpec<PodRow>("fas-trash-alt", "Delete Pod", (ctx, r) -> ConfirmDialog.show(
				"Delete Pod", "Delete pod " + r.name() + " in " + r.namespace() + "?", ok -> {
					if (!ok) return;
					// Display text only; the delete itself goes through the facade with the
					// current context.
					String cmd = "kubectl delete pod " + r.name() + " -n " + r.namespace();
					ctx.showCommand().accept(cmd);
					kubectl.pods.delete(getContext.get(), r.namespace(), r.name(), false)
						.thenAccept(v -> javafx.application.Platform.runLater(() -> {
							com.jalvezo.studio.view.component.dialog.Toast.show("Deleted pod " + r.name());
							// The table is refreshed only after the delete succeeds.
							ctx.refresh().run();
						}))
						.exceptionally(e -> {
							javafx.application.Platform.runLater(() -> com.jalvezo.studio.view.component.dialog.Toast.show("Failed to delete pod."));
							return null;
						});
				})
			)
		);
	}
}
