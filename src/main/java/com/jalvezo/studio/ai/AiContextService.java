/*
 * Captures what the operator is currently looking at, for use as prompt context. capture reads the
 * current route, maps it to a workspace and takes one of three paths: Kubernetes statistics
 * through KubectlService, container runtime inventory through ContainerRuntimeService, or a
 * synchronous platform summary built only from the suppliers. The asynchronous paths replace each
 * failed lookup with a placeholder, so a partial outage still yields a snapshot rather than a
 * failed future.
 */
package com.jalvezo.studio.ai;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.containers.DockerContainerRow;
import com.jalvezo.studio.docker.modules.hub.RegistryStatusRow;
import com.jalvezo.studio.modules.ui.dashboard.model.NodeHealth;
import com.jalvezo.studio.modules.ui.dashboard.model.PodHealth;
import com.jalvezo.studio.modules.ui.dashboard.model.WorkloadCounts;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.layout.ShellNavigation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class AiContextService
{

    private final KubectlService kubectl;
    private final ContainerRuntimeService containerRuntime;
    /**
     * Suppliers are queried on every capture rather than stored as values, so the service follows
     * later changes to route, context, namespace and cluster selection.
     */
    private final Supplier<String> routeSupplier;
    private final Supplier<String> contextSupplier;
    private final Supplier<String> namespaceSupplier;
    private final Supplier<String> clusterSupplier;

    public AiContextService(KubectlService kubectl,
                            ContainerRuntimeService containerRuntime,
                            Supplier<String> routeSupplier,
                            Supplier<String> contextSupplier,
                            Supplier<String> namespaceSupplier,
                            Supplier<String> clusterSupplier)
    {
        this.kubectl = kubectl;
        this.containerRuntime = containerRuntime;
        this.routeSupplier = routeSupplier;
        this.contextSupplier = contextSupplier;
        this.namespaceSupplier = namespaceSupplier;
        this.clusterSupplier = clusterSupplier;
    }

    public CompletableFuture<AiContextSnapshot> capture()
    {
        String route = routeSupplier.get();
        ShellNavigation.Workspace workspace = ShellNavigation.workspaceOf(route);
        // Platform is computed on the calling thread and wrapped in an already-completed future,
        // so all three branches return the same type.
        return switch (workspace)
        {
            case KUBERNETES -> captureKubernetes(route);
            case CONTAINERS -> captureContainers(route);
            case PLATFORM -> CompletableFuture.completedFuture(capturePlatform(route));
        };
    }

    private CompletableFuture<AiContextSnapshot> captureKubernetes(String route)
    {
        String context = contextSupplier.get();
        String namespace = namespaceSupplier.get();
        // A blank namespace is shown as "ALL", while the kubectl calls below still receive the raw
        // value.
        String displayNamespace = displayNamespace(namespace);
        // Blank cluster text becomes null so the lookup below runs instead of using an empty name.
        String cluster = emptyToNull(clusterSupplier.get());
        // Without a selected context no kubectl call is made; the snapshot carries one explanatory
        // detail line and a null context.
        if (context == null || context.isBlank())
        {
            return CompletableFuture.completedFuture(new AiContextSnapshot(
                    "Kubernetes",
                    route,
                    ShellNavigation.titleOf(route),
                    null,
                    displayNamespace,
                    cluster,
                    List.of("No Kubernetes context is currently selected."),
                    List.of()
            ));
        }

        // Each lookup has its own fallback ("--", zero counts or "0"), so allOf below completes
        // normally even when some calls fail.
        CompletableFuture<String> versionFuture = kubectl.version(context).exceptionally(ignored -> "--");
        // A cluster name already known from the supplier is used directly; only a missing one
        // triggers a kubectl lookup.
        CompletableFuture<String> clusterFuture = (cluster == null || cluster.isBlank())
                ? kubectl.currentCluster(context).exceptionally(ignored -> "--")
                : CompletableFuture.completedFuture(cluster);
        CompletableFuture<String> serverFuture = kubectl.currentServer(context).exceptionally(ignored -> "--");
        CompletableFuture<NodeHealth> nodeFuture = kubectl.nodeHealth(context).exceptionally(ignored -> new NodeHealth(0, 0));
        CompletableFuture<PodHealth> podFuture = kubectl.podHealth(context, namespace)
                .exceptionally(ignored -> new PodHealth(0, 0, 0, 0));
        CompletableFuture<WorkloadCounts> workloadFuture = kubectl.workloadCounts(context, namespace)
                .exceptionally(ignored -> new WorkloadCounts(0, 0, 0, 0));
        CompletableFuture<String> serviceCountFuture = kubectl.countServices(context, namespace).exceptionally(ignored -> "0");

        // By the time thenApply runs every future has completed, so the join calls return without
        // blocking.
        return CompletableFuture.allOf(versionFuture, clusterFuture, serverFuture, nodeFuture, podFuture, workloadFuture, serviceCountFuture)
                .thenApply(ignored ->
                {
                    NodeHealth nodes = nodeFuture.join();
                    PodHealth pods = podFuture.join();
                    WorkloadCounts workloads = workloadFuture.join();
                    List<String> details = new ArrayList<>();
                    // safe maps blank results to "--", matching the failure fallback, so failed
                    // and empty lookups read the same in the prompt.
                    details.add("Kubernetes version: " + safe(versionFuture.join()));
                    details.add("API server: " + safe(serverFuture.join()));
                    // Example: 2 of 3 nodes ready renders "Node readiness: 2/3 ready"; a failed
                    // lookup renders "0/0 ready".
                    details.add("Node readiness: " + nodes.ready() + "/" + nodes.total() + " ready");
                    details.add("Pods: "
                            + pods.running() + " running, "
                            + pods.pending() + " pending, "
                            + pods.crashLoop() + " crash loop, "
                            + pods.failed() + " failed");
                    details.add("Workloads: "
                            + workloads.deployments() + " deployments, "
                            + workloads.statefulSets() + " statefulsets, "
                            + workloads.daemonSets() + " daemonsets, "
                            + workloads.jobs() + " jobs");
                    details.add("Services: " + safe(serviceCountFuture.join()));
                    // recentAudit is left empty here, as on the other two paths, so toPromptBlock
                    // leaves out the audit section.
                    return new AiContextSnapshot(
                            "Kubernetes",
                            route,
                            ShellNavigation.titleOf(route),
                            context,
                            displayNamespace,
                            safe(clusterFuture.join()),
                            details,
                            List.of()
                    );
                });
    }

    /**
     * Same pattern as the Kubernetes path: six runtime lookups in parallel, each falling back to
     * "--", an empty list or null.
     */
    private CompletableFuture<AiContextSnapshot> captureContainers(String route)
    {
        CompletableFuture<String> versionFuture = containerRuntime.system().version().exceptionally(ignored -> "--");
        CompletableFuture<List<DockerContainerRow>> containersFuture = containerRuntime.containers().list()
                .exceptionally(ignored -> List.of());
        // Only the sizes of images, volumes and networks are used, so their element type stays a
        // wildcard.
        CompletableFuture<? extends List<?>> imagesFuture = containerRuntime.images().list()
                .exceptionally(ignored -> List.of());
        CompletableFuture<? extends List<?>> volumesFuture = containerRuntime.volumes().list()
                .exceptionally(ignored -> List.of());
        CompletableFuture<? extends List<?>> networksFuture = containerRuntime.networks().list()
                .exceptionally(ignored -> List.of());
        CompletableFuture<RegistryStatusRow> registryFuture = containerRuntime.registry().status()
                .exceptionally(ignored -> null);
        return CompletableFuture.allOf(versionFuture, containersFuture, imagesFuture, volumesFuture, networksFuture, registryFuture)
                .thenApply(ignored ->
                {
                    // Counts containers whose state is "running" in any case; a null state becomes
                    // "--" and is not counted. Example: states running, exited, Running give 2/3.
                    int runningContainers = (int) containersFuture.join().stream()
                            .filter(row -> "running".equalsIgnoreCase(safe(row.state())))
                            .count();
                    List<String> details = new ArrayList<>();
                    details.add("Runtime: " + containerRuntime.displayName());
                    // Only the first line of the version output is kept; blank output shows "--".
                    details.add("Engine version: " + firstLine(versionFuture.join()));
                    details.add("Containers: " + runningContainers + "/" + containersFuture.join().size() + " running");
                    details.add("Images: " + imagesFuture.join().size());
                    details.add("Volumes: " + volumesFuture.join().size());
                    details.add("Networks: " + networksFuture.join().size());
                    // A failed registry lookup falls back to null, and then the registry line is
                    // left out.
                    if (registryFuture.join() != null)
                    {
                        details.add("Registry access: "
                                + safe(registryFuture.join().status())
                                + " as "
                                + safe(registryFuture.join().username()));
                    }
                    // The runtime id fills the context slot, "N/A" the namespace slot and the
                    // runtime display name the cluster slot.
                    return new AiContextSnapshot(
                            "Containers",
                            route,
                            ShellNavigation.titleOf(route),
                            containerRuntime.id(),
                            "N/A",
                            containerRuntime.displayName(),
                            details,
                            List.of()
                    );
                });
    }

    /**
     * Runs synchronously with no external calls; it only reports the current selections and the
     * route title.
     */
    private AiContextSnapshot capturePlatform(String route)
    {
        List<String> details = new ArrayList<>();
        details.add("Current Kubernetes context: " + safe(contextSupplier.get()));
        details.add("Current namespace: " + displayNamespace(namespaceSupplier.get()));
        details.add("Current cluster: " + safe(clusterSupplier.get()));
        details.add("Platform route: " + ShellNavigation.titleOf(route));
        // The suppliers are read again here, so the detail lines and the header fields come from
        // separate reads.
        return new AiContextSnapshot(
                "Platform",
                route,
                ShellNavigation.titleOf(route),
                contextSupplier.get(),
                displayNamespace(namespaceSupplier.get()),
                clusterSupplier.get(),
                details,
                List.of()
        );
    }

    private String displayNamespace(String namespace)
    {
        return namespace == null || namespace.isBlank() ? "ALL" : namespace;
    }

    /**
     * Example: "v1.2\nbuild x" gives "v1.2"; null or blank gives "--".
     */
    private String firstLine(String value)
    {
        if (value == null || value.isBlank())
        {
            return "--";
        }
        return value.lines().findFirst().orElse(value).trim();
    }

    /**
     * Maps null or blank to "--" and trims anything else.
     */
    private String safe(String value)
    {
        return value == null || value.isBlank() ? "--" : value.trim();
    }

    /**
     * Keeps non-blank values unchanged, untrimmed, and maps null or blank to null.
     */
    private String emptyToNull(String value)
    {
        return value == null || value.isBlank() ? null : value;
    }
}
