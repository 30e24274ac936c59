/*
 * A small in-memory cache of asynchronous results, each kept for a time-to-live. Concurrent
 * callers of the same key share one pending future, so a slow kubectl read runs once; a future
 * that fails is dropped at once so the next call tries again.
 */
package com.jalvezo.core.cache;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class TtlCache<K, V> {

    private record Entry(CompletableFuture<?> future, long expiresAtNanos) {}

    private final Duration defaultTtl;
    private final ConcurrentHashMap<K, Entry> entries = new ConcurrentHashMap<>();

    public TtlCache(Duration defaultTtl) {
        this.defaultTtl = defaultTtl;
    }

    public <T extends V> CompletableFuture<T> getOrComputeAsync(K key, Supplier<CompletableFuture<T>> loader) {
        return getOrComputeAsync(key, loader, defaultTtl);
    }

    @SuppressWarnings("unchecked")
    public <T extends V> CompletableFuture<T> getOrComputeAsync(K key, Supplier<CompletableFuture<T>> loader, Duration ttl) {
        long now = System.nanoTime();
        Entry entry = entries.compute(key, (_, old) -> old != null && old.expiresAtNanos() - now > 0
                ? old
                : new Entry(loader.get(), now + ttl.toNanos()));
        CompletableFuture<T> future = (CompletableFuture<T>) entry.future();
        future.whenComplete((_, error) -> {
            if (error != null) {
                entries.remove(key, entry);
            }
        });
        return future;
    }

    public void invalidateAll() {
        entries.clear();
    }
}
