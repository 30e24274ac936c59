/*
 * Immutable row for one deployment: integer replica counts for total, ready, updated and
 * available, plus image, age and a label map.
 */
package com.jalvezo.core.kubectl.dto;

import java.util.Map;

public record DeploymentDto(
        String namespace,
        String name,
        int replicas,
        int readyReplicas,
        int updatedReplicas,
        int availableReplicas,
        String image,
        String age,
        Map<String,String> labels
) {}
