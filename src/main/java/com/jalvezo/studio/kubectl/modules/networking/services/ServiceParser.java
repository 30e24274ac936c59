/*
 * Turns one Service object from kubectl JSON into a ServiceRow of display strings. Most absent
 * fields become "--". Ports are flattened into one line. The external address is chosen from the
 * Service type and its load-balancer status. The age text comes from NetworkingJsonSupport.
 */
package com.jalvezo.studio.kubectl.modules.networking.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvezo.studio.kubectl.modules.networking.common.NetworkingJsonSupport;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

final class ServiceParser {

  private ServiceParser() {}

  static ServiceRow parse(JsonNode svc) {
    String namespace = svc.path("metadata").path("namespace").asText("--");
    String name = svc.path("metadata").path("name").asText("--");
    String type = svc.path("spec").path("type").asText("--");
    String clusterIp = svc.path("spec").path("clusterIP").asText("--");
    // Each port becomes "PROTOCOL port:targetPort", with protocol defaulting to TCP, and entries
    // are joined by ", ". A missing ports array yields an empty string, because iterating a
    // missing node produces nothing.
    String ports = StreamSupport.stream(svc.path("spec").path("ports").spliterator(), false)
        .map(p -> p.path("protocol").asText("TCP")
            + " "
            + p.path("port").asText() + ":" + p.path("targetPort").asText("--")
            + (p.path("nodePort").isMissingNode() || p.path("nodePort").asInt(0) == 0 ? "" : " (" + p.path("nodePort").asInt() + ")"))
        .collect(Collectors.joining(", "));
    String externalIp = "--";
    if ("ExternalName".equalsIgnoreCase(type)) {
      externalIp = NetworkingJsonSupport.stringOrDash(svc.path("spec").path("externalName"));
    }
    // Missing status parts resolve to a missing node rather than null, so the isArray checks below
    // need no null guard.
    JsonNode ingress = svc.path("status").path("loadBalancer").path("ingress");
    // A LoadBalancer with no ingress entries shows "Pending". Otherwise, for any type, a non-empty
    // ingress list replaces the earlier value, including an ExternalName target, with the first
    // entry's ip, then its hostname, then "--".
    if ("LoadBalancer".equalsIgnoreCase(type) && (!ingress.isArray() || ingress.isEmpty())) {
      externalIp = "Pending";
    } else if (ingress.isArray() && !ingress.isEmpty()) {
      externalIp = ingress.get(0).path("ip").asText(ingress.get(0).path("hostname").asText("--"));
    }
    return new ServiceRow(namespace, name, type, clusterIp, ports, externalIp, NetworkingJsonSupport.age(svc));
  }
}
