/*
 * Keeps a small JSON record of the installer most recently prepared for launch, stored as
 * pending-update.json next to the downloaded installers so it survives a restart.
 * recordPendingUpdate overwrites the file, readPendingUpdate returns its fields as a map, and
 * clearPendingUpdate deletes it. Each method logs errors rather than throwing them.
 */
package com.jalvezo.studio.core.check;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UpdateStateService {

    /**
     * Shared across calls. Jackson's ObjectMapper is thread-safe once configured, and this one is
     * never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private UpdateStateService() {
    }

    public static void recordPendingUpdate(String targetVersion,
                                           String targetBuildId,
                                           String sourceVersion,
                                           String sourceBuildId,
                                           String installerName,
                                           Path installerPath) {
        try {
            Path file = pendingUpdateFile();
            Files.createDirectories(file.getParent());
            // A LinkedHashMap keeps the keys in insertion order in the written JSON. Null strings
            // are stored as empty strings, and other strings are trimmed.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("targetVersion", blank(targetVersion));
            payload.put("targetBuildId", blank(targetBuildId));
            payload.put("sourceVersion", blank(sourceVersion));
            payload.put("sourceBuildId", blank(sourceBuildId));
            payload.put("installerName", blank(installerName));
            payload.put("installerPath", installerPath != null ? installerPath.toAbsolutePath().toString() : "");
            // ISO-8601 UTC timestamp of when the record was written.
            payload.put("recordedAt", Instant.now().toString());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), payload);
            LoggerUtil.info("[Update] Recorded pending installer state for " + blank(targetVersion));
        } catch (Exception e) {
            LoggerUtil.warn("[Update] Failed to record pending installer state: " + e.getMessage());
        }
    }

    public static Map<String, Object> readPendingUpdate() {
        try {
            Path file = pendingUpdateFile();
            // A missing or empty file means no pending update, and so does a parse error below.
            // The result is therefore never null.
            if (Files.notExists(file) || Files.size(file) == 0L) {
                return Map.of();
            }
            return MAPPER.readValue(file.toFile(),
                    new TypeReference<LinkedHashMap<String, Object>>() {
                    });
        } catch (Exception e) {
            LoggerUtil.warn("[Update] Failed to read pending installer state: " + e.getMessage());
            return Map.of();
        }
    }

    public static void clearPendingUpdate() {
        try {
            Files.deleteIfExists(pendingUpdateFile());
        } catch (IOException e) {
            LoggerUtil.warn("[Update] Failed to clear pending installer state: " + e.getMessage());
        }
    }

    /**
     * The same updates folder that UpdateInstaller downloads into, so the per-version subfolders
     * and this file sit side by side.
     */
    public static Path pendingUpdateFile() {
        return Path.of(System.getProperty("user.home"), AppConfig.getConfigDirName(), "updates", "pending-update.json");
    }

    private static String blank(String value) {
        return value == null ? "" : value.trim();
    }
}
