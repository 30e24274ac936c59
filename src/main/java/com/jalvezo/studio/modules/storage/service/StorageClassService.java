/*
 * Lists, describes, exports and deletes storage classes through kubectl, and passes no namespace
 * because storage classes are cluster-scoped. list requests JSON, and parseList maps each item to
 * a StorageClassRow, reusing PvcService.formatAge for the age column. The other calls hand back
 * kubectl's stdout or exit code.
 */
package com.jalvezo.studio.modules.storage.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;
import com.jalvezo.studio.modules.storage.model.StorageClassRow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class StorageClassService {
    private final KubectlClient kubectl;
    private final ObjectMapper mapper = new ObjectMapper();

    public StorageClassService(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    public CompletableFuture<List<StorageClassRow>> list(String context) {
        return kubectl.exec(context, "get", "storageclass,sc", "-o", "json")
                .thenApply(res -> parseList(res.stdout()));
    }

    public List<StorageClassRow> parseList(String json) {
        List<StorageClassRow> rows = new ArrayList<>();
        // Null or blank output gives an empty list. Any exception after this point is swallowed,
        // and the method returns the rows built so far.
        if (json == null || json.isBlank()) return rows;

        try {
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.path("items");
            if (items.isArray()) {
                for (JsonNode item : items) {
                    String name = item.path("metadata").path("name").asText("");
                    String provisioner = item.path("provisioner").asText("-");
                    // An absent reclaim policy falls back to "Delete", an absent binding mode to
                    // "Immediate" and absent expansion to false, mirroring StorageClassRow's own
                    // defaults.
                    String reclaimPolicy = item.path("reclaimPolicy").asText("Delete");
                    String volumeBindingMode = item.path("volumeBindingMode").asText("Immediate");
                    boolean allowExpansion = item.path("allowVolumeExpansion").asBoolean(false);

                    JsonNode annotations = item.path("metadata").path("annotations");
                    // A class counts as default when either the current or the beta
                    // is-default-class annotation reads "true" in any case. Missing annotations
                    // read as empty text and so give false.
                    boolean isDefault = "true".equalsIgnoreCase(annotations.path("storageclass.kubernetes.io/is-default-class").asText()) ||
                                        "true".equalsIgnoreCase(annotations.path("storageclass.beta.kubernetes.io/is-default-class").asText());

                    String age = PvcService.formatAge(item.path("metadata").path("creationTimestamp").asText(""));

                    StorageClassRow row = new StorageClassRow(
                            name,
                            provisioner,
                            reclaimPolicy,
                            volumeBindingMode,
                            String.valueOf(allowExpansion),
                            isDefault,
                            age
                    );
                    // The item's compact JSON is set after construction because the constructor
                    // takes no raw text.
                    row.setRawJson(item.toString());
                    rows.add(row);
                }
            }
        } catch (Exception ignored) {
        }
        return rows;
    }

    public CompletableFuture<String> describe(String context, String name) {
        return kubectl.exec(context, "describe", "storageclass", name).thenApply(ExecResult::stdout);
    }

    public CompletableFuture<String> yaml(String context, String name) {
        return kubectl.exec(context, "get", "storageclass", name, "-o", "yaml").thenApply(ExecResult::stdout);
    }

    /**
     * This completes with the exit code rather than a flag, so zero means success.
     */
    public CompletableFuture<Integer> delete(String context, String name) {
        return kubectl.exec(context, "delete", "storageclass", name).thenApply(ExecResult::exitCode);
    }
}
