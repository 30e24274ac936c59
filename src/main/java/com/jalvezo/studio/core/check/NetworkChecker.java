/*
 * Decides whether the host has network access by probing up to four URLs in parallel and reporting
 * success as soon as any of them answers. run builds a de-duplicated probe list and submits one
 * task per target to a small daemon pool. It then polls a completion service until a task returns
 * its target or a shared 2.5 second budget runs out. Tasks that throw add a message to a
 * synchronized list, which shapes the failure text. The pool is shut down before run returns, on
 * every path.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;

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

        // The list always holds the two fixed public URLs, so there are two to four probes and the
        // pool size below is never zero.
        List<String> probes = buildProbeTargets();
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        // Daemon threads keep a probe that is stuck past the deadline from blocking JVM exit.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(probes.size(), 4), r -> {
            Thread t = new Thread(r, "network-probe");
            t.setDaemon(true);
            return t;
        });

        try {
            CompletionService<String> completionService = new ExecutorCompletionService<>(executor);
            for (String target : probes) {
                // Each task returns its target when the target is reachable and null otherwise. An
                // exception is recorded instead of thrown, so future.get sees only a target or
                // null.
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

            // The first reachable probe within the shared deadline wins.
            long deadline = System.currentTimeMillis() + 2500L;
            // Polls at most once per probe, and each wait uses only what is left of the deadline.
            // If the first poll gets a null result after 1.2 seconds, the next poll waits at most
            // 1.3 seconds.
            for (int i = 0; i < probes.size(); i++) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                try {
                    Future<String> future = completionService.poll(remaining, TimeUnit.MILLISECONDS);
                    if (future != null) {
                        String successfulTarget = future.get();
                        if (successfulTarget != null) {
                            return CheckResult.ok(getName(), "Reachable via " + describeTarget(successfulTarget));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } finally {
            // shutdownNow interrupts probes that are still running and does not wait for them, so
            // slow targets do not delay the result.
            executor.shutdownNow();
        }

        // Timeouts and out-of-range status codes add nothing to failures. If every probe only
        // timed out or answered out of range, the generic message below is used. Otherwise the
        // first recorded failure is shown with a count; three failures give "(+2 more)".
        if (!failures.isEmpty()) {
            String firstFailure = failures.get(0);
            if (failures.size() == 1) {
                return CheckResult.fail(
                        getName(),
                        "Network check failed: " + firstFailure,
                        "Check proxy, DNS, firewall access, or JalveZo server availability."
                );
            }
            return CheckResult.fail(
                    getName(),
                    "Network check failed: " + firstFailure + " (+" + (failures.size() - 1) + " more)",
                    "Check proxy, DNS, firewall access, or JalveZo server availability."
            );
        }

        return CheckResult.fail(getName(), "No internet connection detected.", "Check proxy, DNS, firewall access, or JalveZo server availability.");
    }

    private List<String> buildProbeTargets() {
        List<String> probes = new ArrayList<>();
        addIfPresent(probes, AppConfig.getReleaseManifestUrl());
        addIfPresent(probes, AppConfig.getServerBaseUrl());
        addIfPresent(probes, "https://www.google.com/generate_204");
        addIfPresent(probes, "https://example.com");
        return probes;
    }

    private void addIfPresent(List<String> probes, String target) {
        // Skips null, blank and duplicate targets, so a configured URL that equals a fixed probe
        // is tried only once.
        if (target == null || target.isBlank() || probes.contains(target)) {
            return;
        }
        probes.add(target);
    }

    /**
     * Counts any status from 200 to 499 as reachable, since even a 401 or 404 shows that a server
     * answered. A 5xx status returns false without throwing. Connect and read each time out after
     * 2 seconds, and exceptions propagate to the probe task.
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
