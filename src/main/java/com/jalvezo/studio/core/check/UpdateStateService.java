/*
 * Keeps one pending-installer record as pretty-printed JSON under the user's home config
 * directory, so the record outlives the current run and later code can read or delete it.
 * recordPendingUpdate writes the record, readPendingUpdate loads it back as an ordered map, and
 * clearPendingUpdate removes it. All three find the file through pendingUpdateFile. Every failure
 * is logged and swallowed: a failed write or delete does nothing, and a failed read returns an
 * empty map.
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

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private UpdateStateService() {
    }

    /**
     * Shorter form for callers that have no platform, package type, URL or checksum; those four
     * fields are stored as empty strings.
     */
    public static void recordPendingUpdate(
            String targetVersion,
            String targetBuildId,
            String sourceVersion,
            String sourceBuildId,
            String installerName,
            Path installerPath) {
        recordPendingUpdate(targetVersion, targetBuildId, sourceVersion, sourceBuildId, installerName, installerPath, "", "", "", "");
    }

    public static void recordPendingUpdate(
            String targetVersion,
            String targetBuildId,
            String sourceVersion,
            String sourceBuildId,
            String installerName,
            Path installerPath,
            String platform,
            String packageType,
            String downloadUrl,
            String sha256) {
        try {
            Path file = pendingUpdateFile();
            // The updates directory may not exist on first use, and without it writeValue would
            // fail, leaving only a warning in the log.
            Files.createDirectories(file.getParent());

            // Insertion order is kept, so the JSON file always lists the fields in this fixed
            // order.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("targetVersion", blank(targetVersion));
            payload.put("targetBuildId", blank(targetBuildId));
            payload.put("sourceVersion", blank(sourceVersion));
            payload.put("sourceBuildId", blank(sourceBuildId));
            payload.put("installerName", blank(installerName));
            // The path is stored in absolute form so it still resolves if the next launch runs
            // from another working directory; null becomes an empty string, as blank() does for
            // the other fields.
            payload.put("installerPath", installerPath != null ? installerPath.toAbsolutePath().toString() : "");
            payload.put("platform", blank(platform));
            payload.put("packageType", blank(packageType));
            payload.put("downloadUrl", blank(downloadUrl));
            payload.put("sha256", blank(sha256));
            payload.put("recordedAt", Instant.now().toString());

            // The file is overwritten whole, so only the most recent pending update is ever kept.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), payload);
            LoggerUtil.info("[Update] Recorded pending installer state for " + blank(targetVersion));
        } catch (Exception e) {
            LoggerUtil.warn("[Update] Failed to record pending installer state: " + e.getMessage());
        }
    }

    public static Map<String, Object> readPendingUpdate() {
        try {
            Path file = pendingUpdateFile();
            // A missing or zero-byte file means there is no pending update, which avoids Jackson
            // failing on empty input.
            if (Files.notExists(file) || Files.size(file) == 0) {
                return Map.of();
            }
            // The anonymous TypeReference keeps the generic type, so Jackson builds a
            // LinkedHashMap that keeps the key order from the file.
            return MAPPER.readValue(file.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {
            });
        } catch (Exception e) {
            LoggerUtil.warn("[Update] Failed to read pending installer state: " + e.getMessage());
            // Map.of() is immutable, so callers must not change the empty result.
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

    public static Path pendingUpdateFile() {
        // The path is rebuilt from user.home and the config directory name on every call, so the
        // write, read and clear methods always agree on the location.
        return Path.of(System.getProperty("user.home"), AppConfig.getConfigDirName(), "updates", "pending-update.json");
    }

    /**
     * Null becomes an empty string and any other value is trimmed, so no stored string field is
     * ever null.
     */
    private static String blank(String value) {
        return value == null ? "" : value.trim();
    }
}
