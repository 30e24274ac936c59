/*
 * Turns one deployment JSON node, shaped as kubectl prints it with -o json, into display strings
 * for a row. Every read goes through path(), which yields a missing node instead of null, so
 * absent fields fall back to 0, "-" or "--" rather than throwing.
 */
package com.jalvezo.studio.kubectl.modules.workloads.deployments;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;

final class DeploymentParser {

    private DeploymentParser() {
    }

    /**
     * With readyReplicas absent and spec.replicas 3 the result is "0/3".
     */
    static String ready(JsonNode d) {
        int ready = d.path("status").path("readyReplicas").asInt(0);
        int total = d.path("spec").path("replicas").asInt(0);
        return ready + "/" + total;
    }

    static String updated(JsonNode d) {
        return Integer.toString(d.path("status").path("updatedReplicas").asInt(0));
    }

    static String available(JsonNode d) {
        return Integer.toString(d.path("status").path("availableReplicas").asInt(0));
    }

    static String replicas(JsonNode d) {
        return Integer.toString(d.path("spec").path("replicas").asInt(0));
    }

    static String image(JsonNode d) {
        JsonNode containers = d.path("spec").path("template").path("spec").path("containers");
        // Only the first container's image is shown; an absent or empty containers array gives
        // "-".
        if (containers.isArray() && containers.size() > 0) {
            return containers.get(0).path("image").asText("-");
        }
        return "-";
    }

    static String age(JsonNode d) {
        String ts = d.path("metadata").path("creationTimestamp").asText(null);
        if (ts == null) {
            return "--";
        }
        try {
            Instant created = Instant.parse(ts);
            long seconds = Duration.between(created, Instant.now()).toSeconds();
            // Whole units are truncated: 5400 seconds is not under 3600 but is under 86400, so
            // 5400/3600 gives "1h", and 59 seconds gives "0m".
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
