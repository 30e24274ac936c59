/*
 * Talks to the server over HTTP with JSON. One GET fetches a release manifest, and POSTs send user
 * registration, usage reports and certificate requests. Each POST builds an ordered payload map
 * stamped with the current instant and goes through postJson, which turns any failure into a
 * logged warning and a false result. The GET also logs failures and returns an empty
 * VersionManifest. All calls block the calling thread except registerUserAsync.
 */
package com.jalvezo.studio.core.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.model.VersionManifest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class JalvezoServerClient {

    /**
     * Unknown JSON fields are ignored, so a manifest with extra properties still parses into
     * VersionManifest.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * One HttpClient per instance, reused for every request this object sends.
     */
    private final HttpClient client;

    public JalvezoServerClient() {
        this.client = HttpClient.newHttpClient();
    }

    public VersionManifest fetchLatestRelease() {
        return fetchLatestRelease(AppConfig.getReleaseManifestUrl());
    }

    public VersionManifest fetchLatestRelease(String platform, String currentVersion, String currentBuildId) {
        return fetchLatestRelease(AppConfig.getReleaseManifestUrl(platform, currentVersion, currentBuildId));
    }

    public VersionManifest fetchLatestRelease(String url) {
        try {
            LoggerUtil.info("[JalvezoServer] Fetching release manifest from " + url);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Only 200 counts as success here; any other status, other 2xx codes included, yields
            // an empty manifest.
            if (response.statusCode() != 200) {
                LoggerUtil.warn("[JalvezoServer] Release manifest fetch failed with status " + response.statusCode());
                return new VersionManifest();
            }
            return MAPPER.readValue(response.body(), VersionManifest.class);
        } catch (Exception e) {
            // The same empty result covers a malformed URL, network errors and unparseable JSON.
            LoggerUtil.warn("[JalvezoServer] Release manifest fetch failed: " + e.getMessage());
            return new VersionManifest();
        }
    }

    public CompletableFuture<Void> registerUserAsync(String userId, String installId, String email, String role, String version) {
        // Runs on CompletableFuture's default async executor; a rejected or failed registration
        // completes the future exceptionally with the IllegalStateException below as its cause.
        return CompletableFuture.runAsync(() -> {
            if (!registerUser(userId, installId, email, role, version)) {
                throw new IllegalStateException("JalveZo Server did not accept the user registration");
            }
        });
    }

    public boolean registerUser(String userId, String installId, String email, String role, String version) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("userId", userId);
        payload.put("installId", installId);
        payload.put("email", email);
        payload.put("role", role);
        payload.put("version", version);
        // Instant.toString gives an ISO-8601 UTC timestamp.
        payload.put("registeredAt", Instant.now().toString());
        return postJson(AppConfig.getUserIdentityEndpointUrl(), payload, "user registration");
    }

    public void reportUsage(String userId, String installId, String email, String role, String version) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("userId", userId);
        payload.put("installId", installId);
        payload.put("version", version);
        payload.put("os", detectOS());
        payload.put("launchedAt", Instant.now().toString());
        // The result is discarded, so a failed report shows up only in the log.
        postJson(AppConfig.getUsageEndpointUrl(), payload, "usage report");
    }

    public void requestCertificate(String userId, String installId, String email, String role) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("userId", userId);
        payload.put("installId", installId);
        payload.put("email", email);
        payload.put("role", role);
        payload.put("requestedAt", Instant.now().toString());
        postJson(AppConfig.getCertificateEndpointUrl(), payload, "certificate request");
    }

    private boolean postJson(String url, Map<String, Object> payload, String description) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(payload)))
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any 2xx status counts as accepted; other statuses log a warning and fall through to
            // return false.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                LoggerUtil.info("[JalvezoServer] " + description + " accepted");
                return true;
            }
            LoggerUtil.warn("[JalvezoServer] " + description + " failed with status " + response.statusCode());
        } catch (Exception e) {
            LoggerUtil.warn("[JalvezoServer] " + description + " failed: " + e.getMessage());
        }
        return false;
    }

    private String detectOS() {
        // Checks substrings of the lower-cased os.name in this order, and reports anything
        // unmatched as Other.
        String os = System.getProperty("os.name", "Unknown").toLowerCase();
        if (os.contains("win")) return "Windows";
        if (os.contains("mac")) return "MacOS";
        if (os.contains("linux")) return "Linux";
        return "Other";
    }
}
