/*
 * Immutable row for one secret: namespace, name, type and data entry count.
 */
package com.jalvezo.core.kubectl.dto;

public record SecretDto(
        String namespace,
        String name,
        String type,
        int dataCount
) {}
