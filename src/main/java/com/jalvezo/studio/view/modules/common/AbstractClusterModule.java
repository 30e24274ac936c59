package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.kubectl.KubectlFacade;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Shared base for cluster-scoped resource modules. These modules show no
 * namespace scope tag in the header.
 */
public abstract class AbstractClusterModule<T> extends BaseResourceModule<T> {

    protected final Consumer<String> log;

    protected AbstractClusterModule(KubectlFacade kubectl,
                                    Consumer<String> log,
                                    Supplier<String> getContext,
                                    Supplier<String> getNamespace) {
        super(kubectl, getContext, getNamespace);
        this.log = log;
    }

    @Override
    public String headerScopeTag() { return null; }

    /**
     * Lower-cased copy of {@code s}, or the empty string when {@code s} is null.
     */
    protected String safeLower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
