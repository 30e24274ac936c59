/*
 * Exercises the Helm releases route against the helm command on PATH, and checks the JSON parsing
 * in HelmService. The first test registers a throwaway chart repository and installs a release
 * with a plain process. It then reads the release back through HelmResourceModule.fetch and drives
 * an upgrade through the details pane and its confirmation window. It rolls back and uninstalls
 * through HelmService and KubectlService, removing release and repository again in a finally
 * block. A second test registers two repositories whose names overlap, and a third feeds literal
 * JSON and non-JSON text to parseReleases and parseHistory.
 */
package com.jalvezo.studio.view.modules.helm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.core.setup.AccountFxSupport;
import com.jalvezo.studio.modules.helm.model.HelmReleaseRow;
import com.jalvezo.studio.modules.helm.model.HelmRevisionRow;
import com.jalvezo.studio.modules.helm.service.HelmService;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HelmReleases route on the helm stand-in (stubs/bin/helm on PATH). */
public class HelmResourceModuleTest {

    /**
     * Writes a chart repository with one chart, "web" 1.0.0 and 1.1.0, whose chart file is a
     * plain manifest; returns its file URL.
     */
    public static String chartRepository(Path dir) throws Exception {
        // The index is written as JSON, which YAML readers accept; both versions point at the same
        // web.yaml, so either version installs the same object.
        Files.writeString(dir.resolve("index.yaml"), """
                {"apiVersion": "v1", "entries": {"web": [
                  {"name": "web", "version": "1.0.0", "appVersion": "2.0", "description": "Small web server", "urls": ["web.yaml"]},
                  {"name": "web", "version": "1.1.0", "appVersion": "2.1", "description": "Small web server", "urls": ["web.yaml"]}]}}
                """);
        // The chart file is one bare manifest named web-settings; the first test looks for that
        // name in the release manifests.
        Files.writeString(dir.resolve("web.yaml"), "kind: ConfigMap\nmetadata:\n  name: web-settings\n");
        // Returns a file: URI string, which both tests pass to ensureHelmRepo as the repository
        // URL.
        return dir.toUri().toString();
    }

    @Test
    void listsAReleaseWithItsDetailsUpgradesItRollsItBackAndUninstallsIt(@TempDir Path dir) throws Exception {
        // JavaFX must be running before the details pane is built and before Platform.runLater is
        // used below.
        KubeRouteSupport.startFx();
        // An eight-character random suffix keeps names apart across runs; "releases-" is nine
        // characters, so substring(9) on the next line is exactly that suffix, giving a release
        // such as web- plus the same eight characters.
        String repo = "releases-" + UUID.randomUUID().toString().substring(0, 8);
        String release = "web-" + repo.substring(9);
        String ns = "helm-releases";
        // Built with null; this test uses only its Helm repository and uninstall calls.
        KubectlService kubectl = new KubectlService(null);
        HelmService helm = new HelmService();
        // ensureHelmRepo joins to an exit code, and 0 is required before anything is installed
        // from the repository.
        assertEquals(0, kubectl.ensureHelmRepo(repo, chartRepository(dir)).join());
        // replicas: 2 marks the install's values so they can be told apart from the upgrade's
        // replicas: 5 and recognised again after the rollback.
        Path values = Files.writeString(dir.resolve("values.yaml"), "replicas: 2\n");
        try {
            // Installs version 1.0.0 with helm directly, with its output inherited, so the route
            // reads a release it did not create itself.
            assertEquals(0, new ProcessBuilder("helm", "install", release, repo + "/web", "-n", ns, "--version", "1.0.0",
                    "-f", values.toString()).inheritIO().start().waitFor());
            // The module gets no facade, a no-op log, an empty context and the test namespace;
            // other releases may be listed, so the test filters by its own name.
            HelmResourceModule module = new HelmResourceModule(null, s -> {}, () -> "", () -> ns, helm);
            HelmReleaseRow row = module.fetch().join().stream()
                    .filter(r -> r.getName().equals(release)).findFirst().orElseThrow();
            // The chart column joins chart name and version: web with 1.0.0 gives web-1.0.0.
            assertEquals("web-1.0.0", row.getChart());
            assertEquals("deployed", row.getStatus());

            // The empty last argument is the context, matching the empty context given to the
            // module.
            assertTrue(helm.getValues(release, ns, "").join().contains("replicas: 2"));
            assertTrue(helm.getManifests(release, ns, "").join().contains("name: web-settings"));
            // Upgrade with values on the selected row, confirmed: the chart stays at its version.
            Consumer<String> upgrade = KubeRouteSupport.field(KubeRouteSupport.onFx(() -> {
                // Selecting the row binds the details pane to it on the FX thread; the pane's node
                // is then searched for the onUpgradeWithValues callback field.
                module.detailsPane().orElseThrow().onSelected(row);
                return module.detailsPane().orElseThrow().node();
            }), "onUpgradeWithValues");
            // The callback opens a window, so it runs on the FX thread; the test then finds that
            // window by its title.
            Platform.runLater(() -> upgrade.accept("replicas: 5"));
            Button confirm = AccountFxSupport.find(AccountFxSupport.window("Upgrade Helm Release"), Button.class,
                    b -> "Confirm".equals(b.getText()));
            // Confirm starts the upgrade without the test waiting on it, so history is polled
            // until a second revision appears.
            Platform.runLater(confirm::fire);
            KubeRouteSupport.waitUntil("the upgrade", () -> helm.getHistory(release, ns, "").join().size() == 2);
            // Revision 2 still reports web-1.0.0, so the upgrade kept the installed version rather
            // than moving to 1.1.0.
            assertEquals("web-1.0.0", helm.getHistory(release, ns, "").join().get(1).getChart());
            assertTrue(helm.getValues(release, ns, "").join().contains("replicas: 5"));

            // Rolling back to revision 1 adds revision 3 instead of removing revision 2, so
            // history reads 1, 2, 3 and revision 1's values return.
            helm.rollback(release, 1, ns, "").join();
            List<HelmRevisionRow> history = helm.getHistory(release, ns, "").join();
            assertEquals(List.of("1", "2", "3"), history.stream().map(HelmRevisionRow::getRevision).toList());
            assertEquals("Rollback to 1", history.get(2).getDescription());
            assertTrue(helm.getValues(release, ns, "").join().contains("replicas: 2"));

            // After the uninstall returns 0, fetch must no longer list the release.
            assertEquals(0, kubectl.uninstallHelmRelease("", release, ns).join());
            assertTrue(module.fetch().join().stream().noneMatch(r -> r.getName().equals(release)));
        } finally {
            // The uninstall repeats here so a failure midway still removes the release; its result
            // is ignored because after a full run the release is already gone.
            kubectl.uninstallHelmRelease("", release, ns).join();
            kubectl.removeHelmRepository(repo).join();
        }
    }

    @Test
    void addsARepositoryWhoseNameIsPartOfAnotherRepositorysName(@TempDir Path dir) throws Exception {
        // The -mirror name is registered first, so the plain name is a prefix of an existing
        // entry; the second ensure must still add it, and the listing must show it.
        String repo = "part-" + UUID.randomUUID().toString().substring(0, 8);
        KubectlService kubectl = new KubectlService(null);
        try {
            assertEquals(0, kubectl.ensureHelmRepo(repo + "-mirror", chartRepository(dir)).join());
            assertEquals(0, kubectl.ensureHelmRepo(repo, chartRepository(dir)).join());
            assertTrue(kubectl.listHelmRepositories().join().stream().anyMatch(r -> r.name().equals(repo)));
        } finally {
            kubectl.removeHelmRepository(repo).join();
            kubectl.removeHelmRepository(repo + "-mirror").join();
        }
    }

    @Test
    void readsHelmJsonWithDefaultsAndRefusesWhatIsNotJson() {
        HelmService helm = new HelmService();
        // The first release lacks namespace and status, and the second lacks revision and chart;
        // the assertions below show what fills those gaps.
        List<HelmReleaseRow> rows = helm.parseReleases("""
                [{"name": "web", "revision": 3, "updated": "2024-05-01 10:20:30.123 +0000 UTC", "chart": "web-1.0.0"},
                 {"name": "db", "namespace": "data", "updated": "2024-05-01T10:20:30Z", "status": "failed"}]""");
        // A missing namespace becomes default, a missing status becomes deployed, and the numeric
        // revision 3 becomes the string "3".
        assertEquals("default", rows.get(0).getNamespace());
        assertEquals("3", rows.get(0).getRevision());
        assertEquals("deployed", rows.get(0).getStatus());
        // Helm's space-separated form with fractions and zone, and the ISO form ending in Z, both
        // reduce to date and time to the second.
        assertEquals("2024-05-01 10:20:30", rows.get(0).getUpdated());
        assertEquals("2024-05-01 10:20:30", rows.get(1).getUpdated());
        // A missing revision defaults to 1.
        assertEquals("1", rows.get(1).getRevision());

        // In history a fractional second and a +00:00 offset are trimmed the same way, but a
        // missing status stays empty instead of becoming deployed.
        List<HelmRevisionRow> history = helm.parseHistory("[{\"revision\": 2, \"updated\": \"2024-05-01T10:20:30.5+00:00\"}]");
        assertEquals("2", history.get(0).getRevision());
        assertEquals("2024-05-01 10:20:30", history.get(0).getUpdated());
        assertEquals("", history.get(0).getStatus());

        // Text that is not JSON gives an empty list instead of an exception, and so does a JSON
        // object where an array is expected.
        assertTrue(helm.parseReleases("Error: Kubernetes cluster unreachable").isEmpty());
        assertTrue(helm.parseHistory("{\"name\": \"web\"}").isEmpty());
    }
}
