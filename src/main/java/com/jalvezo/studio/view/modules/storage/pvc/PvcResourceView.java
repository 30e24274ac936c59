/*
 * Wraps a new PvcResourceModule in the generic ResourceListView, passing through the kubectl
 * facade, log sink, and the context and namespace suppliers that the module reads on each fetch.
 */
package com.jalvezo.studio.view.modules.storage.pvc;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.storage.model.PvcRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * List view backed by {@link PvcResourceModule}.
 */
public class PvcResourceView extends ResourceListView<PvcRow> {

    public PvcResourceView(KubectlFacade kubectl,
                           Consumer<String> log,
                           Supplier<String> getContext,
                           Supplier<String> getNamespace) {
        super(new PvcResourceModule(kubectl, log, getContext, getNamespace));
    }
}
