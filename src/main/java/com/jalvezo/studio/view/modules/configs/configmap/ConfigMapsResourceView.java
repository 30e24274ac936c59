/*
 * Binds ConfigMaps to the generic resource list view: the constructor builds a
 * ConfigMapsResourceModule from the same kubectl facade, command sink and context and namespace
 * suppliers, and passes it to ResourceListView.
 */
package com.jalvezo.studio.view.modules.configs.configmap;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.configs.configmap.ConfigMapRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class ConfigMapsResourceView extends ResourceListView<ConfigMapRow> {

    public ConfigMapsResourceView(
            KubectlFacade kubectl,
            Consumer<String> showCommand,
            Supplier<String> getContext,
            Supplier<String> getNamespace
    ) {
        super(new ConfigMapsResourceModule(kubectl, showCommand, getContext, getNamespace));
    }
}
