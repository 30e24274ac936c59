/*
 * Holds one immutable snapshot of container dashboard data: runtime identity, registry state, and
 * lists of metrics, tiles, chart series, details, highlights and quick links, each typed by a
 * nested record. These types hold values only, with no logic or validation.
 */
package com.jalvezo.studio.modules.ui.containersdashboard.model;

import java.util.List;

/**
 * No canonical constructor is declared, so each list is stored as the caller passed it, null
 * included, and later changes to that list show through.
 */
public record ContainerDashboardSnapshot(
        String runtime,
        String version,
        String registryStatus,
        String registryUser,
        List<Metric> metrics,
        List<Tile> postureTiles,
        List<ChartDatum> containerStateChart,
        List<ChartDatum> assetInventoryChart,
        List<ChartDatum> imageHygieneChart,
        List<ChartDatum> deliveryChart,
        List<Detail> runtimeDetails,
        List<Detail> hygieneDetails,
        List<Detail> deliveryDetails,
        List<Highlight> highlights,
        List<QuickLink> quickLinks
)
{
    public record Metric(
            String title,
            String value
    )
    {
    }

    public record Tile(
            String title,
            String value,
            String note,
            String tone
    )
    {
    }

    /**
     * The value is a plain int with no range check, so negative values are accepted.
     */
    public record ChartDatum(
            String label,
            int value
    )
    {
    }

    public record Detail(
            String title,
            String value,
            String note,
            String tone
    )
    {
    }

    public record Highlight(
            String title,
            String body,
            String tone
    )
    {
    }

    /**
     * Tone is free text here, as in Tile, Detail and Highlight, not an enum.
     */
    public record QuickLink(
            String route,
            String title,
            String value,
            String note,
            String tone
    )
    {
    }
}
