/*
 * Runs a command as a local process on a background thread and completes with the exit code and
 * all output lines, optionally streaming each line to a callback as it is read.
 */
package com.jalvezo.studio.kubectl.core;

import com.jalvezo.studio.service.ProcessRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class ShellCommandExecutor implements CommandExecutor {

  @Override
  public CompletableFuture<ExecResult> execute(CommandSpec spec, Consumer<String> onOutput) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        ProcessBuilder pb = new ProcessBuilder(spec.args());
        // Merges stderr into stdout so one reader drains both streams.
        pb.redirectErrorStream(true);
        ProcessRunner.configureProcessBuilder(pb);

        Process process = pb.start();
        StringBuilder outputBuilder = new StringBuilder();
        try (BufferedReader reader =
                new BufferedReader(new InputStreamReader(process.getInputStream()))) {
          String line;
          while ((line = reader.readLine()) != null) {
            outputBuilder.append(line).append('\n');
            if (onOutput != null) {
              onOutput.accept(line);
            }
          }
        }
        int exitCode = process.waitFor();
        return new ExecResult(exitCode, outputBuilder.toString());
      } catch (Exception e) {
        // Any exception becomes exit code 1 with the exception message as output, so the future
        // completes normally.
        return new ExecResult(1, e.getMessage());
      }
    });
  }
}
