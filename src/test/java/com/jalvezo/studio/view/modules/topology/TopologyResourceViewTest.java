/*
 * Tests the topology screen against a running cluster. setUp applies a manifest whose Ingress,
 * Service, Endpoints and Pod are linked by name and labels. Each view test builds a
 * TopologyResourceView, refreshes it and polls the text of its node tree until an expected label
 * appears. It then checks the count labels, and the lineage sets that private methods return when
 * called through reflection. The name-matching test calls the static isMatch alone and needs no
 * cluster.
 */
package com.jalvezo.studio.view.modules.topology;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.view.modules.common.KubeRouteSupport;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the Kubernetes API stand-in that stubs/start points KUBECONFIG at. */
class TopologyResourceViewTest {

    /**
     * The chain that the lineage asserts follow: Ingress shop sends / to Service shop-web. That
     * Service's selector app=shop-web picks Pod shop-web-1, and the Endpoints of the same name
     * lists that pod as its targetRef. The Namespace comes first in the document, so the objects
     * after it have a namespace to go into.
     */
    private static final String MANIFEST = """
            apiVersion: v1
            kind: Namespace
            metadata: {name: topo-test}
            ---
            apiVersion: v1
            kind: Pod
            metadata: {name: shop-web-1, namespace: topo-test, labels: {app: shop-web}}
            spec: {containers: [{name: web, image: nginx:1.27}]}
            ---
            apiVersion: v1
            kind: Service
            metadata: {name: shop-web, namespace: topo-test}
            spec: {selector: {app: shop-web}, ports: [{port: 80}]}
            ---
            apiVersion: v1
            kind: Endpoints
            metadata: {name: shop-web, namespace: topo-test}
            subsets: [{addresses: [{ip: 10.1.0.5, targetRef: {kind: Pod, name: shop-web-1}}], ports: [{port: 80}]}]
            ---
            apiVersion: networking.k8s.io/v1
            kind: Ingress
            metadata: {name: shop, namespace: topo-test}
            spec:
              rules:
              - host: shop.example.com
                http:
                  paths:
                  - {path: /, pathType: Prefix, backend: {service: {name: shop-web, port: {number: 80}}}}
            """;

    @BeforeAll
    static void setUp() throws Exception {
        KubeRouteSupport.startFx();
        // The manifest is passed as the input and "-f -" has kubectl read it from standard input,
        // so every document is applied in one call.
        KubeRouteSupport.kubectl(MANIFEST, "apply", "-f", "-");
    }

    /**
     * Walks the tree depth first and collects the text of every Labeled node. A ScrollPane's
     * content is also reached through getContent, so texts inside it are found even when the
     * pane's children do not include it. A text may then be listed twice, which the contains
     * checks below tolerate.
     */
    private static List<String> texts(Node node) {
        List<String> found = new ArrayList<>();
        if (node instanceof Labeled labeled && labeled.getText() != null) {
            found.add(labeled.getText());
        }
        if (node instanceof ScrollPane scroll && scroll.getContent() != null) {
            found.addAll(texts(scroll.getContent()));
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                found.addAll(texts(child));
            }
        }
        return found;
    }

    /**
     * Polls up to 100 times with a 200 ms sleep before each read, about 20 s in all. If the text
     * never shows, it returns the last snapshot, so the caller's assert message lists what was on
     * screen.
     */
    private static List<String> waitForText(TopologyResourceView view, String text) throws Exception {
        List<String> shown = List.of();
        for (int i = 0; i < 100 && !shown.contains(text); i++) {
            Thread.sleep(200);
            shown = onFx(() -> texts(view));
        }
        return shown;
    }

    /**
     * The namespace supplier always answers the given name, and the route callback drops any
     * navigation. refresh only starts the load, so callers must wait for the results with
     * waitForText.
     */
    private static TopologyResourceView open(String namespace) throws Exception {
        TopologyResourceView view = onFx(() -> new TopologyResourceView(KubeRouteSupport.facade(),
                KubeRouteSupport.LOG, KubeRouteSupport.context(), () -> namespace, route -> {}));
        onFx(() -> {
            view.refresh();
            return null;
        });
        return view;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> lineage(TopologyResourceView view, String method, String name) throws Exception {
        // Looks up a private method that takes one String. The cast of invoke's Object result is
        // unchecked, hence the suppression.
        Method lookup = TopologyResourceView.class.getDeclaredMethod(method, String.class);
        lookup.setAccessible(true);
        return onFx(() -> (Set<String>) lookup.invoke(view, name));
    }

    @Test
    void drawsTheClusterGraphAndTracesLineage() throws Exception {
        TopologyResourceView view = open("topo-test");
        List<String> shown = waitForText(view, "shop-web-1");
        assertTrue(shown.contains("shop-web-1"), shown.toString());
        assertTrue(shown.containsAll(List.of("1 Ingresses", "1 Services", "1 Endpoints")), shown.toString());

        // A pod's lineage holds its Service and Ingress but not the pod itself. A service's
        // lineage holds its own name as well as the Ingress and the Pod.
        assertEquals(Set.of("shop-web", "shop"), lineage(view, "getLineageForPod", "shop-web-1"));
        assertEquals(Set.of("shop-web", "shop-web-1"), lineage(view, "getLineageForIngress", "shop"));
        assertEquals(Set.of("shop", "shop-web", "shop-web-1"), lineage(view, "getLineageForService", "shop-web"));
    }

    @Test
    void anEmptyNamespaceShowsTheEmptyState() throws Exception {
        // setUp never creates topo-empty, so the view finds nothing and shows the empty state with
        // zero counts.
        TopologyResourceView view = open("topo-empty");
        List<String> shown = waitForText(view, "No Topology Resources Discovered");
        assertTrue(shown.contains("No Topology Resources Discovered"), shown.toString());
        assertTrue(shown.contains("0 Pods (0/0 Healthy)"), shown.toString());
    }

    @Test
    void namesMatchByPrefixStemOrSharedRoot() {
        // isMatch accepts a prefix of a generated pod name and ignores case and trailing spaces.
        // It rejects a null candidate, an empty pattern and unrelated names.
        assertTrue(TopologyResourceView.isMatch("shop-web", "shop-web-7d9f8-abcde"));
        assertTrue(TopologyResourceView.isMatch("Shop-Web ", "shop-web"));
        assertFalse(TopologyResourceView.isMatch("shop", null));
        assertFalse(TopologyResourceView.isMatch("", "shop"));
        assertFalse(TopologyResourceView.isMatch("billing", "shop"));
    }
}
