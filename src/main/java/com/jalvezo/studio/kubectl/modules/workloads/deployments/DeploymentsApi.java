/*
 * Runs kubectl commands for deployments through KubectlClient and maps each asynchronous result.
 * list parses the JSON stdout into DeploymentRow objects using DeploymentParser, and yaml returns
 * stdout as text. scale, restart and delete return only the exit code, and delete also writes a
 * success or failure entry to the audit log. Every method forwards the context unchanged to exec.
 */
package com.jalvezo.studio.kubectl.modules.workloads.deployments;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class DeploymentsApi {

    private final KubectlClient kubectl;
    /**
     * One mapper is reused for every parse call.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public DeploymentsApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    /* ================= LIST ================= */

    public CompletableFuture<List<DeploymentRow>> list(String context, String namespace) {

        // A null, blank or "All" namespace switches to -A, so rows from every namespace come back.
        if (isAll(namespace)) {
            return kubectl.exec(
                    context,
                    "get", "deployments", "-A", "-o", "json"
            ).thenApply(this::parse);
        }

        return kubectl.exec(
                context,
                "get", "deployments", "-n", namespace, "-o", "json"
        ).thenApply(this::parse);
    }

    /* ================= YAML ================= */

    /**
     * Returns deployment YAML.
     */
    public CompletableFuture<String> yaml(
            String context,
            String namespace,
            String name
    ) {
        return kubectl.exec(
                context,
                "get",
                "deployment",
                "-n",
                namespace,
                name,
                "-o",
                "yaml"
        ).thenApply(r -> r.stdout());
    }

    /* ================= ACTIONS ================= */

    public CompletableFuture<Integer> scale(
            String context,
            String namespace,
            String name,
            int replicas
    ) {
        // The target is given as "deployment/NAME"; replicas 3 becomes "--replicas=3", and the
        // future yields kubectl's exit code.
        return kubectl.exec(
                context,
                "scale",
                "deployment/" + name,
                "-n",
                namespace,
                "--replicas=" + replicas
        ).thenApply(r -> r.exitCode());
    }

    public CompletableFuture<Integer> restart(
            String context,
            String namespace,
            String name
    ) {
        return kubectl.exec(
                context,
                "rollout",
                "restart",
                "deployment/" + name,
                "-n",
                namespace
        ).thenApply(r -> r.exitCode());
    }

    public CompletableFuture<Integer> delete(String context, String namespace, String name) {
        return kubectl.exec(context, "delete", "deployment", name, "-n", namespace)
                .thenApply(r -> {
                    int exitCode = r.exitCode();
                    // This text is only stored in the audit record; it is not what gets executed.
                    String command = "kubectl delete deployment " + name + " -n " + namespace + " --context " + context;
                    // Exit code 0 records a success; any other code records a failure naming it,
                    // for example "(exit 1)". The code is returned in both cases.
                    if (exitCode == 0) {
                        auditLogService.recordSuccess("DELETE", "Kubernetes", "Deployment", name, namespace, context,
                                "Deleted Deployment " + name, command);
                    } else {
                        auditLogService.recordFailure("DELETE", "Kubernetes", "Deployment", name, namespace, context,
                                "Delete failed for Deployment " + name + " (exit " + exitCode + ")", command);
                    }
                    return exitCode;
                });
    }

    /* ================= PARSE ================= */

    private boolean isAll(String ns) {
        // The match ignores case, so "all" and "ALL" also mean every namespace.
        return ns == null || ns.isBlank() || "All".equalsIgnoreCase(ns);
    }

    private List<DeploymentRow> parse(ExecResult r) {
        List<DeploymentRow> rows = new ArrayList<>();

        try {
            JsonNode root = mapper.readTree(r.stdout());

            // Each element of "items" becomes one row; if "items" is absent, path yields a missing
            // node with no elements and the list comes back empty.
            for (JsonNode d : root.path("items")) {
                rows.add(new DeploymentRow(
                        d.path("metadata").path("namespace").asText("--"),
                        d.path("metadata").path("name").asText("--"),

                        DeploymentParser.ready(d),
                        DeploymentParser.updated(d),
                        DeploymentParser.available(d),
                        DeploymentParser.replicas(d),

                        DeploymentParser.image(d),
                        DeploymentParser.age(d)
                ));
            }

            return rows;

        } catch (Exception e) {
            // Because this runs inside thenApply, the thrown exception completes the future
            // returned by list exceptionally instead of giving a partial list.
            throw new RuntimeException("Failed to parse Deployments", e);
        }
    }
}
