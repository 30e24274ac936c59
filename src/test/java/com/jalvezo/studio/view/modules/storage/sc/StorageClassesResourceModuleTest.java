/*
 * Tests the StorageClasses route in two ways. One test applies two classes, one annotated as
 * default, checks how fetch marks them and what describe and yaml return, and deletes both in a
 * finally block. The other test parses JSON to check the older beta default annotation and the
 * fallbacks for missing fields.
 */
package com.jalvezo.studio.view.modules.storage.sc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.core.ShellCommandExecutor;
import com.jalvezo.studio.modules.storage.model.StorageClassRow;
import com.jalvezo.studio.modules.storage.service.StorageClassService;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The StorageClasses route on the Kubernetes API stand-in (KUBECONFIG, context stub-cluster). */
class StorageClassesResourceModuleTest {

    /**
     * Every call in the first test passes this kubeconfig context.
     */
    private static final String CONTEXT = "stub-cluster";

    @Test
    void listsClassesWithTheDefaultMarkedAndShowsDetails() {
        KubeRouteSupport.startFx();
        KubectlFacade kubectl = new KubectlFacade(new ShellCommandExecutor());
        // sc-route-fast carries the default-class annotation and allows expansion, while
        // sc-route-slow sets Retain and leaves the other fields unset.
        assertEquals(0, kubectl.apply.apply(CONTEXT, """
                apiVersion: storage.k8s.io/v1
                kind: StorageClass
                metadata:
                  name: sc-route-fast
                  annotations:
                    storageclass.kubernetes.io/is-default-class: "true"
                provisioner: example.com/fast
                allowVolumeExpansion: true
                ---
                apiVersion: storage.k8s.io/v1
                kind: StorageClass
                metadata:
                  name: sc-route-slow
                provisioner: example.com/slow
                reclaimPolicy: Retain
                """).join());
        // StorageClasses have no namespace in Kubernetes; rows are still looked up by name because
        // other classes may be listed.
        StorageClassesResourceModule module = new StorageClassesResourceModule(kubectl, s -> {}, () -> CONTEXT, () -> "default");
        StorageClassService service = new StorageClassService(kubectl.client);
        try {
            List<StorageClassRow> rows = module.fetch().join();
            StorageClassRow fast = rows.stream().filter(r -> r.getName().equals("sc-route-fast")).findFirst().orElseThrow();
            StorageClassRow slow = rows.stream().filter(r -> r.getName().equals("sc-route-slow")).findFirst().orElseThrow();
            assertTrue(fast.isDefaultClass());
            // allowVolumeExpansion is shown as the text true or false.
            assertEquals("true", fast.getAllowVolumeExpansion());
            assertFalse(slow.isDefaultClass());
            assertEquals("Retain", slow.getReclaimPolicy());
            assertTrue(service.describe(CONTEXT, "sc-route-fast").join().contains("example.com/fast"));
            assertTrue(service.yaml(CONTEXT, "sc-route-slow").join().contains("reclaimPolicy: Retain"));
        } finally {
            // StorageClasses are cluster-wide, so both are deleted here whether or not the
            // assertions pass.
            service.delete(CONTEXT, "sc-route-fast").join();
            service.delete(CONTEXT, "sc-route-slow").join();
        }
    }

    @Test
    void readsTheBetaDefaultAnnotationAndFallsBackOnMissingFields() {
        List<StorageClassRow> rows = new StorageClassService(null).parseList("""
                {"items": [{"metadata": {"name": "old",
                   "annotations": {"storageclass.beta.kubernetes.io/is-default-class": "TRUE"}}}]}
                """);
        // The beta annotation also marks a default, and its value TRUE counts despite the upper
        // case.
        assertTrue(rows.get(0).isDefaultClass());
        // With no provisioner the column shows -, and reclaim policy, binding mode and expansion
        // fall back to Delete, Immediate and false.
        assertEquals("-", rows.get(0).getProvisioner());
        assertEquals("Delete", rows.get(0).getReclaimPolicy());
        assertEquals("Immediate", rows.get(0).getVolumeBindingMode());
        assertEquals("false", rows.get(0).getAllowVolumeExpansion());
    }
}
