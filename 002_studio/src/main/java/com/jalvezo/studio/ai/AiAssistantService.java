/*
 * Builds chat requests for a language-model provider and sends them through a client chosen by
 * provider type. Every public call first sanitizes the settings and checks the endpoint, so bad
 * configuration throws synchronously before any future exists; callers must handle both thrown
 * exceptions and failed futures. ask puts one user prompt, built from optional context, an
 * optional log draft and the question, after a system prompt and recent history.
 * extractKubernetesIntent asks the model for a JSON object and parses it into an AiLlmToolIntent,
 * yielding null when no usable intent comes back. Loading and saving settings is passed through to
 * AiSettingsService.
 */
package com.jalvezo.studio.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class AiAssistantService
{

    /**
     * Shared Jackson mapper used only to read the model's intent JSON; it keeps no per-request
     * state.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AiSettingsService settingsService;
    /**
     * Filled once in the constructor with one client per supported provider type; client() throws
     * for any type without an entry.
     */
    private final Map<AiProviderType, AiProviderClient> providers = new EnumMap<>(AiProviderType.class);

    public AiAssistantService(AiSettingsService settingsService)
    {
        this.settingsService = settingsService;
        providers.put(AiProviderType.OLLAMA, new OllamaAiClient());
        providers.put(AiProviderType.OPENAI_COMPATIBLE, new OpenAiCompatibleClient());
    }

    public AiProviderSettings loadSettings()
    {
        return settingsService.load();
    }

    public void saveSettings(AiProviderSettings settings)
    {
        settingsService.save(settings);
    }

    public CompletableFuture<String> testConnection(AiProviderSettings settings)
    {
        // sanitize fills in defaults from the profile, so settings with a blank endpoint can still
        // pass here if their profile supplies one.
        AiProviderSettings sanitized = settings.sanitize();
        validateEndpoint(sanitized);
        return client(sanitized.providerType()).test(sanitized);
    }

    public CompletableFuture<String> ask(AiProviderSettings settings,
                                         List<AiChatMessage> history,
                                         AiContextSnapshot context,
                                         String question,
                                         String logDraft,
                                         boolean includeContext)
    {
        AiProviderSettings sanitized = settings.sanitize();
        validateEndpoint(sanitized);
        // The model check sits in ask and extractKubernetesIntent but not in testConnection, so a
        // connection test can run without a model name.
        if (sanitized.model() == null || sanitized.model().isBlank())
        {
            throw new IllegalStateException("Model name is required");
        }
        // The prompt is built in a fixed order: context block, then pasted logs with the four-step
        // analysis request, then the question, so the question is always the last thing the model
        // reads.
        StringBuilder prompt = new StringBuilder();
        if (includeContext && context != null)
        {
            prompt.append("Current operational context:\n")
                    .append(context.toPromptBlock())
                    .append("\n\n");
        }
        if (logDraft != null && !logDraft.isBlank())
        {
            prompt.append("Logs, error text, or deployment output to analyze:\n")
                    .append(logDraft.trim())
                    .append("\n\n");
            prompt.append("Please:\n")
                    .append("1. explain in plain English what this output is telling us\n")
                    .append("2. highlight the strongest evidence or suspicious lines\n")
                    .append("3. identify the most likely issue and confidence level\n")
                    .append("4. keep the reply short and operational\n\n");
        }
        // A blank or null question is replaced by a short default request that also asks the model
        // not to volunteer next actions.
        prompt.append(question == null || question.isBlank()
                ? """
                Explain the current situation briefly.
                Keep the reply short and do not add suggested next actions unless explicitly asked.
                """.trim()
                : question.trim());

        List<AiChatMessage> messages = new ArrayList<>();
        // The system prompt is always the first message; effectiveSystemPrompt falls back to the
        // built-in prompt when the configured one is blank.
        messages.add(AiChatMessage.system(sanitized.effectiveSystemPrompt()));
        if (history != null && !history.isEmpty())
        {
            // Only the most recent eight messages are sent along
            int from = Math.max(0, history.size() - 8);
            messages.addAll(history.subList(from, history.size()));
        }
        // The assembled prompt goes last, after history, and is not added to the caller's history
        // list.
        messages.add(AiChatMessage.user(prompt.toString()));
        return client(sanitized.providerType()).chat(sanitized, messages);
    }

    public CompletableFuture<AiLlmToolIntent> extractKubernetesIntent(AiProviderSettings settings,
                                                                      AiContextSnapshot context,
                                                                      String userMessage)
    {
        AiProviderSettings sanitized = settings.sanitize();
        validateEndpoint(sanitized);
        if (sanitized.model() == null || sanitized.model().isBlank())
        {
            throw new IllegalStateException("Model name is required");
        }
        // The system message fixes the reply schema and the allowed intent names;
        // parseIntentResponse relies on the reply holding a single JSON object with an "intent"
        // field.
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
                AiChatMessage.user(buildIntentExtractionPrompt(context, userMessage))
        );
        // Parsing runs on completion; a reply that cannot be parsed completes the future with null
        // rather than failing it.
        return client(sanitized.providerType()).chat(sanitized, messages)
                .thenApply(this::parseIntentResponse);
    }

    private AiProviderClient client(AiProviderType providerType)
    {
        // EnumMap.get returns null for a null key instead of throwing, so a missing provider type
        // also ends in the IllegalStateException below.
        AiProviderClient client = providers.get(providerType);
        if (client == null)
        {
            throw new IllegalStateException("Unsupported AI provider: " + providerType);
        }
        return client;
    }

    private void validateEndpoint(AiProviderSettings settings)
    {
        if (settings.endpoint() == null || settings.endpoint().isBlank())
        {
            throw new IllegalStateException("Endpoint is required");
        }
    }

    /**
     * Produces the user message for intent extraction: an optional "Current cluster context" block
     * followed by the trimmed request; a null request leaves the request section empty.
     */
    private String buildIntentExtractionPrompt(AiContextSnapshot context, String userMessage)
    {
        StringBuilder builder = new StringBuilder();
        if (context != null)
        {
            builder.append("Current cluster context:\n")
                    .append(context.toPromptBlock())
                    .append("\n\n");
        }
        builder.append("User request:\n")
                .append(userMessage == null ? "" : userMessage.trim());
        return builder.toString();
    }

    /**
     * Returns null for a blank reply, a reply with no brace-delimited span, JSON that fails to
     * parse, or a missing or "null" intent; otherwise the intent is upper-cased with Locale.ROOT,
     * so "list_pods" becomes "LIST_PODS" whatever the default locale.
     */
    private AiLlmToolIntent parseIntentResponse(String response)
    {
        if (response == null || response.isBlank())
        {
            return null;
        }
        String jsonPayload = extractJsonObject(response);
        if (jsonPayload == null || jsonPayload.isBlank())
        {
            return null;
        }
        try
        {
            JsonNode root = MAPPER.readTree(jsonPayload);
            // path never returns null, and asText(null) gives null for a missing field, which
            // normalizeNullable passes through.
            String intent = normalizeNullable(root.path("intent").asText(null));
            if (intent == null)
            {
                return null;
            }
            // allNamespaces and analyzeAfter both come out false when the field is absent.
            return new AiLlmToolIntent(
                    intent.toUpperCase(Locale.ROOT),
                    normalizeNullable(root.path("resource").asText(null)),
                    normalizeNullable(root.path("target").asText(null)),
                    normalizeNullable(root.path("namespace").asText(null)),
                    root.path("allNamespaces").asBoolean(false),
                    root.has("analyzeAfter") && root.path("analyzeAfter").asBoolean(false)
            );
        }
        catch (Exception ignored)
        {
            // Any parse or mapping failure is treated as "no intent" instead of failing the
            // future.
            return null;
        }
    }

    /**
     * Trims, removes an optional surrounding code fence, then keeps the span from the first '{' to
     * the last '}'. Example: a fenced reply ```json {"intent":"LIST_PODS"} ``` becomes
     * {"intent":"LIST_PODS"}, and "Sure: {...} done" keeps only the braces. Returns null when
     * there is no '{' or the last '}' comes before it.
     */
    private String extractJsonObject(String response)
    {
        String trimmed = response.trim();
        // Strip a surrounding markdown code fence, if any
        if (trimmed.startsWith("```"))
        {
            // Strips the opening fence with its optional language tag and the whitespace after it,
            // then the closing fence with the whitespace before it.
            trimmed = trimmed.replaceFirst("^```[a-zA-Z]*\\s*", "");
            trimmed = trimmed.replaceFirst("\\s*```$", "");
        }
        int start = trimmed.indexOf('{');
        int end = trimmed.lastIndexOf('}');
        if (start < 0 || end <= start)
        {
            return null;
        }
        return trimmed.substring(start, end + 1);
    }

    /**
     * Maps null, blank text and the literal string "null" in any case to null, so a model that
     * writes "null" as text is treated like an absent value.
     */
    private String normalizeNullable(String value)
    {
        if (value == null)
        {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isBlank() || "null".equalsIgnoreCase(trimmed))
        {
            return null;
        }
        return trimmed;
    }
}
