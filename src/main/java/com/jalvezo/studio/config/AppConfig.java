/*
 * Reads application settings from the classpath YAML into one static map and serves typed getters
 * over its "app" section, each with a built-in default when a key or section is absent. The first
 * getter call triggers load(), which reads the base file and then, if a file for the current
 * profile exists, deep-merges it on top so the profile wins per key. The server URL getters share
 * one base URL, taken from an environment override or the config, and combine it with configurable
 * paths through joinServerUrl.
 */
package com.jalvezo.studio.config;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Centralized configuration reader for application.yaml.
 * All references to application config sections (app.name, app.version, app.defaultCluster, etc.)
 * should go through this class instead of hardcoding values.
 *
 * Debug profile support:
 * - Set JALVEZO_PROFILE=debug to load application-debug.yaml in addition to application.yaml
 * - application-debug.yaml values override application.yaml values for the keys it defines
 */
public class AppConfig {

    /**
     * Parsed and merged YAML tree; null until load() runs, and once set it is never reloaded for
     * the life of the process.
     */
    private static Map<String, Object> config;

    /** Loads application.yaml once (lazy). Safe to call multiple times. */
    public static void load() {
        // The null check makes later calls no-ops, so a profile variable changed after the first
        // load has no effect on the map.
        if (config != null) return;
        Yaml yaml = new Yaml();
        try {
            try (InputStream in = AppConfig.class.getResourceAsStream("/application.yaml")) {
                if (in == null) {
                    throw new IllegalStateException("application.yaml not found in resources");
                }
                // Directly load into Map
                config = yaml.load(in);

                // resolveProfile defaults to "prod", so without the environment variable the code
                // still looks for application-prod.yaml; a missing profile file is simply skipped.
                String profile = resolveProfile();
                try (InputStream profileIn = AppConfig.class.getResourceAsStream("/application-" + profile + ".yaml")) {
                    if (profileIn != null) {
                        Map<String, Object> profileConfig = yaml.load(profileIn);
                        // deepMerge yields a new merged map, keeping every key the profile file
                        // does not define.
                        config = deepMerge(config, profileConfig);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including the missing-file check above and YAML parse errors, is
            // rethrown unchecked, so the first getter call fails instead of returning defaults.
            throw new RuntimeException("Failed to load application.yaml: " + e.getMessage(), e);
        }
    }

    private static String resolveProfile() {
        String explicit = System.getenv("JALVEZO_PROFILE");
        if (explicit != null && !explicit.isBlank()) {
            // Trimmed and lowercased, so " Debug " selects application-debug.yaml.
            return explicit.trim().toLowerCase();
        }
        return "prod";
    }

    private static Map<String, Object> app() {
        // Every getter reaches config through here, so getters can be called without an explicit
        // load().
        if (config == null) load();
        return (Map<String, Object>) config.get("app");
    }

    // ================================================================
    // App metadata
    // ================================================================

    public static String getAppName() {
        return (String) app().getOrDefault("name", "JalveZo Studio");
    }

    public static String getVersion() {
        return (String) app().getOrDefault("version", "0.0.0");
    }

    public static String getBuildId() {
        // Falls back to the version; releaseTag likewise falls back to "local-" plus the version,
        // e.g. version 1.4.0 gives local-1.4.0.
        return (String) app().getOrDefault("buildId", getVersion());
    }

    public static String getReleaseTag() {
        return (String) app().getOrDefault("releaseTag", "local-" + getVersion());
    }

    public static String getProfile() {
        return resolveProfile();
    }

    public static boolean isTelemetryEnabled() {
        Map<String, Object> telemetry = (Map<String, Object>) app().get("telemetry");
        // Only a real Boolean true counts; a missing telemetry section, a missing key or a quoted
        // "true" string all yield false.
        return telemetry != null && Boolean.TRUE.equals(telemetry.getOrDefault("enabled", Boolean.FALSE));
    }

    // ================================================================
    // Server
    // ================================================================

    private static Map<String, Object> server() {
        return (Map<String, Object>) app().get("server");
    }

    public static String getServerBaseUrl() {
        // The environment variable takes precedence over both the YAML value and the built-in
        // default.
        String overridden = System.getenv("JALVEZO_SERVER_BASE_URL");
        if (overridden != null && !overridden.isBlank()) {
            return overridden;
        }
        Map<String, Object> server = server();
        return server != null ? (String) server.getOrDefault("baseUrl", "http://localhost:8787") : "http://localhost:8787";
    }

    public static String getReleaseManifestUrl() {
        Map<String, Object> server = server();
        // A missing server section or key falls back to the built-in path; joinServerUrl then
        // prefixes the base URL.
        String path = server != null ? (String) server.getOrDefault("releaseManifestPath", "/api/v1/releases/latest") : "/api/v1/releases/latest";
        return joinServerUrl(path);
    }

    public static String getReleaseManifestUrl(String platform, String currentVersion, String currentBuildId) {
        String base = getReleaseManifestUrl();
        // The root locale avoids locale-specific case rules; e.g. platform " Linux " becomes a
        // trailing "/linux" segment on the manifest URL.
        String normalizedPlatform = platform == null ? "" : platform.trim().toLowerCase(java.util.Locale.ROOT);
        String path = base;
        if (!normalizedPlatform.isBlank()) {
            path = base.endsWith("/") ? base + normalizedPlatform : base + "/" + normalizedPlatform;
        }
        StringBuilder url = new StringBuilder(path);
        boolean hasQuery = false;
        // Each query value is trimmed and URL-encoded as UTF-8, so "1.2 beta" is sent as 1.2+beta;
        // hasQuery picks "?" for the first parameter and "&" for the second, and blank values are
        // left out entirely.
        if (currentVersion != null && !currentVersion.isBlank()) {
            url.append("?currentVersion=").append(URLEncoder.encode(currentVersion.trim(), StandardCharsets.UTF_8));
            hasQuery = true;
        }
        if (currentBuildId != null && !currentBuildId.isBlank()) {
            url.append(hasQuery ? "&" : "?")
                    .append("buildId=")
                    .append(URLEncoder.encode(currentBuildId.trim(), StandardCharsets.UTF_8));
        }
        return url.toString();
    }

    public static String getUsageEndpointUrl() {
        Map<String, Object> server = server();
        String path = server != null ? (String) server.getOrDefault("usagePath", "/api/v1/usage") : "/api/v1/usage";
        return joinServerUrl(path);
    }

    public static String getUserIdentityEndpointUrl() {
        Map<String, Object> server = server();
        String path = server != null ? (String) server.getOrDefault("userIdentityPath", "/api/v1/users/register") : "/api/v1/users/register";
        return joinServerUrl(path);
    }

    public static String getCertificateEndpointUrl() {
        Map<String, Object> server = server();
        String path = server != null ? (String) server.getOrDefault("certificatePath", "/api/v1/certificates/issue") : "/api/v1/certificates/issue";
        return joinServerUrl(path);
    }

    // ================================================================
    // Default cluster
    // ================================================================

    public static String getDefaultCluster() {
        return (String) app().getOrDefault("defaultCluster", "jalvezo-minikube");
    }

    // ================================================================
    // Config directory name
    // ================================================================

    public static String getConfigDirName() {
        return (String) app().getOrDefault("configDirName", ".jalvezo-studio");
    }

    // ================================================================
    // Private helpers
    // ================================================================

    private static String joinServerUrl(String path) {
        // Joins with exactly one slash: a base ending in "/" plus a path starting with "/" drops
        // one, neither side having one adds one, and otherwise they are concatenated as is.
        String base = getServerBaseUrl();
        if (path == null || path.isBlank()) {
            return base;
        }
        // An absolute http or https path in the config is used unchanged, ignoring the base URL.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        if (base.endsWith("/") && path.startsWith("/")) {
            return base.substring(0, base.length() - 1) + path;
        }
        if (!base.endsWith("/") && !path.startsWith("/")) {
            return base + "/" + path;
        }
        return base + path;
    }

    /**
     * A null side returns the other side itself; otherwise a new map is built in base key order.
     */
    private static Map<String, Object> deepMerge(Map<String, Object> base, Map<String, Object> override) {
        if (base == null) {
            return override;
        }
        if (override == null) {
            return base;
        }

        Map<String, Object> merged = new LinkedHashMap<>(base);
        for (Map.Entry<String, Object> entry : override.entrySet()) {
            Object existing = merged.get(entry.getKey());
            Object incoming = entry.getValue();

            // Only when both values are maps does the merge recurse; any other override value,
            // including null or a list, replaces the base value whole. E.g. base app.server
            // {baseUrl, usagePath} with override app.server {baseUrl} keeps usagePath and takes
            // the new baseUrl.
            if (existing instanceof Map<?, ?> existingMap && incoming instanceof Map<?, ?> incomingMap) {
                merged.put(entry.getKey(),
                        deepMerge((Map<String, Object>) existingMap, (Map<String, Object>) incomingMap));
            } else {
                merged.put(entry.getKey(), incoming);
            }
        }

        return merged;
    }
}
