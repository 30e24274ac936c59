/*
 * Exercises the events, nodes and namespaces screens against a cluster reached through
 * KubeRouteSupport's facade, working in the namespace wl-cluster. Setup starts the toolkit and
 * applies one Warning event, and teardown deletes the namespace. The event test reads the view's
 * rows. The node test cordons and uncordons a node, parses its describe output, checks the drain
 * dialog's default command, then drains a new node holding an unowned pod with Force ticked. The
 * namespace test creates a namespace, finds it through the view's search and deletes it.
 */
package com.jalvezo.studio.view.modules.cluster;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.CONTEXT;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.LOG;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.applyInto;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.context;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.field;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.kubectl;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.onFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.rows;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.cluster.namespaces.NamespaceRow;
import com.jalvezo.studio.kubectl.modules.cluster.nodes.NodeRow;
import com.jalvezo.studio.view.modules.cluster.events.EventRow;
import com.jalvezo.studio.view.modules.cluster.events.EventsResourceView;
import com.jalvezo.studio.view.modules.cluster.namespaces.NamespacesResourceView;
import com.jalvezo.studio.view.modules.cluster.nodes.NodeDetailsPane;
import com.jalvezo.studio.view.modules.cluster.nodes.NodeDrainDialog;
import com.jalvezo.studio.view.modules.cluster.nodes.NodeInspectionParser;
import com.jalvezo.studio.view.modules.cluster.nodes.NodesResourceModule;
import com.jalvezo.studio.view.modules.cluster.nodes.NodesResourceView;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;

/** The cluster routes (events, nodes, namespaces) against the Kubernetes API stand-in. */
class ClusterRoutesTest {

    static final String NS = "wl-cluster";
    /**
     * The views call this supplier for the current namespace; here it always yields NS.
     */
    static final Supplier<String> NAMESPACE = () -> NS;
    static KubectlFacade kube;

    @BeforeAll
    static void cluster() throws Exception {
        KubeRouteSupport.startFx();
        kube = KubeRouteSupport.facade();
        // One Warning event with reason BackOff, which the events test finds by its reason.
        applyInto(NS, """
                apiVersion: v1
                kind: Event
                metadata: {name: web-1.backoff}
                involvedObject: {kind: Pod, name: web-1}
                reason: BackOff
                message: Back-off restarting failed container
                type: Warning
                """);
    }

    @AfterAll
    static void deleteNamespace() throws Exception {
        // The first argument is kubectl's standard input, here none; --ignore-not-found keeps
        // teardown from failing when the namespace is already gone.
        kubectl(null, "delete", "namespace", NS, "--ignore-not-found");
    }

    @Test
    void eventsRouteListsTheNamespaceEvents() throws Exception {
        List<EventRow> events = rows(() -> new EventsResourceView(kube, LOG, context(), NAMESPACE, route -> { }), 1);
        // The event is picked by reason, not by position, since the namespace may hold other
        // events.
        EventRow backoff = events.stream().filter(e -> "BackOff".equals(e.getReason())).findFirst().orElseThrow();
        assertEquals("Warning", backoff.getType());
    }

    @Test
    void nodesRouteCordonsUncordonsAndOffersADrain() throws Exception {
        // The first listed node is used; cordon returns kubectl's exit code, 0 on success.
        String node = kube.nodes.list(CONTEXT).join().get(0).name();
        assertEquals(0, kube.nodes.cordon(CONTEXT, node).join());
        List<NodeRow> nodes = rows(() -> new NodesResourceView(kube, LOG, context(), NAMESPACE), 1);
        // The actual status is the failure message, so a mismatch shows what the view reported.
        assertTrue(nodes.get(0).statusProperty().get().contains("SchedulingDisabled"), nodes.get(0).statusProperty().get());
        assertEquals(0, kube.nodes.uncordon(CONTEXT, node).join());
        // The uncordon is checked through the facade's list directly, without building another
        // view.
        assertFalse(kube.nodes.list(CONTEXT).join().get(0).statusProperty().get().contains("SchedulingDisabled"));
        List<NodeDetailsPane.NodeConditionItem> conditions = NodeInspectionParser.parseDescribe(kube.nodes.describe(CONTEXT, node).join()).conditions();
        assertEquals("KubeletReady", conditions.stream().filter(c -> "Ready".equals(c.type())).findFirst().orElseThrow().reason());

        CompletableFuture<NodeDrainDialog.DrainOptions> confirmed = new CompletableFuture<>();
        // The dialog is opened with runLater, and the test thread then finds its window by title;
        // the confirm callback completes the future with the chosen options.
        Platform.runLater(() -> NodeDrainDialog.show(node, CONTEXT, confirmed::complete));
        DialogPane pane = (DialogPane) window("Drain Node — " + node).getScene().getRoot();
        onFx(() -> {
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return null;
        });
        // The defaults are expected to ignore DaemonSets, delete emptyDir data, use a 30-second
        // grace period and end with the context.
        assertEquals("kubectl drain " + node + " --ignore-daemonsets --delete-emptydir-data --grace-period=30 --context " + CONTEXT,
                confirmed.get(10, TimeUnit.SECONDS).commandLine());

        // A drain with Force ticked evicts a pod that no controller owns.
        kubectl("""
                apiVersion: v1
                kind: Node
                metadata: {name: wl-drain-node}
                """, "apply", "-f", "-");
        // The pod is bound straight to the new node through spec.nodeName and has no owner, and
        // kubectl drain refuses such pods unless --force is given.
        kubectl("""
                apiVersion: v1
                kind: Pod
                metadata: {name: lone}
                spec: {nodeName: wl-drain-node, containers: [{name: app, image: busybox}]}
                """, "apply", "-n", NS, "-f", "-");
        NodeRow drainRow = kube.nodes.list(CONTEXT).join().stream().filter(n -> n.name().equals("wl-drain-node")).findFirst().orElseThrow();
        CompletableFuture<Void> drained = new CompletableFuture<>();
        NodesResourceModule module = new NodesResourceModule(kube, LOG, context(), NAMESPACE);
        // The second argument completes drained when the module calls it; the test takes that call
        // as the sign that the drain has finished.
        module.columns(new ResourceUiContext(line -> { }, () -> drained.complete(null)));
        var details = module.detailsPane().orElseThrow();
        Button drainButton = onFx(() -> {
            // Selecting the row loads it into the details pane before its drainBtn field is read.
            details.onSelected(drainRow);
            return field(details.node(), "drainBtn");
        });
        // The button is fired without waiting, so the test thread can go on to find the dialog
        // window it opens.
        Platform.runLater(drainButton::fire);
        DialogPane drainPane = (DialogPane) window("Drain Node — wl-drain-node").getScene().getRoot();
        onFx(() -> {
            drainPane.lookupAll(".check-box").stream().map(CheckBox.class::cast)
                    .filter(box -> box.getText().contains("--force")).findFirst().orElseThrow().setSelected(true);
            ((Button) drainPane.lookupButton(drainPane.getButtonTypes().get(0))).fire();
            return null;
        });
        drained.get(20, TimeUnit.SECONDS);
        kubectl(null, "delete", "node", "wl-drain-node");
        // After the drain and the node's deletion, the unowned pod must no longer be listed.
        assertFalse(kubectl(null, "get", "pods", "-n", NS, "-o", "name").contains("pod/lone"));
    }

    @Test
    void namespacesRouteCreatesAndDeletes() throws Exception {
        // The namespace is created through the facade's apply in "CREATE" mode, which returns exit
        // code 0.
        assertEquals(0, kube.apply.apply(CONTEXT, "apiVersion: v1\nkind: Namespace\nmetadata:\n  name: wl-created\n", "CREATE").join());
        NamespacesResourceView view = onFx(() -> {
            NamespacesResourceView created = new NamespacesResourceView(kube, LOG, context(), NAMESPACE);
            // The search text is set on the FX thread right after refresh, so the rows read below
            // are filtered to the new namespace.
            created.refresh();
            TextField search = field(created, "searchField");
            search.setText("wl-created");
            return created;
        });
        List<NamespaceRow> namespaces = rows(view, 1);
        assertEquals(List.of("wl-created"), namespaces.stream().map(NamespaceRow::name).toList());
        assertEquals(0, kube.namespaces.delete(CONTEXT, "wl-created").join());
        // The newline after the name keeps a longer name that starts with wl-created from counting
        // as a match.
        assertFalse(kubectl(null, "get", "namespaces", "-o", "name").contains("namespace/wl-created\n"));
    }
}
