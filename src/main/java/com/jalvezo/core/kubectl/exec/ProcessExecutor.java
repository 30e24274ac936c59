/*
 * Runs KubectlClient's command lines as local processes. A command is one shell string (quoted
 * arguments, an optional VAR=value prefix such as HELM_KUBECONTEXT=…), so it goes to /bin/sh -c
 * (cmd.exe /c on Windows), with the same PATH as the program's other tool calls
 * (ProcessRunner.configureProcessBuilder). execute collects stdout and stderr apart, each on its
 * own thread so that neither pipe can fill and stall the process, and stops a process that runs
 * past the timeout (its result then has exit code 124 and says so on stderr). spawnStreaming starts
 * a long-running command (logs -f, port-forward) and hands each line it prints, stdout and stderr
 * merged, to the caller.
 */
package com.jalvezo.core.kubectl.exec;

import com.jalvezo.core.concurrent.JalvezoExecutors;
import com.jalvezo.studio.service.ProcessRunner;

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CommandExecutor} that runs each command line through the system shell.
 */
public class ProcessExecutor implements CommandExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessExecutor.class);

    /** Exit code given to a command stopped at the timeout, as timeout(1) does. */
    public static final int TIMEOUT_EXIT_CODE = 124;

    private final long timeoutSeconds;

    /** Commands may run for up to two minutes. */
    public ProcessExecutor() {
        this(120);
    }

    public ProcessExecutor(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    static List<String> shell(String command) {
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        return windows ? List.of("cmd.exe", "/c", command) : List.of("/bin/sh", "-c", command);
    }

    @Override
    public CompletableFuture<CommandResult> execute(String command) {
        return CompletableFuture.supplyAsync(() -> run(command), JalvezoExecutors.io());
    }

    private CommandResult run(String command) {
        Process process;
        try {
            ProcessBuilder pb = new ProcessBuilder(shell(command));
            ProcessRunner.configureProcessBuilder(pb);
            process = pb.start();
        } catch (IOException e) {
            LOGGER.warn("Could not start command: {}", command, e);
            return new CommandResult(127, "", "could not start: " + e.getMessage());
        }
        try {
            process.getOutputStream().close();
        } catch (IOException ignored) {
            // nothing to feed
        }
        CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> drain(process.getInputStream()), JalvezoExecutors.io());
        CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> drain(process.getErrorStream()), JalvezoExecutors.io());
        try {
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                process.waitFor(5, TimeUnit.SECONDS);
                return new CommandResult(TIMEOUT_EXIT_CODE, out.getNow(""),
                        err.getNow("") + "command timed out after " + timeoutSeconds + "s: " + command);
            }
            return new CommandResult(process.exitValue(), out.get(10, TimeUnit.SECONDS), err.get(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            return new CommandResult(130, "", "interrupted: " + command);
        } catch (Exception e) {
            return new CommandResult(process.isAlive() ? -1 : process.exitValue(), out.getNow(""), String.valueOf(e.getMessage()));
        }
    }

    private static String drain(InputStream in) {
        try (in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public CompletableFuture<StreamingHandle> spawnStreaming(String command, Consumer<String> onLine) {
        CompletableFuture<StreamingHandle> started = new CompletableFuture<>();
        JalvezoExecutors.io().execute(() -> {
            Process process;
            try {
                ProcessBuilder pb = new ProcessBuilder(shell(command));
                pb.redirectErrorStream(true);
                ProcessRunner.configureProcessBuilder(pb);
                process = pb.start();
                process.getOutputStream().close();
            } catch (IOException e) {
                started.completeExceptionally(e);
                return;
            }
            started.complete(new StreamingHandle(process));
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (onLine != null) {
                        try {
                            onLine.accept(line);
                        } catch (RuntimeException e) {
                            LOGGER.warn("Line handler failed for: {}", command, e);
                        }
                    }
                }
            } catch (IOException e) {
                // The process was stopped: its pipe closed.
                LOGGER.debug("Streaming ended for {}: {}", command, e.getMessage());
            }
        });
        return started;
    }
}
