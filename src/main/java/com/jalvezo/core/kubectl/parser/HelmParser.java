/*
 * Reads JSON whose root is itself an array of release objects, with no "items" wrapper. It
 * produces one HelmReleaseDto per element, taking name, namespace, revision, updated, status and
 * chart as text. Each field defaults to "-".
 */
package com.jalvezo.core.kubectl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.kubectl.dto.HelmReleaseDto;

import java.util.ArrayList;
import java.util.List;

public class HelmParser implements OutputParser<List<HelmReleaseDto>> {

  private final ObjectMapper m = new ObjectMapper();

  @Override
  public List<HelmReleaseDto> parse(String s) throws Exception {
    List<HelmReleaseDto> out = new ArrayList<>();
    JsonNode root = m.readTree(s);
    // Iterates the root node directly, so an empty array gives an empty list.
    for (JsonNode it : root) {
      out.add(
          new HelmReleaseDto(
              it.path("name").asText("-"),
              it.path("namespace").asText("-"),
              it.path("revision").asText("-"),
              it.path("updated").asText("-"),
              it.path("status").asText("-"),
              it.path("chart").asText("-")));
    }
    return out;
  }
}
