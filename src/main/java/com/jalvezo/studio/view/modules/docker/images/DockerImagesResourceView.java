/*
 * Wires the images module into the generic ResourceListView, passing the runtime service, kubectl
 * facade, command sink and the context and namespace suppliers straight through to the module.
 */
package com.jalvezo.studio.view.modules.docker.images;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.images.DockerImageRow;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class DockerImagesResourceView extends ResourceListView<DockerImageRow> {

    public DockerImagesResourceView(
            ContainerRuntimeService containerRuntimeService,
            KubectlFacade kubectl,
            Consumer<String> commandSink,
            Supplier<String> getContext,
            Supplier<String> getNamespace) {

        // The commandSink received here becomes the module's statusSink constructor argument.
        super(
                new DockerImagesResourceModule(
                        containerRuntimeService,
                        kubectl,
                        commandSink,
                        getContext,
                        getNamespace
                )
        );
    }
}
