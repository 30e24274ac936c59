/*
 * Runs kubectl for DaemonSets through KubectlClient and hands back futures. list parses JSON
 * output into rows, yaml returns raw text, and restart returns the exit code. delete returns the
 * exit code after writing an audit entry. The class keeps no per-call state; only the mapper and
 * the audit service are shared.
 */
package com.jalvezo.studio.kubectl.modules.workloads.daemonsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class DaemonSetsApi {
    private final KubectlClient kubectl;
    private final ObjectMapper mapper = new ObjectMapper();
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public DaemonSetsApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    /**
     * When isAll accepts the namespace, the command uses -A. Otherwise the value goes after -n, so
     * "kube-system" runs get daemonsets -n kube-system -o json.
     */
    public CompletableFuture<List<DaemonSetRow>> list(String context, String namespace) {
        if (isAll(namespace)) {
            return kubectl.exec(context, "get", "daemonsets", "-A", "-o", "json")
                    .thenApply(this::parse);
        }

        return kubectl.exec(context, "get", "daemonsets", "-n", namespace, "-o", "json")
                .thenApply(this::parse);
    }

    /**
     * The exit code is not checked, so a failed lookup still completes with whatever stdout held.
     */
    public CompletableFuture<String> yaml(String context, String namespace, String name) {
        return kubectl.exec(context, "get", "daemonset", "-n", namespace, name, "-o", "yaml")
                .thenApply(ExecResult::stdout);
    }

    public CompletableFuture<Integer> restart(String context, String namespace, String name) {
        // Returns only the exit code and, unlike delete, writes nothing to the audit log.
        return kubectl.exec(context, "rollout", "restart", "daemonset/" + name, "-n", namespace)
                .thenApply(ExecResult::exitCode);
    }

    public CompletableFuture<Integer> delete(String context, String namespace, String name) {
        // The audit entry is written only after the command finishes. If the exec future fails,
        // thenApply is skipped and nothing is recorded. A non-zero exit is returned normally after
        // a failure entry is written.
        return kubectl.exec(context, "delete", "daemonset", name, "-n", namespace)
                .thenApply(result -> {
                    int exitCode = result.exitCode();
                    // This string is only the audit record's description of the call. The
                    // arguments actually executed are the ones passed to exec above.
                    String command = "kubectl delete daemonset " + name + " -n " + namespace + " --context " + context;
                    if (exitCode == 0) {
                        auditLogService.recordSuccess("DELETE", "Kubernetes", "DaemonSet", name, namespace, context, "Deleted DaemonSet " + name, command);
                    } else {
                        auditLogService.recordFailure("DELETE", "Kubernetes", "DaemonSet", name, namespace, context, "Delete failed for DaemonSet " + name + " (exit " + exitCode + ")", command);
                    }
                    return exitCode;
                });
    }

    private List<DaemonSetRow> parse(ExecResult result) {
        List<DaemonSetRow> rows = new ArrayList<>();

        try {
            JsonNode root = mapper.readTree(result.stdout());

            // A missing items array iterates as empty and gives an empty list. Missing names and
            // namespaces fall back to "--".
            for (JsonNode item : root.path("items")) {
                rows.add(new DaemonSetRow(
                        item.path("metadata").path("namespace").asText("--"),
                        item.path("metadata").path("name").asText("--"),
                        DaemonSetParser.desired(item),
                        DaemonSetParser.current(item),
                        DaemonSetParser.ready(item),
                        DaemonSetParser.upToDate(item),
                        DaemonSetParser.available(item),
                        DaemonSetParser.image(item),
                        DaemonSetParser.age(item)
                ));
            }

            return rows;

        } catch (Exception e) {
            throw new RuntimeException("Failed to parse DaemonSets", e);
        }
    }

    /**
     * Null, blank, and "All" in any letter case (for example "all") all mean every namespace.
     */
    private boolean isAll(String namespace) {
        return namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace);
    }
}
