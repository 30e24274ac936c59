/*
 * Builds an IngressRow from one Ingress JSON item, taking hosts from spec.rules, the address from
 * status.loadBalancer.ingress, the class from spec.ingressClassName or the
 * kubernetes.io/ingress.class annotation, and a Yes/No TLS flag from spec.tls.
 */
package com.jalvezo.studio.kubectl.modules.networking.ingress;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvezo.studio.kubectl.modules.networking.common.NetworkingJsonSupport;

public final class IngressParser {

    private IngressParser() {
    }

    public static IngressRow parse(JsonNode item) {
        String namespace = item.path("metadata").path("namespace").asText("--");
        String name = item.path("metadata").path("name").asText("--");
        String hosts = NetworkingJsonSupport.join(item.path("spec").path("rules"), rule -> NetworkingJsonSupport.stringOrDash(rule.path("host")));

        String address = NetworkingJsonSupport.join(item.path("status").path("loadBalancer").path("ingress"), node -> {
            // An IP is preferred over a hostname for each load balancer entry; entries with
            // neither drop out of the joined list.
            String ip = node.path("ip").asText("").trim();
            if (!ip.isEmpty()) {
                return ip;
            }
            return node.path("hostname").asText("").trim();
        });

        String ingressClass = item.path("spec").path("ingressClassName").asText("").trim();
        if (ingressClass.isEmpty()) {
            // Falls back to "--" when neither the class name field nor the annotation is present.
            ingressClass = item.path("metadata").path("annotations").path("kubernetes.io/ingress.class").asText("--");
        }

        String tls = item.path("spec").path("tls").isArray() && !item.path("spec").path("tls").isEmpty() ? "Yes" : "No";
        // Hosts but no load balancer address shows "Pending"; an Ingress with no hosts and no
        // address keeps "--".
        if ("--".equals(address) && !"--".equals(hosts)) {
            address = "Pending";
        }

        return new IngressRow(
            namespace,
            name,
            hosts,
            address,
            ingressClass,
            tls,
            NetworkingJsonSupport.age(item)
        );
    }
}
