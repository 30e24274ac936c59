/*
 * Turns an AI tool request into a shell command, fits it to the current workspace, runs it and
 * returns its trimmed output. The request's command text is cleaned first. Then
 * applyWorkspaceContext rewrites it line by line. kubectl lines gain --context and -n, helm lines
 * gain --kube-context and -n, and a namespace placeholder is filled in or removed. run executes
 * the result through ProcessRunner.runShellCapture and pairs the cleaned text, the text actually
 * run and the capped output in an AiToolResult. prepareCommand produces the same effective text
 * without running anything.
 */
package com.jalvezo.studio.ai;

import com.jalvezo.studio.service.ProcessRunner;

import java.util.concurrent.CompletableFuture;

public final class AiToolService {

    /**
     * Marks where a namespace argument belongs in command text; applyNamespacePlaceholder swaps it
     * for " -n <namespace>" or for nothing when no single namespace is selected.
     */
    private static final String NAMESPACE_ARG_PLACEHOLDER = "__JALVEZO_NAMESPACE_ARG__";

    /**
     * Does no I/O and returns exactly what run would execute for the same request and snapshot, so
     * the command can be shown before it is run.
     */
    public String prepareCommand(AiToolRequest request, AiContextSnapshot snapshot) {
        String requested = requestedCommand(request);
        return applyWorkspaceContext(requested, snapshot);
    }

    public CompletableFuture<AiToolResult> run(AiToolRequest request, AiContextSnapshot snapshot) {
        String requested = requestedCommand(request);
        // requested is derived twice, once here and once inside prepareCommand; the result keeps
        // the cleaned text without context next to the rewritten text that was executed.
        String effective = prepareCommand(request, snapshot);
        return ProcessRunner.runShellCapture(effective)
                .thenApply(output -> new AiToolResult(requested, effective, normalizeOutput(output)));
    }

    public CompletableFuture<AiToolResult> runReadOnlyCommand(String command, AiContextSnapshot snapshot) {
        // Wraps free text as a RAW_COMMAND request, so it goes through the same cleaning and
        // context rewriting as every other request.
        return run(new AiToolRequest(AiToolKind.RAW_COMMAND, null, command, false), snapshot);
    }

    private String requestedCommand(AiToolRequest request) {
        if (request == null) {
            return "";
        }
        // A switch expression over an enum must cover every constant, so a new kind will not
        // compile until it is added to a branch; today every kind yields the cleaned command text.
        return switch (request.kind()) {
            case RAW_COMMAND -> sanitizeCommandText(request.command());
            case DESCRIBE_RESOURCE,
                    DESCRIBE_CONTAINER,
                    DESCRIBE_IMAGE,
                    DESCRIBE_NETWORK,
                    DESCRIBE_VOLUME,
                    DESCRIBE_INGRESS,
                    DESCRIBE_HELM_RELEASE,
                    FETCH_POD_LOGS,
                    FETCH_BUILD_LOGS,
                    FETCH_CONTAINER_LOGS,
                    FETCH_POD_EVENTS,
                    LIST_DEPLOYMENT_PODS,
                    LIST_PODS,
                    LIST_DEPLOYMENTS,
                    LIST_SERVICE_ENDPOINTS,
                    LIST_SERVICE_PODS,
                    LIST_SERVICES,
                    LIST_NAMESPACES,
                    LIST_NODES,
                    LIST_EVENTS,
                    TOP_PODS,
                    TOP_NODES,
                    LIST_CONTAINERS,
                    LIST_BUILDS,
                    LIST_IMAGES,
                    LIST_NETWORKS,
                    LIST_VOLUMES,
                    LIST_CLUSTERS,
                    LIST_HELM_RELEASES,
                    HELM_RELEASE_VALUES,
                    HELM_RELEASE_HISTORY,
                    TOP_NAMESPACE_PODS,
                    TOP_SINGLE_POD -> sanitizeCommandText(request.command());
        };
    }

    private String applyWorkspaceContext(String command, AiContextSnapshot snapshot) {
        // Cleans again, so the method also accepts raw text; on text that is already clean this
        // pass changes nothing.
        String normalized = sanitizeCommandText(command);
        if (snapshot == null || normalized.isBlank()) {
            return normalized;
        }
        // Each line is rewritten on its own, so a multi-line script gets context on every command;
        // the blank check above means there is always at least one line to join.
        return normalized.lines()
                .map(line -> applyContextToLine(line, snapshot))
                .reduce((left, right) -> left + "\n" + right)
                .orElse(normalized);
    }

    private String applyContextToLine(String line, AiContextSnapshot snapshot) {
        String value = line == null ? "" : line.trim();
        // The placeholder is filled before the flag checks, so an inserted " -n" is seen by
        // attachKubectlNamespace and no second namespace is added.
        value = applyNamespacePlaceholder(value, snapshot);

        // Also catches kubectl inside $(...) or after a pipe; this branch returns early, so helm
        // handling is never applied to a kubectl line.
        if (value.startsWith("kubectl ") || value.contains("$(kubectl ") || value.contains("| kubectl ")) {
            // Logs scope is cleaned before the namespace step, so a removed -A no longer blocks
            // -n: "kubectl logs web -A" becomes "kubectl --context c logs web -n ns".
            value = sanitizeKubectlLogsScope(value);
            value = attachKubectlContext(value, snapshot);
            value = attachKubectlNamespace(value, snapshot);
            return value;
        }
        if (value.startsWith("helm ")) {
            value = attachHelmContext(value, snapshot);
            value = attachHelmNamespace(value, snapshot);
        }
        return value;
    }

    private String applyNamespacePlaceholder(String value, AiContextSnapshot snapshot) {
        if (value == null || value.isBlank() || !value.contains(NAMESPACE_ARG_PLACEHOLDER)) {
            return value;
        }
        // With no usable namespace the placeholder becomes empty, and the whitespace collapse
        // below turns "kubectl get pods X -o wide" into "kubectl get pods -o wide", where X is the
        // placeholder.
        String namespaceArg = hasUsableNamespace(snapshot)
                ? " -n " + shellQuote(snapshot.namespace())
                : "";
        return value.replace(NAMESPACE_ARG_PLACEHOLDER, namespaceArg)
                .replaceAll("\\s+", " ")
                .trim();
    }

    private String attachKubectlContext(String value, AiContextSnapshot snapshot) {
        if (value == null || value.isBlank() || snapshot == null || snapshot.context() == null || snapshot.context().isBlank()) {
            return value;
        }
        String scoped = value;
        // A leading kubectl that already has --context is left alone; occurrences after "$(" or "|
        // " are rewritten by the replaces below.
        if (scoped.startsWith("kubectl ") && !scoped.startsWith("kubectl --context ")) {
            scoped = scoped.replaceFirst("^kubectl\\s+", "kubectl --context " + shellQuote(snapshot.context()) + " ");
        }
        return scoped.replace("$(kubectl ", "$(kubectl --context " + shellQuote(snapshot.context()) + " ")
                .replace("| kubectl ", "| kubectl --context " + shellQuote(snapshot.context()) + " ");
    }

    private String attachKubectlNamespace(String value, AiContextSnapshot snapshot) {
        if (value == null || value.isBlank() || !hasUsableNamespace(snapshot) || !shouldAttachNamespaceToKubectl(value)) {
            return value;
        }
        // Any explicit namespace or all-namespaces flag anywhere on the line takes precedence, and
        // nothing is added.
        if (value.contains(" -n ")
                || value.contains(" --namespace ")
                || value.contains(" -A")
                || value.contains(" --all-namespaces")) {
            return value;
        }
        String namespaceArg = " -n " + shellQuote(snapshot.namespace());
        // For a leading kubectl, -n goes before the first pipe, so "kubectl get pods | grep web"
        // becomes "kubectl get pods -n ns | grep web"; lines where kubectl appears only later get
        // it appended at the end.
        return value.startsWith("kubectl ") ? insertBeforePipe(value, namespaceArg) : value + namespaceArg;
    }

    private String insertBeforePipe(String value, String arg) {
        // Only the first " |" counts, so later pipe stages are left as they are.
        int pipe = value.indexOf(" |");
        return pipe < 0 ? value + arg : value.substring(0, pipe) + arg + value.substring(pipe);
    }

    private String attachHelmContext(String value, AiContextSnapshot snapshot) {
        if (value == null || value.isBlank() || snapshot == null || snapshot.context() == null || snapshot.context().isBlank()) {
            return value;
        }
        if (value.contains(" --kube-context ")) {
            return value;
        }
        // The caller has already checked that the line starts with "helm ", so cutting the first
        // four characters keeps the rest: "helm status r" becomes "helm --kube-context c status
        // r".
        return "helm --kube-context " + shellQuote(snapshot.context()) + value.substring("helm".length());
    }

    private String attachHelmNamespace(String value, AiContextSnapshot snapshot) {
        if (value == null || value.isBlank() || !hasUsableNamespace(snapshot)) {
            return value;
        }
        if (value.contains(" -n ")
                || value.contains(" --namespace ")
                || value.contains(" -A")
                || value.contains(" --all-namespaces")) {
            return value;
        }
        // Lines starting with "helm list " never get a namespace added.
        if (value.startsWith("helm list ")) {
            return value;
        }
        return insertBeforePipe(value, " -n " + shellQuote(snapshot.namespace()));
    }

    /**
     * Blank values and the sentinels "ALL" and "All namespaces", in any case, mean no single
     * namespace, so no -n is added anywhere.
     */
    private boolean hasUsableNamespace(AiContextSnapshot snapshot) {
        return snapshot != null
                && snapshot.namespace() != null
                && !snapshot.namespace().isBlank()
                && !"ALL".equalsIgnoreCase(snapshot.namespace())
                && !"All namespaces".equalsIgnoreCase(snapshot.namespace());
    }

    /**
     * Commands on nodes, namespaces and cluster-info are matched by lower-cased prefix and never
     * receive -n; "kubectl get nodes -o wide" stays as it is.
     */
    private boolean shouldAttachNamespaceToKubectl(String value) {
        String normalized = value == null ? "" : value.toLowerCase();
        return !(normalized.startsWith("kubectl get nodes")
                || normalized.startsWith("kubectl describe node")
                || normalized.startsWith("kubectl top nodes")
                || normalized.startsWith("kubectl get namespaces")
                || normalized.startsWith("kubectl describe namespace")
                || normalized.startsWith("kubectl cluster-info"));
    }

    private String sanitizeKubectlLogsScope(String value) {
        if (value == null || !value.startsWith("kubectl ")) {
            return value;
        }
        if (!value.contains(" logs ") && !value.startsWith("kubectl logs ") && !value.contains(" logs\t")) {
            return value;
        }
        // Removes every " --all-namespaces" and " -A" on a logs line, so the namespace step can
        // then scope it.
        return value.replace(" --all-namespaces", "")
                .replace(" -A", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Strips a surrounding Markdown code fence with an optional language tag, removes a "$ " or ">
     * " prompt from each line and drops blank lines, so "```bash\n$ kubectl get pods\n```" becomes
     * "kubectl get pods"; null becomes an empty string.
     */
    private String sanitizeCommandText(String text) {
        if (text == null) {
            return "";
        }
        String value = text.strip();
        if (value.startsWith("```")) {
            value = value.replaceAll("^```[a-zA-Z]*\\s*", "");
            value = value.replaceAll("\\s*```$", "");
        }
        value = value.lines()
                .map(line -> stripPromptPrefix(line.trim()))
                .filter(line -> !line.isBlank())
                .reduce((left, right) -> left + "\n" + right)
                .orElse("");
        // A second pass on the joined text removes one more prompt marker from the start of the
        // first line.
        return stripPromptPrefix(value);
    }

    /**
     * Removes at most one prefix, and only when it is followed by a space.
     */
    private String stripPromptPrefix(String line) {
        String value = line == null ? "" : line.stripLeading();
        if (value.startsWith("$ ")) {
            return value.substring(2).trim();
        }
        if (value.startsWith("> ")) {
            return value.substring(2).trim();
        }
        return value;
    }

    /**
     * Blank gives '' and plain tokens pass through bare; anything else is single-quoted, with each
     * inner quote written as '\'' , so "it's" becomes 'it'\''s'.
     */
    private String shellQuote(String value) {
        if (value == null || value.isBlank()) {
            return "''";
        }
        if (value.matches("^[A-Za-z0-9._:@/=-]+$")) {
            return value;
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private String normalizeOutput(String output) {
        // Output is capped at 8000 characters: 7997 kept plus "..." makes 8000. Empty output
        // becomes "(no output)".
        String value = output == null || output.isBlank() ? "(no output)" : output.trim();
        return value.length() <= 8_000 ? value : value.substring(0, 7_997) + "...";
    }
}
