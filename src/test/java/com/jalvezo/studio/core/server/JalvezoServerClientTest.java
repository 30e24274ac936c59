/*
 * Sends registration and usage through JalvezoServerClient and checks that they land in the server
 * state folder's users.json and usage.jsonl. A random install id makes each run's records findable
 * in those shared files. A registration with an empty user id and email is expected to fail its
 * future.
 */
package com.jalvezo.studio.core.server;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.core.setup.AccountFxSupport;

import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class JalvezoServerClientTest {

    private final JalvezoServerClient client = new JalvezoServerClient();

    @Test
    void registrationAndUsageReachTheServer() throws Exception {
        String installId = UUID.randomUUID().toString();
        // Waiting on the future with a timeout makes sure the request has finished before the
        // files are read.
        client.registerUserAsync("user-" + installId, installId, "dev@example.com", "SRE", "1.0.0").get(20, TimeUnit.SECONDS);
        client.reportUsage("user-" + installId, installId, "dev@example.com", "SRE", "1.0.0");

        assertTrue(Files.readString(AccountFxSupport.serverState().resolve("users.json")).contains(installId));
        assertTrue(Files.readString(AccountFxSupport.serverState().resolve("usage.jsonl")).contains(installId));
    }

    @Test
    void refusedRegistrationFailsTheSync() {
        // The failed future rethrows its cause wrapped in ExecutionException.
        assertThrows(ExecutionException.class,
                () -> client.registerUserAsync("", "install", "", "SRE", "1.0.0").get(20, TimeUnit.SECONDS));
    }
}
