/*
 * Starts external processes on new background threads and reports through CompletableFutures.
 * Commands run either as text through a platform shell (runShell) or as direct argument lists
 * (runCommand, runCommandCapture). Every process passes through configureProcessBuilder, which
 * puts tool directories ahead of the existing PATH via effectivePath. stderr is merged into stdout
 * so a single reader drains all output. A non-zero exit is logged with a shortened command and the
 * first output line. isCommandAvailable searches the same effective PATH, so its answer matches
 * what a started process would find.
 */
package com.jalvezo.studio.service;

import com.jalvezo.studio.core.logging.LoggerUtil;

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

/**
 * Minimal utility to run shell commands in a cross-platform manner
 * and stream output line-by-line to a line consumer.
 */
public final class ProcessRunner {

    private ProcessRunner() {
    }

    /**
     * Execute one or more commands through the system shell, streaming each line to onLine.
     * The returned future completes with the first non-zero exit code, or 0 if all commands succeeded.
     *
     * @param commands command lines to execute (can include multi-line scripts)
     * @param onLine   sink for each line as it appears
     * @return future with exit code
     */
    public static CompletableFuture<Integer> runShell(List<String> commands, Consumer<String> onLine) {
        Objects.requireNonNull(commands, "commands");
        CompletableFuture<Integer> fut = new CompletableFuture<>();
        // Each call gets its own thread, which runs the commands in order and stops at the first
        // non-zero exit. For ["a","b","c"] where "b" exits 2, the future gets 2 and "c" never
        // runs. An empty list completes with 0.
        new Thread(() -> {
            int last = 0;
            try {
                for (String cmd : commands) {
                    last = execOnceStreaming(cmd, onLine);
                    if (last != 0) {
                        break;
                    }
                }
                fut.complete(last);
            } catch (Exception ex) {
                fut.completeExceptionally(ex);
            }
        }, "proc-runner-stream").start();
        return fut;
    }

    /**
     * Execute one or more commands and optionally capture all output.
     * If captureAll is true, returns the full output buffer; otherwise returns the exit code as a string via the future.
     *
     * @param commands   commands
     * @param onLine     optional sink to receive streamed lines (can be null)
     * @param captureAll whether to capture the full output
     * @return future with either exit code (string) or the full output
     */
    public static CompletableFuture<String> runShell(List<String> commands, Consumer<String> onLine, boolean captureAll) {
        Objects.requireNonNull(commands, "commands");
        if (!captureAll) {
            // Without capture, the exit code is turned into text, such as "0" or "2".
            return runShell(commands, onLine)
                    .thenApply(String::valueOf);
        }
        CompletableFuture<String> fut = new CompletableFuture<>();
        // Capture mode runs every command whatever its exit code. Outputs are joined with one
        // extra newline between commands, on top of the '\n' already ending each line.
        new Thread(() -> {
            StringBuilder all = new StringBuilder(4096);
            try {
                boolean first = true;
                for (String cmd : commands) {
                    String out = execOnceCapture(cmd, onLine);
                    if (!first) {
                        all.append('\n');
                    }
                    all.append(out);
                    first = false;
                }
                fut.complete(all.toString());
            } catch (Exception ex) {
                fut.completeExceptionally(ex);
            }
        }, "proc-runner-capture").start();
        return fut;
    }

    /**
     * Convenience helper to run a single shell command and return its full output.
     */
    public static CompletableFuture<String> runShellCapture(String command) {
        // Passing null for onLine means lines are collected but not streamed.
        return runShell(List.of(command), null, true);
    }

    /**
     * Convenience helper to run shell commands and return the full output.
     */
    public static CompletableFuture<String> runShellCapture(List<String> commands) {
        return runShell(commands, null, true);
    }

    /**
     * Run a command directly without invoking shell syntax and capture merged stdout/stderr.
     */
    public static CompletableFuture<String> runCommandCapture(List<String> command) {
        Objects.requireNonNull(command, "command");
        CompletableFuture<String> fut = new CompletableFuture<>();
        new Thread(() -> {
            try {
                // The merged output is returned even on a non-zero exit; the exit code only goes
                // to the log.
                String output = execDirectCapture(command, null);
                fut.complete(output);
            } catch (Exception ex) {
                fut.completeExceptionally(ex);
            }
        }, "proc-runner-direct-capture").start();
        return fut;
    }

    /**
     * Run a command directly without invoking shell syntax, streaming lines to onLine.
     */
    public static CompletableFuture<Integer> runCommand(List<String> command, Consumer<String> onLine) {
        Objects.requireNonNull(command, "command");
        CompletableFuture<Integer> fut = new CompletableFuture<>();
        new Thread(() -> {
            try {
                // The future carries the exit code, and an exception while starting or reading
                // completes it exceptionally.
                int exit = execDirectStreaming(command, onLine);
                fut.complete(exit);
            } catch (Exception ex) {
                fut.completeExceptionally(ex);
            }
        }, "proc-runner-direct-stream").start();
        return fut;
    }

    /**
     * Return whether the given executable name resolves on the effective PATH.
     *
     * @param command executable name (e.g. "docker", "kind", "kubectl")
     * @return true when a matching executable file exists on the effective PATH
     */
    public static boolean isCommandAvailable(String command) {
        if (command == null || command.isBlank()) {
            return false;
        }
        // Uses the same augmented PATH that started processes get, so tools in the added
        // directories count as available.
        String pathValue = effectivePath(System.getenv(pathVariableName()));
        if (pathValue.isBlank()) {
            return false;
        }
        String[] extensions = executableExtensions();
        // Every directory is tried with every extension. On Windows with PATHEXT ".EXE;.CMD",
        // "kubectl" checks kubectl.EXE and then kubectl.CMD; elsewhere only "kubectl" itself is
        // checked.
        for (String directory : pathValue.split(File.pathSeparator)) {
            if (directory == null || directory.isBlank()) {
                continue;
            }
            Path dir = Path.of(directory);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            for (String extension : extensions) {
                Path candidate = dir.resolve(command + extension);
                if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads to end of stream before waitFor; with stderr merged, draining this one stream keeps
     * the child from blocking on a full pipe. readLine strips line ends, and the buffer is kept
     * only for the failure log.
     */
    private static int execOnceStreaming(String command, Consumer<String> onLine) throws Exception {
        Process p = startShell(command);
        StringBuilder output = new StringBuilder(1024);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                output.append(line).append('\n');
                if (onLine != null) {
                    onLine.accept(line);
                }
            }
        }
        int exit = p.waitFor();
        if (exit != 0) {
            LoggerUtil.warn("[Command] Failed " + summarizeCommand(command) + " (exit " + exit + "): " + summarizeFailure(output.toString()));
        }
        return exit;
    }

    /**
     * Same as the streaming form, except the collected text is returned regardless of the exit
     * code.
     */
    private static String execOnceCapture(String command, Consumer<String> onLine) throws Exception {
        Process p = startShell(command);
        StringBuilder sb = new StringBuilder(2048);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (onLine != null) {
                    onLine.accept(line);
                }
                sb.append(line).append('\n');
            }
        }
        int exit = p.waitFor();
        if (exit != 0) {
            LoggerUtil.warn("[Command] Failed " + summarizeCommand(command) + " (exit " + exit + "): " + summarizeFailure(sb.toString()));
        }
        return sb.toString();
    }

    private static int execDirectStreaming(List<String> command, Consumer<String> onLine) throws Exception {
        Process p = startProcess(command);
        StringBuilder output = new StringBuilder(1024);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                output.append(line).append('\n');
                if (onLine != null) {
                    onLine.accept(line);
                }
            }
        }
        int exit = p.waitFor();
        if (exit != 0) {
            // The argument list is joined with spaces only for the log message; the process itself
            // got separate arguments.
            LoggerUtil.warn("[Command] Failed " + summarizeCommand(String.join(" ", command)) + " (exit " + exit + "): " + summarizeFailure(output.toString()));
        }
        return exit;
    }

    private static String execDirectCapture(List<String> command, Consumer<String> onLine) throws Exception {
        Process p = startProcess(command);
        StringBuilder sb = new StringBuilder(2048);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (onLine != null) {
                    onLine.accept(line);
                }
                sb.append(line).append('\n');
            }
        }
        int exit = p.waitFor();
        if (exit != 0) {
            // Returns the output even when the exit is non-zero, as runCommandCapture relies on.
            LoggerUtil.warn("[Command] Failed " + summarizeCommand(String.join(" ", command)) + " (exit " + exit + "): " + summarizeFailure(sb.toString()));
        }
        return sb.toString();
    }

    /**
     * No shell is involved, so each list element reaches the program as one argument, without
     * expansion or quoting.
     */
    private static Process startProcess(List<String> command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        configureProcessBuilder(pb);
        return pb.start();
    }

    private static Process startShell(String command) throws Exception {
        String[] shell = pickShell();
        // The whole command string becomes one argument after "-lc" or "/c", so pipes, variables
        // and multi-line scripts are read by the shell.
        ProcessBuilder pb = new ProcessBuilder(shell[0], shell[1], command);
        pb.redirectErrorStream(true);
        configureProcessBuilder(pb);
        return pb.start();
    }

    /**
     * Prepend common tool install locations to the PATH of the given ProcessBuilder.
     */
    public static void configureProcessBuilder(ProcessBuilder pb) {
        // Public so that code building its own ProcessBuilder gets the same PATH. A missing PATH
        // starts from "", which leaves only the added directories.
        if (pb == null) {
            return;
        }
        String pathKey = pathVariableName();
        String currentPath = pb.environment().getOrDefault(pathKey, "");
        String augmentedPath = effectivePath(currentPath);
        pb.environment().put(pathKey, augmentedPath);
    }

    /**
     * Preferred entries come first, then existing ones, with duplicates dropped and order kept.
     * For current "/usr/bin:/usr/local/bin" and preferred ["/home/x/.jalvezo-studio/bin",
     * "/usr/local/bin"], the result is "/home/x/.jalvezo-studio/bin:/usr/local/bin:/usr/bin".
     */
    private static String prependMissingEntries(String currentPath, List<String> preferredEntries) {
        String normalizedCurrent = currentPath == null ? "" : currentPath;
        List<String> existing = normalizedCurrent.isBlank()
                ? new ArrayList<>()
                : new ArrayList<>(List.of(normalizedCurrent.split(Pattern.quote(File.pathSeparator))));
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        for (String entry : preferredEntries) {
            if (entry != null && !entry.isBlank()) {
                merged.add(entry);
            }
        }
        existing.stream()
                .filter(entry -> entry != null && !entry.isBlank())
                .forEach(merged::add);
        return String.join(File.pathSeparator, merged);
    }

    /**
     * The per-user .jalvezo-studio/bin directory always goes first when a home directory is known.
     * The OS is chosen by substring of os.name, and an unmatched OS gets only that directory.
     */
    private static String effectivePath(String currentPath) {
        String home = System.getProperty("user.home", "");
        List<String> extra = new ArrayList<>();
        if (home != null && !home.isBlank()) {
            extra.add(Path.of(home, ".jalvezo-studio", "bin").toString());
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("mac")) {
            extra.addAll(List.of(
                    "/opt/homebrew/bin",
                    "/usr/local/bin",
                    "/opt/local/bin"
            ));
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
        // Picks "PATH" when the environment has that key; otherwise uses "Path".
        return System.getenv().containsKey("PATH") ? "PATH" : "Path";
    }

    /**
     * Non-Windows returns one empty extension, so the name is tried as given. PATHEXT ".COM;EXE;
     * ;.BAT" gives [".COM", ".EXE", ".BAT"]: blanks are dropped and a missing dot is added.
     */
    private static String[] executableExtensions() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("win")) {
            return new String[]{""};
        }
        String pathExt = System.getenv("PATHEXT");
        if (pathExt == null || pathExt.isBlank()) {
            return new String[]{".exe", ".cmd", ".bat", ".com"};
        }
        return Arrays.stream(pathExt.split(";"))
                .map(String::trim)
                .filter(ext -> !ext.isBlank())
                .map(ext -> ext.startsWith(".") ? ext : "." + ext)
                .toArray(String[]::new);
    }

    /**
     * "-lc" runs bash or sh as a login shell, so profile files are read before the command;
     * Windows uses cmd.exe "/c".
     */
    private static String[] pickShell() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return new String[]{"cmd.exe", "/c"};
        }
        if (new File("/bin/bash").exists()) {
            return new String[]{"/bin/bash", "-lc"};
        }
        return new String[]{"/bin/sh", "-lc"};
    }

    /**
     * Collapses all whitespace, newlines included, so a multi-line script logs as one line;
     * anything over 140 characters keeps 137 plus "..." to total 140.
     */
    private static String summarizeCommand(String command) {
        String normalized = command == null ? "" : command.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= 140) {
            return normalized;
        }
        return normalized.substring(0, 137) + "...";
    }

    /**
     * Reports the first non-blank output line, cut to 217 characters plus "..." when it is longer
     * than 220; an empty or all-blank output reports "no output".
     */
    private static String summarizeFailure(String output) {
        if (output == null || output.isBlank()) {
            return "no output";
        }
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
