package com.jalvezo.studio.ai;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.CONTEXT;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.applyInto;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.kubectl;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.jalvezo.studio.ai.ClusterDoctorAuditService.AuditReport;
import com.jalvezo.studio.ai.ClusterDoctorAuditService.Finding;

class ClusterDoctorAuditServiceTest {

    @AfterAll
    static void deleteNamespace() throws Exception {
        kubectl(null, "delete", "namespace", "wl-doctor", "--ignore-not-found");
    }

    @Test
    void auditFlagsContainersWithoutResourcesAndScoresThem() throws Exception {
        applyInto("wl-doctor", """
                apiVersion: v1
                kind: Pod
                metadata: {name: bare}
                spec: {containers: [{name: app, image: busybox}]}
                ---
                apiVersion: v1
                kind: Pod
                metadata: {name: sized}
                spec:
                  containers:
                  - name: app
                    image: busybox
                    resources: {requests: {cpu: 100m, memory: 128Mi}}
                """);
        AuditReport report = new ClusterDoctorAuditService().runAudit(CONTEXT, "wl-doctor").join();

        List<String> flagged = report.findings().stream().map(Finding::resource).toList();
        assertEquals(List.of("pod/wl-doctor/bare (app)"), flagged);
        assertEquals(98, report.score());
        assertEquals("A", report.grade());
    }
}
