/*
 * What one finished command left: its exit code and everything it printed on stdout and on stderr,
 * each kept whole. KubectlClient maps it to a KubectlResult.
 */
package com.jalvezo.core.kubectl.exec;

/**
 * Outcome of a command run by a {@link CommandExecutor}.
 *
 * @param exitCode the process's exit code (0 for success)
 * @param stdout   its standard output, never null
 * @param stderr   its standard error, never null
 */
public record CommandResult(int exitCode, String stdout, String stderr) {

    public CommandResult {
        stdout = stdout == null ? "" : stdout;
        stderr = stderr == null ? "" : stderr;
    }

    /** True when the command exited with 0. */
    public boolean isSuccess() {
        return exitCode == 0;
    }
}
