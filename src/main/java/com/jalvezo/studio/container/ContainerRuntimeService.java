/*
 * Bundles one container runtime behind a single handle: an id and display name, plus seven
 * accessors that each return the interface for one area (containers, images, volumes, networks,
 * builds, registry, system). Callers reach every runtime operation through these accessors.
 */
package com.jalvezo.studio.container;

import com.jalvezo.studio.container.api.ContainerRuntimeBuildsApi;
import com.jalvezo.studio.container.api.ContainerRuntimeContainersApi;
import com.jalvezo.studio.container.api.ContainerRuntimeImagesApi;
import com.jalvezo.studio.container.api.ContainerRuntimeNetworksApi;
import com.jalvezo.studio.container.api.ContainerRuntimeRegistryApi;
import com.jalvezo.studio.container.api.ContainerRuntimeSystemApi;
import com.jalvezo.studio.container.api.ContainerRuntimeVolumesApi;

public interface ContainerRuntimeService {

	String id();

	String displayName();

	ContainerRuntimeContainersApi containers();

	ContainerRuntimeImagesApi images();

	ContainerRuntimeVolumesApi volumes();

	ContainerRuntimeNetworksApi networks();

	ContainerRuntimeBuildsApi builds();

	ContainerRuntimeRegistryApi registry();

	ContainerRuntimeSystemApi system();
}
