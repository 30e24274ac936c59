package com.jalvezo.stubs.kube;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvezo.stubs.kube.KubeStandIn.Res;
import com.jalvezo.stubs.kube.KubeStandIn.ResPath;
import com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher;
import io.fabric8.mockwebserver.http.MockResponse;
import io.fabric8.mockwebserver.http.RecordedRequest;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.jalvezo.stubs.kube.KubeStandIn.JSON;
import static com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher.json;
import static com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher.notFound;
import static com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher.parse;
import static com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher.status;

/**
 * Subresources of the Kubernetes API stand-in (see {@link KubeStandIn}): {@code scale},
 * {@code status}, pod {@code log}, pod {@code eviction}, service account {@code token}, namespace
 * {@code finalize}; exec, attach, port-forward and proxy reach a kubelet or a pod, and are refused.
 */
final class Subresources {

    /** A pod annotation whose text the pod's log returns, one line per line. */
    static final String LOG_ANNOTATION = "stubs.jalvezo.com/log";

    private Subresources() {
    }

    static MockResponse handle(StandInDispatcher d, RecordedRequest request, ResPath rp, Res res, Map<String, String> query) {
        String sub = rp.subresource;
        if (!List.of(res.subresources().split(",")).contains(sub)) {
            return status(404, "NotFound", "the server could not find the requested resource");
        }
        String method = request.getMethod();
        JsonNode obj = d.getObject(rp.mainPath());
        if (obj == null) {
            return notFound(res, rp.name);
        }
        switch (sub) {
            case "scale" -> {
                return scale(d, request, rp, res, obj);
            }
            case "status" -> {
                switch (method) {
                    case "GET" -> {
                        return json(200, obj);
                    }
                    case "PUT" -> {
                        JsonNode in = parse(request.getUtf8Body());
                        ObjectNode o = (ObjectNode) obj.deepCopy();
                        // The body's metadata.resourceVersion is never compared here, so a stale
                        // status update is stored; a real server answers 409 Conflict.
                        if (in != null && in.has("status")) {
                            o.set("status", in.get("status").deepCopy());
                        }
                        d.put(rp.mainPath(), o);
                        return json(200, d.getObject(rp.mainPath()));
                    }
                    case "PATCH" -> {
                        JsonNode patched = Patches.apply(obj, request.getUtf8Body(), StandInDispatcher.contentType(request));
                        if (patched == null) {
                            return status(400, "BadRequest", "the patch could not be read");
                        }
                        ObjectNode o = (ObjectNode) obj.deepCopy();
                        o.set("status", patched.path("status").deepCopy());
                        d.put(rp.mainPath(), o);
                        return json(200, d.getObject(rp.mainPath()));
                    }
                    default -> {
                        return methodNotAllowed();
                    }
                }
            }
            case "log" -> {
                return method.equals("GET") ? log(obj, query) : methodNotAllowed();
            }
            case "eviction" -> {
                if (!method.equals("POST")) {
                    return methodNotAllowed();
                }
                // The pod is removed at once, with no check of PodDisruptionBudgets and no grace
                // period from the body, where a real server may refuse with 429 and deletes
                // gracefully.
                d.delete(rp.mainPath());
                Controllers.afterDelete(d, res, obj);
                Controllers.event(d, obj, "Normal", "Killing", "Stopping container (evicted)", "kubelet");
                return status(201, "", "");
            }
            case "token" -> {
                ObjectNode tr = JSON.createObjectNode();
                tr.put("apiVersion", "authentication.k8s.io/v1").put("kind", "TokenRequest");
                tr.putObject("metadata").put("name", rp.name).put("namespace", rp.namespace);
                JsonNode in = parse(request.getUtf8Body());
                tr.set("spec", in == null ? JSON.createObjectNode() : in.path("spec").deepCopy());
                // The token is plain text rather than a signed JWT, and it always expires in one
                // hour, ignoring spec.expirationSeconds, which a real server honours.
                tr.putObject("status").put("token", "stub-token-" + rp.namespace + "-" + rp.name)
                        .put("expirationTimestamp", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
                return json(201, tr);
            }
            case "finalize" -> {
                // The stored namespace is returned unchanged for any method, while a real PUT to
                // finalize replaces spec.finalizers with the body's.
                return json(200, obj);
            }
            case "binding" -> {
                // No pod gets spec.nodeName here; a real binding assigns the pod to the named
                // node.
                return status(201, "", "");
            }
            default -> {
                // A real server upgrades these requests to a stream to a kubelet; here they end in
                // 400.
                return status(400, "BadRequest", "the Kubernetes API stand-in has no kubelet: " + sub + " to "
                        + res.name() + " \"" + rp.name + "\" is not served");
            }
        }
    }

    private static MockResponse methodNotAllowed() {
        return status(405, "MethodNotAllowed", "the server does not allow this method on the requested resource");
    }

    // ---------------------------------------------------------------------- scale

    private static MockResponse scale(StandInDispatcher d, RecordedRequest request, ResPath rp, Res res, JsonNode obj) {
        ObjectNode scale = scaleOf(obj);
        switch (request.getMethod()) {
            case "GET" -> {
                return json(200, scale);
            }
            case "PUT", "PATCH" -> {
                JsonNode target;
                if (request.getMethod().equals("PUT")) {
                    target = parse(request.getUtf8Body());
                } else {
                    target = Patches.apply(scale, request.getUtf8Body(), StandInDispatcher.contentType(request));
                }
                if (target == null || !target.path("spec").path("replicas").canConvertToInt()) {
                    return status(400, "BadRequest", "the scale request carries no spec.replicas");
                }
                String rv = target.path("metadata").path("resourceVersion").asText("");
                if (!rv.isEmpty() && !rv.equals(obj.path("metadata").path("resourceVersion").asText())) {
                    return status(409, "Conflict", "Operation cannot be fulfilled on " + res.name() + " \"" + rp.name
                            + "\": the object has been modified; please apply your changes to the latest version and try again");
                }
                int replicas = target.path("spec").path("replicas").asInt();
                if (replicas < 0) {
                    return status(422, "Invalid", "Scale.autoscaling \"" + rp.name + "\" is invalid: spec.replicas: Invalid value: " + replicas + ": must be greater than or equal to 0");
                }
                ObjectNode patch = JSON.createObjectNode();
                patch.putObject("spec").put("replicas", replicas);
                MockResponse r = d.patchMain(rp.mainPath(), patch.toString(), "application/merge-patch+json", res);
                if (r.code() / 100 != 2) {
                    return r;
                }
                return json(200, scaleOf(d.getObject(rp.mainPath())));
            }
            default -> {
                return methodNotAllowed();
            }
        }
    }

    static ObjectNode scaleOf(JsonNode obj) {
        ObjectNode s = JSON.createObjectNode();
        s.put("kind", "Scale").put("apiVersion", "autoscaling/v1");
        ObjectNode m = s.putObject("metadata");
        JsonNode om = obj.path("metadata");
        m.put("name", om.path("name").asText());
        if (om.has("namespace")) {
            m.put("namespace", om.path("namespace").asText());
        }
        m.put("uid", om.path("uid").asText()).put("resourceVersion", om.path("resourceVersion").asText())
                .put("creationTimestamp", om.path("creationTimestamp").asText());
        int replicas = obj.path("spec").path("replicas").asInt(1);
        s.putObject("spec").put("replicas", replicas);
        ObjectNode st = s.putObject("status");
        st.put("replicas", obj.path("status").path("replicas").asInt(replicas));
        JsonNode ml = obj.path("spec").path("selector").path("matchLabels");
        if (!ml.isObject()) {
            ml = obj.path("spec").path("selector");
        }
        List<String> parts = new ArrayList<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = ml.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getValue().isValueNode()) {
                parts.add(e.getKey() + "=" + e.getValue().asText());
            }
        }
        st.put("selector", String.join(",", parts));
        return s;
    }

    // ---------------------------------------------------------------------- logs

    private static MockResponse log(JsonNode pod, Map<String, String> query) {
        String podName = pod.path("metadata").path("name").asText();
        String ns = pod.path("metadata").path("namespace").asText();
        List<String> containers = new ArrayList<>();
        pod.path("spec").path("containers").forEach(c -> containers.add(c.path("name").asText()));
        pod.path("spec").path("initContainers").forEach(c -> containers.add(c.path("name").asText()));
        String container = query.getOrDefault("container", "");
        if (container.isEmpty()) {
            if (containers.size() > 1) {
                return status(400, "BadRequest", "a container name must be specified for pod " + podName + ", choose one of: " + containers);
            }
            container = containers.isEmpty() ? "" : containers.get(0);
        } else if (!containers.contains(container)) {
            return status(400, "BadRequest", "container " + container + " is not valid for pod " + podName);
        }
        if ("true".equals(query.get("previous"))) {
            // A real server returns the last terminated instance's log if the container has
            // restarted.
            return status(400, "BadRequest", "previous terminated container \"" + container + "\" in pod \"" + podName + "\" not found");
        }
        String image = "";
        for (JsonNode c : pod.path("spec").path("containers")) {
            if (c.path("name").asText().equals(container)) {
                image = c.path("image").asText();
            }
        }
        Instant start = Instant.parse(pod.path("metadata").path("creationTimestamp").asText(Controllers.now()));
        List<String> lines = new ArrayList<>();
        JsonNode custom = pod.path("metadata").path("annotations").path(LOG_ANNOTATION);
        if (custom.isTextual()) {
            for (String l : custom.asText().split("\n", -1)) {
                lines.add(l);
            }
            if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
                lines.remove(lines.size() - 1);
            }
        } else {
            lines.add("stand-in log of pod " + ns + "/" + podName + ", container " + container + " (image " + image + ")");
            lines.add("container " + container + " started");
        }
        String tail = query.get("tailLines");
        if (tail != null) {
            try {
                int n = Integer.parseInt(tail);
                if (n >= 0 && n < lines.size()) {
                    lines = new ArrayList<>(lines.subList(lines.size() - n, lines.size()));
                }
            } catch (NumberFormatException ignored) {
                // whole log
            }
        }
        boolean timestamps = "true".equals(query.get("timestamps"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (timestamps) {
                // Times are the pod's creation time plus one second per line, not when each line
                // was written.
                sb.append(start.plusSeconds(i).toString().replace("Z", ".000000000Z")).append(' ');
            }
            sb.append(lines.get(i)).append('\n');
        }
        String limit = query.get("limitBytes");
        String body = sb.toString();
        if (limit != null) {
            try {
                int n = Integer.parseInt(limit);
                // The cut counts Java characters, not UTF-8 bytes as a real server's limitBytes
                // does, so non-ASCII logs come back longer than the limit.
                if (n >= 0 && n < body.length()) {
                    body = body.substring(0, n);
                }
            } catch (NumberFormatException ignored) {
                // whole log
            }
        }
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain").setBody(body);
    }
}
