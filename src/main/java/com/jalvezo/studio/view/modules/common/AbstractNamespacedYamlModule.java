/*
 * Adds YAML create and apply actions to a namespaced resource module. A template editor or a file
 * chooser supplies the YAML, kubectl applies it against the current context, and the result is
 * shown as a toast and followed by a list refresh. Completion callbacks are moved onto the JavaFX
 * application thread before they touch the UI.
 */
package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.stage.FileChooser;

public abstract class AbstractNamespacedYamlModule<T> extends BaseResourceModule<T> {

    protected final Consumer<String> log;

    protected AbstractNamespacedYamlModule(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace) {
        super(kubectl, getContext, getNamespace);
        this.log = log;
    }

    @Override
    public String subtitle() {
        return namespaceSubtitle();
    }

    /**
     * Returns the two toolbar actions. The Create editor's callback echoes the command with the
     * template path, then applies the edited text with action CREATE.
     */
    protected List<ActionSpec> standardHeaderActions(String createTitle, String templateFile, String listCommand, ResourceUiContext ui) {
        return List.of(
            ActionSpec.primary("Create", "fas-plus", e -> YamlEditorDialog.open(createTitle, templateFile, yaml -> {
                ui.showCommand().accept("kubectl apply -f " + templateFile);
                applyYaml(yaml, ui, "CREATE");
            })),
            ActionSpec.primary("Apply YAML", "fas-upload", e -> applyYamlFromFile(ui))
        );
    }

    protected void applyYaml(String yaml, ResourceUiContext ui) {
        applyYaml(yaml, ui, "UPDATE");
    }

    protected void applyYaml(String yaml, ResourceUiContext ui, String action) {
        // Null or blank YAML is rejected before any kubectl call, so no refresh happens.
        if (yaml == null || yaml.isBlank()) {
            Toast.show("YAML content cannot be empty!");
            return;
        }
        // Exit code 0 means success and triggers ui.refresh; any other code only shows a toast.
        kubectl.apply.apply(getContext.get(), yaml, action).thenAccept(code -> Platform.runLater(() -> {
            if (code == 0) {
                Toast.show("YAML applied successfully!");
                ui.refresh().run();
            }
            else {
                Toast.show("Failed to apply YAML (exit " + code + ")");
            }
        }));
    }

    protected void applyYamlFromFile(ResourceUiContext ui) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select YAML file(s)");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML", "*.yml", "*.yaml"));
        List<File> files = chooser.showOpenMultipleDialog(null);

        // Cancelling the chooser gives null or an empty list, and nothing is applied.
        if (files == null || files.isEmpty()) return;

        // The context is read once, so every chosen file goes to the same context even if it
        // changes while applies are in flight.
        String context = getContext.get();
        ui.showCommand().accept("kubectl apply -f <files> --context " + context);

        // Each file is applied on its own. A read failure skips only that file, and each
        // successful apply refreshes, so three good files refresh three times.
        files.forEach(file -> {
            try {
                String yaml = Files.readString(file.toPath());
                kubectl.apply.apply(context, yaml, "UPDATE").thenAccept(code -> Platform.runLater(() -> {
                    if (code == 0) {
                        Toast.show("Applied " + file.getName());
                        ui.refresh().run();
                    }
                    else {
                        Toast.show("Failed to apply " + file.getName());
                    }
                }));
            } catch (Exception ex) {
                Toast.show("Failed to read file: " + file.getName());
            }
        });
    }

    /**
     * Blank or "All" in any case means no namespace filter and yields null.
     */
    protected String effectiveNamespaceOrNull() {
        String ns = getNamespace.get();
        return ns == null || ns.isBlank() || "All".equalsIgnoreCase(ns) ? null : ns;
    }

    /**
     * Null becomes an empty string, so callers can compare without a null check.
     */
    protected String safeLower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
