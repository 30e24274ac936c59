/*
 * Sends log lines to standard output, to an in-memory list of the most recent 500 lines, and to an
 * appending file that rotates once it reaches 2 MiB. init must run first to open the file; until
 * it succeeds, lines still reach the console and the buffer but not the disk. Every message is
 * sanitized (tokens and emails masked), then checked for rapid repeats, all under WRITE_LOCK,
 * which also guards the writer, the byte estimate and the rotation. INFO lines with certain
 * bracket prefixes are dropped unless debug logging is enabled.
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

/**
 * Lightweight centralized logging utility.
 * <p>
 * Writes both to standard output and a persistent log file under
 * {@code ~/.jalvezo-studio/logs/<name>_startup.log}.
 */
public class LoggerUtil {

    /**
     * Rotation threshold of 2,097,152 bytes, checked both against the running estimate and against
     * the real file size.
     */
    private static final long MAX_LOG_BYTES = 2L * 1024L * 1024L;
    /**
     * Highest rotated suffix: at most name.1 through name.4 are kept, and each rotation overwrites
     * the previous .4 with .3.
     */
    private static final int MAX_ROTATED_FILES = 4;
    private static final SimpleDateFormat TS = new SimpleDateFormat("HH:mm:ss");
    /**
     * Shared with UI readers through getBufferedLogs; trimBuffer caps it at 500 lines, dropping
     * the oldest first.
     */
    private static final List<String> buffer = Collections.synchronizedList(new ArrayList<>());
    private static final Pattern EMAIL_PATTERN = Pattern.compile("\\b[\\w._%+-]+@[\\w.-]+\\.[A-Za-z]{2,}\\b");
    private static final Pattern TOKEN_PATTERN = Pattern.compile("(?i)(authorization:|x-ikube-admin-token:|token=|password=|secret=)\\s*((?:bearer\\s+|basic\\s+)?[^\\s,;]+)");
    private static PrintWriter writer;
    private static boolean initialized = false;
    private static Path logDirPath;
    private static Path logFilePath;
    /**
     * Resolved once when the class loads, so changing the property or variable later has no
     * effect.
     */
    private static final boolean DEBUG_ENABLED = resolveDebugEnabled();
    private static final Object WRITE_LOCK = new Object();
    /**
     * Counts characters plus a flat allowance per stack trace, not encoded bytes, so it only
     * decides when to check the real file size.
     */
    private static long approxBytesWritten = 0L;
    /**
     * Duplicate-suppression state, read and written only while holding WRITE_LOCK.
     */
    private static String lastLogSignature = "";
    private static long lastLogAtMs = 0L;
    private static int consecutiveDuplicates = 0;
    private static int suppressedDuplicates = 0;

    /**
     * Initializes the logger; the log file is named {@code <name>_startup.log}.
     * Example: LoggerUtil.init("kind_app");
     */
    public static void init(String name) {
        // A successful init makes later calls no-ops; after a failure the flag stays false, so a
        // later call retries.
        if (initialized) return;
        try {
            File logDir = new File(System.getProperty("user.home"), ".jalvezo-studio/logs");
            if (!logDir.exists()) logDir.mkdirs();
            logDirPath = logDir.toPath();
            logFilePath = logDirPath.resolve(name + "_startup.log");
            // Rotating before opening means a file left at or above the limit by an earlier run is
            // moved aside and a fresh one is started.
            rotateIfNeeded(logFilePath);
            approxBytesWritten = Files.exists(logFilePath) ? Files.size(logFilePath) : 0L;
            // Append mode keeps earlier lines, and autoflush pushes each println to disk.
            writer = new PrintWriter(new FileWriter(logFilePath.toFile(), true), true);

            // log checks only writer, not initialized, so this line already reaches the file.
            info("Logger initialized at: " + logFilePath.toAbsolutePath());
            initialized = true;
        } catch (IOException e) {
            System.err.println("[LoggerUtil] Failed to initialize: " + e.getMessage());
        }
    }

    public static void info(String msg) {
        log("INFO", msg, null);
    }

    public static void debug(String msg) {
        log("DEBUG", msg, null);
    }

    public static void warn(String msg) {
        log("WARN", msg, null);
    }

    public static void error(String msg, Throwable t) {
        log("ERROR", msg, t);
    }

    private static void log(String level, String msg, Throwable t) {
        if ("DEBUG".equals(level) && !DEBUG_ENABLED) {
            return;
        }
        // Noisy INFO messages matched by shouldDemoteToDebug are treated like DEBUG and dropped
        // unless debug is on.
        if ("INFO".equals(level) && shouldDemoteToDebug(msg) && !DEBUG_ENABLED) {
            return;
        }

        // Sanitizing first means the duplicate signature compares redacted text; a null message
        // becomes an empty line.
        String sanitizedMsg = sanitize(msg);
        String signature = level + "|" + sanitizedMsg + "|" + (t != null ? t.getClass().getName() : "");
        long now = System.currentTimeMillis();

        synchronized (WRITE_LOCK) {
            // lastLogAtMs moves only when a line is written. Example: one message sent five times
            // within 3 s gives counts 1, 2 and 3, which are written; counts 4 and 5 are dropped
            // and suppressedDuplicates becomes 2.
            if (signature.equals(lastLogSignature) && (now - lastLogAtMs) < 3000L) {
                consecutiveDuplicates++;
                if (consecutiveDuplicates > 3) {
                    suppressedDuplicates++;
                    return;
                }
            } else {
                // The suppressed count is reported only when a different message, or the same one
                // after 3 s, arrives; until then it is not written anywhere.
                if (suppressedDuplicates > 0) {
                    String summary = String.format("[%s][WARN] Suppressed %d repeated log entries.",
                            TS.format(new Date()), suppressedDuplicates);
                    writeLineLocked(summary, null);
                    suppressedDuplicates = 0;
                }
                lastLogSignature = signature;
                consecutiveDuplicates = 1;
            }

            lastLogAtMs = now;
            String line = String.format("[%s][%s] %s", TS.format(new Date()), level, sanitizedMsg);
            writeLineLocked(line, t);
        }
    }

    /**
     * Caller must hold WRITE_LOCK. The console and the buffer always get the line; the file gets
     * it only once init has set writer.
     */
    private static void writeLineLocked(String line, Throwable t) {
        System.out.println(line);
        buffer.add(line);
        trimBuffer();
        if (writer == null) return;
        rotateAtRuntimeIfNeeded();
        writer.println(line);
        // Plus one for the newline; a stack trace is counted as a flat 1024 rather than measured.
        approxBytesWritten += line.length() + 1L;
        if (t != null) {
            t.printStackTrace(writer);
            approxBytesWritten += 1024L;
        }
    }

    private static void rotateAtRuntimeIfNeeded() {
        // The estimate acts as a cheap guard so the file system is queried only near the limit.
        if (logFilePath == null || approxBytesWritten < MAX_LOG_BYTES) return;
        try {
            long actualSize = Files.exists(logFilePath) ? Files.size(logFilePath) : approxBytesWritten;
            if (actualSize < MAX_LOG_BYTES) {
                // The estimate ran ahead of the real size, so it is reset to the true value and
                // checked again later.
                approxBytesWritten = actualSize;
                return;
            }
            // The file must be closed before rotateIfNeeded moves it.
            writer.flush();
            writer.close();
            try {
                rotateIfNeeded(logFilePath);
            } finally {
                writer = new PrintWriter(new FileWriter(logFilePath.toFile(), true), true);
                approxBytesWritten = 0L;
            }
        } catch (IOException e) {
            // Keep logger best-effort and resilient.
            System.err.println("[LoggerUtil] Failed to rotate log: " + e.getMessage());
        }
    }

    /**
     * Returns all buffered log lines for UI display.
     */
    public static String getBufferedLogs() {
        // Iteration in String.join needs the list's own lock, because the synchronized wrapper
        // does not lock iteration.
        synchronized (buffer) {
            return String.join("\n", buffer);
        }
    }

    /**
     * Returns the directory where log files are kept.
     */
    public static Path getLogDirectory() {
        // Null until init has run.
        return logDirPath;
    }

    /**
     * Example: "abcdefghij" (10 chars) becomes "abc***hij"; values of 8 or fewer chars become
     * "***"; null or blank values are returned unchanged.
     */
    public static String redactValue(String value) {
        if (value == null || value.isBlank()) return value;
        if (value.length() <= 8) return "***";
        return value.substring(0, 3) + "***" + value.substring(value.length() - 3);
    }

    private static void trimBuffer() {
        synchronized (buffer) {
            int overflow = buffer.size() - 500;
            if (overflow > 0) {
                buffer.subList(0, overflow).clear();
            }
        }
    }

    private static String sanitize(String msg) {
        if (msg == null) return "";
        // Group 1 keeps the key and the value is replaced. For example, "password=hunter2" becomes
        // "password= ***redacted***", and a Bearer or Basic prefix is redacted along with its
        // credential.
        String sanitized = TOKEN_PATTERN.matcher(msg).replaceAll("$1 ***redacted***");
        sanitized = EMAIL_PATTERN.matcher(sanitized).replaceAll(match -> redactEmail(match.group()));
        return sanitized;
    }

    private static String redactEmail(String email) {
        int at = email.indexOf('@');
        if (at <= 1) return "***" + email.substring(Math.max(at, 0));
        return email.substring(0, 2) + "***" + email.substring(at);
    }

    private static boolean resolveDebugEnabled() {
        // A non-blank system property wins over the environment variable; parseBoolean treats
        // anything other than "true" (in any case) as false.
        String property = System.getProperty("jalvezo.debug.logs");
        if (property != null && !property.isBlank()) {
            return Boolean.parseBoolean(property);
        }
        String env = System.getenv("JALVEZO_DEBUG_LOGS");
        return env != null && Boolean.parseBoolean(env);
    }

    private static boolean shouldDemoteToDebug(String msg) {
        if (msg == null || msg.isBlank()) return false;
        String value = msg.trim();

        // High-volume operational logs: keep in DEBUG only by default.
        if (value.startsWith("[Resource]")) return true;
        if (value.startsWith("[Check]")) return true;
        if (value.startsWith("[Diagnostics]")) return true;
        if (value.startsWith("[Fix]")) return true;
        if (value.startsWith("[Helm]")) return true;
        // Cluster creation logs are demoted except for the start and completion milestones.
        if (value.startsWith("[ClusterCreate]")) {
            return !(value.contains("Starting create flow")
                    || value.contains("Create flow completed"));
        }
        return false;
    }

    private static void rotateIfNeeded(Path logFile) throws IOException {
        if (Files.notExists(logFile)) return;
        if (Files.size(logFile) < MAX_LOG_BYTES) return;

        // Shifting from the highest suffix down moves each file before anything overwrites it: .3
        // to .4, .2 to .3, .1 to .2.
        for (int i = MAX_ROTATED_FILES - 1; i >= 1; i--) {
            Path source = logFile.resolveSibling(logFile.getFileName() + "." + i);
            Path target = logFile.resolveSibling(logFile.getFileName() + "." + (i + 1));
            if (Files.exists(source)) {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        Path first = logFile.resolveSibling(logFile.getFileName() + ".1");
        // The current file becomes .1; callers then open a new file at the original path.
        Files.move(logFile, first, StandardCopyOption.REPLACE_EXISTING);
    }
}
