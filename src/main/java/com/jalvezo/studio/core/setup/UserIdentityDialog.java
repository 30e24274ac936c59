/*
 * Shows a modal dialog that prefills the email and role from the setup config, validates them and
 * saves them through SetupWizard before letting the dialog close. Validation and saving run in an
 * event filter on the save button. Any failure consumes the action, so the dialog stays open with
 * a red error label. Only a save that passes every check closes the dialog with a true result, and
 * Cancel yields false.
 */
package com.jalvezo.studio.core.setup;

import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.kordamp.ikonli.feather.Feather;

/**
 * Collects the operator email and role used to derive a stable user ID for this workspace.
 */
public class UserIdentityDialog {

    /**
     * Case-insensitive pattern: a local part of letters, digits and ._%+-, then @, then a domain
     * that must end in a dot and at least two letters. Input with no dot after the @ is rejected.
     */
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

    /**
     * Immutable list that fixes the display order of the choices. "Developer", used as the default
     * when no role is stored, must stay in it.
     */
    public static final List<String> ROLES = List.of(
            "Developer", "DevOps Engineer", "Tester / QA Engineer",
            "SRE", "Platform Engineer", "Cloud Engineer", "Security Engineer",
            "Data Engineer", "Architect", "Team Lead", "Engineering Manager", "Other"
    );

    public boolean showAndWait(Stage owner, SetupWizard setup) {
        Dialog<Boolean> dialog = new Dialog<>();
        // The owner is attached only when it already has a scene; otherwise the dialog opens
        // without an owner.
        if (owner != null && owner.getScene() != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle("Workspace Identity");

        // A working copy of the stored config. It is empty when loading fails, so both fields then
        // start blank or at their defaults.
        Map<String, Object> existing = loadExistingIdentity(setup);

        TextField emailField = new TextField();
        emailField.setPromptText("name@company.com");
        emailField.setText(stringValue(existing.get("userEmail")));
        emailField.getStyleClass().add("jalvezo-dialog-input");

        ComboBox<String> roleBox = new ComboBox<>();
        roleBox.getItems().setAll(ROLES);
        String existingRole = stringValue(existing.get("userRole"));
        // A blank or missing stored role falls back to "Developer".
        roleBox.getSelectionModel().select(existingRole.isBlank() ? "Developer" : existingRole);
        roleBox.setMaxWidth(Double.MAX_VALUE);
        roleBox.getStyleClass().addAll("jalvezo-dialog-input", "settings-combo-box");

        VBox emailBox = buildField("Work Email",
                "Used to derive a stable, deterministic user ID for this workspace.", emailField);
        VBox roleBoxContainer = buildField("Role / Position",
                "Select your position so JalveZo Studio can classify adoption and support.", roleBox);

        Label infoTitle = new Label("What gets stored");
        infoTitle.getStyleClass().add("setup-wizard-text-title");

        Label infoBody = new Label("Email, role, generated user ID, and installation ID are "
                + "stored locally and linked with jalvezo-server for support and release management.");
        infoBody.setWrapText(true);
        infoBody.getStyleClass().add("setup-wizard-text-body");

        VBox infoCard = new VBox(6, infoTitle, infoBody);
        infoCard.setPadding(new javafx.geometry.Insets(12));
        infoCard.getStyleClass().add("setup-wizard-info-card");

        Label errorLabel = new Label();
        errorLabel.setWrapText(true);
        errorLabel.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: #ef4444;");
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);

        VBox formContent = new VBox(14, emailBox, roleBoxContainer, infoCard, errorLabel);
        formContent.setFillWidth(true);

        VBox content = AppDialogSupport.content(
                Feather.USER,
                "Workspace Identity",
                "Set your operator email and role to link this workstation to a stable identity profile.",
                formContent
        );
        content.setPrefWidth(ResponsiveSizing.width(520, 360, 520));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(560, 380, 560));
        dialog.getDialogPane().setMinHeight(380);

        ButtonType cancelType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType saveType = new ButtonType("Save Identity", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(cancelType, saveType);

        AppDialogSupport.prepare(dialog, "jalvezo-user-identity-dialog");

        // The button exists only after the button types are set. An event filter runs before the
        // dialog's own close handling, so consuming the event keeps the dialog open.
        Button saveBtn = (Button) dialog.getDialogPane().lookupButton(saveType);
        if (saveBtn != null) {
            saveBtn.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
                // Null text is treated as empty, which then fails the email pattern.
                String email = emailField.getText() == null ? "" : emailField.getText().trim();
                String role = roleBox.getValue();

                // The email is checked before the role, so at most one error message shows at a
                // time.
                if (!EMAIL_PATTERN.matcher(email).matches()) {
                    event.consume();
                    errorLabel.setText("Enter a valid work email to continue.");
                    errorLabel.setManaged(true);
                    errorLabel.setVisible(true);
                    return;
                }

                if (role == null || role.isBlank()) {
                    event.consume();
                    errorLabel.setText("Choose your role to continue.");
                    errorLabel.setManaged(true);
                    errorLabel.setVisible(true);
                    return;
                }

                // Saving happens inside the filter, so a thrown exception keeps the dialog open
                // and shows the message instead of closing with true.
                try {
                    setup.saveUserIdentity(email, role);
                } catch (Exception e) {
                    event.consume();
                    errorLabel.setText("Could not save identity: " + e.getMessage());
                    errorLabel.setManaged(true);
                    errorLabel.setVisible(true);
                }
            });
        }

        // Any button other than save, including Cancel, maps to false.
        dialog.setResultConverter(button -> button == saveType);
        Optional<Boolean> result = dialog.showAndWait();
        return result.orElse(false);
    }

    private VBox buildField(String title, String hint, Node input) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("setup-wizard-text-title");

        Label hintLabel = new Label(hint);
        hintLabel.setWrapText(true);
        hintLabel.getStyleClass().add("setup-wizard-text-body");

        VBox box = new VBox(6, titleLabel, hintLabel, input);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /**
     * Copies the loaded config into a fresh map. Any exception, including the NullPointerException
     * from copying a null result, yields an empty map.
     */
    private Map<String, Object> loadExistingIdentity(SetupWizard setup) {
        try {
            return new LinkedHashMap<>(setup.loadConfigIfExists());
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Null or non-string values become an empty string, so callers can call isBlank() without a
     * null check.
     */
    private String stringValue(Object value) {
        return value instanceof String string ? string : "";
    }
}
