/*
 * Supplies the Containers — Builds table. It lists builds from the runtime service, filters rows
 * by text, and defines columns, including a per-row action cell for Rebuild and Copy. Its header
 * actions start a new build or prune the builder cache. Each runtime call returns a
 * CompletableFuture, and its result is posted to the JavaFX thread with Platform.runLater before
 * it touches toasts, the refresh callback or the details pane. The equivalent command line is
 * echoed through showCommand before the call starts. One details pane instance is refilled on each
 * selection, and selectedRow lets late log results for an earlier row be dropped.
 */
package com.jalvezo.studio.view.modules.docker.builds;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRequest;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.ContainerBuildDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.IconActionSpec;
import com.jalvezo.studio.view.modules.common.IconActionsCell;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;
import com.jalvezo.studio.view.modules.docker.common.AbstractDockerModule;
import com.jalvezo.studio.view.modules.docker.common.DockerCellFactories;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.util.Callback;

/**
 * Resource module for container image builds.
 */
public final class ContainerBuildsResourceModule extends AbstractDockerModule<ContainerBuildRow> {

	/**
	 * One pane is reused for every selection; onSelected clears and refills it instead of creating
	 * a new one.
	 */
	private final ContainerBuildDetailsPane detailsPane = new ContainerBuildDetailsPane();

	/**
	 * Row currently shown in the details pane, or null after deselection. The log callbacks
	 * compare it by reference to discard results that arrive after the selection has changed.
	 */
	private ContainerBuildRow selectedRow;

	public ContainerBuildsResourceModule(ContainerRuntimeService runtime, Consumer<String> commandAppender) {
		super(runtime, commandAppender);
	}

	@Override
	public String title() {
		return "Containers — Builds";
	}

	@Override
	public CompletableFuture<List<ContainerBuildRow>> fetch() {
		return runtime.builds().list();
	}

	@Override
	public RowTextFilter<ContainerBuildRow> filter() {
		// A null or blank query keeps every row. Otherwise a row matches when its tag, context
		// path or status, each passed through safeLower, contains the query text as given.
		return (row, q) -> q == null || q.isBlank()
				|| safeLower(row.tagProperty().get()).contains(q)
				|| safeLower(row.contextPathProperty().get()).contains(q)
				|| safeLower(row.statusProperty().get()).contains(q);
	}

	@Override
	public List<ColumnSpec<ContainerBuildRow, ?>> columns(ResourceUiContext ctx) {
		// The Actions column has no data of its own: its value is a constant null wrapper, and all
		// of its content comes from the cell factory built by actionsCell.
		return List.of(
				ColumnSpec.text("Tag", 190.0, "-fx-alignment: CENTER;", ContainerBuildRow::tagProperty),
				ColumnSpec.custom("Status", 110.0, "-fx-alignment: CENTER;", ContainerBuildRow::statusProperty,
						BadgeCellFactories.badge(DockerCellFactories::buildStatusTone)),
				ColumnSpec.text("Context", 240.0, "-fx-alignment: CENTER;", ContainerBuildRow::contextPathProperty),
				ColumnSpec.text("Dockerfile", 200.0, "-fx-alignment: CENTER;", ContainerBuildRow::dockerfilePathProperty),
				ColumnSpec.custom("No Cache", 100.0, "-fx-alignment: CENTER;", ContainerBuildRow::noCacheProperty,
						BadgeCellFactories.badge(value -> BadgeCellFactories.yesNoTone(value, false))),
				ColumnSpec.text("Started", 150.0, "-fx-alignment: CENTER;", ContainerBuildRow::startedAtProperty),
				ColumnSpec.text("Duration", 100.0, "-fx-alignment: CENTER;", ContainerBuildRow::durationProperty),
				ColumnSpec.custom("Actions", 110.0, "-fx-alignment: CENTER;", row -> (ObservableValue<Object>) new ReadOnlyObjectWrapper<Object>(null),
						actionsCell(ctx)));
	}

	@Override
	public List<ActionSpec> headerActions(ResourceUiContext ctx) {
		return List.of(
				ActionSpec.primary("New Build", "fas-hammer", e -> startBuild(ctx)),
				ActionSpec.primary("Prune Cache", "fas-broom", e -> {
					// Nothing runs until the user confirms; a declined dialog returns early.
					ConfirmDialog.show("Prune Build Cache", "Remove unused build cache?", ok -> {
						if (!ok) {
							return;
						}
						// The command is shown before the prune starts, so it stays visible even
						// if the call fails.
						ctx.showCommand().accept(runtimeCmd() + " builder prune -f");
						// The future yields the process exit code. Only 0 counts as success and
						// triggers a table refresh; any other code appears in the toast, e.g. exit
						// 1 shows "Prune failed (exit 1)".
						runtime.builds().pruneCache().thenAccept(code -> Platform.runLater(() -> {
							if (code == 0) {
								Toast.show("Build cache pruned");
								ctx.refresh().run();
							} else {
								Toast.show("Prune failed (exit " + code + ")");
							}
						})).exceptionally(ex -> {
							// An exceptional completion shows a generic toast and does not
							// refresh. Returning null turns the failed stage into a completed one.
							Platform.runLater(() -> Toast.show("Prune failed"));
							return null;
						});
					});
				}),
				refreshAction(ctx, "builds"));
	}

	@Override
	public Optional<DetailsPane<ContainerBuildRow>> detailsPane() {
		// This anonymous adapter forwards to the shared pane and writes the module's selectedRow
		// field.
		return Optional.of(new DetailsPane<>() {
			@Override
			public Node node() {
				return detailsPane;
			}

			@Override
			public void onSelected(ContainerBuildRow row) {
				// Set before the null check, so deselecting also turns any pending log load for
				// the previous row into a no-op.
				selectedRow = row;
				if (row == null) {
					return;
				}
				// Clearing first removes activity lines left from the previous row, since log only
				// appends.
				detailsPane.clear();
				detailsPane.setBuild(row.tag());
				detailsPane.showOverview(buildOverview(row));
				detailsPane.showCommands(buildCommands(row));
				detailsPane.log("Build context: " + row.contextPath());
				detailsPane.log("Build command: " + buildCommand(row));
				detailsPane.showLogs("Open the Logs tab to load build logs.");
				// Overview, commands and activity are filled eagerly above, so they are marked
				// loaded. Logs stays unloaded and gets a loader that fetches its text only when
				// that tab is opened.
				detailsPane.resetTabLoadState();
				detailsPane.setTabLoaded("overview", true);
				detailsPane.setTabLoaded("commands", true);
				detailsPane.setTabLoaded("activity", true);
				// Both result paths check the captured row against selectedRow on the FX thread
				// and call finishTabLoad only if it still matches. A failure shows a fixed message
				// in the Logs tab rather than the error.
				detailsPane.setTabLoader("logs", () -> runtime.builds().logs(row.id())
						.thenAccept(text -> Platform.runLater(() -> {
							if (selectedRow != row) {
								return;
							}
							detailsPane.showLogs(text);
							detailsPane.finishTabLoad("logs");
						}))
						.exceptionally(ex -> {
							Platform.runLater(() -> {
								if (selectedRow != row) {
									return;
								}
								detailsPane.showLogs("Failed to load build logs.");
								detailsPane.finishTabLoad("logs");
							});
							return null;
						}));
			}

			@Override
			public void clear() {
				detailsPane.clear();
			}
		});
	}

	/**
	 * Builds one list of icon actions shared by all rows and returns a factory that creates a new
	 * IconActionsCell for each cell. The handlers take the context and the row, matching the
	 * rebuild and copyBuildCommand signatures.
	 */
	private Callback<TableColumn<ContainerBuildRow, Object>, TableCell<ContainerBuildRow, Object>> actionsCell(
			ResourceUiContext ctx) {
		List<IconActionSpec<ContainerBuildRow>> spec = List.of(
				new IconActionSpec<>("fas-redo", "Rebuild", "action-restart", this::rebuild),
				new IconActionSpec<>("fas-copy", "Copy Build Command", "action-run", this::copyBuildCommand));
		return column -> new IconActionsCell<>(spec, ctx.showCommand(), ctx.refresh());
	}

	private void startBuild(ResourceUiContext ctx) {
		// Runs only when the dialog yields a request. The success toast uses the returned row's
		// status in lower case, and both success and failure refresh the table.
		ContainerBuildDialog.open().ifPresent(request -> {
			ctx.showCommand().accept(buildCommand(request));
			runtime.builds().build(request).thenAccept(row -> Platform.runLater(() -> {
				Toast.show("Build " + row.statusProperty().get().toLowerCase());
				ctx.refresh().run();
			})).exceptionally(ex -> {
				Platform.runLater(() -> {
					Toast.show("Build failed");
					ctx.refresh().run();
				});
				return null;
			});
		});
	}

	/**
	 * The request is built from the row only to render the command line shown to the user; the
	 * runtime call itself receives the row.
	 */
	private void rebuild(ResourceUiContext ctx, ContainerBuildRow row) {
		ContainerBuildRequest request = new ContainerBuildRequest(
				row.tag(),
				row.contextPath(),
				row.dockerfilePath(),
				row.noCache());
		ConfirmDialog.show("Rebuild Image", "Rebuild '" + row.tag() + "'?", ok -> {
			if (!ok) {
				return;
			}
			ctx.showCommand().accept(buildCommand(request));
			// Exit code 0 reports success; any other code or an exception reports failure. Every
			// outcome refreshes the table.
			runtime.builds().rebuild(row).thenAccept(code -> Platform.runLater(() -> {
				if (code == 0) {
					Toast.show("Build succeeded");
					ctx.refresh().run();
				} else {
					Toast.show("Build failed");
					ctx.refresh().run();
				}
			})).exceptionally(ex -> {
				Platform.runLater(() -> {
					Toast.show("Build failed");
					ctx.refresh().run();
				});
				return null;
			});
		});
	}

	private void copyBuildCommand(ResourceUiContext ctx, ContainerBuildRow row) {
		// The same text goes to the system clipboard, the command output and the activity log, so
		// all three show an identical command.
		String command = buildCommand(row);
		ClipboardContent payload = new ClipboardContent();
		payload.putString(command);
		Clipboard.getSystemClipboard().setContent(payload);
		ctx.showCommand().accept(command);
		detailsPane.log("Copied build command: " + command);
		Toast.show("Build command copied");
	}

	/**
	 * Flags are added only when set: a null or blank Dockerfile path omits -f, and noCache false
	 * omits --no-cache. Example: tag app:1, Dockerfile docker/Dockerfile, no-cache on and context
	 * . give the runtime command followed by " build -t app:1 -f docker/Dockerfile --no-cache .".
	 * Values are joined without quoting.
	 */
	private String buildCommand(ContainerBuildRequest request) {
		String dockerfile = request.dockerfilePath() == null || request.dockerfilePath().isBlank()
				? ""
				: " -f " + request.dockerfilePath();
		String noCache = request.noCache() ? " --no-cache" : "";
		return runtimeCmd() + " build -t " + request.tag() + dockerfile + noCache + " " + request.contextPath();
	}

	/**
	 * Adapts a row to a request, so rows and dialog requests share one formatter.
	 */
	private String buildCommand(ContainerBuildRow row) {
		return buildCommand(new ContainerBuildRequest(
				row.tag(),
				row.contextPath(),
				row.dockerfilePath(),
				row.noCache()));
	}

	/**
	 * Placeholders are filled in order from the row's properties; the last field is always the
	 * literal Yes.
	 */
	private String buildOverview(ContainerBuildRow row) {
		return """
				Tag: %s
				Status: %s
				Context: %s
				Dockerfile: %s
				No Cache: %s
				Started: %s
				Duration: %s
				Command Ready: %s
				""".formatted(
				row.tagProperty().get(),
				row.statusProperty().get(),
				row.contextPathProperty().get(),
				row.dockerfilePathProperty().get(),
				row.noCacheProperty().get(),
				row.startedAtProperty().get(),
				row.durationProperty().get(),
				"Yes");
	}

	/**
	 * Reuse and Rebuild show the same command because both come from the row's stored settings.
	 * The prune line repeats the command that the header action runs.
	 */
	private String buildCommands(ContainerBuildRow row) {
		return """
				Reuse:
				%s

				Rebuild:
				%s

				Prune builder cache:
				%s builder prune -f
				""".formatted(
				buildCommand(row),
				buildCommand(row),
				runtimeCmd());
	}

}
