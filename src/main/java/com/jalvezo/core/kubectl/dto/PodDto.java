/*
 * Immutable row for one pod, with phase, restarts, ready and age kept as text.
 */
package com.jalvezo.core.kubectl.dto;

public record PodDto(
        String namespace,
        String name,
        String phase,
        String restarts,
        String ready,
        String age
) {}
