/*
 * Keeps a fixed list of studio notifications and records which ones the user has opened. Only
 * their ids are stored, as a JSON array under one key of the per-user config.json. listAll
 * rebuilds the list on each call, flags every entry whose id is stored as read, and sorts it;
 * markRead adds an id to the stored set. Both hold one lock and re-read the file on every call, so
 * keys written to config.json by other code survive each save.
 */
package com.jalvezo.studio.core.notifications;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class StudioNotificationService {

    /**
     * The constructor is private, so every caller gets this one instance and shares its lock.
     */
    private static final StudioNotificationService INSTANCE = new StudioNotificationService();

    private static final String READ_IDS_KEY = "notificationReadIds";

    /**
     * Guards each read-modify-write of the config file; the methods ending in Unsafe are called
     * only while it is held.
     */
    private final Object lock = new Object();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Resolved once when the singleton is built, so later runtime changes to os.name, APPDATA or
     * user.home have no effect.
     */
    private final Path configFile = resolveConfigFile();

    private StudioNotificationService() {
    }

    public static StudioNotificationService getInstance() {
        return INSTANCE;
    }

    public List<StudioNotification> listAll() {
        synchronized (lock) {
            Set<String> readIds = readReadIdsUnsafe();
            List<StudioNotification> all = new ArrayList<>(defaultNotifications().size());
            for (StudioNotification notification : defaultNotifications()) {
                // markRead returns a copy, so the entries built by defaultNotifications keep read
                // false and only the stored ids decide the flag.
                all.add(readIds.contains(notification.id()) ? notification.markRead() : notification);
            }
            return sort(all);
        }
    }

    public void markRead(String id) {
        if (id == null || id.isBlank()) return;
        synchronized (lock) {
            Set<String> readIds = readReadIdsUnsafe();
            // Set.add returns false for an id already stored, so a repeated markRead leaves the
            // file untouched.
            if (readIds.add(id)) {
                writeReadIdsUnsafe(readIds);
            }
        }
    }

    public Path filePath() {
        return configFile;
    }

    /**
     * On Windows the APPDATA folder is used only when the variable is set and not blank; otherwise
     * Windows falls through to the home-directory path used on other systems.
     */
    private Path resolveConfigFile() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Paths.get(appData, "JalveZoStudio", "config.json");
            }
        } else if (os.contains("mac")) {
            return Paths.get(System.getProperty("user.home"), "Library", "Application Support", "JalveZoStudio", "config.json");
        }
        return Paths.get(System.getProperty("user.home"), AppConfig.getConfigDirName(), "config.json");
    }

    private Set<String> readReadIdsUnsafe() {
        try {
            if (configFile.getParent() != null) {
                // Creates the config directory even on a plain read, so a later write has a parent
                // folder to write into.
                Files.createDirectories(configFile.getParent());
            }
            if (Files.notExists(configFile) || Files.size(configFile) == 0) {
                return new HashSet<>();
            }
            Map<String, Object> root = mapper.readValue(configFile.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {});
            Object values = root.get(READ_IDS_KEY);
            // An absent key or a non-list value gives an empty set; entries go through
            // String.valueOf and trim, with nulls and blanks dropped, so ["a", " b ", null, ""]
            // yields {a, b}.
            if (values instanceof List<?> list) {
                Set<String> ids = new HashSet<>();
                for (Object value : list) {
                    if (value == null) continue;
                    String id = String.valueOf(value).trim();
                    if (!id.isBlank()) ids.add(id);
                }
                return ids;
            }
        } catch (IOException ignored) {
        }
        // A parse or I/O error is treated like no stored state, so every notification shows as
        // unread.
        return new HashSet<>();
    }

    private void writeReadIdsUnsafe(Set<String> readIds) {
        try {
            Map<String, Object> root = new LinkedHashMap<>();
            // Loads the whole existing document and replaces only the one key, so other settings
            // are written back unchanged and in their original key order.
            if (Files.exists(configFile) && Files.size(configFile) > 0) {
                root.putAll(mapper.readValue(configFile.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {}));
            }
            // The saved order follows HashSet iteration and may differ between saves.
            root.put(READ_IDS_KEY, new ArrayList<>(readIds));
            mapper.writerWithDefaultPrettyPrinter().writeValue(configFile.toFile(), root);
        } catch (IOException e) {
            // The error is logged, not thrown, so markRead returns normally and the id is absent
            // when the next call re-reads the file.
            LoggerUtil.warn("[Notifications] Could not save read state to " + configFile + ": " + e.getMessage());
        }
    }

    private List<StudioNotification> defaultNotifications() {
        // Ids and version fields come from the running version, so on version 1.4.0 the release
        // entry's id is release-1.4.0. A stored release-1.3.0 no longer matches it, and the new
        // release shows as unread.
        String version = AppConfig.getVersion();
        List<StudioNotification> notifications = new ArrayList<>();
        notifications.add(new StudioNotification(
                "release-" + version,
                "JalveZo Studio " + version,
                "A new build is available with refreshed top bar interactions, a stronger assistant flow, and announcement support in the notification center.",
                "release",
                version,
                "2026-03-30T09:00:00Z",
                false
        ));
        notifications.add(new StudioNotification(
                "feature-ai-command-suggestions",
                "AI assistant command suggestions",
                "The assistant can now translate Kubernetes and Docker prompts into safe suggested commands that you can review before running.",
                "feature",
                version,
                "2026-03-30T09:10:00Z",
                false
        ));
        // Its timestamp is taken when the list is built, so it changes on every listAll call.
        notifications.add(new StudioNotification(
                "announcement-notification-center",
                "Announcement center is live",
                "Important release and product notices appear here for this workstation. Open a notification once to mark it as read.",
                "announcement",
                version,
                Instant.now().toString(),
                false
        ));
        return notifications;
    }

    private List<StudioNotification> sort(List<StudioNotification> notifications) {
        List<StudioNotification> sorted = new ArrayList<>(notifications);
        // Unread entries come first because Boolean false orders before true; within each group
        // the createdAt strings are compared in reverse, which puts later ISO-8601 timestamps of
        // the same form first.
        sorted.sort(Comparator
                .comparing(StudioNotification::read)
                .thenComparing(StudioNotification::createdAt, java.util.Comparator.nullsLast(String::compareTo).reversed()));
        return sorted;
    }
}
