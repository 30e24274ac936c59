/*
 * Drives the services, ingress and endpoints routes and the port-forward dialog against one
 * namespace. A BeforeAll hook fills it with two pods, a service selecting app=web, that service's
 * endpoints and an ingress with two paths. kube is built once there and shared by all three tests,
 * and the namespace is deleted afterwards. Most checks build a view or pane on the FX thread,
 * start a load, then poll with waitOnFx until a label or list reaches the expected value, because
 * loading finishes asynchronously.
 */
package com.jalvezo.studio.view.modules.networkings;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.CONTEXT;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.LOG;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.applyInto;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.context;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.field;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.kubectl;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.onFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.rows;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.waitOnFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.view.component.dialog.PortForwardStartDialog;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;
import com.jalvezo.studio.view.modules.common.ResourceListView;
import com.jalvezo.studio.view.modules.networkings.endpoints.EndpointsResourceView;
import com.jalvezo.studio.view.modules.networkings.ingress.IngressResourceModule;
import com.jalvezo.studio.view.modules.networkings.ingress.IngressResourceView;
import com.jalvezo.studio.view.modules.networkings.services.EndpointHealthPane;
import com.jalvezo.studio.view.modules.networkings.services.PodsJumpView;
import com.jalvezo.studio.view.modules.networkings.services.ServicesResourceView;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/** The networking routes against the Kubernetes API stand-in. */
class NetworkingRoutesTest {

    /**
     * NS and NAMESPACE feed both the setup and every view, so all lookups read the same namespace.
     */
    static final String NS = "wl-networking";
    static final Supplier<String> NAMESPACE = () -> NS;
    /**
     * Assigned in cluster(), which JUnit runs before any test in this class.
     */
    static KubectlFacade kube;

    @BeforeAll
    static void cluster() throws Exception {
        // JavaFX is started first because the views, panes and dialogs below need it.
        KubeRouteSupport.startFx();
        kube = KubeRouteSupport.facade();
        // Only web-1 matches the selector app=web, while other exists so the pod jump must filter
        // it out. The one ingress rule has two paths, which later shows as 2 routes, and the
        // endpoints address is looked for in the endpoints route.
        applyInto(NS, """
                apiVersion: v1
                kind: Pod
                metadata: {name: web-1, labels: {app: web}}
                spec: {containers: [{name: nginx, image: "nginx:1.25", ports: [{containerPort: 8080}]}]}
                ---
                apiVersion: v1
                kind: Pod
                metadata: {name: other, labels: {app: other}}
                spec: {containers: [{name: nginx, image: "nginx:1.25"}]}
                ---
                apiVersion: v1
                kind: Service
                metadata: {name: web}
                spec:
                  selector: {app: web}
                  ports: [{port: 80, targetPort: 8080}]
                ---
                apiVersion: v1
                kind: Endpoints
                metadata: {name: web}
                subsets:
                - addresses: [{ip: 10.1.0.5}]
                  ports: [{port: 8080}]
                ---
                apiVersion: networking.k8s.io/v1
                kind: Ingress
                metadata: {name: web}
                spec:
                  rules:
                  - host: web.example.test
                    http:
                      paths:
                      - {path: /, pathType: Prefix, backend: {service: {name: web, port: {number: 80}}}}
                      - {path: /api, pathType: Prefix, backend: {service: {name: web, port: {number: 80}}}}
                """);
    }

    @AfterAll
    static void deleteNamespace() throws Exception {
        kubectl(null, "delete", "namespace", NS, "--ignore-not-found");
    }

    @Test
    void servicesRouteShowsEndpointHealthAndJumpsToItsPods() throws Exception {
        // Builds the services view and collects its rows; web is the only service applied.
        List<ServiceRow> services = rows(() -> new ServicesResourceView(kube, LOG, context(), NAMESPACE), 1);
        assertEquals("web", services.get(0).name());

        // The pane's first child is its status label; load fills it asynchronously, so the test
        // waits for Healthy.
        EndpointHealthPane health = onFx(() -> new EndpointHealthPane(kube));
        onFx(() -> {
            health.load(CONTEXT, NS, "web");
            return null;
        });
        Label status = (Label) health.getChildren().get(0);
        waitOnFx("endpoint health", () -> "Healthy".equals(status.getText()));

        // The selector comes back as key=value text and goes unchanged to PodsJumpView, which puts
        // it in its window title.
        String selector = kube.services.selector(CONTEXT, NS, "web").join();
        assertEquals("app=web", selector);
        onFx(() -> {
            PodsJumpView.open(kube, LOG, CONTEXT, NS, selector);
            return null;
        });
        // The window title Pods (app=web) is built from the selector; its scene root is the list
        // of matching pods, which must hold only web-1.
        Window jump = window("Pods (app=web)");
        @SuppressWarnings("unchecked")
        ResourceListView<Object> view = (ResourceListView<Object>) jump.getScene().getRoot();
        assertEquals(1, rows(view, 1).size());
        onFx(() -> {
            jump.hide();
            return null;
        });
    }

    @Test
    void ingressAndEndpointsRoutesListTheirObjects() throws Exception {
        List<IngressRow> ingresses = rows(() -> new IngressResourceView(kube, LOG, context(), NAMESPACE), 1);
        // The hosts column shows the single rule host.
        assertEquals("web.example.test", ingresses.get(0).hostsProperty().get());
        // Selecting the ingress fills the shown overview with its routes, with no tab clicked.
        var details = new IngressResourceModule(kube, LOG, context(), NAMESPACE).detailsPane().orElseThrow();
        Label routeCount = field(onFx(() -> {
            details.onSelected(ingresses.get(0));
            return details.node();
        }), "routeCountLabel");
        // Two paths in the one rule give the text 2 routes.
        waitOnFx("ingress routes", () -> "2 routes".equals(routeCount.getText()));
        List<EndpointRow> endpoints = rows(() -> new EndpointsResourceView(kube, LOG, context(), NAMESPACE), 1);
        // The failure message carries the whole endpoints text so a mismatch shows what was
        // listed.
        assertTrue(endpoints.get(0).endpointsProperty().get().contains("10.1.0.5"), endpoints.get(0).endpointsProperty().get());
    }

    @Test
    void portForwardStartDialogRefusesAnOutOfRangePort() throws Exception {
        // Posted with runLater rather than onFx so the test thread does not wait on the dialog;
        // the window is then found by its title.
        javafx.application.Platform.runLater(() -> PortForwardStartDialog.open(kube, CONTEXT, NS));
        Window window = window("Start Port Forward");
        DialogPane pane = (DialogPane) window.getScene().getRoot();
        // The form is the GridPane that holds a ComboBox; rows 2, 3 and 4 of its second column are
        // the resource, target port and local port fields.
        GridPane grid = onFx(() -> (GridPane) pane.lookupAll("*").stream()
                .filter(n -> n instanceof GridPane g && g.getChildren().stream().anyMatch(ComboBox.class::isInstance))
                .findFirst().orElseThrow());
        @SuppressWarnings("unchecked")
        ComboBox<String> resource = (ComboBox<String>) cell(grid, 2);
        @SuppressWarnings("unchecked")
        ComboBox<String> targetPort = (ComboBox<String>) cell(grid, 3);
        TextField localPort = (TextField) cell(grid, 4);
        // The first button type of the pane is taken to be the start button.
        Button start = (Button) pane.lookupButton(pane.getButtonTypes().get(0));

        // Service names load into the resource list asynchronously; choosing web should then fill
        // the target port from the service's targetPort 8080.
        waitOnFx("services", () -> resource.getItems().contains("web"));
        onFx(() -> {
            resource.setValue("web");
            return null;
        });
        waitOnFx("target port", () -> "8080".equals(targetPort.getValue()));
        onFx(() -> {
            // 70000 is above 65535, so start must be disabled and the range hint shown; 18999 is
            // within range and enables start again.
            localPort.setText("70000");
            return null;
        });
        assertTrue(onFx(start::isDisabled));
        assertTrue(onFx(() -> pane.lookupAll(".label").stream()
                .anyMatch(n -> "Use a local port between 1 and 65535.".equals(((Label) n).getText()))));
        onFx(() -> {
            localPort.setText("18999");
            return null;
        });
        assertTrue(!onFx(start::isDisabled));
        // Closes the dialog through Cancel so no window stays open.
        onFx(() -> {
            ((Button) pane.lookupButton(ButtonType.CANCEL)).fire();
            return null;
        });
    }

    /**
     * Returns the node at the given row in column 1; nodes without row or column constraints are
     * skipped, since GridPane reports null for them, and a missing cell throws
     * NoSuchElementException.
     */
    static Node cell(GridPane grid, int row) {
        return grid.getChildren().stream()
                .filter(n -> GridPane.getRowIndex(n) != null && GridPane.getRowIndex(n) == row
                        && GridPane.getColumnIndex(n) != null && GridPane.getColumnIndex(n) == 1)
                .findFirst().orElseThrow();
    }
}
