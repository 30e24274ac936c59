/*
 * Asynchronous network operations keyed by network name. Inspect and endpoints complete with text.
 * Create, remove, prune, and attaching or detaching a container complete with an Integer.
 */
package com.jalvezo.studio.container.api;

import com.jalvezo.studio.docker.modules.networks.DockerNetworkRow;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface ContainerRuntimeNetworksApi {

	CompletableFuture<List<DockerNetworkRow>> list();

	CompletableFuture<Integer> create(String networkName);

	CompletableFuture<String> inspect(String networkName);

	CompletableFuture<String> endpoints(String networkName);

	/**
	 * Takes the network name first, then the container id; disconnect uses the same order.
	 */
	CompletableFuture<Integer> connect(String networkName, String containerId);

	CompletableFuture<Integer> disconnect(String networkName, String containerId);

	CompletableFuture<Integer> remove(String networkName);

	CompletableFuture<Integer> pruneUnused();
}
