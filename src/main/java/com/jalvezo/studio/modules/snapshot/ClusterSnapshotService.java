/*
 * Reads a namespace's configuration-type resources through kubectl as JSON, removes runtime-only
 * fields and can mask secret values. The result is kept as an in-memory snapshot record, which can
 * be saved to or loaded from a JSON file with the same ObjectMapper. Cloning reuses the export,
 * creates the target namespace, and re-applies each cleaned resource with its namespace rewritten
 * and, if asked, replicas set to zero. Cluster access goes only through the facade's client and
 * apply members. Most failures become empty snapshots or an unsuccessful CloneResult rather than
 * exceptions.
 */
package com.jalvezo.studio.modules.snapshot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvezo.studio.kubectl.KubectlFacade;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class ClusterSnapshotService {
    /**
     * Export checks this for null and then returns an empty snapshot.
     */
    private final KubectlFacade kubectl;

    /**
     * One cleaned resource. cleanJson is the whole object pretty-printed after cleaning. isSecret
     * is set when the kind is Secret, compared ignoring case.
     */
    public record SnapshotResource(
        String kind,
        String name,
        String apiVersion,
        String cleanJson,
        boolean isSecret
    ) {}

    /**
     * Resources keep the order in which kubectl listed them. Fallback snapshots get the first 8
     * characters of a random UUID as their id; parsed snapshots get "snap-" plus epoch seconds.
     */
    public record NamespaceSnapshot(
        String snapshotId,
        String clusterContext,
        String namespace,
        String timestamp,
        List<SnapshotResource> resources
    ) {}

    /**
     * resourcesCloned counts the resources whose apply succeeded.
     */
    public record CloneResult(
        boolean success,
        String sourceNamespace,
        String targetNamespace,
        int resourcesCloned,
        String message
    ) {}

    /**
     * Shared by parsing, pretty-printing and file save/load, so saved files use the same JSON
     * mapping that loading expects.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public ClusterSnapshotService(KubectlFacade kubectl) {
        this.kubectl = kubectl;
    }

    /**
     * Reads the main namespace resources and builds a metadata-cleaned snapshot in memory.
     */
    public CompletableFuture<NamespaceSnapshot> exportNamespaceSnapshot(String context, String namespace, boolean sanitizeSecrets) {
        // A null, blank or "All" (any case) namespace becomes "default", because the query below
        // needs one concrete -n value.
        String ns = (namespace == null || namespace.isBlank() || namespace.equalsIgnoreCase("All")) ? "default" : namespace;
        
        // All listed types are fetched in a single kubectl get call.
        String resourceTypes = "configmaps,secrets,services,deployments,statefulsets,ingresses,persistentvolumeclaims";
        if (kubectl == null || kubectl.client == null) {
            return CompletableFuture.completedFuture(new NamespaceSnapshot(UUID.randomUUID().toString().substring(0, 8), context, ns, Instant.now().toString(), Collections.emptyList()));
        }
        // A failed result, empty output and an exception all give an empty resource list with a
        // random id. An empty snapshot therefore looks the same as an empty namespace.
        return kubectl.client.exec(context, "get", resourceTypes, "-n", ns, "-o", "json")
            .thenApply(res -> {
                if (!res.success() || res.stdout() == null || res.stdout().isBlank()) {
                    return new NamespaceSnapshot(UUID.randomUUID().toString().substring(0, 8), context, ns, Instant.now().toString(), Collections.emptyList());
                }
                return parseAndCleanSnapshot(res.stdout(), context, ns, sanitizeSecrets);
            })
            .exceptionally(ex -> {
                return new NamespaceSnapshot(UUID.randomUUID().toString().substring(0, 8), context, ns, Instant.now().toString(), Collections.emptyList());
            });
    }

    /**
     * Parses a raw kubectl JSON list, skipping default service account token secrets and stripping runtime metadata and status.
     */
    public NamespaceSnapshot parseAndCleanSnapshot(String rawJson, String context, String namespace, boolean sanitizeSecrets) {
        // Items that are not JSON objects are skipped. If an error occurs partway through, the
        // resources gathered so far are still returned in a snapshot.
        List<SnapshotResource> resources = new ArrayList<>();
        try {
            JsonNode root = mapper.readTree(rawJson);
            JsonNode items = root.get("items");
            if (items != null && items.isArray()) {
                for (JsonNode item : items) {
                    if (item instanceof ObjectNode obj) {
                        String kind = obj.path("kind").asText("");
                        String apiVersion = obj.path("apiVersion").asText("");
                        String name = obj.path("metadata").path("name").asText("");
                        boolean isSecret = "Secret".equalsIgnoreCase(kind);

                        // Skip standard service account tokens
                        if (isSecret && name.startsWith("default-token-")) {
                            continue;
                        }

                        // Prune noisy runtime cluster metadata
                        cleanMetadata(obj);

                        // Sanitize secrets (replace actual base64 data with redacted markers)
                        if (isSecret && sanitizeSecrets) {
                            redactSecretData(obj);
                        }

                        // Remove status block entirely as it's runtime state
                        obj.remove("status");

                        // Printed after all removals, so the stored text reflects the cleaning.
                        // Mutating obj is fine because the parsed tree is local.
                        String cleanJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
                        resources.add(new SnapshotResource(kind, name, apiVersion, cleanJson, isSecret));
                    }
                }
            }
        } catch (Exception e) {
            // Gracefully handle parse errors
        }

        // Ids are at one-second resolution, so two snapshots taken in the same second share an id.
        String id = "snap-" + Instant.now().getEpochSecond();
        return new NamespaceSnapshot(id, context, namespace, Instant.now().toString(), resources);
    }

    /**
     * Clones a namespace's resources into another namespace in the same cluster,
     * optionally scaling Deployments and StatefulSets to zero replicas.
     */
    public CompletableFuture<CloneResult> cloneNamespace(
        String context,
        String sourceNamespace,
        String targetNamespace,
        boolean sanitizeSecrets,
        boolean scaleToZero,
        Consumer<String> progressLog
    ) {
        // Rejects a blank target, or a target equal to the source ignoring case. Example: source
        // "app" with target "APP" fails here before any kubectl call.
        if (targetNamespace == null || targetNamespace.isBlank() || targetNamespace.trim().equalsIgnoreCase(sourceNamespace)) {
            return CompletableFuture.completedFuture(new CloneResult(false, sourceNamespace, targetNamespace, 0, "Invalid target namespace name."));
        }

        // Trimmed and lowercased, so " Staging " becomes "staging", as Kubernetes namespace names
        // must be lowercase.
        String cleanTarget = targetNamespace.trim().toLowerCase(Locale.ROOT);

        if (progressLog != null) {
            progressLog.accept("📦 Step 1/3: Exporting snapshot of namespace '" + sourceNamespace + "'...");
        }

        // The export turns its own failures into empty snapshots, so this stage always receives a
        // snapshot.
        return exportNamespaceSnapshot(context, sourceNamespace, sanitizeSecrets)
            .thenCompose(snapshot -> {
                if (snapshot.resources().isEmpty() && progressLog != null) {
                    progressLog.accept("⚠️ No resources found in namespace '" + sourceNamespace + "' to clone.");
                }

                if (progressLog != null) {
                    progressLog.accept("🛠 Step 2/3: Creating target namespace '" + cleanTarget + "'...");
                }

                // Create target namespace, ignore if it already exists
                return kubectl.client.exec(context, "create", "namespace", cleanTarget)
                    .thenCompose(createRes -> {
                        if (progressLog != null) {
                            progressLog.accept("🚀 Step 3/3: Replaying " + snapshot.resources().size() + " resources into '" + cleanTarget + "'...");
                        }

                        // Apply resources using transformed JSON
                        List<CompletableFuture<Integer>> applyFutures = new ArrayList<>();
                        for (SnapshotResource res : snapshot.resources()) {
                            // Each resource is re-parsed from cleanJson, so editing the copy
                            // leaves the snapshot's stored JSON unchanged.
                            try {
                                // Modify namespace inside the clean JSON
                                ObjectNode node = (ObjectNode) mapper.readTree(res.cleanJson());
                                if (node.has("metadata")) {
                                    JsonNode metadataNode = node.get("metadata");
                                    if (metadataNode instanceof ObjectNode meta) {
                                        // Without this, the metadata would keep the source
                                        // namespace and the apply would target it.
                                        meta.put("namespace", cleanTarget);
                                    }
                                }

                                // Handle Scale-to-Zero for Deployments and StatefulSets
                                if (scaleToZero && ("Deployment".equalsIgnoreCase(res.kind()) || "StatefulSet".equalsIgnoreCase(res.kind()))) {
                                    if (node.has("spec")) {
                                        JsonNode specNode = node.get("spec");
                                        if (specNode instanceof ObjectNode spec) {
                                            spec.put("replicas", 0);
                                        }
                                    }
                                }

                                String modifiedJson = mapper.writeValueAsString(node);
                                // All applies are started at once, in "CREATE" mode, without
                                // waiting for each other.
                                CompletableFuture<Integer> fut = kubectl.apply.apply(
                                    context, 
                                    modifiedJson, 
                                    "CREATE"
                                );
                                applyFutures.add(fut);
                            } catch (Exception ex) {
                                // A resource that fails to transform is logged and skipped, and
                                // the others are still applied.
                                if (progressLog != null) {
                                    progressLog.accept("❌ Failed to transform " + res.kind() + "/" + res.name());
                                }
                            }
                        }

                        // allOf waits for every apply; a resource counts as cloned when its apply
                        // exits with 0, and the clone fails unless every resource was cloned.
                        return CompletableFuture.allOf(applyFutures.toArray(new CompletableFuture[0]))
                            .thenApply(v -> {
                                int cloned = (int) applyFutures.stream().filter(f -> f.join() == 0).count();
                                if (cloned < snapshot.resources().size()) {
                                    return new CloneResult(false, sourceNamespace, cleanTarget, cloned, "Only " + cloned + " of " + snapshot.resources().size() + " resources were cloned.");
                                }
                                if (progressLog != null) {
                                    progressLog.accept("✅ Successfully cloned namespace '" + sourceNamespace + "' ➔ '" + cleanTarget + "'!");
                                }
                                return new CloneResult(true, sourceNamespace, cleanTarget, cloned, "Cloned " + cloned + " resources successfully.");
                            });
                    });
            })
            .exceptionally(ex -> {
                // Reached when namespace creation or any apply completes exceptionally; the target
                // reported is the normalized name.
                return new CloneResult(false, sourceNamespace, cleanTarget, 0, "Clone failed: " + ex.getMessage());
            });
    }

    /**
     * Saves the snapshot to a JSON file on disk.
     */
    public void saveSnapshotToFile(NamespaceSnapshot snapshot, File targetFile) throws Exception {
        // The whole record is serialized, with each resource's cleanJson embedded as a string
        // value.
        String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(snapshot);
        Files.writeString(targetFile.toPath(), json, StandardCharsets.UTF_8);
    }

    /**
     * Deserializes a snapshot JSON file from disk into memory.
     */
    public NamespaceSnapshot loadSnapshotFromFile(File sourceFile) throws Exception {
        String json = Files.readString(sourceFile.toPath(), StandardCharsets.UTF_8);
        // Mapping back relies on the record component names matching the keys written by
        // saveSnapshotToFile.
        return mapper.readValue(json, NamespaceSnapshot.class);
    }

    /**
     * Removes server-assigned fields, so the object can be created again elsewhere.
     * ownerReferences is dropped so copies are not tied to the source owners' UIDs. Name,
     * namespace, labels and annotations are kept.
     */
    private void cleanMetadata(ObjectNode obj) {
        if (obj.has("metadata") && obj.get("metadata") instanceof ObjectNode meta) {
            meta.remove("uid");
            meta.remove("resourceVersion");
            meta.remove("generation");
            meta.remove("creationTimestamp");
            meta.remove("managedFields");
            meta.remove("selfLink");
            meta.remove("ownerReferences");
        }
        if ("Service".equalsIgnoreCase(obj.path("kind").asText("")) && obj.get("spec") instanceof ObjectNode svcSpec
                && !"None".equals(svcSpec.path("clusterIP").asText(""))) {
            svcSpec.remove("clusterIP");
            svcSpec.remove("clusterIPs");
        }
        if ("PersistentVolumeClaim".equalsIgnoreCase(obj.path("kind").asText("")) && obj.get("spec") instanceof ObjectNode pvcSpec) {
            pvcSpec.remove("volumeName");
        }
    }

    /**
     * Every value under data is replaced with the fixed constant, and every stringData value with
     * "REDACTED". Keys are kept, so consumers still see which entries exist.
     */
    private void redactSecretData(ObjectNode obj) {
        String dummyBase64 = "cmVkYWN0ZWQ="; // base64 encoded "redacted"
        if (obj.has("data") && obj.get("data") instanceof ObjectNode data) {
            Iterator<String> fields = data.fieldNames();
            // Field names are copied into a list before any put, so the iterator is not used while
            // the object is being modified.
            List<String> keys = new ArrayList<>();
            fields.forEachRemaining(keys::add);
            for (String k : keys) {
                data.put(k, dummyBase64);
            }
        }
        if (obj.has("stringData") && obj.get("stringData") instanceof ObjectNode strData) {
            Iterator<String> fields = strData.fieldNames();
            List<String> keys = new ArrayList<>();
            fields.forEachRemaining(keys::add);
            for (String k : keys) {
                strData.put(k, "REDACTED");
            }
        }
    }
}
