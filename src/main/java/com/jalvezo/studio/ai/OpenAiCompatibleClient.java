/*
 * Talks to any server that speaks the OpenAI chat-completions protocol. chat posts the model,
 * temperature and messages to chat/completions and returns the first choice's trimmed text. test
 * lists models and reports how many there are. Both methods build their URL through base, which
 * requires a configured endpoint and makes sure the path ends in /v1. Both add a Bearer
 * authorization header only when an API key is set.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

final class OpenAiCompatibleClient implements AiProviderClient {

    private final HttpClient http;
    private final ObjectMapper mapper;

    /**
     * One HttpClient with an 8-second connect timeout is shared by all requests from this
     * instance.
     */
    OpenAiCompatibleClient() {
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();
        this.mapper = new ObjectMapper();
    }

    @Override
    public CompletableFuture<String> chat(AiProviderSettings settings, List<AiChatMessage> messages) {
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("model", settings.model());
            // Unlike the Ollama payload, the temperature sits at the top level of the request
            // body.
            payload.put("temperature", settings.temperature());
            payload.put("messages", messages.stream().map(message -> Map.of(
                    "role", message.role(),
                    "content", message.content()
            )).toList());

            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base(settings) + "/chat/completions"))
                    .timeout(Duration.ofSeconds(90))
                    .header("Content-Type", "application/json");
            // A null or blank key sends no Authorization header, so local servers that need no key
            // can still be used.
            if (settings.apiKey() != null && !settings.apiKey().isBlank()) {
                builder.header("Authorization", "Bearer " + settings.apiKey());
            }

            HttpRequest request = builder
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(payload)))
                    .build();
            return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> parseChatResponse(response.statusCode(), response.body()));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<String> test(AiProviderSettings settings) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base(settings) + "/models"))
                .timeout(Duration.ofSeconds(10))
                .GET();
        if (settings.apiKey() != null && !settings.apiKey().isBlank()) {
            builder.header("Authorization", "Bearer " + settings.apiKey());
        }
        return http.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Statuses of 300 or above fail the future. A 401 from a wrong key therefore
                    // appears as an error, not as a connected message.
                    if (response.statusCode() >= 300) {
                        throw new IllegalStateException("Provider returned HTTP " + response.statusCode());
                    }
                    try {
                        // The model list is read from "data". Zero entries, or a body that cannot
                        // be parsed, both produce the plain connected message.
                        int modelCount = mapper.readTree(response.body()).path("data").size();
                        return modelCount == 0
                                ? "Connected to the OpenAI-compatible endpoint."
                                : "Connected to the OpenAI-compatible endpoint. "
                                + modelCount + " models reported.";
                    } catch (Exception e) {
                        return "Connected to the OpenAI-compatible endpoint.";
                    }
                });
    }

    private String parseChatResponse(int statusCode, String body) {
        if (statusCode >= 300) {
            throw new IllegalStateException("Provider returned HTTP " + statusCode + ": " + body);
        }
        try {
            JsonNode root = mapper.readTree(body);
            // Only the first choice is used. A missing choices array or message gives an empty
            // string, which is reported as an empty response.
            String content = root.path("choices").path(0).path("message").path("content").asText("");
            if (content.isBlank()) {
                throw new IllegalStateException("Provider returned an empty response");
            }
            return content.trim();
        } catch (IOException e) {
            throw new RuntimeException("Invalid provider response", e);
        }
    }

    private String base(AiProviderSettings settings) {
        String endpoint = settings.endpoint();
        // Unlike the Ollama client, there is no default server here, so a missing endpoint is an
        // error raised before any request is built.
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalStateException("OpenAI-compatible endpoint is not configured");
        }
        // One trailing slash is removed first, so "…/v1/" stays "…/v1" and "…/api" becomes
        // "…/api/v1".
        String trimmed = endpoint.endsWith("/")
                ? endpoint.substring(0, endpoint.length() - 1)
                : endpoint;
        // Requests go to the versioned API root
        return trimmed.endsWith("/v1") ? trimmed : trimmed + "/v1";
    }
}
