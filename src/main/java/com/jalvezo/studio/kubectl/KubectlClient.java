/*
 * Builds a kubectl command line, optionally pinned to a named context, and hands it to the
 * executor, which runs it asynchronously.
 */
package com.jalvezo.studio.kubectl;

import com.jalvezo.studio.kubectl.core.CommandExecutor;
import com.jalvezo.studio.kubectl.core.CommandSpec;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class KubectlClient {

    private final CommandExecutor exec;

    public KubectlClient(CommandExecutor exec) {
        this.exec = exec;
    }

    public CompletableFuture<ExecResult> exec(String context, String... args) {
        List<String> command = new ArrayList<>();
        command.add("kubectl");
        // A null or blank context adds no flag; e.g. exec("dev", "get", "ns") gives kubectl
        // --context dev get ns.
        if (context != null && !context.isBlank()) {
            command.add("--context");
            command.add(context);
        }
        command.addAll(List.of(args));
        // No output callback is passed, so output arrives only in the finished result.
        return exec.execute(new CommandSpec(command), null);
    }
}
