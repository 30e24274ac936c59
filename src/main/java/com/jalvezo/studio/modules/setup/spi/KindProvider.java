/*
 * Adapts KindService to KubeProvider for kind clusters. createAndRegister creates the cluster,
 * checks readiness on the runtime context the service derives from cfg.name, renames it to the
 * configured context and then installs ingress and dashboard against the new name, each as a
 * fail-fast stage. Only on full success does the config receive its display name and context.
 */
package com.jalvezo.studio.modules.setup.spi;

import com.jalvezo.studio.modules.setup.model.KindConfig;
import com.jalvezo.studio.modules.setup.model.KubeServerConfig;
import com.jalvezo.studio.modules.setup.pane.KindSetupPane;
import com.jalvezo.studio.modules.setup.service.KindService;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.scene.Node;

public final class KindProvider implements KubeProvider<KindConfig> {
    private final KindService svc;

    public KindProvider(Consumer<String> out) {
        this.svc = new KindService(out);
    }

    @Override
    public KubeServerConfig.Provider type() {
        return KubeServerConfig.Provider.KIND;
    }

    @Override
    public String displayName() {
        return "kind";
    }

    @Override
    public Node buildSetupPane(KindConfig cfg) {
        return new KindSetupPane(cfg);
    }

    @Override
    public List<String> buildPreview(KindConfig c) {
        return svc.buildCreatePreview(c);
    }

    @Override
    public CompletableFuture<Void> createAndRegister(KindConfig cfg) {
        // Computed before any stage runs; waitReady uses the runtime name because the rename
        // happens only afterwards.
        String runtimeContext = svc.runtimeContextOf(cfg.name);
        String kubeContext = contextOf(cfg);

        // Any non-zero exit code or false readiness fails the future at that stage and skips the
        // rest, so a failed ingress install also prevents the dashboard install and leaves cfg
        // unchanged.
        return svc.createCluster(cfg)
                .thenCompose(exitCode -> requireExitCode(exitCode,
                        "Unable to create kind cluster. Check that kind and Docker are installed and available on PATH."))
                .thenCompose(ignored -> svc.waitReady(runtimeContext))
                .thenCompose(ready -> Boolean.TRUE.equals(ready)
                        ? CompletableFuture.completedFuture(null)
                        : CompletableFuture.failedFuture(new IllegalStateException(
                        "kind cluster was created but did not become ready.")))
                .thenCompose(ignored -> svc.renameContext(runtimeContext, kubeContext))
                .thenCompose(exitCode -> requireExitCode(exitCode,
                        "Unable to rename the generated kube context for the kind cluster."))
                .thenCompose(ignored -> cfg.installIngress
                        ? svc.installIngress(kubeContext)
                        .thenCompose(exitCode -> requireExitCode(exitCode,
                                "Unable to install the kind ingress controller."))
                        : CompletableFuture.completedFuture(null))
                .thenCompose(ignored -> cfg.installDashboard
                        ? svc.installDashboard(kubeContext)
                        .thenCompose(exitCode -> requireExitCode(exitCode,
                                "Unable to install the kubernetes dashboard into the kind cluster."))
                        : CompletableFuture.completedFuture(null))
                .thenAccept(ignored -> {
                    cfg.displayName = cfg.name;
                    cfg.kubeContext = kubeContext;
                });
    }

    @Override
    public String contextOf(KindConfig cfg) {
        // A blank or null kubeContext is replaced by contextNameFor(cfg.name).
        return (cfg.kubeContext == null || cfg.kubeContext.isBlank())
                ? com.jalvezo.studio.modules.setup.model.KubeServerConfig.contextNameFor(cfg.name)
                : cfg.kubeContext;
    }

    /**
     * Non-zero codes become an IllegalStateException whose message ends with " Exit code: " and
     * the code.
     */
    private CompletableFuture<Void> requireExitCode(int exitCode, String message) {
        return exitCode == 0
                ? CompletableFuture.completedFuture(null)
                : CompletableFuture.failedFuture(new IllegalStateException(message + " Exit code: " + exitCode));
    }
}
