/*
 * Runs a CommandSpec asynchronously, handing output text to a consumer and completing with an
 * ExecResult.
 */
package com.jalvezo.studio.kubectl.core;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public interface CommandExecutor {
    CompletableFuture<ExecResult> execute(CommandSpec command, Consumer<String> outputHandler);
}
