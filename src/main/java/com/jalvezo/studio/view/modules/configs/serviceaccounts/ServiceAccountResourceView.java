/*
 * Binds the ServiceAccount module to the generic resource list view, forwarding the kubectl
 * facade, the command echo callback and the context and namespace suppliers unchanged.
 */
package com.jalvezo.studio.view.modules.configs.serviceaccounts;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.configs.serviceaccounts.ServiceAccountRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class ServiceAccountResourceView extends ResourceListView<ServiceAccountRow> {
    public ServiceAccountResourceView(KubectlFacade kubectl,
                               Consumer<String> showCommand,
                               Supplier<String> getCurrentContext,
                               Supplier<String> getNamespaceSelection) {
        // Each view builds its own module, so each view has its own details pane and selection
        // token.
        super(new ServiceAccountsResourceModule(kubectl, showCommand, getCurrentContext, getNamespaceSelection));
    }
}
