/*
 * Talks to an Ollama server over HTTP for chat and connection tests. chat serializes the messages
 * and temperature into a single non-streaming POST and turns the JSON reply into the assistant's
 * trimmed text. test lists local models and reports how many there are. Both methods share one
 * HttpClient with an 8-second connect timeout and resolve the server address through base, which
 * falls back to a local default.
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

final class OllamaAiClient implements AiProviderClient {

    private final HttpClient http;
    private final ObjectMapper mapper;

    /**
     * One client and one mapper are created per instance and reused across requests, rather than
     * being built for every call.
     */
    OllamaAiClient() {
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();
        this.mapper = new ObjectMapper();
    }

    @Override
    public CompletableFuture<String> chat(AiProviderSettings settings, List<AiChatMessage> messages) {
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            // Ollama takes the temperature nested under "options", not at the top level.
            // stream=false makes the server send one complete JSON object instead of chunks.
            payload.put("model", settings.model());
            payload.put("stream", false);
            payload.put("messages", messages.stream().map(message -> Map.of(
                    "role", message.role(),
                    "content", message.content()
            )).toList());
            payload.put("options", Map.of("temperature", settings.temperature()));

            // Chat replies get 90 seconds, far longer than the 10-second test request, because
            // generation can take a while.
            HttpRequest request = HttpRequest.newBuilder(URI.create(base(settings) + "/api/chat"))
                    .timeout(Duration.ofSeconds(90))
                    .header("Content-Type", "application/json")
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
        HttpRequest request = HttpRequest.newBuilder(URI.create(base(settings) + "/api/tags"))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Any status of 300 or above is thrown inside thenApply, so the returned
                    // future completes exceptionally with that message.
                    if (response.statusCode() >= 300) {
                        throw new IllegalStateException("Ollama returned HTTP " + response.statusCode());
                    }
                    try {
                        // A missing "models" field gives size 0 and falls into the "no local
                        // models" text.
                        int modelCount = mapper.readTree(response.body()).path("models").size();
                        return modelCount == 0
                                ? "Connected to Ollama. No local models were reported."
                                : "Connected to Ollama. " + modelCount + " local models available.";
                    } catch (Exception e) {
                        // A body that cannot be parsed still counts as connected, because the HTTP
                        // status was already a success.
                        return "Connected to Ollama.";
                    }
                });
    }

    private String parseChatResponse(int statusCode, String body) {
        if (statusCode >= 300) {
            throw new IllegalStateException("Ollama returned HTTP " + statusCode + ": " + body);
        }
        try {
            JsonNode root = mapper.readTree(body);
            // If the reply has no message.content, the missing path yields an empty string, which
            // is then reported as an empty response instead of returning blank text.
            String content = root.path("message").path("content").asText("");
            if (content.isBlank()) {
                throw new IllegalStateException("Ollama returned an empty response");
            }
            return content.trim();
        } catch (IOException e) {
            throw new RuntimeException("Invalid Ollama response", e);
        }
    }

    private String base(AiProviderSettings settings) {
        String endpoint = settings.endpoint();
        if (endpoint == null || endpoint.isBlank()) {
            return "http://localhost:11434";
        }
        // Removes exactly one trailing slash so that appending "/api/chat" does not produce a
        // double slash.
        return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }
}
