/*
 * Adapts MinikubeService to KubeProvider for a minikube profile. createAndRegister starts the
 * profile, checks readiness using the profile name as context, enables the requested add-ons, then
 * renames the context and records display name and context on the config, stopping at the first
 * failure.
 */
package com.jalvezo.studio.modules.setup.spi;

import com.jalvezo.studio.modules.setup.model.KubeServerConfig;
import com.jalvezo.studio.modules.setup.model.MinikubeConfig;
import com.jalvezo.studio.modules.setup.pane.MinikubeSetupPane;
import com.jalvezo.studio.modules.setup.service.MinikubeService;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.scene.Node;

public class MinikubeProvider implements KubeProvider<MinikubeConfig> {
    private final MinikubeService svc;

    public MinikubeProvider(Consumer<String> out) {
        this.svc = new MinikubeService(out);
    }

    @Override
    public KubeServerConfig.Provider type() {
        return KubeServerConfig.Provider.MINIKUBE;
    }

    @Override
    public String displayName() {
        return "Minikube";
    }

    @Override
    public Node buildSetupPane(MinikubeConfig cfg) {
        return new MinikubeSetupPane(cfg);
    }

    @Override
    public List<String> buildPreview(MinikubeConfig c) {
        // The preview is the exact command start(cfg) runs, since both come from buildStartCmd.
        return svc.buildStartCmd(c);
    }

    @Override
    public CompletableFuture<Void> createAndRegister(MinikubeConfig cfg) {
        String kubeContext = contextOf(cfg);
        // Until the rename near the end, kubectl is addressed with cfg.profileName as the context,
        // so readiness and add-ons run first; a failed add-on skips the rename and leaves the
        // context under the profile name.
        return svc.start(cfg)
                .thenCompose(exitCode -> requireExitCode(exitCode,
                        "Unable to start minikube. Check that minikube and Docker are installed and available on PATH."))
                .thenCompose(ignored -> svc.waitReady(cfg.profileName))
                .thenCompose(ready -> Boolean.TRUE.equals(ready)
                        ? CompletableFuture.completedFuture(null)
                        : CompletableFuture.failedFuture(new IllegalStateException(
                        "Minikube started but the cluster did not become ready.")))
                .thenCompose(ignored -> cfg.enableIngress
                        ? svc.enableIngress(cfg.profileName)
                        .thenCompose(exitCode -> requireExitCode(exitCode,
                                "Unable to enable the minikube ingress addon."))
                        : CompletableFuture.completedFuture(null))
                .thenCompose(ignored -> cfg.enableDashboard
                        ? svc.enableDashboard(cfg.profileName)
                        .thenCompose(exitCode -> requireExitCode(exitCode,
                                "Unable to enable the minikube dashboard addon."))
                        : CompletableFuture.completedFuture(null))
                .thenCompose(ignored -> svc.renameContext(cfg.profileName, kubeContext))
                .thenCompose(exitCode -> requireExitCode(exitCode,
                        "Unable to rename the generated kube context for minikube."))
                .thenAccept(ignored -> {
                    cfg.displayName = cfg.profileName;
                    cfg.kubeContext = kubeContext;
                });
    }

    @Override
    public String contextOf(MinikubeConfig cfg) {
        // A blank or null kubeContext falls back to contextNameFor(cfg.profileName); if that
        // equals the profile name, renameContext is a no-op returning 0.
        return (cfg.kubeContext == null || cfg.kubeContext.isBlank())
                ? com.jalvezo.studio.modules.setup.model.KubeServerConfig.contextNameFor(cfg.profileName)
                : cfg.kubeContext;
    }

    /**
     * Non-zero exit codes become IllegalStateException failures whose message ends with the code,
     * e.g. "Exit code: 1".
     */
    private CompletableFuture<Void> requireExitCode(int exitCode, String message) {
        return exitCode == 0
                ? CompletableFuture.completedFuture(null)
                : CompletableFuture.failedFuture(new IllegalStateException(message + " Exit code: " + exitCode));
    }
}
