/*
 * Shows a modal login form for a container registry and returns the entered registry, username and
 * password as a Request, or an empty Optional when cancelled. Login is enabled through a property
 * binding only while all three fields hold text, and the registry field starts at docker.io when
 * no initial value is given.
 */
package com.jalvezo.studio.view.component.dialog;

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

public final class RegistryLoginDialog {

    private RegistryLoginDialog() {
    }

    /**
     * Blocks until the dialog closes. A null or blank initialRegistry becomes docker.io and a null
     * initialUsername becomes an empty field.
     */
    public static Optional<Request> open(String initialRegistry, String initialUsername) {
        Dialog<Request> dialog = new Dialog<>();
        dialog.setTitle("Registry Login");

        ButtonType loginType = new ButtonType("Login", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(loginType, ButtonType.CANCEL);
        AppDialogSupport.prepare(dialog, "jalvezo-registry-login-dialog");
        dialog.getDialogPane().setPrefWidth(560);
        dialog.getDialogPane().setMinHeight(260);

        TextField registry = new TextField(initialRegistry == null || initialRegistry.isBlank() ? "docker.io" : initialRegistry);
        registry.setPromptText("docker.io");
        registry.getStyleClass().add("jalvezo-dialog-input");
        registry.setPrefWidth(340);
        TextField username = new TextField(initialUsername == null ? "" : initialUsername);
        username.setPromptText("Username");
        username.getStyleClass().add("jalvezo-dialog-input");
        username.setPrefWidth(340);
        PasswordField password = new PasswordField();
        password.setPromptText("Password or access token");
        password.getStyleClass().add("jalvezo-dialog-input");
        password.setPrefWidth(340);

        Label registryLabel = new Label("Registry");
        Label usernameLabel = new Label("Username");
        Label passwordLabel = new Label("Password");
        registryLabel.setMinWidth(90);
        usernameLabel.setMinWidth(90);
        passwordLabel.setMinWidth(90);

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(14);
        grid.setPadding(new Insets(10, 4, 4, 4));
        // The label column keeps at least 90 px and prefers 96 px, while the field column grows to
        // take the remaining width.
        ColumnConstraints labels = new ColumnConstraints();
        labels.setMinWidth(90);
        labels.setPrefWidth(96);
        ColumnConstraints fields = new ColumnConstraints();
        fields.setHgrow(Priority.ALWAYS);
        fields.setFillWidth(true);
        grid.getColumnConstraints().addAll(labels, fields);
        grid.addRow(0, registryLabel, registry);
        grid.addRow(1, usernameLabel, username);
        grid.addRow(2, passwordLabel, password);

        VBox body = new VBox(16, grid);
        body.getStyleClass().add("jalvezo-dialog-body");
        body.setPadding(new Insets(4, 2, 2, 2));
        VBox content = AppDialogSupport.content(
                "fas-sign-in-alt",
                "Registry Login",
                "Connect to Docker Hub or another compatible registry.",
                body
        );
        dialog.getDialogPane().setContent(content);

        Button loginButton = (Button) dialog.getDialogPane().lookupButton(loginType);
        // The binding recomputes as any field changes. It tests only emptiness, so text of only
        // spaces counts as filled.
        loginButton.disableProperty().bind(registry.textProperty().isEmpty()
                .or(username.textProperty().isEmpty())
                .or(password.textProperty().isEmpty()));

        dialog.setResultConverter(button -> {
            if (button != loginType) {
                return null;
            }
            // Registry and username are trimmed and the password is passed exactly as typed.
            return new Request(registry.getText().trim(), username.getText().trim(), password.getText());
        });
        return dialog.showAndWait();
    }

    public record Request(String registry, String username, String password) {
    }
}
