/*
 * Runs shell commands through CompletableFuture.supplyAsync, using the platform shell with stderr
 * merged into stdout. Streaming runs stop at the first non-zero exit, and capture runs return the
 * joined output of every command whatever its exit code. spawnStreaming starts a process without
 * waiting for it: a daemon pump thread forwards its output lines, and the caller receives a
 * StreamingHandle that wraps the Process. No PATH changes or failure logging happen here, so
 * commands resolve against the inherited environment.
 */
package com.jalvezo.core.util;

import com.jalvezo.core.kubectl.exec.StreamingHandle;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessRunnerImpl {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessRunnerImpl.class);

  private ProcessRunnerImpl() {}

  /** Run a list of commands and stream merged stdout/stderr; stops at the first non-zero exit. */
  public static CompletableFuture<Integer> runShell(
      List<String> commands, Consumer<String> onLine) {
    // With no executor given, the task runs on the common ForkJoinPool and holds one of its
    // threads for as long as the commands run.
    return CompletableFuture.supplyAsync(
        () -> {
          int last = 0;
          try {
            for (String cmd : commands) {
              last = execOnceStreaming(cmd, onLine);
              if (last != 0) break;
            }
            return last;
          } catch (RuntimeException re) {
            throw re;
          } catch (Exception ex) {
            throw new RuntimeException(ex);
          }
        });
  }

  /**
   * Run commands; optionally capture ALL output into a single String.
   *
   * @param commands command lines
   * @param onLine optional line callback
   * @param captureAll if true, returns all merged stdout+stderr as one String (also passing each
   *     line to onLine as received). If false, returns the exit code of the last command run as a
   *     String.
   */
  public static CompletableFuture<String> runShell(
      List<String> commands, Consumer<String> onLine, boolean captureAll) {
    if (!captureAll) {
      // Delegates to the streaming variant, so the resulting String is an exit code such as "0".
      return runShell(commands, onLine).thenApply(String::valueOf);
    }
    return CompletableFuture.supplyAsync(
        () -> {
          try {
            boolean first = true;
            StringBuilder sb = new StringBuilder();
            for (String cmd : commands) {
              String out = execOnceCapture(cmd, onLine);
              if (!first) sb.append('\n');
              sb.append(out);
              first = false;
            }
            return sb.toString();
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        });
  }

  /** Spawn a process, start a pump thread to drain merged stdout+stderr, and return a handle. */
  public static CompletableFuture<StreamingHandle> spawnStreaming(
      String command, Consumer<String> onLine) {
    CompletableFuture<StreamingHandle> fut = new CompletableFuture<>();
    // Process creation runs on its own thread, so the caller never blocks; the future completes
    // once the pump has started, not when the process ends.
    new Thread(
            () -> {
              try {
                Process p = startShell(command);
                // The pump starts before the handle is published, so output is drained from the
                // start and the child cannot stall on a full pipe.
                startPumpThread(p, onLine);
                fut.complete(new StreamingHandle(p));
              } catch (Exception e) {
                fut.completeExceptionally(e);
              }
            },
            "proc-spawn")
        .start();
    return fut;
  }

  public static CompletableFuture<String> runShellCapture(String command) {
    return runShell(List.of(command), null, /*captureAll=*/ true);
  }

  private static int execOnceStreaming(String command, Consumer<String> onLine) throws Exception {
    Process p = startShell(command);
    try (BufferedReader br =
        new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = br.readLine()) != null; ) {
        if (onLine != null) onLine.accept(line);
      }
    }
    // Output is read to end of stream first; the result is the exit code of this one process.
    return p.waitFor();
  }

  /** Capture-all variant: returns the full output concatenated (LF separated). */
  private static String execOnceCapture(String command, Consumer<String> onLine) throws Exception {
    Process p = startShell(command);
    StringBuilder sb = new StringBuilder();
    try (BufferedReader br =
        new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = br.readLine()) != null; ) {
        if (onLine != null) onLine.accept(line);
        sb.append(line).append('\n');
      }
    }
    // The exit status is awaited but discarded, so a failing command still yields whatever it
    // printed.
    p.waitFor();
    return sb.toString();
  }

  private static Process startShell(String command) throws Exception {
    String[] shell = pickShell();
    ProcessBuilder pb = new ProcessBuilder(shell[0], shell[1], command);
    pb.redirectErrorStream(true);
    return pb.start();
  }

  private static String[] pickShell() {
    String os = System.getProperty("os.name", "").toLowerCase();
    if (os.contains("win")) return new String[] {"cmd.exe", "/c"};
    if (new File("/bin/bash").exists()) return new String[] {"/bin/bash", "-lc"};
    return new String[] {"/bin/sh", "-lc"};
  }

  /**
   * The daemon flag lets the JVM exit while the child is still producing output. The loop ends at
   * end of stream or on a read error, such as after the process is destroyed, and that error is
   * logged only at debug level.
   */
  private static void startPumpThread(Process p, Consumer<String> onLine) {
    Thread t =
        new Thread(
            () -> {
              try (BufferedReader br =
                  new BufferedReader(
                      new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = br.readLine()) != null; ) {
                  if (onLine != null) onLine.accept(line);
                }
              } catch (Exception e) {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("Pump thread ended", e);
              }
            },
            "proc-pump");
    t.setDaemon(true);
    t.start();
  }
}
