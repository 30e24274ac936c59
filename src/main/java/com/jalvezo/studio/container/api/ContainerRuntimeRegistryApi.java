/*
 * Asynchronous registry access: a status row, search results as DockerHubSearchRow values, image
 * pulls, and logging in to or out of a named server.
 */
package com.jalvezo.studio.container.api;

import com.jalvezo.studio.docker.modules.hub.DockerHubSearchRow;
import com.jalvezo.studio.docker.modules.hub.RegistryStatusRow;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface ContainerRuntimeRegistryApi {

	CompletableFuture<RegistryStatusRow> status();

	CompletableFuture<List<DockerHubSearchRow>> search(String term);

	CompletableFuture<Integer> pull(String imageReference);

	/**
	 * The password is passed as a plain String along with the server and username.
	 */
	CompletableFuture<Integer> login(String server, String username, String password);

	CompletableFuture<Integer> logout(String server);
}
