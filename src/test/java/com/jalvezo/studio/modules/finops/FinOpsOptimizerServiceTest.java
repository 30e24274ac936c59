/*
 * Creates four pods in namespace wl-finops, each with a different resources block, and runs
 * FinOpsOptimizerService.analyzeCluster on that namespace. It checks which FindingKind each pod
 * receives and the savings text for the over-provisioned pod. The namespace is deleted once, after
 * all tests.
 */
package com.jalvezo.studio.modules.finops;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.CONTEXT;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.applyInto;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.kubectl;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.jalvezo.studio.modules.finops.FinOpsOptimizerService.FinOpsRecommendation;
import com.jalvezo.studio.modules.finops.FinOpsOptimizerService.FinOpsReport;
import com.jalvezo.studio.modules.finops.FinOpsOptimizerService.FindingKind;

class FinOpsOptimizerServiceTest {

    @AfterAll
    static void deleteNamespace() throws Exception {
        // --ignore-not-found keeps the cleanup from failing when the namespace was never created.
        kubectl(null, "delete", "namespace", "wl-finops", "--ignore-not-found");
    }

    @Test
    void analysisSortsEachContainerIntoOneFindingKind() throws Exception {
        // The four pods have no resources, large CPU and memory requests, CPU only with no memory,
        // and modest values for both.
        applyInto("wl-finops", """
                apiVersion: v1
                kind: Pod
                metadata: {name: uncapped}
                spec: {containers: [{name: app, image: busybox}]}
                ---
                apiVersion: v1
                kind: Pod
                metadata: {name: greedy}
                spec:
                  containers:
                  - name: app
                    image: busybox
                    resources: {requests: {cpu: 1500m, memory: 3Gi}, limits: {cpu: "2", memory: 4Gi}}
                ---
                apiVersion: v1
                kind: Pod
                metadata: {name: leaky}
                spec:
                  containers:
                  - name: app
                    image: busybox
                    resources: {requests: {cpu: 100m}, limits: {cpu: 200m}}
                ---
                apiVersion: v1
                kind: Pod
                metadata: {name: tidy}
                spec:
                  containers:
                  - name: app
                    image: busybox
                    resources: {requests: {cpu: 100m, memory: 128Mi}, limits: {cpu: 200m, memory: 256Mi}}
                """);
        FinOpsReport report = new FinOpsOptimizerService().analyzeCluster(CONTEXT, "wl-finops").join();

        // Collectors.toMap throws on a duplicate key, so this also proves no pod gets two
        // recommendations.
        Map<String, FindingKind> kinds = report.recommendations().stream()
                .collect(Collectors.toMap(FinOpsRecommendation::name, FinOpsRecommendation::kind));
        // Map equality means the tidy pod gets no recommendation at all. For greedy, 3 × $15 + 3 ×
        // $8 = $45 + $24 = $69.
        assertEquals(Map.of("uncapped", FindingKind.MISSING_LIMITS, "greedy", FindingKind.OVERPROVISIONED_WASTE,
                "leaky", FindingKind.OUTAGE_RISK), kinds);
        // 1500m and 3Gi: three 500m steps at $15 and three GiB at $8.
        assertEquals("~$69/mo", report.recommendations().stream()
                .filter(r -> r.name().equals("greedy")).findFirst().orElseThrow().estimatedMonthlySavings());
    }
}
