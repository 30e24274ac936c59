/*
 * Answers node and pod metrics requests by listing objects through the dispatcher, filtered by
 * label selector and name, and building usage from cpuOf and memKiOf, which hash pod and container
 * names. A node's usage is a name-derived base plus the summed container usage of running pods
 * scheduled on it. Pods not in phase Running are left out. A request for one name returns that
 * item or a 404 status, otherwise a list object.
 */
package com.jalvezo.stubs.kube;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvezo.stubs.kube.KubeStandIn.ResPath;
import com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher;
import io.fabric8.mockwebserver.http.MockResponse;

import java.util.List;
import java.util.Map;

import static com.jalvezo.stubs.kube.KubeStandIn.JSON;
import static com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher.json;
import static com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher.status;

/**
 * {@code metrics.k8s.io/v1beta1} of the Kubernetes API stand-in (see {@link KubeStandIn}), as
 * metrics-server serves it, for {@code kubectl top}: each running pod's containers use a steady
 * amount of CPU and memory drawn from their names; a node uses its pods' sum plus its own share.
 */
final class Metrics {

    private Metrics() {
    }

    static MockResponse handle(StandInDispatcher d, ResPath rp, Map<String, String> query) {
        String labels = query.getOrDefault("labelSelector", "");
        String lq = labels.isBlank() ? "" : "?labelSelector=" + java.net.URLEncoder.encode(labels, java.nio.charset.StandardCharsets.UTF_8);
        if (rp.resource.equals("nodes")) {
            List<JsonNode> nodes = d.listObjects("/api/v1/nodes" + lq);
            List<JsonNode> pods = d.listObjects("/api/v1/pods");
            ArrayNode items = JSON.createArrayNode();
            for (JsonNode node : nodes) {
                String name = node.path("metadata").path("name").asText();
                if (rp.name != null && !rp.name.equals(name)) {
                    continue;
                }
                long cpu = 180 + Math.floorMod(name.hashCode(), 60);
                long mem = 900L * 1024 + Math.floorMod(name.hashCode(), 200) * 1024L;
                for (JsonNode pod : pods) {
                    if (pod.path("spec").path("nodeName").asText().equals(name) && running(pod)) {
                        for (JsonNode c : pod.path("spec").path("containers")) {
                            cpu += cpuOf(pod, c);
                            mem += memKiOf(pod, c);
                        }
                    }
                }
                ObjectNode m = item("NodeMetrics", node);
                m.putObject("usage").put("cpu", cpu * 1_000_000 + "n").put("memory", mem + "Ki");
                items.add(m);
            }
            if (rp.name != null) {
                return items.isEmpty() ? status(404, "NotFound", "nodemetrics.metrics.k8s.io \"" + rp.name + "\" not found", "nodes", rp.name) : json(200, items.get(0));
            }
            return json(200, list("NodeMetricsList", items));
        }
        // pods
        List<JsonNode> pods = d.listObjects((rp.namespace == null ? "/api/v1/pods" : "/api/v1/namespaces/" + rp.namespace + "/pods") + lq);
        ArrayNode items = JSON.createArrayNode();
        for (JsonNode pod : pods) {
            if (rp.name != null && !rp.name.equals(pod.path("metadata").path("name").asText())) {
                continue;
            }
            if (!running(pod)) {
                continue;
            }
            ObjectNode m = item("PodMetrics", pod);
            ArrayNode containers = m.putArray("containers");
            for (JsonNode c : pod.path("spec").path("containers")) {
                ObjectNode cm = containers.addObject();
                cm.put("name", c.path("name").asText());
                cm.putObject("usage").put("cpu", cpuOf(pod, c) * 1_000_000 + "n").put("memory", memKiOf(pod, c) + "Ki");
            }
            items.add(m);
        }
        if (rp.name != null) {
            return items.isEmpty() ? status(404, "NotFound", "podmetrics.metrics.k8s.io \"" + rp.namespace + "/" + rp.name + "\" not found", "pods", rp.name) : json(200, items.get(0));
        }
        return json(200, list("PodMetricsList", items));
    }

    private static boolean running(JsonNode pod) {
        return "Running".equals(pod.path("status").path("phase").asText("Running"));
    }

    static long cpuOf(JsonNode pod, JsonNode container) {
        return 1 + Math.floorMod((pod.path("metadata").path("name").asText() + "/" + container.path("name").asText()).hashCode(), 40);
    }

    static long memKiOf(JsonNode pod, JsonNode container) {
        return (8 + Math.floorMod((container.path("name").asText() + "/" + pod.path("metadata").path("name").asText()).hashCode(), 120)) * 1024L;
    }

    private static ObjectNode item(String kind, JsonNode of) {
        ObjectNode m = JSON.createObjectNode();
        m.put("kind", kind).put("apiVersion", "metrics.k8s.io/v1beta1");
        ObjectNode meta = m.putObject("metadata");
        meta.put("name", of.path("metadata").path("name").asText());
        if (of.path("metadata").has("namespace")) {
            meta.put("namespace", of.path("metadata").path("namespace").asText());
        }
        meta.put("creationTimestamp", Controllers.now());
        if (of.path("metadata").has("labels")) {
            meta.set("labels", of.path("metadata").get("labels").deepCopy());
        }
        m.put("timestamp", Controllers.now()).put("window", "30s");
        return m;
    }

    private static ObjectNode list(String kind, ArrayNode items) {
        ObjectNode l = JSON.createObjectNode();
        l.put("kind", kind).put("apiVersion", "metrics.k8s.io/v1beta1");
        l.putObject("metadata");
        l.set("items", items);
        return l;
    }
}
