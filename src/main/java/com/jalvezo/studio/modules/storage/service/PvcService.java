/*
 * Lists, describes, exports, deletes and resizes persistent volume claims by running kubectl
 * through KubectlClient and shaping its output. list asks for JSON and hands stdout to parseList,
 * which turns each item into a PvcRow with display-ready text. The other calls return kubectl's
 * stdout, exit code or a success flag without change. Every call is asynchronous and passes the
 * context straight through, and formatAge is static so StorageClassService reuses it.
 */
package com.jalvezo.studio.modules.storage.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;
import com.jalvezo.studio.modules.storage.model.PvcRow;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class PvcService {
    private final KubectlClient kubectl;
    private final ObjectMapper mapper = new ObjectMapper();

    public PvcService(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    public CompletableFuture<List<PvcRow>> list(String context, String namespace) {
        // A null, blank, "All" or "all-namespaces" namespace, in any case, switches to -A and
        // lists claims across every namespace; any other value is passed with -n.
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace) || "all-namespaces".equalsIgnoreCase(namespace)) {
            return kubectl.exec(context, "get", "pvc", "-A", "-o", "json")
                    .thenApply(res -> parseList(res.stdout()));
        }
        return kubectl.exec(context, "get", "pvc", "-n", namespace, "-o", "json")
                .thenApply(res -> parseList(res.stdout()));
    }

    public List<PvcRow> parseList(String json) {
        List<PvcRow> rows = new ArrayList<>();
        // Empty or null output yields an empty list rather than a parse error.
        if (json == null || json.isBlank()) return rows;

        // Any exception, including unparsable JSON, is swallowed. The method then returns the rows
        // built before it, which is an empty list if readTree failed.
        try {
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.path("items");
            if (items.isArray()) {
                for (JsonNode item : items) {
                    String name = item.path("metadata").path("name").asText("");
                    // Missing fields fall back to display defaults: namespace "default", phase
                    // "Pending" and volume "-".
                    String ns = item.path("metadata").path("namespace").asText("default");
                    String status = item.path("status").path("phase").asText("Pending");
                    String volume = item.path("spec").path("volumeName").asText("-");

                    // Try getting actual provisioned capacity first; fallback to requested resources
                    String capacity = item.path("status").path("capacity").path("storage").asText("");
                    if (capacity.isBlank()) {
                        capacity = item.path("spec").path("resources").path("requests").path("storage").asText("-");
                    }

                    // Extract access modes into human friendly format
                    List<String> modes = new ArrayList<>();
                    JsonNode accessModesNode = item.path("spec").path("accessModes");
                    if (accessModesNode.isArray()) {
                        for (JsonNode m : accessModesNode) {
                            String mode = m.asText();
                            switch (mode) {
                                case "ReadWriteOnce" -> modes.add("RWO");
                                case "ReadWriteMany" -> modes.add("RWX");
                                case "ReadOnlyMany" -> modes.add("ROX");
                                case "ReadWriteOncePod" -> modes.add("RWOP");
                                default -> modes.add(mode);
                            }
                        }
                    }
                    // Modes are joined with a comma and space, so [ReadWriteOnce, ReadOnlyMany]
                    // gives "RWO, ROX". Unknown modes pass through unchanged, and an absent or
                    // empty list gives "-".
                    String accessModesStr = modes.isEmpty() ? "-" : String.join(", ", modes);
                    String sc = item.path("spec").path("storageClassName").asText("-");
                    String age = formatAge(item.path("metadata").path("creationTimestamp").asText(""));

                    PvcRow row = new PvcRow(name, ns, status, volume, capacity, accessModesStr, sc, age);
                    // The full item is kept as compact JSON on the row alongside the formatted
                    // columns.
                    row.setRawJson(item.toString());
                    rows.add(row);
                }
            }
        } catch (Exception ignored) {
        }
        return rows;
    }

    public CompletableFuture<String> describe(String context, String namespace, String name) {
        // A null, blank or "All" namespace, in any case, omits -n and leaves the namespace to
        // kubectl's own default; yaml, delete and patchCapacity apply the same rule.
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            return kubectl.exec(context, "describe", "pvc", name).thenApply(ExecResult::stdout);
        }
        return kubectl.exec(context, "describe", "pvc", name, "-n", namespace).thenApply(ExecResult::stdout);
    }

    public CompletableFuture<String> yaml(String context, String namespace, String name) {
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            return kubectl.exec(context, "get", "pvc", name, "-o", "yaml").thenApply(ExecResult::stdout);
        }
        return kubectl.exec(context, "get", "pvc", name, "-n", namespace, "-o", "yaml").thenApply(ExecResult::stdout);
    }

    public CompletableFuture<Integer> delete(String context, String namespace, String name) {
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            // This completes with kubectl's exit code, so callers must test for zero themselves.
            return kubectl.exec(context, "delete", "pvc", name).thenApply(ExecResult::exitCode);
        }
        return kubectl.exec(context, "delete", "pvc", name, "-n", namespace).thenApply(ExecResult::exitCode);
    }

    public CompletableFuture<Boolean> patchCapacity(String context, String namespace, String name, String newCapacity) {
        // newCapacity is inserted verbatim as the storage request, so "20Gi" gives
        // {"spec":{"resources":{"requests":{"storage":"20Gi"}}}}.
        String patchPayload = String.format("{\"spec\":{\"resources\":{\"requests\":{\"storage\":\"%s\"}}}}", newCapacity);
        
        List<String> args = new ArrayList<>(List.of("patch", "pvc", name));
        if (namespace != null && !namespace.isBlank() && !"All".equalsIgnoreCase(namespace)) {
            args.add("-n");
            args.add(namespace);
        }
        args.add("-p");
        args.add(patchPayload);
        
        // Only a zero exit code counts as success; the output text is discarded.
        return kubectl.exec(context, args.toArray(new String[0]))
                .thenApply(res -> res.exitCode() == 0);
    }

    /**
     * Turns an ISO-8601 instant into an age in a single unit, truncating at each step: 90061
     * seconds ago gives 1501 minutes, then 25 hours, then "1d". Future times clamp to "0s", and
     * blank or unparsable input gives "-".
     */
    public static String formatAge(String iso) {
        if (iso == null || iso.isBlank()) return "-";
        try {
            Instant created = Instant.parse(iso);
            long seconds = Math.max(0, Instant.now().getEpochSecond() - created.getEpochSecond());
            if (seconds < 60) return seconds + "s";
            long minutes = seconds / 60;
            if (minutes < 60) return minutes + "m";
            long hours = minutes / 60;
            if (hours < 24) return hours + "h";
            long days = hours / 24;
            return days + "d";
        } catch (Exception e) {
            return "-";
        }
    }
}
