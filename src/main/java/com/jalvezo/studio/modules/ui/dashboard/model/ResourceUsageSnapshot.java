package com.jalvezo.studio.modules.ui.dashboard.model;

import java.util.List;

/**
 * Aggregated resource usage snapshot.
 */
public record ResourceUsageSnapshot(
        int cpuUsagePercent,
        int memoryUsagePercent,
        List<TopConsumer> topCpuPods,
        List<TopConsumer> topMemoryPods,
        List<TopConsumer> topCpuNamespaces,
        List<TopConsumer> topMemoryNamespaces
) {
    /**
     * Shared empty state for clusters without metrics data.
     */
    public static final ResourceUsageSnapshot EMPTY = new ResourceUsageSnapshot(
            0,
            0,
            List.of(),
            List.of(),
            List.of(),
            List.of()
    );

    /**
     * Top consumer row with a name and a display value.
     */
    public record TopConsumer(String name, String value) {}
}
