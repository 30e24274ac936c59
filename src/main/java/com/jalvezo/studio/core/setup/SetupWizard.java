package com.jalvezo.studio.core.setup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.check.UpdateStateService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Manages this installation configuration in a platform-specific directory.
 */
public class SetupWizard {

    private static final String APP_NAME = "JalveZoStudio";

    private final ObjectMapper mapper = new ObjectMapper();

    private File configDir;
    private File configFile;

    public SetupWizard() {
        this.configDir = resolveDefaultDir();
        this.configFile = new File(configDir, "config.json");
    }

    /**
     * Resolve the default configuration directory based on the current OS.
     *
     * @return The config directory as a {@link File}
     */
    private File resolveDefaultDir() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);

        if (os.contains("win")) {
            return new File(System.getenv("APPDATA"), APP_NAME);
        } else if (os.contains("mac")) {
            return new File(System.getProperty("user.home") + "/Library/Application Support/" + APP_NAME);
        } else { // Linux and others
            return new File(System.getProperty("user.home"), AppConfig.getConfigDirName());
        }
    }

    /**
     * Check if this is the first time running the application.
     *
     * @return True if the config file does not exist yet
     */
    public boolean isFirstRun() {
        return !configFile.exists();
    }

    /**
     * Require the setup wizard when no config exists yet or when setup was marked incomplete.
     *
     * @return True when the setup wizard must be shown before creating installation configuration
     */
    public boolean requiresSetupWizard() {
        try {
            if (!configFile.exists()) return true;
            Map<String, Object> config = loadConfigIfExists();
            Object setupCompleted = config.get("setupCompleted");
            return setupCompleted instanceof Boolean completed && !completed;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Check whether the local installation has captured the operator identity.
     *
     * @return True when email, role, and user ID are persisted locally
     */
    public boolean hasUserIdentity() {
        try {
            Map<String, Object> config = loadConfigIfExists();
            return isNonBlank(config.get("userEmail"))
                    && isNonBlank(config.get("userRole"))
                    && isNonBlank(config.get("userId"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Load the local config if it exists, otherwise return an empty map.
     *
     * @return Existing config map or an empty mutable map
     */
    public Map<String, Object> loadConfigIfExists() throws IOException {
        if (!configFile.exists()) {
            return new LinkedHashMap<>();
        }
        return migrateLegacyConfig(mapper.readValue(configFile, Map.class));
    }

    /**
     * Check if the configured version is older than the current application version.
     *
     * @return True if the config version is older than the app version
     */
    public boolean isNewVersion() {
        try {
            if (!configFile.exists()) return false;

            Map<String, Object> config = mapper.readValue(configFile, Map.class);
            String configVersion = (String) config.getOrDefault("version", "0.0.0");
            String appVersion = AppConfig.getVersion();

            return compareVersions(configVersion, appVersion) < 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Delete all files in the config directory to prepare for a clean setup.
     */
    public void clearOldFiles() throws IOException {
        if (!configDir.exists()) return;

        try (Stream<Path> paths = Files.walk(configDir.toPath())) {
            paths.map(Path::toFile)
                    .sorted((path1, path2) -> -path1.compareTo(path2)) // delete files before directories
                    .forEach(File::delete);
        }

        // Ensure the directory exists again
        Files.createDirectories(configDir.toPath());
    }

    /**
     * Create or update the setup configuration file with default settings.
     *
     * @param targetDir The configuration directory
     */
    public void createOrUpdateConfig(File targetDir) throws IOException {
        createOrUpdateConfig(targetDir, null, null, AppConfig.isTelemetryEnabled(), AppConfig.getDefaultCluster());
    }

    /**
     * Persist or update the setup configuration and capture operator identity.
     *
     * @param targetDir Optional configuration directory override
     * @param userEmail Optional operator email to bind to this workspace
     * @param userRole Optional operator role/position
     * @param telemetryEnabled Whether analytics is enabled for this installation
     * @param defaultCluster Default Kubernetes cluster
     */
    public void createOrUpdateConfig(File targetDir, String userEmail, String userRole, boolean telemetryEnabled, String defaultCluster) throws IOException {
        Map<String, Object> oldConfig = loadConfigIfExists();

        if (targetDir != null) configDir = targetDir;
        if (!configDir.exists()) Files.createDirectories(configDir.toPath());
        configFile = new File(configDir, "config.json");

        String version = AppConfig.getVersion();
        Map<String, Object> merged = new LinkedHashMap<>(oldConfig);

        merged.putIfAbsent("installId", UUID.randomUUID().toString());
        merged.putIfAbsent("createdAt", Instant.now().toString());
        merged.put("defaultPath", configDir.getAbsolutePath());
        merged.put("defaultCluster", defaultCluster != null && !defaultCluster.isBlank() ? defaultCluster : AppConfig.getDefaultCluster());
        merged.put("telemetryEnabled", telemetryEnabled);
        merged.put("telemetryConsentUpdatedAt", Instant.now().toString());
        merged.put("telemetryConsentSource", "setup-wizard");
        merged.put("termsVersion", "2026-04");
        merged.put("termsAcceptedAt", Instant.now().toString());
        merged.put("privacyPolicyVersion", "2026-04");
        merged.put("privacyPolicyAcceptedAt", Instant.now().toString());
        merged.put("version", version != null ? version : "0.0.0");
        merged.put("buildId", AppConfig.getBuildId());
        merged.put("releaseTag", AppConfig.getReleaseTag());
        if (userEmail != null && !userEmail.isBlank()) {
            merged.put("userEmail", normalizeEmail(userEmail));
            merged.put("userId", generateUserId(userEmail));
            merged.put("identityCapturedAt", Instant.now().toString());
        }
        if (userRole != null && !userRole.isBlank()) {
            merged.put("userRole", userRole);
        }
        merged.put("setupCompleted", true);

        mapper.writerWithDefaultPrettyPrinter().writeValue(configFile, merged);
    }

    /**
     * Save the operator identity locally and derive a stable user identifier from the email.
     *
     * @param userEmail The operator email
     * @param userRole The operator role/position
     * @return The updated config map
     */
    public Map<String, Object> saveUserIdentity(String userEmail, String userRole) throws IOException {
        if (!configDir.exists()) {
            Files.createDirectories(configDir.toPath());
        }

        Map<String, Object> config = new LinkedHashMap<>(loadConfigIfExists());
        config.putIfAbsent("installId", UUID.randomUUID().toString());
        config.putIfAbsent("createdAt", Instant.now().toString());
        config.putIfAbsent("defaultPath", configDir.getAbsolutePath());
        config.putIfAbsent("defaultCluster", AppConfig.getDefaultCluster());
        config.putIfAbsent("telemetryEnabled", AppConfig.isTelemetryEnabled());
        config.putIfAbsent("termsVersion", "2026-04");
        config.putIfAbsent("privacyPolicyVersion", "2026-04");
        config.putIfAbsent("version", AppConfig.getVersion());
        config.putIfAbsent("buildId", AppConfig.getBuildId());
        config.putIfAbsent("releaseTag", AppConfig.getReleaseTag());
        config.put("userEmail", normalizeEmail(userEmail));
        config.put("userRole", userRole);
        config.put("userId", generateUserId(userEmail));
        config.put("identityCapturedAt", Instant.now().toString());
        config.putIfAbsent("setupCompleted", false);

        mapper.writerWithDefaultPrettyPrinter().writeValue(configFile, config);
        return Collections.unmodifiableMap(config);
    }

    /**
     * Update the local telemetry preference without resetting the rest of the setup state.
     *
     * @param telemetryEnabled The new telemetry preference
     * @param source The source of the preference change
     * @return The updated config map
     */
    public Map<String, Object> updateTelemetryPreference(boolean telemetryEnabled, String source) throws IOException {
        if (!configDir.exists()) {
            Files.createDirectories(configDir.toPath());
        }

        Map<String, Object> config = new LinkedHashMap<>(loadConfigIfExists());
        config.putIfAbsent("installId", UUID.randomUUID().toString());
        config.putIfAbsent("createdAt", Instant.now().toString());
        config.putIfAbsent("defaultPath", configDir.getAbsolutePath());
        config.putIfAbsent("defaultCluster", AppConfig.getDefaultCluster());
        config.putIfAbsent("version", AppConfig.getVersion());
        config.putIfAbsent("termsVersion", "2026-04");
        config.putIfAbsent("termsAcceptedAt", Instant.now().toString());
        config.putIfAbsent("privacyPolicyVersion", "2026-04");
        config.putIfAbsent("privacyPolicyAcceptedAt", Instant.now().toString());
        config.putIfAbsent("buildId", AppConfig.getBuildId());
        config.putIfAbsent("releaseTag", AppConfig.getReleaseTag());
        config.put("telemetryEnabled", telemetryEnabled);
        config.put("telemetryConsentUpdatedAt", Instant.now().toString());
        config.put("telemetryConsentSource", source != null && !source.isBlank() ? source : "manual-update");

        mapper.writerWithDefaultPrettyPrinter().writeValue(configFile, config);
        return Collections.unmodifiableMap(config);
    }

    /**
     * Synchronize local tracking fields with the actual installed launch context.
     * If the config points to a version/build different from the current binary, it is refreshed.
     * When the launch matches a recorded pending installer update, the install is promoted to confirmed.
     *
     * @return The updated config map
     */
    public Map<String, Object> syncInstalledVersion() throws IOException {
        if (!configDir.exists()) {
            Files.createDirectories(configDir.toPath());
        }

        Map<String, Object> config = new LinkedHashMap<>(loadConfigIfExists());
        String currentVersion = AppConfig.getVersion();
        String currentBuild = AppConfig.getBuildId();
        String previousVersion = stringValue(config.get("version"), "0.0.0");
        String previousBuild = stringValue(config.get("buildId"), "");
        Map<String, Object> pendingUpdate = new LinkedHashMap<>(UpdateStateService.readPendingUpdate());

        config.putIfAbsent("installId", UUID.randomUUID().toString());
        config.putIfAbsent("createdAt", Instant.now().toString());
        config.putIfAbsent("defaultPath", configDir.getAbsolutePath());
        config.putIfAbsent("defaultCluster", AppConfig.getDefaultCluster());
        config.put("lastLaunchAt", Instant.now().toString());
        config.put("lastLaunchedVersion", currentVersion);
        config.put("lastLaunchedBuildId", currentBuild);
        config.put("releaseTag", AppConfig.getReleaseTag());

        if (!currentVersion.equals(previousVersion)) {
            if (compareVersions(previousVersion, currentVersion) < 0) {
                config.put("upgradedFromVersion", previousVersion);
                config.put("upgradedAt", Instant.now().toString());
            }
            config.put("version", currentVersion);
        }

        if (!currentBuild.equals(previousBuild)) {
            if (!previousBuild.isBlank()) {
                config.put("upgradedFromBuildId", previousBuild);
                config.put("buildUpdatedAt", Instant.now().toString());
            }
            config.put("buildId", currentBuild);
        }

        String expectedVersion = stringValue(pendingUpdate.get("targetVersion"), "");
        String expectedBuild = stringValue(pendingUpdate.get("targetBuildId"), "");
        boolean versionMatched = !expectedVersion.isBlank() && expectedVersion.equals(currentVersion);
        boolean buildMatched = expectedBuild.isBlank() || expectedBuild.equals(currentBuild);
        if (versionMatched && buildMatched) {
            config.put("lastInstalledVersion", currentVersion);
            config.put("lastInstalledBuildId", currentBuild);
            config.put("lastInstalledAt", Instant.now().toString());
            config.put("lastInstalledSourceVersion", stringValue(pendingUpdate.get("sourceVersion"), previousVersion));
            config.put("lastInstalledSourceBuildId", stringValue(pendingUpdate.get("sourceBuildId"), previousBuild));
            config.put("lastInstallerName", stringValue(pendingUpdate.get("installerName"), ""));
            config.put("lastInstallerPath", stringValue(pendingUpdate.get("installerPath"), ""));
            UpdateStateService.clearPendingUpdate();
        }

        mapper.writerWithDefaultPrettyPrinter().writeValue(configFile, config);
        return Collections.unmodifiableMap(config);
    }

    /**
     * Load configuration from disk.
     *
     * @return The configuration map
     */
    public Map<String, Object> loadConfig() throws IOException {
        return migrateLegacyConfig(mapper.readValue(configFile, Map.class));
    }

    /**
     * Generate a stable user identifier from the operator email.
     *
     * @param userEmail The operator email
     * @return A stable UUID derived from the normalized email
     */
    public String generateUserId(String userEmail) {
        String normalized = normalizeEmail(userEmail);
        return UUID.nameUUIDFromBytes(normalized.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Compare two version strings in the form "major.minor.patch".
     *
     * @param v1 Config version
     * @param v2 App version
     * @return Positive if v1 > v2, 0 if equal, negative if v1 < v2
     */
    private int compareVersions(String v1, String v2) {
        String[] v1Parts = v1.split("\\.");
        String[] v2Parts = v2.split("\\.");
        for (int i = 0; i < Math.max(v1Parts.length, v2Parts.length); i++) {
            int n1 = i < v1Parts.length ? parseInt(v1Parts[i]) : 0;
            int n2 = i < v2Parts.length ? parseInt(v2Parts[i]) : 0;
            if (n1 != n2) return Integer.compare(n1, n2);
        }
        return 0;
    }

    private int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Get the configuration directory.
     *
     * @return The config dir as a {@link File}
     */
    public File getConfigDir() {
        return configDir;
    }

    /**
     * Get the configuration file.
     *
     * @return The config file as a {@link File}
     */
    public File getConfigFile() {
        return configFile;
    }

    private boolean isNonBlank(Object value) {
        return value instanceof String stringValue && !stringValue.isBlank();
    }

    private String normalizeEmail(String userEmail) {
        return userEmail == null ? "" : userEmail.trim().toLowerCase(Locale.ROOT);
    }

    private String stringValue(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String normalized = String.valueOf(value).trim();
        return normalized.isBlank() ? defaultValue : normalized;
    }

    private Map<String, Object> migrateLegacyConfig(Map<String, Object> rawConfig) {
        Map<String, Object> migrated = new LinkedHashMap<>(rawConfig);
        migrated.remove("analyticsToken");
        migrated.putIfAbsent("defaultPath", configDir.getAbsolutePath());
        migrated.putIfAbsent("defaultCluster", AppConfig.getDefaultCluster());
        migrated.putIfAbsent("telemetryEnabled", AppConfig.isTelemetryEnabled());
        migrated.putIfAbsent("termsVersion", "2026-04");
        migrated.putIfAbsent("version", AppConfig.getVersion());
        migrated.putIfAbsent("buildId", AppConfig.getBuildId());
        migrated.putIfAbsent("releaseTag", AppConfig.getReleaseTag());
        return migrated;
    }

}
