/*
 * Removes the kubeconfig contexts, clusters and users left behind by a local cluster. Both public
 * entry points read the merged config with "kubectl config view --raw -o json" and pass the text
 * to a plan builder. The builder turns the inputs into expected names and hands them to
 * computePlan, which keeps any cluster or user still referenced by a surviving context.
 * executePlan then runs the resulting kubectl deletions one after another. The plan builders take
 * the JSON as a plain string, so they can run without kubectl.
 */
package com.jalvezo.studio.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Helper for safely cleaning kubeconfig entries created for local clusters.
 */
public final class KubeConfigCleaner {

    /**
     * One shared mapper serves every call, since it is used only for readTree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private KubeConfigCleaner() {
    }

    /**
     * Cleanup plan for kubeconfig entries.
     */
    public record CleanupPlan(
            List<String> contextsToDelete,
            List<String> clustersToDelete,
            List<String> usersToDelete,
            boolean unsetCurrentContext
    ) {
    }

    /**
     * Build and execute a conservative cleanup plan for cluster destroy flows.
     */
    public static CompletableFuture<Integer> cleanupClusterEntries(String contextHint,
                                                                   String providerId,
                                                                   String runtimeName,
                                                                   Consumer<String> out) {
        // A null consumer is replaced by one that drops lines, so executePlan can call accept
        // without null checks.
        Consumer<String> sink = out != null ? out : line -> {
        };
        // A kubectl failure becomes an empty string instead of a failed future; computePlan then
        // knows nothing of the file and targets only the expected context names.
        return ProcessRunner.runCommandCapture(List.of("kubectl", "config", "view", "--raw", "-o", "json"))
                .exceptionally(ex -> "")
                .thenCompose(json -> {
                    CleanupPlan plan = buildClusterCleanupPlan(json, contextHint, providerId, runtimeName);
                    // The returned future comes from executePlan, so it completes with 0 after
                    // every step has run, whatever kubectl returned.
                    return executePlan(plan, sink);
                });
    }

    /**
     * Delete a single kube context and only orphaned cluster/user entries.
     */
    public static CompletableFuture<Integer> deleteContextAndOrphans(String contextName, Consumer<String> out) {
        Consumer<String> sink = out != null ? out : line -> {
        };
        // A missing or blank name returns 1 at once, without calling kubectl; this is the only
        // non-zero result either entry point gives.
        if (contextName == null || contextName.isBlank()) {
            return CompletableFuture.completedFuture(1);
        }
        return ProcessRunner.runCommandCapture(List.of("kubectl", "config", "view", "--raw", "-o", "json"))
                .exceptionally(ex -> "")
                .thenCompose(json -> {
                    CleanupPlan plan = buildSingleContextCleanupPlan(json, contextName.trim());
                    return executePlan(plan, sink);
                });
    }

    /**
     * Maps a provider and runtime name to the names that provider writes, plus the optional hint.
     * Only the provider is lowercased, so runtime must match case exactly. For example, provider
     * "Kind" with runtime "dev" expects context, cluster and user "kind-dev". A blank runtime adds
     * nothing, leaving at most the hint.
     */
    static CleanupPlan buildClusterCleanupPlan(String kubeconfigJson,
                                               String contextHint,
                                               String providerId,
                                               String runtimeName) {
        String provider = normalize(providerId).toLowerCase(Locale.ROOT);
        String runtime = normalize(runtimeName);
        String hint = normalize(contextHint);
        // A hint of "-" counts as no hint.
        if ("-".equals(hint)) {
            hint = "";
        }

        // Insertion-ordered sets drop duplicates, such as a hint equal to a derived name, while
        // keeping deletion order stable.
        Set<String> expectedContexts = new LinkedHashSet<>();
        Set<String> expectedClusters = new LinkedHashSet<>();
        Set<String> expectedUsers = new LinkedHashSet<>();

        if (!hint.isBlank()) {
            expectedContexts.add(hint);
        }

        if (!runtime.isBlank()) {
            switch (provider) {
                case "kind" -> {
                    String prefixed = "kind-" + runtime;
                    expectedContexts.add(prefixed);
                    expectedClusters.add(prefixed);
                    expectedUsers.add(prefixed);
                    // Runtime "kind-dev" yields both "kind-kind-dev" and "kind-dev", so a name
                    // given with or without the prefix still matches.
                    if (runtime.startsWith("kind-")) {
                        expectedContexts.add(runtime);
                        expectedClusters.add(runtime);
                        expectedUsers.add(runtime);
                    }
                }
                case "microk8s" -> {
                    // These names are fixed; runtime only has to be non-blank for them to be
                    // added.
                    expectedContexts.add("microk8s");
                    expectedClusters.add("microk8s-cluster");
                    expectedUsers.add("admin");
                }
                case "minikube" -> {
                    expectedContexts.add(runtime);
                    expectedClusters.add(runtime);
                    expectedUsers.add(runtime);
                }
                case "k3d" -> {
                    String prefixed = "k3d-" + runtime;
                    expectedContexts.add(prefixed);
                    expectedClusters.add(prefixed);
                    // Runtime "dev" gives cluster "k3d-dev" and user "admin@k3d-dev".
                    expectedUsers.add("admin@" + prefixed);
                    if (runtime.startsWith("k3d-")) {
                        expectedContexts.add(runtime);
                        expectedClusters.add(runtime);
                        expectedUsers.add("admin@" + runtime);
                    }
                }
                default -> {
                    // Any other provider, including a blank one, targets runtime as both context
                    // and cluster name but no user.
                    expectedContexts.add(runtime);
                    expectedClusters.add(runtime);
                }
            }
        }

        return computePlan(kubeconfigJson, expectedContexts, expectedClusters, expectedUsers);
    }

    /**
     * Only the context is targeted. With no target clusters, no other context can match, and the
     * clusters and users to remove come only from what this context references in the JSON.
     */
    static CleanupPlan buildSingleContextCleanupPlan(String kubeconfigJson, String contextName) {
        Set<String> expectedContexts = new LinkedHashSet<>();
        if (contextName != null && !contextName.isBlank()) {
            expectedContexts.add(contextName.trim());
        }
        return computePlan(kubeconfigJson, expectedContexts, Set.of(), Set.of());
    }

    /**
     * A context matches when its name is a target or its cluster is a target. A matched context is
     * deleted and its cluster and user become candidates. An unmatched context marks its cluster
     * and user as still in use. Example: deleting context "a" (cluster "c", user "u1") while
     * context "b" uses cluster "c" and user "u2" removes "a" and "u1" but keeps "c".
     */
    private static CleanupPlan computePlan(String kubeconfigJson,
                                           Set<String> targetContexts,
                                           Set<String> targetClusters,
                                           Set<String> targetUsers) {
        Set<String> contextsToDelete = new LinkedHashSet<>();
        Set<String> candidateClusters = new LinkedHashSet<>(targetClusters);
        Set<String> candidateUsers = new LinkedHashSet<>(targetUsers);
        Set<String> existingClusters = new LinkedHashSet<>();
        Set<String> existingUsers = new LinkedHashSet<>();
        Set<String> remainingReferencedClusters = new LinkedHashSet<>();
        Set<String> remainingReferencedUsers = new LinkedHashSet<>();
        String currentContext = "";

        // With no JSON, the existing sets stay empty, so every target cluster and user passes the
        // existence check below.
        if (kubeconfigJson == null || kubeconfigJson.isBlank()) {
            contextsToDelete.addAll(targetContexts);
        } else {
            try {
                JsonNode root = MAPPER.readTree(kubeconfigJson);
                // Names are trimmed the same way as the targets; a missing field reads as "" and
                // is then skipped.
                currentContext = normalize(root.path("current-context").asText(""));

                JsonNode clustersNode = root.path("clusters");
                if (clustersNode.isArray()) {
                    for (JsonNode c : clustersNode) {
                        String name = normalize(c.path("name").asText(""));
                        if (!name.isBlank()) {
                            existingClusters.add(name);
                        }
                    }
                }

                JsonNode usersNode = root.path("users");
                if (usersNode.isArray()) {
                    for (JsonNode u : usersNode) {
                        String name = normalize(u.path("name").asText(""));
                        if (!name.isBlank()) {
                            existingUsers.add(name);
                        }
                    }
                }

                JsonNode contextsNode = root.path("contexts");
                if (contextsNode.isArray()) {
                    for (JsonNode ctxNode : contextsNode) {
                        String ctxName = normalize(ctxNode.path("name").asText(""));
                        String clusterName = normalize(ctxNode.path("context").path("cluster").asText(""));
                        String userName = normalize(ctxNode.path("context").path("user").asText(""));

                        // Matching by cluster also removes a context with any other name that
                        // points at a target cluster.
                        boolean matches = (!ctxName.isBlank() && targetContexts.contains(ctxName))
                                || (!clusterName.isBlank() && targetClusters.contains(clusterName));

                        if (matches) {
                            if (!ctxName.isBlank()) {
                                contextsToDelete.add(ctxName);
                            }
                            if (!clusterName.isBlank()) {
                                candidateClusters.add(clusterName);
                            }
                            if (!userName.isBlank()) {
                                candidateUsers.add(userName);
                            }
                        } else {
                            // Entries referenced by a context that stays are recorded here; they
                            // are excluded even if they appear as candidates.
                            if (!clusterName.isBlank()) {
                                remainingReferencedClusters.add(clusterName);
                            }
                            if (!userName.isBlank()) {
                                remainingReferencedUsers.add(userName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Parsing failed: fall back to deleting the explicit target contexts.
                contextsToDelete.addAll(targetContexts);
            }
        }

        List<String> clustersToDelete = new ArrayList<>();
        for (String cluster : candidateClusters) {
            // An empty set means the clusters list was missing or unreadable, so the candidate is
            // kept. Otherwise only names present in the file are deleted.
            boolean existsOrUnknown = existingClusters.isEmpty() || existingClusters.contains(cluster);
            if (existsOrUnknown && !remainingReferencedClusters.contains(cluster)) {
                clustersToDelete.add(cluster);
            }
        }

        List<String> usersToDelete = new ArrayList<>();
        for (String user : candidateUsers) {
            boolean existsOrUnknown = existingUsers.isEmpty() || existingUsers.contains(user);
            if (existsOrUnknown && !remainingReferencedUsers.contains(user)) {
                usersToDelete.add(user);
            }
        }

        // The current context is unset only when it is one of the contexts being deleted.
        boolean unsetCurrent = !currentContext.isBlank() && contextsToDelete.contains(currentContext);
        return new CleanupPlan(
                List.copyOf(contextsToDelete),
                List.copyOf(clustersToDelete),
                List.copyOf(usersToDelete),
                unsetCurrent
        );
    }

    /**
     * Builds one sequential chain starting from a completed 0, in the order contexts, clusters,
     * users, then unset. Each command's output is discarded, and each failure is mapped to 0 so
     * later steps still run.
     */
    private static CompletableFuture<Integer> executePlan(CleanupPlan plan, Consumer<String> out) {
        CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);

        for (String ctx : plan.contextsToDelete()) {
            // Each lambda captures its own loop value, so every link deletes the name from its
            // iteration.
            chain = chain.thenCompose(ignored -> {
                out.accept("Cleaning kube context: " + ctx + "\n");
                return ProcessRunner.runCommand(List.of("kubectl", "config", "delete-context", ctx), line -> {
                }).exceptionally(ex -> 0);
            });
        }
        for (String cluster : plan.clustersToDelete()) {
            chain = chain.thenCompose(ignored -> {
                out.accept("Cleaning kube cluster: " + cluster + "\n");
                return ProcessRunner.runCommand(List.of("kubectl", "config", "delete-cluster", cluster), line -> {
                }).exceptionally(ex -> 0);
            });
        }
        for (String user : plan.usersToDelete()) {
            chain = chain.thenCompose(ignored -> {
                out.accept("Cleaning kube user: " + user + "\n");
                return ProcessRunner.runCommand(List.of("kubectl", "config", "delete-user", user), line -> {
                }).exceptionally(ex -> 0);
            });
        }
        // This runs last, after the context it refers to has been deleted.
        if (plan.unsetCurrentContext()) {
            chain = chain.thenCompose(ignored -> {
                out.accept("Unsetting removed current-context\n");
                return ProcessRunner.runCommand(List.of("kubectl", "config", "unset", "current-context"), line -> {
                }).exceptionally(ex -> 0);
            });
        }

        // The individual exit codes are ignored; callers always receive 0 here.
        return chain.thenApply(ignored -> 0);
    }

    /**
     * null becomes "" so callers can call isBlank and equals without null checks.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
