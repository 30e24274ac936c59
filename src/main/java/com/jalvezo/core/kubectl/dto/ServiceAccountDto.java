/*
 * Immutable row for one service account: namespace, name and secret count.
 */
package com.jalvezo.core.kubectl.dto;

public record ServiceAccountDto(
        String namespace,
        String name,
        int secrets
) {}
