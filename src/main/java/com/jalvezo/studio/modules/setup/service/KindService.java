/*
 * Drives the kind CLI, kubectl, helm and docker as external processes to create, check, start,
 * stop and delete local Kubernetes clusters. Every command line and all process output go to the
 * one Consumer given at construction. Each public operation returns a CompletableFuture holding an
 * exit code or a boolean. Steps are chained with thenCompose, so each step starts only after the
 * previous one finishes. Creation checks whether the named cluster exists and deletes it, writes a
 * temporary node-layout YAML, runs kind create with it, and then deletes the file. Values placed
 * into shell strings go through esc first.
 */
package com.jalvezo.studio.modules.setup.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.modules.setup.model.KindConfig;
import com.jalvezo.studio.service.KubeConfigCleaner;
import com.jalvezo.studio.service.ProcessRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class KindService {
    /**
     * Sink for echoed commands, progress lines and process output; every message written here ends
     * with a newline.
     */
    private final Consumer<String> out;

    public KindService(Consumer<String> out) {
        this.out = out;
    }

    /**
     * Prefixes the cluster name with "kind-", so a cluster called "dev" maps to the context
     * "kind-dev".
     */
    public String runtimeContextOf(String clusterName) {
        return "kind-" + clusterName;
    }

    /**
     * Only builds display text and runs nothing. The config placeholder appears only when the
     * layout has more than one control plane, any workers or a host port. Ingress and dashboard
     * steps appear as "#" lines. Example: name "dev", version "v1.29.0" and workers 2 give "kind
     * create cluster --name dev --image kindest/node:v1.29.0 --config <generated-kind-config>".
     */
    public List<String> buildCreatePreview(KindConfig config) {
        StringBuilder cmd = new StringBuilder("kind create cluster --name ").append(esc(config.name));
        if (config.kubernetesVersion != null && !config.kubernetesVersion.isBlank()) {
            cmd.append(" --image kindest/node:").append(esc(config.kubernetesVersion));
        }
        if (config.controlPlanes > 1 || config.workers > 0 || config.httpPort != null || config.httpsPort != null) {
            cmd.append(" --config <generated-kind-config>");
        }
        List<String> commands = new ArrayList<>();
        commands.add(cmd.toString());
        if (config.installIngress) {
            commands.add("# kubectl apply ingress-nginx for kind");
        }
        if (config.installDashboard) {
            commands.add("# helm install kubernetes-dashboard");
        }
        return commands;
    }

    /**
     * Completes with the delete exit code if removing an existing cluster fails. It fails with the
     * IOException if the config file cannot be written, and otherwise completes with the kind
     * create exit code. A cluster with the same name is deleted first, so calling this twice
     * recreates the cluster.
     */
    public CompletableFuture<Integer> createCluster(KindConfig config) {
        return clusterExists(config.name).thenCompose(exists -> {
            CompletableFuture<Integer> cleanup = exists
                ? deleteCluster(config.name)
                : CompletableFuture.completedFuture(0);
            return cleanup.thenCompose(code -> {
                if (code != 0) {
                    return CompletableFuture.completedFuture(code);
                }
                try {
                    // A config file is written even for a single control plane with no extras, so
                    // --config is always passed here, unlike the preview.
                    Path kindConfig = writeKindConfig(config);
                    // Passed to runCommand as an argument list, so the name and version are not
                    // escaped; the echoed line is just the list joined with spaces.
                    List<String> command = new ArrayList<>();
                    command.add("kind");
                    command.add("create");
                    command.add("cluster");
                    command.add("--name");
                    command.add(config.name);
                    if (config.kubernetesVersion != null && !config.kubernetesVersion.isBlank()) {
                        command.add("--image");
                        command.add("kindest/node:" + config.kubernetesVersion);
                    }
                    command.add("--config");
                    command.add(kindConfig.toString());
                    out.accept(String.join(" ", command) + "\n");
                    return ProcessRunner.runCommand(command, out)
                        .whenComplete((ignored, error) -> {
                            try {
                                Files.deleteIfExists(kindConfig);
                            } catch (IOException ignoredDeleteError) {
                                // no-op temp file cleanup
                            }
                        });
                } catch (IOException e) {
                    return CompletableFuture.failedFuture(e);
                }
            });
        });
    }

    /**
     * Applies the kind-specific ingress-nginx manifest, then waits up to 240 seconds for the
     * controller deployment to report available.
     */
    public CompletableFuture<Integer> installIngress(String context) {
        return ProcessRunner.runShell(List.of(
            "kubectl --context " + esc(context)
                + " apply -f https://raw.githubusercontent.com/kubernetes/ingress-nginx/main/deploy/static/provider/kind/deploy.yaml",
            "kubectl --context " + esc(context)
                + " -n ingress-nginx wait deploy/ingress-nginx-controller --for=condition=available --timeout=240s"
        ), out);
    }

    /**
     * helm upgrade --install makes the step repeatable, because a second run upgrades the existing
     * k8s-dashboard release. The wait then allows up to 180 seconds for the web deployment.
     */
    public CompletableFuture<Integer> installDashboard(String context) {
        return ProcessRunner.runShell(List.of(
            "helm --kube-context " + esc(context) + " upgrade --install k8s-dashboard kubernetes-dashboard"
                + " --repo https://kubernetes.github.io/dashboard -n kubernetes-dashboard --create-namespace",
            "kubectl --context " + esc(context)
                + " -n kubernetes-dashboard wait deploy/k8s-dashboard-kubernetes-dashboard-web --for=condition=available --timeout=180s"
        ), out);
    }

    /**
     * Polls up to 30 times at 2-second intervals, about a minute in total, before completing with
     * false.
     */
    public CompletableFuture<Boolean> waitReady(String context) {
        return waitReady(context, 30, 2);
    }

    /**
     * Each attempt runs kubectl get nodes. If not every node is ready and more than one attempt
     * remains, it sleeps and calls itself with attemptsLeft reduced by one. With attemptsLeft 1,
     * the single check's result is returned without sleeping. A failed capture becomes false
     * through exceptionally, which ends the polling.
     */
    private CompletableFuture<Boolean> waitReady(String context, int attemptsLeft, int delaySeconds) {
        String cmd = "kubectl --context " + esc(context) + " get nodes -o json";
        return ProcessRunner.runShellCapture(cmd)
            .thenCompose(json -> {
                boolean ready = inspectReadyNodes(json);
                if (ready || attemptsLeft <= 1) {
                    return CompletableFuture.completedFuture(ready);
                }
                out.accept("Waiting for kind nodes to become ready...\n");
                // The sleep runs inside supplyAsync, so the thread that completed the capture is
                // not held. An interrupt restores the thread's flag, and polling continues.
                return CompletableFuture.supplyAsync(() -> {
                        try {
                            TimeUnit.SECONDS.sleep(delaySeconds);
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                        }
                        return true;
                    })
                    .thenCompose(ignored -> waitReady(context, attemptsLeft - 1, delaySeconds));
            })
            .exceptionally(error -> {
                out.accept("Failed to inspect kind readiness: " + error.getMessage() + "\n");
                return false;
            });
    }

    /**
     * A node counts as ready when any of its conditions has type Ready and status True; the break
     * stops it being counted twice. The result is true only when there is at least one node and
     * all of them are ready. Example: 3 items with 2 ready print "Nodes Ready: 2/3" and return
     * false. Empty or unparseable output also gives false.
     */
    private boolean inspectReadyNodes(String jsonOutput) {
        try {
            JsonNode root = new ObjectMapper().readTree(jsonOutput);
            int total = 0;
            int ready = 0;
            for (JsonNode node : root.path("items")) {
                total++;
                for (JsonNode condition : node.path("status").path("conditions")) {
                    if ("Ready".equals(condition.path("type").asText()) && "True".equals(condition.path("status").asText())) {
                        ready++;
                        break;
                    }
                }
            }
            out.accept("Nodes Ready: " + ready + "/" + total + "\n");
            return total > 0 && ready == total;
        } catch (Exception error) {
            out.accept("Failed to inspect kind readiness: " + error.getMessage() + "\n");
            return false;
        }
    }

    public CompletableFuture<Integer> renameContext(String currentContext, String desiredContext) {
        // Blank names or identical names give 0 without running anything.
        if (currentContext == null || currentContext.isBlank() || desiredContext == null || desiredContext.isBlank() || currentContext.equals(desiredContext)) {
            return CompletableFuture.completedFuture(0);
        }
        String cmd = "kubectl config rename-context " + esc(currentContext) + " " + esc(desiredContext);
        out.accept(cmd + "\n");
        // Any context that already has the desired name is deleted first. Its output and any
        // failure are discarded, so the rename cannot collide with an existing entry.
        return ProcessRunner.runCommand(List.of("kubectl", "config", "delete-context", desiredContext.trim()), line -> {})
            .exceptionally(err -> 0)
            .thenCompose(ignored -> ProcessRunner.runShell(List.of(cmd), out));
    }

    public CompletableFuture<Integer> startCluster(String name) {
        return dockerNodeLifecycle(name, "start");
    }

    public CompletableFuture<Integer> stopCluster(String name) {
        return dockerNodeLifecycle(name, "stop");
    }

    public CompletableFuture<Integer> deleteCluster(String name) {
        // A null name becomes an empty string, and surrounding spaces are trimmed before use in
        // both the command and the kubeconfig cleanup.
        String runtimeName = name == null ? "" : name.trim();
        String cmd = "kind delete cluster --name " + esc(runtimeName);
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out)
            .thenCompose(code -> KubeConfigCleaner.cleanupClusterEntries(null, "kind", runtimeName, out).thenApply(ignored -> code));
    }

    /**
     * Runs the docker action on each node container one at a time, and a step runs only while
     * every earlier step returned 0. Example: for nodes a and b, if "docker stop a" returns 125, b
     * is skipped and 125 is returned. If no nodes are found, the result is 1.
     */
    private CompletableFuture<Integer> dockerNodeLifecycle(String clusterName, String action) {
        return kindNodeNames(clusterName)
            .thenCompose(nodes -> {
                if (nodes.isEmpty()) {
                    return CompletableFuture.completedFuture(1);
                }
                CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
                for (String node : nodes) {
                    String cmd = "docker " + action + " " + esc(node);
                    chain = chain.thenCompose(code -> code == 0
                        ? ProcessRunner.runShell(List.of(cmd), out)
                        : CompletableFuture.completedFuture(code));
                }
                return chain;
            });
    }

    /**
     * Asks kind first. If kind reports nothing, it falls back to docker containers labeled with
     * the cluster name; -a includes stopped containers, which is what startCluster needs.
     */
    private CompletableFuture<List<String>> kindNodeNames(String clusterName) {
        String kindCmd = "kind get nodes --name " + esc(clusterName);
        return ProcessRunner.runShellCapture(kindCmd)
            .thenApply(this::parseNodeNames)
            .thenCompose(nodes -> {
                if (!nodes.isEmpty()) {
                    return CompletableFuture.completedFuture(nodes);
                }
                String dockerCmd = "docker ps -a --filter label=io.x-k8s.kind.cluster=" + esc(clusterName) + " --format '{{.Names}}'";
                return ProcessRunner.runShellCapture(dockerCmd).thenApply(this::parseNodeNames);
            });
    }

    /**
     * Splits the output into trimmed, non-blank lines and drops kind's "No nodes found" message in
     * any case, so an empty cluster gives an empty list. Null input gives an empty list.
     */
    private List<String> parseNodeNames(String raw) {
        return raw == null ? List.of() : raw.lines()
            .map(String::trim)
            .filter(s -> !s.isBlank())
            .filter(s -> !s.equalsIgnoreCase("no nodes found"))
            .toList();
    }

    /**
     * Needs an exact match on a trimmed output line, so "dev" does not match "dev2". Any failure
     * counts as not existing, so createCluster goes on without deleting.
     */
    private CompletableFuture<Boolean> clusterExists(String clusterName) {
        return ProcessRunner.runShellCapture("kind get clusters")
            .thenApply(raw -> raw != null && raw.lines().map(String::trim).anyMatch(clusterName::equals))
            .exceptionally(ex -> false);
    }

    /**
     * Writes at least one control-plane node even when controlPlanes is zero or negative, and no
     * workers when workers is negative. Port mappings go only on the first control plane. Example:
     * controlPlanes 1, workers 2 and httpPort 8080 give one control plane mapping 80 to 8080, then
     * two worker entries. The caller must delete the returned temp file.
     */
    private Path writeKindConfig(KindConfig config) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("kind: Cluster");
        lines.add("apiVersion: kind.x-k8s.io/v1alpha4");
        lines.add("nodes:");
        for (int i = 0; i < Math.max(1, config.controlPlanes); i++) {
            lines.add("- role: control-plane");
            if (i == 0 && (config.httpPort != null || config.httpsPort != null)) {
                lines.add("  extraPortMappings:");
                if (config.httpPort != null) {
                    lines.add("  - containerPort: 80");
                    lines.add("    hostPort: " + config.httpPort);
                    lines.add("    protocol: TCP");
                }
                if (config.httpsPort != null) {
                    lines.add("  - containerPort: 443");
                    lines.add("    hostPort: " + config.httpsPort);
                    lines.add("    protocol: TCP");
                }
            }
        }
        for (int i = 0; i < Math.max(0, config.workers); i++) {
            lines.add("- role: worker");
        }
        Path file = Files.createTempFile("jalvezo-kind-", ".yaml");
        Files.writeString(file, String.join(System.lineSeparator(), lines));
        return file;
    }

    /**
     * Null becomes an empty string. Text made only of letters, digits and ._:@/+- is returned as
     * is. Anything else is wrapped in single quotes, with each embedded quote written as '\'' so
     * the shell reads the value as one word; "my app" becomes 'my app'.
     */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        if (s.matches("^[A-Za-z0-9._:@/+-]+$")) {
            return s;
        }
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
