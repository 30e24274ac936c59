/*
 * Tests CrdService in two ways. The first test runs against the cluster that KubectlFacade reaches
 * with context stub-cluster. It applies a CustomResourceDefinition, finds and describes it through
 * the service, builds an instance manifest from its schema, applies that manifest, then lists and
 * deletes the instance. The second test needs no cluster: it passes a null facade and feeds
 * hand-written JSON to parseCrdsJson and parseInstancesJson. It checks how the version is chosen,
 * how rows are ordered and how an instance status is derived.
 */
package com.jalvezo.studio.modules.crd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.core.ShellCommandExecutor;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The CRDs route on the Kubernetes API stand-in (KUBECONFIG, context stub-cluster). */
class CrdServiceTest {

    /**
     * Every kubectl call in the first test passes this context name, so the active KUBECONFIG must
     * define it.
     */
    private static final String CONTEXT = "stub-cluster";

    @Test
    void listsDefinitionsAndTheirInstancesCreatesOneFromTheSchemaAndDeletesIt() {
        KubectlFacade kubectl = new KubectlFacade(new ShellCommandExecutor());
        // The future yields the apply's exit code, and 0 means the definition was accepted. The
        // schema gives spec a string field with a description and an integer field, and the
        // boilerplate assertions below depend on both.
        assertEquals(0, kubectl.apply.apply(CONTEXT, """
                apiVersion: apiextensions.k8s.io/v1
                kind: CustomResourceDefinition
                metadata:
                  name: backups.crd-route.example.com
                spec:
                  group: crd-route.example.com
                  scope: Namespaced
                  names: {kind: Backup, plural: backups, singular: backup, listKind: BackupList}
                  versions:
                  - name: v1
                    served: true
                    storage: true
                    schema:
                      openAPIV3Schema:
                        type: object
                        properties:
                          spec:
                            type: object
                            properties:
                              schedule: {type: string, description: When to run}
                              keep: {type: integer}
                """).join());
        CrdService service = new CrdService(kubectl);

        // listCrds returns every definition in the cluster, so the row is picked by name;
        // orElseThrow fails the test if the apply did not register it.
        CrdRow crd = service.listCrds(CONTEXT).join().stream()
                .filter(c -> c.name().equals("backups.crd-route.example.com")).findFirst().orElseThrow();
        assertEquals("Backup", crd.kind());
        assertEquals("v1", crd.version());
        assertTrue(service.describeCrd(CONTEXT, crd.name()).join().contains("backups.crd-route.example.com"));

        // The assertions show how the manifest is built from the schema: a field's description
        // becomes a comment line above it, string fields get "value", integer fields get 1, and
        // each spec field is indented two spaces.
        String yaml = service.generateBoilerplateYaml(crd, "default");
        assertTrue(yaml.contains("  # When to run\n  schedule: \"value\"\n"));
        assertTrue(yaml.contains("  keep: 1\n"));
        // The generated text is applied unchanged, so it must be a complete manifest; the listing
        // below shows it names the instance example-backup in namespace default.
        assertEquals(0, kubectl.apply.apply(CONTEXT, yaml, "CREATE").join());

        // The plural and the group from the definition row identify the resource type that the
        // instances are listed under.
        List<CustomResourceInstanceRow> instances = service.listInstances(CONTEXT, crd.plural(), crd.group(), "default").join();
        assertEquals(List.of("example-backup"), instances.stream().map(CustomResourceInstanceRow::name).toList());
        // rawJson is pretty-printed, with a space on each side of the colon, which the expected
        // substring includes.
        assertTrue(instances.get(0).rawJson().contains("\"schedule\" : \"value\""));

        assertTrue(service.deleteInstance(CONTEXT, crd.plural(), crd.group(), "default", "example-backup").join());
        // Listing with "All" as the namespace and getting nothing back confirms that the delete
        // reported true and also removed the only instance.
        assertTrue(service.listInstances(CONTEXT, crd.plural(), crd.group(), "All").join().isEmpty());
    }

    @Test
    void picksTheFirstServedVersionAndReadsInstanceStatus() {
        // A null facade works here because parsing and boilerplate generation make no kubectl
        // call.
        CrdService service = new CrdService(null);
        // zones has three versions: one with no flags, one served and one storage-only. issuers
        // has no versions list at all.
        List<CrdRow> crds = service.parseCrdsJson("""
                {"items": [
                  {"metadata": {"name": "zones.b.io"}, "spec": {"group": "b.io", "names": {"kind": "Zone"},
                   "versions": [{"name": "v1alpha1"}, {"name": "v1beta1", "served": true}, {"name": "v1", "storage": true}]}},
                  {"metadata": {"name": "issuers.a.io"}, "spec": {"group": "a.io", "scope": "Cluster", "names": {"kind": "Issuer"}}}]}
                """);
        // The rows come back as Issuer then Zone, the reverse of the input order.
        assertEquals(List.of("Issuer", "Zone"), crds.stream().map(CrdRow::kind).toList());
        // Issuer has no versions list and still gets v1, so v1 is the fallback.
        assertEquals("v1", crds.get(0).version());
        // The first version flagged served wins, ahead of the first listed version and ahead of
        // the storage version.
        assertEquals("v1beta1", crds.get(1).version());
        // Without a schema, spec gets the single line enabled: true, and the name is example-
        // followed by the kind in lower case.
        assertTrue(service.generateBoilerplateYaml(crds.get(0), "web").contains("metadata:\n  name: example-issuer\nspec:\n  enabled: true\n"));

        // Item a has both phase and state, item b has only conditions, and item c has an empty
        // status.
        List<CustomResourceInstanceRow> rows = service.parseInstancesJson("""
                {"items": [{"metadata": {"name": "a"}, "status": {"phase": "Running", "state": "x"}},
                           {"metadata": {"name": "b"}, "status": {"conditions": [{"type": "Synced", "status": "True"},
                                                                                 {"type": "Ready", "status": "False", "reason": "Waiting"}]}},
                           {"metadata": {"name": "c"}, "status": {}}]}
                """);
        // phase wins over state. A Ready condition that is False makes the status Degraded with
        // its reason in parentheses, and an empty status reads Active.
        assertEquals(List.of("Running", "Degraded (Waiting)", "Active"), rows.stream().map(CustomResourceInstanceRow::status).toList());
    }
}
