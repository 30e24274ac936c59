/*
 * Static helpers that turn docker CLI text output into Jackson trees and display strings, using a
 * mapper supplied by the caller.
 */
package com.jalvezo.studio.docker.modules.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public final class DockerJsonSupport {

    private DockerJsonSupport() {
    }

    /**
     * Splits on any line break, since \R matches \n, \r\n and \r, and parses each nonblank line on
     * its own. Invalid lines are dropped, so the result can be shorter than the line count. Null
     * or blank input gives an empty list.
     */
    public static List<JsonNode> jsonLines(String raw, ObjectMapper mapper) {
        List<JsonNode> nodes = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return nodes;
        }
        for (String line : raw.split("\\R")) {
            if (line == null || line.isBlank()) {
                continue;
            }
            try {
                nodes.add(mapper.readTree(line));
            } catch (Exception ignored) {
                // Skip lines that are not valid JSON.
            }
        }
        return nodes;
    }

    /**
     * Returns "" for null or blank input and the raw text unchanged when it does not parse.
     */
    public static String prettyJson(String raw, ObjectMapper mapper) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        try {
            JsonNode json = mapper.readTree(raw);
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
        } catch (Exception ignored) {
            return raw;
        }
    }

    /**
     * Missing ids show as "--"; a longer id is cut to its first 12 characters.
     */
    public static String shortId(String id) {
        if (id == null || id.isBlank()) {
            return "--";
        }
        return id.length() <= 12 ? id : id.substring(0, 12);
    }

    public static String text(JsonNode node, String fieldName, String fallback) {
        // path() yields a missing node instead of null, so an absent field reads as "" and falls
        // back just like a blank one. The node itself must not be null.
        String value = node.path(fieldName).asText("");
        return (value == null || value.isBlank()) ? fallback : value;
    }
}
