/*
 * Adapts MicroK8sService to KubeProvider: the preview shows the bootstrap commands, while
 * createAndRegister runs prepareCluster, checks readiness on the fixed microk8s context, renames
 * it and records the result on the config. Add-ons are enabled inside prepareCluster, before the
 * readiness check.
 */
package com.jalvezo.studio.modules.setup.spi;

import com.jalvezo.studio.modules.setup.model.KubeServerConfig;
import com.jalvezo.studio.modules.setup.model.MicroK8sConfig;
import com.jalvezo.studio.modules.setup.pane.MicroK8sSetupPane;
import com.jalvezo.studio.modules.setup.service.MicroK8sService;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.scene.Node;

public final class MicroK8sProvider implements KubeProvider<MicroK8sConfig> {
    private final MicroK8sService svc;

    public MicroK8sProvider(Consumer<String> out) {
        this.svc = new MicroK8sService(out);
    }

    @Override
    public KubeServerConfig.Provider type() {
        return KubeServerConfig.Provider.MICROK8S;
    }

    @Override
    public String displayName() {
        return "MicroK8s";
    }

    @Override
    public Node buildSetupPane(MicroK8sConfig cfg) {
        return new MicroK8sSetupPane(cfg);
    }

    @Override
    public List<String> buildPreview(MicroK8sConfig c) {
        return svc.buildBootstrapCmd(c);
    }

    @Override
    public CompletableFuture<Void> createAndRegister(MicroK8sConfig cfg) {
        // Readiness and rename start from the fixed context name microk8s. When kubeContext is
        // blank, contextOf also yields microk8s, so renameContext sees equal names and returns 0
        // without running kubectl.
        return svc.prepareCluster(cfg)
                .thenCompose(exitCode -> requireExitCode(exitCode,
                        "Unable to prepare MicroK8s. Check that MicroK8s is installed and available on PATH."))
                .thenCompose(ignored -> svc.waitReady("microk8s"))
                .thenCompose(ready -> Boolean.TRUE.equals(ready)
                        ? CompletableFuture.completedFuture(null)
                        : CompletableFuture.failedFuture(new IllegalStateException(
                        "MicroK8s was prepared but the cluster did not become ready.")))
                .thenCompose(ignored -> svc.renameContext("microk8s", contextOf(cfg)))
                .thenCompose(exitCode -> requireExitCode(exitCode,
                        "Unable to rename the generated kube context for MicroK8s."))
                .thenAccept(ignored -> {
                    // The display name comes from clusterName, while contextOf still reads the
                    // unchanged kubeContext when the next line runs.
                    cfg.displayName = cfg.clusterName;
                    cfg.kubeContext = contextOf(cfg);
                });
    }

    @Override
    public String contextOf(MicroK8sConfig cfg) {
        return (cfg.kubeContext == null || cfg.kubeContext.isBlank()) ? "microk8s" : cfg.kubeContext;
    }

    /**
     * Converts a non-zero exit code into a failed future carrying the message and code.
     */
    private CompletableFuture<Void> requireExitCode(int exitCode, String message) {
        return exitCode == 0
                ? CompletableFuture.completedFuture(null)
                : CompletableFuture.failedFuture(new IllegalStateException(message + " Exit code: " + exitCode));
    }
}
