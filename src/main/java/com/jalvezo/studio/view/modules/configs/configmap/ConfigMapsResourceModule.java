/*
 * Lists Kubernetes ConfigMaps for the current context and namespace through the kubectl facade,
 * filters them by name or namespace, and shows them in a table with a data-count badge and per-row
 * icon actions. Selecting a row fills one shared details pane, whose overview, data and YAML tabs
 * load lazily through registered loaders. A selection token drops async results that belong to an
 * earlier selection. Row actions fetch the manifest asynchronously, then on the JavaFX thread open
 * an editor, a clone prompt, a save dialog or a delete confirmation, and report the outcome
 * through toasts and the shown command.
 */
package com.jalvezo.studio.view.modules.configs.configmap;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.configs.configmap.ConfigMapRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.InputDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.AbstractNamespacedYamlModule;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.IconActionSpec;
import com.jalvezo.studio.view.modules.common.IconActionsCell;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;

import java.io.File;
import java.nio.file.Files;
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
import javafx.stage.FileChooser;
import javafx.util.Callback;

public final class ConfigMapsResourceModule extends AbstractNamespacedYamlModule<ConfigMapRow> {
  /**
   * One pane node serves every selection: it is cleared and refilled on each selection rather than
   * rebuilt.
   */
  private final ConfigMapDetailsPane detailsPane = new ConfigMapDetailsPane();

  /**
   * Bumped on every selection and clear. Each loader captures the value current when it was
   * registered and ignores its result if the value has moved on. For example, selecting A sets the
   * token to 1 and then selecting B sets it to 2, so A's late describe output is dropped. The
   * comparison always runs inside Platform.runLater, on the JavaFX thread.
   */
  private long selectionToken;

  public ConfigMapsResourceModule(
      final KubectlFacade kubectl,
      final Consumer<String> log,
      final Supplier<String> getContext,
      final Supplier<String> getNamespace) {
    super(kubectl, log, getContext, getNamespace);
  }

  @Override
  public String title() {
    return "Config — ConfigMaps";
  }

  @Override
  public CompletableFuture<List<ConfigMapRow>> fetch() {
    // The context is read on each fetch, so a context switch takes effect on the next refresh. The
    // namespace may be null, as the base-class method name says.
    return kubectl.configMaps.list(getContext.get(), effectiveNamespaceOrNull());
  }

  @Override
  public RowTextFilter<ConfigMapRow> filter() {
    // A null or blank term matches every row; otherwise the term must be a substring of the
    // lower-cased name or namespace. The term itself is used as given.
    return (row, term) ->
        term == null
            || term.isBlank()
            || safeLower(row.nameProperty().get()).contains(term)
            || safeLower(row.namespaceProperty().get()).contains(term);
  }

  @Override
  public List<ColumnSpec<ConfigMapRow, ?>> columns(final ResourceUiContext ui) {
    // The Actions column's value factory always yields null because its cells draw buttons from
    // the row, not from a cell value.
    return List.of(
        ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", ConfigMapRow::namespaceProperty),
        ColumnSpec.text("Name", 240, "-fx-alignment: CENTER;", ConfigMapRow::nameProperty),
        ColumnSpec.custom(
            "Data",
            100,
            "-fx-alignment: CENTER;",
            ConfigMapRow::dataCountProperty,
            BadgeCellFactories.badge(BadgeCellFactories::countTone)),
        ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", ConfigMapRow::ageProperty),
        ColumnSpec.custom(
            "Actions",
            170,
            "-fx-alignment: CENTER;",
            row -> new ReadOnlyObjectWrapper<>(null),
            actionsCell(ui)));
  }

  @Override
  public List<ActionSpec> headerActions(final ResourceUiContext ui) {
    // Supplies the create label, the template resource name and the list command text to the
    // shared header actions.
    return standardHeaderActions(
        "Create ConfigMap", "configmap-template.yaml", "kubectl get configmaps", ui);
  }

  @Override
  public java.util.Optional<DetailsPane<ConfigMapRow>> detailsPane() {
    return java.util.Optional.of(
        new DetailsPane<>() {
          @Override
          public Node node() {
            return detailsPane;
          }

          @Override
          public void onSelected(final ConfigMapRow row) {
            // A null selection leaves the pane untouched; emptying it is left to clear().
            if (row == null) {
              return;
            }

            final long token = ++selectionToken;

            // Resets the content, sets placeholders and resets the tab load state before
            // registering new loaders, so the new row's tabs load fresh instead of counting as
            // already loaded.
            detailsPane.clear();
            detailsPane.setConfigMap(row.namespace() + "/" + row.name());
            detailsPane.log("kubectl describe configmap " + row.name() + " -n " + row.namespace());
            detailsPane.log("kubectl get configmap " + row.name() + " -n " + row.namespace() + " -o yaml");

            detailsPane.showOverview("Loading ConfigMap details...");
            detailsPane.showYaml("Open the YAML tab to load ConfigMap manifest.");
            detailsPane.resetTabLoadState();

            detailsPane.setTabLoader(
                "overview",
                () ->
                    kubectl
                        .configMaps
                        .describe(getContext.get(), row.namespace(), row.name())
                        .thenAccept(
                            text ->
                                Platform.runLater(
                                    () -> {
                                      // Stale check: a newer selection or a clear has happened
                                      // since this loader was registered.
                                      if (token != selectionToken) {
                                        return;
                                      }
                                      detailsPane.showOverview(text);
                                      detailsPane.finishTabLoad("overview");
                                    }))
                        .exceptionally(
                            ex -> {
                              Platform.runLater(
                                  () -> {
                                    if (token != selectionToken) {
                                      return;
                                    }
                                    detailsPane.showOverview("Failed to load ConfigMap details.");
                                    detailsPane.finishTabLoad("overview");
                                  });
                              return null;
                            }));

            // The data tab fetches the same YAML as the yaml tab. On success both tabs are marked
            // finished, so switching tabs needs no second fetch.
            detailsPane.setTabLoader(
                "data",
                () ->
                    kubectl
                        .configMaps
                        .yaml(getContext.get(), row.namespace(), row.name())
                        .thenAccept(
                            yaml ->
                                Platform.runLater(
                                    () -> {
                                      if (token != selectionToken) {
                                        return;
                                      }
                                      detailsPane.showYaml(yaml);
                                      detailsPane.finishTabLoad("data");
                                      detailsPane.finishTabLoad("yaml");
                                    }))
                        .exceptionally(
                            ex -> {
                              Platform.runLater(
                                  () -> {
                                    if (token != selectionToken) {
                                      return;
                                    }
                                    // On failure only the data tab is marked finished and no text
                                    // is changed, so the yaml tab is still unfinished and its own
                                    // loader stays in play.
                                    detailsPane.finishTabLoad("data");
                                  });
                              return null;
                            }));

            // Mirrors the data loader on success. On failure it shows its own message and finishes
            // only the yaml tab.
            detailsPane.setTabLoader(
                "yaml",
                () ->
                    kubectl
                        .configMaps
                        .yaml(getContext.get(), row.namespace(), row.name())
                        .thenAccept(
                            yaml ->
                                Platform.runLater(
                                    () -> {
                                      if (token != selectionToken) {
                                        return;
                                      }
                                      detailsPane.showYaml(yaml);
                                      detailsPane.finishTabLoad("data");
                                      detailsPane.finishTabLoad("yaml");
                                    }))
                        .exceptionally(
                            ex -> {
                              Platform.runLater(
                                  () -> {
                                    if (token != selectionToken) {
                                      return;
                                    }
                                    detailsPane.showYaml("Failed to load ConfigMap YAML.");
                                    detailsPane.finishTabLoad("yaml");
                                  });
                              return null;
                            }));

            // No loader is registered for activity, so it is marked loaded up front.
            detailsPane.setTabLoaded("activity", true);
            // Runs last, after the load state reset and every loader registration.
            detailsPane.activateTab("data");
          }

          @Override
          public void clear() {
            // Bumping the token makes every in-flight callback for the previous row stale before
            // the pane is emptied.
            selectionToken++;
            detailsPane.clear();
          }
        });
  }

  private Callback<TableColumn<ConfigMapRow, Object>, TableCell<ConfigMapRow, Object>> actionsCell(
      final ResourceUiContext ui) {
    // Built once per column and shared by every cell the factory creates.
    final var actions =
        List.<IconActionSpec<ConfigMapRow>>of(
            new IconActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
            new IconActionSpec<>("fas-copy", "Clone", "action-exec", this::cloneConfigMap),
            new IconActionSpec<>("fas-download", "Download YAML", this::downloadYaml),
            new IconActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete));
    return column -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
  }

  private void openYamlEditor(final ResourceUiContext ui, final ConfigMapRow row) {
    // The context is read once, so the displayed command and the actual fetch always target the
    // same context.
    final String ctx = getContext.get();
    ui.showCommand().accept("kubectl get configmap " + row.name() + " -n " + row.namespace() + " -o yaml --context " + ctx);
    kubectl
        .configMaps
        .yaml(ctx, row.namespace(), row.name())
        .thenAccept(
            yaml ->
                Platform.runLater(
                    () ->
                        YamlEditorDialog.open(
                            "Edit ConfigMap",
                            row.name() + ".yaml",
                            updated -> applyYaml(updated, ui),
                            yaml)))
        .exceptionally(
            ex -> {
              // On failure no editor opens; only a toast appears.
              Platform.runLater(() -> Toast.show("Failed to load ConfigMap YAML."));
              return null;
            });
  }

  private void cloneConfigMap(final ResourceUiContext ui, final ConfigMapRow row) {
    kubectl
        .configMaps
        .yaml(getContext.get(), row.namespace(), row.name())
        .thenAccept(
            yaml ->
                Platform.runLater(
                    () ->
                        InputDialog.open(
                            "Clone ConfigMap",
                            "New ConfigMap name:",
                            newName -> {
                              // A null or blank name stops with a toast, before any YAML is
                              // rewritten.
                              if (newName == null || newName.isBlank()) {
                                Toast.show("Name cannot be empty");
                                return;
                              }

                              // (?m) makes ^ and $ match per line. The first two-space-indented
                              // name: line inside the metadata block is replaced with the new
                              // name, e.g. "  name:
                              // app-config" with input " copy " becomes "  name: copy". The
                              // resourceVersion, uid and creationTimestamp lines are then blanked,
                              // not removed, so empty lines remain.
                              String cloned =
                                  yaml.replaceFirst(
                                      "(?m)^(metadata:[ \\t]*\\R(?:[ \\t]+.*\\R)*?)  name:.*$",
                                      "$1  name: " + newName.trim());
                              cloned = cloned.replaceAll("(?m)^\\s*resourceVersion:.*$", "");
                              cloned = cloned.replaceAll("(?m)^\\s*uid:.*$", "");
                              cloned = cloned.replaceAll("(?m)^\\s*creationTimestamp:.*$", "");

                              // The trimmed name also sets the editor's file name. Applying passes
                              // "CREATE", unlike the edit path, which uses the two-argument
                              // applyYaml.
                              YamlEditorDialog.open(
                                  "Clone ConfigMap",
                                  newName.trim() + ".yaml",
                                  updated -> applyYaml(updated, ui, "CREATE"),
                                  cloned);
                            })))
        .exceptionally(
            ex -> {
              Platform.runLater(() -> Toast.show("Failed to load ConfigMap YAML."));
              return null;
            });
  }

  private void downloadYaml(final ResourceUiContext ui, final ConfigMapRow row) {
    kubectl
        .configMaps
        .yaml(getContext.get(), row.namespace(), row.name())
        .thenAccept(yaml -> Platform.runLater(() -> saveYaml(row.name() + ".yaml", yaml)))
        .exceptionally(
            ex -> {
              Platform.runLater(() -> Toast.show("Failed to load ConfigMap YAML."));
              return null;
            });
  }

  private void delete(final ResourceUiContext ui, final ConfigMapRow row) {
    // Nothing runs until the user confirms; a false answer returns with no command shown.
    ConfirmDialog.show(
        "Delete ConfigMap",
        "Delete ConfigMap '" + row.name() + "'?",
        ok -> {
          if (!ok) {
            return;
          }

          final String ctx = getContext.get();
          // The command is shown before the delete starts, so it appears even if the call later
          // fails.
          ui.showCommand().accept("kubectl delete configmap/" + row.name() + " -n " + row.namespace() + " --context " + ctx);

          kubectl
              .configMaps
              .delete(ctx, row.namespace(), row.name())
              .thenAccept(
                  code ->
                      Platform.runLater(
                          () -> {
                            // Only exit code 0 refreshes the table. Any other code, e.g. 1, gives
                            // "Delete failed (exit 1)" and leaves the table as it is.
                            if (code == 0) {
                              Toast.show("ConfigMap deleted");
                              ui.refresh().run();
                            } else {
                              Toast.show("Delete failed (exit " + code + ")");
                            }
                          }))
              .exceptionally(
                  ex -> {
                    // An exceptional completion also leaves the table unrefreshed.
                    Platform.runLater(() -> Toast.show("Delete failed."));
                    return null;
                  });
        });
  }

  private void saveYaml(final String defaultName, final String content) {
    final FileChooser fc = new FileChooser();
    fc.setTitle("Save ConfigMap YAML");
    fc.setInitialFileName(defaultName);
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"));

    // A null owner leaves the dialog without a parent window.
    final File f = fc.showSaveDialog(null);
    // Null means the user cancelled, so nothing is written and no toast is shown.
    if (f == null) {
      return;
    }

    try {
      // Files.writeString writes UTF-8 and replaces any existing file at that path. Any exception
      // becomes a toast that carries its message.
      Files.writeString(f.toPath(), content);
      Toast.show("YAML saved to " + f.getName());
    } catch (Exception ex) {
      Toast.show("Failed to save file: " + ex.getMessage());
    }
  }
}
