/*
 * Stores chat threads as one JSON array in a file beside the settings file. ChatThread records are
 * immutable, so updating a thread means building a replacement with withTitleAndMessages and
 * saving the whole list again through saveAll. Messages per thread and threads per file are both
 * capped, and file permissions follow AiSettingsService.applyOwnerOnlyPermissions.
 */
package com.jalvezo.studio.ai;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class AiThreadStore {

    /**
     * saveAll keeps the first 30 entries of the list it is given, so the caller's ordering decides
     * which threads survive.
     */
    private static final int MAX_THREADS = 30;
    private static final int MAX_MESSAGES_PER_THREAD = 60;

    private final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private final Path threadsFile;

    public AiThreadStore() {
        this(Paths.get(System.getProperty("user.home"), ".jalvezo-studio", "ai", "threads.json"));
    }

    public AiThreadStore(Path threadsFile) {
        this.threadsFile = threadsFile;
    }

    public record ChatThread(String id, String title, String updatedAt, List<AiChatMessage> messages) {
        /**
         * A fresh thread gets a random UUID, the placeholder title and the current instant as an
         * ISO-8601 string.
         */
        public static ChatThread createNew() {
            return new ChatThread(
                    UUID.randomUUID().toString(),
                    "New chat",
                    Instant.now().toString(),
                    new ArrayList<>()
            );
        }

        /**
         * Keeps only the latest 60 messages, so 75 messages become indices 15 to 74. A blank id
         * gets a new UUID, a blank title becomes "New chat", and updatedAt is always reset to now.
         */
        public ChatThread withTitleAndMessages(String newTitle, List<AiChatMessage> newMessages) {
            List<AiChatMessage> safe = newMessages == null ? List.of() : new ArrayList<>(newMessages);
            if (safe.size() > MAX_MESSAGES_PER_THREAD) {
                safe = new ArrayList<>(safe.subList(safe.size() - MAX_MESSAGES_PER_THREAD, safe.size()));
            }
            return new ChatThread(
                    id == null || id.isBlank() ? UUID.randomUUID().toString() : id,
                    newTitle == null || newTitle.isBlank() ? "New chat" : newTitle.trim(),
                    Instant.now().toString(),
                    safe
            );
        }
    }

    /**
     * Returns a mutable list in every case; a missing or unreadable file gives an empty list.
     */
    public List<ChatThread> loadAll() {
        if (Files.notExists(threadsFile)) {
            return new ArrayList<>();
        }
        try {
            List<ChatThread> loaded = mapper.readValue(threadsFile.toFile(), new TypeReference<List<ChatThread>>() {});
            return loaded == null ? new ArrayList<>() : new ArrayList<>(loaded);
        } catch (IOException ignored) {
            return new ArrayList<>();
        }
    }

    public void saveAll(List<ChatThread> threads) {
        List<ChatThread> bounded = threads == null ? List.of() : threads;
        if (bounded.size() > MAX_THREADS) {
            bounded = bounded.subList(0, MAX_THREADS);
        }
        try {
            Path parent = threadsFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
                AiSettingsService.applyOwnerOnlyPermissions(parent, true);
            }
            mapper.writeValue(threadsFile.toFile(), bounded);
            AiSettingsService.applyOwnerOnlyPermissions(threadsFile, false);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save chat threads to " + threadsFile, e);
        }
    }

    /**
     * Collapses every run of whitespace to a single space and caps the result at 42 characters.
     * For example, a 50-character prompt becomes its first 41 characters, trimmed, plus an
     * ellipsis.
     */
    public static String deriveTitle(String firstPrompt) {
        if (firstPrompt == null || firstPrompt.isBlank()) {
            return "New chat";
        }
        String singleLine = firstPrompt.replaceAll("\\s+", " ").trim();
        return singleLine.length() <= 42 ? singleLine : singleLine.substring(0, 41).trim() + "…";
    }
}
