package com.jalvezo.studio.modules.ui.dashboard.model;

/**
 * Workload counts.
 */
public record WorkloadCounts(
        int deployments,
        int statefulSets,
        int daemonSets,
        int jobs
) {}
