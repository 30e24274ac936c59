/*
 * Lists, shows and deletes Kubernetes Jobs by running kubectl through KubectlClient and shaping
 * each ExecResult. The list method parses JSON output into JobRow objects, yaml returns raw
 * stdout, and delete returns the exit code after writing a success or failure entry to the shared
 * audit log.
 */
package com.jalvezo.studio.kubectl.modules.workloads.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class JobsApi {

    private final KubectlClient kubectl;
    private final ObjectMapper mapper = new ObjectMapper();
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public JobsApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    /**
     * A null, blank or 'All' namespace (any letter case) lists Jobs in every namespace with -A;
     * otherwise -n scopes the query.
     */
    public CompletableFuture<List<JobRow>> list(String context, String namespace) {
        if (isAll(namespace)) {
            return kubectl.exec(context, "get", "jobs", "-A", "-o", "json").thenApply(this::parse);
        }
        return kubectl.exec(context, "get", "jobs", "-n", namespace, "-o", "json").thenApply(this::parse);
    }

    /**
     * Resolves to stdout alone, with the exit code dropped; the namespace goes to -n as given,
     * with no 'All' handling.
     */
    public CompletableFuture<String> yaml(String context, String namespace, String name) {
        return kubectl.exec(context, "get", "job", "-n", namespace, name, "-o", "yaml")
                .thenApply(ExecResult::stdout);
    }

    public CompletableFuture<Integer> delete(String context, String namespace, String name) {
        return kubectl.exec(context, "delete", "job", name, "-n", namespace).thenApply(result -> {
            int exitCode = result.exitCode();
            // Built only for the audit entry; it mirrors the exec arguments and adds --context so
            // the entry names the cluster context.
            String command = "kubectl delete job " + name + " -n " + namespace + " --context " + context;
            if (exitCode == 0) {
                auditLogService.recordSuccess("DELETE", "Kubernetes", "Job", name, namespace, context,
                        "Deleted Job " + name, command);
            } else {
                auditLogService.recordFailure("DELETE", "Kubernetes", "Job", name, namespace, context,
                        "Delete failed for Job " + name + " (exit " + exitCode + ")", command);
            }
            return exitCode;
        });
    }

    private List<JobRow> parse(ExecResult result) {
        List<JobRow> rows = new ArrayList<>();
        try {
            // Fields missing from an item become '--'; stdout that is not JSON is rethrown
            // unchecked, so the returned future completes exceptionally instead of yielding a
            // partial list.
            JsonNode root = mapper.readTree(result.stdout());
            for (JsonNode item : root.path("items")) {
                rows.add(new JobRow(
                        item.path("metadata").path("namespace").asText("--"),
                        item.path("metadata").path("name").asText("--"),
                        JobParser.completions(item),
                        JobParser.status(item),
                        JobParser.image(item),
                        JobParser.age(item)));
            }
            return rows;
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse Jobs", e);
        }
    }

    private boolean isAll(String namespace) {
        return namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace);
    }
}
