package com.jalvezo.studio.view.modules.docker.builds;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.hub.DockerHubSearchRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;

/**
 * View wrapper that hosts the Docker Hub module.
 */
public final class DockerHubResourceView extends ResourceListView<DockerHubSearchRow> {

    /**
     * Creates a Docker Hub view bound to a runtime.
     *
     * @param runtime runtime service
     * @param log     log consumer
     */
    public DockerHubResourceView(final ContainerRuntimeService runtime, final Consumer<String> log) {
        super(new DockerHubResourceModule(runtime, log));
    }
}
