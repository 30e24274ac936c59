/*
 * Tests the PersistentVolumeClaims route in two ways. One test applies a namespace and a 1Gi claim
 * and reads the claim through PvcResourceModule.fetch. It then describes, resizes and deletes the
 * claim through PvcService on the same client. The other test parses literal claim JSON to check
 * how each field is shaped for display.
 */
package com.jalvezo.studio.view.modules.storage.pvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.core.ShellCommandExecutor;
import com.jalvezo.studio.modules.storage.model.PvcRow;
import com.jalvezo.studio.modules.storage.service.PvcService;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The PersistentVolumeClaims route on the Kubernetes API stand-in (KUBECONFIG, context stub-cluster). */
class PvcResourceModuleTest {

    /**
     * Every call in the first test passes this kubeconfig context.
     */
    private static final String CONTEXT = "stub-cluster";

    @Test
    void listsAClaimShowsItsDetailsResizesAndDeletesIt() {
        KubeRouteSupport.startFx();
        KubectlFacade kubectl = new KubectlFacade(new ShellCommandExecutor());
        // One apply creates the namespace and then the claim in it; the namespace must come first
        // in the document.
        assertEquals(0, kubectl.apply.apply(CONTEXT, """
                apiVersion: v1
                kind: Namespace
                metadata:
                  name: pvc-route
                ---
                apiVersion: v1
                kind: PersistentVolumeClaim
                metadata:
                  name: data
                  namespace: pvc-route
                spec:
                  accessModes: [ReadWriteOnce]
                  resources:
                    requests:
                      storage: 1Gi
                """).join());
        // Module and service both work through the one KubectlFacade, so a change made by the
        // service shows up in the module's fetch.
        PvcResourceModule module = new PvcResourceModule(kubectl, s -> {}, () -> CONTEXT, () -> "pvc-route");
        PvcService service = new PvcService(kubectl.client);

        PvcRow row = module.fetch().join().stream().filter(r -> r.getName().equals("data")).findFirst().orElseThrow();
        assertEquals("pvc-route", row.getNamespace());
        // ReadWriteOnce is shown abbreviated as RWO, and capacity reads the requested 1Gi.
        assertEquals("RWO", row.getAccessModes());
        assertEquals("1Gi", row.getCapacity());
        assertTrue(service.describe(CONTEXT, "pvc-route", "data").join().contains("pvc-route"));
        assertTrue(service.yaml(CONTEXT, "pvc-route", "data").join().contains("kind: PersistentVolumeClaim"));

        // patchCapacity joins to true on success; the new size then appears in the claim's YAML.
        assertTrue(service.patchCapacity(CONTEXT, "pvc-route", "data", "3Gi").join());
        assertTrue(service.yaml(CONTEXT, "pvc-route", "data").join().contains("storage: 3Gi"));

        // delete joins to an exit code; after 0, fetch must no longer list data.
        assertEquals(0, service.delete(CONTEXT, "pvc-route", "data").join());
        assertTrue(module.fetch().join().stream().noneMatch(r -> r.getName().equals("data")));
    }

    @Test
    void shapesClaimJsonIntoDisplayText() {
        // 90061 seconds is 86400 + 3600 + 60 + 1, one day and a little more, so the age shows 1d.
        String created = Instant.now().minusSeconds(90061).toString();
        // parseList works on text alone, so null is passed as the client.
        List<PvcRow> rows = new PvcService(null).parseList("""
                {"items": [
                  {"metadata": {"name": "a", "namespace": "web", "creationTimestamp": "%s"},
                   "spec": {"accessModes": ["ReadWriteOnce", "ReadWriteMany", "ReadOnlyMany", "ReadWriteOncePod", "Other"],
                            "resources": {"requests": {"storage": "5Gi"}}},
                   "status": {"phase": "Bound", "capacity": {"storage": "8Gi"}}},
                  {"metadata": {"name": "b"}, "spec": {"resources": {"requests": {"storage": "2Gi"}}}}]}
                """.formatted(created));
        // Each known access mode is abbreviated and an unknown one passes through unchanged,
        // joined by comma and space.
        assertEquals("RWO, RWX, ROX, RWOP, Other", rows.get(0).getAccessModes());
        // status.capacity 8Gi is shown over the 5Gi request.
        assertEquals("8Gi", rows.get(0).getCapacity());
        assertEquals("1d", rows.get(0).getAge());
        // Claim b has only a request: namespace falls back to default, status to Pending and
        // capacity to the 2Gi request, while missing access modes and age show -.
        assertEquals("default", rows.get(1).getNamespace());
        assertEquals("Pending", rows.get(1).getStatus());
        assertEquals("2Gi", rows.get(1).getCapacity());
        assertEquals("-", rows.get(1).getAccessModes());
        assertEquals("-", rows.get(1).getAge());
        // kubectl error text that is not JSON gives an empty list.
        assertTrue(new PvcService(null).parseList("error: the server doesn't have a resource type").isEmpty());
    }
}
