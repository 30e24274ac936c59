/*
 * Immutable row for one Helm release: name, namespace, revision, updated time, status and chart,
 * all as text.
 */
package com.jalvezo.core.kubectl.dto;

public record HelmReleaseDto(
        String name,
        String namespace,
        String revision,
        String updated,
        String status,
        String chart
) {}
