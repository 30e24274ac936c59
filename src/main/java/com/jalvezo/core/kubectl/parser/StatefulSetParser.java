/*
 * Turns the "items" of JSON StatefulSet list output into StatefulSetDto rows. Each row holds
 * namespace, name, desired replicas from spec, ready replicas from status, the first container's
 * image and the creation time. Counts stay as text and default to "0".
 */
package com.jalvezo.core.kubectl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.kubectl.dto.StatefulSetDto;

import java.util.ArrayList;
import java.util.List;

public class StatefulSetParser implements OutputParser<List<StatefulSetDto>> {
  private final ObjectMapper m = new ObjectMapper();

  @Override
  public List<StatefulSetDto> parse(String s) throws Exception {
    List<StatefulSetDto> out = new ArrayList<>();
    JsonNode items = m.readTree(s).path("items");
    for (JsonNode it : items) {
      JsonNode md = it.path("metadata"), st = it.path("status"), sp = it.path("spec");
      String ns = md.path("namespace").asText("-");
      String name = md.path("name").asText("-");
      String replicas = sp.path("replicas").asText("0");
      // readyReplicas may be absent when no replica is ready, so it defaults to "0" rather than
      // "-".
      String ready = st.path("readyReplicas").asText("0");
      String image = "-";
      JsonNode containers = sp.path("template").path("spec").path("containers");
      // Only the first container's image is reported. Any sidecars are ignored, and an empty or
      // missing list leaves "-".
      if (containers.isArray() && containers.size() > 0)
        image = containers.get(0).path("image").asText("-");
      // Passed on as the raw timestamp text, without conversion to an age.
      String age = md.path("creationTimestamp").asText("-");
      out.add(new StatefulSetDto(ns, name, replicas, ready, image, age));
    }
    return out;
  }
}
