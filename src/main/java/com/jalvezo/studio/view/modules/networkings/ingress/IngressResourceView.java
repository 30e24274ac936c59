/*
 * Puts ingresses into the generic resource list: the constructor builds an IngressResourceModule
 * from the same four dependencies and passes it to ResourceListView.
 */
package com.jalvezo.studio.view.modules.networkings.ingress;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class IngressResourceView extends ResourceListView<IngressRow> {

    public IngressResourceView(
            KubectlFacade kubectl,
            Consumer<String> appendCommand,
            Supplier<String> getContext,
            Supplier<String> getNamespace
    ) {
        super(new IngressResourceModule(kubectl, appendCommand, getContext, getNamespace));
    }
}
