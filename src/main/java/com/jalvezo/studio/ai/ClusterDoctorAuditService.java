/*
 * Runs a read-only health audit of a Kubernetes cluster by calling kubectl get with JSON output,
 * parsing the result with Jackson and turning each problem into a Finding. runAudit runs four
 * probes in sequence on a background thread: pods, deployments, PVCs, then nodes. Each probe
 * appends to one shared findings list, so the report lists findings in that order. Each probe
 * builds its argument list, runs it through executeCommand and swallows any failure, so one
 * failing resource type never stops the audit. The severity counts then give a 0–100 score, a
 * letter grade and a summary.
 */
package com.jalvezo.studio.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.service.ProcessRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ClusterDoctorAuditService {

    /**
     * Severity sets both the score penalty in runAudit (CRITICAL 20, WARNING 8, INFO 2 points) and
     * which count a finding adds to.
     */
    public enum Severity {
        CRITICAL, WARNING, INFO
    }

    /**
     * One detected problem. resource is a kind/namespace/name identifier, with the container name
     * in parentheses for container-level findings. remediationCommand is kubectl command text
     * built from the same names, stored only as text.
     */
    public record Finding(
            Severity severity,
            String category,
            String resource,
            String message,
            String remediationCommand
    ) {}

    /**
     * The three counts cover only findings from the probes; findings may also hold the all-clear
     * INFO entry that runAudit adds after counting.
     */
    public record AuditReport(
            int score,
            String grade,
            String summary,
            int criticalCount,
            int warningCount,
            int infoCount,
            List<Finding> findings
    ) {}

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Returns at once; supplyAsync without an executor runs the work on the common ForkJoinPool
     * and holds that thread while the four kubectl calls run in turn. The future completes
     * normally even when every kubectl call fails, because each probe catches its own exceptions;
     * such an audit reports score 100 with only the all-clear entry.
     */
    public CompletableFuture<AuditReport> runAudit(String context, String namespace) {
        return CompletableFuture.supplyAsync(() -> {
            List<Finding> findings = new ArrayList<>();

            // 1. Audit Pods
            auditPods(context, namespace, findings);

            // 2. Audit Deployments
            auditDeployments(context, namespace, findings);

            // 3. Audit Persistent Volume Claims
            auditPvcs(context, namespace, findings);

            // 4. Audit Node Health
            auditNodes(context, findings);

            // Each finding has exactly one severity, so at this point the three counts add up to
            // the list size.
            int criticalCount = (int) findings.stream().filter(f -> f.severity() == Severity.CRITICAL).count();
            int warningCount = (int) findings.stream().filter(f -> f.severity() == Severity.WARNING).count();
            int infoCount = (int) findings.stream().filter(f -> f.severity() == Severity.INFO).count();

            // Weighted penalty, clamped at 0. Example: 1 critical, 2 warnings and 3 infos give 100
            // - (20 + 16 + 6) = 58, grade F. A single warning gives 92, grade A, and five
            // criticals reach exactly 0.
            int score = Math.max(0, 100 - (criticalCount * 20 + warningCount * 8 + infoCount * 2));
            String grade;
            String summary;
            // Bands are checked from the top with inclusive lower bounds: 90–100 is A, 75–89 B,
            // 60–74 C, below 60 F.
            if (score >= 90) {
                grade = "A";
                summary = "Cluster workloads and infrastructure are in optimal health.";
            } else if (score >= 75) {
                grade = "B";
                summary = "Cluster is generally healthy with minor warning thresholds observed.";
            } else if (score >= 60) {
                grade = "C";
                summary = "Multiple anomalies or degraded workloads detected. Action recommended.";
            } else {
                grade = "F";
                summary = "Critical failures detected. Immediate remediation required.";
            }

            // Added only after the counts and score are fixed, so an empty audit reports score 100
            // and infoCount 0 while findings still holds this one INFO entry.
            if (findings.isEmpty()) {
                findings.add(new Finding(Severity.INFO, "Workload Status", "cluster", "All scanned pods and controllers are running without detected restarts or errors.", "kubectl get pods -A"));
            }

            return new AuditReport(score, grade, summary, criticalCount, warningCount, infoCount, findings);
        });
    }

    /**
     * Checks each pod's phase, each container's restarts and waiting reason, and each spec
     * container's resource settings. One pod can yield several findings, each weighed separately
     * in the score.
     */
    private void auditPods(String context, String namespace, List<Finding> findings) {
        try {
            List<String> cmd = buildCommand(context, namespace, "pods");
            String json = executeCommand(cmd);
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.path("items");

            if (items.isArray()) {
                for (JsonNode pod : items) {
                    // Missing metadata falls back to "unknown" and "default", so resId and the
                    // remediation text never contain null.
                    String name = pod.path("metadata").path("name").asText("unknown");
                    String ns = pod.path("metadata").path("namespace").asText("default");
                    String resId = "pod/" + ns + "/" + name;

                    JsonNode status = pod.path("status");
                    // The phase comparison ignores case; Running, Succeeded, Unknown or a missing
                    // phase add nothing here.
                    String phase = status.path("phase").asText("");

                    if ("Failed".equalsIgnoreCase(phase)) {
                        findings.add(new Finding(Severity.CRITICAL, "Pod Phase", resId, "Pod is in Failed phase.", "kubectl describe pod " + name + " -n " + ns));
                    } else if ("Pending".equalsIgnoreCase(phase)) {
                        findings.add(new Finding(Severity.WARNING, "Pod Scheduling", resId, "Pod has been stuck in Pending phase.", "kubectl describe pod " + name + " -n " + ns));
                    }

                    JsonNode containerStatuses = status.path("containerStatuses");
                    if (containerStatuses.isArray()) {
                        for (JsonNode cs : containerStatuses) {
                            int restarts = cs.path("restartCount").asInt(0);
                            String cName = cs.path("name").asText("");
                            // Restart thresholds: 0–2 are ignored, 3–9 give WARNING, 10 or more
                            // give CRITICAL. A container with 12 restarts that is also in
                            // CrashLoopBackOff yields two CRITICAL findings, which cost 40 points.
                            if (restarts >= 3) {
                                findings.add(new Finding(
                                        restarts >= 10 ? Severity.CRITICAL : Severity.WARNING,
                                        "Crash Restarts",
                                        resId + " (" + cName + ")",
                                        "Container has restarted " + restarts + " times.",
                                        "kubectl logs " + name + " -c " + cName + " -n " + ns + " --previous"
                                ));
                            }

                            JsonNode state = cs.path("state");
                            // Only the waiting state is read, so a running or terminated container
                            // adds no reason-based finding, even if it has restarted.
                            if (state.has("waiting")) {
                                String reason = state.path("waiting").path("reason").asText("");
                                if ("CrashLoopBackOff".equalsIgnoreCase(reason)) {
                                    findings.add(new Finding(Severity.CRITICAL, "CrashLoopBackOff", resId + " (" + cName + ")", "Container is crashing repeatedly and backoff throttled.", "kubectl logs " + name + " -c " + cName + " -n " + ns + " --tail=100"));
                                } else if ("ImagePullBackOff".equalsIgnoreCase(reason) || "ErrImagePull".equalsIgnoreCase(reason)) {
                                    // The waiting message is appended as it is and may be empty.
                                    findings.add(new Finding(Severity.CRITICAL, "Image Retrieval", resId + " (" + cName + ")", "Failed to pull image: " + state.path("waiting").path("message").asText(""), "kubectl describe pod " + name + " -n " + ns));
                                }
                            }
                        }
                    }

                    // Check resource requests/limits
                    JsonNode specContainers = pod.path("spec").path("containers");
                    // Reads the spec containers, not the status, so this check also runs for pods
                    // without containerStatuses. A container with only limits or only requests
                    // passes.
                    if (specContainers.isArray()) {
                        for (JsonNode c : specContainers) {
                            JsonNode resources = c.path("resources");
                            if (!resources.has("limits") && !resources.has("requests")) {
                                findings.add(new Finding(Severity.INFO, "Resource Allocation", resId + " (" + c.path("name").asText("") + ")", "No CPU or memory requests/limits defined. Vulnerable to resource starvation.", "kubectl edit pod " + name + " -n " + ns));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Intentional: a failed probe for this audit area is skipped so the rest of the audit still runs.
        }
    }

    private void auditDeployments(String context, String namespace, List<Finding> findings) {
        try {
            List<String> cmd = buildCommand(context, namespace, "deployments");
            String json = executeCommand(cmd);
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.path("items");

            if (items.isArray()) {
                for (JsonNode dep : items) {
                    String name = dep.path("metadata").path("name").asText("unknown");
                    String ns = dep.path("metadata").path("namespace").asText("default");
                    String resId = "deployment/" + ns + "/" + name;

                    // A missing spec.replicas defaults to 1 and a missing availableReplicas to 0.
                    // Examples: 3 desired and 0 available is CRITICAL; 3 desired and 2 available
                    // is WARNING; 0 desired and 0 available adds nothing.
                    int desired = dep.path("spec").path("replicas").asInt(1);
                    int available = dep.path("status").path("availableReplicas").asInt(0);

                    if (desired > 0 && available == 0) {
                        findings.add(new Finding(Severity.CRITICAL, "Deployment Availability", resId, "Zero replicas available out of " + desired + " desired.", "kubectl rollout status deployment/" + name + " -n " + ns));
                    } else if (available < desired) {
                        // The remediation text embeds a nested command substitution that only
                        // works in a shell; here it is only stored in the finding.
                        findings.add(new Finding(Severity.WARNING, "Deployment Degradation", resId, "Only " + available + " of " + desired + " replicas are ready.", "kubectl get pods -l $(kubectl get deployment " + name + " -n " + ns + " -o jsonpath='{.spec.selector.matchLabels}') -n " + ns));
                    }
                }
            }
        } catch (Exception e) {
            // Intentional: a failed probe for this audit area is skipped so the rest of the audit still runs.
        }
    }

    private void auditPvcs(String context, String namespace, List<Finding> findings) {
        try {
            List<String> cmd = buildCommand(context, namespace, "pvc");
            String json = executeCommand(cmd);
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.path("items");

            if (items.isArray()) {
                for (JsonNode pvc : items) {
                    String name = pvc.path("metadata").path("name").asText("unknown");
                    String ns = pvc.path("metadata").path("namespace").asText("default");
                    String resId = "pvc/" + ns + "/" + name;

                    String phase = pvc.path("status").path("phase").asText("");
                    // A blank phase is skipped rather than reported; any other phase except Bound,
                    // such as Pending or Lost, gives a WARNING.
                    if (!"Bound".equalsIgnoreCase(phase) && !phase.isBlank()) {
                        findings.add(new Finding(Severity.WARNING, "Persistent Volume", resId, "Claim is not Bound (current phase: " + phase + ").", "kubectl describe pvc " + name + " -n " + ns));
                    }
                }
            }
        } catch (Exception e) {
            // Intentional: a failed probe for this audit area is skipped so the rest of the audit still runs.
        }
    }

    /**
     * Nodes are cluster-scoped, so the namespace is ignored and the command is built here without
     * -n or -A; only --context is added, and only when a context is given.
     */
    private void auditNodes(String context, List<Finding> findings) {
        try {
            List<String> cmd = new ArrayList<>(List.of("kubectl", "get", "nodes", "-o", "json"));
            if (context != null && !context.isBlank()) {
                cmd.add("--context");
                cmd.add(context);
            }
            String json = executeCommand(cmd);
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.path("items");

            if (items.isArray()) {
                for (JsonNode node : items) {
                    String name = node.path("metadata").path("name").asText("unknown");
                    String resId = "node/" + name;

                    JsonNode conditions = node.path("status").path("conditions");
                    if (conditions.isArray()) {
                        for (JsonNode cond : conditions) {
                            String cType = cond.path("type").asText("");
                            String cStatus = cond.path("status").asText("");
                            // Ready with any status other than True (False, Unknown or missing) is
                            // CRITICAL; the three pressure conditions are WARNING only when True.
                            // A node can add one finding per matching condition.
                            if ("Ready".equalsIgnoreCase(cType) && !"True".equalsIgnoreCase(cStatus)) {
                                findings.add(new Finding(Severity.CRITICAL, "Node Health", resId, "Node is NOT in Ready state.", "kubectl describe node " + name));
                            } else if (("MemoryPressure".equalsIgnoreCase(cType) || "DiskPressure".equalsIgnoreCase(cType) || "PIDPressure".equalsIgnoreCase(cType)) && "True".equalsIgnoreCase(cStatus)) {
                                findings.add(new Finding(Severity.WARNING, "Node Pressure", resId, "Node condition reports " + cType + ".", "kubectl top node " + name));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Intentional: a failed probe for this audit area is skipped so the rest of the audit still runs.
        }
    }

    /**
     * Null, blank, "all" or "all-namespaces" (in any case) select -A; any other value is passed
     * with -n. Example: context "dev", namespace "web" and resource "pods" give kubectl get pods
     * -o json -n web --context dev.
     */
    private List<String> buildCommand(String context, String namespace, String resource) {
        List<String> cmd = new ArrayList<>(List.of("kubectl", "get", resource, "-o", "json"));
        if (namespace == null || namespace.isBlank() || "all-namespaces".equalsIgnoreCase(namespace) || "all".equalsIgnoreCase(namespace)) {
            cmd.add("-A");
        } else {
            cmd.add("-n");
            cmd.add(namespace);
        }
        if (context != null && !context.isBlank()) {
            cmd.add("--context");
            cmd.add(context);
        }
        return cmd;
    }

    /**
     * stderr is merged into stdout, so a kubectl error message comes back as the output. When that
     * text is not JSON with an items array, the calling probe adds no findings.
     */
    private String executeCommand(List<String> cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        ProcessRunner.configureProcessBuilder(pb);
        Process p = pb.start();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // The output is read to the end before waitFor, so the child process never blocks on a
            // full pipe buffer.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(System.lineSeparator());
            }
        }
        // The exit code is not read; the caller's JSON parse decides whether the output is used.
        p.waitFor();
        return sb.toString().trim();
    }
}
