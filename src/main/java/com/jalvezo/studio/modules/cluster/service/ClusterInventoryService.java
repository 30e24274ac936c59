/*
 * Builds the cluster inventory by merging local clusters from LocalClusterService with kube
 * contexts from KubectlService, and routes row actions back to those services. listClusters runs
 * three lookups in parallel and replaces any failed lookup with an empty result. buildInventory
 * then matches each local cluster to a listed context, turns leftover contexts into rows
 * (inferring a local provider from their names where it can) and sorts the result. Lifecycle
 * operations accept only local-managed rows and fail their future otherwise, while context
 * operations require a row with a context. The command methods return display text for the same
 * operations, and error text goes to the out consumer.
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
     * Receives error lines, each ending in a newline; the constructor substitutes a no-op when
     * null is passed, so calls never need a null check.
     */
    private final Consumer<String> out;

    public ClusterInventoryService(LocalClusterService localClusterService,
                                   KubectlService kubectl,
                                   Consumer<String> out) {
        this.localClusterService = localClusterService;
        this.kubectl = kubectl;
        this.out = out != null ? out : s -> {
        };
    }

    /**
     * Each source future is wrapped with exceptionally before allOf. A failure in one source
     * therefore becomes an empty list instead of failing the whole inventory.
     */
    public CompletableFuture<List<ManagedClusterRow>> listClusters() {
        CompletableFuture<List<LocalClusterRow>> localFuture = localClusterService.listClusters()
                .exceptionally(ex -> {
                    out.accept("Failed to list local clusters: " + ex.getMessage() + "\n");
                    return List.of();
                });
        CompletableFuture<List<String>> contextsFuture = kubectl.listContexts()
                .exceptionally(ex -> {
                    out.accept("Failed to list kube contexts: " + ex.getMessage() + "\n");
                    return List.of();
                });
        // A current-context failure is not reported through out; it falls back to "", so no row is
        // marked active.
        CompletableFuture<String> currentFuture = kubectl.currentContext()
                .exceptionally(ex -> "");

        // The join calls cannot block because allOf has already completed. The current context is
        // trimmed so it can be compared with the trimmed context names.
        return CompletableFuture.allOf(localFuture, contextsFuture, currentFuture)
                .thenCompose(ignored -> buildInventory(
                        localFuture.join(),
                        contextsFuture.join(),
                        normalize(currentFuture.join())));
    }

    /**
     * Returns a failed future with IllegalStateException when the row's context is "-"; otherwise
     * it passes the context name to useContext and yields that call's Integer result.
     */
    public CompletableFuture<Integer> activateContext(ManagedClusterRow row) {
        if (!row.hasContext()) {
            return failedFuture("No kube context is available for this cluster.");
        }
        return kubectl.useContext(row.contextProperty().get());
    }

    /**
     * Uses the same guard as activateContext. The context is deleted by name, so this also applies
     * to local-managed rows, not only to context-only ones.
     */
    public CompletableFuture<Integer> removeContext(ManagedClusterRow row) {
        if (!row.hasContext()) {
            return failedFuture("No kube context is available for this row.");
        }
        return kubectl.deleteContext(row.contextProperty().get());
    }

    /**
     * ensureLocal fails the future for rows that are not local-managed, so thenCompose only ever
     * hands the service a wrapped local row.
     */
    public CompletableFuture<Integer> start(ManagedClusterRow row) {
        return ensureLocal(row).thenCompose(localClusterService::start);
    }

    public CompletableFuture<Integer> stop(ManagedClusterRow row) {
        return ensureLocal(row).thenCompose(localClusterService::stop);
    }

    public CompletableFuture<Integer> delete(ManagedClusterRow row) {
        return ensureLocal(row).thenCompose(localClusterService::delete);
    }

    public CompletableFuture<Integer> restart(ManagedClusterRow row) {
        return ensureLocal(row).thenCompose(localClusterService::restart);
    }

    public CompletableFuture<Integer> scale(ManagedClusterRow row, int targetNodes) {
        return ensureLocal(row).thenCompose(local -> localClusterService.scale(local, targetNodes));
    }

    /**
     * Built from the display property without a hasContext check, so for a row without a context
     * the text ends in "-".
     */
    public String useContextCommand(ManagedClusterRow row) {
        return "kubectl config use-context " + row.contextProperty().get();
    }

    public String removeContextCommand(ManagedClusterRow row) {
        return "kubectl config delete-context " + row.contextProperty().get();
    }

    /**
     * Rows that are not local-managed get an empty string, matching ensureLocal's refusal to run
     * the operation.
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

    public String scaleCommand(ManagedClusterRow row, int targetNodes) {
        return row.isLocalManaged() ? localClusterService.scaleCommand(row.localCluster(), targetNodes) : "";
    }

    /**
     * Lists the eleven display fields first. A local-managed row then gets the provider service's
     * own overview and one connection line before returning early; any other row gets the context
     * actions instead.
     */
    public String buildOverview(ManagedClusterRow row) {
        StringBuilder text = new StringBuilder();
        text.append("Source: ").append(row.sourceProperty().get()).append('\n');
        text.append("Type: ").append(row.typeProperty().get()).append('\n');
        text.append("Provider: ").append(row.providerProperty().get()).append('\n');
        text.append("Name: ").append(row.nameProperty().get()).append('\n');
        text.append("Status: ").append(row.statusProperty().get()).append('\n');
        text.append("Connection: ").append(row.connectionProperty().get()).append('\n');
        text.append("Context: ").append(row.contextProperty().get()).append('\n');
        text.append("Endpoint: ").append(row.endpointProperty().get()).append('\n');
        text.append("Version: ").append(row.versionProperty().get()).append('\n');
        text.append("Driver: ").append(row.driverProperty().get()).append('\n');
        text.append("Nodes: ").append(row.nodesProperty().get()).append('\n');
        text.append('\n');
        if (row.isLocalManaged()) {
            text.append(localClusterService.buildOverview(row.localCluster()));
            text.append('\n');
            text.append("Connection operations:\n");
            // Picks "Context is active", otherwise "Use context available" when kubectl listed the
            // context, otherwise "Context is not connected".
            text.append("- ").append(row.isActiveContext() ? "Context is active" : row.isContextAvailable() ? "Use context available" : "Context is not connected").append('\n');
            return text.toString();
        }
        text.append("Available actions:\n");
        text.append("- ").append(row.isActiveContext() ? "Context is active" : "Use context").append('\n');
        text.append("- Remove kube context\n");
        return text.toString();
    }

    /**
     * Expects currentContext to be trimmed already, since listClusters normalizes it before
     * calling. The returned list is mutable and already sorted.
     */
    private CompletableFuture<List<ManagedClusterRow>> buildInventory(List<LocalClusterRow> localRows,
                                                                      List<String> kubeContexts,
                                                                      String currentContext) {
        // Context names are trimmed, blanks are dropped and duplicates collapse, while the
        // LinkedHashSet keeps kubectl's order.
        Set<String> contexts = kubeContexts.stream()
                .map(ClusterInventoryService::normalize)
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<ManagedClusterRow> rows = new ArrayList<>();
        Set<String> representedContexts = new LinkedHashSet<>();

        for (LocalClusterRow localRow : localRows) {
            // May replace the local row with a copy carrying a context kubectl actually lists. For
            // example, a k3d cluster "dev" with no configured context becomes context "dev-cx"
            // when that name is listed.
            LocalClusterRow resolvedLocal = withResolvedContext(localRow, contexts);
            String context = normalize(resolvedLocal.contextProperty().get());
            // A context counts as available only when kubectl listed it, and as active only when
            // it is also the current context.
            boolean contextAvailable = !context.isBlank() && contexts.contains(context);
            boolean activeContext = contextAvailable && context.equals(currentContext);
            rows.add(ManagedClusterRow.fromLocal(resolvedLocal, contextAvailable, activeContext));
            // Contexts recorded here are excluded from the context-only rows below, so a listed
            // context yields at most one row.
            if (!context.isBlank()) {
                representedContexts.add(context);
            }
        }

        // Kube contexts not backed by a listed local cluster are described separately.
        List<CompletableFuture<ManagedClusterRow>> contextOnlyFutures = contexts.stream()
                .filter(context -> !representedContexts.contains(context))
                .map(context -> describeContextRow(context, currentContext))
                .toList();

        // Rows are appended in the order of the context set, not in completion order. With no
        // leftover contexts, allOf over an empty array completes immediately.
        return CompletableFuture.allOf(contextOnlyFutures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> {
                    for (CompletableFuture<ManagedClusterRow> future : contextOnlyFutures) {
                        rows.add(future.join());
                    }
                    // Boolean sorts false before true, so the reversed comparators put the active
                    // row first and then local-managed rows. Ties are broken ascending by source,
                    // provider and name, so an active context-only row comes ahead of an inactive
                    // local one.
                    rows.sort(Comparator
                            .comparing(ManagedClusterRow::isActiveContext)
                            .reversed()
                            .thenComparing(Comparator.comparing(ManagedClusterRow::isLocalManaged).reversed())
                            .thenComparing(row -> row.sourceProperty().get())
                            .thenComparing(row -> row.providerProperty().get())
                            .thenComparing(row -> row.nameProperty().get()));
                    return rows;
                });
    }

    private CompletableFuture<ManagedClusterRow> describeContextRow(String context, String currentContext) {
        // Lookup failures become "-" so that one unreadable context still yields a row;
        // normalizeDash also turns blank results into "-".
        CompletableFuture<String> clusterFuture = kubectl.currentCluster(context).exceptionally(ex -> "-");
        CompletableFuture<String> endpointFuture = kubectl.currentServer(context).exceptionally(ex -> "-");
        return CompletableFuture.allOf(clusterFuture, endpointFuture)
                .thenApply(ignored -> {
                    String clusterName = normalizeDash(clusterFuture.join());
                    String endpoint = normalizeDash(endpointFuture.join());
                    // No availability check is needed here because the context came from kubectl's
                    // own list.
                    boolean activeContext = context.equals(currentContext);
                    // Provider inference is tried first; a plain kubeconfig row is built only when
                    // it returns null.
                    ManagedClusterRow inferredLocal = inferLocalManagedRow(context, clusterName, endpoint, activeContext);
                    if (inferredLocal != null) {
                        return inferredLocal;
                    }
                    return ManagedClusterRow.contextOnly(
                            context,
                            clusterName,
                            endpoint,
                            activeContext);
                });
    }

    // Recognises contexts created by local providers so they can be managed as local clusters.
    private ManagedClusterRow inferLocalManagedRow(String context,
                                                   String clusterName,
                                                   String endpoint,
                                                   boolean activeContext) {
        String normalizedContext = normalize(context);
        // The checks run in the order k3d, minikube, kind, microk8s, and the first match wins, so
        // a context named "k3d-kind" becomes a k3d row.
        if (looksLikeK3dContext(normalizedContext, clusterName)) {
            // The name comes from the context when it is non-blank and from the kubeconfig cluster
            // name otherwise. "-cx" is stripped first and then "k3d-", so "k3d-dev-cx" becomes
            // "dev".
            String name = normalizeK3dClusterName(normalizedContext.isBlank() ? normalize(clusterName) : normalizedContext);
            // No runtime state is queried, so inferred rows get one server, no agents, one node, a
            // docker driver and version "-". Status is "Running" only for the current context and
            // "Available" otherwise. The k3d row allows scaling.
            LocalClusterRow local = new LocalClusterRow(
                    "k3d",
                    "k3d",
                    name,
                    name,
                    activeContext ? "Running" : "Available",
                    1,
                    0,
                    1,
                    "docker",
                    "-",
                    normalize(normalizedContext.isBlank() ? name + "-cx" : normalizedContext),
                    endpoint,
                    true
            );
            // contextAvailable is true because the context came from kubectl's list.
            return ManagedClusterRow.fromLocal(local, true, activeContext);
        }
        if (looksLikeMinikubeContext(normalizedContext, clusterName)) {
            // Only a trailing "-cx" is stripped, so "jalvezo-minikube-cx" becomes "jalvezo-minikube".
            String name = normalizeMinikubeClusterName(normalizedContext.isBlank() ? normalize(clusterName) : normalizedContext);
            LocalClusterRow local = new LocalClusterRow(
                    "minikube",
                    "Minikube",
                    name,
                    name,
                    activeContext ? "Running" : "Available",
                    1,
                    0,
                    1,
                    "docker",
                    "-",
                    normalizedContext.isBlank() ? name : normalizedContext,
                    endpoint,
                    true
            );
            return ManagedClusterRow.fromLocal(local, true, activeContext);
        }
        if (looksLikeKindContext(normalizedContext, clusterName)) {
            // For kind, the "kind-" prefix is stripped before the "-cx" suffix, so "kind-dev-cx"
            // becomes "dev"; kind rows are built with scaling off.
            String name = normalizeKindClusterName(normalizedContext.isBlank() ? normalize(clusterName) : normalizedContext);
            LocalClusterRow local = new LocalClusterRow(
                    "kind",
                    "kind",
                    name,
                    name,
                    activeContext ? "Running" : "Available",
                    1,
                    0,
                    1,
                    "docker",
                    "-",
                    normalize(normalizedContext.isBlank() ? "kind-" + name : normalizedContext),
                    endpoint,
                    false
            );
            return ManagedClusterRow.fromLocal(local, true, activeContext);
        }
        // MicroK8s rows always use the fixed name "microk8s" and the "snap" driver, whatever the
        // context is called.
        if (looksLikeMicroK8sContext(normalizedContext, clusterName)) {
            LocalClusterRow local = new LocalClusterRow(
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
                    normalizedContext.isBlank() ? "microk8s" : normalizedContext,
                    endpoint,
                    false
            );
            return ManagedClusterRow.fromLocal(local, true, activeContext);
        }
        // Null tells describeContextRow that no provider matched, so it builds a context-only row
        // instead.
        return null;
    }

    /**
     * Matches when either the context or the trimmed cluster name is exactly "minikube", or starts
     * with "minikube-" or "jalvezo-minikube".
     */
    private boolean looksLikeMinikubeContext(String context, String clusterName) {
        String normalizedCluster = normalize(clusterName);
        return "minikube".equals(context)
                || context.startsWith("minikube-")
                || context.startsWith("jalvezo-minikube")
                || "minikube".equals(normalizedCluster)
                || normalizedCluster.startsWith("minikube-")
                || normalizedCluster.startsWith("jalvezo-minikube");
    }

    /**
     * Matches whenever the context or the trimmed cluster name starts with "k3d-"; a context
     * ending in "-cx" is not enough by itself.
     */
    private boolean looksLikeK3dContext(String context, String clusterName) {
        String normalizedCluster = normalize(clusterName);
        return context.startsWith("k3d-")
                || context.endsWith("-cx") && normalizedCluster.startsWith("k3d-")
                || normalizedCluster.startsWith("k3d-");
    }

    /**
     * Any context beginning with "kind" matches, with or without a hyphen, while the cluster name
     * must be "kind" or start with "kind-".
     */
    private boolean looksLikeKindContext(String context, String clusterName) {
        String normalizedCluster = normalize(clusterName);
        return context.startsWith("kind-")
                || context.startsWith("kind")
                || "kind".equals(normalizedCluster)
                || normalizedCluster.startsWith("kind-");
    }

    /**
     * Prefix tests, so "microk8s" and names such as "microk8s-cluster" both qualify.
     */
    private boolean looksLikeMicroK8sContext(String context, String clusterName) {
        String normalizedCluster = normalize(clusterName);
        return "microk8s".equals(context)
                || context.startsWith("microk8s")
                || "microk8s".equals(normalizedCluster)
                || normalizedCluster.startsWith("microk8s");
    }

    /**
     * Returns the same instance when the resolved context equals the trimmed configured one.
     * Otherwise it copies every field except the context.
     */
    private LocalClusterRow withResolvedContext(LocalClusterRow localRow, Set<String> availableContexts) {
        String resolvedContext = resolveContext(localRow, availableContexts);
        if (resolvedContext.equals(normalize(localRow.contextProperty().get()))) {
            return localRow;
        }
        return new LocalClusterRow(
                localRow.providerId(),
                localRow.providerProperty().get(),
                localRow.nameProperty().get(),
                localRow.runtimeName(),
                localRow.statusProperty().get(),
                localRow.serverCount(),
                localRow.agentCount(),
                localRow.nodeCount(),
                localRow.driverProperty().get(),
                localRow.versionProperty().get(),
                resolvedContext,
                localRow.endpointProperty().get(),
                localRow.supportsScale());
    }

    // Tries the configured context first, then provider-specific context names.
    private String resolveContext(LocalClusterRow localRow, Set<String> availableContexts) {
        // The LinkedHashSet keeps insertion order as priority and drops repeats. A minikube
        // cluster named "minikube" therefore tries "minikube-cx" and then "minikube" only once.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        String configured = normalize(localRow.contextProperty().get());
        String name = normalize(localRow.nameProperty().get());

        if (!configured.isBlank()) {
            candidates.add(configured);
        }
        if (!name.isBlank()) {
            // For example, a k3d cluster "dev" whose configured context "k3d-dev" is not listed
            // falls back to trying "dev-cx".
            if (localRow.isK3d()) {
                candidates.add(name + "-cx");
            } else if (localRow.isMinikube()) {
                candidates.add(name + "-cx");
                candidates.add(name);
                candidates.add("minikube");
            } else if (localRow.isKind()) {
                candidates.add(name + "-cx");
                candidates.add("kind-" + name);
            } else if (localRow.isMicroK8s()) {
                candidates.add("microk8s");
                candidates.add(name);
            }
        }

        // The first candidate kubectl lists wins.
        for (String candidate : candidates) {
            if (availableContexts.contains(candidate)) {
                return candidate;
            }
        }
        // When no candidate is listed, the configured context is returned anyway, and
        // buildInventory then marks the row's context as unavailable.
        return configured;
    }

    /**
     * Only a trailing "-cx" is removed; any other prefix is kept.
     */
    private String normalizeMinikubeClusterName(String value) {
        String normalized = normalize(value);
        if (normalized.endsWith("-cx")) {
            normalized = normalized.substring(0, normalized.length() - 3);
        }
        return normalized;
    }

    private String normalizeK3dClusterName(String value) {
        String normalized = normalize(value);
        if (normalized.endsWith("-cx")) {
            normalized = normalized.substring(0, normalized.length() - 3);
        }
        if (normalized.startsWith("k3d-")) {
            normalized = normalized.substring("k3d-".length());
        }
        return normalized;
    }

    private String normalizeKindClusterName(String value) {
        String normalized = normalize(value);
        if (normalized.startsWith("kind-")) {
            normalized = normalized.substring("kind-".length());
        }
        if (normalized.endsWith("-cx")) {
            normalized = normalized.substring(0, normalized.length() - 3);
        }
        return normalized;
    }

    /**
     * Gives the wrapped local row as an already completed future so callers can chain thenCompose.
     * Any other row gets a failed future with IllegalStateException.
     */
    private CompletableFuture<LocalClusterRow> ensureLocal(ManagedClusterRow row) {
        if (row.isLocalManaged() && row.localCluster() != null) {
            return CompletableFuture.completedFuture(row.localCluster());
        }
        return failedFuture("This operation is only supported for local managed clusters.");
    }

    /**
     * Null becomes "" so callers can use isBlank and equals without null checks; surrounding
     * whitespace is trimmed.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Works like normalize but yields "-" for blank input, matching the row's display marker.
     */
    private static String normalizeDash(String value) {
        String normalized = normalize(value);
        return normalized.isBlank() ? "-" : normalized;
    }

    /**
     * Failures are delivered through the returned future rather than thrown, so callers always get
     * a future back.
     */
    private static <T> CompletableFuture<T> failedFuture(String message) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(new IllegalStateException(message));
        return future;
    }
}
