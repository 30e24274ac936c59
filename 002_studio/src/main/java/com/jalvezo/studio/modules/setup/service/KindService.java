/*
 * Manages kind clusters. To create one, it deletes any cluster of the same name, writes a
 * temporary kind YAML config and runs kind create with it. It also installs ingress-nginx and the
 * dashboard with kubectl and helm, and polls node readiness by retrying a JSON node listing. Start
 * and stop act on the cluster's node containers through docker, which are found via kind get nodes
 * or a Docker label filter, while delete uses kind itself. Output goes to the one out consumer,
 * and results are futures of exit codes with 0 as success.
 */
package com.jalvezo.studio.modules.setup.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.modules.setup.model.KindConfig;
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
     * Receives echoed commands, process output and readiness messages from every method.
     */
    private final Consumer<String> out;

    public KindService(Consumer<String> out) {
        this.out = out;
    }

    /**
     * Follows kind's kubeconfig context naming, for example cluster dev gives kind-dev.
     */
    public String runtimeContextOf(String clusterName) {
        return "kind-" + clusterName;
    }

    public List<String> buildCreatePreview(KindConfig config) {
        // Builds display text only. createCluster always passes --config with a real file, but the
        // preview shows the placeholder only when the layout differs from a single control plane
        // with no ports. Example: name dev, 1 control plane and 2 workers gives kind create
        // cluster --name dev --config <generated-kind-config>. The # lines describe later install
        // steps and are not commands.
        StringBuilder create = new StringBuilder("kind create cluster --name ").append(esc(config.name));
        if (config.kubernetesVersion != null && !config.kubernetesVersion.isBlank()) {
            create.append(" --image kindest/node:").append(esc(config.kubernetesVersion));
        }
        if (config.controlPlanes > 1 || config.workers > 0 || config.httpPort != null || config.httpsPort != null) {
            create.append(" --config <generated-kind-config>");
        }
        List<String> preview = new ArrayList<>();
        preview.add(create.toString());
        if (config.installIngress) {
            preview.add("# kubectl apply ingress-nginx for kind");
        }
        if (config.installDashboard) {
            preview.add("# helm install kubernetes-dashboard");
        }
        return preview;
    }

    public CompletableFuture<Integer> createCluster(KindConfig config) {
        // An existing cluster of the same name is deleted first. A non-zero delete code is
        // returned, and nothing is created.
        return clusterExists(config.name).thenCompose(exists -> {
            CompletableFuture<Integer> preparation = CompletableFuture.completedFuture(0);
            if (Boolean.TRUE.equals(exists)) {
                preparation = deleteCluster(config.name);
            }

            return preparation.thenCompose(code -> {
                if (code != 0) {
                    return CompletableFuture.completedFuture(code);
                }

                try {
                    // Written before the command is built, and an IOException here becomes a
                    // failed future instead of an exit code.
                    Path configFile = writeKindConfig(config);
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
                    command.add(configFile.toString());

                    out.accept(String.join(" ", command) + "\n");
                    // whenComplete deletes the temporary config after success, a non-zero code or
                    // an exception, and passes the original result or exception through unchanged.
                    return ProcessRunner.runCommand(command, out).whenComplete((ignored, ex) -> {
                        try {
                            Files.deleteIfExists(configFile);
                        } catch (IOException ignoredDelete) {
                            // Best-effort cleanup only.
                        }
                    });
                } catch (IOException ex) {
                    return CompletableFuture.failedFuture(ex);
                }
            });
        });
    }

    public CompletableFuture<Integer> installIngress(String context) {
        // Applies the kind-specific ingress-nginx manifest from the project's main branch, so the
        // installed version follows that branch. The wait allows up to 240 seconds.
        return ProcessRunner.runShell(List.of(
                "kubectl --context " + esc(context) + " apply -f https://raw.githubusercontent.com/kubernetes/ingress-nginx/main/deploy/static/provider/kind/deploy.yaml",
                "kubectl --context " + esc(context) + " -n ingress-nginx wait deploy/ingress-nginx-controller --for=condition=available --timeout=240s"
        ), out);
    }

    public CompletableFuture<Integer> installDashboard(String context) {
        // Installs the dashboard chart with default values, then waits up to 180 seconds for the
        // deployment named k8s-dashboard-kubernetes-dashboard-web.
        return ProcessRunner.runShell(List.of(
                "helm --kube-context " + esc(context)
                        + " upgrade --install k8s-dashboard kubernetes-dashboard"
                        + " --repo https://kubernetes.github.io/dashboard"
                        + " -n kubernetes-dashboard --create-namespace",
                "kubectl --context " + esc(context)
                        + " -n kubernetes-dashboard wait deploy/k8s-dashboard-kubernetes-dashboard-web"
                        + " --for=condition=available --timeout=180s"
        ), out);
    }

    public CompletableFuture<Boolean> waitReady(String context) {
        // Polls up to 30 times, 2 seconds apart, which means 29 sleeps or about 58 seconds before
        // giving up, not counting the time each kubectl call takes.
        return waitReady(context, 30, 2);
    }

    private CompletableFuture<Boolean> waitReady(String context, int attemptsRemaining, int intervalSeconds) {
        return ProcessRunner.runShellCapture("kubectl --context " + esc(context) + " get nodes -o json")
                .thenCompose(json -> {
                    boolean ready = inspectReadyNodes(json);
                    // Stops at the first all-ready snapshot or on the last attempt, and returns
                    // that attempt's result.
                    if (ready || attemptsRemaining <= 1) {
                        return CompletableFuture.completedFuture(ready);
                    }

                    out.accept("Waiting for kind nodes to become ready...\n");
                    // The sleep runs on a common-pool thread instead of blocking the caller. If it
                    // is interrupted, the flag is restored and the next attempt starts early.
                    return CompletableFuture.supplyAsync(() -> {
                        try {
                            TimeUnit.SECONDS.sleep(intervalSeconds);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        }
                        return true;
                    }).thenCompose(ignored -> waitReady(context, attemptsRemaining - 1, intervalSeconds));
                })
                .exceptionally(ex -> {
                    // A failed kubectl capture is logged and turned into false instead of a failed
                    // future.
                    out.accept("Failed to inspect kind readiness: " + ex.getMessage() + "\n");
                    return false;
                });
    }

    private boolean inspectReadyNodes(String json) {
        // A node is ready when any condition is Ready with status True, and the result is true
        // only when at least one node exists and all are ready, for example 3/3. Unparseable
        // output is logged and gives false, which the poller treats as not ready yet.
        try {
            JsonNode items = new ObjectMapper().readTree(json).path("items");
            int total = 0;
            int ready = 0;
            for (JsonNode item : items) {
                total++;
                for (JsonNode condition : item.path("status").path("conditions")) {
                    if ("Ready".equals(condition.path("type").asText()) && "True".equals(condition.path("status").asText())) {
                        ready++;
                        break;
                    }
                }
            }

            out.accept("Nodes Ready: " + ready + "/" + total + "\n");
            return total > 0 && ready == total;
        } catch (Exception ex) {
            out.accept("Failed to inspect kind readiness: " + ex.getMessage() + "\n");
            return false;
        }
    }

    public CompletableFuture<Integer> renameContext(String currentContext, String desiredContext) {
        // No-op returning 0 when either name is null or blank or both are equal.
        if (currentContext == null || currentContext.isBlank()
                || desiredContext == null || desiredContext.isBlank()
                || currentContext.equals(desiredContext)) {
            return CompletableFuture.completedFuture(0);
        }

        String command = "kubectl config rename-context " + esc(currentContext) + " " + esc(desiredContext);
        out.accept(command + "\n");
        return ProcessRunner.runShell(List.of(command), out);
    }

    public CompletableFuture<Integer> startCluster(String clusterName) {
        return dockerNodeLifecycle(clusterName, "start");
    }

    public CompletableFuture<Integer> stopCluster(String clusterName) {
        return dockerNodeLifecycle(clusterName, "stop");
    }

    public CompletableFuture<Integer> deleteCluster(String clusterName) {
        // Delete goes through kind directly, with no Docker fallback.
        String command = "kind delete cluster --name " + esc(clusterName);
        out.accept(command + "\n");
        return ProcessRunner.runShell(List.of(command), out);
    }

    private CompletableFuture<Integer> dockerNodeLifecycle(String clusterName, String action) {
        // With no node containers found, the result is 1. Nodes are handled one after another, and
        // after a non-zero code the remaining docker commands are skipped and that code is
        // returned.
        return kindNodeNames(clusterName).thenCompose(nodeNames -> {
            if (nodeNames.isEmpty()) {
                return CompletableFuture.completedFuture(1);
            }

            CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
            for (String nodeName : nodeNames) {
                String command = "docker " + action + " " + esc(nodeName);
                chain = chain.thenCompose(code -> code == 0
                        ? ProcessRunner.runShell(List.of(command), out)
                        : CompletableFuture.completedFuture(code));
            }
            return chain;
        });
    }

    private CompletableFuture<List<String>> kindNodeNames(String clusterName) {
        // Asks kind first, and if that yields no names, uses Docker containers with the
        // io.x-k8s.kind.cluster label for this cluster. The --format value is single-quoted for
        // the shell.
        return ProcessRunner.runShellCapture("kind get nodes --name " + esc(clusterName))
                .thenApply(this::parseNodeNames)
                .thenCompose(nodeNames -> {
                    if (!nodeNames.isEmpty()) {
                        return CompletableFuture.completedFuture(nodeNames);
                    }
                    return ProcessRunner.runShellCapture("docker ps -a --filter label=io.x-k8s.kind.cluster=" + esc(clusterName) + " --format '{{.Names}}'")
                            .thenApply(this::parseNodeNames);
                });
    }

    private List<String> parseNodeNames(String output) {
        if (output == null) {
            return List.of();
        }

        // Drops blank lines and any no nodes found line, ignoring case, so that message is not
        // taken as a node name. Null output gives an empty list.
        return output.lines()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .filter(line -> !line.equalsIgnoreCase("no nodes found"))
                .toList();
    }

    private CompletableFuture<Boolean> clusterExists(String clusterName) {
        // A trimmed line of kind get clusters must equal the name exactly, so dev does not match
        // dev2. A failed capture gives false, and creation then proceeds without a delete.
        return ProcessRunner.runShellCapture("kind get clusters")
                .thenApply(output -> output != null && output.lines()
                        .map(String::trim)
                        .anyMatch(clusterName::equals))
                .exceptionally(ex -> false);
    }

    private Path writeKindConfig(KindConfig config) throws IOException {
        // Always emits at least one control-plane node, even for 0 or negative controlPlanes, and
        // attaches host port mappings only to the first one. Negative workers add none. Example: 1
        // control plane, 2 workers and httpPort 8080 give one control-plane node mapping
        // containerPort 80 to hostPort 8080 over TCP, followed by two worker entries.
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

        // Created in the default temporary directory with a jalvezo-kind- prefix, and
        // createCluster deletes it once kind finishes.
        Path file = Files.createTempFile("jalvezo-kind-", ".yaml");
        Files.writeString(file, String.join(System.lineSeparator(), lines));
        return file;
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        // Simple tokens pass unchanged. Anything else is double-quoted with inner double quotes
        // backslash-escaped, and null becomes an empty string.
        return s.matches("^[A-Za-z0-9._:@/+-]+$") ? s : "\"" + s.replace("\"", "\\\"") + "\"";
    }
}
