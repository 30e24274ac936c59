/*
 * Maps each element of "items" in JSON Service list output to a ServiceDto. Identity and cluster
 * settings come from metadata and spec. Ports and load balancer ingress entries are kept as JSON
 * text rather than being parsed further.
 */
package com.jalvezo.core.kubectl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.kubectl.dto.ServiceDto;

import java.util.ArrayList;
import java.util.List;

public class ServiceParser implements OutputParser<List<ServiceDto>> {

  private final ObjectMapper m = new ObjectMapper();

  @Override
  public List<ServiceDto> parse(String s) throws Exception {
    List<ServiceDto> out = new ArrayList<>();
    JsonNode items = m.readTree(s).path("items");
    for (JsonNode it : items) {
      String ns = it.path("metadata").path("namespace").asText("-");
      String name = it.path("metadata").path("name").asText("-");
      // A missing type is reported as "ClusterIP". A missing clusterIP becomes "-".
      String type = it.path("spec").path("type").asText("ClusterIP");
      String cluster = it.path("spec").path("clusterIP").asText("-");
      // toString serialises the whole node as compact JSON. A port list is therefore passed on as
      // bracketed JSON text.
      String ports = it.path("spec").path("ports").toString();
      String ext = it.path("status").path("loadBalancer").path("ingress").toString();
      out.add(new ServiceDto(ns, name, type, cluster, ports, ext));
    }
    return out;
  }
}
