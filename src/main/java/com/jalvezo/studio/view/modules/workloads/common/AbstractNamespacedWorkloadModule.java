/*
 * Base for namespaced workload modules that supplies the namespace subtitle, a pair of Create and
 * Apply YAML header actions, and helpers that send YAML through kubectl apply for the current
 * context. Both header actions end in apply calls that report the outcome with a toast on the FX
 * thread and refresh the table on exit code 0. It also maps the selected namespace to null when
 * the selection means all namespaces, and lowercases values independently of the locale.
 */
package com.jalvezo.studio.view.modules.workloads.common;

import com.jalvezo.studio.kubectl.KubectlFacade;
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

public abstract class AbstractNamespacedWorkloadModule<T> extends BaseResourceModule<T> {

    protected final Consumer<String> log;

    protected AbstractNamespacedWorkloadModule(KubectlFacade kubectl, Consumer<String> log,
                                               Supplier<String> getContext, Supplier<String> getNamespace) {
        super(kubectl, getContext, getNamespace);
        this.log = log;
    }

    @Override
    public String subtitle() {
        return namespaceSubtitle();
    }

    /**
     * createTitle and templateFile go to the editor dialog, and templateFile also appears in the
     * command echoed to the UI.
     */
    protected List<ActionSpec> standardHeaderActions(String createTitle, String templateFile,
                                                     String listCommand, ResourceUiContext ui) {
        return List.of(
                ActionSpec.primary("Create", "fas-plus", event -> YamlEditorDialog.open(createTitle, templateFile, content -> {
                    // The command is echoed before the apply starts, and this apply uses the
                    // CREATE action instead of the default UPDATE.
                    ui.showCommand().accept("kubectl apply -f " + templateFile);
                    applyYaml(content, ui, "CREATE");
                })),
                ActionSpec.primary("Apply YAML", "fas-upload", event -> applyYamlFromFile(ui))
        );
    }

    protected String effectiveNamespaceOrNull() {
        String namespace = getNamespace.get();
        // Null, blank or any casing of "All" give null, meaning no namespace; a value such as
        // "kube-system" is returned unchanged.
        return (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) ? null : namespace;
    }

    /**
     * Overload that defaults to UPDATE.
     */
    protected void applyYaml(String content, ResourceUiContext ui) {
        applyYaml(content, ui, "UPDATE");
    }

    /**
     * Apply YAML with the given action.
     *
     * @param content YAML content
     * @param action  apply action, e.g. CREATE or UPDATE
     */
    protected void applyYaml(String content, ResourceUiContext ui, String action) {
        // Empty content only produces a toast, and kubectl is never called.
        if (content == null || content.isBlank()) {
            Toast.show("YAML content cannot be empty!");
            return;
        }

        String context = getContext.get();
        log.accept("Applying YAML to context: " + context);
        // A non-zero exit code shows the code in the toast, while an exceptional completion gets a
        // generic message; both run on the FX thread.
        kubectl.apply.apply(context, content, action).thenAccept(code -> Platform.runLater(() -> {
            if (code == 0) {
                Toast.show("YAML applied successfully!");
                ui.refresh().run();
            } else {
                Toast.show("Failed to apply YAML (exit " + code + ")");
            }
        })).exceptionally(ex -> {
            Platform.runLater(() -> Toast.show("Failed to apply YAML."));
            return null;
        });
    }

    protected void applyYamlFromFile(ResourceUiContext ui) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select YAML file(s)");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("YAML", "*.yml", "*.yaml"));
        // Returns null when the dialog is cancelled; the null owner means the dialog is not tied
        // to any window.
        List<File> files = chooser.showOpenMultipleDialog(null);
        if (files == null || files.isEmpty()) {
            return;
        }

        String context = getContext.get();
        // One summary command is echoed for the whole selection rather than one per file.
        ui.showCommand().accept("kubectl apply -f <files> --context " + context);
        // Each file is read and applied on its own, and the applies run concurrently, each
        // reporting its own toast and refreshing on success; a file that cannot be read shows a
        // toast and the loop moves on to the next file.
        for (File file : files) {
            try {
                String yaml = Files.readString(file.toPath());
                kubectl.apply.apply(context, yaml, "UPDATE").thenAccept(code -> Platform.runLater(() -> {
                    if (code == 0) {
                        Toast.show("Applied " + file.getName());
                        ui.refresh().run();
                    } else {
                        Toast.show("Failed to apply " + file.getName());
                    }
                })).exceptionally(ex -> {
                    Platform.runLater(() -> Toast.show("Failed to apply " + file.getName()));
                    return null;
                });
            } catch (Exception e) {
                Toast.show("Failed to read file: " + file.getName());
            }
        }
    }

    protected String safeLower(String value) {
        // Locale.ROOT keeps the lowercasing the same whatever the default locale is; null becomes
        // an empty string.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
