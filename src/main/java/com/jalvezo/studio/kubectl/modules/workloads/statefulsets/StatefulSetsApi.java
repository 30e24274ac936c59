/*
 * Runs kubectl for StatefulSets through KubectlClient and returns futures. list parses JSON into
 * rows and yaml gives raw text. scale and restart return exit codes, and delete returns its exit
 * code after writing an audit entry. The only fields used across calls are the shared JSON mapper
 * and audit service.
 */
package com.jalvezo.studio.kubectl.modules.workloads.statefulsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class StatefulSetsApi {
    private final KubectlClient kubectl;
    private final ObjectMapper mapper = new ObjectMapper();
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public StatefulSetsApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    /**
     * When isAll accepts the namespace, the command uses -A across every namespace. Otherwise the
     * value is passed after -n, so "default" runs get statefulsets -n default -o json.
     */
    public CompletableFuture<List<StatefulSetRow>> list(String context, String namespace) {
        if (isAll(namespace)) {
            return kubectl.exec(context, "get", "statefulsets", "-A", "-o", "json")
                    .thenApply(this::parse);
        }

        return kubectl.exec(context, "get", "statefulsets", "-n", namespace, "-o", "json")
                .thenApply(this::parse);
    }

    public CompletableFuture<String> yaml(String context, String namespace, String name) {
        // stdout is returned without checking the exit code, so a failed lookup still completes
        // normally with whatever text kubectl printed.
        return kubectl.exec(context, "get", "statefulset", "-n", namespace, name, "-o", "yaml")
                .thenApply(ExecResult::stdout);
    }

    /**
     * replicas is sent unchecked as --replicas=N, so 0 becomes --replicas=0. The returned exit
     * code is the only sign of success, and no audit entry is written.
     */
    public CompletableFuture<Integer> scale(String context, String namespace, String name, int replicas) {
        return kubectl.exec(context, "scale", "statefulset/" + name, "-n", namespace, "--replicas=" + replicas)
                .thenApply(ExecResult::exitCode);
    }

    public CompletableFuture<Integer> restart(String context, String namespace, String name) {
        // Only the exit code comes back; any kubectl message on stdout or stderr is discarded
        // here.
        return kubectl.exec(context, "rollout", "restart", "statefulset/" + name, "-n", namespace)
                .thenApply(ExecResult::exitCode);
    }

    public CompletableFuture<Integer> delete(String context, String namespace, String name) {
        // The audit entry is written only once the command completes. If the exec future fails,
        // thenApply never runs and nothing is logged. A non-zero exit is still returned normally
        // after a failure entry.
        return kubectl.exec(context, "delete", "statefulset", name, "-n", namespace)
                .thenApply(result -> {
                    int exitCode = result.exitCode();
                    // This text is built for the audit record alone. The command actually run is
                    // the argument list passed to exec above.
                    String command = "kubectl delete statefulset " + name + " -n " + namespace + " --context " + context;
                    if (exitCode == 0) {
                        auditLogService.recordSuccess("DELETE", "Kubernetes", "StatefulSet", name, namespace, context, "Deleted StatefulSet " + name, command);
                    } else {
                        auditLogService.recordFailure("DELETE", "Kubernetes", "StatefulSet", name, namespace, context, "Delete failed for StatefulSet " + name + " (exit " + exitCode + ")", command);
                    }
                    return exitCode;
                });
    }

    private List<StatefulSetRow> parse(ExecResult result) {
        List<StatefulSetRow> rows = new ArrayList<>();

        try {
            JsonNode root = mapper.readTree(result.stdout());

            // A missing items array iterates as empty and yields an empty list. Missing metadata
            // falls back to "--".
            for (JsonNode item : root.path("items")) {
                rows.add(new StatefulSetRow(
                        item.path("metadata").path("namespace").asText("--"),
                        item.path("metadata").path("name").asText("--"),
                        StatefulSetParser.ready(item),
                        StatefulSetParser.replicas(item),
                        StatefulSetParser.service(item),
                        StatefulSetParser.image(item),
                        StatefulSetParser.age(item)
                ));
            }

            return rows;

        } catch (Exception e) {
            throw new RuntimeException("Failed to parse StatefulSets", e);
        }
    }

    /**
     * Null, blank, or "All" in any letter case select every namespace; any other value is used as
     * a namespace name.
     */
    private boolean isAll(String namespace) {
        return namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace);
    }
}
