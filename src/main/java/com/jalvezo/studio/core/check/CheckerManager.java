/*
 * Runs a fixed list of five environment checks concurrently and logs each result, adding a fix
 * hint when a failed check provides one.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.core.logging.LoggerUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CheckerManager {

    private final List<Checker> checkers = List.of(
            new SystemChecker(),
            new NetworkChecker(),
            new DockerChecker(),
            new KubectlChecker(),
            new HelmChecker()
    );


    public void runAll() {
        LoggerUtil.info("=== Running environment checks ===");

        // Each check runs as its own task on the common ForkJoinPool, and runAll does not wait for
        // them, so results are logged after it returns and in any order.
        checkers.forEach(checker ->
                CompletableFuture.runAsync(() -> {
                    CheckResult result = checker.run();

                    if (result.success()) {
                        LoggerUtil.info("✔ " + result.name() + ": " + result.message());
                    } else {
                        LoggerUtil.warn("✖ " + result.name() + ": " + result.message());
                        // A failed check without a hint logs only the failure line.
                        if (result.fixHint() != null) {
                            LoggerUtil.warn("   → Hint: " + result.fixHint());
                        }
                    }
                })
        );
    }
}
