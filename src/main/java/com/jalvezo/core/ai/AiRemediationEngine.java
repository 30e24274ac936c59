/*
 * Diagnoses a failing pod from its status, its recent log lines and its events, without calling a
 * model: the first matching failure signature gives the plan, and a pod with none gives null.
 */
package com.jalvezo.core.ai;

import java.util.List;
import java.util.Locale;

public final class AiRemediationEngine {

    public RemediationPlan diagnosePodFailure(String namespace, String podName, String status, String logs, String events) {
        // A null status becomes empty so the equalsIgnoreCase checks below never throw, and
        // trimming lets a padded status such as " Pending " still match.
        String state = status == null ? "" : status.trim();
        // Status, events and logs are joined in that order. Because plan quotes the first line
        // that holds its keyword, a status or event line is quoted ahead of a log line. Null
        // events or logs become empty lines.
        String evidence = (state + "\n" + (events == null ? "" : events) + "\n" + (logs == null ? "" : logs));
        // Locale.ROOT keeps keyword matching independent of the default locale.
        String lower = evidence.toLowerCase(Locale.ROOT);
        // The commands are display text built by plain concatenation, so a null namespace shows as
        // -n null.
        String scope = " -n " + namespace;
        String describe = "kubectl describe pod " + podName + scope;
        String podEvents = "kubectl get events" + scope + " --field-selector involvedObject.name=" + podName;

        // The checks run in a fixed order and the first match wins. Evidence naming both OOMKilled
        // and CrashLoopBackOff is reported as OOMKilled.
        if (lower.contains("oomkilled") || lower.contains("out of memory")) {
            return plan("OOMKilled", evidence, "oomkilled",
                    "The container used more memory than its limit and the kernel stopped it.",
                    false, null, describe, "kubectl top pod " + podName + scope,
                    "kubectl get pod " + podName + scope + " -o jsonpath='{.spec.containers[*].resources}'");
        }
        if (lower.contains("imagepullbackoff") || lower.contains("errimagepull") || lower.contains("failed to pull image")) {
            return plan("ImagePullBackOff", evidence, "pull",
                    "The node cannot pull the container image: the name or tag is wrong, or the registry needs credentials.",
                    false, null, describe, podEvents,
                    "kubectl get pod " + podName + scope + " -o jsonpath='{.spec.containers[*].image}'");
        }
        // && binds tighter than ||. This matches createcontainerconfigerror, or configmap or
        // secret together with "not found", as in: secret "db" not found.
        if (lower.contains("createcontainerconfigerror")
                || (lower.contains("configmap") || lower.contains("secret")) && lower.contains("not found")) {
            return plan("CreateContainerConfigError", evidence, "not found",
                    "The pod refers to a ConfigMap, Secret or key that does not exist in its namespace.",
                    false, null, podEvents, "kubectl get configmaps,secrets" + scope, describe);
        }
        if (lower.contains("crashloopbackoff") || lower.contains("back-off restarting")) {
            return plan("CrashLoopBackOff", evidence, "back-off",
                    "The container starts and exits again and again; its previous run's logs show why.",
                    false, null, "kubectl logs " + podName + scope + " --previous --tail=100", describe, podEvents);
        }
        // The status is tested only after the log and event signatures. A Pending pod whose events
        // show errimagepull is therefore reported as ImagePullBackOff.
        if (state.equalsIgnoreCase("Pending") || lower.contains("failedscheduling") || lower.contains("unschedulable")) {
            return plan("Pending", evidence, "failedscheduling",
                    "No node can take the pod yet: it may ask for more CPU or memory than is free, or wait for a volume.",
                    false, null, podEvents, "kubectl describe nodes", "kubectl get pvc" + scope);
        }
        // Only this branch sets canAutoRemediate, and its first command is the delete that carries
        // out the hint.
        if (state.equalsIgnoreCase("Error") || state.equalsIgnoreCase("Failed") || state.equalsIgnoreCase("Evicted")) {
            return plan("Failed", evidence, "error",
                    "The pod stopped with a failure; its controller starts a fresh one once this pod is deleted.",
                    true, "Delete the failed pod so its controller recreates it.",
                    "kubectl delete pod " + podName + scope, "kubectl logs " + podName + scope + " --tail=100", describe);
        }
        // A Running pod with no matching text gets null, so callers must handle it.
        return null;
    }

    /** The root cause quotes the first line of the evidence that holds the keyword, or the status. */
    private RemediationPlan plan(String issueType, String evidence, String keyword, String explanation,
                                 boolean canAutoRemediate, String hint, String... commands) {
        // For example, evidence "Running\nBack-off restarting failed container" with keyword
        // back-off quotes the second line. If no line holds the keyword, the first evidence line
        // is quoted instead, which is the trimmed status and may be empty.
        String line = evidence.lines()
                .filter(l -> l.toLowerCase(Locale.ROOT).contains(keyword))
                .findFirst()
                .orElse(evidence.lines().findFirst().orElse(issueType))
                .trim();
        // Commands keep their argument order, which the plan treats as the order to run them.
        return new RemediationPlan(issueType, issueType + " detected: " + line, explanation,
                List.of(commands), canAutoRemediate, hint);
    }
}
