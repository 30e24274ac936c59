/*
 * Builds and shows a borderless, application-modal card that either runs an interactive
 * browser-based SSO sign-in or creates an account through an HTTP registration call. showAndWait
 * assembles every node, wires handlers that swap one card between a sign-in panel and a
 * registration panel, and then blocks until the window closes. Both network paths run as futures
 * off the UI thread and return to it through Platform.runLater before touching any node. Status
 * feedback for both paths goes through the shared showStatus helper. The result is true only when
 * the SSO call produced a session; the close button, Escape and offline all yield false.
 */
package com.jalvezo.studio.view.component.dialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.ai.AuthentikPkceAuthService;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.core.server.JalvezoServerClient;
import com.jalvezo.studio.core.setup.SetupWizard;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Borderless modal for JalveZo SSO sign-in and account creation.
 */
public final class JalvezoSsoAuthDialog {

    /**
     * Private constructor: the class only offers static entry points and is never instantiated.
     */
    private JalvezoSsoAuthDialog() {
    }

    /**
     * Convenience overload that builds a fresh SSO service and SetupWizard for this one dialog,
     * then delegates to the full overload.
     */
    public static boolean showAndWait(Window owner, Runnable onAuthenticated) {
        return showAndWait(owner, new AuthentikPkceAuthService(), new SetupWizard(), onAuthenticated);
    }

    /**
     * Blocks the caller until the modal is hidden and returns whether SSO sign-in succeeded.
     * onAuthenticated may be null; when given, it runs on the UI thread before the window closes.
     */
    public static boolean showAndWait(Window owner,
                                       AuthentikPkceAuthService ssoService,
                                       SetupWizard setupWizard,
                                       Runnable onAuthenticated) {
        // Every colour token below is chosen from this flag, and showStatus receives it too, so
        // both panels use one palette.
        boolean dark = isOwnerDark(owner);

        Stage modal = new Stage();
        if (owner != null) modal.initOwner(owner);
        modal.initModality(Modality.APPLICATION_MODAL);
        // A transparent stage has no OS chrome, so closing is left to the X button, the offline
        // button and the Escape handler added later.
        modal.initStyle(StageStyle.TRANSPARENT);
        modal.setTitle("Sign in to JalveZo Studio");
        modal.setResizable(false);

        // Theme Tokens
        String cardBg       = dark ? "#111827" : "#ffffff";
        String cardBorder   = dark ? "#1f293d" : "#e2e8f0";
        String surfaceSub   = dark ? "#0b1120" : "#f8fafc";
        String titleColor   = dark ? "#f8fafc" : "#0f172a";
        String mutedColor   = dark ? "#94a3b8" : "#64748b";
        String accentColor  = dark ? "#38bdf8" : "#0270b8";

        // Close X (top-right)
        Button closeBtn = new Button();
        FontIcon xIcon = FontIcon.of(Feather.X, 14);
        xIcon.setIconColor(Color.web(mutedColor));
        closeBtn.setGraphic(xIcon);
        closeBtn.setCursor(Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        closeBtn.setStyle("-fx-background-color: transparent; -fx-padding: 6; -fx-background-radius: 8;");
        // Closing here leaves authenticated false, so showAndWait returns false.
        closeBtn.setOnAction(e -> modal.close());

        // The growing spacer pushes the close button to the right edge of the row.
        Region topSpacer = new Region();
        HBox.setHgrow(topSpacer, Priority.ALWAYS);
        HBox topRow = new HBox(topSpacer, closeBtn);
        topRow.setAlignment(Pos.CENTER_RIGHT);

        // Logo & Header splash
        StackPane logo = buildLogo(44);

        Label title = new Label("Sign in to JalveZo Studio");
        title.setStyle("-fx-font-family: \"Inter\"; -fx-font-size: 18px; -fx-font-weight: 700; -fx-text-fill: " + titleColor + ";");

        Label subtitle = new Label("Authenticate with Authentik SSO to unlock Ikuby AI Assistant.");
        subtitle.setWrapText(true);
        subtitle.setAlignment(Pos.CENTER);
        subtitle.setStyle("-fx-font-family: \"Inter\"; -fx-font-size: 12.5px; -fx-font-weight: 400; -fx-text-fill: " + mutedColor + ";");

        VBox hero = new VBox(8, logo, title, subtitle);
        hero.setAlignment(Pos.CENTER);
        hero.setPadding(new Insets(0, 8, 6, 8));

        // Info bullets
        VBox infoStrip = new VBox(8,
                buildInfoRow(Feather.SHIELD, "Browser OAuth2 PKCE — zero static API keys saved on disk", accentColor, mutedColor),
                buildInfoRow(Feather.CPU, "Verified AI gateway through gateway.vendor.example", accentColor, mutedColor)
        );
        // The info strip is shown only in sign-in mode; the toggle handlers hide it and stop it
        // taking space.
        infoStrip.setPadding(new Insets(12, 14, 12, 14));
        infoStrip.setStyle("-fx-background-color: " + surfaceSub + "; -fx-border-color: " + cardBorder + "; -fx-border-width: 1; -fx-background-radius: 10; -fx-border-radius: 10;");

        // Status indicator (hidden initially)
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(15, 15);
        spinner.setMaxSize(15, 15);
        // Spinner and status box start both invisible and unmanaged, so they take no layout space
        // until showStatus reveals them.
        spinner.setVisible(false);
        spinner.setManaged(false);

        Label statusLabel = new Label();
        statusLabel.setWrapText(true);
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        // Letting the label grow lets long error messages wrap inside the card instead of widening
        // the window.
        HBox.setHgrow(statusLabel, Priority.ALWAYS);

        HBox statusBox = new HBox(8, spinner, statusLabel);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        statusBox.setPadding(new Insets(9, 12, 9, 12));
        statusBox.setVisible(false);
        statusBox.setManaged(false);

        // --- SIGN IN ACTIONS PANEL ---
        FontIcon loginIcon = FontIcon.of(Feather.LOG_IN, 14);
        loginIcon.setIconColor(Color.WHITE);
        Button signInBtn = new Button("Sign in with JalveZo SSO", loginIcon);
        signInBtn.setGraphicTextGap(8);
        signInBtn.setMaxWidth(Double.MAX_VALUE);
        signInBtn.setCursor(Cursor.HAND);
        signInBtn.setFocusTraversable(false);

        // Hover is emulated by swapping whole inline style strings on mouse enter and exit; the
        // two strings differ only in background colour.
        String primaryNormal = "-fx-font-family: \"Inter\"; -fx-font-size: 13px; -fx-font-weight: 600; -fx-background-color: #0270b8; -fx-text-fill: #ffffff; -fx-padding: 10 16; -fx-background-radius: 8;";
        String primaryHover  = "-fx-font-family: \"Inter\"; -fx-font-size: 13px; -fx-font-weight: 600; -fx-background-color: #0369a1; -fx-text-fill: #ffffff; -fx-padding: 10 16; -fx-background-radius: 8;";
        signInBtn.setStyle(primaryNormal);
        signInBtn.setOnMouseEntered(e -> signInBtn.setStyle(primaryHover));
        signInBtn.setOnMouseExited(e -> signInBtn.setStyle(primaryNormal));

        Button createAccountNavBtn = new Button("Create account");
        createAccountNavBtn.setMaxWidth(Double.MAX_VALUE);
        createAccountNavBtn.setCursor(Cursor.HAND);
        createAccountNavBtn.setFocusTraversable(false);
        String outlineNormal = "-fx-font-family: \"Inter\"; -fx-font-size: 12.5px; -fx-font-weight: 600; -fx-background-color: rgba(56, 189, 248, 0.10); -fx-text-fill: " + accentColor + "; " +
                "-fx-border-color: rgba(56, 189, 248, 0.34); -fx-border-width: 1; -fx-padding: 9 16; -fx-background-radius: 8; -fx-border-radius: 8;";
        String outlineHover = "-fx-font-family: \"Inter\"; -fx-font-size: 12.5px; -fx-font-weight: 600; -fx-background-color: rgba(56, 189, 248, 0.18); -fx-text-fill: #7dd3fc; " +
                "-fx-border-color: #38bdf8; -fx-border-width: 1; -fx-padding: 9 16; -fx-background-radius: 8; -fx-border-radius: 8;";
        createAccountNavBtn.setStyle(outlineNormal);
        createAccountNavBtn.setOnMouseEntered(e -> createAccountNavBtn.setStyle(outlineHover));
        createAccountNavBtn.setOnMouseExited(e -> createAccountNavBtn.setStyle(outlineNormal));

        Button offlineBtn = new Button("Continue offline");
        offlineBtn.setMaxWidth(Double.MAX_VALUE);
        offlineBtn.setCursor(Cursor.HAND);
        offlineBtn.setFocusTraversable(false);
        String secondaryNormal = "-fx-font-family: \"Inter\"; -fx-font-size: 12.5px; -fx-font-weight: 500; -fx-background-color: " + surfaceSub + "; -fx-text-fill: " + mutedColor + "; " +
                "-fx-border-color: " + cardBorder + "; -fx-border-width: 1; -fx-padding: 9 16; -fx-background-radius: 8; -fx-border-radius: 8;";
        String secondaryHover = "-fx-font-family: \"Inter\"; -fx-font-size: 12.5px; -fx-font-weight: 500; -fx-background-color: " + (dark ? "#1e293b" : "#f1f5f9") + "; -fx-text-fill: " + titleColor + "; " +
                "-fx-border-color: " + cardBorder + "; -fx-border-width: 1; -fx-padding: 9 16; -fx-background-radius: 8; -fx-border-radius: 8;";
        offlineBtn.setStyle(secondaryNormal);
        offlineBtn.setOnMouseEntered(e -> offlineBtn.setStyle(secondaryHover));
        offlineBtn.setOnMouseExited(e -> offlineBtn.setStyle(secondaryNormal));
        // Continue offline simply closes the modal, so the caller sees false and goes on
        // unauthenticated.
        offlineBtn.setOnAction(e -> modal.close());

        HBox secondaryRow = new HBox(8, createAccountNavBtn, offlineBtn);
        // Both secondary buttons grow equally, so they split the row width in half.
        HBox.setHgrow(createAccountNavBtn, Priority.ALWAYS);
        HBox.setHgrow(offlineBtn, Priority.ALWAYS);

        VBox signInActions = new VBox(8, signInBtn, secondaryRow);
        signInActions.setPadding(new Insets(4, 0, 0, 0));

        // --- ACCOUNT CREATION REGISTRY PANEL ---
        String fieldStyle = "-fx-font-family: \"Inter\"; -fx-font-size: 12.5px; -fx-background-color: " + surfaceSub + "; -fx-text-fill: " + titleColor + "; -fx-prompt-text-fill: " + mutedColor + "; " +
                "-fx-border-color: " + cardBorder + "; -fx-border-width: 1; -fx-padding: 9 12; -fx-background-radius: 8; -fx-border-radius: 8;";
        
        TextField nameField = new TextField();
        nameField.setPromptText("Full name");
        nameField.setStyle(fieldStyle);

        TextField emailField = new TextField();
        emailField.setPromptText("Email address");
        emailField.setStyle(fieldStyle);

        PasswordField passwordField = new PasswordField();
        passwordField.setPromptText("Password (10+ chars, letters & numbers)");
        passwordField.setStyle(fieldStyle);

        Button submitRegisterBtn = new Button("Create JalveZo Account");
        submitRegisterBtn.setMaxWidth(Double.MAX_VALUE);
        submitRegisterBtn.setCursor(Cursor.HAND);
        submitRegisterBtn.setFocusTraversable(false);
        submitRegisterBtn.setStyle(primaryNormal);
        submitRegisterBtn.setOnMouseEntered(e -> submitRegisterBtn.setStyle(primaryHover));
        submitRegisterBtn.setOnMouseExited(e -> submitRegisterBtn.setStyle(primaryNormal));

        Button backToSignInBtn = new Button("Back to Sign In");
        backToSignInBtn.setMaxWidth(Double.MAX_VALUE);
        backToSignInBtn.setCursor(Cursor.HAND);
        backToSignInBtn.setFocusTraversable(false);
        backToSignInBtn.setStyle(secondaryNormal);
        backToSignInBtn.setOnMouseEntered(e -> backToSignInBtn.setStyle(secondaryHover));
        backToSignInBtn.setOnMouseExited(e -> backToSignInBtn.setStyle(secondaryNormal));

        VBox registerBox = new VBox(9,
                nameField,
                emailField,
                passwordField,
                submitRegisterBtn,
                backToSignInBtn
        );
        // The registration panel starts hidden and unmanaged; createAccountNavBtn and
        // showSignInMode toggle it.
        registerBox.setVisible(false);
        registerBox.setManaged(false);

        // --- TOGGLE VIEW LISTENERS ---
        Runnable showSignInMode = () -> {
            title.setText("Sign in to JalveZo Studio");
            subtitle.setText("Authenticate with Authentik SSO to unlock Ikuby AI Assistant.");
            infoStrip.setVisible(true);
            infoStrip.setManaged(true);
            signInActions.setVisible(true);
            signInActions.setManaged(true);
            registerBox.setVisible(false);
            registerBox.setManaged(false);
            modal.sizeToScene();
        };

        // Switches to registration mode and hides any earlier status so old sign-in errors are not
        // shown over the form.
        createAccountNavBtn.setOnAction(e -> {
            title.setText("Create JalveZo Account");
            subtitle.setText("Provision your JalveZo Studio SSO account to access Ikuby AI.");
            infoStrip.setVisible(false);
            infoStrip.setManaged(false);
            signInActions.setVisible(false);
            signInActions.setManaged(false);
            registerBox.setVisible(true);
            registerBox.setManaged(true);
            statusBox.setVisible(false);
            statusBox.setManaged(false);
            modal.sizeToScene();
            nameField.requestFocus();
        });

        // The status is cleared before switching back because showSignInMode does not touch it.
        backToSignInBtn.setOnAction(e -> {
            statusBox.setVisible(false);
            statusBox.setManaged(false);
            showSignInMode.run();
        });

        // --- ACCOUNT CREATION CONTROLLER ---
        submitRegisterBtn.setOnAction(e -> {
            // Name and email are trimmed, but the password is kept as typed so leading or trailing
            // spaces still count.
            String name = nameField.getText() == null ? "" : nameField.getText().trim();
            String email = emailField.getText() == null ? "" : emailField.getText().trim();
            String pwd = passwordField.getText() == null ? "" : passwordField.getText();

            // The checks run in order and only the first failure is shown; a one-letter name such
            // as "A" is rejected before the email is looked at.
            if (name.length() < 2) {
                showStatus(statusBox, spinner, statusLabel, false, true, dark, "Please enter your name (at least 2 characters).");
                return;
            }
            if (!email.contains("@") || !email.contains(".")) {
                showStatus(statusBox, spinner, statusLabel, false, true, dark, "Please enter a valid email address.");
                return;
            }
            // Only the length is checked here; anything else is left to the server response.
            if (pwd.length() < 10) {
                showStatus(statusBox, spinner, statusLabel, false, true, dark, "Password must be at least 10 characters with letters and numbers.");
                return;
            }

            // Both buttons stay disabled while the request runs, which blocks a duplicate
            // submission and leaving mid-request; the completion handler re-enables them on both
            // outcomes.
            submitRegisterBtn.setDisable(true);
            backToSignInBtn.setDisable(true);
            showStatus(statusBox, spinner, statusLabel, true, false, dark, "Creating your JalveZo SSO account...");

            registerAccountAsync(name, email, pwd)
                    .whenComplete((result, err) -> Platform.runLater(() -> {
                        submitRegisterBtn.setDisable(false);
                        backToSignInBtn.setDisable(false);
                        if (err != null) {
                            // The failure usually arrives wrapped by the future, so the cause's
                            // message is preferred. For example, an HTTP 409 with {"error":"Email
                            // taken"} ends up as "Email taken"; with no cause message it falls
                            // back to the outer message and then to a fixed text.
                            String msg = err.getCause() != null && err.getCause().getMessage() != null ? 
                                    err.getCause().getMessage() : err.getMessage() != null ? err.getMessage() : "Unable to create account.";
                            showStatus(statusBox, spinner, statusLabel, false, true, dark, msg);
                            return;
                        }
                        // On success only the password is cleared. The name and email stay in the
                        // fields, and the confirmation is shown after the switch so that the
                        // switch cannot hide it.
                        passwordField.clear();
                        showSignInMode.run();
                        showStatus(statusBox, spinner, statusLabel, false, false, dark, "Account created for " + email + ". Click Sign in with JalveZo SSO to continue.");
                    }));
        });

        // Construct card layout structure
        VBox card = new VBox(14, topRow, hero, new Separator(), infoStrip, statusBox, signInActions, registerBox);
        card.setPadding(new Insets(16, 24, 22, 24));
        card.setPrefWidth(440);
        card.setMaxWidth(440);
        card.setStyle("-fx-background-color: " + cardBg + "; -fx-border-color: " + cardBorder + "; -fx-border-width: 1; -fx-background-radius: 16; -fx-border-radius: 16; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.28), 28, 0.12, 0, 10);");

        StackPane root = new StackPane(card);
        // The 24px transparent padding around the card leaves room for its drop shadow inside the
        // transparent stage.
        root.setPadding(new Insets(24));
        root.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        // Escape closes the window from either panel and, like the other close paths, leaves the
        // result false.
        scene.setOnKeyPressed(e -> { if (e.getCode() == KeyCode.ESCAPE) modal.close(); });

        // A one-element array lets the sign-in callback set the result, because a lambda may only
        // capture effectively final locals.
        boolean[] authenticated = { false };

        // Offline is disabled during sign-in so the window cannot be dismissed that way mid-flow,
        // although the X button and Escape still close it.
        signInBtn.setOnAction(e -> {
            signInBtn.setDisable(true);
            offlineBtn.setDisable(true);
            showStatus(statusBox, spinner, statusLabel, true, false, dark, "Browser opened — complete Authentik SSO sign-in to continue...");

            ssoService.signInInteractive().whenComplete((session, err) -> Platform.runLater(() -> {
                signInBtn.setDisable(false);
                offlineBtn.setDisable(false);
                // Success needs both no error and a non-null session; a null session with no error
                // falls through to the cancelled/timed-out message.
                if (err == null && session != null) {
                    String email = session.email();
                    if (email != null && !email.isBlank()) {
                        try {
                            // The identity sync is best-effort. A blank session email skips it,
                            // and any exception is only logged, so sign-in still counts as
                            // successful.
                            Map<String, Object> existingCfg = safeLoadConfig(setupWizard);
                            Object roleValue = existingCfg.get("userRole");
                            // A missing, non-string or blank stored role defaults to "Developer",
                            // and that role is used both for saving and for server registration.
                            String existingRole = roleValue instanceof String r && !r.isBlank() ? r : "Developer";
                            Object emailValue = existingCfg.get("userEmail");
                            String curEmail = emailValue instanceof String s ? s : "";
                            // A stored email is never overwritten; the SSO email is saved only
                            // when none is stored yet.
                            if (curEmail.isBlank()) {
                                setupWizard.saveUserIdentity(email.trim(), existingRole);
                            }
                            // The config is read again after the possible save so that userId and
                            // installId reflect what is now on disk; missing values become empty
                            // strings.
                            Map<String, Object> savedCfg = safeLoadConfig(setupWizard);
                            Object userIdValue = savedCfg.get("userId");
                            String userId = userIdValue instanceof String s ? s : "";
                            Object installIdValue = savedCfg.get("installId");
                            String installId = installIdValue instanceof String id ? id : "";
                            // The returned result is not awaited or checked, so this call never
                            // delays closing the dialog.
                            new JalvezoServerClient().registerUserAsync(userId, installId, email.trim(), existingRole, AppConfig.getVersion());
                        } catch (Exception ex) {
                            LoggerUtil.warn("[SSO] Could not sync local identity after SSO: " + ex.getMessage());
                        }
                    }
                    authenticated[0] = true;
                    if (onAuthenticated != null) {
                        // Callback exceptions are swallowed so that a failing callback cannot stop
                        // the modal from closing.
                        try { onAuthenticated.run(); } catch (Exception ignored) {}
                    }
                    modal.close();
                } else {
                    // The raw error message is shown after a "Sign-in failed:" prefix, and the
                    // buttons are already re-enabled so the user can retry.
                    String msg = err != null && err.getMessage() != null ? err.getMessage() : "Authentication was cancelled or timed out.";
                    showStatus(statusBox, spinner, statusLabel, false, true, dark, "Sign-in failed: " + msg);
                }
            }));
        });

        modal.setScene(scene);
        // The application dimming is added when the modal starts showing and removed once it is
        // hidden, so every close path removes it.
        modal.setOnShowing(e -> AppDialogSupport.applyApplicationDimming(modal));
        modal.setOnHidden(e -> AppDialogSupport.removeApplicationDimming(modal));
        modal.centerOnScreen();
        // Blocks here until the modal closes; the flag is read only after the callbacks have had
        // their chance to set it.
        modal.showAndWait();
        return authenticated[0];
    }

    private static boolean isOwnerDark(Window owner) {
        // Returns true whatever owner is passed, so the dark branch of every token is the one
        // rendered.
        return true; // always uses the dark theme
    }

    /**
     * Returns a square pane of the given size holding either the bundled app icon or a shield
     * glyph when the resource is absent.
     */
    private static StackPane buildLogo(double size) {
        URL iconUrl = JalvezoSsoAuthDialog.class.getResource("/icons/app_icon.png");
        if (iconUrl != null) {
            // The image is decoded at twice the display size with smoothing and then fitted down,
            // e.g. 88x88 pixels drawn at 44x44, so it stays sharp on high-density screens.
            ImageView iv = new ImageView(new Image(iconUrl.toExternalForm(), size * 2, size * 2, true, true));
            iv.setFitWidth(size);
            iv.setFitHeight(size);
            iv.setPreserveRatio(true);
            iv.setSmooth(true);
            StackPane sp = new StackPane(iv);
            sp.setPrefSize(size, size);
            return sp;
        }
        FontIcon fi = FontIcon.of(Feather.SHIELD, 22);
        fi.setIconColor(Color.web("#0270b8"));
        StackPane sp = new StackPane(fi);
        sp.setPrefSize(size, size);
        return sp;
    }

    /**
     * Builds one icon-plus-text row; the label grows and wraps so long lines break inside the card
     * width.
     */
    private static HBox buildInfoRow(Feather glyph, String text, String iconHex, String textHex) {
        FontIcon icon = FontIcon.of(glyph, 13);
        icon.setIconColor(Color.web(iconHex));
        Label label = new Label(text);
        label.setWrapText(true);
        label.setStyle("-fx-font-family: \"Inter\"; -fx-font-size: 12px; -fx-font-weight: 400; -fx-text-fill: " + textHex + ";");
        HBox.setHgrow(label, Priority.ALWAYS);
        HBox row = new HBox(9, icon, label);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Shared status renderer for both flows. loading shows or hides the spinner, and isError picks
     * the red palette over the blue one, each in a dark and a light variant. It always ends by
     * revealing the box, so every call makes the message visible.
     */
    private static void showStatus(HBox statusBox, ProgressIndicator spinner, Label label, boolean loading, boolean isError, boolean dark, String message) {
        spinner.setVisible(loading);
        // Managed follows visible so a hidden spinner leaves no gap before the text.
        spinner.setManaged(loading);
        label.setText(message);

        String bg, bd, fg;
        bg = isError ? (dark ? "rgba(239, 68, 68, 0.14)" : "#fef2f2") : (dark ? "rgba(56, 189, 248, 0.12)" : "#eff6ff");
        bd = isError ? (dark ? "rgba(239, 68, 68, 0.35)" : "#fecaca") : (dark ? "rgba(56, 189, 248, 0.30)" : "#bfdbfe");
        fg = isError ? (dark ? "#fca5a5" : "#b91c1c") : (dark ? "#7dd3fc" : "#0369a1");

        statusBox.setStyle("-fx-background-color: " + bg + "; -fx-border-color: " + bd + "; -fx-border-width: 1; -fx-background-radius: 8; -fx-border-radius: 8;");
        label.setStyle("-fx-font-family: \"Inter\"; -fx-font-size: 11.5px; -fx-font-weight: 600; -fx-text-fill: " + fg + ";");
        statusBox.setVisible(true);
        statusBox.setManaged(true);
    }

    /**
     * Posts the registration form as JSON and completes with "ok" on any 2xx status. Every failure
     * surfaces as an IllegalStateException, which the submit handler reads through the future's
     * cause.
     */
    private static CompletableFuture<String> registerAccountAsync(String name, String email, String password) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                ObjectMapper mapper = new ObjectMapper();
                String baseUrl = AppConfig.getServerBaseUrl();
                // A null or blank configured base URL falls back to a fixed default host.
                if (baseUrl == null || baseUrl.isBlank()) baseUrl = "https://gateway.vendor.example";
                // Trailing slashes are stripped first, so a base ending in "//" still joins the
                // path with exactly one slash.
                String url = baseUrl.replaceAll("/+$", "") + "/api/v1/auth/register";
                String json = mapper.writeValueAsString(Map.of("name", name, "email", email, "password", password));
                
                // A new client per call, with a 10-second connect timeout and a 20-second limit on
                // the whole request.
                HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(20))
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json))
                        .build();

                HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
                // Any status outside 200–299 fails. The default text carries the code, e.g.
                // "Registration failed (HTTP 500)", and a non-blank "error" field in a JSON body
                // replaces it.
                if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                    String errMsg = "Registration failed (HTTP " + resp.statusCode() + ")";
                    try {
                        JsonNode root = mapper.readTree(resp.body());
                        if (root.has("error") && !root.path("error").asText("").isBlank()) {
                            errMsg = root.path("error").asText();
                        }
                    } catch (Exception ignored) {}
                    throw new IllegalStateException(errMsg);
                }
                return "ok";
            } catch (IllegalStateException e) {
                // Our own failures are rethrown unchanged so the server's message is not wrapped
                // in the connectivity prefix below.
                throw e;
            } catch (Exception e) {
                // Any other failure, such as I/O or timeout, is wrapped with a connectivity prefix
                // and keeps the original as its cause.
                throw new IllegalStateException("Could not reach JalveZo registration server: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Any exception while loading yields an empty map, so lookups return null and the callers'
     * defaults apply.
     */
    private static java.util.Map<String, Object> safeLoadConfig(SetupWizard setupWizard) {
        try {
            return setupWizard.loadConfigIfExists();
        } catch (Exception ignored) {
            return java.util.Map.of();
        }
    }
}
