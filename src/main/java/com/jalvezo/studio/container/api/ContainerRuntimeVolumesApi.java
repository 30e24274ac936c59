/*
 * Asynchronous volume operations keyed by volume name: creation, inspection, attachments, files,
 * archive export and import, emptying, removal and pruning. Queries complete with text, and
 * changes complete with an Integer.
 */
package com.jalvezo.studio.container.api;

import com.jalvezo.studio.docker.modules.volumes.DockerVolumeRow;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface ContainerRuntimeVolumesApi {

	CompletableFuture<List<DockerVolumeRow>> list();

	CompletableFuture<Integer> create(String volumeName);

	CompletableFuture<String> inspect(String volumeName);

	CompletableFuture<String> attachments(String volumeName);

	CompletableFuture<String> files(String volumeName, String directoryPath);

	/**
	 * Export also takes a working directory next to the archive path, whereas import takes the
	 * archive path first and the volume name second.
	 */
	CompletableFuture<Integer> exportArchive(String volumeName, String workingDirectory,
			String archivePath);

	CompletableFuture<Integer> importArchive(String archivePath, String volumeName);

	CompletableFuture<Integer> empty(String volumeName);

	CompletableFuture<Integer> remove(String volumeName);

	CompletableFuture<Integer> pruneUnused();
}
