/*
 * Lists services by building a ServicesResourceModule from the kubectl facade, tab callback and
 * selection suppliers, and passing it to the generic ResourceListView.
 */
package com.jalvezo.studio.view.modules.networkings.services;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class ServicesResourceView extends ResourceListView<ServiceRow> {
    public ServicesResourceView(
            KubectlFacade kubectl,
            Consumer<String> addTab,
            Supplier<String> selectedResource,
            Supplier<String> selectedNamespace) {
        // The suppliers are handed over unevaluated, so the module reads the current resource and
        // namespace selection whenever it calls them.
        super(new ServicesResourceModule(
                kubectl, addTab, selectedResource, selectedNamespace));
    }
}
