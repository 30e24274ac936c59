/*
 * Runs kubectl against one context for ConfigMaps and turns its output into table rows, describe
 * text, YAML text, or a delete exit code. Each public method picks between two argument lists: a
 * null, blank or "All" namespace (in any case) drops -n, and list uses -A instead. list chains
 * into parseList, which reads the JSON and computes each age, while delete chains into the audit
 * log.
 */
package com.jalvezo.studio.kubectl.modules.configs.configmap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ConfigMapsApi {

    private final KubectlClient kubectl;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Shared audit sink; only delete writes to it.
     */
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public ConfigMapsApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    public CompletableFuture<List<ConfigMapRow>> list(String context, String namespace) {
        // With -A the output spans every namespace, so each row's namespace comes from the item's
        // metadata, not from this argument.
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            return kubectl.exec(context, "get", "configmaps", "-A", "-o", "json")
                    .thenApply(this::parseList);
        }
        return kubectl.exec(context, "get", "configmaps", "-n", namespace, "-o", "json")
                .thenApply(this::parseList);
    }

    public CompletableFuture<String> describe(String context, String namespace, String name) {
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            // stdout is returned whatever the exit code, so callers get only what kubectl printed
            // on stdout.
            return kubectl.exec(context, "describe", "configmap", name)
                    .thenApply(ExecResult::stdout);
        }
        return kubectl.exec(context, "describe", "configmap", "-n", namespace, name)
                .thenApply(ExecResult::stdout);
    }

    public CompletableFuture<String> yaml(String context, String namespace, String name) {
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            return kubectl.exec(context, "get", "configmap", name, "-o", "yaml")
                    .thenApply(ExecResult::stdout);
        }
        return kubectl.exec(context, "get", "configmap", name, "-n", namespace, "-o", "yaml")
                .thenApply(ExecResult::stdout);
    }

    public CompletableFuture<Integer> delete(String context, String namespace, String name) {
        CompletableFuture<ExecResult> future;
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            future = kubectl.exec(context, "delete", "configmap", name);
        } else {
            future = kubectl.exec(context, "delete", "configmap", "-n", namespace, name);
        }
        // The audit text is built apart from the exec arguments above, so a change to one does not
        // carry over to the other.
        String command = (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace))
                ? "kubectl delete configmap " + name + " --context " + context
                : "kubectl delete configmap " + name + " -n " + namespace + " --context " + context;
        // Logs success for exit 0 and failure for any other code, e.g. exit 1 records "Delete
        // failed for ConfigMap x (exit 1)"; the future still completes normally with that code.
        return future.thenApply(res -> {
            int code = res.exitCode();
            if (code == 0) {
                auditLogService.recordSuccess("DELETE", "Kubernetes", "ConfigMap", name, namespace, context,
                        "Deleted ConfigMap " + name, command);
            } else {
                auditLogService.recordFailure("DELETE", "Kubernetes", "ConfigMap", name, namespace, context,
                        "Delete failed for ConfigMap " + name + " (exit " + code + ")", command);
            }
            return code;
        });
    }

    private List<ConfigMapRow> parseList(ExecResult res) {
        List<ConfigMapRow> rows = new ArrayList<>();
        // Throwing inside thenApply makes the list future complete exceptionally rather than yield
        // an empty list.
        if (res.exitCode() != 0) {
            throw new RuntimeException("kubectl get configmaps failed (exit " + res.exitCode() + ")");
        }
        try {
            JsonNode root = mapper.readTree(res.stdout());
            JsonNode items = root.path("items");
            for (JsonNode item : items) {
                String namespace = item.path("metadata").path("namespace").asText();
                String name = item.path("metadata").path("name").asText();
                // A ConfigMap with no data field gives a missing node of size 0, so it shows "0".
                int dataCount = item.path("data").size();
                String age = age(item.path("metadata").path("creationTimestamp").asText());
                rows.add(new ConfigMapRow(namespace, name, String.valueOf(dataCount), age));
            }
        } catch (Exception e) {
            // Also catches an empty or malformed creationTimestamp rejected by Instant.parse,
            // keeping the original exception as cause.
            throw new RuntimeException("Failed to parse ConfigMaps", e);
        }
        return rows;
    }

    /**
     * Whole days since creation, rounded down: created 90000 seconds ago gives 90000 / 86400 = 1,
     * so "1d"; anything under 86400 seconds shows "0d".
     */
    private String age(String creationTimestamp) {
        Instant created = Instant.parse(creationTimestamp);
        long seconds = Instant.now().getEpochSecond() - created.getEpochSecond();
        long days = seconds / 86400;
        return days + "d";
    }
}
