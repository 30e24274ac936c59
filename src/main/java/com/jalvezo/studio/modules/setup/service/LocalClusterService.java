/*
 * Lists the local clusters of the four providers on this machine and runs their lifecycle
 * operations through the provider services. listClusters asks every installed tool at once: k3d
 * and minikube through their JSON listings, kind through its cluster and node lists plus docker
 * inspect of the node containers, MicroK8s through its status. A tool that is missing or fails
 * adds no rows. Each row keeps the provider's own kube context name; ClusterInventoryService
 * matches it to the renamed context the wizard leaves behind. The command methods return the text
 * of what the matching operation runs, for previews.
 */
package com.jalvezo.studio.modules.setup.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.modules.settings.model.LocalClusterRow;
import com.jalvezo.studio.service.ProcessRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class LocalClusterService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Consumer<String> out;
    private final K3dService k3d;
    private final MinikubeService minikube;
    private final KindService kind;
    private final MicroK8sService microK8s;

    public LocalClusterService(Consumer<String> out) {
        // A null sink becomes a no-op, and it is assigned before the provider services are built
        // so each of them receives this non-null sink rather than the argument.
        this.out = out != null ? out : s -> {
        };
        this.k3d = new K3dService(this.out);
        this.minikube = new MinikubeService(this.out);
        this.kind = new KindService(this.out);
        this.microK8s = new MicroK8sService(this.out);
    }

    /** Rows come in provider order: k3d, Minikube, kind, MicroK8s. */
    public CompletableFuture<List<LocalClusterRow>> listClusters() {
        // All four listings are requested before any is awaited. listIfInstalled turns a missing
        // tool or a failed listing into an empty list, so one provider's failure leaves the other
        // providers' rows in place.
        List<CompletableFuture<List<LocalClusterRow>>> sources = List.of(
                listIfInstalled("k3d", this::listK3d),
                listIfInstalled("minikube", this::listMinikube),
                listIfInstalled("kind", this::listKind),
                listIfInstalled("microk8s", this::listMicroK8s));
        // Joining the sources in list order, not completion order, keeps the provider order; a k3d
        // listing that finishes last still comes first.
        return CompletableFuture.allOf(sources.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> sources.stream().flatMap(source -> source.join().stream()).toList());
    }

    /**
     * MicroK8s takes no name because listMicroK8s only ever produces one row for it. An unknown
     * provider id yields a failed future, not a thrown exception.
     */
    public CompletableFuture<Integer> start(LocalClusterRow row) {
        return switch (row.providerId()) {
            case "k3d" -> k3d.startCluster(row.runtimeName());
            case "minikube" -> minikube.start(row.runtimeName());
            case "kind" -> kind.startCluster(row.runtimeName());
            case "microk8s" -> microK8s.start();
            default -> unsupported(row, "start");
        };
    }

    public CompletableFuture<Integer> stop(LocalClusterRow row) {
        return switch (row.providerId()) {
            case "k3d" -> k3d.stopCluster(row.runtimeName());
            case "minikube" -> minikube.stop(row.runtimeName());
            case "kind" -> kind.stopCluster(row.runtimeName());
            case "microk8s" -> microK8s.stop();
            default -> unsupported(row, "stop");
        };
    }

    /** For MicroK8s this is a reset, which deletes the local MicroK8s state. */
    public CompletableFuture<Integer> delete(LocalClusterRow row) {
        return switch (row.providerId()) {
            case "k3d" -> k3d.deleteCluster(row.runtimeName());
            case "minikube" -> minikube.delete(row.runtimeName());
            case "kind" -> kind.deleteCluster(row.runtimeName());
            case "microk8s" -> microK8s.reset();
            default -> unsupported(row, "delete");
        };
    }

    /** Starts again only when the stop returned 0; otherwise the stop's code is the result. */
    public CompletableFuture<Integer> restart(LocalClusterRow row) {
        // For example, a stop that returns 1 makes the restart complete with 1, and start never
        // runs.
        return stop(row).thenCompose(code -> code == 0 ? start(row) : CompletableFuture.completedFuture(code));
    }

    /**
     * targetNodes is the total node count. The server nodes stay, so k3d adds or removes agents and
     * Minikube adds or removes worker nodes, the newest first. kind and MicroK8s cannot scale.
     */
    public CompletableFuture<Integer> scale(LocalClusterRow row, int targetNodes) {
        if (!row.supportsScale()) {
            return unsupported(row, "scale");
        }
        // The floor is the server count, and at least 1: with 1 server, a target of 0 fails with
        // "The cluster needs at least 1 node(s)." before any command runs.
        if (targetNodes < Math.max(1, row.serverCount())) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "The cluster needs at least " + Math.max(1, row.serverCount()) + " node(s)."));
        }
        int current = row.nodeCount();
        // The chain starts at 0 so each step runs only while every earlier step returned 0; the
        // first non-zero code skips the remaining steps and becomes the result.
        CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
        if (row.isK3d()) {
            if (targetNodes > current) {
                // k3d adds all missing agents in one call: 1 server and 1 agent (2 nodes) scaled
                // to 4 adds 2.
                return k3d.addAgentNodes(row.runtimeName(), targetNodes - current);
            }
            // Agents go from the highest index down to targetNodes minus serverCount: 1 server and
            // 3 agents scaled to 2 deletes agent-2, then agent-1, keeping agent-0. A target equal
            // to the current count runs no step and completes with 0.
            for (int agent = row.agentCount() - 1; agent >= targetNodes - row.serverCount(); agent--) {
                String node = "k3d-" + row.runtimeName() + "-agent-" + agent;
                chain = chain.thenCompose(code -> code == 0 ? k3d.deleteNode(node) : CompletableFuture.completedFuture(code));
            }
            return chain;
        }
        // Every row that passes the checks and is not k3d is scaled as a Minikube profile, one
        // addNode call per missing node: 1 node scaled to 3 adds two in turn. At most one of these
        // two loops runs.
        for (int node = current; node < targetNodes; node++) {
            chain = chain.thenCompose(code -> code == 0 ? minikube.addNode(row.runtimeName()) : CompletableFuture.completedFuture(code));
        }
        // The highest-numbered nodes go first: 3 nodes scaled to 1 deletes profile-m03, then
        // profile-m02.
        for (int node = current; node > targetNodes; node--) {
            String name = minikubeNodeName(row.runtimeName(), node);
            chain = chain.thenCompose(code -> code == 0 ? minikube.deleteNode(row.runtimeName(), name) : CompletableFuture.completedFuture(code));
        }
        return chain;
    }

    /**
     * An unknown provider gives an empty string here and in the other command methods, so
     * restartCommand then yields just " && ".
     */
    public String startCommand(LocalClusterRow row) {
        return switch (row.providerId()) {
            case "k3d" -> "k3d cluster start " + row.runtimeName();
            case "minikube" -> "minikube start -p " + row.runtimeName();
            case "kind" -> "docker start $(kind get nodes --name " + row.runtimeName() + ")";
            case "microk8s" -> "microk8s start";
            default -> "";
        };
    }

    public String stopCommand(LocalClusterRow row) {
        return switch (row.providerId()) {
            case "k3d" -> "k3d cluster stop " + row.runtimeName();
            case "minikube" -> "minikube stop -p " + row.runtimeName();
            case "kind" -> "docker stop $(kind get nodes --name " + row.runtimeName() + ")";
            case "microk8s" -> "microk8s stop";
            default -> "";
        };
    }

    public String deleteCommand(LocalClusterRow row) {
        return switch (row.providerId()) {
            case "k3d" -> "k3d cluster delete " + row.runtimeName();
            case "minikube" -> "minikube delete -p " + row.runtimeName();
            case "kind" -> "kind delete cluster --name " + row.runtimeName();
            case "microk8s" -> "microk8s reset --destroy-storage";
            default -> "";
        };
    }

    public String restartCommand(LocalClusterRow row) {
        return stopCommand(row) + " && " + startCommand(row);
    }

    public String scaleCommand(LocalClusterRow row, int targetNodes) {
        if (!row.supportsScale()) {
            return "";
        }
        // The change is signed. For k3d at 3 nodes, a target of 5 prints --replicas 2, and a
        // target of 1 prints the delete template with "# 2 agent(s)", leaving the agent index as a
        // <n> placeholder.
        int change = targetNodes - row.nodeCount();
        if (row.isK3d()) {
            return change > 0
                    ? "k3d node create " + row.runtimeName() + "-agent --cluster " + row.runtimeName()
                            + " --role agent --replicas " + change + " --wait"
                    : "k3d node delete k3d-" + row.runtimeName() + "-agent-<n>  # " + -change + " agent(s)";
        }
        return change > 0
                ? "minikube node add -p " + row.runtimeName() + "  # " + change + " time(s)"
                : "minikube node delete -p " + row.runtimeName() + " <node>  # " + -change + " node(s)";
    }

    public String buildOverview(LocalClusterRow row) {
        return "Runtime name: " + row.runtimeName() + '\n'
                + "Servers: " + row.serverCount() + ", agents: " + row.agentCount() + ", nodes: " + row.nodeCount() + '\n'
                + "Lifecycle operations:\n"
                + "- Start: " + startCommand(row) + '\n'
                + "- Stop: " + stopCommand(row) + '\n'
                + "- " + (row.isMicroK8s() ? "Reset" : "Delete") + ": " + deleteCommand(row) + '\n'
                + "- Scale: " + (row.supportsScale() ? "available" : "not supported") + '\n';
    }

    private CompletableFuture<List<LocalClusterRow>> listIfInstalled(String tool,
                                                                   Supplier<CompletableFuture<List<LocalClusterRow>>> lister) {
        // When the tool is not found on this machine, the lister is never invoked and the provider
        // contributes no rows.
        if (!ProcessRunner.isCommandAvailable(tool)) {
            return CompletableFuture.completedFuture(List.of());
        }
        // A failed listing, including unreadable JSON from readJson, is written to the output sink
        // and replaced by an empty list.
        return lister.get().exceptionally(ex -> {
            out.accept("Failed to list " + tool + " clusters: " + ex.getMessage() + "\n");
            return List.of();
        });
    }

    private CompletableFuture<List<LocalClusterRow>> listK3d() {
        return ProcessRunner.runCommandCapture(List.of("k3d", "cluster", "list", "-o", "json")).thenApply(json -> {
            List<LocalClusterRow> rows = new ArrayList<>();
            for (JsonNode cluster : readJson(json)) {
                String name = cluster.path("name").asText();
                int servers = cluster.path("serversCount").asInt();
                int agents = cluster.path("agentsCount").asInt();
                // A k3d cluster counts as Running when at least one server is running, so a
                // cluster with stopped agents still shows Running.
                String status = cluster.path("serversRunning").asInt() > 0 ? "Running" : "Stopped";
                // The node count is servers plus agents, and the kube context comes from the k3d
                // service rather than the plain cluster name.
                rows.add(new LocalClusterRow("k3d", "k3d", name, name, status, servers, agents, servers + agents,
                        "docker", "-", k3d.runtimeContextOf(name), "-", true));
            }
            return rows;
        });
    }

    private CompletableFuture<List<LocalClusterRow>> listMinikube() {
        return ProcessRunner.runCommandCapture(List.of("minikube", "profile", "list", "-o", "json")).thenApply(json -> {
            List<LocalClusterRow> rows = new ArrayList<>();
            // Only profiles under valid are listed. A Nodes array of 3 with one ControlPlane entry
            // gives 1 server and 2 agents; an empty array is counted as 1 server and 0 agents.
            for (JsonNode profile : readJson(json).path("valid")) {
                String name = profile.path("Name").asText();
                JsonNode config = profile.path("Config");
                int nodes = Math.max(1, config.path("Nodes").size());
                int servers = 0;
                for (JsonNode node : config.path("Nodes")) {
                    servers += node.path("ControlPlane").asBoolean() ? 1 : 0;
                }
                servers = Math.max(1, servers);
                // The Minikube kube context is the profile name itself, and a missing Status shows
                // as Unknown.
                rows.add(new LocalClusterRow("minikube", "Minikube", name, name, profile.path("Status").asText("Unknown"),
                        servers, nodes - servers, nodes, config.path("Driver").asText(),
                        config.path("KubernetesConfig").path("KubernetesVersion").asText(), name, "-", true));
            }
            return rows;
        });
    }

    /** kind keeps no state of its own: each node is a docker container, and the containers tell status and version. */
    private CompletableFuture<List<LocalClusterRow>> listKind() {
        return ProcessRunner.runCommandCapture(List.of("kind", "get", "clusters")).thenCompose(output -> {
            // Blank lines and the tool's no-clusters message are dropped, so an empty install
            // gives no rows instead of a row named after the message.
            List<CompletableFuture<LocalClusterRow>> rows = output.lines().map(String::trim)
                    .filter(line -> !line.isBlank() && !line.toLowerCase().startsWith("no kind clusters"))
                    .map(this::describeKindCluster)
                    .toList();
            // All descriptions are requested before any is awaited and are joined in listing
            // order; if any one fails, allOf fails and listIfInstalled makes the whole kind
            // listing empty.
            return CompletableFuture.allOf(rows.toArray(CompletableFuture[]::new))
                    .thenApply(ignored -> rows.stream().map(CompletableFuture::join).toList());
        });
    }

    private CompletableFuture<LocalClusterRow> describeKindCluster(String name) {
        return ProcessRunner.runCommandCapture(List.of("kind", "get", "nodes", "--name", name)).thenCompose(output -> {
            List<String> nodes = output.lines().map(String::trim)
                    .filter(line -> !line.isBlank() && !line.equalsIgnoreCase("no nodes found"))
                    .toList();
            int servers = (int) nodes.stream().filter(node -> node.contains("control-plane")).count();
            // One docker inspect covers all node containers and prints a running flag and an image
            // per container, such as "true repo/node:tag".
            List<String> inspect = new ArrayList<>(List.of("docker", "inspect", "--format", "{{.State.Running}} {{.Config.Image}}"));
            inspect.addAll(nodes);
            // With no nodes, docker is not run, and an inspect failure becomes empty text; either
            // way the row is still built, shown as Stopped with version "-".
            CompletableFuture<String> states = nodes.isEmpty()
                    ? CompletableFuture.completedFuture("")
                    : ProcessRunner.runCommandCapture(inspect).exceptionally(ex -> "");
            return states.thenApply(text -> {
                // Only lines that split into exactly a flag and an image are kept. The cluster is
                // Running if any node is, and the version is the tag after the last colon of the
                // first node's image, so "repo/node:tag" gives "tag".
                List<String[]> lines = text.lines().map(String::trim).map(line -> line.split(" ")).filter(parts -> parts.length == 2).toList();
                boolean running = lines.stream().anyMatch(parts -> "true".equals(parts[0]));
                String image = lines.isEmpty() ? "" : lines.get(0)[1];
                String version = image.contains(":") ? image.substring(image.lastIndexOf(':') + 1) : "-";
                return new LocalClusterRow("kind", "kind", name, name, running ? "Running" : "Stopped",
                        servers, nodes.size() - servers, nodes.size(), "docker", version, kind.runtimeContextOf(name), "-", false);
            });
        });
    }

    private CompletableFuture<List<LocalClusterRow>> listMicroK8s() {
        // One row is produced whenever the status command completes, Running only if the output
        // contains "microk8s is running"; the shape is fixed at 1 server and 0 agents with context
        // microk8s.
        return ProcessRunner.runCommandCapture(List.of("microk8s", "status")).thenApply(output -> List.of(
                new LocalClusterRow("microk8s", "MicroK8s", "microk8s", "microk8s",
                        output.contains("microk8s is running") ? "Running" : "Stopped",
                        1, 0, 1, "snap", "-", "microk8s", "-", false)));
    }

    /** minikube names its second node profile-m02, its third profile-m03 and so on. */
    private static String minikubeNodeName(String profile, int node) {
        // The index is padded to two digits: node 2 gives dev-m02, and node 12 gives dev-m12.
        return String.format("%s-m%02d", profile, node);
    }

    private static JsonNode readJson(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (Exception e) {
            // Parse errors are rethrown unchecked so the thenApply lambdas that call this can
            // throw them, which fails the listing future.
            throw new IllegalStateException("Unreadable output: " + e.getMessage(), e);
        }
    }

    private static CompletableFuture<Integer> unsupported(LocalClusterRow row, String action) {
        // The refusal is returned as a failed future, so callers handle it in the same chain as
        // command failures; the message names the provider through the row's provider property.
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Cannot " + action + " " + row.providerProperty().get() + " clusters from here."));
    }
}
