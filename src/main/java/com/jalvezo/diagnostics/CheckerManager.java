/*
 * Holds a fixed set of five checkers and runs them either in the background, logging each outcome
 * as it arrives, or one after another on the caller's thread, returning their results in list
 * order.
 */
package com.jalvezo.diagnostics;

import com.jalvezo.core.util.LoggerUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Runs all registered checkers and logs results.
 */
public class CheckerManager {

    private final List<Checker> checkers;

    public CheckerManager() {
        // List.of makes this set fixed and unmodifiable, and getCheckers hands out this same list.
        this.checkers = List.of(
            new SystemChecker(),
            new NetworkChecker(),
            new DockerChecker(),
            new KubectlChecker(),
            new HelmChecker()
        );
    }

    /**
     * Runs all checks (non-blocking).
     */
    public void runAll() {
        LoggerUtil.info("=== Running environment checks ===");
        // Each checker gets its own task on the common pool and no future is kept, so the method
        // returns at once and log lines appear in completion order, not list order.
        checkers.forEach(checker ->
            CompletableFuture.runAsync(() -> {
                CheckResult result = checker.run();
                if (result.success()) {
                    LoggerUtil.info("✔ " + result.name() + ": " + result.message());
                } else {
                    LoggerUtil.warn("✖ " + result.name() + ": " + result.message());
                    if (result.fixHint() != null) {
                        LoggerUtil.warn("   → Hint: " + result.fixHint());
                    }
                }
            })
        );
    }

    public List<Checker> getCheckers() {
        return checkers;
    }    

    /**
     * Runs all checks and returns results for backend consumption.
     * Blocks until all are finished.
     */
    public List<CheckResult> runAllSync() {
        // Runs each checker in turn on the calling thread; the returned list is unmodifiable and
        // follows the constructor's order.
        return checkers.stream()
            .map(Checker::run)
            .toList();
    }
    
}
