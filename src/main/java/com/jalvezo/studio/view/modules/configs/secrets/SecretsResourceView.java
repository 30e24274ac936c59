/*
 * Secret table view: builds a SecretsResourceModule from the facade, output consumer and context
 * and namespace suppliers, then hands it to the generic list view, which drives it.
 */
package com.jalvezo.studio.view.modules.configs.secrets;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.configs.secrets.SecretRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class SecretsResourceView extends ResourceListView<SecretRow> {
    public SecretsResourceView(
            KubectlFacade facade,
            Consumer<String> outputConsumer,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier
    ) {
        super(new SecretsResourceModule(facade, outputConsumer, contextSupplier, namespaceSupplier));
    }
}
