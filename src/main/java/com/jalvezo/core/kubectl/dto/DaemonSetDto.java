/*
 * Immutable row for one daemon set, with desired, current and ready counts kept as text.
 */
package com.jalvezo.core.kubectl.dto;

public record DaemonSetDto(
        String namespace,
        String name,
        String desired,
        String current,
        String ready,
        String age
) {}
