/*
 * Starts Launcher in a child JVM that uses this JVM's java binary and class path, with a temporary
 * directory as user.home. It waits for the child to end and checks its exit code and combined
 * output. One test uses the smoke-test flag. The other holds the single-instance lock file itself,
 * so the child finds the lock already taken.
 */
package com.jalvezo.studio.modules.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program the way its users do, through Launcher, in a process of its own: the smoke
 * test and the single-instance lock both end the process with System.exit.
 */
class MainAppTest {

    /**
     * A fresh directory for each test becomes the child's user.home, so the .jalvezo-studio/.lock
     * file never meets one left by another run.
     */
    @TempDir
    Path home;

    @Test
    void smokeTestStartsTheToolkitAndExitsCleanly() throws Exception {
        Process process = launch("--route=Pods", "--smoke-test");
        String output = outputOf(process);
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("[SmokeTest] Smoke test mode activated"), output);
        // The smoke test exits before the single-instance lock is taken.
        assertFalse(Files.exists(home.resolve(".jalvezo-studio/.lock")), output);
    }

    @Test
    void secondStartIsRefusedWhileTheLockIsHeld() throws Exception {
        Path lockDir = Files.createDirectories(home.resolve(".jalvezo-studio"));
        // The test process holds an exclusive lock on the same file the child tries to lock, for
        // the whole try block. Refusal still exits with code 0.
        try (var channel = java.nio.channels.FileChannel.open(lockDir.resolve(".lock"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
             var lock = channel.lock()) {
            Process process = launch();
            String output = outputOf(process);
            assertEquals(0, process.exitValue(), output);
            assertTrue(output.contains("Another instance of JalveZo Studio is already running"), output);
        }
    }

    private Process launch(String... args) throws Exception {
        // Running with the same java.home and class path makes the child load exactly the classes
        // under test.
        var command = new java.util.ArrayList<>(java.util.List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName()));
        command.addAll(java.util.List.of(args));
        // stderr is merged into stdout, so a single stream carries everything the child prints.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static String outputOf(Process process) throws Exception {
        // The wait is capped at 90 seconds. After that the child is killed and reaped, so
        // exitValue cannot throw and the assertion reports the output gathered so far.
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
