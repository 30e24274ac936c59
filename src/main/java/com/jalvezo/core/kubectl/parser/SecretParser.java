/*
 * Creates one SecretDto per element of "items" in JSON Secret list output. Each row holds
 * namespace, name, the type field and the number of data entries. Only key counts are kept, and
 * secret values are never read.
 */
package com.jalvezo.core.kubectl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.kubectl.dto.SecretDto;

import java.util.ArrayList;
import java.util.List;

public class SecretParser implements OutputParser<List<SecretDto>> {

  private final ObjectMapper m = new ObjectMapper();

  @Override
  public List<SecretDto> parse(String s) throws Exception {
    List<SecretDto> out = new ArrayList<>();
    JsonNode items = m.readTree(s).path("items");
    for (JsonNode it : items) {
      JsonNode md = it.path("metadata");
      String ns = md.path("namespace").asText("-");
      String name = md.path("name").asText("-");
      String type = it.path("type").asText("-");
      // An absent data field gives 0. A present field counts its keys, or its elements if it is an
      // array.
      int size = it.has("data") ? it.path("data").size() : 0;
      out.add(new SecretDto(ns, name, type, size));
    }
    return out;
  }
}
