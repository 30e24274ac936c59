/*
 * Binds the generic resource list view to Docker networks by handing it a new
 * DockerNetworksResourceModule built from the given runtime and command display callback, so the
 * module supplies data, columns, actions and details.
 */
package com.jalvezo.studio.view.modules.docker.networks;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.networks.DockerNetworkRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;

/** List view backed by {@link DockerNetworksResourceModule}. */
public final class DockerNetworksResourceView extends ResourceListView<DockerNetworkRow> {
    public DockerNetworksResourceView(ContainerRuntimeService runtime, Consumer<String> showCommand) {
        super(new DockerNetworksResourceModule(runtime, showCommand));
    }
}
