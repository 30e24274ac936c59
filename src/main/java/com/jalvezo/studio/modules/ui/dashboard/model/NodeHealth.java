package com.jalvezo.studio.modules.ui.dashboard.model;

/**
 * Summarizes node readiness counts.
 */
public record NodeHealth(
        int ready,
        int total
) {}
