/*
 * Holds the four strings needed to run a container from an image.
 */
package com.jalvezo.studio.container.api;

public record ContainerRunRequest(String imageReference, String containerName,
		String hostPort, String containerPort) {
}
