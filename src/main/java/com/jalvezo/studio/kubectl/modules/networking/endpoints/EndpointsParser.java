/*
 * Flattens one Endpoints JSON item into an EndpointRow by walking every subset, counting ready and
 * not-ready addresses and collecting their IPs and ports into comma-separated text.
 */
package com.jalvezo.studio.kubectl.modules.networking.endpoints;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvezo.studio.kubectl.modules.networking.common.NetworkingJsonSupport;

import java.util.ArrayList;
import java.util.List;

public final class EndpointsParser {

    private EndpointsParser() {
    }

    public static EndpointRow parse(JsonNode item) {
        int ready = 0;
        int notReady = 0;
        List<String> endpointAddresses = new ArrayList<>();
        List<String> ports = new ArrayList<>();

        for (JsonNode subset : item.path("subsets")) {
            JsonNode addresses = subset.path("addresses");
            JsonNode notReadyAddresses = subset.path("notReadyAddresses");

            if (addresses.isArray()) {
                ready += addresses.size();
                addresses.forEach(address -> endpointAddresses.add(address.path("ip").asText("--")));
            }

            if (notReadyAddresses.isArray()) {
                notReady += notReadyAddresses.size();
                // Not-ready IPs are listed after the ready ones of the same subset and marked with
                // a suffix.
                notReadyAddresses.forEach(address -> endpointAddresses.add(address.path("ip").asText("--") + " (not ready)"));
            }

            JsonNode subsetPorts = subset.path("ports");
            if (subsetPorts.isArray()) {
                // A port without a protocol is shown as TCP; ports repeated in several subsets are
                // listed each time.
                subsetPorts.forEach(port -> ports.add(port.path("port").asText("--") + "/" + port.path("protocol").asText("TCP")));
            }
        }

        return new EndpointRow(
            item.path("metadata").path("namespace").asText("--"),
            item.path("metadata").path("name").asText("--"),
            Integer.toString(ready),
            Integer.toString(notReady),
            ports.isEmpty() ? "--" : String.join(", ", ports),
            endpointAddresses.isEmpty() ? "--" : String.join(", ", endpointAddresses),
            NetworkingJsonSupport.age(item)
        );
    }
}
