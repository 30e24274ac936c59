/*
 * Prefixes "docker" to the given arguments and hands the command to the shared CommandExecutor,
 * returning its future result. The varargs-only form passes a null line consumer; the other
 * forwards the consumer so callers can receive output lines.
 */
package com.jalvezo.studio.docker;

import com.jalvezo.studio.kubectl.core.CommandExecutor;
import com.jalvezo.studio.kubectl.core.CommandSpec;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class DockerClient {

    private final CommandExecutor exec;

    public DockerClient(CommandExecutor exec) {
        this.exec = exec;
    }

    public CompletableFuture<ExecResult> exec(String... args) {
        return exec(null, args);
    }

    public CompletableFuture<ExecResult> exec(Consumer<String> lineConsumer, String... args) {
        List<String> command = new ArrayList<>();
        command.add("docker");
        // Each array element becomes one command argument in the same order.
        command.addAll(List.of(args));
        return exec.execute(new CommandSpec(command), lineConsumer);
    }
}
