/*
 * Picks an installer from a version manifest that fits this platform and CPU, caches it under the
 * user's home directory, checks its SHA-256 when one is given, and hands it to a detached script
 * that launches it once this process exits. resolveAsset feeds resolveTargetFile. prefetchAsync
 * and install both derive the cache path and checksum the same way, so a background prefetch and a
 * later install land on the same file. ACTIVE_PREFETCHES is the shared state: it maps each target
 * path to the future of the single download running for it, so prefetch and install never write
 * one file at the same time. install finishes verification before it records the pending update or
 * starts the runner script.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.model.VersionManifest;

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
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class UpdateInstaller {

    /**
     * One client is shared by every download. With Redirect.NORMAL it follows redirects except
     * those from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private UpdateInstaller() {
    }

    /**
     * Runs install on the common fork-join pool, so progress callbacks arrive on a pool thread.
     * Any failure completes the returned future exceptionally, with the cause wrapped in the
     * RuntimeException that install throws.
     */
    public static CompletableFuture<Void> installAsync(VersionManifest manifest, BiConsumer<String, Double> onProgress) {
        return CompletableFuture.runAsync(() -> install(manifest, onProgress));
    }

    public static ResolvedAsset resolveAsset(VersionManifest manifest) {
        return resolveAsset(manifest, detectPlatform());
    }

    /**
     * Picks one asset in tiers: the recommendedAsset match, then the first asset whose type comes
     * earliest in the platform's preferred list, then any architecture-compatible asset, then a
     * synthetic asset built from manifest.update.downloadUrl. Returns null only when every tier
     * fails. Any platform string other than windows or macos reads the linux release but keeps its
     * own name.
     */
    public static ResolvedAsset resolveAsset(VersionManifest manifest, String platform) {
        String targetPlatform = platform != null ? platform.toLowerCase(Locale.ROOT) : detectPlatform();
        VersionManifest.PlatformRelease release = switch (targetPlatform) {
            case "windows" -> manifest.platforms != null ? manifest.platforms.windows : null;
            case "macos" -> manifest.platforms != null ? manifest.platforms.macos : null;
            default -> manifest.platforms != null ? manifest.platforms.linux : null;
        };
        
        VersionManifest.PlatformRelease chosen = release;
        String runningPlatform = detectPlatform();
        // An empty requested release is replaced by the running platform's release. For example,
        // asking for "windows" when there are no Windows assets, while running on Linux with Linux
        // assets, resolves to the Linux release and reports platform "linux". If that release is
        // empty too, chosen stays as requested.
        if ((chosen == null || chosen.assets == null || chosen.assets.isEmpty()) && manifest.platforms != null) {
            if ("linux".equals(runningPlatform) && manifest.platforms.linux != null && manifest.platforms.linux.assets != null && !manifest.platforms.linux.assets.isEmpty()) {
                chosen = manifest.platforms.linux;
                targetPlatform = "linux";
            } else if ("macos".equals(runningPlatform) && manifest.platforms.macos != null && manifest.platforms.macos.assets != null && !manifest.platforms.macos.assets.isEmpty()) {
                chosen = manifest.platforms.macos;
                targetPlatform = "macos";
            } else if ("windows".equals(runningPlatform) && manifest.platforms.windows != null && manifest.platforms.windows.assets != null && !manifest.platforms.windows.assets.isEmpty()) {
                chosen = manifest.platforms.windows;
                targetPlatform = "windows";
            }
        }

        if (chosen != null && chosen.assets != null && !chosen.assets.isEmpty()) {
            // Null assets and assets built for another CPU are dropped here, so every later tier
            // chooses only from this list. An asset with no architecture passes.
            List<VersionManifest.ReleaseAsset> compatibleAssets = chosen.assets.stream()
                    .filter(Objects::nonNull)
                    .filter(asset -> isCompatibleArchitecture(asset.architecture))
                    .toList();

            // recommendedAsset may name either a package type or an asset name; both are compared
            // case-insensitively.
            String preferred = blankToNull(chosen.recommendedAsset);
            if (preferred != null) {
                for (VersionManifest.ReleaseAsset asset : compatibleAssets) {
                    if (preferred.equalsIgnoreCase(asset.packageType) || preferred.equalsIgnoreCase(asset.name)) {
                        return new ResolvedAsset(targetPlatform, asset, chosen.signed, chosen.notarized);
                    }
                }
            }

            // The outer loop runs over types, so type priority beats list order: on Windows an
            // "msi" asset wins over an "exe" listed before it.
            for (String type : preferredTypes(targetPlatform)) {
                for (VersionManifest.ReleaseAsset asset : compatibleAssets) {
                    if (type.equalsIgnoreCase(blankToEmpty(asset.packageType))) {
                        return new ResolvedAsset(targetPlatform, asset, chosen.signed, chosen.notarized);
                    }
                }
            }

            // Reached when no package type matched, for example a Linux release that holds only a
            // tar asset.
            VersionManifest.ReleaseAsset asset = compatibleAssets.stream().findFirst().orElse(null);
            if (asset != null) {
                return new ResolvedAsset(targetPlatform, asset, chosen.signed, chosen.notarized);
            }
        }

        // No compatible packaged asset: fall back to the generic download URL
        String fallbackUrl = manifest.update != null ? blankToNull(manifest.update.downloadUrl) : null;
        if (fallbackUrl == null) {
            return null;
        }
        // Only name, file name, url and package type are set on this synthetic asset. The platform
        // signing flags are passed as null, so isSigned and isNotarized depend on the asset's own
        // flags alone.
        VersionManifest.ReleaseAsset fallback = new VersionManifest.ReleaseAsset();
        fallback.name = targetPlatform + "-download";
        fallback.fileName = extractFileName(fallbackUrl);
        fallback.url = fallbackUrl;
        // A URL path ending in "setup.exe" gets type "exe"; an unknown extension gets the platform
        // name.
        fallback.packageType = inferPackageType(fallback.fileName, targetPlatform);
        return new ResolvedAsset(targetPlatform, fallback, null, null);
    }

    /**
     * Holds one in-flight future per target path. An entry exists only while a download for that
     * path runs, and its owner removes it when done.
     */
    private static final ConcurrentHashMap<Path, CompletableFuture<Boolean>> ACTIVE_PREFETCHES = new ConcurrentHashMap<>();

    public static java.nio.file.Path resolveTargetFile(VersionManifest manifest) {
        if (manifest == null) {
            return null;
        }

        ResolvedAsset resolved = resolveAsset(manifest);
        if (resolved == null || resolved.asset == null || blankToNull(resolved.asset.url) == null) {
            return null;
        }

        String version = firstNonBlank(resolved.asset.version, getPlatformVersion(manifest, resolved.platform),
                manifest.version != null ? manifest.version.latest : null, "unknown");
        String assetBuildId = firstNonBlank(resolved.asset.buildId,
                manifest.meta != null ? manifest.meta.buildId : null);
        String assetSha256 = blankToNull(resolved.asset.sha256);
        Path updateDir = Path.of(System.getProperty("user.home"), AppConfig.getConfigDirName(), "updates",
                sanitize(version), artifactCacheKey(version, assetBuildId, assetSha256));
        
        // The file name comes from the asset's fileName, else the last segment of the URL path,
        // else a name built from the cache key.
        String fileName = blankToNull(resolved.asset.fileName);
        if (fileName == null) {
            fileName = extractFileName(resolved.asset.url);
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = "jalvezo-update-" + artifactCacheKey(version, assetBuildId, assetSha256);
        }
        
        return updateDir.resolve(fileName);
    }

    /**
     * True when the target exists and its hash matches. An asset with no sha256 counts as cached
     * as soon as the file exists, because checksumMatches treats a missing expected value as a
     * match.
     */
    public static boolean isInstallerCached(VersionManifest manifest) {
        if (manifest == null) {
            return false;
        }
        ResolvedAsset resolved = resolveAsset(manifest);
        if (resolved == null || resolved.asset == null) {
            return false;
        }
        Path target = resolveTargetFile(manifest);
        if (target != null && Files.exists(target)) {
            return checksumMatches(target, resolved.asset.sha256);
        }
        return false;
    }

    /**
     * Returns the resolveTargetFile path only after isInstallerCached has confirmed it; otherwise
     * null.
     */
    public static Path getCachedInstallerPath(VersionManifest manifest) {
        return isInstallerCached(manifest) ? resolveTargetFile(manifest) : null;
    }

    /**
     * Downloads the installer into the cache without launching it. The future completes true when
     * a verified file is already present or the new download verifies. It completes false on
     * missing input or any download error, which is caught and logged rather than thrown.
     */
    public static CompletableFuture<Boolean> prefetchAsync(VersionManifest manifest) {
        if (manifest == null) {
            return CompletableFuture.completedFuture(false);
        }
        final ResolvedAsset resolved = resolveAsset(manifest);
        if (resolved == null || resolved.asset == null || blankToNull(resolved.asset.url) == null) {
            return CompletableFuture.completedFuture(false);
        }
        final java.nio.file.Path target = resolveTargetFile(manifest);
        if (target == null) {
            return CompletableFuture.completedFuture(false);
        }
        
        String assetSha256 = blankToNull(resolved.asset.sha256);
        if (Files.exists(target) && checksumMatches(target, assetSha256)) {
            LoggerUtil.info("[Update] Prefetch: installer already cached: " + target.getFileName());
            return CompletableFuture.completedFuture(true);
        }

        // computeIfAbsent makes concurrent callers for the same path share one future. If install
        // already holds the slot, install's own future is returned and completes with its
        // verification result.
        return ACTIVE_PREFETCHES.computeIfAbsent(target, t -> CompletableFuture.<Boolean>supplyAsync(() -> {
            try {
                Files.createDirectories(t.getParent());
                // A file reaching this point is stale or failed its check, so it is removed before
                // the fresh download.
                Files.deleteIfExists(t);
                LoggerUtil.info("[Update] Prefetch: downloading installer in background from " + resolved.asset.url);
                download(resolved.asset.url, t, null);
                if (!checksumMatches(t, assetSha256)) {
                    Files.deleteIfExists(t);
                    LoggerUtil.warn("[Update] Prefetch: checksum mismatch for " + t.getFileName());
                    return false;
                }
                // Only a file that passed verification is made executable.
                prepareExecutable(t, resolved.asset.packageType);
                LoggerUtil.info("[Update] Prefetch: successfully cached installer: " + t.getFileName());
                return true;
            } catch (Exception e) {
                LoggerUtil.warn("[Update] Prefetch failed: " + e.getMessage());
                try {
                    Files.deleteIfExists(t);
                } catch (Exception ignored) {
                }
                return false;
            } finally {
                // Clears the entry when the task ends, whether it succeeded or not, so a waiting
                // install can claim the path.
                ACTIVE_PREFETCHES.remove(t);
            }
        }));
    }

    /**
     * Steps run in this order: resolve asset and path, take the download slot, reuse or download,
     * verify, release the slot, record the pending update, mark executable, start the runner.
     * Every failure after the asset check is logged and rethrown wrapped in RuntimeException.
     */
    private static void install(VersionManifest manifest, BiConsumer<String, Double> onProgress) {
        final ResolvedAsset resolved = resolveAsset(manifest);
        if (resolved == null || resolved.asset == null || blankToNull(resolved.asset.url) == null) {
            throw new IllegalStateException("No downloadable installer is available for this platform.");
        }

        try {
            final java.nio.file.Path target = resolveTargetFile(manifest);
            if (target == null) {
                throw new IllegalStateException("Unable to resolve installer target file path.");
            }
            Files.createDirectories(target.getParent());

            // Derived the same way as in resolveTargetFile, so the recorded version and build id
            // match the cache directory.
            String version = firstNonBlank(resolved.asset.version, getPlatformVersion(manifest, resolved.platform),
                    manifest.version != null ? manifest.version.latest : null, "unknown");
            String assetBuildId = firstNonBlank(resolved.asset.buildId,
                    manifest.meta != null ? manifest.meta.buildId : null);
            String assetSha256 = blankToNull(resolved.asset.sha256);
            String fileName = target.getFileName().toString();

            // ownDownload is published in ACTIVE_PREFETCHES so a prefetch started meanwhile waits
            // on this install instead of writing the same file.
            CompletableFuture<Boolean> ownDownload = new CompletableFuture<>();
            CompletableFuture<Boolean> activePrefetch;
            // putIfAbsent returns the existing future when another download owns the path. Install
            // reports a fixed 0.5 progress, waits for that future, and ignores its outcome. It
            // clears the entry only if it is still that same future, then retries until its own
            // future is stored.
            while ((activePrefetch = ACTIVE_PREFETCHES.putIfAbsent(target, ownDownload)) != null) {
                progress(onProgress, "Completing background download...", 0.5);
                try {
                    activePrefetch.join();
                } catch (Exception ignored) {
                }
                ACTIVE_PREFETCHES.remove(target, activePrefetch);
            }

            try {
                // A file left by a prefetch is reused when its hash matches. Otherwise it is
                // deleted and fetched again with progress reporting.
                if (Files.exists(target) && checksumMatches(target, assetSha256)) {
                    LoggerUtil.info("[Update] Reusing pre-downloaded installer: " + fileName + " [" + artifactCacheKey(version, assetBuildId, assetSha256) + "]");
                    progress(onProgress, "Installer verified", 0.85);
                } else {
                    Files.deleteIfExists(target);
                    download(resolved.asset.url, target, onProgress);
                }

                // Checked again after downloading, so a corrupt transfer is deleted and stops the
                // install before anything is recorded or launched.
                if (!checksumMatches(target, assetSha256)) {
                    Files.deleteIfExists(target);
                    throw new IllegalStateException("Downloaded installer checksum verification failed.");
                }
            } finally {
                // The entry is removed before completion, so anyone woken by the future finds the
                // slot free. The two-argument remove leaves another owner's entry alone. The
                // future is completed even after a failure, so waiters never block forever.
                ACTIVE_PREFETCHES.remove(target, ownDownload);
                ownDownload.complete(Files.exists(target) && checksumMatches(target, assetSha256));
            }

            // Runs only after verification and stores both the new and the currently running
            // version and build id.
            UpdateStateService.recordPendingUpdate(version, assetBuildId, AppConfig.getVersion(), AppConfig.getBuildId(),
                    fileName, target, resolved.platform, resolved.asset.packageType, resolved.asset.url, assetSha256);

            prepareExecutable(target, resolved.asset.packageType);
            
            progress(onProgress, "Launching installer", 0.95);
            launchInstaller(target, resolved);
            LoggerUtil.info("[Update] Installer ready: " + target.getFileName() + " [" + blankToEmpty(resolved.asset.packageType) + "]");
        } catch (Exception e) {
            LoggerUtil.error("[Update] Failed to prepare update installer", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Streams the body into "<name>.part" beside the target, then moves it into place, so the
     * target path never holds a partial file. A non-2xx status closes the body and throws.
     * Progress runs from 0.10 to 0.85: with Content-Length 1000 and 500 bytes read, p = 0.10 + 0.5
     * × 0.75 = 0.475. Without that header only the first 0.10 is reported.
     */
    private static void download(String url, java.nio.file.Path target, BiConsumer<String, Double> onProgress) throws Exception {
        java.nio.file.Path temp = target.resolveSibling(target.getFileName() + ".part");
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            response.body().close();
            throw new IllegalStateException("Download failed with status " + response.statusCode());
        }

        long total = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        long read = 0L;
        byte[] buffer = new byte[8192];
        progress(onProgress, "Downloading installer", 0.10);
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(temp)) {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                read += n;
                if (total > 0) {
                    // Math.min caps the fraction at 1 when more bytes arrive than Content-Length
                    // announced.
                    double p = 0.10 + (Math.min(1.0, (double) read / total) * 0.75);
                    progress(onProgress, "Downloading installer", p);
                }
            }
        }
        // With ATOMIC_MOVE the rename either completes in one step or throws
        // AtomicMoveNotSupportedException instead of copying.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * On non-Windows hosts only, and only for AppImage packages (by type or by a case-sensitive
     * ".AppImage" suffix), marks the file executable for all users. If POSIX attributes are
     * unsupported, the plain File call is used alone.
     */
    private static void prepareExecutable(java.nio.file.Path target, String packageType) throws Exception {
        String type = blankToEmpty(packageType).toLowerCase(Locale.ROOT);
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") &&
                (type.equals("appimage") || target.getFileName().toString().endsWith(".AppImage"))) {
            try {
                Files.setPosixFilePermissions(target, Files.getPosixFilePermissions(target));
                target.toFile().setExecutable(true, false);
            } catch (UnsupportedOperationException e) {
                target.toFile().setExecutable(true, false);
            }
        }
    }

    public static void launchInstaller(java.nio.file.Path target, ResolvedAsset resolved) throws Exception {
        // Launching is handed to the restart runner; the installer is not started directly from
        // this process.
        seamlessSelfRestart(target, resolved);
    }

    /**
     * Writes a runner script bound to this process's PID and starts it with cmd.exe on Windows or
     * /bin/sh elsewhere, discarding its output. The script waits until this PID is gone, so the
     * installer starts only after this JVM exits.
     */
    public static void seamlessSelfRestart(java.nio.file.Path target, ResolvedAsset resolved) throws Exception {
        long currentPid = ProcessHandle.current().pid();
        // Platform and package type fall back to the running OS and "" when resolved lacks them.
        String platform = resolved != null && resolved.platform != null ? resolved.platform : detectPlatform();
        String type = resolved != null && resolved.asset != null ? blankToEmpty(resolved.asset.packageType).toLowerCase(Locale.ROOT) : "";

        java.nio.file.Path runnerScript = createRestartRunnerScript(currentPid, target, platform, type);
        
        ProcessBuilder pb;
        if ("windows".equals(platform)) {
            pb = new ProcessBuilder("cmd.exe", "/c", runnerScript.toAbsolutePath().toString());
        } else {
            pb = new ProcessBuilder("/bin/sh", runnerScript.toAbsolutePath().toString());
        }
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        pb.start();
        LoggerUtil.info("[Update] Spawned detached update runner for PID " + currentPid + ". Exiting application cleanly.");
    }

    private static java.nio.file.Path createRestartRunnerScript(long pid, java.nio.file.Path target, String platform, String type) throws Exception {
        // The script has a fixed name under <home>/<config dir>/bin and is overwritten on each
        // call.
        java.nio.file.Path binDir = java.nio.file.Path.of(System.getProperty("user.home"), AppConfig.getConfigDirName(), "bin");
        Files.createDirectories(binDir);
        
        if ("windows".equals(platform)) {
            java.nio.file.Path script = binDir.resolve("jalvezo-restart-runner.cmd");
            // MSI packages, by type or by a ".msi" suffix in any case, go through msiexec /i.
            // Everything else goes through start, whose empty "" argument is the window title, so
            // the quoted path is taken as the program.
            String cmd = ("msi".equals(type) || target.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".msi"))
                    ? "msiexec /i \"" + target.toAbsolutePath() + "\""
                    : "start \"\" \"" + target.toAbsolutePath() + "\"";
            // Polls tasklist once a second until no output line holds the PID, waits one more
            // second, then runs the launch command. Lines end in CRLF for cmd.exe.
            String content = "@echo off\r\n" +
                    ":waitloop\r\n" +
                    "tasklist /fi \"pid eq " + pid + "\" | find \"" + pid + "\" >nul\r\n" +
                    "if %errorlevel% equ 0 (\r\n" +
                    "    timeout /t 1 /nobreak >nul\r\n" +
                    "    goto waitloop\r\n" +
                    ")\r\n" +
                    "timeout /t 1 /nobreak >nul\r\n" +
                    cmd + "\r\n";
            Files.writeString(script, content);
            return script;
        } else {
            java.nio.file.Path script = binDir.resolve("jalvezo-restart-runner.sh");
            // AppImages run directly, macOS packages through open, and other Linux packages
            // through xdg-open. Each is sent to the background with & so the script can end.
            String launchCmd = ("appimage".equals(type) || target.getFileName().toString().endsWith(".AppImage"))
                    ? "\"" + target.toAbsolutePath() + "\" &"
                    : ("macos".equals(platform)
                    ? "open \"" + target.toAbsolutePath() + "\" &"
                    : "xdg-open \"" + target.toAbsolutePath() + "\" &");
                    
            // kill -0 only tests whether the PID still exists, polling every 0.2 s. The chmod +x
            // is repeated here and a failure is ignored.
            String content = "#!/bin/sh\n" +
                    "TARGET_PID=" + pid + "\n" +
                    "while kill -0 $TARGET_PID 2>/dev/null; do\n" +
                    "    sleep 0.2\n" +
                    "done\n" +
                    "chmod +x \"" + target.toAbsolutePath() + "\" 2>/dev/null || true\n" +
                    launchCmd + "\n";
            Files.writeString(script, content);
            try {
                script.toFile().setExecutable(true, false);
            } catch (Exception ignored) {}
            return script;
        }
    }

    /**
     * Returns true when no checksum is expected or the file is absent, so callers pair it with
     * Files.exists where presence matters. Otherwise it hashes the file in 8 KB chunks and
     * compares case-insensitively, since HexFormat emits lowercase hex. Read or digest errors
     * return false.
     */
    private static boolean checksumMatches(java.nio.file.Path target, String expectedSha256) {
        String expected = blankToNull(expectedSha256);
        if (expected == null || !Files.exists(target)) {
            return true; // No checksum to verify or no file present: treated as a match
        }
        try (InputStream in = Files.newInputStream(target)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, n);
            }
            String actual = HexFormat.of().formatHex(digest.digest());
            return actual.equalsIgnoreCase(expected);
        } catch (Exception e) {
            LoggerUtil.warn("[Update] Checksum verification failed: " + e.getMessage());
            return false;
        }
    }

    private static void progress(BiConsumer<String, Double> onProgress, String message, double progress) {
        if (onProgress != null) {
            onProgress.accept(message, progress);
        }
    }

    /**
     * Any os.name containing neither "win" nor "mac", or a missing property, counts as linux.
     */
    private static String detectPlatform() {
        String os = System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return "windows";
        } else if (os.contains("mac")) {
            return "macos";
        } else {
            return "linux";
        }
    }

    /**
     * Priority lists per platform, compared case-insensitively against packageType in
     * resolveAsset.
     */
    private static List<String> preferredTypes(String platform) {
        return switch (platform) {
            case "windows" -> List.of("msi", "exe");
            case "macos" -> preferredMacTypes();
            default -> List.of("appimage", "deb");
        };
    }

    /**
     * On arm hosts (os.arch aarch64 or arm64) the arm64-tagged types come first. Otherwise x64
     * tags, in both spellings, come before the untagged ones. pkg always precedes dmg.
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
     * Returns the last segment of the URL path, ignoring any query: a path "/dl/app-1.2.msi" gives
     * "app-1.2.msi", and a path ending in "/" gives "". URLs that fail to parse give
     * "jalvezo-update".
     */
    private static String extractFileName(String url) {
        try {
            String path = URI.create(url).getPath();
            int idx = path.lastIndexOf('/');
            return idx >= 0 ? path.substring(idx + 1) : path;
        } catch (Exception e) {
            return "jalvezo-update";
        }
    }

    /**
     * Matches suffixes case-insensitively. An unknown suffix returns the platform name itself, so
     * "app.zip" on linux gives "linux".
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

    /**
     * Replaces each character other than letters, digits, dot, underscore and hyphen: "1.4.0
     * beta/2" becomes "1.4.0_beta_2". null becomes "".
     */
    private static String sanitize(String value) {
        return blankToEmpty(value).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * A build id wins ("build 42" gives "build_42"). Otherwise the key is the version plus the
     * first 12 checksum characters, otherwise the version alone. This keeps different builds of
     * one version in separate directories.
     */
    private static String artifactCacheKey(String version, String buildId, String sha256) {
        String build = blankToNull(buildId);
        if (build != null) {
            return sanitize(build);
        }
        String checksum = blankToNull(sha256);
        if (checksum != null) {
            return sanitize(version) + "-" + checksum.substring(0, Math.min(12, checksum.length()));
        }
        return sanitize(version);
    }

    /**
     * Returns "" when every value is blank, so callers that need a non-empty result pass a literal
     * last.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            String normalized = blankToNull(value);
            if (normalized != null) {
                return normalized;
            }
        }
        return "";
    }

    private static String blankToNull(String value) {
        return (value == null || value.isBlank()) ? null : value;
    }

    private static String blankToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * True when the release holds at least one non-null asset runnable on this CPU; assets with no
     * architecture count.
     */
    static boolean hasCompatibleAsset(VersionManifest.PlatformRelease release) {
        return release != null
                && release.assets != null
                && release.assets.stream()
                .filter(Objects::nonNull)
                .anyMatch(asset -> isCompatibleArchitecture(asset.architecture));
    }

    /**
     * An asset without an architecture matches any host. Otherwise both sides are normalized
     * first, so "amd64" matches os.arch "x86_64" as "x64".
     */
    private static boolean isCompatibleArchitecture(String assetArchitecture) {
        String normalizedAsset = normalizeArchitecture(assetArchitecture);
        if (normalizedAsset == null) {
            return true;
        }
        return normalizedAsset.equals(normalizeArchitecture(System.getProperty("os.arch", "")));
    }

    /**
     * Lowercases, turns hyphens into underscores and maps aliases: "X86-64" becomes "x86_64", then
     * "x64". Unknown names come back lowercased and match only the same spelling.
     */
    private static String normalizeArchitecture(String architecture) {
        if (architecture == null || architecture.isBlank()) {
            return null;
        }
        String lower = architecture.toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (lower) {
            case "x86_64", "amd64", "x64" -> "x64";
            case "aarch64", "arm64" -> "arm64";
            case "x86", "i386", "i686" -> "x86";
            default -> lower;
        };
    }

    /**
     * Uses the same platform mapping as resolveAsset. A blank release version gives null, so
     * firstNonBlank moves on to the next value.
     */
    private static String getPlatformVersion(VersionManifest manifest, String platform) {
        if (manifest == null || manifest.platforms == null || platform == null) {
            return null;
        }
        VersionManifest.PlatformRelease release = switch (platform.toLowerCase(Locale.ROOT)) {
            case "windows" -> manifest.platforms.windows;
            case "macos" -> manifest.platforms.macos;
            default -> manifest.platforms.linux;
        };
        return release != null ? blankToNull(release.version) : null;
    }

    /**
     * Pairs the chosen asset with the platform it was resolved for and the release-level signed
     * and notarized flags.
     */
    public record ResolvedAsset(String platform,
                                VersionManifest.ReleaseAsset asset,
                                Boolean platformSigned,
                                Boolean platformNotarized) {
        public boolean isSigned() {
            // True if either the asset flag or the release flag is TRUE; null counts as false.
            return Boolean.TRUE.equals(asset.signed) || Boolean.TRUE.equals(platformSigned);
        }

        public boolean isNotarized() {
            return Boolean.TRUE.equals(asset.notarized) || Boolean.TRUE.equals(platformNotarized);
        }

        /**
         * Gives strings such as "linux APPIMAGE X64", leaving out the architecture when it is
         * blank: "windows MSI".
         */
        public String describe() {
            String type = blankToEmpty(asset.packageType).toUpperCase(Locale.ROOT);
            String architecture = blankToEmpty(asset.architecture).toUpperCase(Locale.ROOT);
            return (platform + " " + type + (architecture.isBlank() ? "" : " " + architecture)).trim();
        }
    }
}
