package com.jalvezo.studio.modules.ui.dashboard.model;

/**
 * Breakdown of pod states in the active namespace.
 */
public record PodHealth(
        int running,
        int pending,
        int crashLoop,
        int failed
) {}
