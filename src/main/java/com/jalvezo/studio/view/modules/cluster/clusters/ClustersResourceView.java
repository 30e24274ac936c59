/*
 * Binds the generic resource list view to the Clusters screen by passing it a
 * ClustersResourceModule built from the same service, context supplier, wizard callback and
 * shell-refresh callback.
 */
package com.jalvezo.studio.view.modules.cluster.clusters;

import com.jalvezo.studio.modules.cluster.model.ManagedClusterRow;
import com.jalvezo.studio.modules.cluster.service.ClusterInventoryService;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Supplier;

public final class ClustersResourceView extends ResourceListView<ManagedClusterRow> {

  public ClustersResourceView(
      final ClusterInventoryService service,
      final Supplier<String> getContext,
      final Runnable openClusterWizard,
      final Runnable refreshShellState) {
    super(new ClustersResourceModule(service, getContext, openClusterWizard, refreshShellState));
  }
}
