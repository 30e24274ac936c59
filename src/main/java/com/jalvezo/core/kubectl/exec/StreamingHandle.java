/*
 * Wraps a spawned Process so callers can check whether it is alive and stop it. close calls stop,
 * so try-with-resources ends the process. A null process is tolerated: isAlive returns false and
 * stop does nothing.
 */
package com.jalvezo.core.kubectl.exec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle returned when spawning a streaming shell. Using the actual Process allows real stop/liveness semantics.
 */
public class StreamingHandle implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingHandle.class);
    private final Process process;

    public StreamingHandle(Process process) {
        this.process = process;
    }

    /**
     * destroy only asks the process to end and does not wait, so isAlive may still be true right
     * after this returns. Exceptions are logged, not thrown.
     */
    public void stop() {
        try {
            if (process != null && process.isAlive()) {
                process.destroy(); // terminate the process
                LOGGER.debug("Stopped streaming process (pid unknown)");
            }
        } catch (Exception e) {
            LOGGER.warn("Error stopping streaming process", e);
        }
    }

    public boolean isAlive() {
        return process != null && process.isAlive();
    }

    public Process getProcess() {
        return process;
    }

    /**
     * Closing more than once is harmless, because stop skips a process that is no longer alive.
     */
    @Override
    public void close() {
        stop();
    }
}
