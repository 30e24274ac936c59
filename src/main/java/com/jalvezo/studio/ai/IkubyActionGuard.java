/*
 * Decides whether a suggested studio action may run, and how. validate checks the trimmed command
 * against regex rules in a fixed order: every blocking rule is applied before any allowlist is
 * consulted. It returns whether the action is allowed, its Policy and a reason.
 */
package com.jalvezo.studio.ai;

import java.util.regex.Pattern;

/** Client-side safety guard for studio actions. */
public final class IkubyActionGuard {

    public enum Policy {
        AUTO_SAFE,
        CONFIRM_DRY_RUN,
        BLOCKED
    }

    public record Validation(boolean allowed, Policy policy, String reason) {}

    /**
     * Matched anywhere in the command, not only at its start, so a destructive verb after an
     * allowed prefix still blocks the action.
     */
    private static final Pattern DESTRUCTIVE =
            Pattern.compile(
                    "\\b(?:kubectl\\s+(?:delete|drain|cordon|taint|replace\\s+--force|exec|cp)|"
                            + "helm\\s+(?:uninstall|delete)|rm\\s+-rf|mkfs|dd\\s+if=|shutdown|reboot)\\b",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Any pipe, semicolon, &, &&, ||, line break, backtick, $( or redirect to an absolute path blocks
     * the action, even when it appears inside an argument.
     */
    private static final Pattern SHELL_INJECTION =
            Pattern.compile("(?:&&|&|[\\r\\n]|\\|\\||;|\\||`|\\$\\(|>\\s*/|curl\\b[^|\\n]*\\|)");
    private static final Pattern PLACEHOLDER = Pattern.compile("<[a-zA-Z0-9_-]+>");
    /**
     * Both allowlists are anchored with ^, so the command must start with the tool and verb.
     */
    private static final Pattern READONLY_ALLOWLIST =
            Pattern.compile(
                    "^(?:kubectl\\s+(?:get|describe|logs|top|events|explain|auth\\s+can-i|api-resources|api-versions|cluster-info|version|port-forward)|"
                            + "helm\\s+(?:history|status|list|ls|get|show)|dig|nslookup)\\b",
                    Pattern.CASE_INSENSITIVE);
    private static final Pattern MUTATING_ALLOWLIST =
            Pattern.compile(
                    "^(?:kubectl\\s+(?:apply|patch|scale|rollout|label|annotate|set)|helm\\s+(?:upgrade|rollback|install))\\b",
                    Pattern.CASE_INSENSITIVE);
    private static final Pattern DRY_RUN_FLAG =
            Pattern.compile("--dry-run(?:=(?:server|client)\\b|(?![=\\w-]))", Pattern.CASE_INSENSITIVE);

    private IkubyActionGuard() {}

    /**
     * Examples: kubectl get pods with risk SAFE and no confirmation is AUTO_SAFE. The same command
     * with risk MEDIUM misses the read-only rule, is not mutating either, and ends BLOCKED.
     * kubectl scale without --dry-run is CONFIRM_DRY_RUN.
     */
    public static Validation validate(IkubyStudioAction action) {
        if (action == null || action.command() == null || action.command().isBlank()) {
            return new Validation(false, Policy.BLOCKED, "Empty command");
        }
        String cmd = action.command().trim();
        if (DESTRUCTIVE.matcher(cmd).find()) {
            return new Validation(false, Policy.BLOCKED, "Destructive command blocked by client safety policy");
        }
        if (SHELL_INJECTION.matcher(cmd).find()) {
            return new Validation(false, Policy.BLOCKED, "Shell chaining, piping, or subshell syntax is blocked");
        }
        if (action.hasPlaceholders() || PLACEHOLDER.matcher(cmd).find()) {
            return new Validation(false, Policy.BLOCKED, "Command contains unresolved <placeholder> tokens");
        }
        // Manifest actions are judged by their YAML, which only has to contain "apiVersion:" and
        // "kind:" somewhere; they are never AUTO_SAFE.
        if ("kubectl_apply_manifest".equals(action.type())) {
            String yaml = action.yaml();
            if (yaml != null && yaml.contains("apiVersion:") && yaml.contains("kind:")) {
                return new Validation(true, Policy.CONFIRM_DRY_RUN, "Requires --dry-run=server diff preview and confirmation");
            }
            return new Validation(false, Policy.BLOCKED, "Manifest apply action missing valid apiVersion/kind YAML");
        }
        if (READONLY_ALLOWLIST.matcher(cmd).find() && "SAFE".equalsIgnoreCase(action.risk()) && !action.requiresConfirmation()) {
            return new Validation(true, Policy.AUTO_SAFE, "Verified read-only diagnostic command");
        }
        if (MUTATING_ALLOWLIST.matcher(cmd).find()) {
            if (DRY_RUN_FLAG.matcher(cmd).find() && "SAFE".equalsIgnoreCase(action.risk())) {
                return new Validation(true, Policy.AUTO_SAFE, "Verified dry-run command");
            }
            return new Validation(true, Policy.CONFIRM_DRY_RUN, "Mutating command requires dry-run preview and confirmation");
        }
        return new Validation(false, Policy.BLOCKED, "Command is not in the executable allowlist");
    }
}
