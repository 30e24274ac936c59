package com.jalvezo.stubs.kube;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvezo.stubs.kube.KubeStandIn.Res;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.jalvezo.stubs.kube.KubeStandIn.JSON;

/**
 * Server-side tables ({@code meta.k8s.io/v1 Table}) of the Kubernetes API stand-in (see
 * {@link KubeStandIn}), with the columns the real API server prints, so that {@code kubectl get}
 * without {@code -o} shows what it shows against a cluster. Columns of priority 1 show with
 * {@code -o wide}.
 */
final class Tables {

    private Tables() {
    }

    private record Col(String name, String type, int priority) {
    }

    /**
     * @param fullObjects the rows carry the whole objects ({@code includeObject=Object}, which
     *                    kubectl asks for with {@code --sort-by}), else their metadata only
     */
    static ObjectNode table(Res res, ArrayNode items, ObjectNode meta, boolean fullObjects) {
        List<Col> cols = columns(res.kind());
        ObjectNode t = JSON.createObjectNode();
        t.put("kind", "Table").put("apiVersion", "meta.k8s.io/v1");
        t.set("metadata", meta);
        ArrayNode defs = t.putArray("columnDefinitions");
        for (Col c : cols) {
            ObjectNode def = defs.addObject();
            // Each column's description is just its name here, whereas the real API server fills
            // it with prose from the resource's schema.
            def.put("name", c.name()).put("type", c.type()).put("format", c.name().equals("Name") ? "name" : "")
                    .put("description", c.name()).put("priority", c.priority());
        }
        ArrayNode rows = t.putArray("rows");
        for (JsonNode item : items) {
            ObjectNode row = rows.addObject();
            ArrayNode cells = row.putArray("cells");
            for (Object v : cells(res.kind(), item)) {
                if (v instanceof Integer i) {
                    cells.add(i);
                } else if (v instanceof Long l) {
                    cells.add(l);
                } else {
                    cells.add(String.valueOf(v));
                }
            }
            if (fullObjects) {
                row.set("object", item.deepCopy());
            } else {
                ObjectNode obj = JSON.createObjectNode();
                obj.put("kind", "PartialObjectMetadata").put("apiVersion", "meta.k8s.io/v1");
                obj.set("metadata", item.path("metadata").deepCopy());
                row.set("object", obj);
            }
        }
        return t;
    }

    private static List<Col> columns(String kind) {
        List<Col> c = new ArrayList<>();
        switch (kind) {
            case "Pod" -> add(c, "Name,Ready,Status,Restarts:integer,Age", "IP,Node,Nominated Node,Readiness Gates");
            case "Node" -> add(c, "Name,Status,Roles,Age,Version", "Internal-IP,External-IP,OS-Image,Kernel-Version,Container-Runtime");
            case "Namespace" -> add(c, "Name,Status,Age", "");
            case "Service" -> add(c, "Name,Type,Cluster-IP,External-IP,Port(s),Age", "Selector");
            case "Deployment" -> add(c, "Name,Ready,Up-to-date:integer,Available:integer,Age", "Containers,Images,Selector");
            case "StatefulSet" -> add(c, "Name,Ready,Age", "Containers,Images");
            case "DaemonSet" -> add(c, "Name,Desired:integer,Current:integer,Ready:integer,Up-to-date:integer,Available:integer,Node Selector,Age", "Containers,Images,Selector");
            case "ReplicaSet", "ReplicationController" -> add(c, "Name,Desired:integer,Current:integer,Ready:integer,Age", "Containers,Images,Selector");
            case "Job" -> add(c, "Name,Status,Completions,Duration,Age", "Containers,Images,Selector");
            case "CronJob" -> add(c, "Name,Schedule,Timezone,Suspend,Active:integer,Last Schedule,Age", "Containers,Images,Selector");
            case "ConfigMap" -> add(c, "Name,Data:integer,Age", "");
            case "Secret" -> add(c, "Name,Type,Data:integer,Age", "");
            case "ServiceAccount" -> add(c, "Name,Secrets:integer,Age", "");
            case "PersistentVolumeClaim" -> add(c, "Name,Status,Volume,Capacity,Access Modes,StorageClass,VolumeAttributesClass,Age", "VolumeMode");
            case "PersistentVolume" -> add(c, "Name,Capacity,Access Modes,Reclaim Policy,Status,Claim,StorageClass,VolumeAttributesClass,Reason,Age", "VolumeMode");
            case "Ingress" -> add(c, "Name,Class,Hosts,Address,Ports,Age", "");
            case "StorageClass" -> add(c, "Name,Provisioner,ReclaimPolicy,VolumeBindingMode,AllowVolumeExpansion,Age", "");
            case "Event" -> add(c, "Last Seen,Type,Reason,Object,Message", "Subobject,Source,First Seen,Count:integer,Name");
            case "Endpoints" -> add(c, "Name,Endpoints,Age", "");
            case "HorizontalPodAutoscaler" -> add(c, "Name,Reference,Targets,MinPods,MaxPods:integer,Replicas:integer,Age", "");
            default -> add(c, "Name,Age", "");
        }
        return c;
    }

    private static void add(List<Col> c, String normal, String wide) {
        for (String n : normal.split(",")) {
            c.add(col(n, 0));
        }
        if (!wide.isEmpty()) {
            for (String n : wide.split(",")) {
                c.add(col(n, 1));
            }
        }
    }

    private static Col col(String spec, int priority) {
        int colon = spec.indexOf(':');
        return colon < 0 ? new Col(spec, "string", priority) : new Col(spec.substring(0, colon), spec.substring(colon + 1), priority);
    }

    private static List<Object> cells(String kind, JsonNode o) {
        JsonNode m = o.path("metadata");
        JsonNode spec = o.path("spec");
        JsonNode st = o.path("status");
        String name = m.path("name").asText();
        String age = age(m.path("creationTimestamp").asText(""));
        List<Object> c = new ArrayList<>();
        switch (kind) {
            case "Pod" -> {
                int total = spec.path("containers").size();
                int ready = 0;
                int restarts = 0;
                for (JsonNode cs : st.path("containerStatuses")) {
                    if (cs.path("ready").asBoolean()) {
                        ready++;
                    }
                    restarts += cs.path("restartCount").asInt();
                }
                String phase = st.path("phase").asText("Pending");
                if (m.has("deletionTimestamp")) {
                    phase = "Terminating";
                }
                for (JsonNode cs : st.path("containerStatuses")) {
                    String reason = cs.path("state").path("waiting").path("reason").asText("");
                    if (!reason.isEmpty()) {
                        phase = reason;
                    }
                    String term = cs.path("state").path("terminated").path("reason").asText("");
                    if (!term.isEmpty()) {
                        phase = term;
                    }
                }
                c.addAll(List.of(name, ready + "/" + total, phase, restarts, age, st.path("podIP").asText("<none>"),
                        spec.path("nodeName").asText("<none>"), "<none>", "<none>"));
            }
            case "Node" -> {
                String ready = "Unknown";
                for (JsonNode cond : st.path("conditions")) {
                    if (cond.path("type").asText().equals("Ready")) {
                        ready = cond.path("status").asText().equals("True") ? "Ready" : "NotReady";
                    }
                }
                if (spec.path("unschedulable").asBoolean(false)) {
                    ready += ",SchedulingDisabled";
                }
                List<String> roles = new ArrayList<>();
                m.path("labels").fieldNames().forEachRemaining(l -> {
                    if (l.startsWith("node-role.kubernetes.io/")) {
                        roles.add(l.substring("node-role.kubernetes.io/".length()));
                    }
                });
                String internal = "<none>";
                String external = "<none>";
                for (JsonNode a : st.path("addresses")) {
                    if (a.path("type").asText().equals("InternalIP")) {
                        internal = a.path("address").asText();
                    }
                    if (a.path("type").asText().equals("ExternalIP")) {
                        external = a.path("address").asText();
                    }
                }
                JsonNode ni = st.path("nodeInfo");
                c.addAll(List.of(name, ready, roles.isEmpty() ? "<none>" : String.join(",", roles), age, ni.path("kubeletVersion").asText(""),
                        internal, external, ni.path("osImage").asText(""), ni.path("kernelVersion").asText(""), ni.path("containerRuntimeVersion").asText("")));
            }
            case "Namespace" -> c.addAll(List.of(name, st.path("phase").asText("Active"), age));
            case "Service" -> {
                String type = spec.path("type").asText("ClusterIP");
                List<String> ports = new ArrayList<>();
                for (JsonNode p : spec.path("ports")) {
                    ports.add(p.path("port").asText() + (p.has("nodePort") ? ":" + p.path("nodePort").asText() : "") + "/" + p.path("protocol").asText("TCP"));
                }
                String ext = "<none>";
                if (type.equals("LoadBalancer")) {
                    List<String> ips = new ArrayList<>();
                    st.path("loadBalancer").path("ingress").forEach(i -> ips.add(i.path("ip").asText(i.path("hostname").asText())));
                    ext = ips.isEmpty() ? "<pending>" : String.join(",", ips);
                } else if (type.equals("ExternalName")) {
                    ext = spec.path("externalName").asText();
                }
                c.addAll(List.of(name, type, spec.path("clusterIP").asText("<none>"), ext, ports.isEmpty() ? "<none>" : String.join(",", ports), age, selector(spec.path("selector"))));
            }
            case "Deployment" -> c.addAll(List.of(name, st.path("readyReplicas").asInt(0) + "/" + spec.path("replicas").asInt(1),
                    st.path("updatedReplicas").asInt(0), st.path("availableReplicas").asInt(0), age,
                    containers(spec, "name"), containers(spec, "image"), selector(spec.path("selector").path("matchLabels"))));
            case "StatefulSet" -> c.addAll(List.of(name, st.path("readyReplicas").asInt(0) + "/" + spec.path("replicas").asInt(1), age,
                    containers(spec, "name"), containers(spec, "image")));
            case "DaemonSet" -> c.addAll(List.of(name, st.path("desiredNumberScheduled").asInt(0), st.path("currentNumberScheduled").asInt(0),
                    st.path("numberReady").asInt(0), st.path("updatedNumberScheduled").asInt(0), st.path("numberAvailable").asInt(0),
                    selector(spec.path("template").path("spec").path("nodeSelector")), age,
                    containers(spec, "name"), containers(spec, "image"), selector(spec.path("selector").path("matchLabels"))));
            case "ReplicaSet", "ReplicationController" -> c.addAll(List.of(name, spec.path("replicas").asInt(1), st.path("replicas").asInt(0),
                    st.path("readyReplicas").asInt(0), age, containers(spec, "name"), containers(spec, "image"),
                    selector(spec.path("selector").has("matchLabels") ? spec.path("selector").path("matchLabels") : spec.path("selector"))));
            case "Job" -> {
                boolean complete = false;
                for (JsonNode cond : st.path("conditions")) {
                    if (cond.path("type").asText().equals("Complete") && cond.path("status").asText().equals("True")) {
                        complete = true;
                    }
                }
                String duration = "";
                if (st.has("startTime")) {
                    Instant start = Instant.parse(st.path("startTime").asText());
                    Instant end = st.has("completionTime") ? Instant.parse(st.path("completionTime").asText()) : Instant.now();
                    duration = human(Duration.between(start, end));
                }
                // Status is only ever Complete or Running in this stub, whereas the real server
                // also reports states such as Failed and Suspended from the job's conditions.
                c.addAll(List.of(name, complete ? "Complete" : "Running", st.path("succeeded").asInt(0) + "/" + spec.path("completions").asInt(1),
                        duration, age, containers(spec, "name"), containers(spec, "image"), selector(spec.path("selector").path("matchLabels"))));
            }
            case "CronJob" -> {
                JsonNode js = spec.path("jobTemplate").path("spec");
                c.addAll(List.of(name, spec.path("schedule").asText(), spec.path("timeZone").asText("<none>"),
                        String.valueOf(spec.path("suspend").asBoolean(false)), st.path("active").size(),
                        st.has("lastScheduleTime") ? age(st.path("lastScheduleTime").asText()) : "<none>", age,
                        containers(js, "name"), containers(js, "image"), selector(js.path("selector").path("matchLabels"))));
            }
            case "ConfigMap" -> c.addAll(List.of(name, o.path("data").size() + o.path("binaryData").size(), age));
            case "Secret" -> c.addAll(List.of(name, o.path("type").asText("Opaque"), o.path("data").size() + o.path("stringData").size(), age));
            case "ServiceAccount" -> c.addAll(List.of(name, o.path("secrets").size(), age));
            // VolumeAttributesClass is always `<unset>` in this stub, whereas the real server
            // prints the claim's volume attributes class name when one is set.
            case "PersistentVolumeClaim" -> c.addAll(List.of(name, st.path("phase").asText("Pending"), spec.path("volumeName").asText(""),
                    st.path("capacity").path("storage").asText(""), modes(st.path("accessModes")), spec.path("storageClassName").asText(""),
                    "<unset>", age, spec.path("volumeMode").asText("Filesystem")));
            case "PersistentVolume" -> {
                JsonNode claim = spec.path("claimRef");
                // VolumeAttributesClass is always `<unset>` for volumes too, whereas the real
                // server shows the volume's class name when present.
                c.addAll(List.of(name, spec.path("capacity").path("storage").asText(""), modes(spec.path("accessModes")),
                        spec.path("persistentVolumeReclaimPolicy").asText("Retain"), st.path("phase").asText("Available"),
                        claim.isMissingNode() ? "" : claim.path("namespace").asText() + "/" + claim.path("name").asText(),
                        spec.path("storageClassName").asText(""), "<unset>", st.path("reason").asText(""), age, spec.path("volumeMode").asText("Filesystem")));
            }
            case "Ingress" -> {
                List<String> hosts = new ArrayList<>();
                spec.path("rules").forEach(r -> hosts.add(r.path("host").asText("*")));
                List<String> addrs = new ArrayList<>();
                st.path("loadBalancer").path("ingress").forEach(i -> addrs.add(i.path("ip").asText(i.path("hostname").asText())));
                c.addAll(List.of(name, spec.path("ingressClassName").asText("<none>"), hosts.isEmpty() ? "*" : String.join(",", hosts),
                        String.join(",", addrs), spec.has("tls") ? "80, 443" : "80", age));
            }
            case "StorageClass" -> {
                boolean def = "true".equals(m.path("annotations").path("storageclass.kubernetes.io/is-default-class").asText());
                c.addAll(List.of(def ? name + " (default)" : name, o.path("provisioner").asText(), o.path("reclaimPolicy").asText("Delete"),
                        o.path("volumeBindingMode").asText("Immediate"), String.valueOf(o.path("allowVolumeExpansion").asBoolean(false)), age));
            }
            case "Event" -> {
                JsonNode io = o.path("involvedObject");
                String last = o.path("lastTimestamp").asText(o.path("eventTime").asText(m.path("creationTimestamp").asText("")));
                String first = o.path("firstTimestamp").asText(last);
                c.addAll(List.of(age(last), o.path("type").asText(), o.path("reason").asText(),
                        io.path("kind").asText("").toLowerCase() + "/" + io.path("name").asText(), o.path("message").asText(),
                        io.path("fieldPath").asText(""), o.path("source").path("component").asText(""), age(first), o.path("count").asInt(1), name));
            }
            case "Endpoints" -> {
                List<String> eps = new ArrayList<>();
                for (JsonNode subset : o.path("subsets")) {
                    for (JsonNode a : subset.path("addresses")) {
                        for (JsonNode p : subset.path("ports")) {
                            eps.add(a.path("ip").asText() + ":" + p.path("port").asText());
                        }
                        if (subset.path("ports").isEmpty()) {
                            eps.add(a.path("ip").asText());
                        }
                    }
                }
                c.addAll(List.of(name, eps.isEmpty() ? "<none>" : String.join(",", eps.subList(0, Math.min(3, eps.size()))) + (eps.size() > 3 ? " + " + (eps.size() - 3) + " more..." : ""), age));
            }
            case "HorizontalPodAutoscaler" -> {
                JsonNode ref = spec.path("scaleTargetRef");
                // Targets is always `<unknown>` in this stub, whereas the real server lists each
                // metric's current value against its target from the autoscaler's spec and status.
                c.addAll(List.of(name, ref.path("kind").asText() + "/" + ref.path("name").asText(), "<unknown>",
                        spec.path("minReplicas").asText("1"), spec.path("maxReplicas").asInt(), st.path("currentReplicas").asInt(0), age));
            }
            default -> c.addAll(List.of(name, age));
        }
        return c;
    }

    private static String containers(JsonNode spec, String field) {
        List<String> out = new ArrayList<>();
        for (JsonNode c : spec.path("template").path("spec").path("containers")) {
            out.add(c.path(field).asText());
        }
        return out.isEmpty() ? "<none>" : String.join(",", out);
    }

    private static String selector(JsonNode labels) {
        if (!labels.isObject() || labels.isEmpty()) {
            return "<none>";
        }
        List<String> out = new ArrayList<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = labels.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            out.add(e.getKey() + "=" + e.getValue().asText());
        }
        return String.join(",", out);
    }

    private static String modes(JsonNode modes) {
        List<String> out = new ArrayList<>();
        for (JsonNode mode : modes) {
            out.add(switch (mode.asText()) {
                case "ReadWriteOnce" -> "RWO";
                case "ReadOnlyMany" -> "ROX";
                case "ReadWriteMany" -> "RWX";
                case "ReadWriteOncePod" -> "RWOP";
                default -> mode.asText();
            });
        }
        return String.join(",", out);
    }

    static String age(String timestamp) {
        if (timestamp == null || timestamp.isEmpty() || timestamp.equals("null")) {
            return "<unknown>";
        }
        try {
            return human(Duration.between(Instant.parse(timestamp), Instant.now()));
        } catch (RuntimeException e) {
            return "<unknown>";
        }
    }

    /** Kubernetes' HumanDuration. */
    static String human(Duration d) {
        long seconds = d.getSeconds();
        if (seconds < -1) {
            return "<invalid>";
        }
        if (seconds < 0) {
            return "0s";
        }
        if (seconds < 60 * 2) {
            return seconds + "s";
        }
        long minutes = seconds / 60;
        if (minutes < 10) {
            long s = seconds % 60;
            return s == 0 ? minutes + "m" : minutes + "m" + s + "s";
        }
        if (minutes < 60 * 3) {
            return minutes + "m";
        }
        long hours = minutes / 60;
        if (hours < 8) {
            long mm = minutes % 60;
            return mm == 0 ? hours + "h" : hours + "h" + mm + "m";
        }
        if (hours < 48) {
            return hours + "h";
        }
        if (hours < 24 * 8) {
            long h = hours % 24;
            return h == 0 ? hours / 24 + "d" : hours / 24 + "d" + h + "h";
        }
        if (hours < 24 * 365 * 2) {
            return hours / 24 + "d";
        }
        if (hours < 24 * 365 * 8) {
            long dd = hours / 24 % 365;
            return dd == 0 ? hours / 24 / 365 + "y" : hours / 24 / 365 + "y" + dd + "d";
        }
        return hours / 24 / 365 + "y";
    }
}
