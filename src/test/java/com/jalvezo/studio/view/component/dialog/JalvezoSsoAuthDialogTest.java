/*
 * Runs a full SSO sign-in and sign-out through the dialogs. It first clears any stored session and
 * the setup config file, then opens the sign-in dialog and fires its button from the test thread.
 * After sign-in it checks the stored session, the valid access token and the lower-cased email
 * written to the config. It then opens the profile dialog, checks its signed-in labels, signs out
 * there, checks the session is gone and the label change, and closes the dialog.
 */
package com.jalvezo.studio.view.component.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.ai.AuthentikPkceAuthService;
import com.jalvezo.studio.core.setup.AccountFxSupport;
import com.jalvezo.studio.core.setup.SetupWizard;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class JalvezoSsoAuthDialogTest {

    @Test
    void signInShowsTheUserInTheProfileAndSignOutClearsIt() throws Exception {
        AccountFxSupport.startFx();
        AuthentikPkceAuthService sso = AuthentikPkceAuthService.getInstance();
        // Signing out and deleting the config file first makes the starting state the same
        // whatever earlier runs left behind.
        sso.signOut();
        Files.deleteIfExists(new SetupWizard().getConfigFile().toPath());

        CompletableFuture<Boolean> signedIn = new CompletableFuture<>();
        // showAndWait does not return until the dialog closes, so it is started with runLater and
        // the test thread goes on to find the window by its title.
        Platform.runLater(() -> signedIn.complete(JalvezoSsoAuthDialog.showAndWait(null, null)));
        Window signIn = AccountFxSupport.window("Sign in to JalveZo Studio");
        Button signInBtn = AccountFxSupport.find(signIn, Button.class, b -> "Sign in with JalveZo SSO".equals(b.getText()));
        AccountFxSupport.onFx(() -> {
            signInBtn.fire();
            return null;
        });
        // The long wait covers the whole sign-in flow, which must finish before showAndWait
        // returns true.
        assertTrue(signedIn.get(60, TimeUnit.SECONDS));

        AuthentikPkceAuthService.SsoSession session = sso.loadSession();
        assertNotNull(session.email());
        assertEquals(session.accessToken(), sso.validAccessToken());
        // The config keeps the email in lower case, so the session email is lower-cased before
        // comparing.
        assertEquals(session.email().toLowerCase(), new SetupWizard().loadConfigIfExists().get("userEmail"));

        Platform.runLater(() -> UserProfileDialog.show(null, null));
        Window profile = AccountFxSupport.window("Account & Workstation Identity");
        // The result is not kept; the call is here for the match on a label reading "Signed In".
        AccountFxSupport.find(profile, Label.class, l -> "Signed In".equals(l.getText()));
        AccountFxSupport.find(profile, Label.class, l -> l.getText().startsWith("Authenticated as " + session.email()));
        Button signOut = AccountFxSupport.find(profile, Button.class, b -> "Sign out SSO".equals(b.getText()));
        AccountFxSupport.onFx(() -> {
            signOut.fire();
            return null;
        });
        // After sign-out no session is stored, and the profile is expected to show the "PKCE OIDC"
        // label.
        assertNull(sso.loadSession());
        AccountFxSupport.find(profile, Label.class, l -> "PKCE OIDC".equals(l.getText()));
        // The profile is closed through its own button so the window does not stay open after the
        // test.
        Button close = AccountFxSupport.find(profile, Button.class, b -> "Close".equals(b.getText()));
        AccountFxSupport.onFx(() -> {
            close.fire();
            return null;
        });
    }
}
