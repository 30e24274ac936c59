/*
 * Persists AiProviderSettings as indented JSON in a single file, by default under the user's home
 * directory. load falls back to the Ikuby defaults when the file is missing or unreadable, and
 * both load and save pass values through sanitize. After writing, the directory and file are
 * restricted to their owner where the file system supports POSIX permissions. AiThreadStore reuses
 * that same helper.
 */
package com.jalvezo.studio.ai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

public final class AiSettingsService {

    private final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private final Path settingsFile;

    public AiSettingsService() {
        this(Paths.get(System.getProperty("user.home"), ".jalvezo-studio", "ai", "assistant-settings.json"));
    }

    public AiSettingsService(Path settingsFile) {
        this.settingsFile = settingsFile;
    }

    /**
     * Any IOException, including malformed JSON, yields the defaults instead of an error, so an
     * unreadable file is ignored until the next save overwrites it.
     */
    public AiProviderSettings load() {
        if (Files.notExists(settingsFile)) {
            return defaults();
        }
        try {
            return mapper.readValue(settingsFile.toFile(), AiProviderSettings.class).sanitize();
        } catch (IOException e) {
            return defaults();
        }
    }

    /**
     * A null argument saves the defaults, and write failures are wrapped in an unchecked
     * RuntimeException.
     */
    public void save(AiProviderSettings settings) {
        AiProviderSettings sanitized = settings == null ? defaults() : settings.sanitize();
        try {
            Path parent = settingsFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
                applyOwnerOnlyPermissions(parent, true);
            }
            mapper.writeValue(settingsFile.toFile(), sanitized);
            applyOwnerOnlyPermissions(settingsFile, false);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save AI settings", e);
        }
    }

    public Path settingsFile() {
        return settingsFile;
    }

    /**
     * Does nothing for a null or missing path, or on file systems without a POSIX view.
     * Directories get rwx------ and files get rw-------, and any failure to set them is ignored.
     */
    public static void applyOwnerOnlyPermissions(Path path, boolean isDirectory) {
        if (path == null || !Files.exists(path)) {
            return;
        }
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            try {
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString(
                        isDirectory ? "rwx------" : "rw-------"
                );
                Files.setPosixFilePermissions(path, perms);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Uses the Ikuby profile's endpoint and model with an empty key and system prompt, so
     * effectiveSystemPrompt returns the built-in text.
     */
    private AiProviderSettings defaults() {
        return new AiProviderSettings(
                AiProviderProfile.IKUBY,
                AiProviderProfile.IKUBY.providerType(),
                AiProviderProfile.IKUBY.defaultEndpoint(),
                AiProviderProfile.IKUBY.defaultModel(),
                "",
                0.2d,
                ""
        );
    }
}
