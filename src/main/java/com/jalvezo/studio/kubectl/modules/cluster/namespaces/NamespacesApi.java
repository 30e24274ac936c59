/*
 * Lists, inspects, deletes and summarizes Kubernetes namespaces by running kubectl against a given
 * context. list parses JSON output into rows with a computed age, and describe and yaml pass
 * kubectl's text back unchanged. usage runs a resource listing and kubectl top side by side and
 * merges them into a plain-text report. delete also writes a success or failure entry to the
 * shared audit log. Only delete and the usage report read exit codes.
 */
package com.jalvezo.studio.kubectl.modules.cluster.namespaces;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class NamespacesApi {

    private final KubectlClient kubectl;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Fetched once per instance; only delete writes to it.
     */
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public NamespacesApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    /**
     * The output is parsed even when kubectl fails, and unreadable output makes the future
     * complete exceptionally through parse.
     */
    public CompletableFuture<List<NamespaceRow>> list(String context) {

        return kubectl.exec(
                context,
                "get", "namespaces", "-o", "json"
        ).thenApply(this::parse);
    }

    /**
     * Returns standard output without checking the exit code.
     */
    public CompletableFuture<String> describe(String context, String namespace) {
        return kubectl.exec(
                context,
                "describe", "namespace", namespace
        ).thenApply(ExecResult::stdout);
    }

    public CompletableFuture<String> yaml(String context, String namespace) {
        return kubectl.exec(
                context,
                "get", "namespace", namespace, "-o", "yaml"
        ).thenApply(ExecResult::stdout);
    }

    public CompletableFuture<String> usage(String context, String namespace) {
        // The top command starts first and runs alongside the resource listing. thenCombine waits
        // for both before the report is built.
        CompletableFuture<ExecResult> metricsResult = kubectl.exec(
                context,
                "top", "pods", "-n", namespace
        );

        // A single get with a comma-separated list of kinds returns all of them as items of one
        // JSON list. buildUsageSummary tells them apart by each item's kind.
        return kubectl.exec(
                context,
                "get", "pods,deploy,statefulset,daemonset,job,cronjob,svc,configmap,secret,ingress",
                "-n", namespace,
                "-o", "json"
        ).thenCombine(metricsResult, (resourcesResult, metricsExecResult) ->
                buildUsageSummary(namespace, resourcesResult, metricsExecResult));
    }

    public CompletableFuture<Integer> delete(String context, String namespace) {
        return kubectl.exec(context, "delete", "namespace", namespace)
                .thenApply(result -> {
                    int exitCode = result.exitCode();
                    // This is a readable form of the command for the audit record, built here
                    // rather than taken from what exec runs. A null context appears as the text
                    // "null".
                    String command = "kubectl delete namespace " + namespace + " --context " + context;
                    // Exit code 0 is recorded as a success, and any other code as a failure with
                    // the code in the message. Either way the code is returned unchanged.
                    if (exitCode == 0) {
                        auditLogService.recordSuccess("DELETE", "Kubernetes", "Namespace", namespace, "-", context, "Deleted Namespace " + namespace, command);
                    } else {
                        auditLogService.recordFailure("DELETE", "Kubernetes", "Namespace", namespace, "-", context, "Delete failed for Namespace " + namespace + " (exit " + exitCode + ")", command);
                    }
                    return exitCode;
                });
    }

    private List<NamespaceRow> parse(ExecResult result) {

        List<NamespaceRow> rows = new ArrayList<>();

        try {
            JsonNode root = mapper.readTree(result.stdout());

            // A missing items field iterates as nothing, which gives an empty list. Missing name
            // or phase values show "--".
            for (JsonNode item : root.path("items")) {
                rows.add(new NamespaceRow(
                        item.path("metadata").path("name").asText("--"),
                        item.path("status").path("phase").asText("--"),
                        age(item.path("metadata").path("creationTimestamp").asText(null))
                ));
            }
        } catch (Exception e) {
            // Any parse error fails the returned future rather than yielding a partial list.
            throw new RuntimeException("Failed to parse Namespaces", e);
        }

        return rows;
    }

    private String buildUsageSummary(String namespace, ExecResult resourcesResult, ExecResult metricsResult) {
        try {
            JsonNode items = mapper.readTree(resourcesResult.stdout()).path("items");
            int pods = 0;
            int running = 0;
            int pending = 0;
            int failed = 0;
            int succeeded = 0;
            int deployments = 0;
            int statefulSets = 0;
            int daemonSets = 0;
            int jobs = 0;
            int cronJobs = 0;
            int services = 0;
            int configMaps = 0;
            int secrets = 0;
            int ingresses = 0;

            // Items of kinds not listed below are ignored. Pods in a phase other than the four
            // counted add to the pod total only. For example, two Running pods, one Pending pod
            // and one Service give Pods 3, Running 2, Pending 1 and Services 1.
            for (JsonNode item : items) {
                String kind = item.path("kind").asText("");
                switch (kind) {
                    case "Pod" -> {
                        pods++;
                        switch (item.path("status").path("phase").asText("")) {
                            case "Running" -> running++;
                            case "Pending" -> pending++;
                            case "Failed" -> failed++;
                            case "Succeeded" -> succeeded++;
                        }
                    }
                    case "Deployment" -> deployments++;
                    case "StatefulSet" -> statefulSets++;
                    case "DaemonSet" -> daemonSets++;
                    case "Job" -> jobs++;
                    case "CronJob" -> cronJobs++;
                    case "Service" -> services++;
                    case "ConfigMap" -> configMaps++;
                    case "Secret" -> secrets++;
                    case "Ingress" -> ingresses++;
                }
            }

            StringBuilder summary = new StringBuilder();
            summary.append("Namespace: ").append(namespace).append(System.lineSeparator())
                    .append(System.lineSeparator())
                    .append("Workload Summary").append(System.lineSeparator())
                    .append("- Pods: ").append(pods).append(System.lineSeparator())
                    .append("  Running: ").append(running).append(System.lineSeparator())
                    .append("  Pending: ").append(pending).append(System.lineSeparator())
                    .append("  Failed: ").append(failed).append(System.lineSeparator())
                    .append("  Succeeded: ").append(succeeded).append(System.lineSeparator())
                    .append("- Deployments: ").append(deployments).append(System.lineSeparator())
                    .append("- StatefulSets: ").append(statefulSets).append(System.lineSeparator())
                    .append("- DaemonSets: ").append(daemonSets).append(System.lineSeparator())
                    .append("- Jobs: ").append(jobs).append(System.lineSeparator())
                    .append("- CronJobs: ").append(cronJobs).append(System.lineSeparator())
                    .append(System.lineSeparator())
                    .append("Platform Resources").append(System.lineSeparator())
                    .append("- Services: ").append(services).append(System.lineSeparator())
                    .append("- Ingresses: ").append(ingresses).append(System.lineSeparator())
                    .append("- ConfigMaps: ").append(configMaps).append(System.lineSeparator())
                    .append("- Secrets: ").append(secrets).append(System.lineSeparator())
                    .append(System.lineSeparator())
                    .append("Pod Metrics").append(System.lineSeparator());

            // The kubectl top output is used only when it exited 0 with non-blank text. Otherwise
            // a hint about Metrics Server takes its place.
            if (metricsResult.exitCode() == 0 && metricsResult.stdout() != null && !metricsResult.stdout().isBlank()) {
                summary.append(metricsResult.stdout().trim());
            } else {
                summary.append("Metrics are unavailable for this namespace.").append(System.lineSeparator())
                        .append("Install or enable Metrics Server to use 'kubectl top pods'.");
            }

            return summary.toString();
        } catch (Exception e) {
            // When the resource JSON cannot be read, the report shrinks to an error line with the
            // listing's exit code. Metrics text from a successful top run is still appended if
            // there is any.
            String metrics = metricsResult.exitCode() == 0 && metricsResult.stdout() != null ? metricsResult.stdout().trim() : "";
            return "Unable to build namespace usage summary (kubectl exit " + resourcesResult.exitCode() + "): " + e.getMessage()
                    + (metrics.isEmpty() ? "" : System.lineSeparator() + System.lineSeparator() + "Pod Metrics" + System.lineSeparator() + metrics);
        }
    }

    private String age(String timestamp) {
        // A missing or blank timestamp gives "--".
        if (timestamp == null || timestamp.isBlank()) {
            return "--";
        }
        try {
            // Whole units are truncated: 150 seconds gives "2m", 5,400 gives "1h" and 90,000 gives
            // "1d". A future timestamp makes seconds negative, which lands in the minutes branch
            // and is clamped to "0m".
            long seconds = Duration.between(Instant.parse(timestamp), Instant.now()).toSeconds();
            if (seconds < 3600) {
                return Math.max(seconds / 60, 0) + "m";
            }
            if (seconds < 86400) {
                return (seconds / 3600) + "h";
            }
            return (seconds / 86400) + "d";
        } catch (Exception ignored) {
            return "--";
        }
    }
}
