/*
 * Runs external commands on background threads and delivers the results through
 * CompletableFutures. The shell variants pass each command string to a platform shell and run a
 * list of commands in order: streaming runs stop at the first non-zero exit and return that code,
 * while capture runs execute every command and join their outputs. The direct variants start an
 * argument list without a shell. Every process has stderr merged into stdout and a PATH with extra
 * tool directories prepended, and each non-zero exit is logged through LoggerUtil as a one-line
 * summary.
 */
package com.jalvezo.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Includes captureAll overloads and convenience runShellCapture(...) helpers. */
public final class ProcessRunner {

  private ProcessRunner() {}

  // ================= Streaming (returns exit code) =================
  public static CompletableFuture<Integer> runShell(
      List<String> commands, Consumer<String> onLine) {
    // A null list throws here, on the caller's thread, rather than failing the future.
    Objects.requireNonNull(commands, "commands");
    CompletableFuture<Integer> fut = new CompletableFuture<>();
    // Each call starts a new thread. The future completes with the last exit code, which is 0 for
    // an empty list, or completes exceptionally if a process cannot start or the wait is
    // interrupted.
    new Thread(
            () -> {
              int last = 0;
              try {
                for (String cmd : commands) {
                  last = execOnceStreaming(cmd, onLine);
                  // Stops at the first failure: if three commands exit 0 and then 2, the future
                  // completes with 2 and the third command never runs.
                  if (last != 0) break;
                }
                fut.complete(last);
              } catch (Exception ex) {
                fut.completeExceptionally(ex);
              }
            },
            "proc-runner-stream")
        .start();
    return fut;
  }

  // ================= Streaming OR Capture (returns output text if captureAll) =================
  public static CompletableFuture<String> runShell(
      List<String> commands, Consumer<String> onLine, boolean captureAll) {
    Objects.requireNonNull(commands, "commands");
    if (!captureAll) {
      // Delegates to the streaming variant, so the resulting String is an exit code such as "0",
      // not output.
      return runShell(commands, onLine).thenApply(String::valueOf);
    }

    CompletableFuture<String> fut = new CompletableFuture<>();
    new Thread(
            () -> {
              StringBuilder all = new StringBuilder(4096);
              try {
                boolean first = true;
                // Unlike the streaming path, every command runs whatever its exit code; failures
                // appear only in the log.
                for (String cmd : commands) {
                  String out = execOnceCapture(cmd, onLine);
                  // Each non-empty output already ends in a newline, so outputs "a\n" and "b\n"
                  // join as "a\n\nb\n".
                  if (!first) all.append('\n');
                  all.append(out);
                  first = false;
                }
                fut.complete(all.toString());
              } catch (Exception ex) {
                fut.completeExceptionally(ex);
              }
            },
            "proc-runner-capture")
        .start();
    return fut;
  }

  // Convenience: single-string capture
  public static CompletableFuture<String> runShellCapture(String command) {
    return runShell(List.of(command), null, /*captureAll=*/ true);
  }

  // Convenience: list variant with no onLine callback
  public static CompletableFuture<String> runShellCapture(List<String> commands) {
    return runShell(commands, null, true);
  }

  public static CompletableFuture<String> runCommandCapture(List<String> command) {
    Objects.requireNonNull(command, "command");
    CompletableFuture<String> fut = new CompletableFuture<>();
    new Thread(
            () -> {
              try {
                // The argument list runs without a shell, so no quoting, globbing or variable
                // expansion applies; the future completes with the merged output whatever the exit
                // code.
                fut.complete(execDirectCapture(command, null));
              } catch (Exception ex) {
                fut.completeExceptionally(ex);
              }
            },
            "proc-runner-direct-capture")
        .start();
    return fut;
  }

  public static CompletableFuture<Integer> runCommand(
      List<String> command, Consumer<String> onLine) {
    Objects.requireNonNull(command, "command");
    CompletableFuture<Integer> fut = new CompletableFuture<>();
    new Thread(
            () -> {
              try {
                // Completes with the process exit code, while each merged output line goes to
                // onLine as it arrives.
                fut.complete(execDirectStreaming(command, onLine));
              } catch (Exception ex) {
                fut.completeExceptionally(ex);
              }
            },
            "proc-runner-direct-stream")
        .start();
    return fut;
  }

  public static boolean isCommandAvailable(String command) {
    if (command == null || command.isBlank()) {
      return false;
    }
    // Searches the same augmented PATH that spawned processes receive, so a true result matches
    // what a later run can find.
    String pathValue = effectivePath(System.getenv(pathVariableName()));
    if (pathValue.isBlank()) {
      return false;
    }
    String[] extensions = executableExtensions();
    for (String directory : pathValue.split(File.pathSeparator)) {
      if (directory == null || directory.isBlank()) {
        continue;
      }
      Path dir = Path.of(directory);
      if (!Files.isDirectory(dir)) {
        continue;
      }
      for (String extension : extensions) {
        // Tries the bare name plus each extension, so on Windows, with PATHEXT '.EXE;.BAT', 'tool'
        // is looked for as tool.EXE and then as tool.BAT in each directory.
        Path candidate = dir.resolve(command + extension);
        if (Files.isRegularFile(candidate)
            && Files.isExecutable(candidate)) {
          return true;
        }
      }
    }
    return false;
  }

  // ================= internals =================
  private static int execOnceStreaming(String command, Consumer<String> onLine) throws Exception {
    // The whole output is drained before waitFor, so the child cannot stall on a full pipe while
    // this thread waits.
    Process p = startShell(command);
    // The output is kept only to build the failure summary below.
    StringBuilder output = new StringBuilder(1024);
    try (BufferedReader br =
        new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = br.readLine()) != null; ) {
        output.append(line).append('\n');
        if (onLine != null) onLine.accept(line);
      }
    }
    int exit = p.waitFor();
    if (exit != 0) {
      LoggerUtil.warn(
          "[Command] Failed "
              + summarizeCommand(command)
              + " (exit "
              + exit
              + "): "
              + summarizeFailure(output.toString()));
    }
    return exit;
  }

  private static String execOnceCapture(String command, Consumer<String> onLine) throws Exception {
    Process p = startShell(command);
    StringBuilder sb = new StringBuilder(2048);
    try (BufferedReader br =
        new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = br.readLine()) != null; ) {
        if (onLine != null) onLine.accept(line);
        sb.append(line).append('\n');
      }
    }
    int exit = p.waitFor();
    if (exit != 0) {
      LoggerUtil.warn(
          "[Command] Failed "
              + summarizeCommand(command)
              + " (exit "
              + exit
              + "): "
              + summarizeFailure(sb.toString()));
    }
    return sb.toString();
  }

  private static int execDirectStreaming(List<String> command, Consumer<String> onLine)
      throws Exception {
    Process p = startProcess(command);
    StringBuilder output = new StringBuilder(1024);
    try (BufferedReader br =
        new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = br.readLine()) != null; ) {
        output.append(line).append('\n');
        if (onLine != null) onLine.accept(line);
      }
    }
    int exit = p.waitFor();
    if (exit != 0) {
      LoggerUtil.warn(
          "[Command] Failed "
              + summarizeCommand(String.join(" ", command))
              + " (exit "
              + exit
              + "): "
              + summarizeFailure(output.toString()));
    }
    return exit;
  }

  private static String execDirectCapture(List<String> command, Consumer<String> onLine)
      throws Exception {
    Process p = startProcess(command);
    StringBuilder sb = new StringBuilder(2048);
    try (BufferedReader br =
        new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = br.readLine()) != null; ) {
        if (onLine != null) onLine.accept(line);
        sb.append(line).append('\n');
      }
    }
    int exit = p.waitFor();
    if (exit != 0) {
      LoggerUtil.warn(
          "[Command] Failed "
              + summarizeCommand(String.join(" ", command))
              + " (exit "
              + exit
              + "): "
              + summarizeFailure(sb.toString()));
    }
    return sb.toString();
  }

  private static Process startProcess(List<String> command) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(command);
    // Merged stderr means callers and the failure summary see error messages in the same line
    // sequence as normal output.
    pb.redirectErrorStream(true);
    configureProcessBuilder(pb);
    return pb.start();
  }

  private static Process startShell(String command) throws Exception {
    String[] shell = pickShell();
    // The whole command string is one argument after the shell's command flag, so pipes, redirects
    // and variables are handled by that shell.
    ProcessBuilder pb = new ProcessBuilder(shell[0], shell[1], command);
    pb.redirectErrorStream(true);
    configureProcessBuilder(pb);
    return pb.start();
  }

  /**
   * Replaces the builder's PATH entry with the augmented one and ignores a null builder; it is
   * public, so processes built elsewhere can receive the same PATH.
   */
  public static void configureProcessBuilder(ProcessBuilder pb) {
    if (pb == null) {
      return;
    }
    String pathKey = pathVariableName();
    // The builder's environment starts as a copy of this process's environment, so a missing key
    // becomes an empty PATH that only the extra entries fill.
    String currentPath = pb.environment().getOrDefault(pathKey, "");
    String augmentedPath = effectivePath(currentPath);
    pb.environment().put(pathKey, augmentedPath);
  }

  /**
   * Preferred entries come first, then the current ones in order; the LinkedHashSet keeps each
   * first occurrence, so preferred [/a, /b] with a current '/b:/c' gives '/a:/b:/c'.
   */
  private static String prependMissingEntries(String currentPath, List<String> preferredEntries) {
    String normalizedCurrent = currentPath == null ? "" : currentPath;
    List<String> existing =
        normalizedCurrent.isBlank()
            ? new ArrayList<>()
            : new ArrayList<>(List.of(normalizedCurrent.split(Pattern.quote(File.pathSeparator))));
    LinkedHashSet<String> merged = new LinkedHashSet<>();
    for (String entry : preferredEntries) {
      if (entry == null || entry.isBlank()) {
        continue;
      }
      merged.add(entry);
    }
    existing.stream()
        .filter(existingEntry -> existingEntry != null && !existingEntry.isBlank())
        .forEach(merged::add);
    return String.join(File.pathSeparator, merged);
  }

  /**
   * Chooses the extra directories by substring of os.name: the user's tool directory under home
   * always comes first, and macOS, Linux and Windows each add their own install locations; any
   * other system gets only the home entry.
   */
  private static String effectivePath(String currentPath) {
    String home = System.getProperty("user.home", "");
    List<String> extra = new ArrayList<>();
    if (home != null && !home.isBlank()) {
      extra.add(Path.of(home, ".jalvezo-studio", "bin").toString());
    }
    String os = System.getProperty("os.name", "").toLowerCase();
    if (os.contains("mac")) {
      extra.addAll(List.of("/opt/homebrew/bin", "/usr/local/bin", "/opt/local/bin"));
      return prependMissingEntries(currentPath, extra);
    }
    if (os.contains("linux")) {
      if (home != null && !home.isBlank()) {
        extra.add(Path.of(home, ".local", "bin").toString());
      }
      extra.add("/usr/local/bin");
      extra.add("/snap/bin");
      return prependMissingEntries(currentPath, extra);
    }
    if (os.contains("win")) {
      String localAppData = System.getenv("LOCALAPPDATA");
      if (localAppData != null && !localAppData.isBlank()) {
        extra.add(Path.of(localAppData, "Microsoft", "WinGet", "Links").toString());
      }
      String programFiles = System.getenv("ProgramFiles");
      if (programFiles != null && !programFiles.isBlank()) {
        extra.add(Path.of(programFiles, "Docker", "Docker", "resources", "bin").toString());
      }
      return prependMissingEntries(currentPath, extra);
    }
    return prependMissingEntries(currentPath, extra);
  }

  private static String pathVariableName() {
    // Uses the key 'PATH' when the environment has it, otherwise 'Path'.
    return System.getenv().containsKey("PATH") ? "PATH" : "Path";
  }

  private static String[] executableExtensions() {
    String os = System.getProperty("os.name", "").toLowerCase();
    // Non-Windows hosts check only the bare name, since such executables carry no extension.
    if (!os.contains("win")) {
      return new String[] {""};
    }
    String pathExt = System.getenv("PATHEXT");
    if (pathExt != null && !pathExt.isBlank()) {
      // Each PATHEXT entry is trimmed and given a leading dot, so 'EXE; bat' becomes ['.EXE',
      // '.bat']; a fixed list is used when PATHEXT is unset.
      return Arrays.stream(pathExt.split(";"))
          .map(String::trim)
          .filter(ext -> !ext.isBlank())
          .map(ext -> ext.startsWith(".") ? ext : "." + ext)
          .toArray(String[]::new);
    }
    return new String[] {".exe", ".cmd", ".bat", ".com"};
  }

  private static String[] pickShell() {
    String os = System.getProperty("os.name", "").toLowerCase();
    if (os.contains("win")) return new String[] {"cmd.exe", "/c"};
    // The -lc flags start a login shell, so profile scripts can extend PATH before the command
    // runs.
    if (new java.io.File("/bin/bash").exists()) return new String[] {"/bin/bash", "-lc"};
    return new String[] {"/bin/sh", "-lc"};
  }

  private static String summarizeCommand(String command) {
    // Collapses runs of whitespace, then cuts anything over 140 characters to 137 plus '...', so a
    // 200-character command logs as 140 characters.
    String normalized = command == null ? "" : command.replaceAll("\\s+", " ").trim();
    if (normalized.length() <= 140) {
      return normalized;
    }
    return normalized.substring(0, 137) + "...";
  }

  private static String summarizeFailure(String output) {
    if (output == null || output.isBlank()) {
      return "no output";
    }
    // Reports only the first non-blank line, cut at 220 characters in the same way; blank output
    // gives 'no output'.
    for (String line : output.split("\\R")) {
      String trimmed = line.trim();
      if (!trimmed.isEmpty()) {
        if (trimmed.length() <= 220) {
          return trimmed;
        }
        return trimmed.substring(0, 217) + "...";
      }
    }
    return "no output";
  }
}
