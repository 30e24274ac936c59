/*
 * Builds and runs minikube and kubectl shell commands for one profile, echoing most of them to the
 * output consumer before running. buildStartCmd is shared by the preview and
 * start(MinikubeConfig), so what is displayed is what runs. The other methods each issue a single
 * profile-scoped command, and waitReady reads kubectl node JSON to judge readiness.
 */
package com.jalvezo.studio.modules.setup.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.modules.setup.model.MinikubeConfig;
import com.jalvezo.studio.service.ProcessRunner;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class MinikubeService {
    private final java.util.function.Consumer<String> out;

    public MinikubeService(java.util.function.Consumer<String> out) { this.out = out; }

    /**
     * Returns one whole command line, not argument tokens. The node count is clamped to at least
     * 1, so profile dev, driver docker, 2 cpus, 4096 MB and nodes 0 give "minikube start -p dev
     * --driver=docker --cpus=2 --memory=4096 --nodes=1". Driver, cpus and memory are appended as
     * they stand; only profile and version go through esc.
     */
    public List<String> buildStartCmd(MinikubeConfig c) {
        StringBuilder sb = new StringBuilder("minikube start");
        sb.append(" -p ").append(esc(c.profileName));
        sb.append(" --driver=").append(c.driver);
        sb.append(" --cpus=").append(c.cpus);
        sb.append(" --memory=").append(c.memoryMb);
        sb.append(" --nodes=").append(Math.max(1, c.nodes));
        // The version flag is left out entirely when the version is null or blank.
        if (c.kubernetesVersion != null && !c.kubernetesVersion.isBlank())
            sb.append(" --kubernetes-version=").append(esc(c.kubernetesVersion));
        return List.of(sb.toString());
    }

    public CompletableFuture<Integer> start(MinikubeConfig c) {
        String cmd = buildStartCmd(c).get(0);
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out);
    }

    /**
     * The add-on commands are not echoed first, unlike start, stop, delete and the node commands.
     */
    public CompletableFuture<Integer> enableIngress(String profileName) {
        return ProcessRunner.runShell(List.of("minikube addons enable ingress -p " + esc(profileName)), out);
    }

    public CompletableFuture<Integer> enableDashboard(String profileName) {
        return ProcessRunner.runShell(List.of("minikube addons enable dashboard -p " + esc(profileName)), out);
    }

    /**
     * Starts an existing profile by name only, without the sizing flags a config would add.
     */
    public CompletableFuture<Integer> start(String profileName) {
        String cmd = "minikube start -p " + esc(profileName);
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out);
    }

    public CompletableFuture<Integer> stop(String profileName) {
        String cmd = "minikube stop -p " + esc(profileName);
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out);
    }

    public CompletableFuture<Integer> delete(String profileName) {
        String cmd = "minikube delete -p " + esc(profileName);
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out);
    }

    public CompletableFuture<Integer> addNode(String profileName) {
        String cmd = "minikube node add -p " + esc(profileName);
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out);
    }

    public CompletableFuture<Integer> deleteNode(String profileName, String nodeName) {
        String cmd = "minikube node delete -p " + esc(profileName) + " " + esc(nodeName);
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out);
    }

    /**
     * Null, blank or equal names return 0 without running kubectl, so callers may call this
     * unconditionally.
     */
    public CompletableFuture<Integer> renameContext(String oldName, String newName) {
        if (oldName == null || oldName.isBlank() || newName == null || newName.isBlank()
                || oldName.equals(newName)) {
            return CompletableFuture.completedFuture(0);
        }
        String cmd = "kubectl config rename-context " + esc(oldName) + " " + esc(newName);
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out);
    }

    /**
     * A single kubectl call decides readiness: true only when the node list is non-empty and every
     * node has a Ready condition with status True; a parse error is logged and mapped to false.
     */
    public CompletableFuture<Boolean> waitReady(String contextName) {
        String jsonPathCmd = "kubectl --context " + esc(contextName) + " get nodes -o json";
        return ProcessRunner.runShellCapture(jsonPathCmd).thenApply(json -> {
            try {
                JsonNode root = new ObjectMapper().readTree(json);
                int total = 0;
                int ready = 0;
                for (JsonNode item : root.path("items")) {
                    total++;
                    JsonNode conditions = item.path("status").path("conditions");
                    for (JsonNode cond : conditions) {
                        if ("Ready".equals(cond.path("type").asText())
                                && "True".equals(cond.path("status").asText())) {
                            ready++;
                            break;
                        }
                    }
                }
                out.accept("Nodes Ready: " + ready + "/" + total + "\n");
                return total > 0 && ready == total;
            } catch (Exception e) {
                out.accept("Failed to inspect Minikube readiness: " + e.getMessage() + "\n");
                return false;
            }
        });
    }

    /**
     * Quotes any value with characters outside letters, digits and ._:@/+-, escaping backslash,
     * double quote, dollar and backtick, so a profile named my dev becomes "my dev"; null yields
     * an empty string.
     */
    private static String esc(String s) {
        if (s == null) return "";
        if (s.matches("^[A-Za-z0-9._:@/+-]+$")) return s;
        // Escape characters the shell still interprets inside double quotes
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`") + "\"";
    }
}
