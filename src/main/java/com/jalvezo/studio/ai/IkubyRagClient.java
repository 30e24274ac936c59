/*
 * Talks to an OpenAI-style chat service over java.net.http. chatWithMeta posts redacted messages
 * and optional cluster context to /chat/completions and turns the reply into an IkubyChatResult,
 * keeping only the studio actions that IkubyActionGuard allows. listProviders, testConnection and
 * setActiveProvider read and switch the backend provider. Every call is asynchronous and shares
 * one HttpClient and ObjectMapper. base and resolveBearerToken read the settings on each call, so
 * changed settings take effect on the next request.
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
 * Ikuby RAG HTTP client — OpenAI-compatible with JalveZo extensions.
 * Uses the configured API key or the SSO access token from {@link AuthentikPkceAuthService} as Bearer token.
 */
public final class IkubyRagClient {

    /**
     * Shared client with an 8-second connect timeout; each request adds its own overall timeout,
     * 90 seconds for chat and 10 for provider calls.
     */
    private final HttpClient http;
    private final ObjectMapper mapper;

    public IkubyRagClient() {
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();
        this.mapper = new ObjectMapper();
    }

    /**
     * HTTP errors, empty replies and malformed JSON make the returned future complete
     * exceptionally, because parseChatResult throws inside thenApply. Only a failure to serialize
     * the payload comes back as an already failed future.
     */
    public CompletableFuture<IkubyChatResult> chatWithMeta(
            AiProviderSettings settings,
            List<AiChatMessage> messages,
            java.util.Map<String, String> clusterContext,
            String providerOverride) {
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            // A blank or missing model falls back to "ikuby", and a null temperature to 0.2.
            payload.put("model", settings.model() != null && !settings.model().isBlank() ? settings.model() : "ikuby");
            payload.put("temperature", settings.temperature() == null ? 0.2 : settings.temperature().doubleValue());
            // Each message's content goes through IkubySecretRedactor before it leaves the
            // process, while role is sent unchanged. Map.of rejects nulls, so a null role throws
            // NullPointerException from this call itself rather than through the future.
            payload.put(
                    "messages",
                    messages.stream()
                            .map(m -> Map.of("role", m.role(), "content", IkubySecretRedactor.redact(m.content())))
                            .toList());
            // Context values are redacted the same way and sent as cluster_context only when the
            // map has entries; the LinkedHashMap keeps the caller's key order in the JSON.
            if (clusterContext != null && !clusterContext.isEmpty()) {
                var redacted = new LinkedHashMap<String, String>();
                for (var e : clusterContext.entrySet()) {
                    redacted.put(e.getKey(), IkubySecretRedactor.redact(e.getValue()));
                }
                payload.put("cluster_context", redacted);
            }
            // The override is trimmed and sent only when not blank; otherwise the field is left
            // out.
            if (providerOverride != null && !providerOverride.isBlank()) {
                payload.put("provider", providerOverride.trim());
            }

            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base(settings) + "/chat/completions"))
                    .timeout(Duration.ofSeconds(90))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("X-Ikuby-Client", "jalvezo-desktop-studio");
            // When no token is available, the Authorization header is left out and the request is
            // still sent.
            String bearerToken = resolveBearerToken(settings);
            if (bearerToken != null && !bearerToken.isBlank()) {
                builder.header("Authorization", "Bearer " + bearerToken);
            }
            HttpRequest req = builder
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(payload)))
                    .build();

            return http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                    .thenApply(resp -> parseChatResult(resp.statusCode(), resp.body()));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Fails at once, with no network call, when neither an API key nor an SSO token is available.
     * Otherwise the check is a listProviders call, so any failure there fails this future too.
     */
    public CompletableFuture<String> testConnection(AiProviderSettings settings) {
        String bearerToken = resolveBearerToken(settings);
        if (bearerToken == null || bearerToken.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Sign in with JalveZo SSO first to connect to Ikuby AI."));
        }
        return listProviders(settings).thenApply(json -> {
            // Uses active_provider first, then active, then "auto".
            String active = json.path("active_provider").asText(json.path("active").asText("auto"));
            int configured = 0;
            JsonNode providers = json.path("providers");
            if (providers.isArray()) {
                for (JsonNode p : providers) {
                    if (p.path("configured").asBoolean(false)) configured++;
                }
            }
            // Example: two configured entries with active_provider x give "Connected to Ikuby AI
            // (2 backends, active: x)"; with none configured the short message is returned.
            return configured > 0
                    ? "Connected to Ikuby AI (" + configured + " backend" + (configured == 1 ? "" : "s") + ", active: " + active + ")"
                    : "Connected to Ikuby AI";
        });
    }

    public CompletableFuture<JsonNode> listProviders(AiProviderSettings settings) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base(settings) + "/providers"))
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .header("X-Ikuby-Client", "jalvezo-desktop-studio")
                .GET();
        String bearerToken = resolveBearerToken(settings);
        if (bearerToken != null && !bearerToken.isBlank()) {
            builder.header("Authorization", "Bearer " + bearerToken);
        }
        return http.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(
                        resp -> {
                            // Any status of 300 or above, redirects included, fails the future;
                            // unlike setActiveProvider, the body is not put into the message.
                            if (resp.statusCode() >= 300) {
                                throw new IllegalStateException("Ikuby /v1/providers failed (HTTP " + resp.statusCode() + ")");
                            }
                            try {
                                return mapper.readTree(resp.body());
                            } catch (IOException e) {
                                throw new RuntimeException("Invalid JSON from Ikuby /v1/providers", e);
                            }
                        });
    }

    /**
     * Unlike the other calls, this one sends neither the bearer token nor the X-Ikuby-Client
     * header; only X-Admin-Token is added, trimmed, when given. A failing status puts the response
     * body into the exception message.
     */
    public CompletableFuture<JsonNode> setActiveProvider(AiProviderSettings settings, String provider, String adminToken) {
        try {
            String body = mapper.writeValueAsString(java.util.Map.of("provider", provider));
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base(settings) + "/providers/active"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json");
            if (adminToken != null && !adminToken.isBlank()) {
                builder.header("X-Admin-Token", adminToken.trim());
            }
            HttpRequest req = builder.POST(HttpRequest.BodyPublishers.ofString(body)).build();
            return http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                    .thenApply(
                            resp -> {
                                if (resp.statusCode() >= 300) {
                                    throw new IllegalStateException(
                                            "Ikuby /v1/providers/active failed (HTTP "
                                                    + resp.statusCode()
                                                    + "): "
                                                    + resp.body());
                                }
                                try {
                                    return mapper.readTree(resp.body());
                                } catch (IOException e) {
                                    throw new RuntimeException("Invalid JSON from Ikuby /v1/providers/active", e);
                                }
                            });
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Runs inside thenApply, so each throw here completes the chat future exceptionally.
     */
    private IkubyChatResult parseChatResult(int status, String body) {
        if (status >= 300) {
            throw new IllegalStateException("Ikuby API error (HTTP " + status + "): " + body);
        }
        try {
            JsonNode root = mapper.readTree(body);
            // path never returns null, so a missing choices array or message gives an empty string
            // and then the empty-response error.
            String reply = root.path("choices").path(0).path("message").path("content").asText("").trim();
            if (reply.isBlank()) {
                throw new IllegalStateException("Ikuby returned an empty response");
            }
            JsonNode meta = root.path("ikuby_meta");
            // asText(null) on a missing node returns null, so provider and skill are null when
            // ikuby_meta lacks them.
            String provider = meta.path("provider").asText(null);
            JsonNode skillNode = meta.path("skill");
            // skill may be an object, read as its name and then its id, or a plain value read as
            // text.
            String skill = skillNode.isObject() ? skillNode.path("name").asText(skillNode.path("id").asText(null)) : skillNode.asText(null);
            // confidence stays null unless the field is present and numeric; a numeric string is
            // not accepted.
            Double confidence = meta.has("confidence") && meta.get("confidence").isNumber()
                    ? Double.valueOf(meta.get("confidence").asDouble())
                    : null;
            List<IkubyStudioAction> safeActions = new ArrayList<>();
            JsonNode actionsNode = meta.path("studio_actions");
            if (actionsNode.isArray()) {
                for (JsonNode n : actionsNode) {
                    JsonNode target = n.path("target");
                    // Missing fields take cautious defaults: risk MEDIUM, confirmation and dry run
                    // required, no placeholders. With risk MEDIUM the guard never returns
                    // AUTO_SAFE.
                    var act = new IkubyStudioAction(
                            n.path("id").asText(""),
                            n.path("type").asText(""),
                            n.path("label").asText(""),
                            n.path("command").asText(""),
                            n.path("apply_command").asText(null),
                            n.path("risk").asText("MEDIUM"),
                            n.path("requires_confirmation").asBoolean(true),
                            n.path("dry_run_first").asBoolean(true),
                            n.path("has_placeholders").asBoolean(false),
                            target.path("kind").asText(""),
                            target.path("name").asText(""),
                            target.path("namespace").asText(""),
                            n.path("yaml").asText(null));
                    // Actions the guard blocks are dropped without notice; allowed ones keep all
                    // their fields, but the chosen policy is not stored with them.
                    if (IkubyActionGuard.validate(act).allowed()) {
                        safeActions.add(act);
                    }
                }
            }
            // List.copyOf gives the result an unmodifiable list.
            return new IkubyChatResult(reply, provider, skill, confidence, List.copyOf(safeActions));
        } catch (IOException e) {
            throw new RuntimeException("Invalid Ikuby response JSON", e);
        }
    }

    /**
     * A configured API key that is not blank takes precedence over the SSO token. Otherwise the
     * auth service singleton's validAccessToken() is returned unchanged, and callers treat null or
     * blank as no token.
     */
    private static String resolveBearerToken(AiProviderSettings settings) {
        if (settings != null && settings.apiKey() != null && !settings.apiKey().isBlank()) {
            return settings.apiKey().trim();
        }
        return AuthentikPkceAuthService.getInstance().validAccessToken();
    }

    /**
     * Strips one trailing slash, then appends /v1 unless the endpoint already ends in /v1 or
     * contains /api/v1/ai. Examples: host/ becomes host/v1, host/v1/ becomes host/v1, and
     * host/api/v1/ai/x stays as it is.
     */
    private static String base(AiProviderSettings settings) {
        String endpoint = settings.endpoint();
        if (endpoint == null || endpoint.isBlank()) {
            endpoint = AiProviderProfile.IKUBY.defaultEndpoint();
        }
        String normalized = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        if (!normalized.endsWith("/v1") && !normalized.contains("/api/v1/ai")) {
            return normalized + "/v1";
        }
        return normalized;
    }

}
