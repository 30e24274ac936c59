/*
 * Stores provider settings as indented JSON in a fixed file under the user's home directory. load
 * returns built-in defaults when the file is missing or cannot be read, and sanitizes whatever it
 * reads. save sanitizes before writing, uses defaults for null input and creates the parent
 * directories first.
 */
package com.jalvezo.studio.ai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class AiSettingsService
{

    private final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    /**
     * Resolved once per instance, at construction, from the user.home system property.
     */
    private final Path settingsFile = Paths.get(System.getProperty("user.home"), ".jalvezo-studio", "ai", "assistant-settings.json");

    public AiProviderSettings load()
    {
        if (Files.notExists(settingsFile))
        {
            return defaults();
        }
        try
        {
            // Read errors, including malformed JSON, fall back silently to defaults rather than
            // reaching the caller.
            return mapper.readValue(settingsFile.toFile(), AiProviderSettings.class).sanitize();
        }
        catch (IOException ignored)
        {
            return defaults();
        }
    }

    public void save(AiProviderSettings settings)
    {
        AiProviderSettings sanitized = settings == null ? defaults() : settings.sanitize();
        try
        {
            Files.createDirectories(settingsFile.getParent());
            mapper.writeValue(settingsFile.toFile(), sanitized);
        }
        catch (IOException ex)
        {
            // Write failures, unlike read failures, reach the caller as an unchecked exception.
            throw new RuntimeException("Failed to save AI settings", ex);
        }
    }

    public Path settingsFile()
    {
        return settingsFile;
    }

    /**
     * Returned as built, without going through sanitize, with an empty API key and system prompt.
     */
    private AiProviderSettings defaults()
    {
        return new AiProviderSettings(
                AiProviderProfile.OLLAMA,
                AiProviderType.OLLAMA,
                "http://localhost:11434",
                "llama3.2",
                "",
                0.2,
                ""
        );
    }
}
