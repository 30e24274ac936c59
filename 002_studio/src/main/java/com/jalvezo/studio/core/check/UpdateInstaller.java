/*
 * Picks the installer package that fits the running OS and CPU from a release manifest, downloads
 * it, checks its SHA-256, records it as pending and starts it. resolveAsset chooses in this order:
 * the manifest's recommended asset, the first asset matching a per-platform list of preferred
 * package types, any compatible asset, and finally a synthetic asset built from the top-level
 * update download URL. install takes that choice through a cached or fresh download, verification,
 * UpdateStateService.recordPendingUpdate, executable-bit setup and launch. Along the way it
 * reports progress as a fraction rising from 0.05 to 0.95. The only shared state is the
 * HttpClient.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.model.VersionManifest;
import com.jalvezo.studio.model.VersionManifest.PlatformRelease;
import com.jalvezo.studio.model.VersionManifest.ReleaseAsset;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

public final class UpdateInstaller {

    /**
     * One client is shared by every download. HttpClient.Redirect.NORMAL follows redirects except
     * from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private UpdateInstaller() {
    }

    public static CompletableFuture<Void> installAsync(VersionManifest manifest, BiConsumer<String, Double> progress) {
        // Runs install on the common ForkJoinPool. A failure there completes the returned future
        // exceptionally, wrapped in a CompletionException, instead of being thrown to the caller.
        return CompletableFuture.runAsync(() -> install(manifest, progress));
    }

    public static ResolvedAsset resolveAsset(VersionManifest manifest) {
        String platform = detectPlatform();
        // Any OS that is neither Windows nor macOS uses the Linux release. A missing platforms
        // block yields null, so the legacy download URL below is used.
        PlatformRelease platformRelease = switch (platform) {
            case "windows" -> manifest.platforms != null ? manifest.platforms.windows : null;
            case "macos" -> manifest.platforms != null ? manifest.platforms.macos : null;
            default -> manifest.platforms != null ? manifest.platforms.linux : null;
        };
        if (platformRelease != null && platformRelease.assets != null && !platformRelease.assets.isEmpty()) {
            // Drops null entries and assets built for another CPU. An asset with no architecture
            // counts as compatible with any CPU.
            var compatibleAssets = platformRelease.assets.stream()
                    .filter(Objects::nonNull)
                    .filter(asset -> isCompatibleArchitecture(asset.architecture))
                    .toList();
            // The recommended value may name either a package type or an asset name, compared
            // case-insensitively. If no compatible asset matches it, the preferred-type search
            // below takes over.
            String recommended = blankToNull(platformRelease.recommendedAsset);
            if (recommended != null) {
                for (ReleaseAsset asset : compatibleAssets) {
                    if (recommended.equalsIgnoreCase(asset.packageType) || recommended.equalsIgnoreCase(asset.name)) {
                        return new ResolvedAsset(platform, asset, platformRelease.signed, platformRelease.notarized);
                    }
                }
            }
            // Type order wins over asset order. For example, on Windows an msi asset beats an exe
            // even when the exe is listed first.
            for (String preferredType : preferredTypes(platform)) {
                for (ReleaseAsset asset : compatibleAssets) {
                    if (preferredType.equalsIgnoreCase(blankToEmpty(asset.packageType))) {
                        return new ResolvedAsset(platform, asset, platformRelease.signed, platformRelease.notarized);
                    }
                }
            }
            // Last resort within the platform block: the first compatible asset in manifest order,
            // whatever its type.
            ReleaseAsset fallback = compatibleAssets.stream().findFirst().orElse(null);
            if (fallback != null) {
                return new ResolvedAsset(platform, fallback, platformRelease.signed, platformRelease.notarized);
            }
        }
        // Reached when the platform lists no assets or none fits this CPU. Without a top-level
        // download URL there is nothing to install, so null is returned.
        String downloadUrl = manifest.update != null ? blankToNull(manifest.update.downloadUrl) : null;
        if (downloadUrl == null) {
            return null;
        }
        // Builds a synthetic asset from the legacy URL. On Windows, a URL whose path ends in
        // App-2.0.msi gets fileName App-2.0.msi, packageType msi and name windows-download. Its
        // signing flags are null.
        ReleaseAsset legacyAsset = new ReleaseAsset();
        legacyAsset.name = platform + "-download";
        legacyAsset.fileName = extractFileName(downloadUrl);
        legacyAsset.url = downloadUrl;
        legacyAsset.packageType = inferPackageType(legacyAsset.fileName, platform);
        return new ResolvedAsset(platform, legacyAsset, null, null);
    }

    private static void install(VersionManifest manifest, BiConsumer<String, Double> progress) {
        ResolvedAsset resolved = resolveAsset(manifest);
        // A resolved asset with a blank URL is treated the same as no asset found. This exception
        // is thrown before the try block, so it is not wrapped.
        if (resolved == null || blankToNull(resolved.asset.url) == null) {
            throw new IllegalStateException("No downloadable installer is available for this platform.");
        }
        try {
            progress(progress, "Preparing update package", 0.05);
            String latest = manifest.version != null && manifest.version.latest != null ? manifest.version.latest : "unknown";
            // Each version gets its own folder under the user's config directory, after sanitize;
            // for example, version 2.1.0 beta becomes folder 2.1.0_beta. A missing version uses
            // the name unknown.
            Path dir = Path.of(System.getProperty("user.home"), AppConfig.getConfigDirName(), "updates", sanitize(latest));
            Files.createDirectories(dir);
            // File name priority is the asset's fileName, then the last URL path segment, then a
            // name built from the version.
            String targetName = blankToNull(resolved.asset.fileName);
            if (targetName == null) {
                targetName = extractFileName(resolved.asset.url);
            }
            if (targetName == null || targetName.isBlank()) {
                targetName = "jalvezo-update-" + sanitize(latest);
            }
            Path installer = dir.resolve(targetName);
            // A file left from an earlier run is reused only when it passes the checksum.
            // Otherwise it is downloaded again over the same path.
            if (Files.exists(installer) && checksumMatches(installer, resolved.asset.sha256)) {
                LoggerUtil.info("[Update] Reusing downloaded installer: " + installer.getFileName());
            } else {
                download(resolved.asset.url, installer, progress);
            }
            // Checked again whichever branch ran above, so a corrupt download is deleted before it
            // can be recorded or launched.
            if (!checksumMatches(installer, resolved.asset.sha256)) {
                Files.deleteIfExists(installer);
                throw new IllegalStateException("Downloaded installer checksum verification failed.");
            }
            // Recorded before the installer is launched. A missing meta block gives an empty
            // target build id.
            UpdateStateService.recordPendingUpdate(
                    latest,
                    manifest.meta != null ? manifest.meta.buildId : "",
                    AppConfig.getVersion(),
                    AppConfig.getBuildId(),
                    targetName,
                    installer
            );

            prepareExecutable(installer, resolved.asset.packageType);
            progress(progress, "Launching installer", 0.95);
            launchInstaller(installer, resolved);
            LoggerUtil.info("[Update] Installer ready: " + installer.getFileName() + " [" + blankToEmpty(resolved.asset.packageType) + "]");
        } catch (Exception e) {
            LoggerUtil.error("[Update] Failed to prepare update installer", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Streams the body into a .part sibling file and moves it onto the target only after the whole
     * body has been written. This way an interrupted transfer leaves no truncated file under the
     * final name.
     */
    private static void download(String url, Path target, BiConsumer<String, Double> progress) throws Exception {
        Path tempFile = target.resolveSibling(target.getFileName() + ".part");
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Closes the unread body stream before failing so the connection is released.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            response.body().close();
            throw new IllegalStateException("Download failed with status " + response.statusCode());
        }
        // Without a Content-Length header, total is -1 and no per-chunk progress is sent. The bar
        // then stays at 0.10 until the launch step.
        long total = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        long read = 0L;
        byte[] buffer = new byte[8192];
        progress(progress, "Downloading installer", 0.10);
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(tempFile)) {
            int count;
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
                read += count;
                if (total > 0) {
                    // Download progress fills the range 0.10 to 0.85. For example, 5 MB of 10 MB
                    // gives 0.10 + 0.5 × 0.75 = 0.475. The ratio is capped at 1 in case more bytes
                    // arrive than the header announced.
                    double ratio = Math.min(1.0, (double) read / total);
                    progress(progress, "Downloading installer", 0.10 + (ratio * 0.75));
                }
            }
        }
        // The .part file sits in the same directory, so this is a rename within one folder.
        // ATOMIC_MOVE makes it all-or-nothing or throws.
        Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Acts only on AppImage files on non-Windows systems, recognized by an appimage package type
     * or a case-sensitive .AppImage file name. The file is made executable for all users, not just
     * the owner.
     */
    private static void prepareExecutable(Path installer, String packageType) throws Exception {
        String normalizedType = blankToEmpty(packageType).toLowerCase(Locale.ROOT);
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                && (normalizedType.equals("appimage") || installer.getFileName().toString().endsWith(".AppImage"))) {
            try {
                Files.setPosixFilePermissions(installer, Files.getPosixFilePermissions(installer));
                installer.toFile().setExecutable(true, false);
            } catch (UnsupportedOperationException ignored) {
                installer.toFile().setExecutable(true, false);
            }
        }
    }

    /**
     * Chooses the command from the resolved platform: msiexec for msi, cmd start for other Windows
     * files, open on macOS, direct execution for an AppImage, and xdg-open for anything else. The
     * process is started but not waited on.
     */
    private static void launchInstaller(Path installer, ResolvedAsset resolved) throws Exception {
        String platform = resolved.platform;
        String type = blankToEmpty(resolved.asset.packageType).toLowerCase(Locale.ROOT);
        ProcessBuilder pb;
        if ("windows".equals(platform)) {
            if ("msi".equals(type) || installer.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".msi")) {
                pb = new ProcessBuilder("msiexec", "/i", installer.toAbsolutePath().toString());
            } else {
                // The empty argument fills the window-title slot of start, so the path is not
                // taken as the title.
                pb = new ProcessBuilder("cmd", "/c", "start", "", installer.toAbsolutePath().toString());
            }
        } else if ("macos".equals(platform)) {
            pb = new ProcessBuilder("open", installer.toAbsolutePath().toString());
        } else if ("appimage".equals(type) || installer.getFileName().toString().endsWith(".AppImage")) {
            pb = new ProcessBuilder(installer.toAbsolutePath().toString());
        } else {
            pb = new ProcessBuilder("xdg-open", installer.toAbsolutePath().toString());
        }
        pb.start();
    }

    private static boolean checksumMatches(Path installer, String expectedSha256) {
        String expected = blankToNull(expectedSha256);
        if (expected == null || !Files.exists(installer)) {
            return true;
        }
        // Hashes the file in 8 KB chunks and compares the hex SHA-256 to the expected value
        // ignoring case, so a manifest may list the hash in either case. Read or hashing errors
        // are logged and count as a mismatch.
        try (InputStream in = Files.newInputStream(installer)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            String actual = HexFormat.of().formatHex(digest.digest());
            return actual.equalsIgnoreCase(expected);
        } catch (Exception e) {
            LoggerUtil.warn("[Update] Checksum verification failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Lets every caller pass a null progress listener.
     */
    private static void progress(BiConsumer<String, Double> consumer, String message, double value) {
        if (consumer != null) {
            consumer.accept(message, value);
        }
    }

    /**
     * Any os.name containing win is Windows, then any containing mac is macOS. Everything else,
     * including a missing property, is treated as Linux. VersionChecker has an identical mapping.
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

    /**
     * Lowercase type names, matched case-insensitively against each asset's packageType, earliest
     * first.
     */
    private static List<String> preferredTypes(String platform) {
        return switch (platform) {
            case "windows" -> List.of("msi", "exe");
            case "macos" -> preferredMacTypes();
            default -> List.of("appimage", "deb");
        };
    }

    /**
     * On Apple silicon, arm64-tagged pkg and dmg come first, then untagged ones. Intel machines
     * accept both the x64 and x86_64 spellings.
     */
    private static List<String> preferredMacTypes() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm64");
        if (arm) {
            return List.of("pkg-arm64", "dmg-arm64", "pkg", "dmg");
        }
        return List.of("pkg-x64", "dmg-x64", "pkg-x86_64", "dmg-x86_64", "pkg", "dmg");
    }

    /**
     * Returns the last path segment, which is empty when the path ends in a slash; install then
     * falls back to a version-based name. A string URI.create rejects, or one with no path, yields
     * jalvezo-update.
     */
    private static String extractFileName(String url) {
        try {
            String path = URI.create(url).getPath();
            int slash = path.lastIndexOf('/');
            return slash >= 0 ? path.substring(slash + 1) : path;
        } catch (Exception e) {
            return "jalvezo-update";
        }
    }

    /**
     * Maps a known extension to the same lowercase names used by preferredTypes. An unknown
     * extension returns the platform name itself, for example linux.
     */
    private static String inferPackageType(String fileName, String platform) {
        String lower = blankToEmpty(fileName).toLowerCase(Locale.ROOT);
        if (lower.endsWith(".msi")) return "msi";
        if (lower.endsWith(".exe")) return "exe";
        if (lower.endsWith(".pkg")) return "pkg";
        if (lower.endsWith(".dmg")) return "dmg";
        if (lower.endsWith(".deb")) return "deb";
        if (lower.endsWith(".appimage")) return "appimage";
        return platform;
    }

    private static String sanitize(String value) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so 1.2 rc/1 becomes 1.2_rc_1.
        return blankToEmpty(value).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String blankToNull(String value) {
        // Text that is only whitespace counts as missing.
        return value == null || value.isBlank() ? null : value;
    }

    private static String blankToEmpty(String value) {
        // Unlike blankToNull, this keeps blank text and turns only null into an empty string.
        return value == null ? "" : value;
    }

    /**
     * Used by VersionChecker. True when the release has at least one non-null asset that fits this
     * CPU, using the same rule as resolveAsset.
     */
    static boolean hasCompatibleAsset(PlatformRelease release) {
        return release != null && release.assets != null && release.assets.stream()
                .filter(Objects::nonNull)
                .anyMatch(asset -> isCompatibleArchitecture(asset.architecture));
    }

    /**
     * A missing architecture matches any CPU. Otherwise both sides are normalized, so an asset
     * marked amd64 fits a JVM reporting x86_64.
     */
    private static boolean isCompatibleArchitecture(String assetArchitecture) {
        String asset = normalizeArchitecture(assetArchitecture);
        if (asset == null) {
            return true;
        }
        return asset.equals(normalizeArchitecture(System.getProperty("os.arch", "")));
    }

    private static String normalizeArchitecture(String architecture) {
        if (architecture == null || architecture.isBlank()) {
            return null;
        }
        // Hyphens become underscores, so x86-64 matches x86_64. Unrecognized names pass through
        // lowercased and must match exactly.
        String value = architecture.toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (value) {
            case "x86_64", "amd64", "x64" -> "x64";
            case "aarch64", "arm64" -> "arm64";
            case "x86", "i386", "i686" -> "x86";
            default -> value;
        };
    }

    /**
     * A true flag on either the asset or the platform is enough. A flag that is null or false on
     * both sides means not signed or not notarized.
     */
    public record ResolvedAsset(String platform, ReleaseAsset asset, Boolean platformSigned, Boolean platformNotarized) {
        public boolean isSigned() {
            return Boolean.TRUE.equals(asset.signed) || Boolean.TRUE.equals(platformSigned);
        }

        public boolean isNotarized() {
            return Boolean.TRUE.equals(asset.notarized) || Boolean.TRUE.equals(platformNotarized);
        }

        /**
         * Produces text such as windows MSI X64. The architecture is omitted when blank, and trim
         * removes the trailing space left when both type and architecture are empty.
         */
        public String describe() {
            String type = blankToEmpty(asset.packageType).toUpperCase(Locale.ROOT);
            String arch = blankToEmpty(asset.architecture).toUpperCase(Locale.ROOT);
            String base = platform + " " + type + (arch.isBlank() ? "" : " " + arch);
            return base.trim();
        }
    }
}
