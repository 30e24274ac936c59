/*
 * Binds a NamespacesResourceModule to the generic ResourceListView, which provides the table and
 * details layout.
 */
package com.jalvezo.studio.view.modules.cluster.namespaces;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.cluster.namespaces.NamespaceRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class NamespacesResourceView extends ResourceListView<NamespaceRow> {

    public NamespacesResourceView(
            KubectlFacade kubectl,
            Consumer<String> showCommand,
            Supplier<String> getContext,
            Supplier<String> getSelectedCluster
    ) {
        // Each view builds its own module, so the module's selection counter and details pane
        // belong to this view alone.
        super(new NamespacesResourceModule(kubectl, showCommand, getContext, getSelectedCluster));
    }
}
