/*
 * Drives local k3d clusters by building k3d, kubectl, helm and docker command lines, running them
 * through ProcessRunner and returning CompletableFutures that carry exit codes, booleans or
 * captured text. Steps are chained with thenCompose, so each command starts only after the
 * previous future completes. All progress text, echoed commands and visible process output go to
 * the one Consumer given at construction. Cleanup and probe failures are mostly turned into 0,
 * false or empty results. Failed lifecycle commands fall back to docker calls on containers named
 * k3d-<cluster>-*. Deleting a cluster also removes its docker network, its image volume and its
 * kubeconfig entries, and removes registry containers once no cluster containers remain.
 */
package com.jalvezo.studio.modules.setup.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.modules.setup.model.K3dConfig;
import com.jalvezo.studio.service.KubeConfigCleaner;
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

public class K3dService {

    /**
     * Shared output sink. Every message written to it ends with a newline. It is also passed to
     * ProcessRunner for commands whose output should be shown, while quiet commands get a no-op
     * consumer instead.
     */
    private final Consumer<String> out;
    public K3dService(Consumer<String> out) { this.out = out; }

    /**
     * Prefixes the cluster name with k3d-, so cluster dev maps to context k3d-dev.
     */
    public String runtimeContextOf(String clusterName) { return "k3d-" + clusterName; }

    public CompletableFuture<Integer> renameContext(String currentContext, String desiredContext) {
        // When either name is missing or the two are equal there is nothing to rename, so the
        // future completes at once with 0 and no kubectl command runs.
        if (currentContext == null || currentContext.isBlank()
                || desiredContext == null || desiredContext.isBlank()
                || currentContext.equals(desiredContext)) {
            return CompletableFuture.completedFuture(0);
        }
        // The escaped string is only echoed to the sink. The commands that actually run are passed
        // as argument lists, so no shell quoting applies to them.
        String cmd = "kubectl config rename-context " + esc(currentContext) + " " + esc(desiredContext);
        // The delete-context result is ignored, and an exception from it becomes 0. So
        // rename-context always runs next, and its exit code alone is returned.
        out.accept(cmd + "\n");
        // drop any existing context with the target name so the rename can succeed
        return ProcessRunner.runCommand(
                        java.util.List.of("kubectl", "config", "delete-context", desiredContext.trim()),
                        line -> {}
                ).exceptionally(err -> 0)
                .thenCompose(ignored -> ProcessRunner.runCommand(
                        java.util.List.of("kubectl", "config", "rename-context", currentContext, desiredContext), out));
    }

    /**
     * For name dev, 1 server, 2 agents and httpPort 8080, the list begins k3d cluster create dev
     * --servers 1 --agents 2 --port 8080:80@loadbalancer. A null port adds no mapping.
     */
    public List<String> buildCreateCmd(K3dConfig s) {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("k3d"); cmd.add("cluster"); cmd.add("create"); cmd.add(s.name);
        cmd.add("--servers"); cmd.add(Integer.toString(s.servers));
        cmd.add("--agents");  cmd.add(Integer.toString(s.agents));
        // include load balancer ports only if enabled
        if (s.httpPort != null)  { cmd.add("--port"); cmd.add(s.httpPort + ":80@loadbalancer"); }
        if (s.httpsPort != null) { cmd.add("--port"); cmd.add(s.httpsPort + ":443@loadbalancer"); }
        // disable Traefik
        cmd.add("--k3s-arg"); cmd.add("--disable=traefik@server:0");

        // optional k3s image pin
        if (s.k3sVersion != null && !s.k3sVersion.isBlank()) {
            // The version string is used as the image tag, so a null or blank k3sVersion adds no
            // --image flag.
            cmd.add("--image");
            cmd.add("docker.io/rancher/k3s:" + s.k3sVersion);
        }

        // extra args, last
        if (s.extraArgs != null) {
            // Each non-blank entry gets its own --k3s-arg and is scoped to the first server, so
            // --disable=metrics-server becomes --disable=metrics-server@server:0. Null and blank
            // entries are skipped.
            for (String a : s.extraArgs) {
                if (a != null && !a.isBlank()) {
                    cmd.add("--k3s-arg");
                    cmd.add(a + "@server:0");
                }
            }
        }

        cmd.add("--wait");
        return cmd;
    }

    public CompletableFuture<Integer> createCluster(K3dConfig spec) {
        // The list is built once. It is joined with spaces only for the CREATE echo and is passed
        // unchanged to runCommand.
        List<String> command = buildCreateCmd(spec);
        String cmd = String.join(" ", command);
        return clusterExists(spec.name).thenCompose(exists -> {
            CompletableFuture<Integer> cleanup = CompletableFuture.completedFuture(0);
            // A cluster of the same name is deleted before creating. If that delete returns
            // nonzero, the code is returned as the result and create is skipped.
            if (exists) {
                out.accept("Found leftover k3d cluster " + spec.name + " \u2192 deleting before create.\n");
                cleanup = deleteCluster(spec.name);
            }
            return cleanup.thenCompose(code -> {
                if (code != 0) return CompletableFuture.completedFuture(code);
                out.accept("CREATE: " + cmd + "\n");
                return ProcessRunner.runCommand(command, out);
            });
        });
    }

    /**
     * Returns 0 without running anything when createRegistry is off or a matching registry is
     * already listed. Otherwise it returns the exit code of k3d registry create.
     */
    public CompletableFuture<Integer> createRegistry(K3dConfig s) {
        if (!s.createRegistry) {
            return CompletableFuture.completedFuture(0);
        }
        String cmd = "k3d registry create " + esc(s.registryName) + " --port " + s.registryPort;
        return registryExists(s.registryName).thenCompose(exists -> {
            if (exists) {
                out.accept("Reusing existing k3d registry " + s.registryName + "\n");
                return CompletableFuture.completedFuture(0);
            }
            out.accept(cmd + "\n");
            // A null registryName is sent as an empty argument, and esc prints nothing for it in
            // the echoed line.
            return ProcessRunner.runCommand(java.util.List.of(
                    "k3d", "registry", "create", s.registryName == null ? "" : s.registryName,
                    "--port", String.valueOf(s.registryPort)), out);
        });
    }

    /**
     * Any failure of the listing counts as not found, which leads createRegistry to attempt a
     * fresh create.
     */
    private CompletableFuture<Boolean> registryExists(String registryName) {
        String cmd = "k3d registry list";
        return ProcessRunner.runShellCapture(cmd)
                .thenApply(output -> registryListed(output, registryName))
                .exceptionally(error -> false);
    }

    /**
     * Matches the first column of each trimmed, non-blank line, skipping a line that is exactly
     * NAME. A line matches if its first column equals either the plain name or its k3d- form, so
     * for name reg a row named k3d-reg matches.
     */
    private boolean registryListed(String output, String registryName) {
        if (output == null || output.isBlank() || registryName == null || registryName.isBlank()) {
            return false;
        }
        String normalized = registryName.trim();
        String runtimeName = "k3d-" + normalized;
        return output.lines()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .filter(line -> !line.equalsIgnoreCase("NAME"))
                .map(line -> line.split("\\s+")[0])
                .anyMatch(first -> first.equals(normalized) || first.equals(runtimeName));
    }

    /**
     * A cluster counts as present only when a trimmed line starts with the name plus a space, so
     * dev matches a row starting dev but not one starting dev2. Errors give false, so
     * createCluster then skips the pre-delete.
     */
    private CompletableFuture<Boolean> clusterExists(String clusterName) {
        String cmd = "k3d cluster list";
        return ProcessRunner.runShellCapture(cmd)
                .thenApply(output -> output != null && output.lines()
                        .map(String::trim)
                        .anyMatch(line -> !line.isBlank() && line.startsWith(clusterName + " ")))
                .exceptionally(error -> false);
    }

    /**
     * Two shell lines go to runShell as one list. First, helm installs or upgrades ingress-nginx
     * into its own namespace. Then kubectl waits up to 180 seconds for the controller deployment.
     * The context goes through esc because these strings are shell-parsed.
     */
    public CompletableFuture<Integer> installIngress(String context) {
        return ProcessRunner.runShell(java.util.List.of(
                "helm --kube-context " + esc(context)
                        + " upgrade --install ingress-nginx ingress-nginx"
                        + " --repo https://kubernetes.github.io/ingress-nginx"
                        + " -n ingress-nginx --create-namespace",
                "kubectl --context " + esc(context)
                        + " -n ingress-nginx wait deploy/ingress-nginx-controller --for=condition=available --timeout=180s"
        ), out);
    }

    /**
     * Exposes the dashboard through an nginx Ingress on dashboard.localhost. The waited deployment
     * name is the fullnameOverride value plus -web, so the two must be changed together.
     */
    public CompletableFuture<Integer> installDashboard(String context) {
        return ProcessRunner.runShell(java.util.List.of(
                "helm --kube-context " + esc(context)
                        + " upgrade --install k8s-dashboard kubernetes-dashboard"
                        + " --repo https://kubernetes.github.io/dashboard"
                        + " -n kubernetes-dashboard --create-namespace"
                        + " --set fullnameOverride=k8s-dashboard-kubernetes-dashboard"
                        + " --set service.type=ClusterIP"
                        + " --set ingress.enabled=true"
                        + " --set ingress.ingressClassName=nginx"
                        + " --set ingress.hosts[0].host=dashboard.localhost"
                        + " --set ingress.hosts[0].paths[0].path=/"
                        + " --set ingress.hosts[0].paths[0].pathType=Prefix",
                "kubectl --context " + esc(context)
                        + " -n kubernetes-dashboard wait deploy/k8s-dashboard-kubernetes-dashboard-web"
                        + " --for=condition=available --timeout=180s"
        ), out);
    }

    /**
     * Runs on the common pool because it blocks on file IO. Returns 0 for a blank host, an
     * existing entry or a successful append. Returns 1 and writes a message when reading or
     * writing the hosts file fails.
     */
    public CompletableFuture<Integer> addHostEntry(String host) {
        return CompletableFuture.supplyAsync(() -> {
            if (host == null || host.isBlank()) return 0;
            Path hostsFile = hostsFile();
            try {
                String content = Files.exists(hostsFile)
                        ? Files.readString(hostsFile, StandardCharsets.UTF_8)
                        : "";
                // A plain substring test over the whole file, so any occurrence of the host text
                // counts as already present.
                if (content.contains(host)) {
                    return 0;
                }
                String prefix = content.endsWith(System.lineSeparator()) || content.isBlank()
                        ? ""
                        : System.lineSeparator();
                Files.writeString(
                        hostsFile,
                        prefix + "127.0.0.1 " + host + System.lineSeparator(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND
                );
                out.accept("Added hosts entry for " + host + "\n");
                return 0;
            } catch (Exception e) {
                out.accept("Failed to update hosts file " + hostsFile + ": " + e.getMessage() + "\n");
                return 1;
            }
        });
    }

    /**
     * A single check, not a polling loop. It completes true only when at least one node exists and
     * every node has a Ready condition with status True. Output that cannot be parsed gives false.
     */
    public CompletableFuture<Boolean> waitReady(String context) {
        String cmd = "kubectl --context " + esc(context) + " get nodes -o json";
        return ProcessRunner.runShellCapture(cmd).thenApply(json -> {
            try {
                var m = new ObjectMapper(); var root = m.readTree(json);
                int total=0, ready=0;
                for (JsonNode n : root.path("items")) {
                    total++;
                    // The inner loop stops at the first Ready/True condition, so each node is
                    // counted at most once. With two of three nodes ready it prints Nodes Ready:
                    // 2/3 and returns false.
                    for (JsonNode c : n.path("status").path("conditions"))
                        if ("Ready".equals(c.path("type").asText()) &&
                                "True".equals(c.path("status").asText())) { ready++; break; }
                }
out.accept("Nodes Ready: " + ready + "/" + total + "\n");
                return total>0 && ready==total;
            }catch(Exception e){ return false; }
        });
    }

    public CompletableFuture<Integer> stopCluster(String name) {
        return runClusterLifecycle("stop", name);
    }

    public CompletableFuture<Integer> startCluster(String name) {
        return runClusterLifecycle("start", name);
    }

    /**
     * Deletes the trimmed name through k3d, or through the docker fallback, then removes leftover
     * docker resources and kubeconfig entries. The result is always the lifecycle exit code,
     * whatever the cleanup steps return. A blank name skips cleanup.
     */
    public CompletableFuture<Integer> deleteCluster(String name) {
        var runtimeName = name == null ? "" : name.trim();
        return runClusterLifecycle("delete", runtimeName).thenCompose(code -> {
            if (runtimeName.isBlank()) {
                return CompletableFuture.completedFuture(code);
            }
            return cleanupLeftoverDockerResources(runtimeName)
                    .thenCompose(ignored -> KubeConfigCleaner.cleanupClusterEntries(null, "k3d", runtimeName, out))
                    .thenApply(ignored -> code);
        });
    }

    /**
     * Adds replicas agent nodes in one k3d call. A null clusterName appears as the text null in
     * both the node name and the --cluster argument.
     */
    public CompletableFuture<Integer> addAgentNodes(String clusterName, int replicas) {
        String cmd = "k3d node create " + esc(clusterName + "-agent")
                + " --cluster " + esc(clusterName)
                + " --role agent"
                + " --replicas " + replicas
                + " --wait";
        out.accept(cmd + "\n");
        return ProcessRunner.runCommand(java.util.List.of(
                "k3d", "node", "create", clusterName + "-agent",
                "--cluster", String.valueOf(clusterName),
                "--role", "agent",
                "--replicas", Integer.toString(replicas),
                "--wait"), out);
    }

    public CompletableFuture<Integer> deleteNode(String nodeName) {
        String cmd = "k3d node delete " + esc(nodeName);
        out.accept(cmd + "\n");
        return ProcessRunner.runCommand(java.util.List.of("k3d", "node", "delete", nodeName == null ? "" : nodeName), out);
    }

    /**
     * Starts three captures at once and joins them into sections: nodes, then kube-system
     * services, then k3d clusters. Only the services capture falls back to empty text, so a
     * failure of either of the other two fails the whole future.
     */
    public CompletableFuture<String> clusterInfo(String name, String context) {
        var a = ProcessRunner.runCommandCapture(java.util.List.of("kubectl","--context",context, "get","nodes","-o","wide"));
        var b = safeCapture(java.util.List.of("kubectl","--context",context, "-n","kube-system","get","svc","-o","wide"));
        var c = ProcessRunner.runCommandCapture(java.util.List.of("k3d","cluster","list"));
        return a.thenCombine(b,(x,y)->"NODES:\n"+x+"\n\nKUBE-SYSTEM SVCs:\n"+y)
                .thenCombine(c,(x,y)->x+"\n\nK3D CLUSTERS:\n"+y);
    }

    /**
     * Leaves tokens made only of letters, digits and . _ : @ / + - unchanged. Anything else is
     * wrapped in double quotes with inner quotes backslash-escaped, so my ctx becomes "my ctx".
     * Null becomes an empty string.
     */
    private static String esc(String s){
        if (s == null) return "";
        if (s.matches("^[A-Za-z0-9._:@/+-]+$")) return s;
        return "\"" + s.replace("\"","\\\"") + "\"";
    }
    /**
     * A blank name runs the bare k3d cluster action with no cluster argument. No docker fallback
     * is tried then, because there is no name to match containers by.
     */
    private CompletableFuture<Integer> runClusterLifecycle(String action, String name) {
        var runtimeName = name == null ? "" : name.trim();
        List<String> command = runtimeName.isBlank()
                ? List.of("k3d", "cluster", action)
                : List.of("k3d", "cluster", action, runtimeName);
        out.accept(String.join(" ", command) + "\n");
        return ProcessRunner.runCommand(command, out).thenCompose(exit -> {
            if (exit != 0 && !runtimeName.isBlank()) {
                out.accept("k3d lifecycle command failed, attempting Docker fallback.\n");
                return dockerLifecycleFallback(action, runtimeName);
            }
            return CompletableFuture.completedFuture(exit);
        });
    }

    /**
     * With no matching containers, delete still removes the cluster network and reports 0, while
     * stop and start report 1.
     */
    private CompletableFuture<Integer> dockerLifecycleFallback(String action, String clusterName) {
        return listClusterContainers(clusterName).thenCompose(containers -> {
            if (containers.isEmpty()) {
                return "delete".equals(action)
                        ? removeClusterNetwork(clusterName)
                        : CompletableFuture.completedFuture(1);
            }
            CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
            for (String container : containers) {
                List<String> command = switch (action) {
                    case "stop" -> List.of("docker", "stop", container);
                    case "start" -> List.of("docker", "start", container);
                    case "delete" -> List.of("docker", "rm", "-f", container);
                    default -> List.of();
                };
                // Commands run one at a time. Once a step returns nonzero, the remaining
                // containers are skipped and that code is passed on. An unknown action turns a 0
                // into 1 without running anything.
                chain = chain.thenCompose(code -> {
                    if (code != 0 || command.isEmpty()) {
                        return CompletableFuture.completedFuture(code == 0 ? 1 : code);
                    }
                    out.accept(String.join(" ", command) + "\n");
                    return ProcessRunner.runCommand(command, out);
                });
            }
            if (!"delete".equals(action)) {
                return chain;
            }
            // The network is removed only after every container was removed with exit 0. Otherwise
            // the failing code is returned.
            return chain.thenCompose(code -> code == 0 ? removeClusterNetwork(clusterName) : CompletableFuture.completedFuture(code));
        });
    }

    /**
     * Only containers that k3d labelled with this cluster count, so cluster dev does not match
     * containers of cluster dev-2. Any docker failure gives an empty list.
     */
    private CompletableFuture<List<String>> listClusterContainers(String clusterName) {
        return ProcessRunner.runCommandCapture(List.of("docker", "ps", "-a",
                        "--filter", "label=k3d.cluster=" + clusterName, "--format", "{{.Names}}"))
                .thenApply(output -> output.lines()
                        .map(String::trim)
                        .filter(name -> !name.isBlank())
                        .filter(name -> name.startsWith("k3d-" + clusterName + "-"))
                        .toList())
                .exceptionally(error -> List.of());
    }

    /**
     * Best effort: output is discarded, exceptions become 0, and the result is always 0, even when
     * docker reports an error.
     */
    private CompletableFuture<Integer> removeClusterNetwork(String clusterName) {
        List<String> command = List.of("docker", "network", "rm", "k3d-" + clusterName);
        out.accept(String.join(" ", command) + "\n");
        return ProcessRunner.runCommand(command, line -> {})
                .exceptionally(error -> 0)
                .thenApply(ignored -> 0);
    }

    /**
     * Containers are force-removed first, each with its error swallowed, because docker refuses to
     * remove a network that still has containers attached. Next come the network and the
     * k3d-<cluster>-images volume, then unused registries.
     */
    private CompletableFuture<Integer> cleanupLeftoverDockerResources(String clusterName) {
        return listClusterContainers(clusterName).thenCompose(leftover -> {
            CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
            for (String container : leftover) {
                chain = chain.thenCompose(ignored -> ProcessRunner.runCommand(
                        List.of("docker", "rm", "-f", container), line -> {}
                ).exceptionally(err -> 0));
            }

            return chain
                    .thenCompose(ignored -> ProcessRunner.runCommand(
                            List.of("docker", "network", "rm", "k3d-" + clusterName), line -> {}
                    ).exceptionally(err -> 0))
                    .thenCompose(ignored -> ProcessRunner.runCommand(
                            List.of("docker", "volume", "rm", "-f", "k3d-" + clusterName + "-images"), line -> {}
                    ).exceptionally(err -> 0))
                    .thenCompose(ignored -> cleanupUnusedK3dRegistryIfNoClustersRemain());
        });
    }

    /**
     * Registries are removed only when no other container name starts with k3d-. If
     * k3d-dev-server-0 remains, nothing is removed. If only k3d-registry.local remains, it is
     * force-removed. A failed listing gives empty text, so nothing is removed.
     */
    private CompletableFuture<Integer> cleanupUnusedK3dRegistryIfNoClustersRemain() {
        return ProcessRunner.runCommandCapture(List.of("docker", "ps", "-a", "--format", "{{.Names}}"))
                .exceptionally(err -> "")
                .thenCompose(output -> {
                    List<String> names = output.lines().map(String::trim).filter(s -> !s.isBlank()).toList();
                    boolean hasOtherK3dCluster = names.stream().anyMatch(n -> n.startsWith("k3d-") && !n.startsWith("k3d-registry."));
                    if (hasOtherK3dCluster) {
                        return CompletableFuture.completedFuture(0);
                    }
                    List<String> registries = names.stream().filter(n -> n.startsWith("k3d-registry.")).toList();
                    CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
                    for (String reg : registries) {
                        chain = chain.thenCompose(ignored -> {
                            out.accept("Removing unused k3d registry: " + reg + "\n");
                            return ProcessRunner.runCommand(List.of("docker", "rm", "-f", reg), line -> {})
                                    .exceptionally(err -> 0);
                        });
                    }
                    return chain.thenApply(ignored -> 0);
                });
    }

    /**
     * Turns any failure into empty text, so a missing section does not fail the combined result.
     */
    private CompletableFuture<String> safeCapture(java.util.List<String> command) {
        return ProcessRunner.runCommandCapture(command).exceptionally(error -> "");
    }

    /**
     * On Windows the hosts file lives under SystemRoot, which defaults to C:\Windows when that
     * variable is unset or blank. Every other OS uses /etc/hosts.
     */
    private Path hostsFile() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String systemRoot = System.getenv("SystemRoot");
            if (systemRoot == null || systemRoot.isBlank()) {
                systemRoot = "C:\\Windows";
            }
            return Path.of(systemRoot, "System32", "drivers", "etc", "hosts");
        }
        return Path.of("/etc/hosts");
    }

    private static String q(String s){ return "'" + s.replace("'", "'\"'\"'") + "'"; }
}
