/*
 * Assembles the cluster inventory by merging local clusters from LocalClusterService with
 * kubeconfig contexts from KubectlService. listClusters fetches clusters, context names and the
 * current context concurrently. buildInventory then pairs each local cluster with a matching
 * context and describes every leftover context as either an inferred minikube, kind or MicroK8s
 * row or a plain context-only row, and sorts the result. Context actions call kubectl directly.
 * Lifecycle actions go through ensureLocal, which fails for rows that are not locally managed. The
 * *Command methods only return text for display.
 */
package com.jalvezo.studio.modules.cluster.service;

import com.jalvezo.studio.modules.cluster.model.ManagedClusterRow;
import com.jalvezo.studio.modules.settings.model.LocalClusterRow;
import com.jalvezo.studio.modules.setup.service.LocalClusterService;
import com.jalvezo.studio.service.KubectlService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class ClusterInventoryService {

    private final LocalClusterService localClusterService;
    private final KubectlService kubectl;
    /**
     * Sink for failure messages. It is never null after construction.
     */
    private final Consumer<String> out;

    public ClusterInventoryService(LocalClusterService localClusterService,
                                   KubectlService kubectl,
                                   Consumer<String> out) {
        this.localClusterService = localClusterService;
        this.kubectl = kubectl;
        // A null sink is replaced with a no-op consumer, so the logging calls need no null check.
        this.out = out != null ? out : message -> {
        };
    }

    /**
     * Each lookup has its own fallback, so the combined future never fails because of them. A
     * failed cluster or context listing is logged and treated as empty. A failed current-context
     * lookup becomes "" without logging, which leaves no row marked active.
     */
    public CompletableFuture<List<ManagedClusterRow>> listClusters() {
        CompletableFuture<List<LocalClusterRow>> localClustersFuture = localClusterService.listClusters()
                .exceptionally(ex -> {
                    out.accept("Failed to list local clusters: " + ex.getMessage() + "\n");
                    return List.of();
                });
        CompletableFuture<List<String>> contextsFuture = kubectl.listContexts()
                .exceptionally(ex -> {
                    out.accept("Failed to list kube contexts: " + ex.getMessage() + "\n");
                    return List.of();
                });
        CompletableFuture<String> currentContextFuture = kubectl.currentContext()
                .exceptionally(ex -> "");

        // The join calls cannot block or throw here: allOf has already completed, and each source
        // future recovers through exceptionally. The current context is trimmed so it compares
        // equal to the trimmed context names.
        return CompletableFuture.allOf(localClustersFuture, contextsFuture, currentContextFuture)
                .thenCompose(v -> buildInventory(localClustersFuture.join(), contextsFuture.join(), normalize(currentContextFuture.join())));
    }

    /**
     * Returns an already-failed future with an IllegalStateException when the row has no usable
     * context, instead of calling kubectl with "-".
     */
    public CompletableFuture<Integer> activateContext(ManagedClusterRow row) {
        if (!row.hasContext()) {
            return failedFuture("No kube context is available for this cluster.");
        }
        return kubectl.useContext(row.contextProperty().get());
    }

    /**
     * Uses the same guard as activateContext, then passes the context property value unchanged to
     * kubectl.
     */
    public CompletableFuture<Integer> removeContext(ManagedClusterRow row) {
        if (!row.hasContext()) {
            return failedFuture("No kube context is available for this row.");
        }
        return kubectl.deleteContext(row.contextProperty().get());
    }

    /**
     * ensureLocal either supplies the wrapped LocalClusterRow or fails, so non-local rows never
     * reach localClusterService. stop, delete, restart and scale follow the same pattern.
     */
    public CompletableFuture<Integer> start(ManagedClusterRow row) {
        return ensureLocal(row)
                .thenCompose(localClusterService::start);
    }

    public CompletableFuture<Integer> stop(ManagedClusterRow row) {
        return ensureLocal(row)
                .thenCompose(localClusterService::stop);
    }

    public CompletableFuture<Integer> delete(ManagedClusterRow row) {
        return ensureLocal(row)
                .thenCompose(localClusterService::delete);
    }

    public CompletableFuture<Integer> restart(ManagedClusterRow row) {
        return ensureLocal(row)
                .thenCompose(localClusterService::restart);
    }

    public CompletableFuture<Integer> scale(ManagedClusterRow row, int requestedNodes) {
        return ensureLocal(row)
                .thenCompose(target -> localClusterService.scale(target, requestedNodes));
    }

    /**
     * Only builds text from the current context property. Nothing is executed.
     */
    public String useContextCommand(ManagedClusterRow row) {
        return "kubectl config use-context " + row.contextProperty().get();
    }

    public String removeContextCommand(ManagedClusterRow row) {
        return "kubectl config delete-context " + row.contextProperty().get();
    }

    /**
     * Returns an empty string for rows that are not locally managed. The other lifecycle command
     * builders below do the same.
     */
    public String startCommand(ManagedClusterRow row) {
        return row.isLocalManaged() ? localClusterService.startCommand(row.localCluster()) : "";
    }

    public String stopCommand(ManagedClusterRow row) {
        return row.isLocalManaged() ? localClusterService.stopCommand(row.localCluster()) : "";
    }

    public String deleteCommand(ManagedClusterRow row) {
        return row.isLocalManaged() ? localClusterService.deleteCommand(row.localCluster()) : "";
    }

    public String restartCommand(ManagedClusterRow row) {
        return row.isLocalManaged() ? localClusterService.restartCommand(row.localCluster()) : "";
    }

    public String scaleCommand(ManagedClusterRow row, int requestedNodes) {
        return row.isLocalManaged() ? localClusterService.scaleCommand(row.localCluster(), requestedNodes) : "";
    }

    /**
     * Writes a fixed list of "Label: value" lines, a blank line, and then a section that depends
     * on whether the row is locally managed.
     */
    public String buildOverview(ManagedClusterRow row) {
        StringBuilder info = new StringBuilder();
        info.append("Source: ").append(row.sourceProperty().get()).append('\n');
        info.append("Type: ").append(row.typeProperty().get()).append('\n');
        info.append("Provider: ").append(row.providerProperty().get()).append('\n');
        info.append("Name: ").append(row.nameProperty().get()).append('\n');
        info.append("Status: ").append(row.statusProperty().get()).append('\n');
        info.append("Connection: ").append(row.connectionProperty().get()).append('\n');
        info.append("Context: ").append(row.contextProperty().get()).append('\n');
        info.append("Endpoint: ").append(row.endpointProperty().get()).append('\n');
        info.append("Version: ").append(row.versionProperty().get()).append('\n');
        info.append("Driver: ").append(row.driverProperty().get()).append('\n');
        info.append("Nodes: ").append(row.nodesProperty().get()).append('\n');
        info.append('\n');

        // Local rows add the service's own overview. Their connection line prefers "active", then
        // "available", and otherwise reports not connected.
        if (row.isLocalManaged()) {
            info.append(localClusterService.buildOverview(row.localCluster())).append('\n');
            info.append("Connection operations:\n");
            info.append("- ").append(row.isActiveContext()
                    ? "Context is active"
                    : row.isContextAvailable() ? "Use context available" : "Context is not connected").append('\n');
        } else {
            info.append("Available actions:\n");
            info.append("- ").append(row.isActiveContext() ? "Context is active" : "Use context").append('\n');
            info.append("- Remove kube context\n");
        }
        return info.toString();
    }

    /**
     * Context names are trimmed, blanks are dropped, and duplicates are removed while keeping
     * kubeconfig order.
     */
    private CompletableFuture<List<ManagedClusterRow>> buildInventory(List<LocalClusterRow> localRows,
                                                                      List<String> contextNames,
                                                                      String currentContext) {
        Set<String> contextSet = contextNames.stream()
                .map(ClusterInventoryService::normalize)
                .filter(name -> !name.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        List<ManagedClusterRow> inventory = new ArrayList<>();
        Set<String> associatedContexts = new LinkedHashSet<>();
        // Each local cluster gets its best matching context. A context counts as available only if
        // it is in the kubeconfig set, and as active only if it is available and equals the
        // current context.
        for (LocalClusterRow row : localRows) {
            LocalClusterRow resolvedRow = withResolvedContext(row, contextSet);
            String contextName = normalize(resolvedRow.contextProperty().get());
            boolean contextAvailable = !contextName.isBlank() && contextSet.contains(contextName);
            boolean activeContext = contextAvailable && contextName.equals(currentContext);
            inventory.add(ManagedClusterRow.fromLocal(resolvedRow, contextAvailable, activeContext));
            // Recording the matched context stops it from also being listed later as a separate
            // context-only row.
            if (!contextName.isBlank()) {
                associatedContexts.add(contextName);
            }
        }

        // Every context not claimed by a local cluster is described concurrently, with one kubectl
        // cluster and server lookup pair each.
        List<CompletableFuture<ManagedClusterRow>> contextOnlyFutures = contextSet.stream()
                .filter(context -> !associatedContexts.contains(context))
                .map(context -> describeContextRow(context, currentContext))
                .toList();

        // Context rows are appended in kubeconfig order after all lookups finish. The list is then
        // reordered by the sort below.
        return CompletableFuture.allOf(contextOnlyFutures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> {
                    for (CompletableFuture<ManagedClusterRow> future : contextOnlyFutures) {
                        inventory.add(future.join());
                    }
                    // reversed applies only to the first key, which puts the active row first.
                    // Then locally managed rows, including inferred ones, come before others, and
                    // ties are broken by source, provider and name ascending. These strings are
                    // never null because the row constructor replaces them with "-".
                    inventory.sort(Comparator
                            .comparing(ManagedClusterRow::isActiveContext).reversed()
                            .thenComparing(ManagedClusterRow::isLocalManaged, Comparator.reverseOrder())
                            .thenComparing(row -> row.sourceProperty().get())
                            .thenComparing(row -> row.providerProperty().get())
                            .thenComparing(row -> row.nameProperty().get()));
                    return inventory;
                });
    }

    /**
     * Lookup failures and blank results both become "-", so a missing cluster name or server never
     * blocks the row.
     */
    private CompletableFuture<ManagedClusterRow> describeContextRow(String contextName, String currentContext) {
        CompletableFuture<String> clusterFuture = kubectl.currentCluster(contextName)
                .exceptionally(ex -> "-");
        CompletableFuture<String> serverFuture = kubectl.currentServer(contextName)
                .exceptionally(ex -> "-");
        return CompletableFuture.allOf(clusterFuture, serverFuture)
                .thenApply(ignored -> {
                    String cluster = normalizeDash(clusterFuture.join());
                    String server = normalizeDash(serverFuture.join());
                    boolean active = contextName.equals(currentContext);
                    // Recognized local tool names take precedence. Only an unrecognized context
                    // becomes a plain context-only row.
                    ManagedClusterRow inferred = inferLocalManagedRow(contextName, cluster, server, active);
                    if (inferred != null) {
                        return inferred;
                    }
                    return ManagedClusterRow.contextOnly(contextName, cluster, server, active);
                });
    }

    /**
     * Checks minikube, then kind, then MicroK8s, and the first match wins, so a name that fits
     * several patterns is classed by that order. Every inferred row is treated as available, shows
     * "Running" only when active, and has fixed node counts of 1, 0 and 1.
     */
    private ManagedClusterRow inferLocalManagedRow(String contextName,
                                                   String clusterName,
                                                   String server,
                                                   boolean activeContext) {
        String normalizedContext = normalize(contextName);
        if (looksLikeMinikubeContext(normalizedContext, clusterName)) {
            // The profile name comes from the context name, or from the cluster name when the
            // context is blank, with any trailing "-cx" removed. For example, context "demo-cx"
            // gives profile "demo". Only this provider's inferred row is marked as supporting
            // scale.
            String profileName = normalizeMinikubeClusterName(normalizedContext.isBlank() ? normalize(clusterName) : normalizedContext);
            return ManagedClusterRow.fromLocal(new LocalClusterRow(
                    "minikube",
                    "Minikube",
                    profileName,
                    profileName,
                    activeContext ? "Running" : "Available",
                    1,
                    0,
                    1,
                    "docker",
                    "-",
                    profileName,
                    server,
                    true), true, activeContext);
        }
        if (looksLikeKindContext(normalizedContext, clusterName)) {
            // A "kind-" prefix and a "-cx" suffix are stripped for the cluster name, while the
            // original context name is kept. For example, "kind-dev" gives name "dev" and context
            // "kind-dev". A blank context is rebuilt as "kind-" plus the name.
            String clusterNameValue = normalizeKindClusterName(normalizedContext.isBlank() ? normalize(clusterName) : normalizedContext);
            return ManagedClusterRow.fromLocal(new LocalClusterRow(
                    "kind",
                    "kind",
                    clusterNameValue,
                    clusterNameValue,
                    activeContext ? "Running" : "Available",
                    1,
                    0,
                    1,
                    "docker",
                    "-",
                    normalize(normalizedContext.isBlank() ? "kind-" + clusterNameValue : normalizedContext),
                    server,
                    false), true, activeContext);
        }
        if (looksLikeMicroK8sContext(normalizedContext, clusterName)) {
            // The name is always "microk8s". The context falls back to "microk8s" only when none
            // was given.
            String contextValue = normalizedContext.isBlank() ? "microk8s" : normalizedContext;
            return ManagedClusterRow.fromLocal(new LocalClusterRow(
                    "microk8s",
                    "MicroK8s",
                    "microk8s",
                    "microk8s",
                    activeContext ? "Running" : "Available",
                    1,
                    0,
                    1,
                    "snap",
                    "-",
                    contextValue,
                    server,
                    false), true, activeContext);
        }
        return null;
    }

    /**
     * Matches on either the context or the cluster name. An unknown cluster arrives as "-" and
     * never matches.
     */
    private boolean looksLikeMinikubeContext(String contextName, String clusterName) {
        String normalizedCluster = normalize(clusterName);
        return "minikube".equals(contextName)
                || contextName.startsWith("minikube-")
                || "minikube".equals(normalizedCluster)
                || normalizedCluster.startsWith("minikube-");
    }

    /**
     * Any context starting with "kind" matches, because that check also covers the "kind-" prefix.
     */
    private boolean looksLikeKindContext(String contextName, String clusterName) {
        String normalizedCluster = normalize(clusterName);
        return contextName.startsWith("kind-")
                || contextName.startsWith("kind")
                || "kind".equals(normalizedCluster)
                || normalizedCluster.startsWith("kind-");
    }

    /**
     * A "microk8s" prefix on either name is enough, and the equality checks are covered by the
     * prefix checks.
     */
    private boolean looksLikeMicroK8sContext(String contextName, String clusterName) {
        String normalizedCluster = normalize(clusterName);
        return "microk8s".equals(contextName)
                || contextName.startsWith("microk8s")
                || "microk8s".equals(normalizedCluster)
                || normalizedCluster.startsWith("microk8s");
    }

    /**
     * Returns the same instance when the resolved context equals the trimmed declared one.
     * Otherwise it returns a copy with every field kept except the context.
     */
    private LocalClusterRow withResolvedContext(LocalClusterRow row, Set<String> contextSet) {
        String resolvedContext = resolveContext(row, contextSet);
        if (resolvedContext.equals(normalize(row.contextProperty().get()))) {
            return row;
        }
        return new LocalClusterRow(
                row.providerId(),
                row.providerProperty().get(),
                row.nameProperty().get(),
                row.runtimeName(),
                row.statusProperty().get(),
                row.serverCount(),
                row.agentCount(),
                row.nodeCount(),
                row.driverProperty().get(),
                row.versionProperty().get(),
                resolvedContext,
                row.endpointProperty().get(),
                row.supportsScale());
    }

    /**
     * Builds provider-specific candidates in priority order, led by the declared context, and
     * returns the first one present in kubeconfig. If none is present, it returns the trimmed
     * declared context, which the caller then marks unavailable. For example, a kind cluster "dev"
     * with no declared context tries "dev-cx" and then "kind-dev".
     */
    private String resolveContext(LocalClusterRow row, Set<String> contextSet) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        String declaredContext = normalize(row.contextProperty().get());
        String name = normalize(row.nameProperty().get());
        if (!declaredContext.isBlank()) {
            candidates.add(declaredContext);
        }
        if (!name.isBlank()) {
            if (row.isK3d()) {
                candidates.add(name + "-cx");
            } else if (row.isMinikube()) {
                candidates.add(name + "-cx");
                candidates.add(name);
                candidates.add("minikube");
            } else if (row.isKind()) {
                candidates.add(name + "-cx");
                candidates.add("kind-" + name);
            } else if (row.isMicroK8s()) {
                candidates.add("microk8s");
                candidates.add(name);
            }
        }
        for (String candidate : candidates) {
            if (contextSet.contains(candidate)) {
                return candidate;
            }
        }
        return declaredContext;
    }

    /**
     * Strips one trailing "-cx", so "demo-cx" becomes "demo" and "demo" is left unchanged.
     */
    private String normalizeMinikubeClusterName(String contextName) {
        String name = normalize(contextName);
        if (name.endsWith("-cx")) {
            name = name.substring(0, name.length() - 3);
        }
        return name;
    }

    /**
     * The prefix is removed before the suffix, so "kind-dev-cx" becomes "dev".
     */
    private String normalizeKindClusterName(String contextName) {
        String name = normalize(contextName);
        if (name.startsWith("kind-")) {
            name = name.substring("kind-".length());
        }
        if (name.endsWith("-cx")) {
            name = name.substring(0, name.length() - 3);
        }
        return name;
    }

    /**
     * Lifecycle operations are allowed only on rows that wrap a local record. Others get a failed
     * future with an explanatory message.
     */
    private CompletableFuture<LocalClusterRow> ensureLocal(ManagedClusterRow row) {
        if (row.isLocalManaged() && row.localCluster() != null) {
            return CompletableFuture.completedFuture(row.localCluster());
        }
        return failedFuture("This operation is only supported for local managed clusters.");
    }

    /**
     * Turns null into "" and trims whitespace, so comparisons never see null or padded names.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    private static String normalizeDash(String value) {
        String normalized = normalize(value);
        return normalized.isBlank() ? "-" : normalized;
    }

    /**
     * Produces an already-failed future so that precondition errors reach callers through the same
     * asynchronous path as kubectl failures.
     */
    private static <T> CompletableFuture<T> failedFuture(String message) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(new IllegalStateException(message));
        return future;
    }
}
