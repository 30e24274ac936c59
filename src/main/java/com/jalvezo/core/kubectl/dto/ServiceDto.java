/*
 * Immutable row for one service: type, cluster IP, ports and external IP as text.
 */
package com.jalvezo.core.kubectl.dto;

public record ServiceDto(
        String namespace,
        String name,
        String type,
        String clusterIp,
        String ports,
        String externalIp
) {}
