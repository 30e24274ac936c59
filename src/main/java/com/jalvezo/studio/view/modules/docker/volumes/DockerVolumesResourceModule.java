/*
 * Plugs container volumes into the generic resource table. fetch lists volumes from the runtime's
 * volume service, filter and columns shape the table, and header and per-row icon actions create,
 * prune, browse, export, import, empty and remove volumes. Every action that runs something first
 * passes a command string built here to the UI's command display. It then calls the runtime
 * asynchronously and goes back to the JavaFX thread through Platform.runLater before touching
 * toasts, panes or refresh. One DockerVolumeDetailsPane is shared by the details view and the row
 * actions, so row actions write their output into the same pane the selection fills.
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
   * Created once per module and reused for every selection; onSelected clears and refills it
   * instead of building a new pane.
   */
  private final DockerVolumeDetailsPane detailsPane = new DockerVolumeDetailsPane();

  public DockerVolumesResourceModule(final ContainerRuntimeService runtime, final Consumer<String> log) {
    super(runtime, log);
  }

  @Override
  public String title() {
    return "Containers — Volumes";
  }

  @Override
  public CompletableFuture<List<DockerVolumeRow>> fetch() {
    // Returns the runtime's future unchanged, with no conversion or error handling here.
    return runtime.volumes().list();
  }

  @Override
  public RowTextFilter<DockerVolumeRow> filter() {
    // An empty or blank term matches every row. Otherwise a row matches when its lowercased name,
    // driver or scope contains the term; for example, "loc" keeps a volume whose driver is
    // "local". Labels are not searched. Only the row side is lowered here, so termLower must
    // already be lowercase.
    return (row, termLower) -> termLower == null || termLower.isBlank()
            || safeLower(row.nameProperty().get()).contains(termLower)
            || safeLower(row.driverProperty().get()).contains(termLower)
            || safeLower(row.scopeProperty().get()).contains(termLower);
  }

  @Override
  public List<ColumnSpec<DockerVolumeRow, ?>> columns(final ResourceUiContext ui) {
    // Driver and Scope render as badges whose tone DockerCellFactories picks from the value. The
    // Actions column has no data of its own: its value factory always yields null, and the cell
    // draws buttons for the row.
    return List.of(
            ColumnSpec.text("Name", 220, "-fx-alignment: CENTER;", DockerVolumeRow::nameProperty),
            ColumnSpec.custom("Driver", 120, "-fx-alignment: CENTER;", DockerVolumeRow::driverProperty, BadgeCellFactories.badge(DockerCellFactories::driverTone)),
            ColumnSpec.custom("Scope", 110, "-fx-alignment: CENTER;", DockerVolumeRow::scopeProperty, BadgeCellFactories.badge(DockerCellFactories::scopeTone)),
            ColumnSpec.text("Labels", 260, "-fx-alignment: CENTER;", DockerVolumeRow::labelsProperty),
            ColumnSpec.custom("Actions", 110, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null),
                    actionsCell(ui))
    );
  }

  @Override
  public List<ActionSpec> headerActions(final ResourceUiContext ui) {
    return List.of(
            ActionSpec.primary("Create Volume", "fas-plus", event -> InputDialog.open("Create Volume", "Volume name:", value -> {
              // The input is trimmed, and a blank name is rejected with a toast before any command
              // is shown or run.
              final String name = value == null ? "" : value.trim();
              if (name.isBlank()) {
                Toast.show("Volume name cannot be empty");
                return;
              }
              // The command text is displayed before the create call starts, so it appears even if
              // creation then fails.
              ui.showCommand().accept(runtimeCmd() + " volume create " + name);
              runtime.volumes().create(name)
                      .thenAccept(code -> Platform.runLater(() -> {
                        // Exit code 0 counts as success and triggers a table refresh; any other
                        // code is reported, and the table is left as it is.
                        if (code == 0) {
                          Toast.show("Volume created");
                          ui.refresh().run();
                        } else {
                          Toast.show("Create failed (exit " + code + ")");
                        }
                      }));
            })),
            ActionSpec.primary("Prune Unused", "fas-broom", event -> ConfirmDialog.show(
                    "Prune Volumes", "Remove unused volumes?", ok -> {
                      // Declining the dialog runs nothing and shows no command.
                      if (!ok) {
                        return;
                      }
                      ui.showCommand().accept(runtimeCmd() + " volume prune -f");
                      runtime.volumes().pruneUnused()
                              .thenAccept(code -> Platform.runLater(() -> {
                                if (code == 0) {
                                  Toast.show("Unused volumes pruned");
                                  ui.refresh().run();
                                } else {
                                  Toast.show("Prune failed (exit " + code + ")");
                                }
                              }));
                    })),
            refreshAction(ui, "volumes")
    );
  }

  @Override
  public Optional<DetailsPane<DockerVolumeRow>> detailsPane() {
    // The anonymous DetailsPane adapts the shared pane: node() hands out the same instance every
    // time, and clear() delegates to it.
    return Optional.of(new DetailsPane<>() {
      @Override
      public Node node() {
        return detailsPane;
      }

      @Override
      public void onSelected(final DockerVolumeRow row) {
        // A null selection leaves the pane showing the previous volume; only clear() empties it.
        if (row == null) {
          return;
        }
        // Clearing first resets the title, empties the activity log and reselects Overview, so the
        // log lines below describe only this volume.
        detailsPane.clear();
        detailsPane.setVolume(row.name());
        detailsPane.showOverview(buildOverview(row));
        // These lines only record command strings for the inspect, attachment and file-listing
        // lookups; the lookups themselves are made by the tab loaders registered below.
        detailsPane.log(runtimeCmd() + " volume inspect " + row.name());
        detailsPane.log(runtimeCmd() + " ps -a --filter volume=" + row.name());
        detailsPane.log(runtimeCmd() + " run --rm -v " + row.name() + ":/volume alpine sh -c \"ls -la /volume\"");
        // Placeholders fill the three lazily loaded tabs until their loaders replace the text.
        detailsPane.showInspect("Open the Inspect tab to load volume details.");
        detailsPane.showAttached("Open the Attached tab to load mounted containers.");
        detailsPane.showFiles("Open the Files tab to load volume contents.");
        // Load state is reset for the new volume. Overview and Activity are then marked loaded
        // because their content was filled synchronously above, while the other three tabs stay
        // unloaded.
        detailsPane.resetTabLoadState();
        detailsPane.setTabLoaded("overview", true);
        detailsPane.setTabLoaded("activity", true);
        // Each loader captures this row and calls the runtime. On the FX thread it shows either
        // the result or a fixed failure message, and it calls finishTabLoad on both paths so the
        // tab's load always ends.
        detailsPane.setTabLoader("inspect", () -> runtime.volumes().inspect(row.name())
                .thenAccept(text -> Platform.runLater(() -> {
                  detailsPane.showInspect(text);
                  detailsPane.finishTabLoad("inspect");
                }))
                .exceptionally(err -> {
                  // exceptionally must supply a value for the Void stage, hence the null; the UI
                  // update is still deferred to the FX thread.
                  Platform.runLater(() -> {
                    detailsPane.showInspect("Failed to load volume details.");
                    detailsPane.finishTabLoad("inspect");
                  });
                  return null;
                }));
        detailsPane.setTabLoader("attached", () -> runtime.volumes().attachments(row.name())
                .thenAccept(text -> Platform.runLater(() -> {
                  detailsPane.showAttached(text);
                  detailsPane.finishTabLoad("attached");
                }))
                .exceptionally(err -> {
                  Platform.runLater(() -> {
                    detailsPane.showAttached("Failed to load attached containers.");
                    detailsPane.finishTabLoad("attached");
                  });
                  return null;
                }));
        // The Files tab starts at the volume root "/"; browseFiles can later load another path
        // into the same tab.
        detailsPane.setTabLoader("files", () -> runtime.volumes().files(row.name(), "/")
                .thenAccept(text -> Platform.runLater(() -> {
                  detailsPane.showFiles(text);
                  detailsPane.finishTabLoad("files");
                }))
                .exceptionally(err -> {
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

  private Callback<TableColumn<DockerVolumeRow, Object>, TableCell<DockerVolumeRow, Object>> actionsCell(
          final ResourceUiContext ui
  ) {
    final List<IconActionSpec<DockerVolumeRow>> actions = List.of(
            new IconActionSpec<>("fas-folder-open", "Browse Files", "action-run", this::browseFiles),
            new IconActionSpec<>("fas-download", "Export Archive", "action-run", this::exportArchive),
            new IconActionSpec<>("fas-upload", "Import Archive", "action-run", this::importArchive),
            new IconActionSpec<>("fas-eraser", "Empty Volume", "action-delete", this::emptyVolume),
            new IconActionSpec<>("fas-trash-alt", "Remove", "action-delete", this::remove)
    );
    // Every cell shares one action list and the UI's command display and refresh hooks; each
    // handler receives the ui context and the clicked row.
    return column -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
  }

  private void browseFiles(final ResourceUiContext ui, final DockerVolumeRow row) {
    InputDialog.open("Browse Volume Files", "Volume path to inspect:", "/", "/ or /subdir", value -> {
      // A null or blank entry falls back to the root. The value is appended directly after
      // /volume, so "/" lists /volume/ and "/subdir" lists /volume/subdir.
      final String path = value == null || value.isBlank() ? "/" : value.trim();
      ui.showCommand().accept(runtimeCmd() + " run --rm -v " + row.name() + ":/volume alpine sh -c \"ls -la /volume" + path + "\"");
      detailsPane.log(runtimeCmd() + " run --rm -v " + row.name() + ":/volume alpine sh -c \"ls -la /volume" + path + "\"");
      // When the listing arrives, it replaces the Files tab text and that tab is selected.
      runtime.volumes().files(row.name(), path)
              .thenAccept(text -> Platform.runLater(() -> {
                detailsPane.showFiles(text);
                detailsPane.showFilesTab();
              }))
              .exceptionally(err -> {
                Platform.runLater(() -> {
                  detailsPane.showFiles("Failed to load volume contents.");
                  detailsPane.showFilesTab();
                  Toast.show("Failed to load volume contents");
                });
                return null;
              });
    });
  }

  private void exportArchive(final ResourceUiContext ui, final DockerVolumeRow row) {
    final DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle("Export Volume Archive");
    // A cancelled directory chooser returns null, which aborts before the name prompt appears.
    final File selectedDir = chooser.showDialog(AppDialogSupport.activeWindow());
    if (selectedDir == null) {
      return;
    }
    InputDialog.open("Export Volume", "Archive name for volume '" + row.name() + "':", row.name() + ".tar.gz", "backup.tar.gz", value -> {
      // A blank or null name falls back to the volume name plus .tar.gz; for example, volume data
      // yields data.tar.gz, the same default that is prefilled in the dialog.
      final String archiveName = value == null || value.isBlank() ? row.name() + ".tar.gz" : value.trim();
      // The shown command mounts the volume read-only at /volume and the chosen folder at /backup,
      // then tars the volume's contents into the named archive. The runtime receives the volume,
      // folder and name as separate arguments.
      final String cmd = runtimeCmd() + " run --rm -v " + row.name() + ":/volume:ro -v " + selectedDir.getAbsolutePath()
              + ":/backup alpine sh -c \"tar -czf /backup/" + archiveName + " -C /volume .\"";
      ui.showCommand().accept(cmd);
      detailsPane.log(cmd);
      runtime.volumes().exportArchive(row.name(), selectedDir.getAbsolutePath(), archiveName)
              .thenAccept(code -> Platform.runLater(() -> {
                if (code == 0) {
                  Toast.show("Volume exported");
                } else {
                  Toast.show("Export failed (exit " + code + ")");
                }
              }));
    });
  }

  private void importArchive(final ResourceUiContext ui, final DockerVolumeRow row) {
    final FileChooser chooser = new FileChooser();
    chooser.setTitle("Import Volume Archive");
    chooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("Tar Archives", "*.tar", "*.tar.gz", "*.tgz"),
            new FileChooser.ExtensionFilter("All Files", "*.*")
    );
    // Cancelling yields null and stops; the All Files filter lets any file be picked whatever its
    // extension.
    final File archive = chooser.showOpenDialog(AppDialogSupport.activeWindow());
    if (archive == null) {
      return;
    }
    ConfirmDialog.show("Import Volume", "Import archive '" + archive.getName() + "' into volume '" + row.name() + "'?", ok -> {
      if (!ok) {
        return;
      }
      // The shown command mounts the archive's parent folder read-only and extracts by file name,
      // while the runtime call receives the absolute path instead.
      final String cmd = runtimeCmd() + " run --rm -v " + row.name() + ":/volume -v " + archive.getParent()
              + ":/backup:ro alpine sh -c \"tar -xf /backup/" + archive.getName() + " -C /volume\"";
      ui.showCommand().accept(cmd);
      detailsPane.log(cmd);
      runtime.volumes().importArchive(row.name(), archive.getAbsolutePath())
              .thenAccept(code -> Platform.runLater(() -> {
                if (code == 0) {
                  Toast.show("Archive imported");
                  // After a successful import, the Files tab text is reloaded from the root
                  // without switching tabs; the table itself is not refreshed.
                  runtime.volumes().files(row.name(), "/")
                          .thenAccept(text -> Platform.runLater(() -> detailsPane.showFiles(text)));
                } else {
                  Toast.show("Import failed (exit " + code + ")");
                }
              }));
    });
  }

  private void emptyVolume(final ResourceUiContext ui, final DockerVolumeRow row) {
    ConfirmDialog.show("Empty Volume", "Delete all files inside volume '" + row.name() + "'?", ok -> {
      if (!ok) {
        return;
      }
      // The three globs in the shown command cover ordinary entries, dot entries other than . and
      // .., and names starting with two dots, so hidden files are matched too. Unlike export and
      // import, this command is not written to the activity log.
      ui.showCommand().accept(runtimeCmd() + " run --rm -v " + row.name() + ":/volume alpine sh -c \"rm -rf /volume/* /volume/.[!.]* /volume/..?*\"");
      runtime.volumes().empty(row.name())
              .thenAccept(code -> Platform.runLater(() -> {
                if (code == 0) {
                  Toast.show("Volume emptied");
                  ui.refresh().run();
                } else {
                  Toast.show("Empty failed (exit " + code + ")");
                }
              }));
    });
  }

  private void remove(final ResourceUiContext ui, final DockerVolumeRow row) {
    ConfirmDialog.show("Remove Volume", "Remove volume '" + row.name() + "'?", ok -> {
      if (!ok) {
        return;
      }
      ui.showCommand().accept(runtimeCmd() + " volume rm " + row.name());
      // The refresh runs only on exit code 0, so a failed removal leaves the row in the table.
      runtime.volumes().remove(row.name())
              .thenAccept(code -> Platform.runLater(() -> {
                if (code == 0) {
                  Toast.show("Volume removed");
                  ui.refresh().run();
                } else {
                  Toast.show("Remove failed (exit " + code + ")");
                }
              }));
    });
  }

  /**
   * The text block ends with a trailing newline, and a null property value is formatted as the
   * text "null".
   */
  private String buildOverview(final DockerVolumeRow row) {
    return """
            Name: %s
            Driver: %s
            Scope: %s
            Labels: %s
            """.formatted(row.nameProperty().get(), row.driverProperty().get(), row.scopeProperty().get(), row.labelsProperty().get());
  }

}
