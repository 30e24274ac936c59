/*
 * Keeps a fixed, code-built list of studio notifications and records which ones the user has read.
 * The read ids are stored as a list under one key of a JSON config file that also holds other
 * settings. Every public operation takes the same lock, reads the id set fresh from disk, changes
 * it and writes the whole config back, so no read state is cached between calls. listAll merges
 * that set into newly built notifications and puts unread entries first. Writes keep every other
 * key already in the file.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Persists notification read-state in the studio config.json.
 */
public final class StudioNotificationService {

    /**
     * JSON key under which read ids live; other config keys are left as they are on write.
     */
    private static final String READ_IDS_KEY = "notificationReadIds";
    /**
     * Created eagerly when the class loads, so the config path below is resolved once for the
     * whole process.
     */
    private static final StudioNotificationService INSTANCE = new StudioNotificationService();

    /**
     * Guards every read-modify-write of the config file so that two calls in this process cannot
     * interleave and lose an id.
     */
    private final Object lock = new Object();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Computed during construction from system properties and the environment; later changes to
     * them are not picked up.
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
            // defaultNotifications is called twice here, once only to size the list; each call
            // builds a fresh list.
            List<StudioNotification> list = new ArrayList<>(defaultNotifications().size());
            for (StudioNotification notification : defaultNotifications()) {
                // An id in the stored set swaps the entry for its markRead result; stored ids that
                // match no default notification are ignored.
                list.add(readIds.contains(notification.id()) ? notification.markRead() : notification);
            }
            return sort(list);
        }
    }

    public void markRead(String id) {
        // Null or blank ids return before locking or touching the file.
        if (id == null || id.isBlank()) {
            return;
        }
        synchronized (lock) {
            Set<String> readIds = readReadIdsUnsafe();
            // Set.add returns false for an id that is already stored, which skips rewriting the
            // file.
            if (readIds.add(id)) {
                writeReadIdsUnsafe(readIds);
            }
        }
    }

    public void markUnread(String id) {
        if (id == null || id.isBlank()) {
            return;
        }
        synchronized (lock) {
            Set<String> readIds = readReadIdsUnsafe();
            // Only an id that is actually removed causes a write, so unknown ids leave the file
            // untouched.
            if (readIds.remove(id)) {
                writeReadIdsUnsafe(readIds);
            }
        }
    }

    public void markAllRead() {
        synchronized (lock) {
            Set<String> readIds = readReadIdsUnsafe();
            for (StudioNotification notification : defaultNotifications()) {
                readIds.add(notification.id());
            }
            // Unlike markRead, this writes even when every id was already present.
            writeReadIdsUnsafe(readIds);
        }
    }

    public Path filePath() {
        return configFile;
    }

    private Path resolveConfigFile() {
        // os.name is lower-cased with a fixed locale so the substring checks below do not depend
        // on the default locale.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            // When APPDATA is missing or blank, Windows falls through to the home-directory path
            // at the end.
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
            // Parent directories are created even on a pure read, so the first listAll can create
            // the config folder.
            if (configFile.getParent() != null) {
                Files.createDirectories(configFile.getParent());
            }
            // A missing or zero-length file counts as nothing read yet, and the JSON parser is not
            // invoked.
            if (Files.notExists(configFile) || Files.size(configFile) == 0L) {
                return new HashSet<>();
            }
            Map<String, Object> config = mapper.readValue(configFile.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {
            });
            Object value = config.get(READ_IDS_KEY);
            // Any value other than a JSON array, including a missing key, falls through to an
            // empty set; a parse or IO failure does the same.
            if (value instanceof List<?> list) {
                Set<String> ids = new HashSet<>();
                for (Object item : list) {
                    if (item != null) {
                        // Each element is turned into a string and trimmed, and null or blank
                        // elements are dropped: [" a ", null, "", 3] becomes {"a", "3"}.
                        String id = String.valueOf(item).trim();
                        if (!id.isBlank()) {
                            ids.add(id);
                        }
                    }
                }
                return ids;
            }
        } catch (IOException e) {
        }
        return new HashSet<>();
    }

    private void writeReadIdsUnsafe(Set<String> readIds) {
        try {
            LinkedHashMap<String, Object> config = new LinkedHashMap<>();
            // The existing file is loaded first so its other keys and their order survive; only
            // the read-id entry is replaced or appended.
            if (Files.exists(configFile) && Files.size(configFile) > 0L) {
                config.putAll(mapper.readValue(configFile.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {
                }));
            }
            // The set is copied into a list, so the order of ids in the file follows HashSet
            // iteration, not the order they were marked.
            config.put(READ_IDS_KEY, new ArrayList<>(readIds));
            // An IOException from reading or writing is logged; the caller then lists the
            // notifications again from the file, so they show as they were stored.
            mapper.writerWithDefaultPrettyPrinter().writeValue(configFile.toFile(), config);
        } catch (IOException e) {
            LoggerUtil.warn("[Notifications] Could not save read state to " + configFile + ": " + e.getMessage());
        }
    }

    private List<StudioNotification> defaultNotifications() {
        // The application version is stamped on every entry and forms part of the release entry's
        // id, so a new version produces an id not yet in the read set and that entry shows as
        // unread.
        String version = AppConfig.getVersion();
        List<StudioNotification> notifications = new ArrayList<>();
        notifications.add(new StudioNotification("alert-pod-crashloop", "CrashLoopBackOff: auth-service-core", "Pod auth-service-78f99d8b7-2x4mn failed liveness probe in 'production' (exit code 137, OOMKilled). Restart count: 5.", "pod-error", version, "4m ago", false));
        notifications.add(new StudioNotification("alert-node-memory", "Node Memory Pressure Warning", "Node worker-03 memory utilization exceeded 88% threshold. Pod eviction threshold nearing.", "node-warning", version, "18m ago", false));
        notifications.add(new StudioNotification("alert-cert-renewal", "TLS Ingress Certificate Expiring", "Secret wildcard-jalvezo-tls for *.jalvezo.internal expires in 7 days. Automatic cert-manager renewal triggered.", "cert-warning", version, "2h ago", false));
        notifications.add(new StudioNotification("release-" + version, "JalveZo Studio " + version + " Engine Ready", "Cluster telemetry engine and real-time pod log streaming active. Refreshed topbar and sidebar navigation loaded.", "release", version, "1d ago", false));
        // This entry alone is built with true as its last constructor argument.
        notifications.add(new StudioNotification("feature-ai-command-suggestions", "AI Assistant Autonomous Diagnostics", "AI diagnostics enabled: root-cause analysis ready for Kubernetes events and container crashes.", "feature", version, "2d ago", true));
        return notifications;
    }

    private List<StudioNotification> sort(List<StudioNotification> notifications) {
        List<StudioNotification> copy = new ArrayList<>(notifications);
        // Boolean ordering puts unread (false) before read (true). Ties are broken by the relative
        // age in createdAt, newest first; text that cannot be parsed sorts last.
        copy.sort(Comparator
                .comparing(StudioNotification::read)
                .thenComparingLong(n -> ageMinutes(n.createdAt())));
        return copy;
    }

    private static long ageMinutes(String createdAt) {
        if (createdAt == null) {
            return Long.MAX_VALUE;
        }
        String amount = createdAt.trim().split(" ", 2)[0];
        if (amount.length() < 2) {
            return Long.MAX_VALUE;
        }
        long unit = switch (amount.charAt(amount.length() - 1)) {
            case 'm' -> 1L;
            case 'h' -> 60L;
            case 'd' -> 1440L;
            default -> -1L;
        };
        try {
            long n = Long.parseLong(amount.substring(0, amount.length() - 1));
            return unit < 0 ? Long.MAX_VALUE : n * unit;
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }
}
