/*
 * Shows a modal JavaFX window that collects an operator email and role and saves them through
 * SetupWizard.saveUserIdentity. The form is pre-filled from the wizard's stored config. The
 * Continue handler validates the input, saves it, and only then closes the window. showAndWait
 * blocks until the window closes and reports the outcome through the completed field, which the
 * handler sets after a successful save. The private helpers build the labelled field sections and
 * benefit cards, style the text field, and read the existing config so that a read failure never
 * stops the dialog from opening.
 */
package com.jalvezo.studio.core.setup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class UserIdentityDialog {

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
        "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$",
        Pattern.CASE_INSENSITIVE);

    /**
     * Fixed choices for the role combo box, in display order; "Developer" doubles as the
     * preselected default when no role is stored.
     */
    private static final List<String> ROLES = List.of(
        "Developer",
        "DevOps Engineer",
        "Tester / QA Engineer",
        "SRE",
        "Platform Engineer",
        "Cloud Engineer",
        "Security Engineer",
        "Data Engineer",
        "Architect",
        "Team Lead",
        "Engineering Manager",
        "Other");
    /**
     * Set to false at the start of each showAndWait call and set to true only inside the Continue
     * handler after the save returns, so its value after the window closes tells whether a save
     * succeeded.
     */
    private boolean completed;

    /**
     * Must run on the JavaFX application thread, as Stage.showAndWait requires. Returns true only
     * if saveUserIdentity completed without throwing; closing the window any other way returns
     * false.
     */
    public boolean showAndWait(Stage owner, SetupWizard wizard) {
        // Resetting here stops a second call on the same instance from reporting an earlier call's
        // success.
        completed = false;

        Stage stage = new Stage();
        stage.initOwner(owner);
        // Application modality blocks input to every other window of the application until this
        // one closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Your JalveZo Studio identity");
        stage.setResizable(false);

        // Gets a copy of the stored config, or an empty map if reading it fails, so the pre-fill
        // lookups below never throw.
        Map<String, Object> existing = loadExistingIdentity(wizard);

        Label eyebrow = new Label("First-time setup");
        eyebrow.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #5f7f9d;");

        Label title = new Label("Tell us who is using this workspace");
        title.setStyle("-fx-font-size: 23px; -fx-font-weight: 900; -fx-text-fill: #10263b;");

        Label subtitle = new Label("We use your email and role once to assign a stable user ID for this installation.");
        subtitle.setWrapText(true);
        subtitle.setStyle("-fx-font-size: 12.5px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        TextField emailField = new TextField();
        emailField.setPromptText("name@company.com");
        // Missing or non-string stored values become "", so the field starts empty instead of
        // showing "null".
        emailField.setText(stringValue(existing.get("userEmail")));
        styleField(emailField);

        ComboBox<String> roleCombo = new ComboBox<>();
        roleCombo.getItems().setAll(ROLES);
        String existingRole = stringValue(existing.get("userRole"));
        // A blank or missing stored role falls back to "Developer", so some role is always
        // selected at first.
        roleCombo.getSelectionModel().select(existingRole.isBlank() ? "Developer" : existingRole);
        roleCombo.setMaxWidth(Double.MAX_VALUE);
        roleCombo.setStyle(
            "-fx-background-color: #ffffff;\n" +
            "-fx-border-color: #cfdae5;\n" +
            "-fx-border-width: 1;\n" +
            "-fx-background-radius: 14;\n" +
            "-fx-border-radius: 14;\n" +
            "-fx-padding: 4 10 4 10;\n" +
            "-fx-font-size: 12.5px;\n" +
            "-fx-font-weight: 700;\n" +
            "-fx-text-fill: #17324b;\n");

        VBox emailSection = buildField("Email", "Used to derive a stable user ID for this workspace.", emailField);
        VBox roleSection = buildField("Role", "Select the closest position so JalveZo Studio can classify adoption correctly.", roleCombo);

        Label benefitsTitle = new Label("What this unlocks");
        benefitsTitle.setStyle("-fx-font-size: 12px; -fx-font-weight: 900; -fx-text-fill: #17324b;");

        VBox benefits = new VBox(
            10,
            createBenefit("Stable user identity", "A deterministic UUID stays mapped to this email across updates."),
            createBenefit("Server-side profile", "Role and installation metadata are linked in jalvezo-server for support and release visibility."),
            createBenefit("Upgrade-safe setup", "Your server settings and workspace preferences remain intact after updates."));
        VBox benefitsPanel = new VBox(10, benefitsTitle, benefits);
        benefitsPanel.setPadding(new Insets(16));
        benefitsPanel.setBackground(new Background(new BackgroundFill(
            Color.web("#ffffff"),
            new CornerRadii(18),
            Insets.EMPTY)));
        benefitsPanel.setBorder(new Border(new BorderStroke(
            Color.web("#d6e0ea"),
            BorderStrokeStyle.SOLID,
            new CornerRadii(18),
            new BorderWidths(1))));

        Label privacyTitle = new Label("What gets stored");
        privacyTitle.setStyle("-fx-font-size: 12px; -fx-font-weight: 900; -fx-text-fill: #17324b;");

        Label privacyText = new Label("Email, role, generated user ID, and installation ID are stored locally and synchronized with jalvezo-server so releases, support, and usage can be managed centrally.");
        privacyText.setWrapText(true);
        privacyText.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        VBox privacyPanel = new VBox(6, privacyTitle, privacyText);
        privacyPanel.setPadding(new Insets(14));
        privacyPanel.setStyle(
            "-fx-background-color: linear-gradient(to bottom, #ffffff, #f4f8fc);\n" +
            "-fx-border-color: #d6e0ea;\n" +
            "-fx-border-width: 1;\n" +
            "-fx-background-radius: 16;\n" +
            "-fx-border-radius: 16;\n");

        Label errorLabel = new Label();
        errorLabel.setWrapText(true);
        errorLabel.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 800; -fx-text-fill: #c53030;");
        // Hidden and unmanaged, the label takes no layout space until a failure path sets both
        // flags to true; nothing sets them back, because a success closes the window.
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);

        Button continueButton = new Button("Continue");
        continueButton.setStyle(
            "-fx-background-color: linear-gradient(to bottom, #21476f, #1b3a59);\n" +
            "-fx-text-fill: #ffffff;\n" +
            "-fx-border-color: #5f97c5;\n" +
            "-fx-border-width: 1;\n" +
            "-fx-background-radius: 14;\n" +
            "-fx-border-radius: 14;\n" +
            "-fx-font-size: 12px;\n" +
            "-fx-font-weight: 800;\n" +
            "-fx-padding: 10 18 10 18;\n");

        // The spacer absorbs all spare horizontal width, which pushes the Continue button to the
        // right edge of the row.
        Region buttonSpacer = new Region();
        HBox.setHgrow(buttonSpacer, Priority.ALWAYS);
        HBox buttonRow = new HBox(12, buttonSpacer, continueButton);
        buttonRow.setAlignment(Pos.CENTER_LEFT);

        // Checks run in this order: email, then role, then save. Each failed check shows its own
        // message and returns early, leaving the window open so the user can correct the input.
        continueButton.setOnAction(evt -> {
            String email = emailField.getText() == null ? "" : emailField.getText().trim();
            String role = roleCombo.getValue();

            if (!EMAIL_PATTERN.matcher(email).matches()) {
                errorLabel.setText("Enter a valid work email to continue.");
                errorLabel.setManaged(true);
                errorLabel.setVisible(true);
                return;
            }

            // getValue can be null if the selection was cleared, so this check is a second gate
            // after the email check.
            if (role == null || role.isBlank()) {
                errorLabel.setText("Choose your role to continue.");
                errorLabel.setManaged(true);
                errorLabel.setVisible(true);
                return;
            }

            // completed is set and the stage closed only after the save returns. Any exception,
            // such as an IOException while writing the config file, leaves completed false and
            // keeps the dialog open with the error text.
            try {
                wizard.saveUserIdentity(email, role);
                completed = true;
                stage.close();
            } catch (Exception ex) {
                errorLabel.setText("Could not save identity: " + ex.getMessage());
                errorLabel.setManaged(true);
                errorLabel.setVisible(true);
            }
        });

        // The error label sits directly above the button row, so messages appear next to the
        // button that triggered them.
        VBox formPanel = new VBox(16,
            eyebrow,
            title,
            subtitle,
            emailSection,
            roleSection,
            privacyPanel,
            errorLabel,
            buttonRow);
        formPanel.setPadding(new Insets(26));
        formPanel.setPrefWidth(356);
        formPanel.setBackground(new Background(new BackgroundFill(
            Color.web("#fbfdff"),
            new CornerRadii(22),
            Insets.EMPTY)));
        formPanel.setBorder(new Border(new BorderStroke(
            Color.web("#d5e0ea"),
            BorderStrokeStyle.SOLID,
            new CornerRadii(22),
            new BorderWidths(1))));

        Label introEyebrow = new Label("Workspace identity");
        introEyebrow.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #8fb2d4;");

        Label introTitle = new Label("One short step before JalveZo Studio opens");
        introTitle.setWrapText(true);
        introTitle.setStyle("-fx-font-size: 22px; -fx-font-weight: 900; -fx-text-fill: #f5faff;");

        Label introDescription = new Label("Set the operator email and position once. We use that to bind this workstation to a stable user profile across launches and upgrades.");
        introDescription.setWrapText(true);
        introDescription.setStyle("-fx-font-size: 12.5px; -fx-font-weight: 700; -fx-text-fill: #c8dbef;");

        VBox introPanel = new VBox(14, introEyebrow, introTitle, introDescription, benefitsPanel);
        introPanel.setPadding(new Insets(26));
        introPanel.setPrefWidth(280);
        introPanel.setBackground(new Background(new BackgroundFill(
            Color.web("#173b60"),
            new CornerRadii(22),
            Insets.EMPTY)));
        introPanel.setBorder(new Border(new BorderStroke(
            Color.web("#456d95"),
            BorderStrokeStyle.SOLID,
            new CornerRadii(22),
            new BorderWidths(1))));

        // The intro panel (280 wide) and the form panel (356 wide) sit side by side inside a scene
        // fixed at 760 by 520, which cannot be resized.
        HBox layout = new HBox(18, introPanel, formPanel);
        layout.setAlignment(Pos.CENTER_LEFT);
        layout.setPadding(new Insets(8));

        StackPane root = new StackPane(layout);
        root.setPadding(new Insets(18));
        root.setStyle(
            "-fx-background-color:\n" +
            "    radial-gradient(center 18% 14%, radius 28%, rgba(73,155,226,0.14), transparent),\n" +
            "    linear-gradient(to bottom, #edf3fa, #e8eff7);\n");

        Scene scene = new Scene(root, 760, 520);
        stage.setScene(scene);
        stage.centerOnScreen();
        // Blocks until the window closes, either through a successful Continue or the window's own
        // close control, and then returns the completed value.
        stage.showAndWait();

        return completed;
    }

    /**
     * Stacks a bold title, a wrapped description and the given control with 8-pixel gaps; the
     * email and role sections both use it, so they share the same layout.
     */
    private VBox buildField(String label, String description, Node control) {
        Label fieldTitle = new Label(label);
        fieldTitle.setStyle("-fx-font-size: 12px; -fx-font-weight: 900; -fx-text-fill: #17324b;");

        Label fieldDescription = new Label(description);
        fieldDescription.setWrapText(true);
        fieldDescription.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        VBox section = new VBox(8, fieldTitle, fieldDescription, control);
        section.setAlignment(Pos.CENTER_LEFT);
        return section;
    }

    /**
     * Inline CSS for the email field; its border color and radius match the role combo box, so the
     * two inputs look alike.
     */
    private void styleField(TextField field) {
        field.setStyle(
            "-fx-background-color: #ffffff;\n" +
            "-fx-border-color: #cfdae5;\n" +
            "-fx-border-width: 1;\n" +
            "-fx-background-radius: 14;\n" +
            "-fx-border-radius: 14;\n" +
            "-fx-padding: 10 12 10 12;\n" +
            "-fx-font-size: 12.5px;\n" +
            "-fx-font-weight: 700;\n" +
            "-fx-text-fill: #17324b;\n" +
            "-fx-prompt-text-fill: #8797a7;\n");
    }

    /**
     * Builds one rounded card with a bold title and wrapped body text; the intro panel stacks
     * three of these with 10-pixel gaps.
     */
    private VBox createBenefit(String title, String description) {
        Label boldTitle = new Label(title);
        boldTitle.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 900; -fx-text-fill: #17324b;");

        Label body = new Label(description);
        body.setWrapText(true);
        body.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        VBox card = new VBox(4, boldTitle, body);
        card.setPadding(new Insets(12));
        card.setBackground(new Background(new BackgroundFill(
            Color.web("#f4f8fc"),
            new CornerRadii(14),
            Insets.EMPTY)));
        card.setBorder(new Border(new BorderStroke(
            Color.web("#d7e2ec"),
            BorderStrokeStyle.SOLID,
            new CornerRadii(14),
            new BorderWidths(1))));
        return card;
    }

    /**
     * Any exception from the wizard, including a parse failure of the config file, yields an empty
     * map. A successful read is wrapped in a new LinkedHashMap, so later lookups work on this
     * method's own map.
     */
    private Map<String, Object> loadExistingIdentity(SetupWizard wizard) {
        try {
            return new LinkedHashMap<>(wizard.loadConfigIfExists());
        } catch (Exception ex) {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Only actual String values pass through; null, numbers and booleans all become "" rather than
     * their text form.
     */
    private String stringValue(Object value) {
        return value instanceof String stringValue ? stringValue : "";
    }
}
