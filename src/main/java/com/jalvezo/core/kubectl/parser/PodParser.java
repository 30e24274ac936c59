/*
 * Produces one PodDto per element of "items" in JSON Pod list output. The phase comes from status.
 * The ready ratio and total restarts come from two separate passes over status.containerStatuses.
 * The age is measured from status.startTime. Missing text fields become "-". A missing age is
 * shown as "--", which differs from the other parsers.
 */
package com.jalvezo.core.kubectl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.kubectl.dto.PodDto;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class PodParser implements OutputParser<List<PodDto>> {

  private final ObjectMapper m = new ObjectMapper();

  @Override
  public List<PodDto> parse(String s) throws Exception {
    List<PodDto> out = new ArrayList<>();
    JsonNode root = m.readTree(s);
    for (JsonNode item : root.path("items")) {
      String ns = item.path("metadata").path("namespace").asText("-");
      String name = item.path("metadata").path("name").asText("-");
      String phase = item.path("status").path("phase").asText("-");
      String ready = readyOf(item);
      String restarts = String.valueOf(totalRestarts(item));
      // The null default means an absent startTime reaches humanAge as null and shows "--".
      String age = humanAge(item.path("status").path("startTime").asText(null));
      out.add(new PodDto(ns, name, phase, restarts, ready, age));
    }
    return out;
  }

  /**
   * Counts every listed container and those whose ready flag is true, e.g. three containers with
   * two ready give "2/3". A pod without containerStatuses gives "0/0".
   */
  private static String readyOf(JsonNode pod) {
    int ready = 0, total = 0;
    for (JsonNode c : pod.path("status").path("containerStatuses")) {
      total++;
      if (c.path("ready").asBoolean(false)) ready++;
    }
    return ready + "/" + total;
  }

  /**
   * Adds restartCount across all containers, e.g. 1 and 4 give 5. Missing or non-numeric counts
   * add 0.
   */
  private static int totalRestarts(JsonNode pod) {
    int sum = 0;
    for (JsonNode c : pod.path("status").path("containerStatuses")) {
      sum += c.path("restartCount").asInt(0);
    }
    return sum;
  }

  /** Simple “5d”, “18h”, “12m” formatter. */
  private static String humanAge(String isoTs) {
    // Both null and a timestamp Instant.parse rejects give "--". Whole units are truncated, e.g.
    // 3599 s gives "59m".
    if (isoTs == null) return "--";
    try {
      long sec = Duration.between(Instant.parse(isoTs), Instant.now()).toSeconds();
      if (sec < 3600) return sec / 60 + "m";
      if (sec < 86400) return sec / 3600 + "h";
      return sec / 86400 + "d";
    } catch (Exception e) {
      return "--";
    }
  }
}
