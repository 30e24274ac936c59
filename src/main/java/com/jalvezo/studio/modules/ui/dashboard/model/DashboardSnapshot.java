package com.jalvezo.studio.modules.ui.dashboard.model;

/**
 * Immutable snapshot of all cluster metrics collected during a dashboard load cycle.
 */
public record DashboardSnapshot(
        boolean clusterReachable,
        String clusterState,
        String clusterMessage,
        String k8sVersion,
        int nodesReady,
        int nodesTotal,
        PodHealth podHealth,
        WorkloadCounts workloads,
        String services,
        String context,
        String namespace,
        String cluster,
        String server,
        ResourceUsageSnapshot resources
) {}
