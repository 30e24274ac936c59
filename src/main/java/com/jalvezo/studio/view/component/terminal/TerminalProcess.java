/*
 * Runs an interactive shell inside a pseudo-terminal and streams its raw output bytes to a
 * callback. start must be called first. It picks cmd.exe on Windows, or else the user's SHELL
 * (falling back to /bin/bash) as a login shell, and launches it with a 256-colour terminal
 * environment. It then starts one thread that forwards output chunks and another that reports the
 * exit code. send and setWinSize depend on the process and input stream stored by start, and stop
 * destroys the shell.
 */
package com.jalvezo.studio.view.component.terminal;

import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.pty4j.WinSize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Login shell attached to a pseudo-terminal (PTY) via pty4j.
 */
public final class TerminalProcess {

  private PtyProcess process;
  private OutputStream ptyOut;
  private boolean windowsShell;
  /**
   * Last size given to the PTY, always clamped to at least 20 columns and 5 rows; it stays 80x24
   * until start runs.
   */
  private int currentCols = 80;
  private int currentRows = 24;

  public void start(Path workingDirectory,
      int initialCols,
      int initialRows,
      Consumer<byte[]> onOutput,
      Runnable onStarted,
      IntConsumer onExit) throws IOException {

    String os = System.getProperty("os.name", "").toLowerCase();
    this.windowsShell = os.contains("win");

    // Small sizes are raised to the floor, so a request of 10 columns and 3 rows starts the PTY at
    // 20x5.
    this.currentCols = Math.max(20, initialCols);
    this.currentRows = Math.max(5, initialRows);

    // A copy is needed because System.getenv returns an unmodifiable map; the terminal overrides
    // go only into the child's environment.
    Map<String, String> env = new HashMap<>(System.getenv());
    env.put("TERM", "xterm-256color");
    env.put("COLORTERM", "truecolor");

    final String[] command;
    if (windowsShell) {
      command = new String[] {"cmd.exe"};
    } else {
      String userShell = env.get("SHELL");
      if (userShell != null && !userShell.isBlank()) {
        command = new String[] {userShell, "-l"};
      } else {
        command = new String[] {"/bin/bash", "-l"};
      }
    }

    PtyProcessBuilder builder = new PtyProcessBuilder(command)
        .setEnvironment(env)
        .setRedirectErrorStream(true)
        .setInitialColumns(currentCols)
        .setInitialRows(currentRows);

    if (workingDirectory != null) {
      builder.setDirectory(workingDirectory.toAbsolutePath().toString());
    }

    try {
      this.process = builder.start();
    } catch (IOException e) {
      // On Windows there is no fallback, so the start failure reaches the caller.
      if (windowsShell) {
        throw e;
      }
      // Fall back to a plain POSIX shell if the preferred login shell cannot be started
      builder.setCommand(new String[] {"/bin/sh"});
      this.process = builder.start();
    }

    // Set only once the process exists; until then both send overloads throw.
    this.ptyOut = process.getOutputStream();

    new Thread(() -> {
      // onStarted runs on the reader thread, not on the caller's thread, before the first read.
      onStarted.run();
      try (InputStream in = process.getInputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        // The loop ends at end of stream when the shell closes its side; a read error also ends it
        // silently.
        while ((read = in.read(buffer)) != -1) {
          // Each callback gets its own array of exact length because buffer is overwritten by the
          // next read; a 300-byte read yields a 300-byte chunk.
          byte[] chunk = new byte[read];
          System.arraycopy(buffer, 0, chunk, 0, read);
          onOutput.accept(chunk);
        }
      } catch (IOException ignored) {
      }
    }, "pty-reader").start();

    new Thread(() -> {
      try {
        // Blocks until the shell exits, so onExit runs on this watcher thread rather than the
        // caller's.
        int code = process.waitFor();
        onExit.accept(code);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }, "pty-exit-watcher").start();
  }

  /**
   * Both overloads lock the same instance, so a write and its flush from one thread never
   * interleave with another thread's write.
   */
  public synchronized void send(String text) throws IOException {
    if (ptyOut == null) {
      throw new IOException("Shell session is not ready");
    }
    ptyOut.write(text.getBytes(StandardCharsets.UTF_8));
    ptyOut.flush();
  }

  public synchronized void send(byte[] bytes) throws IOException {
    if (ptyOut == null) {
      throw new IOException("Shell session is not ready");
    }
    ptyOut.write(bytes);
    ptyOut.flush();
  }

  public synchronized void setWinSize(int cols, int rows) {
    // Ignored before start or after exit, in which case the stored size is left unchanged.
    if (process == null || !process.isAlive()) {
      return;
    }
    currentCols = Math.max(20, cols);
    currentRows = Math.max(5, rows);
    try {
      // Resize failures are swallowed, but currentCols and currentRows keep the clamped values
      // even if the PTY did not take them.
      process.setWinSize(new WinSize(currentCols, currentRows));
    } catch (Exception ignored) {
    }
  }

  public void stop() {
    if (process != null && process.isAlive()) {
      process.destroy();
    }
  }

  public boolean isAlive() {
    return process != null && process.isAlive();
  }

  public boolean isWindowsShell() {
    return windowsShell;
  }
}
