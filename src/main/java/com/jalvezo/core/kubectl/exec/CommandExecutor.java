package com.jalvezo.core.kubectl.exec;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public interface CommandExecutor {
    CompletableFuture<CommandResult> execute(String command);

    /**
     * Start command in background and stream stdout lines to onLine.
     * Returns a CompletableFuture that completes with a StreamingHandle when process started.
     */
    CompletableFuture<StreamingHandle> spawnStreaming(String command, Consumer<String> onLine);
}
