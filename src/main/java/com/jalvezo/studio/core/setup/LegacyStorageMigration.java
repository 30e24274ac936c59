/*
 * Copies settings, logs, the audit trail, notification read state and usage files once from an
 * older per-user storage folder into the current one, and never replaces anything already at the
 * destination. migrateIfNeeded resolves both roots, stops when they are the same or the old one is
 * absent, then runs the copy steps in a fixed order. Each step checks its own target, so running
 * the migration again only fills in what is still missing. Any exception ends the remaining steps
 * and is logged as a warning instead of being thrown.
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

/**
 * One-shot migration for legacy desktop storage locations.
 *
 * Migrates:
 *  - config.json
 *  - the logs directory (including legacy audit trail)
 *  - notification read IDs (legacy read-state.json -> config.json)
 *
 * Legacy jalvezo-studio.json / jalvezo-studio.json.tmp files are copied with a
 * ".legacy" suffix. Legacy files never overwrite current files.
 */
public final class LegacyStorageMigration {

    /**
     * Shared across calls; used only to read and rewrite config.json maps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private LegacyStorageMigration() {
    }

    public static void migrateIfNeeded() {
        try {
            Path legacyRoot = detectLegacyRoot();
            Path currentRoot = detectCurrentRoot();
            // On Windows and macOS both detectors return the same folder, so the equality check
            // ends migration there. Only the home-directory branch can differ, and it also returns
            // early when the config dir name is ".jalvezo".
            if (legacyRoot == null || currentRoot == null || Files.notExists(legacyRoot) || legacyRoot.equals(currentRoot)) {
                return;
            }

            Files.createDirectories(currentRoot);

            // config.json is copied before the notification merge, so when only the legacy config
            // exists the merge works on its copied contents.
            copyIfMissing(legacyRoot.resolve("config.json"), currentRoot.resolve("config.json"));
            copyTreeIfMissing(legacyRoot.resolve("logs"), currentRoot.resolve("logs"));

            // Migrate legacy audit trail.
            copyLegacyAudit(legacyRoot, currentRoot);

            // Migrate notification read-state into config.json if present.
            mergeLegacyNotificationsIntoConfig(legacyRoot, currentRoot);

            // Runs last, after the notification merge has had its chance to write config.json.
            migrateUsageFiles(legacyRoot, currentRoot);

            // Logged whenever all steps finish, whether or not any file was copied.
            LoggerUtil.info("[Migration] Legacy storage migration check completed from " + legacyRoot.getFileName());
        } catch (Exception e) {
            // Failures from any step, including directory creation, land here; steps after the
            // failing one do not run.
            LoggerUtil.warn("[Migration] Legacy storage migration skipped: " + e.getMessage());
        }
    }

    private static Path detectLegacyRoot() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Path.of(appData, "JalveZoStudio");
            }
            // Returning null makes migrateIfNeeded skip the migration.
            return null; // APPDATA not set; legacy dir cannot be determined.
        } else if (os.contains("mac")) {
            return Path.of(home, "Library", "Application Support", "JalveZoStudio");
        }
        // Outside Windows and macOS the legacy root is a fixed hidden folder in the home
        // directory.
        return Path.of(home, ".jalvezo");
    }

    private static Path detectCurrentRoot() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Path.of(appData, "JalveZoStudio");
            }
            return null; // APPDATA not set; current dir cannot be determined.
        } else if (os.contains("mac")) {
            return Path.of(home, "Library", "Application Support", "JalveZoStudio");
        }
        // Differs from the legacy root only by the directory name taken from AppConfig.
        return Path.of(home, AppConfig.getConfigDirName());
    }

    private static void copyIfMissing(Path source, Path target) throws IOException {
        // Copies only when the source exists and the target does not, so current files always win;
        // COPY_ATTRIBUTES keeps attributes such as modification time.
        if (Files.exists(source) && Files.notExists(target)) {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
            LoggerUtil.info("[Migration] Copied legacy file " + source.getFileName());
        }
    }

    private static void copyTreeIfMissing(Path sourceDir, Path targetDir) throws IOException {
        // The whole tree is skipped when the target directory exists at all, even if it lacks
        // files the source has.
        if (Files.notExists(sourceDir) || Files.exists(targetDir)) {
            return;
        }
        // Files.walk yields sourceDir itself first with an empty relative path, so targetDir is
        // created before its children.
        try (var paths = Files.walk(sourceDir)) {
            paths.forEach(source -> {
                    // A failure on one entry is swallowed inside the lambda so the rest of the
                    // tree is still copied; the summary log below still appears.
                    try {
                        var relative = sourceDir.relativize(source);
                        Path target = targetDir.resolve(relative);
                        if (Files.isDirectory(source)) {
                            Files.createDirectories(target);
                        } else {
                            Files.createDirectories(target.getParent());
                            Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                        }
                    } catch (IOException ignored) {
                    }
            });
        }
        LoggerUtil.info("[Migration] Copied legacy directory " + sourceDir.getFileName());
    }

    private static void copyLegacyAudit(Path legacyRoot, Path currentRoot) throws IOException {
        // Moves the audit log from its own folder into logs. It runs after the logs tree copy, so
        // an audit-log.jsonl that copy already placed in logs is kept.
        Path oldAuditFile = legacyRoot.resolve("audit").resolve("audit-log.jsonl");
        Path newAuditFile = currentRoot.resolve("logs").resolve("audit-log.jsonl");
        copyIfMissing(oldAuditFile, newAuditFile);
    }

    private static void mergeLegacyNotificationsIntoConfig(Path legacyRoot, Path currentRoot) throws IOException {
        Path legacyNotifications = legacyRoot.resolve("notifications").resolve("read-state.json");
        Path currentConfig = currentRoot.resolve("config.json");
        if (Files.notExists(legacyNotifications)) {
            return;
        }
        // A missing or empty current config is treated as an empty map, which is written out if
        // legacy ids are found.
        Map<String, Object> current = Files.exists(currentConfig) && Files.size(currentConfig) > 0
                ? MAPPER.readValue(currentConfig.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {
                })
                : new LinkedHashMap<>();
        // Read state already in config.json wins, and the legacy file is then ignored entirely.
        if (current.containsKey("notificationReadIds")) {
            return;
        }
        Map<String, Object> legacy = MAPPER.readValue(legacyNotifications.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {
        });
        // The legacy file keeps its ids under "readIds". The list is stored unchanged;
        // StudioNotificationService trims entries and drops blank ones when it reads them.
        Object readIds = legacy.get("readIds");
        if (readIds instanceof List<?> list) {
            current.put("notificationReadIds", list);
            // The parent folder is ensured before writing because currentConfig may not exist yet.
            Files.createDirectories(currentConfig.getParent());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(currentConfig.toFile(), current);
            LoggerUtil.info("[Migration] Migrated legacy notification read state into config.json");
        }
    }

    private static void migrateUsageFiles(Path legacyRoot, Path currentRoot) throws IOException {
        // The ".legacy" suffix keeps these copies apart from any current usage files of the same
        // name.
        copyIfMissing(legacyRoot.resolve("jalvezo-studio.json"), currentRoot.resolve("jalvezo-studio.json.legacy"));
        copyIfMissing(legacyRoot.resolve("jalvezo-studio.json.tmp"), currentRoot.resolve("jalvezo-studio.json.tmp.legacy"));
    }
}
