/*
 * Turns text lines of namespace name, status and creation timestamp into table rows, replacing the
 * timestamp with a short age measured against the current time.
 */
package com.jalvezo.studio.kubectl.modules.cluster.namespaces;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses whitespace-separated namespace lines (name, status, creation timestamp).
 */
public class NamespacesParser {

    public static List<NamespaceRow> parseList(String raw) {

        List<NamespaceRow> rows = new ArrayList<>();
        // Null or blank input yields an empty list, never null.
        if (raw == null || raw.isBlank()) return rows;

        for (String line : raw.lines().toList()) {

            String[] cols = line.trim().split("\\s+");
            // Lines with fewer than three columns are skipped, and any columns after the third are
            // ignored.
            if (cols.length < 3) continue; // NAME STATUS AGE

            NamespaceRow row = new NamespaceRow();

            // NAME
            row.nameProperty().set(cols[0]);

            // STATUS
            row.statusProperty().set(cols[1]);

            // AGE (computed from the creation timestamp)
            row.ageProperty().set(formatAge(cols[2]));

            rows.add(row);
        }

        return rows;
    }

    private static String formatAge(String timestamp) {
        try {
            Instant created = Instant.parse(timestamp);
            // Counts whole days only; e.g. 30 hours ago gives 1 and "1d", while 5 hours ago gives
            // 0 and falls through to hours.
            long days = ChronoUnit.DAYS.between(created, Instant.now());
            if (days > 0) return days + "d";

            long hours = ChronoUnit.HOURS.between(created, Instant.now());
            // A future timestamp shows as "0h", and an unparseable one as a dash.
            return Math.max(hours, 0) + "h";

        } catch (Exception e) {
            return "—";
        }
    }
}
