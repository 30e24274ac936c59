/*
 * Docker implementation of the container runtime service. One DockerClient over the given executor
 * is shared by seven module APIs, each exposed both as a public field and through the interface
 * accessors, which return the same instances. Construction does real work: DockerBuildsApi reads
 * its history file in its constructor, so creating this service touches disk.
 */
package com.jalvezo.studio.docker;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.container.api.ContainerRuntimeBuildsApi;
import com.jalvezo.studio.container.api.ContainerRuntimeContainersApi;
import com.jalvezo.studio.container.api.ContainerRuntimeImagesApi;
import com.jalvezo.studio.container.api.ContainerRuntimeNetworksApi;
import com.jalvezo.studio.container.api.ContainerRuntimeRegistryApi;
import com.jalvezo.studio.container.api.ContainerRuntimeSystemApi;
import com.jalvezo.studio.container.api.ContainerRuntimeVolumesApi;
import com.jalvezo.studio.docker.modules.builds.DockerBuildsApi;
import com.jalvezo.studio.docker.modules.containers.DockerContainersApi;
import com.jalvezo.studio.docker.modules.hub.DockerHubApi;
import com.jalvezo.studio.docker.modules.images.DockerImagesApi;
import com.jalvezo.studio.docker.modules.networks.DockerNetworksApi;
import com.jalvezo.studio.docker.modules.system.DockerSystemApi;
import com.jalvezo.studio.docker.modules.volumes.DockerVolumesApi;
import com.jalvezo.studio.kubectl.core.CommandExecutor;

public final class DockerService implements ContainerRuntimeService {

    /**
     * Typed with the concrete classes so callers in this code can reach Docker-specific members;
     * the accessors below return the same objects under the runtime interfaces.
     */
    public final DockerContainersApi containers;
    public final DockerImagesApi images;
    public final DockerVolumesApi volumes;
    public final DockerNetworksApi networks;
    public final DockerBuildsApi builds;
    public final DockerHubApi registry;
    public final DockerSystemApi system;

    public DockerService(CommandExecutor executor) {
        // A single client means every module sends its commands through the same executor.
        DockerClient dockerClient = new DockerClient(executor);
        this.containers = new DockerContainersApi(dockerClient);
        this.images = new DockerImagesApi(dockerClient);
        this.volumes = new DockerVolumesApi(dockerClient);
        this.networks = new DockerNetworksApi(dockerClient);
        this.builds = new DockerBuildsApi(dockerClient);
        this.registry = new DockerHubApi(dockerClient);
        this.system = new DockerSystemApi(dockerClient);
    }

    @Override
    public String id() {
        // Lower-case key, distinct from the display name below.
        return "docker";
    }

    @Override
    public String displayName() {
        return "Docker";
    }

    @Override
    public ContainerRuntimeContainersApi containers() {
        return containers;
    }

    @Override
    public ContainerRuntimeImagesApi images() {
        return images;
    }

    @Override
    public ContainerRuntimeVolumesApi volumes() {
        return volumes;
    }

    @Override
    public ContainerRuntimeNetworksApi networks() {
        return networks;
    }

    @Override
    public ContainerRuntimeBuildsApi builds() {
        return builds;
    }

    @Override
    public ContainerRuntimeRegistryApi registry() {
        return registry;
    }

    @Override
    public ContainerRuntimeSystemApi system() {
        return system;
    }
}
