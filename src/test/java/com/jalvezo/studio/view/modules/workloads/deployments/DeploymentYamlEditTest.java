/*
 * Drives the deployment YAML edit end to end. The test applies a one-replica web Deployment and
 * fetches its row through the module. It then opens the private editor through reflection, changes
 * the image in the editor's text area and clicks apply. Next it confirms the diff dialog and polls
 * kubectl until the cluster holds the new image. The namespace it uses is deleted after all tests.
 */
package com.jalvezo.studio.view.modules.workloads.deployments;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.LOG;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.applyInto;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.context;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.field;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.kubectl;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.onFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.waitUntil;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.jalvezo.studio.kubectl.modules.workloads.deployments.DeploymentRow;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;

/** The deployment YAML action: edit in the editor, review the diff, apply to the cluster. */
class DeploymentYamlEditTest {

    @AfterAll
    static void deleteNamespace() throws Exception {
        kubectl(null, "delete", "namespace", "wl-yaml", "--ignore-not-found");
    }

    @Test
    void editedYamlIsReviewedAsADiffAndApplied() throws Exception {
        KubeRouteSupport.startFx();
        String ns = "wl-yaml";
        applyInto(ns, KubeRouteSupport.webDeployment(1));
        DeploymentsResourceModule module = new DeploymentsResourceModule(KubeRouteSupport.facade(), LOG, context(), () -> ns);
        DeploymentRow row = module.fetch().join().get(0);
        // openYamlEditor is private, so it is called through reflection with a ResourceUiContext
        // whose callback does nothing.
        var open = DeploymentsResourceModule.class.getDeclaredMethod("openYamlEditor", ResourceUiContext.class, DeploymentRow.class);
        open.setAccessible(true);
        open.invoke(module, new ResourceUiContext(LOG, () -> { }), row);

        // The editor window is found by its title, and its controls are read from private fields.
        Object editor = window("Edit Deployment").getScene().getRoot();
        TextArea area = field(editor, "editorArea");
        Button apply = field(editor, "applyBtn");
        onFx(() -> {
            area.setText(area.getText().replace("nginx:1.25", "nginx:1.27"));
            // fire is queued with runLater, so onFx returns before the click runs. If the click
            // opens a dialog that waits, the test thread can still go on to find the diff window.
            Platform.runLater(apply::fire);
            return null;
        });
        DialogPane diff = (DialogPane) window("Review YAML Diff — Edit Deployment").getScene().getRoot();
        onFx(() -> {
            ((Button) diff.lookupButton(diff.getButtonTypes().get(1))).fire();
            return null;
        });
        // Polls until the stored image changes. Checked exceptions from kubectl are rethrown
        // unchecked because the lambda cannot throw them.
        waitUntil("applied image", () -> {
            try {
                return kubectl(null, "get", "deployment", "web", "-n", ns, "-o",
                        "jsonpath={.spec.template.spec.containers[0].image}").equals("nginx:1.27");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
