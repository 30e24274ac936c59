/*
 * Answers the runtime's system info and version queries by passing the matching subcommand to the
 * shared DockerClient and returning its output asynchronously.
 */
package com.jalvezo.studio.docker.modules.system;

import com.jalvezo.studio.container.api.ContainerRuntimeSystemApi;
import com.jalvezo.studio.docker.DockerClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.concurrent.CompletableFuture;

/**
 * Docker-backed container runtime system API.
 */
public final class DockerSystemApi implements ContainerRuntimeSystemApi {

    private final DockerClient docker;

    public DockerSystemApi(DockerClient docker) {
        this.docker = docker;
    }

    @Override
    public CompletableFuture<String> info() {
        // Completes with the ExecResult's stdout text alone, once the exec future completes.
        return docker.exec("info").thenApply(ExecResult::stdout);
    }

    @Override
    public CompletableFuture<String> version() {
        // Same pattern as info(), with the version subcommand.
        return docker.exec("version").thenApply(ExecResult::stdout);
    }
}
