/*
 * Copies per-user data from an older storage root into the current one, never overwriting anything
 * already in the new location. migrateIfNeeded resolves both roots, then copies config.json, the
 * logs tree, the old audit log, the notification read state and two usage files, in that order.
 * Any exception is caught and logged rather than passed to the caller.
 */
package com.jalvezo.studio.core.setup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LegacyStorageMigration {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private LegacyStorageMigration() {
    }

    public static void migrateIfNeeded() {
        try {
            Path legacyRoot = detectLegacyRoot();
            Path currentRoot = detectCurrentRoot();
            // On Windows and macOS both detectors return the same path, so this returns early.
            // Copying happens only on other systems, and only when AppConfig.getConfigDirName()
            // differs from .jalvezo; a Windows machine without APPDATA gives null for both.
            if (legacyRoot == null || currentRoot == null || Files.notExists(legacyRoot) || legacyRoot.equals(currentRoot)) {
                return;
            }

            Files.createDirectories(currentRoot);

            // Runs before mergeLegacyNotificationsIntoConfig, so a legacy config.json that already
            // holds notificationReadIds takes precedence over the separate read-state file.
            copyIfMissing(legacyRoot.resolve("config.json"), currentRoot.resolve("config.json"));

            copyTreeIfMissing(legacyRoot.resolve("logs"), currentRoot.resolve("logs"));
            copyLegacyAudit(legacyRoot, currentRoot);
            mergeLegacyNotificationsIntoConfig(legacyRoot, currentRoot);
            migrateUsageFiles(legacyRoot, currentRoot);

            LoggerUtil.info("[Migration] Legacy storage migration check completed from " + legacyRoot.getFileName());
        } catch (Exception e) {
            LoggerUtil.warn("[Migration] Legacy storage migration skipped: " + e.getMessage());
        }
    }

    private static Path detectLegacyRoot() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String userHome = System.getProperty("user.home");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Path.of(appData, "JalveZoStudio");
            }
            return null;
        } else if (os.contains("mac")) {
            return Path.of(userHome, "Library", "Application Support", "JalveZoStudio");
        }
        return Path.of(userHome, ".jalvezo");
    }

    private static Path detectCurrentRoot() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String userHome = System.getProperty("user.home");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Path.of(appData, "JalveZoStudio");
            }
            return null;
        } else if (os.contains("mac")) {
            return Path.of(userHome, "Library", "Application Support", "JalveZoStudio");
        }
        return Path.of(userHome, AppConfig.getConfigDirName());
    }

    private static void copyIfMissing(Path source, Path target) throws IOException {
        // An existing target is left as it is, so a second run copies nothing; COPY_ATTRIBUTES
        // keeps file attributes such as the modification time.
        if (Files.exists(source) && Files.notExists(target)) {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
            LoggerUtil.info("[Migration] Copied legacy file " + source.getFileName());
        }
    }

    private static void copyTreeIfMissing(Path source, Path target) throws IOException {
        // Works at directory level: if the target directory already exists, not even the files
        // missing from it are copied.
        if (Files.notExists(source) || Files.exists(target)) {
            return;
        }
        // Files.walk visits each directory before its contents, so destination folders exist
        // before files land in them; try-with-resources closes the walk's open directory handles.
        try (var paths = Files.walk(source)) {
            paths.forEach(path -> {
                // Errors are swallowed per entry, so one failed file does not stop the rest, and
                // the log line below is written either way.
                try {
                    Path relative = source.relativize(path);
                    Path destination = target.resolve(relative);
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(destination);
                    } else {
                        Files.createDirectories(destination.getParent());
                        Files.copy(path, destination, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                } catch (IOException ignored) {
                }
            });
        }
        LoggerUtil.info("[Migration] Copied legacy directory " + source.getFileName());
    }

    private static void copyLegacyAudit(Path legacyRoot, Path currentRoot) throws IOException {
        Path legacyAudit = legacyRoot.resolve("audit").resolve("audit-log.jsonl");
        // Moves the audit log from its own folder into logs. It runs after the logs tree copy, so
        // a file of that name brought over with the tree is kept.
        Path targetAudit = currentRoot.resolve("logs").resolve("audit-log.jsonl");
        copyIfMissing(legacyAudit, targetAudit);
    }

    private static void mergeLegacyNotificationsIntoConfig(Path legacyRoot, Path currentRoot) throws IOException {
        Path legacyState = legacyRoot.resolve("notifications").resolve("read-state.json");
        Path configFile = currentRoot.resolve("config.json");
        if (Files.notExists(legacyState)) {
            return;
        }

        // An absent or empty config.json starts as an empty map. An existing notificationReadIds
        // key means read state is already recorded, and it is never replaced.
        Map<String, Object> root = Files.exists(configFile) && Files.size(configFile) > 0
                ? MAPPER.readValue(configFile.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {})
                : new LinkedHashMap<>();
        if (root.containsKey("notificationReadIds")) {
            return;
        }

        Map<String, Object> legacy = MAPPER.readValue(legacyState.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {});
        Object readIds = legacy.get("readIds");
        // The list is copied as it is into the key that StudioNotificationService reads, without
        // the trimming and blank filtering that service applies; a missing or non-list readIds
        // writes nothing.
        if (readIds instanceof List<?>) {
            root.put("notificationReadIds", readIds);
            Files.createDirectories(configFile.getParent());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(configFile.toFile(), root);
            LoggerUtil.info("[Migration] Migrated legacy notification read state into config.json");
        }
    }

    private static void migrateUsageFiles(Path legacyRoot, Path currentRoot) throws IOException {
        // The .legacy suffix stores these copies beside, not in place of, current files with the
        // same names.
        copyIfMissing(legacyRoot.resolve("jalvezo-studio.json"), currentRoot.resolve("jalvezo-studio.json.legacy"));
        copyIfMissing(legacyRoot.resolve("jalvezo-studio.json.tmp"), currentRoot.resolve("jalvezo-studio.json.tmp.legacy"));
    }
}
