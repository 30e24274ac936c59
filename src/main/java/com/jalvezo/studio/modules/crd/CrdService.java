/*
 * Runs kubectl through the facade's client to list custom resource definitions and their
 * instances, and turns the JSON output into row objects. It also drafts a starter YAML manifest
 * from a definition's stored schema, and describes or deletes resources. The two listing methods
 * fold every failure into an empty list: a null facade or client, an unsuccessful run, blank
 * output or an exception. The schema text that parseCrdsJson stores on each CrdRow is what
 * generateBoilerplateYaml later re-parses, so both rely on it holding the openAPIV3Schema object.
 * Ages come from one shared helper measured against the current clock.
 */
package com.jalvezo.studio.modules.crd;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.kubectl.KubectlFacade;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CrdService {

    /**
     * Its client field is read directly and may be null; every method that runs kubectl checks it
     * before use.
     */
    private final KubectlFacade kubectl;
    /**
     * One shared mapper both reads kubectl output and pretty-prints schema and item nodes back to
     * text.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public CrdService(KubectlFacade kubectl) {
        this.kubectl = kubectl;
    }

    /**
     * Fetches and parses Custom Resource Definitions (CRDs) using JSON.
     */
    public CompletableFuture<List<CrdRow>> listCrds(String context) {
        // Without a client no process runs; the caller gets an already completed empty list.
        if (kubectl == null || kubectl.client == null) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        return kubectl.client.exec(context, "get", "customresourcedefinitions", "-o", "json")
                .thenApply(result -> {
                    if (!result.success() || result.stdout() == null || result.stdout().isBlank()) {
                        return Collections.<CrdRow>emptyList();
                    }
                    return parseCrdsJson(result.stdout());
                })
                .exceptionally(ex -> Collections.emptyList());
    }

    /**
     * Parses kubectl list output whose top-level "items" array holds definitions. path() yields
     * missing nodes rather than null, so absent fields fall to the asText defaults instead of
     * throwing.
     */
    public List<CrdRow> parseCrdsJson(String json) {
        List<CrdRow> list = new ArrayList<>();
        try {
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.get("items");
            if (items != null && items.isArray()) {
                for (JsonNode item : items) {
                    String name = item.path("metadata").path("name").asText("");
                    String creationTs = item.path("metadata").path("creationTimestamp").asText("");
                    String age = calculateAge(creationTs);

                    JsonNode spec = item.path("spec");
                    String group = spec.path("group").asText("");
                    String scope = spec.path("scope").asText("Namespaced");
                    String kind = spec.path("names").path("kind").asText("");
                    String plural = spec.path("names").path("plural").asText("");

                    // Defaults used when the definition has no versions array: version "v1" and an
                    // empty schema object.
                    String version = "v1";
                    String schemaJson = "{}";

                    JsonNode versions = spec.path("versions");
                    if (versions.isArray() && !versions.isEmpty()) {
                        // Find storage or served version
                        JsonNode bestVer = versions.get(0);
                        // The first entry flagged either storage or served wins, and the first
                        // entry is kept when none is flagged. For [v1beta1 served, v1 storage and
                        // served] the result is v1beta1, because a served flag on an earlier entry
                        // is enough.
                        for (JsonNode v : versions) {
                            if (v.path("storage").asBoolean(false) || v.path("served").asBoolean(false)) {
                                bestVer = v;
                                break;
                            }
                        }
                        version = bestVer.path("name").asText("v1");

                        JsonNode schemaNode = bestVer.path("schema").path("openAPIV3Schema");
                        if (!schemaNode.isMissingNode()) {
                            // The schema is kept as a string on the row, and
                            // generateBoilerplateYaml parses it again.
                            schemaJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(schemaNode);
                        }
                    }

                    list.add(new CrdRow(name, group, version, kind, plural, scope, age, schemaJson));
                }
            }
        } catch (Exception e) {
            // Malformed JSON keeps the rows parsed so far
        }
        // Orders by group, then kind: group "a.io" comes before "b.io", and within one group kind
        // "Issuer" comes before "Zone".
        list.sort(Comparator.comparing(CrdRow::group).thenComparing(CrdRow::kind));
        return list;
    }

    /**
     * Lists actual Custom Resource instances corresponding to a CRD.
     *
     * @param plural CRD plural (e.g., "certificates")
     * @param group CRD group (e.g., "cert-manager.io")
     * @param namespace Kubernetes namespace (or "All")
     */
    public CompletableFuture<List<CustomResourceInstanceRow>> listInstances(String context, String plural, String group, String namespace) {
        // Builds the qualified resource name, e.g. plural "certificates" and group
        // "cert-manager.io" give "certificates.cert-manager.io". A blank group uses the plural
        // alone, and a blank plural produces an empty target, so no query is made.
        String targetResource = plural != null && !plural.isBlank() ? (group != null && !group.isBlank() ? plural + "." + group : plural) : "";
        if (targetResource.isBlank()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        List<String> args = new ArrayList<>(List.of("get", targetResource, "-o", "json"));
        // A null, blank or "All" namespace (any case) queries every namespace with -A; any other
        // value limits the query with -n.
        if (namespace == null || namespace.isBlank() || namespace.equalsIgnoreCase("All")) {
            args.add("-A");
        } else {
            args.add("-n");
            args.add(namespace);
        }

        // The target check runs first, so a blank plural returns empty even when a client exists.
        if (kubectl == null || kubectl.client == null) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        return kubectl.client.exec(context, args.toArray(new String[0]))
                .thenApply(result -> {
                    if (!result.success() || result.stdout() == null || result.stdout().isBlank()) {
                        return Collections.<CustomResourceInstanceRow>emptyList();
                    }
                    return parseInstancesJson(result.stdout());
                })
                .exceptionally(ex -> Collections.emptyList());
    }

    /**
     * Reads the same "items" shape as parseCrdsJson but keeps kubectl's order, with no sort.
     */
    public List<CustomResourceInstanceRow> parseInstancesJson(String json) {
        List<CustomResourceInstanceRow> list = new ArrayList<>();
        try {
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.get("items");
            if (items != null && items.isArray()) {
                for (JsonNode item : items) {
                    String name = item.path("metadata").path("name").asText("");
                    String namespace = item.path("metadata").path("namespace").asText("");
                    String kind = item.path("kind").asText("");
                    String apiVersion = item.path("apiVersion").asText("");
                    String creationTs = item.path("metadata").path("creationTimestamp").asText("");
                    String age = calculateAge(creationTs);

                    // Status from phase, state or a Ready/Healthy condition if present
                    String status = "Active";
                    // Precedence is phase, then state, then conditions, and only the first Ready
                    // or Healthy condition counts. A status object with none of these leaves
                    // "Active".
                    JsonNode statusNode = item.path("status");
                    if (!statusNode.isMissingNode()) {
                        if (statusNode.has("phase")) {
                            status = statusNode.path("phase").asText("Active");
                        } else if (statusNode.has("state")) {
                            status = statusNode.path("state").asText("Active");
                        } else if (statusNode.has("conditions") && statusNode.path("conditions").isArray()) {
                            for (JsonNode cond : statusNode.path("conditions")) {
                                String type = cond.path("type").asText("");
                                String condStatus = cond.path("status").asText("");
                                if ("Ready".equalsIgnoreCase(type) || "Healthy".equalsIgnoreCase(type)) {
                                    // Example: type Ready, status False, reason Pending gives
                                    // "Degraded (Pending)"; with no reason it reads "Degraded
                                    // (False)". Status True gives "Ready".
                                    status = "True".equalsIgnoreCase(condStatus) ? "Ready" : "Degraded (" + cond.path("reason").asText("False") + ")";
                                    break;
                                }
                            }
                        }
                    }

                    // A write failure here jumps to the catch and ends the loop, so this item and
                    // all later ones are dropped.
                    String rawJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(item);
                    list.add(new CustomResourceInstanceRow(name, namespace, kind, apiVersion, status, age, rawJson));
                }
            }
        } catch (Exception e) {
            // Malformed JSON keeps the rows parsed so far
        }
        return list;
    }

    /**
     * Generates an elegant, structured boilerplate YAML draft populated from OpenAPI v3 specification schemas.
     */
    public String generateBoilerplateYaml(CrdRow crd, String targetNamespace) {
        if (crd == null) return "# No CRD selected";
        // A null, blank or "All" namespace falls back to "default", since a manifest needs one
        // concrete namespace.
        String ns = (targetNamespace == null || targetNamespace.isBlank() || targetNamespace.equalsIgnoreCase("All")) ? "default" : targetNamespace;

        StringBuilder sb = new StringBuilder();
        // Built as group/version from the row, e.g. "cert-manager.io" and "v1" give "apiVersion:
        // cert-manager.io/v1".
        sb.append("apiVersion: ").append(crd.group()).append("/").append(crd.version()).append("\n");
        sb.append("kind: ").append(crd.kind()).append("\n");
        sb.append("metadata:\n");
        sb.append("  name: example-").append(crd.kind().toLowerCase(Locale.ROOT)).append("\n");
        
        // Only a scope of "Cluster" (any case) omits the namespace; any other value, including the
        // "Namespaced" default, writes it.
        if (!"Cluster".equalsIgnoreCase(crd.scope())) {
            sb.append("  namespace: ").append(ns).append("\n");
        }

        sb.append("spec:\n");

        boolean generatedProperties = false;
        try {
            JsonNode schema = mapper.readTree(crd.rawSchemaJson());
            // Only the first level of spec properties is emitted, and nested property definitions
            // are not walked.
            JsonNode specProps = schema.path("properties").path("spec").path("properties");
            if (specProps.isObject() && !specProps.isEmpty()) {
                Iterator<Map.Entry<String, JsonNode>> fields = specProps.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> entry = fields.next();
                    String propName = entry.getKey();
                    JsonNode propDef = entry.getValue();
                    // A property with no "type" is treated as a string and gets the quoted
                    // placeholder.
                    String type = propDef.path("type").asText("string");
                    String desc = propDef.path("description").asText("");

                    // Append description comment if present
                    if (!desc.isBlank()) {
                        String cleanDesc = desc.replace("\n", " ");
                        // Descriptions are flattened to one line and capped at 60 characters: a
                        // 75-character text becomes its first 57 characters plus "...".
                        if (cleanDesc.length() > 60) cleanDesc = cleanDesc.substring(0, 57) + "...";
                        sb.append("  # ").append(cleanDesc).append("\n");
                    }

                    // Write a placeholder value by type
                    switch (type) {
                        case "integer", "number" -> sb.append("  ").append(propName).append(": 1\n");
                        case "boolean" -> sb.append("  ").append(propName).append(": true\n");
                        case "array" -> {
                            sb.append("  ").append(propName).append(":\n");
                            sb.append("    - item-1\n");
                        }
                        case "object" -> {
                            sb.append("  ").append(propName).append(":\n");
                            sb.append("    enabled: true\n");
                        }
                        default -> sb.append("  ").append(propName).append(": \"value\"\n");
                    }
                    generatedProperties = true;
                }
            }
        } catch (Exception e) {
            // Handled below
        }

        // The flag stays false when the schema has no spec properties or fails to parse before any
        // field is written. In that case a minimal body keeps "spec:" from being left empty.
        if (!generatedProperties) {
            sb.append("  enabled: true\n");
            sb.append("  # Provide custom resource specifications here\n");
        }

        return sb.toString();
    }

    /**
     * Describes full CRD definition details for details tab.
     */
    public CompletableFuture<String> describeCrd(String context, String crdName) {
        // With no client, returns a fixed text naming the CRD instead of running kubectl.
        if (kubectl == null || kubectl.client == null) {
            return CompletableFuture.completedFuture("CRD description: " + crdName + " (OpenAPI v3 schema active)");
        }
        // There is no exceptionally handler here, so a run that throws fails the returned future,
        // unlike the listing methods.
        return kubectl.client.exec(context, "describe", "crd", crdName).thenApply(res -> {
            if (res.success()) {
                return res.stdout();
            }
            // On failure, stdout is appended to the message.
            return "Failed to describe CRD: " + res.stdout();
        });
    }

    public CompletableFuture<Boolean> deleteInstance(String context, String plural, String group, String namespace, String name) {
        if (kubectl == null || kubectl.client == null) {
            // With no client, reports true without deleting anything.
            return CompletableFuture.completedFuture(true);
        }
        // Always joins plural and group with a dot, e.g. "certificates.cert-manager.io", with no
        // blank-group check as in listInstances.
        String target = plural + "." + group;
        List<String> args = new ArrayList<>(List.of("delete", target, name));
        // A blank or "All" namespace adds no -n flag, so kubectl falls back to the namespace of
        // its current context.
        if (namespace != null && !namespace.isBlank() && !namespace.equalsIgnoreCase("All")) {
            args.add("-n");
            args.add(namespace);
        }
        return kubectl.client.exec(context, args.toArray(new String[0])).thenApply(res -> res.success());
    }

    /**
     * Reports the largest whole unit: 26 hours gives "1d", 90 minutes gives "1h", and 30 seconds
     * gives "1m" because minutes are raised to at least 1. A timestamp in the future has a
     * negative duration and also yields "1m". Text that Instant.parse rejects yields "Unknown".
     */
    private String calculateAge(String timestamp) {
        if (timestamp == null || timestamp.isBlank()) return "Unknown";
        try {
            Instant created = Instant.parse(timestamp);
            Duration d = Duration.between(created, Instant.now());
            long days = d.toDays();
            if (days > 0) return days + "d";
            long hours = d.toHours();
            if (hours > 0) return hours + "h";
            long minutes = d.toMinutes();
            return Math.max(1, minutes) + "m";
        } catch (Exception e) {
            return "Unknown";
        }
    }
}
