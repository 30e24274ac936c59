/*
 * Contract for turning a request into one shell command string, with a default 30-second timeout
 * and default quoting and flag helpers that implementations may use.
 */
package com.jalvezo.core.kubectl.command;

public interface KubectlCommand {
    String asShellCommand();

    default int timeoutSeconds() { return 30; }

    // ---------- quoting and flag helpers ----------
    default String esc(String value) {
        if (value == null) return "";
        // Values made only of these characters pass through unquoted; anything else is wrapped in
        // double quotes. An empty string does not match, because the pattern needs at least one
        // character.
        if (value.matches("^[A-Za-z0-9._:@/=-]+$")) {
            return value;
        }
        // For example, my pod becomes "my pod", and a"b becomes "a\"b".
        return "\"" + value.replace("\"", "\\\"") + "\"";
    }

    default String ctx(String context) {
        return (context == null || context.isBlank()) ? "" : "--context " + esc(context);
    }

    default String ns(String namespace) {
        return (namespace == null || namespace.isBlank()) ? "" : "-n " + esc(namespace);
    }

}
