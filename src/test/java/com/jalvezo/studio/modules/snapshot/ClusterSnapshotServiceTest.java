package com.jalvezo.studio.modules.snapshot;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.CONTEXT;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.applyInto;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.kubectl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.jalvezo.studio.modules.snapshot.ClusterSnapshotService.CloneResult;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;

class ClusterSnapshotServiceTest {

    @AfterAll
    static void deleteNamespaces() throws Exception {
        kubectl(null, "delete", "namespace", "wl-clone-src", "wl-clone-dst", "--ignore-not-found");
    }

    @Test
    void cloneCopiesTheNamespaceWithWorkloadsScaledToZeroAndSecretsRedacted() throws Exception {
        applyInto("wl-clone-src", """
                apiVersion: v1
                kind: ConfigMap
                metadata: {name: settings}
                data: {mode: fast}
                ---
                apiVersion: v1
                kind: Secret
                metadata: {name: creds}
                stringData: {password: s3cret}
                ---
                """ + KubeRouteSupport.webDeployment(2));
        kubectl(null, "delete", "namespace", "wl-clone-dst", "--ignore-not-found");

        CloneResult result = new ClusterSnapshotService(KubeRouteSupport.facade())
                .cloneNamespace(CONTEXT, "wl-clone-src", " WL-Clone-Dst ", true, true, null).join();

        assertTrue(result.success(), result.message());
        assertEquals("wl-clone-dst", result.targetNamespace());
        assertEquals("fast", kubectl(null, "get", "configmap", "settings", "-n", "wl-clone-dst", "-o", "jsonpath={.data.mode}"));
        assertEquals("0", kubectl(null, "get", "deployment", "web", "-n", "wl-clone-dst", "-o", "jsonpath={.spec.replicas}"));
        assertEquals("cmVkYWN0ZWQ=", kubectl(null, "get", "secret", "creds", "-n", "wl-clone-dst", "-o", "jsonpath={.data.password}"));
    }

    @Test
    void cloneFailsWhenTheResourcesCannotBeCreatedInTheTarget() throws Exception {
        applyInto("wl-clone-src", """
                apiVersion: v1
                kind: ConfigMap
                metadata: {name: settings}
                data: {mode: fast}
                """);

        CloneResult result = new ClusterSnapshotService(KubeRouteSupport.facade())
                .cloneNamespace(CONTEXT, "wl-clone-src", "wl clone dst", false, false, null).join();

        assertFalse(result.success());
        assertEquals(0, result.resourcesCloned());
    }

    @Test
    void cloneRefusesTheSourceItselfAsTarget() {
        CloneResult result = new ClusterSnapshotService(null).cloneNamespace(CONTEXT, "app", "APP", false, false, null).join();
        assertFalse(result.success());
    }

    @Test
    void cloneRefusesTheSourceWithSurroundingSpacesAsTarget() {
        CloneResult result = new ClusterSnapshotService(null).cloneNamespace(CONTEXT, "app", " app ", false, false, null).join();
        assertEquals("Invalid target namespace name.", result.message());
    }
}
