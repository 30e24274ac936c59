/*
 * Serves as the base for namespace-scoped networking modules, turning YAML from a template editor
 * or from picked files into kubectl apply calls against the current context. Every apply result
 * comes back as a future and is handed to the JavaFX thread, which shows a toast and refreshes the
 * view on success. The context, namespace and kubectl facade come from the base class, while the
 * log sink is kept here. A blank or "All" namespace counts as no namespace filter.
 */
package com.jalvezo.studio.view.modules.networkings.common;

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

public abstract class AbstractNamespacedNetworkingModule<T> extends BaseResourceModule<T> {

    /**
     * Receives progress text; in this class only the YAML apply path writes to it.
     */
    protected final Consumer<String> log;

    protected AbstractNamespacedNetworkingModule(
            KubectlFacade kubectl,
            Consumer<String> log,
            Supplier<String> getContext,
            Supplier<String> getNamespace) {
        super(kubectl, getContext, getNamespace);
        this.log = log;
    }

    @Override
    public String subtitle() {
        return namespaceSubtitle();
    }

    /**
     * Create opens the YAML editor on templateFile; on save it echoes an apply command for that
     * file and applies the edited text with action "CREATE". Apply YAML goes through the
     * multi-file picker.
     */
    protected List<ActionSpec> standardHeaderActions(
            String createTitle,
            String templateFile,
            String listCommand,
            ResourceUiContext ui) {
        return List.of(
                ActionSpec.primary("Create", "fas-plus", event ->
                        YamlEditorDialog.open(createTitle, templateFile,
                                yaml -> {
                                    ui.showCommand().accept("kubectl apply -f " + templateFile);
                                    applyYaml(yaml, ui, "CREATE");
                                })),
                ActionSpec.primary("Apply YAML", "fas-upload", event ->
                        applyYamlFromFile(ui))
        );
    }

    /**
     * Gives only the file-picker apply button, for modules that have no create template.
     */
    protected List<ActionSpec> standardApplyRefreshActions(String listCommand, ResourceUiContext ui) {
        return List.of(ActionSpec.primary("Apply YAML", "fas-upload", event -> applyYamlFromFile(ui)));
    }

    /**
     * Edits of an existing resource default to action "UPDATE".
     */
    protected void applyYaml(String yaml, ResourceUiContext ui) {
        applyYaml(yaml, ui, "UPDATE");
    }

    /**
     * Blank or null YAML is rejected with a toast before kubectl is touched. The context is read
     * once, so the log line and the apply target always match.
     */
    protected void applyYaml(String yaml, ResourceUiContext ui, String action) {
        if (yaml == null || yaml.isBlank()) {
            Toast.show("YAML content cannot be empty!");
            return;
        }

        String context = getContext.get();
        log.accept("Applying YAML to context: " + context);
        kubectl.apply.apply(context, yaml, action)
                .thenAccept(code -> Platform.runLater(() -> {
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

    /**
     * Applies each chosen file on its own, always as "UPDATE". The view refreshes once for each
     * file that succeeds, and one failing file does not stop the rest.
     */
    protected void applyYamlFromFile(ResourceUiContext ui) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select YAML file(s)");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML", "*.yml", "*.yaml"));
        List<File> files = chooser.showOpenMultipleDialog(null);
        // The dialog returns null when cancelled, and that case does nothing.
        if (files == null || files.isEmpty()) {
            return;
        }
        // The context is captured once, so every file in the batch goes to the same context.
        String context = getContext.get();
        // The echoed command names a placeholder rather than the real files.
        ui.showCommand().accept("kubectl apply -f <files> --context " + context);
        files.forEach(file -> {
            try {
                String yaml = Files.readString(file.toPath());
                kubectl.apply.apply(context, yaml, "UPDATE")
                        .thenAccept(code -> Platform.runLater(() -> {
                            if (code == 0) {
                                Toast.show("Applied " + file.getName());
                                ui.refresh().run();
                            } else {
                                Toast.show("Failed to apply " + file.getName());
                            }
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> Toast.show("Failed to apply " + file.getName()));
                            return null;
                        });
            } catch (Exception ex) {
                Toast.show("Failed to read file: " + file.getName());
            }
        });
    }

    /**
     * For example, "all" or "  " gives null, while "default" gives "default".
     */
    protected String effectiveNamespaceOrNull() {
        String namespace = getNamespace.get();
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            return null;
        }
        return namespace;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the user's locale, and null becomes "" so
     * callers can compare without null checks.
     */
    protected String safeLower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
