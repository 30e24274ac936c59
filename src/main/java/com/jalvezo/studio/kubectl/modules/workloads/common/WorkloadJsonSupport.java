/*
 * Static formatting helpers for workload JSON that turn creation timestamps into short relative
 * ages and fill missing values with a dash. age reads metadata.creationTimestamp and delegates to
 * relativeAge, which callers can also use directly for other timestamps.
 */
package com.jalvezo.studio.kubectl.modules.workloads.common;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;

public final class WorkloadJsonSupport {

  private WorkloadJsonSupport() {
  }

  public static String age(JsonNode node) {
    String creationTimestamp = node.path("metadata").path("creationTimestamp").asText(null);
    return relativeAge(creationTimestamp);
  }

  /**
   * Picks the largest whole unit and truncates, so 3599 seconds gives "59m" and 90000 seconds
   * gives "25h" then "1d". A blank, null or unparseable timestamp gives "--".
   */
  public static String relativeAge(String creationTimestamp) {
    if (creationTimestamp == null || creationTimestamp.isBlank()) {
      return "--";
    }
    try {
      Instant created = Instant.parse(creationTimestamp);
      Duration duration = Duration.between(created, Instant.now());
      long seconds = duration.toSeconds();
      if (seconds < 60) {
        return seconds + "s";
      }
      long minutes = seconds / 60;
      if (minutes < 60) {
        return minutes + "m";
      }
      long hours = minutes / 60;
      if (hours < 24) {
        return hours + "h";
      }
      long days = hours / 24;
      return days + "d";
    } catch (Exception ignored) {
      return "--";
    }
  }

  /**
   * Only the first container is reported. A null, non-array or empty input, or a first entry
   * without an image, gives "-".
   */
  public static String firstContainerImage(JsonNode containers) {
    if (containers == null || !containers.isArray() || containers.size() == 0) {
      return "-";
    }
    return containers.get(0).path("image").asText("-");
  }

  /**
   * Returns a single dash for null, missing or blank text, unlike relativeAge, which uses "--".
   */
  public static String stringOrDash(JsonNode node) {
    String value = node == null ? null : node.asText(null);
    return value == null || value.isBlank() ? "-" : value;
  }
}
