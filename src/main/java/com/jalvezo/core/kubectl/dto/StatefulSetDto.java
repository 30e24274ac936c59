/*
 * Immutable row for one stateful set, with replicas, ready, image and age as text.
 */
package com.jalvezo.core.kubectl.dto;

public record StatefulSetDto(
        String namespace,
        String name,
        String replicas,
        String ready,
        String image,
        String age
) {}
