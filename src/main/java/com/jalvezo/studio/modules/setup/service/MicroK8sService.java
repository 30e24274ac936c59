/*
 * Runs and previews the shell commands that prepare a local MicroK8s cluster, writing progress to
 * one string consumer. buildBootstrapCmd only returns text for display, while prepareCluster runs
 * a refresh, a status wait and the requested add-ons as one future chain. waitReady then judges
 * node readiness from kubectl JSON, and renameContext moves the generated context to a chosen
 * name. Channel and context names go through esc before they enter a command string.
 */
package com.jalvezo.studio.modules.setup.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.modules.setup.model.MicroK8sConfig;
import com.jalvezo.studio.service.ProcessRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class MicroK8sService {
    private final java.util.function.Consumer<String> out;

    public MicroK8sService(java.util.function.Consumer<String> out) { this.out = out; }

    /** Preview of the bootstrap commands. */
    public List<String> buildBootstrapCmd(MicroK8sConfig c) {
        // The snap install line is always listed, although prepareCluster skips its snap refresh
        // when the channel is null or blank; add-on lines follow in the same order prepareCluster
        // runs them.
        List<String> lines = new ArrayList<>();
        lines.add("sudo snap install microk8s --classic --channel=" + esc(c.channel));
        lines.add("microk8s status --wait-ready");
        if (c.enableDns)       lines.add("microk8s enable dns");
        if (c.enableIngress)   lines.add("microk8s enable ingress");
        if (c.enableDashboard) lines.add("microk8s enable dashboard");
        if (c.enableRegistry)  lines.add("microk8s enable registry:" + c.registryPort);
        return lines;
    }

    public CompletableFuture<Integer> prepareCluster(MicroK8sConfig config) {
        // Seeded with 0 so the first step runs; each stage runs its command only when the previous
        // status is 0 and otherwise forwards that status, so a refresh exiting with 1 completes
        // the whole future with 1 and enables no add-on.
        CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);

        if (config.channel != null && !config.channel.isBlank()) {
            chain = chain.thenCompose(status ->
                    status == 0
                            ? ProcessRunner.runShell(
                            List.of("sudo snap refresh microk8s --channel=" + esc(config.channel)), out)
                            : CompletableFuture.completedFuture(status)
            );
        }

        // Always in the chain and placed before the add-ons, so they are enabled only after the
        // status wait exits with 0.
        chain = chain.thenCompose(status ->
                status == 0
                        ? ProcessRunner.runShell(List.of("microk8s status --wait-ready"), out)
                        : CompletableFuture.completedFuture(status)
        );

        if (config.enableDns) {
            chain = chain.thenCompose(status ->
                    status == 0
                            ? ProcessRunner.runShell(List.of("microk8s enable dns"), out)
                            : CompletableFuture.completedFuture(status)
            );
        }

        if (config.enableIngress) {
            chain = chain.thenCompose(status ->
                    status == 0
                            ? ProcessRunner.runShell(List.of("microk8s enable ingress"), out)
                            : CompletableFuture.completedFuture(status)
            );
        }

        if (config.enableDashboard) {
            chain = chain.thenCompose(status ->
                    status == 0
                            ? ProcessRunner.runShell(List.of("microk8s enable dashboard"), out)
                            : CompletableFuture.completedFuture(status)
            );
        }

        if (config.enableRegistry) {
            chain = chain.thenCompose(status ->
                    status == 0
                            ? ProcessRunner.runShell(
                            List.of("microk8s enable registry:" + config.registryPort), out)
                            : CompletableFuture.completedFuture(status)
            );
        }

        return chain;
    }

    /**
     * One kubectl call decides the result, with no retry. A node counts once if any of its
     * conditions has type Ready and status True, and the result is true only for a non-empty list
     * with every node ready: 2 of 3 logs "Nodes Ready: 2/3" and yields false, and a missing items
     * array yields false.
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
                out.accept("Failed to inspect MicroK8s readiness: " + e.getMessage() + "\n");
                return false;
            }
        });
    }

    /**
     * start, stop and reset run their fixed command without echoing it first, unlike
     * renameContext.
     */
    public CompletableFuture<Integer> start() {
        return ProcessRunner.runShell(List.of("microk8s start"), out);
    }

    public CompletableFuture<Integer> stop() {
        return ProcessRunner.runShell(List.of("microk8s stop"), out);
    }

    public CompletableFuture<Integer> reset() {
        return ProcessRunner.runShell(List.of("microk8s reset --destroy-storage"), out);
    }

    public CompletableFuture<Integer> renameContext(String oldName, String newName) {
        // Null, blank or identical names make this a no-op returning 0, so callers may call it
        // unconditionally.
        if (oldName == null || oldName.isBlank() || newName == null || newName.isBlank()
                || oldName.equals(newName)) {
            return CompletableFuture.completedFuture(0);
        }
        String cmd = "kubectl config rename-context " + esc(oldName) + " " + esc(newName);
        out.accept(cmd + "\n");
        return ProcessRunner.runShell(List.of(cmd), out);
    }

    /**
     * Values made only of letters, digits and ._:@/+- pass through unchanged, e.g. dev-1; anything
     * else is double-quoted with backslash, quote, dollar and backtick escaped, so my ctx becomes
     * "my ctx". Null yields an empty string.
     */
    private static String esc(String s) {
        if (s == null) return "";
        if (s.matches("^[A-Za-z0-9._:@/+-]+$")) return s;
        // Escape characters the shell still interprets inside double quotes
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`") + "\"";
    }
}
