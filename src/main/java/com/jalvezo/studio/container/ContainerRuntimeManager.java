/*
 * Holds a fixed snapshot of the available container runtimes together with the one marked active,
 * and performs no selection itself.
 */
package com.jalvezo.studio.container;

import java.util.List;

public final class ContainerRuntimeManager {
    private final List<ContainerRuntimeService> runtimes;
    private final ContainerRuntimeService active;

    public ContainerRuntimeManager(List<ContainerRuntimeService> runtimes,
                    ContainerRuntimeService active) {
        // List.copyOf makes an unmodifiable copy and rejects null elements. The active runtime is
        // not checked against the list.
        this.runtimes = List.copyOf(runtimes);
        this.active = active;
    }

    public List<ContainerRuntimeService> runtimes() {
        return runtimes;
    }

    public ContainerRuntimeService active() {
        return active;
    }
}
