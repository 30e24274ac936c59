/*
 * Turns one pod's JSON into the display strings for a PodRow: the controlling owner, a ready
 * count, summed restarts and a coarse age. Missing fields fall back to defaults rather than
 * failing.
 */
package com.jalvezo.studio.kubectl.modules.workloads.pods;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;

final class PodParser {

    private PodParser() {
    }

    /**
     * Takes the first ownerReference marked controller: kind 'ReplicaSet' with name 'web-5d' gives
     * 'ReplicaSet/web-5d', a blank name gives just the kind, and a blank kind moves on to the next
     * reference; 'Standalone' is returned when none qualifies.
     */
    static String owner(JsonNode pod) {
        for (JsonNode ref : pod.path("metadata").path("ownerReferences")) {
            if (ref.path("controller").asBoolean(false)) {
                String kind = ref.path("kind").asText("").trim();
                String name = ref.path("name").asText("").trim();
                if (!kind.isEmpty() && !name.isEmpty()) {
                    return kind + "/" + name;
                }
                if (!kind.isEmpty()) {
                    return kind;
                }
            }
        }
        return "Standalone";
    }

    static String ready(JsonNode pod) {
        int ready = 0;
        int total = 0;
        for (JsonNode c : pod.path("status").path("containerStatuses")) {
            total++;
            if (c.path("ready").asBoolean(false)) {
                ready++;
            }
        }
        return ready + "/" + total;
    }

    static String restarts(JsonNode pod) {
        int sum = 0;
        for (JsonNode c : pod.path("status").path("containerStatuses")) {
            sum += c.path("restartCount").asInt(0);
        }
        return String.valueOf(sum);
    }

    /**
     * Truncates down to one unit: 59 s gives '0m', 5400 s gives '1h', and 90000 s gives '1d'; a
     * missing or unparsable startTime gives '--'.
     */
    static String age(JsonNode pod) {
        String start = pod.path("status").path("startTime").asText(null);
        if (start == null) {
            return "--";
        }
        try {
            Instant s = Instant.parse(start);
            long seconds = Duration.between(s, Instant.now()).toSeconds();
            if (seconds < 3600) {
                return (seconds / 60) + "m";
            }
            if (seconds < 86400) {
                return (seconds / 3600) + "h";
            }
            return (seconds / 86400) + "d";
        } catch (Exception e) {
            return "--";
        }
    }
}
