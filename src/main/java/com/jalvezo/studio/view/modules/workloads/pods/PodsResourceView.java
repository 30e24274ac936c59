/*
 * Binds the generic resource list view to a PodsResourceModule built from the same kubectl facade,
 * log sink, and context and namespace suppliers, which supplies the pod table, actions and details
 * pane.
 */
package com.jalvezo.studio.view.modules.workloads.pods;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * View wrapper for the Pods tab.
 */
public class PodsResourceView extends ResourceListView<PodRow> {

    public PodsResourceView(KubectlFacade kubectl, Consumer<String> log,
                            Supplier<String> getContext, Supplier<String> getNamespace) {
        super(new PodsResourceModule(kubectl, log, getContext, getNamespace));
    }
}
