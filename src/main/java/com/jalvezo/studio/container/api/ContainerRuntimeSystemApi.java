/*
 * Two asynchronous queries that return the runtime's info and version as text.
 */
package com.jalvezo.studio.container.api;

import java.util.concurrent.CompletableFuture;

public interface ContainerRuntimeSystemApi {

	CompletableFuture<String> info();

	CompletableFuture<String> version();
}
