/*
 * Turns Kubernetes JSON nodes into display strings for the networking parsers, with "--" as the
 * shared placeholder for missing, blank or unparseable values; age feeds
 * metadata.creationTimestamp into relativeAge.
 */
package com.jalvezo.studio.kubectl.modules.networking.common;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class NetworkingJsonSupport {

    private NetworkingJsonSupport() {
    }

    public static String age(JsonNode item) {
        return relativeAge(item.path("metadata").path("creationTimestamp").asText(null));
    }

    /**
     * Parses an ISO-8601 instant and truncates elapsed time to whole units: 5400 seconds gives
     * "1h", 90000 gives "1d". A future timestamp is clamped to "0m", and an unparseable one
     * returns "--".
     */
    public static String relativeAge(String creationTimestamp) {
        if (creationTimestamp == null || creationTimestamp.isBlank()) {
            return "--";
        }
        try {
            Instant created = Instant.parse(creationTimestamp);
            long seconds = Duration.between(created, Instant.now()).toSeconds();
            if (seconds < 3600) {
                return Math.max(seconds / 60, 0) + "m";
            }
            if (seconds < 86400) {
                return (seconds / 3600) + "h";
            }
            return (seconds / 86400) + "d";
        } catch (Exception e) {
            return "--";
        }
    }

    public static String stringOrDash(JsonNode node) {
        String value = node.asText("");
        return value == null || value.isBlank() ? "--" : value;
    }

    /**
     * Non-arrays, empty arrays and arrays whose mapped values are all null, blank or "--" give
     * "--"; with stringOrDash as mapper, hosts a, missing and b give "a, b".
     */
    public static String join(JsonNode array, Function<JsonNode, String> mapper) {
        if (!array.isArray() || array.isEmpty()) {
            return "--";
        }
        List<String> values = new ArrayList<>();
        array.forEach(node -> {
            String value = mapper.apply(node);
            if (value != null && !value.isBlank() && !"--".equals(value)) {
                values.add(value);
            }
        });
        return values.isEmpty() ? "--" : String.join(", ", values);
    }
}
