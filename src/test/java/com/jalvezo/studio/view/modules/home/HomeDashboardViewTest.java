/*
 * Checks that the home dashboard counts pods and deployments in namespace wl-home, which an
 * AfterAll hook deletes. It also checks that clicking the running-pods pill asks for the Pods
 * route with a RUNNING filter, and that two tool actions each open their window.
 */
package com.jalvezo.studio.view.modules.home;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.applyInto;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.context;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.field;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.kubectl;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.onFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.waitOnFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.jalvezo.studio.docker.DockerService;
import com.jalvezo.studio.kubectl.core.ShellCommandExecutor;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

class HomeDashboardViewTest {

    @AfterAll
    static void deleteNamespace() throws Exception {
        // --ignore-not-found lets cleanup pass even when the test failed before the namespace was
        // created.
        kubectl(null, "delete", "namespace", "wl-home", "--ignore-not-found");
    }

    @Test
    void homeCountsTheClusterAndOpensItsTools() throws Exception {
        KubeRouteSupport.startFx();
        // Two bare pods and webDeployment(1) are applied; the dashboard is then expected to show 2
        // / 2 for pods and 1 / 1 for deployments.
        applyInto("wl-home", """
                apiVersion: v1
                kind: Pod
                metadata: {name: web-1, labels: {app: web}}
                spec: {containers: [{name: nginx, image: "nginx:1.25"}]}
                ---
                apiVersion: v1
                kind: Pod
                metadata: {name: web-2, labels: {app: web}}
                spec: {containers: [{name: nginx, image: "nginx:1.25"}]}
                ---
                """ + KubeRouteSupport.webDeployment(1));
        List<String> routes = new ArrayList<>();
        HomeDashboardView home = onFx(() -> {
            // routes::add records each navigation request as a string so it can be asserted later;
            // the view sits in a shown 1400x900 stage before refresh starts loading.
            HomeDashboardView view = new HomeDashboardView(new KubectlService(line -> { }), KubeRouteSupport.facade(),
                    new DockerService(new ShellCommandExecutor()), context(), () -> "wl-home", routes::add, null);
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(view), 1400, 900));
            stage.show();
            view.refresh();
            return view;
        });
        // Private KPI labels are read by field name, so renaming those fields breaks this test.
        Label pods = field(home, "podsKpiValue");
        Label deployments = field(home, "depsKpiValue");
        // The counts arrive asynchronously, so the labels are polled on the FX thread until both
        // show the expected text.
        waitOnFx("pod counts", () -> "2 / 2".equals(pods.getText()) && "1 / 1".equals(deployments.getText()));

        Label running = field(home, "diagRunningPill");
        onFx(() -> {
            // Calls the click handler directly with a null event instead of simulating a mouse
            // click.
            running.getOnMouseClicked().handle(null);
            return null;
        });
        // A route request is a single string joining route and filter with a colon.
        assertEquals(List.of("Pods:RUNNING"), routes);

        // Each pair is a private method name and the title of the window it opens; the method is
        // called by reflection on the FX thread, and its window is found by that title and hidden.
        for (String[] tool : new String[][] {{"runClusterDoctor", "AI Cluster Doctor"}, {"runFinOpsOptimizer", "FinOps & Capacity Optimizer"}}) {
            var run = HomeDashboardView.class.getDeclaredMethod(tool[0]);
            run.setAccessible(true);
            onFx(() -> run.invoke(home));
            Window dialog = window(tool[1]);
            onFx(() -> {
                dialog.hide();
                return null;
            });
        }
        // Hiding the stage leaves no shown window behind for later tests.
        onFx(() -> {
            home.getScene().getWindow().hide();
            return null;
        });
    }
}
