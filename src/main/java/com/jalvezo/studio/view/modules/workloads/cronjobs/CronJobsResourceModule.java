/*
 * Backs the CronJobs table view. It lists CronJobs through the kubectl facade for the current
 * context and namespace, filters rows by name, namespace or schedule, and defines the columns,
 * including a per-row actions cell. Selecting a row fills a shared details pane whose history and
 * YAML tabs load lazily; a selection token, bumped on every selection and clear, lets late async
 * results for an earlier row discard themselves. The UI context is cached from columns or
 * headerActions so the details pane buttons can reuse the run, suspend and edit handlers, and
 * those buttons do nothing until one of those calls has happened and a row is selected. Every
 * mutating action asks for confirmation, echoes the equivalent kubectl command, then refreshes or
 * shows a toast on the JavaFX thread.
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

public final class CronJobsResourceModule extends AbstractNamespacedWorkloadModule<CronJobRow> {

	/**
	 * One pane is reused for every selection; onSelected clears and refills it rather than
	 * building a new one.
	 */
	private final CronJobDetailsPane detailsPane = new CronJobDetailsPane();
	/**
	 * Counter that only grows. Async callbacks capture its value at selection time and return
	 * early if it has moved on, so a slow load for row A cannot overwrite row B's details.
	 */
	private long selectionToken;
	/**
	 * Set by columns and headerActions and null before either runs, which is why the details pane
	 * callbacks check it.
	 */
	private ResourceUiContext cachedUi;
	/**
	 * Row currently shown in the details pane, set on selection and reset to null when the pane is
	 * cleared.
	 */
	private CronJobRow selectedRow;

	public CronJobsResourceModule(
			final KubectlFacade kubectl,
			final Consumer<String> log,
			final Supplier<String> getContext,
			final Supplier<String> getNamespace) {
		super(kubectl, log, getContext, getNamespace);
		// The handlers read selectedRow at click time, so each button acts on whatever row is
		// selected then, not at registration.
		detailsPane.setOnRunNow(() -> {
			if (selectedRow != null && cachedUi != null) {
				runNow(cachedUi, selectedRow);
			}
		});
		detailsPane.setOnToggleSuspend(() -> {
			if (selectedRow != null && cachedUi != null) {
				toggleSuspend(cachedUi, selectedRow);
			}
		});
		detailsPane.setOnEditYaml(() -> {
			if (selectedRow != null && cachedUi != null) {
				openYamlEditor(cachedUi, selectedRow);
			}
		});
	}

	@Override
	public String title() {
		return "Workloads — CronJobs";
	}

	@Override
	public CompletableFuture<List<CronJobRow>> fetch() {
		return kubectl.cronJobs.list(getContext.get(), effectiveNamespaceOrNull());
	}

	@Override
	public RowTextFilter<CronJobRow> filter() {
		// A null or blank term matches every row. Otherwise the lowercased term must appear in the
		// name, namespace or schedule; for example, 'nightly' matches a CronJob named
		// backup-nightly.
		return (r, termLower) -> termLower == null
				|| termLower.isBlank()
				|| safeLower(r.nameProperty().get()).contains(termLower)
				|| safeLower(r.namespaceProperty().get()).contains(termLower)
				|| safeLower(r.scheduleProperty().get()).contains(termLower);
	}

	@Override
	public List<ColumnSpec<CronJobRow, ?>> columns(final ResourceUiContext ui) {
		// Caching here gives the constructor's details pane handlers a context to act with.
		cachedUi = ui;
		// The Actions column's value is a constant null wrapper, so its cell works from the row
		// itself rather than from a cell value.
		return List.of(
				ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", CronJobRow::namespaceProperty),
				ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", CronJobRow::nameProperty),
				ColumnSpec.text("Schedule", 160, "-fx-alignment: CENTER;", CronJobRow::scheduleProperty),
				ColumnSpec.custom(
						"Suspend",
						90,
						"-fx-alignment: CENTER;",
						CronJobRow::suspendProperty,
						WorkloadCellFactories.badge((v) -> WorkloadCellFactories.yesNoTone(v, false))),
				ColumnSpec.custom(
						"Active",
						80,
						"-fx-alignment: CENTER;",
						CronJobRow::activeProperty,
						WorkloadCellFactories.badge(WorkloadCellFactories::activeCountTone)),
				ColumnSpec.text("Last Schedule", 110, "-fx-alignment: CENTER;", CronJobRow::lastScheduleProperty),
				ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", CronJobRow::ageProperty),
				ColumnSpec.custom(
						"Actions",
						220,
						"-fx-alignment: CENTER;",
						r -> new ReadOnlyObjectWrapper<>(null),
						actionsCell(ui)));
	}

	@Override
	public List<ActionSpec> headerActions(final ResourceUiContext ui) {
		cachedUi = ui;
		return standardHeaderActions("Create CronJob", "cronjob-template.yaml", "kubectl get cronjobs", ui);
	}

	@Override
	public Optional<DetailsPane<CronJobRow>> detailsPane() {
		// Each call returns a new anonymous adapter, but all adapters share the one detailsPane
		// and the module's selection fields.
		return Optional.of(new DetailsPane<>() {
			@Override
			public Node node() {
				return detailsPane;
			}

			@Override
			public void onSelected(final CronJobRow row) {
				selectedRow = row;
				// The new token is captured before any async work so that every callback created
				// below compares against this selection.
				final long token = ++selectionToken;
				detailsPane.clear();

				// Overview
				detailsPane.setCronJob(
						row.name(),
						row.namespace(),
						row.scheduleProperty().get(),
						row.suspended(),
						row.activeProperty().get(),
						row.lastScheduleProperty().get(),
						row.ageProperty().get());
				// This only logs the command; the YAML itself is fetched later by the yaml tab
				// loader.
				detailsPane.log("kubectl get cronjob " + row.name() + " -n " + row.namespace() + " -o yaml");
				// Overview and activity are filled synchronously from the row, so they are marked
				// loaded. History and yaml stay pending until their loaders call finishTabLoad.
				detailsPane.resetTabLoadState();
				detailsPane.setTabLoaded("overview", true);
				detailsPane.setTabLoaded("activity", true);

				// Execution History (Jobs spawned by the CronJob)
				detailsPane.setTabLoader("history", () -> {
					final String context = getContext.get();
					// Lists every Job in the CronJob's namespace and filters client-side by name.
					// For CronJob 'backup', Jobs 'backup' and 'backup-2891' match, while
					// 'backups-1' does not.
					kubectl.jobs.list(context, row.namespace()).thenAccept(jobs -> {
						// Keep only Jobs whose names derive from this CronJob's name
						final List<CronJobDetailsPane.CronJobExecutionRow> executionRows = jobs.stream()
								.filter(j -> j.name().startsWith(row.name() + "-") || j.name().equals(row.name()))
								.map(j -> new CronJobDetailsPane.CronJobExecutionRow(
										j.name(),
										j.completionsProperty().get(),
										j.imageProperty().get(),
										j.ageProperty().get(),
										j.statusProperty().get()))
								.toList();
						// The rows are built off the FX thread; only the UI update runs on it, and
						// only if the selection is unchanged.
						Platform.runLater(() -> {
							if (token != selectionToken) {
								return;
							}
							detailsPane.setExecutionHistory(executionRows);
							detailsPane.finishTabLoad("history");
						});
					}).exceptionally(ex -> {
						// On failure the history stays empty, but the tab is still marked finished
						// so it does not remain in a loading state.
						Platform.runLater(() -> {
							if (token != selectionToken) {
								return;
							}
							detailsPane.finishTabLoad("history");
						});
						return null;
					});
				});

				// YAML
				detailsPane.showYaml("Open the YAML tab to load CronJob manifest.");
				// The placeholder set just above remains until the yaml tab is opened and this
				// loader fetches the manifest.
				detailsPane.setTabLoader(
						"yaml",
						() -> kubectl.cronJobs.yaml(getContext.get(), row.namespace(), row.name())
								.thenAccept(yaml -> Platform.runLater(() -> {
									if (token != selectionToken) {
										return;
									}
									detailsPane.showYaml(yaml);
									// Loading the YAML also fills the spec details (concurrency
									// policy and history limits), which the table row does not
									// carry.
									extractAndApplyYamlDetails(yaml);
									detailsPane.finishTabLoad("yaml");
								}))
								.exceptionally(ex -> {
									Platform.runLater(() -> {
										if (token != selectionToken) {
											return;
										}
										detailsPane.showYaml("Failed to load CronJob YAML.");
										detailsPane.finishTabLoad("yaml");
									});
									return null;
								}));
			}

			@Override
			public void clear() {
				// Bumping the token makes any in-flight loads from the previous selection drop
				// their results.
				selectionToken++;
				selectedRow = null;
				detailsPane.clear();
			}
		});
	}

	/**
	 * Scans lines for three keys anywhere in the text, without parsing the YAML structure. A
	 * repeated key keeps its last occurrence, and a missing key passes null; for example, '
	 * concurrencyPolicy: Forbid' yields 'Forbid'. Null or blank YAML leaves the spec details
	 * untouched.
	 */
	private void extractAndApplyYamlDetails(final String yaml) {
		if (yaml == null || yaml.isBlank()) {
			return;
		}
		String concurrency = null;
		String successLimit = null;
		String failedLimit = null;
		// Handles both LF and CRLF line endings.
		for (final String line : yaml.split("\\r?\\n")) {
			final String trimmed = line.trim();
			if (trimmed.startsWith("concurrencyPolicy:")) {
				concurrency = trimmed.substring("concurrencyPolicy:".length()).trim();
			} else if (trimmed.startsWith("successfulJobsHistoryLimit:")) {
				successLimit = trimmed.substring("successfulJobsHistoryLimit:".length()).trim();
			} else if (trimmed.startsWith("failedJobsHistoryLimit:")) {
				failedLimit = trimmed.substring("failedJobsHistoryLimit:".length()).trim();
			}
		}
		detailsPane.updateSpecDetails(concurrency, successLimit, failedLimit);
	}

	private Callback<TableColumn<CronJobRow, Object>, TableCell<CronJobRow, Object>> actionsCell(
			final ResourceUiContext ui) {
		// These are the same handlers the details pane buttons use, so an action behaves the same
		// from the table and from the pane.
		final List<WorkloadActionSpec<CronJobRow>> actions = List.of(
				new WorkloadActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
				new WorkloadActionSpec<>("fas-play", "Run now", "action-run", this::runNow),
				new WorkloadActionSpec<>("fas-pause", "Suspend / Resume", "action-toggle", this::toggleSuspend),
				new WorkloadActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete));
		// Creates a fresh cell per column request; all cells share the one immutable actions list.
		return col -> new WorkloadActionsCell<>(actions, ui.showCommand(), ui.refresh());
	}

	/**
	 * Fetches the live manifest before opening the editor; saving passes the edited text to
	 * applyYaml with the same UI context.
	 */
	private void openYamlEditor(final ResourceUiContext ui, final CronJobRow row) {
		final String context = getContext.get();
		// The echoed command is display only; the actual fetch below goes through the facade.
		ui.showCommand().accept("kubectl get cronjob " + row.name()
				+ " -n " + row.namespace()
				+ " -o yaml --context " + context);
		kubectl.cronJobs.yaml(context, row.namespace(), row.name())
				.thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open(
						"Edit CronJob",
						row.name() + ".yaml",
						updatedYaml -> applyYaml(updatedYaml, ui),
						yaml)))
				.exceptionally(ex -> {
					Platform.runLater(() -> Toast.show("Failed to load CronJob YAML."));
					return null;
				});
	}

	private void toggleSuspend(final ResourceUiContext ui, final CronJobRow row) {
		// The target state is the inverse of the row's flag, read once before the dialog, so the
		// dialog text and the patch always agree.
		final boolean suspend = !row.suspended();
		final String context = getContext.get();
		final String action = suspend ? "suspend" : "resume";
		ConfirmDialog.show(
				(suspend ? "Suspend" : "Resume") + " CronJob",
				(suspend ? "Suspend" : "Resume") + " CronJob '" + row.name() + "'?",
				ok -> {
					if (!ok) {
						return;
					}
					ui.showCommand().accept("kubectl patch cronjob " + row.name()
							+ " -n " + row.namespace()
							+ " --type=merge --patch '{\"spec\":{\"suspend\":" + suspend + "}}'"
							+ " --context " + context);
					kubectl.cronJobs.suspend(context, row.namespace(), row.name(), suspend)
							.thenAccept(code -> Platform.runLater(() -> {
								// Exit code 0 refreshes the table. Any other code is reported in a
								// toast, e.g. 'Failed to suspend CronJob (exit 1)'.
								if (code == 0) {
									ui.refresh().run();
								} else {
									Toast.show("Failed to " + action + " CronJob (exit " + code + ")");
								}
							}))
							.exceptionally(ex -> {
								// An exceptional completion, as opposed to a non-zero exit, gets a
								// message without a code.
								Platform.runLater(() -> Toast.show("Failed to " + action + " CronJob."));
								return null;
							});
				});
	}

	private void runNow(final ResourceUiContext ui, final CronJobRow row) {
		final String context = getContext.get();
		ConfirmDialog.show(
				"Run CronJob Now",
				"Create an immediate Job from CronJob '" + row.name() + "'?",
				ok -> {
					if (!ok) {
						return;
					}
					// '<generated-name>' is literal display text, because the real Job name is not
					// known here.
					ui.showCommand().accept("kubectl create job --from=cronjob/" + row.name()
							+ " <generated-name> -n " + row.namespace()
							+ " --context " + context);
					kubectl.cronJobs.runNow(context, row.namespace(), row.name())
							.thenAccept(code -> Platform.runLater(() -> {
								if (code == 0) {
									// Success also refreshes the table so the Active count can
									// reflect the new Job.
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

	private void delete(final ResourceUiContext ui, final CronJobRow row) {
		ConfirmDialog.show(
				"Delete CronJob",
				"Delete CronJob '" + row.name() + "'?",
				ok -> {
					if (!ok) {
						return;
					}
					// Unlike toggleSuspend and runNow, the context is read after confirmation, so
					// a context switched while the dialog is open applies here.
					final String context = getContext.get();
					ui.showCommand().accept(
							"kubectl delete cronjob/" + row.name() + " -n " + row.namespace() + " --context " + context);
					kubectl.cronJobs.delete(context, row.namespace(), row.name())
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

	private String buildHealthSummary(final CronJobRow row) {
		final String suspend = row.suspendProperty().get();
		final String active = row.activeProperty().get();
		final boolean suspended = row.suspended();
		// Suspension takes precedence: a suspended CronJob reads Suspended even with active Jobs.
		// Otherwise, exactly "0" gives Idle, and any other value, including null, gives Active.
		final String posture = suspended ? "Suspended" : ("0".equals(active) ? "Idle" : "Active");

		// The template has ten %s slots filled in order; the active count fills two of them.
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
                """
				.formatted(
						row.nameProperty().get(),
						row.namespaceProperty().get(),
						row.scheduleProperty().get(),
						suspend,
						active,
						row.lastScheduleProperty().get(),
						row.ageProperty().get(),
						posture,
						suspended ? "Paused" : "Enabled",
						active);
	}

}
