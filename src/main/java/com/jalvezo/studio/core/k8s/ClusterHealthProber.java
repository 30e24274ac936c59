/*
 * Checks whether kubectl can reach a kubeconfig context and remembers each answer for 15 seconds
 * in a static map shared by all callers. probeAsync returns a fresh cached answer at once and
 * otherwise runs probe on another thread. probe runs the kubectl command, turns its exit code into
 * a HealthStatus and stores it, failures included. getCached only reads, while invalidate and
 * clearCache drop entries so the next probeAsync runs kubectl again.
 */
package com.jalvezo.studio.core.k8s;

import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.service.ProcessRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Background asynchronous health prober for Kubeconfig contexts.
 * Probes connection status by running `kubectl --context <ctx> cluster-info --request-timeout=3s`.
 * Caches results for 15 seconds and supports non-blocking retrieval.
 */
public final class ClusterHealthProber {

    /**
     * An entry is fresh while its age is below this: stored at time t, it is served until t+14999
     * ms and ignored from t+15000.
     */
    private static final long CACHE_TTL_MS = 15000;

    /**
     * The structured health status.
     */
    public record HealthStatus(String context, boolean reachable, long latencyMs, String summary) {}

    private record CachedEntry(HealthStatus status, long timestamp) {}

    /**
     * ConcurrentHashMap lets probe threads write while other threads read; two probes of the same
     * context can run at once, and the later put wins.
     */
    private static final Map<String, CachedEntry> CACHE = new ConcurrentHashMap<>();

    private ClusterHealthProber() {
        // Utility class
    }

    /**
     * Returns the cached status for the context if it was fetched within TTL, or null otherwise.
     *
     * @param context Cluster context name.
     * @return Non-null HealthStatus, or null if not fetched/expired.
     */
    public static HealthStatus getCached(String context) {
        if (context == null || context.isBlank()) return null;
        CachedEntry entry = CACHE.get(context);
        // Expired entries stay in the map until the next probe of that context overwrites them.
        if (entry != null && (System.currentTimeMillis() - entry.timestamp < CACHE_TTL_MS)) {
            return entry.status;
        }
        return null;
    }

    /**
     * Probes the context asynchronously. Returns cached status if fresh.
     *
     * @param context Cluster context name.
     * @return CompletableFuture yielding a non-null HealthStatus.
     */
    public static CompletableFuture<HealthStatus> probeAsync(String context) {
        if (context == null || context.isBlank()) {
            return CompletableFuture.completedFuture(new HealthStatus(context, false, -1, "Invalid context"));
        }
        HealthStatus cached = getCached(context);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        // supplyAsync without an executor runs on the common ForkJoinPool; probe catches every
        // Exception, so the future completes with a status rather than exceptionally.
        return CompletableFuture.supplyAsync(() -> probe(context));
    }

    /**
     * Synchronously runs a quick kubectl cluster-info probe in the current thread.
     *
     * @param context Cluster context name.
     * @return Non-null HealthStatus.
     */
    public static HealthStatus probe(String context) {
        long start = System.currentTimeMillis();
        try {
            List<String> cmd = List.of("kubectl", "--context", context, "cluster-info", "--request-timeout=3s");
            // Output lines are discarded; only the exit code matters, with 0 meaning reachable.
            CompletableFuture<Integer> exitCodeFut = ProcessRunner.runCommand(cmd, line -> {});
            // The 4-second wait leaves one second beyond kubectl's own 3-second request timeout; a
            // TimeoutException lands in the catch below and is reported as unreachable.
            int exitCode = exitCodeFut.get(4, TimeUnit.SECONDS);
            // Latency covers process start and exit, not just the network round trip, and is at
            // least 1 ms so a reachable status never shows 0.
            long latency = Math.max(1, System.currentTimeMillis() - start);
            boolean reachable = exitCode == 0;
            String summary = reachable ? "Reachable (" + latency + "ms)" : "Unreachable";
            HealthStatus status = new HealthStatus(context, reachable, reachable ? latency : -1, summary);
            CACHE.put(context, new CachedEntry(status, System.currentTimeMillis()));
            return status;
        } catch (Exception e) {
            LoggerUtil.warn("[ClusterHealthProber] Probe failed for " + context + ": " + e.getMessage());
            HealthStatus status = new HealthStatus(context, false, -1, "Unreachable");
            // Failures are cached too, so an unreachable context is not probed again for 15
            // seconds.
            CACHE.put(context, new CachedEntry(status, System.currentTimeMillis()));
            return status;
        }
    }

    /**
     * Clears the cached status of a context.
     *
     * @param context Cluster context name.
     */
    public static void invalidate(String context) {
        // ConcurrentHashMap rejects null keys, hence the check.
        if (context != null) {
            CACHE.remove(context);
        }
    }

    /**
     * Clears the cache completely.
     */
    public static void clearCache() {
        CACHE.clear();
    }
}
