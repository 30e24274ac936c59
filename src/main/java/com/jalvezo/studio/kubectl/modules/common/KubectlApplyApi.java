/*
 * Applies a YAML manifest through kubectl by writing it to a temporary file, then records the
 * outcome in the shared audit log. The audit entry carries the kind, name and namespace read from
 * the manifest's first document. The returned future carries kubectl's exit code, and the
 * temporary file is deleted once that future completes, with or without error.
 */
package com.jalvezo.studio.kubectl.modules.common;

import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.yaml.snakeyaml.Yaml;

public class KubectlApplyApi {

    private final KubectlClient kubectl;
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public KubectlApplyApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    /* ================= APPLY MANIFEST ================= */

    public CompletableFuture<Integer> apply(String context, String yaml) {
        // The two-argument form records the action as an update in the audit log.
        return apply(context, yaml, "UPDATE");
    }

    public CompletableFuture<Integer> apply(String context, String yaml, String action) {
        if (yaml == null || yaml.isBlank()) {
            // Returns exit code 1 without writing a file, running kubectl or adding an audit
            // entry.
            return CompletableFuture.completedFuture(1);
        }
        try {
            Path tmp = Files.createTempFile("jalvezo-apply-", ".yaml");
            Files.writeString(tmp, yaml);
            ResourceRef ref = parseResourceRef(yaml);
            // This string is only the command text stored in the audit entry; the call below runs
            // apply against the temporary file.
            String command = "kubectl apply -f - --context " + blankToDash(context);
            return kubectl.exec(context, "apply", "-f", tmp.toAbsolutePath().toString())
                    .thenApply(result -> {
                        int exitCode = result.exitCode();
                        if (exitCode == 0) {
                            auditLogService.recordSuccess(
                                    action,
                                    "Kubernetes",
                                    ref.kind(),
                                    ref.name(),
                                    ref.namespace(),
                                    context,
                                    actionLabel(action) + " " + ref.kind() + " " + ref.name(),
                                    command
                            );
                        } else {
                            auditLogService.recordFailure(
                                    action,
                                    "Kubernetes",
                                    ref.kind(),
                                    ref.name(),
                                    ref.namespace(),
                                    context,
                                    actionLabel(action) + " failed for " + ref.kind() + " " + ref.name() + " (exit " + exitCode + ")",
                                    command
                            );
                        }
                        return exitCode;
                    })
                    .whenComplete((r, e) -> {
                        // Runs after the audit step whether that step or kubectl failed, so the
                        // file is removed on both paths, and the future's result is left
                        // unchanged.
                        try {
                            Files.deleteIfExists(tmp);
                        } catch (IOException ignored) {
                        }
                    });
        } catch (IOException e) {
            // An I/O error while creating or writing the temporary file fails the future instead
            // of throwing to the caller.
            return CompletableFuture.failedFuture(e);
        }
    }

    private ResourceRef parseResourceRef(String yamlContent) {
        try {
            // Only the first YAML document is read, so a multi-document manifest is audited under
            // its first resource. An empty, non-map or unparsable document gives dashes for all
            // three fields.
            Iterator<Object> documents = new Yaml().loadAll(yamlContent).iterator();
            if (!documents.hasNext()) {
                return ResourceRef.empty();
            }
            Object first = documents.next();
            if (!(first instanceof Map<?, ?> root)) {
                return ResourceRef.empty();
            }
            String kind = value(root.get("kind"));
            Object metadataNode = root.get("metadata");
            if (metadataNode instanceof Map<?, ?> metadata) {
                String name = value(metadata.get("name"));
                String namespace = value(metadata.get("namespace"));
                return new ResourceRef(kind, name, namespace);
            }
            // A manifest with a kind but no metadata map keeps the kind and uses dashes for name
            // and namespace.
            return new ResourceRef(kind, "-", "-");
        } catch (Exception ignored) {
            return ResourceRef.empty();
        }
    }

    private String value(Object value) {
        if (value == null) {
            return "-";
        }
        String text = value.toString().trim();
        return text.isBlank() ? "-" : text;
    }

    private String actionLabel(String action) {
        // The match ignores case, e.g. "create" gives "Created"; null, blank or unknown actions
        // give "Applied".
        return switch (blankToDash(action).toUpperCase()) {
            case "CREATE" -> "Created";
            case "UPDATE", "APPLY" -> "Updated";
            case "DELETE" -> "Deleted";
            default -> "Applied";
        };
    }

    private String blankToDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    private record ResourceRef(String kind, String name, String namespace) {
        private static ResourceRef empty() {
            return new ResourceRef("-", "-", "-");
        }
    }
}
