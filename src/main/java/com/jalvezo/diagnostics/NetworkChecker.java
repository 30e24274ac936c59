/*
 * Decides whether the host can reach the outside network by sending HTTP GET probes in parallel.
 * buildProbeTargets collects up to four distinct URLs. run submits one task per URL to a small
 * daemon pool through a CompletionService, reads results in completion order and returns ok on the
 * first reachable target. If the time budget runs out or every task reports without success, the
 * failures gathered from the tasks shape the failure message.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.core.util.LoggerUtil;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class NetworkChecker implements Checker {

    @Override
    public String getName() {
        return "Network";
    }

    @Override
    public CheckResult run() {
        LoggerUtil.info("[Check] Checking Internet connectivity...");

        final List<String> probes = buildProbeTargets();
        // Synchronized because probe tasks append to it from pool threads while run reads it
        // afterwards.
        final List<String> failures = Collections.synchronizedList(new ArrayList<>());
        // The two fixed URLs are always present, so the pool gets between 2 and 4 threads. Daemon
        // threads keep a hanging probe from holding the JVM open.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(probes.size(), 4),
                r -> {
                    Thread t = new Thread(r, "network-probe");
                    t.setDaemon(true);
                    return t;
                });

        try {
            CompletionService<String> completionService = new ExecutorCompletionService<>(executor);
            for (String target : probes) {
                // A task returns its target on success and null otherwise. Only a thrown exception
                // adds an entry to failures, so a status outside 200–499 counts as unreachable
                // without a message.
                completionService.submit(() -> {
                    try {
                        LoggerUtil.info("[Check] Network probe → " + target);
                        if (isReachable(target)) {
                            LoggerUtil.info("[Check] Network probe succeeded → " + target);
                            return target;
                        }
                    } catch (Exception e) {
                        String failure = target + " → " + e.getMessage();
                        failures.add(failure);
                        LoggerUtil.warn("[Check] Network probe failed → " + failure);
                    }
                    return null;
                });
            }

            // One shared 2500 ms budget covers all polls. For example, if the first result arrives
            // after 900 ms, the next poll waits at most 1600 ms. The loop polls at most once per
            // probe.
            long deadline = System.currentTimeMillis() + 2500;
            for (int i = 0; i < probes.size(); i++) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                try {
                    Future<String> future = completionService.poll(remaining, TimeUnit.MILLISECONDS);
                    if (future == null) {
                        // A timed-out poll has used up the budget, so the check at the top of the
                        // next pass ends the loop.
                        continue;
                    }
                    String successfulTarget = future.get();
                    if (successfulTarget != null) {
                        return CheckResult.ok(getName(),
                                "Reachable via " + describeTarget(successfulTarget));
                    }
                } catch (Exception ignored) {
                    // Continue draining futures until one succeeds or all finish.
                }
            }
        } finally {
            // shutdownNow interrupts probes still running after a result is chosen or the time
            // runs out.
            executor.shutdownNow();
        }

        // For example, three recorded failures yield the first one plus "(+2 more)". An empty
        // list, from timeouts or out-of-range status codes only, gives the generic message.
        if (!failures.isEmpty()) {
            String firstFailure = failures.get(0);
            if (failures.size() == 1) {
                return CheckResult.fail(getName(),
                        "Network check failed: " + firstFailure,
                        "Check proxy, DNS, firewall access, or JalveZo server availability.");
            }
            return CheckResult.fail(getName(),
                    "Network check failed: " + firstFailure + " (+" + (failures.size() - 1) + " more)",
                    "Check proxy, DNS, firewall access, or JalveZo server availability.");
        }
        return CheckResult.fail(getName(),
                "No internet connection detected.",
                "Check proxy, DNS, firewall access, or JalveZo server availability.");
    }

    /**
     * Insertion order is submission order: the configured manifest and server URLs first, then the
     * two fixed public URLs. addIfPresent drops null, blank and duplicate entries.
     */
    private List<String> buildProbeTargets() {
        final List<String> probes = new ArrayList<>();
        addIfPresent(probes, AppConfig.getReleaseManifestUrl());
        addIfPresent(probes, AppConfig.getServerBaseUrl());
        addIfPresent(probes, "https://www.google.com/generate_204");
        addIfPresent(probes, "https://example.com");
        return probes;
    }

    private void addIfPresent(List<String> probes, String target) {
        if (target == null || target.isBlank() || probes.contains(target)) {
            return;
        }
        probes.add(target);
    }

    /**
     * Any status from 200 to 499 counts as reachable, since even a 404 shows a server answered.
     * Connect and read each wait up to 2000 ms, and errors propagate to the probe task.
     */
    private boolean isReachable(String target) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        connection.setRequestMethod("GET");
        connection.connect();
        int code = connection.getResponseCode();
        connection.disconnect();
        return code >= 200 && code < 500;
    }

    /**
     * Falls back to a generic label when the URL has no host or cannot be parsed.
     */
    private String describeTarget(String target) {
        try {
            URI uri = URI.create(target);
            String host = uri.getHost();
            if (host == null || host.isBlank()) {
                return "network probe";
            }
            return host;
        } catch (Exception ignored) {
            return "network probe";
        }
    }
}
