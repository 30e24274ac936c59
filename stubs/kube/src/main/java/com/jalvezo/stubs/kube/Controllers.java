package com.jalvezo.stubs.kube;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvezo.stubs.kube.KubeStandIn.Res;
import com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.jalvezo.stubs.kube.KubeStandIn.JSON;
import static com.jalvezo.stubs.kube.KubeStandIn.NODE_NAME;

/**
 * What the cluster's controllers, scheduler and kubelet would do to an object after it is written,
 * just enough for the program's screens (part of the Kubernetes API stand-in, see
 * {@link KubeStandIn}): defaults, a ready status, ReplicaSets per Deployment revision, Endpoints
 * for Services, and events for new pods and rollouts. No pods are made for workloads.
 */
final class Controllers {

    private Controllers() {
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** Fills in what a controller would; changes {@code obj} in place. */
    static void reconcile(StandInDispatcher d, Res res, ObjectNode obj, JsonNode before) {
        ObjectNode meta = obj.with("metadata");
        if (!meta.has("creationTimestamp") || meta.get("creationTimestamp").isNull()) {
            meta.put("creationTimestamp", now());
        }
        if (!meta.has("uid")) {
            meta.put("uid", java.util.UUID.randomUUID().toString());
        }
        if (!meta.has("generation") && !res.kind().equals("Namespace")) {
            meta.put("generation", 1);
        }
        if (before != null && before.path("spec") != null && !before.path("spec").equals(obj.path("spec"))
                && meta.path("generation").asLong(0) <= before.path("metadata").path("generation").asLong(0)) {
            meta.put("generation", before.path("metadata").path("generation").asLong(1) + 1);
        }
        Defaults.apply(d, res, obj);
        long generation = meta.path("generation").asLong(1);
        String ns = meta.path("namespace").asText(null);
        switch (res.kind()) {
            case "Namespace" -> {
                obj.with("status").put("phase", "Active");
                meta.with("labels").put("kubernetes.io/metadata.name", meta.path("name").asText());
            }
            case "Pod" -> pod(d, obj, before);
            case "Deployment" -> deployment(d, obj, before, generation);
            case "ReplicaSet", "ReplicationController" -> {
                int replicas = obj.path("spec").path("replicas").asInt(1);
                ObjectNode st = obj.with("status");
                st.put("replicas", replicas).put("fullyLabeledReplicas", replicas).put("readyReplicas", replicas)
                        .put("availableReplicas", replicas).put("observedGeneration", generation);
            }
            case "StatefulSet" -> {
                int replicas = obj.path("spec").path("replicas").asInt(1);
                String rev = meta.path("name").asText() + "-" + hash(obj.path("spec").path("template")).substring(0, 10);
                ObjectNode st = obj.with("status");
                st.put("observedGeneration", generation).put("replicas", replicas).put("readyReplicas", replicas)
                        .put("currentReplicas", replicas).put("updatedReplicas", replicas).put("availableReplicas", replicas)
                        .put("currentRevision", rev).put("updateRevision", rev).put("collisionCount", 0);
            }
            case "DaemonSet" -> {
                int nodes = d.listObjects("/api/v1/nodes").size();
                ObjectNode st = obj.with("status");
                st.put("observedGeneration", generation).put("desiredNumberScheduled", nodes).put("currentNumberScheduled", nodes)
                        .put("numberReady", nodes).put("numberAvailable", nodes).put("updatedNumberScheduled", nodes)
                        .put("numberMisscheduled", 0);
            }
            case "Job" -> {
                ObjectNode st = obj.with("status");
                if (!st.has("startTime")) {
                    int completions = obj.path("spec").path("completions").asInt(1);
                    String created = meta.path("creationTimestamp").asText(now());
                    st.put("startTime", created).put("completionTime", created).put("succeeded", completions)
                            .put("ready", 0).put("uncountedTerminatedPods", (String) null);
                    st.remove("uncountedTerminatedPods");
                    ArrayNode conds = st.putArray("conditions");
                    conds.addObject().put("type", "SuccessCriteriaMet").put("status", "True").put("lastProbeTime", created).put("lastTransitionTime", created);
                    conds.addObject().put("type", "Complete").put("status", "True").put("lastProbeTime", created).put("lastTransitionTime", created);
                }
            }
            case "CronJob" -> {
                obj.with("status");
            }
            case "PersistentVolumeClaim" -> {
                ObjectNode spec = obj.with("spec");
                if (!spec.has("volumeName")) {
                    spec.put("volumeName", "pvc-" + meta.path("uid").asText());
                }
                ObjectNode st = obj.with("status");
                st.put("phase", "Bound");
                if (spec.has("accessModes")) {
                    st.set("accessModes", spec.get("accessModes").deepCopy());
                }
                JsonNode storage = spec.path("resources").path("requests").path("storage");
                if (!storage.isMissingNode()) {
                    st.with("capacity").put("storage", storage.asText());
                }
            }
            case "PersistentVolume" -> {
                obj.with("status").put("phase", obj.path("spec").has("claimRef") ? "Bound" : "Available");
            }
            case "Service" -> {
                if ("LoadBalancer".equals(obj.path("spec").path("type").asText())) {
                    ObjectNode lb = obj.with("status").with("loadBalancer");
                    if (!lb.has("ingress")) {
                        lb.putArray("ingress").addObject().put("ip", "127.0.0.1").put("ipMode", "VIP");
                    }
                } else {
                    obj.with("status").with("loadBalancer");
                }
            }
            case "HorizontalPodAutoscaler" -> {
                ObjectNode st = obj.with("status");
                int min = obj.path("spec").path("minReplicas").asInt(1);
                st.put("currentReplicas", min).put("desiredReplicas", min);
            }
            default -> {
            }
        }
    }

    /** After a write has been stored: objects that other objects derive from. */
    static void afterStored(StandInDispatcher d, Res res, JsonNode obj, JsonNode before) {
        String ns = obj.path("metadata").path("namespace").asText(null);
        switch (res.kind()) {
            case "Pod" -> {
                if (before == null) {
                    podEvents(d, obj);
                }
                syncEndpoints(d, ns);
            }
            case "Service" -> syncEndpoints(d, ns);
            default -> {
            }
        }
    }

    static void afterDelete(StandInDispatcher d, Res res, JsonNode obj) {
        String ns = obj.path("metadata").path("namespace").asText(null);
        String uid = obj.path("metadata").path("uid").asText("");
        switch (res.kind()) {
            case "Namespace" -> {
                String name = obj.path("metadata").path("name").asText();
                for (Res r : KubeStandIn.BUILTIN) {
                    if (!r.namespaced() || !r.verbs().contains("delete")) {
                        continue;
                    }
                    String coll = r.prefix() + "/namespaces/" + name + "/" + r.name();
                    for (JsonNode item : d.listObjects(coll)) {
                        d.delete(coll + "/" + item.path("metadata").path("name").asText());
                    }
                }
            }
            case "Pod" -> syncEndpoints(d, ns);
            case "Service" -> d.delete("/api/v1/namespaces/" + ns + "/endpoints/" + obj.path("metadata").path("name").asText());
            case "Deployment" -> {
                String coll = "/apis/apps/v1/namespaces/" + ns + "/replicasets";
                for (JsonNode rs : d.listObjects(coll)) {
                    if (ownedBy(rs, uid)) {
                        d.delete(coll + "/" + rs.path("metadata").path("name").asText());
                    }
                }
            }
            default -> {
            }
        }
    }

    // ---------------------------------------------------------------------- pods

    private static void pod(StandInDispatcher d, ObjectNode pod, JsonNode before) {
        ObjectNode meta = pod.with("metadata");
        ObjectNode spec = pod.with("spec");
        ObjectNode st = pod.with("status");
        String created = meta.path("creationTimestamp").asText(now());
        String phase = st.path("phase").asText("");
        if (phase.isEmpty()) {
            phase = "Running";
            st.put("phase", phase);
        }
        boolean running = phase.equals("Running");
        boolean ready = running && !meta.path("annotations").has("stubs.jalvezo.com/not-ready");
        if (!st.has("podIP")) {
            int n = Math.floorMod(meta.path("uid").asText().hashCode(), 250) + 2;
            st.put("podIP", "10.244.0." + n);
            st.putArray("podIPs").addObject().put("ip", "10.244.0." + n);
        }
        st.put("hostIP", "127.0.0.1");
        st.putArray("hostIPs").addObject().put("ip", "127.0.0.1");
        if (!st.has("startTime")) {
            st.put("startTime", created);
        }
        if (!st.has("qosClass")) {
            st.put("qosClass", qos(spec));
        }
        ArrayNode conds = st.putArray("conditions");
        for (String type : List.of("PodReadyToStartContainers", "Initialized", "Ready", "ContainersReady", "PodScheduled")) {
            boolean ok = type.equals("PodScheduled") || type.equals("Initialized") || (type.equals("PodReadyToStartContainers") ? running : ready);
            conds.addObject().put("type", type).put("status", ok ? "True" : "False").putNull("lastProbeTime").put("lastTransitionTime", created);
        }
        JsonNode previous = before == null ? null : before.path("status").path("containerStatuses");
        ArrayNode statuses = st.putArray("containerStatuses");
        for (JsonNode c : spec.path("containers")) {
            String name = c.path("name").asText();
            int restarts = 0;
            if (previous != null) {
                for (JsonNode p : previous) {
                    if (p.path("name").asText().equals(name)) {
                        restarts = p.path("restartCount").asInt(0);
                    }
                }
            }
            String image = c.path("image").asText("");
            ObjectNode cs = statuses.addObject();
            cs.put("name", name).put("image", image)
                    .put("imageID", imageRef(image) + "@sha256:" + hash(JSON.getNodeFactory().textNode(image)) + hash(JSON.getNodeFactory().textNode(image + "#")))
                    .put("containerID", "containerd://" + hash(JSON.getNodeFactory().textNode(meta.path("uid").asText() + name)) + hash(JSON.getNodeFactory().textNode(name)))
                    .put("ready", ready).put("started", running).put("restartCount", restarts);
            ObjectNode state = cs.putObject("state");
            switch (phase) {
                case "Running" -> state.putObject("running").put("startedAt", created);
                case "Succeeded" -> state.putObject("terminated").put("exitCode", 0).put("reason", "Completed").put("startedAt", created).put("finishedAt", created);
                case "Failed" -> state.putObject("terminated").put("exitCode", 1).put("reason", "Error").put("startedAt", created).put("finishedAt", created);
                default -> state.putObject("waiting").put("reason", "ContainerCreating");
            }
            cs.putObject("lastState");
        }
    }

    private static String qos(JsonNode spec) {
        boolean any = false;
        boolean guaranteed = true;
        for (JsonNode c : spec.path("containers")) {
            JsonNode r = c.path("resources");
            if (r.path("requests").size() > 0 || r.path("limits").size() > 0) {
                any = true;
            }
            if (r.path("limits").path("cpu").isMissingNode() || r.path("limits").path("memory").isMissingNode()) {
                guaranteed = false;
            }
        }
        return !any ? "BestEffort" : guaranteed ? "Guaranteed" : "Burstable";
    }

    static String imageRef(String image) {
        String img = image;
        int at = img.indexOf('@');
        if (at >= 0) {
            img = img.substring(0, at);
        }
        int slash = img.lastIndexOf('/');
        int colon = img.lastIndexOf(':');
        if (colon > slash) {
            img = img.substring(0, colon);
        }
        if (!img.contains("/")) {
            img = "docker.io/library/" + img;
        } else if (!img.substring(0, img.indexOf('/')).contains(".") && !img.startsWith("localhost")) {
            img = "docker.io/" + img;
        }
        return img;
    }

    private static void podEvents(StandInDispatcher d, JsonNode pod) {
        String ns = pod.path("metadata").path("namespace").asText("default");
        String name = pod.path("metadata").path("name").asText();
        event(d, pod, "Normal", "Scheduled", "Successfully assigned " + ns + "/" + name + " to " + pod.path("spec").path("nodeName").asText(NODE_NAME), "default-scheduler");
        for (JsonNode c : pod.path("spec").path("containers")) {
            String image = c.path("image").asText();
            String cn = c.path("name").asText();
            event(d, pod, "Normal", "Pulled", "Container image \"" + image + "\" already present on machine", "kubelet");
            event(d, pod, "Normal", "Created", "Created container " + cn, "kubelet");
            event(d, pod, "Normal", "Started", "Started container " + cn, "kubelet");
        }
    }

    /** Records a core/v1 event about {@code about}. */
    static void event(StandInDispatcher d, JsonNode about, String type, String reason, String message, String component) {
        JsonNode meta = about.path("metadata");
        String ns = meta.path("namespace").asText("default");
        ObjectNode ev = JSON.createObjectNode();
        ev.put("apiVersion", "v1").put("kind", "Event");
        String evName = meta.path("name").asText() + "." + Long.toHexString(System.nanoTime());
        ev.putObject("metadata").put("name", evName).put("namespace", ns).put("creationTimestamp", now());
        ObjectNode io = ev.putObject("involvedObject");
        io.put("apiVersion", about.path("apiVersion").asText()).put("kind", about.path("kind").asText())
                .put("name", meta.path("name").asText()).put("namespace", ns).put("uid", meta.path("uid").asText())
                .put("resourceVersion", meta.path("resourceVersion").asText());
        ev.put("type", type).put("reason", reason).put("message", message).put("count", 1)
                .put("firstTimestamp", now()).put("lastTimestamp", now()).put("reportingComponent", component).put("reportingInstance", "");
        ev.putObject("source").put("component", component);
        ev.putNull("eventTime");
        d.put("/api/v1/namespaces/" + ns + "/events/" + evName, ev);
    }

    // ---------------------------------------------------------------------- deployments

    private static final String REVISION = "deployment.kubernetes.io/revision";

    private static void deployment(StandInDispatcher d, ObjectNode dep, JsonNode before, long generation) {
        ObjectNode meta = dep.with("metadata");
        String ns = meta.path("namespace").asText("default");
        String name = meta.path("name").asText();
        String uid = meta.path("uid").asText();
        int replicas = dep.path("spec").path("replicas").asInt(1);
        boolean paused = dep.path("spec").path("paused").asBoolean(false);

        ObjectNode template = (ObjectNode) dep.path("spec").path("template").deepCopy();
        if (template.path("metadata").path("labels") instanceof ObjectNode l) {
            l.remove("pod-template-hash");
        }
        String templateHash = safeHash(template);
        String coll = "/apis/apps/v1/namespaces/" + ns + "/replicasets";
        List<JsonNode> owned = new ArrayList<>();
        for (JsonNode rs : d.listObjects(coll)) {
            if (ownedBy(rs, uid)) {
                owned.add(rs);
            }
        }
        long maxRevision = 0;
        JsonNode current = null;
        for (JsonNode rs : owned) {
            maxRevision = Math.max(maxRevision, rs.path("metadata").path("annotations").path(REVISION).asLong(0));
            if (rs.path("metadata").path("labels").path("pod-template-hash").asText().equals(templateHash)) {
                current = rs;
            }
        }
        long revision;
        if (paused && current == null && !owned.isEmpty()) {
            // A paused deployment keeps its old ReplicaSet.
            revision = meta.path("annotations").path(REVISION).asLong(maxRevision);
        } else {
            long currentRevision = current == null ? 0 : current.path("metadata").path("annotations").path(REVISION).asLong(0);
            revision = current != null && currentRevision == maxRevision ? currentRevision : maxRevision + 1;
            String rsName = name + "-" + templateHash;
            ObjectNode rs = current != null ? (ObjectNode) current.deepCopy() : JSON.createObjectNode();
            rs.put("apiVersion", "apps/v1").put("kind", "ReplicaSet");
            ObjectNode rsMeta = rs.with("metadata");
            rsMeta.put("name", rsName).put("namespace", ns);
            if (!rsMeta.has("creationTimestamp")) {
                rsMeta.put("creationTimestamp", now());
            }
            if (!rsMeta.has("uid")) {
                rsMeta.put("uid", java.util.UUID.randomUUID().toString());
            }
            rsMeta.put("generation", rsMeta.path("generation").asLong(0) + 1);
            ObjectNode labels = rsMeta.putObject("labels");
            if (template.path("metadata").path("labels") instanceof ObjectNode tl) {
                labels.setAll(tl);
            }
            labels.put("pod-template-hash", templateHash);
            ObjectNode ann = rsMeta.with("annotations");
            ann.put(REVISION, String.valueOf(revision));
            ann.put("deployment.kubernetes.io/desired-replicas", String.valueOf(replicas));
            ann.put("deployment.kubernetes.io/max-replicas", String.valueOf(replicas + 1));
            JsonNode changeCause = meta.path("annotations").path("kubernetes.io/change-cause");
            if (!changeCause.isMissingNode()) {
                ann.put("kubernetes.io/change-cause", changeCause.asText());
            }
            ArrayNode owners = rsMeta.putArray("ownerReferences");
            owners.addObject().put("apiVersion", "apps/v1").put("kind", "Deployment").put("name", name).put("uid", uid)
                    .put("controller", true).put("blockOwnerDeletion", true);
            ObjectNode spec = rs.putObject("spec");
            spec.put("replicas", replicas);
            ObjectNode selector = dep.path("spec").path("selector").deepCopy() instanceof ObjectNode s ? s : JSON.createObjectNode();
            selector.with("matchLabels").put("pod-template-hash", templateHash);
            spec.set("selector", selector);
            ObjectNode rsTemplate = template.deepCopy();
            rsTemplate.with("metadata").with("labels").put("pod-template-hash", templateHash);
            spec.set("template", rsTemplate);
            ObjectNode rsStatus = rs.putObject("status");
            rsStatus.put("replicas", replicas).put("fullyLabeledReplicas", replicas).put("readyReplicas", replicas)
                    .put("availableReplicas", replicas).put("observedGeneration", rsMeta.path("generation").asLong());
            rsMeta.remove("resourceVersion");
            d.put(coll + "/" + rsName, rs);
            boolean newRs = current == null;
            for (JsonNode old : owned) {
                if (old.path("metadata").path("name").asText().equals(rsName)) {
                    continue;
                }
                if (old.path("spec").path("replicas").asInt(0) != 0) {
                    ObjectNode o = (ObjectNode) old.deepCopy();
                    o.with("spec").put("replicas", 0);
                    o.with("status").put("replicas", 0).put("fullyLabeledReplicas", 0).put("readyReplicas", 0).put("availableReplicas", 0);
                    d.put(coll + "/" + o.path("metadata").path("name").asText(), o);
                }
            }
            if (newRs || before == null) {
                event(d, dep, "Normal", "ScalingReplicaSet", "Scaled up replica set " + rsName + " from 0 to " + replicas, "deployment-controller");
            } else if (before.path("spec").path("replicas").asInt(1) != replicas) {
                int from = before.path("spec").path("replicas").asInt(1);
                event(d, dep, "Normal", "ScalingReplicaSet", "Scaled " + (replicas > from ? "up" : "down") + " replica set " + rsName + " from " + from + " to " + replicas, "deployment-controller");
            }
        }
        meta.with("annotations").put(REVISION, String.valueOf(revision));

        ObjectNode st = dep.with("status");
        st.put("observedGeneration", generation).put("replicas", replicas).put("updatedReplicas", replicas)
                .put("readyReplicas", replicas).put("availableReplicas", replicas);
        if (replicas == 0) {
            st.remove("readyReplicas");
            st.remove("availableReplicas");
        }
        String created = meta.path("creationTimestamp").asText(now());
        ArrayNode conds = st.putArray("conditions");
        conds.addObject().put("type", "Available").put("status", "True").put("lastUpdateTime", created).put("lastTransitionTime", created)
                .put("reason", "MinimumReplicasAvailable").put("message", "Deployment has minimum availability.");
        if (paused) {
            conds.addObject().put("type", "Progressing").put("status", "Unknown").put("lastUpdateTime", now()).put("lastTransitionTime", now())
                    .put("reason", "DeploymentPaused").put("message", "Deployment is paused");
        } else {
            conds.addObject().put("type", "Progressing").put("status", "True").put("lastUpdateTime", now()).put("lastTransitionTime", created)
                    .put("reason", "NewReplicaSetAvailable").put("message", "ReplicaSet \"" + name + "-" + templateHash + "\" has successfully progressed.");
        }
    }

    static boolean ownedBy(JsonNode obj, String uid) {
        for (JsonNode o : obj.path("metadata").path("ownerReferences")) {
            if (o.path("uid").asText().equals(uid)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------- endpoints

    static void syncEndpoints(StandInDispatcher d, String ns) {
        if (ns == null) {
            return;
        }
        List<JsonNode> pods = d.listObjects("/api/v1/namespaces/" + ns + "/pods");
        for (JsonNode svc : d.listObjects("/api/v1/namespaces/" + ns + "/services")) {
            JsonNode selector = svc.path("spec").path("selector");
            if (!selector.isObject() || selector.isEmpty()) {
                continue;
            }
            String name = svc.path("metadata").path("name").asText();
            ObjectNode ep = JSON.createObjectNode();
            ep.put("apiVersion", "v1").put("kind", "Endpoints");
            ObjectNode m = ep.putObject("metadata");
            m.put("name", name).put("namespace", ns).put("creationTimestamp", svc.path("metadata").path("creationTimestamp").asText(now()));
            if (svc.path("metadata").has("labels")) {
                m.set("labels", svc.path("metadata").path("labels").deepCopy());
            }
            ArrayNode addresses = JSON.createArrayNode();
            ArrayNode notReady = JSON.createArrayNode();
            for (JsonNode pod : pods) {
                if (!matches(selector, pod.path("metadata").path("labels"))) {
                    continue;
                }
                ObjectNode a = JSON.createObjectNode();
                a.put("ip", pod.path("status").path("podIP").asText()).put("nodeName", pod.path("spec").path("nodeName").asText(NODE_NAME));
                a.putObject("targetRef").put("kind", "Pod").put("name", pod.path("metadata").path("name").asText())
                        .put("namespace", ns).put("uid", pod.path("metadata").path("uid").asText());
                boolean ready = false;
                for (JsonNode c : pod.path("status").path("conditions")) {
                    if (c.path("type").asText().equals("Ready")) {
                        ready = c.path("status").asText().equals("True");
                    }
                }
                (ready ? addresses : notReady).add(a);
            }
            ArrayNode subsets = ep.putArray("subsets");
            if (addresses.size() + notReady.size() > 0) {
                ObjectNode subset = subsets.addObject();
                if (addresses.size() > 0) {
                    subset.set("addresses", addresses);
                }
                if (notReady.size() > 0) {
                    subset.set("notReadyAddresses", notReady);
                }
                ArrayNode ports = subset.putArray("ports");
                for (JsonNode p : svc.path("spec").path("ports")) {
                    ObjectNode port = ports.addObject();
                    if (p.has("name")) {
                        port.put("name", p.path("name").asText());
                    }
                    JsonNode target = p.path("targetPort");
                    port.put("port", target.isInt() ? target.asInt() : p.path("port").asInt()).put("protocol", p.path("protocol").asText("TCP"));
                }
            } else {
                ep.remove("subsets");
            }
            JsonNode existing = d.getObject("/api/v1/namespaces/" + ns + "/endpoints/" + name);
            if (existing != null && existing.path("subsets").equals(ep.path("subsets"))) {
                continue;
            }
            d.put("/api/v1/namespaces/" + ns + "/endpoints/" + name, ep);
        }
    }

    static boolean matches(JsonNode selector, JsonNode labels) {
        for (Iterator<Map.Entry<String, JsonNode>> it = selector.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!labels.path(e.getKey()).asText("\u0000").equals(e.getValue().asText())) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------- hashing

    /** A short stable hash of a JSON value, in the alphabet Kubernetes uses for pod-template-hash. */
    static String hash(JsonNode node) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(canonical(node).getBytes(StandardCharsets.UTF_8));
            String alphabet = "bcdfghjklmnpqrstvwxz2456789";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                sb.append(alphabet.charAt((digest[i] & 0xff) % alphabet.length()));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String safeHash(JsonNode node) {
        return hash(node);
    }

    static String canonical(JsonNode node) {
        if (node == null) {
            return "null";
        }
        if (node.isObject()) {
            TreeMap<String, String> sorted = new TreeMap<>();
            node.fields().forEachRemaining(e -> {
                if (!e.getValue().isNull()) {
                    sorted.put(e.getKey(), canonical(e.getValue()));
                }
            });
            StringBuilder sb = new StringBuilder("{");
            sorted.forEach((k, v) -> sb.append(JSON.getNodeFactory().textNode(k)).append(':').append(v).append(','));
            return sb.append('}').toString();
        }
        if (node.isArray()) {
            StringBuilder sb = new StringBuilder("[");
            node.forEach(n -> sb.append(canonical(n)).append(','));
            return sb.append(']').toString();
        }
        return node.toString();
    }
}
