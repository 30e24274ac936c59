/*
 * Wraps kubectl and helm command lines in asynchronous calls that return KubectlResult values.
 * Each method builds one shell string, quoting user-supplied names with shq and adding an optional
 * --context flag, then hands it to the CommandExecutor and maps the CommandResult in a thenApply
 * or thenCompose stage. Output becomes a value in one of three ways: an OutputParser through run,
 * inline JSON reading with the shared ObjectMapper, or plain-text line splitting. Errors are
 * carried inside KubectlResult rather than thrown, with -1 as the exit code when there was no
 * result or parsing failed. Several mutating calls always return success holding the raw exit
 * code, and streaming commands go through spawnStreaming, which feeds each output line to a caller
 * callback.
 */
package com.jalvezo.core.kubectl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.core.kubectl.command.ApplyCommand;
import com.jalvezo.core.kubectl.command.DeleteCommand;
import com.jalvezo.core.kubectl.command.DescribeCommand;
import com.jalvezo.core.kubectl.command.GetCommand;
import com.jalvezo.core.kubectl.command.GetNamedCommand;
import com.jalvezo.core.kubectl.command.KubectlCommand;
import com.jalvezo.core.kubectl.command.LogsCommand;
import com.jalvezo.core.kubectl.exec.CommandExecutor;
import com.jalvezo.core.kubectl.exec.CommandResult;
import com.jalvezo.core.kubectl.exec.ProcessExecutor;
import com.jalvezo.core.kubectl.exec.StreamingHandle;
import com.jalvezo.core.kubectl.parser.OutputParser;
import com.jalvezo.core.util.KubectlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state. The executor and the ObjectMapper are the only shared fields, and every
 * method builds its own command string, so one instance can serve concurrent calls as long as the
 * executor allows it.
 */
public class KubectlClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(KubectlClient.class);
    private final CommandExecutor executor;
    /**
     * The no-argument constructor runs commands as real local processes through ProcessExecutor.
     */
    public KubectlClient() { this(new ProcessExecutor()); }
    /**
     * Takes any CommandExecutor, such as a stub that returns canned CommandResults, so the parsing
     * paths can be exercised without a cluster. The executor is stored as given and never
     * replaced.
     */
    public KubectlClient(CommandExecutor executor){ this.executor = executor; }

    // Run a KubectlCommand and parse output via supplied OutputParser. Returns KubectlResult.
    public <T> CompletableFuture<KubectlResult<T>> run(KubectlCommand cmd, OutputParser<T> parser) {
        // The command object renders its own shell text. The same string is logged and reused in
        // the warning and error messages, so a logged failure can be matched to the exact line
        // that ran.
        String command = cmd.asShellCommand();
        LOGGER.debug("Running kubectl command: {}", command);
        // Parsing happens in the executor's completion stage, so the returned future completes
        // only after the process has finished and its output has been parsed.
        return executor.execute(command).thenApply(mapCommandResultWithParser(parser, command));
    }

    /**
     * Builds the mapping step shared by every run call. A null result and a non-zero exit both
     * become failures before the parser is reached, so parsers only ever see stdout from a
     * successful command. Any exception the parser throws is turned into a failure with exit code
     * -1 and the exception message as the error text, so a parse error never escapes the future
     * exceptionally.
     */
    private <T> Function<CommandResult, KubectlResult<T>> mapCommandResultWithParser(OutputParser<T> parser, String command) {
        return res -> {
            if (res == null) return KubectlResult.failure(new KubectlException(-1, "", "No result"), "");
            if (!res.isSuccess()) {
                LOGGER.warn("Command failed (exit={}): {}. stderr={}", res.exitCode(), command, res.stderr());
                // The raw stdout is kept both inside the exception and as the result's output, so
                // callers can show what kubectl printed even when it failed.
                return KubectlResult.failure(new KubectlException(res.exitCode(), res.stdout(), res.stderr()), res.stdout());
            }
            String out = res.stdout();
            try {
                T parsed = parser.parse(out);
                return KubectlResult.success(parsed, out);
            } catch (Exception e) {
                LOGGER.error("Output parsing error for command {}", command, e);
                // The unparsed output is attached so a malformed payload can be inspected; the -1
                // marks this as a parse failure rather than a kubectl exit status.
                return KubectlResult.failure(new KubectlException(-1, out, e.getMessage()), out);
            }
        };
    }

    /**
     * Used for commands whose whole stdout is the value, such as YAML dumps, describe text and
     * logs. On success the value and the output are the same string.
     */
    private KubectlResult<String> wrapStdoutOrFailure(CommandResult res) {
        if (res == null) return KubectlResult.failure(new KubectlException(-1, "", "No result"), "");
        return res.isSuccess() ? KubectlResult.success(res.stdout(), res.stdout())
                : KubectlResult.failure(new KubectlException(res.exitCode(), res.stdout(), res.stderr()), res.stdout());
    }

    // Quotes a single argument for the POSIX shell that runs the command line
    private static String shq(String s) {
        // Wraps the value in single quotes and turns each embedded single quote into the sequence
        // close-quote, double-quoted quote, reopen-quote. For example, it's becomes 'it'"'"'s',
        // which the shell reads back as the single word it's. A null argument becomes the text
        // null through String.valueOf, giving 'null'.
        return "'" + String.valueOf(s).replace("'", "'\"'\"'") + "'";
    }

    private static String ctxFlag(String context) {
        // A null context yields an empty string, which leaves a double space in formats like
        // "kubectl %s version". The shell's word splitting ignores the extra space, so kubectl
        // then falls back to the kubeconfig's current context.
        return context == null ? "" : "--context " + shq(context);
    }

    /**
     * Same shape as wrapStdoutOrFailure, but the success value is the exit code. Since success
     * requires isSuccess, callers get 0 on the success path and must read the exception for the
     * real code otherwise.
     */
    private KubectlResult<Integer> wrapExitCodeOrFailure(CommandResult res) {
        if (res == null) return KubectlResult.failure(new KubectlException(-1, "", "No result"), "");
        return res.isSuccess() ? KubectlResult.success(res.exitCode(), res.stdout())
                : KubectlResult.failure(new KubectlException(res.exitCode(), res.stdout(), res.stderr()), res.stdout());
    }

    // Basic info
    private final ObjectMapper mapper = new ObjectMapper();

    public CompletableFuture<KubectlResult<String>> version(String context){
        // kubectl 1.28 and later print the short form by default and no longer know --short.
        String cmd = String.format("kubectl %s version", ctxFlag(context));
        return executor.execute(cmd).thenApply(res -> {
            if (res == null) return KubectlResult.<String>failure(new KubectlException(-1, "", "No result"), "");
            String out = res.stdout();
            if (!res.isSuccess()) return KubectlResult.<String>failure(new KubectlException(res.exitCode(), out, res.stderr()), out);
            // Extract the server version from lines like: "Server Version: v1.26.0"
            String server = "--";
            for (String line : out.split("\\r?\\n")) {
                String ln = line.trim();
                if (ln.startsWith("Server Version:")) {
                    // A line "Server Version: v1.26.0" becomes v1.26.0. The loop stops at the
                    // first match, so later lines are ignored.
                    server = ln.replace("Server Version:", "").trim();
                    // Older clients print a struct here: Server Version: version.Info{..., GitVersion:"v1.26.0", ...}
                    int gv = server.indexOf("GitVersion:\"");
                    if (gv >= 0) {
                        int start = gv + "GitVersion:\"".length();
                        int end = server.indexOf('"', start);
                        server = end > start ? server.substring(start, end) : server;
                    }
                    break;
                }
            }
            return KubectlResult.<String>success(server, out);
        });
    }
    public CompletableFuture<KubectlResult<List<String>>> listNamespaces(String context){
        String cmd = String.format("kubectl %s get ns --no-headers", ctxFlag(context));
        return executor.execute(cmd).thenApply(res -> {
            if (res == null) return KubectlResult.<List<String>>failure(new KubectlException(-1,"","No result"),"");
            // Failure is checked before any parsing, so a non-zero exit never yields a partial
            // namespace list.
            String out = res.stdout(); if (!res.isSuccess()) return KubectlResult.<List<String>>failure(new KubectlException(res.exitCode(), out, res.stderr()), out);
            // Deduplicate namespace names, keeping the first occurrence
            Set<String> set = new java.util.LinkedHashSet<>();
            for (String line : out.split("\\r?\\n")) {
                String ln = line.trim(); if (ln.isEmpty()) continue;
                // A line such as "default   Active   10d" splits on runs of whitespace into three
                // parts, and only default is kept. Blank lines were skipped just above, so parts
                // always has at least one element here.
                String[] parts = ln.split("\\s+"); // first column is namespace name
                if (parts.length >= 1) set.add(parts[0]);
            }
            // The LinkedHashSet keeps kubectl's output order while dropping repeats, and the list
            // is copied out so the caller gets an ordinary mutable ArrayList.
            return KubectlResult.<List<String>>success(new ArrayList<>(set), out);
        });
    }
    public CompletableFuture<KubectlResult<List<String>>> listContexts(){
        // The -o name output prints one context name per line, so each trimmed non-empty line is
        // taken as a context with no further splitting. No --context flag applies here because the
        // list comes from the local kubeconfig.
        String cmd = "kubectl config get-contexts -o name";
        return executor.execute(cmd).thenApply(res -> {
            if (res == null) return KubectlResult.<List<String>>failure(new KubectlException(-1,"","No result"),"");
            String out = res.stdout(); if (!res.isSuccess()) return KubectlResult.<List<String>>failure(new KubectlException(res.exitCode(), out, res.stderr()), out);
            // Deduplicate context names
            Set<String> set = new java.util.LinkedHashSet<>();
            for (String line : out.split("\\r?\\n")) {
                String ln = line.trim();
                if (!ln.isEmpty()) set.add(ln);
            }
            return KubectlResult.<List<String>>success(new ArrayList<>(set), out);
        });
    }
    public CompletableFuture<KubectlResult<String>> countNodes(String context){
        String cmd = String.format("kubectl %s get nodes -o json", ctxFlag(context));
        return executor.execute(cmd).thenApply(res -> {
            if (res == null) return KubectlResult.<String>failure(new KubectlException(-1,"","No result"),"");
            String out = res.stdout(); if (!res.isSuccess()) return KubectlResult.<String>failure(new KubectlException(res.exitCode(), out, res.stderr()), out);
            try {
                JsonNode root = mapper.readTree(out);
                // path() returns a missing node rather than null when items is absent, so size()
                // is 0 and the loop below runs zero times. Odd JSON therefore gives "0/0" instead
                // of an exception.
                int total = root.path("items").size();
                int ready = 0;
                for (JsonNode n : root.path("items")) {
                    for (JsonNode cond : n.path("status").path("conditions")) {
                        // A node counts as ready only if it has a condition of type Ready with
                        // status True. The inner break stops a node from being counted twice. For
                        // example, 3 items where 2 carry Ready=True give "2/3".
                        if ("Ready".equals(cond.path("type").asText()) && "True".equals(cond.path("status").asText())) { ready++; break; }
                    }
                }
                // The result is a display string in ready/total form, not numbers, so callers that
                // need arithmetic have to split it themselves.
                return KubectlResult.<String>success(ready+"/"+total, out);
            } catch (Exception e) { return KubectlResult.<String>failure(new KubectlException(-1, out, e.getMessage()), out); }
        });
    }
    public CompletableFuture<KubectlResult<String>> countRunningPods(String context, String namespace){
        // With a null namespace no namespace flag is added, so kubectl uses the namespace
        // configured for the context. The leading space is put in here because the format string
        // has none before %s.
        String nsFlag = namespace==null?"":" "+ KubectlUtils.nsFlag(namespace);
        String cmd = String.format("kubectl %s get pods%s -o json", ctxFlag(context), nsFlag==null?"":nsFlag);
        return executor.execute(cmd).thenApply(res -> {
            if (res == null) return KubectlResult.<String>failure(new KubectlException(-1,"","No result"),"");
            String out = res.stdout(); if (!res.isSuccess()) return KubectlResult.<String>failure(new KubectlException(res.exitCode(), out, res.stderr()), out);
            try {
                JsonNode root = mapper.readTree(out);
                int running = 0;
                for (JsonNode p : root.path("items")) {
                    // Only pods whose status.phase is exactly Running are counted. Pending,
                    // Succeeded, Failed and pods with no phase all add nothing.
                    if ("Running".equals(p.path("status").path("phase").asText())) running++;
                }
                return KubectlResult.<String>success(String.valueOf(running), out);
            } catch (Exception e) { return KubectlResult.<String>failure(new KubectlException(-1, out, e.getMessage()), out); }
        });
    }
    public CompletableFuture<KubectlResult<String>> countServices(String context, String namespace){
        String nsFlag = namespace==null?"":" "+KubectlUtils.nsFlag(namespace);
        String cmd = String.format("kubectl %s get svc%s -o json", ctxFlag(context), nsFlag==null?"":nsFlag);
        return executor.execute(cmd).thenApply(res -> {
            if (res == null) return KubectlResult.<String>failure(new KubectlException(-1,"","No result"),"");
            String out = res.stdout(); if (!res.isSuccess()) return KubectlResult.<String>failure(new KubectlException(res.exitCode(), out, res.stderr()), out);
            try {
                JsonNode root = mapper.readTree(out);
                // Counts every service item in the JSON without filtering, returned as a decimal
                // string. If items is missing the count is "0".
                return KubectlResult.<String>success(String.valueOf(root.path("items").size()), out);
            } catch (Exception e) { return KubectlResult.<String>failure(new KubectlException(-1, out, e.getMessage()), out); }
        });
    }

    // Pod helpers
    public CompletableFuture<KubectlResult<String>> getPodYaml(String context, String namespace, String name){
        // The output flag is handed to the command object as one string; how it is split into
        // arguments is up to GetNamedCommand.
        GetNamedCommand cmd = new GetNamedCommand(context, namespace, "pod", name, "-o yaml");
        return executor.execute(cmd.asShellCommand()).thenApply(this::wrapStdoutOrFailure);
    }

    public CompletableFuture<KubectlResult<String>> describePod(String context, String namespace, String name){
        DescribeCommand cmd = new DescribeCommand(context, namespace, "pod", name);
        return executor.execute(cmd.asShellCommand()).thenApply(this::wrapStdoutOrFailure);
    }

    public CompletableFuture<KubectlResult<String>> getPodEvents(String context, String namespace){
        // The namespace always goes through shq and -n, so this call never falls back to the
        // context's default namespace. Events are sorted on the lastTimestamp field.
        String cmd = String.format("kubectl %s get events -n %s --sort-by=.lastTimestamp",
                ctxFlag(context), shq(namespace));
        return executor.execute(cmd).thenApply(this::wrapStdoutOrFailure);
    }

    public CompletableFuture<KubectlResult<String>> getPodLogs(String context, String namespace, String podName, String container, boolean tailOnly, Integer tailLines){
        // tailLines reaches LogsCommand only when tailOnly is true; otherwise null is passed. The
        // false argument is fixed here, while live following is done separately by followPodLogs
        // through spawnStreaming.
        LogsCommand cmd = new LogsCommand(context, namespace, podName, container, false, tailOnly ? tailLines : null);
        return executor.execute(cmd.asShellCommand()).thenApply(this::wrapStdoutOrFailure);
    }

    public CompletableFuture<KubectlResult<Integer>> deletePod(String context, String namespace, String name, boolean restart){
        DeleteCommand cmd = new DeleteCommand(context, namespace, "pod", name);
        // Success carries the exit code and failure carries the KubectlException, through
        // wrapExitCodeOrFailure.
        return executor.execute(cmd.asShellCommand()).thenApply(this::wrapExitCodeOrFailure);
    }
    public CompletableFuture<KubectlResult<java.util.List<String>>> listPodContainers(String context, String namespace, String podName){
        // Both the namespace and the pod name are quoted, and a null namespace becomes the literal
        // word null through shq.
        String shell = String.format("kubectl %s -n %s get pod %s -o json", ctxFlag(context), shq(namespace), shq(podName));
        return executor.execute(shell).thenApply(res -> {
            if (res == null) return KubectlResult.<java.util.List<String>>failure(new KubectlException(-1,"","No result"),"");
            String out = res.stdout(); if (!res.isSuccess()) return KubectlResult.<java.util.List<String>>failure(new KubectlException(res.exitCode(), out, res.stderr()), out);
            try {
                JsonNode root = mapper.readTree(out);
                java.util.List<String> names = new java.util.ArrayList<>();
                // Only entries under spec.containers are collected, in manifest order, and init
                // containers are not part of the list. A missing spec gives an empty list rather
                // than an error.
                for (JsonNode c : root.path("spec").path("containers")) names.add(c.path("name").asText());
                return KubectlResult.<java.util.List<String>>success(names, out);
            } catch (Exception e) {
                return KubectlResult.<java.util.List<String>>failure(new KubectlException(-1, out, e.getMessage()), out);
            }
        });
    }

    // Job helpers
    public CompletableFuture<KubectlResult<Integer>> deleteJob(String context, String namespace, String name){
        // --ignore-not-found makes deleting a job that does not exist exit 0, so callers can treat
        // repeated deletes as done.
        String shell = String.format("kubectl %s delete job %s%s --ignore-not-found",
                ctxFlag(context), shq(name), namespace==null?"":" -n "+shq(namespace));
        return executor.execute(shell).thenApply(res -> {
            if (res == null) return KubectlResult.<Integer>failure(new KubectlException(-1,"","No result"),"");
            // Always returns success holding the exit code, whatever that code is. A non-zero code
            // means kubectl refused, and stderr is not kept in the result.
            return KubectlResult.<Integer>success(res.exitCode(), res.stdout());
        });
    }
    public CompletableFuture<KubectlResult<Integer>> deleteCronJob(String context, String namespace, String name){
        // Unlike deleteJob, there is no --ignore-not-found here, so a missing cronjob gives a
        // non-zero exit code in a success result.
        String shell = String.format("kubectl %s -n %s delete cronjob %s", ctxFlag(context), shq(namespace), shq(name));
        return executor.execute(shell).thenApply(res -> {
            if (res == null) return KubectlResult.<Integer>failure(new KubectlException(-1,"","No result"),"");
            return KubectlResult.<Integer>success(res.exitCode(), res.stdout());
        });
    }

    // Resource list helpers using centralized parsers
    public CompletableFuture<KubectlResult<java.util.List<com.jalvezo.core.kubectl.dto.ServiceDto>>> getServices(String context, String namespace) {
        GetCommand cmd = new GetCommand(context, namespace, "svc", "-o json");
        // Going through run means a non-zero exit or a parser exception comes back as a failure
        // result instead of a partial list.
        return run(cmd, new com.jalvezo.core.kubectl.parser.ServiceParser());
    }

    public CompletableFuture<KubectlResult<java.util.List<com.jalvezo.core.kubectl.dto.StatefulSetDto>>> getStatefulSets(String context, String namespace) {
        GetCommand cmd = new GetCommand(context, namespace, "statefulset", "-o json");
        return run(cmd, new com.jalvezo.core.kubectl.parser.StatefulSetParser());
    }

    public CompletableFuture<KubectlResult<java.util.List<com.jalvezo.core.kubectl.dto.DaemonSetDto>>> getDaemonSets(String context, String namespace) {
        GetCommand cmd = new GetCommand(context, namespace, "daemonset", "-o json");
        return run(cmd, new com.jalvezo.core.kubectl.parser.DaemonSetParser());
    }

    public CompletableFuture<KubectlResult<java.util.List<com.jalvezo.core.kubectl.dto.JobDto>>> getJobs(String context, String namespace) {
        GetCommand cmd = new GetCommand(context, namespace, "job", "-o json");
        return run(cmd, new com.jalvezo.core.kubectl.parser.JobParser());
    }

    public CompletableFuture<KubectlResult<java.util.List<com.jalvezo.core.kubectl.dto.CronJobDto>>> getCronJobs(String context, String namespace) {
        GetCommand cmd = new GetCommand(context, namespace, "cronjob", "-o json");
        return run(cmd, new com.jalvezo.core.kubectl.parser.CronJobParser());
    }

    public CompletableFuture<KubectlResult<java.util.List<com.jalvezo.core.kubectl.dto.ConfigMapDto>>> getConfigMaps(String context, String namespace) {
        GetCommand cmd = new GetCommand(context, namespace, "configmap", "-o json");
        return run(cmd, new com.jalvezo.core.kubectl.parser.ConfigMapParser());
    }

    public CompletableFuture<KubectlResult<String>> getConfigMapYaml(String context, String namespace, String name){
        GetNamedCommand cmd = new GetNamedCommand(context, namespace, "configmap", name, "-o yaml");
        // The YAML is routed through run with RawParser, so unlike getPodYaml it also gets run's
        // logging and parse-error handling.
        return run(cmd, new com.jalvezo.core.kubectl.parser.RawParser());
    }

    public CompletableFuture<KubectlResult<Integer>> deleteConfigMap(String context, String namespace, String name){
        DeleteCommand cmd = new DeleteCommand(context, namespace, "configmap", name);
        // Always returns success holding the exit code, whatever that code is. The caller must
        // check for 0 to know the configmap was removed.
        return executor.execute(cmd.asShellCommand()).thenApply(res -> {
            if (res == null) return KubectlResult.<Integer>failure(new KubectlException(-1, "", "No result"), "");
            return KubectlResult.<Integer>success(res.exitCode(), res.stdout());
        });
    }

    public CompletableFuture<KubectlResult<java.util.List<com.jalvezo.core.kubectl.dto.SecretDto>>> getSecrets(String context, String namespace) {
        // The resource name is the plural secrets, which kubectl accepts the same as secret.
        GetCommand cmd = new GetCommand(context, namespace, "secrets", "-o json");
        return run(cmd, new com.jalvezo.core.kubectl.parser.SecretParser());
    }

    public CompletableFuture<KubectlResult<String>> getSecretYaml(String context, String namespace, String name) {
        GetNamedCommand cmd = new GetNamedCommand(context, namespace, "secret", name, "-o yaml");
        return run(cmd, new com.jalvezo.core.kubectl.parser.RawParser());
    }

    public CompletableFuture<KubectlResult<Integer>> deleteSecret(String context, String namespace, String name) {
        DeleteCommand cmd = new DeleteCommand(context, namespace, "secret", name);
        // Always returns success holding the exit code, whatever that code is.
        return executor.execute(cmd.asShellCommand()).thenApply(res -> {
            if (res == null) return KubectlResult.<Integer>failure(new KubectlException(-1, "", "No result"), "");
            return KubectlResult.<Integer>success(res.exitCode(), res.stdout());
        });
    }

    public CompletableFuture<KubectlResult<java.util.List<com.jalvezo.core.kubectl.dto.ServiceAccountDto>>> getServiceAccounts(String context, String namespace) {
        // sa is kubectl's short name for serviceaccounts. The same short name is used for the YAML
        // dump and the delete below.
        GetCommand cmd = new GetCommand(context, namespace, "sa", "-o json");
        return run(cmd, new com.jalvezo.core.kubectl.parser.ServiceAccountParser());
    }

    public CompletableFuture<KubectlResult<String>> getServiceAccountYaml(String context, String namespace, String name) {
        GetNamedCommand cmd = new GetNamedCommand(context, namespace, "sa", name, "-o yaml");
        return run(cmd, new com.jalvezo.core.kubectl.parser.RawParser());
    }

    public CompletableFuture<KubectlResult<Integer>> deleteServiceAccount(String context, String namespace, String name) {
        DeleteCommand cmd = new DeleteCommand(context, namespace, "sa", name);
        // Always returns success holding the exit code, whatever that code is.
        return executor.execute(cmd.asShellCommand()).thenApply(res -> {
            if (res == null) return KubectlResult.<Integer>failure(new KubectlException(-1, "", "No result"), "");
            return KubectlResult.<Integer>success(res.exitCode(), res.stdout());
        });
    }

    // JsonPath values may come as 'value' including quotes; strip if present
    private static String cleanJsonPath(String s){ if (s==null) return ""; String t=s.trim(); if (t.startsWith("'") && t.endsWith("'") || t.startsWith("\"") && t.endsWith("\"")) t=t.substring(1,t.length()-1); return t.trim(); }
    public CompletableFuture<KubectlResult<String>> getPodIP(String context, String namespace, String podName){
        // The jsonpath template is passed as a single string that already contains single quotes.
        // Any quotes that still reach stdout are removed by cleanJsonPath.
        GetNamedCommand cmd = new GetNamedCommand(context, namespace, "pod", podName, "-o jsonpath='{.status.podIP}'");
        return executor.execute(cmd.asShellCommand()).thenApply(res -> {
            if (res == null) return KubectlResult.<String>failure(new KubectlException(-1, "", "No result"), "");
            if (!res.isSuccess()) return KubectlResult.<String>failure(new KubectlException(res.exitCode(), res.stdout(), res.stderr()), res.stdout());
            // The cleaned address is the value, and the raw stdout is kept as the output for
            // display or debugging. A pod with no IP yet gives an empty value.
            return KubectlResult.<String>success(cleanJsonPath(res.stdout()), res.stdout());
        });
    }
    public CompletableFuture<KubectlResult<String>> getPodNode(String context, String namespace, String podName){
        GetNamedCommand cmd = new GetNamedCommand(context, namespace, "pod", podName, "-o jsonpath='{.spec.nodeName}'");
        return executor.execute(cmd.asShellCommand()).thenApply(res -> {
            if (res == null) return KubectlResult.<String>failure(new KubectlException(-1, "", "No result"), "");
            if (!res.isSuccess()) return KubectlResult.<String>failure(new KubectlException(res.exitCode(), res.stdout(), res.stderr()), res.stdout());
            // A pod not yet scheduled has no nodeName, so this succeeds with an empty string
            // rather than failing.
            return KubectlResult.<String>success(cleanJsonPath(res.stdout()), res.stdout());
        });
    }

    // Apply YAML content
    public CompletableFuture<KubectlResult<Integer>> applyYaml(String context, String yaml){
        // The namespace is passed as null, so the YAML's own metadata or the context default
        // decides where objects land.
        ApplyCommand cmd = new ApplyCommand(context, null, yaml);
        return executor.execute(cmd.asShellCommand()).thenApply(res -> {
            if (res == null) return KubectlResult.<Integer>failure(new KubectlException(-1, "", "No result"), "");
            // Always returns success holding the exit code, whatever that code is.
            return KubectlResult.<Integer>success(res.exitCode(), res.stdout());
        });
    }

    public CompletableFuture<KubectlResult<Integer>> applyYamlFiles(String context, List<File> files){
        // Each absolute path is quoted, and the paths are joined with " -f " between them. The
        // leading -f comes from the line below, so /a.yaml and /b.yaml give apply -f '/a.yaml' -f
        // '/b.yaml'.
        String joined = files.stream().map(f -> shq(f.getAbsolutePath())).reduce((a,b)->a+" -f "+b).orElse("");
        String shell = "kubectl " + ctxFlag(context) + " apply -f " + joined;
        return executor.execute(shell).thenApply(res -> {
            if (res == null) return KubectlResult.<Integer>failure(new KubectlException(-1, "", "No result"), "");
            // Always returns success holding the exit code. All files go to a single kubectl
            // invocation, so one exit code covers the whole batch.
            return KubectlResult.<Integer>success(res.exitCode(), res.stdout());
        });
    }

    // Streaming helpers
    public CompletableFuture<StreamingHandle> startPortForward(String context, String namespace, String podName, String spec, Consumer<String> lineOut){
        // The target is quoted as one word, pod/name, and spec is the port mapping as kubectl's
        // port-forward expects it, quoted whole.
        String cmd = String.format("kubectl %s -n %s port-forward %s %s", ctxFlag(context), shq(namespace), shq("pod/"+podName), shq(spec));
        // The wrapper checks lineOut on each line, so callers may pass null and the process still
        // runs and drains its output. The future yields a handle rather than a result because the
        // command keeps running.
        return executor.spawnStreaming(cmd, line -> { if (lineOut != null) lineOut.accept(line);});
    }
    public CompletableFuture<StreamingHandle> followPodLogs(String context, String namespace, String podName, String container, Consumer<String> lineOut){
        // A null or blank container omits -c, so kubectl picks the pod's default container.
        String c = (container==null || container.isBlank())?"" : (" -c "+shq(container));
        String cmd = String.format("kubectl %s logs -f%s -n %s %s", ctxFlag(context), c, shq(namespace), shq(podName));
        // Each log line is forwarded as it arrives. The same null-tolerant callback wrapper as in
        // startPortForward is used.
        return executor.spawnStreaming(cmd, line -> { if (lineOut != null) lineOut.accept(line);});
    }
    public List<String> listActivePF(String ctx, String ns, String name){ return List.of(); }

    public CompletableFuture<KubectlResult<String>> execPod(String context, String namespace, String podName, String shellCommand){
        // Runs the command through /bin/sh -lc inside the pod
        String cmd = String.format("kubectl %s exec -n %s %s -- /bin/sh -lc %s", ctxFlag(context), shq(namespace), shq(podName), shq(shellCommand));
        return executor.execute(cmd).thenApply(res -> {
            if (res == null) return KubectlResult.<String>failure(new KubectlException(-1, "", "No result"), "");
            // Always returns success with stdout as the value, even for a non-zero exit. stderr
            // from the pod is not kept in the result.
            return KubectlResult.<String>success(res.stdout(), res.stdout());
        });
    }

    public CompletableFuture<KubectlResult<Integer>> scaleDeployment(String context, String namespace, String name, int replicas) {
        // A null namespace is replaced by the literal default, not by the context's configured
        // namespace, and replicas is formatted with %d so only an integer reaches the shell.
        String shell = String.format("kubectl %s -n %s scale deploy %s --replicas=%d",
                ctxFlag(context),
                shq(namespace == null ? "default" : namespace),
                shq(name),
                replicas);
        // This mapping reads res directly, with no null branch, and returns success holding the
        // exit code.
        return executor.execute(shell).thenApply(res -> KubectlResult.<Integer>success(res.exitCode(), res.stdout()));
    }

    public CompletableFuture<KubectlResult<Integer>> restartDeployment(String context, String namespace, String name) {
        // deploy/ and the name are quoted together as one word, so a name containing spaces cannot
        // split the target.
        String shell = String.format("kubectl %s rollout restart %s -n %s",
                ctxFlag(context),
                shq("deploy/" + name),
                shq(namespace == null ? "default" : namespace));
        return executor.execute(shell).thenApply(res -> KubectlResult.<Integer>success(res.exitCode(), res.stdout()));
    }

    public CompletableFuture<KubectlResult<Integer>> deleteDeployment(String context, String namespace, String name) {
        // --grace-period=0 together with --force asks kubectl to remove the deployment immediately
        // instead of waiting for graceful termination.
        String shell = String.format("kubectl %s delete deploy %s -n %s --grace-period=0 --force",
                ctxFlag(context),
                shq(name),
                shq(namespace == null ? "default" : namespace));
        return executor.execute(shell).thenApply(res -> KubectlResult.<Integer>success(res.exitCode(), res.stdout()));
    }

    // --- Helm releases listing across all namespaces via the helm CLI ---
    public CompletableFuture<KubectlResult<List<com.jalvezo.core.kubectl.dto.HelmReleaseDto>>> listHelmReleases(String context) {
        // Runs on the common ForkJoinPool through supplyAsync and waits on join inside that task.
        // A fresh ProcessExecutor is used here rather than the injected executor.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A non-zero helm exit becomes a failure before parsing; any exception from join or
                // from the parser becomes a failure with exit code -1 and empty output.
                String ctxPrefix = context == null ? "" : "HELM_KUBECONTEXT=" + shq(context) + " ";
                CommandResult res = new ProcessExecutor().execute(ctxPrefix + "helm list -A -o json").join();
                String out = res.stdout();
                if (!res.isSuccess()) return KubectlResult.<List<com.jalvezo.core.kubectl.dto.HelmReleaseDto>>failure(new KubectlException(res.exitCode(), out, res.stderr()), out);
                var parser = new com.jalvezo.core.kubectl.parser.HelmParser();
                var list = parser.parse(out);
                return KubectlResult.<List<com.jalvezo.core.kubectl.dto.HelmReleaseDto>>success(list, out);
            } catch (Exception e) {
                return KubectlResult.<List<com.jalvezo.core.kubectl.dto.HelmReleaseDto>>failure(new KubectlException(-1, "", e.getMessage()), "");
            }
        });
    }

    // --- Helm lifecycle helpers ---
    public CompletableFuture<KubectlResult<Integer>> installHelmChart(String context, String release, String repo, String chart, String namespace, String valuesFile) {
        // An optional values file adds a quoted -f argument, and a null or blank value adds
        // nothing.
        String val = (valuesFile == null || valuesFile.isBlank()) ? "" : (" -f " + shq(valuesFile));
        String nsArg = (namespace == null || namespace.isBlank()) ? "default" : namespace;
        // The HELM_KUBECONTEXT=... prefix sets the variable for this helm process only. A null
        // context becomes an empty quoted string. repo and chart are joined before quoting, so
        // stable and web give 'stable/web', and --create-namespace lets the install target a
        // namespace that does not exist yet.
        String shell = String.format("HELM_KUBECONTEXT=%s helm install %s %s -n %s --create-namespace %s",
                shq(context == null ? "" : context), shq(release), shq(repo + "/" + chart), shq(nsArg), val);
        // Always returns success holding helm's exit code, and there is no null check on res here.
        return executor.execute(shell).thenApply(res -> KubectlResult.<Integer>success(res.exitCode(), res.stdout()));
    }

    public CompletableFuture<KubectlResult<Integer>> uninstallHelmRelease(String context, String release, String namespace) {
        // The default namespace is used when namespace is null, but a blank string is passed
        // through as is, unlike installHelmChart.
        String shell = String.format("HELM_KUBECONTEXT=%s helm uninstall %s -n %s",
                shq(context == null ? "" : context), shq(release), shq(namespace == null ? "default" : namespace));
        return executor.execute(shell).thenApply(res -> KubectlResult.<Integer>success(res.exitCode(), res.stdout()));
    }

    public CompletableFuture<KubectlResult<Integer>> ensureHelmRepo(String context, String repoName, String repoUrl) {
        // Check list, add if missing, then update
        String listCmd = String.format("HELM_KUBECONTEXT=%s helm repo list -o json",
                shq(context == null ? "" : context));
        // thenCompose chains the steps so each command starts only after the previous one has
        // finished: list, then add, then update. An early return wraps its result in a completed
        // future to keep the chain's type.
        return executor.execute(listCmd).thenCompose(listRes -> {
            if (listRes == null) return CompletableFuture.completedFuture(KubectlResult.<Integer>failure(new KubectlException(-1, "", "No result"), ""));
            if (!listRes.isSuccess()) return CompletableFuture.completedFuture(KubectlResult.<Integer>failure(new KubectlException(listRes.exitCode(), listRes.stdout(), listRes.stderr()), listRes.stdout()));
            String out = listRes.stdout();
            // The JSON listing is read, and the repository counts as present only if an entry's
            // name equals repoName. In that case the method returns success with 0 and skips the
            // update.
            boolean exists = helmRepoListed(out, repoName);
            if (exists) return CompletableFuture.completedFuture(KubectlResult.<Integer>success(0, out));
            String addCmd = String.format("HELM_KUBECONTEXT=%s helm repo add %s %s",
                    shq(context == null ? "" : context), shq(repoName), shq(repoUrl));
            return executor.execute(addCmd).thenCompose(addRes -> {
                if (addRes == null) return CompletableFuture.completedFuture(KubectlResult.<Integer>failure(new KubectlException(-1, "", "No result"), ""));
                // A failed add returns success holding the non-zero exit code and does not run the
                // update, so callers must check the value.
                if (!addRes.isSuccess()) return CompletableFuture.completedFuture(KubectlResult.<Integer>success(addRes.exitCode(), addRes.stdout()));
                String updateCmd = String.format("HELM_KUBECONTEXT=%s helm repo update",
                        shq(context == null ? "" : context));
                // The update runs only after a successful add and refreshes every configured
                // repository. Its exit code is the final value.
                return executor.execute(updateCmd).thenApply(updRes -> KubectlResult.<Integer>success(updRes.exitCode(), updRes.stdout()));
            });
        });
    }

    private boolean helmRepoListed(String json, String repoName) {
        try {
            for (JsonNode r : mapper.readTree(json)) {
                if (r.path("name").asText().equals(repoName)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public CompletableFuture<KubectlResult<java.util.List<com.jalvezo.core.kubectl.dto.PodDto>>> getPods(String context, String namespace) {
        GetCommand cmd = new GetCommand(context, namespace, "pods", "-o json");
        // Pods come back as PodDto objects through run, so parse and exit failures follow the same
        // rules as the other list helpers.
        return run(cmd, new com.jalvezo.core.kubectl.parser.PodParser());
    }
}
