/*
 * Immutable carrier of five strings, with generated accessors, equals, hashCode and toString.
 */
package com.jalvezo.studio.docker.modules.hub;

public record RegistryStatusRow(
		String runtime,
		String username,
		String registry,
		String status,
		String version) {}
