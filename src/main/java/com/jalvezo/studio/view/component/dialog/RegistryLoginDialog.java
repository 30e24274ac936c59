/*
 * Shows a modal form for container registry credentials and returns them as a Request when Login
 * is pressed, or an empty Optional on Cancel or close. A missing or blank registry becomes
 * docker.io, and a given username is prefilled. The Login button's disabled state is bound to all
 * three fields rather than checked in a listener, so it tracks every edit with no extra code.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;

public final class RegistryLoginDialog {
    private RegistryLoginDialog() {
    }

    public static Optional<Request> open(String registry, String username) {
        Dialog<Request> dialog = new Dialog<>();
        dialog.setTitle("Registry Login");

        ButtonType loginType = new ButtonType("Login", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(loginType, ButtonType.CANCEL);
        AppDialogSupport.prepare(dialog, "jalvezo-registry-login-dialog");
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(560, 340, 560));
        // The fixed minimum height keeps the three rows and the button bar visible when the window
        // is made smaller.
        dialog.getDialogPane().setMinHeight(260);

        TextField registryField = new TextField(registry == null || registry.isBlank() ? "docker.io" : registry);
        registryField.setPromptText("docker.io");
        registryField.getStyleClass().add("jalvezo-dialog-input");
        registryField.setPrefWidth(ResponsiveSizing.width(340, 220, 340));

        // A null username starts the field empty; the password field is never prefilled.
        TextField usernameField = new TextField(username == null ? "" : username);
        usernameField.setPromptText("Username");
        usernameField.getStyleClass().add("jalvezo-dialog-input");
        usernameField.setPrefWidth(ResponsiveSizing.width(340, 220, 340));

        PasswordField passwordField = new PasswordField();
        passwordField.setPromptText("Password or access token");
        passwordField.getStyleClass().add("jalvezo-dialog-input");
        passwordField.setPrefWidth(ResponsiveSizing.width(340, 220, 340));

        Label registryLabel = new Label("Registry");
        registryLabel.getStyleClass().add("setup-wizard-text-title");
        Label usernameLabel = new Label("Username");
        usernameLabel.getStyleClass().add("setup-wizard-text-title");
        Label passwordLabel = new Label("Password");
        passwordLabel.getStyleClass().add("setup-wizard-text-title");

        // Each label's minimum width matches the label column's minimum of 90, so labels are not
        // truncated.
        registryLabel.setMinWidth(90);
        usernameLabel.setMinWidth(90);
        passwordLabel.setMinWidth(90);

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(14);
        grid.setPadding(new Insets(10, 4, 4, 4));

        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(90);
        labelCol.setPrefWidth(96);

        ColumnConstraints fieldCol = new ColumnConstraints();
        fieldCol.setHgrow(Priority.ALWAYS);
        fieldCol.setFillWidth(true);
        grid.getColumnConstraints().addAll(labelCol, fieldCol);

        grid.addRow(0, registryLabel, registryField);
        grid.addRow(1, usernameLabel, usernameField);
        grid.addRow(2, passwordLabel, passwordField);

        VBox body = new VBox(16, grid);
        body.getStyleClass().add("jalvezo-dialog-body");
        body.setPadding(new Insets(4, 2, 2, 2));

        dialog.getDialogPane().setContent(AppDialogSupport.content(
                Feather.LOG_IN,
                "Registry Login",
                "Connect to Docker Hub or another compatible registry.",
                body
        ));

        Button loginButton = (Button) dialog.getDialogPane().lookupButton(loginType);
        // The binding tests isEmpty, not isBlank, so text of only spaces still enables Login, and
        // the converter then trims it to an empty string.
        loginButton.disableProperty().bind(
                registryField.textProperty().isEmpty()
                        .or(usernameField.textProperty().isEmpty())
                        .or(passwordField.textProperty().isEmpty())
        );

        dialog.setResultConverter(button -> {
            if (button != loginType) {
                return null;
            }
            // Registry and username are trimmed, but the password is passed exactly as typed.
            return new Request(registryField.getText().trim(), usernameField.getText().trim(), passwordField.getText());
        });

        return dialog.showAndWait();
    }

    /**
     * Carries the password as a plain String to the caller.
     */
    public record Request(String registry, String username, String password) {
    }
}
