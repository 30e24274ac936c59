/*
 * Volumes list screen: it builds a DockerVolumesResourceModule from the given runtime service and
 * command sink and passes it to the generic ResourceListView constructor, so every volume-specific
 * rule lives in that module.
 */
package com.jalvezo.studio.view.modules.docker.volumes;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.volumes.DockerVolumeRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;

public final class DockerVolumesResourceView extends ResourceListView<DockerVolumeRow> {

	public DockerVolumesResourceView(ContainerRuntimeService runtime, Consumer<String> commandSink) {
		super(new DockerVolumesResourceModule(runtime, commandSink));
	}
}
