/*
 * Holds the kubectl facade and the context and namespace suppliers shared by resource modules. It
 * supplies default header actions and header tags, built from the suppliers' current values on
 * every call.
 */
package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.kubectl.KubectlFacade;

import java.util.List;
import java.util.function.Supplier;

public abstract class BaseResourceModule<T> implements ResourceModule<T> {

    protected final KubectlFacade kubectl;
    protected final Supplier<String> getContext;
    protected final Supplier<String> getNamespace;

    protected BaseResourceModule(KubectlFacade kubectl, Supplier<String> getContext, Supplier<String> getNamespace) {
        this.kubectl = kubectl;
        this.getContext = getContext;
        this.getNamespace = getNamespace;
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        // The default toolbar is a single Refresh button that runs the UI context's refresh.
        return List.of(ActionSpec.primary("Refresh", "fas-sync-alt", e -> ui.refresh().run()));
    }

    @Override
    public String headerContextTag() {
        String context = getContext.get();
        return "Context: " + (context == null || context.isBlank() ? "Not set" : context);
    }

    @Override
    public String headerScopeTag() {
        String namespace = getNamespace.get();
        // Blank, or "All" in any case, is shown as ALL.
        String value = namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)
                ? "ALL"
                : namespace;
        return "Namespace: " + value;
    }

    protected String namespaceSubtitle() {
        String ns = getNamespace.get();
        // Unlike headerScopeTag, only null or blank becomes All; other values, "all" included, are
        // shown as given.
        return "Namespace: " + ((ns == null || ns.trim().isEmpty()) ? "All" : ns);
    }
}
