/*
 * Immutable data for a section-level group dashboard: a subtitle, a status label with its tone,
 * headline metrics, two chart series of labelled integer values, scope and signal tiles, detail
 * rows, highlights and quick links, with each list typed by one of the nested row records.
 */
package com.jalvezo.studio.modules.ui.groupdashboard.model;

import java.util.List;

/**
 * Snapshot consumed by section-level group dashboards.
 */
public record GroupDashboardSnapshot(
        String subtitle,
        String statusLabel,
        String statusTone,
        List<Metric> metrics,
        List<ChartDatum> primaryChart,
        List<ChartDatum> secondaryChart,
        List<Tile> scopeTiles,
        List<Tile> signalTiles,
        List<Detail> detailRows,
        List<Highlight> highlights,
        List<QuickLink> quickLinks
) {
    public record Metric(String title, String value) {}
    public record ChartDatum(String label, int value) {}
    public record Tile(String title, String value, String note, String tone) {}
    /**
     * Carries the same title, value, note and tone as Tile, plus a route string.
     */
    public record QuickLink(String route, String title, String value, String note, String tone) {}
    public record Detail(String title, String value, String note, String tone) {}
    public record Highlight(String title, String body, String tone) {}
}
