/*
 * Table view for StorageClasses: it hands a new StorageClassesResourceModule, built from the
 * kubectl facade, the log sink and the context and namespace suppliers, to the generic resource
 * list view.
 */
package com.jalvezo.studio.view.modules.storage.sc;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.storage.model.StorageClassRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class StorageClassesResourceView extends ResourceListView<StorageClassRow> {

    public StorageClassesResourceView(KubectlFacade kubectl, Consumer<String> log,
                                      Supplier<String> getContext, Supplier<String> getNamespace) {
        super(new StorageClassesResourceModule(kubectl, log, getContext, getNamespace));
    }
}
