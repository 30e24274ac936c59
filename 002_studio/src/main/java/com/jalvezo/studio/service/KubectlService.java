/*
 * Wraps the kubectl and helm command-line tools behind asynchronous calls that feed a cluster
 * dashboard. Most read queries go through exec or execNoContext, which start kubectl on a pool
 * thread, merge stderr into stdout and return the text, so callers parse either real data or
 * kubectl's error text. detectConnectionState sorts that text into a ClusterConnectionState. Helm
 * operations build one shell string with esc-quoted arguments, run it through a platform shell and
 * pass the context in HELM_KUBECONTEXT. Messages go to the consumer given at construction, and
 * most failures become fallback values such as "--", empty lists, 0 or -1 rather than failed
 * futures.
 */
package com.jalvezo.studio.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.model.Models;
import com.jalvezo.studio.modules.ui.dashboard.model.NodeHealth;
import com.jalvezo.studio.modules.ui.dashboard.model.PodHealth;
import com.jalvezo.studio.modules.ui.dashboard.model.ResourceUsageSnapshot;
import com.jalvezo.studio.modules.ui.dashboard.model.WorkloadCounts;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class KubectlService {

    /**
     * Receives user-facing lines tagged "[Summary]", "[Warning]", "[Info]" or "[debug]", and also
     * the raw process output streamed by applyYaml and by ProcessRunner.runCommand.
     */
    private final Consumer<String> out;

    /**
     * Shared by every call to parse the namespace list. Jackson's ObjectMapper may be used for
     * readTree from several threads once it is configured, and that matters here because parsing
     * runs inside async stages.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public KubectlService(Consumer<String> out) {
        // A null consumer is replaced by a no-op, so no out.accept call in this class needs a null
        // check.
        this.out = out != null ? out : s -> {};
    }

    /**
     * Returns the text after the last "Server Version:" line of "kubectl version". For example,
     * "Server Version: v1.29.2" yields "v1.29.2", and output with no such line yields "--".
     */
    public CompletableFuture<String> version(String contextOrNull) {
        return exec(contextOrNull, "version")
                .thenApply(raw -> {
                    String version = "--";
                    boolean versionWarning = false;
                    // Splitting on \R handles both \n and \r\n, so Windows output parses the same
                    // way.
                    for (String line : raw.split("\\R")) {
                        String trimmed = line.trim();
                        if (trimmed.startsWith("Server Version:")) {
                            version = trimmed.replace("Server Version:", "").trim();
                        } else if (trimmed.startsWith("WARNING: version difference")) {
                            versionWarning = true;
                        }
                    }
                    out.accept("[Summary] Cluster version check for context " + safeValue(contextOrNull) + ": " + version);
                    if (versionWarning) {
                        out.accept("[Warning] kubectl and server versions differ significantly for context " + safeValue(contextOrNull));
                    }
                    return version;
                })
                .exceptionally(ex -> {
                    out.accept("[Warning] Failed to read cluster version for context "
                            + safeValue(contextOrNull) + ": " + rootMessage(ex));
                    return "--";
                });
    }

    public CompletableFuture<ClusterConnectionState> connectionState(String contextOrNull) {
        // A blank context returns at once without starting a process, because cluster-info would
        // otherwise probe whatever context is current.
        if (contextOrNull == null || contextOrNull.isBlank()) {
            return CompletableFuture.completedFuture(
                    ClusterConnectionState.offline("No cluster selected",
                            "Select a cluster context to load Kubernetes data."));
        }
        return exec(contextOrNull, "cluster-info")
                .thenApply(raw -> detectConnectionState(contextOrNull, raw))
                .exceptionally(ex -> ClusterConnectionState.offline(
                        "Cluster unreachable",
                        "Context " + safeValue(contextOrNull) + " is unavailable: " + rootMessage(ex)));
    }

    public CompletableFuture<List<String>> listNamespaces(String contextOrNull) {
        // The raw API path returns the namespace list as JSON, so parsing does not depend on
        // kubectl's table layout.
        return exec(contextOrNull, "get", "--raw", "/api/v1/namespaces")
                .thenApply(raw -> {
                    // A null context is classified as "No cluster selected", so it also ends here
                    // with an empty list and an [Info] line rather than a warning.
                    ClusterConnectionState state = detectConnectionState(contextOrNull, raw);
                    if (!state.reachable()) {
                        // Return empty namespace list when cluster is unreachable
                        out.accept("[Info] Namespace scope unavailable for context " + safeValue(contextOrNull) + ": " + state.message());
                        return List.<String>of();
                    }
                    // Validate JSON before parsing
                    if (!looksLikeJson(raw)) {
                        out.accept("[Warning] Namespace response was not valid JSON for context " + safeValue(contextOrNull));
                        return List.of();
                    }
                    try {
                        JsonNode root = OBJECT_MAPPER.readTree(raw);
                        List<String> items = new ArrayList<>();
                        // add returns false for a name already seen, so duplicates are skipped.
                        // The LinkedHashSet and the list both keep the order of first appearance.
                        Set<String> seen = new LinkedHashSet<>();
                        for (JsonNode item : root.path("items")) {
                            // Items with no metadata.name yield "" through asText(""), and the
                            // blank check drops them.
                            String name = item.path("metadata").path("name").asText("");
                            if (!name.isBlank() && seen.add(name)) {
                                items.add(name);
                            }
                        }
                        out.accept("[Summary] Loaded namespaces for context " + safeValue(contextOrNull) + ": " + items.size());
                        return items;
                    } catch (Exception e) {
                        out.accept("[Warning] Failed to parse namespaces for context " + safeValue(contextOrNull) + ": " + e.getMessage());
                        return List.of();
                    }
                })
                .exceptionally(ex -> {
                    out.accept("[Warning] Namespace load failed for context " + safeValue(contextOrNull) + ": " + rootMessage(ex));
                    return List.of();
                });
    }

    /**
     * Uses the profile's name as the kube context. The three commands run strictly one after
     * another, each streaming its output to the consumer, and a command whose future fails is
     * logged and counted as 0, so one failure does not stop the later commands.
     */
    public CompletableFuture<Integer> status(Models.ServerProfile p) {
        final String ctx = p.name;
        return runDirectIgnoringFailures(List.of("kubectl", "--context", ctx, "version"))
                .thenCompose(v -> runDirectIgnoringFailures(List.of("kubectl", "--context", ctx, "get", "nodes")))
                .thenCompose(v -> runDirectIgnoringFailures(List.of("kubectl", "--context", ctx, "get", "pods", "--all-namespaces")));
    }

    /**
     * Returns the number of services as a string. With no namespace it counts across all
     * namespaces, and unparsable output gives "0".
     */
    public CompletableFuture<String> countServices(String context, String namespaceOrNull) {
        List<String> cmd = new ArrayList<>();
        cmd.add("kubectl");
        cmd.add("--context");
        cmd.add(context);
        cmd.add("get");
        cmd.add("svc");
        if (namespaceOrNull != null && !namespaceOrNull.isBlank()) {
            cmd.add("-n");
            cmd.add(namespaceOrNull);
        } else {
            cmd.add("--all-namespaces");
        }
        cmd.add("-o");
        cmd.add("json");

        return ProcessRunner.runCommandCapture(cmd)
                .thenApply(out -> {
                    try {
                        var root = new com.fasterxml.jackson.databind.ObjectMapper().readTree(out);
                        // path("items") gives a missing node whose size is 0 when the key is
                        // absent, so JSON without items also yields "0".
                        return Integer.toString(root.path("items").size());
                    } catch (Exception e) {
                        return "0";
                    }
                });
    }


    // Recognizes kubectl output that starts with an error or warning
    private static boolean isErrorLine(String s) {
        // Callers pass either a single trimmed line (countResource) or the whole trimmed output
        // (detectConnectionState). In the second case the prefix tests only see the start of the
        // first line.
        if (s.startsWith("Error from server")) return true;
        if (s.contains("The connection to the server")) return true;
        if (s.startsWith("Unable to connect to the server")) return true;
        // "No resources found" counts here so that countResource does not tally kubectl's
        // empty-result notice as a row.
        if (s.startsWith("No resources found")) return true;
        if (s.startsWith("warning:")) return true;
        return false;
    }

    /**
     * Checks run in a fixed order and the first match wins: JSON, then "is running at", then
     * refused connections, then unreachable hosts or credentials, then error prefixes. Anything
     * else counts as connected, so an ordinary table such as "get nodes" output is reachable.
     */
    static ClusterConnectionState detectConnectionState(String contextOrNull, String raw) {
        if (contextOrNull == null || contextOrNull.isBlank()) {
            return ClusterConnectionState.offline("No cluster selected",
                    "Select a cluster context to load Kubernetes data.");
        }
        // Null output is treated like empty output, which is also what exec returns when the
        // process cannot be started.
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return ClusterConnectionState.offline("Cluster unreachable",
                    "Context " + safeValue(contextOrNull) + " returned an empty response from kubectl.");
        }
        // Locale.ROOT keeps lowercasing independent of the user's locale, so phrases such as
        // "unable to connect" still match on systems with locale-specific case rules.
        String lower = value.toLowerCase(Locale.ROOT);
        if (looksLikeJson(value)) {
            return ClusterConnectionState.connected();
        }
        // These checks come before the failure phrases, so cluster-info output that lists running
        // endpoints counts as connected even if a later line holds error text. The last phrase
        // already covers the first two.
        if (lower.contains("kubernetes control plane is running at")
                || lower.contains("coredns is running at")
                || lower.contains("is running at")) {
            return ClusterConnectionState.connected();
        }
        // For example, "The connection to the server localhost:8080 was refused" matches here and
        // is reported as "Cluster stopped".
        if (lower.contains("connection refused")
                || lower.contains("the connection to the server")
                || lower.contains("unable to connect to the server")) {
            return ClusterConnectionState.offline("Cluster stopped",
                    "Context " + safeValue(contextOrNull) + " is stopped or not listening. Start the cluster and refresh the workspace.");
        }
        if (lower.contains("no such host")
                || lower.contains("i/o timeout")
                || lower.contains("tls handshake timeout")
                || lower.contains("context deadline exceeded")
                || lower.contains("connection timed out")
                || lower.contains("network is unreachable")
                || lower.contains("server has asked for the client to provide credentials")
                || (lower.contains("context \"") && lower.contains("does not exist"))) {
            return ClusterConnectionState.offline("Cluster unreachable",
                    "Context " + safeValue(contextOrNull) + " cannot be reached. Check the kubeconfig target and cluster availability.");
        }
        // For example, output that begins "No resources found" lands here as "Cluster
        // unavailable", because no earlier phrase matched.
        if (isErrorLine(value)) {
            return ClusterConnectionState.offline("Cluster unavailable",
                    "Context " + safeValue(contextOrNull) + " reported an error while loading cluster data.");
        }
        return ClusterConnectionState.connected();
    }

    /**
     * Looks only at the first non-whitespace character, so "  {\"items\":[]}" passes and empty or
     * all-whitespace text fails. It does not validate the rest, which is why listNamespaces still
     * catches parse errors.
     */
    private static boolean looksLikeJson(String raw) {
        if (raw == null) {
            return false;
        }
        for (int index = 0; index < raw.length(); index++) {
            char ch = raw.charAt(index);
            if (Character.isWhitespace(ch)) {
                continue;
            }
            return ch == '{' || ch == '[';
        }
        return false;
    }


    /** -------- CRUD Operations -------- */

    // Pipes the YAML to "kubectl apply -f -" and streams its output.
    public CompletableFuture<Integer> applyYaml(String contextOrNull, String yaml) {
        // Runs on the common pool. An I/O error or interruption completes the future exceptionally
        // with a wrapped RuntimeException, while a kubectl failure only shows up as a non-zero
        // exit code.
        return CompletableFuture.supplyAsync(() -> {
            List<String> cmd = new ArrayList<>();
            cmd.add("kubectl");
            // Without a context, kubectl applies to the kubeconfig's current context, which
            // useContext can change.
            if (contextOrNull != null && !contextOrNull.isBlank()) {
                cmd.add("--context");
                cmd.add(contextOrNull);
            }
            cmd.add("apply");
            cmd.add("-f");
            cmd.add("-");
            out.accept("[debug] running: " + String.join(" ", cmd) + "\n");

            try {
                ProcessBuilder pb = new ProcessBuilder(cmd);
                // Merging stderr lets kubectl's error messages stream to the consumer in the same
                // order as normal output.
                pb.redirectErrorStream(true);
                ProcessRunner.configureProcessBuilder(pb);
                Process p = pb.start();
                // Closing the writer at the end of this block closes kubectl's stdin. That marks
                // the end of the manifest before output is read, and a null YAML is sent as empty
                // input.
                try (OutputStreamWriter w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
                    w.write(yaml == null ? "" : yaml);
                }
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) out.accept(line);
                }
                // Output has been read to the end before waiting, so the returned value is the
                // exit code of a process whose output has been fully consumed.
                return p.waitFor();
            } catch (Exception e) {
                throw new RuntimeException("kubectl apply failed", e);
            }
        });
    }

    /**
     * Returns either "" or a fragment with a leading space, such as " --context dev", so it can be
     * appended directly to a command string.
     */
    private static String ctxFlag(String contextOrNull) {
        return contextOrNull == null || contextOrNull.isBlank() ? "" : " --context " + esc(contextOrNull);
    }

    /** Quotes a value for the shell unless it only contains safe characters. */
    private static String esc(String s) {
        if (s == null) return "";
        // Values made only of letters, digits and ._:@/=- pass unquoted, so "my-release" stays as
        // is while "my release" gets quoted.
        if (s.matches("^[A-Za-z0-9._:@/=-]+$")) return s;
        // On Windows the value is wrapped in double quotes and inner double quotes get a
        // backslash.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return "\"" + s.replace("\"", "\\\"") + "\"";
        }
        // Single quotes keep the POSIX shell from expanding anything inside
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static String safeValue(String value) {
        return value == null || value.isBlank() ? "<none>" : value;
    }

    /**
     * Walks to the deepest cause. A CompletionException wrapping a RuntimeException wrapping an
     * IOException reports the IOException's message, and a null message falls back to toString.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.toString() : current.getMessage();
    }

    public CompletableFuture<Integer> installHelmChart(String contextOrNull, String releaseKey, String repoKey, String chartKey, String namespaceOrNull, String valuesPathOrNull) {
        // A missing namespace becomes "default" and --create-namespace is always passed. Release
        // "web", repo "myrepo", chart "webapp" and no values file give "helm install web
        // myrepo/webapp -n default --create-namespace".
        String ns = namespaceOrNull == null || namespaceOrNull.isBlank() ? "default" : namespaceOrNull;
        String valuesFlag = (valuesPathOrNull == null || valuesPathOrNull.isBlank()) ? "" : " -f " + esc(valuesPathOrNull);
        String chartRef = repoKey + "/" + chartKey;
        String cmd = "helm install " + esc(releaseKey) + " " + esc(chartRef)
                + " -n " + esc(ns) + " --create-namespace" + valuesFlag;
        // The command string is built on the caller's thread. Only running it happens on the pool,
        // and launch failures come back as -1 rather than a failed future.
        return CompletableFuture.supplyAsync(() -> runHelmWithContextForExit(cmd, contextOrNull));
    }

    public CompletableFuture<Integer> uninstallHelmRelease(String contextOrNull, String releaseKey, String namespaceOrNull) {
        // With no namespace, no -n flag is passed and helm resolves the namespace itself.
        String cmd = "helm uninstall " + esc(releaseKey)
                + (namespaceOrNull == null || namespaceOrNull.isBlank() ? "" : " -n " + esc(namespaceOrNull));
        return CompletableFuture.supplyAsync(() -> runHelmWithContextForExit(cmd, contextOrNull));
    }

    /**
     * Executes a Helm CLI command and returns its combined output.
     * Throws if exit code is non-zero.
     */
    public String runHelmWithContext(String command, String contextOrNull) throws Exception {
        LoggerUtil.info("[Helm] Executing command"
                + (contextOrNull == null || contextOrNull.isBlank() ? "" : " for context " + contextOrNull)
                + ": " + command);
        // The command runs through a shell, so the quoting added by esc is interpreted there and
        // the string is not split by ProcessBuilder.
        ProcessBuilder pb = new ProcessBuilder(shellCommand(command));
        // Helm reads the kube context from HELM_KUBECONTEXT
        if (contextOrNull != null && !contextOrNull.isBlank()) {
            // Applies only to this child process's environment. The JVM's environment and other
            // commands are unaffected.
            pb.environment().put("HELM_KUBECONTEXT", contextOrNull);
        }
        pb.redirectErrorStream(true);
        ProcessRunner.configureProcessBuilder(pb);
        Process p = pb.start();
        // Reads all output before waitFor, so the child never blocks on a full pipe. The text is
        // decoded with the platform default charset.
        try (var r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()))) {
            String output = r.lines().collect(Collectors.joining("\n"));
            int code = p.waitFor();
            if (code != 0) {
                // The exception carries both the command and its full output. ensureHelmRepo
                // catches it and returns -1.
                throw new RuntimeException("Command failed: " + command + "\n" + output);
            }
            LoggerUtil.info("[Helm] Command completed successfully"
                    + (contextOrNull == null || contextOrNull.isBlank() ? "" : " for context " + contextOrNull));
            return output;
        }
    }

    /**
     * Same launch steps as runHelmWithContext, but it returns the exit code instead of output and
     * never throws. Launch or interruption failures are logged and return -1, and a non-zero exit
     * logs only the first non-blank output line.
     */
    private int runHelmWithContextForExit(String command, String contextOrNull) {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(shellCommand(command));
            if (contextOrNull != null && !contextOrNull.isBlank()) {
                processBuilder.environment().put("HELM_KUBECONTEXT", contextOrNull);
            }
            processBuilder.redirectErrorStream(true);
            ProcessRunner.configureProcessBuilder(processBuilder);
            Process process = processBuilder.start();
            String output;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                output = reader.lines().collect(Collectors.joining("\n"));
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                LoggerUtil.warn("[Helm] Command failed"
                        + (contextOrNull == null || contextOrNull.isBlank() ? "" : " for context " + contextOrNull)
                        + ": " + summarizeForLog(output));
            } else {
                LoggerUtil.info("[Helm] Command completed successfully"
                        + (contextOrNull == null || contextOrNull.isBlank() ? "" : " for context " + contextOrNull)
                        + ": " + command);
            }
            return exitCode;
        } catch (Exception e) {
            LoggerUtil.error("[Helm] Command execution failed"
                    + (contextOrNull == null || contextOrNull.isBlank() ? "" : " for context " + contextOrNull)
                    + ": " + command, e);
            return -1;
        }
    }

    private static String[] shellCommand(String command) {
        // Windows uses cmd.exe /c. Elsewhere, bash is preferred if present and sh is the fallback.
        // The -l flag starts a login shell, so profile scripts run and can add helm to PATH.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return new String[] {"cmd.exe", "/c", command};
        }
        if (new File("/bin/bash").exists()) {
            return new String[] {"/bin/bash", "-lc", command};
        }
        return new String[] {"/bin/sh", "-lc", command};
    }

    /**
     * Ensure a Helm repo exists; if not, add and repo update.
     */
    public CompletableFuture<Integer> ensureHelmRepo(String repoName, String repoUrl) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // helm repo list -o json ; if missing repoName, then do helm repo add repoName repoUrl; helm repo update
                String list = runHelmWithContext("helm repo list -o json", null);
                // Searches the JSON text for "name": "<repo>" with any spacing. Pattern.quote
                // makes a name such as "my.repo" match literally, so the dot is not a wildcard.
                if (Pattern.compile("\"name\"\\s*:\\s*\"" + Pattern.quote(repoName) + "\"").matcher(list).find()) {
                    LoggerUtil.info("[Helm] Repo already exists: " + repoName);
                    return 0;
                }
                int add = runHelmWithContextForExit("helm repo add " + esc(repoName) + " " + esc(repoUrl), null);
                if (add == 0) {
                    LoggerUtil.info("[Helm] Repo added: " + repoName);
                    // The update's exit code is ignored, and the method reports the add's exit
                    // code.
                    runHelmWithContextForExit("helm repo update", null);
                }
                return add;
            } catch (Exception e) {
                LoggerUtil.error("[Helm] Failed to ensure repo " + repoName, e);
                return -1;
            }
        });
    }

    public CompletableFuture<String> currentCluster(String contextOrNull) {
        if (contextOrNull == null || contextOrNull.isBlank()) {
            return CompletableFuture.completedFuture("--");
        }
        // The jsonpath filter picks the context with this name and prints its cluster field.
        // Because execNoContext returns "" on failure, a lookup can yield "" rather than "--".
        return execNoContext("config", "view", "-o",
                "jsonpath={.contexts[?(@.name==\"" + contextOrNull + "\")].context.cluster}")
                .thenApply(String::trim)
                .exceptionally(ignored -> "--");
    }

    public CompletableFuture<String> currentServer(String contextOrNull) {
        if (contextOrNull == null || contextOrNull.isBlank()) {
            return CompletableFuture.completedFuture("--");
        }
        // Two lookups in sequence: context name to cluster name, then cluster name to server URL,
        // each as a separate kubectl call.
        return currentCluster(contextOrNull)
                .thenCompose(cluster -> execNoContext("config", "view", "-o",
                        "jsonpath={.clusters[?(@.name==\"" + cluster + "\")].cluster.server}"))
                .thenApply(String::trim)
                .exceptionally(ignored -> "--");
    }

    public CompletableFuture<NodeHealth> nodeHealth(String contextOrNull) {
        return exec(contextOrNull, "get", "nodes", "--no-headers")
                .thenApply(raw -> {
                    if (!detectConnectionState(safeValue(contextOrNull), raw).reachable()) {
                        return new NodeHealth(0, 0);
                    }
                    int total = 0;
                    int ready = 0;
                    for (String line : raw.split("\n")) {
                        if (line.isBlank()) {
                            continue;
                        }
                        total++;
                        // The leading space excludes "NotReady", because the character before R
                        // there is 't'. For example, "node1   NotReady   ..." counts toward total
                        // but not ready.
                        if (line.contains(" Ready")) {
                            ready++;
                        }
                    }
                    return new NodeHealth(ready, total);
                });
    }

    public CompletableFuture<PodHealth> podHealth(String contextOrNull, String namespaceOrNull) {
        List<String> args = new ArrayList<>();
        args.add("get");
        args.add("pods");
        args.add("--no-headers");
        // "--" is treated like an empty namespace and means all namespaces.
        if (namespaceOrNull == null || namespaceOrNull.isBlank() || "--".equals(namespaceOrNull)) {
            args.add("-A");
        } else {
            args.add("-n");
            args.add(namespaceOrNull);
        }
        return exec(contextOrNull, args.toArray(new String[0]))
                .thenApply(raw -> {
                    int running = 0;
                    int pending = 0;
                    int crashLoop = 0;
                    int failed = 0;
                    for (String line : raw.split("\n")) {
                        if (line.isBlank()) {
                            continue;
                        }
                        // The first match wins, so each row counts once. Rows whose status fits
                        // none of the four terms, such as Completed, are counted nowhere.
                        if (line.contains("Running")) {
                            running++;
                        } else if (line.contains("Pending")) {
                            pending++;
                        } else if (line.contains("CrashLoopBackOff")) {
                            crashLoop++;
                        } else if (line.contains("Error") || line.contains("Failed")) {
                            failed++;
                        }
                    }
                    return new PodHealth(running, pending, crashLoop, failed);
                });
    }

    public CompletableFuture<WorkloadCounts> workloadCounts(String contextOrNull, String namespaceOrNull) {
        CompletableFuture<Integer> deployments = countResource(contextOrNull, "deployments", namespaceOrNull);
        CompletableFuture<Integer> statefulSets = countResource(contextOrNull, "statefulsets", namespaceOrNull);
        CompletableFuture<Integer> daemonSets = countResource(contextOrNull, "daemonsets", namespaceOrNull);
        CompletableFuture<Integer> jobs = countResource(contextOrNull, "jobs", namespaceOrNull);
        // The four kubectl calls are started at once, and allOf waits for all of them, so join
        // below returns without blocking.
        return CompletableFuture.allOf(deployments, statefulSets, daemonSets, jobs)
                .thenApply(ignored -> new WorkloadCounts(
                        deployments.join(),
                        statefulSets.join(),
                        daemonSets.join(),
                        jobs.join()
                ));
    }

    private CompletableFuture<Integer> countResource(String contextOrNull, String resource, String namespaceOrNull) {
        List<String> args = new ArrayList<>();
        args.add("get");
        args.add(resource);
        args.add("--no-headers");
        // The same "--" rule for all namespaces as in podHealth.
        if (namespaceOrNull == null || namespaceOrNull.isBlank() || "--".equals(namespaceOrNull)) {
            args.add("-A");
        } else {
            args.add("-n");
            args.add(namespaceOrNull);
        }
        return exec(contextOrNull, args.toArray(new String[0]))
                .thenApply(raw -> (int) raw.lines().filter(line -> !line.isBlank() && !isErrorLine(line.trim())).count());
    }

    /**
     * Executes kubectl with provided args on optional context; returns combined stdout/stderr as string.
     * Errors are swallowed and returned as empty string.
     */
    private CompletableFuture<String> exec(String contextOrNull, String... args) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                java.util.List<String> cmd = new java.util.ArrayList<>();
                cmd.add("kubectl");
                if (contextOrNull != null && !contextOrNull.isBlank()) {
                    cmd.add("--context");
                    cmd.add(contextOrNull);
                }
                // List.of rejects null elements, so a null argument ends up in the catch below and
                // yields "".
                cmd.addAll(java.util.List.of(args));
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(true);
                ProcessRunner.configureProcessBuilder(pb);
                java.lang.Process p = pb.start();
                try (java.io.BufferedReader r = new java.io.BufferedReader(
                        new java.io.InputStreamReader(p.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    // The exit code is discarded, so callers tell failure apart only from the
                    // text, mainly through detectConnectionState.
                    p.waitFor();
                    return sb.toString();
                }
            } catch (Exception e) {
                // Any launch or read failure becomes "", which detectConnectionState reports as an
                // empty response.
                return "";
            }
        });
    }

    public CompletableFuture<ResourceUsageSnapshot> resourceUsage(String contextOrNull, String namespaceOrNull) {
        CompletableFuture<String> top = exec(contextOrNull, "top", "nodes");
        // Unlike podHealth, "All" in any case also selects all namespaces here.
        boolean allNamespaces = namespaceOrNull == null || namespaceOrNull.isBlank() || "--".equals(namespaceOrNull) || "All".equalsIgnoreCase(namespaceOrNull);
        CompletableFuture<String> topPods = allNamespaces
                ? exec(contextOrNull, "top", "pods", "-A")
                : exec(contextOrNull, "top", "pods", "-n", namespaceOrNull);
        // Both top commands run at the same time. Namespace rankings are only built for all
        // namespaces, because only then does the output have a NAMESPACE column.
        return top.thenCombine(topPods, (nodes, pods) -> {
            int cpu = parseClusterCpu(nodes);
            int memory = parseClusterMemory(nodes);
            List<ResourceUsageSnapshot.TopConsumer> topPodCpu = parseTopPods(pods, true, allNamespaces);
            List<ResourceUsageSnapshot.TopConsumer> topPodMem = parseTopPods(pods, false, allNamespaces);
            List<ResourceUsageSnapshot.TopConsumer> topNamespaceCpu = allNamespaces ? parseTopNamespaces(pods, true) : List.of();
            List<ResourceUsageSnapshot.TopConsumer> topNamespaceMem = allNamespaces ? parseTopNamespaces(pods, false) : List.of();
            return new ResourceUsageSnapshot(cpu, memory, topPodCpu, topPodMem, topNamespaceCpu, topNamespaceMem);
        });
    }

    /**
     * Reads the "top nodes" columns NAME, CPU, CPU%, MEMORY, MEMORY% and works out each node's
     * capacity from its usage and percent. For example, 250m at 25% and 500m at 10% give
     * capacities of 1000m and 5000m, so the cluster figure is 750*100/6000 = 12.
     */
    private int parseClusterCpu(String raw) {
        List<String> lines = raw.lines().skip(1).toList();
        int totalUsedCpu = 0;
        int totalCapacityCpu = 0;
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+");
            int usedCpu = parseMillicores(parts[1]);
            int percentCpu = parsePercent(parts[2]);
            // A node at 0% is skipped, because its capacity cannot be worked out without dividing
            // by zero.
            if (percentCpu > 0) {
                totalUsedCpu += usedCpu;
                totalCapacityCpu += usedCpu * 100 / percentCpu;
            }
        }
        return totalCapacityCpu == 0 ? 0 : (totalUsedCpu * 100) / totalCapacityCpu;
    }

    /**
     * Same method as the CPU figure, using the memory columns. For example, 2048Mi at 50% implies
     * a capacity of 4096Mi.
     */
    private int parseClusterMemory(String raw) {
        List<String> lines = raw.lines().skip(1).toList();
        int totalUsedMemory = 0;
        int totalCapacityMemory = 0;
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+");
            int usedMemory = parseMi(parts[3]);
            int percentMemory = parsePercent(parts[4]);
            if (percentMemory > 0) {
                totalUsedMemory += usedMemory;
                totalCapacityMemory += usedMemory * 100 / percentMemory;
            }
        }
        return totalCapacityMemory == 0 ? 0 : (totalUsedMemory * 100) / totalCapacityMemory;
    }

    private int parseMillicores(String value) {
        // Strips every "m", so "250m" gives 250.
        return Integer.parseInt(value.replace("m", ""));
    }

    private int parseMi(String value) {
        // Strips "Mi", so "512Mi" gives 512.
        return Integer.parseInt(value.replace("Mi", ""));
    }

    private int parsePercent(String value) {
        return Integer.parseInt(value.replace("%", ""));
    }

    /**
     * With all namespaces the columns are NAMESPACE, NAME, CPU, MEMORY, and otherwise NAME, CPU,
     * MEMORY. Rows are sorted from highest to lowest on the chosen metric, and the three largest
     * are kept, labelled "ns/pod" or "pod".
     */
    private List<ResourceUsageSnapshot.TopConsumer> parseTopPods(String raw, boolean cpu, boolean allNamespaces) {
        return raw.lines()
                .skip(1)
                .map(line -> line.trim().split("\\s+"))
                .filter(parts -> allNamespaces ? parts.length >= 4 : parts.length >= 3)
                .sorted((left, right) -> {
                    // The column index changes because the NAMESPACE column shifts CPU from 1 to 2
                    // and memory from 2 to 3.
                    int index = allNamespaces ? (cpu ? 2 : 3) : (cpu ? 1 : 2);
                    int leftUsage = cpu ? parseMillicores(left[index]) : parseMi(left[index]);
                    int rightUsage = cpu ? parseMillicores(right[index]) : parseMi(right[index]);
                    return Integer.compare(rightUsage, leftUsage);
                })
                .limit(3)
                .map(parts -> new ResourceUsageSnapshot.TopConsumer(
                        allNamespaces ? parts[0] + "/" + parts[1] : parts[0],
                        allNamespaces ? (cpu ? parts[2] : parts[3]) : (cpu ? parts[1] : parts[2])
                ))
                .toList();
    }

    /**
     * Adds up each namespace's pod usage with merge and keeps the four largest. For example, pods
     * using 100m and 50m in one namespace give that namespace "150m".
     */
    private List<ResourceUsageSnapshot.TopConsumer> parseTopNamespaces(String raw, boolean cpu) {
        Map<String, Integer> namespaceUsage = new HashMap<>();
        raw.lines()
                .skip(1)
                .map(line -> line.trim().split("\\s+"))
                .filter(parts -> parts.length >= 4)
                .forEach(parts -> namespaceUsage.merge(
                        parts[0],
                        cpu ? parseMillicores(parts[2]) : parseMi(parts[3]),
                        Integer::sum
                ));
        return namespaceUsage.entrySet().stream()
                .sorted((left, right) -> Integer.compare(right.getValue(), left.getValue()))
                .limit(4)
                .map(entry -> new ResourceUsageSnapshot.TopConsumer(
                        entry.getKey(),
                        cpu ? (entry.getValue() + "m") : (entry.getValue() + "Mi")
                ))
                .toList();
    }

    public CompletableFuture<java.util.List<String>> listContexts() {
        // Prints one context name per line. Trimmed blank lines are dropped, and a failed call
        // yields an empty list.
        return execNoContext("config", "get-contexts", "-o", "name")
                .thenApply(s -> s.lines().map(String::trim).filter(l -> !l.isEmpty()).toList());
    }

    public CompletableFuture<String> currentContext() {
        // A failed call yields "" rather than a failed future.
        return execNoContext("config", "current-context").thenApply(String::trim);
    }

    /**
     * Changes the kubeconfig's current context, which then applies to every call here that passes
     * no --context. A blank name returns a failed future without starting kubectl.
     */
    public CompletableFuture<Integer> useContext(String context) {
        if (context == null || context.isBlank()) return failedExit();
        return ProcessRunner.runCommand(List.of("kubectl", "config", "use-context", context), out);
    }


    public CompletableFuture<Integer> deleteContext(String context) {
        if (context == null || context.isBlank()) return failedExit();
        return ProcessRunner.runCommand(List.of("kubectl", "config", "delete-context", context), out);
    }

    /**
     * Logs a failed command, then maps every result, including -1, to 0 so that the sequence in
     * status keeps going.
     */
    private CompletableFuture<Integer> runDirectIgnoringFailures(List<String> command) {
        return ProcessRunner.runCommand(command, out)
                .exceptionally(ex -> {
                    out.accept("[Warning] Command failed: " + rootMessage(ex));
                    return -1;
                })
                .thenApply(code -> 0);
    }

    /**
     * Runs kubectl with no --context flag for kubeconfig queries, with the same output and failure
     * handling as exec.
     */
    private CompletableFuture<String> execNoContext(String... args) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                java.util.List<String> cmd = new java.util.ArrayList<>();
                cmd.add("kubectl");
                cmd.addAll(java.util.List.of(args));
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(true);
                ProcessRunner.configureProcessBuilder(pb);
                java.lang.Process p = pb.start();
                try (java.io.BufferedReader r = new java.io.BufferedReader(
                        new java.io.InputStreamReader(p.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line).append("\n");
                    p.waitFor();
                    return sb.toString();
                }
            } catch (Exception e) {
                return "";
            }
        });
    }

    /**
     * Each call builds a new future, already completed with an IllegalArgumentException.
     */
    private CompletableFuture<Integer> failedExit() {
        CompletableFuture<Integer> f = new CompletableFuture<>();
        f.completeExceptionally(new IllegalArgumentException("Context name is required."));
        return f;
    }

    /**
     * Returns the first non-blank trimmed line. For example, "\n  Error: release exists\nmore"
     * gives "Error: release exists".
     */
    private String summarizeForLog(String output) {
        if (output == null || output.isBlank()) {
            return "no output";
        }
        return output.lines()
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .findFirst()
                .orElse("no output");
    }


    /**
     * reachable is the flag callers branch on, and state and message are display text. The
     * connected factory fixes one message, while offline takes the caller's text.
     */
    public record ClusterConnectionState(boolean reachable, String state, String message) {
        private static ClusterConnectionState connected() {
            return new ClusterConnectionState(true, "Cluster connected", "Cluster connection is healthy.");
        }

        private static ClusterConnectionState offline(String state, String message) {
            return new ClusterConnectionState(false, state, message);
        }
    }


}
