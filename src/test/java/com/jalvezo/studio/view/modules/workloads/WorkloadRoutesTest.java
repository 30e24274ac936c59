/*
 * Exercises the workload screens and the kubectl facade against a running cluster. cluster()
 * applies a Pod, a Deployment and four controllers into one namespace before all tests, and
 * deleteNamespace() removes it after them. Each test builds a view or module over that namespace
 * and waits for its rows. It then acts through the facade or the UI and reads the outcome back
 * with kubectl. The tests share the namespace and the facade, so the pod test re-applies web-1
 * after deleting it, and the details test adds and deletes its own pod web-2.
 */
package com.jalvezo.studio.view.modules.workloads;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.CONTEXT;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.LOG;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.applyInto;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.context;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.kubectl;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.onFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.field;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.waitOnFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.cronjobs.CronJobRow;
import com.jalvezo.studio.kubectl.modules.workloads.daemonsets.DaemonSetRow;
import com.jalvezo.studio.kubectl.modules.workloads.deployments.DeploymentRow;
import com.jalvezo.studio.kubectl.modules.workloads.jobs.JobRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.kubectl.modules.workloads.statefulsets.StatefulSetRow;
import com.jalvezo.studio.modules.workloads.rollout.DeploymentRevisionRow;
import com.jalvezo.studio.modules.workloads.rollout.DeploymentRolloutService;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;
import com.jalvezo.studio.view.modules.workloads.cronjobs.CronJobsResourceView;
import com.jalvezo.studio.view.modules.workloads.cronjobs.CronScheduleParser;
import com.jalvezo.studio.view.modules.workloads.daemonsets.DaemonSetsResourceView;
import com.jalvezo.studio.view.modules.workloads.deployments.DeploymentsResourceView;
import com.jalvezo.studio.view.modules.workloads.jobs.JobsResourceView;
import com.jalvezo.studio.view.modules.workloads.pods.PodDetailsPane;
import com.jalvezo.studio.view.modules.workloads.pods.PodsResourceModule;
import com.jalvezo.studio.view.modules.workloads.pods.PodsResourceView;
import com.jalvezo.studio.view.modules.workloads.statefulsets.StatefulSetsResourceView;

/** The workload routes against the Kubernetes API stand-in. */
class WorkloadRoutesTest {

    static final String NS = "wl-workloads";
    /**
     * Views take the namespace as a supplier; this one always answers NS.
     */
    static final Supplier<String> NAMESPACE = () -> NS;
    /**
     * Set once in cluster() and shared by all tests.
     */
    static KubectlFacade kube;

    /**
     * The metadata has no namespace, so the pod lands wherever applyInto or "-n NS" puts it. nginx
     * is listed before sidecar, and the pods test expects nginx to be the container selected by
     * default.
     */
    static final String POD = """
            apiVersion: v1
            kind: Pod
            metadata: {name: web-1, labels: {app: web}}
            spec: {containers: [{name: nginx, image: "nginx:1.25"}, {name: sidecar, image: busybox}]}
            """;
    /**
     * A Warning event with reason BackOff about web-1. Only the pods test applies it, and its
     * remediation tab is expected to turn it into the issue title CrashLoopBackOff.
     */
    static final String BACKOFF_EVENT = """
            apiVersion: v1
            kind: Event
            metadata: {name: web-1.backoff}
            involvedObject: {kind: Pod, name: web-1}
            reason: BackOff
            message: Back-off restarting failed container nginx
            type: Warning
            """;
    /**
     * The deployment test edits this YAML as text, so it relies on the strings nginx:1.25 and
     * "name: web," being in it.
     */
    static final String DEPLOYMENT = KubeRouteSupport.webDeployment(2);

    /**
     * The objects carry no status. The asserts on Complete and on the schedule text depend on what
     * the cluster fills in and on the schedule "30 9 * * *".
     */
    static final String CONTROLLERS = """
            apiVersion: apps/v1
            kind: StatefulSet
            metadata: {name: db}
            spec:
              replicas: 1
              serviceName: db
              selector: {matchLabels: {app: db}}
              template:
                metadata: {labels: {app: db}}
                spec: {containers: [{name: pg, image: "postgres:16"}]}
            ---
            apiVersion: apps/v1
            kind: DaemonSet
            metadata: {name: agent}
            spec:
              selector: {matchLabels: {app: agent}}
              template:
                metadata: {labels: {app: agent}}
                spec: {containers: [{name: agent, image: busybox}]}
            ---
            apiVersion: batch/v1
            kind: Job
            metadata: {name: once}
            spec:
              template:
                spec: {restartPolicy: Never, containers: [{name: job, image: busybox}]}
            ---
            apiVersion: batch/v1
            kind: CronJob
            metadata: {name: nightly}
            spec:
              schedule: "30 9 * * *"
              jobTemplate:
                spec:
                  template:
                    spec: {restartPolicy: Never, containers: [{name: job, image: busybox}]}
            """;

    @BeforeAll
    static void cluster() throws Exception {
        KubeRouteSupport.startFx();
        kube = KubeRouteSupport.facade();
        // The three parts are joined with "---" separators into one multi-document apply.
        applyInto(NS, POD + "---\n" + DEPLOYMENT + "---\n" + CONTROLLERS);
    }

    @AfterAll
    static void deleteNamespace() throws Exception {
        // The input is null and --ignore-not-found is given, so cleanup succeeds even when the
        // namespace is already gone.
        kubectl(null, "delete", "namespace", NS, "--ignore-not-found");
    }

    @Test
    void podsRouteListsFiltersShowsDetailsAndDeletes() throws Exception {
        List<PodRow> pods = rows(() -> new PodsResourceView(kube, LOG, context(), NAMESPACE), 1);
        // The pod is picked by name because other pods, such as web-2 from the details test, may
        // also be listed.
        PodRow pod = pods.stream().filter(p -> p.name().equals("web-1")).findFirst().orElseThrow();
        assertEquals("Running", pod.statusProperty().get());

        var filter = new PodsResourceModule(kube, LOG, context(), NAMESPACE).filter();
        // "run" matches although the name web-1 does not contain it, so the filter looks past the
        // name (the status reads Running) and ignores case. "crash" matches nothing.
        assertTrue(filter.matches(pod, "run"));
        assertFalse(filter.matches(pod, "crash"));

        // Selecting the pod fills the container picker of the logs tab; the remediation tab reads the events.
        kubectl(BACKOFF_EVENT, "apply", "-n", NS, "-f", "-");
        // The event is applied before this module is built, so its remediation tab can see it.
        PodsResourceModule module = new PodsResourceModule(kube, LOG, context(), NAMESPACE);
        var details = module.detailsPane().orElseThrow();
        PodDetailsPane pane = (PodDetailsPane) onFx(() -> {
            details.onSelected(pod);
            return details.node();
        });
        waitOnFx("containers", () -> "nginx".equals(pane.selectedContainer()));
        onFx(() -> {
            details.activateTab("logs");
            return null;
        });
        // The cast to Object selects String.valueOf(Object), so a null field reads as "null"
        // instead of throwing while the logs load.
        waitOnFx("logs", () -> String.valueOf((Object) field(pane, "logsContent")).contains("container nginx started"));
        // The grep filter shows the matching line alone, with no line breaks left by the hidden lines.
        TextFlow logsFlow = field(pane, "logsFlow");
        String shown = onFx(() -> {
            ((CheckBox) field(pane, "filterLinesBox")).setSelected(true);
            ((TextField) field(pane, "logsSearchField")).setText("started");
            // Joins what the flow displays. Every child that is not a Text is cast to Label.
            return logsFlow.getChildren().stream()
                    .map(node -> node instanceof Text text ? text.getText() : ((Label) node).getText())
                    .collect(Collectors.joining());
        });
        // stripTrailing allows one trailing break after the single matching line.
        assertEquals("container nginx started", shown.stripTrailing());
        onFx(() -> {
            details.activateTab("remediation");
            return null;
        });
        Label issue = field(pane, "remediationIssueTitle");
        waitOnFx("diagnosis", () -> "CrashLoopBackOff".equals(issue.getText()));
        assertTrue(kube.pods.describe(CONTEXT, NS, "web-1").join().contains("web-1"));
        // An exit code of 0 means the delete succeeded. The kubectl listing then confirms the pod
        // is gone.
        assertEquals(0, kube.pods.delete(CONTEXT, NS, "web-1", false).join());
        assertFalse(kubectl(null, "get", "pods", "-n", NS, "-o", "name").contains("web-1"));
        // Re-creates web-1 so tests that run later still find it.
        kubectl(POD, "apply", "-n", NS, "-f", "-");
    }

    @Test
    void podsDetailsButtonShowsItsRowsPod() throws Exception {
        // "web-1" occurs only in the name, so the replace yields a separate pod web-2.
        kubectl(POD.replace("web-1", "web-2"), "apply", "-n", NS, "-f", "-");
        PodsResourceView view = onFx(() -> {
            PodsResourceView created = new PodsResourceView(kube, LOG, context(), NAMESPACE);
            // The Scene lets applyCss and layout build the table's cells, so the per-row
            // .action-view buttons exist for lookupAll.
            new Scene(created, 1600, 1000);
            created.refresh();
            return created;
        });
        // 2 here because both web-1 and web-2 are expected.
        List<PodRow> pods = rows(view, 2);
        TableView<PodRow> table = field(view, "table");
        PodDetailsPane pane = (PodDetailsPane) ((DetailsPane<?>) field(view, "details")).node();
        onFx(() -> {
            // Selects web-1 but fires the view button in web-2's row, whose TableCell is the
            // button's grandparent. The assert then shows the pane follows the button's own row
            // rather than the selection.
            table.getSelectionModel().select(pods.stream().filter(p -> p.name().equals("web-1")).findFirst().orElseThrow());
            view.applyCss();
            view.layout();
            view.lookupAll(".action-view").stream().map(Button.class::cast)
                    .filter(b -> b.getParent().getParent() instanceof TableCell<?, ?> cell && cell.getTableRow().getItem() instanceof PodRow row
                            && row.name().equals("web-2"))
                    .findFirst().orElseThrow().fire();
            return null;
        });
        assertEquals("web-2", field(pane, "currentPod"));
        kubectl(null, "delete", "pod", "web-2", "-n", NS);
    }

    @Test
    void deploymentsRouteScalesRestartsAndRollsBack() throws Exception {
        List<DeploymentRow> rows = rows(() -> new DeploymentsResourceView(kube, LOG, context(), NAMESPACE), 1);
        assertEquals("nginx:1.25", rows.get(0).imageProperty().get());

        // Scaling returns exit code 0, and jsonpath reads back the stored replica count.
        assertEquals(0, kube.deployments.scale(CONTEXT, NS, "web", 3).join());
        assertEquals("3", kubectl(null, "get", "deployment", "web", "-n", NS, "-o", "jsonpath={.spec.replicas}"));
        // The restart is checked through the restartedAt annotation it puts on the pod template.
        assertEquals(0, kube.deployments.restart(CONTEXT, NS, "web").join());
        assertTrue(kubectl(null, "get", "deployment", "web", "-n", NS, "-o", "jsonpath={.spec.template.metadata.annotations}")
                .contains("restartedAt"));

        // An image change through the YAML apply makes a second revision; undo goes back to the first.
        assertEquals(0, kube.apply.apply(CONTEXT, DEPLOYMENT.replace("nginx:1.25", "nginx:1.26")
                .replace("name: web,", "name: web, namespace: " + NS + ",")).join());
        DeploymentRolloutService rollout = new DeploymentRolloutService();
        List<DeploymentRevisionRow> revisions = rollout.fetchRevisions(CONTEXT, NS, "web", "app=web").join();
        // The restart and the image change both alter the template, so there are at least two
        // revisions. The lowest one still holds nginx:1.25.
        assertTrue(revisions.size() >= 2, revisions.toString());
        long first = revisions.stream().mapToLong(DeploymentRevisionRow::revision).min().orElseThrow();
        // Without a selector the revisions come from the rollout history table, newest first and active.
        List<DeploymentRevisionRow> history = rollout.fetchRevisions(CONTEXT, NS, "web", null).join();
        assertEquals(revisions.size(), history.size());
        assertTrue(history.get(0).isActive() && history.get(0).revision() > first, history.toString());
        // join waits for the undo before the image is read back.
        rollout.undoRollout(CONTEXT, NS, "web", first).join();
        assertEquals("nginx:1.25", kubectl(null, "get", "deployment", "web", "-n", NS, "-o",
                "jsonpath={.spec.template.spec.containers[0].image}"));
    }

    @Test
    void controllerRoutesListTheirWorkloads() throws Exception {
        List<StatefulSetRow> statefulSets = rows(() -> new StatefulSetsResourceView(kube, LOG, context(), NAMESPACE), 1);
        assertEquals("db", statefulSets.get(0).name());
        assertEquals("postgres:16", statefulSets.get(0).imageProperty().get());
        List<DaemonSetRow> daemonSets = rows(() -> new DaemonSetsResourceView(kube, LOG, context(), NAMESPACE), 1);
        assertEquals("agent", daemonSets.get(0).name());
        // The job's first pod failed and its retry succeeded.
        kubectl(null, "patch", "job", "once", "-n", NS, "--subresource=status", "--type=merge", "-p", "{\"status\":{\"failed\":1}}");
        List<JobRow> jobs = rows(() -> new JobsResourceView(kube, LOG, context(), NAMESPACE), 1);
        assertEquals("once", jobs.get(0).name());
        assertEquals("Complete", jobs.get(0).statusProperty().get());
        List<CronJobRow> cronJobs = rows(() -> new CronJobsResourceView(kube, LOG, context(), NAMESPACE), 1);
        // The schedule "30 9 * * *" from CONTROLLERS is described as a daily time.
        assertEquals("Daily at 09:30", CronScheduleParser.describe(cronJobs.get(0).scheduleProperty().get()));
        // Run now: a Job made from the CronJob's template.
        assertEquals(0, kube.cronJobs.runNow(CONTEXT, NS, "nightly").join());
        // runNow names the new Job from the CronJob's name with a "-manual-" suffix, so only that
        // prefix is checked.
        assertTrue(kubectl(null, "get", "jobs", "-n", NS, "-o", "name").contains("job.batch/nightly-manual-"));
    }
}
