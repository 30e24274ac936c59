package com.jalvezo.studio.core.check;

import static com.jalvezo.studio.core.setup.AccountFxSupport.find;
import static com.jalvezo.studio.core.setup.AccountFxSupport.onFx;
import static com.jalvezo.studio.core.setup.AccountFxSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.core.setup.AccountFxSupport;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** The diagnostics dialog as the shell opens it, on this machine with the stand-ins on PATH. */
class EnvironmentDiagnosticsTest {

    @Test
    void theDialogRunsEveryCheckerAndShowsTheirResults() throws Exception {
        AccountFxSupport.startFx();
        onFx(() -> {
            new DiagnosticsDialog().show(null, null);
            return null;
        });
        Window dialog = window("JalveZo Studio Diagnostics");
        find(dialog, Label.class, l -> l.getText().startsWith("Checks: 9 / 9"));
        for (String version : List.of("k3d version v", "kind v0.", "MicroK8s v1.", "Compatible host: Linux")) {
            find(dialog, Label.class, l -> l.getText().contains(version));
        }
        onFx(() -> {
            dialog.hide();
            return null;
        });
    }

    @Test
    void kubectlReportsItsVersionAndFixesFollowTheToolsSafety() throws Exception {
        EnvironmentDiagnosticsManager manager = new EnvironmentDiagnosticsManager(EnvironmentDiagnosticsManager.DiagnosticProfile.FULL);
        assertEquals(List.of("Network", "System", "Docker", "Kubectl", "Helm", "K3d", "Minikube", "Kind", "MicroK8s"),
                manager.toolOrder());
        CheckResult kubectl = manager.runSingle("Kubectl").get(30, TimeUnit.SECONDS);
        assertTrue(kubectl.success() && kubectl.message().matches("v\\d+\\.\\d+.*"), kubectl.message());
        assertTrue(manager.getFixAction("K3d").isAutoFixAllowed());
        assertFalse(manager.getFixAction("MicroK8s").isAutoFixAllowed());
        assertNull(manager.getFixAction("System"));
    }
}
