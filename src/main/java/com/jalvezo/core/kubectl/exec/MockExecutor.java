/*
 * Fake executor that answers commands from a map of substring keys to canned output. execute
 * returns an already-completed result. spawnStreaming uses a background thread that starts a real
 * short-lived OS process, feeds the matched output to the callback line by line, and only then
 * completes the future with a handle around that process.
 */
package com.jalvezo.core.kubectl.exec;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class MockExecutor implements CommandExecutor {
    private final Map<String, String> responses;

    public MockExecutor(Map<String, String> responses) { this.responses = responses; }

    @Override
    public CompletableFuture<CommandResult> execute(String command) {
        // Takes the first entry whose key occurs anywhere in the command. When several keys match,
        // the winner depends on the map's iteration order. With no match, the result is "{}" with
        // exit code 0 and empty stderr.
        String output = responses.entrySet().stream()
                .filter(e -> command.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse("{}");
        return CompletableFuture.completedFuture(new CommandResult(0, output, ""));
    }

    @Override
    public CompletableFuture<StreamingHandle> spawnStreaming(String command, Consumer<String> onLine) {
        CompletableFuture<StreamingHandle> fut = new CompletableFuture<>();

        // Uses the same matching as execute, but no match gives null, and then no lines are sent.
        String matched = responses.entrySet().stream()
                .filter(e -> command.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .findFirst().orElse(null);

        // spawn a tiny harmless process to give StreamingHandle a real Process
        // use sleep/ping so the process stays alive briefly; ensure it's short-lived
        new Thread(() -> {
            try {
                // The process starts before any lines are sent. If it fails to start, the future
                // completes exceptionally and onLine is never called.
                Process p = startHarmlessProcess();
                // simulate streaming of any matched response lines
                if (matched != null && onLine != null) {
                    // Splits on LF or CRLF, and Java's split drops trailing empty strings;
                    // "a\r\nb\n" yields a and b.
                    String[] lines = matched.split("\\r?\\n");
                    for (String l : lines) {
                        onLine.accept(l);
                    }
                }
                // All lines have already reached onLine on this thread, so callers get every line
                // before the handle.
                fut.complete(new StreamingHandle(p));
            } catch (Exception e) {
                fut.completeExceptionally(e);
            }
        }, "mock-spawn").start();

        return fut;
    }

    /**
     * Picks a brief command for the platform: ping twice on Windows, otherwise sleep 1, using bash
     * when /bin/bash exists and sh if not.
     */
    private static Process startHarmlessProcess() throws Exception {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return new ProcessBuilder("cmd.exe", "/c", "ping -n 2 127.0.0.1 > nul").start();
        } else {
            // use /bin/bash if present, else /bin/sh
            if (new File("/bin/bash").exists()) {
                return new ProcessBuilder("/bin/bash", "-lc", "sleep 1").start();
            }
            return new ProcessBuilder("/bin/sh", "-lc", "sleep 1").start();
        }
    }
}
