/*
 * Runs kubectl and helm as child processes and turns their text or JSON output into values for the
 * studio: version strings, connection states, namespace lists, health counts, resource-usage
 * snapshots and Helm repo or search rows. Most kubectl reads go through exec or execNoContext,
 * which merge stderr into stdout and always complete with the captured text, or an empty string on
 * any exception, on the JalvezoExecutors io pool. Callers then classify that text, and
 * detectConnectionState decides reachability from the same output. Cheap repeated reads share
 * queryCache, the version read has its own longer-lived cache, and switching or deleting a context
 * clears queryCache so later reads are not answered from the previous cluster. Helm calls build an
 * argument list and hand it to runHelm, which throws on a non-zero exit, or to runHelmForExit,
 * which returns the exit code and -1 on exceptions.
 */
package com.jalvezo.studio.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.cache.TtlCache;
import com.jalvezo.core.concurrent.JalvezoExecutors;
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
import java.time.Duration;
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

/**
 * Every instance owns its own caches, so two services built over the same cluster do not share
 * cached answers.
 */
public class KubectlService {

    /**
     * One shared Jackson mapper is used for namespace, Helm repo and Helm search JSON;
     * countServices builds its own instead.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Receives user-facing progress and summary lines; the constructor swaps a null sink for a
     * no-op so later calls never need a null check.
     */
    private final Consumer<String> out;
    /**
     * Short-lived cache for namespaces, contexts and connection state, keyed by prefixed strings
     * such as "ns:" or "conn:" so different query kinds never collide.
     */
    private final TtlCache<String, Object> queryCache = new TtlCache<>(Duration.ofSeconds(4));
    /**
     * Kept apart from queryCache with a 60-second lifetime, and untouched by invalidateAll in
     * useContext and deleteContext.
     */
    private final TtlCache<String, String> versionCache = new TtlCache<>(Duration.ofSeconds(60));

    public KubectlService(Consumer<String> out) {
        this.out = out != null ? out : s -> {};
    }

    public CompletableFuture<String> version(String context) {
        String key = "ver:" + safeValue(context);
        return versionCache.getOrComputeAsync(key, () -> fetchVersionDirect(context));
    }

    private CompletableFuture<String> fetchVersionDirect(String context) {
        // exec never completes exceptionally, so a kubectl failure arrives here as output text and
        // normally yields "--" with no Server Version line; the exceptionally branch only covers
        // errors thrown while parsing.
        // kubectl 1.28 and later print the short form by default and reject --short.
        return exec(context, "version")
                .thenApply(raw -> {
                    String version = "--";
                    boolean skewWarning = false;
                    // Splits on any line break so Windows and Unix line endings both work; the
                    // last "Server Version:" line seen wins.
                    for (String line : raw.split("\\R")) {
                        String ln = line.trim();
                        if (ln.startsWith("Server Version:")) {
                            // For example "Server Version: v1.29.2" becomes "v1.29.2".
                            version = ln.replace("Server Version:", "").trim();
                        } else if (ln.startsWith("WARNING: version difference")) {
                            skewWarning = true;
                        }
                    }
                    out.accept("[Summary] Cluster version check for context " + safeValue(context) + ": " + version);
                    if (skewWarning) {
                        out.accept("[Warning] kubectl and server versions differ significantly for context " + safeValue(context));
                    }
                    return version;
                })
                .exceptionally(error -> {
                    out.accept("[Warning] Failed to read cluster version for context " + safeValue(context)
                            + ": " + rootMessage(error));
                    return "--";
                });
    }

    public CompletableFuture<ClusterConnectionState> connectionState(String context) {
        // Short-circuits before touching kubectl or the cache, so a missing context never spawns a
        // process.
        if (context == null || context.isBlank()) {
            return CompletableFuture.completedFuture(ClusterConnectionState.offline(
                    "No cluster selected",
                    "Select a cluster context to load Kubernetes data."
            ));
        }
        String key = "conn:" + safeValue(context);
        // Passes a 6-second duration with the key, unlike the other queryCache lookups, which rely
        // on the cache's 4-second default.
        return queryCache.getOrComputeAsync(key,
                () -> fetchConnectionStateDirect(context),
                Duration.ofSeconds(6));
    }

    private CompletableFuture<ClusterConnectionState> fetchConnectionStateDirect(String context) {
        // cluster-info output is classified by detectConnectionState; since exec swallows
        // exceptions, an unreachable cluster usually shows up as error text or an empty string
        // rather than through exceptionally.
        return exec(context, "cluster-info")
                .thenApply(raw -> detectConnectionState(context, raw))
                .exceptionally(error -> ClusterConnectionState.offline(
                        "Cluster unreachable",
                        "Context " + safeValue(context) + " is unavailable: " + rootMessage(error)
                ));
    }

    public CompletableFuture<List<String>> listNamespaces(String context) {
        // Unlike the version key, a null context maps to "ns:" and a blank context keeps its own
        // blank text.
        String key = "ns:" + (context == null ? "" : context);
        return queryCache.getOrComputeAsync(key, () -> fetchNamespacesDirect(context));
    }

    private CompletableFuture<List<String>> fetchNamespacesDirect(String context) {
        // Reads the raw API list so the result is JSON that can be parsed without the table
        // formatting of kubectl get.
        return exec(context, "get", "--raw", "/api/v1/namespaces")
                .thenApply(raw -> {
                    // The same text is first checked for reachability, so connection errors give
                    // an empty list with an informational line instead of a parse warning.
                    ClusterConnectionState state = detectConnectionState(context, raw);
                    if (!state.reachable()) {
                        out.accept("[Info] Namespace scope unavailable for context " + safeValue(context) + ": " + state.message());
                        return List.<String>of();
                    }
                    // Guards readTree against plain-text error output that detectConnectionState
                    // still judged reachable.
                    if (!looksLikeJson(raw)) {
                        out.accept("[Warning] Namespace response was not valid JSON for context " + safeValue(context));
                        return List.<String>of();
                    }
                    try {
                        JsonNode root = OBJECT_MAPPER.readTree(raw);
                        // LinkedHashSet drops duplicate names while keeping the API's order; items
                        // without a name are skipped.
                        Set<String> set = new LinkedHashSet<>();
                        for (JsonNode n : root.path("items")) {
                            String name = n.path("metadata").path("name").asText("");
                            if (!name.isBlank()) set.add(name);
                        }
                        List<String> namespaces = new ArrayList<>(set);
                        out.accept("[Summary] Loaded namespaces for context " + safeValue(context) + ": " + namespaces.size());
                        return namespaces;
                    } catch (Exception e) {
                        out.accept("[Warning] Failed to parse namespaces for context " + safeValue(context) + ": " + e.getMessage());
                        return List.<String>of();
                    }
                })
                .exceptionally(error -> {
                    out.accept("[Warning] Namespace load failed for context " + safeValue(context) + ": " + rootMessage(error));
                    return List.of();
                });
    }

/**
 * Runs three kubectl commands one after another, each only after the previous finished; because
 * runDirectIgnoringFailures maps every outcome to 0, the returned future always completes with 0.
 */
public CompletableFuture<Integer> status(Models.ServerProfile p){
    String ctx = p.name;
    return runDirectIgnoringFailures(List.of("kubectl","--context",ctx,"version"))
            .thenCompose(ignored -> runDirectIgnoringFailures(List.of("kubectl","--context",ctx,"get","nodes")))
            .thenCompose(ignored -> runDirectIgnoringFailures(List.of("kubectl","--context",ctx,"get","pods","--all-namespaces")));
}

/**
 * Returns the count as text; for example a JSON list with five items yields "5", and any parse
 * failure yields "0".
 */
public CompletableFuture<String> countServices(String context, String namespace){
    List<String> cmd = new ArrayList<>(List.of("kubectl","--context",context,"get","svc"));
    // A null or blank namespace switches to all namespaces instead of scoping with -n.
    if(namespace != null && !namespace.isBlank()){
        cmd.add("-n"); cmd.add(namespace);  // namespace AFTER get svc
    } else {
        cmd.add("--all-namespaces");
    }
    cmd.add("-o"); cmd.add("json");
    return ProcessRunner.runCommandCapture(cmd).thenApply(json -> {
        try {
            var om = new com.fasterxml.jackson.databind.ObjectMapper();
            var root = om.readTree(json);
            return Integer.toString(root.path("items").size());
        } catch(Exception e){ return "0"; }
    });
}

/**
 * All checks are case-sensitive and the prefix checks look only at the start of the text passed
 * in, which for detectConnectionState is the whole trimmed output, so only its first line can
 * match a prefix.
 */
private static boolean isErrorLine(String ln) {
    if (ln.startsWith("Error from server")) return true;
    if (ln.contains("The connection to the server")) return true;
    if (ln.startsWith("Unable to connect to the server")) return true;
    if (ln.startsWith("No resources found")) return true;
    if (ln.startsWith("warning:")) return true;
    return false;
}

    /**
     * Checks run in a fixed order and the first match wins: blank context, empty output, JSON, "is
     * running at" text, refused connection, unreachable or misconfigured target, known error
     * prefixes, and finally connected for anything else.
     */
    static ClusterConnectionState detectConnectionState(String context, String raw) {
        if (context == null || context.isBlank()) {
            return ClusterConnectionState.offline(
                    "No cluster selected",
                    "Select a cluster context to load Kubernetes data."
            );
        }

        // A null response is treated like an empty one, which is also what exec returns when the
        // process could not be started.
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return ClusterConnectionState.offline(
                    "Cluster unreachable",
                    "Context " + safeValue(context) + " returned an empty response from kubectl."
            );
        }

        String lower = value.toLowerCase(Locale.ROOT);
        // JSON is checked before any error wording so a valid API response whose content happens
        // to contain words like "connection refused" still counts as connected.
        if (looksLikeJson(value)) {
            return ClusterConnectionState.connected();
        }
        if (lower.contains("kubernetes control plane is running at")
                || lower.contains("coredns is running at")
                || lower.contains("is running at")) {
            return ClusterConnectionState.connected();
        }
        // For example "The connection to the server localhost:8080 was refused" contains "the
        // connection to the server" and becomes "Cluster stopped".
        if (lower.contains("connection refused")
                || lower.contains("the connection to the server")
                || lower.contains("unable to connect to the server")) {
            return ClusterConnectionState.offline(
                    "Cluster stopped",
                    "Context " + safeValue(context) + " is stopped or not listening. Start the cluster and refresh the workspace."
            );
        }
        // In the last condition && binds tighter than ||, so "context \"" and "does not exist"
        // must both appear for that case to match.
        if (lower.contains("no such host")
                || lower.contains("i/o timeout")
                || lower.contains("tls handshake timeout")
                || lower.contains("context deadline exceeded")
                || lower.contains("connection timed out")
                || lower.contains("network is unreachable")
                || lower.contains("server has asked for the client to provide credentials")
                || lower.contains("context \"") && lower.contains("does not exist")) {
            return ClusterConnectionState.offline(
                    "Cluster unreachable",
                    "Context " + safeValue(context) + " cannot be reached. Check the kubeconfig target and cluster availability."
            );
        }
        // Reached only when none of the wording above matched; for example output starting with
        // "No resources found" is reported as "Cluster unavailable".
        if (isErrorLine(value)) {
            return ClusterConnectionState.offline(
                    "Cluster unavailable",
                    "Context " + safeValue(context) + " reported an error while loading cluster data."
            );
        }
        // Unrecognised non-empty text is assumed to mean a working cluster.
        return ClusterConnectionState.connected();
    }

    /**
     * Only the first non-whitespace character is inspected; for example "  {\"items\":[]}" is
     * true, while "" or a whitespace-only string is false.
     */
    private static boolean looksLikeJson(String raw) {
        if (raw == null) {
            return false;
        }
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (!Character.isWhitespace(ch)) {
                return ch == '{' || ch == '[';
            }
        }
        return false;
    }

    /**
     * Produces a single-quoted shell word: strings made only of letters, digits and ._:@/=- pass
     * through unchanged, null becomes '', and an embedded quote is closed, escaped and reopened,
     * so a'b becomes 'a'\''b'.
     */
    public static String esc(String s){
        if(s == null) return "''";
        if(s.matches("^[A-Za-z0-9._:@/=-]+$")) return s;
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static String safeValue(String value) {
        // Keeps log and message text readable when the context is missing; it never alters a
        // non-blank value.
        return value == null || value.isBlank() ? "<none>" : value;
    }

    private static String rootMessage(Throwable error) {
        // Walks to the deepest cause, so a CompletionException wrapping an IOException reports the
        // IOException's text; toString is used when that message is null.
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.toString() : current.getMessage();
    }

    /* ================= Apply raw YAML ================= */
    public CompletableFuture<Integer> applyYaml(String context, String yaml) {
        // Runs on the common fork-join pool rather than the io executor used by exec.
        return CompletableFuture.supplyAsync(() -> {
            List<String> cmd = new ArrayList<>(List.of("kubectl"));
            // Without a context, kubectl applies against whatever the current kubeconfig context
            // is.
            if (context != null && !context.isBlank()) {
                cmd.add("--context");
                cmd.add(context);
            }
            // "-f -" makes kubectl read the manifest from standard input, which is fed below.
            cmd.addAll(List.of("apply", "-f", "-"));
            out.accept("[debug] running: " + String.join(" ", cmd) + "\n");

            try {
                ProcessBuilder pb = new ProcessBuilder(cmd);
                // Merges stderr into stdout so errors reach the out sink in the same stream and
                // order.
                pb.redirectErrorStream(true);
                ProcessRunner.configureProcessBuilder(pb);
                Process p = pb.start();

                // Closing the writer at the end of this block sends end-of-input to kubectl;
                // without it kubectl would keep waiting for more YAML and the read loop below
                // would never end.
                try (OutputStreamWriter w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
                    w.write(yaml == null ? "" : yaml);
                }

                try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) out.accept(line);
                }

                // The exit code of kubectl apply becomes the future's value; only exceptions while
                // starting or talking to the process make the future fail.
                return p.waitFor();
            } catch (Exception e) {
                throw new RuntimeException("kubectl apply failed", e);
            }
        });
    }

    private static String ctxFlag(String ctx) {
        // Yields an empty string for no context or a leading-space flag with a shell-quoted name,
        // for example " --context 'my ctx'".
        return (ctx == null || ctx.isBlank()) ? "" : " --context " + esc(ctx);
    }

    /* ================= Helm operations ================= */
    public CompletableFuture<Integer> installHelmChart(String context, String release, String repo, String chart, String ns, String values) {
        // The chart reference is "repo/chart" when a repo is given, otherwise just the chart, so a
        // local path or already-qualified name can be passed as chart with a blank repo.
        List<String> cmd = new ArrayList<>(List.of("helm", "install", release,
                (repo == null || repo.isBlank()) ? chart : repo + "/" + chart));
        cmd.add("-n");
        // Install and upgrade fall back to the "default" namespace, while uninstall below omits -n
        // entirely when none is given.
        cmd.add(ns == null || ns.isBlank() ? "default" : ns);
        // Only install asks Helm to create the namespace; upgrade does not add this flag.
        cmd.add("--create-namespace");
        if (values != null && !values.isBlank()) {
            cmd.add("-f");
            // values is passed to Helm as a file argument after -f, not as inline YAML text.
            cmd.add(values);
        }
        // The argument list is built on the calling thread; only the process run happens on the
        // common pool.
        return CompletableFuture.supplyAsync(() -> runHelmForExit(cmd, context));
    }

    public CompletableFuture<Integer> upgradeHelmChart(String context, String release, String repo, String chart, String ns, String values) {
        List<String> cmd = new ArrayList<>(List.of("helm", "upgrade", release,
                (repo == null || repo.isBlank()) ? chart : repo + "/" + chart));
        cmd.add("-n");
        cmd.add(ns == null || ns.isBlank() ? "default" : ns);
        if (values != null && !values.isBlank()) {
            cmd.add("-f");
            cmd.add(values);
        }
        return CompletableFuture.supplyAsync(() -> runHelmForExit(cmd, context));
    }

    public CompletableFuture<Integer> uninstallHelmRelease(String context, String release, String ns) {
        // With a blank namespace no -n is added, so Helm decides which namespace to use.
        List<String> cmd = new ArrayList<>(List.of("helm", "uninstall", release));
        if (ns != null && !ns.isBlank()) {
            cmd.add("-n");
            cmd.add(ns);
        }
        return CompletableFuture.supplyAsync(() -> runHelmForExit(cmd, context));
    }

    /**
     * Reads all output before waiting for exit, and a non-zero exit throws with the command and
     * full output in the message, so callers can show the failure text.
     */
    public String runHelm(List<String> cmd, String context) throws Exception {
        LoggerUtil.info("[Helm] Executing command" + (context != null && !context.isBlank() ? " for context " + context : "") + ": " + String.join(" ", cmd));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (context != null && !context.isBlank()) {
            // Helm picks its kube context from this environment variable, so no --kube-context
            // argument is added to cmd.
            pb.environment().put("HELM_KUBECONTEXT", context);
        }
        pb.redirectErrorStream(true);
        ProcessRunner.configureProcessBuilder(pb);
        Process process = pb.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String output = reader.lines().collect(Collectors.joining("\n"));
            int exit = process.waitFor();
            if (exit != 0) {
                throw new RuntimeException("Command failed: " + String.join(" ", cmd) + "\n" + output);
            }
            LoggerUtil.info("[Helm] Command completed successfully" + (context != null && !context.isBlank() ? " for context " + context : ""));
            return output;
        }
    }

    /**
     * Returns the raw exit code, or -1 when starting or waiting throws; output is read in full
     * before waiting for exit, and on failure its first non-blank line is logged.
     */
    public int runHelmForExit(List<String> cmd, String context) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            if (context != null && !context.isBlank()) {
                pb.environment().put("HELM_KUBECONTEXT", context);
            }
            pb.redirectErrorStream(true);
            ProcessRunner.configureProcessBuilder(pb);
            Process p = pb.start();
            String output;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                output = reader.lines().collect(Collectors.joining("\n"));
            }
            int exit = p.waitFor();
            if (exit != 0) {
                LoggerUtil.warn("[Helm] Command failed" + (context != null && !context.isBlank() ? " for context " + context : "") + ": " + summarizeForLog(output));
            } else {
                LoggerUtil.info("[Helm] Command completed successfully" + (context != null && !context.isBlank() ? " for context " + context : "") + ": " + String.join(" ", cmd));
            }
            return exit;
        } catch (Exception e) {
            LoggerUtil.error("[Helm] Command execution failed" + (context != null && !context.isBlank() ? " for context " + context : "") + ": " + String.join(" ", cmd), e);
            return -1;
        }
    }

    /**
     * Takes one command string and runs it through a shell, so pipes, quoting and variables in cmd
     * are interpreted by that shell; callers must quote values themselves, for example with esc.
     */
    public String runHelmWithContext(String cmd, String context) throws Exception {
        LoggerUtil.info("[Helm] Executing command" + (context != null && !context.isBlank() ? " for context " + context : "") + ": " + cmd);
        ProcessBuilder pb = new ProcessBuilder(shellCommand(cmd));
        if (context != null && !context.isBlank()) {
            pb.environment().put("HELM_KUBECONTEXT", context);
        }
        pb.redirectErrorStream(true);
        ProcessRunner.configureProcessBuilder(pb);
        Process process = pb.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String output = reader.lines().collect(Collectors.joining("\n"));
            int exit = process.waitFor();
            if (exit != 0) {
                throw new RuntimeException("Command failed: " + cmd + "\n" + output);
            }
            LoggerUtil.info("[Helm] Command completed successfully" + (context != null && !context.isBlank() ? " for context " + context : ""));
            return output;
        }
    }

    /**
     * Shell-based counterpart of runHelmForExit with the same return rules: the exit code, or -1
     * when an exception occurs.
     */
    private int runHelmWithContextForExit(String cmd, String context) {
        try {
            ProcessBuilder pb = new ProcessBuilder(shellCommand(cmd));
            if (context != null && !context.isBlank()) {
                pb.environment().put("HELM_KUBECONTEXT", context);
            }
            pb.redirectErrorStream(true);
            ProcessRunner.configureProcessBuilder(pb);
            Process p = pb.start();
            int exit = p.waitFor();
            if (exit != 0) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String output = reader.lines().collect(Collectors.joining("\n"));
                    LoggerUtil.warn("[Helm] Command failed" + (context != null && !context.isBlank() ? " for context " + context : "") + ": " + summarizeForLog(output));
                }
            } else {
                LoggerUtil.info("[Helm] Command completed successfully" + (context != null && !context.isBlank() ? " for context " + context : "") + ": " + cmd);
            }
            return exit;
        } catch (Exception e) {
            LoggerUtil.error("[Helm] Command execution failed" + (context != null && !context.isBlank() ? " for context " + context : "") + ": " + cmd, e);
            return -1;
        }
    }

    /**
     * Picks the shell by OS name: cmd.exe /c on Windows, otherwise bash when /bin/bash exists,
     * else sh; -l starts a login shell so profile-defined PATH entries are loaded.
     */
    private static String[] shellCommand(String command) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return new String[]{"cmd.exe", "/c", command};
        }
        if (new File("/bin/bash").exists()) {
            return new String[]{"/bin/bash", "-lc", command};
        }
        return new String[]{"/bin/sh", "-lc", command};
    }

    public CompletableFuture<Integer> ensureHelmRepo(String repoName, String repoUrl) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // runHelm throws on a non-zero exit, which the catch below turns into -1.
                String output = runHelm(List.of("helm", "repo", "list", "-o", "json"), null);
                // The repo counts as already present only when an entry's name equals repoName; a
                // warning line that Helm prints before the JSON is not taken for an entry.
                if (Pattern.compile("\"name\"\\s*:\\s*\"" + Pattern.quote(repoName) + "\"").matcher(output).find()) {
                    LoggerUtil.info("[Helm] Repo already exists: " + repoName);
                    return 0;
                }
                int exit = runHelmForExit(List.of("helm", "repo", "add", repoName, repoUrl), null);
                if (exit == 0) {
                    LoggerUtil.info("[Helm] Repo added: " + repoName);
                    // The update's exit code is ignored; the result is the exit code of the add.
                    runHelmForExit(List.of("helm", "repo", "update"), null);
                }
                return exit;
            } catch (Exception e) {
                LoggerUtil.error("[Helm] Failed to ensure repo " + repoName, e);
                return -1;
            }
        });
    }

    /** A Helm repository as returned by {@code helm repo list -o json}. */
    public record HelmRepoRecord(String name, String url) {}

    /**
     * Returns the currently configured Helm repositories. Returns an empty list when
     * Helm is not installed or not on the PATH.
     */
    public CompletableFuture<List<HelmRepoRecord>> listHelmRepositories() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String output = runHelm(List.of("helm", "repo", "list", "-o", "json"), null);
                // Blank output or text starting with "Error:" yields an empty list before JSON
                // parsing is tried.
                if (output == null || output.isBlank() || output.startsWith("Error:")) {
                    return List.of();
                }
                JsonNode array = OBJECT_MAPPER.readTree(output);
                List<HelmRepoRecord> result = new ArrayList<>();
                if (array != null && array.isArray()) {
                    for (JsonNode node : array) {
                        String name = node.path("name").asText("");
                        String url  = node.path("url").asText("");
                        // Entries without a name are dropped, while a missing url becomes an empty
                        // string.
                        if (!name.isBlank()) {
                            result.add(new HelmRepoRecord(name, url));
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                LoggerUtil.warn("[Helm] Could not list Helm repositories: " + e.getMessage());
                return List.of();
            }
        });
    }

    /**
     * Removes a Helm repository by name.
     *
     * @param repoName the repository name to remove (e.g. "bitnami")
     * @return exit code of {@code helm repo remove}
     */
    public CompletableFuture<Integer> removeHelmRepository(String repoName) {
        return CompletableFuture.supplyAsync(() ->
                runHelmForExit(List.of("helm", "repo", "remove", repoName), null)
        );
    }

    public CompletableFuture<Integer> updateHelmRepository(String repoName) {
        // A null or blank name updates every configured repository.
        List<String> cmd = (repoName == null || repoName.isBlank())
                ? List.of("helm", "repo", "update")
                : List.of("helm", "repo", "update", repoName);
        return CompletableFuture.supplyAsync(() -> runHelmForExit(cmd, null));
    }

    public CompletableFuture<String> dryRunHelmInstall(String context, String release, String repo, String chart, String ns, String values) {
        List<String> cmd = new ArrayList<>(List.of("helm", "install", release,
                (repo == null || repo.isBlank()) ? chart : repo + "/" + chart));
        cmd.add("-n");
        cmd.add(ns == null || ns.isBlank() ? "default" : ns);
        // --dry-run with --debug makes Helm render the release without installing it, so the
        // returned text is the rendered output.
        cmd.add("--dry-run");
        cmd.add("--debug");
        if (values != null && !values.isBlank()) {
            cmd.add("-f");
            cmd.add(values);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                return runHelm(cmd, context);
            } catch (Exception e) {
                // runHelm's exception message already holds the command and Helm's output, so that
                // text reaches the caller after this prefix.
                return "Dry-run failed: " + e.getMessage();
            }
        });
    }

    /** A parsed row from {@code helm search repo ... -o json}. */
    public record HelmSearchResult(
            String name,
            String version,
            String appVersion,
            String description
    ) {}

    /**
     * Searches cached Helm repos for the query (empty query lists all indexed charts).
     */
    public CompletableFuture<List<HelmSearchResult>> searchHelmRepo(String query, String context) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> cmd = new ArrayList<>(List.of("helm", "search", "repo"));
                // Without a query the command lists every chart in the local repo index.
                if (query != null && !query.isBlank()) {
                    cmd.add(query);
                }
                cmd.addAll(List.of("-o", "json"));
                String output = runHelm(cmd, context);
                if (output == null || output.isBlank() || output.startsWith("Error:")) {
                    return List.of();
                }
                JsonNode array = OBJECT_MAPPER.readTree(output);
                List<HelmSearchResult> results = new ArrayList<>();
                if (array != null && array.isArray()) {
                    for (JsonNode node : array) {
                        String name = node.path("name").asText("");
                        String version = node.path("version").asText("");
                        // Helm's JSON uses the snake_case key app_version, which is mapped to
                        // appVersion in the record.
                        String appVer  = node.path("app_version").asText("");
                        String desc    = node.path("description").asText("");
                        if (!name.isBlank()) {
                            results.add(new HelmSearchResult(name, version, appVer, desc));
                        }
                    }
                }
                return results;
            } catch (Exception e) {
                LoggerUtil.warn("[Helm] Could not search Helm repositories: " + e.getMessage());
                return List.of();
            }
        });
    }

    public CompletableFuture<String> currentCluster(String context) {
        if (context == null || context.isBlank()) return CompletableFuture.completedFuture("--");
        // The context name is embedded in a JSONPath filter inside double quotes; with no match
        // kubectl prints nothing, so the trimmed result is an empty string, while "--" comes only
        // from a blank context or an exceptional completion.
        return execNoContext("config", "view", "-o", "jsonpath={.contexts[?(@.name==\"" + context + "\")].context.cluster}")
                .thenApply(String::trim)
                .exceptionally(ex -> "--");
    }

    public CompletableFuture<String> currentServer(String context) {
        if (context == null || context.isBlank()) return CompletableFuture.completedFuture("--");
        // Looks up the cluster that the context refers to, then that cluster entry's server.
        return currentCluster(context)
                .thenCompose(cluster -> execNoContext("config", "view", "-o", "jsonpath={.clusters[?(@.name==\"" + cluster + "\")].cluster.server}"))
                .thenApply(String::trim)
                .exceptionally(ex -> "--");
    }

    public CompletableFuture<NodeHealth> nodeHealth(String context) {
        // Every resource line counts as a node and a line containing " Ready" as ready; for
        // example three lines with two Ready gives NodeHealth(2, 3).
        return exec(context, "get", "nodes", "--no-headers")
                .thenApply(out -> {
                    int total = 0, ready = 0;
                    for (String line : resourceLines(out)) {
                        total++;
                        if (line.contains(" Ready")) ready++;
                    }
                    return new NodeHealth(ready, total);
                });
    }

    public CompletableFuture<PodHealth> podHealth(String context, String namespace) {
        List<String> args = new ArrayList<>(List.of("get", "pods", "--no-headers"));
        // "--" is treated like no namespace and lists pods in all namespaces.
        if (namespace != null && !namespace.isBlank() && !"--".equals(namespace)) {
            args.addAll(List.of("-n", namespace));
        } else {
            args.add("-A");
        }
        return exec(context, args.toArray(String[]::new))
                .thenApply(out -> {
                    int running = 0, pending = 0, crash = 0, failed = 0;
                    for (String line : resourceLines(out)) {
                        // The else-if chain puts each line in at most one bucket, checked in this
                        // order; lines matching none of the words are not counted at all.
                        if (line.contains("Running")) running++;
                        else if (line.contains("Pending")) pending++;
                        else if (line.contains("CrashLoopBackOff")) crash++;
                        else if (line.contains("Error") || line.contains("Failed")) failed++;
                    }
                    return new PodHealth(running, pending, crash, failed);
                });
    }

    public CompletableFuture<WorkloadCounts> workloadCounts(String context, String namespace) {
        // All four kubectl calls start at once and run in parallel on the io pool.
        CompletableFuture<Integer> deployments = countResource(context, "deployments", namespace);
        CompletableFuture<Integer> statefulSets = countResource(context, "statefulsets", namespace);
        CompletableFuture<Integer> daemonSets = countResource(context, "daemonsets", namespace);
        CompletableFuture<Integer> jobs = countResource(context, "jobs", namespace);
        // allOf completes only after every count is done, so the join calls here return at once
        // without blocking.
        return CompletableFuture.allOf(deployments, statefulSets, daemonSets, jobs)
                .thenApply(v -> new WorkloadCounts(
                        deployments.join(),
                        statefulSets.join(),
                        daemonSets.join(),
                        jobs.join()
                ));
    }

    /**
     * The lines of `kubectl get … --no-headers` output that are resources: not blank, and not what
     * kubectl prints instead of resources ("No resources found in … namespace.", on stderr and
     * merged by exec, or an error).
     */
    private static List<String> resourceLines(String out) {
        return out.lines()
                .filter(l -> !l.isBlank())
                .filter(l -> !l.startsWith("No resources found") && !l.startsWith("error:") && !l.matches("^[EWI]\\d{4} .*")
                        && !l.startsWith("Error from server") && !l.startsWith("Unable to connect")
                        && !l.startsWith("The connection to the server"))
                .toList();
    }

    /**
     * With --no-headers each resource line is one resource, so the count is the number of those
     * lines.
     */
    private CompletableFuture<Integer> countResource(String context, String resource, String namespace) {
        List<String> args = new ArrayList<>(List.of("get", resource, "--no-headers"));
        if (namespace != null && !namespace.isBlank() && !"--".equals(namespace)) {
            args.addAll(List.of("-n", namespace));
        } else {
            args.add("-A");
        }
        return exec(context, args.toArray(String[]::new))
                .thenApply(out -> resourceLines(out).size());
    }

    /**
     * Any exception while starting or reading the process gives an empty string instead of a
     * failed future, and the exit code is discarded, so callers judge success from the text alone.
     */
    private CompletableFuture<String> exec(String context, String... args) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> cmd = new ArrayList<>();
                cmd.add("kubectl");
                // A null or blank context omits the flag so kubectl uses its current context.
                if (context != null && !context.isBlank()) {
                    cmd.add("--context");
                    cmd.add(context);
                }
                cmd.addAll(List.of(args));
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(true);
                ProcessRunner.configureProcessBuilder(pb);
                Process p = pb.start();
                // Uses the platform default charset, unlike applyYaml, which reads as UTF-8.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) out.append(line).append("\n");
                    // Output is fully drained before waiting, so a chatty process cannot fill its
                    // pipe while this thread is blocked in waitFor.
                    p.waitFor();
                    return out.toString();
                }
            } catch (Exception e) {
                return "";
            }
        }, JalvezoExecutors.io());
    }

    public CompletableFuture<ResourceUsageSnapshot> resourceUsage(String context, String namespace) {

        // Node and pod queries are both started before combining, so the two top commands run
        // concurrently.
        CompletableFuture<String> nodesF =
                exec(context, "top", "nodes");

        // "All" in any letter case also counts as cluster-wide, in addition to null, blank and
        // "--".
        boolean clusterWide =
                namespace == null
                        || namespace.isBlank()
                        || "--".equals(namespace)
                        || "All".equalsIgnoreCase(namespace);

        CompletableFuture<String> podsF =
                clusterWide
                        ? exec(context, "top", "pods", "-A")
                        : exec(context, "top", "pods", "-n", namespace);

        // thenCombine runs the parsing only after both outputs arrive; a NumberFormatException
        // from any parse step completes the returned future exceptionally.
        return nodesF.thenCombine(podsF, (nodesOut, podsOut) -> {
            int cpuPercent = parseClusterCpu(nodesOut);
            int memPercent = parseClusterMemory(nodesOut);

            // Parsed twice from the same text: once ranked by CPU and once by memory.
            List<ResourceUsageSnapshot.TopConsumer> topCpu =
                    parseTopPods(podsOut, true, clusterWide);

            List<ResourceUsageSnapshot.TopConsumer> topMem =
                    parseTopPods(podsOut, false, clusterWide);
            // Per-namespace totals exist only for cluster-wide output, whose first column is the
            // namespace; a single-namespace view gets empty lists.
            List<ResourceUsageSnapshot.TopConsumer> topCpuNamespaces =
                    clusterWide ? parseTopNamespaces(podsOut, true) : List.of();
            List<ResourceUsageSnapshot.TopConsumer> topMemNamespaces =
                    clusterWide ? parseTopNamespaces(podsOut, false) : List.of();

            return new ResourceUsageSnapshot(
                    cpuPercent,
                    memPercent,
                    topCpu,
                    topMem,
                    topCpuNamespaces,
                    topMemNamespaces
            );
        });
    }


    /**
     * Reads `kubectl top nodes` (NAME CPU(cores) CPU(%) MEMORY(bytes) MEMORY(%)): the cluster's
     * share is the nodes' used capacity summed over their summed capacity, each node's capacity
     * worked out from its used amount and its percentage. Lines that don't have that shape (an
     * error, "metrics not available") are skipped, so no metrics gives 0.
     */
    private int parseClusterCpu(String out) {
        return parseClusterPercent(out, 1, 2, true);
    }

    private int parseClusterMemory(String out) {
        return parseClusterPercent(out, 3, 4, false);
    }

    private int parseClusterPercent(String out, int usedColumn, int percentColumn, boolean cpu) {
        long used = 0;
        long capacity = 0;
        for (String l : out.lines().skip(1).toList()) {
            String[] c = l.trim().split("\\s+");
            if (c.length < 5 || !c[percentColumn].endsWith("%")) {
                continue;
            }
            try {
                int u = cpu ? parseMillicores(c[usedColumn]) : parseMi(c[usedColumn]);
                int percent = Integer.parseInt(c[percentColumn].replace("%", ""));
                used += u;
                capacity += percent == 0 ? 0 : (long) u * 100 / percent;
            } catch (NumberFormatException e) {
                // "<unknown>" and the like
            }
        }
        return capacity == 0 ? 0 : (int) Math.min(100, used * 100 / capacity);
    }

    private int parseMillicores(String v) {
        // Strips every "m", so "250m" gives 250 and "2" gives 2; anything else (another suffix, an
        // error line's words, "<unknown>") counts as 0.
        try {
            return Integer.parseInt(v.replace("m", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private int parseMi(String v) {
        // "512Mi" gives 512; values in other units such as "Gi" count as 0.
        try {
            return Integer.parseInt(v.replace("Mi", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private List<ResourceUsageSnapshot.TopConsumer> parseTopPods(
            String out,
            boolean cpu,
            boolean clusterWide) {

        // skip(1) drops the header row; rows with too few columns for the current layout are
        // filtered out before sorting.
        return out.lines()
                .skip(1)
                .map(l -> l.trim().split("\\s+"))
                .filter(c -> clusterWide ? c.length >= 4 : c.length >= 3)

                .sorted((a, b) -> {

                    // Cluster-wide rows start with the namespace, so every metric column sits one
                    // place further right than in a single-namespace listing; for CPU that is
                    // column 2 instead of 1.
                    int valueIndex =
                            clusterWide
                                    ? (cpu ? 2 : 3)
                                    : (cpu ? 1 : 2);

                    int v1 = cpu
                            ? parseMillicores(a[valueIndex])
                            : parseMi(a[valueIndex]);

                    int v2 = cpu
                            ? parseMillicores(b[valueIndex])
                            : parseMi(b[valueIndex]);

                    // Arguments are swapped so the sort is descending: the largest consumer comes
                    // first.
                    return Integer.compare(v2, v1);
                })

                .limit(3)

                .map(c -> new ResourceUsageSnapshot.TopConsumer(

                        // pod display name
                        clusterWide
                                ? c[0] + "/" + c[1]
                                : c[0],

                        // metric display value
                        clusterWide
                                ? (cpu ? c[2] : c[3])
                                : (cpu ? c[1] : c[2])
                ))

                .toList();
    }

    /**
     * Sums each pod's CPU (column 2) or memory (column 3) into its namespace and returns the four
     * largest totals, formatted back with their unit.
     */
    private List<ResourceUsageSnapshot.TopConsumer> parseTopNamespaces(
            String out,
            boolean cpu) {

        Map<String, Integer> totals = new HashMap<>();

        out.lines()
                .skip(1)
                .map(line -> line.trim().split("\\s+"))
                .filter(columns -> columns.length >= 4)
                .forEach(columns -> {
                    String namespace = columns[0];
                    int value = cpu
                            ? parseMillicores(columns[2])
                            : parseMi(columns[3]);
                    // merge adds onto any existing total, so pods at 100m and 50m in the same
                    // namespace become 150 and later print as "150m".
                    totals.merge(namespace, value, Integer::sum);
                });

        // Sorted descending by total; namespaces with equal totals come out in HashMap order,
        // which is not fixed.
        return totals.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(4)
                .map(entry -> new ResourceUsageSnapshot.TopConsumer(
                        entry.getKey(),
                        cpu ? entry.getValue() + "m" : entry.getValue() + "Mi"
                ))
                .toList();
    }

    /* ================= Context Management ================= */

    public CompletableFuture<List<String>> listContexts(){
        // Cached under the fixed key "contexts", so for the cache lifetime new contexts added to
        // kubeconfig elsewhere do not show up.
        return queryCache.getOrComputeAsync("contexts",
                () -> execNoContext("config", "get-contexts", "-o", "name")
                        .thenApply(out -> out.lines().map(String::trim).filter(s -> !s.isEmpty()).toList()));
    }
    public CompletableFuture<String> currentContext(){
        // Not cached, and an exec failure yields an empty string after trimming.
        return execNoContext("config", "current-context")
                .thenApply(String::trim);
    }

    public CompletableFuture<Integer> useContext(String context) {
        if (context == null || context.isBlank()) return failedExit();
        // Cache is cleared before switching so later namespace and connection reads are not
        // answered with data from the previous context.
        queryCache.invalidateAll();
        return ProcessRunner.runCommand(List.of("kubectl", "config", "use-context", context), out);
    }

    public CompletableFuture<Integer> deleteContext(String context) {
        if (context == null || context.isBlank()) return failedExit();
        queryCache.invalidateAll();
        // The cache is cleared first here too, since cached context lists and states may refer to
        // the context being removed.
        return KubeConfigCleaner.deleteContextAndOrphans(context, out);
    }

    /**
     * Logs any failure through out and then maps every outcome, success or failure, to 0, so
     * chains built on it always continue.
     */
    private CompletableFuture<Integer> runDirectIgnoringFailures(List<String> command) {
        return ProcessRunner.runCommand(command, out)
                .exceptionally(error -> {
                    out.accept("[Warning] Command failed: " + rootMessage(error));
                    return -1;
                })
                .thenApply(ignored -> 0);
    }

    /**
     * Same capture rules as exec, but never adds --context; used for kubeconfig queries that do
     * not target a cluster.
     */
    private CompletableFuture<String> execNoContext(String... args) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> cmd = new ArrayList<>();
                cmd.add("kubectl");
                cmd.addAll(List.of(args));
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(true);
                ProcessRunner.configureProcessBuilder(pb);
                Process p = pb.start();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) out.append(line).append("\n");
                    p.waitFor();
                    return out.toString();
                }
            } catch (Exception e) {
                return "";
            }
        }, JalvezoExecutors.io());
    }

    /**
     * Returns an already-failed future instead of throwing, so callers see the bad argument
     * through their normal future handling.
     */
    private CompletableFuture<Integer> failedExit() {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        future.completeExceptionally(new IllegalArgumentException("Context name is required."));
        return future;
    }

    /**
     * Keeps warning logs to one line: the first non-blank line of output, trimmed, or "no output"
     * when there is none.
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
     * reachable drives callers' decisions, state is a short title and message the longer
     * explanation; the factories below give the fixed connected text and offline states.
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
