/*
 * Plugs the DaemonSets module into the generic ResourceListView. It passes the kubectl facade, the
 * log sink and the context and namespace suppliers through unchanged, and the list view then works
 * through that module.
 */
package com.jalvezo.studio.view.modules.workloads.daemonsets;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.daemonsets.DaemonSetRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * UI wrapper for DaemonSets.
 */
public final class DaemonSetsResourceView extends ResourceListView<DaemonSetRow> {

    public DaemonSetsResourceView(KubectlFacade kubectl,
                                  Consumer<String> log,
                                  Supplier<String> getContext,
                                  Supplier<String> getNamespace) {
        super(new DaemonSetsResourceModule(kubectl, log, getContext, getNamespace));
    }

}
