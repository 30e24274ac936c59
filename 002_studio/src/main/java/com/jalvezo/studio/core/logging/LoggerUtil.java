/*
 * Static logger that stamps each message with the time and level, masks credential-like values and
 * email addresses, then prints it to standard output and adds it to an in-memory buffer capped at
 * 500 lines. Once init has opened the startup log file, each line is also appended there. Before
 * that, or after a failed init, lines reach only the console and the buffer. DEBUG lines, and INFO
 * lines starting with certain bracketed tags, are dropped unless debug logging is enabled by a
 * system property or environment variable. init rotates the file when it has reached 2 MiB.
 */
package com.jalvezo.studio.core.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class LoggerUtil {

    private static PrintWriter writer;
    /**
     * Set only after the writer is open and the first line is written, so a failed init leaves it
     * false and a later call tries again.
     */
    private static boolean initialized = false;
    private static final SimpleDateFormat TS = new SimpleDateFormat("HH:mm:ss");
    /**
     * The list synchronizes single calls only, so joining and trimming also lock on it to act as
     * one step.
     */
    private static final List<String> buffer = Collections.synchronizedList(new ArrayList<>());
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes.
     */
    private static final long MAX_LOG_BYTES = 2L * 1024L * 1024L;
    private static final int MAX_ROTATED_FILES = 4;
    private static final Pattern EMAIL_PATTERN = Pattern.compile("\\b[\\w._%+-]+@[\\w.-]+\\.[A-Za-z]{2,}\\b");
    /**
     * Group 1 keeps the label and group 2 takes the value, including an optional Bearer or Basic
     * scheme, up to whitespace, a comma or a semicolon, so "token=abc123" becomes "token=
     * ***redacted***".
     */
    private static final Pattern TOKEN_PATTERN =
            Pattern.compile("(?i)(authorization:|x-ikube-admin-token:|token=|password=|secret=)\\s*((?:bearer\\s+|basic\\s+)?[^\\s,;]+)");
    private static Path logDirPath;
    private static Path logFilePath;
    /**
     * Read once when the class loads, so changing the property or variable later has no effect.
     */
    private static final boolean DEBUG_ENABLED = resolveDebugEnabled();

    public static void init(String appName) {
        if (initialized) return;
        try {
            File dir = new File(System.getProperty("user.home"), ".jalvezo-studio/logs");
            if (!dir.exists()) dir.mkdirs();
            logDirPath = dir.toPath();
            // For example, init("studio") writes to studio_startup.log in the shared logs
            // directory.
            logFilePath = logDirPath.resolve(appName + "_startup.log");
            // Rotation runs before the append writer opens, so an oversized file is moved aside
            // rather than appended to.
            rotateIfNeeded(logFilePath);
            // Append mode keeps earlier runs, and autoflush pushes each println to disk at once.
            writer = new PrintWriter(new FileWriter(logFilePath.toFile(), true), true);
            info("Logger initialized at: " + logFilePath.toAbsolutePath());
            initialized = true;
        } catch (IOException e) {
            System.err.println("[LoggerUtil] Failed to initialize: " + e.getMessage());
        }
    }

    public static void info(String msg) { log("INFO", msg, null); }
    public static void debug(String msg) { log("DEBUG", msg, null); }
    public static void warn(String msg) { log("WARN", msg, null); }
    public static void error(String msg, Throwable t) { log("ERROR", msg, t); }

    private static void log(String level, String msg, Throwable t) {
        if ("DEBUG".equals(level) && !DEBUG_ENABLED) {
            return;
        }
        // Demoted INFO lines are suppressed, not relabelled; with debug on they still print as
        // INFO.
        if ("INFO".equals(level) && shouldDemoteToDebug(msg) && !DEBUG_ENABLED) {
            return;
        }
        String ts;
        // SimpleDateFormat keeps mutable state, so concurrent callers share it only under this
        // lock.
        synchronized (TS) {
            ts = TS.format(new Date());
        }
        // Only the message is sanitized; a null message becomes an empty string.
        String line = String.format("[%s][%s] %s", ts, level, sanitize(msg));
        System.out.println(line);
        buffer.add(line);
        trimBuffer();
        if (writer != null) writer.println(line);
        if (t != null && writer != null) t.printStackTrace(writer);
    }

    public static String getBufferedLogs() {
        synchronized (buffer) {
            return String.join("\n", buffer);
        }
    }

    public static Path getLogDirectory() {
        return logDirPath;
    }

    /**
     * Null or blank values come back unchanged, values of up to 8 characters become "***", and
     * longer ones keep their first and last three, so "abcdef123456" becomes "abc***456".
     */
    public static String redactValue(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        if (value.length() <= 8) {
            return "***";
        }
        return value.substring(0, 3) + "***" + value.substring(value.length() - 3);
    }

    private static void trimBuffer() {
        synchronized (buffer) {
            int excess = buffer.size() - 500;
            if (excess > 0) {
                // Clearing the sublist removes the oldest lines, so the newest 500 remain; a 501st
                // add removes one line.
                buffer.subList(0, excess).clear();
            }
        }
    }

    private static String sanitize(String message) {
        if (message == null) {
            return "";
        }
        // Token labels are masked before emails are masked.
        String sanitized = TOKEN_PATTERN.matcher(message).replaceAll("$1 ***redacted***");
        return EMAIL_PATTERN.matcher(sanitized).replaceAll(match -> redactEmail(match.group()));
    }

    /**
     * Keeps two characters of the local part plus the unchanged "@" and domain, so "abcd" before
     * the "@" becomes "ab***". A local part of one character becomes "***" followed by the "@" and
     * domain.
     */
    private static String redactEmail(String email) {
        int atIndex = email.indexOf('@');
        if (atIndex <= 1) {
            return "***" + email.substring(Math.max(atIndex, 0));
        }
        return email.substring(0, 2) + "***" + email.substring(atIndex);
    }

    /**
     * A non-blank property wins even when it is "false". parseBoolean is true only for "true",
     * ignoring case.
     */
    private static boolean resolveDebugEnabled() {
        String property = System.getProperty("jalvezo.debug.logs");
        if (property != null && !property.isBlank()) {
            return Boolean.parseBoolean(property);
        }
        String envValue = System.getenv("JALVEZO_DEBUG_LOGS");
        return envValue != null && Boolean.parseBoolean(envValue);
    }

    private static boolean shouldDemoteToDebug(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        // Leading spaces are trimmed so indented messages still match the tag prefixes.
        String normalized = message.trim();
        if (normalized.startsWith("[Resource]")) {
            return true;
        }
        if (normalized.startsWith("[Check]")) {
            return true;
        }
        if (normalized.startsWith("[Diagnostics]")) {
            return true;
        }
        if (normalized.startsWith("[Fix]")) {
            return true;
        }
        if (normalized.startsWith("[Helm]")) {
            return true;
        }
        if (normalized.startsWith("[ClusterCreate]")) {
            // Cluster-creation progress is demoted, except the start and completion messages.
            return !normalized.contains("Starting create flow") && !normalized.contains("Create flow completed");
        }
        return false;
    }

    private static void rotateIfNeeded(Path file) throws IOException {
        if (Files.notExists(file) || Files.size(file) < MAX_LOG_BYTES) {
            return;
        }

        // Moves .3 to .4, then .2 to .3, then .1 to .2. Going from the highest index down moves
        // each copy before it could be overwritten, and an existing .4 is replaced and lost.
        for (int index = MAX_ROTATED_FILES - 1; index >= 1; index--) {
            Path source = file.resolveSibling(file.getFileName() + "." + index);
            Path target = file.resolveSibling(file.getFileName() + "." + (index + 1));
            if (Files.exists(source)) {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.move(file, file.resolveSibling(file.getFileName() + ".1"), StandardCopyOption.REPLACE_EXISTING);
    }
}
