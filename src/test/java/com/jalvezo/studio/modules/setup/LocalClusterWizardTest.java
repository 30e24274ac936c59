/*
 * Drives ServerWizard on the FX thread through AccountFxSupport. An over-long name and a port held
 * by a local socket must keep it from creating anything. Freeing the port lets it create a k3d
 * cluster, which ClusterInventoryService must then list as running and active before deleting it.
 * The other tests check that a registry is created even when another registry's name contains its
 * name, that NoClusterConfiguredView opens the wizard on the chosen engine, and how config names
 * are cleaned. The kubectl context active before the tests is restored after them.
 */
package com.jalvezo.studio.modules.setup;

import static com.jalvezo.studio.core.setup.AccountFxSupport.find;
import static com.jalvezo.studio.core.setup.AccountFxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.core.setup.AccountFxSupport;
import com.jalvezo.studio.modules.cluster.model.ManagedClusterRow;
import com.jalvezo.studio.modules.cluster.service.ClusterInventoryService;
import com.jalvezo.studio.modules.setup.model.K3dConfig;
import com.jalvezo.studio.modules.setup.model.KubeServerConfig;
import com.jalvezo.studio.modules.setup.model.MinikubeConfig;
import com.jalvezo.studio.modules.setup.service.K3dService;
import com.jalvezo.studio.modules.setup.service.LocalClusterService;
import com.jalvezo.studio.modules.ui.NoClusterConfiguredView;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.service.ProcessRunner;

import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The local-cluster wizard as RootShell opens it, on the k3d stand-in and the Kubernetes API
 * stand-in: the form's checks refuse a bad name and a busy port, then the cluster is created and
 * the Clusters inventory lists it as the active context.
 */
class LocalClusterWizardTest {

    /**
     * One KubectlService with a no-op output consumer serves the setup, the restore and the
     * inventory.
     */
    private static final KubectlService KUBECTL = new KubectlService(line -> { });
    /**
     * Saved so that the context switch made by creating a cluster can be undone in restoreContext.
     */
    private static String originalContext;

    @BeforeAll
    static void startFx() throws Exception {
        AccountFxSupport.startFx();
        // trim drops surrounding whitespace from the command output, such as a trailing newline,
        // so the name can be passed back to useContext unchanged.
        originalContext = KUBECTL.currentContext().get(20, TimeUnit.SECONDS).trim();
    }

    @AfterAll
    static void restoreContext() throws Exception {
        KUBECTL.useContext(originalContext).get(20, TimeUnit.SECONDS);
    }

    @Test
    void createsAK3dClusterThatTheClustersScreenLists() throws Exception {
        // A random six-character suffix keeps each run's cluster, and its name-cx context, from
        // clashing with earlier runs.
        String name = "wiz-" + UUID.randomUUID().toString().substring(0, 6);
        // The wizard's callback completes this with the context and the cluster name joined by a
        // space, which is how the test learns that creation finished.
        CompletableFuture<String> created = new CompletableFuture<>();
        ServerWizard wizard = onFx(() -> {
            ServerWizard shown = new ServerWizard(line -> { },
                    (context, clusterName) -> created.complete(context + " " + clusterName), KubeServerConfig.Provider.K3D);
            shown.show();
            return shown;
        });

        // The form fields are found by their prompt text. The second lookup only confirms that the
        // K3D form shows a registry field.
        TextField nameField = find(wizard, TextField.class, f -> "k3d-cluster".equals(f.getPromptText()));
        find(wizard, TextField.class, f -> "registry.localhost".equals(f.getPromptText()));
        Button next = find(wizard, Button.class, b -> "Continue".equals(b.getText()));
        onFx(() -> {
            // 41 characters is over the allowed name length, so Continue must leave the form and
            // show the validation label instead of moving on.
            nameField.setText("a".repeat(41));
            next.fire();
            return null;
        });
        find(wizard, Label.class, l -> l.isVisible() && l.getText().startsWith("Cluster name must be"));

        // The spinners are taken in scene-graph lookup order. The third and fourth ones are set as
        // ports through the port helper.
        List<Spinner<?>> spinners = onFx(() -> wizard.getScene().getRoot().lookupAll(".spinner").stream()
                .<Spinner<?>>map(node -> (Spinner<?>) node).toList());
        // Binding port 0 takes a free port from the OS and keeps it busy until the try block ends,
        // which gives the preflight check a port that is really in use.
        try (ServerSocket busy = new ServerSocket(0)) {
            onFx(() -> {
                nameField.setText(name);
                port(spinners.get(2), busy.getLocalPort());
                port(spinners.get(3), 0);
                // The add-ons are switched off so the create depends only on the cluster itself.
                for (String addOn : List.of("Enable ingress", "Enable dashboard", "Enable local registry")) {
                    ((CheckBox) wizard.getScene().getRoot().lookupAll(".check-box").stream()
                            .filter(box -> addOn.equals(((CheckBox) box).getText())).findFirst().orElseThrow()).setSelected(false);
                }
                next.fire();
                return null;
            });
            Button create = find(wizard, Button.class, b -> "Create Cluster".equals(b.getText()));
            // The preflight refusal keeps the wizard on the preview page, where the button reads
            // "Create Cluster"; a started create moves it to the progress page.
            assertEquals("Create Cluster", onFx(() -> {
                create.fire();
                return create.getText();
            }));
            // The callback has not fired, which confirms that the refusal created nothing.
            assertFalse(created.isDone());
            onFx(() -> {
                // Setting the busy port's spinner to 0 removes the clash, so this create passes
                // the preflight and starts.
                port(spinners.get(2), 0);
                create.fire();
                return null;
            });
        }
        // On failure the wizard's progress log tells why.
        assertEquals(name + "-cx " + name, created.completeOnTimeout(null, 90, TimeUnit.SECONDS).get(),
                () -> wizard.getScene().getRoot().lookupAll(".text-area").stream().map(n -> ((TextArea) n).getText()).toList().toString());
        onFx(() -> {
            wizard.close();
            return null;
        });

        // The inventory is built the way the Clusters screen uses it. The row is matched as
        // local-managed, k3d, and carrying the random name.
        ClusterInventoryService inventory = new ClusterInventoryService(new LocalClusterService(line -> { }), KUBECTL, line -> { });
        ManagedClusterRow row = inventory.listClusters().get(60, TimeUnit.SECONDS).stream()
                .filter(r -> r.isLocalManaged() && r.isK3d() && name.equals(r.nameProperty().get())).findFirst().orElseThrow();
        assertEquals("Running", row.statusProperty().get());
        // The context is the cluster name plus -cx, the same rule K3dConfig.setName applies in the
        // last test.
        assertEquals(name + "-cx", row.contextProperty().get());
        // Creation switched the active context to the new cluster, which is why restoreContext
        // runs after all tests.
        assertTrue(row.isActiveContext());

        // delete yields an exit code, and 0 means the cluster was removed. The fresh context
        // listing then proves its context went with it.
        assertEquals(0, inventory.delete(row).get(60, TimeUnit.SECONDS));
        assertFalse(new KubectlService(line -> { }).listContexts().get(20, TimeUnit.SECONDS).contains(name + "-cx"));
    }

    @Test
    void aK3dRegistryIsCreatedWhenAnotherRegistryNameOnlyContainsItsName() throws Exception {
        // The -cache registry is created first, so an existing registry name already contains the
        // plain name when the plain one is requested. That request must still return 0 and create
        // it.
        String name = "reg-" + UUID.randomUUID().toString().substring(0, 6);
        K3dService k3d = new K3dService(line -> { });
        for (String registry : List.of(name + "-cache", name)) {
            K3dConfig config = new K3dConfig();
            config.registryName = registry;
            assertEquals(0, k3d.createRegistry(config).get(30, TimeUnit.SECONDS));
        }
        // The match needs the k3d- prefix, the exact name and a following space, so the earlier
        // -cache registry's line cannot satisfy it.
        assertTrue(ProcessRunner.runCommandCapture(List.of("k3d", "registry", "list")).get(20, TimeUnit.SECONDS)
                .lines().anyMatch(line -> line.startsWith("k3d-" + name + " ")));
    }

    @Test
    void theNoClusterViewOpensTheWizardOnTheChosenEngine() throws Exception {
        // The first argument is a no-op action. The second opens a ServerWizard on whichever
        // provider the clicked card passes.
        Stage host = onFx(() -> {
            // As RootShell wires it: a card opens the wizard on that engine's form.
            Stage stage = new Stage();
            stage.setScene(new Scene(new NoClusterConfiguredView(() -> { },
                    provider -> new ServerWizard(line -> { }, (context, name) -> { }, provider).show())));
            stage.show();
            return stage;
        });
        Button launch = find(host, Button.class, b -> "Launch Minikube".equals(b.getText()));
        onFx(() -> {
            launch.fire();
            return null;
        });
        // The wizard is a separate window, found by its title rather than through the host stage.
        Window wizard = AccountFxSupport.window("Create Kubernetes Cluster");
        TextField profile = find(wizard, TextField.class, f -> "jalvezo-minikube".equals(f.getPromptText()));
        // The profile field starts filled with the default profile name, which is how the test
        // shows the Minikube form opened.
        assertEquals(MinikubeConfig.DEFAULT_PROFILE_NAME, onFx(profile::getText));
        onFx(() -> {
            wizard.hide();
            host.hide();
            return null;
        });
    }

    @Test
    void namesAreCleanedAndFallBackToTheProviderDefault() {
        // As the assertions show, setName trims the input, lowercases it, turns the inner space
        // into a hyphen and drops the '!'. It sets name, displayName and kubeContext, with
        // kubeContext getting the -cx suffix.
        K3dConfig k3d = new K3dConfig();
        k3d.setName("  My Cluster!  ");
        assertEquals("my-cluster", k3d.name);
        assertEquals("my-cluster", k3d.displayName);
        assertEquals("my-cluster-cx", k3d.kubeContext);
        // Nothing usable is left once the punctuation is stripped, so the name falls back to
        // k3d-cluster, the same text as the wizard's name prompt.
        k3d.setName("!!!");
        assertEquals("k3d-cluster", k3d.name);

        MinikubeConfig minikube = new MinikubeConfig();
        // A null profile name falls back to the default, and the context is the default profile
        // name plus -cx.
        minikube.setProfileName(null);
        assertEquals(MinikubeConfig.DEFAULT_PROFILE_NAME, minikube.profileName);
        assertEquals(MinikubeConfig.DEFAULT_PROFILE_NAME + "-cx", minikube.kubeContext);
    }

    /**
     * lookupAll yields untyped nodes, so the port spinners are cast to Spinner<Integer> before an
     * int can be set on their value factory.
     */
    @SuppressWarnings("unchecked")
    private static void port(Spinner<?> spinner, int port) {
        ((Spinner<Integer>) spinner).getValueFactory().setValue(port);
    }
}
