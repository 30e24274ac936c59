/*
 * Builds JobDto rows from the "items" of JSON Job list output. Each row holds namespace, name, a
 * succeeded/completions ratio, the time from the job's start to its completion (or to now while it
 * runs), and the time since it was created.
 * Both times use the same minute/hour/day formatter.
 */
package com.jalvezo.core.kubectl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.kubectl.dto.JobDto;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class JobParser implements OutputParser<List<JobDto>> {

  private final ObjectMapper m = new ObjectMapper();

  @Override
  public List<JobDto> parse(String s) throws Exception {
    List<JobDto> out = new ArrayList<>();
    JsonNode items = m.readTree(s).path("items");
    for (JsonNode it : items) {
      JsonNode md = it.path("metadata"), st = it.path("status");
      String namespace = md.path("namespace").asText("-");
      String name = md.path("name").asText("-");
      // For example, succeeded 2 with completions 3 gives "2/3". A job with no succeeded field and
      // no completions field shows "0/1".
      String comp = st.path("succeeded").asText("0") + "/" + st.path("completions").asText("1");
      // Measures from status.startTime to now, falling back to creationTimestamp when startTime is
      // absent. The end is status.completionTime for a completed job, otherwise the present moment.
      String end = st.hasNonNull("completionTime") ? st.path("completionTime").asText() : null;
      String dur = humanAge(st.path("startTime").asText(md.path("creationTimestamp").asText("-")), end);
      String age = humanAge(md.path("creationTimestamp").asText("-"));
      out.add(new JobDto(namespace, name, comp, dur, age));
    }
    return out;
  }

  /**
   * Gives "-" for null or unparseable input. Otherwise 90 s gives "1m", 7200 s gives "2h" and
   * 172800 s gives "2d".
   */
  private static String humanAge(String isoTs) {
    return humanAge(isoTs, null);
  }

  private static String humanAge(String isoTs, String endTs) {
    if (isoTs == null) return "-";
    try {
      Instant end = endTs == null ? Instant.now() : Instant.parse(endTs);
      long sec = Duration.between(Instant.parse(isoTs), end).toSeconds();
      if (sec < 3600) return sec / 60 + "m";
      if (sec < 86400) return sec / 3600 + "h";
      return sec / 86400 + "d";
    } catch (Exception e) {
      return "-";
    }
  }
}
