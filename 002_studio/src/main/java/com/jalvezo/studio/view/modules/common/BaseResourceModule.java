package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.kubectl.KubectlFacade;

import java.util.List;
import java.util.function.Supplier;

/**
 * Minimal centralisation for the modules. Holds the {@link #kubectl} facade
 * and the {@code getContext / getNamespace} suppliers, provides default
 * header actions and tags, and a tiny {@link #namespaceSubtitle()} helper.
 */
public abstract class BaseResourceModule<T> implements ResourceModule<T> {

    protected final KubectlFacade kubectl;
    protected final Supplier<String> getContext;
    protected final Supplier<String> getNamespace;

    protected BaseResourceModule(KubectlFacade kubectl,
                                 Supplier<String> getContext,
                                 Supplier<String> getNamespace) {
        this.kubectl = kubectl;
        this.getContext = getContext;
        this.getNamespace = getNamespace;
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {
        // Safe default: a Refresh button. Modules override with richer sets.
        return List.of(ActionSpec.primary("Refresh", "fas-sync-alt", e -> context.refresh().run()));
    }

    @Override
    public String headerContextTag() {
        String ctx = getContext.get();
        return "Context: " + ((ctx != null && !ctx.isBlank()) ? ctx : "Not set");
    }

    @Override
    public String headerScopeTag() {
        String ns = getNamespace.get();
        return "Namespace: " + ((ns == null || ns.isBlank() || "All".equalsIgnoreCase(ns)) ? "ALL" : ns);
    }

    /** Convenience: subtitle for namespaced panels. */
    protected String namespaceSubtitle() {
        String ns = getNamespace.get();
        return "Namespace: " + ((ns == null || ns.trim().isEmpty()) ? "All" : ns);
    }

}
