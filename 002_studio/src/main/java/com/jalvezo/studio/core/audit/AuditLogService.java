/*
 * Keeps an append-only audit trail as JSON lines in a per-user file, recording only DELETE
 * actions. record adds one normalized entry per call, while readAll and readPage parse the file
 * back, skip blank or unreadable lines and order results by timestamp text, newest first. A single
 * shared instance serializes every file access through one lock. At startup the instance rewrites
 * the file so that it holds only DELETE entries.
 */
package com.jalvezo.studio.core.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.config.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class AuditLogService {

    /**
     * Created eagerly when the class initializes, so the path lookup and pruning run on first use
     * of the class.
     */
    private static final AuditLogService INSTANCE = new AuditLogService();

    /**
     * Guards every read, append, prune and delete of the log file, so an append never interleaves
     * with a read or a rewrite.
     */
    private final Object lock = new Object();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Path logFile;

    private AuditLogService() {
        this.logFile = resolveAuditLogFile();
        pruneToSeriousEntries();
    }

    public static AuditLogService getInstance() {
        return INSTANCE;
    }

    public void recordSuccess(String action, String domain, String resourceType, String resourceName,
                    String namespace, String environment, String summary, String command) {
        record(action, domain, resourceType, resourceName, namespace, environment,
                        "SUCCESS", summary, command);
    }

    public void recordFailure(String action, String domain, String resourceType, String resourceName,
                    String namespace, String environment, String summary, String command) {
        record(action, domain, resourceType, resourceName, namespace, environment,
                        "FAILED", summary, command);
    }

    /**
     * Actions other than DELETE (checked case-insensitively) are dropped without writing. Each
     * stored field goes through normalize, and the timestamp is the current Instant's ISO-8601
     * text.
     */
    public void record(String action, String domain, String resourceType, String resourceName,
                    String namespace, String environment, String status, String summary, String command) {
        if (!isSeriousAction(action)) {
            return;
        }
        AuditLogEntry entry = new AuditLogEntry(
                        UUID.randomUUID().toString(),
                        Instant.now().toString(),
                        normalize(action),
                        normalize(domain),
                        normalize(resourceType),
                        normalize(resourceName),
                        normalize(namespace),
                        normalize(environment),
                        normalize(status),
                        normalize(summary),
                        normalize(command));

        synchronized (lock) {
            try {
                Files.createDirectories(logFile.getParent());
                // Creates the parent directories and appends one line per entry. An I/O error is
                // swallowed, so that entry is lost without the caller knowing.
                Files.writeString(
                                logFile,
                                objectMapper.writeValueAsString(entry) + System.lineSeparator(),
                                StandardOpenOption.CREATE,
                                StandardOpenOption.WRITE,
                                StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // Best-effort audit log persistence.
            }
        }
    }

    /**
     * Blank and unparseable lines are skipped, and a read error gives an empty list. The sort
     * compares occurredAt as text and is then reversed, which also flips the null rule so entries
     * without a timestamp come first.
     */
    public List<AuditLogEntry> readAll() {
        synchronized (lock) {
            if (Files.notExists(logFile)) {
                return List.of();
            }
            try {
                List<AuditLogEntry> entries = new ArrayList<>();
                for (String line : Files.readAllLines(logFile)) {
                    String value = line == null ? "" : line.trim();
                    if (value.isBlank()) {
                        continue;
                    }
                    try {
                        entries.add(objectMapper.readValue(value, AuditLogEntry.class));
                    } catch (IOException malformedLine) {
                        continue;
                    }
                }
                entries.sort(Comparator.comparing(AuditLogEntry::occurredAt,
                                Comparator.nullsLast(String::compareTo)).reversed());
                return entries;
            } catch (IOException ignored) {
                return List.of();
            }
        }
    }

    /**
     * Streams the file instead of loading it all. It counts every match in total but keeps only
     * the last retainLimit matches, taking later lines as newer because record only appends.
     * Example: page 2 with size 10 keeps the last 30 matches, sorts them newest first and returns
     * items 20 to 29.
     */
    public PagedAuditResult readPage(String query, int page, int pageSize) {
        synchronized (lock) {
            if (Files.notExists(logFile)) {
                return new PagedAuditResult(List.of(), 0);
            }
            String normalizedQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            // A negative page is treated as 0, and a page size below 1 is treated as 1.
            int safePage = Math.max(0, page);
            int safePageSize = Math.max(1, pageSize);
            int retainLimit = (safePage + 1) * safePageSize;
            ArrayDeque<AuditLogEntry> newestMatches = new ArrayDeque<>(retainLimit);
            int total = 0;
            try (BufferedReader reader = Files.newBufferedReader(logFile)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String value = line == null ? "" : line.trim();
                    if (value.isBlank()) {
                        continue;
                    }
                    AuditLogEntry entry;
                    try {
                        entry = objectMapper.readValue(value, AuditLogEntry.class);
                    } catch (IOException malformedLine) {
                        continue;
                    }
                    if (!matches(entry, normalizedQuery)) {
                        continue;
                    }
                    total++;
                    newestMatches.addLast(entry);
                    // Drops the oldest retained match from the front, so memory stays bounded by
                    // retainLimit however large the file is.
                    while (newestMatches.size() > retainLimit) {
                        newestMatches.removeFirst();
                    }
                }
            } catch (IOException ignored) {
                return new PagedAuditResult(List.of(), 0);
            }

            List<AuditLogEntry> ordered = new ArrayList<>(newestMatches);
            ordered.sort(Comparator.comparing(AuditLogEntry::occurredAt,
                            Comparator.nullsLast(String::compareTo)).reversed());
            // A page past the last match gives an empty item list, while total still reports every
            // match.
            int start = Math.min(safePage * safePageSize, ordered.size());
            int end = Math.min(start + safePageSize, ordered.size());
            return new PagedAuditResult(ordered.subList(start, end), total);
        }
    }

    public Path logFile() {
        return logFile;
    }

    public void clear() {
        synchronized (lock) {
            try {
                Files.deleteIfExists(logFile);
            } catch (IOException ignored) {
                // Best-effort cleanup only.
            }
        }
    }

    /**
     * Windows uses APPDATA when it is set and otherwise falls through to the home-directory path.
     * macOS uses Library/Application Support. Every other case uses the home directory plus the
     * config directory name from AppConfig, which loads the configuration.
     */
    private Path resolveAuditLogFile() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Paths.get(appData, "JalveZoStudio", "logs", "audit-log.jsonl");
            }
        } else if (os.contains("mac")) {
            return Paths.get(System.getProperty("user.home"), "Library", "Application Support",
                            "JalveZoStudio", "logs", "audit-log.jsonl");
        }
        return Paths.get(System.getProperty("user.home"), AppConfig.getConfigDirName(), "logs", "audit-log.jsonl");
    }

    /**
     * Null or blank values become "-" and others are trimmed, so newly written fields are never
     * null or empty.
     */
    private String normalize(String value) {
        return value == null || value.isBlank() ? "-" : value.trim();
    }

    private boolean isSeriousAction(String action) {
        if (action == null || action.isBlank()) {
            return false;
        }
        return "DELETE".equals(action.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * The query arrives already trimmed and lower-cased from readPage. An entry matches when any
     * field contains it, ignoring case, and a blank query matches every entry.
     */
    private boolean matches(AuditLogEntry entry, String query) {
        if (entry == null) {
            return false;
        }
        if (query == null || query.isBlank()) {
            return true;
        }
        return contains(entry.occurredAt(), query)
                        || contains(entry.action(), query)
                        || contains(entry.domain(), query)
                        || contains(entry.resourceType(), query)
                        || contains(entry.resourceName(), query)
                        || contains(entry.namespace(), query)
                        || contains(entry.environment(), query)
                        || contains(entry.status(), query)
                        || contains(entry.summary(), query)
                        || contains(entry.command(), query);
    }

    private boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Rewrites the file with only DELETE entries, each re-serialized, and deletes the file when
     * none remain. A line that fails to parse throws out of the loop into the catch, which leaves
     * the file unchanged.
     */
    private void pruneToSeriousEntries() {
        synchronized (lock) {
            if (Files.notExists(logFile)) {
                return;
            }
            try {
                List<String> serious = new ArrayList<>();
                for (String line : Files.readAllLines(logFile)) {
                    String value = line == null ? "" : line.trim();
                    if (value.isBlank()) {
                        continue;
                    }
                    AuditLogEntry entry = objectMapper.readValue(value, AuditLogEntry.class);
                    if (isSeriousAction(entry.action())) {
                        serious.add(objectMapper.writeValueAsString(entry));
                    }
                }
                Files.createDirectories(logFile.getParent());
                if (serious.isEmpty()) {
                    Files.deleteIfExists(logFile);
                } else {
                    Files.write(logFile, serious,
                                    StandardOpenOption.CREATE,
                                    StandardOpenOption.TRUNCATE_EXISTING,
                                    StandardOpenOption.WRITE);
                }
            } catch (IOException ignored) {
                // Best-effort retention pruning.
            }
        }
    }

    /**
     * items holds one page of entries, and total counts every match across the whole file.
     */
    public record PagedAuditResult(List<AuditLogEntry> items, int total) {
    }
}
