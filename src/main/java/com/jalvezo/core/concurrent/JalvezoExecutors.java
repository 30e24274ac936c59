/*
 * Shared executors for blocking work such as kubectl, helm and docker child processes. The io pool
 * grows with demand and uses daemon threads, so a pending call never keeps the JVM alive.
 */
package com.jalvezo.core.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class JalvezoExecutors {

    private static final AtomicInteger IO_THREADS = new AtomicInteger();

    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "jalvezo-io-" + IO_THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private JalvezoExecutors() {}

    /** Pool for blocking I/O: child processes, HTTP calls and file access. */
    public static ExecutorService io() {
        return IO;
    }
}
