/*
 * Builds the main shell window with real kubectl and Docker services and checks its navigation and
 * top bar. Before the toolkit starts, a server record for the context "stub-cluster" is written
 * under the user's home. One test fires every side-nav button in turn and records the class of the
 * content area's visible child. Another waits for the top bar's CPU and memory labels to match
 * kubectl top usage for the current context, then picks another context through the selector and
 * checks the labels follow. The third starts with no context and waits for Home to show the
 * dashboard. Each test destroys the shell and closes its stage.
 */
package com.jalvezo.studio.view.layout;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.field;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.onFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.waitOnFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jalvezo.studio.docker.DockerService;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.core.ShellCommandExecutor;
import com.jalvezo.studio.modules.ui.HelmAppsView;
import com.jalvezo.studio.modules.ui.ai.AiAssistantView;
import com.jalvezo.studio.modules.ui.dashboard.model.ResourceUsageSnapshot;
import com.jalvezo.studio.modules.ui.terminal.TerminalWorkspaceView;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.modules.audit.AuditLogResourceView;
import com.jalvezo.studio.view.modules.cluster.clusters.ClustersResourceView;
import com.jalvezo.studio.view.modules.cluster.crds.CrdResourceView;
import com.jalvezo.studio.view.modules.cluster.events.EventsResourceView;
import com.jalvezo.studio.view.modules.cluster.namespaces.NamespacesResourceView;
import com.jalvezo.studio.view.modules.cluster.nodes.NodesResourceView;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;
import com.jalvezo.studio.view.modules.configs.configmap.ConfigMapsResourceView;
import com.jalvezo.studio.view.modules.configs.secrets.SecretsResourceView;
import com.jalvezo.studio.view.modules.configs.serviceaccounts.ServiceAccountResourceView;
import com.jalvezo.studio.view.modules.docker.builds.ContainerBuildsResourceView;
import com.jalvezo.studio.view.modules.docker.builds.DockerHubResourceView;
import com.jalvezo.studio.view.modules.docker.containers.DockerContainersResourceView;
import com.jalvezo.studio.view.modules.docker.images.DockerImagesResourceView;
import com.jalvezo.studio.view.modules.docker.networks.DockerNetworksResourceView;
import com.jalvezo.studio.view.modules.docker.volumes.DockerVolumesResourceView;
import com.jalvezo.studio.view.modules.helm.HelmResourceView;
import com.jalvezo.studio.view.modules.home.HomeDashboardView;
import com.jalvezo.studio.view.modules.networkings.endpoints.EndpointsResourceView;
import com.jalvezo.studio.view.modules.networkings.ingress.IngressResourceView;
import com.jalvezo.studio.view.modules.networkings.portforwards.PortForwardsResourceView;
import com.jalvezo.studio.view.modules.networkings.services.ServicesResourceView;
import com.jalvezo.studio.view.modules.storage.pvc.PvcResourceView;
import com.jalvezo.studio.view.modules.storage.sc.StorageClassesResourceView;
import com.jalvezo.studio.view.modules.topology.TopologyResourceView;
import com.jalvezo.studio.view.modules.workloads.cronjobs.CronJobsResourceView;
import com.jalvezo.studio.view.modules.workloads.daemonsets.DaemonSetsResourceView;
import com.jalvezo.studio.view.modules.workloads.deployments.DeploymentsResourceView;
import com.jalvezo.studio.view.modules.workloads.jobs.JobsResourceView;
import com.jalvezo.studio.view.modules.workloads.pods.PodsResourceView;
import com.jalvezo.studio.view.modules.workloads.statefulsets.StatefulSetsResourceView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RootShellTest {

    /**
     * Keys are the route names stored as user data on the nav buttons; values are the view classes
     * each route should show. The LinkedHashMap fixes the order in which the buttons are fired.
     */
    private static final Map<String, Class<?>> SCREENS = new LinkedHashMap<>();

    static {
        SCREENS.put("Home", HomeDashboardView.class);
        SCREENS.put("Topology", TopologyResourceView.class);
        SCREENS.put("Clusters", ClustersResourceView.class);
        SCREENS.put("Pods", PodsResourceView.class);
        SCREENS.put("Deployments", DeploymentsResourceView.class);
        SCREENS.put("StatefulSets", StatefulSetsResourceView.class);
        SCREENS.put("DaemonSets", DaemonSetsResourceView.class);
        SCREENS.put("Jobs", JobsResourceView.class);
        SCREENS.put("CronJobs", CronJobsResourceView.class);
        SCREENS.put("Services", ServicesResourceView.class);
        SCREENS.put("PortForwards", PortForwardsResourceView.class);
        SCREENS.put("Ingress", IngressResourceView.class);
        SCREENS.put("Endpoints", EndpointsResourceView.class);
        SCREENS.put("ConfigMaps", ConfigMapsResourceView.class);
        SCREENS.put("Secrets", SecretsResourceView.class);
        SCREENS.put("ServiceAccounts", ServiceAccountResourceView.class);
        SCREENS.put("PersistentVolumeClaims", PvcResourceView.class);
        SCREENS.put("StorageClasses", StorageClassesResourceView.class);
        SCREENS.put("Events", EventsResourceView.class);
        SCREENS.put("Nodes", NodesResourceView.class);
        SCREENS.put("Namespaces", NamespacesResourceView.class);
        SCREENS.put("HelmReleases", HelmResourceView.class);
        SCREENS.put("HelmStore", HelmAppsView.class);
        SCREENS.put("CRDs", CrdResourceView.class);
        SCREENS.put("DockerContainers", DockerContainersResourceView.class);
        SCREENS.put("DockerImages", DockerImagesResourceView.class);
        SCREENS.put("DockerVolumes", DockerVolumesResourceView.class);
        SCREENS.put("DockerNetworks", DockerNetworksResourceView.class);
        SCREENS.put("DockerBuilds", ContainerBuildsResourceView.class);
        SCREENS.put("DockerHub", DockerHubResourceView.class);
        SCREENS.put("AuditLog", AuditLogResourceView.class);
        SCREENS.put("AIAssistant", AiAssistantView.class);
        SCREENS.put("Terminal", TerminalWorkspaceView.class);
    }

    @BeforeAll
    static void startToolkit() throws Exception {
        // The cluster wizard records each server it creates here; Kubernetes pages need one.
        Path servers = Files.createDirectories(Path.of(System.getProperty("user.home"), ".jalvezo-studio", "servers"));
        // The record names the context "stub-cluster", the same context the tests pass to
        // RootShell.
        Files.writeString(servers.resolve("stub-cluster.json"), "{\"context\":\"stub-cluster\",\"name\":\"stub-cluster\"}");
        // The toolkit starts only after the record is written, so the file exists before any shell
        // is built.
        KubeRouteSupport.startFx();
    }

    @Test
    void everySideNavRouteOpensItsScreen() throws Exception {
        CompletableFuture<Map<String, String>> opened = new CompletableFuture<>();
        // The whole navigation pass runs in one runnable. Any failure completes the future
        // exceptionally, so the test thread sees the error and does not time out.
        Platform.runLater(() -> {
            Stage stage = new Stage();
            RootShell shell = null;
            try {
                ShellCommandExecutor exec = new ShellCommandExecutor();
                shell = new RootShell(stage, new KubectlService(line -> { }), new KubectlFacade(exec),
                        new DockerService(exec), line -> { }, "stub-cluster", null);
                stage.show();
                // The content area is reached by position: the root's first child is a BorderPane
                // whose center is a VBox, and that VBox's third child is the StackPane. A change
                // to that layout turns into a cast or index error, which the catch reports.
                StackPane contentArea = (StackPane) ((VBox) ((BorderPane) stage.getScene().getRoot()
                        .getChildrenUnmodifiable().get(0)).getCenter()).getChildren().get(2);
                Map<String, String> shown = new LinkedHashMap<>();
                for (String route : SCREENS.keySet()) {
                    // Nav buttons are found by their "nav-btn" style class and matched on user
                    // data equal to the route key.
                    Button navButton = (Button) stage.getScene().getRoot().lookupAll(".nav-btn").stream()
                            .filter(node -> route.equals(node.getUserData()))
                            .findFirst().orElse(null);
                    // The route is the failure message, so a missing button names its route.
                    assertNotNull(navButton, route);
                    navButton.fire();
                    // The first visible child is taken as the screen now shown, so the check also
                    // relies on the previous screen having been hidden.
                    Node visible = contentArea.getChildren().stream().filter(Node::isVisible).findFirst().orElseThrow();
                    shown.put(route, visible.getClass().getSimpleName());
                }
                opened.complete(shown);
            } catch (Throwable t) {
                opened.completeExceptionally(t);
            } finally {
                // shell stays null if the constructor threw, and then only the stage is closed.
                if (shell != null) {
                    shell.destroy();
                }
                stage.close();
            }
        });
        Map<String, String> expected = new LinkedHashMap<>();
        SCREENS.forEach((route, screen) -> expected.put(route, screen.getSimpleName()));
        // Map equality ignores order, so this compares each route's recorded class name with the
        // expected one, after a wait of up to 60 seconds.
        assertEquals(expected, opened.get(60, TimeUnit.SECONDS));
    }

    @Test
    void telemetryShowsTheCurrentContextsUsageAndFollowsASwitch() throws Exception {
        // The service is kept so the expected usage is read through the same KubectlService the
        // shell uses.
        KubectlService kubectl = new KubectlService(line -> { });
        Stage stage = onFx(Stage::new);
        RootShell shell = onFx(() -> {
            ShellCommandExecutor exec = new ShellCommandExecutor();
            RootShell created = new RootShell(stage, kubectl, new KubectlFacade(exec),
                    new DockerService(exec), line -> { }, "stub-cluster", null);
            stage.show();
            return created;
        });
        try {
            TopBar topBar = field(shell, "topBar");
            assertTelemetry(kubectl, "stub-cluster", topBar);
            // The test waits until the selector lists "stub-cluster", so the pick below comes
            // after the contexts are loaded.
            waitOnFx("contexts loaded", () -> topBar.getAvailableContexts().contains("stub-cluster"));
            // A pick in the top bar's context selector; a context that the kubeconfig lacks has no metrics.
            Method select = TopBar.CockpitSelector.class.getDeclaredMethod("selectItem", String.class);
            select.setAccessible(true);
            // "gone-cluster" is not in the kubeconfig, so both the expected values and the labels
            // come from the usage kubectl reports for a context it cannot reach.
            onFx(() -> select.invoke(topBar.getContextSelector(), "gone-cluster"));
            assertTelemetry(kubectl, "gone-cluster", topBar);
        } finally {
            // Cleanup runs in finally, so the shell and stage go away even when an assertion
            // fails.
            onFx(() -> {
                shell.destroy();
                stage.close();
                return null;
            });
        }
    }

    @Test
    void homeOpensTheDashboardOnceTheContextsLoad() throws Exception {
        Stage stage = onFx(Stage::new);
        RootShell shell = onFx(() -> {
            ShellCommandExecutor exec = new ShellCommandExecutor();
            // No context yet, so Home shows the no-cluster page until the kubeconfig's context loads.
            RootShell created = new RootShell(stage, new KubectlService(line -> { }), new KubectlFacade(exec),
                    new DockerService(exec), line -> { }, null, null);
            stage.show();
            ((Button) stage.getScene().getRoot().lookupAll(".nav-btn").stream()
                    .filter(node -> "Home".equals(node.getUserData())).findFirst().orElseThrow()).fire();
            return created;
        });
        try {
            StackPane contentArea = field(shell, "contentArea");
            // The wait ends as soon as any visible child of the content area is a
            // HomeDashboardView.
            waitOnFx("the dashboard on Home", () -> contentArea.getChildren().stream()
                    .filter(Node::isVisible).anyMatch(HomeDashboardView.class::isInstance));
        } finally {
            onFx(() -> {
                shell.destroy();
                stage.close();
                return null;
            });
        }
    }

    /** Waits for the capsule to show what kubectl top reads for the context. */
    private static void assertTelemetry(KubectlService kubectl, String context, TopBar topBar) throws Exception {
        // The expected text is built from a direct usage call with null as its second argument,
        // waiting up to 30 seconds. For example, CPU 12 and memory 40 give "12% 40%", which needs
        // the labels to read "12%" and "40%".
        ResourceUsageSnapshot usage = kubectl.resourceUsage(context, null).get(30, TimeUnit.SECONDS);
        String expected = usage.cpuUsagePercent() + "% " + usage.memoryUsagePercent() + "%";
        Label cpu = field(topBar, "cpuValueLabel");
        Label mem = field(topBar, "memValueLabel");
        // The labels are polled on the FX thread until their joined text matches; the description
        // names the context and the expected text.
        waitOnFx(context + " telemetry " + expected, () -> expected.equals(cpu.getText() + " " + mem.getText()));
    }
}
