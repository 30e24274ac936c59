/*
 * Issues kubectl commands for ServiceAccounts on a chosen context and adapts the results for the
 * UI: parsed rows, describe text, YAML text, or an exit code from a delete. A null, blank or "All"
 * namespace (case ignored) omits -n, and the list call switches to -A. Parsing reads each item's
 * metadata, counts its secrets array and resolves the token automount flag; deletes are written to
 * the shared audit log on completion.
 */
package com.jalvezo.studio.kubectl.modules.configs.serviceaccounts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ServiceAccountsApi {

    private final KubectlClient kubectl;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Only delete writes here.
     */
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public ServiceAccountsApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    /**
     * List ServiceAccounts.
     */
    public CompletableFuture<List<ServiceAccountRow>> list(String context, String namespace) {
        // Rows listed with -A carry the namespace from each item's metadata.
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            return kubectl.exec(context, "get", "serviceaccounts", "-A", "-o", "json")
                    .thenApply(this::parse);
        }
        return kubectl.exec(context, "get", "serviceaccounts", "-n", namespace, "-o", "json")
                .thenApply(this::parse);
    }

    /**
     * Describe a single ServiceAccount.
     */
    public CompletableFuture<String> describe(String context, String namespace, String name) {
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            // Returns stdout without looking at the exit code.
            return kubectl.exec(context, "describe", "serviceaccount", name)
                    .thenApply(ExecResult::stdout);
        }
        return kubectl.exec(context, "describe", "serviceaccount", "-n", namespace, name)
                .thenApply(ExecResult::stdout);
    }

    /**
     * Fetch YAML for a single ServiceAccount.
     */
    public CompletableFuture<String> yaml(String context, String namespace, String name) {
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            // Use singular resource name with output yaml
            return kubectl.exec(context, "get", "serviceaccount", name, "-o", "yaml")
                    .thenApply(ExecResult::stdout);
        }
        // Here -n precedes the name, while list puts -n before -o.
        return kubectl.exec(context, "get", "serviceaccount", "-n", namespace, name, "-o", "yaml")
                .thenApply(ExecResult::stdout);
    }

    /**
     * Delete a ServiceAccount.
     * @return kubectl exit code (0 means success)
     */
    public CompletableFuture<Integer> delete(String context, String namespace, String name) {
        CompletableFuture<ExecResult> f;
        if (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace)) {
            f = kubectl.exec(context, "delete", "serviceaccount", name);
        } else {
            f = kubectl.exec(context, "delete", "serviceaccount", "-n", namespace, name);
        }
        // Audit text mirrors the executed command but is built independently, so keep both
        // branches in step when editing either.
        String command = (namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace))
                ? "kubectl delete serviceaccount " + name + " --context " + context
                : "kubectl delete serviceaccount " + name + " -n " + namespace + " --context " + context;
        // Audit first, then return the code: 0 records "Deleted ServiceAccount x", and any other
        // value records a failure such as "(exit 1)". The future does not fail on a nonzero code.
        return f.thenApply(res -> {
            int code = res.exitCode();
            if (code == 0) {
                auditLogService.recordSuccess("DELETE", "Kubernetes", "ServiceAccount", name, namespace, context,
                        "Deleted ServiceAccount " + name, command);
            } else {
                auditLogService.recordFailure("DELETE", "Kubernetes", "ServiceAccount", name, namespace, context,
                        "Delete failed for ServiceAccount " + name + " (exit " + code + ")", command);
            }
            return code;
        });
    }

    private List<ServiceAccountRow> parse(ExecResult res) {
        List<ServiceAccountRow> rows = new ArrayList<>();
        if (res.exitCode() != 0) {
            // Throwing here makes the list future complete exceptionally instead of returning no
            // rows.
            throw new RuntimeException("kubectl get serviceaccounts failed (exit " + res.exitCode() + ")");
        }
        try {
            JsonNode root = mapper.readTree(res.stdout());
            JsonNode items = root.path("items");
            for (JsonNode item : items) {
                String namespace = item.path("metadata").path("namespace").asText();
                String name = item.path("metadata").path("name").asText();
                // Counts entries in the secrets array; an account without that field shows "0".
                int secretCount = item.path("secrets").size();
                // asBoolean(true) treats a missing field as true, so only an explicit false
                // displays "No".
                boolean automount = item.path("automountServiceAccountToken").asBoolean(true);
                String age = age(item.path("metadata").path("creationTimestamp").asText());
                rows.add(new ServiceAccountRow(
                        namespace,
                        name,
                        String.valueOf(secretCount),
                        automount ? "Yes" : "No",
                        age));
            }
        } catch (Exception e) {
            // Also covers a bad or empty creationTimestamp rejected by Instant.parse.
            throw new RuntimeException("Failed to parse ServiceAccounts", e);
        }
        return rows;
    }

    /**
     * Days are floored: an account created 172799 seconds ago shows 172799 / 86400 = 1, so "1d".
     */
    private String age(String creationTimestamp) {
        Instant created = Instant.parse(creationTimestamp);
        long seconds = Instant.now().getEpochSecond() - created.getEpochSecond();
        long days = seconds / 86400;
        return days + "d";
    }
}
