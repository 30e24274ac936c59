/*
 * Checks the config map, service account and secret routes against namespace wl-configs, which is
 * created once before all tests with one object of each kind and deleted after them. List rows
 * come from KubeRouteSupport.rows. The secret test then opens a details pane on the JavaFX thread
 * and reads its private YAML area and unmask button by reflection. It checks that the decoded
 * value appears only after that button fires.
 */
package com.jalvezo.studio.view.modules.configs;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.LOG;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.applyInto;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.context;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.field;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.kubectl;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.onFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.rows;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.waitOnFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.configs.configmap.ConfigMapRow;
import com.jalvezo.studio.kubectl.modules.configs.secrets.SecretRow;
import com.jalvezo.studio.kubectl.modules.configs.serviceaccounts.ServiceAccountRow;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.modules.common.KubeRouteSupport;
import com.jalvezo.studio.view.modules.configs.configmap.ConfigMapsResourceView;
import com.jalvezo.studio.view.modules.configs.secrets.SecretsResourceModule;
import com.jalvezo.studio.view.modules.configs.secrets.SecretsResourceView;
import com.jalvezo.studio.view.modules.configs.serviceaccounts.ServiceAccountResourceView;

import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

/** The configuration routes against the Kubernetes API stand-in. */
class ConfigRoutesTest {

    static final String NS = "wl-configs";
    /**
     * Namespace source handed to every view and module built in these tests.
     */
    static final Supplier<String> NAMESPACE = () -> NS;
    static KubectlFacade kube;

    @BeforeAll
    static void cluster() throws Exception {
        KubeRouteSupport.startFx();
        kube = KubeRouteSupport.facade();
        // settings carries exactly two data keys, which the data count assertion below depends on.
        applyInto(NS, """
                apiVersion: v1
                kind: ConfigMap
                metadata: {name: settings}
                data: {mode: fast, level: "3"}
                ---
                apiVersion: v1
                kind: Secret
                metadata: {name: creds}
                data: {password: czNjcmV0}
                ---
                apiVersion: v1
                kind: ServiceAccount
                metadata: {name: robot}
                """);
    }

    @AfterAll
    static void deleteNamespace() throws Exception {
        // Unlike applyInto, this delete waits for the namespace to finish terminating.
        kubectl(null, "delete", "namespace", NS, "--ignore-not-found");
    }

    @Test
    void configMapAndServiceAccountRoutesListTheirObjects() throws Exception {
        // rows waits for at least one row. The filter then requires "settings" among them, and
        // orElseThrow fails the test if it is missing.
        List<ConfigMapRow> configMaps = rows(() -> new ConfigMapsResourceView(kube, LOG, context(), NAMESPACE), 1);
        ConfigMapRow settings = configMaps.stream().filter(r -> r.name().equals("settings")).findFirst().orElseThrow();
        // The count is exposed as a string, "2" for the keys mode and level.
        assertEquals("2", settings.dataCountProperty().get());
        List<ServiceAccountRow> accounts = rows(() -> new ServiceAccountResourceView(kube, LOG, context(), NAMESPACE), 1);
        assertTrue(accounts.stream().anyMatch(r -> r.name().equals("robot")));
    }

    @Test
    void secretsRouteDecodesValuesOnlyOnRequest() throws Exception {
        List<SecretRow> secrets = rows(() -> new SecretsResourceView(kube, LOG, context(), NAMESPACE), 1);
        SecretRow creds = secrets.stream().filter(r -> r.name().equals("creds")).findFirst().orElseThrow();

        // A separate module instance supplies the details pane; the list view above only provides
        // the selected row.
        var details = new SecretsResourceModule(kube, LOG, context(), NAMESPACE).detailsPane().orElseThrow();
        // Selection and tab switching touch JavaFX nodes, so both run on the JavaFX thread. The
        // YAML is loaded afterwards, so its text is polled next.
        AbstractDetailsPane pane = onFx(() -> {
            details.onSelected(creds);
            AbstractDetailsPane node = (AbstractDetailsPane) details.node();
            node.activateTab("yaml");
            return node;
        });
        TextArea yaml = field(pane, "yamlArea");
        // Waiting for the encoded manifest first ensures the absence check below looks at loaded
        // text and not an empty area.
        waitOnFx("secret manifest", () -> yaml.getText().contains("czNjcmV0"));
        assertFalse(onFx(yaml::getText).contains("s3cret"));
        Button unmask = field(pane, "unmaskYamlBtn");
        // The button is fired on the JavaFX thread; the Callable returns null only to satisfy
        // onFx.
        onFx(() -> {
            unmask.fire();
            return null;
        });
        // Read right after firing, with no polling, so the decoded line with its "# (decoded)"
        // marker must already be in the area when fire returns.
        assertTrue(onFx(yaml::getText).contains("password: \"s3cret\" # (decoded)"));
    }
}
