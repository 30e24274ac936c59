/*
 * Immutable row describing one config map: namespace, name, data entry count and age text.
 */
package com.jalvezo.core.kubectl.dto;

public record ConfigMapDto(
        String namespace,
        String name,
        int dataCount,
        String age
) {}
