/*
 * Binds Jobs into the generic resource list view by passing all four constructor dependencies
 * unchanged to a new JobsResourceModule, which is handed to the ResourceListView superclass.
 */
package com.jalvezo.studio.view.modules.workloads.jobs;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.jobs.JobRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class JobsResourceView extends ResourceListView<JobRow> {

    public JobsResourceView(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace) {
        super(new JobsResourceModule(kubectl, log, getContext, getNamespace));
    }
}
