/*
 * Builds a PortForwardsResourceModule from the given kubectl facade, log sink and context and
 * namespace suppliers, and hands it to the generic ResourceListView base, so the list's behaviour
 * comes from that module.
 */
package com.jalvezo.studio.view.modules.networkings.portforwards;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class PortForwardsResourceView extends ResourceListView<PortForwardRow> {
    public PortForwardsResourceView(
            KubectlFacade kubectl,
            Consumer<String> log,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier) {
        super(new PortForwardsResourceModule(kubectl, log, contextSupplier, namespaceSupplier));
    }
}
