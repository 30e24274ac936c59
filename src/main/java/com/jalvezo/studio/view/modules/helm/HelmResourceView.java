/*
 * Builds the Helm release list screen by constructing a HelmResourceModule, which uses the default
 * HelmService, and passing it to the generic ResourceListView base.
 */
package com.jalvezo.studio.view.modules.helm;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.helm.model.HelmReleaseRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class HelmResourceView extends ResourceListView<HelmReleaseRow> {

    public HelmResourceView(
            KubectlFacade kubectl,
            Consumer<String> log,
            Supplier<String> getContext,
            Supplier<String> getNamespace
    ) {
        super(new HelmResourceModule(kubectl, log, getContext, getNamespace));
    }
}
