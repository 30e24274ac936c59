/*
 * Wires the builds list screen by building a builds module from the runtime service and command
 * callback and handing it to the generic ResourceListView base. All build-specific behaviour lives
 * in that module.
 */
package com.jalvezo.studio.view.modules.docker.builds;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRow;
import com.jalvezo.studio.view.modules.common.ResourceListView;

import java.util.function.Consumer;

/**
 * List view of container image builds, backed by {@link ContainerBuildsResourceModule}.
 */
public final class ContainerBuildsResourceView extends ResourceListView<ContainerBuildRow> {

	public ContainerBuildsResourceView(ContainerRuntimeService runtime, Consumer<String> commandAppender) {
		// Each view constructs its own module, so selection state and the details pane are not
		// shared between views.
		super(new ContainerBuildsResourceModule(runtime, commandAppender));
	}

}
