/*
 * Routes assistant requests either to the Ikuby RAG client or to a provider client chosen by
 * protocol type. Every public entry point first sanitizes the settings and validates the endpoint.
 * The general chat path sends a system prompt, the last few history messages and one assembled
 * user message. The intent path asks the model for a JSON object and parses it into an
 * AiLlmToolIntent. Loading and saving settings is delegated to AiSettingsService, and the provider
 * map is filled once in the constructor and only read afterwards.
 */
package com.jalvezo.studio.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class AiAssistantService {

    /**
     * Shared by all instances and used only to read the model's JSON reply in parseIntentResponse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AiSettingsService settingsService;
    /**
     * Holds one client per AiProviderType, keyed by the type that sanitized settings carry and
     * looked up through client().
     */
    private final Map<AiProviderType, AiProviderClient> providers = new EnumMap<>(AiProviderType.class);
    private final IkubyRagClient ikubyClient = new IkubyRagClient();

    public AiAssistantService(AiSettingsService settingsService) {
        this.settingsService = settingsService;
        providers.put(AiProviderType.OLLAMA, new OllamaAiClient());
        providers.put(AiProviderType.OPENAI_COMPATIBLE, new OpenAiCompatibleClient());
        providers.put(AiProviderType.ANTHROPIC, new AnthropicAiClient());
    }

    public CompletableFuture<IkubyChatResult> askIkuby(AiProviderSettings settings,
                                                        List<AiChatMessage> conversationHistory,
                                                        Map<String, String> clusterContext,
                                                        String prompt,
                                                        String providerOverride) {
        // sanitize fills a blank endpoint from the profile default, so validation checks the URL
        // that will actually be used rather than the raw input.
        AiProviderSettings sanitized = settings.sanitize();
        validateEndpoint(sanitized);
        List<AiChatMessage> messages = new ArrayList<>();
        if (conversationHistory != null && !conversationHistory.isEmpty()) {
            // Only the last 8 history messages are sent: with 12 messages from is 4 and indices 4
            // to 11 are kept, while with 5 messages from clamps to 0.
            int from = Math.max(0, conversationHistory.size() - 8);
            messages.addAll(conversationHistory.subList(from, conversationHistory.size()));
        }
        // A null prompt becomes an empty user message rather than being dropped, so the list
        // always ends with a user turn. No system prompt or model check applies on this path, and
        // the cluster context map and provider override go to the Ikuby client as given.
        messages.add(AiChatMessage.user(prompt == null ? "" : prompt.trim()));
        return ikubyClient.chatWithMeta(sanitized, messages, clusterContext, providerOverride);
    }

    public CompletableFuture<JsonNode> listIkubyProviders(AiProviderSettings settings) {
        AiProviderSettings sanitized = settings.sanitize();
        validateEndpoint(sanitized);
        return ikubyClient.listProviders(sanitized);
    }

    public CompletableFuture<JsonNode> switchIkubyProvider(AiProviderSettings settings, String provider, String adminToken) {
        AiProviderSettings sanitized = settings.sanitize();
        validateEndpoint(sanitized);
        return ikubyClient.setActiveProvider(sanitized, provider, adminToken);
    }

    public AiProviderSettings loadSettings() {
        return settingsService.load();
    }

    public void saveSettings(AiProviderSettings settings) {
        settingsService.save(settings);
    }

    public CompletableFuture<String> testConnection(AiProviderSettings settings) {
        AiProviderSettings sanitized = settings.sanitize();
        try {
            validateEndpoint(sanitized);
        } catch (IllegalStateException e) {
            return CompletableFuture.failedFuture(e);
        }
        // The Ikuby profile is tested through the Ikuby client whatever its provider type says;
        // every other profile goes to the client registered for its provider type.
        if (sanitized.profile() == AiProviderProfile.IKUBY) {
            return ikubyClient.testConnection(sanitized);
        }
        return client(sanitized.providerType()).test(sanitized);
    }

    public CompletableFuture<String> ask(AiProviderSettings settings,
                                         List<AiChatMessage> conversationHistory,
                                         AiContextSnapshot contextSnapshot,
                                         String prompt,
                                         String errorText,
                                         boolean includeContext) {
        AiProviderSettings sanitized = settings.sanitize();
        validateEndpoint(sanitized);
        // sanitize substitutes the profile's default model for a blank one, so this only fires
        // when the profile supplies no usable default.
        if (sanitized.model() == null || sanitized.model().isBlank()) {
            throw new IllegalStateException("Model name is required");
        }

        // The user message is assembled in a fixed order: the optional context block, then the
        // optional log-analysis block with its numbered instructions, then the prompt or the
        // default briefing request.
        StringBuilder user = new StringBuilder();
        if (includeContext && contextSnapshot != null) {
            user.append("Current operational context:\n").append(contextSnapshot.toPromptBlock()).append("\n\n");
        }
        if (errorText != null && !errorText.isBlank()) {
            user.append("Logs, error text, or deployment output to analyze:\n")
                    .append(errorText.trim())
                    .append("\n\n");
            user.append("Please:\n")
                    .append("1. explain in plain English what this output is telling us\n")
                    .append("2. highlight the strongest evidence or suspicious lines\n")
                    .append("3. identify the most likely issue and confidence level\n")
                    .append("4. keep the reply short and operational\n\n");
        }
        // A blank prompt is replaced by a short default request, so even a request that carries
        // only errorText ends with an instruction.
        user.append(prompt == null || prompt.isBlank()
                ? """
                Explain the current situation briefly.
                Keep the reply short and do not add suggested next actions unless explicitly asked.
                """.trim()
                : prompt.trim());

        List<AiChatMessage> messages = new ArrayList<>();
        // Messages go in the order system prompt, trimmed history, new user message. A blank
        // custom system prompt falls back to the built-in one.
        messages.add(AiChatMessage.system(sanitized.effectiveSystemPrompt()));
        if (conversationHistory != null && !conversationHistory.isEmpty()) {
            int from = Math.max(0, conversationHistory.size() - 8);
            messages.addAll(conversationHistory.subList(from, conversationHistory.size()));
        }
        // Only the newly assembled user text passes through IkubySecretRedactor.redact; history
        // messages are added as they were stored.
        messages.add(AiChatMessage.user(IkubySecretRedactor.redact(user.toString())));

        return chat(sanitized, messages);
    }

    public CompletableFuture<AiLlmToolIntent> extractKubernetesIntent(AiProviderSettings settings,
                                                                      AiContextSnapshot contextSnapshot,
                                                                      String prompt) {
        AiProviderSettings sanitized = settings.sanitize();
        validateEndpoint(sanitized);
        if (sanitized.model() == null || sanitized.model().isBlank()) {
            throw new IllegalStateException("Model name is required");
        }

        // The system message fixes the JSON keys and intent names that parseIntentResponse reads,
        // so renaming a key here needs the same change there.
        List<AiChatMessage> messages = List.of(
                AiChatMessage.system("""
                        You extract Kubernetes read-only operator intent.
                        Reply with JSON only. No markdown. No explanation.
                        Use this schema:
                        {
                          "intent": "NONE|LIST_PODS|LIST_DEPLOYMENTS|LIST_SERVICES|LIST_NAMESPACES|LIST_NODES|LIST_EVENTS|TOP_PODS|TOP_SINGLE_POD|TOP_NAMESPACE_PODS|DESCRIBE_RESOURCE|DESCRIBE_INGRESS|FETCH_POD_LOGS|FETCH_POD_EVENTS|LIST_DEPLOYMENT_PODS|LIST_SERVICE_PODS|LIST_SERVICE_ENDPOINTS",
                          "resource": "pod|deployment|service|node|namespace|ingress|event|pods|deployments|services|nodes|namespaces|events|null",
                          "target": "resource-name-or-null",
                          "namespace": "namespace-or-null",
                          "allNamespaces": true,
                          "analyzeAfter": false
                        }
                        Rules:
                        - Return intent NONE if the request is not a clear Kubernetes query command.
                        - Only extract safe read-only Kubernetes intents.
                        - Never invent mutation commands.
                        - Use allNamespaces=true only when the user explicitly asks for all namespaces.
                        - Use namespace only if the user explicitly names one.
                        - For describe pod/deployment/service/node use intent DESCRIBE_RESOURCE and set resource.
                        - For describe ingress use DESCRIBE_INGRESS.
                        - For logs/events/top single pod/list deployment pods/list service pods/list service endpoints, target is required.
                        - Keep target as the raw Kubernetes name only.
                        """),
                AiChatMessage.user(buildIntentExtractionPrompt(contextSnapshot, prompt))
        );

        // A reply that cannot be parsed completes the future with null rather than failing it, so
        // callers must treat null as meaning no intent.
        return chat(sanitized, messages)
                .thenApply(this::parseIntentResponse);
    }

    /**
     * Like testConnection, the Ikuby profile chats through the Ikuby client, whose base URL keeps
     * the /api/v1/ai path; every other profile goes to the client for its provider type.
     */
    private CompletableFuture<String> chat(AiProviderSettings sanitized, List<AiChatMessage> messages) {
        if (sanitized.profile() == AiProviderProfile.IKUBY) {
            return ikubyClient.chatWithMeta(sanitized, messages, null, null).thenApply(IkubyChatResult::reply);
        }
        return client(sanitized.providerType()).chat(sanitized, messages);
    }

    /**
     * Throws IllegalStateException for a type with no registered client, including a null type.
     */
    private AiProviderClient client(AiProviderType type) {
        AiProviderClient client = providers.get(type);
        if (client == null) {
            throw new IllegalStateException("Unsupported AI provider: " + type);
        }
        return client;
    }

    static void validateEndpoint(AiProviderSettings settings) {
        if (settings == null || settings.endpoint() == null || settings.endpoint().isBlank()) {
            throw new IllegalStateException("Endpoint is required");
        }
        try {
            URI uri = URI.create(settings.endpoint().trim());
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                throw new IllegalStateException("Endpoint URL must use http or https scheme: " + settings.endpoint());
            }
            if (uri.getHost() == null || uri.getHost().isBlank()) {
                throw new IllegalStateException("Endpoint URL must contain a valid host: " + settings.endpoint());
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Invalid endpoint URL format: " + settings.endpoint(), e);
        }
    }

    /**
     * Without a snapshot the prompt is just the "User request:" header followed by the trimmed
     * request; a null request leaves the header with nothing after it.
     */
    private String buildIntentExtractionPrompt(AiContextSnapshot contextSnapshot, String prompt) {
        StringBuilder user = new StringBuilder();
        if (contextSnapshot != null) {
            user.append("Current cluster context:\n").append(contextSnapshot.toPromptBlock()).append("\n\n");
        }
        user.append("User request:\n").append(prompt == null ? "" : prompt.trim());
        return user.toString();
    }

    /**
     * Returns null for a blank reply, a reply without braces, a missing or "null" intent, or any
     * parse error. The intent is upper-cased, and allNamespaces and analyzeAfter are false when
     * absent.
     */
    private AiLlmToolIntent parseIntentResponse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String json = extractJsonObject(raw);
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            JsonNode root = MAPPER.readTree(json);
            String intent = normalizeNullable(root.path("intent").asText(null));
            if (intent == null) {
                return null;
            }
            return new AiLlmToolIntent(
                    intent.toUpperCase(Locale.ROOT),
                    normalizeNullable(root.path("resource").asText(null)),
                    normalizeNullable(root.path("target").asText(null)),
                    normalizeNullable(root.path("namespace").asText(null)),
                    root.path("allNamespaces").asBoolean(false),
                    root.has("analyzeAfter") && root.path("analyzeAfter").asBoolean(false)
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Strips one surrounding code fence, with or without a language tag, then takes the span from
     * the first '{' to the last '}'. A fenced json block holding {"intent":"LIST_PODS"} yields
     * just that object, and "Here: {...} done" yields only the braces part. Text with no closing
     * brace after an opening one gives null.
     */
    private String extractJsonObject(String raw) {
        String value = raw.trim();
        if (value.startsWith("```")) {
            value = value.replaceFirst("^```[a-zA-Z]*\\s*", "");
            value = value.replaceFirst("\\s*```$", "");
        }
        int start = value.indexOf('{');
        int end = value.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return value.substring(start, end + 1);
        }
        return null;
    }

    /**
     * Treats the word "null" in any letter case as absent, because the schema shows null inside
     * quoted strings and the model may echo it as text.
     */
    private String normalizeNullable(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        if (normalized.isBlank() || "null".equalsIgnoreCase(normalized)) {
            return null;
        }
        return normalized;
    }
}
