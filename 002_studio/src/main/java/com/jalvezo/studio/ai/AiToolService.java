/*
 * Turns a command request, usually text produced by a model, into a shell command scoped to the
 * user's current cluster context and namespace, runs it, and returns the requested command, the
 * executed command and trimmed output together. The text is first cleaned: code fences, shell
 * prompt markers and blank lines are removed. Each remaining line is then rewritten on its own.
 * kubectl lines get --context and -n added, and helm lines get --kube-context and -n added. Flags
 * the line already carries are kept, and flags that make no sense for that line are left out. The
 * service holds no state, so calls are independent.
 */
package com.jalvezo.studio.ai;

import com.jalvezo.studio.service.ProcessRunner;

import java.util.concurrent.CompletableFuture;

public final class AiToolService {
    private static final String NAMESPACE_ARG_PLACEHOLDER = "__JALVEZO_NAMESPACE_ARG__";

    /**
     * Builds the exact string that run would execute without starting a process. The cleaned
     * request text is passed through applyWorkspaceContext.
     */
    public String prepareCommand(AiToolRequest request, AiContextSnapshot context) {
        return applyWorkspaceContext(requestedCommand(request), context);
    }

    /**
     * Both strings are computed up front so the result can show what was asked for next to what
     * was actually sent to the shell after context and namespace were added.
     */
    public CompletableFuture<AiToolResult> run(AiToolRequest request, AiContextSnapshot context) {
        String requestedCommand = requestedCommand(request);
        String executedCommand = prepareCommand(request, context);
        // The output is capped and given a placeholder only after the process finishes. Any
        // failure from the runner reaches the caller as a failed future.
        return ProcessRunner.runShellCapture(executedCommand)
                .thenApply(output -> new AiToolResult(requestedCommand, executedCommand, normalizeOutput(output)));
    }

    /**
     * Wraps bare command text in a RAW_COMMAND request and takes the same path as run.
     */
    public CompletableFuture<AiToolResult> runReadOnlyCommand(String command, AiContextSnapshot context) {
        return run(new AiToolRequest(AiToolKind.RAW_COMMAND, null, command, false), context);
    }

    /**
     * A null request yields an empty string, which later stages pass through unchanged, so nothing
     * but an empty command reaches the runner.
     */
    private String requestedCommand(AiToolRequest request) {
        if (request == null) {
            return "";
        }
        // The switch has no default, so the language requires every AiToolKind constant to be
        // listed here. Each of them currently resolves to the cleaned command text of the request.
        return switch (request.kind()) {
            case RAW_COMMAND,
                 DESCRIBE_RESOURCE,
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

    /**
     * With no context or an empty command, the cleaned text is returned without any scoping.
     */
    private String applyWorkspaceContext(String command, AiContextSnapshot context) {
        String sanitized = sanitizeCommandText(command);
        if (context == null || sanitized.isBlank()) {
            return sanitized;
        }
        // Lines are rewritten separately and joined again with newlines. For example, a kubectl
        // line followed by a helm line each gets its own flags.
        return sanitized.lines()
                .map(line -> applyContextToLine(line, context))
                .reduce((left, right) -> left + "\n" + right)
                .orElse(sanitized);
    }

    private String applyContextToLine(String line, AiContextSnapshot context) {
        String updated = applyNamespacePlaceholder(line == null ? "" : line.trim(), context);
        // The order matters. The namespace placeholder is resolved first. Next, " -A" is removed
        // from logs commands so that attachKubectlNamespace does not see it and skip the
        // namespace. The context is added before the namespace. Lines containing a subshell or
        // piped kubectl take this branch even when they do not start with kubectl.
        if (updated.startsWith("kubectl ") || updated.contains("$(kubectl ") || updated.contains("| kubectl ")) {
            updated = sanitizeKubectlLogsScope(updated);
            updated = attachKubectlContext(updated, context);
            updated = attachKubectlNamespace(updated, context);
            return updated;
        }
        if (updated.startsWith("helm ")) {
            updated = attachHelmContext(updated, context);
            updated = attachHelmNamespace(updated, context);
        }
        return updated;
    }

    private String applyNamespacePlaceholder(String command, AiContextSnapshot context) {
        if (command == null || command.isBlank() || !command.contains(NAMESPACE_ARG_PLACEHOLDER)) {
            return command;
        }
        // When a namespace is usable, the placeholder becomes " -n <namespace>"; otherwise it
        // disappears. Whitespace is then collapsed, so "kubectl get pods<placeholder> -o wide"
        // without a namespace becomes "kubectl get pods -o wide".
        String replacement = hasUsableNamespace(context) ? " -n " + shellQuote(context.namespace()) : "";
        return command.replace(NAMESPACE_ARG_PLACEHOLDER, replacement)
                .replaceAll("\\s+", " ")
                .trim();
    }

    private String attachKubectlContext(String command, AiContextSnapshot context) {
        if (command == null || command.isBlank() || context == null || context.context() == null || context.context().isBlank()) {
            return command;
        }
        String updated = command;
        // A leading kubectl gets the flag unless it already starts with --context. With context
        // "kind-dev", "kubectl get pods" becomes "kubectl --context kind-dev get pods".
        if (updated.startsWith("kubectl ") && !updated.startsWith("kubectl --context ")) {
            updated = updated.replaceFirst("^kubectl\\s+", "kubectl --context " + shellQuote(context.context()) + " ");
        }
        // Nested calls are rewritten too, so kubectl inside "$(...)" or after a pipe targets the
        // same cluster as the outer command.
        updated = updated.replace("$(kubectl ", "$(kubectl --context " + shellQuote(context.context()) + " ");
        updated = updated.replace("| kubectl ", "| kubectl --context " + shellQuote(context.context()) + " ");
        return updated;
    }

    private String attachKubectlNamespace(String command, AiContextSnapshot context) {
        if (command == null || command.isBlank() || !hasUsableNamespace(context) || !shouldAttachNamespaceToKubectl(command)) {
            return command;
        }
        // If the line already names a namespace or asks for all namespaces in any form, it is left
        // alone.
        if (command.contains(" -n ") || command.contains(" --namespace ") || command.contains(" -A") || command.contains(" --all-namespaces")) {
            return command;
        }
        String namespaceArg = " -n " + shellQuote(context.namespace());
        // For a line starting with kubectl, the flag goes before the first " | ". So "kubectl get
        // pods | grep api" becomes "kubectl get pods -n dev | grep api" and does not hand -n to
        // grep. Other lines get the flag at the end.
        int pipe = command.startsWith("kubectl ") ? command.indexOf(" | ") : -1;
        if (pipe >= 0) {
            return command.substring(0, pipe) + namespaceArg + command.substring(pipe);
        }
        return command + namespaceArg;
    }

    private String attachHelmContext(String command, AiContextSnapshot context) {
        if (command == null || command.isBlank() || context == null || context.context() == null || context.context().isBlank()) {
            return command;
        }
        if (command.contains(" --kube-context ")) {
            return command;
        }
        // Inserts the flag right after the leading "helm". With context "prod", "helm status web"
        // becomes "helm --kube-context prod status web".
        return "helm --kube-context " + shellQuote(context.context()) + command.substring("helm".length());
    }

    private String attachHelmNamespace(String command, AiContextSnapshot context) {
        if (command == null || command.isBlank() || !hasUsableNamespace(context)) {
            return command;
        }
        if (command.contains(" -n ") || command.contains(" --namespace ") || command.contains(" -A") || command.contains(" --all-namespaces")) {
            return command;
        }
        // Lines beginning exactly with "helm list " are never given a namespace.
        if (command.startsWith("helm list ")) {
            return command;
        }
        String namespaceArg = " -n " + shellQuote(context.namespace());
        // As with kubectl, the namespace goes before the first pipe so it stays an argument to
        // helm.
        int pipe = command.indexOf(" | ");
        return pipe < 0 ? command + namespaceArg : command.substring(0, pipe) + namespaceArg + command.substring(pipe);
    }

    /**
     * A blank namespace, "ALL" and "All namespaces" (ignoring case) all mean no single namespace,
     * so every namespace-adding step is skipped.
     */
    private boolean hasUsableNamespace(AiContextSnapshot context) {
        return context != null
                && context.namespace() != null
                && !context.namespace().isBlank()
                && !"ALL".equalsIgnoreCase(context.namespace())
                && !"All namespaces".equalsIgnoreCase(context.namespace());
    }

    /**
     * These prefixes are matched in lower case. Commands starting with them get no -n, because
     * they list or describe nodes, namespaces or cluster info.
     */
    private boolean shouldAttachNamespaceToKubectl(String command) {
        String normalized = command == null ? "" : command.toLowerCase();
        return !normalized.startsWith("kubectl get nodes")
                && !normalized.startsWith("kubectl describe node")
                && !normalized.startsWith("kubectl top nodes")
                && !normalized.startsWith("kubectl get namespaces")
                && !normalized.startsWith("kubectl describe namespace")
                && !normalized.startsWith("kubectl cluster-info");
    }

    private String sanitizeKubectlLogsScope(String command) {
        if (command == null || !command.startsWith("kubectl ")) {
            return command;
        }
        if (!(command.contains(" logs ") || command.startsWith("kubectl logs ") || command.contains(" logs\t"))) {
            return command;
        }
        // Removes the all-namespace flags from logs commands and collapses the leftover spaces, so
        // that the namespace step can still add -n.
        return command.replace(" --all-namespaces", "")
                .replace(" -A", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private String sanitizeCommandText(String text) {
        if (text == null) {
            return "";
        }
        String normalized = text.strip();
        // Only text that starts with a fence is unwrapped. The opening fence and its language tag
        // are removed, then the closing fence.
        if (normalized.startsWith("```")) {
            normalized = normalized.replaceAll("^```[a-zA-Z]*\\s*", "").replaceAll("\\s*```$", "");
        }
        // Each line loses one leading "$ " or "> " prompt marker, and blank lines are dropped. So
        // "$ kubectl get pods" followed by an empty line becomes "kubectl get pods".
        normalized = normalized.lines()
                .map(line -> stripPromptPrefix(line.trim()))
                .filter(line -> !line.isBlank())
                .reduce((left, right) -> left + "\n" + right)
                .orElse("");
        // A second pass over the joined text can remove one more prompt marker from the first
        // line.
        normalized = stripPromptPrefix(normalized);
        return normalized;
    }

    /**
     * Removes at most one marker, so "$ > ls" becomes "> ls".
     */
    private String stripPromptPrefix(String text) {
        String normalized = text == null ? "" : text.stripLeading();
        if (normalized.startsWith("$ ")) {
            return normalized.substring(2).trim();
        }
        if (normalized.startsWith("> ")) {
            return normalized.substring(2).trim();
        }
        return normalized;
    }

    private String shellQuote(String value) {
        if (value == null || value.isBlank()) {
            return "\"\"";
        }
        // Values made only of letters, digits and ._:@/=- are returned bare. Anything else is
        // wrapped in double quotes with inner double quotes escaped, so "my ns" becomes "\"my
        // ns\"".
        if (value.matches("^[A-Za-z0-9._:@/=-]+$")) {
            return value;
        }
        return "\"" + value.replace("\"", "\\\"") + "\"";
    }

    /**
     * Null or blank output becomes "(no output)", so the result always carries visible text.
     */
    private String normalizeOutput(String output) {
        String safe = output == null || output.isBlank() ? "(no output)" : output.trim();
        if (safe.length() <= 8000) {
            return safe;
        }
        // Longer output is cut to 7997 characters plus "...", so the result never exceeds 8000
        // characters.
        return safe.substring(0, 7997) + "...";
    }
}
