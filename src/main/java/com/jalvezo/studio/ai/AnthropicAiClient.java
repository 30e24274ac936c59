/*
 * Sends chat conversations to the Anthropic Messages API and checks that a configured key works.
 * chat builds a request body with buildPayload, posts it with the key and version headers to the
 * base URL plus "/v1/messages", and turns the reply into text through parseResponse. test posts a
 * one-token ping with a short timeout and only checks the status. Both fail their future at once
 * when no key is set, and turn any status of 300 or above into an IllegalStateException carrying
 * the API's error message. Each instance keeps one HttpClient and one ObjectMapper for all calls.
 */
package com.jalvezo.studio.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * AI client for Anthropic (Claude).
 * Targets the Anthropic Messages API.
 */
public final class AnthropicAiClient implements AiProviderClient {

    /**
     * Used whenever the settings give no model or a blank one.
     */
    private static final String DEFAULT_MODEL = "claude-3-5-sonnet-20241022";
    /**
     * Sent as the anthropic-version header on every request.
     */
    private static final String ANTHROPIC_VERSION = "2023-06-01";
    /**
     * Output cap for chat; test uses 1 instead.
     */
    private static final int DEFAULT_MAX_TOKENS = 4096;

    /**
     * Shared by chat and test; connects within 10 seconds, while each request sets its own overall
     * timeout of 90 seconds for chat and 12 for test.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public CompletableFuture<String> chat(AiProviderSettings settings, List<AiChatMessage> messages) {
        // The key is checked before any I/O, so a missing key shows up as a failed future rather
        // than a thrown exception.
        if (settings.apiKey() == null || settings.apiKey().isBlank()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Anthropic API key is required"));
        }
        try {
            Map<String, Object> payload = buildPayload(settings, messages, DEFAULT_MAX_TOKENS);
            HttpRequest request = HttpRequest.newBuilder(URI.create(base(settings) + "/v1/messages"))
                    .timeout(Duration.ofSeconds(90))
                    .header("Content-Type", "application/json")
                    .header("x-api-key", settings.apiKey().trim())
                    .header("anthropic-version", ANTHROPIC_VERSION)
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(payload)))
                    .build();
            return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> parseResponse(response.statusCode(), response.body()));
        } catch (IOException ex) {
            // Reached when the payload cannot be serialized to JSON.
            return CompletableFuture.failedFuture(ex);
        }
    }

    @Override
    public CompletableFuture<String> test(AiProviderSettings settings) {
        if (settings.apiKey() == null || settings.apiKey().isBlank()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Anthropic API key is required"));
        }
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            String model = (settings.model() == null || settings.model().isBlank()) ? DEFAULT_MODEL : settings.model().trim();
            payload.put("model", model);
            // A single token keeps the check cheap; the reply body is ignored and success only
            // means a status below 300.
            payload.put("max_tokens", 1);
            payload.put("messages", List.of(Map.of("role", "user", "content", "ping")));
            HttpRequest request = HttpRequest.newBuilder(URI.create(base(settings) + "/v1/messages"))
                    .timeout(Duration.ofSeconds(12))
                    .header("Content-Type", "application/json")
                    .header("x-api-key", settings.apiKey().trim())
                    .header("anthropic-version", ANTHROPIC_VERSION)
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(payload)))
                    .build();
            return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        if (response.statusCode() >= 300) {
                            throw new IllegalStateException(extractErrorMessage(response.statusCode(), response.body()));
                        }
                        return "Connected to Anthropic (Claude) API successfully.";
                    });
        } catch (IOException ex) {
            return CompletableFuture.failedFuture(ex);
        }
    }

    Map<String, Object> buildPayload(AiProviderSettings settings, List<AiChatMessage> messages, int maxTokens) {
        Map<String, Object> payload = new LinkedHashMap<>();
        String model = (settings.model() == null || settings.model().isBlank())
                ? DEFAULT_MODEL
                : settings.model().trim();
        payload.put("model", model);
        payload.put("max_tokens", maxTokens);
        if (settings.temperature() != null) {
            payload.put("temperature", settings.temperature());
        }

        // Anthropic takes system text as a top-level "system" field, so the prompt from the
        // settings comes first and each system message is appended after a blank line instead of
        // being sent as a message.
        StringBuilder systemPrompt = new StringBuilder();
        if (settings.effectiveSystemPrompt() != null && !settings.effectiveSystemPrompt().isBlank()) {
            systemPrompt.append(settings.effectiveSystemPrompt().trim());
        }

        List<Map<String, String>> anthropicMessages = new ArrayList<>();
        if (messages != null) {
            for (AiChatMessage msg : messages) {
                if (msg == null) {
                    continue;
                }
                if ("system".equalsIgnoreCase(msg.role())) {
                    if (msg.content() != null && !msg.content().isBlank()) {
                        if (!systemPrompt.isEmpty()) {
                            systemPrompt.append("\n\n");
                        }
                        systemPrompt.append(msg.content().trim());
                    }
                    continue;
                }
                // Any role other than assistant, system having been handled above, is sent as
                // user.
                String role = "assistant".equalsIgnoreCase(msg.role()) ? "assistant" : "user";
                String content = msg.content() == null ? "" : msg.content().trim();
                if (content.isBlank()) {
                    continue;
                }
                // Consecutive messages with the same role are merged with a blank line, so roles
                // alternate: user "a" then user "b" becomes one user message "a\n\nb".
                if (!anthropicMessages.isEmpty()
                        && anthropicMessages.get(anthropicMessages.size() - 1).get("role").equals(role)) {
                    int lastIdx = anthropicMessages.size() - 1;
                    String merged = anthropicMessages.get(lastIdx).get("content") + "\n\n" + content;
                    // Map.of gives an immutable map, so the entry is replaced instead of edited.
                    anthropicMessages.set(lastIdx, Map.of("role", role, "content", merged));
                } else {
                    anthropicMessages.add(Map.of("role", role, "content", content));
                }
            }
        }

        if (!systemPrompt.isEmpty()) {
            payload.put("system", systemPrompt.toString());
        }
        // The request never carries an empty message list, and it always opens with a user turn:
        // [assistant "x", user "y"] becomes [user "Continue", assistant "x", user "y"].
        if (anthropicMessages.isEmpty()) {
            anthropicMessages.add(Map.of("role", "user", "content", "Hello"));
        } else if (!"user".equals(anthropicMessages.get(0).get("role"))) {
            anthropicMessages.add(0, Map.of("role", "user", "content", "Continue"));
        }
        payload.put("messages", anthropicMessages);
        return payload;
    }

    String parseResponse(int status, String body) {
        if (status >= 300) {
            throw new IllegalStateException(extractErrorMessage(status, body));
        }
        try {
            JsonNode root = mapper.readTree(body);
            JsonNode content = root.path("content");
            StringBuilder result = new StringBuilder();
            // Joins the text of every "text" block in order and skips other block types; a missing
            // content array leaves the result empty, which becomes an error below.
            if (content.isArray()) {
                for (JsonNode block : content) {
                    if ("text".equals(block.path("type").asText())) {
                        result.append(block.path("text").asText(""));
                    }
                }
            }
            if (result.isEmpty()) {
                throw new IllegalStateException("Anthropic returned an empty response");
            }
            return result.toString().trim();
        } catch (IOException ex) {
            // Jackson's parse failures are IOExceptions and are rethrown unchecked so they can
            // escape the thenApply lambda.
            throw new RuntimeException("Invalid Anthropic response", ex);
        }
    }

    private String extractErrorMessage(int status, String body) {
        // Falls back to the raw body when it is not JSON or has no error.message.
        String detail = body;
        try {
            JsonNode root = mapper.readTree(body);
            if (root.has("error") && root.path("error").has("message")) {
                detail = root.path("error").path("message").asText();
            }
        } catch (Exception ignored) {
        }
        return "Anthropic API error (HTTP " + status + "): " + detail;
    }

    private String base(AiProviderSettings settings) {
        String endpoint = settings.endpoint();
        if (endpoint == null || endpoint.isBlank()) {
            return "https://api.anthropic.com";
        }
        // Removes one trailing slash and then a trailing "/v1", so "host/v1/" becomes "host" and
        // appending "/v1/messages" does not double the version segment.
        String normalized = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        // Handle case where user might provide full v1 path
        if (normalized.endsWith("/v1")) {
            return normalized.substring(0, normalized.length() - 3);
        }
        return normalized;
    }
}
