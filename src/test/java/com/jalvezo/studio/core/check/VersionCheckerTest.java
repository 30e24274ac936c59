/*
 * Tests VersionChecker's update rules. It checks that versions are compared segment by segment as
 * numbers, and the order in which a missing manifest, the platform flag, updateRequired,
 * per-platform entries and build ids settle the answer before versions do. One end-to-end test
 * writes a manifest file into the server state folder, reads it back through fetchManifest, and
 * drives the forced-update dialog. The two helpers build minimal manifests in memory.
 */
package com.jalvezo.studio.core.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.setup.AccountFxSupport;
import com.jalvezo.studio.model.VersionManifest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class VersionCheckerTest {

    @Test
    void comparesVersionsBySegmentNumbers() {
        // Segments compare as numbers, so the 4 in 1.4.2 is below the 10 in 1.10.0 and an update
        // is offered; a character-wise comparison would rank "1.4" above "1.10".
        assertTrue(VersionChecker.isUpdateAvailable("1.4.2", "1.10.0"));
        // A missing trailing segment is expected to count as zero, so "1.4" equals "1.4.0" and no
        // update is offered.
        assertFalse(VersionChecker.isUpdateAvailable("1.4", "1.4.0"));
        assertFalse(VersionChecker.isUpdateAvailable("2.0.0", "1.9.9"));
        // A null current version gives false rather than an exception.
        assertFalse(VersionChecker.isUpdateAvailable(null, "9.0.0"));
    }

    @Test
    void serverFlagsAndPlatformDecideBeforeVersions() {
        // With no manifest, no update is required even though 1.0.0 is older than anything.
        assertFalse(VersionChecker.requiresUpdate("1.0.0", "b-1", null, "linux"));

        VersionManifest disabled = manifest("2.0.0");
        disabled.platformEnabled = false;
        // The disabled platform flag wins over a newer latest version.
        assertFalse(VersionChecker.requiresUpdate("1.0.0", "b-1", disabled, "linux"));

        VersionManifest notRequired = manifest("2.0.0");
        // updateRequired false suppresses the update despite 2.0.0 being newer, and true forces
        // one even when latest equals the current 1.0.0.
        notRequired.update.updateRequired = false;
        assertFalse(VersionChecker.requiresUpdate("1.0.0", "b-1", notRequired, "linux"));
        VersionManifest required = manifest("1.0.0");
        required.update.updateRequired = true;
        assertTrue(VersionChecker.requiresUpdate("1.0.0", "b-1", required, "linux"));

        VersionManifest windowsOnly = manifest("2.0.0");
        windowsOnly.platforms = new VersionManifest.Platforms();
        // Once platforms is set, only listed platforms can be updated: linux is absent and gets
        // false, while windows, listed with a null build id, falls back to the version difference
        // and gets true.
        windowsOnly.platforms.windows = release(null);
        assertFalse(VersionChecker.requiresUpdate("1.0.0", "b-1", windowsOnly, "linux"));
        assertTrue(VersionChecker.requiresUpdate("1.0.0", "b-1", windowsOnly, "windows"));
    }

    @Test
    void sameVersionWithAnotherBuildRequiresUpdate() {
        VersionManifest linux = manifest("1.2.0");
        linux.platforms = new VersionManifest.Platforms();
        linux.platforms.linux = release("b-12");
        // Build ids are compared for equality, not order: both the older b-9 and the newer b-13
        // differ from b-12 and require the update.
        assertTrue(VersionChecker.requiresUpdate("1.2.0", "b-9", linux, "linux"));
        assertTrue(VersionChecker.requiresUpdate("1.2.0", "b-13", linux, "linux"));
        assertFalse(VersionChecker.requiresUpdate("1.2.0", "b-12", linux, "linux"));
        // A newer running version needs no update whatever its build id.
        assertFalse(VersionChecker.requiresUpdate("1.3.0", "b-13", linux, "linux"));
    }

    @Test
    void readsTheServersManifestAndShowsTheForcedUpdate() throws Exception {
        Path file = AccountFxSupport.serverState().resolve("release-manifest.json");
        // Keeps any existing manifest so that the finally block can put it back.
        byte[] original = Files.exists(file) ? Files.readAllBytes(file) : null;
        try {
            Files.writeString(file, "{\"version\":{\"latest\":\"" + AppConfig.getVersion() + "\"},\"update\":{\"force\":false}}");
            VersionManifest upToDate = VersionChecker.fetchManifest();
            assertEquals(AppConfig.getVersion(), upToDate.version.latest);
            // This overload takes no platform argument.
            assertFalse(VersionChecker.requiresUpdate(AppConfig.getVersion(), AppConfig.getBuildId(), upToDate));

            // The FX toolkit must be running before the asynchronous check can show its dialog.
            AccountFxSupport.startFx();
            Files.writeString(file, "{\"version\":{\"latest\":\"99.0.0\"},\"update\":{\"force\":true,\"message\":\"Security fix\","
                    + "\"downloadUrl\":\"" + AppConfig.getServerBaseUrl() + "/downloads/jalvezo-studio.AppImage\"}}");
            // The check returns before the dialog exists, so window() waits for the title instead
            // of looking it up at once.
            VersionChecker.asyncCheckAndPrompt(AppConfig.getVersion(), null);
            Window dialog = AccountFxSupport.window("Update required");
            AccountFxSupport.find(dialog, Label.class, l -> l.getText().contains("Latest: 99.0.0"));
            AccountFxSupport.find(dialog, Label.class, l -> l.getText().equals("Security fix"));
            Button quit = AccountFxSupport.find(dialog, Button.class, b -> "Quit".equals(b.getText()));
            // JavaFX controls must be fired on the FX thread. The test closes the dialog this way
            // without asserting what Quit does.
            AccountFxSupport.onFx(() -> {
                quit.fire();
                return null;
            });
        } finally {
            if (original != null) {
                Files.write(file, original);
            } else {
                Files.deleteIfExists(file);
            }
        }
    }

    /**
     * The update section is present but left empty, so tests can set updateRequired without a null
     * check.
     */
    private static VersionManifest manifest(String latest) {
        VersionManifest manifest = new VersionManifest();
        manifest.version = new VersionManifest.Version();
        manifest.version.latest = latest;
        manifest.update = new VersionManifest.Update();
        return manifest;
    }

    /**
     * The release holds one asset whose build id is the one that requiresUpdate compares.
     */
    private static VersionManifest.PlatformRelease release(String buildId) {
        VersionManifest.ReleaseAsset asset = new VersionManifest.ReleaseAsset();
        asset.buildId = buildId;
        VersionManifest.PlatformRelease release = new VersionManifest.PlatformRelease();
        release.assets = List.of(asset);
        return release;
    }
}
