/*
 * apply picks the patch kind from the content type, parses the body (YAML for apply-patch, JSON
 * otherwise), works on a deep copy of the target and returns null on any exception. merge sets or
 * removes fields recursively; strategic also handles $ directives and hands arrays to list. list
 * merges object elements by the key mergeKey picks, unions finalizers, reorders by
 * $setElementOrder and otherwise replaces the array, with clean stripping directives from copied
 * values.
 */
package com.jalvezo.stubs.kube;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import io.fabric8.zjsonpatch.JsonPatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.jalvezo.stubs.kube.KubeStandIn.JSON;

/**
 * The four patch types of the Kubernetes API (part of the Kubernetes API stand-in, see
 * {@link KubeStandIn}): JSON patch, JSON merge patch, strategic merge patch (what
 * {@code kubectl apply}, {@code rollout restart} and {@code edit} send; lists of containers, ports,
 * env, volumes … merge by their key, with the {@code $patch}, {@code $setElementOrder},
 * {@code $deleteFromPrimitiveList} and {@code $retainKeys} directives) and server-side apply
 * (taken as a strategic merge of the applied YAML or JSON).
 */
final class Patches {

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    /**
     * Merge keys here depend on the field name alone, whatever object holds the list, whereas
     * Kubernetes takes them from each type's schema, so such a list always merges here even where
     * the real API would replace it.
     */
    private static final Map<String, String> MERGE_KEYS = Map.ofEntries(
            Map.entry("containers", "name"), Map.entry("initContainers", "name"), Map.entry("ephemeralContainers", "name"),
            Map.entry("env", "name"), Map.entry("volumes", "name"), Map.entry("imagePullSecrets", "name"),
            Map.entry("resourceClaims", "name"), Map.entry("schedulingGates", "name"), Map.entry("volumeMounts", "mountPath"),
            Map.entry("volumeDevices", "devicePath"), Map.entry("hostAliases", "ip"), Map.entry("conditions", "type"),
            Map.entry("ownerReferences", "uid"), Map.entry("taints", "key"), Map.entry("addresses", "type"),
            Map.entry("secrets", "name"), Map.entry("imagePullSecretsRefs", "name"), Map.entry("topologySpreadConstraints", "topologyKey"));

    private static final Set<String> MERGED_PRIMITIVE_LISTS = Set.of("finalizers");

    private Patches() {
    }

    /** The patched copy of {@code target}, or null where the patch can't be read or applied. */
    static JsonNode apply(JsonNode target, String patchText, String contentType) {
        String ct = contentType == null ? "" : contentType.toLowerCase();
        try {
            // No field ownership is kept here: managedFields are not tracked and no conflicts are
            // raised, unlike Kubernetes, which answers a conflicting apply with 409.
            if (ct.contains("apply-patch")) {
                JsonNode patch = YAML.readTree(patchText);
                return strategic(target == null ? JSON.createObjectNode() : target.deepCopy(), patch);
            }
            JsonNode patch = JSON.readTree(patchText);
            if (ct.contains("json-patch")) {
                return JsonPatch.apply(patch, target);
            }
            if (ct.contains("strategic-merge-patch")) {
                return strategic(target.deepCopy(), patch);
            }
            return merge(target.deepCopy(), patch);
        } catch (Exception e) {
            return null;
        }
    }

    /** RFC 7386 JSON merge patch. */
    static JsonNode merge(JsonNode target, JsonNode patch) {
        if (!patch.isObject()) {
            return patch.deepCopy();
        }
        ObjectNode t = target != null && target.isObject() ? (ObjectNode) target : JSON.createObjectNode();
        patch.fields().forEachRemaining(e -> {
            if (e.getValue().isNull()) {
                t.remove(e.getKey());
            } else {
                t.set(e.getKey(), merge(t.get(e.getKey()), e.getValue()));
            }
        });
        return t;
    }

    /** Strategic merge patch; null means "delete this". */
    static JsonNode strategic(JsonNode target, JsonNode patch) {
        if (!patch.isObject()) {
            return patch.deepCopy();
        }
        String directive = patch.path("$patch").asText("");
        if (directive.equals("delete")) {
            return null;
        }
        if (directive.equals("replace")) {
            return clean(patch);
        }
        ObjectNode t = target != null && target.isObject() ? (ObjectNode) target : JSON.createObjectNode();
        JsonNode retain = patch.get("$retainKeys");
        List<Map.Entry<String, JsonNode>> fields = new ArrayList<>();
        patch.fields().forEachRemaining(fields::add);
        for (Map.Entry<String, JsonNode> e : fields) {
            String key = e.getKey();
            JsonNode value = e.getValue();
            if (key.startsWith("$deleteFromPrimitiveList/")) {
                String field = key.substring("$deleteFromPrimitiveList/".length());
                if (t.get(field) instanceof ArrayNode list) {
                    Set<String> gone = new HashSet<>();
                    value.forEach(v -> gone.add(v.asText()));
                    ArrayNode kept = JSON.createArrayNode();
                    list.forEach(v -> {
                        if (!gone.contains(v.asText())) {
                            kept.add(v);
                        }
                    });
                    t.set(field, kept);
                }
                continue;
            }
            if (key.startsWith("$")) {
                continue;
            }
            if (value.isNull()) {
                t.remove(key);
            } else if (value.isObject()) {
                JsonNode merged = strategic(t.get(key), value);
                if (merged == null) {
                    t.remove(key);
                } else {
                    t.set(key, merged);
                }
            } else if (value.isArray()) {
                t.set(key, list(key, t.get(key), (ArrayNode) value, patch.get("$setElementOrder/" + key)));
            } else {
                t.set(key, value.deepCopy());
            }
        }
        if (retain != null && retain.isArray()) {
            Set<String> keep = new HashSet<>();
            retain.forEach(k -> keep.add(k.asText()));
            List<String> names = new ArrayList<>();
            t.fieldNames().forEachRemaining(names::add);
            for (String n : names) {
                if (!keep.contains(n)) {
                    t.remove(n);
                }
            }
        }
        return t;
    }

    private static JsonNode list(String field, JsonNode current, ArrayNode patch, JsonNode order) {
        for (JsonNode p : patch) {
            if (p.isObject() && p.path("$patch").asText("").equals("replace") && p.size() == 1) {
                ArrayNode out = JSON.createArrayNode();
                patch.forEach(x -> {
                    if (x != p) {
                        out.add(clean(x));
                    }
                });
                return out;
            }
        }
        ArrayNode cur = current instanceof ArrayNode a ? a.deepCopy() : JSON.createArrayNode();
        if (MERGED_PRIMITIVE_LISTS.contains(field)) {
            Set<String> seen = new LinkedHashSet<>();
            ArrayNode out = JSON.createArrayNode();
            for (JsonNode v : cur) {
                if (seen.add(v.asText())) {
                    out.add(v);
                }
            }
            for (JsonNode v : patch) {
                if (seen.add(v.asText())) {
                    out.add(v);
                }
            }
            return out;
        }
        String key = mergeKey(field, patch, cur);
        if (key == null) {
            ArrayNode out = JSON.createArrayNode();
            patch.forEach(x -> out.add(clean(x)));
            return out;
        }
        for (JsonNode p : patch) {
            if (!p.isObject()) {
                continue;
            }
            String id = p.path(key).asText();
            int at = -1;
            for (int i = 0; i < cur.size(); i++) {
                if (cur.get(i).path(key).asText().equals(id)) {
                    at = i;
                    break;
                }
            }
            if (p.path("$patch").asText("").equals("delete")) {
                if (at >= 0) {
                    cur.remove(at);
                }
                continue;
            }
            if (at >= 0) {
                JsonNode merged = strategic(cur.get(at), p);
                if (merged == null) {
                    cur.remove(at);
                } else {
                    cur.set(at, merged);
                }
            } else {
                cur.add(clean(p));
            }
        }
        if (order instanceof ArrayNode ord && !ord.isEmpty()) {
            ArrayNode sorted = JSON.createArrayNode();
            Set<Integer> used = new HashSet<>();
            for (JsonNode o : ord) {
                String id = o.path(key).asText();
                for (int i = 0; i < cur.size(); i++) {
                    if (!used.contains(i) && cur.get(i).path(key).asText().equals(id)) {
                        sorted.add(cur.get(i));
                        used.add(i);
                        break;
                    }
                }
            }
            for (int i = 0; i < cur.size(); i++) {
                if (!used.contains(i)) {
                    sorted.add(cur.get(i));
                }
            }
            return sorted;
        }
        return cur;
    }

    private static String mergeKey(String field, ArrayNode patch, ArrayNode current) {
        if (field.equals("ports")) {
            JsonNode sample = patch.isEmpty() ? (current.isEmpty() ? null : current.get(0)) : patch.get(0);
            if (sample == null || !sample.isObject()) {
                return null;
            }
            return sample.has("containerPort") ? "containerPort" : sample.has("port") ? "port" : null;
        }
        String key = MERGE_KEYS.get(field);
        if (key == null) {
            return null;
        }
        for (JsonNode p : patch) {
            if (!p.isObject()) {
                return null;
            }
        }
        return key;
    }

    /** A copy without the patch directives. */
    private static JsonNode clean(JsonNode n) {
        if (n.isObject()) {
            ObjectNode o = JSON.createObjectNode();
            n.fields().forEachRemaining(e -> {
                if (!e.getKey().startsWith("$")) {
                    o.set(e.getKey(), clean(e.getValue()));
                }
            });
            return o;
        }
        if (n.isArray()) {
            ArrayNode a = JSON.createArrayNode();
            n.forEach(x -> a.add(clean(x)));
            return a;
        }
        return n.deepCopy();
    }
}
