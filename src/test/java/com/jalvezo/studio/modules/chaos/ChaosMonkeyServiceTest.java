/*
 * Runs ChaosMonkeyService scenarios against a Kubernetes cluster through the KubeRouteSupport
 * helpers, all in one namespace. Each test applies manifests with applyInto, runs one scenario to
 * completion with join, then checks the report and the cluster with kubectl. Bystander pods
 * labelled app: other show that only pods of the target workload are touched. A system namespace
 * must be refused before any cluster call.
 */
package com.jalvezo.studio.modules.chaos;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.CONTEXT;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.applyInto;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.kubectl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.jalvezo.studio.modules.chaos.ChaosMonkeyService.ChaosRunReport;
import com.jalvezo.studio.modules.chaos.ChaosMonkeyService.ChaosScenario;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;

class ChaosMonkeyServiceTest {

    /**
     * Nothing is removed between tests, only after all of them, so a test may meet objects from
     * another.
     */
    static final String NS = "wl-chaos";

    @AfterAll
    static void deleteNamespace() throws Exception {
        // --ignore-not-found keeps cleanup from failing when no test created the namespace.
        kubectl(null, "delete", "namespace", NS, "--ignore-not-found");
    }

    @Test
    void podTerminationKillsAPodOfTheDeploymentAndGradesTheRecovery() throws Exception {
        // A one-replica web deployment, a bare pod labelled app: web named web-victim, and a
        // bystander. The killed pod is expected to be web-victim.
        applyInto(NS, KubeRouteSupport.webDeployment(1) + "---\n" + """
                apiVersion: v1
                kind: Pod
                metadata: {name: bystander, labels: {app: other}}
                spec: {containers: [{name: nginx, image: "nginx:1.25"}]}
                ---
                apiVersion: v1
                kind: Pod
                metadata: {name: web-victim, labels: {app: web}}
                spec: {containers: [{name: nginx, image: "nginx:1.25"}]}
                """);
        ChaosRunReport report = new ChaosMonkeyService(KubeRouteSupport.facade())
                .runScenario(ChaosScenario.POD_TERMINATION, CONTEXT, NS, "deployment", "web", null).join();

        // The summary is passed as the failure message.
        assertTrue(report.success(), report.summary());
        assertTrue(report.events().stream().anyMatch(e -> e.phase().equals("KILL_POD") && e.message().endsWith("web-victim")));
        String pods = kubectl(null, "get", "pods", "-n", NS, "-o", "name");
        assertFalse(pods.contains("web-victim"), pods);
        assertTrue(pods.contains("bystander"), pods);
    }

    @Test
    void podTerminationWithoutAnAppLabelKillsAPodTheWorkloadSelects() throws Exception {
        // Renames the workload to shop, so its name no longer matches the app label web. By the
        // test's expectation, the victim web-1 is found through what the workload selects rather
        // than by its name.
        applyInto(NS, KubeRouteSupport.webDeployment(1).replace("{name: web,", "{name: shop,") + "---\n" + """
                apiVersion: v1
                kind: Pod
                metadata: {name: bystander, labels: {app: other}}
                spec: {containers: [{name: nginx, image: "nginx:1.25"}]}
                ---
                apiVersion: v1
                kind: Pod
                metadata: {name: web-1, labels: {app: web}}
                spec: {containers: [{name: nginx, image: "nginx:1.25"}]}
                """);
        new ChaosMonkeyService(KubeRouteSupport.facade())
                .runScenario(ChaosScenario.POD_TERMINATION, CONTEXT, NS, "deployment", "shop", null).join();

        String pods = kubectl(null, "get", "pods", "-n", NS, "-o", "name");
        assertFalse(pods.contains("web-1"), pods);
        assertTrue(pods.contains("bystander"), pods);
    }

    @Test
    void replicaStressRestoresTheReplicaCountItFound() throws Exception {
        // Three replicas before the stress run; spec.replicas must read 3 again afterwards.
        applyInto(NS, KubeRouteSupport.webDeployment(3));
        ChaosRunReport report = new ChaosMonkeyService(KubeRouteSupport.facade())
                .runScenario(ChaosScenario.REPLICA_STRESS, CONTEXT, NS, "deployment", "web", null).join();

        assertTrue(report.success(), report.summary());
        assertEquals("3", kubectl(null, "get", "deployment", "web", "-n", NS, "-o", "jsonpath={.spec.replicas}"));
    }

    @Test
    void aWorkloadThatNeverBecomesReadyFailsThoughOtherPodsAreReady() throws Exception {
        // Only the bystander exists and no nginx deployment is applied, so the target never
        // becomes ready.
        applyInto(NS, """
                apiVersion: v1
                kind: Pod
                metadata: {name: bystander, labels: {app: other}}
                spec: {containers: [{name: nginx, image: "nginx:1.25"}]}
                """);
        ChaosRunReport report = new ChaosMonkeyService(KubeRouteSupport.facade())
                .runScenario(ChaosScenario.CONFIG_DRIFT, CONTEXT, NS, "deployment", "nginx", null).join();

        // A ready bystander pod must not count as recovery; the grade is FAILED.
        assertFalse(report.success(), report.summary());
        assertEquals("FAILED", report.resilienceGrade());
    }

    @Test
    void systemNamespacesAreRefusedBeforeAnyCommand() {
        // The facade is null, so the run has to end before any cluster call. The spaced,
        // mixed-case namespace must still be recognised as a system one.
        ChaosRunReport report = new ChaosMonkeyService(null)
                .runScenario(ChaosScenario.REPLICA_STRESS, CONTEXT, " Kube-System ", "deployment", "coredns", null).join();
        assertFalse(report.success());
        assertEquals("REJECTED", report.resilienceGrade());
    }
}
