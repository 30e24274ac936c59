/*
 * Builds one ConfigMapDto per element of the top-level "items" array in JSON list output. Each
 * entry takes namespace and name from metadata, counts the keys under data, and turns
 * creationTimestamp into a short age. Missing text fields become "-". A missing "items" node
 * yields no elements, so the result is an empty list rather than an error.
 */
package com.jalvezo.core.kubectl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.kubectl.dto.ConfigMapDto;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class ConfigMapParser implements OutputParser<List<ConfigMapDto>> {

  private final ObjectMapper m = new ObjectMapper();

  @Override
  public List<ConfigMapDto> parse(String s) throws Exception {
    List<ConfigMapDto> out = new ArrayList<>();
    JsonNode items = m.readTree(s).path("items");
    for (JsonNode it : items) {
      JsonNode md = it.path("metadata");
      JsonNode data = it.path("data");
      String namespace = md.path("namespace").asText("-");
      String name = md.path("name").asText("-");
      // A data field that is absent, null or not an object counts as zero entries. Only the number
      // of keys is kept, never the values.
      int size = data.isObject() ? data.size() : 0;
      String age = humanAge(md.path("creationTimestamp").asText("-"));
      out.add(new ConfigMapDto(namespace, name, size, age));
    }
    return out;
  }

  /**
   * Divides elapsed seconds down to one unit, e.g. 5400 s gives "1h" and 200000 s gives "2d". The
   * caller's "-" default fails Instant.parse, so a missing timestamp also ends in "-".
   */
  private static String humanAge(String isoTs) {
    if (isoTs == null) return "-";
    try {
      long sec = Duration.between(Instant.parse(isoTs), Instant.now()).toSeconds();
      if (sec < 3600) return sec / 60 + "m";
      if (sec < 86400) return sec / 3600 + "h";
      return sec / 86400 + "d";
    } catch (Exception e) {
      return "-";
    }
  }
}
