/*
 * Wraps kubectl node commands for one context, each returning a future that completes when the
 * kubectl call does. Listing parses the JSON through NodesParser into NodeRow objects. describe,
 * usage and yaml return kubectl's stdout unchanged, while cordon, drain and uncordon report only
 * the exit code. Two helpers read the same node-list JSON: one produces join instructions, and the
 * other checks whether every node carries the control-plane role label.
 */
package com.jalvezo.studio.kubectl.modules.cluster.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class NodesApi {

    private final KubectlClient kubectl;

    public NodesApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    public CompletableFuture<List<NodeRow>> list(String context) {
        // The parser swallows its own errors, so unreadable output gives an empty or partial list
        // rather than a failed future.
        return kubectl.exec(context, "get", "nodes", "-o", "json")
                .thenApply(r -> NodesParser.parseList(r.stdout()));
    }

    public CompletableFuture<String> describe(String ctx, String node) {
        // The exit code is dropped, so callers see only whatever stdout held, with no way to tell
        // a failure from empty output.
        return kubectl.exec(ctx, "describe", "node", node).thenApply(r -> r.stdout());
    }

    public CompletableFuture<String> usage(String ctx, String node) {
        // kubectl top reads from the cluster's metrics API; as with describe, only stdout comes
        // back.
        return kubectl.exec(ctx, "top", "node", node).thenApply(r -> r.stdout());
    }

    public CompletableFuture<String> yaml(String ctx, String node) {
        return kubectl.exec(ctx, "get", "node", node, "-o", "yaml").thenApply(r -> r.stdout());
    }

    public CompletableFuture<String> joinNodeInfo(String ctx) {
        return kubectl.exec(ctx, "get", "nodes", "-o", "json")
                .thenApply(r -> buildJoinInstructions(r.stdout()));
    }

    private String buildJoinInstructions(String nodesJson) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode nodes = mapper.readTree(nodesJson).path("items");
            // Jackson's path returns a missing node, which reports empty, so JSON without an items
            // field also gets this message rather than indexing into nothing.
            if (nodes.isEmpty()) return "No nodes found in cluster.";
            JsonNode firstNode = nodes.get(0);
            JsonNode labels = firstNode.path("metadata").path("labels");
            String providerId = firstNode.path("spec").path("providerID").asText("");
            if (labels.has("k3s.io/hostname")) {
                return """
                        Cluster type: k3s

                        To add a new node to this cluster:
                        
                        1. On the server node, retrieve the token:
                           sudo cat /var/lib/rancher/k3s/server/node-token
                        
                        2. On the new node, run:
                           curl -sfL https://get.k3s.io | K3S_URL=https://<server-ip>:6443 K3S_TOKEN=<token> sh -
                        
                        Notes:
                        - This must be executed on the node itself
                        - Jalvezo cannot generate this token remotely
                        """;
            }
            if (providerId.startsWith("aws://")) {
                return """
                        Cluster type: Amazon EKS
                        
                        Node management is handled via:
                        - Managed Node Groups
                        - Auto Scaling Groups
                        
                        To add nodes:
                        - Use AWS Console or CLI
                        - Or infrastructure-as-code (Terraform / CloudFormation)
                        
                        kubectl cannot add nodes directly.
                        """;
            }
            if (providerId.startsWith("gce://")) {
                return """
                        Cluster type: Google GKE
                        
                        Nodes are managed by GKE node pools.
                        
                        To add nodes:
                        - Use Google Cloud Console
                        - Or gcloud CLI
                        
                        kubectl cannot add nodes directly.
                        """;
            }
            if (providerId.startsWith("azure://")) {
                return """
                        Cluster type: Azure AKS
                        
                        Nodes are managed by AKS node pools.
                        
                        To add nodes:
                        - Use Azure Portal
                        - Or az CLI
                        
                        kubectl cannot add nodes directly.
                        """;
            }
            // Reached when no label or provider prefix matched, including nodes with no providerID
            // at all.
            return """
                    Cluster type: Self-managed Kubernetes
                    
                    To add a new worker node:
                    
                    1. SSH into a control-plane node
                    2. Run:
                       sudo kubeadm token create --print-join-command
                    
                    3. Execute the output on the new node
                    
                    Notes:
                    - This command must be run on the control-plane host
                    - Jalvezo cannot execute it remotely
                    """;
        } catch (Exception e) {
            // Malformed JSON lands here instead of failing the future.
            return "Unable to determine cluster type.";
        }
    }

    public CompletableFuture<Integer> cordon(String ctx, String node) {
        // Only the exit code is returned; zero means kubectl marked the node unschedulable.
        return kubectl.exec(ctx, "cordon", node)
                .thenApply(ExecResult::exitCode);
    }

    public CompletableFuture<Integer> drain(String ctx, String node) {
        // These default flags let drain proceed past DaemonSet-managed pods and evict pods that
        // use emptyDir volumes, whose local data is deleted.
        return drain(ctx, node, List.of("--ignore-daemonsets", "--delete-emptydir-data"));
    }

    /** Drains the node with the given flags, such as those chosen in the drain dialog. */
    public CompletableFuture<Integer> drain(String ctx, String node, List<String> flags) {
        // A mutable copy, so the flags can be appended after the node name without touching the
        // caller's list.
        List<String> args = new ArrayList<>(List.of("drain", node));
        args.addAll(flags);
        return kubectl.exec(ctx, args.toArray(new String[0]))
                .thenApply(ExecResult::exitCode);
    }

    public CompletableFuture<Integer> uncordon(String ctx, String node) {
        return kubectl.exec(ctx, "uncordon", node)
                .thenApply(ExecResult::exitCode);
    }

    public CompletableFuture<Boolean> isControlPlaneOnly(String ctx) {
        return kubectl.exec(ctx, "get", "nodes", "-o", "json")
                .thenApply(r -> {
                    try {
                        JsonNode items =
                                new ObjectMapper()
                                        .readTree(r.stdout())
                                        .path("items");
                        // Returns false at the first node without the control-plane label. An
                        // empty items list returns true, and unparsable output returns false.
                        for (JsonNode n : items) {
                            JsonNode labels =
                                    n.path("metadata").path("labels");
                            if (!labels.has("node-role.kubernetes.io/control-plane")) {
                                return false;
                            }
                        }
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                });
    }

}
