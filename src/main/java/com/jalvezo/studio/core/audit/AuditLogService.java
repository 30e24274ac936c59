/*
 * Keeps a local append-only audit trail of delete actions as one JSON object per line in a
 * per-user file, shared through a single instance. Creation resolves the file location from the
 * operating system and rewrites the existing file to drop any entry that is not a delete. Writes,
 * full reads, filtered paging, clearing and pruning all hold the same lock, so they never
 * interleave within the process. I/O errors are swallowed: writes are lost silently and reads
 * return empty results.
 */
package com.jalvezo.studio.core.audit;

import com.fasterxml.jackson.core.JsonProcessingException;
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
import java.util.UUID;

public final class AuditLogService {

    private static final AuditLogService INSTANCE = new AuditLogService();

    /**
     * Guards every access to logFile within this instance.
     */
    private final Object lock = new Object();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Fixed once at construction; later changes to the environment or config do not move it.
     */
    private final Path logFile;

    private AuditLogService() {
        this.logFile = resolveAuditLogFile();
        // Runs before getInstance can return, so readers never see non-delete entries left from
        // earlier runs.
        pruneToSeriousEntries();
    }

    public static AuditLogService getInstance() {
        return INSTANCE;
    }

    public void recordSuccess(String action, String domain, String resourceType, String resourceName,
            String namespace, String environment, String summary, String command) {
        record(action, domain, resourceType, resourceName, namespace, environment, "SUCCESS", summary, command);
    }

    public void recordFailure(String action, String domain, String resourceType, String resourceName,
            String namespace, String environment, String summary, String command) {
        record(action, domain, resourceType, resourceName, namespace, environment, "FAILED", summary, command);
    }

    public void record(String action, String domain, String resourceType, String resourceName,
            String namespace, String environment, String status, String summary, String command) {
        // Anything but a delete action is dropped before an entry is built, so recordSuccess and
        // recordFailure for other actions write nothing.
        if (!isSeriousAction(action)) {
            return;
        }

        // Null or blank fields are stored as "-", and each entry gets a random id and the current
        // UTC time as ISO-8601 text.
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
                // Creates the log directory on demand, since the file or folder may have been
                // removed by clear() or pruning.
                Files.createDirectories(logFile.getParent());
                String line = mapper.writeValueAsString(entry) + System.lineSeparator();
                Files.writeString(logFile, line, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.APPEND);
            } catch (IOException ignored) {
            }
        }
    }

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
                        entries.add(mapper.readValue(value, AuditLogEntry.class));
                    } catch (JsonProcessingException ignored) {
                    }
                }
                // Sorts on the occurredAt text, newest first; because the null-last comparator is
                // reversed, entries with a null time end up first.
                entries.sort(Comparator.comparing(AuditLogEntry::occurredAt,
                        Comparator.nullsLast(String::compareTo)).reversed());
                return entries;
            } catch (IOException ex) {
                return List.of();
            }
        }
    }

    public record PagedAuditResult(List<AuditLogEntry> items, int total) {
    }

    public PagedAuditResult readPage(String filterText, int pageIndex, int pageSize) {
        synchronized (lock) {
            if (Files.notExists(logFile)) {
                return new PagedAuditResult(List.of(), 0);
            }

            // The term is lowercased once here; contains lowercases each field, which makes the
            // match case-insensitive.
            String term = filterText == null ? "" : filterText.trim().toLowerCase(java.util.Locale.ROOT);
            int safePageIndex = Math.max(0, pageIndex);
            int safePageSize = Math.max(1, pageSize);
            // Only the last keep matching lines in file order are held in memory. E.g. pageIndex 2
            // and pageSize 10 keep the last 30 matches; after sorting newest first the page is
            // items 20 to 29, while total still counts every match.
            int keep = (safePageIndex + 1) * safePageSize;
            ArrayDeque<AuditLogEntry> tail = new ArrayDeque<>(keep);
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
                        entry = mapper.readValue(value, AuditLogEntry.class);
                    } catch (JsonProcessingException ignored) {
                        continue;
                    }
                    if (!matches(entry, term)) {
                        continue;
                    }

                    total++;
                    tail.addLast(entry);
                    while (tail.size() > keep) {
                        tail.removeFirst();
                    }
                }
            } catch (IOException ex) {
                // As in readAll, a read failure makes the whole page empty with a total of
                // zero.
                return new PagedAuditResult(List.of(), 0);
            }

            List<AuditLogEntry> descending = new ArrayList<>(tail);
            descending.sort(Comparator.comparing(AuditLogEntry::occurredAt,
                    Comparator.nullsLast(String::compareTo)).reversed());

            // from and to are clamped to the deque size, so a page past the end returns an empty
            // list with the real total.
            int from = Math.min(safePageIndex * safePageSize, descending.size());
            int to = Math.min(from + safePageSize, descending.size());
            return new PagedAuditResult(descending.subList(from, to), total);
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
            }
        }
    }

    private Path resolveAuditLogFile() {
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                // On Windows without APPDATA the method falls through to the home-directory path
                // used by other systems.
                return Paths.get(appData, "JalveZoStudio", "logs", "audit-log.jsonl");
            }
        } else if (os.contains("mac")) {
            return Paths.get(System.getProperty("user.home"), "Library", "Application Support",
                    "JalveZoStudio", "logs", "audit-log.jsonl");
        }
        // Uses the config directory name from AppConfig, which triggers its lazy load.
        return Paths.get(System.getProperty("user.home"), AppConfig.getConfigDirName(), "logs", "audit-log.jsonl");
    }

    private String normalize(String value) {
        return value != null && !value.isBlank() ? value.trim() : "-";
    }

    private boolean isSeriousAction(String action) {
        if (action == null || action.isBlank()) {
            return false;
        }

        String normalized = action.trim().toUpperCase(java.util.Locale.ROOT);
        // Case and surrounding spaces are ignored, so " delete " counts.
        return "DELETE".equals(normalized);
    }

    private boolean matches(AuditLogEntry entry, String term) {
        if (entry == null) {
            return false;
        }
        if (term == null || term.isBlank()) {
            return true;
        }
        // Matches when any field, including the timestamp text, contains the term.
        return contains(entry.occurredAt(), term) || contains(entry.action(), term)
                || contains(entry.domain(), term) || contains(entry.resourceType(), term)
                || contains(entry.resourceName(), term) || contains(entry.namespace(), term)
                || contains(entry.environment(), term) || contains(entry.status(), term)
                || contains(entry.summary(), term) || contains(entry.command(), term);
    }

    private boolean contains(String value, String term) {
        return value != null && value.toLowerCase(java.util.Locale.ROOT).contains(term);
    }

    private void pruneToSeriousEntries() {
        synchronized (lock) {
            if (Files.notExists(logFile)) {
                return;
            }
            try {
                List<String> retained = new ArrayList<>();
                for (String line : Files.readAllLines(logFile)) {
                    String value = line == null ? "" : line.trim();
                    if (value.isBlank()) {
                        continue;
                    }
                    // Each retained line is reparsed and rewritten, so stored lines take the
                    // current serialized form; a malformed line throws and leaves the file
                    // untouched.
                    AuditLogEntry entry = mapper.readValue(value, AuditLogEntry.class);
                    if (isSeriousAction(entry.action())) {
                        retained.add(mapper.writeValueAsString(entry));
                    }
                }
                Files.createDirectories(logFile.getParent());
                // With nothing left to keep, the file is removed instead of left empty.
                if (retained.isEmpty()) {
                    Files.deleteIfExists(logFile);
                    return;
                }
                Files.write(logFile, retained, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
            } catch (IOException ignored) {
            }
        }
    }
}
