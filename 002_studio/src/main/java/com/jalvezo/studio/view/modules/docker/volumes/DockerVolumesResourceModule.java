/*
 * Supplies the volumes screen of the container UI: fetch lists volumes from the runtime service,
 * filter and columns shape the table, and header and per-row icon actions run volume operations.
 * Each operation first publishes a command line through the context's showCommand sink. It then
 * calls the matching runtime.volumes() method and handles the resulting future on the JavaFX
 * thread via Platform.runLater, showing a toast and often refreshing the list when the exit code
 * is 0. The details view and the row actions share one DockerVolumeDetailsPane instance.
 */
package com.jalvezo.studio.view.modules.docker.volumes;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.volumes.DockerVolumeRow;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.InputDialog;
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

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.Callback;

public final class DockerVolumesResourceModule extends AbstractDockerModule<DockerVolumeRow> {

	/**
	 * One pane serves the whole module: onSelected refills it for each selected row, and
	 * browseFiles, exportArchive and importArchive write into it whichever row is selected.
	 */
	private final DockerVolumeDetailsPane detailsPane = new DockerVolumeDetailsPane();

	public DockerVolumesResourceModule(ContainerRuntimeService runtime, Consumer<String> commandSink) {
		super(runtime, commandSink);
	}

	@Override
	public String title() {
		return "Containers — Volumes";
	}

	@Override
	public CompletableFuture<List<DockerVolumeRow>> fetch() {
		return runtime.volumes().list();
	}

	@Override
	public RowTextFilter<DockerVolumeRow> filter() {
		// A null or blank filter keeps every row. Otherwise a row matches if its name, driver or
		// scope, each passed through safeLower, contains the filter as given; for example, filter
		// "local" matches driver "local". Labels are not searched.
		return (row, filter) -> filter == null
				|| filter.isBlank()
				|| safeLower(row.nameProperty().get()).contains(filter)
				|| safeLower(row.driverProperty().get()).contains(filter)
				|| safeLower(row.scopeProperty().get()).contains(filter);
	}

	@Override
	public List<ColumnSpec<DockerVolumeRow, ?>> columns(ResourceUiContext context) {
		// Driver and Scope cells render as badges whose tone comes from DockerCellFactories; the
		// Actions column holds no value of its own (a wrapper around null) and only hosts the icon
		// buttons from actionsCell.
		return List.of(
				ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", DockerVolumeRow::nameProperty),
				ColumnSpec.custom("Driver", 120, "-fx-alignment: CENTER;", DockerVolumeRow::driverProperty, BadgeCellFactories.badge(DockerCellFactories::driverTone)),
				ColumnSpec.custom("Scope", 110, "-fx-alignment: CENTER;", DockerVolumeRow::scopeProperty, BadgeCellFactories.badge(DockerCellFactories::scopeTone)),
				ColumnSpec.text("Labels", 260, "-fx-alignment: CENTER;", DockerVolumeRow::labelsProperty),
				ColumnSpec.custom("Actions", 110, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null), actionsCell(context)));
	}

	@Override
	public List<ActionSpec> headerActions(ResourceUiContext context) {
		return List.of(
				ActionSpec.primary("Create Volume", "fas-plus", event -> InputDialog.open("Create Volume", "Volume name:", value -> {
					// A null result is treated like empty input and the name is trimmed, so "
					// data " creates "data" while an all-space entry only shows a toast.
					String name = value == null ? "" : value.trim();
					if (name.isBlank()) {
						Toast.show("Volume name cannot be empty");
						return;
					}
					context.showCommand().accept(runtimeCmd() + " volume create " + name);
					// The future may complete off the JavaFX thread, so the toast and refresh are
					// posted with runLater; a nonzero code such as 1 appears in the toast and
					// leaves the table as it was.
					runtime.volumes().create(name).thenAccept(code -> Platform.runLater(() -> {
						if (code == 0) {
							Toast.show("Volume created");
							context.refresh().run();
						} else {
							Toast.show("Create failed (exit " + code + ")");
						}
					}));
				})),
				ActionSpec.primary("Prune Unused", "fas-broom", event -> ConfirmDialog.show("Prune Volumes", "Remove unused volumes?", confirmed -> {
					// A declined confirmation returns before any command is shown or run.
					if (!confirmed) {
						return;
					}
					context.showCommand().accept(runtimeCmd() + " volume prune -f");
					runtime.volumes().pruneUnused().thenAccept(code -> Platform.runLater(() -> {
						if (code == 0) {
							Toast.show("Unused volumes pruned");
							context.refresh().run();
						} else {
							Toast.show("Prune failed (exit " + code + ")");
						}
					}));
				})),
				refreshAction(context, "volumes"));
	}

	@Override
	public Optional<DetailsPane<DockerVolumeRow>> detailsPane() {
		return Optional.of(new DetailsPane<>() {
			@Override
			public Node node() {
				return detailsPane;
			}

			@Override
			public void onSelected(DockerVolumeRow row) {
				// A null selection leaves the pane untouched; clearing is handled by the clear
				// method below.
				if (row == null) {
					return;
				}
				// clear runs first so the title, every text area and the selected tab start fresh
				// before this row's values are written.
				detailsPane.clear();
				detailsPane.setVolume(row.name());
				detailsPane.showOverview(buildOverview(row));
				// These three lines only record command text in the activity tab; nothing here
				// runs them.
				detailsPane.log(runtimeCmd() + " volume inspect " + row.name());
				detailsPane.log(runtimeCmd() + " ps -a --filter volume=" + row.name());
				detailsPane.log(runtimeCmd() + " run --rm -v " + row.name() + ":/volume alpine sh -c \"ls -la /volume\"");
				detailsPane.showInspect("Open the Inspect tab to load volume details.");
				detailsPane.showAttached("Open the Attached tab to load mounted containers.");
				detailsPane.showFiles("Open the Files tab to load volume contents.");
				// Load state is reset for the new row, then overview and activity are marked
				// loaded because their text was written just above; the other three tabs keep
				// placeholders until their loaders run.
				detailsPane.resetTabLoadState();
				detailsPane.setTabLoaded("overview", true);
				detailsPane.setTabLoaded("activity", true);
				// Each loader calls finishTabLoad on both the success path and the exceptionally
				// path, so the tab's load state is closed even when the runtime call fails;
				// exceptionally returns null so the future completes normally.
				detailsPane.setTabLoader("inspect", () -> runtime.volumes().inspect(row.name()).thenAccept(result -> Platform.runLater(() -> {
					detailsPane.showInspect(result);
					detailsPane.finishTabLoad("inspect");
				})).exceptionally(error -> {
					Platform.runLater(() -> {
						detailsPane.showInspect("Failed to load volume details.");
						detailsPane.finishTabLoad("inspect");
					});
					return null;
				}));
				detailsPane.setTabLoader("attached", () -> runtime.volumes().attachments(row.name()).thenAccept(result -> Platform.runLater(() -> {
					detailsPane.showAttached(result);
					detailsPane.finishTabLoad("attached");
				})).exceptionally(error -> {
					Platform.runLater(() -> {
						detailsPane.showAttached("Failed to load attached containers.");
						detailsPane.finishTabLoad("attached");
					});
					return null;
				}));
				// This loader always lists the volume root "/"; other subpaths are reached through
				// browseFiles.
				detailsPane.setTabLoader("files", () -> runtime.volumes().files(row.name(), "/").thenAccept(result -> Platform.runLater(() -> {
					detailsPane.showFiles(result);
					detailsPane.finishTabLoad("files");
				})).exceptionally(error -> {
					Platform.runLater(() -> {
						detailsPane.showFiles("Failed to load volume contents.");
						detailsPane.finishTabLoad("files");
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

	private Callback<TableColumn<DockerVolumeRow, Object>, TableCell<DockerVolumeRow, Object>> actionsCell(ResourceUiContext context) {
		// One action list is built per call and shared by every cell the returned factory creates;
		// each cell also receives the context's command sink and refresh runnable.
		List<IconActionSpec<DockerVolumeRow>> actions = List.of(
				new IconActionSpec<>("fas-folder-open", "Browse Files", "action-run", this::browseFiles),
				new IconActionSpec<>("fas-download", "Export Archive", "action-run", this::exportArchive),
				new IconActionSpec<>("fas-upload", "Import Archive", "action-run", this::importArchive),
				new IconActionSpec<>("fas-eraser", "Empty Volume", "action-delete", this::emptyVolume),
				new IconActionSpec<>("fas-trash-alt", "Remove", "action-delete", this::remove));
		return column -> new IconActionsCell<>(actions, context.showCommand(), context.refresh());
	}

	private void browseFiles(ResourceUiContext context, DockerVolumeRow row) {
		InputDialog.open("Browse Volume Files", "Volume path to inspect:", "/", "/ or /subdir", value -> {
			// Null or blank input falls back to "/". The path is appended directly after /volume,
			// so "/" gives "ls -la /volume/" and "/logs" gives "ls -la /volume/logs" in the
			// displayed command.
			String subPath = value == null || value.isBlank() ? "/" : value.trim();
			context.showCommand().accept(runtimeCmd() + " run --rm -v " + row.name() + ":/volume alpine sh -c \"ls -la /volume" + subPath + "\"");
			detailsPane.log(runtimeCmd() + " run --rm -v " + row.name() + ":/volume alpine sh -c \"ls -la /volume" + subPath + "\"");
			// On completion the listing replaces the Files tab text and that tab is selected.
			runtime.volumes().files(row.name(), subPath).thenAccept(result -> Platform.runLater(() -> {
				detailsPane.showFiles(result);
				detailsPane.showFilesTab();
			}));
		});
	}

	private void exportArchive(ResourceUiContext context, DockerVolumeRow row) {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Export Volume Archive");
		File target = chooser.showDialog(AppDialogSupport.activeWindow());
		// A cancelled directory chooser returns null, which ends the export before the name prompt
		// opens.
		if (target == null) {
			return;
		}
		InputDialog.open("Export Volume", "Archive name for volume '" + row.name() + "':", row.name() + ".tar.gz", "backup.tar.gz", value -> {
			// Blank input falls back to the default, so volume "pgdata" exports to "pgdata.tar.gz"
			// in the chosen directory; the shown command mounts the volume read-only (:ro).
			String archiveName = value == null || value.isBlank() ? row.name() + ".tar.gz" : value.trim();
			String command = runtimeCmd() + " run --rm -v " + row.name() + ":/volume:ro -v " + target.getAbsolutePath() + ":/backup alpine sh -c \"tar -czf /backup/" + archiveName + " -C /volume .\"";
			context.showCommand().accept(command);
			detailsPane.log(command);
			runtime.volumes().exportArchive(row.name(), target.getAbsolutePath(), archiveName).thenAccept(code -> Platform.runLater(() -> {
				if (code == 0) {
					Toast.show("Volume exported");
				} else {
					Toast.show("Export failed (exit " + code + ")");
				}
			}));
		});
	}

	private void importArchive(ResourceUiContext context, DockerVolumeRow row) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Import Volume Archive");
		chooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("Tar Archives", "*.tar", "*.tar.gz", "*.tgz"),
				new FileChooser.ExtensionFilter("All Files", "*.*"));
		File selected = chooser.showOpenDialog(AppDialogSupport.activeWindow());
		if (selected == null) {
			return;
		}
		ConfirmDialog.show("Import Volume", "Import archive '" + selected.getName() + "' into volume '" + row.name() + "'?", confirmed -> {
			if (!confirmed) {
				return;
			}
			// The shown command mounts the archive's parent directory read-only as /backup and
			// extracts by file name, while the runtime call itself receives the full absolute
			// path.
			String command = runtimeCmd() + " run --rm -v " + row.name() + ":/volume -v " + selected.getParent() + ":/backup:ro alpine sh -c \"tar -xf /backup/" + selected.getName() + " -C /volume\"";
			context.showCommand().accept(command);
			detailsPane.log(command);
			runtime.volumes().importArchive(row.name(), selected.getAbsolutePath()).thenAccept(code -> Platform.runLater(() -> {
				if (code == 0) {
					Toast.show("Archive imported");
					// After a successful import the root listing is reloaded into the Files tab
					// instead of refreshing the table.
					runtime.volumes().files(row.name(), "/").thenAccept(result -> Platform.runLater(() -> detailsPane.showFiles(result)));
				} else {
					Toast.show("Import failed (exit " + code + ")");
				}
			}));
		});
	}

	private void emptyVolume(ResourceUiContext context, DockerVolumeRow row) {
		ConfirmDialog.show("Empty Volume", "Delete all files inside volume '" + row.name() + "'?", confirmed -> {
			if (!confirmed) {
				return;
			}
			context.showCommand().accept(runtimeCmd() + " run --rm -v " + row.name() + ":/volume alpine sh -c \"rm -rf /volume/* /volume/.[!.]* /volume/..?*\"");
			runtime.volumes().empty(row.name()).thenAccept(code -> Platform.runLater(() -> {
				if (code == 0) {
					Toast.show("Volume emptied");
					context.refresh().run();
				} else {
					Toast.show("Empty failed (exit " + code + ")");
				}
			}));
		});
	}

	private void remove(ResourceUiContext context, DockerVolumeRow row) {
		ConfirmDialog.show("Remove Volume", "Remove volume '" + row.name() + "'?", confirmed -> {
			if (!confirmed) {
				return;
			}
			context.showCommand().accept(runtimeCmd() + " volume rm " + row.name());
			runtime.volumes().remove(row.name()).thenAccept(code -> Platform.runLater(() -> {
				if (code == 0) {
					Toast.show("Volume removed");
					context.refresh().run();
				} else {
					Toast.show("Remove failed (exit " + code + ")");
				}
			}));
		});
	}

	/**
	 * Returns four lines ending in a newline; formatted prints a null property value as "null".
	 */
	private String buildOverview(DockerVolumeRow row) {
		return """
				Name: %s
				Driver: %s
				Scope: %s
				Labels: %s
				""".formatted(row.nameProperty().get(), row.driverProperty().get(), row.scopeProperty().get(), row.labelsProperty().get());
	}
}
