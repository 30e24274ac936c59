package com.jalvezo.studio.view.modules.docker.common;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.ResourceModule;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Shared base class for Docker modules.
 *
 * <p>Provides common wiring for runtime metadata, header context tags, and reusable header actions.</p>
 *
 * @param <T> row type
 */
public abstract class AbstractDockerModule<T> implements ResourceModule<T> {

    protected final ContainerRuntimeService runtime;
    protected final Consumer<String> log;

    protected AbstractDockerModule(final ContainerRuntimeService runtime, final Consumer<String> log) {
        this.runtime = runtime;
        this.log = log;
    }

    /** {@inheritDoc} */
    @Override
    public String subtitle() {
        return "Runtime: " + runtime.displayName();
    }

    /** {@inheritDoc} */
    @Override
    public List<ActionSpec> headerActions(final ResourceUiContext context) {
        return List.of(refreshAction(context, title()));
    }

    /** {@inheritDoc} */
    @Override
    public String headerContextTag() {
        return "Runtime: " + runtime.displayName();
    }

    /** {@inheritDoc} */
    @Override
    public String headerScopeTag() {
        return null;
    }

    /**
     * Lower-cases a value safely.
     *
     * @param s value
     * @return lower-cased value or empty string
     */
    protected String safeLower(final String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the runtime's command name for displayed commands.
     *
     * @return runtime id
     */
    protected String runtimeCmd() {
        return runtime.id();
    }

    /**
     * Builds a standard confirmed refresh action for the module toolbar.
     *
     * @param context window context
     * @param title   human label for the module area
     * @return header action
     */
    protected ActionSpec refreshAction(final ResourceUiContext context, final String title) {
        return ActionSpec.primary("Refresh", "fas-sync-alt", e -> ConfirmDialog.show(
                "Refresh",
                "Refresh " + title + "?",
                ok -> {
                    if (ok) {
                        context.refresh().run();
                    }
                }
        ));
    }
}
