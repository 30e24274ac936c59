/*
 * Wraps kubectl calls for Secrets on one context, returning futures of table rows, describe
 * output, YAML output, or a delete exit code. A null, blank or "All" namespace (any case) means no
 * -n, and listing then uses -A across all namespaces. Listing parses JSON into SecretRow objects
 * with type, key count and age, and deleting records each outcome in the audit log.
 */
package com.jalvezo.studio.kubectl.modules.configs.secrets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SecretsApi {

    private final KubectlClient kubectl;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Singleton audit log, written only after a delete finishes.
     */
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public SecretsApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    public CompletableFuture<List<SecretRow>> list(String context, String namespace) {
        // Under -A each parsed row takes its namespace from the item's own metadata.
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            return kubectl.exec(context, "get", "secrets", "-A", "-o", "json")
                    .thenApply(this::parseList);
        }
        return kubectl.exec(context, "get", "secrets", "-n", namespace, "-o", "json")
                .thenApply(this::parseList);
    }

    public CompletableFuture<String> describe(String context, String namespace, String name) {
        // The exit code is not checked here; the future carries stdout even when kubectl fails.
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            return kubectl.exec(context, "describe", "secret", name)
                    .thenApply(ExecResult::stdout);
        }
        return kubectl.exec(context, "describe", "secret", "-n", namespace, name)
                .thenApply(ExecResult::stdout);
    }

    public CompletableFuture<String> yaml(String context, String namespace, String name) {
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            return kubectl.exec(context, "get", "secret", name, "-o", "yaml")
                    .thenApply(ExecResult::stdout);
        }
        // Unlike the ConfigMap version, -n comes before the name here; kubectl accepts either
        // order.
        return kubectl.exec(context, "get", "secret", "-n", namespace, name, "-o", "yaml")
                .thenApply(ExecResult::stdout);
    }

    public CompletableFuture<Integer> delete(String context, String namespace, String name) {
        CompletableFuture<ExecResult> future;
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            future = kubectl.exec(context, "delete", "secret", name);
        } else {
            future = kubectl.exec(context, "delete", "secret", "-n", namespace, name);
        }
        // This string only feeds the audit entry; it is assembled separately and is not what gets
        // executed.
        String command = (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace))
                ? "kubectl delete secret " + name + " --context " + context
                : "kubectl delete secret " + name + " -n " + namespace + " --context " + context;
        // Exit 0 is logged as a success and any other code as a failure with the code in its
        // message; either way the code is returned, so callers must test it themselves.
        return future.thenApply(res -> {
            int code = res.exitCode();
            if (code == 0) {
                auditLogService.recordSuccess("DELETE", "Kubernetes", "Secret", name, namespace, context,
                        "Deleted Secret " + name, command);
            } else {
                auditLogService.recordFailure("DELETE", "Kubernetes", "Secret", name, namespace, context,
                        "Delete failed for Secret " + name + " (exit " + code + ")", command);
            }
            return code;
        });
    }

    private List<SecretRow> parseList(ExecResult res) {
        List<SecretRow> rows = new ArrayList<>();
        // A failed get throws here, turning the returned future exceptional.
        if (res.exitCode() != 0) {
            throw new RuntimeException("kubectl get secrets failed (exit " + res.exitCode() + ")");
        }
        try {
            JsonNode root = mapper.readTree(res.stdout());
            JsonNode items = root.path("items");
            for (JsonNode item : items) {
                String namespace = item.path("metadata").path("namespace").asText();
                String name = item.path("metadata").path("name").asText();
                // Type is copied as text; a missing type field becomes an empty string.
                String type = item.path("type").asText();
                // The row shows only how many entries sit under data, never their values; no data
                // field counts as 0.
                int dataCount = item.path("data").size();
                String age = age(item.path("metadata").path("creationTimestamp").asText());
                rows.add(new SecretRow(namespace, name, type, String.valueOf(dataCount), age));
            }
        } catch (Exception e) {
            // Wraps JSON errors and timestamp parse errors alike, keeping the cause.
            throw new RuntimeException("Failed to parse Secrets", e);
        }
        return rows;
    }

    /**
     * Floors elapsed seconds to days: 200000 seconds / 86400 = 2, giving "2d".
     */
    private String age(String creationTimestamp) {
        Instant created = Instant.parse(creationTimestamp);
        long seconds = Instant.now().getEpochSecond() - created.getEpochSecond();
        long days = seconds / 86400;
        return days + "d";
    }
}
