/*
 * Keeps at most one running copy of the application per lock directory by holding an exclusive OS
 * file lock on a ".lock" file for the life of the process. acquireLock opens the file, tries the
 * lock once, keeps the channel and lock in static fields, and registers a shutdown hook that calls
 * releaseLock. isLocked reports whether that stored lock is still valid. All three methods
 * synchronize on the class, so the shared fields are not read while another thread is changing
 * them.
 */
package com.jalvezo.core.instance;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages single-instance enforcement via file locking.
 */
public final class SingleInstanceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SingleInstanceManager.class);

    /**
     * Kept in a static field because the lock lasts only as long as its channel. Closing either
     * one frees the lock for another process.
     */
    private static FileLock fileLock;
    private static FileChannel fileChannel;

    private SingleInstanceManager() {
        // Static utility
    }

    /**
     * Attempts to acquire an exclusive lock on the instance lock file.
     * The lock directory is taken from the "jalvezo.lock.dir" system property,
     * falling back to ".jalvezo-studio" in the user's home directory.
     *
     * @return true if this is the only instance, false if another is running
     */
    public static synchronized boolean acquireLock() {
        try {
            String customLockDir = System.getProperty("jalvezo.lock.dir");
            Path lockDir = (customLockDir != null && !customLockDir.isBlank())
                    ? Path.of(customLockDir)
                    : Path.of(System.getProperty("user.home"), ".jalvezo-studio");
            // Creates any missing parent folders too, so a new directory named by the property
            // works on the first run.
            Files.createDirectories(lockDir);
            Path lockPath = lockDir.resolve(".lock");

            fileChannel = FileChannel.open(lockPath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
            // tryLock does not wait. It returns null when another process holds the lock. It
            // throws OverlappingFileLockException if this JVM already holds a lock on the file,
            // and the catch below then returns true.
            try {
                fileLock = fileChannel.tryLock();
            } catch (IOException e) {
                fileChannel.close();
                fileChannel = null;
                throw e;
            }

            if (fileLock == null) {
                LOGGER.warn("[SingleInstance] Another instance of JalveZo Studio is already running (lock held at: {})", lockPath);
                try {
                    fileChannel.close();
                } catch (IOException e) {
                    LOGGER.warn("[SingleInstance] Error closing lock file: {}", e.getMessage());
                }
                fileChannel = null;
                return false;
            }

            // Register shutdown hook to clean up lock
            Runtime.getRuntime().addShutdownHook(new Thread(SingleInstanceManager::releaseLock, "jalvezo-single-instance-unlock"));

            LOGGER.info("[SingleInstance] Lock acquired successfully at: {}", lockPath);
            return true;

        } catch (Exception e) {
            LOGGER.warn("[SingleInstance] Could not acquire single-instance lock, allowing startup: {}", e.getMessage());
            // Fail open - allow application to start if lock acquisition fails
            return true;
        }
    }

    /**
     * Releases the file lock, allowing another instance to start.
     */
    public static synchronized void releaseLock() {
        try {
            // The lock is released before its channel is closed. Setting the fields to null makes
            // a second call, such as the shutdown hook after a manual release, skip both blocks
            // and only log.
            if (fileLock != null && fileLock.isValid()) {
                fileLock.release();
                fileLock = null;
            }
            if (fileChannel != null && fileChannel.isOpen()) {
                fileChannel.close();
                fileChannel = null;
            }
            LOGGER.info("[SingleInstance] Lock released.");
        } catch (IOException e) {
            LOGGER.warn("[SingleInstance] Error releasing lock: {}", e.getMessage());
        }
    }

    /**
     * Checks if the lock is currently held by this process.
     */
    public static synchronized boolean isLocked() {
        return fileLock != null && fileLock.isValid();
    }

}
