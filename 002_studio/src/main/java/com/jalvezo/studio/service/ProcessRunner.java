/*
 * Runs shell command strings or direct argument lists as child processes, each on its own
 * background thread, and reports through a CompletableFuture. The result is the exit code or the
 * captured text. Public entry points start a thread and call one of four exec helpers. Each helper
 * starts the process through startShell or startProcess, which merge stderr into stdout and
 * rewrite PATH via configureProcessBuilder. The helper then reads the merged stream line by line,
 * and on a non-zero exit it logs a one-line summary built by summarizeCommand and
 * summarizeFailure. isCommandAvailable applies the same PATH rewriting to decide whether a command
 * name resolves to an executable file.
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
 * Utility that runs scripts in a shell or commands directly, with live streaming callbacks
 * and optional full-output capture. It adds common binary directories to PATH so commands resolve.
 */
public final class ProcessRunner {

    private ProcessRunner() {}


    /**
     * Runs the commands one after another and completes with the exit code of the last one run. It
     * stops at the first non-zero code, so for codes 0, 2, 0 it completes with 2 and never starts
     * the third command. An empty list completes with 0. lineConsumer is called on the worker
     * thread, not the caller's thread. Any exception from starting or reading a process fails the
     * future instead.
     */
    public static CompletableFuture<Integer> runShell(List<String> cmds,
                                                      Consumer<String> lineConsumer) {
        Objects.requireNonNull(cmds, "commands");
        CompletableFuture<Integer> fut = new CompletableFuture<>();

        new Thread(() -> {
            int last = 0;
            try {
                for (String c : cmds) {
                    last = execOnceStreaming(c, lineConsumer);
                    if (last != 0) break;
                }
                fut.complete(last);
            } catch (Exception ex) {
                fut.completeExceptionally(ex);
            }
        }, "proc-runner-stream").start();

        return fut;
    }


    /**
     * With collectOutput false this only delegates and turns the exit code into text, such as "0".
     * With it true every command runs regardless of exit code, since failures are only logged. The
     * outputs are joined with an extra newline. Each output already ends in '\n', so outputs "a\n"
     * and "b\n" give "a\n\nb\n".
     */
    public static CompletableFuture<String> runShell(List<String> cmds,
                                                     Consumer<String> lineConsumer,
                                                     boolean collectOutput) {
        Objects.requireNonNull(cmds, "commands");

        if (!collectOutput) {
            return runShell(cmds, lineConsumer).thenApply(String::valueOf);
        }

        CompletableFuture<String> fut = new CompletableFuture<>();

        new Thread(() -> {
            StringBuilder all = new StringBuilder(4 * 1024);
            try {
                boolean first = true;
                for (String c : cmds) {
                    String out = execOnceCapture(c, lineConsumer);
                    if (!first) all.append('\n');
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
     * List.of rejects a null element, so a null cmd throws here on the caller's thread rather than
     * failing the future.
     */
    public static CompletableFuture<String> runShellCapture(String cmd) {
        return runShell(List.of(cmd), null, true);
    }


    public static CompletableFuture<String> runShellCapture(List<String> cmds) {
        return runShell(cmds, null, true);
    }


    /**
     * Runs the argument list directly without a shell, so quoting, pipes and globbing are not
     * interpreted. It completes with the merged output even when the exit code is non-zero.
     */
    public static CompletableFuture<String> runCommandCapture(List<String> cmdParts) {
        Objects.requireNonNull(cmdParts, "command");
        CompletableFuture<String> fut = new CompletableFuture<>();
        new Thread(() -> {
            try {
                String out = execDirectCapture(cmdParts, null);
                fut.complete(out);
            } catch (Exception ex) {
                fut.completeExceptionally(ex);
            }
        }, "proc-runner-direct-capture").start();
        return fut;
    }


    public static CompletableFuture<Integer> runCommand(List<String> cmdParts,
                                                        Consumer<String> lineConsumer) {
        Objects.requireNonNull(cmdParts, "command");
        CompletableFuture<Integer> fut = new CompletableFuture<>();
        new Thread(() -> {
            try {
                int code = execDirectStreaming(cmdParts, lineConsumer);
                fut.complete(code);
            } catch (Exception ex) {
                fut.completeExceptionally(ex);
            }
        }, "proc-runner-direct-stream").start();
        return fut;
    }

    /**
     * Walks the same PATH the child processes get, adding the per-OS extra directories, and tries
     * each directory with each suffix from executableExtensions. The bare name is tried only when
     * that list holds the empty suffix, which happens off Windows. Missing or non-directory
     * entries are skipped, and a blank name or empty PATH gives false.
     */
    public static boolean isCommandAvailable(String command) {
        if (command == null || command.isBlank()) return false;
        String pathValue = effectivePath(System.getenv(pathVariableName()));
        if (pathValue.isBlank()) return false;
        String[] extensions = executableExtensions();
        for (String dir : pathValue.split(File.pathSeparator)) {
            if (dir == null || dir.isBlank()) continue;
            Path base = Path.of(dir);
            if (!Files.isDirectory(base)) continue;
            for (String ext : extensions) {
                Path candidate = base.resolve(command + ext);
                if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) return true;
            }
        }
        return false;
    }

    // ------------------------------ internals --------------------------------

    private static int execOnceStreaming(String cmd, Consumer<String> lineConsumer) throws Exception {
        Process p = startShell(cmd);

        StringBuilder buffer = new StringBuilder(1024);
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Reading the merged stream to the end before waitFor keeps the child from stalling on
            // a full pipe buffer. It also means the consumer sees every line before the exit code
            // is known.
            while ((line = br.readLine()) != null) {
                buffer.append(line).append('\n');
                if (lineConsumer != null) lineConsumer.accept(line);
            }
        }

        int code = p.waitFor();
        if (code != 0) {
            LoggerUtil.warn("[Command] Failed " + summarizeCommand(cmd) + " (exit " + code + "): " + summarizeFailure(buffer.toString()));
        }
        return code;
    }

    /**
     * Returns the output even on failure; the exit code is used only for the warning.
     */
    private static String execOnceCapture(String cmd, Consumer<String> lineConsumer) throws Exception {
        Process p = startShell(cmd);

        StringBuilder all = new StringBuilder(2 * 1024);
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (lineConsumer != null) lineConsumer.accept(line);
                all.append(line).append('\n');
            }
        }

        int code = p.waitFor();
        if (code != 0) {
            LoggerUtil.warn("[Command] Failed " + summarizeCommand(cmd) + " (exit " + code + "): " + summarizeFailure(all.toString()));
        }
        return all.toString();
    }

    private static int execDirectStreaming(List<String> parts, Consumer<String> lineConsumer) throws Exception {
        Process p = startProcess(parts);

        StringBuilder buffer = new StringBuilder(1024);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                buffer.append(line).append('\n');
                if (lineConsumer != null) lineConsumer.accept(line);
            }
        }

        int code = p.waitFor();
        if (code != 0) {
            LoggerUtil.warn("[Command] Failed " + summarizeCommand(String.join(" ", parts)) + " (exit " + code + "): " + summarizeFailure(buffer.toString()));
        }
        return code;
    }

    private static String execDirectCapture(List<String> parts, Consumer<String> lineConsumer) throws Exception {
        Process p = startProcess(parts);

        StringBuilder all = new StringBuilder(2 * 1024);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (lineConsumer != null) lineConsumer.accept(line);
                all.append(line).append('\n');
            }
        }

        int code = p.waitFor();
        if (code != 0) {
            LoggerUtil.warn("[Command] Failed " + summarizeCommand(String.join(" ", parts)) + " (exit " + code + "): " + summarizeFailure(all.toString()));
        }
        return all.toString();
    }

    private static Process startProcess(List<String> parts) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(parts);
        // Merging stderr into stdout lets a single reader drain both streams and keeps error lines
        // in the captured text and failure summary.
        pb.redirectErrorStream(true);
        configureProcessBuilder(pb);
        return pb.start();
    }

    private static Process startShell(String cmd) throws Exception {
        String[] shell = pickShell();
        // The whole command string is one argument after the shell flag, so the shell itself
        // parses operators, quoting and variables in it.
        ProcessBuilder pb = new ProcessBuilder(shell[0], shell[1], cmd);
        pb.redirectErrorStream(true);
        configureProcessBuilder(pb);
        return pb.start();
    }

    /**
     * Rewrites PATH inside the builder's own environment copy, so other builders and the JVM's
     * environment are unchanged. It is public so callers can prepare their own ProcessBuilder the
     * same way, and a null builder is ignored.
     */
    public static void configureProcessBuilder(ProcessBuilder processBuilder) {
        if (processBuilder == null) return;
        String pathName = pathVariableName();
        String effectivePath = effectivePath(processBuilder.environment().getOrDefault(pathName, ""));
        processBuilder.environment().put(pathName, effectivePath);
    }

    /**
     * The additions go first and the existing entries after them. LinkedHashSet keeps only the
     * first occurrence, and blank entries are dropped. On macOS, "/usr/bin:/usr/local/bin" becomes
     * "/opt/homebrew/bin:/usr/local/bin:/opt/local/bin:/usr/bin", so an existing /usr/local/bin
     * moves ahead of /usr/bin.
     */
    private static String prependMissingEntries(String existingPath, List<String> entries) {
        String safeExisting = existingPath == null ? "" : existingPath;
        // Pattern.quote makes the separator match literally, because String.split takes a regular
        // expression.
        List<String> current = safeExisting.isBlank() ? new ArrayList<>() : new ArrayList<>(List.of(safeExisting.split(Pattern.quote(File.pathSeparator))));
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        for (String entry : entries) {
            if (entry != null && !entry.isBlank()) ordered.add(entry);
        }
        current.stream().filter(value -> value != null && !value.isBlank()).forEach(ordered::add);
        return String.join(File.pathSeparator, ordered);
    }

    private static String effectivePath(String current) {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("mac")) {
            return prependMissingEntries(current, List.of("/opt/homebrew/bin", "/usr/local/bin", "/opt/local/bin"));
        }
        if (os.contains("linux")) {
            String home = System.getProperty("user.home", "");
            List<String> additions = new ArrayList<>();
            // ~/.local/bin is added only when user.home is known and non-blank, and it ends up
            // first in the search order.
            if (home != null && !home.isBlank()) additions.add(Path.of(home, ".local", "bin").toString());
            additions.add("/usr/local/bin");
            additions.add("/snap/bin");
            return prependMissingEntries(current, additions);
        }
        // On any other OS, Windows included, PATH is passed through unchanged apart from null
        // becoming "".
        return current == null ? "" : current;
    }

    private static String pathVariableName() {
        // Uses "PATH" whenever the JVM environment has that exact key, otherwise the mixed-case
        // spelling.
        return System.getenv().containsKey("PATH") ? "PATH" : "Path";
    }

    private static String[] executableExtensions() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("win")) return new String[]{""};
        String pathExt = System.getenv("PATHEXT");
        // The defaults are used only when PATHEXT is unset or blank. Otherwise each ';'-separated
        // entry is trimmed and given a leading dot if it lacks one, so "EXE; .BAT" yields ".EXE"
        // and ".BAT".
        if (pathExt == null || pathExt.isBlank()) return new String[]{".exe", ".cmd", ".bat", ".com"};
        return Arrays.stream(pathExt.split(";"))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .map(value -> value.startsWith(".") ? value : "." + value)
                .toArray(String[]::new);
    }

    /** cmd.exe on Windows; otherwise prefer bash, fall back to sh, both as a login shell. */
    private static String[] pickShell() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return new String[]{"cmd.exe", "/c"};
        }
        if (new File("/bin/bash").exists()) return new String[]{"/bin/bash", "-lc"};
        return new String[]{"/bin/sh", "-lc"};
    }

    private static String summarizeCommand(String command) {
        String normalized = command == null ? "" : command.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= 140) {
            return normalized;
        }
        // Keeps 137 characters plus "..." so the result is exactly the 140-character limit.
        return normalized.substring(0, 137) + "...";
    }

    /**
     * Takes the first non-blank line of the output as the reason, since stderr text is merged in.
     * It is cut to 217 characters plus "..." for a 220-character maximum, and "no output" is
     * returned when every line is blank.
     */
    private static String summarizeFailure(String output) {
        if (output == null || output.isBlank()) {
            return "no output";
        }
        String[] lines = output.split("\\R");
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                return trimmed.length() <= 220 ? trimmed : trimmed.substring(0, 217) + "...";
            }
        }
        return "no output";
    }
}
