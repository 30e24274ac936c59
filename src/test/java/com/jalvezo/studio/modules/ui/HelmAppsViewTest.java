/*
 * Drives HelmAppsView against context stub-cluster. The test adds a chart repository built in a
 * temp directory, searches it, and installs a chart through the card's install dialog, which must
 * refuse an empty release name. It then opens the details and removes the repository again. View
 * calls run on the FX thread through onFx, and waitFor polls until the view's asynchronous loads
 * show the expected state. The finally block uninstalls the release and removes the repository
 * even when an assertion fails. A second test checks isChartMatched on its own.
 */
package com.jalvezo.studio.modules.ui;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.core.setup.AccountFxSupport;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;
import com.jalvezo.studio.view.modules.helm.HelmResourceModuleTest;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HelmStore route on the helm stand-in and the Kubernetes API stand-in (context stub-cluster). */
class HelmAppsViewTest {

    @Test
    void addsARepositorySearchesItInstallsAChartAndRemovesTheRepository(@TempDir Path dir) throws Exception {
        // The FX toolkit must be running before the view is built on the FX thread.
        KubeRouteSupport.startFx();
        // "store-" is six characters, so substring(6) keeps the eight-character suffix. For
        // example, store-1a2b3c4d leads to release shop-1a2b3c4d.
        String repo = "store-" + UUID.randomUUID().toString().substring(0, 8);
        String release = "shop-" + repo.substring(6);
        KubectlService kubectl = new KubectlService(null);
        // The third argument supplies the context name the view works against.
        HelmAppsView view = onFx(() -> new HelmAppsView(kubectl, s -> {}, () -> "stub-cluster"));
        try {
            onFx(() -> { view.addRepositoryDirectly(repo, HelmResourceModuleTest.chartRepository(dir)); return null; });
            waitFor(() -> view.getConfiguredRepos().stream().anyMatch(r -> r.name().equals(repo)));
            // The repository is updated before searching, so its chart index is available to the
            // search.
            assertEquals(0, kubectl.updateHelmRepository(repo).join());

            onFx(() -> { view.triggerDynamicSearch("web"); return null; });
            waitFor(() -> view.getDiscoveredApps().stream().anyMatch(a -> a.chart().equals(repo + "/web")));
            // getFilteredApps is queried with the term "web" and "Recommended" ordering.
            // installHint joins the chart version and the app version.
            HelmAppsView.HelmApp app = onFx(() -> view.getFilteredApps("web", "All", "All", false, "Recommended").stream()
                    .filter(a -> a.chart().equals(repo + "/web")).findFirst().orElseThrow());
            assertEquals("Chart 1.1.0 • App 2.1", app.installHint());

            // The card's install action: its dialog refuses an empty release name.
            Method install = HelmAppsView.class.getDeclaredMethod("handleInstallOrUpgrade", HelmAppsView.HelmApp.class);
            install.setAccessible(true);
            Platform.runLater(() -> {
                try {
                    install.invoke(view, app);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            Window dialog = AccountFxSupport.window("Install " + app.name());
            // The release name field starts as my- plus the chart name, which is how this field is
            // told apart from the dialog's other fields.
            TextField name = AccountFxSupport.find(dialog, TextField.class, f -> ("my-" + app.chartName()).equals(f.getText()));
            ComboBox<?> namespace = AccountFxSupport.find(dialog, ComboBox.class, ComboBox::isEditable);
            Button installButton = AccountFxSupport.find(dialog, Button.class, b -> "Install".equals(b.getText()));
            // Clearing the name must disable Install at once, before any release is attempted.
            assertTrue(onFx(() -> {
                name.clear();
                return installButton.isDisabled();
            }));
            onFx(() -> {
                name.setText(release);
                namespace.getEditor().setText("shop");
                installButton.fire();
                return null;
            });
            // The release counts as installed only once the view lists it under that name in
            // namespace shop.
            waitFor(() -> view.getInstalledReleases().stream().anyMatch(r -> r.name().equals(release) && r.namespace().equals("shop")));

            onFx(() -> { view.openDetails(app); return null; });
            assertTrue(onFx(view::isDetailsOpen));
            assertTrue(onFx(() -> view.getInstalledRelease(app).isPresent()));

            // The repository is removed outside the view, so refresh must reload the list before
            // it disappears there.
            assertEquals(0, kubectl.removeHelmRepository(repo).join());
            onFx(() -> { view.refresh(); return null; });
            waitFor(() -> view.getConfiguredRepos().stream().noneMatch(r -> r.name().equals(repo)));
        } finally {
            // Cleanup runs even if the install never happened, and the exit codes are ignored.
            kubectl.uninstallHelmRelease("stub-cluster", release, "shop").join();
            kubectl.removeHelmRepository(repo).join();
        }
    }

    @Test
    void takesAnInstalledChartForACatalogChartOnlyWhenAVersionFollowsItsName() {
        // "15.0.2" follows "nginx-", so the installed chart matches. In the second case "ingress"
        // follows "nginx-", so it does not.
        assertTrue(HelmAppsView.isChartMatched("nginx-15.0.2", "nginx"));
        assertFalse(HelmAppsView.isChartMatched("nginx-ingress-controller-1.0.0", "nginx"));
    }

    /**
     * waitOnFx checks the condition on the FX thread and uses the label when it reports a timeout.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        KubeRouteSupport.waitOnFx("the store view", condition);
    }
}
