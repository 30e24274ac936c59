/*
 * Provides one application-wide static logger. init opens a file in append mode under the user's
 * home logs directory, first rotating it if it has reached the size cap. Every level method
 * funnels into log, which filters the message, redacts credentials and email addresses, then
 * writes the line to stdout, to a bounded in-memory buffer and, once a writer is open, to the
 * file. Calls made before init, or after a failed init, still reach stdout and the buffer. DEBUG
 * lines, and INFO lines with certain prefixes, appear only when debug logging is enabled.
 */
package com.jalvezo.core.util;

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

  /**
   * This limit is checked only at init; a file at or above 2 MiB is rotated before it is reopened.
   */
  private static final long MAX_LOG_BYTES = 2 * 1024 * 1024L;
  private static final int MAX_ROTATED_FILES = 4;
  private static final SimpleDateFormat TS = new SimpleDateFormat("HH:mm:ss");
  /**
   * Keeps the most recent 500 formatted lines, trimmed after every add, for getBufferedLogs.
   */
  private static final List<String> buffer = Collections.synchronizedList(new ArrayList<>());
  private static final Pattern EMAIL_PATTERN =
      Pattern.compile("\\b[\\w._%+-]+@[\\w.-]+\\.[A-Za-z]{2,}\\b");
  // An optional auth scheme (Bearer/Basic) is consumed so the credential after it is redacted too
  private static final Pattern TOKEN_PATTERN =
      Pattern.compile(
          "(?i)(authorization:|x-ikube-admin-token:|token=|password=|secret=)\\s*(?:(?:bearer|basic)\\s+)?([^\\s,;]+)");
  private static PrintWriter writer;
  private static boolean initialized = false;
  private static Path logDirPath;
  private static Path logFilePath;
  /**
   * Resolved once when the class loads, so setting the property or variable later has no effect.
   */
  private static final boolean DEBUG_ENABLED = resolveDebugEnabled();

  public static void init(String name) {
    // After a successful init, repeated calls are ignored; a failed init leaves the flag false, so
    // a later call tries again.
    if (initialized) return;

    try {
      File logDir = new File(System.getProperty("user.home"), ".jalvezo-studio/logs");
      if (!logDir.exists()) logDir.mkdirs();

      logDirPath = logDir.toPath();
      logFilePath = logDirPath.resolve(name + "_startup.log");
      rotateIfNeeded(logFilePath);

      writer = new PrintWriter(new FileWriter(logFilePath.toFile(), true), true);
      // The writer is already assigned here, so this first line reaches the file as well.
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
    if ("DEBUG".equals(level) && !DEBUG_ENABLED) return;
    // INFO messages that shouldDemoteToDebug matches are treated like DEBUG and dropped unless
    // debug is enabled.
    if ("INFO".equals(level) && shouldDemoteToDebug(msg) && !DEBUG_ENABLED) return;
    String ts;
    synchronized (TS) {
      ts = TS.format(new Date());
    }
    String line = String.format("[%s][%s] %s", ts, level, sanitize(msg));
    System.out.println(line);
    buffer.add(line);
    trimBuffer();

    if (writer != null) writer.println(line);
    // Stack traces go only to the file, never to stdout or the buffer.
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

  public static String redactValue(String value) {
    if (value == null || value.isBlank()) return value;
    // Values of 8 characters or fewer are fully masked; longer ones keep 3 characters at each end,
    // so 'abcdefghij' becomes 'abc***hij'.
    if (value.length() <= 8) return "***";
    return value.substring(0, 3) + "***" + value.substring(value.length() - 3);
  }

  private static void trimBuffer() {
    synchronized (buffer) {
      int overflow = buffer.size() - 500;
      if (overflow > 0) buffer.subList(0, overflow).clear();
    }
  }

  private static String sanitize(String msg) {
    if (msg == null) return "";
    // Group 1 keeps the key while the optional scheme and the credential are replaced, so
    // 'Authorization: Bearer xyz' becomes 'Authorization: ***redacted***'.
    String sanitized = TOKEN_PATTERN.matcher(msg).replaceAll("$1 ***redacted***");
    sanitized =
        EMAIL_PATTERN.matcher(sanitized).replaceAll(match -> redactEmail(match.group()));
    return sanitized;
  }

  private static String redactEmail(String email) {
    int at = email.indexOf('@');
    if (at <= 1) return "***" + email.substring(Math.max(at, 0));
    return email.substring(0, 2) + "***" + email.substring(at);
  }

  private static boolean resolveDebugEnabled() {
    String property = System.getProperty("jalvezo.debug.logs");
    // A non-blank property takes precedence over the environment variable, even when it parses to
    // false.
    if (property != null && !property.isBlank()) {
      return Boolean.parseBoolean(property);
    }
    String env = System.getenv("JALVEZO_DEBUG_LOGS");
    return env != null && Boolean.parseBoolean(env);
  }

  private static boolean shouldDemoteToDebug(String msg) {
    if (msg == null || msg.isBlank()) return false;
    String value = msg.trim();
    if (value.startsWith("[Resource]")) return true;
    if (value.startsWith("[Check]")) return true;
    if (value.startsWith("[Diagnostics]")) return true;
    if (value.startsWith("[Fix]")) return true;
    if (value.startsWith("[Helm]")) return true;
    if (value.startsWith("[ClusterCreate]")) {
      // ClusterCreate lines stay at INFO only for the start and completion messages of the create
      // flow.
      return !value.contains("Starting create flow") && !value.contains("Create flow completed");
    }
    return false;
  }

  private static void rotateIfNeeded(Path logFile) throws IOException {
    if (Files.notExists(logFile) || Files.size(logFile) < MAX_LOG_BYTES) return;

    // Shifts .3 to .4, .2 to .3 and .1 to .2, starting from the highest, so no file is overwritten
    // before it has moved; the old .4 is replaced, which leaves at most four rotated files.
    for (int i = MAX_ROTATED_FILES - 1; i >= 1; i--) {
      Path source = logFile.resolveSibling(logFile.getFileName() + "." + i);
      Path target = logFile.resolveSibling(logFile.getFileName() + "." + (i + 1));
      if (Files.exists(source)) {
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }

    Path first = logFile.resolveSibling(logFile.getFileName() + ".1");
    Files.move(logFile, first, StandardCopyOption.REPLACE_EXISTING);
  }
}
