/*
 * Turns `kubectl get nodes` JSON into NodeRow objects, deriving each column from a node's labels,
 * conditions, spec and creation time. Missing fields fall back to placeholders such as "-", "--",
 * "worker" or "Unknown". Any exception ends the loop and returns the rows built so far.
 */
package com.jalvezo.studio.kubectl.modules.cluster.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

final class NodesParser {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static List<NodeRow> parseList(String json) {
        List<NodeRow> list = new ArrayList<>();
        try {
            JsonNode items = MAPPER.readTree(json).path("items");
            for (JsonNode n : items) {
                String name = n.path("metadata").path("name").asText("-");
                String roles = rolesOf(n.path("metadata").path("labels"));
                String version = n.path("status").path("nodeInfo").path("kubeletVersion").asText("-");
                String status = statusOf(
                        n.path("status").path("conditions"),
                        n.path("spec").path("unschedulable").asBoolean(false)
                );
                String age = ageOf(n.path("metadata").path("creationTimestamp").asText(null));
                String clusterType = detectClusterType(n);
                list.add(new NodeRow(
                        name,
                        status,
                        roles,
                        version,
                        age,
                        clusterType
                ));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    private static String rolesOf(JsonNode labels) {
        List<String> roles = new ArrayList<>();

        if (labels.has("node-role.kubernetes.io/control-plane")) {
            roles.add("control-plane");
        }
        if (labels.has("node-role.kubernetes.io/master")) {
            roles.add("master");
        }
        if (labels.has("node-role.kubernetes.io/worker")) {
            roles.add("worker");
        }
        // The older role label is consulted only when none of the three role labels exist. E.g.
        // control-plane and master labels give "control-plane, master", and no role labels at all
        // give "worker".
        if (roles.isEmpty()) {
            // legacy fallback
            String legacy = labels.path("kubernetes.io/role").asText("");
            if (!legacy.isBlank()) {
                roles.add(legacy);
            }
        }
        return roles.isEmpty() ? "worker" : String.join(", ", roles);
    }

    private static String statusOf(JsonNode conditions, boolean unschedulable) {
        for (JsonNode c : conditions) {
            // The first Ready condition decides. Status "True" gives Ready, or SchedulingDisabled
            // when spec.unschedulable is set; any other value gives NotReady, and a node with no
            // Ready condition is Unknown.
            if ("Ready".equals(c.path("type").asText())) {
                String value = c.path("status").asText("");
                if ("True".equalsIgnoreCase(value)) {
                    return unschedulable
                            ? "SchedulingDisabled"
                            : "Ready";
                }
                return "NotReady";
            }
        }
        return "Unknown";
    }

    private static String detectClusterType(JsonNode node) {
        String provider = node.path("spec").path("providerID").asText("");
        JsonNode labels = node.path("metadata").path("labels");
        // The checks run in this order, so the hostname label wins over any provider ID, and the
        // control-plane label counts only when no provider prefix matched.
        if (labels.has("k3s.io/hostname")) {
            return "k3s";
        }
        if (provider.startsWith("aws://")) {
            return "EKS";
        }
        if (provider.startsWith("gce://")) {
            return "GKE";
        }
        if (provider.startsWith("azure://")) {
            return "AKS";
        }
        if (labels.has("node-role.kubernetes.io/control-plane")) {
            return "kubeadm";
        }
        return "Unknown";
    }

    private static String ageOf(String ts) {
        if (ts == null) {
            return "--";
        }
        // Instant.parse throws on a non-ISO timestamp, and that exception ends parseList's loop
        // through its catch.
        Duration d = Duration.between(Instant.parse(ts), Instant.now());
        long days = d.toDays();
        // Whole days take precedence over hours: 30 hours gives "1d", 5 hours gives "5h", and
        // anything under an hour gives "0h".
        if (days > 0) {
            return days + "d";
        }
        return d.toHours() + "h";
    }
}
