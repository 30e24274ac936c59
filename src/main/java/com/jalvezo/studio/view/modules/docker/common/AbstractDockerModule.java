/*
 * Shared base for Docker resource modules, holding the container runtime and a log sink. It
 * supplies defaults for the subtitle, header tags and header actions, along with helpers for
 * case-insensitive filtering, the CLI command prefix, and a confirm-then-refresh header action.
 */
package com.jalvezo.studio.view.modules.docker.common;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.ResourceModule;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public abstract class AbstractDockerModule<T> implements ResourceModule<T> {

    protected final ContainerRuntimeService runtime;
    protected final Consumer<String> log;

    protected AbstractDockerModule(ContainerRuntimeService runtime, Consumer<String> log) {
        this.runtime = runtime;
        this.log = log;
    }

    @Override
    public String subtitle() {
        return "Runtime: " + runtime.displayName();
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        // By default there are no header actions; subclasses override this to add their own.
        return List.of();
    }

    @Override
    public String headerContextTag() {
        return "Runtime: " + runtime.displayName();
    }

    @Override
    public String headerScopeTag() {
        // Null means no scope tag unless a subclass overrides this.
        return null;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale. Null becomes "", so filters
     * can call contains without a null check.
     */
    protected String safeLower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /**
     * The runtime id serves as the command prefix in the CLI strings echoed to the user.
     */
    protected String runtimeCmd() {
        return runtime.id();
    }

    /**
     * A refresh is run only after the user confirms the dialog; cancelling leaves the view as it
     * is.
     */
    protected ActionSpec refreshAction(ResourceUiContext ui, String scopeLabel) {
        return ActionSpec.primary("Refresh", "fas-sync-alt", e -> ConfirmDialog.show("Refresh", "Refresh " + scopeLabel + "?", ok -> {
            if (ok) {
                ui.refresh().run();
            }
        }));
    }
}
