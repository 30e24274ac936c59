/*
 * Pairs a command's exit code with its stdout text; only exit code 0 counts as success.
 */
package com.jalvezo.studio.kubectl.core;

public record ExecResult(int exitCode, String stdout) {
    public boolean success() {
        return exitCode == 0;
    }
}
