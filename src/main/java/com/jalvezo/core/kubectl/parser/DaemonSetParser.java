/*
 * Converts the "items" of JSON DaemonSet list output into DaemonSetDto rows. Each row holds
 * namespace, name, the desired, current and ready scheduling counts from status, and the creation
 * time. Counts stay as strings and default to "0" when absent.
 */
package com.jalvezo.core.kubectl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.kubectl.dto.DaemonSetDto;

import java.util.ArrayList;
import java.util.List;

public class DaemonSetParser implements OutputParser<List<DaemonSetDto>> {
  private final ObjectMapper m = new ObjectMapper();

  @Override
  public List<DaemonSetDto> parse(String s) throws Exception {
    List<DaemonSetDto> out = new ArrayList<>();
    JsonNode items = m.readTree(s).path("items");
    for (JsonNode it : items) {
      JsonNode md = it.path("metadata"), st = it.path("status");
      String ns = md.path("namespace").asText("-");
      String name = md.path("name").asText("-");
      // Numeric status values are copied as their text, e.g. 3 becomes "3", so nothing here checks
      // or converts them.
      String desired = st.path("desiredNumberScheduled").asText("0");
      String current = st.path("currentNumberScheduled").asText("0");
      String ready = st.path("numberReady").asText("0");
      // Unlike ConfigMapParser, the creation timestamp is passed through unformatted.
      String age = md.path("creationTimestamp").asText("-");
      out.add(new DaemonSetDto(ns, name, desired, current, ready, age));
    }
    return out;
  }
}
