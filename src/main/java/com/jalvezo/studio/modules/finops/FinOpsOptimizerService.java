/*
 * Scans Kubernetes pod specs for container resource settings and turns them into a scored list of
 * right-sizing findings. analyzeCluster builds a kubectl "get pods -o json" command from the
 * namespace and context, runs it off the calling thread through executeCommand, and passes the
 * JSON text to generateReport. generateReport walks every container outside kube-system, puts each
 * into at most one FindingKind, counts each kind, sums an estimated dollar figure and derives an
 * efficiency score from the counts. Failures yield a report, never an exception. The mapper is the
 * only state and is shared by all calls.
 */
package com.jalvezo.studio.modules.finops;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.service.ProcessRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class FinOpsOptimizerService {
    /**
     * Shared Jackson mapper, used only to read the pod JSON into a tree.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Category of a finding, carrying a display label, a hex color and an icon code for
     * presentation; the order of the constants does not decide classification, the order of checks
     * in generateReport does.
     */
    public enum FindingKind {
        OVERPROVISIONED_WASTE("Over-provisioned Waste", "#f59e0b", "fas-piggy-bank"),
        OUTAGE_RISK("Outage / OOM Risk", "#ef4444", "fas-exclamation-triangle"),
        MISSING_LIMITS("Missing Resource Limits", "#38bdf8", "fas-shield-alt");

        private final String label;
        private final String color;
        private final String icon;

        FindingKind(String label, String color, String icon) {
            this.label = label;
            this.color = color;
            this.icon = icon;
        }

        public String getLabel() { return label; }
        public String getColor() { return color; }
        public String getIcon() { return icon; }
    }

    /**
     * One finding for one container, with requests and limits as "cpu / memory" text; for waste
     * findings the recommended limits are the current limits copied unchanged, so either side may
     * be blank.
     */
    public record FinOpsRecommendation(
        String resourceType, // "Pod / <pod name>"
        String namespace,
        String name,         // Pod name
        String container,    // Specific container requiring focus
        FindingKind kind,
        String currentRequests, // CPU / Mem string
        String currentLimits,    // CPU / Mem string
        String recommendedRequests,
        String recommendedLimits,
        String estimatedMonthlySavings, // e.g. "~$30/mo" or "Outage prevention"
        String rationale,
        String remediationCommand
    ) {}

    /**
     * Aggregate result; the three counts equal the number of recommendations of each kind, and the
     * total savings is text such as "~$69 / mo" or "$0 / mo".
     */
    public record FinOpsReport(
        int efficiencyScore,
        int wasteCount,
        int riskCount,
        int hygieneCount,
        String estimatedTotalSavings,
        List<FinOpsRecommendation> recommendations
    ) {}

    /**
     * Runs on the common fork-join pool, since supplyAsync gets no executor. A null, blank, "all"
     * or "all-namespaces" namespace (any case) switches to -A, and a blank context leaves
     * kubectl's current context in effect; namespace "shop" with context "prod" gives kubectl get
     * pods -o json -n shop --context prod.
     */
    public CompletableFuture<FinOpsReport> analyzeCluster(String context, String namespace) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> cmd = new ArrayList<>(List.of("kubectl", "get", "pods", "-o", "json"));
                if (namespace != null && !namespace.isBlank() && !"all-namespaces".equalsIgnoreCase(namespace) && !"all".equalsIgnoreCase(namespace)) {
                    cmd.add("-n");
                    cmd.add(namespace);
                } else {
                    cmd.add("-A");
                }
                if (context != null && !context.isBlank()) {
                    cmd.add("--context");
                    cmd.add(context);
                }
                String podsJson = executeCommand(cmd);
                return generateReport(podsJson);
            } catch (Exception e) {
                // Same report as an empty, finding-free cluster, so callers see score 100 when the
                // command build, run or parse throws.
                return new FinOpsReport(100, 0, 0, 0, "$0 / mo", List.of());
            }
        });
    }

    /**
     * Scores JSON text directly without running kubectl; null or blank input gives the perfect
     * empty report.
     */
    public FinOpsReport generateReport(String podsJson) {
        List<FinOpsRecommendation> recs = new ArrayList<>();
        if (podsJson == null || podsJson.isBlank()) {
            return new FinOpsReport(100, 0, 0, 0, "$0 / mo", recs);
        }

        int totalContainers = 0;
        int wasteCount = 0;
        int riskCount = 0;
        int hygieneCount = 0;
        int totalSavingsDollars = 0;

        try {
            JsonNode root = mapper.readTree(podsJson);
            // path returns a missing node instead of null, so a body without "items" or with a
            // non-array value simply yields no findings.
            JsonNode items = root.path("items");
            if (items.isArray()) {
                for (JsonNode pod : items) {
                    // Absent metadata fields fall back to "default" and "unknown".
                    String ns = pod.path("metadata").path("namespace").asText("default");
                    String podName = pod.path("metadata").path("name").asText("unknown");
                    
                    // Skip kube-system to avoid critical system overriding
                    if ("kube-system".equalsIgnoreCase(ns)) continue;

                    JsonNode containers = pod.path("spec").path("containers");
                    if (!containers.isArray()) continue;

                    for (JsonNode c : containers) {
                        totalContainers++;
                        String cName = c.path("name").asText();
                        JsonNode resources = c.path("resources");
                        JsonNode req = resources.path("requests");
                        JsonNode lim = resources.path("limits");

                        // Absent values become "", which the parsers turn into 0 and the checks
                        // below treat as unset.
                        String cpuReq = req.path("cpu").asText("");
                        String memReq = req.path("memory").asText("");
                        String cpuLim = lim.path("cpu").asText("");
                        String memLim = lim.path("memory").asText("");

                        // Only the CPU request and memory values are parsed to numbers; the CPU
                        // limit is only tested for blankness below.
                        long cpuReqMillis = parseCpuMillis(cpuReq);
                        long memReqBytes = parseMemoryBytes(memReq);
                        long memLimBytes = parseMemoryBytes(memLim);

                        // 1. Missing Resource Limits (Hygiene)
                        if (cpuLim.isBlank() && memLim.isBlank()) {
                            // Applies when neither limit is set, regardless of requests.
                            hygieneCount++;
                            // The suggested command targets a Deployment named by
                            // guessWorkloadName and always proposes 100m/128Mi requests and
                            // 500m/512Mi limits, whatever the container currently requests.
                            String cmd = "kubectl set resources deployment " + guessWorkloadName(podName) + " -n " + ns + " -c " + cName + " --limits=cpu=500m,memory=512Mi --requests=cpu=100m,memory=128Mi";
                            recs.add(new FinOpsRecommendation(
                                "Pod / " + podName, ns, podName, cName,
                                FindingKind.MISSING_LIMITS,
                                (cpuReq.isBlank() ? "None" : cpuReq) + " / " + (memReq.isBlank() ? "None" : memReq),
                                "No Limits Set",
                                "100m / 128Mi",
                                "500m / 512Mi",
                                "Safety guard",
                                "Container has uncapped access to node CPU and memory, risking noisy neighbor starvation.",
                                cmd
                            ));
                            // The continue makes the checks exclusive: a container with no limits
                            // is never also reported as waste, even with a large request.
                            continue;
                        }

                        // 2. Over-provisioned requests (Waste): at least 1 vCPU or 2 GiB RAM requested
                        if (cpuReqMillis >= 1000 || memReqBytes >= 2147483648L) {
                            wasteCount++;
                            // Savings are $15 per whole 500 millicores plus $8 per whole GiB
                            // requested, using integer division. Example: 1500m and 3Gi give 3*15
                            // + 3*8 = 69, shown as "~$69/mo"; 1999m also counts as 3 steps of 500.
                            int savings = (int) ((cpuReqMillis / 500) * 15 + (memReqBytes / (1024 * 1024 * 1024)) * 8);
                            totalSavingsDollars += savings;
                            
                            // Recommended requests halve the current ones with floors of 100m and
                            // 256Mi, memory converted as bytes over 2 MiB: 3Gi (3221225472 bytes)
                            // becomes 1536Mi, and 1000m CPU becomes 500m.
                            String recCpu = Math.max(100, cpuReqMillis / 2) + "m";
                            String recMem = Math.max(256, memReqBytes / (2 * 1024 * 1024)) + "Mi";
                            // The command changes only requests and leaves limits as they are.
                            String cmd = "kubectl set resources deployment " + guessWorkloadName(podName) + " -n " + ns + " -c " + cName + " --requests=cpu=" + recCpu + ",memory=" + recMem;

                            recs.add(new FinOpsRecommendation(
                                "Pod / " + podName, ns, podName, cName,
                                FindingKind.OVERPROVISIONED_WASTE,
                                cpuReq + " / " + memReq,
                                (cpuLim.isBlank() ? "None" : cpuLim) + " / " + (memLim.isBlank() ? "None" : memLim),
                                recCpu + " / " + recMem,
                                cpuLim + " / " + memLim,
                                "~$" + savings + "/mo",
                                "Guaranteed request reservation exceeds observed cloud workload baseline by >2x.",
                                cmd
                            ));
                            // Waste takes precedence over the memory-risk check, so a large
                            // request with a CPU limit and no memory limit is reported only as
                            // waste.
                            continue;
                        }

                        // 3. Outage / OOM Risk: CPU is limited but memory is uncapped
                        if (memLim.isBlank() && !cpuLim.isBlank()) {
                            // Reached only when at least one limit is set; with CPU limited and
                            // memory uncapped the suggestion caps memory at 1Gi and repeats the
                            // requests unchanged. A container with a memory limit and no oversized
                            // request produces no finding.
                            riskCount++;
                            String cmd = "kubectl set resources deployment " + guessWorkloadName(podName) + " -n " + ns + " -c " + cName + " --limits=memory=1Gi";
                            recs.add(new FinOpsRecommendation(
                                "Pod / " + podName, ns, podName, cName,
                                FindingKind.OUTAGE_RISK,
                                cpuReq + " / " + memReq,
                                cpuLim + " / Uncapped",
                                cpuReq + " / " + memReq,
                                cpuLim + " / 1Gi",
                                "Outage prevention",
                                "Uncapped memory allows leaks to trigger node memory pressure and evictions.",
                                cmd
                            ));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Unparseable output keeps whatever findings were collected so far
        }

        // Calculate efficiency score
        int base = 100;
        // Each waste finding costs 8 points, each risk 12 and each hygiene 4, clamped to 20..100.
        // Example: 2 waste, 1 risk and 3 hygiene give 16+12+12 = 40, score 60; ten risks give -20,
        // clamped to 20.
        int penalty = (wasteCount * 8) + (riskCount * 12) + (hygieneCount * 4);
        int efficiencyScore = Math.max(20, Math.min(100, base - penalty));
        // The total uses " / mo" with spaces, while per-finding text uses "/mo".
        String estSavings = totalSavingsDollars > 0 ? "~$" + totalSavingsDollars + " / mo" : "$0 / mo";

        return new FinOpsReport(efficiencyScore, wasteCount, riskCount, hygieneCount, estSavings, recs);
    }

    /**
     * Drops the last two dash-separated parts, so "shop-api-7d9f8c6b5-x2kqz" becomes "shop-api".
     * Names with two or fewer parts come back whole, and a null name gives "workload".
     */
    private String guessWorkloadName(String podName) {
        if (podName == null) return "workload";
        String[] parts = podName.split("-");
        if (parts.length > 2) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length - 2; i++) {
                if (i > 0) sb.append("-");
                sb.append(parts[i]);
            }
            return sb.toString();
        }
        return podName;
    }

    /**
     * Converts a CPU quantity to millicores: "250m" gives 250 and "1.5" gives 1500, any further
     * fraction cut off by the long cast. A form such as "0.5m" fails Long.parseLong and returns 0,
     * which reads the same as no request.
     */
    private long parseCpuMillis(String cpu) {
        if (cpu == null || cpu.isBlank()) return 0L;
        try {
            if (cpu.endsWith("m")) return Long.parseLong(cpu.substring(0, cpu.length() - 1));
            return (long) (Double.parseDouble(cpu) * 1000);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Handles the binary suffixes Gi, Mi and Ki in any case, otherwise a plain byte count; "2Gi"
     * is 2147483648 bytes, exactly the waste threshold, and "1.5Gi" is 1610612736. Decimal
     * suffixes such as "1G" or "500M" fail to parse and return 0, so they never reach the waste
     * threshold.
     */
    private long parseMemoryBytes(String mem) {
        if (mem == null || mem.isBlank()) return 0L;
        try {
            String lower = mem.toLowerCase(Locale.ROOT);
            if (lower.endsWith("gi")) return (long) (Double.parseDouble(lower.substring(0, lower.length() - 2)) * 1024.0 * 1024.0 * 1024.0);
            if (lower.endsWith("mi")) return (long) (Double.parseDouble(lower.substring(0, lower.length() - 2)) * 1024.0 * 1024.0);
            if (lower.endsWith("ki")) return (long) (Double.parseDouble(lower.substring(0, lower.length() - 2)) * 1024.0);
            return Long.parseLong(mem);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Stderr is merged into stdout, so kubectl error text reaches generateReport as output and
     * normally fails JSON parsing there. Output is read to the end before waitFor, so the child
     * never blocks on a full pipe; the exit code is ignored and any exception gives "".
     */
    private String executeCommand(List<String> cmd) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(true);
            // Must come before start, because ProcessBuilder settings only affect processes
            // started afterwards.
            ProcessRunner.configureProcessBuilder(pb);
            Process process = pb.start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append("\n");
                }
            }
            process.waitFor();
            // Trimming removes the newline appended after the last line.
            return out.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }
}
