/*
 * Feeds AiRemediationEngine.diagnosePodFailure a namespace, pod name, status, log text and event
 * text, then checks the issue type, the first suggested command and the auto-remediation flag it
 * returns. Healthy pods are expected to get null.
 */
package com.jalvezo.core.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AiRemediationEngineTest {

    private final AiRemediationEngine engine = new AiRemediationEngine();

    @Test
    void failingPodsGetThePlanForTheirFailure() {
        // The first suggested command reads the previous container's logs. The root cause is
        // expected to quote the BackOff event text.
        RemediationPlan crash = engine.diagnosePodFailure("shop", "web-1", "CrashLoopBackOff", "panic: no config",
                "5s  Warning  BackOff  pod/web-1  Back-off restarting failed container web");
        assertEquals("CrashLoopBackOff", crash.issueType());
        assertEquals("kubectl logs web-1 -n shop --previous --tail=100", crash.suggestedCommands().get(0));
        assertTrue(crash.rootCauseAnalysis().contains("Back-off restarting failed container"));
        assertFalse(crash.canAutoRemediate());

        // The status says CrashLoopBackOff, but the OOMKilled reason in the events text is
        // expected to decide the issue type.
        assertEquals("OOMKilled", engine.diagnosePodFailure("shop", "web-1", "CrashLoopBackOff", "",
                "Last State: Terminated  Reason: OOMKilled").issueType());
        assertEquals("ImagePullBackOff", engine.diagnosePodFailure("shop", "web-1", "ErrImagePull", "", "").issueType());
        // The status is Pending, yet a missing configmap in the events is expected to be classed
        // as a config error; a plain scheduling failure stays Pending.
        assertEquals("CreateContainerConfigError", engine.diagnosePodFailure("shop", "web-1", "Pending", "",
                "Error: configmap \"web-config\" not found").issueType());
        assertEquals("Pending", engine.diagnosePodFailure("shop", "web-1", "Pending", "",
                "Warning  FailedScheduling  0/1 nodes are available: 1 Insufficient cpu.").issueType());

        // Of the cases here, only status Error is expected to allow auto-remediation, and deleting
        // the pod comes first as the fix.
        RemediationPlan failed = engine.diagnosePodFailure("shop", "job-1", "Error", "exit 1", "");
        assertTrue(failed.canAutoRemediate());
        assertEquals("kubectl delete pod job-1 -n shop", failed.suggestedCommands().get(0));
    }

    @Test
    void healthyPodsGetNoPlan() {
        // Running and Completed pods are both expected to give null, not an empty plan.
        assertNull(engine.diagnosePodFailure("shop", "web-1", "Running", "listening on :8080", "Normal  Started  pod/web-1"));
        assertNull(engine.diagnosePodFailure("shop", "job-1", "Completed", "", ""));
    }
}
