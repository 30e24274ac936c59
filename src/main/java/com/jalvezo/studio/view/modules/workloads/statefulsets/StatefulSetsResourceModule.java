/*
 * Lists the StatefulSets of the current context and namespace in a table, and adds a text filter,
 * a details pane and per-row actions: YAML editing, pod lookup, logs, scale, restart and delete.
 * Rows come from the facade's statefulSets client. Every action runs as a CompletableFuture chain
 * and moves back to the JavaFX thread with Platform.runLater before it touches any dialog, toast
 * or pane. Pod-based features first fetch the manifest YAML and build a label selector from its
 * selector.matchLabels block. The shared selectionToken counter lets late async results for a
 * previously selected row be dropped instead of drawn.
 */
package com.jalvezo.studio.view.modules.workloads.statefulsets;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.kubectl.modules.workloads.statefulsets.StatefulSetRow;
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
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public final class StatefulSetsResourceModule extends AbstractNamespacedWorkloadModule<StatefulSetRow> {

	/**
	 * One pane instance is reused for every selection; onSelected clears and refills it rather
	 * than creating a new one.
	 */
	private final WorkloadDetailsPane detailsPane = new WorkloadDetailsPane();
	/**
	 * Generation counter, raised on each selection and on clear. Async tab loaders capture it and,
	 * inside Platform.runLater, compare it again so that results for an older row are discarded.
	 */
	private long selectionToken;

	public StatefulSetsResourceModule(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace) {
		super(kubectl, log, getContext, getNamespace);
	}

	@Override
	public String title() {
		return "Workloads — StatefulSets";
	}

	@Override
	public CompletableFuture<List<StatefulSetRow>> fetch() {
		return kubectl.statefulSets.list(getContext.get(), effectiveNamespaceOrNull());
	}

	@Override
	public RowTextFilter<StatefulSetRow> filter() {
		// A null or blank query matches every row. Otherwise the query is tested as a substring of
		// the lower-cased name, namespace and service, and it is not lower-cased here itself, so
		// it must already be lower-case to match mixed-case values.
		return (r, q) -> q == null || q.isBlank()
				|| safeLower(r.nameProperty().get()).contains(q)
				|| safeLower(r.namespaceProperty().get()).contains(q)
				|| safeLower(r.serviceProperty().get()).contains(q);
	}

	@Override
	public List<ColumnSpec<StatefulSetRow, ?>> columns(ResourceUiContext ctx) {
		// List order is the on-screen column order. The Actions column has no cell value, only a
		// null wrapper, and its buttons come entirely from the cell factory built by actionsCell.
		return List.of(
				ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", StatefulSetRow::namespaceProperty),
				ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", StatefulSetRow::nameProperty),
				ColumnSpec.custom("Ready", 90, "-fx-alignment: CENTER;", StatefulSetRow::readyProperty,
						WorkloadCellFactories.badge(WorkloadCellFactories::ratioTone)),
				ColumnSpec.text("Replicas", 90, "-fx-alignment: CENTER;", StatefulSetRow::replicasProperty),
				ColumnSpec.text("Service", 160, "-fx-alignment: CENTER;", StatefulSetRow::serviceProperty),
				ColumnSpec.text("Image", 280, "-fx-alignment: CENTER;", StatefulSetRow::imageProperty),
				ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", StatefulSetRow::ageProperty),
				ColumnSpec.custom("Actions", 220, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null), actionsCell(ctx)));
	}

	@Override
	public List<ActionSpec> headerActions(ResourceUiContext ctx) {
		return standardHeaderActions("Create StatefulSet", "statefulset-template.yaml", "kubectl get statefulsets", ctx);
	}

	@Override
	public Optional<DetailsPane<StatefulSetRow>> detailsPane() {
		return Optional.of(new DetailsPane<>() {
			@Override
			public Node node() {
				return detailsPane;
			}

			@Override
			public void onSelected(StatefulSetRow row) {
				// Pre-increment gives this selection a value that no earlier loader captured, so
				// every loader still in flight becomes stale at once.
				final long token = ++selectionToken;
				detailsPane.clear();
				detailsPane.setResourceName("StatefulSet — " + row.namespace() + "/" + row.name());
				detailsPane.showOverview("""
						Namespace: %s
						Name: %s
						Ready: %s
						Replicas: %s
						Service: %s
						Image: %s
						Age: %s
						""".formatted(row.namespaceProperty().get(), row.nameProperty().get(), row.readyProperty().get(), row.replicasProperty().get(), row.serviceProperty().get(), row.imageProperty().get(), row.ageProperty().get()));
				// Health and YAML start with placeholder text; their real content comes from the
				// loaders registered below.
				detailsPane.showHealth("Open the Health tab to load backing pod status.");
				detailsPane.log("kubectl get statefulset " + row.name() + " -n " + row.namespace() + " -o yaml");
				detailsPane.log("kubectl get pods -n " + row.namespace() + " -l <statefulset-selector>");
				// The load state is reset first, and overview and activity are then marked loaded
				// because their content was already filled in synchronously above.
				detailsPane.resetTabLoadState();
				detailsPane.setTabLoaded("overview", true);
				detailsPane.setTabLoaded("activity", true);
				detailsPane.setTabLoader("health", () -> loadHealthTab(row));
				detailsPane.showYaml("Open the YAML tab to load StatefulSet manifest.");
				// The YAML loader compares the captured token both on success and on failure, and
				// calls finishTabLoad in both paths, so the pane is told the load ended either
				// way.
				detailsPane.setTabLoader("yaml", () -> kubectl.statefulSets.yaml(getContext.get(), row.namespace(), row.name())
						.thenAccept(yaml -> Platform.runLater(() -> {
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
								detailsPane.showYaml("Failed to load StatefulSet YAML.");
								detailsPane.finishTabLoad("yaml");
							});
							return null;
						}));
			}

			@Override
			public void clear() {
				// Raising the token without a new selection turns any pending loader stale, so it
				// cannot repaint the pane after it was cleared.
				selectionToken++;
				detailsPane.clear();
			}
		});
	}

	private Callback<TableColumn<StatefulSetRow, Object>, TableCell<StatefulSetRow, Object>> actionsCell(ResourceUiContext ctx) {
		// The action list is built once per column, and every cell the factory creates shares it
		// along with the context's showCommand and refresh callbacks.
		List<WorkloadActionSpec<StatefulSetRow>> actions = List.of(
				new WorkloadActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
				new WorkloadActionSpec<>("fas-project-diagram", "Show Pods", "action-exec", this::showPods),
				new WorkloadActionSpec<>("fas-file-alt", "Show Logs", "action-run", this::showLogs),
				new WorkloadActionSpec<>("fas-sliders-h", "Scale", "action-scale", this::scale),
				new WorkloadActionSpec<>("fas-redo", "Restart", "action-restart", this::restart),
				new WorkloadActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete));
		return col -> new WorkloadActionsCell<>(actions, ctx.showCommand(), ctx.refresh());
	}

	private void openYamlEditor(ResourceUiContext ctx, StatefulSetRow row) {
		String context = getContext.get();
		ctx.showCommand().accept("kubectl get statefulset " + row.name() + " -n " + row.namespace() + " -o yaml --context " + context);
		// The fetched YAML opens in the editor, and the edited text goes to applyYaml with the
		// same ctx.
		kubectl.statefulSets.yaml(context, row.namespace(), row.name())
				.thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open(
						"Edit StatefulSet",
						row.name() + ".yaml",
						editedYaml -> applyYaml(editedYaml, ctx),
						yaml)))
				.exceptionally(ex -> {
					Platform.runLater(() -> Toast.show("Failed to load StatefulSet YAML."));
					return null;
				});
	}

	private void showPods(ResourceUiContext ctx, StatefulSetRow row) {
		// resolveSelector turns fetch errors into "", so the blank check below covers both a
		// failed YAML fetch and a manifest that has no matchLabels.
		resolveSelector(row.namespace(), row.name())
				.thenAccept(selector -> Platform.runLater(() -> {
					if (selector == null || selector.isBlank()) {
						Toast.show("Unable to resolve StatefulSet selector.");
						return;
					}
					ctx.showCommand().accept("kubectl get pods -n " + row.namespace() + " -l " + selector + " --context " + getContext.get());
					PodsJumpView.open(kubectl, log, getContext.get(), row.namespace(), selector);
				}))
				.exceptionally(ex -> {
					Platform.runLater(() -> Toast.show("Failed to resolve StatefulSet selector."));
					return null;
				});
	}

	private void showLogs(ResourceUiContext ctx, StatefulSetRow row) {
		// The context is read once, so the pod lookup and the logs command use the same one even
		// if the user switches context while the lookup is running.
		String context = getContext.get();
		resolveSelector(row.namespace(), row.name())
				.thenAccept(selector -> {
					if (selector == null || selector.isBlank()) {
						Platform.runLater(() -> Toast.show("Unable to resolve StatefulSet selector."));
						return;
					}
					kubectl.pods.listBySelector(context, row.namespace(), selector)
							.thenAccept(pods -> Platform.runLater(() -> {
								// With zero pods a toast is shown, with several the pod picker
								// opens, and with exactly one the logs of that pod are followed in
								// a terminal.
								if (pods.isEmpty()) {
									Toast.show("No backing pods found for this StatefulSet.");
									return;
								}
								if (pods.size() > 1) {
									Toast.show("Multiple pods found. Opening Related Pods to choose the target pod.");
									ctx.showCommand().accept("kubectl get pods -n " + row.namespace() + " -l " + selector + " --context " + context);
									PodsJumpView.open(kubectl, log, context, row.namespace(), selector);
									return;
								}
								PodRow pod = pods.get(0);
								String command = buildLogsCommand(context, row.namespace(), pod.name());
								ctx.showCommand().accept(command);
								TerminalDialog.open("Logs: " + pod.name(), command);
							}))
							.exceptionally(ex -> {
								Platform.runLater(() -> Toast.show("Failed to resolve StatefulSet pods."));
								return null;
							});
				})
				.exceptionally(ex -> {
					Platform.runLater(() -> Toast.show("Failed to resolve StatefulSet selector."));
					return null;
				});
	}

	private void scale(ResourceUiContext ctx, StatefulSetRow row) {
		// The input is prefilled with the row's current replicas text.
		InputDialog.open(
				"Scale StatefulSet",
				"Set the desired replica count for " + row.name() + ".",
				row.replicasProperty().get(),
				"Replicas",
				value -> {
					try {
						// The value is trimmed before parsing, so " 3 " becomes 3. Any non-integer
						// text lands in the catch below and no confirmation is shown.
						int replicas = Integer.parseInt(value.trim());
						ConfirmDialog.show("Scale StatefulSet", "Scale StatefulSet '" + row.name() + "' to " + replicas + " replicas?", ok -> {
							if (!ok) {
								return;
							}
							String context = getContext.get();
							ctx.showCommand().accept("kubectl scale statefulset/" + row.name() + " -n " + row.namespace() + " --replicas=" + replicas + " --context " + context);
							kubectl.statefulSets.scale(context, row.namespace(), row.name(), replicas)
									.thenAccept(code -> Platform.runLater(() -> {
										// Exit code 0 counts as success and refreshes the table;
										// any other code is shown in the toast.
										if (code == 0) {
											ctx.refresh().run();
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
						Toast.show("Invalid replicas number.");
					}
				});
	}

	private void restart(ResourceUiContext ctx, StatefulSetRow row) {
		// Follows the same confirm, echo command, run and exit-code pattern as scale.
		ConfirmDialog.show("Restart StatefulSet", "Restart StatefulSet '" + row.name() + "'?", ok -> {
			if (!ok) {
				return;
			}
			String context = getContext.get();
			ctx.showCommand().accept("kubectl rollout restart statefulset/" + row.name() + " -n " + row.namespace() + " --context " + context);
			kubectl.statefulSets.restart(context, row.namespace(), row.name())
					.thenAccept(code -> Platform.runLater(() -> {
						if (code == 0) {
							ctx.refresh().run();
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

	private void delete(ResourceUiContext ctx, StatefulSetRow row) {
		// Same flow as restart, and nothing runs unless the user confirms.
		ConfirmDialog.show("Delete StatefulSet", "Delete StatefulSet '" + row.name() + "'?", ok -> {
			if (!ok) {
				return;
			}
			String context = getContext.get();
			ctx.showCommand().accept("kubectl delete statefulset/" + row.name() + " -n " + row.namespace() + " --context " + context);
			kubectl.statefulSets.delete(context, row.namespace(), row.name())
					.thenAccept(code -> Platform.runLater(() -> {
						if (code == 0) {
							ctx.refresh().run();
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

	/**
	 * Any failure becomes "", so callers cannot tell a failed fetch from an empty selector.
	 */
	private CompletableFuture<String> resolveSelector(String namespace, String name) {
		return kubectl.statefulSets.yaml(getContext.get(), namespace, name)
				.thenApply(this::extractMatchLabelsSelector)
				.exceptionally(ex -> "");
	}

	// Builds a "key=value,..." label selector from the selector.matchLabels block of the manifest.
	private String extractMatchLabelsSelector(String yaml) {
		if (yaml == null || yaml.isBlank()) {
			return "";
		}
		// \R splits on any line-break style. The loop works as a small state machine over
		// indentation.
		String[] lines = yaml.split("\\R");
		boolean insideSelector = false;
		boolean insideMatchLabels = false;
		int selectorIndent = -1;
		int matchLabelsIndent = -1;
		List<String> pairs = new ArrayList<>();
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			int indent = countLeadingSpaces(line);
			// The first line that is exactly "selector:", at any indent, opens the block and
			// records that indent.
			if (!insideSelector && "selector:".equals(trimmed)) {
				insideSelector = true;
				selectorIndent = indent;
				continue;
			}
			// A later line at or left of the selector's indent closes the block. For example, with
			// "selector:" at indent 2, a following "serviceName: web" at indent 2 ends it.
			if (insideSelector && indent <= selectorIndent && !"selector:".equals(trimmed) && !trimmed.startsWith("matchLabels:")) {
				insideSelector = false;
				insideMatchLabels = false;
			}
			// Only a bare "matchLabels:" line opens label collection; an inline form such as
			// "matchLabels: {app: web}" is not matched.
			if (insideSelector && !insideMatchLabels && "matchLabels:".equals(trimmed)) {
				insideMatchLabels = true;
				matchLabelsIndent = indent;
				continue;
			}
			if (insideMatchLabels) {
				// Collection stops at the first line dedented to matchLabels' level or lacking a
				// colon, so only the first matchLabels block is read. Trace: "  selector:" (2), "
				// matchLabels:" (4), "      app: \"web\"" (6) adds app=web, then "  serviceName:
				// x" (2) breaks, giving "app=web".
				if (indent <= matchLabelsIndent || !trimmed.contains(":")) {
					break;
				}
				int idx = trimmed.indexOf(':');
				String key = trimmed.substring(0, idx).trim();
				// The key is split at the first colon, so a value may itself contain colons. Quote
				// characters are removed anywhere in the value.
				String value = trimmed.substring(idx + 1).trim().replace("\"", "").replace("'", "");
				if (!key.isBlank() && !value.isBlank()) {
					pairs.add(key + "=" + value);
				}
			}
		}
		// Returns "" when no pairs were found; callers treat that as unresolved.
		return String.join(",", pairs);
	}

	private int countLeadingSpaces(String line) {
		int count = 0;
		// Counts any whitespace character, so a tab counts as one column, the same as a space.
		while (count < line.length() && Character.isWhitespace(line.charAt(count))) {
			count++;
		}
		return count;
	}

	private void loadHealthTab(StatefulSetRow row) {
		// The token is only read here, not raised, because onSelected already raised it for this
		// row.
		long token = selectionToken;
		String context = getContext.get();
		resolveSelector(row.namespace(), row.name())
				.thenCompose(selector -> {
					if (selector == null || selector.isBlank()) {
						return CompletableFuture.completedFuture("Unable to resolve StatefulSet selector.");
					}
					return kubectl.pods.listBySelector(context, row.namespace(), selector)
							.thenApply(pods -> buildHealthSummary("StatefulSet", row.name(), row.namespace(), selector, pods));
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
						detailsPane.showHealth("Failed to load StatefulSet health.");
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
		StringBuilder builder = new StringBuilder();
		for (PodRow pod : pods) {
			String status = pod.statusProperty().get();
			// A null status counts as Other, and "Completed" is counted together with "Succeeded".
			switch (status == null ? "" : status) {
				case "Running" -> running++;
				case "Pending" -> pending++;
				case "Failed" -> failed++;
				case "Succeeded", "Completed" -> succeeded++;
				default -> other++;
			}
			// A restart value that is null or not a plain integer is skipped, because the broad
			// catch also covers a NullPointerException from trim.
			try {
				restarts += Integer.parseInt(pod.restartsProperty().get().trim());
			} catch (Exception ignored) {
			}
			builder.append("- ").append(pod.nameProperty().get())
					.append(" | Status: ").append(pod.statusProperty().get())
					.append(" | Ready: ").append(pod.readyProperty().get())
					.append(" | Restarts: ").append(pod.restartsProperty().get())
					.append(System.lineSeparator());
		}
		// An empty pod list shows a fallback line; otherwise trim removes the trailing line
		// separator from the last pod entry.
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
				other,
				restarts,
				pods.isEmpty() ? "- No backing pods found." : builder.toString().trim());
	}
	/**
	 * The context and namespace flags are left out when null or blank. Example: "dev", "db",
	 * "web-0" gives "kubectl --context dev logs -f --tail=200 web-0 -n db".
	 */
	private String buildLogsCommand(String context, String namespace, String podName) {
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
}
