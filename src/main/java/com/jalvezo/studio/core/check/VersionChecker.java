/*
 * Decides whether a newer release applies to the running platform and drives the startup update
 * prompt. fetchManifest gets a VersionManifest from JalvezoServerClient, either from an
 * environment-variable URL or through a request scoped to platform, version and build.
 * requiresUpdate first honours the server's updateRequired flag; otherwise it compares dotted
 * versions and build ids against per-platform release data, resolved partly through
 * UpdateInstaller. asyncCheckAndPrompt runs this check off the FX thread, starts a background
 * prefetch and shows the forced-update dialog through Platform.runLater. Platforms are the keys
 * "windows", "macos" and "linux", and any other name is treated as linux.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.core.server.JalvezoServerClient;
import com.jalvezo.studio.model.VersionManifest;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.stage.Stage;

public final class VersionChecker {

    private VersionChecker() {
    }

    public static VersionManifest fetchManifest() {
        // A non-blank JALVEZO_VERSION_URL replaces the scoped request entirely; that call sends no
        // platform, version or build id.
        String envOverride = System.getenv("JALVEZO_VERSION_URL");
        long start = System.currentTimeMillis();
        VersionManifest manifest;

        if (envOverride != null && !envOverride.isBlank()) {
            LoggerUtil.info("[Update] Fetching manifest from environment override: " + envOverride);
            manifest = new JalvezoServerClient().fetchLatestRelease(envOverride);
        } else {
            String platform = detectPlatform();
            String currentVersion = AppConfig.getVersion();
            String currentBuildId = AppConfig.getBuildId();
            LoggerUtil.info("[Update] Fetching OS-scoped manifest for platform=" + platform
                    + ", version=" + currentVersion
                    + ", buildId=" + currentBuildId);
            manifest = new JalvezoServerClient().fetchLatestRelease(platform, currentVersion, currentBuildId);
        }

        LoggerUtil.info("[Update] Manifest parsed in " + (System.currentTimeMillis() - start) + " ms → " + manifest);

        // This only warns and still returns the manifest, so callers must check version.latest
        // themselves, as asyncCheckAndPrompt does.
        if (manifest.version == null || manifest.version.latest == null) {
            LoggerUtil.warn("[Update] Manifest missing 'version.latest' field.");
        }

        return manifest;
    }

    /**
     * Returns true only when current is strictly older; if either value is null, compare returns 0
     * and the result is false.
     */
    public static boolean isUpdateAvailable(String current, String latest) {
        int cmp = compare(current, latest);
        LoggerUtil.info("[Update] Comparing versions → current=" + current + ", latest=" + latest + ", result=" + cmp);
        return cmp < 0;
    }

    /**
     * Determine whether an update must be enforced for the current platform.
     * When the server response contains an {@code updateRequired} flag, that flag
     * is used. Otherwise, we fall back to semantic-version and build-id
     * comparison against the manifest's platform metadata.
     */
    public static boolean requiresUpdate(String currentVersion, String currentBuildId, VersionManifest manifest) {
        // Uses the operating system of the running JVM as the platform.
        return requiresUpdate(currentVersion, currentBuildId, manifest, detectPlatform());
    }

    /**
     * Checks run in this order: a null manifest, a platform disabled by the server, the server's
     * explicit flag, a missing latest version, and no release for the platform. After those come
     * the version comparison and then the build-id comparison.
     */
    public static boolean requiresUpdate(String currentVersion, String currentBuildId, VersionManifest manifest, String platform) {
        if (manifest == null) {
            return false;
        }

        // A null platformEnabled counts as enabled; only an explicit false skips the update.
        if (Boolean.FALSE.equals(manifest.platformEnabled)) {
            LoggerUtil.info("[Update] Platform " + platform + " is disabled on server. Skipping forced update.");
            return false;
        }

        if (manifest.update != null && manifest.update.updateRequired != null) {
            LoggerUtil.info("[Update] Server evaluated updateRequired=" + manifest.update.updateRequired + " for " + platform);
            return manifest.update.updateRequired;
        }

        if (manifest.version == null || manifest.version.latest == null) {
            return false;
        }

        // A null platform falls back to the running OS; any other value is lowercased so "Windows"
        // matches the switch cases further down.
        String targetPlatform = platform != null
                ? platform.toLowerCase(Locale.ROOT)
                : detectPlatform();

        if (!isPlatformUpdateApplicable(manifest, targetPlatform)) {
            LoggerUtil.info("[Update] Skipping update requirement because no release is published for platform " + targetPlatform + ".");
            return false;
        }

        // The per-platform version is preferred, and the global latest is used only when that
        // comes back null or blank.
        String latestVersion = latestVersionForPlatform(manifest, targetPlatform);
        if (latestVersion == null || latestVersion.isBlank()) {
            latestVersion = manifest.version.latest;
        }
        String latestBuildId = latestBuildIdForPlatform(manifest, targetPlatform);
        // Missing segments count as 0, so "1.4" against "1.4.0" gives 0; "1.4.2" against "1.10.0"
        // gives 4 < 10, which is -1, so an update is required.
        int versionComparison = compare(currentVersion, latestVersion);

        if (versionComparison < 0) {
            LoggerUtil.info("[Update] Newer semantic version detected for " + targetPlatform + " → current=" + currentVersion + ", latest=" + latestVersion);
            return true;
        }

        // Build ids decide the result only when both are non-blank and differ after trimming.
        if (latestBuildId != null && !latestBuildId.isBlank()
                && currentBuildId != null && !currentBuildId.isBlank()
                && !currentBuildId.trim().equals(latestBuildId.trim())) {
            int buildComparison = compareBuildIds(currentBuildId, latestBuildId);
            // With equal versions, any different build forces an update, even one that sorts
            // lower. For example, current "r-12" against latest "r-9" gives a positive
            // buildComparison, but versionComparison is 0, so the result is true.
            if (versionComparison == 0 || buildComparison < 0) {
                LoggerUtil.info("[Update] Newer build detected for current platform → currentBuild=" + currentBuildId
                        + ", latestBuild=" + latestBuildId);
                return true;
            }
        } else if (latestBuildId != null && !latestBuildId.isBlank()
                && currentBuildId != null && !currentBuildId.isBlank()) {
            LoggerUtil.info("[Update] Current platform build is already installed → currentBuild=" + currentBuildId
                    + ", latestBuild=" + latestBuildId);
            return false;
        }

        // Reached when the current version is ahead and its build is not older, or when either
        // build id is missing.
        return false;
    }

    public static String latestVersionForCurrentPlatform(VersionManifest manifest) {
        return latestVersionForPlatform(manifest, detectPlatform());
    }

    /**
     * Resolution order is the platform release's version, then the version of the asset
     * UpdateInstaller resolves, then the global version.latest; the result is null when all three
     * are absent.
     */
    public static String latestVersionForPlatform(VersionManifest manifest, String platform) {
        if (manifest == null) {
            return null;
        }

        String targetPlatform = platform != null
                ? platform.toLowerCase(Locale.ROOT)
                : detectPlatform();

        if (manifest.platforms != null) {
            VersionManifest.PlatformRelease release = switch (targetPlatform) {
                case "windows" -> manifest.platforms.windows;
                case "macos" -> manifest.platforms.macos;
                // Any name other than windows or macos, including an unknown one, reads the linux
                // entry.
                default -> manifest.platforms.linux;
            };

            if (release != null && release.version != null && !release.version.isBlank()) {
                return release.version.trim();
            }
        }

        UpdateInstaller.ResolvedAsset resolved = UpdateInstaller.resolveAsset(manifest, targetPlatform);
        if (resolved != null && resolved.asset() != null && resolved.asset().version != null && !resolved.asset().version.isBlank()) {
            return resolved.asset().version.trim();
        }

        return manifest.version != null ? manifest.version.latest : null;
    }

    public static String latestBuildIdForCurrentPlatform(VersionManifest manifest) {
        return latestBuildIdForPlatform(manifest, detectPlatform());
    }

    /**
     * The resolved asset's buildId is preferred; if it is blank or nothing resolves, meta.buildId
     * is used, which may be null.
     */
    public static String latestBuildIdForPlatform(VersionManifest manifest, String platform) {
        UpdateInstaller.ResolvedAsset resolved = UpdateInstaller.resolveAsset(manifest, platform);
        if (resolved != null && resolved.asset() != null) {
            String assetBuildId = resolved.asset().buildId;
            if (assetBuildId != null && !assetBuildId.isBlank()) {
                return assetBuildId;
            }
        }
        return manifest.meta != null ? manifest.meta.buildId : null;
    }

    static boolean isPlatformUpdateApplicable(VersionManifest manifest) {
        return isPlatformUpdateApplicable(manifest, detectPlatform());
    }

    static boolean isPlatformUpdateApplicable(VersionManifest manifest, String platform) {
        if (manifest == null) {
            return false;
        }

        // A manifest with no platforms section is taken to apply to every platform.
        if (manifest.platforms == null) {
            return true;
        }

        String targetPlatform = platform != null
                ? platform.toLowerCase(Locale.ROOT)
                : detectPlatform();

        VersionManifest.PlatformRelease release = switch (targetPlatform) {
            case "windows" -> manifest.platforms.windows;
            case "macos" -> manifest.platforms.macos;
            default -> manifest.platforms.linux;
        };

        if (UpdateInstaller.hasCompatibleAsset(release)) {
            return true;
        }

        // If some platform has assets but this one has no compatible asset, the release targets
        // other platforms only, so the update does not apply here.
        boolean anyPlatformPublished = hasAssets(manifest.platforms.windows)
                || hasAssets(manifest.platforms.macos)
                || hasAssets(manifest.platforms.linux);

        if (anyPlatformPublished) {
            return false;
        }

        // When no platform has any assets, the update applies only if the manifest carries a
        // non-blank generic download URL.
        return manifest.update != null
                && manifest.update.downloadUrl != null
                && !manifest.update.downloadUrl.isBlank();
    }

    /**
     * Compares dot-separated integer segments left to right, padding the shorter version with
     * zeros. Non-numeric segments count as 0, so "2.0-beta" splits into "2" and "0-beta" and
     * compares as 2.0.
     */
    private static int compare(String v1, String v2) {
        if (v1 == null || v2 == null) return 0;
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int ai = i < a.length ? parse(a[i]) : 0;
            int bi = i < b.length ? parse(b[i]) : 0;
            if (ai != bi) return Integer.compare(ai, bi);
        }
        return 0;
    }

    /**
     * Non-integer text, an empty segment (as in "1..2") or an overflowing number each count as 0
     * and are logged.
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            LoggerUtil.warn("[Update] Invalid version number part: " + s);
            return 0;
        }
    }

    /**
     * Compares the numeric parts after the last hyphen when both are all digits, and otherwise
     * compares the whole ids as strings. For "b-9" against "b-12", 9 < 12 gives a negative result,
     * whereas string order would put "b-9" after "b-12".
     */
    private static int compareBuildIds(String currentBuildId, String latestBuildId) {
        if (currentBuildId == null || latestBuildId == null) {
            return 0;
        }

        String current = currentBuildId.trim();
        String latest = latestBuildId.trim();
        if (current.equals(latest)) {
            return 0;
        }

        String currentSuffix = buildSuffix(current);
        String latestSuffix = buildSuffix(latest);
        if (isDigits(currentSuffix) && isDigits(latestSuffix)) {
            try {
                // A digit string too long for a long makes parseLong throw, and the comparison
                // then falls back to string order.
                return Long.compare(Long.parseLong(currentSuffix), Long.parseLong(latestSuffix));
            } catch (NumberFormatException ignored) {
                // Fall through to lexical comparison.
            }
        }
        return current.compareTo(latest);
    }

    private static String buildSuffix(String buildId) {
        int idx = buildId.lastIndexOf('-');
        // With no hyphen, or a trailing hyphen, the whole id is used, so a plain "1234" is still
        // compared as a number.
        if (idx < 0 || idx == buildId.length() - 1) {
            return buildId;
        }
        return buildId.substring(idx + 1);
    }

    private static boolean isDigits(String value) {
        // A null or blank suffix is never numeric, which forces string order.
        if (value == null || value.isBlank()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Async check for updates — prompts the user if an update is required.
     * UI updates are executed on the JavaFX Application Thread.
     */
    public static void asyncCheckAndPrompt(String currentVersion, Stage stage) {
        // Runs on the common pool, so the caller is never blocked; any exception is only logged.
        CompletableFuture.runAsync(() -> {
            try {
                VersionManifest manifest = fetchManifest();
                // Stops without prompting when the manifest has no latest version, because
                // fetchManifest only warned about it.
                if (manifest.version == null || manifest.version.latest == null) {
                    LoggerUtil.warn("[Update] Invalid manifest or missing version field.");
                    return;
                }
                if (!isPlatformUpdateApplicable(manifest)) {
                    LoggerUtil.info("[Update] Skipping async update prompt because no release is published for platform " + detectPlatform() + ".");
                    return;
                }

                String latest = manifest.version.latest;
                // The build id comes from AppConfig, while the version comes from the parameter.
                if (requiresUpdate(currentVersion, AppConfig.getBuildId(), manifest)) {
                    LoggerUtil.info("[Update] Newer version available: " + latest);

                    // Kick off the download in the background
                    UpdateInstaller.prefetchAsync(manifest);

                    // Run UI prompt on FX thread
                    Platform.runLater(() -> UpdateDialog.showForcedUpdate(stage, manifest));
                } else {
                    LoggerUtil.info("[Update] Application is up-to-date (" + currentVersion + ").");
                }
            } catch (Exception e) {
                LoggerUtil.error("[Update] Async check failed", e);
            }
        });
    }

    /**
     * Opens an HTTP/HTTPS URL in the platform's default browser.
     */
    public static void openBrowser(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        String trimmed = url.trim();
        if (!(trimmed.startsWith("http://") || trimmed.startsWith("https://"))) {
            LoggerUtil.warn("[Update] Refusing to open non-HTTP/HTTPS URL: " + url);
            return;
        }
        try {
            String os = System.getProperty("os.name").toLowerCase();
            ProcessBuilder pb;
            if (os.contains("win")) {
                pb = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", trimmed);
            } else if (os.contains("mac")) {
                pb = new ProcessBuilder("open", trimmed);
            } else {
                pb = new ProcessBuilder("xdg-open", trimmed);
            }
            // The launcher process is started but never waited on, so its exit status is ignored.
            pb.start();
            LoggerUtil.info("[Update] Opening download page: " + trimmed);
        } catch (Exception e) {
            LoggerUtil.error("[Update] Failed to open browser: " + e.getMessage(), e);
        }
    }

    private static boolean hasAssets(VersionManifest.PlatformRelease release) {
        return release != null && release.assets != null && !release.assets.isEmpty();
    }

    private static String detectPlatform() {
        // A missing os.name defaults to "unknown", which maps to linux.
        String os = System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "macos";
        return "linux";
    }

    private static String getManifestUrl() {
        return System.getenv().getOrDefault("JALVEZO_VERSION_URL", AppConfig.getReleaseManifestUrl());
    }
}
