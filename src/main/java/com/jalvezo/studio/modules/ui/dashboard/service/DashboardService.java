/*
 * Builds one dashboard snapshot for a context and namespace. It first asks kubectl whether the
 * cluster is reachable, and only then starts the detail queries. An unreachable cluster
 * short-circuits to a placeholder snapshot. A reachable one waits for every query and packs the
 * results into a single record. The returned future fails if the connection check or any required
 * query fails.
 */
package com.jalvezo.studio.modules.ui.dashboard.service;

import com.jalvezo.studio.modules.ui.dashboard.model.DashboardSnapshot;
import com.jalvezo.studio.modules.ui.dashboard.model.NodeHealth;
import com.jalvezo.studio.modules.ui.dashboard.model.PodHealth;
import com.jalvezo.studio.modules.ui.dashboard.model.ResourceUsageSnapshot;
import com.jalvezo.studio.modules.ui.dashboard.model.WorkloadCounts;
import com.jalvezo.studio.service.KubectlService;

import java.util.concurrent.CompletableFuture;

public class DashboardService {

    private final KubectlService kubectl;

    public DashboardService(KubectlService kubectl) {
        this.kubectl = kubectl;
    }

    public CompletableFuture<DashboardSnapshot> load(String activeContext, String activeNamespace) {
        return kubectl.connectionState(activeContext).thenCompose(state -> {
            if (!state.reachable()) {
                // The placeholder keeps the state and message from the check. It fills version,
                // cluster and server with "--", the counts with zero, the service count with the
                // string "0" and resource usage with EMPTY, and makes no further kubectl calls.
                return CompletableFuture.completedFuture(new DashboardSnapshot(
                        false,
                        state.state(),
                        state.message(),
                        "--",
                        0,
                        0,
                        new PodHealth(0, 0, 0, 0),
                        new WorkloadCounts(0, 0, 0, 0),
                        "0",
                        activeContext,
                        activeNamespace,
                        "--",
                        "--",
                        ResourceUsageSnapshot.EMPTY));
            }

            // All queries are requested before waiting on any of them, so none is chained behind
            // another.
            CompletableFuture<String> version = kubectl.version(activeContext);
            CompletableFuture<NodeHealth> nodes = kubectl.nodeHealth(activeContext);
            CompletableFuture<PodHealth> pods = kubectl.podHealth(activeContext, activeNamespace);
            CompletableFuture<WorkloadCounts> workloads = kubectl.workloadCounts(activeContext, activeNamespace);
            CompletableFuture<String> cluster = kubectl.currentCluster(activeContext);
            CompletableFuture<String> server = kubectl.currentServer(activeContext);
            CompletableFuture<String> services = kubectl.countServices(activeContext, activeNamespace);
            // Resource usage is optional (e.g. metrics server missing); failures yield null
            CompletableFuture<ResourceUsageSnapshot> resourceUsage =
                    kubectl.resourceUsage(activeContext, activeNamespace).exceptionally(ignored -> null);

            // allOf completes only when every future is done, so the join calls inside thenApply
            // do not block. The node result is read twice, once for ready and once for total.
            return CompletableFuture.allOf(version, nodes, pods, workloads, cluster, server, services, resourceUsage)
                    .thenApply(ignored -> new DashboardSnapshot(
                            true,
                            state.state(),
                            state.message(),
                            version.join(),
                            nodes.join().ready(),
                            nodes.join().total(),
                            pods.join(),
                            workloads.join(),
                            services.join(),
                            activeContext,
                            activeNamespace,
                            cluster.join(),
                            server.join(),
                            resourceUsage.join()));
        });
    }
}
