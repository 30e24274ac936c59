/*
 * Adapts K3dService to the KubeProvider contract for k3d clusters, supplying the setup pane, a
 * command preview and a create flow. createAndRegister chains cluster creation, an optional
 * registry, a readiness check on the runtime context, a context rename and optional helm add-ons,
 * turning each non-zero exit code into a failed future. The config's displayName and kubeContext
 * are written only after every step succeeds.
 */
package com.jalvezo.studio.modules.setup.spi;

import com.jalvezo.studio.modules.setup.model.K3dConfig;
import com.jalvezo.studio.modules.setup.model.KubeServerConfig;
import com.jalvezo.studio.modules.setup.pane.K3dSetupPane;
import com.jalvezo.studio.modules.setup.service.K3dService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.scene.Node;

public class K3dProvider implements KubeProvider<K3dConfig> {
    private final K3dService svc;

    public K3dProvider(Consumer<String> out) {
        this.svc = new K3dService(out);
    }

    @Override
    public KubeServerConfig.Provider type() {
        return KubeServerConfig.Provider.K3D;
    }

    @Override
    public String displayName() {
        return "K3d (Docker)";
    }

    @Override
    public Node buildSetupPane(K3dConfig cfg) {
        return new K3dSetupPane(cfg);
    }

    @Override
    public List<String> buildPreview(K3dConfig c) {
        // The first line is the create command joined with spaces; add-on lines start with # and
        // only show what will be installed.
        var list = new ArrayList<String>();
        list.add(String.join(" ", svc.buildCreateCmd(c)));
        if (c.createRegistry) {
            list.add("k3d registry create " + c.registryName + " --port " + c.registryPort);
        }
        if (c.installIngress) {
            list.add("# helm install ingress-nginx");
        }
        if (c.installDashboard) {
            list.add("# helm install kubernetes-dashboard");
        }
        return list;
    }

    @Override
    public CompletableFuture<Void> createAndRegister(K3dConfig cfg) {
        // Both names are fixed up front; cfg is not modified until the final stage, so contextOf
        // returns this same kubeContext when postInstall calls it later.
        String runtimeContext = svc.runtimeContextOf(cfg.name);
        String kubeContext = contextOf(cfg);

        // A failed stage skips all later ones, so a registry failure means no rename and no
        // add-ons. The rename must precede postInstall because the add-ons target the renamed
        // context.
        return svc.createCluster(cfg)
                .thenCompose(exitCode -> requireExitCode(exitCode,
                        "Unable to create k3d cluster. Check that k3d and Docker are installed and available on PATH."))
                .thenCompose(ignored -> cfg.createRegistry
                        ? svc.createRegistry(cfg)
                        .thenCompose(exitCode -> requireExitCode(exitCode,
                                "Unable to create k3d registry."))
                        : CompletableFuture.completedFuture(null))
                .thenCompose(ignored -> svc.waitReady(runtimeContext))
                .thenCompose(ready -> Boolean.TRUE.equals(ready)
                        ? CompletableFuture.completedFuture(null)
                        : CompletableFuture.failedFuture(new IllegalStateException(
                        "k3d cluster was created but did not become ready.")))
                .thenCompose(ignored -> svc.renameContext(runtimeContext, kubeContext))
                .thenCompose(exitCode -> requireExitCode(exitCode,
                        "Unable to rename the generated kube context for the k3d cluster."))
                .thenCompose(ignored -> postInstall(cfg))
                .thenCompose(exitCode -> requireExitCode(exitCode,
                        "Unable to install the requested add-ons into the k3d cluster."))
                .thenAccept(ignored -> {
                    cfg.displayName = cfg.name;
                    cfg.kubeContext = kubeContext;
                });
    }

    /**
     * Unlike the other steps, a failed ingress install does not stop the dashboard install; the
     * first non-zero code is kept, so ingress 1 and dashboard 0 give 1, and ingress 0 and
     * dashboard 2 give 2.
     */
    private CompletableFuture<Integer> postInstall(K3dConfig cfg) {
        CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
        if (cfg.installIngress) {
            chain = chain.thenCompose(ignored -> svc.installIngress(contextOf(cfg)));
        }
        if (cfg.installDashboard) {
            chain = chain.thenCompose(prev -> svc.installDashboard(contextOf(cfg))
                    .thenApply(code -> prev != 0 ? prev : code));
        }
        return chain;
    }

    @Override
    public String contextOf(K3dConfig cfg) {
        // A null or blank kubeContext falls back to the name KubeServerConfig.contextNameFor
        // derives from cfg.name.
        return (cfg.kubeContext == null || cfg.kubeContext.isBlank())
                ? com.jalvezo.studio.modules.setup.model.KubeServerConfig.contextNameFor(cfg.name)
                : cfg.kubeContext;
    }

    /**
     * Maps 0 to a completed future and anything else to an IllegalStateException, e.g. "Unable to
     * create k3d registry. Exit code: 1".
     */
    private CompletableFuture<Void> requireExitCode(int exitCode, String message) {
        return exitCode == 0
                ? CompletableFuture.completedFuture(null)
                : CompletableFuture.failedFuture(new IllegalStateException(message + " Exit code: " + exitCode));
    }
}
