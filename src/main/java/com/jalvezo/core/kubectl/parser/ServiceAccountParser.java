/*
 * Builds ServiceAccountDto rows from the "items" of JSON ServiceAccount list output. Each row
 * holds namespace, name and the number of entries in the secrets field. Missing names become "-".
 */
package com.jalvezo.core.kubectl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.kubectl.dto.ServiceAccountDto;

import java.util.ArrayList;
import java.util.List;

public class ServiceAccountParser implements OutputParser<List<ServiceAccountDto>> {
  private final ObjectMapper m = new ObjectMapper();

  @Override
  public List<ServiceAccountDto> parse(String s) throws Exception {
    List<ServiceAccountDto> out = new ArrayList<>();
    JsonNode root = m.readTree(s);
    for (JsonNode it : root.path("items")) {
      JsonNode md = it.path("metadata");
      String ns = md.path("namespace").asText("-");
      String name = md.path("name").asText("-");
      // The count reflects only the size of the secrets field. A missing field counts as zero.
      int count = it.has("secrets") ? it.path("secrets").size() : 0;
      out.add(new ServiceAccountDto(ns, name, count));
    }
    return out;
  }
}
