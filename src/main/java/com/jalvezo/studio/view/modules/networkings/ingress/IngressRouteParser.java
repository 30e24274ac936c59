/*
 * Turns kubectl describe ingress text into route rows, TLS certificate lines and the raw Rules
 * block. A single pass over the lines keeps two flags, one for the TLS section and one for the
 * Rules section; header lines switch between them and an unindented non-empty line ends a section.
 * Hosts named after "terminates" in the TLS section decide which later routes are marked TLS. Host
 * lines are told apart from path lines by indentation. When nothing is found, routes are built
 * from the fallback host.
 */
package com.jalvezo.studio.view.modules.networkings.ingress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses {@code kubectl describe ingress} output to extract TLS certificates,
 * routing rules, and convert to {@link IngressRouteRow} collections.
 */
public final class IngressRouteParser {

    private IngressRouteParser() {
    }

    /**
     * Simple container representing the parsed ingress information.
     */
    public record IngressParsedInfo(List<IngressRouteRow> routes, List<String> tlsCertificates, String rawRulesText) {
    }

    /**
     * fallbackHost seeds the current host and, when no routes are found, is split on commas;
     * defaultTls forces every route to be marked TLS.
     */
    public static IngressParsedInfo parseDescribe(String describe, String fallbackHost, boolean defaultTls) {
        List<IngressRouteRow> routes = new ArrayList<>();
        List<String> tlsCerts = new ArrayList<>();
        StringBuilder rawRules = new StringBuilder();

        // For empty input the whole fallback string becomes one root route without splitting; with
        // no fallback the route list stays empty.
        if (describe == null || describe.isBlank()) {
            if (fallbackHost != null && !fallbackHost.isBlank()) {
                routes.add(new IngressRouteRow(fallbackHost, "/", "Prefix", "—", "—", defaultTls));
            }
            return new IngressParsedInfo(routes, tlsCerts, "");
        }

        String[] lines = describe.split("\\r?\\n");
        boolean inTls = false;
        boolean inRules = false;
        // Path lines that appear before any host line are attributed to this fallback, or to "*"
        // if none is given.
        String currentHost = (fallbackHost != null && !fallbackHost.isBlank()) ? fallbackHost : "*";
        // Lower-cased so the lookup at route creation ignores case.
        Set<String> tlsHosts = new HashSet<>();

        for (String line : lines) {
            String trimmed = line.trim();

            // Section headers
            if (trimmed.startsWith("TLS:")) {
                inTls = true;
                inRules = false;
                continue;
            } else if (trimmed.startsWith("Rules:")) {
                inTls = false;
                inRules = true;
                rawRules.append(line).append("\n");
                continue;
            } else if (inTls) {
                // An entry needs at least two leading spaces plus "terminates" or "SNI"; e.g. "
                // mytls terminates a.com, b.com" stores the whole line and adds a.com and b.com to
                // tlsHosts.
                if (line.startsWith("  ") && (trimmed.contains("terminates") || trimmed.contains("SNI"))) {
                    tlsCerts.add(trimmed);
                    if (trimmed.contains("terminates")) {
                        // Example: "mytls terminates example.com,www.example.com"
                        String after = trimmed.substring(trimmed.indexOf("terminates") + "terminates".length()).trim();
                        for (String h : after.split(",")) {
                            tlsHosts.add(h.trim().toLowerCase());
                        }
                    }
                } else if (!line.startsWith(" ") && !trimmed.isEmpty()) {
                    inTls = false;
                }
            }

            if (inRules) {
                // Appended before classification, so the unindented line that ends the section is
                // also kept in the raw text.
                rawRules.append(line).append("\n");
                if (line.startsWith("  Host") || line.startsWith("  ----")) {
                    continue;
                } else if (!line.startsWith(" ") && !trimmed.isEmpty()) {
                    inRules = false;
                } else if (line.startsWith("  ") && !line.startsWith("   ") && !trimmed.startsWith("/")) {
                    // Line is Host: e.g. "  example.com   /  svc:80"
                    String[] tokens = trimmed.split("\\s+");
                    if (tokens.length >= 1) {
                        currentHost = tokens[0];
                    }
                    if (tokens.length >= 3) {
                        String[] parts = tokens[2].split(":");
                        String port = parts.length > 1 ? parts[1] : "—";
                        boolean isTls = defaultTls || tlsHosts.contains(currentHost.toLowerCase()) || tlsHosts.contains("*");
                        routes.add(new IngressRouteRow(currentHost, tokens[1], "Prefix", parts[0], port, isTls));
                    }
                } else if (line.startsWith("   ") || trimmed.startsWith("/")) {
                    // Line is Path: e.g. "    /          svc:80 (<endpoints>)"
                    String[] tokens = trimmed.split("\\s+");
                    if (tokens.length >= 2) {
                        String path = tokens[0];
                        String backendFull = tokens[1];
                        String svc = backendFull;
                        String port = "—";

                        if (backendFull.contains(":")) {
                            // The service is the text before the first colon and the port the text
                            // between the first and second colon.
                            String[] parts = backendFull.split(":");
                            svc = parts[0];
                            port = parts[1];
                        }

                        // A route is TLS if forced, if its host was terminated (ignoring case), or
                        // if "*" was terminated.
                        boolean isTls = defaultTls || tlsHosts.contains(currentHost.toLowerCase()) || tlsHosts.contains("*");
                        // The path type is always recorded as "Prefix"; it is not read from the
                        // describe text.
                        routes.add(new IngressRouteRow(currentHost, path, "Prefix", svc, port, isTls));
                    }
                }
            }
        }

        // A fallback of "a.com, b.com" gives two root routes; a null fallback gives one "*" route,
        // and a blank fallback gives none.
        if (routes.isEmpty()) {
            String[] hosts = (fallbackHost != null ? fallbackHost : "*").split(",");
            for (String h : hosts) {
                String cleanH = h.trim();
                if (!cleanH.isEmpty()) {
                    routes.add(new IngressRouteRow(cleanH, "/", "Prefix", "—", "—", defaultTls || !tlsCerts.isEmpty()));
                }
            }
        }

        // Leading and trailing whitespace is trimmed from the collected rules text.
        return new IngressParsedInfo(routes, tlsCerts, rawRules.toString().trim());
    }
}
