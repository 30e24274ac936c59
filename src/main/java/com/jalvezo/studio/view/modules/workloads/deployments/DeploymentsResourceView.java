/*
 * Shows deployments in the generic resource list view. The constructor passes its kubectl facade,
 * log sink and context and namespace suppliers unchanged to a new DeploymentsResourceModule, which
 * supplies the columns, actions and details.
 */
package com.jalvezo.studio.view.modules.workloads.deployments;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.deployments.DeploymentRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class DeploymentsResourceView extends ResourceListView<DeploymentRow> {
    public DeploymentsResourceView(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getCtx, Supplier<String> getNs) {
        super(new DeploymentsResourceModule(kubectl, log, getCtx, getNs));
    }
}
