/*
 * Drives k3d clusters by building k3d, kubectl, helm and docker commands and handing them to
 * ProcessRunner, with every echoed command and all process output going to the one out consumer
 * given at construction. Most operations return a future of an exit code, with 0 as success. Steps
 * are chained with thenCompose, and during creation and the Docker fallback a non-zero code skips
 * the steps after it. Creating a cluster first deletes a leftover cluster of the same name. Stop,
 * start and delete act on the cluster's Docker containers when the k3d command fails, and
 * existence and readiness checks parse captured command output.
 */
package com.jalvezo.studio.modules.setup.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.modules.setup.model.K3dConfig;
import com.jalvezo.studio.service.ProcessRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Shell builders and runners for k3d cluster lifecycle, registry, middleware
 * and node management. Progress and commands are reported through {@code out}.
 */
public class K3dService {

    /**
     * Receives both echoed commands and process output for every method. addHostEntry calls it
     * from a common-pool thread, so it can be called off the caller's thread.
     */
    private final Consumer<String> out;

    public K3dService(Consumer<String> out) {
        this.out = out;
    }

    /** k3d's default kubeconfig context name for a cluster: {@code k3d-{name}}. */
    public String runtimeContextOf(String clusterName) {
        return "k3d-" + clusterName;
    }

    /**
     * Returns an already completed 0 without running anything when either name is null or blank or
     * both are equal, so callers can call it unconditionally. Otherwise both names pass through
     * esc because the command runs as a single shell line.
     */
    public CompletableFuture<Integer> renameContext(String currentContext, String desiredContext) {
        if (currentContext == null || currentContext.isBlank()
                || desiredContext == null || desiredContext.isBlank()
                || currentContext.equals(desiredContext)) {
            return CompletableFuture.completedFuture(0);
        }
        String cmd = "kubectl config rename-context " + esc(currentContext) + " " + esc(desiredContext);
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out);
    }

    /** Build the exact `k3d cluster create` token vector. */
    public List<String> buildCreateCmd(K3dConfig c) {
        // The list is handed to ProcessRunner.runCommand as separate tokens, so values are not
        // shell-quoted here. Example: name dev, 1 server, 2 agents, httpPort 8080 and nothing else
        // gives k3d cluster create dev --servers 1 --agents 2 --port 8080:80@loadbalancer
        // --k3s-arg --disable=traefik@server:0 --wait.
        List<String> cmd = new ArrayList<>();
        cmd.add("k3d");
        cmd.add("cluster");
        cmd.add("create");
        cmd.add(c.name);
        cmd.add("--servers");
        cmd.add(Integer.toString(c.servers));
        cmd.add("--agents");
        cmd.add(Integer.toString(c.agents));
        // Host port mappings (only when provided)
        if (c.httpPort != null) {
            cmd.add("--port");
            cmd.add(c.httpPort + ":80@loadbalancer");
        }
        if (c.httpsPort != null) {
            cmd.add("--port");
            cmd.add(c.httpsPort + ":443@loadbalancer");
        }
        // We install ingress-nginx ourselves, so disable the built-in traefik.
        cmd.add("--k3s-arg");
        // The @server:0 suffix is k3d's node filter, so the flag reaches only the first server
        // node.
        cmd.add("--disable=traefik@server:0");
        // Optional k3s image pin
        if (c.k3sVersion != null && !c.k3sVersion.isBlank()) {
            cmd.add("--image");
            cmd.add("docker.io/rancher/k3s:" + c.k3sVersion);
        }
        // Advanced raw k3s args (server-side)
        if (c.extraArgs != null) {
            for (String a : c.extraArgs) {
                if (a != null && !a.isBlank()) {
                    cmd.add("--k3s-arg");
                    // Each extra arg gets the same @server:0 filter. Null or blank entries are
                    // skipped rather than producing an empty flag.
                    cmd.add(a + "@server:0");
                }
            }
        }
        cmd.add("--wait");
        return cmd;
    }

    public CompletableFuture<Integer> createCluster(K3dConfig config) {
        List<String> createCmd = buildCreateCmd(config);
        // Joined only for the log line; the process itself receives the token list.
        String command = String.join(" ", createCmd);

        // A failed existence check yields false, so creation then goes ahead without the delete
        // step.
        return clusterExists(config.name).thenCompose(exists -> {
            CompletableFuture<Integer> preparation = CompletableFuture.completedFuture(0);
            if (Boolean.TRUE.equals(exists)) {
                out.accept("Found leftover k3d cluster " + config.name + " → deleting before create.\n");
                preparation = deleteCluster(config.name);
            }
            // A non-zero code from deleting the leftover cluster becomes the result, and create is
            // not attempted.
            return preparation.thenCompose(code -> {
                if (code != 0) {
                    return CompletableFuture.completedFuture(code);
                }
                out.accept("CREATE: " + command + "\n");
                return ProcessRunner.runCommand(createCmd, out);
            });
        });
    }

    public CompletableFuture<Integer> createRegistry(K3dConfig config) {
        // Returns 0 without running anything when no registry was requested, so callers can chain
        // it unconditionally.
        if (!config.createRegistry) {
            return CompletableFuture.completedFuture(0);
        }

        String command = "k3d registry create " + esc(config.registryName) + " --port " + config.registryPort;
        // A registry that is already listed under this name counts as success and is reused, not
        // recreated.
        return registryExists(config.registryName).thenCompose(exists -> {
            if (Boolean.TRUE.equals(exists)) {
                out.accept("Reusing existing k3d registry " + config.registryName + "\n");
                return CompletableFuture.completedFuture(0);
            }
            out.accept(command + "\n");
            return ProcessRunner.runShell(List.of(command), out);
        });
    }

    /**
     * Any failure of the listing counts as absent, so createRegistry then tries to create the
     * registry.
     */
    private CompletableFuture<Boolean> registryExists(String registryName) {
        return ProcessRunner.runShellCapture("k3d registry list")
                .thenApply(output -> registryListed(output, registryName))
                .exceptionally(ex -> false);
    }

    private boolean registryListed(String output, String registryName) {
        // Takes the first whitespace-separated column of each non-blank line as a name and accepts
        // either the given name or its k3d- prefixed form. Example: the line k3d-myreg registry
        // running matches registryName myreg through prefixedName. The header row NAME is dropped,
        // and null or blank input gives false.
        if (output == null || output.isBlank() || registryName == null || registryName.isBlank()) {
            return false;
        }

        String name = registryName.trim();
        String prefixedName = "k3d-" + name;
        return output.lines()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .filter(line -> !line.equalsIgnoreCase("NAME"))
                .map(line -> line.split("\\s+")[0])
                .anyMatch(first -> first.equals(name) || first.equals(prefixedName));
    }

    private CompletableFuture<Boolean> clusterExists(String clusterName) {
        return ProcessRunner.runShellCapture("k3d cluster list")
                .thenApply(output -> output != null && output.lines()
                        .map(String::trim)
                        .anyMatch(line -> !line.isBlank() && line.startsWith(clusterName + " ")))
                .exceptionally(ex -> false);
    }

    // ─── Middleware (ingress-nginx + dashboard) ───────────────────────────

    public CompletableFuture<Integer> installIngress(String context) {
        // helm upgrade --install creates the release or upgrades an existing one, so this can be
        // rerun on a cluster that already has it. The second command then waits up to 180 seconds
        // for the controller deployment to become available.
        List<String> cmds = new ArrayList<>();
        cmds.add("helm --kube-context " + esc(context)
                + " upgrade --install ingress-nginx ingress-nginx"
                + " --repo https://kubernetes.github.io/ingress-nginx"
                + " -n ingress-nginx --create-namespace");
        cmds.add("kubectl --context " + esc(context)
                + " -n ingress-nginx wait deploy/ingress-nginx-controller"
                + " --for=condition=available --timeout=180s");
        return ProcessRunner.runShell(cmds, out);
    }

    public CompletableFuture<Integer> installDashboard(String context) {
        List<String> cmds = new ArrayList<>();
        // fullnameOverride fixes the resource name prefix that the wait command below uses to find
        // the web deployment. The ingress settings publish the dashboard at dashboard.localhost
        // through the nginx ingress class.
        cmds.add("helm --kube-context " + esc(context)
                + " upgrade --install k8s-dashboard kubernetes-dashboard"
                + " --repo https://kubernetes.github.io/dashboard"
                + " -n kubernetes-dashboard --create-namespace"
                + " --set fullnameOverride=k8s-dashboard-kubernetes-dashboard"
                + " --set service.type=ClusterIP"
                + " --set ingress.enabled=true"
                + " --set ingress.ingressClassName=nginx"
                + " --set ingress.hosts[0].host=dashboard.localhost"
                + " --set ingress.hosts[0].paths[0].path=/"
                + " --set ingress.hosts[0].paths[0].pathType=Prefix");
        cmds.add("kubectl --context " + esc(context)
                + " -n kubernetes-dashboard wait deploy/k8s-dashboard-kubernetes-dashboard-web"
                + " --for=condition=available --timeout=180s");
        return ProcessRunner.runShell(cmds, out);
    }

    public CompletableFuture<Integer> addHostEntry(String host) {
        // Runs on the common ForkJoinPool because supplyAsync is given no executor. A null or
        // blank host is a no-op returning 0.
        return CompletableFuture.supplyAsync(() -> {
            if (host == null || host.isBlank()) {
                return 0;
            }
            Path hosts = hostsFile();
            try {
                String content = Files.exists(hosts) ? Files.readString(hosts, StandardCharsets.UTF_8) : "";
                // Any occurrence of the host text anywhere in the file, even as part of a longer
                // name, counts as already present, and nothing is written.
                if (content.contains(host)) {
                    return 0;
                }
                String prefix = content.endsWith(System.lineSeparator()) || content.isBlank()
                        ? ""
                        : System.lineSeparator();
                // CREATE plus APPEND creates the file when it is missing and otherwise adds to its
                // end, leaving existing entries untouched.
                Files.writeString(
                        hosts,
                        prefix + "127.0.0.1 " + host + System.lineSeparator(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
                out.accept("Added hosts entry for " + host + "\n");
                return 0;
            } catch (Exception ex) {
                out.accept("Failed to update hosts file " + hosts + ": " + ex.getMessage() + "\n");
                return 1;
            }
        });
    }

    // ─── Readiness + lifecycle + agents ───────────────────────────────────

    public CompletableFuture<Boolean> waitReady(String context) {
        // Takes a single snapshot with no retry. A node counts as ready when any of its conditions
        // has type Ready and status True, and the result is true only when at least one node
        // exists and all are ready. For example, 2/3 ready gives false, and so does an empty items
        // array. Only parse errors are turned into false here.
        return ProcessRunner.runShellCapture("kubectl --context " + esc(context) + " get nodes -o json")
                .thenApply(json -> {
                    try {
                        JsonNode items = new ObjectMapper().readTree(json).path("items");
                        int total = 0;
                        int ready = 0;
                        for (JsonNode n : items) {
                            total++;
                            for (JsonNode c : n.path("status").path("conditions")) {
                                if ("Ready".equals(c.path("type").asText()) && "True".equals(c.path("status").asText())) {
                                    ready++;
                                    break;
                                }
                            }
                        }
                        out.accept("Nodes Ready: " + ready + "/" + total + "\n");
                        return total > 0 && ready == total;
                    } catch (Exception ex) {
                        return false;
                    }
                });
    }

    public CompletableFuture<Integer> stopCluster(String name) {
        return runClusterLifecycle("stop", name);
    }

    public CompletableFuture<Integer> startCluster(String name) {
        return runClusterLifecycle("start", name);
    }

    public CompletableFuture<Integer> deleteCluster(String name) {
        return runClusterLifecycle("delete", name);
    }

    public CompletableFuture<Integer> addAgentNodes(String clusterName, int replicas) {
        // The node name is the cluster name plus -agent, and --replicas sets how many agents are
        // created from it.
        String cmd = "k3d node create " + esc(clusterName + "-agent")
                + " --cluster " + esc(clusterName)
                + " --role agent --replicas " + replicas + " --wait";
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out);
    }

    public CompletableFuture<Integer> deleteNode(String nodeName) {
        String cmd = "k3d node delete " + esc(nodeName);
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out);
    }

    public CompletableFuture<String> clusterInfo(String clusterName, String context) {
        // The three captures start at once and are combined in a fixed order. Only the kube-system
        // query goes through safeCapture, so its failure becomes empty text, while a failure of
        // the node or cluster listing fails the whole result. The context is its own token, so it
        // is not escaped.
        CompletableFuture<String> nodes = ProcessRunner.runCommandCapture(List.of(
                "kubectl", "--context", context, "get", "nodes", "-o", "wide"));
        CompletableFuture<String> sys = safeCapture(List.of(
                "kubectl", "--context", context, "-n", "kube-system", "get", "svc", "-o", "wide"));
        CompletableFuture<String> clusters = ProcessRunner.runCommandCapture(List.of("k3d", "cluster", "list"));
        return nodes
                .thenCombine(sys, (a, b) -> "NODES:\n" + a + "\n\nKUBE-SYSTEM SVCs:\n" + b)
                .thenCombine(clusters, (left, right) -> left + "\n\nK3D CLUSTERS:\n" + right);
    }

    // ─── Util ─────────────────────────────────────────────────────────────

    private static String esc(String s) {
        // A null value becomes an empty string, which drops the argument from the shell line.
        if (s == null) {
            return "";
        }
        // Values made only of letters, digits and . _ : @ / + - pass unchanged, such as k3d-dev.
        // Anything else is wrapped in double quotes with inner double quotes backslash-escaped, so
        // my ctx becomes "my ctx".
        return s.matches("^[A-Za-z0-9._:@/+-]+$") ? s : "\"" + s.replace("\"", "\\\"") + "\"";
    }

    private CompletableFuture<Integer> runClusterLifecycle(String verb, String clusterName) {
        // A null or blank name runs the verb with no cluster argument and never reaches the Docker
        // fallback, because the fallback needs a name to filter containers.
        String normalized = clusterName == null ? "" : clusterName.trim();
        List<String> command = normalized.isBlank()
                ? List.of("k3d", "cluster", verb)
                : List.of("k3d", "cluster", verb, normalized);
        out.accept(String.join(" ", command) + "\n");
        return ProcessRunner.runCommand(command, out)
                .thenCompose(code -> {
                    if (code == 0 || normalized.isBlank()) {
                        return CompletableFuture.completedFuture(code);
                    }
                    out.accept("k3d lifecycle command failed, attempting Docker fallback.\n");
                    return dockerLifecycleFallback(verb, normalized);
                });
    }

    private CompletableFuture<Integer> dockerLifecycleFallback(String verb, String clusterName) {
        // With no matching containers, delete still removes the cluster network and reports that
        // step's code, while stop and start report 1 because there was nothing to act on.
        return listClusterContainers(clusterName).thenCompose(containers -> {
            if (containers.isEmpty()) {
                if ("delete".equals(verb)) {
                    return removeClusterNetwork(clusterName);
                }
                return CompletableFuture.completedFuture(1);
            }

            // Containers are handled one after another, and each step runs only when the previous
            // code was 0, so the first failure is carried to the end. A verb other than stop,
            // start or delete produces no command and turns a code of 0 into 1.
            CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
            for (String container : containers) {
                List<String> command = switch (verb) {
                    case "stop" -> List.of("docker", "stop", container);
                    case "start" -> List.of("docker", "start", container);
                    case "delete" -> List.of("docker", "rm", "-f", container);
                    default -> List.of();
                };
                chain = chain.thenCompose(code -> {
                    if (code != 0 || command.isEmpty()) {
                        return CompletableFuture.completedFuture(code == 0 ? 1 : code);
                    }
                    out.accept(String.join(" ", command) + "\n");
                    return ProcessRunner.runCommand(command, out);
                });
            }

            if (!"delete".equals(verb)) {
                return chain;
            }

            // The cluster network is removed only after every container was removed with code 0.
            return chain.thenCompose(code -> {
                if (code != 0) {
                    return CompletableFuture.completedFuture(code);
                }
                return removeClusterNetwork(clusterName);
            });
        });
    }

    private CompletableFuture<List<String>> listClusterContainers(String clusterName) {
        // Filters by the k3d.cluster label, then keeps only names starting with k3d-<name>-, for
        // example k3d-dev-server-0 for cluster dev. Any failure gives an empty list, which the
        // fallback treats as no containers.
        return ProcessRunner.runCommandCapture(List.of("docker", "ps", "-a",
                        "--filter", "label=k3d.cluster=" + clusterName, "--format", "{{.Names}}"))
                .thenApply(output -> output.lines()
                        .map(String::trim)
                        .filter(line -> !line.isBlank())
                        .filter(line -> line.startsWith("k3d-" + clusterName + "-"))
                        .toList())
                .exceptionally(ex -> List.of());
    }

    private CompletableFuture<Integer> removeClusterNetwork(String clusterName) {
        List<String> remove = List.of("docker", "network", "rm", "k3d-" + clusterName);
        out.accept(String.join(" ", remove) + "\n");
        // Exceptions from the run become 0, but a non-zero exit code from docker is still returned
        // as is.
        return ProcessRunner.runCommand(remove, out).exceptionally(ex -> 0);
    }

    private CompletableFuture<String> safeCapture(List<String> command) {
        return ProcessRunner.runCommandCapture(command).exceptionally(ex -> "");
    }

    private Path hostsFile() {
        // Windows is detected from os.name, and SystemRoot gives the system directory, with
        // C:\Windows when it is unset. Every other system uses /etc/hosts.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String root = System.getenv("SystemRoot");
            if (root == null || root.isBlank()) {
                root = "C:\\Windows";
            }
            return Path.of(root, "System32", "drivers", "etc", "hosts");
        }
        return Path.of("/etc/hosts");
    }

    @SuppressWarnings("unused")
    private static String q(String s) {
        return "'" + s.replace("'", "'\"'\"'") + "'";
    }
}
