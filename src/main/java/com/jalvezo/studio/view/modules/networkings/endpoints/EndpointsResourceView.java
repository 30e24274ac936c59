/*
 * Builds an EndpointsResourceModule from the given facade, command sink, and context and namespace
 * suppliers, and hands it to ResourceListView, which holds all the behaviour this endpoints view
 * adds.
 */
package com.jalvezo.studio.view.modules.networkings.endpoints;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class EndpointsResourceView extends ResourceListView<EndpointRow> {

    public EndpointsResourceView(
            KubectlFacade facade,
            Consumer<String> commandSink,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier) {
        super(new EndpointsResourceModule(facade, commandSink, contextSupplier, namespaceSupplier));
    }
}
