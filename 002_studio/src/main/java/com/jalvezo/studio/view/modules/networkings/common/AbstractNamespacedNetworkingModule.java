/*
 * Base for namespaced networking screens that builds the shared header buttons and sends YAML to
 * the cluster through the kubectl facade's apply call. The header action lists connect Create (an
 * editor dialog), Apply YAML (a file chooser) and a confirmed Refresh to the UI context's
 * command-echo and refresh hooks. Both apply paths read the context supplier at call time and run
 * asynchronously. They return to the JavaFX thread with Platform.runLater before showing toasts or
 * refreshing. Subclasses also get a namespace-filter helper and a null-tolerant lowercase helper.
 */
package com.jalvezo.studio.view.modules.networkings.common;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BaseResourceModule;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.stage.FileChooser;

public abstract class AbstractNamespacedNetworkingModule<T> extends BaseResourceModule<T> {

  /**
   * Receives progress messages; applyYaml writes the target context here before each apply.
   */
  protected final Consumer<String> log;

  protected AbstractNamespacedNetworkingModule(KubectlFacade kubectl, Consumer<String> log,
                                               Supplier<String> getContext, Supplier<String> getNamespace) {
    super(kubectl, getContext, getNamespace);
    this.log = log;
  }

  @Override
  public String subtitle() {
    return namespaceSubtitle();
  }

  /**
   * Create opens the YAML editor seeded with templateName, and on save it echoes a kubectl command
   * and applies in CREATE mode. The two-argument applyYaml uses UPDATE mode instead. Refresh
   * echoes refreshCommand and reloads only if the user confirms. The dialog title strips the
   * "Networking — " prefix from title(), so "Networking — Services" becomes "Refresh Services".
   */
  protected List<ActionSpec> standardHeaderActions(String editorTitle, String templateName, String refreshCommand, ResourceUiContext ctx) {
    return List.of(
        ActionSpec.primary("Create", "fas-plus", evt -> YamlEditorDialog.open(editorTitle, templateName, yaml -> {
          ctx.showCommand().accept("kubectl apply -f " + templateName);
          applyYaml(yaml, ctx, "CREATE");
        })),
        ActionSpec.primary("Apply YAML", "fas-upload", evt -> applyYamlFromFile(ctx)),
        ActionSpec.primary("Refresh", "fas-sync-alt", evt ->
            ConfirmDialog.show("Refresh " + title().replace("Networking — ", ""), "Reload resource list?", ok -> {
              if (ok) {
                ctx.showCommand().accept(refreshCommand);
                ctx.refresh().run();
              }
            }))
    );
  }

  /**
   * Same Apply YAML and Refresh buttons as standardHeaderActions, but without Create.
   */
  protected List<ActionSpec> standardApplyRefreshActions(String refreshCommand, ResourceUiContext ctx) {
    return List.of(
        ActionSpec.primary("Apply YAML", "fas-upload", evt -> applyYamlFromFile(ctx)),
        ActionSpec.primary("Refresh", "fas-sync-alt", evt ->
            ConfirmDialog.show("Refresh " + title().replace("Networking — ", ""), "Reload resource list?", ok -> {
              if (ok) {
                ctx.showCommand().accept(refreshCommand);
                ctx.refresh().run();
              }
            }))
    );
  }

  protected void applyYaml(String yaml, ResourceUiContext ctx) {
    applyYaml(yaml, ctx, "UPDATE");
  }

  /**
   * Null or blank YAML stops here with a toast, and kubectl is never called. Exit code 0 shows a
   * success toast and refreshes the list. Any other exit code is shown in a failure toast. An
   * exception from the future gives a generic failure toast, and returning null completes the
   * chain.
   */
  protected void applyYaml(String yaml, ResourceUiContext ctx, String mode) {
    if (yaml == null || yaml.isBlank()) {
      Toast.show("YAML content cannot be empty!");
      return;
    }
    String context = getContext.get();
    log.accept("Applying YAML to context: " + context);
    // The completion callbacks may run off the JavaFX thread, so all UI work is wrapped in
    // Platform.runLater.
    kubectl.apply.apply(context, yaml, mode)
        .thenAccept(exitCode -> Platform.runLater(() -> {
          if (exitCode == 0) {
            Toast.show("YAML applied successfully!");
            ctx.refresh().run();
          } else {
            Toast.show("Failed to apply YAML (exit " + exitCode + ")");
          }
        }))
        .exceptionally(ex -> {
          Platform.runLater(() -> Toast.show("Failed to apply YAML."));
          return null;
        });
  }

  /**
   * The user can pick several .yml or .yaml files, and a cancelled or empty selection returns with
   * nothing done. Each file is read and applied separately in UPDATE mode, so one failed file does
   * not stop the rest. Every successful file triggers its own refresh.
   */
  protected void applyYamlFromFile(ResourceUiContext ctx) {
    FileChooser chooser = new FileChooser();
    chooser.setTitle("Select YAML file(s)");
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML", "*.yml", "*.yaml"));
    List<File> files = chooser.showOpenMultipleDialog(null);
    if (files == null || files.isEmpty()) {
      return;
    }
    // The context is read once, so every selected file is applied to the same context.
    String context = getContext.get();
    ctx.showCommand().accept("kubectl apply -f <files> --context " + context);
    files.forEach(file -> {
      try {
        String content = Files.readString(file.toPath());
        kubectl.apply.apply(context, content, "UPDATE")
            .thenAccept(exitCode -> Platform.runLater(() -> {
              if (exitCode == 0) {
                Toast.show("Applied " + file.getName());
                ctx.refresh().run();
              } else {
                Toast.show("Failed to apply " + file.getName());
              }
            }))
            .exceptionally(ex -> {
              Platform.runLater(() -> Toast.show("Failed to apply " + file.getName()));
              return null;
            });
      } catch (Exception e) {
        // A read failure is reported for that file only, and the loop moves on to the next file.
        Toast.show("Failed to read file: " + file.getName());
      }
    });
  }

  /**
   * Returns null when no namespace is chosen or the choice is "All" in any case, so callers should
   * not narrow to a namespace. Otherwise it returns the chosen name unchanged.
   */
  protected String effectiveNamespaceOrNull() {
    String namespace = getNamespace.get();
    return (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) ? null : namespace;
  }

  /**
   * Locale.ROOT keeps lowercasing the same under any default locale. Null becomes "" so callers
   * can compare without null checks.
   */
  protected String safeLower(String value) {
    return value == null ? "" : value.toLowerCase(Locale.ROOT);
  }
}
