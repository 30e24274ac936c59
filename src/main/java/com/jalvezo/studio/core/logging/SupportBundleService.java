/*
 * Builds a zip of diagnostic material in a support folder under the per-OS config root and returns
 * its path. The bundle holds a JSON summary of the app and runtime, a copy of config.json with
 * sensitive keys masked, every regular file under LoggerUtil's log directory, and the audit log
 * file. All helpers write into one ZipOutputStream, each opening and closing exactly one entry at
 * a time, so calls must stay sequential. Missing sources are skipped rather than treated as
 * errors.
 */
package com.jalvezo.studio.core.logging;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.core.setup.SetupWizard;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SupportBundleService {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private SupportBundleService() {
  }

  public static Path exportBundle() throws IOException {
    Path root = configRoot();
    Path supportDir = root.resolve("support");
    Files.createDirectories(supportDir);
    // Colons in the ISO timestamp are replaced because Windows file names cannot contain them; a
    // time part 10:15:30 becomes 10-15-30.
    String fileName = "jalvezo-support-" + Instant.now().toString().replace(":", "-") + ".zip";
    Path bundle = supportDir.resolve(fileName);
    // Closing the zip in try-with-resources writes its central directory, so the file is only a
    // valid archive after this block.
    try (OutputStream output = Files.newOutputStream(bundle);
         ZipOutputStream zip = new ZipOutputStream(output)) {
      addSupportSummary(zip);
      addRedactedConfig(zip, root.resolve("config.json"));
      // The log directory is null if LoggerUtil.init never ran; addIfExists skips null sources.
      addIfExists(zip, LoggerUtil.getLogDirectory(), "logs");
      addIfExists(zip, AuditLogService.getInstance().logFile(), "logs/audit-log.jsonl");
    }
    LoggerUtil.info("[Support] Support bundle created: " + bundle);
    return bundle;
  }

  private static void addSupportSummary(ZipOutputStream zip) throws IOException {
    Map<String, Object> summary = new LinkedHashMap<>();
    summary.put("generatedAt", Instant.now().toString());
    summary.put("appName", AppConfig.getAppName());
    summary.put("appVersion", AppConfig.getVersion());
    summary.put("os", System.getProperty("os.name", "Unknown"));
    summary.put("javaVersion", System.getProperty("java.version", "Unknown"));
    summary.put("configRoot", configRoot().toString());
    addJson(zip, "support-summary.json", summary);
  }

  private static void addRedactedConfig(ZipOutputStream zip, Path configFile) throws IOException {
    // A missing or empty config produces no config entry instead of a parse error.
    if (Files.notExists(configFile) || Files.size(configFile) == 0) {
      return;
    }
    // LinkedHashMap keeps the file's key order in the redacted output.
    Map<String, Object> config = MAPPER.readValue(configFile.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {});
    redactConfig(config);
    addJson(zip, "config.redacted.json", config);
  }

  private static void redactConfig(Map<String, Object> config) {
    List<String> directKeys = List.of(
        "userEmail",
        "analyticsToken",
        "adminToken",
        "token",
        "password",
        "certificate"
    );
    // Only top-level keys are masked, whatever their value type; nested objects pass through
    // unchanged.
    for (String key : directKeys) {
      if (config.containsKey(key)) {
        config.put(key, "***redacted***");
      }
    }
    if (config.containsKey("installId")) {
      // String.valueOf turns a JSON null into "null", which redactValue then masks as "***".
      config.put("installId", LoggerUtil.redactValue(String.valueOf(config.get("installId"))));
    }
    if (config.containsKey("userId")) {
      config.put("userId", LoggerUtil.redactValue(String.valueOf(config.get("userId"))));
    }
  }

  private static void addIfExists(ZipOutputStream zip, Path source, String zipPath) throws IOException {
    if (source == null || Files.notExists(source)) {
      return;
    }
    if (Files.isDirectory(source)) {
      // Backslashes become slashes so entry names nest correctly in the zip on Windows; a file
      // that fails to copy is silently left out.
      try (Stream<Path> paths = Files.walk(source)) {
        paths
            .filter(Files::isRegularFile)
            .forEach(file -> {
              try {
                String relative = source.relativize(file).toString().replace('\\', '/');
                addFile(zip, file, zipPath + "/" + relative);
              } catch (IOException ignored) {
              }
            });
      }
      return;
    }
    addFile(zip, source, zipPath);
  }

  private static void addJson(ZipOutputStream zip, String entryName, Map<String, Object> value) throws IOException {
    zip.putNextEntry(new ZipEntry(entryName));
    zip.write(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(value));
    zip.closeEntry();
  }

  private static void addFile(ZipOutputStream zip, Path file, String entryName) throws IOException {
    zip.putNextEntry(new ZipEntry(entryName));
    // The whole file is read into memory before it is written to the entry.
    zip.write(Files.readAllBytes(file));
    zip.closeEntry();
  }

  private static Path configRoot() {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    String home = System.getProperty("user.home");
    // Windows uses APPDATA when it is set, and macOS uses Library/Application Support; other
    // systems, and Windows without APPDATA, fall back to SetupWizard's config directory.
    if (os.contains("win")) {
      String appData = System.getenv("APPDATA");
      if (appData != null && !appData.isBlank()) {
        return Path.of(appData, "JalveZoStudio");
      }
    } else if (os.contains("mac")) {
      return Path.of(home, "Library", "Application Support", "JalveZoStudio");
    }
    return new SetupWizard().getConfigDir().toPath();
  }
}
