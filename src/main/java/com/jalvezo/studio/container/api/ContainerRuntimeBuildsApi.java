/*
 * Asynchronous build operations: listing, starting and repeating builds, clearing the build cache
 * and fetching a build's log text, each delivered through a CompletableFuture.
 */
package com.jalvezo.studio.container.api;

import com.jalvezo.studio.docker.modules.builds.ContainerBuildRequest;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRow;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface ContainerRuntimeBuildsApi {

	CompletableFuture<List<ContainerBuildRow>> list();

	CompletableFuture<ContainerBuildRow> build(ContainerBuildRequest request);

	/**
	 * Takes a full build row, such as one from list or build, rather than an id, and completes
	 * only with an Integer.
	 */
	CompletableFuture<Integer> rebuild(ContainerBuildRow build);

	CompletableFuture<Integer> pruneCache();

	CompletableFuture<String> logs(String buildId);
}
