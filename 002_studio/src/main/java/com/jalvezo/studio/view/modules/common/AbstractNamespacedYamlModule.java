/*
 * Base for namespace-scoped resource modules that supplies a Create, Apply YAML and Refresh header
 * and a shared YAML apply path. Both the editor path and the file path send YAML through
 * kubectl.apply.apply with the current context and an operation label ("CREATE" or "UPDATE"). The
 * exit code arrives in a future and is handled on the JavaFX thread: a success toast plus a list
 * refresh on 0, a failure toast otherwise. effectiveNamespaceOrNull turns a blank or "All"
 * namespace into null for callers that treat null as every namespace.
 */
package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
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

/**
 * Adds the standard "Create / Apply YAML / Refresh" header actions and the
 * shared YAML apply path for namespace-scoped modules.
 */
public abstract class AbstractNamespacedYamlModule<T> extends BaseResourceModule<T> {

    /**
     * Kept for subclasses; none of the code here calls it.
     */
    protected final Consumer<String> log;

    protected AbstractNamespacedYamlModule(KubectlFacade kubectl,
                                           Consumer<String> log,
                                           Supplier<String> getContext,
                                           Supplier<String> getNamespace) {
        super(kubectl, getContext, getNamespace);
        this.log = log;
    }

    /**
     * namespaceSubtitle shows "All" for a null or blank namespace.
     */
    @Override
    public String subtitle() { return namespaceSubtitle(); }

    /**
     * Build the standard 3-button header set: Create (YAML editor),
     * Apply YAML (file chooser), Refresh (with confirmation).
     */
    protected List<ActionSpec> standardHeaderActions(String createTitle,
                                                     String createResourceFileName,
                                                     String refreshLogLine,
                                                     ResourceUiContext context) {
        // Returns an unmodifiable list, in button order Create, Apply YAML, Refresh.
        return List.of(
                ActionSpec.primary("Create", "fas-plus", e ->
                        YamlEditorDialog.open(createTitle, createResourceFileName, yaml -> {
                            // The command line is shown before the apply starts. The YAML goes out
                            // labelled "CREATE" rather than the default "UPDATE".
                            context.showCommand().accept("kubectl apply -f " + createResourceFileName);
                            applyYaml(yaml, context, "CREATE");
                        })),
                ActionSpec.primary("Apply YAML", "fas-upload", e -> applyYamlFromFile(context)),
                ActionSpec.primary("Refresh", "fas-sync-alt", e ->
                        ConfirmDialog.show(
                                "Refresh " + title().replace("Config — ", "").replace("Cluster — ", ""),
                                "Reload resource list?",
                                ok -> {
                                    // A cancelled confirmation neither shows the command nor
                                    // refreshes.
                                    if (ok) {
                                        context.showCommand().accept(refreshLogLine);
                                        context.refresh().run();
                                    }
                                })));
    }

    protected void applyYaml(String yaml, ResourceUiContext context) {
        applyYaml(yaml, context, "UPDATE");
    }

    protected void applyYaml(String yaml, ResourceUiContext context, String operation) {
        // Empty or whitespace-only YAML stops here with a toast, and kubectl is never called.
        if (yaml == null || yaml.isBlank()) {
            Toast.show("YAML content cannot be empty!");
            return;
        }
        // The context is read when the apply starts. The future may complete off the JavaFX
        // thread, hence Platform.runLater before touching UI.
        kubectl.apply.apply(getContext.get(), yaml, operation).thenAccept(code ->
                Platform.runLater(() -> {
                    // Only exit code 0 counts as success, and only then is the list refreshed.
                    if (code == 0) {
                        Toast.show("YAML applied successfully!");
                        context.refresh().run();
                    } else {
                        Toast.show("Failed to apply YAML (exit " + code + ")");
                    }
                }));
    }

    protected void applyYamlFromFile(ResourceUiContext context) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select YAML file(s)");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML", "*.yml", "*.yaml"));
        // Multiple selection is allowed. A null owner means the dialog is not tied to a window.
        List<File> files = chooser.showOpenMultipleDialog(null);
        // A cancelled chooser returns null, so nothing is shown or applied.
        if (files == null || files.isEmpty()) return;
        // Captured once, so every selected file goes to the same context even if the selection
        // changes mid-way.
        String ctxName = getContext.get();
        context.showCommand().accept("kubectl apply -f <files> --context " + ctxName);
        // Each file is applied separately with its own toast. Three files that all succeed trigger
        // three refreshes.
        files.forEach(file -> {
            try {
                String content = Files.readString(file.toPath());
                kubectl.apply.apply(ctxName, content, "UPDATE").thenAccept(code ->
                        Platform.runLater(() -> {
                            if (code == 0) {
                                Toast.show("Applied " + file.getName());
                                context.refresh().run();
                            } else {
                                Toast.show("Failed to apply " + file.getName());
                            }
                        }));
            } catch (Exception e) {
                Toast.show("Failed to read file: " + file.getName());
            }
        });
    }

    /** Returns the namespace filter, or {@code null} when "All" is selected. */
    protected String effectiveNamespaceOrNull() {
        String ns = getNamespace.get();
        // The "All" match ignores case, so "all" or "ALL" also yields null.
        return (ns == null || ns.isBlank() || "All".equalsIgnoreCase(ns)) ? null : ns;
    }

    protected String safeLower(String s) {
        // Locale.ROOT keeps lower-casing independent of the user's locale, for example the Turkish
        // dotted i.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
