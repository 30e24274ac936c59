/*
 * Immutable row for one job: namespace, name, completions, duration and age, all as text.
 */
package com.jalvezo.core.kubectl.dto;

public record JobDto(
        String namespace,
        String name,
        String completions,
        String duration,
        String age
) {}
