/*
 * Wraps CronJobsResourceModule in the generic ResourceListView, passing the kubectl facade,
 * command sink, and context and namespace suppliers straight through; columns, actions and details
 * all come from the module.
 */
package com.jalvezo.studio.view.modules.workloads.cronjobs;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.cronjobs.CronJobRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class CronJobsResourceView extends ResourceListView<CronJobRow> {

    public CronJobsResourceView(KubectlFacade kubectl,
                                Consumer<String> appendCommand,
                                Supplier<String> getContext,
                                Supplier<String> getNamespace) {
        super(new CronJobsResourceModule(kubectl, appendCommand, getContext, getNamespace));
    }
}
