/*
 * Asynchronous operations on containers, each taking a container id except list and pruneStopped.
 * The queries inspect, logs, metrics and files complete with text. The lifecycle actions and
 * pruning complete with an Integer.
 */
package com.jalvezo.studio.container.api;

import com.jalvezo.studio.docker.modules.containers.DockerContainerRow;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface ContainerRuntimeContainersApi {

	CompletableFuture<List<DockerContainerRow>> list();

	CompletableFuture<String> inspect(String containerId);

	CompletableFuture<String> logs(String containerId);

	/**
	 * Same as the one-argument logs but with an int line count.
	 */
	CompletableFuture<String> logs(String containerId, int lines);

	CompletableFuture<String> metrics(String containerId);

	/**
	 * Takes the container id first, then the path of the directory whose contents are returned as
	 * text.
	 */
	CompletableFuture<String> files(String containerId, String directoryPath);

	CompletableFuture<Integer> start(String containerId);

	CompletableFuture<Integer> stop(String containerId);

	CompletableFuture<Integer> pause(String containerId);

	CompletableFuture<Integer> resume(String containerId);

	CompletableFuture<Integer> restart(String containerId);

	CompletableFuture<Integer> remove(String containerId);

	CompletableFuture<Integer> pruneStopped();
}
