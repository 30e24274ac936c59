/*
 * A single switch on the resource kind edits the given object in place, and the pod-template
 * defaults are shared through podSpec; kinds not listed are left as they are.
 */
package com.jalvezo.stubs.kube;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvezo.stubs.kube.KubeStandIn.Res;
import com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static com.jalvezo.stubs.kube.KubeStandIn.NODE_NAME;

/**
 * The API server's defaults for new objects (part of the Kubernetes API stand-in, see
 * {@link KubeStandIn}): each only where the field is absent, so applying them twice changes nothing.
 * They run again after each write, which also moves a Secret's {@code stringData} into its {@code data}.
 */
final class Defaults {

    private Defaults() {
    }

    static void apply(StandInDispatcher d, Res res, ObjectNode obj) {
        ObjectNode spec = obj.has("spec") && obj.get("spec").isObject() ? (ObjectNode) obj.get("spec") : null;
        switch (res.kind()) {
            case "Pod" -> {
                spec = obj.with("spec");
                podSpec(spec);
                if (!spec.has("nodeName")) {
                    spec.put("nodeName", NODE_NAME);
                }
            }
            case "Deployment", "StatefulSet", "DaemonSet", "ReplicaSet", "ReplicationController", "Job" -> {
                if (spec == null) {
                    return;
                }
                if (!res.kind().equals("DaemonSet") && !res.kind().equals("Job") && !spec.has("replicas")) {
                    spec.put("replicas", 1);
                }
                if (res.kind().equals("Deployment")) {
                    if (!spec.has("strategy")) {
                        spec.putObject("strategy").put("type", "RollingUpdate").putObject("rollingUpdate").put("maxUnavailable", "25%").put("maxSurge", "25%");
                    }
                    putIfAbsent(spec, "revisionHistoryLimit", 10);
                    putIfAbsent(spec, "progressDeadlineSeconds", 600);
                }
                if (res.kind().equals("StatefulSet")) {
                    if (!spec.has("podManagementPolicy")) {
                        spec.put("podManagementPolicy", "OrderedReady");
                    }
                    if (!spec.has("updateStrategy")) {
                        spec.putObject("updateStrategy").put("type", "RollingUpdate").putObject("rollingUpdate").put("partition", 0);
                    }
                    putIfAbsent(spec, "revisionHistoryLimit", 10);
                }
                if (res.kind().equals("DaemonSet")) {
                    if (!spec.has("updateStrategy")) {
                        spec.putObject("updateStrategy").put("type", "RollingUpdate").putObject("rollingUpdate").put("maxUnavailable", 1).put("maxSurge", 0);
                    }
                    putIfAbsent(spec, "revisionHistoryLimit", 10);
                }
                if (res.kind().equals("Job")) {
                    putIfAbsent(spec, "completions", 1);
                    putIfAbsent(spec, "parallelism", 1);
                    putIfAbsent(spec, "backoffLimit", 6);
                    if (!spec.has("completionMode")) {
                        spec.put("completionMode", "NonIndexed");
                    }
                }
                if (spec.path("template").path("spec") instanceof ObjectNode ps) {
                    podSpec(ps);
                    if (res.kind().equals("Job") && !ps.has("restartPolicy")) {
                        ps.put("restartPolicy", "Never");
                    }
                }
            }
            case "CronJob" -> {
                if (spec == null) {
                    return;
                }
                if (!spec.has("concurrencyPolicy")) {
                    spec.put("concurrencyPolicy", "Allow");
                }
                putIfAbsent(spec, "suspend", false);
                putIfAbsent(spec, "successfulJobsHistoryLimit", 3);
                putIfAbsent(spec, "failedJobsHistoryLimit", 1);
            }
            case "Service" -> {
                spec = obj.with("spec");
                if (!spec.has("type")) {
                    spec.put("type", "ClusterIP");
                }
                String type = spec.path("type").asText();
                if (!type.equals("ExternalName")) {
                    if (!spec.has("clusterIP")) {
                        String name = obj.path("metadata").path("namespace").asText() + "/" + obj.path("metadata").path("name").asText();
                        // Unlike the real allocator, which hands out free addresses from the
                        // service range, the address here is a hash of namespace/name, so the same
                        // name always gets the same address; for example, h = 251 gives 10.96.2.3.
                        int h = Math.floorMod(name.hashCode(), 65000);
                        spec.put("clusterIP", "10.96." + (h / 250 + 1) + "." + (h % 250 + 2));
                    }
                    if (!spec.has("clusterIPs")) {
                        spec.putArray("clusterIPs").add(spec.path("clusterIP").asText());
                    }
                    if (!spec.has("sessionAffinity")) {
                        spec.put("sessionAffinity", "None");
                    }
                    if (!spec.has("ipFamilies")) {
                        spec.putArray("ipFamilies").add("IPv4");
                    }
                    if (!spec.has("ipFamilyPolicy")) {
                        spec.put("ipFamilyPolicy", "SingleStack");
                    }
                    if (!spec.has("internalTrafficPolicy")) {
                        spec.put("internalTrafficPolicy", "Cluster");
                    }
                }
                int i = 0;
                for (JsonNode p : spec.path("ports")) {
                    if (p instanceof ObjectNode port) {
                        if (!port.has("protocol")) {
                            port.put("protocol", "TCP");
                        }
                        if (!port.has("targetPort") && port.has("port")) {
                            port.put("targetPort", port.get("port").asInt());
                        }
                        if ((type.equals("NodePort") || type.equals("LoadBalancer")) && !port.has("nodePort")) {
                            // Node ports come from a hash of the Service name and the port's
                            // index, which puts them in 30000–32766, instead of coming from the
                            // real server's allocator of free ports.
                            port.put("nodePort", 30000 + Math.floorMod((obj.path("metadata").path("name").asText() + i).hashCode(), 2767));
                        }
                    }
                    i++;
                }
                if ((type.equals("NodePort") || type.equals("LoadBalancer")) && !spec.has("externalTrafficPolicy")) {
                    spec.put("externalTrafficPolicy", "Cluster");
                }
            }
            case "PersistentVolumeClaim" -> {
                spec = obj.with("spec");
                if (!spec.has("storageClassName")) {
                    // This is a fixed class name, whereas a real cluster's admission step picks
                    // whichever StorageClass is marked as default and leaves the field unset when
                    // none is.
                    spec.put("storageClassName", "standard");
                }
                if (!spec.has("volumeMode")) {
                    spec.put("volumeMode", "Filesystem");
                }
            }
            case "Secret" -> {
                if (!obj.has("type")) {
                    obj.put("type", "Opaque");
                }
                if (obj.remove("stringData") instanceof ObjectNode stringData) {
                    // Written into data, base64-encoded, over what data held.
                    ObjectNode data = obj.with("data");
                    stringData.fields().forEachRemaining(e -> data.put(e.getKey(),
                            Base64.getEncoder().encodeToString(e.getValue().asText().getBytes(StandardCharsets.UTF_8))));
                }
            }
            case "StorageClass" -> {
                if (!obj.has("reclaimPolicy")) {
                    obj.put("reclaimPolicy", "Delete");
                }
                if (!obj.has("volumeBindingMode")) {
                    obj.put("volumeBindingMode", "Immediate");
                }
            }
            default -> {
            }
        }
    }

    private static void putIfAbsent(ObjectNode o, String field, int value) {
        if (!o.has(field)) {
            o.put(field, value);
        }
    }

    private static void putIfAbsent(ObjectNode o, String field, boolean value) {
        if (!o.has(field)) {
            o.put(field, value);
        }
    }

    private static void podSpec(ObjectNode spec) {
        if (!spec.has("restartPolicy")) {
            spec.put("restartPolicy", "Always");
        }
        if (!spec.has("dnsPolicy")) {
            spec.put("dnsPolicy", "ClusterFirst");
        }
        if (!spec.has("schedulerName")) {
            spec.put("schedulerName", "default-scheduler");
        }
        putIfAbsent(spec, "terminationGracePeriodSeconds", 30);
        if (!spec.has("serviceAccountName")) {
            spec.put("serviceAccountName", spec.path("serviceAccount").asText("default"));
        }
        if (!spec.has("securityContext")) {
            spec.putObject("securityContext");
        }
        for (String list : new String[]{"containers", "initContainers"}) {
            if (spec.path(list) instanceof ArrayNode containers) {
                for (JsonNode c : containers) {
                    if (c instanceof ObjectNode co) {
                        if (!co.has("imagePullPolicy")) {
                            String image = co.path("image").asText("");
                            String tag = image.contains(":") && image.lastIndexOf(':') > image.lastIndexOf('/') ? image.substring(image.lastIndexOf(':') + 1) : "latest";
                            co.put("imagePullPolicy", tag.equals("latest") ? "Always" : "IfNotPresent");
                        }
                        if (!co.has("terminationMessagePath")) {
                            co.put("terminationMessagePath", "/dev/termination-log");
                        }
                        if (!co.has("terminationMessagePolicy")) {
                            co.put("terminationMessagePolicy", "File");
                        }
                        if (!co.has("resources")) {
                            co.putObject("resources");
                        }
                        for (JsonNode p : co.path("ports")) {
                            if (p instanceof ObjectNode po && !po.has("protocol")) {
                                po.put("protocol", "TCP");
                            }
                        }
                    }
                }
            }
        }
    }
}
