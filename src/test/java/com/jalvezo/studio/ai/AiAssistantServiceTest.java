package com.jalvezo.studio.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the AI providers' stand-in (stubs/ai), whose address stubs/start exports. */
class AiAssistantServiceTest {

    private static final String STAND_IN = System.getenv().getOrDefault(
            "JALVEZO_AI_BASE_URL", AiProviderProfile.OLLAMA.defaultEndpoint());

    @TempDir
    Path dir;

    private AiAssistantService service() {
        return new AiAssistantService(new AiSettingsService(dir.resolve("ai/assistant-settings.json")));
    }

    private static AiProviderSettings settings(AiProviderProfile profile, String apiKey) {
        return new AiProviderSettings(profile, null, STAND_IN, "", apiKey, null, "");
    }

    @Test
    void providerSettingsAreSavedReloadedAndChecked() throws Exception {
        AiAssistantService service = service();
        service.saveSettings(settings(AiProviderProfile.OPENAI, "Bearer 'sk-test'"));

        AiProviderSettings loaded = service().loadSettings();
        assertEquals(AiProviderProfile.OPENAI, loaded.profile());
        assertEquals(STAND_IN, loaded.endpoint());
        assertEquals("gpt-4o", loaded.model());
        assertEquals("sk-test", loaded.apiKey());
        assertTrue(service.testConnection(loaded).get(30, TimeUnit.SECONDS).startsWith("Connected"));

        ExecutionException refused = assertThrows(ExecutionException.class, () -> service.testConnection(
                new AiProviderSettings(AiProviderProfile.OLLAMA, null, "file:///tmp/model", "", "", null, "")).get(30, TimeUnit.SECONDS));
        assertTrue(refused.getCause().getMessage().contains("must use http or https"));
        assertFalse(new OllamaSetupService().status("htp:/bad").get(30, TimeUnit.SECONDS).running());
        ExecutionException noKey = assertThrows(ExecutionException.class,
                () -> service.testConnection(settings(AiProviderProfile.ANTHROPIC, "")).get(30, TimeUnit.SECONDS));
        assertTrue(noKey.getCause().getMessage().contains("API key is required"));
    }

    @Test
    void eachProviderAnswersTheQuestion() throws Exception {
        AiAssistantService service = service();
        for (AiProviderProfile profile : AiProviderProfile.values()) {
            String reply = service.ask(settings(profile, "key-for-test"), List.of(), null,
                    "Why does web-1 restart?", null, false).get(30, TimeUnit.SECONDS);
            assertTrue(reply.contains("> Why does web-1 restart?"), profile + ": " + reply);
        }
    }

    @Test
    void secretsAreRedactedBeforeSending() throws Exception {
        String reply = service().ask(settings(AiProviderProfile.OLLAMA, ""), List.of(), null,
                "Login fails with DB_PASSWORD=hunter2 and Authorization: Bearer abcdef123456", null, false)
                .get(30, TimeUnit.SECONDS);
        assertTrue(reply.contains("DB_PASSWORD=[REDACTED]"), reply);
        assertFalse(reply.contains("hunter2") || reply.contains("abcdef123456"), reply);
    }

    @Test
    void clusterQuestionsBecomeToolIntents() throws Exception {
        AiAssistantService service = service();
        AiLlmToolIntent logs = service.extractKubernetesIntent(settings(AiProviderProfile.OLLAMA, ""), null,
                "show logs for pod web-1 in namespace shop").get(30, TimeUnit.SECONDS);
        assertEquals("FETCH_POD_LOGS", logs.intent());
        assertEquals("web-1", logs.target());
        assertEquals("shop", logs.namespace());
        assertTrue(service.extractKubernetesIntent(settings(AiProviderProfile.OLLAMA, ""), null, "good morning")
                .get(30, TimeUnit.SECONDS).isNone());
    }
}
