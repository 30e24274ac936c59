/*
 * Wraps kubectl for pod work. Each async method runs one kubectl command through KubectlClient and
 * maps the ExecResult to stdout text, an exit code, or rows parsed from JSON, while the build
 * methods only assemble command strings for a caller to run. A namespace that is null, blank or
 * 'All' widens list to -A and drops -n elsewhere, though events, listBySelector and the container
 * queries pass the namespace as given. Pod deletion writes to the shared audit log, and parse
 * failures surface as exceptional futures.
 */
package com.jalvezo.studio.kubectl.modules.workloads.pods;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class PodsApi {

    private final KubectlClient kubectl;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * One audit service instance, obtained through getInstance, records pod deletions.
     */
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public PodsApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    /* ======================================================
       PODS : LIST / DESCRIBE / LOGS
       ====================================================== */
    public CompletableFuture<List<PodRow>> list(String context, String namespace) {
        if (isAll(namespace)) {
            return kubectl.exec(context, "get", "pods", "-A", "-o", "json").thenApply(this::parsePods);
        } else {
            return kubectl.exec(context, "get", "pods", "-n", namespace, "-o", "json").thenApply(this::parsePods);
        }
    }

    public CompletableFuture<String> describe(String context, String namespace, String podName) {
        if (isAll(namespace)) {
            // Without -n, kubectl looks the pod up in the context's default namespace, so an 'All'
            // selection finds only pods there.
            return kubectl.exec(context, "describe", "pod", podName).thenApply(ExecResult::stdout);
        } else {
            return kubectl.exec(context, "describe", "pod", "-n", namespace, podName).thenApply(ExecResult::stdout);
        }
    }

    public CompletableFuture<String> logs(String context, String namespace, String podName) {
        // Defaults to the last 200 lines with no -c flag.
        return logs(context, namespace, podName, 200);
    }

    public CompletableFuture<String> logs(String context, String namespace, String podName, String container, int tailLines) {
        // Clamped to at least one line: 0 or -5 become '--tail 1'.
        String tail = Integer.toString(Math.max(tailLines, 1));
        if (isAll(namespace)) {
            // A null or blank container omits -c.
            if (container == null || container.isBlank()) {
                return kubectl.exec(context, "logs", "--tail", tail, podName).thenApply(ExecResult::stdout);
            } else {
                return kubectl.exec(context, "logs", "--tail", tail, podName, "-c", container).thenApply(ExecResult::stdout);
            }
        } else {
            if (container == null || container.isBlank()) {
                return kubectl.exec(context, "logs", "--tail", tail, "-n", namespace, podName).thenApply(ExecResult::stdout);
            } else {
                return kubectl.exec(context, "logs", "--tail", tail, "-n", namespace, podName, "-c", container).thenApply(ExecResult::stdout);
            }
        }
    }

    public CompletableFuture<String> logs(String context, String namespace, String podName, int tailLines) {
        return logs(context, namespace, podName, null, tailLines);
    }

    public CompletableFuture<String> events(String context, String namespace, String podName) {
        // Matches events whose involvedObject.name equals the pod name; the result is kubectl's
        // plain table text.
        return kubectl.exec(context, "get", "events", "-n", namespace, "--field-selector",
                "involvedObject.name=" + podName).thenApply(ExecResult::stdout);
    }

    /**
     * With restart true, the same deletion runs but no audit entry is written; the exit code is
     * returned in both cases.
     */
    public CompletableFuture<Integer> delete(String context, String namespace, String podName, boolean restart) {
        CompletableFuture<ExecResult> f;
        if (isAll(namespace)) {
            f = kubectl.exec(context, "delete", "pod", podName);
        } else {
            f = kubectl.exec(context, "delete", "pod", "-n", namespace, podName);
        }
        // Built only for the audit entry, with -n left out on the same 'All' rule as the exec
        // call.
        String command = isAll(namespace)
                ? "kubectl delete pod " + podName + " --context " + context
                : "kubectl delete pod " + podName + " -n " + namespace + " --context " + context;
        return f.thenApply(result -> {
            int exitCode = result.exitCode();
            if (!restart) {
                if (exitCode == 0) {
                    auditLogService.recordSuccess("DELETE", "Kubernetes", "Pod", podName, namespace, context,
                            "Deleted Pod " + podName, command);
                } else {
                    auditLogService.recordFailure("DELETE", "Kubernetes", "Pod", podName, namespace, context,
                            "Delete failed for Pod " + podName + " (exit " + exitCode + ")", command);
                }
            }
            return exitCode;
        });
    }

    public CompletableFuture<List<PodRow>> listBySelector(String ctx, String ns, String selector) {
        // Namespace and selector go to kubectl as given; the output is parsed the same way as
        // list.
        return kubectl.exec(ctx, "get", "pods", "-n", ns, "-l", selector, "-o", "json")
                .thenApply(this::parsePods);
    }

    /**
     * Returns the rollout's exit code; nothing is written to the audit log here.
     */
    public CompletableFuture<Integer> restartBySelector(String ctx, String ns, String selector) {
        // Restarts the Deployments matching the selector
        return kubectl.exec(ctx, "rollout", "restart", "deployment", "-n", ns, "-l", selector)
                .thenApply(ExecResult::exitCode);
    }

    /* ======================================================
       EXEC / PORT-FORWARD COMMANDS
       ====================================================== */

    public String buildExecCommand(String context, String namespace, String podName, String container) {
        // Only assembles text for a caller to run. Example: context 'dev', namespace 'web', pod
        // 'api-1' and no container give 'kubectl --context dev exec -i api-1 -n web -- sh -c
        // "..."'. The script then starts /bin/bash if it is executable, else /bin/sh, else prints
        // a notice.
        StringBuilder sb = new StringBuilder("kubectl");
        if (context != null && !context.isBlank()) sb.append(" --context ").append(context);
        sb.append(" exec -i ").append(podName);
        if (!isAll(namespace)) sb.append(" -n ").append(namespace);
        if (container != null && !container.isBlank()) sb.append(" -c ").append(container);
        sb.append(" -- sh -c \"")
          .append("if [ -x /bin/bash ]; then exec /bin/bash; ")
          .append("elif [ -x /bin/sh ]; then exec /bin/sh; ")
          .append("else echo '⚠️ No shell available'; fi\"");
        return sb.toString();
    }

    public String buildPortForwardCommand(String context, String namespace, String podName, String spec) {
        // Example: context 'dev', namespace 'web', pod 'api-1' and spec '8080:80' give 'kubectl
        // --context dev -n web port-forward pod/api-1 8080:80'; spec is appended verbatim and a
        // blank context is left out.
        StringBuilder sb = new StringBuilder("kubectl");
        if (context != null && !context.isBlank()) sb.append(" --context ").append(context);
        if (!isAll(namespace)) sb.append(" -n ").append(namespace);
        sb.append(" port-forward pod/").append(podName).append(" ").append(spec);
        return sb.toString();
    }

    public CompletableFuture<List<String>> listContainerPorts(String context, String namespace, String podName) {
        return kubectl.exec(context, "get", "pod", podName, "-n", namespace, "-o", "json")
                .thenApply(result -> {
                    try {
                        // Collects containerPort values across spec.containers in order, keeping
                        // duplicates; a pod with no declared ports yields an empty list, and
                        // non-JSON stdout fails the future.
                        JsonNode containers = mapper.readTree(result.stdout()).path("spec").path("containers");
                        List<String> ports = new ArrayList<>();
                        for (JsonNode container : containers) {
                            for (JsonNode port : container.path("ports")) {
                                String value = port.path("containerPort").asText("");
                                if (value != null && !value.isBlank()) {
                                    ports.add(value);
                                }
                            }
                        }
                        return ports;
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to parse pod ports", e);
                    }
                });
    }

    public CompletableFuture<List<String>> listContainers(String context, String namespace, String podName) {
        return kubectl.exec(context, "get", "pod", podName, "-n", namespace, "-o", "json")
                .thenApply(result -> {
                    try {
                        // Uses the same lookup as listContainerPorts, keeping each non-blank
                        // container name from spec.containers in declared order.
                        JsonNode containers = mapper.readTree(result.stdout()).path("spec").path("containers");
                        List<String> names = new ArrayList<>();
                        for (JsonNode container : containers) {
                            String name = container.path("name").asText("");
                            if (name != null && !name.isBlank()) {
                                names.add(name);
                            }
                        }
                        return names;
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to parse pod containers", e);
                    }
                });
    }

    /* ======================================================
       UTILITIES
       ====================================================== */

    private boolean isAll(String ns) {
        return ns == null || ns.isBlank() || "All".equalsIgnoreCase(ns);
    }

    private List<PodRow> parsePods(ExecResult r) {
        List<PodRow> rows = new ArrayList<>();
        try {
            // The status column is the pod phase, for example 'Running'; the other columns come
            // from PodParser, and a missing namespace or name becomes '--'.
            JsonNode root = mapper.readTree(r.stdout());
            for (JsonNode pod : root.path("items")) {
                rows.add(new PodRow(
                        pod.path("metadata").path("namespace").asText("--"),
                        pod.path("metadata").path("name").asText("--"),
                        PodParser.owner(pod),
                        PodParser.ready(pod),
                        pod.path("status").path("phase").asText("--"),
                        PodParser.restarts(pod),
                        PodParser.age(pod)
                ));
            }
            return rows;
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse Pods", e);
        }
    }

    public CompletableFuture<Integer> apply(String context, String yaml) {
        // Blank YAML short-circuits to exit code 1 without running kubectl.
        if (yaml == null || yaml.isBlank()) return CompletableFuture.completedFuture(1);
        try {
            // kubectl apply reads the manifest from a temp file; whenComplete deletes that file
            // once the command finishes, on success or failure, and ignores a failed delete.
            Path tmp = Files.createTempFile("jalvezo-pod-apply-", ".yaml");
            Files.writeString(tmp, yaml);
            return kubectl.exec(context, "apply", "-f", tmp.toAbsolutePath().toString()).thenApply(ExecResult::exitCode)
                    .whenComplete((code, error) -> {
                        try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
                    });
        } catch (IOException e) { return CompletableFuture.failedFuture(e); }
    }
}
