/*
 * Decides whether the running app must update. It fetches a release manifest, checks that a
 * release exists for this OS and CPU, and compares build ids, falling back to dotted version
 * numbers. asyncCheckAndPrompt runs that sequence off the JavaFX thread and, when an update is
 * required, shows the forced-update dialog back on the FX thread. Asset choice is delegated to
 * UpdateInstaller.resolveAsset, so the build id compared is that of the asset the installer would
 * download.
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

    private VersionChecker() {}

    /* ===========================================================
     * 🔸 FETCH MANIFEST INFORMATION
     * =========================================================== */
    public static VersionManifest fetchManifest() {
        // The JALVEZO_VERSION_URL environment variable overrides the configured manifest URL.
        String urlStr = getManifestUrl();
        long start = System.currentTimeMillis();
        LoggerUtil.info("[Update] Fetching manifest from: " + urlStr);

        JalvezoServerClient client = new JalvezoServerClient();
        VersionManifest manifest = client.fetchLatestRelease(urlStr);
        long elapsed = System.currentTimeMillis() - start;
        LoggerUtil.info("[Update] Manifest parsed in " + elapsed + " ms → " + manifest);

        // Only logged. The manifest is still returned, and callers check this field themselves.
        if (manifest.version == null || manifest.version.latest == null) {
            LoggerUtil.warn("[Update] Manifest missing 'version.latest' field.");
        }

        return manifest;
    }

    /* ===========================================================
     * 🔹 SEMANTIC VERSION COMPARISON
     * =========================================================== */
    public static boolean isUpdateAvailable(String currentVersion, String latestVersion) {
        int cmp = compare(currentVersion, latestVersion);
        LoggerUtil.info("[Update] Comparing versions → current=" + currentVersion +
                ", latest=" + latestVersion + ", result=" + cmp);
        // True only when current is strictly lower. Equal, newer, or either side null means no
        // update.
        return cmp < 0;
    }

    public static boolean requiresUpdate(String currentVersion, String currentBuildId, VersionManifest manifest) {
        if (manifest == null || manifest.version == null || manifest.version.latest == null) {
            return false;
        }
        // A manifest with no release for this OS and CPU never forces an update.
        if (!isPlatformUpdateApplicable(manifest)) {
            LoggerUtil.info("[Update] Skipping update requirement because no release is published for platform " + detectPlatform() + ".");
            return false;
        }
        String latestVersion = manifest.version.latest;
        // Prefers the build id of the asset resolveAsset would pick, then the manifest-wide meta
        // build id.
        String latestBuildId = latestBuildIdForCurrentPlatform(manifest);

        // When both the manifest and the running app have a build id, the build ids alone decide:
        // a lower current build requires an update, and anything else does not, whatever the
        // versions say.
        if (latestBuildId != null && !latestBuildId.isBlank() && currentBuildId != null && !currentBuildId.isBlank()) {
            int buildComparison = compareBuildIds(currentBuildId, latestBuildId);
            if (buildComparison < 0) {
                LoggerUtil.info("[Update] Newer build detected for current platform → currentBuild=" + currentBuildId + ", latestBuild=" + latestBuildId);
                return true;
            }
            if (buildComparison >= 0) {
                LoggerUtil.info("[Update] Current platform build is already installed → currentBuild=" + currentBuildId + ", latestBuild=" + latestBuildId);
                return false;
            }
        }

        // Reached only when either build id is missing, so the version numbers decide.
        if (isUpdateAvailable(currentVersion, latestVersion)) {
            return true;
        }

        if (compare(currentVersion, latestVersion) == 0
                && latestBuildId != null && !latestBuildId.isBlank()
                && currentBuildId != null && !currentBuildId.isBlank()
                && compareBuildIds(currentBuildId, latestBuildId) < 0) {
            LoggerUtil.info("[Update] Matching version and newer build identity detected → currentBuild=" + currentBuildId + ", latestBuild=" + latestBuildId);
            return true;
        }

        return false;
    }

    private static String latestBuildIdForCurrentPlatform(VersionManifest manifest) {
        UpdateInstaller.ResolvedAsset resolved = UpdateInstaller.resolveAsset(manifest);
        if (resolved != null && resolved.asset() != null) {
            String assetBuildId = resolved.asset().buildId;
            if (assetBuildId != null && !assetBuildId.isBlank()) {
                return assetBuildId;
            }
        }
        return manifest.meta != null ? manifest.meta.buildId : null;
    }

    /**
     * Applies these rules in order. With no platforms block, every platform applies. If this OS
     * has a compatible asset, it applies. If any platform lists assets but none fit here, it does
     * not apply. Otherwise only a non-blank legacy download URL makes it apply. For example, a
     * manifest with only Linux assets gives false on Windows even if it has a download URL.
     */
    static boolean isPlatformUpdateApplicable(VersionManifest manifest) {
        if (manifest == null) {
            return false;
        }
        if (manifest.platforms == null) {
            return true;
        }
        VersionManifest.PlatformRelease release = switch (detectPlatform()) {
            case "windows" -> manifest.platforms.windows;
            case "macos" -> manifest.platforms.macos;
            default -> manifest.platforms.linux;
        };
        if (UpdateInstaller.hasCompatibleAsset(release)) {
            return true;
        }
        if (hasAssets(manifest.platforms.windows) || hasAssets(manifest.platforms.macos) || hasAssets(manifest.platforms.linux)) {
            return false;
        }
        return manifest.update != null && manifest.update.downloadUrl != null && !manifest.update.downloadUrl.isBlank();
    }

    /**
     * Simple semantic version comparator.
     * Returns -1 if current < latest, 0 if equal, 1 if current > latest.
     */
    private static int compare(String v1, String v2) {
        if (v1 == null || v2 == null) return 0;
        String[] a1 = v1.split("\\.");
        String[] a2 = v2.split("\\.");
        // A null side counts as equal. Missing trailing parts count as 0, so 1.2 equals 1.2.0.
        // Parts compare numerically, so 1.10 is newer than 1.9.
        for (int i = 0; i < Math.max(a1.length, a2.length); i++) {
            int part1 = i < a1.length ? parse(a1[i]) : 0;
            int part2 = i < a2.length ? parse(a2[i]) : 0;
            if (part1 != part2) return Integer.compare(part1, part2);
        }
        return 0;
    }

    /**
     * A part that is not a plain integer, such as 0-beta, logs a warning and counts as 0, so
     * 1.0-beta compares equal to 1.0.0.
     */
    private static int parse(String v) {
        try { return Integer.parseInt(v); }
        catch (NumberFormatException e) {
            LoggerUtil.warn("[Update] Invalid version number part: " + v);
            return 0;
        }
    }

    private static int compareBuildIds(String currentBuildId, String latestBuildId) {
        if (currentBuildId == null || latestBuildId == null) {
            return 0;
        }
        String current = currentBuildId.trim();
        String latest = latestBuildId.trim();
        if (current.equals(latest)) {
            return 0;
        }
        // When both ids end in a number after their last hyphen, those numbers decide whatever the
        // prefix. For example, release-98 against build-102 compares 98 with 102, so current is
        // older. Otherwise the whole trimmed ids are compared lexically.
        String currentSuffix = buildSuffix(current);
        String latestSuffix = buildSuffix(latest);
        if (isDigits(currentSuffix) && isDigits(latestSuffix)) {
            try {
                // A digit string too long for a long throws here and falls back to the lexical
                // comparison.
                return Long.compare(Long.parseLong(currentSuffix), Long.parseLong(latestSuffix));
            } catch (NumberFormatException ignored) {
                // Fall through to lexical comparison.
            }
        }
        return current.compareTo(latest);
    }

    /**
     * Returns the text after the last hyphen, or the whole id when there is no hyphen or it ends
     * with one. This lets a plain numeric id such as 417 compare as a number.
     */
    private static String buildSuffix(String buildId) {
        int index = buildId.lastIndexOf('-');
        if (index >= 0 && index != buildId.length() - 1) {
            return buildId.substring(index + 1);
        }
        return buildId;
    }

    /**
     * Character.isDigit also accepts non-ASCII digits, which Long.parseLong parses as well.
     */
    private static boolean isDigits(String value) {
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

    /* ===========================================================
     * 🔸 ASYNC BACKGROUND CHECK
     * =========================================================== */
    public static void asyncCheckAndPrompt(String currentVersion, Stage owner) {
        // Runs on the common pool. Any exception, including a failed fetch, is logged and never
        // reaches the caller.
        CompletableFuture.runAsync(() -> {
            try {
                VersionManifest manifest = fetchManifest();
                if (manifest.version == null || manifest.version.latest == null) {
                    LoggerUtil.warn("[Update] Invalid manifest or missing version field.");
                    return;
                }
                // requiresUpdate repeats this check; running it here first returns early with its
                // own log message.
                if (!isPlatformUpdateApplicable(manifest)) {
                    LoggerUtil.info("[Update] Skipping async update prompt because no release is published for platform " + detectPlatform() + ".");
                    return;
                }

                String latest = manifest.version.latest;
                // The version comes from the caller, while the build id is this build's own id
                // from AppConfig.
                if (requiresUpdate(currentVersion, AppConfig.getBuildId(), manifest)) {
                    LoggerUtil.info("[Update] Newer version available: " + latest);
                    // JavaFX UI must be touched on the FX application thread, so the dialog is
                    // posted with runLater from the background task.
                    Platform.runLater(() -> UpdateDialog.showForcedUpdate(owner, manifest));
                } else {
                    LoggerUtil.info("[Update] Application is up-to-date (" + currentVersion + ").");
                }
            } catch (Exception ex) {
                LoggerUtil.error("[Update] Async check failed", ex);
            }
        });
    }

    /* ===========================================================
     * 🔹 OPEN BROWSER
     * =========================================================== */
    public static void openBrowser(String url) {
        // Hands the URL to the OS's default handler in a separate process. Blank input does
        // nothing, and launch failures are only logged.
        if (url == null || url.isBlank()) return;
        try {
            String os = System.getProperty("os.name").toLowerCase();
            ProcessBuilder pb;
            if (os.contains("win")) pb = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url);
            else if (os.contains("mac")) pb = new ProcessBuilder("open", url);
            else pb = new ProcessBuilder("xdg-open", url);
            pb.start();
            LoggerUtil.info("[Update] Opening download page: " + url);
        } catch (Exception e) {
            LoggerUtil.error("[Update] Failed to open browser: " + e.getMessage(), e);
        }
    }

    private static String getManifestUrl() {
        return System.getenv().getOrDefault("JALVEZO_VERSION_URL", AppConfig.getReleaseManifestUrl());
    }

    /**
     * Counts any listed asset, even one built for another CPU.
     */
    private static boolean hasAssets(VersionManifest.PlatformRelease release) {
        return release != null && release.assets != null && !release.assets.isEmpty();
    }

    /**
     * Identical to UpdateInstaller's mapping. If the two disagreed, the platform checked here
     * would differ from the one resolveAsset installs for.
     */
    private static String detectPlatform() {
        String os = System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return "windows";
        }
        if (os.contains("mac")) {
            return "macos";
        }
        return "linux";
    }
}
