/*
 * Connects local clusters to the generic list view by wrapping the service and wizard callback in
 * a LocalClustersResourceModule, which drives fetching, filtering, columns, actions and details.
 */
package com.jalvezo.studio.view.modules.settings.clusters;

import com.jalvezo.studio.modules.settings.model.LocalClusterRow;
import com.jalvezo.studio.modules.setup.service.LocalClusterService;
import com.jalvezo.studio.view.modules.common.ResourceListView;

public final class LocalClustersResourceView extends ResourceListView<LocalClusterRow> {

    public LocalClustersResourceView(LocalClusterService clusterService, Runnable openClusterWizard) {
        super(new LocalClustersResourceModule(clusterService, openClusterWizard));
    }
}
