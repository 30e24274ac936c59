/*
 * Asynchronous operations on images, addressed by reference strings. Only inspect and history
 * complete with text. List completes with rows, and the other actions complete with an Integer:
 * running, tagging, pushing, pulling, archive save and load, removal and pruning.
 */
package com.jalvezo.studio.container.api;

import com.jalvezo.studio.docker.modules.images.DockerImageRow;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface ContainerRuntimeImagesApi {

	CompletableFuture<List<DockerImageRow>> list();

	CompletableFuture<String> inspect(String imageReference);

	CompletableFuture<String> history(String imageReference);

	/**
	 * The image to run travels inside the request, so there is no separate reference argument.
	 */
	CompletableFuture<Integer> run(ContainerRunRequest request);

	CompletableFuture<Integer> tag(String sourceReference, String targetReference);

	CompletableFuture<Integer> push(String imageReference);

	CompletableFuture<Integer> saveArchive(String imageReference, String archivePath);

	CompletableFuture<Integer> loadArchive(String archivePath);

	CompletableFuture<Integer> remove(String imageReference);

	CompletableFuture<Integer> pull(String imageReference);

	CompletableFuture<Integer> pruneDangling();
}
