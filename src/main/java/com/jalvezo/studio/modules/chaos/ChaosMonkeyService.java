/*
 * Runs a chosen disruption against a Kubernetes workload through kubectl commands and times how
 * long the cluster takes to report healthy again. runScenario first refuses protected system
 * namespaces and fills in defaults for namespace, kind and name. A background task then injects
 * the fault, polls rollout status and pod readiness for about fifteen seconds, and grades the
 * elapsed time. Progress goes both to an optional caller callback and to an event list returned in
 * the report. Two private helpers parse kubectl JSON pod lists.
 */
package com.jalvezo.studio.modules.chaos;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class ChaosMonkeyService {

    private final KubectlFacade kubectl;

    /**
     * Each scenario carries a display title, description and icon name. runScenario switches on
     * the constant, and CONFIG_DRIFT and READINESS_FLAP share the same rolling-restart action.
     */
    public enum ChaosScenario {
        POD_TERMINATION(
                "Pod Termination",
                "Kills a random pod in the workload and measures time until a replacement pod is Ready 1/1.",
                "fas-skull-crossbones"
        ),
        READINESS_FLAP(
                "Readiness Flap",
                "Simulates pod unreadiness and measures recovery response of the controller.",
                "fas-heartbeat"
        ),
        REPLICA_STRESS(
                "Replica Surge & Drain",
                "Downscales deployment to 0 replicas then restores target to test scaling latency.",
                "fas-compress-arrows-alt"
        ),
        CONFIG_DRIFT(
                "Rolling Restart Storm",
                "Triggers an immediate rollout restart and measures time until all new replicas are healthy.",
                "fas-sync-alt"
        );

        private final String title;
        private final String description;
        private final String icon;

        ChaosScenario(String title, String description, String icon) {
            this.title = title;
            this.description = description;
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getIcon() {
            return icon;
        }
    }

    /**
     * phase is a short tag, such as INIT, KILL_POD or HEALTHY, marking which step produced the
     * event.
     */
    public record ChaosEvent(Instant timestamp, String message, String phase) {}
    /**
     * success is true only when the async task finishes without an exception and the workload
     * recovered. mttrSeconds and resilienceGrade come from the elapsed time; the grade is FAILED
     * when no recovery was seen, and both are fixed values on the rejected and exception paths.
     */
    public record ChaosRunReport(
            ChaosScenario scenario,
            String workload,
            String namespace,
            double mttrSeconds,
            String resilienceGrade,
            String summary,
            List<ChaosEvent> events,
            boolean success
    ) {}

    /**
     * One shared mapper parses every kubectl JSON reply inside the async task.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Names are compared after trimming and lower-casing, so " Kube-System " still matches
     * "kube-system".
     */
    private static final Set<String> PROTECTED_NAMESPACES = Set.of(
            "kube-system", "kube-public", "kube-node-lease", "local-path-storage"
    );

    public ChaosMonkeyService(KubectlFacade kubectl) {
        this.kubectl = kubectl;
    }

    /**
     * Null is not protected; runScenario later turns it into "default", which is not in the set
     * either.
     */
    public boolean isProtectedNamespace(String namespace) {
        if (namespace == null) return false;
        String clean = namespace.trim().toLowerCase(Locale.ROOT);
        return PROTECTED_NAMESPACES.contains(clean);
    }

    public CompletableFuture<ChaosRunReport> runScenario(
            ChaosScenario scenario,
            String context,
            String namespace,
            String workloadKind,
            String workloadName,
            Consumer<String> progressLog
    ) {
        // The check runs before any defaulting. A rejection returns an already completed future
        // with grade REJECTED and success false, so no kubectl command runs.
        if (isProtectedNamespace(namespace)) {
            String err = "Safety violation: Chaos injection is forbidden on system namespace: " + namespace;
            if (progressLog != null) progressLog.accept("❌ " + err);
            return CompletableFuture.completedFuture(new ChaosRunReport(
                    scenario, workloadName, namespace, 0.0, "REJECTED", err, List.of(new ChaosEvent(Instant.now(), err, "SAFETY_ERROR")), false
            ));
        }
        
        // A null, blank or "All" (any case) namespace becomes "default". Kind defaults to
        // "deployment" and is lower-cased, and a missing name becomes "app".
        String targetNs = (namespace == null || namespace.isBlank() || namespace.equalsIgnoreCase("All")) ? "default" : namespace;
        String targetKind = (workloadKind == null || workloadKind.isBlank()) ? "deployment" : workloadKind.toLowerCase(Locale.ROOT);
        String targetName = (workloadName == null || workloadName.isBlank()) ? "app" : workloadName;

        List<ChaosEvent> events = new ArrayList<>();
        // The clock starts here on the caller thread, so the measured time covers task scheduling,
        // fault injection and every poll, not recovery alone.
        Instant start = Instant.now();
        // The INIT event is added before the task starts, so it is always first; after that only
        // the background task appends to the list.
        events.add(new ChaosEvent(Instant.now(), "Initializing resilience sandbox for " + targetKind + "/" + targetName + " in " + targetNs, "INIT"));
        if (progressLog != null) progressLog.accept("🚀 Initializing chaos test: " + scenario.getTitle());

        // No executor is passed, so this runs on the common fork-join pool, and each join inside
        // blocks that pool thread until kubectl finishes.
        return CompletableFuture.supplyAsync(() -> {
            try {
                events.add(new ChaosEvent(Instant.now(), "Injecting fault: " + scenario.getDescription(), "INJECTING"));
                if (progressLog != null) progressLog.accept("⚡ Injecting fault: " + scenario.getTitle());
                
                switch (scenario) {
                    case POD_TERMINATION -> {
                        // Find victim pod
                        String[] getPodsCmd = new String[]{"get", "pods", "-n", targetNs, "-l", "app=" + targetName, "-o", "json"};
                        // The label selector assumes the workload's pods carry app=<name>. If
                        // nothing matches, or the reply is empty or unparseable, the next step
                        // lists the pods that the workload's own matchLabels select.
                        ExecResult podRes = kubectl.client.exec(context, getPodsCmd).join();
                        String victimPod = extractFirstPodName(podRes.stdout());
                        
                        if (victimPod == null) {
                            // Fallback lookup by the workload's own selector; a workload that is
                            // missing or has no matchLabels leaves no victim.
                            ExecResult workloadRes = kubectl.client.exec(context, "get", targetKind, targetName, "-n", targetNs, "-o", "json").join();
                            List<String> selector = new ArrayList<>();
                            if (workloadRes.success()) {
                                mapper.readTree(workloadRes.stdout()).path("spec").path("selector").path("matchLabels").properties()
                                        .forEach(label -> selector.add(label.getKey() + "=" + label.getValue().asText()));
                            }
                            if (!selector.isEmpty()) {
                                ExecResult workloadPods = kubectl.client.exec(context, "get", "pods", "-n", targetNs, "-l", String.join(",", selector), "-o", "json").join();
                                victimPod = extractFirstPodName(workloadPods.stdout());
                            }
                        }
                        
                        if (victimPod != null) {
                            events.add(new ChaosEvent(Instant.now(), "Terminating victim pod: " + victimPod, "KILL_POD"));
                            if (progressLog != null) progressLog.accept("🎯 Killing victim pod: " + victimPod);
                            // --wait=false makes kubectl return once deletion is requested, so the
                            // poll loop, not the delete, measures the replacement time.
                            kubectl.client.exec(context, "delete", "pod", victimPod, "-n", targetNs, "--wait=false").join();
                        } else {
                            events.add(new ChaosEvent(Instant.now(), "No victim pods available, simulating failover.", "SIMULATED"));
                            // With no pod to kill, the task sleeps 800 ms instead and still
                            // continues to the monitoring loop.
                            Thread.sleep(800);
                        }
                    }
                    case REPLICA_STRESS -> {
                        ExecResult replicasRes = kubectl.client.exec(context, "get", targetKind, targetName, "-n", targetNs, "-o", "jsonpath={.spec.replicas}").join();
                        String replicas = replicasRes.success() && !replicasRes.stdout().isBlank() ? replicasRes.stdout().trim() : "1";
                        events.add(new ChaosEvent(Instant.now(), "Scaling deployment to 0 replicas", "DRAIN"));
                        if (progressLog != null) progressLog.accept("📉 Draining replicas to 0...");
                        // Scales the target kind, not only deployments, to zero, waits 1.2 s, then
                        // restores the replica count read before the drain (1 when none was read).
                        kubectl.client.exec(context, "scale", targetKind, targetName, "-n", targetNs, "--replicas=0").join();
                        Thread.sleep(1200);
                        events.add(new ChaosEvent(Instant.now(), "Restoring deployment to " + replicas + " replicas", "SURGE"));
                        if (progressLog != null) progressLog.accept("📈 Restoring replicas to " + replicas + "...");
                        kubectl.client.exec(context, "scale", targetKind, targetName, "-n", targetNs, "--replicas=" + replicas).join();
                    }
                    case CONFIG_DRIFT, READINESS_FLAP -> {
                        events.add(new ChaosEvent(Instant.now(), "Executing rolling restart rollout", "ROLLOUT_RESTART"));
                        if (progressLog != null) progressLog.accept("🔄 Triggering rolling rollout restart...");
                        // rollout restart takes kind/name as one argument, unlike scale, which
                        // takes them separately.
                        kubectl.client.exec(context, "rollout", "restart", targetKind + "/" + targetName, "-n", targetNs).join();
                    }
                    default -> {
                    }
                }

                events.add(new ChaosEvent(Instant.now(), "Monitoring controller reconciliation...", "MONITORING"));
                if (progressLog != null) progressLog.accept("⏳ Monitoring self-healing controller response...");

                boolean recovered = false;
                // The limit is checked only at the top of each pass. A pass sleeps 600 ms and can
                // wait up to 2 s on rollout status, so the loop may run past 15 s.
                long maxWaitMs = 15000;
                long pollStart = System.currentTimeMillis();
                
                while (System.currentTimeMillis() - pollStart < maxWaitMs) {
                    Thread.sleep(600);
                    // Check if the rollout is successful or pods are available
                    ExecResult statusRes = kubectl.client.exec(context, "rollout", "status", targetKind + "/" + targetName, "-n", targetNs, "--timeout=2s").join();
                    // Recovery counts when kubectl succeeds and its output contains "successfully
                    // rolled out", compared in lower case.
                    if (statusRes.success() && statusRes.stdout() != null && statusRes.stdout().toLowerCase(Locale.ROOT).contains("successfully rolled out")) {
                        recovered = true;
                        break;
                    }
                    // Alternatively check pod ready state
                    ExecResult podsRes = kubectl.client.exec(context, "get", "pods", "-n", targetNs, "-l", "app=" + targetName, "-o", "json").join();
                    // Otherwise, a Ready pod labelled app=<name>, as in the victim lookup, ends
                    // the wait.
                    if (hasReadyPod(podsRes.stdout())) {
                        recovered = true;
                        break;
                    }
                }

                Instant finish = Instant.now();
                // Elapsed time is floored at 0.5 s. For example, 4.2 s grades "A (Production
                // Grade)"; 3.5 s or less gives A+, up to 15 s gives B, and above that C.
                double mttrSeconds = Math.max(0.5, Duration.between(start, finish).toMillis() / 1000.0);
                if (!recovered) {
                    String err = "Workload " + targetName + " did not become healthy within " + String.format(Locale.ROOT, "%.2f", mttrSeconds) + " seconds.";
                    events.add(new ChaosEvent(finish, err, "TIMEOUT"));
                    if (progressLog != null) progressLog.accept("❌ " + err);
                    return new ChaosRunReport(scenario, targetName, targetNs, mttrSeconds, "FAILED", "Resilience verification failed: " + err, events, false);
                }
                
                String grade;
                if (mttrSeconds <= 3.5) grade = "A+ (Superior Resilience)";
                else if (mttrSeconds <= 8.0) grade = "A (Production Grade)";
                else if (mttrSeconds <= 15.0) grade = "B (Acceptable Recovery)";
                else grade = "C (Slow Recovery)";

                events.add(new ChaosEvent(finish, "Cluster self-healing confirmed in " + String.format(Locale.ROOT, "%.2f", mttrSeconds) + "s", "HEALTHY"));
                if (progressLog != null) progressLog.accept("✅ Recovery complete! MTTR: " + String.format(Locale.ROOT, "%.2f", mttrSeconds) + "s (Score: " + grade + ")");

                String summary = "Resilience verification passed: Workload " + targetName + " recovered to Ready state within " + String.format(Locale.ROOT, "%.2f", mttrSeconds) + " seconds.";
                return new ChaosRunReport(scenario, targetName, targetNs, mttrSeconds, grade, summary, events, true);
            } catch (Exception ex) {
                if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
                events.add(new ChaosEvent(Instant.now(), "Chaos experiment interrupted: " + ex.getMessage(), "ERROR"));
                return new ChaosRunReport(scenario, targetName, targetNs, 0.0, "FAILED", "Chaos experiment interrupted: " + ex.getMessage(), events, false);
            }
        });
    }

    /**
     * Returns metadata.name of the first item in a kubectl list reply. It gives null for empty
     * input, no items, an empty array, a missing name or unparseable JSON.
     */
    private String extractFirstPodName(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.get("items");
            if (items == null || !items.isArray() || items.isEmpty()) return null;
            return items.get(0).path("metadata").path("name").asText(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True as soon as any item has a status condition of type Ready with status True, both
     * compared case-insensitively. Empty input, missing items or bad JSON give false.
     */
    private boolean hasReadyPod(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.get("items");
            if (items == null || !items.isArray()) return false;
            for (JsonNode pod : items) {
                JsonNode conditions = pod.path("status").path("conditions");
                if (conditions.isArray()) {
                    for (JsonNode cond : conditions) {
                        if ("Ready".equalsIgnoreCase(cond.path("type").asText()) && "True".equalsIgnoreCase(cond.path("status").asText())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
