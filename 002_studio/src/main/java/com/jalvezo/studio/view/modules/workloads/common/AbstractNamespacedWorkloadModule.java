/*
 * Base for namespace-scoped workload modules: it keeps a log sink, takes its subtitle from
 * namespaceSubtitle, and builds the shared Create, Apply YAML and confirmed Refresh header
 * actions. Every apply goes through kubectl.apply.apply with the current context name. Results
 * come back as futures, and toasts and table refreshes are posted to the JavaFX thread with
 * Platform.runLater. effectiveNamespaceOrNull turns an unset or "All" namespace into null for
 * subclasses.
 */
package com.jalvezo.studio.view.modules.workloads.common;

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

public abstract class AbstractNamespacedWorkloadModule<T> extends BaseResourceModule<T> {

    protected final Consumer<String> log;

    protected AbstractNamespacedWorkloadModule(KubectlFacade kubectl,
                                               Consumer<String> log,
                                               Supplier<String> namespaceSupplier,
                                               Supplier<String> contextSupplier) {
        super(kubectl, namespaceSupplier, contextSupplier);
        this.log = log;
    }

    @Override
    public String subtitle() {
        return namespaceSubtitle();
    }

    protected List<ActionSpec> standardHeaderActions(String createTitle,
                                                     String createTemplate,
                                                     String refreshCommand,
                                                     ResourceUiContext context) {
        return List.of(
                ActionSpec.primary("Create", "fas-plus", event ->
                        YamlEditorDialog.open(createTitle, createTemplate, edit -> {
                            // The echoed command shows the createTemplate text after -f. What is
                            // actually applied is the edited YAML, labelled CREATE.
                            context.showCommand().accept("kubectl apply -f " + createTemplate);
                            applyYaml(edit, context, "CREATE");
                        })
                ),
                ActionSpec.primary("Apply YAML", "fas-upload", event -> applyYamlFromFile(context)),
                ActionSpec.primary("Refresh", "fas-sync-alt", event -> {
                    // The dialog title strips the "Workloads — " prefix from title(); for example
                    // "Workloads — Pods" becomes "Refresh Pods". Nothing is echoed or refreshed
                    // unless the user confirms.
                    String resourceName = title().replace("Workloads — ", "");
                    ConfirmDialog.show("Refresh " + resourceName, "Reload resource list?", confirmed -> {
                        if (confirmed) {
                            context.showCommand().accept(refreshCommand);
                            context.refresh().run();
                        }
                    });
                })
        );
    }

    protected String effectiveNamespaceOrNull() {
        String ns = getNamespace.get();
        // Null, blank and "All" in any case all map to null, so "all" gives null while "default"
        // is returned as is.
        if (ns == null || ns.isBlank() || "All".equalsIgnoreCase(ns)) {
            return null;
        }
        return ns;
    }

    protected void applyYaml(String yaml, ResourceUiContext context) {
        // The two-argument form always labels the apply as UPDATE.
        applyYaml(yaml, context, "UPDATE");
    }

    protected void applyYaml(String yaml, ResourceUiContext context, String action) {
        // Empty input is rejected before the context is read or kubectl is called.
        if (yaml == null || yaml.isBlank()) {
            Toast.show("YAML content cannot be empty!");
            return;
        }
        // The context name is read once here, and the same value is used for the log line and the
        // apply call.
        String contextName = getContext.get();
        log.accept("Applying YAML to context: " + contextName);
        kubectl.apply.apply(contextName, yaml, action)
                .thenAccept(exitCode -> Platform.runLater(() -> {
                    // Only exit code 0 counts as success and triggers a refresh; any other code is
                    // shown in the toast.
                    if (exitCode == 0) {
                        Toast.show("YAML applied successfully!");
                        context.refresh().run();
                    } else {
                        Toast.show("Failed to apply YAML (exit " + exitCode + ")");
                    }
                }))
                .exceptionally(error -> {
                    Platform.runLater(() -> Toast.show("Failed to apply YAML."));
                    return null;
                });
    }

    protected void applyYamlFromFile(ResourceUiContext context) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select YAML file(s)");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML", "*.yml", "*.yaml"));
        // No owner window is given; if the user cancels the chooser, null comes back and nothing
        // happens.
        List<File> files = chooser.showOpenMultipleDialog(null);
        if (files == null || files.isEmpty()) {
            return;
        }
        String contextName = getContext.get();
        context.showCommand().accept("kubectl apply -f <files> --context " + contextName);
        // Each file is read and applied on its own, so one file failing does not stop the others.
        // Each success triggers its own refresh, so three good files give three refreshes.
        files.forEach(file -> {
            try {
                String content = Files.readString(file.toPath());
                kubectl.apply.apply(contextName, content, "UPDATE")
                        .thenAccept(exitCode -> Platform.runLater(() -> {
                            if (exitCode == 0) {
                                Toast.show("Applied " + file.getName());
                                context.refresh().run();
                            } else {
                                Toast.show("Failed to apply " + file.getName());
                            }
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> Toast.show("Failed to apply " + file.getName()));
                            return null;
                        });
            } catch (Exception ex) {
                // A read failure is caught on the calling thread and shown at once, and no apply
                // is started for that file.
                Toast.show("Failed to read file: " + file.getName());
            }
        });
    }

    protected String safeLower(String value) {
        // Locale.ROOT makes the lowercasing independent of the user's default locale.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
