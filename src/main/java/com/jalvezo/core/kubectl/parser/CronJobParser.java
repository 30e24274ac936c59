/*
 * Maps each element of the "items" array in JSON CronJob list output to a CronJobDto. Identity
 * comes from metadata, the schedule and suspend flag from spec, and run state from status. Every
 * field falls back to "-", "No" or "0" when absent.
 */
package com.jalvezo.core.kubectl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.kubectl.dto.CronJobDto;

import java.util.ArrayList;
import java.util.List;

public class CronJobParser implements OutputParser<List<CronJobDto>> {

  private final ObjectMapper m = new ObjectMapper();

  @Override
  public List<CronJobDto> parse(String s) throws Exception {
    List<CronJobDto> out = new ArrayList<>();
    JsonNode items = m.readTree(s).path("items");
    for (JsonNode it : items) {
      JsonNode md = it.path("metadata"), sp = it.path("spec"), st = it.path("status");
      String namespace = md.path("namespace").asText("-");
      String name = md.path("name").asText("-");
      String schedule = sp.path("schedule").asText("-");
      // A suspend field that is absent or not a boolean counts as not suspended.
      String susp = sp.path("suspend").asBoolean(false) ? "Yes" : "No";
      // Reports how many entries status.active holds, e.g. two running jobs give "2". It falls
      // back to "0" when the field is not an array.
      String active = st.path("active").isArray() ? String.valueOf(st.path("active").size()) : "0";
      // Kept as the raw timestamp text, without the age formatting other parsers apply.
      String last = st.path("lastScheduleTime").asText("-");
      out.add(new CronJobDto(namespace, name, schedule, susp, active, last));
    }
    return out;
  }
}
