/*
 * Runs the kubectl-driven code against a cluster reached through the KUBECONFIG in the
 * environment. Once before all tests, a namespace with a deployment, a service and two pods is
 * applied. Three command-line mains then run with stdout captured, and their text is checked.
 * KubectlClient and KubectlService are also called directly, both on a good context and an unknown
 * one. The client test adds and removes its own api deployment and scratch pod. The service test
 * leaves a configmap and a statefulset behind, and nothing cleans up the namespace.
 */
package com.jalvezo.core.kubectl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.core.kubectl.dto.PodDto;
import com.jalvezo.core.kubectl.exec.ProcessExecutor;
import com.jalvezo.studio.modules.ui.dashboard.model.NodeHealth;
import com.jalvezo.studio.modules.ui.dashboard.model.PodHealth;
import com.jalvezo.studio.modules.ui.dashboard.model.WorkloadCounts;
import com.jalvezo.studio.service.KubectlService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The kubectl core (KubectlClient, the three command-line jobs) and KubectlService against the
 * Kubernetes API stand-in: KUBECONFIG from `eval "$(stubs/start)"`, context stub-cluster. Objects
 * go to a namespace of this test's own, applied with kubectl through the project's classes.
 */
class KubectlCoreStandInTest {

    /**
     * Must match the current context in the KUBECONFIG, since the runners' printed output is
     * checked for this name.
     */
    private static final String CONTEXT = "stub-cluster";
    /**
     * Every object the tests create goes here, so per-namespace counts such as one service depend
     * only on these tests.
     */
    private static final String NS = "kubectl-core-test";

    /**
     * Shared by every test; ProcessExecutor's no-argument constructor gives each kubectl call a
     * two-minute timeout.
     */
    private static final KubectlClient CLIENT = new KubectlClient(new ProcessExecutor());

    @BeforeAll
    static void applyObjects() {
        // A failed @BeforeAll fails every test in the class at once, with this hint instead of
        // many kubectl errors.
        assertNotNull(System.getenv("KUBECONFIG"), "KUBECONFIG is not set: run eval \"$(stubs/start)\" first");
        // All five documents go through one applyYaml call, and formatted puts NS into each %1$s.
        // In the text block, \\n is a backslash and an n, which YAML's double-quoted string turns
        // into a newline.
        KubectlResult<Integer> applied = CLIENT.applyYaml(CONTEXT, """
                apiVersion: v1
                kind: Namespace
                metadata:
                  name: %1$s
                ---
                apiVersion: apps/v1
                kind: Deployment
                metadata:
                  name: web
                  namespace: %1$s
                spec:
                  replicas: 2
                  selector:
                    matchLabels: {app: web}
                  template:
                    metadata:
                      labels: {app: web}
                    spec:
                      containers:
                      - name: nginx
                        image: nginx:1.27
                ---
                apiVersion: v1
                kind: Service
                metadata:
                  name: web
                  namespace: %1$s
                spec:
                  selector: {app: web}
                  ports: [{port: 80}]
                ---
                apiVersion: v1
                kind: Pod
                metadata:
                  name: web-a
                  namespace: %1$s
                  labels: {app: web}
                  annotations:
                    stubs.jalvezo.com/log: "first line\\nsecond line"
                spec:
                  containers: [{name: nginx, image: nginx:1.27}]
                ---
                apiVersion: v1
                kind: Pod
                metadata:
                  name: web-b
                  namespace: %1$s
                  labels: {app: web}
                spec:
                  containers: [{name: nginx, image: nginx:1.27}]
                """.formatted(NS)).join();
        // The test takes 0 as a clean apply; the raw output becomes the failure message.
        assertEquals(0, applied.data(), applied.rawOutput());
    }

    /**
     * Swaps System.out for a UTF-8 buffer while main runs and restores it in finally, even when
     * main throws. It then echoes the captured text to the real stdout so it still shows. Only
     * stdout is captured, not stderr.
     */
    private static String runMain(ThrowingMain main) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println reach buf before it is read.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(saved);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        saved.println(out);
        return out;
    }

    /**
     * Lets a main that declares checked exceptions be passed in, which Runnable does not allow.
     */
    private interface ThrowingMain {
        void run() throws Exception;
    }

    /**
     * Returns the number on the first line that begins with the label, a colon and a space, and
     * fails the test if no such line exists. For example, for "pods: 1\nrunning pods: 3" and label
     * "running pods", only the second line starts with the label, so the result is 3. The label is
     * quoted, so leading spaces and symbols in it match literally.
     */
    private static int count(String out, String label) {
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(label) + ": (\\d+)").matcher(out);
        List<Integer> found = new ArrayList<>();
        while (m.find()) {
            found.add(Integer.parseInt(m.group(1)));
        }
        assertFalse(found.isEmpty(), "no '" + label + "' line in:\n" + out);
        return found.get(0);
    }

    @Test
    void headlessRunnerPrintsContextsNamespacesAndPods() throws Exception {
        // Runs with no arguments. The output is expected to list contexts, the context it picked,
        // the namespaces, and the pods as pretty-printed JSON.
        String out = runMain(() -> HeadlessRunner.main(new String[0]));
        assertTrue(out.contains("context: " + CONTEXT), out);
        assertTrue(out.contains("Using context: " + CONTEXT), out);
        assertTrue(out.contains("namespace: " + NS), out);
        assertTrue(out.contains("namespace: kube-system"), out);
        assertTrue(out.contains("pods result success=true"), out);
        assertTrue(out.contains("\"name\": \"web-a\""), out);
        assertTrue(out.contains("\"name\": \"web-b\""), out);
    }

    @Test
    void dashboardHeadlessRunnerPrintsVersionAndNodePodServiceCounts() throws Exception {
        // Expects the server version, ready/total nodes, and a block of counts per namespace
        // token.
        String out = runMain(() -> DashboardHeadlessRunner.main(new String[0]));
        assertTrue(out.contains("namespace: " + NS), out);
        assertTrue(out.contains("version: v1.32.4"), out);
        assertTrue(out.contains("nodes: 1/1"), out);
        // The last block is kube-system; the 'all' block before it counts this test's objects too.
        String all = out.substring(out.indexOf("namespace token: 'all'"), out.indexOf("namespace token: 'kube-system'"));
        // At least web-a and web-b are running, and count reads the first matching line of the all
        // block.
        assertTrue(count(all, "running pods") >= 2, all);
        assertTrue(count(all, "services") >= 2, all); // the default `kubernetes` service and web
        assertTrue(out.contains("Done."), out);
    }

    @Test
    void testKubectlBuilderPrintsAndRunsEachCommand() throws Exception {
        // Each command the builder makes is printed next to its namespace token, and is then run.
        String out = runMain(() -> TestKubectlBuilder.main(new String[0]));
        assertTrue(out.contains("context: " + CONTEXT), out);
        // The all token is expected to become -A, and a named namespace to become -n with that
        // name.
        assertTrue(out.contains("ns='all' -> kubectl --context " + CONTEXT + " get pods -A -o json"), out);
        assertTrue(out.contains("ns='kube-system' -> kubectl --context " + CONTEXT + " get pods -n kube-system -o json"), out);
        // Slicing from the all line makes count read that block's indented pods line first.
        String all = out.substring(out.indexOf("ns='all'"));
        assertTrue(count(all, "   pods") >= 2, out);
        // No failure line may appear for any of the built commands.
        assertFalse(out.contains("error ("), out);
    }

    @Test
    void clientGetsDescribesScalesRestartsAndDeletes() {
        List<PodDto> pods = CLIENT.getPods(CONTEXT, NS).join().data();
        assertTrue(pods.stream().map(PodDto::name).toList().containsAll(List.of("web-a", "web-b")), pods.toString());
        // orElseThrow fails the test outright if web-a is missing from the list.
        assertEquals("Running", pods.stream().filter(p -> p.name().equals("web-a")).findFirst().orElseThrow().phase());
        // Only the web service lives in NS, and the count comes back as text.
        assertEquals("1", CLIENT.countServices(CONTEXT, NS).join().data());

        assertTrue(CLIENT.getPodYaml(CONTEXT, NS, "web-a").join().data().contains("name: web-a"));
        String describe = CLIENT.describePod(CONTEXT, NS, "web-a").join().data();
        // The spacing is kubectl describe's column alignment and must match exactly.
        assertTrue(describe.contains("Status:           Running"), describe);
        assertTrue(CLIENT.getPodEvents(CONTEXT, NS).join().data().contains("Successfully assigned " + NS + "/web-a"));
        // The null and false arguments are passed as they stand, and the expected text keeps the
        // newline after the last line.
        assertEquals("first line\nsecond line\n", CLIENT.getPodLogs(CONTEXT, NS, "web-a", null, false, null).join().data());
        assertEquals(List.of("nginx"), CLIENT.listPodContainers(CONTEXT, NS, "web-a").join().data());
        assertEquals("stub-node", CLIENT.getPodNode(CONTEXT, NS, "web-a").join().data());

        // Scale, restart and delete work on objects of this test's own.
        assertEquals(0, CLIENT.applyYaml(CONTEXT, """
                apiVersion: apps/v1
                kind: Deployment
                metadata: {name: api, namespace: %1$s}
                spec:
                  selector: {matchLabels: {app: api}}
                  template:
                    metadata: {labels: {app: api}}
                    spec: {containers: [{name: api, image: "example/api:1"}]}
                ---
                apiVersion: v1
                kind: Pod
                metadata: {name: scratch, namespace: %1$s}
                spec: {containers: [{name: sh, image: busybox}]}
                """.formatted(NS)).join().data());
        // The api deployment was applied with no replica count and is scaled here to 4.
        assertEquals(0, CLIENT.scaleDeployment(CONTEXT, NS, "api", 4).join().data());
        // run takes a command supplier and a parser; s -> s hands back stdout unchanged as the
        // data. The test expects 4 ready replicas at once, with no wait.
        KubectlResult<String> ready = CLIENT.run(() -> "kubectl --context " + CONTEXT + " -n " + NS
                + " get deploy api -o jsonpath={.status.readyReplicas}", s -> s).join();
        assertEquals("4", ready.data());
        assertEquals(0, CLIENT.restartDeployment(CONTEXT, NS, "api").join().data());
        KubectlResult<String> history = CLIENT.run(() -> "kubectl --context " + CONTEXT + " -n " + NS
                + " rollout history deploy/api", s -> s).join();
        // A rollout restart changes the pod template, so the history is expected to gain a second
        // revision line.
        assertTrue(history.data().contains("\n2 "), history.rawOutput());

        assertEquals(0, CLIENT.deletePod(CONTEXT, NS, "scratch", false).join().data());
        // Right after the delete, the pod is expected to be absent, with no wait loop.
        assertFalse(CLIENT.getPods(CONTEXT, NS).join().data().stream().anyMatch(p -> p.name().equals("scratch")));
        assertEquals(0, CLIENT.deleteDeployment(CONTEXT, NS, "api").join().data());
        KubectlResult<String> gone = CLIENT.run(() -> "kubectl --context " + CONTEXT + " -n " + NS
                + " get deploy api", s -> s).join();
        // The deployment is gone, so kubectl get fails. Its stderr, kept in the KubectlException,
        // is expected to carry NotFound.
        assertFalse(gone.isSuccess());
        assertTrue(gone.error().stderr().contains("NotFound"), gone.error().stderr());
    }

    @Test
    void serviceReadsContextsNamespacesVersionAndHealth() {
        // The constructor argument is null here, as given.
        KubectlService service = new KubectlService(null);
        assertTrue(service.listContexts().join().contains(CONTEXT));
        assertEquals(CONTEXT, service.currentContext().join());
        assertTrue(service.listNamespaces(CONTEXT).join().containsAll(List.of("default", "kube-system", NS)));
        assertEquals("v1.32.4", service.version(CONTEXT).join());
        assertTrue(service.connectionState(CONTEXT).join().reachable());
        assertEquals("http://127.0.0.1:" + System.getenv().getOrDefault("JALVEZO_KUBE_PORT", "18080"), service.currentServer(CONTEXT).join());

        NodeHealth nodes = service.nodeHealth(CONTEXT).join();
        assertEquals(1, nodes.total());
        assertEquals(1, nodes.ready());
        PodHealth pods = service.podHealth(CONTEXT, NS).join();
        assertTrue(pods.running() >= 1, pods.toString());
        // The configmap and statefulset applied below are not services, so the count stays 1.
        assertEquals("1", service.countServices(CONTEXT, NS).join());

        // In the text block, \\\\ becomes two backslashes, which YAML's double-quoted string reads
        // as one. The stored value is therefore a, a backslash, n, b. Only the exit code is
        // checked.
        assertEquals(0, service.applyYaml(CONTEXT, """
                apiVersion: v1
                kind: ConfigMap
                metadata: {name: settings, namespace: %s}
                data: {mode: "a\\\\nb"}
                """.formatted(NS)).join());
        assertEquals(0, service.applyYaml(CONTEXT, """
                apiVersion: apps/v1
                kind: StatefulSet
                metadata: {name: db, namespace: %s}
                spec:
                  serviceName: db
                  selector: {matchLabels: {app: db}}
                  template:
                    metadata: {labels: {app: db}}
                    spec: {containers: [{name: pg, image: postgres:16}]}
                """.formatted(NS)).join());
        WorkloadCounts counts = service.workloadCounts(CONTEXT, NS).join();
        // db is the only statefulset ever applied in NS.
        assertEquals(1, counts.statefulSets());
        assertTrue(service.resourceUsage(CONTEXT, NS).join().cpuUsagePercent() > 0);
    }

    @Test
    void unknownContextFailsWithKubectlsError() {
        // An unknown context is expected to fail with kubectl's exit code 1.
        KubectlResult<List<String>> ns = CLIENT.listNamespaces("no-such-context").join();
        assertFalse(ns.isSuccess());
        assertEquals(1, ns.exitCode());
        // kubectl: "Error in configuration: context was not found for specified context: no-such-context"
        assertTrue(ns.error().stderr().contains("context was not found for specified context: no-such-context"), ns.error().stderr());
        // KubectlException's message is its stripped stderr whenever that is not empty, so the
        // context name shows up here too.
        assertTrue(ns.error().getMessage().contains("no-such-context"));

        KubectlResult<List<PodDto>> pods = CLIENT.getPods("no-such-context", NS).join();
        assertFalse(pods.isSuccess());
        // A failed result carries no data, not an empty list.
        assertEquals(null, pods.data());

        KubectlService service = new KubectlService(null);
        // KubectlService is expected to turn the same failure into soft values rather than errors:
        // unreachable, an empty namespace list and "--" for the version.
        KubectlService.ClusterConnectionState state = service.connectionState("no-such-context").join();
        assertFalse(state.reachable());
        assertEquals("Cluster unreachable", state.state());
        assertTrue(service.listNamespaces("no-such-context").join().isEmpty());
        assertEquals("--", service.version("no-such-context").join());
    }
}
