/*
 * Drives the first-run setup wizard page by page on the FX toolkit. A fresh SetupWizard must then
 * skip setup and read back the saved email, telemetry choice and terms timestamp. The test deletes
 * the config file and signs the auth service out first, so setup is required. Each page is
 * recognised by waiting for one of its labels or controls, and every input change and button press
 * goes through click.
 */
package com.jalvezo.studio.core.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.ai.AuthentikPkceAuthService;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class SetupWizardUITest {

    @Test
    void firstStartRunsTheWizardAndTheNextStartSkipsIt() throws Exception {
        AccountFxSupport.startFx();
        SetupWizard setup = new SetupWizard();
        // Without removing any earlier config and sign-in, requiresSetupWizard could already be
        // false.
        Files.deleteIfExists(setup.getConfigFile().toPath());
        AuthentikPkceAuthService.getInstance().signOut();
        assertTrue(setup.requiresSetupWizard());

        CompletableFuture<Void> finished = new CompletableFuture<>();
        // The wizard is built and shown on the FX thread, and its completion callback resolves
        // finished.
        Platform.runLater(() -> new SetupWizardUI(null, setup, () -> finished.complete(null)).show());
        Window wizard = AccountFxSupport.window("JalveZo Studio Setup");
        TextField email = AccountFxSupport.find(wizard, TextField.class, f -> "name@company.com".equals(f.getPromptText()));
        Button next = AccountFxSupport.find(wizard, Button.class, b -> "Continue".equals(b.getText()));
        // Each refused email leaves the error label visible and the wizard still on the identity
        // page.
        for (String refused : List.of("", "dev@company", "dev@.company.io")) {
            click(next, () -> email.setText(refused));
            AccountFxSupport.find(wizard, Label.class, l -> l.isVisible() && l.getText().startsWith("Enter a valid work email"));
            AccountFxSupport.find(wizard, Label.class, l -> "Workspace identity".equals(l.getText()));
        }
        // Mixed case is accepted; the saved value is expected in lower case.
        click(next, () -> email.setText("Dev@Company.io"));
        AccountFxSupport.find(wizard, Label.class, l -> "Runtime & tool prerequisites".equals(l.getText()));
        // The prerequisites page advances with no input.
        click(next, () -> { });

        CheckBox terms = AccountFxSupport.find(wizard, CheckBox.class, c -> c.getText().startsWith("I accept the JalveZo Studio"));
        // Pressing Continue before ticking terms must show the terms error.
        click(next, () -> { });
        AccountFxSupport.find(wizard, Label.class, l -> l.isVisible() && l.getText().startsWith("Accept the terms of use"));
        CheckBox privacy = AccountFxSupport.find(wizard, CheckBox.class, c -> c.getText().startsWith("I reviewed the privacy notice"));
        CheckBox telemetry = AccountFxSupport.find(wizard, CheckBox.class, c -> c.getText().startsWith("Enable optional"));
        click(next, () -> {
            terms.setSelected(true);
            privacy.setSelected(true);
            telemetry.setSelected(true);
        });
        Button launch = AccountFxSupport.find(wizard, Button.class, b -> b.isVisible() && "Continue without SSO".equals(b.getText()));
        click(launch, () -> { });
        // Blocks until the wizard reports completion, so the config is written before it is
        // reread.
        finished.get(20, TimeUnit.SECONDS);

        SetupWizard nextStart = new SetupWizard();
        assertFalse(nextStart.requiresSetupWizard());
        assertTrue(nextStart.hasUserIdentity());
        Map<String, Object> saved = nextStart.loadConfigIfExists();
        assertEquals("dev@company.io", saved.get("userEmail"));
        assertEquals(Boolean.TRUE, saved.get("telemetryEnabled"));
        assertTrue(saved.containsKey("termsAcceptedAt"));
    }

    /**
     * Sets the inputs and fires the button in one FX task, so the page handles the press with the
     * new values.
     */
    private static void click(Button button, Runnable before) throws Exception {
        AccountFxSupport.onFx(() -> {
            before.run();
            button.fire();
            return null;
        });
    }
}
