/*
 * Loads the application's YAML settings from the classpath once into a static map, then overlays
 * an optional profile-specific file chosen from an environment variable. Public getters reach the
 * merged tree through app(), which triggers the load on first use, and fall back to built-in
 * defaults for missing keys. Server endpoint getters take a path from the server section and
 * combine it with a base URL through joinServerUrl. An environment variable can replace that base
 * URL without touching the YAML.
 */
package com.jalvezo.studio.config;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class AppConfig {

    /**
     * Merged settings tree, null until load runs. It is assigned the base map before the profile
     * file is read, so a failure while reading the profile file still leaves the base values here.
     */
    private static Map<String, Object> config;

    /**
     * Reads the base file, then the profile file. Any failure, including a missing base file, is
     * rethrown as a RuntimeException carrying the cause's message. A non-null map makes later
     * calls return at once.
     */
    public static void load() {
        if (config != null) {
            return;
        }
        Yaml yaml = new Yaml();
        try (InputStream inputStream = AppConfig.class.getResourceAsStream("/application.yaml")) {
            if (inputStream == null) {
                throw new IllegalStateException("application.yaml not found in resources");
            }
            config = yaml.load(inputStream);

            String profile = resolveProfile();
            // The file name is built from the resolved profile, so profile "dev" reads
            // application-dev.yaml. A missing profile file is skipped and the base values stand.
            try (InputStream profileStream = AppConfig.class.getResourceAsStream("/application-" + profile + ".yaml")) {
                if (profileStream != null) {
                    Map<String, Object> profileConfig = yaml.load(profileStream);
                    config = deepMerge(config, profileConfig);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to load application.yaml: " + e.getMessage(), e);
        }
    }

    /**
     * The value is trimmed and lower-cased, so " Dev " selects "dev". An unset or blank variable
     * gives "prod".
     */
    private static String resolveProfile() {
        String envProfile = System.getenv("JALVEZO_PROFILE");
        if (envProfile != null && !envProfile.isBlank()) {
            return envProfile.trim().toLowerCase();
        }
        return "prod";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> app() {
        if (config == null) {
            load();
        }
        return (Map<String, Object>) config.get("app");
    }

    public static String getAppName() {
        return (String) app().getOrDefault("name", "JalveZo Studio");
    }

    public static String getVersion() {
        return (String) app().getOrDefault("version", "0.0.0");
    }

    public static String getBuildId() {
        // Falls back to the version, and the release tag below falls back to "local-" plus the
        // version, so version 1.2.0 gives "local-1.2.0".
        return (String) app().getOrDefault("buildId", getVersion());
    }

    public static String getReleaseTag() {
        return (String) app().getOrDefault("releaseTag", "local-" + getVersion());
    }

    /**
     * Resolves the profile from the environment again on each call rather than keeping the value
     * used at load time.
     */
    public static String getProfile() {
        return resolveProfile();
    }

    public static boolean isTelemetryEnabled() {
        @SuppressWarnings("unchecked")
        Map<String, Object> telemetry = (Map<String, Object>) app().get("telemetry");
        // Only a YAML boolean true counts. A quoted "true", a missing key or a missing telemetry
        // section all give false.
        return telemetry != null && Boolean.TRUE.equals(telemetry.getOrDefault("enabled", false));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> server() {
        return (Map<String, Object>) app().get("server");
    }

    public static String getServerBaseUrl() {
        String envOverride = System.getenv("JALVEZO_SERVER_BASE_URL");
        // A non-blank environment value wins over the YAML and is returned exactly as given.
        if (envOverride != null && !envOverride.isBlank()) {
            return envOverride;
        }
        Map<String, Object> server = server();
        return server != null ? (String) server.getOrDefault("baseUrl", "http://localhost:8787")
                        : "http://localhost:8787";
    }

    public static String getReleaseManifestUrl() {
        Map<String, Object> server = server();
        String path = server != null
                        ? (String) server.getOrDefault("releaseManifestPath", "/api/v1/releases/latest")
                        : "/api/v1/releases/latest";
        return joinServerUrl(path);
    }

    public static String getUsageEndpointUrl() {
        Map<String, Object> server = server();
        String path = server != null ? (String) server.getOrDefault("usagePath", "/api/v1/usage") : "/api/v1/usage";
        return joinServerUrl(path);
    }

    public static String getUserIdentityEndpointUrl() {
        Map<String, Object> server = server();
        String path = server != null
                        ? (String) server.getOrDefault("userIdentityPath", "/api/v1/users/register")
                        : "/api/v1/users/register";
        return joinServerUrl(path);
    }

    public static String getCertificateEndpointUrl() {
        Map<String, Object> server = server();
        String path = server != null
                        ? (String) server.getOrDefault("certificatePath", "/api/v1/certificates/issue")
                        : "/api/v1/certificates/issue";
        return joinServerUrl(path);
    }

    public static String getDefaultCluster() {
        return (String) app().getOrDefault("defaultCluster", "k3d-cluster");
    }

    public static String getConfigDirName() {
        return (String) app().getOrDefault("configDirName", ".jalvezo-studio");
    }

    private static String joinServerUrl(String path) {
        String baseUrl = getServerBaseUrl();
        if (path == null || path.isBlank()) {
            return baseUrl;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        if (baseUrl.endsWith("/") && path.startsWith("/")) {
            return baseUrl.substring(0, baseUrl.length() - 1) + path;
        }
        if (!baseUrl.endsWith("/") && !path.startsWith("/")) {
            return baseUrl + "/" + path;
        }
        return baseUrl + path;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepMerge(Map<String, Object> base, Map<String, Object> overrides) {
        if (base == null) {
            return overrides;
        }
        if (overrides == null) {
            return base;
        }
        Map<String, Object> merged = new LinkedHashMap<>(base);
        for (Map.Entry<String, Object> entry : overrides.entrySet()) {
            Object baseValue = merged.get(entry.getKey());
            Object overrideValue = entry.getValue();
            if (baseValue instanceof Map && overrideValue instanceof Map) {
                merged.put(entry.getKey(), deepMerge((Map<String, Object>) baseValue,
                                (Map<String, Object>) overrideValue));
            } else {
                merged.put(entry.getKey(), overrideValue);
            }
        }
        return merged;
    }
}
