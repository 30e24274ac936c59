/*
 * A container list view that hands all row behavior to a module built from the runtime service and
 * a command consumer.
 */
package com.jalvezo.studio.view.modules.docker.containers;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.containers.DockerContainerRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;

public final class DockerContainersResourceView extends ResourceListView<DockerContainerRow> {

    /**
     * Both arguments go unchanged into the module, which ResourceListView then drives.
     */
    public DockerContainersResourceView(ContainerRuntimeService containerRuntimeService, Consumer<String> commandConsumer) {
        super(new DockerContainersResourceModule(containerRuntimeService, commandConsumer));
    }
}
