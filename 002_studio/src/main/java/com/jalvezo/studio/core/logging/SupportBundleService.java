/*
 * Writes a zip archive for support into a "support" folder under the platform's configuration
 * directory. The archive holds a JSON summary of the app, OS and Java version, a copy of
 * config.json with sensitive top-level keys masked, the logger's log directory, and the audit log.
 * Each part is skipped when its source is missing. An IOException while creating the zip or
 * writing the summary or config aborts the export. For the directory, a failure on one file skips
 * only that file.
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

    private SupportBundleService() {}

    public static Path exportBundle() throws IOException {
        Path configRoot = configRoot();
        Path outputDir = configRoot.resolve("support");
        Files.createDirectories(outputDir);
        // Colons from the ISO instant become hyphens, because Windows rejects colons in file
        // names.
        Path bundle = outputDir.resolve("jalvezo-support-" + Instant.now().toString().replace(":", "-") + ".zip");

        // Closing the zip writes its central directory before the underlying stream closes.
        // Without that step the archive cannot be read.
        try (OutputStream outputStream = Files.newOutputStream(bundle);
                ZipOutputStream zip = new ZipOutputStream(outputStream)) {
            addSupportSummary(zip);
            addRedactedConfig(zip, configRoot.resolve("config.json"));
            // getLogDirectory is null until LoggerUtil.init has run, and addIfExists then skips
            // it.
            addIfExists(zip, LoggerUtil.getLogDirectory(), "logs");
            // A regular file is stored as the single entry named here.
            addIfExists(zip, AuditLogService.getInstance().logFile(), "logs/audit-log.jsonl");
        }

        // Logged only after the archive is closed and complete.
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
        // An empty file is skipped because it holds no JSON to parse. Malformed JSON raises an
        // IOException that aborts the export.
        if (Files.notExists(configFile) || Files.size(configFile) == 0) {
            return;
        }
        // A LinkedHashMap keeps the file's key order in the redacted copy.
        Map<String, Object> config = MAPPER.readValue(configFile.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {});
        redactConfig(config);
        addJson(zip, "config.redacted.json", config);
    }

    /**
     * Only top-level keys are checked, so values nested inside objects keep their text. Listed
     * keys are replaced whole, while the two identifiers are partly masked with redactValue. A
     * null installId becomes the text "null", which has four characters and so becomes "***".
     */
    private static void redactConfig(Map<String, Object> config) {
        for (String key : List.of("userEmail", "analyticsToken", "adminToken", "token", "password", "certificate")) {
            if (config.containsKey(key)) {
                config.put(key, "***redacted***");
            }
        }
        if (config.containsKey("installId")) {
            config.put("installId", LoggerUtil.redactValue(String.valueOf(config.get("installId"))));
        }
        if (config.containsKey("userId")) {
            config.put("userId", LoggerUtil.redactValue(String.valueOf(config.get("userId"))));
        }
    }

    private static void addIfExists(ZipOutputStream zip, Path path, String entryPrefix) throws IOException {
        if (path == null || Files.notExists(path)) {
            return;
        }
        if (Files.isDirectory(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                files.filter(Files::isRegularFile)
                        .forEach(file -> {
                            try {
                                Path relative = path.relativize(file);
                                // Paths are made relative to the directory and backslashes become
                                // slashes, so on Windows "sub\a.log" under the log directory
                                // becomes "logs/sub/a.log".
                                addFile(zip, file, entryPrefix + "/" + relative.toString().replace('\\', '/'));
                            } catch (IOException ignored) {
                            }
                        });
            }
            return;
        }
        addFile(zip, path, entryPrefix);
    }

    private static void addJson(ZipOutputStream zip, String entryName, Map<String, Object> value) throws IOException {
        // A zip stream has one open entry at a time, so each entry is opened, written and closed
        // before the next one.
        zip.putNextEntry(new ZipEntry(entryName));
        zip.write(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(value));
        zip.closeEntry();
    }

    private static void addFile(ZipOutputStream zip, Path file, String entryName) throws IOException {
        zip.putNextEntry(new ZipEntry(entryName));
        // The whole file is read into memory before it is written.
        zip.write(Files.readAllBytes(file));
        zip.closeEntry();
    }

    /**
     * On Windows with APPDATA set, this uses APPDATA\JalveZoStudio. On macOS it uses
     * Library/Application Support/JalveZoStudio under the home directory. Other systems, and
     * Windows without APPDATA, fall back to the setup wizard's configuration directory.
     */
    private static Path configRoot() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home");
        if (osName.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Path.of(appData, "JalveZoStudio");
            }
        } else if (osName.contains("mac")) {
            return Path.of(home, "Library", "Application Support", "JalveZoStudio");
        }
        return new SetupWizard().getConfigDir().toPath();
    }
}
