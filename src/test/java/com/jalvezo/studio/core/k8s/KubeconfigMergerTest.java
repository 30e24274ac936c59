/*
 * Tests KubeconfigMerger.merge, which folds a kubeconfig YAML string into a target file and
 * reports added counts, the added context names and a backup path. The config helper writes one
 * cluster, one user named after the cluster, one context and an optional current-context line, so
 * tests can make names collide at will. The cases are a missing target, repeated context
 * collisions, a current context that follows a rename, clusters and users remapped when their
 * names are taken, and blank input.
 */
package com.jalvezo.studio.core.k8s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KubeconfigMergerTest {

    /**
     * The format arguments are: 1 is the context name; 2 is the cluster name, reused as the server
     * host and the user prefix; 3 is empty or a current-context line.
     */
    private static String config(String context, String cluster, String current) {
        return """
                apiVersion: v1
                kind: Config
                clusters:
                - name: %2$s
                  cluster: {server: 'https://%2$s:6443'}
                users:
                - name: %2$s-admin
                  user: {token: abc}
                contexts:
                - name: %1$s
                  context: {cluster: %2$s, user: %2$s-admin}
                %3$s
                """.formatted(context, cluster, current == null ? "" : "current-context: " + current);
    }

    @Test
    void mergesAnImportedConfigRenamingCollidingContexts(@TempDir Path dir) throws Exception {
        Path target = dir.resolve(".kube").resolve("config");

        // Neither the file nor its .kube folder exists yet, so the merge creates them and there is
        // nothing to back up.
        KubeconfigMerger.MergeResult first = KubeconfigMerger.merge(target, config("dev", "alpha", "dev"));
        assertEquals(1, first.contextsAdded());
        assertNull(first.backupFile());

        // "dev" is taken, so the import becomes "dev-imported". The new beta cluster counts as
        // added, and the existing file is backed up first.
        KubeconfigMerger.MergeResult second = KubeconfigMerger.merge(target, config("dev", "beta", null));
        assertEquals(List.of("dev-imported"), second.addedContextNames());
        assertEquals(1, second.clustersAdded());
        assertNotNull(second.backupFile());
        assertTrue(Files.exists(second.backupFile()));

        // A second clash gets the numbered name "dev-imported-2". The alpha cluster is identical
        // to the one already present, so none is added.
        KubeconfigMerger.MergeResult third = KubeconfigMerger.merge(target, config("dev", "alpha", null));
        assertEquals(List.of("dev-imported-2"), third.addedContextNames());
        assertEquals(0, third.clustersAdded());

        String written = Files.readString(target);
        // The target keeps "dev" as current, because the later imports carried no current-context.
        assertTrue(written.contains("current-context: dev"));
        assertTrue(written.contains("https://beta:6443"));
    }

    @Test
    void anImportedCurrentContextIsSelectedUnderItsNewName(@TempDir Path dir) throws Exception {
        Path target = dir.resolve("config");
        Files.writeString(target, config("dev", "alpha", null));

        // The imported current-context "dev" must follow its rename to "dev-imported".
        KubeconfigMerger.merge(target, config("dev", "beta", "dev"));
        assertTrue(Files.readString(target).contains("current-context: dev-imported"));
    }

    @Test
    void anImportedContextKeepsItsOwnClusterAndUserWhenTheirNamesAreTaken(@TempDir Path dir) throws Exception {
        Path target = dir.resolve("config");
        Files.writeString(target, config("dev", "alpha", null));

        // Same cluster and user names but a different server and token. The imported copies are
        // expected under "-imported" names, with the new context pointing at them and the target's
        // alpha left as it was.
        KubeconfigMerger.MergeResult result = KubeconfigMerger.merge(target,
                config("staging", "alpha", null).replace("https://alpha:6443", "https://other:6443").replace("abc", "xyz"));
        assertEquals(1, result.clustersAdded());
        assertEquals(1, result.usersAdded());
        String written = Files.readString(target);
        assertTrue(written.contains("https://other:6443"));
        assertTrue(written.contains("token: xyz"));
        assertTrue(written.contains("cluster: alpha-imported"));
        assertTrue(written.contains("user: alpha-admin-imported"));
    }

    @Test
    void refusesEmptyInput(@TempDir Path dir) {
        // Whitespace-only input is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> KubeconfigMerger.merge(dir.resolve("config"), " "));
    }
}
