/*
 * Tests ClusterInventoryService, which lists kubeconfig contexts and locally managed clusters as
 * ManagedClusterRow objects and starts, stops, scales, deletes or activates them. One test creates
 * a kind cluster through ProviderRegistry, checks its row and the Clusters screen, cycles stop,
 * start and context activation, then deletes it. Another starts and deletes the microk8s cluster,
 * and a third removes a minikube-named context that no cluster owns. Tests save the current
 * kubectl context and restore it in finally. After each action, rows are fetched again through
 * row() rather than reusing the earlier object.
 */
package com.jalvezo.studio.modules.cluster.service;

import static com.jalvezo.studio.core.setup.AccountFxSupport.find;
import static com.jalvezo.studio.core.setup.AccountFxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.core.setup.AccountFxSupport;
import com.jalvezo.studio.modules.cluster.model.ManagedClusterRow;
import com.jalvezo.studio.modules.setup.model.KindConfig;
import com.jalvezo.studio.modules.setup.model.KubeServerConfig;
import com.jalvezo.studio.modules.setup.service.LocalClusterService;
import com.jalvezo.studio.modules.setup.spi.ProviderRegistry;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.service.ProcessRunner;
import com.jalvezo.studio.view.modules.cluster.clusters.ClustersResourceView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The Clusters screen's inventory and row actions, on the kind and microk8s stand-ins, the Docker
 * engine stand-in that holds kind's node containers, and the Kubernetes API stand-in.
 */
class ClusterInventoryServiceTest {

    /**
     * The log sink discards every line.
     */
    private final LocalClusterService local = new LocalClusterService(line -> { });

    @Test
    void listsContextsAndLocalClustersAndActsOnThem() throws Exception {
        // Trimmed so that it compares equal to row names and context names.
        String original = kubectl().currentContext().get(20, TimeUnit.SECONDS).trim();
        String name = "inv-" + UUID.randomUUID().toString().substring(0, 6);
        KindConfig config = new KindConfig();
        config.setName(name);
        // Leaves the host ports unset and skips ingress installation.
        config.httpPort = null;
        config.httpsPort = null;
        config.installIngress = false;
        // Creation waits up to ninety seconds; the cluster's context is expected as name + "-cx".
        new ProviderRegistry(line -> { }).<KindConfig>get(KubeServerConfig.Provider.KIND)
                .createAndRegister(config).get(90, TimeUnit.SECONDS);
        try {
            ManagedClusterRow row = row(name);
            assertEquals("Running", row.statusProperty().get());
            assertEquals(name + "-cx", row.contextProperty().get());
            assertEquals("2", row.nodesProperty().get());
            ManagedClusterRow external = row(original);
            AccountFxSupport.startFx();
            // The view is built, shown and refreshed on the FX thread; find then waits for the
            // loaded rows.
            Stage screen = onFx(() -> {
                // The Clusters route as RootShell builds it.
                ClustersResourceView view = new ClustersResourceView(inventory(), () -> original, () -> { }, () -> { });
                Stage stage = new Stage();
                stage.setScene(new Scene(view, 1600, 800));
                stage.show();
                view.refresh();
                return stage;
            });
            // Waits until a cell shows the new context, proving the listing reaches the screen.
            find(screen, Labeled.class, cell -> (name + "-cx").equals(cell.getText()));
            onFx(() -> {
                screen.hide();
                return null;
            });
            // The original context has no local cluster behind it, so its row is context-only.
            assertTrue(external.isContextOnly());

            // Stop and start return exit code 0, and the status is read from a fresh listing each
            // time.
            assertEquals(0, inventory().stop(row).get(60, TimeUnit.SECONDS));
            assertEquals("Stopped", row(name).statusProperty().get());
            assertEquals(0, inventory().start(row).get(60, TimeUnit.SECONDS));
            assertEquals("Running", row(name).statusProperty().get());

            // Activating the external context marks it active and the kind cluster inactive.
            assertEquals(0, inventory().activateContext(external).get(20, TimeUnit.SECONDS));
            assertTrue(row(original).isActiveContext());
            assertFalse(row(name).isActiveContext());
        } finally {
            // The cluster is deleted and the context restored even when an assertion above fails.
            assertEquals(0, inventory().delete(row(name)).get(60, TimeUnit.SECONDS));
            kubectl().useContext(original).get(20, TimeUnit.SECONDS);
        }
        // After deletion, neither the cluster name nor its context may remain in the list.
        assertTrue(inventory().listClusters().get(60, TimeUnit.SECONDS).stream()
                .noneMatch(r -> r.nameProperty().get().equals(name) || r.contextProperty().get().equals(name + "-cx")));
    }

    @Test
    void microK8sStartsAndResetsAndScalingIsRefusedWhereItCannotWork() throws Exception {
        String original = kubectl().currentContext().get(20, TimeUnit.SECONDS).trim();
        // Takes the first row that is both locally managed and microk8s.
        ManagedClusterRow microK8s = inventory().listClusters().get(60, TimeUnit.SECONDS).stream()
                .filter(r -> r.isLocalManaged() && r.isMicroK8s()).findFirst().orElseThrow();
        try {
            assertEquals(0, inventory().start(microK8s).get(60, TimeUnit.SECONDS));
            assertEquals("Running", row("microk8s").statusProperty().get());
            assertTrue(row("microk8s").isContextAvailable());
            // Scaling microk8s is refused through the future, and the cause's message names
            // MicroK8s.
            ExecutionException refused = assertThrows(ExecutionException.class,
                    () -> inventory().scale(microK8s, 3).get(20, TimeUnit.SECONDS));
            assertTrue(refused.getCause().getMessage().contains("MicroK8s"));
        } finally {
            assertEquals(0, inventory().delete(row("microk8s")).get(60, TimeUnit.SECONDS));
            kubectl().useContext(original).get(20, TimeUnit.SECONDS);
        }
        // After delete, the microk8s row is still listed, but as Stopped.
        assertEquals("Stopped", row("microk8s").statusProperty().get());
        // Starting a context-only row fails.
        assertThrows(ExecutionException.class, () -> inventory().start(row(original)).get(20, TimeUnit.SECONDS));
    }

    @Test
    void aMinikubeContextThatNoClusterClaimsIsRemovedByItsOwnName() throws Exception {
        String profile = "jalvezo-minikube-" + UUID.randomUUID().toString().substring(0, 6);
        // Creates a bare context with no cluster, named after a minikube-style profile.
        assertEquals(0, ProcessRunner.runCommand(List.of("kubectl", "config", "set-context", profile + "-cx"), line -> { })
                .get(20, TimeUnit.SECONDS));
        ManagedClusterRow row = row(profile);
        // The row is expected to be classed as minikube from its name alone.
        assertTrue(row.isMinikube());
        // removeContext removes it by its own context name, with no cluster to clean up.
        assertEquals(0, inventory().removeContext(row).get(20, TimeUnit.SECONDS));
        assertFalse(kubectl().listContexts().get(20, TimeUnit.SECONDS).contains(profile + "-cx"));
    }

    /** A fresh kubectl service each time, so no cached context list hides a change. */
    private static KubectlService kubectl() {
        return new KubectlService(line -> { });
    }

    /**
     * Each call builds a new service that shares the one LocalClusterService but gets a fresh
     * kubectl.
     */
    private ClusterInventoryService inventory() {
        return new ClusterInventoryService(local, kubectl(), line -> { });
    }

    private ManagedClusterRow row(String name) throws Exception {
        List<ManagedClusterRow> rows = inventory().listClusters().get(60, TimeUnit.SECONDS);
        // Matches by cluster name or context name; the failure message lists every name found.
        return rows.stream().filter(r -> name.equals(r.nameProperty().get()) || name.equals(r.contextProperty().get()))
                .findFirst().orElseThrow(() -> new AssertionError(name + " not in " + rows.stream().map(r -> r.nameProperty().get()).toList()));
    }
}
