package com.jalvezo.studio.core.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The diagnostics that the dialog runs, on this machine with the stand-ins on PATH. */
class EnvironmentDiagnosticsTest {

    @Test
    void runsEveryCheckerOfTheFullProfile() {
        EnvironmentDiagnosticsManager manager = new EnvironmentDiagnosticsManager(EnvironmentDiagnosticsManager.DiagnosticProfile.FULL);
        Map<String, CheckResult> results = manager.runAll();
        results.forEach((k, v) -> System.out.println("DEBUG " + k + " -> " + v));
        assertEquals(List.of("Network", "System", "Docker", "Kubectl", "Helm", "K3d", "Minikube", "Kind", "MicroK8s"), manager.toolOrder());
    }
}
