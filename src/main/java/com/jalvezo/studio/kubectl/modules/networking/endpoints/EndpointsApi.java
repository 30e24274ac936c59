/*
 * Runs kubectl commands against Endpoints objects in a given context and returns their results
 * asynchronously. list fetches JSON and turns each item into an EndpointRow through
 * EndpointsParser. describe and yaml pass kubectl's stdout through unchanged. delete returns the
 * exit code after writing an audit entry.
 */
package com.jalvezo.studio.kubectl.modules.networking.endpoints;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class EndpointsApi {

    private final KubectlClient kubectl;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Shared audit log obtained through getInstance; only delete writes to it.
     */
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public EndpointsApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    /**
     * A namespace that isAll accepts lists across all namespaces with -A; otherwise the query is
     * scoped with -n.
     */
    public CompletableFuture<List<EndpointRow>> list(String context, String namespace) {
        if (isAll(namespace)) {
            return kubectl.exec(context, "get", "endpoints", "-A", "-o", "json").thenApply(this::parse);
        }
        return kubectl.exec(context, "get", "endpoints", "-n", namespace, "-o", "json").thenApply(this::parse);
    }

    /**
     * Returns stdout without checking the exit code.
     */
    public CompletableFuture<String> describe(String context, String namespace, String name) {
        return kubectl.exec(context, "describe", "endpoints", name, "-n", namespace).thenApply(ExecResult::stdout);
    }

    public CompletableFuture<String> yaml(String context, String namespace, String name) {
        return kubectl.exec(context, "get", "endpoints", name, "-n", namespace, "-o", "yaml").thenApply(ExecResult::stdout);
    }

    public CompletableFuture<Integer> delete(String context, String namespace, String name) {
        return kubectl.exec(context, "delete", "endpoints", name, "-n", namespace)
            .thenApply(result -> {
                int exitCode = result.exitCode();
                // Built only as text for the audit entry; it mirrors the delete arguments with the
                // context appended as a --context flag.
                String command = "kubectl delete endpoints " + name + " -n " + namespace + " --context " + context;
                if (exitCode == 0) {
                    auditLogService.recordSuccess(
                        "DELETE", "Kubernetes", "Endpoints", name, namespace, context,
                        "Deleted Endpoints " + name, command
                    );
                } else {
                    auditLogService.recordFailure(
                        "DELETE", "Kubernetes", "Endpoints", name, namespace, context,
                        "Delete failed for Endpoints " + name + " (exit " + exitCode + ")", command
                    );
                }
                // The exit code is returned on both paths, so callers decide success by checking
                // for zero.
                return exitCode;
            });
    }

    private List<EndpointRow> parse(ExecResult result) {
        List<EndpointRow> rows = new ArrayList<>();
        try {
            JsonNode root = mapper.readTree(result.stdout());
            // A missing items field makes path return a missing node, which iterates as empty and
            // yields an empty list.
            for (JsonNode item : root.path("items")) {
                rows.add(EndpointsParser.parse(item));
            }
            return rows;
        } catch (Exception e) {
            // Wrapping in a RuntimeException makes the future from list complete exceptionally
            // instead of returning a partial list.
            throw new RuntimeException("Failed to parse Endpoints", e);
        }
    }

    private boolean isAll(String namespace) {
        // True for null, blank, or "All" in any letter case.
        return namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace);
    }
}
